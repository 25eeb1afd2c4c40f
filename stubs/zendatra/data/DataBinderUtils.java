// Stand-in for the host's API (zendatra.data.DataBinderUtils): typed reads of binder values.
package zendatra.data;

import zendatra.common.NumberUtils;
import zendatra.common.StringUtils;

public class DataBinderUtils
{
	/** The local value as a boolean ("1", "true", "yes", ...); def when missing or neither. */
	public static boolean getLocalBoolean(DataBinder binder, String key, boolean def)
	{
		return StringUtils.convertToBool(binder.getLocal(key), def);
	}

	/** The local value as an integer; def when missing or not one. */
	public static int getLocalInteger(DataBinder binder, String key, int def)
	{
		return NumberUtils.parseInteger(binder.getLocal(key), def);
	}

	/** As getLocalBoolean, reading the value as getAllowMissing does. */
	public static boolean getBoolean(DataBinder binder, String key, boolean def)
	{
		return StringUtils.convertToBool(binder.getAllowMissing(key), def);
	}

	/** As getLocalInteger, reading the value as getAllowMissing does. */
	public static int getInteger(DataBinder binder, String key, int def)
	{
		return NumberUtils.parseInteger(binder.getAllowMissing(key), def);
	}
}
