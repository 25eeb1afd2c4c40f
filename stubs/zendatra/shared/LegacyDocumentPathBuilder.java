// Stand-in for the host's API (zendatra.shared.LegacyDocumentPathBuilder): the web folder of a
// content item in the host's layout: <web root>groups/<security group>/documents/<doc type>/,
// names in lower case. The web root is the setting HttpRelativeWebRoot (default "/"); an
// absolute URL puts the setting HttpServerAddress before it.
package zendatra.shared;

import zendatra.data.DataBinder;
import zendatra.data.DataException;

public class LegacyDocumentPathBuilder
{
	public static String computeWebUrlDir(DataBinder binder, boolean isAbsolute) throws DataException
	{
		String root = SharedObjects.getEnvironmentValue("HttpRelativeWebRoot");
		root = root == null ? "/" : root.endsWith("/") ? root : root + "/";
		if (isAbsolute)
		{
			String address = SharedObjects.getEnvironmentValue("HttpServerAddress");
			root = (address == null ? "" : "http://" + address) + root;
		}
		return root + "groups/" + binder.get("dSecurityGroup").toLowerCase() + "/documents/" + binder.get("dDocType").toLowerCase() + "/";
	}
}
