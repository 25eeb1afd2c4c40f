/*
 * Checks that RmaZipFunctions lists a zip's entries by name and extracts one as text, and which
 * exception each kind of failure raises.
 */
package norrano;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zendatra.common.ServiceException;
import zendatra.data.DataException;

class RmaZipFunctionsTest
{
	@Test
	void readsEntriesAndExtractsOneAsText(@TempDir Path dir) throws Exception
	{
		File zip = dir.resolve("a.zip").toFile();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip)))
		{
			out.putNextEntry(new ZipEntry("folder/data.hda"));
			// The content starts with an hda header naming UTF8 and holds a non-ASCII é. Text
			// ending in "héllo" therefore shows the bytes were read as UTF-8.
			out.write("<?hda jcharset=UTF8?>\nh\u00e9llo".getBytes(StandardCharsets.UTF_8));
			out.closeEntry();
		}
		// The returned Hashtable is keyed by entry name, as the lookup below uses.
		Hashtable entries = RmaZipFunctions.readZipFile(zip.getPath());
		assertEquals(1, entries.size());
		try (ZipFile zf = new ZipFile(zip))
		{
			String text = RmaZipFunctions.extractFileAsString(zf, (ZipEntry)entries.get("folder/data.hda"), "folder/data.hda");
			assertTrue(text.endsWith("h\u00e9llo"));
			// A null entry raises DataException.
			assertThrows(DataException.class, () -> RmaZipFunctions.extractFileAsString(zf, null, "missing"));
		}
		// A zip path that does not exist raises ServiceException instead.
		assertThrows(ServiceException.class, () -> RmaZipFunctions.readZipFile(dir.resolve("none.zip").toString()));
	}
}
