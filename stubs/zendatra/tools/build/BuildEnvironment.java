// Stand-in for the host's API (zendatra.tools.build.BuildEnvironment): the settings of one run of
// the host's build tool, shared by its modules.
package zendatra.tools.build;

import java.io.File;

import zendatra.common.ExecutionContext;
import zendatra.common.ExecutionContextAdaptor;
import zendatra.util.GenericTracingCallback;

public class BuildEnvironment
{
	/** Messages of this level or lower are reported. */
	public int m_traceLevel = 4;

	/** Whether this is a release build. */
	public boolean m_isReleng;

	/** Whether tools run by the build are asked for verbose output. */
	public boolean m_isVerbose;

	/** The directory the build keeps its own files in. */
	public File m_buildDir;

	/** The loader of the build tool's classes. */
	public ClassLoader m_loader = BuildEnvironment.class.getClassLoader();

	public ExecutionContext m_context = new ExecutionContextAdaptor();

	/** Writes each message of level m_traceLevel or lower to stderr. */
	public GenericTracingCallback m_trace = (level, args) ->
	{
		if (level <= m_traceLevel)
		{
			StringBuilder msg = new StringBuilder();
			for (Object arg : args)
			{
				msg.append(arg);
			}
			System.err.println("build: " + msg);
		}
	};
}
