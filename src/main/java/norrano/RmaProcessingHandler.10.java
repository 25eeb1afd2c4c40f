package norrano;

import commonutils.cache.CacheHandler;
import zendatra.common.LocaleUtils;
import zendatra.common.NumberUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.MutableResultSet;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.server.ServiceHandler;
import zendatra.shared.SharedObjects;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

public class RmaProcessingHandler extends ServiceHandler
{

	/**
	 *
	 * @param query
	 * @param source
	 * @param subService
	 * @param extSubService
	 * @param checkSource
	 * @throws ServiceException
	 * @throws DataException
	 */
	protected void doSubServiceOnAllRecordsInCategoryEx(String query, String source, String subService,
			String extSubService, boolean checkSource) throws ServiceException, DataException
	{
		boolean continueSearch = true;
		int maxCopyRows = SharedObjects.getEnvironmentInt("RmaMaxNumRsetCopy", 200);
		int totalCount = 0;
		int count = 0;
		Workspace ws = m_service.getWorkspace();
		// The cutoff time is fixed once before the loop, so every batch query and the count query
		// share it. Without dStartTime it is the current time in ODBC format.
		String lastModifiedDate = m_binder.getAllowMissing("dStartTime");
		if (lastModifiedDate == null || lastModifiedDate.length() == 0)
		{
			lastModifiedDate = LocaleUtils.formatODBC(new Date());
		}
		m_binder.putLocal("lastModifiedDate", lastModifiedDate);
		// The count query is named by adding "Count" to the batch query name and must return a
		// "count" column. A missing or unparsable value gives 0, and then nothing runs.
		ResultSet rset = ws.createResultSet(query + "Count", m_binder);
		String countStr = ResultSetUtils.getValue(rset, "count");
		totalCount = NumberUtils.parseInteger(countStr, 0);
		// The same query runs again each pass with the same binder values, so passes move forward
		// only if the subServices change which rows it returns. The count caps the work at
		// totalCount rows, and an empty batch ends the loop.
		while (continueSearch && count < totalCount)
		{
			rset = ws.createResultSet(query, m_binder);
			if (rset == null || rset.isEmpty())
			{
				return;
			}
			MutableResultSet drset = new DataResultSet();
			// A zero limit is turned into -1 so it stays non-positive on later passes.
			if (maxCopyRows <= 0)
			{
				if (maxCopyRows == 0)
				{
					maxCopyRows = -1;
				}
				drset = RecordsProcessingUtils.createMutableResultSet(null);
			}
			else if (maxCopyRows > 0)
			{
				// Copying one row past the limit shows whether more rows exist. When the copy
				// stops there, the extra row is dropped so a batch holds at most maxCopyRows rows.
				// For example, with a limit of 200, up to 201 rows are copied and the 201st is
				// removed.
				drset.copy(rset, maxCopyRows + 1);
				if (drset.isCopyAborted())
				{
					drset.last();
					drset.deleteCurrentRow();
				}
			}
			else
			{
				drset.copy(rset);
			}
			Set<String> doIDs = new HashSet<>();
			drset.first();
			while (drset.isRowPresent())
			{
				String dID = ResultSetUtils.getValue(drset, "dID");
				if (checkSource)
				{
					// With checkSource, each row's own dSource replaces the source argument, so a
					// row with no dSource runs the internal subService.
					source = ResultSetUtils.getValue(drset, "dSource");
				}
				if (dID != null && dID.length() > 0)
				{
					/* Save original localData */
					Properties oldLocalData = (Properties) m_binder.getLocalData().clone();
					m_binder.putLocal("dID", dID);
					if (source != null && source.length() > 0)
					{
						m_binder.putLocal("dSource", source);
					}
					// An empty source runs the internal subService. A non-empty source runs
					// extSubService, and the row is skipped when that is null.
					if (source == null || source.length() == 0)
					{
						m_service.executeService(subService);
					}
					else
					{
						/* Execute external subService if one is given */
						if (extSubService != null)
						{
							m_service.executeService(extSubService);
						}
					}
					/* Reset localData */
					m_binder.setLocalData(oldLocalData);
				}
				drset.next();
			}
			if (drset == null || drset.isEmpty())
			{
				continueSearch = false;
			}
			else
			{
				continueSearch = true;
				count += drset.getNumRows();
			}
			ws.releaseConnection();
		}
	}

	/**
	 *
	 * @throws ServiceException
	 * @throws DataException
	 */
	public void doSubServiceOnAllRecordsAndFoldersInFolder() throws ServiceException, DataException
	{
		int numParams = m_currentAction.getNumParams();
		if (numParams < 2)
		{
			String msg = "doSubServiceOnAllRecordsAndFoldersInFolderEx() requires name of subservice to execute on records"
					+ "and the name of another subservice to execute on folders";
			throw new ServiceException(msg);
		}
		String strRecordsSubService = m_currentAction.getParamAt(0);
		String strFoldersSubService = m_currentAction.getParamAt(1);
		String strFolderID = m_binder.getActiveAllowMissing("dFolderID");
		String strExternalSubService = null;
		ResultSet externalSources = null;
		// More than two parameters means both a result set name of external sources and an
		// external subService name are expected.
		if (numParams > 2)
		{
			String esResultSetName = m_currentAction.getParamAt(2);
			strExternalSubService = m_currentAction.getParamAt(3);
			externalSources = m_binder.getResultSet(esResultSetName);
		}
		if (strRecordsSubService == null || strRecordsSubService.length() <= 0
				|| strFoldersSubService == null || strFoldersSubService.length() <= 0
				|| strFolderID == null || strFolderID.length() <= 0)
		{
			String msg = "doSubServiceOnAllRecordsAndFoldersInFolderEx() requires names of two subservices to execute (parameters)"
					+ " and a folder ID (in binder)";
			throw new ServiceException(msg);
		}
		boolean checkSource = false;
		// External routing by dSource is enabled only when the external sources result set has a
		// current row.
		if (externalSources != null && externalSources.isRowPresent())
		{
			checkSource = true;
		}
		// true, so the starting folder's own records are processed last. The folders subService
		// never runs on the starting folder itself.
		doSubServiceOnAllRecordsAndFoldersInFolderEx(strRecordsSubService, strFoldersSubService, strFolderID, checkSource,
				strExternalSubService, true);
	}

	/**
	 * Folder IDs already visited by this handler, keyed and valued by ID. This method only adds to
	 * it, so a folder reached again, through a cycle or a second call, is skipped.
	 */
	Properties m_tblForDoSubServiceOnAllRecordsAndFoldersInFolderEx = null;

	/**
	 * Recursively walks the child folders of the given folder. For each child folder the records subService is executed on
	 * its records and the folders subService on the folder itself. Each folder is visited only once.
	 *
	 * @param strRecordsSubService
	 * @param strFoldersSubService
	 * @param dFolderID
	 * @param checkSource
	 * @param strExternalSubService
	 * @param isUpdateRecordsInParent
	 * @throws ServiceException
	 * @throws DataException
	 */
	public void doSubServiceOnAllRecordsAndFoldersInFolderEx(String strRecordsSubService,
			String strFoldersSubService, String dFolderID,
			boolean checkSource, String strExternalSubService, boolean isUpdateRecordsInParent)
			throws ServiceException, DataException
	{
		if (m_tblForDoSubServiceOnAllRecordsAndFoldersInFolderEx == null)
		{
			m_tblForDoSubServiceOnAllRecordsAndFoldersInFolderEx = new Properties();
		}
		if (m_tblForDoSubServiceOnAllRecordsAndFoldersInFolderEx.containsKey(dFolderID))
		{
			return;
		}
		m_tblForDoSubServiceOnAllRecordsAndFoldersInFolderEx.put(dFolderID, dFolderID);
		String[] arrayQueries
				= {
						"QchildFolders"
				};
		MutableResultSet folderRset = null;
		String parentFolderID = dFolderID;
		Properties originalLocalData = (Properties) m_binder.getLocalData().clone();
		// the child folders query reads dFolderID from the binder
		m_binder.putLocal("dFolderID", dFolderID);
		for (int i = 0; i < arrayQueries.length; ++i)
		{
			ResultSet temp = m_workspace.createResultSet(arrayQueries[i], m_binder);
			// The whole child list is copied before any recursion, because the nested calls run
			// more queries on the same workspace.
			folderRset = RecordsProcessingUtils.createMutableResultSet(null);
			folderRset.copy(temp);
			folderRset.first();
			while (folderRset.isRowPresent())
			{
				// The dFolderID argument is reused for each child, and parentFolderID keeps the
				// starting folder.
				dFolderID = ResultSetUtils.getValue(folderRset, "dFolderID");
				if (dFolderID != null && dFolderID.length() > 0)
				{
					// recurse into the child folder
					doSubServiceOnAllRecordsAndFoldersInFolderEx(strRecordsSubService, strFoldersSubService, dFolderID,
							checkSource, strExternalSubService, false);

					// execute subService on records in the current folder
					updateRecordsInFolder(dFolderID, strRecordsSubService, strExternalSubService, checkSource);

					// execute subService on folder
					Properties oldLocalData = (Properties) m_binder.getLocalData().clone();
					// The binder still holds dFolderID for this child, left there by
					// updateRecordsInFolder, so the folders subService acts on the child folder;
					// keep the records call before this one.
					m_service.executeService(strFoldersSubService);
					m_binder.setLocalData(oldLocalData);
				}
				folderRset.next();
			}
		}
		if (isUpdateRecordsInParent)
		{
			// apply subService on records in parent folder
			updateRecordsInFolder(parentFolderID, strRecordsSubService, strExternalSubService, checkSource);
		}
		// Reset binder data
		m_binder.setLocalData(originalLocalData);
	}

	/**
	 *
	 * @param folderID
	 * @param strRecordsSubService
	 * @param strExternalSubService
	 * @param checkSource
	 * @throws ServiceException
	 * @throws DataException
	 */
	protected void updateRecordsInFolder(String folderID, String strRecordsSubService,
			String strExternalSubService, boolean checkSource) throws ServiceException, DataException
	{
		// Set before localData is cloned, so dFolderID stays in the binder after this method
		// returns; the folders subService in the caller relies on that.
		m_binder.putLocal("dFolderID", folderID);
		ResultSet temp = m_workspace.createResultSet("QrecordsInFolder", m_binder);
		MutableResultSet rset = RecordsProcessingUtils.createMutableResultSet(null);
		rset.copy(temp);
		Properties oldLocalData = (Properties) m_binder.getLocalData().clone();
		String tempRecordSubService = null;
		rset.first();
		while (rset.isRowPresent())
		{
			tempRecordSubService = strRecordsSubService;
			String dID = ResultSetUtils.getValue(rset, "dID");
			String dSource = ResultSetUtils.getValue(rset, "dSource");
			// Only with checkSource does a row with a dSource go to the external subService; every
			// other row gets the records subService.
			if (dSource != null && dSource.length() > 0 && checkSource)
			{
				m_binder.putLocal("dSource", dSource);
				tempRecordSubService = strExternalSubService;
			}
			m_binder.putLocal("dID", dID);
			m_service.executeService(tempRecordSubService);
			// Restored per row, so one row's dSource cannot send the next row to the external
			// subService.
			m_binder.setLocalData(oldLocalData);
			rset.next();
		}
	}

	/**
	 *
	 * @throws ServiceException
	 * @throws DataException
	 */
	public void doSubServiceOnAllResultSetEntries() throws ServiceException, DataException
	{
		int numParams = m_currentAction.getNumParams();
		if (numParams < 3)
		{
			String msg = "doSubServiceOnAllResultSetEntries() requires name of subservice to executealong"
					+ " with the name of the result set to excecute it on";
			throw new ServiceException(msg);
		}
		String strSubService = m_currentAction.getParamAt(0);
		String strResultSet = m_currentAction.getParamAt(1);
		String strIdName = m_currentAction.getParamAt(2);
		if (strResultSet == null || strResultSet.length() <= 0 || strSubService == null
				|| strSubService.length() <= 0 || strIdName == null || strIdName.length() <= 0)
		{
			String msg = "doSubServiceOnAllResultSetEntries() requires name of subservice to executealong"
					+ " with the name of the result set to excecute it onand the name of an ID to copy"
					+ " from the resultset before executing the service";
			throw new ServiceException(msg);
		}
		// Parameters after the third are more ID column names, and all of them are copied into the
		// binder for each row.
		if (numParams > 3)
		{
			Vector idVector = new Vector();
			idVector.add(strIdName);
			for (int index = 3; index < numParams; index++)
			{
				String idName = m_currentAction.getParamAt(index);
				idVector.add(idName);
			}
			doSubServiceOnAllResultSetEntriesEx(strSubService, strResultSet, idVector);
		}
		else
		{
			doSubServiceOnAllResultSetEntriesEx(strSubService, strResultSet, strIdName);
		}
	}

	/**
	 * Executes the subService once per row of the result set, with the row's ID value in the binder. The number of
	 * processed items is added to the performance monitor, if one is cached.
	 *
	 * @param strSubService
	 * @param strResultSet
	 * @param strIdName
	 * @throws ServiceException
	 * @throws DataException
	 */
	public void doSubServiceOnAllResultSetEntriesEx(String strSubService, String strResultSet, String strIdName)
			throws ServiceException, DataException
	{
		if (strResultSet == null || strResultSet.length() <= 0 || strSubService == null
				|| strSubService.length() <= 0 || strIdName == null || strIdName.length() <= 0)
		{
			String msg = "doSubServiceOnAllResultSetEntries() requires name of subservice to executealong"
					+ " with the name of the result set to excecute it onand the name of an ID to copy"
					+ " from the resultset before executing the service";
			throw new ServiceException(msg);
		}
		int numItemsProcessed = 0;
		ResultSet rset = m_binder.getResultSet(strResultSet);
		if (rset != null)
		{
			rset.first();
			while (rset.isRowPresent())
			{
				String strIdValue = "";
				// A failing row is logged and the loop goes on, and it still counts toward
				// numItemsProcessed.
				try
				{
					/* Save original localData */
					Properties oldLocalData = (Properties) m_binder.getLocalData().clone();
					strIdValue = ResultSetUtils.getValue(rset, strIdName);
					m_binder.putLocal(strIdName, strIdValue);
					m_service.executeService(strSubService);
					/* Reset localData */
					m_binder.setLocalData(oldLocalData);
				}
				catch (Exception e)
				{
					SystemUtils.error(e, "Id= " + strIdName + " ,Value=" + strIdValue + ",SubService:" + strSubService);
				}
				numItemsProcessed++;
				Workspace ws = m_service.getWorkspace();
				ws.releaseConnection();
				rset.next();
			}
		}
		// The count is added to any total already cached, which must be a Long. For example, 10
		// stored plus 5 rows gives 15.
		HashMap timerHash = (HashMap) m_service.getCachedObject("rmaPerformanceMonitor");
		if (timerHash != null)
		{
			Object objNumOfItems = timerHash.get("numItemsProcessed");
			if (objNumOfItems == null)
			{
				objNumOfItems = 0L;
			}
			numItemsProcessed += (Long) objNumOfItems;
			timerHash.put("numItemsProcessed", new Long(numItemsProcessed));
		}
	}

	/**
	 *
	 * @param strSubService
	 * @param strResultSet
	 * @param idVector
	 * @throws ServiceException
	 * @throws DataException
	 */
	public void doSubServiceOnAllResultSetEntriesEx(String strSubService, String strResultSet, Vector idVector)
			throws ServiceException, DataException
	{
		if (strResultSet == null || strResultSet.length() <= 0 || strSubService == null
				|| strSubService.length() <= 0 || idVector == null || idVector.size() <= 0)
		{
			String msg = "doSubServiceOnAllResultSetEntries() requires name of subservice to executealong"
					+ " with the name of the result set to excecute it onand the name of an ID to copy"
					+ " from the resultset before executing the service";
			throw new ServiceException(msg);
		}
		ResultSet rset = m_binder.getResultSet(strResultSet);
		if (rset != null)
		{
			rset.first();
			while (rset.isRowPresent())
			{
				String strIdName = "";
				String strIdValue = "";
				try
				{
					/* Save original localData */
					Properties oldLocalData = (Properties) m_binder.getLocalData().clone();
					Iterator iter = idVector.iterator();
					while (iter.hasNext())
					{
						strIdName = (String) iter.next();
						strIdValue = ResultSetUtils.getValue(rset, strIdName);
						m_binder.putLocal(strIdName, strIdValue);
					}
					m_service.executeService(strSubService);
					/* Reset localData */
					m_binder.setLocalData(oldLocalData);
				}
				catch (Exception e)
				{
					// Logs the last ID name and value that was set, not necessarily the one that
					// failed.
					SystemUtils.error(e, "Id= " + strIdName + " ,Value=" + strIdValue + ",SubService:" + strSubService);
				}
				Workspace ws = m_service.getWorkspace();
				ws.releaseConnection();
				rset.next();
			}
		}
	}

	/**
	 *
	 * @throws ServiceException
	 * @throws DataException
	 */
	public void doSubServiceUnFreezeAllFoldersRecords() throws ServiceException, DataException
	{
		int numParams = m_currentAction.getNumParams();
		if (numParams < 3)
		{
			String msg = "doSubServiceOnAllResultSetEntries() requires name of subservice to executealong"
					+ " with the name of the result set to excecute it on";
			throw new ServiceException(msg);
		}
		String strSubService = m_currentAction.getParamAt(0);
		String strResultSet = m_currentAction.getParamAt(1);
		String strIdName = m_currentAction.getParamAt(2);
		if (strResultSet == null || strResultSet.length() <= 0 || strSubService == null
				|| strSubService.length() <= 0 || strIdName == null || strIdName.length() <= 0)
		{
			String msg = "doSubServiceOnAllResultSetEntries() requires name of subservice to executealong"
					+ " with the name of the result set to excecute it onand the name of an ID to copy"
					+ " from the resultset before executing the service";
			throw new ServiceException(msg);
		}
		// Parameters after the third are ignored here, so only one ID column is copied.
		doSubServiceOnAllResultSetEntriesEx(strSubService, strResultSet, strIdName);
	}

	/**
	 *
	 * @throws ServiceException
	 * @throws DataException
	 */
	public void insertRecordDispositionsSteps() throws ServiceException, DataException
	{
		insertRecordDispositionsStepsEx(false);
	}

	/**
	 *
	 * @throws ServiceException
	 * @throws DataException
	 */
	public void insertExternalRecordDispositionsSteps() throws ServiceException, DataException
	{
		insertRecordDispositionsStepsEx(true);
	}

	/**
	 *
	 * @param isExternal
	 * @throws ServiceException
	 * @throws DataException
	 */
	public void insertRecordDispositionsStepsEx(boolean isExternal) throws ServiceException, DataException
	{
		int numParams = m_currentAction.getNumParams();
		if (numParams < 1)
		{
			String msg = "insertRecordDispositionsSteps() requires name of a resultSet containing the dipsosition steps";
			throw new ServiceException(msg);
		}
		// if external then ignore disposition components that does not apply to
		// external records

		String type = "internal";
		if (isExternal)
		{
			type = "external";
		}
		boolean isExternalSource = false;
		String dSource = null;
		// Type becomes "physical" only when parameter 1 is "external" and the binder value named
		// by parameter 2 equals "physical", ignoring case. This overrides the internal or external
		// choice.
		if (numParams > 2)
		{
			isExternalSource = m_currentAction.getParamAt(1).equals("external");
			String dSourceName = m_currentAction.getParamAt(2);
			if (isExternalSource)
			{
				dSource = m_binder.getLocal(dSourceName);
				if (dSource == null)
				{
					dSource = "";
				}
				if (dSource.equalsIgnoreCase("physical"))
				{
					type = "physical";
				}
			}
		}
		String strResultSetName = m_currentAction.getParamAt(0);
		if (strResultSetName == null || strResultSetName.length() <= 0)
		{
			String msg = "insertRecordDispositionsSteps() requires name of a resultSet containing the dipsosition steps";
			throw new ServiceException(msg);
		}
		ResultSet temp = m_binder.getResultSet(strResultSetName);
		DataResultSet rset;
		// A DataResultSet is used as is, so the sort below reorders the binder's own result set.
		if (temp instanceof DataResultSet)
		{
			rset = (DataResultSet) temp;
		}
		else
		{
			rset = new DataResultSet();
			rset.copy(temp);
		}
		String categoryID = "";
		DataResultSet catRset = null;
		boolean isNew = true;
		String isExtApproval = null;
		String catAuthor = "";
		// Category data comes from the current row only.
		if (rset.isRowPresent())
		{
			categoryID = ResultSetUtils.getValue(rset, "dCategoryID");
			isExtApproval = ResultSetUtils.getValue(rset, "dIsExtApprovalProcess");
			if (categoryID != null && categoryID.length() > 0)
			{
				catRset
						= CacheHandler.getCachedQuery(categoryID, NorraNoHandler.m_catMetaQuery,
								m_workspace, m_binder);
				if (catRset != null && catRset.isRowPresent())
				{
					catAuthor = ResultSetUtils.getValue(catRset, "dDocAuthor");
				}
				m_binder.addResultSet("CAT_INFO", catRset);
			}
		}
		if (isExtApproval != null && isExtApproval.length() > 0)
		{
			m_binder.putLocal("dIsExtApproval", isExtApproval);
		}
		String insertQuery = "IcontentRetentionStep";
		String deleteQuery = "DcontentRetentionStep";
		Workspace ws = m_service.getWorkspace();
		// With no steps, only the "frozenitem" step is kept in line with xIsFrozen. It is inserted
		// when the item is frozen and has no such step, and deleted when it is not frozen and one
		// exists.
		if (rset.isEmpty())
		{
			Properties oldLocalData = (Properties) m_binder.getLocalData().clone();
			boolean isFrozen = StringUtils.convertToBool(m_binder.getAllowMissing("xIsFrozen"), false);
			m_binder.putLocal("dDispositionID", "frozenitem");
			temp = m_workspace.createResultSet("QcontentRetentionStep", m_binder);
			if (temp != null && temp.isRowPresent())
			{
				isNew = false;
			}
			if (isFrozen && isNew)
			{
				m_binder.putLocal("dDispAction", "frozenitem");
				m_binder.putLocal("dActionState", "N");
				m_binder.putLocal("dIsFrozen", "1");
				// computing dNumFolders
				String xFolderID = m_binder.getActiveAllowMissing("xFolderID");
				int numFolders = rmaGetNumberOfFolders(xFolderID);
				m_binder.putLocal("dNumFolders", numFolders + "");
				ws.execute(insertQuery, m_binder);
			}
			else if (!isFrozen && !isNew)
			{
				ws.execute(deleteQuery, m_binder);
			}
			// Reset binder data
			m_binder.setLocalData(oldLocalData);
		}
		else
		{
			String[] sortKeys
					= {
							"dDispOrder"
					};
			// Sorted by dDispOrder so the skipped-step and pending-step tracking below follows
			// disposition order.
			ResultSetUtils.sortResultSet(rset, sortKeys);
			String prevDisp = "";
			boolean isPreviousSkipped = false;
			boolean isPrevStepPending = false;
			rset.first();
			while (rset.isRowPresent())
			{
				isNew = true;
				/* Save original localData */
				Properties oldLocalData = (Properties) m_binder.getLocalData().clone();
				Properties rsetProperties = rset.getCurrentRowProps();
				String applyOnlyTo = rsetProperties.getProperty("dApplyOnlyTo");
				boolean containsPrevious = (rsetProperties.getProperty("dPreviousID", "")).length() > 0;
				if (applyOnlyTo == null || applyOnlyTo.length() == 0 || applyOnlyTo.indexOf(type) >= 0)
				{
					temp = m_workspace.createResultSet("QcontentRetentionStep", m_binder);
					if (temp != null && temp.isRowPresent())
					{
						isNew = false;
						String state = temp.getStringValueByName("dActionState");
						// the previous step counts as pending when its
						// state is A or E
						if (state.equals("A") || state.equals("E"))
						{
							// This flag carries over to later rows and changes only when an
							// existing step is found.
							isPrevStepPending = true;
						}
						else
						{
							isPrevStepPending = false;
						}
					}
					if (isNew)
					{
						// Row values override the binder's locals; dCatAuthor, dPreviousID and
						// dIsPrevStepPending then override the row.
						m_binder.m_localData.putAll(rsetProperties);
						if (catAuthor != null)
						{
							m_binder.putLocal("dCatAuthor", catAuthor);
						}
						// A skipped step's link is handed on. With steps 1, 2 and 3 where step 2
						// does not apply, step 2's dPreviousID, which points at step 1, is given
						// to step 3.
						if (isPreviousSkipped && containsPrevious)
						{
							// adding dPreviousID manually if the previous one
							// was skipped (dApplyOnlyTo)
							m_binder.putLocal("dPreviousID", prevDisp);
						}
						// computing dNumFolders
						String xFolderID = m_binder.getActiveAllowMissing("xFolderID");
						if (isPrevStepPending && containsPrevious)
						{
							// mark current step as having a pending
							// previous step
							m_binder.putLocal("dIsPrevStepPending", "1");
						}
						int numFolders = rmaGetNumberOfFolders(xFolderID);
						m_binder.putLocal("dNumFolders", numFolders + "");
						ws.execute(insertQuery, m_binder);
					}
					// this step applies, so clear the skip marker
					isPreviousSkipped = false;
				}
				else
				{
					// Only the first step in a run of skipped steps is recorded, so the next
					// applicable step links to the step before the run.
					if (!isPreviousSkipped)
					{
						prevDisp = rsetProperties.getProperty("dPreviousID");
						isPreviousSkipped = true;
					}
				}
				m_binder.setLocalData(oldLocalData);
				rset.next();
			}
		}
	}

	/**
	 * Counts the non-blank folder entries in the comma-separated folder list.
	 *
	 * @param xFolderID
	 * @return number of folders
	 */
	public static int rmaGetNumberOfFolders(String xFolderID)
	{
		int numFolders = 0;
		if (xFolderID != null && xFolderID.length() > 0)
		{
			// Entries are separated by commas. Blank entries are not counted, so "a,,b" gives 2,
			// and a null or empty list gives 0.
			Vector folderArray = StringUtils.parseArrayEx(xFolderID, ',', '^', true);
			for (int i = 0; i < folderArray.size(); i++)
			{
				String folderName = (String) folderArray.get(i);
				if (folderName != null && folderName.trim().length() > 0)
				{
					numFolders += 1;
				}
			}
		}
		return numFolders;
	}
}
