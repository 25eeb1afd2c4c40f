// Stand-in for the host's API (zendatra.common.ServiceException): the error a service raises.
package zendatra.common;

public class ServiceException extends zendatra.util.IdcException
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

	/** The messages of t and of its causes, each cause's after the one it caused. */
	public static String getFullErrorMessage(Throwable t)
	{
		StringBuilder buf = new StringBuilder();
		for (Throwable c = t; c != null; c = c.getCause() == c ? null : c.getCause())
		{
			String msg = c.getMessage();
			if (msg == null || msg.length() == 0)
			{
				msg = c.getClass().getName();
			}
			if (buf.indexOf(msg) < 0)
			{
				buf.append(buf.length() > 0 ? " " : "").append(msg);
			}
		}
		return buf.toString();
	}

	public ServiceException(Throwable t, zendatra.util.IdcMessage msg)
	{
		super(msg == null ? null : msg.toString(), t);
	}
}
