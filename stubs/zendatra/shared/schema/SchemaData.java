// Stand-in for the host's API (zendatra.shared.schema.SchemaData): a schema object (a view, a
// table, a relation): its name and its definition, the local data of m_data.
package zendatra.shared.schema;

import java.util.Properties;

import zendatra.data.DataBinder;

public class SchemaData
{
	public String m_name;
	protected DataBinder m_data;

	public SchemaData(String name, DataBinder data)
	{
		m_name = name;
		m_data = data;
	}

	public DataBinder getData()
	{
		return m_data;
	}

	/** The definition's value for key, or null. */
	public String get(String key)
	{
		return m_data.getLocal(key);
	}

	public String get(String key, String def)
	{
		String v = get(key);
		return v == null ? def : v;
	}

	/** Puts the definition's values into binder's local data. */
	public void populateBinder(DataBinder binder)
	{
		Properties props = m_data.getLocalData();
		for (String key : props.stringPropertyNames())
		{
			binder.putLocal(key, props.getProperty(key));
		}
	}
}
