// Stand-in for the host's API (zendatra.server.utils.ComponentListEditor): the list of components
// the host has, read from the shared table "Components" (name, status).
package zendatra.server.utils;

import zendatra.data.DataResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.shared.SharedObjects;

public class ComponentListEditor
{
	protected DataResultSet m_components;

	public void init(boolean isWrite)
	{
		m_components = SharedObjects.getTable("Components");
	}

	public boolean isComponentEnabled(String name)
	{
		String status = ResultSetUtils.findValue(m_components, "name", name, "status");
		return status != null && status.equalsIgnoreCase("enabled");
	}
}
