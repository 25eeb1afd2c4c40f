/*
 * Evaluates the script functions and searches of the records components through StandInHost, on
 * their own in-memory database and a fresh temporary DataDir. Scripts go through the runService
 * overload that takes a script after the user. Tests read the ScriptOutput local and the result
 * sets that the functions put into the binder. The helpers parse arguments in two ways: script and
 * listed take alternating name and value pairs, while run and ok split name=value strings at the
 * first equals sign. Some tests reuse the category and folder argument lists and the ok helper of
 * NorraNoFilePlanTest, as well as NorraNoDispositionsTest.CATEGORY.
 */
package norrano;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import zendatra.data.DataBinder;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.server.StandInHost;
import zendatra.shared.SharedObjects;

/** The components' script extensions and the records search, through the stand-in host's start. */
class NorraNoScriptAndSearchTest
{
	/**
	 * DataDir as it was before this class switched it, put back by restore.
	 */
	static String s_dataDir;

	@BeforeAll
	static void start() throws Exception
	{
		// a data directory of its own: the saved records environment (markings) stays out of the other tests
		s_dataDir = SharedObjects.getEnvironmentValue("DataDir");
		// Switched before StandInHost.start runs, with a trailing slash like a directory path.
		SharedObjects.putEnvironmentValue("DataDir", Files.createTempDirectory("search").toString() + "/");
		StandInHost.start("jdbc:h2:mem:norranoscript;DB_CLOSE_DELAY=-1");
	}

	@AfterAll
	static void restore() throws Exception
	{
		// Removes the marking settings that aUserWithoutAMarkingSeesFewer saved through its
		// service. The handler reload then makes later classes stop seeing markings switched on.
		SharedObjects.removeEnvironmentValue("NorraNoUseClassifiedMarkings");
		SharedObjects.removeEnvironmentValue("NorraNoClassifiedMarkingOrder");
		new NorraNoHandler().reloadSharedEnvironmentVariables(null);
		// Put back last, after the reload has run with this class's data directory still current.
		SharedObjects.putEnvironmentValue("DataDir", s_dataDir);
	}

	/** Checks in an item as user, then evaluates script with the check-in's binder. */
	static DataBinder script(String user, String script, String... args)
	{
		// The dDocName from nanoTime keeps repeated calls from reusing a name. The args are put
		// afterwards, so they may replace dDocName or dDocTitle.
		Properties props = new Properties();
		props.put("dDocName", "SCRIPT" + System.nanoTime());
		props.put("dDocTitle", "Script");
		for (int i = 0; i < args.length; i += 2)
		{
			props.put(args[i], args[i + 1]);
		}
		// The script is evaluated with the check-in's binder, so dID and the other locals of the
		// new item are in scope for it.
		DataBinder binder = StandInHost.runService("CHECKIN_NEW", props, user, script);
		assertEquals("0", binder.getLocal("StatusCode"), binder.getLocal("StatusMessage"));
		return binder;
	}

	@Test
	void scriptFunctionsOfBothComponents() throws Exception
	{
		// Expected output: rmaDecrypt(x) gives secret, the right check gives 1, and rmaIsFolio on
		// the new xcsr item gives 1. The path and related-types calls only put result sets and
		// print nothing, which leaves the trailing bar.
		DataBinder binder = script("sysadmin", "<$x = rmaEncrypt(\"secret\")$><$rmaDecrypt(x)$>|<$hasRmaRights(\"Rma.Series.Read\")$>"
			+ "|<$rmaIsFolio(dID)$>|<$rmaGetPathRset(\"System\", \"category\")$><$loadRelatedTypes()$>", "dExtension", "xcsr");
		// x keeps the encrypted form, which starts with RMA:, while only the decrypted text
		// reaches the output.
		assertTrue(binder.getLocal("x").startsWith("RMA:"), binder.getLocal("x"));
		assertEquals("secret|1|1|", binder.getLocal("ScriptOutput"));
		// The last row of INHERITED_PATH carries the pathname System.
		DataResultSet path = (DataResultSet)binder.getResultSet("INHERITED_PATH");
		path.last();
		assertEquals("System", ResultSetUtils.getValue(path, "pathname"));
		assertNotNull(binder.getResultSet("RelatedTypes"));

		// A second user lacks the right; an unknown item is no folio.
		assertEquals("0|0", script("jdoe", "<$hasRmaRights(\"Rma.Series.Read\")$>|<$rmaIsFolio(\"999\")$>").getLocal("ScriptOutput"));
	}

	@Test
	void recordPathOfASingleFolder() throws Exception
	{
		// One category with a single top folder, SCRIPTF1, below it.
		NorraNoFilePlanTest.ok("CREATE_CATEGORY", NorraNoFilePlanTest.CATEGORY, "dCategoryID=SCRIPTCAT", "dCategoryName=ScriptCat", "dSeriesID=");
		NorraNoFilePlanTest.ok("CREATE_FOLDER", NorraNoFilePlanTest.FOLDER, "dFolderID=SCRIPTF1", "dFolderName=ScriptFolder", "dParentID=",
			"dCategoryID=SCRIPTCAT");
		// xFolderID files the new item in SCRIPTF1. The function puts its path into the result set
		// named by its argument, RecordPath.
		DataBinder binder = script("sysadmin", "<$rmaGetRecordPathRset(\"RecordPath\")$>", "xFolderID", "SCRIPTF1");
		DataResultSet path = (DataResultSet)binder.getResultSet("RecordPath");
		assertNotNull(path);
		path.last();
		assertEquals("ScriptFolder", ResultSetUtils.getValue(path, "pathname"));
	}

	@Test
	void cloneableBaseFilePlanAndExtraFolderFieldsFromTheData(@org.junit.jupiter.api.io.TempDir java.nio.file.Path dir) throws Exception
	{
		// Both check-ins use the same primary file, written into JUnit's temporary directory.
		String file = Files.writeString(dir.resolve("item.txt"), "text").toString();
		String parent = ok("CHECKIN_NEW", "dDocName=CLONEABLE1", "dDocTitle=Parent", "primaryFile:path=" + file).getLocal("dID");
		String other = ok("CHECKIN_NEW", "dDocName=CLONEABLE2", "dDocTitle=Other", "primaryFile:path=" + file).getLocal("dID");
		// Clones the parent. The service returns the new child's dID in xCloneChildID.
		String clone = ok("RMA_CREATE_CLONE", "dID=" + parent, "dCloneTitle=Copy").getLocal("xCloneChildID");
		// Only rmaIsCloneable prints. The other two functions put result sets, which are checked
		// on the last binder only.
		String script = "<$rmaIsCloneable(dID)$>|<$rmaLoadBaseFilePlan()$><$loadExtraRecordsFolderFormFields(\"ExtraFields\")$>";
		// the extra folder form fields, the shared table that another component's data puts
		DataResultSet extra = new DataResultSet(new String[] { "fieldName" });
		extra.addRowWithList(List.of("xFolderExtra"));
		SharedObjects.putTable("CpdExtraRecordsFolderFormFields", extra);
		List<String> outputs = new ArrayList<String>();
		DataBinder binder = null;
		// Expected results are 0 for the cloned parent, 1 for the other item and 0 for the clone.
		// After the loop, binder holds the clone's DOC_INFO, whose CloneParentID must be the
		// parent's dID.
		for (String id : new String[] { parent, other, clone })
		{
			Properties props = new Properties();
			props.put("dID", id);
			binder = StandInHost.runService("DOC_INFO", props, "sysadmin", script);
			// substring(0, 1) keeps the first character and would throw if ScriptOutput were
			// empty.
			outputs.add(binder.getLocal("ScriptOutput").substring(0, 1));
		}
		assertEquals(List.of("0", "1", "0"), outputs);
		assertEquals(parent, binder.getLocal("CloneParentID"));
		assertNotNull(binder.getResultSet("RECURRING_TRIGGER_DATES"));
		assertEquals("xFolderExtra", ResultSetUtils.getValue(binder.getResultSet("ExtraFields"), "fieldName"));
	}

	/**
	 * Each arg is split at its first '=', so a value may itself hold '=', as QueryText does. An
	 * arg with no '=' throws, because indexOf returns -1 and substring(0, -1) fails.
	 */
	static DataBinder run(String service, String... args)
	{
		Properties props = new Properties();
		for (String arg : args)
		{
			int eq = arg.indexOf('=');
			props.put(arg.substring(0, eq), arg.substring(eq + 1));
		}
		return StandInHost.runService(service, props, "sysadmin");
	}

	/**
	 * Same as run, but asserts StatusCode 0 and shows StatusMessage on failure.
	 */
	static DataBinder ok(String service, String... args)
	{
		DataBinder binder = run(service, args);
		assertEquals("0", binder.getLocal("StatusCode"), binder.getLocal("StatusMessage"));
		return binder;
	}

	@Test
	void searchRecordsByCategorySortedByTwoFields() throws Exception
	{
		// Full field list of the category in name=value form. Empty values are kept as empty
		// strings after the '='.
		String[] cat = { "dCategoryID=SRCH", "dCategoryName=Searched", "dSeriesID=", "dCategoryDescription=", "dDispAuthority=", "dIsPermanent=0",
			"dIsVital=0", "dVitalReviewer=", "dVitalPeriod=0", "dVitalPeriodUnits=", "xClbraAliasList=", "xClbraUserList=",
			"dSecurityGroup=RecordsGroup", "dDocAccount=", "dDocAuthor=sysadmin", "dDispositionType=", "dIsNoRevisionsCategory=0",
			"dIsNoDeleteCategory=0" };
		ok("CREATE_CATEGORY", cat);
		// SRB, SRA and SRC are checked in. SRC is left unfiled, so the category query must leave
		// it out.
		for (String name : new String[] { "SRB", "SRA", "SRC" })
		{
			String id = ok("CHECKIN_NEW", "dDocName=" + name, "dDocTitle=Searched").getLocal("dID");
			if (!name.equals("SRC"))
			{
				ok("FILE_RECORD", "dID=" + id, "xCategoryID=SRCH", "xFolderID=");
			}
		}
		// The titles all tie, so the second key decides. With dDocName descending, SRB comes
		// before SRA, and TotalRows 2 shows that SRC was not counted.
		DataBinder found = ok("GET_SEARCH_RESULTS", "QueryText=xCategoryID = 'SRCH'", "SortSpec=dDocTitle ASC, dDocName DESC");
		assertEquals("2", found.getLocal("TotalRows"));
		DataResultSet results = (DataResultSet)found.getResultSet("SearchResults");
		assertEquals("SRB", ResultSetUtils.getValue(results, "dDocName"));
		// Moves to the second row, which must be SRA.
		results.next();
		assertEquals("SRA", ResultSetUtils.getValue(results, "dDocName"));
	}

	@Test
	void searchInAFolderFindsTheRecordsOfItsSubFolders() throws Exception
	{
		NorraNoFilePlanTest.ok("CREATE_CATEGORY", NorraNoFilePlanTest.CATEGORY, "dCategoryID=SRF", "dCategoryName=Folders", "dSeriesID=");
		// SRF2 is a child of SRF1, and SRF3 is a separate top folder. Each folder gets one record,
		// IN plus the folder id, filed there with no category.
		for (String[] folder : new String[][] { { "SRF1", "" }, { "SRF2", "SRF1" }, { "SRF3", "" } })
		{
			NorraNoFilePlanTest.ok("CREATE_FOLDER", NorraNoFilePlanTest.FOLDER, "dFolderID=" + folder[0], "dFolderName=" + folder[0],
				"dParentID=" + folder[1], "dCategoryID=SRF");
			String id = ok("CHECKIN_NEW", "dDocName=IN" + folder[0], "dDocTitle=Filed").getLocal("dID");
			ok("FILE_RECORD", "dID=" + id, "xCategoryID=", "xFolderID=" + folder[0]);
		}
		// Listing SRF1 with includeChildFolders takes in SRF2's record but not SRF3's. Sorting by
		// dDocName puts INSRF1 before INSRF2.
		DataResultSet results = (DataResultSet)ok("GET_SEARCH_RESULTS", "includeChildFolders=1", "type=folder", "listingPathID=SRF1",
			"SortSpec=dDocName").getResultSet("SearchResults");
		List<String> names = new ArrayList<String>();
		// Collects every row from first to last, so the assertion also fails on any extra record.
		for (results.first(); results.isRowPresent(); results.next())
		{
			names.add(ResultSetUtils.getValue(results, "dDocName"));
		}
		assertEquals(List.of("INSRF1", "INSRF2"), names);
	}

	@Test
	void aScreeningSearchLeavesTheNextRequestsSearchPlain() throws Exception
	{
		// One folder under its own category. INSCRF is filed there and OUTSCRF is not filed at
		// all.
		NorraNoFilePlanTest.ok("CREATE_CATEGORY", NorraNoFilePlanTest.CATEGORY, "dCategoryID=SCR", "dCategoryName=Screened", "dSeriesID=");
		NorraNoFilePlanTest.ok("CREATE_FOLDER", NorraNoFilePlanTest.FOLDER, "dFolderID=SCRF", "dFolderName=SCRF", "dParentID=", "dCategoryID=SCR");
		String id = ok("CHECKIN_NEW", "dDocName=INSCRF", "dDocTitle=Screened").getLocal("dID");
		ok("FILE_RECORD", "dID=" + id, "xCategoryID=", "xFolderID=SCRF");
		ok("CHECKIN_NEW", "dDocName=OUTSCRF", "dDocTitle=Plain");
		// A screening search with empty QueryText, the RecordList data source and a folder
		// condition returns the filed item.
		DataResultSet screened = (DataResultSet)ok("GET_SEARCH_RESULTS", "QueryText=", "isScreening=1", "dataSource=RecordList",
			"FolderQuery=RecordsFoldersMap.dFolderID = 'SCRF'").getResultSet("SearchResults");
		assertEquals("INSCRF", ResultSetUtils.getValue(screened, "dDocName"));
		// The next plain query must find the unfiled OUTSCRF. That holds only if the screening
		// request's folder condition did not carry over into it.
		DataResultSet plain = (DataResultSet)ok("GET_SEARCH_RESULTS", "QueryText=dDocName = 'OUTSCRF'").getResultSet("SearchResults");
		assertEquals("OUTSCRF", ResultSetUtils.getValue(plain, "dDocName"));
	}

	/**
	 * Searches as user with dDocName descending and returns the names in result order. It asserts
	 * success first.
	 */
	static List<String> found(String user, String queryText)
	{
		Properties props = new Properties();
		props.put("QueryText", queryText);
		props.put("SortSpec", "dDocName DESC");
		DataBinder binder = StandInHost.runService("GET_SEARCH_RESULTS", props, user);
		assertEquals("0", binder.getLocal("StatusCode"), binder.getLocal("StatusMessage"));
		List<String> names = new ArrayList<String>();
		DataResultSet results = (DataResultSet)binder.getResultSet("SearchResults");
		for (results.first(); results.isRowPresent(); results.next())
		{
			names.add(ResultSetUtils.getValue(results, "dDocName"));
		}
		return names;
	}

	@Test
	void aUserWithoutAMarkingSeesFewer() throws Exception
	{
		// A role named reader that the user bob gets below together with rma.
		ok("ADD_ROLE", "dRoleName=reader", "dPrivilege=1", "dRoleDisplayName=Reader");
		// bob is cleared only for the marking Open.
		ok("EDIT_USER", "dName=bob", "roles=rma,reader", "uClassifiedMarkings=Open");
		// Switches classified markings on with the order Secret, Open. restore removes both
		// settings when the class ends.
		ok("EDIT_CLASSIFIED_MARKINGS_ORDER", "NorraNoClassifiedMarkingOrder=Secret, Open", "NorraNoUseClassifiedMarkings=1");
		// Copies the shared category argument list with two extra slots, filled next with this
		// test's id and name.
		String[] cat = java.util.Arrays.copyOf(NorraNoDispositionsTest.CATEGORY, NorraNoDispositionsTest.CATEGORY.length + 2);
		cat[cat.length - 2] = "dCategoryID=MKR";
		cat[cat.length - 1] = "dCategoryName=Marked";
		ok("CREATE_CATEGORY", cat);
		for (String marking : new String[] { "Secret", "Open" })
		{
			// One item per marking, both in RecordsGroup under category MKR.
			ok("CHECKIN_NEW", "dDocName=MK" + marking, "dDocTitle=Marked", "dSecurityGroup=RecordsGroup", "xCategoryID=MKR",
				"xClassifiedMarkings=" + marking);
		}
		// With dDocName descending, sysadmin gets MKSecret then MKOpen. bob, cleared only for
		// Open, gets MKOpen alone.
		assertEquals(List.of("MKSecret", "MKOpen"), found("sysadmin", "xCategoryID = 'MKR'"));
		assertEquals(List.of("MKOpen"), found("bob", "xCategoryID = 'MKR'"));
		// the category's browse and the records access list hide it from bob too
		assertEquals(List.of("MKOpen", "MKSecret"), listed("sysadmin", "BROWSE_CATEGORY_FORM", "CONTENT", "dCategoryID", "MKR"));
		assertEquals(List.of("MKOpen"), listed("bob", "BROWSE_CATEGORY_FORM", "CONTENT", "dCategoryID", "MKR"));
		// Only membership is checked here, since other tests' items are in this list too.
		List<String> items = listed("bob", "GET_RMA_ITEMS_ACCESS_PRIVILEGES", "RmaItems");
		assertTrue(items.contains("MKOpen") && !items.contains("MKSecret"), items.toString());
	}

	/**
	 * Runs service as user with alternating name and value pairs. It asserts success and returns
	 * the dDocName of every row of rsetName, in order.
	 */
	static List<String> listed(String user, String service, String rsetName, String... nameValues)
	{
		Properties props = new Properties();
		for (int i = 0; i < nameValues.length; i += 2)
		{
			props.put(nameValues[i], nameValues[i + 1]);
		}
		DataBinder binder = StandInHost.runService(service, props, user);
		assertEquals("0", binder.getLocal("StatusCode"), binder.getLocal("StatusMessage"));
		List<String> names = new ArrayList<String>();
		DataResultSet rset = (DataResultSet)binder.getResultSet(rsetName);
		for (rset.first(); rset.isRowPresent(); rset.next())
		{
			names.add(ResultSetUtils.getValue(rset, "dDocName"));
		}
		return names;
	}
}
