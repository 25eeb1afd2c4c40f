// Stand-in for the host's API (zendatra.server.LegacyDirectoryLocator): paths of the vault, in the
// layout of FileStoreProvider (vault/<dDocName>/ under the data directory).
package zendatra.server;

import zendatra.data.DataBinder;
import zendatra.shared.SharedObjects;

public class LegacyDirectoryLocator
{
	/** The vault path of fileName in the folder of the item named by the binder's dDocName. */
	public static String computeVaultPath(String fileName, DataBinder binder)
	{
		String name = binder.getAllowMissing("dDocName");
		return SharedObjects.getEnvironmentValue("DataDir") + "vault/" + (name == null ? "" : name.toLowerCase()) + "/" + fileName;
	}
}
