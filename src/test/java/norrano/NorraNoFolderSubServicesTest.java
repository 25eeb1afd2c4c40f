package norrano;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Properties;

import org.junit.jupiter.api.Test;

import zendatra.data.DataBinder;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.server.StandInHost;

/** The record-folder sub-services, through the stand-in host's start: create, close, delete. */
class NorraNoFolderSubServicesTest
{
	@Test
	void createdFoldersCloseAndDeleteWithTheirChildren() throws Exception
	{
		Workspace ws = StandInHost.start("jdbc:h2:mem:norranofolders;DB_CLOSE_DELAY=-1");
		run("CREATE_CATEGORY", "dCategoryID=C1", "dCategoryName=Cat1", "dCategoryDescription=", "dDispAuthority=", "dSeriesID=",
			"dIsPermanent=0", "dIsVital=0", "dVitalReviewer=", "dVitalPeriod=0", "dVitalPeriodUnits=", "xClbraAliasList=", "xClbraUserList=",
			"dSecurityGroup=RecordsGroup", "dDocAccount=", "dDocAuthor=sysadmin", "dDispositionType=", "dIsNoRevisionsCategory=0",
			"dIsNoDeleteCategory=0");
		// What RmaFilePlanHandler.rmaCreateFolderPartEx puts before it runs the service.
		String[] folder = { "dFolderDescription=", "dSeriesID=", "dIsFilePlan=", "dFilePlanType=", "dContainsOnly=", "dDerivedCategories=C1",
			"dDocAuthor=sysadmin", "dSecurityGroup=RecordsGroup", "dDocAccount=" };
		run("CREATE_FOLDER_SUB_SERVICE", folder, "dFolderID=F1", "dFolderName=Top", "dParentID=", "dCategoryID=C1");
		run("CREATE_FOLDER_SUB_SERVICE", folder, "dFolderID=F2", "dFolderName=Sub", "dParentID=F1", "dCategoryID=");

		ResultSet rset = ws.createResultSetSQL("SELECT * FROM Folders WHERE dFolderID = 'F2'");
		assertEquals("2", ResultSetUtils.getValue(rset, "dDepth"));
		assertEquals("C1", ResultSetUtils.getValue(rset, "dDerivedCategoryID"));
		assertEquals("0", ResultSetUtils.getValue(rset, "dDerivedIsClosed"));

		run("CLOSE_FOLDER_SUB_SERVICE", new String[0], "dFolderID=F1");
		rset = ws.createResultSetSQL("SELECT * FROM Folders WHERE dFolderID = 'F2'");
		assertEquals("1", ResultSetUtils.getValue(rset, "dDerivedIsClosed"));

		run("DELETE_FOLDER_RECURSIVE_SUB", new String[0], "dFolderID=F1");
		assertTrue(ws.createResultSetSQL("SELECT * FROM Folders").isEmpty());
		assertTrue(ws.createResultSetSQL("SELECT * FROM FoldersMeta").isEmpty());
	}

	static void run(String service, String... args)
	{
		run(service, new String[0], args);
	}

	static void run(String service, String[] common, String... args)
	{
		Properties local = new Properties();
		for (String[] list : new String[][] { common, args })
		{
			for (String arg : list)
			{
				local.put(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
			}
		}
		DataBinder response = StandInHost.runService(service, local, "sysadmin");
		assertEquals("0", response.getLocal("StatusCode"), service + ": " + response.getLocal("StatusMessage"));
	}
}
