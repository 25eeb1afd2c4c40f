package norrano;

import zendatra.common.ExecutionContext;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.Workspace;
import zendatra.shared.FilterImplementor;
import zendatra.shared.SharedObjects;

/**
 * The scheduler thread task handler: at each pass of the host's scheduler, starts the background
 * update of the processing steps and of the vital state when the records code asked for them
 * (UpdateProcessingSteps, UpdateProcessingVital), and the scheduled external approval tasks when
 * one was scheduled (RmaEAPWorkThread.hasWorkToDo).
 */
public class RmaSchedulerTaskHandler implements FilterImplementor
{
	public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt)
	{
		if (SharedObjects.getEnvValueAsBoolean("UpdateProcessingSteps", false))
		{
			RmaProcessWorkThread.doProcessingSteps();
		}
		if (SharedObjects.getEnvValueAsBoolean("UpdateProcessingVital", false))
		{
			RmaProcessWorkThread.doVital();
		}
		if (RmaEAPWorkThread.hasWorkToDo())
		{
			try
			{
				RecordsProcessingUtils.executeService(ws, "HANDLE_SCHEDULED_EAP_TASKS", new DataBinder());
			}
			catch (ServiceException e)
			{
				Report.trace("rma", "HANDLE_SCHEDULED_EAP_TASKS", e);
			}
		}
		return CONTINUE;
	}
}
