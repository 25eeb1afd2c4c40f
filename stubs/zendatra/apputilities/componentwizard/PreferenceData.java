// Stand-in for the host's API (zendatra.apputilities.componentwizard.PreferenceData): a
// component's preference settings, kept in components/<name>/config.cfg under the app data
// directory (name=value lines, Java properties form).
package zendatra.apputilities.componentwizard;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.server.DirectoryLocator;

public class PreferenceData
{
	/** The component's settings; none when it has no config.cfg (the flags are not used). */
	public static Properties getComponentData(String compName, Object cxt, int flags) throws ServiceException
	{
		Properties props = new Properties();
		File file = new File(DirectoryLocator.getAppDataDirectory() + "components/" + compName + "/config.cfg");
		if (file.isFile())
		{
			try (Reader r = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8))
			{
				props.load(r);
			}
			catch (IOException e)
			{
				throw new ServiceException(e, LocaleUtils.encodeMessage("syUnableToReadFile", e.getMessage(), file.getPath()));
			}
		}
		return props;
	}
}
