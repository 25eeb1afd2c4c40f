// Stand-in for the host's API (zendatra.server.SearchIndexerUtils): the search configuration.
package zendatra.server;

import zendatra.common.ExecutionContext;
import zendatra.shared.CommonSearchConfig;

public class SearchIndexerUtils
{
	protected static CommonSearchConfig m_config = new CommonSearchConfig();

	public static CommonSearchConfig getCommonSearchConfig(ExecutionContext cxt)
	{
		return m_config;
	}
}
