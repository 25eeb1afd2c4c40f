// Stand-in for the host's API (zendatra.common.StringUtils): string helpers.
package zendatra.common;

import java.util.Vector;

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

	/** The index of str in list (ignoring case when asked), or -1. */
	public static int findStringIndexEx(String[] list, String str, boolean ignoreCase)
	{
		for (int i = 0; list != null && i < list.length; i++)
		{
			if (ignoreCase ? list[i].equalsIgnoreCase(str) : list[i].equals(str))
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * Splits text at sep; esc before a character takes that character as it is ("a^,b,c" with
	 * esc '^' gives "a,b" and "c"); where esc is sep, a doubled sep stands for one. With trim,
	 * each item is trimmed. Empty text gives no items.
	 */
	public static Vector parseArrayEx(String text, char sep, char esc, boolean trim)
	{
		Vector<String> items = new Vector<String>();
		if (text == null || text.length() == 0)
		{
			return items;
		}
		StringBuilder cur = new StringBuilder();
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			if (c == esc && i + 1 < text.length() && (esc != sep || text.charAt(i + 1) == sep))
			{
				cur.append(text.charAt(++i));
			}
			else if (c == sep)
			{
				items.add(trim ? cur.toString().trim() : cur.toString());
				cur.setLength(0);
			}
			else
			{
				cur.append(c);
			}
		}
		items.add(trim ? cur.toString().trim() : cur.toString());
		return items;
	}
}
