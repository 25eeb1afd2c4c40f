/*
 * Drives the records file plan services end to end against an in-memory H2 database that the host
 * starts once for the whole class. Each test builds its own series, categories, folders and
 * checked-in items, calls services through run, ok and fail, then checks either the response
 * binder or the tables read directly through SQL. All tests share one workspace and database, and
 * nothing is cleared between them, so every test uses IDs no other test uses, and results never
 * depend on test order. ok asserts status 0 and hands back the binder for further checks; fail
 * asserts status -1 and returns the status message, a key optionally followed by comma-separated
 * arguments.
 */
package norrano;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import zendatra.data.DataBinder;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.server.StandInHost;

/** The records file plan services, through the stand-in host's start: series, categories, folders, records. */
class NorraNoFilePlanTest
{
	/**
	 * Set once in start and shared by every test and by ancestors; used for SQL reads and for
	 * direct updates that go around the services.
	 */
	static Workspace ws;

	/**
	 * Defaults in "name=value" form that run puts before each call's own arguments, so an argument
	 * with the same key replaces the default; an empty value after '=' sends an empty string.
	 */
	static final String[] SERIES = { "dSeriesDescription=", "dIsHidden=0" };
	/**
	 * Gives each created or edited category a security group, author and zeroed flags, so a test
	 * only passes the fields it varies.
	 */
	static final String[] CATEGORY = { "dCategoryDescription=", "dDispAuthority=", "dIsPermanent=0", "dIsVital=0", "dVitalReviewer=",
		"dVitalPeriod=0", "dVitalPeriodUnits=", "xClbraAliasList=", "xClbraUserList=", "dSecurityGroup=RecordsGroup", "dDocAccount=",
		"dDocAuthor=sysadmin", "dDispositionType=", "dIsNoRevisionsCategory=0", "dIsNoDeleteCategory=0" };
	/**
	 * Folder defaults; for example "dIsFilePlan=" here is replaced by "dIsFilePlan=1" when a test
	 * passes it.
	 */
	static final String[] FOLDER = { "dFolderDescription=", "dSeriesID=", "dIsFilePlan=", "dFilePlanType=", "dContainsOnly=",
		"dDerivedCategories=", "dCategories=", "dDocAuthor=sysadmin", "dSecurityGroup=RecordsGroup", "dDocAccount=" };

	/**
	 * Runs once before any test, which is why ws and this method are static; DB_CLOSE_DELAY=-1
	 * keeps the in-memory H2 database alive between connections for the JVM's life.
	 */
	@BeforeAll
	static void start() throws Exception
	{
		ws = StandInHost.start("jdbc:h2:mem:fileplan;DB_CLOSE_DELAY=-1");
	}

	@Test
	void seriesAreCreatedNestedEditedBrowsedAndDeleted() throws Exception
	{
		// SA is a root with depth 1; SB below passes no dDepth, so the "2" read back is computed
		// by the service from its parent's depth 1.
		ok("CREATE_SERIES", SERIES, "dSeriesID=SA", "dSeriesName=Top", "dParentSeriesID=", "dIsRootSeries=1", "dDepth=1");
		DataBinder r = ok("CREATE_SERIES", SERIES, "dSeriesID=SB", "dSeriesName=Child", "dParentSeriesID=SA", "dIsRootSeries=0");
		assertEquals("2", r.getLocal("dDepth"));
		// An empty name is refused with the required-field key followed by the field's label key.
		assertEquals("!csUieFieldRequired,wwRmaSeriesName",
			fail("CREATE_SERIES", SERIES, "dSeriesID=SC", "dSeriesName=", "dParentSeriesID=SA", "dIsRootSeries=0"));
		ok("EDIT_SERIES", SERIES, "dSeriesID=SB", "dSeriesName=Child B");

		// Browsing SA lists SB under SERIES_CHILDREN with the name set by the edit just before, so
		// the edit was stored; getValue reads the current, here first, row.
		r = ok("BROWSE_SERIES_FORM", new String[0], "dSeriesID=SA");
		assertEquals("Child B", ResultSetUtils.getValue(r.getResultSet("SERIES_CHILDREN"), "dSeriesName"));
		// A series' PATH result set starts at its root ancestor, SA for SB.
		r = ok("BROWSE_SERIES_FORM", new String[0], "dSeriesID=SB");
		ResultSet path = r.getResultSet("PATH");
		assertEquals("SA", ResultSetUtils.getValue(path, "pathid"));

		// MyFavorites is refused as a root series, and the message echoes the ID; deleting SA
		// below also removes its child SB, as the next check shows for both IDs.
		assertEquals("!csRmaCannotDeleteRootSeries,MyFavorites", fail("DELETE_SERIES", new String[0], "dSeriesID=MyFavorites"));
		ok("DELETE_SERIES", new String[0], "dSeriesID=SA");
		assertTrue(ws.createResultSetSQL("SELECT * FROM Series WHERE dSeriesID IN ('SA', 'SB')").isEmpty());
		// The deleted rows are listed; a series made again with the same ID leaves the list.
		assertEquals(2, ((zendatra.data.DataResultSet)ws.createResultSetSQL("SELECT * FROM TableModHistory WHERE dKeyValues IN ('SA', 'SB')")).getNumRows());
		// After SA is made again the history count drops from 2 to 1, leaving only SB's row.
		ok("CREATE_SERIES", SERIES, "dSeriesID=SA", "dSeriesName=Top", "dParentSeriesID=", "dIsRootSeries=1", "dDepth=1");
		assertEquals(1, ((zendatra.data.DataResultSet)ws.createResultSetSQL("SELECT * FROM TableModHistory WHERE dKeyValues IN ('SA', 'SB')")).getNumRows());
	}

	@Test
	void categoriesAreCreatedEditedBrowsedAndDeletedInASeries() throws Exception
	{
		// One root series holds both categories created below.
		ok("CREATE_SERIES", SERIES, "dSeriesID=SD", "dSeriesName=Cats", "dParentSeriesID=", "dIsRootSeries=1", "dDepth=1");
		ok("CREATE_CATEGORY", CATEGORY, "dCategoryID=CA", "dCategoryName=Cat A", "dSeriesID=SD");
		// Creating CB with IsCreateNew=1 reports the sibling created before it in SD as
		// NODE_CATEGORY_ followed by its ID.
		assertEquals("NODE_CATEGORY_CA",
			ok("CREATE_CATEGORY", CATEGORY, "dCategoryID=CB", "dCategoryName=Cat B", "dSeriesID=SD", "IsCreateNew=1").getLocal("lastCategorySibling"));
		// An empty category name fails with the name's label key as argument.
		assertEquals("!csUieFieldRequired,wwRmaCategoryName", fail("CREATE_CATEGORY", CATEGORY, "dCategoryID=CC", "dCategoryName=", "dSeriesID=SD"));
		ok("EDIT_CATEGORY", CATEGORY, "dCategoryID=CA", "dCategoryName=Cat A2", "dSeriesID=SD");

		DataBinder r = ok("BROWSE_SERIES_FORM", new String[0], "dSeriesID=SD");
		// The result set is cast to read its row count: both CA and CB are children of SD.
		assertEquals(2, ((zendatra.data.DataResultSet)r.getResultSet("CATEGORY_CHILDREN")).getNumRows());
		// CAT_INFO shows the edited name, and PATH for a category holds its series.
		r = ok("BROWSE_CATEGORY_FORM", new String[0], "dCategoryID=CA");
		assertEquals("Cat A2", ResultSetUtils.getValue(r.getResultSet("CAT_INFO"), "dCategoryName"));
		assertEquals("SD", ResultSetUtils.getValue(r.getResultSet("PATH"), "pathid"));

		// Deletion is checked in the Categories table rather than through a browse form.
		ok("DELETE_CATEGORY", new String[0], "dCategoryID=CB");
		assertTrue(ws.createResultSetSQL("SELECT * FROM Categories WHERE dCategoryID = 'CB'").isEmpty());
	}

	@Test
	void foldersAreCreatedEditedBrowsedAndDeletedInACategory() throws Exception
	{
		// The category has no series; FA takes it directly and FB, with an empty category, gets it
		// through derivation from FA.
		ok("CREATE_CATEGORY", CATEGORY, "dCategoryID=CF", "dCategoryName=Folders", "dSeriesID=");
		ok("CREATE_FOLDER", FOLDER, "dFolderID=FA", "dFolderName=Top", "dParentID=", "dCategoryID=CF");
		ok("CREATE_FOLDER", FOLDER, "dFolderID=FB", "dFolderName=Sub", "dParentID=FA", "dCategoryID=");
		// An empty folder ID fails with the folder ID label key.
		assertEquals("!csUieFieldRequired,wwRmaFolderID", fail("CREATE_FOLDER", FOLDER, "dFolderID=", "dFolderName=X", "dParentID=FA", "dCategoryID="));
		ok("EDIT_FOLDER", FOLDER, "dFolderID=FB", "dFolderName=Sub B", "dParentID=FA", "dCategoryID=");
		// A folder's new security and notification scripts reach its sub-folder's derived scripts.
		ok("EDIT_FOLDER", FOLDER, "dFolderID=FA", "dFolderName=Top", "dParentID=", "dCategoryID=CF", "dSecurityScripts=S1", "dNotificationScripts=N1");
		// Derived scripts are stored comma-wrapped: S1 set on FA reaches FB as ",S1,".
		ResultSet derived = ws.createResultSetSQL("SELECT dDerivedSecurityScripts, dDerivedNotifScripts FROM Folders WHERE dFolderID = 'FB'");
		assertEquals(",S1,", ResultSetUtils.getValue(derived, "dDerivedSecurityScripts"));
		assertEquals(",N1,", ResultSetUtils.getValue(derived, "dDerivedNotifScripts"));
		// Editing an unknown folder ID fails, with no argument in the message.
		assertEquals("!csRMAErrorInfoFolder", fail("EDIT_FOLDER", FOLDER, "dFolderID=FZ", "dFolderName=Z", "dParentID=", "dCategoryID="));

		// FOLDER_CHILDREN of FA holds FB under its edited name, and FOLDER_INFO of FA has its own
		// category as derived category.
		DataBinder r = ok("BROWSE_FOLDER_FORM", new String[0], "dFolderID=FA");
		assertEquals("Sub B", ResultSetUtils.getValue(r.getResultSet("FOLDER_CHILDREN"), "dFolderName"));
		assertEquals("CF", ResultSetUtils.getValue(r.getResultSet("FOLDER_INFO"), "dDerivedCategoryID"));

		// A folder whose derived values no service wrote (every folder service derives them, and its sub-folders'): the update derives them.
		ws.executeSQL("UPDATE Folders SET dDerivedCategoryID = '' WHERE dFolderID = 'FB'");
		// Recomputes FB's blanked derived category from FA, restoring CF.
		ok("UPDATE_ALL_FOLDER_DERIVED_METADATA", new String[0]);
		assertEquals("CF", ResultSetUtils.getValue(ws.createResultSetSQL("SELECT dDerivedCategoryID FROM Folders WHERE dFolderID = 'FB'"), "dDerivedCategoryID"));
		// Closing FA sets dDerivedIsClosed to "1" on its sub-folder FB.
		ok("CLOSE_FOLDER", new String[0], "dFolderID=FA");
		assertEquals("1", ResultSetUtils.getValue(ws.createResultSetSQL("SELECT dDerivedIsClosed FROM Folders WHERE dFolderID = 'FB'"), "dDerivedIsClosed"));
		String item = ok("CHECKIN_NEW", new String[0], "dDocName=obs1", "dDocTitle=Obs 1").getLocal("dID");
		ok("FILE_RECORD", new String[0], "dID=" + item, "xCategoryID=", "xFolderID=FB");
		// Marking FA obsolete writes the obsolete date down to sub-folder FB.
		ok("SET_FOLDER_OBSOLETE", new String[0], "dFolderID=FA", "xRecordObsoleteDate=2026-01-02 00:00:00");
		assertNotNull(ResultSetUtils.getValue(ws.createResultSetSQL("SELECT dRecordObsoleteDate FROM Folders WHERE dFolderID = 'FB'"), "dRecordObsoleteDate"));
		// The record is sent a later obsolete date, yet DocMeta still holds the folder's earlier
		// date; contains is used because the stored value may carry a different time format.
		ok("SET_RECORD_OBSOLETE", new String[0], "dID=" + item, "xRecordObsoleteDate=2030-01-02 00:00:00");
		assertTrue(ResultSetUtils.getValue(ws.createResultSetSQL("SELECT xRecordObsoleteDate FROM DocMeta WHERE dID = " + item), "xRecordObsoleteDate")
			.contains("2026-01-02"));

		// Deleting a sub-folder returns its parent's ID so a caller can go back to it.
		r = ok("DELETE_FOLDER", new String[0], "dFolderID=FB");
		assertEquals("FA", r.getLocal("parentRedirectID"));
		// FC is made only so that deleting FA below must also remove a sub-folder.
		ok("CREATE_FOLDER", FOLDER, "dFolderID=FC", "dFolderName=Sub C", "dParentID=FA", "dCategoryID=");
		ok("DELETE_FOLDER", new String[0], "dFolderID=FA"); // with its sub-folder, and their FoldersMeta rows
		assertTrue(ws.createResultSetSQL("SELECT * FROM Folders WHERE dFolderID IN ('FA', 'FB', 'FC')").isEmpty());
		assertTrue(ws.createResultSetSQL("SELECT * FROM FoldersMeta WHERE dFolderID IN ('FA', 'FC')").isEmpty());
	}

	@Test
	void contentItemsAreFiledAsRecordsIntoACategoryAndFolders() throws Exception
	{
		// Category CR with two nested folders and two fresh items as the filing targets.
		ok("CREATE_CATEGORY", CATEGORY, "dCategoryID=CR", "dCategoryName=Records", "dSeriesID=");
		ok("CREATE_FOLDER", FOLDER, "dFolderID=FR1", "dFolderName=R1", "dParentID=", "dCategoryID=CR");
		ok("CREATE_FOLDER", FOLDER, "dFolderID=FR2", "dFolderName=R2", "dParentID=FR1", "dCategoryID=");
		String one = ok("CHECKIN_NEW", new String[0], "dDocName=rec1", "dDocTitle=Record 1").getLocal("dID");
		String two = ok("CHECKIN_NEW", new String[0], "dDocName=rec2", "dDocTitle=Record 2").getLocal("dID");

		// Item one goes into the category only; item two into two folders given as one
		// comma-separated value.
		ok("FILE_RECORD", new String[0], "dID=" + one, "xCategoryID=CR", "xFolderID=");
		ok("FILE_RECORD", new String[0], "dID=" + two, "xCategoryID=", "xFolderID=FR1,FR2");
		// An unknown folder fails with its ID as argument; with both category and folder empty the
		// call fails too.
		assertEquals("!csRMAErrorInfoFolder2,FRX", fail("FILE_RECORD", new String[0], "dID=" + two, "xCategoryID=", "xFolderID=FRX"));
		assertEquals("!csErrorMustSpecifyFolderOrCategory", fail("FILE_RECORD", new String[0], "dID=" + two, "xCategoryID=", "xFolderID="));

		assertEquals("CR", ResultSetUtils.getValue(ws.createResultSetSQL("SELECT xCategoryID FROM DocMeta WHERE dID = " + one), "xCategoryID"));
		// One RecordsFoldersMap row per folder item two was filed into, so two rows.
		ResultSet map = ws.createResultSetSQL("SELECT dFolderID FROM RecordsFoldersMap WHERE dID = " + two + " ORDER BY dFolderID");
		assertEquals(2, ((zendatra.data.DataResultSet)map).getNumRows());
		// The test expects the value O in dRmaProcessState on the filed item's revision row.
		assertEquals("O", ResultSetUtils.getValue(ws.createResultSetSQL("SELECT dRmaProcessState FROM Revisions WHERE dID = " + two), "dRmaProcessState"));

		// A category's restrictions reach its records (with the setting on); RMA_SET_IS_RECORD_FLAG then marks them records.
		zendatra.shared.SharedObjects.putEnvironmentValue("RMAEnableCategoryRestrictionUpdates", "true");
		try
		{
			ok("EDIT_CATEGORY", CATEGORY, "dCategoryID=CR", "dCategoryName=Records", "dSeriesID=", "dIsNoRevisionsCategory=1", "dIsNoDeleteCategory=1",
				"dIsNoEditCategory=1");
		}
		finally
		{
			zendatra.shared.SharedObjects.putEnvironmentValue("RMAEnableCategoryRestrictionUpdates", "false");
		}
		// After this service both items have xIsRecord "1"; rows are ordered by dID, getValue
		// reads the first and next moves to the second.
		ok("RMA_SET_IS_RECORD_FLAG", new String[0]);
		ResultSet flags = ws.createResultSetSQL("SELECT dID, xIsRecord FROM DocMeta WHERE dID IN (" + one + ", " + two + ") ORDER BY dID");
		assertEquals("1", ResultSetUtils.getValue(flags, "xIsRecord"));
		flags.next();
		assertEquals("1", ResultSetUtils.getValue(flags, "xIsRecord"));
	}

	@Test
	void severalItemsAreMovedAndDeletedAtOnce() throws Exception
	{
		// FM1 in CM1 holds FM2; FM3 sits in CM2; series SM is the later target for a category
		// move.
		ok("CREATE_SERIES", SERIES, "dSeriesID=SM", "dSeriesName=Move", "dParentSeriesID=", "dIsRootSeries=1", "dDepth=1");
		ok("CREATE_CATEGORY", CATEGORY, "dCategoryID=CM1", "dCategoryName=M1", "dSeriesID=");
		ok("CREATE_CATEGORY", CATEGORY, "dCategoryID=CM2", "dCategoryName=M2", "dSeriesID=");
		ok("CREATE_FOLDER", FOLDER, "dFolderID=FM1", "dFolderName=M1", "dParentID=", "dCategoryID=CM1");
		ok("CREATE_FOLDER", FOLDER, "dFolderID=FM2", "dFolderName=M2", "dParentID=FM1", "dCategoryID=");
		ok("CREATE_FOLDER", FOLDER, "dFolderID=FM3", "dFolderName=M3", "dParentID=", "dCategoryID=CM2");

		// Multiple-item arguments share an index suffix: the ID, its type and a
		// collectionselect<type><n> flag set to 1 to mark it selected.
		ok("RMA_MOVE_MULTIPLE", new String[0], "destinationID=FM3", "destinationIDType=folder", "fromdCollectionID0=FM2",
			"fromdCollectionIDtype0=folder", "collectionselectfolder0=1");
		// FM2 now has FM3 as parent, and its derived category changes to CM2 from its new parent.
		ResultSet moved = ws.createResultSetSQL("SELECT * FROM Folders WHERE dFolderID = 'FM2'");
		assertEquals("FM3", ResultSetUtils.getValue(moved, "dParentID"));
		assertEquals("CM2", ResultSetUtils.getValue(moved, "dDerivedCategoryID"));
		// A category moved to a series gets that series in its dSeriesID.
		ok("RMA_MOVE_MULTIPLE", new String[0], "destinationID=SM", "destinationIDType=series", "fromdCollectionID0=CM1",
			"fromdCollectionIDtype0=category", "collectionselectcategory0=1");
		assertEquals("SM", ResultSetUtils.getValue(ws.createResultSetSQL("SELECT dSeriesID FROM Categories WHERE dCategoryID = 'CM1'"), "dSeriesID"));
		// FM2 now lies under FM3, so moving FM3 into FM2 would place it inside itself and is
		// refused.
		assertEquals("!csRmaDestinationCanNotBeInSource", fail("RMA_MOVE_MULTIPLE", new String[0], "destinationID=FM2", "destinationIDType=folder",
			"fromdCollectionID0=FM3", "fromdCollectionIDtype0=folder", "collectionselectfolder0=1"));

		// Three items are selected; the root series MyFavorites cannot go, so the call still
		// returns status 0, counts 2 deletions and names the failure in failedSeriesIDs.
		DataBinder r = ok("RMA_DELETE_MULTIPLE", new String[0], "fromdCollectionID0=FM3", "fromdCollectionIDtype0=folder", "collectionselectfolder0=1",
			"fromdCollectionID1=CM1", "fromdCollectionIDtype1=category", "collectionselectcategory1=1", "fromdCollectionID2=MyFavorites",
			"fromdCollectionIDtype2=series", "collectionselectseries2=1");
		assertEquals("2", r.getLocal("numItemsDeleted"));
		assertTrue(r.getLocal("failedSeriesIDs").contains("csRmaCannotDeleteRootSeries"));
		// No FM folder is left: FM3 took FM2 with it, and FM1 went with its category CM1.
		assertTrue(ws.createResultSetSQL("SELECT * FROM Folders WHERE dFolderID LIKE 'FM%'").isEmpty());

		ok("CREATE_FOLDER", FOLDER, "dFolderID=FM4", "dFolderName=M4", "dParentID=", "dCategoryID=CM2");
		ok("CREATE_FOLDER", FOLDER, "dFolderID=FM5", "dFolderName=M5", "dParentID=", "dCategoryID=CM2");
		// Both selected folders end up with dIsClosed "1"; with nothing selected the same service
		// fails.
		ok("RMA_CLOSE_FOLDERS_MULTIPLE", new String[0], "fromdCollectionID0=FM4", "fromdCollectionIDtype0=folder", "collectionselectfolder0=1",
			"fromdCollectionID1=FM5", "fromdCollectionIDtype1=folder", "collectionselectfolder1=1");
		assertEquals(2, ((zendatra.data.DataResultSet)ws.createResultSetSQL("SELECT * FROM Folders WHERE dFolderID IN ('FM4', 'FM5') AND dIsClosed = '1'")).getNumRows());
		assertEquals("!csRmaSelectItemToPerformAction", fail("RMA_CLOSE_FOLDERS_MULTIPLE", new String[0]));
		// The multiple action form runs the trigger service on each selected folder.
		ok("CREATE_FOLDER", FOLDER, "dFolderID=FM6", "dFolderName=M6", "dParentID=", "dCategoryID=CM2");
		// The form runs triggerService once for each selected item, here closing FM6.
		ok("RMA_MULTIPLE_ACTION_FORM_SUBMIT", new String[0], "isObjectsSelected=1", "triggerService=CLOSE_FOLDER_SUB_SERVICE", "triggerQuery=Qfolder",
			"dateFieldCommon=RecordFilingDate", "fromdCollectionID0=FM6", "fromdCollectionIDtype0=folder", "collectionselectfolder0=1");
		assertEquals("1", ResultSetUtils.getValue(ws.createResultSetSQL("SELECT dIsClosed FROM Folders WHERE dFolderID = 'FM6'"), "dIsClosed"));
		String one = ok("CHECKIN_NEW", new String[0], "dDocName=mul1", "dDocTitle=Mul 1").getLocal("dID");
		String two = ok("CHECKIN_NEW", new String[0], "dDocName=mul2", "dDocTitle=Mul 2").getLocal("dID");
		// selectedDocList is a comma-separated list of dIDs, each filed into CM2.
		ok("RMA_FILE_RECORDS_MULTIPLE", new String[0], "selectedDocList=" + one + "," + two, "xCategoryID=CM2", "xFolderID=");
		assertEquals(2, ((zendatra.data.DataResultSet)ws.createResultSetSQL("SELECT * FROM DocMeta WHERE xCategoryID = 'CM2'")).getNumRows());
		// selectedList separates category IDs with "##".
		ok("RMA_DELETE_CATEGORIES_MULTIPLE", new String[0], "selectedList=CM2##CM1");
		assertTrue(ws.createResultSetSQL("SELECT * FROM Categories WHERE dCategoryID LIKE 'CM%'").isEmpty());
	}

	@Test
	void pathsAndOptionsOfTheFilePlanAreListed() throws Exception
	{
		ok("CREATE_SERIES", SERIES, "dSeriesID=SP", "dSeriesName=Paths", "dParentSeriesID=", "dIsRootSeries=1", "dDepth=1");
		ok("CREATE_CATEGORY", CATEGORY, "dCategoryID=CP", "dCategoryName=PathCat", "dSeriesID=SP");
		ok("CREATE_FOLDER", FOLDER, "dFolderID=FP1", "dFolderName=P1", "dParentID=", "dCategoryID=CP");
		ok("CREATE_FOLDER", FOLDER, "dFolderID=FP2", "dFolderName=P2", "dParentID=FP1", "dCategoryID=");

		// PathResultSets has one row per selected ID; each path is its own result set named RMA_,
		// the type and the ID, and FP2's has four rows: SP, CP, FP1, FP2.
		DataBinder r = ok("RMA_GET_PATHS", new String[0], "selectedIDtype=folder", "selectedID=FP1,FP2", "listingPathID=CP", "listingPathIDName=dCategoryID");
		assertEquals(2, ((zendatra.data.DataResultSet)r.getResultSet("PathResultSets")).getNumRows());
		assertEquals(4, ((zendatra.data.DataResultSet)r.getResultSet("RMA_folder_FP2")).getNumRows());
		// The listing path for category CP has two rows, its series SP and CP itself.
		assertEquals(2, ((zendatra.data.DataResultSet)r.getResultSet("LISTING_PATH")).getNumRows());
		// Segments are joined with ':' and each starts with '!': series, category, then folders
		// down to FP2.
		assertEquals("!Paths:!PathCat:!P1:!P2", ok("RMA_GET_PATH_ONLY", new String[0], "dID=FP2", "dType=folder").getLocal("Path"));

		// Both FP1 and its sub-folder FP2 are offered as folders of CP.
		r = ok("RMA_GET_CATEGORY_FOLDERS_OPTIONS", new String[0], "dCategoryID=CP");
		assertEquals(2, ((zendatra.data.DataResultSet)r.getResultSet("CategoryFoldersOptions")).getNumRows());
		r = ok("RMA_GET_CATEGORY_OPTIONS", new String[0]);
		// findValue returns null when no row matches, so no System category is offered.
		assertNull(ResultSetUtils.findValue(r.getResultSet("CategoryOptions"), "dCategoryID", "System", "dCategoryID"));
		assertEquals("PathCat", ResultSetUtils.findValue(r.getResultSet("CategoryOptions"), "dCategoryID", "CP", "dCategoryName"));
	}

	@Test
	void filePlanFoldersDeriveCategoriesAndPartSchedulesCreateParts() throws Exception
	{
		ok("CREATE_CATEGORY", CATEGORY, "dCategoryID=CV", "dCategoryName=Volumes", "dSeriesID=");
		// dCategories is sent as "CV, CW"; FV2 derives its own CX first and then its parent's
		// list, comma-wrapped with the space gone: ",CX,CV,CW,".
		ok("CREATE_FOLDER", FOLDER, "dFolderID=FV1", "dFolderName=V1", "dParentID=", "dCategoryID=CV", "dIsFilePlan=1", "dFilePlanType=F",
			"dCategories=CV, CW");
		ok("CREATE_FOLDER", FOLDER, "dFolderID=FV2", "dFolderName=V2", "dParentID=FV1", "dCategoryID=", "dIsFilePlan=1", "dFilePlanType=R",
			"dCategories=CX");
		ResultSet child = ws.createResultSetSQL("SELECT * FROM Folders WHERE dFolderID = 'FV2'");
		assertEquals(",CX,CV,CW,", ResultSetUtils.getValue(child, "dDerivedCategories"));
		// Adding child FV2 of file plan type R sets parent FV1's dContainsOnly to R; deleting FV2
		// at the end clears it back to "".
		assertEquals("R", ResultSetUtils.getValue(ws.createResultSetSQL("SELECT dContainsOnly FROM Folders WHERE dFolderID = 'FV1'"), "dContainsOnly"));

		String one = ok("CHECKIN_NEW", new String[0], "dDocName=vol1", "dDocTitle=Vol 1").getLocal("dID");
		String two = ok("CHECKIN_NEW", new String[0], "dDocName=vol2", "dDocTitle=Vol 2").getLocal("dID");
		ok("FILE_RECORD", new String[0], "dID=" + one, "xCategoryID=CV", "xFolderID=");
		ok("FILE_RECORD", new String[0], "dID=" + two, "xCategoryID=CV", "xFolderID=");
		// Two records are filed in CV and the schedule is set to numDocs with value 2; the
		// response echoes the schedule type.
		DataBinder r = ok("EDIT_PART_SCHEDULE", new String[0], "dCategoryID=CV", "isScheduled=1", "ScheduleType=numDocs", "numDocs_value=2");
		assertEquals("numDocs", ResultSetUtils.getValue(r.getResultSet("PartSchedule"), "dScheduleType"));
		// Processing the schedule makes a folder of file plan type V in CV; getValue gives null if
		// none exists, hence assertNotNull, and both records are in it.
		ok("PROCESS_PART_SCHEDULES", new String[0]);
		String part = ResultSetUtils.getValue(ws.createResultSetSQL("SELECT dFolderID FROM Folders WHERE dCategoryID = 'CV' AND dFilePlanType = 'V'"), "dFolderID");
		assertNotNull(part);
		r = ok("GET_FOLDER_RECORDS", new String[0], "dFolderID=" + part);
		assertEquals(2, ((zendatra.data.DataResultSet)r.getResultSet("FolderRecords")).getNumRows());

		ok("DELETE_FOLDER", new String[0], "dFolderID=FV2");
		assertEquals("", ResultSetUtils.getValue(ws.createResultSetSQL("SELECT dContainsOnly FROM Folders WHERE dFolderID = 'FV1'"), "dContainsOnly"));
	}

	@Test
	void browsingAFolderListsItsChildFoldersAndRecordsByPage() throws Exception
	{
		// FN1 gets two sub-folders and two filed records, so its first page shows both kinds.
		ok("CREATE_CATEGORY", CATEGORY, "dCategoryID=CN", "dCategoryName=Browse", "dSeriesID=");
		ok("CREATE_FOLDER", FOLDER, "dFolderID=FN1", "dFolderName=N1", "dParentID=", "dCategoryID=CN");
		ok("CREATE_FOLDER", FOLDER, "dFolderID=FN2", "dFolderName=N2", "dParentID=FN1", "dCategoryID=");
		ok("CREATE_FOLDER", FOLDER, "dFolderID=FN3", "dFolderName=N3", "dParentID=FN1", "dCategoryID=");
		for (String name : new String[] { "nav1", "nav2" })
		{
			String id = ok("CHECKIN_NEW", new String[0], "dDocName=" + name, "dDocTitle=" + name).getLocal("dID");
			ok("FILE_RECORD", new String[0], "dID=" + id, "xCategoryID=", "xFolderID=FN1");
		}

		// Both sub-folders appear in FOLDER_CHILDREN and FOLDER_CHILDREN_NAV, and "false" says no
		// further page of objects exists.
		DataBinder r = ok("BROWSE_FOLDER_FORM", new String[0], "dFolderID=FN1");
		assertEquals(2, ((zendatra.data.DataResultSet)r.getResultSet("FOLDER_CHILDREN")).getNumRows());
		assertEquals(2, ((zendatra.data.DataResultSet)r.getResultSet("FOLDER_CHILDREN_NAV")).getNumRows());
		assertEquals("false", r.getLocal("hasMoreObjectRows"));
		zendatra.data.DataResultSet content = (zendatra.data.DataResultSet)r.getResultSet("CONTENT");
		assertEquals(2, content.getNumRows());
		// first moves to the first row so the order and URL can be read; nav1 comes first and its
		// URL holds its name under vault.
		content.first();
		assertEquals("nav1", ResultSetUtils.getValue(content, "dDocName"));
		assertTrue(ResultSetUtils.getValue(content, "URL").contains("vault/nav1/"));

		// The tree holds FN1 and its two sub-folders, three rows, and the two records filed in
		// FN1.
		r = ok("GET_FOLDER_TREE_RECORDS", new String[0], "dFolderID=FN1");
		assertEquals(3, ((zendatra.data.DataResultSet)r.getResultSet("FOLDER_TREE")).getNumRows());
		assertEquals(2, ((zendatra.data.DataResultSet)r.getResultSet("FOLDER_TREE_RECORDS")).getNumRows());

		// Every child fitted on page 1, so page 2 lists no child folders; an unknown folder ID
		// fails.
		r = ok("BROWSE_FOLDER_FORM", new String[0], "dFolderID=FN1", "objectPageNumber=2");
		assertEquals(0, ((zendatra.data.DataResultSet)r.getResultSet("FOLDER_CHILDREN")).getNumRows());
		assertEquals("!csRMAErrorInfoFolder", fail("BROWSE_FOLDER_FORM", new String[0], "dFolderID=FNX"));
	}

	@Test
	void aNewRevisionOfAFiledItemIsCheckedInAndStaysFiled() throws Exception
	{
		ok("CREATE_CATEGORY", CATEGORY, "dCategoryID=CQ", "dCategoryName=Revisions", "dSeriesID=");
		// A real temporary file is checked in as the primary file; primaryFile:path carries its
		// location.
		java.io.File file = java.io.File.createTempFile("fileplan", ".txt");
		java.nio.file.Files.writeString(file.toPath(), "text");
		String id = ok("CHECKIN_NEW", new String[0], "dDocName=rev1", "dDocTitle=Rev 1", "primaryFile=rev1.txt", "primaryFile:path=" + file.getPath())
			.getLocal("dID");
		ok("FILE_RECORD", new String[0], "dID=" + id, "xCategoryID=CQ", "xFolderID=");

		// The new revision has dRevisionID "2" and its own dID, and DocMeta shows it kept the
		// category and a filing date.
		DataBinder r = ok("RMA_CHECKIN_NEW_REVISION", new String[0], "dID=" + id);
		assertEquals("2", r.getLocal("dRevisionID"));
		ResultSet rev = ws.createResultSetSQL("SELECT * FROM DocMeta WHERE dID = " + r.getLocal("dID"));
		assertEquals("CQ", ResultSetUtils.getValue(rev, "xCategoryID"));
		assertNotNull(ResultSetUtils.getValue(rev, "xRecordFilingDate"));
		// The item is not checked out: the check-in fails and the check-out is undone.
		assertEquals("!csRmaFailedToCheckInNewRevision,rev1", fail("RMA_CHECKIN_CHECKED_OUT_REVISION", new String[0], "dID=" + r.getLocal("dID")));
	}

	@Test
	void theFoldersAncestorsMapFollowsCreatedMovedAndDeletedFolders() throws Exception
	{
		ok("CREATE_CATEGORY", CATEGORY, "dCategoryID=CAN", "dCategoryName=Ancestors", "dSeriesID=");
		// Two top folders, with ANS under AN1 and ANSS under ANS, give the map below; ANSS has a
		// row for each ancestor, AN1 and ANS.
		ok("CREATE_FOLDER", FOLDER, "dFolderID=AN1", "dFolderName=Top 1", "dParentID=", "dCategoryID=CAN");
		ok("CREATE_FOLDER", FOLDER, "dFolderID=AN2", "dFolderName=Top 2", "dParentID=", "dCategoryID=CAN");
		ok("CREATE_FOLDER", FOLDER, "dFolderID=ANS", "dFolderName=Sub", "dParentID=AN1", "dCategoryID=");
		ok("CREATE_FOLDER", FOLDER, "dFolderID=ANSS", "dFolderName=Sub sub", "dParentID=ANS", "dCategoryID=");
		// A top folder's one row has the ancestor "idcnull", which its sub folders skip.
		assertEquals("AN1>idcnull AN2>idcnull ANS>AN1 ANSS>AN1 ANSS>ANS", ancestors());

		// Moving ANS under AN2 rewrites the rows of ANS and of ANSS below it: AN1 becomes AN2
		// while ANSS keeps ANS.
		ok("RMA_MOVE_MULTIPLE", new String[0], "destinationID=AN2", "destinationIDType=folder", "fromdCollectionID0=ANS",
			"fromdCollectionIDtype0=folder", "collectionselectfolder0=1");
		assertEquals("AN1>idcnull AN2>idcnull ANS>AN2 ANSS>AN2 ANSS>ANS", ancestors());
		// The refused move leaves the map exactly as before.
		assertEquals("!csRmaDestinationCanNotBeInSource", fail("RMA_MOVE_MULTIPLE", new String[0], "destinationID=ANSS", "destinationIDType=folder",
			"fromdCollectionID0=AN2", "fromdCollectionIDtype0=folder", "collectionselectfolder0=1"));
		assertEquals("AN1>idcnull AN2>idcnull ANS>AN2 ANSS>AN2 ANSS>ANS", ancestors());
		// Folders without rows (made before the map) get them from the upgrade.
		ws.executeSQL("DELETE FROM FoldersAncestorsMap WHERE dFolderID LIKE 'AN%'");
		// The rebuilt map equals the one the services kept up.
		ok("UPGRADE_FOLDERS_ANCESTORS_MAP", new String[0]);
		assertEquals("AN1>idcnull AN2>idcnull ANS>AN2 ANSS>AN2 ANSS>ANS", ancestors());

		// Deleting ANS drops its rows and those of its sub-folder ANSS.
		ok("DELETE_FOLDER", new String[0], "dFolderID=ANS");
		assertEquals("AN1>idcnull AN2>idcnull", ancestors());
	}

	/**
	 * Joins the map's rows as space-separated "folder>ancestor" pairs sorted by folder, then
	 * ancestor, for example ANS under AN1 as "ANS>AN1"; the LIKE 'AN%' filter keeps folders of
	 * other tests out.
	 */
	static String ancestors() throws Exception
	{
		StringBuilder buf = new StringBuilder();
		ResultSet map = ws.createResultSetSQL("SELECT dFolderID, dAncestorID FROM FoldersAncestorsMap WHERE dFolderID LIKE 'AN%' ORDER BY dFolderID, dAncestorID");
		for (map.first(); map.isRowPresent(); map.next())
		{
			buf.append(buf.length() > 0 ? " " : "").append(ResultSetUtils.getValue(map, "dFolderID")).append('>').append(ResultSetUtils.getValue(map, "dAncestorID"));
		}
		return buf.toString();
	}

	/**
	 * Merges the defaults and then the call's own arguments into one Properties and runs the
	 * service as sysadmin; a later duplicate key replaces an earlier one.
	 */
	static DataBinder run(String service, String[] common, String... args)
	{
		Properties local = new Properties();
		for (String[] list : new String[][] { common, args })
		{
			for (String arg : list)
			{
				// Splits at the first '=', so "xFolderID=FR1,FR2" gives key xFolderID and value
				// FR1,FR2; an argument without '=' throws StringIndexOutOfBoundsException.
				local.put(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
			}
		}
		return StandInHost.runService(service, local, "sysadmin");
	}

	static DataBinder ok(String service, String[] common, String... args)
	{
		DataBinder response = run(service, common, args);
		// The failure message carries the service's own status message to show why it refused.
		assertEquals("0", response.getLocal("StatusCode"), service + ": " + response.getLocal("StatusMessage"));
		return response;
	}

	static String fail(String service, String[] common, String... args)
	{
		DataBinder response = run(service, common, args);
		// Returns the message so tests can compare its key and arguments, such as
		// "!csRMAErrorInfoFolder2,FRX".
		assertEquals("-1", response.getLocal("StatusCode"), service);
		return response.getLocal("StatusMessage");
	}
}
