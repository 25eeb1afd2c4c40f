// Stand-in for the host's API (zendatra.shared.CustomSecurityRightsData): the rights components
// define beyond the standard privileges, named "class.right" (e.g. "rma.admin.audit": the class in
// lower case, the right as defined, which may begin with its sub-class; the sub-class name groups
// the rights for display). Roles hold rights through the shared table CustomRoleRights (dRoleName,
// dRight); the role "admin" holds all of them.
package zendatra.shared;

import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;

public class CustomSecurityRightsData
{
	/** Full right name to its definition: right, label, fullRight, subClassName, idcComponentName. */
	public static Hashtable<String, Properties> m_rightMap = new Hashtable<String, Properties>();
	/** Class name to the full names of its rights, in the order they were defined. */
	public static Hashtable<String, Vector<String>> m_classRightMap = new Hashtable<String, Vector<String>>();

	/** Defines the rights of a component's table: rows of class, subClassName, right, label, idcComponentName. */
	public static void addRights(ResultSet rights)
	{
		for (rights.first(); rights.isRowPresent(); rights.next())
		{
			Properties props = new Properties();
			for (String key : new String[] { "subClassName", "right", "label", "idcComponentName" })
			{
				String v = ResultSetUtils.getValue(rights, key);
				props.setProperty(key, v == null ? "" : v);
			}
			String cls = ResultSetUtils.getValue(rights, "class").toLowerCase();
			String full = cls + "." + props.getProperty("right");
			props.setProperty("fullRight", full);
			if (m_rightMap.put(full, props) == null)
			{
				m_classRightMap.computeIfAbsent(cls, k -> new Vector<String>()).add(full);
			}
		}
	}

	public static boolean hasCustomRights(UserData userData, String fullRight)
	{
		if (userData == null)
		{
			return false;
		}
		if (userData.hasRole("admin"))
		{
			return true;
		}
		DataResultSet grants = SharedObjects.getTable("CustomRoleRights");
		for (UserAttribInfo role : userData.getAttributes("role"))
		{
			for (int i = 0; grants != null && i < grants.getNumRows(); i++)
			{
				grants.setCurrentRow(i);
				if (role.m_attribName.equalsIgnoreCase(ResultSetUtils.getValue(grants, "dRoleName"))
					&& fullRight.equalsIgnoreCase(ResultSetUtils.getValue(grants, "dRight")))
				{
					return true;
				}
			}
		}
		return false;
	}
}
