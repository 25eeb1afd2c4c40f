package norrano;
import zendatra.common.IdcDateFormat;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.PropParameters;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.server.ServiceHandler;
import zendatra.shared.SharedObjects;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

public class RmaProcessingHandler extends ServiceHandler {
    public void insertFolderVitalInformation() throws ServiceException, DataException {
        int numParams = m_currentAction.getNumParams();
        if (numParams < 1) {
            String msg = "insertFolderVitalInformation() requires name of a resultSet containing the dipsosition steps";
            throw new ServiceException(msg);
        }

        String strResultSetName = m_currentAction.getParamAt(0);
        if (strResultSetName == null || strResultSetName.length() <= 0) {
            String msg = "insertFolderVitalInformation() requires name of a resultSet containing the dipsosition steps";
            throw new ServiceException(msg);
        }
        ResultSet temp = m_binder.getResultSet(strResultSetName);
        DataResultSet rset = null;
        // Any result set that is not a DataResultSet is copied into one so it can be walked with
        // first and next. An absent set is caught below.
        if (temp instanceof DataResultSet) {
            rset = (DataResultSet)temp;
        } else if (temp != null) {
            rset = new DataResultSet();
            rset.copy(temp);
        }

        if (rset == null) {
            String msg = "insertFolderVitalInformation(): resultset " +
                strResultSetName + " not found";
            throw new ServiceException(msg);
        }

        String strQuery = "IfolderVitalStep";
        Workspace ws = m_service.getWorkspace();
        rset.first();
        while (rset.isRowPresent()) {
            // The local data is copied before this row's values are laid over it and put back
            // after the insert. This keeps one row's columns from carrying into the next row's
            // insert or into later actions.
            Properties oldLocalData = m_binder.getLocalData();
            oldLocalData = (Properties)oldLocalData.clone();
            Properties rsetProperties = rset.getCurrentRowProps();
            Enumeration e = rsetProperties.keys();
            while (e.hasMoreElements()) {
                String key = (String)e.nextElement();
                // The row's own dFolderID is never copied, so every insert uses the dFolderID
                // already in the binder and all steps land on that folder.
                if (!key.equals("dFolderID")) {
                    String value = rsetProperties.getProperty(key);
                    m_binder.putLocal(key, value);
                }
            }

            ws.execute(strQuery, m_binder);
            m_binder.setLocalData(oldLocalData);
            rset.next();
        }
    }

    public void insertRecordVitalInformation() throws ServiceException, DataException {
        int numParams = m_currentAction.getNumParams();
        if (numParams < 1) {
            String msg = "insertRecordVitalInformation() requires name of a resultSet containing the dipsosition steps";
            throw new ServiceException(msg);
        }

        String strResultSetName = m_currentAction.getParamAt(0);
        if (strResultSetName == null || strResultSetName.length() <= 0) {
            String msg = "insertRecordVitalInformation() requires name of a resultSet containing the dipsosition steps";
            throw new ServiceException(msg);
        }
        ResultSet temp = m_binder.getResultSet(strResultSetName);
        DataResultSet rset = null;
        if (temp instanceof DataResultSet) {
            rset = (DataResultSet)temp;
        } else if (temp != null) {
            rset = new DataResultSet();
            rset.copy(temp);
        }

        if (rset == null) {
            String msg = "insertRecordVitalInformation(): resultset " +
                strResultSetName + " not found";
            throw new ServiceException(msg);
        }

        boolean isExternalSource = false;
        String dSource = null;
        // Only a second parameter of exactly "external" switches to the source-prefixed query. If
        // dSource is missing it becomes "", which leaves the plain "IrecordVitalStep".
        if (numParams == 2) {
            isExternalSource = (m_currentAction.getParamAt(1)).equals("external");
            if (isExternalSource) {
                dSource = m_binder.getLocal("dSource");
                if (dSource == null) {
                    dSource = "";
                }
            }
        }

        String strQuery = "IrecordVitalStep";
        if (isExternalSource) {
            // For example, dSource "Src1" runs "Src1IrecordVitalStep".
            strQuery = dSource + "IrecordVitalStep";
        }
        Workspace ws = m_service.getWorkspace();
        rset.first();
        while (rset.isRowPresent()) {
            Properties oldLocalData = m_binder.getLocalData();
            oldLocalData = (Properties)oldLocalData.clone();
            Properties rsetProperties = rset.getCurrentRowProps();
            Enumeration e = rsetProperties.keys();
            // Unlike the folder variant, every column is copied, including any ID column, so the
            // row's values override the binder's for this insert.
            while (e.hasMoreElements()) {
                String key = (String)e.nextElement();
                String value = rsetProperties.getProperty(key);
                m_binder.putLocal(key, value);
            }

            ws.execute(strQuery, m_binder);
            m_binder.setLocalData(oldLocalData);
            rset.next();
        }
    }

    public void rmaUpdateFolderReviewHistoryTable() throws ServiceException, DataException {
        String insertQuery = "IfolderReviewHistory";
        String updateQuery = "UfolderReviewHistory";
        updateReviewHistoryEx(insertQuery, updateQuery);
    }

    public void rmaUpdateRecordReviewHistoryTable() throws ServiceException, DataException {
        String insertQuery = "IrecordReviewHistory";
        String updateQuery = "UrecordReviewHistory";
        updateReviewHistoryEx(insertQuery, updateQuery);
    }

    public void ermUpdateRecordReviewHistoryTable() throws ServiceException, DataException {
        int size = m_currentAction.getNumParams();
        String source = "";
        // The parameter is the name of a binder key, and that key's value is the prefix. With no
        // parameter the prefix is "" and the plain queries run.
        if (size > 0) {
            String sourceName = m_currentAction.getParamAt(0);
            source = m_binder.getLocal(sourceName);
        }

        String insertQuery = source + "IrecordReviewHistory";
        String updateQuery = source + "UrecordReviewHistory";
        updateReviewHistoryEx(insertQuery, updateQuery);
    }

    /**
     * Runs the insert first. Any failure of the insert falls back to the update, and a failure of
     * the update is swallowed, so this method never reports a failed write.
     */
    public void updateReviewHistoryEx(String insertQuery, String updateQuery) throws DataException {
        String dVitalReviewer = m_service.getUserData().m_name;
        m_binder.putLocal("dVitalReviewer", dVitalReviewer);

        String reviewedAs = m_binder.getActiveAllowMissing("dReviewedAs");
        // An empty or missing dReviewedAs is filled from dUser, so the history row always names
        // whom the review was made as.
        if (reviewedAs == null || reviewedAs.length() == 0) {
            String user = m_binder.get("dUser");
            m_binder.putLocal("dReviewedAs", user);
        }

        Workspace ws = m_service.getWorkspace();
        try {
            ws.execute(insertQuery, m_binder);
        } catch (Exception e) {
            try {
                ws.execute(updateQuery, m_binder);
            } catch (Exception e2) {
                // ignored
            }
        }
    }

    public void rmaUpdateRecordsProcessingVitalTable() throws ServiceException, DataException {
        String strResultSetName = m_currentAction.getParamAt(0);
        ResultSet inputRset = m_binder.getResultSet(strResultSetName);
        if (inputRset == null) {
            String msg = "Result set not found";
            throw new ServiceException(msg);
        }
        // An empty input set returns before anything is written, including the last-modified
        // stamp.
        if (!inputRset.isRowPresent()) {
            return;
        }

        rmaUpdateProcessingVitalTableEx(true, inputRset, "UrecordsProcessingVitalDates", null);
    }

    public void rmaUpdateFoldersProcessingVitalTable() throws ServiceException, DataException {
        String strResultSetName = m_currentAction.getParamAt(0);
        ResultSet inputRset = m_binder.getResultSet(strResultSetName);
        if (inputRset == null) {
            String msg = "Result set not found";
            throw new ServiceException(msg);
        }
        if (!inputRset.isRowPresent()) {
            return;
        }

        rmaUpdateProcessingVitalTableEx(false, inputRset, "UfoldersProcessingVitalDates", null);
    }

    /**
     * Updates the processing vital dates of external records, using the
     * dSource + UrecordsProcessingVitalDates query.
     */
    public void rmaUpdateExternalRecordsProcessingVitalTable() throws ServiceException, DataException {
        String strResultSetName = m_currentAction.getParamAt(0);
        String dSource = m_binder.getLocal("dSource");

        if (dSource == null || dSource.length() <= 0) {
            String msg = "No Source Name Found";
            throw new ServiceException(msg);
        }

        ResultSet inputRset = m_binder.getResultSet(strResultSetName);
        if (inputRset == null) {
            String msg = "Result set not found";
            throw new ServiceException(msg);
        }
        if (!inputRset.isRowPresent()) {
            return;
        }

        rmaUpdateProcessingVitalTableEx(true, inputRset, dSource + "UrecordsProcessingVitalDates", dSource);
    }

    /**
     * Runs the vital-date update only for settings rows whose dVitalReviewer matches the binder's
     * dReviewedAs, ignoring case. It then always stamps the last-modified date for the item, keyed
     * by dID for records or dFolderID for folders.
     */
    public void rmaUpdateProcessingVitalTableEx(boolean isRecord, ResultSet inputRset, String query, String source) throws ServiceException, DataException {
        String currentDate = m_binder.getLocal("currentDate");
        String dVitalReviewer = "";
        DataResultSet vitalSettingsRS = new DataResultSet();

        // Without a currentDate from the request, the current time in ODBC format is used, so the
        // per-row updates and the final stamp share one value.
        if (currentDate == null || currentDate.length() <= 0) {
            currentDate = LocaleUtils.formatODBC(new Date());
        }

        dVitalReviewer = m_binder.get("dReviewedAs");
        vitalSettingsRS = rmaGetAllVitalSettingsEx(isRecord, inputRset);
        vitalSettingsRS.first();
        while (vitalSettingsRS.isRowPresent()) {
            Properties rowProps = vitalSettingsRS.getCurrentRowProps();
            PropParameters args = new PropParameters(rowProps);
            String vitalReviewer = ResultSetUtils.getValue(vitalSettingsRS, "dVitalReviewer");
            // currentDate is added to each settings row so the update query can bind it from the
            // row.
            rowProps.put("currentDate", currentDate);
            if (vitalReviewer.equalsIgnoreCase(dVitalReviewer)) {
                m_workspace.execute(query, args);
            }

            vitalSettingsRS.next();
        }

        Properties rowProps = new Properties();
        PropParameters args = new PropParameters(rowProps);
        String vitalReviewID = "";
        String updateQuery = "";
        if (isRecord) {
            vitalReviewID = m_binder.getAllowMissing("dID");
            updateQuery = "UrecordsProcessingVitalLastModifiedDateByID";
            // Only records take the source prefix here; folders always use the plain query.
            if (source != null && source.length() > 0) {
                updateQuery = source + "UrecordsProcessingVitalLastModifiedDateByID";
            }
        } else {
            vitalReviewID = m_binder.getAllowMissing("dFolderID");
            updateQuery = "UfoldersProcessingVitalLastModifiedDateByID";
        }

        rowProps.put("currentDate", currentDate);
        rowProps.put("dVitalReviewID", vitalReviewID);
        m_workspace.execute(updateQuery, args);
    }

    /**
     * Decides whether the item may be marked reviewed. When it may not, its processing-vital and
     * pending-vital rows are deleted. The action then either fails or only logs, depending on
     * isRecordReview.
     */
    public void checkCanMarkRecordReview() throws ServiceException, DataException {
        int nParams = m_currentAction.getNumParams();
        boolean canMarkReview = true;
        boolean isRecordReview = StringUtils.convertToBool(m_binder.getAllowMissing("isRecordReview"), false);

        if (nParams < 1) {
            String msg = "checkCanMarkRecordReview(): requires one parameter";
            throw new ServiceException(msg);
        }

        String str = m_currentAction.getParamAt(0);
        String errorStr = null;
        String deleteProcessingVital = "DrecordVitalSteps";
        String deletePendingVital = "DrecordPendingVitalBydID";
        String dID = m_binder.get("dID");
        // For "internal", an item whose dRevRank is not "0" may be marked only if it is the latest
        // released revision with its name.
        if (str.equalsIgnoreCase("internal")) {
            String dRevRank = m_binder.getAllowMissing("dRevRank");
            if (!dRevRank.equals("0")) {
                String strQuery = "QlatestReleasedIDByName";
                ResultSet tempRset = m_workspace.createResultSet(strQuery, m_binder);
                String latestdID = null;
                if (tempRset != null && tempRset.first()) {
                    latestdID = ResultSetUtils.getValue(tempRset, "dID");
                    if (!latestdID.equals(dID)) {
                        canMarkReview = false;
                        errorStr = "!csRevIsNotLatest";
                    }
                }
            }
        } else if (str.equalsIgnoreCase("external")) {
            String source = m_binder.getAllowMissing("dSource");
            // An external item with no dSource returns at once, skipping the obsolete and
            // superseded checks and the deletes.
            if (source == null || source.length() <= 0) {
                return;
            } else {
                // For example, source "Src1" deletes with "Src1DrecordVitalSteps" and
                // "Src1DrecordPendingVitalBydID".
                deleteProcessingVital = source + deleteProcessingVital;
                deletePendingVital = source + deletePendingVital;
            }
        }

        // These checks run in order, and the last one that matches sets errorStr. A superseded
        // date therefore hides an obsolete date, which hides a not-latest revision.
        String obsoleteDateStr = m_binder.getAllowMissing("xRecordObsoleteDate");
        if (obsoleteDateStr != null && obsoleteDateStr.length() > 0) {
            canMarkReview = false;
            errorStr = "!csUnableToMarkReviewObsoleteRecord";
        }

        String supersededDateStr = m_binder.getAllowMissing("xRecordSupersededDate");
        if (supersededDateStr != null && supersededDateStr.length() > 0) {
            canMarkReview = false;
            errorStr = "!csUnableToMarkReviewSupersededContent";
        }

        String superSupersededDateStr = m_binder.getAllowMissing("xSuperSupersededDate");
        if (superSupersededDateStr != null && superSupersededDateStr.length() > 0) {
            canMarkReview = false;
            errorStr = "!csUnableToMarkReviewSupersededContent";
        }

        if (!canMarkReview) {
            Workspace ws = m_service.getWorkspace();
            ws.execute(deleteProcessingVital, m_binder);
            ws.execute(deletePendingVital, m_binder);
            if (isRecordReview) {
                // The keys are chained, for example "!csUnableToMarkReview!csRevIsNotLatest".
                errorStr = "!csUnableToMarkReview" + errorStr;
                throw new ServiceException(errorStr);
            } else {
                // Outside a record review the refusal is only logged, and the action continues
                // after the deletes.
                errorStr = LocaleUtils.encodeMessage("csUnableToMarkReview2", null, dID) + errorStr;
                SystemUtils.info(errorStr);
            }
        }
    }

    /**
     * Rewrites dOldValue and dNewValue in the user's locale on rows whose dIsDate is true. If any
     * of the three columns is missing, the set is left as is.
     */
    public void formatDateValuesInMetadataHistoryResultSet() throws ServiceException, DataException {
        int nParams = m_currentAction.getNumParams();

        if (nParams < 1) {
            String msg = "formatDateValuesInMetadataHistoryResultSet(): requires one parameter, the output resultset";
            throw new ServiceException(msg);
        }

        String strHistoryRset = m_currentAction.getParamAt(0);
        if (strHistoryRset == null) {
            return;
        }

        ResultSet tempHistoryRset = m_binder.getResultSet(strHistoryRset);
        if (tempHistoryRset == null || tempHistoryRset.isEmpty()) {
            return;
        }

        DataResultSet historyRset;
        if (tempHistoryRset instanceof DataResultSet) {
            historyRset = (DataResultSet)tempHistoryRset;
        } else {
            historyRset = new DataResultSet();
            historyRset.copy(tempHistoryRset);
        }

        int isDateIndex = -1;
        int oldValueIndex = -1;
        int newValueIndex = -1;
        FieldInfo fieldInfo = new FieldInfo();
        if (!historyRset.getFieldInfo("dIsDate", fieldInfo)) {
            return;
        }
        isDateIndex = fieldInfo.m_index;

        if (!historyRset.getFieldInfo("dOldValue", fieldInfo)) {
            return;
        }
        oldValueIndex = fieldInfo.m_index;

        if (!historyRset.getFieldInfo("dNewValue", fieldInfo)) {
            return;
        }
        newValueIndex = fieldInfo.m_index;

        Date tempDate = null;
        historyRset.first();
        while (historyRset.isRowPresent()) {
            String dIsDate = historyRset.getStringValue(isDateIndex);
            String dOldValue = historyRset.getStringValue(oldValueIndex);
            String dNewValue = historyRset.getStringValue(newValueIndex);
            if (StringUtils.convertToBool(dIsDate, false)) {
                if (dOldValue != null && dOldValue.length() > 0) {
                    try {
                        // A value that does not parse is traced and left unchanged. Resetting
                        // tempDate keeps an earlier value's date from being written here.
                        tempDate = LocaleResources.parseDate(dOldValue, m_service);
                    } catch (Exception e) {
                        Report.trace("rma", "", e);
                        tempDate = null;
                    }

                    if (tempDate != null) {
                        try {
                            // If localizing fails, the stored string is written back unchanged.
                            dOldValue = LocaleResources.localizeDate(tempDate, m_service);
                        } catch (Exception e) {
                            Report.trace("rma", "", e);
                        }

                        historyRset.setCurrentValue(oldValueIndex, dOldValue);
                    }
                }

                if (dNewValue != null && dNewValue.length() > 0) {
                    try {
                        tempDate = LocaleResources.parseDate(dNewValue, m_service);
                    } catch (Exception e) {
                        Report.trace("rma", "", e);
                        tempDate = null;
                    }

                    if (tempDate != null) {
                        dNewValue = LocaleResources.localizeDate(tempDate, m_service);
                        historyRset.setCurrentValue(newValueIndex, dNewValue);
                    }
                }
            }

            historyRset.next();
        }
    }

    /**
     * This function add a new field called dMetaDataCaption to a resultset that
     * contains metadata field names in the dMetaDataField column.
     *
     * Input parameters:
     *    resultsetName
     */
    public void addMetadataHistoryCaptionField() throws DataException, ServiceException {
        int nParams = m_currentAction.getNumParams();
        if (nParams < 1) {
            String msg = "addMetadataHistoryCaptionField(): requires one parameter, the output resultset";
            throw new ServiceException(msg);
        }
        String rsetName = m_currentAction.getParamAt(0);

        // The set must be a DataResultSet; a missing set is skipped without error.
        DataResultSet drset = (DataResultSet)m_binder.getResultSet(rsetName);
        if (drset == null) {
            return;
        }

        // create a metadata caption column
        FieldInfo fi = new FieldInfo();
        fi.m_name = "dMetaDataCaption";
        fi.m_type = 6;
        Vector<FieldInfo> fieldList = new Vector<FieldInfo>();
        fieldList.add(fi);
        // The caption column is merged in before its index is looked up, so getIndexMustExist
        // below finds it. dMetaDataField must already exist.
        drset.mergeFieldsWithFlags(fieldList, 0);

        int captionIndex = ResultSetUtils.getIndexMustExist(drset, "dMetaDataCaption");
        int fieldIndex = ResultSetUtils.getIndexMustExist(drset, "dMetaDataField");
        String[] metadataSets = {"DocMetaDefinition",
                                 "RecordsMetaDefinition",
                                 "ExtItemsMetaDefinition",
                                 "ExtItemsRMMetaDefinition"};
        int numMetaSets = metadataSets.length;

        // populate metadataCaption using field captions defined in the wwResources file or
        // defined by the DocMetaDefinition, RecordsMetaDefinition, ExtItemsMetaDefinition,
        // ExtItemsRMMetaDefinition tables.
        String fieldName;
        String fieldCaption;
        String wwRmaString;
        drset.first();
        while (drset.isRowPresent()) {
            fieldName = drset.getStringValue(fieldIndex);

            // a wwRma[MetadataField] key defined in the wwResources file takes precedence
            wwRmaString = "wwRma" + fieldName;
            fieldCaption = LocaleResources.getString(wwRmaString, m_service);
            // A lookup that returns the key itself means no wwRma string is defined, and only then
            // are the metadata tables searched.
            if (fieldCaption.equals(wwRmaString)) {
                fieldCaption = null;
                // The first table in this order that has a row for the field supplies the caption.
                // If no table has one, the caption cell is not set.
                for (int i = 0; i < numMetaSets; ++i) {
                    String metaSetName = metadataSets[i];
                    DataResultSet metaSet = SharedObjects.getTable(metaSetName);
                    if (metaSet != null) {
                        int nameIndex = ResultSetUtils.getIndexMustExist(metaSet, "dName");
                        int curCaptionIndex = ResultSetUtils.getIndexMustExist(metaSet, "dCaption");
                        if (metaSet.findRow(nameIndex, fieldName) != null) {
                            fieldCaption = metaSet.getStringValue(curCaptionIndex);
                            break;
                        }
                    }
                }

                if (fieldCaption != null) {
                    drset.setCurrentValue(captionIndex, fieldCaption);
                }
            }

            drset.next();
        }
    }

    /**
     * This function adds a row to the review history resultset. When the
     * IsNorraNoShowFilingDateInReviewHistory option is enabled, the row
     * holds the item ID, the filer and the filing date.
     *
     * Input parameters:
     *      infoResultSet, historyResultSet
     */
    public void addFilingDateToReviewHistoryResultSet() throws ServiceException, DataException {
        int nParams = m_currentAction.getNumParams();
        // The reviewer shown is the author followed by this notation.
        String filerNotation = LocaleResources.getString("wwRmaFilerNotation", m_service);

        if (nParams < 2) {
            String msg = "addFilingDateToReviewHistoryResultSet(): requires two parameters, an info result set and the output resultset";
            throw new ServiceException(msg);
        }

        String strInfoRset = m_currentAction.getParamAt(0);
        String strHistoryRset = m_currentAction.getParamAt(1);
        if (strInfoRset == null || strInfoRset.length() <= 0
                || strHistoryRset == null || strHistoryRset.length() <= 0) {
            String msg = "addFilingDateToReviewHistoryResultSet(): requires two parameters, an info result set and the output resultset";
            throw new ServiceException(msg);
        }

        DataResultSet infoRset = (DataResultSet)m_binder.getResultSet(strInfoRset);
        DataResultSet historyRset = (DataResultSet)m_binder.getResultSet(strHistoryRset);
        // A row is added only when both sets exist and the info set is on a row. When the option
        // is off, the added row is the empty one from createEmptyRow.
        if (infoRset != null && historyRset != null && infoRset.isRowPresent()) {
            Vector newRow = historyRset.createEmptyRow();
            String dID = ResultSetUtils.getValue(infoRset, "dID");
            String dVitalReviewer = ResultSetUtils.getValue(infoRset, "dDocAuthor") + " " + filerNotation;
            String dReviewDate = "";

            boolean showFilingDate = SharedObjects.getEnvValueAsBoolean("IsNorraNoShowFilingDateInReviewHistory", false);
            if (showFilingDate) {
                IdcDateFormat histroyDateFmt = historyRset.getDateFormat();
                IdcDateFormat infoRsetDateFmt = infoRset.getDateFormat();
                int index;
                Date date = null;
                boolean reformatDate = false;
                String idStr = "dID";
                String filingDateStr = "xRecordFilingDate";

                // Differing date formats send the filing date through a Date value and reformat it
                // in the history set's format. Otherwise the string is copied as it is.
                if (!histroyDateFmt.equals(infoRsetDateFmt)) {
                    reformatDate = true;
                }

                // An empty dID marks a folder, so the folder ID and the folder filing-date column
                // are read instead. The history set must then have a dFolderID column.
                if (dID == null || dID.length() == 0) {
                    idStr = "dFolderID";
                    filingDateStr = "dRecordFilingDate";
                    dID = ResultSetUtils.getValue(infoRset, idStr);
                }

                if (reformatDate) {
                    index = ResultSetUtils.getIndexMustExist(infoRset, filingDateStr);
                    date = infoRset.getDateValue(index);
                    dReviewDate = histroyDateFmt.format(date, null);
                } else {
                    dReviewDate = ResultSetUtils.getValue(infoRset, filingDateStr);
                }

                index = ResultSetUtils.getIndexMustExist(historyRset, idStr);
                newRow.set(index, dID);
                index = ResultSetUtils.getIndexMustExist(historyRset, "dVitalReviewer");
                newRow.set(index, dVitalReviewer);
                index = ResultSetUtils.getIndexMustExist(historyRset, "dReviewDate");
                newRow.set(index, dReviewDate);
            }

            historyRset.addRow(newRow);
        }
    }
}
