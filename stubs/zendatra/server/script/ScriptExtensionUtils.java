// Stand-in for the host's API (zendatra.server.script.ScriptExtensionUtils): helpers for script
// extensions.
package zendatra.server.script;

import zendatra.common.ExecutionContext;
import zendatra.common.ServiceException;
import zendatra.server.Service;

public class ScriptExtensionUtils
{
	/** The service the script runs in; msg is the error when it runs in none. */
	public static Service getService(ExecutionContext cxt, String msg) throws ServiceException
	{
		if (cxt instanceof Service)
		{
			return (Service)cxt;
		}
		throw new ServiceException(msg);
	}

	/** The result in the function's return type: 1 boolean, 2 integer, 3 float, else the object. */
	public static Object computeReturnObject(int type, boolean b, int i, double d, Object o)
	{
		switch (type)
		{
			case 1:
				return b;
			case 2:
				return (long)i;
			case 3:
				return d;
			default:
				return o;
		}
	}
	/** The service the script runs in, or null. */
	public static Service getService(ExecutionContext cxt)
	{
		return cxt instanceof Service ? (Service)cxt : null;
	}

	/** The binder of the service the script runs in, or null. */
	public static zendatra.data.DataBinder getBinder(ExecutionContext cxt)
	{
		Service service = getService(cxt);
		return service == null ? null : service.getBinder();
	}

	/** The page merger of the service the script runs in, or null. */
	public static zendatra.server.PageMerger getPageMerger(ExecutionContext cxt)
	{
		Service service = getService(cxt);
		return service == null ? null : service.getPageMerger();
	}
}
