package norrano;
import commonutils.util.CUCommonUtils;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.PropParameters;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.resource.ResourceUtils;
import zendatra.server.ServiceHandler;
import zendatra.server.jobs.ScheduledJobManager;
import zendatra.server.jobs.ScheduledJobStorage;
import zendatra.server.jobs.ScheduledJobUtils;
import zendatra.shared.SharedObjects;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class RmaProcessingHandler extends ServiceHandler {

  protected RmaCommonHandler m_rmaCommonHandler = null;
  
   /**
  * Create Disposition History Record
  * Query dbase.ContentDispositionsHistory for series of disp
  * If not in db per binder then create disp History record
  * @throws DataException
  * @throws ServiceException
  */
 public void createDispositionHistory()throws DataException, ServiceException
 {  
	   // When an action is pending, no history is written at all.
	   boolean isActionPending = StringUtils.convertToBool(m_binder.getLocal("dIsActionPending"), false);
       if (isActionPending) return;

   		// set initial query parameters
   		boolean isFolder = false;
   		String type = m_currentAction.getParamAt(0);
   		String strSource = m_binder.getLocal("dSource");
   		
   		String query = "QcontentDispositionsHistory";
		String dispCompleteQuery = "QcompletedContentDispositionsHistory";
		String updateQuery = "UcontentDispositionsHistory";
		String insertQuery = "IcontentRetentionSteps.Upgrade";
		String tableName = "ContentRetentionSteps";
   		  		
   		// change query if folder type..
   		if( type.equalsIgnoreCase("folder") ) {
   		  dispCompleteQuery = "QcompletedFolderDispositionsHistory";
   		  query = "QfolderDispositionsHistory";
   		  updateQuery = "UfolderDispositionsHistory";
   		  insertQuery = "IfolderRetentionStep";
   		  isFolder = true;
   		  tableName = "FoldersRetentionSteps";
   		} else if (strSource != null)
		{
	      // For an external source, the table name is read back from the binder after
	      // setTableNameEx has run.
	      m_rmaCommonHandler.setTableNameEx("ContentRetentionSteps", strSource, "RS");
	      tableName = m_binder.getLocal("tableName");
		}
		m_binder.putLocal("tableName", tableName);

		if (!rmaDispHistorySetParameters(m_binder, isFolder))
		  return;
   		
   		// is this disposition complete/already acted upon?
		ResultSet rset = m_workspace.createResultSet(dispCompleteQuery, m_binder);
   		// A disposition that is already complete is never recorded a second time.
   		if(rset != null && rset.isRowPresent()) {
        	return;
   		}
   		
	// update the existing history record by default
   	String exQuery = updateQuery;
	// query to see if there is an istance of a pending disp for this doc
	rset = m_workspace.createResultSet(query, m_binder);
    // No pending history row means a new record is inserted. Otherwise the existing pending row is
    // updated.
    if (rset.isEmpty())
	 // if not then create a new Ennabled Disposition History record
    {
		exQuery = insertQuery;
		String taskID = m_binder.getLocal("dTaskID");
		if (taskID != null && taskID.length()>0)
			m_binder.putLocal("dBatchID", taskID);
      	String actionState = m_binder.getLocal("dActionState");
      	// New history records default to the completed state "C".
      	if (actionState == null)
	  	{
      		actionState = "C";
			m_binder.putLocal("dActionState", "C");
	  	}

		String approvedDate = m_binder.getLocal("dApprovedDate");
		if (approvedDate == null)
	    {
		   approvedDate = "";
		   // Only an approved ("A") action takes the due date as its approved date; other states
		   // get an empty string.
		   if (actionState.equalsIgnoreCase("A"))
		  	approvedDate = m_binder.getLocal("dDueDate");
		   m_binder.putLocal("dApprovedDate", approvedDate);
		}
    }
	 
	 /*
	  * If action be run from metadata update page for example, dDocName isn't defined, (we need dDocName value to get dId)
	  */
	 updateDocID(strSource, type);

	// if query is of insert variety then insert, else update
	m_workspace.execute(exQuery, m_binder);
	
	// if requested, also set the item's process state to 'O'
	boolean needToUpdateProcessState = StringUtils.convertToBool(m_binder.getLocal("NeedToUpdateProcessState"), false);
	if (needToUpdateProcessState)
	{
			// The extra values go into a copy, so the process state, timestamp and segment ID
			// never land in m_binder.
			Properties props = new Properties();
			props.putAll(m_binder.getLocalData());
			props.put("dRmaProcessState", "O");
			props.put("dLastModifiedDate", LocaleUtils.formatODBC(new Date()));

	      	String processStateUpdateQuery = m_binder.getLocal("processStateUpdateQuery");
	      	String segmentUpdateQuery = m_binder.getLocal("segmentUpdateQuery");
	      	// Both query names come from the binder. Nothing runs without processStateUpdateQuery.
	      	// When present, the segment query runs first, with the same segment ID.
	      	if (processStateUpdateQuery != null) {
	      	        props.put("dRmaSegmentID",RecordsProcessingUtils.getRandomRmaSegmentID());
         	        PropParameters propParams =  new PropParameters(props);

		    		if (segmentUpdateQuery != null)
		        		m_workspace.execute(segmentUpdateQuery, propParams);
		            m_workspace.execute(processStateUpdateQuery, propParams);
	    	}
	}
 }
 
 	public void updateDocID(String source, String type) throws DataException, ServiceException {
		if( !type.equalsIgnoreCase("folder") ) {
			String revLabel = m_binder.getLocal("dRevLabel");
			String query = "QdocInfoByRevLabel";
			
			// An external source uses a source-prefixed item query. Without a revision label the
			// item is looked up by name; with one, by the label.
			if (source != null && source.length() > 0)
		    	query = source + "QexternalItemByName";
			else if (revLabel == null || revLabel.length() == 0) 
		    	query = "QdocNameMeta";
			
			String docName = m_binder.getLocal("dDocName");
			// Falls back to dObjectID when dDocName is missing or empty.
			if (docName == null || docName.length() == 0) {
		    	docName = m_binder.getLocal("dObjectID");
			}
			m_binder.putLocal("dDocName", docName);
			
			// get dId for Content's dDocName
			ResultSet docInfoSet = m_workspace.createResultSet(query, m_binder);
			if (source != null && source.length() > 0) {
		    	// External items take their revision number from dDepth. Both branches default to
		    	// "1" when the value is empty.
		    	String depth = ResultSetUtils.getValue(docInfoSet, "dDepth");
		    	if (depth == null || depth.length() == 0)
					depth = "1";
		    	m_binder.putLocal("dRevisionID", depth);
			} else {
		    	String revID = ResultSetUtils.getValue(docInfoSet, "dRevisionID");
		    	if (revID == null || revID.length() == 0 )
					revID = "1";
		    	m_binder.putLocal("dRevisionID", revID);
			}
		
			// If the lookup found no row, dID may be stored as null.
			String dID = ResultSetUtils.getValue(docInfoSet, "dID");
			m_binder.putLocal("dID", dID);
		}
	}
	
 /** Edits the folder's freeze reasons map when the folder is frozen */
  public void editFreezeReasonsMap() throws DataException, ServiceException {
    boolean isFrozen = StringUtils.convertToBool(m_binder.getAllowMissing("dIsFrozen"), false);
    if( isFrozen ) {
      String source = null;
      String objectID = m_binder.getLocal("dFolderID");
      String freezeID = m_binder.getLocal("dFreezeID");
      String freezeReason = m_binder.getLocal("dFreezeReason");
      RecordsProcessingUtils.editFreezeReasonsMap("folder", objectID, "0", "0", freezeID, freezeReason, source, m_workspace, true);
    }
  }
  
  /** Updates subscription of users/aliases to screening reports scheduled job */
  public void updateScreeningReportsSubscription() throws DataException, ServiceException {
    
    String selectedJobListName = m_currentAction.getParamAt(0);
    String usersToSubscribeName = m_currentAction.getParamAt(1);
    String aliasesToSubscribeName = m_currentAction.getParamAt(2);
    
    String selectedJobList = m_binder.getLocal(selectedJobListName);
    String usersToSubscribe = m_binder.getLocal(usersToSubscribeName);
    String aliasesToSubscribe = m_binder.getLocal(aliasesToSubscribeName);
    String editSubscriptionStr = m_binder.getLocal("editSubscription");
    boolean editSubscription = (editSubscriptionStr != null) ? StringUtils.convertToBool(editSubscriptionStr, false) : false;
    
    // Job names are comma separated, and duplicates are dropped so each job is updated once.
    ArrayList selectedDocIds = RecordsProcessingUtils.removeDuplicates(selectedJobList.split(","));
    String pageTitle = "";
    for(int k=0; k < selectedDocIds.size(); k++ ) {
      DataBinder binder = new DataBinder();
      // dSjName is written into m_binder for the query and keeps the last job name after the loop.
      m_binder.putLocal("dSjName", selectedDocIds.get(k).toString());
      ResultSet rset = m_workspace.createResultSet("QscheduledJob", m_binder);
      // Job names with no scheduled job row are skipped without error.
      if( !rset.isEmpty() ) {
        ScheduledJobStorage jStorage = ScheduledJobManager.getStorage(m_workspace);
        String dir = jStorage.getActiveDir();
        
        DataResultSet drset = new DataResultSet();
        drset.copy(rset);
        drset.first();
        Map jobInfo = drset.getCurrentRowMap();
       
        String id = ScheduledJobUtils.getId(jobInfo);
        binder = ResourceUtils.readDataBinder(dir, id + ".hda");
        String currentUsersToSubscribe = binder.getLocal(usersToSubscribeName);
        String currentAliasesToSubscribe = binder.getLocal(aliasesToSubscribeName);
        // Later puts win: the stored job file is overridden by the job's table row, and both are
        // overridden by the request's local data.
        binder.m_localData.putAll(jobInfo);
        Map updatedData = (Map) m_binder.getLocalData().clone();
        binder.m_localData.putAll(updatedData);
       
        // users subscription
        if( usersToSubscribe != null ) {
          if( !editSubscription ){      
            if(currentUsersToSubscribe != null) {
              // Parenthesised text is stripped before merging, so "jdoe (John Doe),asmith" becomes
              // "jdoe ,asmith". In edit mode the new list replaces the stored one instead of being
              // merged with it.
              currentUsersToSubscribe = currentUsersToSubscribe.replaceAll("\\([^\\)]*\\)", ""); // remove string inside '()'
              ArrayList mergedUsers = new ArrayList();
              mergedUsers.add(currentUsersToSubscribe);
              mergedUsers.add(usersToSubscribe);
              // usersToSubscribe is reassigned to the merged list, so the merge from one job
              // carries into the next job in the loop and into the page title below.
              usersToSubscribe = RecordsProcessingUtils.mergeCommaSeparatedLists(mergedUsers);
            }
          }
          binder.putLocal(usersToSubscribeName, usersToSubscribe);
        }
        
        // aliases subscription
        if( aliasesToSubscribe != null ) {
          if( !editSubscription ){      
            if(currentAliasesToSubscribe != null) {
              currentAliasesToSubscribe = currentAliasesToSubscribe.replaceAll("\\([^\\)]*\\)", ""); // remove string inside '()'
              ArrayList mergedUsers = new ArrayList();
              mergedUsers.add(currentAliasesToSubscribe);
              mergedUsers.add(aliasesToSubscribe);
              aliasesToSubscribe = RecordsProcessingUtils.mergeCommaSeparatedLists(mergedUsers);
            }
          }
          binder.putLocal(aliasesToSubscribeName, aliasesToSubscribe);
        }
        
        Date date = new Date();
        String updateTime = LocaleResources.m_odbcFormat.format(date, null);
        binder.putLocal("dSjUpdateTs", updateTime);
        binder.putLocal("dIsSubscribed", "1");
        // The request's idcToken was copied in with the local data; it is removed so that it is
        // not stored with the job.
        binder.removeLocal("idcToken");
        
        jStorage.updateTask(binder, null, m_workspace, m_service);
      }
    }
    
    // The cleared message appears only in edit mode, when both final lists are empty.
    boolean subscriptionCleared = true;
    if (usersToSubscribe != null && usersToSubscribe.length() > 0) {
      pageTitle = LocaleResources.getString("wwRmaUserHaveBeenSubscribedToScreeningReports", m_service, usersToSubscribe);
      subscriptionCleared = false;
    }
    if (aliasesToSubscribe != null && aliasesToSubscribe.length() > 0) {
      pageTitle += LocaleResources.getString("wwRmaAliasHaveBeenSubscribedToScreeningReports", m_service, aliasesToSubscribe);
      subscriptionCleared = false;
    }
    if( editSubscription && subscriptionCleared ) {
      pageTitle += LocaleResources.getString("wwRmaSubscriptionCleared", m_service);
    }
    m_binder.putLocal("PageTitle", pageTitle);
  }
  
  /** Generalized wrapper to partial update a scheduled job from parameters */
  public void partialUpdateScheduledJob() throws DataException, ServiceException {
    String resultSetName = m_currentAction.getParamAt(0);
    
    ScheduledJobStorage jStorage = ScheduledJobManager.getStorage(m_workspace);
    String dir = jStorage.getActiveDir();
    
    String id = "";
    ResultSet rset = m_binder.getResultSet(resultSetName);
    Map updatedData = (Map) m_binder.getLocalData().clone();
    // When the named result set has a row, its job ID is used, and its columns override the
    // request data.
    if( rset.isRowPresent() ) {
      DataResultSet drset = new DataResultSet();
      drset.copy(rset);
      drset.first();
      Map jobInfo = drset.getCurrentRowMap();
      if( jobInfo!=null ){
        id = ScheduledJobUtils.getId(jobInfo);
        updatedData.putAll(jobInfo);
      }
    }
    if( id==null || id.length() == 0 ) {
      id = ScheduledJobUtils.getId(updatedData);
    }
    // Only a null ID throws. Note that an empty ID does not.
    if (id == null) throw new ServiceException("No Job Id(dTaskId or dSjName) found");
    DataBinder binder = ResourceUtils.readDataBinder(dir, id + ".hda");
    // Request values and row values override what the stored job file holds.
    binder.m_localData.putAll(updatedData);
    
    String dPeriod = m_binder.getAllowMissing("dPeriod");
    String dPeriodUnits = m_binder.getAllowMissing("dPeriodUnits");
    String jobDesc = m_binder.getLocal("dTaskName");
    String dIsRecurring = m_binder.getAllowMissing("dIsRecurring");
    String dIsImmediate = m_binder.getAllowMissing("dIsImmediate");
    
    setRecurringJobType(binder, dIsRecurring);
    setRmaScheduledJobPriority(binder, dIsImmediate, null);
    
    // This must follow setRecurringJobType, because the interval depends on the dSjType it sets.
    String interval = RecordsProcessingUtils.getScheduledJobInterval(dPeriod, dPeriodUnits, isRecurringRmaJob(binder));
    binder.putLocal("dSjInterval", interval);
    setRmaJobQueueType(binder, interval);
    
    Date date = new Date();
    String updateTime = LocaleResources.m_odbcFormat.format(date, null);
    // All job timestamps are set from the same instant, and the job is reset to state "I" with no
    // progress.
    CUCommonUtils.formatDateDatabase(binder, "dSjCreateTs", date, m_service);
    CUCommonUtils.formatDateDatabase(binder, "dRequestedDate", date, m_service);
    CUCommonUtils.formatDateDatabase(binder, "dSjLastProcessedTs", date, m_service);
    CUCommonUtils.formatDateDatabase(binder, "dSjUpdateTs", date, m_service);
    CUCommonUtils.formatDateDatabase(binder, "dSjStartToken", date, m_service);
    
    if ((jobDesc != null) && (jobDesc.length() > 0)) {
      binder.putLocal("dSjDescription", jobDesc);
    }
    
    binder.putLocal("dSjState", "I");
    binder.putLocal("dSjProgress", "");
    
    String dSjExceptionParent = binder.getLocal("dSjExceptionParent");
    if (dSjExceptionParent == null || dSjExceptionParent.length() == 0) {
      binder.putLocal("dSjExceptionParent", "");
    }
    
    boolean dIsSubscribed = StringUtils.convertToBool(binder.getAllowMissing("dIsSubscribed"), false);
    // A subscribed job always includes its requesting user among the subscribers.
    if (dIsSubscribed) {
      String dRequestedUser = binder.getAllowMissing("dRequestedUser");
      String usersToSubscribe = binder.getAllowMissing("usersToSubscribe");
      if( usersToSubscribe != null ) {
        ArrayList mergedUsers = new ArrayList();
        mergedUsers.add(dRequestedUser);
        mergedUsers.add(usersToSubscribe);
        usersToSubscribe = RecordsProcessingUtils.mergeCommaSeparatedLists(mergedUsers);
      } else {
        usersToSubscribe = dRequestedUser;
      }
      binder.putLocal("usersToSubscribe", usersToSubscribe);
    }
    // The final dSjUpdateTs is the ODBC-formatted string, replacing the value set above.
    binder.putLocal("dSjUpdateTs", updateTime);
    jStorage.updateTask(binder, null, m_workspace, m_service);
  }
  
  public void setRmaJobQueueType(DataBinder binder, String interval) {
    // Long intervals use queue "L"; everything else uses "S".
    if( RecordsProcessingUtils.isRmaScheduledJobLong(interval) ) {
      binder.putLocal("dSjQueueType", "L");
    } else {
      binder.putLocal("dSjQueueType", "S");
    }
  
  }
  
  public void setRmaScheduledJobPriority(DataBinder binder, String dIsImmediate, String priority) {
    // An immediate job gets priority "1". A non-immediate flag leaves any existing priority in
    // place, and "10" (or the given priority) is used only when none is set.
    if( (dIsImmediate != null) ? dIsImmediate.length() > 0 : false) {
      boolean isImmediate = StringUtils.convertToBool(dIsImmediate, false);
      if( isImmediate ) {
        binder.putLocal("dSjPriority", "1");
      }
    } 
    String dSjPriority = binder.getLocal("dSjPriority");
    if( dSjPriority == null || dSjPriority.length() == 0 ) {
      if( priority == null ) {
        priority = "10";
      }
      binder.putLocal("dSjPriority", priority);
    }
  }
  
  public void setRecurringJobType(DataBinder binder, String dIsRecurring) {
    // A missing or empty flag leaves dSjType unchanged.
    if( ((dIsRecurring != null) && (dIsRecurring.length() > 0)) ) {
      boolean isRecurring = StringUtils.convertToBool(dIsRecurring, false);
      if( isRecurring ) {
        binder.putLocal("dSjType", "R");
      } else {
        binder.putLocal("dSjType", "O");
      }
    }
  }
  
  public boolean isRecurringRmaJob(DataBinder binder) {
    String dSjType = binder.getLocal("dSjType");
    // Only the exact value "R" counts as recurring.
    if( dSjType != null && dSjType.equals("R") ) {
      return true;
    }
    return false;
  }
  
  /** Adds the scheduled job for an RMA task, or updates it if it already exists */
  public void multipleRmaJobScheduled() throws DataException, ServiceException {
    // This works on a copy of the request data so that m_binder itself is not modified.
    Properties originalProperties = (Properties) m_binder.getLocalData().clone();
    DataBinder binder = new DataBinder();
    binder.setLocalData(originalProperties);
    
    // The job name is dExtraParameter, falling back to dTaskID. Any non-empty dDispositionID
    // forces dTaskID.
    String jobName = m_binder.getAllowMissing("dExtraParameter");
    if( jobName == null || jobName.equals("") ) {
      jobName = m_binder.getAllowMissing("dTaskID");
    }
    String dispositionID = m_binder.getAllowMissing("dDispositionID");
    if( dispositionID != null && !dispositionID.equals("") ) {
      jobName = m_binder.getAllowMissing("dTaskID");
    }
    String dTaskType = m_binder.getLocal("dTaskType");
    String jobDesc = m_binder.getLocal("dTaskName");
    
    ScheduledJobStorage jStorage = ScheduledJobManager.getStorage(m_workspace);
    boolean isExists = false;
    binder.putLocal("dSjName", jobName);
    // The existence check decides between updateTask and addTask further down.
    ResultSet rset = m_workspace.createResultSet("QscheduledJob", binder);
    if( !rset.isEmpty() ) {
      isExists = true;
    }
    
    String dTaskName = m_binder.getLocal("dTaskName");
    String dExtraParameter = m_binder.getLocal("dExtraParameter");
    String dInData = m_binder.getLocal("dInData");
    String dRequestedDate = m_binder.getLocal("dRequestedDate");
    String dRequestedUser = m_binder.getLocal("dRequestedUser");
    String dStatus = m_binder.getLocal("dStatus");
    String dIsRecurring = m_binder.getAllowMissing("dIsRecurring");
    String dIsImmediate = m_binder.getAllowMissing("dIsImmediate");
    String dPeriod = m_binder.getAllowMissing("dPeriod");
    String dPeriodUnits = m_binder.getAllowMissing("dPeriodUnits");
    String dIsSubscribed = m_binder.getAllowMissing("dIsSubscribed");
    // Missing values are stored as empty strings rather than being left out.
    if( dIsRecurring == null ) {
      dIsRecurring = "";
    }
    if( dIsImmediate == null ) {
      dIsImmediate = "";
    }
    if( dPeriod == null ) {
      dPeriod = "";
    }
    if( dPeriodUnits == null ) {
      dPeriodUnits = "";
    }
    
    // convert the requested date to ODBC format
    String beginTime = dRequestedDate;
    // The requested date is parsed in the binder's date format and converted to ODBC format. A
    // parse failure becomes a ServiceException.
    if( beginTime != null && beginTime.length() > 0 ) {
      try {
        Date date = m_binder.m_blDateFormat.parseDate(beginTime, null, null);
        beginTime = LocaleResources.m_odbcFormat.format(date, null);
      } catch (Exception e) {
        throw new ServiceException(e);
      }
    }
    
    // When the map table is missing or empty, no job is added or updated and no error is raised.
    DataResultSet tsMap = SharedObjects.getTable("ScheduleTaskTypeServiceScriptMap");
    if( tsMap != null && !tsMap.isEmpty() ) {
      // Column 0 holds the task type and column 1 the service script. A task type without a script
      // fails.
      Vector v = tsMap.findRow(0, dTaskType);
      String script = null;
      if( v != null ) {
        script = (String) v.elementAt(1);
      }
      if( script == null ) {
        throw new ServiceException(LocaleUtils.encodeMessage("csRmaServiceScriptNotSpecifiedForTaskType", null, dTaskType));
      }
      binder.putLocal("dSjDescription", jobDesc);
      binder.putLocal("dSjCategory", dTaskType);
      binder.putLocal("dSjInitUser", dRequestedUser);
      binder.putLocal("sjActivationScript", "<$include rma_scheduled_job_script$>");
      binder.putLocal("dSjExceptionParent", "");
      binder.putLocal("sjCommand", script);
      
      // Each Preset flag keeps the value already in the copied request data instead of recomputing
      // it.
      if( !StringUtils.convertToBool(m_binder.getLocal("UsePresetJobRecurringType"), false) ) {
        setRecurringJobType(binder, dIsRecurring);
      }
      if( !StringUtils.convertToBool(m_binder.getLocal("UsePresetJobPriority"), false) ) {
        setRmaScheduledJobPriority(binder, dIsImmediate, null);
      }
      // The interval is computed after the recurring type because isRecurringRmaJob reads dSjType.
      if( !StringUtils.convertToBool(m_binder.getLocal("UsePresetJobInterval"), false) ) {
        String interval = RecordsProcessingUtils.getScheduledJobInterval(dPeriod, dPeriodUnits, isRecurringRmaJob(binder));
        binder.putLocal("dSjInterval", interval);
        setRmaJobQueueType(binder, interval);
      }
      
      boolean isSubscribed = StringUtils.convertToBool(dIsSubscribed, false);
      if( isSubscribed ) {
        binder.putLocal("usersToSubscribe", dRequestedUser);
      }
      
      binder.putLocal("dTaskType", dTaskType);
      binder.putLocal("dTaskName", dTaskName);
      if( dExtraParameter != null ) {
        binder.putLocal("dExtraParameter", dExtraParameter);
      }
      if( dInData != null ) {
        binder.putLocal("dInData", dInData);
      }
      binder.putLocal("dRequestedDate", dRequestedDate);
      binder.putLocal("rmJobBeginTime", beginTime);
      binder.putLocal("dSjStartToken", beginTime);
      binder.putLocal("dSjState", "I");
      binder.putLocal("dSjCreateTs", beginTime);
      binder.putLocal("dRequestedUser", dRequestedUser);
      if( dStatus != null ) {
        binder.putLocal("dStatus", dStatus);
      }
      binder.putLocal("dIsRecurring", dIsRecurring);
      binder.putLocal("dIsImmediate", dIsImmediate);
      binder.putLocal("dPeriod", dPeriod);
      binder.putLocal("dPeriodUnits", dPeriodUnits);
      binder.putLocal("dSjProgress", "");
      
      if( isExists ) {
        jStorage.updateTask(binder, null, m_workspace, m_service);
      } else {
        jStorage.addTask(binder, m_workspace, m_service);
      }
      return;
    }
  }
  
}
