// Stand-in for the host's API (zendatra.server.UserProfileManager): a user's profile.
package zendatra.server;

import zendatra.shared.UserData;

public class UserProfileManager
{
	protected UserData m_user;
	protected UserProfileEditor m_editor;

	public UserProfileManager(UserData user, Object ws, Object cxt)
	{
		m_user = user;
	}

	public void init()
	{
		m_editor = new UserProfileEditor(m_user);
	}

	public UserProfileEditor getProfileEditor()
	{
		return m_editor;
	}
}
