// Stand-in for the outside component reportpublisher: its report action, which renders a result
// set of the binder into a report file and names the file in rpOutputFile (the value the records
// component's report check-in reads), with the extension of xReportFormat (html when unset).
package reportpublisher;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.data.DataException;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.server.DirectoryLocator;
import zendatra.server.ServiceHandler;

public class ReportPublisherHandler extends ServiceHandler
{
	/** Writes the result set named by the action's first parameter as an HTML table titled PageTitle. */
	public void rpGenerateReport() throws ServiceException, DataException
	{
		String name = m_currentAction.getParamAt(0);
		ResultSet rset = m_binder.getResultSet(name);
		if (rset == null)
		{
			throw new ServiceException(LocaleUtils.encodeMessage("csRpReportDataMissing", null, name));
		}
		String format = m_binder.getLocal("xReportFormat");
		if (format == null || format.length() == 0)
		{
			format = "html";
			m_binder.putLocal("xReportFormat", format);
		}
		File dir = new File(DirectoryLocator.getAppDataDirectory() + "reportpublisher/output/");
		dir.mkdirs();
		StringBuilder html = new StringBuilder("<html><body><h1>");
		html.append(escape(m_binder.getLocal("PageTitle"))).append("</h1><table><tr>");
		int n = rset.getNumFields();
		for (int i = 0; i < n; i++)
		{
			FieldInfo fi = new FieldInfo();
			rset.getIndexFieldInfo(i, fi);
			html.append("<th>").append(escape(fi.m_name)).append("</th>");
		}
		html.append("</tr>\n");
		for (boolean row = rset.first(); row; row = rset.next())
		{
			html.append("<tr>");
			for (int i = 0; i < n; i++)
			{
				html.append("<td>").append(escape(rset.getStringValue(i))).append("</td>");
			}
			html.append("</tr>\n");
		}
		html.append("</table></body></html>\n");
		try
		{
			File out = File.createTempFile("report", "." + format, dir);
			try (Writer w = Files.newBufferedWriter(out.toPath(), StandardCharsets.UTF_8))
			{
				w.write(html.toString());
			}
			m_binder.putLocal("rpOutputFile", out.getAbsolutePath());
		}
		catch (IOException e)
		{
			throw new ServiceException(e, LocaleUtils.encodeMessage("csRpReportNotWritten", null, name));
		}
	}

	static String escape(String s)
	{
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
