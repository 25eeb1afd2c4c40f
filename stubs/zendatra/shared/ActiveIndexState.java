// Stand-in for the host's API (zendatra.shared.ActiveIndexState): the properties of the search
// index in use (e.g. ActiveIndex, the name of the active index collection), kept as local data of
// the file search/activeindex.hda under the application data directory; read once, when first asked.
package zendatra.shared;

import java.util.Properties;

import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.resource.ResourceUtils;

public class ActiveIndexState
{
	protected static Properties m_state;

	/** The named property of the active index, or "" when the state does not have it. */
	public static synchronized String getActiveProperty(String key)
	{
		if (m_state == null)
		{
			DataBinder binder = new DataBinder();
			try
			{
				ResourceUtils.serializeDataBinder(SharedObjects.getEnvironmentValue("DataDir") + "data/search/", "activeindex.hda", binder, false, false);
			}
			catch (ServiceException e)
			{
				Report.error("indexer", "!csActiveIndexStateUnreadable", e);
			}
			m_state = binder.getLocalData();
		}
		return m_state.getProperty(key, "");
	}
}
