package norrano;
import zendatra.common.FileUtils;
import zendatra.common.NumberUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.MutableResultSet;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.server.FileService;
import zendatra.server.PageMerger;
import zendatra.server.ServiceHandler;
import zendatra.shared.PluginFilters;
import zendatra.shared.ResultSetTreeSort;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipOutputStream;

public class RmaProcessingHandler extends ServiceHandler
{
  protected NorraNoHandler m_rmaHandler = null;
  protected RmaCommonHandler m_rmaCommonHandler = null;

  protected boolean processExternalVitalOrDisposition(String dSource, String dispAction,
                                                      boolean[] flags,
                                                      String externalSubService,
                                                      String recordPluginFilterName,
                                                      MutableResultSet updateExternalRecordList,
                                                      MutableResultSet approveExternalRecordList,
                                                      Properties processedExtItemsMap,
                                                      Properties notObtainableFoldersMap,
                                                      Properties updateExternalRecordProps)
                      throws ServiceException, DataException
  {
    // Returning true means this item is skipped and the caller moves on; false means it was taken
    // into a list or handed to the sub service.
    String dID = m_binder.getAllowMissing("dID");
    if (dID == null || dID.length() == 0)
    {
      return true;
    }
    // Each dID is handled once per run. It is recorded before any check, so an item skipped below
    // is not retried in the same run either.
    if (processedExtItemsMap.get(dID) != null)
    {
      return true;
    }
    processedExtItemsMap.put(dID, "1");

    String extDocInfoQuery = dSource + "QexternalDocInfo";

    boolean isMarkCompleted = StringUtils.convertToBool(m_binder.getLocal("isMarkCompleted"), false);
    boolean isExport = StringUtils.convertToBool(m_binder.getLocal("isExport"), false);
    boolean isMarkCompleteAction = RmaExternalHandler.rmaIsMarkCompleteAction(
                                                   dispAction, dSource);
    // E.g dID = 123, dSource=Physical => xDerivedIsFrozen
    // dID = 123, dSource = extOne1 =>  xIsFrozen
    boolean checkIsFrozen = flags[0];
    boolean isVitalProcessing = flags[1];
    boolean isMarkApproved = flags[2];
    boolean updateCutoffStatus = flags[3];
    boolean isGetAllRecordsFirst = flags[4];
    boolean isFolderDisp = flags[5];

    boolean isNotObtainable = false;
    boolean isMarkItemCompleted = false;

    // get the external item's info
    ResultSet rset = m_workspace.createResultSet(extDocInfoQuery, m_binder);
    if (rset == null || rset.isEmpty())
    {
      return true; // processed all for this iteration
    }

    DataResultSet docInfo = new DataResultSet();
    docInfo.copy(rset); // Need a non-shared resultset otherwise result
    // gets overwritten.
    // Need to put result set props onto binder.
    Properties rsetProperties = docInfo.getCurrentRowProps();
    // Every column of the item's row becomes a binder local, so the history query, the filter and
    // the sub service below all see this item's values.
    Enumeration e = rsetProperties.keys();
    while (e.hasMoreElements())
    {
      String key = (String)e.nextElement();
      String value = rsetProperties.getProperty(key);
      m_binder.putLocal(key, value);
    }

    // Check disposition column of current item
    if (!(isVitalProcessing || isMarkCompleted || isExport))
    {
      m_binder.putLocal("dObjectType", "record");
      // check for disposition history attached to this record that is 'completed' state might be
      // marked as completed for external repository
      String extDispInfoQuery = dSource + "QrecordDispositionsHistory";
      rset = m_workspace.createResultSet(extDispInfoQuery, m_binder);
      DataResultSet dispInfo = new DataResultSet();
      dispInfo.copy(rset);
      if (dispInfo.isRowPresent()) // history found
      {
        String dActionState = ResultSetUtils.getValue(dispInfo, "dActionState");
        if (isMarkCompleteAction || isMarkApproved)
        {
          if ((dActionState != null) && (dActionState.length() > 0) &&
              (dActionState.equalsIgnoreCase("A")))
          {
            // Already marked as approved in external repository
            return true; // go on to the next item
          }
        }
        else
        {
          if ((dActionState != null) && (dActionState.length() > 0) &&
              (dActionState.equalsIgnoreCase("C")))
          {
            // Already marked as completed in external repository
            return true; // go on to the next item
          }
        }
      }
    }

    // Progressively build resultset with new fields

    Vector fieldsName = getFieldsName(docInfo);
    Vector allFields = new Vector();
    Vector newFields = new Vector();
    // The first item fixes the column layout of both lists. Later items whose query returns extra
    // columns have those columns appended to both lists, so the two lists always keep the same
    // layout and new rows line up with it.
    if (updateExternalRecordList.getNumFields() == 0)
    {
      //no fields get from docInfo
      updateExternalRecordList.copyFieldInfo(docInfo);
      approveExternalRecordList.copyFieldInfo(updateExternalRecordList);
      allFields = fieldsName;
    }
    else
    {
      //only get fields not obtained
      allFields = getFieldsName(updateExternalRecordList);
      newFields = findNewFields(allFields, docInfo);
      if (newFields != null && !newFields.isEmpty())
      {
        updateExternalRecordList.appendFields(newFields);
        approveExternalRecordList.appendFields(newFields);
        allFields = getFieldsName(updateExternalRecordList);
      }
    }

    // Add row to map
    String docName = ResultSetUtils.getValue(docInfo, "dDocName");
    // An item without dDocName is skipped, but the list layout may already have been extended
    // above.
    if (docName != null && docName.length() != 0)
    {
      m_binder.putLocal("dDocName", docName);
    }
    else
    {
      return true;
    }

    // Set up filter to allow service to be cancelled.
    if ((vitalOrDispositionProcessingFilterEx(docInfo, recordPluginFilterName) != 0))
    {
      return true;
    }

    // Check if record is frozen.
    if (checkIsFrozen)
    {
      String xIsFrozen = ResultSetUtils.getValue(docInfo, "xIsFrozen");
      if (xIsFrozen != null && xIsFrozen.equals("1"))
      {
        isNotObtainable = true;
      }
      if (dSource != null && dSource.equals("Physical"))
      {
        xIsFrozen = ResultSetUtils.getValue(docInfo, "xDerivedIsFrozen");
        if (xIsFrozen != null && xIsFrozen.equals("1"))
        {
          isNotObtainable = true;
        }
      }
    }

    // check for physical items not obtainable to record
    if (dSource != null && dSource.equals("Physical"))
    {
      if (!isNotObtainable)
      {
        if (physicalItemsNotObtainable(m_workspace, m_binder, docInfo,
                                       dSource, dID, true))
        {
          isNotObtainable = true;
        }
      }
    }

    if (isNotObtainable)
    {
      // For folder dispositions the item's xFolderID, which may be a comma list, is remembered so
      // that removeFolderContainingNotApprovableRecords can drop that folder and its ancestors.
      if (isFolderDisp)
      {
        String folderID = ResultSetUtils.getValue(docInfo, "xFolderID");
        if (folderID != null && folderID.length() > 0)
        {
          addFolderIDToMap(folderID, notObtainableFoldersMap);
        }
      }
      return true; // do not include in update list - we have physical items that cannot be obtained
    }

    /*
     * check for previous. If we had put record on hold or marked as
     * completed, we will get the next record upon disposition to retry action
     * on previous records might be marked as completed for external
     * repository
     */

    if (!isVitalProcessing)
    {
      if (hasPreviousPendingActions(true, true))
      {
        return true; // do not include current row
      }
      // Another way of checking if marked as completed when "On hold" record
      // has been approved and processed in another session and disposition is now
      // restarted.
      if (updateExternalRecordProps.getProperty(dID) != null)
      {
        isMarkItemCompleted = true;
      }
  }

    Vector newRow = alterRowToMatchExternalRecordListFields(docInfo, allFields);
    if (newRow != null && !newRow.isEmpty())
    {
      // A row goes to the approval list only for a mark-complete action when none of export, mark
      // completed, mark approved or already completed (dID in updateExternalRecordProps) applies.
      // Every other row goes to the update list.
      if (isExport || isMarkCompleted || isMarkApproved || !isMarkCompleteAction ||
          isMarkItemCompleted)
      {
        updateExternalRecordList.addRow(newRow);
      }
      else
      {
        approveExternalRecordList.addRow(newRow);
      }
    }

    // The sub service reads the item's row under this name.
    m_binder.addResultSet("EXTERNAL_DOC_INFO_OLD", docInfo);
    if (updateCutoffStatus)
    {
      updateRecordCutoffStatus();
    }

    // The sub service is put off when all records are gathered first, or when a mark-complete
    // action has not yet been marked completed. performSubServiceOnExternalRecords runs it later,
    // one row at a time.
    if (isGetAllRecordsFirst || (!isMarkCompleted && isMarkCompleteAction))
    {
      // no sub service to call here
      return false;
    }

    // no sub service to call in this case
    if (externalSubService == null || externalSubService.length() <= 0)
    {
      return false;
    }
    m_service.executeService(externalSubService);
    return false;
  }

  protected void performSubServiceOnExternalRecords(MutableResultSet mrset,
                                                    String externalSubService,
                                                    String dispAction)
                                 throws DataException, ServiceException
  {
    if (mrset == null || mrset.isEmpty())
    {
      return;
    }
    if (externalSubService == null || externalSubService.length() <= 0)
    {
      return;
    }
    // Set the binder for the next set of services
    boolean isMarkCompleted = StringUtils.convertToBool(m_binder.getLocal("isMarkCompleted"), false);
    mrset.first();
    while (mrset.isRowPresent())
    {
      String dID = ResultSetUtils.getValue(mrset, "dID");
      String dSource = ResultSetUtils.getValue(mrset, "dSource");
      // call the sub service only if the item is marked as complete
      if (isMarkCompleted)
      {
        m_binder.putLocal("dID", dID);
        m_binder.putLocal("dSource", dSource);
        m_service.executeService(externalSubService);
      }
      mrset.next();
    }
  }

  protected void performSubServiceOnRecordsFolders(MutableResultSet mrset,
                                                   String foldersSubService,
                                                   DataBinder binder)
                 throws DataException, ServiceException
  {
    if (mrset == null || mrset.isEmpty())
    {
      return;
    }
    if (foldersSubService == null || foldersSubService.length() <= 0)
    {
      return;
    }

    mrset.first();
    while(mrset.isRowPresent())
    {
      String folderID = ResultSetUtils.getValue(mrset, "dFolderID");
      m_binder.putLocal("dFolderID", folderID);
      // The binder argument holds one result set per folder, keyed by the folder ID. That set is
      // handed to the sub service as FOLDER_INFO_OLD.
      ResultSet rset = binder.getResultSet(folderID);
      m_binder.addResultSet("FOLDER_INFO_OLD", rset);
      if (foldersSubService != null && foldersSubService.length() > 0)
      {
        m_service.executeService(foldersSubService);
      }
      mrset.next();
    }
  }
  /**
   * Sort records and folder on the depth value.
   * The sort order is taken from the sortOrder binder value.
   */
  public void sortByDepth(MutableResultSet drset)
                     throws DataException, ServiceException
  {
    String sortOrder = m_binder.getLocal("sortOrder");
    boolean isAscending = true;
    // Only "DESC", in any case, gives descending order; any other value or no value gives
    // ascending.
    if (sortOrder != null && sortOrder.length() > 0 &&
        sortOrder.equalsIgnoreCase("DESC"))
    {
      isAscending = false;
    }
    sortByDepth(drset,isAscending);
  }

  public void sortByDepth(MutableResultSet mrset, boolean isAscending)
                     throws DataException, ServiceException
  {
      if (mrset == null || mrset.isEmpty())
      {
        return;
      }

      // The set must be a DataResultSet, or the cast throws. It is sorted in place.
      DataResultSet drset = (DataResultSet)mrset;
      // This explicitly assumes the result set contains the dDepth fields.
      FieldInfo fieldInfo = new FieldInfo();
      drset.getFieldInfo("dDepth", fieldInfo);
      int theIndex = fieldInfo.m_index;

      ResultSetTreeSort sorter = new ResultSetTreeSort(drset, theIndex, false);
      sorter.m_isAscending = isAscending;
      sorter.m_fieldSortType = fieldInfo.m_type;
      sorter.sort();
  }

  public MutableResultSet removeFolderContainingNotApprovableRecords(MutableResultSet updateFolderList,
                                                    Properties notObtainableFoldersMap)
                                        throws ServiceException, DataException
  {
    // An empty map returns the caller's own list unchanged, while a null or empty list returns a
    // new empty list. The map is also extended with parent IDs, so the caller sees the wider set
    // afterwards.
    MutableResultSet newUpdateFolderList = RecordsProcessingUtils.createMutableResultSet(null);

    if (notObtainableFoldersMap.size() == 0)
    {
      return updateFolderList;
    }
    if (updateFolderList == null || updateFolderList.isEmpty())
    {
      return newUpdateFolderList;
    }

    // sort by deeper
    sortByDepth(updateFolderList, false);
    updateFolderList.first();
    // for each row in updateFolderList, if the row is in the notObtainableFolders list
    // get the parentID, add to the notObtainable folder
    // remove row
    //
    while (updateFolderList.isRowPresent())
    {
      String folderID =  ResultSetUtils.getValue(updateFolderList, "dFolderID");
      if (notObtainableFoldersMap.get(folderID) != null)
      {
        // need to add parent folder.
        String parentID = ResultSetUtils.getValue(updateFolderList, "dParentID");
        if (parentID != null && parentID.length() > 0)
        {
          notObtainableFoldersMap.put(parentID,parentID);
        }
      }
      updateFolderList.next();
    }

    // copy any good rows to the new updateFolderList
    newUpdateFolderList.copyFieldInfo(updateFolderList);
    updateFolderList.first();
    while (updateFolderList.isRowPresent())
    {
      String folderID =  ResultSetUtils.getValue(updateFolderList, "dFolderID");
      if (notObtainableFoldersMap.get(folderID) == null)
      {
        Vector row = updateFolderList.getCurrentRowValues();
        newUpdateFolderList.addRow(row);
      }
      updateFolderList.next();
    }
    return newUpdateFolderList;
  }

  public void addFolderIDToMap(String folderID, Properties notObtainableFoldersMap)
                    throws ServiceException, DataException
  {
     // folderID,folderID
     Vector folderIDVec = StringUtils.parseArrayEx(folderID, ',', '^', true);
     for (int i = 0; i < folderIDVec.size(); i++)
     {
        String id = (String)folderIDVec.elementAt(i);
        id = id.trim();
        if (id.length() > 0)
        {
        notObtainableFoldersMap.put(id, id);
        }
     }
 }

 public Vector getFieldsName(ResultSet drset)
                    {
      Vector fieldNameVec = new Vector();
      for (int i = 0; i < drset.getNumFields(); i++)
      {
          fieldNameVec.add(drset.getFieldName(i));
      }
      return fieldNameVec;
 }

 /**
  * Returns the fields of drset that are missing from existingFields, in drset's order. Each
  * carries only its name.
  */
 public Vector findNewFields(Vector existingFields, ResultSet drset)
 {
     Properties props = new Properties();
     Vector newFields = new Vector();
     for (int i = 0; i < existingFields.size(); i++)
     {
        String fieldName = (String)existingFields.elementAt(i);
        props.setProperty(fieldName, fieldName);
     }
     for (int i = 0; i < drset.getNumFields(); i++)
     {
         String fieldName = drset.getFieldName(i);
         if (props.getProperty(fieldName) == null)
         {
             FieldInfo field = new FieldInfo();
             field.m_name = fieldName;
             newFields.add(field);
         }
     }
     return newFields;
}

 /**
  * Builds one value per field, in the order given, using "" for any value that comes back null, so
  * the row always matches the list layout.
  */
 public Vector alterRowToMatchExternalRecordListFields(ResultSet docInfo, Vector fields)
 {
   Vector rowValues = new Vector(fields.size());
   for (int i= 0; i < fields.size() ; i++)
   {
     String fieldName = (String)fields.elementAt(i);
     String fieldValue = ResultSetUtils.getValue(docInfo, fieldName);
     if (fieldValue == null)
     {
        fieldValue = "";
     }
     rowValues.add(fieldValue);
   }
   return rowValues;
}

  protected int vitalOrDispositionProcessingFilterEx(ResultSet vitalOrDispResultSet, String filterName)
                throws ServiceException, DataException
  {
    // The binder and the item's row are cached under these names so the filter can read them. The
    // filter's return code is passed back unchanged.
    m_service.setCachedObject("vitalOrDispositionData", m_binder);
    m_service.setCachedObject("vitalOrDispositionResultSet", vitalOrDispResultSet);
    return PluginFilters.filter(filterName, m_workspace, m_binder, m_service);
  }

  public void closeFolders()
                     throws ServiceException, DataException
  {
    // The first action parameter names the result set. The sub service runs once for each row that
    // has a non-empty dObjectID.
    String rsetName = m_currentAction.getParamAt(0);
    ResultSet rset = m_binder.getResultSet(rsetName);
    if (rset == null)
    {
      return;
    }
    rset.first();
    while(rset.isRowPresent())
    {
      String folderID = ResultSetUtils.getValue(rset, "dObjectID");
      if (folderID != null && folderID.length() > 0)
      {
         // Execute the sub service
        m_service.executeService("CLOSE_FOLDER_SUB_SERVICE");
      }
      rset.next();
    }
  }


  public void rmaExportToZipFile()
  throws DataException, ServiceException, java.io.IOException
  {
    // three parameters in action
    int numParams = m_currentAction.getNumParams(); // Expect three.

    // Parameters 0, 1 and 2 name the folder, record and external record sets, in that order.
    MutableResultSet folderSet = RecordsProcessingUtils.rmaGetResultSetFromParam(m_binder, m_currentAction, 0, numParams);
    MutableResultSet recordSet = RecordsProcessingUtils.rmaGetResultSetFromParam(m_binder, m_currentAction, 1, numParams);
    MutableResultSet extRecordSet = RecordsProcessingUtils.rmaGetResultSetFromParam(m_binder, m_currentAction, 2, numParams);

    //add trace
    Report.trace("rma", "starting export...", null);

    //Create a temp file for one uses
    String tempFilePath = DataBinder.m_tempDir + DataBinder.getNextFileCounter() + ".zip";
    m_binder.addTempFile(tempFilePath);
    // Create a temp file for one used.
    File tempFile = new File(tempFilePath);
    Report.trace("rma", "created tempfile =" + tempFilePath, null);

    //work with the actual zip file Create the zip file and add to that
    String zipFilePath = DataBinder.m_tempDir + DataBinder.getNextFileCounter() + ".zip";
    m_binder.addTempFile(zipFilePath);
    File zipFile = new File(zipFilePath);
    Report.trace("rma", "created zip file =" + zipFilePath, null);

    // Need to check for saved archive format, else use default
    String archiveFormat = m_rmaCommonHandler.rmaGetArchiveFormat(m_binder);

    FileOutputStream fos = null;
    ZipOutputStream zos = null;
    try
    {
      fos = new FileOutputStream(zipFile);
      zos = new ZipOutputStream(fos);

      //process folder set
      if (folderSet  != null)
      {
        Report.trace("rma", "start adding folders to the zip file count = " + folderSet.getNumRows(), null);
      }
      else
      {
        Report.trace("rma", "start adding folders to the zip file count = "+ 0, null);
      }
      rmaExportFoldersToZipFile(zos, tempFile, folderSet, archiveFormat);

      //process record set
      if (recordSet  != null)
      {
        Report.trace("rma", "start adding records to the zip file count = " + recordSet.getNumRows(), null);
      }
      else
      {
        Report.trace("rma", "start adding records to the zip file count = "+ 0, null);
      }
      rmaExportRecordsToZipFile(zos, tempFile, recordSet, archiveFormat);

      //process external record set
      if (extRecordSet  != null)
      {
        Report.trace("rma", "start adding external to the zip file count = " + extRecordSet.getNumRows(), null);
      }
      else
      {
        Report.trace("rma", "start adding external to the zip file count = "+ 0, null);
      }
      rmaExportExternalRecordsToZipFile(zos, tempFile, extRecordSet, archiveFormat);

    }
    catch (Exception e)
    {
      // Any failure while building the archive is rethrown as a ServiceException.
      throw new ServiceException(e.getMessage(), e);
    }
    finally
    {
      // zos is closed before fos so the zip stream can finish writing to the file before the file
      // stream closes. Errors on close are ignored.
      try
      {
        if (zos != null)
        {
          zos.close();
        }
        if (fos != null)
        {
          fos.close();
        }
      }
      catch (IOException e)
      {

      }
    }
    // add trace
    Report.trace("rma", "finished adding items to the zip file", null);
    // setExportDownloadInfo reads this path to send the archive.
    m_binder.putLocal("rmaArchiveZipFile",zipFilePath);
    m_binder.putLocal("rmaAction", "wwRmaGetArchive");
  }

  public void setExportDownloadInfo()
            throws ServiceException, DataException
  {
    String zipFilePath = m_binder.getLocal("rmaArchiveZipFile");
    Report.trace("rma", "checking for file service", null);
    if (m_service instanceof FileService)
    {
      String locationType = m_binder.getLocal("dLocationType");
      String locationDest
        = m_binder.getLocal("dDispLocation");
      Report.trace("rma", "checking for locationType = "+locationType, null);
      Report.trace("rma", "checking for locationDest = "+locationDest, null);
      // The zip is sent as a download only when the service is a FileService and the location type
      // is "Other" or empty.
      if (locationType.equalsIgnoreCase("Other") || locationType.length() == 0 )
      {
        FileService fileService = (FileService)m_service;
        fileService.setFile(zipFilePath);
        fileService.setDownloadName(FileUtils.getName(zipFilePath));
        fileService.setDownloadFormat("application/zip");
        fileService.setSendFile(true);
        Report.trace("rma", "done setting send file = " + locationDest, null);
      }
    }
  }

  /*
   * Add the set of folders to the zip file
   */
  protected void rmaExportFoldersToZipFile(
                  ZipOutputStream zos,
                  File tempFile,
                  MutableResultSet folderSet,
                  String archiveFormat) throws DataException, ServiceException, IOException
  {
    if (folderSet == null || folderSet.isEmpty())
    {
      return;
    }
    /*
    * Add dFolderPath column
    */
    Vector extraFieldList = new Vector();
    FieldInfo fi = new FieldInfo();
    fi.m_name = "dFolderPath";
    fi.m_type = 6;
    extraFieldList.add(fi);
    // The column is appended before the plugin filter runs, so the plugin gets a set that already
    // has dFolderPath.
    folderSet.appendFields(extraFieldList);

    //send folders to plugin for update
    m_service.setCachedObject("UpdateSet", folderSet);
    PluginFilters.filter("rmaExportFolders", m_workspace, m_binder, m_service);

    //generate folder paths for all
    int nameIndex = ResultSetUtils.getIndexMustExist(folderSet, "dFolderName");
    int pathIndex = ResultSetUtils.getIndexMustExist(folderSet, "dFolderPath");

    // Counts every folder row, starting at 1, so each entry name is unique in the archive.
    int curFolder = 1;
    // if the archive format is a number, use xml instead
    String archiveExtension = archiveFormat;
    // A numeric archive format still writes XML. Any other format string is used as the extension,
    // so folder 2 with "XML" becomes "folder_2.fmeta.xml".
    if (NumberUtils.isInteger(archiveFormat))
    {
        archiveExtension = "xml";
    }

    // process each folder
    folderSet.first();
    while (folderSet.isRowPresent())
    {
        String fileName = "folder_" + curFolder + ".fmeta." + archiveExtension;
        fileName = fileName.toLowerCase();

        String folderName = folderSet.getStringValue(nameIndex);
        // The full path is the parent path plus the folder name, and it is stored in the row
        // before the metadata is written from it.
        String dir =  m_rmaHandler.rmaGetParentPath(folderSet) + folderName;
        folderSet.setCurrentValue(pathIndex, dir);
        // add the meta data file
        m_rmaCommonHandler.rmaWriteMetadataForZipArchive(folderSet, tempFile, false, archiveFormat);
        Report.trace("rma", "creating meta file for folder '" + folderName, null);
        Report.trace("rma", "add meta file to the zip file '" + folderName, null);
        RecordsProcessingUtils.rmaAddFileToArchive("", fileName, tempFile, zos);

        // add audit history for folder
        String auditFileName = fileName + ".audithistory.htm";
        auditFileName = auditFileName.toLowerCase();
        DataBinder args = new DataBinder();
        // The history query takes the folder ID as dID.
        args.putLocal("dID", folderSet.getStringValueByName("dFolderID"));
        ResultSet auditHistSet = m_workspace.createResultSet("QrecordMetadataHistory", args);
        if (!auditHistSet.isEmpty())
        {
          m_binder.addResultSet("METADATA_HISTORY", auditHistSet);
          PageMerger pm = m_service.getPageMerger();
          // These script variables and dFolderName must be set before the include is evaluated,
          // because the page title and detail view are read from them.
          pm.evaluateScript("<$showDetailInfo=1$>");
          pm.evaluateScript("<$oldDAuditTrailID=\"-1\"$>");
          m_binder.putLocal("dFolderName", folderSet.getStringValueByName("dFolderName"));
          pm.evaluateScript("<$pageTitle=lc(\"wwRmaMetadataReviewHistory\",dFolderName)$>");
          String markup
            = pm.evaluateResourceInclude("rma_metadata_history_for_export");
          FileOutputStream fos = new FileOutputStream(tempFile);
          RecordsProcessingUtils.writeStreamLine(fos, markup, true);
          Report.trace("rma", "add meta history file to the zip file '" + folderName, null);
         RecordsProcessingUtils.rmaAddFileToArchive("", auditFileName, tempFile, zos);
        }
        curFolder++;
        folderSet.next();
    }
  }

}
