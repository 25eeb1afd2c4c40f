// Stand-in for the host's API (zendatra.tools.build.BuildManager): the host's build tool, which
// runs modules in one build environment.
package zendatra.tools.build;

public class BuildManager
{
	public BuildEnvironment m_env;

	public BuildManager(BuildEnvironment env)
	{
		m_env = env;
	}
}
