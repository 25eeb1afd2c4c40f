// Stand-in for the host's API (zendatra.data.ResultSetUtils): result set helpers.
package zendatra.data;

import zendatra.common.LocaleUtils;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

public class ResultSetUtils
{
	/** The named field's value in the current row; null when the field or the row is missing. */
	public static String getValue(ResultSet rset, String name)
	{
		FieldInfo fi = new FieldInfo();
		if (rset == null || !rset.getFieldInfo(name, fi) || !rset.isRowPresent())
		{
			return null;
		}
		return rset.getStringValue(fi.m_index);
	}

	public static int getIndexMustExist(ResultSet rset, String name) throws DataException
	{
		FieldInfo fi = new FieldInfo();
		if (!rset.getFieldInfo(name, fi))
		{
			throw new DataException(LocaleUtils.encodeMessage("csRsetFieldMissing", null, name));
		}
		return fi.m_index;
	}

	/** The infos of the named fields; a missing one is an error when mustExist, else an info with index -1. */
	public static FieldInfo[] createInfoList(ResultSet rset, String[] names, boolean mustExist) throws DataException
	{
		FieldInfo[] infos = new FieldInfo[names.length];
		for (int i = 0; i < names.length; i++)
		{
			FieldInfo fi = new FieldInfo();
			if (!rset.getFieldInfo(names[i], fi))
			{
				if (mustExist)
				{
					throw new DataException(LocaleUtils.encodeMessage("csRsetFieldMissing", null, names[i]));
				}
				fi = new FieldInfo();
				fi.m_name = names[i];
			}
			infos[i] = fi;
		}
		return infos;
	}

	/**
	 * valueCol of the first row whose keyCol is key (the cursor stays there), or null; a null
	 * rset has no rows. A column the result set lacks is an error.
	 */
	public static String findValue(ResultSet rset, String keyCol, String key, String valueCol) throws DataException
	{
		if (rset == null)
		{
			return null;
		}
		int keyIndex = getIndexMustExist(rset, keyCol);
		int valueIndex = getIndexMustExist(rset, valueCol);
		for (rset.first(); rset.isRowPresent(); rset.next())
		{
			if (key.equals(rset.getStringValue(keyIndex)))
			{
				return rset.getStringValue(valueIndex);
			}
		}
		return null;
	}

	/** The named field's value in the current row as a date; null when missing, empty or no date. */
	public static Date getDateValue(ResultSet rset, String name)
	{
		int index = rset == null ? -1 : rset.getFieldInfoIndex(name);
		return index < 0 || !rset.isRowPresent() ? null : rset.getDateValue(index);
	}

	/** The value at index in the current row; null when there is no such field or row. */
	public static String getStringValueIfExists(ResultSet rset, int index)
	{
		if (rset == null || index < 0 || index >= rset.getNumFields() || !rset.isRowPresent())
		{
			return null;
		}
		return rset.getStringValue(index);
	}

	/** The current row, field name to value. */
	public static HashMap getCurrentRowMap(ResultSet rset)
	{
		HashMap<String, String> map = new HashMap<String, String>();
		for (int i = 0; rset.isRowPresent() && i < rset.getNumFields(); i++)
		{
			String v = rset.getStringValue(i);
			map.put(rset.getFieldName(i), v == null ? "" : v);
		}
		return map;
	}

	public static Properties getCurrentRowProps(ResultSet rset)
	{
		Properties props = new Properties();
		props.putAll(getCurrentRowMap(rset));
		return props;
	}

	/** String fields of the given names, each maxLen long at most (0: no limit). */
	public static Vector createFieldInfo(String[] names, int maxLen)
	{
		Vector<FieldInfo> infos = new Vector<FieldInfo>();
		for (String name : names)
		{
			FieldInfo fi = new FieldInfo();
			fi.m_name = name;
			fi.m_maxLen = maxLen;
			infos.add(fi);
		}
		return infos;
	}

	/** The values of the named fields, row after row (all rows, from the first). */
	public static String[][] createStringTable(ResultSet rset, String[] names) throws DataException
	{
		FieldInfo[] infos = createInfoList(rset, names, true);
		List<String[]> rows = new ArrayList<String[]>();
		for (rset.first(); rset.isRowPresent(); rset.next())
		{
			String[] row = new String[infos.length];
			for (int i = 0; i < infos.length; i++)
			{
				row[i] = rset.getStringValue(infos[i].m_index);
			}
			rows.add(row);
		}
		return rows.toArray(new String[rows.size()][]);
	}

	/**
	 * Adds the named columns the set lacks, and sets them in every row to the binder's values
	 * of the names in valueKeys ("" when the binder lacks one).
	 */
	public static void addColumnsWithDefaultValues(DataResultSet drset, DataBinder binder, String[] columns, String[] valueKeys)
	{
		drset.mergeFieldsWithFlags(createFieldInfo(columns, 0), 0);
		for (int i = 0; i < columns.length; i++)
		{
			String v = binder.getAllowMissing(valueKeys[i]);
			drset.fillField(drset.getFieldInfoIndex(columns[i]), v == null ? "" : v);
		}
	}

	/** Sorts the rows by the named fields, ascending, ignoring case. */
	public static void sortResultSet(DataResultSet drset, String[] names) throws DataException
	{
		FieldInfo[] infos = createInfoList(drset, names, true);
		List<Vector> rows = new ArrayList<Vector>();
		for (int i = 0; i < drset.getNumRows(); i++)
		{
			rows.add(drset.getRowValues(i));
		}
		rows.sort((a, b) ->
		{
			for (FieldInfo fi : infos)
			{
				int c = String.valueOf(a.get(fi.m_index)).compareToIgnoreCase(String.valueOf(b.get(fi.m_index)));
				if (c != 0)
				{
					return c;
				}
			}
			return 0;
		});
		for (int i = 0; i < rows.size(); i++)
		{
			drset.setRowValues(rows.get(i), i);
		}
		drset.first();
	}

	/**
	 * The binder's result set of that name as a DataResultSet (a copy when it is another kind);
	 * when it has none: a new empty one added to the binder if isCreate, else null.
	 */
	public static DataResultSet getMutableResultSet(DataBinder binder, String name, boolean isCreate, boolean isAdd)
	{
		ResultSet rset = binder.getResultSet(name);
		if (rset instanceof DataResultSet)
		{
			return (DataResultSet)rset;
		}
		if (rset == null && !isCreate)
		{
			return null;
		}
		DataResultSet drset = new DataResultSet();
		drset.copy(rset);
		if (isAdd)
		{
			binder.addResultSet(name, drset);
		}
		return drset;
	}

	/** A one-row result set with a field per property (defaults included, names sorted). */
	public static DataResultSet createResultSetFromProperties(Properties props)
	{
		String[] names = new java.util.TreeSet<String>(props.stringPropertyNames()).toArray(new String[0]);
		DataResultSet drset = new DataResultSet(names);
		List<String> row = new ArrayList<String>();
		for (String name : names)
		{
			row.add(props.getProperty(name));
		}
		drset.addRowWithList(row);
		drset.first();
		return drset;
	}
}
