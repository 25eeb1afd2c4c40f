// Stand-in for the host's scheduler (its timer thread), played on demand: one pass fires the
// scheduled system events that are due at the filter "scheduledSystemEvent" (local action = the
// event's name), hands the subjects notified since the last pass to the filter
// "schedulerThreadTask" (local NotifiedSubjects), runs the scheduled jobs that are due (each
// job's sjCommand as a service with the job's values, as its dSjInitUser), then waits for the
// threads the pass started. An event that fails is reported (EventsFailed: name:message), marked run
// like the others, and the pass goes on; so does a failing thread task (TaskFailed: its message). No
// timer and no waiting for time: what is not due waits for a later pass. As its service handler it
// keeps the scheduled system events that services add, update and delete (eventName with
// "<add|update>:event1:<field>" values), in ScheduledSystemEvents.
package zendatra.server;

import java.util.Date;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import zendatra.common.LocaleResources;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.resource.ResourceUtils;
import zendatra.server.jobs.ScheduledJobManager;
import zendatra.server.jobs.ScheduledJobStorage;
import zendatra.shared.PluginFilters;

public class StandInScheduler extends ServiceHandler
{
	/**
	 * Adds or updates the scheduled system event eventName (else the one the local value the
	 * action's parameter names) from the form's add: or update: values; a value not given stays.
	 */
	public void addOrUpdateScheduledEvent() throws ServiceException, DataException
	{
		String prefix = m_binder.getLocal("add:event1:interval") != null ? "add:event1:" : "update:event1:";
		Properties event = new Properties();
		for (String field : ScheduledSystemEvents.EVENT_FIELDS)
		{
			String value = m_binder.getLocal(prefix + field);
			value = value != null ? value : m_binder.getLocal(field);
			if (value != null)
			{
				event.setProperty(field, value);
			}
		}
		if (m_binder.getLocal("eventName") == null)
		{
			event.setProperty("eventName", m_binder.get(m_currentAction.getParamAt(0)));
		}
		IdcSystemLoader.getOrCreateScheduledSystemEvents(m_workspace).putEvent(event);
	}

	/** Deletes the scheduled system event named by the local value the action's parameter names. */
	public void deleteScheduledEvent() throws ServiceException, DataException
	{
		IdcSystemLoader.getOrCreateScheduledSystemEvents(m_workspace).removeEvent(m_binder.get(m_currentAction.getParamAt(0)));
	}

	/**
	 * One pass; its answer lists the events fired (EventsRun), those that failed (EventsFailed), the
	 * thread task's failure (TaskFailed) and the jobs run (JobsRun).
	 */
	public static DataBinder runPass(Workspace ws) throws Exception
	{
		Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		DataBinder answer = new DataBinder();
		long now = System.currentTimeMillis();
		ScheduledSystemEvents events = IdcSystemLoader.getOrCreateScheduledSystemEvents(ws);
		StringBuilder run = new StringBuilder();
		StringBuilder failed = new StringBuilder();
		for (Properties event : events.loadDueEvents(now))
		{
			DataBinder binder = new DataBinder();
			binder.putLocal("action", event.getProperty("eventName"));
			try
			{
				PluginFilters.filter("scheduledSystemEvent", ws, binder, new zendatra.common.ExecutionContextAdaptor());
			}
			catch (ServiceException | DataException | RuntimeException e)
			{
				// the host reports a failing event and goes on with the pass
				zendatra.common.Report.error("scheduler", "scheduled event " + event.getProperty("eventName") + " failed", e);
				failed.append(failed.length() > 0 ? "," : "").append(event.getProperty("eventName")).append(':').append(e.getMessage());
			}
			events.markRun(event.getProperty("eventName"), now);
			run.append(run.length() > 0 ? "," : "").append(event.getProperty("eventName"));
		}
		answer.putLocal("EventsRun", run.toString());
		answer.putLocal("EventsFailed", failed.toString());

		DataBinder task = new DataBinder();
		task.putLocal("NotifiedSubjects", String.join(",", SubjectManager.takeChanged()));
		try
		{
			PluginFilters.filter("schedulerThreadTask", ws, task, new zendatra.common.ExecutionContextAdaptor());
		}
		catch (ServiceException | DataException | RuntimeException e)
		{
			// the host reports a failing thread task as it does a failing event and goes on with the pass
			zendatra.common.Report.error("scheduler", "schedulerThreadTask failed", e);
			answer.putLocal("TaskFailed", e.getMessage());
		}

		answer.putLocal("JobsRun", runDueJobs(ws, now));
		StandInHost.joinWorkThreads(before);
		return answer;
	}

	/** Runs each job in state I whose time has come; answers their names. */
	static String runDueJobs(Workspace ws, long now) throws Exception
	{
		ScheduledJobStorage storage = ScheduledJobManager.getStorage(ws);
		if (!zendatra.data.WorkspaceUtils.doesTableExist(ws, "ScheduledJobs", null))
		{
			return "";
		}
		DataResultSet jobs = (DataResultSet)ws.createResultSetSQL("SELECT dSjName FROM ScheduledJobs WHERE dSjState = 'I' ORDER BY dSjName");
		StringBuilder run = new StringBuilder();
		for (jobs.first(); jobs.isRowPresent(); jobs.next())
		{
			String id = ResultSetUtils.getValue(jobs, "dSjName");
			DataBinder job = ResourceUtils.readDataBinder(storage.getActiveDir(), id + ".hda");
			if (dueTime(job) > now)
			{
				continue;
			}
			Properties args = (Properties)job.getLocalData().clone();
			String user = job.getLocal("dSjInitUser");
			DataBinder response = StandInHost.runService(job.getLocal("sjCommand"), args, user == null || user.length() == 0 ? "sysadmin" : user);
			run.append(run.length() > 0 ? "," : "").append(id);
			if (((DataResultSet)ws.createResultSetSQL("SELECT dSjName FROM ScheduledJobs WHERE dSjName = '" + id.replace("'", "''") + "'")).isEmpty())
			{
				continue; // the job ended itself
			}
			DataBinder update = ResourceUtils.readDataBinder(storage.getActiveDir(), id + ".hda");
			String ts = LocaleResources.m_odbcFormat.format(new Date(now), null);
			update.putLocal("dSjLastProcessedTs", ts);
			update.putLocal("dSjProcessTs", ts);
			update.putLocal("dSjMessage", "0".equals(response.getLocal("StatusCode")) ? "" : response.getLocal("StatusMessage"));
			if (!"R".equals(update.getLocal("dSjType")) && "I".equals(update.getLocal("dSjState")))
			{
				// A job run once is done.
				update.putLocal("dSjState", "F");
			}
			storage.updateTask(update, null, ws, null);
		}
		return run.toString();
	}

	/**
	 * When the job is due: at its begin time (rmJobBeginTime, else dSjCreateTs); a recurring job
	 * (dSjType R) also not before its interval (dSjInterval, e.g. 1h, 2d, 1w, 1y) has passed since it
	 * was last processed.
	 */
	static long dueTime(DataBinder job) throws ServiceException
	{
		long due = time(job.getLocal("rmJobBeginTime"), time(job.getLocal("dSjCreateTs"), 0));
		String interval = job.getLocal("dSjInterval");
		if ("R".equals(job.getLocal("dSjType")) && interval != null && interval.length() > 1)
		{
			long n = Long.parseLong(interval.substring(0, interval.length() - 1));
			char u = interval.charAt(interval.length() - 1);
			long unit = u == 'm' ? 60000L : u == 'd' ? 86400000L : u == 'w' ? 604800000L : u == 'y' ? 31536000000L : 3600000L;
			due = Math.max(due, time(job.getLocal("dSjLastProcessedTs"), 0) + n * unit);
		}
		return due;
	}

	static long time(String text, long def) throws ServiceException
	{
		return text == null || text.length() == 0 ? def : LocaleResources.parseDate(text, null).getTime();
	}
}
