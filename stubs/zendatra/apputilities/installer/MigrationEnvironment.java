// Stand-in for the host's API (zendatra.apputilities.installer.MigrationEnvironment): what a
// migration step works on.
package zendatra.apputilities.installer;

import zendatra.data.Workspace;
import zendatra.server.IdcExtendedLoader;

public class MigrationEnvironment
{
	public Workspace m_workspace;
	public IdcExtendedLoader m_extendedLoader;
}
