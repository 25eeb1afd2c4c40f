// Stand-in for the host's API (zendatra.data.IdcProperties): the host's properties map, whose
// values are text.
package zendatra.data;

public class IdcProperties extends java.util.Properties
{
	public synchronized String get(Object key)
	{
		Object v = super.get(key);
		return v == null ? null : v.toString();
	}
}
