package relatedcontent;

import zendatra.common.LocaleResources;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.server.Service;
import zendatra.server.SubjectManager;
import zendatra.shared.UserData;

import java.util.Vector;

/**
 * RelatedDocUtils class will be used for:
 * - storing the utility methods related
 *   to related content functionality.
 */
public class RelatedDocUtils
{
  /**
   * Gets document information from repository. The method helps to get the
   * metadata information of the document. When a document name is passed
   * for a CS item, the 'QdocNameMeta' query is used to look the document up
   * by name; otherwise the document ID is required.
   *
   * @param   workspace reference to Workspace object.
   * @param   source denotes the name of source, where the content item
   *          is located.
   * @param   docID denotes the docID of the content item, whose metadata
   *          needs to be retrieved.
   * @param   docName denotes the document name.
   * @return  reference to DataResultSet object.
   */
  public static DataResultSet getDocInfo(
      Workspace workspace, String source, String docID, String docName)
    throws DataException, ServiceException
  {
    // Null inputs become empty strings so the equals checks below cannot fail on null; an empty
    // docName means no name was supplied.
    if (docID == null)
    {
      docID = "";
    }

    if (docName == null)
    {
      docName = "";
    }

    // A null or blank source becomes "CS", and that normalized value is the one written into
    // dSource below.
    source = RelatedExternalUtils.normalizeSource(source);
    DataResultSet drset = null;

    // Following scenarios are handled in this code,
    // Scenario1, document name is not supplied. In this case doc ID of
    // item needs to be supplied. The item might exist in CS or exterior.
    // Scenario2, doc name is supplied for a CS item. The doc name takes
    // precedence over doc ID.
    // Note: Doc name based search is supported only for CS items.
    // For external document type items, document name is not supported.
    if(source.equals("CS") && !docName.equals(""))
    {
      // Document name is specified, get the document
      // information by name.
      drset = getDocInfoByName(workspace, docName);
    }
    else
    {
      // Without a usable name, the ID is the only lookup key, so an empty ID is rejected before
      // any query runs.
      if(docID == null || docID.equals(""))
      {
        String errorMsg = LocaleResources.getString(
          "csRelatedContentDocIDMissing", null);
        throw new ServiceException(errorMsg);
      }

      if(source.equals("CS"))
      {
        // In case item source is of type CS, check if the document exists in CS.
        // If a match exists, fetch the document type and security group associated
        // with the item which is required for checking user security.
        drset = RelatedDocUtils.getDocInfo(workspace, docID);
      }
      else
      {
        // Retrieve information related to external item. The query name is
        // formed as 'source + QexternalDocInfo'. In case the document ID of the
        // external item is invalid, the query returns with no record and
        // an error is thrown.
        drset = RelatedExternalUtils.getDocInfo(workspace, source, docID);
      }
    }

    // Add the "dSource" field, if not already present in the resultset.
    FieldInfo fi = new FieldInfo();
    // The column is added only when the query did not return it, so a dSource value supplied by a
    // query keeps its column.
    if(drset.getFieldInfo("dSource", fi) == false)
    {
      fi.m_name = "dSource";
      // String field type.
      fi.m_type = 6;
      Vector fieldList = new Vector();
      fieldList.addElement(fi);
      drset.mergeFieldsWithFlags(fieldList, 0);
    }

    // Populate the dSource field for the search result.
    int sourceIndex = ResultSetUtils.getIndexMustExist(drset, "dSource");
    // The source goes into the current row only, so other rows of a multi-row set keep whatever
    // dSource they had.
    drset.setCurrentValue(sourceIndex, source);

    return drset;
  }

  /**
   * Gets the document metadata information for CS documents.
   * @param   workspace reference to Workspace object.
   * @param   docID denotes the doc ID of the document item,
   *          whose metadata needs to be retrieved.
   * @return  reference to DataResultSet object, where metadata
   *          information is updated.
   */
  public static DataResultSet getDocInfo(
      Workspace workspace, String docID)
    throws DataException, ServiceException
  {
    // Execute query, to get the document info based on docID.
    DataBinder binder = new DataBinder();
    binder.putLocal("dID", docID);
    ResultSet rset = workspace.createResultSet("QdocInfo", binder);

    // Callers never receive an empty set; a missing ID always ends in an exception.
    if(rset.isEmpty())
    {
      // No document with specified docID exists. Throw
      // error message.
      String errorMsg = LocaleResources.getString(
        "csRelatedContentDocIDNotExists", null, docID);
      throw new ServiceException(errorMsg);
    }

    // Copy the result set to a DataResultSet.
    DataResultSet drset = new DataResultSet();
    // All rows the query returns are kept.
    drset.copy(rset);

    return drset;
  }

  /**
   * Gets the document metadata information for CS documents.
   * @param   workspace reference to Workspace object.
   * @param   docName denotes the docName of the content item,
   *          whose metadata needs to be retrieved.
   * @return  reference to DataResultSet object, where metadata
   *          information is updated.
   */
  public static DataResultSet getDocInfoByName(
      Workspace workspace, String docName)
    throws DataException, ServiceException
  {
    // Execute query, to get the document info based on docName.
    DataBinder binder = new DataBinder();
    binder.putLocal("dDocName", docName);
    ResultSet rset = workspace.createResultSet("QdocNameMeta", binder);

    // The message key mentions an ID but is given the document name as its argument.
    if(rset.isEmpty())
    {
      // No document with specified docName exists. Throw
      // error message.
      String errorMsg = LocaleResources.getString(
        "csRelatedContentDocIDNotExists", null, docName);
      throw new ServiceException(errorMsg);
    }

    // Copy the result set to a DataResultSet.
    DataResultSet drset = new DataResultSet();
    // Copy only one row.
    drset.copy(rset, 1);

    // The returned set holds at most one row, even when several revisions share the name.
    return drset;
  }

  /**
   * Check security for document.
   * @param   desiredPriv denotes privilege to check against.
   * @param   isAllowNonAccess denotes flag as to whether non
   *          accessible item should be allowed.
   * @return  True , if the requested document has
   *                 required security clearance.
   *          False, if the requested document does not
   *                 have required security clearance and
   *                 isAllowNonAccess is set to true.
   */
  public static boolean checkDocSecurity(
      Service service, DataResultSet drset, int desiredPriv,
      boolean isAllowNonAccess)
    throws DataException, ServiceException
  {
    // Update the request binder, such that this can be used by
    // the access check to get the metadata information of
    // the document.
    DataBinder serviceBinder = service.getBinder();
    // The set is added and made active before the access check so the check can read this
    // document's metadata from the binder.
    serviceBinder.addResultSet("_TempSecuritySet", drset);
    serviceBinder.pushActiveResultSet("_TempSecuritySet", drset);

    boolean hasAccess = service.checkAccess(serviceBinder, drset, desiredPriv);
    // Pop and remove run in reverse order of setup, which leaves the request binder as it was
    // before the check.
    serviceBinder.popActiveResultSet();
    serviceBinder.removeResultSet("_TempSecuritySet");

    // Throw error in case of user having insufficient access and
    // isAllowNonAccess is not set to true.
    if(hasAccess == false && isAllowNonAccess == false)
    {
      // Construct the error message stating user does not have
      // sufficient privileges, for the operation specified.
      UserData userData = service.getUserData();
      // Falls back to a generic label when the service has no user data, so the message always has
      // a name.
      String userName = "user";
      if(userData != null)
      {
        userName = userData.m_name;
      }
      String errorMsg = LocaleResources.getString(
        "csUserInsufficientAccess", service, userName);
      throw new ServiceException(errorMsg);
    }

    // False is returned only when isAllowNonAccess is true; otherwise a failed check has already
    // thrown.
    return hasAccess;
  }

   /**
    * Filter a result set for the items with the security required.
    * @param service the service object.
    * @param drset selected result set for filtering.
    * @param desiredPriv denotes privilege to check against.
    * @return selected result set with security required.
    */
   public static DataResultSet filterSecurityOnSet(Service service,
     DataResultSet drset, int desiredPriv) throws DataException, ServiceException
   {
     // The same instance is returned, not a copy.
     if (drset.isEmpty())
       return drset;

     DataResultSet filteredSet = new DataResultSet();
     // Copying the fields first keeps the column layout even when every row is filtered out.
     filteredSet.copyFieldInfo(drset);

     for (drset.first(); drset.isRowPresent(); drset.next())
     {
       // Passing true means a row without access is skipped, not reported as an error; the check
       // reads the row the cursor is on.
       if (checkDocSecurity(service, drset, desiredPriv, true))
       {
         Vector row = drset.getCurrentRowValues();
         filteredSet.addRow(row);
       }
     }
     return filteredSet;
   }

  /**
   * Update the revision states info.
   * @param   workspace reference to Workspace object.
   * @param   docID denotes the docID of the document.
   */
  public static void updateRevisionStates(
      Workspace workspace, String docID)
    throws DataException
  {
    // Build the binder, required for the revision states update.
    DataBinder binder = new DataBinder();

    // Execute the revision states update statement.
    binder.putLocal("dID", docID);
    // The update runs before the indexer is notified so the indexer sees the changed states.
    workspace.execute("UrevisionStates", binder);

    // Notify indexer that some meta data attributes have changed.
    SubjectManager.notifyChanged("indexerwork");
  }

  /**
   * Gets the revision information of a CS document.
   * @param   workspace reference to Workspace object.
   * @param   docID denotes the docID of the document, whose
   *          revision info needs to be retrieved.
   * @return  reference to the revision info result set.
   */
  public static DataResultSet getRevisionInfo(
      Workspace workspace, String docID)
    throws DataException, ServiceException
  {
    // Get the document info for specified document ID.
    DataResultSet docInfoSet = getDocInfo(workspace, docID);

    // Get the revision class ID. The same is used to retrieve
    // the revision info of all the documents which share the
    // same revision class ID.
    String revClassID = ResultSetUtils.getValue(
      docInfoSet, "dRevClassID");

    // Get the revision list for current document ID.
    DataBinder binder = new DataBinder();
    binder.putLocal("dRevClassID", revClassID);
    // The document lookup above throws for an unknown ID, so the class ID always comes from an
    // existing document; the result covers every revision in that class.
    ResultSet rset = workspace.createResultSet("Qrevisions", binder);

    // Copy the result set to a DataResultSet.
    DataResultSet drset = new DataResultSet();
    drset.copy(rset);
    return drset;
  }

  /**
   * Returns a fixed build-information string and ignores its argument.
   */
  public static Object idcVersionInfo(Object arg) { return "releaseInfo=7.3.5.185,relengDate=2013-07-11 17:07:21Z,releaseRevision=$Rev: 106801 $"; }
}
