package norrano;

import commonutils.cache.CacheHandler;
import zendatra.common.DynamicHtml;
import zendatra.common.DynamicHtmlMerger;
import zendatra.common.ExecutionContext;
import zendatra.common.ExecutionContextAdaptor;
import zendatra.common.FileUtils;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.DataSerializeUtils;
import zendatra.data.FieldInfo;
import zendatra.data.MutableResultSet;
import zendatra.data.PropParameters;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.filestore.FileStoreProvider;
import zendatra.filestore.FileStoreProviderLoader;
import zendatra.filestore.IdcFileDescriptor;
import zendatra.json.JsonUtils;
import zendatra.resource.DataTransformationUtils;
import zendatra.server.DataLoader;
import zendatra.server.PageMerger;
import zendatra.server.Service;
import zendatra.server.ServiceHandler;
import zendatra.shared.RevisionSpec;
import zendatra.shared.SharedObjects;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class NorraNoHandler extends ServiceHandler
{

  // mapping from object key for path retrievel to id columns and id for search
  public static String m_folderMetaQuery[] = { "QfolderMeta" , "dFolderID" };
  public static String m_catMetaQuery[] = { "QcatMeta" , "dCategoryID" };
  public static String m_seriesQuery[] = { "Qseries" , "dSeriesID" };

  /**
   * Add parent path to metadata resultset.
   * <p>
   * if type is folder, need to supply dCategoryID or dSeriesID depending on
   * isFilePlan value. if type is category, need to supply dParentSeriesID or
   * itself as root if category is more than 1 level deep, need to get meta for
   * the parent folder
   *
   * @param mrs
   * @param type
   */
  public void rmaAddParentPathToResultSet( MutableResultSet mrs, String type ) throws DataException, ServiceException
  {
    Vector info = new Vector();
    String[] fieldNames = new String[]
    {
        "parentPath", "rootNode"
    };
    FieldInfo temp = null;
    int arrSize = fieldNames.length;
    for( int i = 0; i < arrSize; i++ )
    {
      temp = new FieldInfo();
      temp.m_index = i;
      temp.m_name = fieldNames[i];
      temp.m_type = 6;
      info.addElement( temp );
    }
    mrs.appendFields( info );

    int[] fieldIndices = new int[arrSize];
    for( int i = 0; i < arrSize; i++ )
    {
      // The m_index values set above are only list positions. The real column positions are read
      // back from the result set after appending.
      mrs.getFieldInfo( fieldNames[i], temp );
      fieldIndices[i] = temp.m_index;
    }

    mrs.first();
    while( mrs.isRowPresent() )
    {
      // These are reset for every row because a folder row can switch the query to the series or
      // category lookup.
      String parentIdField = "dParentSeriesID";
      String[] query = m_seriesQuery;
      String altParentIdField = null;
      boolean isFilePlan = false;
      if( type.equalsIgnoreCase( "category" ) )
      {
        parentIdField = "dSeriesID";
      }
      else if( type.equalsIgnoreCase( "folder" ) )
      {
        isFilePlan = StringUtils.convertToBool( mrs.getStringValueByName( "dIsFilePlan" ), false );
        if( isFilePlan )
        {
          altParentIdField = "dSeriesID";
        }
        else
        {
          altParentIdField = "dCategoryID";
        }
        parentIdField = "dParentID";
        query = m_folderMetaQuery;
      }
      String parentID = mrs.getStringValueByName( parentIdField );
      String tmpType = type;
      // A folder whose dParentID is empty sits directly under a series or category. Its path
      // lookup then starts from that object instead of a parent folder.
      if( ( parentID == null || parentID.length() == 0 ) && altParentIdField != null )
      {
        // try secondary parent id field
        parentID = mrs.getStringValueByName( altParentIdField );
        if( isFilePlan )
        {
          tmpType = "series";
          query = m_seriesQuery;
        }
        else
        {
          tmpType = "category";
          query = m_catMetaQuery;
        }
      }
      String parentPath = getParentPath( parentID, query, tmpType );
      String rootNode = "";
      // getParentPath returns the root series name first, then one "###"-joined name per level
      // below it. Only the text before the first "###" becomes rootNode. Example: "R###S2###C"
      // gives rootNode "R" and parentPath "S2###C".
      if( parentPath.indexOf( "###" ) >= 0 )
      {
        rootNode = parentPath.substring( 0, parentPath.indexOf( "###" ) );
        parentPath = parentPath.substring( parentPath.indexOf( "###" ) + 3 );
      }
      else
      {
        rootNode = parentPath;
        parentPath = "";
      }
      mrs.setCurrentValue( fieldIndices[0], parentPath );
      mrs.setCurrentValue( fieldIndices[1], rootNode );
      mrs.next();
    }
  }

  private String getParentPath( String id, String[] query, String type ) throws ServiceException, DataException
  {
    DataBinder binder = new DataBinder();
    DataResultSet rs = (DataResultSet)CacheHandler.getCachedQuery( id, query, m_workspace, m_binder );
    rs.first();
    // check if root node
    String isRootSeries = rs.getStringValueByName( "dIsRootSeries" );
    if( isRootSeries != null && isRootSeries.equals( "1" ) )
    {
      return rs.getStringValueByName( "dSeriesName" );
    }

    String parentIdField = "dParentSeriesID";
    String nameField = "dSeriesName";
    // The incoming query is used only for this id's lookup. From here on, query names the parent's
    // query.
    query = m_seriesQuery;
    String altParentIdField = null;

    boolean isFilePlan = StringUtils.convertToBool( rs.getStringValueByName( "dIsFilePlan" ), false );
    if( type.equalsIgnoreCase( "category" ) )
    {
      // A category's parent is always a series, so the next level is resolved as a series.
      type = "series";
      parentIdField = "dSeriesID";
      nameField = "dCategoryName";
    }
    else if( type.equalsIgnoreCase( "folder" ) )
    {
      parentIdField = "dParentID";
      if( isFilePlan )
      {
        altParentIdField = "dSeriesID";
      }
      else
      {
        altParentIdField = "dCategoryID";
      }
      query = m_folderMetaQuery;
      nameField = "dFolderName";
    }

    String parentId = rs.getStringValueByName( parentIdField );
    // A folder with no parent folder hangs off a series in a file plan, otherwise off a category.
    // dIsFilePlan on this row decides which.
    if( ( parentId == null || parentId.length() == 0 ) && altParentIdField != null )
    {
      parentId = rs.getStringValueByName( altParentIdField );
      if( isFilePlan )
      {
        type = "series";
        query = m_seriesQuery;
      }
      else
      {
        type = "category";
        query = m_catMetaQuery;
      }
    }
    String objectName = rs.getStringValueByName( nameField );
    // The path is built root-first as the recursion unwinds. Recursion ends only at a row whose
    // dIsRootSeries is "1". A null name adds no "###" segment for that level.
    return getParentPath( parentId, query, type ) + ( ( objectName == null ) ? "" : "###" + objectName );
  }

  /**
   *
   * <p>
   * Create a HCSP file from template rule and check-in the file
   * </p>
   *
   * @throws ServiceException
   * @throws DataException
   */
  public void checkinCategoryDispositions() throws ServiceException, DataException
  {
    // Add JSON format Category Dispositions info for HCSP file
    ResultSet catInfo = m_binder.getResultSet( "CAT_INFO" );
    String catID = ResultSetUtils.getValue( catInfo, "dCategoryID" );
    String hashKey = ResultSetUtils.getValue( catInfo, "dHashedKey" );
    // The JSON is put in the binder before the template is merged, so the HCSP content can include
    // it.
    addJsonFormatCategoryDispositionsInfo( catID );

    // Create Category Disposition HCSP on file system
    String filename = createHcspFile( m_currentAction.getParamAt( 0 ), catID );

    // Check-in HCSP file
    m_binder.putLocal( "primaryFile:path", filename );
    checkInHcspFile( filename, hashKey, catID );
  }

  // Add Category Dispositions info for HCSP file
  protected void addJsonFormatCategoryDispositionsInfo( String catID )
  {
    DataResultSet catInfo = (DataResultSet) m_binder.getResultSet( "CAT_INFO" );
    DataResultSet catDisp = (DataResultSet) m_binder.getResultSet( "CAT_DISPOSITIONS" );
    // If either result set is missing, CategoryDispositionsInfo and dCategoryID are not set.
    if( catInfo != null && catDisp != null )
    {
      catInfo = (DataResultSet) m_binder.getResultSet( "CAT_INFO" );
      catDisp = (DataResultSet) m_binder.getResultSet( "CAT_DISPOSITIONS" );

      // remove date fields before serializing to JSON
      String[] dateFields =
      {
        "dLastModifiedDate"
      };
      // The same CAT_INFO object stays in m_binder, so the column is gone there as well.
      catInfo.removeFields( dateFields );

      DataBinder jsonBinder = new DataBinder();
      jsonBinder.addResultSet( "CAT_INFO", catInfo );
      jsonBinder.addResultSet( "CAT_DISPOSITIONS", catDisp );

      m_binder.putLocal( "dCategoryID", catID );
      m_binder.putLocal( "CategoryDispositionsInfo", JsonUtils.binderToJsonString( jsonBinder ) );
    }
  }

  protected String createHcspFile( String templateName, String catID ) throws ServiceException, DataException
  {
    ExecutionContextAdaptor cxt = new ExecutionContextAdaptor();
    Properties props = new Properties();
    DataBinder styleParams = new DataBinder( SharedObjects.getSecureEnvironment() );
    styleParams.setLocalData( props );
    DynamicHtmlMerger htmlMerger = new PageMerger( m_binder, m_service );

    DataLoader.checkCachedPage( templateName , cxt );
    DynamicHtml dynHtml = SharedObjects.getHtmlPage( templateName );

    BufferedWriter bw = null;
    // The name is made unique by the binder's file counter, e.g. "<temp dir>42.hcsp".
    String tempFile = DataBinder.getTemporaryDirectory() + DataBinder.getNextFileCounter() + ".hcsp";

    try
    {
      String srcEncoding = DataSerializeUtils.getSystemEncoding();
      // jcharset and encoding are set before output so the template can write them into the page.
      m_binder.putLocal( "jcharset", srcEncoding );
      String isoEncoding = DataSerializeUtils.getIsoEncoding( srcEncoding );
      if( isoEncoding != null )
      {
        m_binder.putLocal( "encoding", isoEncoding );
      }

      File file = new File( tempFile );
      // When the template is not found, no file is written but the path is still returned.
      if( dynHtml != null )
      {
        bw = FileUtils.openDataWriter( file );
        dynHtml.outputHtml( bw, htmlMerger );
      }
    }
    catch( Exception e )
    {
      throw new ServiceException( LocaleUtils.encodeMessage( "csRmaFailedToCreateHcspFileForCategoryDispRule", null, catID ), e );
    }
    finally
    {
      try
      {
        if( bw != null )
        {
          bw.flush();
          bw.close();
        }
      }
      catch( IOException e1 )
      {
        throw new ServiceException( LocaleUtils.encodeMessage( "csRmaFailedToCreateHcspFileForCategoryDispRule", null, catID ), e1 );
      }
    }

    return tempFile;
  }

  /**
   *
   * <p>
   * Check In Category Disposition HCSP file
   * </p>
   *
   * @param filename Path of the HCSP file.
   * @param hashedKey Content name of the checked in item.
   * @param catID Category ID, used as the title.
   * @throws ServiceException
   * @throws DataException
   */
  public void checkInHcspFile( String filename, String hashedKey, String catID ) throws ServiceException, DataException
  {
    m_binder.addTempFile( filename );

    m_binder.putLocal( "dDocName", hashedKey );
    m_binder.putLocal( "dodSkipCatFolderRequirement", "1" );

    // This runs while dDocName holds the hashed key, so DOC_INFO, latestID, latestRevLabel and
    // dWorkflowState describe the target item.
    boolean docExists = doesDocExist();
    boolean revExists = false;
    boolean isInWF = false;

    // Check in similar to the defaults item
    Properties props = new Properties();
    // args reads from props, so the dID and docmetaColumns put later still reach the queries
    // below.
    PropParameters args = new PropParameters(props);
    props.put("dDocName", "CatDispositionsCheckinDefaults");
    ResultSet rset = m_workspace.createResultSet("QlatestIDByName", args);
    if((rset != null) &&  !rset.isEmpty())
    {
      // Latest ID for doc.
      String checkinSimilarID = ResultSetUtils.getValue(rset, "dID");
      // An empty dID for the defaults item fails the same way as a missing defaults item.
      if (checkinSimilarID.length() == 0)
      {
        throw new ServiceException("!csRmaMustCheckinDefaultsForCategoryDispositionCheckin");
      }
      props.put("dID", checkinSimilarID);
    //Duplicating custom metadata to the new document being checked in
    ArrayList<String> docmetaColumns = new ArrayList<String>();
    StringBuffer queryCols = new StringBuffer();
    DataResultSet docMetaDef = (DataResultSet)SharedObjects.getTable(
                  "DocMetaDefinition");
    int nameIndex = ResultSetUtils.getIndexMustExist(docMetaDef, "dName");
    int typeIndex = ResultSetUtils.getIndexMustExist(docMetaDef, "dType");
    int requiredIndex = ResultSetUtils.getIndexMustExist(docMetaDef,
                                        "dIsRequired");
    int placeholderIndex = ResultSetUtils.getIndexMustExist(docMetaDef,
        "dIsPlaceholderField");
    for (docMetaDef.first(); docMetaDef.isRowPresent(); docMetaDef.next())
    {
        String name = docMetaDef.getStringValue(nameIndex);
        String type = docMetaDef.getStringValue(typeIndex);
        String reqStr = docMetaDef.getStringValue(requiredIndex);
        boolean isRequired = StringUtils.convertToBool(reqStr, false);

        // never allow placeholder fields, also don't
        // allow non-required dates
        String phStr = docMetaDef.getStringValue(placeholderIndex);
        boolean isPlaceholder = StringUtils.convertToBool(phStr, false);

        // && binds before ||. Placeholder fields are always skipped; Date fields are skipped only
        // when not required.
        if (type.equals("Date") && !isRequired || isPlaceholder)
        {
            continue;
        }
        docmetaColumns.add(name);
        if (queryCols.length() > 0)
        {
            queryCols.append(",");
        }
        // queryCols ends up as a comma list such as "DocMeta.xA,DocMeta.xB" for the docmetaColumns
        // query parameter.
        queryCols.append("DocMeta."+name);
    }
    props.put("docmetaColumns", queryCols.toString());
    rset = m_workspace.createResultSet("QdocInfoSimilarCheckin", args);
    // Copy rset to preserve it for later on use.
    DataResultSet drset = new DataResultSet();
    drset.copy(rset);
    m_binder.addResultSet("DOC_INFO_SIMILAR", drset);
    // Do the custom metadata duplication
    for (String column : docmetaColumns)
    {
        // m_binder.get can resolve a value from a result set row, such as DOC_INFO_SIMILAR.
        // putLocal pins it as local data for the check-in services.
        String value = m_binder.get(column);
        m_binder.putLocal(column, value);
    }
    m_service.executeService("CHECKIN_SIMILAR_SUB");
    }
    else
    {
      throw new ServiceException("!csRmaMustCheckinDefaultsForCategoryDispositionCheckin");
    }

    // dDocName is set again after the similar-check-in step, which works from another item's
    // values.
    m_binder.putLocal( "dDocName", hashedKey );
    m_binder.putLocal( "dDocTitle", catID );
    m_binder.putLocal( "dExtension", "hcsp" );
    m_binder.putLocal( "dFormat", "form/hcsp" );
    m_binder.putLocal( "primaryFile:format", "form/hcsp" );
    m_binder.putLocal( "dDocAuthor", m_service.getUserData().m_name );

    // An existing item that is not checked out is checked out first, under the current user, so it
    // can take a new revision.
    if( docExists == true )
    {
      String checkoutUser = m_binder.get( "dCheckoutUser" );
      String ID = m_binder.get( "dID" );
      if( checkoutUser == null || checkoutUser.length() == 0 )
      {
        // Document isn't already checked out.
        m_binder.putLocal( "CurRevID", ID );
        m_binder.putLocal( "latestID", ID );
        m_binder.putLocal( "CurRevCheckoutUser", m_service.getUserData().m_name );
        m_service.executeService( "CHECKOUT_SUB" );
      }
    }

    String revLabel = m_binder.getLocal( "dRevLabel" );
    boolean updatingRev = false;

    if( docExists == true )
    {
      checkPublishState();
      if( revLabel != null )
      {
        revExists = doesRevLabelExist();

        String latestID = m_binder.getLocal( "latestID" );
        String curID = m_binder.getLocal( "dID" );
        if( latestID != null && curID != null )
        {
          if( latestID.equals( curID ) == false )
          {
            // check in out of order
            String msg = LocaleUtils.encodeMessage( "csCheckinRevLabelExistsForOlderRev", null, revLabel );
            m_service.createServiceException( null, msg );
          }
        }
      }
      String workflowState = m_binder.get( "dWorkflowState" );
      // dWorkflowState is put locally by doesDocExist, so get finds it whenever docExists is true.
      isInWF = workflowState.length() > 0;
    }

    String command = null;

    if( docExists == false ) // First revision.
    {
      command = "CHECKIN_NEW_SUB";
    }
    else
    // Document already exists in content server database.
    if( isInWF == true ) // Document exists in workflow.
    {
      updatingRev = true;
      m_binder.putLocal( "isFinished", "1" );

      command = "WORKFLOW_CHECKIN_SUB";
    }
    else
    // Document not in workflow.
    if( revExists == true ) // Revision already exists.
    {
      // Checked in item already exists
      m_service.createServiceException( null, "!csCheckinItemExists" );
    }
    else
    // Revision does not exist, add as new revision.
    {
      if( revLabel == null )
      {
        // No label was supplied, so the next label after the latest revision's label is used. When
        // none can be derived, the invalid label is stored instead.
        String latestRevLabel = m_binder.getLocal( "latestRevLabel" );
        String nextRev = RevisionSpec.getNext( latestRevLabel );
        if( nextRev == null )
        {
          nextRev = RevisionSpec.getInvalidLabel();
        }
        m_binder.putLocal( "dRevLabel", nextRev );
      }
      m_binder.putLocal( "isFinished", "1" );
      command = "CHECKIN_SEL_SUB";
    }

    // Only the workflow check-in keeps the DOC_INFO row of the existing revision. Other commands
    // run without it.
    if( !updatingRev )
    {
      m_binder.removeResultSet( "DOC_INFO" );
    }

    if( command != null )
    {
      m_service.executeService( command );
    }
    else
    {
      m_service.createServiceException( null, "!csCheckinTypeUnknown" );
    }
    return;
  }

  /**
   * <p>
   * Checks if document exists. Loads document if it does.
   * </p>
   *
   * @return <code>true</code> if document exists, otherwise <code>false</code>.
   * @throws ServiceException
   * @throws DataException
   */
  protected boolean doesDocExist() throws ServiceException, DataException
  {
    String docName = m_binder.getLocal( "dDocName" );
    // Cleared first so a "1" from an earlier lookup cannot outlive a failed one.
    m_binder.putLocal( "DocExists", "" );

    if( docName == null || docName.trim().length() == 0 )
    {
      return false;
    }

    ResultSet rset = m_workspace.createResultSet( "QdocName", m_binder );
    // Dates in the copied row are kept in ODBC format.
    rset.setDateFormat( LocaleUtils.m_odbcDateFormat );
    DataResultSet drset = new DataResultSet();
    // Only the first row is kept. Its values become the latest* fields mapped below.
    drset.copy( rset, 1 );

    if( loadStandardDocFields( drset ) == false )
    {
      return false;
    }

    String dId = m_binder.getLocal( "dID" );
    m_binder.putLocal( "dCurRevID", dId );
    m_binder.putLocal( "DocExists", "1" );

    // Each pair is {source column, local key}.
    String[][] map =
    {
        { "dRevClassID", "dRevClassID" }, { "dID", "latestID" }, { "dCreateDate", "latestCreateDate" },
        { "dInDate", "latestInDate" }, { "dRevLabel", "latestRevLabel" }, { "dProcessingState", "dProcessingState" },
        { "dReleaseState", "latestReleaseState" }, { "dWorkflowState", "dWorkflowState" },
        { "dStatus", "latestStatus" }, { "dPublishState", "latestPublishState" }
    };

    mapValues( drset, map );
    return true;
  }

  /**
   * <p>
   * Checks if revision label exists. Loads document if it does.
   * </p>
   *
   * @return <code>true</code> if revision label exists, otherwise <code>false</code>.
   * @throws ServiceException
   * @throws DataException
   */
  protected boolean doesRevLabelExist() throws ServiceException, DataException
  {
    ResultSet rset = m_workspace.createResultSet( "QdocRev", m_binder );
    DataResultSet drset = new DataResultSet();

    drset.copy( rset );

    if( loadStandardDocFields( drset ) == false )
    {
      return false;
    }

    String[][] map =
    {
        { "dStatus", "dStatus" }, { "dReleaseState", "dReleaseState" }
    };

    mapValues( drset, map );
    return true;
  }

  protected boolean loadStandardDocFields( DataResultSet rset )
  {
    if( ( rset == null ) || ( rset.isEmpty() ) )
    {
      return false;
    }

    m_binder.addResultSet( "DOC_INFO", rset );

    String[][] map =
    {
        { "dID", "dID" }, { "dRevisionID", "dRevisionID" }, { "dSecurityGroup", "dSecurityGroup" },
        { "dDocType", "dDocType" }, { "dDocAccount", "dDocAccount" }
    };
    mapValues( rset, map );

    // An item without a publish state gets "" so checkPublishState can test its length.
    String pubState = m_binder.getAllowMissing( "dPublishState" );
    if( pubState == null )
    {
      m_binder.putLocal( "dPublishState", "" );
    }
    return true;
  }

  protected void mapValues( DataResultSet drset, String[][] map )
  {
    int num = map.length;
    for( int i = 0; i < num; ++i )
    {
      String value = ResultSetUtils.getValue( drset, map[i][0] );
      m_binder.putLocal( map[i][1], value );
    }
  }

  protected void checkPublishState() throws DataException, ServiceException
  {
    String pubState = m_binder.get( "dPublishState" );
    // Any non-empty publish state blocks the check-in.
    if( pubState.length() > 0 )
    {
      m_service.createServiceException( null, "!csCheckinItemPublished" );
    }
  }

  /**
   * <p>
   * Loads file, parse it and stuff the id, dcatid and cat rule resultsets in
   * binder as local data.
   * </p>
   *
   * @throws ServiceException
   * @throws DataException
   * @throws IOException
   */
  public void loadResultSetFromHcspFile() throws ServiceException, DataException, IOException
  {
    // loadFromFile defaults to true when absent. When false, CategoryDispositionsInfo must already
    // be in the binder.
    boolean loadFromFile = StringUtils.convertToBool( m_binder.getLocal( "loadFromFile" ), true );
    if( loadFromFile == true )
    {
      String docName = m_binder.getLocal( "dCategoryID" );
      boolean useUpperCaseKey = RecordsProcessingUtils.useUpperCaseKey( m_workspace, "dDocName" );
      // The content name is derived from the category id with the same hash and case rule the
      // workspace uses for dDocName.
      docName = RecordsProcessingUtils.sha1UuencodeHashReplaceSpecialCharacters( docName, useUpperCaseKey );
      m_binder.putLocal( "dDocName", docName );
      String dID = m_binder.getLocal( "dID" );
      boolean loadFromDatabaseTable = false;
      // A dID already in the binder takes priority over the latest revision by name.
      if( dID == null || dID.length() == 0 )
      {
        ResultSet rset = m_workspace.createResultSet( "QlatestIDByName", m_binder );
        if( ( rset == null ) || rset.isEmpty() )
        {
          loadFromDatabaseTable = true;
        }
        dID = ResultSetUtils.getValue( rset, "dID" );
        if( dID == null || dID.length() == 0 )
        {
          loadFromDatabaseTable = true;
        }
      }
      // With no checked-in revision, the dispositions are loaded from the database tables instead
      // of the HCSP file.
      if( loadFromDatabaseTable == true )
      {
        m_service.executeService( "LOAD_CATEGORY_DISPOSITIONS_INFO_SUB" );
      }
      else
      {
        m_binder.putLocal( "dID", dID );
        loadResultFromHcspFileEx( m_service, m_binder, m_workspace, docName );
      }
    }
    else
    {
      convertCategoryDispositionsInfo( m_binder );
    }
  }

  protected static void convertCategoryDispositionsInfo( DataBinder binder ) throws ServiceException, DataException,
      IOException
  {
    // For JSON format Category Dispositions info
    String categoryDispositionInfo = binder.getLocal( "CategoryDispositionsInfo" );
    // Missing or empty info leaves the binder unchanged.
    if( categoryDispositionInfo != null && categoryDispositionInfo.length() > 0 )
    {
      char[] buffer = categoryDispositionInfo.toCharArray();
      // The one-element array holds the parse start position, 0.
      Map jsonBinder = (Map) JsonUtils.createObject( categoryDispositionInfo.toCharArray(), new int[]
      {
        0
      }, buffer.length );

      List newResultSets = new ArrayList();
      JsonUtils.mergeIntoDataBinder( jsonBinder, binder, newResultSets );

      // Localization is applied only to the result sets the JSON merge added.
      DataSerializeUtils.determineParameterizedLocalization( binder, newResultSets );
    }
  }

  /**
   * <p>
   * Loads file content, parse it and stuff the id, dcatid and disposition group
   * and catid resultset <TABLE> in binder as local data.
   * </p>
   *
   * @throws ServiceException
   * @throws DataException
   */
  public static void loadResultFromHcspFileEx( ExecutionContext cxt, DataBinder binder, Workspace workspace,
      String docName ) throws ServiceException, DataException
  {
    ResultSet rset = workspace.createResultSet( "QdocInfo", binder );
    if( ( rset == null ) || rset.isEmpty() )
    {
      throw new ServiceException( LocaleUtils.encodeMessage( "csContentItemNoLongerExists", null, docName ) );
    }
    DataResultSet drset = new DataResultSet();
    drset.copy( rset );
    Properties props = drset.getCurrentRowProps();
    PropParameters params = new PropParameters( props );

    Service service = null;
    if( cxt instanceof Service )
    {
      service = (Service) cxt;
    }

    FileStoreProvider fileStore = null;
    // A Service supplies its own file store; any other context gets one initialized for it.
    if( service != null )
    {
      fileStore = service.m_fileStore;
    }
    else
    {
      fileStore = FileStoreProviderLoader.initFileStore( cxt );
    }
    // RenditionId selects the primary file of the revision found by QdocInfo.
    props.put( "RenditionId", "primaryFile" );
    IdcFileDescriptor source = fileStore.createDescriptor( params, null, cxt );

    String filePath = fileStore.getFilesystemPath( source, service );
    DynamicHtml dynHtml = null;
    try
    {
      dynHtml = DataLoader.loadDynamicPage( filePath, filePath, System.currentTimeMillis(), true, service );
    }
    catch( ServiceException e )
    {
      service.createServiceException( e, null );
    }

    try
    {
      DataTransformationUtils.mergeInDynamicData( workspace, binder, dynHtml );
      convertCategoryDispositionsInfo( binder );
    }
    catch( DataException e )
    {
      String msg = LocaleUtils.encodeMessage( "csFileServiceDynamicAppFileError", e.getMessage(), filePath );
      binder.putLocal( "StatusCode", "-1" );
      binder.putLocal( "StatusMessage", msg );
      Report.trace( null, LocaleResources.localizeMessage( msg, new ExecutionContextAdaptor() ), e );
    }
    catch( IOException e )
    {
      String msg = LocaleUtils.encodeMessage( "csRmaFailedParseCategoryDispositionsInfo", e.getMessage(), filePath );
      binder.putLocal( "StatusCode", "-1" );
      binder.putLocal( "StatusMessage", msg );
      Report.trace( null, LocaleResources.localizeMessage( msg, new ExecutionContextAdaptor() ), e );
    }
  }
}
