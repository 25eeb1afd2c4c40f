// Stand-in for the host's API (zendatra.provider.WorkspaceProviderConfigUtils): the settings of a
// database provider.
package zendatra.provider;

public class WorkspaceProviderConfigUtils
{
	/** The provider's setting key, or null. */
	public static Object retrieveConfig(ProviderInterface provider, String key)
	{
		return provider == null ? null : provider.getProviderConfig().get(key);
	}
}
