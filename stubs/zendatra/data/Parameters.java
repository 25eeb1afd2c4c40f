// Stand-in for the host's API (zendatra.data.Parameters): named values handed to a query or row.
package zendatra.data;

public interface Parameters
{
	/** The value, or null when it is not known. */
	String get(String key) throws DataException;

	String getSystem(String key) throws DataException;
}
