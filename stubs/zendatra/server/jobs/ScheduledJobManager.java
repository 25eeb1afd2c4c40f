// Stand-in for the host's API (zendatra.server.jobs.ScheduledJobManager): hands out the storage of
// the scheduled jobs.
package zendatra.server.jobs;

import zendatra.data.Workspace;

public class ScheduledJobManager
{
	public static ScheduledJobStorage getStorage(Workspace ws)
	{
		return new ScheduledJobStorage(ws);
	}
}
