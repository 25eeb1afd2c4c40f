// Stand-in for the outside component oracle.urm.simpledatabase (SimpleDatabaseCursor): a position
// among the rows of a simple database, in primary key order or in the order of a secondary key. It
// reads the rows as they are now (rows put or deleted since it opened count), its position being
// the place in that order: from -1 (before the first row) to the number of rows (past the last).
package oracle.urm.simpledatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SimpleDatabaseCursor
{
	protected SimpleDatabase m_database;
	/** The secondary key field whose order the cursor follows, or null for primary key order. */
	protected String m_field;
	protected int m_position;
	protected boolean m_isClosed;

	SimpleDatabaseCursor(SimpleDatabase database, String field)
	{
		m_database = database;
		m_field = field;
	}

	/** The rows' primary keys in the cursor's order. */
	List<String> keys() throws SimpleDatabaseException
	{
		if (m_isClosed)
		{
			throw new SimpleDatabaseException("The cursor is closed.");
		}
		SimpleDatabase.Store store = m_database.store();
		synchronized (store)
		{
			List<String> keys = new ArrayList<String>(store.m_rows.keySet());
			if (m_field != null)
			{
				Map<String, String> values = new HashMap<String, String>();
				for (String key : keys)
				{
					Object value = store.m_rows.get(key).get(m_field);
					values.put(key, value == null ? "" : value.toString());
				}
				// a stable sort: equal values stay in primary key order
				Collections.sort(keys, (a, b) -> values.get(a).compareTo(values.get(b)));
			}
			return keys;
		}
	}

	public boolean first() throws SimpleDatabaseException
	{
		m_position = 0;
		return isRowPresent();
	}

	public boolean last() throws SimpleDatabaseException
	{
		m_position = keys().size() - 1;
		return isRowPresent();
	}

	/** Moves on one row (not past the end); true when it is on a row. */
	public boolean next() throws SimpleDatabaseException
	{
		m_position = Math.min(m_position + 1, keys().size());
		return isRowPresent();
	}

	/** Moves back one row (not before the start); true when it is on a row. */
	public boolean previous() throws SimpleDatabaseException
	{
		m_position = Math.max(m_position - 1, -1);
		return isRowPresent();
	}

	/** Moves to the row with the primary key key; false, not moving, when there is none. */
	public boolean jumpTo(String key) throws SimpleDatabaseException
	{
		int position = keys().indexOf(key);
		if (position < 0)
		{
			return false;
		}
		m_position = position;
		return true;
	}

	public boolean isRowPresent() throws SimpleDatabaseException
	{
		return m_position >= 0 && m_position < keys().size();
	}

	/** A copy of the current row; an error when the cursor is on none. */
	public Map getCurrentData() throws SimpleDatabaseException
	{
		SimpleDatabase.Store store = m_database.store();
		synchronized (store)
		{
			List<String> keys = keys();
			if (m_position < 0 || m_position >= keys.size())
			{
				throw new SimpleDatabaseException("The cursor is on no row.");
			}
			return new HashMap(store.m_rows.get(keys.get(m_position)));
		}
	}

	/** The current row's value of field, "" when it has none. */
	public Object getNonNullValue(String field) throws SimpleDatabaseException
	{
		Object value = getCurrentData().get(field);
		return value == null ? "" : value;
	}

	public void close() throws SimpleDatabaseException
	{
		m_isClosed = true;
	}
}
