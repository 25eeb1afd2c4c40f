// Stand-in for the host's user administration (zendatra.server): service EDIT_USER adds or edits
// the user dName: its Users row gets every local value named like one of its columns (its user
// metadata, e.g. uClassifiedMarkings), and, when the local "roles" is given (role names, comma
// separated), its roles become those (UserSecurityAttributes rows of type role). A request runs as
// a user with these values and roles (StandInHost.loadUser). The host keeps the roles' group
// privileges (RoleDefinition) as a shared table: read at start and after ADD_ROLE and EDIT_ROLE.
package zendatra.server;

import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.FieldInfo;

public class StandInUserHandler extends ServiceHandler
{
	public void editUserStandIn() throws DataException, ServiceException
	{
		String name = m_binder.getLocal("dName");
		if (name == null || name.trim().length() == 0)
		{
			throw new ServiceException(LocaleUtils.encodeMessage("csUserNameMissing", null));
		}
		m_workspace.execute("MuserName", m_binder);
		for (FieldInfo fi : m_workspace.getColumnList("Users"))
		{
			String value = m_binder.getLocal(fi.m_name);
			if (value != null && !fi.m_name.equalsIgnoreCase("dName"))
			{
				DataBinder args = new DataBinder();
				args.putLocal("userColumn", fi.m_name);
				args.putLocal("userValue", value);
				args.putLocal("dName", name);
				m_workspace.execute("UuserColumn", args);
			}
		}
		String roles = m_binder.getLocal("roles");
		if (roles != null)
		{
			m_workspace.execute("DuserRoles", m_binder);
			for (String role : roles.split(","))
			{
				if (role.trim().length() > 0)
				{
					DataBinder args = new DataBinder();
					args.putLocal("dUserName", name);
					args.putLocal("dAttributeName", role.trim());
					m_workspace.execute("IuserRole", args);
				}
			}
		}
	}

	/** The RoleDefinition shared table read again from the database. */
	public void loadRoleDefinition() throws DataException
	{
		StandInHost.loadSharedTable(m_workspace, "RoleDefinition");
	}
}
