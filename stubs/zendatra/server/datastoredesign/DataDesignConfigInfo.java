// Stand-in for the host's API (zendatra.server.datastoredesign.DataDesignConfigInfo): which query
// and section a data design step reads its configuration from.
package zendatra.server.datastoredesign;

public class DataDesignConfigInfo
{
	public String m_query;
	public String m_section;

	public void setQueryInfo(String query, String section)
	{
		m_query = query;
		m_section = section;
	}
}
