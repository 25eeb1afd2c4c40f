package norrano;
import commonutils.util.CUCommonUtils;
import zendatra.common.FileUtils;
import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.PropParameters;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.resource.ResourceUtils;
import zendatra.server.PageMerger;
import zendatra.server.ServiceHandler;
import zendatra.server.jobs.ScheduledJobManager;
import zendatra.server.jobs.ScheduledJobStorage;
import zendatra.server.jobs.ScheduledJobUtils;
import zendatra.shared.SharedObjects;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class NorraNoHandler extends ServiceHandler
{

	/**
	 *  Set (before create or update) dDepth value of a Series (as a child)
	 */
	public void setSeriesDepth() throws DataException
	{
		Properties queryProps = new Properties();
		PropParameters args = new PropParameters(queryProps);
		String actionType = m_currentAction.getParamAt(0);
		if (actionType.equals("series.create"))
		{
			String parentSeriesID = m_binder.getLocal("dParentSeriesID");
			// A series without a parent gets no dDepth from here. Neither does one whose parent
			// row is not found.
			if (parentSeriesID == null) return;
			queryProps.put("dSeriesID", parentSeriesID);
			ResultSet rset = m_workspace.createResultSet("Qseries", args);
			if (rset.isRowPresent())
			{
				String parentDepthStr = ResultSetUtils.getValue(rset, "dDepth");
				int parentDepth = Integer.parseInt(parentDepthStr);
				int depth = parentDepth + 1;
				m_binder.putLocal("dDepth", "" + depth);
			}
		}
		else if (actionType.equals("series.move"))
		{
			String destinationID = m_binder.getLocal("destinationID");
			if (destinationID == null) return;
			String seriesID = m_binder.getLocal("dSeriesID");
			if (seriesID == null) return;
			queryProps.put("dSeriesID", destinationID);
			ResultSet rset = m_workspace.createResultSet("Qseries", args);
			if (rset.isRowPresent())
			{
				String destDepthStr = ResultSetUtils.getValue(rset, "dDepth");
				int destDepth = Integer.parseInt(destDepthStr);
				// moved subtree is marked with an offset of 1000 while depths are recomputed
				int depth = destDepth + 1 + 1000;
				String sql = "UPDATE Series SET dDepth = " + depth +
					" WHERE dSeriesID = '" + seriesID.replace("'", "''") + "'";
				long numRows = m_workspace.executeSQL(sql);
				// Walks down one level per pass: children of rows at the current marked depth get
				// the next depth. The loop ends on the first pass that updates no row, which is
				// the level below the deepest descendant.
				while (numRows > 0)
				{
					sql = "UPDATE Series SET dDepth = " + (depth + 1) +
						" WHERE dParentSeriesID IN " +
						"(SELECT dSeriesID FROM Series " +
						" WHERE dDepth = " + depth + ")";
					numRows = m_workspace.executeSQL(sql);
					++depth;
				}
				// Removes the marker from every row still above 1000. Until this runs, the moved
				// subtree carries the offset depths.
				sql = "UPDATE Series SET dDepth = dDepth - 1000" +
					" WHERE dDepth > 1000";
				m_workspace.executeSQL(sql);
			}
		}
	}

	/**
	 *  Set (before create or update) dDepth value of a Folder (as a child)
	 */
	public void setFolderDepth() throws DataException
	{
		Properties queryProps = new Properties();
		PropParameters args = new PropParameters(queryProps);
		String actionType = m_currentAction.getParamAt(0);
		if (actionType.equals("folder.create"))
		{
			int depth = -1;
			String categoryID = m_binder.getLocal("dCategoryID");
			String seriesID = m_binder.getLocal("dSeriesID");
			// A folder placed directly under a category or series is top level, at depth 1. A
			// non-empty ID of either kind skips the parent-folder lookup.
			if ((categoryID != null && !categoryID.equals("")) ||
				(seriesID != null && !seriesID.equals("")))
			{
				depth = 1;
			}
			else
			{
				String parentID = m_binder.getLocal("dParentID");
				if (parentID == null) return;
				queryProps.put("dFolderID", parentID);
				ResultSet rset = m_workspace.createResultSet("Qfolder",
					args);
				if (rset.isRowPresent())
				{
					String parentDepthStr = ResultSetUtils.getValue(rset,
						"dDepth");
					int parentDepth = Integer.parseInt(parentDepthStr);
					depth = parentDepth + 1;
				}
			}
			// Written even when the parent folder row was not found, in which case it is -1.
			m_binder.putLocal("dDepth", "" + depth);
		}
		else if (actionType.equals("folder.move"))
		{
			int depth = -1;
			String destType = m_binder.getLocal("destinationIDType");
			if (destType == null) return;
			if (destType.equalsIgnoreCase("category"))
			{
				// Depth 1 plus the 1000 marker offset used by the level-by-level recompute below.
				depth = 1001;
			}
			else
			{
				String destinationID = m_binder.getLocal("destinationID");
				if (destinationID == null) return;
				queryProps.put("dFolderID", destinationID);
				ResultSet rset = m_workspace.createResultSet("Qfolder",
					args);
				if (rset.isRowPresent())
				{
					String destDepthStr = ResultSetUtils.getValue(rset, "dDepth");
					int destDepth = Integer.parseInt(destDepthStr);
					// moved subtree is marked with an offset of 1000 while depths are recomputed
					depth = destDepth + 1 + 1000;
				}
			}
			String folderID = m_binder.getLocal("dFolderID");
			String sql = "UPDATE Folders SET dDepth = " + depth +
				" WHERE dFolderID = '" + (folderID == null ? null : folderID.replace("'", "''")) + "'";
			long numRows = m_workspace.executeSQL(sql);
			// Same level-by-level walk as the series move. Marked rows are later reduced by 1000.
			while (numRows > 0)
			{
				sql = "UPDATE Folders SET dDepth = " + (depth + 1) +
					" WHERE dParentID IN " +
					"(SELECT dFolderID FROM Folders " +
					" WHERE dDepth = " + depth + ")";
				numRows = m_workspace.executeSQL(sql);
				++depth;
			}
			sql = "UPDATE Folders SET dDepth = dDepth - 1000" +
				" WHERE dDepth > 1000";
			m_workspace.executeSQL(sql);
		}
	}

	/**
	 *
	 * Get the binder with result set ScheduledTasks
	 * and transform fields to something that can be displayed:
	 * 		dCriteriaData
	 */
	public void getRecurringScheduledTasks() throws DataException, ServiceException
	{

		DataResultSet drset = (DataResultSet)m_binder.getResultSet("ScheduledTasks");
		if (drset == null) {
			return;
		}

		FieldInfo fi = new FieldInfo();
		fi.m_name = "dCriteriaData";
		fi.m_type = 6;
		Vector fieldList = new Vector();
		fieldList.addElement(fi);
		// Adds the dCriteriaData column when the stored set lacks it, so the index lookup below
		// cannot fail on it.
		drset.mergeFieldsWithFlags(fieldList, 0);

		// get column indexes
		int criteriaIndex      = ResultSetUtils.getIndexMustExist(drset, "dCriteriaData");
		int createDateIndex    = ResultSetUtils.getIndexMustExist(drset, "dSjCreateTs");
		int lastProcessedIndex = ResultSetUtils.getIndexMustExist(drset, "dSjLastProcessedTs");
		int updateDateIndex    = ResultSetUtils.getIndexMustExist(drset, "dSjUpdateTs");
		int processDateIndex	= ResultSetUtils.getIndexMustExist(drset,"dSjProcessTs");

		ScheduledJobStorage jStorage = ScheduledJobManager.getStorage(m_workspace);
		String dir = jStorage.getActiveDir();

		for (drset.first(); drset.isRowPresent(); drset.next())
		{
			Map jobInfo = drset.getCurrentRowMap();

			String id = ScheduledJobUtils.getId(jobInfo);
			// Only jobs whose .hda file exists in the active directory get criteria data and
			// reformatted dates. Other rows are left as stored.
			if ((id != null) && FileUtils.checkPathExists(dir + id + ".hda"))
			{
				DataBinder binder =
					ResourceUtils.readDataBinder(dir, id + ".hda");
				binder.removeLocal("idcToken");
				String dInData = binder.getLocal("dInData");
				if ((dInData != null) && (dInData.length() > 0))
				{
					// dInData is placed in the service binder before readReportData runs. The
					// finally block below removes it again, together with reportDir, so the next
					// row does not see this row's values.
					m_binder.putLocal("dInData",dInData);

					String taskName = "RMA";
					String dSjCategory = "";
					if(jobInfo.get("dSjCategory") != null){
						dSjCategory = jobInfo.get("dSjCategory").toString();
					}
					// Jobs in the freeze category use the RMAFreeze report. All others use RMA.
					if(dSjCategory.equalsIgnoreCase("freeze")) {
						taskName = "RMAFreeze";
					}
					readReportData(taskName);

					// Create the criteria data string
					DataBinder criteriaData = (DataBinder) m_service.getCachedObject("ReportCriteriaData");

					rmaCopyScheduledTaskParameters(binder, criteriaData);

					criteriaData.removeLocal("IdcService");
					// Stores the chosen report name inside the criteria string.
					// saveScheduledTaskReportData reads it back as RMAScheduledTaskType.
					criteriaData.putLocal("RMAScheduledTaskType", taskName);

					try
					{
						StringWriter writer = new StringWriter();
						// Send merged report data to criteria data string
						criteriaData.send(writer);
						String criteriaStr = writer.toString();
						drset.setCurrentValue(criteriaIndex, criteriaStr);
					}
					catch (IOException e)
					{
						throw new ServiceException(e);
					}

					// Convert dates to ODBC format
					try
					{
						// Each date is rewritten in ODBC format in order. The first failure stops
						// the remaining conversions for this row, and the exception is swallowed.
						Date cDate = drset.getDateValue(createDateIndex);
						if (cDate != null)
						{
							String createDate = LocaleUtils.formatODBC(cDate);
							drset.setCurrentValue(createDateIndex, createDate);
						}
						Date lpDate = drset.getDateValue(lastProcessedIndex);
						if (lpDate != null)
						{
							String lastProcessed = LocaleUtils.formatODBC(lpDate);
							drset.setCurrentValue(lastProcessedIndex,
								lastProcessed);
						}
						Date pDate = drset.getDateValue(processDateIndex);
						if(pDate != null) {
							String processedDate = LocaleUtils.formatODBC(pDate);
							drset.setCurrentValue(processDateIndex, processedDate);
						}

						Date uDate = drset.getDateValue(updateDateIndex);
						if(uDate != null) {
							String updateDate = LocaleUtils.formatODBC(uDate);
							drset.setCurrentValue(updateDateIndex,updateDate);
						}
					}
					catch (Exception ignore){

					}finally {
						// Remove transient entries
						m_binder.removeLocal("reportDir");
						m_binder.removeLocal("dInData");
					}

				}
			}
		}

		return;

	}

	/**
	 * 	Copy all parameters to display on Recurring Report table.
	 *
	 */
	public void rmaCopyScheduledTaskParameters(DataBinder srcBinder, DataBinder destBinder) {

		// extraParameters, status,
		CUCommonUtils.setValueIfNotNullOrEmpty(destBinder,
				"dExtraParameter",
				srcBinder.getLocal("dExtraParameter"));

		CUCommonUtils.setValueIfNotNullOrEmpty(destBinder,
				"dRequestedDate",
				srcBinder.getLocal("dRequestedDate"));
		CUCommonUtils.setValueIfNotNullOrEmpty(destBinder,
				"dRequestedUser",
				srcBinder.getLocal("dRequestedUser"));

		CUCommonUtils.setValueIfNotNullOrEmpty(destBinder,
				"dStatus",
				srcBinder.getLocal("dStatus"));

		// isRecurring, isImmediate
		CUCommonUtils.setValueIfNotNullOrEmpty(destBinder,
				"dIsRecurring",
				srcBinder.getLocal("dIsRecurring"));
		CUCommonUtils.setValueIfNotNullOrEmpty(destBinder,
				"dIsImmediate",
				srcBinder.getLocal("dIsImmediate"));

		// period, periodUnits
		CUCommonUtils.setValueIfNotNullOrEmpty(destBinder,
				"dPeriod",
				srcBinder.getLocal("dPeriod"));

		CUCommonUtils.setValueIfNotNullOrEmpty(destBinder,
				"dPeriodUnits",
				srcBinder.getLocal("dPeriodUnits"));

		CUCommonUtils.setValueIfNotNullOrEmpty(destBinder,
				"dIsSubscribed",
				srcBinder.getLocal("dIsSubscribed"));

		CUCommonUtils.setValueIfNotNullOrEmpty(destBinder,
				"dPeriod",
				srcBinder.getLocal("dPeriod"));
		CUCommonUtils.setValueIfNotNullOrEmpty(destBinder,
				"dPeriod",
				srcBinder.getLocal("dPeriod"));

		// reportTemplate
		CUCommonUtils.setValueIfNotNullOrEmpty(destBinder,
				"rpReportTemplate",
				srcBinder.getLocal("rpReportTemplate"));

		return;
	}

	/**
	 * 	Create a record for recurring scheduled task
	 *
	 */
	public void createRecurringScheduledTask()
			throws DataException, ServiceException
	{
		// Query for existing record
		ResultSet rset = m_workspace.createResultSet("QscheduledTask",
				m_binder);

		// Any existing row matching the binder's keys rejects the create, so one task is never
		// inserted twice.
		if (!rset.isEmpty()) {
			String errorMsg =
					LocaleUtils.encodeMessage("csRmaScheduledTaskAlreadyExists", null);
			throw new ServiceException(errorMsg);
		}

		m_workspace.execute("IscheduledTask", m_binder);

		return;
	}

	/**
	 * 	Edit a record for recurring scheduled task
	 *
	 */
	public void editRecurringScheduledTask()
			throws DataException, ServiceException
	{
		String query = null;

		ResultSet rset = m_workspace.createResultSet("QscheduledTask",
				m_binder);

		if (!rset.isEmpty()) {
			m_workspace.execute(query, m_binder);
		}

		return;
	}

	/**
	 * Rename JOB to Task variables
	 *
	 * dSjCategory 	-> dTaskType
	 * dSjName		-> dTaskID
	 * dSjDescription -> dTaskName
	 * dSjInitUser -> dRequestedUser
	 * dSjType "R" -> dIsRecurring, UsePresetJobRecurringType
	 * dSjInterval -> UsePresetJobInterval
	 * dSjPriority -> UsePresetJobPriority
	 * dSjUpdateTs (or now) -> dRequestedDate
	 *
	 */
	public void rmaRenameJobToTaskVariables()
			throws DataException, ServiceException
	{

		String dSjCategory = m_binder.getLocal("dSjCategory");
		if (dSjCategory != null && dSjCategory.length() > 0) {
			m_binder.putLocal("dTaskType", dSjCategory);
		}

		String jobName = m_binder.getLocal("dSjName");
		if (jobName != null && jobName.length() > 0) {
			m_binder.putLocal("dTaskID", jobName);
		}

		String jobDesc = m_binder.getLocal("dSjDescription");
		if (jobDesc != null && jobDesc.length() > 0) {
			m_binder.putLocal("dTaskName", jobDesc);
		}

		String dRequestedUser = m_binder.getLocal("dSjInitUser");
		if (dRequestedUser != null && dRequestedUser.length() > 0) {
			m_binder.putLocal("dRequestedUser", dRequestedUser);
		}

		// Compared case-insensitively. Any type other than R leaves dIsRecurring and
		// UsePresetJobRecurringType unset.
		if ((m_binder.getLocal("dSjType") != null) && (m_binder.getLocal("dSjType").equalsIgnoreCase("R")))
		{
			m_binder.putLocal("dIsRecurring", "1");
			m_binder.putLocal("UsePresetJobRecurringType", "1");
		}

		if ((m_binder.getLocal("dSjInterval") != null) && (m_binder.getLocal("dSjInterval").length() > 0))
		{
			m_binder.putLocal("UsePresetJobInterval", "1");
		}

		if ((m_binder.getLocal("dSjPriority") != null) && (m_binder.getLocal("dSjPriority").length() > 0))
		{
			m_binder.putLocal("UsePresetJobPriority", "1");
		}

		String dSjUpdateTs = m_binder.getLocal("dSjUpdateTs");
		// Only a missing timestamp falls back to the current time. An empty string is passed
		// through as it is.
		if (dSjUpdateTs == null) {
			dSjUpdateTs = LocaleUtils.formatODBC(new Date());
		}
		m_binder.putLocal("dRequestedDate", dSjUpdateTs);

		return;
	}

	/*
	 * Stores the report data parsed from dCriteriaData of a scheduled task.
	 */
	public void saveScheduledTaskReportData()
			throws DataException, ServiceException
	{
		String action0 = "";
		if (m_currentAction.getNumParams() > 0)
		{
			action0 = m_currentAction.getParamAt(0);
		}

		try
		{
			String criteriaDataStr = m_binder.getLocal("dCriteriaData");
			if (criteriaDataStr != null && criteriaDataStr.length() > 0)
			{
				BufferedReader reader = new BufferedReader(new StringReader(criteriaDataStr));
				DataBinder reportBinder = new DataBinder();
				reportBinder.receive(reader);

				// Task type precedence: the RMAScheduledTaskType value inside the criteria data
				// first, then dTaskType, then dSjCategory. Only the dSjCategory fallback is also
				// written back to dTaskType.
				String taskType = reportBinder.getLocal("RMAScheduledTaskType");
				if (taskType == null || taskType.length() == 0) {
					taskType = m_binder.getLocal("dTaskType");
				}

				String dSjCategory = m_binder.getLocal("dSjCategory");

				if (dSjCategory != null && dSjCategory.length() > 0 && (taskType == null || taskType.length() == 0)) {
					taskType = dSjCategory;
					m_binder.putLocal("dTaskType", taskType);
				}

				// Determine report template based on job category
				String taskName = "RMA";
				if (taskType != null)
				{
					if (taskType.equalsIgnoreCase("RMAFreeze") || taskType.equalsIgnoreCase("freeze"))
					{
						taskName = "RMAFreeze";
					}
					else if (taskType.equalsIgnoreCase("freeze_notification")) {
						return;
					}
				}
				// With the merge parameter, every local value from the criteria data overwrites
				// the same key in the service binder.
				if (action0 != null && action0.equalsIgnoreCase("merge")) {
					m_binder.m_localData.putAll(reportBinder.getLocalData());
				}

				saveReportDataEx(reportBinder, taskName);
			}
		}
		catch (IOException e)
		{
			throw new ServiceException(e);
		}

		return;
	}

	public void mergeImportCustomMetaFields()
			throws DataException
	{
		boolean isUpdate = m_service.isConditionVarTrue("IsUpdate");
		String tableName = m_currentAction.getParamAt(0);
		// source table
		DataResultSet importSet =
				(DataResultSet)m_binder.getResultSet(tableName);
		// destination table
		DataResultSet sharedSet = SharedObjects.getTable(tableName);

		if (importSet == null || sharedSet == null)
		{
			return;
		}

		// transfer any missing fields
		Vector field = new Vector();
		field.add("dOptionListEntries");
		// dOptionListEntries is added to the shared table before it is copied, so merged rows
		// always have that column.
		sharedSet.mergeFieldsWithFlags(field, 0);

		// prepare the result set for import
		DataResultSet mergedSet = new DataResultSet();
		mergedSet.copy(sharedSet);
		int importNameIndex = ResultSetUtils.getIndexMustExist(importSet, "dName");
		int sharedNameIndex = ResultSetUtils.getIndexMustExist(sharedSet, "dName");
		int numImportFields = importSet.getNumFields();
		for (importSet.first(); importSet.isRowPresent(); importSet.next())
		{
			// transfer import row to empty shared row
			Vector importRow = mergedSet.createEmptyRow();
			for (int i = 0; i < numImportFields; i++)
			{
				String fieldName = importSet.getFieldName(i);
				String fieldValue = importSet.getStringValue(i);
				try
				{
			    	// Import columns that the shared table does not have are dropped.
			    	int index = ResultSetUtils.getIndexMustExist(mergedSet, fieldName);
					importRow.setElementAt(fieldValue, index);
				}
				catch (DataException ignore)
				{
					// no such field in target result set
				}
			}
			String metaFieldName = importSet.getStringValue(importNameIndex);
			// Rows are matched by dName. A new name is appended, and an existing one is replaced
			// only when IsUpdate is true. Otherwise the shared row stays as it is.
			Vector row = mergedSet.findRow(sharedNameIndex, metaFieldName);
			if (row == null)
			{
				mergedSet.addRow(importRow);
			}
			else if (isUpdate)
			{
				// Relies on findRow having left the matched row as the current row.
				int rowNumber = mergedSet.getCurrentRow();
				mergedSet.setRowValues(importRow, rowNumber);
			}
		}

		m_binder.addResultSet(tableName, mergedSet);
		return;
	}

	/***
	 * <p>
	 * Counts the rows of the named table (with an optional extra clause)
	 * into TotalRows and removes ResultCount.
	 */
	public void getTotalScreeningItems()
			throws DataException
	{
		String tableName = m_currentAction.getParamAt(0);
		int numParams = m_currentAction.getNumParams();
		// The table name comes from the first action parameter. An optional second parameter is
		// appended as the WHERE clause.
		String query = "SELECT Count(*) FROM " + tableName;
		if (numParams > 1)
		{
			String extraClause = m_currentAction.getParamAt(1);
			query += " WHERE " + extraClause;
		}

		ResultSet rset = m_workspace.createResultSetSQL(query);
		// The count is read from the first column of the first row.
		String countStr = rset.getStringValue(0);
		m_binder.putLocal("TotalRows", countStr);
		m_binder.removeLocal("ResultCount");
	}

	/**
	 * Retrieves disposition action parameters to result set, including
	 * calculated values of user parameters as scripts.
	 * The name of the result set is the first action parameter.
	 *
	 * @throws ServiceException
	 * @throws DataException
	 */
	public void loadLocalParametersForDispositionActionToResultSet()
			throws ServiceException, DataException
	{
		int numParams = m_currentAction.getNumParams();
		if (numParams < 1)
		{
			throw new ServiceException("loadLocalParametersForDispositionActionToResultSet() requires that you name a resultset");
		}

		String outRsetName = m_currentAction.getParamAt(0);

		// get disposition action name from current binder or by disposition ID
		// from dispositions info resultset
		String dispAction = m_binder.getLocal("dDispAction");
		// An explicit dDispAction in the binder takes precedence over looking up the action by
		// dDispositionID.
		if (dispAction == null)
		{
			String dispID = m_binder.getLocal("dDispositionID");
			if (dispID == null)
			{
				throw new ServiceException("!csRmaDispositionIDNotDefined");
			}
			ResultSet rset = m_workspace.createResultSet("QdispInfo", m_binder);
			if (rset == null)
			{
				throw new ServiceException(LocaleUtils.encodeMessage(
						"csRmaNotExistDispositionInfo", null, dispID));
			}
			dispAction = ResultSetUtils.getValue(rset, "dDispAction");
			if (dispAction == null)
			{
				throw new ServiceException(LocaleUtils.encodeMessage(
						"csRmaDispositionActionNotDefined", null, dispID));
			}
		}
		// get action parameters from the resultset DispositionActionsList

		DataResultSet dispActions = SharedObjects.getTable("DispositionActionsList");
		// search by dValue, then dActionService1String, then dActionService2String
		if (dispActions != null && !dispAction.equalsIgnoreCase("wwRmaMarkCompleted"))
		{
			FieldInfo[] infoArr = ResultSetUtils.createInfoList(dispActions,
					new String[]
							{
									"dValue",
									"dActionService1",
									"dActionService2",
									"dActionService1String",
									"dActionService2String",
									"dLocalParameters"
							},
					true);
			Vector vv = dispActions.findRow(infoArr[0].m_index, dispAction);
			if (vv == null)
			{
				// try dActionService1String
				dispActions.first();
				vv = dispActions.findRow(infoArr[3].m_index, dispAction);
			}
			if (vv == null)
			{
				// try dActionService2String
				dispActions.first();
				vv = dispActions.findRow(infoArr[4].m_index, dispAction);
			}
			if (vv == null)
			{
				throw new ServiceException(LocaleUtils.encodeMessage(
						"csRmaDispositionActionNotDefined", null, dispAction));
			}
			String parameters = (String)vv.elementAt(infoArr[5].m_index);
			if (parameters == null)
			{
				// return empty result set
				m_binder.addResultSet(outRsetName,new DataResultSet());
				return;
			}
			PageMerger pageMerger =
					(PageMerger)m_service.getCachedObject("PageMerger");
			String parametersAfterEval = "";
			try
			{
				// The stored parameters are evaluated as script before they are parsed, so they
				// may hold computed values.
				parametersAfterEval = pageMerger.evaluateScript(parameters);
			}
			catch (Exception e)
			{
				String msg = LocaleUtils.encodeMessage("csUnableEvaluateDispositionParameters",
						null, dispAction, parameters);
				throw new ServiceException(msg, e);
			}
			// parse parameters
			Vector paramList = StringUtils.parseArrayEx(parametersAfterEval, ',', '^', true);
			if (paramList != null && paramList.size()>0)
			{
				Vector fieldNames = new Vector();
				Vector fieldValues =new Vector();
				for (int i = 0; i < paramList.size(); i++)
				{
					String temp = (String)paramList.elementAt(i);
					if (temp != null && temp.length() > 0 )
					{
						// Splits at the first '=', so values may themselves contain '='. Entries
						// with an empty name or empty value are skipped. For example, "a=1,b=,c"
						// yields a single column a with value 1.
						int index = temp.indexOf('=');
						if (index > 0)
						{
							String name = temp.substring(0, index);
							String value = temp.substring(index+1);
							if (name != null && name.length() > 0 && value != null && value.length() > 0)
							{
								fieldNames.add(name);
								fieldValues.add(value);
							}
						}
					}
				}
				// The output always has exactly one row. If every entry was skipped, that row has
				// no columns.
				DataResultSet outRset = new DataResultSet(StringUtils.convertListToArray(fieldNames));
				outRset.addRow(fieldValues);
				m_binder.addResultSet(outRsetName, outRset);
				return;
			}
			else
			{
				// return empty result set
				m_binder.addResultSet(outRsetName,new DataResultSet());
				return;
			}
		}
		else
		{
			// return empty result set
			m_binder.addResultSet(outRsetName,new DataResultSet());
			return;
		}
	}



	/**
	 * Executes the sub-service named by the first action parameter
	 * when dIsPeriodicNotify is set and no import is running.
	 */
	public void addScheduledFreezeNotification()
			throws ServiceException, DataException
	{
		// A missing or unparsable flag counts as false.
		boolean isPeriodicNotify = StringUtils.convertToBool(m_binder.getAllowMissing("dIsPeriodicNotify"), false);
		boolean isImport = m_service.isConditionVarTrue("isRmaImporting");

		// The notification sub-service is not run during an import.
		if(isPeriodicNotify && !isImport){
			String subService = m_currentAction.getParamAt(0);
			m_service.executeService (subService);
		}
	}

}
