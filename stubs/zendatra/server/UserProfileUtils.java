// Stand-in for the host's API (zendatra.server.UserProfileUtils): a user's personal settings, one
// topic each, kept under the data directory as data/users/profiles/<user>/<topic>.hda.
package zendatra.server;

import zendatra.common.ServiceException;
import zendatra.shared.TopicInfo;

public class UserProfileUtils
{
	/** The topic's values for the service's user; empty when the user has none stored. */
	public static TopicInfo getTopicInfo(Service service, String topic) throws ServiceException
	{
		return new UserProfileEditor(service.getUserData() == null ? new zendatra.shared.UserData("anonymous") : service.getUserData()).loadTopicInfo(topic);
	}
}
