// Stand-in for the host's API (zendatra.common.ScriptUtils): script value conversions.
package zendatra.common;

public class ScriptUtils
{
	public static String getDisplayString(Object value, ExecutionContext cxt)
	{
		return value == null ? "" : value.toString();
	}
}
