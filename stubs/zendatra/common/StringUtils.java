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

	/** As parseArrayEx, with each item trimmed. */
	public static Vector parseArray(String text, char sep, char esc)
	{
		return parseArrayEx(text, sep, esc, true);
	}

	/** Joins the items with sep, putting esc before a sep or an esc inside an item. */
	public static String createString(java.util.List items, char sep, char esc)
	{
		StringBuilder buf = new StringBuilder();
		for (int i = 0; i < items.size(); i++)
		{
			if (i > 0)
			{
				buf.append(sep);
			}
			Object item = items.get(i);
			buf.append(addEscapeChars(item == null ? "" : item.toString(), sep, esc));
		}
		return buf.toString();
	}

	/** Puts esc before every sep and every esc in text. */
	public static String addEscapeChars(String text, char sep, char esc)
	{
		StringBuilder buf = new StringBuilder();
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			if (c == sep || c == esc)
			{
				buf.append(esc);
			}
			buf.append(c);
		}
		return buf.toString();
	}

	/** Undoes addEscapeChars: an esc before a sep or an esc is dropped. */
	public static String removeEscapeChars(String text, char sep, char esc)
	{
		StringBuilder buf = new StringBuilder();
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			if (c == esc && i + 1 < text.length() && (text.charAt(i + 1) == sep || text.charAt(i + 1) == esc))
			{
				c = text.charAt(++i);
			}
			buf.append(c);
		}
		return buf.toString();
	}

	public static String[] convertListToArray(java.util.List list)
	{
		String[] array = new String[list.size()];
		for (int i = 0; i < array.length; i++)
		{
			Object o = list.get(i);
			array[i] = o == null ? null : o.toString();
		}
		return array;
	}

	public static java.util.ArrayList<String> convertToList(String[] array)
	{
		return new java.util.ArrayList<String>(java.util.Arrays.asList(array));
	}

	/** The index of str in list (case counts), or -1. */
	public static int findStringIndex(String[] list, String str)
	{
		return findStringIndexEx(list, str, false);
	}

	/** A random identifier of length characters, digits and upper-case letters. */
	public static String createGUIDEx(int length, int flags, Object cxt)
	{
		String chars = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		java.security.SecureRandom random = new java.security.SecureRandom();
		StringBuilder buf = new StringBuilder(length);
		for (int i = 0; i < length; i++)
		{
			buf.append(chars.charAt(random.nextInt(chars.length())));
		}
		return buf.toString();
	}

	public static String removeWhitespace(String text)
	{
		return text == null ? null : text.replaceAll("\\s+", "");
	}

	/** Decodes %XX sequences (UTF-8 bytes); other characters stay as they are. */
	public static String decodeHttpHeaderStyle(String text)
	{
		if (text == null || text.indexOf('%') < 0)
		{
			return text;
		}
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			if (c == '%' && i + 2 < text.length() && Character.digit(text.charAt(i + 1), 16) >= 0 && Character.digit(text.charAt(i + 2), 16) >= 0)
			{
				out.write(Integer.parseInt(text.substring(i + 1, i + 3), 16));
				i += 2;
			}
			else
			{
				int end = i + 1;
				while (end < text.length() && text.charAt(end) != '%')
				{
					end++;
				}
				byte[] b = text.substring(i, end).getBytes(java.nio.charset.StandardCharsets.UTF_8);
				out.write(b, 0, b.length);
				i = end - 1;
			}
		}
		return new String(out.toByteArray(), java.nio.charset.StandardCharsets.UTF_8);
	}

	/** Escapes &amp;, &lt;, &gt;, &quot; and &#39; for XML text and attributes. */
	public static String encodeXmlEscapeSequence(String text)
	{
		if (text == null)
		{
			return null;
		}
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}

	/** text decoded from URL encoding (%xx and +) in the given character set. */
	public static String decodeUrlEncodedString(String text, String encoding)
	{
		try
		{
			return java.net.URLDecoder.decode(text, encoding);
		}
		catch (java.io.UnsupportedEncodingException e)
		{
			return java.net.URLDecoder.decode(text, java.nio.charset.StandardCharsets.UTF_8);
		}
	}

	/**
	 * Encodes as %XX (UTF-8 bytes) what decodeHttpHeaderStyle decodes: '%', control characters,
	 * '"' and characters beyond ASCII; with encodeAll also every other character but letters,
	 * digits and "-_.~".
	 */
	public static String encodeHttpHeaderStyle(String text, boolean encodeAll)
	{
		if (text == null)
		{
			return null;
		}
		StringBuilder buf = new StringBuilder();
		for (byte b : text.getBytes(java.nio.charset.StandardCharsets.UTF_8))
		{
			int c = b & 0xff;
			boolean plain = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "-_.~".indexOf(c) >= 0;
			if (plain || (!encodeAll && c >= 0x20 && c < 0x7f && c != '%' && c != '"'))
			{
				buf.append((char)c);
			}
			else
			{
				buf.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16))).append(Character.toUpperCase(Character.forDigit(c & 0xf, 16)));
			}
		}
		return buf.toString();
	}
}
