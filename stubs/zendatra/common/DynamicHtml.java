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

	/** Writes the page as merger evaluates it (text with its script parts worked out). */
	public void outputHtml(Writer w, DynamicHtmlMerger merger) throws IOException
	{
		try
		{
			String out = merger.evaluateScript(m_text);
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

	/** The encoding the page's source was written in, when it says (e.g. "UTF8"); else null. */
	public String m_sourceEncoding;
}
