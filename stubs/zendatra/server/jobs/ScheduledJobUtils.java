// Stand-in for the host's API (zendatra.server.jobs.ScheduledJobUtils): scheduled job helpers.
package zendatra.server.jobs;

import java.util.Map;

public class ScheduledJobUtils
{
	/** The id of the job (its dSjName), or null when it has none. */
	public static String getId(Map jobInfo)
	{
		Object id = jobInfo.get("dSjName");
		return id == null || id.toString().length() == 0 ? null : id.toString();
	}
}
