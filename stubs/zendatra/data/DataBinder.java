// Stand-in for the host's API (zendatra.data.DataBinder): a request's or a file's data: local
// values, named result sets, environment values and the temp files the request made.
package zendatra.data;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

import zendatra.common.LocaleUtils;
import zendatra.shared.SharedObjects;

public class DataBinder implements Parameters
{
	/** Where temp files go: the data directory's temp folder, ending with a slash. */
	public static String m_tempDir = SharedObjects.getEnvironmentValue("DataDir") + "temp/";
	protected static AtomicLong m_fileCounter = new AtomicLong(System.currentTimeMillis());

	public Properties m_localData = new Properties();
	protected Map<String, ResultSet> m_resultSets = new LinkedHashMap<String, ResultSet>();
	protected Properties m_environment = new Properties();
	protected List<String> m_tempFiles = new ArrayList<String>();
	protected java.util.LinkedList<ResultSet> m_activeResultSets = new java.util.LinkedList<ResultSet>();

	public static long getNextFileCounter()
	{
		return m_fileCounter.incrementAndGet();
	}

	public static String getTemporaryDirectory()
	{
		new java.io.File(m_tempDir).mkdirs();
		return m_tempDir;
	}

	/* ---- local data ---- */

	public String getLocal(String key)
	{
		return m_localData.getProperty(key);
	}

	public void putLocal(String key, String value)
	{
		if (value == null)
		{
			m_localData.remove(key);
		}
		else
		{
			m_localData.put(key, value);
		}
	}

	public void removeLocal(String key)
	{
		m_localData.remove(key);
	}

	public Properties getLocalData()
	{
		return m_localData;
	}

	public void setLocalData(Properties props)
	{
		m_localData = props;
	}

	/** Local data first, then the active result sets' current rows, then the environment. */
	public String getAllowMissing(String key)
	{
		String v = m_localData.getProperty(key);
		for (java.util.Iterator<ResultSet> it = m_activeResultSets.iterator(); v == null && it.hasNext();)
		{
			v = ResultSetUtils.getValue(it.next(), key);
		}
		return v != null ? v : getEnvironmentValue(key);
	}

	/** Makes rset active: its current row is read for values local data lacks. */
	public void pushActiveResultSet(String name, ResultSet rset)
	{
		m_activeResultSets.addFirst(rset);
	}

	public ResultSet popActiveResultSet()
	{
		return m_activeResultSets.pollFirst();
	}

	/** The active result sets' current rows first, then local data, then the environment. */
	public String getActiveAllowMissing(String key)
	{
		for (ResultSet rset : m_activeResultSets)
		{
			String v = ResultSetUtils.getValue(rset, key);
			if (v != null)
			{
				return v;
			}
		}
		String v = m_localData.getProperty(key);
		return v != null ? v : getEnvironmentValue(key);
	}

	/** As getAllowMissing, but a missing value is an error. */
	public String get(String key) throws DataException
	{
		String v = getAllowMissing(key);
		if (v == null)
		{
			throw new DataException(LocaleUtils.encodeMessage("syParameterNotFound", null, key));
		}
		return v;
	}

	public String getSystem(String key) throws DataException
	{
		return get(key);
	}

	/* ---- result sets ---- */

	public ResultSet getResultSet(String name)
	{
		return m_resultSets.get(name);
	}

	/** Adds or replaces the named set and returns the one it replaced. */
	public ResultSet addResultSet(String name, ResultSet rset)
	{
		return m_resultSets.put(name, rset);
	}

	public ResultSet removeResultSet(String name)
	{
		return m_resultSets.remove(name);
	}

	public Map<String, ResultSet> getResultSets()
	{
		return m_resultSets;
	}

	public void clearResultSets()
	{
		m_resultSets.clear();
	}

	/* ---- environment and temp files ---- */

	public String getEnvironmentValue(String key)
	{
		String v = m_environment.getProperty(key);
		return v != null ? v : SharedObjects.getEnvironmentValue(key);
	}

	public Properties getEnvironment()
	{
		return m_environment;
	}

	public void setEnvironmentValue(String key, String value)
	{
		m_environment.put(key, value);
	}

	public void addTempFile(String path)
	{
		m_tempFiles.add(path);
	}

	public List<String> getTempFiles()
	{
		return m_tempFiles;
	}
}
