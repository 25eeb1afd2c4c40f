package norrano;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import zendatra.data.DataBinder;
import zendatra.resource.ResourceUtils;
import zendatra.server.DirectoryLocator;
import zendatra.server.StandInHost;

/** The records definition through the stand-in host's start: a sub-service it defines runs its handler's action. */
class NorraNoServicesTest
{
	@Test
	void startCustomArchiveSubWritesTheArchiveState() throws Exception
	{
		StandInHost.start("jdbc:h2:mem:norranoservices;DB_CLOSE_DELAY=-1");
		// The host's default archive collection (the host has it; a fresh stand-in data directory does not).
		new File(DirectoryLocator.getDefaultCollection()).mkdirs();
		String name = "svc" + System.nanoTime();

		Properties args = new Properties();
		args.put("aArchiveName", name);
		args.put("aArchiveDateFormat", "yyyy-MM-dd");
		args.put("aArchiveItemsInSubFolder", "100");
		DataBinder response = StandInHost.runService("START_CUSTOM_ARCHIVE_SUB", args, "sysadmin");
		assertEquals("0", response.getLocal("StatusCode"), response.getLocal("StatusMessage"));

		File root = new File(DirectoryLocator.getDefaultCollection(), name);
		assertTrue(new File(root, "archive.hda").isFile());
		DataBinder state = ResourceUtils.readDataBinder(root.getPath(), "state.hda");
		assertEquals("100", state.getLocal("ArchiveItemsInSubFolder"));
		assertEquals("0", state.getLocal("NumberOfFiles"));
	}
}
