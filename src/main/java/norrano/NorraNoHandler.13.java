package norrano;

import commonutils.cache.CacheHandler;
import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.PropParameters;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.resource.ResourceUtils;
import zendatra.server.DirectoryLocator;
import zendatra.server.ServiceHandler;
import zendatra.shared.SharedObjects;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * Service actions that gather records-management series, categories and folders into index result
 * sets, and that import them along with periods and triggers. Each import runs an EDIT_ or CREATE_
 * service depending on whether the item already exists.
 */
public class NorraNoHandler extends ServiceHandler
{
  /**
   * Each pair holds a query name and the ID column it is keyed on, as passed to
   * CacheHandler.getCachedQuery.
   */
  static public String[] m_folderMetaQuery = {"QfolderMeta", "dFolderID"};
  static public String[] m_folderChildrenQuery = {"QchildFoldersMeta", "dFolderID"};
  static public String[] m_catMetaQuery = {"QcatMeta", "dCategoryID"};
  static public String[] m_catChildrenQuery = {"QcategoryFoldersMeta", "dCategoryID"};

  static public String[] m_seriesQuery = {"Qseries", "dSeriesID"};
  static public String[] m_childSeriesQuery = {"QchildSeries", "dSeriesID"};
  static public String[] m_seriesCategoriesQuery = {"QseriesCategoriesMeta", "dSeriesID"};

  // ----------------------------------------------------------
  public void addSingle(String strType, String strID, DataResultSet index)
    throws ServiceException, DataException
  {
    // Only the first row of the item's cached metadata is added, to SERIES, CATEGORIES or FOLDERS
    // in index. An unknown type or a missing row adds nothing.
    DataResultSet rsSeries = null;
    DataResultSet rsCategories = null;
    DataResultSet rsFolders = null;

    DataResultSet drs;

    if(strType.equalsIgnoreCase("series"))
    {
      drs = CacheHandler.getCachedQuery(strID, m_seriesQuery, m_workspace, m_binder);

      if(drs != null && drs.first())
      {
        rsSeries = rmaGetOrCreateResultSet(index, "SERIES", drs);
        rsSeries.addRow(drs.getCurrentRowValues());
      }
    }

    if(strType.equalsIgnoreCase("category"))
    {
      drs = CacheHandler.getCachedQuery(strID, m_catMetaQuery, m_workspace, m_binder);
      addDispositionsToCategoryResultSet(drs);

      if(drs != null && drs.first())
      {
        rsCategories = rmaGetOrCreateResultSet(index, "CATEGORIES", drs);
        rsCategories.addRow(drs.getCurrentRowValues());
      }
    }

    if(strType.equalsIgnoreCase("folder"))
    {
      drs = CacheHandler.getCachedQuery(strID, m_folderMetaQuery, m_workspace, m_binder);

      if(drs != null && drs.first())
      {
        rsFolders = rmaGetOrCreateResultSet(index, "FOLDERS", drs);
        rsFolders.addRow(drs.getCurrentRowValues());
      }
    }
  }

  // ----------------------------------------------------------
  public void addChildren(String strType, String strID, DataResultSet index)
    throws ServiceException, DataException
  {
    // Depth-first walk: each child row is appended to its index set, then that child's own
    // children are added before the next sibling. Series descend into child series, then into
    // their categories, and from there into folders. The walk assumes the parent links form a
    // tree; a cycle would recurse without end.
    DataResultSet rsSeries = null;
    DataResultSet rsCategories = null;
    DataResultSet rsFolders = null;

    DataResultSet drs;

    if(strType.equalsIgnoreCase("series"))
    {
      // Children of series
      drs = CacheHandler.getCachedQuery(strID, m_childSeriesQuery, m_workspace, m_binder);

      if(drs != null && drs.first())
      {
        rsSeries = rmaGetOrCreateResultSet(index, "SERIES", drs);

        do
        {
          rsSeries.addRow(drs.getCurrentRowValues());
          addChildren("series", ResultSetUtils.getValue(drs, "dSeriesID"), index);
        } 
        while(drs.next());
      }      

      // Categories of series
      drs = CacheHandler.getCachedQuery(strID, m_seriesCategoriesQuery, m_workspace, m_binder);
      // Dispositions are merged into the category rows before the rows are copied into the index.
      addDispositionsToCategoryResultSet(drs);
      
      if(drs != null && drs.first())
      {
        rsCategories = rmaGetOrCreateResultSet(index, "CATEGORIES", drs);
        
        do
        {
          rsCategories.addRow(drs.getCurrentRowValues());
          addChildren("category", ResultSetUtils.getValue(drs, "dCategoryID"), index);
        } 
        while(drs.next());
      }
    }

    if(strType.equalsIgnoreCase("category"))
    {
      // Folders of Category
      drs = CacheHandler.getCachedQuery(strID, m_catChildrenQuery, m_workspace, m_binder);
      
      if(drs != null && drs.first())
      {
        rsCategories = rmaGetOrCreateResultSet(index, "FOLDERS", drs);
        
        do
        {
          rsCategories.addRow(drs.getCurrentRowValues());
          addChildren("folder", ResultSetUtils.getValue(drs, "dFolderID"), index);
        } 
        while(drs.next());
      }
    }

    if(strType.equalsIgnoreCase("folder"))
    {      
      // Folders of Folder
      drs = CacheHandler.getCachedQuery(strID, m_folderChildrenQuery, m_workspace, m_binder);

      if(drs != null && drs.first())
      {
        rsFolders = rmaGetOrCreateResultSet(index, "FOLDERS", drs);
        do
        {
          rsFolders.addRow(drs.getCurrentRowValues());
          addChildren("folder", ResultSetUtils.getValue(drs, "dFolderID"), index);
        }
        while(drs.next());
      }
    }
  }

  // -------------------------------------------------------------
  public void importSeries(ResultSet rs) throws ServiceException, DataException
  {
    // If no result set or the result set is empty, return immediately
    if(rs == null || rs.isEmpty())
    {
      return;
    }

    // Each import loop starts at the current row and relies on the caller having positioned rs on
    // the first row.
    do
    {
      DataBinder binder = new DataBinder();
      binder.setLocalData(RecordsProcessingUtils.getProperties(rs));

      String strID = ResultSetUtils.getValue(rs, "dSeriesID");
      if(strID.equals("0"))
      {
        // continue inside a do-while jumps to the rs.next() test, so a row with dSeriesID "0" is
        // skipped and the loop still advances.
        continue;
      }

      ResultSet rsSeries = CacheHandler.getCachedQuery(strID, m_seriesQuery, m_workspace, m_binder);

      String strService = null;
      if(rsSeries != null && rsSeries.first())
      {
        strService = "EDIT_SERIES";
      }
      else
      {
        strService = "CREATE_SERIES";
      }

      RecordsProcessingUtils.executeService(m_service, strService, binder);

      rmaRemoveCachedQueryEntryEx(strID, m_seriesQuery);
    }
    while(rs.next());
  }

  // -------------------------------------------------------------
  public void importCategories(ResultSet rs) throws ServiceException, DataException
  {
    // If no result set or the result set is empty, return immediately
    if(rs == null || rs.isEmpty())
    {
      return;
    }

    do
    {
      DataBinder binder = new DataBinder();
      Properties props = RecordsProcessingUtils.getProperties(rs);
      RecordsProcessingUtils.setDefaults(props, SharedObjects.getTable("ArchiveCategoryDefault"));

      binder.setLocalData(props);

      String strID = ResultSetUtils.getValue(rs, "dCategoryID");

      // A cached hit means the category exists, and it is edited in two calls, metadata then vital
      // metadata. A miss creates it. The entry is dropped afterwards so later lookups see the
      // saved category.
      ResultSet rsCategory = CacheHandler.getCachedQuery(strID, m_catMetaQuery, m_workspace, m_binder);

      String strService = null;
      if(rsCategory != null && rsCategory.first())
      {
        // The clone is taken before EDIT_CATEGORY runs, so EDIT_CATEGORY_VITAL gets its own
        // properties built from the same imported values.
        DataBinder vital = new DataBinder((Properties)(props.clone()));

        // -- edit the metadata
        strService = "EDIT_CATEGORY";
        RecordsProcessingUtils.executeService(m_service, strService, binder);

        // -- edit the vital metadata
        strService = "EDIT_CATEGORY_VITAL";
        RecordsProcessingUtils.executeService(m_service, strService, vital);
      }
      else
      {
        strService = "CREATE_CATEGORY";
        RecordsProcessingUtils.executeService(m_service, strService, binder);
      }

      rmaRemoveCachedQueryEntryEx(strID, m_catMetaQuery);
    }
    while(rs.next());
  }

  // -------------------------------------------------------------
  public void importFolders(ResultSet rs) throws ServiceException, DataException
  {
    // If no result set or the result set is empty, return immediately
    if(rs == null || rs.isEmpty())
    {
      return;
    }

    do
    {
      DataBinder binder = new DataBinder();
      Properties props = RecordsProcessingUtils.getProperties(rs);
      RecordsProcessingUtils.setDefaults(props, SharedObjects.getTable("ArchiveFolderDefault"));

      binder.setLocalData(props);

      final String folderId = ResultSetUtils.getValue(rs, "dFolderID");
      // This lookup runs before the service and its result is kept. After the cache entry is
      // dropped below, the map refresh can still walk the folder rows as they were before the
      // import.
      ResultSet rsFolder = CacheHandler.getCachedQuery(folderId, m_folderMetaQuery, m_workspace, m_binder);

      String strService = null;
      if(rsFolder != null && rsFolder.first())
      {
        // The clone is taken before EDIT_FOLDER runs, so EDIT_FOLDER_VITAL gets its own properties
        // built from the same imported values.
        DataBinder vital = new DataBinder((Properties)(props.clone()));

        // -- edit the metadata
        strService = "EDIT_FOLDER";
        RecordsProcessingUtils.executeService(m_service, strService, binder);

        // -- edit the vital metadata
        strService = "EDIT_FOLDER_VITAL";
        RecordsProcessingUtils.executeService(m_service, strService, vital);
      }
      else
      {
        strService = "CREATE_FOLDER";
        RecordsProcessingUtils.executeService(m_service, strService, binder);
      }

      // Dropping the cache entry after the service makes the next lookup for this ID read the
      // saved folder rather than the old row.
      rmaRemoveCachedQueryEntryEx(ResultSetUtils.getValue(rs, "dFolderID"), m_folderMetaQuery);

      // Refresh the folders records map for the imported folder and for each
      // folder row of its previously cached metadata.
      updateRecordsFoldersMap(folderId);
      if(rsFolder != null && !rsFolder.isEmpty())
      {
        rsFolder.first();
        while(rsFolder.isRowPresent())
        {
          final String fId = ResultSetUtils.getValue(rsFolder, "dFolderID");
          updateRecordsFoldersMap(fId);
          rsFolder.next();
        }
      }
    } 
    while(rs.next());
  }

  // -------------------------------------------------------------
  protected void updateRecordsFoldersMap(final String folderId)
    throws ServiceException, DataException
  {
    // Rebuilds the folders records map for one folder: delete its entries, insert its released
    // revisions, then insert its external records. One props object backs args for every
    // statement. dFolderID stays set throughout, and each insert sets all of dID, dRevClassID,
    // dDocName and dSource, so nothing carries over from an earlier row.
    final Properties props = new Properties();
    final PropParameters args = new PropParameters(props);
    props.put("dFolderID", folderId);
    Workspace ws = m_service.getWorkspace();

    // 1. remove the existing folders records map entries for this folder
    {
      ResultSet rset = ws.createResultSet("QFolderInRecordsFoldersMap", args);
      if(rset != null && !rset.isEmpty())
      {
        // Rows are copied into a DataResultSet first, so the loop walks its own set while
        // ws.execute runs statements on the same workspace.
        DataResultSet folders = new DataResultSet();
        folders.copy(rset);
        for(folders.first(); folders.isRowPresent(); folders.next())
        {
          final String dId = ResultSetUtils.getValue(folders, "dID");
          if(dId != null && dId.length() > 0)
          {
            props.put("dID", dId);
            ws.execute("DfoldersRecordsMap", args);
          }
        }
      }
    }

    // 2. insert the released primary revisions filed in this folder
    {
      // The folder ID is spliced into the SQL text, so it must pass through escapeLikeLiteral. The
      // pattern matches any xFolderID that contains the ID anywhere, and only released primary
      // revisions are returned.
      final String query = "SELECT Revisions.dID, Revisions.dRevClassID, Revisions.dDocName "
        + "FROM DocMeta,  Revisions, Documents "
        + "WHERE (xFolderID LIKE '%" + escapeLikeLiteral(folderId) + "%' ESCAPE '!') AND "
        + "(Documents.dIsPrimary = 1) AND (Revisions.dReleaseState = 'Y') AND  "
        + "DocMeta.dID = Revisions.dID AND Revisions.dID = Documents.dID";
      ResultSet rset = ws.createResultSetSQL(query);
      if(rset != null && !rset.isEmpty())
      {
        DataResultSet docs = new DataResultSet();
        docs.copy(rset);
        for(docs.first(); docs.isRowPresent(); docs.next())
        {
          final String dId = ResultSetUtils.getValue(docs, "dID");
          final String revClassId = ResultSetUtils.getValue(docs, "dRevClassID");
          final String docName = ResultSetUtils.getValue(docs, "dDocName");
          // A row with any null column is skipped. props then still holds the previous row's
          // values, but nothing is executed.
          if(dId != null && revClassId != null && docName != null)
          {
            props.put("dID", dId);
            props.put("dRevClassID", revClassId);
            props.put("dDocName", docName);
            props.put("dSource", "");
            ws.execute("IfoldersRecordsMap", args);
          }
        }
      }
    }

    // 3. insert the external records of this folder
    m_service.executeService("GET_EXTERNAL_FOLDER_RECORDS");
    // The external records come back in m_binder as ExternalFolderRecordList. They are stored with
    // an empty dRevClassID and their own dSource, the reverse of the revision rows above.
    DataResultSet drset = (DataResultSet) m_binder.getResultSet("ExternalFolderRecordList");
    if(drset != null && !drset.isEmpty())
    {
      for(drset.first(); drset.isRowPresent(); drset.next())
      {
        final String dId = ResultSetUtils.getValue(drset, "dID");
        final String dSource = ResultSetUtils.getValue(drset, "dSource");
        final String docName = ResultSetUtils.getValue(drset, "dDocName");
        if(dId != null && dSource != null && docName != null)
        {
          props.put("dID", dId);
          props.put("dRevClassID", "");
          props.put("dDocName", docName);
          props.put("dSource", dSource);
          ws.execute("IfoldersRecordsMap", args);
        }
      }
    }
  }

  // -------------------------------------------------------------
  private static String escapeLikeLiteral(final String value)
  {
    final StringBuilder sb = new StringBuilder(value.length() + 8);
    for(int i = 0; i < value.length(); i++)
    {
      final char c = value.charAt(i);
      // Puts the '!' escape declared in the LIKE clause before '!', '%' and '_' so they match
      // literally, and doubles a single quote so it stays inside the SQL string literal. For
      // example, a_b'c becomes a!_b''c.
      if(c == '!' || c == '%' || c == '_')
      {
        sb.append('!');
      }
      else if(c == '\'')
      {
        sb.append('\'');
      }
      sb.append(c);
    }
    return sb.toString();
  }

  // -------------------------------------------------------------
  public void importDispositions(ResultSet rs) throws ServiceException, DataException
  {
    // If no result set or the result set is empty, return immediately
    if(rs == null || rs.isEmpty())
    {
      return;
    }

    do
    {
      DataBinder binder = new DataBinder();
      Properties props = RecordsProcessingUtils.getProperties(rs);
      RecordsProcessingUtils.setDefaults(props, SharedObjects.getTable("ArchiveCategoryDefault"));

      binder.setLocalData(props);

      final String strID = ResultSetUtils.getValue(rs, "dCategoryID");
      // Only EDIT_CATEGORY_DISPOSITIONS runs, so the category is expected to exist already;
      // rmaConditionalSaveBranch calls this after importCategories.
      DataBinder dispositions = new DataBinder((Properties)(props.clone()));

      // -- edit the dispositions
      String strService = "EDIT_CATEGORY_DISPOSITIONS";
      RecordsProcessingUtils.executeService(m_service, strService, dispositions);

      rmaRemoveCachedQueryEntryEx(strID, m_catMetaQuery);
    }
    while(rs.next());
  }

  // -------------------------------------------------------------
  public void rmaConditionalSaveBranch() throws ServiceException, DataException
  {
    if(!StringUtils.convertToBool(m_binder.getLocal("aIncludeBranch"), false))
    {
      return;
    }

    // Series are imported before categories, and categories before folders. rs.first() puts each
    // set on its first row, where the import loops begin.
    ResultSet rs = m_binder.getResultSet("SERIES");
    if(rs != null && rs.first())
    {
      importSeries(rs);
    }

    rs = m_binder.getResultSet("CATEGORIES");
    if(rs != null && rs.first())
    {
      importCategories(rs);
    }

    rs = m_binder.getResultSet("FOLDERS");
    if(rs != null && rs.first())
    {
      importFolders(rs);
    }

    // Dispositions are edited in a second pass over CATEGORIES, after series, categories and
    // folders have all been created or edited.
    rs = m_binder.getResultSet("CATEGORIES");
    if(rs != null && rs.first())
    {
      importDispositions(rs);
    }
  }

  // -------------------------------------------------------------
  public void rmaConditionalLoad() throws ServiceException, DataException
  {
    // Action parameters in order: query name, index result set name, name to store the result
    // under, and the local flag that must be true for anything to load.
    String strQuery = m_currentAction.getParamAt(0);
    String strIndex = m_currentAction.getParamAt(1);
    String strResultSet = m_currentAction.getParamAt(2);
    String strCondition = m_currentAction.getParamAt(3);

    if(!StringUtils.convertToBool(m_binder.getLocal(strCondition), false))
    {
      return;
    }

    ResultSet rs = m_service.getWorkspace().createResultSet(strQuery, m_binder);

    DataResultSet drs = new DataResultSet();
    drs.copy(rs);
    m_binder.addResultSet(strResultSet, drs);

    DataResultSet index = RecordsProcessingUtils.getIndex(m_binder, strIndex);
    // The index gets a one-column row naming the stored result set.
    Vector vRow = new Vector();
    vRow.addElement(strResultSet);
    index.addRow(vRow);
  }

  // -------------------------------------------------------------
  public void importPeriods(ResultSet rs) throws ServiceException, DataException
  {
    // If no result set or the result set is empty, return immediately
    if(rs == null || rs.isEmpty())
    {
      return;
    }

    do
    {
      DataBinder binder = new DataBinder();
      Properties props = RecordsProcessingUtils.getProperties(rs);
      binder.setLocalData(props);

      DataBinder qbinder = new DataBinder();
      qbinder.putLocal("dPeriodUnits", props.getProperty("dPeriodUnits"));
      // The period is matched on dPeriodUnits alone to choose between EDIT_PERIOD and
      // CREATE_PERIOD.
      ResultSet rsPeriod = m_service.getWorkspace().createResultSet("Qperiod", qbinder);

      String strService = null;
      if(rsPeriod != null && rsPeriod.first())
      {
        strService = "EDIT_PERIOD";
      }
      else
      {
        strService = "CREATE_PERIOD";
      }

      RecordsProcessingUtils.executeService(m_service, strService, binder);
    }
    while(rs.next());
  }

  // -------------------------------------------------------------
  public void rmaConditionalSavePeriods() throws ServiceException, DataException
  {
    if(!StringUtils.convertToBool(m_binder.getLocal("aIncludePeriods"), false))
    {
      return;
    }

    // The set is passed without calling first(), so the loop starts at whatever row the set is
    // positioned on.
    importPeriods(m_binder.getResultSet("PERIODS"));
  }

  // -------------------------------------------------------------
  public void importTriggers(ResultSet rs) throws ServiceException, DataException
  {
    // If no result set or the result set is empty, return immediately
    if(rs == null || rs.isEmpty())
    {
      return;
    }

    do
    {
      DataBinder binder = new DataBinder();
      Properties props = RecordsProcessingUtils.getProperties(rs);
      binder.setLocalData(props);

      DataBinder qbinder = new DataBinder();
      qbinder.putLocal("dTriggerName", props.getProperty("dTriggerName"));
      ResultSet rsPeriod = m_service.getWorkspace().createResultSet("QeventTrigger", qbinder);

      String strService = null;
      if(rsPeriod != null && rsPeriod.first())
      {
        strService = "EDIT_TRIGGER";
      }
      else
      {
        strService = "CREATE_TRIGGER";
      }

      RecordsProcessingUtils.executeService(m_service, strService, binder);
    }
    while(rs.next());
  }

  // -------------------------------------------------------------
  public void importCustomSubjectTriggers(ResultSet rs) throws ServiceException, DataException
  {
    // If no result set or the result set is empty, return immediately
    if(rs == null || rs.isEmpty())
    {
      return;
    }

    do
    {
      DataBinder binder = new DataBinder();
      Properties props = RecordsProcessingUtils.getProperties(rs);
      binder.setLocalData(props);

      DataBinder qbinder = new DataBinder();
      qbinder.putLocal("dTriggerName", props.getProperty("dTriggerName"));
      ResultSet rsPeriod = m_service.getWorkspace().createResultSet("QcustomSubjectTrigger", qbinder);

      String strService = null;
      if(rsPeriod != null && rsPeriod.first())
      {
        strService = "EDIT_CUSTOM_SUBJECT_TRIGGER";
      }
      else
      {
        strService = "CREATE_CUSTOM_SUBJECT_TRIGGER";
      }

      RecordsProcessingUtils.executeService(m_service, strService, binder);
    }
    while(rs.next());
  }

  // -------------------------------------------------------------
  public void rmaConditionalSaveTriggers() throws ServiceException, DataException
  {
    if(!StringUtils.convertToBool(m_binder.getLocal("aIncludeTriggers"), false))
    {
      return;
    }

    importTriggers(m_binder.getResultSet("TRIGGERS"));
  }

  // -------------------------------------------------------------
  public void rmaConditionalSaveCustomSubjectTriggers() throws ServiceException, DataException
  {
    // Custom subject triggers share the aIncludeTriggers flag with the other trigger imports.
    if(!StringUtils.convertToBool(m_binder.getLocal("aIncludeTriggers"), false))
    {
      return;
    }

    importCustomSubjectTriggers(m_binder.getResultSet("SUBJECT_TRIGGERS"));
  }

  // -------------------------------------------------------------
  public void importRecurringTriggers(ResultSet rs) throws ServiceException, DataException
  {
    // If no result set or the result set is empty, return immediately
    if(rs == null || rs.isEmpty())
    {
      return;
    }

    do
    {
      DataBinder binder = new DataBinder();
      Properties props = RecordsProcessingUtils.getProperties(rs);
      binder.setLocalData(props);

      DataBinder qbinder = new DataBinder();
      qbinder.putLocal("dTriggerName", props.getProperty("dTriggerName"));
      ResultSet rsPeriod = m_service.getWorkspace().createResultSet("QrecurringTrigger", qbinder);

      String strService = null;
      if(rsPeriod != null && rsPeriod.first())
      {
        strService = "EDIT_RECURRING_TRIGGER";
      }
      else
      {
        strService = "CREATE_RECURRING_TRIGGER";
      }

      RecordsProcessingUtils.executeService(m_service, strService, binder);
    }
    while(rs.next());
  }

  // -------------------------------------------------------------
  public void importRecurringTriggersDates(ResultSet rs) throws ServiceException, DataException
  {
    // If no result set or the result set is empty, return immediately
    if(rs == null || rs.isEmpty())
    {
      return;
    }

    do
    {
      DataBinder binder = new DataBinder();
      Properties props = RecordsProcessingUtils.getProperties(rs);
      binder.setLocalData(props);

      DataBinder qbinder = new DataBinder();
      qbinder.putLocal("dTriggerName", props.getProperty("dTriggerName"));
      qbinder.putLocal("dTriggerPeriod", props.getProperty("dTriggerPeriod"));
      // An existing date is matched on both trigger name and period. A change in either one
      // creates a new date.
      ResultSet rsPeriod = m_service.getWorkspace().createResultSet("QrecurringTriggerDate", qbinder);

      String strService = null;
      if(rsPeriod != null && rsPeriod.first())
      {
        strService = "EDIT_RECURRING_TRIGGER_DATE";
      }
      else
      {
        strService = "CREATE_RECURRING_TRIGGER_DATE";
      }

      RecordsProcessingUtils.executeService(m_service, strService, binder);
    }
    while(rs.next());
  }

  // -------------------------------------------------------------
  public void rmaConditionalSaveRecurringTriggers() throws ServiceException, DataException
  {
    if(!StringUtils.convertToBool(m_binder.getLocal("aIncludeTriggers"), false))
    {
      return;
    }

    // Recurring triggers are saved before their dates.
    importRecurringTriggers(m_binder.getResultSet("RECURRING_TRIGGERS"));
    importRecurringTriggersDates(m_binder.getResultSet("RECURRING_TRIGGER_DATES"));
  }

  // -------------------------------------------------------------
  public void rmaLoadAuditDefaults() throws ServiceException, DataException
  {
    final int numParams = m_currentAction.getNumParams();
    boolean isDefaultRequired = false;
    boolean isReportDefaults = false;

    // Only parameter 0 is read. "isRequired" and "isReportDefaults" are exclusive here, and any
    // other value leaves both false.
    if(numParams > 0)
    {
      final String param = m_currentAction.getParamAt(0);
      if(param != null && param.equalsIgnoreCase("isRequired"))
      {
        isDefaultRequired = true;
      }
      else if(param != null && param.equalsIgnoreCase("isReportDefaults"))
      {
        isReportDefaults = true;
      }
    }
    
    boolean isCheckLocalDataForDefaults = StringUtils.convertToBool(m_binder.getLocal("isCheckLocalDataForDefaults"), false);
    if(isCheckLocalDataForDefaults)
    {
      // With isCheckLocalDataForDefaults set, local values override the action flags, which serve
      // as the fallbacks.
      isReportDefaults = StringUtils.convertToBool(m_binder.getLocal("isReportDefaults"), isReportDefaults);
      isDefaultRequired = StringUtils.convertToBool(m_binder.getLocal("isDefaultRequired"), isDefaultRequired);
    }

    rmaLoadAuditDefaultsEx(isReportDefaults, isDefaultRequired);
  }

  public void rmaLoadAuditDefaultsEx(boolean isReportDefaults, boolean isDefaultRequired) throws ServiceException
  {
    // msg names the missing-defaults error for whichever file is in use.
    String msg = "!csRmaNoSavedDefaultMetadata";
    if(isReportDefaults)
    {
      msg = "!csRmaNoSavedDefaultReportMetadata";
    }

    try
    {
      DataBinder binder = new DataBinder();
      String filename = "RmaAuditDefaultMetadata.hda";
      if(isReportDefaults)
      {
        filename = "RmaReportDefaultMetadata.hda";
      }
      String catMetaDir = DirectoryLocator.getAppDataDirectory() + "norraNo/config";
      // fileExist records whether the saved defaults file was found.
      boolean fileExist = ResourceUtils.serializeDataBinder(catMetaDir, filename, binder, false, false);

      // A missing file is an error only when defaults are required. Otherwise the defaults start
      // with just dSecurityGroup set to RecordsGroup.
      if(!fileExist && isDefaultRequired)
      {
        throw new ServiceException(msg);
      }

      if(!fileExist)
      {
        binder.putLocal("dSecurityGroup", "RecordsGroup");
      }

      binder.putLocal("blDateFormat", binder.m_blDateFormat.toPattern());
      // IdcService and dUser come from the current request and replace any saved values.
      binder.putLocal("IdcService", m_binder.get("IdcService"));
      binder.putLocal("dUser", m_binder.get("dUser"));

      // set dInDate to the current date; drop the saved dOutDate if it is unparsable or before the current date
      Date currentDate = new Date();
      String currentDateStr = LocaleUtils.formatODBC(new Date());
      binder.putLocal("xRecordFilingDate", currentDateStr);
      binder.putLocal("dInDate", currentDateStr);
      String doutDateStr = binder.getLocal("dOutDate");
      try
      {
        Date doutDate = LocaleUtils.parseODBC(doutDateStr);
        if(doutDate.before(currentDate))
        {
          binder.removeLocal("dOutDate");
        }
      } catch(Exception e)
      {
        binder.removeLocal("dOutDate");
      }

      binder.putLocal("dCreateDate", LocaleUtils.formatODBC(new Date()));

      String extSet = m_binder.getLocal("updatedDataSet");
      if(extSet != null)
      {
        binder.putLocal("xExternalDataSet", extSet);
      }

      // Copy all default values into m_binder
      for(Enumeration e = binder.getLocalData().propertyNames(); e.hasMoreElements();)
      {
        String property = (String)e.nextElement();
        String value = binder.getLocal(property);

        // These keys keep the request's own values rather than any value saved in the defaults
        // file.
        if(property.equals("idcToken") || property.equals("IsTest") || property.equals("IsJava"))
        {
          continue;
        }

        m_binder.putLocal(property, value);
      }
    }
    catch(Exception e)
    {
      // Any failure ends up here, including the ServiceException thrown above. It is rethrown as
      // msg only when defaults are required; otherwise it is dropped, leaving m_binder with
      // whatever was copied before the failure.
      if(isDefaultRequired)
      {
        throw new ServiceException(msg);
      }
    }
  }
}
