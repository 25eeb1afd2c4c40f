package norrano;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Properties;

import org.junit.jupiter.api.Test;

import zendatra.data.DataBinder;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.server.StandInHost;
import zendatra.shared.SharedObjects;

/** A sub-service the records code runs by name, through the stand-in host's start. */
class NorraNoSubServicesTest
{
	@Test
	void editRecordProcessAndVitalStateMarksTheItem() throws Exception
	{
		Workspace ws = StandInHost.start("jdbc:h2:mem:norranosubs;DB_CLOSE_DELAY=-1");
		Properties args = new Properties();
		args.put("dDocName", "SUBS1");
		args.put("dDocTitle", "an item");
		DataBinder checkin = StandInHost.runService("CHECKIN_NEW", args, "sysadmin");
		assertEquals("0", checkin.getLocal("StatusCode"), checkin.getLocal("StatusMessage"));

		// What RelatedRMUtils.editRecordProcessState puts before it runs the service.
		args = new Properties();
		args.put("dID", checkin.getLocal("dID"));
		args.put("dRmaProcessState", "O");
		args.put("dVitalState", "O");
		SharedObjects.putEnvironmentValue("UpdateProcessingSteps", "0");
		DataBinder response = StandInHost.runService("EDIT_RECORD_PROCESS_AND_VITAL_STATE", args, "sysadmin");
		assertEquals("0", response.getLocal("StatusCode"), response.getLocal("StatusMessage"));

		ResultSet rset = ws.createResultSetSQL("SELECT dRmaProcessState, dVitalState, dRmaSegmentID FROM Revisions WHERE dID = "
			+ Long.parseLong(checkin.getLocal("dID")));
		assertEquals("O", ResultSetUtils.getValue(rset, "dRmaProcessState"));
		assertEquals("O", ResultSetUtils.getValue(rset, "dVitalState"));
		assertEquals(response.getLocal("dRmaSegmentID"), ResultSetUtils.getValue(rset, "dRmaSegmentID"));
		assertEquals("1", SharedObjects.getEnvironmentValue("UpdateProcessingSteps"));
		assertEquals("1", SharedObjects.getEnvironmentValue("UpdateProcessingVital"));
	}
}
