// Stand-in for the host's API (zendatra.server.Action): one step of a service: a handler method
// (type 3), a query whose rows go into a result set (type 5) or a query to execute (type 1), with
// its parameters.
package zendatra.server;

import java.util.Vector;

public class Action
{
	public static final int CODE_TYPE = 3;
	public static final int SELECT_TYPE = 5;
	public static final int EXECUTE_TYPE = 1;

	public int m_type;
	public String m_function;
	public Vector<String> m_params = new Vector<String>();

	/** Reads "type:function:param1,param2"; an empty parameter (",,", or a trailing ",") counts. */
	public Action(String def)
	{
		String[] parts = def.trim().split(":", 3);
		m_type = Integer.parseInt(parts[0].trim());
		m_function = parts[1].trim();
		if (parts.length > 2 && parts[2].trim().length() > 0)
		{
			for (String p : parts[2].split(",", -1))
			{
				m_params.add(p.trim());
			}
		}
	}

	public int getNumParams()
	{
		return m_params.size();
	}

	public String getParamAt(int index)
	{
		return m_params.get(index);
	}

	/** Flags of the action: 2 fails it when a select finds no row, 0x10 when it finds one. */
	public int m_controlFlag;

	/** An empty action, filled in by the caller. */
	public Action()
	{
	}

	public Vector<String> getParams()
	{
		return m_params;
	}
}
