// Stand-in for the host's external items (zendatra.server): items kept outside the host's own
// content, each of an external source (a row of the shared table ExternalSource: sourceName,
// tableName). An item is a row of the source's table and one of its companion table (tableName +
// "RM") with the same dID. CREATE_EXTERNAL_ITEM makes one (dSource, dDocName required; each column
// of the two tables that local data names takes its value), GET_EXTERNAL_ITEM_INFO shows one and
// DELETE_EXTERNAL_ITEM deletes one (dSource, dID); each raises the host's event of the same name
// (createExternalItem, getExternalItemInfo, deleteExternalItem) with the item's info in the
// binder (EXTERNAL_ITEM_INFO and DOC_INFO: the source's <source>QexternalDocInfo row). A search
// of a source's items: loadExternalItemSearchInfo lists the fields (ExternalItemSearchFields: dName,
// dType), getExternalItemSearchResults finds the items (ExternalItemSearchResults) whose fields
// match each field local data names with a value (text fields with LIKE, so % matches any).
package zendatra.server;

import java.util.Arrays;

import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.shared.PluginFilters;
import zendatra.shared.SharedObjects;

public class StandInExternalItemHandler extends ServiceHandler
{
	public void createStandInExternalItem() throws DataException, ServiceException
	{
		String source = m_binder.getLocal("dSource");
		String table = sourceTable(source);
		String name = m_binder.getLocal("dDocName");
		if (name == null || name.length() == 0)
		{
			throw new ServiceException(LocaleUtils.encodeMessage("csExternalItemNameMissing", null, source));
		}
		ResultSet next = m_workspace.createResultSetSQL("SELECT COALESCE(MAX(dID), 0) + 1 AS dID FROM " + table);
		String id = ResultSetUtils.getValue(next, "dID");
		m_binder.putLocal("dID", id);
		// An external item has one revision, its first.
		m_binder.putLocal("dRevisionID", "1");
		insertRow(table, id);
		insertRow(table + "RM", id);
		loadItemInfo(source, id);
		PluginFilters.filter("createExternalItem", m_workspace, m_binder, m_service);
	}

	public void getExternalItemInfo() throws DataException, ServiceException
	{
		loadItemInfo(m_binder.getLocal("dSource"), m_binder.getLocal("dID"));
		PluginFilters.filter("getExternalItemInfo", m_workspace, m_binder, m_service);
	}

	public void deleteExternalItem() throws DataException, ServiceException
	{
		String source = m_binder.getLocal("dSource");
		String id = m_binder.getLocal("dID");
		String table = sourceTable(source);
		loadItemInfo(source, id);
		for (String t : new String[] { table + "RM", table })
		{
			addQuery("DexternalItemStandIn", "DELETE FROM " + t + " WHERE dID = ?", "dID int");
			m_workspace.execute("DexternalItemStandIn", m_binder);
		}
		PluginFilters.filter("deleteExternalItem", m_workspace, m_binder, m_service);
	}

	public void loadExternalItemSearchInfo() throws DataException, ServiceException
	{
		String table = sourceTable(m_binder.getLocal("dSource"));
		DataResultSet fields = new DataResultSet(new String[] { "dName", "dType" });
		for (String t : new String[] { table, table + "RM" })
		{
			for (FieldInfo fi : m_workspace.getColumnList(t))
			{
				if (fields.findRow(0, fi.m_name) == null)
				{
					fields.addRowWithList(Arrays.asList(fi.m_name, fi.m_type == FieldInfo.INT ? "int" : fi.m_type == FieldInfo.DATE ? "date" : "text"));
				}
			}
		}
		m_binder.addResultSet("ExternalItemSearchFields", fields);
	}

	public void getExternalItemSearchResults() throws DataException, ServiceException
	{
		String source = m_binder.getLocal("dSource");
		String table = sourceTable(source);
		DataResultSet fields = (DataResultSet)m_binder.getResultSet("ExternalItemSearchFields");
		StringBuilder where = new StringBuilder();
		StringBuilder params = new StringBuilder();
		for (fields.first(); fields.isRowPresent(); fields.next())
		{
			String name = ResultSetUtils.getValue(fields, "dName");
			String type = ResultSetUtils.getValue(fields, "dType");
			String value = m_binder.getLocal(name);
			if (value != null && value.length() > 0)
			{
				where.append(" AND ").append(name).append(type.equals("text") ? " LIKE ?" : " = ?");
				params.append(name).append(' ').append(type.equals("text") ? "varchar" : type).append('\n');
			}
		}
		addQuery("QexternalItemSearchStandIn", "SELECT '" + source + "' AS dSource, " + table + ".*, " + table + "RM.* FROM " + table + " JOIN " + table
			+ "RM USING (dID) WHERE 1 = 1" + where + " ORDER BY dID", params.toString());
		DataResultSet results = new DataResultSet();
		results.copy(m_workspace.createResultSet("QexternalItemSearchStandIn", m_binder));
		m_binder.addResultSet("ExternalItemSearchResults", results);
	}

	/** The table of the source (its ExternalSource row); an unknown source is an error. */
	protected String sourceTable(String source) throws DataException, ServiceException
	{
		String table = source == null ? null : ResultSetUtils.findValue(SharedObjects.getTable("ExternalSource"), "sourceName", source, "tableName");
		if (table == null || table.length() == 0)
		{
			throw new ServiceException(LocaleUtils.encodeMessage("csExternalSourceNotFound", null, source));
		}
		return table;
	}

	/** EXTERNAL_ITEM_INFO and DOC_INFO: the item's <source>QexternalDocInfo row; an error when there is none. */
	protected void loadItemInfo(String source, String id) throws DataException, ServiceException
	{
		sourceTable(source);
		DataBinder args = new DataBinder();
		args.putLocal("dID", id == null ? "" : id);
		DataResultSet info = new DataResultSet();
		info.copy(m_workspace.createResultSet(source + "QexternalDocInfo", args));
		if (info.isEmpty())
		{
			throw new ServiceException(LocaleUtils.encodeMessage("csExternalItemNotFound", null, source, id));
		}
		m_binder.addResultSet("EXTERNAL_ITEM_INFO", info);
		m_binder.addResultSet("DOC_INFO", info);
	}

	/** A row of table with the dID and each of its columns that local data names. */
	protected void insertRow(String table, String id) throws DataException
	{
		StringBuilder names = new StringBuilder("dID");
		StringBuilder marks = new StringBuilder("?");
		StringBuilder params = new StringBuilder("dID int");
		for (FieldInfo fi : m_workspace.getColumnList(table))
		{
			if (!fi.m_name.equalsIgnoreCase("dID") && m_binder.getLocal(fi.m_name) != null)
			{
				String type = fi.m_type == FieldInfo.INT ? "int" : fi.m_type == FieldInfo.DATE ? "date" : "varchar";
				names.append(", ").append(fi.m_name);
				marks.append(", ?");
				params.append("\n").append(fi.m_name).append(" ").append(type);
			}
		}
		addQuery("IexternalItemStandIn", "INSERT INTO " + table + " (" + names + ") VALUES (" + marks + ")", params.toString());
		m_workspace.execute("IexternalItemStandIn", m_binder);
	}

	/** Defines the query name (SQL over a source's table, values as parameters). */
	protected void addQuery(String name, String sql, String params) throws DataException
	{
		DataResultSet def = new DataResultSet(new String[] { "name", "queryStr", "parameters" });
		def.addRowWithList(Arrays.asList(name, sql, params));
		m_workspace.addQueryDefs(def);
	}
}
