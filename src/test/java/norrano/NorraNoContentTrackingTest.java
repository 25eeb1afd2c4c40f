/*
 * Checks in three items and marks all of them processed ("C"). It then reads the first and third
 * through DOC_INFO and runs the content tracker. Only those two go back to processing ("O"), and
 * the unread middle one stays "C". UpdateProcessingSteps is set to "0" first, so the run's switch
 * to "1" shows on its own. After all items are marked processed again, a second run must leave all
 * three at "C", because nothing was read since the previous run.
 */
package norrano;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import zendatra.data.DataBinder;
import zendatra.data.DataResultSet;
import zendatra.data.Workspace;
import zendatra.server.StandInHost;
import zendatra.shared.SharedObjects;

/** The content tracker's last-access event marks the records read since its last run for reprocessing. */
class NorraNoContentTrackingTest
{
	/**
	 * Calls the service as sysadmin, taking args as alternating name and value, so ("dID", "7")
	 * sets dID=7. The test fails with the service's StatusMessage unless StatusCode is "0". The
	 * method returns the binder's dID, which for CHECKIN_NEW is the new item's.
	 */
	static String run(String service, String... args)
	{
		Properties props = new Properties();
		for (int i = 0; i < args.length; i += 2)
		{
			props.put(args[i], args[i + 1]);
		}
		DataBinder binder = StandInHost.runService(service, props, "sysadmin");
		assertEquals("0", binder.getLocal("StatusCode"), binder.getLocal("StatusMessage"));
		return binder.getLocal("dID");
	}

	/**
	 * Rows come back ordered by dID, so the list lines up with ids only while those were created
	 * in rising order, as the checkins here are.
	 */
	static List<String> states(Workspace ws, List<String> ids) throws Exception
	{
		DataResultSet rset = (DataResultSet)ws.createResultSetSQL("SELECT dRmaProcessState FROM Revisions WHERE dID IN ("
			+ String.join(",", ids) + ") ORDER BY dID");
		List<String> states = new ArrayList<String>();
		for (rset.first(); rset.isRowPresent(); rset.next())
		{
			states.add(rset.getStringValue(0));
		}
		return states;
	}

	@Test
	void itemsReadAreMarkedAndASecondRunChangesNothing() throws Exception
	{
		Workspace ws = StandInHost.start("jdbc:h2:mem:norranotracking;DB_CLOSE_DELAY=-1");
		List<String> ids = new ArrayList<String>();
		for (String name : new String[] { "READ1", "UNREAD", "READ2" })
		{
			ids.add(run("CHECKIN_NEW", "dDocName", name, "dDocTitle", name));
		}
		// Every item must start at "C", so that any "O" after the tracker runs can only come from
		// the reads.
		processed(ids);
		run("DOC_INFO", "dID", ids.get(0));
		run("DOC_INFO", "dID", ids.get(2));
		SharedObjects.putEnvironmentValue("UpdateProcessingSteps", "0");

		run("CONTENT_TRACKING_RUN");
		assertEquals(List.of("O", "C", "O"), states(ws, ids));
		assertEquals("1", SharedObjects.getEnvironmentValue("UpdateProcessingSteps"));

		processed(ids);
		run("CONTENT_TRACKING_RUN");
		assertEquals(List.of("C", "C", "C"), states(ws, ids));
	}

	/** Marks the items processed (C) through EDIT_RECORD_PROCESS_STATE. */
	static void processed(List<String> ids)
	{
		for (String id : ids)
		{
			run("EDIT_RECORD_PROCESS_STATE", "dID", id, "dRmaProcessState", "C");
		}
	}
}
