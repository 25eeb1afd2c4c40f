// Stand-in for the host's API (zendatra.shared.ResultSetTreeSort): sorts the rows of a result set
// in place by one field. m_fieldSortType: 3 compares whole numbers, 5 dates, anything else text
// (ignoring case; dates in the ODBC form sort right as text). Equal rows keep their order.
package zendatra.shared;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import zendatra.common.LocaleResources;
import zendatra.data.DataResultSet;

public class ResultSetTreeSort
{
	public DataResultSet m_resultSet;
	public int m_fieldIndex;
	public int m_fieldSortType = 6;
	public boolean m_isAscending = true;

	public ResultSetTreeSort(DataResultSet rset, int fieldIndex, boolean isTree)
	{
		m_resultSet = rset;
		m_fieldIndex = fieldIndex;
	}

	Comparable key(Vector row)
	{
		String v = (String)row.get(m_fieldIndex);
		try
		{
			if (m_fieldSortType == 3)
			{
				return v == null || v.trim().length() == 0 ? Long.MIN_VALUE : Long.parseLong(v.trim());
			}
			if (m_fieldSortType == 5)
			{
				Date d = v == null || v.length() == 0 ? null : LocaleResources.parseDate(v, null);
				return d == null ? Long.MIN_VALUE : d.getTime();
			}
		}
		catch (Exception e)
		{
			// a value that does not parse sorts as text
		}
		return v == null ? "" : v.toLowerCase();
	}

	public void sort()
	{
		List<Vector> rows = new ArrayList<Vector>();
		for (int i = 0; i < m_resultSet.getNumRows(); i++)
		{
			rows.add(m_resultSet.getRowValues(i));
		}
		Comparator<Vector> cmp = (a, b) -> {
			Comparable ka = key(a), kb = key(b);
			return ka.getClass() == kb.getClass() ? ka.compareTo(kb) : ka.toString().compareTo(kb.toString());
		};
		rows.sort(m_isAscending ? cmp : cmp.reversed());
		for (int i = 0; i < rows.size(); i++)
		{
			m_resultSet.setRowValues(rows.get(i), i);
		}
	}
}
