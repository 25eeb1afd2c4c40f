// Stand-in for the host's API (zendatra.server.SecurityImplementor): the host's document security.
// The SQL condition of the documents a user may reach with a privilege: the security groups where
// the user's roles grant it (SecurityUtils, table RoleDefinition) and, when UseAccounts is set, the
// accounts the user's account attributes grant it on (an empty account is open). An admin gets "".
package zendatra.server;

import java.util.LinkedHashSet;
import java.util.Set;

import zendatra.common.ExecutionContext;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.shared.SecurityUtils;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserAttribInfo;
import zendatra.shared.UserData;

public class SecurityImplementor
{
	public String determineDocumentWhereClause(UserData userData, ExecutionContext cxt, DataBinder binder, int privilege, boolean isVerity) throws DataException
	{
		if (userData == null)
		{
			return "(dSecurityGroup IN (''))";
		}
		if (SecurityUtils.isUserOfRole(userData, "admin"))
		{
			return "";
		}
		Set<String> groups = new LinkedHashSet<String>();
		DataResultSet roles = SharedObjects.getTable("RoleDefinition");
		for (int i = 0; roles != null && i < roles.getNumRows(); i++)
		{
			roles.setCurrentRow(i);
			String group = ResultSetUtils.getValue(roles, "dGroupName");
			if (group != null && (SecurityUtils.determineGroupPrivilege(userData, group) & privilege) == privilege)
			{
				groups.add(quote(group));
			}
		}
		StringBuilder clause = new StringBuilder("(dSecurityGroup IN (");
		clause.append(groups.isEmpty() ? "''" : String.join(", ", groups)).append("))");
		if (SharedObjects.getEnvValueAsBoolean("UseAccounts", false))
		{
			StringBuilder accounts = new StringBuilder("(dDocAccount IS NULL OR dDocAccount = ''");
			for (UserAttribInfo info : userData.getAttributes("account"))
			{
				if ((info.m_attribPrivilege & privilege) != privilege)
				{
					continue;
				}
				if (info.m_attribName.equals("#all"))
				{
					accounts = null;
					break;
				}
				String account = info.m_attribName.replace("'", "''");
				accounts.append(" OR dDocAccount = '").append(account).append("' OR dDocAccount LIKE '").append(account).append("/%'");
			}
			if (accounts != null)
			{
				clause.append(" AND ").append(accounts).append(')');
			}
		}
		return clause.toString();
	}

	static String quote(String value)
	{
		return "'" + value.replace("'", "''") + "'";
	}
}
