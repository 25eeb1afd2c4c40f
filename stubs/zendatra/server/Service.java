// Stand-in for the host's API (zendatra.server.Service): one service request. It runs the
// actions of its service in order: a handler method (called by name on the service itself, then
// on its handlers), a select query into a result set, or a query to execute. Sub-services
// (executeService) run on the same binder, with this service's handlers and those of their class.
package zendatra.server;

import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zendatra.common.ExecutionContextAdaptor;
import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.ResultSet;
import zendatra.data.Workspace;
import zendatra.filestore.FileStoreProvider;
import zendatra.shared.UserData;

public class Service extends ExecutionContextAdaptor
{
	public DataBinder m_binder;
	public Workspace m_workspace;
	public OutputStream m_output;
	public ServiceData m_serviceData;
	public UserData m_userData;
	public Action m_currentAction;
	public FileStoreProvider m_fileStore;
	protected List<Object> m_handlers = new ArrayList<Object>();
	protected List<String> m_handlerClassIDs = new ArrayList<String>();
	protected Map<String, Boolean> m_conditionVars = new HashMap<String, Boolean>();

	public void init(Workspace ws, OutputStream os, DataBinder binder, ServiceData data)
	{
		m_workspace = ws;
		m_output = os;
		m_binder = binder;
		m_serviceData = data;
	}

	public DataBinder getBinder()
	{
		return m_binder;
	}

	public Workspace getWorkspace()
	{
		return m_workspace;
	}

	public UserData getUserData()
	{
		return m_userData;
	}

	public void setUserData(UserData user)
	{
		m_userData = user;
	}

	public Action getCurrentAction()
	{
		return m_currentAction;
	}

	/** Makes the handlers registered for the service's class. */
	public void createHandlersForService() throws ServiceException
	{
		addHandlers(m_serviceData.m_classID);
	}

	protected void addHandlers(String classID) throws ServiceException
	{
		if (m_handlerClassIDs.contains(classID))
		{
			return;
		}
		m_handlerClassIDs.add(classID);
		for (String name : ServiceManager.getHandlers(classID))
		{
			try
			{
				ServiceHandler handler = (ServiceHandler)Class.forName(name).getDeclaredConstructor().newInstance();
				handler.init(this);
				m_handlers.add(handler);
			}
			catch (ReflectiveOperationException e)
			{
				throw new ServiceException(e, LocaleUtils.encodeMessage("csUnableToLoadHandler", null, name));
			}
		}
	}

	/** Sets up what the service's code reaches through the service: its file store. */
	public void initDelegatedObjects()
	{
		if (m_fileStore == null)
		{
			m_fileStore = new FileStoreProvider();
		}
	}

	/** Runs the service's actions in order. */
	public void doRequest() throws ServiceException, DataException
	{
		if (m_handlers.isEmpty())
		{
			createHandlersForService();
		}
		initDelegatedObjects();
		doActions(m_serviceData);
	}

	protected void doActions(ServiceData data) throws ServiceException, DataException
	{
		for (Action action : data.m_actions)
		{
			m_currentAction = action;
			if (action.m_type == Action.SELECT_TYPE)
			{
				ResultSet rset = m_workspace.createResultSet(action.m_function, m_binder);
				m_binder.addResultSet(action.getParamAt(0), rset);
			}
			else if (action.m_type == Action.EXECUTE_TYPE)
			{
				m_workspace.execute(action.m_function, m_binder);
			}
			else
			{
				doCode(action.m_function);
			}
		}
	}

	/** Runs the named service's actions on this service's binder, then returns to this one's. */
	public void executeService(String name) throws ServiceException, DataException
	{
		ServiceData data = ServiceManager.getService(name);
		if (data == null)
		{
			throw new ServiceException(LocaleUtils.encodeMessage("csServiceNotFound", null, name));
		}
		addHandlers(data.m_classID);
		Action saved = m_currentAction;
		try
		{
			doActions(data);
		}
		finally
		{
			m_currentAction = saved;
		}
	}

	/** Calls the named method on this service, else on the first handler that has it. */
	public void doCode(String function) throws ServiceException, DataException
	{
		if (!callMethod(this, function))
		{
			doCodeEx(function, null);
		}
	}

	/** Calls the named method on the first handler after 'after' (or on any, when null) that has it. */
	public void doCodeEx(String function, ServiceHandler after) throws ServiceException, DataException
	{
		int start = after == null ? 0 : m_handlers.indexOf(after) + 1;
		for (int i = start; i < m_handlers.size(); i++)
		{
			ServiceHandler handler = (ServiceHandler)m_handlers.get(i);
			handler.m_currentAction = m_currentAction;
			if (callMethod(handler, function))
			{
				return;
			}
		}
		throw new ServiceException(LocaleUtils.encodeMessage("csServiceMethodNotFound", null, function));
	}

	protected boolean callMethod(Object target, String function) throws ServiceException, DataException
	{
		Method method;
		try
		{
			method = target.getClass().getMethod(function);
		}
		catch (NoSuchMethodException e)
		{
			return false;
		}
		try
		{
			method.invoke(target);
			return true;
		}
		catch (InvocationTargetException e)
		{
			Throwable t = e.getCause();
			if (t instanceof ServiceException)
			{
				throw (ServiceException)t;
			}
			if (t instanceof DataException)
			{
				throw (DataException)t;
			}
			throw new ServiceException(t, LocaleUtils.encodeMessage("csServiceMethodFailed", t.toString(), function));
		}
		catch (IllegalAccessException e)
		{
			throw new ServiceException(e, function);
		}
	}

	public boolean isConditionVarTrue(String name)
	{
		Boolean b = m_conditionVars.get(name);
		return b != null && b;
	}

	public void setConditionVar(String name, boolean value)
	{
		m_conditionVars.put(name, value);
	}

	/** Only a user with the admin role passes. */
	public void checkSubAdmin() throws ServiceException
	{
		if (m_userData == null || !m_userData.hasRole("admin"))
		{
			throw new ServiceException(LocaleUtils.encodeMessage("csInsufficientPrivilege", null, m_userData == null ? "" : m_userData.m_name));
		}
	}

	/** Whether the user may act on the item of rset; the stand-in grants it to admins alone. */
	public boolean checkAccess(DataBinder binder, ResultSet rset, int privilege)
	{
		return m_userData != null && m_userData.hasRole("admin");
	}

	public void createServiceException(Throwable t, String msg) throws ServiceException
	{
		throw new ServiceException(t, msg);
	}
}
