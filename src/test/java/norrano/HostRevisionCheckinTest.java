package norrano;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import zendatra.data.DataBinder;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.server.StandInHost;
import zendatra.shared.SharedObjects;

/** The host's check-out and new-revision check-in that the records code runs by name (RecordsProcessingUtils.checkinFile). */
class HostRevisionCheckinTest
{
	@Test
	void checkoutThenCheckinSelAddsTheNextRevision() throws Exception
	{
		Workspace ws = StandInHost.start("jdbc:h2:mem:hostrevisioncheckin;DB_CLOSE_DELAY=-1");
		Properties args = new Properties();
		args.put("dDocName", "REV1");
		args.put("dDocTitle", "first");
		DataBinder checkin = StandInHost.runService("CHECKIN_NEW", args, "sysadmin");
		assertEquals("0", checkin.getLocal("StatusCode"), checkin.getLocal("StatusMessage"));
		String firstID = checkin.getLocal("dID");

		File file = File.createTempFile("archive", ".htm");
		Files.writeString(file.toPath(), "log");
		args = new Properties();
		args.put("dID", firstID);
		args.put("CurRevID", firstID);
		args.put("latestID", firstID);
		args.put("dRevLabel", "2");
		args.put("dDocTitle", "second");
		args.put("primaryFile", "archive.htm");
		args.put("primaryFile:path", file.getPath());
		DataBinder refused = StandInHost.runService("CHECKIN_SEL_SUB", args, "sysadmin");
		assertEquals("-1", refused.getLocal("StatusCode"), "an item not checked out takes no revision");
		DataBinder checkout = StandInHost.runService("CHECKOUT_SUB", args, "sysadmin");
		assertEquals("0", checkout.getLocal("StatusCode"), checkout.getLocal("StatusMessage"));
		DataBinder response = StandInHost.runService("CHECKIN_SEL_SUB", args, "sysadmin");
		assertEquals("0", response.getLocal("StatusCode"), response.getLocal("StatusMessage"));

		ResultSet rset = ws.createResultSetSQL("SELECT * FROM Revisions WHERE dDocName = 'REV1' ORDER BY dID");
		assertEquals(firstID, ResultSetUtils.getValue(rset, "dID"));
		String revClass = ResultSetUtils.getValue(rset, "dRevClassID");
		assertTrue(rset.next());
		assertEquals(response.getLocal("dID"), ResultSetUtils.getValue(rset, "dID"));
		assertEquals(revClass, ResultSetUtils.getValue(rset, "dRevClassID"));
		assertEquals("2", ResultSetUtils.getValue(rset, "dRevisionID"));
		assertEquals("second", ResultSetUtils.getValue(rset, "dDocTitle"));
		assertEquals("0", ResultSetUtils.getValue(rset, "dIsCheckedOut"));
		assertTrue(new File(SharedObjects.getEnvironmentValue("DataDir") + "vault/rev1/" + response.getLocal("dID") + ".htm").isFile());
		file.delete();
	}
}
