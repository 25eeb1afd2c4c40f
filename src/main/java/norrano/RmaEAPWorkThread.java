/*
 * Processes queued external batch tasks on a worker thread. For each task row in the result set
 * given to the constructor, it loads the task's binder and runs the disposition-approval service
 * for EAPDisposition tasks. It then marks the task complete, records history and, on success,
 * deletes the task's .hda file. Static flags shared by all instances record pending work and a
 * running batch; doWork sets them, delegates to handleBatchTasks and clears them in finally.
 */
package norrano;

import zendatra.common.FileUtils;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.PropParameters;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.server.DirectoryLocator;
import zendatra.server.Service;

import java.util.Date;
import java.util.Properties;
import java.util.Vector;

public class RmaEAPWorkThread extends RmaWorkThread
{
	public static boolean m_EAPWorkToDo = false;
	private static long m_lastScheduledBatchTime = 0;
	
	/**
	 * Set only while doWork runs; together with m_workThread it lets isSerializedWorking detect a
	 * batch in progress.
	 */
	private static boolean m_working = false;
	private static RmaEAPWorkThread m_workThread = null;

	Vector m_childThreads;
	protected Service m_service;
	protected DataResultSet m_externalBatchRS = null;
	
	
	public RmaEAPWorkThread(Service service, DataResultSet externalBatchRS)
	{
		m_service = service;
		m_externalBatchRS = externalBatchRS;
	}

	public static void init()
	{
	}

	@Override
	public String getThreadName()
	{
		return "RmaEAPWorkThread";
	}
	
	public static void updateLastScheduledBatchTime()
	{
		m_lastScheduledBatchTime = new java.util.Date().getTime();
	}

	public static void setWorkToDo(boolean workToDo)
	{
		m_EAPWorkToDo = workToDo;
	}

	public static boolean hasWorkToDo()
	{
		return m_EAPWorkToDo;
	}

	/* isWorking
	 * 
	 *  Calls isSerializedWorking to see if the thread is currently working.
	 */

	@Override
	public boolean isWorking()
	{
		return isSerializedWorking();
	}

	/* isSerializedWorking
	 * 
	 * 
	 * Checks to see if the thread is currently working on a batch.
	 * @return true if batch still working
	 */

	public static boolean isSerializedWorking()
	{
		if (m_working)
		{
			// The static handle is copied locally because doWork's finally may null it from
			// another thread between the check and the use.
			RmaEAPWorkThread workThreadHandleCopy = m_workThread;
			if (workThreadHandleCopy == null)
			{
				return false;
			}
			Thread handle = workThreadHandleCopy.getThreadHandle();
			if (handle == null)
			{
				return false;
			}
			// A set flag with a dead thread counts as not working, so a thread that died without
			// reaching finally is not reported as busy.
			if (!handle.isAlive())
			{
				return false;
			}
		}

		return m_working;
	}


	/* timedout
	 * 
	 * Does nothing
	 */

	@Override
	public void timedout()
	{
		// do nothing
	}

	@Override
	public void doWork()
	{
		long scheduledBatchTime = m_lastScheduledBatchTime;
		try
		{
			m_working = true;
			m_workThread = this;			
			
			handleBatchTasks(scheduledBatchTime);
		}
		catch (Exception e)
		{
			Report.trace("urm.batchtask",
					"parent thread:" + LocaleResources.getString("wwFailedExternalScheduledBatch", null,
							e.getMessage()), null);
			e.printStackTrace();
		}
		finally
		{
			m_working = false;
			m_workThread = null;
		}
	}


	
	protected void handleBatchTasks(long scheduledBatchTime) throws DataException, ServiceException
	{
		String dataDir = DirectoryLocator.getAppDataDirectory();
		String eapDataDir = dataDir + "norraNo/eapBatch";
		eapDataDir = FileUtils.fileSlashes(eapDataDir);

		if (m_externalBatchRS != null && m_externalBatchRS.getNumRows() > 0)
		{
				
			// The batch directory stays reserved for the whole loop and is released in the finally
			// below.
			FileUtils.reserveDirectory(eapDataDir);
			try
			{
				m_externalBatchRS.first();
				while (m_externalBatchRS.isRowPresent())
				{
					String batchType = "";
					String dTaskID = "";
					String batchErrorMessage = "";
					String fullFileName = "";

					boolean hasError = false;
					// Errors are caught per row, so a failing task is recorded and the loop moves
					// on to the next.
					try
					{
						dTaskID = ResultSetUtils.getValue(m_externalBatchRS, "dTaskID");
						String user = ResultSetUtils.getValue(m_externalBatchRS, "dRequestedUser");
						
						DataBinder dBinder = RecordsProcessingUtils.loadEAPData(dTaskID);
						 
						batchType = dBinder.getLocal("batchType");
						
						if (batchType.equalsIgnoreCase("EAPDisposition"))
						{
							// Only EAPDisposition tasks set a file name, so only their files are
							// deleted below; other types are just marked complete.
							fullFileName = eapDataDir + "/" + dTaskID + ".hda";
							RecordsProcessingUtils.executeService(m_service.getWorkspace(), "MARK_SELECTED_ITEMS_DISP_ACTION_APPROVED_BY_EAP", dBinder, user);
						}						

					}
					catch (Exception e)
					{
						batchErrorMessage = LocaleResources.localizeMessage(e.getLocalizedMessage(), m_service);
						batchErrorMessage = batchErrorMessage.replace(',', ' ');
						hasError = true;
					}
					// Runs for every row, failed or not: the task is marked 'C' either way, and
					// the error flag and message go into its history.
					updateSchedulerAndHandleErrors(dTaskID, hasError, batchErrorMessage);

					if (!hasError && fullFileName != null && fullFileName.length() > 0)
					{
						FileUtils.deleteFile(fullFileName);
					}

					m_externalBatchRS.next();
				}
			}
			finally
			{
				// Clears pending work and releases the connection and directory even if a
				// scheduler update throws.
				setWorkToDo(false);
				m_service.getWorkspace().releaseConnection();
				FileUtils.releaseDirectory(eapDataDir);
			}
		}
		else
		{
			setWorkToDo(false);
		}

	
	}

	protected void updateSchedulerAndHandleErrors(String dTaskID, boolean hasError, String errorMessage)
			throws DataException, ServiceException
	{
		
		String hasErrorString = hasError ? "true" : "false";
		Workspace ws = m_service.getWorkspace();

		Properties props = new Properties();
		PropParameters args = new PropParameters(props);

		props.put("dTaskID", dTaskID);
		props.put("dStatus", "C");
		props.put("dLastProcessed", LocaleUtils.formatODBC(new java.util.Date()));
		ws.execute("UscheduledTask", args);

		RecordsProcessingUtils.addScheduledTaskHistory(m_service.getWorkspace(), dTaskID, "C", hasErrorString,
				errorMessage, null);
		
	}

	public static Object idcVersionInfo(Object argValue)
	{
		String inVer = "releaseInfo=7.3.5.185,relengDate=2013-07-11 17:07:21Z,releaseRevision=$Rev: 106801 $";
		return inVer;
	}
}
