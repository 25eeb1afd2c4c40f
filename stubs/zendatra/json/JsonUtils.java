// Stand-in for the host's API (zendatra.json.JsonUtils): JSON text to and from objects and
// binders. A binder is written {"LocalData": {name: value, ...}, "ResultSets": {name:
// {"fields": [name, ...], "rows": [[value, ...], ...]}, ...}}.
package zendatra.json;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import zendatra.common.LocaleUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;

public class JsonUtils
{
	public static String binderToJsonString(DataBinder binder)
	{
		StringBuilder buf = new StringBuilder("{\"LocalData\":{");
		String sep = "";
		for (String key : binder.getLocalData().stringPropertyNames())
		{
			buf.append(sep).append(quote(key)).append(':').append(quote(binder.getLocal(key)));
			sep = ",";
		}
		buf.append("},\"ResultSets\":{");
		sep = "";
		for (Map.Entry<String, ResultSet> e : binder.getResultSets().entrySet())
		{
			ResultSet rset = e.getValue();
			buf.append(sep).append(quote(e.getKey())).append(":{\"fields\":[");
			for (int i = 0; i < rset.getNumFields(); i++)
			{
				buf.append(i > 0 ? "," : "").append(quote(rset.getFieldName(i)));
			}
			buf.append("],\"rows\":[");
			String rowSep = "";
			for (rset.first(); rset.isRowPresent(); rset.next())
			{
				buf.append(rowSep).append('[');
				for (int i = 0; i < rset.getNumFields(); i++)
				{
					buf.append(i > 0 ? "," : "").append(quote(rset.getStringValue(i)));
				}
				buf.append(']');
				rowSep = ",";
			}
			buf.append("]}");
			sep = ",";
		}
		return buf.append("}}").toString();
	}

	static String quote(String s)
	{
		if (s == null)
		{
			return "null";
		}
		StringBuilder buf = new StringBuilder("\"");
		for (char c : s.toCharArray())
		{
			if (c == '"' || c == '\\')
			{
				buf.append('\\').append(c);
			}
			else if (c < 0x20)
			{
				buf.append(String.format("\\u%04x", (int)c));
			}
			else
			{
				buf.append(c);
			}
		}
		return buf.append('"').toString();
	}

	/**
	 * Reads one JSON value from buf, starting at pos[0] and not past end; pos[0] is left after
	 * it. Objects become Maps (in order), arrays Lists, numbers Long or Double.
	 */
	public static Object createObject(char[] buf, int[] pos, int end) throws DataException
	{
		skipSpace(buf, pos, end);
		if (pos[0] >= end)
		{
			throw error(pos);
		}
		char c = buf[pos[0]];
		if (c == '{')
		{
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			pos[0]++;
			while (!next(buf, pos, end, '}'))
			{
				Object key = createObject(buf, pos, end);
				if (!(key instanceof String) || !next(buf, pos, end, ':'))
				{
					throw error(pos);
				}
				map.put((String)key, createObject(buf, pos, end));
				next(buf, pos, end, ',');
			}
			return map;
		}
		if (c == '[')
		{
			List<Object> list = new ArrayList<Object>();
			pos[0]++;
			while (!next(buf, pos, end, ']'))
			{
				list.add(createObject(buf, pos, end));
				next(buf, pos, end, ',');
			}
			return list;
		}
		if (c == '"')
		{
			StringBuilder s = new StringBuilder();
			for (pos[0]++; pos[0] < end && buf[pos[0]] != '"'; pos[0]++)
			{
				char ch = buf[pos[0]];
				if (ch == '\\' && pos[0] + 1 < end)
				{
					ch = buf[++pos[0]];
					if (ch == 'u' && pos[0] + 4 < end)
					{
						ch = (char)Integer.parseInt(new String(buf, pos[0] + 1, 4), 16);
						pos[0] += 4;
					}
					else
					{
						int k = "nrtbf".indexOf(ch);
						ch = k >= 0 ? "\n\r\t\b\f".charAt(k) : ch;
					}
				}
				s.append(ch);
			}
			if (pos[0] >= end)
			{
				throw error(pos);
			}
			pos[0]++;
			return s.toString();
		}
		int start = pos[0];
		while (pos[0] < end && ",}] \t\r\n".indexOf(buf[pos[0]]) < 0)
		{
			pos[0]++;
		}
		String word = new String(buf, start, pos[0] - start);
		switch (word)
		{
			case "true":
				return Boolean.TRUE;
			case "false":
				return Boolean.FALSE;
			case "null":
				return null;
			default:
				try
				{
					return word.matches("-?\\d+") ? (Object)Long.valueOf(word) : (Object)Double.valueOf(word);
				}
				catch (NumberFormatException e)
				{
					throw error(pos);
				}
		}
	}

	static void skipSpace(char[] buf, int[] pos, int end)
	{
		while (pos[0] < end && Character.isWhitespace(buf[pos[0]]))
		{
			pos[0]++;
		}
	}

	/** Steps over c when it comes next (after spaces). */
	static boolean next(char[] buf, int[] pos, int end, char c) throws DataException
	{
		skipSpace(buf, pos, end);
		if (pos[0] >= end)
		{
			throw error(pos);
		}
		if (buf[pos[0]] == c)
		{
			pos[0]++;
			return true;
		}
		return false;
	}

	static DataException error(int[] pos)
	{
		return new DataException(LocaleUtils.encodeMessage("csJsonParseError", null, pos[0]));
	}

	/**
	 * Puts the LocalData and the ResultSets of a binder read from JSON into binder; the names of
	 * the result sets it adds are added to newResultSets.
	 */
	public static void mergeIntoDataBinder(Map json, DataBinder binder, List newResultSets)
	{
		Object local = json.get("LocalData");
		if (local instanceof Map)
		{
			for (Object o : ((Map)local).entrySet())
			{
				Map.Entry e = (Map.Entry)o;
				binder.putLocal(e.getKey().toString(), e.getValue() == null ? null : e.getValue().toString());
			}
		}
		Object sets = json.get("ResultSets");
		if (!(sets instanceof Map))
		{
			return;
		}
		for (Object o : ((Map)sets).entrySet())
		{
			Map.Entry e = (Map.Entry)o;
			Map set = (Map)e.getValue();
			List fields = (List)set.get("fields");
			DataResultSet drset = new DataResultSet((String[])fields.toArray(new String[fields.size()]));
			List rows = (List)set.get("rows");
			for (int i = 0; rows != null && i < rows.size(); i++)
			{
				Vector<String> row = new Vector<String>();
				for (Object v : (List)rows.get(i))
				{
					row.add(v == null ? "" : v.toString());
				}
				drset.addRow(row);
			}
			binder.addResultSet(e.getKey().toString(), drset);
			newResultSets.add(e.getKey());
		}
	}
}
