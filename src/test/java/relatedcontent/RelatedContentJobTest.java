/*
 * Exercises the Related Content services: link types, linking, listing, unlinking and superseding
 * items, each call made as sysadmin. The host is started once for the whole class over an
 * in-memory H2 database, so items and link types from one test remain for the next and each test
 * checks in items under its own names. Tests check the status codes, messages and rows the
 * services return, and one reads audit rows straight from the database.
 */
package relatedcontent;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import zendatra.data.DataBinder;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.server.StandInHost;

/** Related Content through the stand-in host's start: link types, linking, listing and unlinking items. */
class RelatedContentJobTest
{
	/**
	 * Sends one request built from name/value pairs and returns the reply whatever its status; an
	 * odd count of arguments throws ArrayIndexOutOfBoundsException.
	 */
	static DataBinder run(String service, String... args)
	{
		Properties props = new Properties();
		for (int i = 0; i < args.length; i += 2)
		{
			props.put(args[i], args[i + 1]);
		}
		return StandInHost.runService(service, props, "sysadmin");
	}

	static DataBinder ok(String service, String... args)
	{
		DataBinder binder = run(service, args);
		// The reply's StatusMessage becomes the assertion message on failure.
		assertEquals("0", binder.getLocal("StatusCode"), binder.getLocal("StatusMessage"));
		return binder;
	}

	/**
	 * Shared by all tests, since the host starts once per class.
	 */
	static zendatra.data.Workspace ws;

	@BeforeAll
	static void start() throws Exception
	{
		ws = StandInHost.start("jdbc:h2:mem:relatedcontent;DB_CLOSE_DELAY=-1");
	}

	@Test
	void linkTypesAndLinksBetweenItems()
	{
		String first = ok("CHECKIN_NEW", "dDocName", "RC1", "dDocTitle", "One").getLocal("dID");
		ok("CHECKIN_NEW", "dDocName", "RC2", "dDocTitle", "Two");

		// The id of the new link type is returned in the reply and used for every call below.
		String typeID = ok("ADD_RELATED_LINK_TYPE", "dLinkClassID", "PP", "dLinkTypeName", "SeeAlso").getLocal("dLinkTypeID");
		// A second type with the same name is refused.
		DataBinder dup = run("ADD_RELATED_LINK_TYPE", "dLinkClassID", "PP", "dLinkTypeName", "SeeAlso");
		assertEquals("-1", dup.getLocal("StatusCode"));
		assertTrue(dup.getLocal("StatusMessage").contains("csRelatedTypeNameExists"));

		// The target is named as source and item name, CS:RC2, with isLinkUsingDocName set.
		ok("ADD_RELATED_CONTENT", "dSource", "CS", "dID", first, "dLinkTypeID", typeID, "addLinkID", "CS:RC2", "isLinkUsingDocName", "1");
		DataResultSet related = (DataResultSet)ok("GET_RELATED_CONTENT", "dSource", "CS", "dID", first, "dLinkTypeID", typeID)
			.getResultSet("RelatedContent");
		assertEquals(1, related.getNumRows());
		related.first();
		assertEquals("RC2", ResultSetUtils.getValue(related, "dDocName"));
		// The listed link carries this exact text, built from the type id and the source item's
		// name.
		assertEquals("CS:" + typeID + ":0:RC1:1", ResultSetUtils.getValue(related, "xRelatedContentList"));

		ok("DELETE_RELATED_CONTENT", "dSource", "CS", "dID", first, "dLinkTypeID", typeID, "deleteLinkID", "CS:RC2", "isLinkUsingDocName", "1");
		// Once the only link is removed, the reply has no RelatedContent set at all rather than an
		// empty one.
		assertNull(ok("GET_RELATED_CONTENT", "dSource", "CS", "dID", first, "dLinkTypeID", typeID).getResultSet("RelatedContent"));

		// Type 2 is refused as a system type; the supersede tests use the same id for their chain.
		DataBinder inUse = run("DELETE_RELATED_LINK_TYPE", "dLinkTypeID", "2");
		assertTrue(inUse.getLocal("StatusMessage").contains("csRelatedTypeIsSystemType"));
		ok("DELETE_RELATED_LINK_TYPE", "dLinkTypeID", typeID);
	}

	@Test
	void itemOfAnotherChainIsRefused()
	{
		String first = ok("CHECKIN_NEW", "dDocName", "CH1", "dDocTitle", "One").getLocal("dID");
		String second = ok("CHECKIN_NEW", "dDocName", "CH2", "dDocTitle", "Two").getLocal("dID");
		ok("CHECKIN_NEW", "dDocName", "CH3", "dDocTitle", "Three");
		String typeID = ok("ADD_RELATED_LINK_TYPE", "dLinkClassID", "CL", "dLinkTypeName", "Chain").getLocal("dLinkTypeID");
		ok("ADD_RELATED_CONTENT", "dSource", "CS", "dID", first, "dLinkTypeID", typeID, "addLinkID", "CS:CH3", "isLinkUsingDocName", "1");

		// CH3 is already linked from CH1 under this type, so linking it from CH2 too is refused.
		DataBinder refused = run("ADD_RELATED_CONTENT", "dSource", "CS", "dID", second, "dLinkTypeID", typeID, "addLinkID", "CS:CH3", "isLinkUsingDocName", "1");
		assertEquals("-1", refused.getLocal("StatusCode"));
		assertTrue(refused.getLocal("StatusMessage").contains("csRelatedContentItemAlreadyAlreadyExists"), refused.getLocal("StatusMessage"));
	}

	@Test
	void supersedingItemIsChainedToTheOldOne() throws Exception
	{
		String old = ok("CHECKIN_NEW", "dDocName", "REPORT_S004", "dDocTitle", "Report").getLocal("dID");
		DataBinder binder = ok("SUPERSEDE_CONTENT", "dID", old);
		// Superseding REPORT_S004 checks in REPORT_S005, the next number in the name.
		assertEquals("REPORT_S005", binder.getLocal("dDocName"));

		DataResultSet chain = (DataResultSet)ok("GET_RELATED_CONTENT", "dSource", "CS", "dID", old, "dLinkTypeID", "2")
			.getResultSet("RelatedContent");
		assertEquals("REPORT_S005", ResultSetUtils.findValue(chain, "dDocName", "REPORT_S005", "dDocName"));
	}

	@Test
	void unlinkingASupersedingItemAuditsTheDateTheOldOneHeld() throws Exception
	{
		String old = ok("CHECKIN_NEW", "dDocName", "MEMO_S001", "dDocTitle", "Memo").getLocal("dID");
		String newer = ok("SUPERSEDE_CONTENT", "dID", old).getLocal("dID");
		// No isLinkUsingDocName here: the link is named by the newer item's dID.
		ok("DELETE_RELATED_CONTENT", "dSource", "CS", "dID", old, "dLinkTypeID", "2", "deleteLinkID", "CS:" + newer);
		DataResultSet audit = new DataResultSet();
		audit.copy(ws.createResultSetSQL("SELECT dOldValue, dNewValue FROM RecordsAuditMetadata WHERE dObjectID = '" + old
			+ "' AND dMetaDataField = 'xRecordSupersededDate' ORDER BY dLogDate"));
		// Two audit rows for the superseded date: one when it was set, one when the unlink cleared
		// it.
		assertEquals(2, audit.getNumRows());
		String set = audit.getStringValueByName("dNewValue");
		audit.next();
		// The second row's old value is the date the first row set.
		assertEquals(set, audit.getStringValueByName("dOldValue"));
	}
}
