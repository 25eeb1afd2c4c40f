/*
 * Checks, through StandInHost service calls, that host events reach the components. Check-in
 * creates related-content links and deletion drops them. Archives carry links into a new database,
 * uninstall removes the records component's rows, and start-up loads option lists and table keys.
 * ok runs a service as sysadmin and fails the test on a non-zero StatusCode, and linked lists the
 * items linked from an item by one link type. Each test starts the host on its own in-memory H2
 * database, which DB_CLOSE_DELAY=-1 keeps alive after its last connection closes.
 */
package norrano;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import zendatra.data.DataBinder;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.server.StandInHost;
import zendatra.shared.SharedObjects;

/** The host's start-up, content and archive events reach the components' filters. */
class HostEventsTest
{
	static final String URL = "jdbc:h2:mem:hostevents;DB_CLOSE_DELAY=-1";

	static DataBinder ok(String service, String... args)
	{
		Properties props = new Properties();
		// Arguments come as name, value pairs; an odd count makes args[i + 1] throw
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < args.length; i += 2)
		{
			props.put(args[i], args[i + 1]);
		}
		DataBinder binder = StandInHost.runService(service, props, "sysadmin");
		// StatusMessage is the assertion message, so a failing service shows its own error.
		assertEquals("0", binder.getLocal("StatusCode"), binder.getLocal("StatusMessage"));
		return binder;
	}

	static List<String> linked(String id, String type)
	{
		DataResultSet rset = (DataResultSet)ok("GET_RELATED_CONTENT", "dSource", "CS", "dID", id, "dLinkTypeID", type).getResultSet("RelatedContent");
		List<String> names = new java.util.ArrayList<String>();
		// A null result set yields an empty list; otherwise rows are read from first to last in
		// the service's order.
		for (boolean row = rset != null && rset.first(); row; row = rset.next())
		{
			names.add(ResultSetUtils.getValue(rset, "dDocName"));
		}
		return names;
	}

	@Test
	void checkinLinksDeleteUnlinksInfoShowsTypes() throws Exception
	{
		StandInHost.start("jdbc:h2:mem:hostevents2;DB_CLOSE_DELAY=-1");
		String type = ok("ADD_RELATED_LINK_TYPE", "dLinkClassID", "PP", "dLinkTypeName", "SeeAlso").getLocal("dLinkTypeID");
		String a = ok("CHECKIN_NEW", "dDocName", "EV_A", "dDocTitle", "A").getLocal("dID");
		String b = ok("CHECKIN_NEW", "dDocName", "EV_B", "dDocTitle", "B").getLocal("dID");
		// xAddLinkList links the new item to EV_A and EV_B at check-in, with one comma-separated
		// entry per target, each naming the target's dDocName and dID.
		String c = ok("CHECKIN_NEW", "dDocName", "EV_C", "dDocTitle", "C", "dSource", "CS",
			"xAddLinkList", "CS:" + type + ":0:a:EV_A:" + a + ",CS:" + type + ":0:b:EV_B:" + b).getLocal("dID");
		assertEquals(Arrays.asList("EV_A", "EV_B"), linked(c, type));

		// Deleting a linked target removes it from the source's links.
		ok("DELETE_DOC", "dDocName", "EV_A");
		assertEquals(Arrays.asList("EV_B"), linked(c, type));

		DataResultSet types = (DataResultSet)ok("DOC_INFO", "dID", c).getResultSet("DocInfoRelatedTypes");
		// A dIsLinked of 1 marks the link type as in use for item c.
		assertEquals("1", ResultSetUtils.findValue(types, "dLinkTypeID", type, "dIsLinked"));
	}

	@Test
	void archiveOfLinkedItemsImportsIntoFreshDatabase() throws Exception
	{
		// Removing the old HostEvents archive directory first makes the count of 2 below cover
		// only this test's two items.
		zendatra.common.FileUtils.deleteDirectory(new java.io.File(zendatra.server.DirectoryLocator.getDefaultCollection() + "hostevents"), true);
		StandInHost.start("jdbc:h2:mem:hostevents3;DB_CLOSE_DELAY=-1");
		String type = ok("ADD_RELATED_LINK_TYPE", "dLinkClassID", "PP", "dLinkTypeName", "SeeAlso").getLocal("dLinkTypeID");
		String a = ok("CHECKIN_NEW", "dDocName", "AR_A", "dDocTitle", "A").getLocal("dID");
		ok("CHECKIN_NEW", "dDocName", "AR_B", "dDocTitle", "B", "dSource", "CS", "xAddLinkList", "CS:" + type + ":0:a:AR_A:" + a);
		assertEquals("2", ok("EXPORT_ARCHIVE", "aArchiveName", "HostEvents").getLocal("aNumDocuments"));

		StandInHost.start("jdbc:h2:mem:hostevents4;DB_CLOSE_DELAY=-1");
		// The link type created in the fresh database must get the same ID as before, so the
		// imported links point at an existing type.
		assertEquals(type, ok("ADD_RELATED_LINK_TYPE", "dLinkClassID", "PP", "dLinkTypeName", "SeeAlso").getLocal("dLinkTypeID"));
		ok("IMPORT_ARCHIVE", "aArchiveName", "HostEvents");
		// In the new database the import gave dID 2 to AR_B and dID 1 to AR_A, whose incoming link
		// survives.
		DataResultSet b = (DataResultSet)ok("DOC_INFO", "dID", "2").getResultSet("DOC_INFO");
		assertEquals("AR_B", ResultSetUtils.getValue(b, "dDocName"));
		assertEquals(Arrays.asList("AR_B"), linked("1", type));
	}

	@Test
	void uninstallRemovesRecordsComponentOnly() throws Exception
	{
		String url = "jdbc:h2:mem:hostevents5;DB_CLOSE_DELAY=-1";
		Workspace ws = StandInHost.start(url);
		// the host's Workflows row: the host's workflow services add it; the stand-in has none and the component adds none
		ws.executeSQL("INSERT INTO Workflows (dWfName, dSecurityGroup, dWfType) VALUES ('CategoryDispositionsProcess', 'RecordsGroup', 'Criteria')");
		assertEquals("0", StandInHost.uninstallComponent("NorraNo").getLocal("StatusCode"));
		// Uninstall clears the component's install and update Config rows, and the next check
		// shows that the Workflows row inserted above goes too.
		assertEquals("[]", NorraNoInstallTest.rows(ws, "SELECT * FROM Config WHERE dSection IN ('ComponentInstall', 'ComponentUpdate') AND dName = 'NorraNo'").toString());
		assertEquals("[]", NorraNoInstallTest.rows(ws, "SELECT * FROM Workflows").toString());

		ws = StandInHost.start(url);
		// Restarting on the same database must not reinstall the component.
		assertEquals("[]", NorraNoInstallTest.rows(ws, "SELECT * FROM Config WHERE dSection = 'ComponentInstall' AND dName = 'NorraNo'").toString());
	}

	@Test
	void startLoadsOptionListsAndFixesKeys() throws Exception
	{
		Workspace ws = StandInHost.start(URL);
		for (String list : new String[] { "DocumentDateFieldList", "UserFieldList", "AuditTrailActionList", "FreezeReasonsList" })
		{
			assertTrue(SharedObjects.getTable(list) != null, list);
		}
		assertFalse(SharedObjects.getTable("DocumentDateFieldList").isEmpty());
		assertFalse(SharedObjects.getTable("AuditTrailActionList").isEmpty());
		// Key names are compared ignoring case because H2 reports unquoted identifiers in upper
		// case.
		assertTrue(Arrays.asList(ws.getPrimaryKeys("RecordsReviewHistory")).stream().anyMatch("dReviewDate"::equalsIgnoreCase));
		List<String> config = NorraNoInstallTest.rows(ws, "SELECT * FROM Config ORDER BY 1, 2");
		// The dump of Config is the failure message, so a missing TableKeys row shows what was
		// there instead.
		assertTrue(config.toString().contains("NorraNo TableKeys, 8.0 10/24/07, 2"), config.toString());
	}
}
