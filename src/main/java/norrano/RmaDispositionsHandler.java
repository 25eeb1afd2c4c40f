package norrano;

import commonutils.cache.CacheHandler;
import commonutils.credentialstore.CuCredentialStoreUtils;
import commonutils.util.CUCommonUtils;

import zendatra.common.ClassHelper;
import zendatra.common.FileUtils;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.NumberUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.MapParameters;
import zendatra.data.Parameters;
import zendatra.data.PropParameters;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.data.WorkspaceUtils;
import zendatra.filestore.FileStoreProvider;
import zendatra.filestore.FileStoreProviderHelper;
import zendatra.filestore.IdcFileDescriptor;
import zendatra.jdbc.JdbcConnectionUtils;
import zendatra.jdbc.JdbcWorkspace;
import zendatra.server.DocServiceHandler;
import zendatra.server.InternetFunctions;
import zendatra.server.PageMerger;
import zendatra.server.Service;
import zendatra.server.ServiceHandler;
import zendatra.server.UserStorage;
import zendatra.shared.ComponentClassFactory;
import zendatra.shared.PluginFilters;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserData;
import zendatra.util.IdcMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import norrano.simplestorage.SimpleStorage;

/**
 * A service class for Disposition.
 *
 */
public class RmaDispositionsHandler extends ServiceHandler {

    /**
     * The peer handlers below are looked up by name from the active service in init and stay null
     * until then; if a registered handler has another class, the cast in init throws
     * ClassCastException.
     */
    protected RmaAccessSecurityHandler m_rmaSecurityHandler = null;
    /**
     * Caches disposition locations for updateLocationInfoEx and supplies the parent path lists
     * that decide how many sets of files the export methods write for each item.
     */
    protected NorraNoHandler m_rmaHandler = null;
    /**
     * Shared helper used throughout this class: it picks source-specific retention step table
     * names, repeats queries for physical items, gives the archive format and writes the metadata
     * file for exports.
     */
    protected RmaCommonHandler m_rmaCommonHandler = null;
    /**
     * Unlike the peers above, this one is not looked up: init builds and initialises a separate
     * instance, and scrubRecord relies on it to delete revision files.
     */
    protected DocServiceHandler m_docHandler = null;
    
    /**
     * Service class inialization.
     * 
     * @param service currently active service
     * @throws ServiceException
     * @throws DataException
     */
    @Override
    public void init( Service service )
        throws ServiceException, DataException
    {
        // super.init must run first because it sets m_service, and every getHandler call below
        // reads m_service.
        super.init(service);
        // pull reference to security handler. Post-install init.
        m_rmaSecurityHandler = (RmaAccessSecurityHandler)
            m_service.getHandler( "norrano.RmaAccessSecurityHandler" );
        // pull reference to RM handler. Post-install init.
        m_rmaHandler = (NorraNoHandler)
            m_service.getHandler( "norrano.NorraNoHandler" );
        m_rmaCommonHandler = (RmaCommonHandler)
            m_service.getHandler("norrano.RmaCommonHandler");

        // Built here rather than fetched with getHandler, so this handler owns its instance; it
        // has to be initialised with the same service before scrubRecord can use it.
        m_docHandler = (DocServiceHandler)ComponentClassFactory.
                createClassInstance("DocServiceHandler",
                "zendatra.server.DocServiceHandler", 
                "!csWfCreateHandlerFailed");
        m_docHandler.init(m_service);
    }

    /**
     * Disposition. Batch UPDATE
     * 
     * @throws ServiceException
     * @throws DataException
     */
    public void approveByDispositionID()
        throws ServiceException, DataException
    {
        // The action's first parameter names the query that updates everything and the optional
        // second names the query limited to the caller's own items; each stays null when fewer
        // parameters are given.
        String updateAllQuery = null;
        String updateMineQuery = null;
        
        int numParam = m_currentAction.getNumParams();
        if ( numParam > 0 )
        {
            updateAllQuery = m_currentAction.getParamAt( 0 );
            if ( numParam > 1 )
            {
                updateMineQuery = m_currentAction.getParamAt( 1 );
            }
        }
        // listMine is the inverse of showCopyItems and only applies when a second query exists.
        // Example: with parameters UallQ,UmineQ and no showCopyItems, convertToBool(null, false)
        // is false, so listMine is true and UmineQ runs; with showCopyItems=1, UallQ runs.
        boolean listMine = false;
        if ( numParam > 1 )
        {
            listMine = !StringUtils.convertToBool(m_binder.getLocal("showCopyItems"), false);
        }
        String query = updateAllQuery;
        
        // Need to format the date into ODBC format for SQL 
        // usage in the table array.  Meta pop will convert
        // it to proper user format.
        String approvedDate = m_binder.getLocal( "dApprovedDate" );
        // A missing or empty dApprovedDate falls back to the request's currentDate, so the update
        // always has an approval date.
        if ( (approvedDate == null) || (approvedDate.length() == 0) )
        {
            approvedDate = m_binder.getLocal( "currentDate" );
        }
        // Both dates are parsed in the service's locale and written back in ODBC form, replacing
        // the user-format values in local data; later actions of the same request therefore see
        // ODBC strings.
        m_binder.putLocal( "dApprovedDate", LocaleUtils.formatODBC(LocaleResources.parseDate(approvedDate,m_service)));
        m_binder.putLocal( "currentDate", LocaleUtils.formatODBC(LocaleResources.parseDate(m_binder.getLocal("currentDate"),m_service)));

        if ( listMine )
        {
            query = updateMineQuery;
        }
        // One execution updates every matching row, taking its values from the binder, including
        // the two normalised dates.
        m_workspace.execute( query, m_binder );
    }

    /**
     * Disposition. Individual UPDATE
     * 
     * @throws ServiceException
     * @throws DataException
     */
    public void approveEachItembyDispositionID()
        throws ServiceException, DataException
    {
        // Parameter 0 names a result set already in the binder, and parameter 1 names the update
        // query run once for each of its rows.
        String rsetName = m_currentAction.getParamAt( 0 );
        String updateQuery = m_currentAction.getParamAt( 1 );
        
        String approvedDate = m_binder.getLocal( "dApprovedDate" );
        if ( (approvedDate == null) || (approvedDate.length() == 0) )
        {
            approvedDate = m_binder.getLocal( "currentDate" );
        }
        // Normalised the same way as in approveByDispositionID before the loop starts, so every
        // row gets the same ODBC approval date.
        m_binder.putLocal( "dApprovedDate", LocaleUtils.formatODBC(LocaleResources.parseDate(approvedDate,m_service)));

        DataResultSet drset = ( DataResultSet )m_binder.getResultSet( rsetName );
        // A missing or empty result set makes the method do nothing.
        if ( (drset != null) && (drset.isRowPresent()) )
        {
            drset.first();
            while ( drset.isRowPresent() )
            {
                try
                {
                    // dActionState is set to A before each execution; an exception from one row's
                    // update is caught and dropped, so the remaining rows are still tried.
                    m_binder.putLocal( "dActionState", "A" );
                    m_workspace.execute( updateQuery, m_binder );
                }
                catch ( Exception e )
                {
                }
                drset.next();
            }
        }
    }

    /**
     * Disposition. Batch UPDATE
     * 
     * @throws ServiceException
     * @throws DataException
     */
    public void approveExtItemsContainedWithinApprovedExtItems()
        throws ServiceException, DataException
    {
        // Only acts when the source is 'Physical'.
        String source = m_binder.getLocal( "dSource" );
        // Any other source, including a missing dSource, ends the method without doing anything.
        if ( (source != null) && source.equalsIgnoreCase("Physical") )
        {
            // The four action parameters go unchanged to doActionRepeatQueryEx on the common
            // handler: a count query, the update query, the result set name and a sub-service.
            String countQuery = m_currentAction.getParamAt( 0 );
            String query = m_currentAction.getParamAt( 1 );
            String rsetName = m_currentAction.getParamAt( 2 );
            String subService = m_currentAction.getParamAt( 3 );
            m_rmaCommonHandler.doActionRepeatQueryEx(
                countQuery, query, rsetName, subService);
            return;
        }
    }

    /**
     * Disposition. Batch UPDATE of the not frozen children
     * of each approved item.
     * 
     * @throws ServiceException
     * @throws DataException
     */
    public void approveExtItemsContainedWithinApprovedExtItemsEx()
        throws ServiceException, DataException
    {
        // Setting DisablePhysicalParentChildRetentionRequirement to true turns the whole cascade
        // off; otherwise every row of the named result set is treated as an approved parent.
        boolean disablePhyRetnRequirement = SharedObjects.getEnvValueAsBoolean(
            "DisablePhysicalParentChildRetentionRequirement", false);
        if (!disablePhyRetnRequirement) {
            String rsetName = m_currentAction.getParamAt( 0 );
    
            // Both limits default to 200. The first is how many queued statements it takes to
            // trigger a batch execution; the second is how many child rows are read per page.
            int numBatchUpdateCount = SharedObjects.getEnvironmentInt("RmaMaxNumBatchUpdate", 200);
            int maxCopyRows = SharedObjects.getEnvironmentInt("RmaMaxNumRsetCopy", 200);
            int updateCount = 0;
    
            // The named result set must exist in the binder, because first() is called on it
            // without a null check.
            DataResultSet drset = (DataResultSet)m_binder.getResultSet( rsetName );
            drset.first();
            while ( drset.isRowPresent() )
            {
                // Local data is copied for each parent and restored in finally, so the parent's
                // merged row values, dRootParentID and the last child's dID do not carry into the
                // next parent.
                Properties oldProps = (Properties)m_binder.getLocalData().clone();
                try
                {
                    // Any statements still queued on the workspace from earlier work are discarded
                    // before this parent's children are queued.
                    m_workspace.clearBatch();
                    Properties props = (Properties)drset.getCurrentRowProps();
                    // Copying the parent row into local data lets the child queries read its
                    // fields; dRootParentID takes the parent's dID, and the child count and list
                    // queries receive it through the binder.
                    m_binder.m_localData.putAll(props);
                    m_binder.putLocal( "dRootParentID", props.getProperty( "dID" ) );
                    
                    int totalCount = 0;
                    int count = 0;
                    int startRow = 0;
                    ResultSet countSet = m_workspace.createResultSet( 
                        "QallNotFrozenChildrenFromParentCount", m_binder );
                    // An empty or unparsable count becomes 0. That still allows one pass of the
                    // page loop, because count also starts at 0.
                    String countStr = countSet.getStringValue(0);
                    totalCount = NumberUtils.parseInteger(countStr, 0);
                    
                    // get records
                    boolean continueSearch = true;
                    // Each pass re-runs the child query, skips startRow rows and merges up to
                    // maxCopyRows of them. Example: with 450 children and pages of 200, the passes
                    // start at rows 0, 200 and 400. The loop ends once the merge no longer reports
                    // an aborted copy, or once count passes totalCount.
                    while (continueSearch && count <= totalCount) {
                        ResultSet rset = 
                            m_workspace.createResultSet( "QallNotFrozenChildrenFromParent",
                            m_binder );
                        DataResultSet contentList = new DataResultSet();
                        if (rset != null && rset.isRowPresent()) {
                            contentList.copyFieldInfoWithFlags(rset, 0);
                            int skippedRow = rset.skip(startRow);
                            // When the set has fewer rows than startRow, skip returns a smaller
                            // number and nothing is merged, so a page past the end adds no rows to
                            // contentList.
                            if (startRow == 0 || skippedRow == startRow) {
                                // This merge should exclude duplicate records.
                                // The other merge calls do not do this check.
                                contentList.mergeEx(null, rset, false, maxCopyRows);
                            }
                            // startRow moves on by the page size whether or not the page was full.
                            startRow += maxCopyRows;
                             
                            // continueSearch takes the merge's copy-aborted flag; the paging
                            // treats that flag as a page that stopped at maxCopyRows with more
                            // rows to read.
                            continueSearch = contentList.isCopyAborted();
                            count += contentList.getNumRows();

                            if ( (contentList != null) && (contentList.isRowPresent()) )
                            {
                                contentList.first();
                                while ( contentList.isRowPresent() )
                                {      
                                    // Called once per child row, before that child's updates are
                                    // queued.
                                    RecordsProcessingUtils.extendTaskLock( m_workspace, m_binder );
                                    
                                    // Only dID is replaced for each child; the other parent fields
                                    // merged above stay in local data for both update queries.
                                    String dID = ResultSetUtils.getValue( contentList, "dID" );
                                    m_binder.putLocal( "dID", dID );
    
                                    // Each child queues two statements. With the default threshold
                                    // of 200, 100 children leave 200 queued; the first statement
                                    // of child 101 brings the count to 201, which exceeds 200 and
                                    // runs the batch, so the counter restarts at 0 and the second
                                    // statement makes it 1. After the page loop, a flush call with
                                    // isExecuteBatch true runs whatever is left for this parent.
                                    updateCount = this.addOrExecuteBatch(updateCount, 
                                        numBatchUpdateCount, "UdueDateItemByFolderID", m_binder, null, false);
                                    updateCount = this.addOrExecuteBatch(updateCount, 
                                        numBatchUpdateCount, "UapproveItemByDispIDAndFolderID", m_binder, null, false);
    
                                    // next record from internal content
                                    contentList.next();
                                }
                            }
                        }
                        else {
                            continueSearch = false;
                        }
                    } // continue search
                    
                    // get record done
                    updateCount = this.addOrExecuteBatch(updateCount, numBatchUpdateCount, 
                        null, m_binder, null, true);
                }
                catch ( Exception e )
                {
                    // A failure for one parent is traced and the next parent is processed;
                    // statements it queued but did not run are discarded by clearBatch at the top
                    // of the next pass.
                    Report.trace( "rma.disposition", "Unable to add batch:", e );
                }
                finally
                {
                    // Restores the copy, so the next parent starts from the local data that
                    // existed before this one.
                    m_binder.setLocalData(oldProps);
                }
                
    
                // next item
                drset.next();
            }
        }
    }

    /**
     * Disposition. Batch UPDATE
     * 
     * @throws ServiceException
     * @throws DataException
     */
    public void approveSubFoldersAndContentInApprovedFolders()
        throws ServiceException, DataException
    {
        // get folder list from earlier service call.
        String rsetName = m_currentAction.getParamAt( 0 );
        // Parameters: the result set of approved folders, an optional count query for child
        // folders, and the child folder query.
        String countQuery = m_currentAction.getParamAt( 1 );
        String childQuery = m_currentAction.getParamAt( 2 );
        
        DataResultSet drset = ( DataResultSet )m_binder.getResultSet( rsetName );

        // approve sub-folders
        int numBatchUpdateCount = SharedObjects.getEnvironmentInt("RmaMaxNumBatchUpdate", 200);
        // The batch threshold and page size, both 200 by default, are shared by the folder updates
        // and by the content updates queued in approveContentInApprovedFolder.
        int maxCopyRows = SharedObjects.getEnvironmentInt("RmaMaxNumRsetCopy", 200);
        int updateCount = 0;

        // Read once and passed to every content approval call for all folders.
        boolean isERMenabled = SharedObjects.getEnvValueAsBoolean("IsExternalRetentionManagerInstalled", false);
        DataResultSet externalSourceRS =  SharedObjects.getTable("ExternalSource");
        drset.first();
        while ( drset.isRowPresent() )
        {
            // Local data is copied for each approved folder and restored in finally, because
            // dFolderID, dID, dSource and tableName are overwritten while children are processed.
            Properties localData = (Properties)m_binder.getLocalData().clone();
            try
            {
                m_workspace.clearBatch();
                Properties props = (Properties)drset.getCurrentRowProps();
                // The row's dFolderID becomes the folder whose content and child folders are
                // approved. Content directly in that folder is queued first, and the returned
                // counter carries forward so one batch threshold covers both content and folder
                // updates.
                m_binder.m_localData.putAll(props);
                
                // first update content - internal first.
                updateCount = this.approveContentInApprovedFolder(isERMenabled, 
                    externalSourceRS, updateCount, numBatchUpdateCount, maxCopyRows);
                
                // now do the folders
                int totalCount = 0;
                int count = 0;
                int startRow = 0;
                // Without a count query totalCount stays 0. After the first non-empty page, count
                // is above 0 and the loop stops, so only the first maxCopyRows child folders are
                // handled.
                if ((countQuery != null) && (countQuery.length() > 0)) {
                    ResultSet countSet = m_workspace.createResultSet( 
                        countQuery, m_binder );
                    String countStr = countSet.getStringValue(0);
                    totalCount = NumberUtils.parseInteger(countStr, 0);
                }
                
                // get folders
                boolean continueSearch = true;
                // The approved folder's ID is kept aside because dFolderID is overwritten with
                // each child below, and each pass puts it back before re-running the child query.
                // A row without dFolderID skips the folder search entirely.
                String ancestorID = m_binder.getLocal( "dFolderID" );
                while (continueSearch && (count <= totalCount) && (ancestorID != null)) {
                    m_binder.putLocal("dFolderID", ancestorID);
                    ResultSet rset = 
                        m_workspace.createResultSet( childQuery, m_binder );
                    DataResultSet childFolders = new DataResultSet();
                    // Same paging as in approveExtItemsContainedWithinApprovedExtItemsEx: skip
                    // startRow rows, merge up to maxCopyRows, then move on by the page size.
                    if (rset != null && rset.isRowPresent()) {
                        childFolders.copyFieldInfoWithFlags(rset, 0);
                        int skippedRow = rset.skip(startRow);
                        if (startRow == 0 || skippedRow == startRow) {
                            // This merge should exclude duplicate records.
                            // The other merge calls do not do this check.
                            childFolders.mergeEx(null, rset, false, maxCopyRows);
                        }
                        startRow += maxCopyRows;
                         
                        continueSearch = childFolders.isCopyAborted();
                        count += childFolders.getNumRows();
                    }
                    else {
                        continueSearch = false;
                    }
                    
                    if ( (childFolders != null) && (childFolders.isRowPresent()) )
                    {
                        childFolders.first();
                        while ( childFolders.isRowPresent() )
                        {      
                            // Called once per child folder, before its folder update and its
                            // content pass.
                            RecordsProcessingUtils.extendTaskLock( m_workspace, m_binder );

                            String childFolder = 
                                ResultSetUtils.getValue( childFolders, "dFolderID" );
                            // The child becomes the current folder, and tableName is set to the
                            // folder steps table before its approval is queued;
                            // approveContentInApprovedFolder then works on the child's content
                            // using this dFolderID.
                            m_binder.putLocal( "dFolderID", childFolder );
                            m_binder.putLocal( "tableName", "FoldersRetentionSteps" );
        
                            // approve disposition for the folder
                            this.addOrExecuteBatch(updateCount++, 
                                numBatchUpdateCount, "UapproveSubFoldersByDispIDAndFolderID", m_binder, null, false);
                            
                            // now approve the items in the child folder
                            updateCount = this.approveContentInApprovedFolder(isERMenabled, 
                                externalSourceRS, updateCount, numBatchUpdateCount, maxCopyRows);

                            // next child folder
                            childFolders.next();
                         }
                    }
                } // continue folder search
    
                // batch update
                updateCount = this.addOrExecuteBatch(updateCount, numBatchUpdateCount, 
                    null, m_binder, null, true);
            }
            catch ( Exception e )
            {
                // Failures are traced per approved folder; processing moves to the next row after
                // the copy of local data is restored.
                Report.trace( "rma.disposition", "Unable to add batch:", e );
            }
            finally
            {
                m_binder.setLocalData(localData);
            }
            

            // next item
            drset.next();
        }
    }

    /**
     * This method approves disposition for all content in
     * the folder.
     * 
     * @param isERMenabled
     * @param externalSourceRS
     * @param updateCount
     * @param numBatchUpdateCount
     * @param maxCopyRows
     * @return
     * @throws ServiceException
     * @throws DataException
     */
    protected int approveContentInApprovedFolder(
        boolean isERMenabled,
        DataResultSet externalSourceRS,
        int updateCount,
        int numBatchUpdateCount,
        int maxCopyRows) 
        throws ServiceException, DataException
    {
        // The folder comes from dFolderID in local data, which the caller sets before each call.
        // The running updateCount is passed in and returned, so callers can share one batch across
        // several folders.
        int totalCount = 0;
        int count = 0;
        int startRow = 0;
        ResultSet countSet = m_workspace.createResultSet( 
            "QrecordsInFolderCount", m_binder );
        String countStr = countSet.getStringValue(0);
        totalCount = NumberUtils.parseInteger(countStr, 0);
        
        // get internal records
        boolean continueSearch = true;
        // Same paging as the callers: the records query is re-run, startRow rows are skipped and
        // up to maxCopyRows are merged per pass.
        while (continueSearch && count <= totalCount) {
            ResultSet rset = 
                m_workspace.createResultSet( "QrecordsInFolder", m_binder );
            DataResultSet contentList = new DataResultSet();
            if (rset != null && rset.isRowPresent()) {
                contentList.copyFieldInfoWithFlags(rset, 0);
                int skippedRow = rset.skip(startRow);
                if (startRow == 0 || skippedRow == startRow) {
                    // This merge should exclude duplicate records.
                    // The other merge calls do not do this check.
                    contentList.mergeEx(null, rset, false, maxCopyRows);
                }
                startRow += maxCopyRows;
                 
                continueSearch = contentList.isCopyAborted();
                count += contentList.getNumRows();
                
                if ( (contentList != null) && (contentList.isRowPresent()) )
                {
                    contentList.first();
                    while ( contentList.isRowPresent() )
                    {      
                        // The item's source and dID go into local data so that the table name and
                        // the update queries refer to this item.
                        String sourceName= ResultSetUtils.getValue( contentList, "dSource" );
                        String dID = ResultSetUtils.getValue( contentList, "dID" );
                        m_binder.putLocal( "dID", dID );

                        // The local data must have source for proper execution.
                        if (sourceName == null) {
                            sourceName = "";
                        }
                        // A missing source becomes an empty string, which both setTableNameEx and
                        // the Physical comparison below receive instead of null. The content steps
                        // table depends on the source, so it is worked out again for every item.
                        m_binder.putLocal( "dSource", sourceName );

                        // set table name
                        m_rmaCommonHandler.setTableNameEx(
                            "ContentRetentionSteps", sourceName, "RS");

                        // update due date
                        try {
                            // Two statements are always queued per item, and a third only when the
                            // source is Physical and dDispAction, taken from the approved folder's
                            // merged row, is wwRmaDeleteAllRevisions. Example: such a Physical
                            // item adds 3 to the counter, any other item adds 2.
                            updateCount = this.addOrExecuteBatch(updateCount, 
                                numBatchUpdateCount, "UdueDateItemByFolderID", m_binder, null, false);
                            
                            // approve disposition for the item
                            updateCount = this.addOrExecuteBatch(updateCount, 
                                numBatchUpdateCount, "UapproveItemByDispIDAndFolderID", m_binder, null, false);
                            
                            // if disposition action is physical and delete all revision, set the delete complete
                            String dispAction = m_binder.getLocal( "dDispAction" );
                            if (
                                sourceName.equalsIgnoreCase( "Physical" )
                                && (dispAction != null) 
                                && (dispAction.equalsIgnoreCase("wwRmaDeleteAllRevisions")) )
                            {
                                updateCount = this.addOrExecuteBatch(updateCount, 
                                    numBatchUpdateCount, "UdueDateItemDeleteCompleteByFolderID", m_binder, null, false);                                
                            }
                        }
                        catch ( Exception e )
                        {
                            // A failure while queuing one item is traced, and the next item is
                            // still processed.
                            Report.trace( "rma.disposition", "Unable to add batch:", e );
                        }

                        // next record from internal content
                        contentList.next();
                    }
                }
            }
            else {
                continueSearch = false;
            }
        } // continue search for internal items

        // The caller must use this value as its new counter; it is 0 right after a batch has run.
        return updateCount;
    }
    
    /**
     * Executes batch or add to the batch. Checks the numBatchUpdateCount
     * to determine a mode.
     * 
     * @param updateCount
     * @param numBatchUpdateCount
     * @param updateQuery
     * @param args
     * @param errorUpdateQuery
     * @param isExecuteBatch
     * @return
     * @throws ServiceException
     * @throws DataException
     */
    protected int addOrExecuteBatch(
        int updateCount,
        int numBatchUpdateCount,
        String updateQuery,
        Parameters args,
        String errorUpdateQuery,
        boolean isExecuteBatch) 
        throws ServiceException, DataException
    {
        int[] updateCounts = null;
        // Starts from the caller's counter; this is the value the method returns.
        int newUpdateCount = updateCount;

        // Queue mode. The statement is bound against m_binder, so its values must already be in
        // the binder's local data when this is called.
        if (!isExecuteBatch)
        {
            try {
                m_workspace.addBatch( updateQuery, m_binder );
                // The counter only grows when the add succeeds; a failed add is traced and not
                // counted.
                newUpdateCount++;
            }
            catch ( Exception e )
            {
                Report.trace( "rma.disposition", "Unable to add batch:", e );
            }
        }
        
        // The batch runs when the counter exceeds the threshold, or on a flush when anything is
        // queued. With a threshold of 200, the 201st queued statement triggers execution; a flush
        // with a counter of 0 never opens a transaction.
        if (newUpdateCount > numBatchUpdateCount 
            || (isExecuteBatch && (newUpdateCount > 0))) {
            boolean inTran = true;
            try {
                // The batch runs inside its own transaction and is committed as a whole.
                m_workspace.beginTranEx(4);
                updateCounts = null;
                updateCounts = m_workspace.executeBatch();
                // Each statement's result is checked for 1, SUCCESS_NO_INFO (-2) and
                // EXECUTE_FAILED (-3), but neither branch does anything, so per-row outcomes do
                // not affect the commit.
                for( int i = 0; i < updateCounts.length; i++ ) {
                    if( ( updateCounts[ i ] == 1 )
                        || ( updateCounts[ i ] == -2 ) ) { // java.sql.Statement.SUCCESS_NO_INFO ) {
                        // update succeeded
                    } else if( updateCounts[ i ] == -3 ) { // java.sql.Statement.EXECUTE_FAILED )
                        // update failed in some way
                    }
                }
                // After a commit the counter goes back to 0, so the caller starts a new batch.
                m_workspace.commitTran();
                newUpdateCount = 0;
                inTran = false;
            }
            catch ( Exception e )
            {
                // On failure, the transaction is rolled back if it was open, the remaining queued
                // statements are cleared and the counter is reset. The error is only traced, so
                // every statement in that batch is lost and the caller carries on with the next
                // items.
                Report.trace( "rma.disposition", "Unable to execute batch:", e );
                if (inTran) {
                    m_workspace.rollbackTran();
                }
                m_workspace.clearBatch();
                newUpdateCount = 0;
                inTran = false;
            }
            finally
            {
                // The connection is released after every execution attempt, whether or not it
                // succeeded.
                m_workspace.releaseConnection();
            }
        } // end batch

        return newUpdateCount;
    }
    
    /*---------------------------------------------------------------------------*/
    /**
     * Approves the dispositions listed in the request, either by running
     * the given service for each disposition or, for item lists, by
     * batching the approval updates. Also sets up the redirect parameters.
     * 
     * @throws DataException
     * @throws ServiceException
     */
    public void processMultipleDispositionActionByIDList()
        throws DataException, ServiceException
    {
        // Inputs are comma-separated lists in local data. When listItems is true, the dispositions
        // come from selectedDispIdList and are approved through queued updates; otherwise
        // dDispositionIDList is used and each disposition runs the service named by the action's
        // first parameter.
        String serviceName = null;
        String dispositionIDList = m_binder.getLocal( "dDispositionIDList" );
        String docList = m_binder.getLocal( "selectedDocList" );
        String srcList = m_binder.getLocal( "selectedSrcList" );
        String folderList = m_binder.getLocal( "selectedFolderList" );
        String folderDipsList = m_binder.getLocal( "selectedFolderDispIdList" );
        try
        {
            boolean itemsList = StringUtils.convertToBool(m_binder.getLocal("listItems"), false);
            if ( itemsList )
            {
                dispositionIDList = m_binder.getLocal("selectedDispIdList");
            } else {
                serviceName = m_currentAction.getParamAt( 0 );
            }

            // When both the disposition list and the folder disposition list are empty, nothing is
            // done and no redirect defaults are set.
            if ( ((dispositionIDList == null) || (dispositionIDList.length() == 0)) 
                && ((folderDipsList == null) || (folderDipsList.length() == 0)) )
            {
                return;
            }

            // The lists are parallel, and processMultipleApprovalByIds reads them with the same
            // index, so each optional list needs at least as many entries as the disposition list.
            // Example: selectedDispIdList "D1,D2", selectedDocList "10,11" and selectedSrcList
            // "Physical,X" pair D1 with dID 10 and source Physical.
            String[] dispIDs = (dispositionIDList != null) ? dispositionIDList.split( "," ) : null;
            String[] docListArr = null;
            // The document, source and folder lists are only split in item mode; in service mode
            // they stay null and processMultipleApprovalByIds ignores them.
            if ( itemsList  && (docList != null) && (docList.length() > 0) )
            {
                docListArr = docList.split( "," );
            }

            String[] srcListArr = null;
            if ( itemsList && (srcList != null) && (srcList.length() > 0) )
            {
                srcListArr = srcList.split( "," );
            }

            String[] folderListArr = null;
            if ( itemsList && (folderList != null) && (folderList.length() > 0) )
            {
                folderListArr = folderList.split( "," );
            }
            
            String[] folderDipsListArr = null;
            if ( itemsList && (folderDipsList != null) && (folderDipsList.length() > 0) )
            {
                folderDipsListArr = folderDipsList.split( "," );
            }


            // process the items to approve
            boolean inTran = false;
            // Content and external item approvals are handled first; in item mode they only queue
            // statements, which run in the transaction further down.
            if ( (dispositionIDList != null) && (dispositionIDList.length() > 0) )
            {
                this.processMultipleApprovalByIds(
                    dispIDs, docListArr, srcListArr, null, itemsList, serviceName);
            }
            
            // folder disposition approval only happens when 
            // approving from item approval queue.
            // This also assumes a single-one to one mapping.
            if (
                (folderListArr != null) && (folderDipsListArr != null)
                && (itemsList) )
            {
                // Folder approvals pair selectedFolderDispIdList with selectedFolderList by
                // position; srcListArr is passed as well and is read with the same folder index.
                this.processMultipleApprovalByIds(
                    folderDipsListArr, null, srcListArr, folderListArr, true, null);
            }
            
            // Track all the approved sources.
            ArrayList approvedSources = (ArrayList)m_service.getCachedObject("ApprovedSourceList");
            if (approvedSources!=null)
            {
                Object[] sourceArray=approvedSources.toArray();
                String sourceString="";
                for (int i=0; i<sourceArray.length; i++)
                {
                    sourceString += (i>0?",":"") + sourceArray[i].toString();
                }
                m_binder.putLocal("ApprovedSourceString", sourceString);
            }
            else
            {
                // With no recorded list, the string falls back to the multiple-source name when
                // the ExternalSource table has rows, and to the internal name otherwise.
                DataResultSet extSources =  SharedObjects.getTable("ExternalSource");
                if ((extSources != null) && (!extSources.isEmpty()))
                {
                    // non CS external
                    m_binder.putLocal("ApprovedSourceString", NorraNoAudit.m_multipleName);
                }
                else
                {
                    // internal only
                    m_binder.putLocal("ApprovedSourceString", NorraNoAudit.m_internalName);
                }
            }
            
            // execute batch if items.
            if ( itemsList )
            {
                // All statements queued by the approval calls run here in one transaction. A
                // failure is reported and rolled back but not rethrown, so the redirect parameters
                // are still set.
                try
                {
                    m_workspace.beginTran();
                    inTran = true;
                    m_workspace.executeBatch();
                    m_workspace.commitTran();
                    inTran = false;
                }
                catch ( Exception itemExc )
                {
                    Report.error("rma.disposition", itemExc, new IdcMessage(LocaleUtils.encodeMessage("csRmaFailedToApproveDisposition", null)));
                              
                    if ( inTran )
                    {
                        m_workspace.rollbackTran();
                    }
                }
            }

            // set up the parameter.
            String redirect = m_binder.getLocal( "parentRedirectService" );
            // The redirect defaults are LOAD_FOLIO_VIEW as the service and dID as the ID name.
            // parentRedirectID and additionalParam are only filled in when parentRedirectIDName
            // was also missing, so a caller that supplies the name keeps its own ID values.
            if ( (redirect == null) || (redirect.length() <= 0) ) {
                // the default is LOAD_FOLIO_VIEW
                redirect = "LOAD_FOLIO_VIEW";
                m_binder.putLocal( "parentRedirectService", redirect );
            }

            String parentRedirectIDName = m_binder.getLocal( "parentRedirectIDName" );
            if ( (parentRedirectIDName == null) || (parentRedirectIDName.length() <= 0) ) {
                // the default is dID
                parentRedirectIDName = "dID";
                m_binder.putLocal( "parentRedirectIDName", parentRedirectIDName );

                String parentRedirectID = m_binder.getLocal( "parentRedirectID" );
                if ( (parentRedirectID == null) || (parentRedirectID.length() <= 0) ) {
                    parentRedirectID = m_binder.getLocal( "dID" );
                    m_binder.putLocal( "parentRedirectID", parentRedirectID );
                    
                    String extraParameters = m_binder.getLocal( "extraParameters" );
                    m_binder.putLocal( "additionalParam", extraParameters );
                }
            }
        }
        catch ( Exception e )
        {
            // Every exception from the body, including those from the redirect setup, is passed to
            // createServiceException with no message.
            m_service.createServiceException( e, null );
        }
    }
    
    /*---------------------------------------------------------------------------*/
    /**
     * process multiple approval by item list.
     * 
     * @param dispIDs
     * @param docListArr
     * @param srcListArr
     * @param folderListArr
     * @param itemsList
     * @param serviceName
     * @throws DataException
     * @throws ServiceException
     */
    protected void processMultipleApprovalByIds(
        String[] dispIDs,
        String[] docListArr,
        String[] srcListArr,
        String[] folderListArr,
        boolean itemsList,
        String serviceName) 
        throws DataException, ServiceException
    {      
        // The approved source list is shared through the service cache across calls in the same
        // request, so folder approvals add to the list built by item approvals.
        ArrayList approvedSources = 
            (ArrayList)m_service.getCachedObject("ApprovedSourceList");
        if (approvedSources == null) {
            approvedSources = new ArrayList();
        }

        for ( int i = 0; i < dispIDs.length; i++ )
        {
            String disposition = dispIDs[i];
            String source = null;
            String dID = null;
            String folderID = null;
            // Local data is copied for each disposition and restored in finally, so the
            // dDispositionID, dID, dSource, dFolderID, dParameters and date set for one entry do
            // not leak into the next. Empty entries are skipped before anything changes.
            Properties localData = (Properties)m_binder.getLocalData().clone();
            if ((disposition == null) || (disposition.length() == 0))
            {
                continue;
            }

            // A value starting with a quote loses its first and last characters, so "'D12'"
            // becomes "D12".
            if ( disposition.indexOf( "'" ) == 0 )
            {
                int length = disposition.length() - 1;
                disposition = disposition.substring( 1, length );
            }
            // dDispositionID is set and dParameters is prepared for this disposition, which
            // includes moving password and user id values into the credential store, before any
            // approval runs.
            m_binder.putLocal( "dDispositionID", disposition );

            // copy parameters to the service
            this.processMultipleApprovalParameters( disposition );

            if ( docListArr != null )
            {
                dID = docListArr[i];
                m_binder.putLocal( "dID", dID );
            }

            if ( srcListArr != null )
            {
                source = srcListArr[i];
                m_binder.putLocal( "dSource", source );
                
                boolean renamedSource = false;
                // A source equal to IDC_Name is recorded in the approved list under the internal
                // name, while dSource in the binder keeps the original value. Example: with
                // IDC_Name "cs1" and source "cs1", the list gets the internal name but the table
                // name below is still worked out from "cs1".
                if ( source.equals(SharedObjects.getEnvironmentValue("IDC_Name")) )
                {
                    source = NorraNoAudit.m_internalName;
                    renamedSource = true;
                }

                // Each source is added only once, and the list is cached again after every
                // addition.
                if (!approvedSources.contains(source))
                {
                    approvedSources.add(source);
                    m_service.setCachedObject(
                        "ApprovedSourceList", approvedSources);
                }

                if (renamedSource) {
                    source = SharedObjects.getEnvironmentValue("IDC_Name");
                }
            }
            
            if ( folderListArr != null )
            {
                folderID = folderListArr[i];
                m_binder.putLocal( "dFolderID", folderID );
            }

            try
            {
                Report.trace( "rma.disposition", "Approved '" + disposition + "'.", null );
                
                // Item mode queues one statement and does not run it;
                // processMultipleDispositionActionByIDList runs the batch after all entries are
                // queued. A folder ID selects the folder query; otherwise the content steps table
                // is chosen from the source.
                if (itemsList) {
                    // set the date.
                    String approvedDate = m_binder.getLocal( "dApprovedDate" );
                    if ( (approvedDate == null) || (approvedDate.length() == 0) )
                    {
                        approvedDate = m_binder.getLocal( "currentDate" );
                    }
                    // Because local data is restored after each entry, every entry parses the
                    // request's original date again rather than a value already formatted by the
                    // previous entry.
                    m_binder.putLocal( "dApprovedDate", LocaleUtils.formatODBC(LocaleResources.parseDate(approvedDate,m_service)));

                    String query = "UapproveDispositionForContent";
                    if ((folderID != null) && (folderID.length() > 0))
                    {
                        query = "UapproveDispositionForFolder";
                    } else {
                        // set table name
                        m_rmaCommonHandler.setTableNameEx(
                            "ContentRetentionSteps", source, "RS");
                    }              
                    
                    m_workspace.addBatch( query, m_binder );
                    
                    if ((folderID != null) && (folderID.length() > 0))
                    {
                        Report.trace( "rma.disposition", 
                            "Approved '" + disposition + "' for '" + folderID + "'.", null );
                        
                    }
                    else
                    {
                        Report.trace( "rma.disposition", 
                            "Approved '" + disposition + "' for '" + dID + "'.", null );
                    }
                }
                else
                {
                    // Service mode runs the named service once per disposition, using the
                    // dDispositionID and dParameters prepared above.
                    m_service.executeService( serviceName );
                    Report.trace( "rma.disposition", "Approved '" + disposition + "'.", null );
                }
            } catch ( Exception e ) {
                // A failing entry is reported and the loop continues with the next disposition.
                Report.error("rma.disposition", e, 
                        new IdcMessage(LocaleUtils.encodeMessage("csRmaFailedToApproveDisposition", null)));
            }
            finally
            {
                m_binder.setLocalData(localData);
            }
        }
    }


    /*---------------------------------------------------------------------------*/
    /**
     * Process local parameters passed in from a multi select start action.
     * 
     * @param disposition
     * @throws ServiceException
     * @throws DataException
     */
    protected void processMultipleApprovalParameters( String disposition )
        throws ServiceException, DataException
    {
        // The request may carry pairs such as fromdCollectionID0/fromdCollectionParams0 and
        // fromdCollectionID1/fromdCollectionParams1 for several selected dispositions; the scan
        // stops at the first missing or empty ID. Example: IDs D5 at 0 and D7 at 1 give D7 the
        // value of fromdCollectionParams1.
        String params = "";
        int ct = 0;

        String tmpID = m_binder.getLocal( "fromdCollectionID" + ct );

        // In item mode, the request's single dParameters value applies to every disposition and
        // the scan is skipped.
        if ( StringUtils.convertToBool(m_binder.getLocal("listItems"), false) )
        {
            params = m_binder.getLocal( "dParameters" );
            tmpID = null;
        }

        while ( (tmpID != null) && (tmpID.length() > 0) )
        {
            if ( tmpID.equals( disposition ) )
            {
                params = m_binder.getLocal( "fromdCollectionParams" + ct );
                break;
            }
            ct++;
            tmpID = m_binder.getLocal( "fromdCollectionID" + ct );
        }
        
        // No match, or a missing value, yields an empty string, and dParameters is then set to
        // empty.
        if (params == null) {
            params = "";
        }
        if (params.length() > 0) {
            // add the audit comments to the parameter.
            if (params.indexOf("auditComments") < 0) {
                // auditComments is appended only when the text does not already contain it,
                // falling back to dUser when the request has no comment. Example: "a=1" becomes
                // "a=1,auditComments=<comment>"; the comma check avoids a doubled comma when the
                // value already ends with one.
                String auditComments = m_binder.getLocal("auditComments");
                if ((auditComments == null) || (auditComments.length() == 0)) {
                    auditComments = m_binder.getActiveAllowMissing("dUser");
                } 
                if (!params.endsWith(",")) {
                    params += ",";
                }
                params += "auditComments=" + auditComments;
            }
            
            // save passwords and user ids in the credential store
            String batchID = m_binder.getLocal("systemBatchID");
            // The string is rebuilt from its name=value entries; entries without an equals sign
            // are dropped.
            RmaEncryption rcrypt = new RmaEncryption();
            String[] paramList = params.split(",");
            params = "";
            for (int i=0; i<paramList.length; i++) {
                String[] paramPair = paramList[i].split("=");
                if (paramPair.length > 1) {
                    // When a name contains password or userid (case-sensitive), its value is
                    // encrypted and stored in the credential store under
                    // "<disposition>:<systemBatchID>:pwd" or ":user", and the entry is written
                    // back as #managed#. Example: "userid=u,password=p" for D3 becomes
                    // "userid=#managed#,password=#managed#". The key only carries a batch if
                    // createBatchID set systemBatchID first; rmaExportSingleItem later rebuilds
                    // the key from dBatchID.
                    if ( (paramPair[0].indexOf("password") >= 0) 
                        || (paramPair[0].indexOf("userid") >= 0) ) {
                        // this is a password or user id - we will save this in the
                        // Credential Manager, and update the existing
                        // parameter to #managed#
                        rcrypt.init(paramPair[1]);
                        CuCredentialStoreUtils.saveCredentialString(
                            disposition + ":" + batchID + (paramPair[0].indexOf("password") >= 0?":pwd":":user"),
                            rcrypt.encrypt());

                        // set to MANAGED so that we don't save this
                        // in a batch doc input parameters string
                        paramPair[1] = "#managed#";
                    }
                    // Entries are joined with commas in their original order, the first without a
                    // leading comma.
                    params += (params.length() == 0?"":",") + paramPair[0] + "=" + paramPair[1];
                }
            }
        }
        m_binder.putLocal( "dParameters", params );
    }
    
    /*---------------------------------------------------------------------------*/
    /** 
     * Creates systemBatchID that can be used for all 
     * CS disposition actions.
     *
     * If ifNotExist parameter exists,
     * it does not create a new systemBatchID if there
     * exists one.
     * 
     * @throws ServiceException
     * @throws DataException
     */
    public void createBatchID()
        throws ServiceException, DataException
    {
        // Only a first parameter of exactly "ifNotExist" keeps an existing systemBatchID; any
        // other value, or no parameter, always replaces it.
        boolean ifNotExist = false;
        if (m_currentAction.getNumParams() > 0)
        {
            String ifNotExistStr = m_currentAction.getParamAt( 0 );
            if (ifNotExistStr.equals("ifNotExist"))
            {
                ifNotExist = true;
            }
        }
        
        // Get systemBatchID to make sure that it is unique.
        String currentSystemBatchID = m_binder.getLocal("systemBatchID");
        // A new lowercase GUID is generated on every call and thrown away when an existing,
        // non-empty ID is kept.
        String newSystemBatchID = StringUtils.createGUIDEx(15, 0, null).toLowerCase();
        if (ifNotExist &&
            ((currentSystemBatchID != null) && (currentSystemBatchID.length() >0))) {
            newSystemBatchID = currentSystemBatchID;
        }
        // Later actions read the batch ID from this local value, for example the credential keys
        // built in processMultipleApprovalParameters.
        m_binder.putLocal("systemBatchID", newSystemBatchID);
    }

    /*---------------------------------------------------------------------------*/
    /** 
     * Runs the disposition actions for each approved disposition
     * in the given result set.
     * 
     * @throws ServiceException
     * @throws DataException
     */
    public void runAllApprovedDispositions()
        throws ServiceException, DataException
    {
        // Parameters: the result set of disposition IDs, the item type (external, internal, folder
        // or some other value), and the query that lists each disposition's approved items.
        String rsetName = m_currentAction.getParamAt( 0 );
        String type = m_currentAction.getParamAt( 1 );
        String query = m_currentAction.getParamAt( 2 );
        
        String source = m_binder.getLocal( "dSource" );
        Properties orgLocalData = 
            (Properties)m_binder.getLocalData().clone();

        // For external runs, only a missing dSource or Physical carries on; any other source
        // returns at once.
        if (type.equals("external")) {
            if ( (source != null) && !(source.equalsIgnoreCase("physical")) ) {
                return;
            }
        }
        else if (type.equals("internal")) {
            // Internal runs clear dSource in both the binder and the saved copy, so it stays empty
            // after every restore below.
            m_binder.putLocal("dSource", "");
            orgLocalData.put("dSource", "");
        }
        
        ResultSet rset = m_binder.getResultSet( rsetName );
        // A missing action table is reported, but processing continues.
        DataResultSet dispActionsServiceList = SharedObjects.getTable( "DispositionActionServicesList" );
        if ( dispActionsServiceList == null )
        {
            IdcMessage msg = new IdcMessage( "csRmaNotDefinedDispositionActionServicesList" );
            Report.error( "rma.disposition", null, msg );
        }
        
        // A missing or empty result set ends the method before the cleanup at the bottom.
        if ( (rset == null) || (rset.isEmpty()) ) {
            // no disposition IDs for execution found.
            return;
        }
        
        // now process for a disposition  
        while ( rset.isRowPresent() ) {
            String dispID = ResultSetUtils.getValue( rset, "dDispositionID" );
            try {
                DataResultSet dispInfoRset = new DataResultSet();
                m_binder.putLocal( "dDispositionID", dispID );
                // The disposition's definition is read for each ID. When it no longer exists, its
                // steps are marked E with the message and hasFailedDispositions is set, using a
                // table chosen by type, before the error is reported.
                ResultSet dispInfo = m_workspace.createResultSet( "QdispInfo", m_binder );
                if ( (dispInfo == null) || (dispInfo.isEmpty()) ) 
                {
                    String msg = LocaleUtils.encodeMessage( "csRmaDispositonIDNoLongerExist", null, dispID );
                    String updateFailed = "UdispositionActionFailedByID";

                    // set table name
                    if ((type!= null) && type.equalsIgnoreCase("folder")) {
                        m_binder.putLocal("tableName", "FoldersRetentionSteps");
                    } else {
                        m_rmaCommonHandler.setTableNameEx("ContentRetentionSteps", source, "RS");
                    }
                    m_binder.putLocal( "dActionState", "E" );
                    m_binder.putLocal( "dErrorMessage", msg );
                    m_binder.putLocal( "hasFailedDispositions", "1" );
                    m_workspace.execute( updateFailed, m_binder );

                    Report.error( "rma.disposition", null, msg );
                    m_service.createServiceException( null, msg );
                }
                dispInfoRset.copy( dispInfo );
                // DISPOSITION_INFO is visible to the sub-services run for this disposition;
                // rmaExcludeTriggerDateFromSupersedeInheritance reads it from the binder.
                m_binder.addResultSet( "DISPOSITION_INFO", dispInfoRset );

                int maxCopyRows = SharedObjects.getEnvironmentInt("RmaMaxNumRsetCopy", 200);

                int count = 0;
                // The item list is a persisted forward-only set on the JDBC connection. Either
                // branch below removes it, which needs the workspace to be a JdbcWorkspace.
                ResultSet listRset = WorkspaceUtils.createPersistForwardOnlyResultSet(m_workspace, query, m_binder);
                
                if (listRset != null && listRset.isRowPresent()) {
                    try {
                        Report.trace( "rma.disposition", "Start a batch of " + maxCopyRows +  "items for '" + dispID + "'", null );

                        // The whole forward-only list goes to doDispositionAction, which walks
                        // through it row by row.
                        this.doDispositionAction( listRset, dispActionsServiceList, type );

                        count++;
                        Report.trace( "rma.disposition", "Finished disposition action for '" + dispID + "'.  Done dispositions for " +  
                            count + " items", null );
                    }
                    finally {
                        // The persisted set is removed from the JDBC connection in finally, even
                        // when an item action throws.
                        if (listRset != null) {
                            JdbcConnectionUtils.removePersistObject(
                                ((JdbcWorkspace)m_workspace).getJdbcConnection(), 
                                listRset);
                        }
                    }
                }
                else {
                    Report.trace( "rma.disposition", "No approved items to do '" + dispID + "'.", null );
                    if (listRset != null) {
                        JdbcConnectionUtils.removePersistObject(
                            ((JdbcWorkspace)m_workspace).getJdbcConnection(), 
                            listRset);
                    }
                }
            } catch ( Exception e ) {
                // A failure for one disposition is reported and the loop moves on to the next ID.
                IdcMessage msg = new IdcMessage(
                    LocaleUtils.encodeMessage("csRmaUnableToRunDispositionActionOn", null, dispID));
                Report.error( "rma", e, msg );
            } finally
            {
                // A fresh clone is installed each time, so later writes to the binder cannot reach
                // orgLocalData, which is reused for every disposition.
                m_binder.setLocalData((Properties)orgLocalData.clone());
            }

            rset.next();
        }

        // Clear resultSet
        if (rset != null) {
            // The input set is also released as a persisted object on the connection, which again
            // requires a JdbcWorkspace.
            JdbcConnectionUtils.removePersistObject(
                ((JdbcWorkspace)m_workspace).getJdbcConnection(), 
                rset);
        }	
    
        // Clears every result set in the binder, including DISPOSITION_INFO and the input set, so
        // later actions start without them.
        m_binder.clearResultSets();
    }  

    /**
     * Do disposition.
     * 
     * @param drset
     * @param dispActionsServiceList
     * @param type
     * @throws DataException
     * @throws ServiceException
     */
    protected void doDispositionAction( 
        ResultSet drset, 
        DataResultSet dispActionsServiceList, 
        String type )
        throws DataException, ServiceException
    {
        // A non-zero result from the pre filter stops processing before any row is touched.
        if ( PluginFilters.filter( "preRunApprovedDispositions", m_workspace, m_binder, m_service ) != 0 )
        {
            return;
        }

        // Optional table that maps an action ID to a replacement action and extra local
        // parameters.
        DataResultSet customActions = SharedObjects.getTable( "CustomDispositionActionsList" );

        // fi holds the columns in this order: 0 action value, 1 internal service, 2 physical
        // service, 3 external service, 4 folder service, 5 the longest-disposition check flag, and
        // 6 the allowed parameter list.
        FieldInfo[] fi = ResultSetUtils.createInfoList(
            dispActionsServiceList, new String[] {"dValue", "dInternalService", "dPhysicalService", 
                "dExternalService", "dFolderService", "dCheckLongestDisposition",
                "dAllowedParamList"},
            true );

        boolean inTran = false;
        boolean skipRow = false;
        // The service column is the internal one by default. For external items it is the physical
        // column when dSource is Physical in any case, and the external column otherwise; folders
        // use the folder column. Example: type external with dSource "physical" uses
        // dPhysicalService.
        int serviceFieldIndex = fi[1].m_index;
        String source = m_binder.getLocal( "dSource" );
        if (source == null) {
            source = "";
        }
        if ( type.equals("external") )
        {
            if ( source.equalsIgnoreCase("Physical") )
            {
                serviceFieldIndex = fi[2].m_index;
            }
            else
            {
                serviceFieldIndex = fi[3].m_index;
            }
        }
        else if ( type.equals("folder") )
        {
            serviceFieldIndex = fi[4].m_index;
        }
        
        // Get the cached map name
        ArrayList deletedMap = (ArrayList)m_service.getCachedObject("DispDeletedMapNames");
        // These cached lists last across calls in the same service, so a dDocName already deleted
        // or destroyed by an earlier row or disposition is not handled by the same action again.
        if (deletedMap == null) {
            deletedMap = new ArrayList();
        }
        ArrayList destroyedMap = (ArrayList)m_service.getCachedObject("DispDestroyedMapNames");
        if (destroyedMap == null) {
            destroyedMap = new ArrayList();
        }

        drset.first();
        while ( drset.isRowPresent() )
        {
            // Called once per row, before that row is processed.
            RecordsProcessingUtils.extendTaskLock( m_workspace, m_binder );

            Properties props = ResultSetUtils.getCurrentRowProps( drset );
            // Local data is copied before the row is merged and restored in finally, so each row
            // starts from the same local data.
            Properties localData = (Properties)m_binder.getLocalData().clone();

            m_binder.m_localData.putAll(props);
        
            try
            {
                String dispAction = null;
                String dispositionID = null;
                
                // For cutoff, dispAction get from meta data.
                dispAction = m_binder.getLocal("dDispAction");
                // A row with no dDispAction throws NullPointerException at the equals calls below,
                // and the catch handles it like any other failure of the row.
                dispositionID = m_binder.getLocal("dDispositionID");
                // Check to make sure the delete subevents are not done twice.
                if (
                    ((dispAction.equals("wwRmaDeleteAllRevisions"))
                    || (dispAction.equals("wwRmaDeleteAllRevisionsNotMeta")))
                    && props.containsKey("dDocName"))
                {
                    // A dDocName already recorded for the same delete action is changed to
                    // wwRmaNoAction, which is then looked up in the service table like any other
                    // action.
                    if (dispAction.equals("wwRmaDeleteAllRevisions")) {
                        if (deletedMap.contains(props.getProperty("dDocName"))) {
                            dispAction = "wwRmaNoAction";
                        }
                    } else {
                        if (destroyedMap.contains(props.getProperty("dDocName"))) {
                            dispAction = "wwRmaNoAction";
                        }
                    }
                }

                // set the date.
                String approvalDate = m_binder.getLocal( "dApprovedDate" );
                // With no approval date, the current time is used and also stored as approvalDate;
                // dApprovedDate is always rewritten in ODBC form.
                if ( (approvalDate == null) || (approvalDate.length() == 0) )
                {
                    approvalDate = LocaleUtils.formatODBC(new Date());
                    m_binder.putLocal( "approvalDate", approvalDate );
                }
                m_binder.putLocal( "dApprovedDate", LocaleUtils.formatODBC(LocaleResources.parseDate(approvalDate,m_service)));

                // The step's own dParameters go into local data before the filters and the
                // action-table parameters run, so those later sources can override them.
                if ( dispAction != null && dispAction.length() > 0 )
                {
                    // for cutoff, get parameters from meta data.
                    extractDispostionParameter(m_binder.getLocal( "dParameters" ));

                    // The row's properties are made available to plugin filters through the
                    // service cache.
                    m_service.setCachedObject("ApprovedItem", props);

                    // A non-zero filter result skips the service lookup and the sub-service for
                    // this row only; the finally block still restores local data.
                    if (PluginFilters.filter(
                        "preRunApprovedDispositionOnEachItem", m_workspace, m_binder, m_service) == 0)
                    {
                        String tmpDispAction = dispAction;
                        String tmpParameters = null;
                        // A matching custom action replaces the action used to look up the service
                        // row and adds extra parameters; dispAction keeps the original name for
                        // messages and for the delete bookkeeping.
                        if ( customActions != null && customActions.isRowPresent() )
                        {
                            FieldInfo[] caFieldInfo =
                                    ResultSetUtils.createInfoList( customActions, new String[] { "dActionID", "dActionService1", "dLocalParameters" },
                                    true );
                            customActions.first();
                            Vector<String> customActionV = customActions.findRow( caFieldInfo[0].m_index, dispAction );
                            if ( customActionV != null )
                            {
                                tmpDispAction = ( String ) customActionV.elementAt( caFieldInfo[1].m_index );
                                tmpParameters = ( String ) customActionV.elementAt( caFieldInfo[2].m_index );
                            }
                        }

                        dispActionsServiceList.first();
                        Vector<String> v = dispActionsServiceList.findRow( fi[0].m_index, tmpDispAction );

                        // An action missing from the service table is reported and the row gets no
                        // sub-service; its step is not marked failed.
                        if ( v == null || v.size() == 0 )
                        {
                            IdcMessage msg = new IdcMessage( "csRmaDispositionActionNotDefined", dispAction );
                            Report.error( "rma.disposition", null, msg );
                        }
                        else
                        {
                            // Determine if the dispAction allowes to execute
                            boolean holdForLogestDisp = 
                                StringUtils.convertToBool(v.elementAt(fi[5].m_index), false);
                            
                            // The action's allowed parameter list is applied first and the custom
                            // parameters second, so a custom value wins when both define the same
                            // name.
                            String parameters = v.elementAt(fi[6].m_index);
                            if (parameters != null && parameters.length() > 0 )
                            {
                                parseAndAddDispActionLocalParameters( m_binder, dispAction, parameters );
                            }
                            
                            if ( tmpParameters != null && tmpParameters.length() > 0)
                            {
                                parseAndAddDispActionLocalParameters(m_binder, dispAction, tmpParameters);
                            }

                            // skip when the previous step is still pending
                            if (StringUtils.convertToBool(
                                m_binder.getLocal("dIsPrevStepPending"), false)) {
                                skipRow = true;
                            }

                            // if there is a frozen folder
                            boolean isFrozen = StringUtils.convertToBool(
                                m_binder.getLocal("dIsFrozen"), false);
                            // A row is skipped when its previous step is still pending or when it
                            // is frozen; the folder checks below can also skip it.
                            if (isFrozen) {
                                skipRow = true;
                            }

                            // Folder rows are skipped when a frozen folder is found or frozen
                            // records exist in any source. For destroy actions they are also
                            // skipped when records remain in the folder or items exist in other
                            // folders.
                            if (type.equals("folder")) {
                                ResultSet rset = m_workspace.createResultSet(
                                    "QhasFrozenFolder", m_binder);
                                if (rset != null && rset.isRowPresent()) {
                                    skipRow = true;
                                }
                                
                                // if there is a frozen record item.
                                if (! skipRow) {
                                    skipRow = this.doesItemsExistForAnySources(
                                        "QhasFrozenRecords", "ContentRetentionSteps");
                                }                            

                                // delete all, check for ...
                                if (! skipRow) {
                                    boolean isDestroy = StringUtils.convertToBool(m_binder.getLocal("isDestroy"), false);
                                    if (isDestroy) {
                                        // pending records?
                                        rset = m_workspace.createResultSet(
                                            "QrecordsInFolder", m_binder);
                                        if (rset != null && rset.isRowPresent()) {
                                            skipRow = true;
                                        }
                                        // records in another filePlanFolder if this is in FILE PLAN.
                                        rset = m_workspace.createResultSet(
                                            "QexistItemsInFolders", m_binder);
                                        if (! skipRow) {
                                            if (rset != null && rset.isRowPresent()) {
                                                skipRow = true;
                                            }
                                        }
                                    }
                                }
                            } // handling folder
                            
                            // The longest-held check runs only for rows not already skipped and
                            // only for actions flagged for it. It reports through
                            // doNotPerformThisDispAction, which is removed at once so it cannot
                            // affect the next row.
                            if (!skipRow && holdForLogestDisp) {
                                this.checkForLongestHeldDisposition(source, type, dispositionID);
                                boolean doNotPerformThisDispAction = StringUtils.convertToBool(m_binder.getLocal("doNotPerformThisDispAction"), false);
                                if (doNotPerformThisDispAction) {
                                    skipRow = true;
                                }
                                m_binder.removeLocal("doNotPerformThisDispAction");
                            }
                            
                            // An empty service column for the chosen type means there is nothing
                            // to run for this row.
                            String subService = v.elementAt( serviceFieldIndex );

                            if ( skipRow == false && subService != null && subService.length() > 0 )
                            {
                                // for delete all revision - Need to capture to prevent subsequent calls.
                                if (((dispAction.equals("wwRmaDeleteAllRevisions"))
                                    || (dispAction.equals("wwRmaDeleteAllRevisionsNotMeta")))
                                    && props.containsKey("dDocName") )
                                {
                                    // The document name is recorded before the sub-service runs,
                                    // so it stays recorded for later rows even when that run
                                    // fails.
                                    if (dispAction.equals("wwRmaDeleteAllRevisions"))
                                    {
                                        deletedMap.add(props.getProperty("dDocName"));
                                        m_service.setCachedObject("DispDeletedMapNames", deletedMap);
                                    }
                                    else
                                    {
                                        destroyedMap.add(props.getProperty("dDocName"));
                                        m_service.setCachedObject("DispDestroyedMapNames", destroyedMap);
                                    }
                                }
                                // Each item's sub-service runs in its own transaction, so a
                                // failing item is rolled back without touching items already
                                // committed.
                                inTran = true;
                                m_workspace.beginTranEx( 4 );
                                m_service.executeService(subService);
                                m_workspace.commitTran();
                                inTran = false;
                            }
                            
                            
                            // The post filter's result is not acted on; processing continues
                            // either way.
                            if (PluginFilters.filter(
                                "postRunApprovedDispositionOnEachItem", m_workspace, m_binder, m_service) == 0)
                            {
                                // continue processing.
                            }
                        }
                    }
                } // check parameter
            }
            catch ( Exception e )
            {
                // restore properties in case they got messed up
                m_binder.m_localData.putAll(props);
                // Rolls back the item's transaction when the failure happened inside the
                // sub-service.
                if ( inTran ) {
                    m_workspace.rollbackTran();
                    inTran = false;
                }

                IdcMessage msg = new IdcMessage( "csRmaUnableRunDispositionAction" );
                Report.error( "rma.disposition", e, msg );

                // The failure is written to the step with state E and the exception message.
                // Folder rows use the folder update; other rows use the content update, with a
                // table worked out from the re-merged dSource.
                String updateFailed = "UcontentDispositionActionFailed";

                // set table name accordingly
                if ((type!= null) && type.equalsIgnoreCase("folder")) {
                    updateFailed = "UfoldersDispositionActionFailed";
                } else {
                    m_rmaCommonHandler.setTableNameEx("ContentRetentionSteps", m_binder.getLocal("dSource"), "RS");
                }

                m_binder.putLocal( "dActionState", "E" );
                m_binder.putLocal( "dErrorMessage", e.getMessage() );
                // for UI indicator.
                localData.put("hasFailedDispositions", "1");
                // hasFailedDispositions was written into the saved copy rather than the live
                // binder, so it survives the restore in finally.
                m_workspace.execute( updateFailed, m_binder );
            } finally
            {
                // Restoring the copy drops the row's values, and the condition variable is reset
                // so the next row does not reuse cached locations.
                m_binder.setLocalData(localData);
                // the cached disposition locations went with the row's local data
                m_service.setConditionVar("isCachedDispLocations", false);
                // skipRow applies to one row only and is cleared, so a skipped row does not skip
                // the ones after it.
                skipRow = false;
            }
            
            drset.next();
        }
        
        // Runs once, after every row has been processed.
        if (PluginFilters.filter(
            "postRunApprovedDispositions", m_workspace, m_binder, m_service) != 0)
        {
            return;
        }
    }
    /*---------------------------------------------------------------------------*/
    /** Take the parameters and put local data variables
       *  
       * @param binder
       * @param dispAction
       * @param parameters
       * @param service
       * @throws ServiceException
       */
      public static void parseAndAddDispActionLocalParameters( DataBinder binder,
          String dispAction, String parameters, Service service )
          throws ServiceException
      {
        // we need to evaluate parameters embedded using
        // dynamic html syntax.
        PageMerger pageMerger = (PageMerger)service.getCachedObject("PageMerger");
        // The parameter string is first evaluated by the service's cached PageMerger, so embedded
        // dynamic syntax is resolved before parsing. An evaluation failure becomes a
        // ServiceException that names the action and the raw parameters.
        String parametersAfterEval = "";
        try {
          parametersAfterEval = pageMerger.evaluateScript(parameters);
        }
        catch (Exception e) {
          String msg = 
            LocaleUtils.encodeMessage("csUnableEvaluateDispositionParameters", null, 
            dispAction, parameters);
          throw new ServiceException(msg, e);
        }

          // Entries are split on commas by parseArrayEx.
          Vector paramList = StringUtils.parseArrayEx( parametersAfterEval, ',', '^', true );
          if ( paramList != null && paramList.size() > 0 )
          {
              for ( int i = 0; i < paramList.size(); i++ )
              {
                  String temp = ( String ) paramList.elementAt( i );
                  if ( temp != null && temp.length() > 0 )
                  {
                      int index = temp.indexOf( '=' );
                      
                      // An entry is applied only when it has a non-empty name before its first
                      // equals sign and a non-empty value; the value keeps any later equals signs.
                      // Example: "isDestroy=1,x=,=y,url=a=b" sets isDestroy to 1 and url to "a=b"
                      // and skips the other two.
                      if ( index > 0 )
                      {
                          String name = temp.substring( 0, index );
                          String value = temp.substring( index + 1 );
                          if ( name != null && name.length() > 0 && value != null && value.length() > 0 )
                          {
                              binder.putLocal( name, value );
                          }
                      }
                  }
              }
          }
      }

    /**
     * Instance form of the static method, which passes this handler's service.
     */
    protected void parseAndAddDispActionLocalParameters( DataBinder binder,
        String dispAction, String parameters )
        throws ServiceException
    {
        parseAndAddDispActionLocalParameters(binder, dispAction, parameters, m_service);
    }

      /*---------------------------------------------------------------------------*/
      /**
     * Scrub Records. Scrub data for a record rendition.
     * 
     * @throws DataException
     * @throws ServiceException
     */
    public void scrubRecord()
        throws DataException, ServiceException
    {
        RmaCommonHandler.getVitalOrDispositionFilterName(false, true, false);
        // dID selects the item; the query arguments are kept in a separate property set rather
        // than in the binder.
        String id = ( String )m_binder.getLocal( "dID" );
        Properties docProps = new Properties(  );
        PropParameters args = new PropParameters( docProps );
    
        ResultSet rset = null;

        // These flags are set before any deletion and stay in local data for the rest of the
        // request.
        m_binder.putLocal( "isSuppressReleaseNotification", "1" );
        m_binder.putLocal( "isScrubOnly", "1" );
        m_binder.putLocal( "isScrub", "1" );

        docProps.put( "dID", id );
        // For a record, files are deleted for every revision sharing its dRevClassID; for a
        // non-record, only its dID is used and a warning is logged.
        boolean isRecord = StringUtils.convertToBool(m_binder.getLocal("dIsRecord"), false);
        if (isRecord) {
            String revClassID = ( String )m_binder.getLocal( "dRevClassID" );
            docProps.put( "dRevClassID", revClassID );
            rset = m_workspace.createResultSet( "QrevisionsByClass", args );
        }
        else {
            rset = m_workspace.createResultSet( "QrevisionsByID", args );

            // warn that destroyed item is not a record
            IdcMessage msg = new IdcMessage( "csRmaWarnDestroyNonRecord" );
            Report.info( "rma.disposition", null, msg );
        }
        
        DataResultSet revClassSet = new DataResultSet(  );
        revClassSet.copy( rset );
        // The revisions are published as REVISIONS, which deleteQueryFiles reads by name before
        // the collected delete list is processed.
        m_binder.addResultSet( "REVISIONS", revClassSet );
        
        m_docHandler.deleteQueryFiles( "REVISIONS", null );
        
        m_docHandler.deleteFilesInDeleteList();
    }
    /*---------------------------------------------------------------------------*/
    /**
     * Reset Location Info.
     * 
     * @throws ServiceException
     * @throws DataException
     */
    public void updateLocationInfo()
        throws ServiceException, DataException
    {
        // The first action parameter selects folder, external, or, for any other value, content
        // stored in DocMeta.
        String type = m_currentAction.getParamAt( 0 );
        
        String tableName = "DocMeta";
        String id = m_binder.getLocal( "dID" );
        String name = m_binder.getLocal( "dDocName" );
        if ( type.equals("folder") )
        {
            tableName = "Folders";
            id = m_binder.getLocal( "dFolderID" );
            name = m_binder.getLocal( "dFolderName" );
            // Folders use the Folders table and the folder's ID and name.
            this.updateLocationInfoEx(type, tableName, id, name, null);
        }
        else if ( type.equals("external") )
        {
            // External items are updated only when the external retention manager flag is on,
            // dSource is given, and it matches an active ExternalSource row ignoring case;
            // otherwise nothing is written.
            boolean isERMenabled = SharedObjects.getEnvValueAsBoolean("IsExternalRetentionManagerInstalled", false);
            if ( isERMenabled )
            {
                DataResultSet externalSourceRS =  SharedObjects.getTable("ExternalSource");
                String source = m_binder.getLocal("dSource");
                if ( (source != null) && (source.length() > 0) )
                {
                    externalSourceRS.first();
                    while (externalSourceRS.isRowPresent())
                    {
                        String sourceName= ResultSetUtils.getValue( externalSourceRS, "sourceName" );
                        String isActive= ResultSetUtils.getValue( externalSourceRS, "isActive" );
                        if ( sourceName.equalsIgnoreCase(source) && StringUtils.convertToBool(isActive, false) )
                        {
                            // reset the source to the configured source name.
                            m_binder.putLocal( "dSource", sourceName );
                            // dSource is set to the configured spelling, and setTableNameEx
                            // returns the source's item table, which decides the column check in
                            // updateLocationInfoEx.
                            tableName = m_rmaCommonHandler.setTableNameEx("ExtItems", sourceName, "RM");

                            this.updateLocationInfoEx(type, tableName, id, name, sourceName);
                            return;
                        }

                        // next element
                        externalSourceRS.next();
                    }
                }
            }
        }
        else
        {
            // Everything else updates DocMeta by dID and dDocName.
            this.updateLocationInfoEx(type, tableName, id, name, null);
        }
    }

    /**
     * This method does the updating of the item with new
     * location info entered.
     * Target - record, folder
     * 
     * @param type
     * @param tableName
     * @param id
     * @param name
     * @param source
     * @throws ServiceException
     * @throws DataException
     */
    public void updateLocationInfoEx(String type, String tableName, String id, String name, String source) 
        throws ServiceException, DataException
    {
        String oldDispLocation = null;
        String oldDispLocation2 = null;

        // By default document metadata locations are updated; folders use the folder queries and
        // d-prefixed columns. An external source prefixes both query names; for example, source
        // "S1" gives "S1QdocMetaLocations" and "S1UdocMetaLocations". Nothing happens unless the
        // table has the location column.
        String updateQuery = "UdocMetaLocations";
        String docMetaLocationQuery = "QdocMetaLocations";
        String locField = "xExternalLocation";
        String locField2 = "xExternalLocation2";
        if ( type.equals("folder") )
        {
            locField = "dExternalLocation";
            locField2 = "dExternalLocation2";
            updateQuery = "UfolderLocations";
            docMetaLocationQuery = "QfolderLocations";
        }
        else
        {
            if ((source != null) && (source.length() > 0)) {
                docMetaLocationQuery = source + docMetaLocationQuery;
                updateQuery = source + updateQuery;
            }
        }

        // validate the table schema to see if the property is supported
        if (CUCommonUtils.isColumnExistsInTable(
                m_workspace, tableName.toUpperCase(), locField)) {

            // execute disposition location update.
            m_rmaHandler.rmaCacheDispositionLocationValues();
    
            // get locations
            String dispLocation = m_binder.getLocal( "dDispLocation" );
            // These values are read only after rmaCacheDispositionLocationValues has been called.
            String dispLocation2 = m_binder.getLocal( "dDispLocation2" );
    
            ResultSet rset = 
            m_workspace.createResultSet( docMetaLocationQuery, m_binder );
            // The current locations come from the item's existing row; if no row is found, both
            // old values stay null.
            if (rset.isRowPresent()) {            
                oldDispLocation = ResultSetUtils.getValue( rset, "xExternalLocation" );
                oldDispLocation2 = ResultSetUtils.getValue( rset, "xExternalLocation2" );
            }
            DataResultSet drsetOldLocation = new DataResultSet();
            drsetOldLocation.copy(rset);
    
            String newDispLocation = "";
            String newDispLocation2 = "";
            // New locations are appended to the old ones. Example: old "Shelf A" and new "Box 4"
            // give "Shelf A,Box 4". With no old value the new one is used alone, and if both are
            // missing the column becomes "".
            if ( (oldDispLocation != null) && (oldDispLocation.length() > 0) )
            {
                newDispLocation = oldDispLocation + "," + dispLocation;
            }
            else
            {
                newDispLocation = dispLocation;
            }
    
            if ( (oldDispLocation2 != null) && (oldDispLocation2.length() > 0) )
            {
                newDispLocation2 = oldDispLocation2 + "," + dispLocation2;
            }
            else
            {
                newDispLocation2 = dispLocation2;
            }
    
            if (newDispLocation == null) newDispLocation = "";
            if (newDispLocation2 == null) newDispLocation2 = "";
    
            // reset the location
            m_binder.putLocal( locField, newDispLocation );
            // Stored under the column names the update query expects, overwriting any request
            // values with the same names.
            m_binder.putLocal( locField2, newDispLocation2 );
    
            m_workspace.execute( updateQuery, m_binder );
        }
    }

    /**
     * Folder entry point to the shared cutoff logic.
     */
    public void updateCutoffStatusForFolder() throws DataException, ServiceException
    {
        this.updateCutoffStatus(true);
    }

    /**
     * Content entry point to the shared cutoff logic.
     */
    public void updateCutoffStatusForContent() throws DataException, ServiceException
    {
        this.updateCutoffStatus(false);
    }
    
    public void updateCutoffStatus(boolean isFolder) 
        throws DataException, ServiceException
    {
        // With action cutoff disabled nothing is updated, but dActionState is still set at the
        // end.
        boolean IsActionCutoffEnabled = SharedObjects.getEnvValueAsBoolean("IsActionCutoffEnabled", false);
        if (IsActionCutoffEnabled)
        {
            // EnableUpdateCutOffStatus defaults to true; even then, a true
            // DisableUpdateCutoffStatus condition variable turns the update off for this request.
            boolean isUpdateCutoffStatus = SharedObjects.getEnvValueAsBoolean("EnableUpdateCutOffStatus", true);
            if (isUpdateCutoffStatus) {
                isUpdateCutoffStatus = !m_service.isConditionVarTrue("DisableUpdateCutoffStatus");
            }
            
            if (isUpdateCutoffStatus) {
                String dispId = ( String ) m_binder.getLocal( "dDispositionID" );
                String dispAction = ( String ) m_binder.getLocal( "dDispAction" );
                // An environment entry named "<dDispositionID>:noDispositionCutoff" can exclude a
                // single disposition.
                boolean skipCutoff = SharedObjects.getEnvValueAsBoolean(dispId + ":noDispositionCutoff", false);
                if ((dispId == null) || (dispId.length() == 0)
                    || (dispAction == null) || (dispAction.length() == 0) )
                {
                    // A missing disposition ID or action is reported through
                    // createServiceException.
                    m_service.createServiceException(new IdcMessage("csRmaMalformedDispositionInfo"));
                }
                
                // If not force cutoff, but if it is an event and there is no
                // related trigger date to update, none is performed.
                if ((! skipCutoff)
                    && (! m_service.isConditionVarTrue("forceCutoffStatus")))
                {
                    // Unless the cutoff is forced, it is skipped when the disposition has no time
                    // or event-time row.
                    ResultSet rset = m_workspace.createResultSet("QtimeOrEventTimeDisposition", m_binder);
                    if ((rset == null) || (rset.isEmpty())) {
                        skipCutoff = true;
                    }
                }
    
                // make sure the current date exists.
                String currentDate = m_binder.getLocal("currentDate");
                // currentDate defaults to now in ODBC form, so the cutoff updates always have a
                // date.
                if ( (currentDate == null) || (currentDate.length() == 0) ) {
                    currentDate = LocaleUtils.formatODBC(new Date());
                    m_binder.putLocal("currentDate", currentDate);
                }

                if (! skipCutoff) {
                    // Folders are marked cut off and closed. The wwRmaCutoff action runs a close
                    // update followed by a cutoff-without-close update; every other action also
                    // sets dDerivedIsClosed and runs the combined cutoff update. Content only sets
                    // xIsCutoff.
                    if (isFolder) {
                        m_binder.putLocal( "dIsCutoff", "1" );
                        if ( dispAction.equals( "wwRmaCutoff" ) )
                        {
                            m_binder.putLocal( "dIsClosed",  "1" );
                            m_workspace.execute( "UfolderClose", m_binder );
                            m_workspace.execute( "UfolderCutoffWithoutClose", m_binder );
                        }
                        else
                        {
                            m_binder.putLocal("dIsClosed", "1");
                            m_binder.putLocal("dDerivedIsClosed", "1");
                            m_workspace.execute( "UfolderCutoff", m_binder );
                        }
                    }
                    else {
                        m_binder.putLocal( "xIsCutoff", "1" );
                        m_workspace.execute( "UcontentCutoff", m_binder );
                    }
                } // update cutoff status if applicable
            } // check to see if cutoff status update is allowed for the disposition
        }
        // The step ends pending (P) when markProcessPending is set and complete (C) otherwise; the
        // state is only placed in local data for a later update.
        if ( m_service.isConditionVarTrue( "markProcessPending" ) )
        {
            m_binder.putLocal( "dActionState", "P" );
        }
        else
        {
            m_binder.putLocal( "dActionState", "C" );
        }
    }

    /**
     * Delete Revisions.
     * 
     * @throws DataException
     * @throws ServiceException
     */
    public void deleteRevisions()
    throws DataException, ServiceException
    {
        boolean isExternalSource = false;
        
        // The first parameter is either the literal "external", which selects the external branch,
        // or the query that lists the revisions to delete; the second is the sub-service run for
        // each revision. Both are required.
        String query = m_currentAction.getParamAt( 0 );
        if ( query != null && query.equals( "external" ) )
        {
            isExternalSource = true;
        }

        String subService = m_currentAction.getParamAt( 1 );
        
        if ( query == null || query.length() == 0 )
        {
            throw new ServiceException( "csRmaQueryNameMustBeSpecified." );
        }

        if ( subService == null || subService.length() == 0 )
        {
            throw new ServiceException( "csRmaSubServiceMustBeSpecified." );
        }

        String revRankStr = m_binder.getLocal( "dRevRank" );
        String auditDetails = "!csRmaNoRevisionsDeleted";
        DataResultSet revList = new DataResultSet();
        // NumberOfRevisions defaults to 0 when it is missing or unparsable.
        int nRev = NumberUtils.parseInteger( m_binder.getLocal( "NumberOfRevisions" ), 0 );
        
        int tempRevRank = 0;
        // External items only proceed when NumberOfRevisions is 0, and they take their revision
        // list from EXTERNAL_DOC_INFO_OLD.
        if (isExternalSource) {
            tempRevRank += nRev;
            if ( tempRevRank != 0 ) {
                return;
            }

            revList = ( DataResultSet ) m_binder.getResultSet( "EXTERNAL_DOC_INFO_OLD" );
        } else {
            // Internal items take dRevRank from the request or from DOC_INFO_OLD and add
            // NumberOfRevisions to build dTempRevRank for the query. Example: rank 4 and
            // NumberOfRevisions 2 give dTempRevRank 6.
            DataResultSet oldDocInfo = ( DataResultSet ) m_binder.getResultSet( "DOC_INFO_OLD" );
            String revID = ResultSetUtils.getValue( oldDocInfo, "dRevClassID" );
            if (revRankStr == null || revRankStr.length() == 0) 
            {
                revRankStr = ResultSetUtils.getValue( oldDocInfo, "dRevRank" );
            }
    
            if ( revRankStr == null || revRankStr.length() == 0 )
            {
                throw new ServiceException( "!csRmaRevRankIsMissing." );
            }
            
            int revRank = NumberUtils.parseInteger( revRankStr, 0 );

            tempRevRank = revRank + nRev;
            m_binder.putLocal( "dTempRevRank", "" + tempRevRank );
            if( revID != null ) {
                m_binder.putLocal( "dRevClassID", revID );
                ResultSet tempRevList = m_workspace.createResultSet( query, m_binder );
                // An empty revision list records "no revisions deleted" in auditDetails and
                // returns before any deletion.
                if ( tempRevList == null || tempRevList.isEmpty() )
                {
                    m_binder.putLocal( "auditDetails", LocaleResources.localizeMessage( auditDetails, null ) );
                    return;
                }
                revList.copy( tempRevList );              
            } 
        }
        
        // Local data and the result set map are saved so the sub-service runs can change them
        // freely; the binder's result sets are emptied before the loop, and the saved map is put
        // back afterwards.
        Properties localData = (Properties)m_binder.getLocalData().clone();
        Map resultSetMap = m_binder.getResultSets();
        
        m_binder.cloneMap( resultSetMap );
        m_binder.m_resultSets.clear();
        
        StringBuffer revListStr = new StringBuffer();
        revList.first();

        while ( revList.isRowPresent() )
        {
            String docID = ResultSetUtils.getValue( revList, "dID" );
            String revLabel = ResultSetUtils.getValue( revList, "dRevLabel" );
            m_binder.putLocal( "dID", docID );

            if (! isExternalSource) {
                // Internal revisions get a fresh DOC_INFO for the sub-service; if no row is found,
                // DOC_INFO is left empty.
                ResultSet dInfo = m_workspace.createResultSet( "QdocInfo", m_binder );
                DataResultSet docInfo = new DataResultSet();
                if ( dInfo != null )
                {
                    docInfo.copy( dInfo );
                }
                m_binder.addResultSet( "DOC_INFO", docInfo );
            } else {
                // External items report their single revision as label 1.
                revLabel = "1";
            }

            // Labels are joined with ", " for the audit text, for example "1, 2, 3".
            if (revLabel != null && revLabel.length() > 0) {
                if (revListStr.length() > 0) {
                    revListStr.append(", ");
                }
                revListStr.append(revLabel);
            }
            
            // The sub-service runs once per revision, with dID set to that revision.
            m_service.executeService( subService );
            revList.next();
        }

        // Result sets are restored first and local data second; auditDetails is written after both
        // so the restore does not overwrite it.
        m_binder.setResultSets( resultSetMap );
        
        if ( revListStr.length() > 0 )
        {
            auditDetails = LocaleUtils.encodeMessage("csRmaRevisionsDeleted", null, revListStr.toString());
        }
    
        m_binder.setLocalData(localData);
        m_binder.putLocal( "auditDetails", LocaleResources.localizeMessage( auditDetails, null ) );
    }

    /**
     * Notify Authors.
     * We massage result pass in into by-author buckets.
     * 
     * @throws DataException
     * @throws ServiceException
     */
    public void rmaNotifyAuthors()
        throws DataException, ServiceException
    {
        // Parameters: the item type (folder, external, or content by default) and the result set
        // of items whose authors are notified.
        String type = m_currentAction.getParamAt( 0 );
        String rsetSetName = m_currentAction.getParamAt( 1 );
        DataResultSet drset = ( DataResultSet )m_binder.getResultSet( rsetSetName );

        // RmaDoNotNotifyAuthors=true skips both the mails and the step completion updates below.
        boolean isNotNotifyAuthors = SharedObjects.getEnvValueAsBoolean("RmaDoNotNotifyAuthors", false);
        if (!isNotNotifyAuthors)
        {
            Properties authorMap = new Properties();
            Hashtable authorItemsMap = new Hashtable();
    
            if ( (drset != null) && (!drset.isEmpty()) )
            {
                // The result set must have a dDocAuthor column.
                int authorIndex = ResultSetUtils.getIndexMustExist( drset, "dDocAuthor" );
        
                drset.first();
                // fill author map ... authorsName, RecordList...
                while ( drset.isRowPresent() )
                {
                    RecordsProcessingUtils.extendTaskLock( m_workspace, m_binder );

                    // Rows are grouped by author into one result set each. Example: rows by A, B,
                    // A give A a two-row set and B a one-row set; authorMap only holds the
                    // distinct authors.
                    String author = drset.getStringValue( authorIndex );
                    DataResultSet authorSet = ( DataResultSet )authorItemsMap.get( author );
                    if ( authorSet == null )
                    {
                        authorSet = new DataResultSet();
                        authorSet.copyFieldInfo( drset );
                        authorItemsMap.put( author, authorSet );
                    }
                    if ( authorMap.getProperty( author ) == null )
                    {
                        authorMap.put( author, "1" );
                    }
                    Vector currentRow = drset.getCurrentRowValues();
                    authorSet.addRow( currentRow );
                    drset.next();
                }
            }
    
            Vector mailQueue = new Vector();
            // The mail queue is cached before it is filled; sendMailInQueue reads it from the
            // service once every author has been handled.
            m_service.setCachedObject("MailQueue", mailQueue);
            Enumeration enumSet = authorMap.keys();
            while ( enumSet.hasMoreElements() )
            {
                String author = ( String )enumSet.nextElement();
                String rsetName = "";
                String mailPropName = "";
                // The per-author set is published under a type-specific name such as
                // "RecordList_<author>", and the mail property named for the type points the
                // template at it.
                if ( type.equals("folder") )
                {
                    rsetName = "FolderList_" + author;
                    mailPropName = "FolderSetName";
                }
                else if ( type.equals("external") )
                {
                    rsetName = "ExtRecordList_" + author;
                    mailPropName = "ExtRecordSetName";
                }
                else
                {
                    rsetName = "RecordList_" + author;
                    mailPropName = "RecordSetName";
                }
    
                DataResultSet tempRset = ( DataResultSet )authorItemsMap.get( author );
                if ( tempRset != null )
                {
                    m_binder.addResultSet( rsetName, tempRset );
                }
                // Authors without a user profile or an email address get no mail, though their
                // item set is still added to the binder.
                UserData userData = UserStorage.retrieveUserDatabaseProfileData( author, m_workspace, m_service );
                if ( userData == null )
                {
                    continue;
                }
                String email = userData.getProperty( "dEmail" );
                if ( email == null || email.length() == 0 )
                {
                    continue;
                }
                Vector users = new Vector();
                users.addElement( userData );
                String userInfos = InternetFunctions.createMailUserInfoString( users );
                Properties mailProps = new Properties();
                mailProps.put( "mailTemplate", "RMA_NOTIFY_AUTHORS_EMAIL_TEMPLATE" );
                mailProps.put( "mailSubject", "Author Notification" );
                mailProps.put( "mailUserInfos", userInfos );
                if ( tempRset != null )
                {
                    mailProps.put( mailPropName, rsetName );
                }
                mailQueue.addElement( mailProps );
            }
    
            InternetFunctions.sendMailInQueue( m_service );
            
            // update the disposition for the reivew complete
            String tableName = "ContentRetentionSteps";
            // The completion updates use the content steps table by default, the folder steps
            // table for folders, and the source-specific table for external items.
            String idField = "dID";
            if ( type.equals("folder") )
            {
                tableName = "FoldersRetentionSteps";
                idField = "dFolderID";
            }
            else if ( type.equals("external") )
            {
                String source = m_binder.getLocal("dSource");
                tableName = m_rmaCommonHandler.setTableNameEx("ContentRetentionSteps", source, "RS");
            }
            
            int numBatchUpdateCount = SharedObjects.getEnvironmentInt("RmaMaxNumBatchUpdate", 200);
            int batchUpdateCount = 0;
            boolean inTran = false;
            String dispID = "";
            String idVal = "";
            
            drset.first();
            while ( drset.isRowPresent() )
            {
                RecordsProcessingUtils.extendTaskLock( m_workspace, m_binder );
                try
                {
                    // Each row is marked complete and then its next step is marked pending; both
                    // statements run immediately, using the row's own properties.
                    Properties props = ( Properties )drset.getCurrentRowProps();
                    PropParameters args = new PropParameters( props );
                    dispID = props.getProperty("dDispositionID");
                    idVal = props.getProperty(idField);
    
                    // complete the disposition
                    props.put( "dActionState", "C" );
                    props.put( "tableName", tableName );
                    m_workspace.execute( type.equals("folder") ? "UmarkCompleteFolderRetentionStep" 
                        : "UmarkCompleteRetentionStep", args );
                    
                    // pending the next step
                    m_workspace.execute( type.equals("folder") ? "UpreviousActionPendingFolder" 
                        : "UpreviousActionPendingContent", args );
                    
                    if (batchUpdateCount > numBatchUpdateCount) {
                        m_workspace.beginTran();
                        inTran = true;
                        m_workspace.executeBatch();
                        m_workspace.commitTran();
                        inTran = false;
                        batchUpdateCount = 0;
                    }
                }
                catch ( Exception itemExc )
                {
                    // A failure on one row is reported with its ID, and the loop continues.
                    Report.error("rma.disposition", itemExc, 
                        new IdcMessage(LocaleUtils.encodeMessage("csRmaNotifyAuthorsDispActionFailedForItem", 
                            null, idVal)));
                              
                    if ( inTran )
                    {
                        m_workspace.rollbackTran();
                    }
                }
    
                // next item
                drset.next();
            }
    
            // complete dispositions
            try {
                if (batchUpdateCount > 0) {
                    m_workspace.beginTran();
                    inTran = true;
                    m_workspace.executeBatch();
                    m_workspace.commitTran();
                    inTran = false;			
                }
            }
            catch ( Exception e )
            {
                Report.error("rma.disposition", e, new IdcMessage(LocaleUtils.encodeMessage("csRmaCSArchiveExportDispActionFailed", 
                    dispID)));

                if ( inTran )
                {
                    m_workspace.rollbackTran();
                }
            }
        }
    }

    /**
     * Exports to CS Archive.
     * 
     * @throws DataException
     * @throws ServiceException
     */
    public void exportCSArchive()
        throws DataException, ServiceException
    {
        // Parameters: the result set of disposition IDs, an optional count query, and the item
        // query.
        String rsetName = m_currentAction.getParamAt( 0 );
        
        String countQuery = m_currentAction.getParamAt( 1 );
        String query = m_currentAction.getParamAt( 2 );
        DataResultSet drset = ( DataResultSet )m_binder.getResultSet( rsetName );
        if ( (drset == null) || (drset.isEmpty()) )
        {
            return;
        }

        // By default, pages hold up to 200 items and the batch threshold is 200.
        int maxCopyRows = SharedObjects.getEnvironmentInt("RmaMaxNumRsetCopy", 200);
        int numBatchUpdateCount = 
            SharedObjects.getEnvironmentInt("RmaMaxNumBatchUpdate", 200);
        ArrayList completeList = new ArrayList();
        int batchUpdateCount = 0;
        boolean inTran = false;
        
        drset.first();
        // For each disposition ID
        while ( drset.isRowPresent() )
        {
            RecordsProcessingUtils.extendTaskLock( m_workspace, m_binder );
            String dispID = ResultSetUtils.getValue( drset, "dDispositionID" );
            // Rows without a disposition ID are skipped.
            if ( dispID != null && dispID.length() > 0 )
            {
                m_binder.putLocal( "dDispositionID", dispID );
                DataResultSet listRset = new DataResultSet();
                boolean continueSearch = true;
                boolean createArchiveName = true;
                int totalCount = 0;
                int count = 0;
                // Without a count query totalCount stays 0, so only the first page is exported.
                if ((countQuery != null) && (countQuery.length() > 0)) {
                    ResultSet countSet = m_workspace.createResultSet( 
                        countQuery, m_binder );
                    String countStr = countSet.getStringValue(0);
                    totalCount = NumberUtils.parseInteger(countStr, 0);
                }
                // The same item query runs for every page, and its first maxCopyRows rows are
                // copied into listRset.
                while (continueSearch && (count <= totalCount)) {
                    // get records
                    ResultSet rset =  m_workspace.createResultSet(query, m_binder);
                    if (rset != null && rset.isRowPresent()) {
                        listRset.copy(rset, maxCopyRows);

                        continueSearch = listRset.isCopyAborted();
                        count += listRset.getNumRows();
                    }
                    else {
                        continueSearch = false;
                    }
                    
                    try {
                        // The archive is started once per disposition, on the first non-empty
                        // page. Its name joins the first item's category and the disposition, for
                        // example "C1_D9".
                        if ( listRset.isRowPresent() && createArchiveName )
                        {
                            createArchiveName = false;
                            String catID = ResultSetUtils.getValue( listRset, "dCategoryID" );
                            String archiveName = catID + "_" + dispID;

                            // Call the start of the archive process.
                            m_binder.putLocal( "aArchiveName", archiveName );
                            m_binder.putLocal( "aArchiveItemsInSubFolder", "100" );
                            m_binder.putLocal( "aArchiveDateFormat", LocaleResources.m_odbcFormat.getPattern()  );
                            m_binder.putLocal( "aArchiveAllowUpdates", "true" );

                            m_service.executeService( "START_CUSTOM_ARCHIVE_SUB" );
                        }

                        while ( listRset.isRowPresent() )
                        {
                            RecordsProcessingUtils.extendTaskLock( m_workspace, m_binder );
                            String dID = ResultSetUtils.getValue( listRset, "dID" );
                            
                            try
                            {
                                // The item's retention row supplies the arguments for both the
                                // document lookup and the completion update below.
                                Properties retentionInfo = ( Properties )listRset.getCurrentRowProps();
                                PropParameters args = new PropParameters( retentionInfo );

                                // get doc info
                                ResultSet docInfoRset = 
                                m_workspace.createResultSet( "QdocInfo", args );
                                // A missing document is reported through createServiceException;
                                // the item's catch logs it and moves on.
                                if ( (docInfoRset == null) || (docInfoRset.isEmpty()) ) 
                                {
                                    m_service.createServiceException( new IdcMessage( 
                                        LocaleUtils.encodeMessage("csRmaDocNoLongerExist", null, dID)) );
                                }
                                DataResultSet docInfo = new DataResultSet( );
                                docInfo.copy( docInfoRset );
                                m_binder.addResultSet( "DOC_INFO", docInfo );

                                Properties rsetProps = docInfo.getCurrentRowProps();
                                PropParameters params = new PropParameters( rsetProps );
                                // The same property set is used for both renditions: RenditionId
                                // is switched before each descriptor is built, and the resulting
                                // path and file name are put into local data for the archive
                                // sub-service.
                                FileStoreProvider fileStore = m_service.m_fileStore;
                                rsetProps.put( "RenditionId", "primaryFile" );
                                IdcFileDescriptor primaryDescriptor = fileStore.createDescriptor( params, null, m_service );
                                String primaryFilePath = fileStore.getFilesystemPath( primaryDescriptor, m_service );
                                m_binder.putLocal( "primaryFile:Path", primaryFilePath );
                                m_binder.putLocal( "primaryFile", FileUtils.getName( primaryFilePath ) );

                                rsetProps.put( "RenditionId", "alternateFile" );
                                IdcFileDescriptor alternateDescriptor = fileStore.createDescriptor( params, null, m_service );
                                String alternateFilePath = fileStore.getFilesystemPath( alternateDescriptor, m_service );
                                m_binder.putLocal( "alternateFile:Path", alternateFilePath );
                                m_binder.putLocal( "alternateFile", FileUtils.getName( alternateFilePath ) );

                                m_service.executeService( "ADD_FILE_TO_CUSTOM_ARCHIVE_SUB" );  

                                // mark as complete
                                retentionInfo.put( "dDispositionID", dispID );
                                // The completion values go into retentionInfo, the properties args
                                // was built from, before the completion update is queued.
                                retentionInfo.put( "dActionState", "C" );
                                retentionInfo.put( "dBatchAction", "idcnull" );
                                retentionInfo.put( "currentDate", LocaleUtils.formatODBC(new Date()) );
                                // No source is passed, so the default content steps table name is
                                // used.
                                String tableName = m_rmaCommonHandler.setTableNameEx("ContentRetentionSteps", null, "RS");
                                retentionInfo.put( "tableName", tableName );
                                m_workspace.addBatch( "UmarkCompleteRetentionStep", args );

                                // keep track of the successful rev ID
                                completeList.add(dID);

                                // Queued completions run in a transaction once more than
                                // numBatchUpdateCount have built up, and the connection is
                                // released after the commit.
                                batchUpdateCount += 1;
                                if (batchUpdateCount > numBatchUpdateCount) {
                                    m_workspace.beginTran();
                                    inTran = true;
                                    m_workspace.executeBatch();
                                    m_workspace.commitTran();
                                    m_workspace.releaseConnection();
                                    inTran = false;
                                    batchUpdateCount = 0;
                                }
                            }
                            catch ( Exception itemExc )
                            {
                                Report.error("rma.disposition", itemExc, 
                                    new IdcMessage(LocaleUtils.encodeMessage("csRmaCSArchiveExportDispActionFailedForItem", 
                                        null, dID)));
                                          
                                if ( inTran )
                                {
                                    m_workspace.rollbackTran();
                                }
                            }

                            // next item
                            listRset.next();
                        }
                        
                        // The archive is closed only after the page that ended the search.
                        if (! continueSearch) {
                            m_service.executeService( "CUSTOM_ARCHIVE_COMPLETE_SUB" );
                        }

                        // update for the disposition complete
                        if (batchUpdateCount > 0) {
                            // Completions still queued for this page run before the next page is
                            // read.
                            m_workspace.beginTran();
                            inTran = true;
                            m_workspace.executeBatch();
                            m_workspace.commitTran();
                            m_workspace.releaseConnection();
                            inTran = false;
                        }
                    } // end try
                    catch ( Exception e )
                    {
                        // A failure on a page is reported with its disposition and rolled back if
                        // a transaction was open; the search goes on with the next page while
                        // continueSearch allows it.
                        Report.error("rma.disposition", e, new IdcMessage(LocaleUtils.encodeMessage("csRmaCSArchiveExportDispActionFailed", 
                            dispID)));
            
                        if ( inTran )
                        {
                            m_workspace.rollbackTran();
                        }
                    }
                } // item batch search done.
            }

            // next disposition
            drset.next();
        } // disposition search done
    }

    /**
     * Execute rmaCondUpdateDisposition.
     * 
     * @throws ServiceException
     * @throws DataException
     */
    public void rmaCondUpdateDisposition()
        throws ServiceException, DataException
    {
        String dispId = ( String )m_binder.getLocal( "dDispositionID" );
        String dispAction = ( String )m_binder.getLocal( "dDispAction" );
        // Without both a disposition ID and an action, or without a sub-service parameter, the
        // method returns silently.
        if ((dispId == null) || (dispId.length() <= 0) || (dispAction == null)
                || (dispAction.length() <= 0))
        {
            return;
        }

        // make sure we have the correct argument
        if (m_currentAction.getNumParams() < 1) {
            // can't continue if the sub service was not 
            // given.
            return;
        }
        String subServiceName = m_currentAction.getParamAt( 0 );
        m_service.executeService( subServiceName );
    }

    /**
     * Exports a single record and the metadata xml to destination specified
     * in disposition FileSystem = Weblayout/groups/secure/rm/dispAction/dispId/dBatchID
     * 
     * @throws ServiceException
     * @throws DataException
     * @throws IOException
     */
    public void rmaExportSingleItem()
        throws ServiceException, DataException, IOException
    {
        // Needs two parameters: the name of a result set holding the disposition's location
        // fields, and the item type (record, folder or external).
        if ( m_currentAction.getNumParams() < 2 )
        {
            return;
        }
        DataResultSet dispSet = ( DataResultSet )m_binder.getResultSet( m_currentAction.getParamAt( 0 ) );
        String type = m_currentAction.getParamAt( 1 );
        String locationType = dispSet.getStringValueByName( "dLocationType" );
        String locationDest = dispSet.getStringValueByName( "dDispLocation" );
        String dispAction = dispSet.getStringValueByName( "dDispAction" );
        String batchID = m_binder.getLocal( "dBatchID" );
        String dispID = dispSet.getStringValueByName( "dDispositionID" );
        
        // An "Other" or empty location type falls back to the file system under
        // WeblayoutDir/groups/secure/rm/.
        if ( locationType.equalsIgnoreCase( "Other" ) || ( locationType.length() == 0 ) )
        {
            locationType = "FileSystem";
            locationDest = ( String )SharedObjects.getEnvironmentValue( "WeblayoutDir" ) + "/groups/secure/rm/";
        }
        
        // The action, disposition ID and dBatchID are all required; if one is missing, the method
        // only traces and returns.
        if ( ( dispAction == null ) || ( dispAction.length() == 0 ) ||
             ( dispID == null ) || ( dispID.length() == 0 ) ||
             ( batchID == null ) || ( batchID.length() == 0 ) )
        {
            Report.trace( "simplestorage", "Failed to export '" + type + "': dDispAction, dDispositionID and dBatchID are required", null );
            return;
        }

        if ( ( locationDest == null ) || ( locationDest.length() == 0 ) )
        {
            Report.trace( "simplestorage", "Failed to export '" + type + "': The location destination was blank", null );
            return;
        }
        
        // The destination gets action, disposition and batch subdirectories and is written back to
        // dDispLocation. Example: base "/exp", action A1, disposition D9 and batch B7 give
        // "/exp/A1/D9/B7" before directorySlashes normalises the separators.
        locationDest = locationDest + "/" + dispAction + "/" + dispID + "/" + batchID;
        locationDest = FileUtils.directorySlashes( locationDest );
        m_binder.putLocal( "dDispLocation", locationDest );
        
        String storageImplementor = null;
        String storageType = null;
        
        // The first SimpleStorageImplementors row whose storageType matches the location type,
        // ignoring case, supplies the class; with no match nothing is exported.
        DataResultSet drs = ( DataResultSet )SharedObjects.getTable( "SimpleStorageImplementors" );
        drs.first();
        while ( drs.isRowPresent() )
        {
            storageType = drs.getStringValueByName( "storageType" );
            if ( locationType.equalsIgnoreCase( storageType ) )
            {
                storageImplementor = drs.getStringValueByName( "storageImplementor" );
                break;
            }
            drs.next();
        }
        
        if ( storageImplementor != null )
        {
            // The implementor is created with the workspace, binder and service as its arguments.
            Object[] params = new Object[3];
            params[0] = m_workspace;
            params[1] = m_binder;
            params[2] = m_service;
            ClassHelper helper = new ClassHelper();
            helper.init( storageImplementor, params );
            SimpleStorage storage = ( SimpleStorage )helper.getClassInstance();
            
            // Properties sent to the storage with every file: the disposition ID, the archive
            // format, and any location parameters added below.
            Properties prop = new Properties();
            prop.setProperty( "dDispositionID", m_binder.getLocal( "dDispositionID" ) );
            prop.setProperty( "archiveFormat", m_rmaCommonHandler.rmaGetArchiveFormat( m_binder ) );
            
            RmaEncryption rcrypt = new RmaEncryption();
            // Location parameters come from the dParameters of the item's retention step.
            String locationParams = this.rmaGetLocationParametersForExport( dispID, type );
            // if there location parameters, let's add them to the properties that will be sent to the archiver
            if ( locationParams.length() > 1 )
            {
                // when the value is #managed#, we know that it is a password or user name saved
                // in the credential manager
                locationParams = locationParams.replace( "=", ":" );
                // Replacing every equals sign with a colon and then splitting each entry at its
                // first colon keeps any colons inside values. Example:
                // "host=h:21,password=#managed#" yields host "h:21" and password "#managed#".
                String[] dispParams = locationParams.split( "," );
                for (int i=0; i<dispParams.length; i++) {
                    // dispParams is composed of a name/value pair separated by :
                    String[] paramPairs = dispParams[i].split( ":", 2 );
                    if ( paramPairs.length > 1 ) {
                        // get the encrypted value to store in the archive
                        String encryptedValue = "";
                        rcrypt = new RmaEncryption();
                        // #managed# values are fetched from the credential store using the key
                        // format of processMultipleApprovalParameters, rebuilt here from dBatchID,
                        // so they are found only when dBatchID equals the systemBatchID used at
                        // approval. Other values are encrypted here, so every value reaches the
                        // storage encrypted.
                        if (paramPairs[ 1 ].equalsIgnoreCase("#managed#")) {
                            // get the password saved in the credential manager
                            String key = dispID + ":" + batchID + ( paramPairs[ 0 ].indexOf("password") >= 0?":pwd":":user" );
                            encryptedValue = (String)CuCredentialStoreUtils.getCredentialString( key );
                        }
                        else
                        {
                            // encrypt the value given in the disposition parameters
                            rcrypt.init( paramPairs[ 1 ] );
                            encryptedValue = rcrypt.encrypt();
                        }
                        prop.setProperty( paramPairs[ 0 ], encryptedValue );
                    }
                }
            }
            
            // Any other type stops after the setup without exporting anything.
            if ( type.equalsIgnoreCase( "record" ) )
            {
                this.rmaExportSingleItemRecord( storage, prop );
            }
            else if ( type.equalsIgnoreCase( "folder" ) )
            {
                this.rmaExportSingleItemFolder( storage, prop );
            }
            else if ( type.equalsIgnoreCase( "external" ) )
            {
                this.rmaExportSingleItemExternal( storage, prop );
            }
        }
    }

    /**
     * This method will return a string composed of the parameters set in the disposition 
     * uses the name/value pair separated by = and using the , to separate name/value pairs
     *  
     * @param dispId
     * @param type 
     * @return
     * @throws ServiceException
     * @throws DataException
     */
    protected String rmaGetLocationParametersForExport( String dispId, String type )
        throws ServiceException, DataException
    {
        String params = "";
        // A separate binder keeps this lookup from changing m_binder.
        DataBinder db = new DataBinder();
        db.putLocal( "dDispositionID", dispId );
        String query = "QcontentRetentionStep";
        
        // Records use the content steps table and folders use the folder step query by dFolderID.
        // External items use the table name of the matching ExternalSource row with "RS" appended;
        // for example, "ExtItems" becomes "ExtItemsRS".
        if ( type.equalsIgnoreCase( "record" ) )
        {
            db.putLocal( "tableName", "ContentRetentionSteps" );
            db.putLocal( "dID", m_binder.getLocal( "dID" ) );
        }
        else if ( type.equalsIgnoreCase( "folder" ) )
        {
            query = "QfolderRetentionStep";
            db.putLocal( "dFolderID", m_binder.getLocal( "dFolderID" ) );
        }
        else if ( type.equalsIgnoreCase( "external" ) )
        {
            db.putLocal( "dID", m_binder.getLocal( "dID" ) );
            String dSource = m_binder.getLocal( "dSource" );

            // find tablename using dSource
            DataResultSet sourceList = 
                (DataResultSet)SharedObjects.getTable("ExternalSource");
            if ( sourceList != null )
            {
                sourceList.first();
                while ( sourceList.isRowPresent() )
                {
                    String source = sourceList.getStringValueByName( "sourceName" );
                    if ( dSource.equalsIgnoreCase( source ) )
                    {
                        db.putLocal( "tableName", sourceList.getStringValueByName( "tableName" ) + "RS" );
                        break;
                    }

                    sourceList.next();
                }
            }
        }

        // Returns the step's dParameters, or "" when no row is found.
        ResultSet rset = m_workspace.createResultSet( query, db );
        if ( rset != null && rset.first() )
        {
            params = rset.getStringValueByName( "dParameters" );
        }
        
        return params;
    }

    /**
     * Saves the record metadata and metadata history to the archive. 
     * Exports the primary file if there is one.
     * 
     * @param storage
     * @param prop
     * @throws DataException
     * @throws ServiceException
     * @throws IOException
     */
    protected void rmaExportSingleItemRecord(SimpleStorage storage, Properties prop)
        throws DataException, ServiceException, IOException
    {
        // dID must be in local data; without it, or without a document row, only a trace is
        // written.
        String dID = m_binder.getLocal( "dID" );
        if ( (dID == null) || (dID.length() == 0) )
        {
            Report.trace( "simplestorage", "Failed to export 'record': Could not find dID", null );
            return;
        }

        // get doc info
        DataResultSet recordInfo = new DataResultSet();
        recordInfo.copy(m_workspace.createResultSet( "QdocInfo", m_binder ));
        if ( !recordInfo.first() )
        {
            Report.trace( "simplestorage", "Failed to export 'record': Record information not found", null );
            return;
        }
        
        // Add Full Parent Path as a hidden column to ResultSet for easy access
        Vector extraFieldList = new Vector();
        // A hidden xRecordPath column is added so each exported metadata file can carry one of the
        // record's parent paths.
        FieldInfo fi = new FieldInfo();
        fi.m_name = "xRecordPath";
        fi.m_type = 6;
        extraFieldList.add(fi);
        recordInfo.mergeFieldsWithFlags(extraFieldList, 3);

        int idIndex = ResultSetUtils.getIndexMustExist(recordInfo, "dID");
        int extensionIndex = ResultSetUtils.getIndexMustExist(recordInfo, "dExtension");
        int pathIndex = ResultSetUtils.getIndexMustExist(recordInfo, "xRecordPath");
        // The archive extension is hda when no format is set, xml when the format is numeric, and
        // otherwise the format text itself.
        String archiveExtension = prop.getProperty( "archiveFormat" );
        if ( (archiveExtension == null) || (archiveExtension.length() == 0) )
        {
            archiveExtension = "hda";
        }
        else
        {
            if (NumberUtils.isInteger(archiveExtension)) {
                archiveExtension = "xml";
            }
        }
        
        // dID of the record
        String docID = ( String )recordInfo.getStringValue( idIndex );

        // get record extension
        String extension = ( String )recordInfo.getStringValue( extensionIndex );
        if ( extension != null)
        {
            extension = extension.toLowerCase();
        }

        // One set of files is written per parent path, so an item filed in three folders is
        // exported three times.
        Vector pathList = m_rmaHandler.rmaGetParentPathList(recordInfo);
        int numPaths = pathList.size();

        // A counter cached on the service as a string numbers the files across items. Example:
        // cached "3" with two paths gives "<dID>_4.<ext>" and "<dID>_5.<ext>", with metadata names
        // ending ".rmeta.<archive>"; the cache then holds 6, so the next record starts at 7.
        String tmpCount = (String)m_service.getCachedObject("CurrentExportRecordCount");
        if ( tmpCount == null )
        {
            tmpCount = "0";
        }
        int recordCounter = Integer.valueOf(tmpCount);
        recordCounter++;
        for ( int i = 0; i < numPaths; i++ )
        {
            String curPath = (String)pathList.elementAt(i);
            // set the full parent path for path
            recordInfo.setCurrentValue(pathIndex, curPath);

            // For ZIP and EXCEL format
            String fileName = docID + "_" + recordCounter;
            if ( !extension.equals( "" ) )
            {
                fileName += ( "." + extension );
            }
            // The metadata name is lowercased; fileName only has the record extension lowercased,
            // above.
            String metaFileName = fileName + ".rmeta." + archiveExtension;
            metaFileName = metaFileName.toLowerCase();
            this.rmaExportSingleItemEx(storage, recordInfo, prop, fileName, dID, "record", metaFileName);
            
            recordCounter++;
        } // end of path loop

        // update cached counter for the retention items being exported.
        m_service.setCachedObject("CurrentExportRecordCount", "" + recordCounter);
    }


    /**
     * Saves the external content metadata and metadata history to the archive. 
     * Exports the external content if applicable.
     * 
     * @param storage
     * @param prop
     * @throws DataException
     * @throws ServiceException
     * @throws IOException
     */
    protected void rmaExportSingleItemExternal(SimpleStorage storage, Properties prop)
        throws DataException, ServiceException, IOException
    {
        String dID = m_binder.getLocal( "dID" );
        String dSource = m_binder.getLocal( "dSource" );
        
        // Both dID and dSource are required, and the info query name is prefixed with the source.
        if ( (dID == null) || (dID.length() == 0) || (dSource == null) || (dSource.length() == 0) )
        {
            Report.trace( "simplestorage", "Failed to export 'external': Could not find dID or dSource", null );
            return;
        }
        DataResultSet extInfo = new DataResultSet();
        extInfo.copy(m_workspace.createResultSet( dSource + "QexternalDocInfo", m_binder ));
        if ( !extInfo.first() )
        {
            Report.trace( "simplestorage", "Failed to export 'external': Record information not found", null );
            return;
        }

        // Add Full Parent Path as a hidden column to ResultSet for easy access
        Vector extraFieldList = new Vector();
        FieldInfo fi = new FieldInfo();
        fi.m_name = "xRecordPath";
        fi.m_type = 6;
        extraFieldList.add(fi);
        extInfo.mergeFieldsWithFlags(extraFieldList, 3);

        int idIndex = ResultSetUtils.getIndexMustExist(extInfo, "dID");
        int pathIndex = ResultSetUtils.getIndexMustExist(extInfo, "xRecordPath");

        // For the metadata file
        String fileKey = ( String )extInfo.getStringValue( idIndex );

        String archiveExtension = prop.getProperty( "archiveFormat" );
        if ( (archiveExtension == null) || (archiveExtension.length() == 0) )
        {
            archiveExtension = "hda";
        }
        else
        {
            if (NumberUtils.isInteger(archiveExtension)) {
                archiveExtension = "xml";
            }
        }
        
        // Numbered like the record export but with its own cached counter. Example: cached "0",
        // one path, archive xml and dID 42 give "42_1.xml" and metadata "42_1.xml.extmeta.xml".
        String tmpCount = (String)m_service.getCachedObject("CurrentExportExternalCount");
        if ( tmpCount == null )
        {
            tmpCount = "0";
        }
        int recordCounter = Integer.valueOf(tmpCount);
        recordCounter++;

        Vector pathList = m_rmaHandler.rmaGetParentPathList(extInfo);
        int numPaths = pathList.size();
        for ( int i = 0; i < numPaths; i++ )
        {
            String curPath = (String)pathList.elementAt(i);
            // set the full parent path for path
            extInfo.setCurrentValue(pathIndex, curPath);
            String fileName = fileKey + "_" + recordCounter + "." + archiveExtension;
            String metaFileName = fileName + ".extmeta." + archiveExtension;
            metaFileName = metaFileName.toLowerCase();
            this.rmaExportSingleItemEx(storage, extInfo, prop, fileName, dID, "external", metaFileName);
            recordCounter++;
        } // end of path loop

        // update cached counter for the retention items being exported.
        m_service.setCachedObject("CurrentExportExternalCount", "" + recordCounter);
    }

    /**
     * This method saves the folder metadata and metadata history file(s).
     * 
     * @param storage
     * @param prop
     * @throws DataException
     * @throws ServiceException
     * @throws IOException
     */
    protected void rmaExportSingleItemFolder( SimpleStorage storage, Properties prop )
        throws DataException, ServiceException, IOException
    {
        String folderID = m_binder.getLocal( "dFolderID" );
        if ( (folderID == null) || (folderID.length() == 0) )
        {
            Report.trace( "simplestorage", "Failed to export 'folder': Could not find dFolderID", null );
            return;
        }
        
        // Folder metadata comes from the cached folder query keyed by folder ID.
        DataResultSet folderInfo = CacheHandler.getCachedQuery(folderID, 
            NorraNoHandler.m_folderMetaQuery, m_workspace, m_binder);
        if ( !folderInfo.first() )
        {
            Report.trace( "simplestorage", "Failed to export 'folder': Folder information not found", null );
            return;
        }
        // Add Full Parent Path as a hidden column to ResultSet for easy access
        // call any service filter which may have customized
        Vector extraFieldList = new Vector();
        FieldInfo fi = new FieldInfo();
        fi.m_name = "dFolderPath";
        fi.m_type = 6;
        extraFieldList.add(fi);
        folderInfo.mergeFieldsWithFlags(extraFieldList, 3);

        // Cache folderInfo for filters
        m_service.setCachedObject("UpdateSet", folderInfo);
        // The rmaExportFolders filter receives the set as UpdateSet and may change it; the set is
        // rewound afterwards before its values are read.
        PluginFilters.filter( "rmaExportFolders", m_workspace, m_binder, m_service );
        
        // continue processing.
        folderInfo.first();
        
        int nameIndex = ResultSetUtils.getIndexMustExist(folderInfo, "dFolderName");
        int pathIndex = ResultSetUtils.getIndexMustExist(folderInfo, "dFolderPath");
        String archiveExtension = prop.getProperty( "archiveFormat" );

        if ( (archiveExtension == null) || (archiveExtension.length() == 0) )
        {
            archiveExtension = "hda";
        }
        else
        {
            if (NumberUtils.isInteger(archiveExtension))
            {
                archiveExtension = "xml";
            }
        }

        // Folder files have their own cached counter: cached "2" gives "folder_3.fmeta.<ext>", and
        // the cache then holds 3. The same name is passed as both the file name and the metadata
        // name.
        String tmpCount = (String)m_service.getCachedObject("CurrentExportFolderCount");
        if ( tmpCount == null )
        {
            tmpCount = "0";
        }
        int curFolder = Integer.valueOf(tmpCount);
        curFolder++;

        String fileName = "folder_" + curFolder + ".fmeta." + archiveExtension;
        fileName = fileName.toLowerCase();
        // set the full parent path for path
        String folderName = folderInfo.getStringValue(nameIndex);

        // dFolderPath is the parent path followed by the folder's own name.
        String dir = m_rmaHandler.rmaGetParentPath(folderInfo) + folderName;
        folderInfo.setCurrentValue(pathIndex, dir);

        this.rmaExportSingleItemEx(storage, folderInfo, prop, fileName, folderID, "folder", fileName);

        // update cached counter for the retention items being exported.
        m_service.setCachedObject("CurrentExportFolderCount", "" + curFolder);
    }

    protected void rmaExportSingleItemEx(
        SimpleStorage storage, 
        DataResultSet infoSet, 
        Properties prop,
        String fileName,
        String itemID,
        String type,
        String metaFileName) 
        throws DataException, ServiceException, IOException
    {

        // The type string sets exactly one of these flags when it matches record, folder or
        // external, ignoring case.
        boolean isFolder = ((type != null) && type.equalsIgnoreCase("folder"))?true:false;
        boolean isExternal = ((type != null) && type.equalsIgnoreCase("external"))?true:false;
        boolean isRecord = ((type != null) && type.equalsIgnoreCase("record"))?true:false;

        // Only records carry a content file. The primary rendition is found through the file store
        // and, if it exists, inserted with fileName; a record without a primary file still gets
        // its metadata and history.
        if (isRecord)
        {
            // get the primary file and save it to the selected archiver
            FileStoreProvider fs = m_service.m_fileStore;
            Map map = new HashMap();
            MapParameters params = new MapParameters( map );
            map.put( "RenditionId", "primaryFile" );

            Properties props = ( Properties )infoSet.getCurrentRowProps();
            PropParameters pp = new PropParameters( props, params );
            IdcFileDescriptor file = fs.createDescriptor( pp, map, m_service );
            FileStoreProviderHelper fileUtils = m_service.m_fileUtils;
            boolean isFileExists = fileUtils.fileExists( file, null );
            if ( isFileExists )
            {
                InputStream in = fs.getInputStream( file, null );

                try 
                {
                    Report.trace( "simplestorage", "Export record", null );
                    // The row's properties are cached as CurrentArchiveMetadataProps before the
                    // insert.
                    m_service.setCachedObject("CurrentArchiveMetadataProps", props);
                    prop.put( "fileName", fileName );
                    storage.insertFileArchive( m_binder.getLocal( "dBatchID" ), in, false, prop );
                }
                catch ( Exception e )
                {
                    String msg = LocaleUtils.encodeMessage( "errorMsg", e.getMessage(), null );
                    m_service.createServiceException( e, msg );
                }
            }
        }

        // create metadata using dataset
        String metaFilePath = DataBinder.m_tempDir + DataBinder.getNextFileCounter( );
        // Temporary files are registered with the binder. The metadata is written in the requested
        // archive format and inserted under metaFileName; the third insert argument is true for
        // metadata and history files and false for the content file.
        File metaFile = new File( metaFilePath );
        m_binder.addTempFile( metaFilePath );
        
        m_rmaCommonHandler.rmaWriteMetadataForZipArchive( infoSet, metaFile, false, prop.getProperty("archiveFormat"));
        
        try
        {
            Report.trace( "simplestorage", "Export meta data", null );
            prop.put( "fileName", metaFileName );
            storage.insertFileArchive( 
                m_binder.getLocal( "dBatchID" ), new FileInputStream( metaFile ), true, prop );
        }
        catch ( Exception e )
        {
            String msg = LocaleUtils.encodeMessage( "errorMsg", e.getMessage(), null );
            m_service.createServiceException( e, msg );
        }

        // add the metadata history in html to the archive.

        // retrieve review history 
        String auditFileName = fileName + ".audithistory.htm";
        auditFileName = auditFileName.toLowerCase();

        DataBinder args = new DataBinder();
        args.putLocal( "dID", itemID );
        // History is looked up by itemID with a separate binder. When rows exist, they are
        // rendered through the rma_metadata_history_for_export resource into an HTML file named
        // "<fileName>.audithistory.htm".
        ResultSet auditHistSet = m_workspace.createResultSet( "QrecordMetadataHistory", args );
        if (! auditHistSet.isEmpty()) {
            m_binder.addResultSet("METADATA_HISTORY", auditHistSet);

            PageMerger pm = m_service.getPageMerger();
            // Script variables for the include are set in the page merger before rendering.
            pm.evaluateScript("<$showDetailInfo=1$>");
            pm.evaluateScript("<$oldDAuditTrailID=\"-1\"$>");

            // pageTitle
            String itemTitle = "";
            // The page title uses the folder name for folders and the document title otherwise,
            // with "" when the value is missing.
            if (isFolder) {
                itemTitle = infoSet.getStringValueByName("dFolderName");
            }
            else if (isExternal || isRecord) {
                itemTitle = infoSet.getStringValueByName("dDocTitle");
            }
            if (itemTitle == null) {
                itemTitle = "";
            }
            m_binder.putLocal("pageTitle", LocaleResources.localizeMessage(
                LocaleUtils.encodeMessage("wwRmaMetadataReviewHistory", null, itemTitle), m_service));
            String markup = pm.evaluateResourceInclude("rma_metadata_history_for_export");
            
            String auditFilePath = DataBinder.m_tempDir + DataBinder.getNextFileCounter( );
            m_binder.addTempFile( auditFilePath );
            File auditFile = new File( auditFilePath );
            FileOutputStream fos = null;
            try 
            {
                fos = new FileOutputStream(auditFile);
                RecordsProcessingUtils.writeStreamLine(fos, markup, true);
            }
            catch ( Exception e )
            {
                String msg = LocaleUtils.encodeMessage( "errorMsg", e.getMessage(), null );
                m_service.createServiceException( e, msg );
            }
            finally
            {
                // The output stream is closed before the same file is read back for the insert.
                FileUtils.closeObject( fos );
            }
            
            FileInputStream fis = null;
            try 
            {
                fis = new FileInputStream( auditFile );
                Report.trace( "simplestorage", "Export audit history", null );
                prop.put(  "fileName", auditFileName  );
                storage.insertFileArchive( m_binder.getLocal( "dBatchID" ), fis, true, prop );
            }
            catch ( Exception e )
            {
                String msg = LocaleUtils.encodeMessage( "errorMsg", e.getMessage(), null );
                m_service.createServiceException( e, msg );
            }
            finally
            {
                FileUtils.closeObject( fis );
            }
        } // end audit history if exists
    }


    /**
     * Mark completion.
     * 
     * @throws DataException
     */
    public void markCompleteRetentionStep()
        throws DataException
    {
        // Skipped when the IsLightRMDisposition condition is set; otherwise the step is updated
        // from local data, including a dActionState such as the one updateCutoffStatus writes.
        if (! m_service.isConditionVarTrue("IsLightRMDisposition"))
        {
            m_workspace.execute( "UmarkCompleteRetentionStep", m_binder );
        }
    }
    
    /**
     * Current step notifies the next step if the pending flag
     * set in static workflow.
     * 
     * @throws DataException
     */
    public void updateItemsPendingPerviousStep()
        throws DataException
    {
        if ( ! m_service.isConditionVarTrue("IsLightRMDisposition") )
        {
            // The query named by the first parameter runs only when dActionState is non-empty and
            // the light disposition condition is not set.
            String query = m_currentAction.getParamAt(0);
            String actionState = m_binder.getLocal("dActionState");
            if ((actionState != null) && (actionState.length() > 0)) {
                // This only notifies when set - execute query define it in
                // the static workflow properly.
                m_workspace.execute( query, m_binder );
            }
        }
    }

        
    /*---------------------------------------------------------------------------*/
    /**
     * This is a generic service call with extended functionality
     * in case of external source.
     * 
     * Destroy -> Delete All...
     * Scrub -> Mark Record Scrubbed
     * 
     * @throws DataException
     * @throws ServiceException
     */
    public void rmaDetermineDelete()
        throws DataException, ServiceException
    {
        // Parameters: the destroy service, the scrub service and, optionally, the literal
        // "external".
        String destroyService = m_currentAction.getParamAt(0);
        String scrubService = m_currentAction.getParamAt(1);
    
        String subService = destroyService;

        if ( m_currentAction.getNumParams() > 2 )
        {
            String external = m_currentAction.getParamAt(2);
            
            if ( (external != null) && external.equals("external") )
            {                
                // For external items with a previous step, that step's dParameters is loaded into
                // local data first, which can set isScrub for the choice below.
                String preId = m_binder.getLocal( "dPreviousID" );
                if ((preId != null) && (preId.length() > 0))
                {
                    String source = m_binder.getLocal("dSource");
                    // set table name
                    m_rmaCommonHandler.setTableNameEx("ContentRetentionSteps", source, "RS");
                    ResultSet rset =
                    m_workspace.createResultSet("QpreviousContentRetentionSteps", 
                                                m_binder);
                    if ( rset != null ) {
                        this.extractDispostionParameter(ResultSetUtils.getValue( rset, "dParameters" ));
                    }
                }
            }
        }
        
        // A true isScrub selects the scrub service; otherwise the destroy service runs.
        boolean isScrub = StringUtils.convertToBool(m_binder.getLocal("isScrub"), false);
        if (isScrub)
        {
            subService = scrubService;
        }
	
        m_service.executeService( subService );
    }

    /*---------------------------------------------------------------------------*/
    /**
     * Archive Action.
     * 
     * @param dispAction
     * @return
     * @throws DataException
     */
    public boolean isArchiveAction(String dispAction)
        throws DataException
    {
        boolean retVal = false;

        // Returns the action's dIsArchiveService flag, or false for an action missing from the
        // table; a missing table is reported before the lookup.
        DataResultSet dispActionsServiceList = SharedObjects.getTable( "DispositionActionServicesList" );
        if ( dispActionsServiceList == null )
        {
            IdcMessage msg = new IdcMessage( "csRmaNotDefinedDispositionActionServicesList" );
            Report.error( "rma.disposition", null, msg );
        }

        FieldInfo[] fi = ResultSetUtils.createInfoList(
            dispActionsServiceList, new String[] { "dValue", "dIsArchiveService" },
            true );

        Vector<String> v = dispActionsServiceList.findRow( fi[ 0 ].m_index, dispAction );
        if ( v != null )
        {
            retVal = StringUtils.convertToBool(v.elementAt( fi[ 1 ].m_index ), false);
        }

        return retVal;
    }


    /*---------------------------------------------------------------------------*/
    /**
     * Scrub disposition action
     * 
     * @param parameters
     * @return
     * @throws DataException
     * @throws ServiceException
     */
    public boolean isScrubDispAction(String parameters)
        throws DataException, ServiceException
    {
        boolean retVal = false;
        
        Vector paramList = StringUtils.parseArrayEx(parameters, ',', 
            '^', true);
        // Returns true at the first entry isScrub=1, with name and value compared ignoring case.
        // Every entry must contain an equals sign, because substring is called with indexOf's
        // result. Example: "a=1,ISSCRUB=1" returns true.
        int numParams = paramList.size();
        for (int i = 0; i < numParams; i++) {
            String paramPair = (String)paramList.elementAt(i);

            int index = paramPair.indexOf("=");
            String key = paramPair.substring(0, index);
            String value = paramPair.substring(index + 1);
            
            // check for scrub parameter
            if (key.equalsIgnoreCase("isScrub") 
                && value.equalsIgnoreCase("1")) {
                retVal = true;
                break;
            }
        }
            
        return retVal;
    }

    /*---------------------------------------------------------------------------*/
    /**
     * Delete All disposition action
     * 
     * @param dispAction
     * @param parameters
     * @param listAllActions
     * @return
     * @throws DataException
     * @throws ServiceException
     */
    public boolean isMakeDeleteAllAction(String dispAction, 
        String parameters, boolean listAllActions)
        throws DataException, ServiceException
    {
        boolean retVal = false;
        
        DataResultSet dispActionsServiceList = SharedObjects.getTable( "DispositionActionServicesList" );
        if ( dispActionsServiceList == null )
        {
            IdcMessage msg = new IdcMessage( "csRmaNotDefinedDispositionActionServicesList" );
            Report.error( "rma.disposition", null, msg );
        }

        FieldInfo[] fi = ResultSetUtils.createInfoList(
            dispActionsServiceList, new String[] { "dValue", "dIsDeleteAllService" },
            true );

        // An action whose name contains CompPrompt after its first character counts as delete-all
        // when it is in the table, parameters are given and they are not a scrub; listAllActions
        // is ignored in that case. Any other action counts only when listAllActions is false and
        // its dIsDeleteAllService flag is set.
        Vector<String> v = dispActionsServiceList.findRow( fi[ 0 ].m_index, dispAction );
        if (dispAction.indexOf("CompPrompt") > 0) {
            if ((v != null) && (parameters != null)
                && (! this.isScrubDispAction(parameters))) {
                retVal = true;
            }
        }
        else if (!listAllActions) {
            if (v != null) {
                retVal = StringUtils.convertToBool(v.elementAt( fi[ 1 ].m_index ), false);
            }
        }
        
        return retVal;
    }

    /*---------------------------------------------------------------------------*/
    /**
     * Checks whether the disposition action is listed in the
     * environment list with the given name.
     * 
     * @param dispAction
     * @param listName
     * @param parameters
     * @return
     * @throws DataException
     * @throws ServiceException
     */
    public boolean checkExternalAdapterAction(String dispAction, 
        String listName, String parameters)
        throws DataException, ServiceException
    {
        boolean retVal = false;
        // The named environment value is a comma-separated list of action names, compared ignoring
        // case. A listed CompPrompt action matches only with non-scrub parameters, while any other
        // listed action always matches. Example: list "A,B" and action "b" return true.
        String dispActions = SharedObjects.getEnvironmentValue(listName);
        Vector actionsList = StringUtils.parseArrayEx( dispActions, ',',
                '^', true );
        int numParams = actionsList.size();
        for ( int i = 0; i < numParams; i++ ) {
            String value = ( String )actionsList.elementAt( i );
            if ( dispAction.equalsIgnoreCase( value ) )
            {
                if (dispAction.indexOf("CompPrompt") > 0) {
                    if ((parameters != null)
                        && (! this.isScrubDispAction(parameters))) {
                        retVal = true;
                    }
                }
                else {
                    retVal = true;
                }
                break;
            }
        }

        return retVal;
    }

    /*---------------------------------------------------------------------------*/
    /**
     * This method checks to see if there are other categories that are either 
     * Permanent, or whose Longest Held date is later than this categories Longest
     * Held disposition. If not either of these, then it deletes this category from
     * the items DerivedCategoryID accordingly.
     * 
     * @param source
     * @param type
     * @param dispositionID
     * @throws DataException
     * @throws ServiceException
     */
    public void checkForLongestHeldDisposition(String source, String type, String dispositionID) 
        throws DataException, ServiceException
    {
        boolean hasPermanentCategories = false;
        String dID = m_binder.getLocal("dID");
        boolean isDestroy = StringUtils.convertToBool(m_binder.getLocal("isDestroy"), false);
        boolean isScrub = StringUtils.convertToBool(m_binder.getLocal("isScrub"), false);
        String categoryID = m_binder.getLocal("dCategoryID");

        // Only destroy or scrub actions are checked; doDispositionAction loads these flags from
        // the action's parameters before calling.
        if (( ! isDestroy ) && ( ! isScrub ))
        {
            return;
        }

        // Folders are handled by checkForLongestHeldDispositionFilePlanFolder instead.
        if (type.equalsIgnoreCase("folder"))
        {
            this.checkForLongestHeldDispositionFilePlanFolder(dispositionID, categoryID);
            return;
        }
        
        // dFolderID may list several folders separated by commas; empty and repeated IDs are
        // dropped. isInFilePlan keeps the value of the last distinct folder read.
        String folderIDListStr = m_binder.getLocal( "dFolderID" );
        if ( (folderIDListStr != null) && (folderIDListStr.length() > 0) )
        {
            Vector tempFolderIDList = StringUtils.parseArrayEx(folderIDListStr, ',', '^', true);
            int numTempFolders = tempFolderIDList.size();

            int numFolders = 0;
            boolean isInFilePlan = false;
            Properties tempProps = new Properties();
            Vector folderIDList = new Vector();
            for (int i = 0; i < numTempFolders; i++) {
                String curFolderID = (String) tempFolderIDList.elementAt(i);
                if (!curFolderID.equals("") && (tempProps.getProperty(curFolderID) == null))
                {
                    folderIDList.addElement(curFolderID);
                    tempProps.put(curFolderID, curFolderID);
                    numFolders++;
                    ResultSet folderInfo = CacheHandler.getCachedQuery(curFolderID, 
                        NorraNoHandler.m_folderMetaQuery, m_workspace, m_binder);
                    if (folderInfo != null && folderInfo.first()) {
                        isInFilePlan = StringUtils.convertToBool(folderInfo.getStringValueByName("dIsFilePlan"), false);
                    }
                }
            }
            
            // The comparison only runs for items in more than one folder or in a file plan folder.
            if ( (numFolders > 1) || isInFilePlan ) {
                // get steps and due date info
                String query = "QallOtherPendingDispositions";
                // External items use the source-prefixed form of the query.
                if ( type.equals("external") )
                {
                    query = source + query;
                }
                ResultSet tempSet = m_workspace.createResultSet( query, m_binder );
                DataResultSet stepsSet = new DataResultSet();
                stepsSet.copy(tempSet);
                
                int stepCatIDIndex = ResultSetUtils.getIndexMustExist(stepsSet, "dCategoryID");
                int stepDispIDIndex = ResultSetUtils.getIndexMustExist(stepsSet, "dDispositionID");
                int stepdueDateIndex = ResultSetUtils.getIndexMustExist(stepsSet, "dDueDate");
                
                // get my step and its due dateto compare with
                Vector myStepRow = stepsSet.findRow( stepDispIDIndex, dispositionID );
                // The due date is read right after findRow, so getDateValue takes it from the row
                // findRow found; if there is no row for this disposition, the due date stays null.
                Date myDueDate = null;
                if (myStepRow != null) {
                    myDueDate = stepsSet.getDateValue(stepdueDateIndex);
                }
                
                // does the item belong to a file plan folder with
                // non matching category folders?
                StringBuffer folderIDBuffer = new StringBuffer();
                
                // check each category
                boolean isPermanent;
                Properties folderCategoryMap = new Properties();
                Properties categoryPermMap = new Properties();

                // this will have to call filter when there
                // are file plan folders and delete should be done
                // in the filePlanFolder with the longest held retention.
                Vector deleteFolderList = new Vector();
                // Each folder is sorted into one of three cases. File plan folders are checked
                // against their derived categories by
                // checkForLongestHeldDispositionFilePlanContent and then skipped. Folders in this
                // item's category are collected for unlinking. Folders of other categories keep
                // the item if the category is permanent, if its pending step is due after this
                // one, or if a due date is missing.
                for (int i = 0; i < numFolders; i++) {
                    String curFolderID = (String) folderIDList.elementAt(i);
                    String curCategoryID = folderCategoryMap.getProperty(curFolderID);
                    if (curCategoryID == null) {
                        ResultSet folderInfoSet = CacheHandler.getCachedQuery(curFolderID, 
                            NorraNoHandler.m_folderMetaQuery, m_workspace, m_binder);
                        if (! folderInfoSet.isEmpty()) {
                            if (StringUtils.convertToBool(ResultSetUtils.getValue(folderInfoSet, "dIsFilePlan"), false))
                            {
                                // This needs to be like "in category"
                                // with extended definition of includes parent.
                                // If mine -- keep it.
                                boolean hasPermCategories = 
                                    this.checkForLongestHeldDispositionFilePlanContent(folderInfoSet, stepsSet, myDueDate, categoryID);
                                if (hasPermCategories) {
                                    hasPermanentCategories = true;
                                }
                                continue;
                            }
                            curCategoryID = ResultSetUtils.getValue(folderInfoSet, "dDerivedCategoryID");
                            folderCategoryMap.put(curFolderID, curCategoryID);
                        }
                    }
                    if (curCategoryID.equals(categoryID)) {
                        // keep track of folders in my category to remove me from
                        deleteFolderList.addElement(curFolderID);
                        continue;
                    }
                    
                    String permStr = categoryPermMap.getProperty(curCategoryID);
                    permStr = "0";
                    ResultSet categorySet = CacheHandler.getCachedQuery(curCategoryID, 
                        NorraNoHandler.m_catMetaQuery, m_workspace, m_binder);
                    if ( !(categorySet.isEmpty()) ) {
                        permStr = ResultSetUtils.getValue(categorySet, "dIsPermanent");
                    }
                    categoryPermMap.put(curCategoryID, permStr);
                    isPermanent = StringUtils.convertToBool(permStr, false);
                    if ( isPermanent ) {
                        hasPermanentCategories = true;
                    }
                    else {
                        Vector stepRow = stepsSet.findRow( stepCatIDIndex, curCategoryID );
                        if (stepRow != null) {
                            String thisStepsDueDateStr = (String)stepRow.elementAt(stepdueDateIndex);

                            if ( myDueDate != null && thisStepsDueDateStr != null && thisStepsDueDateStr.length() > 0) {
                                // This is set based on order.. need to cast to Date.
                                Date thisStepsDueDate = stepsSet.getDateValue(stepdueDateIndex);
                                if ( thisStepsDueDate.after( myDueDate ) ) {
                                    hasPermanentCategories = true;
                                }
                            }
                            else {
                                // we go conservative approach if there is no stepsset
                                // or duedate found, we just assume the worst and keep the item.
                                hasPermanentCategories = true;
                            }
                        }
                    }

                    // the folderIDBuffer is only for the categories which do not match
                    // the keeper's derived category.
                    folderIDBuffer.append( ", " + curFolderID );
                } // end for
                
                // When another category keeps the item, the action is suppressed through
                // doNotPerformThisDispAction. For destroy, the item is unlinked from the folders
                // of its own category and xFolderID is rebuilt from the remaining folders.
                // Example: F1 (own category) and F2 (permanent) delete the F1 link and set
                // xFolderID to ", F2,".
                if ( hasPermanentCategories ) {
                    m_binder.putLocal( "doNotPerformThisDispAction", "1" );
                    
                    String newFolderID = folderIDBuffer.toString() + ",";
                    // need to allow edit after cutoff because the record's folders change.
                    m_service.setConditionVar("RmaAllowEditAfterCuttoff", true);
                    if (isDestroy) {
                        Properties deleteProps = new Properties();
                        PropParameters deleteArgs = new PropParameters( deleteProps );
                        deleteProps.put("dID", dID );

                        // removeRecordFromFolder
                        int numDelete = deleteFolderList.size();
                        for (int i = 0; i < numDelete; i++) {
                            String deleteFolder = (String) deleteFolderList.elementAt(i);
                            deleteProps.put("dFolderID", deleteFolder);
                            m_workspace.execute("DfoldersRecordsMap", deleteArgs);
                            
                            // update my folderID
                            String curFolderID = ",";
                            for (int m=0; m < folderIDList.size(); m++) {
                                String curFolderIDTemp = (String)folderIDList.elementAt(m);
                                curFolderIDTemp = curFolderIDTemp.trim();
                                if ((curFolderIDTemp.length() > 0)
                                    && (!deleteFolderList.contains(curFolderIDTemp))) {
                                    curFolderID = curFolderID + " " + curFolderIDTemp + ",";
                                }
                            }
                            DataBinder args = new DataBinder();
                            args.putLocal("dID", dID);
                            args.putLocal("xFolderID", curFolderID);
                            // The metadata update query is prefixed with the source when one is
                            // given.
                            m_workspace.execute((((source != null)&&(source.length() > 0))?source:"")+ "UdocMetaFolderById", args);
                        }
                    }
                }
            }
        }
    }


    /*---------------------------------------------------------------------------*/
    /**
     * This method checks to see if the folder in file plan belongs to 
     * any category that is either Permanent, or whose Longest Held date is later 
     * than this categories Longest Held disposition. 
     * If this is later and that means this item will be a part of the 
     * destroy. If it has that means another category has a later.
     * then this folder will be removed from file plan.
     * 
     * @param dispositionID
     * @param categoryID
     * @throws ServiceException
     * @throws DataException
     */
    public void checkForLongestHeldDispositionFilePlanFolder(String dispositionID, String categoryID) 
        throws ServiceException, DataException 
    {
        boolean hasPermanentCategories = false;
        
        // A folder step needs dFolderID; without it nothing is checked.
        String folderID = m_binder.getLocal("dFolderID");
        if ((folderID == null) || (folderID.length() == 0)) {
            return;
        }
        
        // get steps and due date info
        String query = "QallOtherPendingFolderDispositions";
        // This disposition's due date comes from its own row among the folder's other pending
        // dispositions, read just after findRow lands on it.
        ResultSet tempSet = m_workspace.createResultSet( query, m_binder );
        DataResultSet stepsSet = new DataResultSet();
        stepsSet.copy(tempSet);

        int stepDispIDIndex = ResultSetUtils.getIndexMustExist(stepsSet, "dDispositionID");
        int stepdueDateIndex = ResultSetUtils.getIndexMustExist(stepsSet, "dDueDate");

        // get my step and its due date
        Vector myStepRow = stepsSet.findRow( stepDispIDIndex, dispositionID );
        Date myDueDate = null;
        if (myStepRow != null) {
            myDueDate = stepsSet.getDateValue(stepdueDateIndex);
        }
        
        // get default categories
        ResultSet folderInfo = 
            CacheHandler.getCachedQuery(folderID, NorraNoHandler.m_folderMetaQuery,
            m_workspace, m_binder);
        // The folder's derived categories come from the cached folder query; a folder without them
        // is left alone.
        String categoriesStr = folderInfo.getStringValueByName("dDerivedCategories");
        if (categoriesStr == null) {
            return;
        }

        // check each category
        hasPermanentCategories = this.doCheckForLongestHeldDispositionFilePlanEx(
            stepsSet, myDueDate, categoriesStr, categoryID);

        // When another category keeps the folder, the action is suppressed, this category is
        // removed from the folder's derived categories and the folder step is marked complete.
        // dActionState is C only for that update and is then restored, or set to "" if it was
        // missing.
        if ( hasPermanentCategories ) {
            m_binder.putLocal( "doNotPerformThisDispAction", "1" );
            RmaFilePlanHandler.removeCategoryFromFilePlanDerivedCategories(
                ((DataResultSet)folderInfo).getCurrentRowProps(), categoryID, m_service, m_workspace);
            // Set step complete
            String origActionState = m_binder.getLocal("dActionState");
            m_binder.putLocal("dActionState", "C");
            m_workspace.execute( "UmarkCompleteFolderRetentionStep", m_binder );

            m_binder.putLocal("dActionState", (origActionState == null?"":origActionState));
        }
    }

    /*---------------------------------------------------------------------------*/
    /**
     * This method checks to see if there are other categories that are either 
     * Permanent, or whose Longest Held date is later than this categories Longest
     * Held disposition. If not either of these, then it deletes items of this category 
     * from the items FilePlan folder accordingly.
     * 
     * @param folderInfo
     * @param stepsSet
     * @param myDueDate
     * @param categoryID
     * @return
     * @throws ServiceException
     * @throws DataException
     */
    public boolean checkForLongestHeldDispositionFilePlanContent(
        ResultSet folderInfo, DataResultSet stepsSet, Date myDueDate, String categoryID) 
        throws ServiceException, DataException 
    {
        boolean hasPermanentCategories = false;
        // get default categories
        String categoriesStr = 
            ResultSetUtils.getValue(folderInfo, "dDerivedCategories");

        // A missing or empty category list returns false.
        if ((categoriesStr != null) && (categoriesStr.length() != 0)) {
            // check each category
            hasPermanentCategories = this.doCheckForLongestHeldDispositionFilePlanEx(
                stepsSet, myDueDate, categoriesStr, categoryID);        

            // A kept item has its content step completed with currentDate set to now; dActionState
            // is restored afterwards, while currentDate keeps the new value.
            if ( hasPermanentCategories ) {
                // Set step complete
                String origActionState = m_binder.getLocal("dActionState");
                m_binder.putLocal("dActionState", "C");
                m_binder.putLocal("currentDate", LocaleUtils.formatODBC(new Date()));
                m_workspace.execute( "UmarkCompleteRetentionStep", m_binder );

                m_binder.putLocal("dActionState", (origActionState == null?"":origActionState));
            }
        }
        return hasPermanentCategories;
    }

    /*---------------------------------------------------------------------------*/
    /**
     * common code for checkForLongestHeldDispositionFilePlanFolder and
     * checkForLongestHeldDispositionFilePlanContent
     * 
     * @param stepsSet
     * @param myDueDate
     * @param categoriesStr
     * @param categoryID
     * @return
     * @throws ServiceException
     * @throws DataException
     */
    protected boolean doCheckForLongestHeldDispositionFilePlanEx(
        DataResultSet stepsSet, Date myDueDate, String categoriesStr, String categoryID) 
        throws ServiceException, DataException 
    {
        boolean retVal = false;
        
        int stepCatIDIndex = ResultSetUtils.getIndexMustExist(stepsSet, "dCategoryID");
        int stepdueDateIndex = ResultSetUtils.getIndexMustExist(stepsSet, "dDueDate");

        // check each category
        boolean isPermanent;
        // Blank entries and this item's own category are skipped. Any other category keeps the
        // item when it is permanent, when its pending step is due after this one, or when either
        // due date is unavailable; a category with no pending step has no effect. Example: "C1,C2"
        // with own category C1 returns true if C2 is permanent.
        String[] categories = categoriesStr.split( "," );
        for (int i = 0; i < categories.length; i++) {
            if ( categories[i].trim().length() == 0 ) {
                continue;
            }

            if ( categories[i].equals( categoryID ) ) {
                continue;
            }
            
            String curCategoryID = categories[i];
            String permStr = "0";
            ResultSet categorySet = CacheHandler.getCachedQuery(curCategoryID, 
                NorraNoHandler.m_catMetaQuery, m_workspace, m_binder);
            if ( ! categorySet.isEmpty() ) {
                permStr = ResultSetUtils.getValue(categorySet, "dIsPermanent");
            }
            isPermanent = StringUtils.convertToBool(permStr, false);
            if ( isPermanent ) {
                retVal = true;
            }
            else {
                Vector stepRow = stepsSet.findRow( stepCatIDIndex, curCategoryID );
                if (stepRow != null) {
                    String thisStepsDueDateStr = (String)stepRow.elementAt(stepdueDateIndex);
                    if ( myDueDate != null && thisStepsDueDateStr != null && thisStepsDueDateStr.length() > 0) {
                        // This is set based on order.. need to cast to Date.
                        Date thisStepsDueDate = stepsSet.getDateValue(stepdueDateIndex);
                        if ( thisStepsDueDate.after( myDueDate ) ) {
                            retVal = true;
                        }
                    }
                    else {
                        // we go conservative approach if there is no stepsset
                        // or duedate found, we just assume the worst and keep the item.
                        retVal = true;
                    }
                }
            }
        }    

        return retVal;
    }


    /*---------------------------------------------------------------------------*/
    /**
     * Utility to check to see if the specified item exist
     * for any sources (internal and external) or not
     * 
     * tableName is replace by external source name if
     * external related.
     * 
     * @param query
     * @param tableName
     * @return
     * @throws ServiceException
     * @throws DataException
     */
    public boolean doesItemsExistForAnySources(String query, String tableName)
    throws ServiceException, DataException
    {
        boolean itemExist = false;

        // The given table is set as tableName and the query runs once; only when it finds nothing
        // and the external manager is installed are the active external sources tried.
        m_binder.putLocal("tableName", tableName);
        ResultSet rset = m_workspace.createResultSet(query, m_binder);
        itemExist = (rset != null && rset.isRowPresent());

        // if there is no item in the RecordsData table, we then
        // check it in external record table.
        if( ! itemExist 
            && SharedObjects.getEnvValueAsBoolean("IsExternalRetentionManagerInstalled", false) ) {
            String orgSourceName = m_binder.getLocal("dSource");
            DataResultSet externalSourceRS =  SharedObjects.getTable("ExternalSource");
            externalSourceRS.first();
            while (externalSourceRS.isRowPresent())
            {
                // set dSource for each source.
                String sourceName= 
                ResultSetUtils.getValue( externalSourceRS, "sourceName" );
                boolean isActive = 
                StringUtils.convertToBool(ResultSetUtils.getValue( externalSourceRS, "isActive" ), false);
                // For each active source, dSource and the source's table are set and
                // QhasFrozenRecords runs; the first source that returns a row ends the search.
                if (isActive) {
                    m_binder.putLocal( "dSource", sourceName );	            
                    // table name has to be set.
                    this.m_rmaCommonHandler.setTableNameEx(
                        "ContentRetentionSteps", sourceName, "RS");
                    rset =  
                    m_workspace.createResultSet("QhasFrozenRecords", m_binder);
                    if ( rset != null && rset.isRowPresent() ) {
                        itemExist = true;
                        break;
                    }
                }

                externalSourceRS.next();
            } // repeat the query for all externals.
            // dSource is restored afterwards; tableName keeps the value set for the last source
            // tried.
            m_binder.putLocal( "dSource", orgSourceName );
        } // end of external check
        
        return itemExist;
    }

    
    /*---------------------------------------------------------------------------*/
    /**
     * replay failed dispositions service.
     * 
     * @throws DataException
     * @throws ServiceException
     */
    public void rmaReplayFailedDispositions()
    throws DataException, ServiceException
    {
        // replay == true
        this.rmaUpdateFailedDispositions(true);
    }
    
    /*---------------------------------------------------------------------------*/
    /**
     * complete failed dispositions service.
     * 
     * @throws DataException
     * @throws ServiceException
     */
    public void rmaCompleteFailedDispositions()
    throws DataException, ServiceException
    {
        // replay == false
        this.rmaUpdateFailedDispositions(false);
    }

    /*---------------------------------------------------------------------------*/
    /**
     * This method resets failed disposition action to replay or complete
     * depending on the mode.
     * 
     * 
     * @param isReplay - true or false, with true replays and false completes.
     * @throws DataException
     * @throws ServiceException
     */
    protected void rmaUpdateFailedDispositions(boolean isReplay)
    throws DataException, ServiceException
    {
        // params -- pair of these.
        String field = "collectionselectdisposition";

        // The request carries collectionselectdisposition0, 1 and so on, with matching id and
        // batch fields; the scan stops at the first index without a selection field. Only selected
        // entries that have an ID are updated.
        boolean fieldExists = true;
        int numDisps = 0;
        int i=0;
        while ( fieldExists ) {
            String check = m_binder.getLocal( field + i );
            if ( check == null ) {
                fieldExists = false;
                break;
            }
            else {
                if ( StringUtils.convertToBool(check, false) )
                {
                    String disposition = m_binder.getLocal( field + "id" + i );            
                    if ((disposition == null) || (disposition.length() == 0)) {
                        i++;
                        continue;
                    }
                    String batchID = m_binder.getLocal( field + "batch" + i );
                    if ((batchID == null) || (batchID.length() == 0)) {
                        // A missing batch becomes "idcnull".
                        batchID = "idcnull";
                    }
                    m_binder.putLocal("dBatchID", batchID);

                    // was export? then allowed to continue without user next.
                    boolean isExportDisposition = this.checkForExportDispositionPrompt(disposition);
                    // Local data is not restored between entries, so once an export disposition
                    // sets dIsActionPending here, it stays set for the entries processed after it.
                    if (isExportDisposition && isReplay) {
                        // set the meta data.  This will allow the batch processing
                        // to run with expired or non-specified batch ID.
                        m_binder.putLocal("dBatchID", "idcnull");
                        m_binder.putLocal("dIsActionPending", "1");
                    }
                    // Replay sets D for export-prompt dispositions and A for all others, and
                    // completion sets C. Example: entry 0 selected with ID D3, not an export, in
                    // replay mode gives dActionState A.
                    String replayState = (isExportDisposition)?"D":"A";
                    // extended definition: table name is set in this service.
                    m_binder.putLocal( "dDispositionID", disposition );
                    m_binder.putLocal( "dActionState", (isReplay)?replayState:"C" );
                    // The update service runs once per selected entry with these local values, and
                    // numDisps counts the runs.
                    m_service.executeService("RMA_UDPATE_FAILED_BY_DISPOSITION");
                    numDisps++;
                }
            }
            i++;
        }
        
        // update filters are applied within the service. Treat like others.
        m_binder.putLocal("numDisps", numDisps + "");        
    }

    /**
     * Identify whether or not the given "disposition" is an export disposition
     * or not.
     *  
     * @param disposition
     * @return
     * @throws DataException
     * @throws ServiceException
     */
    protected boolean checkForExportDispositionPrompt(String disposition)
        throws DataException, ServiceException
    {
        boolean retVal = false;
        // A separate binder keeps the lookup from touching m_binder.
        DataBinder db = new DataBinder();
        db.putLocal("dDispositionID", disposition);
        ResultSet dispInfo = m_workspace.createResultSet("QdispInfo", db);
        if (dispInfo != null && dispInfo.first()) {
            String dispAction = dispInfo.getStringValueByName("dDispAction");
            if (dispAction == null || dispAction.length() == 0) {
                return retVal;
            }
            // Returns true only when the action appears in RmaExportDispositions and one
            // comma-separated dParameters entry contains "password=" after its first character;
            // every other case returns false.
            DataResultSet exportActions = SharedObjects.getTable("RmaExportDispositions");
            if ((exportActions == null) || (exportActions.isEmpty())) {
                return retVal;
            }
            
            String tmpDispAction = 
                ResultSetUtils.findValue(exportActions, "dDispAction", dispAction, "dDispAction");

            boolean isExport = dispAction.equals(tmpDispAction);
            if (!isExport) {
                return retVal;
            }

            // this is an export disposition use-case, let's look for the password prompt in the disposition
            String params = dispInfo.getStringValueByName("dParameters");
            if (params == null || params.length() == 0) {
                return retVal;
            }
            
            // parameter exists, let's look for password
            String[] paramPairs = params.split(",");
            for (int i=0; i<paramPairs.length; i++) {
                if (paramPairs[i].indexOf("password=") > 0) {
                    retVal = true;
                    break;
                }
            }
        }

        return retVal;
    }

     /*---------------------------------------------------------------------------*/
    /**
     * Extract dispostion parameter and set to localdata.
     * 
     * @param params
     * @throws DataException
     * @throws ServiceException
     */
    protected void extractDispostionParameter(String params) 
        throws DataException, ServiceException
    {
        if ((params != null) && (params.length() > 0)) {
            // Unlike parseAndAddDispActionLocalParameters, no script is evaluated and empty values
            // are stored. Example: "a=1,b=,c" sets a to 1 and b to "" and skips c.
            Vector v = StringUtils.parseArray(params, ',', '^');
            if (v != null) {
                for (int i = 0; i < v.size(); i++) {
                    String tempStr = (String) v.elementAt(i);
                    String name = null;
                    String value = "";
                    int index = tempStr.indexOf('=');
                    if (index > 0) {
                        name = tempStr.substring(0, index);
                        value = tempStr.substring(index + 1);
                    }

                    if (name != null && name.length() > 0) {
                        m_binder.putLocal(name, value);
                    }
                }
            }
        }
    }

    // Some auto approved items do not have dParameters set; this
    // copies the parameters from the parent folder's retention step.
    public void fixUpAutoApprovedParameters() 
        throws DataException, ServiceException
    {
        // get parent IDs from meta for the dItem
        // find a disposition ID for the parent folder
        // find parameters for the disposition and folder
        // set it for the item.
        String tableName = (String)m_binder.getLocal("tableName");
        // tableName must already be in local data. FoldersRetentionSteps switches to folder IDs
        // and their dParentID; any other table uses item IDs and their dFolderID.
        if (tableName == null) {
            return;
        }
        
        // Rows are read from a persisted forward-only set, which is removed from the JDBC
        // connection at the end.
        ResultSet approvedRset = WorkspaceUtils.createPersistForwardOnlyResultSet(
            m_workspace, "QapprovedRetentionStepsWithNoParameters", m_binder);
        if (approvedRset != null && (!approvedRset.isEmpty())) {
            boolean isFolder = tableName.equals("FoldersRetentionSteps");
            approvedRset.first();
            while (approvedRset.isRowPresent()) {
                String id = (String)approvedRset.getStringValueByName((isFolder?"dFolderID":"dID"));
                String parentFolder = (String)approvedRset.getStringValueByName((isFolder?"dParentID":"dFolderID"));
                // Folders may have more than one parents.  However, the following
                // has a problem, in that the dParameters for the child uses
                // dispID from one parents (arbitrarily the first one - not based on
                // a due date).  This causes the autoapproved child folder to have
                // the parameters of retentionStep based on the first parents dispID.
                Vector<String> parentFolderIDs = StringUtils.parseArrayEx(parentFolder, ',', '^', true);
                // Every non-empty parent is tried in list order. When the parent's folder step for
                // the same disposition has parameters, they are copied to the item through the
                // table-specific update.
                for (int k = 0; k < parentFolderIDs.size(); k++) {
                    if (((String)parentFolderIDs.get(k)).length() > 0) {
                        RecordsProcessingUtils.extendTaskLock(m_workspace, m_binder);
                        parentFolder = (String)parentFolderIDs.get(k);
    
                        // try to find the disposition ID
                        String dispID = (String)approvedRset.getStringValueByName("dDispositionID");
                        Properties props = new Properties();
                        props.put("dFolderID", parentFolder);
                        props.put("dDispositionID", dispID);
                        ResultSet folderRset = WorkspaceUtils.createPersistForwardOnlyResultSet(
                            m_workspace, "QfolderRetentionStep", new PropParameters(props));
                        if (folderRset != null && (!folderRset.isEmpty())) {
                            String params = (String)folderRset.getStringValueByName("dParameters");
                            if ((params != null) && (params.length() != 0)) {
                                props.clear();
                                props.put("dParameters", params);
                                props.put((isFolder?"dFolderID":"dID"), id);
                                props.put("dDispositionID", dispID);
                                props.put("tableName", tableName);
                                m_workspace.execute(
                                    ((isFolder)?"UapprovedFoldersRetentionStepsWithNoParameters":"UapprovedContentRetentionStepsWithNoParameters"), 
                                    new PropParameters(props));
                            }
                        }
                        // Each per-parent set is released as soon as it has been read.
                        if (folderRset != null) {
                            JdbcConnectionUtils.removePersistObject(
                                ((JdbcWorkspace)m_workspace).getJdbcConnection(), folderRset);
                        }
                    } // parent check
                }
                approvedRset.next();
            } // while..
            
        } // approvedRset
        if (approvedRset != null) {
            JdbcConnectionUtils.removePersistObject(
                ((JdbcWorkspace)m_workspace).getJdbcConnection(), approvedRset);
        }
    }


    /**
     * Static form of the longest-held check that only writes its results into the given binder. It
     * resolves custom actions and applies the action's allowed parameters; then, for destroy or
     * scrub items in several folders, it sets doNotPerformThisDispAction and, for destroy,
     * deleteRecordFolderLinks. File plan folders get no special handling here.
     */
    public static void checkForLongestHeldDispositionInfo( DataBinder binder, String source, DataResultSet dispActionsServiceList, 
        DataResultSet customActions, Service service, Workspace workspace, NorraNoHandler rmHandler )
            throws DataException, ServiceException
    {
        String dispositionID = binder.getLocal( "dDispositionID" );
        String dispAction = binder.getLocal( "dDispAction" );

        FieldInfo[] fi = ResultSetUtils.createInfoList(
            dispActionsServiceList, new String[] { "dValue", "dInternalService", "dPhysicalService", "dExternalService", 
            "dFolderService", "dCheckLongestDisposition", "dAllowedParamList" }, true );
        
        String tmpDispAction = dispAction;
        // Only the replacement action is taken from the custom table; its extra parameters are not
        // applied here.
        if ( customActions != null && customActions.isRowPresent() )
        {
            FieldInfo[] caFieldInfo = ResultSetUtils.createInfoList(
                customActions, new String[] { "dActionID", "dActionService1" }, true );
            customActions.first();
            Vector<String> customActionV = customActions.findRow( caFieldInfo[ 0 ].m_index, dispAction );
            if ( customActionV != null )
            {
                tmpDispAction = ( String )customActionV.elementAt( caFieldInfo[ 1 ].m_index );
            }
        }

        dispActionsServiceList.first();
        Vector<String> v = dispActionsServiceList.findRow( fi[0].m_index, tmpDispAction );

        if ( v == null || v.size() == 0 )
        {
            IdcMessage msg = new IdcMessage( "csRmaDispositionActionNotDefined", dispAction );
            Report.error( "rma.disposition", null, msg );
        }
        else
        {
            // Determine if the dispAction allowes to execute
            boolean holdForLogestDisp = StringUtils.convertToBool(v.elementAt(fi[5].m_index), false);

            String parameters = v.elementAt(fi[6].m_index);
            if ((parameters != null) && (parameters.length() > 0)) {
                // Parsing the allowed parameters can set isDestroy and isScrub, which are read
                // just below.
                parseAndAddDispActionLocalParameters(
                    binder, dispAction, parameters, service);
            }

            String dID = binder.getLocal("dID");
            boolean isDestroy = StringUtils.convertToBool(binder.getLocal("isDestroy"), false);
            boolean isScrub = StringUtils.convertToBool(binder.getLocal("isScrub"), false);
            String categoryID = binder.getLocal("dCategoryID");

            if (( ! isDestroy ) && ( ! isScrub ))
            {
                return;
            }
            
            String folderIDListStr = binder.getLocal( "dFolderID" );
            if ( (folderIDListStr != null) && (folderIDListStr.length() > 0) )
            {
                Vector tempFolderIDList = StringUtils.parseArrayEx(folderIDListStr, ',', '^', true);
                int numTempFolders = tempFolderIDList.size();

                int numFolders = 0;
                Properties tempProps = new Properties();
                Vector folderIDList = new Vector();
                for (int i = 0; i < numTempFolders; i++) {
                    String curFolderID = (String) tempFolderIDList.elementAt(i);
                    if (!curFolderID.equals("") && (tempProps.getProperty(curFolderID) == null))
                    {
                        folderIDList.addElement(curFolderID);
                        tempProps.put(curFolderID, curFolderID);
                        numFolders++;
                    }
                }
                
                // Only items in more than one distinct folder are compared; a null source becomes
                // "" so the unprefixed query is used.
                if (numFolders > 1) {
                    // get steps and due date info
                    if (source == null) {
                        source = "";
                    }
                    String query = source + "QallOtherPendingDispositions";
                    ResultSet tempSet = workspace.createResultSet( query, binder );
                    DataResultSet stepsSet = new DataResultSet();
                    stepsSet.copy(tempSet);
                    
                    int stepCatIDIndex = ResultSetUtils.getIndexMustExist(stepsSet, "dCategoryID");
                    int stepDispIDIndex = ResultSetUtils.getIndexMustExist(stepsSet, "dDispositionID");
                    int stepdueDateIndex = ResultSetUtils.getIndexMustExist(stepsSet, "dDueDate");
                    
                    // get my step and its due dateto compare with
                    Vector myStepRow = stepsSet.findRow( stepDispIDIndex, dispositionID );
                    Date myDueDate = null;
                    if (myStepRow != null) {
                        myDueDate = stepsSet.getDateValue(stepdueDateIndex);
                    }
                    
                    // does the item belong to a file plan folder with
                    // non matching category folders?
                    StringBuffer folderIDBuffer = new StringBuffer();
                    
                    // check each category
                    boolean isPermanent;
                    boolean hasPermanentCategories = false;
                    Properties folderCategoryMap = new Properties();
                    Properties categoryPermMap = new Properties();

                    // this will have to call filter when there
                    // are file plan folders and delete should be done
                    // in the filePlanFolder with the longest held retention.
                    Vector deleteFolderList = new Vector();
                    for (int i = 0; i < numFolders; i++) {
                        String curFolderID = (String) folderIDList.elementAt(i);
                        String curCategoryID = folderCategoryMap.getProperty(curFolderID);
                        if (curCategoryID == null) {
                            ResultSet folderInfoSet = CacheHandler.getCachedQuery(curFolderID, 
                                NorraNoHandler.m_folderMetaQuery, workspace, binder);
                            if (! folderInfoSet.isEmpty()) {
                                curCategoryID = ResultSetUtils.getValue(folderInfoSet, "dDerivedCategoryID");
                                folderCategoryMap.put(curFolderID, curCategoryID);
                            }
                        }
                        if (curCategoryID.equals(categoryID)) {
                            // keep track of folders in my category to remove me from
                            deleteFolderList.addElement(curFolderID);
                            continue;
                        }
                        
                        String permStr = categoryPermMap.getProperty(curCategoryID);
                        permStr = "0";
                        ResultSet categorySet = CacheHandler.getCachedQuery(curCategoryID, 
                            NorraNoHandler.m_catMetaQuery, workspace, binder);
                        if ( !(categorySet.isEmpty()) ) {
                            permStr = ResultSetUtils.getValue(categorySet, "dIsPermanent");
                        }
                        categoryPermMap.put(curCategoryID, permStr);
                        isPermanent = StringUtils.convertToBool(permStr, false);
                        if ( isPermanent ) {
                            hasPermanentCategories = true;
                        }
                        else {
                            Vector stepRow = stepsSet.findRow( stepCatIDIndex, curCategoryID );
                            if (stepRow != null) {
                                String thisStepsDueDateStr = (String)stepRow.elementAt(stepdueDateIndex);

                                if ( myDueDate != null && thisStepsDueDateStr != null && thisStepsDueDateStr.length() > 0) {
                                    // This is set based on order.. need to cast to Date.
                                    Date thisStepsDueDate = stepsSet.getDateValue(stepdueDateIndex);
                                    if ( thisStepsDueDate.after( myDueDate ) ) {
                                        hasPermanentCategories = true;
                                    }
                                }
                                else {
                                    // we go conservative approach if there is no stepsset
                                    // or duedate found, we just assume the worst and keep the item.
                                    hasPermanentCategories = true;
                                }
                            }
                        }

                        // the folderIDBuffer is only for the categories which do not match
                        // the keeper's derived category.
                        folderIDBuffer.append( ", " + curFolderID );
                    } // end for

                    // The folders of the item's own category are joined with commas for the
                    // caller. Example: F1 and F3 give deleteRecordFolderLinks "F1,F3".
                    if ( hasPermanentCategories ) {
                        binder.putLocal( "doNotPerformThisDispAction", "1" );

                        String newFolderID = folderIDBuffer.toString() + ",";
                        if (isDestroy) {
                            int numDelete = deleteFolderList.size();
                            String deleteFolders = "";
                            for (int i = 0; i < numDelete; i++) {
                                if (i == 0) {
                                    deleteFolders = (String) deleteFolderList.elementAt(i);
                                }
                                else {
                                    deleteFolders += "," + (String) deleteFolderList.elementAt(i);
                                }
                            }                    
                            binder.putLocal("deleteRecordFolderLinks", deleteFolders);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Disallows edit after cutoff of the disposition set of metadata
     * for the supersede inheritance data copy.
     * Note: This requires that the event trigger is not null and
     * is set as a subject trigger.
     * 
     * @throws DataException
     * @throws ServiceException
     */
    public void rmaExcludeTriggerDateFromSupersedeInheritance() 
        throws DataException, ServiceException
    {
        // DISPOSITION_INFO is the set runAllApprovedDispositions adds. Without it, or with any
        // trigger type other than SubjectTriggerList, nothing is set.
        DataResultSet dispInfo = (DataResultSet)m_binder.getResultSet("DISPOSITION_INFO");
        if ((dispInfo != null) && (!dispInfo.isEmpty())) {
            String triggerType = dispInfo.getStringValueByName("dDerivedTriggerType");
            if ((triggerType == null) || (triggerType.length() == 0)
                    || !triggerType.equalsIgnoreCase("SubjectTriggerList")) {
                return;
            }
            String trigger = dispInfo.getStringValueByName("dDerivedEventTrigger");
            if ((trigger == null) || (trigger.length() == 0)) {
                return;
            }
            DataResultSet subjectTriggerList = SharedObjects.getTable( "SubjectTriggerList" );
            FieldInfo temp = new FieldInfo();
            subjectTriggerList.getFieldInfo( "dValue", temp );
            int theIndex = temp.m_index;

            // dDocMetaColumns is read from the row findRow landed on and stored as
            // excludeFromSupersedeInheritance.
            Vector triggerRow = subjectTriggerList.findRow( theIndex, trigger );
            if ( triggerRow != null ) {
                String fieldNames = 
                    ResultSetUtils.getValue(subjectTriggerList, "dDocMetaColumns" );
                m_binder.putLocal("excludeFromSupersedeInheritance", fieldNames);
            }
        }
        return;
    }    

    /*---------------------------------------------------------------------------*/
    /**
     * Save the metadata before create superseding command.
     * 
     * @throws DataException
     * @throws ServiceException
     */
    public void prepareForCreateSuperseding()
        throws DataException, ServiceException
    {
        // A clone is cached so returnFromCreateSuperseding can put back the whole local data after
        // the superseding step has changed it.
        Properties props = (Properties)m_binder.getLocalData().clone();
        m_service.setCachedObject("RmaSupersedeOrigData", props);
    }

    /*---------------------------------------------------------------------------*/
    /**
     * Restore the metadata after create superseding command.
     * 
     * @throws DataException
     * @throws ServiceException
     */
    public void returnFromCreateSuperseding()
        throws DataException, ServiceException
    {
        Properties props = (Properties)m_service.getCachedObject("RmaSupersedeOrigData");
        // Nothing is restored unless prepareForCreateSuperseding ran earlier.
        if (props != null) {
            m_binder.setLocalData(props);
        }
    }    

    public void processNonCSExteranlApprovedDispositionActions()
        throws ServiceException, DataException
    {
        // Uses the service's workspace for the sub-services run below.
        Workspace workspace = m_service.getWorkspace();

        // Turned off unless EnableAutoProcessingNonUcmAdapterDispActions is true.
        boolean isProcessAdapters = SharedObjects.getEnvValueAsBoolean("EnableAutoProcessingNonUcmAdapterDispActions", false);

        if (!isProcessAdapters)
        {
            return;
        }

        m_binder.putLocal("dStartTime", LocaleUtils.formatODBC(new Date()));
        Report.trace("rma.disposition", "Non CS External Disposition Processing - Start Date - " + m_binder.get("dStartTime"), null);

        DataResultSet externalSourceRS =
            SharedObjects.getTable("ExternalSource");
        externalSourceRS.first();
        while (externalSourceRS.isRowPresent())
        {
            // Columns are read by position through RmaExternalHandler.m_externalSourceColumnInfo.
            // Only active sources other than Physical whose agent type is not 1 are processed.
            String sourceName=
                ResultSetUtils.getValue(
                    externalSourceRS, RmaExternalHandler.m_externalSourceColumnInfo[0]);
            String isActive =
                ResultSetUtils.getValue(
                    externalSourceRS, RmaExternalHandler.m_externalSourceColumnInfo[5]);
            String agentType=
                ResultSetUtils.getValue(
                    externalSourceRS, RmaExternalHandler.m_externalSourceColumnInfo[18]);
            
            // Ignore agentType of Oracle UCM as this is a CS external adapter. Process only 
            // non CS adapters.
            if( !sourceName.equals("Physical") && isActive.equals("1") && !agentType.equals("1")) {
                Report.trace("rma.disposition", "Non CS External Disposition Processing - Source - " + sourceName, null);
                // Each source gets a new binder, in which the listing service fills
                // approvedDispActionsList.
                DataBinder binder = new DataBinder();
                binder.putLocal("dSource", sourceName);
                binder.putLocal("ListAllExternalApprovedDispActions", "1");

                RecordsProcessingUtils.executeService(workspace, "LIST_EXTERNAL_APPROVED_DISP_ACTIONS", binder);

                ResultSet rset = binder.getResultSet("approvedDispActionsList");
                if(rset != null)
                {
                    DataResultSet approvedDispActionsList = new DataResultSet();
                    approvedDispActionsList.copy(rset);

                    approvedDispActionsList.first();
                    while(approvedDispActionsList.isRowPresent())
                    {
                        Report.trace("rma.disposition", "Non CS External Disposition Processing - " + 
                            approvedDispActionsList.getNumRows() + " rows.", null);
                        // Each action row is merged into the same source binder, so values from
                        // earlier rows stay there unless the current row overwrites them.
                        DataBinder temp = new DataBinder();
                        temp.setLocalData(approvedDispActionsList.getCurrentRowProps());
                        binder.merge(temp);

                        processNonCSExteranlApprovedDispositionItems(workspace, binder);
                        approvedDispActionsList.next();
                    }
                }
            }

            // next item
            externalSourceRS.next();
        }
    }

    private void processNonCSExteranlApprovedDispositionItems(Workspace ws, DataBinder binder)
        throws DataException, ServiceException
    {
        // The source is read with getLocal; the action, ID and parameters are read with get from
        // the binder that holds the merged row.
        String dSource = binder.getLocal("dSource");
        String dispAction = binder.get("dDispAction");
        String dispID = binder.get("dDispositionID");
        String parameters = binder.get("dParameters");

        Report.trace("rma.disposition", "Non CS External Disposition Processing - Disp Action - " + dispAction, null);
        Report.trace("rma.disposition", "Non CS External Disposition Processing - DocName - " + binder.getLocal( "dDocName"), null);
        //determine if the disposition action is in the list that requires processing
        boolean isInExternalAutoCompleteDispActionsList = 
            checkExternalAdapterAction(dispAction, "ExternalAutoCompleteDispActionsList", parameters);
        
        //determine if the disposition action is in the list that is controlled by the adapter
        boolean isInExternalURMProcessedDispActionsList = 
            checkExternalAdapterAction(dispAction, "ExternalURMProcessedDispActionsList", null);

        //determine if the disposition action is in the list that is processed by the adapter
        boolean isInExternalAdapterProcessedDispActionsList = 
            checkExternalAdapterAction(dispAction, "ExternalAdapterProcessedDispActionsList", null);
        
        //determine if the disposition action is a Conditional implementation
        boolean isInExternalAdapterConditionalDispActionsList = 
            checkExternalAdapterAction(dispAction, "ExternalAdapterConditionalDispActionsList", null);
        // The action is checked against four environment lists; the conditional list only counts
        // when AllowExternalConditionalDispositions is true.
        boolean allowExternalConditionalDispositions = SharedObjects.getEnvValueAsBoolean("AllowExternalConditionalDispositions", false);
        boolean validExternalConditionalDisposition = allowExternalConditionalDispositions && isInExternalAdapterConditionalDispActionsList;

        // An action found in none of the lists has its steps marked E with a "not defined"
        // message, written through m_binder rather than the per-source binder.
        if(!isInExternalAutoCompleteDispActionsList && !isInExternalURMProcessedDispActionsList &&
            !isInExternalAdapterProcessedDispActionsList && !validExternalConditionalDisposition){
            // This action is not configured in any of the lists, provide disposition action error message
            Report.trace("rma.disposition", "Non CS External Disposition Processing - Auto Error Disp Action - " + dispAction, null);
            String updateFailed = "UdispositionActionFailedByID";

            m_rmaCommonHandler.setTableNameEx("ContentRetentionSteps", dSource, "RS");
            String msg = 
                LocaleUtils.encodeMessage("csRmaDispositionActionNotDefined", null, dispAction);
            // extended definition: table name is set in this service.
            m_binder.putLocal("dDispositionID", dispID);
            m_binder.putLocal( "dActionState", "E" );
            m_binder.putLocal( "dErrorMessage", msg );
            // for UI indicator
            m_binder.putLocal( "hasFailedDispositions", "1" );
            ws.execute( updateFailed, m_binder );

            Report.error("rma.disposition", null, msg);
        }
        else if( isInExternalAutoCompleteDispActionsList){
            // Auto-complete and URM-processed actions both send their approved items through
            // runExternalApprovedDispositions with the same queries; adapter-processed and valid
            // conditional actions get no processing here.
            Report.trace("rma.disposition", "Non CS External Disposition Processing - Auto Complete Disp Action - " + dispAction, null);
            runExternalApprovedDispositions("external", 
                "QapprovedDispIDItemsByDepthCount",
                "QapprovedDispIDItemsByDepth", 
                dSource,
                binder,
                ws, 
                m_service);
        }
        else if(isInExternalURMProcessedDispActionsList){
            Report.trace("rma.disposition", "Non CS External Disposition Processing - Urm Process Disp Action - " + dispAction, null);
            runExternalApprovedDispositions("external", 
                "QapprovedDispIDItemsByDepthCount",
                "QapprovedDispIDItemsByDepth", 
                dSource,
                binder,
                ws, 
                m_service);
        }
    }

    private void runExternalApprovedDispositions(
        String type, 
        String countQuery,
        String query,
        String source,
        DataBinder binder,
        Workspace ws,
        Service s)
        throws ServiceException, DataException
    {
        // A missing action table is reported, but processing continues.
        DataResultSet dispActionsServiceList = 
            SharedObjects.getTable("DispositionActionServicesList");
        if ( dispActionsServiceList == null )
        {
            IdcMessage msg = 
                new IdcMessage( "csRmaNotDefinedDispositionActionServicesList" );
            Report.error( "rma.disposition", null, msg );
        }

        String dispID = binder.get("dDispositionID");
        try 
        {
            // set table name
            String tableName = 
                m_rmaCommonHandler.setTableNameEx("ContentRetentionSteps", source, "RS");
            // The table name, dDispositionID and later dSource are set on m_binder, which the
            // queries and doDispositionAction use; the per-source binder only supplies the
            // disposition ID.
            m_binder.putLocal("tableName", tableName);

            DataResultSet dispInfoRset = new DataResultSet();
            m_binder.putLocal("dDispositionID", dispID);
            ResultSet dispInfo = 
                ws.createResultSet("QdispInfo", m_binder);
            // A disposition that no longer exists has its steps marked E and is reported; the
            // catch below logs any exception that follows.
            if ((dispInfo == null) || (dispInfo.isEmpty())) {
                String updateFailed = "UdispositionActionFailedByID";
                m_rmaCommonHandler.setTableNameEx("ContentRetentionSteps", source, "RS");
                String msg = LocaleUtils.encodeMessage(
                    "csRmaDispositonIDNoLongerExist", null, dispID);
                m_binder.putLocal( "dActionState", "E" );
                m_binder.putLocal( "dErrorMessage", msg );
                // for UI indicator
                m_binder.putLocal( "hasFailedDispositions", "1" );
                ws.execute( updateFailed, m_binder );

                Report.error("rma.disposition", null, msg);
                s.createServiceException(null, msg);
            }

            dispInfoRset.copy(dispInfo);
            m_binder.addResultSet("DISPOSITION_INFO", dispInfoRset);

            // now process for a disposition  
            DataResultSet listRset = new DataResultSet();
            boolean continueSearch = true;
            int maxCopyRows = SharedObjects.getEnvironmentInt("RmaMaxNumRsetCopy", 200);
            int totalCount = 0;
            int count = 0;
            // Without a count query totalCount stays 0, the loop never runs, and nothing is
            // processed.
            if ((countQuery != null) && (countQuery.length() > 0)) {
                ResultSet countSet = ws.createResultSet( 
                    countQuery, m_binder );
                String countStr = countSet.getStringValue(0);
                totalCount = NumberUtils.parseInteger(countStr, 0);
                    
                Report.trace("rma.disposition",
                    "Processing " + countStr + " items for '" + dispID + "'.", null);
            }
            // get records

            while (continueSearch && (totalCount > 0) && (count <= totalCount)) {
                // Each pass re-runs the query and copies at most maxCopyRows rows into the same
                // listRset.
                ResultSet rset = ws.createResultSet(query, m_binder);
                if ( rset != null && rset.isRowPresent() )
                {
                    listRset.copy( rset, maxCopyRows );
                    
                    continueSearch = listRset.isCopyAborted();
                    count += listRset.getNumRows();
                }
                else {
                    Report.trace("rma.disposition", "No approved items to do '" + dispID + "'.", null);
                    continueSearch = false;
                }
                
                if ( listRset.isRowPresent() )
                {
                    m_binder.putLocal("dSource", source);
                    
                    Report.trace("rma.disposition", "Start a batch of " + 
                        maxCopyRows + "items for '" + dispID + "'", null);
                    
                    // Never clear local data for this service
                    this.doDispositionAction( listRset, dispActionsServiceList, type );
                    
                    Report.trace("rma.disposition", "Finished disposition action for '" + 
                        dispID + "'.  Done dispositions for " + count
                        + " items out of " + totalCount, null);
                } // set of items were done for this disposition search
            } // all batches for dispposition search done
        }
        catch ( Exception e ) 
        {
            IdcMessage msg = new IdcMessage(
                LocaleUtils.encodeMessage("csRmaUnableToRunDispositionActionOn", null, dispID));
            Report.error( "norrano", e, msg );
        } 

        // Both binders lose their result sets at the end, including DISPOSITION_INFO.
        m_binder.clearResultSets();
        binder.clearResultSets();
    }

    /**
     * @return release build info
     */
    public static Object idcVersionInfo(Object obj) {
        // Returns one comma-separated string of releaseInfo, relengDate and releaseRevision
        // name=value pairs built from the three literals.
        String releaseInfo = "7.3.5.185";
        String relengDate = "2013-07-11 17:07:21Z";
        String releaseRevision = "$Rev: 103660 $";
        return "releaseInfo=" + releaseInfo + ",relengDate=" + relengDate
                + ",releaseRevision=" + releaseRevision;
    }
}
