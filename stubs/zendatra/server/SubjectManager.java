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

	/** The subjects notified since the last call, each once; their counts start again. */
	public static synchronized java.util.Set<String> takeChanged()
	{
		java.util.Set<String> changed = new java.util.TreeSet<String>(m_changes.keySet());
		m_changes.keySet().removeAll(changed);
		return changed;
	}

	public static int getChangeCount(String subject)
	{
		return m_changes.getOrDefault(subject, 0);
	}
}
