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
import zendatra.server.Service;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

import norrano.RmaEncryption;

/**
 * Archives content to one FTP server for documents and, optionally, a second server for metadata
 * files, each with its own client and remote directory.
 */
public class SimpleFtpStorage implements SimpleStorage {
   
   private static final String LOG_TYPE = "simplestorage.ftp";

   private Workspace		  m_workspace;
   private DataBinder         m_binder;
   private Service            m_service;
   private String             m_ID;
   private String             m_docServer;
   private String             m_docRemoteDir;
   private String             m_userid;
   private String             m_metaServer;
   private String             m_metaRemoteDir;
   private char[]             m_password;
   private String             m_ftpArchivePath;
   private String             m_ftpMetaPath;
   private Boolean            m_isMetaPathEnabled = false;
   private DataBinder         m_args;
   private FTPClient          m_docFtpClient;
   private FTPClient          m_metaFtpClient;
   private Boolean            m_isRecordArchive   = false;
   private RmaEncryption      m_rcrypt;

   /**
    * Creates the FTP storage from the archive locations in the binder.
    * 
    * @param ws
    * @param b
    * @param s
    * @throws ServiceException
    * @throws DataException
    */
   public SimpleFtpStorage(Workspace ws, DataBinder b, Service s) throws ServiceException, DataException {
      m_workspace = ws;
      m_binder = b;
      m_service = s;
      // Any dDispLocation value, even an empty one, marks this as a record archive, which later
      // turns on writing the batch mapping rows in insertFileArchive.
      m_ftpArchivePath = m_binder.getAllowMissing("dDispLocation");
      m_rcrypt = new RmaEncryption();

      // If there is no disposition defined, fallback to the default workspace location.
      if (m_ftpArchivePath != null) {
    	  m_isRecordArchive = true;
      }
      else {
    	  m_ftpArchivePath = m_binder.getLocal("uWorkspaceLocation");
      }

      m_ftpArchivePath = FileUtils.directorySlashes(m_ftpArchivePath);
      // Sets m_docServer and m_docRemoteDir. Credentials read from dParameters here are replaced
      // by the decrypted ones in both store methods before any connection.
      extractFtpConnectionInfo(m_ftpArchivePath, true);

      // Set FTP Metadata archive location (if defined).
      m_ftpMetaPath = m_binder.getAllowMissing("dDispLocation2");
      // The metadata location counts only when it is non-empty; otherwise all files, metadata
      // included, go to the document server.
      if (m_ftpMetaPath != null && m_ftpMetaPath.length()>0)
      {
    	m_isMetaPathEnabled = true;  
    	m_ftpMetaPath = FileUtils.directorySlashes(m_ftpMetaPath);
        extractFtpConnectionInfo(m_ftpMetaPath, false);
      }
      
      // The clients are only created here; connecting waits until credentials have been decrypted
      // in a store method.
      m_args = new DataBinder();
      m_docFtpClient = new FTPClient();
      m_metaFtpClient = new FTPClient();
   }

   /**
    * Store a ZIP file's content to SimpleFtpStorage
    * @param fileName - ZIP file name including the file path.
    * @param p - The properties object to be used.
    * @throws ServiceException
    * @throws DataException
    */
   @Override
   public void insertFileUnpacked(String fileName, Properties p) throws ServiceException, DataException {
	  // Decrypt FTP userid and password.
      m_rcrypt.init(p.getProperty("ftpuserid"));
	  // The same RmaEncryption object is reused, so init must be called before each decrypt, and
	  // the user id must be decrypted before init is given the password.
	  m_userid = m_rcrypt.decrypt();
	  
	  m_rcrypt.init(p.getProperty("ftppassword"));
      m_password = m_rcrypt.decrypt().toCharArray();
      
      // Connect to FTP server(s).
      connectToFtp(m_docFtpClient, m_docServer);
      if (m_isMetaPathEnabled)
    	  connectToFtp(m_metaFtpClient, m_metaServer);
      // Insert each file in archive to FTP.
      insertFileUnpackedEx(fileName, p, false);
      
      // Disconnect from FTP server(s).
      disconnectFromFtp(m_docFtpClient, m_docServer);
      if (m_isMetaPathEnabled)
    	  disconnectFromFtp(m_metaFtpClient, m_metaServer);
   }

   /**
    * Store the unpacked files to SimpleFtpStorage
    * @param fileName - ZIP file name including the file path.
    * @param p - The properties object to be used.
    * @param isInWorkingDir - Flag to indicate whether the current FTP work directory is changed. If true, no changes to the work directory. 
    * 						  Otherwise, switch to work directory.
    * @throws ServiceException
    */
   private void insertFileUnpackedEx(String fileName, Properties p, boolean isInWorkingDir) throws ServiceException {
      String folderName = p.getProperty("folderName");
      String parentFolderName = p.getProperty("parentFolderName");
      ZipFile zfile = null;

      try {
    	// Enter passive mode for FTP server(s).  
        enterLocalPassiveMode(m_docFtpClient, m_docServer);
        
        // Switch to the work directory.
        if (!isInWorkingDir && m_docRemoteDir != null && m_docRemoteDir.length()>0)
        	changeWorkingDirectory(m_docFtpClient, m_docServer, m_docRemoteDir);
        
        if (m_isMetaPathEnabled)
        {
        	enterLocalPassiveMode(m_metaFtpClient, m_metaServer);
        	
        	// Unless isInWorkingDir is set, switch to the FTP work directory for the meta files.
        	if (!isInWorkingDir && m_metaRemoteDir != null && m_metaRemoteDir.length()>0)
            	changeWorkingDirectory(m_metaFtpClient, m_metaServer, m_metaRemoteDir);
        }
        
        // Change to the specified parent directory for the folder.
        if (parentFolderName != null)
        {
           changeWorkingDirectory(m_docFtpClient, m_docServer, parentFolderName);
           
           if (m_isMetaPathEnabled)
        	   changeWorkingDirectory(m_metaFtpClient, m_metaServer, parentFolderName);
        }

        // Change to the working directory for the sub folder
    	changeWorkingDirectory(m_docFtpClient, m_docServer, folderName);
    	
    	if (m_isMetaPathEnabled)
    	   changeWorkingDirectory(m_metaFtpClient, m_metaServer, folderName);
    	
        // Unpack the zip file and retrieve each entry/file in the archive.
        zfile = new ZipFile(fileName);
        Enumeration e = zfile.entries();
        while (e.hasMoreElements())
        {
        	ZipEntry entry = (ZipEntry)e.nextElement();
        	String entryName = FileUtils.fileSlashes(entry.getName());
        	
        	// A top-level entry (no '/') is stored directly in the current folder.
        	if (entryName.indexOf("/") == -1) /* Check if there is no folder */
        	{
	            InputStream is = zfile.getInputStream(entry);
	            
	            // The markers must appear after the first character (indexOf > 0). Top-level audit
	            // history files also go to the metadata server.
	            if (m_isMetaPathEnabled && (entryName.indexOf(".rmeta.")>0 || entryName.indexOf(".extmeta.")>0 || entryName.indexOf(".audithistory.htm")>0))
	            	storeFile(m_metaFtpClient, m_metaServer, entryName, is);
	            else
	            	storeFile(m_docFtpClient, m_docServer, entryName, is);
	            
	            is.close();
        	}
        	else {
        		// For "a/b/f.xml", directory is "a" and the remaining name is "b/f.xml".
        		String directory = entryName.substring(0,entryName.indexOf("/"));
        		String remainingEntryName = entryName.substring(entryName.indexOf("/")+1);
	            
        		// Only .rmeta. and .extmeta. names are routed here; nested audit history files
        		// stay on the document server.
        		if (m_isMetaPathEnabled && (remainingEntryName.indexOf(".rmeta.")>0 || remainingEntryName.indexOf(".extmeta.")>0))
        			checkOrCreateFtpDirectoryAndStore(m_metaFtpClient, m_metaServer, directory, remainingEntryName, entry, zfile);
        		else
	        		checkOrCreateFtpDirectoryAndStore(m_docFtpClient, m_docServer, directory, remainingEntryName, entry, zfile);
        	}
        }
      } catch (Exception e) {
         // Disconnecting both clients is harmless when the metadata one never connected, because
         // disconnectFromFtp checks isConnected first.
         disconnectFromFtp(m_docFtpClient, m_docServer);
         disconnectFromFtp(m_metaFtpClient, m_metaServer);
         // Credentials are cleared on failure; the next store call decrypts them again from its
         // properties.
         m_password = null;
         m_userid = null;
         String msg = LocaleUtils.encodeMessage("csRMAUnableToTransferFile", e.getMessage(), fileName);
         m_service.createServiceException(null, msg);
      } finally {
         FileUtils.closeObject(zfile);
      }
   }

   /**
    * Recursively store files until all files are copied.
    * 
    * @param ftpClient - The FTPClient to be used
    * @param server - The FTP Server Name where the files are stored.
    * @param dir - Zipped folder
    * @param remaining - Remaining files to archive.
    * @param entry - Current ZipEntry being processed.
    * @param f - ZipFile containing the files to be copied.
    * @throws ServiceException
    */
   private void checkOrCreateFtpDirectoryAndStore(FTPClient ftpClient, String server, String dir, String remaining, ZipEntry entry, ZipFile f) throws ServiceException {
	   try {
		   	// Entering the directory directly is tried first; the helper is used only when that
		   	// fails, since it creates missing directories.
		   	if(!ftpClient.changeWorkingDirectory(dir)) {
		   		changeWorkingDirectory(ftpClient, server, dir);
		   	}
		   	
		   	// Each remaining path segment is handled by one recursion level. For "b/f.xml" the
		   	// next call enters "b" with "f.xml" remaining.
		   	if (remaining.indexOf("/")>=0) {
		  		String directory = remaining.substring(0,remaining.indexOf("/"));
		  		String remainingEntryName = remaining.substring(remaining.indexOf("/")+1);
		  		checkOrCreateFtpDirectoryAndStore(ftpClient, server, directory, remainingEntryName, entry, f);
		  	}
			
		   	// A directory entry such as "a/" leaves an empty remaining name, so it only creates
		   	// and enters the directory and stores nothing.
		   	if (remaining.length() > 0)
			{
			    InputStream is = f.getInputStream(entry);
			    storeFile(ftpClient, server, remaining, is);
			    is.close();
			}
			// Each level enters one directory and leaves it here, so after an entry the working
			// directory is back to the folder the next entry is resolved against.
			changeToParentDirectory(ftpClient, server);
	   } catch (Exception e) {
		   m_service.createServiceException(null, e.getMessage());
	   }
   }

   /**
    * Store the contents of the specified InputStream object as a file on the FTP Server.
    * @param id - the archive batch ID
    * @param is - The InputStream object associated with the file. 
    * @param isMetadata - Flag to indicate whether to store the file in m_metaRemoteDir
    * @param p - The properties object to be used.
    * @throws ServiceException
    */
   @Override
   public void insertFileArchive(String id, InputStream is, boolean isMetadata, Properties p) throws ServiceException {
	  m_ID = id;
      String fileName = p.getProperty("fileName");
      try {
    	// Decrypt FTP userid and password.
    	m_rcrypt.init(p.getProperty("ftpuserid"));
 	    m_userid = m_rcrypt.decrypt();
 	    
 	    m_rcrypt.init(p.getProperty("ftppassword"));
        m_password = m_rcrypt.decrypt().toCharArray();
        
        // Connect to the specified FTP server - Data or Metadata.
        if (isMetadata && m_isMetaPathEnabled) {
        	connectToFtp(m_metaFtpClient, m_metaServer);
        	enterLocalPassiveMode(m_metaFtpClient, m_metaServer);
        	if (m_metaRemoteDir != null && m_metaRemoteDir.length()>0)
        		changeWorkingDirectory(m_metaFtpClient, m_metaServer, m_metaRemoteDir);
        }
        else
        {
        	connectToFtp(m_docFtpClient, m_docServer);
        	enterLocalPassiveMode(m_docFtpClient, m_docServer);
        	if (m_docRemoteDir != null && m_docRemoteDir.length()>0)
        		changeWorkingDirectory(m_docFtpClient, m_docServer, m_docRemoteDir);
        }
            
	    if (isMetadata && m_isMetaPathEnabled)
	    	storeFile(m_metaFtpClient, m_metaServer, fileName, is);
	    else
	    	storeFile(m_docFtpClient, m_docServer, fileName, is);

        // The stream is closed here after a successful store.
        is.close();
        
        // Only the client used for this file is disconnected; each call opens and closes its own
        // session.
        if (isMetadata && m_isMetaPathEnabled)
        	disconnectFromFtp(m_metaFtpClient, m_metaServer);
	    else
        	disconnectFromFtp(m_docFtpClient, m_docServer);
        	
        // insert the batch archive mapping
        if (m_isRecordArchive) {
               // The location falls back to the archive path when metadata is not enabled, while
               // dIsMetaLocation below still follows isMetadata alone.
               String path = ( isMetadata && m_isMetaPathEnabled ? m_ftpMetaPath : m_ftpArchivePath );
               String batchString = "[" + m_ID + "][" + path + "][" + (isMetadata ? "Y" : "N") + "]";
               // The cached flag stops the same batch, location and kind from being inserted again
               // during this service call.
               boolean insertedBatch = StringUtils.convertToBool((String) m_service.getCachedObject(batchString), false);
               
               if(!insertedBatch) {
                  m_args.putLocal("dBatchID", m_ID);
                  m_args.putLocal("dLocation", path);
                  m_args.putLocal("dActionDate", LocaleUtils.formatODBC(new Date()));
                  m_args.putLocal("dDispositionID", p.getProperty("dDispositionID"));
                  m_args.putLocal("dIsMetaLocation", (isMetadata ? "Y" : "N"));
   
                  ResultSet rset = m_workspace.createResultSet("QsimpleStorageArchiveMap", m_args);
                  // The query also guards against a row already stored by an earlier service call.
                  if (rset == null || rset.isEmpty()) {
                     m_workspace.execute("IsimpleStorageArchiveMap", m_args);
                  }
   
                  // The flag is set even when the row already existed, so the query is not
                  // repeated.
                  m_service.setCachedObject(batchString, "1");
               }
           }
      } catch (Exception e) {
         disconnectFromFtp(m_docFtpClient, m_docServer);
         disconnectFromFtp(m_metaFtpClient, m_metaServer);
         m_password = null;
         m_userid = null;
         String msg = LocaleUtils.encodeMessage("csRMAUnableToArchiveFile", e.getMessage(), fileName);
         m_service.createServiceException(null, msg);
      }
   }

   /**
    * Extract the FTP server connection information.
    * @param location - The simple storage path
    * @param isDocServer - Is this for data server?
    * @throws ServiceException
    * @throws DataException
    */
   private void extractFtpConnectionInfo(String location, boolean isDocServer) throws ServiceException, DataException {
      String tempString = location.substring(location.indexOf("ftp://")+6);
      
      if (isDocServer) {
    	  m_docServer = tempString.substring(0, tempString.indexOf("/"));
          m_docRemoteDir = tempString.substring(tempString.indexOf(m_docServer)
        		  + m_docServer.length() + 1);
      }
      else {
    	  m_metaServer = tempString.substring(0, tempString.indexOf("/"));
          m_metaRemoteDir = tempString.substring(tempString.indexOf(m_metaServer)
        		  + m_metaServer.length() + 1);
      }

      // UID and PW are optional in dParameters
      // Need to extract ",ftpuserid=accountUID,ftppassword=somePassword"
      String p = m_binder.getLocal("dParameters");
      if (p == null) {
         return;
      }
      String[] params = p.split(",");
      for (int i = 0; i < params.length; i++) {
         int index = params[i].indexOf("=");
         if (index > 0 && index < params[i].length()) {
            String field = params[i].substring(0, index);
            String value = params[i].substring(index+1);
            if (field.equalsIgnoreCase("ftpuserid")) {
               m_userid = value;
            } else if (field.equalsIgnoreCase("ftppassword")) {
               m_password = value.toCharArray();
            }
         }
      }
   }
   
   /**
    * Test the connection to the FTP storage and report the result in the binder.
    * @param server
    * @param localBinder
    */
   public static void testConnection(String server, DataBinder localBinder) {
	   // Results go into ConnectionStatus and ConnectionDetails in localBinder; every failure,
	   // exceptions included, is reported there rather than thrown.
	   FTPClient client = new FTPClient();
	   try {
		   client.connect(server);
		   // Reply codes above 299 (intermediate, transient or permanent failures) are treated as
		   // a failed connection.
		   if(client.getReplyCode() > 299) {
			   localBinder.putLocal("ConnectionStatus", "wwRmaSimpleStorageConnectionFailed");
			   localBinder.putLocal("ConnectionDetails", client.getReplyString());
		   }
		   else {
			   // Uses the same field=value format as dParameters, read from the "params" value in
			   // the binder.
			   String params = localBinder.getLocal("params");
			   String username = "";
			   String password = "";
			   String[] paramPair = params.split(",");
			   for (int i = 0; i < paramPair.length; i++){
		           int index = paramPair[i].indexOf("=");
		           if ((index > 0) && (index < paramPair[i].length())) {
		              String field = paramPair[i].substring(0, index);
		              String value = paramPair[i].substring(index + 1);
		              if(field.equalsIgnoreCase("ftpuserid")) {
		                 username = value;
		              } else if (field.equalsIgnoreCase("ftppassword")) {
		                 password = value;
		              }
		           }
			   }
			   // A field that is absent logs in with an empty string.
			   client.login(username, password);
			   if(client.getReplyCode() > 299) {
				   localBinder.putLocal("ConnectionStatus", "wwRmaSimpleStorageConnectionFailed");
				   localBinder.putLocal("ConnectionDetails", client.getReplyString());
			   }
			   else {
				   localBinder.putLocal("ConnectionStatus", "wwRmaSimpleStorageConnectionSuccess");
				   localBinder.putLocal("ConnectionDetails", "");
			   }
		   }			   
	   } catch(Exception e) {
		   localBinder.putLocal("ConnectionStatus", "wwRmaSimpleStorageConnectionFailed");
		   localBinder.putLocal("ConnectionDetails", e.getMessage());
	   } finally {
		   // Errors while disconnecting are ignored, since the result has already been recorded.
		   try {
			   if(client.isConnected())
				   client.disconnect();
		   } catch (Exception e){}
	   }
   }
   
   /**
    * Checks and reports the status of the FTP server.
    * 
    * @param ftpClient
    * @throws ServiceException
    */
   private void checkStatus(FTPClient ftpClient) throws ServiceException {
	  // Any reply above 299 is reported as a service error carrying the server's reply text.
	  int statusCode = ftpClient.getReplyCode();
      if (statusCode > 299) {
      	 String status = ftpClient.getReplyString();
         m_service.createServiceException(null, status);
      }
   }
   
   /**
    * Connect to the specified FTP server.
    * 
    * @param ftpClient
    * @param server
    * @throws ServiceException
    */
   private void connectToFtp(FTPClient ftpClient, String server) throws ServiceException {
      try {
    	 // Skipping an open client lets both store methods call this without checking first.
    	 if(!ftpClient.isConnected())
    	 {
	         Report.trace(LOG_TYPE, "Connecting to FTP Server " + server, null);
	         ftpClient.connect(server);
	         int reply = ftpClient.getReplyCode();
	         // Only a 2xx greeting allows a login; otherwise the socket is closed before the error
	         // is reported.
	         if (!FTPReply.isPositiveCompletion(reply)) {
		         Report.trace(LOG_TYPE, "FTP Reply - " + ftpClient.getReplyString().trim(), null);
		         ftpClient.disconnect();
	             String msg = LocaleUtils.encodeMessage("csRMAUnableToConnectFtp", null, server);
	             throw new ServiceException(msg);
	         }
	
	         Report.trace(LOG_TYPE, "Logging in to FTP Server " + server, null);
	         ftpClient.login(m_userid, new String(m_password));
	         Report.trace(LOG_TYPE, "FTP Reply - " + ftpClient.getReplyString().trim(), null);
	         checkStatus(ftpClient);
	         
	         Report.trace(LOG_TYPE, "Setting file type to 'IMAGE_FILE_TYPE'", null);
	         // Binary transfer keeps ZIP and archive content byte-for-byte, with no line-ending
	         // conversion.
	         ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
	         Report.trace(LOG_TYPE, "FTP Reply - " + ftpClient.getReplyString().trim(), null);
    	 }
      } catch (Exception e) {
         String msg = LocaleUtils.encodeMessage("csRMAUnableToConnectFtp", e.getMessage(), server);
         m_service.createServiceException(null, msg);
      }
   }

   /**
    * Disconnect from the specified FTP server.
    * 
    * @param ftpClient
    * @param server
    * @throws ServiceException
    */
   private void disconnectFromFtp(FTPClient ftpClient, String server) throws ServiceException {
      try {
    	  // Safe to call on a client that never connected or was already disconnected.
    	  if (ftpClient.isConnected())
    	  {
	          Report.trace(LOG_TYPE, "Disconnecting from FTP Server " + server, null);
	          ftpClient.disconnect();
    	  }
      } catch (IOException e) {
         String msg = LocaleUtils.encodeMessage("csRMAUnableToDisconnectFtp", e.getMessage(), server);
         m_service.createServiceException(null, msg);
      }
   }

   /**
    * Enter local passive mode for FTP client.
    * 
    * @param ftpClient
    * @param server
    * @throws ServiceException
    */
   private void enterLocalPassiveMode(FTPClient ftpClient, String server) throws ServiceException {
	  Report.trace(LOG_TYPE, "Entering local passive mode on server " + server, null);
      // This call only sets client-side state and sends no command, so the reply traced and
      // checked below is the one left by the previous command.
      ftpClient.enterLocalPassiveMode();
      Report.trace(LOG_TYPE, "FTP Reply - " + ftpClient.getReplyString().trim(), null);
      checkStatus(ftpClient);
   }

   /**
    * Change working directory to the specified subfolder in FTP server.
    * 
    * @param ftpClient
    * @param server
    * @param dir
    * @throws IOException
    * @throws ServiceException
    */
   private void changeWorkingDirectory(FTPClient ftpClient, String server, String dir) throws IOException, ServiceException
   {
	   // A multi-level path is walked one segment at a time, so each missing level can be created
	   // before it is entered.
	   if (dir.indexOf("/")>=0)
	   {
		  String dirArr[] = dir.split("/");
		  for(int i=0;i<dirArr.length;i++)
		  {
			  String subDir = dirArr[i].trim();
			  // Empty segments from leading, trailing or doubled slashes are skipped. For example,
			  // "arc//rm/" is walked as "arc" then "rm".
			  if (subDir.length()>0)
			  {
		          if (ftpClient.changeWorkingDirectory(subDir))
		          {
			          Report.trace(LOG_TYPE, "Changing to FTP remote directory - " + dir + ", on server " + server, null);
			          Report.trace(LOG_TYPE, "FTP Reply - " + ftpClient.getReplyString().trim(), null);
		          }
		          else
		          {
		        	  // The directory is created, then entry is retried through this method.
		        	  makeDirectory(ftpClient, server, subDir);
		        	  changeWorkingDirectory(ftpClient, server, subDir);
		          }
			  }
	 	  }
	   }
	   else
	   {
	 	   if (ftpClient.changeWorkingDirectory(dir))
	       {
	          Report.trace(LOG_TYPE, "Changing to FTP remote directory - " + dir + ", on server " + server, null);
	          Report.trace(LOG_TYPE, "FTP Reply - " + ftpClient.getReplyString().trim(), null);
	       }
	       else
	       {
	      	 makeDirectory(ftpClient, server, dir);
	      	 changeWorkingDirectory(ftpClient, server, dir);
	       }  
	   }
       // Checks the last reply, which is from the final directory change.
       checkStatus(ftpClient);
   }

   /**
    * Create new folder in FTP server.
    * 
    * @param ftpClient
    * @param server
    * @param dir
    * @throws IOException
    * @throws ServiceException
    */
   private void makeDirectory(FTPClient ftpClient, String server, String dir) throws IOException, ServiceException {
      Report.trace(LOG_TYPE, "Creating FTP remote directory - " + dir + ", on server " + server, null);
      // A create failure, such as for an existing directory, is reported through checkStatus by
      // its reply code.
      ftpClient.makeDirectory(dir);
      Report.trace(LOG_TYPE, "FTP Reply - " + ftpClient.getReplyString().trim(), null);
      checkStatus(ftpClient);
   }

   /**
    * Change to the parent folder for the current working directory in FTP server.
    * 
    * @param ftpClient
    * @param server
    * @throws IOException
    * @throws ServiceException
    */
   private void changeToParentDirectory(FTPClient ftpClient, String server) throws IOException, ServiceException {
      Report.trace(LOG_TYPE, "Changing to FTP Parent directory on server " + server, null);
      // Moves up exactly one level, matching the one directory entered by each
      // checkOrCreateFtpDirectoryAndStore call.
      ftpClient.changeToParentDirectory();
      Report.trace(LOG_TYPE, "FTP Reply - " + ftpClient.getReplyString().trim(), null);
      checkStatus(ftpClient);
   }

   /**
    * Put file in the target FTP server.
    * 
    * @param ftpClient
    * @param server
    * @param file
    * @param is
    * @throws IOException
    * @throws ServiceException
    */
   private void storeFile(FTPClient ftpClient, String server, String file, InputStream is) throws IOException, ServiceException {
	  Report.trace(LOG_TYPE, "Putting file '" + file + "' in FTP Server " + server, null);
      // A failed transfer is detected only through the reply code checked below.
      ftpClient.storeFile(file, is);
      Report.trace(LOG_TYPE, "FTP Reply - " + ftpClient.getReplyString().trim(), null);
      checkStatus(ftpClient);
   }

   /**
    * Retrieve file from the target FTP server and write to the OutputStream object os.
    * 
    * @param ftpClient
    * @param server
    * @param file
    * @param os
    * @throws IOException
    * @throws ServiceException
    */
   private void retrieveFile(FTPClient ftpClient, String server, String file, OutputStream os) throws IOException, ServiceException {
      Report.trace(LOG_TYPE, "Retrieving file '" + file + "' from FTP Server " + server, null);
      ftpClient.retrieveFile(file, os);
      Report.trace(LOG_TYPE, "FTP Reply - " + ftpClient.getReplyString().trim(), null);
      checkStatus(ftpClient);
   }

   /**
    * Delete file from the target FTP server. 
    * 
    * @param ftpClient
    * @param server
    * @param pathname
    * @throws IOException
    * @throws ServiceException
    */
   private void deleteFile(FTPClient ftpClient, String server, String pathname) throws IOException, ServiceException {
      Report.trace(LOG_TYPE, "Deleting file '" + pathname + "' from FTP Server " + server, null);
      ftpClient.deleteFile(pathname);
      Report.trace(LOG_TYPE, "FTP Reply - " + ftpClient.getReplyString().trim(), null);
      checkStatus(ftpClient);
   }

   /**
    * Get SimpleFtpStorage version info
    * 
    * @param arg
    */
   public static Object idcVersionInfo(Object arg)
   {
      return "releaseInfo=7.3.5.185,relengDate=2013-07-11 17:07:21Z,releaseRevision=$Rev: 81147 $";
   }   
}
