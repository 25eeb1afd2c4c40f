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
		String caption = ResultSetUtils.findValue(SharedObjects.getTable("ReportTypes"), "dReportType", type, "dCaption");
		return caption == null ? type : caption;
	}
}
