// Stand-in for the outside component uienhancements (its install filter): the trace lines other
// components' install filters write when they start and end an event, in the trace section
// "install".
package uienhancements;

import zendatra.common.Report;

public class UIEnhancementsInstallFilter
{
	public static void startTrace(String eventName, Class cls, String method)
	{
		Report.trace("install", cls.getName() + "." + method + " started for the event " + eventName, null);
	}

	public static void endTrace(String eventName, Class cls, String method, long startTime)
	{
		Report.trace("install", cls.getName() + "." + method + " ended for the event " + eventName + " after "
			+ (System.currentTimeMillis() - startTime) + " ms", null);
	}
}
