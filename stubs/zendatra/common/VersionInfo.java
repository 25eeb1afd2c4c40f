// Stand-in for the host's API (zendatra.common.VersionInfo): the host's version.
package zendatra.common;

import zendatra.shared.SharedObjects;

public class VersionInfo
{
	/** The setting ProductVersion; the stand-in counts as a current host ("12.0.0") without it. */
	public static String getProductVersionInfo()
	{
		String v = SharedObjects.getEnvironmentValue("ProductVersion");
		return v != null && v.length() > 0 ? v : "12.0.0";
	}
}
