// Stand-in for the host's API (zendatra.server.DataUtils): the data sources (named SQL, script
// allowed in it) that the components define, kept as the shared table "DataSources" (name, sql).
package zendatra.server;

import zendatra.common.LocaleUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.shared.SharedObjects;

public class DataUtils
{
	/** The data source's SQL, as {{sql}}; an unknown data source is an error. */
	public static String[][] lookupSQL(String dataSource) throws DataException
	{
		DataResultSet sources = SharedObjects.getTable("DataSources");
		String sql = sources == null || dataSource == null ? null : ResultSetUtils.findValue(sources, "name", dataSource, "sql");
		if (sql == null)
		{
			throw new DataException(LocaleUtils.encodeMessage("csDataSourceNotFound", null, dataSource));
		}
		return new String[][] { { sql } };
	}
	/** The options of an option list text: one a line, trimmed, empty lines left out. */
	public static java.util.Vector parseOptionList(String text)
	{
		java.util.Vector<String> options = new java.util.Vector<String>();
		for (String line : text == null ? new String[0] : text.split("\\r?\\n"))
		{
			if (line.trim().length() > 0)
			{
				options.add(line.trim());
			}
		}
		return options;
	}

	/** The local value as a boolean ("1", "true", "yes", ...); def when missing or neither. */
	public static boolean getLocalBoolean(zendatra.data.DataBinder binder, String key, boolean def)
	{
		return zendatra.data.DataBinderUtils.getLocalBoolean(binder, key, def);
	}
}
