// Stand-in for the host's API (zendatra.shared.AliasData): the aliases (named groups of users),
// kept as the shared table "Alias": a row (dAlias, dAliasDescription) each; their members are the
// rows (dAlias, dUserName) of m_aliasUsers.
package zendatra.shared;

import java.util.ArrayList;
import java.util.List;

import zendatra.data.DataResultSet;

public class AliasData extends DataResultSet
{
	public DataResultSet m_aliasUsers = new DataResultSet(new String[] { "dAlias", "dUserName" });

	public AliasData() throws zendatra.data.DataException
	{
		super(new String[] { "dAlias", "dAliasDescription" });
	}

	/** The members of alias: one row {dUserName} each. */
	public String[][] getUsers(String alias)
	{
		return members(0, alias, 1);
	}

	/** The aliases user belongs to: one row {dAlias} each. */
	public String[][] getAliasesForUser(String user)
	{
		return members(1, user, 0);
	}

	String[][] members(int keyIndex, String key, int valueIndex)
	{
		List<String[]> list = new ArrayList<String[]>();
		for (int i = 0; i < m_aliasUsers.getNumRows(); i++)
		{
			List row = m_aliasUsers.getRowAsList(i);
			if (key.equalsIgnoreCase((String)row.get(keyIndex)))
			{
				list.add(new String[] { (String)row.get(valueIndex) });
			}
		}
		return list.toArray(new String[0][]);
	}
}
