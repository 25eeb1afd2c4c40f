// Stand-in for the host's API (zendatra.common.ResourceContainer): tables loaded from resource files, by name.
package zendatra.common;

import java.util.HashMap;
import java.util.Map;

public class ResourceContainer
{
	public Map<String, Table> m_tables = new HashMap<String, Table>();

	public Table getTable(String name)
	{
		return m_tables.get(name);
	}
}
