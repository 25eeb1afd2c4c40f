// Stand-in for the host's API (zendatra.common.ExecutionContextAdaptor): an ExecutionContext
// over a map.
package zendatra.common;

import java.util.HashMap;
import java.util.Map;

public class ExecutionContextAdaptor implements ExecutionContext
{
	protected Map<String, Object> m_cachedObjects = new HashMap<String, Object>();

	public Object getCachedObject(String key)
	{
		return m_cachedObjects.get(key);
	}

	public void setCachedObject(String key, Object obj)
	{
		if (obj == null)
		{
			m_cachedObjects.remove(key);
		}
		else
		{
			m_cachedObjects.put(key, obj);
		}
	}
}
