// Stand-in for the host's API (zendatra.data.QueryUtils): building query definitions and SQL.
package zendatra.data;

import java.util.Arrays;
import java.util.Vector;

import zendatra.common.LocaleResources;
import zendatra.common.ServiceException;

public class QueryUtils
{
	/** Adds a definition row (name, queryStr, parameters) to qlist. */
	public static void addQueryDef(DataResultSet qlist, String name, String sql, String params)
	{
		qlist.addRow(new Vector(Arrays.asList(name, sql, params)));
	}

	/** Adds a row (column, alias) to a column map so the column is returned under its own name. */
	public static void addColumnMapRow(DataResultSet map, String name)
	{
		map.addRow(new Vector(Arrays.asList(name, name)));
	}

	/**
	 * Appends value as an SQL literal of the field type: a number, a TIMESTAMP, or a quoted
	 * string; a missing value (or an empty non-string one) is NULL.
	 */
	public static void appendParam(StringBuffer sql, int type, String value) throws DataException
	{
		boolean empty = value == null || value.trim().length() == 0;
		if (value == null || empty && type != FieldInfo.STRING && type != FieldInfo.MEMO && type != FieldInfo.CHAR)
		{
			sql.append("NULL");
		}
		else if (type == FieldInfo.INT || type == FieldInfo.FLOAT || type == FieldInfo.DECIMAL || type == FieldInfo.BOOLEAN)
		{
			try
			{
				sql.append(new java.math.BigDecimal(value.trim()).toPlainString());
			}
			catch (NumberFormatException e)
			{
				throw new DataException(zendatra.common.LocaleUtils.encodeMessage("csQueryValueNotNumber", null, value));
			}
		}
		else if (type == FieldInfo.DATE)
		{
			try
			{
				java.sql.Timestamp ts = new java.sql.Timestamp(LocaleResources.parseDate(value, null).getTime());
				sql.append("TIMESTAMP '").append(ts.toString()).append('\'');
			}
			catch (ServiceException e)
			{
				throw new DataException(e.getMessage(), e);
			}
		}
		else
		{
			sql.append('\'').append(value.replace("'", "''")).append('\'');
		}
	}

	/** The query in parentheses, so it keeps its precedence beside other clauses; empty stays empty. */
	public static String enclosingQueryWithSafeParenthesis(String query)
	{
		return query == null || query.trim().length() == 0 ? query : "(" + query + ")";
	}
}
