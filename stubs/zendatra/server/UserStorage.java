// Stand-in for the host's API (zendatra.server.UserStorage): the users, read from the host's users
// table through its query "Quser" (by dName) and kept in a cache by name.
package zendatra.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import zendatra.common.ExecutionContext;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.data.Workspace;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserData;

public class UserStorage
{
	protected static Map<String, UserData> m_users = new ConcurrentHashMap<String, UserData>();

	/** The user's profile (the columns of its row as properties), or null when it has no row. */
	public static UserData retrieveUserDatabaseProfileData(String user, Workspace ws, ExecutionContext cxt) throws DataException
	{
		DataBinder args = new DataBinder();
		args.putLocal("dName", user);
		ResultSet rset = ws.createResultSet("Quser", args);
		if (rset == null || !rset.first())
		{
			return null;
		}
		DataResultSet drset = new DataResultSet();
		drset.copy(rset);
		drset.first();
		UserData data = new UserData(user);
		data.getProperties().putAll(drset.getCurrentRowProps());
		m_users.put(user.toLowerCase(), data);
		return data;
	}

	/** The cached user data; a user not read yet starts without attributes. */
	public static UserData getUserData(String user)
	{
		return m_users.computeIfAbsent(user.toLowerCase(), k -> new UserData(user));
	}

	public static void removeCachedUserData(String user)
	{
		m_users.remove(user.toLowerCase());
	}

	/** Publishes the option lists the binder holds as the server's shared option lists. */
	public static void synchronizeOptionLists(DataBinder binder, boolean isPublish, boolean isRefresh)
	{
		for (Map.Entry<String, java.util.Vector> e : binder.getOptionLists().entrySet())
		{
			SharedObjects.putOptionList(e.getKey(), e.getValue());
		}
	}
}
