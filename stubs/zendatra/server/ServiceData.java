// Stand-in for the host's API (zendatra.server.ServiceData): a service's definition: its name,
// the class it runs as (whose handlers it gets) and its actions.
package zendatra.server;

import java.util.Vector;

public class ServiceData
{
	public String m_name;
	public String m_classID;
	public Vector<Action> m_actions = new Vector<Action>();

	/** actions: one "type:function:params" a line. */
	public ServiceData(String name, String classID, String actions)
	{
		m_name = name;
		m_classID = classID;
		for (String line : actions.split("\n"))
		{
			if (line.trim().length() > 0)
			{
				m_actions.add(new Action(line));
			}
		}
	}

	/** The privilege the service asks of the user (1 read, 2 write, 4 delete, 8 admin); 0 when not set. */
	public int m_accessLevel;

	/** An empty definition, filled in by the caller. */
	public ServiceData()
	{
	}
}
