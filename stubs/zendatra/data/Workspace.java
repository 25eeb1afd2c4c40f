// Stand-in for the host's API (zendatra.data.Workspace): the database, reached by named queries
// (from the components' query definitions) or by given SQL.
package zendatra.data;

public interface Workspace
{
	ResultSet createResultSet(String query, Parameters args) throws DataException;

	long execute(String query, Parameters args) throws DataException;

	ResultSet createResultSetSQL(String sql) throws DataException;

	long executeSQL(String sql) throws DataException;

	/** Adds query definitions: rows of name, queryStr and parameters ("name type" a line). */
	void addQueryDefs(ResultSet queries) throws DataException;

	String[] getTableList() throws DataException;

	FieldInfo[] getColumnList(String table) throws DataException;

	void createTable(String table, FieldInfo[] fields, String[] primaryKeys) throws DataException;

	void alterTable(String table, FieldInfo[] addFields, String[] dropFields, String[] primaryKeys) throws DataException;

	void beginTran() throws DataException;

	void commitTran() throws DataException;

	void rollbackTran();

	/*
	 * Members added for the norrano core, with plain default bodies built on the members above
	 * (the metadata queries use the INFORMATION_SCHEMA of the stand-in's H2 database). Batches
	 * are kept by WorkspaceUtils, one a workspace.
	 */

	/** Adds a run of the named query to the batch; the values args holds now are kept. */
	default void addBatch(String query, Parameters args) throws DataException
	{
		WorkspaceUtils.getBatch(this).add(new Object[] { query, WorkspaceUtils.snapshot(args) });
	}

	/** Adds given SQL to the batch. */
	default void addBatchSQL(String sql) throws DataException
	{
		WorkspaceUtils.getBatch(this).add(new Object[] { sql, null });
	}

	/** Runs the batch in the order it was added and empties it; returns each statement's row count. */
	default int[] executeBatch() throws DataException
	{
		java.util.List<Object[]> batch = WorkspaceUtils.takeBatch(this);
		int[] counts = new int[batch.size()];
		for (int i = 0; i < counts.length; i++)
		{
			Object[] item = batch.get(i);
			long n = item[1] == null ? executeSQL((String)item[0]) : execute((String)item[0], (Parameters)item[1]);
			counts[i] = (int)n;
		}
		return counts;
	}

	/** Drops what the batch holds without running it. */
	default void clearBatch()
	{
		WorkspaceUtils.takeBatch(this);
	}

	/** As beginTran (the stand-in has one kind of transaction, so the flags are not used). */
	default void beginTranEx(int flags) throws DataException
	{
		beginTran();
	}

	/** The stand-in keeps its one connection for the workspace's life; nothing to give back. */
	default void releaseConnection()
	{
	}

	/** Whether alterTable changes existing columns in place; the stand-in's only adds and drops them. */
	default boolean supportsSqlColumnChange()
	{
		return false;
	}

	default void deleteTable(String table) throws DataException
	{
		executeSQL("DROP TABLE " + table);
	}

	/** Creates an index, named after the table and columns, over the columns. */
	default void addIndex(String table, String[] columns) throws DataException
	{
		executeSQL("CREATE INDEX " + table + "_" + String.join("_", columns) + " ON " + table + " (" + String.join(", ", columns) + ")");
	}

	/** The table's primary key columns, in key order. */
	default String[] getPrimaryKeys(String table) throws DataException
	{
		ResultSet rset = createResultSet(WorkspaceUtils.metaQuery(this, WorkspaceUtils.Q_PRIMARY_KEYS), WorkspaceUtils.tableParam(table));
		java.util.List<String> keys = new java.util.ArrayList<String>();
		for (rset.first(); rset.isRowPresent(); rset.next())
		{
			keys.add(rset.getStringValue(0));
		}
		return keys.toArray(new String[keys.size()]);
	}

	/** The table's indexes (the primary key's too), each with its columns in order. */
	default DatabaseIndexInfo[] getIndexList(String table) throws DataException
	{
		ResultSet rset = createResultSet(WorkspaceUtils.metaQuery(this, WorkspaceUtils.Q_INDEX_COLUMNS), WorkspaceUtils.tableParam(table));
		java.util.Map<String, DatabaseIndexInfo> indexes = new java.util.LinkedHashMap<String, DatabaseIndexInfo>();
		for (rset.first(); rset.isRowPresent(); rset.next())
		{
			indexes.computeIfAbsent(rset.getStringValue(0), k -> new DatabaseIndexInfo()).m_columns.add(rset.getStringValue(1));
		}
		return indexes.values().toArray(new DatabaseIndexInfo[indexes.size()]);
	}
}
