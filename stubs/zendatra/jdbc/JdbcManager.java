// Stand-in for the host's API (zendatra.jdbc.JdbcManager): what database a JdbcWorkspace talks to,
// as its JDBC driver names it.
package zendatra.jdbc;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

import zendatra.common.Report;

public class JdbcManager
{
	protected String m_productName = "";
	protected String m_productVersion = "";

	/** Reads the names from the connection; if it cannot, the database is an unknown one. */
	public JdbcManager(Connection connection)
	{
		try
		{
			DatabaseMetaData meta = connection.getMetaData();
			m_productName = meta.getDatabaseProductName().toLowerCase();
			m_productVersion = meta.getDatabaseProductVersion();
		}
		catch (SQLException e)
		{
			Report.error("jdbc", "unable to read the database's name", e);
		}
	}

	public String getDatabaseVersion()
	{
		return m_productVersion;
	}

	public boolean isOracle()
	{
		return m_productName.contains("oracle");
	}

	public boolean isSybase()
	{
		return m_productName.contains("sybase") || m_productName.contains("adaptive server");
	}

	public boolean isDB2()
	{
		return m_productName.startsWith("db2");
	}

	public boolean isTamino()
	{
		return m_productName.contains("tamino");
	}

	/** Tamino from version 3 on. */
	public boolean isTamino3()
	{
		return isTamino() && m_productVersion.trim().startsWith("3");
	}

	public boolean isInformix()
	{
		return m_productName.contains("informix");
	}

	public boolean isPostgreSQL()
	{
		return m_productName.contains("postgresql");
	}

	public boolean isDerby()
	{
		return m_productName.contains("derby");
	}
}
