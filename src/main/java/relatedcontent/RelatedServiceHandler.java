/*
 * Handles the service actions for related-content links between content items. Each public method
 * runs as one step of a service: it reads its arguments from the current action's parameters and
 * the binder's local data, calls the Related*Utils helpers against the workspace, and writes
 * result sets or local values back into the binder. Steps hand data to one another through the
 * binder, using result-set names that are passed as action parameters. For new items,
 * cacheRelatedNewItemInfo must run before getAddDeleteRelatedContentDocInfo and
 * resetRelatedNewItemInfo, which read its cached "CheckInNewData". Every superseding step works
 * from the "OLD_DOC_INFO" result set and returns at once when that set is absent.
 */
package relatedcontent;

import zendatra.common.FileUtils;
import zendatra.common.NumberUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.PropParameters;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.filestore.IdcFileDescriptor;
import zendatra.server.IdcExtendedLoader;
import zendatra.server.IdcSystemLoader;
import zendatra.server.ServiceHandler;
import zendatra.server.utils.CompInstallUtils;
import zendatra.server.utils.ComponentListEditor;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserData;

import java.util.Properties;
import java.util.Vector;

/**
 * Holds no state of its own; every method works only through the inherited m_binder, m_workspace,
 * m_service and m_currentAction of the running service.
 */
public class RelatedServiceHandler extends ServiceHandler
{

           /**
            * When the records component reports itself installed, the rights check is left
            * entirely to it. Otherwise only actions whose first parameter begins with "admin" call
            * checkSubAdmin, and all other actions get no check here.
            */
           public void
  hasRelatedContentRights()
    throws DataException, ServiceException
  {
    if (RelatedRMUtils.isInstalled())
    {
      RelatedRMUtils.hasRights(m_service);
    }
    else
    {
      String action = m_currentAction.getParamAt(0);
      if (action.startsWith("admin") )
      {
        m_service.checkSubAdmin();
      }
    }
  }

           /**
            * Does nothing unless the records component is installed, so audit success is recorded
            * only in that setup.
            */
           public void
  auditRelatedContentSuccess()
    throws DataException, ServiceException
  {
    if (RelatedRMUtils.isInstalled())
    {
      RelatedRMUtils.auditSuccess(m_service);
    }
  }


  /**
   * The "useCache" local defaults to true, so types come from the cache unless a caller sets it to
   * false. The result set is stored under the name given by the first action parameter.
   */
  public void getRelatedTypes()
    throws DataException
  {
    boolean useCache = (StringUtils.convertToBool(m_binder.getLocal("useCache"),true) );

    DataResultSet drset = RelatedTypeUtils.getTypesEx(m_workspace, true, useCache);
    String rsetName = m_currentAction.getParamAt(0);
    m_binder.addResultSet(rsetName, drset);
  }

  public void getRelatedTypeClasses()
    throws DataException
  {
    DataResultSet drset = RelatedTypeUtils.getClasses();
    String rsetName = m_currentAction.getParamAt(0);
    m_binder.addResultSet(rsetName, drset);
  }

  /**
   * The three text fields are trimmed in the binder before they are read, so the stored type uses
   * the trimmed values. dIsLinkByName defaults to false. The new type ID goes into local
   * dLinkTypeID so later steps of the same service can use it.
   */
  public void addRelatedType()
    throws DataException, ServiceException
  {
    RelatedCommonUtils.trimValues(m_binder,"dLinkClassID,dLinkTypeName,dLinkTypeDestName");
    String classID = m_binder.getLocal("dLinkClassID");
    String name = m_binder.getLocal("dLinkTypeName");
    String destName = m_binder.getLocal("dLinkTypeDestName");
    boolean isLinkByName = RelatedCommonUtils.getBoolValue(m_binder, "dIsLinkByName",false);
    String typeID = RelatedTypeUtils.addType(m_workspace,classID,name,destName,isLinkByName);
    m_binder.putLocal("dLinkTypeID",typeID);
  }

  /**
   * With the second action parameter "isCheckName" and a non-blank dLinkTypeName, the type is
   * looked up by name and its ID replaces local dLinkTypeID. If no type has that name, the
   * dLinkTypeID the caller sent is kept. Either way the final lookup is by dLinkTypeID.
   */
  public void getRelatedTypeInfo()
    throws DataException, ServiceException
  {
    if (m_currentAction.getNumParams() > 1)
    {
      String param = m_currentAction.getParamAt(1);
      if (param.equals("isCheckName") )
      {
        String name = m_binder.getLocal("dLinkTypeName");
        if (name != null && !name.trim().equals("") )
        {
          DataResultSet drset = RelatedTypeUtils.getTypeInfoByName(m_workspace, name, true);
          if (!drset.isEmpty() )
          {
            String typeID = ResultSetUtils.getValue(drset, "dLinkTypeID");
            m_binder.putLocal("dLinkTypeID", typeID);
          }
        }
      }
    }
    String typeID = m_binder.getLocal("dLinkTypeID");
    DataResultSet drset = RelatedTypeUtils.getTypeInfo(m_workspace, typeID);
    String rsetName = m_currentAction.getParamAt(0);
    m_binder.addResultSet(rsetName, drset);
  }

  public void updateAllDocMetaRelatedContent()
    throws DataException, ServiceException
  {
    // The flag is placed in the binder before the upgrade call, so it is already present when the
    // upgrade routine receives the binder.
    m_binder.putLocal("force_update_all_related_doc_meta", "1");
    IdcExtendedLoader loader= IdcSystemLoader.getExtendedLoader();

    RelatedUpgradeHandler.upgradeRelatedContentList(m_workspace, m_binder, loader);
  }

  /**
   * Only the name, destination name and link-by-name flag are passed on, so the class of an
   * existing type is not changed here. The previous row is kept as "OldRelatedTypeInfo" for
   * setEditRelatedTypeAuditDetails, which has to run afterwards.
   */
  public void editRelatedType()
    throws DataException, ServiceException
  {
    RelatedCommonUtils.trimValues(m_binder,"dLinkTypeName,dLinkTypeDestName");
    String typeID = m_binder.getLocal("dLinkTypeID");
    String name = m_binder.getLocal("dLinkTypeName");
    String destName = m_binder.getLocal("dLinkTypeDestName");
    boolean isLinkByName = RelatedCommonUtils.getBoolValue(m_binder, "dIsLinkByName",false);
    DataResultSet oldTypeInfoSet = RelatedTypeUtils.editType(m_workspace,typeID,name,destName,isLinkByName);
    m_binder.addResultSet("OldRelatedTypeInfo",oldTypeInfoSet);
  }

  public void setEditRelatedTypeAuditDetails()
  {
    // Uses the live local data map rather than a copy, so the new values are the ones
    // editRelatedType just read.
    Properties valueProps = m_binder.m_localData;
    DataResultSet oldTypeInfoSet = (DataResultSet)m_binder.getResultSet("OldRelatedTypeInfo");
    // Reads the current row of the set editRelatedType stored. If that step has not run,
    // getResultSet finds nothing and this line fails.
    Properties oldValueProps = oldTypeInfoSet.getCurrentRowProps();

    String auditDetails = RelatedAuditUtils.getEditTypeAuditDetails(valueProps, oldValueProps);
    m_binder.putLocal("auditDetails", auditDetails);
  }

  public void deleteRelatedType()
    throws DataException, ServiceException
  {
    String typeID = m_binder.getLocal("dLinkTypeID");
    try
    {
      // The returned set describes the type as it was before deletion, and its name is put into
      // local data for the steps that follow.
      DataResultSet oldTypeInfoSet = RelatedTypeUtils.deleteType(m_workspace, m_service, typeID);
      String name = ResultSetUtils.getValue(oldTypeInfoSet, "dLinkTypeName");
      m_binder.putLocal("dLinkTypeName", name);
    } catch (DataException de)
    {
      // Database failures come back out as ServiceException, so the caller sees one exception type
      // here.
      throw new ServiceException(de);
    }
  }

  public void getRelatedContentDocInfo()
    throws DataException, ServiceException
  {
    String source = "";
    String docID = "";
    String docName = "";
    // For a new item, its original item is looked up by originalID and originalSource, and docName
    // stays "" rather than null.
    boolean isNewItem = m_service.isConditionVarTrue("IsNewRelatedItem");
    if (isNewItem)
    {
      docID = m_binder.getLocal("originalID");
      source = m_binder.getLocal("originalSource");
      String idcService = m_binder.getLocal("IdcService");
      String isExtItemStr = m_binder.getLocal("IsExtItem");
      boolean isExtItem = StringUtils.convertToBool(isExtItemStr, false);
      // A CREATE_INTERNAL_EXTERNAL_ITEM request that is not itself an external item has its source
      // forced to "CS".
      if (idcService != null
       && !isExtItem
       && idcService.equalsIgnoreCase("CREATE_INTERNAL_EXTERNAL_ITEM") )
      {
        source = "CS";
      }
    } else
    {
      source = m_binder.getLocal("dSource");
      docID = m_binder.getLocal("dID");
      docName = m_binder.getLocal("dDocName");
    }

    DataResultSet drset = RelatedDocUtils.getDocInfo(m_workspace, source, docID, docName);
    // Privilege 1 is the default. A second action parameter replaces it, and text that does not
    // parse leaves it at 1.
    int desiredPriv = 1;

    if (m_currentAction.getNumParams() > 1)
    {
      String param = m_currentAction.getParamAt(1);
      desiredPriv = NumberUtils.parseInteger(param, desiredPriv);
    }
    RelatedDocUtils.checkDocSecurity(m_service, drset, desiredPriv, false);

    // docName is "" in the new-item path, so dID is refreshed from the lookup there as well. It is
    // skipped only when dDocName is missing from local data.
    if (docName != null)
    {
      docID = ResultSetUtils.getValue(drset, "dID");
      m_binder.putLocal("dID", docID);
    }

    String rsetName = m_currentAction.getParamAt(0);
    m_binder.addResultSet(rsetName, drset);
  }

  public void getRelatedContent()
    throws DataException, ServiceException
  {
    // Action parameters 1 and 2 name the type and document sets that earlier steps stored, for
    // example by getRelatedTypeInfo and getRelatedContentDocInfo.
    String typeSetName = m_currentAction.getParamAt(1);
    DataResultSet typeInfoSet = (DataResultSet)m_binder.getResultSet(typeSetName);
    String docSetName = m_currentAction.getParamAt(2);
    DataResultSet docInfoSet = (DataResultSet)m_binder.getResultSet(docSetName);

    boolean isGetParents = RelatedCommonUtils.getBoolValue(m_binder, "isGetParents", false);

    DataResultSet drset = RelatedContentUtils.getRelatedContent(m_workspace, typeInfoSet, docInfoSet, isGetParents);
    // When the helper returns null, no set is stored under the name in parameter 0, and later
    // steps must allow for it being absent.
    if (drset != null)
    {
      // Linked items the user cannot access at privilege 1 are filtered out before the set is
      // exposed.
      drset = RelatedDocUtils.filterSecurityOnSet(m_service, drset, 1);
      String relatedRsetName = m_currentAction.getParamAt(0);
      m_binder.addResultSet(relatedRsetName, drset);
    }
  }

  public void cacheRelatedNewItemInfo()
  {
    boolean isNewItem = m_service.isConditionVarTrue("IsNewRelatedItem");
    if (isNewItem)
    {
      // The clone keeps the request's original values, which resetRelatedNewItemInfo restores and
      // getAddDeleteRelatedContentDocInfo reads.
      Properties oldLocalData = (Properties)m_binder.m_localData.clone();
      m_service.setCachedObject("CheckInNewData", oldLocalData);

      String createSource = null;
      String createID = null;
      String originalSource = m_binder.getLocal("originalSource");
      String originalID = m_binder.getLocal("originalID");
      createSource = m_binder.getLocal("dSource");
      if (createSource == null)
      {
        createSource = "CS";
      }
      createID = m_binder.getLocal("dID");
      // The new item becomes the link target, and the binder is pointed back at the original item.
      // For example, with no dSource and dID "42", addLinkID becomes "CS:42".
      String addLinkID = createSource + ":" + createID;
      m_binder.putLocal("dSource", originalSource);
      m_binder.putLocal("dID", originalID);
      m_binder.putLocal("addLinkID", addLinkID);
    }
  }

  public void resetRelatedNewItemInfo()
  {
    boolean isNewItem = m_service.isConditionVarTrue("IsNewRelatedItem");
    if (isNewItem)
    {
      // Depends on cacheRelatedNewItemInfo having stored "CheckInNewData" earlier in the same
      // service when IsNewRelatedItem is true.
      Properties oldLocalData = (Properties)m_service.getCachedObject("CheckInNewData");
      m_binder.setLocalData(oldLocalData);
      // Drops the sets built for the link step so that later steps see only the restored item's
      // data.
      m_binder.removeResultSet("DOC_INFO");
      m_binder.removeResultSet("AddDocInfo");
      m_binder.removeResultSet("RelatedTypeInfo");
    }
  }

  public void getAddDeleteRelatedContentDocInfo()
    throws DataException, ServiceException
  {
    // Reciprocal requests need privilege 2 on each target item instead of 1.
    boolean isReciprocal = RelatedCommonUtils.getBoolValue(m_binder, "isReciprocal", false);
    int desiredPriv = 1;
    if (isReciprocal)
    {
      desiredPriv = 2;
    }

    // When true, each ID in the list is treated as a content name instead of a dID.
    boolean isLinkUsingDocName = RelatedCommonUtils.getBoolValue(m_binder, "isLinkUsingDocName", false);

    boolean isDelete = false;
    if (m_currentAction.getNumParams() > 1)
    {
      String param = m_currentAction.getParamAt(1);
      if (param.equals("isDelete") )
      {
        isDelete = true;
      }
    }

    // The column order here must match the order in which values are added to each row below.
    String[] docFields = {"dSource","dID","dDocName","dDocTitle","dRevisionID"};
    DataResultSet docInfoSet = new DataResultSet(docFields);
    String docName = null;

    boolean isNewItem = m_service.isConditionVarTrue("IsNewRelatedItem");
    if (!isNewItem)
    {
      String addLinkIDs = null;

      if (isDelete)
      {
        addLinkIDs = m_binder.getLocal("deleteLinkID");
      } else
      {
        addLinkIDs = m_binder.getLocal("addLinkID");
      }
      // Uses get rather than getLocal, so dSource can also come from outside local data. "CS" is
      // the default source.
      String sources = m_binder.get("dSource");
      if (sources == null || sources.length() <= 0)
      {
        sources = "CS";
      }

      // Passes ',' between entries and ':' within an entry, matching the "source:id" form that
      // cacheRelatedNewItemInfo writes. sources and "" are supplied as default values.
      String[][] addLinkList = RelatedCommonUtils.parseValuePairs(addLinkIDs, ',', ':', sources, "");
      int numItems = addLinkList.length;

      for (int i=0; i<numItems; i++)
      {
        String source = addLinkList[i][0];
        String docID = addLinkList[i][1];
        if (isLinkUsingDocName)
        {
          docName = docID;
        }else
        {
          docName = null;
        }
        DataResultSet drset = RelatedDocUtils.getDocInfo(m_workspace, source, docID, docName);
        RelatedDocUtils.checkDocSecurity(m_service, drset, desiredPriv, false);

        docID = ResultSetUtils.getValue(drset, "dID");
        docName = ResultSetUtils.getValue(drset, "dDocName");
        String docTitle = ResultSetUtils.getValue(drset, "dDocTitle");
        String docRevisionID = ResultSetUtils.getValue(drset, "dRevisionID");
        // A missing revision ID is stored as "1".
        if (docRevisionID == null || docRevisionID.length() == 0)
        {
          docRevisionID = "1";
        }

        Vector row = new Vector();
        row.addElement(source);
        row.addElement(docID);
        row.addElement(docName);
        row.addElement(docTitle);
        row.addElement(docRevisionID);
        docInfoSet.addRow(row);
        // A delete request handles only the first entry in the list, and any further IDs are
        // ignored.
        if (isDelete)
        {
          break;
        }
      }
    } else
    {
      // For a new item, the single row describes the item just created, taken from the data
      // cacheRelatedNewItemInfo cached. Its source is normalized before use.
      Properties oldLocalData = (Properties)m_service.getCachedObject("CheckInNewData");
      String source = oldLocalData.getProperty("dSource");
      source = RelatedExternalUtils.normalizeSource(source);

      String docID = oldLocalData.getProperty("dID");
      docName = oldLocalData.getProperty("dDocName");
      String docTitle = oldLocalData.getProperty("dDocTitle");
      String docRevisionID = oldLocalData.getProperty("dRevisionID");

      Vector row = new Vector();
      row.addElement(source);
      row.addElement(docID);
      row.addElement(docName);
      row.addElement(docTitle);
      row.addElement(docRevisionID);
      docInfoSet.addRow(row);
    }

    String rsetName = m_currentAction.getParamAt(0);
    m_binder.addResultSet(rsetName, docInfoSet);
  }

  public void addRelatedContent()
    throws DataException, ServiceException
  {
    // Action parameters 0, 1 and 2 name the type set, the source item set and the target set. All
    // three are removed from the binder at the end.
    String typeSetName = m_currentAction.getParamAt(0);
    DataResultSet typeInfoSet = (DataResultSet)m_binder.getResultSet(typeSetName);
    String docSetName = m_currentAction.getParamAt(1);
    DataResultSet docInfoSet = (DataResultSet)m_binder.getResultSet(docSetName);
    String addSetName = m_currentAction.getParamAt(2);
    DataResultSet addDocInfoSet = (DataResultSet)m_binder.getResultSet(addSetName);

    // With no targets, the method returns before anything is written and before audit values are
    // set.
    if (addDocInfoSet.getNumRows() == 0)
    {
      return;
    }

    UserData userData = m_service.getUserData();

    boolean isReciprocal = RelatedCommonUtils.getBoolValue(m_binder, "isReciprocal", false);
    boolean isDestParent = RelatedCommonUtils.getBoolValue(m_binder, "isDestParent", false);
    String classID = ResultSetUtils.getValue(typeInfoSet, "dLinkClassID");
    // Cross-reference links are stored with isDestParent false whenever they are reciprocal, in
    // both directions.
    if (isReciprocal)
    {
      if (RelatedTypeUtils.isCrossReferenceClass(classID) )
      {
        isDestParent = false;
      }
    }

    RelatedContentUtils.addRelatedContent(m_workspace, typeInfoSet, docInfoSet,
                                          addDocInfoSet, userData.m_name, isDestParent);

    if (isReciprocal)
    {
      if (RelatedTypeUtils.isCrossReferenceClass(classID) )
      {
        // The reverse pass uses each target row in turn as the source, with the original item as
        // the only target. The cursor is rewound first because it may sit past the last row.
        addDocInfoSet.first();
        while (addDocInfoSet.isRowPresent() )
        {
          RelatedContentUtils.addRelatedContent(m_workspace, typeInfoSet, addDocInfoSet,
                                                docInfoSet, userData.m_name, isDestParent);
          addDocInfoSet.next();
        }
      }else
      {
        // Clearing the flag for other classes stops the "Is Reciprocal" audit comment, because no
        // reverse links were made.
        isReciprocal = false;
      }
    }

    RelatedContentUtils.updateRelatedContentDocMetaDatabaseRow(m_workspace, m_binder,
                                                    typeInfoSet, docInfoSet,
                                                    userData.m_name, isDestParent);


    RelatedRMUtils.editRecordProcessState(m_service, docInfoSet);
    RelatedRMUtils.editRecordProcessState(m_service, addDocInfoSet);

    // The cursor is rewound before reading because the helper calls above may have moved it.
    docInfoSet.first();
    String docName = ResultSetUtils.getValue(docInfoSet, "dDocName");
    m_binder.putLocal("originalName", docName);
    String docTitle = ResultSetUtils.getValue(docInfoSet, "dDocTitle");
    m_binder.putLocal("originalTitle", docTitle);

    String typeName = ResultSetUtils.getValue(typeInfoSet, "dLinkTypeName");
    String auditDetails = RelatedAuditUtils.getAddRelatedContentAuditDetails(typeName, addDocInfoSet);
    m_binder.putLocal("auditDetails", auditDetails);

    if (isReciprocal)
    {
      m_binder.putLocal("auditComments", "Is Reciprocal");
    }

    m_binder.removeResultSet(typeSetName);
    m_binder.removeResultSet(docSetName);
    m_binder.removeResultSet(addSetName);
  }

  /**
   * Refreshes the stored related-content metadata for the item without adding links, always with
   * isDestParent false.
   */
  public void updateDocMetaRelatedContent()
    throws DataException, ServiceException
  {
    String typeSetName = m_currentAction.getParamAt(0);
    DataResultSet typeInfoSet = (DataResultSet)m_binder.getResultSet(typeSetName);
    String docSetName = m_currentAction.getParamAt(1);
    DataResultSet docInfoSet = (DataResultSet)m_binder.getResultSet(docSetName);

    UserData userData = m_service.getUserData();
    RelatedContentUtils.updateRelatedContentDocMetaDatabaseRow(m_workspace, m_binder,
                                    typeInfoSet, docInfoSet,userData.m_name,false);
  }

  public void deleteRelatedContent()
    throws DataException, ServiceException
  {
    String typeSetName = m_currentAction.getParamAt(0);
    DataResultSet typeInfoSet = (DataResultSet)m_binder.getResultSet(typeSetName);
    String docSetName = m_currentAction.getParamAt(1);
    DataResultSet docInfoSet = (DataResultSet)m_binder.getResultSet(docSetName);
    String deleteSetName = m_currentAction.getParamAt(2);
    DataResultSet deleteDocInfoSet = (DataResultSet)m_binder.getResultSet(deleteSetName);
    UserData userData = m_service.getUserData();

    // Unlike addRelatedContent, the delete runs before the empty check. The check then only skips
    // the reciprocal, record-state and audit steps.
    RelatedContentUtils.deleteRelatedContent(m_workspace, typeInfoSet,
                                             docInfoSet, deleteDocInfoSet, userData.m_name);
    if (deleteDocInfoSet.getNumRows() == 0)
    {
      return;
    }
    boolean isReciprocal = RelatedCommonUtils.getBoolValue(m_binder, "isReciprocal", false);
    String classID = ResultSetUtils.getValue(typeInfoSet, "dLinkClassID");
    if (isReciprocal)
    {
      if (RelatedTypeUtils.isCrossReferenceClass(classID))
      {
        // Swaps the two sets to remove the reverse links from each deleted target back to the
        // source item.
        RelatedContentUtils.deleteRelatedContent(m_workspace, typeInfoSet,
                                                 deleteDocInfoSet, docInfoSet,userData.m_name);
      }else
      {
        isReciprocal = false;
      }
    }

    RelatedRMUtils.editRecordProcessState(m_service, docInfoSet);
    RelatedRMUtils.editRecordProcessState(m_service, deleteDocInfoSet);

    // Both cursors are rewound so that the values read below and the audit helper start from the
    // first row.
    docInfoSet.first();
    deleteDocInfoSet.first();

    String docName = ResultSetUtils.getValue(docInfoSet, "dDocName");
    m_binder.putLocal("originalName", docName);
    String docTitle = ResultSetUtils.getValue(docInfoSet, "dDocTitle");
    m_binder.putLocal("originalTitle", docTitle);
    String typeName = ResultSetUtils.getValue(typeInfoSet, "dLinkTypeName");

    String auditDetails = RelatedAuditUtils.getDeleteRelatedContentAuditDetails(typeName, deleteDocInfoSet);
    m_binder.putLocal("auditDetails", auditDetails);

    if (isReciprocal)
    {
      m_binder.putLocal("auditComments", "Is Reciprocal");
    }
  }

  /**
   * Works out a free content name for the superseding item. For example, "REPORT_S004" gives
   * prefix "REPORT" and counter 4, so "REPORT_S005" is tried first. "REPORT_A" gives counter 0, so
   * the whole old name becomes the prefix and "REPORT_A_S001" is tried. Candidates go up by one
   * until the QdocName query returns no row, with no upper limit.
   */
  public void setSupersedingContentID()
    throws DataException
  {
    DataResultSet drset = (DataResultSet)m_binder.getResultSet("OLD_DOC_INFO");
    if (drset == null)
    {
      return;
    }

    FieldInfo fi = new FieldInfo();
    drset.getFieldInfo("dDocName", fi);
    // The column's declared maximum length bounds the generated name in formatSupersedeDocName.
    int maxLength = fi.m_maxLen;
    String oldDocName = ResultSetUtils.getValue(drset, "dDocName");

    String prefix = null;
    String postfix = null;
    //split the old name at its last underscore into prefix and suffix
    int index = oldDocName.lastIndexOf("_");
    // An underscore at position 0 counts as no split, so the whole name becomes the prefix.
    if (index > 0)
    {
      prefix = oldDocName.substring(0, index);
      postfix = oldDocName.substring(index+1);
    }else
    {
      prefix = oldDocName;
      postfix = "";
    }

    long counter = 0;
    if (!postfix.equals("") && postfix.startsWith("S") )
    {
      postfix = postfix.substring(1);
      counter = parseSupersedeCounter(postfix);
    }
    // Any name whose suffix is not a valid counter keeps its full text as the prefix, so nothing
    // from the old name is dropped.
    if (counter <= 0)
    {
      prefix = oldDocName;
    }

    String newDocName  = null;
    Properties props = new Properties();
    PropParameters args = new PropParameters(props);
    while (true)
    {
      ++counter;
      newDocName = formatSupersedeDocName(prefix, counter, maxLength);
      props.put("dDocName", newDocName);
      ResultSet rset = m_workspace.createResultSet("QdocName", args);
      if (rset.isEmpty())
      {
        break;
      }
    }
    m_binder.putLocal("dDocName", newDocName);
  }

  /**
   * Returns 0 for text shorter than 3 characters, so "12" from "_S12" is not a counter. Leading
   * zeros are stripped, so "004" gives 4. Text that does not parse, and all-zero text such as
   * "000", give 0 through the parser's default.
   */
  public long parseSupersedeCounter(String counterText)
  {
    if (counterText.length() < 3)
    {
      return 0;
    }
    int curChar = 0;
    while (true)
    {
      if (curChar >= counterText.length() || counterText.charAt(curChar) != '0')
      {
        break;
      }
      ++curChar;
    }
    counterText = counterText.substring(curChar);
    long counter = NumberUtils.parseInteger(counterText, 0);

    return counter ;
  }

  /**
   * Pads the counter to at least three digits: 5 gives "_S005", 42 gives "_S042" and 1234 gives
   * "_S1234". The prefix is then cut so the name fits. With maxLength 30 and suffix length 5, the
   * prefix is cut to 25 characters, for 30 in total.
   */
  public String formatSupersedeDocName(String prefix, long counter, int maxLength)
  {
    String postfix = null;
    if (counter < 10)
    {
      postfix = "00"+counter;
    }else
    if (counter < 100)
    {
      postfix = "0"+counter;
    }else
    {
      postfix = ""+counter;
    }
    postfix = "_S"+postfix;

    int postFixLength = postfix.length();
    // When the suffix alone nearly fills the column, its last character is dropped.
    // maxPrefixLength still uses the length measured before that cut.
    if (postFixLength >= (maxLength - 1))
    {
      postfix = postfix.substring(0,postFixLength - 1);
    }

    int maxPrefixLength = maxLength - postFixLength;

    if (maxPrefixLength < prefix.length() )
    {
      prefix = prefix.substring(0, maxPrefixLength);
    }

    String docName = prefix + postfix;
    return docName;
  }

  public void setSupersedingFileValues()
    throws DataException, ServiceException
  {
    DataResultSet infoSet = (DataResultSet)m_binder.getResultSet("OLD_DOC_INFO");
    if (infoSet == null)
    {
      return;
    }

    // props is first the query input for Qdocuments. It is then filled with every field of the old
    // item, and because args wraps the same Properties, the file-store descriptors below see those
    // fields.
    String docID = ResultSetUtils.getValue(infoSet, "dID");

    Properties props = new Properties();
    props.put("dID", docID);
    PropParameters args = new PropParameters(props);
    ResultSet rset = m_workspace.createResultSet("Qdocuments", args);
    DataResultSet drset = new DataResultSet();
    drset.copy(rset);

    int numFields = infoSet.getNumFields();
    for (int i=0; i<numFields; i++)
    {
      String name = infoSet.getFieldName(i);
      String value = infoSet.getStringValue(i);
      props.put(name,value);
    }

    String[] docFields = {"dIsPrimary","dIsWebFormat","dOriginalName","dExtension"};
    FieldInfo[] fi = ResultSetUtils.createInfoList(drset,docFields, true);
    // Each file row of the old revision is handled in turn. Web-format renditions are skipped, so
    // only primary and alternate files are copied.
    for (drset.first(); drset.isRowPresent(); drset.next() )
    {
      String isPrimaryStr = drset.getStringValue(fi[0].m_index);
      String isWebFormatStr = drset.getStringValue(fi[1].m_index);
      String extension = drset.getStringValue(fi[3].m_index);
      if (extension != null)
      {
        extension = extension.toLowerCase();
      }
      boolean isPrimary = StringUtils.convertToBool(isPrimaryStr, false);
      boolean isWebFormat = StringUtils.convertToBool(isWebFormatStr, false);

      if (!isWebFormat)
      {
        String fileName = docID;
        if (!extension.equals("") )
        {
          fileName = fileName + "." + extension;
        }

        String vaultFilePath = null;
        if (isPrimary)
        {
          props.put("RenditionId", "primaryFile");
          IdcFileDescriptor d = m_service.m_fileStore.createDescriptor(args, null, m_service);
          vaultFilePath = m_service.m_fileStore.getFilesystemPath(d,m_service);
        }else
        {
          props.put("RenditionId", "alternateFile");
          IdcFileDescriptor d = m_service.m_fileStore.createDescriptor(args, null, m_service);
          vaultFilePath = m_service.m_fileStore.getFilesystemPath(d,m_service);
        }
        boolean isVaultExists = false;
        // checkFile returning 0 marks the stored file as present. If it is absent, no copy is
        // made, but the temp path is still registered and published.
        if (FileUtils.checkFile(vaultFilePath, true, false) == 0)
        {
          isVaultExists = true;
        }

        String tempDir = DataBinder.getTemporaryDirectory();
        String tempFilePath = tempDir + DataBinder.getNextFileCounter();
        if (!extension.equals("") )
        {
          tempFilePath = tempFilePath + "." + extension;
        }
        // The temp path is registered with the binder as a temp file before any copy happens.
        m_binder.addTempFile(tempFilePath);

        if (isVaultExists)
        {
          FileUtils.copyFile(vaultFilePath,tempFilePath);
        }

        String fileKey = null;
        if (isPrimary)
        {
          fileKey = "primaryFile:path";
        }else
        {
          fileKey = "alternateFile:path";
        }
        // Publishes the copy under "primaryFile:path" or "alternateFile:path" for the rest of the
        // service.
        m_binder.putLocal(fileKey,tempFilePath);
      }
    }
  }

  /**
   * Decides which fields of the old item the new one inherits. Fields in the classification table
   * are always inherited. Fields in the records table are inherited only when listed in
   * RmaInheritedSupersedeFields, with xIsRecord always added. Any other field is inherited unless
   * listed in excludeFromSupersedeInheritance. Fields that are not inherited are set to "".
   */
  public void setSupersedingInheritedValues()
    throws DataException, ServiceException
  {
    int classNameIndex = -1;
    DataResultSet classMetaSet = SharedObjects.getTable("ClassifiedEnhancementsMeta");
    if (classMetaSet != null)
    {
      classNameIndex = ResultSetUtils.getIndexMustExist(classMetaSet, "dName");
    }

    int recordNameIndex = -1;
    DataResultSet recordMetaSet = SharedObjects.getTable("RecordsMetaDefinition");
    if (recordMetaSet != null)
    {
      recordNameIndex = ResultSetUtils.getIndexMustExist(recordMetaSet, "dName");
    }

    String inheritedListStr = SharedObjects.getEnvironmentValue("RmaInheritedSupersedeFields");
    Vector inheritedList = StringUtils.parseArrayEx(inheritedListStr,',','^',true);
    // xIsRecord is added unconditionally, so a records field of that name is always inherited.
    inheritedList.addElement("xIsRecord");

    int numInherited = inheritedList.size();
    Properties inheritedMap = new Properties();
    for (int i=0; i<numInherited; i++)
    {
      String field = (String)inheritedList.elementAt(i);
      inheritedMap.put(field, "1");
    }

    String excludeString = m_binder.getLocal("excludeFromSupersedeInheritance");

    Vector excludeList = new Vector();
    if (excludeString != null && excludeString.length() > 0)
    {
      excludeList = StringUtils.parseArrayEx(excludeString,',','^',true);
    }

    DataResultSet infoSet = (DataResultSet)m_binder.getResultSet("OLD_DOC_INFO");
    if (infoSet == null)
    {
      return;
    }

    int numFields = infoSet.getNumFields();
    for (int i=0; i<numFields; i++)
    {
      String fieldName = infoSet.getFieldName(i);
      String fieldValue = infoSet.getStringValue(i);
      // dDocName is skipped so that the new name chosen by setSupersedingContentID is kept.
      if (fieldName.equals("dDocName") )
      {
        continue;
      }

      boolean isInherit = false;
      if (classMetaSet != null
       && classMetaSet.findRow(classNameIndex, fieldName) != null)
      {
        isInherit = true;
      }else
      if (recordMetaSet != null
       && recordMetaSet.findRow(recordNameIndex, fieldName) != null)
      {
        if (inheritedMap.getProperty(fieldName) != null)
        {
          isInherit = true;
        }
      }else
      if (!excludeList.contains(fieldName))
      {
        isInherit = true;
      }

      if (isInherit)
      {
        m_binder.putLocal(fieldName,fieldValue);
      }else
      {
        m_binder.putLocal(fieldName, "");
      }
    }

    // The new revision starts with empty dates instead of the old item's dates.
    m_binder.putLocal("dInDate", "");
    m_binder.putLocal("dOutDate", "");
    m_binder.putLocal("dCreateDate", "");
    m_binder.putLocal("dReleaseDate", "");
    m_binder.putLocal("xDeclassifyOnDate", "");
    m_binder.putLocal("xDowngradeOnDate", "");
    // Expects dDocName already in local data, which setSupersedingContentID writes. For example,
    // "report_s005" gives the barcode "REPORT%S005".
    String docName = m_binder.getLocal("dDocName");
    String barcode = docName.toUpperCase();
    barcode = barcode.replace('_','%');
    m_binder.putLocal("dBarcode", barcode);
    ComponentListEditor cle = new ComponentListEditor();
    cle.init(false);
    if (cle.isComponentEnabled("Folders") )
    {
      String collectionID = ResultSetUtils.getValue(infoSet, "xCollectionID");
      // dOriginalName is set to the new content name only when the Folders component is enabled
      // and the old item has a non-empty xCollectionID.
      if (collectionID != null && !collectionID.equals("") )
      {
        m_binder.putLocal("dOriginalName", docName);
      }
    }
    // The old item's set is cached as "SupersededDocInfo" for later steps of the service.
    m_service.setCachedObject("SupersededDocInfo", infoSet);
  }

  public void setSupersedingRelatedContent()
    throws DataException, ServiceException
  {
    // The local data is saved before being rewritten for the nested service. It is put back by
    // assigning the map, which happens only if executeService returns normally.
    Properties oldLocalData = (Properties)m_binder.m_localData.clone();
    DataResultSet  oldDocInfoSet = (DataResultSet)m_binder.getResultSet("OLD_DOC_INFO");
    if (oldDocInfoSet == null)
    {
      return;
    }

    String callingDocID = ResultSetUtils.getValue(oldDocInfoSet, "dID");
    String docID = m_binder.getLocal("dID");
    String callingDocName = ResultSetUtils.getValue(oldDocInfoSet, "dDocName");
    m_binder.putLocal("dLinkTypeName", "Supersedes");
    // The link uses the type name "Supersedes" with the fixed type ID "2", the old item as source
    // and the new dID as addLinkID.
    m_binder.putLocal("dLinkTypeID", "2");

    boolean isExternalItem = StringUtils.convertToBool(m_binder.getAllowMissing("IsExtItem"), false);
    // dSource is cleared for internal items, so the nested service uses its default source.
    if (!isExternalItem)
    {
      m_binder.putLocal("dSource", "");
    }

    m_binder.putLocal("dID", callingDocID);
    m_binder.putLocal("dDocName", callingDocName);
    m_binder.putLocal("addLinkID", docID);
    m_service.executeService("ADD_RELATED_CONTENT_SUB");
    m_binder.m_localData = oldLocalData;
  }

  public void reloadLinkTypesOptionLists()
    throws DataException, ServiceException
  {
    // After the option lists are reloaded, the shared "RelatedTypes" table is replaced with the
    // current types. A schema publish is then run with a separate binder flagged as a user
    // request.
    RelatedContentUtils.loadLinkTypesOptionLists(m_workspace, false);
    DataResultSet rset = RelatedTypeUtils.getTypes(m_workspace);
    SharedObjects.putTable("RelatedTypes",rset);
    DataBinder binder = new DataBinder();
    binder.putLocal("UserPublishingRequest","1");
    CompInstallUtils.executeService(m_workspace, "PUBLISH_SCHEMA", binder);
  }
  /**
   * Returns a fixed release-information string and ignores its argument.
   */
  public static Object idcVersionInfo(Object arg) { return "releaseInfo=7.3.5.185,relengDate=2013-07-11 17:07:21Z,releaseRevision=$Rev: 106801 $"; }
}
