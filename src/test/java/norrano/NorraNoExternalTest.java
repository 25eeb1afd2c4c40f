/*
 * Drives the external-source and physical-item services of a records host from start to finish,
 * and checks each result two ways: in the binder a service call returns, and by running SQL
 * straight against workspace tables such as ExtItems, ExtItemsRM, ExtItemsRS and
 * ContentRetentionSteps. All tests share one workspace, which start() opens once after it sets the
 * environment flag IsExternalRetentionManagerInstalled to "1". putBack() restores that flag and
 * the ExternalSource table when the class finishes. A test builds its data through service calls
 * in a fixed order: periods, then categories and their disposition steps, then items, then the
 * steps-table update, the events pass, approval and the run. Services are called through ok and
 * fail, which forward a shared array of common arguments followed by per-call arguments. Each test
 * uses its own IDs, so its rows do not collide with the rows of other tests in the shared
 * database.
 */
package norrano;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import zendatra.data.DataBinder;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.server.StandInHost;
import zendatra.shared.SharedObjects;

/** External sources and physical items, their zips and the external approval process, through the stand-in host's start. */
class NorraNoExternalTest
{
	/**
	 * Workspace returned by StandInHost.start. Every test uses it for direct SQL checks, and
	 * StandInScheduler.runPass uses it for scheduler passes.
	 */
	static Workspace ws;
	/**
	 * Flag value read before start() changes it, so putBack can write the same value back. It may
	 * be null if the flag was never set.
	 */
	static String m_savedSetting;
	/**
	 * ExternalSource table as it stood before the host started. Null means there was none, and
	 * putBack then empties the table instead of swapping it back.
	 */
	static DataResultSet m_savedSources;

	/** The installation here has the external retention manager (its sources); the other tests' host does not. */
	@BeforeAll
	static void start() throws Exception
	{
		// SharedObjects is reached through static calls, so anything set here outlives this class
		// unless it is put back. The old values are therefore read before anything is written.
		m_savedSetting = SharedObjects.getEnvironmentValue("IsExternalRetentionManagerInstalled");
		m_savedSources = SharedObjects.getTable("ExternalSource");
		// Set before StandInHost.start, so the host starts with the flag already in place.
		SharedObjects.putEnvironmentValue("IsExternalRetentionManagerInstalled", "1");
		// DB_CLOSE_DELAY=-1 keeps the named in-memory H2 database alive for the life of the JVM,
		// even when no connection is open. The name "external" keeps this database apart from the
		// in-memory databases of other test classes.
		ws = StandInHost.start("jdbc:h2:mem:external;DB_CLOSE_DELAY=-1");
	}

	@AfterAll
	static void putBack()
	{
		// Writes back whatever value was saved, including null.
		SharedObjects.putEnvironmentValue("IsExternalRetentionManagerInstalled", m_savedSetting);
		// With no earlier table, the rows present now are removed instead of a table being put
		// back.
		if (m_savedSources == null)
		{
			SharedObjects.getTable("ExternalSource").removeAll();
		}
		else
		{
			SharedObjects.putTable("ExternalSource", m_savedSources);
		}
	}

	@Test
	void externalItemsMadeShownAndDeletedRunRelatedContent() throws Exception
	{
		// The checked-in content item's dID becomes originalID in the link arguments below, so
		// both external items point back at this document.
		String doc = ok("CHECKIN_NEW", "dDocName=extdoc", "dDocTitle=Ext doc").getLocal("dID");
		// Link type with class PP. Both items are linked under it, and GET_RELATED_CONTENT later
		// filters by its name.
		ok("ADD_RELATED_LINK_TYPE", "dLinkClassID=PP", "dLinkTypeName=ExtSeeAlso");
		// Arguments shared by both creates, passed as the common array: source Physical, related
		// content on, and the CS document as the other end of the link.
		String[] link = { "dSource=Physical", "isRelatedContent=1", "originalSource=CS", "originalID=" + doc, "dLinkTypeName=ExtSeeAlso" };
		String one = ok("CREATE_EXTERNAL_ITEM", link, "dDocName=EXTBOX1", "dDocTitle=Box 1").getLocal("dID");
		String two = ok("CREATE_EXTERNAL_ITEM", link, "dDocName=EXTBOX2", "dDocTitle=Box 2").getLocal("dID");
		// An unknown source fails before any item is made. The message is the key followed by the
		// offending source name, in the form "!key,arg".
		assertEquals("!csExternalSourceNotFound,Nowhere", fail("CREATE_EXTERNAL_ITEM", new String[0], "dSource=Nowhere", "dDocName=X"));

		// Item two is read back; it is the one that survives the delete further down.
		DataBinder r = ok("GET_EXTERNAL_ITEM_INFO", new String[0], "dSource=Physical", "dID=" + two);
		DataResultSet types = (DataResultSet)r.getResultSet("DocInfoRelatedTypes");
		// The related-types list must contain the ExtSeeAlso type that was just added.
		assertNotNull(types.findRow(types.getFieldInfoIndex("dLinkTypeName"), "ExtSeeAlso"));
		assertEquals("1", ResultSetUtils.getValue(types, "dIsLinked"));
		// The stored related-content list of item two in ExtItemsRM holds an entry prefixed "CS:",
		// which is the link to the checked-in document.
		assertTrue(ResultSetUtils.getValue(ws.createResultSetSQL("SELECT xRelatedContentList FROM ExtItemsRM WHERE dID = " + two),
			"xRelatedContentList").contains("CS:"));

		// Deletes item one only. Its ExtItems row must vanish, and the link it held must vanish
		// with it.
		ok("DELETE_EXTERNAL_ITEM", new String[0], "dSource=Physical", "dID=" + one);
		assertTrue(ws.createResultSetSQL("SELECT * FROM ExtItems WHERE dID = " + one).isEmpty());
		// Seen from the document's side: two items were linked, one was deleted, so exactly one
		// related row remains and it is EXTBOX2.
		r = ok("GET_RELATED_CONTENT", new String[0], "dSource=CS", "dID=" + doc, "dLinkTypeName=ExtSeeAlso");
		DataResultSet related = (DataResultSet)r.getResultSet("RelatedContent");
		assertEquals(1, related.getNumRows());
		assertEquals("EXTBOX2", ResultSetUtils.getValue(related, "dDocName"));
	}

	@Test
	void sourcesAreListedAndQueriedOneByOneAndAllTogether() throws Exception
	{
		// SRC1 is in a category whose rule has two steps, DS1 and DS2.
		ok("CREATE_PERIOD", NorraNoDispositionsTest.PERIOD, "dPeriodUnits=SrcDay", "dBaseUnits=wwRmaDays", "dBaseCount=1");
		ok("CREATE_CATEGORY", NorraNoDispositionsTest.CATEGORY, "dCategoryID=SRCCAT", "dCategoryName=Sources");
		// Each pipe-separated string is one step. Its fields follow the column order of the
		// explicit lists later in this class: ID, action, event trigger, trigger type, period and
		// period units.
		ok("EDIT_CATEGORY_DISPOSITIONS", NorraNoDispositionsTest.STEP, "dCategoryID=SRCCAT", "dDispositionList=" + NorraNoDispositionsTest.steps(
			"DS1|wwRmaCutoff|wwRmaCheckin|SubjectTriggerList|0|SrcDay", "DS2|wwRmaDestroy|1|PrecedingActionTriggerList|0|SrcDay"));
		// SRC1 is vital, has a reviewer and sits in SRCCAT; SRC2 has none of these. So only SRC1
		// should show up in the vital review list and only SRC1 should receive the category's
		// steps.
		ok("CREATE_EXTERNAL_ITEM", "dSource=Physical", "dDocName=SRC1", "dDocTitle=Vital box", "xIsVital=1", "xVitalReviewer=sysadmin", "xCategoryID=SRCCAT");
		ok("CREATE_EXTERNAL_ITEM", "dSource=Physical", "dDocName=SRC2", "dDocTitle=Box");
		DataBinder r = ok("GET_EXTERNAL_SOURCES");
		// The three source lists must each report Physical on their first row. first() positions
		// each list before it is read, and the list's name is passed as the assertion message so a
		// failure shows which list was wrong.
		for (String name : new String[] { "ExternalSources", "ActiveExternalSources", "ExternalSourcesWithVitalRecords" })
		{
			r.getResultSet(name).first();
			assertEquals("Physical", ResultSetUtils.getValue(r.getResultSet(name), "sourceName"), name);
		}

		// Lists every item of the Physical source; SRC2 must be among them even though it has no
		// category.
		r = ok("GET_EXTERNAL_SOURCE_ITEMS", "dSource=Physical");
		DataResultSet items = (DataResultSet)r.getResultSet("ExternalItems");
		assertNotNull(items.findRow(items.getFieldInfoIndex("dDocName"), "SRC2"));
		// For an unknown source, the error names a query built from the source name plus
		// "QexternalItems". Here that gives NowhereQexternalItems.
		assertEquals("!csQueryNotFound,NowhereQexternalItems", fail("GET_EXTERNAL_SOURCE_ITEMS", new String[0], "dSource=Nowhere"));
		// The vital review result set is named after its source, here VitalReviewItemsPhysical.
		// SRC1 is in it and the non-vital SRC2 is not.
		r = ok("GET_EXTERNAL_VITAL_REVIEW_ITEMS", "dSource=Physical");
		DataResultSet vital = (DataResultSet)r.getResultSet("VitalReviewItemsPhysical");
		assertNotNull(vital.findRow(vital.getFieldInfoIndex("dDocName"), "SRC1"));
		assertNull(vital.findRow(vital.getFieldInfoIndex("dDocName"), "SRC2"));
		// the request's whereClause is a query in the universal syntax, its values quoted into the SQL
		r = ok("GET_EXTERNAL_VITAL_REVIEW_ITEMS", "dSource=Physical", "whereClause=dDocTitle <matches> `Vital box`");
		// Only SRC1 has the title "Vital box", so the filtered list has exactly one row.
		assertEquals(1, ((DataResultSet)r.getResultSet("VitalReviewItemsPhysical")).getNumRows());

		// The steps update gives SRC1 its rule's steps and leaves both items processed (C).
		ok("UPDATE_EXTERNAL_RETENTION_STEPS_TABLES");
		// Marking the category's items moves SRC1 to process state O. SRC2 is outside SRCCAT and
		// keeps state C.
		ok("MARK_EXTERNAL_CATEGORY_ITEMS_FOR_PROCESSING", "dCategoryID=SRCCAT");
		assertEquals("O", ResultSetUtils.getValue(ws.createResultSetSQL("SELECT dRmaProcessState FROM ExtItems WHERE dDocName = 'SRC1'"), "dRmaProcessState"));
		assertEquals("C", ResultSetUtils.getValue(ws.createResultSetSQL("SELECT dRmaProcessState FROM ExtItems WHERE dDocName = 'SRC2'"), "dRmaProcessState"));

		// The steps of a disposition on external items, deleted on every source.
		ok("DELETE_EXTERNAL_DISPOSITION_STEPS", "dDispositionID=DS1");
		// Only the rows of DS1 are removed. The rows of DS2 for the same item must remain, as the
		// next check shows.
		assertTrue(ws.createResultSetSQL("SELECT * FROM ExtItemsRS WHERE dDispositionID = 'DS1'").isEmpty());
		assertFalse(ws.createResultSetSQL("SELECT * FROM ExtItemsRS WHERE dDispositionID = 'DS2'").isEmpty());
	}

	@Test
	void externalApprovalProcessListsSchedulesAndRunsItsTasks() throws Exception
	{
		// The process list is a file under the data directory, kept between runs: a new name each run.
		String process = "Legal" + System.currentTimeMillis();
		// Registers the process under the run-unique name.
		ok("REGISTER_EXTERNAL_APPROVAL_PROCESS", "dExtProcessName=" + process, "dExtProcessDisplayName=Legal review");
		// A second registration under the same name is refused, and the error carries the name.
		assertEquals("!csRmaExtApprovalProcessAlreadyExists," + process, fail("REGISTER_EXTERNAL_APPROVAL_PROCESS", new String[0], "dExtProcessName=" + process));
		// A destroy that waits for an external approval, on three filed records.
		ok("CREATE_PERIOD", NorraNoDispositionsTest.PERIOD, "dPeriodUnits=EapDay", "dBaseUnits=wwRmaDays", "dBaseCount=1");
		ok("CREATE_CATEGORY", NorraNoDispositionsTest.CATEGORY, "dCategoryID=EAPC", "dCategoryName=External approval");
		// An explicit disposition list: the leading 7 is the column count, the next seven lines
		// are the headers, and one row of values follows. The last column, dIsExtApprovalProcess
		// set to 1, is what ties this destroy step to an external approval process.
		ok("EDIT_CATEGORY_DISPOSITIONS", NorraNoDispositionsTest.STEP, "dCategoryID=EAPC", "dDispositionList="
			+ "7\ndDispositionID\ndDispAction\ndDispEventTrigger\ndDispTriggerType\ndDispPeriod\ndDispPeriodUnits\ndIsExtApprovalProcess"
			+ "\nDEAP\nwwRmaDestroy\nwwRmaCheckin\nSubjectTriggerList\n0\nEapDay\n1");
		String one = ok("CHECKIN_NEW", "dDocName=eap1", "dDocTitle=Eap 1").getLocal("dID");
		String two = ok("CHECKIN_NEW", "dDocName=eap2", "dDocTitle=Eap 2").getLocal("dID");
		String three = ok("CHECKIN_NEW", "dDocName=eap3", "dDocTitle=Eap 3").getLocal("dID");
		// For each record, filing returns the segment ID, and that ID is what the steps-table
		// update needs. Filing must therefore come before the update.
		for (String id : new String[] { one, two, three })
		{
			String segment = ok("FILE_RECORD", "dID=" + id, "xCategoryID=EAPC", "xFolderID=").getLocal("dRmaSegmentID");
			ok("UPDATE_RETENTION_STEPS_TABLES", "dRmaSegmentID=" + segment);
		}
		// One events pass over all three filed records, after their steps exist.
		ok("PROCESS_DISPOSITION_EVENTS");

		// The request ID TEAP comes back as the batch ID of the listed disposition, and the later
		// calls use that same ID as the task ID.
		DataBinder r = ok("LIST_EXTERNAL_PROCESS_DISP_ACTIONS", "dRequestID=TEAP");
		assertEquals("TEAP", ResultSetUtils.getValue(r.getResultSet("ExternalApprovalDispList"), "dBatchID"));
		// With isGetAllItemsForTheTask=1, all three filed records are returned for the task.
		r = ok("LIST_EXTERNAL_PROCESS_ITEMS_FOR_DISP_ACTIONS", "dTaskID=TEAP", "dDispositionID=DEAP", "isGetAllItemsForTheTask=1");
		assertEquals(3, ((DataResultSet)r.getResultSet("RecordList")).getNumRows());
		// Three step rows, one per record, carry batch TEAP with a positive dCounter.
		assertEquals(3, ((DataResultSet)ws.createResultSetSQL("SELECT dCounter FROM ContentRetentionSteps WHERE dBatchID = 'TEAP' AND dCounter > 0")).getNumRows());
		// An empty dDispositionID is treated as missing, and the error names that parameter.
		assertEquals("!csRmaParameterMissing,dDispositionID", fail("LIST_EXTERNAL_PROCESS_ITEMS_FOR_DISP_ACTIONS", new String[0], "dTaskID=TEAP", "dDispositionID="));

		// The external process approves items 1 and 2 of the task, not 3.
		DataResultSet selection = new DataResultSet(new String[] { "dSectionName", "dSource", "dIsApproveAllForSection", "dMarkedForApproval", "dNotMarkedForApproval" });
		selection.addRowWithList(java.util.Arrays.asList("RecordList", "CS", "0", "1-2", "3"));
		Properties schedule = new Properties();
		// Properties carries the plain arguments for NorraNoToolsTest.post, which sends the
		// selection as the result set ApprovedItemsInfoList.
		schedule.putAll(java.util.Map.of("dExtProcessName", process, "dTaskID", "TEAP", "dDispositionID", "DEAP"));
		// The scheduled task's own ID comes back in dTaskID. It differs from TEAP and is the ID
		// used in every later lookup.
		String task = NorraNoToolsTest.post("SCHEDULE_SELECTED_ITEMS_DISP_ACTION_APPROVED_BY_EAP", schedule, "ApprovedItemsInfoList", selection).getLocal("dTaskID");
		r = ok("GET_NEW_EAP_TASKS", "dExtProcessName=" + process);
		DataResultSet tasks = (DataResultSet)r.getResultSet("newTasksList");
		assertNotNull(tasks.findRow(tasks.getFieldInfoIndex("dTaskID"), task));
		// The task has not run yet, so it is listed as not completed.
		assertEquals("false", ResultSetUtils.getValue(tasks, "isTaskCompleted"));

		// A pass of the host's scheduler runs the task: no error, the two selected records' steps approved.
		zendatra.server.StandInScheduler.runPass(ws);
		// The scheduler pass writes a history row for the task, and its dOutData must report
		// hasError=false.
		assertTrue(ResultSetUtils.getValue(ws.createResultSetSQL("SELECT dOutData FROM ScheduledTasksHistory WHERE dTaskID = '" + task + "'"), "dOutData")
			.contains("hasError=false"));
		// Exactly two DEAP steps are approved (state A), matching the 1-2 selection; the step of
		// eap3 is left as it was.
		assertEquals(2, ((DataResultSet)ws.createResultSetSQL("SELECT dID FROM ContentRetentionSteps WHERE dDispositionID = 'DEAP' AND dActionState = 'A'")).getNumRows());
		// Running the approved dispositions destroys eap1 and eap2, so their Revisions rows are
		// gone while eap3 keeps its rows.
		ok("RUN_APPROVED_DISPOSITIONS");
		assertTrue(ws.createResultSetSQL("SELECT * FROM Revisions WHERE dDocName IN ('eap1', 'eap2')").isEmpty());
		assertFalse(ws.createResultSetSQL("SELECT * FROM Revisions WHERE dDocName = 'eap3'").isEmpty());
		// markTaskOld=1 reports the task completed and also drops it from the list of new tasks,
		// as the next lookup checks.
		r = ok("CHECK_EAP_TASK_STATUS", "dTaskID=" + task, "markTaskOld=1");
		assertEquals("true", r.getLocal("isTaskCompleted"));
		tasks = (DataResultSet)ok("GET_NEW_EAP_TASKS", "dExtProcessName=" + process).getResultSet("newTasksList");
		assertNull(tasks.findRow(tasks.getFieldInfoIndex("dTaskID"), task));
		// An unknown task ID fails, and the error carries that ID.
		assertEquals("!csRmaTaskIdNotExist,nope", fail("CHECK_EAP_TASK_STATUS", new String[0], "dTaskID=nope"));
	}

	@Test
	void aPhysicalItemsPendingStepIsListedScheduledApprovedByTheExternalApprovalTaskAndRun() throws Exception
	{
		String process = "Boxes" + System.currentTimeMillis();
		ok("REGISTER_EXTERNAL_APPROVAL_PROCESS", "dExtProcessName=" + process, "dExtProcessDisplayName=Box review");
		ok("CREATE_PERIOD", NorraNoDispositionsTest.PERIOD, "dPeriodUnits=XEapDay", "dBaseUnits=wwRmaDays", "dBaseCount=1");
		ok("CREATE_CATEGORY", NorraNoDispositionsTest.CATEGORY, "dCategoryID=XEAPC", "dCategoryName=Box approval");
		ok("EDIT_CATEGORY_DISPOSITIONS", NorraNoDispositionsTest.STEP, "dCategoryID=XEAPC", "dDispositionList="
			+ "7\ndDispositionID\ndDispAction\ndDispEventTrigger\ndDispTriggerType\ndDispPeriod\ndDispPeriodUnits\ndIsExtApprovalProcess"
			+ "\nDXEAP\nwwRmaDestroy\nwwRmaCheckin\nSubjectTriggerList\n0\nXEapDay\n1");
		// The physical item takes its steps through the external steps update and the external
		// events pass, with no filing call.
		String box = ok("CREATE_EXTERNAL_ITEM", "dSource=Physical", "dDocName=XEAPBOX", "dDocTitle=Box for review", "xCategoryID=XEAPC").getLocal("dID");
		ok("UPDATE_EXTERNAL_RETENTION_STEPS_TABLES");
		ok("PROCESS_EXTERNAL_DISPOSITION_EVENTS");

		DataResultSet disps = (DataResultSet)ok("LIST_EXTERNAL_PROCESS_DISP_ACTIONS", "dRequestID=TXEAP").getResultSet("ExternalApprovalDispList");
		// findValue finds the row whose dDispositionID is DXEAP and reads its dBatchID, which must
		// equal the request ID.
		assertEquals("TXEAP", ResultSetUtils.findValue(disps, "dDispositionID", "DXEAP", "dBatchID"));
		// Without isGetAllItemsForTheTask, the box is still listed, and its dSource is Physical.
		DataBinder r = ok("LIST_EXTERNAL_PROCESS_ITEMS_FOR_DISP_ACTIONS", "dTaskID=TXEAP", "dDispositionID=DXEAP");
		assertEquals("Physical", ResultSetUtils.findValue((DataResultSet)r.getResultSet("RecordList"), "dDocName", "XEAPBOX", "dSource"));
		// isApproveAllItems=1 approves every item of the task with no selection table, so a plain
		// call is enough here.
		ok("SCHEDULE_SELECTED_ITEMS_DISP_ACTION_APPROVED_BY_EAP", "dExtProcessName=" + process, "dTaskID=TXEAP", "dDispositionID=DXEAP", "isApproveAllItems=1");
		zendatra.server.StandInScheduler.runPass(ws);
		// After the scheduler pass the box's step is approved (A); running the approved external
		// dispositions then completes it (C).
		assertEquals("A", ResultSetUtils.getValue(ws.createResultSetSQL("SELECT dActionState FROM ExtItemsRS WHERE dDispositionID = 'DXEAP' AND dID = " + box), "dActionState"));
		ok("RUN_APPROVED_EXTERNAL_DISPOSITIONS", "dSource=Physical");
		assertEquals("C", ResultSetUtils.getValue(ws.createResultSetSQL("SELECT dActionState FROM ExtItemsRS WHERE dDispositionID = 'DXEAP' AND dID = " + box), "dActionState"));
	}

	@Test
	void aPhysicalItemInACategoryWithARuleGetsItsStepsIsPendingApprovedAndDestroyed() throws Exception
	{
		ok("CREATE_PERIOD", NorraNoDispositionsTest.PERIOD, "dPeriodUnits=XDay", "dBaseUnits=wwRmaDays", "dBaseCount=1");
		ok("CREATE_CATEGORY", NorraNoDispositionsTest.CATEGORY, "dCategoryID=XD", "dCategoryName=Physical destroy");
		// One destroy step, XD1, with period 0, so it is due as soon as the events pass runs.
		ok("EDIT_CATEGORY_DISPOSITIONS", NorraNoDispositionsTest.STEP, "dCategoryID=XD", "dDispositionList="
			+ NorraNoDispositionsTest.steps("XD1|wwRmaDestroy|wwRmaCheckin|SubjectTriggerList|0|XDay"));
		// A second category whose destroy step says scrub.
		ok("CREATE_CATEGORY", NorraNoDispositionsTest.CATEGORY, "dCategoryID=XS", "dCategoryName=Physical scrub");
		// Same layout as an explicit list, with dParameters as the seventh column. That column
		// holds isScrub=1 for step XS1.
		ok("EDIT_CATEGORY_DISPOSITIONS", NorraNoDispositionsTest.STEP, "dCategoryID=XS", "dDispositionList=7\ndDispositionID\ndDispAction"
			+ "\ndDispEventTrigger\ndDispTriggerType\ndDispPeriod\ndDispPeriodUnits\ndParameters\nXS1\nwwRmaDestroy\nwwRmaCheckin\nSubjectTriggerList\n0\nXDay\nisScrub=1");
		// XBOX gets step XD1 and XSBOX gets step XS1; both are due at once.
		String id = ok("CREATE_EXTERNAL_ITEM", "dSource=Physical", "dDocName=XBOX", "dDocTitle=Box to destroy", "xCategoryID=XD").getLocal("dID");
		String scrubbed = ok("CREATE_EXTERNAL_ITEM", "dSource=Physical", "dDocName=XSBOX", "dDocTitle=Box to scrub", "xCategoryID=XS").getLocal("dID");
		// A box in a frozen folder is not obtainable: the events pass leaves its step and stamps it with the pass's date, the others' are made pending.
		ok("CREATE_FOLDER", NorraNoFilePlanTest.FOLDER, "dFolderID=XDF", "dFolderName=Held", "dParentID=", "dCategoryID=XD");
		// Held box filed in XDF, which is frozen after the box exists.
		String held = ok("CREATE_EXTERNAL_ITEM", "dSource=Physical", "dDocName=XHBOX", "dDocTitle=Held box", "xCategoryID=XD", "xFolderID=XDF").getLocal("dID");
		ok("CREATE_FREEZE_REASON", NorraNoFreezesTest.REASON, "dFreezeID=XDH");
		ok("FREEZE_FOLDER", "dFolderID=XDF", "dFreezeID=XDH", "dFreezeReason=Case", "dIsFrozen=1");
		// Refreshes the held box's derived metadata after the freeze and before its steps are
		// built.
		ok("UPDATE_EXTERNAL_ITEM_DERIVED_METADATA", "dSource=Physical", "dID=" + held);
		ok("UPDATE_EXTERNAL_RETENTION_STEPS_TABLES");
		// Right after the steps update, the step exists in state N and the item's process state is
		// C.
		assertEquals("N", xstep(id, "dActionState"));
		assertEquals("C", ResultSetUtils.getValue(ws.createResultSetSQL("SELECT dRmaProcessState FROM ExtItems WHERE dID = " + id), "dRmaProcessState"));
		// Time taken just before the events pass. The held box's dLastModifiedDate must not be
		// earlier than it, which proves the pass stamped it.
		java.util.Date pass = new java.util.Date();
		ok("PROCESS_EXTERNAL_DISPOSITION_EVENTS");
		assertEquals("N", xstep(held, "dActionState"));
		assertFalse(ws.createResultSetSQL("SELECT dLastModifiedDate FROM ExtItems WHERE dID = " + held).getDateValueByName("dLastModifiedDate").before(pass));
		DataResultSet pending = (DataResultSet)ok("GET_PENDING_EXTERNAL_DISPOSITIONS", "dSource=Physical").getResultSet("PendingExternalItems");
		// The pending list shows XBOX with the destroy action.
		assertEquals("wwRmaDestroy", ResultSetUtils.findValue(pending, "dID", id, "dDispAction"));
		// Both dispositions are approved, so both boxes go into the single run below.
		ok("APPROVE_EXTERNAL_DISPOSITION", "dSource=Physical", "dDispositionID=XD1");
		ok("APPROVE_EXTERNAL_DISPOSITION", "dSource=Physical", "dDispositionID=XS1");
		assertEquals("A", xstep(id, "dActionState"));
		// One run: the destroy deletes its box, the one that says scrub marks its box destroyed and completes the step.
		ok("RUN_APPROVED_EXTERNAL_DISPOSITIONS", "dSource=Physical");
		// The plain destroy removes the ExtItems row of XBOX outright.
		assertTrue(ws.createResultSetSQL("SELECT dID FROM ExtItems WHERE dID = " + id).isEmpty());
		// The scrub step is completed (C), and XSBOX keeps its row but now has a destroy date in
		// ExtItemsRM.
		assertEquals("C", ResultSetUtils.getValue(ws.createResultSetSQL("SELECT dActionState FROM ExtItemsRS WHERE dDispositionID = 'XS1' AND dID = " + scrubbed), "dActionState"));
		assertNotNull(ws.createResultSetSQL("SELECT xRecordDestroyDate FROM ExtItemsRM WHERE dID = " + scrubbed).getDateValueByName("xRecordDestroyDate"));
	}

	/**
	 * Reads one column of the XD1 step row for the given item. The id is placed in the SQL
	 * unquoted, because dID is compared as a number.
	 */
	static String xstep(String id, String field) throws Exception
	{
		return ResultSetUtils.getValue(ws.createResultSetSQL("SELECT " + field + " FROM ExtItemsRS WHERE dDispositionID = 'XD1' AND dID = " + id), field);
	}

	@Test
	void aBoxInTwoFoldersIsKeptOutOfTheFirstWhileTheOthersCategoryHoldsItLongerThenDestroyed() throws Exception
	{
		ok("CREATE_PERIOD", NorraNoDispositionsTest.PERIOD, "dPeriodUnits=TDay", "dBaseUnits=wwRmaDays", "dBaseCount=1");
		// Builds two parallel setups, 7 and 8. Each gets a category TCn, a folder TFn in it, and a
		// destroy step TXn with isDestroy=1. The TX7 period is 0 and the TX8 period is 5 TDay,
		// which is 5 days, so TX8 falls due later.
		for (String n : new String[] { "7", "8" })
		{
			ok("CREATE_CATEGORY", NorraNoDispositionsTest.CATEGORY, "dCategoryID=TC" + n, "dCategoryName=Two " + n);
			ok("CREATE_FOLDER", NorraNoFilePlanTest.FOLDER, "dFolderID=TF" + n, "dFolderName=Two " + n, "dParentID=", "dCategoryID=TC" + n);
			ok("EDIT_CATEGORY_DISPOSITIONS", NorraNoDispositionsTest.STEP, "dCategoryID=TC" + n, "dDispositionList=7\ndDispositionID\ndDispAction"
				+ "\ndDispEventTrigger\ndDispTriggerType\ndDispPeriod\ndDispPeriodUnits\ndParameters\nTX" + n
				+ "\nwwRmaDestroy\nwwRmaCheckin\nSubjectTriggerList\n" + (n.equals("7") ? "0" : "5") + "\nTDay\nisDestroy=1");
		}
		// A second folder in TC7, so the box has two folders whose category is TC7.
		ok("CREATE_FOLDER", NorraNoFilePlanTest.FOLDER, "dFolderID=TF7B", "dFolderName=Two 7B", "dParentID=", "dCategoryID=TC7");
		// Made long ago, the box has both folders' steps due, TX8's later: TX7's destroy unlinks it from TF7 and TF7B, TX8's destroys it.
		String box = ok("CREATE_EXTERNAL_ITEM", "dSource=Physical", "dDocName=TWOF", "dDocTitle=Two folders", "xFolderID=TF7, TF7B, TF8",
			"dCreateDate=2020-01-01 00:00:00").getLocal("dID");
		// A box in a file plan that a permanent category shares: TX7 is kept from it, its own step completed.
		ok("CREATE_CATEGORY", NorraNoDispositionsTest.CATEGORY, "dCategoryID=TCP", "dCategoryName=Two kept", "dIsPermanent=1");
		// File plan folder whose own category is TC7, with TCP (permanent) also listed in its
		// dCategories.
		ok("CREATE_FOLDER", NorraNoFilePlanTest.FOLDER, "dFolderID=TFP", "dFolderName=Two plan", "dParentID=", "dCategoryID=TC7", "dIsFilePlan=Y",
			"dFilePlanType=F", "dCategories=TC7, TCP");
		String kept = ok("CREATE_EXTERNAL_ITEM", "dSource=Physical", "dDocName=TWOP", "dDocTitle=Plan", "xFolderID=TFP",
			"dCreateDate=2020-01-01 00:00:00").getLocal("dID");
		// Steps are built and events processed once; then only TX7 is approved and run.
		ok("UPDATE_EXTERNAL_RETENTION_STEPS_TABLES");
		ok("PROCESS_EXTERNAL_DISPOSITION_EVENTS");
		ok("APPROVE_EXTERNAL_DISPOSITION", "dSource=Physical", "dDispositionID=TX7");
		ok("RUN_APPROVED_EXTERNAL_DISPOSITIONS", "dSource=Physical");
		// After TX7 runs, the box's folder list is reduced to TF8 alone: TF7 and TF7B are dropped
		// and the box remains.
		assertEquals("TF8", ResultSetUtils.getValue(ws.createResultSetSQL("SELECT xFolderID FROM ExtItemsRM WHERE dID = " + box), "xFolderID"));
		// The box in the shared file plan is not destroyed, but its TX7 step is still marked
		// completed.
		assertEquals("C", ResultSetUtils.getValue(ws.createResultSetSQL("SELECT dActionState FROM ExtItemsRS WHERE dDispositionID = 'TX7' AND dID = " + kept), "dActionState"));
		// The second approval and run, of TX8, deletes the box's row.
		ok("APPROVE_EXTERNAL_DISPOSITION", "dSource=Physical", "dDispositionID=TX8");
		ok("RUN_APPROVED_EXTERNAL_DISPOSITIONS", "dSource=Physical");
		assertTrue(ws.createResultSetSQL("SELECT dID FROM ExtItems WHERE dID = " + box).isEmpty());
	}

	@Test
	void aFoldersDestroyKeepsTheFolderWhileItHoldsABox() throws Exception
	{
		ok("CREATE_PERIOD", NorraNoDispositionsTest.PERIOD, "dPeriodUnits=KDay", "dBaseUnits=wwRmaDays", "dBaseCount=1");
		ok("CREATE_CATEGORY", NorraNoDispositionsTest.CATEGORY, "dCategoryID=KC", "dCategoryName=Kept folder");
		ok("EDIT_CATEGORY_DISPOSITIONS", NorraNoDispositionsTest.STEP, "dCategoryID=KC", "dDispositionList="
			+ NorraNoDispositionsTest.steps("KX|wwRmaDestroy|wwRmaCheckin|SubjectTriggerList|0|KDay"));
		ok("CREATE_FOLDER", NorraNoFilePlanTest.FOLDER, "dFolderID=KF", "dFolderName=Kept", "dParentID=", "dCategoryID=KC");
		// a file filed in the folder through its box, which the folder's map of items holds (no content item of the folder)
		String box = ok("CREATE_EXTERNAL_ITEM", "dSource=Physical", "dDocName=KBOX", "dDocTitle=Box in the folder", "xFolderID=KF",
			"dPermChildCount=1").getLocal("dID");
		ok("CREATE_EXTERNAL_ITEM", "dSource=Physical", "dDocName=KFILE", "dDocTitle=File in the box", "dPermContainer=" + box);
		// Sets the box's derived folder to KF. Through this, the folder's map of items holds the
		// box even though the folder has no content item of its own.
		ok("EDIT_EXTERNAL_RECORD_DERIVED_METADATA", "dSource=Physical", "dID=" + box, "xDerivedFolderID=KF");
		// Clears all of the folder's trigger dates before its steps are built.
		ok("EDIT_FOLDER_TRIGGER_DATES", "dRecordExpirationDate=", "dRecordCancelledDate=", "dRecordRescindedDate=", "dRecordSupersededDate=",
			"dRecordObsoleteDate=", "dFolderID=KF");
		// The folder's segment ID is read from Folders, and it is used to rebuild that folder's
		// steps.
		ok("UPDATE_RETENTION_STEPS_TABLES", "dRmaSegmentID="
			+ ResultSetUtils.getValue(ws.createResultSetSQL("SELECT dRmaSegmentID FROM Folders WHERE dFolderID = 'KF'"), "dRmaSegmentID"));
		ok("PROCESS_DISPOSITION_EVENTS");
		// Approves the folder's step KX for folder KF by ID list, passing isDestroy=1 as the step
		// parameters.
		ok("APPROVE_DISPOSITIONS_BY_ID_LIST", "listItems=1", "selectedSrcList=", "extraParameters=", "selectedFolderDispIdList=KX", "selectedFolderList=KF",
			"parentRedirectID=KF", "dParameters=isDestroy=1");
		ok("RUN_APPROVED_DISPOSITIONS");
		// The run leaves the folder's step approved (A) rather than completed, and the Folders row
		// stays, because the folder still holds the box.
		assertEquals("A", ResultSetUtils.getValue(ws.createResultSetSQL("SELECT dActionState FROM FoldersRetentionSteps WHERE dFolderID = 'KF'"), "dActionState"));
		assertFalse(ws.createResultSetSQL("SELECT dFolderID FROM Folders WHERE dFolderID = 'KF'").isEmpty());
	}

	@Test
	void approvingABoxsStepApprovesTheStepsOfTheItemsItHolds() throws Exception
	{
		// XMonth is 30 base days, so XC1 falls due 30 days after its trigger.
		ok("CREATE_PERIOD", NorraNoDispositionsTest.PERIOD, "dPeriodUnits=XMonth", "dBaseUnits=wwRmaDays", "dBaseCount=30");
		ok("CREATE_CATEGORY", NorraNoDispositionsTest.CATEGORY, "dCategoryID=XC", "dCategoryName=Boxes and files");
		ok("EDIT_CATEGORY_DISPOSITIONS", NorraNoDispositionsTest.STEP, "dCategoryID=XC", "dDispositionList="
			+ NorraNoDispositionsTest.steps("XC1|wwRmaDestroy|wwRmaCheckin|SubjectTriggerList|1|XMonth"));
		// The box is due (made long ago), the file it holds not yet.
		String box = ok("CREATE_EXTERNAL_ITEM", "dSource=Physical", "dDocName=XCBOX", "dDocTitle=Old box", "xCategoryID=XC", "dCreateDate=2020-01-01 00:00:00").getLocal("dID");
		// The file is new and is held by the box through dPermContainer.
		String file = ok("CREATE_EXTERNAL_ITEM", "dSource=Physical", "dDocName=XCFILE", "dDocTitle=File in it", "xCategoryID=XC", "dPermContainer=" + box).getLocal("dID");
		ok("UPDATE_EXTERNAL_RETENTION_STEPS_TABLES");
		ok("PROCESS_EXTERNAL_DISPOSITION_EVENTS");
		// After the events pass the file's own step is still N, because it is not yet due.
		assertEquals("N", ResultSetUtils.getValue(ws.createResultSetSQL("SELECT dActionState FROM ExtItemsRS WHERE dDispositionID = 'XC1' AND dID = " + file), "dActionState"));
		ok("APPROVE_EXTERNAL_DISPOSITION", "dSource=Physical", "dDispositionID=XC1");
		// Approving XC1 moves both rows to A: the box's and the file's, although the file was not
		// yet due.
		DataResultSet steps = (DataResultSet)ws.createResultSetSQL("SELECT dID, dActionState FROM ExtItemsRS WHERE dDispositionID = 'XC1' ORDER BY dID");
		assertEquals("A", ResultSetUtils.findValue(steps, "dID", box, "dActionState"));
		assertEquals("A", ResultSetUtils.findValue(steps, "dID", file, "dActionState"));
	}

	@Test
	void aFilePlanWithPhysicalItemsIsBrowsedAndFrozen() throws Exception
	{
		// Category made with NorraNoFilePlanTest.CATEGORY and an empty series.
		ok("CREATE_CATEGORY", NorraNoFilePlanTest.CATEGORY, "dCategoryID=XB", "dCategoryName=Browse", "dSeriesID=");
		ok("CREATE_FOLDER", NorraNoFilePlanTest.FOLDER, "dFolderID=XBF", "dFolderName=Shelf", "dParentID=", "dCategoryID=XB");
		String box = ok("CREATE_EXTERNAL_ITEM", "dSource=Physical", "dDocName=XBROWSE", "dDocTitle=Filed box", "xCategoryID=XB", "xFolderID=XBF").getLocal("dID");
		ok("CREATE_EXTERNAL_ITEM", "dSource=Physical", "dDocName=XLOOSE", "dDocTitle=Loose box", "xCategoryID=XB").getLocal("dID");
		// Browsing the folder lists the filed box, with Physical as its content source.
		DataResultSet content = (DataResultSet)ok("BROWSE_FOLDER_FORM", "dFolderID=XBF").getResultSet("CONTENT");
		assertEquals("Physical", ResultSetUtils.findValue(content, "dDocName", "XBROWSE", "DCONTENTSOURCE"));
		// Browsing the category lists the loose box but not the filed one, which is shown only
		// under its folder.
		content = (DataResultSet)ok("BROWSE_CATEGORY_FORM", "dCategoryID=XB").getResultSet("CONTENT");
		assertNotNull(content.findRow(content.getFieldInfoIndex("dDocName"), "XLOOSE"));
		assertNull(content.findRow(content.getFieldInfoIndex("dDocName"), "XBROWSE"));
		ok("CREATE_FREEZE_REASON", NorraNoFreezesTest.REASON, "dFreezeID=XH");
		ok("FREEZE_FOLDER", "dFolderID=XBF", "dFreezeID=XH", "dFreezeReason=Case", "dIsFrozen=1");
		// With no failed freeze present, isFreezeFailedPresent is not set at all, so it reads as
		// null.
		assertNull(ok("NOTIFY_FAILED_FREEZES").getLocal("isFreezeFailedPresent"));
		// The frozen-item step of a box whose freeze failed, as the external retention manager writes it (no service here does).
		ws.executeSQL("INSERT INTO ExtItemsRS (dDispositionID, dID, dDispAction, dActionState) VALUES ('frozenitem', " + box + ", 'frozenitem', 'E')");
		// After the row in state E is inserted, the same call sets isFreezeFailedPresent to "1".
		assertEquals("1", ok("NOTIFY_FAILED_FREEZES").getLocal("isFreezeFailedPresent"));
	}

	@Test
	void containedItemsDeriveTheirContainersMetadataFreezesAndAreSearched() throws Exception
	{
		// The box carries a category, vital fields and freeze fields, and dPermChildCount=1 for
		// the file created next.
		String box = ok("CREATE_EXTERNAL_ITEM", "dSource=Physical", "dDocName=DBOX", "dDocTitle=Derived box", "xCategoryID=DCAT", "xIsVital=1",
			"xVitalReviewer=sysadmin", "xVitalPeriod=2", "xVitalPeriodUnits=Years", "xIsFrozen=1", "xFreezeID=Lawsuit", "xFreezeReason=Case", "dPermChildCount=1").getLocal("dID");
		String file = ok("CREATE_EXTERNAL_ITEM", "dSource=Physical", "dDocName=DFILE", "dDocTitle=Derived file", "dPermContainer=" + box).getLocal("dID");
		// The box is updated first, then the file. The file's result reports DCAT, the box's
		// category, as its derived category.
		ok("UPDATE_EXTERNAL_ITEM_DERIVED_METADATA", "dSource=Physical", "dID=" + box);
		DataBinder r = ok("UPDATE_EXTERNAL_ITEM_DERIVED_METADATA", "dSource=Physical", "dID=" + file);
		assertEquals("DCAT", r.getLocal("xDerivedCategoryID"));
		ResultSet rm = ws.createResultSetSQL("SELECT * FROM ExtItemsRM WHERE dID = " + file);
		// The vital flag and reviewer also reach the file's ExtItemsRM row as derived values.
		assertEquals("1", ResultSetUtils.getValue(rm, "xDerivedIsVital"));
		assertEquals("sysadmin", ResultSetUtils.getValue(rm, "xDerivedVitalReviewer"));
		// The box's edit (a new derived category) passes its metadata down to what it holds, one level below it, and to nothing else.
		String outside = ok("CREATE_EXTERNAL_ITEM", "dSource=Physical", "dDocName=DOUT", "dDocTitle=Outside", "xCategoryID=DCAT").getLocal("dID");
		ok("EDIT_EXTERNAL_RECORD_DERIVED_METADATA", "dSource=Physical", "dID=" + box, "xDerivedCategoryID=DCAT2", "xFreezeID=Lawsuit");
		// The file sits one level below the box (dDepth 1) and takes the new derived category
		// DCAT2.
		assertEquals("1", ResultSetUtils.getValue(ws.createResultSetSQL("SELECT dDepth FROM ExtItems WHERE dID = " + file), "dDepth"));
		assertEquals("DCAT2", ResultSetUtils.getValue(ws.createResultSetSQL("SELECT xDerivedCategoryID FROM ExtItemsRM WHERE dID = " + file), "xDerivedCategoryID"));
		assertEquals("", ResultSetUtils.getValue(ws.createResultSetSQL("SELECT xDerivedCategoryID FROM ExtItemsRM WHERE dID = " + outside), "xDerivedCategoryID"));

		// The container's freeze (its freeze fields, mapped by INITIALIZE_FREEZE_MAP) is the contained item's too.
		ok("INITIALIZE_FREEZE_MAP");
		r = ok("GET_EXTERNAL_ITEM_FREEZE_REASONS", "dSource=Physical", "dID=" + file);
		// Read for the file, the container's freeze reasons carry the box's freeze ID, Lawsuit.
		assertEquals("Lawsuit", ResultSetUtils.getValue(r.getResultSet("ContainerFreezeReasons"), "dFreezeID"));

		// The box and what it holds (at any depth) take a processing state.
		String inner = ok("CREATE_EXTERNAL_ITEM", "dSource=Physical", "dDocName=DINNER", "dDocTitle=Inner", "dActualContainer=" + file).getLocal("dID");
		// One edit on the box sets state P on the box, the file and the inner item.
		ok("EDIT_EXTERNAL_CONTAINED_WITHIN_ITEMS", "dSource=Physical", "dID=" + box, "dRmaProcessState=P");
		// Three rows, one each for the box, the file and the inner item.
		assertEquals(3, ((DataResultSet)ws.createResultSetSQL("SELECT dID FROM ExtItems WHERE dRmaProcessState = 'P' AND dID IN (" + box + ", " + file + ", " + inner + ")")).getNumRows());

		// The trailing % matches both titles that begin with "Derived", the box and the file, so
		// there are two rows.
		r = ok("GET_EXTERNAL_ITEM_SEARCH_RESULTS", "dSource=Physical", "dDocTitle=Derived%");
		assertEquals(2, ((DataResultSet)r.getResultSet("ExternalItemSearchResults")).getNumRows());
		// An unknown source fails here as well, naming the source.
		assertEquals("!csExternalSourceNotFound,Nowhere", fail("GET_EXTERNAL_ITEM_SEARCH_RESULTS", new String[0], "dSource=Nowhere"));
	}

	@Test
	void failedDispositionsOfExternalItemsAreListedOnEverySourceAndOnPhysical() throws Exception
	{
		// A custom destroy whose parameters do not evaluate: the steps of two boxes fail when the approved dispositions run.
		ok("CREATE_DISPOSITION_ACTION", "dActionID=XShred", "dActionName=XShred", "dActionService=wwRmaDestroy", "dLocalParameters=<$broken",
			"dNotify=0", "dDoExport=0");
		ok("CREATE_PERIOD", NorraNoDispositionsTest.PERIOD, "dPeriodUnits=XFail", "dBaseUnits=wwRmaDays", "dBaseCount=1");
		ok("CREATE_CATEGORY", NorraNoDispositionsTest.CATEGORY, "dCategoryID=XFL", "dCategoryName=Physical failing");
		// Step DFAIL uses the custom XShred action instead of a built-in one.
		ok("EDIT_CATEGORY_DISPOSITIONS", NorraNoDispositionsTest.STEP, "dCategoryID=XFL", "dDispositionList="
			+ NorraNoDispositionsTest.steps("DFAIL|XShred|wwRmaCheckin|SubjectTriggerList|0|XFail"));
		String one = ok("CREATE_EXTERNAL_ITEM", "dSource=Physical", "dDocName=XFAIL1", "dDocTitle=Fails", "xCategoryID=XFL").getLocal("dID");
		String two = ok("CREATE_EXTERNAL_ITEM", "dSource=Physical", "dDocName=XFAIL2", "dDocTitle=Fails", "xCategoryID=XFL").getLocal("dID");
		ok("UPDATE_EXTERNAL_RETENTION_STEPS_TABLES");
		ok("PROCESS_EXTERNAL_DISPOSITION_EVENTS");
		ok("APPROVE_EXTERNAL_DISPOSITION", "dSource=Physical", "dDispositionID=DFAIL");
		ok("RUN_APPROVED_EXTERNAL_DISPOSITIONS", "dSource=Physical");
		// Both services are given the same arguments and must report the same two failures. The
		// service name is passed as the assertion message.
		for (String service : new String[] { "GET_FAILED_EXTERNAL_ITEMS", "GET_FAILED_PHYSICAL_ITEMS" })
		{
			DataBinder r = ok(service, "showDispStatus=1", "resultName=FailedExternalItems");
			assertEquals("2", r.getLocal("NumOfFailedDisp"), service);
			// dIDList is comma-separated. Comparing it as a set makes the check independent of the
			// order of the IDs.
			assertEquals(java.util.Set.of(one, two), java.util.Set.of(r.getLocal("dIDList").split(",")), service);
		}
	}

	/**
	 * JUnit creates the TempDir path fresh for this test; it serves as the user's file-system
	 * workspace further down.
	 */
	@Test
	void zipsOfExternalItemsAreListedDownloadedAndDeleted(@org.junit.jupiter.api.io.TempDir java.nio.file.Path workspace) throws Exception
	{
		// An approved archive of two boxes: the approval step completes, then the archive step writes a zip per box.
		ok("CREATE_PERIOD", NorraNoDispositionsTest.PERIOD, "dPeriodUnits=ZDay", "dBaseUnits=wwRmaDays", "dBaseCount=1");
		ok("CREATE_CATEGORY", NorraNoDispositionsTest.CATEGORY, "dCategoryID=ZC", "dCategoryName=Archived boxes");
		// Step ZA archives the items. The step that follows it is found below through its
		// dPreviousID.
		ok("EDIT_CATEGORY_DISPOSITIONS", NorraNoDispositionsTest.STEP, "dCategoryID=ZC", "dDispositionList="
			+ NorraNoDispositionsTest.steps("ZA|wwRmaArchive|wwRmaCheckin|SubjectTriggerList|0|ZDay"));
		for (String n : new String[] { "1", "2" })
		{
			ok("CREATE_EXTERNAL_ITEM", "dSource=Physical", "dDocName=ZBOX" + n, "dDocTitle=Box " + n, "xCategoryID=ZC");
		}
		ok("UPDATE_EXTERNAL_RETENTION_STEPS_TABLES");
		ok("PROCESS_EXTERNAL_DISPOSITION_EVENTS");
		ok("APPROVE_EXTERNAL_DISPOSITION", "dSource=Physical", "dDispositionID=ZA");
		ok("RUN_APPROVED_EXTERNAL_DISPOSITIONS", "dSource=Physical");
		// The step following ZA is found through its dPreviousID. Its ID names the zips and is
		// approved in the second round.
		String disp = ResultSetUtils.getValue(ws.createResultSetSQL("SELECT dDispositionID FROM ExtItemsRS WHERE dPreviousID = 'ZA'"), "dDispositionID");
		ok("PROCESS_EXTERNAL_DISPOSITION_EVENTS");
		ok("APPROVE_EXTERNAL_DISPOSITION", "dSource=Physical", "dDispositionID=" + disp);
		ok("RUN_APPROVED_EXTERNAL_DISPOSITIONS", "dSource=Physical");
		// Two boxes times two steps gives four rows, all completed.
		assertEquals(4, ((DataResultSet)ws.createResultSetSQL("SELECT dID FROM ExtItemsRS WHERE dDispositionID IN ('ZA', '" + disp + "') AND dActionState = 'C'")).getNumRows());
		// Directory where the archive zips are expected to be written, under the app data
		// directory.
		java.nio.file.Path dir = java.nio.file.Paths.get(zendatra.server.DirectoryLocator.getAppDataDirectory(), "externalretentionmanager", "archive");
		// Zip names have the form Physical_<disposition>_<n>. Here n is 1 or 2, and the .zip
		// extension is added by the services.
		String zip = "Physical_" + disp + "_";

		// One zip per box, so two zips for this disposition.
		DataBinder r = ok("GET_EXTERNAL_ZIPS_LIST", "dSource=Physical", "dDispositionID=" + disp);
		assertEquals("2", r.getLocal("numOfZips"));
		r = ok("GET_ALL_EXTERNAL_ITEMS_IN_ALL_ZIPS");
		assertEquals(2, ((DataResultSet)r.getResultSet("ALL_EXT_ITEMS_LIST")).getNumRows());
		// The filename is given without an extension. The list row reports ZBOX2 as its key and
		// the full name with .zip.
		r = ok("GET_EXTERNAL_ITEMS_IN_ZIP", "filename=" + zip + "2");
		DataResultSet items = (DataResultSet)r.getResultSet("EXT_ITEMS_LIST");
		items.first();
		assertEquals("ZBOX2", ResultSetUtils.getValue(items, "idKey"));
		assertEquals(zip + "2.zip", ResultSetUtils.getValue(items, "filename"));
		// downloadName adds .zip, and downloadFile is the path of the zip on disk.
		r = ok("DOWNLOAD_EXTERNAL_ZIP", "filename=" + zip + "1");
		assertEquals(zip + "1.zip", r.getLocal("downloadName"));
		// the zip delivered is the one the archive made: the box's metadata file is in it
		try (java.util.zip.ZipFile made = new java.util.zip.ZipFile(r.getLocal("downloadFile")))
		{
			assertTrue(made.stream().anyMatch(e -> e.getName().contains(".extmeta.")));
		}
		// A name that climbs with ../ is refused, reported as a missing filename.
		assertEquals("!csRmaParameterMissing,filename", fail("DOWNLOAD_EXTERNAL_ZIP", new String[0], "filename=../" + zip + "1"));

		// Deleting one zip removes its file and leaves a count of 1; deleting all then leaves 0.
		ok("DELETE_EXTERNAL_ZIP", "dSource=Physical", "dDispositionID=" + disp, "filename=" + zip + "1");
		assertFalse(java.nio.file.Files.exists(dir.resolve(zip + "1.zip")));
		assertEquals("1", ok("GET_EXTERNAL_ZIPS_LIST", "dSource=Physical", "dDispositionID=" + disp).getLocal("numOfZips"));
		ok("DELETE_ALL_EXTERNAL_ZIPS", "dSource=Physical", "dDispositionID=" + disp);
		assertFalse(java.nio.file.Files.exists(dir.resolve(zip + "2.zip")));
		assertEquals("0", ok("GET_EXTERNAL_ZIPS_LIST", "dSource=Physical", "dDispositionID=" + disp).getLocal("numOfZips"));

		// An external item's metadata file, as a zip of external items carries it.
		String id = ok("CREATE_EXTERNAL_ITEM", "dSource=Physical", "dDocName=ZMETA", "dDocTitle=Meta box").getLocal("dID");
		r = ok("GET_EXTERNAL_METADATA_FILE", "dSource=Physical", "dID=" + id);
		// The metadata file is written under DataBinder.m_tempDir with the name in dOriginalName,
		// and it is read as UTF-8.
		String meta = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(zendatra.data.DataBinder.m_tempDir, r.getLocal("dOriginalName"))), "UTF-8");
		assertTrue(meta.contains("dDocName=ZMETA"), meta);

		// A rendition bundle of the items in a box: each item's metadata file, one zip.
		String box = ok("CREATE_EXTERNAL_ITEM", "dSource=Physical", "dDocName=ZBOX", "dDocTitle=Bundle box").getLocal("dID");
		ok("CREATE_EXTERNAL_ITEM", "dSource=Physical", "dDocName=ZIN1", "dDocTitle=In 1", "dPermContainer=" + box);
		ok("CREATE_EXTERNAL_ITEM", "dSource=Physical", "dDocName=ZIN2", "dDocTitle=In 2", "dPermContainer=" + box);
		// Two items are held by the box, so two entries, one zip and two rows in the package list.
		r = ok("CREATE_EXTERNAL_RENDITION_BUNDLE", "dPermContainer=" + box);
		assertEquals("2", r.getLocal("numEntries"));
		assertEquals("application/zip", r.getLocal("downloadFormat"));
		assertEquals(2, ((DataResultSet)r.getResultSet("PACKAGE_LIST")).getNumRows());
		// Sent to the user's workspace (a file system location): the zip is unpacked into a folder of the basket's name.
		ok("EDIT_USER", "dName=sysadmin", "uWorkspaceType=FileSystem", "uWorkspaceLocation=" + workspace + "/");
		// workspaceDestination is a path relative to the workspace. The folder it names holds two
		// entries, one per item.
		r = ok("CREATE_EXTERNAL_RENDITION_BUNDLE", "dPermContainer=" + box, "isWorkspaceTransfer=1", "basketName=Box basket", "dParameters=");
		assertEquals(2, workspace.resolve(r.getLocal("workspaceDestination")).toFile().list().length);
		// Only the package list, asked for a workspace transfer: no zip is written and none is stored, the list comes back.
		r = ok("CREATE_EXTERNAL_RENDITION_BUNDLE", "dPermContainer=" + box, "isWorkspaceTransfer=1", "basketName=List basket", "dParameters=", "packageListOnly=1");
		assertEquals(2, ((DataResultSet)r.getResultSet("PACKAGE_LIST")).getNumRows());
		// With packageListOnly=1 no destination is set.
		assertNull(r.getLocal("workspaceDestination"));
	}

	@Test
	void aReportOfPhysicalItemsGivesTheirLocationAndTheBarcodeOfTheirContainerWithThePhysicalContentManager() throws Exception
	{
		// The box carries the barcode and the location that the file's report row must show.
		String box = ok("CREATE_EXTERNAL_ITEM", "dSource=Physical", "dDocName=REPBOX", "dDocTitle=Box", "dBarcode=RB01", "dLocation=Hall/Shelf 3").getLocal("dID");
		// dActualContainer places the file in the box.
		String file = ok("CREATE_EXTERNAL_ITEM", "dSource=Physical", "dDocName=REPFILE", "dDocTitle=File", "dBarcode=RF01", "dActualContainer=" + box).getLocal("dID");
		String[] report = { "dDocName=PHYSREP", "dDocTitle=Physical items" };
		// Without dTaskName the report check-in fails, naming that parameter.
		assertEquals("!syParameterNotFound,dTaskName", fail("CHECKIN_PHYSICAL_ITEMS_REPORT", report));
		// The flag is set only around this one call. The finally block clears it even if the call
		// throws, so no other test sees it.
		SharedObjects.putEnvironmentValue("IsPhysicalContentManagerInstalled", "1");
		DataBinder r;
		try
		{
			r = ok("CHECKIN_PHYSICAL_ITEMS_REPORT", report, "dTaskName=Physical items");
		}
		finally
		{
			SharedObjects.putEnvironmentValue("IsPhysicalContentManagerInstalled", null);
		}
		DataResultSet rows = (DataResultSet)r.getResultSet("ReportData");
		// The file has a row in the report data. The expected location and container barcode below
		// are the box's: Hall/Shelf 3 and RB01.
		assertNotNull(rows.findRow(rows.getFieldInfoIndex("dID"), file));
		assertEquals("Hall/Shelf 3", ResultSetUtils.getValue(rows, "dLocation"));
		assertEquals("RB01", ResultSetUtils.getValue(rows, "dActualLocation_Barcode"));
		DataResultSet fields = (DataResultSet)r.getResultSet("ReportFields");
		// The field list includes a column captioned "Item category".
		assertNotNull(fields.findRow(fields.getFieldInfoIndex("dCaption"), "Item category"));
		// The report itself is checked in, so the binder carries a dID.
		assertNotNull(r.getLocal("dID"));
	}

	@Test
	void theScreeningTotalCountsTheRecordsFoundAndTheItemsOfEachExternalSourceListed() throws Exception
	{
		ok("CHECKIN_NEW", "dDocName=SCRREC", "dDocTitle=Screened ledger");
		ok("CREATE_EXTERNAL_ITEM", "dSource=Physical", "dDocName=SCRBOX", "dDocTitle=Box");
		// Counts every ExtItems row at this moment, including items made by other tests in the
		// shared database.
		int items = Integer.parseInt(ws.createResultSetSQL("SELECT COUNT(*) FROM ExtItems").getStringValue(0));
		DataBinder r = ok("GET_EXTERNAL_SCREENING_TOTAL", "dSourceList=CS,Physical", "dTaskName=Ledgers", "whereClause=dDocTitle <substring> `Screened ledger`");
		// The expected total is the one CS record whose title matches plus every Physical item.
		// For example, with 40 ExtItems rows the total is "41".
		assertEquals(Integer.toString(1 + items), r.getLocal("TotalRows"));
	}

	/**
	 * No common arguments: an empty array goes ahead of args.
	 */
	static DataBinder ok(String service, String... args)
	{
		return ok(service, new String[0], args);
	}

	/**
	 * Common arguments first, then the per-call ones, both forwarded to NorraNoFilePlanTest.ok.
	 * The returned binder is the one the tests read results from.
	 */
	static DataBinder ok(String service, String[] common, String... args)
	{
		return NorraNoFilePlanTest.ok(service, common, args);
	}

	/**
	 * Returns the error string of a failing call, which the tests compare in the form "!key,arg".
	 */
	static String fail(String service, String[] common, String... args)
	{
		return NorraNoFilePlanTest.fail(service, common, args);
	}
}
