// Stand-in for the host's API (zendatra.common.IdcDateFormat): a date format for result sets.
// A pattern is a SimpleDateFormat pattern in which a part in {...} is optional when parsing and
// written when formatting, and a part in [...] is optional when parsing and not written (e.g.
// "yyyy-MM-dd{ }['T']HH:mm:ss{.SSS}{zzzz}" reads "2013-07-11T17:07:21" and "2013-07-11 17:07:21.5").
package zendatra.common;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class IdcDateFormat
{
	protected String m_pattern = LocaleUtils.ODBC_PATTERN;

	public void init(String pattern)
	{
		m_pattern = pattern;
	}

	public String format(Date date)
	{
		return new SimpleDateFormat(expand(m_pattern, -1)).format(date);
	}

	public String format(Date date, Object cxt)
	{
		return format(date);
	}

	/**
	 * The date of text: the first form of the pattern (its optional parts in or out, the most parts
	 * first) that reads all of text, else the first that reads its start, else the ODBC form.
	 */
	public Date parseDate(String text, Object cxt, Object flags) throws ServiceException
	{
		int optional = countOptionalParts(m_pattern);
		List<String> forms = new ArrayList<String>();
		for (int n = optional; n >= 0; n--)
		{
			for (int mask = (1 << optional) - 1; mask >= 0; mask--)
			{
				if (Integer.bitCount(mask) == n)
				{
					forms.add(expand(m_pattern, mask));
				}
			}
		}
		Date prefixDate = null;
		for (String form : forms)
		{
			SimpleDateFormat fmt = new SimpleDateFormat(form);
			fmt.setLenient(false);
			ParsePosition pos = new ParsePosition(0);
			Date date = fmt.parse(text, pos);
			if (date != null && pos.getIndex() == text.length())
			{
				return date;
			}
			if (date != null && prefixDate == null)
			{
				prefixDate = date;
			}
		}
		return prefixDate != null ? prefixDate : LocaleUtils.parseODBC(text);
	}

	/** The number of {...} and [...] parts of pattern (outside quotes). */
	protected static int countOptionalParts(String pattern)
	{
		int count = 0;
		boolean quoted = false;
		for (char c : pattern.toCharArray())
		{
			if (c == '\'')
			{
				quoted = !quoted;
			}
			else if (!quoted && (c == '{' || c == '['))
			{
				count++;
			}
		}
		return count;
	}

	/**
	 * The SimpleDateFormat pattern with the optional parts whose bit is set in mask (the first part
	 * bit 0); a mask of -1 keeps the {...} parts and drops the [...] ones, the form dates are
	 * written in.
	 */
	protected static String expand(String pattern, int mask)
	{
		StringBuilder out = new StringBuilder();
		boolean quoted = false;
		int part = -1;
		boolean keep = true;
		for (char c : pattern.toCharArray())
		{
			if (c == '\'')
			{
				quoted = !quoted;
			}
			else if (!quoted && (c == '{' || c == '['))
			{
				part++;
				keep = mask == -1 ? c == '{' : (mask & (1 << part)) != 0;
				continue;
			}
			else if (!quoted && (c == '}' || c == ']'))
			{
				keep = true;
				continue;
			}
			if (keep)
			{
				out.append(c);
			}
		}
		return out.toString();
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
