package norrano;

import commonutils.cache.CacheHandler;

import zendatra.common.LocaleResources;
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
import zendatra.data.Workspace;
import zendatra.server.Service;
import zendatra.server.ServiceHandler;
import zendatra.shared.SharedObjects;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

/**
 * Service handler that creates volumes (folder parts) of file plan folders and categories, keeps
 * their part schedules, and maintains the containsOnly and derived category fields of file plan
 * folders.
 */
public class RmaFilePlanHandler extends ServiceHandler
{
  /** 
   * Initialize the handler.
   * 
   * @param service
   *          the service that is using this handler.
   */
  @Override
  public void init(Service service) throws ServiceException, DataException
  {
    super.init(service);
    m_rmaHandler = (NorraNoHandler)m_service.getHandler(
        "norrano.NorraNoHandler");
    // The file plan actions below return at once unless RmaEnableFilePlan is set.
    m_isFilePlanEnabled = SharedObjects.getEnvValueAsBoolean("RmaEnableFilePlan",
        false);
  }

  /**
   * Split the staged ToDoList into the ToDoList_Folder and
   * ToDoList_Category result sets, one row per folder or
   * category, that are used to create volumes (folder parts).
   *
   */
  public void rmaCreateFolderPartTodoList() throws DataException, ServiceException
  {
    DataResultSet toDo = (DataResultSet) m_binder.getResultSet("ToDoList");
    if (toDo == null || toDo.isEmpty())
    {
      return;
    }

    boolean checkForDoneFolders = true;
    // Folders given a part by rmaCreatePartForDispositionOnFolder() earlier in this service are
    // listed under DoneFolders, and their content is not staged again. Without the list, nothing
    // is skipped.
    ArrayList folderList = (ArrayList) m_service.getCachedObject("DoneFolders");
    if (folderList == null)
    {
      checkForDoneFolders = false;
    }

    // Existing result sets are extended, so rows staged by an earlier call on the same binder are
    // kept.
    DataResultSet toDo_Category = (DataResultSet) m_binder.getResultSet("ToDoList_Category");
    if (toDo_Category == null)
    {
      toDo_Category = new DataResultSet();
    }
    DataResultSet toDo_Folder = (DataResultSet) m_binder.getResultSet("ToDoList_Folder");
    if (toDo_Folder == null)
    {
      toDo_Folder = new DataResultSet();
    }

    // Check whether the staged items come from an external source.
    String source = m_binder.getLocal("dSource");
    boolean isExternalSource = false;
    // fi is declared here so the dSource column index, found or assigned by the merge below, can be
    // used on every row.
    FieldInfo fi = new FieldInfo();
    if (source != null && source.length() > 0)
    {
      isExternalSource = true;
      // Now, add column for holding dSource value.
      int sIndex = toDo.getFieldInfoIndex("dSource");
      fi.m_index = sIndex;
      if (sIndex == -1)
      {
        fi.m_name = "dSource";
        fi.m_type = 6;

        ArrayList finfo = new ArrayList();
        finfo.add(fi);
        toDo.mergeFieldsWithFlags(finfo, 3);
      }
    }
    // The target and temporary sets take the field layout only after dSource was added, so every
    // staged row has the same columns.
    toDo_Category.mergeFields(toDo);
    toDo_Folder.mergeFields(toDo);

    DataResultSet tmpFolderToDo = new DataResultSet();
    tmpFolderToDo.mergeFields(toDo);

    DataResultSet tmpCategoryToDo = new DataResultSet();
    tmpCategoryToDo.mergeFields(toDo);

    toDo.first();
    while (toDo.isRowPresent())
    {
      // Extends the task lock on each row so that a long staging list does not outlast it.
      RecordsProcessingUtils.extendTaskLock(m_workspace, m_binder);
      String folderID = toDo.getStringValueByName("dFolderID");
      String catID = toDo.getStringValueByName("dCategoryID");
      if (isExternalSource)
      {
        // Every staged row carries the binder's dSource value.
        toDo.setCurrentValue(fi.m_index, source);
      }

      if (folderID != null && folderID.length() > 0)
      {
        List curList = toDo.getCurrentRowAsList();
        int index = toDo.getFieldInfoIndex("dFolderID");
        // A row listing several folders is staged once per folder. dFolderID "3, 5" gives one row
        // with 3 and one with 5, with the other values unchanged.
        String[] folders = folderID.split(",");
        boolean markComplete = true;
        for (int i = 0; i < folders.length; i++)
        {
          // dFolderID may hold a comma separated list of folders
          String singleFolder = folders[i].trim();
          if (singleFolder.length() > 0)
          {
            boolean addToList = true;
            if (checkForDoneFolders && folderList.contains(singleFolder))
            {
              addToList = false;
            }

            if (addToList)
            {
              curList.set(index, singleFolder);
              tmpFolderToDo.addRowWithList(curList);
              toDo_Folder.merge("dID", tmpFolderToDo, false);
              markComplete = false;
            }
          }
        }
        // No folder was staged for this item, because every listed ID was empty or already done.
        // No part will move it, so its content step is marked complete here.
        if (markComplete)
        {
          rmaMarkContentPartStepComplete(toDo.getCurrentRowProps());
        }
      }
      else if (catID != null && catID.length() > 0)
      {
        // Category rows are only staged for items without any folder.
        tmpCategoryToDo.addRowWithList(toDo.getCurrentRowAsList());
        toDo_Category.merge("dID", tmpCategoryToDo, false);
      }
      toDo.next();
    }

    String[] folderKey = { "dFolderID" };
    String[] categoryKey = { "dCategoryID" };
    // Sorting keeps rows with the same folder or category ID next to each other.
    // rmaCreatePartForDispositionOnContent() creates a part each time the ID changes from one row
    // to the next, so unsorted input would give several parts for one folder or category.
    ResultSetUtils.sortResultSet(toDo_Folder, folderKey);
    ResultSetUtils.sortResultSet(toDo_Category, categoryKey);

    m_binder.addResultSet("ToDoList_Folder", toDo_Folder);
    m_binder.addResultSet("ToDoList_Category", toDo_Category);
  }

  /**
   * Create a volume for a folder or category. When the
   * RmaCreateVolumeDisposition condition variable is set the
   * volumes are created for disposition processing, otherwise
   * a single volume is created manually.
   * 
   */
  public void rmaCreateFolderPart() throws DataException, ServiceException
  {
    boolean isDispRuleCreate = m_service.isConditionVarTrue("RmaCreateVolumeDisposition");
    if (isDispRuleCreate)
    {
      rmaCreatePartForDisposition();
    }
    else
    {
      rmaCreatePartManual();
    }
  }

  /**
   * Create a folder part for the folder (dParentID) or the
   * category (dCategoryID) in the binder, if it has content.
   * When NumScheduledVolumeItems is set, only that many
   * items are moved into the new part.
   *
   * @throws ServiceException 
   */
  protected void rmaCreatePartManual() throws ServiceException, DataException
  {
    boolean doCreatePart = false;

    String dFolderID = m_binder.getAllowMissing("dParentID");
    String dFolderName = m_binder.getAllowMissing("dParentName");
    String dCategoryID = m_binder.getAllowMissing("dCategoryID");
    String dCategoryName = m_binder.getAllowMissing("dCategoryName");
    String parentName;

    // A folder takes precedence, and the category is only used when dParentID is empty. Without
    // content children, no part is created.
    if (dFolderID == null || dFolderID.length() == 0)
    {
      // rmaCreateFolderPartEx() calls length() on both IDs, so the unused one is "" rather than
      // null.
      dFolderID = "";
      if (dCategoryID != null && dCategoryID.length() > 0)
      {
        m_binder.putLocal("xCategoryID", dCategoryID);
        parentName = dCategoryName;
        m_binder.putLocal("parentName", parentName);
        if (rmaHasContentChildren(
            "category", dCategoryID, m_service))
        {
          doCreatePart = true;
        }
      }
    }
    else
    {
      // xFolderID uses the delimited form ", id,", which rmaMoveItemsToFolderPart() reads to
      // choose the folder path.
      m_binder.putLocal("xFolderID", ", " + dFolderID + ",");
      parentName = dFolderName;
      m_binder.putLocal("parentName", parentName);
      dCategoryID = ""; // Handle folder or category, not both
      if (rmaHasContentChildren(
          "folder", dFolderID, m_service))
      {
        doCreatePart = true;
      }
    }

    if (doCreatePart)
    {      
      DataResultSet todoList = null;
      String numScheduledItems = m_binder.getAllowMissing("NumScheduledVolumeItems");
      boolean isNumScheduledItemsSet = numScheduledItems != null && numScheduledItems.length() != 0;
      if (isNumScheduledItemsSet)
      {
        try
        {
          int numItems = Integer.parseInt(numScheduledItems);
          todoList = rmaCreateFolderPartTodoListForSchedule(
              dFolderID, dCategoryID, numItems);
        }
        catch (NumberFormatException nfe)
        {
          // Unexpected, ignore
        }

      }
      rmaCreateFolderPartEx(dFolderID, dCategoryID, todoList);
    }
  }

  /**
   * Create the list of items in the folder or category
   * (including external sources) that are moved into a
   * scheduled volume, limited to numItems entries.
   *
   */
  protected DataResultSet rmaCreateFolderPartTodoListForSchedule(String folderID,
      String categoryID, int numItems) throws DataException, ServiceException
  {
    boolean isCategory = (folderID == null || folderID.length() == 0);
    String query = isCategory ? "QdocsInCategoryForVolume" : "QdocsInFolderForVolume";
    Properties props = new Properties();
    // For a folder, the parameter is a LIKE pattern on the delimited xFolderID form. Folder 42
    // gives "%, 42,%", which matches ", 7, 42," but not ", 142,".
    props.put(isCategory ? "categoryID" : "folderID", isCategory ? categoryID : "%, "
        + folderID + ",%");

    DataResultSet todoList = null;
    ResultSet rset = m_workspace.createResultSet(query, new PropParameters(props));
    if (rset != null && rset.first())
    {
      todoList = new DataResultSet();
      todoList.mergeFields(rset);
      todoList.merge("dID", rset, false);
    }

    DataResultSet sourceList = SharedObjects.getTable("ExternalSource");
    if (sourceList != null)
    {
      sourceList.first();
      while (sourceList.isRowPresent())
      {
        RecordsProcessingUtils.extendTaskLock(m_workspace, m_binder);
        String sourceName = sourceList.getStringValueByName("sourceName");
        rset = m_workspace.createResultSet(sourceName + query, new PropParameters(props));
        if (rset != null && rset.first())
        {
          if (todoList == null)
          {
            todoList = new DataResultSet();
          }

          // Add column for holding dSource value.
          FieldInfo fi = new FieldInfo();
          DataResultSet tmpRset = new DataResultSet();
          tmpRset.copy(rset);
          fi.m_name = "dSource";
          fi.m_type = 6;

          ArrayList finfo = new ArrayList();
          finfo.add(fi);
          tmpRset.mergeFieldsWithFlags(finfo, 3);
          tmpRset.first();
          while (tmpRset.isRowPresent())
          {
            tmpRset.setCurrentValue(fi.m_index, sourceName);
            tmpRset.next();
          }
          todoList.mergeFields(tmpRset);
          todoList.merge("dID", tmpRset, false);
        }
        sourceList.next();
      }
    }

    // Sort by create date and remove the items that will not
    // be included in the part folder to be created.
    if (todoList != null && todoList.first() && todoList.getNumRows() > numItems)
    {
      // At least two full batches are waiting for the same parent, so more volumes will follow. In
      // that case the counter is added to the volume names so that they differ. For example,
      // numItems 10 with 25 rows sets it; 15 rows do not.
      if (todoList.getNumRows() >= numItems * 2)
      {
        m_service.setConditionVar("rmaUsePartFolderCountInName", true);
      }
      String[] sortKey = { "dCreateDate" };
      ResultSetUtils.sortResultSet(todoList, sortKey);
      // Keep the first numItems rows in dCreateDate order. The current row is put on the first
      // surplus row, and deleteCurrentRow() is repeated until it reports no row, leaving exactly
      // numItems rows. For example, 25 rows with numItems 10 lose rows 10 to 24.
      todoList.setCurrentRow(numItems);
      while (todoList.deleteCurrentRow())
      {
        ; // Keep deleting
      }
      todoList.first();
    }

    // Moved items are not marked complete by rmaMoveItemsToFolderPart()
    // for scheduled volumes.
    m_service.setConditionVar("SkipMarkStepComplete", true);
    return todoList;
  }

  /**
   * Create disposition folder parts, either for the staged
   * folders or for the staged content depending on the
   * isFolderStep value.
   *
   */
  protected void rmaCreatePartForDisposition() throws ServiceException, DataException
  {
    boolean isFolderStep = StringUtils.convertToBool(
        m_binder.getLocal("isFolderStep"), false);
    if (isFolderStep)
    {
      rmaCreatePartForDispositionOnFolder();
    }
    else
    {
      rmaCreatePartForDispositionOnContent();
    }
    
  }
  
  /**
   * Create a disposition folder part for the items staged in 
   * ToDoList. This method is called by rmaCreatePartForDisposition() 
   * when isFolderStep is true.
   *
   */
  protected void rmaCreatePartForDispositionOnFolder()  throws ServiceException, DataException
  {
    DataResultSet staged = (DataResultSet)m_binder.getResultSet("ToDoList");
    if (staged == null || staged.isEmpty())
    {
      return;
    }

    staged.first();
    while (staged.isRowPresent())
    {
      RecordsProcessingUtils.extendTaskLock(m_workspace, m_binder);
      boolean partWasCreated = false;
      String filePlanType = staged.getStringValueByName("dFilePlanType");
      if (filePlanType != null && filePlanType.equals("V"))
      {
        // Volumes themselves do not require a folder part to be created.
        rmaMarkFolderPartStepComplete(staged.getCurrentRowProps(), partWasCreated, true);
      }
      else
      {
        String dFolderID = staged.getStringValueByName("dFolderID");
        String dFolderName = staged.getStringValueByName("dFolderName");
        // These binder locals name the source folder and the part name for
        // rmaCreateFolderPartEx().
        m_binder.putLocal("xFolderID", ", " + dFolderID + ",");
        m_binder.putLocal("parentName", dFolderName);

        if (rmaHasContentChildren(
            "folder", dFolderID, m_service))
        {
          // A null list moves every item of the folder.
          rmaCreateFolderPartEx(dFolderID, "", null);
          partWasCreated = true;
  
          // Clear the trigger field of the folder
          String dDispositionID =
            staged.getStringValueByName("dDispositionID");
  
          rmaClearFolderTriggerDate(dFolderID, dDispositionID);
          // Save folderID as "done" so that rmaCreateFolderPartTodoList()
          // skips this folder.
          ArrayList folderList = (ArrayList) m_service.getCachedObject("DoneFolders");
          if (folderList == null)
          {
            folderList = new ArrayList();
          }
          // The list only affects rmaCreateFolderPartTodoList() calls that run later in the same
          // service.
          folderList.add(dFolderID);
          m_service.setCachedObject("DoneFolders", folderList);
        }
        // partWasCreated makes rmaMarkFolderPartStepComplete() also complete the step for the new
        // volume, whose ID it reads from volumeID.
        rmaMarkFolderPartStepComplete(staged.getCurrentRowProps(), partWasCreated, false);
      }
      staged.next();
    }
  }

  /**
   * Creates the disposition folder parts for the staged content
   * in ToDoList_Category and ToDoList_Folder.
   *
   */
  protected void rmaCreatePartForDispositionOnContent()  throws ServiceException, DataException
  {
    // Look at to do list for dispositioning categories
    DataResultSet cStaged = (DataResultSet)m_binder.getResultSet("ToDoList_Category");
    if (cStaged != null && !cStaged.isEmpty())
    {
      // Move categories separately from folders
      DataResultSet categoryToMove = new DataResultSet();

      categoryToMove.mergeFields(cStaged);
      String curCatID = "";
      cStaged.first();
      while (cStaged.isRowPresent())
      {
        RecordsProcessingUtils.extendTaskLock(m_workspace, m_binder);
        String cID = cStaged.getStringValueByName("dCategoryID");
        if (cID == null || cID.length() == 0)
        {
          // Should not hit this, but just in case.
          cStaged.next();
          continue;
        }

        // Control break over rows sorted by dCategoryID (see rmaCreateFolderPartTodoList()). When
        // the ID differs from the previous non-empty one, a part is created for the rows collected
        // under the previous ID and a new collection starts with this row. The empty curCatID test
        // keeps the first row from creating a part.
        if (!curCatID.equals(cID) && curCatID.length() != 0)
        {
          DataResultSet catInfo = CacheHandler.getCachedQuery(curCatID,
              NorraNoHandler.m_catMetaQuery, m_workspace, m_binder);
          if (catInfo.first())
          {
            m_binder.putLocal("parentName", catInfo.getStringValueByName("dCategoryName"));
          }

          m_binder.putLocal("xCategoryID", curCatID);
          rmaCreateFolderPartEx("", curCatID, categoryToMove);
          curCatID = cID;
          categoryToMove.removeAll();
          categoryToMove.addRowWithList(cStaged.getCurrentRowAsList());
        }
        else
        {
          curCatID = cID;
          categoryToMove.addRowWithList(cStaged.getCurrentRowAsList());
        }
        cStaged.next();
      }
      // The rows collected for the last ID never meet a change of ID inside the loop, so they are
      // flushed here.
      if (categoryToMove.first())
      {
        DataResultSet catInfo = CacheHandler.getCachedQuery(curCatID,
            NorraNoHandler.m_catMetaQuery, m_workspace, m_binder);
        if (catInfo.first())
        {
          m_binder.putLocal("parentName", catInfo.getStringValueByName("dCategoryName"));
        }
        m_binder.putLocal("xCategoryID", curCatID);
        rmaCreateFolderPartEx("", curCatID, categoryToMove);
      }
    }

    // Now look at folders from staging list
    DataResultSet fStaged = (DataResultSet)m_binder.getResultSet("ToDoList_Folder");
    if (fStaged != null && !fStaged.isEmpty())
    {
      DataResultSet folderToMove = new DataResultSet();
      folderToMove.mergeFields(fStaged);

      String curFolderID = "";
      fStaged.first();
      while (fStaged.isRowPresent())
      {
        RecordsProcessingUtils.extendTaskLock(m_workspace, m_binder);
        String fID = fStaged.getStringValueByName("dFolderID");
        if (fID == null || fID.length() == 0)
        {
          fStaged.next();
          continue;
        }

        // Same control break as for categories, over rows sorted by dFolderID.
        if (!curFolderID.equals(fID) && curFolderID.length() != 0)
        {
          DataResultSet folderInfo = CacheHandler.getCachedQuery(curFolderID,
              NorraNoHandler.m_folderMetaQuery, m_workspace, m_binder);
          if (folderInfo.first())
          {
            m_binder.putLocal("parentName", folderInfo.getStringValueByName("dFolderName"));
          }
          m_binder.putLocal("xFolderID", ", " + curFolderID + ",");
          rmaCreateFolderPartEx(curFolderID, "", folderToMove);
          curFolderID = fID;
          folderToMove.removeAll();
          folderToMove.addRowWithList(fStaged.getCurrentRowAsList());
        }
        else
        {
          curFolderID = fID;
          folderToMove.addRowWithList(fStaged.getCurrentRowAsList());
        }
        fStaged.next();
      }
      // Flush the rows collected for the last folder ID.
      if (folderToMove.first())
      {
        DataResultSet folderInfo = CacheHandler.getCachedQuery(curFolderID,
            NorraNoHandler.m_folderMetaQuery, m_workspace, m_binder);
        if (folderInfo.first())
        {
          m_binder.putLocal("parentName", folderInfo.getStringValueByName("dFolderName"));
        }
        m_binder.putLocal("xFolderID", ", " + curFolderID + ",");
        rmaCreateFolderPartEx(curFolderID, "", folderToMove);
      }
    }
  }

  /**
   * Mark the folder retention step complete for a staged folder.
   * If a part was created, the step is also approved and marked
   * complete for the new volume folder.
   * 
   * @param props object contains properties
   *   dFolderID,
   *   dDispositionID,
   *   dBatchID,
   *   dDueDate,
   *   dApprovedDate,
   *   dApprovedBy,
   *   dCompleteDate
   */
  protected void rmaMarkFolderPartStepComplete(Properties props,
      boolean partWasCreated, boolean isFolderPart) throws DataException
  {
    String dFolderID = props.getProperty("dFolderID");
    String dDispositionID = props.getProperty("dDispositionID");
    String dBatchAction = PART_BATCH_ACTION;
    String curDate = LocaleUtils.formatODBC(new Date());

    DataBinder db = new DataBinder();
    db.putLocal("tableName", "FoldersRetentionSteps");
    db.putLocal("dFolderID", dFolderID);
    db.putLocal("dDispositionID", dDispositionID);
    db.putLocal("dBatchAction", dBatchAction);
    db.putLocal("currentDate", curDate);

    // For a folder that is not a volume, UapproveSubFoldersByDispIDAndFolderID runs with blank
    // approval fields and dBatchID "idcnull" before the step is marked. The action state written
    // differs between the two cases.
    if (!isFolderPart)
    {
      db.putLocal("dDueDate", "");
      db.putLocal("dApprovedDate", "");
      db.putLocal("dApprovedBy", "");
      db.putLocal("dBatchID", "idcnull");
      m_workspace.execute("UapproveSubFoldersByDispIDAndFolderID", db);
    }
    db.putLocal("dActionState", isFolderPart ? "C" : "N");
    m_workspace.execute("UmarkCompleteFolderRetentionStep", db);

    if (partWasCreated)
    {
      // The same binder is reused, so tableName, dDispositionID and dBatchAction carry over. The
      // staged batch, approval and completion values are applied to the new volume instead of the
      // source folder.
      db.putLocal("dBatchID", props.getProperty("dBatchID"));
      db.putLocal("dDueDate", props.getProperty("dDueDate"));
      db.putLocal("dApprovedDate", props.getProperty("dApprovedDate"));
      db.putLocal("dApprovedBy", props.getProperty("dApprovedBy"));
      db.putLocal("currentDate", props.getProperty("dCompleteDate"));
      String volumeID = m_binder.getLocal("volumeID");
      db.putLocal("dFolderID", volumeID);
      m_workspace.execute("UapproveSubFoldersByDispIDAndFolderID", db);
      db.putLocal("dActionState", "C");
      m_workspace.execute("UmarkCompleteFolderRetentionStep", db);
    }
  }

  /**
   * Mark the content retention step of the item indicated in props
   * complete, using the retention step table of its source.
   * 
   * @param props object contains properties
   *   dID
   *   dDispositionID
   *   dSource
   */
  protected void rmaMarkContentPartStepComplete(Properties props) throws DataException
  {
    boolean isExternal = false;
    String tableName = "ContentRetentionSteps"; // Default to non-external source
    String source = props.getProperty("dSource");
    // Only a dSource other than "CS" (in any case) is looked up; null keeps ContentRetentionSteps.
    // An empty dSource also goes to the lookup and keeps the default table when no source has that
    // name.
    if (source != null && !source.equalsIgnoreCase("CS"))
    {
      isExternal = true;
    }
    String dID = props.getProperty("dID");
    String dDispositionID = props.getProperty("dDispositionID");
    String dBatchAction = PART_BATCH_ACTION;
    String curDate = LocaleUtils.formatODBC(new Date());

    if (isExternal)
    {
      DataResultSet sourceList = SharedObjects.getTable("ExternalSource");
      if (sourceList != null)
      {
        sourceList.first();
        while (sourceList.isRowPresent())
        {
          String sourceName = sourceList.getStringValueByName("sourceName");
          if (sourceName != null && source.equals(sourceName))
          {
            // An external source uses its configured tableName plus "RS", so tableName X gives
            // XRS. The source name match is case-sensitive.
            tableName = sourceList.getStringValueByName("tableName") + "RS";
            break;
          }
          sourceList.next();
        }
      }
    }

    DataBinder db = new DataBinder();
    db.putLocal("dID", dID);
    db.putLocal("dDispositionID", dDispositionID);
    db.putLocal("dBatchAction", dBatchAction);
    db.putLocal("currentDate", curDate);
    db.putLocal("tableName", tableName);
    m_workspace.execute("UmarkCompleteRetentionStep", db);
  }

  /**
   * Create a volume folder under the given folder or for the
   * given category, move items into it and close it.
   * 
   * @param dFolderID
   * @param dCategoryID
   * @param toMoveList
   *    if null, indicates that all the items in dFolderID or 
   *    dCategoryID are to be moved instead of only the items
   *    in this list
   * @throws DataException
   * @throws ServiceException
   */
  protected void rmaCreateFolderPartEx(String dFolderID, String dCategoryID,
      DataResultSet toMoveList)
      throws DataException, ServiceException
  {
    String partPrefix = SharedObjects.getEnvironmentValue("RmaFilePlanVolumePrefix");
    String partSuffix = SharedObjects.getEnvironmentValue("RmaFilePlanVolumeSuffix");
    String parentName = m_binder.getAllowMissing("parentName");
    int folderCount = 0;
    boolean useFolderCountInName =
        m_service.isConditionVarTrue("rmaUsePartFolderCountInName");
    // The counter lives on the service, so each part created in one service run gets the next
    // number.
    if (null != m_service.getCachedObject("rmaCreatePartFolderCount"))
    {
      folderCount = (Integer)m_service.getCachedObject("rmaCreatePartFolderCount");
    }

    // With neither a prefix nor a suffix configured, the ID starts with "volume_". Once either is
    // set, the other defaults to "".
    if (partPrefix == null && partSuffix == null)
    {
      partPrefix = "volume_";
      partSuffix = "";
    }

    if (partPrefix == null)
    {
      partPrefix = "";
    }

    if (partSuffix == null)
    {
      partSuffix = "";
    }
    // The part ID is prefix, generated GUID, counter and suffix. It is published as volumeID for
    // rmaMarkFolderPartStepComplete().
    String partFolder = partPrefix + StringUtils.createGUIDEx(15, 0, null)
        + folderCount + partSuffix;
    m_binder.putLocal("volumeID", partFolder);

    // The name is the parent name and the current date as yyyyMMdd. When
    // rmaUsePartFolderCountInName is set, ".N" is added with the counter, so parent P with counter
    // 2 gives "P yyyyMMdd.2".
    String partFolderName = parentName
        + " " + LocaleUtils.formatRfcMailDate(new Date(), "yyyyMMdd")
        + (useFolderCountInName ? "." + folderCount : "");
    m_service.setCachedObject("rmaCreatePartFolderCount", folderCount + 1);

    // The binder locals are overwritten with the new folder's values for CREATE_FOLDER_SUB_SERVICE
    // and put back at the end.
    Properties oldProps = m_binder.getLocalData();
    m_binder.putLocal("dFolderID", partFolder);
    m_binder.putLocal("dParentID", dFolderID);
    m_binder.putLocal("dFolderName", partFolderName);
    m_binder.putLocal("dFolderDescription", "");
    m_binder.putLocal("dCategoryID", dCategoryID);
    m_binder.putLocal("dCategories", "");
    m_binder.putLocal("dSeriesID", "");
    String date = LocaleUtils.formatODBC(new Date());
    m_binder.putLocal("dRecordFilingDate", date);
    m_binder.putLocal("dRecordReviewDate", date);
    m_binder.putLocal("dIsFilePlan", "Y");
    m_binder.putLocal("dFilePlanType", "V");
    m_binder.putLocal("dContainsOnly","R");
    m_binder.putLocal("dDerivedCategories", dCategoryID);
    m_binder.putLocal("dDocAuthor", m_binder.getLocal("dUser"));
    m_binder.putLocal("dSecurityGroup", "RecordsGroup");
    String account = "";

    boolean isFolderPart = false;
    // Both IDs must be non-null. An empty category with a folder gives a folder part. A category
    // ID gives a category part even when a folder is also passed.
    if (dCategoryID.length() == 0 && dFolderID.length() > 0)
    {
      isFolderPart = true;

      ResultSet rset = CacheHandler.getCachedQuery(dFolderID,
          NorraNoHandler.m_folderMetaQuery,
          m_workspace, m_binder);
      if (rset.first())
      {
        // A folder part inherits the parent's derived categories, falling back to
        // dDerivedCategoryID when those are empty. It also inherits the parent's account and every
        // custom folder field.
        String derivedCat = rset.getStringValueByName("dDerivedCategories");
        if (derivedCat == null || derivedCat.length() == 0)
        {
          derivedCat = rset.getStringValueByName("dDerivedCategoryID");
        }
        m_binder.putLocal("dDerivedCategories", derivedCat);

        account = rset.getStringValueByName("dDocAccount");
        if (account == null)
        {
          account = "";
        }

        DataResultSet drset = SharedObjects.getTable("FoldersCustomMetaDefinition");
        if (drset != null)
        {
          drset.first();
          while (drset.isRowPresent())
          {
            String field = drset.getStringValueByName("dName");
            String value = rset.getStringValueByName(field);
            if (value == null)
            {
              value = "";
            }
            m_binder.putLocal(field, value);
            drset.next();
          }
        }
      }
    }
    // Get metadata from Category
    else if (dCategoryID.length() > 0)
    {
      ResultSet rset = CacheHandler.getCachedQuery(dCategoryID,
          NorraNoHandler.m_catMetaQuery,
          m_workspace, m_binder);
      account = rset.getStringValueByName("dDocAccount");
      if (account == null)
      {
        account = "";
      }
      // Category parts get every custom folder field blank.
      DataResultSet drset = SharedObjects.getTable("FoldersCustomMetaDefinition");
      if (drset != null)
      {
        drset.first();
        while (drset.isRowPresent())
        {
          String field = drset.getStringValueByName("dName");
          m_binder.putLocal(field, "");
          drset.next();
        }
      }
    }
    m_binder.putLocal("dDocAccount", account);

    // Use the folder sub-service for folder creation
    m_service.setConditionVar("SkipCustomFolderMetaDefValidation", true);
    m_service.executeService("CREATE_FOLDER_SUB_SERVICE");
    // partFolderID tells the move which folder the items go to.
    m_binder.putLocal("partFolderID", partFolder);

    // rmaMoveItemsToFolderPart() takes the folder path whenever xFolderID is set. For a category
    // part it is therefore removed, and only xCategoryID is put back from the saved locals.
    if (isFolderPart)
    {
      m_binder.putLocal("xFolderID", oldProps.getProperty("xFolderID"));
    }
    else
    {
      m_binder.removeLocal("xFolderID");
      m_binder.putLocal("xCategoryID", oldProps.getProperty("xCategoryID"));
    }
    
    // Now that the folder has been created, move the items into it.
    // If the caller passed a list, only those items are moved.
    rmaMoveItemsToFolderPart(toMoveList);

    // Close the new part folder
    m_service.executeService("CLOSE_FOLDER_SUB_SERVICE");

    m_binder.setLocalData(oldProps);
  }

  /**
   * Clears the trigger date fields of the folder for the given
   * disposition and updates the folder.
   * 
   * @param folderID
   * @param disposition
   * @throws ServiceException
   * @throws DataException
   */
  protected void rmaClearFolderTriggerDate(String folderID, String disposition)
      throws ServiceException, DataException
  {
    DataResultSet drs = CacheHandler.getCachedQuery(folderID,
        NorraNoHandler.m_folderMetaQuery,
        m_workspace, m_binder);
    // Nothing is done when the folder is unknown or no disposition is given.
    if (drs == null || drs.isEmpty() || disposition == null || disposition.length() == 0)
    {
      return;
    }

    // Save the binder's local data
    Properties oldProps = m_binder.getLocalData();

    DataResultSet dispInfo = new DataResultSet();
    dispInfo.copy(m_workspace.createResultSet("QdispInfo", m_binder));
    if (dispInfo != null && dispInfo.first())
    {
      // Find the trigger fields of the disposition
      String triggerFieldsList = null;
      String eventTrigger = dispInfo.getStringValueByName("dDispEventTrigger");
      String derivedEventTrigger = dispInfo.getStringValueByName("dDerivedEventTrigger");
      String derivedTriggerType = dispInfo.getStringValueByName("dDerivedTriggerType");
      // Which folder fields hold the trigger depends on the disposition's trigger type. Other
      // types clear no field, but the folder is still updated.
      if (derivedTriggerType.equals("SubjectTriggerList"))
      {
        DataResultSet subjectTriggerList = SharedObjects.getTable("SubjectTriggerList");
        FieldInfo temp = new FieldInfo();
        subjectTriggerList.getFieldInfo("dValue", temp);
        int theIndex = temp.m_index;
        // A null event trigger, or the value "1", falls back to the derived trigger.
        String theEventTrigger =
            (eventTrigger == null || eventTrigger.equals("1")) ? derivedEventTrigger
                : eventTrigger;
        if (subjectTriggerList.findRow(theIndex, theEventTrigger) != null)
        {
          triggerFieldsList =
              ResultSetUtils.getValue(subjectTriggerList, "dFolderColumns");
        }
      }
      else if (derivedTriggerType.equals("RecurringTriggerList"))
      {
        ResultSet triggerRset = m_rmaHandler.rmaGetRecurringTrigger(derivedEventTrigger);
        if (triggerRset != null && triggerRset.isRowPresent())
        {
          triggerFieldsList = ResultSetUtils.getValue(triggerRset, "FoldersField");
          if (triggerFieldsList != null)
          {
            // A "table.field" value keeps only the field part, so "T.dX" gives "dX". A dot at
            // position 0 is kept.
            int index = triggerFieldsList.indexOf('.');
            if (index > 0)
            {
              triggerFieldsList = triggerFieldsList.substring(index + 1);
            }
          }
        }
      }

      // Clear the dates in folders metadata
      Properties newProps = drs.getCurrentRowProps();

      // Set binder with folder info
      m_binder.setLocalData(newProps);
      String currentDate = LocaleUtils.formatODBC(new Date());
      m_binder.putLocal("dRecordFilingDate", currentDate);
      m_binder.putLocal("dLastModifiedDate", currentDate);

      // Now, clear the fields found 
      if (triggerFieldsList != null && triggerFieldsList.length() > 0)
      {
        String[] fields = triggerFieldsList.split(",");
        for (int i = 0; i < fields.length; ++i)
        {
          String theField = fields[i].trim();
  
          // The value is read before the field is cleared. dRecordObsoleteDate is cleared only
          // when it holds the same date as one of the three named trigger fields.
          String triggerDate = newProps.getProperty(theField);
          if (theField != null && theField.length() != 0)
          {
            m_binder.putLocal(theField, "");
  
            // Make sure the dRecordObsoleteDate is also cleared, if it's the 
            // same as this theField's value.
            if (theField.equalsIgnoreCase("dRecordCancelledDate")
                || theField.equalsIgnoreCase("dRecordExpirationDate")
                || theField.equalsIgnoreCase("dRecordRescindedDate"))
            {
              String obsoleteDate = newProps.getProperty("dRecordObsoleteDate");
              if (obsoleteDate.equals(triggerDate))
              {
                m_binder.putLocal("dRecordObsoleteDate", "");
              }
            }
          }
        }
      }
      m_workspace.execute("Ufolder", m_binder);
      m_workspace.execute("UfolderMeta", m_binder);
      m_binder.putLocal("dRmaProcessState", "Q");
      m_binder.putLocal("dVitalState", "Q");
      m_service.executeService("EDIT_FOLDER_PROCESS_AND_VITAL_STATE");
      
      // Clear folder cache info
      m_rmaHandler.rmaClearFolderCacheInfo();
      // Restore the binder's local data
      m_binder.setLocalData(oldProps);
    }
  }

  /**
   * Move related records into the new folder part we just created.
   * If todoList is null, we move everything. Else only the items
   * listed in todoList are moved.
   * 
   * @param todoList list of items to move from a task staging table 
   * @throws DataException
   * @throws ServiceException
   */
  protected void rmaMoveItemsToFolderPart(DataResultSet todoList)
      throws DataException, ServiceException
  {
    // Part and source folder IDs are compared in the delimited form, so part V1 gives ", V1,".
    String partFolder = getPartFolderIDPattern(m_binder.getLocal("partFolderID"));
    String oldFolder = m_binder.getAllowMissing("xFolderID");
    String oldCategory = m_binder.getAllowMissing("xCategoryID");

    // The folder path wins when xFolderID is set. With neither xFolderID nor xCategoryID set,
    // nothing is moved.
    if (oldFolder != null && oldFolder.length() > 0)
    {
      rmaMoveItemsToFolderPartFromFolder(partFolder, oldFolder, todoList);
    }
    else if (oldCategory != null && oldCategory.length() > 0)
    {
      rmaMoveItemsToFolderPartFromCategory(partFolder, oldCategory, todoList);
    }
  }

  /**
   * This version moves all the items from a source folder to that of the 
   * new folder part or a subset of the items (those with an ID in the
   * todoList parameter)
   * 
   * @param partFolder
   * @param oldFolder
   * @param todoList
   * @throws DataException
   * @throws ServiceException
   */
  protected void rmaMoveItemsToFolderPartFromFolder(String partFolder, String oldFolder,
      DataResultSet todoList) throws DataException, ServiceException
  {
    boolean processTodoList = todoList != null;

    DataResultSet sourceList = SharedObjects.getTable("ExternalSource");
    boolean processExternal = sourceList != null && !sourceList.isEmpty();

    DataBinder db = new DataBinder();
    if (!processTodoList)
    {
      // dParentID holds the source folder, as set by rmaCreateFolderPartEx().
      db.putLocal("oldFolderID", m_binder.getLocal("dParentID"));
      db.putLocal("newFolderID", m_binder.getLocal("partFolderID"));
      m_workspace.execute("UrecordsFoldersMapFolder", db);

      // Items filed only in the source folder get the part's ID directly. Items that list it among
      // other folders are found by pattern and edited in place. With oldFolder ", 42," and
      // partFolder ", V1,", the list ", 7, 42," becomes ", 7, V1,".
      db.putLocal("xFolderID", partFolder);
      db.putLocal("oldFolderID", oldFolder);
      m_workspace.execute("UdocMetaFolderMultiple", db);

      db.putLocal("oldFolderID", "%" + oldFolder + "%");

      ResultSet rset = m_workspace.createResultSet("QdocMetaFolderPattern", db);
      rset.first();
      while (rset.isRowPresent())
      {
        String dID = rset.getStringValueByName("dID");
        String folderList = rset.getStringValueByName("xFolderID");
        folderList = folderList.replace(oldFolder, partFolder);
        db.putLocal("dID", dID);
        db.putLocal("xFolderID", folderList);

        m_workspace.execute("UdocMetaFolderById", db);
        rset.next();
      }

      if (processExternal)
      {
        sourceList.first();
        while (sourceList.isRowPresent())
        {
          String sourceName = sourceList.getStringValueByName("sourceName");

          // Update the entire xFolderID field, then replace the old folder
          // in the items that list it among other folders.
          db.putLocal("xFolderID", partFolder);
          db.putLocal("oldFolderID", oldFolder);
          m_workspace.execute(sourceName + "UdocMetaFolderMultiple", db);
          db.putLocal("oldFolderID", "%" + oldFolder + "%");
          rset = m_workspace.createResultSet(sourceName + "QdocMetaFolderPattern", db);
          rset.first();
          while (rset.isRowPresent())
          {
            String dID = rset.getStringValueByName("dID");
            String folderList = rset.getStringValueByName("xFolderID");
            folderList = folderList.replace(oldFolder, partFolder);
            db.putLocal("dID", dID);
            db.putLocal("xFolderID", folderList);

            m_workspace.execute(sourceName + "UdocMetaFolderById", db);
            rset.next();
          }
          sourceList.next();
        }
      }
    }
    else
    {
      todoList.first();
      while (todoList.isRowPresent())
      {
        String id = todoList.getStringValueByName("dID");
        String source = todoList.getStringValueByName("dSource");
        db.putLocal("dID", id);
        db.putLocal("oldFolderID", m_binder.getLocal("dParentID")); // Property from caller
        db.putLocal("newFolderID", m_binder.getLocal("partFolderID")); // Property created here
        m_workspace.execute("UrecordsFoldersMapFolderByID", db);

        // A missing dSource selects the local queries; a source name is used as a prefix on the
        // query names.
        if (source == null)
        {
          source = "";
        }

        db.putLocal("oldFolderID", ", " + m_binder.getLocal("dParentID") + ",");
        db.putLocal("xFolderID", ", " + m_binder.getLocal("partFolderID") + ",");
        m_workspace.execute(source + "UdocMetaFolderMultipleByID", db);

        ResultSet rset = m_workspace.createResultSet(source + "QdocMeta", db);
        if (rset == null || rset.isEmpty())
        {
          ; // Item not found in this repository, ignore
        }
        else
        {
          String folderList = rset.getStringValueByName("xFolderID");
          folderList = folderList.replace(oldFolder, partFolder);
          db.putLocal("xFolderID", folderList);
          m_workspace.execute(source + "UdocMetaFolderById", db);
          // Step completion is skipped for scheduled parts and for items not found.
          boolean skipMarkCompleteStep = m_service.isConditionVarTrue("SkipMarkStepComplete");
          if (!skipMarkCompleteStep)
          {
            rmaMarkContentPartStepComplete(todoList.getCurrentRowProps());
          }
        }
        todoList.next();
      }
    } 

    // Backup some values that we need after clearing the cached
    // objects using rmaClearFolderCacheInfo
    String origFolder = m_binder.getLocal("dParentID");
    String parentFolder = m_binder.getLocal("partFolderID");

    // Clear cached info from the old folder being processed
    m_rmaHandler.rmaClearFolderCacheInfo();

    // Later actions see dFolderID as the new part and origFolderID as the source folder.
    m_binder.putLocal("origFolderID", origFolder);
    m_binder.putLocal("dFolderID", parentFolder);
  }

  /**
   * Moves the items of a category into the new part folder. If
   * todoList is null all items of the category are moved,
   * otherwise only the items listed in todoList.
   * 
   * @param partFolder
   * @param oldCategory
   * @param todoList
   * @throws DataException
   * @throws ServiceException
   */
  protected void rmaMoveItemsToFolderPartFromCategory(String partFolder,
      String oldCategory, DataResultSet todoList) throws DataException,
      ServiceException
  {
    boolean processTodoList = todoList != null;

    DataResultSet sourceList = SharedObjects.getTable("ExternalSource");
    boolean processExternal = sourceList != null && !sourceList.isEmpty();

    DataBinder db = new DataBinder();
    db.putLocal("xFolderID", partFolder);
    db.putLocal("xCategoryID", oldCategory);

    if (!processTodoList)
    {
      // Move everything from the old category
      m_workspace.execute("UdocMetaFolderFromCategory", db);

      if (processExternal)
      {
        sourceList.first();
        while (sourceList.isRowPresent())
        {
          String sourceName = sourceList.getStringValueByName("sourceName");
          m_workspace.execute(sourceName + "UdocMetaFolderFromCategory", db);
          sourceList.next();
        }
      }
    }
    else
    {
      // Only move the items listed in the todoList
      todoList.first();
      while (todoList.isRowPresent())
      {
        String id = todoList.getStringValueByName("dID");
        String source = todoList.getStringValueByName("dSource");
        db.putLocal("dID", id);
        if (source == null || source.length() == 0)
        {
          m_workspace.execute("UdocMetaFolderFromCategoryByID", db);
        }
        else
        {
          // Non-CS repositories
          m_workspace.execute(source + "UdocMetaFolderFromCategoryByID", db);
        }
        boolean skipMarkCompleteStep = m_service.isConditionVarTrue("SkipMarkStepComplete");
        if (!skipMarkCompleteStep)
        {
          rmaMarkContentPartStepComplete(todoList.getCurrentRowProps());
        }
        todoList.next();
      }
    }

    // Add the moved items to the RecordsFoldersMap of the part folder
    rmaUpdateRecordsFoldersMap(m_binder.getLocal("partFolderID"), processExternal);

    // Backup some values that we need after clearing the cached
    // objects using rmaClearFolderCacheInfo
    String origFolder = m_binder.getLocal("dFolderID");
    String parentFolder = m_binder.getLocal("partFolderID");

    // Clear cached info from the old folder being processed
    m_rmaHandler.rmaClearFolderCacheInfo();

    m_binder.putLocal("origFolderID", origFolder);
    m_binder.putLocal("dFolderID", parentFolder);
  }

  /**
   * set the folderIDPattern value as expected by the SQL queries 
   * containing folderIDPattern
   * 
   * @throws DataException
   */
  public void setPartFolderIDPattern() throws DataException
  {
    // For dFolderID 42, folderIDPattern becomes "%, 42,%".
    setPartFolderPattern(m_binder, m_binder.get("dFolderID"));
  }
  protected void setPartFolderPattern(DataBinder db, String folderID)
  {
    db.putLocal("folderIDPattern", "%" + getPartFolderIDPattern(folderID) + "%");
  }

  protected String getPartFolderIDPattern(String folderID)
  {
    return ", " + folderID + ",";
  }

  /*
   * Add the items in the given folder to the RecordsFoldersMap table,
   * so that ACL processing works for the moved items as it does for
   * the original records.
   */
  protected void rmaUpdateRecordsFoldersMap(String folderID, boolean processExternal)
      throws DataException
  {
    DataBinder db = new DataBinder();
    ResultSet rset;
    DataResultSet drset;
    db.putLocal("dFolderID", folderID);
    setPartFolderPattern(db, folderID);
    rset = m_workspace.createResultSet("QfolderDocMeta", db);
    drset = new DataResultSet();
    drset.copy(rset);

    // Used as a set of dIDs, so each item is inserted once even if the query returns it on several
    // rows. A new set for each external source lets the same dID be inserted once per source.
    Properties dIDInserted = new Properties();
    drset.first();
    while (drset.isRowPresent())
    {
      if (dIDInserted.get(drset.getStringValueByName("dID")) == null)
      {
        db.putLocal("dRevClassID", drset.getStringValueByName("dRevClassID"));
        db.putLocal("dDocName", drset.getStringValueByName("dDocName"));
        db.putLocal("dID", drset.getStringValueByName("dID"));
        // An empty dSource marks a local item.
        db.putLocal("dSource", "");
        m_workspace.execute("IfoldersRecordsMap", db);
        dIDInserted.put(drset.getStringValueByName("dID"), drset.getStringValueByName("dID"));
      }
      drset.next();
    }

    if (processExternal)
    {
      DataResultSet sourceList = SharedObjects.getTable("ExternalSource");

      sourceList.first();
      while (sourceList.isRowPresent())
      {
        String sourceName = sourceList.getStringValueByName("sourceName");

        rset = m_workspace.createResultSet(sourceName + "QfolderDocMeta", db);
        drset = new DataResultSet();
        drset.copy(rset);

        dIDInserted = new Properties();
        drset.first();
        while (drset.isRowPresent())
        {
          // From external sources, only rows flagged xIsRecord are mapped.
          boolean isRecord =
              StringUtils.convertToBool(drset.getStringValueByName("xIsRecord"), false);

          if (isRecord && dIDInserted.get(drset.getStringValueByName("dID")) == null)
          {
            db.putLocal("dRevClassID", ""); // No dRevClassID for external references
            db.putLocal("dDocName", drset.getStringValueByName("dDocName"));
            db.putLocal("dID", drset.getStringValueByName("dID"));
            db.putLocal("dSource", sourceName);
            m_workspace.execute("IfoldersRecordsMap", db);
            dIDInserted.put(drset.getStringValueByName("dID"), drset.getStringValueByName("dID"));
          }
          drset.next();
        }
        sourceList.next();
      }
    }
  }

  /**
   * Create, replace or delete the part schedule of a folder or
   * category based on screen information.
   *
   */
  public void rmaCreateOrEditPartSchedule() throws DataException
  {
    boolean isScheduled = StringUtils.convertToBool(m_binder.getLocal("isScheduled"), false);
    String type = m_binder.getLocal("ScheduleType");
    String dFolderID = m_binder.getLocal("dFolderID");
    if (dFolderID == null || dFolderID.length() == 0)
    {
      // "##" stands for a missing folder ID
      dFolderID = "##";
    }
    String dCategoryID = m_binder.getLocal("dCategoryID");
    if (dCategoryID == null || dCategoryID.length() == 0)
    {
      // "##" stands for a missing category ID
      dCategoryID = "##";
    }

    String now = LocaleUtils.formatODBC(new Date());

    DataBinder db = new DataBinder();
    db.putLocal("dFolderID", dFolderID);
    db.putLocal("dCategoryID", dCategoryID);
    db.putLocal("dCreateDate", now);
    db.putLocal("dLastActionDate", now);
    if (!isScheduled)
    {
      // Unscheduling only deletes. Scheduling deletes the existing schedule first and then inserts
      // the new values, with dCreateDate restarted at now.
      m_workspace.execute("DrmaPartSchedule", db);
    }
    else
    {
      db.putLocal("dScheduleType", type);
      // Units and value come from fields named after the schedule type; for example, type numDocs
      // reads numDocs_unit and numDocs_value. A missing unit becomes "", while a missing value is
      // stored as it is.
      String units = m_binder.getLocal(type + "_unit");
      if (units == null)
      {
        units = "";
      }
      String value = m_binder.getLocal(type + "_value");
      db.putLocal("dScheduleUnits", units);
      db.putLocal("dScheduleValue", value);
      m_workspace.execute("DrmaPartSchedule", db);
      m_workspace.execute("IrmaPartSchedule", db);
    }
  }

  /**
   * Load the part schedule for a folder or category into the
   * result set named by the action parameter.
   *
   * @throws DataException
   * @throws ServiceException
   */
  public void rmaPartScheduleLoad() throws ServiceException, DataException
  {
    if (m_currentAction.getNumParams() > 0)
    {
      String folderID = m_binder.getLocal("dFolderID");
      if (folderID == null || folderID.length() == 0)
      {
        // "##" stands for a missing folder ID
        m_binder.putLocal("dFolderID", "##");
      }
      String categoryID = m_binder.getLocal("dCategoryID");
      if (categoryID == null || categoryID.length() == 0)
      {
        // "##" stands for a missing category ID
        m_binder.putLocal("dCategoryID", "##");
      }

      ResultSet schedRset = m_workspace.createResultSet("QrmaPartSchedules", m_binder);

      DataResultSet drs = new DataResultSet();
      drs.copy(schedRset);

      // Only add the result set when a schedule exists
      if (schedRset != null && !schedRset.isEmpty())
      {
        m_binder.addResultSet(m_currentAction.getParamAt(0), drs);
      }
    }
  }

  /**
   * Create the scheduled part volumes that are due.
   *
   * @throws DataException
   * @throws ServiceException
   */
  public void rmaProcessCreatePartScheduleActions() throws ServiceException, DataException
  {
    if (m_currentAction.getNumParams() > 0)
    {
      String rsetName = m_currentAction.getParamAt(0);
      ResultSet rset = m_binder.getResultSet(rsetName);
      rset.first();
      while (rset.isRowPresent())
      {
        RecordsProcessingUtils.extendTaskLock(m_workspace, m_binder);
        String dFolderID = rset.getStringValueByName("dFolderID");
        // The schedule table holds "##" for a missing ID (see rmaCreateOrEditPartSchedule()). It
        // is turned back into "" here, and into "##" again for the update key.
        if (dFolderID.equals("##"))
        {
          dFolderID = "";
        }
        String dCategoryID = rset.getStringValueByName("dCategoryID");
        if (dCategoryID.equals("##"))
        {
          dCategoryID = "";
        }
        String type = rset.getStringValueByName("dScheduleType");
        String units = rset.getStringValueByName("dScheduleUnits");
        String value = rset.getStringValueByName("dScheduleValue");
        String createDate = rset.getStringValueByName("dCreateDate");
        String actionDate = rset.getStringValueByName("dLastActionDate");

        // dLastActionDate only moves forward when a part was created, so a timed schedule that was
        // not due keeps counting from its previous action.
        if (checkScheduleAndCreateFolderPart(dCategoryID, dFolderID, type, value,
            units, createDate, actionDate))
        {
          String dLastActionDate = LocaleUtils.formatODBC(new Date());
          DataBinder db = new DataBinder();
          db.putLocal("dLastActionDate", dLastActionDate);
          db.putLocal("dFolderID", dFolderID.length() == 0 ? "##" : dFolderID);
          db.putLocal("dCategoryID", dCategoryID.length() == 0 ? "##" : dCategoryID);
          db.putLocal("dScheduleType", type);
          m_workspace.execute("UrmaPartScheduleAction", db);
        }
        rset.next();
      }
    }
  }

  /**
   * Decides whether a schedule is due and, if so, creates a part. numDocs is due when the folder,
   * or the category across local and external items, holds at least value items. timed is due when
   * the interval has passed since the last action, or since creation. Any other type is never due.
   */
  private boolean checkScheduleAndCreateFolderPart(String categoryID, String folderID,
      String type, String value, String units, String createDate, String actionDate)
      throws ServiceException, DataException
  {
    boolean retVal = false;
    // value must be a decimal integer. Integer.valueOf() throws NumberFormatException otherwise,
    // and nothing here catches it, so the whole schedule loop of the caller ends.
    int val = Integer.valueOf(value);

    if (type.equalsIgnoreCase("numDocs"))
    {
      // rmaCreatePartManual() reads NumScheduledVolumeItems to cap the number of items moved into
      // the new part.
      m_binder.putLocal("NumScheduledVolumeItems", val + "");

      DataBinder db = new DataBinder();
      if (folderID != null && folderID.length() > 0)
      {
        db.putLocal("dFolderID", folderID);
        DataResultSet drset = new DataResultSet();
        drset.copy(m_workspace.createResultSet("QrecordsInFolder", db));
        retVal = (drset.getNumRows() >= val);
      }
      else
      {
        db.putLocal("xCategoryID", categoryID);
        db.putLocal("xFolderID", "");

        DataResultSet sourceList = SharedObjects.getTable("ExternalSource");
        DataResultSet drset = new DataResultSet();
        drset.copy(m_workspace.createResultSet("QdocMetaFolderOrCategory", db));
        // Local items are counted first. External sources are only queried while the total is
        // below val, and the loop stops as soon as val is reached.
        int num = drset.getNumRows();
        if (num < val && sourceList != null)
        {
          sourceList.first();
          while (sourceList.isRowPresent())
          {
            String sourceName = sourceList.getStringValueByName("sourceName");
            drset.removeAll();
            drset.copy(m_workspace.createResultSet(sourceName
                + "QdocMetaFolderOrCategory", db));
            num += drset.getNumRows();
            if (num >= val)
            {
              break;
            }
            sourceList.next();
          }
        }
        if (num >= val)
        {
          retVal = true;
        }
      }
    }
    else if (type.equalsIgnoreCase("timed"))
    {
      Calendar currCal = Calendar.getInstance();
      currCal.setTime(new Date());
      Calendar prevCal = Calendar.getInstance();
      if (actionDate != null && actionDate.length() > 0)
      {
        prevCal.setTime(LocaleResources.parseDate(actionDate, m_service));
      }
      else
      {
        prevCal.setTime(LocaleResources.parseDate(createDate, m_service));
      }

      // Advance the last action time by the schedule interval
      Calendar nextCal = prevCal;

      // nextCal is the same object as prevCal, so the interval is added to the last action time.
      // With units wwRmaWeeks and value 2, a part is due 14 days after dLastActionDate, or after
      // dCreateDate when no action has run yet. A unit not listed here adds nothing, so the
      // schedule is due at once.
      if (units.equalsIgnoreCase("wwRmaDays"))
      {
        nextCal.add(Calendar.DAY_OF_MONTH, val);
      }
      else if (units.equalsIgnoreCase("wwRmaWeeks"))
      {
        nextCal.add(Calendar.DAY_OF_MONTH, val * 7);
      }
      else if (units.equalsIgnoreCase("wwRmaMonths"))
      {
        nextCal.add(Calendar.MONTH, val);
      }
      else if (units.equalsIgnoreCase("wwRmaYears"))
      {
        nextCal.add(Calendar.YEAR, val);
      }
      if (nextCal.equals(currCal) || nextCal.before(currCal))
      {
        retVal = true;
      }
    }

    if (retVal)
    {
      processCreateScheduledFolderPart(folderID, categoryID, m_binder);
      // For numDocs schedules the check runs again with the same values after each part, so
      // further parts are created while the count still reaches val. The inner results are not
      // used, and this call still returns true.
      if (type.equalsIgnoreCase("numDocs"))
      {
        checkScheduleAndCreateFolderPart(categoryID, folderID, type, value,
            units, createDate, actionDate);
      }
    }
    return retVal;
  }

  /**
   * Puts the parent's ID and name under the names rmaCreatePartManual() reads, then runs
   * CREATE_PART_SUB_SERVICE. A folder ID wins over a category ID, and with neither nothing runs.
   * db is only the binder for the cached metadata query.
   */
  private void processCreateScheduledFolderPart(String folderID, String categoryID,
      DataBinder db) throws DataException, ServiceException
  {
    m_binder.putLocal("dSecurityGroup", "RecordsGroup");
    m_binder.putLocal("dDocAuthor", "sysadmin");

    if (folderID != null && folderID.length() > 0)
    {
      m_binder.putLocal("dParentID", folderID);
      DataResultSet folderInfo = CacheHandler.getCachedQuery(folderID,
          NorraNoHandler.m_folderMetaQuery,
          m_workspace, db);
      m_binder.putLocal("dParentName", folderInfo.getStringValueByName("dFolderName"));
      m_service.executeService("CREATE_PART_SUB_SERVICE");
    }
    else if (categoryID != null && categoryID.length() > 0)
    {
      m_binder.putLocal("dCategoryID", categoryID);
      DataResultSet folderInfo = CacheHandler.getCachedQuery(categoryID,
          NorraNoHandler.m_catMetaQuery,
          m_workspace, db);
      m_binder.putLocal("dCategoryName", folderInfo.getStringValueByName("dCategoryName"));
      m_service.executeService("CREATE_PART_SUB_SERVICE");
    }
  }

  /**
  * Sets the containsOnly field of the parent folder: R - records for
  * the folders of an external item, otherwise the file plan type.
  *
  * @throws DataException
  * @throws ServiceException
  */
  public void rmaSetParentContainsOnly() throws DataException, ServiceException
  {
    if (!m_isFilePlanEnabled)
    {
      return;
    }

    String isExtItemStr = m_binder.getAllowMissing("IsExtItem");
    boolean isExtItem = StringUtils.convertToBool(isExtItemStr, false);
    if (isExtItem)
    {
      // xFolderID must be present for an external item. Its comma list is split with '^' as the
      // escape character, and each non-empty entry is marked "R".
      String xFolderID = m_binder.getLocal("xFolderID");
      if (xFolderID.length() > 0)
      {
        Vector folderV = StringUtils.parseArrayEx(xFolderID, ',', '^', true);
        for (int i = 0; i < folderV.size(); ++i)
        {
          String folderID = (String)folderV.elementAt(i);
          if (folderID != null && folderID.length() > 0)
          {
            updateFoldersContainsOnly(folderID, "R", m_workspace);
          }
        }
      }
    }
    else
    {
      String dParentID = m_binder.getAllowMissing("dParentID");
      if (dParentID == null || dParentID.length() == 0)
      {
        return;
      }
  
      // Check file plan type
      String dFilePlanType = m_binder.getAllowMissing("dFilePlanType");
      if (dFilePlanType == null || dFilePlanType.length() == 0 || dFilePlanType.equals("V"))
      {
        // Volumes do not change the parent
        return;
      }
  
      updateFoldersContainsOnly(dParentID, dFilePlanType, m_workspace);
    }
  }

  /**
   * Clears the containsOnly field of the parent folder when it
   * has no child folders left.
   * 
   * @throws DataException
   * @throws ServiceException
   */
  public void rmaClearParentContainsOnly() throws DataException, ServiceException
  {
    if (!m_isFilePlanEnabled)
    {
      return;
    }

    String dParentID = m_binder.getAllowMissing("dParentID");
    if (dParentID == null || dParentID.length() == 0)
    {
      return;
    }

    DataBinder db = new DataBinder();
    db.putLocal("dParentID", dParentID);
    ResultSet childList = m_workspace.createResultSet("QfolderParentID", db);
    // Cleared only when QfolderParentID finds no child folder left.
    if (childList.isEmpty())
    {
      updateFoldersContainsOnly(dParentID, "", m_workspace);
    }
  }

  /**
   * Writes the containsOnly value and drops the folder's cached metadata, so later cached queries
   * read the new value.
   */
  public void updateFoldersContainsOnly(String folderID, String containsOnly , Workspace workspace)
      throws DataException, ServiceException
  {
    Properties prop = new Properties();
    PropParameters args = new PropParameters(prop);
    prop.put("dFolderID", folderID);
    prop.put("dContainsOnly", containsOnly);
    workspace.execute("UfolderContainsOnly", args);

    // Clear cached info of the updated folder
    m_rmaHandler.rmaClearFolderCacheInfoEx(folderID);
  }
  
  /**
   * Set Derived Categories when creating or editing a file plan folder
   * 
   * @throws DataException
   * @throws ServiceException
   */
  public void rmaSetFilePlanDerivedCategories() throws DataException, ServiceException
  {
    if (!m_isFilePlanEnabled)
    {
      return;
    }

    boolean isFilePlan = StringUtils.convertToBool(
        m_binder.getAllowMissing("dIsFilePlan"), false);
    if (isFilePlan)
    {
      // The folder's own categories are normalised to the ",id,id," form with leading and trailing
      // commas. "A, B" becomes ",A, B," here and ",A,B," after the replace below.
      String derivedCategories = "," + m_binder.getAllowMissing("dCategories");
      if (derivedCategories.lastIndexOf(",") != (derivedCategories.length() - 1))
      {
        derivedCategories += ",";
      }
      // The first action parameter must be present. Only "EDIT" pushes the list down to the
      // existing child folders.
      String action = m_currentAction.getParamAt(0);

      // Get Parent Derived Categories
      derivedCategories = derivedCategories.replace(", ", ",");
      String dParentID = m_binder.getLocal("dParentID");
      if (dParentID == null || dParentID.length() == 0)
      {
        ; // We are putting the folder at the root level
      }
      else
      {
        DataBinder db = new DataBinder();
        db.putLocal("dFolderID", dParentID);

        ResultSet rset = CacheHandler.getCachedQuery(dParentID,
            NorraNoHandler.m_folderMetaQuery,
            m_workspace, db);

        if (rset.first())
        {
          // Get value of the parent folder's dDerivedCategories field:
          String parentDerivedCategories = rset.getStringValueByName("dDerivedCategories");

          if (parentDerivedCategories == null || parentDerivedCategories.length() == 0)
          {
            // Parent has no derived categories
          }
          else
          {
            // Now, add the parent Derived categories, if they do not exist in the
            // derived category list

            String parentDerCat[] = parentDerivedCategories.split(",");
            // Parent IDs missing from the list are appended, so own ",A,B," with parent ",B,C,"
            // gives ",A,B,C,". The empty token from the parent's leading comma yields ",," and is
            // skipped.
            for (int i = 0; i < parentDerCat.length; ++i)
            {
              // Category path is as follows: ,catID,
              // All categories are so: ,...,
              String testString = "," + parentDerCat[i] + ",";
              if (derivedCategories.indexOf(testString) == -1
                  && !testString.equals(",,"))
              {
                derivedCategories += parentDerCat[i] + ",";
              }
            }
          }
        }
      }

      // Finally, set the category list
      m_binder.putLocal("dDerivedCategories", derivedCategories);

      // Now, check through child list, and add this folder category path to
      // the categories in the child list. For example, if the current folder
      // category path = ,A,B,C, go through child folders, and add the values
      // A,B,C belonging to this folder to each child's category paths

      if (action.equals("EDIT"))
      {
        // Now, set child entries. Make sure we don't write over the props
        // currently loaded into the binder.
        Properties oldData = m_binder.getLocalData();
        // The recursion replaces the binder's local data for every changed child, so the saved
        // data is put back afterwards.
        rmaSetChildrenFilePlanDerivedCategories(
            m_binder.getLocal("dFolderID"), derivedCategories);
        m_binder.setLocalData(oldData);
      }
    }
  }

  /**
   * Set the Children derived categories based on recursion.
   *
   * @param folderID
   * @param derivedList
   * @throws DataException
   * @throws ServiceException
   */
  private void rmaSetChildrenFilePlanDerivedCategories(String folderID,
      String derivedList) throws DataException, ServiceException
  {
    DataBinder db = new DataBinder();
    db.putLocal("dFolderID", folderID);

    DataResultSet drset = CacheHandler.getCachedQuery(folderID,
        NorraNoHandler.m_folderChildrenQuery,
        m_workspace, db);

    drset.first();
    while (drset.isRowPresent())
    {
      // A child's new derived list is its own dCategories in ",id," form plus every ID of the
      // parent's derived list. Its old dDerivedCategories value is not consulted.
      String childCategories = "," + drset.getStringValueByName("dCategories").replace(", ", ",");
      if (childCategories.lastIndexOf(",") != (childCategories.length() - 1))
      {
        childCategories += ",";
      }

      String derivedCategories[] = derivedList.split(",");
      boolean isChildCategoriesChanged = false;
      for (int i = 0; i < derivedCategories.length; ++i)
      {
        // Category path is as follows: ,catID,
        // All categories are so: ,...,
        String testString = "," + derivedCategories[i] + ",";
        if (childCategories.indexOf(testString) == -1
            && !testString.equals(",,"))
        {
          childCategories += derivedCategories[i] + ",";
          isChildCategoriesChanged = true;
        }
      }

      // Only changed children are written and descended into, so a subtree whose categories
      // already hold the parent's list is not visited.
      if (isChildCategoriesChanged)
      {
        // At this point, update the metadata and the process state
        String childFolderID = drset.getStringValueByName("dFolderID");
        db.putLocal("dFolderID", childFolderID);
        db.putLocal("dDerivedCategories", childCategories);

        m_workspace.execute("UfolderDerivedCategories", db);

        db.putLocal("dRmaProcessState", "Q");
        db.putLocal("dVitalState", "Q");
        // The sub service works on the binder's local data, so that data is replaced by db, which
        // now describes this child. db is reused for the following children.
        m_binder.setLocalData(db.getLocalData());
        m_service.executeService("EDIT_FOLDER_PROCESS_AND_VITAL_STATE");
        rmaSetChildrenFilePlanDerivedCategories(childFolderID,
            childCategories);
      }
      drset.next();
    }
  }


  /**
   * Check for child content of the given object. Also caches the info so that we
   * only have to re-check if we move content into the folder.
   * 
   * @param objType
   *          Specify either 'folder' or 'category' as the objType
   * @param objID
   * @param service
   * @return boolean
   */
  public static boolean rmaHasContentChildren(String objType, String objID,
      Service service)
  {
    boolean retVal = false;
    DataBinder binder = service.getBinder();
    // The answer is kept in the binder locals as "1" or "0" under a key such as
    // "folder:42:hasContentChildren". Later calls for the same object on the same binder return it
    // without querying.
    String hasChildren =
        binder.getLocal(objType + ":" + objID + ":hasContentChildren");
    if (hasChildren != null && hasChildren.length() > 0)
    {
      // Already have a value, return it
      return StringUtils.convertToBool(hasChildren, false);
    }

    String rmaType = binder.getLocal("rmaType"); // Skip the check when rmaType is set
    // Any rmaType value, even an empty one, returns false without querying and without storing the
    // answer.
    if (rmaType != null)
    {
      return retVal;
    }

    DataBinder db = new DataBinder();
    // A query failure counts as no content, and that false answer is stored too. An objType other
    // than folder or category is also answered false.
    try
    {
      Workspace ws = service.getWorkspace();
      // Folders are checked in the local repository only. Categories fall back to each external
      // source in turn, stopping at the first one that has a record.
      if (objType.equals("folder"))
      {
        db.putLocal("dFolderID", objID);
        ResultSet rset = ws.createResultSet("QrecordsInFolder", db);
        if (rset == null || rset.isEmpty())
        {
          // Couldn't find any folder children
        }
        else
        {
          retVal = true;
        }
      }
      else if (objType.equals("category"))
      {
        db.putLocal("dCategoryID", objID);
        ResultSet rset = ws.createResultSet("QrecordsInCategory", db);
        if (rset == null || rset.isEmpty())
        {
          // Couldn't find any category children, check external sources
          DataResultSet sources = SharedObjects.getTable("ExternalSource");
          if (sources == null || sources.isEmpty())
          {
            ; // No items to check
          }
          else
          {
            sources.first();
            while (sources.isRowPresent())
            {
              String sourceName = sources.getStringValueByName("sourceName");
              rset = ws.createResultSet(sourceName + "QrecordsInCategory", db);
              if (rset == null || rset.isEmpty())
              {
                ; // Keep checking external repositories
              }
              else
              {
                // We found our first record
                retVal = true;
                break;
              }
              sources.next();
            }
          }
        }
        else
        {
          retVal = true;
        }
      }
    }
    catch (DataException e)
    {
      // Abort, setting retVal = false
      retVal = false;
    }

    // Save the return value for future use
    binder.putLocal(objType + ":" + objID + ":hasContentChildren", retVal ? "1" : "0");
    return retVal;
  }

  /**
   * Removes categoryID from the category lists of the folder in folderProps and, recursively, of
   * its child folders, writing each folder back. Returns at once when folderProps is null or
   * empty.
   */
  public static void removeCategoryFromFilePlanDerivedCategories(Properties folderProps,
      String categoryID, Service service, Workspace workspace)
      throws ServiceException, DataException
  {
    if (folderProps == null || folderProps.isEmpty())
    {
      // No folder to update
      return;
    }

    String dCategories = folderProps.getProperty("dCategories");
    String dDerivedCategories = folderProps.getProperty("dDerivedCategories");
    String dFolderID = folderProps.getProperty("dFolderID");

    // dCategories and dDerivedCategories use different delimiters, ", id," and ",id,". Removing B
    // turns ", A, B," into ", A," and ",A,B,C," into ",A,C,". replaceAll() treats categoryID as a
    // regular expression.
    dCategories = dCategories.replaceAll(", " + categoryID + ",", ",");
    dDerivedCategories = dDerivedCategories.replaceAll("," + categoryID + ",", ",");

    DataBinder db = new DataBinder();
    // db starts from the folder's own properties, so the updates write its full row. It also
    // serves as the binder for the children query.
    db.setLocalData(folderProps);
    db.putLocal("dCategories", dCategories);
    db.putLocal("dDerivedCategories", dDerivedCategories);
    // The folder gets process state "O" and a new random segment ID along with its reduced
    // category lists.
    db.putLocal("dRmaProcessState", "O");
    db.putLocal("dLastModifiedDate", LocaleUtils.formatODBC(new Date()));
    db.putLocal("dRmaSegmentID", RecordsProcessingUtils.getRandomRmaSegmentID());
    workspace.execute("Ufolder", db);
    workspace.execute("UfolderSegmentID", db);
    workspace.execute("UfolderProcessState", db);

    // Remember the folders that were already cleared
    Vector<String> foldersCleared =
        (Vector<String>)service.getCachedObject("ClearedFolderCategories");
    // The list lives on the service for its whole run. It stops the recursion from visiting a
    // folder twice, and any folder already in it is also skipped by later calls in the same
    // service.
    if (foldersCleared == null)
    {
      foldersCleared = new Vector<String>();
    }
    foldersCleared.add(dFolderID);
    service.setCachedObject("ClearedFolderCategories", foldersCleared);

    // Get list of children for this folder
    ResultSet folderChildren =
        CacheHandler.getCachedQuery(dFolderID,
            NorraNoHandler.m_folderChildrenQuery, workspace, db);
    if (folderChildren != null && !folderChildren.isEmpty())
    {
      // Clear categories for each child, do not recursively clear folders that
      // were already cleared
      folderChildren.first();
      while (folderChildren.isRowPresent())
      {
        String childFolder = folderChildren.getStringValueByName("dFolderID");
        if (!foldersCleared.contains(childFolder))
        {
          removeCategoryFromFilePlanDerivedCategories(((DataResultSet)folderChildren)
              .getCurrentRowProps(), categoryID, service, workspace);
        }
        folderChildren.next();
      }
    }
  }
  public static String PART_BATCH_ACTION = "VOLUME";
  protected NorraNoHandler m_rmaHandler;
  public boolean m_isFilePlanEnabled;

  public static Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=7.3.5.185,relengDate=2013-07-11 17:07:21Z,releaseRevision=$Rev: 106801 $";
  }
}
