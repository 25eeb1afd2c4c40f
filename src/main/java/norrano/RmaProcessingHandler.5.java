package norrano;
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
import zendatra.jdbc.JdbcManager;
import zendatra.jdbc.JdbcWorkspace;
import zendatra.server.ServiceHandler;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;

/**
 * Drives vital or disposition processing over folders, then local records, then external records,
 * and hands the collected lists to the configured subservices through the shared binder.
 */
public class RmaProcessingHandler extends ServiceHandler
{
  protected NorraNoHandler m_rmaHandler = null;

  /**
   * subServiceList holds, by position, the folders, records, external records and all subservices.
   * Missing or empty entries are skipped. With disableProcessRecords only UpdateFolderList is
   * added, and no subservice runs.
   */
  public void doActionRecursiveEx(MutableResultSet folders, MutableResultSet records,
    MutableResultSet externalRecords, String[] subServiceList, boolean disableProcessRecords,
    boolean checkIsFrozen, boolean updateCutoffStatus, boolean isVitalProcessing)
    throws ServiceException, DataException
  {
    StringBuffer folderIdList = new StringBuffer();
    Vector folderList = new Vector<>();
    MutableResultSet updateFolderList = RecordsProcessingUtils.createMutableResultSet(null);
    Properties notObtainableFoldersMap = new Properties();
    DataBinder tempBinder = new DataBinder();
    boolean copiedFields = false;
    boolean isAutoDisposition = m_service.isConditionVarTrue("isAutoDisposition");
    boolean isExternalFlag = false;
    boolean isOnlyOneExternalSourceItems = m_service.isConditionVarTrue("OnlyGetItemsFromsOneExternalSource");
    boolean isOnlyInternalItems = m_service.isConditionVarTrue("OnlyGetInternalItems");
    boolean isMarkApproved = m_service.isConditionVarTrue("isMarkApproved");
    boolean isMarkCompleted = StringUtils.convertToBool(m_binder.getLocal("isMarkCompleted"), false);
    boolean isExport = StringUtils.convertToBool(m_binder.getLocal("isExport"), false);
    if (isVitalProcessing)
    {
      // Vital processing never filters on approval state, so approved-mode checks are turned off
      // for it.
      isMarkApproved = false;
    }

    // sub services: folders, records, external records, all
    String foldersSubService = subServiceList.length > 0 ? subServiceList[0] : null;
    String recordsSubService = subServiceList.length > 1 ? subServiceList[1] : null;
    String externalSubService = subServiceList.length > 2 ? subServiceList[2] : null;
    String allSubService = subServiceList.length > 3 ? subServiceList[3] : null;

    if (folders != null)
    {
      Properties searchOnlyProps = new Properties();
      HashMap foldersAlreadyProcessedMap = new HashMap<>();
      updateFolderList.copyFieldInfo(folders);
      rmaGetFolderChildrenRecursive(folders, folderList, searchOnlyProps, false, checkIsFrozen);
      String allFoldersPluginFilterName = RmaCommonHandler.getVitalOrDispositionFilterName(isVitalProcessing,
        false, true);
      String folderPluginFilterName = RmaCommonHandler.getVitalOrDispositionFilterName(isVitalProcessing, false,
        false);
      // A nonzero result from the all-folders filter skips every folder. The dIsDirectDisp column
      // is still appended below.
      if (vitalOrDispositionProcessingFilterEx(folders, allFoldersPluginFilterName) == 0)
      {
        for (int i = 0; i < folderList.size(); i++)
        {
          String folderID = (String)folderList.elementAt(i);
          if (folderID == null || folderID.length() == 0)
          {
            continue;
          }
          // The recursive list can name a folder more than once, so each ID is handled only on its
          // first appearance.
          String tempFolderID = (String)foldersAlreadyProcessedMap.get(folderID);
          if (tempFolderID != null)
          {
            continue;
          }
          foldersAlreadyProcessedMap.put(folderID, folderID);

          // skip folders whose disposition is already approved
          if (!isVitalProcessing && !isExport)
          {
            m_binder.putLocal("dFolderID", folderID);
            ResultSet rset = m_workspace.createResultSet("QapprovedFolderDisposition", m_binder);
            if (rset.isRowPresent())
            {
              continue;
            }
          }

          m_rmaHandler.rmaGetFolderInfoEx(folderID, "FOLDER_INFO_OLD");
          m_rmaHandler.getDerivedFolderMetadata();
          DataResultSet folderInfo = (DataResultSet)m_binder.getResultSet("FOLDER_INFO_OLD");
          // FOLDER_INFO_OLD is overwritten for every folder, so each folder's info is kept here
          // under its own ID for the folder subservice at the end.
          tempBinder.addResultSet(folderID, folderInfo);
          isExternalFlag = StringUtils.convertToBool(ResultSetUtils.getValue(folderInfo,
            "dIsExternal"), false);
          // && binds tighter than ||, so the two frozen flags form one group. A folder passes when
          // freezing is not checked, when it has no info row, or when neither flag is set. For
          // example, dIsFrozen=0 and dDerivedIsFrozen=1 excludes the folder.
          if (vitalOrDispositionProcessingFilterEx(folderInfo, folderPluginFilterName) == 0
            && (!isAutoDisposition || !isExternalFlag)
            && (!checkIsFrozen || folderInfo == null || !folderInfo.isRowPresent()
              || !StringUtils.convertToBool(ResultSetUtils.getValue(folderInfo, "dIsFrozen"), false)
              && !StringUtils.convertToBool(ResultSetUtils.getValue(folderInfo, "dDerivedIsFrozen"), false))
            && (isVitalProcessing || !hasPreviousPendingActions(false, false)))
          {
            if (folderInfo != null && !folderInfo.isEmpty())
            {
              // The column layout comes from the first accepted folder, and later rows are added
              // under that layout.
              if (!copiedFields)
              {
                updateFolderList.copyFieldInfo(folderInfo);
                copiedFields = true;
              }
              Vector newRow = folderInfo.getCurrentRowValues();
              if (newRow != null && !newRow.isEmpty())
              {
                updateFolderList.addRow(newRow);
              }
            }
            if (folderIdList.length() > 0)
            {
              folderIdList.append(',');
            }
            // Quotes are doubled so the ID can sit in the SQL IN list. For example, F1 and a'b
            // give 'F1','a''b'.
            folderIdList.append('\'' + folderID.replace("'", "''") + '\'');
            // The binder is shared with the calls above, so dFolderID is set again to make the
            // updates below see this folder.
            m_binder.putLocal("dFolderID", folderID);
            if (updateCutoffStatus)
            {
              updateFolderCutoffStatus();
            }
            m_rmaHandler.recursiveUpdateFolderDerivedMetadata();
          }
        }
      }

      // mark folders that were passed in directly and whose parent is not also being processed
      FieldInfo finfo = new FieldInfo();
      finfo.m_name = "dIsDirectDisp";
      Vector fieldV = new Vector<>();
      fieldV.add(finfo);
      updateFolderList.appendFields(fieldV);
      int isDirectIndex = ResultSetUtils.getIndexMustExist(updateFolderList, "dIsDirectDisp");
      updateFolderList.first();
      while (updateFolderList.isRowPresent())
      {
        String folderID = ResultSetUtils.getValue(updateFolderList, "dFolderID");
        String parentID = ResultSetUtils.getValue(updateFolderList, "dParentID");
        Vector folderRow = RecordsProcessingUtils.findRowFromDataResultSet(folders, "dFolderID", folderID);
        String isDirectValue = "1";
        if (folderRow == null)
        {
          isDirectValue = "0";
        } else if (parentID.length() > 0 && folderList.contains(parentID))
        {
          isDirectValue = "0";
        }
        updateFolderList.setCurrentValue(isDirectIndex, isDirectValue);
        updateFolderList.next();
      }
      m_binder.addResultSet("UpdateFolderList", updateFolderList);
    }

    if (disableProcessRecords)
    {
      return;
    }

    String allRecordsPluginFilterName = RmaCommonHandler.getVitalOrDispositionFilterName(isVitalProcessing, true,
      true);
    String recordPluginFilterName = RmaCommonHandler.getVitalOrDispositionFilterName(isVitalProcessing, true, false);

    // query for local records assigned to the processed folders
    MutableResultSet recordsChildren = RecordsProcessingUtils.createMutableResultSet(new String[]{"dID"});
    ResultSet rset = null;
    // Local records are those whose map row has a NULL or empty dSource. The query runs only when
    // at least one folder was accepted and processing is not limited to one external source.
    if (!isOnlyOneExternalSourceItems && folderIdList.length() > 0)
    {
      String recordsChildrenQuery = "SELECT DISTINCT dID, '1' AS dIsFolderDisp FROM RecordsFoldersMap WHERE dFolderID IN ("
        + folderIdList.toString() + ") AND (dSource IS NULL OR dSource = '')";
      rset = m_workspace.createResultSetSQL(recordsChildrenQuery);
      recordsChildren.copy(rset);
    }
    if (records != null && !records.isEmpty())
    {
      recordsChildren.merge("dID", records, false);
    }
    Report.trace("rma", "Record Children for folders = " + recordsChildren.getNumRows(), null);
    recordsChildren.first();
    Properties updateRecordProps = new Properties();
    new Properties();
    MutableResultSet updateRecordList = RecordsProcessingUtils.createMutableResultSet(null);
    String tempSource = m_binder.getLocal("dSource");

    if (!isOnlyOneExternalSourceItems
      && vitalOrDispositionProcessingFilterEx(recordsChildren, allRecordsPluginFilterName) == 0)
    {
      // Each record copies its QdocInfo columns into the binder locals, so the caller's locals are
      // saved here and restored after the loop.
      Properties oldLocalData = (Properties)m_binder.getLocalData().clone();
      copiedFields = false;
      recordsChildren.first();
      while (recordsChildren.isRowPresent())
      {
        boolean isSkipDeleteItemAndSetNewFolder = false;
        String did = ResultSetUtils.getValue(recordsChildren, "dID");
        // An empty dSource makes the queries below treat the item as local.
        m_binder.putLocal("dSource", "");
        // Every skip breaks out of this block instead of using continue, so recordsChildren.next()
        // always runs and the loop cannot stall on one row.
        processRecord:
        {
          if (did == null || did.length() == 0)
          {
            break processRecord;
          }
          m_binder.putLocal("dID", did);
          m_binder.putLocal("dSource", "");
          rset = m_workspace.createResultSet("QdocInfo", m_binder);
          if (rset == null || rset.isEmpty())
          {
            break processRecord;
          }
          DataResultSet docInfo = new DataResultSet();
          docInfo.copy(rset);
          Properties rsetProperties = docInfo.getCurrentRowProps();

          // All document columns become binder locals so the later queries and the records
          // subservice see this record.
          Enumeration e = rsetProperties.keys();
          while (e.hasMoreElements())
          {
            String key = (String)e.nextElement();
            String value = rsetProperties.getProperty(key);
            m_binder.putLocal(key, value);
          }

          // skip records that are already approved or completed
          if (!isVitalProcessing && !isMarkCompleted && !isExport)
          {
            m_binder.putLocal("dObjectType", "record");
            rset = m_workspace.createResultSet("QrecordDispositionsHistory",
              m_binder);
            DataResultSet dispInfo = new DataResultSet();
            dispInfo.copy(rset);

            if (dispInfo.isRowPresent())
            {
              String dActionState = ResultSetUtils.getValue(dispInfo, "dActionState");

              if (isMarkApproved)
              {
                if (dActionState != null && dActionState.length() > 0 &&
                   dActionState.equalsIgnoreCase("A"))
                {
                  break processRecord;
                }
              } else
              {
                if (dActionState != null && dActionState.length() > 0 &&
                   dActionState.equalsIgnoreCase("C"))
                {
                  break processRecord;
                }
              }
            }
          }

          // The layout is taken from the first record that gets this far, even if that record is
          // dropped by a later check.
          if (!copiedFields)
          {
            updateRecordList.copyFieldInfo(docInfo);
            copiedFields = true;
          }

          String docName = ResultSetUtils.getValue(docInfo, "dDocName");
          if (docName == null || docName.length() == 0)
          {
            break processRecord;
          }
          m_binder.putLocal("dDocName", docName);
          String revRank = ResultSetUtils.getValue(docInfo, "dRevRank");
          if (revRank != null)
          {
            m_binder.putLocal("dRevRank", revRank);
          }

          if (vitalOrDispositionProcessingFilterEx(docInfo, recordPluginFilterName) != 0)
          {
            break processRecord;
          }

          isExternalFlag = StringUtils.convertToBool(ResultSetUtils.getValue(docInfo, "xIsExternal"), false);
          // for auto disposition, skip external records
          if (isAutoDisposition && isExternalFlag)
          {
            break processRecord;
          }

          // check to see if record is frozen
          if (checkIsFrozen)
          {
            String revClassID =  ResultSetUtils.getValue(docInfo, "dRevClassID");
            if (docName == null || docName.length() == 0)
            {
              break processRecord;
            }
            m_binder.putLocal("dDocName", docName);
            m_binder.putLocal("dRevClassID", revClassID);
            ResultSet frozenRevs = m_workspace.createResultSet("QfrozenRevisions",
              m_binder);
            // dIsFolderDisp is 1 only for rows that came from the folder map query. A frozen
            // record found through a folder marks that folder as not obtainable, and the folder is
            // then removed from UpdateFolderList near the end.
            boolean isFolderDisp = StringUtils.convertToBool(ResultSetUtils.getValue(recordsChildren,
              "dIsFolderDisp"), false);
            if (frozenRevs != null && frozenRevs.isRowPresent())
            {
              if (isFolderDisp)
              {
                String folderID = ResultSetUtils.getValue(docInfo, "xFolderID");
                if (folderID != null && folderID.length() > 0)
                {
                  addFolderIDToMap(folderID, notObtainableFoldersMap);
                }
              }

              break processRecord;
            }
          }

          // check if record has previous pending actions
          if (!isVitalProcessing)
          {
            if (hasPreviousPendingActions(true, false))
            {
              break processRecord;
            }
            if (updateRecordProps.getProperty(did) != null)
            {
              // a folder disposition operation has already marked this record
              isSkipDeleteItemAndSetNewFolder = true;
            }
          }

          Vector newRow = docInfo.getCurrentRowValues();
          if (newRow != null && !newRow.isEmpty())
          {
            updateRecordList.addRow(newRow);
          }

          // pass the result set from the QdocInfo query as DOC_INFO_OLD
          m_binder.addResultSet("DOC_INFO_OLD", docInfo);

          // handle cutoff updating or other subservice operations
          // such as update a record's status
          if (updateCutoffStatus)
          {
            updateRecordCutoffStatus();
          }

          if (isSkipDeleteItemAndSetNewFolder)
          {
            String newFolderID = updateRecordProps.getProperty(did);
            DataBinder args = new DataBinder();
            args.putLocal("dID", did);
            args.putLocal("xFolderID", newFolderID);
            m_workspace.execute("UdocMetaFolderById", args);
          } else
          {
            if (recordsSubService != null && recordsSubService.length() > 0)
            {
              m_service.executeService(recordsSubService);
            }
          }
        }

        recordsChildren.next();
      } // end of while loop for doc

      // restore local data
      m_binder.setLocalData(oldLocalData);
    } // end of if statement for doc

    // restore dSource into binder
    if (tempSource != null && tempSource.length() >= 0)
    {
      m_binder.putLocal("dSource", tempSource);
    }

    // remove DOC_INFO_OLD result set
    m_binder.removeResultSet("DOC_INFO_OLD");

    // EXTERNAL RECORDS
    // query the folder map for the selected folderIdList
    // Updates to external records occur after the local record processing
    // has happened.

    MutableResultSet externalRecordsChildren = RecordsProcessingUtils.createMutableResultSet(
      new String[]{"dID", "dSource", "dIsFolderDisp"});

    // External records are gathered only after all local records are done. With no accepted
    // folders, only the caller's externalRecords are used.
    rset = null;
    if (!isOnlyInternalItems && folderIdList.length() > 0)
    {
      // query for external records assigned to folders
      String externalRecordsChildrenQuery = "SELECT DISTINCT dID, dSource, '1' AS " +
        "dIsFolderDisp FROM RecordsFoldersMap WHERE dFolderID IN (" +
        folderIdList.toString() + ") AND dSource IS NOT NULL";

      // Oracle treats '' as NULL, so only add if not Oracle
      JdbcWorkspace jws = (JdbcWorkspace)m_workspace;
      if (jws != null)
      {
        JdbcManager dbManager = jws.getManager();
        if (!dbManager.isOracle())
        {
          externalRecordsChildrenQuery += " AND dSource <> ''";
        }
      }

      rset = m_workspace.createResultSetSQL(externalRecordsChildrenQuery);
      externalRecordsChildren.copy(rset);

      // only get items from one external source
      if (isOnlyOneExternalSourceItems)
      {
        String filteredSourceName = m_binder.getLocal("desiredSourceName");
        if (filteredSourceName != null && filteredSourceName.length() > 0)
        {
          externalRecordsChildren.copySimpleFiltered(externalRecordsChildren,
            "dSource", filteredSourceName);
        }
      }
    }

    // merge arbitrary recordIDList from caller if present
    if ((externalRecords != null) && !externalRecords.isEmpty())
    {
      externalRecordsChildren.merge("dID", externalRecords, false);
    }

    // loop through and process external records from non-local sources
    boolean isGetAllRecordsFirst = m_service.isConditionVarTrue("RmaGetAllRecordsFirst");
    String dispAction = m_binder.getLocal("dDispAction");

    // these variables are required in order to keep track of the
    // external things that have been processed in this batch operation
    MutableResultSet updateExternalRecordList = RecordsProcessingUtils.createMutableResultSet(null);
    MutableResultSet approveExternalRecordList = RecordsProcessingUtils.createMutableResultSet(null);
    Properties processedExtItemsMap = new Properties();
    Properties updateExternalRecordProps = new Properties();

    if (!isOnlyInternalItems && vitalOrDispositionProcessingFilterEx(externalRecordsChildren, allRecordsPluginFilterName) == 0)
    {
      Properties oldLocalData = (Properties)m_binder.getLocalData().clone();

      externalRecordsChildren.first();
      while (externalRecordsChildren.isRowPresent())
      {
        String did = ResultSetUtils.getValue(externalRecordsChildren, "dID");
        String dSource = ResultSetUtils.getValue(externalRecordsChildren, "dSource");
        // dSource is set before the row is checked, so even skipped rows change it. Local data is
        // restored after the loop.
        m_binder.putLocal("dSource", dSource);
        if (did != null && did.length() != 0)
        {
          m_binder.putLocal("dID", did);
          if (dSource != null && dSource.length() != 0)
          {
            if (isOnlyOneExternalSourceItems)
            {
              String filteredSourceName = m_binder.getLocal("desiredSourceName");
              // This check also applies to caller-merged rows. If desiredSourceName is unset, no
              // external item matches and none are processed.
              if (dSource.equalsIgnoreCase(filteredSourceName))
              {
                boolean isFolderDisp = StringUtils.convertToBool(ResultSetUtils.getValue(externalRecordsChildren,
                  "dIsFolderDisp"), false);
                // The order of these flags is positional and must stay the same in both branches.
                boolean[] flags = {
                  checkIsFrozen,
                  isVitalProcessing,
                  isMarkApproved,
                  updateCutoffStatus,
                  isGetAllRecordsFirst,
                  isFolderDisp};
                processExternalVitalOrDisposition(dSource, dispAction, flags, externalSubService,
                  recordPluginFilterName, updateExternalRecordList,
                  approveExternalRecordList, processedExtItemsMap,
                  notObtainableFoldersMap, updateExternalRecordProps);
              }
            } else
            {
              boolean isFolderDisp = StringUtils.convertToBool(ResultSetUtils.getValue(externalRecordsChildren,
                "dIsFolderDisp"), false);
              boolean[] flags = {
                checkIsFrozen,
                isVitalProcessing,
                isMarkApproved,
                updateCutoffStatus,
                isGetAllRecordsFirst,
                isFolderDisp};
              processExternalVitalOrDisposition(dSource, dispAction, flags, externalSubService,
                recordPluginFilterName, updateExternalRecordList,
                approveExternalRecordList, processedExtItemsMap,
                notObtainableFoldersMap, updateExternalRecordProps);
            }
          }
        }

        externalRecordsChildren.next();
      } // end of while loop for items in external source
      // restore local data
      m_binder.setLocalData(oldLocalData);
    } // end of if for processing external things

    // add result sets into binder for subservices
    boolean isSortByDepth = StringUtils.convertToBool(m_binder.getLocal("isSortByDepth"), false);
    // This is read after local data is restored, so it is the caller's dSource. Only Physical
    // sources are sorted by depth, and only on request.
    String source = m_binder.getLocal("dSource");
    if (source != null && source.equals("Physical") && isSortByDepth)
    {
      sortByDepth(updateExternalRecordList);
    }

    // With RmaGetAllRecordsFirst, the external subservice receives the whole collected list here,
    // after every external item has been gathered.
    if (isGetAllRecordsFirst)
    {
      performSubServiceOnExternalRecords(updateExternalRecordList, externalSubService, dispAction);
    }
    // This must follow both record loops, since both fill notObtainableFoldersMap. It must also
    // come before the folder subservice so removed folders are not processed.
    updateFolderList = removeFolderContainingNotApprovableRecords(updateFolderList, notObtainableFoldersMap);

    // service call for folders
    performSubServiceOnRecordsFolders(updateFolderList, foldersSubService, tempBinder);
    // The removal above may return a different result set, so the binder entry is replaced.
    m_binder.addResultSet("UpdateFolderList", updateFolderList);
    m_binder.addResultSet("UpdateRecordList", updateRecordList);
    m_binder.addResultSet("UpdateExternalRecordList", updateExternalRecordList);
    m_binder.addResultSet("ApproveExternalRecordList", approveExternalRecordList);
    // The all-items subservice runs last, when all four lists are in the binder.
    if (allSubService != null && allSubService.length() > 0)
    {
      m_service.executeService(allSubService);
    }
  }
}
