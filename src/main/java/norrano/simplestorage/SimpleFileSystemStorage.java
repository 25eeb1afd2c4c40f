/*
 * Stores archive files in the file system under a root folder chosen at construction. The root is
 * dDispLocation when present, which also turns on record-archive mode; otherwise it is
 * uWorkspaceLocation. A non-empty dDispLocation2 enables a separate path for metadata.
 * insertFileUnpacked extracts a zip into a folder under the root and, with a metadata path, routes
 * metadata and audit-history entries there. insertFileArchive copies a stream into a single file;
 * in record-archive mode it also records each batch location once, checked through a service cache
 * and a database query.
 */
package norrano.simplestorage;

import zendatra.common.FileUtils;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.ResultSet;
import zendatra.data.Workspace;
import zendatra.server.Service;
import zendatra.zip.ZipFunctions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class SimpleFileSystemStorage implements SimpleStorage {
	
	private Workspace m_workspace;
	private DataBinder m_binder;
	private Service m_service;
	private String m_ID;
	private String m_fileSystemArchivePath;
	private String m_fileSystemMetaPath;
	private Boolean m_isMetaPathEnabled = false;
	private DataBinder m_args;
	private Boolean m_isRecordArchive = false;
	
	public SimpleFileSystemStorage (Workspace ws, DataBinder b, Service s) throws ServiceException {
		m_workspace = ws;
		m_binder = b;
		m_service = s;
		
		// A non-null disposition location, even an empty one, selects record-archive mode.
		m_fileSystemArchivePath = m_binder.getAllowMissing("dDispLocation");
		if (m_fileSystemArchivePath != null) {
			m_isRecordArchive = true;
		} else {
			m_fileSystemArchivePath = m_binder.getLocal("uWorkspaceLocation");
		}
		m_fileSystemMetaPath = m_binder.getAllowMissing("dDispLocation2");
		// An empty second location counts as no metadata path.
		if (m_fileSystemMetaPath != null && m_fileSystemMetaPath.length() > 0) {
			m_isMetaPathEnabled = true;
		}
		// One argument binder is reused for every insertFileArchive call, and its values are
		// overwritten each time.
		m_args = new DataBinder();
	}
	
	@Override
	public void insertFileUnpacked(String fileName, Properties p) throws ServiceException {
		String parentFolder = p.getProperty("parentFolderName");
		
		// The target folder is built one segment at a time: the root, then parentFolder when
		// given, then folderName.
		String filePath = FileUtils.directorySlashes(m_fileSystemArchivePath);
		if (parentFolder != null) {
			filePath = FileUtils.directorySlashes(filePath + parentFolder);
		}
		filePath = FileUtils.directorySlashes(filePath + p.getProperty("folderName"));
		FileUtils.checkOrCreateDirectory(filePath, 1);
		if (m_isMetaPathEnabled) {
			String metaPath = FileUtils.directorySlashes(m_fileSystemMetaPath);
			if (parentFolder != null) {
				metaPath = FileUtils.directorySlashes(metaPath + parentFolder);
			}
			metaPath = FileUtils.directorySlashes(metaPath + p.getProperty("folderName"));
			FileUtils.checkOrCreateDirectory(metaPath, 1);
			ZipFile zfile = null;
			try {    
	            zfile = new ZipFile(fileName);     
	            Enumeration e = zfile.entries();      
	            while(e.hasMoreElements()) {    
	            	ZipEntry entry = (ZipEntry)e.nextElement();
	                // Any directory part of the entry name is dropped, so every file lands
	                // directly in the target folder, e.g. "a/b/x.rmeta.txt" becomes "x.rmeta.txt".
	                String entryName = FileUtils.fileSlashes(entry.getName());
	                int slashIndex = Math.max(entryName.lastIndexOf('/'), entryName.lastIndexOf('\\'));
	                if(slashIndex >= 0) {    
	               	 entryName = entryName.substring(slashIndex + 1); 	
	                } 
	                // Entries for directories end with a slash and leave an empty name after
	                // stripping, so they are skipped along with "." and "..".
	                if(entryName.length() == 0 || entryName.equals(".") || entryName.equals("..")) {
	                	continue;
	                }
	                InputStream in = zfile.getInputStream(entry);     
	                // metadata and audit history files go to the meta path, the rest to the file path
	                OutputStream out=null; 
	                // indexOf > 0 requires the marker after at least one character, so
	                // "x.rmeta.txt" goes to the metadata path but a name starting with ".rmeta."
	                // does not.
	                if((entryName.indexOf(".rmeta.")>0) || (entryName.indexOf(".extmeta.")>0) || (entryName.indexOf(".audithistory.htm")>0)) {
	                	out = new FileOutputStream(new File(metaPath
		            			+entryName));
	                	 
	                 } else {
	                	 out = new FileOutputStream(new File(filePath
		            				+entryName));
	                 }
	                 byte[] buf = new byte[16384];   
	                 int num = 0;    
	                 // The copy loop stops when read returns 0 or less, which includes end of
	                 // stream (-1).
	                 while(( num = in.read(buf)) > 0 ) {    
	                    out.write(buf, 0, num);    
	                 }  
	            FileUtils.closeObject( out );
	            FileUtils.closeObject( in );
	          }
	        } catch(Exception e) {    
	        	// Any failure is encoded with the exception's message and the zip file name for
	        	// createServiceException.
	        	String msg =
					LocaleUtils.encodeMessage("csRMAUnableToTransferFile", e.getMessage(), fileName);
				m_service.createServiceException(null, msg);  
	        } finally {
	        	// The zip is closed even after a failure, and errors while closing are ignored.
	        	if (zfile != null) {
	        		try { zfile.close(); } catch (Exception ignore) { }
	        	}
	        }    
			
		} else {
			// Without a metadata path, ZipFunctions extracts the whole archive into the one target
			// folder.
			ZipFunctions.extractZipFiles(fileName, filePath);
		}
		
		
	}

	@Override
	public void insertFileArchive(String batchId, InputStream is, boolean isMetadata,
			Properties p) throws ServiceException {
		m_ID = batchId;
		String fileName = p.getProperty("fileName");
		String path = FileUtils.directorySlashes(m_fileSystemArchivePath);
		try {
			if (m_isRecordArchive) {
				// Metadata goes to the metadata path only in record-archive mode with that path
				// enabled; otherwise every file uses the root.
				if (isMetadata && m_isMetaPathEnabled) {
					path = FileUtils.directorySlashes(m_fileSystemMetaPath);
				}
				String[] pathArr = path.split("/");
				// Parents are counted from the slash-separated segments, e.g. "/data/arch/" splits
				// into "", "data" and "arch", giving 2.
				int numParents = pathArr.length - 1;
				FileUtils.checkOrCreateDirectory(path, numParents);
			}
			Report.trace("simplestorage.filesystem",
					"Beginning to write file to " + path + fileName, null);
			File archiveFile = new File(path + fileName);
			FileOutputStream fos = new FileOutputStream(archiveFile);
			byte[] buffer = new byte[4096];
			int bytesRead = 0;
			while ((bytesRead = is.read(buffer)) != -1) {
				fos.write(buffer, 0, bytesRead);
			}
			Report.trace("simplestorage.filesystem",
					"Finished writting file", null);
			is.close();
			fos.close();

			if (m_isRecordArchive) {
				// record each batch location only once per service
				String batchString = "[" + m_ID + "][" + path + "]["
						+ (isMetadata ? "Y" : "N") + "]";
				boolean insertedBatch = StringUtils.convertToBool(
						(String) m_service.getCachedObject(batchString), false);
				if (!insertedBatch) {
					m_args.putLocal("dBatchID", m_ID);
					m_args.putLocal("dLocation", path);
					m_args.putLocal("dActionDate",
							LocaleUtils.formatODBC(new Date()));
					m_args.putLocal("dDispositionID",
							p.getProperty("dDispositionID"));
					m_args.putLocal("dIsMetaLocation", (isMetadata ? "Y" : "N"));
					// The mapping row is inserted only when the query finds none, which also
					// prevents duplicates across services.
					ResultSet rset = m_workspace.createResultSet(
							"QsimpleStorageArchiveMap", m_args);
					if (rset == null || rset.isEmpty()) {
						m_workspace.execute("IsimpleStorageArchiveMap", m_args);
					}
					// The key is marked only after the insert succeeds, so a failed insert is
					// retried on the next file.
					m_service.setCachedObject(batchString, "1");
				}
			}
		} catch (Exception e) {
			String msg =
				LocaleUtils.encodeMessage("csRMAUnableToArchiveFile", e.getMessage(), fileName);
			m_service.createServiceException(null, msg);
		}
	}
	
	static public Object idcVersionInfo(Object dummyObject)
	{
		return "releaseInfo=7.3.5.185,relengDate=2013-07-11 17:07:21Z,releaseRevision=$Rev: 81147 $";
	}

}
