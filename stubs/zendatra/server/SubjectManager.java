// Stand-in for the host's API (zendatra.server.SubjectManager): the host's subjects (cached
// things that other parts reload when told they changed). The stand-in counts the notices.
package zendatra.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SubjectManager
{
	protected static Map<String, Integer> m_changes = new ConcurrentHashMap<String, Integer>();

	public static void notifyChanged(String subject)
	{
		m_changes.merge(subject, 1, Integer::sum);
	}

	public static int getChangeCount(String subject)
	{
		return m_changes.getOrDefault(subject, 0);
	}
}
