/*
 * Handles the records component's scheduled audit check-in event by turning it into a
 * CHECKIN_AUDIT_TRAIL_REPORT service call. The filter acts only when the binder's action equals
 * NorraNoHandler.m_rmaEventName. It then loads the event's saved binder and finds the event's row
 * in the scheduled list to get the window start. It stamps the window end with the current time
 * and runs the check-in as the event's stored user.
 */
package norrano;

import java.util.Date;

import zendatra.common.ExecutionContext;
import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.shared.FilterImplementor;

/**
 * The records component's scheduled system event: at the audit entries check-in that
 * ADD_SCHEDULED_AUDIT_CHECKIN schedules, checks in the audit entries logged since the event's
 * creation date (its row in the index of scheduled events) as the audit trail report (a new
 * revision of the item named after the event each time), as the user who scheduled it.
 */
public class RmaScheduledEventHandler implements FilterImplementor
{
	public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt) throws DataException, ServiceException
	{
		// Any other action falls through with CONTINUE, so the host's other handlers still see it.
		if (!NorraNoHandler.m_rmaEventName.equals(binder.getLocal("action")))
		{
			return CONTINUE;
		}
		DataBinder event = new DataBinder();
		NorraNoHandler.loadScheduledRMABinderEx(NorraNoHandler.m_rmaEventName, event);
		DataResultSet events = NorraNoHandler.getScheduledRMAListRS();
		// findRow moves the list's current row to this event, and that is the row the getValue on
		// the next line reads.
		events.findRow(ResultSetUtils.getIndexMustExist(events, "rmaEventName"), NorraNoHandler.m_rmaEventName);
		event.putLocal("auditStartDate", ResultSetUtils.getValue(events, "dataCreated"));
		// The window ends at the moment of the pass, so entries logged after it wait for the next
		// run.
		event.putLocal("auditEndDate", LocaleUtils.formatODBC(new Date()));
		event.putLocal("dDocName", NorraNoHandler.m_rmaEventName);
		// Reusing the event name as dDocName makes every run a new revision of the same item,
		// titled with the user's name for the event.
		event.putLocal("dDocTitle", event.getLocal("rmaUserEventName"));
		RecordsProcessingUtils.executeService(ws, "CHECKIN_AUDIT_TRAIL_REPORT", event, event.getLocal("dUserName"));
		return FINISHED;
	}
}
