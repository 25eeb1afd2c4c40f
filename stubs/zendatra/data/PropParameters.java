// Stand-in for the host's API (zendatra.data.PropParameters): Parameters over a Properties.
package zendatra.data;

import java.util.Properties;

public class PropParameters implements Parameters
{
	public Properties m_properties;

	public PropParameters(Properties props)
	{
		m_properties = props;
	}

	public String get(String key) throws DataException
	{
		return m_properties.getProperty(key);
	}

	public String getSystem(String key) throws DataException
	{
		return get(key);
	}
}
