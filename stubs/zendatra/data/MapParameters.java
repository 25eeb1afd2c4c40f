// Stand-in for the host's API (zendatra.data.MapParameters): Parameters over a Map.
package zendatra.data;

import java.util.Map;

public class MapParameters implements Parameters
{
	protected Map m_map;

	public MapParameters(Map map)
	{
		m_map = map;
	}

	public String get(String key) throws DataException
	{
		Object v = m_map.get(key);
		return v == null ? null : v.toString();
	}

	public String getSystem(String key) throws DataException
	{
		return get(key);
	}
}
