// Stand-in for the host's API (zendatra.common.ParseSyntaxException): a page or script that cannot
// be parsed.
package zendatra.common;

public class ParseSyntaxException extends Exception
{
	public ParseSyntaxException(String msg)
	{
		super(msg);
	}

	public ParseSyntaxException(String msg, Throwable t)
	{
		super(msg, t);
	}
}
