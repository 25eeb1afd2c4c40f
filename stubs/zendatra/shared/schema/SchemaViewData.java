// Stand-in for the host's API (zendatra.shared.schema.SchemaViewData): a schema view: a list of
// values (an option list) read from the database table its definition names (schTableName),
// through the workspace of the provider "SystemDatabase". The values are read once and kept
// until markCacheDirty.
package zendatra.shared.schema;

import zendatra.common.LocaleUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.data.Workspace;
import zendatra.provider.Provider;
import zendatra.provider.Providers;

public class SchemaViewData extends SchemaData
{
	protected DataResultSet m_values;

	public SchemaViewData(String name, DataBinder data)
	{
		super(name, data);
	}

	/** The view's values the filter lets through (all of them when filter is null). */
	public ResultSet getAllViewValuesWithFilter(SchemaSecurityFilter filter) throws DataException
	{
		DataResultSet values = getValues();
		DataResultSet drset = new DataResultSet();
		if (filter == null)
		{
			drset.copy(values);
			return drset;
		}
		filter.prepareFilterEx(values, this, 1);
		try
		{
			drset.copyFiltered(values, get("schInternalColumn"), filter);
		}
		finally
		{
			filter.releaseFilterResultSet();
		}
		return drset;
	}

	protected synchronized DataResultSet getValues() throws DataException
	{
		if (m_values == null)
		{
			String table = get("schTableName", "");
			Provider provider = Providers.getProvider("SystemDatabase");
			if (table.length() == 0 || provider == null)
			{
				throw new DataException(LocaleUtils.encodeMessage("csSchViewValuesUnavailable", null, m_name));
			}
			DataResultSet values = new DataResultSet();
			values.copy(((Workspace)provider.getProvider()).createResultSetSQL("SELECT * FROM " + table));
			m_values = values;
		}
		return m_values;
	}

	/** Drops the values kept for data (a view), so the next request reads them again. */
	public synchronized void markCacheDirty(SchemaData data, Object unusedTable, Object unusedArgs)
	{
		if (data instanceof SchemaViewData)
		{
			((SchemaViewData)data).m_values = null;
		}
	}
}
