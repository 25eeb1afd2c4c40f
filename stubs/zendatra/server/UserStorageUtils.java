// Stand-in for the host's API (zendatra.server.UserStorageUtils): loads a user for a request.
package zendatra.server;

import java.util.Properties;

import zendatra.common.ExecutionContext;
import zendatra.common.LocaleUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.Workspace;
import zendatra.shared.UserData;

public class UserStorageUtils
{
	/** The user's profile; a user the users table lacks is an error. */
	public static UserData loadUserData(String user, DataBinder binder, Properties params, Workspace ws, ExecutionContext cxt, int flags) throws DataException
	{
		UserData data = UserStorage.retrieveUserDatabaseProfileData(user, ws, cxt);
		if (data == null)
		{
			throw new DataException(LocaleUtils.encodeMessage("csUserNotFound", null, user));
		}
		return data;
	}
}
