// Stand-in for the host's API (zendatra.jdbc.JdbcResultSet): rows read from a JDBC cursor, with
// the cursor itself (m_resultSet), which stays open until JdbcConnectionUtils.removePersistObject
// closes it.
package zendatra.jdbc;

import zendatra.data.DataResultSet;

public class JdbcResultSet extends DataResultSet
{
	public java.sql.ResultSet m_resultSet;
}
