// Stand-in for the host's API (zendatra.apputilities.installer.MigrateItem): one migration step.
package zendatra.apputilities.installer;

public class MigrateItem
{
	public MigrationEnvironment m_environment;
}
