// Stand-in for the host's API (zendatra.common.StringUtils): string helpers.
package zendatra.common;

public class StringUtils
{
	/** "1", "t", "true", "y", "yes" and "on" (any case) are true; "0", "f", "false", "n", "no"
	 * and "off" are false; anything else, null or empty gives the default. */
	public static boolean convertToBool(String val, boolean def)
	{
		if (val == null || val.length() == 0)
		{
			return def;
		}
		String v = val.trim().toLowerCase();
		if (v.equals("1") || v.equals("t") || v.equals("true") || v.equals("y") || v.equals("yes") || v.equals("on"))
		{
			return true;
		}
		if (v.equals("0") || v.equals("f") || v.equals("false") || v.equals("n") || v.equals("no") || v.equals("off"))
		{
			return false;
		}
		return def;
	}
}
