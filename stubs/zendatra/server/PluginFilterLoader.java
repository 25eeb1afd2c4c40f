// Stand-in for the host's API (zendatra.server.PluginFilterLoader): makes the filters a filter
// table names (the columns of a component's Filters: event, class, parameter).
package zendatra.server;

import java.util.Vector;

import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.shared.FilterImplementor;

public class PluginFilterLoader
{
	/**
	 * The filters of the binder's result set tableName, one {event, filter object, parameter} each,
	 * for PluginFilters.registerFilters; null when the binder has no such result set.
	 */
	public static Vector cacheFilters(DataBinder binder, String tableName) throws ServiceException
	{
		DataResultSet rset = (DataResultSet)binder.getResultSet(tableName);
		if (rset == null)
		{
			return null;
		}
		Vector filters = new Vector();
		for (rset.first(); rset.isRowPresent(); rset.next())
		{
			String cls = ResultSetUtils.getValue(rset, "class");
			try
			{
				FilterImplementor filter = (FilterImplementor)Class.forName(cls).getDeclaredConstructor().newInstance();
				filters.add(new Object[] { ResultSetUtils.getValue(rset, "event"), filter, ResultSetUtils.getValue(rset, "parameter") });
			}
			catch (ReflectiveOperationException | ClassCastException e)
			{
				throw new ServiceException(e, LocaleUtils.encodeMessage("csFilterLoadError", null, cls));
			}
		}
		return filters;
	}
}
