// Stand-in for the host's API (zendatra.server.jobs.ScheduledJobStorage): the scheduled jobs. Each
// job is a row of the table ScheduledJobs (made when missing; a row keeps the values of the job
// for the table's columns) and its whole binder, <id>.hda in the active directory. The stand-in
// runs no job: the host's scheduler is not part of it.
package zendatra.server.jobs;

import java.io.File;
import java.util.Properties;

import zendatra.common.ExecutionContext;
import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.PropParameters;
import zendatra.data.Workspace;
import zendatra.data.WorkspaceUtils;
import zendatra.resource.ResourceUtils;
import zendatra.server.DirectoryLocator;

public class ScheduledJobStorage
{
	static final String[] COLUMNS = { "dSjName", "dSjDescription", "dSjCategory", "dSjType", "dSjQueueType", "dSjState",
		"dSjInterval", "dSjPriority", "dSjInitUser", "dSjStartToken", "dSjProgress", "dSjMessage", "dSjLastProcessedStatus",
		"dSjCreateTs", "dSjUpdateTs", "dSjLastProcessedTs", "dSjProcessTs" };

	protected Workspace m_workspace;

	public ScheduledJobStorage(Workspace ws)
	{
		m_workspace = ws;
	}

	/** The directory of the jobs' binders, ending with a slash. */
	public String getActiveDir()
	{
		return DirectoryLocator.getAppDataDirectory() + "jobs/active/";
	}

	/** Adds the job of the binder's local data; a job with its id already is an error. */
	public void addTask(DataBinder binder, Workspace ws, ExecutionContext cxt) throws ServiceException, DataException
	{
		String id = mustGetId(binder);
		if (new File(getActiveDir() + id + ".hda").exists())
		{
			throw new ServiceException(LocaleUtils.encodeMessage("csJobAlreadyExists", null, id));
		}
		ResourceUtils.serializeDataBinder(getActiveDir(), id + ".hda", binder, true, false);
		write(ws, binder, null, true);
	}

	/** Updates the job of the binder's local data: the named fields, or all when fields is null. */
	public void updateTask(DataBinder binder, String[] fields, Workspace ws, ExecutionContext cxt) throws ServiceException, DataException
	{
		String id = mustGetId(binder);
		DataBinder stored = new DataBinder();
		if (!ResourceUtils.serializeDataBinder(getActiveDir(), id + ".hda", stored, false, false))
		{
			throw new ServiceException(LocaleUtils.encodeMessage("csJobNotFound", null, id));
		}
		for (String key : fields == null ? binder.getLocalData().stringPropertyNames().toArray(new String[0]) : fields)
		{
			String value = binder.getLocal(key);
			stored.putLocal(key, value == null ? "" : value);
		}
		ResourceUtils.serializeDataBinder(getActiveDir(), id + ".hda", stored, true, false);
		write(ws, stored, id, false);
	}

	/** Deletes the job with id: its row and its binder. */
	void deleteTask(String id, Workspace ws) throws DataException
	{
		ensureTable(ws);
		Properties args = new Properties();
		args.setProperty("dSjName", id);
		defineQuery(ws, "DscheduledJobStandIn", "DELETE FROM ScheduledJobs WHERE dSjName = ?", "dSjName varchar");
		ws.execute("DscheduledJobStandIn", new PropParameters(args));
		new File(getActiveDir() + id + ".hda").delete();
	}

	String mustGetId(DataBinder binder) throws ServiceException
	{
		String id = ScheduledJobUtils.getId(binder.getLocalData());
		if (id == null)
		{
			throw new ServiceException(LocaleUtils.encodeMessage("csJobIdMissing", null));
		}
		return id;
	}

	/** Inserts the job's row, or (isNew false) updates the row of id. */
	void write(Workspace ws, DataBinder job, String id, boolean isNew) throws DataException
	{
		ensureTable(ws);
		FieldInfo[] fields = ws.getColumnList("ScheduledJobs");
		Properties values = new Properties();
		StringBuilder names = new StringBuilder();
		StringBuilder marks = new StringBuilder();
		StringBuilder params = new StringBuilder();
		for (FieldInfo fi : fields)
		{
			String v = job.getLocal(fi.m_name);
			values.setProperty(fi.m_name, v == null ? "" : v);
			names.append(names.length() > 0 ? (isNew ? ", " : " = ?, ") : "").append(fi.m_name);
			marks.append(marks.length() > 0 ? ", ?" : "?");
			params.append(fi.m_name).append(fi.m_type == FieldInfo.DATE ? " date\n" : fi.m_type == FieldInfo.INT ? " int\n" : " varchar\n");
		}
		String sql = isNew ? "INSERT INTO ScheduledJobs (" + names + ") VALUES (" + marks + ")"
			: "UPDATE ScheduledJobs SET " + names + " = ? WHERE dSjName = ?";
		if (!isNew)
		{
			values.setProperty("sjKey", id);
			params.append("sjKey varchar");
		}
		String query = isNew ? "IscheduledJobStandIn" : "UscheduledJobStandIn";
		defineQuery(ws, query, sql, params.toString());
		ws.execute(query, new PropParameters(values));
	}

	static void ensureTable(Workspace ws) throws DataException
	{
		if (!WorkspaceUtils.doesTableExist(ws, "ScheduledJobs", null))
		{
			FieldInfo[] fields = new FieldInfo[COLUMNS.length];
			for (int i = 0; i < fields.length; i++)
			{
				fields[i] = new FieldInfo();
				fields[i].m_name = COLUMNS[i];
				fields[i].m_maxLen = 255;
			}
			ws.createTable("ScheduledJobs", fields, new String[] { "dSjName" });
		}
	}

	static void defineQuery(Workspace ws, String name, String sql, String params) throws DataException
	{
		DataResultSet def = new DataResultSet(new String[] { "name", "queryStr", "parameters" });
		def.addRowWithList(java.util.Arrays.asList(name, sql, params));
		ws.addQueryDefs(def);
	}
}
