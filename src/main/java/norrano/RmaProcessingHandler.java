package norrano;
import zendatra.common.LocaleResources;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.server.Service;
import zendatra.server.ServiceHandler;
import zendatra.shared.PluginFilters;
import zendatra.shared.ResultSetTreeSort;
import zendatra.shared.SharedObjects;
import java.util.Date;
import java.util.Vector;

/**
 * Service handler that computes disposition action dates. It uses the records, security and common
 * handlers registered on the same service.
 */
public class RmaProcessingHandler extends ServiceHandler {
    protected RmaAccessSecurityHandler m_rmaSecurityHandler = null;
    protected NorraNoHandler m_rmaHandler = null;
    protected RmaCommonHandler m_rmaCommonHandler = null;
    static long m_lastUpdateProcessingStepsTime = 0L;
    static long m_lastUpdateProcessingVitalTime = 0L;

    @Override
    public void init(Service service) throws ServiceException, DataException {
        super.init(service);
        // Handlers are looked up by class name on the owning service. A handler of another type
        // under that name fails the cast here. m_rmaHandler supplies period data for offset
        // synchronization.
        m_rmaSecurityHandler = (RmaAccessSecurityHandler) m_service.getHandler("norrano.RmaAccessSecurityHandler");
        m_rmaHandler = (NorraNoHandler) m_service.getHandler("norrano.NorraNoHandler");
        m_rmaCommonHandler = (RmaCommonHandler) m_service.getHandler("norrano.RmaCommonHandler");
    }

    /**
     * Sets all of the dispositions dates in the dispositions result set relative to the information found in the
     * information result set
     */
    public void getRecordDispositionsDates() throws ServiceException, DataException {
        int numParams = this.m_currentAction.getNumParams();
        String strResultSetName = "DOC_INFO";

        // The action needs three parameters in order: input result set name, output result set
        // name, and the isRecord flag.
        if (numParams < 3) {
            String msg = "getRecordDispositions() requires both an input and an output resultset";
            throw new ServiceException(msg);
        } else {
            strResultSetName = m_currentAction.getParamAt(0);
            // Text that does not convert to a boolean counts as false, so the rows are treated as
            // a document rather than a record.
            boolean isRecord = StringUtils.convertToBool(m_currentAction.getParamAt(2), false);
            String strOutResultSetName = m_currentAction.getParamAt(1);
            getRecordDispositionsDatesEx(strResultSetName, strOutResultSetName, isRecord);
        }
    }

    /**
     * Sets all of the dispositions dates in the dispositions result set relative to the information found in the
     * information result set
     *
     * @param strResultSetName the input result set name
     * @param strOutResultSetName the output result set name
     * @param isRecord set to true if working on a record, to false to work on a document
     * @throws ServiceException corresponding exception
     * @throws DataException corresponding exception
     */
    public void getRecordDispositionsDatesEx(String strResultSetName, String strOutResultSetName, boolean isRecord) throws ServiceException, DataException {
        if (strResultSetName == null || strResultSetName.length() == 0 || strOutResultSetName == null
                || strOutResultSetName.length() == 0) {
            String msg = "getRecordDispositionsDates() requires both an input and an output resultset";
            throw new ServiceException(msg);
        }

        ResultSet inputRset = m_binder.getResultSet(strResultSetName);
        if (inputRset == null) {
            String msg = "Result set not found:" + strResultSetName;
            throw new ServiceException(msg);
        }

        DataResultSet outputRset = (DataResultSet) m_binder.getResultSet(strOutResultSetName);
        if (outputRset == null) {
            String msg = "Result set not found:" + strOutResultSetName;
            throw new ServiceException(msg);
        }

        int theIndex = 0;
        DataResultSet parallelDispActions = new DataResultSet(new String[] {"dDispositionID", "dActionDate"});
        int indexForDate = ResultSetUtils.getIndexMustExist(parallelDispActions, "dActionDate");

        // add the dActionDate field
        Vector info = new Vector();
        // Adds dActionDate to the output set. The real column index is read back afterwards,
        // because the column may already exist at another position.
        FieldInfo temp = new FieldInfo();
        temp.m_index = 0;
        temp.m_name = "dActionDate";
        temp.m_type = 5;
        info.addElement(temp);
        outputRset.mergeFieldsWithFlags(info, 0);
        outputRset.getFieldInfo("dActionDate", temp);
        theIndex = temp.m_index;
        outputRset.setDateFormat(m_binder.m_blDateFormat);
        new ResultSetTreeSort(parallelDispActions, indexForDate, false);

        // These values carry over from row to row. Rows must therefore keep each sequence's
        // actions together, with its first action having an empty dPreviousID.
        String oldDerivedTriggerType = "";
        String oldDerivedEventTrigger = "";
        int derivedDayDelay = 0;
        int derivedMonthDelay = 0;
        Date triggerDate = null;
        Date derivedDate = null;
        Date originalTriggerDate = null;
        Date destroyDate = null;
        boolean isHaveAtLeastOneDate = false;

        // synchronize if needed
        boolean offSetSynchronizationEnabled = SharedObjects.getEnvValueAsBoolean(
                "NorraNoSyncrhonizeOffsetTimeEventDispositions", false);
        // Synchronizing on the period start date turns off offset synchronization, so only one of
        // the two adjustments ever applies.
        boolean synchronizeTriggerDates = SharedObjects.getEnvValueAsBoolean("RMASynchronizeTriggerDatesOnPeriodStartDate", false);
        if (synchronizeTriggerDates) {
            offSetSynchronizationEnabled = false;
        }

        for (outputRset.first(); outputRset.isRowPresent(); outputRset.next()) {
            String eventTrigger = ResultSetUtils.getValue(outputRset, "dDispEventTrigger");
            String derivedTriggerType = ResultSetUtils.getValue(outputRset, "dDerivedTriggerType");
            String derivedEventTrigger = ResultSetUtils.getValue(outputRset, "dDerivedEventTrigger");
            String strDerivedDayDelay = ResultSetUtils.getValue(outputRset, "dDerivedDayDelay");
            String previousID = ResultSetUtils.getValue(outputRset, "dPreviousID");
            String strDerivedMonthDelay = ResultSetUtils.getValue(outputRset, "dDerivedMonthDelay");

            // An empty or missing delay means 0. Non-numeric text throws NumberFormatException.
            if (strDerivedDayDelay != null && strDerivedDayDelay.length() > 0) {
                derivedDayDelay = Integer.parseInt(strDerivedDayDelay);
            } else {
                derivedDayDelay = 0;
            }

            if (strDerivedMonthDelay != null && strDerivedMonthDelay.length() > 0) {
                derivedMonthDelay = Integer.parseInt(strDerivedMonthDelay);
            } else {
                derivedMonthDelay = 0;
            }

            boolean hasSynchronizationOffset = false;
            // Offset synchronization applies only to derived trigger types outside these five
            // lists.
            if (offSetSynchronizationEnabled && !derivedTriggerType.equals("PeriodUnitsList")
                    && !derivedTriggerType.equals("CustomPeriodTriggerList")
                    && !derivedTriggerType.equals("SubjectTriggerList") && !derivedTriggerType.equals("EventTriggerList")
                    && !derivedTriggerType.equals("RecurringTriggerList")) {
                hasSynchronizationOffset = true;
            }

            boolean isFirstDispActionOfTheSeq = false;
            // A new sequence restarts from the unadjusted trigger date. This discards any
            // period-end shift the previous sequence made to triggerDate.
            if (previousID == null || previousID.length() == 0) {
                triggerDate = originalTriggerDate;
                isFirstDispActionOfTheSeq = true;
            }

            // The due date is looked up again only when the trigger type or event trigger differs
            // from the previous row. Consecutive rows with the same trigger reuse it.
            if (!oldDerivedTriggerType.equals(derivedTriggerType)
                    || !oldDerivedEventTrigger.equals(derivedEventTrigger)) {
                String dDispPeriodUnits = ResultSetUtils.getValue(outputRset, "dDispPeriodUnits");
                if (dDispPeriodUnits == null || (dDispPeriodUnits.length() <= 0)) {
                    dDispPeriodUnits = "wwRmaMonth";
                }
                // Set before getActionDueDate so the unit, defaulting to wwRmaMonth, is in the
                // binder during that call.
                m_binder.putLocal("dispPeriodUnits", dDispPeriodUnits);
                // call once to take initial trigger date for the computation
                triggerDate = getActionDueDate(inputRset, derivedTriggerType, derivedEventTrigger, isRecord, eventTrigger);
                originalTriggerDate = triggerDate;

                oldDerivedTriggerType = derivedTriggerType;
                oldDerivedEventTrigger = derivedEventTrigger;
            }

            // With no trigger date, nothing is written and the row keeps its existing dActionDate.
            derivedDate = new Date(Long.MAX_VALUE);
            if (triggerDate != null) {
                // The delays are added to the trigger date. For example, dDerivedDayDelay "30" and
                // an empty dDerivedMonthDelay add 30 days and 0 months.
                derivedDate = RecordsProcessingUtils.addDaysAndMonthsToDate(triggerDate, derivedDayDelay,
                        derivedMonthDelay);

                if (hasSynchronizationOffset) {
                    String strDispPeriodUnits = ResultSetUtils.getValue(outputRset, "dDispPeriodUnits");
                    ResultSet periods = m_rmaHandler.rmaGetPeriodInfo(strDispPeriodUnits);

                    if (periods != null && periods.isRowPresent()) {
                        String dPeriodStartType = ResultSetUtils.getValue(periods, "dPeriodStartType");
                        String dPrimitiveUnits = ResultSetUtils.getValue(periods, "dPrimitiveUnits");
                        String dPrimitiveCount = ResultSetUtils.getValue(periods, "dPrimitiveCount");
                        Date dPeriodStartTime = ResultSetUtils.getDateValue(periods, "dPeriodStartTime");

                        derivedDate = RecordsProcessingUtils.getNextPeriodEndDate(derivedDate, dPeriodStartTime,
                                dPeriodStartType, dPrimitiveCount, dPrimitiveUnits);
                        // The trigger date is moved to the period end as well, so later actions in
                        // the same sequence build on the synchronized date.
                        triggerDate = RecordsProcessingUtils.getNextPeriodEndDate(triggerDate, dPeriodStartTime,
                                dPeriodStartType, dPrimitiveCount, dPrimitiveUnits);
                    }
                }

                // this date should be displayed here through the current locale to show local representation
                outputRset.setCurrentValue(theIndex, LocaleResources.localizeDate(derivedDate, m_service));
                isHaveAtLeastOneDate = true;

                String dDispAction = ResultSetUtils.getValue(outputRset, "dDispAction");
                if (dDispAction != null && dDispAction.equals("wwRmaDeleteAllRevisions")) {
                    if (destroyDate == null) {
                        destroyDate = derivedDate;
                    } else if (destroyDate.after(derivedDate)) {
                        destroyDate = derivedDate;
                    }
                }
            }

            if (isFirstDispActionOfTheSeq) {
                Vector row = new Vector();
                row.add(ResultSetUtils.getValue(outputRset, "dDispositionID"));
                row.add(ResultSetUtils.getValue(outputRset, "dActionDate"));
                parallelDispActions.addRow(row);
            }
        }

        // Exposes the rows and flag to the rmaChangeDispositionsDates filter, which can change the
        // computed dates. Any exception it throws is printed and not rethrown.
        try {
            m_service.setCachedObject("isRecord", new Boolean(isRecord));
            m_service.setCachedObject("dispositionsData", m_binder);
            m_service.setCachedObject("dispositionsResultSet", outputRset);
            m_service.setCachedObject("infoResultSet", inputRset);
            PluginFilters.filter("rmaChangeDispositionsDates", m_workspace, m_binder, m_service);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Rewinds the output set so the next reader starts at the first row.
        outputRset.first();
    }

    /**
     * Gets the RecordDispositions
     *
     */
    public void getRecordDispositions() throws ServiceException, DataException {
        // Same three-parameter layout as getRecordDispositionsDates: input name, output name,
        // isRecord flag.
        int numParams = this.m_currentAction.getNumParams();
        String strResultSetName = "DOC_INFO";
        if (numParams < 3) {
            String msg = "getRecordDispositions() requires both an input and an output resultset and a flag indicating whether or not we are looking at a record";
            throw new ServiceException(msg);
        } else {
            strResultSetName = m_currentAction.getParamAt(0);
            String strOutResultSetName = m_currentAction.getParamAt(1);
            boolean isRecord = StringUtils.convertToBool(m_currentAction.getParamAt(2), false);
            getRecordDispositionsEx(strResultSetName, strOutResultSetName, isRecord);
        }
    }

}
