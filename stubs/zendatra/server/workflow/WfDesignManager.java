// Stand-in for the host's API (zendatra.server.workflow.WfDesignManager): the designs of the
// workflows, kept under workflow/ in the application data directory. The stand-in has no workflow
// engine.
package zendatra.server.workflow;

import zendatra.common.FileUtils;
import zendatra.common.ServiceException;
import zendatra.server.DirectoryLocator;

public class WfDesignManager
{
	/** Makes ready the directory of the designs; one that cannot be made is an error. */
	public static void init() throws ServiceException
	{
		FileUtils.checkOrCreateDirectory(DirectoryLocator.getAppDataDirectory() + "workflow/", 2);
	}
}
