// Stand-in for the host's API (zendatra.data.DatabaseIndexInfo): one index of a table: its columns in order.
package zendatra.data;

import java.util.ArrayList;

public class DatabaseIndexInfo
{
	public ArrayList<String> m_columns = new ArrayList<String>();
}
