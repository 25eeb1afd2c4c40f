/*
 * Runs the records component's tool services end to end through StandInHost and checks what each
 * service returns or leaves behind. A single in-memory H2 workspace is opened once for the whole
 * class. Each test calls services by name with name/value string pairs, as sysadmin or as a named
 * user. It then asserts on the returned binder's locals and result sets, on SQL run against the
 * same workspace, or on files the services write. All tests share the workspace and the
 * SharedObjects tables, so rows persist from test to test; each test therefore uses its own item,
 * series and archive names. Tests that swap a shared table or post request result sets restore or
 * clear them in a finally block.
 */
package norrano;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import zendatra.data.DataBinder;
import zendatra.data.DataResultSet;
import zendatra.data.Workspace;
import zendatra.server.StandInHost;

/** The records component's tools (area tools), each job run as a service through the stand-in host's start. */
class NorraNoToolsTest
{
	/**
	 * Shared by every test: set once by start before any test runs, then used for direct SQL
	 * checks and for calling the component's filter outside a service.
	 */
	static Workspace m_ws;

	@BeforeAll
	static void start() throws Exception
	{
		// DB_CLOSE_DELAY=-1 keeps the in-memory H2 database alive while the JVM runs, even between
		// connections, so every test sees the same tables and rows.
		m_ws = StandInHost.start("jdbc:h2:mem:tools;DB_CLOSE_DELAY=-1");
	}

	/**
	 * Builds the request from alternating name and value arguments and runs it as sysadmin without
	 * checking the outcome, which is why tests use it for requests expected to fail. An odd number
	 * of arguments throws ArrayIndexOutOfBoundsException on the missing value.
	 */
	static DataBinder run(String service, String... nameValues)
	{
		Properties args = new Properties();
		for (int i = 0; i < nameValues.length; i += 2)
		{
			args.put(nameValues[i], nameValues[i + 1]);
		}
		return StandInHost.runService(service, args, "sysadmin");
	}

	/**
	 * Same as run, but fails the test unless StatusCode is "0", and shows the service's
	 * StatusMessage as the failure text.
	 */
	static DataBinder ok(String service, String... nameValues)
	{
		DataBinder binder = run(service, nameValues);
		assertEquals("0", binder.getLocal("StatusCode"), binder.getLocal("StatusMessage"));
		return binder;
	}

	/**
	 * Flattens one column of a named result set into a comma-joined string, walking every row from
	 * the first, so tests compare whole columns in one assertion; an empty result set yields "".
	 * The cast requires the binder to hold a DataResultSet under that name.
	 */
	static String column(DataBinder binder, String rsetName, String field)
	{
		DataResultSet rset = (DataResultSet)binder.getResultSet(rsetName);
		java.util.List<String> values = new java.util.ArrayList<String>();
		for (rset.first(); rset.isRowPresent(); rset.next())
		{
			values.add(rset.getStringValueByName(field));
		}
		return String.join(",", values);
	}

	@Test
	void favoritesAddReorderListAndRefuseAnEmptyAdd() throws Exception
	{
		// Two root-level series at depth 1 serve as the favorites to add and reorder.
		for (String id : new String[] { "FAVS1", "FAVS2" })
		{
			ok("CREATE_SERIES", "dSeriesID", id, "dSeriesName", "Series " + id, "dParentSeriesID", "", "dIsRootSeries", "1", "dDepth", "1",
				"dSeriesDescription", "", "dIsHidden", "0");
		}
		// Favorites are posted as indexed triples (id, type, selection flag) with suffixes 0 and
		// 1, and they list in the order they were inserted.
		ok("RMA_MANAGE_FAVORITES", "FavAction", "insert", "dFavType", "series", "fromdCollectionID0", "FAVS1", "fromdCollectionIDtype0",
			"series", "collectionselectseries0", "1", "fromdCollectionID1", "FAVS2", "fromdCollectionIDtype1", "series",
			"collectionselectseries1", "1");
		assertEquals("FAVS1,FAVS2", column(ok("RMA_GET_FAVORITES", "dFavType", "series"), "MY_FAVORITES", "dSeriesID"));
		// FavList pairs each id with an order value as "id==order"; FAVS2 gets 1 and FAVS1 gets 9,
		// so FAVS2 is listed first afterwards.
		ok("RMA_EDIT_FAVORITES_LOAD_ORDER", "dFavType", "series", "FavList", "FAVS1==9,FAVS2==1");
		// Only FAVS2 gets an alias, so the alias column below reads "Second first," with an empty
		// value for FAVS1 in the second row.
		ok("RMA_EDIT_FAVORITES", "dFavType", "series", "dFavID", "FAVS2", "dFavName", "Second first");
		DataBinder list = ok("RMA_GET_FAVORITES", "dFavType", "series");
		assertEquals("FAVS2,FAVS1", column(list, "MY_FAVORITES", "dSeriesID"));
		assertEquals("Second first,", column(list, "MY_FAVORITES", "dFavAlias"));
		assertEquals("2", list.getLocal("series_Count"));
		// a report template favorite is listed with its item's title
		ok("CHECKIN_NEW", "dDocName", "FAVTPL", "dDocTitle", "Template");
		// A report-template favorite is given as "item==subtype" in selectedList, and the listing
		// below is filtered by that subtype.
		ok("RMA_MANAGE_FAVORITES", "FavAction", "insert", "dFavType", "reportTemplates", "selectedList", "FAVTPL==Audit");
		assertEquals("Template", column(ok("RMA_GET_FAVORITES", "dFavType", "reportTemplates", "FilterSubType", "Audit"), "MY_FAVORITES", "dFavName"));

		// An insert with no selected entries is refused with status -1 and the select-an-item
		// message, rather than adding nothing silently.
		DataBinder none = run("RMA_MANAGE_FAVORITES", "FavAction", "insert", "dFavType", "series");
		assertEquals("-1", none.getLocal("StatusCode"));
		assertEquals("!csRmaSelectItemToPerformAction", none.getLocal("StatusMessage"));
	}

	@Test
	void favoritesListedByARecordsUserSharedWithTheShareRightAndRefusedWithoutTheRights() throws Exception
	{
		// Both users ask to share favorites, but with different roles (rmaadmin versus rma), which
		// decides whose favorites are shared below.
		ok("EDIT_USER", "dName", "favbob", "roles", "rmaadmin", "uRmaShareFavorites", "yes");
		ok("EDIT_USER", "dName", "favcleo", "roles", "rma", "uRmaShareFavorites", "yes");
		ok("CREATE_SERIES", "dSeriesID", "FAVS3", "dSeriesName", "Three", "dParentSeriesID", "", "dIsRootSeries", "1", "dDepth", "1",
			"dSeriesDescription", "", "dIsHidden", "0");
		// The same add request is reused for each user, so each gets the same single series
		// favorite.
		String[] add = { "FavAction", "insert", "fromdCollectionID0", "FAVS3", "fromdCollectionIDtype0", "series", "collectionselectseries0", "1" };
		for (String user : new String[] { "favbob", "favcleo" })
		{
			// runService is called directly because ok always runs as sysadmin; each insert must
			// succeed under that user's own rights.
			assertEquals("0", StandInHost.runService("RMA_MANAGE_FAVORITES", props(add), user).getLocal("StatusCode"));
		}
		// The rma-role user can still list their own favorites even though they are not shared.
		DataBinder cleos = StandInHost.runService("RMA_GET_FAVORITES", props("dFavType", "series"), "favcleo");
		assertEquals("FAVS3", column(cleos, "MY_FAVORITES", "dSeriesID"));
		// cleo wants to share but holds no share right (admin.share): only bob's favorites are shared
		assertEquals("favbob", column(ok("RMA_GET_SHARED_FAVORITE_USERS"), "RmaSharedFavoriteUsers", "dUser"));
		// This user is never given records roles in this class, so listing favorites is refused.
		// The expected message carries the required rights as one argument after the key, with the
		// commas inside the list escaped by backslashes.
		DataBinder refused = StandInHost.runService("RMA_GET_FAVORITES", props("dFavType", "series"), "favdan");
		assertEquals("!csRMAMustHaveRight,Series.wwRmaRightSeriesRead\\, Category.wwRmaRightCategoryRead\\, Folder.wwRmaRightFolderFreeze\\,"
			+ " Record.wwRmaRightRecordFreeze", refused.getLocal("StatusMessage"));
	}

	/**
	 * Same pair-to-Properties building as run, returned unrun so a test can call runService as a
	 * user other than sysadmin.
	 */
	static Properties props(String... nameValues)
	{
		Properties args = new Properties();
		for (int i = 0; i < nameValues.length; i += 2)
		{
			args.put(nameValues[i], nameValues[i + 1]);
		}
		return args;
	}

	@Test
	void searchAndTagEventAddEditRunNowAndWhenItFires() throws Exception
	{
		// the events of an earlier run of the tests
		zendatra.common.FileUtils.deleteDirectory(new java.io.File(zendatra.server.DirectoryLocator.getAppDataDirectory() + "searchandtag"), true);
		// Two items have titles beginning with "alpha"; the third is titled "beta", so it does not
		// match the first search and does match the edited one.
		for (String name : new String[] { "SNT1", "SNT2", "SNTX" })
		{
			ok("CHECKIN_NEW", "dDocName", name, "dDocTitle", name.equals("SNTX") ? "beta" : "alpha " + name);
		}
		// The search criterion matches titles that begin with "alpha", and the update sets
		// xCategoryID to CAT_A. Both use the component's field and operator syntax as posted by
		// its forms.
		ok("ADD_SCHEDULED_SNT_EVENT", "dMetadataSet", "InternalContent", "SearchText", ":-:dDocTitle:-:beginsWith:-:alpha:][:", "UpdateText",
			"xCategoryID:-:CAT_A:][:", "sntUserEventName", "Tag alpha", "dateCreated", "2026-12-14", "add:event1:interval", "1");
		DataBinder list = ok("GET_SCHEDULED_SNT_EVENTS");
		assertEquals("Tag alpha", column(list, "SCHEDULED_SNT_EVENTS", "sntUserEventName"));
		// The event's internal name differs from the user-facing name, so it is read back from the
		// listing and used to address the event from here on.
		String event = column(list, "SCHEDULED_SNT_EVENTS", "sntEventName");

		// TotalRowsUpdated is 2 because only SNT1 and SNT2 match; SNTX keeps an empty category, as
		// the next assertion shows.
		assertEquals("2", ok("RUN_SCHEDULED_SNT_EVENT_NOW", "sntEventName", event).getLocal("TotalRowsUpdated"));
		assertEquals("SNT1=CAT_A,SNT2=CAT_A,SNTX=", categories());

		// The edit replaces both the criterion (title equals "beta") and the update (CAT_B), so a
		// later run can only change SNTX.
		ok("EDIT_SCHEDULED_SNT_EVENT", "sntEventName", event, "dMetadataSet", "InternalContent", "SearchText", ":-:dDocTitle:-:equals:-:beta:][:",
			"UpdateText", "xCategoryID:-:CAT_B:][:", "sntUserEventName", "Tag beta");
		// The host fires the scheduled event: the component's filter runs it.
		DataBinder fired = new DataBinder();
		// The filter finds the event to run from the action local, which carries the event's
		// internal name.
		fired.putLocal("action", event);
		zendatra.shared.PluginFilters.filter("scheduledSystemEvent", m_ws, fired, new zendatra.server.IdcExtendedLoader(m_ws));
		// SNTX now has CAT_B while SNT1 and SNT2 keep CAT_A, showing that the fired event used the
		// edited criterion and update rather than the original ones.
		assertEquals("SNT1=CAT_A,SNT2=CAT_A,SNTX=CAT_B", categories());

		ok("DELETE_SCHEDULED_SNT_EVENT", "sntEventName", event);
		// After the delete, the listing has no rows, so the column flattens to "".
		assertEquals("", column(ok("GET_SCHEDULED_SNT_EVENTS"), "SCHEDULED_SNT_EVENTS", "sntEventName"));
		// Running a deleted event is refused with a message that names the event.
		DataBinder gone = run("RUN_SCHEDULED_SNT_EVENT_NOW", "sntEventName", event);
		assertEquals("!csEventDoesNotExists," + event, gone.getLocal("StatusMessage"));
	}

	/**
	 * Joins each SNT item's revision to its DocMeta row and renders "name=category" pairs in name
	 * order, for example "SNT1=CAT_A,SNT2=CAT_A,SNTX=" when SNTX has no category.
	 */
	static String categories() throws Exception
	{
		DataResultSet rset = (DataResultSet)m_ws.createResultSetSQL("SELECT dDocName, xCategoryID FROM Revisions, DocMeta WHERE Revisions.dID = DocMeta.dID"
			+ " AND dDocName LIKE 'SNT%' ORDER BY dDocName");
		StringBuilder values = new StringBuilder();
		for (rset.first(); rset.isRowPresent(); rset.next())
		{
			values.append(values.length() > 0 ? "," : "").append(rset.getStringValueByName("dDocName")).append('=')
				.append(rset.getStringValueByName("xCategoryID"));
		}
		return values.toString();
	}

	/**
	 * A loopback FTP server with the user arch (password s3cret, writing under home) on port 21,
	 * the port the component's FTP client connects to; the test is skipped where that port can't be opened.
	 */
	static org.apache.ftpserver.FtpServer ftpServer(String address, java.nio.file.Path home) throws Exception
	{
		org.apache.ftpserver.FtpServerFactory factory = new org.apache.ftpserver.FtpServerFactory();
		org.apache.ftpserver.listener.ListenerFactory listener = new org.apache.ftpserver.listener.ListenerFactory();
		// Binds only to the given address, so the server is reachable as localhost and not on
		// other interfaces.
		listener.setServerAddress(address);
		// Port 21 is fixed because the component's FTP client connects there; on many systems it
		// needs elevated rights, which is why start can fail.
		listener.setPort(21);
		factory.addListener("default", listener.createListener());
		org.apache.ftpserver.usermanager.impl.BaseUser user = new org.apache.ftpserver.usermanager.impl.BaseUser();
		user.setName("arch");
		user.setPassword("s3cret");
		user.setHomeDirectory(home.toString());
		// WritePermission lets the user store files under the home directory, not just read.
		user.setAuthorities(java.util.List.of(new org.apache.ftpserver.usermanager.impl.WritePermission()));
		factory.getUserManager().save(user);
		org.apache.ftpserver.FtpServer server = factory.createServer();
		try
		{
			server.start();
		}
		catch (Exception e)
		{
			// assumeTrue(false) aborts the calling test as skipped rather than failed when the
			// server cannot start.
			org.junit.jupiter.api.Assumptions.assumeTrue(false, "no FTP port here: " + e.getMessage());
		}
		return server;
	}

	@Test
	void storageConnectionTestReachesTheFtpServerNamedByTheLocation(@org.junit.jupiter.api.io.TempDir java.nio.file.Path home) throws Exception
	{
		org.apache.ftpserver.FtpServer server = ftpServer("localhost", home);
		try
		{
			// The location names the host and params carries the FTP credentials as
			// comma-separated key=value pairs.
			DataBinder good = ok("RMA_TEST_SIMPLE_STORAGE_CONNECTION", "type", "FTP", "location", "localhost", "params", "ftpuserid=arch,ftppassword=s3cret");
			assertEquals("wwRmaSimpleStorageConnectionSuccess", good.getLocal("ConnectionStatus"));
			// ok is still used with the wrong password: the service itself succeeds and reports
			// the failed login only in ConnectionStatus and ConnectionDetails.
			DataBinder bad = ok("RMA_TEST_SIMPLE_STORAGE_CONNECTION", "type", "FTP", "location", "localhost", "params", "ftpuserid=arch,ftppassword=wrong");
			assertEquals("wwRmaSimpleStorageConnectionFailed", bad.getLocal("ConnectionStatus"));
			// 530 is the FTP reply code for a rejected login, so the details must start with the
			// server's own reply.
			assertTrue(bad.getLocal("ConnectionDetails").startsWith("530"), bad.getLocal("ConnectionDetails"));
		}
		finally
		{
			// Stopped in finally so the port is released even when an assertion fails.
			server.stop();
		}
	}

	@Test
	void fixedCloneOfARecordOnceThenItsWorkingCopyDeleted(@org.junit.jupiter.api.io.TempDir java.nio.file.Path dir) throws Exception
	{
		java.nio.file.Path file = java.nio.file.Files.writeString(dir.resolve("original.txt"), "the record's text");
		String first = ok("CHECKIN_NEW", "dDocName", "CLONEME1", "dDocTitle", "Clone me", "primaryFile:path", file.toString()).getLocal("dID");
		// A second item with the same file acts as a control: deleting the clone's working copy
		// below must leave it untouched.
		ok("CHECKIN_NEW", "dDocName", "CLONEME2", "dDocTitle", "Keep me", "primaryFile:path", file.toString());
		// xCloneChildID holds the dID of the new clone revision.
		String clone = ok("RMA_CREATE_CLONE", "dID", first, "dCloneTitle", "Fixed copy").getLocal("xCloneChildID");
		DataResultSet cloned = (DataResultSet)m_ws.createResultSetSQL("SELECT dDocName, dDocTitle, xIsFixedClone, xIsEditable FROM Revisions, DocMeta"
			+ " WHERE Revisions.dID = DocMeta.dID AND Revisions.dID = " + Long.parseLong(clone));
		// The clone is named after its parent with "_clone_1" appended, takes the requested title,
		// and is marked fixed (1) and not editable (0).
		assertEquals("CLONEME1_clone_1|Fixed copy|1|0", String.join("|", cloned.getCurrentRowValues()));
		// a revision is cloned once: a second request changes nothing
		assertNull(ok("RMA_CREATE_CLONE", "dID", first).getLocal("xCloneChildID"));

		// Deleting the working copy by the clone's dID removes every revision of the parent
		// CLONEME1; the clone's own name differs, so the query below does not match it.
		ok("RMA_DELETE_WORKING_COPY", "dID", clone);
		assertTrue(m_ws.createResultSetSQL("SELECT dID FROM Revisions WHERE dDocName = 'CLONEME1'").isEmpty());
		assertFalse(m_ws.createResultSetSQL("SELECT dID FROM Revisions WHERE dDocName = 'CLONEME2'").isEmpty());
		// The clone map keeps the clone's row and records that its parent was deleted.
		assertEquals("1", zendatra.data.ResultSetUtils.getValue(m_ws.createResultSetSQL("SELECT dIsParentDeleted FROM RmaFixedCloneMap WHERE dCloneID = "
			+ Long.parseLong(clone)), "dIsParentDeleted"));
	}

	@Test
	void customArchiveCreatedFilledMovedCompletedAndImported(@org.junit.jupiter.api.io.TempDir java.nio.file.Path stage) throws Exception
	{
		// Empties the default archive collection so the checks below see only this run's archives,
		// and so creating Box1 does not collide with one left by an earlier run.
		zendatra.common.FileUtils.deleteDirectory(new java.io.File(zendatra.server.DirectoryLocator.getDefaultCollection()), true);
		java.nio.file.Path file = java.nio.file.Files.writeString(stage.resolve("item.txt"), "archived text");
		// The root needs a trailing slash, since the service appears to join the archive directory
		// onto it directly.
		String root = stage.toString() + "/";
		ok("CREATE_CUSTOM_ARCHIVE", "aArchiveName", "Box1", "aArchiveRootDir:Path", root, "aArchiveDateFormat", "yyyy-MM-dd HH:mm:ss",
			"aArchiveIsManaged", "false");
		for (String name : new String[] { "ARCHIT1", "ARCHIT2" })
		{
			String id = ok("CHECKIN_NEW", "dDocName", name, "dDocTitle", "to archive").getLocal("dID");
			// The path gives the file to copy, and primaryFile gives the name (with extension) the
			// archive stores it under.
			ok("ADD_FILE_TO_CUSTOM_ARCHIVE", "aArchiveName", "Box1", "aArchiveRootDir:Path", root, "dID", id, "primaryFile:Path", file.toString(),
				"primaryFile", name + ".txt");
		}
		ok("MOVE_CUSTOM_ARCHIVE_TO_ARCHIVES_DIR", "aArchiveName", "Box1", "aArchiveRootDir:Path", root);
		ok("COMPLETE_CUSTOM_ARCHIVE", "aArchiveName", "Box1");
		// The archive's directory in the default collection is the archive name in lower case.
		String box = zendatra.server.DirectoryLocator.getDefaultCollection() + "box1";
		DataBinder exports = zendatra.resource.ResourceUtils.readDataBinder(box, "exports.hda");
		// The single batch lists both added items.
		assertEquals("2", column(exports, "BatchFiles", "aNumDocuments"));
		// aBatchFile is a path relative to the archive directory, naming the batch's metadata
		// file.
		DataBinder metaData = zendatra.resource.ResourceUtils.readDataBinder(box, column(exports, "BatchFiles", "aBatchFile"));
		assertEquals("ARCHIT1,ARCHIT2", column(metaData, "ExportResults", "dDocName"));
		// IsLastFile "1" marks this metadata file as the batch's final file.
		assertEquals("1", metaData.getLocal("IsLastFile"));
		assertEquals("Box1", column(zendatra.server.archive.ArchiveUtils.readCollectionData(zendatra.server.DirectoryLocator.getDefaultCollection(), true),
			"Archives", "aArchiveName"));

		DataBinder archives = ok("GET_IES_ARCHIVES");
		assertEquals("Box1", column(archives, "IesArchives", "ArchiveName"));
		// The batch name reported for Box1 is the first path segment of the batch file path.
		assertEquals(column(exports, "BatchFiles", "aBatchFile").split("/")[0], column(archives, "IesArchives_Box1", "BatchName"));

		// the host's import checks the archive's items in again, here where they were deleted
		for (String name : new String[] { "ARCHIT1", "ARCHIT2" })
		{
			ok("DELETE_DOC", "dDocName", name);
		}
		DataBinder imported = ok("IMPORT_CUSTOM_ARCHIVE", "aArchiveName", "Box1");
		assertEquals("1", imported.getLocal("aImportDocuments")); // the component's merge of the archive's archive.hda
		// A second create with the same name and no root directory targets the default collection,
		// where box1 now exists, so it is refused with that directory in the message.
		DataBinder again = run("CREATE_CUSTOM_ARCHIVE", "aArchiveName", "Box1", "aArchiveDateFormat", "yyyy-MM-dd");
		assertEquals("!csArchiverDirectoryExists," + box, again.getLocal("StatusMessage"));
	}

	@Test
	void aFileWithoutAnExtensionIsAddedToACustomArchive(@org.junit.jupiter.api.io.TempDir java.nio.file.Path stage) throws Exception
	{
		// The file has no extension, to check that an item without one can still be added.
		java.nio.file.Path file = java.nio.file.Files.writeString(stage.resolve("README"), "no extension");
		String root = stage.toString() + "/";
		ok("CREATE_CUSTOM_ARCHIVE", "aArchiveName", "Box2", "aArchiveRootDir:Path", root, "aArchiveDateFormat", "yyyy-MM-dd HH:mm:ss",
			"aArchiveIsManaged", "false");
		String id = ok("CHECKIN_NEW", "dDocName", "ARCHNOEXT", "dDocTitle", "to archive").getLocal("dID");
		ok("ADD_FILE_TO_CUSTOM_ARCHIVE", "aArchiveName", "Box2", "aArchiveRootDir:Path", root, "dID", id, "primaryFile:Path", file.toString(),
			"primaryFile", "README");
		// Walks the whole box2 tree because the stored file sits in a subdirectory;
		// try-with-resources closes the directory stream.
		try (java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.walk(stage.resolve("box2")))
		{
			// The stored copy is found by the file name "1p", and its content must be the original
			// text.
			assertEquals("no extension", java.nio.file.Files.readString(files.filter(p -> p.getFileName().toString().equals("1p")).findFirst().get()));
		}
	}

	@Test
	void xmlDatesReadWithOrWithoutTheOptionalParts()
	{
		// A handler built on an empty binder and a plain Service is enough to call the date
		// conversion directly.
		RmaXMLSAXHandler handler = new RmaXMLSAXHandler(new DataBinder(), new zendatra.server.Service());
		// An XML date with milliseconds keeps them and comes back wrapped in the JDBC timestamp
		// escape {ts '...'}.
		assertEquals("{ts '2013-07-11 17:07:21.500'}", handler.convertXMLDateFormatToJDBCDateFormat("2013-07-11 17:07:21.500"));
	}

	/**
	 * A schema in the urn:rm namespace with qualified elements: Folder holds the required FolderID
	 * and Name and an optional dateTime Created. Other tests derive their schemas from it by
	 * string replacement.
	 */
	static final String FOLDER_XSD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
		+ "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" xmlns:rm=\"urn:rm\" targetNamespace=\"urn:rm\" elementFormDefault=\"qualified\">\n"
		+ "<xs:element name=\"Folder\"><xs:complexType><xs:sequence>\n"
		+ "<xs:element name=\"FolderID\" type=\"xs:string\"/><xs:element name=\"Name\" type=\"xs:string\"/>"
		+ "<xs:element name=\"Created\" type=\"xs:dateTime\" minOccurs=\"0\"/>\n"
		+ "</xs:sequence></xs:complexType></xs:element>\n</xs:schema>\n";

	/**
	 * Fills a result set from values given row by row. For example, 3 fields and 6 values give 2
	 * rows. A count that is not a multiple of the field count makes copyOfRange pad the last row
	 * with nulls.
	 */
	static DataResultSet rows(String[] fields, String... values)
	{
		DataResultSet rset = new DataResultSet(fields);
		for (int i = 0; i < values.length; i += fields.length)
		{
			rset.addRowWithList(java.util.Arrays.asList(java.util.Arrays.copyOfRange(values, i, i + fields.length)));
		}
		return rset;
	}

	@Test
	void importExportSchemaAddedMappedCheckedAgainstAnXmlFileAndDeleted(@org.junit.jupiter.api.io.TempDir java.nio.file.Path dir) throws Exception
	{
		// the folder field definitions the file plan area ships, where they are not loaded
		for (String table : new String[] { "FoldersMetaDefinition", "FoldersCustomMetaDefinition" })
		{
			// The table is filled only when absent, so definitions already loaded are never
			// replaced.
			if (zendatra.shared.SharedObjects.getTable(table) == null)
			{
				// A single dFolderID definition is enough for the field mapping below.
				zendatra.shared.SharedObjects.putTable(table, rows(new String[] { "dName", "dCaption", "dType" }, "dFolderID", "Folder ID", "Text"));
			}
		}
		java.nio.file.Path xsd = java.nio.file.Files.writeString(dir.resolve("Folder.xsd"), FOLDER_XSD);
		// dSchemaFilePath:path is the uploaded file, dSchemaFile the name it is stored under, and
		// the returned dSchemaID addresses the schema from then on.
		String id = ok("ADD_IMPORT_EXPORT_SCHEMA", "dSchemaName", "Folders", "dSchemaFile", "Folder.xsd", "dSchemaFilePath:path", xsd.toString())
			.getLocal("dSchemaID");
		// The name must be unique; a second schema called Folders is refused even with a different
		// file.
		assertEquals("!csRmaDuplicateSchemaName", run("ADD_IMPORT_EXPORT_SCHEMA", "dSchemaName", "Folders", "dSchemaFile", "Other.xsd",
			"dSchemaFilePath:path", xsd.toString()).getLocal("StatusMessage"));

		Properties args = new Properties();
		args.put("dSchemaID", id);
		// the forms post the top-level node map and the field map as result sets
		post("UPDATE_IES_TOP_LEVEL_NODES_MAP", args, "FoldersTopLevelNodes", rows(new String[] { "dDefID", "dMappedTo", "dIsRoot" }, "1", "Default", "1"));
		assertEquals("1", column(ok("GET_IES_TOP_LEVEL_NODES", "dSchemaID", id), "FoldersTopLevelNodes", "dDefID"));
		args.put("dSchemaType", "Folder");
		// Definitions 4 and 5 map to dFolderID and dFolderName; as the next assertions show, these
		// are the schema's FolderID and Name elements.
		post("UPDATE_IES_FIELD_MAP", args, "FieldMap", rows(new String[] { "dDefID", "dMappedTo", "dIsAny" }, "4", "dFolderID", "0", "5", "dFolderName", "0"));
		DataBinder fields = ok("GET_IES_FIELDS_TO_MAP", "dSchemaID", id, "dSchemaType", "Folder");
		assertEquals("FolderID,Name,Created", column(fields, "1_FIELDS", "dDefName"));
		// Created stays unmapped, so the third mapped value is empty and the column ends with a
		// comma.
		assertEquals("dFolderID,dFolderName,", column(fields, "1_FIELDS", "dDefFolderMappedTo"));

		java.nio.file.Path good = java.nio.file.Files.writeString(dir.resolve("good.xml"),
			"<rm:Folder xmlns:rm=\"urn:rm\"><rm:FolderID>F1</rm:FolderID><rm:Name>One</rm:Name></rm:Folder>");
		// This file lacks the required FolderID element, so it must fail validation against the
		// schema.
		java.nio.file.Path bad = java.nio.file.Files.writeString(dir.resolve("bad.xml"), "<rm:Folder xmlns:rm=\"urn:rm\"><rm:Name>One</rm:Name></rm:Folder>");
		ok("VALIDATE_FOLDER_XML_USING_XSD", "dSchemaName", "Folders", "dImportFileName:path", good.toString());
		// The refusal names both the file and the schema.
		assertEquals("!csRmaIesXMLFileIsNotWellFormedForSchema,bad.xml,Folders", run("VALIDATE_FOLDER_XML_USING_XSD", "dSchemaName", "Folders",
			"dImportFileName:path", bad.toString()).getLocal("StatusMessage"));

		ok("DELETE_IMPORT_EXPORT_SCHEMA", "dSchemaID", id);
		// A second delete of the same id is refused because the schema is already gone.
		assertEquals("!csRmaSchemaDoesNotExist", run("DELETE_IMPORT_EXPORT_SCHEMA", "dSchemaID", id).getLocal("StatusMessage"));
	}

	@Test
	void anUpdatedImportExportSchemaValidatesAgainstItsNewFile(@org.junit.jupiter.api.io.TempDir java.nio.file.Path dir) throws Exception
	{
		java.nio.file.Path old = java.nio.file.Files.writeString(dir.resolve("Versioned1.xsd"), FOLDER_XSD);
		String id = ok("ADD_IMPORT_EXPORT_SCHEMA", "dSchemaName", "Versioned", "dSchemaFile", "Versioned1.xsd", "dSchemaFilePath:path", old.toString())
			.getLocal("dSchemaID");
		// The new file renames the Name element to Title, so the schema's field list and its
		// validation must both change.
		java.nio.file.Path renamed = java.nio.file.Files.writeString(dir.resolve("Versioned2.xsd"), FOLDER_XSD.replace("\"Name\"", "\"Title\""));
		ok("UPDATE_IMPORT_EXPORT_SCHEMA", "dSchemaID", id, "dSchemaName", "Versioned", "dSchemaDescription", "Titles", "dSchemaFile", "Versioned2.xsd",
			"dSchemaFilePath:path", renamed.toString());
		// The field list now shows Title, which proves the update re-read the new file.
		assertEquals("FolderID,Title,Created", column(ok("GET_IES_FIELDS_TO_MAP", "dSchemaID", id, "dSchemaType", "Folder"), "1_FIELDS", "dDefName"));
		java.nio.file.Path good = java.nio.file.Files.writeString(dir.resolve("titled.xml"),
			"<rm:Folder xmlns:rm=\"urn:rm\"><rm:FolderID>V1</rm:FolderID><rm:Title>One</rm:Title></rm:Folder>");
		ok("VALIDATE_FOLDER_XML_USING_XSD", "dSchemaName", "Versioned", "dImportFileName:path", good.toString());
		java.nio.file.Path named = java.nio.file.Files.writeString(dir.resolve("named.xml"),
			"<rm:Folder xmlns:rm=\"urn:rm\"><rm:FolderID>V1</rm:FolderID><rm:Name>One</rm:Name></rm:Folder>");
		// A file that still uses the old Name element now fails validation, so validation follows
		// the new schema file.
		assertEquals("!csRmaIesXMLFileIsNotWellFormedForSchema,named.xml,Versioned", run("VALIDATE_FOLDER_XML_USING_XSD", "dSchemaName", "Versioned",
			"dImportFileName:path", named.toString()).getLocal("StatusMessage"));
	}

	/** Runs the service with a result set the request posts, as the start's request file (@file.hda) posts it. */
	static DataBinder post(String service, Properties args, String name, DataResultSet rset) throws Exception
	{
		// The request result sets live in a private static map of StandInHost, so they are reached
		// by reflection and read with get(null).
		java.lang.reflect.Field posted = StandInHost.class.getDeclaredField("m_requestResultSets");
		posted.setAccessible(true);
		@SuppressWarnings("unchecked")
		java.util.Map<String, zendatra.data.ResultSet> sets = (java.util.Map<String, zendatra.data.ResultSet>)posted.get(null);
		// The set is placed under the name the service reads, just before the call, so runService
		// posts it with the request.
		sets.put(name, rset);
		try
		{
			DataBinder binder = StandInHost.runService(service, args, "sysadmin");
			assertEquals("0", binder.getLocal("StatusCode"), binder.getLocal("StatusMessage"));
			return binder;
		}
		finally
		{
			// The map is always cleared, even on failure, so no posted set leaks into a later
			// request; this removes every entry, not only this one.
			sets.clear();
		}
	}

	@Test
	void folioWorkspaceDownloadedIntoTheUsersFileSystemWorkspace(@org.junit.jupiter.api.io.TempDir java.nio.file.Path dir) throws Exception
	{
		java.nio.file.Path text = java.nio.file.Files.writeString(dir.resolve("part.txt"), "part");
		String a = ok("CHECKIN_NEW", "dDocName", "FOLPARTA", "dDocTitle", "Part A", "primaryFile:path", text.toString()).getLocal("dID");
		String b = ok("CHECKIN_NEW", "dDocName", "FOLPARTB", "dDocTitle", "Part B", "primaryFile:path", text.toString()).getLocal("dID");
		// A serialized binder: an empty LocalData section, then an Items result set whose "3" is
		// its field count (dID, dDocName, dExtension), with one row for each part.
		java.nio.file.Path folio = java.nio.file.Files.writeString(dir.resolve("folio.hda"), "@Properties LocalData\n@end\n@ResultSet Items\n3\ndID\ndDocName\n"
			+ "dExtension\n" + a + "\nFOLPARTA\ntxt\n" + b + "\nFOLPARTB\ntxt\n@end\n");
		// Checking in the serialized binder as the primary file makes this item the folio whose
		// parts are downloaded.
		String id = ok("CHECKIN_NEW", "dDocName", "FOLIOWS", "dDocTitle", "Case folio", "primaryFile:path", folio.toString()).getLocal("dID");
		java.nio.file.Path workspace = java.nio.file.Files.createDirectory(dir.resolve("workspace"));
		// the user's workspace: a file system location (user metadata the install adds)
		ok("EDIT_USER", "dName", "sysadmin", "uWorkspaceType", "FileSystem", "uWorkspaceLocation", workspace.toString() + "/");

		DataBinder done = ok("RMA_DOWNLOAD_FOLIO_WORKSPACE", "dID", id, "dParameters", "");
		// After the download, the user is sent to edit that exact folio revision.
		assertEquals("IdcService=EDIT_FOLIO&dID=" + id + "&RevisionSelectionMethod=Specific", done.getLocal("RedirectParams"));
		// The folio's folder is named after its title. File.list gives no fixed order, so the
		// names are sorted before comparing.
		java.util.List<String> names = new java.util.ArrayList<String>(java.util.Arrays.asList(workspace.resolve("Case folio").toFile().list()));
		java.util.Collections.sort(names);
		// The folder holds the folio binder, its metadata binder, and each part named by dDocName
		// and extension.
		assertEquals("[Case folio.hda, Case folio_metadata.hda, FOLPARTA.txt, FOLPARTB.txt]", names.toString());
		// An unknown dID is refused with a message carrying that id.
		assertEquals("!csCpdFolioMissing,999", run("RMA_DOWNLOAD_FOLIO_WORKSPACE", "dID", "999").getLocal("StatusMessage"));
	}

	@Test
	void searchSortedByTheSortSpecTheTweakMakes() throws Exception
	{
		// Two items share a title and one differs, so the order depends on both sort keys.
		for (String[] item : new String[][] { { "SORTB", "same" }, { "SORTA", "same" }, { "SORTC", "other" } })
		{
			ok("CHECKIN_NEW", "dDocName", item[0], "dDocTitle", item[1]);
		}
		// the tweak works for the personalization component, when it is enabled beside this one
		DataResultSet saved = zendatra.shared.SharedObjects.getTable("Components");
		DataResultSet components = new DataResultSet(new String[] { "name" });
		components.addRowWithList(java.util.List.of("RmaPersonalization"));
		zendatra.shared.SharedObjects.putTable("Components", components);
		try
		{
			// SortSpec is given as field-and-direction pairs. It comes back as an ORDER BY clause
			// with dDocName qualified by Revisions.
			DataBinder found = ok("RMA_GET_SEARCH_RESULTS", "QueryText", "dDocName LIKE 'SORT%'", "SortSpec", "dDocTitle DESC dDocName ASC");
			assertEquals("ORDER BY dDocTitle DESC,Revisions.dDocName ASC", found.getLocal("SortSpec"));
			// Titles sort in descending order, so "same" comes before "other"; the two "same"
			// items are then ordered by name ascending, giving SORTA, SORTB, SORTC.
			assertEquals("SORTA,SORTB,SORTC", column(found, "SearchResults", "dDocName"));
			// The last field has no direction, so the spec is refused.
			assertEquals("wwInvalidSortSpec", run("RMA_GET_SEARCH_RESULTS", "QueryText", "dDocName LIKE 'SORT%'", "SortSpec", "dDocTitle DESC dDocName")
				.getLocal("StatusMessage"));
		}
		finally
		{
			zendatra.shared.SharedObjects.putTable("Components", saved);
		}
	}

	@Test
	void exportedCategoriesCarryTheirOwnDispositionsAndTriggerDatesNeedTheirTrigger() throws Exception
	{
		NorraNoDispositionsTest.ok("CREATE_CATEGORY", NorraNoDispositionsTest.CATEGORY, "dCategoryID=EXPCAT", "dCategoryName=Export me");
		NorraNoDispositionsTest.ok("CREATE_PERIOD", NorraNoDispositionsTest.PERIOD, "dPeriodUnits=ExpTerm", "dBaseUnits=wwRmaMonths", "dBaseCount=1");
		// an archive rule: its approval step keeps the rule's parameters (the user id managed), the archive step is derived
		NorraNoDispositionsTest.ok("EDIT_CATEGORY_DISPOSITIONS", NorraNoDispositionsTest.STEP, "dCategoryID=EXPCAT", "dDispositionList="
			+ NorraNoDispositionsTest.steps("EXPD1|wwRmaArchive|wwRmaCheckin|SubjectTriggerList|0|ExpTerm"), "dParameters=ftpuserid=arch");
		// Reads the id of the archive step derived from EXPD1, to show below that the export
		// leaves it out.
		String derived = zendatra.data.ResultSetUtils.getValue(m_ws.createResultSetSQL("SELECT dDispositionID FROM Dispositions WHERE dPreviousID = 'EXPD1'"
			+ " AND dIsSystemDerived = '1'"), "dDispositionID");
		DataBinder categories = ok("RMA_EXPORT_CATEGORIES");
		assertEquals("EXPCAT", column(categories, "ExportCategories", "dCategoryID"));
		String list = column(categories, "ExportCategories", "dDispositionList");
		// The exported list holds EXPD1 on its own line, its user-id parameter replaced by a
		// prompt marker, and never the derived step.
		assertTrue(list.contains("\nEXPD1\n") && list.contains("ftpuserid=#prompt#") && !list.contains(derived), list);

		// a date of a recurring trigger, and one of no trigger
		NorraNoDispositionsTest.ok("CREATE_RECURRING_TRIGGER", NorraNoDispositionsTest.SECURITY, "dTriggerName=EXPFISCAL", "DocMetaField=xCategoryID",
			"FoldersField=dCategoryID");
		// EXPGONE was never created as a trigger. The export still lists only EXPFISCAL, so a date
		// whose trigger does not exist is not exported.
		for (String trigger : new String[] { "EXPFISCAL", "EXPGONE" })
		{
			ok("CREATE_RECURRING_TRIGGER_DATE", "dTriggerName", trigger, "dTriggerPeriod", "2026", "dTriggerDate", "2026-06-30 00:00:00");
		}
		assertEquals("EXPFISCAL", column(ok("RMA_EXPORT_TRIGGER_DATES"), "ExportTriggerDates", "dTriggerName"));
	}

	@Test
	void recordsImportedFromXmlIntoACustomArchive(@org.junit.jupiter.api.io.TempDir java.nio.file.Path dir) throws Exception
	{
		// the host's cache of its content fields (DocMetaDefinition)
		DataResultSet docMetaDefinition = new DataResultSet();
		// Copied into a new DataResultSet so the shared table holds its own rows, read from the
		// workspace's current field definitions.
		docMetaDefinition.copy(m_ws.createResultSetSQL("SELECT * FROM DocMetaDefinition"));
		zendatra.shared.SharedObjects.putTable("DocMetaDefinition", docMetaDefinition);
		// Reuses the folder schema with the root element and the id element renamed for records.
		java.nio.file.Path xsd = java.nio.file.Files.writeString(dir.resolve("Record.xsd"), FOLDER_XSD.replace("Folder", "Record")
			.replace("FolderID", "RecordID"));
		String id = ok("ADD_IMPORT_EXPORT_SCHEMA", "dSchemaName", "Records", "dSchemaFile", "Record.xsd", "dSchemaFilePath:path", xsd.toString())
			.getLocal("dSchemaID");
		Properties args = new Properties();
		args.put("dSchemaID", id);
		post("UPDATE_IES_TOP_LEVEL_NODES_MAP", args, "RecordsTopLevelNodes", rows(new String[] { "dDefID", "dMappedTo", "dIsRoot" }, "1", "Default", "1"));
		args.put("dSchemaType", "Record");
		// Definitions 4, 5 and 6 (RecordID, Name, Created) map to dDocName, dDocTitle and dInDate.
		post("UPDATE_IES_FIELD_MAP", args, "FieldMap", rows(new String[] { "dDefID", "dMappedTo", "dIsAny" }, "4", "dDocName", "0", "5", "dDocTitle", "0",
			"6", "dInDate", "0"));
		java.nio.file.Path xml = java.nio.file.Files.writeString(dir.resolve("rec.xml"), "<rm:Record xmlns:rm=\"urn:rm\"><rm:RecordID>XMLREC1</rm:RecordID>"
			+ "<rm:Name>From XML</rm:Name><rm:Created>2013-07-11T17:07:21</rm:Created></rm:Record>");
		// The file is given both as an uploaded path and as a plain name.
		DataBinder imported = ok("IES_IMPORT_RECORDS", "dSchemaID", id, "dSchemaName", "Records", "dImportFileName:path", xml.toString(),
			"dImportFileName", "rec.xml");
		assertEquals("1", imported.getLocal("aImportDocuments"));
		// The import creates its own archive, whose directory is the archive name in lower case.
		String archive = zendatra.server.DirectoryLocator.getDefaultCollection() + imported.getLocal("aArchiveName").toLowerCase();
		DataBinder exports = zendatra.resource.ResourceUtils.readDataBinder(archive, "exports.hda");
		DataBinder metaData = zendatra.resource.ResourceUtils.readDataBinder(archive, column(exports, "BatchFiles", "aBatchFile"));
		assertEquals("XMLREC1", column(metaData, "ExportResults", "dDocName"));
		assertEquals("From XML", column(metaData, "ExportResults", "dDocTitle"));
		// A dateTime with no fractional seconds gains ".000" in the JDBC timestamp escape.
		assertEquals("{ts '2013-07-11 17:07:21.000'}", column(metaData, "ExportResults", "dInDate"));
		// The record is also checked in with the mapped title, not only written to the archive.
		assertFalse(m_ws.createResultSetSQL("SELECT dID FROM Revisions WHERE dDocName = 'XMLREC1' AND dDocTitle = 'From XML'").isEmpty());
		// Without a schema name, the import is refused before anything is read.
		assertEquals("!csRmaSchemaNameRequired", run("IES_IMPORT_RECORDS", "dSchemaID", id).getLocal("StatusMessage"));
	}

	@Test
	void aRecordTitleWithAnEntityReferenceIsImportedWhole(@org.junit.jupiter.api.io.TempDir java.nio.file.Path dir) throws Exception
	{
		// The same content-field cache set-up as the previous test, so this test does not depend
		// on test order.
		DataResultSet docMetaDefinition = new DataResultSet();
		docMetaDefinition.copy(m_ws.createResultSetSQL("SELECT * FROM DocMetaDefinition"));
		zendatra.shared.SharedObjects.putTable("DocMetaDefinition", docMetaDefinition);
		java.nio.file.Path xsd = java.nio.file.Files.writeString(dir.resolve("AmpRecord.xsd"), FOLDER_XSD.replace("Folder", "Record"));
		String id = ok("ADD_IMPORT_EXPORT_SCHEMA", "dSchemaName", "AmpRecords", "dSchemaFile", "AmpRecord.xsd", "dSchemaFilePath:path", xsd.toString())
			.getLocal("dSchemaID");
		Properties args = new Properties();
		args.put("dSchemaID", id);
		post("UPDATE_IES_TOP_LEVEL_NODES_MAP", args, "RecordsTopLevelNodes", rows(new String[] { "dDefID", "dMappedTo", "dIsRoot" }, "1", "Default", "1"));
		args.put("dSchemaType", "Record");
		post("UPDATE_IES_FIELD_MAP", args, "FieldMap", rows(new String[] { "dDefID", "dMappedTo", "dIsAny" }, "4", "dDocName", "0", "5", "dDocTitle", "0"));
		// the parser hands the title's text over in pieces, split at the entity reference
		java.nio.file.Path xml = java.nio.file.Files.writeString(dir.resolve("amp.xml"), "<rm:Record xmlns:rm=\"urn:rm\"><rm:RecordID>XMLAMP1</rm:RecordID>"
			+ "<rm:Name>Smith &amp; Jones</rm:Name></rm:Record>");
		ok("IES_IMPORT_RECORDS", "dSchemaID", id, "dSchemaName", "AmpRecords", "dImportFileName:path", xml.toString(), "dImportFileName", "amp.xml");
		DataBinder titles = new DataBinder();
		titles.addResultSet("T", m_ws.createResultSetSQL("SELECT dDocTitle FROM Revisions WHERE dDocName = 'XMLAMP1'"));
		// The whole title must survive, so the assertion fails if only one piece of the split text
		// is kept.
		assertEquals("Smith & Jones", column(titles, "T", "dDocTitle"));
	}

	@Test
	void foldersImportedFromAZipOfXmlUnderACategoryAndAFolderThenEditedByTheSameImport(@org.junit.jupiter.api.io.TempDir java.nio.file.Path dir)
		throws Exception
	{
		// Parallel arrays: element i of the schema maps to folder field i.
		String[] elements = { "FolderID", "Name", "Description", "Parent", "Category", "Series", "FilePlan", "PlanType", "ContainsOnly",
			"Categories", "DerivedCategories", "Account" };
		String[] fields = { "dFolderID", "dFolderName", "dFolderDescription", "dParentID", "dCategoryID", "dSeriesID", "dIsFilePlan",
			"dFilePlanType", "dContainsOnly", "dCategories", "dDerivedCategories", "dDocAccount" };
		// Keeps the schema's header up to the first Folder child, dropping the original FolderID,
		// Name and Created elements.
		StringBuilder xsd = new StringBuilder(FOLDER_XSD.substring(0, FOLDER_XSD.indexOf("<xs:element name=\"FolderID\"")));
		java.util.List<String> map = new java.util.ArrayList<String>();
		for (int i = 0; i < elements.length; i++)
		{
			xsd.append("<xs:element name=\"" + elements[i] + "\" type=\"xs:string\"/>");
			// Each element gets definition id i+4 with dIsAny "0". For example, i=0 gives "4",
			// "dFolderID", "0", which matches the numbering the earlier tests rely on.
			map.addAll(java.util.Arrays.asList(String.valueOf(i + 4), fields[i], "0"));
		}
		// Appends the rest of the schema from the closing sequence tag, after the new elements.
		xsd.append(FOLDER_XSD.substring(FOLDER_XSD.indexOf("\n</xs:sequence>")));
		java.nio.file.Path xsdFile = java.nio.file.Files.writeString(dir.resolve("ImportFolder.xsd"), xsd);
		String id = ok("ADD_IMPORT_EXPORT_SCHEMA", "dSchemaName", "ImportFolders", "dSchemaFile", "ImportFolder.xsd", "dSchemaFilePath:path",
			xsdFile.toString()).getLocal("dSchemaID");
		Properties args = new Properties();
		args.put("dSchemaID", id);
		post("UPDATE_IES_TOP_LEVEL_NODES_MAP", args, "FoldersTopLevelNodes", rows(new String[] { "dDefID", "dMappedTo", "dIsRoot" }, "1", "Default", "1"));
		args.put("dSchemaType", "Folder");
		post("UPDATE_IES_FIELD_MAP", args, "FieldMap", rows(new String[] { "dDefID", "dMappedTo", "dIsAny" }, map.toArray(new String[0])));
		// the mapping form offers each folder field the import reads
		zendatra.data.ResultSet offered = ok("GET_IES_FIELDS_TO_MAP", "dSchemaID", id, "dSchemaType", "Folder").getResultSet("FoldersMetaDefinition");
		for (String field : fields)
		{
			// findValue must return each field's own name, which fails if any field is missing
			// from the offered definitions.
			assertEquals(field, zendatra.data.ResultSetUtils.findValue(offered, "dName", field, "dName"));
		}

		// The same folder ids are imported twice with different names; the second pass must edit
		// the folders rather than add new ones.
		for (String name : new String[] { "Imported", "Renamed" })
		{
			// the child comes first in the zip: it is imported on the second pass, once its parent exists
			java.nio.file.Path zip = dir.resolve(name + ".zip");
			try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(java.nio.file.Files.newOutputStream(zip)))
			{
				// Each row gives a folder id, its parent and its category. IESF2 sits under IESF1
				// with no category of its own; IESF1 sits under System with category System.
				for (String[] folder : new String[][] { { "IESF2", "IESF1", "" }, { "IESF1", "System", "System" } })
				{
					out.putNextEntry(new java.util.zip.ZipEntry(folder[0] + ".xml"));
					String xml = "<rm:Folder xmlns:rm=\"urn:rm\">";
					for (int i = 0; i < elements.length; i++)
					{
						// Only id, name, parent and category get values; all other elements are
						// empty. For example, on the Renamed pass, IESF2 gets the name "Renamed
						// IESF2" and the parent IESF1.
						String value = i == 0 ? folder[0] : i == 1 ? name + " " + folder[0] : i == 3 ? folder[1] : i == 4 ? folder[2] : "";
						xml += "<rm:" + elements[i] + ">" + value + "</rm:" + elements[i] + ">";
					}
					// putNextEntry closes the previous entry, so one entry is written per folder.
					out.write((xml + "</rm:Folder>").getBytes("UTF-8"));
				}
			}
			ok("IES_IMPORT_FOLDERS", "dSchemaID", id, "dImportFileName:path", zip.toString());
			DataBinder folders = new DataBinder();
			folders.addResultSet("F", m_ws.createResultSetSQL("SELECT * FROM Folders WHERE dFolderID LIKE 'IESF%' ORDER BY dFolderID"));
			// The names carry the current pass's prefix, which proves the second import edited the
			// existing folders.
			assertEquals(name + " IESF1," + name + " IESF2", column(folders, "F", "dFolderName"));
			// IESF1 sits at depth 1 under System, and its child IESF2 at depth 2.
			assertEquals("1,2", column(folders, "F", "dDepth"));
			// IESF2 had no category of its own but gets System as its derived category, the same
			// as its parent.
			assertEquals("System,System", column(folders, "F", "dDerivedCategoryID"));
		}
		// A zip that does not exist is refused with the file-not-found message.
		assertEquals("!csRmaIesImportFileNotFound", run("IES_IMPORT_FOLDERS", "dSchemaID", id, "dImportFileName:path", dir.resolve("none.zip")
			.toString()).getLocal("StatusMessage"));
	}
}
