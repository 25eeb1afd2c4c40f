// Stand-in for the host's API (zendatra.server.ScheduledSystemEvents): the state of the host's
// scheduled system events: for each event its last message and the time of it, kept in the table
// ScheduledEventsState of the file scheduledevents/state.hda under the application data directory.
package zendatra.server;

import java.util.Vector;

import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.resource.ResourceUtils;

public class ScheduledSystemEvents
{
	public static final String TABLE = "ScheduledEventsState";
	public static final String[] FIELDS = { "sEventName", "sEventState", "sLastUpdateTime" };

	protected String m_dir = DirectoryLocator.getAppDataDirectory() + "scheduledevents/";

	/** Records msg as the state of the event action, at time (milliseconds). */
	public synchronized void updateEventState(String action, String msg, long time) throws ServiceException, DataException
	{
		DataResultSet states = loadStates();
		Vector row = states.findRow(0, action);
		if (row == null)
		{
			row = states.createEmptyRow();
			row.setElementAt(action, 0);
			states.addRow(row);
		}
		row.setElementAt(msg == null ? "" : msg, 1);
		row.setElementAt(Long.toString(time), 2);
		DataBinder binder = new DataBinder();
		binder.addResultSet(TABLE, states);
		ResourceUtils.serializeDataBinder(m_dir, "state.hda", binder, true, false);
	}

	/** The recorded states, one row per event (sEventName, sEventState, sLastUpdateTime). */
	public synchronized DataResultSet loadStates() throws ServiceException
	{
		DataBinder binder = new DataBinder();
		DataResultSet states = null;
		if (ResourceUtils.serializeDataBinder(m_dir, "state.hda", binder, false, false))
		{
			states = (DataResultSet)binder.getResultSet(TABLE);
		}
		return states != null ? states : new DataResultSet(FIELDS);
	}
}
