// Stand-in for the host's API (zendatra.shared.UserAttribInfo): one attribute of a user: a role or
// an account, with the privilege it grants (bits: 1 read, 2 write, 4 delete, 8 admin).
package zendatra.shared;

public class UserAttribInfo
{
	public String m_attribType;
	public String m_attribName;
	public int m_attribPrivilege;

	public UserAttribInfo(String type, String name, int privilege)
	{
		m_attribType = type;
		m_attribName = name;
		m_attribPrivilege = privilege;
	}
}
