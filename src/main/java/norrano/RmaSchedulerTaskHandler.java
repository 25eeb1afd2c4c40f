package norrano;

import zendatra.common.ExecutionContext;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.Workspace;
import zendatra.shared.FilterImplementor;
import zendatra.shared.SharedObjects;

/**
 * The scheduler thread task handler: at each pass of the host's scheduler, starts the background
 * update of the processing steps and of the vital state when the records code asked for them
 * (UpdateProcessingSteps, UpdateProcessingVital), runs the scheduled key rotation check (the key
 * is rotated once it is older than RmaRotateEncryptionKeyIn days), the scheduled external approval
 * tasks when one was scheduled (RmaEAPWorkThread.hasWorkToDo) and, with performance monitoring on,
 * takes in the counts, raises their alert and writes them to the log and the database when due.
 */
public class RmaSchedulerTaskHandler implements FilterImplementor
{
	public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt) throws DataException, ServiceException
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
		if (SharedObjects.getEnvValueAsBoolean("RmaEnablePerformanceMonitoring", false))
		{
			// the counts of the .hda files under norraNo/processMonitoring, their alert, log and database write
			NorraNoHandler.writePerformanceDataToSharedObjectFromFiles();
			RecordsProcessingUtils.executeService(ws, "RMA_NOTIFY_PERFORMANCE_MONITORING_ALERTS", new DataBinder());
			NorraNoHandler.writePerformanceDataToLogFile(ws);
			NorraNoHandler.writePerformanceDataToDB(ws);
		}
		if (RmaEAPWorkThread.hasWorkToDo())
		{
			RecordsProcessingUtils.executeService(ws, "HANDLE_SCHEDULED_EAP_TASKS", new DataBinder());
		}
		return CONTINUE;
	}
}
