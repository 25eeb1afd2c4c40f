package norrano;

import commonutils.cache.CacheHandler;
import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.server.ServiceHandler;
import java.util.TreeSet;
import java.util.Vector;

/**
 * NorraNoHandler is the class for most of the records management
 * service calls.
 * In general, it contains methods that are purely
 * supportive of other services, or contain methods that don't fit 
 * into the other service handler classes.
 */
public class NorraNoHandler extends ServiceHandler
{
    /**
     * Query to get the folder metadata for a folderID.
     */
    public static String[] m_folderMetaQuery =
    {
       "QfolderMeta",
       "dFolderID"
    };

    /**
     * Query to get proFolderID, name, and description.
     */
    public static String[] m_proFolderMetaQuery =
    {
       "QproFolderMeta",
       "dProFolderID"
    };

    /**
     * Query to get seriesID, name, classNum, and parent for categoryID.
     */
    public static String[] m_catMetaQuery =
    {
       "QcatMeta",
       "dCategoryID"
    };

    /**
     * Query to get seriesID's name, parent, and flag indicating a root 
     * series.
     */
    public static String[] m_seriesQuery =
    {
       "Qseries",
       "dSeriesID"
    };



    /**
     * Service call handler used to return the disposition folders that
     * are assigned to a retention schedule as a local list.
     * <pre>
     * <b>Parameters:</b>
     * <ul>
     * <li> None </li>
     * </ul>
     * <pre>
     */
    public void getDispositionsAsString()
    {
        // Copies each dDispositionID in CAT_DISPOSITIONS into numbered locals, plus a count.
        // Example: three rows give dDispositionID1, dDispositionID2, dDispositionID3 and
        // dDispositionCount=3.
        int count = 0;
        ResultSet rset = m_binder.getResultSet("CAT_DISPOSITIONS");
        // With no set, or no current row, nothing is written, not even dDispositionCount.
        if (rset == null || !rset.isRowPresent())
        {
            return;
        }

        // Rewinds so every row is counted, whatever row was current.
        rset.first();

        String tempDispositionID = null;
        while (rset.isRowPresent())
        {
            tempDispositionID = rset.getStringValueByName("dDispositionID");                            
            // Pre-increment makes the numbering start at 1, so the last suffix equals the final
            // count.
            m_binder.putLocal("dDispositionID" + ++count, tempDispositionID);
            rset.next();
        }
        m_binder.putLocal("dDispositionCount", String.valueOf(count));

    }


    /**
     * 
     * Service call handler that allow users to set a field on any binder 
     * from a specified resultSet.
     *
     * <pre>
     * <b>Parameters: </b>
     * <ul>
     * <li> param 0: The result set name. </li>
     * <li> param 1: The field to retrieve.  The retrieved value is set
     *               and written out in the local data of the binder. </li>
     * </ul>
     * <pre>
     */
    public void setFieldFromResultSet() throws DataException
    {
        //input param
        String strResultSet = m_currentAction.getParamAt(0);
        //input param
        String strFieldName = m_currentAction.getParamAt(1);

        // Reads only the current row of the named set and stores it in local data under the same
        // field name. With no set or no current row, local data is left unchanged.
        ResultSet rset = m_binder.getResultSet(strResultSet);
        if (rset == null || !rset.isRowPresent())
        {
            return;
        }
 
        String fieldValue = ResultSetUtils.getValue(rset,strFieldName);

        m_binder.putLocal(strFieldName, fieldValue);
    }


    /**
     * Service call handler that retrieves the file plan path of the folder/category  
     * specified in the binder.
     *
     * <pre>
     * <b>Parameters: </b>
     * <ul>
     * <li> param 0: The path result set name. </li>
     * </ul>
     * <pre>
     */
    public void rmaGetFolderPath() throws ServiceException, DataException
    {
        // The path comes from the first of dFolderID, dParentID and dCategoryID that yields a
        // non-empty path. A later ID is tried only when the earlier one is empty or gave no rows.
        DataResultSet drset = null;
        //input param
        String strResultSet = m_currentAction.getParamAt(0);

        //check the dFolderID first
        String folderID = m_binder.getActiveAllowMissing("dFolderID");
        String parentID = m_binder.getActiveAllowMissing("dParentID");
        String categoryID = m_binder.getActiveAllowMissing("dCategoryID");
        if (folderID != null && folderID.length() > 0)
        {
            drset = rmaGetPathEx(folderID, "folder", m_workspace, m_binder);
        }
        // dParentID is walked as a folder ID, not as a category.
        if ((drset == null || drset.isEmpty()) && parentID != null && parentID.length() > 0)
        {
            drset = rmaGetPathEx(parentID, "folder", m_workspace, m_binder);
        }
        if ((drset == null || drset.isEmpty()) && categoryID != null && categoryID.length() > 0)
        {
          
            drset = rmaGetPathEx(categoryID, "category", m_workspace, m_binder);
        }
        // When every candidate fails, no result set is added under the requested name. Otherwise
        // the cursor is put on the first row for readers of the set.
        if (drset != null && !drset.isEmpty())
        {
            drset.first();
            m_binder.addResultSet(strResultSet, drset);
        }

    }


    /**
     * Service call handler that retrieves file plan path for a virtual folder. 
     * Checks the dProFolderID first and then dParentID for the folder information. 
     * 
     * <pre>
     * <b>Parameters: </b>
     * <ul>
     * <li> param 0: The path result set name. </li>
     * </ul>
     * <pre>
     */
    public void rmaGetProFolderPath() throws ServiceException, DataException
    {
        // Same fallback as rmaGetFolderPath, using dProFolderID and then dParentID, both walked as
        // profolders.
        DataResultSet drset = null;
        //input param
        String strResultSet = m_currentAction.getParamAt(0);

        //check the dProFolderID first
        String folderID = m_binder.getActiveAllowMissing("dProFolderID");
        String parentID = m_binder.getActiveAllowMissing("dParentID");
        if (folderID != null && folderID.length() > 0)
        {
            drset = rmaGetPathEx(folderID, "profolder", m_workspace, m_binder);
        }
        if ((drset == null || drset.isEmpty()) && parentID != null && parentID.length() > 0)
        {
            drset = rmaGetPathEx(parentID, "profolder", m_workspace, m_binder);
        }
        // No result set is added when both lookups give no rows.
        if (drset != null && !drset.isEmpty())
        {
            drset.first();
            m_binder.addResultSet(strResultSet, drset);
        }
    }


    /**
     * Service call handler that cacheGets the inherited vital information of 
     * the given binder.  This only occurs when the record is NOT declared 
     * vital.
     *
     * <pre>
     * <b>Parameters: </b>
     * <ul>
     * <li> param 0: The binder source result set. </li>
     * <li> param 1: The inherited vital info result set. </li>
     * <li> param 2: The inherited vital path result set. </li>
     * </ul>
     * <pre>
     */
    public void rmaConditionalGetInheritedVitalInformation() 
                          throws DataException, ServiceException
    {
        //input param, input binder
        String strSourceResultSet = m_currentAction.getParamAt(0);
        //outparam, inherited vital info
        String strInfoResultSet = m_currentAction.getParamAt(1);
        //optional outparam, path
        String strPathResultSet = m_currentAction.getParamAt(2);

        ResultSet sourceResultSet = m_binder.getResultSet(strSourceResultSet);    
        if (sourceResultSet == null || !sourceResultSet.isRowPresent())
        {
            return; //nothing to store vital info from
        }
        //try to retrieve dIsVital from the source result set first, then xIsVital
        String strIsVital = ResultSetUtils.getValue(sourceResultSet, "dIsVital");
        // dIsVital takes precedence. xIsVital is read only when dIsVital is absent.
        if (strIsVital == null)
        {
            strIsVital = ResultSetUtils.getValue(sourceResultSet, "xIsVital");
        }

        // Runs the lookup only for a value that reads as false. The default of true means an
        // unreadable value counts as vital and skips it. When neither field exists, nothing is
        // written.
        if (strIsVital != null && !StringUtils.convertToBool(strIsVital, true))
        {
            rmaGetInheritedVitalInformation(strInfoResultSet, strPathResultSet);
        }
    }


    /**
     * Service call handler that cacheGets the inherited vital information of 
     * the current binder and tries to pull the inherited vital information 
     * from the cache if possible.
     *
     * <pre>
     * <b>Parameters: </b>
     * <ul>
     * <li> param 0: The inherited vital info result set. </li>
     * <li> param 1: The inherited vital path result set. </li>
     * </ul>
     * <pre>
     */
    public void rmaGetInheritedVitalInformation() 
                                        throws DataException, ServiceException
    {
        //outparam, inherited vital info
        String strInfoResultSet = m_currentAction.getParamAt(0);
        //optional outparam, path
        String strPathResultSet = m_currentAction.getParamAt(1);

        rmaGetInheritedVitalInformation(strInfoResultSet, strPathResultSet);
    }


    /**
     * Service call handler that cacheGets the inherited vital information of 
     * the current binder and tries to pull the inherited vital information 
     * from the cache if possible.
     *
     * @param strInfoResultSet The inherited vital info result set.
     * @param strPathResultSet The inherited vital path result set.
     */
    public void rmaGetInheritedVitalInformation(
                 String strInfoResultSet, String strPathResultSet)
                          throws DataException, ServiceException
    {
        //if there is no expected OUT parameters then just return, no need to 
        //proceed any further.
        if ((strInfoResultSet == null || strInfoResultSet.length() <= 0) &&
            (strPathResultSet == null || strPathResultSet.length() <= 0))
        {
            // With neither output requested there is nothing to fill, so no queries run.
            return; 
        }

        String categoryID, folderID;

        categoryID = m_binder.getAllowMissing("dCategoryID");
        folderID = m_binder.getAllowMissing("dFolderID");
        DataResultSet drset = null;

        boolean isVital;
        // Each pass checks the category before the folder. This lets a folder's own category win
        // over its parent folder. The loop leaves without writing anything when no folder ID is
        // left or a folder has no row.
        while (true) //loop will break when there is nothing left to search or we find
                     //inherited vital info
        {
           if (categoryID != null && categoryID.length() > 0)
           {
               // A category found at any level is taken as the vital source without checking its
               // dIsVital.
               if (strInfoResultSet != null && strInfoResultSet.length() > 0)
               {
                   drset = CacheHandler.getCachedQuery(categoryID, 
                                                m_catMetaQuery, m_workspace, 
                                                m_binder);
                   m_binder.addResultSet(strInfoResultSet, drset);
               }
               if (strPathResultSet != null && strPathResultSet.length() > 0)
               {
                   drset = NorraNoHandler.rmaGetPathEx(categoryID, 
                                                                 "category",
                                                          m_workspace, m_binder);
                   m_binder.addResultSet(strPathResultSet, drset);
               }
               //found inherited vital info ***RETURN HERE***
               return; 
           }
           //else fall through and check the folder

           if (folderID == null || folderID.length() <= 0)
           {
               break;   //no more to search
           }
           
           drset = CacheHandler.getCachedQuery(folderID, 
                                        m_folderMetaQuery, m_workspace, 
                                        m_binder);
           //check we have a folder, if not then break
           if (drset == null || !drset.isRowPresent())
           {
                break;
           }

           //if this folder has isVital = 1 then we found inherited vital info
           isVital = StringUtils.convertToBool(
                             ResultSetUtils.getValue(drset, "dIsVital"), false);
           // A missing or unreadable dIsVital defaults to false, so such a folder is passed over
           // and the climb continues.
           if (isVital)
           {
               if (strInfoResultSet != null && strInfoResultSet.length() > 0)
               {
                   //add this result set, its done 
                   m_binder.addResultSet(strInfoResultSet, drset);
               }
               if (strPathResultSet != null && strPathResultSet.length() > 0)
               {
                  drset = NorraNoHandler.rmaGetPathEx(folderID, 
                                                                "folder",
                                                         m_workspace, m_binder);
                   m_binder.addResultSet(strPathResultSet, drset);

               }
               //found inherited vital info ***RETURN HERE***
               return; //we found about all we need so return.
           }

           //did not find inherited vital information we need to go up 
           //another level
           categoryID = ResultSetUtils.getValue(drset,
                                                       "dCategoryID");
           folderID = ResultSetUtils.getValue(drset,
                                                       "dParentID");

        }
    }


    /**
     * Service call handler that returns the freeze reasons for one or more items that are frozen.
     *
     * <pre>
     * <b>Parameters: </b>
     * <ul>
     * <li> param 0: The object type: "folder" or "record". </li>
     * <li> param 1: One of the following:
     *                  - The freeze detail result set is returned and contains all freeze
     *                    reasons for the specified item.
     *                  - The combined result set is returned and contains all freeze reasons
     *                    for the specified item, with additional information about where the 
     *                    freeze originated.
     *               The final format of the resultset depends on whether this parameter is
     *               the only parameter or if there are multiple parameters.
     *            </li>
     * <li> param 2: (Optional) If this parameter exists, then this is the name of the 
     *               result set that will return the freeze derived reason. That is, the 
     *               freeze reason that the frozen item might be included as a result
     *               of being in a frozen folder. 
     * </ul>
     * <pre>
     */
    public void getObjectFolderFreezeReasons() throws ServiceException, DataException
    {
        //REQUIRED input param, folder, or record
        String dObjectType = m_currentAction.getParamAt(0);
        String freezeDetailResultSetName = "";
        String freezeDerivedResultSetName = "";
        String combinedResultSetName = "";

        boolean useCombinedResultSet = false;
        String query;

        String dID, dDocName, dFolderID, parentFolderInListString, selectSQL;

        // Exactly two params select the combined output. Any other count reads params 1 and 2 as
        // the detail and derived set names.
        int size = m_currentAction.getNumParams();
        
        if (size == 2)
        {
            //a single result set name means detail and derived reasons are combined
            useCombinedResultSet = true;
            combinedResultSetName = m_currentAction.getParamAt(1);   
        }
        else
        { 
            freezeDetailResultSetName = m_currentAction.getParamAt(1);
            freezeDerivedResultSetName = m_currentAction.getParamAt(2);
        }

        dID = m_binder.getLocal("dID");
        dDocName = m_binder.getLocal("dDocName");
        dFolderID = m_binder.getLocal("dFolderID");
        String extSourceName = m_binder.getLocal("dSource");

        Vector folderList = new Vector(); //List of folders for the record or folder
        Vector parentFolderList = new Vector(); //List of folders & parents for the record or folder
        
        DataResultSet freezeDetailResultSet = new DataResultSet(); 
        DataResultSet freezeDerivedResultSet = new DataResultSet(); 
        ResultSet temp;
        
        Workspace ws = m_service.getWorkspace();
        DataBinder db = new DataBinder();
            
        // Get all freeze reasons detail that apply directly to the item
        if (dObjectType.equals("record"))
        {
            db.putLocal("dObjectType", dObjectType);
            db.putLocal("dObjectID", dDocName);
            db.putLocal("dID", dID);

            String query1;

            // A record with a dSource gets its reasons by dID. One without gets the
            // internal-document query.
            if(extSourceName != null && extSourceName.length() > 0)
            {
                query1 = "QAllDocumentFreezeReasonsBydID";
            }
            else
            {
                query1 = "QAllInternalDocumentFreezeReasons";
            }
            
            ResultSet temp1 = ws.createResultSet(query1, db);
             
            freezeDetailResultSet.copy(temp1);
            freezeDetailResultSet.first();

            // The column index is looked up once so each row's dFreezeLocation can be rewritten in
            // place.
            FieldInfo finfo = new FieldInfo();
            freezeDetailResultSet.getFieldInfo("dFreezeLocation", finfo);
            int freezeLocationIndex = finfo.m_index;
            freezeDetailResultSet.first();
            while(freezeDetailResultSet.isRowPresent())
            {
                String dSource = ResultSetUtils.getValue(freezeDetailResultSet, "dSource");
                // Rows with a dSource get a blank location. Other rows get a prefix, e.g. "A"
                // becomes "Revision Label: A".
                if(dSource != null && dSource.length() != 0)
                    freezeDetailResultSet.setCurrentValue(freezeLocationIndex , "");
                else
                {
                    String freezeLocation = freezeDetailResultSet.getStringValue(freezeLocationIndex);
                    freezeDetailResultSet.setCurrentValue(freezeLocationIndex , "Revision Label: "+freezeLocation);
                }
                freezeDetailResultSet.next();
            }
        }
        else
        {
            db.putLocal("dObjectType", dObjectType);
            db.putLocal("dObjectID", dFolderID);
            // Folders have no dID, so "0" fills the parameter that the query expects.
            db.putLocal("dID", "0"); //no dID in folders
            query = "QobjectFreezeReasons";
            temp = ws.createResultSet(query, db);
            freezeDetailResultSet.copy(temp);
            freezeDetailResultSet.first();
        }

        //Get list of folders for the folder or item.  Get parent folders for each of these
        if (dObjectType.equals("record"))
        {   
            // db still holds dObjectType, dObjectID and dID from the detail step, and this query
            // reuses them.
            query = "QFoldersForRecordInRecordsFoldersMap";
            temp = ws.createResultSet(query, db);
            DataResultSet folderResultSet = new DataResultSet(); 
            folderResultSet.copy(temp);
            folderResultSet.first();
            folderResultSet.first();
            
            while(folderResultSet.isRowPresent())
            {
                String folderID = ResultSetUtils.getValue(folderResultSet, "dFolderID");
                folderList.add(folderID);
                // The record's own folders also go into parentFolderList, so their freeze reasons
                // count as derived for the record.
                parentFolderList.add(folderID);
                folderResultSet.next();
            }
        }
        else
        {
            // For folders, only the parents are collected for the derived reasons
            folderList.add(dFolderID);
        }

        // For a folder, only its ancestors reach parentFolderList. Its own reasons appear in the
        // detail set alone.
        query = "Qfolder";
        String folderID, parentID;
        int numFolders, folderIndex; 
            
        numFolders = folderList.size();
        for (folderIndex=0; folderIndex<numFolders; folderIndex++)
        {
            folderID = (String) folderList.elementAt(folderIndex);
            // Climbs each starting folder until a folder has no row or an empty dParentID.
            while (true) 
            {
                //Get parent folders for the folder
                db.putLocal("dFolderID", folderID);
                temp = ws.createResultSet(query, db);
                DataResultSet folderItemResultSet = new DataResultSet(); 
                folderItemResultSet.copy(temp);
                folderItemResultSet.first();

                if (folderItemResultSet.isRowPresent())
                {
                    parentID = ResultSetUtils.getValue(folderItemResultSet, "dParentID");
                    if (parentID == null || parentID.length() == 0)
                    {
                        // The current folder has no parent, so break out to process
                        // the next folder in the folderID list
                        break;
                    }

                    // A parent already listed is not added again, but the climb still continues
                    // through it. Example: record folders F3 and F4 sharing parent F1 list F1
                    // once.
                    if (!parentFolderList.contains(parentID) && !folderList.contains(parentID))
                    {
                        // Add this parent foler to the list 
                        parentFolderList.add(parentID);
                    }
                    // Set folderID to the parent folder id. This will effectively repeat the process for
                    // finding parent folders for the parent folder.
                    folderID = parentID;
                }
                else
                {
                    // No parent folder id, so break out to process the next
                    // folder in the folderID list.
                    break;
                }
            }
        }

        //Get freeze reasons for the folder or any of its parent folders
        parentFolderInListString = RecordsProcessingUtils.createInListForStrings(parentFolderList, "''");

        //Get freeze reasons that are derived.  That is, they are associated with
        //a parent folder.  Get the name of the folder so that it can be displayed 
        //in a freeze reason detail report.
        selectSQL = "SELECT FreezeReasonsMap.*, Folders.dFolderName as dFreezeLocation " +
                        "FROM FreezeReasonsMap, Folders " +
                        "WHERE FreezeReasonsMap.dObjectType = 'folder' AND " +
                              "FreezeReasonsMap.dObjectID = Folders.dFolderID AND " +
                              "FreezeReasonsMap.dObjectID IN (" + parentFolderInListString + ") " +
                        "ORDER BY FreezeReasonsMap.dFreezeID, Folders.dFolderName"; 

        // Rows come ordered by freeze ID, then by folder name.
        temp = ws.createResultSetSQL(selectSQL);
        freezeDerivedResultSet.copy(temp);
        freezeDerivedResultSet.first(); //move to the first row

        if (!useCombinedResultSet)
        {
            //Get freeze detail info for the folder or record and derived freeze reasons
            // along with the name of the folder where the freeze detail is
            m_binder.addResultSet(freezeDetailResultSetName, freezeDetailResultSet);
            m_binder.addResultSet(freezeDerivedResultSetName, freezeDerivedResultSet);
        }
        else
        {
            // Combine the result sets into one with the name of the freeze location
            // for each freeze reason.
            DataResultSet combinedResultSet = new DataResultSet();
            // The combined set takes its columns from the derived set, which includes
            // dFreezeLocation as the folder name.
            combinedResultSet.copyFieldInfo(freezeDerivedResultSet);

            // Detail rows are merged before derived rows.
            combinedResultSet.merge(null, freezeDetailResultSet,false);
            combinedResultSet.merge(null, freezeDerivedResultSet,false);

            m_binder.addResultSet(combinedResultSetName, combinedResultSet);
        }

    }


    /**
     *   Query a result set of all freezeIDs for a folder and add them
     *   to a copy of the parent freezeIDs, a TreeSet so that duplicates do 
     *   not appear.
     *   @param dFolderID  the folder to query
     *   @param parentFreezeIDlist of freezeIDs for the record or folder's parent folders
     *   @return TreeSet of freezeIDs 
     *
    */
    private TreeSet getDerivedFreezeIDlist(String dFolderID, TreeSet parentFreezeIDlist) throws ServiceException, DataException 
    {
        TreeSet folderFreezeIDlist;
        String query;
        String freezeID;
        ResultSet temp;
        
        Workspace ws = m_service.getWorkspace();
        DataBinder db = new DataBinder();

        // Works on a clone so the caller's set is not changed. The result is the union of the
        // parent IDs and this folder's freeze IDs.
        folderFreezeIDlist = (TreeSet) parentFreezeIDlist.clone();

        query = "QfolderFreezeReasons";
        db.putLocal("dObjectID", dFolderID);
        temp = ws.createResultSet(query, db);

        DataResultSet folderFreezeResultSet = new DataResultSet(); 
        folderFreezeResultSet.copy(temp);
        folderFreezeResultSet.first();
 
        folderFreezeResultSet.first();
        // The TreeSet holds each freeze ID once, in string order.
        while(folderFreezeResultSet.isRowPresent())
        {
            freezeID = ResultSetUtils.getValue(folderFreezeResultSet, "dFreezeID");
            if (!folderFreezeIDlist.contains(freezeID))
            {
                folderFreezeIDlist.add(freezeID);
            }
            folderFreezeResultSet.next();
        } 

        return folderFreezeIDlist;
    }


    /**
     *   Query a result set of all parent freezeIDs for a folder. 
     *   Add the parent freezeIDs to a TreeSet so that duplicates do 
     *   not appear.
     *   @param folderID  the folder to query for freeze reasons
     *   @param parentID  the parent of the folderID
     *   @return TreeSet of freezeIDs 
     *
    */
    private TreeSet getParentFolderFreezeReasons(String folderID, String parentID) throws ServiceException, DataException 
    {
        ResultSet temp;
        TreeSet freezeList;
        String query, selectSQL, freezeID, folderInListString;
        
        Workspace ws = m_service.getWorkspace();
        DataBinder db = new DataBinder();
        
        query = "Qfolder";

        Vector parentFolderList = new Vector();
        // The folder itself is queried along with all its ancestors.
        parentFolderList.add(folderID);

        // Find the parent id of all the parent folders of the folder.
        // Add all these parent folder ids to the parentFolderList vector
        // which is then used to get freeze ids for all the folders. 
        while (parentID != null && parentID.length() > 0)
        {
            // A parent is added before its row is looked up, so a parent with no row is still
            // included, and the climb stops there.
            parentFolderList.add(parentID);
            db.putLocal("dFolderID", parentID);
            temp = ws.createResultSet(query, db);

            DataResultSet folderItemResultSet = new DataResultSet(); 
            folderItemResultSet.copy(temp);
            folderItemResultSet.first();
 
            if (folderItemResultSet.isRowPresent())
            {
                parentID = ResultSetUtils.getValue(folderItemResultSet, "dParentID");
            }
            else
            { 
               // Parent folder not found, so break out after adding this parent to list
               parentID = null;
            }
        }

        // Get distinct ids of all freeze ids of the parent folders of the original folder. 
        folderInListString = RecordsProcessingUtils.createInListForStrings(parentFolderList, "''");

        // DISTINCT returns each freeze ID once across all listed folders.
        selectSQL = "SELECT DISTINCT dFreezeID FROM FreezeReasonsMap " + 
                       "WHERE dObjectType = 'folder' AND dObjectID IN (" + 
                           folderInListString + ") ORDER BY dFreezeID";

        temp = ws.createResultSetSQL(selectSQL);
        DataResultSet folderFreezeResultSet = new DataResultSet(); 
        folderFreezeResultSet.copy(temp);
        folderFreezeResultSet.first();

        freezeList = new TreeSet();

        folderFreezeResultSet.first();
        while(folderFreezeResultSet.isRowPresent())
        {
            freezeID = ResultSetUtils.getValue(folderFreezeResultSet, "dFreezeID");
            // The TreeSet orders IDs as strings, e.g. "10" sorts before "9".
            freezeList.add(freezeID);
            folderFreezeResultSet.next();
        }
        
        return freezeList;
    }



    /**
     * PathFieldNames:  This String[] stores the names of each of the fields
     * needed for the file plan path queries.  This is used in generating the 
     * DataResultSet that stores the information 
     */
    static private String [] m_pathFieldNames = {"pathid", "pathtype", "pathname", 
                                                 "pathislocalized", "pathfileplantype"};

    /**
     * Regular expression matching an e-mail address.
     */
    static final String strEmailRegEx = "[a-zA-Z0-9._%-]+@[a-zA-Z0-9._%-]+\\.[a-zA-Z]{2,4}";

    /**
     * Walks upward from theID and returns the file plan path root-first, one row per level with
     * the columns in m_pathFieldNames. A folder climbs its parent folders, then its category, then
     * that category's series, then parent series; a profolder climbs only profolders. Example:
     * folder F2 (parent F1), F1 (no parent, category C1), C1 (series S2), S2 (parent S1) gives
     * rows S1, S2, C1, F1, F2. The result is never null; an empty ID or an unknown type gives a
     * set with no rows.
     */
    public static DataResultSet rmaGetPathEx(String theID, String type, 
                                             Workspace ws, DataBinder binder)
                              throws ServiceException, DataException
    {
        DataResultSet tempResultSet = null;
        DataResultSet pathResults = new DataResultSet(m_pathFieldNames);

        Vector resultHolder = new Vector();
        //variables that will be used in the loop
        String currentID = theID;
        // type must not be null, since it is lowercased before the loop checks it.
        String currentType = type.toLowerCase();
        String currentName = null; //returned from query
        String originalID = null;
        String currentLocalized = "";  //returned from query
        String currentFilePlanType = ""; //returned from query

        Vector currVector = null;
        
        //while !null
        while (true)
        {
            // The walk ends when a branch clears currentID or currentType to mark that there is no
            // higher level.
            if ( (currentID == null) || (currentID.length() == 0) ||
                 (currentType == null) || (currentType.length() == 0) )
            {
                break;
            }
            // Kept so a level naming itself as its own parent ends the walk. Only a direct self
            // reference is caught this way.
            originalID = currentID;
            // Elements must go in the order of m_pathFieldNames: id, type, name, localized flag,
            // file plan type.
            currVector = new Vector(3);
            currVector.addElement(currentID);
            currVector.addElement(currentType);
            //query on ID to get path alias, parent, category
            if (currentType.equalsIgnoreCase("series"))
            {
                //run series query
                try
                {
                     
                    tempResultSet = CacheHandler.getCachedQuery(currentID, 
                                                         m_seriesQuery, ws, binder);
                    currentName = ResultSetUtils.getValue(tempResultSet, 
                                                         "dSeriesName");
                    // For a series the localized column carries dIsRootSeries. Null becomes "" so
                    // the row holds no null.
                    currentLocalized = ResultSetUtils.getValue(tempResultSet,
                                                         "dIsRootSeries");
                    if (currentLocalized == null)
                    {
                        currentLocalized = "";
                    }
                }
                catch (Exception e)
                {
                    // on a missing series, return the path found so far
                    return pathResults;
                }

                currVector.addElement(currentName);
                currVector.addElement(currentLocalized);
                currVector.addElement(currentFilePlanType);
                
                resultHolder.addElement(currVector);

                //reset currentVars
                currentName = null;
                currentID = null;
                currentLocalized = "";
                currentFilePlanType = ""; 

                //set currentID to parentID, set currentType="SERIES"
                currentID = ResultSetUtils.getValue(tempResultSet, "dParentSeriesID");
                // An empty parent series, or one equal to this series, ends the walk.
                if ( (currentID == null) || (currentID.length() == 0) ||
                     originalID.equals(currentID))
                {
                    currentID = null;
                    currentType = null;
                } 
                else
                {
                    currentType = "series";
                }
            }
            else if (currentType.equalsIgnoreCase("category"))
            {
                //run category meta query
                try
                {
                    
                    // A category with no row still adds a row, named "NonExistentCategoryID:" plus
                    // the ID. If the query returns null, the walk ends after that row.
                    tempResultSet = CacheHandler.getCachedQuery(currentID, 
                                                          m_catMetaQuery, 
                                                               ws, binder); 
                    //a missing category is recorded with a placeholder name
                    if(tempResultSet != null && tempResultSet.isRowPresent())
                        currentName = ResultSetUtils.getValue(tempResultSet, 
                                                              "dCategoryName");
                    else
                        currentName = "NonExistentCategoryID:" + currentID;
                }
                catch (Exception e)
                {
                    // A failing category lookup aborts the whole path with a ServiceException. A
                    // failing series lookup instead returns early.
                    String msg = LocaleUtils.encodeMessage("csRmaNonExistentCategory", null, 
                                                         currentID);
                    throw new ServiceException(msg, e);
                }
                currVector.addElement(currentName);
                currVector.addElement(currentLocalized);
                currVector.addElement(currentFilePlanType);
                
                resultHolder.addElement(currVector);

                currentName = null;
                currentID = null;
                currentLocalized = "";
                currentFilePlanType = ""; 
                
                //set currentID to parentID, set currentType="SERIES"
                if(tempResultSet != null && !tempResultSet.isEmpty())
                {
                    // A category's parent level is its series, so the walk switches type to
                    // series.
                    currentID = ResultSetUtils.getValue(tempResultSet, "dSeriesID");
                }
                if ( (currentID == null) || (currentID.length() == 0) ||
                     originalID.equals(currentID))
                {
                    currentID = null;
                    currentType = null;
                } 
                else
                {
                    currentType = "series";
                }
            }
            else if (currentType.equalsIgnoreCase("folder"))
            {
                //run folder meta query
                try
                {
                    
                    tempResultSet = CacheHandler.getCachedQuery(currentID, 
                                                        m_folderMetaQuery, ws, binder); 
                    //a missing folder is recorded with a placeholder name
                    if (tempResultSet != null && tempResultSet.isRowPresent())
                    {
                        currentName = ResultSetUtils.getValue(tempResultSet, "dFolderName");
                        // Only folder rows carry a file plan type. Null becomes "".
                        currentFilePlanType = ResultSetUtils.getValue(tempResultSet,"dFilePlanType");
                        if (currentFilePlanType == null)
                        {
                            currentFilePlanType = "";
                        }
                    }
                    else
                    {
                        currentName = "NonExistentFolderID:" + currentID;
                    }
               }
               catch (Exception e)
               {
                  String msg = LocaleUtils.encodeMessage("csRmaNonExistentFolder", null, 
                                                            currentID);
                  throw new ServiceException(msg, e);
               }
               currVector.addElement(currentName);
               currVector.addElement(currentLocalized);
               currVector.addElement(currentFilePlanType);
               resultHolder.addElement(currVector);
               currentName = null;
               currentID = null;
               currentLocalized = "";
               currentFilePlanType = ""; 
               //set currentID to parentID, set currentType="FOLDER"
               if (tempResultSet != null && tempResultSet.isRowPresent())
                         currentID = ResultSetUtils.getValue(tempResultSet, "dParentID");
               // Without a usable parent folder, the walk moves to the folder's category. Failing
               // that, it moves to the folder's series. Example: a top folder with dCategoryID C1
               // continues as category C1. With both empty, the walk ends.
               if (currentID == null || currentID.length() == 0 ||
                        originalID.equals(currentID))
               {
                   // Do not throw an error here.  It is not necessarily an error
                   // to have a folder id with no category id. 
                    try
                    {
                        currentID = ResultSetUtils.getValue(tempResultSet,"dCategoryID");
                    }
                    catch (Exception exx)
                    {
                        System.out.println("Error in getPathEx:\n" +
                                            "\t theID=" + theID + "\t" +
                                            "type=" +type);
                        System.out.println("\tcurrentID=" + currentID + "\t" +
                                            "type=" + currentType);                
                    }
                    if (currentID == null || currentID.length() == 0)
                    {
                        try
                        {
                            currentID = ResultSetUtils.getValue(tempResultSet,"dSeriesID");
                        }
                        catch (Exception exx)
                        {
                            System.out.println("Error in getPathEx:\n" +
                                                "\t theID=" + theID + "\t" +
                                                "type=" +type);
                            System.out.println("\tcurrentID=" + currentID + "\t" +
                                                "type=" + currentType);
                        }
                        // Only the series fallback is compared with originalID.
                        if (currentID == null || currentID.length() == 0 || originalID.equals(currentID))
                        {
                            currentID = null;
                            currentType = null;
                        }
                        else
                        {
                            currentType = "series";
                        }
                    }
                    else
                    {
                        currentType = "category";
                    }
                }
                else                 
                {
                      currentType = "folder";
                }
            }
            else if (currentType.equalsIgnoreCase("profolder"))
            {
                //run pro folder meta query
                try
                { 
                    // For a profolder the localized column carries dIsRootFolder. It is read
                    // before checking for a row and defaults to "".
                    tempResultSet = CacheHandler.getCachedQuery(currentID, 
                                                            m_proFolderMetaQuery, 
                                                                 ws, binder); 
                    //a missing folder is recorded with a placeholder name
                    currentLocalized = ResultSetUtils.getValue(tempResultSet,
                                                                       "dIsRootFolder");
                    if (currentLocalized == null)
                    {
                        currentLocalized = "";
                    }
                 
                    if (tempResultSet != null && tempResultSet.isRowPresent()) 
                        currentName = ResultSetUtils.getValue(tempResultSet, 
                                                                      "dProFolderName");
                    else 
                        currentName = "NonExistentFolderID:" + currentID;
                }
                catch (Exception e)
                {
                   String msg = LocaleUtils.encodeMessage("csRmaNonExistentFolder", null, 
                                                               currentID);
                   throw new ServiceException(msg, e);
               }
               currVector.addElement(currentName);
               currVector.addElement(currentLocalized);
               resultHolder.addElement(currVector);
               currentName = null;
               currentID = null;
               currentLocalized = "";

               //set currentID to parentID, set currentType="PROFOLDER"
               if (tempResultSet != null && tempResultSet.isRowPresent())
                   currentID = ResultSetUtils.getValue(tempResultSet, "dParentID");
               // The profolder chain never moves on to a category or series. An empty or self
               // parent ends the walk.
               if ( (currentID == null) || (currentID.length() == 0) ||
                    originalID.equals(currentID))
               {
                   // Do not throw an error.  Having no parentID can be OK
                   currentID = null;
                   currentType = null;
               } 
               else 
               {
                     currentType = "profolder";
               }
            }
            else
            {
               break;
            }                        
        }

        // Rows are added only here, after the walk, reversing the leaf-first order of resultHolder
        // into root-first order. Any return from inside the loop therefore yields a set with no
        // rows.
        for (int jj=resultHolder.size()-1; jj>=0; jj--)
        {
            pathResults.addRow((Vector) resultHolder.elementAt(jj));
        }
        return pathResults;
    }
    
}
