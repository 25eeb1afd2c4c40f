// Stand-in for the host's API (zendatra.tools.build.Module): one module of a build, with its
// directory, build configuration and properties.
package zendatra.tools.build;

import java.io.File;
import java.util.Properties;

import zendatra.data.DataBinder;
import zendatra.util.IdcException;

public class Module
{
	public BuildManager m_manager;

	/** The module's name: the name of its directory. */
	public String m_moduleName;

	public String m_moduleDirname;

	/** The module's build configuration: local values and tables (such as CodesignRules). */
	public DataBinder m_buildConfig = new DataBinder();

	/** The module's properties, the values of ${name} variables in its paths. */
	public Properties m_properties = new Properties();

	/** Set when the module is left out of the build. */
	public boolean m_isExcludedFromBuild;

	/** Joins the module to the manager's build, from its directory. */
	public void init(BuildManager manager, File moduleDir) throws IdcException
	{
		m_manager = manager;
		m_moduleDirname = moduleDir.getPath();
		m_moduleName = moduleDir.getName();
	}

	/**
	 * Builds the module's packages. The stand-in packages nothing itself (the host's build tool is
	 * not rebuilt): a module's packages are the files already in place, and subclasses add steps.
	 */
	public void buildPackages() throws IdcException
	{
	}
}
