// Stand-in for the host's user metadata administration (zendatra.server): the definitions of the
// user metadata fields, kept in the host's table UserMetaDefinition and served as the shared table
// of that name, and the columns of the users table that hold their values. Services UPDATE_USER_META
// (umdName, action ADD, EDIT or DELETE, and the umd* values) and UPDATE_USER_META_TABLE (adds the
// column umdName to Users when it lacks it).
package zendatra.server;

import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.Workspace;
import zendatra.shared.SharedObjects;

public class StandInUserMetaHandler extends ServiceHandler
{
	/** Reads the definitions from the database into the shared table UserMetaDefinition. */
	public static void loadUserMetaDefinition(Workspace ws) throws DataException
	{
		DataResultSet drset = new DataResultSet();
		drset.copy(ws.createResultSet("QuserMetaDefinitions", null));
		SharedObjects.putTable("UserMetaDefinition", drset);
	}

	public void updateUserMetaDefinition() throws DataException, ServiceException
	{
		String action = m_binder.getLocal("action");
		if ("DELETE".equals(action) || "EDIT".equals(action))
		{
			m_workspace.execute("DuserMetaDefinition", m_binder);
		}
		else if (!"ADD".equals(action))
		{
			throw new ServiceException(LocaleUtils.encodeMessage("csUserMetaActionUnknown", null, action));
		}
		if (!"DELETE".equals(action))
		{
			m_workspace.execute("IuserMetaDefinition", m_binder);
		}
		loadUserMetaDefinition(m_workspace);
		SubjectManager.notifyChanged("userlist");
	}

	public void addUserMetaColumn() throws DataException, ServiceException
	{
		String name = m_binder.getLocal("umdName");
		for (FieldInfo fi : m_workspace.getColumnList("Users"))
		{
			if (fi.m_name.equalsIgnoreCase(name))
			{
				return;
			}
		}
		if (name == null || !name.matches("[A-Za-z_][A-Za-z0-9_]*"))
		{
			throw new ServiceException(LocaleUtils.encodeMessage("csUserMetaNameInvalid", null, name));
		}
		// text of any type (Text, BigText, Memo) in a column as long as the stand-in's default
		FieldInfo fi = new FieldInfo();
		fi.m_name = name;
		fi.m_type = FieldInfo.STRING;
		m_workspace.alterTable("Users", new FieldInfo[] { fi }, null, null);
	}
}
