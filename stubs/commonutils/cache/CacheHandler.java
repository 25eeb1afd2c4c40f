// Stand-in for the outside component commonutils (cache): named queries whose results are kept
// in memory, one entry a query and key. A query is given as { query name, key column }: the key
// is handed to the query as the value of the key column (other parameters come from the binder)
// and names the entry. A null key column marks a query that is only emptied as a whole.
package commonutils.cache;

import java.util.HashMap;
import java.util.Map;

import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.Parameters;
import zendatra.data.Workspace;

public class CacheHandler
{
	/** query name -> (key -> result) */
	protected static Map<String, Map<String, DataResultSet>> m_cache = new HashMap<String, Map<String, DataResultSet>>();

	/** The cached result of query for key (run and kept on first use); the cached set itself. */
	public static DataResultSet getCachedQuery(String key, String[] query, Workspace ws, DataBinder binder) throws DataException
	{
		return getCachedQuery(key, query, ws, binder, false);
	}

	/** As above; with isCopy the caller gets a copy it may change without touching the cache. */
	public static DataResultSet getCachedQuery(String key, String[] query, Workspace ws, DataBinder binder, boolean isCopy) throws DataException
	{
		DataResultSet rset;
		synchronized (m_cache)
		{
			Map<String, DataResultSet> entries = m_cache.get(query[0]);
			rset = entries == null ? null : entries.get(key);
		}
		if (rset == null)
		{
			rset = new DataResultSet();
			rset.copy(ws.createResultSet(query[0], new KeyParameters(query[1], key, binder)));
			synchronized (m_cache)
			{
				Map<String, DataResultSet> entries = m_cache.get(query[0]);
				if (entries == null)
				{
					entries = new HashMap<String, DataResultSet>();
					m_cache.put(query[0], entries);
				}
				DataResultSet other = entries.get(key);
				if (other != null)
				{
					rset = other;
				}
				else
				{
					entries.put(key, rset);
				}
			}
		}
		if (isCopy)
		{
			DataResultSet copy = new DataResultSet();
			synchronized (rset)
			{
				int row = rset.getCurrentRow();
				copy.copy(rset);
				rset.setCurrentRow(row);
			}
			return copy;
		}
		rset.first();
		return rset;
	}

	/** Drops the entry of query for key; the next request runs the query again. */
	public static void removeCachedQueryEntry(String key, String[] query, Workspace ws, DataBinder binder)
	{
		synchronized (m_cache)
		{
			Map<String, DataResultSet> entries = m_cache.get(query[0]);
			if (entries != null)
			{
				entries.remove(key);
			}
		}
	}

	/** Drops every entry of the named query. */
	public static void emptyCachedQueryResultSetsEx(String queryName)
	{
		synchronized (m_cache)
		{
			m_cache.remove(queryName);
		}
	}

	/** The key as the value of the key column; any other parameter from the binder. */
	protected static class KeyParameters implements Parameters
	{
		protected String m_keyColumn;
		protected String m_key;
		protected DataBinder m_binder;

		protected KeyParameters(String keyColumn, String key, DataBinder binder)
		{
			m_keyColumn = keyColumn;
			m_key = key;
			m_binder = binder;
		}

		public String get(String name) throws DataException
		{
			if (name.equals(m_keyColumn))
			{
				return m_key;
			}
			return m_binder == null ? null : m_binder.getAllowMissing(name);
		}

		public String getSystem(String name) throws DataException
		{
			return get(name);
		}
	}
}
