/*
 * Checks SimpleWebDavStorage against Tomcat's WebdavServlet behind BASIC authentication. It covers
 * unpacking a zip with spaces in folder names, putting a stream while recording the batch, testing
 * the connection through a service, and refusing a zip entry that climbs out of its folder. Tomcat
 * starts once per class on a free loopback port, and its document base is read from disk to check
 * what arrived. storage() builds the storage on archive and meta URLs of that server, and login()
 * adds the credentials.
 */
package norrano.simplestorage;

import static norrano.simplestorage.StorageTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import org.apache.catalina.Context;
import org.apache.catalina.Wrapper;
import org.apache.catalina.authenticator.BasicAuthenticator;
import org.apache.catalina.servlets.WebdavServlet;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.LoginConfig;
import org.apache.tomcat.util.descriptor.web.SecurityCollection;
import org.apache.tomcat.util.descriptor.web.SecurityConstraint;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.Workspace;
import zendatra.server.Service;
import zendatra.server.StandInHost;

/**
 * Runs against Tomcat's WebdavServlet (basic auth) on loopback; its docBase is a temp dir.
 * PROPPATCH on export stays off, as by default: Tomcat answers the client's PROPPATCH body, which
 * always has an empty D:remove, with 400.
 */
class SimpleWebDavStorageTest
{
	@TempDir
	static Path tmp;
	static Path dav;
	static Tomcat tomcat;
	static String url;

	@BeforeAll
	static void startServer() throws Exception
	{
		// dav is the document base, so a URL path maps to the file at the same path beneath it.
		dav = Files.createDirectories(tmp.resolve("dav"));
		tomcat = new Tomcat();
		tomcat.setBaseDir(tmp.resolve("tomcat").toString());
		// Port 0 binds any free port, which getLocalPort reports after start.
		tomcat.getConnector().setPort(0);
		tomcat.getConnector().setProperty("address", "127.0.0.1");
		Context ctx = tomcat.addContext("", dav.toString());
		Wrapper servlet = Tomcat.addServlet(ctx, "dav", new WebdavServlet());
		// WebdavServlet refuses writes unless readonly is turned off.
		servlet.addInitParameter("readonly", "false");
		servlet.addInitParameter("listings", "true"); // the client's existence check GETs folders
		ctx.addServletMappingDecoded("/*", "dav");
		tomcat.addUser("arch", "s3cret");
		// User arch gets role dav, which the constraint below requires.
		tomcat.addRole("arch", "dav");
		SecurityCollection all = new SecurityCollection();
		all.addPattern("/*");
		SecurityConstraint constraint = new SecurityConstraint();
		constraint.addAuthRole("dav");
		constraint.addCollection(all);
		ctx.addConstraint(constraint);
		ctx.setLoginConfig(new LoginConfig("BASIC", "dav", null, null));
		// The valve applies the BASIC login config, so every request must carry the user's
		// credentials.
		ctx.getPipeline().addValve(new BasicAuthenticator());
		tomcat.start();
		ctx.getResources().setCachingAllowed(false); // a cached 404 would hide folders just made
		url = "http://127.0.0.1:" + tomcat.getConnector().getLocalPort();
	}

	@AfterAll
	static void stopServer() throws Exception
	{
		tomcat.stop();
		// stop then destroy releases the connector before the next test class runs.
		tomcat.destroy();
	}

	static SimpleWebDavStorage storage(Workspace ws) throws Exception
	{
		// Archive and metadata roots are two folders on the same server.
		return new SimpleWebDavStorage(ws, binder("dDispLocation", url + "/arc/", "dDispLocation2", url + "/meta/"), new Service());
	}

	static Properties login(String... kv) throws Exception
	{
		Properties p = props(kv);
		p.setProperty("davuserid", enc("arch"));
		p.setProperty("davpassword", enc("s3cret"));
		return p;
	}

	@Test
	void unpackedZipIsStoredWithSubFolderAndMetadataGoesToMetaFolder() throws Exception
	{
		storage(null).insertFileUnpacked(zip(tmp, "doc.txt", "body", "doc.txt.rmeta.hda", "meta", "sub/inner.txt", "inner"),
				login("parentFolderName", "P", "folderName", "My Folder"));
		// Folder name "My Folder" arrives as My_Folder, so the space becomes an underscore.
		assertEquals("body", Files.readString(dav.resolve("arc/P/My_Folder/doc.txt")));
		assertEquals("inner", Files.readString(dav.resolve("arc/P/My_Folder/sub/inner.txt")));
		assertEquals("meta", Files.readString(dav.resolve("meta/P/My_Folder/doc.txt.rmeta.hda")));
		assertFalse(Files.exists(dav.resolve("arc/P/My_Folder/doc.txt.rmeta.hda")));
	}

	@Test
	void archivedStreamIsPutAndBatchIsRecorded() throws Exception
	{
		RecordingWorkspace ws = new RecordingWorkspace();
		// The false flag sends the stream to the archive root. The space in "a b.pdf" becomes an
		// underscore.
		storage(ws.workspace).insertFileArchive("B1", new ByteArrayInputStream("data".getBytes()), false, login("fileName", "a b.pdf"));
		assertEquals("data", Files.readString(dav.resolve("arc/a_b.pdf")));
		assertEquals(List.of("QsimpleStorageArchiveMap", "IsimpleStorageArchiveMap"), ws.queries);
		assertEquals(url + "/arc/", ws.args.get("dLocation"));
		// A non-metadata stream records N as dIsMetaLocation.
		assertEquals("N", ws.args.get("dIsMetaLocation"));

		// the connection test, run as the service: the right password passes, a wrong one fails with the server's answer
		StandInHost.start("jdbc:h2:mem:webdav;DB_CLOSE_DELAY=-1");
		// params carry the credentials as comma-separated key=value pairs in plain text, not
		// through enc as login() does.
		DataBinder good = StandInHost.runService("RMA_TEST_SIMPLE_STORAGE_CONNECTION",
				props("type", "WebDAV", "location", url + "/arc/", "params", "davuserid=arch,davpassword=s3cret"), "sysadmin");
		assertEquals("wwRmaSimpleStorageConnectionSuccess", good.getLocal("ConnectionStatus"));
		DataBinder bad = StandInHost.runService("RMA_TEST_SIMPLE_STORAGE_CONNECTION",
				props("type", "WebDAV", "location", url + "/arc/", "params", "davuserid=arch,davpassword=wrong"), "sysadmin");
		// With the wrong password the OPTIONS request gets 401.
		assertEquals("wwRmaSimpleStorageConnectionFailed", bad.getLocal("ConnectionStatus"));
		assertEquals("OPTIONS: (401) ", bad.getLocal("ConnectionDetails")); // Tomcat gives no reason phrase
	}

	@Test
	void zipEntryLeavingTheFolderIsRefused() throws Exception
	{
		SimpleWebDavStorage s = storage(null);
		// An entry named ../evil.txt would resolve outside its target folder.
		String zip = zip(tmp, "../evil.txt", "x");
		ServiceException e = assertThrows(ServiceException.class, () -> s.insertFileUnpacked(zip, login("folderName", "F")));
		assertTrue(e.getMessage().startsWith("!csRMAUnableToArchiveFile"), e.getMessage());
		// From arc/F, ../evil.txt would lead to arc/evil.txt, which must not exist.
		assertFalse(Files.exists(dav.resolve("arc/evil.txt")));
	}
}
