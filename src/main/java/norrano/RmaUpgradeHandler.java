/*
 * Upgrades records-retention data during a migration by rewriting disposition rows, converting
 * disposition history into retention steps, adding restriction metadata fields and columns, and
 * rewriting several configuration files. Each public method takes a MigrateItem and works through
 * its MigrationEnvironment workspace, where named queries and shared tables are looked up.
 * prepareDispositions registers query definitions and stores the ExternalSource table and the
 * IsPhysicalContentManagerInstalled flag in SharedObjects. The disposition and restriction
 * upgrades read those values back to decide which external source tables to touch. The data
 * conversions mark each handled row with a dIsMigrated column, so a rerun after a failure skips
 * work already done.
 */
package norrano;

import zendatra.apputilities.installer.MigrateItem;
import zendatra.apputilities.installer.MigrationEnvironment;
import zendatra.common.FileUtils;
import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.IdcProperties;
import zendatra.data.PropParameters;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.jdbc.JdbcConnection;
import zendatra.jdbc.JdbcFunctions;
import zendatra.jdbc.JdbcManager;
import zendatra.jdbc.JdbcWorkspace;
import zendatra.resource.ResourceUtils;
import zendatra.server.IdcExtendedLoader;
import zendatra.server.utils.ComponentListEditor;
import zendatra.shared.MetaFieldUtils;
import zendatra.shared.SharedObjects;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;

/**
 * Holds only static migration steps and helpers; no state is kept between calls other than what is
 * written to the database, the files and SharedObjects.
 */
public class RmaUpgradeHandler
{
   /**
    * Runs the disposition upgrade in order: expand the Dispositions table first, then convert
    * internal content history, folder history and each external source's history into retention
    * steps. It stops after the first step when no DispositionsHistory table exists.
    */
   public static void rmaPerformDispositionsUpgrade(MigrateItem item) throws DataException, ServiceException
   {
      MigrationEnvironment env = item.m_environment;

      // Upgrade queries for internal disposition events.
      RmaUpgradeHandler.rmaDoUpgradeDispositionsTable(env, "Dispositions", "Dispositions_Old");

      boolean hasDispHistTable = false;
      // Get the list of tables to help determine if we are upgrading the
      // external content server to use retention steps.
      HashMap<String, String> upperTableListHash = new HashMap<>();
      // Table names are stored under their upper-case form so later existence checks ignore case,
      // while the value keeps the database's own spelling.
      String[] tableList = env.m_workspace.getTableList();
      for ( int i = 0; i < tableList.length; ++i )
      {
         upperTableListHash.put(tableList[i].toUpperCase(), tableList[i]);
         if ( tableList[i].equalsIgnoreCase("DispositionsHistory") )
         {
            hasDispHistTable = true;
         }
      }
      
      if ( false == hasDispHistTable )
      {
         // Without the DispositionsHistory table there is nothing more to upgrade.
         return;
      }
      
      // Upgrade queries for internal retention steps.
      RmaUpgradeHandler.rmaDoUpgradeDispositionsToRetentionSteps(env, "ContentRetentionSteps", "DispositionsHistory", null, null, false);
      // Same history table as the content pass, but isFolder selects the folder queries and the
      // "folder" object type, so only folder rows are read and converted.
      RmaUpgradeHandler.rmaDoUpgradeDispositionsToRetentionSteps(env, "FoldersRetentionSteps", "DispositionsHistory", null, null, true);

      // Upgrade external sources
      DataResultSet sourceList  = (DataResultSet)SharedObjects.getTable("ExternalSource");
      // The table is only present when prepareDispositions loaded it from the external
      // configuration; otherwise no external source is upgraded.
      if ( sourceList != null )
      {                        
         for ( sourceList.first(); sourceList.isRowPresent(); sourceList.next() )
         {
            String tableName = sourceList.getStringValueByName("tableName");
            String sourceName = sourceList.getStringValueByName("sourceName");
            // Read from the environment value that prepareDispositions stores; it defaults to
            // false when never set.
            boolean isPhysicalInstalled = SharedObjects.getEnvValueAsBoolean("IsPhysicalContentManagerInstalled", false);
         
            // There's a case where the source isn't external (source=physical) 
            // but Physical Content Manager isn't installed.  In that case skip source
            if (sourceName.equalsIgnoreCase("Physical") && !isPhysicalInstalled )
            {
               continue;
            }
            if (!sourceName.equalsIgnoreCase("Physical") )
            {
               // Example: a source with tableName "Ext" is checked against key "EXTRS", so an
               // existing "ExtRS" or "extrs" table is not created again.
               if ( !upperTableListHash.containsKey((tableName+"RS").toUpperCase()) )
               {
                  // Is there a table for tableName+"RS"?  If not, we must create it.
                  RmaUpgradeHandler.rmaDoCreateRetentionStepsTableForExternalUpgrade(env, tableName+"RS");
               }
               
               // Add the column dIsCheckedOut if it doesn't exist
               RmaUpgradeHandler.rmaDoAddExternalColumn(env, tableName, "dIsCheckedOut", 3);
               
               // Add the segment ID column, and the related content trigger date to the RM metadata table
               RmaUpgradeHandler.rmaDoAddExternalColumn(env, tableName, "dRmaSegmentID", 3);
               // Both column additions skip tables that already have the column, so rerunning this
               // upgrade does not fail on duplicate columns.
               RmaUpgradeHandler.rmaDoAddExternalColumn(env, tableName+"RM", "xRelatedContentTriggerDate", 5);
            }
            // Reached for non-physical sources and for the physical source when the physical flag
            // is set; the physical source gets no table or column changes but its history rows are
            // still converted from tableName+"DH" into tableName+"RS".
            RmaUpgradeHandler.rmaDoUpgradeDispositionsToRetentionSteps(env, tableName+"RS", tableName+"DH", sourceName, tableName, false);
         }                  
      }   
   }

   /**
    * Applies the category and document restriction upgrade to the internal
    * content and to the external sources.
    */
   public static void rmaPerformCategoryDocRestrictionsUpgrade(MigrateItem item) throws DataException, ServiceException
   {      
      // The case-insensitive scan below decides whether the upgrade runs at all; a DocMeta table
      // without xIsRecord returns before any change is made.
      MigrationEnvironment env = item.m_environment;
      // Skip the upgrade when DocMeta has no xIsRecord column.
      FieldInfo[] fi = env.m_workspace.getColumnList("DocMeta");
      
      boolean isRecordFieldMissing = true;
      for ( int i = 0; i < fi.length; ++i )
      {
         if ( fi[i].m_name.equalsIgnoreCase("xIsRecord") )
         {
            isRecordFieldMissing = false;
            break;
         }
      }
      // Returning here leaves the metadata fields, categories and external sources untouched.
      if ( isRecordFieldMissing == true )
      {
         return;
      }
      
      // Upgrade the MetaData field first, so that when we get down to upgrading
      // external content servers, we can add metaData table columns if necessary.
      RmaUpgradeHandler.rmaUpgradeEditPropertyDocMetaFields(env.m_workspace, env.m_extendedLoader);
      
      // Upgrade queries for the restriction changes
      env.m_workspace.executeSQL("UPDATE Categories SET dIsNoDeleteCategory = 1, dIsNoEditCategory = 1, dIsNoRevisionsCategory = 1 WHERE dIsNonRecordsCategory = 0");
      // With the statement above, every category gets all three restriction flags set to 1 when
      // dIsNonRecordsCategory is 0 and set to 0 when it is 1; rows with other values are left as
      // they are.
      env.m_workspace.executeSQL("UPDATE Categories SET dIsNoDeleteCategory = 0, dIsNoEditCategory = 0, dIsNoRevisionsCategory = 0 WHERE dIsNonRecordsCategory = 1");
      
      // These updates need the columns created by the metadata field upgrade above, which is why
      // that call comes first.
      env.m_workspace.executeSQL("UPDATE DocMeta Set xIsEditable = '1', xIsDeletable = '1', xIsRevisionable = '1' WHERE xIsRecord = '0'");
      env.m_workspace.executeSQL("UPDATE DocMeta Set xIsEditable = '0', xIsDeletable = '0', xIsRevisionable = '0' WHERE xIsRecord = '1'");
      
      // Upgrade external sources
      DataResultSet sourceList  = (DataResultSet)SharedObjects.getTable("ExternalSource");
      // The loop skips the physical source when the physical flag is off, as in the disposition
      // upgrade.
      if ( sourceList != null )
      {                        
         for ( sourceList.first(); sourceList.isRowPresent(); sourceList.next() )
         {
            String tableName = sourceList.getStringValueByName("tableName");
            String sourceName = sourceList.getStringValueByName("sourceName");
            boolean isPhysicalInstalled = SharedObjects.getEnvValueAsBoolean("IsPhysicalContentManagerInstalled", false);

            // There's a case where the source isn't external (source=physical) 
            // but PhysicalContentManager isn't installed.  In that case skip source
            if (sourceName.equalsIgnoreCase("Physical") && !isPhysicalInstalled )
            {
               continue;
            }
            if (!sourceName.equalsIgnoreCase("Physical") )
            {
               // Added only to non-physical sources' metadata tables; the UPDATE below then relies
               // on the columns existing for every source it reaches.
               RmaUpgradeHandler.rmaDoAddExternalColumn(env, tableName+"RM", "xIsEditable", 6);
               RmaUpgradeHandler.rmaDoAddExternalColumn(env, tableName+"RM", "xIsDeletable", 6);
               RmaUpgradeHandler.rmaDoAddExternalColumn(env, tableName+"RM", "xIsRevisionable", 6);
            }
            // Unlike the internal update, only non-record rows (xIsRecord '0') are set here; rows
            // with other values keep whatever the column holds.
            String sql = "UPDATE "+tableName+"RM SET xIsEditable = '1', xIsDeletable = '1', xIsRevisionable = '1' WHERE xIsRecord = '0'";
            env.m_workspace.executeSQL(sql);
         }
      }   
   }

   /**
    * Expands each disposition in newTable into one or more rows: actions found in the
    * MultiDispositionStepsMap table become a chain of steps, the rest are reinserted as they are.
    * Unmigrated source rows are read from oldTable, and each is flagged there when done.
    */
   protected static void rmaDoUpgradeDispositionsTable(MigrationEnvironment env, String newTable, String oldTable) throws DataException, ServiceException
   {
      // Holds a snapshot copy of the rows, so emptying and refilling newTable later does not
      // change what this loop iterates.
      DataResultSet dispRset = new DataResultSet();
      
      // procedure:
      // 1. See if oldTable table is available; if so, use it; otherwise, 
      //    use newTable
      // 2. For each disposition in the Dispositions_Old table that has not 
      //    been migrated, check the dDispAction to see if it is in the list of
      //    multistep dispositions.
      // 3. For each disposition that is a multistep disposition, create a 
      //    sequential chain of disposition events using the dPrevious fields.
      // 4. Migrate the disposition with the proper disposition table id.
      // 5. Mark the entries in oldTable as migrated.
      
      // Uses old table (remaining to be migrated)
      boolean initialUpgradeTry = true;
      // A successful read means oldTable was created by an earlier run, so this run resumes from
      // its dIsMigrated flags instead of copying the table again.
      try
      {
         dispRset.copy(env.m_workspace.createResultSetSQL("SELECT * FROM " + oldTable));
         initialUpgradeTry = false;
      }
      catch (Exception e)
      {
         // First run: rows come from newTable and carry no dIsMigrated column, so every row is
         // treated as unmigrated below.
         dispRset.copy(env.m_workspace.createResultSetSQL("SELECT * FROM " + newTable));
      }
      
      // Get our multidispositionmap table, so when we check each action
      // we can see if it is a multistep disposition
      DataResultSet multiStepMap  = (DataResultSet)SharedObjects.getTable("MultiDispositionStepsMap");
      
      // On the first run newTable is moved aside: oldTable is created with the same columns and
      // primary keys, the rows are copied over and newTable is emptied so the expanded rows can be
      // inserted fresh.
      if (initialUpgradeTry)
      {
         try
         {
            FieldInfo fi[] = env.m_workspace.getColumnList(newTable);
            String[] primaryKeys = env.m_workspace.getPrimaryKeys(newTable);
            env.m_workspace.createTable(oldTable, fi, primaryKeys);
   
            JdbcConnection jCon = ((JdbcWorkspace)env.m_workspace).getJdbcConnection();
            JdbcManager manager = ((JdbcWorkspace)env.m_workspace).getManager();
            Vector fieldList = JdbcFunctions.getFieldListInternal(jCon, manager, oldTable);
            // Copies the rows using the field list read back from the freshly created oldTable;
            // any failure in this block is rethrown as a DataException.
            JdbcFunctions.copyTablesInternal(null, jCon, manager, fieldList, newTable, oldTable);
            env.m_workspace.executeSQL("DELETE FROM " + newTable);
         }
         catch (Exception e)
         {
            throw new DataException(null, e);
         }
   
         // Add new column to "oldTable"
         FieldInfo fi = new FieldInfo();
         fi.m_type = 1;
         fi.m_name = "dIsMigrated";
         FieldInfo[] addCols = new FieldInfo[1];
         addCols[0] = fi;
         // The flag column is added after the copy, so copied rows start with no value and count
         // as unmigrated.
         env.m_workspace.alterTable(oldTable, addCols, null, null);
      }
      
      // Sort resultset by Category and DispOrder
      String[] sortKeys = {"dCategoryID", "dDispOrder"};
      // Rows are processed grouped by category and in disposition order within each category.
      ResultSetUtils.sortResultSet(dispRset, sortKeys);
      
      for (dispRset.first();dispRset.isRowPresent();dispRset.next())
      {
         Properties props = dispRset.getCurrentRowProps();
         // A missing or unparseable flag converts to false, so the row is migrated.
         boolean isMigrated = 
            (StringUtils.convertToBool(props.getProperty("dIsMigrated"),false));

         
         if (!isMigrated)
         {
            boolean skipDisp = false;
            // Each disposition is inserted and flagged within its own transaction, so a rerun
            // after a failure starts at the first uncommitted row.
            env.m_workspace.beginTran();
            
            // Obtain Base order 
            int dispOrder = Integer.parseInt(props.getProperty("dDispOrder")); 
   
            String action = props.getProperty("dDispAction");
            String superAction = props.getProperty("dSuperDispAction");
            
            // A destroy whose super action is transfer, accession, move or archive is not inserted
            // at all; any other destroy is renamed to the delete-all-revisions action before the
            // multistep lookup.
            if (action.equals("wwRmaDestroy"))
            {
               if ( superAction.equals("wwRmaTransfer") || 
                    superAction.equals("wwRmaAccession") || 
                    superAction.equals("wwRmaMove") ||
                    superAction.equals("wwRmaArchive") )
               {
                  // Skipped rows still reach the UPDATE below and are flagged as migrated, so they
                  // are never retried.
                  skipDisp = true;
               }
               else
               {
                  action = "wwRmaDeleteAllRevisions";
               }
            }
         
            // Captured before the loop rewrites dDispositionID in props, so the migrated flag is
            // set on the original row.
            String dispID = props.getProperty("dDispositionID");
            boolean isFirstMultiStep = true;
            boolean isMultiStep = false;
            // Tracks the ID of the step just inserted so each following step points back to it
            // through dPreviousID.
            String prevDispID = dispID;
               
            // Do a lookup in the multidispositionstepmap to see if the action is in the map.
            // if the action is in the map, then go through all the steps of the multistep
            // disposition action and create the dispositions for each.
            for (multiStepMap.first();multiStepMap.isRowPresent() && (skipDisp == false);multiStepMap.next())
            {
               // Every map row whose key equals the action adds one step, so an action with three
               // map rows produces three inserted dispositions.
               String actionKey = (String)multiStepMap.getStringValueByName("dDispActionKey");
               if ((actionKey != null) && action.equals(actionKey))
               {
                  // We have a multistep disposition
                  isMultiStep=true;
                  
                  Properties msProps = multiStepMap.getCurrentRowProps();
                  // The first step reuses the original disposition ID; each later step gets a
                  // newly generated GUID.
                  String newDispID = 
                     (isFirstMultiStep)?props.getProperty("dDispositionID"):
                              StringUtils.createGUIDEx(30,0,null);
                  String newAction = msProps.getProperty("dDispAction");
                  // Map step orders are offsets from the original order; for example, original
                  // order 3 with map orders 1 and 2 yields steps at orders 4 and 5.
                  int newDispOrder = Integer.parseInt(msProps.getProperty("dDispOrder"))+dispOrder;
                  String newApplyTo =  msProps.getProperty("dApplyOnlyTo");
                  String newIsMarkComplete = msProps.getProperty("dIsMarkCompleteStep");
                  // Only the first step is marked as not system derived; the steps generated after
                  // it are flagged as derived.
                  String newSystemDerived = (isFirstMultiStep)?"0":"1";
                  String newPeriodUnits = 
                     ((isFirstMultiStep)?props.getProperty("dDispPeriodUnits"):"");
                  String newEventTrigger = 
                     ((isFirstMultiStep)?props.getProperty("dDispEventTrigger"):"");
                  String newTriggerType = 
                     ((isFirstMultiStep)?props.getProperty("dDispTriggerType"):"PrecedingActionTriggerList");
                  // The first step keeps the original predecessor, linking the chain into the
                  // existing sequence; later steps link to the step before them.
                  String newPrevID = 
                     (isFirstMultiStep)?props.getProperty("dPreviousID"):prevDispID;
                   
                  isFirstMultiStep = false;
                  // Set all the properties for the dispositionID,order,action,scope,etc.
                  props.put("dDispositionID", newDispID);
                  // props is reused across steps, so fields not reset here carry over unchanged
                  // from the original row into every step.
                  props.put("dDispAction", newAction);
                  props.put("dDispOrder", "" + newDispOrder);
                  props.put("dApplyOnlyTo", newApplyTo);
                  props.put("dIsMarkCompleteStep", newIsMarkComplete);
                  props.put("dIsSystemDerived", newSystemDerived);
                  props.put("dDispPeriodUnits", newPeriodUnits);
                  props.put("dDispEventTrigger", newEventTrigger);
                  props.put("dDispTriggerType", newTriggerType);
                  props.put("dPreviousID", newPrevID);
               
                  prevDispID = newDispID;                  
                  
                  // Insert into Dispositions
                  PropParameters params = new PropParameters(props);
                  // Each step is inserted through the named query with the modified row as its
                  // parameters.
                  env.m_workspace.execute("Idisposition", params);
               }
            }
            
            // An action with no map entry is inserted once with its row unchanged apart from the
            // destroy renaming above.
            if (!isMultiStep && !skipDisp)
            {
               // Not a multi-step action, so we use the information "as is" to 
               // create single disposition 
               
               PropParameters params = new PropParameters(props);
               env.m_workspace.execute("Idisposition", params);
            }                           
            
            // The flag is set by the original disposition ID, marking the oldTable row and not the
            // generated steps.
            env.m_workspace.executeSQL("UPDATE " + oldTable + " SET dIsMigrated = 1 WHERE dDispositionID = '" + dispID +"'");
            env.m_workspace.commitTran();
         }
      }
   
      dispRset = null;
   }
   
   // Caution: This code is also used for internal retention steps, 
   // use sourceName = null for internal content or 
   // use sourceName = a valid source name (like Docs or Physical) for external content
   protected static void rmaDoUpgradeDispositionsToRetentionSteps(
      MigrationEnvironment env, String tableName, 
      String dispHistoryTable, String sourceName, String srcTableName, boolean isFolder)
      throws DataException, ServiceException
   {      
      // Internal content means document history from the main tables; folders and external sources
      // are handled by the other query sets chosen below.
      boolean isInternalContent =  (sourceName == null) && !isFolder;
      
      // Set up queries based on whether or not 
      // we're processing internal or external content.
      String infoQuery=  "QdocInfo";
      String procStateQuery = "UrecordProcessState";
      String segmentQuery = "UrecordSegmentID";
     
      // The insert query depends only on isFolder; the info, process-state and segment queries
      // also depend on whether a source name was given.
      String insertQuery = ((isFolder)?"IfoldersRetentionSteps.Upgrade":"IcontentRetentionSteps.Upgrade");
      if (sourceName != null)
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
      
      
      // Use as the base or master resultset of what to search against 
      // This should contain all disposition history objects
      DataResultSet dispHistory = new DataResultSet();
      
      // Process all members of DispositionHistory
      Properties props = new Properties();
      props.put("tableName", dispHistoryTable);
      // Limits the history rows read to the object type being converted, so content and folder
      // passes over the same table do not overlap.
      props.put("dObjectType", ((isFolder)?"folder":"record"));
      dispHistory.copy(env.m_workspace.createResultSet("QdispHistory.Upgrade",new PropParameters(props)));
      
      // if column dIsMigrated is not available, add it
      int index = dispHistory.getFieldInfoIndex("dIsMigrated");
      // Set when the flag column had to be created, because the rows just read then have no flag
      // value to check.
      boolean isInitialAttempt = false;
      if (index == -1)
      {
         // create the column dIsMigrated in order to 
         // keep track during upgrade process
         FieldInfo fi = new FieldInfo();
         fi.m_type = 1;
         fi.m_name = "dIsMigrated";
         FieldInfo[] addCols = new FieldInfo[1];
         addCols[0] = fi;
         // The column is added to the history table itself so later runs can read the per-row flag
         // and skip finished rows.
         env.m_workspace.alterTable(dispHistoryTable, addCols, null, null);
         
         isInitialAttempt = true;
      }
      for (dispHistory.first(); dispHistory.isRowPresent();dispHistory.next())
      {
         // On a resumed run, rows already flagged as migrated are skipped; a missing value counts
         // as not migrated.
         if (!isInitialAttempt)
         {
            boolean isMigrated = StringUtils.convertToBool(dispHistory.getStringValueByName("dIsMigrated"), false);
            
            if (isMigrated)
            {
               // This row has been migrated already
               continue;
            }
         }
         String actionState = dispHistory.getStringValueByName("dActionState");
         String dispID = dispHistory.getStringValueByName("dDispositionID");
         String objType = ((isFolder)?"folder":"record");
         String objID = dispHistory.getStringValueByName("dObjectID");
         String dID = dispHistory.getStringValueByName("dID");
         // Any action state other than "C" or "A" is treated as pending below.
         boolean isComplete = actionState.equals("C");
         boolean isApproved = actionState.equals("A");
         
         // Query the appropriate tableName table
         // for the metadata fields needed
         // for internal content (Not external content server)
         //    dID and dRevisionID as the keys
         // for external content
         //    dID for external
         // for folders
         //    dFolderID and dDepth
 
         // General search fields 
         props = new Properties();
         props.put("tableName", tableName);
         // Folders are looked up by the object ID; documents and external items by dID.
         props.put(((isFolder)?"dFolderID":"dID"), ((isFolder)?objID:dID));

         // External queries receive the source name and source table name so they can address that
         // source's tables.
         if (sourceName != null)
         {
            props.put("srcTableName", srcTableName);
            props.put("sourceName", sourceName);
         }         
         ResultSet info = env.m_workspace.createResultSet(infoQuery, new PropParameters(props));
         // Rows with no matching item are skipped without being flagged, so they are looked up
         // again on a rerun.
         if (info == null || info.isEmpty())
         {
            // Oops, can't find tablename info for this disposition
            continue;
         }
         info.first();
         // The extra keys read from the item are left in props for the update and insert queries
         // that follow.
         if (isInternalContent)
         {
            props.put("dRevisionID", info.getStringValueByName("dRevisionID"));
         }
         else if (isFolder)
         {
            props.put("dParentID", info.getStringValueByName("dParentID"));
            props.put("dDepth", info.getStringValueByName("dDepth"));
         }
        
         String destroyDate = info.getStringValueByName("xRecordDestroyDate");
         // An empty or missing destroy date means the item still exists; only existing items get a
         // new process state.
         boolean isDestroyed = (destroyDate!=null && destroyDate.length()!=0);
         
         if (!isComplete && !isApproved)
         {
            // A pending, undestroyed item is given a random segment ID and process state "O";
            // destroyed items only have their history row flagged.
            if (!isDestroyed)
            {
               // This is a pending disposition
               props.put("dRmaProcessState", "O");
               props.put("dLastModifiedDate", LocaleUtils.formatODBC(new Date()));
               
               if (sourceName != null)
               {
                  props.put("srcTableName", srcTableName);
                  props.put("sourceName", sourceName);
               }
               // Both updates below receive the same parameters, including this segment ID.
               props.put("dRmaSegmentID",RecordsProcessingUtils.getRandomRmaSegmentID());
               PropParameters propParams = new PropParameters(props);
               
               // Assign a new segment id and set the process state
               env.m_workspace.execute(segmentQuery, propParams);
               env.m_workspace.execute(procStateQuery, propParams);
            } 
            // The flag parameters identify the history row by disposition ID, object type, object
            // ID and dID.
            Properties uProps = new Properties();
            uProps.put("tableName", dispHistoryTable);
            uProps.put("dDispositionID", dispID);
            uProps.put("dObjectType", objType);
            uProps.put("dObjectID", objID);
            uProps.put("dID", dID);
            // pending
            uProps.put("dIsMigrated", "1");
            // Set the migrated value in the dispositions history to true
            env.m_workspace.execute("UdispositionsHistoryMigrated.Upgrade", new PropParameters(uProps));
         }
         else
         {
            // This props object is going to be passed to the retention steps insert query
            // It is only adding missing metadata from disposition history
            props.put("dDispositionID", dispID);
            // For completed or approved history rows the props built for the lookup are extended
            // into a full retention step row.
            props.put("dPreviousID", dispHistory.getStringValueByName("dPreviousID"));
 
            String action = dispHistory.getStringValueByName("dDispAction");
            // Destroy becomes the delete-all-revisions action; for example "wwRmaTransfer" becomes
            // "wwRmaTransferApp", and any other action is kept unchanged.
            if (action.equals("wwRmaDestroy"))
            {
               action = "wwRmaDeleteAllRevisions";
            }
            else if ( action.equals("wwRmaTransfer") ||
                 action.equals("wwRmaAccession") ||
                 action.equals("wwRmaMove") ||
                 action.equals("wwRmaArchive") )
            {
               //Complete or approved disposition with App appended 
               action += "App";
            }

            props.put("dDispAction", action);
            // Folders store the object name as folder name; documents store it as title and use
            // the object ID as dDocName.
            props.put(((isFolder)?"dFolderName":"dDocTitle"), dispHistory.getStringValueByName("dObjectName"));
            if (!isFolder)
            {
               props.put("dDocName", objID);
            }
            props.put("dDocAuthor", dispHistory.getStringValueByName("dDocAuthor"));
            props.put("dIsActionPending", dispHistory.getStringValueByName("dIsActionPending"));
            props.put("dIsPrevStepPending", dispHistory.getStringValueByName("dIsPreviousActionPending"));
            props.put("dDueDate", dispHistory.getStringValueByName("dDueDate"));               
            String approvedDate = dispHistory.getStringValueByName("dApprovedDate");   
            String completeDate = dispHistory.getStringValueByName("dCompleteDate");
            // Example: an empty approved date with complete date "X" stores "X" as the approved
            // date; a non-empty approved date is kept.
            if ((approvedDate.length() == 0) && (completeDate.length()> 0))
            {
               approvedDate = completeDate;
            }
            props.put("dApprovedDate", approvedDate);            

            // Completion date from the dispositions history table
            props.put("dCompleteDate", completeDate);
            
            props.put("dIsDirectDisp", dispHistory.getStringValueByName("dIsDirectDisp"));
            props.put("dDerivedDispFolderID", dispHistory.getStringValueByName("dDerivedDispFolderID"));
            // Approved rows keep state "A"; completed rows get "C".
            props.put("dActionState", ((isApproved)?"A":"C"));
                       
            // The following objects' metadata can be obtained from Dispositions table
            // using the dispositionID as the key
            
            PropParameters params = new PropParameters(props);
           
            // The disposition definition supplies order, reviewer, folder and category values that
            // the history row does not hold.
            ResultSet dispInfo = env.m_workspace.createResultSet("QdispInfo", params);
        
            // When the disposition definition is gone the row is skipped and left unflagged.
            if (dispInfo == null || dispInfo.isEmpty())
            {
               // Disposition not found
               continue;
            }
            dispInfo.first();            
            props.put("dDispOrder", dispInfo.getStringValueByName("dDispOrder"));
            props.put("dDispReviewer", dispInfo.getStringValueByName("dDispReviewer"));
            if (!isFolder)
            {
               String folderID = dispInfo.getStringValueByName("dFolderID");
               props.put("dFolderID", folderID);
               // The folder count is derived from the folder list stored on the disposition.
               int numFolders = RmaUpgradeHandler.rmaGetNumberOfFolders(folderID);
               props.put("dNumFolders", (numFolders + ""));
            }
            props.put("dIsAutoApproved", dispInfo.getStringValueByName("dIsAutoApproved"));
            props.put("dCategoryID", dispInfo.getStringValueByName("dCategoryID"));   
            // Set unknown batchID and batchAction
            props.put("dBatchID", "idcnull");
            // Both batch fields are set to "idcnull" for every converted step.
            props.put("dBatchAction", "idcnull");
            
            // Insert the retention step
            env.m_workspace.execute(insertQuery,new PropParameters(props));
            
            // Unlike the pending branch, these flag parameters carry no dIsMigrated value, so the
            // named query alone decides what is written.
            Properties uProps = new Properties();
            uProps.put("tableName", dispHistoryTable);
            uProps.put("dDispositionID", dispID);
            uProps.put("dObjectType", objType);
            uProps.put("dObjectID", objID);
            uProps.put("dID", dID);
           
            // Set the migrated value in the dispositions history to true
            env.m_workspace.execute("UdispositionsHistoryMigrated.Upgrade", new PropParameters(uProps));
         }
      }            
   }
   
   /**
    * @param env the MigrationEnvironment that contains our workspace
    * @param tableName the table we need to create
    */
   protected static void rmaDoCreateRetentionStepsTableForExternalUpgrade(MigrationEnvironment env, String tableName)
                      throws DataException, ServiceException
   {
      // Creates the retention steps table from the external items definition.
      String createExternalCSTableName = tableName;
      // The column layout comes from the shared ExtItemsRS table definition.
      DataResultSet externalItemsCS  = (DataResultSet)SharedObjects.getTable("ExternalRetentionManager.ExtItemsRS");
      RecordsProcessingUtils.setupAndCreateTable(env.m_workspace, createExternalCSTableName, externalItemsCS, null);
   }
   
   /**
    * Adds one column of the given type when the table lacks it, matching names case-insensitively,
    * so repeated calls are harmless.
    */
   protected static void rmaDoAddExternalColumn(MigrationEnvironment env, String tableName, String fieldName, int fieldType) 
   throws DataException
   {
      FieldInfo[] fieldInfo = env.m_workspace.getColumnList(tableName);

      boolean fieldExists = false;
      for (int i = 0; i < fieldInfo.length; ++i )
      {
         // Column entries with a null name are ignored during the search.
         if ( fieldInfo[i].m_name != null && fieldInfo[i].m_name.equalsIgnoreCase(fieldName) )
         {
            fieldExists = true;
            break;
         }
      }
      
      if ( false == fieldExists )
      {
         FieldInfo fi = new FieldInfo();
         fi.m_type = fieldType; 
         fi.m_name = fieldName; 
         FieldInfo[] addCols = new FieldInfo[1];
         addCols[0] = fi;
         env.m_workspace.alterTable(tableName, addCols, null, null);
      }
   }

   /**
    * Drops dVirtualInstanceID from ExtItems, but only when the physical flag is set in the
    * environment.
    */
   public static void performPhysicalFieldsDroppedUpgrade(MigrateItem item) throws DataException
   {
      MigrationEnvironment env = item.m_environment;
      boolean isPhysicalInstalled = SharedObjects.getEnvValueAsBoolean("IsPhysicalContentManagerInstalled", false);
      
      if ( isPhysicalInstalled )
      {
         RmaUpgradeHandler.rmaDoDropExternalColumn(env, "ExtItems", "dVirtualInstanceID");
      }
   }
   
   /**
    * Removes a column when present; absent columns leave the table unchanged.
    */
   private static void rmaDoDropExternalColumn(MigrationEnvironment env, String tableName, String fieldName) throws DataException
   {
      FieldInfo[] fieldInfo = env.m_workspace.getColumnList(tableName);

      boolean fieldExists = false;
      for (int i = 0; i < fieldInfo.length; ++i )
      {
         if ( fieldInfo[i].m_name != null && fieldInfo[i].m_name.equalsIgnoreCase(fieldName) )
         {
            fieldExists = true;
            break;
         }
      }
      
      if ( fieldExists )
      {
         // The table's current primary keys are passed to alterTable along with the column to
         // drop.
         String[] pKeys = env.m_workspace.getPrimaryKeys(tableName);
         String[] dropCols = new String[1];
         dropCols[0] = fieldName;
         env.m_workspace.alterTable(tableName, null, dropCols, pKeys);
      }
   }

   /**
    * Prepares the environment for the upgrade steps: registers both query definition tables with
    * the workspace, loads the ExternalSource table and sets the physical flag that the other
    * methods read.
    */
   public static void prepareDispositions(MigrateItem item) throws DataException, ServiceException
   {
      MigrationEnvironment env = item.m_environment;
      
      // add new queries from the template file
      DataResultSet rmQueries  = (DataResultSet)SharedObjects.getTable("NorraNo_Queries");
      // The named queries executed elsewhere in this class are run through this workspace.
      env.m_workspace.addQueryDefs(rmQueries);

      // add the second set of queries
      DataResultSet rmQueries2  = (DataResultSet)SharedObjects.getTable("NorraNo_Queries2");
      env.m_workspace.addQueryDefs(rmQueries2);

      ComponentListEditor sourceComponents = env.m_sourceComponents;

      // When the component name is not unique in the source component list, the external source
      // definitions are read from the source installation.
      if (sourceComponents.isComponentNameUnique("ExternalHelper") == false)
      {
         DataBinder binder = null;
         String sourceZendatraDir = env.m_sourceZendatraDir;
         sourceZendatraDir = FileUtils.directorySlashes(sourceZendatraDir);
         // The path is built from the source directory after directorySlashes normalizes it.
         String sourceExtCfgDir = sourceZendatraDir + "data/externalretentionmanager/config";
         
         binder = new DataBinder();
         ResourceUtils.serializeDataBinder(sourceExtCfgDir, "external.hda", binder, false, false);
         // The stored table is what the upgrade methods iterate to find external source tables.
         SharedObjects.putTable("ExternalSource", (DataResultSet)binder.getResultSet("ExternalSource"));         
      }
      
      // If PhysicalContentManager is installed, then make a note in SharedObjects
      if (sourceComponents.isComponentNameUnique("PhysicalContentManager") == false)
      {
         // Stored as "1"; the other methods read it with getEnvValueAsBoolean and default to false
         // when it was never set.
         SharedObjects.putEnvironmentValue("IsPhysicalContentManagerInstalled", "1");
      }
   }
   
   /**
    * Renames three charge fields in the CBC_ENVIRONMENT table of the chargeback custom environment
    * file and writes the file back.
    */
   public static void updateChargebackConfigItems(MigrateItem item) 
   throws DataException, ServiceException
   {
      MigrationEnvironment env = item.m_environment;
      ComponentListEditor sourceComponents = env.m_sourceComponents;

      // Looking to see if we need to move any ProcessXXXCharges values to EnableXXXCharges, 
      // if the PhysicalContentManager exists then we do.
      if (sourceComponents.isComponentNameUnique("PhysicalContentManager") == true)
      {         
         // Returning here leaves the chargeback file unchanged when the component name is unique.
         return;
      }

      DataBinder binder = null;
      // Despite the local name, the path is built from the target directory.
      String sourceZendatraDir = env.m_targetZendatraDir;
      sourceZendatraDir = FileUtils.directorySlashes(sourceZendatraDir);
      String sourceChargeBacksCfgDir = sourceZendatraDir + "data/chargebacks/config";
      
      binder = new DataBinder();
      // The returned flag is used to skip the rewrite when no file was read.
      boolean fileExists = ResourceUtils.serializeDataBinder(
          sourceChargeBacksCfgDir, "custom_environment.hda", binder, false, false); 
      
      if (fileExists)
      {
         DataResultSet drset = (DataResultSet)binder.getResultSet("CBC_ENVIRONMENT");
         
         // Only a present table with a current row is rewritten.
         if (drset != null && drset.isRowPresent())
         {
            // Renaming replaces the old column names, so a rerun finds nothing to rename.
            drset.renameField("ProcessCreationCharges", "EnableCreationCharges");
            drset.renameField("ProcessDestructionCharges", "EnableDestructionCharges");
            drset.renameField("ProcessReservationCharges", "EnableReservationCharges");
            
            binder.addResultSet("CBC_ENVIRONMENT", drset);
            
            // Writes the binder back over the same file it was read from.
            ResourceUtils.serializeDataBinder(
                sourceChargeBacksCfgDir, "custom_environment.hda", binder, true, true); 
         }         
      }
   }
   
   /**
    * Defines the three restriction checkbox fields and creates or updates each of them in document
    * metadata.
    */
   public static void rmaUpgradeEditPropertyDocMetaFields(Workspace workspace, IdcExtendedLoader extendedLoader) throws DataException, ServiceException
   {
      // The three property sets are identical except for dName and dCaption.
      IdcProperties xIsRevisionableProp = new IdcProperties();
      xIsRevisionableProp.put("dsdComponentName", "UniversalRecordsManager");
      xIsRevisionableProp.put("dsdVersion", "11.1.1.2.0 06/10/08");
      xIsRevisionableProp.put("dName", "xIsRevisionable");
      xIsRevisionableProp.put("dCaption", "wwxIsRevisionable");
      xIsRevisionableProp.put("dType", "Checkbox");
      xIsRevisionableProp.put("dIsRequired", "0");
      xIsRevisionableProp.put("dIsEnabled", "1");
      xIsRevisionableProp.put("dIsSearchable", "1");
      xIsRevisionableProp.put("dIsOptionList", "1");
      xIsRevisionableProp.put("dDefaultValue", "");
      xIsRevisionableProp.put("dOptionListKey", "view://YesNoList");
      xIsRevisionableProp.put("dOptionListType", "strict");
      xIsRevisionableProp.put("dHides", "");
      xIsRevisionableProp.put("dRequires", "");
      xIsRevisionableProp.put("dsdIsSchema", "0");
      xIsRevisionableProp.put("dsdCheckFlag", "null");
      xIsRevisionableProp.put("dsdDisableOnUninstall", "1");
      xIsRevisionableProp.put("dOrder", "1001");
      xIsRevisionableProp.put("dIsPlaceholderField", "0");
      
      
      IdcProperties xIsDeletableProp = new IdcProperties();
      xIsDeletableProp.put("dsdComponentName", "UniversalRecordsManager");
      xIsDeletableProp.put("dsdVersion", "11.1.1.2.0 06/10/08");
      xIsDeletableProp.put("dName", "xIsDeletable");
      xIsDeletableProp.put("dCaption", "wwxIsDeletable");
      xIsDeletableProp.put("dType", "Checkbox");
      xIsDeletableProp.put("dIsRequired", "0");
      xIsDeletableProp.put("dIsEnabled", "1");
      xIsDeletableProp.put("dIsSearchable", "1");
      xIsDeletableProp.put("dIsOptionList", "1");
      xIsDeletableProp.put("dDefaultValue", "");
      xIsDeletableProp.put("dOptionListKey", "view://YesNoList");
      xIsDeletableProp.put("dOptionListType", "strict");
      xIsDeletableProp.put("dHides", "");
      xIsDeletableProp.put("dRequires", "");
      xIsDeletableProp.put("dsdIsSchema", "0");
      xIsDeletableProp.put("dsdCheckFlag", "null");
      xIsDeletableProp.put("dsdDisableOnUninstall", "1");
      xIsDeletableProp.put("dOrder", "1001");
      xIsDeletableProp.put("dIsPlaceholderField", "0");
      
      
      IdcProperties xIsEditableProp = new IdcProperties();
      xIsEditableProp.put("dsdComponentName", "UniversalRecordsManager");
      xIsEditableProp.put("dsdVersion", "11.1.1.2.0 06/10/08");
      xIsEditableProp.put("dName", "xIsEditable");
      xIsEditableProp.put("dCaption", "wwxIsEditable");
      xIsEditableProp.put("dType", "Checkbox");
      xIsEditableProp.put("dIsRequired", "0");
      xIsEditableProp.put("dIsEnabled", "1");
      xIsEditableProp.put("dIsSearchable", "1");
      xIsEditableProp.put("dIsOptionList", "1");
      xIsEditableProp.put("dDefaultValue", "");
      xIsEditableProp.put("dOptionListKey", "view://YesNoList");
      xIsEditableProp.put("dOptionListType", "strict");
      xIsEditableProp.put("dHides", "");
      xIsEditableProp.put("dRequires", "");
      xIsEditableProp.put("dsdIsSchema", "0");
      xIsEditableProp.put("dsdCheckFlag", "null");
      xIsEditableProp.put("dsdDisableOnUninstall", "1");
      xIsEditableProp.put("dOrder", "1001");
      xIsEditableProp.put("dIsPlaceholderField", "0");

      
      // Each field is handled by its own call, so a failure on one stops the later fields.
      RmaUpgradeHandler.rmaUpdateDocMetaColumn(xIsRevisionableProp, workspace, extendedLoader);
      
      RmaUpgradeHandler.rmaUpdateDocMetaColumn(xIsDeletableProp, workspace, extendedLoader);
      
      RmaUpgradeHandler.rmaUpdateDocMetaColumn(xIsEditableProp, workspace, extendedLoader);
   }
   
   /**
    * Converts a field definition into the argument list of MetaFieldUtils.updateMetaData, filling
    * defaults for missing values.
    */
   public static void rmaUpdateDocMetaColumn(IdcProperties idcProp, Workspace workspace, IdcExtendedLoader extendedLoader) throws DataException, ServiceException
   {
      String name = idcProp.get("dName");
      String caption = idcProp.get("dCaption");
      String type = idcProp.get("dType");
      // Checkbox fields are stored with the Text type.
      if ( type.equalsIgnoreCase("Checkbox") )
      {
         type = "Text";
      }
      
      String isRequired = idcProp.get("dIsRequired");
      String isEnabled = idcProp.get("dIsEnabled");
      String isSearchable = idcProp.get("dIsSearchable");
      String isOptionList = idcProp.get("dIsOptionList");
      String defaultValue = idcProp.get("dDefaultValue");
      String optionListKey = idcProp.get("dOptionListKey");
      String optionListType = idcProp.get("dOptionListType");
      String order = idcProp.get("dOrder");
      String dDecimalScale = idcProp.get("dDecimalScale");
      
      // A missing decimal scale becomes an empty string.
      if ( dDecimalScale == null ) {
	  dDecimalScale = "";
      }

      // A missing or empty option-list flag becomes "0", so the field is not an option list.
      if (isOptionList == null || isOptionList.equals("")) {
	  isOptionList = "0";
      }
      
      // A missing or empty order becomes "10000"; the fields defined in this class all supply
      // 1001.
      if (order == null || order.equals("")) {
	  order = "10000";
      }

      MetaFieldUtils.updateMetaData(workspace,
				    extendedLoader,
                                    name,
				    caption,
				    type,
				    isRequired,
				    isEnabled,
				    isSearchable,
				    isOptionList,
				    defaultValue,
				    optionListKey,
				    optionListType,
				    dDecimalScale,
				    order,
				    true);
   }
   

   
   /**
    * Converts an old agent source file and optional custom field map into a single new
    * configuration file, then deletes the old files.
    */
   public static void upgradeCSAdapter(MigrateItem item) throws DataException, ServiceException 
   {
      MigrationEnvironment env = item.m_environment;
      
      // The path is joined without slash normalization, so the target directory is expected to end
      // with a separator.
      String sourceFilePath = env.m_targetZendatraDir + "data/urmagent/config/source.hda";
      File sourceFile = new File(sourceFilePath);
      if ( !sourceFile.exists() )
      {
         // Nothing to upgrade.
         return;
      }
      
      // Reads the old source settings from the file whose existence was just checked.
      DataBinder oldSourceBinder = ResourceUtils.readDataBinderFromPath(sourceFilePath);
      
      String sourceName = oldSourceBinder.get("sourceName");
      String sourceDisplayName = oldSourceBinder.get("sourceDisplayName");
      String sourceTableName = oldSourceBinder.get("sourceTableName");
      String providerName = oldSourceBinder.get("providerName");
 
      // An empty or missing display name falls back to the source name.
      if ( sourceDisplayName == null || sourceDisplayName.length() == 0 )
      {
         sourceDisplayName = sourceName;
      }
      
      if ( sourceTableName == null || sourceTableName.length() == 0 )
      {
         // Fall back to the source name as the table name.
         sourceTableName = sourceName;
      }
      
      DataResultSet oldCustomMapSet = null;
      String customFilePath = env.m_targetZendatraDir + "data/urmagent/config/custom_fields.hda";
      DataBinder customBinder = ResourceUtils.readDataBinderFromPath(customFilePath);
      // A null binder leaves no custom field map, so the new file gets no field map table.
      if ( customBinder != null )
      {
         oldCustomMapSet = (DataResultSet)(customBinder.getResultSet("CustomFieldMap"));
      }

      DataBinder sourceBinder = new DataBinder();
      // All four setup flags are written as "1", marking the converted source as already
      // registered and set up.
      sourceBinder.putLocal("uaIsSourceRegistered", "1");
      sourceBinder.putLocal("uaIsFeaturesEnabled", "1");
      sourceBinder.putLocal("uaIsRetentionDifferencesResolved", "1");
      sourceBinder.putLocal("uaIsInitialTasksRun", "1");
      sourceBinder.putLocal("uaSourceName", sourceName);
      sourceBinder.putLocal("uaSourceDisplayName", sourceDisplayName);
      sourceBinder.putLocal("uaSourceTableName", sourceTableName);
      sourceBinder.putLocal("uaProviderName", providerName);
      if ( oldCustomMapSet != null )
      {
         // First convert the field map table to be the new format.
         String[] customFields = {"uaInternalName", "uaExternalName"};
         // The new table has two columns, one internal and one external field name per row.
         DataResultSet customMapSet = new DataResultSet(customFields);
         for ( oldCustomMapSet.first(); oldCustomMapSet.isRowPresent(); oldCustomMapSet.next() )
         {
            String internalField = ResultSetUtils.getValue(oldCustomMapSet, "internalField");
            String externalField = ResultSetUtils.getValue(oldCustomMapSet, "externalField");
            // External names gain an "x" prefix when missing; for example "Author" becomes
            // "xAuthor", while "xAuthor" is kept as is.
            if ( !externalField.startsWith("x") )
            {
               externalField = "x" + externalField;
            }
            Vector customRow = new Vector();
            customRow.addElement(internalField);
            customRow.addElement(externalField);
            customMapSet.addRow(customRow);
         }
         // The converted table is stored under a different name than the one it was read from.
         sourceBinder.addResultSet("CustomFieldsMap", customMapSet);
      }
      
      String configDir = env.m_targetZendatraDir + "data/urmagent/config/";
      // The new file is written before the old ones are deleted, so an exception here keeps the
      // original files.
      ResourceUtils.serializeDataBinder(configDir, "urmagent_config.hda", sourceBinder, true, false);
      // The delete result is not checked.
      sourceFile.delete();
      
      // Delete the custom file now that its fields have been converted.
      File customFile = new File(customFilePath);
      // The custom file is removed only after its map has been copied into the new file.
      if ( customFile.exists() )
      {
         customFile.delete();
      }
   }
   
   
   
   /**
    * Counts the non-blank entries in a folder ID list; null or empty input returns 0.
    */
   public static int rmaGetNumberOfFolders(String xFolderID)
   {
      int numFolders = 0;
      if ( xFolderID != null && xFolderID.length() > 0 )
      {
         // The list is parsed by StringUtils.parseArrayEx with the separator and escape characters
         // shown.
         Vector folderArray=StringUtils.parseArrayEx(xFolderID,',','^',true);

         for ( int i=0; i < folderArray.size(); ++i )
         {
            String folderName = (String)folderArray.get(i);
            if ( folderName != null ) 
            {
               folderName = folderName.trim();
               if (folderName.length() > 0) 
               {
                  // Example: entries "A", " " and "B" give 2, since the blank entry is empty after
                  // trimming.
                  numFolders++;
               }
            }
        }
      }
      return numFolders;
   }
   
   /**
    * Returns a fixed release-description string and ignores its argument.
    */
   public static Object idcVersionInfo(Object v)
   {
       final String idcVersionInfo = 
                "releaseInfo=7.3.5.185,"
          + "relengDate=2013-07-11 17:07:21Z,"
          + "releaseRevision=$Rev: 106801 $";
      return idcVersionInfo;
   }
}
