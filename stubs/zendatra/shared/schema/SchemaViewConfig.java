// Stand-in for the host's API (zendatra.shared.schema.SchemaViewConfig): the schema views, kept as
// the shared table "SchemaViewConfig": a row each, keyed by schViewName, its columns the view's
// definition (schTableName, schInternalColumn, schLabelColumn, schSecurityImplementor, ...).
package zendatra.shared.schema;

import java.util.HashMap;
import java.util.Map;

import zendatra.data.DataBinder;

public class SchemaViewConfig extends zendatra.data.DataResultSet
{
	protected Map<String, SchemaViewData> m_views = new HashMap<String, SchemaViewData>();

	/** The view named name (ignoring case), or null; the same object each time. */
	public synchronized SchemaData getData(String name)
	{
		SchemaViewData view = m_views.get(name.toLowerCase());
		if (view != null)
		{
			return view;
		}
		int index = getFieldInfoIndex("schViewName");
		for (int i = 0; index >= 0 && i < getNumRows(); i++)
		{
			setCurrentRow(i);
			if (name.equalsIgnoreCase(getStringValue(index)))
			{
				DataBinder data = new DataBinder();
				data.setLocalData(getCurrentRowProps());
				view = new SchemaViewData(getStringValue(index), data);
				m_views.put(name.toLowerCase(), view);
				return view;
			}
		}
		return null;
	}
}
