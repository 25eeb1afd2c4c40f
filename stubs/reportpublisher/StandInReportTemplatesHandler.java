// Stand-in for the outside component reportpublisher: the action of its service
// INSTALL_REPORT_TEMPLATES (reportpublisher/reportpublisher.hda), which checks in, through the
// host's check-in, each report template of its table ReportTemplates (dDocName, dDocTitle,
// dDocType, dSecurityGroup, dReportType) whose report type it knows (shared table ReportTypes) and
// that has no revision yet.
package reportpublisher;

import zendatra.common.ServiceException;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.server.ServiceHandler;
import zendatra.shared.SharedObjects;

public class StandInReportTemplatesHandler extends ServiceHandler
{
	public void installReportTemplates() throws DataException, ServiceException
	{
		DataResultSet templates = SharedObjects.getTable("ReportTemplates");
		DataResultSet known = new DataResultSet();
		known.copyFieldInfo(templates);
		DataResultSet types = SharedObjects.getTable("ReportTypes");
		for (templates.first(); templates.isRowPresent(); templates.next())
		{
			if (types.findRow(types.getFieldInfoIndex("dReportType"), templates.getStringValueByName("dReportType")) != null)
			{
				known.addRow(templates.getCurrentRowValues());
			}
		}
		uienhancements.StandInPanelsHandler.checkinMissingItems(m_workspace, known);
	}
}
