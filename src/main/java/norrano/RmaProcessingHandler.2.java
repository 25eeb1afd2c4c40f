package norrano;

import commonutils.cache.CacheHandler;
import zendatra.common.LocaleUtils;
import zendatra.common.NumberUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinderUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.PropParameters;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.server.ServiceHandler;
import zendatra.shared.PluginFilters;
import zendatra.shared.SharedObjects;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;

public class RmaProcessingHandler extends ServiceHandler
{
	protected RmaCommonHandler m_rmaCommonHandler = null;

	public void getRecordDispositionsEx(String strResultSetName, String strOutResultSetName, boolean isRecord)
			throws ServiceException, DataException
	{
		if ((strResultSetName == null) || (strResultSetName.length() == 0) || (strOutResultSetName == null)
				|| (strOutResultSetName.length() == 0))
		{
			String msg = "getRecordDispositions() requires both an input and an output resultset and a flag indicating whether or not we are looking at a record";
			throw new ServiceException(msg);
		}

		ResultSet inputRset = m_binder.getResultSet(strResultSetName);
		String dSource = m_binder.getLocal("dSource");
		if (inputRset == null)
		{
			String msg = "Result set not found";
			throw new ServiceException(msg);
		}

		// With no input rows, an empty output set is added and the method returns early. Plugins
		// do not run and dIsFrozen is left untouched.
		if (inputRset.isEmpty())
		{
			m_binder.addResultSet(strOutResultSetName, new DataResultSet());
			return;
		}

		// get values
		String xCategoryID = ResultSetUtils.getValue(inputRset, "xCategoryID");
		String xFolderID = ResultSetUtils.getValue(inputRset, "xFolderID");
		String dIsFilePlan = ResultSetUtils.getValue(inputRset, "dIsFilePlan");
		String dDerivedCategories = ResultSetUtils.getValue(inputRset, "dDerivedCategories");

		// A derived category list is used only when its length is at least 2.
		boolean isFilePlanWithDerivedCategories = false;
		if ((dIsFilePlan != null) && dIsFilePlan.equals("Y") && (dDerivedCategories != null)
				&& (dDerivedCategories.length() > 1))
		{
			isFilePlanWithDerivedCategories = true;
		}

		boolean isFrozen = false;
		boolean noLifeCycle = false;

		boolean isOutResultSetEmpty = false;
		Vector folderIDs = null;
		Vector catIDs = null;

		// For non-records this is replaced below by dCategoryID, so the override only takes effect
		// for records.
		boolean isLightRMInsertDispositions = DataBinderUtils.getLocalBoolean(m_binder,
				"isLightRMInsertDispositions", false);
		if (isLightRMInsertDispositions)
		{
			xCategoryID = m_binder.getLocal("fCategoryID");
		}
		DataResultSet outputRset = new DataResultSet();
		Properties doneCategories = new Properties();
		if (noLifeCycle == false)
		{
			if (isRecord == false)
			{
				xCategoryID = ResultSetUtils.getValue(inputRset, "dCategoryID");
				xFolderID = ResultSetUtils.getValue(inputRset, "dFolderID");

				if ((xCategoryID == null) || (xCategoryID.length() <= 0))
				{
					// there is no original category selected. try to find one using inherited aliases
					xCategoryID = ResultSetUtils.getValue(inputRset, "dDerivedCategoryID");
				}

				String xIsFrozen = ResultSetUtils.getValue(inputRset, "dDerivedIsFrozen");
				if (xIsFrozen != null)
				{
					isFrozen = StringUtils.convertToBool(xIsFrozen, false);
				}
			}
			else
			{
				String xIsFrozen = ResultSetUtils.getValue(inputRset, "xIsFrozen");
				if (xIsFrozen != null)
				{
					isFrozen = StringUtils.convertToBool(xIsFrozen, false);
				}

				// When dSource is set, the derived freeze flag is checked only if the item's own
				// flag did not already mark it frozen.
				if ((isFrozen == false) && (dSource != null) && (dSource.length() > 0))
				{
					// use derived aliases for freeze
					xIsFrozen = ResultSetUtils.getValue(inputRset, "xDerivedIsFrozen");
					if (xIsFrozen != null)
					{
						isFrozen = StringUtils.convertToBool(xIsFrozen, false);
					}
				}
			}

			// With neither a category nor a folder, the output stays empty, but plugins still get
			// a chance to add rows.
			if (((xCategoryID == null) || (xCategoryID.length() <= 0)) && ((xFolderID == null) || (xFolderID.length() <= 0)))
			{
				isOutResultSetEmpty = true;
			}

			if (isOutResultSetEmpty == false)
			{
				if ((xCategoryID != null) && (xCategoryID.length() > 0))
				{

					// category ID is already set, use that
					// directly to populate resultset.
					m_binder.putLocal("dCategoryID", xCategoryID);
					ResultSet tempRset = CacheHandler.getCachedQuery(xCategoryID,
							NorraNoHandler.m_catFoldersDispositions, m_workspace, m_binder);
					outputRset.copy(tempRset);

					if ((xFolderID != null) && (xFolderID.length() >= 0))
					{
						folderIDs = StringUtils.parseArrayEx(xFolderID, ',', ',', true);
					}
				}
				else if (isFilePlanWithDerivedCategories)
				{
					// build dispositions
					catIDs = StringUtils.parseArrayEx(dDerivedCategories, ',', ',', true);
					int size = catIDs.size();
					String categoryID = "";
					boolean isFirst = true;
					for (int i = 0; i < size; i++)
					{
						categoryID = (String) catIDs.elementAt(i);

						// doneCategories keeps a category from being added twice across derived
						// lists. It is also handed to the plugins so they can skip categories
						// already present.
						if (!doneCategories.containsKey(categoryID))
						{
							// The cached disposition query reads dCategoryID from the binder, so
							// it has to be set before each lookup.
							m_binder.putLocal("dCategoryID", categoryID);
							ResultSet tempRset = CacheHandler.getCachedQuery(categoryID,
									NorraNoHandler.m_catFoldersDispositions, m_workspace, m_binder);
							// The first set defines the columns of outputRset. Later sets are
							// merged into it.
							if (isFirst)
							{
								outputRset.copy(tempRset);
							}
							else
							{
								outputRset.merge(null, tempRset, false);
							}
							isFirst = false;
							doneCategories.put(categoryID, categoryID);
						}
					}
				}
				else
				{
					// reset folderIDs
					folderIDs = StringUtils.parseArrayEx(xFolderID, ',', ',', true);
					boolean isFirst = true;

					// build dispositions
					for (int i = 0, size = folderIDs.size(), ct = 0, numCats = 0; i < size; i++)
					{
						String folderID = (String) folderIDs.elementAt(i);
						if ((folderID != null) && (folderID.length() > 0))
						{
							DataResultSet result = CacheHandler.getCachedQuery(folderID,
									NorraNoHandler.m_folderMetaQuery, m_workspace, m_binder);
							if ((result != null) && result.isRowPresent())
							{
								dIsFilePlan = ResultSetUtils.getValue(result, "dIsFilePlan");
								dDerivedCategories = ResultSetUtils.getValue(result, "dDerivedCategories");
								if ((dIsFilePlan != null) && dIsFilePlan.equals("Y") && (dDerivedCategories != null)
										&& (dDerivedCategories.length() > 1))
								{
									isFilePlanWithDerivedCategories = true;
								}
								else
								{
									isFilePlanWithDerivedCategories = false;
								}

								if (isFilePlanWithDerivedCategories)
								{
									// get dispositions
									catIDs = StringUtils.parseArrayEx(dDerivedCategories, ',', ',', true);
									for (ct = 0, numCats = catIDs.size(); ct < numCats; ct++)
									{
										xCategoryID = (String) catIDs.elementAt(ct);
										if (!doneCategories.containsKey(xCategoryID))
										{
											m_binder.putLocal("dCategoryID", xCategoryID);
											ResultSet tempRset = CacheHandler.getCachedQuery(xCategoryID,
													NorraNoHandler.m_catFoldersDispositions, m_workspace,
													m_binder);
											if (isFirst)
											{
												outputRset.copy(tempRset);
											}
											else
											{
												outputRset.merge(null, tempRset, false);
											}
											isFirst = false;
											doneCategories.put(xCategoryID, xCategoryID);
										}
									}
								}
								else
								{
									// get disposition for its category
									xCategoryID = ResultSetUtils.getValue(result, "dDerivedCategoryID");
									if (!doneCategories.containsKey(xCategoryID))
									{
										m_binder.putLocal("dCategoryID", xCategoryID);
										ResultSet tempRset = CacheHandler.getCachedQuery(xCategoryID,
												NorraNoHandler.m_catFoldersDispositions, m_workspace, m_binder);
										if (isFirst)
										{
											outputRset.copy(tempRset);
										}
										else
										{
											outputRset.merge(null, tempRset, false);
										}
										isFirst = false;
										doneCategories.put(xCategoryID, xCategoryID);
									}
								}
								if (isFrozen == false)
								{
									String xIsFrozen = ResultSetUtils.getValue(result, "dDerivedIsFrozen");
									if (xIsFrozen != null)
									{
										isFrozen = StringUtils.convertToBool(xIsFrozen, false);
									}
								}
							}
						}
					}
				}
			}
		}
		// give plugin chance to modify rset
		try
		{
			m_service.setCachedObject("isRecord", new Boolean(isRecord));
			m_service.setCachedObject("dispositionsData", m_binder);
			m_service.setCachedObject("dispositionsResultSet", outputRset);
			m_service.setCachedObject("AlreadyAddedCategories", doneCategories);
			m_service.setCachedObject("infoResultSet", inputRset);

			PluginFilters.filter("rmaChangeDispositions", m_workspace, m_binder, m_service);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// give extension chance to put its own dispositions. Catch all exceptions so that this method does not fail if
		// the extended dispositions plugin is not available
		DataResultSet pluginFilterDispositions = new DataResultSet();
		pluginFilterDispositions.copyFieldInfo(outputRset);
		try
		{
			m_service.setCachedObject("isRecord", new Boolean(isRecord));
			m_service.setCachedObject("dispositionsData", m_binder);
			m_service.setCachedObject("dispositionsResultSet", pluginFilterDispositions);
			m_service.setCachedObject("AlreadyAddedCategories", doneCategories);
			m_service.setCachedObject("infoResultSet", inputRset);

			PluginFilters.filter("rmaGetExtendedDispositions", m_workspace, m_binder, m_service);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (!pluginFilterDispositions.isEmpty())
			{
				outputRset.merge(null, pluginFilterDispositions, false);
			}
		}

		if (outputRset == null)
		{
			String msg = " - no dispositions defined";
			throw new ServiceException(msg);
		}

		// load the revision history
		DataResultSet revHistorySet = null;

		String revClassID = ResultSetUtils.getValue(inputRset, "dRevClassID");
		if ((revClassID != null) && (revClassID.length() > 0))
		{
			Properties queryProps = new Properties();
			queryProps.put("dRevClassID", revClassID);
			PropParameters args = new PropParameters(queryProps);
			ResultSet rset = m_workspace.createResultSet("QrevHistory", args);
			revHistorySet = new DataResultSet();
			revHistorySet.copy(rset); // just copying, no need to traverse the result set
		}

		// Remove inapplicable dispositions
		if (!outputRset.isEmpty() && (outputRset.getNumFields() > 0))
		{
			Properties tblDispIdToPreviousIdForInapplicableDispositions = new Properties();

			int dDispositionIDindex = ResultSetUtils.getIndexMustExist(outputRset, "dDispositionID");
			int dPreviousIDindex = ResultSetUtils.getIndexMustExist(outputRset, "dPreviousID");

			boolean hasInapplicableDispositions = false;
			int nFolders = 0;
			String id = null;
			if (folderIDs != null)
			{
				nFolders = folderIDs.size();
			}
			// The cursor is advanced inside the body, not in the loop header, because deleting a
			// row changes what the current row is.
			for (outputRset.first(); outputRset.isRowPresent();)
			{
				String dDispAction = ResultSetUtils.getValue(outputRset, "dDispAction");
				String dDispFolderID = ResultSetUtils.getValue(outputRset, "dFolderID");
				String dDispRulesApplyTo = ResultSetUtils.getValue(outputRset, "dDispRulesApplyTo");

				boolean isApplicable = true;
				// The tests run in this order, so the folder check only sees rows that survived
				// the action and applies-to checks.
				if (isRecord && dDispAction.equals("wwRmaClose"))
				{
					isApplicable = false;
				}
				else if (isRecord && dDispRulesApplyTo.equals("2"))
				{
					isApplicable = false;
				}
				else if (!isRecord && dDispRulesApplyTo.equals("1"))
				{
					isApplicable = false;
				}
				else if (dDispFolderID != null && dDispFolderID.length() > 0)
				{
					// A folder-scoped disposition is dropped when no folder IDs were collected.
					// folderIDs is set only in the category and folder branches above.
					if (nFolders <= 0)
					{
						isApplicable = false;
					}
					else
					{
						// "wwRmaAll" applies to every folder. Otherwise a row matches a listed
						// folder directly, or any folder on that folder's path.
						isApplicable = (dDispFolderID.equals("wwRmaAll"));
						if (!isApplicable)
						{
							for (int i = 0; i < nFolders; ++i)
							{
								id = (String) folderIDs.elementAt(i);
								if (id != null && id.length() > 0)
								{
									if (id.equals(dDispFolderID))
									{
										isApplicable = true;
										break;
									}
									else
									{
										// need to see if the dispFolderID is in
										// the path for folderInfo
										DataResultSet pathRset = NorraNoHandler.rmaGetPathEx(id, "folder",
												m_workspace, m_binder);
										for (pathRset.first(); pathRset.isRowPresent(); pathRset.next())
										{
											String pathType = ResultSetUtils.getValue(pathRset, "pathtype");
											String pathId = ResultSetUtils.getValue(pathRset, "pathid");
											if (pathId.equals(dDispFolderID) && pathType.equals("folder"))
											{
												isApplicable = true;
												break;
											}
										}
									}
								}
							}
						}
					}
				}
				if (!isApplicable)
				{
					hasInapplicableDispositions = true;
					String dDispositionID = outputRset.getStringValue(dDispositionIDindex);
					String dPreviousID = outputRset.getStringValue(dPreviousIDindex);
					tblDispIdToPreviousIdForInapplicableDispositions.put(dDispositionID, dPreviousID);
					// No next() after a deletion. The loop reads the current position again and
					// only advances at the bottom for kept rows.
					outputRset.deleteCurrentRow();
					continue;
				}

				// Rows deleted earlier in this pass are recorded as dispositionID to previousID,
				// so a kept row whose previous step was dropped is relinked past every dropped
				// step. For example, with A, then B (previous A), then C (previous B), dropping B
				// gives C the previous ID A. Only deletions already seen are known here, so this
				// relies on a step's predecessors coming before it in the set.
				if (hasInapplicableDispositions)
				{
					// check previousId. If the previous disposition id has been deleted,
					// use the previous (deleted) disposition id's previous id until
					// a previous id is found that wasn't deleted.
					String dPreviousID = outputRset.getStringValue(dPreviousIDindex);
					boolean isChanged = false;
					while (tblDispIdToPreviousIdForInapplicableDispositions.containsKey(dPreviousID))
					{
						isChanged = true;
						dPreviousID = tblDispIdToPreviousIdForInapplicableDispositions.getProperty(dPreviousID);
					}
					if (isChanged)
					{
						outputRset.setCurrentValue(dPreviousIDindex, dPreviousID);
					}
				}

				outputRset.next();
			}
		}
		// The cursor is rewound so consumers of the result set start at the first row.
		outputRset.first();
		// Return dispositions
		m_binder.addResultSet(strOutResultSetName, outputRset);
		// dIsFrozen is always set to "1" or "0" on this path.
		if (isFrozen)
		{
			m_binder.putLocal("dIsFrozen", "1");
		}
		else
		{
			m_binder.putLocal("dIsFrozen", "0");
		}
	}

	public void processEventRecordsOrFolders() throws ServiceException, DataException
	{
		// The action supplies the item type, a count query and a page query. If any one is
		// missing, the method returns and does nothing.
		String type = m_currentAction.getParamAt(0);
		String countQuery = m_currentAction.getParamAt(1);
		String query = m_currentAction.getParamAt(2);
		if (type == null || type.length() == 0 || countQuery == null || countQuery.length() == 0 || query == null
				|| query.length() == 0)
		{
			return;
		}
		// by default records query is used to process records
		String dSource = "";
		boolean isExternalSource = false;
		// External items are processed as records, with table and query names prefixed by dSource.
		if (type.equalsIgnoreCase("external"))
		{
			type = "record";
			isExternalSource = true;
			dSource = m_binder.getLocal("dSource");
			if (dSource == null)
			{
				dSource = "";
			}
		}
		// Queries read lastModifiedDate. It defaults to the current time in ODBC format when
		// dStartTime is absent.
		String lastModifiedDate = m_binder.getAllowMissing("dStartTime");
		if (lastModifiedDate == null || lastModifiedDate.length() == 0)
		{
			lastModifiedDate = LocaleUtils.formatODBC(new Date());
		}
		m_binder.putLocal("lastModifiedDate", lastModifiedDate);
		boolean isRecord = true;
		if (type.equals("folder"))
		{
			isRecord = false;
		}
		if (isRecord)
		{
			m_rmaCommonHandler.setTableNameEx("ContentRetentionSteps", dSource, "RS");
		}
		else
		{
			m_binder.putLocal("tableName", "FoldersRetentionSteps");
		}
		int numBatchUpdateCount = SharedObjects.getEnvironmentInt("RmaMaxNumBatchUpdate", 200);
		// need recordset to hold all rows on one page because we will be updating records in the db resulting in
		// cursor advancing past a page
		int maxCopyRows = SharedObjects.getEnvironmentInt("RmaMaxNumRsetCopy", 200);
		int numItemsProcessed = 0;
		boolean continueSearch = true;
		boolean inTran = false;
		int totalCount = 0;
		int count = 0;

		ResultSet countSet = m_workspace.createResultSet(countQuery, m_binder);
		String countStr = countSet.getStringValue(0);
		totalCount = NumberUtils.parseInteger(countStr, 0);
		Report.trace("rma.disposition", countStr + " - total number of items being processed for disposition processing",
				null);
		// keep searching until no more rows
		while (continueSearch && count < totalCount)
		{
			// update step counter
			int updateCount = 0;
			// execute query
			ResultSet rset = m_workspace.createResultSet(query, m_binder);
			// copy resultset so we can continueSearch using same search
			DataResultSet list = new DataResultSet();
			if (rset == null || !rset.isRowPresent())
			{
				continueSearch = false;
			}
			else
			{
				list.copy(rset, maxCopyRows);
				// isCopyAborted is true when rows remained beyond maxCopyRows, which means another
				// page is needed.
				continueSearch = list.isCopyAborted();
				count += list.getNumRows();
			}
			// save old localdata
			Properties oldLocalData = (Properties) m_binder.getLocalData().clone();
			try
			{
				// Map from an item's dID to a flag telling whether the physical item is not obtainable ("1")
				// or obtainable ("0").
				Properties extPhyDIDMap = new Properties();

				for (list.first(); list.isRowPresent(); list.next())
				{
					// keep the task lock alive
					RecordsProcessingUtils.extendTaskLock(m_workspace, m_binder);

					// copy rset properties to local data
					Properties rsetProperties = list.getCurrentRowProps();
					String dId = null;
					String folderId = null;
					m_binder.m_localData.putAll(rsetProperties);
					if (isRecord)
					{
						dId = ResultSetUtils.getValue(list, "dID");

						if (isExternalSource)
						{
							Report.trace("rma.disposition", "Processing External Item - " + dId, null);
						}
						else
						{
							Report.trace("rma.disposition", "Processing Content Item - " + dId, null);
						}

						// for Physical items obtainable conditions must be met
						if (isExternalSource && dSource.equals("Physical"))
						{
							boolean canBeProcessed = true;
							// This map is cached per dID and rebuilt for every page: "0" means
							// obtainable and "1" means not.
							String phyDID = extPhyDIDMap.getProperty(dId);
							if (phyDID == null)
							{
								String extDocInfoQuery = dSource + "QexternalDocInfo";
								rset = m_workspace.createResultSet(extDocInfoQuery, m_binder);
								if (rset == null || rset.isEmpty())
								{
									Report.trace("rma.disposition", "The Physical item does not exist", null);
									canBeProcessed = false;
								}
								if (canBeProcessed)
								{
									DataResultSet docInfo = new DataResultSet();
									docInfo.copy(rset);
									// "0" is written before the check and replaced by "1" only if
									// the item turns out not to be obtainable.
									extPhyDIDMap.setProperty(dId, "0");
									if (physicalItemsNotObtainable(m_workspace, m_binder, docInfo, dSource, dId, false))
									{
										Report.trace("rmaProcessing", "The item is not obtainable. - " + dId, null);
										extPhyDIDMap.setProperty(dId, "1");
										canBeProcessed = false;
									}
								}
							}
							else
							{
								// a property indexed by the item's dId
								// will have a value of "0" indicating that the
								// physical item is obtainable
								// or have a value of "1" indicating that the
								// physical item is not obtainable.
								if (phyDID.equalsIgnoreCase("1"))
								{
									Report.trace("rma.disposition", "The Physical dID value is null.", null);
									canBeProcessed = false;
								}
							}
							// A skipped item only has its last-modified date updated. No action
							// state is batched for it and it is not counted.
							if (!canBeProcessed)
							{
								// Update record processing last modified date
								m_workspace.execute(dSource + "UrecordProcessingLastModifiedDate", m_binder);
								continue;
							}
						}
					}
					else
					{
						folderId = ResultSetUtils.getValue(list, "dFolderID");
						Report.trace("rma.disposition", "Processing Folder Item - " + folderId, null);
					}

					computeDispositionReviewers();

					String dispId = ResultSetUtils.getValue(list, "dDispositionID");
					String dispAction = ResultSetUtils.getValue(list, "dDispAction");
					if (dispAction == null || dispAction.length() == 0)
					{
						// This is caught by the page-level handler. The rest of the page is
						// abandoned and the loop goes on with the next query.
						throw new ServiceException(LocaleUtils.encodeMessage("csRmaDispositionActionNotDefined", null, dispId));
					}

					// Set that information into local data so that the next steps resultset includes it
					m_binder.putLocal("dDispositionID", dispId);

					// special case for dispAction = wwRmaCutoff when a Close Folder trigger occurs
					Date currentDate = new Date();
					Date dueDate = ResultSetUtils.getDateValue(list, "dActionDate");
					if (dispAction.equals("wwRmaCutoff") && type.equals("folder")
							&& SharedObjects.getEnvValueAsBoolean("RmaCloseFolderOnCutoffTrigger", true)
							&& dueDate != null)
					{
						// The folder is closed only once the cutoff date has passed.
						// RmaCloseFolderOnCutoffTrigger defaults to true.
						if (dueDate.before(currentDate))
						{
							// close the folder once the cutoff date has passed
							m_binder.putLocal("dFolderID", folderId);
							m_service.executeService("CLOSE_FOLDER_SUB_SERVICE");
						}
					}
					String previousId = ResultSetUtils.getValue(list, "dPreviousID");
					// A pending previous step only sets dIsPrevStepPending. Otherwise the action
					// is marked pending in state "D".
					if (isPreviousActionPending(isRecord, isExternalSource, dSource, previousId, folderId, dId))
					{
						m_binder.putLocal("dIsPrevStepPending", "1");
					}
					else
					{
						// The previous action has been completed
						m_binder.putLocal("dIsActionPending", "1");
						m_binder.putLocal("dActionState", "D");
						m_binder.putLocal("dIsPrevStepPending", "0");
					}
					String updateActionStateQuery = "UcontentRetentionActionState";
					if (type.equals("folder"))
					{
						updateActionStateQuery = "UfoldersRetentionActionState";
					}
					m_workspace.addBatch(updateActionStateQuery, m_binder);
					// increment the total records processed
					numItemsProcessed++;
					updateCount++;
					// The batch is flushed when the count goes past the limit, so with the default
					// of 200 the flush happens on the 201st statement. A failed flush is rolled
					// back and logged, and processing continues with the counter reset.
					if (updateCount > numBatchUpdateCount)
					{
						try
						{
							m_workspace.beginTranEx(4);
							inTran = true;
							m_workspace.executeBatch();
							m_workspace.commitTran();
							inTran = false;
							updateCount = 0;
						}
						catch (Exception e)
						{
							if (inTran)
							{
								m_workspace.rollbackTran();
							}
							Report.error("rma", null, e);
						}
						finally
						{
							updateCount = 0;
						}
					}
				}
				// Flush whatever is left in the batch once the page is finished.
				if (updateCount > 0)
				{
					m_workspace.beginTranEx(4);
					inTran = true;
					m_workspace.executeBatch();
					m_workspace.commitTran();
					inTran = false;
					updateCount = 0;
				}
			}
			catch (Exception e)
			{
				if (inTran)
				{
					m_workspace.rollbackTran();
				}
				Report.error("rma", null, e);
			}
			finally
			{
				m_binder.setLocalData(oldLocalData);
			}
		}

		// report the number of processed items to the performance monitor
		HashMap timerHash = (HashMap) m_service.getCachedObject("rmaPerformanceMonitor");
		if (timerHash != null)
		{
			timerHash.put("numItemsProcessed", new Long(numItemsProcessed));
		}
	}
}
