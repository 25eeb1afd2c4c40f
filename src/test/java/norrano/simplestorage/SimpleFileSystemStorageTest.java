/*
 * Checks SimpleFileSystemStorage writing to local folders. It covers unpacking a zip into the
 * archive folder with metadata split off to a second folder, storing a metadata stream while
 * recording the batch through the workspace, and failing when the archive location is a plain
 * file. Helpers from StorageTestSupport build the binder, properties, zip and recording workspace.
 */
package norrano.simplestorage;

import static norrano.simplestorage.StorageTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zendatra.common.ServiceException;
import zendatra.data.Workspace;
import zendatra.server.Service;

class SimpleFileSystemStorageTest
{
	@TempDir
	Path tmp;

	SimpleFileSystemStorage storage(Workspace ws, Path arc) throws Exception
	{
		// dDispLocation is the archive root and dDispLocation2 the metadata root. Both are given
		// with a trailing slash.
		return new SimpleFileSystemStorage(ws, binder("dDispLocation", arc + "/", "dDispLocation2", tmp.resolve("meta") + "/"), new Service());
	}

	@Test
	void unpackedZipPutsContentUnderArchiveAndMetadataUnderMetaFolder() throws Exception
	{
		Files.createDirectories(tmp.resolve("arc"));
		Files.createDirectories(tmp.resolve("meta"));
		// No workspace is passed; this path only writes files. parentFolderName and folderName
		// nest both entries under P/F.
		storage(null, tmp.resolve("arc")).insertFileUnpacked(zip(tmp, "doc.txt", "body", "doc.txt.rmeta.hda", "meta"),
				props("parentFolderName", "P", "folderName", "F"));
		assertEquals("body", Files.readString(tmp.resolve("arc/P/F/doc.txt")));
		assertEquals("meta", Files.readString(tmp.resolve("meta/P/F/doc.txt.rmeta.hda")));
		// The .rmeta.hda entry is written only under the metadata root.
		assertFalse(Files.exists(tmp.resolve("arc/P/F/doc.txt.rmeta.hda")));
	}

	@Test
	void archivedMetadataStreamGoesToMetaFolderAndBatchIsRecorded() throws Exception
	{
		RecordingWorkspace ws = new RecordingWorkspace();
		// The true flag sends the stream to the metadata root under its fileName.
		storage(ws.workspace, tmp.resolve("arc")).insertFileArchive("B1", new ByteArrayInputStream("data".getBytes()), true,
				props("fileName", "x.hda", "dDispositionID", "7"));
		assertEquals("data", Files.readString(tmp.resolve("meta/x.hda")));
		// The storage queries QsimpleStorageArchiveMap and then inserts with
		// IsimpleStorageArchiveMap. It records the metadata root as dLocation and Y as
		// dIsMetaLocation.
		assertEquals(List.of("QsimpleStorageArchiveMap", "IsimpleStorageArchiveMap"), ws.queries);
		assertEquals(tmp.resolve("meta") + "/", ws.args.get("dLocation"));
		assertEquals("Y", ws.args.get("dIsMetaLocation"));
	}

	@Test
	void archiveLocationThatIsAFileFails() throws Exception
	{
		Path notDir = Files.writeString(tmp.resolve("plain"), "x");
		// Only uWorkspaceLocation is given, and it names a regular file, so no folder can be
		// written there.
		SimpleFileSystemStorage s = new SimpleFileSystemStorage(null, binder("uWorkspaceLocation", notDir.toString()), new Service());
		ServiceException e = assertThrows(ServiceException.class,
				() -> s.insertFileArchive("B1", new ByteArrayInputStream(new byte[1]), false, props("fileName", "x.bin")));
		// The message starts with ! and the key, so it is checked by prefix.
		assertTrue(e.getMessage().startsWith("!csRMAUnableToArchiveFile"), e.getMessage());
	}
}
