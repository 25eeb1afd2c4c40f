// Stand-in for the outside component commonutils (util): a filter for a result set copy that
// takes one page: it skips the first numToSkip rows, takes the next resultCount rows and then
// stops the copy.
package commonutils.util;

import java.util.Vector;

import zendatra.data.ResultSetFilter;

public class CUResultSetFilter implements ResultSetFilter
{
	protected int m_resultCount;
	protected int m_numToSkip;
	protected int m_numSeen;

	public CUResultSetFilter(int resultCount, int numToSkip)
	{
		m_resultCount = resultCount;
		m_numToSkip = numToSkip;
	}

	public int checkRow(String val, int curNumRows, Vector row)
	{
		m_numSeen++;
		if (m_numSeen <= m_numToSkip)
		{
			return 0;
		}
		return curNumRows < m_resultCount ? 1 : -1;
	}
}
