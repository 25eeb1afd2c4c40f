// Stand-in for the host's API (zendatra.jdbc.JdbcConnection): a workspace's JDBC connection.
package zendatra.jdbc;

import java.sql.Connection;

public class JdbcConnection
{
	public Connection m_connection;

	public JdbcConnection(Connection connection)
	{
		m_connection = connection;
	}
}
