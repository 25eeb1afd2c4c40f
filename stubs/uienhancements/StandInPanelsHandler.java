// Stand-in for the outside component uienhancements: the action of its service
// CHECKIN_DEFAULT_PANELS (uienhancements/defaultpanels.hda), which checks in, through the host's
// check-in, each default panel item of its table DefaultPanels (dDocName, dDocTitle, dDocType,
// dSecurityGroup) that has no revision yet.
package uienhancements;

import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.server.ServiceHandler;
import zendatra.shared.SharedObjects;

public class StandInPanelsHandler extends ServiceHandler
{
	public void checkinDefaultPanels() throws DataException, ServiceException
	{
		checkinMissingItems(m_workspace, SharedObjects.getTable("DefaultPanels"));
	}

	/** Checks in (CHECKIN_NEW) each row of items whose dDocName has no revision; the row's values are the item's. */
	public static void checkinMissingItems(zendatra.data.Workspace ws, DataResultSet items) throws DataException, ServiceException
	{
		for (items.first(); items.isRowPresent(); items.next())
		{
			DataBinder item = new DataBinder();
			item.getLocalData().putAll(items.getCurrentRowProps());
			ResultSet latest = ws.createResultSet("QlatestIDByName", item);
			if (latest == null || latest.isEmpty())
			{
				zendatra.server.utils.CompInstallUtils.executeService(ws, "CHECKIN_NEW", item);
			}
		}
	}
}
