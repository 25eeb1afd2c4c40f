// Stand-in for the host's API (zendatra.server.alert.AlertUtils): the alerts shown to the users
// whom their triggers name, kept in alerts/alerts.hda under the application data directory: the
// result set "Alerts" (alertId, alertMsg, alertUrl) and "AlertTriggers" (alertId and the trigger
// columns).
package zendatra.server.alert;

import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.PropParameters;
import zendatra.data.ResultSetUtils;
import zendatra.resource.ResourceUtils;
import zendatra.server.DirectoryLocator;

public class AlertUtils
{
	/** The columns of a trigger row: what is matched (user, role, right...) and its value. */
	public static final String[] TRIGGER_RSET_COLS = { "triggerKey", "triggerValue" };

	static final String[] ALERT_COLS = { "alertId", "alertMsg", "alertUrl" };

	/** Sets the alert of the binder's alertId (replacing one with that id), with its AlertTriggers. */
	public static synchronized void setAlert(DataBinder binder) throws ServiceException, DataException
	{
		String id = binder.get("alertId");
		DataBinder alerts = load();
		remove(alerts, id);
		DataResultSet list = (DataResultSet)alerts.getResultSet("Alerts");
		list.addRow(list.createRow(new PropParameters(binder.getLocalData())));
		DataResultSet triggers = (DataResultSet)alerts.getResultSet("AlertTriggers");
		DataResultSet given = (DataResultSet)binder.getResultSet("AlertTriggers");
		for (int i = 0; given != null && i < given.getNumRows(); i++)
		{
			given.setCurrentRow(i);
			triggers.addRowWithList(java.util.Arrays.asList(id, ResultSetUtils.getValue(given, TRIGGER_RSET_COLS[0]),
				ResultSetUtils.getValue(given, TRIGGER_RSET_COLS[1])));
		}
		save(alerts);
	}

	/** Deletes the alert of the binder's alertId. */
	public static synchronized void deleteAlert(DataBinder binder) throws ServiceException, DataException
	{
		DataBinder alerts = load();
		remove(alerts, binder.get("alertId"));
		save(alerts);
	}

	/** Whether an alert with id is set; the stand-in keeps one list, whatever the flags. */
	public static synchronized boolean existsAlert(String id, int flags) throws ServiceException
	{
		return ((DataResultSet)load().getResultSet("Alerts")).findRow(0, id) != null;
	}

	/** The alerts set (alertId, alertMsg, alertUrl); the stand-in keeps one list, whatever the flags. */
	public static synchronized DataResultSet getAlertData(int flags) throws ServiceException
	{
		return (DataResultSet)load().getResultSet("Alerts");
	}

	static DataBinder load() throws ServiceException
	{
		DataBinder alerts = new DataBinder();
		ResourceUtils.serializeDataBinder(DirectoryLocator.getAppDataDirectory() + "alerts/", "alerts.hda", alerts, false, false);
		if (alerts.getResultSet("Alerts") == null)
		{
			alerts.addResultSet("Alerts", new DataResultSet(ALERT_COLS));
			alerts.addResultSet("AlertTriggers", new DataResultSet(new String[] { "alertId", TRIGGER_RSET_COLS[0], TRIGGER_RSET_COLS[1] }));
		}
		return alerts;
	}

	static void save(DataBinder alerts) throws ServiceException
	{
		ResourceUtils.serializeDataBinder(DirectoryLocator.getAppDataDirectory() + "alerts/", "alerts.hda", alerts, true, false);
	}

	static void remove(DataBinder alerts, String id)
	{
		for (String name : new String[] { "Alerts", "AlertTriggers" })
		{
			DataResultSet drset = (DataResultSet)alerts.getResultSet(name);
			for (int i = drset.getNumRows() - 1; i >= 0; i--)
			{
				if (id.equals(drset.getRowAsList(i).get(0)))
				{
					drset.deleteRow(i);
				}
			}
		}
	}
}
