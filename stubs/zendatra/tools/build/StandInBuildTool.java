// Stand-in for the host's build tool (zendatra.tools.build): the start of one module's build, the
// build tool's part and no more. It reads the module's build configuration, build.hda in the
// directory named on the command line (its local values are the module's properties, its
// CodesignRules the jars to sign), then runs the module's init and buildPackages, as the build
// tool would. The build keeps its own files (the keystore) in that directory.
package zendatra.tools.build;

import java.io.File;

import zendatra.resource.ResourceUtils;
import zendatra.util.IdcException;

public class StandInBuildTool
{
	public static void main(String[] args) throws Exception
	{
		File dir = new File(args[0]).getAbsoluteFile();
		BuildEnvironment env = new BuildEnvironment();
		env.m_buildDir = dir;
		JarSigningModule module = new JarSigningModule();
		module.m_buildConfig = ResourceUtils.readDataBinderFromPath(new File(dir, "build.hda").getPath());
		module.m_properties.putAll(module.m_buildConfig.getLocalData());
		try
		{
			module.init(new BuildManager(env), dir);
			if (!module.m_isExcludedFromBuild)
			{
				module.buildPackages();
			}
		}
		catch (IdcException e)
		{
			System.err.println("build: error: " + zendatra.common.ServiceException.getFullErrorMessage(e));
			System.exit(1);
		}
	}
}
