package norrano;

import commonutils.cache.CacheHandler;
import commonutils.credentialstore.CuCredentialStoreUtils;
import commonutils.streambinder.StreamResultSet;

import folios.FolioManager;
import folios.FolioRenderer;

import zendatra.common.ClassHelper;
import zendatra.common.FileUtils;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.MapParameters;
import zendatra.data.PropParameters;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.filestore.FileStoreProvider;
import zendatra.filestore.IdcFileDescriptor;
import zendatra.resource.ResourceUtils;
import zendatra.server.FileService;
import zendatra.server.ServiceHandler;
import zendatra.shared.SharedObjects;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import norrano.simplestorage.SimpleFtpStorage;
import norrano.simplestorage.SimpleStorage;

public class NorraNoHandler extends ServiceHandler
{
	public static String[] m_folderMetaQuery = { "QfolderMeta", "dFolderID" }; //$NON-NLS-1$
	public static String[] m_folderChildrenQuery = { "QchildFoldersMeta", "dFolderID" }; //$NON-NLS-1$
	public static String[] m_catMetaQuery = { "QcatMeta", "dCategoryID" }; //$NON-NLS-1$
	public static String[] m_catChildrenQuery = { "QcategoryFoldersMeta", "dCategoryID" }; //$NON-NLS-1$ //$NON-NLS-2$

	public void rmaDownloadFolioWorkspace() throws ServiceException, DataException, IOException
	{
		DataBinder folioBinder = (DataBinder) m_service.getCachedObject("FolioObject"); //$NON-NLS-1$
		if(folioBinder == null)
		{
			throw new ServiceException("csCpdFolioMissing"); //$NON-NLS-1$
		}
		FolioManager manager = (FolioManager) m_service.getCachedObject("FolioManager"); // get folio manager //$NON-NLS-1$
		this.m_service.setConditionVar("validateFolioDocumentAccess", true); //$NON-NLS-1$
		if(manager == null)
		{
			manager = new FolioManager();
			manager.init(this.m_workspace, this.m_service);
		}
		// create renderer for zip file
		String renditionID = "zip"; //$NON-NLS-1$
		FolioRenderer renderer = manager.createRenderer(renditionID);
		// prepare the output stream
		String fileName = DataBinder.getTemporaryDirectory() + DataBinder.getNextFileCounter() + ".zip"; //$NON-NLS-1$
		OutputStream os = new FileOutputStream(fileName);
		this.m_binder.addTempFile(fileName);

		try
		{
			renderer.init(folioBinder, manager, os);
			renderer.render();
		}
		catch(ServiceException s)
		{
			this.m_service.createServiceException(s, "!csCpdUnableToCreateRendition"); //$NON-NLS-1$
		}
		finally
		{
			FileUtils.closeObject(os);
		}
		DataResultSet drs = (DataResultSet) this.m_binder.getResultSet("ORIGINAL_DOC_INFO"); //$NON-NLS-1$
		String dExtension = drs.getStringValueByName("dExtension"); //$NON-NLS-1$
		String dDocTitle = drs.getStringValueByName("dDocTitle");//$NON-NLS-1$
		String folioFileName = dDocTitle;
		if(!dExtension.equals("")) //$NON-NLS-1$
		{
			dExtension = '.' + dExtension.toLowerCase();
			folioFileName = folioFileName + dExtension;
		}
		String tmpDirectory = DataBinder.getTemporaryDirectory();
		String tmpFileName = DataBinder.getNextFileCounter() + dExtension;
		FileStoreProvider fs = this.m_service.m_fileStore;
		Map map = new HashMap();
		MapParameters params = new MapParameters(map);
		map.put("RenditionId", "primaryFile"); //$NON-NLS-1$ //$NON-NLS-2$
		Properties props = drs.getCurrentRowProps();
		PropParameters pp = new PropParameters(props, params);
		IdcFileDescriptor file = fs.createDescriptor(pp, map, this.m_service);
		InputStream in = fs.getInputStream(file, null);
		OutputStream out = new FileOutputStream(tmpDirectory + tmpFileName);
		this.m_binder.addTempFile(tmpDirectory + tmpFileName);
		byte[] buf = new byte[16384];
		int num = 0;
		while((num = in.read(buf)) > 0)
		{
			out.write(buf, 0, num);
		}
		FileUtils.closeObject(out);
		FileUtils.closeObject(in);
		String zipFileName = DataBinder.getTemporaryDirectory() + DataBinder.getNextFileCounter() + ".zip"; //$NON-NLS-1$
		this.m_binder.addTempFile(zipFileName);
		out = new FileOutputStream(zipFileName);
		ZipOutputStream zos = new ZipOutputStream(out);
		in = new FileInputStream(fileName);
		ZipInputStream zis = new ZipInputStream(in);
		ZipEntry entry;

		for(entry = zis.getNextEntry(); entry != null; entry = zis
				.getNextEntry())
		{
			zos.putNextEntry(entry);
			buf = new byte[16384];
			num = 0;
			while((num = zis.read(buf)) > 0)
			{
				zos.write(buf, 0, num);
			}
			zos.closeEntry();
		}

		FileUtils.closeObject(in);
		entry = new ZipEntry(folioFileName);
		zos.putNextEntry(entry);
		buf = new byte[16384];
		num = 0;
		in = new FileInputStream(tmpDirectory + tmpFileName);
		while((num = in.read(buf)) > 0)
		{
			zos.write(buf, 0, num);
		}
		zos.closeEntry();
		FileUtils.closeObject(in);

		Properties metaProps = drs.getCurrentRowProps();
		DataBinder metaBinder = new DataBinder();
		metaBinder.setLocalData(metaProps);
		String tmpMetaFileName = DataBinder.getNextFileCounter() + ".hda"; //$NON-NLS-1$
		ResourceUtils.serializeDataBinder(tmpDirectory, tmpMetaFileName,
				metaBinder, true, false);
		in = new FileInputStream(tmpDirectory + tmpMetaFileName);
		entry = new ZipEntry(dDocTitle + "_metadata.hda"); //$NON-NLS-1$
		zos.putNextEntry(entry);
		buf = new byte[16384];
		num = 0;
		while((num = in.read(buf)) > 0)
		{
			zos.write(buf, 0, num);
		}
		zos.closeEntry();
		zos.close();
		zis.close();
		FileUtils.closeObject(out);
		FileUtils.closeObject(in);
		fileName = zipFileName;

		ResultSet userInfo = this.m_binder.getResultSet("USER_INFO"); //$NON-NLS-1$
		if(userInfo.first())
		{
			int typeIndex = userInfo.getFieldInfoIndex("uWorkspaceType"); //$NON-NLS-1$
			int locIndex = userInfo.getFieldInfoIndex("uWorkspaceLocation"); //$NON-NLS-1$
			String uWorkspaceType = typeIndex == -1 ? "" : userInfo.getStringValue(typeIndex); //$NON-NLS-1$
			String uWorkspaceLocation = locIndex == -1 ? "" : userInfo.getStringValue(locIndex); //$NON-NLS-1$
			if(uWorkspaceType == null || uWorkspaceType.length() == 0 || uWorkspaceType.equalsIgnoreCase("Other")) //$NON-NLS-1$
			{
					FileService fileService = (FileService)m_service;
					fileService.setSendFile(true);
					fileService.setFile(fileName);				
					fileService.setDownloadName(dDocTitle + ".zip"); //$NON-NLS-1$
					fileService.setDownloadFormat("application/zip"); //$NON-NLS-1$
					m_binder.putLocal("dExtension", "zip"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			else
			{
			if(uWorkspaceLocation!=null && !uWorkspaceLocation.equals("")) //$NON-NLS-1$
			{
			m_binder.putLocal("uWorkspaceLocation", uWorkspaceLocation); //$NON-NLS-1$
			String storageImplementor = null;
			DataResultSet impRSet = SharedObjects.getTable("SimpleStorageImplementors"); //$NON-NLS-1$
			impRSet.first();
			while(impRSet.isRowPresent())
			{
				if(uWorkspaceType.equalsIgnoreCase(impRSet.getStringValueByName("storageType"))) //$NON-NLS-1$
				{
					storageImplementor = impRSet.getStringValueByName("storageImplementor"); //$NON-NLS-1$
					break;
				}
				impRSet.next();
			}

			if(storageImplementor != null)
			{
				Object[] wsParams = {m_workspace, m_binder, m_service};
				ClassHelper helper = new ClassHelper();
				helper.init(storageImplementor, wsParams);
				SimpleStorage storage = (SimpleStorage) helper
						.getClassInstance();
				Properties prop = new Properties();
				String folderName = dDocTitle;
				prop.setProperty("folderName", folderName); //$NON-NLS-1$
				RmaEncryption rcrypt = new RmaEncryption();

				String paramList = this.m_binder.getLocal("dParameters"); //$NON-NLS-1$
				if(paramList.length() > 1)
				{
					String[] dispParams = paramList.split(","); //$NON-NLS-1$
					for(int i = 0; i < dispParams.length; ++i)
					{
						String[] paramPairs = dispParams[i].split("="); //$NON-NLS-1$
						String encryptedValue = ""; //$NON-NLS-1$
						if(paramPairs[1].equalsIgnoreCase("#prompt#")) //$NON-NLS-1$
						{
							rcrypt.init(this.m_binder.getLocal(paramPairs[0]));
						}
						else if(paramPairs[1].equalsIgnoreCase("#managed#")) //$NON-NLS-1$
						{
							rcrypt.init((String) CuCredentialStoreUtils.getCredentialString(userInfo
									.getStringValueByName("dName") //$NON-NLS-1$
									+ ":Workspace" //$NON-NLS-1$
									+ ( (paramPairs[0].indexOf("password") >= 0) ? //$NON-NLS-1$
											":pwd" : ":user"))); //$NON-NLS-1$ //$NON-NLS-2$
						}
						else
						{
							rcrypt.init(paramPairs[1]);
						}

						encryptedValue = rcrypt.encrypt();
						prop.setProperty(paramPairs[0], encryptedValue);
					}
				}
				try
				{
					storage.insertFileUnpacked(fileName, prop);
				}
				catch(Exception e)
				{
					String msg = LocaleUtils.encodeMessage("errorMsg", e //$NON-NLS-1$
							.getMessage(), storageImplementor);
					throw new ServiceException(msg);
				}
			}
			}
			Vector<String> actionParams = new Vector<String>();
			actionParams.add("IdcService=EDIT_FOLIO&dID=" + m_binder.getLocal("dID") + "&RevisionSelectionMethod=Specific"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			m_service.doCodeWithActionParameters("prepareRedirect", actionParams); //$NON-NLS-1$
			}
		}
	}
	
	public void rmaGetPathOnly() throws DataException, ServiceException, IOException
	{
		String id = m_binder.getLocal("dID"); //$NON-NLS-1$
		String type = m_binder.getLocal("dType"); //$NON-NLS-1$
		String path = ""; //$NON-NLS-1$
		boolean isRtl = StringUtils.convertToBool(m_binder.getLocal("isRtl"), false); //$NON-NLS-1$
		if(type.equals("folder") && id.indexOf(",") >= 0) //$NON-NLS-1$ //$NON-NLS-2$
		{
			Vector vSubstrings = StringUtils.parseArrayEx(id, ',', '^', true);

			int size = vSubstrings.size();
			for(int i = 0; i < size; i++)
			{
				String idTemp = (String) vSubstrings.elementAt(i);

				if(idTemp.length() > 0)
				{
					DataResultSet drset = rmaGetPathEx(idTemp, type,
							m_workspace, m_binder);
					String pathTemp = ""; //$NON-NLS-1$
					drset.first();
					while(drset.isRowPresent())
					{
						if(pathTemp.length() > 0)
						{
							if(isRtl)
							{
								pathTemp = ":" + pathTemp; //$NON-NLS-1$
							}
							else
							{
								pathTemp = pathTemp + ":"; //$NON-NLS-1$
							}
						}
						if(isRtl)
						{
							pathTemp = LocaleResources.getString(drset
									.getStringValueByName("pathname"), //$NON-NLS-1$
									m_service)
									+ pathTemp;
						}
						else
						{
							pathTemp = pathTemp
									+ LocaleResources.getString(drset
											.getStringValueByName("pathname"), //$NON-NLS-1$
											m_service);
						}
						drset.next();
					}
					if(path.length() > 0)
					{
						path = path
								+ "</small><br>&nbsp;&nbsp;&nbsp;&nbsp;<small>"; //$NON-NLS-1$
					}
					path = path + pathTemp;
				}
			}
		}
		else
		{
			DataResultSet drset = rmaGetPathEx(id, type, m_workspace, m_binder);
			drset.first();
			while(drset.isRowPresent())
			{
				if(path.length() > 0)
				{
					if(isRtl)
					{
						path = ":" + path; //$NON-NLS-1$
					}
					else
					{
						path = path + ":"; //$NON-NLS-1$
					}
				}
				if(isRtl)
				{
					path = LocaleResources.getString(drset
							.getStringValueByName("pathname"), m_service) + path; //$NON-NLS-1$
				}
				else
				{
					path = path
							+ LocaleResources.getString(drset
									.getStringValueByName("pathname"), //$NON-NLS-1$
									m_service);
				}
				drset.next();
			}
		}
		m_binder.putLocal("Path", path); //$NON-NLS-1$
	}

	private void updateDocMetaRecordsFlags(String limitRevs, String limitDels, String limitEdits) throws DataException
	{
		String isRevisionable = "1"; //$NON-NLS-1$
		String isDeletable = "1"; //$NON-NLS-1$
		String isEditable = "1"; //$NON-NLS-1$
		String isRecord = "0"; //$NON-NLS-1$

		if(limitRevs != null && limitRevs.equals("1")) //$NON-NLS-1$
		{
			isRevisionable = "0"; //$NON-NLS-1$
		}
		if(limitDels != null && limitDels.equals("1")) //$NON-NLS-1$
		{
			isDeletable = "0"; //$NON-NLS-1$
		}
		if(limitEdits != null && limitEdits.equals("1")) //$NON-NLS-1$
		{
			isEditable = "0"; //$NON-NLS-1$
		}

		if(isRevisionable.equals("0") && isDeletable.equals("0") && isEditable.equals("0")) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		{
			isRecord = "1"; //$NON-NLS-1$
		}

		DataBinder db = new DataBinder();
		db.putLocal("xIsRevisionable", isRevisionable); //$NON-NLS-1$
		db.putLocal("xIsDeletable", isDeletable); //$NON-NLS-1$
		db.putLocal("xIsEditable", isEditable); //$NON-NLS-1$
		db.putLocal("xIsRecord", isRecord); //$NON-NLS-1$

		//retrieve documents from this category
		ResultSet rset = m_workspace.createResultSet("QrecordsInCategory", m_binder); //$NON-NLS-1$
		rset.first();
		while(rset.isRowPresent())
		{
			String dID = rset.getStringValueByName("dID"); //$NON-NLS-1$
			db.putLocal("dID", dID); //$NON-NLS-1$
			m_workspace.execute("UdocMetaRecordsFlags", db); //$NON-NLS-1$
			rset.next();
		}

		// retrieve all the derived folders, must copy result set before use query again
		rset = m_workspace.createResultSet("QfoldersInDerivedCategory", m_binder); //$NON-NLS-1$
		DataResultSet drset = new DataResultSet();
		drset.copy(rset);
		rset = null;

		//loop through the derived folders and update their records
		drset.first();
		while(drset.isRowPresent())
		{
			String folderID = drset.getStringValueByName("dFolderID"); //$NON-NLS-1$
			
			DataBinder binder = new DataBinder();
			binder.putLocal("dFolderID", folderID); //$NON-NLS-1$
			//retrieve documents from this folder
			rset = m_workspace.createResultSet("QrecordsInFolder", binder); //$NON-NLS-1$
			rset.first();
			while(rset.isRowPresent())
			{
				String dID = rset.getStringValueByName("dID"); //$NON-NLS-1$
				db.putLocal("dID", dID); //$NON-NLS-1$
				m_workspace.execute("UdocMetaRecordsFlags", db); //$NON-NLS-1$
				rset.next();
			}
			drset.next();
		}
	}

	public void copyCategoryDisposition() throws DataException,
			ServiceException
	{
		//copy the existing disposition
		ResultSet rset = m_workspace.createResultSet("QcatDispositions", this.m_binder); //$NON-NLS-1$
		DataResultSet catDisp = new DataResultSet();
		catDisp.copy(rset);

		//copy the original disposition type
		DataResultSet catInfo = (DataResultSet) m_binder
				.getResultSet("CAT_INFO_OLD"); //$NON-NLS-1$
		String dispositionType = ResultSetUtils.getValue(catInfo,
				"dDispositionType"); //$NON-NLS-1$

		String categoryID = ""; //$NON-NLS-1$

		try
		{
			Workspace ws = this.m_service.getWorkspace();
			categoryID = this.m_binder.get("destinationID"); //$NON-NLS-1$

			Properties props = new Properties();
			PropParameters arg = new PropParameters(props);

			//remove any existing dispositions from the new destination
			props.put("dCategoryID", categoryID); //$NON-NLS-1$
			ws.execute("DcatFoldersDispositions", arg); //$NON-NLS-1$

			props = null;
			arg = null;

			//add the copied dispositions
			String thePreviousID = ""; //$NON-NLS-1$
			catDisp.first();
			while(catDisp.isRowPresent())
			{
				String theDispositionID = StringUtils.createGUIDEx(30, 0, null);
				props = catDisp.getCurrentRowProps();
				arg = new PropParameters(props);

				props.put("dCategoryID", categoryID); //$NON-NLS-1$
				props.put("dDispositionID", theDispositionID); //$NON-NLS-1$
				props.put("dPreviousID", thePreviousID); //$NON-NLS-1$
				props.put("dFolderID", ""); //$NON-NLS-1$ //$NON-NLS-2$
				ws.execute("Idisposition", arg); //$NON-NLS-1$

				thePreviousID = theDispositionID;
				catDisp.next();
			}

			//update the category record with the new disposition info
			props = new Properties();
			arg = new PropParameters(props);

			props.put("dCategoryID", categoryID); //$NON-NLS-1$
			props.put("dDispositionType", dispositionType); //$NON-NLS-1$
			ws.execute("UcategoryDispositionType", arg); //$NON-NLS-1$
		}
		catch(Exception e)
		{
			throw new ServiceException(LocaleUtils.encodeMessage(
					"csRmaFailedToCopyDisposition", categoryID), e); //$NON-NLS-1$
		}
		rmaRemoveAllCachedQueriesEx(m_catMetaQuery);
	}
	public void saveScheduledFreezeData() throws ServiceException, DataException
	{
		String freezeDir = getRmaFreezeDir();
		Date date = new Date();
		long timestamp = date.getTime();
		String fileName = "freeze_" + timestamp; //$NON-NLS-1$
		fileName = StringUtils.removeWhitespace(fileName);
		fileName += ".hda"; //$NON-NLS-1$
		m_binder.putLocal("dInData", "file:" + fileName); //$NON-NLS-1$ //$NON-NLS-2$

		String filePath = freezeDir + fileName;
		boolean renameWorked = false;

		ResultSet rset = m_binder.getResultSet("SearchResults"); //$NON-NLS-1$
		if(rset instanceof StreamResultSet)
		{
			StreamResultSet srset = (StreamResultSet) rset;
			String oldPath = srset.m_filePath;
			if(oldPath != null && oldPath.length() > 0)
			{
				srset.closeInternals();
				File oldFile = new File(oldPath);
				File newFile = new File(filePath);
				renameWorked = oldFile.renameTo(newFile);
			}
			else
			{
				renameWorked = false;
			}
		}

		if(!renameWorked)
		{
			ResourceUtils.serializeDataBinder(FileUtils
					.getDirectory(filePath), FileUtils.getName(filePath),
					m_binder, true, true);
		}

		if(StringUtils
				.convertToBool(m_binder.getLocal("dIsFreezeInclusion"), //$NON-NLS-1$
						false))
		{
			m_binder.putLocal("dIsRecurring", "1"); //$NON-NLS-1$ //$NON-NLS-2$
			m_binder.putLocal("dPeriodUnits", "wwRmaDays"); //$NON-NLS-1$ //$NON-NLS-2$
			m_binder.putLocal("dPeriod", "1"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		else
		{
			m_binder.putLocal("dIsRecurring", "0"); //$NON-NLS-1$ //$NON-NLS-2$
			m_binder.putLocal("dIsImmediate", "1"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	public void rmaSetChildrenDerivedScriptField(String parentID, String derivedList,
			Boolean isNotification, Boolean isCategory) throws DataException,
			zendatra.common.ServiceException
	{
		/*
		 * Update the derived script list of each child folder; when a child's
		 * list changes, call this function again with the child folder ID and
		 * its new derived list.
		 */
		String scriptField = "dSecurityScripts"; //$NON-NLS-1$
		String derivedScriptField = "dDerivedSecurityScripts"; //$NON-NLS-1$
		String query = "UfoldersDerivedSecurityScript"; //$NON-NLS-1$
		if(isNotification)
		{
			scriptField = "dNotificationScripts"; //$NON-NLS-1$
			derivedScriptField = "dDerivedNotifScripts"; //$NON-NLS-1$
			query = "UfoldersDerivedNotificationScript"; //$NON-NLS-1$
		}

		DataBinder db = new DataBinder();

		DataResultSet drset;
		if(derivedList.length() > 0 && derivedList.indexOf(",") != 0) //$NON-NLS-1$
		{
			derivedList = "," + derivedList; //$NON-NLS-1$
		}
		if(derivedList.length() > 0
				&& derivedList.lastIndexOf(",") != derivedList.length() - 1) //$NON-NLS-1$
		{
			derivedList = derivedList + ","; //$NON-NLS-1$
		}

		if(isCategory)
		{
			db.putLocal("dCategoryID", parentID); //$NON-NLS-1$
			drset = CacheHandler.getCachedQuery(parentID, m_catChildrenQuery, m_workspace, db);
		}
		else
		{
			db.putLocal("dFolderID", parentID); //$NON-NLS-1$
			drset = CacheHandler.getCachedQuery(parentID, m_folderChildrenQuery, m_workspace, db);			
		}

		drset.first();
		
		while(drset.isRowPresent())
		{
			db = new DataBinder();
			String childData = "," + drset.getStringValueByName(scriptField); //$NON-NLS-1$
			if(childData.lastIndexOf(",") != childData.length() - 1) //$NON-NLS-1$
			{
				childData = childData + ","; //$NON-NLS-1$
			}
			String childDerivedDataStr = "," + drset.getStringValueByName(derivedScriptField); //$NON-NLS-1$
			if(childDerivedDataStr.lastIndexOf(",") != childDerivedDataStr.length() - 1) //$NON-NLS-1$
			{
				childDerivedDataStr = childDerivedDataStr + ","; //$NON-NLS-1$
			}
			// Combine derived scripts
			String[] derivedData = derivedList.split(","); //$NON-NLS-1$
			boolean isChildFieldChanged = false;
			for(int i = 0; i < derivedData.length; i++)
			{
				String testString = "," + derivedData[i] + ","; //$NON-NLS-1$ //$NON-NLS-2$
				if(childData.indexOf(testString) == -1 && !testString.equals(",,")) //$NON-NLS-1$ //$NON-NLS-2$
				{
					childData = childData + derivedData[i] + ","; //$NON-NLS-1$
					isChildFieldChanged = true;
				}
			}
			// Delete removed derived scripts
			String[] childDerivedData = childDerivedDataStr.split(","); //$NON-NLS-1$

			for(int i = 0; i < childDerivedData.length; i++)
			{
				String testString = "," + childDerivedData[i] + ","; //$NON-NLS-1$ //$NON-NLS-2$
				if(childData.indexOf(testString) == -1
						&& derivedList.indexOf(testString) == -1
						&& !testString.equals(",,")) //$NON-NLS-1$ //$NON-NLS-2$
				{
					childData = childData.replace(testString, ","); //$NON-NLS-1$
					isChildFieldChanged = true;
				}
			}
			if(isChildFieldChanged)
			{
				String childFolderID = drset.getStringValueByName("dFolderID"); //$NON-NLS-1$
				db.putLocal("dFolderID", childFolderID); //$NON-NLS-1$
				db.putLocal(derivedScriptField, childData);

				m_workspace.execute(query, db);
				rmaSetChildrenDerivedScriptField(childFolderID, childData, isNotification,
						false);
				CacheHandler.removeCachedQueryEntry(childFolderID, m_folderMetaQuery, this.m_workspace, this.m_binder);
			}
			drset.next();
		}
	}
	
	public void updateRmaReviewerFavorites() throws DataException, ServiceException
	{
		int iLoadOrder = 0;

		String dUser = m_binder.get("dUser"); //$NON-NLS-1$
		String dFavType = m_binder.get("dFavType"); //$NON-NLS-1$
		if((dFavType == null) || (dFavType.length() <=0))
			return;
		String selectedList = m_binder.get("selectedList"); //$NON-NLS-1$
		if((selectedList == null) || (selectedList.length()<=0))
			selectedList = "";
		
		Workspace ws = m_service.getWorkspace();
		
		Properties queryProps = new Properties();
		PropParameters args = new PropParameters(queryProps);
		queryProps.put("dFavType", dFavType); //$NON-NLS-1$
		queryProps.put("dUser", dUser); //$NON-NLS-1$		
		queryProps.put("dFavName", ""); //$NON-NLS-1$ //$NON-NLS-2$
		queryProps.put("dFavDescription", ""); //$NON-NLS-1$ //$NON-NLS-2$
		boolean isCurrentUserSharing = RmaFavoritesHandler.rmaCheckIfUserIsSharing(dUser, m_service);
		if(isCurrentUserSharing){
			queryProps.put("dFavShared", "1"); //$NON-NLS-1$ //$NON-NLS-2$
		}else{
			queryProps.put("dFavShared", "0");			 //$NON-NLS-1$ //$NON-NLS-2$
		}

		String[] selectFavorites = selectedList.split(",");
		for(int i = 0; i < selectFavorites.length; i++)
		{
			if(selectFavorites[i].length() != 0)
			{
				queryProps.put("dID", selectFavorites[i]); //$NON-NLS-1$
				ResultSet rs = m_workspace.createResultSet("QrmaFavorite", args); //$NON-NLS-1$
				if(rs.isEmpty())
				{
					if( iLoadOrder == 0 ) // pull current max load order if we haven't done a fav add yet
					{
						ResultSet orderRS = ws.createResultSet("QrmaFavoritesMaxLoadOrder", args); //$NON-NLS-1$
						if(orderRS.first()){
							String strLoadOrder = ResultSetUtils.getValue(orderRS, "dFavLoadOrder"); //$NON-NLS-1$
							try
							{
								iLoadOrder = Integer.valueOf(strLoadOrder);
							}
							catch(Exception e)
							{
								iLoadOrder = 0;
							}
						}
					}
					iLoadOrder++;
					queryProps.put("dFavLoadOrder", iLoadOrder + "" ); //$NON-NLS-1$ //$NON-NLS-2$
					ws.addBatch("IrmaFavorites", args); //$NON-NLS-1$
				}
			}
		}
		ws.executeBatch();
	}
	public void rmaTestSimpleStorageConnection() throws DataException, ServiceException
	{
		String connectionType = m_binder.getLocal("type"); //$NON-NLS-1$
		String connectionLocation = m_binder.getLocal("location"); //$NON-NLS-1$
		
		if (connectionType.equals("FTP")){ //$NON-NLS-1$
			SimpleFtpStorage.testConnection(connectionLocation, m_binder);
		}else if (connectionType.equals("WebDAV")){ //$NON-NLS-1$
			
		}
	}
}
