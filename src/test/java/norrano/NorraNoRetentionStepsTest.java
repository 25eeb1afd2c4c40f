/*
 * Checks that UPDATE_RETENTION_STEPS_TABLES changes only the items of the segment it is given. The
 * test checks in out-of-date items until one falls in a segment other than the first item's. It
 * then takes the ProcessingSteps lock on the first item's segment, runs the service with that
 * lock's key, task and segment, and releases the lock. The first item ends in state C; the other
 * keeps O.
 */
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
		String[] first = outOfDateItem("STEPS0");
		// the service draws the segment: items till one falls in another
		String[] other = outOfDateItem("STEPS1");
		// Stops after STEPS49 so the loop always ends. If every item landed in the first segment,
		// other would share it and the final O check would fail.
		for (int n = 2; other[1].equals(first[1]) && n < 50; n++)
		{
			other = outOfDateItem("STEPS" + n);
		}

		// The service is given the key, task and segment of a lock the caller already holds.
		String lockKey = CUTaskLocker.requestLock(ws, "ProcessingSteps", first[1], 600);
		Properties args = new Properties();
		args.put("dRmaSegmentID", first[1]);
		args.put("lockKey", lockKey);
		args.put("lockTask", "ProcessingSteps");
		args.put("lockSegment", first[1]);
		DataBinder response = StandInHost.runService("UPDATE_RETENTION_STEPS_TABLES", args, "sysadmin");
		assertEquals("0", response.getLocal("StatusCode"), response.getLocal("StatusMessage"));
		CUTaskLocker.releaseLock(ws, lockKey, "ProcessingSteps", first[1]);

		assertEquals("C", state(ws, first[0]));
		assertEquals("O", state(ws, other[0]));
	}

	/** Checks in an item and marks it out of date (O) through EDIT_RECORD_PROCESS_STATE: its dID and segment. */
	static String[] outOfDateItem(String name)
	{
		Properties args = new Properties();
		args.put("dDocName", name);
		args.put("dDocTitle", "an item");
		args.put("dID", StandInHost.runService("CHECKIN_NEW", args, "sysadmin").getLocal("dID"));
		args.put("dRmaProcessState", "O");
		DataBinder response = StandInHost.runService("EDIT_RECORD_PROCESS_STATE", args, "sysadmin");
		assertEquals("0", response.getLocal("StatusCode"), response.getLocal("StatusMessage"));
		// The dID comes from CHECKIN_NEW's response and the segment from
		// EDIT_RECORD_PROCESS_STATE's.
		return new String[] { args.getProperty("dID"), response.getLocal("dRmaSegmentID") };
	}

	static String state(Workspace ws, String dID) throws Exception
	{
		// Parsing dID as a long ensures only a number is placed in the SQL text.
		return ResultSetUtils.getValue(ws.createResultSetSQL("SELECT dRmaProcessState FROM Revisions WHERE dID = " + Long.parseLong(dID)),
			"dRmaProcessState");
	}
}
