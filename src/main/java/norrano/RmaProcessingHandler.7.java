package norrano;
import zendatra.common.FileUtils;
import zendatra.common.LocaleUtils;
import zendatra.common.NumberUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.MapParameters;
import zendatra.data.MutableResultSet;
import zendatra.data.PropParameters;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.filestore.FileStoreProvider;
import zendatra.filestore.FileStoreProviderHelper;
import zendatra.filestore.IdcFileDescriptor;
import zendatra.resource.ResourceUtils;
import zendatra.server.DirectoryLocator;
import zendatra.server.PageMerger;
import zendatra.server.ServiceHandler;
import zendatra.shared.PluginFilters;
import zendatra.shared.SharedObjects;
import zendatra.util.IdcMessage;
import zendatra.zip.ZipFunctions;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipOutputStream;

public class RmaProcessingHandler extends ServiceHandler
{

	///////////////////////////////////////
	////////////////////////////////////////
	// Member data
	///////////////////////////////////////
	////////////////////////////////////////

	protected NorraNoHandler m_rmaHandler = null;
	protected RmaCommonHandler m_rmaCommonHandler = null;

	/**
	 * Export the given records to the ZipOutputStream provided.
	 *
	 * @param zos The ZipOutputStream to add the records to
	 * @param tempFile A temporary file used to stage each archive entry.
	 * @param recordSet The record set to export
	 * @param archiveFormat the archive format
	 * @throws DataException
	 * @throws ServiceException
	 * @throws IOException 
	 */
	protected void rmaExportRecordsToZipFile(ZipOutputStream zos,
			File tempFile, MutableResultSet recordSet, String archiveFormat)
			throws DataException, ServiceException, IOException
	{
		if (recordSet == null || recordSet.isEmpty())
		{
			return;
		}

		Vector extraFieldList = new Vector();
		FieldInfo fi = new FieldInfo();
		fi.m_name = "xRecordPath";
		fi.m_type = 6;
		extraFieldList.add(fi);
		recordSet.appendFields(extraFieldList);

		m_service.setCachedObject("UpdateSet", recordSet);
		PluginFilters.filter("rmaExportRecords", m_workspace, m_binder, m_service);

		int idIndex = ResultSetUtils.getIndexMustExist(recordSet, "dID");
		int extensionIndex = ResultSetUtils.getIndexMustExist(recordSet, "dExtension");
		int pathIndex = ResultSetUtils.getIndexMustExist(recordSet, "xRecordPath");

		String archiveExtension = archiveFormat;
		if ( NumberUtils.isInteger(archiveFormat) )
		{
			// numeric archive formats use the xml extension
			archiveExtension = "xml";
		}

		recordSet.first();
		while ( recordSet.isRowPresent() )
		{
			String docID = recordSet.getStringValue(idIndex);
			String extension = recordSet.getStringValue(extensionIndex);
			if (extension != null)
			{
				extension = extension.toLowerCase();
			}

			FileStoreProvider fs = m_service.m_fileStore;
			Map map = new HashMap();
			MapParameters params = new MapParameters(map);
			map.put("RenditionId", "primaryFile");
			Properties props = recordSet.getCurrentRowProps();
			PropParameters pp = new PropParameters(props, params);
			IdcFileDescriptor file = fs.createDescriptor(pp, map, m_service);

			FileStoreProviderHelper fileUtils = m_service.m_fileUtils;
			boolean isFileExists = fileUtils.fileExists(file, null);

			Properties filesAddedMap = new Properties();

			Vector pathList = m_rmaHandler.rmaGetParentPathList(recordSet);
			int numPaths = pathList.size();
			int recordCounter = 1;
			for (int i = 0; i < numPaths; i++)
			{
				String curPath = (String)pathList.elementAt(i);
				recordSet.setCurrentValue(pathIndex, curPath);
				String fileName = docID + "_" + recordCounter;
				if (! extension.equals(""))
				{
					fileName += "." + extension;
				}
				String metaFileName = fileName + ".rmeta." + archiveExtension;
				metaFileName = metaFileName.toLowerCase();
				Report.trace("rma", "add meta file to the zip for content item '" + docID, null);
				m_rmaCommonHandler.rmaWriteMetadataForZipArchive(recordSet, tempFile, true, archiveFormat);
				RecordsProcessingUtils.rmaAddFileToArchive("", metaFileName, tempFile, zos);
				InputStream in = fs.getInputStream(file, null);

				if (isFileExists)
				{
					Report.trace("rma", "add cotnent file to the zip for content item '" + docID, null);
					ZipFunctions.addStream(fileName, in, zos);
					filesAddedMap.put(docID, docID);
				}

				String auditFileName = fileName + ".audithistory.htm";
				auditFileName = auditFileName.toLowerCase();

				DataBinder args = new DataBinder();
				args.putLocal("dID", recordSet.getStringValueByName("dID"));
				ResultSet auditHistSet = m_workspace.createResultSet("QrecordMetadataHistory", args);
				if ( !auditHistSet.isEmpty() )
				{
					m_binder.addResultSet("METADATA_HISTORY", auditHistSet);
					PageMerger pm = m_service.getPageMerger();
					pm.evaluateScript("<$showDetailInfo=1$>");
					pm.evaluateScript("<$oldDAuditTrailID=\"-1\"$>");
					// pass the title as a variable so it is not parsed as script
					m_binder.putLocal("rmaExportDocTitle", String.valueOf(recordSet.getStringValueByName("dDocTitle")));
					pm.evaluateScript("<$pageTitle=lc(\"wwRmaMetadataReviewHistory\",rmaExportDocTitle)$>");
					String markup = pm.evaluateResourceInclude("rma_metadata_history_for_export");
					FileOutputStream fos = new FileOutputStream(tempFile);
					RecordsProcessingUtils.writeStreamLine(fos, markup, true);
					RecordsProcessingUtils.rmaAddFileToArchive("", auditFileName, tempFile, zos);
					fos.close();
					Report.trace("rma", "add metadata history file to the zip for content item '" + docID, null);
				}
				recordCounter++;
			}
			recordSet.next();
		}
	}

	/**
	 * Export the passed in external records list to the ZipOutputStream provided.
	 *
	 * @param zos The ZipOutputStream to add the records to
	 * @param tempFile a temporary file used to stage each archive entry.
	 * @param extRecordList the external record list to perfrom export on
	 * @param archiveFormat the archive format
	 * @throws DataException 
	 * @throws ServiceException 
	 * @throws IOException 
	 */
	protected void rmaExportExternalRecordsToZipFile(ZipOutputStream zos,
			File tempFile, MutableResultSet extRecordList, String archiveFormat) throws DataException,
			ServiceException, IOException
	{
		if ((null == extRecordList) || (extRecordList.isEmpty()))
		{
			return;
		}

		Vector extraFieldList = new Vector();
		FieldInfo fi = new FieldInfo();
		fi.m_name  = "xRecordPath";
		fi.m_type = 6;
		extraFieldList.setSize(1);
		extraFieldList.setElementAt(fi, 0);
		extRecordList.appendFields(extraFieldList);

		int idIndex = ResultSetUtils.getIndexMustExist(extRecordList,
				"dID");
		int pathIndex = ResultSetUtils.getIndexMustExist(extRecordList,
				"xRecordPath");

		extRecordList.first();
		while (extRecordList.isRowPresent())
		{
			String fileKey = extRecordList.getStringValue(idIndex);
			Vector pathList = m_rmaHandler.rmaGetParentPathList(extRecordList);
			int numPaths = pathList.size();
			int recordCounter = 1;
			for (int i = 0; i < numPaths; i++)
			{
				String curPath = (String)pathList.elementAt(i);
				extRecordList.setCurrentValue(pathIndex, curPath);

				String fileName = fileKey + "_" + recordCounter;
				String metaFileName = fileName + ".extmeta." + archiveFormat;
				metaFileName = metaFileName.toLowerCase();
				m_rmaCommonHandler.rmaWriteMetadataForZipArchive(extRecordList, tempFile, true, archiveFormat);
				RecordsProcessingUtils.rmaAddFileToArchive("", metaFileName,
						tempFile, zos);

				String auditFileName = fileName + ".audithistory.htm";
				auditFileName = auditFileName.toLowerCase();

				DataBinder args = new DataBinder();
				args.putLocal("dID", extRecordList.getStringValueByName("dID"));
				ResultSet auditHistSet = m_workspace.createResultSet("QrecordMetadataHistory", args);
				if (! auditHistSet.isEmpty())
				{
					m_binder.addResultSet("METADATA_HISTORY", auditHistSet);
					PageMerger pm = m_service.getPageMerger();
					pm.evaluateScript("<$showDetailInfo=1$>");
					pm.evaluateScript("<$oldDAuditTrailID=\"-1\"$>");
					// pass the title as a variable so it is not parsed as script
					m_binder.putLocal("rmaExportDocTitle", String.valueOf(extRecordList.getStringValueByName("dDocTitle")));
					pm.evaluateScript("<$pageTitle=lc(\"wwRmaMetadataReviewHistory\",rmaExportDocTitle)$>");
					String markup = pm.evaluateResourceInclude("rma_metadata_history_for_export");
					FileOutputStream fos = new FileOutputStream(tempFile);
					RecordsProcessingUtils.writeStreamLine(fos, markup, true);
					RecordsProcessingUtils.rmaAddFileToArchive("", auditFileName, tempFile, zos);
				}
				recordCounter++;
			}
			extRecordList.next();
		}
	}

	/**
	 * Returns result sets for a record management IES export given the specified parameters
	 * Input: dSchemaID
	 * Input: exportsPath
	 * Input: folder
	 *
	 * Output: the ExportResults result set
	 * @throws ServiceException, DataException
	 */
	public void rmaGetArchiveResultSets() throws DataException, ServiceException
	{
		String schemaID = m_binder.getLocal("dSchemaID");
		String exportsPath = m_binder.getLocal("exportsPath");
		String folder = m_binder.getLocal("folder");

		if (null == schemaID || schemaID.length() == 0)
		{
			IdcMessage msg = new IdcMessage("csRmaSchemaIDRequired");
			m_service.createServiceException(msg);
		}
		if (null == exportsPath || exportsPath.length() == 0)
		{
			IdcMessage msg = new IdcMessage("csRmaIesExportPathRequired");
			m_service.createServiceException(msg);
		}
		if (null == folder || folder.length() == 0)
		{
			IdcMessage msg = new IdcMessage("csRmaIesFolderRequired");
			m_service.createServiceException(msg);
		}

		exportsPath = FileUtils.fileSlashes(exportsPath);
		String dir = FileUtils.getDirectory(exportsPath);
		String file = FileUtils.getName(exportsPath);
		if (FileUtils.checkFile(exportsPath, true, false) != 0)
		{
			IdcMessage msg = new IdcMessage("csRmaIesSpecifiedExportsError");
			m_service.createServiceException(msg);
		}
		DataBinder exports = new DataBinder();
		ResourceUtils.serializeDataBinder(dir, file, exports, false, true);
		ArrayList<String> hdas = new ArrayList();

		DataResultSet batchFiles = (DataResultSet)exports.getResultSet("BatchFiles");
		batchFiles.first();
		while ( batchFiles.isRowPresent() )
		{
			String bf = batchFiles.getStringValueByName("aBatchFile");
			if ( bf.startsWith(folder) )
			{
				hdas.add(dir + "/" + bf);
			}
			batchFiles.next();
		}

		if ( hdas.isEmpty() )
		{
			IdcMessage msg = new IdcMessage("csRmaIesSpecifiedFolderNoHdas");
			m_service.createServiceException(msg);
		}

		DataResultSet output = new DataResultSet();

		for (String hda : hdas)
		{
			hda = FileUtils.fileSlashes(hda);
			String hdaDir = FileUtils.getDirectory(hda);
			String hdaFile = FileUtils.getName(hda);
			if (FileUtils.checkFile(hda, true, false) != 0)
			{
				IdcMessage msg = new IdcMessage("csRmaIesSpecifiedHdaError");
				m_service.createServiceException(msg);
			}
			DataBinder hdaBinder = new DataBinder();
			ResourceUtils.serializeDataBinder(hdaDir, hdaFile, hdaBinder, false, true);

			DataResultSet exportResults = (DataResultSet)hdaBinder.getResultSet("ExportResults");
			output.mergeFields(exportResults);
			output.merge(null, exportResults, false);
		}

		// collect the exported dIDs as a comma separated list
		int idIndex = output.getFieldInfoIndex("dID");
		StringBuffer ids = new StringBuffer();
		output.first();
		while ( output.isRowPresent() )
		{
			if ( ids.length() > 0 ) ids.append(",");
			ids.append(output.getStringValue(idIndex));
			output.next();
		}
		m_binder.putLocal("resultName", "docResults");
		m_binder.putLocal("dataSource", "RmaIesDocuments");
		m_binder.putLocal("idList", ids.toString());
		m_service.doCode("createResultSetFromDataSource");
		DataResultSet docResults = (DataResultSet)m_binder.getResultSet("docResults");
		output.mergeFields(docResults);
		output.merge("dID", docResults, true);

		m_binder.addResultSet("ExportResults", output);
	}

	/**
	 * Destory all content items in the record set named by the action parameters.
	 *
	 * @throws DataException, ServiceException
	 */
	public void rmaDestroyRecords() throws DataException, ServiceException
	{
		int numParams = m_currentAction.getNumParams();
		MutableResultSet recordSet = RecordsProcessingUtils.rmaGetResultSetFromParam(m_binder, m_currentAction, 0, numParams);
		if (recordSet == null || recordSet.isEmpty())
		{
			return;
		}

		int idIndex = ResultSetUtils.getIndexMustExist(recordSet, "dID");
		int nameIndex = ResultSetUtils.getIndexMustExist(recordSet, "dDocName");
		int revClassIndex = ResultSetUtils.getIndexMustExist(recordSet, "dRevClassID");
		int isRecordIndex = ResultSetUtils.getIndexMustExist(recordSet, "xIsRecord");
		Properties updateRecordProps = (Properties)m_service.getCachedObject(
				"updateRecordProps");
		if (updateRecordProps == null)
		{
			updateRecordProps = new Properties();
		}

		recordSet.first();
		while (recordSet.isRowPresent())
		{
			String docID = recordSet.getStringValue(idIndex);
			String newFolderID = updateRecordProps.getProperty(docID);
			if (newFolderID != null)
			{
				RecordsProcessingUtils.updateRecordFolders(docID, newFolderID, m_binder, m_service, recordSet);
			}
			else
			{
				String docName = recordSet.getStringValue(nameIndex);
				m_binder.putLocal("dDocName", docName);
				m_binder.putLocal("dID", docID);
				boolean isRecord = StringUtils.convertToBool(
						recordSet.getStringValue(isRecordIndex), false);
				if (isRecord)
				{
					String revClassID = recordSet.getStringValue(revClassIndex);
					m_binder.putLocal("dRevClassID", revClassID);
					m_binder.putLocal("dSource", ""); //Documents have no dSource
					m_service.executeService("DELETE_BYCLASS");
				}
				else
				{
					m_binder.addResultSet("DOC_INFO", recordSet);
					m_service.executeService("DELETE_BYREV");
					m_binder.removeResultSet("DOC_INFO");


					String msg = LocaleUtils.encodeMessage("csRmaWarnDestroyNonRecord", null);
					SystemUtils.info(msg);
				}
			}
			recordSet.next();
		}
	}

	/**
	 * Unlink external items from a file path folder.
	 *
	 * @throws DataException ,ServiceException
	 */
	public void rmaUnlinkExternalRecords() throws DataException, ServiceException
	{
		int numParams = m_currentAction.getNumParams();
		MutableResultSet extRrecordSet = RecordsProcessingUtils.rmaGetResultSetFromParam(m_binder, m_currentAction, 0, numParams);
		if ((null == extRrecordSet) || (extRrecordSet.isEmpty()))
		{
			return;
		}

		Properties oldLocalData = (Properties)m_binder.getLocalData().clone();
		int idIndex = ResultSetUtils.getIndexMustExist(extRrecordSet, "dID");
		ResultSetUtils.getIndexMustExist(extRrecordSet, "xIsRecord");
		Properties updateExternalRecordProps = (Properties)m_service.getCachedObject(
				"updateExternalRecordProps");
		if (updateExternalRecordProps == null)
		{
			updateExternalRecordProps = new Properties();
		}
		boolean isUpdated = false;

		extRrecordSet.first();
		while (extRrecordSet.isRowPresent())
		{
			String docID = extRrecordSet.getStringValue(idIndex);

			String newFolderID = updateExternalRecordProps.getProperty(docID);
			String dSource = extRrecordSet.getStringValueByName("dSource");

			if (newFolderID != null)
			{
				RecordsProcessingUtils.updateExternalRecordFolders(docID,
						newFolderID, m_binder, m_service, dSource);
				isUpdated = true;
			}
			extRrecordSet.next();
		}

		m_binder.setLocalData(oldLocalData);
	}

	/**
	 * Runs the rmaHandleApprovedDeletedExternalItems code when the
	 * external retention manager is installed.
	 * @throws DataException, ServiceException
	 */
	public void rmaHandleApprovedDeletedExternalItems() throws DataException, ServiceException
	{
		boolean isErmEnabled = SharedObjects.getEnvValueAsBoolean("IsExternalRetentionManagerInstalled", false);
		if ( isErmEnabled )
		{
			m_service.doCodeEx("rmaHandleApprovedDeletedExternalItems", this);
		}
	}

	/**
	 * Runs the rmaHandleDeletedExternalItems code when the
	 * external retention manager is installed.
	 * @throws DataException, ServiceException
	 */
	public void rmaHandleDeletedExternalItems() throws DataException, ServiceException
	{
		boolean isErmEnabled = SharedObjects.getEnvValueAsBoolean("IsExternalRetentionManagerInstalled", false);
		if ( isErmEnabled )
		{
			m_service.doCodeEx("rmaHandleDeletedExternalItems", this);
		}
	}

	/**
	 * Runs the rmaHandleDeletedExternalItem code for an individual external item
	 * when the external retention manager is installed.
	 */
	public void rmaHandleDeletedExternalItem() throws DataException, ServiceException
	{
		boolean isErmEnabled = SharedObjects.getEnvValueAsBoolean("IsExternalRetentionManagerInstalled", false);
		if ( isErmEnabled )
		{
			m_service.doCodeEx("rmaHandleDeletedExternalItem", this);
		}
	}

	/**
	 * Destroys the folder unless NumberOfRevisions shows that revisions
	 * still exist for it.
	 */
	public void rmaCheckAndDestroyFolders() throws DataException, ServiceException
	{
		boolean isNumRevisionsNotZero = false;
		String numRevisions = m_binder.getLocal("NumberOfRevisions");
		if (numRevisions != null && numRevisions.length() > 0)
		{
			try
			{
				int iNumRevisions = Integer.valueOf(numRevisions).intValue();
				if (iNumRevisions != 0)
				{
					isNumRevisionsNotZero = true;
				}
			}
			catch (Exception e)
			{
				//Ignore isNumRevisionsNotZero is initialized to false
			}
		}

		if (isNumRevisionsNotZero)
		{
			return;
		}

		m_service.executeService("DELETE_FOLDER_RECURSIVE_SUB");	// Finally delete folder
	}

	/**
	 * Destroy all folders in the MutableResultSet named by the action parameters.
	 *
	 * @throws ServiceException, DataException
	 */
	public void rmaDestroyFolders() throws DataException, ServiceException
	{
		int numParams = m_currentAction.getNumParams();
		MutableResultSet folderSet = RecordsProcessingUtils.rmaGetResultSetFromParam(m_binder, m_currentAction, 0, numParams);
		if (null == folderSet || folderSet.isEmpty())
		{
			return;
		}

		int idIndex = ResultSetUtils.getIndexMustExist(folderSet, "dFolderID");
		String folderID;
		ResultSet rset;

		// construct an easy lookup object
		Properties folderProps = new Properties();
		PropParameters args = new PropParameters(folderProps);

		// iterate over set of folders and conditionally destroy
		folderSet.first();
		while (folderSet.isRowPresent())
		{
			// get the folder id
			folderID = folderSet.getStringValue(idIndex);

			// get the folder and determine if it still exists
			folderProps.put("dFolderID", folderID);
			rset = m_workspace.createResultSet("Qfolder", args);
			if (rset.isRowPresent())
			{
				// folder does exist, delete and do a cascade destroy
				m_binder.putLocal("dFolderID", folderID);
				m_service.executeService("DELETE_FOLDER_RECURSIVE_SUB");
			}
			folderSet.next();	// set up to process next folder id
		}

		// clear out the file plan cache since it is now different
		NorraNoHandler.emptyFilePlanCache();
	}

	public void rememberDestroyDispositionActionForExternalItems() throws DataException, ServiceException
	{
		ResultSet rset = m_binder.getResultSet("ApproveExternalRecordList");
		if (rset == null || rset.isEmpty()) {
			return;
		}

		MutableResultSet apporvedDispDrset = RecordsProcessingUtils.createMutableResultSet(null);
		apporvedDispDrset.copy(rset);
		String fileName = m_currentAction.getParamAt(0);
		String action = m_currentAction.getParamAt(1);
		String dir = DirectoryLocator.getAppDataDirectory();
		dir = dir + "norraNo/";
		FileUtils.checkOrCreateSubDirectory(dir, "config/");
		dir = dir + "config/";

		DataBinder binder = null;
		File file = new File(dir, fileName);
		DataResultSet drset = null;
		if (file.exists()) {
			drset = new DataResultSet();
			binder = ResourceUtils.readDataBinder(dir, fileName);
			ResultSet temp = binder.getResultSet("ActionsForMarkCompleteDestroy");
			drset.copy(temp);
		}
		else {
			binder = new DataBinder();
			drset = SharedObjects.getTable("ActionsForMarkCompleteDestroy");
		}

		String dDispositionID = m_binder.get("dDispositionID");
		FieldInfo[] fi = ResultSetUtils.createInfoList(drset, new String[] { "dDispositionID", "dID", "dispAction", "idcComponentName" }, true);
		apporvedDispDrset.first();
		while (apporvedDispDrset.isRowPresent()) {
			String dID = ResultSetUtils.getValue(apporvedDispDrset, "dID");

			Vector v = drset.createEmptyRow();
			v.setElementAt(dDispositionID, fi[0].m_index);
			v.setElementAt(dID, fi[1].m_index);
			v.setElementAt(action, fi[2].m_index);
			v.setElementAt("norraNo", fi[3].m_index);
			drset.addRow(v);

			apporvedDispDrset.next();
		}
		binder.addResultSet("ActionsForMarkCompleteDestroy", drset);
		ResourceUtils.serializeDataBinder(dir, fileName, binder, true, false);
		SharedObjects.putTable("ActionsForMarkCompleteDestroy", drset);
	}

}
