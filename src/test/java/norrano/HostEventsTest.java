package norrano;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import zendatra.data.DataResultSet;
import zendatra.data.Workspace;
import zendatra.server.StandInHost;
import zendatra.shared.SharedObjects;

/** The host's start-up, content and archive events reach the components' filters (issue 24). */
class HostEventsTest
{
	static final String URL = "jdbc:h2:mem:hostevents;DB_CLOSE_DELAY=-1";

	@Test
	void startLoadsOptionListsAndFixesKeysOnce() throws Exception
	{
		Workspace ws = StandInHost.start(URL);
		for (String list : new String[] { "DocumentDateFieldList", "UserFieldList", "AuditTrailActionList", "FreezeReasonsList" })
		{
			assertTrue(SharedObjects.getTable(list) != null, list);
		}
		assertFalse(SharedObjects.getTable("DocumentDateFieldList").isEmpty());
		assertFalse(SharedObjects.getTable("AuditTrailActionList").isEmpty());
		assertTrue(Arrays.asList(ws.getPrimaryKeys("RecordsReviewHistory")).stream().anyMatch("dReviewDate"::equalsIgnoreCase));
		List<String> config = NorraNoInstallTest.rows(ws, "SELECT * FROM Config ORDER BY 1, 2");
		assertTrue(config.toString().contains("NorraNo TableKeys, 8.0 10/24/07, 2"), config.toString());

		ws = StandInHost.start(URL);
		assertEquals(config, NorraNoInstallTest.rows(ws, "SELECT * FROM Config ORDER BY 1, 2"));
		assertFalse(SharedObjects.getTable("DocumentDateFieldList").isEmpty());
	}
}
