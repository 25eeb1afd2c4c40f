// Stand-in for the host's API (zendatra.shared.SharedObjects): the server's environment settings
// and its shared tables. The environment starts from the system properties; "DataDir" is the one
// data directory of the stand-in host, set by the system property zendatra.dataDir or the
// environment variable ZENDATRA_DATA_DIR (default: "data" under the working directory).
package zendatra.shared;

import java.io.File;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import zendatra.common.StringUtils;
import zendatra.data.DataResultSet;

public class SharedObjects
{
	protected static Properties m_environment = new Properties();
	protected static Map<String, DataResultSet> m_tables = new Hashtable<String, DataResultSet>();
	protected static Map<String, Object> m_objects = new Hashtable<String, Object>();

	static
	{
		m_environment.putAll(System.getProperties());
		String dir = System.getProperty("zendatra.dataDir", System.getenv("ZENDATRA_DATA_DIR"));
		m_environment.put("DataDir", new File(dir == null ? "data" : dir).getAbsolutePath().replace('\\', '/') + "/");
		// The host's own directory: the stand-in host has the data directory only.
		m_environment.put("ZendatraDir", m_environment.getProperty("DataDir"));
	}

	public static Properties getSecureEnvironment()
	{
		return m_environment;
	}

	public static String getEnvironmentValue(String key)
	{
		return m_environment.getProperty(key);
	}

	public static void putEnvironmentValue(String key, String value)
	{
		if (value == null)
		{
			m_environment.remove(key);
		}
		else
		{
			m_environment.put(key, value);
		}
	}

	public static int getEnvironmentInt(String key, int def)
	{
		String v = getEnvironmentValue(key);
		try
		{
			return v == null ? def : Integer.parseInt(v.trim());
		}
		catch (NumberFormatException e)
		{
			return def;
		}
	}

	public static boolean getEnvValueAsBoolean(String key, boolean def)
	{
		return StringUtils.convertToBool(getEnvironmentValue(key), def);
	}

	public static DataResultSet getTable(String name)
	{
		return m_tables.get(name);
	}

	public static void putTable(String name, DataResultSet table)
	{
		m_tables.put(name, table);
	}

	public static void removeEnvironmentValue(String key)
	{
		m_environment.remove(key);
	}

	/** A copy of the environment without the settings whose names mention a password. */
	public static Properties getSafeEnvironment()
	{
		Properties safe = new Properties();
		for (String key : m_environment.stringPropertyNames())
		{
			if (!key.toLowerCase().contains("password"))
			{
				safe.setProperty(key, m_environment.getProperty(key));
			}
		}
		return safe;
	}

	/** An object the server shares under key in group, or null. */
	public static Object getObject(String group, String key)
	{
		return m_objects.get(group + "/" + key);
	}

	public static void putObject(String group, String key, Object obj)
	{
		m_objects.put(group + "/" + key, obj);
	}

	protected static Map<String, zendatra.common.DynamicHtml> m_htmlPages = new Hashtable<String, zendatra.common.DynamicHtml>();

	/** The page template loaded under name (see DataLoader.checkCachedPage), else the component's
	 *  template resource templates/<name>.htm (the host loads the components' templates), or null. */
	public static zendatra.common.DynamicHtml getHtmlPage(String name)
	{
		if (m_htmlPages.get(name) == null)
		{
			try (java.io.InputStream in = SharedObjects.class.getClassLoader().getResourceAsStream("templates/" + name + ".htm"))
			{
				if (in != null)
				{
					m_htmlPages.put(name, new zendatra.common.DynamicHtml(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8)));
				}
			}
			catch (java.io.IOException e)
			{
				return null;
			}
		}
		return m_htmlPages.get(name);
	}

	public static void putHtmlPage(String name, zendatra.common.DynamicHtml page)
	{
		m_htmlPages.put(name, page);
	}

	protected static Map<String, java.util.Vector> m_optionLists = new Hashtable<String, java.util.Vector>();

	/** Makes options the server's option list of that name. */
	public static void putOptionList(String name, java.util.Vector options)
	{
		m_optionLists.put(name, options);
	}
	/** The server's option list of that name, or null. */
	public static java.util.Vector getOptList(String name)
	{
		return m_optionLists.get(name);
	}
}
