// Stand-in for the host's API (zendatra.server.SerializeTable): writes the rows of a database table
// to a .hda file (a result set named after the table) and reads such a file back into the table.
package zendatra.server;

import java.util.ArrayList;
import java.util.List;

import zendatra.common.ExecutionContext;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.PropParameters;
import zendatra.data.Workspace;
import zendatra.resource.ResourceUtils;

public class SerializeTable
{
	protected Workspace m_workspace;
	protected ExecutionContext m_cxt;

	public SerializeTable(Workspace ws, ExecutionContext cxt)
	{
		m_workspace = ws;
		m_cxt = cxt;
	}

	/**
	 * With isExport, writes the table's rows (the given columns, or all when columns is null) to
	 * dir/name; else inserts the rows of dir/name into the table, the columns both have.
	 */
	public void serialize(String dir, String name, String table, String[] columns, boolean isExport) throws ServiceException, DataException
	{
		DataBinder binder = new DataBinder();
		if (isExport)
		{
			DataResultSet rows = new DataResultSet();
			rows.copy(m_workspace.createResultSetSQL("SELECT " + (columns == null ? "*" : String.join(", ", columns)) + " FROM " + table));
			binder.addResultSet(table, rows);
			ResourceUtils.serializeDataBinder(dir, name, binder, true, false);
			return;
		}
		ResourceUtils.serializeDataBinder(dir, name, binder, false, true);
		DataResultSet rows = (DataResultSet)binder.getResultSet(table);
		if (rows == null)
		{
			return;
		}
		List<String> names = new ArrayList<String>();
		StringBuilder params = new StringBuilder();
		for (FieldInfo fi : m_workspace.getColumnList(table))
		{
			if (rows.getFieldInfoIndex(fi.m_name) >= 0)
			{
				names.add(fi.m_name);
				params.append(fi.m_name).append(fi.m_type == FieldInfo.DATE ? " date\n" : fi.m_type == FieldInfo.INT ? " int\n" : " varchar\n");
			}
		}
		DataResultSet def = new DataResultSet(new String[] { "name", "queryStr", "parameters" });
		def.addRowWithList(java.util.Arrays.asList("IserializeTableStandIn", "INSERT INTO " + table + " (" + String.join(", ", names)
			+ ") VALUES (" + "?, ".repeat(names.size()).replaceFirst(", $", "") + ")", params.toString()));
		m_workspace.addQueryDefs(def);
		for (rows.first(); rows.isRowPresent(); rows.next())
		{
			m_workspace.execute("IserializeTableStandIn", new PropParameters(rows.getCurrentRowProps()));
		}
	}

	/** Fields an import must leave as they are in rows already there. */
	protected java.util.Set<String> m_nonModifiableFields;

	/** The trace section that errors are reported under, and whether they are reported. */
	protected String m_errorSection;
	protected boolean m_reportErrors;

	/**
	 * Starts the list of fields an import must not change: empty, as serialize here only inserts
	 * new rows and never changes one.
	 */
	public void initNonModifiableFields()
	{
		m_nonModifiableFields = new java.util.HashSet<String>();
	}

	public void setErrorInfo(String section, boolean reportErrors)
	{
		m_errorSection = section;
		m_reportErrors = reportErrors;
	}
}
