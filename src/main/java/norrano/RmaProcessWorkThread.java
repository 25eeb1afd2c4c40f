package norrano;

import commonutils.util.CUTaskLocker;

import zendatra.common.LocaleResources;
import zendatra.common.NumberUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.Workspace;
import zendatra.provider.Provider;
import zendatra.provider.Providers;
import zendatra.server.Service;
import zendatra.server.ServiceManager;
import zendatra.shared.MetaFieldUtils;
import zendatra.shared.SharedObjects;

import java.util.Calendar;

/**
 * Thread used to perform execution of UPDATE_*_STATE_TABLES services
 * from the scheduler thread task handler. This allows the update
 * operations to run in the background.
 */
public class RmaProcessWorkThread extends RmaWorkThread
{
	/** the default delay before performing daily processing events, in seconds */
	private final static int m_defaultDelaySeconds = 5;
	/** worker thread for processing vital state (integrated with the scheduler thread) */
	private static RmaProcessWorkThread m_workVitalThread = null;
	/** worker thread for processing step state (integrated with the scheduler thread) */
	private static RmaProcessWorkThread m_workStepsThread = null;
	/** the thread type, 'processvital' or 'processsteps' */
	private String threadType = "";
	/** true if this thread processes steps, false if it processes vital state */
	private boolean m_steps = false;
	/** task name for task-based lock used to ensure single execution of processing steps */
	private static String PROCESS_STEPS_LOCK_TASK = "ProcessingSteps";
	/** task name for task-based lock used to ensure single execution of vital state */
	private static String VITAL_STATE_LOCK_TASK = "VitalState";
	/** the maximum duration for a task-based lock, in seconds (10 minutes) */
	private int m_lockTimeInSeconds = 60*10;
	/** the workspace for the services */
	Workspace m_workspace = null;
	/** wait time in milliseconds (one hour) */
	protected static long m_waitTime = 1000 * 60 * 60;
	/** Subdirectory for dispositions processing locks. */
	public final static String m_rmaLocksDispProcessSubdir = "norraNo/locks/dispProcess";
		
	/**
	 * Manage the lifecycle of the thread executing the dailyProcessing update action.
	 */
	public static void doProcessingSteps()
	{
		// One thread of each kind is kept. A call made while the handle is set starts nothing.
		if (m_workStepsThread == null) {
			m_workStepsThread = new RmaProcessWorkThread(true, "processsteps");
			m_workStepsThread.start();
		}
	}

	/**
	 * Manage the lifecycle of the thread executing the updateVitalState action.
	 */
	public static void doVital()
	{
		if (m_workVitalThread == null) {
			m_workVitalThread = new RmaProcessWorkThread(false, "processvital");
			m_workVitalThread.start();
		}
	}

	/**
	 * Construct thread implementation.
	 * @param steps true to process steps, false to process vital state.
	 * @param threadType type of thread, used in the thread name. */
	public RmaProcessWorkThread(boolean steps, String threadType)
	{
		m_steps = steps;
		if (threadType != null)
			this.threadType = threadType;
		initWorkspace();
	}

	/**
	 * Init the workspace from the system database provider.
	 */
	protected void initWorkspace()
	{		// init system database workspace connection.
		Provider wsProvider = Providers.getProvider("SystemDatabase");
		if (wsProvider != null) {
			m_workspace = (Workspace)wsProvider.getProvider();
		}
	}

	/**
	 * Returns the name to give this thread. Used to generate
	 * a name for the work thread implementation.
	 *
	 * @return the name of this thread.
	 */
	@Override
	public String getThreadName()
	{
		return "RmaProcessWorkThread_"+ threadType;
	}

	/**
	 * Answers 'true' if a thread is currently executing
	 * work.
	 */
	@Override
	public boolean isWorking()
	{
		return isSerializedWorking(m_steps);
	}
	
	/**
	 * Returns true if the vital processing thread is currently working.
	 *
	 * @return true if the vital processing thread is currently working.
	 */
	public static boolean isVitalWorking()
	{
		return isSerializedWorking(false);
	}

	/**
	 * Returns true if the processing steps thread is currently working.
	 *
	 * @return false if the processing steps thread is currently idle.
	 */
	public static boolean isProcessingStepsWorking()
	{
		return isSerializedWorking(true);
	}
	
	/**
	 * Returns true if the steps or vital thread is currently working.
	 *
	 * @return false if the thread is currently idle.
	 */
	private static boolean isSerializedWorking(boolean steps)
	{
		RmaProcessWorkThread workThreadHandleCopy = null;

		if (steps)
			workThreadHandleCopy = m_workStepsThread;
		else
			workThreadHandleCopy = m_workVitalThread;
		
		boolean working = false;
		// capture handle and verify aliveness
		if (workThreadHandleCopy != null) {
			// A handle whose thread is no longer alive is cleared here, so a new thread can be
			// started.
			Thread handle = workThreadHandleCopy.getThreadHandle();
			// is thread executing?
			if (handle != null && handle.isAlive()) {
				working = true;
			} else {
				// thread has terminated. clear the reference.
				if (steps)
					m_workStepsThread = null;
				else
					m_workVitalThread = null;
			}
		}
		return working;
	}

	/**
	 * Does nothing on timeout.
	 */
	@Override
	public void timedout()
	{
	}

	/**
	 * Wait a little while before performing daily processing events.
	 */
	public void waitForDelay()
	{
		int delaySeconds = 
			SharedObjects.getEnvironmentInt("DelaySecondsBeforeLifecycleUpdate", m_defaultDelaySeconds);
		try {
			// The delay is configured in seconds. The default of 5 gives a sleep of 5000 ms.
			Thread.sleep(delaySeconds * 1000);
		} catch (InterruptedException ignore) {
			// no-op: breaking sleep is not a problem
		}
	}

	/**
	 * Perform the UPDATE_*_STATE_TABLES operation.
	 */
	@Override
	public void doWork()
	{
		try {
			// Without a system database workspace, the thread ends without work and leaves the
			// request flags as they are.
			if (m_workspace != null) {
				if (m_steps) {
					if (validProcessingStepsWindow()) {
						waitForDelay();
						handleProcessSteps();
					}
				} else {
					if (validVitalWindow()) {
						// Without the xRecordReviewDate field, the vital request flag is cleared
						// and nothing is run.
						if (MetaFieldUtils.hasDocMetaDef("xRecordReviewDate"))
						{
							waitForDelay();
							handleProcessVital();
						}
						else
							SharedObjects.putEnvironmentValue("UpdateProcessingVital", "0");
					}
				}
			}			
		} finally {
			// Clearing the static handle on every exit lets the next doProcessingSteps or doVital
			// call start a fresh thread.
			if (m_steps)
				m_workStepsThread = null;
			else
				m_workVitalThread = null;
		}
	}
	
	/**
	 * Returns true if current time is within the processing window
	 * specified by the ProcessingStartTime, ProcessingStartMeridian,
	 * ProcessingEndTime, and ProcessingEndMeridian properties.
	 * 
	 * @return true if current time is within the processing window
	 * specified by the ProcessingStartTime, ProcessingStartMeridian,
	 * ProcessingEndTime, and ProcessingEndMeridian properties.
	 */
	protected boolean validProcessingStepsWindow()
	{
		int startTime = 
			NumberUtils.parseInteger(SharedObjects.getEnvironmentValue("ProcessingStartTime"), 12);
		boolean startPM = 
			StringUtils.convertToBool(SharedObjects.getEnvironmentValue("ProcessingStartMeridian"), false);
		int endTime =
			NumberUtils.parseInteger(SharedObjects.getEnvironmentValue("ProcessingEndTime"), 12);
		boolean endPM = 
			StringUtils.convertToBool(SharedObjects.getEnvironmentValue("ProcessingEndMeridian"), false);
		return validWindow(startTime, startPM, endTime, endPM);
	}

	/**
	 * Returns true if current time is within the processing window
	 * specified by the VitalStart, VitalEnd properties.
	 * 
	 * @return true if current time is within the processing window
	 * specified by the VitalStart, VitalEnd properties.
	 */
	protected boolean validVitalWindow()
	{
		int startTime = 
			NumberUtils.parseInteger(SharedObjects.getEnvironmentValue("VitalStartTime"), 12);
		boolean startPM = 
			StringUtils.convertToBool(SharedObjects.getEnvironmentValue("VitalStartMeridian"), false);
		int endTime =
			NumberUtils.parseInteger(SharedObjects.getEnvironmentValue("VitalEndTime"), 12);
		boolean endPM = 
			StringUtils.convertToBool(SharedObjects.getEnvironmentValue("VitalEndMeridian"), false);
		return validWindow(startTime, startPM, endTime, endPM);
	}
	
	/**
	 * Evaluate whether current time is within a specified window.
	 */
	protected boolean validWindow(int startTime, boolean startPM, int endTime, boolean endPM)
	{
		Calendar rightNow = Calendar.getInstance();
		int currentHour = rightNow.get(Calendar.HOUR_OF_DAY);
		boolean inRange;
		// Check for current time matching window specified. A special case of when the window
		// wraps around into the next day (start=11 PM, end=1 AM).
		if (startTime == 12) {
			startTime = 0;
		}
		if (endTime == 12) {
			endTime = 0;
		}
		if(startPM) {
			startTime += 12;
		}
		if(endPM) {
			endTime += 12;
		}
		if(startTime >= endTime) {
			// When start is not before end, the window wraps past midnight. For 11 PM to 1 AM this
			// gives 23 and 1, so hours 23 and 0 pass. Equal values, such as the defaults 12 AM to
			// 12 AM, let every hour pass. The end hour is always exclusive.
			inRange = currentHour >= startTime || 
				currentHour < endTime;
		} else {
			inRange = currentHour >= startTime && 
				currentHour < endTime;
		}
		return inRange;
	}

	/**
	 * Work target for the thread. Performs the two daily processing
	 * steps required.
	 */
	public void handleProcessSteps()
	{
		long updateTime = RmaProcessingHandler.m_lastUpdateProcessingStepsTime;
		try {
			// Propagation runs once, without a lock, before any segment is processed.
			executeService("PROPAGATE_PROCESSING_STATE_TO_O");  // regular update code.
			// Segments run from the highest number down to 1. Each one is locked separately, so a
			// segment locked elsewhere is skipped while the others still run.
			for (int segmentIndex = RecordsProcessingUtils.getNumRmaReadSegments();
				segmentIndex > 0; segmentIndex--) {
				String processSegment = ("" + segmentIndex);
				// try to obtain task lock. if successfully taken, do the work.
				String lockKey = CUTaskLocker.requestLock(m_workspace, PROCESS_STEPS_LOCK_TASK,
					processSegment, m_lockTimeInSeconds);
				// A null key means another holder has the lock. The segment is skipped rather than
				// waited for.
				if (lockKey != null) {
					try {
						DataBinder dataBinder = new DataBinder();
						dataBinder.putLocal("dRmaSegmentID", processSegment);
						dataBinder.putLocal("lockKey", lockKey);
						dataBinder.putLocal("lockTask", PROCESS_STEPS_LOCK_TASK);
						dataBinder.putLocal("lockSegment", processSegment);
						executeService("UPDATE_RETENTION_STEPS_TABLES", dataBinder);
					} finally {
						// always release the lock.
						CUTaskLocker.releaseLock(m_workspace, lockKey,
							PROCESS_STEPS_LOCK_TASK, processSegment);
					}
				}
			}
			long lastUpdatedTime = RmaProcessingHandler.m_lastUpdateProcessingStepsTime;
			// The flag is cleared only if no new request updated m_lastUpdateProcessingStepsTime
			// during this run. A request that arrives meanwhile keeps the flag set for the next
			// pass.
			if(updateTime == lastUpdatedTime) {
				// Turn off processing steps in environment table
				SharedObjects.putEnvironmentValue("UpdateProcessingSteps", "0");
			}
		} catch(Exception e) {
			// The flag is cleared after a failure too, so a failing run is not retried on every
			// pass unless a new request came in.
			Report.trace("scheduledevents", LocaleResources.getString("wwFailedUpdateProcessingSteps",
				null, e.getMessage()), null);
			// Prevent retrying on failure during the next pass
			if (updateTime == RmaProcessingHandler.m_lastUpdateProcessingStepsTime) {
				// Turn off processing steps in environment table
				SharedObjects.putEnvironmentValue("UpdateProcessingSteps", "0");
			}
		}
	}

	/**
	 * Work target for the thread. Performs the update vital state daily processing
	 * step.
	 */
	protected void handleProcessVital()
	{
		// This is captured before the run. The flag is cleared only if no new vital request
		// changed this time in the meantime.
		long updateTime = RmaProcessingHandler.m_lastUpdateProcessingVitalTime;
		try {
			// Launch the worker services for processing Vital state.
			for (int segmentIndex = RecordsProcessingUtils.getNumRmaReadSegments();
				segmentIndex > 0; segmentIndex--) {
				String processSegment = ("" + segmentIndex);
				// try to obtain task lock. if successfully taken, do the work.
				String lockKey = CUTaskLocker.requestLock(m_workspace, VITAL_STATE_LOCK_TASK,
					processSegment, m_lockTimeInSeconds);
				// A null key means another holder has the lock. The segment is skipped rather than
				// waited for.
				if (lockKey != null) {
					try {
						DataBinder dataBinder = new DataBinder();
						dataBinder.putLocal("dRmaSegmentID", ("" + segmentIndex));
						dataBinder.putLocal("lockKey", lockKey);
						dataBinder.putLocal("lockTask", VITAL_STATE_LOCK_TASK);
						dataBinder.putLocal("lockSegment", processSegment);
						executeService("UPDATE_VITAL_STATE_TABLES", dataBinder);
					} finally {
						// always release the lock.
						CUTaskLocker.releaseLock(m_workspace, lockKey,
							VITAL_STATE_LOCK_TASK, processSegment);
					}
				}
			}
			// The flag is cleared only if no new request updated m_lastUpdateProcessingVitalTime
			// during this run.
			if(updateTime == RmaProcessingHandler.m_lastUpdateProcessingVitalTime) {
				// Turn off processing vital in environment table
				SharedObjects.putEnvironmentValue("UpdateProcessingVital", "0");
			}
		} catch(Exception e) {
			Report.trace("scheduledevents", LocaleResources.getString("wwFailedUpdateProcessingVital",
				null, e.getMessage()), null);
				// Prevent retrying on failure during the next pass
				if (updateTime == RmaProcessingHandler.m_lastUpdateProcessingVitalTime) {
					// Turn off processing vital in environment table
					SharedObjects.putEnvironmentValue("UpdateProcessingVital", "0");
				}
		}
	}

	/**
	 * Program service request and execute it.
	 */
	protected void executeService(String command) throws DataException, ServiceException
	{
		DataBinder db = new DataBinder();
		executeService(command, db);
	}

	/**
	 * Program service request and execute it.
	 */
	protected void executeService(String command, DataBinder db) throws DataException, ServiceException
	{
		// Services always run as sysadmin. Any dUser value set by the caller is overwritten.
		db.putLocal("dUser","sysadmin");
		Workspace ws = null;
		Service service = null;
		try {
			String user = db.getLocal("dUser");
			db.putLocal("IdcService", command);
			db.putLocal("isRmaInternalService", "1");
			// Run the service as the given user.
			db.setEnvironmentValue("REMOTE_USER", user);
			Provider wsProvider = Providers.getProvider("SystemDatabase");
			// Without the SystemDatabase provider, the request does nothing and raises no error.
			if (wsProvider != null) {
				ws = (Workspace)wsProvider.getProvider();
				service = ServiceManager.getInitializedService(command, db, ws);
				service.fillUserData(user);
				// Token validation is turned off for this internally built request.
				service.setConditionVar("SkipIdcTokenValidation", true);
				service.doRequestInternal();
			}
		} catch(Exception e) {
			throw new ServiceException(e);
		} finally {
			// The connection is released and the service cleared even when the request fails.
			// Every failure surfaces as a ServiceException.
			if (ws != null) {
				ws.releaseConnection();
			}
			if (service != null) {
				service.clear();
			}
		}
	}
	
	/**
	 *  Returns version information.
	 *  @param obj unused
	 *  @return a string containing the version information
	 */
	public static Object idcVersionInfo(Object obj)
	{
		return "releaseInfo=7.3.5.185,relengDate=2013-07-11 17:07:21Z,releaseRevision=$Rev: 106801 $";
	}
}
