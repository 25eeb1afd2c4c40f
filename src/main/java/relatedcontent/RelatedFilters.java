package relatedcontent;

import zendatra.common.ExecutionContext;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.server.IdcExtendedLoader;
import zendatra.server.IdcSystemLoader;
import zendatra.server.Service;
import zendatra.server.ServiceData;
import zendatra.server.ServiceManager;
import zendatra.shared.FilterImplementor;
import zendatra.shared.UserData;
import zendatra.util.IdcMessage;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

/**
 * Object that coordinates the various filters used in Related Content.
 */
public class RelatedFilters implements FilterImplementor
{
    /**
     * Implements doFilter for various Related Content filters.
     */
    public int doFilter( Workspace ws, DataBinder binder,
                            ExecutionContext cxt ) throws DataException,
            ServiceException
    {
  // The hook name cached as "filterParameter" decides which branch below runs. A value that
  // matches no branch falls through and does nothing.
  Object paramObj = cxt.getCachedObject( "filterParameter" );

  // A null param should not happen unless Related Content has not been installed.
  if( paramObj == null)
  {
      IdcMessage msg = new IdcMessage( "csRCFilterNoParam" );
      Report.error( "relatedcontent", null, msg );
      return CONTINUE;
  }


  // The cast assumes the cached parameter is always a String.
  String param = (String)paramObj;

  //Check if the RmaLinks custom component has been installed as this component is
  //incompatible with it
  if( param.equals( "extraAfterConfigInit" ) )
  {
      // If the RmaLinks table is present, this throws a ServiceException, which propagates out of
      // doFilter.
      RelatedInstaller.checkForRmaLinksComponent();
  }

  // Handle the installation and updating of component
  // tables and static tables
  else if( param.equals( "extraBeforeCacheLoadInit" ) )
  {
      // Without a workspace there is no database to install into, so this hook passes through
      // untouched.
      if( ws == null )
      {
    return CONTINUE;
      }

      // Install Related Content
      // If already installed, then update any required database items.
      RelatedInstaller.doInstall( ws, cxt );
      // This runs after doInstall on every start. Each update step checks its own stored config
      // value, so once a step has been recorded it is skipped.
      RelatedInstaller.doUpdate( ws, cxt );
  }
  else if( param.equals( "extraAfterServicesLoadInit" ) )
  {
      if( ws == null )
      {
    return CONTINUE;
      }

      // The true flag here differs from the false used under createSchemaObjects below.
      RelatedContentUtils.loadLinkTypesOptionLists( ws, true );
  }
  else if( param.equals( "getDocFormats" ) )
  {
      // get related type info of the checked out doc
      // Updates the DocInfoRelatedTypes result set
      getDocRelatedTypeInfo( ws, binder, cxt, false );

  }
  else if( param.equals( "getExternalItemInfo" ) )
  {
      // get related type info of the external item
      // Updates the DocInfoRelatedTypes result set
      getDocRelatedTypeInfo( ws, binder, cxt, true );

  }
  else if( param.equals("updateExtendedAttributes") )
  {
      updateExtendedAttributes( ws, binder, cxt );

  }
  else if( param.equals("createExternalItem") )
  {
      createExternalItem( ws, binder, cxt );

  }
  else if( param.equals("deleteExternalItem") )
  {
      deleteExternalItem( ws, binder, cxt );

  }
  else if( param.equals("importTable") )
  {
      importRelatedContent( ws, binder );

  }
  else if( param.equals("postDocHistoryInfo") )
  {
      // Do not link related content when IMPORT_ARCHIVE is being used to
      // recreate doc entities.  This action is handled later after all metadata
      // has been imported in afterImportBatch.
      String idcServiceName = binder.getLocal("IdcService");
      // A missing IdcService also skips linking. The checkin attributes below are updated in every
      // case, including archive imports.
      if ((idcServiceName != null)&&(!idcServiceName.equalsIgnoreCase("IMPORT_ARCHIVE")))
      {
	  postCheckinUpdateRelatedContent( ws, binder, cxt );
      }
      updateCheckinAttributes( ws, binder, cxt );

  }
  else if( param.equals("postInitialize") )
  {
      // upgrade content related attributes
      IdcExtendedLoader loader = null;
      // When the filter runs from the system loader, the context is the loader itself; otherwise
      // the shared extended loader is used.
      if( cxt instanceof IdcExtendedLoader )
      {
    loader = (IdcExtendedLoader)cxt;
      }
      else
      {
    loader = IdcSystemLoader.getExtendedLoader();
      }

      RelatedUpgradeHandler.upgradeRelatedContentList( ws, binder, loader );
  }
  else if( param.equals("afterImportBatch") )
  {
      //Find out if there is any related content info and link
      //related items after successful batch import
      updateImportRelatedContentInfoWithDocName( ws, binder, cxt, "sysadmin" );
  }
  else if( param.equals("beforeArchiveBatchFile") )
  {
      //Export related content info upon doc export
      //User is responsible to ensure related content info is exported
      //for a successful archiver batch import
      exportRelatedContentMetadata( binder, ws, cxt, false );
  }
  else if( param.equals( "createSchemaObjects" ) )
  {
      if( ws == null )
      {
    return CONTINUE;
      }

      // install sub values for specialcategory
      RelatedContentUtils.loadLinkTypesOptionLists( ws, false );
  }

  // Every branch returns CONTINUE, so filters registered after this one still run.
  return( CONTINUE );
    }

    /**
     * This filter is executed on content archiver export with the selected
     * 'Content Information File Options' option

     * This method is to attach related items names and related type name with
     * appropriate tokens.(i.e., convert related items metadata ids and field ids
     * to names in the Related Content appropriates formats "(Related Item)"
     * & "(Related Type Name)"
     *
     * @param binder the DataBinder object associated with the current service call.
     * @param ws the current workspace.
     * @param cxt ExecutionContext
     * @param isExternal flag to only process items whose source is "physical"
     *
     * @throws ServiceException
     */
    protected void exportRelatedContentMetadata(
        DataBinder binder, Workspace ws, ExecutionContext cxt, boolean isExternal )
      throws ServiceException, DataException
    {
  // grab the ExportResults result set, if any.
  DataResultSet drset = (DataResultSet)binder.getResultSet( "ExportResults" );
  // Nothing to rewrite unless this export produced ExportResults.
  if( drset == null )
  {
      return;
  }

  // if isExternal flag is set, only continue for a "physical" source
  if( isExternal )
  {
      String source = binder.getLocal( "dSource" );
      if( (source == null) || !source.equalsIgnoreCase( "physical" ) )
      {
    return;
      }
  }

  // get related type result set
  DataResultSet relatedTypesSet = RelatedTypeUtils.getTypes( ws );

  // add Related Type name in related content list (i.e. xRelatedContentList)
  // if present in xRelatedContentList
  //This is to convert to name of field
  drset.first();

  // Each exported row has its xRelatedContentList rewritten in place. The link type name is
  // inserted as the third part, e.g. "CS:CS_ASSOCIATED_OBJS:ParentLink:DOC1:1" becomes
  // "CS:CS_ASSOCIATED_OBJS:<type name>:ParentLink:DOC1:1".
  while( drset.isRowPresent() )
  {
    //Get current xRelatedContentList metadata response
      int currentRelatedContentIndex = drset.getFieldInfoIndex("xRelatedContentList");
      String currentRelatedContentListValue = drset.getStringValue(currentRelatedContentIndex);

      String[] currentRelatedContentListValueArray = null;

      if (null != currentRelatedContentListValue && currentRelatedContentListValue.length() > 0)
      {
        //This is to split the entire cached related content string into separate links
        currentRelatedContentListValueArray = currentRelatedContentListValue.split(",");
      }
      else
      {
        currentRelatedContentListValueArray = new String[0];
      }

      // An empty or missing list is written back as an empty string.
      String updatedRelatedContentListValue = "";

      for (int j = 0; j < currentRelatedContentListValueArray.length; j++)
      {
        String linkStr = currentRelatedContentListValueArray[j];

        //get link parts
        String[] linkPartsArray = linkStr.split(":");

        // Entries with fewer than five colon-separated parts are left out of the rewritten value.
        // Only the first five parts of longer entries are kept.
        if (linkPartsArray.length >= 5)
        {
          //Get link type name
          String typeName = RelatedTypeUtils.getTypeName( relatedTypesSet, linkPartsArray[1] );

          String updatedLinkStr =
            linkPartsArray[0] + ":" + //Link source
            linkPartsArray[1] + ":" + //Link type ID
            typeName + ":" +  //Updated link type name
            linkPartsArray[2] + ":" +
            linkPartsArray[3] + ":" +
            linkPartsArray[4];

          if (updatedRelatedContentListValue.length() > 0)
          {
            updatedRelatedContentListValue += ",";
          }

          updatedRelatedContentListValue += updatedLinkStr;
        }
      }

      //Update xRelatedContentList row value
    drset.setCurrentValue( currentRelatedContentIndex, updatedRelatedContentListValue );
    drset.next();
  }
    }

    /**
     * Check if item has any relationships and try to add them
     * (Item needs to exisit and valid related type id needs to exist)
     * Used in context of archiver batch import & to check if item and related item exists
     * based on item metadata names (The resolved name will be item doc name and item revision number)
     *
     * @param binder the DataBinder object associated with the current service call.
     * @param ws the current workspace.
     * @param cxt ExecutionContext
     */
    public void updateImportRelatedContentInfoWithDocName(
      Workspace ws, DataBinder binder, ExecutionContext cxt, String userName )
      throws ServiceException
  {
  // get the docs of the current import batch
  Vector docs = (Vector)cxt.getCachedObject( "currentImportDocs" );

  Properties env = binder.getEnvironment();
  // The filter always passes "sysadmin", so the ORIGINAL_USER fallback only applies to other
  // callers.
  if( userName == null )
  {
      userName = env.getProperty("ORIGINAL_USER");
  }
  if( ( userName == null ) || (userName.length() == 0) )
  {
      // assign to sysadmin since anonymous cannot do this
      userName = "sysadmin";
  }
  UserData userData = new UserData( userName );

  // This marker stays in the shared binder for every ADD_RELATED_CONTENT_SUB request made below.
  binder.putLocal( "isRmaInternalService", "1" );

  // REMOTE_USER in the binder environment is overwritten and is not restored afterwards.
  binder.setEnvironmentValue( "REMOTE_USER", userName );

  // Try add a relation between a parent and a child item
  try
  {
      // One service instance is created and reused for every document and every link in the batch.
      ServiceData serviceData = ServiceManager.getService( "ADD_RELATED_CONTENT_SUB" );
      Service service = ServiceManager.createService( serviceData.m_classID, ws, null, binder, serviceData );
      service.setUserData(userData);

      service.createHandlersForService();
      //call to resolve the service method requirements (config, datastores, etc.)
      service.initDelegatedObjects();

      //Add related content based on metadata field info & service document type
      //The list of imported items will be looped through & relations
      //will be checked by first checking if the item & related item
      //exists in the repository
      int size = docs.size();

      // iterate over imported docs
      for( int i = 0; i < size; i++ )
      {
    Properties props = (Properties)docs.elementAt( i );

    String docID = props.getProperty( "dID" );
    String xRelatedContentList = props.getProperty("xRelatedContentList");
    String dSource = props.getProperty("dSource");

    //Set the current DID being processed
    binder.putLocal("dID", docID);

    //Set current document source parameter, if datasource is defined
    if (dSource != null)
    {
      //Set current doc info related data source
      //Ex: CS, EXTERNAL, etc.
      binder.putLocal( "dSource", dSource );
    }

    // Documents with no xRelatedContentList create no links, but their dID and dSource are still
    // left in the binder.
    if ((xRelatedContentList != null) && (xRelatedContentList.length() > 0))
    {
        //Parse into string array - each item should have the following format:
        // LINK_SOURCE:LINK_TYPE_ID:LINK_DESCRIPTION:LINK_DESTINATION:DOC_NAME:DOC_REVISIONID
        //This is to split the entire cached related content string into separate links
          String[] relatedTypeSourceIds = xRelatedContentList.split(",");

          HashMap<String, String> relatedTypeSourceIdGroup = new HashMap<String, String>();

          //loop through links related content list and push into hashmap based on similar related source ID an type
          //"CS:CS_ASSOCIATED_OBJS" will be used as key
          //"CS:<DOC_ID>" will be used as element inside hash map
          for (int j = 0; j < relatedTypeSourceIds.length; j++)
          {
            //Split so that we can get the related type information
            String[] linkParts = relatedTypeSourceIds[j].split(":");
            // Each entry needs at least five parts. A six-part entry carries the type name as the
            // third part, which is skipped. For example, "CS:CS_ASSOCIATED_OBJS:Associated
            // Content:ParentLink:DOC1:1" gives destination ParentLink, name DOC1 and revision 1.
            boolean hasTypeName = true;

            //Links without the type name have 5 or fewer parts
            if (linkParts.length <= 5)
            {
              hasTypeName = false;
            }

            int index = 0;
            String relatedTypeSource = linkParts[index++];        //CS - source
            String relatedTypeLinkType = linkParts[index++];      //CS_ASSOCIATED_OBJS - related type ID
            if (hasTypeName)
            {
              index++;                                            //Associated Content - system defined name
            }
            String relatedTypeDest = linkParts[index++];          //ParentLink
            String relatedTypeDocName = linkParts[index++];       //DOC_NAME
            String relatedTypeRevisionID = linkParts[index];      //REVISION_NUMBER

            //Get related doc
            DataBinder lbinder = new DataBinder();
            lbinder.putLocal( "dDocName", relatedTypeDocName );
            lbinder.putLocal( "dRevisionID", relatedTypeRevisionID );
            lbinder.putLocal( "dSource", relatedTypeSource );

            DataResultSet drset = new DataResultSet();

            //Get DID based on related doc source
            if (relatedTypeSource.equals("CS"))
            {
              ResultSet dIDSet = ws.createResultSet(
                "QrelatedContentDIDByDocNameRevision", lbinder );
              drset.copy(dIDSet, 1);
            }
            else
            {
              ResultSet dIDSet = ws.createResultSet(
                relatedTypeSource + "QrecordsdIDByDName", lbinder );
              drset.copy(dIDSet, 1);
            }

            // A related item that is not found in the repository is skipped without any trace.
            if( drset.getNumRows() > 0 )
            {
              // related item exists, add to hash map
              drset.first();

              //Get related id & format as source:id (CS:xxx)
              String relatedTypeDID = ResultSetUtils.getValue(drset, "dID");

              //Push into myHashMap key=CS:CS_ASSOCIATED_OBJS (for example) and value=CS:xxx
              String currentKey = relatedTypeSource + ":" + relatedTypeLinkType;
              // Targets sharing a source and type are joined with commas, e.g. "CS:8891,CS:8892",
              // so one request carries them all.
              Object currentValue = relatedTypeSourceIdGroup.get(currentKey);

              if (currentValue != null)
              {
                relatedTypeSourceIdGroup.put(
                  currentKey, currentValue + "," + relatedTypeSource + ":" + relatedTypeDID);
              }
              else
              {
                relatedTypeSourceIdGroup.put(currentKey, relatedTypeSource + ":" + relatedTypeDID);
              }
            }
          }

              //Build related doc references request from hashmap
              Iterator iter = relatedTypeSourceIdGroup.keySet().iterator();
              while (iter.hasNext())
              {
                // dLinkTypeID is the text after the first colon of the key, e.g.
                // "CS:CS_ASSOCIATED_OBJS" gives "CS_ASSOCIATED_OBJS".
                String listOfLinksKey = (String) iter.next();
                //Format LINK_TYPE => CS:CS_ASSOCIATED_OBJS as key
                //Format DOC_REFS => CS:8891,EXTERNAL:TEST_EXT_1 => as element data
                String linkType = listOfLinksKey.substring(listOfLinksKey.indexOf(":") + 1);
                String addLinkDocID = (String)relatedTypeSourceIdGroup.get(listOfLinksKey);

                //Push into binder
                binder.putLocal( "dLinkTypeID", linkType );
                binder.putLocal( "addLinkID", addLinkDocID );
                binder.putLocal( "isReciprocal", "1" );
                // A failure on one request is caught here so the remaining links are still
                // attempted.
                try
                {
                  // A failed link is only traced so that the import
                  // process doesn't collapse
                  service.doRequest();
                }
                catch (ServiceException | DataException se)
                {
                  //Suppress error
                  SystemUtils.trace(
                    "archiver","Exception in related content linking for document ," +
                    docID + "  , " + se.getLocalizedMessage());
                }
              }
      }
    }
  }
  catch( Exception e )
  {
      // Need any exception to fall through for import to continue
      SystemUtils.trace("archiver","Exception in related content linking," + e.getLocalizedMessage());
  }
    }


    /**
     * Add related content type info to DocInfoRelatedTypes
     * result set in Binder
     *
     * @param ws the current workspace.
     * @param binder the DataBinder object associated with the current service call.
     * @param cxt ExecutionContext
     * @param isExternalItem flag to indicate external item or not
     *
     * @throws DataException
     * @throws ServiceException
     */
    public void getDocRelatedTypeInfo(
      Workspace ws, DataBinder binder, ExecutionContext cxt, boolean isExternalItem )
      throws DataException, ServiceException
    {
  // The cached flag makes this run once per context. getDocFormats and getExternalItemInfo share
  // the same flag.
  if( cxt.getCachedObject( "HasDocInfoRelatedTypes" ) != null )
  {
      return;
  }

  String source = "CS";
  if( isExternalItem )
  {
      // For external items the source comes from the request and may be null.
      source = binder.getLocal( "dSource" );
  }

  String docID = binder.getLocal( "dID" );
  // This returns before setting the flag, so a later call that has a dID can still add the result
  // set.
  if( docID == null )
  {
      return;
  }
  DataResultSet docInfoSet = (DataResultSet)binder.getResultSet("DOC_INFO");
  DataResultSet drset = RelatedContentUtils.getDocRelatedTypeInfo(ws, source, docID, docInfoSet);

  if( drset != null )
  {
      binder.addResultSet( "DocInfoRelatedTypes", drset );
  }
  // The flag is set even when no result set was added.
  cxt.setCachedObject( "HasDocInfoRelatedTypes", "1" );
    }

    /**
     * After a doc checkin, update checked in doc assocations
     * The lists of newly added item links will be looped through
     * as there may be more than 1 related links added at a given time
     * related types Ids always associated to related source doc IDs
     *
     * @param ws the current workspace.
     * @param binder the DataBinder object associated with the current service call.
     * @param cxt ExecutionContext
     */
    public void postCheckinUpdateRelatedContent(
      Workspace ws, DataBinder binder, ExecutionContext cxt )
        throws DataException, ServiceException
    {
  String relatedTypeIds = null;
  relatedTypeIds = binder.getActiveAllowMissing( "xAddLinkList" );
  // This snapshot is taken before any sub-service runs. It is restored before each request so that
  // values one request leaves in the binder do not reach the next.
  Properties originalProperties = (Properties)binder.getLocalData().clone();

  if ((relatedTypeIds != null) && (relatedTypeIds.length() > 0))
  {

      // Try add a relation between a parent and a child item
      Service service = (Service)cxt;

      //Parse into string array - each item should have the following format:
      // LINK_SOURCE:LINK_TYPE_ID:LINK_DESTINATION_PARENT:LINK_DESCRIPTION:DOC_NAME:DOC_ID
      //This is to split the entire cached related content string into separate links
      String[] relatedTypeSourceIds = relatedTypeIds.split(",");

      //create a hash map to store links that belongs to the same related source doc
      HashMap<String, String> relatedTypeSourceIdGroup = new HashMap<String, String>();

      //loop through links related content list and push into hashmap based on similar related source ID an type
      //"CS:CS_ASSOCIATED_OBJS:ParentLink" will be used as key
      //"CS:6679" will be used as element inside hash map
      for (int i = 0; i < relatedTypeSourceIds.length; i++)
      {
        //Split so that we can get the related type information
        String[] linkParts = relatedTypeSourceIds[i].split(":");

        // Only entries with exactly six parts are used; all others are ignored. For example,
        // "CS:CS_ASSOCIATED_OBJS:ParentLink:desc:DOC1:6679" gives the key
        // "CS:CS_ASSOCIATED_OBJS:ParentLink" and the value "CS:6679".
        if (linkParts.length == 6)
        {
          String relatedTypeSource = linkParts[0];        //CS - source
          String relatedTypeLinkType = linkParts[1];      //CS_ASSOCIATED_OBJS - related type ID
          String relatedTypeParent = linkParts[2];        //ParentLink
          //linkParts[3] (description) and linkParts[4] (doc name) are skipped
          String relatedTypeDocID = linkParts[5];         //DOC_ID

          //Push into myHashMap key=CS:CS_ASSOCIATED_OBJS:ParentLink (for example) and value=CS:<DOC_ID>
          //value can also be:EXTERNAL:<doc name>
          String currentKey =
            relatedTypeSource + ":" + relatedTypeLinkType + ":" + relatedTypeParent;
          Object currentValue = relatedTypeSourceIdGroup.get(currentKey);

          if (currentValue != null)
          {
            relatedTypeSourceIdGroup.put(
              currentKey, currentValue + "," + relatedTypeSource + ":" + relatedTypeDocID);
          }
          else
          {
            relatedTypeSourceIdGroup.put(currentKey, relatedTypeSource + ":" + relatedTypeDocID);
          }
        }
    }

    //Build related doc references request from hashmap
    Iterator iter = relatedTypeSourceIdGroup.keySet().iterator();
    // HashMap order is not defined, so the groups may be sent in any order.
    while (iter.hasNext())
    {
      // The link type lies between the first and last colon, and isDestParent is the text after
      // the last colon. For example, "CS:CS_ASSOCIATED_OBJS:ParentLink" gives "CS_ASSOCIATED_OBJS"
      // and "ParentLink".
      String listOfLinksKey = (String) iter.next();
      //Format LINK_TYPE => CS:CS_ASSOCIATED_OBJS:ParentLink as key
      //Format DOC_REFS => CS:8891,EXTERNAL:TEST_EXT_1 => as element data
      String linkType = listOfLinksKey.substring(
        listOfLinksKey.indexOf(":") + 1, listOfLinksKey.lastIndexOf(":"));
      String addLinkDocID = (String)relatedTypeSourceIdGroup.get(listOfLinksKey);

      String isDestParent = listOfLinksKey.substring(listOfLinksKey.lastIndexOf(":") + 1);

      // add pairs for link
      // Restore the original properties
      binder.setLocalData(
          (Properties)originalProperties.clone());

      binder.putLocal("dLinkTypeID", linkType );
      binder.putLocal("addLinkID", addLinkDocID );
	  binder.putLocal("isReciprocal", "1" );
	  binder.putLocal("isDestParent", isDestParent );
	  service.executeService( "ADD_RELATED_CONTENT_SUB" );
    }
  }
    }

    // This is different than updating extended attributes
    /**
     * If the action is a new rev of a related content item, then add the
     * relationships to the current rev.
     *
     * @param ws the current workspace.
     * @param binder the DataBinder object associated with the current service call.
     * @param cxt ExecutionContext
     */
    public void updateCheckinAttributes( Workspace ws, DataBinder binder, ExecutionContext cxt )
      throws DataException, ServiceException
    {
  boolean isRelatedContent = RelatedCommonUtils.getBoolValue( binder, "isRelatedContent", false );
  // Links are added only for related content items on a new revision. Any other revAction, or
  // none, does nothing.
  if( isRelatedContent )
  {
      String revAction = (String)cxt.getCachedObject("attributes:revAction");
      if( revAction == null )
      {
    return;
      }

      // Try add a relation between a parent and a child item
      if( revAction.equals("newRev") )
      {
    Service service = (Service)cxt;
    // The sub-service is told through this condition that the current item is new.
    service.setConditionVar( "IsNewRelatedItem", true );
    service.executeService( "ADD_RELATED_CONTENT_SUB" );
      }
  }
    }

    /**
     * Added handling for Related Content processing after a doc is deleted.
     *
     * @param  ws      the current workspace.
     * @param  binder  the DataBinder object associated with the current
     *                 service call.
     * @param  cxt     the parent object in the current execution context,
     *                 either a Service or Filter object.
     * @throws DataException if the requested result set is not found or
     *                 such exceptions are thrown by child method calls.
     * @throws ServiceException if such is thrown by child method calls.
     */
    public void updateExtendedAttributes(
      Workspace ws, DataBinder binder, ExecutionContext cxt )
        throws DataException, ServiceException
    {
  String revAction = (String)cxt.getCachedObject("attributes:revAction");
  if( revAction == null )
  {
      return;
  }
  if( revAction.equals("deleteDoc") )
  {
      // delete all links

      Service service = (Service)cxt;
      // doc deletion always has a result set
      String revName = service.getCurrentAction().getParamAt(0);
      // The result set to read is named by the first parameter of the current action.
      DataResultSet revInfoSet = (DataResultSet)binder.getResultSet( revName );
      String docName = ResultSetUtils.getValue( revInfoSet, "dDocName" );
      // Deleting the whole document removes the links of every revision, so no dID is passed.
      RelatedContentUtils.deleteContentItem( ws,
        "CS", null, docName, true );
  }
  else if( revAction.equals("deleteRev") )
  {
      // determine whether on one rev or all rev related item
      String docID = binder.getLocal("dID");

      DataResultSet revInfoSet = RelatedDocUtils.getRevisionInfo( ws, docID );
      String docName = ResultSetUtils.getValue( revInfoSet, "dDocName" );
      // When the revision info holds at most one row, the links of the whole item are deleted.
      // Otherwise only the links of this dID are removed.
      boolean isAllRevisions = ( revInfoSet.getNumRows() <= 1 );
      RelatedContentUtils.deleteContentItem( ws,
        "CS", docID, docName, isAllRevisions );
  }
    }

    /**
     * Added handling for Related Content processing after external item creation.
     *
     * @param  ws      the current workspace.
     * @param  binder  the DataBinder object associated with the current service call.
     * @param  cxt     the parent object in the current execution context, either a Service or Filter object.
     *
     * @throws DataException if the requested result set is not found or such exceptions are thrown by child method calls.
     * @throws ServiceException if such is thrown by child method calls.
     */
    public void createExternalItem(
      Workspace ws, DataBinder binder, ExecutionContext cxt )
        throws DataException, ServiceException
    {
  // The cached flag makes this run once per context. It is set below even when the item is not
  // related content.
  if( cxt.getCachedObject( "HasCreatedExternalItem" ) != null )
  {
      return;
  }

  boolean isRelatedContent = RelatedCommonUtils.getBoolValue( binder, "isRelatedContent", false );
  if( isRelatedContent )
  {
      Service service = (Service)cxt;
      service.setConditionVar( "IsNewRelatedItem", true );
      service.executeService( "ADD_RELATED_CONTENT_SUB" );
  }
  // Once set, later calls in the same context return early.
  cxt.setCachedObject( "HasCreatedExternalItem", "1" );
    }

    /**
     * Added handling for Related Content processing after external item deletion.
     *
     * @param  ws      the current workspace.
     * @param  binder  the DataBinder object associated with the current service call.
     * @param  cxt     the parent object in the current execution context, either a Service or Filter object.
     *
     * @throws DataException if the requested result set is not found or such exceptions are thrown by child method calls.
     * @throws ServiceException if such is thrown by child method calls.
     */
    public void deleteExternalItem(
      Workspace ws, DataBinder binder, ExecutionContext cxt )
        throws DataException, ServiceException
    {
  // The flag is only set after a deletion happens, so a call made without item info does not block
  // a later one.
  if( cxt.getCachedObject( "HasDeletedExternalItem" ) != null )
  {
      return;
  }
  DataResultSet drset = (DataResultSet)binder.getResultSet( "EXTERNAL_ITEM_INFO" );

  // nothing to do without external item info
  if( (drset != null) && (drset.getNumRows() > 0) )
  {
      // Only the first row of EXTERNAL_ITEM_INFO is used.
      drset.first();
      String source = ResultSetUtils.getValue(drset, "dSource");
      String docID = ResultSetUtils.getValue( drset, "dID" );
      String docName = ResultSetUtils.getValue( drset, "dDocName" );
      RelatedContentUtils.deleteContentItem(
           ws, source, docID, docName, false );
      cxt.setCachedObject( "HasDeletedExternalItem", "1" );
  }
    }

    /**
     * Convert doc names into doc IDs in the RelatedContent table before it
     * gets imported.
     *
     * @param ws  the current workspace.
     * @param binder  the DataBinder object that holds the current set of properties.
     *
     * @throws DataException
     */

    public void importRelatedContent(Workspace ws, DataBinder binder )
      throws DataException
  {
  // only do this if desired
  String tableName = binder.getLocal( "tableName" );
  // Only imports of the RelatedContent table, matched case-insensitively, are rewritten.
  if( !tableName.equalsIgnoreCase( "RelatedContent" ) )
  {
      return;
  }
  DataResultSet drset = (DataResultSet)binder.getResultSet( "ExportResults" );
  if( drset == null )
  {
      return;
  }

  // cache document names to ids here
  Properties docNameIDMap = new Properties();
  // Both columns must be present in the imported rows.
  int docIDIndex = ResultSetUtils.getIndexMustExist( drset, "dID" );
  int parentDocIDIndex = ResultSetUtils.getIndexMustExist( drset, "dParentID" );

  // walk through each row and replace doc names with IDs
  drset.first();
  while( drset.isRowPresent() )
  {
      String docName = ResultSetUtils.getValue( drset, "dDocName" );
      // The map caches lookups across rows, so each name, including ones not found, is queried
      // once.
      cacheDocID( ws, docNameIDMap, docName );
      String docID = docNameIDMap.getProperty( docName );

      // update doc ID
      if( (docID != null) && (docID.length() > 0) )
      {
    // Names not found map to "0". That value is non-empty, so the row's dID becomes "0".
    drset.setCurrentValue( docIDIndex, docID );
      }

      // update parent doc name
      String parentDocName = ResultSetUtils.getValue( drset, "dParentName" );
      // An empty parent name leaves dParentID as exported.
      if( parentDocName.length() > 0 )
      {
    cacheDocID( ws, docNameIDMap, parentDocName );
    String parentDocID = docNameIDMap.getProperty( parentDocName );

    // update doc iD
    if( (parentDocID != null) && (parentDocID.length() > 0) )
    {
        drset.setCurrentValue( parentDocIDIndex, parentDocID );
    }
      }

      // next row
      drset.next();
  }
    }

    /**
     * Add doc name and cache value if not already available
     *
     * @param ws the current workspace.
     * @param docNameIDMap  properties to hold each name and corresponding value
     * @param docName  name of document
     *
     * @throws DataException
     */
    public void cacheDocID( Workspace ws, Properties docNameIDMap, String docName)
         throws DataException
    {
  String docID = docNameIDMap.getProperty( docName );
  // A cached "0" also returns here, so a missing name is not queried again.
  if( docID != null )
  {
      return;
  }

  DataBinder binder = new DataBinder();
  binder.putLocal( "dDocName", docName );
  ResultSet rset = ws.createResultSet( "QdocName", binder);
  if( rset.isEmpty() )
  {
      // Callers cannot tell "0" apart from a real dID.
      docID = "0";  // couldn't find anything, convert to 0
  }
  else
  {
      docID = ResultSetUtils.getValue( rset, "dID" );
  }
  docNameIDMap.put( docName, docID );
    }

}
