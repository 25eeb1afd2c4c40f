/*
 * Keeps superseded, obsolete and super-superseded dates on the items linked under a key, choosing
 * which item gets which field by its row position in the result of getContentByKey.
 * addSupersedeDates stamps rows 1 and 2. clearSupersedeDates clears the item being deleted, drops
 * its row, then clears what is left at rows 0 and 1. Both pass each row to setSupersedeDates,
 * which runs one UPDATE per field against DocMeta or an external "RM" table. For content-server
 * items it then writes audit rows through addMetaDataAudit and refreshes revision states. Auditing
 * and editRecordProcessState do nothing unless RelatedRMUtils.isInstalled is true.
 */
package relatedcontent;

import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.server.Service;
import zendatra.server.SubjectManager;

import java.util.Date;
import java.util.Properties;
import java.util.Vector;

public class RelatedSupersedeUtils
{
  /*
   * This method sets the superseded and obsolete dates of the second related
   * item and, if there is a third one, the super-superseded date of that item.
   */
  public static void addSupersedeDates(Workspace ws, String linkKey,
      String userName)
    throws DataException, ServiceException
  {
    DataResultSet drset = RelatedContentUtils.getContentByKey(ws, linkKey, true);
    int numRelated = drset.getNumRows();
    // With fewer than two linked items nothing is superseded, so nothing is written.
    if (numRelated < 2) {
      return;
    }

    // Row 0 is left alone; row 1 gets two dates, and row 2 only the super-superseded date. With
    // four items, rows 1 and 2 are updated and row 3 is not.
    drset.setCurrentRow(1);
    Vector fieldList = new Vector();
    fieldList.addElement("xRecordSupersededDate");
    fieldList.addElement("xRecordObsoleteDate");
    // Setting only fills fields that are still NULL, so dates stamped earlier are kept.
    setSupersedeDates(ws, drset, fieldList, userName, false);

    if (numRelated > 2) {
      drset.setCurrentRow(2);
      fieldList = new Vector();
      fieldList.addElement("xSuperSupersededDate");
      setSupersedeDates(ws, drset, fieldList, userName, false);
    }
  }

  /*
   * This method clears the dates on the item being deleted and on the
   * remaining related items.
   */
  public static void clearSupersedeDates(Workspace ws, String linkKey,
      String deleteSource, String deleteDocID, String userName)
    throws DataException, ServiceException
  {
    Vector allFieldList = new Vector();
    allFieldList.addElement("xRecordSupersededDate");
    allFieldList.addElement("xRecordObsoleteDate");
    allFieldList.addElement("xSuperSupersededDate");

    DataResultSet drset = RelatedContentUtils.getContentByKey(ws, linkKey, true);

    /*
     * Clear the dates of the item being deleted and drop it from the list.
     */
    drset.first();
    while (drset.isRowPresent()) {
      String curSource = ResultSetUtils.getValue(drset, "dSource");
      String curDocID = ResultSetUtils.getValue(drset, "dID");
      // Both source and ID must match; the matched item's dates are cleared before its row is
      // removed, so the rows that remain move up into positions 0 and 1.
      if (deleteSource.equals(curSource) && deleteDocID.equals(curDocID)) {
        setSupersedeDates(ws, drset, allFieldList, userName, true);
        drset.deleteCurrentRow();
      }
      drset.next();
    }
    // The count is taken after removal: deleting the middle of three items leaves two, so row 0
    // has all three fields cleared and row 1 only its super-superseded date.
    int numRelated = drset.getNumRows();
    if (numRelated > 0) {
      drset.setCurrentRow(0);
      setSupersedeDates(ws, drset, allFieldList, userName, true);
    }
    if (numRelated > 1) {
      drset.setCurrentRow(1);
      Vector fieldList = new Vector();
      fieldList.addElement("xSuperSupersededDate");
      setSupersedeDates(ws, drset, fieldList, userName, true);
    }
  }

  /*
   * This method sets (or removes) dates in the RM or metadata tables depending
   * on the source of the related content item.
   */
  public static void setSupersedeDates(Workspace ws, DataResultSet drset,
      Vector fieldList, String userName, boolean isClearDates)
    throws DataException, ServiceException
  {
    String source = ResultSetUtils.getValue(drset, "dSource");
    String docID = ResultSetUtils.getValue(drset, "dID");

    String tableName = null;
    // The source is normalized before it is compared with "CS", so the content-server check here
    // sees the normalized form.
    source = RelatedExternalUtils.normalizeSource(source);
    if (source.equals("CS")) {
      tableName = "DocMeta";
    } else {
      tableName = RelatedExternalUtils.getTableName(source);
      // External sources write to their mapped table with the suffix "RM", e.g. "Foo" becomes
      // "FooRM".
      tableName = tableName + "RM";
    }

    Vector updatedFieldList = new Vector();
    Date date = new Date();
    // One timestamp per call is shared by every updated field and by the audit's new value.
    String dateStr = LocaleUtils.formatODBC(date);

    String idStr = null;
    try {
      // Converting through long keeps the ID numeric in the SQL; a non-numeric ID leaves idStr
      // null, so every field is skipped and nothing is updated or audited.
      idStr = Long.toString(Long.parseLong(docID));
    } catch (NumberFormatException ignore) {
    }

    // A content-server item's dates are read before they are cleared, so the audit can record them.
    ResultSet oldRow = null;
    if (isClearDates && idStr != null && source.equals("CS")) {
      DataBinder binder = new DataBinder();
      binder.putLocal("dID", idStr);
      // oldRow is only fetched when clearing a content-server item with a numeric ID; otherwise it
      // stays null and the audit uses the oldValue passed in.
      oldRow = ws.createResultSet("QdocInfo", binder);
    }

    int numFields = fieldList.size();
    for (int i = 0; i < numFields; ++i) {
      if (idStr == null) {
        continue;
      }
      String fieldName = (String)fieldList.elementAt(i);
      String sql = null;
      if (isClearDates) {
        // The IS NOT NULL and IS NULL conditions make an update touch a row only when the field
        // really changes, so a count above zero marks the field as changed.
        sql = "UPDATE " + tableName + " SET " + fieldName + " = NULL " +
          "WHERE dID = " + idStr + " AND " + fieldName + " IS NOT NULL";
      } else {
        sql = "UPDATE " + tableName + " SET " + fieldName + " = " + dateStr +
          " WHERE dID = " + idStr + " AND " + fieldName + " IS NULL";
      }
      try {
        // A failing update, such as one naming a column the table lacks, is ignored, and that
        // field is left out of the audit.
        if (ws.executeSQL(sql) > 0) {
          updatedFieldList.addElement(fieldName);
        }
      } catch (DataException ignore) {
      }
    }

    if (source.equals("CS")) {
      String oldValue = null;
      String newValue = null;
      if (isClearDates) {
        // Clearing records each field's stored date, read above, as its old value, with an empty
        // new value.
        newValue = "";
      } else {
        // When dates are set, each field is audited with an empty old value and the new timestamp.
        oldValue = "";
        newValue = dateStr;
      }

      // This runs even when no field changed; with an empty list the audit loop inserts nothing.
      addMetaDataAudit(ws, userName, docID, updatedFieldList, oldValue, newValue, oldRow);
    }

    boolean isUpdatedFields = (updatedFieldList.size() > 0);
    // Revision states are recomputed only when at least one content-server field actually changed.
    if (isUpdatedFields && source.equals("CS")) {
      updateRevisionStates(ws, docID);
    }
  }

  protected static void editRecordProcessState(Service service, String source,
      String docID)
    throws DataException, ServiceException
  {
    if (!RelatedRMUtils.isInstalled())
    {
      return;
    }

    DataBinder binder = service.getBinder();
    // The local data is cloned and put back at the end so that the dID, dSource and state values
    // set here do not stay in the caller's binder.
    Properties oldLocalData = (Properties)binder.m_localData.clone();

    binder.putLocal("dID", docID);
    binder.putLocal("dRmaProcessState", "O");

    String serviceName = "EDIT_RECORD_PROCESS_STATE";
    // Content-server items run with dSource removed; other sources keep it and use the external
    // edit service.
    if (source.equals("CS")) {
      binder.removeLocal("dSource");
    } else {
      binder.putLocal("dSource", source);
      serviceName = "EDIT_EXTERNAL_RECORD_PROCESS_STATE";
    }
    service.executeService(serviceName);
    binder.m_localData = oldLocalData;
  }

  protected static void updateRevisionStates(Workspace ws, String docID)
    throws DataException
  {
    DataBinder binder = new DataBinder();
    binder.putLocal("dID", docID);
    ws.execute("UrevisionStates", binder);
    // After the revision-state update, the "indexerwork" subject is marked as changed.
    SubjectManager.notifyChanged("indexerwork");
  }

  protected static void addMetaDataAudit(Workspace ws, String userName,
      String docID, Vector fieldList, String oldValue, String newValue, ResultSet oldRow)
    throws DataException
  {
    if (!RelatedRMUtils.isInstalled()) {
      return;
    }

    // One random trail ID is generated per call and shared by every audit row that call inserts.
    String auditTrailID = RelatedRandomUtils.get128bitBase64();
    Date currentDate = new Date();
    String dateStr = LocaleUtils.formatODBC(currentDate);
    // A null user is recorded as "sysadmin".
    if (userName == null) {
      userName = "sysadmin";
    }

    DataBinder binder = new DataBinder();
    binder.putLocal("dAuditTrailID", auditTrailID);
    binder.putLocal("dLogDate", dateStr);
    binder.putLocal("dUser", userName);
    binder.putLocal("dObjectType", "wwRmaRecord");
    binder.putLocal("dObjectID", docID);
    binder.putLocal("dIsDate", "1");
    // These empty defaults are replaced for each field inside the loop.
    binder.putLocal("dOldValue", "");
    binder.putLocal("dNewValue", "");
    binder.putLocal("dDetails", "");
    binder.putLocal("dComments", "");
    binder.putLocal("dIsClassifiedChange", "0");

    int numFields = fieldList.size();
    for (int i = 0; i < numFields; ++i) {
      String fieldName = (String)fieldList.elementAt(i);
      binder.putLocal("dMetaDataField", fieldName);
      if (oldRow != null) {
        // With a stored row, each field's old value is its stored date, or "" when that date is
        // null; this replaces the oldValue parameter for each field.
        Date oldDate = oldRow.getDateValueByName(fieldName);
        oldValue = (oldDate == null) ? "" : LocaleUtils.formatODBC(oldDate);
      }
      binder.putLocal("dOldValue", oldValue);
      binder.putLocal("dNewValue", newValue);
      // One audit row is inserted per changed field, all sharing the trail ID, log date and user.
      ws.execute("IrecordsAuditMetadata", binder);
    }
  }

  public static Object idcVersionInfo(Object arg)
  {
    // Ignores arg and returns a constant version-description string.
    return "releaseInfo=7.3.5.185,relengDate=2013-07-11 17:07:21Z,releaseRevision=$Rev: 106801 $";
  }
}
