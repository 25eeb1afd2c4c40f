// Stand-in for the outside component reportpublisher (RPUtils): report types, kept as the shared
// table "ReportTypes" (dReportType, dCaption).
package reportpublisher;

import zendatra.data.ResultSetUtils;
import zendatra.shared.SharedObjects;

public class RPUtils
{
	/** The caption of the report type; the type itself when it has none. */
	public static String getReportTypeCaption(String type)
	{
		String caption = null;
		try
		{
			caption = ResultSetUtils.findValue(SharedObjects.getTable("ReportTypes"), "dReportType", type, "dCaption");
		}
		catch (zendatra.data.DataException e)
		{
			// a table without those columns gives no caption
		}
		return caption == null ? type : caption;
	}
}
