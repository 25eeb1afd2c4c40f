// Stand-in for the host's API (zendatra.provider.ProviderInterface): an object that serves a
// provider, with the settings it was configured with.
package zendatra.provider;

import java.util.Map;

public interface ProviderInterface
{
	Map<String, Object> getProviderConfig();
}
