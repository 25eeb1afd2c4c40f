// Stand-in for the host's API (zendatra.common.ScriptUtils): script value conversions.
package zendatra.common;

public class ScriptUtils
{
	public static String getDisplayString(Object value, ExecutionContext cxt)
	{
		return value == null ? "" : value.toString();
	}

	/** The date in text (ODBC or the user's short form). */
	public static java.util.Date getDateVal(String text, ExecutionContext cxt) throws ServiceException
	{
		return LocaleResources.parseDate(text, cxt);
	}
}
