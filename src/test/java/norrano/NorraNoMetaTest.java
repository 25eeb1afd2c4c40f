/*
 * Drives the records administration services end to end as the sysadmin user and checks their
 * replies, the database, the config files and the shared environment. Before each test the setup
 * status file is deleted and the host is started over the same named in-memory H2 database. After
 * each test the config files and environment settings that the tests write are removed, so a later
 * test reads none of them. run builds a request from name/value pairs, ok also requires status
 * code 0, column reads one column of a result set, and with puts the alert fields in front of a
 * setup status save's own fields.
 */
package norrano;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import zendatra.data.DataBinder;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.server.DirectoryLocator;
import zendatra.server.StandInHost;
import zendatra.server.alert.AlertUtils;
import zendatra.shared.CustomSecurityRightsData;

/** The records administration jobs: setup checklist, settings, performance monitoring, metadata definitions. */
class NorraNoMetaTest
{
	/**
	 * Workspace returned by the latest start, used for direct SQL checks; reassigned when a test
	 * restarts the host.
	 */
	Workspace m_ws;

	@BeforeEach
	void start() throws Exception
	{
		// The setup status is kept in one file of the data directory, which the tests share.
		new File(DirectoryLocator.getAppDataDirectory() + "norraNo/config/RmaInitialSetupStatus.hda").delete();
		// DB_CLOSE_DELAY=-1 keeps the named in-memory database open after its last connection
		// closes, so tables and rows from earlier tests are still there.
		m_ws = StandInHost.start("jdbc:h2:mem:norranometa;DB_CLOSE_DELAY=-1");
	}

	@AfterEach
	void removeConfig()
	{
		// The config files these tests write, which a later start of any test would read.
		for (String name : new String[] { "customCatMeta.hda", "customFoldersMeta.hda", "customOptionsLists.hda", "RmaDisabledDispositionAction.hda",
			"custom_environment.hda", "PerformanceMonitoringEnvironment.hda" })
		{
			// File.delete just returns false for a file a test did not write, so the cleanup never
			// fails on a missing one.
			new File(DirectoryLocator.getAppDataDirectory() + "norraNo/config/" + name).delete();
		}
		// and the settings they saved into the server's environment, which the tests share
		for (String name : new String[] { "FiscalStartMonth", "FiscalStartDay", "RmaRecordIconDisplay", "EnableCategoryDispositionsReview",
			"EnableReportExcludeSearchOptions", "RmaTimeUnits", "RmaQueryAvgAlert", "RmaPerformanceAlertReviewer", "RmaWriteToDBInterval",
			"RmaWriteToDBIncrement", "RmaValidationAvgAlert", "RmaCSServiceRequestAvgAlert", "RmaServiceRequestAvgAlert", "RmaEnablePerformanceMonitoring",
			"RmaWriteToLogInterval", "RmaWriteToLogIncrement" })
		{
			zendatra.shared.SharedObjects.putEnvironmentValue(name, null);
		}
	}

	/**
	 * Sends one service request as sysadmin and returns the reply whatever its status; callers
	 * check failures themselves.
	 */
	static DataBinder run(String service, String... nameValues)
	{
		Properties args = new Properties();
		// Arguments are read as name, value pairs: an odd count throws
		// ArrayIndexOutOfBoundsException, and a null name or value makes Properties throw
		// NullPointerException.
		for (int i = 0; i < nameValues.length; i += 2)
		{
			args.put(nameValues[i], nameValues[i + 1]);
		}
		return StandInHost.runService(service, args, "sysadmin");
	}

	static DataBinder ok(String service, String... nameValues)
	{
		DataBinder response = run(service, nameValues);
		// The reply's StatusMessage becomes the assertion message, so a failed call shows the
		// service's own reason.
		assertEquals("0", response.getLocal("StatusCode"), response.getLocal("StatusMessage"));
		return response;
	}

	static List<String> column(ResultSet rset, String name)
	{
		List<String> values = new ArrayList<String>();
		// Leaves the cursor past the last row, so a caller reading the same set again must call
		// first() before reading, as the monitoring test does; an empty set gives an empty list.
		for (rset.first(); rset.isRowPresent(); rset.next())
		{
			values.add(ResultSetUtils.getValue(rset, name));
		}
		return values;
	}

	/**
	 * Four name/value pairs describing the setup alert, sent along with every setup status save.
	 */
	static final String[] ALERT = { "alertId", "RmaSetupStatus", "alertMsg", "wwRmaSetupStatusNotCompleteAlert",
		"alertUrl", "?IdcService=RMA_SETUP_STATUS", "alertRmaRight", "admin.rm" };

	/**
	 * Concatenates a then b, for example ALERT's 8 values plus 4 more give a 12-value argument
	 * list with the alert pairs first.
	 */
	static String[] with(String[] a, String... b)
	{
		String[] all = new String[a.length + b.length];
		System.arraycopy(a, 0, all, 0, a.length);
		System.arraycopy(b, 0, all, a.length, b.length);
		return all;
	}

	@Test
	void setupStatusSavedStepByStepRaisesThenClearsTheAlert() throws Exception
	{
		DataBinder status = ok("RMA_SETUP_STATUS");
		// The checklist steps come back in this order.
		assertEquals(List.of("ConfigEntries", "MetaDefaults", "ConfigureWorkflows"), column(status.getResultSet("SetupSteps"), "stepName"));
		assertEquals("false", status.getLocal("AuditMeta"));

		// Checks MetaDefaults_AuditMeta and ConfigureWorkflows; ConfigEntries_IsRmaInitComplete
		// stays unchecked, so the alert is raised.
		ok("RMA_SAVE_SETUP_STATUS", with(ALERT, "MetaDefaults_AuditMeta", "on", "ConfigureWorkflows", "on"));
		assertTrue(AlertUtils.existsAlert("RmaSetupStatus", 3));
		status = ok("RMA_SETUP_STATUS");
		assertEquals("true", status.getLocal("AuditMeta"));
		assertEquals("false", status.getLocal("ReportMeta"));

		// ConfigureWorkflows not sent again counts as unchecked; the meta defaults keep their saved value.
		ok("RMA_SAVE_SETUP_STATUS", with(ALERT, "MetaDefaults_ReportMeta", "on", "ConfigEntries_IsRmaInitComplete", "on"));
		status = ok("RMA_SETUP_STATUS");
		assertEquals("off", status.getLocal("ConfigureWorkflows"));
		assertEquals("on", status.getLocal("MetaDefaults_AuditMeta"));
		assertTrue(AlertUtils.existsAlert("RmaSetupStatus", 3));

		// The default content items are installed before the last save; with them in place and
		// both remaining steps checked, the alert is gone afterwards.
		ok("RMA_INSTALL_DEFAULT_CONTENT_ITEMS");
		ok("RMA_SAVE_SETUP_STATUS", with(ALERT, "ConfigEntries_IsRmaInitComplete", "on", "ConfigureWorkflows", "on"));
		assertFalse(AlertUtils.existsAlert("RmaSetupStatus", 3));
	}

	@Test
	void installDefaultContentItemsChecksInTheOutsideComponentsItems() throws Exception
	{
		ok("RMA_INSTALL_DEFAULT_CONTENT_ITEMS");
		// Reads the item names straight from the Revisions table, sorted so the second run can be
		// compared list to list.
		List<String> names = column(m_ws.createResultSetSQL("SELECT dDocName FROM Revisions ORDER BY dDocName"), "dDocName");
		assertTrue(names.containsAll(List.of("CatDispositionsCheckinDefaults", "UieDefaultCheckinPanel", "UieDefaultSearchPanel",
			"RptRetentionCategories", "RptRecordsFolders", "RptContentItems")), names.toString());
		assertEquals("true", ok("RMA_SETUP_STATUS").getLocal("InstallDefaultContentItems"));

		// A second run finds the items and checks in none again.
		ok("RMA_INSTALL_DEFAULT_CONTENT_ITEMS");
		// The list is unchanged, so the second run added no revision.
		assertEquals(names, column(m_ws.createResultSetSQL("SELECT dDocName FROM Revisions ORDER BY dDocName"), "dDocName"));
	}

	@Test
	void alertsByRightListOnlyTheRecordsRightsTheUserHolds() throws Exception
	{
		// Registers two custom rights, one of class rma and one of another class, so the listing
		// can be seen to drop the second.
		DataResultSet defs = new DataResultSet(new String[] { "class", "subClassName", "right", "label", "idcComponentName" });
		defs.addRowWithList(List.of("rma", "Admin", "admin.rm", "wwRmaRightAdminRm", "NorraNo"));
		defs.addRowWithList(List.of("other", "Other", "other.right", "wwOtherRight", "Other"));
		CustomSecurityRightsData.addRights(defs);
		DataResultSet rights = (DataResultSet)ok("RMA_GET_CUSTOM_RIGHTS").getResultSet("RmaCustomRights");
		List<String> names = column(rights, "rightFullName");
		// Finds the full name of the rma admin.rm right; orElseThrow fails the test if the listing
		// lacks it.
		String adminRm = names.stream().filter(n -> n.startsWith("rma.") && n.endsWith("admin.rm")).findFirst().orElseThrow();
		assertTrue(names.stream().noneMatch(n -> n.startsWith("other.")), names.toString());

		// RmaAlerts rows come from an outside program: the component only reads them, no service writes one
		m_ws.executeSQL("DELETE FROM RmaAlerts");
		// A1 carries the right the user holds, A2 a right under another class, so only A1 may be
		// listed.
		m_ws.executeSQL("INSERT INTO RmaAlerts (dAlertID, dAlertRight, dAlertMsg) VALUES ('A1', '" + adminRm + "', 'one'), ('A2', 'other.other.right', 'two')");
		assertEquals(List.of("A1"), column(ok("RMA_GET_USER_ALERTS").getResultSet("RmaUserAlerts"), "dAlertID"));
	}

	@Test
	void settingsSavedAreKeptInTheConfigAndReadBackByTheLoader() throws Exception
	{
		// Saves a valid fiscal start (month 4, day 30) together with two display settings; the
		// save raises the definition-changed alert.
		ok("RMA_SAVE_ENVIRONMENT", "FiscalStartMonth", "4", "FiscalStartDay", "30", "RmaRecordIconDisplay", "DE",
			"EnableCategoryDispositionsReview", "1");
		assertTrue(AlertUtils.existsAlert("RmaRecordsDefinitionChanged", 1));
		ResultSet env = ok("RMA_LOAD_ENVIRONMENT").getResultSet("RMA_ENVIRONMENT");
		assertEquals("4", ResultSetUtils.getValue(env, "FiscalStartMonth"));
		assertEquals("1", ResultSetUtils.getValue(env, "EnableCategoryDispositionsReview"));

		// What a later start reads: the settings file, through the component's loader.
		zendatra.shared.SharedObjects.putEnvironmentValue("FiscalStartDay", null);
		// Clearing FiscalStartDay first proves the value below comes from the settings file, not
		// from what the save left in the environment.
		NorraNoTables.loadToSharedObjectsEnvironment("custom_environment.hda", "RMA_ENVIRONMENT", "AdminEnvironmentMetaDefinition", "norraNo/config");
		assertEquals("30", zendatra.shared.SharedObjects.getEnvironmentValue("FiscalStartDay"));
		// The form's 1 is read back from the file as true.
		assertEquals("true", zendatra.shared.SharedObjects.getEnvironmentValue("EnableCategoryDispositionsReview"));

		// Form values over the saved ones.
		ResultSet merged = ok("RMA_MERGE_ENVIRONMENT", "FiscalStartDay", "5").getResultSet("RMA_ENVIRONMENT");
		// The form's day 5 wins; the month not sent keeps its saved 4.
		assertEquals("5", ResultSetUtils.getValue(merged, "FiscalStartDay"));
		assertEquals("4", ResultSetUtils.getValue(merged, "FiscalStartMonth"));

		// Month 2 with day 30 is refused with the fiscal day message, and the saved day stays 30.
		DataBinder bad = run("RMA_SAVE_ENVIRONMENT", "FiscalStartMonth", "2", "FiscalStartDay", "30", "RmaRecordIconDisplay", "DE");
		assertEquals("-1", bad.getLocal("StatusCode"));
		assertEquals("wwFiscalDayStart : Invalid day entry for month", bad.getLocal("StatusMessage"));
		assertEquals("30", ResultSetUtils.getValue(ok("RMA_LOAD_ENVIRONMENT").getResultSet("RMA_ENVIRONMENT"), "FiscalStartDay"));
	}

	/** A count file as the monitored requests leave them under norraNo/processMonitoring: 2 check-ins, 2 queries taking 4 s. */
	static void countFile(String name) throws Exception
	{
		// mkdirs creates the monitoring directory on the first call and does nothing once it
		// exists.
		File dir = new File(DirectoryLocator.getAppDataDirectory() + "norraNo/processMonitoring");
		dir.mkdirs();
		// Two such files add up to 4 requests and 4 queries taking 8 s, an average of 2 s per
		// query.
		java.nio.file.Files.writeString(new File(dir, name).toPath(), "@Properties LocalData\ndSource=System\ndRequestType=Checkin\n"
			+ "dNumOfRequests=2\ndNumOfItems=0\ndNumOfQueries=2\ndQueryTime=4000000000\ndValidationTime=0\ndRequestParseTime=0\n"
			+ "dServiceRequestTime=0\n@end\n");
	}

	@Test
	void performanceMonitoringTakesInTheCountFilesAtAPassWritesThemRaisesAndResetsItsAlert() throws Exception
	{
		// Monitoring on, times in seconds, query alert at 0.5 s and database writes once a day.
		ok("RMA_SAVE_PERFORMANCE_MONITORING", "RmaEnablePerformanceMonitoring", "1", "RmaTimeUnits", "inSeconds", "RmaQueryAvgAlert", "0.5",
			"RmaPerformanceAlertReviewer", "sysadmin", "RmaWriteToDBInterval", "1", "RmaWriteToDBIncrement", "inDays");
		// The log interval is put straight into the environment, next to the database interval
		// saved by the form.
		zendatra.shared.SharedObjects.putEnvironmentValue("RmaWriteToLogInterval", "1");
		zendatra.shared.SharedObjects.putEnvironmentValue("RmaWriteToLogIncrement", "inDays");
		File logs = new File(DirectoryLocator.getAppDataDirectory() + "norraNo/processMonitoring/logs");
		// Counts the log files already there, so the check below sees only the one this pass adds.
		int logged = logs.exists() ? logs.list().length : 0;
		countFile("a.hda");
		countFile("b.hda");
		File empty = new File(logs.getParentFile(), "z.hda"); // a count file with no counts: the steps after its read still run
		java.nio.file.Files.writeString(empty.toPath(), "@Properties LocalData\ndSource=System\n@end\n");
		// The pass reports the failure of reading z.hda, which has no dRequestType, while the
		// checks that follow show the other steps still ran.
		assertEquals("writePerformanceDataToSharedObjectFromFiles:!syParameterNotFound,dRequestType",
			zendatra.server.StandInScheduler.runPass(m_ws).getLocal("TaskFailed"));
		// Removed so a later pass does not meet the same failing file.
		empty.delete();
		// the files' counts, in the database and the log; their average query time (2 s) is over the alert's 0.5 s
		assertFalse(new File(DirectoryLocator.getAppDataDirectory() + "norraNo/processMonitoring/a.hda").exists());
		// a.hda is taken in and deleted, and its 2 requests plus b.hda's 2 give the stored 4.
		assertEquals("4", ResultSetUtils.getValue(m_ws.createResultSetSQL("SELECT dNumOfRequests FROM RmaPerformanceMonitoring"), "dNumOfRequests"));
		assertEquals(logged + 1, logs.list().length);
		assertTrue(AlertUtils.existsAlert("RmaPerformanceProcessingStatus", 1));

		// within the interval a pass keeps its counts to itself; the form adds them to the stored ones
		countFile("c.hda");
		// c.hda's counts stay with the pass: the stored total is still 4.
		zendatra.server.StandInScheduler.runPass(m_ws);
		assertEquals("4", ResultSetUtils.getValue(m_ws.createResultSetSQL("SELECT dNumOfRequests FROM RmaPerformanceMonitoring"), "dNumOfRequests"));
		ResultSet parents = ok("RMA_PERFORMANCE_MONITORING_INFO_FORM").getResultSet("RMA_PERFORMANCE_MONITORING_PARENTS");
		// One row per source, then the total row.
		assertEquals(List.of("System", "total"), column(parents, "dSource"));
		parents.first();
		// Stored 4 plus the pass's 2 make 6 requests; 3 files of 4 s make 12 s, and 12 s over 6
		// queries is the 2.000 average.
		assertEquals("6", ResultSetUtils.getValue(parents, "dNumOfRequests"));
		assertEquals("12.000", ResultSetUtils.getValue(parents, "dQueryTime"));
		assertEquals("2.000", ResultSetUtils.getValue(parents, "dAverageQueryTime"));

		ok("RMA_RESET_PERFORMANCE_MONITORING");
		assertFalse(AlertUtils.existsAlert("RmaPerformanceProcessingStatus", 1));
		parents = ok("RMA_PERFORMANCE_MONITORING_INFO_FORM").getResultSet("RMA_PERFORMANCE_MONITORING_PARENTS");
		// After the reset the form shows only the stored 4, and the alert is cleared.
		assertEquals("4", ResultSetUtils.getValue(parents, "dNumOfRequests"));
		assertEquals(List.of("System", "total"), column(parents, "dSource")); // opened again, System is listed once

		DataBinder bad = run("RMA_SAVE_PERFORMANCE_MONITORING", "RmaWriteToDBInterval", "often");
		// A non-integer interval is refused with the field and the value in the message.
		assertEquals("!csUieFieldNotInteger,wwRmaWriteToDBInterval,often", bad.getLocal("StatusMessage"));
	}

	@Test
	void customCategoryFieldsSavedAlterTheTableWriteTheirOptionsAndAreReadBackByALaterStart() throws Exception
	{
		// The definition is sent as text: a column count of 6, the column names, then two rows of
		// six values each.
		String fields = "6\nmdName\nmdCaption\nmdIsOptionList\nmdOptionListKey\nmdOptionListEntries\nmdType\n"
			+ "xCatOwner\nOwner\n1\nCatOwnerList\nRecords office,Legal\nText\n"
			+ "xCatNote\nReview note\n0\n-\n-\nMemo";
		ok("RMA_SAVE_CATEGORY_META_DEF", "dDispositionList", fields);
		List<String> columns = new ArrayList<String>();
		for (zendatra.data.FieldInfo fi : m_ws.getColumnList("CatMeta"))
		{
			// Uppercased so the check does not depend on the case in which the database reports
			// column names.
			columns.add(fi.m_name.toUpperCase());
		}
		assertTrue(columns.containsAll(List.of("XCATOWNER", "XCATNOTE")), columns.toString());
		// The comma-separated entries of the option list become two values.
		assertEquals(List.of("Records office", "Legal"), column(ok("RMA_LOAD_META_OPTIONS_LISTS").getResultSet("CatOwnerList"), "dValue"));

		// Starting again over the same database reads the saved definition file, as a later start
		// would.
		m_ws = StandInHost.start("jdbc:h2:mem:norranometa;DB_CLOSE_DELAY=-1");
		ResultSet edit = ok("RMA_LOAD_CATEGORY_META_DEF_FOR_EDIT").getResultSet("CATEGORY_META_DEF");
		assertEquals(List.of("xCatOwner", "xCatNote"), column(edit, "mdName"));
		// Display order follows the order in which the fields were saved, from 0.
		assertEquals(List.of("0", "1"), column(edit, "dDispOrder"));
		List<String> categoryFields = column(ok("RMA_LOAD_META_DEFINITION_OPTIONS_LISTS").getResultSet("CategoriesFieldList"), "dValue");
		assertTrue(categoryFields.containsAll(List.of("CatMeta.xCatOwner", "CatMeta.xCatNote")), categoryFields.toString());

		ok("RMA_VALIDATE_CATEGORY_META_DATA", "xCatOwner", "Legal");
		// Replaces the definition with a single Int field, so its validation can be checked.
		ok("RMA_SAVE_CATEGORY_META_DEF", "dDispositionList", "3\nmdName\nmdCaption\nmdType\nxCatYears\nYears kept\nInt");
		// The integer check names the field by its caption and shows the rejected value.
		assertEquals("!csUieFieldNotInteger,Years kept,ten", run("RMA_VALIDATE_CATEGORY_META_DATA", "xCatYears", "ten").getLocal("StatusMessage"));

		// A field name containing a space is refused.
		DataBinder bad = run("RMA_SAVE_CATEGORY_META_DEF", "dDispositionList", "2\nmdName\nmdType\nx Owner\nText");
		assertEquals("Error:  No spaces in field names", bad.getLocal("StatusMessage"));
		// A save with no dDispositionList at all is refused with its own message.
		assertEquals("!csRmaCategoryMustHaveDisposition", run("RMA_SAVE_CATEGORY_META_DEF").getLocal("StatusMessage"));
	}

	@Test
	void customCategoryAndFolderFieldValuesStoredOnCreateAndEditComeBackInTheBrowse() throws Exception
	{
		// Two custom category fields, one Text and one Int, that the create and edit calls below
		// fill.
		ok("RMA_SAVE_CATEGORY_META_DEF", "dDispositionList", "3\nmdName\nmdCaption\nmdType\nxCatOwner\nOwner\nText\nxCatYears\nYears kept\nInt");
		// Goes through the file plan test's helper, which takes name=value strings; the custom
		// fields ride along as extra arguments.
		NorraNoFilePlanTest.ok("CREATE_CATEGORY", NorraNoFilePlanTest.CATEGORY, "dCategoryID=CCF", "dCategoryName=Custom", "dSeriesID=",
			"xCatOwner=Legal", "xCatYears=7");
		ResultSet info = ok("BROWSE_CATEGORY_FORM", "dCategoryID", "CCF").getResultSet("CAT_INFO");
		assertEquals(List.of("Legal", "7"), List.of(ResultSetUtils.getValue(info, "xCatOwner"), ResultSetUtils.getValue(info, "xCatYears")));
		NorraNoFilePlanTest.ok("EDIT_CATEGORY", NorraNoFilePlanTest.CATEGORY, "dCategoryID=CCF", "dCategoryName=Custom", "dSeriesID=",
			"xCatOwner=Finance", "xCatYears=10");
		info = ok("BROWSE_CATEGORY_FORM", "dCategoryID", "CCF").getResultSet("CAT_INFO");
		assertEquals(List.of("Finance", "10"), List.of(ResultSetUtils.getValue(info, "xCatOwner"), ResultSetUtils.getValue(info, "xCatYears")));

		// The same steps for folders: one custom field, set on create, changed on edit, read in
		// the browse.
		ok("RMA_SAVE_FOLDERS_META_DEF", "dDispositionList", "3\nmdName\nmdCaption\nmdType\nxFolderOwner\nOwner\nText");
		NorraNoFilePlanTest.ok("CREATE_FOLDER", NorraNoFilePlanTest.FOLDER, "dFolderID=CFF", "dFolderName=Custom", "dParentID=",
			"dCategoryID=CCF", "xFolderOwner=Legal");
		NorraNoFilePlanTest.ok("EDIT_FOLDER", NorraNoFilePlanTest.FOLDER, "dFolderID=CFF", "dFolderName=Custom", "dParentID=",
			"dCategoryID=CCF", "xFolderOwner=Finance");
		info = ok("BROWSE_FOLDER_FORM", "dFolderID", "CFF").getResultSet("FOLDER_INFO");
		assertEquals("Finance", ResultSetUtils.getValue(info, "xFolderOwner"));
	}

	@Test
	void editableHdaFileSeededFromItsTableThenSavedIsTheConfigOfALaterStart() throws Exception
	{
		// The form returns the file's text built from the current table rows.
		String text = ok("RMA_EDIT_HDA_FILE_FORM", "hdaName", "DisabledDispositionActions").getLocal("hdaFileText");
		assertTrue(text.contains("@ResultSet DisabledDispositionActions"), text);
		// Adds a wwRmaArchive row right before the result set's end marker.
		ok("RMA_UPDATE_HDA_FILE", "hdaName", "DisabledDispositionActions", "hdaFileText",
			text.replace("dispositionAction\n@end", "dispositionAction\nwwRmaArchive\n@end"));
		// A fresh start reads the saved file, so the table now holds only the added row.
		StandInHost.start("jdbc:h2:mem:norranometa;DB_CLOSE_DELAY=-1");
		assertEquals(List.of("wwRmaArchive"), column(zendatra.shared.SharedObjects.getTable("DisabledDispositionActions"), "dispositionAction"));
		// Without hdaName there is no file to update, and the save is refused.
		assertEquals("!csNoHdaFileToUpdate", run("RMA_UPDATE_HDA_FILE", "hdaFileText", text).getLocal("StatusMessage"));
	}

	@Test
	void categoriesListAndAllMetadataFields() throws Exception
	{
		// System is among the categories listed.
		assertTrue(column(ok("RMA_LOAD_CATEGORIES_LIST_OPTIONS").getResultSet("CategoriesList"), "dValue").contains("System"));

		// The records fields (their definition ships with the file plan's).
		DataResultSet records = new DataResultSet(new String[] { "dName", "dCaption", "dType" });
		records.addRowWithList(List.of("xCategoryID", "wwRmaCategoryID", "Text"));
		// The records field definition is put in place so the full field list can include
		// xCategoryID next to standard fields such as dDocName.
		zendatra.shared.SharedObjects.putTable("RecordsMetaDefinition", records);
		List<String> all = column(ok("RMA_LOAD_ALL_METADATA_FIELDS").getResultSet("ALL_METADATA_FIELDS"), "dName");
		assertTrue(all.containsAll(List.of("dDocName", "xCategoryID")), all.toString());
	}
}
