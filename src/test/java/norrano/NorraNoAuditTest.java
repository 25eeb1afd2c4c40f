/*
 * Drives the records component's audit area end to end through service calls on one StandInHost
 * started once for the whole class. run sends name, value pairs as sysadmin, and ok asserts
 * success. fails asserts a StatusCode of -1 and a message fragment, and count counts the rows an
 * SQL query returns on the shared workspace. Because every test writes into the same database,
 * names carry the RUN suffix and most counts are taken relative to what a test itself created.
 */
package norrano;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import zendatra.data.DataBinder;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.server.StandInHost;
import zendatra.server.StandInScheduler;

/** The audit area's jobs from the start: audit trail and its settings, scheduled tasks and jobs, report data, screening. */
class NorraNoAuditTest
{
	static final String URL = "jdbc:h2:mem:audit;DB_CLOSE_DELAY=-1";
	/**
	 * Set once in start and read by count and by the tests' direct SQL queries.
	 */
	static Workspace m_ws;
	/** Makes the names of this run's files and jobs new in the shared test data directory. */
	static final String RUN = Long.toString(System.currentTimeMillis(), 36).toUpperCase();

	@BeforeAll
	static void start() throws Exception
	{
		m_ws = StandInHost.start(URL);
	}

	static DataBinder run(String service, String... nameValues)
	{
		Properties local = new Properties();
		// Odd-length arguments make nameValues[i + 1] throw before the service runs.
		for (int i = 0; i < nameValues.length; i += 2)
		{
			local.setProperty(nameValues[i], nameValues[i + 1]);
		}
		return StandInHost.runService(service, local, "sysadmin");
	}

	static DataBinder ok(String service, String... nameValues)
	{
		DataBinder response = run(service, nameValues);
		// The service name and its StatusMessage form the assertion message.
		assertEquals("0", response.getLocal("StatusCode"), service + ": " + response.getLocal("StatusMessage"));
		return response;
	}

	static void fails(String message, String service, String... nameValues)
	{
		DataBinder response = run(service, nameValues);
		assertEquals("-1", response.getLocal("StatusCode"), service);
		// The message only has to contain the given fragment, so either a message key or a
		// parameter value can be matched.
		assertTrue(response.getLocal("StatusMessage").contains(message), response.getLocal("StatusMessage"));
	}

	static int count(String sql) throws Exception
	{
		// The result is cast to DataResultSet to read its row count.
		return ((DataResultSet)m_ws.createResultSetSQL(sql)).getNumRows();
	}

	/** The audit settings' text: the row width, its header, then per object its name and one flag per action. */
	static String auditData(String object, int offAction)
	{
		// 17 is the row width: dObject plus the 16 flags written below, with one header line per
		// name from m_auditActions.
		StringBuilder data = new StringBuilder("17\ndObject");
		for (String action : NorraNoAudit.m_auditActions)
		{
			data.append('\n').append(action);
		}
		data.append('\n').append(object);
		// Flag i is 0 only at offAction; -1 matches no index and turns every action on, while 0
		// turns off the first, which is wwDelete, as the detail check below shows.
		for (int i = 0; i < 16; i++)
		{
			data.append('\n').append(i == offAction ? "0" : "1");
		}
		return data.append('\n').toString();
	}

	@Test
	void auditSettingsAreSavedAuditedSearchedAndDeleted() throws Exception
	{
		// All actions are turned on first, so the next save changes exactly one flag and its
		// detail names just that change.
		ok("ADMIN_EDIT_AUDIT", "auditData", auditData("wwRmaSeries", -1));
		DataBinder saved = ok("ADMIN_EDIT_AUDIT", "auditData", auditData("wwRmaSeries", 0));
		// Details read action:object(old->new); here wwDelete on series went from 1 to 0.
		assertEquals("wwDelete:wwRmaSeries(1->0);\n", saved.getLocal("auditDetails"));
		DataResultSet settings = (DataResultSet)ok("ADMIN_AUDIT_INFO").getResultSet("AuditSettings");
		assertEquals("0", ResultSetUtils.findValue(settings, "dObject", "wwRmaSeries", "wwDelete"));
		ok("ADMIN_EDIT_AUDIT", "auditData", auditData("wwRmaCategory", -1));
		ok("ADMIN_EDIT_AUDIT", "auditData", auditData("wwRmaCategory", 2));
		// Text whose first line is not a number fails while the width is parsed, with the number
		// parser's For input string message.
		fails("For input string", "ADMIN_EDIT_AUDIT", "auditData", "x\ny\nz");
		// the file plan's changes are audited as the settings say: a series' creation is, its delete (off above) is not
		String series = "AS" + RUN;
		ok("CREATE_SERIES", "dSeriesID", series, "dSeriesName", "Audited", "dParentSeriesID", "", "dIsRootSeries", "1", "dDepth", "1",
			"dSeriesDescription", "", "dIsHidden", "0");
		ok("DELETE_SERIES", "dSeriesID", series);
		assertEquals("wwCreate", ResultSetUtils.getValue(m_ws.createResultSetSQL("SELECT dAction FROM RecordsAuditTrail WHERE dObjectID = '"
			+ series + "'"), "dAction"));
		assertEquals(1, count("SELECT * FROM RecordsAuditTrail WHERE dObjectID = '" + series + "'"));

		String[] range = { "auditStartDate", "2000-01-01 00:00:00", "auditEndDate", "2999-01-01 00:00:00" };
		// Sorted on dDetails in descending order, the first row is the settings edit whose details
		// start with wwDelete:wwRmaSeries.
		DataResultSet trail = (DataResultSet)ok("SEARCH_RECORDS_AUDIT_TRAIL", range[0], range[1], range[2], range[3], "SortField", "dDetails",
			"SortOrder", "Desc").getResultSet("RecordsAuditTrail");
		assertTrue(trail.getNumRows() >= 2);
		assertEquals("wwEdit", ResultSetUtils.getValue(trail, "dActionUnformatted"));
		assertEquals("wwRmaAuditSettings", ResultSetUtils.getValue(trail, "dObjectTypeUnformatted"));
		assertEquals("wwYes", ResultSetUtils.getValue(trail, "dIsSuccess"));
		assertTrue(ResultSetUtils.getValue(trail, "dDetails").startsWith("wwDelete:wwRmaSeries"));
		// Without auditStartDate the search fails on the missing parameter.
		fails("syParameterNotFound,auditStartDate", "SEARCH_RECORDS_AUDIT_TRAIL");
		// without a sort field the trail keeps its order, newest first
		DataResultSet unsorted = (DataResultSet)ok("SEARCH_RECORDS_AUDIT_TRAIL", range[0], range[1], range[2], range[3]).getResultSet("RecordsAuditTrail");
		// ~ sorts after every digit, so the first date always passes; dates compare as text, which
		// follows time order for the year-first format.
		String newer = "~";
		for (unsorted.first(); unsorted.isRowPresent(); unsorted.next())
		{
			String date = ResultSetUtils.getValue(unsorted, "dLogDate");
			assertTrue(date.compareTo(newer) <= 0, date + " after " + newer);
			newer = date;
		}

		ok("DELETE_RECORDS_AUDIT_TRAIL", range[0], range[1], range[2], range[3]);
		// the delete is audited itself, after the trail it deleted
		assertEquals(1, count("SELECT * FROM RecordsAuditTrail WHERE dAction = 'wwDelete'"));
		assertEquals(1, count("SELECT * FROM RecordsAuditTrail"));
	}

	@Test
	void auditTrailMaxRowsGivesTheFirstRowsAndTellsThereAreMore() throws Exception
	{
		for (int i = 0; i < 3; i++)
		{
			// Each save turns off a different action than the one before, so each save changes the
			// settings and adds to the trail.
			ok("ADMIN_EDIT_AUDIT", "auditData", auditData("wwRmaPeriod", i));
		}
		// Every entry in the table, including those from other tests on the same database.
		int all = count("SELECT * FROM RecordsAuditTrail");
		String[] range = { "auditStartDate", "2000-01-01 00:00:00", "auditEndDate", "2999-01-01 00:00:00" };
		zendatra.shared.SharedObjects.putEnvironmentValue("AuditTrailMaxRows", "2");
		try
		{
			// The range array is passed straight in as the varargs name, value list.
			DataBinder limited = ok("SEARCH_RECORDS_AUDIT_TRAIL", range);
			assertEquals(2, ((DataResultSet)limited.getResultSet("RecordsAuditTrail")).getNumRows());
			assertEquals("1", limited.getLocal("AuditLogHasMore"));
			// the delete takes the first rows only, then audits itself
			ok("DELETE_RECORDS_AUDIT_TRAIL", range);
			// Worked example: with all = 10, two entries go and the delete's own entry is added,
			// leaving 9.
			assertEquals(all - 2 + 1, count("SELECT * FROM RecordsAuditTrail"));
			zendatra.shared.SharedObjects.putEnvironmentValue("AuditTrailMaxRows", "1000");
			DataBinder within = ok("SEARCH_RECORDS_AUDIT_TRAIL", range);
			// Under a limit of 1000 the search returns every remaining row, all - 1 of them, and
			// does not set AuditLogHasMore.
			assertEquals(all - 1, ((DataResultSet)within.getResultSet("RecordsAuditTrail")).getNumRows());
			assertEquals(null, within.getLocal("AuditLogHasMore"));
		}
		finally
		{
			// Runs whether or not an assertion above failed, so the value 2 or 1000 set here does
			// not stay in the shared environment.
			zendatra.shared.SharedObjects.putEnvironmentValue("AuditTrailMaxRows", null);
		}
	}

	@Test
	void auditAndReportDefaultsAreSavedAndLoaded() throws Exception
	{
		ok("ADMIN_EDIT_AUDIT_DEFAULTS", "dDocTitle", "Audit " + RUN, "dSecurityGroup", "RecordsGroup");
		// Reading the defaults back returns the saved title and, as dUser, the calling sysadmin.
		DataBinder loaded = ok("ADMIN_AUDIT_DEFAULTS_INFO", "isCheckLocalDataForDefaults", "1", "isDefaultRequired", "1");
		assertEquals("Audit " + RUN, loaded.getLocal("dDocTitle"));
		assertEquals("sysadmin", loaded.getLocal("dUser"));
		ok("ADMIN_EDIT_REPORT_DEFAULTS", "dDocTitle", "Report " + RUN);
		assertEquals("Report " + RUN, ok("ADMIN_REPORT_DEFAULTS_INFO").getLocal("dDocTitle"));
		// Saving the report defaults leaves the audit defaults' title as it was, so the two are
		// kept apart.
		assertEquals("Audit " + RUN, ok("ADMIN_AUDIT_DEFAULTS_INFO").getLocal("dDocTitle"));

		// fieldsNotToAudit holds one field name per line, and each name ends up as a key of
		// m_tblExcludedFields.
		ok("ADMIN_EDIT_AUDIT_FIELDS", "fieldsNotToAudit", "xComments\ndDocTitle\n");
		assertTrue(NorraNoAudit.m_tblExcludedFields.containsKey("xComments"));
	}

	@Test
	void scheduledAuditCheckinIsAddedEditedAndDeleted() throws Exception
	{
		// Deleting first clears any schedule left in the shared database, so the add below starts
		// from none.
		ok("DELETE_SCHEDULED_AUDIT_CHECKIN");
		// The report defaults' RecordsGroup is the security group the scheduled check-in's item
		// gets, checked after the pass.
		ok("ADMIN_EDIT_REPORT_DEFAULTS", "dDocTitle", "Report " + RUN, "dSecurityGroup", "RecordsGroup");
		// The add:event1: prefix creates the event; its caption ends with the event type given
		// here.
		DataBinder added = ok("ADD_SCHEDULED_AUDIT_CHECKIN", "rmaEventType", "Daily", "rmaUserEventName", "Audit " + RUN, "dateCreated", "2026-12-14",
			"add:event1:interval", "1", "add:event1:intervalType", "days");
		assertEquals("true", added.getLocal("scheduleExists"));
		assertEquals("Scheduled Audit Entries Checkin Daily", added.getLocal("add:event1:eventCaption"));
		// the event is the host's: a pass on it checks in the audit entries as the item named after it, with the report defaults
		assertTrue(StandInScheduler.runPass(m_ws).getLocal("EventsRun").contains("ScheduledAuditCheckinEvent"));
		// One pass gives one revision of the item, in RecordsGroup from the report defaults.
		assertEquals(1, count("SELECT * FROM Revisions WHERE dDocName = 'ScheduledAuditCheckinEvent' AND dSecurityGroup = 'RecordsGroup'"));
		// A second add with update:event1: fields edits the existing event to a Weekly, 7-day
		// interval rather than adding another one.
		ok("ADD_SCHEDULED_AUDIT_CHECKIN", "rmaEventType", "Weekly", "rmaUserEventName", "Audit " + RUN, "update:event1:interval", "7",
			"update:event1:intervalType", "days");
		DataBinder info = ok("GET_SCHEDULED_AUDIT_CHECKIN");
		assertEquals("7", info.getLocal("interval"));
		assertEquals("Weekly", info.getLocal("rmaEventType"));
		// The schedule keeps the user who set it up.
		assertEquals("sysadmin", info.getLocal("dUserName"));
		assertEquals("false", ok("DELETE_SCHEDULED_AUDIT_CHECKIN").getLocal("scheduleExists"));
	}

	@Test
	void recurringScheduledTasksAreCreatedEditedAndReset() throws Exception
	{
		String id = "T" + RUN;
		// In this array, task[5] is the dTaskName value, task[13] the dIsRecurring value and
		// task[15] the dPeriod value, which the edit below rewrites.
		String[] task = { "dTaskID", id, "dTaskType", "Screening", "dTaskName", "Weekly", "dExtraParameter", "", "dInData", "",
			"dRequestedUser", "sysadmin", "dIsRecurring", "1", "dPeriod", "7", "dPeriodUnits", "days" };
		DataBinder created = ok("CREATE_RECURRING_SCHEDULED_TASK", task);
		// A recurring task starts in status R.
		assertEquals("R", ResultSetUtils.getValue(created.getResultSet("ScheduledTask"), "dStatus"));
		// The same dTaskID a second time is refused.
		fails("csRmaScheduledTaskAlreadyExists", "CREATE_RECURRING_SCHEDULED_TASK", task);
		ok("CREATE_RECURRING_SCHEDULED_TASK", "dTaskID", id + "B", "dTaskType", "Freeze", "dTaskName", "Once", "dExtraParameter", "",
			"dInData", "", "dRequestedUser", "sysadmin", "dIsRecurring", "0", "dPeriod", "0", "dPeriodUnits", "");

		task[5] = "Daily";
		// Setting task[13] to 0 makes the task one-time, and the edit then gives it status N.
		task[13] = "0";
		task[15] = "1";
		DataBinder edited = ok("EDIT_RECURRING_SCHEDULED_TASK", task);
		assertEquals("Daily", ResultSetUtils.getValue(edited.getResultSet("ScheduledTask"), "dTaskName"));
		assertEquals("N", ResultSetUtils.getValue(edited.getResultSet("ScheduledTask"), "dStatus"));
		// Resetting with dIsRecurring 1 puts the status back to R.
		DataBinder reset = ok("RESET_SCHEDULED_TASK_STATUS", "dTaskID", id, "dIsRecurring", "1");
		assertEquals("R", ResultSetUtils.getValue(reset.getResultSet("ScheduledTask"), "dStatus"));
		// LIKE matches both id and id + B, so both tasks exist.
		assertEquals(2, count("SELECT * FROM ScheduledTasks WHERE dTaskID LIKE '" + id + "%'"));

	}

	@Test
	void recordsJobsAreScheduledUpdatedFinishedAndRemoved() throws Exception
	{
		String id = "J" + RUN;
		// A recurring screening job whose QueryText becomes part of its report criteria.
		ok("SCHEDULE_SCREENING_REPORT", "dTaskID", id, "dTaskType", "Screening", "dTaskName", "Screen", "dRequestedUser", "sysadmin",
			"dRequestedDate", "2026-12-15 08:00:00", "dIsRecurring", "1", "dPeriod", "1", "dPeriodUnits", "days", "QueryText", "dDocTitle <substring> `a`");
		// A one-time job with no criteria and so no dInData; GET_RMA_SCHEDULED_JOB fails on it
		// below.
		ok("SCHEDULE_RMA_JOB", "dTaskID", id + "B", "dTaskType", "Screening", "dTaskName", "Unsaved screening", "dRequestedUser", "sysadmin",
			"dRequestedDate", "2026-12-15 09:00:00", "dIsRecurring", "0");
		// A task type without a service script is refused.
		fails("csRmaServiceScriptNotSpecifiedForTaskType", "SCHEDULE_RMA_JOB", "dTaskID", id + "C", "dTaskType", "Unknown", "dTaskName", "x",
			"dRequestedUser", "sysadmin", "dRequestedDate", "2026-12-15 09:00:00");

		DataBinder job = ok("GET_RMA_SCHEDULED_JOB", "dSjName", id);
		assertEquals(id, job.getLocal("dTaskID"));
		assertEquals("Screening", job.getLocal("dTaskType"));
		// The Screening task type maps to the SCREENING_REPORT command.
		assertEquals("SCREENING_REPORT", job.getLocal("sjCommand"));
		assertEquals("dDocTitle <substring> `a`", ResultSetUtils.findValue(job.getResultSet("ReportCriteriaList"), "name", "QueryText", "value"));
		fails("syParameterNotFound,dInData", "GET_RMA_SCHEDULED_JOB", "dSjName", id + "B");
		// The edit maps dTaskName to dSjDescription, dIsRecurring 0 to a dSjType of O and
		// dIsImmediate 1 to a dSjPriority of 1.
		DataBinder edited = ok("EDIT_RMA_SCHEDULED_JOB", "dSjName", id, "dTaskName", "Screen all", "dIsRecurring", "0", "dIsImmediate", "1");
		DataResultSet row = (DataResultSet)edited.getResultSet("ScheduledJob");
		assertEquals("Screen all", ResultSetUtils.getValue(row, "dSjDescription"));
		assertEquals("O", ResultSetUtils.getValue(row, "dSjType"));
		assertEquals("1", ResultSetUtils.getValue(row, "dSjPriority"));
		// An unknown job name is named in the error.
		fails(id + "X", "EDIT_RMA_SCHEDULED_JOB", "dSjName", id + "X");

		DataBinder reset = ok("RESET_RMA_JOB_STATUS", "dTaskID", id);
		// RESET_RMA_JOB_STATUS puts the job's state at I.
		assertEquals("I", ResultSetUtils.getValue(reset.getResultSet("ScheduledJob"), "dSjState"));
		ok("UPDATE_RMA_JOB_STATUS", "dSjName", id, "isCompleted", "1");
		// a one-time job done leaves the scheduled jobs; its history stays
		assertEquals(0, count("SELECT * FROM ScheduledJobs WHERE dSjName = '" + id + "'"));
		DataBinder history = ok("SJ_GET_JOB_HISTORY_INFO", "dSjName", id);
		assertEquals("Screen all", history.getLocal("dTaskName"));
		// History keeps one row for the finished run, along with the job's last task name.
		assertEquals(1, ((DataResultSet)history.getResultSet("ScheduledJobHistory")).getNumRows());
		fails("csRmaErrorJobIdWasNotFoundToRetrieveHistoryInfo", "SJ_GET_JOB_HISTORY_INFO", "dSjName", id + "X");

		DataResultSet jobs = (DataResultSet)ok("GET_RMA_SCHEDULED_JOBS").getResultSet("ScheduledTasks");
		// Column 0 holds the job name; the one-time job without criteria is still listed.
		assertTrue(jobs.findRow(0, id + "B") != null);
		ok("DELETE_RMA_SCHEDULED_JOB", "dSjName", id + "B");
		// With id done and id + B deleted, no job with the prefix remains.
		assertEquals(0, count("SELECT * FROM ScheduledJobs WHERE dSjName LIKE '" + id + "%'"));
	}

	static void category(String id, String name)
	{
		// Creates a RecordsGroup category with the given ID and name; every other field is empty
		// or off.
		ok("CREATE_CATEGORY", "dCategoryID", id, "dCategoryName", name, "dCategoryDescription", "", "dDispAuthority", "", "dSeriesID", "",
			"dIsPermanent", "0", "dIsVital", "0", "dVitalReviewer", "", "dVitalPeriod", "0", "dVitalPeriodUnits", "", "xClbraAliasList", "",
			"xClbraUserList", "", "dSecurityGroup", "RecordsGroup", "dDocAccount", "", "dDocAuthor", "sysadmin", "dDispositionType", "",
			"dIsNoRevisionsCategory", "0", "dIsNoDeleteCategory", "0");
	}

	@Test
	void categoriesAreScreenedByQueryTextAndByRows() throws Exception
	{
		category("SCR1", "Finance");
		category("SCR2", "Finance audit");
		category("SCR3", "Human resources");
		// The substring query matches Finance and Finance audit, giving two rows.
		DataBinder found = ok("SCREEN_CATEGORIES", "whereClause", "dCategoryName <substring> `Finance`");
		assertEquals("2", found.getLocal("TotalRows"));
		// Row-builder text joins clauses with :][: and parts with :-:; requiring that the name
		// contains Finance and that the ID equals SCR2 leaves only SCR2.
		DataBinder rows = ok("SCREEN_CATEGORIES", "isRowBuilderScreening", "1",
			"SearchText", ":-:dCategoryName:-:hasassubstring:-:Finance:][:and:-:dCategoryID:-:equals:-:SCR2");
		assertEquals("SCR2", ResultSetUtils.getValue(rows.getResultSet("ScreeningResults"), "dCategoryID"));
		assertEquals("1", rows.getLocal("TotalRows"));
		// An unknown field in the query is named in the error.
		fails("dNoSuchField", "SCREEN_CATEGORIES", "whereClause", "dNoSuchField <matches> `x`");
		// The total equals the full Categories count, including categories from other tests.
		assertEquals(Integer.toString(count("SELECT * FROM Categories")), ok("GET_CATEGORY_SCREENING_TOTAL").getLocal("TotalRows"));

		DataResultSet fields = (DataResultSet)ok("GET_RETENTION_STEPS_SCREENING_FIELDS").getResultSet("UserScreeningFields");
		// These are the retention-step screening fields, in this order.
		assertEquals("[[dDispositionID], [dReviewers], [dBatchID]]",
			java.util.Arrays.deepToString(ResultSetUtils.createStringTable(fields, new String[] { "columnName" })));
	}

	@Test
	void retentionStepsAreScreenedByTheirFields() throws Exception
	{
		category("RSC", "Steps");
		// RsMonth is a one-month period unit, used by both steps below.
		ok("CREATE_PERIOD", "dPeriodUnits", "RsMonth", "dBaseUnits", "wwRmaMonths", "dBaseCount", "1", "dPeriodStartType", "", "dPeriodStartTime", "",
			"dPeriodEndString", "");
		// dDispositionList is text: the column count 6, six column names, then two six-value rows
		// for steps RSC1 and RSC2, the second with action wwRmaDestroy.
		ok("EDIT_CATEGORY_DISPOSITIONS", "dCategoryID", "RSC", "dPreviousID", "", "dApplyOnlyTo", "", "dIsMarkCompleteStep", "0", "dIsSystemDerived", "0",
			"dParameters", "", "dDispReviewer", "", "dFolderID", "", "dDispositionList", String.join("\n", "6", "dDispositionID", "dDispAction",
			"dDispEventTrigger", "dDispTriggerType", "dDispPeriod", "dDispPeriodUnits", "RSC1", "wwRmaCutoff", "wwRmaCheckin", "SubjectTriggerList", "0",
			"RsMonth", "RSC2", "wwRmaDestroy", "1", "PrecedingActionTriggerList", "0", "RsMonth"));
		String id = ok("CHECKIN_NEW", "dDocName", "RSC" + RUN, "dDocTitle", "Screened steps").getLocal("dID");
		// The record is filed into category RSC first, and the dRmaSegmentID that FILE_RECORD
		// returns is passed to UPDATE_RETENTION_STEPS_TABLES.
		ok("UPDATE_RETENTION_STEPS_TABLES", "dRmaSegmentID",
			ok("FILE_RECORD", "dID", id, "xCategoryID", "RSC", "xFolderID", "").getLocal("dRmaSegmentID"));
		// Screening on RSC2 gives one row: this run's item with its destroy step.
		DataResultSet steps = (DataResultSet)ok("SCREEN_RETENTION_STEPS", "whereClause", "dDispositionID <matches> `RSC2`").getResultSet("ScreeningResults");
		assertEquals("[[CS, RSC" + RUN + ", wwRmaDestroy]]",
			java.util.Arrays.deepToString(ResultSetUtils.createStringTable(steps, new String[] { "dSource", "dDocName", "dDispAction" })));
	}

	@Test
	void reportsAreBuiltAndCheckedIn() throws Exception
	{
		category("RPT1", "Report one");
		// Moves category RPT1 into the MyFavorites series, so the series report lists it.
		ok("RMA_MOVE_MULTIPLE", "destinationID", "MyFavorites", "destinationIDType", "series", "fromdCollectionID0", "RPT1",
			"fromdCollectionIDtype0", "category", "collectionselectcategory0", "1");
		DataBinder series = ok("CHECKIN_SERIES_REPORT", "dSeriesID", "MyFavorites", "dDocName", "SER" + RUN, "dDocTitle", "Series");
		// The report's HTML output file is read as UTF-8 to find RPT1 listed as a category.
		String html = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(series.getLocal("rpOutputFile"))), "UTF-8");
		assertTrue(html.contains("<td>RPT1</td><td>category</td>"), html);
		// The check-in created exactly one revision under the SER name.
		assertEquals(1, count("SELECT * FROM Revisions WHERE dDocName LIKE 'SER" + RUN + "%'"));
		ok("CHECKIN_CATEGORY_REPORT", "dCategoryID", "RPT1", "dDocName", "CAT" + RUN, "dDocTitle", "Category");
		// The folder report without dFolderID fails on the missing parameter.
		fails("syParameterNotFound,dFolderID", "CHECKIN_FOLDER_REPORT", "dDocTitle", "Folder");

		String first = ok("CHECKIN_NEW", "dDocName", "R1" + RUN, "dDocTitle", "one").getLocal("dID");
		String second = ok("CHECKIN_NEW", "dDocName", "R2" + RUN, "dDocTitle", "two").getLocal("dID");
		ok("CREATE_FREEZE_REASON", "dFreezeID", "Hold" + RUN, "dFreezeDescription", "", "dFreezeTooltip", "Legal hold", "dIsNotify", "0",
			"dIsPeriodicNotify", "0", "dEmailTo", "", "dEmailFrom", "", "dEmailText", "", "dEndDate", "");
		// Freezes only the second item; the row check below shows it tied to the Hold reason
		// created above.
		ok("FREEZE_RECORD", "dID", second, "auditComments", "Hold" + RUN, "dFreezeReason", "Case");
		DataBinder list = ok("CHECKIN_DISPOSITION_LIST_REPORT", "selectedDocList", first + "," + second, "selectedFolderList", "",
			"dDocName", "DL" + RUN, "dDocTitle", "Disposition list");
		DataResultSet data = (DataResultSet)list.getResultSet("ReportData");
		assertEquals(2, data.getNumRows());
		// The frozen item's row carries that freeze reason's tooltip.
		assertEquals("Legal hold", ResultSetUtils.findValue(data, "dID", second, "dFreezeTooltip"));
		// A request with no documents and no folders selected is refused.
		fails("csRmaSelectItemToPerformAction", "CHECKIN_DISPOSITION_LIST_REPORT", "selectedDocList", "", "selectedFolderList", "");

		// the audit trail report keeps one item: each run checks in its next revision
		String[] range = { "auditStartDate", "2000-01-01 00:00:00", "auditEndDate", "2999-01-01 00:00:00" };
		ok("CHECKIN_AUDIT_TRAIL_REPORT", range[0], range[1], range[2], range[3], "dDocName", "AT" + RUN, "dDocTitle", "Audit trail");
		// The second run on the same dDocName returns revision 2.
		assertEquals("2", ok("CHECKIN_AUDIT_TRAIL_REPORT", range[0], range[1], range[2], range[3], "dDocName", "AT" + RUN, "dDocTitle",
			"Audit trail").getLocal("dRevisionID"));
	}

	@Test
	void screeningReportIsScheduledEditedRunCheckedInAndSubscribed() throws Exception
	{
		// The names include RUN, so only this run's two categories can match the queries below.
		category("SRP1", RUN + " ledger");
		category("SRP2", RUN + " ledger archive");
		ok("ADMIN_EDIT_REPORT_DEFAULTS", "dDocTitle", "Screening", "dSecurityGroup", "RecordsGroup", "dDocType", "Document");
		String id = "S" + RUN;
		DataBinder scheduled = ok("SCHEDULE_SCREENING_REPORT", "dTaskID", id, "dTaskType", "Screening", "dTaskName", "Ledgers",
			"dRequestedUser", "sysadmin", "dRequestedDate", "2026-12-15 08:00:00", "dIsRecurring", "1", "dPeriod", "1", "dPeriodUnits", "days",
			"RmaSearchTable", "CATEGORY", "QueryText", "dCategoryName <substring> `ledger archive`");
		// RmaSearchTable is saved among the report criteria.
		assertEquals("CATEGORY", ResultSetUtils.findValue(scheduled.getResultSet("ReportCriteriaList"), "name", "RmaSearchTable", "value"));
		// A recurring schedule without a period is refused.
		fails("csRmaPeriodMustBeSpecified", "SCHEDULE_SCREENING_REPORT", "dTaskID", id + "X", "dIsRecurring", "1");

		// the job's criteria, edited, are saved back into its report data
		ok("EDIT_RMA_SCHEDULED_JOB", "dSjName", id, "dTaskName", "Ledgers " + RUN, "dIsRecurring", "1", "dPeriod", "1", "dPeriodUnits", "days",
			"dCriteriaData", "@Properties LocalData\nQueryText=dCategoryName <substring> `" + RUN + " ledger`\nRmaSearchTable=CATEGORY\n@end\n");
		DataBinder form = ok("GET_SCREENING_REPORT_DATA", "dSjName", id);
		// RmaSearchTable CATEGORY makes the report's form the category screening form.
		assertTrue(form.getLocal("RedirectParams").startsWith("IdcService=SCREEN_CATEGORY_FORM&"), form.getLocal("RedirectParams"));

		DataBinder run = ok("SCREENING_REPORT", "dSjName", id);
		// Two rows means the edited criteria were used.
		assertEquals("2", run.getLocal("TotalRows"));
		// The output item is named after the job, at revision label 1.
		assertEquals("dDocName=" + id + "&dRevLabel=1", run.getLocal("dOutData"));
		// S is the status recorded for this run.
		assertEquals("S", run.getLocal("dSjLastProcessedStatus"));
		DataBinder output = ok("GET_SCREENING_REPORT_OUTPUT", "dSjName", id);
		// The redirect opens DOC_INFO for the output item by name and ID.
		assertEquals("IdcService=DOC_INFO&dDocName=" + id + "&dID=" + output.getLocal("dID"), output.getLocal("RedirectParams"));

		// a user's subscription with a new email address updates the user's address
		ok("EDIT_USER", "dName", "jdoe", "roles", "rma");
		// Subscribes one user with an email address; the check below finds that address stored on
		// the user.
		ok("SUBSCRIBE_SCREENING_REPORT_OUTPUT", "dDocName", id, "usersToSubscribe", "jdoe", "userOrAlias", "user", "dSubscriptionEmail", "jdoe@example.com");
		// A second call adds sysadmin, and the user already subscribed does not get a second row,
		// so there are two rows in all.
		ok("SUBSCRIBE_SCREENING_REPORT_OUTPUT", "dDocName", id, "usersToSubscribe", "sysadmin,jdoe", "userOrAlias", "user");
		assertEquals(2, count("SELECT * FROM Subscription WHERE dSubscriptionID = '" + id + "'"));
		assertEquals(1, count("SELECT * FROM Users WHERE dName = 'jdoe' AND dEmail = 'jdoe@example.com'"));
		// Subscribing by selected job sets the job's usersToSubscribe.
		ok("SUBSCRIBE_SCREENING_REPORTS", "selectedJobs", id, "usersToSubscribe", "jdoe");
		assertEquals("jdoe", ok("GET_RMA_SCHEDULED_JOB", "dSjName", id).getLocal("usersToSubscribe"));

		ok("DELETE_SCREENING_REPORT", "dSjName", id);
		// Deleting the report removes its scheduled job.
		assertEquals(0, count("SELECT * FROM ScheduledJobs WHERE dSjName = '" + id + "'"));
	}

	@Test
	void recordsAreScreenedAndPostFiltered() throws Exception
	{
		ok("CHECKIN_NEW", "dDocName", "SR1" + RUN, "dDocTitle", RUN + " minutes");
		ok("CHECKIN_NEW", "dDocName", "SR2" + RUN, "dDocTitle", RUN + " minutes draft");
		// The substring matches both titles.
		DataResultSet all = (DataResultSet)ok("SCREEN_RECORDS", "whereClause", "dDocTitle <substring> `" + RUN + " minutes`")
			.getResultSet("ScreeningResults");
		assertEquals(2, all.getNumRows());
		// With row-builder text and post-filtering on CS, the longer title matches only the draft.
		DataResultSet filtered = (DataResultSet)ok("SCREEN_RECORDS", "isRowBuilderScreening", "1", "isPostFilterSearchResults", "1",
			"dSource", "CS", "SearchText", ":-:dDocTitle:-:hasassubstring:-:" + RUN + " minutes draft").getResultSet("ScreeningResults");
		assertEquals(1, filtered.getNumRows());
		assertEquals("SR2" + RUN, ResultSetUtils.getValue(filtered, "dDocName"));
	}
}
