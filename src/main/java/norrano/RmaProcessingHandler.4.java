package norrano;
import zendatra.common.LocaleResources;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.MutableResultSet;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.server.ServiceHandler;
import zendatra.shared.PluginFilters;
import zendatra.shared.SharedObjects;
import java.util.Date;
import java.util.Vector;

public class RmaProcessingHandler extends ServiceHandler
{
  /**
   * This must be assigned before getActionDueDate is used with any trigger type other than an
   * empty one, because it is dereferenced without a check.
   */
  protected NorraNoHandler m_rmaHandler = null;

  /**
   * compute the due date, cache it and the extended due date on the service
   * and call the getActionDueDate filter
   * @param inputRset
   * @param derivedTriggerType
   * @param derivedEventTrigger
   * @param isRecord
   * @param eventTrigger
   * @return extended due date
   * @throws ServiceException
   * @throws DataException
   */
  public Date getActionDueDate(ResultSet inputRset,
      String derivedTriggerType, String derivedEventTrigger, boolean isRecord, String eventTrigger)
      throws ServiceException, DataException
  {
    // These early returns skip caching and the getActionDueDate filter.
    if (inputRset == null || !inputRset.isRowPresent())
    {
      return null;
    }
    if (derivedTriggerType == null || derivedTriggerType.length() <= 0)
    {
      return null;
    }
    if (derivedEventTrigger == null || derivedEventTrigger.length() <= 0)
    {
      return null;
    }
    Date dueDate = null;
    // When this is true, every subject, event and recurring trigger is synchronized, whatever its
    // own dIsSynchronized says. Period triggers ignore it.
    boolean synchronizeTriggerDates = 
      SharedObjects.getEnvValueAsBoolean("RMASynchronizeTriggerDatesOnPeriodStartDate", false);
    if (derivedTriggerType.equals("PeriodUnitsList") ||
        derivedTriggerType.equals("CustomPeriodTriggerList"))
    {
      // For period triggers the due date is the end of the next period after the filing date. It
      // stays null when the filing date is missing.
      Date filingDate;
      if (isRecord)
      {
        filingDate = ResultSetUtils.getDateValue(inputRset, "xRecordFilingDate");
      }
      else
      {
        filingDate = ResultSetUtils.getDateValue(inputRset, "dRecordFilingDate");
      }
      if (filingDate != null)
      {
        String dPeriodUnits = derivedEventTrigger;
        ResultSet periods = m_rmaHandler.rmaGetPeriodInfo(dPeriodUnits);
        String dPeriodStartType = ResultSetUtils.getValue(periods, "dPeriodStartType");
        String dPrimitiveUnits = ResultSetUtils.getValue(periods, "dPrimitiveUnits");
        String dPrimitiveCount = ResultSetUtils.getValue(periods, "dPrimitiveCount");
        Date dPeriodStartTime = ResultSetUtils.getDateValue(periods, "dPeriodStartTime");
        dueDate = RecordsProcessingUtils.getNextPeriodEndDate(filingDate, dPeriodStartTime,
           dPeriodStartType, dPrimitiveCount, dPrimitiveUnits);
      }
    }
    else if (derivedTriggerType.equals("SubjectTriggerList"))
    {
      // get the list of fields
      DataResultSet subjectTriggerList = SharedObjects.getTable("SubjectTriggerList");
      FieldInfo temp = new FieldInfo();
      // select rows by dValue 
      subjectTriggerList.getFieldInfo("dValue", temp);
      int theIndex = temp.m_index;
      // figure out the eventTrigger to use
      String theEventTrigger = derivedEventTrigger;
      // An explicit eventTrigger overrides the derived one, except when it is null or "1".
      if (eventTrigger != null && !eventTrigger.equals("1"))
      {
        theEventTrigger = eventTrigger;
      }
      // findRow leaves subjectTriggerList on the matching row, which the column reads below rely
      // on.
      if (subjectTriggerList.findRow(theIndex, theEventTrigger) != null)
      {
        // pick the columns holding the trigger dates
        String fieldnames;
        if (isRecord)
        {
          fieldnames = ResultSetUtils.getValue(subjectTriggerList, "dDocMetaColumns");
        }
        else
        {
          fieldnames = ResultSetUtils.getValue(subjectTriggerList, "dFolderColumns");
        }
        if (fieldnames != null && fieldnames.length() > 0)
        {
          Vector theFields = StringUtils.parseArrayEx(fieldnames, ',', ',', true);
          // use the latest of the field dates, or none if any is missing
          int size = theFields.size();
          // The due date is the latest of the listed field dates. If any listed field has no date,
          // it is null. For example, fields "a,b" holding Jan 5 and Mar 1 give Mar 1, but if b is
          // empty the result is null. An empty field name ends the scan early.
          for(int i = 0; i<size; ++i)
          {
            if (theFields.elementAt(i) != null && ((String)theFields.elementAt(i)).length()>0)
            {
              Date tempDate = ResultSetUtils.getDateValue(inputRset, (String)theFields.elementAt(i));
              // The first field always sets dueDate, even to null. A null here keeps the result
              // null for every later field.
              if (i == 0)
              {
                 dueDate = tempDate;
              }
              else
              {
                if (dueDate != null && tempDate != null)
                {
                  if (tempDate.after(dueDate))
                  {
                    dueDate = tempDate;
                  }
                }
                else
                {
                  dueDate = null;
                }
              }
            }
            else
            {
              // stop loop
              i = size; 
            }
          }
          
          ResultSet rset = m_rmaHandler.rmaGetSubjectTrigger(derivedEventTrigger);
          if (!rset.isEmpty())
          {
            boolean isSynchronized = StringUtils.convertToBool(
                ResultSetUtils.getValue(rset, "dIsSynchronized"), false);
            // Synchronizing moves the date to the end of the period named by dispPeriodUnits. It
            // is skipped when no date was found.
            if ((isSynchronized || synchronizeTriggerDates) && dueDate != null)
            {
              // get values to compute due date for synchronized triggers
              String dPeriodUnits = m_binder.getLocal("dispPeriodUnits");
              ResultSet periods = m_rmaHandler.rmaGetPeriodInfo(dPeriodUnits);
              String dPeriodStartType = ResultSetUtils.getValue(periods, "dPeriodStartType");
              String dPrimitiveUnits = ResultSetUtils.getValue(periods, "dPrimitiveUnits");
              String dPrimitiveCount = ResultSetUtils.getValue(periods, "dPrimitiveCount");
              Date dPeriodStartTime = ResultSetUtils.getDateValue(periods, "dPeriodStartTime");
              // synchronize date on next period end date
              dueDate = RecordsProcessingUtils.getNextPeriodEndDate(dueDate, dPeriodStartTime,
                   dPeriodStartType, dPrimitiveCount, dPrimitiveUnits);
            }
          }
        }
      }
    }
    else if (derivedTriggerType.equals("EventTriggerList"))
    {
      ResultSet rset = m_rmaHandler.rmaGetEventTrigger(derivedEventTrigger);   
      if (rset != null && rset.isRowPresent())
      {
        boolean isSynchronized = StringUtils.convertToBool(
            ResultSetUtils.getValue(rset, "dIsSynchronized"), false);
        if (!isSynchronized && !synchronizeTriggerDates)
        {
          dueDate = ResultSetUtils.getDateValue(rset, "dTriggerDate");
        }
        else
        {
          // get the due date, compute periods and set due date to next period end date
          Date triggerDate = ResultSetUtils.getDateValue(rset, "dTriggerDate");
          String dPeriodUnits = m_binder.getLocal("dispPeriodUnits");
          ResultSet periods = m_rmaHandler.rmaGetPeriodInfo(dPeriodUnits);
          String dPeriodStartType = ResultSetUtils.getValue(periods, "dPeriodStartType");
          String dPrimitiveUnits = ResultSetUtils.getValue(periods, "dPrimitiveUnits");
          String dPrimitiveCount = ResultSetUtils.getValue(periods, "dPrimitiveCount");
          Date dPeriodStartTime = ResultSetUtils.getDateValue(periods, "dPeriodStartTime");
          // synchronize date on next period end date
          dueDate = RecordsProcessingUtils.getNextPeriodEndDate(triggerDate, dPeriodStartTime,
               dPeriodStartType, dPrimitiveCount, dPrimitiveUnits);
        }
      }
    }
    else if (derivedTriggerType.equals("RecurringTriggerList"))
    {
      ResultSet rset = m_rmaHandler.rmaGetRecurringTrigger(derivedEventTrigger);
      if (rset != null && rset.isRowPresent())
      {
        String triggerField;
        if (isRecord)
        {
          triggerField = ResultSetUtils.getValue(rset, "DocMetaField");
        }
        else
        {
          triggerField = ResultSetUtils.getValue(rset, "FoldersField");
        }
        if (triggerField != null)
        {
          // A qualified name loses its prefix, so "Table.xField" becomes "xField". A leading dot
          // (index 0) is kept.
          int index = triggerField.indexOf('.');
          if (index > 0)
          {
            triggerField = triggerField.substring(index + 1);
          }
        }
        String triggerPeriod = ResultSetUtils.getValue(inputRset, triggerField);
        boolean isSynchronized = StringUtils.convertToBool(
            ResultSetUtils.getValue(rset, "dIsSynchronized"), false);
        // isSynchronized is read before rset is reassigned here; reading it afterwards would look
        // at the trigger-date row instead of the trigger definition.
        rset = m_rmaHandler.rmaGetRecurringTriggerDate(derivedEventTrigger, triggerPeriod);
        if (rset != null && rset.isRowPresent())
        {
          if (!isSynchronized && !synchronizeTriggerDates)
          {
            dueDate = ResultSetUtils.getDateValue(rset, "dTriggerDate");
          }
          else
          {
            // get the due date, compute periods and set due date to next period end date
            Date triggerDate = ResultSetUtils.getDateValue(rset, "dTriggerDate");
            String dPeriodUnits = m_binder.getLocal("dispPeriodUnits");
            ResultSet periods = m_rmaHandler.rmaGetPeriodInfo(dPeriodUnits);
            String dPeriodStartType = ResultSetUtils.getValue(periods, "dPeriodStartType");
            String dPrimitiveUnits = ResultSetUtils.getValue(periods, "dPrimitiveUnits");
            String dPrimitiveCount = ResultSetUtils.getValue(periods, "dPrimitiveCount");
            Date dPeriodStartTime = ResultSetUtils.getDateValue(periods, "dPeriodStartTime");
            // synchronize date on next period end date
            dueDate = RecordsProcessingUtils.getNextPeriodEndDate(triggerDate, dPeriodStartTime,
                 dPeriodStartType, dPrimitiveCount, dPrimitiveUnits);
          }
        }
      }
    }
    // Without a usable extension, the extended date equals the plain due date.
    Date extDueDate = dueDate;
    String extPeriod = m_binder.getAllowMissing("xExtensionPeriod");
    String extPeriodUnits = m_binder.getAllowMissing("xExtensionPeriodUnits");
    if (extPeriod != null && extPeriod.length() > 0 && 
        !extPeriod.equals("0") &&
        extPeriodUnits != null && 
        extPeriodUnits.length() > 0)
    {
      // A non-numeric value throws NumberFormatException. Negative counts add no extension.
      int dPeriodCount = Integer.parseInt(extPeriod);
      if (dPeriodCount > 0)
      {
        int derivedDayDelay = 0, derivedMonthDelay = 0;
        ResultSet periods = m_rmaHandler.rmaGetPeriodInfo(extPeriodUnits);
        if (periods == null || periods.isEmpty())
        {
          throw new ServiceException(LocaleResources.getString("csRmaPeriodUndefined",m_service, extPeriodUnits));
        }
        String dPrimitiveUnits = ResultSetUtils.getValue(periods, "dPrimitiveUnits");
        String strDPrimitiveCount = ResultSetUtils.getValue(periods, "dPrimitiveCount");
        int dPrimitiveCount = Integer.parseInt(strDPrimitiveCount);
        // Only "months" adds months; any other primitive unit is treated as days. For example,
        // extension "2" of a period with 3 months adds 6 months.
        if (dPrimitiveUnits.equals("months"))
        {
          derivedMonthDelay = dPeriodCount * dPrimitiveCount;
        }
        else
        {
          derivedDayDelay = dPeriodCount * dPrimitiveCount;
        }
        extDueDate = RecordsProcessingUtils.addDaysAndMonthsToDate(dueDate, derivedDayDelay, derivedMonthDelay);
      }
    }

    // Both dates are cached before the filter runs so it can read them. The return value is the
    // local extDueDate, not the cached object.
    m_service.setCachedObject("dueDate", extDueDate);
    m_service.setCachedObject("orgDueDate", dueDate);
    PluginFilters.filter("getActionDueDate", m_workspace, m_binder, m_service);
    return extDueDate;
  }

  /**
   * add the dActionService1&2 columns to the result set and
   * trim leading and trailing commas from dDocAuthor
   * @throws ServiceException
   * @throws DataException
   */
  public void updateEventResultsWithActionList()
     throws ServiceException, DataException
  {
    String listName = m_currentAction.getParamAt(0);
    DataResultSet list = (DataResultSet)m_binder.getResultSet(listName);
    String[] newColumns = {"dActionService1", "dActionService1String",
                           "dActionService2", "dActionService2String"};
    Vector infos = ResultSetUtils.createFieldInfo(newColumns, 0);
    list.mergeFieldsWithFlags(infos, 3);

    DataResultSet actionsList = SharedObjects.getTable("DispositionActionsList");
    // Rows are trimmed only when the DispositionActionsList table exists; otherwise only the new
    // empty columns are added.
    if (actionsList != null)
    {
      ResultSetUtils.createInfoList(actionsList, newColumns, true);
      list.first();
      while(list.isRowPresent())
      {
        actionsList.first();
        String docAuthor = ResultSetUtils.getValue(list, "dDocAuthor");
        FieldInfo docAuthorInfo = new FieldInfo();
        list.getFieldInfo("dDocAuthor", docAuthorInfo);
        boolean changed = false;
        if (docAuthor != null)
        {
          // Trimming happens before the comma checks, so ",jdoe, " becomes "jdoe". Only one comma
          // is removed from each end.
          docAuthor=docAuthor.trim();
          if(docAuthor.startsWith(","))
          {
            docAuthor = docAuthor.substring(1);
            changed = true;
          }
          if(docAuthor.endsWith(","))
          {
            docAuthor =docAuthor.substring(0, docAuthor.length() - 1);
            changed = true;
          }
          // The value is written back only when a comma was removed; whitespace trimming alone is
          // not saved.
          if (changed)
          {
            list.setCurrentValue(docAuthorInfo.m_index, docAuthor);
          }
        }
        list.next();
      }
    }
  }

  /**
   * run recursive vital review
   * using doActionRecursiveEx()
   * @throws ServiceException
   * @throws DataException
   */
  public void doVitalReviewRecursive() throws ServiceException, DataException
  {
    String folderID = m_binder.getLocal("dFolderID");
    // A folder is required because it is the single root the recursion starts from.
    if(folderID == null || folderID.length()==0)
    {
        String msg=LocaleResources.getString("csErrorMustSpecifyFolder", m_service);
        throw new ServiceException(msg);
    
    }
    // get a handle to the passed resultsets
    String foldersSubService = m_currentAction.getParamAt(0);
    String recordsSubService = m_currentAction.getParamAt(1);
    String externalSubService = m_currentAction.getParamAt(2);
    MutableResultSet folders = RecordsProcessingUtils.createMutableResultSet
      (new String[]{"dFolderID"});
    MutableResultSet records = RecordsProcessingUtils.createMutableResultSet
      (new String[]{"dID"});
    MutableResultSet externalRecords = RecordsProcessingUtils.createMutableResultSet
      (new String[]{"dID", "dSource"});
    // The walk starts from this one folder with empty record and external sets.
    Vector row = folders.createEmptyRow();
    row.setElementAt(folderID, 0);
    folders.addRow(row);

    doActionRecursiveEx(folders, records, externalRecords, 
      new String[]{foldersSubService, recordsSubService, externalSubService, null}, false, false, false, true);
  }

  /**
   * call doActionRecursiveEx() with the configured resultsets
   * and for configured sub-service and action config
   * @throws ServiceException
   * @throws DataException
   */
  public void doActionRecursive()
      throws ServiceException, DataException
  {

    // get a handle to the passed resultsets
    String rsetName = m_currentAction.getParamAt(0);
    String foldersSubService = m_currentAction.getParamAt(1);
    // When RmaSkipFolderCutoff is set, the folder cutoff sub-service is blanked so folders are not
    // cut off.
    boolean isSkipFolderCutoff = m_service.isConditionVarTrue("RmaSkipFolderCutoff");
    if (isSkipFolderCutoff && foldersSubService.equals("MARK_FOLDER_CUTOFF_SUB_SERVICE"))
    {
      foldersSubService = "";
    }
    MutableResultSet folders = null;
    ResultSet tempDrset = m_binder.getResultSet(rsetName);
    // currentDate is replaced by dMarkCompleteDate for the duration of the run and restored
    // afterwards.
    String orginalCurrentDate = m_binder.getLocal("currentDate");
    if (m_service.isConditionVarTrue("UseMarkCompleteDate"))
    {
      String completeDate = m_binder.getLocal("dMarkCompleteDate");
      if (completeDate != null && completeDate.length() > 0)
      {
        m_binder.putLocal("currentDate", completeDate);
      }
    }
    // The sub-services get a new set filled from the binder's set rather than the binder's set
    // itself. A missing set stays null.
    if(tempDrset != null)
    {
      folders = RecordsProcessingUtils.createMutableResultSet(null);
      folders.copyFieldInfo(tempDrset);
      folders.copy(tempDrset);
    }
    
    MutableResultSet records = null;
    String recordsSubService = null;
    MutableResultSet externalRecords = null;
    String externalSubService = null;
    boolean disableProcessRecords = m_service.isConditionVarTrue("DisableRecordProcessing");
    // With record processing disabled, the record and external sets and their sub-services stay
    // null.
    if (!disableProcessRecords)
    {
      // Parameter layout is: 0 folder set, 1 folder sub-service, 2 record set, 3 record
      // sub-service, 4 external set, 5 external sub-service, 6 optional sub-service for all items.
      rsetName  = m_currentAction.getParamAt(2);
      tempDrset = m_binder.getResultSet(rsetName);
      if(tempDrset != null)
      {
        records = RecordsProcessingUtils.createMutableResultSet(null);
        records.copyFieldInfo(tempDrset);
        records.copy(tempDrset);
      }
      recordsSubService = m_currentAction.getParamAt(3);
  
      rsetName = m_currentAction.getParamAt(4);
      tempDrset = m_binder.getResultSet(rsetName);
      if(tempDrset != null)
      {
        externalRecords = RecordsProcessingUtils.createMutableResultSet(null);
        externalRecords.copyFieldInfo(tempDrset);
        externalRecords.copy(tempDrset);
      }
      externalSubService = m_currentAction.getParamAt(5);
    }

    String allSubService = null;
    if (m_currentAction.getNumParams() > 6)
    {
        allSubService = m_currentAction.getParamAt(6);
    }
    
    // cutoff status is only updated when action cutoff is enabled
    boolean isUpdateCutoffStatus = SharedObjects.getEnvValueAsBoolean("EnableUpdateCutOffStatus", true);
    // The cutoff status is updated only when IsActionCutoffEnabled is true,
    // EnableUpdateCutOffStatus is true (its default) and the DisableUpdateCutoffStatus condition
    // is not set.
    boolean IsActionCutoffEnabled = SharedObjects.getEnvValueAsBoolean("IsActionCutoffEnabled", false);
    if (!IsActionCutoffEnabled)
    {
      isUpdateCutoffStatus = false;
    }
    if (isUpdateCutoffStatus)
    {
      isUpdateCutoffStatus = !m_service.isConditionVarTrue("DisableUpdateCutoffStatus");
    }

    doActionRecursiveEx(folders, records, externalRecords, 
      new String[]{foldersSubService, recordsSubService, externalSubService, allSubService}, disableProcessRecords, true, isUpdateCutoffStatus, false);

    // The same condition that replaced currentDate decides whether to restore it, so both branches
    // stay paired.
    if (m_service.isConditionVarTrue("UseMarkCompleteDate"))
    {
      m_binder.putLocal("currentDate", orginalCurrentDate);
    }
  }
}
