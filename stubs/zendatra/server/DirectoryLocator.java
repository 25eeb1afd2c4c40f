// Stand-in for the host's API (zendatra.server.DirectoryLocator): the host's directories, all
// under the one data directory of the stand-in host (SharedObjects' "DataDir").
package zendatra.server;

import zendatra.shared.SharedObjects;

public class DirectoryLocator
{
	/** The application data directory, ending with a slash. */
	public static String getAppDataDirectory()
	{
		return SharedObjects.getEnvironmentValue("DataDir") + "data/";
	}

	/** The directory of the server's default archive collection, ending with a slash. */
	public static String getDefaultCollection()
	{
		return zendatra.common.FileUtils.directorySlashes(SharedObjects.getEnvironmentValue("DataDir")) + "archives/";
	}
}
