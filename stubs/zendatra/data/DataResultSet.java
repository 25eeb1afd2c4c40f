// Stand-in for the host's API (zendatra.data.DataResultSet): rows held in memory, with a cursor.
// Subclasses (the component's FileResultSet) keep their rows elsewhere and use the protected
// fields m_fieldList, m_fieldMapping, m_numRows and m_currentRow directly.
package zendatra.data;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import zendatra.common.IdcDateFormat;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;

public class DataResultSet implements MutableResultSet
{
	protected List<FieldInfo> m_fieldList;
	protected Map<String, FieldInfo> m_fieldMapping;
	protected List<Vector> m_values;
	protected int m_numRows;
	protected int m_currentRow;
	protected boolean m_copyAborted;
	protected IdcDateFormat m_dateFormat;

	public DataResultSet()
	{
		m_fieldList = new ArrayList<FieldInfo>();
		m_fieldMapping = new HashMap<String, FieldInfo>();
		m_values = new ArrayList<Vector>();
		reset();
	}

	public DataResultSet(String[] fieldNames)
	{
		this();
		for (String name : fieldNames)
		{
			FieldInfo fi = new FieldInfo();
			fi.m_name = name;
			fi.m_index = m_fieldList.size();
			m_fieldList.add(fi);
			m_fieldMapping.put(name, fi);
		}
	}

	/** Drops the rows; the fields stay. */
	public void reset()
	{
		m_values.clear();
		m_numRows = 0;
		m_currentRow = 0;
		m_copyAborted = false;
	}

	public void removeAll()
	{
		reset();
	}

	/* ---- fields ---- */

	public int getNumFields()
	{
		return m_fieldList.size();
	}

	public String getFieldName(int index)
	{
		return m_fieldList.get(index).m_name;
	}

	public boolean getFieldInfo(String name, FieldInfo info)
	{
		FieldInfo fi = m_fieldMapping.get(name);
		if (fi == null)
		{
			return false;
		}
		info.copy(fi);
		return true;
	}

	public void getIndexFieldInfo(int index, FieldInfo info)
	{
		info.copy(m_fieldList.get(index));
	}

	/** The index of the named field, or -1. */
	public int getFieldInfoIndex(String name)
	{
		FieldInfo fi = m_fieldMapping.get(name);
		return fi == null ? -1 : fi.m_index;
	}

	/** Replaces this set's fields by those of rset and drops the rows. */
	public void copyFieldInfo(ResultSet rset)
	{
		m_fieldList.clear();
		m_fieldMapping.clear();
		int num = rset.getNumFields();
		for (int i = 0; i < num; i++)
		{
			FieldInfo fi = new FieldInfo();
			rset.getIndexFieldInfo(i, fi);
			fi.m_index = i;
			m_fieldList.add(fi);
			m_fieldMapping.put(fi.m_name, fi);
		}
		m_values.clear();
		m_numRows = 0;
		m_currentRow = 0;
	}

	/**
	 * Adds the fields this set lacks at the end (every row gets "" for them); a field it has takes
	 * the type of the new one when flags has bit 1 set.
	 */
	public void mergeFieldsWithFlags(List newFields, int flags)
	{
		int added = 0;
		for (Object o : newFields)
		{
			FieldInfo nf;
			if (o instanceof String)
			{
				// a field given by its name alone: a string field
				nf = new FieldInfo();
				nf.m_name = (String)o;
			}
			else
			{
				nf = (FieldInfo)o;
			}
			FieldInfo fi = m_fieldMapping.get(nf.m_name);
			if (fi == null)
			{
				fi = new FieldInfo();
				fi.copy(nf);
				fi.m_index = m_fieldList.size();
				m_fieldList.add(fi);
				m_fieldMapping.put(fi.m_name, fi);
				added++;
			}
			else if ((flags & 1) != 0)
			{
				fi.m_type = nf.m_type;
				fi.m_maxLen = nf.m_maxLen;
			}
			// the caller's info learns the index the field has here
			nf.m_index = fi.m_index;
		}
		if (added > 0)
		{
			for (Vector row : m_values)
			{
				for (int i = 0; i < added; i++)
				{
					row.add("");
				}
			}
		}
	}

	public void appendFields(Vector fields)
	{
		mergeFieldsWithFlags(fields, 3);
	}

	public void mergeFields(DataResultSet other)
	{
		mergeFields((ResultSet)other);
	}

	public void removeFields(String[] fields)
	{
		for (String name : fields)
		{
			FieldInfo fi = m_fieldMapping.remove(name);
			if (fi == null)
			{
				continue;
			}
			m_fieldList.remove(fi.m_index);
			for (Vector row : m_values)
			{
				row.remove(fi.m_index);
			}
			for (int i = 0; i < m_fieldList.size(); i++)
			{
				m_fieldList.get(i).m_index = i;
			}
		}
	}

	public boolean renameField(String oldName, String newName)
	{
		FieldInfo fi = m_fieldMapping.get(oldName);
		if (fi == null || m_fieldMapping.containsKey(newName))
		{
			return false;
		}
		m_fieldMapping.remove(oldName);
		fi.m_name = newName;
		m_fieldMapping.put(newName, fi);
		return true;
	}

	/* ---- cursor ---- */

	public boolean first()
	{
		m_currentRow = 0;
		return m_numRows > 0;
	}

	public boolean last()
	{
		if (m_numRows == 0)
		{
			return false;
		}
		m_currentRow = m_numRows - 1;
		return true;
	}

	public boolean next()
	{
		m_currentRow++;
		return m_currentRow < m_numRows;
	}

	public boolean previous()
	{
		if (m_currentRow <= 0)
		{
			return false;
		}
		m_currentRow--;
		return true;
	}

	public int skip(int amount)
	{
		int dst = Math.max(0, Math.min(m_numRows - 1, m_currentRow + amount));
		int chg = dst - m_currentRow;
		m_currentRow = dst;
		return chg;
	}

	public boolean isRowPresent()
	{
		return m_currentRow >= 0 && m_currentRow < m_numRows;
	}

	public boolean isEmpty()
	{
		return m_numRows == 0;
	}

	public int getNumRows()
	{
		return m_numRows;
	}

	public int getCurrentRow()
	{
		return m_currentRow;
	}

	public void setCurrentRow(int row)
	{
		m_currentRow = row;
	}

	public boolean isCopyAborted()
	{
		return m_copyAborted;
	}

	/* ---- values ---- */

	public Vector getRowValues(int index)
	{
		return m_values.get(index);
	}

	public List getRowAsList(int index)
	{
		return getRowValues(index);
	}

	public Vector getCurrentRowValues()
	{
		return isRowPresent() ? getRowValues(m_currentRow) : null;
	}

	public List getCurrentRowAsList()
	{
		return getCurrentRowValues();
	}

	public Properties getCurrentRowProps()
	{
		Properties props = new Properties();
		Vector row = getCurrentRowValues();
		if (row != null)
		{
			for (FieldInfo fi : m_fieldList)
			{
				Object v = row.get(fi.m_index);
				props.put(fi.m_name, v == null ? "" : v.toString());
			}
		}
		return props;
	}

	public Map<String, String> getCurrentRowMap()
	{
		Map<String, String> map = new HashMap<String, String>();
		for (Map.Entry<Object, Object> e : getCurrentRowProps().entrySet())
		{
			map.put((String)e.getKey(), (String)e.getValue());
		}
		return map;
	}

	public String getStringValue(int index)
	{
		Vector row = getCurrentRowValues();
		if (row == null)
		{
			return null;
		}
		Object v = row.get(index);
		return v == null ? null : v.toString();
	}

	public String getStringValueByName(String name)
	{
		FieldInfo fi = m_fieldMapping.get(name);
		return fi == null ? null : getStringValue(fi.m_index);
	}

	public Date getDateValue(int index)
	{
		String s = getStringValue(index);
		if (s == null || s.length() <= 1)
		{
			return null;
		}
		try
		{
			return m_dateFormat != null ? m_dateFormat.parseDate(s, null, null) : LocaleResources.parseDate(s, null);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public Date getDateValueByName(String name)
	{
		FieldInfo fi = m_fieldMapping.get(name);
		return fi == null ? null : getDateValue(fi.m_index);
	}

	public IdcDateFormat getDateFormat()
	{
		return m_dateFormat;
	}

	public void setDateFormat(IdcDateFormat format)
	{
		m_dateFormat = format;
	}

	public void setCurrentValue(int index, String value) throws DataException
	{
		Vector row = getCurrentRowValues();
		if (row == null)
		{
			throw new DataException(LocaleUtils.encodeMessage("syNoCurrentRow", null));
		}
		row.set(index, value);
	}

	/* ---- rows ---- */

	public List createNewRowList(int size)
	{
		return new Vector(size);
	}

	public Vector createEmptyRow()
	{
		Vector row = new Vector(m_fieldList.size());
		for (int i = 0; i < m_fieldList.size(); i++)
		{
			row.add("");
		}
		return row;
	}

	/** A row of this set's fields taken from params; a value params lacks is "". */
	public Vector createRow(Parameters params) throws DataException
	{
		Vector row = new Vector(m_fieldList.size());
		for (FieldInfo fi : m_fieldList)
		{
			String v = params.get(fi.m_name);
			row.add(v == null ? "" : v);
		}
		return row;
	}

	public void addRow(Vector row)
	{
		m_values.add(row);
		m_numRows++;
	}

	public void addRowWithList(List row)
	{
		addRow(row instanceof Vector ? (Vector)row : new Vector(row));
	}

	public void insertRowAt(Vector row, int index)
	{
		m_values.add(index, row);
		m_numRows++;
	}

	public void setRowValues(Vector row, int index)
	{
		m_values.set(index, row);
	}

	public void deleteRow(int index)
	{
		m_values.remove(index);
		m_numRows--;
	}

	/** Deletes the current row; the cursor then stands on the row after it. */
	public boolean deleteCurrentRow()
	{
		if (!isRowPresent())
		{
			return false;
		}
		deleteRow(m_currentRow);
		return true;
	}

	/** The first row whose value at index equals key (the cursor moves to it), or null. */
	public Vector findRow(int index, String key)
	{
		return findRow(index, key, 0, 0);
	}

	/** As findRow, searching from row start on. */
	public Vector findRow(int index, String key, int start, int flags)
	{
		for (int i = start; i < m_numRows; i++)
		{
			Vector row = getRowValues(i);
			Object v = row.get(index);
			if (v != null && v.toString().equals(key))
			{
				setCurrentRow(i);
				return row;
			}
		}
		return null;
	}

	/** The values of the current row of other, one for each of this set's first num fields. */
	public List getResultSetValues(ResultSet other, int num)
	{
		List values = createNewRowList(num);
		FieldInfo fi = new FieldInfo();
		for (int i = 0; i < num; i++)
		{
			String name = m_fieldList.get(i).m_name;
			values.add(other.getFieldInfo(name, fi) ? other.getStringValue(fi.m_index) : "");
		}
		return values;
	}

	public List cloneList(List list)
	{
		return new Vector(list);
	}

	/** Copies fields and all rows of rset. */
	public void copy(ResultSet rset)
	{
		copy(rset, 0);
	}

	/**
	 * Copies fields and the first maxRows rows of rset (all of them when maxRows is 0); the copy
	 * counts as aborted when rset had more. A null rset copies nothing (callers copy a query
	 * result they only make when there is something to ask for).
	 */
	public void copy(ResultSet rset, int maxRows)
	{
		if (rset == null)
		{
			return;
		}
		copyFilteredEx(rset, null, maxRows <= 0 ? (val, num, row) -> 1 : (val, num, row) -> num < maxRows ? 1 : -1, true);
	}

	/** Copying a set into itself keeps the rows the filter takes. */
	public void copyFilteredEx(ResultSet other, String colName, ResultSetFilter filter, boolean startAtFirst)
	{
		if (other == this)
		{
			DataResultSet rows = new DataResultSet();
			rows.copyFieldInfo(this);
			for (Vector row : m_values)
			{
				rows.addRow(new Vector(row));
			}
			other = rows;
			startAtFirst = true;
		}
		copyFieldInfo(other);
		if (startAtFirst)
		{
			other.first();
		}
		FieldInfo fi = colName == null ? null : m_fieldMapping.get(colName);
		if (colName != null && fi == null)
		{
			return;
		}
		for (; other.isRowPresent(); other.next())
		{
			Vector row = (Vector)cloneList(getResultSetValues(other, m_fieldList.size()));
			int ret = filter == null ? 1 : filter.checkRow(fi == null ? null : (String)row.get(fi.m_index), m_numRows, row);
			if (ret == -1)
			{
				m_copyAborted = true;
				break;
			}
			if (ret == 1)
			{
				addRow(row);
			}
		}
	}

	public void copyFiltered(ResultSet other, String colName, ResultSetFilter filter)
	{
		copyFilteredEx(other, colName, filter, true);
	}

	/** A new set with the same fields that shares this set's rows. */
	public DataResultSet shallowClone()
	{
		DataResultSet rset = new DataResultSet();
		rset.initShallow(this);
		return rset;
	}

	public void initShallow(DataResultSet other)
	{
		m_fieldList = other.m_fieldList;
		m_fieldMapping = other.m_fieldMapping;
		m_values = other.m_values;
		m_numRows = other.m_numRows;
		m_currentRow = 0;
	}

	/** Takes the columns and rows of a table. */
	public boolean init(zendatra.common.Table table)
	{
		m_fieldList.clear();
		m_fieldMapping.clear();
		for (String name : table.m_colNames)
		{
			FieldInfo fi = new FieldInfo();
			fi.m_name = name;
			fi.m_index = m_fieldList.size();
			m_fieldList.add(fi);
			m_fieldMapping.put(name, fi);
		}
		reset();
		for (String[] row : table.m_rows)
		{
			addRow(new Vector(java.util.Arrays.asList(row)));
		}
		return true;
	}

	/** Adds the fields of rset this set lacks (as mergeFields). */
	public void mergeFields(ResultSet other)
	{
		List<FieldInfo> fields = new ArrayList<FieldInfo>();
		for (int i = 0; i < other.getNumFields(); i++)
		{
			FieldInfo fi = new FieldInfo();
			other.getIndexFieldInfo(i, fi);
			fields.add(fi);
		}
		mergeFieldsWithFlags(fields, 0);
	}

	/** As copyFieldInfo (the flags are not used). */
	public void copyFieldInfoWithFlags(ResultSet rset, int flags)
	{
		copyFieldInfo(rset);
	}

	/** As copy(rset, maxRows); values are kept as the set gives them, so the date flag changes nothing. */
	public void copyEx(ResultSet rset, int maxRows, boolean useDbFormat)
	{
		copy(rset, maxRows);
	}

	/** Copies fields and the rows of rset whose colName is value (rset may be this set). */
	public void copySimpleFiltered(ResultSet rset, String colName, String value)
	{
		if (rset == this)
		{
			DataResultSet snapshot = new DataResultSet();
			snapshot.copy(this);
			rset = snapshot;
		}
		copyFilteredEx(rset, colName, (val, num, row) -> value.equals(val) ? 1 : 0, true);
	}

	public List createEmptyRowAsList()
	{
		return createEmptyRow();
	}

	/** Drops the rows equal in every value to an earlier row. */
	public void deDuplicate()
	{
		java.util.Set<List> seen = new java.util.HashSet<List>();
		for (int i = 0; i < m_numRows;)
		{
			if (seen.add(new ArrayList(getRowValues(i))))
			{
				i++;
			}
			else
			{
				deleteRow(i);
			}
		}
	}

	/** Sets the field at index to value in every row. */
	public void fillField(int index, String value)
	{
		for (Vector row : m_values)
		{
			row.set(index, value);
		}
	}

	/** Every row from row start on whose value at index equals key (the flags are not used). */
	public List[] findRows(int index, String key, int start, int flags)
	{
		List<List> rows = new ArrayList<List>();
		for (int i = start; i < m_numRows; i++)
		{
			Object v = getRowValues(i).get(index);
			if (v != null && v.toString().equals(key))
			{
				rows.add(getRowValues(i));
			}
		}
		return rows.toArray(new List[rows.size()]);
	}

	public void merge(String key, ResultSet rset, boolean onlyMatched) throws DataException
	{
		mergeEx(key, rset, onlyMatched, 0);
	}

	/**
	 * Merges the rows of rset, matching fields by name (fields this set lacks are left out). A
	 * row whose key value a row here has updates that row; the others are added, unless
	 * onlyMatched. A null or empty key, "null", or one starting with '-' matches nothing, so every
	 * row is added (none with onlyMatched). At most maxRows rows of rset are read (all when 0 or
	 * less); the copy counts as aborted when rows were left so. The cursors (this set's, and rset's
	 * when it is a DataResultSet) stay where they were.
	 */
	public void mergeEx(String key, ResultSet rset, boolean onlyMatched, int maxRows) throws DataException
	{
		boolean noKey = key == null || key.length() == 0 || key.equalsIgnoreCase("null") || key.charAt(0) == '-';
		int thisKey = noKey ? -1 : getFieldInfoIndex(key);
		int otherKey = noKey ? -1 : rset.getFieldInfoIndex(key);
		if (!noKey && (thisKey < 0 || otherKey < 0))
		{
			throw new DataException(LocaleUtils.encodeMessage("syMergeKeyMissing", null, key));
		}
		int num = rset.getNumFields();
		int[] target = new int[num];
		for (int i = 0; i < num; i++)
		{
			target[i] = getFieldInfoIndex(rset.getFieldName(i));
		}
		int savePos = m_currentRow;
		int otherPos = rset instanceof DataResultSet ? ((DataResultSet)rset).m_currentRow : -1;
		int count = 0;
		for (rset.first(); rset.isRowPresent(); rset.next(), count++)
		{
			if (maxRows > 0 && count == maxRows)
			{
				m_copyAborted = true;
				break;
			}
			Vector row = noKey ? null : findRow(thisKey, rset.getStringValue(otherKey));
			if (row == null && onlyMatched)
			{
				continue;
			}
			boolean isNew = row == null;
			if (isNew)
			{
				row = createEmptyRow();
			}
			for (int i = 0; i < num; i++)
			{
				if (target[i] >= 0)
				{
					String v = rset.getStringValue(i);
					row.set(target[i], v == null ? "" : v);
				}
			}
			if (isNew)
			{
				addRow(row);
			}
		}
		m_currentRow = savePos;
		if (otherPos >= 0)
		{
			((DataResultSet)rset).m_currentRow = otherPos;
		}
	}

	/** As getIndexFieldInfo: the field at index, copied into info. */
	public void getFieldInfoByIndex(int index, FieldInfo info)
	{
		getIndexFieldInfo(index, info);
	}
}
