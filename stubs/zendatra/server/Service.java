// Stand-in for the host's API (zendatra.server.Service): a running service request. For now only
// its per-request cache of objects and its way of raising errors.
package zendatra.server;

import java.util.HashMap;
import java.util.Map;

import zendatra.common.ServiceException;

public class Service
{
	protected Map<String, Object> m_cachedObjects = new HashMap<String, Object>();

	public Object getCachedObject(String key)
	{
		return m_cachedObjects.get(key);
	}

	public void setCachedObject(String key, Object obj)
	{
		m_cachedObjects.put(key, obj);
	}

	public void createServiceException(Throwable t, String msg) throws ServiceException
	{
		throw new ServiceException(t, msg);
	}
}
