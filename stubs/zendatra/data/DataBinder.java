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
import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;
import zendatra.common.IdcDateFormat;
import zendatra.common.LocaleResources;
import zendatra.common.ServiceException;
import zendatra.resource.ResourceUtils;

public class DataBinder implements Parameters
{
	/** Where temp files go: the data directory's temp folder, ending with a slash. */
	public static String m_tempDir = SharedObjects.getEnvironmentValue("DataDir") + "temp/";
	protected static AtomicLong m_fileCounter = new AtomicLong(System.currentTimeMillis());

	public Properties m_localData = new Properties();
	public Map<String, ResultSet> m_resultSets = new LinkedHashMap<String, ResultSet>();
	protected Properties m_environment = new Properties();
	protected java.util.Vector<String> m_tempFiles = new java.util.Vector<String>();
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

	/**
	 * As getAllowMissing, then the current row of each result set (as getSearchAllAllowMissing);
	 * a value found nowhere is an error.
	 */
	public String get(String key) throws DataException
	{
		String v = getAllowMissing(key);
		if (v == null)
		{
			v = getSearchAllAllowMissing(key);
		}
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

	public java.util.Vector<String> getTempFiles()
	{
		return m_tempFiles;
	}

	/* ---- added for the norrano core ---- */

	/** The form dates in this binder are written in; null for the ODBC form. */
	public IdcDateFormat m_blDateFormat;
	/** The types of local values ("date", "message", ...), by name. */
	public Map<String, String> m_blFieldTypes = new HashMap<String, String>();
	/** Whether the binder holds the parameters of a web request. */
	public boolean m_isCgi;
	/** Where this request's temp files go instead of m_tempDir, when set. */
	public String m_overrideTempDir;
	/** The body of a posted web request, when there is one. */
	public byte[] m_postDataBuf;
	protected Map<String, Vector> m_optionLists = new HashMap<String, Vector>();

	public DataBinder()
	{
	}

	/** A binder whose environment is env. */
	public DataBinder(Properties env)
	{
		m_environment = env;
	}

	public void addOptionList(String name, Vector options)
	{
		m_optionLists.put(name, options);
	}

	public Map<String, Vector> getOptionLists()
	{
		return m_optionLists;
	}

	/** As getActiveAllowMissing, but a missing value is an error. */
	public String getActiveValue(String key) throws DataException
	{
		String v = getActiveAllowMissing(key);
		if (v == null)
		{
			throw new DataException(LocaleUtils.encodeMessage("syParameterNotFound", null, key));
		}
		return v;
	}

	/** Local data, the active result sets, then every result set's current row, then the environment. */
	public String getSearchAllAllowMissing(String key)
	{
		String v = m_localData.getProperty(key);
		for (Iterator<ResultSet> it = m_activeResultSets.iterator(); v == null && it.hasNext();)
		{
			v = ResultSetUtils.getValue(it.next(), key);
		}
		for (Iterator<ResultSet> it = m_resultSets.values().iterator(); v == null && it.hasNext();)
		{
			v = ResultSetUtils.getValue(it.next(), key);
		}
		return v != null ? v : getEnvironmentValue(key);
	}

	public void setFieldType(String name, String type)
	{
		m_blFieldTypes.put(name, type);
	}

	public Map getFieldTypes()
	{
		return m_blFieldTypes;
	}

	/** Puts the date in local data, in the binder's date form. */
	public void putLocalDate(String key, Date date)
	{
		putLocal(key, date == null ? "" : m_blDateFormat != null ? m_blDateFormat.format(date) : LocaleUtils.formatODBC(date));
	}

	/** The date in value (the binder's date form, ODBC, or the user's form); null when empty. */
	public Date parseDate(String name, String value) throws DataException
	{
		if (value == null || value.trim().length() == 0)
		{
			return null;
		}
		try
		{
			return m_blDateFormat != null ? m_blDateFormat.parseDate(value, null, null) : LocaleResources.parseDate(value, null);
		}
		catch (ServiceException e)
		{
			throw new DataException(LocaleUtils.encodeMessage("syUnableToParseDateField", e.getMessage(), name, value), e);
		}
	}

	/** Makes rset read and write dates in the binder's date form, when the binder has one. */
	public void attemptRawSynchronizeLocale(ResultSet rset)
	{
		if (m_blDateFormat != null && rset != null)
		{
			rset.setDateFormat(m_blDateFormat);
		}
	}

	/** The names of the result sets. */
	public Enumeration getResultSetList()
	{
		return Collections.enumeration(new ArrayList<String>(m_resultSets.keySet()));
	}

	/** The binder's result sets become a copy of map (so map is not changed through them); returns the copy. */
	public Map cloneMap(Map map)
	{
		m_resultSets = new LinkedHashMap<String, ResultSet>(map);
		return m_resultSets;
	}

	public void setResultSets(Map map)
	{
		m_resultSets = map;
	}

	/** target's result sets become copies of this binder's (in-memory sets copied row by row). */
	public void cloneResultSets(DataBinder target)
	{
		Map<String, ResultSet> copies = new LinkedHashMap<String, ResultSet>();
		for (Map.Entry<String, ResultSet> e : m_resultSets.entrySet())
		{
			ResultSet rset = e.getValue();
			if (rset instanceof DataResultSet)
			{
				DataResultSet copy = new DataResultSet();
				copy.copy(rset);
				rset = copy;
			}
			copies.put(e.getKey(), rset);
		}
		target.m_resultSets = copies;
	}

	/** This binder's local data becomes a copy of other's, and it takes other's environment. */
	public void copyLocalDataStateClone(DataBinder other)
	{
		m_localData = (Properties)other.m_localData.clone();
		m_environment = other.m_environment;
		m_blDateFormat = other.m_blDateFormat;
	}

	/** Adds other's result sets (the same objects) to this binder's. */
	public void copyResultSetStateShallow(DataBinder other)
	{
		m_resultSets.putAll(other.m_resultSets);
	}

	/** Adds other's local data and result sets to this binder's. */
	public void merge(DataBinder other)
	{
		m_localData.putAll(other.m_localData);
		m_resultSets.putAll(other.m_resultSets);
	}

	/** Puts the values of rset's current row in local data. */
	public void mergeResultSetRowIntoLocalData(ResultSet rset)
	{
		if (rset == null || !rset.isRowPresent())
		{
			return;
		}
		for (int i = 0; i < rset.getNumFields(); i++)
		{
			String v = rset.getStringValue(i);
			putLocal(rset.getFieldName(i), v == null ? "" : v);
		}
	}

	/** Writes the binder in the .hda text form (see ResourceUtils). */
	public void send(Writer w) throws IOException
	{
		ResourceUtils.writeHda(this, w);
		w.flush();
	}

	/** As send; the writer already writes in the encoding named. */
	public void sendWithEncoding(Writer w, String encoding) throws IOException
	{
		send(w);
	}

	/** Reads local data and result sets in the .hda text form into the binder. */
	public void receive(BufferedReader r) throws IOException
	{
		ResourceUtils.readHda(this, r);
	}

	/** Writes this binder in the .hda form. */
	public void sendEx(java.io.Writer w, boolean isHeaderOnly) throws java.io.IOException
	{
		zendatra.resource.ResourceUtils.writeHda(this, w);
	}

	/** Copies every entry of source into target. */
	public static void mergeHashTables(java.util.Map target, java.util.Map source)
	{
		target.putAll(source);
	}
	/** The Java name of the encoding the binder's text is read and written in; null until set. */
	public String m_javaEncoding;

	/** A binder with the same environment and result sets, and a copy of the local data. */
	public DataBinder createShallowCopy()
	{
		DataBinder copy = new DataBinder(m_environment);
		copy.m_localData = (Properties)m_localData.clone();
		copy.m_resultSets = new LinkedHashMap<String, ResultSet>(m_resultSets);
		copy.m_blDateFormat = m_blDateFormat;
		copy.m_blFieldTypes = new HashMap<String, String>(m_blFieldTypes);
		return copy;
	}
}
