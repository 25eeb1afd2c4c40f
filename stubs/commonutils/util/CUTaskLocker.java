// Stand-in for the outside component commonutils (util): locks on a task and segment, kept in the
// database table CuTaskLocks so that every thread and server on the same database sees them. A
// lock has a key (handed to its holder) and runs out after its time unless extended; a lock that
// ran out may be taken by the next request.
package commonutils.util;

import java.util.UUID;

import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.data.DataException;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.data.WorkspaceUtils;

public class CUTaskLocker
{
	protected static final String TABLE = "CuTaskLocks";

	/** The key of the new lock on task and segment, or null when someone else holds it. */
	public static synchronized String requestLock(Workspace ws, String task, String segment, int seconds) throws DataException
	{
		checkTable(ws);
		long now = System.currentTimeMillis();
		String key = UUID.randomUUID().toString();
		ResultSet rset = ws.createResultSetSQL("SELECT dLockKey, dLockExpires FROM " + TABLE + where(task, segment));
		if (!rset.first())
		{
			try
			{
				ws.executeSQL("INSERT INTO " + TABLE + " (dLockTask, dLockSegment, dLockKey, dLockExpires, dLockSeconds) VALUES ("
					+ quote(task) + ", " + quote(segment) + ", " + quote(key) + ", " + (now + seconds * 1000L) + ", " + seconds + ")");
				return key;
			}
			catch (DataException e)
			{
				// another server inserted the lock first
				return null;
			}
		}
		long expires = Long.parseLong(ResultSetUtils.getValue(rset, "dLockExpires"));
		if (expires > now)
		{
			return null;
		}
		// the holder's time ran out: take the lock over, unless another one just did
		long n = ws.executeSQL("UPDATE " + TABLE + " SET dLockKey = " + quote(key) + ", dLockExpires = " + (now + seconds * 1000L)
			+ ", dLockSeconds = " + seconds + where(task, segment) + " AND dLockKey = " + quote(ResultSetUtils.getValue(rset, "dLockKey")));
		return n == 1 ? key : null;
	}

	/** Gives the lock its full time again from now; an error when key no longer holds it. */
	public static synchronized void extendLock(Workspace ws, String key, String task, String segment) throws DataException, ServiceException
	{
		checkTable(ws);
		long n = ws.executeSQL("UPDATE " + TABLE + " SET dLockExpires = " + System.currentTimeMillis() + " + dLockSeconds * 1000"
			+ where(task, segment) + " AND dLockKey = " + quote(key));
		if (n != 1)
		{
			throw new ServiceException(LocaleUtils.encodeMessage("csTaskLockLost", null, task, segment));
		}
	}

	/** Ends the lock if key still holds it. */
	public static synchronized void releaseLock(Workspace ws, String key, String task, String segment) throws DataException
	{
		checkTable(ws);
		ws.executeSQL("DELETE FROM " + TABLE + where(task, segment) + " AND dLockKey = " + quote(key));
	}

	protected static void checkTable(Workspace ws) throws DataException
	{
		if (WorkspaceUtils.doesTableExist(ws, TABLE, null))
		{
			return;
		}
		String[] names = { "dLockTask", "dLockSegment", "dLockKey", "dLockExpires", "dLockSeconds" };
		FieldInfo[] fields = new FieldInfo[names.length];
		for (int i = 0; i < names.length; i++)
		{
			fields[i] = new FieldInfo();
			fields[i].m_name = names[i];
			fields[i].m_type = i < 3 ? FieldInfo.STRING : FieldInfo.INT;
			fields[i].m_maxLen = i < 3 ? 255 : 0;
		}
		ws.createTable(TABLE, fields, new String[] { "dLockTask", "dLockSegment" });
	}

	protected static String where(String task, String segment)
	{
		return " WHERE dLockTask = " + quote(task) + " AND dLockSegment = " + quote(segment);
	}

	protected static String quote(String value)
	{
		return "'" + (value == null ? "" : value.replace("'", "''")) + "'";
	}
}
