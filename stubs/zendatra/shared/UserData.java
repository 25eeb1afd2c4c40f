// Stand-in for the host's API (zendatra.shared.UserData): the user a request runs as. Its
// properties hold its attributes; "roles" lists its roles, comma separated.
package zendatra.shared;

import java.util.Properties;

public class UserData
{
	public String m_name;
	protected Properties m_properties = new Properties();

	public UserData(String name)
	{
		m_name = name;
	}

	public Properties getProperties()
	{
		return m_properties;
	}

	public String getProperty(String key)
	{
		return m_properties.getProperty(key);
	}

	public void setProperty(String key, String value)
	{
		m_properties.setProperty(key, value);
	}

	public boolean hasRole(String role)
	{
		return ("," + m_properties.getProperty("roles", "") + ",").contains("," + role + ",");
	}
}
