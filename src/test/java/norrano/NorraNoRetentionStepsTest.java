package norrano;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Properties;

import org.junit.jupiter.api.Test;

import commonutils.util.CUTaskLocker;
import zendatra.data.DataBinder;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.server.StandInHost;

/** UPDATE_RETENTION_STEPS_TABLES, run as RmaProcessWorkThread runs it: one segment, under its task lock. */
class NorraNoRetentionStepsTest
{
	@Test
	void updatesTheOutOfDateItemsOfTheSegment() throws Exception
	{
		Workspace ws = StandInHost.start("jdbc:h2:mem:norranosteps;DB_CLOSE_DELAY=-1");
		String[] ids = new String[2];
		for (int i = 0; i < 2; i++)
		{
			Properties args = new Properties();
			args.put("dDocName", "STEPS" + i);
			args.put("dDocTitle", "an item");
			ids[i] = StandInHost.runService("CHECKIN_NEW", args, "sysadmin").getLocal("dID");
			ws.executeSQL("UPDATE Revisions SET dRmaProcessState = 'O', dRmaSegmentID = " + (i + 1) + " WHERE dID = " + Long.parseLong(ids[i]));
		}

		String lockKey = CUTaskLocker.requestLock(ws, "ProcessingSteps", "1", 600);
		Properties args = new Properties();
		args.put("dRmaSegmentID", "1");
		args.put("lockKey", lockKey);
		args.put("lockTask", "ProcessingSteps");
		args.put("lockSegment", "1");
		DataBinder response = StandInHost.runService("UPDATE_RETENTION_STEPS_TABLES", args, "sysadmin");
		assertEquals("0", response.getLocal("StatusCode"), response.getLocal("StatusMessage"));
		CUTaskLocker.releaseLock(ws, lockKey, "ProcessingSteps", "1");

		assertEquals("C", state(ws, ids[0]));
		assertEquals("O", state(ws, ids[1]));
	}

	static String state(Workspace ws, String dID) throws Exception
	{
		return ResultSetUtils.getValue(ws.createResultSetSQL("SELECT dRmaProcessState FROM Revisions WHERE dID = " + Long.parseLong(dID)),
			"dRmaProcessState");
	}
}
