// Stand-in for the host's API (zendatra.data.FieldInfo): one column of a result set.
package zendatra.data;

public class FieldInfo
{
	public static final int BOOLEAN = 1;
	public static final int CHAR = 2;
	public static final int INT = 3;
	public static final int FLOAT = 4;
	public static final int DATE = 5;
	public static final int STRING = 6;
	public static final int BINARY = 7;
	public static final int MEMO = 8;
	public static final int BLOB = 9;
	public static final int CLOB = 10;
	public static final int DECIMAL = 11;

	public String m_name = "";
	public int m_index = -1;
	public int m_type = STRING;
	public boolean m_isFixedLen = false;
	public int m_maxLen = 0;
	public int m_scale = 0;

	public void copy(FieldInfo other)
	{
		m_name = other.m_name;
		m_index = other.m_index;
		m_type = other.m_type;
		m_isFixedLen = other.m_isFixedLen;
		m_maxLen = other.m_maxLen;
		m_scale = other.m_scale;
	}
}
