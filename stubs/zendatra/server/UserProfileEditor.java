// Stand-in for the host's API (zendatra.server.UserProfileEditor): reads a user's profile topics
// (see UserProfileUtils for where they are kept).
package zendatra.server;

import zendatra.common.ServiceException;
import zendatra.resource.ResourceUtils;
import zendatra.shared.TopicInfo;
import zendatra.shared.UserData;

public class UserProfileEditor
{
	protected UserData m_user;

	public UserProfileEditor(UserData user)
	{
		m_user = user;
	}

	/** The topic's values; empty when the user has none stored. */
	public TopicInfo loadTopicInfo(String topic) throws ServiceException
	{
		TopicInfo info = new TopicInfo();
		ResourceUtils.serializeDataBinder(DirectoryLocator.getAppDataDirectory() + "users/profiles/" + m_user.m_name.toLowerCase(), topic + ".hda",
			info.m_data, false, false);
		return info;
	}
}
