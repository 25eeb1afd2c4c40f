package norrano;

import zendatra.common.ExecutionContext;
import zendatra.data.DataBinder;
import zendatra.data.Workspace;
import zendatra.shared.FilterImplementor;
import zendatra.shared.SharedObjects;

/**
 * The scheduler thread task handler: at each pass of the host's scheduler, starts the background
 * update of the processing steps and of the vital state when the records code asked for them
 * (UpdateProcessingSteps, UpdateProcessingVital).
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
		return CONTINUE;
	}
}
