// Stand-in for the host's API (zendatra.common.ParseStringException): a text (a pattern, a date,
// a list) that does not parse. Unchecked here, as the stand-in's IdcDateFormat.init declares none.
package zendatra.common;

public class ParseStringException extends IllegalArgumentException
{
	public ParseStringException(String msg)
	{
		super(msg);
	}
}
