/*
 * Checks that RmaXmlUtils.parseIntoBinder turns repeated XML elements into named result sets on a
 * DataBinder, with a missing element giving an empty set.
 */
package norrano;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;

import org.junit.jupiter.api.Test;

import zendatra.data.DataBinder;
import zendatra.data.DataResultSet;

class RmaXmlUtilsTest
{
	/**
	 * Three ns:item rows, where only the second has a name element.
	 */
	static final String XML = "<root><ns:items><ns:item><id>1</id></ns:item><ns:item><id>2</id><name>two</name></ns:item>"
		+ "<ns:item><id>3</id></ns:item></ns:items></root>";

	@Test
	void rowsOfTheXmlBecomeAResultSet() throws Exception
	{
		DataBinder binder = new DataBinder();
		HashMap<String, String> sets = new HashMap<String, String>();
		sets.put("ns:items", "Items");
		sets.put("absent", "Absent");
		// With these arguments Items holds two rows starting at id 2. The absent element still
		// yields an empty Absent set.
		RmaXmlUtils.parseIntoBinder(binder, XML, sets, 2, 0, false);

		DataResultSet items = (DataResultSet)binder.getResultSet("Items");
		assertEquals(2, items.getNumRows());
		assertTrue(items.first());
		assertEquals("2", items.getStringValueByName("id"));
		assertEquals("two", items.getStringValueByName("name"));
		items.next();
		// The row for id 3 has no name element, so its name reads as an empty string.
		assertEquals("", items.getStringValueByName("name"));
		assertTrue(binder.getResultSet("Absent").isEmpty());

		// A second parse into the same binder, with other arguments, gives Items all three rows.
		RmaXmlUtils.parseIntoBinder(binder, XML, sets, 1, 1, true);
		assertEquals(3, ((DataResultSet)binder.getResultSet("Items")).getNumRows());
	}
}
