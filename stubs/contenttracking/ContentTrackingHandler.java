// Stand-in for the host's content-tracking component (outside code): it notes the items that the
// host's services hand out to a reader (the stand-in host's DOC_INFO runs recordContentAccess),
// and on its run (the service CONTENT_TRACKING_RUN, contenttracking.hda beside this class) raises
// sctLastAccessUpdateList with the result set SctLastAccessUpdateList (a dID a row) of the items
// read since its last run, then forgets them. The notes are kept in its table SctAccessLog.
package contenttracking;

import zendatra.common.ServiceException;
import zendatra.data.DataException;
import zendatra.server.ServiceHandler;
import zendatra.shared.PluginFilters;

public class ContentTrackingHandler extends ServiceHandler
{
	/** Notes that the item of the binder's dID was read. */
	public void recordContentAccess() throws DataException
	{
		m_workspace.execute("IsctAccessLog", m_binder);
	}

	/** Raises sctLastAccessUpdateList with the binder's SctLastAccessUpdateList. */
	public void raiseLastAccessUpdateList() throws DataException, ServiceException
	{
		PluginFilters.filter("sctLastAccessUpdateList", m_workspace, m_binder, m_service);
	}
}
