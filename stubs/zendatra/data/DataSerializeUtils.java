// Stand-in for the host's API (zendatra.data.DataSerializeUtils): the character set of a data
// stream: a UTF-8 byte order mark, else a "jcharset=" or "encoding=" in the first line's header,
// else UTF-8. The stream is reset to where it was.
package zendatra.data;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DataSerializeUtils
{
	static final Pattern ENCODING = Pattern.compile("(?:jcharset|encoding)=\"?([A-Za-z0-9_\\-]+)");

	public static String detectEncoding(DataBinder binder, BufferedInputStream in, Object cxt) throws IOException
	{
		in.mark(1024);
		byte[] head = new byte[1024];
		int n = in.read(head);
		in.reset();
		if (n >= 3 && (head[0] & 0xff) == 0xEF && (head[1] & 0xff) == 0xBB && (head[2] & 0xff) == 0xBF)
		{
			return "UTF-8";
		}
		String text = n > 0 ? new String(head, 0, n, StandardCharsets.ISO_8859_1) : "";
		int eol = text.indexOf('\n');
		Matcher m = ENCODING.matcher(eol < 0 ? text : text.substring(0, eol));
		String enc = m.find() ? m.group(1) : "UTF-8";
		if (enc.equalsIgnoreCase("UTF8"))
		{
			enc = "UTF-8";
		}
		return enc;
	}

	/** The Java name of the encoding the stand-in writes text in. */
	public static String getSystemEncoding()
	{
		return zendatra.common.FileUtils.m_javaSystemEncoding;
	}

	/** The standard (IANA) name of a Java encoding, lower case (e.g. "utf-8"); null when unknown. */
	public static String getIsoEncoding(String javaEncoding)
	{
		try
		{
			return java.nio.charset.Charset.forName(javaEncoding).name().toLowerCase();
		}
		catch (IllegalArgumentException e)
		{
			return null;
		}
	}

	/** Puts the name=value pairs of text, separated by sep and URL-encoded (UTF-8), in local data. */
	public static void parseLocalParameters(DataBinder binder, String text, String sep, Object cxt)
	{
		for (String pair : text.split(Pattern.quote(sep)))
		{
			int eq = pair.indexOf('=');
			if (eq > 0)
			{
				binder.putLocal(java.net.URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), java.net.URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
	}

	/**
	 * Localizes the message values of the named result sets. The stand-in has no translations
	 * (a message stays its encoded key, see LocaleResources), so the values stay as they are.
	 */
	public static void determineParameterizedLocalization(DataBinder binder, java.util.List names)
	{
	}

	/** The encoding the header of .hda text names (jcharset= or encoding=), or null when it names none. */
	public static String parseHdaEncodingEx(DataBinder binder, String text)
	{
		int eol = text == null ? -1 : text.indexOf('\n');
		String head = text == null ? "" : eol < 0 ? text : text.substring(0, eol);
		if (!head.startsWith("<?hda"))
		{
			return null;
		}
		Matcher m = ENCODING.matcher(head);
		return m.find() ? m.group(1) : null;
	}

	/** The Java encoding a response to binder is written in: its ClientEncoding, else the system's. */
	public static String determineEncoding(DataBinder binder, Object cxt)
	{
		String enc = binder == null ? null : binder.getEnvironmentValue("ClientEncoding");
		return enc != null && enc.length() > 0 ? enc : getSystemEncoding();
	}
}
