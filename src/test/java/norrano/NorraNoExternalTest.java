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

/** External sources and physical items, their zips and the external approval process, through the stand-in host's start. */
class NorraNoExternalTest
{
	static Workspace ws;

	@BeforeAll
	static void start() throws Exception
	{
		ws = StandInHost.start("jdbc:h2:mem:external;DB_CLOSE_DELAY=-1");
	}

	@Test
	void externalItemsMadeShownAndDeletedRunRelatedContent() throws Exception
	{
		String doc = ok("CHECKIN_NEW", "dDocName=extdoc", "dDocTitle=Ext doc").getLocal("dID");
		ok("ADD_RELATED_LINK_TYPE", "dLinkClassID=PP", "dLinkTypeName=ExtSeeAlso");
		String[] link = { "dSource=Physical", "isRelatedContent=1", "originalSource=CS", "originalID=" + doc, "dLinkTypeName=ExtSeeAlso" };
		String one = ok("CREATE_EXTERNAL_ITEM", link, "dDocName=EXTBOX1", "dDocTitle=Box 1").getLocal("dID");
		String two = ok("CREATE_EXTERNAL_ITEM", link, "dDocName=EXTBOX2", "dDocTitle=Box 2").getLocal("dID");
		assertEquals("!csExternalSourceNotFound,Nowhere", fail("CREATE_EXTERNAL_ITEM", new String[0], "dSource=Nowhere", "dDocName=X"));

		DataBinder r = ok("GET_EXTERNAL_ITEM_INFO", new String[0], "dSource=Physical", "dID=" + two);
		DataResultSet types = (DataResultSet)r.getResultSet("DocInfoRelatedTypes");
		assertNotNull(types.findRow(types.getFieldInfoIndex("dLinkTypeName"), "ExtSeeAlso"));
		assertEquals("1", ResultSetUtils.getValue(types, "dIsLinked"));
		assertTrue(ResultSetUtils.getValue(ws.createResultSetSQL("SELECT xRelatedContentList FROM ExtItemsRM WHERE dID = " + two),
			"xRelatedContentList").contains("CS:"));

		ok("DELETE_EXTERNAL_ITEM", new String[0], "dSource=Physical", "dID=" + one);
		assertTrue(ws.createResultSetSQL("SELECT * FROM ExtItems WHERE dID = " + one).isEmpty());
		r = ok("GET_RELATED_CONTENT", new String[0], "dSource=CS", "dID=" + doc, "dLinkTypeName=ExtSeeAlso");
		DataResultSet related = (DataResultSet)r.getResultSet("RelatedContent");
		assertEquals(1, related.getNumRows());
		assertEquals("EXTBOX2", ResultSetUtils.getValue(related, "dDocName"));
	}

	static DataBinder run(String service, String[] common, String... args)
	{
		Properties local = new Properties();
		for (String[] list : new String[][] { common, args })
		{
			for (String arg : list)
			{
				local.put(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
			}
		}
		return StandInHost.runService(service, local, "sysadmin");
	}

	static DataBinder ok(String service, String... args)
	{
		return ok(service, new String[0], args);
	}

	static DataBinder ok(String service, String[] common, String... args)
	{
		DataBinder response = run(service, common, args);
		assertEquals("0", response.getLocal("StatusCode"), service + ": " + response.getLocal("StatusMessage"));
		return response;
	}

	static String fail(String service, String[] common, String... args)
	{
		DataBinder response = run(service, common, args);
		assertEquals("-1", response.getLocal("StatusCode"), service);
		return response.getLocal("StatusMessage");
	}
}
