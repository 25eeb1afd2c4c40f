package relatedcontent;

import zendatra.common.LocaleResources;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.shared.SharedObjects;

import java.util.Vector;

/**
 * RelatedExternalUtils class will be used for:
 * - Retrieving the metadata information of the exterior
 *   document.
 */
public class RelatedExternalUtils
{
  /**
   * Normalize source entry. A missing or blank source
   * is treated as a CS document with value 'CS'.
   */
  public static String normalizeSource(String source)
  {
    // Whitespace-only counts as blank, but a non-blank value is returned untrimmed.
    if(source == null || source.trim().equals(""))
    {
      source = "CS";
    }
    return source;
  }

  /**
   * Get the table name for the external source from the
   * ExternalSource table. In case the source entry does not
   * exist, the external item is from an unknown source and
   * hence an error is thrown.
   *
   * @param   source denotes the external repository name.
   * @return  the value of the tableName column.
   */
  public static String getTableName(String source)
    throws DataException, ServiceException
  {
    DataResultSet drset = SharedObjects.getTable("ExternalSource");
    // A missing ExternalSource table is an error, even for the name "CS".
    if(drset == null)
    {
      String errorMsg = LocaleResources.getString(
        "csRelatedContentNoExternalSources", null);
      throw new ServiceException(errorMsg);
    }

    int sourceIndex = ResultSetUtils.getIndexMustExist(drset, "sourceName");
    // Exact match on the sourceName column.
    Vector row = drset.findRow(sourceIndex, source);
    if(row == null)
    {
      // No entry found for the external source. Check if
      // comma is present in the entry. In case comma is
      // present, strip out the source by considering token
      // upto the comma separator.
      int indexOfSeparator = source.indexOf(",");
      // The check is greater than zero, so a leading comma does not trigger a retry; for example,
      // "SrcA,extra" is retried as "SrcA".
      if(indexOfSeparator > 0)
      {
        // Only this lookup uses the shortened name; the caller keeps the value it passed, and
        // getDocInfo shortens it the same way for its query name.
        source = source.substring(0, indexOfSeparator);
        row = drset.findRow(sourceIndex, source);
      }
    }

    // No external source found and the source is not CS.
    // Throw error message to indicate the same.
    if(row == null && !source.equals("CS"))
    {
      String errorMsg = LocaleResources.getString(
        "csRelatedContentExternalSourceNotExists", null, source);
      throw new ServiceException(errorMsg);
    }

    // Get the value of tableName column, used for further
    // processing on external items.
    String tableName = ResultSetUtils.getValue(drset, "tableName");
    return tableName;
  }

  /**
   * Gets the document metadata information for external documents. The method
   * first verifies whether the external source is valid entry or not.
   * It then formulates the query name and executes the query to get the
   * external document metadata information.
   *
   * @param   workspace reference to Workspace object.
   * @param   source denotes the name of source, where the content item
   *                 is located.
   * @param   docID denotes the ID of the external item, whose metadata
   *          information is required. In case of external items the
   *          'docID' is used to store the external item ID.
   * @return  reference to DataResultSet object, where metadata
   *          information is updated.
   */
  public static DataResultSet getDocInfo(
      Workspace workspace, String source, String docID)
    throws DataException, ServiceException
  {
    // Validate the external source. In case the source is
    // not known, an error is thrown indicating the invalid
    // source specified for related content.
    RelatedExternalUtils.getTableName(source);
    DataResultSet sources = SharedObjects.getTable("ExternalSource");
    if(sources.findRow(ResultSetUtils.getIndexMustExist(sources, "sourceName"), source) == null
      && source.indexOf(",") > 0)
    {
      source = source.substring(0, source.indexOf(","));
    }

    // query name is formed using source + QexternalDocInfo
    // construct the same.
    String query = source + "QexternalDocInfo";

    // Execute query, to get the document info based on document ID.
    DataBinder binder = new DataBinder();
    // For external items, the external item ID travels in the dID parameter.
    binder.putLocal("dID", docID);
    // The query name depends on the source, for example "SrcA" gives "SrcAQexternalDocInfo".
    ResultSet rset = workspace.createResultSet(query, binder);

    // An unknown item ID for a valid source ends in an exception, never an empty result.
    if(rset.isEmpty())
    {
      // No document with specified ID exists. Throw
      // error message.
      String errorMsg = LocaleResources.getString(
        "csRelatedContentExternalItemNotExists", null, source, docID);
      throw new ServiceException(errorMsg);
    }

    // Copy the result set to a DataResultSet.
    DataResultSet drset = new DataResultSet();
    drset.copy(rset);

    return drset;
  }

  public static Object idcVersionInfo(Object arg) { return "releaseInfo=7.3.5.185,relengDate=2013-07-11 17:07:21Z,releaseRevision=$Rev: 106801 $"; }
}
