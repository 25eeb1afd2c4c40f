// Stand-in for the host's API (zendatra.shared.UserData): the user a request runs as. Its
// properties hold its attributes; "roles" lists its roles, comma separated; "accounts" lists its
// accounts, comma separated, each with its privilege letters, e.g. "projects/a(RW)".
package zendatra.shared;

import java.util.Properties;
import java.util.Vector;

public class UserData
{
	public String m_name;
	protected Properties m_properties = new Properties();

	public UserData(String name)
	{
		m_name = name;
		// The stand-in host's one administrator has the admin role wherever its user data is made
		// (e.g. by a filter that runs a sub-service as sysadmin).
		if ("sysadmin".equals(name))
		{
			m_properties.setProperty("roles", "admin");
		}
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

	/** The user's attributes of one type: "role" (each grants 15) or "account". */
	public Vector<UserAttribInfo> getAttributes(String type)
	{
		Vector<UserAttribInfo> list = new Vector<UserAttribInfo>();
		String key = type.equals("role") ? "roles" : type.equals("account") ? "accounts" : type;
		for (String entry : m_properties.getProperty(key, "").split(","))
		{
			if (entry.trim().length() > 0)
			{
				String[] flags = SecurityAccessListUtils.parseSecurityFlags(entry, "RWDA");
				list.add(new UserAttribInfo(type, flags[0], Integer.parseInt(flags[1])));
			}
		}
		return list;
	}
}
