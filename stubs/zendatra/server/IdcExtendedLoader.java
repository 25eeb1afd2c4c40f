// Stand-in for the host's API (zendatra.server.IdcExtendedLoader): the context of the start-up
// filters, with the host's Config table (dSection, dName, dVersion, dValue) where components
// record what they installed.
package zendatra.server;

import zendatra.common.ExecutionContextAdaptor;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.data.WorkspaceUtils;

public class IdcExtendedLoader extends ExecutionContextAdaptor
{
	public Workspace m_workspace;

	public IdcExtendedLoader(Workspace ws)
	{
		m_workspace = ws;
	}

	public boolean doesDBTableExist(String table) throws DataException
	{
		return WorkspaceUtils.doesTableExist(m_workspace, table, null);
	}

	/** The value stored for section and name (and version, unless it is null), or null. */
	public String getDBConfigValue(String section, String name, String version) throws DataException
	{
		DataBinder args = configArgs(section, name, version, null);
		ResultSet rset = m_workspace.createResultSet(version == null ? "QconfigValue" : "QconfigVersionValue", args);
		return rset.first() ? ResultSetUtils.getValue(rset, "dValue") : null;
	}

	public void setDBConfigValue(String section, String name, String version, String value) throws DataException
	{
		DataBinder args = configArgs(section, name, version, value);
		m_workspace.execute("DconfigVersionValue", args);
		m_workspace.execute("IconfigValue", args);
	}

	static DataBinder configArgs(String section, String name, String version, String value)
	{
		DataBinder args = new DataBinder();
		args.putLocal("dSection", section);
		args.putLocal("dName", name);
		args.putLocal("dVersion", version == null ? "" : version);
		args.putLocal("dValue", value == null ? "" : value);
		return args;
	}

	public Workspace getLoaderWorkspace()
	{
		return m_workspace;
	}

	/** Text fields of the given names, defLen long. */
	public FieldInfo[] createFieldInfo(String[] fields, int defLen)
	{
		FieldInfo[] infos = new FieldInfo[fields.length];
		for (int i = 0; i < fields.length; i++)
		{
			infos[i] = new FieldInfo();
			infos[i].m_name = fields[i];
			infos[i].m_maxLen = defLen;
		}
		return infos;
	}

	/** A loader made by name (the class factory): it works on the workspace of the start's loader. */
	public IdcExtendedLoader()
	{
		IdcExtendedLoader started = IdcSystemLoader.getExtendedLoader();
		m_workspace = started == null ? null : started.m_workspace;
	}
}
