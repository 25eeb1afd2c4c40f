// Stand-in for the host's API (zendatra.server.ServiceManager): the services the components
// define, and the handler classes registered for each service class.
package zendatra.server;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.Workspace;

public class ServiceManager
{
	protected static Map<String, ServiceData> m_services = new HashMap<String, ServiceData>();
	protected static Map<String, List<String>> m_handlers = new HashMap<String, List<String>>();

	public static void putService(ServiceData data)
	{
		m_services.put(data.m_name, data);
	}

	public static ServiceData getService(String name)
	{
		return m_services.get(name);
	}

	public static void addHandler(String classID, String handlerClass)
	{
		addHandler(classID, handlerClass, 0);
	}

	/** The search order of each handler class added with one (others: 0). */
	protected static Map<String, Integer> m_searchOrders = new HashMap<String, Integer>();

	/**
	 * Adds the handler class after those of classID whose search order is not greater than
	 * searchOrder (a service looks for an action in its handlers in that order).
	 */
	public static void addHandler(String classID, String handlerClass, int searchOrder)
	{
		List<String> list = m_handlers.computeIfAbsent(classID, k -> new ArrayList<String>());
		int at = list.size();
		while (at > 0 && m_searchOrders.getOrDefault(list.get(at - 1), 0) > searchOrder)
		{
			at--;
		}
		m_searchOrders.put(handlerClass, searchOrder);
		list.add(at, handlerClass);
	}

	public static List<String> getHandlers(String classID)
	{
		List<String> list = m_handlers.get(classID);
		return list == null ? new ArrayList<String>() : list;
	}

	/** A service of class classID (a class of this package, or a full class name; a row of ClassAliases may name another) for the request. */
	public static Service createService(String classID, Workspace ws, OutputStream os, DataBinder binder, ServiceData data) throws DataException, ServiceException
	{
		try
		{
			// A component may replace the class of a service: a row of the shared table ClassAliases.
			String alias = zendatra.data.ResultSetUtils.findValue(zendatra.shared.SharedObjects.getTable("ClassAliases"), "classname", classID, "location");
			classID = alias != null && alias.length() > 0 ? alias : classID;
			String className = classID.indexOf('.') < 0 ? "zendatra.server." + classID : classID;
			Class<?> cls;
			try
			{
				cls = Class.forName(className);
			}
			catch (ClassNotFoundException e)
			{
				cls = Service.class;
			}
			Service service = (Service)cls.getDeclaredConstructor().newInstance();
			service.init(ws, os, binder, data);
			return service;
		}
		catch (ReflectiveOperationException e)
		{
			throw new ServiceException(e, LocaleUtils.encodeMessage("csUnableToCreateService", null, data.m_name));
		}
	}

	/** A service named name, ready to run on binder: its handlers made and its objects set up. */
	public static Service getInitializedService(String name, DataBinder binder, Workspace ws) throws ServiceException, DataException
	{
		ServiceData data = getService(name);
		if (data == null)
		{
			throw new ServiceException(LocaleUtils.encodeMessage("csServiceNotFound", null, name));
		}
		Service service = createService(data.m_classID, ws, null, binder, data);
		service.createHandlersForService();
		service.initDelegatedObjects();
		return service;
	}
}
