/*
 * Checks SimpleFtpStorage against an FTP server on loopback. It covers unpacking a zip into
 * archive and metadata directories, storing a metadata stream byte for byte while recording the
 * batch, and failing on a refused login. One server and one user serve the whole class, and the
 * user's home is read straight from disk for assertions. storage() builds the storage on two ftp
 * locations and aims its two FTP clients at the bound port. login() adds the credentials each call
 * carries.
 */
package norrano.simplestorage;

import static norrano.simplestorage.StorageTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zendatra.common.ServiceException;
import zendatra.data.Workspace;
import zendatra.server.Service;

/** Runs against an Apache FtpServer on loopback; the user's home is a temp dir. */
class SimpleFtpStorageTest
{
	@TempDir
	static Path home;
	static FtpServer server;
	static int port;

	@BeforeAll
	static void startServer() throws Exception
	{
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		// Port 0 lets the system choose a free port, which is read back after start.
		listener.setPort(0);
		factory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName("arch");
		user.setPassword("s3cret");
		user.setHomeDirectory(home.toString());
		// WritePermission allows the user to create directories and store files.
		user.setAuthorities(List.of(new WritePermission()));
		factory.getUserManager().save(user);
		server = factory.createServer();
		server.start();
		// The factory's listener is queried after start to learn the port actually bound.
		port = factory.getListener("default").getPort();
	}

	@AfterAll
	static void stopServer()
	{
		server.stop();
	}

	SimpleFtpStorage storage(Workspace ws) throws Exception
	{
		SimpleFtpStorage s = new SimpleFtpStorage(ws, binder("dDispLocation", "ftp://127.0.0.1/arc/", "dDispLocation2", "ftp://127.0.0.1/meta/"), new Service());
		// The storage reads no port from its locations (it connects to port 21), so its clients
		// are pointed at the test server's port.
		for (String name : List.of("m_docFtpClient", "m_metaFtpClient"))
		{
			Field f = SimpleFtpStorage.class.getDeclaredField(name);
			// The fields are private, so reflection is used, and renaming them makes
			// getDeclaredField throw NoSuchFieldException.
			f.setAccessible(true);
			((FTPClient)f.get(s)).setDefaultPort(port);
		}
		return s;
	}

	/**
	 * The user id and password go through enc and are added to any other key/value pairs.
	 */
	static Properties login(String password, String... kv) throws Exception
	{
		Properties p = props(kv);
		p.setProperty("ftpuserid", enc("arch"));
		p.setProperty("ftppassword", enc(password));
		return p;
	}

	@Test
	void unpackedZipIsStoredWithSubFolderAndMetadataGoesToMetaServerDir() throws Exception
	{
		// The sub/inner.txt entry shows that folders nested inside the zip are created on the
		// server.
		storage(null).insertFileUnpacked(zip(home, "doc.txt", "body", "doc.txt.rmeta.hda", "meta", "sub/inner.txt", "inner"),
				login("s3cret", "parentFolderName", "P", "folderName", "F"));
		assertEquals("body", Files.readString(home.resolve("arc/P/F/doc.txt")));
		assertEquals("inner", Files.readString(home.resolve("arc/P/F/sub/inner.txt")));
		assertEquals("meta", Files.readString(home.resolve("meta/P/F/doc.txt.rmeta.hda")));
		assertFalse(Files.exists(home.resolve("arc/P/F/doc.txt.rmeta.hda")));
	}

	@Test
	void archivedMetadataStreamIsStoredBinaryAndBatchIsRecorded() throws Exception
	{
		byte[] data = new byte[258];
		// Every byte value from 0 to 255, then CR LF. An ASCII-mode transfer would change line
		// endings or high bytes, so an exact match shows binary mode.
		for (int i = 0; i < 256; i++)
			data[i] = (byte)i;
		data[256] = '\r';
		data[257] = '\n';
		RecordingWorkspace ws = new RecordingWorkspace();
		storage(ws.workspace).insertFileArchive("B1", new ByteArrayInputStream(data), true, login("s3cret", "fileName", "x.hda"));
		assertArrayEquals(data, Files.readAllBytes(home.resolve("meta/x.hda")));
		assertEquals(List.of("QsimpleStorageArchiveMap", "IsimpleStorageArchiveMap"), ws.queries);
		// dLocation is the metadata URL as configured, not the server path.
		assertEquals("ftp://127.0.0.1/meta/", ws.args.get("dLocation"));
		assertEquals("Y", ws.args.get("dIsMetaLocation"));
	}

	@Test
	void refusedLoginFailsWithoutStoring() throws Exception
	{
		SimpleFtpStorage s = storage(new RecordingWorkspace().workspace);
		ServiceException e = assertThrows(ServiceException.class,
				() -> s.insertFileArchive("B1", new ByteArrayInputStream(new byte[1]), false, login("wrong", "fileName", "denied.bin")));
		assertTrue(e.getMessage().startsWith("!csRMAUnableToArchiveFile"), e.getMessage());
		assertTrue(e.getMessage().contains("530"), e.getMessage());
		// Nothing is stored under the archive directory.
		assertFalse(Files.exists(home.resolve("arc/denied.bin")));
	}
}
