// Stand-in for the host's API (zendatra.common.Report): trace and error logging to stderr.
// Trace sections are shown when the setting zendatra.trace (system property or environment
// variable ZENDATRA_TRACE) lists them, comma separated, or is "all".
package zendatra.common;

public class Report
{
	static String m_traceSections = System.getProperty("zendatra.trace", System.getenv("ZENDATRA_TRACE") == null ? "" : System.getenv("ZENDATRA_TRACE"));

	public static boolean isTraceActive(String section)
	{
		if (m_traceSections.equals("all"))
		{
			return true;
		}
		return section != null && ("," + m_traceSections + ",").contains("," + section + ",");
	}

	public static void trace(String section, String msg, Throwable t)
	{
		if (isTraceActive(section))
		{
			System.err.println("[" + section + "] " + msg);
			if (t != null)
			{
				t.printStackTrace();
			}
		}
	}

	public static void error(String section, String msg, Throwable t)
	{
		System.err.println("Error [" + section + "] " + msg);
		if (t != null)
		{
			t.printStackTrace();
		}
	}

	public static void error(String section, Throwable t, zendatra.util.IdcMessage msg)
	{
		error(section, msg == null ? null : msg.toString(), t);
	}

	public static void warning(String section, String msg, Throwable t)
	{
		System.err.println("Warning [" + section + "] " + msg + (t == null ? "" : ": " + t));
	}

	public static void info(String section, String msg, Throwable t)
	{
		System.err.println("Info [" + section + "] " + msg);
	}

	/** msg is a message key when args are given (see LocaleUtils.encodeMessage), else the message. */
	public static void error(String section, Throwable t, String msg, Object... args)
	{
		error(section, args.length == 0 ? msg : LocaleUtils.encodeMessage(msg, null, args), t);
	}

	public static void warning(String section, Throwable t, zendatra.util.IdcMessage msg)
	{
		warning(section, msg == null ? null : msg.toString(), t);
	}

	public static void info(String section, Throwable t, zendatra.util.IdcMessage msg)
	{
		info(section, msg == null ? null : msg.toString(), t);
	}

	/** Debug output goes where trace output goes, under the same sections. */
	public static void debug(String section, String msg, Throwable t)
	{
		trace(section, msg, t);
	}

	public static void debug(String section, Throwable t, zendatra.util.IdcMessage msg)
	{
		trace(section, msg == null ? null : msg.toString(), t);
	}

	public static void trace(String section, Throwable t, zendatra.util.IdcMessage msg)
	{
		trace(section, msg == null ? null : msg.toString(), t);
	}
}
