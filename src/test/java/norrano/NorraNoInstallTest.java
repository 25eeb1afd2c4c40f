/*
 * Checks that starting the host on an H2 in-memory database installs the records component once.
 * The first test checks the component's tables and Config rows after a start, takes a snapshot of
 * seven tables through state, starts again on the same URL and expects the same snapshot. The
 * second test gives a user an old role, sets the stored update step back to 24, and expects the
 * restart to replace that role.
 */
package norrano;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import zendatra.common.StringUtils;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.server.StandInHost;

/** The start installs the records component once: its tables and config rows; a second start changes nothing. */
class NorraNoInstallTest
{
	/**
	 * DB_CLOSE_DELAY=-1 keeps the named in-memory database alive after its connections close, so
	 * the second start sees the first start's data and not an empty database.
	 */
	static final String URL = "jdbc:h2:mem:norranoinstall;DB_CLOSE_DELAY=-1";

	/**
	 * Returns each row as the string form of its value list, walking from first while a row is
	 * present; an empty result gives an empty list.
	 */
	static List<String> rows(Workspace ws, String sql) throws Exception
	{
		DataResultSet rset = (DataResultSet)ws.createResultSetSQL(sql);
		List<String> rows = new ArrayList<String>();
		for (rset.first(); rset.isRowPresent(); rset.next())
		{
			rows.add(rset.getCurrentRowValues().toString());
		}
		return rows;
	}

	static List<String> state(Workspace ws) throws Exception
	{
		List<String> state = new ArrayList<String>();
		for (String table : new String[] { "Config", "Categories", "Series", "SecurityGroups", "DocTypes", "Alias", "UserMetaDefinition" })
		{
			// Ordering by the first two columns keeps the snapshot independent of insert order, so
			// two starts that leave the same rows compare equal.
			state.add(table + rows(ws, "SELECT * FROM " + table + " ORDER BY 1, 2"));
		}
		return state;
	}

	@Test
	void firstStartInstallsSecondChangesNothing() throws Exception
	{
		Workspace ws = StandInHost.start(URL);
		String[] tables = ws.getTableList();
		for (String table : new String[] { "Categories", "Dispositions", "RecordsAuditTrail", "Series", "Folders" })
		{
			assertTrue(StringUtils.findStringIndexEx(tables, table, true) >= 0, table);
		}
		assertEquals(1, rows(ws, "SELECT * FROM Config WHERE dSection = 'ComponentInstall' AND dName = 'NorraNo'").size());
		DataResultSet update = (DataResultSet)ws.createResultSetSQL("SELECT dValue FROM Config WHERE dSection = 'ComponentUpdate' AND dName = 'NorraNo'");
		assertEquals(1, update.getNumRows());
		assertEquals("36", ResultSetUtils.getValue(update, "dValue"));
		// The System category must exist and its dHashedKey must not be empty.
		assertEquals(1, rows(ws, "SELECT * FROM Categories WHERE dCategoryID = 'System' AND dHashedKey <> ''").size());
		List<String> first = state(ws);

		ws = StandInHost.start(URL);
		// Equal snapshots show the second start added, removed and changed no row in any of the
		// seven tables.
		assertEquals(first, state(ws));
		assertEquals(1, rows(ws, "SELECT * FROM Config WHERE dSection = 'ComponentUpdate' AND dName = 'NorraNo'").size());
	}

	@Test
	void upgradeFromStep24RenamesTheOldRoleOfItsUsers() throws Exception
	{
		String url = "jdbc:h2:mem:norranoinstall24;DB_CLOSE_DELAY=-1";
		Workspace ws = StandInHost.start(url);
		Properties user = new Properties();
		user.put("dName", "olga");
		user.put("roles", "rmaprivileged");
		assertEquals("0", StandInHost.runService("EDIT_USER", user, "sysadmin").getLocal("StatusCode"));
		// an older install, stopped before step 24 (no service sets the install's step)
		ws.executeSQL("UPDATE Config SET dValue = '24' WHERE dSection = 'ComponentUpdate' AND dName = 'NorraNo'");

		// The restart finds step 24 stored and runs the steps after it, so the user's only role is
		// now the new one.
		ws = StandInHost.start(url);
		assertEquals(List.of("[rmalocalrecordsofficer]"),
			rows(ws, "SELECT dAttributeName FROM UserSecurityAttributes WHERE dUserName = 'olga' AND dAttributeType = 'role'"));
	}
}
