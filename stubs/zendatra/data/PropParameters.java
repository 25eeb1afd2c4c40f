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
		String v = m_properties.getProperty(key);
		return v == null && m_defaults != null ? m_defaults.get(key) : v;
	}

	public String getSystem(String key) throws DataException
	{
		return get(key);
	}

	/** Where values the properties lack are looked up; may be null. */
	public Parameters m_defaults;

	public PropParameters(Properties props, Parameters defaults)
	{
		m_properties = props;
		m_defaults = defaults;
	}
}
