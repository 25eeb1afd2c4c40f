/*
 * Checks SimpleDBResultSet across its life. One instance creates and fills a table, and a second
 * reopens it by path and name alone. The test then walks, looks up, replaces, sorts and deletes
 * rows, and finally deletes the table itself.
 */
package norrano;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.junit.jupiter.api.Test;

import zendatra.common.ServiceException;

class SimpleDBResultSetTest
{
	static Map<String, String> row(String id, String title)
	{
		Map<String, String> row = new HashMap<String, String>();
		row.put("id", id);
		row.put("title", title);
		return row;
	}

	@Test
	void rowsStoredThenReadMovedUpdatedAndDeleted() throws Exception
	{
		// The path is relative to the working directory. The same path and name reach the same
		// stored table.
		String path = "target/test-data/simpledb";
		SimpleDBResultSet created = new SimpleDBResultSet(path, "Items");
		// id is passed as the primary key and title as the other column.
		created.create("id", new ArrayList<String>(Arrays.asList("title")), HashMap.class);
		created.appendFields(new Vector<String>(Arrays.asList("id", "title")));
		// Rows go in with keys 2, 1, 3, but read back in key order 1, 2, 3.
		created.addRow(row("2", "beta"));
		created.addRow(row("1", "gamma"));
		created.addRow(row("3", "alpha"));
		created.close();

		// a second result set finds the columns and rows through the database alone
		SimpleDBResultSet rs = new SimpleDBResultSet(path, "Items");
		assertTrue(rs.doesExist());
		rs.connect();
		assertEquals(2, rs.getNumFields());
		assertEquals(1, rs.getFieldInfoIndex("title"));
		assertEquals(3, rs.getNumRows());
		assertEquals(List.of("1", "gamma"), rs.getCurrentRowAsList());
		assertTrue(rs.next());
		assertEquals("beta", rs.getStringValueByName("title"));
		// An unknown field name gives null, not an exception.
		assertNull(rs.getStringValueByName("absent"));
		assertTrue(rs.last());
		assertEquals("3", rs.getStringValue(0));
		// Moving past the last row returns false and leaves no current row.
		assertFalse(rs.next());
		assertFalse(rs.isRowPresent());
		// Index 1, counting from 0, is the row with key 2.
		rs.setCurrentRow(1);
		assertEquals("2", rs.getCurrentRowProps().getProperty("id"));

		// a row put under a key already there replaces it
		rs.addRow(row("2", "delta"));
		assertEquals(3, rs.getNumRows());
		assertEquals(List.of("2", "delta"), rs.getRowAsListByPrimaryKey("2"));
		assertNull(rs.getRowAsListByPrimaryKey("9"));

		// Titles gamma, delta and alpha sort to alpha, delta, gamma, with the cursor on the first.
		rs.sortByField("title");
		assertEquals("alpha", rs.getStringValueByName("title"));
		rs.next();
		assertEquals("delta", rs.getStringValueByName("title"));

		// This removes key 2's row, so a jump to that key then fails.
		rs.deleteRowsByValue("title", "delta");
		assertEquals(2, rs.getNumRows());
		assertFalse(rs.jumpToByPrimaryKey("2"));
		// delete drops the stored table, so doesExist turns false.
		rs.delete();
		assertFalse(rs.doesExist());

		// no name: the result set refuses to connect
		ServiceException e = assertThrows(ServiceException.class, () -> new SimpleDBResultSet(path, "").connect());
		assertTrue(e.getMessage().contains("csErmDatabaseParamsNotInited"));
	}
}
