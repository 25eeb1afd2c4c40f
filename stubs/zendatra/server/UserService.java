// Stand-in for the host's API (zendatra.server.UserService): the service class of user and role
// administration. Option lists are saved as the server's shared option lists; refreshing users
// and roles tells their caches ("users", "userlist") that they changed.
package zendatra.server;

import zendatra.common.ServiceException;
import zendatra.data.DataException;
import zendatra.shared.SharedObjects;

public class UserService extends Service
{
	public void saveUserOptionList() throws DataException, ServiceException
	{
		SharedObjects.putOptionList(m_binder.get("dKey"), DataUtils.parseOptionList(m_binder.getLocal("OptionListString")));
	}

	public void checkRefreshUsers() throws ServiceException, DataException
	{
		SubjectManager.notifyChanged("users");
	}

	public void refreshRoles() throws ServiceException
	{
		SubjectManager.notifyChanged("userlist");
	}
}
