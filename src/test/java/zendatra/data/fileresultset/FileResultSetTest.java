/*
 * Tests that a FileResultSet spills rows to per-segment temp files and reads them back in order,
 * and that init, mergeEx and copyFilteredEx build rows from a Table or another result set. Each
 * test reads the result set only through its row accessors and cursor, except where it inspects
 * segments directly.
 */
package zendatra.data.fileresultset;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Vector;

import org.junit.jupiter.api.Test;

import zendatra.common.Table;
import zendatra.data.DataResultSet;

class FileResultSetTest
{
	/**
	 * Wraps the values in order in a Vector, the row type addRow takes.
	 */
	static Vector<String> row(String... values)
	{
		return new Vector<String>(Arrays.asList(values));
	}

	@Test
	void rowsGoToSegmentFilesAndComeBack()
	{
		FileResultSet rset = new FileResultSet(new String[] { "id", "name" });
		rset.reset(2);
		for (int i = 0; i < 5; i++)
		{
			rset.addRow(row("" + i, "item" + i));
		}
		assertEquals(5, rset.getNumRows());
		// Reads the package-visible segment list, so this test must stay in the same package.
		FileResultSetSegment first = (FileResultSetSegment)rset.m_vectRsetSegments.get(0);
		assertFalse(first.m_isLoaded, "segments not in use are written out");
		assertTrue(first.getTempFile().exists());

		int n = 0;
		// n both counts rows and builds the expected name, so rows must come back in insertion
		// order, item0 to item4.
		for (rset.first(); rset.isRowPresent(); rset.next(), n++)
		{
			assertEquals("item" + n, rset.getStringValueByName("name"));
		}
		assertEquals(5, n);
		// Row 3 is ("3", "item3"), and index 0 is the id column.
		assertEquals("3", rset.getRowAsList(3).get(0));

		// a segment whose file is gone can't be read back: the read fails, it gives no rows
		assertFalse(first.m_isLoaded);
		first.getTempFile().delete();
		assertThrows(IllegalStateException.class, () -> rset.getRowAsList(0));
	}

	@Test
	void tableRowsAreTakenOnce()
	{
		FileResultSet rset = new FileResultSet();
		rset.init(new Table(new String[] { "id" }, Arrays.asList(new String[] { "a" }, new String[] { "b" }, new String[] { "c" })));
		assertEquals(3, rset.getNumRows());
		assertEquals("c", rset.getRowAsList(2).get(0));
	}

	@Test
	void mergeUpdatesMatchedRowsAndAppendsTheRest() throws Exception
	{
		FileResultSet rset = new FileResultSet(new String[] { "id", "name" });
		rset.reset(2);
		rset.addRow(row("1", "one"));
		rset.addRow(row("2", "two"));
		DataResultSet other = new DataResultSet(new String[] { "id", "name" });
		other.addRow(row("2", "TWO"));
		other.addRow(row("3", "three"));

		// Row "2" matches, so its name becomes "TWO" at index 1, while "3" has no match and is
		// appended at index 2.
		rset.mergeEx("id", other, false, 0);
		assertEquals(3, rset.getNumRows());
		assertEquals("TWO", rset.getRowValues(1).get(1));
		assertEquals("three", rset.getRowValues(2).get(1));

		assertThrows(zendatra.data.DataException.class, () -> rset.mergeEx("nokey", other, false, 0));
	}

	@Test
	void copyStopsWhereTheFilterSays()
	{
		DataResultSet src = new DataResultSet(new String[] { "id" });
		for (String id : new String[] { "a", "skip", "b", "stop", "c" })
		{
			src.addRow(row(id));
		}
		FileResultSet rset = new FileResultSet();
		// "a" and "b" return 1 and are kept, "skip" returns 0 and is dropped, and "stop" returns
		// -1 and aborts, so "c" is never copied. That leaves 2 rows, with "b" at index 1.
		rset.copyFilteredEx(src, "id", (val, num, r) -> val.equals("stop") ? -1 : val.equals("skip") ? 0 : 1, true);
		assertEquals(2, rset.getNumRows());
		assertTrue(rset.isCopyAborted());
		assertEquals("b", rset.getRowValues(1).get(0));
	}
}
