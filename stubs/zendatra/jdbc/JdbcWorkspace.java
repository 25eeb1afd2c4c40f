// Stand-in for the host's API (zendatra.jdbc.JdbcWorkspace): a Workspace over JDBC on an embedded
// H2 database. Named queries come from query definitions (name, queryStr with ? marks,
// parameters: one "name type" a line, whose values are read from the Parameters given (a line
// "name type optional" lets the value be missing: it is then empty); a
// parameter of type table puts its value, a table name, in place of its ? mark); given
// SQL runs as it is. Identifiers keep the case they are written in and match ignoring case, so
// result sets carry the field names of the tables. Result sets are read whole into memory.
// Statements added to the batch run, in order, at executeBatch. At the end of each action (a named
// query or given SQL run) the registered workspace callbacks that can handle it are called with
// END_ACTION and the data: "action" (the query name, or the SQL given), "queryTime" (a Long: the
// action's time in ms, counted up to whole ms begun) and "threadID" (the running thread's name).
package zendatra.jdbc;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.Parameters;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.provider.ProviderInterface;

public class JdbcWorkspace implements Workspace, ProviderInterface
{
	public static final String URL_OPTIONS = ";DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE";

	protected Connection m_connection;
	protected Map<String, String[]> m_queries = new HashMap<String, String[]>();
	protected Map<String, String> m_columnMap = new HashMap<String, String>();

	public JdbcWorkspace(String url) throws DataException
	{
		try
		{
			m_connection = DriverManager.getConnection(url + URL_OPTIONS);
		}
		catch (SQLException e)
		{
			throw error(e, url);
		}
	}

	static DataException error(SQLException e, String what)
	{
		return new DataException(LocaleUtils.encodeMessage("csDbError", e.getMessage(), what), e);
	}

	/* ---- named queries ---- */

	public void addQueryDefs(ResultSet queries) throws DataException
	{
		for (queries.first(); queries.isRowPresent(); queries.next())
		{
			String params = ResultSetUtils.getValue(queries, "parameters");
			m_queries.put(ResultSetUtils.getValue(queries, "name"), new String[] { ResultSetUtils.getValue(queries, "queryStr"), params == null ? "" : params });
		}
	}

	protected PreparedStatement prepare(String query, Parameters args) throws DataException, SQLException
	{
		String[] def = m_queries.get(query);
		if (def == null)
		{
			throw new DataException(LocaleUtils.encodeMessage("csQueryNotFound", null, query));
		}
		List<String[]> params = new ArrayList<String[]>();
		for (String line : def[1].split("\n"))
		{
			String[] param = line.trim().split("\\s+");
			if (param[0].length() == 0)
			{
				continue;
			}
			boolean optional = param.length > 2 && param[2].equals("optional");
			String value = null;
			try
			{
				value = args == null ? null : args.get(param[0]);
			}
			catch (DataException e)
			{
				// a binder reports a missing value as an error: for an optional parameter it is empty
				if (!optional)
				{
					throw e;
				}
			}
			if (value == null && optional)
			{
				// A parameter marked optional ("name type optional") that the values lack is empty.
				value = "";
			}
			if (value == null)
			{
				throw new DataException(LocaleUtils.encodeMessage("csQueryParameterMissing", null, param[0], query));
			}
			params.add(new String[] { param.length > 1 ? param[1].toLowerCase() : "varchar", value });
		}
		// A parameter of type table names a table: its value (a plain name) takes the place of
		// its ? mark in the SQL; the others are bound to theirs.
		String sql = def[0];
		boolean hasTable = false;
		for (String[] p : params)
		{
			hasTable |= p[0].equals("table");
		}
		if (hasTable)
		{
			String[] parts = sql.split("\\?", -1);
			StringBuilder buf = new StringBuilder(parts[0]);
			for (int i = 1; i < parts.length; i++)
			{
				String[] p = i - 1 < params.size() ? params.get(i - 1) : null;
				if (p != null && p[0].equals("table"))
				{
					if (!p[1].matches("[A-Za-z_][A-Za-z0-9_]*"))
					{
						throw new DataException(LocaleUtils.encodeMessage("csQueryTableNameInvalid", null, p[1], query));
					}
					buf.append(p[1]);
				}
				else
				{
					buf.append('?');
				}
				buf.append(parts[i]);
			}
			sql = buf.toString();
		}
		PreparedStatement stmt = m_connection.prepareStatement(sql);
		int index = 0;
		for (String[] p : params)
		{
			if (!p[0].equals("table"))
			{
				bind(stmt, ++index, p[0], p[1]);
			}
		}
		return stmt;
	}

	protected void bind(PreparedStatement stmt, int index, String type, String value) throws SQLException, DataException
	{
		boolean empty = value.trim().length() == 0;
		if (type.startsWith("int") || type.equals("long") || type.equals("number"))
		{
			if (empty)
			{
				stmt.setNull(index, Types.BIGINT);
			}
			else
			{
				try
				{
					stmt.setLong(index, Long.parseLong(value.trim()));
				}
				catch (NumberFormatException e)
				{
					throw new DataException(LocaleUtils.encodeMessage("csQueryValueNotInteger", null, value));
				}
			}
		}
		else if (type.startsWith("date") || type.equals("timestamp"))
		{
			try
			{
				stmt.setTimestamp(index, empty ? null : new Timestamp(LocaleResources.parseDate(value, null).getTime()));
			}
			catch (zendatra.common.ServiceException e)
			{
				throw new DataException(e.getMessage(), e);
			}
		}
		else if (type.startsWith("bool"))
		{
			stmt.setInt(index, zendatra.common.StringUtils.convertToBool(value, false) ? 1 : 0);
		}
		else
		{
			stmt.setString(index, value);
		}
	}

	public ResultSet createResultSet(String query, Parameters args) throws DataException
	{
		long start = System.nanoTime();
		try (PreparedStatement stmt = prepare(query, args))
		{
			return read(stmt.executeQuery());
		}
		catch (SQLException e)
		{
			throw error(e, query);
		}
		finally
		{
			endAction(query, start);
		}
	}

	public long execute(String query, Parameters args) throws DataException
	{
		long start = System.nanoTime();
		try (PreparedStatement stmt = prepare(query, args))
		{
			return stmt.executeUpdate();
		}
		catch (SQLException e)
		{
			throw error(e, query);
		}
		finally
		{
			endAction(query, start);
		}
	}

	/* ---- workspace callbacks ---- */

	protected List<zendatra.data.WorkspaceCallbackAdaptor> m_callbacks = new java.util.concurrent.CopyOnWriteArrayList<zendatra.data.WorkspaceCallbackAdaptor>();

	public void addCallback(zendatra.data.WorkspaceCallbackAdaptor callback)
	{
		m_callbacks.add(callback);
	}

	public void removeCallback(zendatra.data.WorkspaceCallbackAdaptor callback)
	{
		m_callbacks.remove(callback);
	}

	protected void endAction(String action, long start)
	{
		if (m_callbacks.isEmpty())
		{
			return;
		}
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("action", action);
		data.put("queryTime", Long.valueOf((System.nanoTime() - start + 999999) / 1000000));
		data.put("threadID", Thread.currentThread().getName());
		for (zendatra.data.WorkspaceCallbackAdaptor callback : m_callbacks)
		{
			if (callback.canHandle(zendatra.data.WorkspaceEventID.END_ACTION, data))
			{
				callback.callback(zendatra.data.WorkspaceEventID.END_ACTION, data);
			}
		}
	}

	/* ---- given SQL ---- */

	public ResultSet createResultSetSQL(String sql) throws DataException
	{
		long start = System.nanoTime();
		try (Statement stmt = m_connection.createStatement())
		{
			return read(stmt.executeQuery(sql));
		}
		catch (SQLException e)
		{
			throw error(e, sql);
		}
		finally
		{
			endAction(sql, start);
		}
	}

	public long executeSQL(String sql) throws DataException
	{
		long start = System.nanoTime();
		try (Statement stmt = m_connection.createStatement())
		{
			return stmt.executeUpdate(sql);
		}
		catch (SQLException e)
		{
			throw error(e, sql);
		}
		finally
		{
			endAction(sql, start);
		}
	}

	/**
	 * Reads rows into a DataResultSet; dates come out in the ODBC form. Of columns with the same
	 * name (as in "SELECT a.*, b.*"), the first is kept.
	 */
	protected DataResultSet read(java.sql.ResultSet rs) throws SQLException
	{
		ResultSetMetaData meta = rs.getMetaData();
		List<FieldInfo> fields = new ArrayList<FieldInfo>();
		List<Integer> columns = new ArrayList<Integer>();
		Map<String, Boolean> seen = new HashMap<String, Boolean>();
		for (int i = 1; i <= meta.getColumnCount(); i++)
		{
			FieldInfo fi = new FieldInfo();
			String label = meta.getColumnLabel(i);
			String alias = m_columnMap.get(label.toUpperCase());
			fi.m_name = alias != null ? alias : label;
			fi.m_type = fieldType(meta.getColumnType(i));
			fi.m_maxLen = meta.getPrecision(i);
			if (seen.put(fi.m_name.toUpperCase(), true) == null)
			{
				fields.add(fi);
				columns.add(i);
			}
		}
		DataResultSet drset = new DataResultSet();
		drset.mergeFieldsWithFlags(fields, 0);
		while (rs.next())
		{
			Vector<String> row = new Vector<String>(fields.size());
			for (int f = 0; f < fields.size(); f++)
			{
				int i = columns.get(f);
				if (fields.get(f).m_type == FieldInfo.DATE)
				{
					Timestamp ts = rs.getTimestamp(i);
					row.add(ts == null ? "" : LocaleUtils.formatODBC(ts));
				}
				else
				{
					String v = rs.getString(i);
					row.add(v == null ? "" : v);
				}
			}
			drset.addRow(row);
		}
		rs.close();
		return drset;
	}

	static int fieldType(int sqlType)
	{
		switch (sqlType)
		{
			case Types.INTEGER: case Types.BIGINT: case Types.SMALLINT: case Types.TINYINT:
				return FieldInfo.INT;
			case Types.DATE: case Types.TIMESTAMP: case Types.TIMESTAMP_WITH_TIMEZONE:
				return FieldInfo.DATE;
			case Types.CLOB:
				return FieldInfo.MEMO;
			case Types.DECIMAL: case Types.NUMERIC:
				return FieldInfo.DECIMAL;
			default:
				return FieldInfo.STRING;
		}
	}

	/** Maps returned column names (matched ignoring case) to the names the code reads. */
	public void loadColumnMap(DataResultSet map)
	{
		for (map.first(); map.isRowPresent(); map.next())
		{
			m_columnMap.put(ResultSetUtils.getValue(map, "column").toUpperCase(), ResultSetUtils.getValue(map, "alias"));
		}
	}

	/* ---- tables ---- */

	public String[] getTableList() throws DataException
	{
		List<String> names = new ArrayList<String>();
		try (java.sql.ResultSet rs = m_connection.getMetaData().getTables(null, "PUBLIC", null, new String[] { "TABLE" }))
		{
			while (rs.next())
			{
				names.add(rs.getString("TABLE_NAME"));
			}
		}
		catch (SQLException e)
		{
			throw error(e, "tables");
		}
		return names.toArray(new String[0]);
	}

	public FieldInfo[] getColumnList(String table) throws DataException
	{
		List<FieldInfo> fields = new ArrayList<FieldInfo>();
		try
		{
			DatabaseMetaData meta = m_connection.getMetaData();
			for (String name : getTableList())
			{
				if (!name.equalsIgnoreCase(table))
				{
					continue;
				}
				try (java.sql.ResultSet rs = meta.getColumns(null, "PUBLIC", name, null))
				{
					while (rs.next())
					{
						FieldInfo fi = new FieldInfo();
						fi.m_name = rs.getString("COLUMN_NAME");
						fi.m_type = fieldType(rs.getInt("DATA_TYPE"));
						fi.m_maxLen = rs.getInt("COLUMN_SIZE");
						fi.m_index = fields.size();
						fields.add(fi);
					}
				}
			}
		}
		catch (SQLException e)
		{
			throw error(e, table);
		}
		return fields.toArray(new FieldInfo[0]);
	}

	static String columnDef(FieldInfo fi)
	{
		switch (fi.m_type)
		{
			case FieldInfo.INT:
				return fi.m_name + " BIGINT";
			case FieldInfo.BOOLEAN:
				return fi.m_name + " SMALLINT";
			case FieldInfo.DATE:
				return fi.m_name + " TIMESTAMP";
			case FieldInfo.DECIMAL:
				return fi.m_name + " DECIMAL(38," + fi.m_scale + ")";
			case FieldInfo.MEMO: case FieldInfo.CLOB:
				return fi.m_name + " CLOB";
			default:
				return fi.m_name + " VARCHAR(" + (fi.m_maxLen > 0 ? fi.m_maxLen : 2000) + ")";
		}
	}

	public void createTable(String table, FieldInfo[] fields, String[] primaryKeys) throws DataException
	{
		StringBuilder sql = new StringBuilder("CREATE TABLE " + table + " (");
		for (int i = 0; i < fields.length; i++)
		{
			sql.append(i > 0 ? ", " : "").append(columnDef(fields[i]));
		}
		if (primaryKeys != null && primaryKeys.length > 0)
		{
			sql.append(", PRIMARY KEY (").append(String.join(", ", primaryKeys)).append(")");
		}
		executeSQL(sql.append(")").toString());
	}

	/** Adds the new fields, changes the type of those the table has, and drops dropFields. */
	public void alterTable(String table, FieldInfo[] addFields, String[] dropFields, String[] primaryKeys) throws DataException
	{
		List<String> existing = new ArrayList<String>();
		for (FieldInfo fi : getColumnList(table))
		{
			existing.add(fi.m_name.toUpperCase());
		}
		for (int i = 0; addFields != null && i < addFields.length; i++)
		{
			String def = columnDef(addFields[i]);
			boolean exists = existing.contains(addFields[i].m_name.toUpperCase());
			executeSQL("ALTER TABLE " + table + (exists ? " ALTER COLUMN " + def.replaceFirst(" ", " SET DATA TYPE ") : " ADD COLUMN " + def));
		}
		for (int i = 0; dropFields != null && i < dropFields.length; i++)
		{
			executeSQL("ALTER TABLE " + table + " DROP COLUMN " + dropFields[i]);
		}
	}

	/* ---- transactions ---- */

	public void beginTran() throws DataException
	{
		try
		{
			m_connection.setAutoCommit(false);
		}
		catch (SQLException e)
		{
			throw error(e, "begin");
		}
	}

	public void commitTran() throws DataException
	{
		try
		{
			m_connection.commit();
			m_connection.setAutoCommit(true);
		}
		catch (SQLException e)
		{
			throw error(e, "commit");
		}
	}

	/** The end of a request: a transaction its code left open is committed (done) or rolled back. */
	public void endRequest(boolean done) throws DataException
	{
		try
		{
			if (m_connection.getAutoCommit())
			{
				return;
			}
		}
		catch (SQLException e)
		{
			throw error(e, "end");
		}
		if (done)
		{
			commitTran();
		}
		else
		{
			rollbackTran();
		}
	}

	public void rollbackTran()
	{
		try
		{
			m_connection.rollback();
			m_connection.setAutoCommit(true);
		}
		catch (SQLException e)
		{
			zendatra.common.Report.error("jdbc", "rollback failed", e);
		}
	}

	/* ---- batches ---- */

	protected List<Object> m_batch = new ArrayList<Object>();
	protected JdbcManager m_manager;

	/** Adds the named query, its values taken now from args, to the batch. */
	public void addBatch(String query, Parameters args) throws DataException
	{
		try
		{
			m_batch.add(prepare(query, args));
		}
		catch (SQLException e)
		{
			throw error(e, query);
		}
	}

	public void addBatchSQL(String sql)
	{
		m_batch.add(sql);
	}

	/** Runs the batch's statements in order and empties it; their update counts. */
	public int[] executeBatch() throws DataException
	{
		List<Object> batch = m_batch;
		m_batch = new ArrayList<Object>();
		int[] counts = new int[batch.size()];
		try
		{
			for (int i = 0; i < counts.length; i++)
			{
				Object o = batch.get(i);
				counts[i] = o instanceof String ? (int)executeSQL((String)o) : ((PreparedStatement)o).executeUpdate();
			}
		}
		catch (SQLException e)
		{
			throw error(e, "batch");
		}
		finally
		{
			closeBatch(batch);
		}
		return counts;
	}

	public void clearBatch()
	{
		closeBatch(m_batch);
		m_batch = new ArrayList<Object>();
	}

	static void closeBatch(List<Object> batch)
	{
		for (Object o : batch)
		{
			if (o instanceof Statement)
			{
				try
				{
					((Statement)o).close();
				}
				catch (SQLException e)
				{
					// already unusable
				}
			}
		}
	}

	/** Begins a transaction; the flags (isolation hints of the host) change nothing here. */
	public void beginTranEx(int flags) throws DataException
	{
		beginTran();
	}

	/** Ends the caller's use of the connection: statements still waiting in the batch are dropped. */
	public void releaseConnection()
	{
		clearBatch();
	}

	/* ---- more on tables ---- */

	public String[] getPrimaryKeys(String table) throws DataException
	{
		Map<Integer, String> keys = new TreeMap<Integer, String>();
		try
		{
			for (String name : getTableList())
			{
				if (name.equalsIgnoreCase(table))
				{
					try (java.sql.ResultSet rs = m_connection.getMetaData().getPrimaryKeys(null, "PUBLIC", name))
					{
						while (rs.next())
						{
							keys.put(rs.getInt("KEY_SEQ"), rs.getString("COLUMN_NAME"));
						}
					}
				}
			}
		}
		catch (SQLException e)
		{
			throw error(e, table);
		}
		return keys.values().toArray(new String[0]);
	}

	public void deleteTable(String table) throws DataException
	{
		executeSQL("DROP TABLE " + table);
	}

	/** Adds an index on columns of table, named after them. */
	public void addIndex(String table, String[] columns) throws DataException
	{
		executeSQL("CREATE INDEX " + table + "_" + String.join("_", columns) + " ON " + table + " (" + String.join(", ", columns) + ")");
	}

	/** Whether a column's type can be changed in place (H2 can). */
	public boolean supportsSqlColumnChange()
	{
		return true;
	}

	/* ---- the database and its connection ---- */

	public synchronized JdbcManager getManager()
	{
		if (m_manager == null)
		{
			m_manager = new JdbcManager(m_connection);
		}
		return m_manager;
	}

	public JdbcConnection getJdbcConnection()
	{
		return new JdbcConnection(m_connection);
	}

	/** DatabasePreserveCase: identifiers keep their case (the URL options say so). */
	public Map<String, Object> getProviderConfig()
	{
		Map<String, Object> config = new HashMap<String, Object>();
		config.put("DatabasePreserveCase", Boolean.TRUE);
		return config;
	}
}
