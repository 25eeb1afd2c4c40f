// Stand-in for the host's API (zendatra.util.IdcException): the base of the host's checked errors.
package zendatra.util;

public class IdcException extends Exception
{
	public IdcException(String msg)
	{
		super(msg);
	}

	public IdcException(String msg, Throwable t)
	{
		super(msg, t);
	}
}
