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

	/** Uses the given list (name, status), e.g. that of another installation. */
	public void setComponents(DataResultSet components)
	{
		m_components = components;
	}

	public boolean isComponentEnabled(String name)
	{
		String status = lookup(name, "status");
		return status != null && status.equalsIgnoreCase("enabled");
	}
	/** Whether no component of that name is in the list (so the name is free to take). */
	public boolean isComponentNameUnique(String name)
	{
		return lookup(name, "name") == null;
	}

	String lookup(String name, String column)
	{
		try
		{
			return ResultSetUtils.findValue(m_components, "name", name, column);
		}
		catch (zendatra.data.DataException e)
		{
			return null;
		}
	}
}
