// Stand-in for the host's API (zendatra.common.NumberUtils): number parsing.
package zendatra.common;

public class NumberUtils
{
	/** The integer in text, or def when text is null or not an integer. */
	public static int parseInteger(String text, int def)
	{
		if (text == null)
		{
			return def;
		}
		try
		{
			return Integer.parseInt(text.trim());
		}
		catch (NumberFormatException e)
		{
			return def;
		}
	}
}
