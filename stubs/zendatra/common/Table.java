// Stand-in for the host's API (zendatra.common.Table): column names and rows of strings.
package zendatra.common;

import java.util.ArrayList;
import java.util.List;

public class Table
{
	public String[] m_colNames;
	public List<String[]> m_rows = new ArrayList<String[]>();

	public Table(String[] colNames, List<String[]> rows)
	{
		m_colNames = colNames;
		m_rows = rows;
	}
}
