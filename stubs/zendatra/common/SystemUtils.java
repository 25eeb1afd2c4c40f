// Stand-in for the host's API (zendatra.common.SystemUtils): error reporting helpers.
package zendatra.common;

public class SystemUtils
{
	public static void err(Throwable t, String msg)
	{
		Report.error(null, msg, t);
	}

	public static void dumpException(String section, Throwable t)
	{
		Report.trace(section, "exception", t);
	}

	public static void trace(String section, String msg)
	{
		Report.trace(section, msg, null);
	}
}
