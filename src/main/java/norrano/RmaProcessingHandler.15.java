package norrano;
import zendatra.common.FileUtils;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.NumberUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.PropParameters;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.resource.ResourceUtils;
import zendatra.server.ServiceHandler;
import zendatra.server.SubjectManager;
import zendatra.server.UserStorage;
import zendatra.shared.PluginFilters;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserData;
import zendatra.util.IdcVector;
import java.io.File;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

public class RmaProcessingHandler extends ServiceHandler {
	protected NorraNoHandler m_rmaHandler = null;

	//////////////
	/// handler for setDispositionInputData
	//////////////
	public void setDispositionInputData() throws ServiceException {
		String categoryID = m_binder.getLocal("dCategoryID");
		boolean isNoRmaReviwer = StringUtils.convertToBool(m_binder.getLocal(
				"nonRmaReviewerRecordsOrFolders"), false);
		StringBuffer inData = new StringBuffer();
		if ((categoryID != null) && (categoryID.length() != 0)) {
			inData.append("dCategoryID=" + categoryID);
			if (isNoRmaReviwer) {
				inData.append(",nonRmaReviewerRecordsOrFolders=1");
			} else {
				inData.append(",nonRmaReviewerRecordsOrFolders=0");
			}

			String getApprovedDisp = m_binder.getLocal("getApprovedDisp");
			String getAllDispUsers = m_binder.getLocal("getAllDispUsers");
			if ((getApprovedDisp != null) && (getApprovedDisp.equalsIgnoreCase("1"))) {
				String source = m_binder.getLocal("dSource");
				if (source == null) {
					source = "";
				}
				inData.append(",getApprovedDisp=1");
				inData.append(",dSource="+source);
			}

			if ((getAllDispUsers != null) && (getAllDispUsers.equals("1"))) {
				inData.append(",getAllDispUsers=1");
			}
				m_binder.putLocal("dInData", inData.toString());
		} else {
			throw new ServiceException("!csErrorMustSpecifyFolderOrCategory");
		}
	}
	
	//////////////
	/// Checks in the output file of a scheduled screening report
	/// or freeze inclusion
	//////////////
	public void checkScheduledOutput() 
		throws ServiceException , DataException {
		if (StringUtils.convertToBool(m_binder.getAllowMissing("isScheduledScreeningReport"), false) ||
			StringUtils.convertToBool(m_binder.getAllowMissing("isScheduledFreezeInclusion"), false)) {
			String filename = m_binder.getLocal("primaryFile:path");
			if (filename == null) {
				filename =  m_binder.getLocal("rpOutputFile");
				if (filename != null) { 
					boolean isCheckin = StringUtils.convertToBool(
					m_binder.getAllowMissing("isCheckinReport"), false);
					if (!isCheckin) {
						return;
					} 
				}
			}

			String taskName = m_binder.get("dTaskName");
			if (filename == null) {
				m_service.createServiceException(null, "csRmaUnableToGetPrintableSearchResults");	
			}

			try {
				m_rmaHandler.rmaLoadAuditDefaultsEx(true,true);

				String taskID = m_binder.get("dTaskID");
				if ((taskID == null) || (taskID.length() == 0)) {
					throw new ServiceException("!csRmaTaskIDNotSpecified");
				}

				if ((taskName == null) || (taskName.length() == 0)) {
					throw new ServiceException("!csRmaTaskNameNotSpecified");
				}

				boolean isRecord = StringUtils.convertToBool(m_binder.getLocal("xIsRecord"), false);

				String docName = taskID;
				if (isRecord) {
					Date dte = new Date();
					long timestamp = dte.getTime();
					docName = "Report"+timestamp;
				}
				m_binder.putLocal("dDocName",docName);
				m_binder.putLocal("dDocTitle",taskName);
				m_binder.putLocal("xReportType","");
				m_binder.putLocal("xReportContentType","");

				try {
					m_service.setConditionVar("allowCheckout", true);
					m_service.setConditionVar("isForceCheckout", true);
					m_binder.putLocal("dodSkipCatFolderRequirement","1");
					m_binder.putLocal("skipRevisionableCheck", "1");

					RecordsProcessingUtils.checkinFile(m_binder, m_workspace, m_service, FileUtils.getName(filename), filename, isRecord, true);
				} catch (Exception e) {
					throw new ServiceException(e);
				}
				
				ResultSet docInfo = m_workspace.createResultSet("QlatestIDByName",m_binder);
				if ((docInfo == null) || (docInfo.isEmpty())) {
					throw new ServiceException("!csRmaCheckinReportResultsFailed");
				}
				String dID = ResultSetUtils.getValue(docInfo, "dID");
				if ((dID == null) || (dID.length() == 0)) {
					throw new ServiceException("!csRmaCheckinReportResultsFailed");
				}
				m_binder.putLocal("dID",dID);

				docInfo = m_workspace.createResultSet("QdocInfo", m_binder);
				if ((docInfo == null) || (docInfo.isEmpty())) {
					throw new ServiceException("!csRmaCheckinReportResultsFailed");
				}

				String revLabel = ResultSetUtils.getValue(docInfo, "dRevLabel");
				String outData = "dDocName="+docName;
				if ((revLabel != null) && (revLabel.length() > 0)) {
					outData += "&dRevLabel="+revLabel;
				}
				m_binder.putLocal("dOutData", outData);

				boolean isSubscribed = StringUtils.convertToBool(
					m_binder.getLocal("dIsSubscribed"), false);
				if (isSubscribed) {
					DataBinder docInfoBinder = new DataBinder();
					String dDocName = m_binder.getLocal("dDocName");
					docInfoBinder.putLocal("dID", dID);
					docInfoBinder.putLocal("dDocName", dDocName);

					m_binder.putLocal("dSubscriptionType", "Basic");
					m_binder.putLocal("dSubscriptionID", dDocName);
					m_binder.putLocal("cpdChild","true");
					m_binder.putLocal("cpdAdd","true");
					m_binder.putLocal("cpdModify","true");
					m_binder.putLocal("cpdDelete","true");
					m_binder.putLocal("dSubscriptionEmail", "");

					try {
						addSubscriptionUser("usersToSubscribe", "Isubscription", "user");
						addSubscriptionUser("aliasesToSubscribe", "Isubscription", "alias");
					} catch (Exception e) {
						String errorMsg = LocaleUtils.encodeMessage(
							"csAdminUnableToExecRemoteService", e.getMessage(),
							m_service, "SCREENING_REPORT");
						Report.trace("urm.scheduled",errorMsg,e);
					}
				}
				// reset the scheduled flags
				m_binder.putLocal("isScheduledScreeningReport", "0");
				m_binder.putLocal("isScheduledFreezeInclusion", "0");
			} catch (Exception e) {
				String rmaLogDir = m_rmaHandler.getRmaLogDir();
				String toFilePath = rmaLogDir + FileUtils.getName(filename);
				File toFile = new File(toFilePath);
				FileUtils.copyFile(filename,toFilePath);
				String errorMsg = LocaleUtils.encodeMessage("csRmaUnableCheckinReport", null,
					taskName, FileUtils.fileSlashes(toFile.getAbsolutePath()));
				throw new ServiceException(LocaleResources.localizeMessage(errorMsg,
					m_service), e);
			}
		}
	}


	public void addSubscriptionUser() throws DataException, ServiceException {
		String subscribedUsersName = m_currentAction.getParamAt(0);
		String query = m_currentAction.getParamAt(1);
		String userOrAlias = m_binder.getLocal("userOrAlias");
		addSubscriptionUser(subscribedUsersName, query, userOrAlias);
	}

	public void addSubscriptionUser(String subscribedUsersAliasName,
									String query, String userOrAlias) 
		throws DataException, ServiceException {
		String subscribedUsersStr = m_binder.getLocal(subscribedUsersAliasName);
		UserData defaultUserData = m_service.getUserData();
		String[] subscribedUsers = {defaultUserData.m_name};
		if (subscribedUsersStr != null) {
			subscribedUsers = subscribedUsersStr.split(",");
		}

		for (int k = 0; k < subscribedUsers.length; k++) {
			m_binder.putLocal("dName", subscribedUsers[k]);

			// obtain a valid subscription type
			String type = m_binder.getLocal("dSubscriptionType");
			if (type == null || type.length() == 0) {
				type = "Basic";
			}

			Date dte = new Date();
			String dateString = LocaleResources.localizeDate(dte, m_service);
			m_binder.putLocal("dSubscriptionCreateDate", dateString);

			// validate the type
			DataResultSet drset = SharedObjects.getTable(
				"SubscriptionTypes");
			if (drset == null) {
				String msg = LocaleUtils.encodeMessage(
					"csUnableToFindTable", null, "SubscriptionTypes");
				throw new ServiceException(msg);
			}
			if (drset.getNumRows() == 0) {
				throw new ServiceException("!csNoSubscriptionTypes");
			}
			Vector v = drset.findRow(0, type);
			if (v == null) {
				String msg = LocaleUtils.encodeMessage(
					"csSubscriptionTypeDoesNotExist", null, type);
				throw new ServiceException(msg);
			}
			String fields = (String)v.elementAt(1);
			m_binder.putLocal("dSubscriptionType", type);
			String id = getSubscriptionFieldsValues(fields);
			if (id.trim().length() == 0) {
				m_service.createServiceException(null, "!csSubscriptionRequiredCriteria");
			}

			m_binder.putLocal("dSubscriptionID", id);

			m_binder.putLocal("dSubscriptionAlias", subscribedUsers[k]);
			m_binder.putLocal("dSubscriptionAliasType", userOrAlias);

			ResultSet rset = m_workspace.createResultSet("QuserSubscription", m_binder);
			if (rset.isRowPresent()) {
				rset = null;
				if (SystemUtils.m_verbose) {
					String errorMsg = LocaleUtils.encodeMessage(
						"csUserAlreadySubscribed", "", m_service,
						"ReportSubscripion");
					Report.debug("ReportsSubscription", errorMsg, null);
				}
			} else {
				String email = m_binder.getLocal("dSubscriptionEmail");
				if ((email != null) && (email.length() > 0)) {
					// if new email address supplied, update user's
					// email address before adding to subscription
					rset = m_workspace.createResultSet("Quser", m_binder);
					if ((rset != null) && (rset.isRowPresent())) {
						m_workspace.execute("UuserEmail", m_binder);

						// change at local userdata structure for current session
						UserData userData = UserStorage.getUserData(subscribedUsers[k]);
						UserStorage.removeCachedUserData(userData.m_name);
						userData.setProperty("dEmail", email);
						m_service.setUserData(userData);
						m_binder.putLocal("dSubscriptionEmail", email);

						UserData localUserData = UserStorage.getUserData(userData.m_name);
						if (localUserData !=  null) {
							SubjectManager.notifyChanged("userlist");
							localUserData.setProperty("dEmail", email);
						}
					}
				}
				m_workspace.execute(query, m_binder);
			}
		}
	}

	protected String getSubscriptionFieldsValues(String fields) 
		throws ServiceException, DataException {
		int maxLen = 255;
		Vector subFields = StringUtils.parseArray(fields, ',', '^');
		int size = subFields.size();
		Vector v = new IdcVector();
		for (int i = 0; i < size; i++) {
			String temp = (String)subFields.elementAt(i);
			temp = temp.trim();
			if ((temp == null) || (temp.length() == 0)) {
				throw new ServiceException("!csSubscriptionInvalidFieldName");
			}
			String tempField = m_binder.get(temp);
			tempField = tempField.trim();
			if ((tempField == null) || (tempField.length() == 0)) {
				tempField = " ";
			}
			v.addElement(tempField);
		}
			
		String values = StringUtils.createString(v, ',', '^');
		if (values.length() > maxLen) {
			throw new ServiceException("!csSubscriptionTooManyFields");
		}
		return values;
	}

	public void rmaRetrieveScheduledJobHistoryInfo() throws DataException, ServiceException {
		String dSjName = m_binder.getLocal("dSjName");
		String dSjHistoryGuid = m_binder.getLocal("dSjHistoryGUID");
		if (dSjName == null) {
			throw new ServiceException("csRmaErrorJobIdWasNotFoundToRetrieveHistoryInfo");
		}
		DataResultSet jobdrs = new DataResultSet();
		ResultSet rset; 

		if ((dSjHistoryGuid != null) && (dSjHistoryGuid.length() != 0)) {
			rset = m_workspace.createResultSet("QScheduledJobHistoryRma", m_binder);
			jobdrs.copy(rset);			
		} else {
			rset = m_workspace.createResultSet("QallScheduledJobHistoryRma", m_binder);
			jobdrs.copy(rset);			
		}

		// when nothing is returned, fall back to the job history by job name
		if (jobdrs.getNumRows() == 0) {
			rset = m_workspace.createResultSet("QScheduledJobsHistoryBydsjName",m_binder);
			jobdrs = new DataResultSet();
			jobdrs.copy(rset);
		}

		if (jobdrs.getNumRows() == 0) {
			throw new ServiceException("csRmaErrorJobIdWasNotFoundToRetrieveHistoryInfo");
		}

		jobdrs.first();
		Properties props = jobdrs.getCurrentRowProps();
		m_binder.m_localData.putAll(props);
		m_binder.addResultSet("ScheduledJobHistory", jobdrs);
	}

	public void saveScheduledJobOutMessage() throws DataException, ServiceException {
		String dirType = m_binder.getLocal("dirType");
		if (dirType == null) {
			m_binder.putLocal("dirType", "RMA");
			dirType = "RMA";
		}
		String inData = m_binder.getLocal("dInData");
		PluginFilters.filter("getReportDir", m_workspace, m_binder, m_service);
		String reportDir = m_binder.getLocal("reportDir");

		if (dirType.equalsIgnoreCase("RMAFreeze") && 
			((reportDir == null) || reportDir.length() == 0)) {
			reportDir = NorraNoHandler.getRmaFreezeDir();
		} 

		if ((reportDir == null) || (reportDir.length() == 0)) {
			reportDir = NorraNoHandler.getRmaReportDir();
		}

		String reportFilePath = NorraNoHandler.getReportFilePath(inData, reportDir);

		DataBinder tempBinder = new DataBinder();
		ResourceUtils.serializeDataBinder(FileUtils.getParent(reportFilePath),
			FileUtils.getName(reportFilePath), tempBinder, false, false);
		boolean isWrite = true;
		boolean mustExist = true;
		String dOutData = m_binder.getLocal("dOutData");
		if (dOutData == null) {
			dOutData = "";
		}
		tempBinder.putLocal("dOutData", dOutData);
		ResourceUtils.serializeDataBinder(FileUtils.getParent(reportFilePath),
			FileUtils.getName(reportFilePath), tempBinder, isWrite, mustExist);	
	}


	//-----------
	// Launch edit external items child items
	//-----------

	public void editExternalContainedWithinItems() throws ServiceException, 
	DataException {
		String childContianerQuery = "QobjectChildrenForBothContainers";

		String dSource = m_binder.getLocal("dSource");
		if ((dSource == null) || (dSource.length() == 0) || 
			(!dSource.equalsIgnoreCase("Physical"))) {
			return;
		}
		boolean isCheckLastModifiedDate = StringUtils.convertToBool(
			m_binder.getLocal("isCheckLastModifiedDate"), false);
		String dID = m_binder.getLocal("dID");
		editExternalContainedWithinItemsEx(dSource, childContianerQuery, null, dID, isCheckLastModifiedDate);

	}

	Properties m_tblForDoSubServiceOnAllItemsInContainer = new Properties ();
	protected void editExternalContainedWithinItemsEx(String dSource, 
													  String query, 
													  Vector childList, 
													  String dID,
													  boolean isCheckLastModifiedDate)
		throws ServiceException, DataException {
		if (m_tblForDoSubServiceOnAllItemsInContainer.containsKey(dID)) {
			return;
		}

		m_tblForDoSubServiceOnAllItemsInContainer.put(dID, dID);
		String parentID = dID;
		String extdID = null;
		if (childList == null) {
			updateItemsInContainer(dSource, parentID, isCheckLastModifiedDate);
		}

		Properties originalLocalData = (Properties)m_binder.getLocalData().clone();
		ResultSet temp = m_workspace.createResultSet((dSource + query), m_binder);
		DataResultSet childRset = new DataResultSet();
		if (temp == null || temp.isEmpty()) {
			return;
		}
		childRset.copy(temp);
		childRset.first();
		while (childRset.isRowPresent()) {
			extdID = ResultSetUtils.getValue(childRset, "dID");
			if ((extdID != null) && (extdID.length() > 0)) {
				if (childList != null) {
					childList.addElement(extdID);
				}
				m_binder.putLocal("dID",extdID);
				editExternalContainedWithinItemsEx(dSource, query, childList, 
					extdID, isCheckLastModifiedDate);
			}
			childRset.next();
		}
		m_binder.setLocalData(originalLocalData);
	}

	protected void updateItemsInContainer(String dSource, String extdID,
										  boolean isCheckLastModifiedDate) 
		throws ServiceException, DataException {
		Properties oldLocalData = (Properties)m_binder.getLocalData().clone();
		String updateQuery = dSource+"UrecordProcessStateCheckLastModified";
		if (!isCheckLastModifiedDate) {
			updateQuery = dSource+"UrecordProcessState";
		}
		m_binder.putLocal("dID",extdID);
		m_workspace.execute(updateQuery,m_binder);
		m_binder.setLocalData(oldLocalData);
	}


	protected boolean physicalItemsNotObtainable(Workspace ws, DataBinder binder,
										  DataResultSet docInfo, String dSource,
										  String dID, boolean isDispositionAction) 
		throws ServiceException, DataException {
		boolean isNotObtainable = false;
		String rootParentID = ResultSetUtils.getValue(docInfo, "dRootParentID");
		int childStatus = NumberUtils.parseInteger(
			ResultSetUtils.getValue(docInfo, "dChildStatus"), 0);
		boolean hasRootParent = false;
		if ((rootParentID != null) && (rootParentID.length() > 0) &&
			(!rootParentID.equals("-1"))) {
			hasRootParent = true;
			Properties props = new Properties();
			PropParameters arg = new PropParameters(props);
			props.put("dID", rootParentID);
			ResultSet itemRS = ws.createResultSet((dSource + "QexternalDocInfo"), arg);
			DataResultSet itemDRS = new DataResultSet();
			itemDRS.copy(itemRS);
			if (itemDRS.isRowPresent()) {
				childStatus = NumberUtils.parseInteger(
					ResultSetUtils.getValue(itemDRS, "dChildStatus"), 0);
			}
		}
		if ((childStatus & 1) != 0) {
			isNotObtainable = true;
			Report.trace("rma.disposition","The item is not obtainable - Child is Frozen",null);
		}
		if (((childStatus & 2) != 0) & isDispositionAction) {
			isNotObtainable = true;
			Report.trace("rma.disposition","The item is not obtainable - Child is not obtainable.",null);
		}

		if (!isNotObtainable && !hasRootParent) {
			String xIsFrozen = ResultSetUtils.getValue(docInfo, "xDerivedIsFrozen");
			if ((xIsFrozen != null) && (xIsFrozen.equals("1"))) {
				isNotObtainable = true;
				Report.trace("rma.disposition","The item is not obtainable - Item is frozen.",null);
			}

			if (!isNotObtainable & isDispositionAction) {
				String resQuery = "QrequestItemsNotObtainable";
				Properties props = new Properties();
				PropParameters arg = new PropParameters(props);
				props.put("dID", dID);
				ResultSet rset = m_workspace.createResultSet(resQuery, arg);
				if (rset != null) {
					if (!rset.isEmpty()) {
						isNotObtainable = true;
						Report.trace("rma.disposition","The item is not obtainable - The item is in a request (checkedout, overdue, not found).",null);
					}
				}
			}
		}

		return isNotObtainable;
	}

	public void checkAndSetFilterExternalItemsFlag() throws DataException, ServiceException {
		boolean isGlobal = StringUtils.convertToBool(m_binder.getAllowMissing("isGlobalAction"), false);
		if (isGlobal) {
			return;
		}
		String source = m_binder.getActiveAllowMissing("dSource");
		if ((source != null) && (source.length() > 0)) {
			m_service.setConditionVar("OnlyGetItemsFromsOneExternalSource", true);
			m_binder.putLocal("desiredSourceName", source);

		}
	}

	public void checkAndSetOnlyInternalItemsFlag() throws DataException, ServiceException {
		boolean isGlobal = StringUtils.convertToBool(m_binder.getAllowMissing("isGlobalAction"), false);
		if (isGlobal) {
			return;
		}
		
		String source = m_binder.getActiveAllowMissing("dSource");
		if ((source == null) || (source.length() == 0)) {
			m_service.setConditionVar("OnlyGetInternalItems", true);
		}
	}
}
