package norrano;
import commonutils.util.CUCommonUtils;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.MutableResultSet;
import zendatra.data.PropParameters;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.server.ServiceHandler;
import zendatra.shared.PluginFilters;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Action handlers that gather, update and fan out records and folders for records-management
 * processing.
 */
public class RmaProcessingHandler extends ServiceHandler
{
	/**
	 * This must be set before the export update methods run with location updates, or before
	 * folder updates. Those paths dereference it without a null check.
	 */
	protected NorraNoHandler m_rmaHandler = null;
	/**
	 * Collects non-deleted primary revisions whose folder matches a listed folder, a cached
	 * search-only folder, or the binder's dCategoryID. The result is stored under the name in
	 * param 1. An empty or missing folder set adds nothing.
	 */
	public void rmaExportGetRecordsInFolders()
		throws DataException
	{
		int numParams = m_currentAction.getNumParams();
		MutableResultSet folderSet = RecordsProcessingUtils.rmaGetResultSetFromParam(m_binder, m_currentAction, 0, numParams);

		if(folderSet == null || folderSet.isEmpty())
		{
			return;
		}

		String recordSetName = m_currentAction.getParamAt(1);

		String sql;
		sql = "SELECT Revisions.*, DocMeta.*, Documents.* FROM Revisions, DocMeta, Documents WHERE Revisions.dStatus <> 'DELETED' AND Revisions.dID = DocMeta.dID AND Revisions.dID = Documents.dID AND Documents.dIsPrimary <> 0";

		StringBuffer clauseBuffer = new StringBuffer();

		Properties searchOnlyProps = (Properties)m_service.getCachedObject("SearchOnlyFolders");
		if(searchOnlyProps == null)
		{
			searchOnlyProps = new Properties();
		}

		// create folder clause
		if(folderSet.getNumRows() == 0 && searchOnlyProps.size() == 0)
		{
			return; // no folders, so no records
		}
		int folderIDIndex = ResultSetUtils.getIndexMustExist(folderSet, "dFolderID");
		boolean isFirst = true;
		folderSet.first();
		while(folderSet.isRowPresent())
		{
			String folderID = folderSet.getStringValue(folderIDIndex);
			if(!isFirst)
			{
				// make this an ORed clause
				clauseBuffer.append(" OR ");
			}
			isFirst = false;
			// Each folder ID becomes one LIKE term that needs ", " before the ID and "," after it;
			// folder 12 gives (xFolderID LIKE '%, 12,%'). Single quotes are doubled so the ID
			// stays inside the SQL literal.
			clauseBuffer.append("(xFolderID LIKE '%, " + folderID.replace("'", "''") + ",%')");

			folderSet.next();
		}
		Enumeration enumSet = searchOnlyProps.keys();
		while(enumSet.hasMoreElements())
		{
			String folderID = (String)enumSet.nextElement();
			if(!isFirst)
			{
				// make this an ORed clause
				clauseBuffer.append(" OR ");
			}
			isFirst = false;
			clauseBuffer.append("(xFolderID LIKE '%, " + folderID.replace("'", "''") + ",%')");
		}
		String categoryID = m_binder.getLocal("dCategoryID");
		if(categoryID != null)
		{
			if(!isFirst) clauseBuffer.append(" OR ");
			isFirst = false;
			clauseBuffer.append("(xCategoryID = \'" + categoryID.replace("'", "''") + "\')");
		}
		// The whole OR list is wrapped in parentheses so it applies as one term after the fixed
		// AND conditions, and the ORs cannot pull in rows that fail the status, join or primary
		// checks.
		String folderClause = "(" + clauseBuffer.toString() + ")";

		sql += " AND " + folderClause;

		ResultSet rset = m_workspace.createResultSetSQL(sql);

		MutableResultSet recordSet = RecordsProcessingUtils.createMutableResultSet(null);
		recordSet.copy(rset);

		m_binder.addResultSet(recordSetName, recordSet);
	}

	/**
	 * For external records, updates cutoff status and, when marking completed, appends disposition
	 * locations and audits each change.
	 */
	public void rmaExportUpdateExternalInfo()
		throws DataException, ServiceException
	{
		// currentDate is set before the destroy check, so it is present even when the method
		// returns early.
		String currentDate = LocaleUtils.formatODBC(new Date());
		m_binder.putLocal("currentDate", currentDate);

		boolean isDestroy = StringUtils.convertToBool(m_binder.getLocal("isDestroy"), false);

		if(isDestroy)
		{
			return; // nothing to do
		}

		int numParams = m_currentAction.getNumParams();
		MutableResultSet externalRecordSet = RecordsProcessingUtils.rmaGetResultSetFromParam(m_binder, m_currentAction, 0, numParams);

		if(externalRecordSet == null || externalRecordSet.isEmpty())
		{
			return; // return because there is nothing to do
		}

		boolean isMarkCompleted = StringUtils.convertToBool(m_binder.getLocal("isMarkCompleted"), false);

		Properties docProps = new Properties();
		PropParameters args = new PropParameters(docProps);

		String dispLocation = null, dispLocation2 = null;
		boolean isUpdateLocations = isMarkCompleted;
		if(isUpdateLocations)
		{
			// dDispLocation and dDispLocation2 are read after the cache call. The same pair is
			// appended for every row in the loop.
			m_rmaHandler.rmaCacheDispositionLocationValues();
			dispLocation = m_binder.getLocal("dDispLocation");
			dispLocation2 = m_binder.getLocal("dDispLocation2");
		}

		int docIDIndex = ResultSetUtils.getIndexMustExist(externalRecordSet, "dID");
		int docNameIndex = ResultSetUtils.getIndexMustExist(externalRecordSet, "dDocName");
		int sourceIndex = ResultSetUtils.getIndexMustExist(externalRecordSet, "dSource");

		externalRecordSet.first();
		while(externalRecordSet.isRowPresent())
		{
			String docID = externalRecordSet.getStringValue(docIDIndex);
			String source = externalRecordSet.getStringValue(sourceIndex);
			// The current row's source is put in the binder before the cutoff update for this
			// record.
			m_binder.putLocal("dSource", source);

			updateRecordCutoffStatus();

			// Update the record's disposition location
			if(isUpdateLocations)
			{
				DataResultSet dispInfoSet = (DataResultSet)m_service.getCachedObject("DispositionInfo");
				String dispAction = null;
				if(dispInfoSet != null)
				{
					int actionIndex = -1;
					try
					{
						actionIndex = ResultSetUtils.getIndexMustExist(dispInfoSet, "dDispAction");
					}
					catch(DataException ignore) {}
					if(actionIndex >= 0)
					{
						dispAction = dispInfoSet.getStringValue(actionIndex);
					}
				}

				// && binds tighter than ||, so a completed mark always updates. Otherwise the
				// update needs a known action other than wwRmaDeleteAllRevisions. In this method
				// the check only runs when isMarkCompleted is true.
				if(isMarkCompleted || dispAction != null && !dispAction.equals("wwRmaDeleteAllRevisions"))
				{
					String oldDispLocation = null;
					String oldDispLocation2 = null;

					docProps.put("dID", docID);
					// The query name is prefixed with the row's source, so each external source
					// uses its own location queries.
					String query = source + "QdocMetaLocations";
					ResultSet rset = m_workspace.createResultSet(query, args);
					if(rset.isRowPresent())
					{
						oldDispLocation = ResultSetUtils.getValue(rset, "xExternalLocation");
						oldDispLocation2 = ResultSetUtils.getValue(rset, "xExternalLocation2");
					}
					// recreate dataresultset from querymanager ResultSet
					DataResultSet drsetOldLocation = new DataResultSet();
					// The pre-update row is copied here, before the UPDATE below, so the audit
					// receives the old locations and not the new ones.
					drsetOldLocation.copy(rset);

					String newDispLocation = "";
					String newDispLocation2 = "";

					// A new location is appended to any existing value with a comma; old "A" with
					// new "B" gives "A,B". A null or empty old value is replaced outright.
					if(oldDispLocation != null && oldDispLocation.length() > 0)
					{
						newDispLocation = oldDispLocation + "," + dispLocation;
					}
					else
					{
						newDispLocation = dispLocation;
					}

					if(oldDispLocation2 != null && oldDispLocation2.length() > 0)
					{
						newDispLocation2 = oldDispLocation2 + "," + dispLocation2;
					}
					else
					{
						newDispLocation2 = dispLocation2;
					}

					docProps.put("xExternalLocation", newDispLocation);
					docProps.put("xExternalLocation2", newDispLocation2);
					String updateQuery = source + "UdocMetaLocations";
					m_workspace.execute(updateQuery, args);

					String docName = externalRecordSet.getStringValue(docNameIndex);
					NorraNoAudit.auditDispositionLocationChange("wwRmaRecord", docID, docName, newDispLocation, newDispLocation2, drsetOldLocation, m_service);

					m_binder.putLocal("tempDID", docID);
					m_binder.putLocal("tempdSource", source);
					m_binder.putLocal("tempDispAction", dispAction);
					// A nonzero filter result returns at once. Later rows are not processed, and
					// ExternalRecordList is not cached for notification.
					if(PluginFilters.filter("rmaExportUpdateExternalInfo", m_service.getWorkspace(), m_binder, m_service) != 0)
					{
						return; // a filter asked to stop
					}

				}
			}

			externalRecordSet.next();
		} // while (all external records)

		// The cursor is rewound so a consumer of ExternalRecordList reads from the first row.
		externalRecordSet.first();
		if(m_service.isConditionVarTrue("NotifyAuthor"))
		{
			m_service.setCachedObject("ExternalRecordList", externalRecordSet);
		} // else no reason to notify
	}

	/**
	 * For local records, optionally stamps destroy dates, appends disposition locations and resets
	 * each revision's release and indexer state.
	 */
	public void rmaExportUpdateRecordInfo()
		throws DataException, ServiceException
	{
		String currentDate = LocaleUtils.formatODBC(new Date());
		m_binder.putLocal("currentDate", currentDate);

		boolean isDestroy = StringUtils.convertToBool(m_binder.getLocal("isDestroy"), false);

		if(isDestroy)
		{
			return; // nothing to do
		}

		int numParams = m_currentAction.getNumParams();
		MutableResultSet recordSet = RecordsProcessingUtils.rmaGetResultSetFromParam(m_binder, m_currentAction, 0, numParams);

		if(recordSet == null || recordSet.isEmpty())
		{
			return; // return because there is nothing to do
		}

		boolean isMarkCompleted = StringUtils.convertToBool(m_binder.getLocal("isMarkCompleted"), false);
		boolean isScrub = StringUtils.convertToBool(m_binder.getLocal("isScrub"), false);
		// The numeric dID is appended per row below.
		String sql = "UPDATE Revisions SET dReleaseState = 'U', dIndexerState = '' WHERE dID = ";

		Properties docProps = new Properties();
		PropParameters args = new PropParameters(docProps);

		String dispLocation = null, dispLocation2 = null;
		boolean isUpdateLocations = isMarkCompleted || isScrub;
		if(isUpdateLocations)
		{
			m_rmaHandler.rmaCacheDispositionLocationValues();
			dispLocation = m_binder.getLocal("dDispLocation");
			dispLocation2 = m_binder.getLocal("dDispLocation2");
		}

		int destroyIndex = -1;
		try
		{
			destroyIndex = ResultSetUtils.getIndexMustExist(recordSet, "xRecordDestroyDate");
		}
		catch(DataException ignore) {}
		int	docIDIndex = ResultSetUtils.getIndexMustExist(recordSet, "dID");
		int docNameIndex = ResultSetUtils.getIndexMustExist(recordSet, "dDocName");

		recordSet.first();
		while(recordSet.isRowPresent())
		{
			// when scrubbing, skip records that already have a destroy date
			if(destroyIndex < 0 || !isScrub || recordSet.getStringValue(destroyIndex).equals(""))
			{
				String docID = recordSet.getStringValue(docIDIndex);
				// The destroy date is stamped only when scrubbing and the column exists. Rows that
				// already carry a date are skipped by the check above.
				if(destroyIndex >= 0 && isScrub) {
					docProps.put("dID", docID);
					String dateStr = LocaleResources.m_odbcFormat.format(new Date());
					docProps.put("xRecordDestroyDate", dateStr);
					m_workspace.execute("UrecordsDestroyDate", args);
				}

				// Update the record's disposition location
				if(isUpdateLocations)
				{
					DataResultSet dispInfoSet = (DataResultSet)m_service.getCachedObject("DispositionInfo");
					String dispAction = null;
					if(dispInfoSet != null)
					{
						int actionIndex = -1;
						try
						{
							actionIndex = ResultSetUtils.getIndexMustExist(dispInfoSet, "dDispAction");
						}
						catch(DataException ignore) {}
						if(actionIndex >= 0)
						{
							dispAction = dispInfoSet.getStringValue(actionIndex);
						}
					}

					if(isMarkCompleted || dispAction != null && !dispAction.equals("wwRmaDeleteAllRevisions"))
					{
						String oldDispLocation = null;
						String oldDispLocation2 = null;

						docProps.put("dID", docID);
						// only when DocMeta has the external location column
						if(CUCommonUtils.isColumnExistsInTable(m_workspace,"DOCMETA", "xExternalLocation"))
						{
							ResultSet rset = m_workspace.createResultSet("QdocMetaLocations", args);
							if(rset.isRowPresent())
							{
								oldDispLocation = ResultSetUtils.getValue(rset, "xExternalLocation");
								oldDispLocation2 = ResultSetUtils.getValue(rset, "xExternalLocation2");
							}
							// recreate dataresultset from querymanager ResultSet
							DataResultSet drsetOldLocation = new DataResultSet();
							drsetOldLocation.copy(rset);

							String newDispLocation = "";
							String newDispLocation2 = "";

							if(oldDispLocation != null && oldDispLocation.length() > 0)
							{
								newDispLocation = oldDispLocation + "," + dispLocation;
							}
							else
							{
								newDispLocation = dispLocation;
							}

							if(oldDispLocation2 != null && oldDispLocation2.length() > 0)
							{
								newDispLocation2 = oldDispLocation2 + "," + dispLocation2;
							}
							else
							{
								newDispLocation2 = dispLocation2;
							}

							docProps.put("xExternalLocation", newDispLocation);
							docProps.put("xExternalLocation2", newDispLocation2);
							m_workspace.execute("UdocMetaLocations", args);

							String docName = recordSet.getStringValue(docNameIndex);
							NorraNoAudit.auditDispositionLocationChange("wwRmaRecord", docID, docName, newDispLocation, newDispLocation2, drsetOldLocation, m_service);

						}
					}
				}

				long numericDocID;
				try
				{
					// dID is parsed to a long so only a number is appended to the SQL text. A
					// non-numeric dID throws and stops the loop, and rows already updated stay
					// updated.
					numericDocID = Long.parseLong(docID.trim());
				}
				catch(NumberFormatException e)
				{
					throw new DataException("Invalid dID '" + docID + "'");
				}
				String curSQL = sql + numericDocID;
				m_workspace.executeSQL(curSQL);
			}

			recordSet.next();
		} // while (all records)

		if(m_service.isConditionVarTrue("NotifyAuthor"))
		{
			m_service.setCachedObject("RecordList", recordSet);
		} // else no reason to notify
	}

	/**
	 * Refreshes derived metadata for each listed folder and appends disposition locations when
	 * marking completed or scrubbing. Rows with an empty dFolderID are skipped.
	 */
	public void rmaExportUpdateFolderInfo()
		throws DataException, ServiceException
	{
		int numParams = m_currentAction.getNumParams();
		MutableResultSet folderSet = RecordsProcessingUtils.rmaGetResultSetFromParam(m_binder, m_currentAction, 0, numParams);

		if(folderSet == null || folderSet.isEmpty())
		{
			return; // return because there is nothing to do
		}

		boolean isMarkCompleted = StringUtils.convertToBool(m_binder.getLocal("isMarkCompleted"), false);
		boolean isScrub = StringUtils.convertToBool(m_binder.getLocal("isScrub"), false);

		Properties folderProps = new Properties();
		PropParameters args = new PropParameters(folderProps);

		String dispLocation = null, dispLocation2 = null;
		boolean isUpdateLocations = isMarkCompleted || isScrub;
		if(isUpdateLocations)
		{
			m_rmaHandler.rmaCacheDispositionLocationValues();
			dispLocation = m_binder.getLocal("dDispLocation");
			dispLocation2 = m_binder.getLocal("dDispLocation2");
		}

		StringBuffer folderIdList = new StringBuffer();
		boolean isUpdateFolders = false;

		int folderIDIndex = ResultSetUtils.getIndexMustExist(folderSet, "dFolderID");
		int folderNameIndex = ResultSetUtils.getIndexMustExist(folderSet, "dFolderName");
		folderSet.first();
		while(folderSet.isRowPresent())
		{
			String folderID = folderSet.getStringValue(folderIDIndex);
			if(folderID != null && folderID.length() > 0)
			{
				m_rmaHandler.rmaGetFolderInfoEx(folderID, "FOLDER_INFO_OLD");
				m_rmaHandler.getDerivedFolderMetadata();
				if(folderIdList.length() > 0) folderIdList.append(',');
				folderIdList.append('\'' + folderID + '\'');

				// The binder's dFolderID is overwritten for each row and is left holding the last
				// folder processed.
				m_binder.putLocal("dFolderID", folderID);
				m_rmaHandler.recursiveUpdateFolderDerivedMetadata();

				// Update the folder's disposition location
				if(isUpdateLocations)
				{
					String oldDispLocation = null;
					String oldDispLocation2 = null;

					folderProps.put("dFolderID", folderID);
					ResultSet rset = m_workspace.createResultSet("Qfolder", args);
					if(rset.isRowPresent())
					{
						oldDispLocation = ResultSetUtils.getValue(rset, "dExternalLocation");
						oldDispLocation2 = ResultSetUtils.getValue(rset, "dExternalLocation2");
					}
					// recreate dataresultset from querymanager ResultSet
					DataResultSet drsetOldLocation = new DataResultSet();
					drsetOldLocation.copy(rset);

					String newDispLocation = "";
					String newDispLocation2 = "";

					if(oldDispLocation != null && oldDispLocation.length() > 0)
					{
						newDispLocation = oldDispLocation + "," + dispLocation;
					}
					else
					{
						newDispLocation = dispLocation;
					}

					if(oldDispLocation2 != null && oldDispLocation2.length() > 0)
					{
						newDispLocation2 = oldDispLocation2 + "," + dispLocation2;
					}
					else
					{
						newDispLocation2 = dispLocation2;
					}

					folderProps.put("dExternalLocation", newDispLocation);
					folderProps.put("dExternalLocation2", newDispLocation2);
					m_workspace.execute("UfolderLocations", args);
					isUpdateFolders = true;

					String folderName = folderSet.getStringValue(folderNameIndex);
					NorraNoAudit.auditDispositionLocationChange("wwRmaFolder", folderID, folderName, newDispLocation, newDispLocation2, drsetOldLocation, m_service);

				}
			}
			folderSet.next();
		}

		// The file plan cache is emptied once, after the loop, and only if at least one folder
		// location was written.
		if(isUpdateFolders)
		{
			NorraNoHandler.emptyFilePlanCache();
		}

		if(m_service.isConditionVarTrue("NotifyAuthor"))
		{
			m_service.setCachedObject("FolderList", folderSet);
		} // else no reason to notify
	}

	/**
	 * This method, specified in the config file, will do specified sub-service
	 * on all folders in the category given by dCategoryID
	 *
	 * Consumed params:
	 * 0 - sub-service to execute
	 *
	 * Produced local data:
	 * dFolderID - id of folder being processed
	 */
	public void doSubServiceOnAllFoldersInCategory()
		throws ServiceException, DataException
	{
		int numParams = m_currentAction.getNumParams();
		if(numParams < 1)
		{
			String msg = "doSubServiceOnAllFoldersInCategory() requires name of subservice to execute";
			throw new ServiceException(msg);
		}

		String strSubService = m_currentAction.getParamAt(0);
		String strCategoryID = m_binder.getActiveAllowMissing("dCategoryID");
		if(strSubService == null || strSubService.length() <= 0 || strCategoryID == null || strCategoryID.length() <= 0)
		{
			String msg = "doSubServiceOnAllFoldersInCategory() requires name of subservice to execute and a category ID";
			throw new ServiceException(msg);
		}

		Workspace ws = m_service.getWorkspace();

		// parameter for the category queries
		m_binder.putLocal("categoryIDPattern", "%," + strCategoryID + ",%");

		// Run both the single and the multiple derived category queries
		String[] arrayQueries = {"QfoldersInDerivedCategory", "QfoldersInDerivedCategories"};

		// Execute the queries
		ResultSet temp = null;
		MutableResultSet rset = null;
		String dFolderID = null;
		// Results of the two queries are not merged. A folder returned by both gets the
		// sub-service twice.
		for(int i = 0; i < arrayQueries.length; i++)
		{
			temp = ws.createResultSet(arrayQueries[i], m_binder);
			rset = RecordsProcessingUtils.createMutableResultSet(null);
			rset.copy(temp);
			rset.first();
			while(rset.isRowPresent())
			{
				dFolderID = ResultSetUtils.getValue(rset, "dFolderID");
				if(dFolderID != null && dFolderID.length() > 0)
				{
					// Local data is cloned and restored around each sub-service, so values it sets
					// do not leak into the next folder or back to the caller.
					Properties oldLocalData = (Properties) m_binder.getLocalData().clone();
					m_binder.putLocal("dFolderID", dFolderID);
					m_service.executeService(strSubService);
					m_binder.setLocalData(oldLocalData);
				} // if

				rset.next();
			} // while (record rows)
		} // for (query names)
	}

	/**
	 * This method, specified in the config file, will do specified sub-service
	 * on all records in the category given by dCategoryID.
	 * Optionally specify a second sub-service to be executed on external records.
	 * To specify a second sub-service, a result set must also be specified
	 * containing the list of sources.
	 *
	 * Consumed params:
	 * 0 - sub-service to execute
	 * 1 - name of the external source ResultSet
	 * 2 - sub-service to execute on external records
	 */
	public void doSubServiceOnAllRecordsInCategory()
		throws ServiceException, DataException
	{
		// get parameters
		int numParams = m_currentAction.getNumParams();
		if(numParams < 1)
		{
			String msg = "doSubServiceOnAllRecordsInCategory() requires name of subservice to execute";
			throw new ServiceException(msg);
		}
		String strSubService = m_currentAction.getParamAt(0);
		String strExternalSubService = null;
		ResultSet externalSources = null;
		if(numParams > 1)
		{
			String esResultSetName = m_currentAction.getParamAt(1);
			strExternalSubService = m_currentAction.getParamAt(2);
			externalSources = m_binder.getResultSet(esResultSetName);
		}

		// check parameters
		String strCategoryID = m_binder.getActiveAllowMissing("dCategoryID");
		if(strSubService == null || strSubService.length() <= 0 || strCategoryID == null || strCategoryID.length() <= 0)
		{
			String msg = "doSubServiceOnAllRecordsInCategory() requires name of subservice to execute and a category ID";
			throw new ServiceException(msg);
		}

		// execute service
		boolean checkSource = false;
		// The source is checked only when the external source list has a current row.
		if(externalSources != null && externalSources.isRowPresent())
		{
			checkSource = true;
		}
		String fullQueryName;

		// derived categories
		fullQueryName = "QrecordsInDerivedCategoryLastModified";
		// categoryIDPattern is put only after this first query runs. Moving that line changes what
		// this query sees.
		doSubServiceOnAllRecordsInCategoryEx(fullQueryName, null, strSubService, strExternalSubService, checkSource);
		m_binder.putLocal("categoryIDPattern", "%," + strCategoryID + ",%");
		fullQueryName = "QrecordsInDerivedCategoriesLastModified";
		doSubServiceOnAllRecordsInCategoryEx(fullQueryName, null, strSubService, strExternalSubService, checkSource);

		// primary category
		fullQueryName = "QrecordsInCategoryLastModified";
		// The primary-category query never runs the external sub-service and never checks the
		// source.
		doSubServiceOnAllRecordsInCategoryEx(fullQueryName, null, strSubService, null, false);
		if(externalSources == null || externalSources.isEmpty())
		{
			return;
		}
		// process external sources
		externalSources.first();
		while(externalSources.isRowPresent())
		{
			String source = ResultSetUtils.getValue(externalSources, "sourceName");

			// Each source has its own prefixed derived-category query, run with both sub-services.
			fullQueryName = source + "QrecordsInDerivedCategoryLastModified";
			doSubServiceOnAllRecordsInCategoryEx(fullQueryName, null, strSubService, strExternalSubService, checkSource);

			fullQueryName = source + "QrecordsInCategoryLastModified";
			// For an external source's primary category, only the external sub-service runs, with
			// the source name passed in.
			doSubServiceOnAllRecordsInCategoryEx(fullQueryName, source, null, strExternalSubService, false);

			externalSources.next();
		}
	}

}
