// Stand-in for the host's API (zendatra.common.Validation): character and value checks.
package zendatra.common;

public class Validation
{
	public static boolean isSpace(char c)
	{
		return Character.isWhitespace(c);
	}
}
