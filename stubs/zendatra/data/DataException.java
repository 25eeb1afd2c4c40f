// Stand-in for the host's API (zendatra.data.DataException): an error in data or a query.
package zendatra.data;

public class DataException extends zendatra.util.IdcException
{
	public DataException(String msg)
	{
		super(msg);
	}

	public DataException(String msg, Throwable t)
	{
		super(msg, t);
	}

	public DataException(Throwable t, String msg)
	{
		super(msg, t);
	}

	public DataException(Throwable t, zendatra.util.IdcMessage msg)
	{
		super(msg == null ? null : msg.toString(), t);
	}
}
