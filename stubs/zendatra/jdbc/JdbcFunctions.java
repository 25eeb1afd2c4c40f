// Stand-in for the host's API (zendatra.jdbc.JdbcFunctions): table-level JDBC helpers.
package zendatra.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import zendatra.data.DataException;
import zendatra.data.FieldInfo;

public class JdbcFunctions
{
	/** The columns of table, in order. */
	public static Vector getFieldListInternal(JdbcConnection con, JdbcManager manager, String table) throws DataException
	{
		Vector<FieldInfo> fields = new Vector<FieldInfo>();
		try (ResultSet rs = con.m_connection.getMetaData().getColumns(null, "PUBLIC", null, null))
		{
			while (rs.next())
			{
				if (rs.getString("TABLE_NAME").equalsIgnoreCase(table))
				{
					FieldInfo fi = new FieldInfo();
					fi.m_name = rs.getString("COLUMN_NAME");
					fi.m_index = fields.size();
					fields.add(fi);
				}
			}
		}
		catch (SQLException e)
		{
			throw new DataException(e.getMessage(), e);
		}
		return fields;
	}

	/** Copies every row of fromTable into toTable, over the columns of fields. */
	public static void copyTablesInternal(Object cxt, JdbcConnection con, JdbcManager manager, Vector fields, String fromTable, String toTable) throws DataException
	{
		StringBuilder cols = new StringBuilder();
		for (Object o : fields)
		{
			cols.append(cols.length() > 0 ? ", " : "").append(((FieldInfo)o).m_name);
		}
		try (Statement stmt = con.m_connection.createStatement())
		{
			stmt.executeUpdate("INSERT INTO " + toTable + " (" + cols + ") SELECT " + cols + " FROM " + fromTable);
		}
		catch (SQLException e)
		{
			throw new DataException(e.getMessage(), e);
		}
	}
}
