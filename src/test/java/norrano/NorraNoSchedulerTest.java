/*
 * Drives the records component's scheduled work through StandInScheduler.runPass on one in-memory
 * H2 database that all four tests share. Each test calls services as sysadmin through ok, which
 * fails on any nonzero StatusCode. It then runs a pass and checks the database through value, or
 * checks the locals of the pass binder. The environment flags UpdateProcessingSteps and
 * UpdateProcessingVital carry work from a service to the pass: a service sets a flag to 1, and the
 * pass acts on it and puts it back to 0. The database and SharedObjects are static, so item,
 * category and job names must stay distinct across the tests.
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
import zendatra.server.ScheduledSystemEvents;
import zendatra.server.StandInHost;
import zendatra.server.StandInScheduler;
import zendatra.shared.SharedObjects;

/** The host's scheduler passes reach the records component: processing threads, scheduled events and jobs. */
class NorraNoSchedulerTest
{
	/**
	 * Workspace returned by the host's start, kept so that value runs SQL against the same
	 * database the services write to.
	 */
	static Workspace ws;

	@BeforeAll
	static void start() throws Exception
	{
		// DB_CLOSE_DELAY=-1 keeps the named in-memory H2 database open after its last connection
		// closes, so rows written by one test stay visible to the others in this class.
		ws = StandInHost.start("jdbc:h2:mem:norranoscheduler;DB_CLOSE_DELAY=-1");
		// Put once before any test. Every test runs a pass right after the services whose changes
		// it expects that pass to handle.
		SharedObjects.putEnvironmentValue("DelaySecondsBeforeLifecycleUpdate", "0");
	}

	/**
	 * Runs service as sysadmin with args read as alternating name and value pairs. An odd count
	 * throws ArrayIndexOutOfBoundsException on the last name. It asserts StatusCode 0, shows
	 * StatusMessage on failure, and returns the binder so callers can read locals such as dID.
	 */
	static DataBinder ok(String service, String... args)
	{
		Properties props = new Properties();
		for (int i = 0; i < args.length; i += 2)
		{
			props.put(args[i], args[i + 1]);
		}
		DataBinder binder = StandInHost.runService(service, props, "sysadmin");
		assertEquals("0", binder.getLocal("StatusCode"), binder.getLocal("StatusMessage"));
		return binder;
	}

	/**
	 * Builds a result set from sql through the shared workspace and returns field as
	 * ResultSetUtils reads it from that fresh result set.
	 */
	static String value(String sql, String field) throws Exception
	{
		return ResultSetUtils.getValue(ws.createResultSetSQL(sql), field);
	}

	@Test
	void retentionStepsOfARecordWithATriggerDateAreUpdatedInOnePass() throws Exception
	{
		// A category that is neither permanent nor vital and belongs to no series. Every field is
		// passed, even when it is empty.
		ok("CREATE_CATEGORY", "dCategoryID", "SCHEDCAT", "dCategoryName", "Scheduled", "dSeriesID", "", "dCategoryDescription", "",
			"dDispAuthority", "", "dIsPermanent", "0", "dIsVital", "0", "dVitalReviewer", "", "dVitalPeriod", "0", "dVitalPeriodUnits", "",
			"xClbraAliasList", "", "xClbraUserList", "", "dSecurityGroup", "RecordsGroup", "dDocAccount", "", "dDocAuthor", "sysadmin",
			"dDispositionType", "", "dIsNoRevisionsCategory", "0", "dIsNoDeleteCategory", "0");
		// Period SchedMonth equals one wwRmaMonths, and the disposition step below counts its
		// period in it.
		ok("CREATE_PERIOD", "dPeriodUnits", "SchedMonth", "dBaseUnits", "wwRmaMonths", "dBaseCount", "1", "dPeriodStartType", "",
			"dPeriodStartTime", "", "dPeriodEndString", "");
		// dDispositionList is newline-joined: a 6, then six field names, then one row. That row
		// gives step SCHED1 the action wwRmaCutoff on wwRmaCheckin, with trigger type
		// SubjectTriggerList and period 0 SchedMonth.
		ok("EDIT_CATEGORY_DISPOSITIONS", "dCategoryID", "SCHEDCAT", "dPreviousID", "", "dApplyOnlyTo", "", "dIsMarkCompleteStep", "0",
			"dIsSystemDerived", "0", "dParameters", "", "dDispReviewer", "", "dFolderID", "", "dDispositionList", String.join("\n", "6", "dDispositionID", "dDispAction", "dDispEventTrigger",
			"dDispTriggerType", "dDispPeriod", "dDispPeriodUnits", "SCHED1", "wwRmaCutoff", "wwRmaCheckin", "SubjectTriggerList", "0", "SchedMonth"));
		// dID of the new item, used in the SQL that finds its rows in ContentRetentionSteps and
		// Revisions.
		String id = ok("CHECKIN_NEW", "dDocName", "SCHED1", "dDocTitle", "Steps").getLocal("dID");
		// Put to 0 before filing. A 0 after the pass then shows that the filing raised the flag
		// and the pass cleared it, and not a value left over from another test.
		SharedObjects.putEnvironmentValue("UpdateProcessingSteps", "0");
		ok("FILE_RECORD", "dID", id, "xCategoryID", "SCHEDCAT", "xFolderID", "");
		StandInScheduler.runPass(ws); // the filing raised the flag: the pass gives the steps
		// After one pass the filed record already holds the category's cutoff step.
		assertEquals("wwRmaCutoff", value("SELECT dDispAction FROM ContentRetentionSteps WHERE dID = " + id, "dDispAction"));
		assertEquals("0", SharedObjects.getEnvironmentValue("UpdateProcessingSteps"));
		// Only the expiration date is given. The other trigger dates are passed empty.
		ok("EDIT_RECORD_TRIGGER_DATES", "dID", id, "xRecordExpirationDate", "1/15/26", "xRecordCancelledDate", "", "xRecordRescindedDate", "",
			"xRecordSupersededDate", "", "xRecordObsoleteDate", "");
		assertEquals("1", SharedObjects.getEnvironmentValue("UpdateProcessingSteps"));
		// A single further pass handles the raised flag. The process state reads C, the step stays
		// the cutoff, and the flag returns to 0.
		StandInScheduler.runPass(ws);
		assertEquals("C", value("SELECT dRmaProcessState FROM Revisions WHERE dID = " + id, "dRmaProcessState"));
		assertEquals("wwRmaCutoff", value("SELECT dDispAction FROM ContentRetentionSteps WHERE dID = " + id, "dDispAction"));
		assertEquals("0", SharedObjects.getEnvironmentValue("UpdateProcessingSteps"));
	}

	@Test
	void vitalStateAskedForIsUpdatedInOnePass() throws Exception
	{
		// the records review date, a content field the vital update needs
		ok("ADD_METADEF", "dName", "xRecordReviewDate", "dCaption", "Review date", "dType", "Date");
		String id = ok("CHECKIN_NEW", "dDocName", "SCHEDVITAL", "dDocTitle", "Vital").getLocal("dID");
		// The service only raises UpdateProcessingVital. The stored dVitalState changes in the
		// next pass, which leaves it reading C and the flag back at 0.
		ok("EDIT_RECORD_PROCESS_AND_VITAL_STATE", "dID", id, "dRmaProcessState", "C", "dVitalState", "O");
		assertEquals("1", SharedObjects.getEnvironmentValue("UpdateProcessingVital"));
		StandInScheduler.runPass(ws);
		assertEquals("C", value("SELECT dVitalState FROM Revisions WHERE dID = " + id, "dVitalState"));
		assertEquals("0", SharedObjects.getEnvironmentValue("UpdateProcessingVital"));
	}

	@Test
	void dueSearchAndTagEventRunsOnceAndItsStateIsKept() throws Exception
	{
		ok("CHECKIN_NEW", "dDocName", "SCHEDSNT", "dDocTitle", "tagme");
		// In SearchText and UpdateText, :-: separates the parts of a clause and :][: ends it.
		// Items whose dDocTitle equals tagme get xCategoryID TAGGED, on a one-day interval. The
		// service returns the generated name in eventName.
		String event = ok("ADD_SCHEDULED_SNT_EVENT", "dMetadataSet", "InternalContent", "SearchText", ":-:dDocTitle:-:equals:-:tagme:][:",
			"UpdateText", "xCategoryID:-:TAGGED:][:", "sntUserEventName", "Tag", "dateCreated", "2026-12-14", "add:event1:interval", "1",
			"add:event1:intervalType", "days").getLocal("eventName");
		// EventsRun of the pass must equal this event's name alone, so no other event in the
		// shared database may be due at this point.
		assertEquals(event, StandInScheduler.runPass(ws).getLocal("EventsRun"));
		assertEquals("TAGGED", value("SELECT xCategoryID FROM DocMeta, Revisions WHERE DocMeta.dID = Revisions.dID AND dDocName = 'SCHEDSNT'",
			"xCategoryID"));
		// States are read back through a new ScheduledSystemEvents. The row is found by event name
		// in column 0, and column 1 holds the finish message key.
		DataResultSet states = new ScheduledSystemEvents().loadStates();
		assertTrue(states.findRow(0, event).get(1).toString().contains("csSntEventFinishedSuccessfully"));

		// Nothing is due at once after: the next pass changes nothing.
		assertEquals("", StandInScheduler.runPass(ws).getLocal("EventsRun"));
	}

	@Test
	void dueRecordsJobRunsAndOneNotDueWaits() throws Exception
	{
		// Report defaults the screening jobs use: title, security group RecordsGroup and type
		// Document.
		ok("ADMIN_EDIT_REPORT_DEFAULTS", "dDocTitle", "Screening", "dSecurityGroup", "RecordsGroup", "dDocType", "Document");
		// currentTimeMillis makes the names unique for each run within the JVM where the in-memory
		// database lives. The two names come from separate calls.
		String due = "JOBDUE" + System.currentTimeMillis(), later = "JOBLATER" + System.currentTimeMillis();
		// One job is requested for an earlier time and one for a far later time. Neither job
		// recurs, so each can run at most once.
		for (String[] job : new String[][] { { due, "2026-01-01 08:00:00" }, { later, "2099-01-01 08:00:00" } })
		{
			ok("SCHEDULE_SCREENING_REPORT", "dTaskID", job[0], "dTaskType", "Screening", "dTaskName", job[0], "dRequestedUser", "sysadmin",
				"dRequestedDate", job[1], "dIsRecurring", "0", "RmaSearchTable", "CATEGORY", "QueryText", "dCategoryName <substring> `System`");
		}
		// a pass whose key rotation check is refused (its sysadmin no records manager) still runs the due job
		ok("EDIT_USER", "dName", "sysadmin", "roles", "contributor");
		// The finally block gives sysadmin its records roles back even when the pass throws, so
		// later tests keep those rights.
		DataBinder pass;
		try
		{
			pass = StandInScheduler.runPass(ws);
		}
		finally
		{
			ok("EDIT_USER", "dName", "sysadmin", "roles", "rmaadmin,rmalocalrecordsofficer,rma");
		}
		// TaskFailed pairs the refused task with its message as TASK:message. The refusal did not
		// stop the due job from running in the same pass.
		assertEquals("RMA_CHECK_SCHEDULED_KEY_ROTATION:Not a records Manager", pass.getLocal("TaskFailed"));
		assertEquals(due, pass.getLocal("JobsRun"));
		// The later job keeps state I, and the due job has exactly one history row.
		assertEquals("I", value("SELECT dSjState FROM ScheduledJobs WHERE dSjName = '" + later + "'", "dSjState"));
		assertEquals("1", value("SELECT COUNT(*) AS n FROM ScheduledJobsHistory WHERE dSjName = '" + due + "'", "n"));
		// A second pass runs no job. The due job has already run and does not recur.
		assertEquals("", StandInScheduler.runPass(ws).getLocal("JobsRun"));
	}
}
