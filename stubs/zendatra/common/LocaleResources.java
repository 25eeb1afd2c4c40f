// Stand-in for the host's API (zendatra.common.LocaleResources): no translations; a message key
// stays a key with its arguments, and dates are read in the ODBC or the user's short form.
package zendatra.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LocaleResources
{
	/** Writes dates in the ODBC form that SQL takes. */
	public static IdcDateFormat m_odbcFormat = new IdcDateFormat()
	{
		public String format(Date date, Object cxt)
		{
			return LocaleUtils.formatODBC(date);
		}
	};

	public static String getString(String key, Object cxt, Object... args)
	{
		// A label key (ww...) without arguments has no string here: the host gives back the key.
		if (key != null && key.startsWith("ww") && (args == null || args.length == 0))
		{
			return key;
		}
		return LocaleUtils.encodeMessage(key, null, args);
	}

	public static Date parseDate(String text, Object cxt) throws ServiceException
	{
		try
		{
			return LocaleUtils.parseODBC(text);
		}
		catch (ServiceException e)
		{
			String[] patterns = { "M/d/yy h:mm a", "M/d/yyyy h:mm a", "M/d/yy", "M/d/yyyy" };
			for (String p : patterns)
			{
				try
				{
					SimpleDateFormat fmt = new SimpleDateFormat(p);
					fmt.setLenient(false);
					return fmt.parse(text.trim());
				}
				catch (ParseException pe)
				{
					// next pattern
				}
			}
			throw e;
		}
	}

	public static java.util.TimeZone m_utc = java.util.TimeZone.getTimeZone("UTC");

	/** The form dates are written in for the database: the ODBC form. */
	public static IdcDateFormat m_dbFormat = m_odbcFormat;

	/** The ODBC form in UTC (format(date, m_utc) and format(date) alike). */
	public static IdcDateFormat m_utcOdbcFormat = new IdcDateFormat()
	{
		public String format(Date date)
		{
			SimpleDateFormat fmt = new SimpleDateFormat(LocaleUtils.ODBC_PATTERN);
			fmt.setTimeZone(m_utc);
			return "{ts '" + fmt.format(date) + "'}";
		}

		public String format(Date date, Object cxt)
		{
			return format(date);
		}

		public Date parseDate(String text, Object cxt, Object flags) throws ServiceException
		{
			Date local = LocaleUtils.parseODBC(text);
			// the text was read as local time; move it by the local zone's offset to UTC
			return local == null ? null : new Date(local.getTime() + java.util.TimeZone.getDefault().getOffset(local.getTime()));
		}
	};

	public static IdcDateFormat m_iso8601Format = new IdcDateFormat();
	static
	{
		m_iso8601Format.init("yyyy-MM-dd'T'HH:mm:ss");
	}

	/** The user's short form ("M/d/yy h:mm a"), the form localized dates are shown in. */
	public static IdcDateFormat m_systemDateFormat = new IdcDateFormat();
	static
	{
		m_systemDateFormat.init("M/d/yy h:mm a");
	}

	/** There are no translations: a message stays the encoded key with its arguments. */
	public static String localizeMessage(String msg, ExecutionContext cxt)
	{
		return msg;
	}

	/** The text of a key in the string tables; the stand-in loads none, so null. */
	public static String getStringInternal(String key)
	{
		return null;
	}

	/** The date in the user's short form; null for null. */
	public static String localizeDate(Date date, ExecutionContext cxt)
	{
		return date == null ? null : m_systemDateFormat.format(date);
	}

	/** A date given as text (ODBC or the user's form) in the user's short form. */
	public static String localizeDate(String text, ExecutionContext cxt) throws ServiceException
	{
		return localizeDate(parseDate(text, cxt), cxt);
	}

	/** The date in text, read with fmt when given, else as parseDate reads it (the flag is not used). */
	public static Date parseDateEx(String text, ExecutionContext cxt, IdcDateFormat fmt, boolean flag) throws ServiceException
	{
		return fmt != null ? fmt.parseDate(text, cxt, null) : parseDate(text, cxt);
	}

	/** The date a user entered; label names what it is for in the error when it is no date. */
	public static Date parseDateDataEntry(String text, ExecutionContext cxt, String label) throws ServiceException
	{
		try
		{
			return parseDate(text, cxt);
		}
		catch (ServiceException e)
		{
			throw new ServiceException(e, LocaleUtils.encodeMessage("syUnableToParseDate", label, text));
		}
	}
}
