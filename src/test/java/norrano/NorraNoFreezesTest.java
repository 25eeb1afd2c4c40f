/*
 * Exercises the records freeze, vital-review and metadata-history services end to end against an
 * in-memory H2 database, started once for the class. Each test drives services through ok and
 * fail, which hand a shared list of default fields plus the call's own fields to
 * NorraNoFilePlanTest's helpers. Each test then checks the outcome by reading tables through sql.
 * No test clears the database, so every test creates freeze ids, categories, folders and doc names
 * that no other test uses. The metadata-history test restarts the host with change logging
 * switched on, and restarts it again in finally, replacing the static ws both times.
 */
package norrano;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import zendatra.data.DataBinder;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.server.StandInHost;
import zendatra.server.StandInScheduler;

/** Freezes, vital records and metadata history, through the stand-in host's start. */
class NorraNoFreezesTest
{
	/**
	 * Workspace used by sql and by direct result-set queries; the metadata-history test reassigns
	 * it twice.
	 */
	static Workspace ws;

	/**
	 * Default fields for creating or editing a freeze reason: notification off and email and end
	 * date blank. Each call's own fields follow these and supply the values that differ, such as
	 * dIsNotify=1 in the notification cases.
	 */
	static final String[] REASON = { "dFreezeDescription=", "dFreezeTooltip=", "dIsNotify=0", "dIsPeriodicNotify=0", "dEmailTo=",
		"dEmailFrom=", "dEmailText=", "dEndDate=" };
	/**
	 * Empty default list for services that need no shared fields.
	 */
	static final String[] NONE = new String[0];

	@BeforeAll
	static void start() throws Exception
	{
		// DB_CLOSE_DELAY=-1 keeps the H2 in-memory database alive for the life of the JVM, so a
		// later start on the same URL sees the rows earlier tests wrote.
		ws = StandInHost.start("jdbc:h2:mem:freezes;DB_CLOSE_DELAY=-1");
	}

	@Test
	void freezeReasonsAreCreatedEditedListedAndDeleted() throws Exception
	{
		// Two reasons are created, R1 with a description and R2 without, so there are rows to
		// edit, list and delete.
		ok("CREATE_FREEZE_REASON", REASON, "dFreezeID=R1", "dFreezeDescription=One");
		ok("CREATE_FREEZE_REASON", REASON, "dFreezeID=R2");
		// An empty dFreezeID is rejected with a required-field message naming the freeze-name
		// caption.
		assertEquals("!csUieFieldRequired,wwRmaFreezeName", fail("CREATE_FREEZE_REASON", REASON, "dFreezeID="));
		// Turning on notification with dEmailTo still blank is refused.
		assertEquals("!csRmaMustSpecifyEmailTo", fail("CREATE_FREEZE_REASON", REASON, "dFreezeID=R3", "dIsNotify=1"));
		// An end date far in the future is accepted; the next call shows a past end date is
		// rejected with the reason id R2 in the message.
		ok("EDIT_FREEZE_REASON", REASON, "dFreezeID=R2", "dFreezeDescription=Two", "dEndDate=2100-01-01 00:00:00");
		assertEquals("!csRMAFreezeEndDatePassed,R2", fail("EDIT_FREEZE_REASON", REASON, "dFreezeID=R2", "dEndDate=2000-01-01 00:00:00"));

		// At least two rather than exactly two, because other tests in the class create their own
		// reasons in the same database.
		DataResultSet list = (DataResultSet)ok("GET_FREEZE_REASONS", NONE).getResultSet("FREEZE_REASONS");
		assertTrue(list.getNumRows() >= 2);
		// The edit reached the table: R2's description is now Two.
		assertEquals("Two", sql("SELECT dFreezeDescription FROM FreezeReasons WHERE dFreezeID = 'R2'"));
		ok("DELETE_FREEZE_REASON", NONE, "dFreezeID=R1");
		// The shared FreezeReasonsList table still exists after a delete.
		assertNotNull(zendatra.shared.SharedObjects.getTable("FreezeReasonsList"));
		assertTrue(ws.createResultSetSQL("SELECT * FROM FreezeReasons WHERE dFreezeID = 'R1'").isEmpty());
	}

	@Test
	void recordsAndFoldersAreFrozenWithTheirContentsAndUnfrozen() throws Exception
	{
		ok("CREATE_FREEZE_REASON", REASON, "dFreezeID=H1");
		// Category FZC holds top folder FZ1; FZ2 sits under FZ1 with no category of its own.
		ok("CREATE_CATEGORY", NorraNoFilePlanTest.CATEGORY, "dCategoryID=FZC", "dCategoryName=Frozen", "dSeriesID=");
		ok("CREATE_FOLDER", NorraNoFilePlanTest.FOLDER, "dFolderID=FZ1", "dFolderName=Top", "dParentID=", "dCategoryID=FZC");
		ok("CREATE_FOLDER", NorraNoFilePlanTest.FOLDER, "dFolderID=FZ2", "dFolderName=Sub", "dParentID=FZ1", "dCategoryID=");
		String one = ok("CHECKIN_NEW", NONE, "dDocName=fz1", "dDocTitle=One").getLocal("dID");
		String two = ok("CHECKIN_NEW", NONE, "dDocName=fz2", "dDocTitle=Two").getLocal("dID");
		// Record one is filed straight into the category; record two only into the sub folder FZ2.
		ok("FILE_RECORD", NONE, "dID=" + one, "xCategoryID=FZC", "xFolderID=");
		ok("FILE_RECORD", NONE, "dID=" + two, "xCategoryID=", "xFolderID=FZ2");

		// The freeze id is passed in auditComments; it is H1 here, so DocMeta later holds that id.
		ok("FREEZE_RECORD", NONE, "dID=" + one, "auditComments=H1", "dFreezeReason=Lawsuit");
		// With no auditComments the freeze id is null and the call fails; this message has no
		// leading "!", unlike the others.
		assertEquals("csRmaFreezeIDIsNullCannotFreeze", fail("FREEZE_RECORD", NONE, "dID=" + two, "dFreezeReason=x"));
		// Freezing the top folder also marks the sub folder as frozen by derivation, as checked
		// below.
		ok("FREEZE_FOLDER", NONE, "dFolderID=FZ1", "dFreezeID=H1", "dFreezeReason=Case", "dIsFrozen=1");
		// A freeze id that does not exist is named in the error.
		assertEquals("!csRmaFreezeNotExists,NOPE", fail("FREEZE_FOLDER", NONE, "dFolderID=FZ1", "dFreezeID=NOPE", "dFreezeReason=", "dIsFrozen=1"));

		assertEquals("## H1##", sql("SELECT xFreezeID FROM DocMeta WHERE dID = " + one));
		assertEquals("1", sql("SELECT dDerivedIsFrozen FROM Folders WHERE dFolderID = 'FZ2'"));
		// For record two, frozen only through FZ2's parent, the reported location is the freezing
		// folder's name.
		DataResultSet reasons = (DataResultSet)ok("GET_RECORD_FREEZE_REASONS", NONE, "dID=" + two).getResultSet("OBJECT_FREEZE_REASON_LIST");
		assertEquals("Top", ResultSetUtils.getValue(reasons, "dFreezeLocation"));
		// For record one, frozen directly, the location is the revision label instead.
		reasons = (DataResultSet)ok("GET_RECORD_FREEZE_REASONS", NONE, "dID=" + one).getResultSet("OBJECT_FREEZE_REASON_LIST");
		assertEquals("Revision Label: 1", ResultSetUtils.getValue(reasons, "dFreezeLocation"));

		// A real primary file is needed so that RMA_CREATE_CLONE has content to copy.
		java.io.File file = java.io.File.createTempFile("clone", ".txt");
		java.nio.file.Files.writeString(file.toPath(), "cloned");
		String cloned = ok("CHECKIN_NEW", NONE, "dDocName=fz3", "dDocTitle=Three", "primaryFile=c.txt", "primaryFile:path=" + file).getLocal("dID");
		ok("RMA_CREATE_CLONE", NONE, "dID=" + cloned, "dCloneTitle=Copy");
		// Freezing the cloned item returns a new dID, which is revision 2 and carries the frozen
		// flag.
		String next = ok("FREEZE_RECORD", NONE, "dID=" + cloned, "auditComments=H1", "dFreezeReason=Cloned").getLocal("dID");
		assertEquals("2", sql("SELECT dRevLabel FROM Revisions WHERE dID = " + next));
		assertEquals("1", sql("SELECT xIsFrozen FROM DocMeta WHERE dID = " + next));

		// an item checked in with its freeze fields set (as an older install left them) is mapped
		String fields = ok("CHECKIN_NEW", NONE, "dDocName=fz4", "dDocTitle=Four", "xIsFrozen=1", "xFreezeID=H1", "xFreezeReason=Lawsuit").getLocal("dID");
		// Builds FreezeReasonsMap rows from the freeze fields already on DocMeta, so fz4 gets a
		// record row with reason Lawsuit.
		ok("INITIALIZE_FREEZE_MAP", NONE);
		assertEquals("Lawsuit", sql("SELECT dFreezeReason FROM FreezeReasonsMap WHERE dObjectType = 'record' AND dID = " + fields));
		assertEquals("## H1##", sql("SELECT xFreezeID FROM DocMeta WHERE dID = " + fields));

		// Releases every item held by H1: record one, folder FZ1, and the derived flag on FZ2.
		ok("UNFREEZE_ALL_ITEMS", NONE, "dFreezeID=H1");
		assertEquals("0", sql("SELECT xIsFrozen FROM DocMeta WHERE dID = " + one));
		assertEquals("0", sql("SELECT dIsFrozen FROM Folders WHERE dFolderID = 'FZ1'"));
		assertEquals("0", sql("SELECT dDerivedIsFrozen FROM Folders WHERE dFolderID = 'FZ2'"));
	}

	@Test
	void aRecordOrFolioThatMustStayEditableIsFrozenThroughAFixedClone() throws Exception
	{
		ok("CREATE_FREEZE_REASON", REASON, "dFreezeID=C1");
		// A real text file so the record has content to clone.
		java.io.File file = java.io.File.createTempFile("rec", ".txt");
		java.nio.file.Files.writeString(file.toPath(), "text");
		String rec = ok("CHECKIN_NEW", NONE, "dDocName=fc1", "dDocTitle=Rec", "primaryFile=r.txt", "primaryFile:path=" + file).getLocal("dID");
		java.io.File folio = java.io.File.createTempFile("folio", ".hda");
		// The folio is an HDA file whose Items result set lists the record by dID, doc name and
		// extension.
		java.nio.file.Files.writeString(folio.toPath(), "@Properties LocalData\n@end\n@ResultSet Items\n3\ndID\ndDocName\ndExtension\n" + rec
			+ "\nfc1\ntxt\n@end\n");
		String fol = ok("CHECKIN_NEW", NONE, "dDocName=fc2", "dDocTitle=Folio", "primaryFile=f.hda", "primaryFile:path=" + folio).getLocal("dID");

		// With mustAllowEdits=1 the freeze lands on a clone whose dID is returned; the original
		// stays unfrozen. COALESCE turns a missing flag into 0.
		String clone = ok("FREEZE_RECORD", NONE, "dID=" + rec, "auditComments=C1", "dFreezeReason=Kept", "mustAllowEdits=1").getLocal("dID");
		assertEquals("1", sql("SELECT xIsFrozen FROM DocMeta WHERE dID = " + clone));
		assertEquals("0", sql("SELECT COALESCE(xIsFrozen, '0') FROM DocMeta WHERE dID = " + rec));
		// the revision has its clone now: the next freeze checks in a new revision and clones that
		DataBinder again = ok("FREEZE_RECORD", NONE, "dID=" + rec, "auditComments=C1", "dFreezeReason=Kept", "mustAllowEdits=1");
		// The second freeze's clone parent is the newly checked-in revision 2.
		assertEquals("2", sql("SELECT dRevLabel FROM Revisions WHERE dID = " + again.getLocal("xCloneParentID")));

		// Freezing the folio the same way, with isFolioClone=1, records the freeze id C1 against
		// the folio in RmaFixedCloneMap.
		DataBinder frozen = ok("FREEZE_RECORD", NONE, "dID=" + fol, "auditComments=C1", "dFreezeReason=Kept", "mustAllowEdits=1", "isFolioClone=1");
		assertEquals("C1", sql("SELECT dCreatedWithFreeze FROM RmaFixedCloneMap WHERE dParentID = " + fol));
		assertEquals("1", sql("SELECT xIsFrozen FROM DocMeta WHERE dID = " + frozen.getLocal("dID")));
		// nextFolioID names the folio's next revision, whose dRevisionID is 2.
		assertEquals("2", sql("SELECT dRevisionID FROM Revisions WHERE dID = " + frozen.getLocal("nextFolioID")));
	}

	@Test
	void freezeNotificationsAreSentAndScheduled() throws Exception
	{
		// Audit defaults give the notification log a title, security group and type to be checked
		// in with.
		ok("ADMIN_EDIT_AUDIT_DEFAULTS", NONE, "dDocTitle=Audit", "dSecurityGroup=RecordsGroup", "dDocType=Document");
		// The outbox size before the call, so get(sent) reads the first message this call adds.
		int sent = zendatra.server.InternetFunctions.m_outbox.size();
		DataBinder created = ok("CREATE_FREEZE_REASON", REASON, "dFreezeID=M1", "dIsNotify=1", "dEmailTo=legal@example.com", "dEmailText=Hold");
		// the notification's log (FREEZE_NOTIFICATION_REPORT) is checked in under the freeze's name
		assertEquals("!csRmaFreezeAuditCheckinDetail,M1,1", created.getLocal("auditDetails"));
		// The log revision's doc name and title are both the freeze id.
		assertEquals("M1", sql("SELECT dDocTitle FROM Revisions WHERE dDocName = 'M1'"));
		assertEquals("FREEZE_NOTIFICATION", zendatra.server.InternetFunctions.m_outbox.get(sent).getProperty("mailTemplate"));
		assertEquals("legal@example.com", zendatra.server.InternetFunctions.m_outbox.get(sent).getProperty("mailTo"));
		// A notification that was sent stamps dEmailSentDate on the reason.
		assertFalse(sql("SELECT dEmailSentDate FROM FreezeReasons WHERE dFreezeID = 'M1'").isEmpty());

		// Periodic notification with an empty dPeriod is refused.
		assertEquals("!csRmaPeriodMustBeSpecified", fail("CREATE_FREEZE_REASON", REASON, "dFreezeID=M2", "dIsNotify=1", "dEmailTo=a@example.com",
			"dEmailText=x", "dIsPeriodicNotify=1", "dPeriod=", "dPeriodUnits=wwRmaDays", "dRequestedDate=2026-01-01 00:00:00"));
		ok("CREATE_FREEZE_REASON", REASON, "dFreezeID=M2", "dIsNotify=1", "dEmailTo=a@example.com", "dEmailText=x", "dIsPeriodicNotify=1",
			"dPeriod=2", "dPeriodUnits=wwRmaDays", "dRequestedDate=2026-01-01 00:00:00");
		// The outbox position is taken again, so the check reads only what the notification run
		// sends.
		sent = zendatra.server.InternetFunctions.m_outbox.size();
		ok("RUN_FREEZE_NOTIFICATIONS", NONE);
		assertEquals("a@example.com", zendatra.server.InternetFunctions.m_outbox.get(sent).getProperty("mailTo"));
		// Worked case: a period of 2 in days moves the scheduled task's requested date two days
		// past the date M2 was created with.
		assertEquals("2026-01-03", sql("SELECT CAST(CAST(dRequestedDate AS DATE) AS VARCHAR) FROM ScheduledTasks WHERE dTaskName = 'M2'"));
	}

	@Test
	void aFreezeAfterProcessingHoldsTheItemsStepsAndAnUnfreezeReleasesThem() throws Exception
	{
		// The lifecycle update delay is set to 0 before the scheduler passes below.
		zendatra.shared.SharedObjects.putEnvironmentValue("DelaySecondsBeforeLifecycleUpdate", "0");
		// HoldDay is a period of one base day.
		ok("CREATE_PERIOD", NorraNoDispositionsTest.PERIOD, "dPeriodUnits=HoldDay", "dBaseUnits=wwRmaDays", "dBaseCount=1");
		ok("CREATE_CATEGORY", NorraNoFilePlanTest.CATEGORY, "dCategoryID=HC", "dCategoryName=Held", "dSeriesID=");
		// Category HC gets one step, HCUT, built by the steps helper from its pipe-separated row.
		ok("EDIT_CATEGORY_DISPOSITIONS", NorraNoDispositionsTest.STEP, "dCategoryID=HC", "dDispositionList="
			+ NorraNoDispositionsTest.steps("HCUT|wwRmaCutoff|wwRmaCheckin|SubjectTriggerList|0|HoldDay"));
		ok("CREATE_FOLDER", NorraNoFilePlanTest.FOLDER, "dFolderID=HF1", "dFolderName=Held", "dParentID=", "dCategoryID=HC");
		ok("CREATE_FOLDER", NorraNoFilePlanTest.FOLDER, "dFolderID=HF2", "dFolderName=Sub", "dParentID=HF1", "dCategoryID=");
		String[] ids = new String[3];
		for (int i = 0; i < 3; i++)
		{
			ids[i] = ok("CHECKIN_NEW", NONE, "dDocName=held" + i, "dDocTitle=Held " + i).getLocal("dID");
			// Items 0 and 2 are filed directly into HC; item 1 goes only into sub folder HF2,
			// which inherits HC through HF1.
			ok("FILE_RECORD", NONE, "dID=" + ids[i], "xCategoryID=" + (i == 1 ? "" : "HC"), "xFolderID=" + (i == 1 ? "HF2" : ""));
		}
		String linker = ok("CHECKIN_NEW", NONE, "dDocName=heldlinks", "dDocTitle=Links").getLocal("dID");
		ok("ADD_RELATED_LINK_TYPE", NONE, "dLinkClassID=PP", "dLinkTypeName=HeldSeeAlso");
		// The link from linker to item 0 gives the unlink check below frozen content to refuse.
		ok("ADD_RELATED_CONTENT", NONE, "dSource=CS", "dID=" + linker, "dLinkTypeName=HeldSeeAlso", "addLinkID=CS:" + ids[0]);
		// A scheduler pass after filing, so the items have their retention steps before anything
		// is frozen.
		StandInScheduler.runPass(ws);

		// frozen once their steps exist: the record itself, the other through its folder's parent
		ok("CREATE_FREEZE_REASON", REASON, "dFreezeID=HP");
		// Item 0 is frozen directly; the folder freeze on HF1 reaches item 1 through HF2. Item 2
		// stays unfrozen.
		ok("FREEZE_RECORD", NONE, "dID=" + ids[0], "auditComments=HP", "dFreezeReason=Case");
		ok("FREEZE_FOLDER", NONE, "dFolderID=HF1", "dFreezeID=HP", "dFreezeReason=Case", "dIsFrozen=1");
		StandInScheduler.runPass(ws);
		String[] unlink = { "dSource=CS", "dID=" + linker, "dLinkTypeName=HeldSeeAlso", "deleteLinkID=CS:" + ids[0] };
		// Unlinking is refused while item 0 is frozen, and the error names its doc name held0.
		assertEquals("!csRelatedContentCannotUnlinkFrozenContent,held0", fail("DELETE_RELATED_CONTENT", unlink));
		ok("PROCESS_DISPOSITION_EVENTS", NONE);
		ok("APPROVE_DISPOSITION", NONE, "dDispositionID=HCUT");
		ok("RUN_APPROVED_DISPOSITIONS", NONE);
		// The frozen items' HCUT rows stay at A after the approved run, while unfrozen item 2
		// reaches C.
		assertEquals("A", cutoff(ids[0]));
		assertEquals("A", cutoff(ids[1]));
		assertEquals("C", cutoff(ids[2]));

		ok("UNFREEZE_RECORD", NONE, "dID=" + ids[0], "dFreezeID=HP");
		ok("UNFREEZE_FOLDER", NONE, "dFolderID=HF1", "dFreezeID=HP");
		// A pass after both unfreezes, before the link is removed and dispositions are rerun.
		StandInScheduler.runPass(ws);
		ok("DELETE_RELATED_CONTENT", unlink);
		ok("RUN_APPROVED_DISPOSITIONS", NONE);
		// Once released, the same run brings items 0 and 1 to C.
		assertEquals("C", cutoff(ids[0]));
		assertEquals("C", cutoff(ids[1]));
	}

	static String cutoff(String dID) throws Exception
	{
		// Action state of the HCUT step row for one item.
		return sql("SELECT dActionState FROM ContentRetentionSteps WHERE dDispositionID = 'HCUT' AND dID = " + dID);
	}

	@Test
	void aScheduledFreezeChecksInTheReportOfItsItems() throws Exception
	{
		ok("CREATE_FREEZE_REASON", REASON, "dFreezeID=RP");
		// Report defaults set the title and security group that the query below uses to find the
		// report.
		ok("ADMIN_EDIT_REPORT_DEFAULTS", NONE, "dDocTitle=Frozen items", "dSecurityGroup=RecordsGroup", "dDocType=Document");
		for (String name : new String[] { "reported1", "reported2" })
		{
			ok("CHECKIN_NEW", NONE, "dDocName=" + name, "dDocTitle=Reported");
		}
		// The query matches both items titled Reported.
		ok("SCHEDULE_FREEZE", NONE, "dTaskID=RPT", "dTaskName=Reported", "auditComments=RP", "dFreezeReason=Scheduled", "dIsRecurring=0",
			"QueryText=dDocTitle = 'Reported'", "dRequestedDate=2026-01-01 00:00:00");
		// The flag is set only around this run and cleared in finally, so the other tests' runs do
		// not check in a report.
		zendatra.shared.SharedObjects.putEnvironmentValue("RunFreezeSearchResultsReport", "1");
		try
		{
			ok("RUN_SCHEDULED_FREEZES", NONE);
		}
		finally
		{
			zendatra.shared.SharedObjects.putEnvironmentValue("RunFreezeSearchResultsReport", null);
		}
		// The task is marked C after running.
		assertEquals("C", sql("SELECT dStatus FROM ScheduledTasks WHERE dTaskID = 'RPT'"));
		String report = sql("SELECT dID FROM Revisions WHERE dDocTitle = 'Frozen items' AND dSecurityGroup = 'RecordsGroup'");
		assertNotNull(report, "the report's revision");
		// The report is read from the vault under DataDir: folder named by the lowercased doc
		// name, file named by dID with .html.
		String html = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(zendatra.shared.SharedObjects.getEnvironmentValue("DataDir"),
			"vault", sql("SELECT LOWER(dDocName) FROM Revisions WHERE dID = " + report), report + ".html")), "UTF-8");
		assertTrue(html.contains("<h1>Reported</h1>") && html.contains("<td>reported1</td>") && html.contains("<td>reported2</td>"), html);
	}

	@Test
	void scheduledFreezesAreSavedRunWhenDueAndFailuresNotified() throws Exception
	{
		ok("CREATE_FREEZE_REASON", REASON, "dFreezeID=S1");
		ok("CREATE_CATEGORY", NorraNoFilePlanTest.CATEGORY, "dCategoryID=SFC", "dCategoryName=Scheduled", "dSeriesID=");
		String one = ok("CHECKIN_NEW", NONE, "dDocName=sf1", "dDocTitle=One").getLocal("dID");
		String two = ok("CHECKIN_NEW", NONE, "dDocName=sf2", "dDocTitle=Two").getLocal("dID");
		ok("FILE_RECORD", NONE, "dID=" + one, "xCategoryID=SFC", "xFolderID=");
		ok("FILE_RECORD", NONE, "dID=" + two, "xCategoryID=SFC", "xFolderID=");
		// Shared task fields: non-recurring, selecting every record in category SFC.
		String[] task = { "auditComments=S1", "dFreezeReason=Scheduled", "dIsRecurring=0", "QueryText=xCategoryID = 'SFC'" };
		ok("SCHEDULE_FREEZE", task, "dTaskID=SF1", "dTaskName=Now", "dRequestedDate=2026-01-01 00:00:00");
		// SF2 is due far in the future and must not run; SF3 queries a field that does not exist,
		// so its run fails.
		ok("SCHEDULE_FREEZE", task, "dTaskID=SF2", "dTaskName=Later", "dRequestedDate=2099-01-01 00:00:00");
		ok("SCHEDULE_FREEZE", task, "dTaskID=SF3", "dTaskName=Bad", "dRequestedDate=2026-01-01 00:00:00", "QueryText=xNoSuchField = 1");
		// A recurring task without a period is refused.
		assertEquals("!csRmaPeriodMustBeSpecified", fail("SCHEDULE_FREEZE", task, "dTaskID=SF4", "dTaskName=x", "dRequestedDate=2026-01-01 00:00:00",
			"dIsRecurring=1", "dPeriod="));
		// SF4 was rejected and added no row; the count of three is expected.
		assertEquals(3, ((DataResultSet)ok("GET_SCHEDULED_FREEZES", NONE).getResultSet("SCHEDULED_FREEZES")).getNumRows());

		// An inclusion task with no requested date stays at R after the run.
		ok("SCHEDULE_FREEZE_INCLUSION", task, "dTaskID=SF5", "dTaskName=Daily");
		ok("RUN_SCHEDULED_FREEZES", NONE);
		// Record two, filed with the due task's category, now carries S1.
		assertEquals("## S1##", sql("SELECT xFreezeID FROM DocMeta WHERE dID = " + two));
		assertEquals("R", sql("SELECT dStatus FROM ScheduledTasks WHERE dTaskID = 'SF5'"));
		assertEquals("C", sql("SELECT dStatus FROM ScheduledTasks WHERE dTaskID = 'SF1'"));
		assertEquals("N", sql("SELECT dStatus FROM ScheduledTasks WHERE dTaskID = 'SF2'"));
		assertEquals("F", sql("SELECT dStatus FROM ScheduledTasks WHERE dTaskID = 'SF3'"));
		// a run leaves its log: the failed one its error; one not run yet has none
		DataBinder log = ok("VIEW_SCHEDULED_TASK_LOG", NONE, "dTaskID=SF3");
		assertTrue(log.getLocal("StatusMessage").contains("xNoSuchField"), log.getLocal("StatusMessage"));
		assertEquals("!csRmaScheduledTaskFailedToLogError", fail("VIEW_SCHEDULED_TASK_LOG", NONE, "dTaskID=SF2"));

		// sysadmin gets an email before the failed-freeze notice is sent.
		ok("EDIT_USER", NONE, "dName=sysadmin", "dEmail=admin@example.com");
		int sent = zendatra.server.InternetFunctions.m_outbox.size();
		ok("NOTIFY_FAILED_FREEZES", NONE);
		assertEquals("FAILED_FREEZE_MAIL", zendatra.server.InternetFunctions.m_outbox.get(sent).getProperty("mailTemplate"));

		// dInData is stored as "file:" followed by a name relative to the freeze directory; the
		// prefix is cut off to get that name.
		String file = sql("SELECT dInData FROM ScheduledTasks WHERE dTaskID = 'SF2'").substring("file:".length());
		ok("DELETE_SCHEDULED_FREEZE", NONE, "dTaskID=SF2");
		// Deleting the task also removes its saved file.
		assertFalse(new java.io.File(NorraNoHandler.getRmaFreezeDir() + file).exists());
		// a file named by a path that leaves the freeze directory is not deleted
		java.io.File outside = new java.io.File(NorraNoHandler.getRmaFreezeDir() + "../kept.hda");
		outside.createNewFile();
		// SF9 was never scheduled; dInData is passed in the request itself.
		ok("DELETE_SCHEDULED_FREEZE", NONE, "dTaskID=SF9", "dInData=file:../kept.hda");
		assertTrue(outside.exists());
	}

	@Test
	void vitalSettingsAreInheritedPendingReviewsListedAndItemsReviewed() throws Exception
	{
		// The day period must exist before vital periods counted in days are saved.
		periods();
		ok("CREATE_CATEGORY", NorraNoFilePlanTest.CATEGORY, "dCategoryID=VC1", "dCategoryName=Plain", "dSeriesID=");
		ok("CREATE_CATEGORY", NorraNoFilePlanTest.CATEGORY, "dCategoryID=VC2", "dCategoryName=Vital", "dSeriesID=");
		ok("CREATE_FOLDER", NorraNoFilePlanTest.FOLDER, "dFolderID=VF1", "dFolderName=Top", "dParentID=", "dCategoryID=VC1");
		ok("CREATE_FOLDER", NorraNoFilePlanTest.FOLDER, "dFolderID=VF2", "dFolderName=Sub", "dParentID=VF1", "dCategoryID=");
		String[] vital = { "dIsVital=1", "dVitalReviewer=sysadmin", "dVitalPeriodUnits=wwRmaDays" };
		// VC2 is vital with a one-day period; VF1 gets two days after a period of zero is
		// rejected.
		ok("EDIT_CATEGORY_VITAL", vital, "dCategoryID=VC2", "dVitalPeriod=1");
		assertEquals("!csRmaVitalPeriodMustGreaterThanZero", fail("EDIT_FOLDER_VITAL", vital, "dFolderID=VF1", "dVitalPeriod=0"));
		ok("EDIT_FOLDER_VITAL", vital, "dFolderID=VF1", "dVitalPeriod=2");

		DataBinder info = ok("GET_FOLDER_VITAL_INFO", NONE, "dFolderID=VF2");
		// VF2 has no vital settings of its own, so it reports VF1's and is marked vital by
		// derivation.
		assertEquals("VF1", ResultSetUtils.getValue(info.getResultSet("INHERITED_VITAL_INFO"), "dFolderID"));
		assertEquals("1", sql("SELECT dDerivedIsVital FROM Folders WHERE dFolderID = 'VF2'"));

		// reviewed three days ago: vital for one day (VC2) or two (VF1), both are due
		String reviewed = "xRecordReviewDate=" + java.time.LocalDateTime.now().minusDays(3).withNano(0).toString().replace('T', ' ');
		String one = ok("CHECKIN_NEW", NONE, "dDocName=vr1", "dDocTitle=One", reviewed).getLocal("dID");
		String two = ok("CHECKIN_NEW", NONE, "dDocName=vr2", "dDocTitle=Two", reviewed).getLocal("dID");
		ok("FILE_RECORD", NONE, "dID=" + one, "xCategoryID=VC2", "xFolderID=");
		ok("FILE_RECORD", NONE, "dID=" + two, "xCategoryID=", "xFolderID=VF2");
		String gone = ok("CHECKIN_NEW", NONE, "dDocName=vr3", "dDocTitle=Obsolete", reviewed).getLocal("dID");
		ok("FILE_RECORD", NONE, "dID=" + gone, "xCategoryID=VC2", "xFolderID=");
		for (String id : new String[] { one, two, gone })
		{
			// Each record is marked open for process and vital state; the returned segment then
			// has its vital tables updated.
			String segment = ok("EDIT_RECORD_PROCESS_AND_VITAL_STATE", NONE, "dID=" + id, "dRmaProcessState=O", "dVitalState=O").getLocal("dRmaSegmentID");
			ok("UPDATE_VITAL_STATE_TABLES", NONE, "dRmaSegmentID=" + segment);
		}
		// an obsolete record cannot be marked reviewed: its vital rows go, and it is not pending
		ok("EDIT_RECORD_TRIGGER_DATES", new String[] { "xRecordCancelledDate=", "xRecordRescindedDate=", "xRecordSupersededDate=",
			"xRecordObsoleteDate=" }, "dID=" + gone, "xRecordExpirationDate=1/1/26");
		// An empty reviewDate is passed.
		ok("MARK_RECORD_REVIEWED", NONE, "dID=" + gone, "reviewDate=");
		ok("PROCESS_PENDING_VITAL", NONE);
		DataResultSet pending = (DataResultSet)ok("GET_PENDING_VITAL_LIST", NONE).getResultSet("PENDING_VITAL_LIST");
		// Only one and two are pending; the obsolete record is not.
		assertEquals(2, pending.getNumRows());
		DataBinder contents = ok("GET_PENDING_VITAL_LIST_CONTENTS", NONE);
		assertEquals(2, ((DataResultSet)contents.getResultSet("PENDING_VITAL_LIST")).getNumRows());
		// The pending list's source is this server, named by IDC_Name.
		assertEquals(zendatra.shared.SharedObjects.getEnvironmentValue("IDC_Name"), ResultSetUtils.getValue(contents.getResultSet("VitalSources"), "sourceName"));

		// One record is reviewed directly and the rest through a recursive folder review;
		// afterwards nothing is pending.
		ok("REVIEW_RECORD_VITAL", NONE, "dID=" + one);
		// A folder review with no folder id is refused.
		assertEquals("!csErrorMustSpecifyFolder", fail("REVIEW_FOLDER_VITAL_RECURSIVE", NONE, "dFolderID="));
		ok("REVIEW_FOLDER_VITAL_RECURSIVE", NONE, "dFolderID=VF1");
		assertTrue(ws.createResultSetSQL("SELECT * FROM PendingVital").isEmpty());
		DataResultSet history = (DataResultSet)ok("GET_RECORD_REVIEW_HISTORY", NONE, "dID=" + two).getResultSet("REVIEW_HISTORY");
		assertEquals(2, history.getNumRows());
		// The first history row names sysadmin, the reviewer set on VF1.
		history.first();
		assertEquals("sysadmin", ResultSetUtils.getValue(history, "dVitalReviewer"));
		history = (DataResultSet)ok("GET_FOLDER_REVIEW_HISTORY", NONE, "dFolderID=VF2").getResultSet("REVIEW_HISTORY");
		assertEquals(2, history.getNumRows());
	}

	/** The period units the vital dates are counted in, made through the periods service. */
	static void periods() throws Exception
	{
		// Days measured in days, one base unit each, with no start or end settings.
		ok("CREATE_PERIOD", NONE, "dPeriodUnits=wwRmaDays", "dBaseUnits=wwRmaDays", "dBaseCount=1", "dPeriodStartType=", "dPeriodStartTime=",
			"dPeriodEndString=");
	}

	@Test
	void metadataHistoryListsTheChangesMadeThroughTheServices() throws Exception
	{
		// The logging flag is set before the host is restarted below.
		zendatra.shared.SharedObjects.putEnvironmentValue("NorraNoLogMetadataChanges", "1");
		// Same URL, so the restarted host keeps every row earlier tests wrote.
		ws = StandInHost.start("jdbc:h2:mem:freezes;DB_CLOSE_DELAY=-1");
		try
		{
			ok("CREATE_CATEGORY", NorraNoFilePlanTest.CATEGORY, "dCategoryID=MHC", "dCategoryName=History", "dSeriesID=");
			ok("CREATE_FOLDER", NorraNoFilePlanTest.FOLDER, "dFolderID=MH1", "dFolderName=G", "dParentID=", "dCategoryID=MHC");
			// Renaming G to H and setting a filing date gives two folder fields with history.
			ok("EDIT_FOLDER", NorraNoFilePlanTest.FOLDER, "dFolderID=MH1", "dFolderName=H", "dParentID=", "dCategoryID=MHC",
				"dRecordFilingDate=2026-05-06 13:30:00");
			String dID = ok("CHECKIN_NEW", NONE, "dDocName=mh1", "dDocTitle=History").getLocal("dID");
			ok("FILE_RECORD", NONE, "dID=" + dID, "xCategoryID=MHC", "xFolderID=");

			DataResultSet history = (DataResultSet)ok("GET_FOLDER_METADATA_HISTORY", NONE, "dFolderID=MH1").getResultSet("METADATA_HISTORY");
			// The stored filing date comes back in short month/day/year, 12-hour form.
			assertEquals("5/6/26 1:30 PM", ResultSetUtils.findValue(history, "dMetaDataField", "dRecordFilingDate", "dNewValue"));
			assertEquals("wwRmaFilingDate", ResultSetUtils.findValue(history, "dMetaDataField", "dRecordFilingDate", "dMetaDataCaption"));
			// The rename keeps G as the old value, with the folder-name caption.
			assertEquals("G", ResultSetUtils.findValue(history, "dMetaDataField", "dFolderName", "dOldValue"));
			assertEquals("wwRmaFolderName", ResultSetUtils.findValue(history, "dMetaDataField", "dFolderName", "dMetaDataCaption"));

			history = (DataResultSet)ok("GET_RECORD_METADATA_HISTORY", NONE, "dID=" + dID).getResultSet("METADATA_HISTORY");
			// Filing the record changed only its category, giving one row with the new value MHC.
			assertEquals(1, history.getNumRows());
			history.first();
			assertEquals("MHC", ResultSetUtils.getValue(history, "dNewValue"));
			assertEquals("wwRmaCategoryID", ResultSetUtils.getValue(history, "dMetaDataCaption"));
		}
		finally
		{
			// The flag is cleared and the host restarted so later tests run without change
			// logging.
			zendatra.shared.SharedObjects.putEnvironmentValue("NorraNoLogMetadataChanges", null);
			ws = StandInHost.start("jdbc:h2:mem:freezes;DB_CLOSE_DELAY=-1");
		}
	}

	static String sql(String select) throws Exception
	{
		// Runs the query on the current workspace and returns the first column of its current row
		// as a string.
		zendatra.data.ResultSet rset = ws.createResultSetSQL(select);
		return rset.getStringValue(0);
	}

	static DataBinder ok(String service, String[] common, String... args)
	{
		// Same helper as NorraNoFilePlanTest: the default list and the call's own fields,
		// returning the response binder.
		return NorraNoFilePlanTest.ok(service, common, args);
	}

	static String fail(String service, String[] common, String... args)
	{
		// Returns the error message text of a call expected to fail, which the tests compare with
		// the message keys they expect.
		return NorraNoFilePlanTest.fail(service, common, args);
	}
}
