/*
 * Gates records-management actions on the "IsNorraNoInstalled" environment flag, so every helper
 * returns early when it is false, and returns false where a result is expected. hasRights and
 * auditSuccess run named service code. isContentItemFrozen looks for a frozen row for a numeric
 * item ID in a retention-step table chosen by source. editRecordProcessState walks a result set
 * and calls an edit service for each row through the service's binder, then restores the binder's
 * local data.
 */
package relatedcontent;

import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.server.Service;
import zendatra.shared.SharedObjects;

import java.util.Properties;

public class RelatedRMUtils
{
  public static boolean isInstalled()
  {
    // An unset value defaults to false, so a missing setting turns every gated helper into a
    // no-op.
    boolean isInstalled = SharedObjects.getEnvValueAsBoolean("IsNorraNoInstalled", false);
    return isInstalled;
  }

  public static void hasRights(Service service)
    throws DataException, ServiceException
  {
    if (!isInstalled())
    {
      return;
    }
    // The rights check is delegated by name to the service's code; this method adds only the
    // install gate.
    service.doCode("hasRmaRights");
  }

  public static void auditSuccess(Service service)
    throws DataException, ServiceException
  {
    if (!isInstalled())
    {
      return;
    }
    service.doCode("rmaAuditSuccess");
  }

  /*
   * This method determines if the given related content item is in a frozen state.
   */
  public static boolean isContentItemFrozen(Workspace ws, String source, String docID)
    throws DataException, ServiceException
  {
    if (!isInstalled())
    {
      return false;
    }

    String tableName = null;
    // Content-server items use the fixed retention-step table; any other source is mapped through
    // RelatedExternalUtils and given the suffix "RS", e.g. a source mapped to "Foo" queries
    // "FooRS".
    if (source.equals("CS")) {
      tableName = "ContentRetentionSteps";
    } else {
      tableName = RelatedExternalUtils.getTableName(source);
      tableName = tableName + "RS";
    }

    long id;
    try {
      // Parsing keeps the query numeric: a non-numeric ID such as "abc" returns false without
      // querying, and "00042" is written into the SQL as 42.
      id = Long.parseLong(docID);
    } catch (NumberFormatException e) {
      return false;
    }

    String sql = "SELECT * FROM " + tableName +
      " WHERE dID = " + id + " AND dIsFrozen = 1";
    ResultSet rset = null;
    try {
      // A failing query, for example one against a table an external source lacks, is swallowed
      // and leaves rset null, so the item counts as not frozen.
      rset = ws.createResultSetSQL(sql);
    } catch (DataException ignore) {
    }
    return rset != null && !rset.isEmpty();
  }

  public static void editRecordProcessState(Service service,
      DataResultSet drset)
    throws DataException, ServiceException
  {
    if (!isInstalled())
    {
      return;
    }

    DataBinder binder = service.getBinder();
    // Each row overwrites dID, dSource and the state values, so the local data is cloned first and
    // the clone is put back once the loop ends, leaving the caller's binder values as they were.
    Properties oldLocalData = (Properties)binder.m_localData.clone();

    drset.first();
    while (drset.isRowPresent()) {
      String source = ResultSetUtils.getValue(drset, "dSource");
      String docID = ResultSetUtils.getValue(drset, "dID");
      binder.putLocal("dID", docID);
      // Content-server rows get "O" for both states; external rows change the process state to "Q"
      // and use the external service, while the vital state stays "O".
      binder.putLocal("dRmaProcessState", "O");
      binder.putLocal("dVitalState", "O");

      String serviceName = "EDIT_RECORD_PROCESS_AND_VITAL_STATE";
      if (source.equals("CS")) {
        // dSource is removed because an earlier external row in the same loop would otherwise
        // leave its source set.
        binder.removeLocal("dSource");
      } else {
        binder.putLocal("dSource", source);
        binder.putLocal("dRmaProcessState", "Q");
        serviceName = "EDIT_EXTERNAL_RECORD_PROCESS_AND_VITAL_STATE";
      }
      service.executeService(serviceName);
      drset.next();
    }

    binder.m_localData = oldLocalData;
  }

  public static Object idcVersionInfo(Object arg)
  {
    // Ignores arg and returns a constant version-description string.
    return "releaseInfo=7.3.5.185,relengDate=2013-07-11 17:07:21Z,releaseRevision=$Rev: 106801 $";
  }
}
