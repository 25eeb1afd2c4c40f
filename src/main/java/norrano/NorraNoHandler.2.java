package norrano;
import commonutils.util.CUCommonUtils;
import zendatra.common.ExecutionContextAdaptor;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.NumberUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.server.ServiceHandler;
import zendatra.shared.SharedObjects;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

/**
 * Service handler methods that run sub-services once per selected or child item. Each loop
 * restores a clone of the local data taken before the loop, so values one item's sub-service
 * leaves behind never reach the next item.
 */
public class NorraNoHandler extends ServiceHandler
{

	//request field prefixes for the selected items
	public static String m_multipleIdNamePrefix = "fromdCollectionID";
	public static String m_multipleIdTypePrefix = "fromdCollectionIDtype";
	public static String m_multipleIdEnabledPrefix = "collectionselect";


	public void doSubServiceMultipleAdmin() throws ServiceException, DataException
	{
		int numParams = m_currentAction.getNumParams();

		if(numParams < 2)
		{
			String msg = "doSubServiceMultipleSearchapi() requires "
					+ "name of subservice to execute and id field";
			throw new ServiceException( msg );
		}

		String strSubService = m_currentAction.getParamAt(0);
		String strIdField = m_currentAction.getParamAt(1);

		if (strSubService == null || strSubService.length() <= 0 ||
				strIdField == null || strIdField.length() <= 0)
		{
			return;
		}
		String selectedDocList = m_binder.getAllowMissing("selectedList");
		String[] ids = selectedDocList.split("##");

		int numItemsProcessed = 0;

		Properties originalProperties = (Properties)m_binder.getLocalData().clone();
		// Splitting an empty string gives one empty element, so a blank selection shows up as
		// ids[0] being empty. For example, "12##15" gives two ids and "" gives none.
		if(ids == null || ids[0].length() == 0)
		{
			//nothing selected
		}
		else {
			for(int i = 0; i < ids.length; i++)
			{
				// Each sub-service starts from the request's original local data plus only this
				// item's id.
				m_binder.setLocalData((Properties)originalProperties.clone());
				m_binder.putLocal(strIdField, ids[i]);
				if(strIdField.equals("dFreezeID"))
				//special handling for freeze
				{
					m_binder.putLocal("auditComments",ids[i]);
				}
				m_service.executeService(strSubService);
				numItemsProcessed++;
			}
		}

		// The count is recorded for the monitor before the zero check, so an empty run still
		// reports 0.
		HashMap timerHash = (HashMap) m_service.getCachedObject("rmaPerformanceMonitor");
		if(timerHash != null)
		{
			timerHash.put("numItemsProcessed", new Long(numItemsProcessed));
		}

		if(numItemsProcessed == 0)
		{
			throw new ServiceException(LocaleUtils.encodeMessage("csRmaSelectItemToPerformAction",null));

		}


	}

	/**
	 * Delete the selected folders, categories, series and content items,
	 * collecting the ones that could not be deleted
	 *
	 * @throws ServiceException
	 * @throws DataException
	 */
	public void rmaDeleteMultiple() throws ServiceException, DataException
	{
		String id = null;
		String type = null;
		String command = null;
		boolean enabled = false;
		String failedSeriesIDs = "", failedCategoryIDs="", failedFolderIDs="", failedDocNames="";

		// The count continues from a value cached by an earlier step, so totals add up across
		// chained calls.
		int numItemsDeleted = (m_service.getCachedObject("numItemsDeleted")==null)? 0:
			NumberUtils.parseInteger(m_service.getCachedObject("numItemsDeleted").toString(), 0);
		int i = 0;
		id = m_binder.getAllowMissing(m_multipleIdNamePrefix + i);
		Properties originalProperties = (Properties)m_binder.getLocalData().clone();
		// The scan stops at the first index with no id, so a gap in the numbering hides every
		// later item.
		while(id != null && id.length() != 0)
		{
			m_binder.setLocalData((Properties)originalProperties.clone());
			type = m_binder.getAllowMissing(m_multipleIdTypePrefix + i);
			if(type != null && type.length() != 0)
			{
				// Items that are listed but not ticked are skipped without being counted.
				enabled = StringUtils.convertToBool(m_binder.getAllowMissing(m_multipleIdEnabledPrefix
						+ type + i), false);
				if(enabled)
				{
					if(type.equalsIgnoreCase("folder"))
					{
						m_binder.putLocal("dFolderID", id);
						command = "DELETE_FOLDER_SUB";
					}
					if(type.equalsIgnoreCase("category"))
					{
						m_binder.putLocal("dCategoryID", id);
						command = "DELETE_CATEGORY_SUB";
					}
					if(type.equalsIgnoreCase("series"))
					{
						m_binder.putLocal("dSeriesID", id);
						command = "DELETE_SERIES_SUB";
					}
					// A failed delete is recorded with up to three localized messages and the loop
					// moves on to the next item.
					try {
						m_service.executeService(command);
						numItemsDeleted++;
					} catch (ServiceException se)
					{//add id to delete failed list
						if(type.equals("series")) failedSeriesIDs = CUCommonUtils.addCommaSeparatedString(failedSeriesIDs, " " + id +"("+
								CUCommonUtils.getAllExceptionLocalizedMessages(se,
										3, m_service)
										+ ")");

						if(type.equals("category")) failedCategoryIDs = CUCommonUtils.addCommaSeparatedString(failedCategoryIDs, " " + id +"("+
								CUCommonUtils.getAllExceptionLocalizedMessages(se,
										3, m_service)
										+ ") ");

						if(type.equals("folder")) failedFolderIDs = CUCommonUtils.addCommaSeparatedString(
								failedFolderIDs, " " + id +"("+
								CUCommonUtils.getAllExceptionLocalizedMessages(se,
										3, m_service)
										+ ") ");

					}
				}
			}
			i++;
			id = m_binder.getAllowMissing(m_multipleIdNamePrefix + i);
		}

		//Any selected content is also deleted
		boolean isContentAction = StringUtils.convertToBool(m_binder.getLocal("isContentAction"), false);
		boolean isContentSelected = StringUtils.convertToBool(m_binder.getLocal("isContentSelected"), false);
		if (isContentAction && isContentSelected)
		{
			String selectedDocList = m_binder.getLocal("selectedDocList");
			if (selectedDocList != null)
			{
				// Content ids are comma separated, and empty entries such as the one in "5,,7" are
				// skipped.
				String[] selectedDocs = selectedDocList.split(",");

				for (int j = 0; j < selectedDocs.length; j++)
				{
					if (selectedDocs[j].length() > 0)
					{
						m_binder.setLocalData((Properties) originalProperties.clone());
						m_binder.putLocal("dID", selectedDocs[j]);
						try {
							m_service.executeService("DELETE_CONTENT_ITEM_SUB");
							numItemsDeleted++;
						} catch (ServiceException se)
						{//add docname to failed list
							// A failure is listed only when dDocName is present in the binder's
							// active data after the failed service.
							String docId = m_binder.getActiveAllowMissing("dDocName");
							if (docId != null)
							{
								failedDocNames = CUCommonUtils.addCommaSeparatedString(failedDocNames,
										" " + docId +"("+
										CUCommonUtils.getAllExceptionLocalizedMessages(
										se, 3, m_service) + ") ");
							}
						}
					}
				}
			}
		}
		// The original local data is restored before the results are written, so the results land
		// in the data the caller keeps.
		m_binder.setLocalData(originalProperties);

		//set lists of failed objects (if any) for reporting
		m_binder.putLocal("failedDocNames",
				CUCommonUtils.addCommaSeparatedString(m_service.getCachedObject("failedDocNames"),failedDocNames));
		m_binder.putLocal("failedSeriesIDs",
				CUCommonUtils.addCommaSeparatedString((String)m_binder.getLocal("failedSeriesIDs"),failedSeriesIDs));
		m_binder.putLocal("failedCategoryIDs",
				CUCommonUtils.addCommaSeparatedString((String)m_binder.getLocal("failedCategoryIDs"),failedCategoryIDs));
		m_binder.putLocal("failedFolderIDs",
				CUCommonUtils.addCommaSeparatedString((String)m_binder.getLocal("failedFolderIDs"),failedFolderIDs));

		m_binder.putLocal("numItemsDeleted", "" + numItemsDeleted);

	}

	/**
	 *Runs the services mapped in RMClearActionDateServiceMap for the current
	 *rma object and each of the given clear date action types.
	 *
	 * @throws ServiceException
	 * @throws DataException
	 */
	public void runMultipleClearDates() throws ServiceException, DataException
	{
		//work on a copy to leave the binder clean

		DataBinder binder = new DataBinder();
		// All mapped services run against this copy, and m_binder's local data is left as it was.
		binder.copyLocalDataStateClone(m_binder);
		String rmaObject = m_binder.getLocal("rmaObject");
		// An object type is required, because every map row is matched against it.
		if(rmaObject == null)
		{
			String msg = LocaleUtils.encodeMessage("csNoRmaObjectSet", null);
			throw new ServiceException(msg);
		}
		DataResultSet drs = SharedObjects.getTable("RMClearActionDateServiceMap");
		String actionTypes = m_binder.getLocal("clearDateActionTypes");
		String isMultiple = m_binder.getLocal("isMultiple");
		String multipleServiceRunner = binder.getLocal("multipleServiceRunner");
		//multipleServiceRunner is set when a custom service runs the mapped services

		binder.putLocal("dReviewAs",binder.getLocal("dUser")); //get the review date during
		//evaluation

		Properties originalProperties = (Properties)binder.getLocalData().clone();

		if(actionTypes != null && !actionTypes.equals(""))
		{
			String[] actionTypesArray = actionTypes.split(",");

			for(int i = 0; i < actionTypesArray.length; i++)
			{
				// Each action type starts again from the snapshot.
				binder.setLocalData(originalProperties);
				List[] rows = drs.findRows(1, actionTypesArray[i], 0, 2);

				// Under a custom runner, review actions always use the multiple-item map row.
				// Other action types use the request's isMultiple value.
				if(multipleServiceRunner != null) {
					//if a custom multiple service is calling this service check type of action
					//having whether single or multiple service is dependant on type of action
					if(actionTypesArray[i].equalsIgnoreCase("review"))
					{
						isMultiple = "1";
					}
					else {
						isMultiple = m_binder.getLocal("isMultiple");
					}
				}
				// Map columns: 0 is the object type, 2 the date field, 3 the service, 4 the
				// multiple flag, 5 an optional trigger query and 6 an optional common date field.
				for(int j = 0; j < rows.length; j++)
				{
					List l = rows[j];
					if(l.get(0).toString().equalsIgnoreCase(rmaObject)
							&& l.get(4).toString().equalsIgnoreCase(isMultiple))
					{
						String dateField = l.get(2).toString();
						String serviceName = l.get(3).toString();
						binder.putLocal("dateField", dateField);

						//set triggerQuery if set in maps
						if (l.get(5) != null)
						{
							String triggerQuery = l.get(5).toString();
							if (!triggerQuery.equals(""))
							{
								binder.putLocal("triggerQuery", triggerQuery);
							}
						}
						//set dateFieldCommon if set in maps
						if (l.get(6) != null)
						{
							String dateFieldCommon = l.get(6).toString();
							if (!dateFieldCommon.equals(""))
							{
								binder.putLocal("dateFieldCommon", dateFieldCommon);
							}
						}

						try {

							// Non-review services go through the runner under their sub-service
							// name. For example, CLEAR_X becomes CLEAR_X_SUB, passed in
							// triggerService.
							if(multipleServiceRunner != null && serviceName.indexOf("REVIEW") < 0)
							{
								//let the multiple service runner call the subservice form
								if(serviceName.indexOf("_SUB")< 0) serviceName += "_SUB";
								binder.putLocal("triggerService", serviceName);
								RecordsProcessingUtils.executeService(m_service,multipleServiceRunner, binder);
							}
							else
							{
								RecordsProcessingUtils.executeService(m_service,serviceName, binder);
							}

						} catch(Exception e)
						{
							String msg = serviceName + "-" + LocaleResources.getString("csRMAErrorUpdating", m_service);
							Report.trace("rma", LocaleResources.localizeMessage(msg,
									new ExecutionContextAdaptor()), e);
						}
						// Only the first matching row runs for each action type.
						break;
					}
				}
			}
		}
	}

	/** Delete a folder's children given results set in first parameter
	 * @throws ServiceException
	 * @throws DataException
	 */

	public void folderChildrenDelete() throws ServiceException, DataException
	{
		String strResultSet = m_currentAction.getParamAt(0);

		ResultSet rsetDeletes = m_binder.getResultSet(strResultSet);

		if (rsetDeletes == null || rsetDeletes.isEmpty())
		{
			//no children
			return;
		}

		Properties originalProperties = (Properties)m_binder.getLocalData().clone();
		String id = null;
		String command = "DELETE_FOLDER_RECURSIVE_SUB";

		// Any sub-service failure propagates and stops the remaining child deletes.
		rsetDeletes.first();
		while(rsetDeletes.isRowPresent())
		{
			m_binder.setLocalData((Properties)originalProperties.clone());
			id = ResultSetUtils.getValue(rsetDeletes, "dFolderID");
			if(id != null && id.length() > 0)
			{
				m_binder.putLocal("dFolderID", id);
				m_service.executeService(command);
			}
			rsetDeletes.next();
		}
		m_binder.setLocalData((Properties)originalProperties.clone());

	}

	/** Perform action on folder children given results set in first parameter
	 * @throws ServiceException
	 * @throws DataException
	 */

	public void folderChildrenPerformAction() throws ServiceException, DataException
	{
		String strResultSet = m_currentAction.getParamAt(0);
		String actionSubService = m_currentAction.getParamAt(1);

		ResultSet rsetFolders = m_binder.getResultSet(strResultSet);

		if (rsetFolders == null || rsetFolders.isEmpty())
		{
			//no children
			return;
		}

		Properties originalProperties = (Properties)m_binder.getLocalData().clone();
		String id = null;
		String command = actionSubService;

		rsetFolders.first();
		while(rsetFolders.isRowPresent())
		{
			m_binder.setLocalData((Properties)originalProperties.clone());
			id = ResultSetUtils.getValue(rsetFolders, "dFolderID");
			if(id != null && id.length() > 0)
			{
				m_binder.putLocal("dFolderID", id);
				// Failures are logged as warnings so the action still reaches the other folders.
				try {
					m_service.executeService(command);
				} catch(Exception e)
				{
					Report.warning("NorraNo", "Retention Object folder action : " + command, e);

				}
			}
			rsetFolders.next();
		}
		m_binder.setLocalData((Properties)originalProperties.clone());

	}

	/** Perform action on content children returned by the query named in the first parameter,
	 * choosing between the internal and the external record service
	 * @throws ServiceException
	 * @throws DataException
	 */

	public void contentChildrenPerformAction() throws ServiceException, DataException
	{
		// A true skipContentAction condition turns this step off.
		if(m_service.isConditionVarTrue("skipContentAction"))
		{
			return;
		}
		String strQueryName = m_currentAction.getParamAt(0);
		m_currentAction.getParamAt(1);
		String serviceForInternalRecord = m_currentAction.getParamAt(2);
		String serviceForExternalRecord = m_currentAction.getParamAt(3);

		ResultSet rsetContent = m_workspace.createResultSet(strQueryName, m_binder);

		if (rsetContent == null || rsetContent.isEmpty())
		{
			//no children
			return;
		}

		Properties originalProperties = (Properties)m_binder.getLocalData().clone();
		String id = null, command = null, source = null;

		rsetContent.first();
		while(rsetContent.isRowPresent())
		{
			m_binder.setLocalData((Properties)originalProperties.clone());
			id = ResultSetUtils.getValue(rsetContent, "dID");
			if(id != null && id.length() > 0)
			{
				source = ResultSetUtils.getValue(rsetContent, "dSource");
				// An empty dSource marks an internal item. Any other source gets the external
				// service, and dSource is passed to it.
				if (source == null || source.length() == 0)
				{//internal
					command = serviceForInternalRecord;
				}
				else
				{//choose external
					if (source.equalsIgnoreCase("Physical"))
					{//physical
						command = serviceForExternalRecord;

						m_binder.putLocal("dSource", source);
					}
					else
					{
						command = serviceForExternalRecord;
						m_binder.putLocal("dSource", source);
					}
				}

				m_binder.putLocal("dID", id);
				try {
					m_service.executeService(command);
				} catch(Exception e)
				{
					Report.warning("NorraNo",
							"Retention Object content action : " + command, e);

				}
			}
			rsetContent.next();
		}
		m_binder.setLocalData((Properties)originalProperties.clone());
	}

	/** Delete a category's children given results set in first parameter
	 * @throws ServiceException
	 * @throws DataException
	 */

	public void categoryChildrenDelete() throws ServiceException, DataException
	{
		String strResultSet = m_currentAction.getParamAt(0);

		ResultSet rsetDeletes = m_binder.getResultSet(strResultSet);

		if (rsetDeletes == null || rsetDeletes.isEmpty())
		{
			//no children
			return;
		}

		Properties originalProperties = (Properties)m_binder.getLocalData().clone();
		String id = null;
		String command = "DELETE_CATEGORY_RECURSIVE_SUB";

		rsetDeletes.first();
		while(rsetDeletes.isRowPresent())
		{
			m_binder.setLocalData((Properties)originalProperties.clone());
			id = ResultSetUtils.getValue(rsetDeletes, "dCategoryID");
			if(id != null && id.length() > 0)
			{
				m_binder.putLocal("dCategoryID", id);
				m_service.executeService(command);
			}
			rsetDeletes.next();
		}
		m_binder.setLocalData((Properties)originalProperties.clone());

	}

	/** Delete a series's children given results set in first parameter
	 * @throws ServiceException
	 * @throws DataException
	 */

	public void seriesChildrenDelete() throws ServiceException, DataException
	{
		String strResultSet = m_currentAction.getParamAt(0);

		ResultSet rsetDeletes = m_binder.getResultSet(strResultSet);

		if (rsetDeletes == null || rsetDeletes.isEmpty())
		{
			//no children
			return;
		}

		Properties originalProperties = (Properties)m_binder.getLocalData().clone();
		String id = null;
		String command = "DELETE_SERIES_RECURSIVE_SUB";

		rsetDeletes.first();
		while(rsetDeletes.isRowPresent())
		{
			m_binder.setLocalData((Properties)originalProperties.clone());
			id = ResultSetUtils.getValue(rsetDeletes, "dSeriesID");
			if(id != null && id.length() > 0)
			{
				m_binder.putLocal("dSeriesID", id);
				m_service.executeService(command);
			}
			rsetDeletes.next();
		}
		m_binder.setLocalData((Properties)originalProperties.clone());

	}

	public void contentChildrenDelete() throws ServiceException, DataException
	{
		String strResultSet = m_currentAction.getParamAt(0);

		ResultSet rsetDeletes = m_binder.getResultSet(strResultSet);
		// Children are deleted only when the condition variable or the recursiveContentDelete
		// field allows it. An empty result set also ends the step.
		boolean isRecursiveContentDelete = m_service.isConditionVarTrue("RecursiveContentDelete");
		if(!isRecursiveContentDelete)
		{
			isRecursiveContentDelete = StringUtils.convertToBool(
					m_binder.getLocal("recursiveContentDelete"), false);
		}
		if (rsetDeletes == null || rsetDeletes.isEmpty() || !isRecursiveContentDelete)
		{
			//no children
			return;
		}

		Properties originalProperties = (Properties)m_binder.getLocalData().clone();
		String id = null;
		String command = null;
		String source = null;

		rsetDeletes.first();
		while(rsetDeletes.isRowPresent())
		{
			m_binder.setLocalData((Properties)originalProperties.clone());
			id = ResultSetUtils.getValue(rsetDeletes, "dID");
			if(id != null && id.length() > 0)
			{
				source = ResultSetUtils.getValue(rsetDeletes, "dSource");
				if (source != null && source.length() != 0)
				{
					// Only Physical external items are deleted here. The cursor must advance
					// before continue, or the loop would revisit the same row forever.
					if (!source.equalsIgnoreCase("Physical")) //not Physical; skip
					{
						rsetDeletes.next();
						continue;
					}
					command = "DELETE_EXTERNAL_ITEM";
					m_binder.putLocal("dSource", source);
				}
				else
				{//internal
					command = "DELETE_CONTENT_ITEM_SUB";
				}
				m_binder.putLocal("dID", id);
				try {
					m_service.executeService(command);
				} catch (Exception e)
				{
					Report.warning("NorraNo",
								"Retention Object content delete", e);

				}
			}
			rsetDeletes.next();
		}
		m_binder.setLocalData((Properties)originalProperties.clone());
	}

	/**
	 * Deletes the content of external categories for each source named Physical. The query name is
	 * the source name plus QrecordsInCategory, for example PhysicalQrecordsInCategory. Delete
	 * failures propagate.
	 */
	public void extCategoryContentChildrenDelete() throws ServiceException, DataException
	{
		//only delete contents of external categories when a recursive content delete is requested
		boolean isRecursiveContentDelete = m_service.isConditionVarTrue("RecursiveContentDelete");
		if(!isRecursiveContentDelete)
		{
			isRecursiveContentDelete = StringUtils.convertToBool(
					m_binder.getLocal("recursiveContentDelete"), false);
		}

		if(!isRecursiveContentDelete) return;

		DataResultSet sourceList = SharedObjects.getTable("ExternalSource");
		if (sourceList != null && !sourceList.isEmpty())
		{
			Properties originalProperties = (Properties)m_binder.getLocalData().clone();
			sourceList.first();
			while(sourceList.isRowPresent())
			{
				String source = sourceList.getStringValueByName("sourceName");
				if(source.equalsIgnoreCase("Physical"))
				{
					ResultSet docList = m_workspace.createResultSet(source + "QrecordsInCategory", m_binder);
					if (docList!= null && !docList.isEmpty())
					{
						docList.first();
						while (docList.isRowPresent())
						{
							m_binder.setLocalData((Properties)originalProperties.clone());
							m_binder.putLocal("dID",docList.getStringValueByName("dID") );
							m_binder.putLocal("dSource", source);
							m_service.executeService("DELETE_EXTERNAL_ITEM");
							docList.next();
						}
					}
				}
				sourceList.next();
			}
		m_binder.setLocalData((Properties)originalProperties.clone());
		}
	}

	/** Conditional to check parent folder obsolete and set it obsolete if not already
	 * @throws ServiceException
	 * @throws DataException
	 */
	public void rmaConditionalSetFolderObsolete() throws ServiceException, DataException
	{
		String strResultSet = m_currentAction.getParamAt(0);
		if (strResultSet == null || strResultSet.length() <= 0)
		{
			return;
		}
		ResultSet resultSet = m_binder.getResultSet(strResultSet);
		// When the named result set is missing or empty, the folder info is loaded into it by
		// dFolderID. Any failure ends the method quietly.
		if (resultSet == null || !resultSet.isRowPresent())
		{
			try {
				String folderID = m_binder.get("dFolderID");
				if(folderID == null)
				{
					//no folder to check
					return;
				}
				rmaGetFolderInfoEx(folderID, strResultSet);
			}
			catch (Exception e)
			{
				return;
			}

			resultSet = m_binder.getResultSet(strResultSet);
			if (resultSet == null || !resultSet.isRowPresent())
			{
				return;
			}
		}

		String folderId = ResultSetUtils.getValue(resultSet, "dFolderID");

		if (folderId == null || folderId.length() <= 0)
		{
			return;
		}
		String strObsolete = ResultSetUtils.getValue(resultSet,
			"dRecordObsoleteDate");
		boolean isObsolete = false;

		if (strObsolete != null && strObsolete.length() > 0 )
		{
			Date obsoleteDate = ResultSetUtils.getDateValue(resultSet,
				"dRecordObsoleteDate");

			// Only a date already in the past counts as obsolete. A future or empty date leads to
			// the update.
			if (obsoleteDate != null && obsoleteDate.before(new Date()))
			{
				isObsolete = true;
			}
		}
		if (!isObsolete)
		{

			String strQueryName = "UfolderObsolete";
			Workspace ws = m_service.getWorkspace();

			// The update query runs with the request binder, so it uses whatever dFolderID that
			// binder holds.
			ws.execute(strQueryName, m_binder);
		}
	}

	/** Get paths for the ids in selectedID of type selectedIDtype; parameter 0 names
	 * the result set listing the path result sets
	 * @throws ServiceException
	 * @throws DataException
	 */

	public void rmaGetPaths() throws ServiceException, DataException
	{
		String strResultSet = m_currentAction.getParamAt(0);
		String strType = m_binder.getLocal("selectedIDtype");
		String strIDs = m_binder.getLocal("selectedID");
		if (strType == null || strIDs == null)
		{
			return;
		}

		String[] cols = {"dPathResultSet"};
		DataResultSet paths = new DataResultSet(cols);
		// Ids are comma separated and trimmed. For example, type folder and id " 12" produce the
		// result set RMA_folder_12.
		Vector vList = StringUtils.parseArray(strIDs, ',', ',');

		String id = null;
		for (int i = 0; i < vList.size(); i++)
		{
			id = (String)vList.elementAt(i);
			if (id == null || id.length() == 0)
			{
				continue;
			}

			// An id whose path lookup fails is left out of the list, and the other ids still go
			// ahead.
			try {
				id = id.trim();
				DataResultSet drset = rmaGetPathEx(id, strType,  m_workspace, m_binder);
				String strResultSetName = "RMA_" + strType + "_" + id;
				m_binder.addResultSet(strResultSetName, drset);

				Vector vRow = new Vector<>();
				vRow.addElement(strResultSetName);
				paths.addRow(vRow);
			}
			catch (Exception ex)
			{
			}

		}

		// The list is added even when it is empty, so the named result set always exists once both
		// fields are set.
		m_binder.addResultSet(strResultSet, paths);
	}

	/**
	 *Flags the record obsolete date as changed when the obsolete date in the
	 *result set named in the first parameter has already passed
	 *
	 * @throws ServiceException
	 * @throws DataException
	 */
	public void rmaConditionalSetRecordObsolete() throws ServiceException, DataException
	{
		String strResultSet = m_currentAction.getParamAt(0);
		if (strResultSet != null && strResultSet.length() > 0)
		{
			ResultSet resultSet = m_binder.getResultSet(strResultSet);
			if(resultSet != null && resultSet.isRowPresent())
			{
				String strObsolete = ResultSetUtils.getValue(resultSet,
					"xRecordObsoleteDate");

				if (strObsolete != null && strObsolete.length() > 0 )
				{
					Date obsoleteDate = ResultSetUtils.getDateValue(resultSet,
						"xRecordObsoleteDate");

					// A date still in the future is left alone. A past date is written back and
					// obsoleteDateChanged is set to 1.
					if (obsoleteDate != null && obsoleteDate.before(new Date()))
					{
						m_binder.putLocalDate("xRecordObsoleteDate",
								obsoleteDate);
						m_binder.putLocal("obsoleteDateChanged", "1");

					}
				}
			}
		}
	}
}
