/*
 * Runs the records component's periodic work on each scheduler pass. The two background updates
 * come first and run outside step, so an exception from them leaves doFilter at once. Every later
 * job goes through step, which records a failure in failed and moves on. Only after all jobs have
 * had their turn does a non-empty failed become one ServiceException; otherwise the filter returns
 * CONTINUE.
 */
package norrano;

import zendatra.common.ExecutionContext;
import zendatra.common.Report;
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
 * takes in the counts, raises their alert and writes them to the log and the database when due. A
 * failing step does not stop the others: the task fails after them, naming each (name:message).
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
		// Collects failures as name:message pairs joined by commas; for example, two failing
		// services give "A:msg1,B:msg2".
		StringBuilder failed = new StringBuilder();
		// Each service call gets a new empty DataBinder, so nothing from the scheduler's binder
		// reaches it.
		step(failed, "RMA_CHECK_SCHEDULED_KEY_ROTATION", () -> RecordsProcessingUtils.executeService(ws, "RMA_CHECK_SCHEDULED_KEY_ROTATION", new DataBinder()));
		if (SharedObjects.getEnvValueAsBoolean("RmaEnablePerformanceMonitoring", false))
		{
			// the counts of the .hda files under norraNo/processMonitoring, their alert, log and database write
			step(failed, "writePerformanceDataToSharedObjectFromFiles", () -> NorraNoHandler.writePerformanceDataToSharedObjectFromFiles());
			// These four run in this order on every pass with monitoring on, and each runs even if
			// an earlier one failed.
			step(failed, "RMA_NOTIFY_PERFORMANCE_MONITORING_ALERTS", () -> RecordsProcessingUtils.executeService(ws, "RMA_NOTIFY_PERFORMANCE_MONITORING_ALERTS", new DataBinder()));
			step(failed, "writePerformanceDataToLogFile", () -> NorraNoHandler.writePerformanceDataToLogFile(ws));
			step(failed, "writePerformanceDataToDB", () -> NorraNoHandler.writePerformanceDataToDB(ws));
		}
		if (RmaEAPWorkThread.hasWorkToDo())
		{
			step(failed, "HANDLE_SCHEDULED_EAP_TASKS", () -> RecordsProcessingUtils.executeService(ws, "HANDLE_SCHEDULED_EAP_TASKS", new DataBinder()));
		}
		if (failed.length() > 0)
		{
			throw new ServiceException(failed.toString());
		}
		return CONTINUE;
	}

	/** A step of the task. */
	interface Step
	{
		/**
		 * Has a functional type of its own because Runnable.run cannot throw the checked
		 * DataException and ServiceException.
		 */
		void run() throws DataException, ServiceException;
	}

	/** Runs the step; a failure is traced and added to failed as name:message. */
	static void step(StringBuilder failed, String name, Step step)
	{
		try
		{
			step.run();
		}
		catch (DataException | ServiceException | RuntimeException e)
		{
			// RuntimeException is caught too, so an unchecked failure in one job does not skip the
			// rest; Errors still propagate.
			Report.trace("rma", name, e);
			// The comma goes only before the second and later entries; a null message is appended
			// as the text null.
			failed.append(failed.length() > 0 ? "," : "").append(name).append(':').append(e.getMessage());
		}
	}
}
