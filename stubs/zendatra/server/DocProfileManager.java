// Stand-in for the host's API (zendatra.server.DocProfileManager): the content profiles (sets of
// field rules and defaults for a kind of item), each kept as profiles/document/<name>.hda under
// the application data directory.
package zendatra.server;

import java.util.Map;

import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.ResultSet;
import zendatra.resource.ResourceUtils;

public class DocProfileManager
{
	/**
	 * Loads the profile name into binder: its values for the fields the binder has no value for,
	 * and its result sets. A profile that does not exist loads nothing.
	 */
	public static void loadDocumentProfile(String name, DataBinder binder, Service service, boolean isRequest) throws ServiceException
	{
		DataBinder profile = new DataBinder();
		if (!ResourceUtils.serializeDataBinder(DirectoryLocator.getAppDataDirectory() + "profiles/document/", name.toLowerCase() + ".hda", profile, false, false))
		{
			return;
		}
		for (String key : profile.getLocalData().stringPropertyNames())
		{
			if (binder.getLocal(key) == null)
			{
				binder.putLocal(key, profile.getLocal(key));
			}
		}
		for (Map.Entry<String, ResultSet> e : profile.getResultSets().entrySet())
		{
			binder.addResultSet(e.getKey(), e.getValue());
		}
	}
}
