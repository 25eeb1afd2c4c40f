/*
 * Builds a zip bundle from the files that a list of items resolves to, and separately writes one
 * item's metadata as an hda, csv or xml file for download. A static block loads an optional
 * handler class and utils class by reflection, but only when the Components table lists
 * ZipRenditionManagement. createRenditionBundle runs one sub-service per result-set row through a
 * fresh handler instance, and addEntry collects each resulting file path and size into a shared
 * list and a running total. The bundle is then checked against entry and size limits read from the
 * utils object and written to a zip. The zip is either handed to the file service for download or
 * stored in the user's workspace through a storage implementor. createExternalMetaFileName creates
 * a temp file and fills it through writeExternalMetadataForZipArchive.
 */
package norrano;

import commonutils.credentialstore.CuCredentialStoreUtils;

import zendatra.common.ClassHelper;
import zendatra.common.ClassHelperUtils;
import zendatra.common.FileUtils;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.resource.ResourceUtils;
import zendatra.server.DataUtils;
import zendatra.server.FileService;
import zendatra.server.PageMerger;
import zendatra.server.Service;
import zendatra.server.ServiceHandler;
import zendatra.shared.SharedObjects;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import norrano.simplestorage.SimpleStorage;

/**
 *  This service handler is used to support the
 *  Download Renditions Bundle feature in Records Management.
 */
public class ExternalZipRenditionsHandler extends ServiceHandler
{
	/**
	 * These four fields are filled only by the static block, and only when the Components table
	 * has a row named ZipRenditionManagement. The methods below test the object fields for null
	 * before calling into them reflectively.
	 */
	protected static Class m_zipRenditionsHandlerClass = null;
	protected static Class m_zipRenditionUtilsClass = null;
	protected static Object m_zipRenditionsHandlerObject = null;
	protected static Object m_zipRenditionUtilsObject = null;
	/**
	 * Set true only after both classes load and instantiate without error; any exception in the
	 * static block sets it false.
	 */
	protected static boolean m_zipRenditionsHandlerExists;
	static
	{
		try
		{
			DataResultSet components = 
				(DataResultSet)SharedObjects.getTable("Components");
			String componentName = 
				ResultSetUtils.findValue(components,"name","ZipRenditionManagement","name");
			// A null name means the component is not listed, so no class is loaded and every later
			// reflective step is skipped.
			if(componentName != null)
			{
				m_zipRenditionsHandlerClass = 
					Class.forName("ziprenditions.ZipRenditionsHandler");
				m_zipRenditionsHandlerObject = m_zipRenditionsHandlerClass.newInstance();
				m_zipRenditionUtilsClass = 
					Class.forName("ziprenditions.ZipRenditionUtils");
				m_zipRenditionUtilsObject = m_zipRenditionUtilsClass.newInstance();
				m_zipRenditionsHandlerExists = true;
			}
		}
		catch (Exception e)
		{
			m_zipRenditionsHandlerExists = false;
		}
	}
	public ExternalZipRenditionsHandler()
	{
	}

	/**
	  * This method is used for Download Renditions Bundle feature.
	  * Iterate through a result set containing
	  * a list of records, for each row, populate the binder,
	  * and then execute the request command (or the external or folder
	  * metadata file request) to get the contents for the file.
	  */
	public void createRenditionBundle()
		throws DataException, ServiceException
	{
		// A new handler instance is created on each call and initialized with this service. The
		// static instance only signals that the class is available.
		Object zipRenditionsHandler = null;
		if (m_zipRenditionsHandlerObject != null)
		{
			try
			{
				zipRenditionsHandler = m_zipRenditionsHandlerClass.newInstance();
				Class[] initParamTypes = { Service.class };
	            Object[] initParams = { m_service };
	          	ClassHelperUtils.executeMethod(zipRenditionsHandler,"init",
	          							initParams, initParamTypes);
	        }	          							
	        catch (Exception e)
	        {
	            throw (DataException)new DataException(e.getMessage()).initCause(e);
	        }	          							
		}
		// Action parameter 0 names the result set of items, and parameter 1 is the command run for
		// ordinary rows.
		String rsName = m_currentAction.getParamAt(0);
		String requestCommand = m_currentAction.getParamAt(1);

		DataResultSet drset = (DataResultSet)m_binder.getResultSet(rsName);
		String pkgPrefix = "pkg:";
		// The pkg:dDocName column is required; without it the request fails before any row is
		// processed.
		String primaryKey = pkgPrefix + "dDocName";
		FieldInfo nameFi = new FieldInfo();
		drset.getFieldInfo(primaryKey,nameFi);
		int nameIndex = nameFi.m_index;
		if (nameIndex < 0)
		{
			String errMsg = LocaleUtils.encodeMessage("csZipRenditionBundleMissingPrimaryKeyIndex",null,primaryKey);
			throw new DataException(errMsg);
		}

		Properties curProps = m_binder.getLocalData();
		String dir = DataBinder.getTemporaryDirectory();
		String filename = DataBinder.getNextFileCounter()+".zip";
		String curName = null;
		String curID = null;
		boolean isExternal = false;
		boolean isRecordsFolder = false;
		// A one-element array, so that addEntry can add each file's size to this running total
		// through the shared reference.
		long[] fileSizeTotal = { 0 };
		Vector renditionList = new Vector();
		try
		{
			drset.first();
			while (drset.isRowPresent() == true)
			{
				isExternal = false;
				isRecordsFolder = false;
				curName = null;
				curID = null;
				// Each row gets properties layered over the original local data, so row values
				// shadow request values without changing them; the finally block restores the
				// original object.
				Properties props = new Properties(curProps);
				m_binder.setLocalData(props);
				int numFields = drset.getNumFields();
				FieldInfo fi;
				String selectionMethod;
				String id = "";
				int revisionSelectionIndex = -1;
				for (int i = 0; i < numFields; ++i)
				{
					fi = new FieldInfo();
					drset.getIndexFieldInfo(i,fi);
					String fullKey = fi.m_name;
					// Only columns prefixed with pkg: are copied, with the prefix removed; for
					// example pkg:dID becomes the local value dID, trimmed.
					if (fullKey.indexOf(pkgPrefix) == 0)
					{
						String key = fullKey.substring(pkgPrefix.length());
						String def = "";
						String val = "";
						boolean setValue = true;
						if (fi.m_index == nameIndex)
						{
							// An empty primary key aborts the whole bundle, and the message
							// includes the row number.
							val = drset.getStringValue(fi.m_index);
							if (val.length() == 0)
							{
								String errMsg = LocaleUtils.encodeMessage("csZipRenditionBundleMissingPrimayKeyParameter",null,primaryKey,""+drset.getCurrentRow());
								throw new DataException(errMsg);
							}
							curName = val;
						}
						else
						{
							// An empty Rendition column defaults to Primary.
							if (key.equals("Rendition") == true)
							{
								def = "Primary";
							}
							// RevisionSelectionMethod is not copied here. Its index is kept so
							// that its default can be chosen after the loop, once it is known
							// whether any dID was given.
							if (key.equals("RevisionSelectionMethod") == false)
							{
								val = getResultSetValueWithDefault(drset,fi.m_index,def);
								if (key.equals("dID") == true)
								{
									id = val;
									curID = id;
								}
								// A renFlag of e selects the external metadata command and f
								// selects the records folder command; any other value, including
								// an empty one that defaults to n, keeps the action's command.
								if (key.equals("renFlag") == true)
								{
									def = "n";
									val = getResultSetValueWithDefault(drset,fi.m_index,def);
									if (val.equalsIgnoreCase("e") == true)
									{
										isExternal = true;
									}
									else if (val.equalsIgnoreCase("f") == true)
									{
										isRecordsFolder = true;
									}
								}
							}
							else
							{
								revisionSelectionIndex = fi.m_index;
								setValue = false;
							}
						}
						if (setValue == true)
						{
							val = val.trim();
							m_binder.putLocal(key,val);
						}
					}
				}
				// Worked case: a row with dID 42 and a blank RevisionSelectionMethod gets
				// Specific, and a row without a dID gets LatestReleased. An index of -1, meaning
				// the column is absent, also yields the default.
				String defSelectionMethod = "LatestReleased";
				if (id.length() > 0)
				{
					defSelectionMethod = "Specific";
				}
				selectionMethod = getResultSetValueWithDefault(drset,revisionSelectionIndex,defSelectionMethod);
				selectionMethod = selectionMethod.trim();
	
				m_binder.putLocal("RevisionSelectionMethod",selectionMethod);
				String externalRequestCommand = requestCommand;
				if (isExternal == true)
				{
					externalRequestCommand = "GET_EXTERNAL_METADATA_FILE";
				}
				else if (isRecordsFolder == true)
				{
					externalRequestCommand = "GET_FOLDER_METADATA_FILE";
				}
				FileService service = null;
				// The handler runs the chosen command as a sub-service against this row's local
				// data. addEntry then reads the file and binder of the returned service.
				if (m_zipRenditionsHandlerObject != null)
				{
					try
					{
						Class[] methodArgsClass = { String.class };
						Object[] methodArgs = { externalRequestCommand };
						service = (FileService)ClassHelperUtils.executeMethod(zipRenditionsHandler,
																			"createAndExecuteService",methodArgs, 																		      methodArgsClass);
		          	}
		          	catch (Exception e)
					{
						throw (DataException)new DataException(e.getMessage()).initCause(e);
					}
					
					addEntry(service,renditionList,fileSizeTotal);
				}
				drset.next();
			}
		}
		catch (Exception e)
		{
			String errmsgId = "csZipRenditionCreatingPackageListing";
			if ((curName != null) && (curName.length() > 0))
			{
				if ((curID != null) && (curID.length() != 0))
				{
					errmsgId = "csZipRenditionCreatingPackingListingItem2";
				}
				else
				{
					errmsgId = "csZipRenditionCreatingPackingListingItem1";
				}
			}
			String errMsg = LocaleUtils.encodeMessage(errmsgId,null,curName,curID);
			throw new ServiceException(errMsg,e);
		}
		finally
		{
			// Restores the request's own local data even after a failure, so later output does not
			// see the last row's values.
			m_binder.setLocalData(curProps);
		}
		boolean isSendFile = true;
		// When packageListOnly is true, only the listing is returned and no zip is written.
		isSendFile = !DataUtils.getLocalBoolean(m_binder,"packageListOnly",false);
		// When the utils object is unavailable, both limits stay 0 and the megabyte size stays 1.
		// Any non-empty list then exceeds the entry limit, and no file is sent.
		int maxEntries = 0;
		int maxSizeMegabytes = 0;
		int megabyteSize = 1;
		if (m_zipRenditionsHandlerExists == true)
		{
			if (m_zipRenditionsHandlerObject != null)
			{
				try
				{
					maxEntries = (m_zipRenditionUtilsClass.getField("m_maxFileEntriesForInteractiveDownload")).getInt(m_zipRenditionUtilsObject);
					maxSizeMegabytes = (m_zipRenditionUtilsClass.getField("m_maxSizeMegabytesForInteractiveDownload")).getInt(m_zipRenditionUtilsObject);
					megabyteSize = (m_zipRenditionUtilsClass.getField("m_megabyteSize")).getInt(m_zipRenditionUtilsObject);
				}
				catch (Exception e)
			    {
				    throw (DataException)new DataException(e.getMessage()).initCause(e);
			    }
			}
		}	
		m_binder.putLocal("MaxAllowedEntries",""+maxEntries);
		m_binder.putLocal("MaxAllowedSizeInMegabytes",""+maxSizeMegabytes);
		int numEntries = drset.getNumRows();
		// Worked case: 5,242,880 bytes with a megabyte size of 1,048,576 gives 5. Integer division
		// truncates, so 5.9 MB counts as 5 and passes a limit of 5.
		long numMegabytes = fileSizeTotal[0]/megabyteSize;
		m_binder.putLocal("numEntries",""+numEntries);
		m_binder.putLocal("sizeInMegabytes",""+numMegabytes);
		// This compares the number of result-set rows, not the number of collected entries.
		if (drset.getNumRows() > maxEntries)
		{
			m_binder.putLocal("TooManyRows","1");
			isSendFile = false;
		}
		if ((fileSizeTotal[0]/megabyteSize) > maxSizeMegabytes)
		{
			m_binder.putLocal("TooLargeFileSizes","1");
			isSendFile = false;
		}
		String zipPath = null;
		if (isSendFile == true)
		{
			// zipPath stays null unless the bundle is sent; the workspace branch relies on this to
			// skip storing.
			zipPath = dir+filename;
			m_binder.addTempFile(zipPath);
			String[] entry = null;
			ZipOutputStream zos = null;
			try
			{
				zos = new ZipOutputStream(new FileOutputStream(zipPath));
				// Each entry holds [0] the file path, [1] the entry name inside a source archive
				// (or null), and [2] the package entry name; the handler's writeEntry copies it
				// into the stream.
				for (int i = 0; i < renditionList.size(); ++i)
				{
					entry = (String[])renditionList.elementAt(i);
					if (m_zipRenditionsHandlerObject != null)
					{
						try
						{
							Class[] methodArgsClass = { String[].class, ZipOutputStream.class };
							Object[] methodArgs = { entry, zos };
							ClassHelperUtils.executeMethod(zipRenditionsHandler,"writeEntry",methodArgs, methodArgsClass);
			          	}
			          	catch (Exception e)
						{
							throw (DataException)new DataException(e.getMessage()).initCause(e);
						}
						
					}
				}
			}
			catch (IOException e)
			{
				// If an entry was already taken, the message names its file and package name;
				// otherwise the output file could not be opened.
				String errMsg = null;
				if (entry != null)
				{
					errMsg = LocaleUtils.encodeMessage("csZipRenditionFailedToWriteEntry",null,entry[0],entry[2]);
				}
				else
				{
					errMsg = LocaleUtils.encodeMessage("csZipRenditionFailedToOpenZipOutFile",null,zipPath);
				}
				throw new ServiceException(errMsg,e);
			}
			finally
			{
				FileUtils.closeObject(zos);
			}
		}
		// The service running this action must be a FileService, or this cast throws.
		FileService fileService = (FileService)m_service;
		fileService.setSendFile(isSendFile);
		m_binder.putLocal("TotalSize",""+fileSizeTotal[0]);
		String downloadName = "bundle";
		// A lookup that returns nothing, an empty string or the key itself is treated as missing,
		// and the name falls back to bundle.
		downloadName = LocaleResources.getString("csZipRenditionBundleName",m_service);
		if ((downloadName == null) || 
			(downloadName.length() == 0) || 
			(downloadName.equals("csZipRenditionBundleName")))
		{
			downloadName = "bundle";
		}
		// An isWorkspaceTransfer value of 1 sends the result to the user's workspace, and the
		// first row of USER_INFO supplies the workspace type and location.
		String isWorkspaceTransfer = m_binder.getAllowMissing("isWorkspaceTransfer");
		if((isWorkspaceTransfer != null) && (isWorkspaceTransfer.equals("1")))
		{
			ResultSet uwsRS = m_binder.getResultSet("USER_INFO");
			if (uwsRS.first())
			{
				String uWorkspaceType = uwsRS.getStringValueByName("uWorkspaceType");
				String uWorkspaceLocation = uwsRS.getStringValueByName("uWorkspaceLocation");
				
				// The workspace type "Other" is sent as a normal download. An empty workspace
				// location returns without attaching the zip. Any other type stores the zip, when
				// one was written, through the first implementor whose storageType matches, ignoring case.
				if (uWorkspaceType.equalsIgnoreCase("Other"))
				{
					m_service.setConditionVar("SuppressCacheControlHeader", true);
					fileService.setFile(zipPath);
					fileService.setDownloadName(downloadName+".zip");
	        		fileService.setDownloadFormat("application/zip");
					m_binder.putLocal("dExtension","zip");
				}
				else if ((uWorkspaceLocation == null) || (uWorkspaceLocation.equals("")))
				{
					return;
				}
				else
				{
					m_binder.putLocal("uWorkspaceLocation", uWorkspaceLocation);
					
					// Scans SimpleStorageImplementors and stops at the first row whose storageType
					// matches the workspace type.
					String storageImplementor = null;
					DataResultSet drs = (DataResultSet)SharedObjects.getTable("SimpleStorageImplementors");
					drs.first();
					while(drs.isRowPresent())
					{
		                if (uWorkspaceType.equalsIgnoreCase(drs.getStringValueByName("storageType")))
						{
		                    storageImplementor = drs.getStringValueByName("storageImplementor");
		                    break;
		                }
		                drs.next();
					}
					
					// Storing is skipped when no implementor matches or when no zip was written
					// because of the limits or packageListOnly.
					if ((storageImplementor != null) && (zipPath != null))
					{
					    // The implementor is built by class name and receives the workspace, the
					    // binder and the service as construction parameters.
					    Object[] classHelperParams = { m_workspace, m_binder,m_service };
					    ClassHelper classHelper = new ClassHelper();
					    classHelper.init(storageImplementor, classHelperParams);
					    SimpleStorage simpleStorage = (SimpleStorage)classHelper.getClassInstance();
					    
					    Properties prop = new Properties();
					    // Worked case: basketName "My Basket" with file 123.zip gives the folder
					    // name My-Basket_123.
					    String folderName = m_binder.getLocal("basketName").replaceAll(" ", "-") + "_" + filename.substring(0, filename.indexOf("."));
					    prop.setProperty("folderName", folderName);
					    RmaEncryption rcrypt = new RmaEncryption();
					    // dParameters holds comma-separated name=value pairs, and each = is turned
					    // into a colon before splitting. Strings of one character or fewer are
					    // skipped. Only the text between the first and second colon is used as the
					    // value.
					    String paramList = m_binder.getLocal("dParameters");
					    
					    if (paramList.length() > 1)
					    {
					    	paramList = paramList.replace("=", ":");
					        String[] dispParams = paramList.split(",");
					        for (int i = 0; i < dispParams.length; i++)
					        {
					            String[] paramPairs = dispParams[i].split(":");
					            String encryptedValue = "";
					            // #prompt# takes the value from the local value named by the
					            // parameter. #managed# reads a stored credential keyed by the
					            // user's dName plus :Workspace, then :pwd when the name contains
					            // password and :user otherwise. Any other value is used literally.
					            if (paramPairs[1].equalsIgnoreCase("#prompt#"))
					            {
					                rcrypt.init(m_binder.getLocal(paramPairs[0]));
					            }
					            else if (paramPairs[1].equalsIgnoreCase("#managed#"))
					            {
					                rcrypt.init((String)CuCredentialStoreUtils.getCredentialString(uwsRS.getStringValueByName("dName") + 
					                		":Workspace"+(paramPairs[0].indexOf("password") >= 0 ? ":pwd" : ":user")));
					            }
					            else
					            {
					                rcrypt.init(paramPairs[1]);
					            }
					            // Every resolved value is encrypted before it is placed in the
					            // properties passed to the storage implementor.
					            encryptedValue = rcrypt.encrypt();
					            prop.setProperty(paramPairs[0], encryptedValue);
					        }
					    }
					
					    try
					    {
					        // On success, the folder name is published as workspaceDestination.
					        // Any failure is rethrown with the implementor name, without the
					        // original cause attached.
					        simpleStorage.insertFileUnpacked(zipPath, prop);
					        m_binder.putLocal("workspaceDestination", folderName);
					    }
					    catch (Exception e)
					    {
					        String messageMap = LocaleUtils.encodeMessage("errorMsg", e.getMessage(), storageImplementor);
					        throw new ServiceException(messageMap);
					    }
					}
				}
			}
		}
		else
		{
			// This is the ordinary download path: the zip is sent as application/zip under the
			// localized bundle name.
			m_service.setConditionVar("SuppressCacheControlHeader", true);
			fileService.setFile(zipPath);
			fileService.setDownloadName(downloadName+".zip");
	        fileService.setDownloadFormat("application/zip");
			m_binder.putLocal("dExtension","zip");
		}
	}

	/**
	 * The file returned by the executed service is converted to
	 * a file path name (either an archive rendition or an absolute file path).
	 * The file path name and an optional entry name are added
	 * as an element of the rendition list.
	 * In addition to the file path, the fileSizeTotal[0] is updated by the size of the file for
	 * the statistical reason.
	 */
	public void addEntry(FileService service, Vector entries, long[] fileSizeTotal)
			throws IOException,DataException,ServiceException
	{
		DataBinder binder = service.getBinder();
		String releaseState= binder.getAllowMissing("dReleaseState");
		boolean isReleased = false;
		if (releaseState != null)
		{
			// A release state of I, U or Y marks the item as latest released, and the result is
			// published as isLatestReleased, either 1 or empty.
			isReleased = ("IUY".indexOf(releaseState) >= 0);
		}
		// Strips the last extension: report.pdf becomes report. A name whose only dot is at
		// position 0, such as .cfg, is kept whole.
		String downloadNameRoot = service.getDownloadName();
		int index = downloadNameRoot.lastIndexOf('.');
		if (index > 0)
		{
			downloadNameRoot = downloadNameRoot.substring(0,index);
		}
		binder.putLocal("downloadNameRoot",downloadNameRoot);
		String isReleasedStr = isReleased?"1":""; 
		binder.putLocal("isLatestReleased",isReleasedStr);
		PageMerger merger = service.getPageMerger();
		// The package entry name include is evaluated against the sub-service's merger, and
		// pkgEntryName is read from its binder afterwards; when absent it becomes empty.
		if (m_zipRenditionUtilsObject != null)
		{
			try
			{
				Class[] methodArgsClass = { PageMerger.class,String.class,String.class };
				Object[] methodArgs = { merger,"ziprendition_package_entry_name","!csZipRenditionCreateEntryNameInclude" };
				ClassHelperUtils.executeMethod(m_zipRenditionUtilsObject,"evaluateResourceInclude",
										       methodArgs,methodArgsClass);
	      	}
	      	catch (Exception e)
 		    {
 			    throw (DataException)new DataException(e.getMessage()).initCause(e);
 		    }
		}   
		    					
		String pkgEntryName = binder.get("pkgEntryName");
		if (pkgEntryName == null)
		{
			pkgEntryName = "";
		}
		String filePath = service.getFile();
		ZipFile zipFile = null;
		long curSize = 0;
		String entryName = null;
		try
		{
			// For a rendition download, the file is an archive and renditionPath, encoded in HTTP
			// header style, names the entry. The size used is that entry's uncompressed size, and
			// a missing entry raises a DataException.
			if (service.isConditionVarTrue("IsRenditionDownload") == true)
			{
				entryName = binder.getLocal("renditionPath");
				entryName = StringUtils.encodeHttpHeaderStyle(entryName,false);
				zipFile = new ZipFile(filePath);
				ZipEntry zipEntry = zipFile.getEntry(entryName);
				if (zipEntry != null)
				{
					curSize = zipEntry.getSize();
				}
				else
				{
					String errMsg = LocaleUtils.encodeMessage("csZipRenditionEntryNotFound",null,filePath,entryName);
					throw new DataException(errMsg);
				}
			}
			else
			{
				// For an ordinary file, the path must exist as a file, and its length is used as
				// the size.
				File f = new File(filePath);
				String rootMsg = LocaleUtils.encodeMessage("csZipRenditionFileNotFoundForPackageEntry",null,pkgEntryName);
				FileUtils.validatePath(filePath,rootMsg,true,false);
				curSize = f.length();
			}
		}
		finally
		{
			// Closes the archive opened for the size lookup, even when the entry was not found.
			FileUtils.closeObject(zipFile);
		}
		binder.putLocal("fileSize",""+curSize);
		binder.putLocal("filePath",filePath);
		if (entryName != null)
		{
			binder.putLocal("entryName",entryName);
		}
		// The entry is recorded only after its size has been determined, so a failed lookup adds
		// nothing to the list.
		String[] entry = { filePath, entryName, pkgEntryName };
		entries.addElement(entry);
		// PACKAGE_LIST is created once in the request binder with a single dID column. The same
		// set is then placed in each sub-service binder, so the second include works on the shared
		// list.
		DataResultSet packageList = (DataResultSet)m_binder.getResultSet("PACKAGE_LIST");
		if (packageList == null)
		{
			packageList = new DataResultSet(new String[] { "dID"});
			m_binder.addResultSet("PACKAGE_LIST",packageList);
		}
		binder.addResultSet("PACKAGE_LIST",packageList);
		// The total is updated only when a non-empty array is passed.
		if ((fileSizeTotal != null) && (fileSizeTotal.length > 0))
		{
			fileSizeTotal[0] += curSize;
		}
		if (m_zipRenditionUtilsObject != null)
		{
			try
			{
				Class[] methodArgsClass = { PageMerger.class,String.class,String.class };
				Object[] methodArgs = { merger,"ziprendition_package_list_entry","!csZipRenditionCreateEntryNameInclude" };
				ClassHelperUtils.executeMethod(m_zipRenditionUtilsObject,"evaluateResourceInclude",
										       methodArgs,methodArgsClass);
	      	}
	      	catch (Exception e)
 		    {
 			    throw (DataException)new DataException(e.getMessage()).initCause(e);
 		    }
		}   
		    					
	}

	/**
	 * Returns def when the index is negative or the stored value is empty. A non-empty value is
	 * returned untrimmed.
	 */
	public String getResultSetValueWithDefault(ResultSet rset, int index, String def)
	{
		String val = def;
		if (index >= 0)
		{
			String newVal = rset.getStringValue(index);
			if (newVal.length() > 0)
			{
				val = newVal;
			}
		}
		return val;
	}

	/**
	 *  Generate the metadata file for external metadata properties.
	 */
	public void createExternalMetaFileName() 
		throws DataException, ServiceException	
	{
		// Action parameter 0 names the result set, and parameter 1 is the metadata type that
		// chooses the xml root element.
		String resultSetName = m_currentAction.getParamAt(0);
		String metaFileType = m_currentAction.getParamAt(1);
		DataResultSet drset = (DataResultSet)m_binder.getResultSet(resultSetName);
		// Any RmaArchiveMetaFormat value other than csv or xml, including an unset one, gives hda.
		String archiveFormat = SharedObjects.getEnvironmentValue("RmaArchiveMetaFormat");
		if (archiveFormat == null)
		{
			archiveFormat = "hda";
		}
		else if (!(archiveFormat.equals("csv") || archiveFormat.equals("xml")))
		{
			archiveFormat = "hda";
		}
	
		// Generate metafile. Create temp file
		String tempFilePath = DataBinder.m_tempDir + DataBinder.getNextFileCounter() + "." + archiveFormat;
		m_binder.addTempFile(tempFilePath);
		File tempFile = new File(tempFilePath);
		String fileName = tempFile.getName();		
	
		// write content to the temp file.
		try
		{
			writeExternalMetadataForZipArchive(drset, tempFile, archiveFormat, metaFileType);
		} 
		catch (Exception e)
		{
			throw new ServiceException(e.getMessage(), e);
		}
	
		// Set up return data for file service
		if (m_service instanceof FileService)
		{
			FileService fileService = (FileService) m_service;
			fileService.setFile(tempFilePath);
			fileService.setDownloadName(FileUtils.getName(tempFilePath));
			fileService.setSendFile(true);
		}
		m_binder.putLocal("dExtension", archiveFormat);
		m_binder.putLocal("dOriginalName", fileName);
		m_binder.putLocal("dRevLabel","");
		// The result set, whose date fields were already reformatted in place, is returned as
		// FILE_DOC_INFO.
		m_binder.addResultSet("FILE_DOC_INFO", drset);
	}

	public void writeExternalMetadataForZipArchive(DataResultSet drset, File file, String archiveFormat, String metaFileType)
			throws IOException, ServiceException, DataException
	{
		FileOutputStream fos = null;
		boolean isHdaFormat = archiveFormat.equals("hda");
		try
		{
			// No stream is opened for hda, because serializeDataBinder writes the file itself from
			// its directory and name.
			if (!isHdaFormat)
			{
				fos = new FileOutputStream(file);
			}
	
			// Reformat date fields with the system date format.
			int numFields = drset.getNumFields();
			// Date fields in the current row are replaced by strings in the system date format, so
			// the row properties read afterwards hold formatted text, and the result set itself is
			// changed.
			for(int i=0; i < numFields; i++)
			{
				FieldInfo fi = new FieldInfo();
				drset.getIndexFieldInfo(i, fi);
				// 5 is the date field type
				if(fi.m_type == 5)
				{
					Date dte = drset.getDateValue(i);
					if(dte != null)
					{
						String dateStr = LocaleResources.m_systemDateFormat.format(dte, null);
						drset.setCurrentValue(i, dateStr);
					}
				}
			}
			
			// Only the current row is written; other rows are ignored.
			Properties props = drset.getCurrentRowProps();
			String dateFormatStr = LocaleResources.m_systemDateFormat.toPattern();
			if (archiveFormat.equals("hda"))
			{
				// Serialize properties.
				DataBinder data = new DataBinder();
				data.setLocalData(props);
				data.m_blDateFormat = LocaleResources.m_systemDateFormat;
	
				String filePath = file.getAbsolutePath();
				String dir = FileUtils.getDirectory(filePath);
				String fileName = FileUtils.getName(filePath);
				ResourceUtils.serializeDataBinder(dir, fileName, data, true, false);
			} 
			else if (archiveFormat.equals("csv"))
			{
				// The csv output has a Name,Value header, then a blDateFormat line with the
				// pattern, then one key,"value" line per property. Property order follows the
				// enumeration of the properties and is not fixed, and keys are written without
				// encoding.
				RecordsProcessingUtils.writeStreamLine(fos, "Name,Value", false);
	
				// Generate date format.
				RecordsProcessingUtils.writeStreamLine(fos, "blDateFormat," + "\"" + RecordsProcessingUtils.csvEncodeValue(dateFormatStr) + "\"", false);
	
				// Write the properties to the temp file.
				Enumeration en = props.keys();
				while (en.hasMoreElements())
				{
					String key = (String) en.nextElement();
					String value = props.getProperty(key);
					RecordsProcessingUtils.writeStreamLine(fos, key + "," + "\"" + RecordsProcessingUtils.csvEncodeValue(value) + "\"", false);
				}
			}
			else if (archiveFormat.equals("xml"))
			{
				// The root element is ExternalMeta for the external type and RecordsFolderMeta for
				// the recordsfolder type. Values are XML-escaped, and property keys are used
				// directly as element names.
				String metaHeader = "";
				if (metaFileType.equals("external"))
				{
					metaHeader = "ExternalMeta";
				}
				else if (metaFileType.equals("recordsfolder"))
				{
					metaHeader = "RecordsFolderMeta";
				}
				RecordsProcessingUtils.writeStreamLine(fos, "<?xml version='1.0' encoding='utf-8'?>", true);
				RecordsProcessingUtils.writeStreamLine(fos, "<" + metaHeader + ">", true);
	
				// Generate date format.
				RecordsProcessingUtils.writeStreamLine(fos, "<blDateFormat>" + StringUtils.encodeXmlEscapeSequence(dateFormatStr) + "</blDateFormat>", true);
	
				// Write the properties to the temp file.
				Enumeration en = props.keys();
				while (en.hasMoreElements())
				{
					String key = (String) en.nextElement();
					String value = props.getProperty(key);
					RecordsProcessingUtils.writeStreamLine(fos, "<" + key + ">" + StringUtils.encodeXmlEscapeSequence(value) + "</" + key + ">", true);
				}
				RecordsProcessingUtils.writeStreamLine(fos, "</" + metaHeader + ">", true);
			}
		} finally
		{
			// The stream is closed only for csv and xml, the formats that opened one.
			if (fos != null)
			{
				fos.close();
			}
		}
	}
	
	/**
	 * Version info for this file.
	 */
	static public Object idcVersionInfo(Object arg) {
		// Returns a fixed string of comma-separated key=value release fields; the argument is
		// ignored.
		return "releaseInfo=7.3.5.185,relengDate=2013-07-11 17:07:21Z,releaseRevision=$Rev: 106801 $";
	}
}
