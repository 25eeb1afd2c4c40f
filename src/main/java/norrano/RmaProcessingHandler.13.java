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
import zendatra.filestore.IdcFileDescriptor;
import zendatra.resource.ResourceUtils;
import zendatra.server.LegacyDirectoryLocator;
import zendatra.server.ServiceHandler;
import zendatra.server.jobs.ScheduledJobManager;
import zendatra.server.jobs.ScheduledJobStorage;
import zendatra.server.jobs.ScheduledJobUtils;
import zendatra.shared.AdditionalRenditions;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserData;
import zendatra.util.IdcMessage;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class RmaProcessingHandler extends ServiceHandler
{
 public boolean hasPreviousPendingActions(boolean isRecord, boolean isExternalSource) 
                                            throws ServiceException, DataException
  {
    // This services checks if the specied record/folder has any previous 
    // disposition actions pending or not. Returns true if an action of the
    // previous disposition step is still pending.
    String prevId = m_binder.getLocal("dPreviousID");
    if(prevId == null)
    {
        // get the previous ID into the binder
        String dispId = m_binder.getLocal("dDispositionID");
        if (dispId == null)
        {
            throw new ServiceException(LocaleUtils.encodeMessage("csRMAUnableToUpdateDispostionHistory",
                                                                  null, "dDispositionID"));
        }
            
        ResultSet tempDispInfo = m_workspace.createResultSet("QdispInfo", m_binder);
        DataResultSet dispInfo = new DataResultSet();
        dispInfo.copy(tempDispInfo);
        if ((dispInfo == null) || (dispInfo.isEmpty()))
        {
            throw new ServiceException(LocaleUtils.encodeMessage("csRMAUnableToUpdateDispostionHistory",
                                                                  null, "dDispAction"));         
       }
        prevId = ResultSetUtils.getValue(dispInfo, "dPreviousID");
        if (prevId == null) 
            prevId = "";
            
        // The looked-up value, "" when there is no previous step, is cached in the binder so a
        // later call skips the QdispInfo query.
        m_binder.putLocal("dPreviousID", prevId);
        
        // A first disposition step has no previous step, so nothing can be pending.
        if (prevId.length() == 0)       
            return false;
    }
    // find if there is any action pending for the previous disposition step
    String dId = null;        
    String folderId = null;
    String source = null;
    if(isRecord)
    {
      dId = m_binder.get("dID");
      source = m_binder.get("dSource");
    }
    else
      folderId = m_binder.get("dFolderID");
    
    return (isPreviousActionPending(isRecord, isExternalSource, source, prevId, folderId, dId));
  }

  public boolean isPreviousActionPending(boolean isRecord, boolean isExternalSource, String source, 
                                         String prevId, String folderId, String dId) 
                                         throws ServiceException, DataException
  {
        Properties props = new Properties();
        PropParameters args = new PropParameters(props);        
        String tableName = m_binder.getLocal("tableName");
        if (isRecord)
        {
            props.put("dID", dId);     
            // Records use the binder's tableName when it is given. For internal content it
            // defaults to ContentRetentionSteps. Folders always use FoldersRetentionSteps.
            if ((tableName == null) || (tableName.length() == 0))
            {
              if(isExternalSource)
              {
                   m_service.createServiceException(new IdcMessage("csRmaTableNameforSpecifiedSourceNotDefined", source));
              }
              else    // internal content
              { 
                 tableName = "ContentRetentionSteps";
              }
            }
        }
        else
        {
            tableName = "FoldersRetentionSteps";
            props.put("dFolderID", folderId);     
        }
        
        props.put("tableName", tableName);
        props.put("dPreviousID", prevId);
        String query = "QhasFolderPendingDispAction";
        if(isRecord)
            query = "QhasRecordPendingDispAction";        
        ResultSet rset = m_workspace.createResultSet(query , args);
        // Any returned row means an action of the previous step is still pending.
        return (rset != null && !rset.isEmpty()) ;      
  }

  public void rmaCheckIsLifeCyclePreviewable()
                      throws ServiceException, DataException
  {
      // This service procedure guarantees that there is a value in
      // .xCategoryID or .xFolderID which will permit a refresh of the LifeCycle screen.
      // The service exits with no action but throws a service exception
      // whenever both fields are undefined or blank.
      
        String dCategoryID = m_binder.getLocal("xCategoryID");
        String dFolderID = m_binder.getLocal("xFolderID");
        if ((dFolderID != null && dFolderID.length() > 0) ||
             (dCategoryID != null && dCategoryID.length() > 0))
        {
              return;
        }
        else
        {
           throw new ServiceException("!csRMAMustSelectCategoryorFolder");
        }
  }

  // Puts the local parameters defined for the disposition action in the
  //   DispositionActionsList table into the binder.
 public void setLocalParametersForDispositionAction() throws ServiceException, DataException
  {    
    String dispAction = m_binder.getLocal("dDispAction");
    if (dispAction == null)
    {
        String dispID = m_binder.getLocal("dDispositionID");
        if (dispID == null)
            throw new ServiceException("!csRmaDispositionIDNotDefined");

        ResultSet rset = m_workspace.createResultSet("QdispInfo", m_binder);
        if (rset == null)
            throw new ServiceException(LocaleUtils.encodeMessage("csRmaNotExistDispositionInfo", null, dispID));

        dispAction = ResultSetUtils.getValue(rset, "dDispAction");
        if (dispAction == null)
            throw new ServiceException(LocaleUtils.encodeMessage("csRmaDispositionActionNotDefined",
                                                                  null, dispID));                     
    } 

    DataResultSet dispActions = SharedObjects.getTable("DispositionActionsList");
    // Without the shared table, or for mark-completed and Approve...Action steps, no local
    // parameters are applied.
    if (dispActions == null ||
        dispAction.equalsIgnoreCase("wwRmaMarkCompleted") ||
    (dispAction.startsWith("Approve") && dispAction.endsWith("Action")))
        return;   // do not need actions
    
    FieldInfo[] infoArr = ResultSetUtils.createInfoList(dispActions, new String[]{"dValue", 
                                                                    "dActionService1", 
                                                                    "dActionService2", 
                                                                    "dActionService1String", 
                                                                    "dActionService2String",
                                                                    "dLocalParameters"}, true);
    // find dispAction in the DispositionActionsList
    Vector vv = dispActions.findRow(infoArr[0].m_index, dispAction);
    if (vv == null)
    {
      dispActions.first();
      vv = dispActions.findRow(infoArr[3].m_index, dispAction);
      if (vv == null)
      {
        dispActions.first();
         vv = dispActions.findRow(infoArr[4].m_index, dispAction);
         if (vv == null)
           throw new ServiceException(LocaleUtils.encodeMessage("csRmaDispositionActionNotDefined",
                                                                       null, dispAction));
       }
     }
    String parameters = (String)vv.elementAt(infoArr[5].m_index);
    if (parameters == null)
        return;    // no LocalParameters for the action
         
    // get localParameters and set them in binder
    Vector paramList = StringUtils.parseArrayEx(parameters, ',', '^', true);
    if (paramList == null || paramList.size() <= 0)
         return;   // no parameters for the action
    
    for (int i = 0; i < paramList.size(); ++i)
    {
         String temp = (String)paramList.elementAt(i);
         if(temp == null || temp.length() <= 0)
              continue;
         int index = temp.indexOf('=');
         // This skips entries with no '=' and entries that start with '=', such as "=5". An empty
         // value is also skipped below, so these parameters can set binder values but never blank
         // them.
         if (index <= 0)
              continue;
         String name = temp.substring(0, index);
         String value = temp.substring(index+1);
         if (name != null && name.length() > 0 && value != null && value.length() > 0)
         {
            m_binder.putLocal(name, value);
         }
    }
  }

  public void determineCheckinNewRevisionService() 
                 throws ServiceException, DataException
  {
    // this service checks whether the content being executed for disposition is the latest revision or
    // not. Only if it is a non-record and the latest revision, the sub service is executed.
    
    // get name of service to execute when our content IS the latest revision
    String subService = m_currentAction.getParamAt(0);
    boolean isRecord = StringUtils.convertToBool(m_binder.getAllowMissing("xIsRecord"), false);
    if (!isRecord)
    {
        ResultSet docInfo = m_workspace.createResultSet("QlatestNonDeletedIDByNameRM", m_binder);    
        if (docInfo != null)
        {
            String latestID = ResultSetUtils.getValue(docInfo, "dID");
            if ((latestID != null) && (latestID.length() > 0))
            {
                 String dID = m_binder.get("dID");
                 // The sub service runs only when this revision's dID equals the latest
                 // non-deleted dID for the same name. Records and older revisions are left
                 // untouched.
                 if(dID.equals(latestID))  
                 m_service.executeService(subService);
            }
        }
    }         
  }

  public void rmaCheckinNewRevision() 
                 throws ServiceException, DataException
  {  
    // this service checks out the content and checks in a new revision. In case of a failure,
    // the checkout is undone and a service exception is reported.
    int nParams = m_currentAction.getNumParams();
    // Parameters are checkout, checkin, workflow and undo-checkout service names, in that order.
    if (nParams < 4)
    {
          String msg = LocaleUtils.encodeMessage("csRmaNotEnoughtParameters", null, 
                                                    "rmaCheckinNewRevision");
          throw new ServiceException(msg);
    }
    String checkoutService = m_currentAction.getParamAt(0);
    String checkinService = m_currentAction.getParamAt(1);
    String workflowService = m_currentAction.getParamAt(2);
    String undoCheckout = m_currentAction.getParamAt(3);
    String workflowName = m_binder.getLocal("dWfName");
    String docName = m_binder.get("dDocName");
    try
    {
        m_service.executeService(checkoutService);
    }
    catch(Exception e)
    {
        m_service.createServiceException(e, LocaleUtils.encodeMessage("csRmaFailedToCheckout",
                                                                              null, docName));
    }
    try
    {
      UserData userData = m_service.getUserData();
      String user = userData.m_name;
      // The new revision is authored by the user running the service, not the original author.
      m_binder.putLocal("dDocAuthor", user);
      m_service.executeService(checkinService);
    }
    catch(Exception e)
    {
        m_service.executeService(undoCheckout);
        m_service.createServiceException(e, LocaleUtils.encodeMessage("csRmaFailedToCheckInNewRevision",
                                                                              null, docName));
    }

    try
    {
        if(workflowName != null && workflowName.length() > 0)
            m_service.executeService(workflowService);
    }
    catch(Exception e)
    {
        // A workflow failure also undoes the checkout, after the checkin has already run.
        m_service.executeService(undoCheckout);
        m_service.createServiceException(e, LocaleUtils.encodeMessage("csRmaFailedToAddToWorkflow", 
                                                                          null, docName, workflowName));
     }
  }
  
  public void rmaCheckinNewRevisionOfCheckedoutContent() 
                 throws ServiceException, DataException
  {  
    // this service checks-in a new revision of the checked-out content. In case of a failure,
    // the checkout is undone and a service exception is reported.
    int nParams = m_currentAction.getNumParams();
    if (nParams < 3)
    {
        String msg = LocaleUtils.encodeMessage("csRmaNotEnoughtParameters", null, 
                                                                          "rmaCheckinNewRevision");
        throw new ServiceException(msg);
    }
    String checkinService = m_currentAction.getParamAt(0);
    String workflowService = m_currentAction.getParamAt(1);
    String undoCheckout = m_currentAction.getParamAt(2);
    String workflowName = m_binder.getLocal("dWfName");
    String docName = m_binder.get("dDocName");
    try
    {
        m_service.executeService(checkinService);
    }
    catch(Exception e)
    {
        m_service.executeService(undoCheckout);
        m_service.createServiceException(e, LocaleUtils.encodeMessage("csRmaFailedToCheckInNewRevision",
                                                                              null, docName));
    }


    try
    {
         if(workflowName != null && workflowName.length() > 0)
            m_service.executeService(workflowService);
    }
    catch(Exception e)
    {
        m_service.executeService(undoCheckout);
        m_service.createServiceException(e, LocaleUtils.encodeMessage("csRmaFailedToAddToWorkflow", 
                                                                             null, docName, workflowName));
    } 
  }

  public void setNewContentValues() throws DataException, ServiceException
  {
    // This service procedure puts each field of the current row of the result set named
    // in the parameter into a local variable.
    String rsetName= m_currentAction.getParamAt(0);
    DataResultSet infoSet = (DataResultSet)m_binder.getResultSet(rsetName);
    if (infoSet == null)
       return;
      
    int numFields = infoSet.getNumFields();      
    for (int i = 0; i < numFields; i++)
    {
          String name = infoSet.getFieldName(i);
          String value = infoSet.getStringValue(i);
          m_binder.putLocal(name, value);
    }
    
    String dInDate = m_binder.getLocal("dInDate");
    String setNewdInDate = m_binder.getLocal("setNewdInDate");
    // dInDate falls back to the current time in ODBC format when it is missing, or when
    // setNewdInDate is "true".
    if ((dInDate == null) || (dInDate.length() == 0) || 
        (setNewdInDate != null && setNewdInDate.equalsIgnoreCase("true")))
    {
        dInDate = LocaleUtils.formatODBC(new Date());
    }
    m_binder.putLocal("dCreateDate", "");
    m_binder.putLocal("dInDate", dInDate);
    m_binder.putLocal("dOutDate", "");
    
    String clearRmaFields = m_binder.getLocal("clearRmaFields");
    // An absent clearRmaFields counts as true, so records fields are cleared unless it is set to
    // something other than "true".
    if (clearRmaFields == null || clearRmaFields.equalsIgnoreCase("true"))
    {
        // set all rma metadata fiels except xCategoryID, xFolderID to blank
        DataResultSet metaSet = SharedObjects.getTable("RecordsMetaDefinition");
        int nameIndex = ResultSetUtils.getIndexMustExist(metaSet, "dName");
        int typeIndex = ResultSetUtils.getIndexMustExist(metaSet, "dType");
        metaSet.first();
        while (metaSet.isRowPresent())
        {
          String metaName = metaSet.getStringValue(nameIndex);
          String metaType = metaSet.getStringValue(typeIndex);
          if (metaName.equalsIgnoreCase("xCategoryID") || metaName.equalsIgnoreCase("xFolderID"))
            ;
          else
            m_binder.putLocal(metaName, "");            
          metaSet.next();
        }
    }
        
    // This runs after the clearing loop so that a metadata field cleared there cannot leave the
    // filing date blank. It always equals the dInDate just chosen.
    m_binder.putLocal("xRecordFilingDate", dInDate);
    int count = 1;
    // This blanks dRendition1 through dRendition<m_maxNum>. For example, with m_maxNum 3 it blanks
    // dRendition1, dRendition2 and dRendition3.
    for (int i =0; i < AdditionalRenditions.m_maxNum; ++i)
    {
        String key = "dRendition" + count;
        m_binder.putLocal(key, "");
        ++count;
    }
    // The file copies are made last, once dID and the rest of the new content values are in the
    // binder.
    setFileValues();
  }
  
  public void setFileValues() throws DataException, ServiceException
  {
  
    // This service procedure checks all documents in the Qdocuments ResultSet and
    // sets the file values of the primary file and of the non-web alternate file.
    ResultSet docSet = m_workspace.createResultSet("Qdocuments", m_binder);
    FieldInfo[] fi = ResultSetUtils.createInfoList(docSet, new String[] {"dIsPrimary", 
                                            "dIsWebFormat", "dOriginalName", "dExtension"}, false);  
    docSet.first();
    while (docSet.isRowPresent())
    {
          boolean isPrimary = StringUtils.convertToBool(docSet.getStringValue(fi[0].m_index), false);
          boolean isWebFormat = StringUtils.convertToBool(docSet.getStringValue(fi[1].m_index), false);
          
          String originalName = docSet.getStringValue(fi[2].m_index);
          String extension = docSet.getStringValue(fi[3].m_index);
          // Web-format rows that are not primary are ignored. If several non-web alternates exist,
          // the last row read wins.
          if(isPrimary)
          {
              setFileValues(m_binder, "primaryFile", originalName, extension);
          }
          else  if(!isWebFormat)// alternateFile
          {
              setFileValues(m_binder, "alternateFile", originalName, extension);
          }
          docSet.next();
     }
  }
  
  public void setFileValues(DataBinder data, String fileType, String originalName, 
                                          String extension) throws DataException, ServiceException
  {  
    data.putLocal(fileType, originalName);
    String docID = data.getLocal("dID");
    
    // fileName is only used for the vault path of other file types. For example, with dID 42 and
    // extension "PDF" it becomes "42.pdf".
    String fileName = docID;
    if (extension != null)
    {
         extension = extension.toLowerCase();
         fileName = fileName + "." + extension;
    }
    
    String filePath = null;
    
    if (fileType.equals("primaryFile"))
    {
         // RenditionId is left in the binder after this call, holding the last file type handled.
         data.putLocal("RenditionId", "primaryFile");
         IdcFileDescriptor d = m_service.m_fileStore.createDescriptor(data, null, m_service);
         filePath = m_service.m_fileStore.getFilesystemPath(d, m_service);
    }   
    else if (fileType.equals("alternateFile"))
    {
         data.putLocal("RenditionId", "alternateFile");
         IdcFileDescriptor d = m_service.m_fileStore.createDescriptor(data, null, m_service);
         filePath = m_service.m_fileStore.getFilesystemPath(d, m_service);
    }  
    else
    {
         filePath = LegacyDirectoryLocator.computeVaultPath(fileName, data);
    }
    
    String tempDir = data.m_overrideTempDir;
    if (tempDir == null)
            tempDir = DataBinder.m_tempDir;
    // The temp name is the temp directory plus a counter, with the lowercased extension added when
    // one is known.
    String tempFilePath =  tempDir + DataBinder.getNextFileCounter();
    if (extension != null )
         tempFilePath = tempFilePath + "." + extension;
    FileUtils.copyFile(filePath, tempFilePath);
    data.putLocal(fileType + ":path", tempFilePath);
    // The copy is registered as a temp file of the binder, and its path is published as
    // "<fileType>:path".
    data.addTempFile(tempFilePath);
  } 

  public void loadJobStorageData() throws ServiceException, DataException
  {
       String resultSetName = m_currentAction.getParamAt(0);
       ScheduledJobStorage jStorage = ScheduledJobManager.getStorage(m_workspace);
       String dir = jStorage.getActiveDir();
       ResultSet rset = m_binder.getResultSet(resultSetName);  
       if (rset == null)
       {
           return;
       }
       DataResultSet drset = new DataResultSet();
       drset.copy(rset);
       drset.first();
       Map jobInfo = drset.getCurrentRowMap();
       String id = ScheduledJobUtils.getId(jobInfo);
       if ((id == null) || (!FileUtils.checkPathExists(dir + id + ".hda")))
           return;

       // The stored job binder is <activeDir><id>.hda, and only the first row of the named result
       // set is read. idcToken is removed so the stored token is not merged into the current
       // request.
       DataBinder binder = ResourceUtils.readDataBinder(dir, id + ".hda");
       binder.removeLocal("idcToken");
       // The job row's values replace same-named stored locals. The two merges then leave m_binder
       // with the keys of both binders.
       binder.m_localData.putAll(jobInfo);
       binder.merge(m_binder);
       m_binder.merge(binder);
  }


 public boolean rmaDispHistorySetParameters(DataBinder binder, boolean isFolder)
            throws DataException, ServiceException
  {
    // Fills in the disposition history parameters of the record or folder in the binder.
    // Returns false if the object or its disposition info cannot be found.
        
    // get the external source for which this action is being performed
    String sourceName = binder.getLocal("dSource");
    boolean isExternalSource = CUCommonUtils.isExternalSource(sourceName);
     
    String extTableName = "";
    String extSourceName = "";
       
    String dRevLabel = binder.getLocal("dRevLabel");
        
    // use different query based on the source
    // also determine the queries needed to update the process state 
    // and segment values of the object being managaged
    String infoQuery = "QdocInfo";
    if (dRevLabel != null && dRevLabel.length() > 0)
    {
        infoQuery = "QdocInfoByRevLabel";
    }
    
    String procStateQuery = "UrecordProcessState";
    String segmentQuery = "UrecordSegmentID";
    
    // External sources and folders override the rev-label choice above, so QdocInfoByRevLabel is
    // only used for internal content.
    if (isExternalSource)
    {
         infoQuery = "QexternalDocInfo";
         procStateQuery = "UexternalProcessState";
         segmentQuery = "UexternalRecordSegmentID";
    }
    else if (isFolder)
    {
         infoQuery = "Qfolder";       
         procStateQuery = "UfolderProcessState";
         segmentQuery = "UfolderSegmentID";
    }
    
    // The query names are written to m_binder even when a different binder is passed in.
    m_binder.putLocal("processStateUpdateQuery", procStateQuery);
    m_binder.putLocal("segmentUpdateQuery", segmentQuery);
    
    boolean isInternalContent = (!isExternalSource && !isFolder);
    
    String actionState = m_binder.getLocal("dActionState");
    String dispId = binder.getLocal("dDispositionID");
    String objType = isFolder ? "folder" : "record";
    String objID = binder.getLocal("dObjectID");
    String objName = binder.getLocal("dObjectName");
    String dId = binder.getLocal("dID");
    // dActionState must be present in m_binder, and dDispAction, dApprovedDate and dCompleteDate
    // must be present in binder. A null value in any of them ends in a NullPointerException.
    boolean isComplete = actionState.equals("C");
    boolean isApproved = actionState.equals("A");    
    String dFolderID = binder.getLocal("dFolderID");
    String dFolderName = binder.getLocal("dFolderName");
    String dDocTitle = binder.getLocal("dDocTitle");
    String dDocName = binder.getLocal("dDocName");
    if (isFolder)
    {
       // The object's id and name fill the folder or document id and title fields only when those
       // are empty. Values already present are not overwritten.
       if (objID != null && 
             (dFolderID == null || dFolderID.length() == 0))
       {
          binder.putLocal("dFolderID", objID);
       }
       if (objName != null && 
             (dFolderName == null || dFolderName.length() == 0))
       {
          binder.putLocal("dFolderName", objName);
       }
    }
    else
    {
       if (objID != null && 
             (dDocName == null || dDocName.length() == 0))
       {
          binder.putLocal("dDocName", objID);
       }
       if (objName != null && 
             (dDocTitle == null || dDocTitle.length() == 0))
       {
          binder.putLocal("dDocTitle", objName);
       }
    }
    String dIsPreviousActionPending = binder.getLocal("dIsPreviousActionPending");
    String dIsPrevStepPending = binder.getLocal("dIsPrevStepPending");
    // dIsPrevStepPending is given the value of dIsPreviousActionPending only when it is absent, so
    // an explicit value wins.
    if ((dIsPreviousActionPending != null) && (dIsPrevStepPending == null))
    {
         binder.putLocal("dIsPrevStepPending", dIsPreviousActionPending);
    }
    
    if (isExternalSource) // external source
    {    
        DataResultSet sourceList = SharedObjects.getTable("ExternalSource");
        if (sourceList != null)
        {
            // The shared table's cursor is moved by first() and next(), so the scan holds the
            // table's lock to keep other threads from moving it mid-loop.
            synchronized(sourceList)
            {
                sourceList.first();
                while (sourceList.isRowPresent())
                {
                      extTableName  = sourceList.getStringValueByName("tableName");
                      extSourceName = sourceList.getStringValueByName("sourceName");
                      if (extSourceName.equalsIgnoreCase(sourceName))
                          break;
                          sourceList.next();                     
                 }
             }
        }
        binder.putLocal("srcTableName", extTableName);
        binder.putLocal("sourceName", sourceName);
    }    
    
    // The query parameters are binder's local data, so values filled in above, such as dDocName,
    // dFolderID and srcTableName, feed the lookup.
    ResultSet info = m_workspace.createResultSet(infoQuery, new PropParameters(binder.getLocalData()));
    if (info == null || info.isEmpty())
         return false;
    
    info.first();
    if (isInternalContent)
    { 
         binder.putLocal("dID", info.getStringValueByName("dID"));
         binder.putLocal("dRevisionID", info.getStringValueByName("dRevisionID"));
    }
    else
    {
     if (isFolder)
     {
         binder.putLocal("dParentID", info.getStringValueByName("dParentID"));
         binder.putLocal("dDepth", info.getStringValueByName("dDepth"));
     }   
    } 
        
    String destroyDate = info.getStringValueByName("xRecordDestroyDate");
    // A non-empty destroy date counts as destroyed, and then the process state is not flagged for
    // update.
    boolean isDestroyed = ((destroyDate != null) && (destroyDate.length() != 0));
        
    // update records/folder processState if not complete, not approved, not destroyed
    if (!isComplete && !isApproved && !isDestroyed)
    {
         // set NeedToUpdateProcessState = 1
         binder.putLocal("NeedToUpdateProcessState", "1"); 
    } 
         
    String action = binder.getLocal("dDispAction");
        
    // The action stored in history is renamed. wwRmaDestroy becomes wwRmaDeleteAllRevisions, and
    // the transfer, accession, move and archive actions gain an "App" suffix, e.g. wwRmaMove
    // becomes wwRmaMoveApp.
    if (action.equals("wwRmaDestroy"))
    {
         action = "wwRmaDeleteAllRevisions";
    }
    
    else if (action.equals("wwRmaTransfer") || action.equals("wwRmaAccession") ||
                action.equals("wwRmaMove")   || action.equals("wwRmaArchive"))
    { 
         action = action + "App";
    }
       
    binder.putLocal("dDispAction", action);
        
    // use the complete date as approved date when no approved date is set
    String approvedDate = binder.getLocal("dApprovedDate");
    String completeDate = binder.getLocal("dCompleteDate");
    // When only a complete date exists, it is copied into the approved date. An approved date that
    // is already set is kept.
    if (approvedDate.length() == 0 && (completeDate.length() > 0))
    {
         approvedDate = completeDate;
    }
    
    binder.putLocal("dApprovedDate", approvedDate);
    binder.putLocal("dCompleteDate", completeDate);
        
    // set following parameters:  dDispOrder, dDispReviewer, 
    //                                    dCategoryID, dIsAutoApproved, dFolderID, dNumFolders
     
    PropParameters params = new PropParameters(binder.getLocalData());
    ResultSet dispInfo = m_workspace.createResultSet("QdispInfo", params);
    if (dispInfo == null || dispInfo.isEmpty())
         return false;
    
    dispInfo.first();
    binder.putLocal("dDispOrder", dispInfo.getStringValueByName("dDispOrder"));
    binder.putLocal("dDispReviewer", dispInfo.getStringValueByName("dDispReviewer"));
    binder.putLocal("dCategoryID", dispInfo.getStringValueByName("dCategoryID"));
    binder.putLocal("dIsAutoApproved", dispInfo.getStringValueByName("dIsAutoApproved"));
        
    if (!isFolder)
    {
           String folderID = dispInfo.getStringValueByName("dFolderID");
           binder.putLocal("dFolderID", folderID);        
           int numFolders = rmaGetNumberOfFolders(folderID);        
           binder.putLocal("dNumFolders", numFolders + "");
    }
        
    // Batch fields are set to the "idcnull" marker rather than left unset.
    binder.putLocal("dBatchID", "idcnull");
    binder.putLocal("dBatchAction", "idcnull");
        
    return true;
  }

}
