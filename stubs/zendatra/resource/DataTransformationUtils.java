// Stand-in for the host's API (zendatra.resource.DataTransformationUtils): takes the data a page
// carries into a binder. A page carries data in sections "<@dynamicdata name@>value<@end@>";
// each becomes the local value name (the value trimmed).
package zendatra.resource;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zendatra.common.DynamicHtml;
import zendatra.common.LocaleUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.Workspace;

public class DataTransformationUtils
{
	static final Pattern SECTION = Pattern.compile("<@dynamicdata\\s+([^@\\s]+)\\s*@>(.*?)<@end@>", Pattern.DOTALL);

	public static void mergeInDynamicData(Workspace ws, DataBinder binder, DynamicHtml page) throws DataException
	{
		if (page == null || page.m_text == null)
		{
			throw new DataException(LocaleUtils.encodeMessage("csDynamicDataPageMissing", null));
		}
		for (Matcher m = SECTION.matcher(page.m_text); m.find();)
		{
			binder.putLocal(m.group(1), m.group(2).trim());
		}
	}
}
