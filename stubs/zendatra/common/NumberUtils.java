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

	/** The long in text, or def when text is null or not an integer. */
	public static long parseLong(String text, long def)
	{
		if (text == null)
		{
			return def;
		}
		try
		{
			return Long.parseLong(text.trim());
		}
		catch (NumberFormatException e)
		{
			return def;
		}
	}

	/** The number in text, or def when text is null or not a number. */
	public static double parseDouble(String text, double def)
	{
		if (text == null)
		{
			return def;
		}
		try
		{
			return Double.parseDouble(text.trim());
		}
		catch (NumberFormatException e)
		{
			return def;
		}
	}

	/** Whether text is an integer (an optional sign, then digits only). */
	public static boolean isInteger(String text)
	{
		return text != null && text.trim().matches("[+-]?\\d+");
	}

	/** A random long; not negative when isPositive. */
	public static long getRandomLong(boolean isPositive)
	{
		long value = new java.security.SecureRandom().nextLong();
		return isPositive ? value & Long.MAX_VALUE : value;
	}
}
