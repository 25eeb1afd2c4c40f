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

	/** Verbose tracing: on when the trace setting (see Report) lists "verbose" or is "all". */
	public static boolean m_verbose = Report.isTraceActive("verbose");

	public static void info(String msg)
	{
		Report.info(null, msg, null);
	}

	public static void warn(Throwable t, String msg)
	{
		Report.warning(null, msg, t);
	}

	public static void error(Throwable t, String msg)
	{
		Report.error(null, msg, t);
	}

	/** Reports msg as an error; the level (how grave it is) is shown with it. */
	public static void reportError(int level, String msg)
	{
		Report.error(null, "(level " + level + ") " + msg, null);
	}

	public static void setExceptionCause(Throwable t, Throwable cause)
	{
		t.initCause(cause);
	}

	public static void traceDumpException(String section, String msg, Throwable t)
	{
		Report.trace(section, msg == null ? "exception" : msg, t);
	}

	/** Whether version a is older than version b, comparing dot-separated numbers in turn. */
	public static boolean isOlderVersion(String a, String b)
	{
		String[] x = a.split("\\.");
		String[] y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++)
		{
			int p = i < x.length ? NumberUtils.parseInteger(x[i].replaceAll("\\D.*", ""), 0) : 0;
			int q = i < y.length ? NumberUtils.parseInteger(y[i].replaceAll("\\D.*", ""), 0) : 0;
			if (p != q)
			{
				return p < q;
			}
		}
		return false;
	}

	/** Whether the trace section is shown. */
	public static boolean isActiveTrace(String section)
	{
		return Report.isTraceActive(section);
	}
}
