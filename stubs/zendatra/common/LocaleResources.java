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
}
