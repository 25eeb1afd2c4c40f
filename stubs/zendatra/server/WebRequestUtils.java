// Stand-in for the host's API (zendatra.server.WebRequestUtils): URL helpers.
package zendatra.server;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import zendatra.common.ExecutionContext;
import zendatra.data.DataBinder;

public class WebRequestUtils
{
	/** value encoded as one URL segment in UTF-8 (a space as %20). */
	public static String encodeUrlSegmentForBrowserFull(String value, DataBinder binder, ExecutionContext cxt, boolean isPath, String encoding, String mode)
	{
		return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
	}

	/** value encoded as one URL segment for a browser, in UTF-8. */
	public static String encodeUrlSegmentForBrowser(String value, DataBinder binder, ExecutionContext cxt)
	{
		return encodeUrlSegmentForBrowserFull(value, binder, cxt, false, "UTF-8", null);
	}
}
