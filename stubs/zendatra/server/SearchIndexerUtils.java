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
	/** The search engine: the setting SearchIndexerEngineName; the stand-in searches the database's metadata. */
	public static String getSearchEngineName(ExecutionContext cxt)
	{
		String name = zendatra.shared.SharedObjects.getEnvironmentValue("SearchIndexerEngineName");
		return name == null ? "DATABASE.METADATA" : name;
	}

	/** The query format of the engine: the request's QueryFormat, else the engine name up to its first dot. */
	public static String getSearchQueryFormat(zendatra.data.DataBinder binder, ExecutionContext cxt)
	{
		String format = binder.getLocal("QueryFormat");
		if (format != null && format.length() > 0)
		{
			return format;
		}
		String engine = getSearchEngineName(cxt);
		return engine.indexOf('.') < 0 ? engine : engine.substring(0, engine.indexOf('.'));
	}

	/** The settings of the search engines, read for purpose ("update", "search"). */
	public static zendatra.indexer.IndexerConfig getIndexerConfig(ExecutionContext cxt, String purpose)
	{
		return new zendatra.indexer.IndexerConfig(purpose);
	}
}
