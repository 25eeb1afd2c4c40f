// Stand-in for the host's API (zendatra.indexer.IndexerConfig): the settings of the search engines.
// A setting of an engine is the environment value "<engine>:<key>", else "<key>".
package zendatra.indexer;

import zendatra.common.StringUtils;
import zendatra.shared.SharedObjects;

public class IndexerConfig
{
	/** What the settings are read for (e.g. "update" or "search"). */
	public String m_purpose;

	public IndexerConfig(String purpose)
	{
		m_purpose = purpose;
	}

	public String getValue(String engine, String key)
	{
		String value = engine == null ? null : SharedObjects.getEnvironmentValue(engine + ":" + key);
		return value != null ? value : SharedObjects.getEnvironmentValue(key);
	}

	public boolean getBoolean(String engine, String key, boolean def)
	{
		return StringUtils.convertToBool(getValue(engine, key), def);
	}
}
