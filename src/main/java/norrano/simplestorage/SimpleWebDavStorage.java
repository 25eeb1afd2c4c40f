/*
 * Uploads archive content to WebDAV servers: either each entry of a local zip file unpacked into a
 * folder tree, or one stream stored as a single file. The constructor reads the archive location
 * and an optional separate metadata location from the request binder and derives each server host.
 * Every public upload first builds the credentials and clients through initializeWebDavConnection,
 * then runs its MKCOL, PUT and optional PROPPATCH calls through the checked helper methods, then
 * releases connections. Spaces in every path segment become underscores, so folder names, entry
 * names and stored locations stay consistent. testConnection stands apart and only probes a
 * location with an OPTIONS request.
 */
package norrano.simplestorage;

import zendatra.common.FileUtils;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.ResultSet;
import zendatra.data.Workspace;
import zendatra.resource.ResourceUtils;
import zendatra.server.Service;
import zendatra.shared.SharedObjects;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.httpclient.UsernamePasswordCredentials;

import norrano.RmaEncryption;
import norrano.simplestorage.webdav.SimpleWebDavClient;

/*******************************************************************************
 * Implementation of SimpleStorage interface implementing a WebDAV service
 * provider. Accepts file streams and errors from the Archiving layer / view to
 * store a file.
 *****************************************************************************/
public class SimpleWebDavStorage implements SimpleStorage {

	/**
	 * Request context handed in by the caller; the workspace runs the archive-map query and
	 * insert, the binder supplies locations and tracks temp files, and the service holds a
	 * per-request object cache.
	 */
	private Workspace m_workspace;
	private DataBinder m_binder;
	private Service m_service;

	/**
	 * Batch id from the last insertFileArchive call, used in the archive-map row and its cache
	 * key.
	 */
	private String m_ID;

	/**
	 * Archive and metadata locations as full URLs; each host field is the text between "://" and
	 * the next slash, or the whole remainder when no slash follows.
	 */
	private String m_webDavArchivePath;
	private String m_webDavArchiveHost;
	private String m_webDavMetaPath;
	private String m_webDavMetaHost;

	/**
	 * Scratch binder reused for every archive-map query and insert; each call overwrites all five
	 * of its values before use.
	 */
	private DataBinder m_args;
	/**
	 * Extracted metadata files are written here by plain string concatenation with the entry's
	 * file name.
	 */
	private String m_tempDir;
	/**
	 * True only when the binder carried dDispLocation; gates the archive-map bookkeeping in
	 * insertFileArchive.
	 */
	private Boolean m_isRecordArchive = false;
	/**
	 * True when dDispLocation2 is non-empty; metadata files are then routed to a second client and
	 * folder.
	 */
	private Boolean m_isMetaPathEnabled = false;
	private Boolean m_isPropPatchEnabled = false;

	/**
	 * Decrypts the stored user id and password; init must precede each decrypt because one
	 * instance serves both values.
	 */
	private RmaEncryption m_rcrypt;

	/**
	 * Created lazily on the first connection setup and reused afterwards;
	 * terminateWebDavConnection only releases their connections and keeps the objects.
	 */
	private SimpleWebDavClient m_webDavClient;
	private SimpleWebDavClient m_metaWebDavClient;

	/**
	 * Built once from the first props seen; later calls with other props keep the first
	 * credentials.
	 */
	private UsernamePasswordCredentials m_credentials;

	/**
	 * Implementing interface class with variables for required objects
	 * 
	 * @param workspace
	 * @param binder
	 * @param service
	 * @throws ServiceException
	 * @throws DataException
	 */
	public SimpleWebDavStorage(Workspace workspace, DataBinder binder,
			Service service)
			throws ServiceException, DataException {
		m_workspace = workspace;
		m_binder = binder;
		m_service = service;
		m_args = new DataBinder();
		m_tempDir = DataBinder.m_tempDir;

		m_rcrypt = new RmaEncryption();

		// A disposition location marks a record archive; otherwise the workspace location serves
		// as the target and no archive-map rows are written.
		m_webDavArchivePath = m_binder.getAllowMissing("dDispLocation");
		if ( null != m_webDavArchivePath ) {
			m_webDavArchivePath = FileUtils
					.directorySlashes(m_webDavArchivePath);
			m_isRecordArchive = true;
		} else {
			m_webDavArchivePath = FileUtils.directorySlashes(m_binder
					.getLocal("uWorkspaceLocation"));
		}

		if ( null != m_webDavArchivePath && m_webDavArchivePath.length() > 0 ) {
			// some WebDAV provider not handling properly the space in the folder
			m_webDavArchivePath = m_webDavArchivePath.replaceAll(" ", "_");

			// Host extraction: text after "://" up to the first slash, so the client can be opened
			// for the host while paths stay absolute.
			String tmpString = m_webDavArchivePath.substring(m_webDavArchivePath
					.indexOf("://") + 3);
			if ( tmpString.indexOf("/") > 0 ) {
				m_webDavArchiveHost = tmpString.substring(0, tmpString
						.indexOf("/"));
			}
			else { m_webDavArchiveHost = tmpString; }
		}

		// Same derivation as the archive location, applied only when a metadata location is
		// configured.
		m_webDavMetaPath = m_binder.getAllowMissing("dDispLocation2");
		if ( null != m_webDavMetaPath && m_webDavMetaPath.length() > 0 ) {
			m_webDavMetaPath = FileUtils.directorySlashes(m_webDavMetaPath);
			m_isMetaPathEnabled = true;

			if ( null != m_webDavMetaPath && m_webDavMetaPath.length() > 0 ) {
				// some WebDAV provider not handling properly the space in the
				// folder
				// name
				m_webDavMetaPath = m_webDavMetaPath.replaceAll(" ", "_");

				String tmpString = m_webDavMetaPath.substring(m_webDavMetaPath
						.indexOf("://") + 3);
				if ( tmpString.indexOf("/") > 0 ) {
					m_webDavMetaHost = tmpString.substring(0, tmpString
							.indexOf("/"));
				}
				else { m_webDavMetaHost = tmpString; }
			}

		}

		// Server-wide switch for sending metadata as WebDAV properties after upload; off by
		// default.
		m_isPropPatchEnabled = SharedObjects
				.getEnvValueAsBoolean("RmaEnableWebdavPropPatchOnExport",
						false);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * norrano.simplestorage.SimpleStorage#insertFileUnpacked(java
	 * .lang.String, java.util.Properties)
	 */
	@Override
	public void insertFileUnpacked(String fileName, Properties props)
			throws ServiceException, DataException {
		// Connection setup must come first because the helper methods use the clients it creates.
		initializeWebDavConnection(props);
		insertFileUnpackedEx(fileName, props);
		terminateWebDavConnection();
	}

	/**
	 * 
	 * @param fileName
	 * @param props
	 * @throws ServiceException
	 */
	private void insertFileUnpackedEx(String fileName, Properties props)
			throws ServiceException {
		// An optional parent folder nests the archive folder one level deeper, giving
		// base/parent/folderName/.
		String parentFolderName = props.getProperty("parentFolderName");

		String fullPath = FileUtils.directorySlashes(m_webDavArchivePath);
		String metaPath = "";
		if ( m_isMetaPathEnabled ) {
			metaPath = FileUtils.directorySlashes(m_webDavMetaPath);
		}

		ZipFile zfile = null;
		try {
			if ( null != parentFolderName ) {
				// some WebDAV provider not handling properly the space in the
				// folder
				// name
				parentFolderName = parentFolderName.replaceAll(" ", "_");

				fullPath = FileUtils.directorySlashes(fullPath
						+ parentFolderName);
				// Each folder level is created on the archive server and mirrored on the metadata
				// server when enabled, so relative entry paths resolve the same under both roots.
				mkcolMethod(m_webDavClient, fullPath);

				if ( m_isMetaPathEnabled ) {
					metaPath = FileUtils.directorySlashes(metaPath
							+ parentFolderName);
					mkcolMethod(m_metaWebDavClient, metaPath);
				}
			}

			// some WebDAV provider not handling properly the space in
			// the folder name
			fullPath = FileUtils.directorySlashes(fullPath
					+ props.getProperty("folderName").replaceAll(" ", "_"));
			mkcolMethod(m_webDavClient, fullPath);

			if ( m_isMetaPathEnabled ) {
				metaPath = FileUtils.directorySlashes(metaPath
						+ props.getProperty("folderName")
								.replaceAll(" ", "_"));
				mkcolMethod(m_metaWebDavClient, metaPath);
			}

			zfile = new ZipFile(fileName);
			Enumeration e = zfile.entries();
			while ( e.hasMoreElements() ) {
				ZipEntry entry = (ZipEntry) e.nextElement();
				// some WebDAV provider not handling properly the space in the
				// folder
				// name
				String entryName = FileUtils.fileSlashes(entry.getName())
						.replaceAll(" ", "_");
				// An entry path with a ".." segment could resolve outside the target folder, so
				// the whole unpack stops with an error.
				if ( hasParentSegment(entryName) ) {
					throw new IOException("Invalid zip entry name "
							+ entry.getName());
				}

				InputStream is = zfile.getInputStream(entry);

				// Entries whose names contain .rmeta., .extmeta. or .audithistory.htm past their
				// first character go to the metadata server; all others go to the archive server.
				if ( m_isMetaPathEnabled && (entryName.indexOf(".rmeta.") > 0 || entryName
						.indexOf(".extmeta.") > 0
						|| entryName.indexOf(".audithistory.htm") > 0) ) {
					// The entry's own subfolders are created before the PUT; for "docs/a b.pdf"
					// the name becomes "docs/a_b.pdf" and "docs/" is created under the target
					// root.
					if ( entryName.indexOf("/") >= 0 ) {
						String path = FileUtils.directorySlashes(entryName
								.substring(0, entryName.lastIndexOf("/")));
						mkcolMethod(m_metaWebDavClient, metaPath + path);
					}

					putMethod(m_metaWebDavClient, metaPath + entryName, is);
				}
				else {
					if ( entryName.indexOf("/") >= 0 ) {
						String path = FileUtils.directorySlashes(entryName
								.substring(0, entryName.lastIndexOf("/")));
						mkcolMethod(m_webDavClient, fullPath + path);
					}

					putMethod(m_webDavClient, fullPath + entryName, is);
				}
				is.close();
			}

			// A second pass over the zip runs after every upload so each PROPPATCH targets a file
			// that already exists on the server.
			if ( m_isPropPatchEnabled ) {
				Enumeration e1 = zfile.entries();
				while ( e1.hasMoreElements() ) {
					String metaIndicator = "";
					boolean isMetaField = false;
					ZipEntry entry = (ZipEntry) e1.nextElement();
					// some WebDAV provider not handling properly the space in
					// the folder name
					String entryName = FileUtils.fileSlashes(entry.getName())
							.replaceAll(" ", "_");

					if ( entryName.indexOf(".rmeta.hda") > 0 ) {
						metaIndicator = ".rmeta.hda";
						isMetaField = true;
					}
					else if ( entryName.indexOf(".extmeta.hda") > 0 ) {
						// The indicator is what gets stripped from the file name to recover the
						// content file's name.
						metaIndicator = ".extmeta.";
						isMetaField = true;
					}
					else if ( entryName.indexOf("_metadata.hda") > 0 ) {
						metaIndicator = "_metadata.hda";
						isMetaField = true;
					}

					if ( isMetaField ) {
						String path = "";
						String metaFile = entryName;

						// Splits the entry into its folder part, including the trailing slash, and
						// bare file name, so the patch target lands beside the uploaded content
						// file.
						if ( entryName.indexOf("/") >= 0 ) {
							path = FileUtils
									.directorySlashes(entryName.substring(0,
											entryName.lastIndexOf("/") + 1));
							metaFile = entryName.substring(entryName
									.lastIndexOf("/") + 1);
						}

						InputStream is = zfile.getInputStream(entry);

						// The metadata is copied to the temp dir because serializeDataBinder loads
						// from a directory and file name, not a stream.
						OutputStream os = new FileOutputStream(new File(
								m_tempDir + metaFile));
						m_binder.addTempFile(m_tempDir + metaFile);

						byte[] buf = new byte[16384];
						int num = 0;
						// read returns -1 at end of stream, which ends the loop; a 0 cannot occur
						// with this non-empty buffer.
						while ( (num = is.read(buf)) > 0 ) {
							os.write(buf, 0, num);
						}
						FileUtils.closeObject(os);
						FileUtils.closeObject(is);

						// Load the extracted metadata file into a binder
						DataBinder data = new DataBinder();
						ResourceUtils.serializeDataBinder(m_tempDir, metaFile,
								data, false, false);

						String fileExtension = data.getLocalData().getProperty(
								"dExtension");
						// Recovers the content file name: "report.pdf.rmeta.hda" with ".rmeta.hda"
						// gives "report.pdf", already holding ".pdf"; "report.rmeta.hda" gives
						// "report" and becomes "report.pdf" when dExtension is "pdf".
						String originalName = metaFile.substring(0, metaFile
								.lastIndexOf(metaIndicator));
						if ( originalName.indexOf("." + fileExtension) == -1 ) {
							originalName = originalName + "." + fileExtension;
						}
						// All local values of the metadata file are sent as properties on the
						// content file, and none are removed.
						propPatchMethod(m_webDavClient, fullPath + path
								+ originalName, data.getLocalData(), null);
					}
				}

			}

			terminateWebDavConnection();
		} catch ( Exception e ) {
			terminateWebDavConnection();
			// Any failure, including a bad entry name, a failed status check or a decrypt problem,
			// is turned into a localized message naming the zip file.
			String msg = LocaleUtils.encodeMessage("csRMAUnableToArchiveFile", e
					.getMessage(), fileName);
			m_service.createServiceException(null, msg);
		} finally {
			FileUtils.closeObject(zfile);
		}
	}

	/* (non-Javadoc)
	 * @see norrano.simplestorage.SimpleStorage#insertFileArchive(java.lang.String, java.io.InputStream, boolean, java.util.Properties)
	 */
	@Override
	public void insertFileArchive(String id, InputStream is,
			boolean isMetadata, Properties props) throws ServiceException {
		m_ID = id;
		// some WebDAV provider not handling properly the space in the file name
		String fileName = props.getProperty("fileName").replaceAll(" ", "_");

		try {
			initializeWebDavConnection(props);

			// Metadata streams go to the metadata root only when it is configured; otherwise they
			// land in the archive root with content.
			if ( isMetadata && m_isMetaPathEnabled ) {
				mkcolMethod(m_metaWebDavClient, m_webDavMetaPath);
				putMethod(m_metaWebDavClient, m_webDavMetaPath + fileName, is);
			}
			else {
				mkcolMethod(m_webDavClient, m_webDavArchivePath);
				putMethod(m_webDavClient, m_webDavArchivePath + fileName, is);
				// For content uploads, properties come from a metadata set the service cached
				// earlier in the request; nothing is patched when it is absent.
				if ( !isMetadata && m_isPropPatchEnabled ) {
					Properties metadata = (Properties) m_service
							.getCachedObject("CurrentArchiveMetadataProps");
					if ( null != metadata ) {
						propPatchMethod(m_webDavClient, m_webDavArchivePath
								+ fileName, metadata, null);
					}
				}
			}
			is.close();

			terminateWebDavConnection();

			if ( m_isRecordArchive ) {
				String path = isMetadata && m_isMetaPathEnabled.booleanValue() ? m_webDavMetaPath
						: m_webDavArchivePath;
				// Cache key such as "[B7][<path>][N]" records that this batch, location and
				// metadata flag were mapped, so later files of the same batch in this service skip
				// the query.
				String batchString = "[" + m_ID + "][" + path + "]["
						+ (isMetadata ? "Y" : "N") + "]";
				boolean insertedBatch = StringUtils.convertToBool(
						(String) m_service.getCachedObject(batchString), false);
				if ( !insertedBatch ) {
					m_args.putLocal("dBatchID", m_ID);
					m_args.putLocal("dLocation", path);
					m_args.putLocal("dActionDate", LocaleUtils
							.formatODBC(new Date()));
					m_args.putLocal("dIsMetaLocation", isMetadata ? "Y" : "N");
					m_args.putLocal("dDispositionID", props
							.getProperty("dDispositionID"));

					// Insert runs only when no mapping row matches these arguments, keeping one
					// row per batch and location.
					ResultSet rset = m_workspace.createResultSet(
							"QsimpleStorageArchiveMap", m_args);
					if ( null == rset || rset.isEmpty() ) {
						m_workspace.execute("IsimpleStorageArchiveMap", m_args);
					}
					m_service.setCachedObject(batchString, "1");
				}
			}
		} catch ( Exception e ) {
			terminateWebDavConnection();
			String msg = LocaleUtils.encodeMessage("csRMAUnableToArchiveFile", e
					.getMessage(), fileName);
			m_service.createServiceException(null, msg);
		}
	}

	/**
	 * Tests the connection to the WebDAV location server with the user and password of the
	 * "params" value (davuserid=...,davpassword=...): an OPTIONS request on the location.
	 * 
	 * @param server
	 * @param localBinder
	 */
	public static void testConnection(String server, DataBinder localBinder) {
		// As the FTP test, results go into ConnectionStatus and ConnectionDetails; every failure,
		// exceptions included, is reported there rather than thrown.
		SimpleWebDavClient client = null;
		try {
			String username = "";
			String password = "";
			// "params" holds comma-separated name=value pairs; a pair is split at its first "=",
			// so values may contain "=", and pairs lacking a name before "=" are ignored.
			String[] paramPair = localBinder.getLocal("params").split(",");
			for ( int i = 0; i < paramPair.length; i++ ) {
				int index = paramPair[i].indexOf("=");
				if ( index > 0 ) {
					String field = paramPair[i].substring(0, index);
					String value = paramPair[i].substring(index + 1);
					if ( field.equalsIgnoreCase("davuserid") ) {
						username = value;
					}
					else if ( field.equalsIgnoreCase("davpassword") ) {
						password = value;
					}
				}
			}
			// Host derived as in the constructor; credentials here are used as given, without
			// decryption.
			String host = server.substring(server.indexOf("://") + 3);
			if ( host.indexOf("/") > 0 ) {
				host = host.substring(0, host.indexOf("/"));
			}
			client = new SimpleWebDavClient(host, server,
					new UsernamePasswordCredentials(username, password));
			client.options(server);
			// A non-success status reported by checkStatus lands in the catch and is recorded as a
			// failed connection.
			client.checkStatus();
			localBinder.putLocal("ConnectionStatus", "wwRmaSimpleStorageConnectionSuccess");
			localBinder.putLocal("ConnectionDetails", "");
		} catch ( Exception e ) {
			localBinder.putLocal("ConnectionStatus", "wwRmaSimpleStorageConnectionFailed");
			localBinder.putLocal("ConnectionDetails", e.getMessage());
		} finally {
			if ( null != client ) {
				client.releaseAllConnections();
			}
		}
	}

	/**
	 * Checks each slash-separated segment exactly, so names like "a..b" pass and only a bare ".."
	 * is rejected.
	 */
	private static boolean hasParentSegment(String entryName) {
		for ( String part : entryName.split("/") ) {
			if ( "..".equals(part) ) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 
	 * @param props
	 * @throws ServiceException
	 * @throws DataException
	 */
	private void initializeCredentials(Properties props)
			throws ServiceException, DataException {

		// Both props values are decrypted in turn with one decryptor.
		m_rcrypt.init(props.getProperty("davuserid"));
		String userID = m_rcrypt.decrypt();
		m_rcrypt.init(props.getProperty("davpassword"));

		m_credentials = new UsernamePasswordCredentials(userID, m_rcrypt
				.decrypt());
	}

	/**
	 * 
	 * @param props
	 * @throws DataException
	 * @throws ServiceException
	 */
	private void initializeWebDavConnection(Properties props)
			throws DataException, ServiceException {
		// Credentials are built once per instance; with null props and no earlier credentials the
		// clients are created with null credentials.
		if ( null == m_credentials && null != props ) {
			initializeCredentials(props);
		}

		if ( null == m_webDavClient ) {
			Report.trace("simplestorage.webdav",
					"Initializing connection to server " + m_webDavArchiveHost,
					null);
			m_webDavClient = new SimpleWebDavClient(m_webDavArchiveHost,
					m_webDavArchivePath, m_credentials);
		}

		if ( m_isMetaPathEnabled ) {
			if ( null == m_metaWebDavClient ) {
				Report.trace("simplestorage.webdav",
						"Initializing connection to server " + m_webDavMetaHost,
						null);
				m_metaWebDavClient = new SimpleWebDavClient(m_webDavMetaHost,
						m_webDavMetaPath, m_credentials);
			}
		}
	}

	/**
	 * Connections are released but clients are kept, so a later initializeWebDavConnection reuses
	 * them.
	 */
	private void terminateWebDavConnection() {
		if ( null != m_webDavClient ) {
			m_webDavClient.releaseAllConnections();
		}
		if ( m_isMetaPathEnabled && null != m_metaWebDavClient ) {
			m_metaWebDavClient.releaseAllConnections();
		}
	}

	/**
	 * 
	 * @param client
	 * @param fullPath
	 * @throws IOException
	 * @throws ServiceException
	 */
	private void mkcolMethod(SimpleWebDavClient client, String fullPath)
			throws IOException, ServiceException {
		// Creates missing folders top-down by recursing to the parent first; the path must end
		// with a slash, since its last character is dropped before searching for the parent's
		// slash, so "/a/b/" yields parent "/a/".
		if ( !client.pathExists(fullPath) ) {
			int index = fullPath.substring(0, fullPath.length() - 1)
					.lastIndexOf("/");
			String parentPath = fullPath.substring(0, index + 1);
			mkcolMethod(client, parentPath);

			Report.trace("simplestorage.webdav",
					"Creating folder " + fullPath + " on server "
							+ client.getHost(), null);

			client.mkCol(fullPath);
			Report.trace("simplestorage.webdav", "WebDav Reply - "
					+ client.getStatusMessage(), null);

			// checkStatus runs after each remote call so a failed request raises an error before
			// later steps build on it.
			client.checkStatus();
		}
		else {
			Report.trace("simplestorage.webdav", "Folder " + fullPath
					+ " exists on server " + client.getHost()
					+ " skip creation", null);
		}
	}

	/**
	 * 
	 * @param client
	 * @param fullPath
	 * @param is
	 * @throws IOException
	 * @throws ServiceException
	 */
	private void putMethod(SimpleWebDavClient client, String fullPath,
			InputStream is) throws IOException, ServiceException {
		Report.trace("simplestorage.webdav", "Putting file " + fullPath
				+ " on server " + client.getHost(), null);

		client.put(fullPath, is);
		Report.trace("simplestorage.webdav", "WebDav Reply - "
				+ client.getStatusMessage(), null);

		client.checkStatus();
	}

	/**
	 * 
	 * @param client
	 * @param fullPath
	 * @param file
	 * @throws IOException
	 * @throws ServiceException
	 */
	private void getMethod(SimpleWebDavClient client, String fullPath,
			File file) throws IOException, ServiceException {
		Report.trace("simplestorage.webdav", "Getting file " + fullPath
				+ " from server " + client.getHost(), null);

		client.get(fullPath, file);
		Report.trace("simplestorage.webdav", "WebDav Reply - "
				+ client.getStatusMessage(), null);

		client.checkStatus();
	}

	/**
	 * 
	 * @param client
	 * @param fullPath
	 * @throws IOException
	 * @throws ServiceException
	 */
	private void deleteMethod(SimpleWebDavClient client, String fullPath)
			throws IOException, ServiceException {
		Report.trace("simplestorage.webdav", "Deleting file " + fullPath
				+ " from server " + client.getHost(), null);

		client.delete(fullPath);
		Report.trace("simplestorage.webdav", "WebDav Reply - "
				+ client.getStatusMessage(), null);

		client.checkStatus();
	}

	/**
	 * 
	 * @param client
	 * @param fullPath
	 * @param setProps
	 * @param removeProps
	 * @throws IOException
	 * @throws ServiceException
	 */
	private void propPatchMethod(SimpleWebDavClient client, String fullPath,
			Properties setProps, Properties removeProps) throws IOException,
			ServiceException {
		Report.trace("simplestorage.webdav",
				"Updating file properties for " + fullPath + " on server "
						+ client.getHost(), null);

		client.propPatch(fullPath, setProps, removeProps);
		Report.trace("simplestorage.webdav", "WebDav Reply - "
				+ client.getStatusMessage(), null);

		client.checkStatus();
	}

	/**
	 * Returns a fixed release descriptor string; the argument is ignored.
	 */
	public static Object idcVersionInfo(Object arg) {
		return "releaseInfo=7.3.5.185,relengDate=2013-07-11 17:07:21Z,releaseRevision=$Rev: 81147 $";
	}
}
