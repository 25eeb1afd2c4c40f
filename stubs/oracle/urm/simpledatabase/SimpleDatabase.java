// Stand-in for the outside component oracle.urm.simpledatabase (SimpleDatabase): a small row store
// named by a path and a name. Each row is a map of values filed under its primary key value (a row
// put under a key that is already there replaces it); secondary keys are fields by which rows can be
// read in order or deleted. A database also keeps named properties. The stand-in keeps its
// databases in memory, for the life of the process; a SimpleDatabase object is one connection to
// one of them, opened by create or connect.
package oracle.urm.simpledatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class SimpleDatabase
{
	/** What one database holds. */
	static class Store
	{
		String m_primaryKey;
		List<String> m_secondaryKeys = new ArrayList<String>();
		Class m_dataClass;
		TreeMap<String, Map> m_rows = new TreeMap<String, Map>();
		Map<String, Object> m_properties = new HashMap<String, Object>();
	}

	static final Map<String, Store> m_databases = new HashMap<String, Store>();

	protected String m_id;
	protected Store m_store;
	protected boolean m_isClosed;

	protected SimpleDatabase(String id, Store store)
	{
		m_id = id;
		m_store = store;
	}

	static String id(String path, String name)
	{
		return path + "/" + name;
	}

	public static boolean doesExist(String path, String name) throws SimpleDatabaseException
	{
		synchronized (m_databases)
		{
			return m_databases.containsKey(id(path, name));
		}
	}

	/** A new, empty database whose rows are of dataClass; an error when it already exists. */
	public static SimpleDatabase create(String path, String name, String primaryKey, Class dataClass) throws SimpleDatabaseException
	{
		return create(path, name, primaryKey, new ArrayList(), dataClass);
	}

	public static SimpleDatabase create(String path, String name, String primaryKey, ArrayList secondaryKeys, Class dataClass)
		throws SimpleDatabaseException
	{
		String id = id(path, name);
		if (primaryKey == null || dataClass == null)
		{
			throw new SimpleDatabaseException("The database " + id + " needs a primary key and a data class.");
		}
		synchronized (m_databases)
		{
			if (m_databases.containsKey(id))
			{
				throw new SimpleDatabaseException("The database " + id + " already exists.");
			}
			Store store = new Store();
			store.m_primaryKey = primaryKey;
			if (secondaryKeys != null)
			{
				for (Object key : secondaryKeys)
				{
					store.m_secondaryKeys.add(key.toString());
				}
			}
			store.m_dataClass = dataClass;
			m_databases.put(id, store);
			return new SimpleDatabase(id, store);
		}
	}

	/** A connection to an existing database; an error when there is none. */
	public static SimpleDatabase connect(String path, String name) throws SimpleDatabaseException
	{
		String id = id(path, name);
		synchronized (m_databases)
		{
			Store store = m_databases.get(id);
			if (store == null)
			{
				throw new SimpleDatabaseException("The database " + id + " does not exist.");
			}
			return new SimpleDatabase(id, store);
		}
	}

	/** Fails once the connection is closed or its database deleted. */
	Store store() throws SimpleDatabaseException
	{
		synchronized (m_databases)
		{
			if (m_isClosed || m_databases.get(m_id) != m_store)
			{
				throw new SimpleDatabaseException("The connection to the database " + m_id + " is closed.");
			}
			return m_store;
		}
	}

	public String getPrimaryKey() throws SimpleDatabaseException
	{
		return store().m_primaryKey;
	}

	/** The value kept under name (as it was given, not a copy), or null. */
	public Object getProperty(String name) throws SimpleDatabaseException
	{
		Store store = store();
		synchronized (store)
		{
			return store.m_properties.get(name);
		}
	}

	public void putProperty(String name, Object value) throws SimpleDatabaseException
	{
		Store store = store();
		synchronized (store)
		{
			store.m_properties.put(name, value);
		}
	}

	/** Files a copy of data under key, replacing the row there; data must be of the data class. */
	public void insertRow(String key, Map data) throws SimpleDatabaseException
	{
		Store store = store();
		if (key == null || !store.m_dataClass.isInstance(data))
		{
			throw new SimpleDatabaseException("A row of the database " + m_id + " needs a key and data of the class "
				+ store.m_dataClass.getName() + ".");
		}
		synchronized (store)
		{
			store.m_rows.put(key, new HashMap(data));
		}
	}

	/** Deletes the rows whose value of the secondary key field is value. */
	public void deleteRowBySecondaryKey(String field, String value) throws SimpleDatabaseException
	{
		Store store = checkSecondaryKey(field);
		synchronized (store)
		{
			for (Iterator<Map> it = store.m_rows.values().iterator(); it.hasNext();)
			{
				Object rowValue = it.next().get(field);
				if (rowValue != null && rowValue.toString().equals(value))
				{
					it.remove();
				}
			}
		}
	}

	public long getNumRows() throws SimpleDatabaseException
	{
		Store store = store();
		synchronized (store)
		{
			return store.m_rows.size();
		}
	}

	/** A cursor over the rows in primary key order, on the first row. */
	public SimpleDatabaseCursor getPrimaryCursor() throws SimpleDatabaseException
	{
		return new SimpleDatabaseCursor(this, null);
	}

	/** A cursor over the rows in the order of the secondary key field (then of the primary key), on the first row. */
	public SimpleDatabaseCursor getSecondaryCursor(String field) throws SimpleDatabaseException
	{
		checkSecondaryKey(field);
		return new SimpleDatabaseCursor(this, field);
	}

	Store checkSecondaryKey(String field) throws SimpleDatabaseException
	{
		Store store = store();
		if (!store.m_secondaryKeys.contains(field))
		{
			throw new SimpleDatabaseException(field + " is not a secondary key of the database " + m_id + ".");
		}
		return store;
	}

	/** Deletes the database with its rows and properties; this connection closes. */
	public void deleteDatabase() throws SimpleDatabaseException
	{
		store();
		synchronized (m_databases)
		{
			m_databases.remove(m_id);
		}
		m_isClosed = true;
	}

	/** Closes this connection; the database stays. */
	public void close() throws SimpleDatabaseException
	{
		m_isClosed = true;
	}
}
