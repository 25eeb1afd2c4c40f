// Stand-in for the host's API (zendatra.server.jobs.ScheduledJobHandler): the host's service
// handler of scheduled jobs; the stand-in has its delete.
package zendatra.server.jobs;

import zendatra.data.DataException;
import zendatra.server.ServiceHandler;

public class ScheduledJobHandler extends ServiceHandler
{
	/** Deletes the job named by the binder's dSjName. */
	public void deleteJob() throws DataException
	{
		ScheduledJobManager.getStorage(m_workspace).deleteTask(m_binder.get("dSjName"), m_workspace);
	}
}
