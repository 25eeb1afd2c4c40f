// Stand-in for the host's API (zendatra.common.IdcDateFormat): a date format for result sets.
package zendatra.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class IdcDateFormat
{
	protected String m_pattern = LocaleUtils.ODBC_PATTERN;

	public void init(String pattern)
	{
		m_pattern = pattern;
	}

	public String format(Date date)
	{
		return new SimpleDateFormat(m_pattern).format(date);
	}

	public String format(Date date, Object cxt)
	{
		return format(date);
	}

	public Date parseDate(String text, Object cxt, Object flags) throws ServiceException
	{
		try
		{
			return new SimpleDateFormat(m_pattern).parse(text);
		}
		catch (ParseException e)
		{
			return LocaleUtils.parseODBC(text);
		}
	}

	public String toString()
	{
		return m_pattern;
	}

	public String getPattern()
	{
		return m_pattern;
	}

	public String toPattern()
	{
		return m_pattern;
	}
}
