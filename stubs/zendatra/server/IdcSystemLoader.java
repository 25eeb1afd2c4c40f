// Stand-in for the host's API (zendatra.server.IdcSystemLoader): holds the loader the start made,
// and the host's knowledge of the database columns (their field info, by column name).
package zendatra.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import zendatra.data.DataException;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.data.Workspace;

public class IdcSystemLoader
{
	protected static IdcExtendedLoader m_extendedLoader;

	public static IdcExtendedLoader getExtendedLoader()
	{
		return m_extendedLoader;
	}

	public static void setExtendedLoader(IdcExtendedLoader loader)
	{
		m_extendedLoader = loader;
	}

	/** The field info of the database columns read so far, by column name (ignoring case). */
	public static Map<String, FieldInfo> m_databaseFieldInfo = new ConcurrentHashMap<String, FieldInfo>();

	/** Runs sql and takes in the field info of the columns of its result. */
	public static void loadDatabaseFieldInfo(Workspace ws, String sql) throws DataException
	{
		ResultSet rset = ws.createResultSetSQL(sql);
		for (int i = 0; i < rset.getNumFields(); i++)
		{
			FieldInfo fi = new FieldInfo();
			rset.getIndexFieldInfo(i, fi);
			m_databaseFieldInfo.put(fi.m_name.toLowerCase(), fi);
		}
	}

	protected static ScheduledSystemEvents m_scheduledSystemEvents;

	/** The host's record of its scheduled system events (one for the server). */
	public static synchronized ScheduledSystemEvents getOrCreateScheduledSystemEvents(Workspace ws)
	{
		if (m_scheduledSystemEvents == null)
		{
			m_scheduledSystemEvents = new ScheduledSystemEvents();
		}
		return m_scheduledSystemEvents;
	}
}
