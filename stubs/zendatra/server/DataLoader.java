// Stand-in for the host's API (zendatra.server.DataLoader): loads page templates. A template
// named name is the classpath resource templates/<name>.htm; it is read once and kept as a
// shared page (SharedObjects.getHtmlPage).
package zendatra.server;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import zendatra.common.DynamicHtml;
import zendatra.common.ExecutionContext;
import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.shared.SharedObjects;

public class DataLoader
{
	public static void checkCachedPage(String name, ExecutionContext cxt) throws ServiceException
	{
		if (SharedObjects.getHtmlPage(name) != null)
		{
			return;
		}
		try (InputStream in = DataLoader.class.getClassLoader().getResourceAsStream("templates/" + name + ".htm"))
		{
			if (in == null)
			{
				throw new ServiceException(LocaleUtils.encodeMessage("csPageNotFound", null, name));
			}
			SharedObjects.putHtmlPage(name, new DynamicHtml(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
		}
		catch (IOException e)
		{
			throw new ServiceException(e, LocaleUtils.encodeMessage("csPageNotFound", e.getMessage(), name));
		}
	}

	/** The page in the file at path. */
	public static DynamicHtml loadDynamicPage(String path, String name, long timeStamp, boolean isCheck, ExecutionContext cxt) throws ServiceException
	{
		try
		{
			return new DynamicHtml(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
		}
		catch (IOException e)
		{
			throw new ServiceException(e, LocaleUtils.encodeMessage("csPageNotFound", e.getMessage(), name));
		}
	}
}
