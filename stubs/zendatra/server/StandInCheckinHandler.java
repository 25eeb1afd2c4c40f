// Stand-in for the host's check-in (zendatra.server): a plain check-in of a new content item into
// the stand-in host's tables (Revisions, DocMeta, Documents), so that component services have
// items to work on. Needs dDocName and dDocTitle; leaves the new item's dID in local data.
package zendatra.server;

import zendatra.common.ServiceException;
import zendatra.data.DataException;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;

public class StandInCheckinHandler extends ServiceHandler
{
	public void checkinStandInItem() throws DataException, ServiceException
	{
		if (!m_workspace.createResultSet("QdocName", m_binder).isEmpty())
		{
			throw new ServiceException(zendatra.common.LocaleUtils.encodeMessage("csCheckinItemExists", null, m_binder.get("dDocName")));
		}
		m_workspace.execute("IrevisionStandIn", m_binder);
		ResultSet rset = m_workspace.createResultSet("QdocName", m_binder);
		m_binder.putLocal("dID", ResultSetUtils.getValue(rset, "dID"));
		m_binder.putLocal("dRevisionID", ResultSetUtils.getValue(rset, "dRevisionID"));
		m_workspace.execute("IdocMetaStandIn", m_binder);
		m_workspace.execute("IdocumentStandIn", m_binder);
	}
}
