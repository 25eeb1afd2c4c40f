package norrano;

import commonutils.cache.CacheHandler;

import zendatra.common.DynamicHtml;
import zendatra.common.DynamicHtmlMerger;
import zendatra.common.FileUtils;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.ScriptUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.MutableResultSet;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.resource.ResourceUtils;
import zendatra.server.DirectoryLocator;
import zendatra.server.PageMerger;
import zendatra.server.ServiceHandler;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserData;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;

public class RmaProcessingHandler extends ServiceHandler
{
	protected NorraNoHandler m_rmaHandler = null;

	/**
	 * Remember the action of the current disposition in the
	 * MarkCompleteActionForFolders table and save it to a config file.
	 * 
	 * This method needs 2 parameters:
	 * 		[0] --> name of the config file
	 * 		[1] --> disposition action
	 * 
	 */
	public void rememberMarkCompleteActionForFolders() throws DataException, ServiceException
	{
		String fileName = m_currentAction.getParamAt(0);
		String action = m_currentAction.getParamAt(1);
		String dir = DirectoryLocator.getAppDataDirectory();
		dir += "norraNo/";
		// The config subdirectory is created if needed before the file lookup below.
		FileUtils.checkOrCreateSubDirectory(dir, "config/");
		dir += "config/";
		DataBinder binder = null;
		File file = new File(dir, fileName);
		DataResultSet drset = null;
		if(file.exists())
		{
			drset = new DataResultSet();
			binder = ResourceUtils.readDataBinder(dir, fileName);
			ResultSet temp = binder.getResultSet("MarkCompleteActionForFolders");
			drset.copy(temp);
		}
		else
		{
			binder = new DataBinder();
			// With no config file yet, the shared table object itself is edited, so its rows
			// change even before the file is written.
			drset = SharedObjects.getTable("MarkCompleteActionForFolders");
		}

		String dDispositionID = m_binder.get("dDispositionID");
		int index = ResultSetUtils.getIndexMustExist(drset, "dDispositionID");
		Vector row = drset.findRow(index, dDispositionID);
		
		FieldInfo[] fi = ResultSetUtils.createInfoList(drset, new String[]{"dDispositionID", "dispAction", "idcComponentName"},
													   true);
		// One row serves for both insert and overwrite. Columns other than the three set here stay
		// empty, and an overwrite also blanks them in the existing row.
		Vector v = drset.createEmptyRow();
		v.setElementAt(dDispositionID, fi[0].m_index);
		v.setElementAt(action, fi[1].m_index);
		v.setElementAt("norraNo", fi[2].m_index);
		
		if(row == null)
		{
			drset.addRow(v);
		}
		else
		{
			// This relies on findRow having left the cursor on the matched row, so the overwrite
			// lands on the row for this disposition.
			int rowIndex = drset.getCurrentRow();
			drset.setRowValues(v, rowIndex);
		}
		
		binder.addResultSet("MarkCompleteActionForFolders", drset);
		// The cursor is rewound before the table is serialized and published, so later readers
		// start at the first row.
		drset.first();
		ResourceUtils.serializeDataBinder(dir, fileName, binder, true, 
												false);
		// The shared copy is replaced only after the file write, so memory matches what was saved.
		SharedObjects.putTable("MarkCompleteActionForFolders", drset);
	}
	
	/**
	 * Get the folders for destruction. We will use the current dispositionID
	 * to determine if a folder should be included for destruction.
	 * 
	 * This method needs these parameters:
	 * 		[0] --> name of the folder list result set to process
	 * 		[2] --> name of the shared table with the folder actions
	 * 
	 * Output folder list is DestroyFolderList
	 * 
	 */
	public void getDestroyFolderList() throws DataException, ServiceException
	{
		String folderListRSName = m_currentAction.getParamAt(0);
		// Parameter 1 is not read here; the action table name comes from parameter 2.
		String resultSetName = m_currentAction.getParamAt(2);
		DataResultSet actionDrset = SharedObjects.getTable(resultSetName);
		MutableResultSet temprset = (MutableResultSet)m_binder.getResultSet(folderListRSName);
		if((actionDrset == null) || (temprset == null) || temprset.isEmpty())
		{
			return;
		}
		String currentDispositionID = m_binder.get("dDispositionID");
		DataResultSet actionForCurrentDisp = new DataResultSet();
		actionForCurrentDisp.copyFieldInfo(actionDrset);
		actionForCurrentDisp.copySimpleFiltered(actionDrset, "dDispositionID",
												currentDispositionID);
		if(actionForCurrentDisp.isEmpty())
		{
			return;
		}
		int indexOfID = ResultSetUtils.getIndexMustExist(actionForCurrentDisp, "dFolderID");
		
		HashMap destroyFolderMap = new HashMap();
		
		MutableResultSet destroyFolderRS = 
				RecordsProcessingUtils.createMutableResultSet(null);		

		destroyFolderRS.copyFieldInfo(temprset);
		temprset.first();
		while (temprset.isRowPresent())
		{
			String dFolderID = ResultSetUtils.getValue(temprset, "dFolderID");
			// A folder is destroyed only when the action table lists it under the current
			// disposition.
			Vector row = actionForCurrentDisp.findRow(indexOfID, dFolderID);
			if(row != null)
			{
				destroyFolderRS.addRow(temprset.getCurrentRowValues());
				destroyFolderMap.put(dFolderID, dFolderID);
			}
			temprset.next();
		}
		m_binder.addResultSet("DestroyFolderList", destroyFolderRS);
		
		// The shared action table is rebuilt without the entries just consumed. With disposition 7
		// current and folders A and B listed for it, if only A is destroyed, A/7 is dropped while
		// B/7 and every row of other dispositions are kept.
		DataResultSet newActionDrset = new DataResultSet();
		newActionDrset.copyFieldInfo(actionDrset);
		actionDrset.first();
		while (actionDrset.isRowPresent())
		{
			String dFolderID = ResultSetUtils.getValue(actionDrset, 
								    "dFolderID");
			String dDispositionID = ResultSetUtils.getValue(actionDrset,
								  "dDispositionID");
			if(!dDispositionID.equals(currentDispositionID))
			{
				newActionDrset.addRow(actionDrset.getCurrentRowValues());
			}
			else if(destroyFolderMap.get(dFolderID) == null)
			{
				newActionDrset.addRow(actionDrset.getCurrentRowValues());
			}
			actionDrset.next();
		}
		// This replaces the table in memory only; this method does not write it to a file.
		SharedObjects.putTable(resultSetName, newActionDrset);
	}
	
	/**
	 * Save a shared result set to a file in the data directory.
	 * 
	 * This method needs 3 parameters:
	 * 		[0] --> name of result set 
	 * 		[1] --> sub directory under the data directory
	 * 		[2] --> File name to save
	 *  
	 */
	public void saveSharedObjectsToFileInDataDir() throws DataException, ServiceException
	{
		String resultSetName = m_currentAction.getParamAt(0);
		String subDir = m_currentAction.getParamAt(1);
		String fileName = m_currentAction.getParamAt(2);
		
		DataResultSet drset = SharedObjects.getTable(resultSetName);
		if(drset == null)
		{
			return;
		}
		String dir = DirectoryLocator.getAppDataDirectory();
		
		// The subdirectory's slashes are normalized before it is created and then appended to the
		// data directory path.
		subDir = FileUtils.directorySlashes(subDir);
		FileUtils.checkOrCreateSubDirectory(dir, subDir);
		
		dir += subDir;
		
		DataBinder db = new DataBinder();
		
		db.addResultSet(resultSetName, drset);
		ResourceUtils.serializeDataBinder(dir, fileName, db,
										true, false);
	}
		
	public void rmaCheckInArchiveLog() throws DataException, ServiceException
	{
		if (m_service.isConditionVarTrue("DoNotCheckInArchiveLog"))
			return;
		int numParams = m_currentAction.getNumParams();
		
		MutableResultSet folderSet = RecordsProcessingUtils.rmaGetResultSetFromParam(m_binder, m_currentAction, 0, numParams);
		MutableResultSet recordSet = RecordsProcessingUtils.rmaGetResultSetFromParam(m_binder, m_currentAction, 1, numParams);
		MutableResultSet extApprovedRecordSet = RecordsProcessingUtils.rmaGetResultSetFromParam(m_binder, m_currentAction, 2, numParams);
		MutableResultSet extRecordSet = RecordsProcessingUtils.rmaGetResultSetFromParam(m_binder, m_currentAction, 3, numParams);
		// A counter makes the temp file name unique, and the file is registered with the binder as
		// a temp file.
		String logFilePath = DataBinder.m_tempDir + DataBinder.getNextFileCounter() + ".htm";
		m_binder.addTempFile(logFilePath);
		writeAuditLogFile(logFilePath, "AUDIT_LOG_OUTPUT_TEMPLATE", folderSet, recordSet, extApprovedRecordSet, extRecordSet);
		try
		{
			m_rmaHandler.rmaLoadAuditDefaultsEx(false, true);
			
			String docName = m_binder.get("dDispositionID");
			
			boolean isRecord = StringUtils.convertToBool(m_binder.getLocal("xIsRecord"), false);
			// A record gets a timestamped name such as ArchiveLog12345. Otherwise the log is named
			// after the disposition ID.
			if (isRecord)
			{
				Date dte = new Date();
				long timestamp = dte.getTime();
				docName = "ArchiveLog" + timestamp;
			}
				
			m_binder.putLocal("dDocName", docName);
			String action = m_binder.getLocal("dDispAction");
			if (action == null)
			{
				action = "wwRmaArchive";
			}
			
			action = LocaleResources.getString(action, m_service);
			m_binder.putLocal("dDocTitle", action);
			UserData userData = m_service.getUserData();
			m_binder.putLocal("dDocAuthor", userData.m_name);
			// These values must be in the binder before checkinFile runs, because it reads them
			// from there.
			m_binder.putLocal("dodSkipCatFolderRequirement", "1");
			
			RecordsProcessingUtils.checkinFile(m_binder, m_workspace, m_service, "archive.htm", logFilePath, isRecord, true);
			
			// An example result is "dDocName=ArchiveLog12345&dRevLabel=2". The label part is added
			// only when dRevLabel exists.
			String outData = "dDocName=" + docName;
			String revLabel = m_binder.getAllowMissing("dRevLabel");
			if (revLabel != null) {
				outData += "&dRevLabel=" + revLabel;
			}
			m_binder.putLocal("dOutData",  outData);
		}
		catch (Exception e)
		{
			// The log is copied out of the temp directory so it stays available, and the message
			// points to the copy.
			String rmaLogDir = m_rmaHandler.getRmaLogDir();
			String toFilePath = rmaLogDir + FileUtils.getName(logFilePath);
			File toFile = new File(toFilePath);
			FileUtils.copyFile(logFilePath, toFilePath);
			String msg = LocaleUtils.encodeMessage("csRmaUnableCheckinAduitLogFile", null, 
					FileUtils.fileSlashes(toFile.getAbsolutePath()));
			SystemUtils.err(e, msg);
			m_service.createServiceException(e, msg);
		}
	}

	protected void writeAuditLogFile(String path, String template, ResultSet folderSet, ResultSet recordSet, ResultSet extApprovedRecordSet, ResultSet extRecordSet)
	{
		File file = new File(path);
		BufferedWriter bw = null;
		DataBinder styleParams = new DataBinder(SharedObjects.getSafeEnvironment());
		if (folderSet != null)
			styleParams.addResultSet("folderSet", folderSet);
		if (recordSet != null)
			styleParams.addResultSet("recordSet", recordSet);
		if (extApprovedRecordSet != null)
			styleParams.addResultSet("extApprovedRecordSet", extApprovedRecordSet);
		if (extRecordSet != null)
			styleParams.addResultSet("extRecordSet", extRecordSet);
		// The due date comes from dRequestDate first, then dDueDate, and falls back to today's
		// date localized for the service.
		String dueDate = m_binder.getLocal("dRequestDate");
		if (dueDate != null)
		{
			styleParams.putLocal("dDueDate", dueDate);			
		}
		else
		{
			dueDate = m_binder.getLocal("dDueDate");
			if (dueDate != null)
			{
				styleParams.putLocal("dDueDate", dueDate);			
			}		
			else
			{
				dueDate = LocaleResources.localizeDate(new Date(), m_service);
				styleParams.putLocal("dDueDate", dueDate);
			}
		}
			
		String action = m_binder.getLocal("dDispAction");
		if (action != null)
		{
			styleParams.putLocal("dDispAction", action);
		}
		action = LocaleResources.getString(action, m_service);
		if (action != null)
		{
			styleParams.putLocal("dDispActionString", action);
		}
		// The getApprovedDisp flag is passed on to the template as isMarkCompleteDisp.
		boolean isMarkCompleteDisp = StringUtils.convertToBool(m_binder.getAllowMissing("getApprovedDisp"), false);
		if (isMarkCompleteDisp)
		{
			styleParams.putLocal("isMarkCompleteDisp", "1");
		}
		// An empty dDocType is set so the template sees a defined value.
		String dDocType = styleParams.getLocal("dDocType");
		if (dDocType == null)
			styleParams.putLocal("dDocType", "");
			
		DynamicHtmlMerger htmlMerger =
			new PageMerger(styleParams, null);

		DynamicHtml dynHtml = SharedObjects.getHtmlPage(template);
	
		try
		{	
			bw = FileUtils.openDataWriter(file);
			dynHtml.outputHtml(bw, htmlMerger);
		}
		catch(Exception e)
		{
			SystemUtils.reportError(2, "errStr");
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if (bw != null)
				{	
					bw.flush();
					bw.close();
				}
			}
			catch(IOException ioe)
			{
				SystemUtils.reportError(2, "errStr");
				ioe.printStackTrace();
			}
		}
	}
	
	/**
	 * Writes one "name - title" line per record, ending in CRLF. Records whose dID is a key in the
	 * cached updateRecordProps are left out. Nothing is written for a null or empty set.
	 */
	protected void writeRecordInfoToArchiveLogFile(FileWriter writer, ResultSet recordSet) throws DataException, IOException
	{
		if ((recordSet == null) || recordSet.isEmpty())
			return;
		
		int nameIndex = ResultSetUtils.getIndexMustExist(recordSet, "dDocName");
		int titleIndex = ResultSetUtils.getIndexMustExist(recordSet, "dDocTitle");
		int idIndex = ResultSetUtils.getIndexMustExist(recordSet, "dID");
		
		Properties updateRecordProps = (Properties)m_service.getCachedObject("updateRecordProps");
		if (updateRecordProps == null)
		{
			updateRecordProps = new Properties();
		}
		
		recordSet.first();
		while (recordSet.isRowPresent())
		{
			String docName = recordSet.getStringValue(nameIndex);
			String docTitle = recordSet.getStringValue(titleIndex);
			String docID = recordSet.getStringValue(idIndex);
			if (updateRecordProps.getProperty(docID) == null)
			{
				writer.write(docName + " - " + docTitle + "\r\n");
			}
			recordSet.next();
		}
	}

	/**
	 * Runs the query given as first parameter and fails if no result set
	 * is returned or if the object has more than one disposition.
	 */	
	public void checkForCutoff() throws DataException, ServiceException
	{
		// An empty result passes. Only a null result or more than one row fails.
		String queryName = m_currentAction.getParamAt(0);
		ResultSet rset = m_workspace.createResultSet(queryName, m_binder);
		
		String objId = m_binder.getLocal("dObjectID");
		if(rset == null)
		{
			throw new ServiceException(LocaleUtils.encodeMessage("csRmaItemNotFoundDispositionsHistory",null, objId));
		}
		DataResultSet drset = new DataResultSet();
		drset.copy(rset);
		if(drset.getNumRows() > 1)
		{
			throw new ServiceException(LocaleUtils.encodeMessage("csRmaMoreThanOneDispositions",null, objId));
		}
	}
	
	/**
	 * Folder cutoff is determined by looking at the disposition action:
	 * a cutoff action always applies, any other action only when
	 * QtimeOrEventTimeDisposition returns rows.
	 */
	public void updateFolderCutoffStatus() throws DataException, ServiceException
	{
		String dispId = m_binder.getLocal("dDispositionID");
		// With no disposition ID this returns silently, whereas the record version throws.
		if(dispId == null || dispId.length() == 0) return;
		// A per-disposition environment flag such as "42:noDispositionCutoff=true" turns cutoff
		// off for disposition 42.
		if (SharedObjects.getEnvValueAsBoolean(dispId + ":noDispositionCutoff", false))
		{
			return;
		}
			
		ResultSet rset = m_workspace.createResultSet("QdispInfo", m_binder);
		String dispAction = ResultSetUtils.getValue(rset, "dDispAction");
		if((dispAction == null) || (dispAction.length() == 0))
		{
			return;
		}
		
		// A non-cutoff action marks cutoff only when the time or event query returns rows.
		if(!dispAction.equals("wwRmaCutoff"))
		{
			rset = m_workspace.createResultSet("QtimeOrEventTimeDisposition", 
												m_binder);
			if(rset == null || rset.isEmpty())
			{
				return;
			}
		}
		
		// An existing currentDate is reused, so every update in one request shares the same date.
		// Otherwise it is generated in ODBC format and stored for the query.
		String currentDate = m_binder.getLocal("currentDate");

		if(currentDate == null || currentDate.length() == 0)
		{
			currentDate = LocaleUtils.formatODBC(new Date());	
			m_binder.putLocal("currentDate", currentDate);
		}

		// Cutoff also closes the folder, both directly and in its derived state.
		m_binder.putLocal("dIsCutoff", "1");
		m_binder.putLocal("dIsClosed", "1");
		m_binder.putLocal("dDerivedIsClosed", "1");
		m_workspace.execute("UfolderCutoff", m_binder);	
	}

	/**
	 * Record cutoff is determined by looking at the disposition action:
	 * a cutoff action always applies, any other action only when
	 * QtimeOrEventTimeDisposition returns rows. The cutoff is audited.
	 */
	public void updateRecordCutoffStatus() throws DataException, ServiceException
	{
		// Unlike the folder version, a missing disposition ID is an error here.
		String dDispId = m_binder.getLocal("dDispositionID");
		if(dDispId == null || dDispId.length() == 0)
		{
			throw new ServiceException("!csRmaDipositionIDMissing");
		}
		if (SharedObjects.getEnvValueAsBoolean(dDispId + ":noDispositionCutoff", false))
		{
			return;
		}

		ResultSet rset = m_workspace.createResultSet("QdispInfo",
																m_binder);
		String dispAction = ResultSetUtils.getValue(rset, "dDispAction");
		if((dispAction == null) || (dispAction.length() == 0))
		{
			return;
		}

		if(!dispAction.equals("wwRmaCutoff"))
		{
			rset = m_workspace.createResultSet("QtimeOrEventTimeDisposition", 
												m_binder);
			if(rset == null || rset.isEmpty())
			{
				return;
			}
		}

		String currentDate = m_binder.getLocal("currentDate");
		if(currentDate == null || currentDate.length() == 0)
		{
			currentDate = LocaleUtils.formatODBC(new Date());	
			m_binder.putLocal("currentDate", currentDate);
		}
		m_binder.putLocal("xIsCutoff", "1");
		
		String qUpdateCutoff = "UrecordCutoff";
		String dSource = m_binder.getLocal("dSource");
		String auditResultSet = "DOC_INFO_OLD";
		// An external source prefixes the query name, so a dSource of X runs XUrecordCutoff, and
		// the audit reads the external result set.
		if(dSource != null && dSource.length() > 0)
		{
			qUpdateCutoff = dSource + qUpdateCutoff;
			auditResultSet = "EXTERNAL_DOC_INFO_OLD";
		}		
		m_workspace.execute(qUpdateCutoff, m_binder);
		// These values are read before the audit fields are put, so caller-supplied details and
		// comments take effect.
		String details = m_binder.getActiveAllowMissing("auditDetails");
		String comments = m_binder.getActiveAllowMissing("auditComments");
		String objectID = m_binder.getActiveAllowMissing("dID");
		String objectName = m_binder.getActiveAllowMissing("dDocName");
		m_binder.putLocal("auditObjectType", "wwRmaRecord");			
 		m_binder.putLocal("auditActionClass", "wwEdit");			
 		m_binder.putLocal("auditAction", "wwEditMarkCutoff");			
		m_binder.putLocal("auditResultSet", auditResultSet);			
		// currentDate is parsed back into a date, so the default detail reads xRecordCutoffDate
		// followed by the localized date.
		Date dt = ScriptUtils.getDateVal(currentDate, m_service);
		if (details == null || details.length() <= 0)
			details = "xRecordCutoffDate=" + LocaleResources.localizeDate(dt, m_service); 
		
		NorraNoAudit.traceEventSuccess(m_workspace, m_service, m_binder, objectID, objectName, details, comments);
	}
	
	/**
    * Retrieve all sub-folders of passed-in folder list
	* Frozen folders and folders with previous pending actions are left out.
	* If the current operation is destroy or scrub, folders which cannot be
	* deleted are remembered as search-only folders.
	*/
	public void rmaExportGetSubFolders() throws DataException, ServiceException
	{
		int numParams = m_currentAction.getNumParams();
		String folderSetName = m_currentAction.getParamAt(0);
		MutableResultSet folderSet = RecordsProcessingUtils.rmaGetResultSetFromParam(m_binder,
																	  m_currentAction, 0, numParams);
		if(folderSet == null || folderSet.isEmpty())
		{
			return;
		}
		boolean isDestroy = StringUtils.convertToBool(m_binder.getLocal("isDestroy"),
						    false);
		boolean isScrub = StringUtils.convertToBool(m_binder.getLocal("isScrub"), 
					    false);
		// Scrub is handled as destroy, so undeletable folders become search-only for it too.
		if(isScrub)
		{
			isDestroy = true;
		}
		Vector folderList = new Vector();
		Properties searchOnlyProps = new Properties();
		rmaGetFolderChildrenRecursive(folderSet, folderList, searchOnlyProps,
										isDestroy, true);
		int numFolders = folderList.size();
		// With no folders left, the list is replaced by an empty set with the same columns rather
		// than being left unchanged.
		if(numFolders == 0)
		{
			DataResultSet newFolderSet = new DataResultSet();
			newFolderSet.copyFieldInfo(folderSet);
			m_binder.addResultSet(folderSetName, newFolderSet);
		}
		Properties folderProps = new Properties();
		// The output set is rebuilt from cached metadata rows and created on the first row found,
		// copying that row's columns.
		folderSet = null;
		for(int i=0; i<numFolders; i++)
		{
			String folderID = (String)folderList.elementAt(i);
			// A folder reached twice, for example both listed and found as a child, is processed
			// once.
			if(folderProps.getProperty(folderID) == null)
			{
				folderProps.put(folderID, folderID);
				// dFolderID is put in the binder for the pending-action check and the metadata
				// query, and removed after the loop.
				m_binder.putLocal("dFolderID", folderID);
				boolean areThereOpenRecords = 
					hasPreviousPendingActions(false, false);
				if(!areThereOpenRecords)
				{
					DataResultSet drset = CacheHandler.getCachedQuery(folderID, 
                                            NorraNoHandler.m_folderMetaQuery, m_workspace, m_binder);
					drset.first();
					if(drset.isRowPresent())
					{
						if(folderSet == null)
						{
							folderSet = RecordsProcessingUtils.createMutableResultSet(null);
							folderSet.copyFieldInfo(drset);
						}
						Vector row = drset.getCurrentRowValues();
						folderSet.addRow(row);
					}
					
				}
			}
		}
		if(folderSet != null)
		{
			m_binder.addResultSet(folderSetName, folderSet);
		}
		m_binder.removeLocal("dFolderID");
		// Search-only folders are stored on the service even when empty, for later actions to
		// read.
		m_service.setCachedObject("SearchOnlyFolders", searchOnlyProps);
	}
	
	/**
	 * Walks depth-first, so a parent is listed before its children. A frozen folder is skipped
	 * along with its whole subtree, because the continue comes before the recursion. A search-only
	 * folder is left out of folderList, but its children are still visited.
	 */
	protected void rmaGetFolderChildrenRecursive(ResultSet folderSet, Vector folderList,
										 Properties searchOnlyProps, boolean isDestroy, boolean isCheckFrozen)
												throws DataException, ServiceException
	{
		if( folderSet == null || folderSet.isEmpty())
		{
			return;
		}
		
		int idIndex = ResultSetUtils.getIndexMustExist(folderSet, "dFolderID");
		int isFrozenIndex = -1;
		int isDerivedFrozenIndex = -1;
		if(isCheckFrozen)
		{			
			isFrozenIndex = ResultSetUtils.getIndexMustExist(folderSet, "dIsFrozen");
			isDerivedFrozenIndex = ResultSetUtils.getIndexMustExist(folderSet, 
						    "dDerivedIsFrozen");
		}
		folderSet.first();
		while(folderSet.isRowPresent())
		{
			String folderID = folderSet.getStringValue(idIndex);
			boolean isSearchOnly = false;
			if(isCheckFrozen)
			{
				boolean isFrozen = StringUtils.convertToBool(folderSet.getStringValue(isFrozenIndex),
							    false);
				boolean isDerivedFrozen = StringUtils.convertToBool(folderSet.getStringValue(
							    isDerivedFrozenIndex), false);
				if(isFrozen || isDerivedFrozen)
				{
					folderSet.next();
					continue;
				}
				if(isDestroy && !m_rmaHandler.canFolderBeDeleted(folderID))
				{
					searchOnlyProps.put(folderID, folderID);
					isSearchOnly = true;								
				}
			}
			if(!isSearchOnly)
			{
				folderList.addElement(folderID);
			}
			DataResultSet childSet = null;

			try
			{
				childSet = CacheHandler.getCachedQuery(folderID, 
                                            NorraNoHandler.m_folderChildrenQuery, m_workspace, m_binder);
				rmaGetFolderChildrenRecursive(childSet, folderList, searchOnlyProps,
										isDestroy, isCheckFrozen);
			}
			catch (Exception e)
			{
				/* Children that cannot be loaded are skipped */
			}
			folderSet.next();
		}
	}
}
