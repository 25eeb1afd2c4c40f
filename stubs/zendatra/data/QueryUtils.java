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

	/** The FieldInfo type of a field type name (int, date, text, memo, ...); STRING when unknown. */
	public static int convertInfoStringToType(String type)
	{
		String t = type == null ? "" : type.trim().toLowerCase();
		String[][] types = { { "int", "3" }, { "integer", "3" }, { "bigint", "3" }, { "date", "5" }, { "timestamp", "5" },
			{ "boolean", "1" }, { "bool", "1" }, { "char", "2" }, { "float", "4" }, { "double", "4" }, { "decimal", "11" },
			{ "numeric", "11" }, { "memo", "8" }, { "clob", "10" }, { "blob", "9" }, { "binary", "7" } };
		for (String[] pair : types)
		{
			if (pair[0].equals(t))
			{
				return Integer.parseInt(pair[1]);
			}
		}
		return FieldInfo.STRING;
	}
}
