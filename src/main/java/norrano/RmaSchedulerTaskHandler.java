package norrano;

import zendatra.common.ExecutionContext;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.Workspace;
import zendatra.shared.FilterImplementor;
import zendatra.shared.SharedObjects;

/**
 * The scheduler thread task handler: at each pass of the host's scheduler, starts the background
 * update of the processing steps and of the vital state when the records code asked for them
 * (UpdateProcessingSteps, UpdateProcessingVital), and runs the scheduled key rotation check (the
 * key is rotated once it is older than RmaRotateEncryptionKeyIn days).
 */
public class RmaSchedulerTaskHandler implements FilterImplementor
{
	public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt) throws ServiceException
	{
		if (SharedObjects.getEnvValueAsBoolean("UpdateProcessingSteps", false))
		{
			RmaProcessWorkThread.doProcessingSteps();
		}
		if (SharedObjects.getEnvValueAsBoolean("UpdateProcessingVital", false))
		{
			RmaProcessWorkThread.doVital();
		}
		RecordsProcessingUtils.executeService(ws, "RMA_CHECK_SCHEDULED_KEY_ROTATION", new DataBinder());
		return CONTINUE;
	}
}
