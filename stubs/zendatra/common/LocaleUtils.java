// Stand-in for the host's API (zendatra.common.LocaleUtils): message keys are kept as keys with
// their arguments ("!key,arg1,arg2"), and dates are written in the ODBC form the database takes.
package zendatra.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LocaleUtils
{
	public static final String ODBC_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS";

	/** Encodes a message key with its arguments; a prior message follows it. */
	public static String encodeMessage(String key, String priorMsg, Object... args)
	{
		StringBuilder buf = new StringBuilder();
		if (key != null)
		{
			buf.append(key.startsWith("!") ? key : "!" + key);
			if (args != null)
			{
				for (Object arg : args)
				{
					buf.append(',').append(arg == null ? "" : arg.toString().replace("\\", "\\\\").replace(",", "\\,"));
				}
			}
		}
		if (priorMsg != null && priorMsg.length() > 0)
		{
			buf.append(priorMsg.startsWith("!") ? priorMsg : "!$" + priorMsg);
		}
		return buf.toString();
	}

	/** The date in the ODBC form; no date (an empty date column) is empty text. */
	public static String formatODBC(Date date)
	{
		if (date == null)
		{
			return "";
		}
		return "{ts '" + new SimpleDateFormat(ODBC_PATTERN).format(date) + "'}";
	}

	/** Reads "{ts 'yyyy-MM-dd HH:mm:ss[.SSS]'}" or the bare date and time; null for empty text. */
	public static Date parseODBC(String text) throws ServiceException
	{
		if (text == null || text.trim().length() == 0)
		{
			return null;
		}
		String s = text.trim();
		if (s.startsWith("{ts '") && s.endsWith("'}"))
		{
			s = s.substring(5, s.length() - 2);
		}
		String[] patterns = { ODBC_PATTERN, "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd" };
		for (String p : patterns)
		{
			try
			{
				SimpleDateFormat fmt = new SimpleDateFormat(p);
				fmt.setLenient(false);
				return fmt.parse(s);
			}
			catch (ParseException e)
			{
				// next pattern
			}
		}
		throw new ServiceException(encodeMessage("syUnableToParseDate", null, text));
	}

	/** Formats and reads dates in the ODBC form. */
	public static IdcDateFormat m_odbcDateFormat = LocaleResources.m_odbcFormat;

	/** The date formatted with the given pattern (English names, e.g. "EEE, d MMM yyyy"). */
	public static String formatRfcMailDate(Date date, String pattern)
	{
		return new SimpleDateFormat(pattern, java.util.Locale.US).format(date);
	}

	public static String encodeMessage(zendatra.util.IdcMessage msg)
	{
		return msg.toString();
	}
}
