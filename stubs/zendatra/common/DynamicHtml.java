// Stand-in for the host's API (zendatra.common.DynamicHtml): a page template: text with script
// parts written "<$...$>", and data sections written "<@dynamicdata name@>...<@end@>".
package zendatra.common;

import java.io.IOException;
import java.io.Writer;

public class DynamicHtml
{
	public String m_text;

	public DynamicHtml(String text)
	{
		m_text = text;
	}

	/** Writes the page, each script part replaced by what merger makes of it. */
	public void outputHtml(Writer w, DynamicHtmlMerger merger) throws IOException
	{
		int pos = 0;
		for (int start = m_text.indexOf("<$"); start >= 0; start = m_text.indexOf("<$", pos))
		{
			int end = m_text.indexOf("$>", start + 2);
			if (end < 0)
			{
				break;
			}
			w.write(m_text, pos, start - pos);
			pos = end + 2;
			try
			{
				String out = merger.evaluateScript(m_text.substring(start, pos));
				w.write(out == null ? "" : out);
			}
			catch (IOException e)
			{
				throw e;
			}
			catch (Exception e)
			{
				throw new IOException(e.getMessage(), e);
			}
		}
		w.write(m_text, pos, m_text.length() - pos);
	}
}
