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
}
