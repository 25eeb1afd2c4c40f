// Stand-in for the host's API (zendatra.common.ServiceException): the error a service raises.
package zendatra.common;

public class ServiceException extends Exception
{
	public int m_errorCode = -1;

	public ServiceException(String msg)
	{
		super(msg);
	}

	public ServiceException(Throwable t)
	{
		super(t == null ? null : t.getMessage(), t);
	}

	public ServiceException(String msg, Throwable t)
	{
		super(msg, t);
	}

	public ServiceException(Throwable t, String msg)
	{
		super(msg, t);
	}

	public ServiceException(Throwable t, String msg, Object... args)
	{
		super(LocaleUtils.encodeMessage(msg, null, args), t);
	}

	public ServiceException(int errorCode, String msg)
	{
		super(msg);
		m_errorCode = errorCode;
	}
}
