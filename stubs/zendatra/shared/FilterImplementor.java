// Stand-in for the host's API (zendatra.shared.FilterImplementor): code the host calls at a named
// event; the filter's parameter is cached in the context as "filterParameter".
package zendatra.shared;

import zendatra.common.ExecutionContext;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.Workspace;

public interface FilterImplementor
{
	int CONTINUE = 0;
	int FINISHED = 1;
	int ABORT = -1;

	int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt) throws DataException, ServiceException;
}
