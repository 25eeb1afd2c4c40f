// Stand-in for the host's API (zendatra.server.workflow.WorkflowUtils): the users a workflow step
// goes to.
package zendatra.server.workflow;

import java.util.List;
import java.util.Vector;

import zendatra.common.ExecutionContext;
import zendatra.data.DataException;
import zendatra.data.Workspace;
import zendatra.server.UserStorage;
import zendatra.shared.AliasData;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserData;

public class WorkflowUtils
{
	/**
	 * Adds to userList the data of each user named in users and of each member of the aliases
	 * (the shared table "Alias"), once each. users and aliases hold pairs: a name, then a flag.
	 */
	public static void buildUsersList(List users, List aliases, List userList, Workspace ws, ExecutionContext cxt, int flags) throws DataException
	{
		Vector<String> names = new Vector<String>();
		for (int i = 0; i < users.size(); i += 2)
		{
			names.add((String)users.get(i));
		}
		AliasData aliasData = (AliasData)SharedObjects.getTable("Alias");
		for (int i = 0; aliasData != null && i < aliases.size(); i += 2)
		{
			for (String[] member : aliasData.getUsers((String)aliases.get(i)))
			{
				names.add(member[0]);
			}
		}
		Vector<String> done = new Vector<String>();
		for (String name : names)
		{
			if (done.contains(name.toLowerCase()))
			{
				continue;
			}
			done.add(name.toLowerCase());
			UserData user = UserStorage.retrieveUserDatabaseProfileData(name, ws, cxt);
			userList.add(user != null ? user : UserStorage.getUserData(name));
		}
	}
}
