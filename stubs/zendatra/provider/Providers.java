// Stand-in for the host's API (zendatra.provider.Providers): the server's providers by name.
package zendatra.provider;

import java.util.Hashtable;
import java.util.Map;

public class Providers
{
	protected static Map<String, Provider> m_providers = new Hashtable<String, Provider>();

	public static void addProvider(Provider provider)
	{
		m_providers.put(provider.getName(), provider);
	}

	/** The provider named name, or null. */
	public static Provider getProvider(String name)
	{
		return m_providers.get(name);
	}
}
