package norrano;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import zendatra.data.DataBinder;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.server.StandInHost;
import zendatra.shared.SharedObjects;

/** The records retention services, through the stand-in host's start: periods, triggers, disposition rules and their processing. */
class NorraNoDispositionsTest
{
	/**
	 * The workspace opened in start and shared by every test; the helpers below run their SQL
	 * reads against it.
	 */
	static Workspace ws;

	/**
	 * Empty start type, start time and end string, sent with each CREATE_PERIOD and EDIT_PERIOD
	 * call ahead of the call's own unit and count fields.
	 */
	static final String[] PERIOD = { "dPeriodStartType=", "dPeriodStartTime=", "dPeriodEndString=" };
	/**
	 * Empty alias and user lists, the RecordsGroup security group and an empty account, sent with
	 * every CREATE_TRIGGER, EDIT_TRIGGER and custom or recurring trigger creation call.
	 */
	static final String[] SECURITY = { "xClbraAliasList=", "xClbraUserList=", "dSecurityGroup=RecordsGroup", "dDocAccount=" };

	/**
	 * Runs once for the class, and is called again by categoryDispositionsAreCheckedInAsAnItem
	 * after it installs the default content items.
	 */
	@BeforeAll
	static void start() throws Exception
	{
		// DB_CLOSE_DELAY=-1 keeps H2's in-memory database alive until the JVM exits, not only
		// until its last connection closes, so rows persist across the tests' separate calls.
		ws = StandInHost.start("jdbc:h2:mem:dispositions;DB_CLOSE_DELAY=-1");
		// the host's field definitions (another test class may have left a smaller one shared)
		DataResultSet docMeta = new DataResultSet();
		// Copies the query's rows into a DataResultSet, the type the tests cast shared tables to
		// when they read them back, before it replaces the shared DocMetaDefinition table.
		docMeta.copy(ws.createResultSetSQL("SELECT * FROM DocMetaDefinition"));
		SharedObjects.putTable("DocMetaDefinition", docMeta);
	}

	@Test
	void periodsAreCreatedEditedListedAndDeleted() throws Exception
	{
		// Quarter is first built as 3 months; the binder reports its primitive unit as months.
		DataBinder r = ok("CREATE_PERIOD", PERIOD, "dPeriodUnits=Quarter", "dBaseUnits=wwRmaMonths", "dBaseCount=3");
		assertEquals("months", r.getLocal("dPrimitiveUnits"));
		ok("CREATE_PERIOD", PERIOD, "dPeriodUnits=Fortnight", "dBaseUnits=wwRmaWeeks", "dBaseCount=2");
		// Each failing call breaks one rule only: this one sends an empty base unit with a valid
		// count of 2.
		assertEquals("!csPeriodMustSpecifyBaseUnit", fail("CREATE_PERIOD", PERIOD, "dPeriodUnits=Bad", "dBaseUnits=", "dBaseCount=2"));
		// This one sends a valid base unit with a count of 0, which is rejected as not greater
		// than zero.
		assertEquals("!csPeriodBaseCountMustBeGreaterThanZero", fail("CREATE_PERIOD", PERIOD, "dPeriodUnits=Bad", "dBaseUnits=wwRmaDays", "dBaseCount=0"));
		// Redefines Quarter as 1 year, so the listing below reports 12 primitive units rather than
		// 3.
		ok("EDIT_PERIOD", PERIOD, "dPeriodUnits=Quarter", "dBaseUnits=wwRmaYears", "dBaseCount=1");

		r = ok("GET_PERIODS", new String[0]);
		DataResultSet periods = (DataResultSet)r.getResultSet("PERIODS");
		// A fortnight of 2 weeks is reported as 14, which matches 2 × 7, a count in days.
		assertEquals("14", ResultSetUtils.findValue(periods, "dPeriodUnits", "Fortnight", "dPrimitiveCount"));
		// After the edit, 1 year gives 12 in months.
		assertEquals("12", ResultSetUtils.findValue(periods, "dPeriodUnits", "Quarter", "dPrimitiveCount"));
		// The period services also update the shared PeriodUnitsList table, whose first column
		// holds the period name.
		assertNotNull(((DataResultSet)SharedObjects.getTable("PeriodUnitsList")).findRow(0, "Quarter"));

		// Deletion is checked straight against the Periods table, not through GET_PERIODS.
		ok("DELETE_PERIOD", new String[0], "dPeriodUnits=Fortnight");
		assertTrue(ws.createResultSetSQL("SELECT * FROM Periods WHERE dPeriodUnits = 'Fortnight'").isEmpty());
	}

	@Test
	void eventSubjectAndRecurringTriggersAreKeptWithTheirDates() throws Exception
	{
		// An event trigger given a date; the next call creates one without a date.
		ok("CREATE_TRIGGER", SECURITY, "dTriggerName=Lawsuit", "dTriggerDate=2026-01-05 00:00:00");
		ok("CREATE_TRIGGER", SECURITY, "dTriggerName=Merger", "dTriggerDate=");
		// A second Lawsuit fails at the database insert; only the message's prefix is compared.
		assertTrue(fail("CREATE_TRIGGER", SECURITY, "dTriggerName=Lawsuit", "dTriggerDate=").startsWith("!csDbError,IeventTrigger"));
		// An empty trigger name fails the required-field check before any insert.
		assertEquals("!csUieFieldRequired,wwRmaTriggerName", fail("CREATE_TRIGGER", SECURITY, "dTriggerName=", "dTriggerDate="));
		// Gives Merger a date after it was created without one.
		ok("EDIT_TRIGGER", SECURITY, "dTriggerName=Merger", "dTriggerDate=2026-03-01 00:00:00");
		// Subject triggers name the metadata and folder columns their dates come from; Released
		// names no folder column.
		ok("CREATE_CUSTOM_SUBJECT_TRIGGER", SECURITY, "dTriggerName=Closed", "dTriggerTooltip=", "dTriggerDocMetaColumns=dInDate",
			"dTriggerFolderColumns=dRecordFilingDate");
		ok("CREATE_CUSTOM_SUBJECT_TRIGGER", SECURITY, "dTriggerName=Released", "dTriggerTooltip=", "dTriggerDocMetaColumns=dInDate",
			"dTriggerFolderColumns=");
		// A recurring trigger maps a metadata field and a folder field, then gets one dated row
		// per period: FY26 and FY27 make the 2 rows counted below.
		ok("CREATE_RECURRING_TRIGGER", SECURITY, "dTriggerName=Fiscal", "DocMetaField=xCategoryID", "FoldersField=dCategoryID");
		ok("CREATE_RECURRING_TRIGGER_DATE", new String[0], "dTriggerName=Fiscal", "dTriggerPeriod=FY26", "dTriggerDate=2026-06-30 00:00:00");
		ok("CREATE_RECURRING_TRIGGER_DATE", new String[0], "dTriggerName=Fiscal", "dTriggerPeriod=FY27", "dTriggerDate=2027-06-30 00:00:00");

		DataBinder r = ok("GET_TRIGGERS", new String[0]);
		DataResultSet all = (DataResultSet)r.getResultSet("TriggerList");
		for (String name : new String[] { "Lawsuit", "Merger", "Closed", "Released", "Fiscal" })
		{
			assertNotNull(all.findRow(0, name), name);
		}
		// TriggerList rows hold the trigger name in dValue and the list it came from in dKey.
		assertEquals("RecurringTriggerList", ResultSetUtils.findValue(all, "dValue", "Fiscal", "dKey"));
		// each trigger once, after the reloads of the services above
		int closed = 0;
		for (all.first(); all.isRowPresent(); all.next())
		{
			closed += "Closed".equals(all.getStringValue(0)) ? 1 : 0;
		}
		assertEquals(1, closed);
		r = ok("GET_RECURRING_TRIGGER", new String[0], "dTriggerName=Fiscal");
		// The service's RECURRING_TRIGGER_DATES and the shared RecurringTriggerDateList table each
		// hold the two dated periods.
		assertEquals(2, ((DataResultSet)r.getResultSet("RECURRING_TRIGGER_DATES")).getNumRows());
		assertEquals(2, ((DataResultSet)SharedObjects.getTable("RecurringTriggerDateList")).getNumRows());

		// Deleting the recurring trigger also removes its dated rows from RecurringTriggersDates,
		// and deleting Merger drops it from the shared EventTriggerList.
		ok("DELETE_RECURRING_TRIGGER", new String[0], "dTriggerName=Fiscal");
		ok("DELETE_TRIGGER", new String[0], "dTriggerName=Merger");
		assertTrue(ws.createResultSetSQL("SELECT * FROM RecurringTriggersDates WHERE dTriggerName = 'Fiscal'").isEmpty());
		assertNull(((DataResultSet)SharedObjects.getTable("EventTriggerList")).findRow(0, "Merger"));
	}

	@Test
	void categoryDispositionRulesAreWrittenCheckedAndCopied() throws Exception
	{
		category("DA");
		category("DB");
		// Term is 4 months, the unit both steps below use.
		ok("CREATE_PERIOD", PERIOD, "dPeriodUnits=Term", "dBaseUnits=wwRmaMonths", "dBaseCount=4");
		// S1 cuts off at check-in after 0 Terms; S2 destroys 2 Terms after the preceding action,
		// with trigger 1 pointing at the step before it.
		DataBinder r = ok("EDIT_CATEGORY_DISPOSITIONS", STEP, "dCategoryID=DA", "dDispositionList=" + steps(
			"S1|wwRmaCutoff|wwRmaCheckin|SubjectTriggerList|0|Term", "S2|wwRmaDestroy|1|PrecedingActionTriggerList|2|Term"));
		assertEquals("2", r.getLocal("dDispositionCount"));
		// The derived delay comes from S2's 2 Terms of 4 months: 2 × 4 = 8, with S1 adding 0.
		assertEquals("8", r.getLocal("dDerivedMonthDelay"));
		// STEP sends dPreviousID empty, yet S2 comes back linked to S1, worked out from the order
		// of the steps.
		assertEquals("S1", ResultSetUtils.findValue(r.getResultSet("CAT_DISPOSITIONS"), "dDispositionID", "S2", "dPreviousID"));
		// Saving the steps also sets the category's disposition type.
		assertEquals("wwRmaEventTimeDisposition", category("DA", "dDispositionType"));

		// A category may not be given an empty step list.
		assertEquals("!csRmaCategoryMustHaveDisposition", fail("EDIT_CATEGORY_DISPOSITIONS", STEP, "dCategoryID=DB", "dDispositionList="));
		// A list whose first step waits on a preceding action is refused; this message has no
		// leading exclamation mark.
		assertEquals("wwRmaFirstActionCannotTriggerPrecedingAction", fail("EDIT_CATEGORY_DISPOSITIONS", STEP, "dCategoryID=DB",
			"dDispositionList=" + steps("S9|wwRmaDestroy|1|PrecedingActionTriggerList|2|Term")));

		// Copies DA's two steps to DB, and with them the disposition type checked below.
		ok("COPY_CATEGORY_DISPOSITIONS", new String[0], "dCategoryID=DA", "destinationID=DB");
		r = ok("GET_CATEGORY_DISPOSITIONS", new String[0], "dCategoryID=DB");
		assertEquals("2", r.getLocal("dDispositionCount"));
		assertEquals("wwRmaEventTimeDisposition", category("DB", "dDispositionType"));

		// a step checked alone; new rules send the category's records back to processing
		assertEquals("3", ok("VALIDATE_DISPOSITION", new String[0], "dDispAction=wwRmaCutoff", "dDispEventTrigger=wwRmaCheckin",
			"dDispOrder=0").getLocal("dDispRulesApplyTo"));
		// The first-step rule from above also applies when a step is checked on its own.
		assertEquals("wwRmaFirstActionCannotTriggerPrecedingAction", fail("VALIDATE_DISPOSITION", new String[0], "dDispAction=wwRmaDestroy",
			"dDispEventTrigger=1", "dDispOrder=0"));
		// A record filed into DA gets a segment ID, and its retention steps are rebuilt from it.
		String dID = ok("CHECKIN_NEW", new String[0], "dDocName=rule1", "dDocTitle=Ruled").getLocal("dID");
		String segment = ok("FILE_RECORD", new String[0], "dID=" + dID, "xCategoryID=DA", "xFolderID=").getLocal("dRmaSegmentID");
		ok("UPDATE_RETENTION_STEPS_TABLES", new String[0], "dRmaSegmentID=" + segment);
		String state = "SELECT dRmaProcessState FROM Revisions WHERE dID = " + dID;
		// After the rebuild its process state is C.
		assertEquals("C", ResultSetUtils.getValue(ws.createResultSetSQL(state), "dRmaProcessState"));
		// Replacing DA's steps turns the filed record's state back to O.
		ok("EDIT_CATEGORY_DISPOSITIONS", STEP, "dCategoryID=DA", "dDispositionList=" + steps("S3|wwRmaCutoff|wwRmaCheckin|SubjectTriggerList|1|Term"));
		assertEquals("O", ResultSetUtils.getValue(ws.createResultSetSQL(state), "dRmaProcessState"));
	}

	@Test
	void triggerDatesOfRecordsAndFoldersSetTheirObsoleteDateAndMarkThemForProcessing() throws Exception
	{
		// Two unfiled records whose trigger dates are set directly.
		String one = ok("CHECKIN_NEW", new String[0], "dDocName=trig1", "dDocTitle=One").getLocal("dID");
		String two = ok("CHECKIN_NEW", new String[0], "dDocName=trig2", "dDocTitle=Two").getLocal("dID");
		// Fields left empty in each call; the obsolete date is worked out by the service, not
		// sent.
		String[] dates = { "xRecordRescindedDate=", "xRecordSupersededDate=", "xRecordObsoleteDate=" };
		// The cancelled date is the earlier of the two, and it becomes the obsolete date checked
		// below.
		ok("EDIT_RECORD_TRIGGER_DATES", dates, "dID=" + one, "xRecordExpirationDate=12/31/26", "xRecordCancelledDate=6/30/26");
		// With no cancelled date, the expiration date alone sets the obsolete date.
		ok("EDIT_RECORD_TRIGGER_DATES", dates, "dID=" + two, "xRecordExpirationDate=1/15/27", "xRecordCancelledDate=");
		// An unparsable date fails, and the message carries the text that was sent.
		assertEquals("!syUnableToParseDate,bad", fail("EDIT_RECORD_TRIGGER_DATES", dates, "dID=" + two, "xRecordExpirationDate=bad",
			"xRecordCancelledDate="));
		// The stored value has five characters before its date, so characters 5 to 15 hold the
		// year, month and day.
		assertEquals("2026-06-30", record(one, "xRecordObsoleteDate").substring(5, 15));
		assertEquals("2027-01-15", record(two, "xRecordObsoleteDate").substring(5, 15));
		// Setting trigger dates marks the record for processing.
		assertEquals("O", ResultSetUtils.getValue(ws.createResultSetSQL("SELECT dRmaProcessState FROM Revisions WHERE dID = " + one), "dRmaProcessState"));

		// Once the cancelled date is cleared, the later expiration date becomes the obsolete date.
		ok("CLEAR_RECORD_CANCELLED_DATE", new String[0], "dID=" + one);
		assertEquals("", record(one, "xRecordCancelledDate"));
		assertEquals("2026-12-31", record(one, "xRecordObsoleteDate").substring(5, 15));

		category("TD");
		// A top-level folder of category TD, with every other folder field sent empty.
		ok("CREATE_FOLDER", new String[] { "dFolderDescription=", "dSeriesID=", "dIsFilePlan=", "dFilePlanType=", "dContainsOnly=",
			"dDerivedCategories=", "dCategories=", "dDocAuthor=sysadmin", "dSecurityGroup=RecordsGroup", "dDocAccount=" }, "dFolderID=TF", "dFolderName=TF",
			"dParentID=", "dCategoryID=TD");
		// The rescinded date is earlier than the expiration date, so it sets the folder's obsolete
		// date until the next call clears it.
		ok("EDIT_FOLDER_TRIGGER_DATES", new String[0], "dFolderID=TF", "dRecordExpirationDate=3/1/27", "dRecordCancelledDate=",
			"dRecordRescindedDate=2/1/27", "dRecordSupersededDate=", "dRecordObsoleteDate=");
		ok("CLEAR_FOLDER_RESCINDED_DATE", new String[0], "dFolderID=TF");
		ResultSet folder = ws.createResultSetSQL("SELECT * FROM Folders WHERE dFolderID = 'TF'");
		// With the rescinded date gone, the expiration date is the obsolete date and the folder is
		// marked O for processing.
		assertEquals("2027-03-01", ResultSetUtils.getValue(folder, "dRecordObsoleteDate").substring(5, 15));
		assertEquals("", ResultSetUtils.getValue(folder, "dRecordRescindedDate"));
		assertEquals("O", ResultSetUtils.getValue(folder, "dRmaProcessState"));

		// a cutoff is marked on a closed folder only
		assertEquals("false", ok("MARK_FOLDER_CUTOFF", new String[0], "dFolderID=TF").getLocal("isFolderClosed"));
		// Closing TF is what lets the second cutoff call report a closed folder and set dIsCutoff
		// to 1.
		ok("CLOSE_FOLDER_SUB_SERVICE", new String[0], "dFolderID=TF");
		assertEquals("true", ok("MARK_FOLDER_CUTOFF", new String[0], "dFolderID=TF").getLocal("isFolderClosed"));
		assertEquals("1", ResultSetUtils.getValue(ws.createResultSetSQL("SELECT dIsCutoff FROM Folders WHERE dFolderID = 'TF'"), "dIsCutoff"));
	}

	@Test
	void severalTriggerDatesOfARecordAreClearedAtOnce() throws Exception
	{
		String id = ok("CHECKIN_NEW", new String[0], "dDocName=trig3", "dDocTitle=Three").getLocal("dID");
		// Three dates are set; the rescinded date is the latest of them.
		ok("EDIT_RECORD_TRIGGER_DATES", new String[] { "xRecordSupersededDate=", "xRecordObsoleteDate=" }, "dID=" + id,
			"xRecordExpirationDate=12/31/26", "xRecordCancelledDate=6/30/26", "xRecordRescindedDate=3/1/27");
		// rmaObject=record points the clear at the record's dates; expiration and cancelled are
		// both cleared in one call.
		ok("CLEAR_MULTIPLE_DATES", new String[0], "rmaObject=record", "dID=" + id, "clearDateActionTypes=expiration,cancelled", "isMultiple=0");
		assertEquals("", record(id, "xRecordExpirationDate") + record(id, "xRecordCancelledDate"));
		// Only the rescinded date is left, so it becomes the obsolete date.
		assertEquals("2027-03-01", record(id, "xRecordObsoleteDate").substring(5, 15));
		// Without rmaObject the service fails before clearing anything.
		assertEquals("!csNoRmaObjectSet", fail("CLEAR_MULTIPLE_DATES", new String[0], "dID=" + id, "clearDateActionTypes=rescinded"));
	}

	@Test
	void dueStepsArePendingThenApprovedAndRunCutoffThenDestroy() throws Exception
	{
		category("PA");
		// Season is 3 months; both steps wait 0 of them, so each comes due as soon as it is
		// triggered.
		ok("CREATE_PERIOD", PERIOD, "dPeriodUnits=Season", "dBaseUnits=wwRmaMonths", "dBaseCount=3");
		// P1 cuts off at check-in; P2 destroys after P1 completes.
		ok("EDIT_CATEGORY_DISPOSITIONS", STEP, "dCategoryID=PA", "dDispositionList=" + steps(
			"P1|wwRmaCutoff|wwRmaCheckin|SubjectTriggerList|0|Season", "P2|wwRmaDestroy|1|PrecedingActionTriggerList|0|Season"));
		String[] ids = new String[2];
		for (int i = 0; i < 2; i++)
		{
			ids[i] = ok("CHECKIN_NEW", new String[0], "dDocName=pend" + i, "dDocTitle=Pending " + i).getLocal("dID");
			String segment = ok("FILE_RECORD", new String[0], "dID=" + ids[i], "xCategoryID=PA", "xFolderID=").getLocal("dRmaSegmentID");
			ok("UPDATE_RETENTION_STEPS_TABLES", new String[0], "dRmaSegmentID=" + segment);
		}
		// Processing names an approving user and a mark-complete user; both are written into the
		// step's reviewers.
		ok("PROCESS_DISPOSITION_EVENTS", new String[0], "dApprovingUser=bob", "dMarkCompleteUser=carol");
		assertEquals(",bob,carol,", step(ids[0], "P1", "dReviewers")); // the approver and completer review the step
		DataResultSet pending = (DataResultSet)ok("GET_PENDING_DISPOSITIONS", new String[0]).getResultSet("PendingRecords");
		// Only pending rows whose step ID starts with P are counted, so pending rows left by other
		// tests are skipped; the two records are expected.
		int count = 0;
		for (pending.first(); pending.isRowPresent(); pending.next())
		{
			count += ResultSetUtils.getValue(pending, "dDispositionID").startsWith("P") ? 1 : 0;
		}
		assertEquals(2, count);
		assertEquals("wwRmaCutoff", ResultSetUtils.findValue(pending, "dID", ids[0], "dDispAction"));

		// A bad approval date is rejected with the text that was sent.
		assertEquals("!syUnableToParseDate,someday", fail("APPROVE_DISPOSITION", new String[0], "dDispositionID=P1", "dApprovedDate=someday"));
		// Approving P1 for the whole step covers both records.
		ok("APPROVE_DISPOSITION", new String[0], "dDispositionID=P1");
		ok("RUN_APPROVED_DISPOSITIONS", new String[0]);
		assertEquals("C", step(ids[1], "P1", "dActionState"));
		// Once P1 completes, P2 no longer waits on a pending previous step.
		assertEquals("0", step(ids[1], "P2", "dIsPrevStepPending"));

		// A second processing pass makes P2 due; running it destroys both records, leaving no pend
		// revisions.
		ok("PROCESS_DISPOSITION_EVENTS", new String[0]);
		ok("APPROVE_DISPOSITION", new String[0], "dDispositionID=P2");
		ok("RUN_APPROVED_DISPOSITIONS", new String[0]);
		assertEquals("C", step(ids[0], "P2", "dActionState"));
		assertTrue(ws.createResultSetSQL("SELECT * FROM Revisions WHERE dDocName LIKE 'pend%'").isEmpty());
	}

	@Test
	void approvingAFolderApprovesItsSubfoldersAndRecordsAndApprovingByItemOnlyThatItem() throws Exception
	{
		category("FA");
		// Month is one month, used by the single cutoff step A1.
		ok("CREATE_PERIOD", PERIOD, "dPeriodUnits=Month", "dBaseUnits=wwRmaMonths", "dBaseCount=1");
		ok("EDIT_CATEGORY_DISPOSITIONS", STEP, "dCategoryID=FA", "dDispositionList=" + steps("A1|wwRmaCutoff|wwRmaCheckin|SubjectTriggerList|0|Month"));
		String[] folder = { "dFolderDescription=", "dSeriesID=", "dIsFilePlan=", "dFilePlanType=", "dContainsOnly=", "dDerivedCategories=", "dCategories=",
			"dDocAuthor=sysadmin", "dSecurityGroup=RecordsGroup", "dDocAccount=" };
		ok("CREATE_FOLDER", folder, "dFolderID=FA1", "dFolderName=FA1", "dParentID=", "dCategoryID=FA");
		// FA2 sits under FA1 and has no category of its own.
		ok("CREATE_FOLDER", folder, "dFolderID=FA2", "dFolderName=FA2", "dParentID=FA1", "dCategoryID=");
		String[] ids = new String[2];
		for (int i = 0; i < 2; i++)
		{
			ids[i] = ok("CHECKIN_NEW", new String[0], "dDocName=fold" + i, "dDocTitle=In a folder " + i).getLocal("dID");
			// The first record is filed only into FA2, with no category, and gets A1 through its
			// folders; the second is filed into category FA with no folder.
			String segment = ok("FILE_RECORD", new String[0], "dID=" + ids[i], "xCategoryID=" + (i == 0 ? "" : "FA"), "xFolderID=" + (i == 0 ? "FA2" : ""))
				.getLocal("dRmaSegmentID");
			ok("UPDATE_RETENTION_STEPS_TABLES", new String[0], "dRmaSegmentID=" + segment);
		}
		for (String id : new String[] { "FA1", "FA2" })
		{
			// Saving empty trigger dates gives each folder a segment, which is read back from
			// Folders and rebuilt.
			ok("EDIT_FOLDER_TRIGGER_DATES", new String[] { "dRecordExpirationDate=", "dRecordCancelledDate=", "dRecordRescindedDate=",
				"dRecordSupersededDate=", "dRecordObsoleteDate=" }, "dFolderID=" + id);
			String segment = ResultSetUtils.getValue(ws.createResultSetSQL("SELECT dRmaSegmentID FROM Folders WHERE dFolderID = '" + id + "'"), "dRmaSegmentID");
			ok("UPDATE_RETENTION_STEPS_TABLES", new String[0], "dRmaSegmentID=" + segment);
		}
		ok("PROCESS_DISPOSITION_EVENTS", new String[0]);

		String[] form = { "listItems=1", "selectedSrcList=", "dParameters=", "extraParameters=" };
		// Approving A1 for folder FA1 approves FA2 beneath it and the record filed there.
		ok("APPROVE_DISPOSITIONS_BY_ID_LIST", form, "selectedFolderDispIdList=A1", "selectedFolderList=FA1", "parentRedirectID=FA1");
		assertEquals("A", folderStep("FA2", "A1"));
		assertEquals("A", step(ids[0], "A1", "dActionState"));
		// The record filed by category only is outside FA1, so its step is left at D.
		assertEquals("D", step(ids[1], "A1", "dActionState"));
		// Approving by item list with a document ID approves that record alone.
		ok("APPROVE_DISPOSITIONS_BY_ID_LIST", form, "selectedDispIdList=A1", "selectedDocList=" + ids[1], "parentRedirectID=" + ids[1]);
		assertEquals("A", step(ids[1], "A1", "dActionState"));

		// One run completes A1 for both folders and both records.
		ok("RUN_APPROVED_DISPOSITIONS", new String[0]);
		assertEquals("C", folderStep("FA1", "A1"));
		assertEquals("C", folderStep("FA2", "A1"));
		assertEquals("C", step(ids[0], "A1", "dActionState"));
		assertEquals("C", step(ids[1], "A1", "dActionState"));
	}

	@Test
	void anItemIsApprovedByItemWithNoParametersSent() throws Exception
	{
		category("NP");
		ok("CREATE_PERIOD", PERIOD, "dPeriodUnits=Sennight", "dBaseUnits=wwRmaWeeks", "dBaseCount=1");
		ok("EDIT_CATEGORY_DISPOSITIONS", STEP, "dCategoryID=NP", "dDispositionList=" + steps("NP1|wwRmaCutoff|wwRmaCheckin|SubjectTriggerList|0|Sennight"));
		String dID = ok("CHECKIN_NEW", new String[0], "dDocName=noparam", "dDocTitle=No parameters").getLocal("dID");
		String segment = ok("FILE_RECORD", new String[0], "dID=" + dID, "xCategoryID=NP", "xFolderID=").getLocal("dRmaSegmentID");
		ok("UPDATE_RETENTION_STEPS_TABLES", new String[0], "dRmaSegmentID=" + segment);
		ok("PROCESS_DISPOSITION_EVENTS", new String[0]);
		// Unlike the folder approval above, this form sends no dParameters field at all.
		ok("APPROVE_DISPOSITIONS_BY_ID_LIST", new String[] { "listItems=1", "selectedSrcList=", "extraParameters=" }, "selectedDispIdList=NP1",
			"selectedDocList=" + dID, "parentRedirectID=" + dID);
		assertEquals("A", step(dID, "NP1", "dActionState"));
	}

	@Test
	void customDispositionActionsAreKeptListedAndRunAsTheActionTheyName() throws Exception
	{
		// Notify on, export off, no local parameters; sent with each custom action call.
		String[] action = { "dLocalParameters=", "dNotify=1", "dDoExport=0" };
		ok("CREATE_DISPOSITION_ACTION", action, "dActionID=Shred", "dActionName=Shred", "dActionService=wwRmaDestroy");
		ok("CREATE_DISPOSITION_ACTION", action, "dActionID=Purge", "dActionName=Purge", "dActionService=wwRmaDestroy");
		// A second Purge fails at the database insert; only the prefix is compared.
		assertTrue(fail("CREATE_DISPOSITION_ACTION", action, "dActionID=Purge", "dActionName=Purge", "dActionService=wwRmaDestroy")
			.startsWith("!csDbError,IdispositionAction"));
		// The edit renames Purge, which the listing below shows as its option.
		ok("EDIT_DISPOSITION_ACTION", action, "dActionID=Purge", "dActionName=Purge all", "dActionService=wwRmaDestroy");
		DataResultSet list = (DataResultSet)ok("GET_DISPOSITION_ACTIONS", new String[0]).getResultSet("DispositionActions");
		// DispositionActions rows pair an action ID in dValue with its display name in dOption;
		// built-in actions such as wwRmaCutoff are listed too.
		assertEquals("Purge all", ResultSetUtils.findValue(list, "dValue", "Purge", "dOption"));
		assertNotNull(list.findRow(0, "wwRmaCutoff"));
		ok("DELETE_DISPOSITION_ACTION", new String[0], "dActionID=Shred");

		category("CU");
		ok("CREATE_PERIOD", PERIOD, "dPeriodUnits=Day", "dBaseUnits=wwRmaDays", "dBaseCount=1");
		// The step names the custom action Purge, which runs as the wwRmaDestroy it was created
		// with, so the run deletes the purge revisions.
		ok("EDIT_CATEGORY_DISPOSITIONS", STEP, "dCategoryID=CU", "dDispositionList=" + steps("C1|Purge|wwRmaCheckin|SubjectTriggerList|0|Day"));
		for (int i = 0; i < 2; i++)
		{
			String dID = ok("CHECKIN_NEW", new String[0], "dDocName=purge" + i, "dDocTitle=Purged " + i).getLocal("dID");
			String segment = ok("FILE_RECORD", new String[0], "dID=" + dID, "xCategoryID=CU", "xFolderID=").getLocal("dRmaSegmentID");
			ok("UPDATE_RETENTION_STEPS_TABLES", new String[0], "dRmaSegmentID=" + segment);
		}
		ok("PROCESS_DISPOSITION_EVENTS", new String[0]);
		ok("APPROVE_DISPOSITION", new String[0], "dDispositionID=C1");
		ok("RUN_APPROVED_DISPOSITIONS", new String[0]);
		assertTrue(ws.createResultSetSQL("SELECT * FROM Revisions WHERE dDocName LIKE 'purge%'").isEmpty());
	}

	@Test
	void recordsOfACategoryAreExportedToAZip() throws Exception
	{
		category("EX");
		// One temporary file is the primary file of both checked-in records.
		java.nio.file.Path file = java.nio.file.Files.createTempFile("export", ".txt");
		java.nio.file.Files.writeString(file, "the record's content");
		String[] ids = new String[2];
		for (int i = 0; i < 2; i++)
		{
			String dID = ids[i] = ok("CHECKIN_NEW", new String[0], "dDocName=exp" + i, "dDocTitle=Exported " + i, "primaryFile=exp" + i + ".txt",
				"primaryFile:path=" + file).getLocal("dID");
			ok("FILE_RECORD", new String[0], "dID=" + dID, "xCategoryID=EX", "xFolderID=");
		}
		// Empty location fields; the binder names the zip to download and its format.
		DataBinder r = ok("EXPORT_RECORDS_TO_ZIP", new String[0], "dCategoryID=EX", "dLocationType=", "dDispLocation=");
		assertEquals("application/zip", r.getLocal("downloadFormat"));
		java.util.List<String> names = new java.util.ArrayList<String>();
		// Try-with-resources closes the zip once its entry names have been read.
		try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(r.getLocal("rmaArchiveZipFile")))
		{
			zip.stream().forEach(e -> names.add(e.getName()));
		}
		for (String dID : ids)
		{
			// For each record the zip holds the content file and a metadata CSV beside it.
			assertTrue(names.contains(dID + "_1.txt"), names.toString());
			assertTrue(names.contains(dID + "_1.txt.rmeta.csv"), names.toString());
		}
	}

	@Test
	void foldersAreCutOffAndClosedThenDestroyed() throws Exception
	{
		category("FD");
		// Fortnightly is 2 weeks; K1 cuts off at check-in, K2 destroys after K1.
		ok("CREATE_PERIOD", PERIOD, "dPeriodUnits=Fortnightly", "dBaseUnits=wwRmaWeeks", "dBaseCount=2");
		ok("EDIT_CATEGORY_DISPOSITIONS", STEP, "dCategoryID=FD", "dDispositionList=" + steps(
			"K1|wwRmaCutoff|wwRmaCheckin|SubjectTriggerList|0|Fortnightly", "K2|wwRmaDestroy|1|PrecedingActionTriggerList|0|Fortnightly"));
		// These defaults include an empty parent and category FD, so both folders are created at
		// the top level.
		String[] folder = { "dFolderDescription=", "dSeriesID=", "dIsFilePlan=", "dFilePlanType=", "dContainsOnly=", "dDerivedCategories=", "dCategories=",
			"dDocAuthor=sysadmin", "dSecurityGroup=RecordsGroup", "dDocAccount=", "dParentID=", "dCategoryID=FD" };
		for (String id : new String[] { "FD1", "FD2" })
		{
			ok("CREATE_FOLDER", folder, "dFolderID=" + id, "dFolderName=" + id);
			// Empty trigger dates give each folder a segment, read back from Folders and rebuilt.
			ok("EDIT_FOLDER_TRIGGER_DATES", new String[] { "dRecordExpirationDate=", "dRecordCancelledDate=", "dRecordRescindedDate=",
				"dRecordSupersededDate=", "dRecordObsoleteDate=" }, "dFolderID=" + id);
			String segment = ResultSetUtils.getValue(ws.createResultSetSQL("SELECT dRmaSegmentID FROM Folders WHERE dFolderID = '" + id + "'"), "dRmaSegmentID");
			ok("UPDATE_RETENTION_STEPS_TABLES", new String[0], "dRmaSegmentID=" + segment);
		}
		ok("PROCESS_DISPOSITION_EVENTS", new String[0]);
		ok("APPROVE_DISPOSITION", new String[0], "dDispositionID=K1");
		ok("RUN_APPROVED_DISPOSITIONS", new String[0]);
		// Running the approved cutoff completes it and closes the folders.
		assertEquals("C", folderStep("FD2", "K1"));
		assertEquals("1", ResultSetUtils.getValue(ws.createResultSetSQL("SELECT dIsClosed FROM Folders WHERE dFolderID = 'FD1'"), "dIsClosed"));

		ok("PROCESS_DISPOSITION_EVENTS", new String[0]);
		// K2 is first approved for FD1 alone with isDestroy=1, then for the whole step, after
		// which the run removes both folders.
		ok("APPROVE_DISPOSITIONS_BY_ID_LIST", new String[] { "listItems=1", "selectedSrcList=", "extraParameters=" }, "selectedFolderDispIdList=K2",
			"selectedFolderList=FD1", "parentRedirectID=FD1", "dParameters=isDestroy=1");
		ok("APPROVE_DISPOSITION", new String[0], "dDispositionID=K2");
		ok("RUN_APPROVED_DISPOSITIONS", new String[0]);
		assertEquals("C", folderStep("FD1", "K2"));
		assertTrue(ws.createResultSetSQL("SELECT * FROM Folders WHERE dFolderID IN ('FD1', 'FD2')").isEmpty());
	}

	@Test
	void anApprovedItemIsScrubbedItsFilesGoneItsMetadataKept() throws Exception
	{
		category("SC");
		// Trimester is 4 months; R1 deletes all revisions but keeps their metadata.
		ok("CREATE_PERIOD", PERIOD, "dPeriodUnits=Trimester", "dBaseUnits=wwRmaMonths", "dBaseCount=4");
		ok("EDIT_CATEGORY_DISPOSITIONS", STEP, "dCategoryID=SC", "dDispositionList="
			+ steps("R1|wwRmaDeleteAllRevisionsNotMeta|wwRmaCheckin|SubjectTriggerList|0|Trimester"));
		java.nio.file.Path file = java.nio.file.Files.createTempFile("scrub", ".txt");
		String[] ids = new String[2];
		for (int i = 0; i < 2; i++)
		{
			ids[i] = ok("CHECKIN_NEW", new String[0], "dDocName=scrub" + i, "dDocTitle=Scrubbed " + i, "primaryFile=scrub.txt",
				"primaryFile:path=" + file).getLocal("dID");
			String segment = ok("FILE_RECORD", new String[0], "dID=" + ids[i], "xCategoryID=SC", "xFolderID=").getLocal("dRmaSegmentID");
			ok("UPDATE_RETENTION_STEPS_TABLES", new String[0], "dRmaSegmentID=" + segment);
		}
		ok("PROCESS_DISPOSITION_EVENTS", new String[0]);
		// Approving by dIDList approves only the second record; the first stays at D.
		ok("APPROVE_DISPOSITION_ITEMS", new String[0], "dDispositionID=R1", "dIDList=" + ids[1]);
		assertEquals("D", step(ids[0], "R1", "dActionState"));
		assertEquals("A", step(ids[1], "R1", "dActionState"));
		ok("RUN_APPROVED_DISPOSITIONS", new String[0]);
		assertEquals("C", step(ids[1], "R1", "dActionState"));
		// Vault files sit under the data directory, in a folder named for the item, with the
		// revision ID as their file name.
		String vault = zendatra.shared.SharedObjects.getEnvironmentValue("DataDir") + "vault/";
		assertTrue(new java.io.File(vault + "scrub0/" + ids[0] + ".txt").exists());
		assertFalse(new java.io.File(vault + "scrub1/" + ids[1] + ".txt").exists());
		// The scrubbed item's revision row is still there, though its file is gone.
		assertFalse(ws.createResultSetSQL("SELECT * FROM Revisions WHERE dDocName = 'scrub1'").isEmpty());
	}

	@Test
	void anArchiveRuleIsApprovedThenExportedToAHostArchive() throws Exception
	{
		category("AR");
		ok("CREATE_PERIOD", PERIOD, "dPeriodUnits=Biennium", "dBaseUnits=wwRmaYears", "dBaseCount=2");
		ok("EDIT_CATEGORY_DISPOSITIONS", STEP, "dCategoryID=AR", "dDispositionList=" + steps("W1|wwRmaArchive|wwRmaCheckin|SubjectTriggerList|0|Biennium"));
		// The archive step is read from Dispositions by action, since its ID is not one given in
		// the step list.
		String archiveStep = ResultSetUtils.getValue(ws.createResultSetSQL("SELECT dDispositionID FROM Dispositions WHERE dCategoryID = 'AR' "
			+ "AND dDispAction = 'wwRmaArchive'"), "dDispositionID");
		java.nio.file.Path file = java.nio.file.Files.createTempFile("archive", ".txt");
		String[] ids = new String[2];
		for (int i = 0; i < 2; i++)
		{
			ids[i] = ok("CHECKIN_NEW", new String[0], "dDocName=arch" + i, "dDocTitle=Archived " + i, "primaryFile=arch.txt",
				"primaryFile:path=" + file).getLocal("dID");
			String segment = ok("FILE_RECORD", new String[0], "dID=" + ids[i], "xCategoryID=AR", "xFolderID=").getLocal("dRmaSegmentID");
			ok("UPDATE_RETENTION_STEPS_TABLES", new String[0], "dRmaSegmentID=" + segment);
		}
		// the approval step (wwRmaArchiveApp), then the archive step
		ok("PROCESS_DISPOSITION_EVENTS", new String[0]);
		ok("APPROVE_DISPOSITION", new String[0], "dDispositionID=W1");
		ok("RUN_APPROVED_DISPOSITIONS", new String[0]);
		ok("PROCESS_DISPOSITION_EVENTS", new String[0]);
		ok("APPROVE_DISPOSITION", new String[0], "dDispositionID=" + archiveStep);
		// EXPORT_CS_ARCHIVE runs the approved archive step instead of RUN_APPROVED_DISPOSITIONS.
		ok("EXPORT_CS_ARCHIVE", new String[0]);
		for (String dID : ids)
		{
			assertEquals("C", step(dID, archiveStep, "dActionState"));
		}
		// The archive directory is named for the category and the archive step ID, lowercased.
		java.io.File archive = new java.io.File(zendatra.server.DirectoryLocator.getDefaultCollection(), ("AR_" + archiveStep).toLowerCase());
		try (java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.walk(archive.toPath()))
		{
			// Two files ending in p.txt are expected, one for each record.
			assertEquals(2, files.filter(f -> f.getFileName().toString().endsWith("p.txt")).count());
		}
	}

	/**
	 * Reads one folder step's state; the IDs are pasted into the SQL in quotes, and the value
	 * comes from the first row returned.
	 */
	static String folderStep(String folderID, String dispositionID) throws Exception
	{
		return ResultSetUtils.getValue(ws.createResultSetSQL("SELECT dActionState FROM FoldersRetentionSteps WHERE dFolderID = '" + folderID
			+ "' AND dDispositionID = '" + dispositionID + "'"), "dActionState");
	}

	@Test
	void anApprovedSupersedeStepChecksInTheSupersedingItems() throws Exception
	{
		category("SU");
		// Half is 6 months; U1 supersedes at check-in after 0 of them.
		ok("CREATE_PERIOD", PERIOD, "dPeriodUnits=Half", "dBaseUnits=wwRmaMonths", "dBaseCount=6");
		ok("EDIT_CATEGORY_DISPOSITIONS", STEP, "dCategoryID=SU", "dDispositionList=" + steps("U1|wwRmaSupersede|wwRmaCheckin|SubjectTriggerList|0|Half"));
		for (int i = 0; i < 2; i++)
		{
			String dID = ok("CHECKIN_NEW", new String[0], "dDocName=sup" + i, "dDocTitle=Superseded " + i).getLocal("dID");
			String segment = ok("FILE_RECORD", new String[0], "dID=" + dID, "xCategoryID=SU", "xFolderID=").getLocal("dRmaSegmentID");
			ok("UPDATE_RETENTION_STEPS_TABLES", new String[0], "dRmaSegmentID=" + segment);
		}
		ok("PROCESS_DISPOSITION_EVENTS", new String[0]);
		ok("APPROVE_DISPOSITION", new String[0], "dDispositionID=U1");
		ok("RUN_APPROVED_DISPOSITIONS", new String[0]);
		for (int i = 0; i < 2; i++)
		{
			// Each record's superseding item is named with an _S001 suffix and carries the
			// related-content value expected here.
			assertEquals("CS:2:0:sup" + i + ":1", ResultSetUtils.getValue(ws.createResultSetSQL("SELECT xRelatedContentList FROM Revisions, DocMeta "
				+ "WHERE Revisions.dID = DocMeta.dID AND dDocName = 'sup" + i + "_S001'"), "xRelatedContentList"));
		}
		// No U1 step is left in any state but C.
		assertTrue(ws.createResultSetSQL("SELECT * FROM ContentRetentionSteps WHERE dDispositionID = 'U1' AND dActionState <> 'C'").isEmpty());
	}

	@Test
	void reviewersOfPendingAndOverdueStepsAreMailed() throws Exception
	{
		category("NO");
		ok("CREATE_PERIOD", PERIOD, "dPeriodUnits=Week", "dBaseUnits=wwRmaWeeks", "dBaseCount=1");
		ok("EDIT_CATEGORY_DISPOSITIONS", STEP, "dCategoryID=NO", "dDispositionList=" + steps("N1|wwRmaCutoff|wwRmaCheckin|SubjectTriggerList|0|Week"));
		for (int i = 0; i < 2; i++)
		{
			String dID = ok("CHECKIN_NEW", new String[0], "dDocName=note" + i, "dDocTitle=Notify " + i).getLocal("dID");
			String segment = ok("FILE_RECORD", new String[0], "dID=" + dID, "xCategoryID=NO", "xFolderID=").getLocal("dRmaSegmentID");
			ok("UPDATE_RETENTION_STEPS_TABLES", new String[0], "dRmaSegmentID=" + segment);
		}
		ok("PROCESS_DISPOSITION_EVENTS", new String[0]);
		// the category's author, a user with a mail address
		ok("EDIT_USER", new String[0], "dName=sysadmin", "dEmail=admin@example.com");
		// The outbox is emptied first, so only mails from the two notify services are counted.
		zendatra.server.InternetFunctions.m_outbox.clear();
		ok("NOTIFY_PENDING_REVIEWS", new String[0]);
		ok("NOTIFY_OVERDUE_USERS", new String[0]);
		// One mail each: the pending-review mail first, the overdue mail second.
		assertEquals(2, zendatra.server.InternetFunctions.m_outbox.size());
		assertEquals("PENDING_REVIEW_MAIL", zendatra.server.InternetFunctions.m_outbox.get(0).getProperty("mailTemplate"));
		assertEquals("OVERDUE_NOTIFY_MAIL", zendatra.server.InternetFunctions.m_outbox.get(1).getProperty("mailTemplate"));
		assertEquals("admin@example.com", zendatra.server.InternetFunctions.m_outbox.get(1).getProperty("mailTo"));
	}

	@Test
	void anApprovedNotifyAuthorsStepMailsEachRecordsAuthorAndCompletes() throws Exception
	{
		category("NA");
		ok("CREATE_PERIOD", PERIOD, "dPeriodUnits=Sol", "dBaseUnits=wwRmaDays", "dBaseCount=1");
		ok("EDIT_CATEGORY_DISPOSITIONS", STEP, "dCategoryID=NA", "dDispositionList=" + steps("NA1|wwRmaNotifyAuthors|wwRmaCheckin|SubjectTriggerList|0|Sol"));
		// A user with a mail address becomes the record's author below.
		ok("EDIT_USER", new String[0], "dName=jdoe", "dEmail=jdoe@example.com");
		String dID = ok("CHECKIN_NEW", new String[0], "dDocName=auth1", "dDocTitle=Authored", "dDocAuthor=jdoe").getLocal("dID");
		String segment = ok("FILE_RECORD", new String[0], "dID=" + dID, "xCategoryID=NA", "xFolderID=").getLocal("dRmaSegmentID");
		ok("UPDATE_RETENTION_STEPS_TABLES", new String[0], "dRmaSegmentID=" + segment);
		ok("PROCESS_DISPOSITION_EVENTS", new String[0]);
		ok("APPROVE_DISPOSITION", new String[0], "dDispositionID=NA1");
		// Emptied after approval, so only the NOTIFY_AUTHORS mail is counted.
		zendatra.server.InternetFunctions.m_outbox.clear();
		DataBinder r = ok("NOTIFY_AUTHORS", new String[0]);
		assertEquals(1, zendatra.server.InternetFunctions.m_outbox.size());
		Properties mail = zendatra.server.InternetFunctions.m_outbox.get(0);
		assertEquals("jdoe@example.com", mail.getProperty("mailTo"));
		// The mail's record set is named after the author.
		assertEquals("RecordList_jdoe", mail.getProperty("RecordSetName"));
		// Sending the mail also completes the step.
		assertEquals("C", step(dID, "NA1", "dActionState"));
	}

	@Test
	void pendingStepsAndApprovedEventsAreListedFromTheirDataSourcesWithTheirReviewers() throws Exception
	{
		category("PL");
		// Moon is 28 days; PL1 transfers at check-in after 0 of them.
		ok("CREATE_PERIOD", PERIOD, "dPeriodUnits=Moon", "dBaseUnits=wwRmaDays", "dBaseCount=28");
		ok("EDIT_CATEGORY_DISPOSITIONS", STEP, "dCategoryID=PL", "dDispositionList=" + steps("PL1|wwRmaTransfer|wwRmaCheckin|SubjectTriggerList|0|Moon"));
		String dID = ok("CHECKIN_NEW", new String[0], "dDocName=list1", "dDocTitle=Listed").getLocal("dID");
		String segment = ok("FILE_RECORD", new String[0], "dID=" + dID, "xCategoryID=PL", "xFolderID=").getLocal("dRmaSegmentID");
		ok("UPDATE_RETENTION_STEPS_TABLES", new String[0], "dRmaSegmentID=" + segment);
		ok("PROCESS_DISPOSITION_EVENTS", new String[0]);
		ResultSet list = ok("GET_DISPOSITION_LIST", new String[0]).getResultSet("PENDING_DISPOSITION_LIST");
		// The pending list includes the author of each step's record.
		assertEquals("sysadmin", ResultSetUtils.findValue(list, "dDispositionID", "PL1", "dDocAuthor"));

		ok("APPROVE_DISPOSITION", new String[0], "dDispositionID=PL1");
		// After approval the step shows up among events awaiting completion, again with the
		// author.
		DataResultSet events = (DataResultSet)ok("GET_PENDING_COMPLETION_EVENTS", new String[0]).getResultSet("PENDING_COMPLETION_EVENTS");
		assertEquals("sysadmin", ResultSetUtils.findValue(events, "dDispositionID", "PL1", "dDocAuthor"));
		// The events result also carries a dActionService1 column.
		assertTrue(events.getFieldInfoIndex("dActionService1") >= 0);
	}

	@Test
	void aTransferStepExportsItsRecordsToAFileSystemLocationAndChecksInTheArchiveLog() throws Exception
	{
		category("TR");
		ok("CREATE_PERIOD", PERIOD, "dPeriodUnits=Span", "dBaseUnits=wwRmaDays", "dBaseCount=2");
		// A temporary directory is the transfer's file-system location.
		java.nio.file.Path location = java.nio.file.Files.createTempDirectory("transfer");
		ok("EDIT_CATEGORY_DISPOSITIONS", STEP, "dCategoryID=TR", "dDispositionList=" + steps("T1|wwRmaTransfer|wwRmaCheckin|SubjectTriggerList|0|Span"),
			"dLocationType=FileSystem", "dDispLocation=" + location);
		// The transfer step's own ID is read from Dispositions; T1 is the first step to be
		// approved.
		String transfer = ResultSetUtils.getValue(ws.createResultSetSQL("SELECT dDispositionID FROM Dispositions WHERE dCategoryID = 'TR' "
			+ "AND dDispAction = 'wwRmaTransfer'"), "dDispositionID");
		java.nio.file.Path file = java.nio.file.Files.createTempFile("transfer", ".txt");
		String dID = ok("CHECKIN_NEW", new String[0], "dDocName=trans1", "dDocTitle=Transferred", "primaryFile=t.txt", "primaryFile:path=" + file)
			.getLocal("dID");
		String segment = ok("FILE_RECORD", new String[0], "dID=" + dID, "xCategoryID=TR", "xFolderID=").getLocal("dRmaSegmentID");
		ok("UPDATE_RETENTION_STEPS_TABLES", new String[0], "dRmaSegmentID=" + segment);
		ok("PROCESS_DISPOSITION_EVENTS", new String[0]);
		ok("APPROVE_DISPOSITION", new String[0], "dDispositionID=T1");
		// Running T1 and processing again makes the transfer step due for its own approval and
		// run.
		ok("RUN_APPROVED_DISPOSITIONS", new String[0]);
		ok("PROCESS_DISPOSITION_EVENTS", new String[0]);
		ok("APPROVE_DISPOSITION", new String[0], "dDispositionID=" + transfer);
		ok("RUN_APPROVED_DISPOSITIONS", new String[0]);
		assertEquals("C", step(dID, transfer, "dActionState"));
		try (java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.walk(location))
		{
			// The exported file's name begins with the record's revision ID and an underscore.
			assertTrue(files.anyMatch(f -> f.getFileName().toString().startsWith(dID + "_")));
		}
		// The archive log is checked in as an item named after the transfer step.
		assertFalse(ws.createResultSetSQL("SELECT dID FROM Revisions WHERE dDocName = '" + transfer + "'").isEmpty());
	}

	@Test
	void aTransferStepExportsToTheFtpLocationOfItsRuleWhichStorageInfoAndBatchLocationsReport(@org.junit.jupiter.api.io.TempDir java.nio.file.Path home)
		throws Exception
	{
		// An FTP server on the loopback address serves the temporary home directory; the finally
		// block stops it even when an assertion fails.
		org.apache.ftpserver.FtpServer server = NorraNoToolsTest.ftpServer("127.0.0.1", home);
		try
		{
			category("FT");
			ok("CREATE_PERIOD", PERIOD, "dPeriodUnits=Hop", "dBaseUnits=wwRmaDays", "dBaseCount=1");
			ok("EDIT_CATEGORY_DISPOSITIONS", STEP, "dCategoryID=FT", "dDispositionList=" + steps("FT1|wwRmaTransfer|wwRmaCheckin|SubjectTriggerList|0|Hop"),
				"dLocationType=FTP", "dDispLocation=ftp://127.0.0.1/arc", "dParameters=ftpuserid=arch,ftppassword=#prompt#");
			String transfer = ResultSetUtils.getValue(ws.createResultSetSQL("SELECT dDispositionID FROM Dispositions WHERE dCategoryID = 'FT' "
				+ "AND dDispAction = 'wwRmaTransfer'"), "dDispositionID");
			DataBinder info = ok("RMA_GET_DISPOSITION_STORAGE_INFO", new String[0], "dDispositionID=FT1");
			assertEquals("ftpuserid=arch,ftppassword=#prompt#", ResultSetUtils.getValue(info.getResultSet("DispositionInfo"), "dParameters"));
			DataResultSet parameters = (DataResultSet)info.getResultSet("StorageParameters");
			// Stored parameters are listed with isFilled: 1 for the user ID, 0 for the prompted
			// password.
			assertEquals("1", ResultSetUtils.findValue(parameters, "dName", "ftpuserid", "isFilled"));
			assertEquals("arch", ResultSetUtils.findValue(parameters, "dName", "ftpuserid", "dValue"));
			assertEquals("0", ResultSetUtils.findValue(parameters, "dName", "ftppassword", "isFilled"));

			String dID = ok("CHECKIN_NEW", new String[0], "dDocName=ftprec", "dDocTitle=Sent by FTP", "primaryFile=f.txt", "primaryFile:path="
				+ java.nio.file.Files.writeString(home.resolve("f.txt"), "text")).getLocal("dID");
			String segment = ok("FILE_RECORD", new String[0], "dID=" + dID, "xCategoryID=FT", "xFolderID=").getLocal("dRmaSegmentID");
			ok("UPDATE_RETENTION_STEPS_TABLES", new String[0], "dRmaSegmentID=" + segment);
			ok("PROCESS_DISPOSITION_EVENTS", new String[0]);
			ok("APPROVE_DISPOSITION", new String[0], "dDispositionID=FT1");
			ok("RUN_APPROVED_DISPOSITIONS", new String[0]);
			ok("PROCESS_DISPOSITION_EVENTS", new String[0]);
			// The password replaces the placeholder at approval, sent with this record's item
			// approval.
			ok("APPROVE_DISPOSITIONS_BY_ID_LIST", new String[] { "listItems=1", "selectedSrcList=", "extraParameters=" }, "selectedDispIdList=" + transfer,
				"selectedDocList=" + dID, "parentRedirectID=" + dID, "dParameters=ftpuserid=arch,ftppassword=s3cret");
			ok("RUN_APPROVED_DISPOSITIONS", new String[0]);
			assertEquals("C", step(dID, transfer, "dActionState"));
			try (java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.walk(home.resolve("arc")))
			{
				// The transferred file lands under the server's arc directory, named from the
				// revision ID.
				assertTrue(files.anyMatch(f -> f.getFileName().toString().startsWith(dID + "_")));
			}
			ResultSet batches = ok("RMA_GET_STORAGE_BATCH_LOCATIONS", new String[0], "dDispositionID=" + transfer).getResultSet("StorageBatchLocations");
			// Moves to the first row before reading; the batch location is the rule's URL, then
			// the action and the transfer step ID.
			batches.first();
			assertTrue(ResultSetUtils.getValue(batches, "dLocation").startsWith("ftp://127.0.0.1/arc/wwRmaTransfer/" + transfer + "/"));
			assertEquals("", ResultSetUtils.getValue(batches, "dSkipLink"));
		}
		finally
		{
			server.stop();
		}
	}

	@Test
	void aTransferStepExportsAFolderAndUnreleasesTheRecordsOfItsCategory() throws Exception
	{
		ok("CREATE_PERIOD", PERIOD, "dPeriodUnits=Lunation", "dBaseUnits=wwRmaDays", "dBaseCount=29");
		// no location type given: the host's web layout directory, under the data directory
		java.nio.file.Path location = java.nio.file.Paths.get(zendatra.shared.SharedObjects.getEnvironmentValue("DataDir"), "weblayout/groups/secure/rm");
		// The directory is cleared first, so the walk below sees only files from this run.
		zendatra.common.FileUtils.deleteDirectory(location.toFile(), true);
		String[] folder = { "dFolderDescription=", "dSeriesID=", "dIsFilePlan=", "dFilePlanType=", "dContainsOnly=", "dDerivedCategories=", "dCategories=",
			"dDocAuthor=sysadmin", "dSecurityGroup=RecordsGroup", "dDocAccount=" };
		// two categories' folders, each transfer with its own location: XF1 (with a sub-folder and a record of its category) and XG1
		String[] transfer = new String[2];
		for (int i = 0; i < 2; i++)
		{
			String cat = i == 0 ? "XF" : "XG";
			category(cat);
			// Each category's transfer gets a plain-text location, which the run writes onto the
			// folders and records.
			ok("EDIT_CATEGORY_DISPOSITIONS", STEP, "dCategoryID=" + cat, "dDispositionList=" + steps(cat + "T|wwRmaTransfer|wwRmaCheckin|SubjectTriggerList|0|Lunation"),
				"dDispLocation=Shelf " + cat);
			// The transfer step's own ID, read back by action; XFT and XGT, the IDs in the step
			// lists, are approved first below.
			transfer[i] = ResultSetUtils.getValue(ws.createResultSetSQL("SELECT dDispositionID FROM Dispositions WHERE dCategoryID = '" + cat + "' "
				+ "AND dDispAction = 'wwRmaTransfer'"), "dDispositionID");
			ok("CREATE_FOLDER", folder, "dFolderID=" + cat + "1", "dFolderName=" + cat + "1", "dParentID=", "dCategoryID=" + cat);
		}
		// XF2 is a subfolder of XF1, while the record is filed into category XF with no folder.
		ok("CREATE_FOLDER", folder, "dFolderID=XF2", "dFolderName=XF2", "dParentID=XF1", "dCategoryID=XF");
		String dID = ok("CHECKIN_NEW", new String[0], "dDocName=xfrec", "dDocTitle=Of the category").getLocal("dID");
		ok("FILE_RECORD", new String[0], "dID=" + dID, "xCategoryID=XF", "xFolderID=");
		for (String id : new String[] { "XF1", "XG1" })
		{
			ok("EDIT_FOLDER_TRIGGER_DATES", new String[] { "dRecordExpirationDate=", "dRecordCancelledDate=", "dRecordRescindedDate=",
				"dRecordSupersededDate=", "dRecordObsoleteDate=" }, "dFolderID=" + id);
			String segment = ResultSetUtils.getValue(ws.createResultSetSQL("SELECT dRmaSegmentID FROM Folders WHERE dFolderID = '" + id + "'"), "dRmaSegmentID");
			ok("UPDATE_RETENTION_STEPS_TABLES", new String[0], "dRmaSegmentID=" + segment);
		}
		ok("PROCESS_DISPOSITION_EVENTS", new String[0]);
		ok("APPROVE_DISPOSITION", new String[0], "dDispositionID=XFT");
		ok("APPROVE_DISPOSITION", new String[0], "dDispositionID=XGT");
		// Running XFT and XGT, then processing again, makes both transfer steps due.
		ok("RUN_APPROVED_DISPOSITIONS", new String[0]);
		ok("PROCESS_DISPOSITION_EVENTS", new String[0]);
		// XF1 approved with the scrub parameter: the folder's and the records' locations written, the records' destroy date set;
		// XG1 marked completed, in the same run: its own location
		ok("APPROVE_DISPOSITIONS_BY_ID_LIST", new String[] { "listItems=1", "selectedSrcList=", "extraParameters=" }, "selectedFolderDispIdList=" + transfer[0],
			"selectedFolderList=XF1", "parentRedirectID=XF1", "dParameters=isScrub=1");
		ok("APPROVE_DISPOSITIONS_BY_ID_LIST", new String[] { "listItems=1", "selectedSrcList=", "extraParameters=" }, "selectedFolderDispIdList=" + transfer[1],
			"selectedFolderList=XG1", "parentRedirectID=XG1", "dParameters=isMarkCompleted=1");
		ok("RUN_APPROVED_DISPOSITIONS", new String[0]);
		// The record of category XF gets XF's location though it sits in no folder.
		assertEquals("Shelf XF", record(dID, "xExternalLocation"));
		assertEquals("Shelf XG", ResultSetUtils.getValue(ws.createResultSetSQL("SELECT dExternalLocation FROM Folders WHERE dFolderID = 'XG1'"), "dExternalLocation"));
		assertEquals("Shelf XF", ResultSetUtils.getValue(ws.createResultSetSQL("SELECT dExternalLocation FROM Folders WHERE dFolderID = 'XF1'"), "dExternalLocation"));
		assertEquals("C", folderStep("XF1", transfer[0]));
		// Scrub approval sets the record's destroy date.
		assertNotEquals("", record(dID, "xRecordDestroyDate"));
		try (java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.walk(location))
		{
			// The export writes a folder metadata file into the web layout location.
			assertTrue(files.anyMatch(f -> f.getFileName().toString().startsWith("folder_1.fmeta")));
		}
		// The record is left unreleased.
		assertEquals("U", ResultSetUtils.getValue(ws.createResultSetSQL("SELECT dReleaseState FROM Revisions WHERE dID = " + dID), "dReleaseState"));
	}

	@Test
	void anApprovedDestroyStepWithTheScrubParameterScrubsInsteadOfDestroying() throws Exception
	{
		category("DS");
		ok("CREATE_PERIOD", PERIOD, "dPeriodUnits=Tide", "dBaseUnits=wwRmaDays", "dBaseCount=3");
		ok("EDIT_CATEGORY_DISPOSITIONS", STEP, "dCategoryID=DS", "dDispositionList=" + steps("DS1|wwRmaDestroy|wwRmaCheckin|SubjectTriggerList|0|Tide"));
		String[] ids = new String[2];
		for (int i = 0; i < 2; i++)
		{
			ids[i] = ok("CHECKIN_NEW", new String[0], "dDocName=descrub" + i, "dDocTitle=Scrubbed " + i).getLocal("dID");
			String segment = ok("FILE_RECORD", new String[0], "dID=" + ids[i], "xCategoryID=DS", "xFolderID=").getLocal("dRmaSegmentID");
			ok("UPDATE_RETENTION_STEPS_TABLES", new String[0], "dRmaSegmentID=" + segment);
		}
		ok("PROCESS_DISPOSITION_EVENTS", new String[0]);
		// the first approved with the scrub parameter, the second without
		ok("APPROVE_DISPOSITIONS_BY_ID_LIST", new String[] { "listItems=1", "selectedSrcList=", "extraParameters=" }, "selectedDispIdList=DS1",
			"selectedDocList=" + ids[0], "parentRedirectID=" + ids[0], "dParameters=isScrub=1");
		// The second is approved by item with no parameters.
		ok("APPROVE_DISPOSITION_ITEMS", new String[0], "dDispositionID=DS1", "dIDList=" + ids[1]);
		ok("RUN_APPROVED_DISPOSITIONS", new String[0]);
		// The scrubbed record keeps its revision and its step completes, while the plainly
		// destroyed one is gone.
		assertFalse(ws.createResultSetSQL("SELECT dID FROM Revisions WHERE dID = " + ids[0]).isEmpty());
		assertTrue(ws.createResultSetSQL("SELECT dID FROM Revisions WHERE dID = " + ids[1]).isEmpty());
		assertEquals("C", step(ids[0], "DS1", "dActionState"));
	}

	@Test
	void recordsAreMarkedReviewedAndFailedStepsReplayedOrCompleted() throws Exception
	{
		String one = ok("CHECKIN_NEW", new String[0], "dDocName=rev1", "dDocTitle=One").getLocal("dID");
		String two = ok("CHECKIN_NEW", new String[0], "dDocName=rev2", "dDocTitle=Two").getLocal("dID");
		// Marks each comma-separated dID as reviewed through the named service, both getting a
		// review date.
		ok("MARK_REVIEWED_MULTIPLE", new String[0], "dIDList=" + one + "," + two, "overriddenService=MARK_RECORD_REVIEWED", "actionIDName=dID");
		assertNotEquals("", record(one, "xRecordReviewDate"));
		assertNotEquals("", record(two, "xRecordReviewDate"));
		// An expiration date alone makes the second record obsolete, which then blocks marking it
		// reviewed.
		ok("EDIT_RECORD_TRIGGER_DATES", new String[] { "xRecordCancelledDate=", "xRecordRescindedDate=", "xRecordSupersededDate=",
			"xRecordObsoleteDate=" }, "dID=" + two, "xRecordExpirationDate=1/1/26");
		assertEquals("!csUnableToMarkReview!csUnableToMarkReviewObsoleteRecord", fail("MARK_RECORD_REVIEWED", new String[0], "dID=" + two,
			"isRecordReview=1", "reviewDate="));

		// a custom destroy whose parameters do not evaluate: the steps of both records fail when the approved dispositions run
		ok("CREATE_DISPOSITION_ACTION", new String[0], "dActionID=Broken", "dActionName=Broken", "dActionService=wwRmaDestroy",
			"dLocalParameters=<$broken", "dNotify=0", "dDoExport=0");
		// Lapse is one day; F1 runs the custom Broken action.
		category("FL");
		ok("CREATE_PERIOD", PERIOD, "dPeriodUnits=Lapse", "dBaseUnits=wwRmaDays", "dBaseCount=1");
		ok("EDIT_CATEGORY_DISPOSITIONS", STEP, "dCategoryID=FL", "dDispositionList=" + steps("F1|Broken|wwRmaCheckin|SubjectTriggerList|0|Lapse"));
		for (String dID : new String[] { one, two })
		{
			String segment = ok("FILE_RECORD", new String[0], "dID=" + dID, "xCategoryID=FL", "xFolderID=").getLocal("dRmaSegmentID");
			ok("UPDATE_RETENTION_STEPS_TABLES", new String[0], "dRmaSegmentID=" + segment);
		}
		ok("PROCESS_DISPOSITION_EVENTS", new String[0]);
		ok("APPROVE_DISPOSITION", new String[0], "dDispositionID=F1");
		ok("RUN_APPROVED_DISPOSITIONS", new String[0]);
		// Both filed records' steps fail, giving two failed rows.
		assertEquals(2, ((DataResultSet)ok("GET_FAILED_DISPOSITIONS", new String[0]).getResultSet("FailedRecords")).getNumRows());
		// The numbered collection fields select step F1 at index 0; replaying it puts one step
		// back to A.
		DataBinder r = ok("REPLAY_FAILED_DISPOSITIONS", new String[0], "collectionselectdisposition0=1", "collectionselectdispositionid0=F1");
		assertEquals("1", r.getLocal("numDisps"));
		assertEquals("A", step(one, "F1", "dActionState"));
		// the rule of the approved steps replaced before they run: they fail as no longer existing
		ok("EDIT_CATEGORY_DISPOSITIONS", STEP, "dCategoryID=FL", "dDispositionList=" + steps("F2|Broken|wwRmaCheckin|SubjectTriggerList|0|Lapse"));
		ok("RUN_APPROVED_DISPOSITIONS", new String[0]);
		// The replayed step fails again, its message naming F1 as a step that no longer exists.
		assertEquals("!csRmaDispositonIDNoLongerExist,F1", ResultSetUtils.findValue(ok("GET_FAILED_DISPOSITIONS", new String[0])
			.getResultSet("FailedRecords"), "dID", one, "dErrorMessage"));
		// Completing the failed F1 steps sets them to C without running them.
		ok("COMPLETE_FAILED_DISPOSITIONS", new String[0], "collectionselectdisposition0=1", "collectionselectdispositionid0=F1");
		assertEquals("C", step(two, "F1", "dActionState"));
	}

	@Test
	void categoryDispositionsAreCheckedInAsAnItem() throws Exception
	{
		category("CK");
		ok("CREATE_PERIOD", PERIOD, "dPeriodUnits=Decade", "dBaseUnits=wwRmaYears", "dBaseCount=10");
		ok("EDIT_CATEGORY_DISPOSITIONS", STEP, "dCategoryID=CK", "dDispositionList=" + steps(
			"CD1|wwRmaCutoff|wwRmaCheckin|SubjectTriggerList|0|Decade", "CD2|wwRmaDestroy|1|PrecedingActionTriggerList|1|Decade"));
		// the defaults item is the setup checklist's; the category's hashed key is given at a start
		assertEquals("!csRmaMustCheckinDefaultsForCategoryDispositionCheckin", fail("CHECKIN_CATEGORY_DISPOSITIONS", new String[0], "dCategoryID=CK"));
		// Installing the default items and starting again lets the category's hashed key become
		// the item name.
		ok("RMA_INSTALL_DEFAULT_CONTENT_ITEMS", new String[0]);
		start();
		String docName = category("CK", "dHashedKey");
		ok("CHECKIN_CATEGORY_DISPOSITIONS", new String[0], "dCategoryID=CK");
		// The second check-in makes revision 2 of the same item.
		String dID = ok("CHECKIN_CATEGORY_DISPOSITIONS", new String[0], "dCategoryID=CK").getLocal("dID");
		ResultSet rev = ws.createResultSetSQL("SELECT dDocTitle, dRevLabel FROM Revisions WHERE dID = " + dID + " AND dDocName = '" + docName + "'");
		assertEquals("CK", ResultSetUtils.getValue(rev, "dDocTitle"));
		assertEquals("2", ResultSetUtils.getValue(rev, "dRevLabel"));
		// The checked-in page is read from the vault, in a folder named for the lowercased item
		// name.
		String page = java.nio.file.Files.readString(java.nio.file.Path.of(SharedObjects.getEnvironmentValue("DataDir") + "vault/"
			+ docName.toLowerCase() + "/" + dID + ".hcsp"));
		// The page holds the category as its heading and each step's values as an array.
		assertTrue(page.contains("<h1>CK</h1>") && page.contains("[\"CD2\",\"wwRmaDestroy\""), page);
	}

	/**
	 * Reads one field of one content step; dID goes into the SQL unquoted as a number, the step ID
	 * in quotes, and the value comes from the first row.
	 */
	static String step(String dID, String dispositionID, String field) throws Exception
	{
		return ResultSetUtils.getValue(ws.createResultSetSQL("SELECT " + field + " FROM ContentRetentionSteps WHERE dID = " + dID
			+ " AND dDispositionID = '" + dispositionID + "'"), field);
	}

	/**
	 * Reads one metadata field of a revision by its dID.
	 */
	static String record(String dID, String field) throws Exception
	{
		return ResultSetUtils.getValue(ws.createResultSetSQL("SELECT " + field + " FROM DocMeta WHERE dID = " + dID), field);
	}

	/**
	 * Sent with every EDIT_CATEGORY_DISPOSITIONS call: no previous ID, no completion marking, no
	 * folder.
	 */
	static final String[] STEP = { "dPreviousID=", "dApplyOnlyTo=", "dIsMarkCompleteStep=0", "dIsSystemDerived=0", "dParameters=",
		"dDispReviewer=", "dFolderID=" };
	/**
	 * Sent with every CREATE_CATEGORY call: neither permanent nor vital, authored by sysadmin in
	 * RecordsGroup.
	 */
	static final String[] CATEGORY = { "dCategoryDescription=", "dDispAuthority=", "dIsPermanent=0", "dIsVital=0", "dVitalReviewer=",
		"dVitalPeriod=0", "dVitalPeriodUnits=", "xClbraAliasList=", "xClbraUserList=", "dSecurityGroup=RecordsGroup", "dDocAccount=",
		"dDocAuthor=sysadmin", "dDispositionType=", "dIsNoRevisionsCategory=0", "dIsNoDeleteCategory=0", "dSeriesID=" };

	/**
	 * Creates a category whose name is Category followed by its ID.
	 */
	static void category(String id)
	{
		ok("CREATE_CATEGORY", CATEGORY, "dCategoryID=" + id, "dCategoryName=Category " + id);
	}

	/**
	 * Reads one field of a category's row from Categories.
	 */
	static String category(String id, String field) throws Exception
	{
		return ResultSetUtils.getValue(ws.createResultSetSQL("SELECT * FROM Categories WHERE dCategoryID = '" + id + "'"), field);
	}

	/** A category's disposition list as the form sends it: the key count, the keys, then each step's values, one a line. */
	static String steps(String... rows)
	{
		// For example, steps("A|B|C|D|E|F") gives the count 6, the six key names, then A to F on
		// their own lines; each row must hold six values in key order.
		StringBuilder list = new StringBuilder("6\ndDispositionID\ndDispAction\ndDispEventTrigger\ndDispTriggerType\ndDispPeriod\ndDispPeriodUnits");
		for (String row : rows)
		{
			// Turning each bar into a newline puts one value on each line after the keys.
			list.append("\n").append(row.replace("|", "\n"));
		}
		return list.toString();
	}

	/**
	 * Passes the service name, the shared name=value fields and the call's own fields to
	 * NorraNoFilePlanTest.ok, and returns the binder it gives back.
	 */
	static DataBinder ok(String service, String[] common, String... args)
	{
		return NorraNoFilePlanTest.ok(service, common, args);
	}

	/**
	 * Passes the call to NorraNoFilePlanTest.fail and returns its message, which the tests compare
	 * whole or by prefix.
	 */
	static String fail(String service, String[] common, String... args)
	{
		return NorraNoFilePlanTest.fail(service, common, args);
	}
}
