// Stand-in for the host's API (zendatra.data.WorkspaceUtils): workspace helpers.
package zendatra.data;

import zendatra.common.StringUtils;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.WeakHashMap;

public class WorkspaceUtils
{
	/** Whether table is among tables (ignoring case); the list is read from ws when null. */
	public static boolean doesTableExist(Workspace ws, String table, String[] tables) throws DataException
	{
		return StringUtils.findStringIndexEx(tables == null ? ws.getTableList() : tables, table, true) >= 0;
	}

	static final String Q_PRIMARY_KEYS = "QstandInPrimaryKeys";
	static final String Q_INDEX_COLUMNS = "QstandInIndexColumns";

	protected static Map<Workspace, List<Object[]>> m_batches = Collections.synchronizedMap(new WeakHashMap<Workspace, List<Object[]>>());
	protected static Map<Workspace, Boolean> m_metaQueriesAdded = Collections.synchronizedMap(new WeakHashMap<Workspace, Boolean>());

	/** The stand-in reads every result set whole into memory, so this is createResultSet. */
	public static ResultSet createPersistForwardOnlyResultSet(Workspace ws, String query, Parameters args) throws DataException
	{
		return ws.createResultSet(query, args);
	}

	/** As createPersistForwardOnlyResultSet, for given SQL. */
	public static ResultSet createPersistForwardOnlyResultSetSQL(Workspace ws, String sql, Parameters args) throws DataException
	{
		return ws.createResultSetSQL(sql);
	}

	static List<Object[]> getBatch(Workspace ws)
	{
		return m_batches.computeIfAbsent(ws, k -> Collections.synchronizedList(new ArrayList<Object[]>()));
	}

	static List<Object[]> takeBatch(Workspace ws)
	{
		List<Object[]> batch = m_batches.remove(ws);
		return batch == null ? new ArrayList<Object[]>() : batch;
	}

	/** The values args holds now: a binder's local data and a PropParameters' properties are copied. */
	static Parameters snapshot(Parameters args)
	{
		Properties copy;
		if (args instanceof DataBinder)
		{
			copy = (Properties)((DataBinder)args).getLocalData().clone();
		}
		else if (args instanceof PropParameters)
		{
			copy = (Properties)((PropParameters)args).m_properties.clone();
		}
		else
		{
			return args;
		}
		return new Parameters()
		{
			public String get(String key) throws DataException
			{
				String v = copy.getProperty(key);
				return v != null ? v : args.get(key);
			}

			public String getSystem(String key) throws DataException
			{
				return get(key);
			}
		};
	}

	static Parameters tableParam(String table)
	{
		Properties props = new Properties();
		props.put("tableName", table);
		return new PropParameters(props);
	}

	/** Adds the metadata queries to ws the first time it needs them; returns name. */
	static String metaQuery(Workspace ws, String name) throws DataException
	{
		if (m_metaQueriesAdded.put(ws, Boolean.TRUE) == null)
		{
			DataResultSet defs = new DataResultSet(new String[] { "name", "queryStr", "parameters" });
			defs.addRow(new Vector(Arrays.asList(Q_PRIMARY_KEYS, "SELECT KCU.COLUMN_NAME FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS TC"
				+ " JOIN INFORMATION_SCHEMA.KEY_COLUMN_USAGE KCU ON TC.CONSTRAINT_SCHEMA = KCU.CONSTRAINT_SCHEMA AND TC.CONSTRAINT_NAME = KCU.CONSTRAINT_NAME"
				+ " WHERE TC.CONSTRAINT_TYPE = 'PRIMARY KEY' AND UPPER(TC.TABLE_NAME) = UPPER(?) ORDER BY KCU.ORDINAL_POSITION", "tableName varchar")));
			defs.addRow(new Vector(Arrays.asList(Q_INDEX_COLUMNS, "SELECT INDEX_NAME, COLUMN_NAME FROM INFORMATION_SCHEMA.INDEX_COLUMNS"
				+ " WHERE UPPER(TABLE_NAME) = UPPER(?) ORDER BY INDEX_NAME, ORDINAL_POSITION", "tableName varchar")));
			ws.addQueryDefs(defs);
		}
		return name;
	}
}
