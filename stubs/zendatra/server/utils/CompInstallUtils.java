// Stand-in for the host's API (zendatra.server.utils.CompInstallUtils): runs a service for
// install code, as the system user.
package zendatra.server.utils;

import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.Workspace;
import zendatra.server.Service;
import zendatra.server.ServiceData;
import zendatra.server.ServiceManager;
import zendatra.shared.UserData;

public class CompInstallUtils
{
	public static void executeService(Workspace ws, String name, DataBinder binder) throws ServiceException, DataException
	{
		ServiceData data = ServiceManager.getService(name);
		if (data == null)
		{
			throw new ServiceException(LocaleUtils.encodeMessage("csServiceNotFound", null, name));
		}
		Service service = ServiceManager.createService(data.m_classID, ws, null, binder, data);
		UserData user = new UserData("sysadmin");
		user.setProperty("roles", "admin");
		service.setUserData(user);
		service.doRequest();
	}
}
