// Stand-in for the host's API (zendatra.server.utils.TableModHistoryUtils): the history of changes
// to table rows, kept in the table TableModHistory (made when missing): a row for each entry.
package zendatra.server.utils;

import java.util.Date;
import java.util.Properties;

import zendatra.common.LocaleUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.PropParameters;
import zendatra.data.Workspace;
import zendatra.data.WorkspaceUtils;

public class TableModHistoryUtils
{
	static final String[] COLUMNS = { "dTableName", "dKeyValues", "dKeyColumns", "dModUser", "dSourceName", "dModInfo", "dModFlag", "dModTs" };

	/**
	 * Records a change to the row of table whose key columns (comma separated) have the given
	 * values (comma separated), with the user, source and information given.
	 */
	public static void insertEntry(Workspace ws, String table, String keyValues, String keyColumns, String user, String source, String info, boolean flag) throws DataException
	{
		if (!WorkspaceUtils.doesTableExist(ws, "TableModHistory", null))
		{
			FieldInfo[] fields = new FieldInfo[COLUMNS.length];
			for (int i = 0; i < fields.length; i++)
			{
				fields[i] = new FieldInfo();
				fields[i].m_name = COLUMNS[i];
				fields[i].m_type = i == COLUMNS.length - 1 ? FieldInfo.DATE : FieldInfo.STRING;
			}
			ws.createTable("TableModHistory", fields, null);
		}
		DataResultSet def = new DataResultSet(new String[] { "name", "queryStr", "parameters" });
		def.addRowWithList(java.util.Arrays.asList("ItableModHistoryStandIn", "INSERT INTO TableModHistory (" + String.join(", ", COLUMNS)
			+ ") VALUES (?, ?, ?, ?, ?, ?, ?, ?)", String.join(" varchar\n", COLUMNS).replace("dModTs", "dModTs date")));
		ws.addQueryDefs(def);
		Properties values = new Properties();
		String[] given = { table, keyValues, keyColumns, user, source, info, flag ? "1" : "0", LocaleUtils.formatODBC(new Date()) };
		for (int i = 0; i < COLUMNS.length; i++)
		{
			values.setProperty(COLUMNS[i], given[i] == null ? "" : given[i]);
		}
		ws.execute("ItableModHistoryStandIn", new PropParameters(values));
	}
}
