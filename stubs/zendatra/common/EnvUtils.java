// Stand-in for the host's API (zendatra.common.EnvUtils): what the host runs in. The stand-in
// runs on its own in a plain JVM, not under an application server, on the JVM's class loaders.
package zendatra.common;

public class EnvUtils
{
	public static boolean isHostedInAppServer()
	{
		return false;
	}

	/** The host's own class loader; the stand-in has none, so null. */
	public static Object getIdcLoader()
	{
		return null;
	}

	/** Whether the host runs under that kind of application server; the stand-in runs under none. */
	public static boolean isAppServerType(String type)
	{
		return isHostedInAppServer() && type.equalsIgnoreCase(zendatra.shared.SharedObjects.getEnvironmentValue("AppServerType"));
	}
}
