// Stand-in for the host's API (zendatra.apputilities.installer.MigrationEnvironment): what a
// migration step works on.
package zendatra.apputilities.installer;

import zendatra.data.Workspace;
import zendatra.server.IdcExtendedLoader;

public class MigrationEnvironment
{
	public Workspace m_workspace;
	public IdcExtendedLoader m_extendedLoader;
	/** The components of the installation being upgraded from. */
	public zendatra.server.utils.ComponentListEditor m_sourceComponents;
	public String m_productName;
	public String m_specificProductName;
	/** The installation directories upgraded from and to, each ending with a slash. */
	public String m_sourceZendatraDir;
	public String m_targetZendatraDir;
	/** The resource files the upgrade copies, relative to the installation. */
	public java.util.List<String> m_resourceFilenames = new java.util.ArrayList<String>();
}
