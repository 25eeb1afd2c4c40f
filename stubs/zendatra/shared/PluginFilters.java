// Stand-in for the host's API (zendatra.shared.PluginFilters): the filters registered at each
// event, called in the order they were registered.
package zendatra.shared;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import zendatra.common.ExecutionContext;
import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.Workspace;

public class PluginFilters
{
	protected static Map<String, List<Object[]>> m_filters = new HashMap<String, List<Object[]>>();

	/** Registers filter at event; parameter is what it finds cached as "filterParameter". */
	public static void registerFilter(String event, FilterImplementor filter, String parameter)
	{
		m_filters.computeIfAbsent(event, k -> new ArrayList<Object[]>()).add(new Object[] { filter, parameter });
	}

	/**
	 * Calls the filters of event in turn. A filter that answers FINISHED or ABORT ends the round and
	 * the call returns its answer (callers test for FINISHED, 1). Otherwise CONTINUE.
	 */
	public static int filter(String event, Workspace ws, DataBinder binder, ExecutionContext cxt) throws DataException, ServiceException
	{
		List<Object[]> filters = m_filters.get(event);
		if (filters == null)
		{
			return FilterImplementor.CONTINUE;
		}
		if (cxt == null)
		{
			throw new ServiceException(LocaleUtils.encodeMessage("csFilterNeedsContext", null, event));
		}
		Object saved = cxt.getCachedObject("filterParameter");
		try
		{
			for (Object[] f : new ArrayList<Object[]>(filters))
			{
				cxt.setCachedObject("filterParameter", f[1]);
				int ret = ((FilterImplementor)f[0]).doFilter(ws, binder, cxt);
				if (ret != FilterImplementor.CONTINUE)
				{
					return ret;
				}
			}
		}
		finally
		{
			cxt.setCachedObject("filterParameter", saved);
		}
		return FilterImplementor.CONTINUE;
	}

	/**
	 * Registers filters read from a filter table: each entry a String[] of the event, the class
	 * of the filter (made with its no-argument constructor) and the filter's parameter.
	 */
	public static void registerFilters(Vector filters) throws ServiceException
	{
		for (Object o : filters)
		{
			String[] f = (String[])o;
			try
			{
				registerFilter(f[0], (FilterImplementor)Class.forName(f[1]).getDeclaredConstructor().newInstance(), f.length > 2 ? f[2] : null);
			}
			catch (ReflectiveOperationException | ClassCastException e)
			{
				throw new ServiceException(LocaleUtils.encodeMessage("csFilterCreateError", null, f[1], f[0]), e);
			}
		}
	}

	/** Drops every registered filter (the stand-in host's start registers them anew). */
	public static void clearFilters()
	{
		m_filters.clear();
	}
}
