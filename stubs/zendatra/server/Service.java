// Stand-in for the host's API (zendatra.server.Service): one service request. It runs the
// actions of its service in order: a handler method (called by name on the service itself, then
// on its handlers), a select query into a result set, or a query to execute. Sub-services
// (executeService) run on the same binder, with this service's handlers and those of their class.
package zendatra.server;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import zendatra.common.ExecutionContextAdaptor;
import zendatra.common.IdcDateFormat;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.data.Workspace;
import zendatra.filestore.FileStoreProvider;
import zendatra.shared.UserData;
import zendatra.util.IdcMessage;

public class Service extends ExecutionContextAdaptor
{
	public DataBinder m_binder;
	public Workspace m_workspace;
	public OutputStream m_output;
	public ServiceData m_serviceData;
	public UserData m_userData;
	public Action m_currentAction;
	public FileStoreProvider m_fileStore;
	public zendatra.filestore.FileStoreProviderHelper m_fileUtils;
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
		setCachedObject("UserData", user);
	}

	public Action getCurrentAction()
	{
		return m_currentAction;
	}

	/**
	 * Makes the handlers registered for the service's class, then those of each class it extends
	 * (a SearchService is a Service: the handlers of Service serve it too). A class of this package
	 * is registered under its short name.
	 */
	public void createHandlersForService() throws ServiceException
	{
		addHandlers(m_serviceData.m_classID);
		for (Class<?> c = getClass(); Service.class.isAssignableFrom(c); c = c.getSuperclass())
		{
			boolean isHost = c.getPackage() != null && c.getPackage().getName().equals("zendatra.server");
			addHandlers(isHost ? c.getSimpleName() : c.getName());
		}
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
			catch (ReflectiveOperationException | DataException e)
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
			m_fileUtils = new zendatra.filestore.FileStoreProviderHelper(m_fileStore);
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

	/** An action: raises the condition variables its parameters name. */
	public void setConditionVars()
	{
		for (int i = 0; i < m_currentAction.getNumParams(); i++)
		{
			setConditionVar(m_currentAction.getParamAt(i), true);
		}
	}

	/** A cached object; "ConditionVariables" gives the condition variables, each "1" or "0". */
	@Override
	public Object getCachedObject(String key)
	{
		if ("ConditionVariables".equals(key))
		{
			java.util.Properties vars = new java.util.Properties();
			for (Map.Entry<String, Boolean> e : m_conditionVars.entrySet())
			{
				vars.put(e.getKey(), e.getValue() ? "1" : "0");
			}
			return vars;
		}
		return super.getCachedObject(key);
	}

	/** Only a user with the admin role passes. */
	public void checkSubAdmin() throws ServiceException
	{
		if (m_userData == null || !m_userData.hasRole("admin"))
		{
			throw new ServiceException(LocaleUtils.encodeMessage("csInsufficientPrivilege", null, m_userData == null ? "" : m_userData.m_name));
		}
	}

	/**
	 * Whether the user may act on the item (its dSecurityGroup and dDocAccount: the current row of
	 * rset, else the binder's values) with privilege: its roles grant it on the group
	 * (RoleDefinition) and, with UseAccounts, its accounts on the account.
	 */
	public boolean checkAccess(DataBinder binder, ResultSet rset, int privilege)
	{
		if (m_userData == null)
		{
			return false;
		}
		try
		{
			return (zendatra.shared.SecurityUtils.determineGroupPrivilege(m_userData, itemValue(binder, rset, "dSecurityGroup")) & privilege) == privilege
				&& (!zendatra.shared.SharedObjects.getEnvValueAsBoolean("UseAccounts", false)
					|| zendatra.shared.SecurityUtils.isAccountAccessible(m_userData, itemValue(binder, rset, "dDocAccount"), privilege));
		}
		catch (DataException e)
		{
			return false; // the roles table can't be read: no access
		}
	}

	static String itemValue(DataBinder binder, ResultSet rset, String name)
	{
		String value = rset != null && rset.getFieldInfoIndex(name) >= 0 ? rset.getStringValueByName(name) : binder.getAllowMissing(name);
		return value == null ? "" : value;
	}

	public void createServiceException(Throwable t, String msg) throws ServiceException
	{
		throw new ServiceException(t, msg);
	}

	protected PageMerger m_pageMerger;
	protected IdcDateFormat m_clientDateFormat;
	protected List<String> m_lockedContent = new ArrayList<String>();
	/** The content items locked by running services (lockContent), with the service holding each. */
	protected static Map<String, Service> m_contentLocks = new HashMap<String, Service>();

	public void setBinder(DataBinder binder)
	{
		m_binder = binder;
		m_pageMerger = null;
	}

	public ServiceData getServiceData()
	{
		return m_serviceData;
	}

	/** The handler of the service whose class has the given name, or null. */
	public ServiceHandler getHandler(String className)
	{
		for (Object handler : m_handlers)
		{
			if (handler.getClass().getName().equals(className))
			{
				return (ServiceHandler)handler;
			}
		}
		return null;
	}

	/** The script evaluator of this request, over its binder. */
	public PageMerger getPageMerger()
	{
		if (m_pageMerger == null)
		{
			m_pageMerger = new PageMerger(m_binder, this);
		}
		return m_pageMerger;
	}

	/** Runs the service's actions; the stand-in checks nothing more for an internal request. */
	public void doRequestInternal() throws ServiceException, DataException
	{
		doRequest();
	}

	/** Runs a sub-service; the stand-in runs every sub-service on the same binder. */
	public void executeServiceEx(String name, boolean isFull) throws ServiceException, DataException
	{
		executeService(name);
	}

	/** Calls the named method with params as the current action's parameters. */
	public void doCodeWithActionParameters(String function, Vector<String> params) throws ServiceException, DataException
	{
		Action saved = m_currentAction;
		Action action = new Action();
		action.m_type = Action.CODE_TYPE;
		action.m_function = function;
		action.m_params = params;
		m_currentAction = action;
		try
		{
			doCode(function);
		}
		finally
		{
			m_currentAction = saved;
		}
	}

	/** Takes over the workspace, output, user and file store of another request. */
	public void copyShallow(Service other)
	{
		m_workspace = other.m_workspace;
		m_output = other.m_output;
		m_userData = other.m_userData;
		m_fileStore = other.m_fileStore;
	}

	/** Ends the request: releases its content locks, handlers and cached objects. */
	public void clear()
	{
		synchronized (m_contentLocks)
		{
			for (String name : m_lockedContent)
			{
				m_contentLocks.remove(name);
			}
		}
		m_lockedContent.clear();
		m_handlers.clear();
		m_handlerClassIDs.clear();
		m_cachedObjects.clear();
		m_pageMerger = null;
	}

	/** Locks the content item named by the binder's field for this request, until clear. */
	public void lockContent(String field) throws ServiceException, DataException
	{
		String name = m_binder.get(field);
		if (name == null || name.length() == 0)
		{
			return;
		}
		name = name.toLowerCase();
		synchronized (m_contentLocks)
		{
			Service holder = m_contentLocks.get(name);
			if (holder != null && holder != this)
			{
				throw new ServiceException(LocaleUtils.encodeMessage("csContentItemLocked", null, name));
			}
			m_contentLocks.put(name, this);
		}
		if (!m_lockedContent.contains(name))
		{
			m_lockedContent.add(name);
		}
	}

	/** The user the request runs as: its user data, else the binder's REMOTE_USER. */
	public String determineUser()
	{
		if (m_userData != null)
		{
			return m_userData.m_name;
		}
		return m_binder == null ? null : m_binder.getEnvironmentValue("REMOTE_USER");
	}

	/** Runs the request as the named user, with the profile and roles the host keeps for it. */
	public void fillUserData(String user) throws DataException
	{
		UserData data = UserStorage.retrieveUserDatabaseProfileData(user, m_workspace, this);
		m_userData = data != null ? data : new UserData(user);
		StandInHost.loadUser(m_userData);
		if (m_binder != null && m_binder.getLocal("dUser") == null)
		{
			// the host hands each request, an internal one too, the name of the user it runs as
			m_binder.putLocal("dUser", user);
		}
	}

	/** Fails unless the request runs as a user who is not anonymous. */
	public void checkForceLogin() throws ServiceException
	{
		String user = determineUser();
		if (user == null || user.length() == 0 || user.equalsIgnoreCase("anonymous"))
		{
			throw new ServiceException(LocaleUtils.encodeMessage("csLoginRequired", null));
		}
	}

	/** Fails unless the user has the service's access on the item of the binder. */
	public void checkSecurity() throws ServiceException
	{
		checkSecurity(null);
	}

	/** Fails unless the user has the service's access on the item of rset. */
	public void checkSecurity(DataResultSet rset) throws ServiceException
	{
		int level = m_serviceData == null || m_serviceData.m_accessLevel == 0 ? 1 : m_serviceData.m_accessLevel; // none set: read
		if (!checkAccess(m_binder, rset, level))
		{
			throw new ServiceException(LocaleUtils.encodeMessage("csInsufficientPrivilege", null, determineUser()));
		}
	}

	/**
	 * Runs the SQL of the data source named by the local "dataSource" (its script evaluated),
	 * narrowed by the local "whereClause", into the result set named by "resultName".
	 */
	public void createResultSetSQL() throws ServiceException, DataException
	{
		String dataSource = m_binder.getLocal("dataSource");
		String resultName = m_binder.getLocal("resultName");
		String sql;
		String where;
		try
		{
			sql = getPageMerger().evaluateScript(DataUtils.lookupSQL(dataSource)[0][0]);
			where = m_binder.getLocal("whereClause");
			where = where == null ? "" : getPageMerger().evaluateScript(where).trim();
		}
		catch (IOException e)
		{
			throw new ServiceException(e, LocaleUtils.encodeMessage("csDataSourceScriptError", null, dataSource));
		}
		if (where.length() > 0)
		{
			sql += (sql.toLowerCase().contains(" where ") ? " AND " : " WHERE ") + where;
		}
		ResultSet rset = m_workspace.createResultSetSQL(sql);
		m_binder.addResultSet(resultName == null ? dataSource : resultName, rset);
	}

	/** Tells the host's caches to reload: each subject named in the local "refreshSubjects". */
	public void refreshCache()
	{
		String subjects = m_binder.getLocal("refreshSubjects");
		if (subjects == null)
		{
			return;
		}
		for (String subject : subjects.split(","))
		{
			if (subject.trim().length() > 0)
			{
				SubjectManager.notifyChanged(subject.trim());
			}
		}
	}

	/** A resource of the user's locale: 3 is the date format dates are shown in. */
	public Object getLocaleResource(int type)
	{
		if (type == 3)
		{
			return m_clientDateFormat != null ? m_clientDateFormat : LocaleResources.m_odbcFormat;
		}
		return null;
	}

	public void setClientDateFormat(IdcDateFormat format)
	{
		m_clientDateFormat = format;
	}

	public void createServiceException(IdcMessage msg) throws ServiceException
	{
		throw new ServiceException(msg.toString());
	}

	/** Fails the action: with msg, else with the binder's StatusMessage. */
	public void testAndCreateServiceException(Throwable t, String msg) throws ServiceException
	{
		if (msg == null)
		{
			msg = m_binder == null ? null : m_binder.getLocal("StatusMessage");
		}
		throw new ServiceException(t, msg == null ? LocaleUtils.encodeMessage("csServiceActionFailed", null, m_currentAction == null ? "" : m_currentAction.m_function) : msg);
	}
	/** The MSIE version in the request's HTTP_USER_AGENT ("MSIE 8.0" gives 8), or 0. */
	public int getMSIEVersion()
	{
		String agent = m_binder == null ? null : m_binder.getEnvironmentValue("HTTP_USER_AGENT");
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("MSIE (\\d+)").matcher(agent == null ? "" : agent);
		return m.find() ? Integer.parseInt(m.group(1)) : 0;
	}

	/** The host's document security, which gives the SQL condition of what a user may reach. */
	public SecurityImplementor getSecurityImplementor()
	{
		return new SecurityImplementor();
	}
}
