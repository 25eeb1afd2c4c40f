// Stand-in for the host's API (zendatra.server.ScheduledSystemEvents): the state of the host's
// scheduled system events: for each event its last message and the time of it, kept in the table
// ScheduledEventsState of the file scheduledevents/state.hda under the application data directory;
// and the events themselves (name, caption, interval, its type, the hours it may run in, when it
// last ran), in the table ScheduledEvents of scheduledevents/events.hda.
package zendatra.server;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import zendatra.common.NumberUtils;
import zendatra.data.PropParameters;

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

	public static final String[] EVENT_FIELDS = { "eventName", "eventCaption", "interval", "intervalType", "startHour", "endHour", "lastRun" };

	/** Adds the event, or updates the one of its eventName with the values event has. */
	public synchronized void putEvent(Properties event) throws ServiceException, DataException
	{
		DataResultSet events = loadEvents();
		if (events.findRow(0, event.getProperty("eventName")) != null)
		{
			Properties old = events.getCurrentRowProps();
			old.putAll(event);
			event = old;
			events.deleteCurrentRow();
		}
		events.addRow(events.createRow(new PropParameters(event)));
		saveEvents(events);
	}

	public synchronized void removeEvent(String name) throws ServiceException, DataException
	{
		DataResultSet events = loadEvents();
		if (events.findRow(0, name) != null)
		{
			events.deleteCurrentRow();
			saveEvents(events);
		}
	}

	/**
	 * The events due at now: one never run, or whose interval (intervalType minutes, hours or
	 * days; hours when not given) has passed since it last ran, when now is within its hours
	 * (startHour to endHour, when given).
	 */
	public synchronized List<Properties> loadDueEvents(long now) throws ServiceException, DataException
	{
		List<Properties> due = new ArrayList<Properties>();
		DataResultSet events = loadEvents();
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		for (events.first(); events.isRowPresent(); events.next())
		{
			Properties event = events.getCurrentRowProps();
			String type = event.getProperty("intervalType", "").toLowerCase();
			long unit = type.startsWith("min") ? 60000L : type.startsWith("day") ? 86400000L : 3600000L;
			long last = NumberUtils.parseLong(event.getProperty("lastRun"), -1);
			int start = NumberUtils.parseInteger(event.getProperty("startHour"), 0);
			int end = NumberUtils.parseInteger(event.getProperty("endHour"), 24);
			if ((last < 0 || now - last >= NumberUtils.parseLong(event.getProperty("interval"), 1) * unit) && hour >= start && hour < end)
			{
				due.add(event);
			}
		}
		return due;
	}

	public synchronized void markRun(String name, long time) throws ServiceException, DataException
	{
		DataResultSet events = loadEvents();
		Vector row = events.findRow(0, name);
		if (row != null)
		{
			row.setElementAt(Long.toString(time), 6);
			saveEvents(events);
		}
	}

	protected DataResultSet loadEvents() throws ServiceException
	{
		DataBinder binder = new DataBinder();
		DataResultSet events = null;
		if (ResourceUtils.serializeDataBinder(m_dir, "events.hda", binder, false, false))
		{
			events = (DataResultSet)binder.getResultSet("ScheduledEvents");
		}
		return events != null ? events : new DataResultSet(EVENT_FIELDS);
	}

	protected void saveEvents(DataResultSet events) throws ServiceException
	{
		DataBinder binder = new DataBinder();
		binder.addResultSet("ScheduledEvents", events);
		ResourceUtils.serializeDataBinder(m_dir, "events.hda", binder, true, false);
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
