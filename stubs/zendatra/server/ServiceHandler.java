// Stand-in for the host's API (zendatra.server.ServiceHandler): the base of a component's service
// handler. Its public methods without arguments are the actions a service can name.
package zendatra.server;

import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.Workspace;

public class ServiceHandler
{
	public Service m_service;
	public DataBinder m_binder;
	public Workspace m_workspace;
	public Action m_currentAction;

	public void init(Service service) throws ServiceException, DataException
	{
		m_service = service;
		m_binder = service.getBinder();
		m_workspace = service.getWorkspace();
	}

	public void setCurrentAction(Action action)
	{
		m_currentAction = action;
	}

	/** The action prepareRedirect: the page the response sends the user to, its first parameter, as RedirectParams. */
	public void prepareRedirect()
	{
		m_binder.putLocal("RedirectParams", m_currentAction.getParamAt(0));
	}
}
