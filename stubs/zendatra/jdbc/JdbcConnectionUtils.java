// Stand-in for the host's API (zendatra.jdbc.JdbcConnectionUtils): objects kept open on a
// database connection beyond one call (persisted result sets).
package zendatra.jdbc;

import java.sql.SQLException;

import zendatra.common.Report;

public class JdbcConnectionUtils
{
	/** Closes what obj holds open on connection: the cursor of a JdbcResultSet, or obj itself. */
	public static void removePersistObject(JdbcConnection connection, Object obj)
	{
		try
		{
			if (obj instanceof JdbcResultSet && ((JdbcResultSet)obj).m_resultSet != null)
			{
				((JdbcResultSet)obj).m_resultSet.close();
			}
			else if (obj instanceof java.sql.ResultSet)
			{
				((java.sql.ResultSet)obj).close();
			}
		}
		catch (SQLException e)
		{
			Report.warning("jdbc", "unable to close a persisted result set", e);
		}
	}
}
