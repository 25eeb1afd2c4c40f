package norrano;
import commonutils.util.CUCommonUtils;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.PropParameters;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.server.ServiceHandler;
import zendatra.server.SubjectManager;
import zendatra.shared.SharedObjects;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

public class RmaProcessingHandler extends ServiceHandler
{
  protected RmaAccessSecurityHandler m_rmaSecurityHandler = null;
  protected NorraNoHandler m_rmaHandler = null;
  protected RmaCommonHandler m_rmaCommonHandler = null;
  
  /**
   * @service Marks revisions dirty.
   * @throws DataException
   * @throws ServiceException
   */
  public void markAllRevisionsDirty()
		throws DataException, ServiceException
  {
 	String resultsetName = m_currentAction.getParamAt(0);
 	
 	if(resultsetName != null && resultsetName.length() > 0)
 	{
 	  ResultSet resultset = m_binder.getResultSet(resultsetName);
 	  if (null == resultset)
 	  {
 	    // A missing result set makes this a no-op.
 	    return;
 	  }
 	  
 	  DataResultSet newResultSet = new DataResultSet();
 	  newResultSet.copy(resultset);
 	  
 	  boolean isRecord = StringUtils.convertToBool(ResultSetUtils.getValue(newResultSet, 
 	      "xIsRecord"), false);
 	  // Records are left untouched, and only non-record items are marked.
 	  if(isRecord)
 	  {
 		return;
 	  }
 	  
 	  String dDocName = ResultSetUtils.getValue(newResultSet, "dDocName");
 
 	  String currentTime = LocaleUtils.formatODBC(new Date());
 	  Properties queryProps = new Properties();
 	  queryProps.put("dDocName", dDocName);
 	  queryProps.put("dRmaProcessState", "O");
 	  queryProps.put("dLastModifiedDate", currentTime);
 	  // Each call assigns a fresh random segment ID. The same parameters feed both updates.
 	  queryProps.put("dRmaSegmentID", RecordsProcessingUtils.getRandomRmaSegmentID());
 
 	  PropParameters args = new PropParameters(queryProps);
 	  m_workspace.execute("UrecordSegmentIDbyDocName", args);		
 	  m_workspace.execute("UrecordProcessStateByDocName", args);
 	}
  }
  
  /**
   * @service Processes scheduled freeze.
   * @throws ServiceException
   * @throws DataException
   */
  public void processScheduledFreeze() 
		  throws ServiceException, DataException
  {
	boolean isManual = false;
    // This is set before any freeze command runs, so each of them sees it.
    m_binder.putLocal("DoNotThrowException", "1");
	    
	if (m_currentAction.getNumParams() > 0 
			&& m_currentAction.getParamAt(0).equalsIgnoreCase("isManual"))
	{
		isManual	= true;
	}
		
	try
	{
	  boolean isScheduledFreezeInclusion = StringUtils.convertToBool(m_binder
			  .getAllowMissing("isScheduledFreezeInclusion"), false);
	    StringUtils.convertToBool(m_binder
	    		.getAllowMissing("isScheduleFreezeInternal"), false);
	    boolean isScheduleFreezeExternal = StringUtils.convertToBool(m_binder
	    		.getAllowMissing("isScheduleFreezeExternal"), false);
	  String reportTemplate = m_binder.getAllowMissing("rpReportTemplate");
	  
	    // Only one branch runs: inclusion wins over external, and anything else runs the scheduled
	    // internal freeze.
	    if(isScheduledFreezeInclusion)
	    {
	    	m_binder.putLocal("dIsFreezeInclusion", "0");
	        RecordsProcessingUtils.runCommand(m_service, m_binder
					, "FREEZE_SEARCH_RESULTS");
	        
	        /* Apply internal report template to the freeze results */
	        m_binder.putLocal("rpReportType", "InternalContent");
		    // The default template applies only when the request named none.
		    if(reportTemplate == null || reportTemplate.length() <= 0)
		    {
		    	m_binder.putLocal("rpReportTemplate", 
		    			SharedObjects.getEnvironmentValue("rpDefaultInternalReportTemplate"));
		    }
	    }
	    else if(isScheduleFreezeExternal)
	    {
	    	RecordsProcessingUtils.runCommand(m_service
	    			, m_binder, "FREEZE_SCHEDULED_FREEZE_EXTERNAL_SEARCH_RESULTS");

	    	m_binder.putLocal("rpReportType", "Physical");

	    	// The external items are renamed to SearchResults so the report step reads them under
	    	// the same name as the other branches.
	    	RecordsProcessingUtils.renameResultSet(m_binder, "EXTERNAL_ITEMS", "SearchResults");
	    	if(reportTemplate == null || reportTemplate.length() <= 0)
	    	{
			    m_binder.putLocal("rpReportTemplate", 
			    		SharedObjects.getEnvironmentValue("rpDefaultExternalReportTemplate"));
	    	}
	    }
	    else
	    {
	        RecordsProcessingUtils.runCommand(m_service, m_binder
					, "FREEZE_SCHEDULED_FREEZE_SEARCH_RESULTS");
	    
	        /* Apply internal report template to results of scheduled freeze internal command*/
		    m_binder.putLocal("rpReportType", "InternalContent");
		    if(reportTemplate == null || reportTemplate.length() <= 0)
		    {
		    	m_binder.putLocal("rpReportTemplate",
		    			SharedObjects.getEnvironmentValue("rpDefaultInternalReportTemplate"));
		    }
		  }
	    
	    boolean RunFreezeSearchResultsReport = SharedObjects.getEnvValueAsBoolean("RunFreezeSearchResultsReport", false);
	    if (RunFreezeSearchResultsReport)
	    {
	        RecordsProcessingUtils.runCommand(m_service, m_binder, "RUN_SCHEDULED_FREEZE_REPORT");
	    }
	    
	    // Only manual runs report completion through the binder.
	    if(isManual)
	    {
	    	m_binder.putLocal("isCompleted", "1");
	    	m_binder.putLocal("isProcessing", "0");
	    }

        // A ServiceException from this check is handled by the catch below like any other. The
        // limit defaults to 10.
        CUCommonUtils.cuExceptionNumErrorExceededLimitInService(m_service
        		, SharedObjects.getEnvironmentInt(
        		"MaximumErrorsToMarkScheduledJobFailed", 10));
	}
	catch(ServiceException e)
	{
		String localizedMsg = LocaleResources.localizeMessage(
		  e.getMessage(), m_service);
		SystemUtils.err(e, localizedMsg);

		String msg = CUCommonUtils.getAllExceptionMessages(e, 3);
		// dOutData holds "StatusCode=-1" and the message on separate lines.
		m_binder.putLocal("dOutData", "StatusCode=-1\nStatusMessage=" + msg);
		m_binder.putLocal("isCompleted", "0");
		m_binder.putLocal("isProcessing", "0");

		// A manual run swallows the error and leaves the status in dOutData. A scheduled run saves
		// the job message and rethrows, so the job is seen as failed.
		if(!isManual)
		{
			saveScheduledJobOutMessage();

		    throw new ServiceException(msg);
		}
	}
  }
  
  /**
   * @service Notifies disposition approval.
   */
  public void notifyDispositionApproval()
  {
    // Subscribers are notified only when the condition variable is true.
    if (m_service.isConditionVarTrue("NotifyDispositionApproval"))
    {
      SubjectManager.notifyChanged("dispositionapproval");
    }
  }
  
  public DataResultSet sortParallelDispositionActions(
      DataResultSet sortedTopDispActions, DataResultSet allDispositionRules)
      	throws ServiceException, DataException
  {
    DataResultSet sortedDispActions = new DataResultSet();
    sortedDispActions.copyFieldInfo(allDispositionRules);
    String dispID;
    
    for(sortedTopDispActions.first(); sortedTopDispActions.isRowPresent();
          sortedTopDispActions.next())
    {
      dispID = sortedTopDispActions.getStringValueByName(
          "dDispositionID");
     
      // The matching row only decides whether a chain is walked for this top action; the walk
      // itself reads from allDispositionRules' current row.
      Vector row = allDispositionRules.findRow(0,
          dispID);
      
      if(row != null)
      {
        String previousID = "";
        String currentDispID;
        
        // Follow the chain of actions that each point to the previous one
        while(allDispositionRules.isRowPresent())
        {
          currentDispID = allDispositionRules.getStringValueByName(
              "dPreviousID");
          if(!currentDispID.equalsIgnoreCase(previousID))
          {
            break;
          }
          previousID = allDispositionRules.getStringValueByName(
              "dDispositionID");
          sortedDispActions.addRow(allDispositionRules.getCurrentRowValues());
          allDispositionRules.next();
        }
      }
    }
    
    return sortedDispActions;
  }
  
  /**
   * Gets user and admin vital record pending vital list.
   *
   * @throws ServiceException
   * @throws DataException
   */
  public void rmaGetPendingVitalListContents()
                      throws ServiceException, DataException
  {
	// The first parameter names the result set to fill, and without it nothing happens.
	if (m_currentAction.getNumParams() > 0)
	{
	  rmaGetVitalAndDispositionListContentsEx(true); // IS vital
	}
  }
  
  /**
   * Gets admin or user disposition listing content.
   *
   * @throws DataException
   * @throws ServiceException
   */
  public void rmaGetDispositionListContents()
                      throws DataException, ServiceException
  {
	if (m_currentAction.getNumParams() > 0)
	{
	  rmaGetVitalAndDispositionListContentsEx(false);
	}
  }
  
  private void rmaGetVitalAndDispositionListContentsEx
                    (boolean isVital)
                      throws DataException, ServiceException
  {
	boolean showCopyItems = StringUtils.convertToBool(m_binder
				.getAllowMissing("showCopyItems"), false);
	boolean showCopyItemsOnly = StringUtils.convertToBool(m_binder
				.getAllowMissing("showCopyItemsOnly"), false);
	
	String sourceFilter = m_binder.getAllowMissing("dSource");
	String internalString = SharedObjects.getEnvironmentValue("IDC_Name");
	boolean isSourceFiltered = false;
	  
	if(sourceFilter != null && sourceFilter.length() > 0)
	{
	  isSourceFiltered = true;
	}
	  
	String rsetName = m_currentAction.getParamAt(0);
	
	m_rmaCommonHandler.createResultSetFromDataSource(); // Internal
	// This relies on the internal query having stored its rows under the result set named by the
	// first parameter.
	DataResultSet contentRS = (DataResultSet) m_binder.getResultSet(rsetName);
	boolean isInternalVital = false;
	
	// Source columns are added only when rows exist, and every row gets the internal name as both
	// its value and its display value.
	if(!contentRS.isEmpty())
	{
	  FieldInfo field = new FieldInfo();
	  field.m_name = "DCONTENTSOURCE";
	  field.m_type = 6;
	  Vector finfo = new Vector();
	  finfo.add(field);
	  
	  FieldInfo field2 = new FieldInfo();
	  field2.m_name = "DCONTENTSOURCEDISP";
	  field2.m_type = 6;
	  finfo.add(field2);
	  contentRS.mergeFieldsWithFlags(finfo, 3);
      int index = contentRS.getFieldInfoIndex("DCONTENTSOURCE");
      int index_disp = contentRS.getFieldInfoIndex("DCONTENTSOURCEDISP");
      contentRS.fillField(index, internalString);
      contentRS.fillField(index_disp, internalString);
      
      // Fill in "Vital Reviewer" field
      if(isVital)
      {
       	isInternalVital = true;
       	if(showCopyItems || showCopyItemsOnly)
        {
          rmaFillInVitalReviewer(contentRS, null);
        }
      }
	}
	  
	// Internal rows are dropped when only copy items are wanted, or when a source filter names
	// something other than this server's IDC_Name.
	if(showCopyItemsOnly)
	{
	  contentRS.removeAll();
	}
	else if(isSourceFiltered && !sourceFilter.equals(internalString))
	{
	  contentRS.removeAll();
	}
			  
	DataResultSet sourceRS = null;
	String sourceSetName = null;
			  
	// A second parameter names the source table in the binder. Otherwise the shared ExternalSource
	// table is used.
	if(m_currentAction.getNumParams() > 1)
	{
	  sourceSetName = m_currentAction.getParamAt(1);
	  sourceRS = (DataResultSet)m_binder.getResultSet(sourceSetName);
	}
	else
	{
	  sourceRS = SharedObjects.getTable("ExternalSource");
	}
	  	  	  	  
	if(sourceRS != null)
	{
	  String sourceName;
	  
	  DataResultSet tempRS;
	  FieldInfo field;
	  Vector finfo;
	  
	  for(sourceRS.first(); sourceRS.isRowPresent(); 
	  			sourceRS.next())
	  {
	    sourceName = sourceRS.getStringValueByName("sourceName");
	      
	    // With a filter set, only the matching source is queried. Without one, every source is.
	    if(isSourceFiltered && isSourceFiltered && sourceFilter.equals(sourceName))
	    {
	      ;
	    }
	    else if(isSourceFiltered)
	    {
	      continue;
	    }
	      
	    m_binder.putLocal("sourceName", sourceName);
	    m_rmaCommonHandler.setTableNameEx("ContentRetentionSteps", 
	          sourceName, "RS");
	    if(isVital)
	    {
		   // For vital lists each source is queried through its own user vital review data source.
		   m_binder.putLocal("dataSource", sourceName + "UserVitalReviewRecords");			
	    }

	    m_rmaCommonHandler.createResultSetFromDataSource(); // External
	    tempRS = (DataResultSet)m_binder.getResultSet(rsetName);
		    
	    // External rows get reviewers only when showCopyItems is set. Internal rows above also get
	    // them with showCopyItemsOnly.
	    if (showCopyItems && isVital)
	    {
	      rmaFillInVitalReviewer(tempRS, sourceName);
	    }

	    if(!tempRS.isEmpty())
	    {
	      field = new FieldInfo();
	      field.m_name = "DCONTENTSOURCE";
	      field.m_type = 6;
	      finfo = new Vector();
	      finfo.add(field);

	      FieldInfo field2 = new FieldInfo();
	      field2.m_name = "DCONTENTSOURCEDISP";
	      field2.m_type = 6;
	      finfo.add(field2);
      	  tempRS.mergeFieldsWithFlags(finfo, 3);
	      int index = tempRS.getFieldInfoIndex("DCONTENTSOURCE");
          int index_disp = tempRS.getFieldInfoIndex("DCONTENTSOURCEDISP");
          tempRS.fillField(index, sourceName);
          tempRS.fillField(index_disp, sourceName);
	    }

	    // Each side first takes the other's columns, so both sets carry the same fields before the
	    // external rows are merged into contentRS.
	    contentRS.mergeFields(tempRS);
	    tempRS.mergeFields(contentRS);
	    contentRS.merge(null, tempRS, false);
	  }
	}
			  
	// This is set only for vital lists whose internal query returned rows. The internal name is
	// then added to the source list and republished under sourceSetName.
	if(isInternalVital)
	{
	  Vector row = new Vector();
	  row.add(internalString);
	  sourceRS.addRow(row);

	  m_binder.addResultSet(sourceSetName, sourceRS);

	  m_rmaHandler.rmaGetObjectItemContentsUrl(contentRS);
	}
		
	// Get access privileges
	m_rmaSecurityHandler.rmaGetAccessPrivilegesOnChildEntriesEx(contentRS, 
		  false, true, false); 
	  	  	  	  
	m_binder.addResultSet(rsetName, contentRS);
  }
  
  private void rmaFillInVitalReviewer(DataResultSet drs, String sourceName)
			throws DataException, ServiceException
  {
    // A null source means internal content, so the query name is just "QpendingVitalUser".
    // External sources prefix their name.
    if(sourceName == null)
    {
      sourceName = "";
    }
    
    int index = drs.getFieldInfoIndex("dVitalReviewer");
    
    // The reviewer column is added only when missing, so repeat calls don't duplicate it.
    if(index == -1)
    {
      FieldInfo field = new FieldInfo();
	  field.m_name = "dVitalReviewer";
	  field.m_type = 6;
	  Vector finfo = new Vector();
	  finfo.add(field);
	  drs.mergeFieldsWithFlags(finfo, 
				3);
	  
	  index = drs.getFieldInfoIndex("dVitalReviewer");
    }
    
    String objId, reviewer;
    DataBinder db = new DataBinder();
    db.putLocal("dObjectType", "record");
    
    for (drs.first(); drs.isRowPresent(); drs.next())
    {
      objId = drs.getStringValueByName("dDocName");
      db.putLocal("dObjectID", objId);
      
      ResultSet rset = m_workspace.createResultSet(sourceName 
    		  + "QpendingVitalUser", db);
      
      // Only the first match is used. Rows with no match keep their current reviewer value.
      if(rset.first())
      {
    	reviewer = rset.getStringValueByName(
	    		"dVitalReviewer");
    	drs.setCurrentValue(index, reviewer);
      }
    }
  }
  
  /**
   * @service External vital and disposition event copy list.
   * @throws DataException
   * @throws ServiceException
   */
  public void rmaGetPendingVitalEventCopyList()
  		throws DataException, ServiceException
  {
	if (m_currentAction.getNumParams() > 2)
	{
	  boolean showCopyItems = StringUtils.convertToBool(m_binder
				.getAllowMissing("showCopyItems"), false);
	  boolean showCopyItemsOnly = StringUtils.convertToBool(m_binder
				.getAllowMissing("showCopyItemsOnly"), false);
	  
	  if (showCopyItems || showCopyItemsOnly)
	  {
  	    String serviceName = m_currentAction.getParamAt(0);
	    // Parameters are the service name, the copy set prefix, then one "name.type" entry per
	    // result set.
	    String prefix = m_currentAction.getParamAt(1);	  
		int numResultSets = m_currentAction.getNumParams() - 2;
	  
	    for (int i = 0; i < numResultSets; i++)
		{
		  String[] param = m_currentAction.getParamAt(i + 2).split("\\.");
		
		  // A parameter without a "." stops this entry and every later one, not just this one.
		  if (param.length < 2) return;
		 
		  String rsetName = param[0];
		  String rsetType = param[1];
		  String colKey = null;
		  String sortKey = null;
		  
		  if (rsetType.equalsIgnoreCase("folder"))
		  {
		    colKey = "dFolderID";
		    sortKey = "dVitalReviewer";
		  }
		  else if (rsetType.equalsIgnoreCase("content"))
		  {
		    colKey = "dID";
		    sortKey = "xVitalReviewer";
		  }
		  else if (rsetType.equalsIgnoreCase("sources"))
		  {
		    colKey = "sourceName";
		    sortKey = "sourceName";
		  }
		  else if (rsetType.equalsIgnoreCase("disposition"))
		  {
			colKey = "dDispositionID";
			sortKey = "dDocAuthor";
		  }
		
	      // The service runs once per result set entry, so each entry sees freshly built result
	      // sets.
	      m_service.executeService(serviceName);
	    
	      DataResultSet drset = (DataResultSet) m_binder.getResultSet(rsetName);
		
	      if (showCopyItemsOnly)
		  {
		    drset.removeAll();
	      }
	    
		  // The copy set is named by the prefix plus the result set name. For example, prefix
		  // "Copy" with entry "FOLDERS.folder" reads "CopyFOLDERS", merges it on dFolderID, drops
		  // it from the binder and sorts FOLDERS by dVitalReviewer.
		  DataResultSet copyDrset = (DataResultSet) m_binder.getResultSet(prefix + rsetName);
		
		  String[] copyFields = {"dIsCopyAction"};
		  DataBinder data = new DataBinder();
		  data.putLocal("dIsCopyAction", "1");
		  ResultSetUtils.addColumnsWithDefaultValues(copyDrset, data, copyFields, copyFields);
		
		  drset.mergeFields(copyDrset);
		  drset.merge(colKey, copyDrset, false);
		
		  m_binder.removeResultSet(prefix + rsetName);
		
		  String[] key = {sortKey};
		  ResultSetUtils.sortResultSet(drset, key);		
		}
	  }
	}
  }
  
  /**
   * @service Retrieves pending completion vital and disposition events.
   * @throws DataException
   * @throws ServiceException
   */
  public void rmaGetPendingCompletionEventList()
  					throws DataException, ServiceException
  {
	boolean showCopyItems = StringUtils.convertToBool(m_binder
			.getAllowMissing("showCopyItems"), false);
	boolean showCopyItemsOnly = StringUtils.convertToBool(m_binder
				.getAllowMissing("showCopyItemsOnly"), false);
	  
	String dataSource = m_binder.getAllowMissing("dataSource");
	  
	String resultName = m_binder.getAllowMissing("resultName");
  
	// Without both dataSource and resultName, nothing is added to the binder.
	if (dataSource == null || dataSource.length() == 0
		  			|| resultName == null || resultName.length() == 0)
	{
	  return;
	}

	DataResultSet compEventList = new DataResultSet();

	if (!showCopyItemsOnly)
	{
	  compEventList = rmaGetPendingCompletionEventListEx(dataSource, resultName, false);
	}
	  
	if (showCopyItems || showCopyItemsOnly)
	{
	  if (showCopyItemsOnly)
	  {
	  	compEventList = rmaGetPendingCompletionEventListEx(dataSource, resultName, true);
	  }
	  else
	  { 
		// With both flags off only regular events are returned. showCopyItems merges copy events
		// in on dDispositionID, and showCopyItemsOnly returns copy events alone.
		compEventList.merge("dDispositionID", 
			    rmaGetPendingCompletionEventListEx(dataSource, resultName, true), false);
	  }
	}
	  
	m_binder.addResultSet(resultName, compEventList);
  }
  
  public DataResultSet rmaGetPendingCompletionEventListEx(
      String dataSource, String resultName, boolean isCopyAction)
		throws ServiceException, DataException
  {
    if(isCopyAction)
    {
      // The flag stays set for every query this call runs and is cleared before it returns.
      m_binder.putLocal("nonRmaReviewerRecordsOrFolders", "1");
    }
    
    boolean isSourceFiltered = false;
    String filterSource = m_binder.getAllowMissing("dSource");
    if(filterSource != null && filterSource.length() > 0)
    {
      isSourceFiltered = true;
    }
       
    String internalString = SharedObjects.getEnvironmentValue("IDC_Name");
    m_rmaCommonHandler.createResultSetFromDataSource(); // Internal
    DataResultSet compEventList = (DataResultSet)m_binder.getResultSet(resultName);
    
    // OBJECT_SOURCES is reused if present, so sources accumulate across calls. The findValue
    // checks keep each name once.
    DataResultSet eventSources = (DataResultSet)m_binder.getResultSet("OBJECT_SOURCES");
    if(eventSources == null)
    {
      eventSources = new DataResultSet();
      FieldInfo sourceField = new FieldInfo();
      sourceField.m_name = "sourceName";
      sourceField.m_type = 6;
      Vector sourceFinfo = new Vector();
      sourceFinfo.add(sourceField);
      eventSources.mergeFieldsWithFlags(sourceFinfo, 3);
    }
    
    if(!compEventList.isEmpty())
    {
      // Filtering on another source empties the internal rows, but the internal source is still
      // listed in OBJECT_SOURCES because it has events.
      if(isSourceFiltered && !filterSource.equalsIgnoreCase(internalString))
      {
        compEventList.removeAll();
      }
      
      if(ResultSetUtils.findValue(eventSources, "sourceName", internalString,
          "sourceName") == null)
      {
        Vector row = new Vector();
        row.add(internalString);
        eventSources.addRow(row);
      }
    }
    
    DataResultSet drs = SharedObjects.getTable("ExternalSource");
        
    if(drs != null)
    {
          
	  DataResultSet tempEventList;
	  String sourceName;
		  
      for(drs.first(); drs.isRowPresent(); drs.next())
      {
        sourceName = drs.getStringValueByName(
						"sourceName");
        // Each external source has its own data source, named by the source plus the base name.
        // For example, source "Ext1" with dataSource "PendingEvents" queries "Ext1PendingEvents".
        m_binder.putLocal("dataSource", 
			  			sourceName + dataSource);

        m_rmaCommonHandler.createResultSetFromDataSource(); // External
        tempEventList = (DataResultSet)m_binder.getResultSet(resultName);
        
        if(!tempEventList.isEmpty())
        {
          if(!isSourceFiltered ||
              (isSourceFiltered && filterSource.equalsIgnoreCase(sourceName)))
          {
            compEventList.mergeFields(tempEventList);
            tempEventList.mergeFields(compEventList);
            compEventList.merge(null, tempEventList, false);
          }
          
          if(ResultSetUtils.findValue(eventSources, "sourceName", sourceName,
              "sourceName") == null)
          {
            Vector row = new Vector();
            row.add(sourceName);
            eventSources.addRow(row);
          }
        }
      }
    }
    
    // The sources list is published, sorted by name, only when at least one source had events.
    if(!eventSources.isEmpty())
    {
      String[] key = {"sourceName"};
      ResultSetUtils.sortResultSet(eventSources, key);
      m_binder.addResultSet("OBJECT_SOURCES", eventSources);
    }
    
    // The loop above replaced dataSource with per-source names. The base name is put back and the
    // copy flag cleared so a second call starts from the same inputs.
    m_binder.putLocal("dataSource", dataSource);
    m_binder.putLocal("nonRmaReviewerRecordsOrFolders", "");
    return compEventList;
  }
  
  /**
   * @service Checks for ERM Freeze Failed Errors.
   * @throws ServiceException
   * @throws DataException
   */
  public void rmaCheckForErmFreezeFailedErrors() 
		  		throws ServiceException, DataException
  {
    // JSON requests skip these checks, so neither flag is set for them.
    boolean isJsonRequest = StringUtils.convertToBool(m_binder.getAllowMissing("IsJson"), false);
    
    if (false == isJsonRequest)
    {    
      boolean isFreezeFailedPresent = false;
      boolean isFreezeFailedCopyPresent = false;
      // The checks below overwrite resultName, dataSource, dRequestedUser and other locals. The
      // whole local data is cloned here so it can be put back afterwards.
      Properties oldProps = (Properties) m_binder.getLocalData().clone();    
    
      String dataSource = "ExternalFailedFreezeErrorList";
      String resultName = "tmpExternalFailedFreezeErrorList";
      m_binder.putLocal("resultName", 
          resultName);
      m_binder.putLocal("IsNavigation", "1");
      m_binder.putLocal("uniqueKeyColumns", "");
      m_binder.putLocal("dRequestedUser", 
          m_binder.getLocal("dUser"));
      m_binder.putLocal("nonRmaReviewerRecordsOrFolders", "0");
      DataResultSet tempDRset;
      String sourceName;
      
      // Check for freeze failed entries
      DataResultSet drs = SharedObjects.getTable("ExternalSource");
          
      if(drs != null)
      {
        // Scanning stops at the first source with failed freeze entries. The second pass repeats
        // the scan for copy entries.
        for(drs.first(); drs.isRowPresent(); drs.next())
        {
          sourceName = drs.getStringValueByName("sourceName");
          m_binder.putLocal("dataSource", 
              sourceName + dataSource);

          m_rmaCommonHandler.createResultSetFromDataSource(); // External
          tempDRset = (DataResultSet)m_binder.getResultSet(resultName);        
          if(!tempDRset.isEmpty())
          {
            isFreezeFailedPresent = true;
            break;
          }
        }
        // Check again for freeze failed copy entries
        m_binder.putLocal("nonRmaReviewerRecordsOrFolders", "1");
        
        for(drs.first(); drs.isRowPresent(); drs.next())
        {
          sourceName = drs.getStringValueByName("sourceName");
          m_binder.putLocal("dataSource", 
              sourceName + dataSource);

          m_rmaCommonHandler.createResultSetFromDataSource(); // External
          tempDRset = (DataResultSet)m_binder.getResultSet(resultName);
          if(!tempDRset.isEmpty())
          {
            isFreezeFailedCopyPresent = true;
            break;
          }
        }
      }
    
      // The flags are set after the restore so they survive it. They are only ever set to "1",
      // never cleared here.
      m_binder.setLocalData(oldProps);
    
      if(isFreezeFailedPresent)
      {
        m_binder.putLocal("isFreezeFailedPresent", "1");
      }              
  
      if(isFreezeFailedCopyPresent)
      {
        m_binder.putLocal("isFreezeFailedCopyPresent", "1");
      }
    }
  }
}
