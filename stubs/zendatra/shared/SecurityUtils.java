// Stand-in for the host's API (zendatra.shared.SecurityUtils): what a user may do. Roles grant
// privileges on security groups through the shared table RoleDefinition (dRoleName, dGroupName,
// dPrivilege); the role "admin" has all of them. Accounts grant their own privilege to themselves
// and to the accounts below them ("a/b" covers "a/b/c"); "#all" covers every account.
package zendatra.shared;

import java.util.Vector;

import zendatra.common.NumberUtils;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSetUtils;

public class SecurityUtils
{
	public static boolean m_useAccounts = SharedObjects.getEnvValueAsBoolean("UseAccounts", false);
	public static boolean m_useCollaboration = SharedObjects.getEnvValueAsBoolean("UseCollaboration", false);
	public static boolean m_accessListPrivilegesGrantedWhenEmpty = SharedObjects.getEnvValueAsBoolean("AccessListPrivilegesGrantedWhenEmpty", true);

	public static boolean isUserOfRole(UserData userData, String role)
	{
		return userData != null && userData.hasRole(role);
	}

	public static Vector<UserAttribInfo> getRoleList(UserData userData)
	{
		return userData.getAttributes("role");
	}

	/** The privilege bits the user's roles grant on group. */
	public static int determineGroupPrivilege(UserData userData, String group) throws zendatra.data.DataException
	{
		if (isUserOfRole(userData, "admin"))
		{
			return 15;
		}
		DataResultSet roles = SharedObjects.getTable("RoleDefinition");
		int priv = 0;
		for (UserAttribInfo role : getRoleList(userData))
		{
			for (int i = 0; roles != null && i < roles.getNumRows(); i++)
			{
				roles.setCurrentRow(i);
				if (role.m_attribName.equalsIgnoreCase(ResultSetUtils.getValue(roles, "dRoleName"))
					&& group.equalsIgnoreCase(ResultSetUtils.getValue(roles, "dGroupName")))
				{
					priv |= NumberUtils.parseInteger(ResultSetUtils.getValue(roles, "dPrivilege"), 0);
				}
			}
		}
		return priv;
	}

	/** The privilege bits that the user's accounts grant on account. */
	public static int determineBestAccountPrivilege(UserData userData, String account)
	{
		int priv = 0;
		String target = account.toLowerCase();
		for (UserAttribInfo info : userData.getAttributes("account"))
		{
			String name = info.m_attribName.toLowerCase();
			if (name.equals("#all") || target.equals(name) || target.startsWith(name + "/"))
			{
				priv |= info.m_attribPrivilege;
			}
		}
		return priv;
	}

	/** Whether the user's accounts grant every bit of desiredPriv on account; an empty account is open. */
	public static boolean isAccountAccessible(UserData userData, String account, int desiredPriv)
	{
		if (account.length() == 0 || isUserOfRole(userData, "admin"))
		{
			return true;
		}
		return (determineBestAccountPrivilege(userData, account) & desiredPriv) == desiredPriv;
	}
}
