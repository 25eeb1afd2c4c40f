// Stand-in for the host's API (zendatra.data.WorkspaceCallbackAdaptor): the base of a callback a
// workspace calls around its actions (with "action", "queryTime" in ms and "threadID").
package zendatra.data;

import java.util.Map;

public class WorkspaceCallbackAdaptor
{
	public boolean canHandle(WorkspaceEventID eventID, Map data)
	{
		return false;
	}

	public WorkspaceCallbackStatus callback(WorkspaceEventID eventID, Map data)
	{
		return WorkspaceCallbackStatus.CONTINUE;
	}
}
