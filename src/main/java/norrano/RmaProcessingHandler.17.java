package norrano;
import zendatra.common.LocaleUtils;
import zendatra.common.NumberUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.PropParameters;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.server.ServiceHandler;
import zendatra.server.alert.AlertUtils;
import zendatra.shared.AliasData;
import zendatra.shared.SharedObjects;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

public class RmaProcessingHandler extends ServiceHandler
{
    public void rmaMarkRelatedContent() throws ServiceException, DataException
    {
        // Parameter 0 names the result set of items whose related content is marked.
        if (m_currentAction.getNumParams() > 0)
        {
            String rsetName = m_currentAction.getParamAt(0);
            StringBuilder relationsToMark = new StringBuilder();
            // Missing or unparsable means only the listed relations are marked.
            boolean isMarkAllRelations = StringUtils.convertToBool(m_binder.getAllowMissing("IsMarkAllRelations"), false);
            if (!isMarkAllRelations)
            {
                String[] tmpRelations = m_binder.getAllowMissing("RelationsToMark").split(",");
                for (int i = 0; i < tmpRelations.length; ++i)
                {
                    DataBinder db = new DataBinder();
                    db.putLocal("dLinkTypeName", tmpRelations[i]);
                    ResultSet rset = m_workspace.createResultSet("QrelatedTypesByName", db);
                    if (rset.first())
                    {
                        // Each ID gets a leading comma, so two matches give ",3,7". The split in
                        // rmaMarkRelatedContentEx yields an empty first element, which it skips.
                        // Names with no matching link type are dropped.
                        relationsToMark.append(",").append(rset.getStringValueByName("dLinkTypeID"));
                    }
                }
            }
            rmaMarkRelatedContentEx(rsetName, relationsToMark.toString(), isMarkAllRelations);
        }
    }

    private void rmaMarkRelatedContentEx(String resultName, String relationsToMark, boolean isMarkAllRelations) 
                                                throws ServiceException, DataException
    {
        DataResultSet drset = new DataResultSet();
        // The loop works on a copy, so the queries and services run inside it leave this cursor
        // alone.
        drset.copy(m_binder.getResultSet(resultName));
        for (drset.first(); drset.isRowPresent(); drset.next())
        {
            String dID = drset.getStringValueByName("dID");
            String dSource = drset.getStringValueByName("dSource");
            if ((dSource==null) || (dSource.length() == 0))
            {
                dSource = "CS";
            }
            DataBinder db = new DataBinder();
            db.putLocal("dID", dID);
            db.putLocal("dSource", dSource);
            if (isMarkAllRelations)
            {
                DataResultSet relatedRset = new DataResultSet();
                // The query result is copied into memory before further workspace calls are made
                // inside the loop.
                relatedRset.copy(m_workspace.createResultSet("QrelatedContentByIdIgnoreParent", db));
                for (relatedRset.first(); relatedRset.isRowPresent(); relatedRset.next())
                {
                    String linkKey = relatedRset.getStringValueByName("dLinkKey");
                    // The item's own dID is passed so that it is left out of the items marked
                    // through this link.
                    rmaMarkRelatedContentByLinkKeyEx(linkKey, dID);
                }
            }
            else
            {
                String[] relations = relationsToMark.split(",");
                for (int i = 0; i < relations.length; i++)
                {
                    String relationID = relations[i];
                    if ((relationID != null) && (relationID.length() > 0))
                    {
                        db.putLocal("dLinkTypeID", relationID);
                        DataResultSet relatedRset = new DataResultSet();
                        relatedRset.copy(m_workspace.createResultSet("QrelatedContentByIDAndType", db));
                        for (relatedRset.first(); relatedRset.isRowPresent(); relatedRset.next())
                        {
                            String linkKey = relatedRset.getStringValueByName("dLinkKey");
                            rmaMarkRelatedContentByLinkKeyEx(linkKey, dID);
                        }
                    }
                }
            }
        }
    }

    private void rmaMarkRelatedContentByLinkKeyEx(String linkKey, String excludeID) 
                                                throws ServiceException, DataException
    {
        String currentDateString = LocaleUtils.formatODBC(new Date());
        // The service run in the loop reads and writes m_binder's local data, so a snapshot is
        // taken here and put back after the loop; the caller's dID and other locals come out
        // unchanged.
        Properties oldProps = (Properties)m_binder.getLocalData().clone();
        DataBinder db = new DataBinder();
        db.putLocal("dLinkKey", linkKey);
        db.putLocal("dID", excludeID);
        DataResultSet drset = new DataResultSet();
        drset.copy(m_workspace.createResultSet("QrelatedContentByKeyAndNotID", db));
        for (drset.first(); drset.isRowPresent(); drset.next())
        {
            String dID = drset.getStringValueByName("dID");
            String dSource = drset.getStringValueByName("dSource");
            // "CS" selects the unprefixed query name. Any other source is used as a prefix on the
            // query name. rmaMarkRelatedContentEx maps an empty source to "CS" for the lookup, and
            // this undoes that.
            if (dSource.equals("CS"))
            {
                dSource = "";
            }
            db.putLocal("dID", dID);
            db.putLocal("xRelatedContentTriggerDate", currentDateString);
            m_workspace.execute(dSource + "UdocMetaRelatedContentTriggerDate", db);
            m_binder.putLocal("dID", dID);
            m_binder.putLocal("dRmaProcessState", "O");
            m_binder.putLocal("dVitalState", "O");
            m_binder.putLocal("dStartTime", currentDateString);
            // The service takes dID, the states and dStartTime from the m_binder locals set just
            // above.
            m_service.executeService("EDIT_RECORD_PROCESS_AND_VITAL_STATE_NO_SUBJECT");
            m_workspace.execute("UindexerStatus", db);
        }
        m_binder.setLocalData(oldProps);
    }

    public void rmaMarkFolderCutoff() throws ServiceException, DataException
    {
        if (m_currentAction.getNumParams() > 0)
        {
            DataResultSet folderInfo = new DataResultSet();
            folderInfo.copy(m_binder.getResultSet(m_currentAction.getParamAt(0)));
            boolean isFolderClosed = StringUtils.convertToBool(folderInfo.getStringValueByName("dIsClosed"), false);
            if (!isFolderClosed && SharedObjects.getEnvValueAsBoolean("RmaCloseFolderOnMarkCutoff", false))
            {
                m_service.executeService("CLOSE_FOLDER_SUB_SERVICE");
                // After the close sub-service, the folder row read before closing is put back
                // under the action's result-set name.
                m_binder.addResultSet(m_currentAction.getParamAt(0), folderInfo);
                isFolderClosed = true;
            }
            // A cutoff is recorded only for a closed folder. When the folder is open and closing
            // on cutoff is off, nothing is written and isFolderClosed is "false".
            if (isFolderClosed)
            {
                m_workspace.execute("UfolderCutoff", m_binder);
            }
            m_binder.putLocal("isFolderClosed", "" + isFolderClosed);
        }
    }
    
    public void getLocalizedFieldNamesInMetadataHistoryResultSet()
        throws ServiceException, DataException
    {
        // Two parameters are needed: the metadata definition table name and the history result set
        // name.
        if(m_currentAction.getNumParams() > 1)
        {
            DataResultSet metaDef = SharedObjects.getTable(m_currentAction.getParamAt(0));
            String rsetName = m_currentAction.getParamAt(1);
            DataResultSet drset = (DataResultSet)m_binder.getResultSet(rsetName);
            DataResultSet auxSet = SharedObjects.getTable("AllAuxiliaryMetadataFields");
            Vector<FieldInfo> finfo = new Vector<FieldInfo>();
            FieldInfo field = new FieldInfo();
            field.m_name = "dMetaDataCaption";
            field.m_type = 6;
            finfo.add(field);
            // Adds the caption column to the existing result set before its rows are filled in.
            drset.mergeFieldsWithFlags(finfo, 2);
            int index = drset.getFieldInfoIndex("dMetaDataCaption");
            for (drset.first(); drset.isRowPresent(); drset.next())
            {
                String fieldName = drset.getStringValueByName("dMetaDataField");
                // The caption comes from the definition table, then from the auxiliary fields
                // table if present, and otherwise is the raw field name.
                String fieldCaption = ResultSetUtils.findValue(metaDef, "dName", fieldName, "dCaption");
                if (fieldCaption == null)
                {
                    if(auxSet != null)
                    {
                        fieldCaption = ResultSetUtils.findValue(auxSet, "dName", fieldName, "dCaption");
                    }
                    if(fieldCaption == null)
                    {
                        fieldCaption = fieldName;
                    }
                }
                drset.setCurrentValue(index, fieldCaption);
            }
        }
    }

    /**
     * For each folder row, this adds one map row per ancestor of its parent, plus a row for the
     * parent itself. For example, folder F at depth 3 under P, whose map holds root R, gets (F,R)
     * and (F,P). Each folder commits in its own transaction. Batch errors are only traced. Any
     * other error rolls back that folder only, and the loop goes on.
     */
    public void upgradeFoldersAncestorsMap()
       throws ServiceException, DataException
    {
        boolean inTran = false;
        String rsetName = m_currentAction.getParamAt(0);
        DataResultSet drset = (DataResultSet)m_binder.getResultSet(rsetName);
        ResultSet rset = null;
        for(drset.first(); drset.isRowPresent(); drset.next())
        {
           try{
              String folderID = ResultSetUtils.getValue(drset, "dFolderID");
              String parentID = ResultSetUtils.getValue(drset, "dParentID");
              String folderDepth = ResultSetUtils.getValue(drset, "dDepth");
              String immediateParentDepth = null;
              Properties props = new Properties();
              PropParameters arg = new PropParameters(props);
            
              // A missing or unparsable depth counts as 1, which skips the ancestor lookup.
              int depth = NumberUtils.parseInteger(folderDepth, 1);
              // Statements batched for the previous folder must not run again for this one.
              m_workspace.clearBatch();
              if( depth > 1)
              {
                 props.put("dParentID", parentID);
                 rset = m_workspace.createResultSet("QparentAncestorMap", arg);
                 if (rset != null && rset.isRowPresent())
                 {
                    DataResultSet ansFolders = new DataResultSet();
                    ansFolders.copy(rset);
                    // Every row of the parent's map carries the parent's own depth, so the first
                    // row is enough.
                    immediateParentDepth = ResultSetUtils.getValue(ansFolders, "dFolderDepth");
                     for(ansFolders.first(); ansFolders.isRowPresent(); ansFolders.next())
                     {
                        String ancID = ResultSetUtils.getValue( ansFolders, "dAncestorID");
                        String ancDepth = ResultSetUtils.getValue(ansFolders, "dAncestorDepth");
                        // Rows whose ancestor is "idcnull" are skipped, here and in
                        // updateFoldersAncestorsMap.
                        if (ancID != null && !ancID.equals("idcnull"))
                        {
                            props.put("dFolderID", folderID);
                            props.put("dFolderDepth", folderDepth);
                            props.put("dAncestorID", ancID); 
                            props.put("dAncestorDepth", ancDepth); 
                 
                            try
                            {
                                m_workspace.addBatch("IfolderAncestorMap", arg);
                            }catch(Exception e)
                            {
                                Report.trace("urm.background", "Unable to add batch:", e);
                            }
                        }
                    }
                 }
              }
              props.put("dFolderID", folderID);
              props.put("dAncestorID", parentID); 
              props.put("dFolderDepth", folderDepth);
              // This stays unset when the parent has no map rows.
              if (immediateParentDepth != null)
              {
                  props.put("dAncestorDepth", immediateParentDepth); 
              }
              
              try
              {
                  m_workspace.addBatch("IfolderAncestorMap", arg);
              } catch (Exception e)
              {
                  Report.trace("urm.background", "Unable to add batch:", e);
              }
                  
              inTran = true;
              m_workspace.beginTranEx(4);
              int[] updateCounts = null;
              try
              {
                  updateCounts = m_workspace.executeBatch();
              }
              catch(Exception e)
              {
                  Report.trace("urm.background", "Unable to execute batch:", e);
              }
              m_workspace.commitTran();
              inTran = false;
           
           }catch (Exception e) {
               if (inTran)
               {
                  m_workspace.rollbackTran();
               }
               m_workspace.clearBatch();
               inTran = false;
           }
        }
    }

    public void updateFoldersAncestorsMap()
        throws ServiceException, DataException
    {
        String type = m_currentAction.getParamAt(0);
        if (type != null && type.length() == 0)
        {
        }

        Properties props = new Properties();
        PropParameters args = new PropParameters(props);
        String parentID = m_binder.getAllowMissing("dParentID");
        String folderID = m_binder.getAllowMissing("dFolderID");
        String folderDepth = m_binder.getAllowMissing("dDepth");
        String parentDepth = "";
        DataResultSet ancestors = new DataResultSet();
        DataResultSet children = new DataResultSet();

        props.put("dFolderID", folderID);
        props.put("dFolderDepth", folderDepth);

        ResultSet rset;
        
        // props keeps dFolderID and dFolderDepth from above. Every later insertFolderAncestor call
        // with a null folder reuses them, until a child ID replaces them.
        if (type.equals("isNew"))
        {           
           if (parentID != null && parentID.length() > 0)
           {
              props.put("dParentID", parentID);
              rset = m_workspace.createResultSet("QparentAncestorMap", args);
              if (rset != null && rset.isRowPresent())
              {
                  ancestors.copy(rset);
              }
           }
           if (ancestors.isRowPresent())
           {
              parentDepth = ResultSetUtils.getValue(ancestors, "dFolderDepth");
           }
           
           // Inserts the row linking the new folder to its immediate parent, then one row for each
           // ancestor of that parent.
           insertFolderAncestor(props, folderID, folderDepth, parentID, parentDepth);
           
           for(ancestors.first(); ancestors.isRowPresent(); ancestors.next())
           {
              parentID = ResultSetUtils.getValue(ancestors, "dAncestorID");
              if (!parentID.equals("idcnull"))
              {
                  parentDepth = ResultSetUtils.getValue(ancestors, "dAncestorDepth");
                  insertFolderAncestor(props, null, null, parentID, parentDepth);
              }
           } 
        }
        else if (type.equals("isDelete"))
        {
           // Deletes rows by the dFolderID already in props. isDeleteTree also deletes the rows of
           // the folder's children.
           m_workspace.execute("DfolderAncestorsMap", args);
        }
        else if (type.equals("isDeleteTree"))
        {
           m_workspace.execute("DfolderAncestorsMap", args);
           m_workspace.execute("DfolderChildrenMap", args);
        }
        else if (type.equals("isMove"))
        {
           // Order matters here. The new parent's ancestors, this folder's children and the old
           // parent's ancestors are all read before this folder's map rows are deleted.
           DataResultSet oldFolderInfo = (DataResultSet)m_binder.getResultSet("FOLDER_INFO_OLD");
           String oldParentID = ResultSetUtils.getValue(oldFolderInfo, "dParentID");
           
           props.put("dParentID", parentID);
           rset = m_workspace.createResultSet("QparentAncestorMap", args);
           if (rset != null && rset.isRowPresent())
           {
               ancestors.copy(rset);
           }
           // Looks up children by this folder's dFolderID, set in props at the start.
           rset = m_workspace.createResultSet("QfolderChildrenMap", args);
           if (rset != null && rset.isRowPresent())
           {
               children.copy(rset);
           }
           
           //collect the ancestors of the old parent
           props.put("dParentID", oldParentID);
           DataResultSet oldAncestors = new DataResultSet();
           rset = m_workspace.createResultSet("QparentAncestorMap", args);
           if (rset != null && rset.isRowPresent())
           {
               oldAncestors.copy(rset);
           }
           
           //Delete all ancestors for this folder
           m_workspace.execute("DfolderAncestorsMap", args);
        
           // parentDepth stays empty when the new parent has no map rows.
           if (ancestors.isRowPresent())
           {
               parentDepth = ResultSetUtils.getValue(ancestors, "dFolderDepth");
           }
           // Insert this folder and its immediate parent into the map
           insertFolderAncestor(props, null, null, parentID, parentDepth);
        
           // Add a row for all the ancestors of immediate parent
           for(ancestors.first(); ancestors.isRowPresent(); ancestors.next())
           {
              parentID = ResultSetUtils.getValue(ancestors, "dAncestorID");
              parentDepth = ResultSetUtils.getValue(ancestors, "dAncestorDepth");
              if (!parentID.equals("idcnull"))
              {
                 insertFolderAncestor(props, null, null, parentID, parentDepth);
              }
           }
        
           for (children.first(); children.isRowPresent(); children.next())
           {
                String childFolderID = ResultSetUtils.getValue(children, "dFolderID");
                String childFolderDepth = ResultSetUtils.getValue(children, "dFolderDepth");
              
                // From here props holds the child's dFolderID, so the deletes and inserts below
                // act on the child's rows, not the moved folder's.
                insertFolderAncestor(props, childFolderID, childFolderDepth, folderID, folderDepth);
               
                // Each child loses its links to the old parent's ancestors. It then gains links to
                // the new parent's ancestors.
                for (oldAncestors.first(); oldAncestors.isRowPresent(); oldAncestors.next())
                {
                    parentID = ResultSetUtils.getValue(oldAncestors, "dAncestorID");
                    //Delete the child's entry for each old ancestor
                    props.put("dAncestorID", parentID);
                    m_workspace.execute("DfolderAndAncestoryID", args);             
                }
                
                // Add a new rows from new Ancestors Mapping to all the folder's children 
               for(ancestors.first(); ancestors.isRowPresent(); ancestors.next())
               {
                  parentID = ResultSetUtils.getValue(ancestors, "dAncestorID");
                  if (!parentID.equals("idcnull"))
                  {
                    parentDepth = ResultSetUtils.getValue(ancestors, "dAncestorDepth");
                    insertFolderAncestor(props, null, null, parentID, parentDepth);
                  }
               }
           }
        }
    }

    public void cleanupRemovedReviewers() throws ServiceException, DataException
    {
        m_workspace.createResultSet("QallDispReviewers", m_binder);
    }
 
    public void getApproveingAndMarkCompleteReviewers(String reviewers,
        ArrayList approvalList,ArrayList markCompletList) throws ServiceException, DataException
    {
        // Alias expansion is on unless the setting is false.
        boolean isAlias = SharedObjects.getEnvValueAsBoolean("RmaApprovalAndMarkCompleteMappedToAlias", true);
        String tempReviewer = "";
        String appUser = m_binder.getLocal("dApprovingUser");
        if(appUser != null && appUser.length() > 0)
        {
            // The approver and completer are written between commas. Approver "a" and completer
            // "b" give ",a,b,". The completer is appended only when an approver is set.
            tempReviewer = "," + appUser + ",";
            if(isAlias)
            {
                expandUserListFromAlias(appUser, approvalList);
            }
            else
            {
                approvalList.add(appUser);
            }
        }
        String compUser = m_binder.getLocal("dMarkCompleteUser");
        if(compUser != null && compUser.length() > 0)
        {
            if(tempReviewer.length() > 0)
            {
                tempReviewer += compUser + ",";
            }
            if(isAlias)
            {
                expandUserListFromAlias(compUser, markCompletList);
            }
            else
            {
                markCompletList.add(compUser);
            }
        }
        if(tempReviewer.length() > 0)
        {
            reviewers = tempReviewer;
        }
    }
    
    protected void expandUserListFromAlias(String alias, ArrayList userList)
        throws DataException
    {
        AliasData aliases = (AliasData)SharedObjects.getTable("Alias");
        String[][] users = aliases.getUsers(alias);
        String user;
        for(int i = 0; i < users.length; ++i)
        {
            // Only the first column of each user row is taken.
            user = users[i][0];
            userList.add(user);
        }
    }
    
   /**
    * Null or empty folderID or ancestorID leave the value already in props. Callers set the folder
    * once and then vary only the ancestor. Depth follows the same test as its ID, so a depth is
    * never written without its ID.
    */
   protected void insertFolderAncestor(Properties props, String folderID,
                                       String folderDepth, String ancestorID,
                                       String ancestorDepth)
            throws DataException, ServiceException {
        if (folderID != null && folderID.length() > 0) {
            props.put("dFolderID", folderID);
        }
        if (folderID != null && folderID.length() > 0) {
            props.put("dFolderDepth", folderDepth);
        }
        if (ancestorID != null && ancestorID.length() > 0) {
            props.put("dAncestorID", ancestorID);
        }
        if (ancestorID != null && ancestorID.length() > 0) {
            props.put("dAncestorDepth", ancestorDepth);
        }

        PropParameters args = new PropParameters(props);
        try{
            m_workspace.execute("IfolderAncestorMap", args);
        }
        catch(Exception e){
            // After a failed insert, the same folder and ancestor pair is looked up in the map.
            ResultSet rset = m_workspace.createResultSet("QexitFolderAncestorMap", args);
            if (rset == null || rset.isEmpty())
            {
                m_service.createServiceException(e, null);
            }
        }
    }
    
    /**
     * This method resets the xIsRecord flag on all documents from the configured record definition
     * @throws DataException
     */
    public void rmaSetIsRecordFlag() throws DataException, ServiceException
    {
        Workspace ws = m_service.getWorkspace();
        // Unset, empty or containing "-" means all three flags must be 0. Otherwise each of D, E
        // and R adds its flag. For example, "DE" gives " xIsDeletable=0  AND  xIsEditable=0".
        String recordIconDisplay = SharedObjects.getEnvironmentValue("RmaRecordIconDisplay");
        String whereClause = "";
        if (recordIconDisplay == null || recordIconDisplay.length() == 0 || recordIconDisplay.contains("-") )
           whereClause = "xIsDeletable=0 AND xIsEditable=0 AND xIsRevisionable=0";
        else {
           if( recordIconDisplay.contains("D") ){
              whereClause = " xIsDeletable=0 ";
            }
           if( recordIconDisplay.contains("E") ){
              if( whereClause.length() > 0 )
                  whereClause += " AND ";
              whereClause += " xIsEditable=0";
            }
           if( recordIconDisplay.contains("R") ){
              if( whereClause.length() > 0 )
                  whereClause += " AND ";
              whereClause += " xIsRevisionable=0";
            }
        }
        
        // All rows are reset before the matching rows are set to '1'. Records that no longer match
        // the definition lose the flag only because of this order.
        ws.executeSQL("UPDATE DocMeta SET xIsRecord = '0'");
        ws.executeSQL("UPDATE DocMeta SET xIsRecord = '1' WHERE " + whereClause );
        //check for alert and delete it if exists
        if(AlertUtils.existsAlert("RmaRecordsDefinitionChanged", 1))
        {
            DataBinder alertBinder = new DataBinder();
            alertBinder.putLocal("alertId", "RmaRecordsDefinitionChanged");
            AlertUtils.deleteAlert(alertBinder);
        }

    }

    public static Object idcVersionInfo(Object arg)
    {
        return "releaseInfo=7.3.5.185,relengDate=2013-07-11 17:07:21Z,releaseRevision=$Rev: 106801 $";
    }
}
