// Stand-in for the host's API (zendatra.shared.TopicInfo): one topic of a user's profile (a named
// set of the user's settings), its values in m_data.
package zendatra.shared;

import zendatra.data.DataBinder;

public class TopicInfo
{
	public DataBinder m_data = new DataBinder();
}
