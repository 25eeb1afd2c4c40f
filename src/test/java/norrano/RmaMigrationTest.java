/*
 * Runs Installer.migrate against an H2 database and a temporary source installation. It then
 * checks how old disposition rules, history rows and document profiles come out, and that one
 * product combination is refused. Each test starts StandInHost on the same URL and builds its
 * state through services and raw SQL. It writes the source's components.hda, and source() points
 * MigrationSourceDir at that folder. The @AfterEach hook resets both migration settings between
 * tests. The last test reads the per-request workspace callbacks that StandInHost keeps, to
 * compare their query tallies.
 */
package norrano;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import zendatra.apputilities.installer.Installer;
import zendatra.common.FileUtils;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.resource.ResourceUtils;
import zendatra.server.StandInHost;
import zendatra.shared.SharedObjects;

/** Migration of an older installation through the installer stand-in, and the workspace callback. */
class RmaMigrationTest
{
	/**
	 * DB_CLOSE_DELAY=-1 keeps the named in-memory H2 database alive while the JVM runs, even after
	 * its last connection closes.
	 */
	static final String URL = "jdbc:h2:mem:migrate;DB_CLOSE_DELAY=-1";

	/**
	 * The settings are set through static SharedObjects calls, so a source dir or product name
	 * from one test would otherwise still be set in the next.
	 */
	@AfterEach
	void clearSettings()
	{
		SharedObjects.putEnvironmentValue("MigrationSourceDir", null);
		SharedObjects.putEnvironmentValue("MigrationProductName", null);
	}

	static Path source(String components) throws Exception
	{
		Path dir = Files.createTempDirectory("migrate-source");
		// Declares the fields name and status. Callers pass rows as alternating name and status
		// lines, each ending in a newline.
		Files.writeString(dir.resolve("components.hda"), "@ResultSet Components\n2\nname\nstatus\n" + components + "@end\n");
		SharedObjects.putEnvironmentValue("MigrationSourceDir", dir.toString());
		return dir;
	}

	/**
	 * Returns the field from the result set's current row, which is the first row when nothing has
	 * moved it.
	 */
	static String value(Workspace ws, String sql, String field) throws Exception
	{
		return ResultSetUtils.getValue((DataResultSet)ws.createResultSetSQL(sql), field);
	}

	@Test
	void oldDispositionsAndProfilesAreUpgraded() throws Exception
	{
		Workspace ws = StandInHost.start(URL);
		Properties doc = new Properties();
		doc.put("dDocName", "DOC1");
		doc.put("dDocTitle", "Old record");
		// The checkin's dID ties the raw history rows and later assertions to this revision.
		String dID = StandInHost.runService("CHECKIN_NEW", doc, "sysadmin").getLocal("dID");
		// CAT1 gets a cutoff then a destroy, and CAT2 a transfer then a destroy whose
		// dSuperDispAction names the transfer.
		NorraNoFilePlanTest.ok("CREATE_CATEGORY", NorraNoFilePlanTest.CATEGORY, "dCategoryID=CAT1", "dCategoryName=One", "dSeriesID=");
		NorraNoFilePlanTest.ok("CREATE_CATEGORY", NorraNoFilePlanTest.CATEGORY, "dCategoryID=CAT2", "dCategoryName=Two", "dSeriesID=");
		// the old install's rules (a transfer's dSuperDispAction) and DispositionsHistory: old forms the migration converts, no service writes them
		ws.executeSQL("INSERT INTO Dispositions (dDispositionID, dCategoryID, dDispOrder, dDispAction, dSuperDispAction) VALUES "
			+ "('D1', 'CAT1', 1, 'wwRmaCutoff', ''), ('D2', 'CAT1', 2, 'wwRmaDestroy', ''), "
			+ "('D3', 'CAT2', 1, 'wwRmaTransfer', ''), ('D4', 'CAT2', 2, 'wwRmaDestroy', 'wwRmaTransfer')");
		// One completed row (state C) and one pending row for the same revision, so the assertions
		// can tell which ones migration converts.
		ws.executeSQL("INSERT INTO DispositionsHistory (dDispositionID, dObjectType, dObjectID, dID, dDispAction, dObjectName, dActionState, "
			+ "dCompleteDate) VALUES ('D1', 'record', 'DOC1', " + dID + ", 'wwRmaCutoff', 'Old record', 'C', '2020-01-02 00:00:00'), "
			+ "('D2', 'record', 'DOC1', " + dID + ", 'wwRmaDestroy', 'Old record', '', NULL)");
		// The component list marks NorraNo as Enabled.
		Path src = source("NorraNo\nEnabled\n");
		Path profiles = Files.createDirectories(src.resolve("data/profiles/document"));
		Files.writeString(profiles.resolve("dpprofiles.hda"), "@ResultSet DocumentProfiles\n4\ndpName\ndpDescription\ndpTriggerValue\n"
			+ "dpDisplayLabel\nSimple\nsimple\nSimple\nSimple\nPlain\nplain\nPlain\nPlain\n@end\n");
		// Simple is flagged automated and carries a checkin security group. Plain has only a name.
		Files.writeString(profiles.resolve("profile_simple.hda"), "@Properties LocalData\ndpName=Simple\ndpIsAutomatedProfile=1\n"
			+ "dSecurityGroupCheckin=Public\nCheckinNew=1\nSearch=1\n@end\n");
		Files.writeString(profiles.resolve("profile_plain.hda"), "@Properties LocalData\ndpName=Plain\n@end\n");
		String target = SharedObjects.getEnvironmentValue("DataDir");
		// DataDir is joined to subpaths without a separator, so it must end in one. Clearing both
		// folders means any file found later was written by migrate.
		FileUtils.deleteDirectory(new File(target + "data/profiles"), true);
		FileUtils.deleteDirectory(new File(target + "data/simpleprofiles"), true);

		Installer.migrate(ws);

		// CAT1 keeps its IDs and orders, and D3's action becomes wwRmaTransferApp. The row after
		// D3 (dPreviousID = 'D3') has its ID blanked by the CASE, so the check holds whatever ID
		// it gets. No destroy row remains in CAT2.
		assertEquals("[D1 wwRmaCutoff 1, D2 wwRmaDestroy 2, D3 wwRmaTransferApp 1,  wwRmaTransfer 2]",
			rows(ws, "SELECT CASE WHEN dPreviousID = 'D3' THEN '' ELSE dDispositionID END, dDispAction, dDispOrder FROM Dispositions "
				+ "ORDER BY dCategoryID, dDispOrder"));
		DataResultSet steps = (DataResultSet)ws.createResultSetSQL("SELECT * FROM ContentRetentionSteps");
		// Only the completed history row (state C) becomes a retention step, carrying its category
		// and revision.
		assertEquals(1, steps.getNumRows());
		assertEquals("D1 wwRmaCutoff C CAT1 " + dID, ResultSetUtils.getValue(steps, "dDispositionID") + " " + ResultSetUtils.getValue(steps, "dDispAction")
			+ " " + ResultSetUtils.getValue(steps, "dActionState") + " " + ResultSetUtils.getValue(steps, "dCategoryID") + " "
			+ ResultSetUtils.getValue(steps, "dID"));
		assertEquals("O", value(ws, "SELECT dRmaProcessState FROM Revisions WHERE dID = " + dID, "dRmaProcessState"));
		// Both history rows, completed or pending, end up flagged dIsMigrated.
		assertEquals("2", value(ws, "SELECT COUNT(*) AS n FROM DispositionsHistory WHERE dIsMigrated = 1", "n"));

		// The automated Simple profile is the sole row of SimpleProfiles under
		// data/simpleprofiles.
		DataBinder simple = ResourceUtils.readDataBinderFromPath(target + "data/simpleprofiles/document/dpprofiles.hda");
		assertEquals("Simple", ResultSetUtils.getValue(simple.getResultSet("SimpleProfiles"), "dpName"));
		assertEquals(1, ((DataResultSet)simple.getResultSet("SimpleProfiles")).getNumRows());
		DataBinder profile = ResourceUtils.readDataBinderFromPath(target + "data/simpleprofiles/document/profile_simple.hda");
		// Its checkin security group Public becomes a link script testing write privilege on that
		// group.
		assertTrue(profile.getLocal("dpCheckinLinkCustomScript").contains("userHasGroupPrivilege(\"Public\", \"W\")"));
		// Simple leaves the old profile folder, while Plain is written back there.
		assertFalse(new File(target + "data/profiles/document/profile_simple.hda").exists());
		assertTrue(new File(target + "data/profiles/document/profile_plain.hda").exists());
	}

	/**
	 * Flattens every row into "[a b c, d e f]" form, with fields joined by spaces and rows by a
	 * comma. The length test skips the separator only before the first row.
	 */
	static String rows(Workspace ws, String sql) throws Exception
	{
		DataResultSet rset = (DataResultSet)ws.createResultSetSQL(sql);
		StringBuilder buf = new StringBuilder("[");
		for (rset.first(); rset.isRowPresent(); rset.next())
		{
			buf.append(buf.length() > 1 ? ", " : "").append(String.join(" ", rset.getCurrentRowValues()));
		}
		return buf.append("]").toString();
	}

	@Test
	void physicalContentSourceMigratedAsCsIsRefused() throws Exception
	{
		Workspace ws = StandInHost.start(URL);
		// The source has PhysicalContentManager enabled while the product is set to cs below.
		source("NorraNo\nEnabled\nPhysicalContentManager\nEnabled\n");
		SharedObjects.putEnvironmentValue("MigrationProductName", "cs");
		ServiceException e = assertThrows(ServiceException.class, () -> Installer.migrate(ws));
		// The message is passed as the failure text, so a mismatch shows what came back.
		assertTrue(e.getMessage().contains("csRmaUpgradeFailNotCS"), e.getMessage());
	}

	@Test
	void callbackTalliesEachServiceQueries() throws Exception
	{
		StandInHost.start(URL);
		Properties doc = new Properties();
		doc.put("dDocName", "TALLY1");
		doc.put("dDocTitle", "Tallied");
		assertEquals("0", StandInHost.runService("CHECKIN_NEW", doc, "sysadmin").getLocal("StatusCode"));
		// Index 0 is read right after each service, and the asserts below rely on it then holding
		// that request's callback.
		RmaWorkspaceCallbackAdaptor first = (RmaWorkspaceCallbackAdaptor)StandInHost.m_requestCallbacks.get(0);
		Properties cat = new Properties();
		// Every listed field is sent, empty unless set below.
		for (String field : ("dCategoryID dCategoryName dCategoryDescription dDispAuthority dSeriesID dIsPermanent dIsVital dVitalReviewer "
			+ "dVitalPeriod dVitalPeriodUnits xClbraAliasList xClbraUserList dSecurityGroup dDocAccount dDocAuthor dDispositionType "
			+ "dIsNoRevisionsCategory dIsNoDeleteCategory").split(" "))
		{
			cat.put(field, "");
		}
		cat.put("dCategoryID", "TALLYCAT");
		cat.put("dCategoryName", "Tallied");
		assertEquals("0", StandInHost.runService("CREATE_CATEGORY", cat, "sysadmin").getLocal("StatusCode"));
		RmaWorkspaceCallbackAdaptor second = (RmaWorkspaceCallbackAdaptor)StandInHost.m_requestCallbacks.get(0);

		for (RmaWorkspaceCallbackAdaptor callback : new RmaWorkspaceCallbackAdaptor[] { first, second })
		{
			assertTrue(callback.getNumberOfQueries() > 0);
			assertEquals(callback.getNumberOfQueries(), callback.getQueries().size());
			// The total must be at least the count times 1000000. For example, 5 queries need a
			// total of at least 5000000.
			assertTrue(callback.getTotalQueryTime() >= callback.getNumberOfQueries() * 1000000);
		}
		// Icategory appears only in the category request's list, so tallies are kept per request
		// and not merged.
		assertTrue(second.getQueries().contains("Icategory"), second.getQueries().toString());
		assertFalse(first.getQueries().contains("Icategory"));
	}
}
