package norrano;
import zendatra.common.FileUtils;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.PropParameters;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.resource.ResourceUtils;
import zendatra.server.FileService;
import zendatra.server.ServiceHandler;
import zendatra.server.WebRequestUtils;
import zendatra.shared.PluginFilters;
import zendatra.shared.SecurityUtils;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserData;
import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

public class NorraNoHandler extends ServiceHandler
{
	public void setJobStatusAndExecuteUpdate()	throws ServiceException, DataException {
		boolean isCompleted = StringUtils.convertToBool(m_binder.getAllowMissing("isCompleted"), false);
		boolean isProcessing = StringUtils.convertToBool(m_binder.getAllowMissing("isProcessing"), false);
		String status = null;
		String processStatus = null;
		String outData = createFinalProgressMessage();
		String recurring = m_binder.getLocal("dSjType");
		// Processing wins over completed. Processing gives A/A, completed gives P/S, and neither
		// gives E/F for state/last processed status.
		if (isProcessing) {
			status = "A"; // task active
			processStatus = "A"; // task active/in process
		}
		else if (isCompleted) {
			if (status == null) {
				status = "P"; // task pending
			}
			processStatus = "S"; // task successfully completed.
		}
		else {
			if (status == null) {
				status = "E"; // task failed.
			}
			processStatus = "F"; // fatal error. task failed.
		}
		// An existing dOutData from the caller is kept. Only a missing one is filled with the
		// localized final progress message.
		if (m_binder.getLocal("dOutData") == null) {
			m_binder.putLocal("dOutData",
				LocaleResources.localizeMessage(outData, m_service));
		}
		m_binder.putLocal("dSjProgress", outData);
		m_binder.putLocal("dSjState", status);
		m_binder.putLocal("dSjLastProcessedStatus", processStatus);
		// get current time and put it into the binder
		String updateTime = LocaleResources.m_odbcFormat.format(new Date(), null);
		m_binder.putLocal("dSjLastProcessedTs", updateTime);
		// History is written before the job row. A history failure throws, so the job row is then
		// left unchanged.
		addJobHistory();
		// Failed jobs and recurring ("R") jobs go through UscheduledJobDone. All other jobs go
		// through DscheduledJob.
		if (processStatus.equals("F") || recurring.equals("R")) {
			m_workspace.execute("UscheduledJobDone", m_binder);
		} else {
			m_workspace.execute("DscheduledJob", m_binder);
		}
	}

   /**
    * Builds the encoded csSjFinalProgress message. When neither isCompleted nor isProcessing is
    * set, the inner message is the fatal error wrapped in an error report; otherwise it is empty.
    */
   public String createFinalProgressMessage() throws DataException
   {
      // get boolean value for isCompleted and isProcessing from clients
      boolean isCompleted = StringUtils.convertToBool(m_binder.getAllowMissing("isCompleted"),false);
      boolean isProcessing = StringUtils.convertToBool(m_binder.getAllowMissing("isProcessing"),false);
      String message = "";

      // if not completed and processed, something bad happened
      if (!isCompleted && !isProcessing) {
         message = LocaleUtils.encodeMessage("csSjFatalError",message);
         message = LocaleUtils.encodeMessage("csSjErrorReport",message,"1","1","1");
      }

      return LocaleUtils.encodeMessage("csSjFinalProgress", message, "1", "1");
   }

	/**
	 * Inserts two history rows in order, RMA then core, under one lowercase GUID. Any
	 * DataException is logged under "scheduledjobs" and rethrown as a ServiceException.
	 */
	public void addJobHistory() throws ServiceException
	{
		try {
			// generate GUID in lower case
			String guid = StringUtils.createGUIDEx(15, 0, null).toLowerCase();
			m_binder.putLocal("dSjHistoryGUID", guid);
			String msg = createFinalProgressMessage();
			UserData userData = m_service.getUserData();
			m_binder.putLocal("dSjEndUser", userData.m_name);
			m_binder.putLocal("dSjMessage", msg);
			m_binder.putLocal("dSjExceptionJob", "");
			m_workspace.execute("IScheduledJobHistoryRma", m_binder);
			m_workspace.execute("IscheduledJobHistory", m_binder);
		} catch (DataException e) {
			String msg = LocaleUtils.encodeMessage("csSjUnableToUpdateHistory", null,
				m_binder.getLocal("dSjName"));
			Report.error("scheduledjobs", msg, e);
			throw new ServiceException(e);
		}
	}

	/**
	 * A recurring task keeps status "R" unless it is processing, which forces "P". Example: a
	 * recurring task that failed gets status "R" and process status "F", while a non-recurring one
	 * gets "F" and "F".
	 */
	public void setTaskStatusAndExecuteUpdate(boolean isCompleted, boolean isProcessing)
		throws ServiceException, DataException
	{
		String status = null;
		String processStatus = null;
		String outData = m_binder.getAllowMissing("dOutData");
		boolean isRecurring = StringUtils.convertToBool(m_binder.get("dIsRecurring"),false);
		if (isRecurring) {
			status = "R";
		}
		if (isProcessing) {
			status = "P";
			processStatus = "P";
		}
		else if (isCompleted) {
			if (status == null) {
				status = "C";
			}
			processStatus = "C";
		}
		else {
			if (status == null) {
				status = "F";
			}
			processStatus = "F";
		}
		// A missing dOutData is stored as an empty string for the update.
		if (outData == null) {
			outData = "";
		}
		m_binder.putLocal("dStatus", status);
		m_binder.putLocal("dProcessStatus", processStatus);
		m_binder.putLocal("dOutData", outData);
		m_service.executeService("UPDATE_SCHEDULED_TASKS_TABLES_SUB");
	}

	/**
	* For a screening or freeze schedule, loads the saved search criteria and related
	* resultset, then localizes the requested date.
	* @throws DataException, if data exchange errors occur.
	* @throws ServiceException, if error occurs while constructing report result set
	*/
	public void loadExtraRmaScheduleConfigData() throws ServiceException, DataException
	{
		// if it is a saved report, parse rma report config file criteria.
		String scheduleType = m_binder.getLocal("dSjCategory");
		// The category is matched case-insensitively. Other categories load no report data.
		// reportDir is set first so readReportData uses it ahead of its own fallbacks.
		if (scheduleType != null && scheduleType.length() > 0) {
			if (scheduleType.equalsIgnoreCase("screening")) {
				m_binder.putLocal("reportDir", getRmaReportDir());
				readReportData("RMAScreening");
			} else if (scheduleType.equalsIgnoreCase("freeze")) {
				m_binder.putLocal("reportDir", getRmaFreezeDir());
				readReportData("RMAFreeze");
			}
		}
		// display only the date
		String dRequestedDate = m_binder.getLocal("dRequestedDate");

		// If localizing fails, the raw requested date stays in the binder.
		try {
			if (dRequestedDate != null) {
				dRequestedDate = LocaleResources.localizeDate(dRequestedDate, m_service);
				m_binder.putLocal("dRequestedDate", dRequestedDate);
			}
		}
		catch (Exception ignore) {}
	}

	/**
	 * Reads search criteria from the file specified in dInData and adds it to the data binder,
	 * using the directory type given as the action's first parameter.
	 * It will also create result set named ReportCriteriaList.
	 * @throws DataException, if data exchange errors occur.
	 * @throws ServiceException, if error occurs while constructing report result set
	 */
	public void readReportData() throws ServiceException, DataException {
		String dirType = m_currentAction.getParamAt(0);
		readReportData(dirType);
	}

	/**
	 * Read report data from file. This method will read search criteria from
	 * file specified in dInData and add it to data binder.
	 * It will also create result set named ReportCriteriaList.
	 * @param dirType type of the report directory
	 * @throws DataException, if data exchange errors occur.
	 * @throws ServiceException, if error occurs while constructing report result set
	 */
	public void readReportData(String dirType)
		throws ServiceException, DataException
	{
		String inData = m_binder.get("dInData");
		// dirType goes into the binder before the getReportDir filter runs, so the filter can read
		// it. The filter may also set reportDir.
		m_binder.putLocal("dirType", dirType);
		PluginFilters.filter("getReportDir", m_workspace, m_binder, m_service);
		String reportDir = m_binder.getLocal("reportDir");
		// For freeze related feature report read order should be
		// 1. reportDir from m_binder
		// 2. Freeze Dir from configuration
		// 3. Screening Dir from Configuration
		if (dirType.equalsIgnoreCase("RMAFreeze") &&
			(reportDir == null || reportDir.length() == 0))
		{
			reportDir = getRmaFreezeDir();
		}

		// This fallback also covers freeze when the freeze directory is unset.
		if (reportDir == null || reportDir.length() == 0) {
			reportDir = getRmaReportDir();
		}
		String reportFilePath = getReportFilePath(inData, reportDir);
		if (reportFilePath == null || reportFilePath.length() == 0) {
			throw new ServiceException("!csRmaReportFilePathNotFounds");
		}
		else {
			int status = FileUtils.checkFile(reportFilePath, true, true);
			// Either check failing rejects the file: checkFile must return 0, and the canonical
			// path must resolve under reportDir. This stops a dInData value that uses ".." or a
			// link from reading a file outside the report directory.
			if (status != 0 || !isInsideDirectory(reportFilePath, reportDir)) {
				throw new ServiceException(LocaleUtils.encodeMessage(
					"csRmaUnableToReadReportData", reportFilePath));
			}
			else {
				// read in the report properties file into another DataBinder
				DataBinder tempBinder = new DataBinder();
				ResourceUtils.serializeDataBinder(FileUtils.getDirectory(reportFilePath),
					FileUtils.getName(reportFilePath), tempBinder, false, true);
				// Set after reading, so the cached binder carries the request's dInData, not one
				// stored in the file.
				tempBinder.putLocal("dInData", inData);
				Properties props = tempBinder.getLocalData();
				// cache the DataBinder with key "ReportCriteriaData"
				m_service.setCachedObject("ReportCriteriaData", tempBinder);
				if (props != null) {
					DataResultSet drset = new DataResultSet(new String [] {"name", "value"});
					Enumeration enumKeys = props.keys();
					while (enumKeys.hasMoreElements()) {
						String propKey = (String) enumKeys.nextElement();
						String value = (String) props.get(propKey);
						// IdcService is never returned as a criterion, and empty values are
						// dropped. RmaSearchTable is also copied to the request so the matching
						// screening form can be chosen.
						if (!propKey.equalsIgnoreCase("IdcService") &&
							value != null && value.length() > 0)
						{
							// if it is a screening report, in the screening form
							// only work with the selected Search Criteria Table
							if(propKey.equalsIgnoreCase("RmaSearchTable")) {
								m_binder.putLocal("RmaSearchTable", value);
							}
							Vector v = drset.createEmptyRow();
							v.setElementAt(propKey, 0);
							v.setElementAt(value, 1);
							drset.addRow(v);
						}
					}
					m_binder.addResultSet("ReportCriteriaList", drset);
				}
			}
		}
	}

	/**
	 * Both paths are made canonical first, so "..", "." and symbolic links are resolved before the
	 * prefix test. Any IOException returns false, and the caller then rejects the file.
	 */
	private static boolean isInsideDirectory(String path, String dir)
	{
		try {
			String base = new File(dir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			// The trailing separator keeps sibling folders from matching. Without it, dir
			// "/data/rep" would accept "/data/reports/x" because the strings share a prefix.
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			return target.startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	public void addScreeningReportData() throws ServiceException, DataException
	{
		// Collect the screening criteria from local data into the result set
		// named by the action's first parameter.
		String rsetName = m_currentAction.getParamAt(0);
		DataResultSet drset = new DataResultSet(new String [] {"name", "value"});
		addScreeningReportDataEx(drset, null, true, "RMA");
		m_binder.addResultSet(rsetName, drset);
	}

	/**
	 * Copies the local values whose keys are in the criteria field list of the
	 * given application type into the result set and/or binder.
	 * @param drset
	 * @param newBinder
	 * @param isDecode
	 * @param appType
	 * @throws ServiceException
	 * @throws DataException
	 */
	public void addScreeningReportDataEx(DataResultSet drset, DataBinder newBinder,
		boolean isDecode, String appType)
		throws ServiceException, DataException
	{
		String fieldList = null;
		// An unrecognized appType leaves fieldList null.
		if (appType.equals("RMA")) {
			fieldList = SharedObjects.getEnvironmentValue("RmaSaveScreeningCriteriaFieldList");
		} else if (appType.equals("PCM")) {
			fieldList = SharedObjects.getEnvironmentValue("PcmSaveLabelCriteriaFieldList");
		} else if (appType.equals("CBC")) {
			fieldList = SharedObjects.getEnvironmentValue("CbcSaveLabelCriteriaFieldList");
		}
		Vector list = null;
		//All values should be in local data set
		Properties props = m_binder.getLocalData();
		if (fieldList != null) {
			// The field list is comma-separated, with '^' as the escape character.
			list = StringUtils.parseArrayEx(fieldList, ',', '^', true);
		}
		Enumeration enumKeys = props.keys();
		while (enumKeys.hasMoreElements()) {
			String propKey = (String) enumKeys.nextElement();
			boolean isFound = false;
			// Keys match the field list case-insensitively. Rows follow the order of the local
			// data, not the order of the list.
			for (int i = 0; i < list.size(); i++) {
				String key = (String) list.elementAt(i);
				if (key != null && key.equalsIgnoreCase(propKey)) {
					isFound = true;
					break;
				}
			}
			if (isFound) {
				String value = (String) props.get(propKey);
				if (value != null) {
					// Only QueryText is decoded, and only when isDecode is true. A decode failure
					// becomes a ServiceException.
					if (propKey.equalsIgnoreCase("QueryText") && isDecode) {
						try {
							value = StringUtils.decodeHttpHeaderStyle(value);
						} catch (Exception e) {
							throw new ServiceException(e);
						}
					}
					// Either target may be null. When both are given, both receive the value.
					if (drset != null) {
						Vector v = drset.createEmptyRow();
  						v.setElementAt(propKey, 0);
  						v.setElementAt(value, 1);
						drset.addRow(v);
					}
					if (newBinder != null) {
						newBinder.putLocal(propKey, value);
					}
				}
			}
		}
	}

	/* Builds the redirect parameters for the screening form. If RmaSearchTable is
	 * defined as one of the criteria, the form for that table is used; otherwise
	 * SCREEN_RECORD_FORM is used.
	 * @throws DataException, if data exchange errors occur.
	 */
	public void determineScreeningFormRedirect() throws ServiceException, DataException {
		String rmaSearchTable = m_binder.getAllowMissing("RmaSearchTable");
		String serviceScript = "SCREEN_RECORD_FORM";
		String taskID = m_binder.get("dTaskID");
		// An unrecognized or missing table keeps SCREEN_RECORD_FORM.
		if (rmaSearchTable != null) {
			if (rmaSearchTable.equalsIgnoreCase("category")) {
				serviceScript = "SCREEN_CATEGORY_FORM";
			} else if (rmaSearchTable.equalsIgnoreCase("folder")) {
				serviceScript = "SCREEN_FOLDER_FORM";
			} else if (rmaSearchTable.equalsIgnoreCase("invoice")) {
				serviceScript = "SCREEN_CHARGE_BACKS_FORM";
			}
		}
		ResultSet rset = m_binder.getResultSet("ReportCriteriaList");
		StringBuffer redirectParams = new StringBuffer();
		redirectParams.append("IdcService=" + serviceScript);
		// if there are search criteria defined, add them to redirect url parameter
		if (rset != null && rset.isRowPresent()) {
			rset.first();
			while (rset.isRowPresent()) {
				String name = ResultSetUtils.getValue(rset, "name");
				String value = ResultSetUtils.getValue(rset, "value");
				// dSource is passed to the form as sourceList
				if (name.equalsIgnoreCase("dSource")) {
					name = "sourceList";
				}
				// Criteria with empty names or values are left out. Values are URL-encoded; names
				// are not.
				if (name.length() > 0 && value != null && value.length() > 0) {
					// encode value for use in the URL
					value = WebRequestUtils.encodeUrlSegmentForBrowserFull(value, m_binder, m_service, false, null, "full");
					redirectParams.append("&" + name + "=" + value);
				}
				rset.next();
			}
			redirectParams.append("&editScreeningReportCriteria=1&isScreening=1");
			redirectParams.append("&dTaskID=" + taskID);
		}
		// cache the redirect param string into m_binder
		m_binder.putLocal("RedirectParams", redirectParams.toString());
	}

	/*
	 * Get scheduled task Run Now & View Log return
	 */
	public void viewLogRedirect() throws DataException, ServiceException
	{
		String taskID = m_binder.get("dTaskID");
		String outData = m_binder.get("dOutData");
		// if dOutData doesn't exist, will check dProcessStatus
		if (outData == null || outData.length() == 0) {
			String processStatus = m_binder.getAllowMissing("dProcessStatus");
			if (processStatus != null && !processStatus.equals("F")) {
				m_service.createServiceException(null, LocaleUtils.encodeMessage(
					"csRmaScheduledTaskFailedToLogError", null));
			}
			else {
				m_service.createServiceException(null, LocaleUtils.encodeMessage(
					"csRmaScheduledTaskNotProcessed", null));
			}
		}
		// A "StatusCode" record is newline-separated name=value lines, and each line is copied
		// into local data. Lines with no '=', or starting with '=', are skipped because index must
		// be above 0.
		if (outData.startsWith("StatusCode")) {
			Vector v = StringUtils.parseArrayEx(outData, '\n', '^', true);
			if (v == null || v.size() == 0) {
				m_service.createServiceException(null, LocaleUtils.encodeMessage(
					"csRmaIncorrectErrorFormat", null, taskID));
			}
			for(int i = 0; i < v.size(); i++) {
				String tempStr = (String) v.elementAt(i);
				int index = tempStr.indexOf('=');
				if (index > 0) {
					m_binder.putLocal(tempStr.substring(0, index), tempStr.substring(index + 1));
				}
			}
		} else {
			// Any other outData names a content item, which is resolved to a DOC_INFO redirect.
			retrieveDocNameAndDocIDbyOutDataEx(outData, taskID);
			String docName = m_binder.get("dDocName");
			String dID = m_binder.get("dID");
			String redirectParams = "IdcService=DOC_INFO&dDocName=" + docName + "&dID=" + dID;
			// cache the redirect param string into m_binder
			m_binder.putLocal("RedirectParams", redirectParams);
		}
	}
	/**
	 * Finds the content item named in dOutData of the scheduled job, or
	 * sets the status message for the job when there is none.
	 * @throws ServiceException
	 * @throws DataException
	 */
	public void retrieveDocNameAndDocIDbyOutData()
		throws ServiceException, DataException
	{
		String outData = m_binder.getAllowMissing("dOutData");
		String taskID = m_binder.get("dSjName");
		retrieveDocNameAndDocIDbyOutDataEx(outData, taskID);
	}

	/***
	 * code logic for RetrieveDocNameAndDocIDbyOutData
	 * @param outData
	 * @param taskID
	 * @throws ServiceException
	 * @throws DataException
	 */
	protected void retrieveDocNameAndDocIDbyOutDataEx(String outData, String taskID)
		throws ServiceException, DataException
	{
		// find out the service where this request originated from
		String originalService = m_binder.getLocal("originalService");
		// Requests that name no originating service return to the scheduled screening reports
		// list.
		if (originalService == null) {
			originalService = "LIST_SCHEDULED_SCREENING_REPORTS";
		}
		boolean getDocInfoOnly = StringUtils.convertToBool(m_binder.getLocal("getDocInfoOnly"), false);
		String docName = null, revLabel = null;
		String dID = null;
		String subServiceName = "";
		boolean hasAdminRole = SecurityUtils.isUserOfRole(m_service.getUserData(), "admin");

		// Get sub service from return URL parameters
		if(m_currentAction.getNumParams() > 0) {
			subServiceName = m_currentAction.getParamAt(0);
		}

		// outData takes one of three shapes: empty, a "StatusCode..." error record, or
		// '&'-separated name=value pairs naming a content item.
		if (outData == null || outData.length() == 0) {
			// no output data was written for the job
			String dSjHistoryGUID = m_binder.getLocal("dSjHistoryGUID");
			// Allow drilling down to the Scheduled Job History screen only for admins
			if(dSjHistoryGUID != null && dSjHistoryGUID.length() > 0 && hasAdminRole) {
				String RedirectParams = "IdcServiceForOk="+originalService
								+"&IdcService=SJ_GET_JOB_HISTORY_INFO"
								+"&PageTitle="+LocaleResources.getString("wwRmaScheduledJobErrorMsg", m_service)
								+"&ScheduleJobError=1&dSjHistoryGUID="+dSjHistoryGUID
								+"&dSjName="+taskID;
				m_binder.putLocal("RedirectParams", RedirectParams);
				Report.trace("scheduledjobs", LocaleUtils.encodeMessage("csRmaLogNotFoundForScheduledTask", null, taskID), null);
			}
			else {
				String dSjLastProcessedStatus = m_binder.getActiveAllowMissing("dSjLastProcessedStatus");
				String dSjMessage = m_binder.getActiveAllowMissing("dSjMessage");
				if(dSjMessage == null || dSjMessage.length() == 0) {
					dSjMessage = m_binder.getActiveAllowMissing("dSjProgress");
				}
				if(dSjMessage != null && dSjMessage.length() > 0) {
					// A last status of "F" labels the message as an error. Any other status,
					// including none, labels it as a plain status.
					if(dSjLastProcessedStatus != null && dSjLastProcessedStatus.equals("F")) {
						dSjMessage = "!wwRmaScheduledJobErrorMsg,"+dSjMessage;
					}
					else {
						dSjMessage = "!wwRmaScheduledJobStatusMsg,"+dSjMessage;
					}
					m_binder.putLocal("StatusMessage",dSjMessage);
				} else {
					// add error message to binder
					m_binder.putLocal("StatusMessage", "!csRmaLogNotFoundForScheduledTask");
				}
				m_binder.setFieldType("StatusMessage", "message");
			}
		} else if (outData.startsWith("StatusCode")) {
			String msgStr = "StatusMessage=";
			int index = outData.indexOf(msgStr);
			if (index < 0) {
				m_service.createServiceException(null, LocaleUtils.encodeMessage(
					"csRmaIncorrectErrorFormat", null, taskID));
			}
			// Everything after the first "StatusMessage=" becomes the message, including any text
			// that follows it.
			String errMsg = outData.substring(index + msgStr.length());
			// Get Error Message from log to send to Schedule Job Error Page
			String dsjDesc = "";
			ResultSet scheduledJobHistory = m_binder.getResultSet("ScheduledJobHistory");
			if (scheduledJobHistory != null) {
				DataResultSet drsJobHistory = (DataResultSet)scheduledJobHistory;
				String dsjName = m_binder.getLocal("dSjName");
				if (dsjName != null) {
					int colIndex = drsJobHistory.getFieldInfoIndex("dSjName");
					Vector row = drsJobHistory.findRow(colIndex, dsjName);
					if(row != null) {
						dsjDesc = drsJobHistory.getStringValueByName("dSjDescription");
					}
				}
			}
			// Do not send the file
			if (m_service instanceof FileService) {
				FileService fileService = (FileService)m_service;
				fileService.setSendFile(false);
			}
			String scheduledJobDesc = "";
			if (dsjDesc != null && dsjDesc.length() > 0) {
				scheduledJobDesc = LocaleResources.getString("wwRmaScheduledJobErrorMsgFor", m_service, dsjDesc);
			}
			else {
				scheduledJobDesc = LocaleResources.getString("wwRmaScheduledJobErrorMsg", m_service);
			}
			errMsg = scheduledJobDesc +" : "+errMsg;

			boolean redirectForErrorMsg = StringUtils.convertToBool(m_binder.getLocal("redirectForErrorMsg"), false);
			// A redirect to the error page is built only when redirectForErrorMsg is true.
			// StatusMessage is set either way.
			if (redirectForErrorMsg) {  // show error message on error page
				String RedirectParams = "IdcServiceForOk="+originalService
								+"&IdcService=INFO_RESPONSE_FORM"
								+"&PageTitle="+LocaleResources.getString("wwRmaScheduledJobErrorMsg", m_service)
								+"&ScheduleJobError=1&StatusMessage="+errMsg;
				m_binder.putLocal("RedirectParams", RedirectParams);
			}
			m_binder.putLocal("StatusMessage", errMsg);
			return;
		} else {
			// The values of the first two name=value pairs in outData are the
			// docName and revLabel of the content item
			Vector v = StringUtils.parseArrayEx(outData, '&', '^', true);
			if (v == null || v.size() == 0) {
				m_service.createServiceException(null, LocaleUtils.encodeMessage(
					"csRmaLogNotFoundForScheduledTask", null, taskID));
			}
			Properties prop = new Properties();
			PropParameters args = new PropParameters(prop);
			// Only the values of the first two pairs are used, and their keys are ignored.
			// "dDocName=ABC&dRevLabel=3" gives docName "ABC" and revLabel "3". A pair with no '='
			// or an empty key leaves its slot null, so "ABC&rev=3" gives docName null and revLabel
			// "3".
			for(int i = 0; i < v.size(); i++) {
				String tempStr = (String) v.elementAt(i);
				int index = tempStr.indexOf("=");
				if (index > 0) {
					if (i == 0) {
						docName = tempStr.substring(index +1);
					} else if(i == 1) {
						revLabel = tempStr.substring(index +1);
					}
				}
			}
			if (docName == null || docName.length() == 0) {
				if(outData == null) {
					outData = "";
				}
				else if(outData.length() > 0){
					outData = LocaleResources.getString("wwSjLastProcessedStatus", m_service) + " : " +outData;
					String RedirectParams = "IdcServiceForOk="+originalService
									+"&IdcService=INFO_RESPONSE_FORM"
									+"&PageTitle="+LocaleResources.getString("wwSjLastProcessedStatus", m_service)
									+"&ScheduledJobStatus=1&StatusMessage="+outData;
					m_binder.putLocal("RedirectParams", RedirectParams);
					m_binder.putLocal("StatusMessage", outData);
					return;
				}
				m_service.createServiceException(null, outData + LocaleUtils.encodeMessage(
						"csRmaLogNotFoundForScheduledTask", null, taskID));
			}
			boolean hasRevLabel = true;
			String query = "QdocInfoByRevLabel";
			prop.put("dDocName", docName);
			// A revision label selects that exact revision. Without one, the latest revision of
			// the name is looked up.
			if (revLabel != null && revLabel.length() > 0) {
				prop.put("dRevLabel", revLabel);
			} else {
				query = "QlatestIDByName";
				hasRevLabel = false;
			}
			ResultSet rset = m_workspace.createResultSet(query, args);
			if (rset == null || rset.isEmpty()) {
				String msg = LocaleUtils.encodeMessage("csRmaNonExistentCotentItem",
					null, docName);
				if (hasRevLabel) {
					msg = LocaleUtils.encodeMessage("csRmaNonExistentCotentItemWithRevLabel",
						null, docName, revLabel);
				}
				m_service.createServiceException(null, msg);
			}
			dID = ResultSetUtils.getValue(rset, "dID");
			if (dID == null || dID.length() == 0) {
				String msg = LocaleUtils.encodeMessage("csRmaNonExistentCotentItem",
					null, docName);
				if (hasRevLabel) {
					msg = LocaleUtils.encodeMessage("csRmaNonExistentCotentItemWithRevLabel",
						null, docName, revLabel);
				}
				m_service.createServiceException(null, msg);
			}
			m_binder.putLocal("dDocName", docName);
			m_binder.putLocal("dID", dID);
			// The sub service from the action's first parameter runs unless getDocInfoOnly is set.
			// Otherwise the caller is redirected to DOC_INFO.
			if (subServiceName != null && subServiceName.length() > 0 && !getDocInfoOnly) {
				m_service.executeService(subServiceName);
			} else {
				docName = m_binder.get("dDocName");
				dID = m_binder.get("dID");
				String redirectParams = "IdcService=DOC_INFO&dDocName=" + docName + "&dID=" + dID;
				// cache the redirect param string into m_binder
				m_binder.putLocal("RedirectParams", redirectParams);
			}
		}
	}
}
