package norrano;
import commonutils.filestore.CommonUtilsBaseFileHelper;
import commonutils.util.CUCommonUtils;
import zendatra.common.FileUtils;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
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
import zendatra.filestore.BaseFileStore;
import zendatra.filestore.FileStoreProvider;
import zendatra.filestore.IdcFileDescriptor;
import zendatra.server.DocServiceHandler;
import zendatra.server.InternetFunctions;
import zendatra.server.ServiceHandler;
import zendatra.shared.PluginFilters;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserData;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

public class NorraNoHandler extends ServiceHandler
{
    public static String m_multipleIdNamePrefix = "fromdCollectionID";
    public static String m_multipleIdTypePrefix = "fromdCollectionIDtype";
    public static String m_multipleIdEnabledPrefix = "collectionselect";
    protected DocServiceHandler m_docHandler = null;

    /**
     * Sends email notification when freeze on the FreezeID is applied. 
     */   
    public void sendFreezeNotification()
          throws ServiceException, DataException
    {
        boolean isNotify = StringUtils.convertToBool(m_binder.getAllowMissing("dIsNotify"), false);
        String sentDate = m_binder.getLocal("dEmailSentDate");
        boolean reNotify = StringUtils.convertToBool(m_binder.getAllowMissing("dReNotify"),false);

        // The action parameter names the service that is called to 
        // register this email notification and log the audit info.
        
        boolean sendNotification = false;
        int numParams = m_currentAction.getNumParams();
        if( numParams < 1 )
        {
            throw new ServiceException("sendFreezeNotification() requires that you name a resultset");
        }
        String command = m_currentAction.getParamAt(0);

        if( (( isNotify ) && 
               (( sentDate == null ) || 
                ( sentDate.length() == 0 ))) ||
               ((sentDate != null) && (sentDate.length() > 0) && reNotify))
        {
            sendNotification = true;
        }
        
        if( sendNotification )
        {
            // The parameter passed in from service flow will be the name of the service that we should call from here.
            // This will be used to supply the action class, action, and audit details to write to the audit table.
            String freezeID = m_binder.getLocal("dFreezeID");
            String emailTo = m_binder.getAllowMissing("dEmailTo");

            String auditDetails = "";
            String logFilePath = null;

            // Clone the local data to preserve it for later.
            Properties originalProperties = (Properties)m_binder.getLocalData().clone(); 

            String emailStr = (emailTo != null) ? emailTo.replaceAll("\r|\n", ",") : null;

            if( emailStr != null  && emailStr.length() != 0)
            {
                // Determine subject
                String subjectTmp = m_binder.getLocal("dFreezeID"); 

                String emailFromStr = m_binder.getLocal("dEmailFrom");
                if( (emailFromStr != null) && (emailFromStr.length() > 0) )
                {
                    m_binder.putLocal("emailFromAddresss",emailFromStr);
                    m_binder.putLocal("emailFromAddress",emailFromStr);
                }
                Date emailSentDate = new Date();

                // Attempt to send Mail to the specified recipients
                boolean successfullySentMail = false;
                try {
                    successfullySentMail = InternetFunctions.sendMailToEx(emailStr,"FREEZE_NOTIFICATION",subjectTmp,m_service,true);
                }
                catch ( ServiceException se ) {
                    successfullySentMail = false;
                    String msg = CUCommonUtils.getAllExceptionMessages(se,3);
                    throw new ServiceException(msg);
                }
                if( successfullySentMail )
                {
                    // Update email sent date field
                    m_binder.putLocal("dEmailSentDate",LocaleUtils.formatODBC(emailSentDate));
                    m_workspace.execute("UfreezeEmailSentDate", m_binder);
                    
                    try
                    {
                        m_binder.putLocal("dEmailSentDate", LocaleResources.localizeDate(emailSentDate,null));

                        // Now that the email was successfully sent we call the service
                        // that was passed to this method.
                        m_service.executeService(command);

                        logFilePath = m_binder.getLocal("primaryFile:path");
                        if( (logFilePath == null) || (logFilePath.length() == 0) )
                        {
                            // We failed somehow to create the audit trail file.
                            throw new ServiceException("!csRmaFailedToCreateFreezeAuditLogFile");
                        }
                        
                        // Because we are adding a file to the content server then we need to add the defaults
                        //   of an Audit item
                        rmaLoadAuditDefaultsEx(false, true); 
                        
                        // Determine if this is a record and if must use a unique dDocName
                        boolean isRecord = StringUtils.convertToBool(m_binder.getLocal("xIsRecord"),false);
                        String docName = StringUtils.removeWhitespace(freezeID);

                        if( isRecord ) {
                            // Set a unique name by appending on the milliseconds.
                            Date dte = new Date();
                            long timestamp = dte.getTime();
                            docName += timestamp;
                        }
                        m_binder.putLocal("dDocName",docName);

                        m_binder.putLocal("dDocTitle",freezeID);

                        // Set a flag that will make sure that we skip the category requirement
                        m_binder.putLocal("dodSkipCatFolderRequirement", "1");

                        // Check in the log file to the Content Server
                        RecordsProcessingUtils.checkinFile(m_binder,m_workspace,m_service,
                                                           FileUtils.getName(logFilePath),
                                                           logFilePath,
                                                           isRecord, false);

                        // Now that the checkin has succeeded we build the auditDetails string to report back to the main
                        //   service that called this email notification.
                        // Look up the latest dID for the dDocName just checked in
                        ResultSet docInfo = m_workspace.createResultSet("QlatestIDByName",m_binder);
                        if( (docInfo != null ) && (!docInfo.isEmpty()) )
                        {
                            String dID = ResultSetUtils.getValue(docInfo,"dID");
                            if( (dID == null) || (dID.length() == 0) )
                            {
                                throw new ServiceException("!csRmaCheckinFreezeAuditFailed");
                            }
                            // Now lookup the details of the item just checkedin
                            m_binder.putLocal("dID", dID);
                            docInfo = m_workspace.createResultSet("QdocInfo",m_binder);
                            if( (docInfo != null ) && (!docInfo.isEmpty()) )
                            {
                                String revLabel = ResultSetUtils.getValue(docInfo,"dRevLabel");
                                auditDetails = LocaleUtils.encodeMessage("csRmaFreezeAuditCheckinDetail",null,docName,revLabel);
                            }
                            else {
                                throw new ServiceException("!csRmaCheckinFreezeAuditFailed");
                            }
                        }
                        else {
                            throw new ServiceException("!csRmaCheckinFreezeAuditFailed");
                        }
                    }
                    catch( Exception e )
                    {
                        if( (logFilePath != null) && (logFilePath.length() != 0) )
                        {
                            String rmaLogDir = getRmaLogDir();

                            // Copy the file to the log directory because the checkin failed.
                            String toFilePath = rmaLogDir + FileUtils.getName(logFilePath);
                            File toFile = new File(toFilePath);

                            FileUtils.copyFile(logFilePath,toFilePath);
                            auditDetails = LocaleUtils.encodeMessage("csRmaFailedCheckinFreezeAuditDetails", null, freezeID, FileUtils.fileSlashes(toFile.getAbsolutePath() ) );
                            SystemUtils.err(e,auditDetails);
                        }
                        else {
                            // What we have in the e.getMessage() is the message that we want in the audit trail
                            auditDetails = e.getMessage();
                            SystemUtils.err(e,null);
                        }
                    }
                }
                else {
                    // Restore the original local data
                    m_binder.setLocalData(originalProperties);
                    
                    // If not successful throw exception.
                    auditDetails = LocaleUtils.encodeMessage("csRmaUnableToSendFreezeNotificationFor",null,freezeID);
                    m_service.createServiceException(null, auditDetails);
                }

                // Restore the original local data
                m_binder.setLocalData(originalProperties);

                // Set the message on the binder, the service that will call this method/service
                //  will need to log the audit trail.
                m_binder.putLocal("auditDetails", LocaleResources.localizeMessage(auditDetails,null));
            }
        }
    }

    public void convertDateFieldsInBinderToODBCFormat()
          throws ServiceException, DataException
    {
        convertDateFieldsInBinderToODBCFormatEx(m_service,m_binder);
    }

    /*
     * When a notification is to be sent and no sender address was given,
     * use the email address of the current user.
     */
    public void setEmailFromFieldValue()
       throws ServiceException
    {
        boolean isNotify = StringUtils.convertToBool(m_binder.getAllowMissing("dIsNotify"), false);
        String sentDate = m_binder.getLocal("dEmailSentDate");
        boolean reNotify = StringUtils.convertToBool(m_binder.getAllowMissing("dReNotify"),false);

        if( ((isNotify) && ((sentDate == null) || (sentDate.length() == 0))) ||
               ((sentDate != null) && (sentDate.length() > 0) && reNotify))
        {
            String emailFrom = m_binder.getActiveAllowMissing("dEmailFrom");
            if( (emailFrom == null) || (emailFrom.length() == 0) )
            {
                UserData userData = m_service.getUserData();
                if( userData != null )
                {
                    emailFrom = userData.getProperty("dEmail");
                }
                if( (emailFrom == null) || (emailFrom.length() == 0) )
                {
                    m_service.createServiceException(null,"!csRmaSenderEmailAddressMissing");
                }
                m_binder.putLocal("dEmailFrom",emailFrom);
            }
        }
    }

     /*
      * prepares the dIsEditCategoryDisposition variable
      */ 
    public void checkIsImportAndIfDispositionExist()
        throws ServiceException, DataException
    {
        boolean isImport = m_service.isConditionVarTrue("isRmaImporting");
        if( isImport )
        {
            Workspace ws = m_service.getWorkspace();
            DataResultSet drset = SharedObjects.getTable("FAILED_CATEGORIES");
            String dCategoryID = m_binder.get("dCategoryID");
            if( ( drset != null ) && (drset.isRowPresent() ) )
            {
                int indexOfID = ResultSetUtils.getIndexMustExist(drset,"dCategoryID");
                Vector v = drset.findRow(indexOfID,dCategoryID);
                if( v != null )
                {
                    m_binder.putLocal("dIsEditCategoryDisposition","0");
                    return;
                }
            }

            String query = "QcatFoldersDispositions";
            ResultSet rset = ws.createResultSet(query,m_binder);
            if( !rset.isEmpty() )
            {
                // On import, the dispositions of this category are not edited
                // when it already has dispositions.
                m_binder.putLocal("dIsEditCategoryDisposition","0");
            }
        }
    }

    public void rmaDeleteRecordFiles()
        throws ServiceException, DataException
    {
        // Check whether we have to delete files or not.
        boolean isDeleteFiles = m_service.isConditionVarTrue("rmaDeleteFilesAfterCommit");
        if( !isDeleteFiles )
        {
            return;
        }
        // Get the list of Files to delete.
        Map filesToDelete = (Map)m_service.getCachedObject("RmaFilesToDelete");
        if( filesToDelete != null )
        {
            m_docHandler.m_filesToDelete = filesToDelete;
        }
        else {
            // Nothing to do, just return.
            return;
        }

        boolean isScrub = StringUtils.convertToBool(m_binder.getLocal("isScrub"),false);

        FileStoreProvider fileStore = m_service.m_fileStore;
        int numberOfScrubbing = SharedObjects.getEnvironmentInt("FsScrubPasses",0);
        boolean doScrubbing = (numberOfScrubbing > 0);

        // Get the keyset from the Map so we can delete the files.
        Set keySet = filesToDelete.keySet();
        Iterator keys = keySet.iterator();

        // Iterate through the files that we have to delete.
        // And then attempt to delete them.
        while( keys.hasNext() )
        {
            String key = (String)keys.next();
            IdcFileDescriptor descriptor = (IdcFileDescriptor)filesToDelete.get(key);
            Map args = new HashMap();
            String uniqueId = descriptor.getProperty("uniqueId");

            //Delete the file only if the filename is not locked in DocService.
            if( m_docHandler.m_lockedIDsList.get(key) == null )
            {
                try
                {
                    if( doScrubbing )
                    {
                        // This will cause the file to be scrubbed
                        args.put("purge","1");
                    }
                    fileStore.deleteFile(descriptor,args,m_service);
                    if( isScrub && doScrubbing ) {
                        // Scrub the file with dDispLocation and dDispLocation2
                        scrubFileWithLocations(fileStore,descriptor);
                    }
                }
                catch( IOException e )
                {
                    // Consume this exception and report that we were unable to delete the file.
                    String msg =LocaleResources.getString("csRmaFailedToScrubFile",null,uniqueId);
                    SystemUtils.err(e,msg);
                }
            }
        }
        // Clear the deletelist and also the locked Ids list.
        m_docHandler.m_filesToDelete.clear();
        m_docHandler.m_lockedIDsList.clear();
    }

    public void rmaScrubRecords()
       throws DataException, ServiceException
    {
        String recordPluginFilterName = RmaCommonHandler.getVitalOrDispositionFilterName(false,true,false);
        int numParams = m_currentAction.getNumParams();
        if( numParams == 0 )
        {
            return;
        }
        String recordSetName = m_currentAction.getParamAt(0);
        ResultSet rset = m_binder.getResultSet(recordSetName);
        if( (rset == null) || (rset.isEmpty()) )
        {
            // Nothing to do if there are no records.
            return;
        }

        DataResultSet recordSet = null;
        if( rset instanceof DataResultSet )
        {
            recordSet = (DataResultSet)rset;
        }
        else {
            recordSet = new DataResultSet();
            recordSet.copy(rset);
        }

        // Get the indexes of dID, dDocName, dRevClassID, xIsRecord, xRecordDestroyDate
        int idIndex = ResultSetUtils.getIndexMustExist(recordSet,"dID");
        int dDocNameIndex = ResultSetUtils.getIndexMustExist(recordSet,"dDocName");
        int revClassIndex = ResultSetUtils.getIndexMustExist(recordSet,"dRevClassID");
        int isRecordIndex = ResultSetUtils.getIndexMustExist(recordSet,"xIsRecord");

        int destroyIndex = -1;
        try {
            destroyIndex = ResultSetUtils.getIndexMustExist(recordSet,"xRecordDestroyDate");
        } 
        catch( DataException e )
        {
            // We can ignore this exception
        }
        Properties docProps = new Properties();
        PropParameters args = new PropParameters(docProps);
        m_binder.putLocal("isSuppressReleaseNotification", "1");
        //Set the localData var so that we do not delete the file, rather we scrub it.
        m_binder.putLocal("isScrubOnly","1");
        Properties updateRecordProps = (Properties)m_service.getCachedObject("updateRecordProps");
        if( updateRecordProps == null )
        {
            updateRecordProps = new Properties();
        }
        for(recordSet.first(); recordSet.isRowPresent(); recordSet.next() )
        {
            // Let the plugin filter decide whether this record is processed
            int filePropsResult = vitalOrDispositionProcessingFilterEx(recordSet,recordPluginFilterName);
            if( filePropsResult == 0 )
            {
                if( destroyIndex >= 0 )
                {
                    String destroyDateStr = recordSet.getStringValue(destroyIndex);

                    // Only records without a destroy date are scrubbed here.
                    if( !destroyDateStr.equals("") )
                    {
                        continue;
                    }
                }

                String docID = recordSet.getStringValue(idIndex);
                String dDocName = recordSet.getStringValue(dDocNameIndex);

                // Skip records listed in the cached updateRecordProps.
                String newFolderID = updateRecordProps.getProperty(docID);
                if( newFolderID == null )
                {
                    docProps.put("dID",docID);

                    // Get the revisions that we are going to delete.
                    boolean isRecord = StringUtils.convertToBool(recordSet.getStringValue(isRecordIndex),false);
                    if( isRecord ) {
                        String revClassID = recordSet.getStringValue(revClassIndex);
                        docProps.put("dRevClassID",revClassID);
                        rset = m_workspace.createResultSet("QrevisionsByClass",args);
                    }
                    else {
                        rset = m_workspace.createResultSet("QrevisionsByID",args);
                        String msg = LocaleUtils.encodeMessage("csRmaWarnDestroyNonRecord",null);

                        // Report the fact that we're destroying a non-record
                        SystemUtils.info(msg);
                    }
                    DataResultSet revClassSet = new DataResultSet();
                    revClassSet.copy(rset);
                    m_binder.addResultSet("REVISIONS",revClassSet);

                    // Delete and/or scrub the actual content.
                    m_docHandler.deleteQueryFiles("REVISIONS",null);

                    // Process the files queued by deleteQueryFiles
                    m_docHandler.deleteFilesInDeleteList();

                    DataBinder dAuditBinder = new DataBinder();
                    dAuditBinder.setLocalData(m_binder.getLocalData());

                    // Write the audit message for this.
                    String details = m_binder.getActiveAllowMissing("auditDetails");
                    String comments = m_binder.getActiveAllowMissing("auditComments");

                    dAuditBinder.putLocal("auditObjectType", "wwRmaRecord");
                    dAuditBinder.putLocal("auditActionClass", "wwRmaDeleteRecordsNotMetadata");
                    dAuditBinder.putLocal("auditAction", "wwRmaDeleteRecordsNotMetadata");

                    NorraNoAudit.traceEventSuccess(m_service.getWorkspace(), m_service, dAuditBinder, docID,
                                                             dDocName, details, comments);
                }
            }
        }
    }
 
    /*
     * Replaces the file content with the disposition locations.
     */ 
    protected void scrubFileWithLocations(FileStoreProvider fileStore,IdcFileDescriptor descriptor)
            throws IOException, ServiceException, DataException
    {
        HashMap args = new HashMap();
        args.put("isNew","1");
        String path = descriptor.getProperty("path");

        String tempPath = DataBinder.getTemporaryDirectory() + FileUtils.getName(path);

        // Ensure that we have the most up to date values of dDispLocation and dDispLocation2
        rmaCacheDispositionLocationValues();
        FileWriter writer = null;
        try
        {
            // Write out the dDispLocation and dDispLocation2 values
            String location = m_binder.getLocal("dDispLocation");
            String location2 = m_binder.getLocal("dDispLocation2");
            writer = new FileWriter(tempPath);
            if( (location != null) && !location.equals("") )
            {
                writer.write("Location:  " + location + "\r\n");
            }
            if( (location2 != null) && !location2.equals("") )
            {
                writer.write("Location2:  " + location2 + "\r\n");
            }
        }
        finally
        {
            try
            {
                if( writer != null )
                {
                    writer.close();
                }
            }
            catch( IOException e )
            {
                // We do not do anything with this exception.
            }
        }
        // Allow the failure during the scrubbing
        args.put("isAllowFailure", "1");

        // If the fileStore is instance of BaseFileStore, we store through a CommonUtilsBaseFileHelper instance.
        if( fileStore instanceof BaseFileStore )
        {
            args.put("isShowWarning", "0"); //Do not show any warning
            CommonUtilsBaseFileHelper cuBaseFileHelper = new CommonUtilsBaseFileHelper();
            cuBaseFileHelper.initImplementors(fileStore,fileStore.getProvider());
            cuBaseFileHelper.storeFromLocalFile(descriptor,new File(tempPath),args,m_service);
        }
        else {
            fileStore.storeFromLocalFile(descriptor,new File(tempPath),args,m_service);
        }
        args.put("isAllowFailure", "0");
    }


    /**
     * Call the filter
     */ 
    protected int vitalOrDispositionProcessingFilterEx(DataResultSet vitalOrDispResultSet, String filterName)
            throws ServiceException, DataException
    {
        m_service.setCachedObject("vitalOrDispositionData",m_binder);
        m_service.setCachedObject("vitalOrDispositionResultSet",vitalOrDispResultSet);
        int result = PluginFilters.filter(filterName,m_workspace,m_binder,m_service);
              
        return result;
    }

    /* Function that we call from a service
    */
    public void updateExternalItemsInFolders()
                      throws ServiceException, DataException
    {
        int filePropsResult = PluginFilters.filter("updateExternalItemsInFolders",m_service.getWorkspace(),m_binder,m_service);
        if( filePropsResult != 0 )
        {
            return;
        }
    }

   /*
    * checkIsBeforeFreezeEndDate 
    * If the freeze Ending Date has passed then we disallow the update to the freeze
    * in this same transaction.
    */
    public void checkIsBeforeFreezeEndDate()
                      throws ServiceException, DataException
    {
        String dEndDate = m_binder.getAllowMissing("dEndDate");
        if( (dEndDate == null ) || 
            (dEndDate.length() == 0 ) )
        {
            return;
        }
        String dFreezeID = m_binder.get("dFreezeID");
        Date endDate = LocaleResources.parseDate(dEndDate,null);
        Date today = new Date();
        if( endDate.after(today) )
        {
            return;
        }
        else {
            throw new ServiceException(LocaleUtils.encodeMessage("csRMAFreezeEndDatePassed",null, dFreezeID));
        }
    }

    /*
     * determineFreezeNotificationService
     * Set a field to indicate what internal service we must call to do the
     * Scheduling of the freeze notification.
     */ 
    public void determineFreezeNotificationService()
                        throws ServiceException, DataException
    {
        String dIsPeriodicNotify = m_binder.get("dIsPeriodicNotify");
        String dTaskID = m_binder.getAllowMissing("dSjName");

        m_binder.putLocal("scheduleFreezeNotification","0");
        m_binder.putLocal("updateScheduledFreezeNotification","0");
        m_binder.putLocal("removeScheduledFreezeNotification","0");
        // Now we determine what we will have to do with the scheduled freeze notification
        
        // If this is an update or import then we do nothing in this method
        boolean isImport =  m_service.isConditionVarTrue("isRmaImporting");
        boolean isUpdate =  m_service.isConditionVarTrue("isRmaUpdating");

        if( isUpdate || isImport ) {
            return;
        }

        if( StringUtils.convertToBool(dIsPeriodicNotify,false)==true )
        {
            // We will create or edit the scheduled Notification
            if( dTaskID == null )
            {
                // We have to schedule the notification
                m_binder.putLocal("scheduleFreezeNotification","1");
            }
            else {
                // We have to update the notification
                m_binder.putLocal("updateScheduledFreezeNotification","1");
            }
        }
        else {
            // this freeze is NOT to be periodically run in the scheduler.
            if( dTaskID != null )
            {
                // We have to DELETE the freeze notification from the scheduler
                m_binder.putLocal("removeScheduledFreezeNotification","1");
            }
        }
    }

    public void rmaMarkFolderTriggerMultiple()
                          throws ServiceException, DataException
    {
        String id = null;
        String type = null;
        String triggerQuery = null;
        String dateField = null;
        String triggerService = null;
        boolean enabled = false;
        int i;

        Properties originalProperties = (Properties)m_binder.getLocalData().clone();

        i = 0;
        id = m_binder.getAllowMissing(m_multipleIdNamePrefix + i);
        int numItemsProcessed = 0; // Used by the Performance monitor

        while (id != null && id.length() != 0 ) {

             // Restore the original local data for each item.
             m_binder.setLocalData((Properties)originalProperties.clone());

             // Set local variables so that these can be used in other queries
             m_binder.putLocal("dFolderID", id);

             // Get the collection type which is part of the enabled indicator name.
             type =  m_binder.getAllowMissing(m_multipleIdTypePrefix + i);

             triggerQuery = m_binder.getLocal("triggerQuery");
             dateField = m_binder.getLocal("dateField");
             triggerService = m_binder.getLocal("triggerService");

             // Get the collection enabled indicator, this needs to be set in all cases.
             enabled = StringUtils.convertToBool(m_binder.getAllowMissing(m_multipleIdEnabledPrefix + type + i), false);

             // Increment the counter so that we get the next ID for processing
             id = m_binder.getAllowMissing(m_multipleIdNamePrefix + ++i);

             if( enabled )
             {
                 // Do the query so as to run our trigger query
                 ResultSet rset = m_workspace.createResultSet(triggerQuery,m_binder);

                 rset.getDateValueByName(dateField);

                 // Call the trigger service for this folder.
                 m_service.executeService(triggerService);
                 ++numItemsProcessed;
             }
        }

        // The following section is used by the Performance monitor to publish how many 
        // items were processed by this service
        HashMap timerHash = (HashMap)m_service.getCachedObject("rmaPerformanceMonitor");
        if( timerHash != null )
        {
            timerHash.put("numItemsProcessed",new Long(numItemsProcessed));
        }
    }

  /*
   * rmaUndoFolderTriggerMultiple
   *   Calls the trigger service for each enabled folder of the collection whose
   *   cutoff flag is set or whose trigger date field has a value.
   */
    public void rmaUndoFolderTriggerMultiple()
                          throws ServiceException, DataException
    {
        String id = null;
        String type = null;
        String triggerQuery = null;
        String dateField = null;
        String triggerService = null;

        boolean enabled = false;
        int i;

        Properties originalProperties = (Properties)m_binder.getLocalData().clone();

        i = 0;
        id = m_binder.getAllowMissing(m_multipleIdNamePrefix + i);
        int numItemsProcessed = 0; // Used by the Performance monitor

        while (id != null && id.length() != 0 ) {

             // Restore the original local data for each item.
             m_binder.setLocalData((Properties)originalProperties.clone());

             // Set local variables so that these can be used in other queries
             m_binder.putLocal("dFolderID", id);

             // Get the collection type which is part of the enabled indicator name.
             type =  m_binder.getAllowMissing(m_multipleIdTypePrefix + i);

             triggerQuery = m_binder.getLocal("triggerQuery");
             dateField = m_binder.getLocal("dateField");
             triggerService = m_binder.getLocal("triggerService");

             // Get the collection enabled indicator, this needs to be set in all cases.
             enabled = StringUtils.convertToBool(m_binder.getAllowMissing(
                            m_multipleIdEnabledPrefix + type + i), false);

             // Get the next ID 
             id = m_binder.getAllowMissing(m_multipleIdNamePrefix + ++i);

             if( enabled )
             {
                 ResultSet rset = m_workspace.createResultSet(triggerQuery,m_binder);
                 if( dateField.equals("dIsCutoff") ) {
                     String isCutoff = rset.getStringValueByName(dateField);
                     if( StringUtils.convertToBool(isCutoff,false) )
                     {
                         // Only count the item if the isCutoff indicator was actually set
                         m_service.executeService(triggerService);
                         ++numItemsProcessed;
                     }
                     // next iteration
                     continue;
                 }

                 Date triggerDate = rset.getDateValueByName(dateField);

                 if( triggerDate != null ) {
                     new Date();
                     m_service.executeService(triggerService);
                     ++numItemsProcessed;
                 }
            }
        }

        // report how many items were processed by this service
        HashMap timerHash = (HashMap)m_service.getCachedObject("rmaPerformanceMonitor");
        if( timerHash != null )
        {
            timerHash.put("numItemsProcessed",new Long(numItemsProcessed));
        }
    }
}
