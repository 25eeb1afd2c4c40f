// Stand-in for the host's API (zendatra.data.WorkspaceUtils): workspace helpers.
package zendatra.data;

import zendatra.common.StringUtils;

public class WorkspaceUtils
{
	/** Whether table is among tables (ignoring case); the list is read from ws when null. */
	public static boolean doesTableExist(Workspace ws, String table, String[] tables) throws DataException
	{
		return StringUtils.findStringIndexEx(tables == null ? ws.getTableList() : tables, table, true) >= 0;
	}
}
