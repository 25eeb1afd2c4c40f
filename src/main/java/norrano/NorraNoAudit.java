/*
 * Keeps records-management audit settings in static state and writes audit-trail and
 * metadata-change rows through a Workspace. init builds the per-object enable matrix in
 * m_auditResultSet, a display definition of its columns, index tables that map object and action
 * names to matrix rows and columns, and shared option lists; the tracing methods read these
 * tables, so init must run first. Service code calls traceEventSuccess or traceEventFailure.
 * traceEvent then works out the user, object type and action from the binder or the service name,
 * checks the matrix, and writes one event row. It can also compare old result sets in the binder
 * with the new binder values and write one row per changed field under the same audit trail ID,
 * while changeSettings updates the matrix from a flattened form submission and stores it.
 */
package norrano;

import zendatra.common.ExecutionContext;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.server.Service;
import zendatra.shared.PluginFilters;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserData;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/*
  The records management audit class. Used to keep track of the records management specific
  auditing control parameters and various helper methods.
 */
public class NorraNoAudit
{
  // Core set of audit points that can be turned on or off
  public static String[] m_auditActionsNoMetadata =
  {
    "wwDelete",
    "wwEdit",
    "wwCreate",
    "wwRetrieve",
    "wwBrowse",
    "wwSearch",
    "wwRequested",
    "wwCancelled",
    "wwCheckedOut",
    "wwReturned",
    "wwDenied",
    "wwNotFound",
    "wwPending",
    "wwOverDue",
    "wwWaitingList",
    "wwRequestUnavailable"
  };

  // Core set of audit points displayed on the screen that can be turned on or off
  public static String[] m_auditActionsForDisplay =
  {
    "wwDeclassifyRecord",
    "wwDelete",
    "wwRmaDeleteRecursive",
    "wwDowngradeRecordClass",
    "wwEdit",
    "wwCreate",
    "wwRetrieve",
    "wwBrowse",
    "wwSearch",
    "wwEditFreeze",
    "wwEditUnfreeze",
    "wwUpgradeRecordClass",
    "wwReviewRecordClass"
  };

  // Core set of audit points that can be turned on or off
  public static String[] m_auditActionsWithMetadata =
  {
    "wwDelete",
    "wwEdit",
    "wwCreate",
    "wwRetrieve",
    "wwBrowse",
    "wwSearch",
    "wwEditMetadata"
  };

  /**
   * The audit actions currently in use
   */
  public static String[] m_auditActions = m_auditActionsNoMetadata;

  // Hashtable to map Action to NorraNoAudit.m_auditActions array
  public static Hashtable m_tblActionIndex = new Hashtable();

  // Core set of audit objects that can be turned on or off
  public static String[] m_auditObjects =
  {
    "wwRmaSeries",
    "wwRmaCategory",
    "wwRmaFolder",
    "wwRmaPeriod",
    "wwRmaTrigger",
    "wwRmaCustomSubjectTrigger",
    "wwRmaRecurringTrigger",
    "wwRmaSupplementalMarking",
    "wwRmaClassifiedMarking",
    "wwRmaConfiguration",
    "wwRmaRecord",
    "wwRmaFreezeReason",
    "wwRmaUserGroup",
    "wwRmaUserAccount",
    "wwRmaRecurringTriggerDate",
    "wwRmaCustomSupplementalField",
    "wwRelatedContentType",
    "wwRmaDispositionAction",
    "wwMetadataSet"
  };

  // Core set of audit points that can be turned on or off for the PCM Integration
  public static String[] m_auditObjectsPcm =
  {
    "wwPcmStorage",
    "wwPcmReservation",
    "wwPcmRequestItem",
    "wwPcmLocationChange",
    "wwChargeTransaction",
    "wwInvoice",
    "wwPaymentType",
    "wwPcmConfiguration",
    "wwPcmRequestItemContent"
  };

  // Core set of audit points displayed on the screen for the PCM Integration
  public static String[] m_auditActionsForDisplayPcm =
  {
    "wwRequested",
    "wwCancelled",
    "wwCheckedOut",
    "wwReturned",
    "wwDenied",
    "wwNotFound",
    "wwPending",
    "wwOverDue",
    "wwWaitingList",
    "wwRequestUnavailable"
  };

  // Hashtable to map Objects to NorraNoAudit.m_auditObjects array
  public static Hashtable m_tblObjectIndex = new Hashtable();
  /**
   * The field names of the audit meta definition
   */
  public static String[] m_metaDefinitionFields =
  {
    "dName",
    "dType",
    "dCaption",
    "dIsOptionList",
    "dOptionListType",
    "dOptionListKey",
    "dIsRequired",
    "dIsEnabled",
    "dIsSearchable",
    "dDefaultValue",
    "dHides",
    "dRequires"
  };
  /**
   * The default values of the audit meta definition
   */
  public static String[] m_metaDefinitionValues =
  {
    "Category",                       // dName
    "Checkbox",                       // dType
    "wwRmaCategory",                  // dCaption
    "1",                              // dIsOptionList
    "strict",                         // dOptionListType
    "view://YesNoList",               // dOptionListKey
    "0",                              // dIsRequired
    "1",                              // dIsEnabled
    "1",                              // dIsSearchable
    "1",                              // dDefaultValue
    "",                               // dHides
    ""                                // dRequires
  };


  /**
   * Source name used when the binder has no dSource, and the value of the first entry in the
   * source option list.
   */
  public static String m_internalName = "Internal";
  public static String m_multipleName = "Multiple";

  // ResultSet that holds current audit settings
  public static DataResultSet m_auditResultSet = null;
  // ResultSet that holds current audit settings meta data
  public static DataResultSet m_auditMetaDefinition = null;
  // Holds flattened action names, used on edit page as hidden data field
  public static String m_actionString = null;
  /**
   * Set by init from NorraNoLogMetadataChanges; when true, successful events also start
   * field-level metadata auditing in traceEvent.
   */
  public static boolean m_isAuditMetadata = false;
  /**
   * Used as a set of field names in which each key maps to itself; it is null until
   * loadMetadataFieldsThatAreNotLogged runs, so traceMetadata depends on init having been called.
   */
  public static Properties m_tblExcludedFields = null;
  /**
   * Built-in field names that never get metadata-change rows; the MetaDataFieldsNotToAudit table
   * is merged with them at load time.
   */
  public static String[] m_excludedFields = {
                                  "displayAdminInterface",
                                  "displayDeleteInterface",
                                  "displayWriteInterface",
                                  "hasReadAccess",
                                  "dLastModifiedDate",
                                  "dRmaProcessState",
                                  "dVitalState",
                                  "xLastModifiedDate",
                                  "xRmaProcessState",
                                  "xVitalState",
                                  "dReleaseState",
                                  "dProcessingState",
                                  "dRevisionID",
                                  "dWebExtension",
                                  "dDocID",
                                  "dExtensionID",
                                  "dFileSize",
                                  "dFormat",
                                  "dIsWebFormat",
                                  "dOriginalName",
                                  "dIsPrimary",
                                  "dExtension",
                                  "xHideIncludeChildFolders",
                                  "dMessage"};

  /*
   * loadMetadataFieldsThatAreNotLogged:
   */
  public static void loadMetadataFieldsThatAreNotLogged()
  {
    // A new Properties object is built on each call, so names from an earlier load that are no
    // longer listed drop out.
    m_tblExcludedFields = new Properties();
    for (int i = 0; i < m_excludedFields.length; i++)
    {
      m_tblExcludedFields.setProperty(m_excludedFields[i], m_excludedFields[i]);
    }

    // Names from the shared MetaDataFieldsNotToAudit table are added on top of the built-in list;
    // a missing or empty table, or one without a FieldName column, leaves only the built-in names.
    ResultSet excludeResultSet = SharedObjects.getTable("MetaDataFieldsNotToAudit");

    FieldInfo fieldInfo = new FieldInfo();
    if ((excludeResultSet != null) && (!excludeResultSet.isEmpty())
        && (excludeResultSet.getFieldInfo("FieldName", fieldInfo)))
    {
      // The column index is looked up once by name, and each row's value is then read by position.
      int index = fieldInfo.m_index;
      excludeResultSet.first();

      while (excludeResultSet.isRowPresent())
      {
        String fieldName = excludeResultSet.getStringValue(index);
        m_tblExcludedFields.setProperty(fieldName, fieldName);
        excludeResultSet.next();
      }
    }
  }

  /*
   * init:
   */
  public static synchronized void init()
    throws DataException, ServiceException
  {
    loadMetadataFieldsThatAreNotLogged();

    m_isAuditMetadata = SharedObjects.getEnvValueAsBoolean("NorraNoLogMetadataChanges", false);

    if (SharedObjects.getEnvValueAsBoolean("NorraNoLogMetadataChanges", false))
    {
      // The chosen action list fixes the matrix columns, the meta definition rows, m_actionString
      // and the action index, so it must be set before the init calls below.
      m_auditActions = m_auditActionsWithMetadata;
    }
    else
    {
      m_auditActions = m_auditActionsNoMetadata;
    }
    initAuditResultSet();
    initAuditMetaDefinition();
    // m_actionString lists quoted column names in matrix order, for example 'dObject', 'wwDelete',
    // 'wwEdit', ..., with dObject first to match column 0.
    StringBuffer tempBuffer = new StringBuffer("'dObject'");

    for (int i=0; i<m_auditActions.length; i++)
    {
      tempBuffer.append(", '"+m_auditActions[i]+"'");
    }

    m_actionString =  tempBuffer.toString();

    // Each index maps a name to its array position. traceEvent adds 1 to the action position
    // because column 0 of the matrix holds dObject, while an object position equals its row number
    // because initAuditResultSet adds rows in m_auditObjects order.
    initIndexHash(m_tblActionIndex, m_auditActions);
    initIndexHash(m_tblObjectIndex, m_auditObjects);

    // build AuditTrail option lists
    String[] optListCols = { "dValue", "dOption", "dKey", "dOrder" };
    // With useExistingTable false these calls replace any shared tables of the same names, so a
    // repeated init rebuilds them rather than adding rows.
    buildOptionList("AuditTrailActionList", optListCols, m_auditActionsForDisplay, false);
    buildOptionList("AuditTrailObjectTypeList", optListCols, m_auditObjects, false);

    // add PCM specific option list values when PCM is installed
    if (SharedObjects.getEnvValueAsBoolean("IsPhysicalContentManagerInstalled", false))
    {
      // With useExistingTable true the PCM entries are appended to the tables just built; their
      // dOrder values start again at 0, so wwRequested gets order 0 just like wwDeclassifyRecord.
      buildOptionList("AuditTrailActionList", optListCols, m_auditActionsForDisplayPcm, true);
      buildOptionList("AuditTrailObjectTypeList", optListCols, m_auditObjectsPcm, true);
    }

    // add source names to option list when RMA External is installed and when it isn't
    ArrayList sourceList = new ArrayList();
    // The internal source always comes first, with InstanceMenuLabel as its display text and
    // m_internalName as its value.
    sourceList.add(new String[] {m_internalName, SharedObjects.getEnvironmentValue("InstanceMenuLabel")});
    if (SharedObjects.getEnvValueAsBoolean("IsExternalRetentionManagerInstalled", false))
    {
      DataResultSet externalSourceRS = SharedObjects.getTable("ExternalSource");
      externalSourceRS.first();
      while (externalSourceRS.isRowPresent())
      {
        // Entry 5 of RmaExternalHandler.m_externalSourceColumnInfo names the column read as an
        // active flag, and entry 0 names the column used as both value and label; a source whose
        // flag is false or unparsable (the default is false) is left out.
        boolean isActive = StringUtils.convertToBool(
          ResultSetUtils.getValue(externalSourceRS, RmaExternalHandler.m_externalSourceColumnInfo[5]), false);

        // only show active sources
        if (isActive)
        {
          String sourceName = ResultSetUtils.getValue(externalSourceRS, RmaExternalHandler.m_externalSourceColumnInfo[0]);
          sourceList.add(new String[] {sourceName, sourceName});
        }
        externalSourceRS.next();
      }
    }

    // toArray with a String[0][0] prototype gives a String[][] whose rows are the [value, label]
    // pairs collected above.
    String[][] sourceObjects = (String[][]) sourceList.toArray(new String[0][0]);
    buildOptionList("AuditTrailSourceList", optListCols, sourceObjects);
  }

  /*
   * buildOptionList:
   */
  protected static void buildOptionList(String name, String[] columns, String[][] values)
  {
    // Each row is [value, label, list name, order], where order is the row's position in values;
    // the result always replaces any shared table of the same name.
    DataResultSet actions = new DataResultSet(columns);
    for (int i=0; i<values.length; i++)
    {
      Vector v = new Vector();

      // values[i] must hold at least two entries: index 0 becomes dValue and index 1 becomes
      // dOption.
      v.addElement(values[i][0]);
      v.addElement(values[i][1]);
      v.addElement(name);
      v.addElement("" + i);

      actions.addRow(v);
    }

    SharedObjects.putTable(name, actions);
  }

  /*
   * buildOptionList:
   */
  protected static void buildOptionList(String name, String[] columns, String[] values, boolean useExistingTable)
  {
    DataResultSet actions = new DataResultSet(columns);
    if (useExistingTable)
    {
      // When the named table is absent, a fresh one is used, so appending still works on the first
      // call.
      actions = SharedObjects.getTable(name);
      if (actions == null)
      {
        actions = new DataResultSet(columns);
      }
    }

    for (int i=0; i<values.length; i++)
    {
      Vector v = new Vector();

      // A single string serves as both the value and the display key.
      v.addElement(values[i]);
      v.addElement(values[i]);
      v.addElement(name);
      v.addElement("" + i);

      actions.addRow(v);
    }

    SharedObjects.putTable(name, actions);
  }

  /*
   * initIndexHash:
   */
  public static void initIndexHash(Hashtable theHash, String[] theArray)
  {
    for (int i=0; i<theArray.length; i++)
    {
      // If a name appears twice in theArray, its last position wins; keys already in theHash that
      // are not in theArray are kept.
      theHash.put(theArray[i], new Integer(i));
    }
  }

  /*
   * initAuditResultSet:
   */
  public static void initAuditResultSet()
    throws DataException, ServiceException
  {
    // There is one column per action, plus the leading dObject column.
    String[] resultSetFields = new String [m_auditActions.length+1];
    Vector enableAll = new Vector();
    resultSetFields[0] = "dObject";
    // Slot 0 is overwritten with each object name below; "Category" only holds the place until
    // then.
    enableAll.addElement("Category");

    for (int i=0; i<m_auditActions.length; i++)
    {
      resultSetFields[i+1] = m_auditActions[i];
      enableAll.addElement("1");
    }

    m_auditResultSet = new DataResultSet(resultSetFields);

    for (int i=0; i<m_auditObjects.length; i++)
    {
      // Each row starts with every action enabled ("1"); the clone gives each row its own Vector
      // while the template is reused for the next object.
      enableAll.setElementAt(m_auditObjects[i], 0);
      m_auditResultSet.addRow((Vector) enableAll.clone());
    }

    // Stored settings, if any, are merged in by dObject; without a stored table every object and
    // action stays enabled.
    DataResultSet old = NorraNoTables.getAuditAdminTable(null);

    if (null!= old)
    {
      m_auditResultSet.merge("dObject", old, false);
    }
  }

  /*
   * initAuditMetaDefinition:
   */
  public static void initAuditMetaDefinition()
  {
    // There is one row per action: dName is the action, dCaption is "wwRma" plus the action
    // (wwDelete gives wwRmawwDelete), and every other column keeps its value from
    // m_metaDefinitionValues.
    m_auditMetaDefinition = new DataResultSet(m_metaDefinitionFields);
    Vector rowValues = new Vector();

    for (int i=0; i<m_metaDefinitionValues.length; i++)
    {
      rowValues.addElement(m_metaDefinitionValues[i]);
    }

    for (int i=0; i<m_auditActions.length; i++)
    {
      // Positions 0 and 2 are dName and dCaption in m_metaDefinitionFields.
      rowValues.setElementAt(m_auditActions[i], 0);
      rowValues.setElementAt("wwRma"+m_auditActions[i], 2);
      m_auditMetaDefinition.addRow((Vector) rowValues.clone());
    }
  }

  /*
   * loadAuditTable:
   */
  public static void loadAuditTable(DataBinder binder, String name)
  {
    // Hands the shared matrix to the binder; objectCount is its number of rows.
    binder.addResultSet(name, m_auditResultSet);
    binder.putLocal("objectCount", Integer.toString(m_auditObjects.length));
  }

  /*
   * loadAuditMetaTable:
   */
  public static void loadAuditMetaTable(DataBinder binder, String name)
  {
    binder.addResultSet(name, m_auditMetaDefinition);
    // actionCount includes the dObject column, and it is the group size that changeSettings reads
    // back from the first submitted value.
    binder.putLocal("actionCount", Integer.toString(m_auditActions.length+1));
    binder.putLocal("actionString", m_actionString);
  }

  /*
   * changeSettings:
   */
  public static StringBuffer changeSettings(String[] newSettings, ExecutionContext cxt)
    throws ServiceException
  {
    // Fewer than two entries means there is no count or no data, so nothing is changed or stored.
    if (null==newSettings || newSettings.length<2)
    {
      return new StringBuffer();
    }

    try
    {
      Vector theRow = null;
      String tempString = newSettings[0];
      // newSettings is read as groups of count values. Element 0 is count, elements 1 to count are
      // skipped, and each later group holds an object name followed by one flag per action. With
      // count 17, element 18 is an object name, elements 19 to 34 are its flags, and element 35
      // starts the next object.
      int count = Integer.parseInt(tempString.trim());
      String oldValue =null;
      String newValue = null;
      StringBuffer auditDetails = new StringBuffer();

      for (int i=count+1; i < newSettings.length-1; i++)
      {
        // i % count == 1 marks the first element of each group, which is the object name.
        if (i%count == 1)
        {
          tempString = newSettings[i].trim();
          theRow = m_auditResultSet.findRow(0,tempString);
          if (null == theRow)
          {
            // An unknown object leaves theRow null, so that object's flags are skipped until the
            // next object name.
            Report.trace("rma.audit", "Unknown Object Type", null);
          }
        }
        else if (null!= theRow)
        {
          tempString = newSettings[i].trim();
          // (i-1) % count is the matrix column. With count 17, element 19 gives column 1, the
          // first action, which is why the detail below uses m_auditActions[index-1].
          int index = ((i-1)%count);

          oldValue = (String)theRow.elementAt(index);
          // Any value that convertToBool reads as true stores "1"; everything else, including
          // unparsable text, stores "0".
          if (StringUtils.convertToBool(tempString, false))
          {
            newValue = "1";
          }
          else
          {
            newValue = "0";
          }

          theRow.setElementAt(newValue,index);

          // Only flags that changed add detail text, for example "wwDelete:wwRmaFolder(1->0);"
          // followed by a newline.
          if (!newValue.equals(oldValue))
          {
            auditDetails.append(
              getAuditDetailString(m_auditActions[(index-1)] + ":" + theRow.elementAt(0), oldValue, newValue));
          }
        }
      }
      // The whole matrix is written back even when nothing changed. Any exception, including an
      // unparsable count, is rethrown as a ServiceException carrying the original message.
      NorraNoTables.writeAuditAdminTable(m_auditResultSet, cxt);
      return auditDetails;
    }
    catch (Exception e)
    {
      throw new ServiceException(e.getMessage());
    }
  }

  /*
   * traceEventSuccess:
   */
  public static void traceEventSuccess(Workspace ws, Service theService, DataBinder theBinder,
    String objectID, String objectName, String details, String comments)
    throws DataException, ServiceException
  {
    // Runs inside whatever transaction the caller has open; unlike traceEventFailure it opens none
    // and lets exceptions pass to the caller.
    boolean isSuccess = true;
    traceEvent(ws, isSuccess, theService, theBinder, objectID, objectName, details, comments);
  }

  /*
   * traceEventFailure:
   */
  public static void traceEventFailure(Workspace ws, Service theService, DataBinder theBinder,
    String objectID, String objectName, String details, String comments)
    throws DataException, ServiceException
  {
    boolean isSuccess = false;
    try
    {
      // The failure row is written inside a transaction opened here; if logging throws, that
      // transaction is rolled back and the exception is not passed on.
      ws.beginTran();
      traceEvent(ws, isSuccess, theService, theBinder, objectID, objectName, details, comments);
      ws.commitTran();
    }
    catch (Exception e)
    {
      ws.rollbackTran();
    }
  }

  /*
   * traceEvent:
   */
  public static void traceEvent(Workspace ws, boolean isSuccess, Service theService, DataBinder theBinder,
    String objectID, String objectName, String auditDetails, String auditComments)
    throws DataException, ServiceException
  {
     // grab the timestamp
    Date logDate = new Date();

     // figure out who performed the action
    String user = theService.determineUser();
    // The user is found in this order: the service's determined user, then the binder's dUser
    // local, then the name in the service's UserData; if all of these are empty, an exception
    // stops the audit.
    if (null == user || 0 == user.length())
    {
      user = (String)theBinder.getLocal("dUser");
        if (null == user || 0 == user.length())
      {
        UserData userData = (UserData)theService.getUserData();

        if (null == userData)
        {
          throw new ServiceException("csNoUserDataFoundForAudit");
        }

        user = userData.m_name;
      }
    }

    // What type of object are we dealing with
    String objectType = theBinder.getAllowMissing("auditObjectType");
    String action  = theBinder.getAllowMissing("auditAction");
    String actionClass = theBinder.getAllowMissing("auditActionClass");
    String serviceName = theService.getServiceData().m_name;

    // Binder values are used only when all three are non-empty; otherwise all three are derived
    // from the service name.
    if (null == objectType || 0 >= objectType.length() ||
        null == action || 0 >= action.length() ||
        null == actionClass || 0 >= actionClass.length() )
    {
      objectType = getObjectType(serviceName);
      action = getAction(serviceName);
      // Only edit variants fold into the wwEdit class. For example, FREEZE_FOLDER gives action
      // wwEditFreeze with class wwEdit, and "Unknown" gives class "Unknown". The class picks the
      // matrix column, while the action is what gets logged.
      actionClass = action.substring(0,6);
      if (!actionClass.equals("wwEdit"))
      {
        actionClass = action;
      }
    }

    // determine source (Internal, other instance, or external source)
    String sourceName = theBinder.getAllowMissing("dSource");
    // An empty or missing dSource is logged as the internal source.
    if (null == sourceName || sourceName.length() == 0)
    {
      sourceName = m_internalName;
     }

    boolean changedObjectType = false; // Have we changed the object type?
    // Content items are checked against the wwRmaRecord row of the matrix, and they are logged
    // again as wwRmaContent after the lookup.
    if ("wwRmaContent".equals(objectType))
    {
      objectType = "wwRmaRecord";
      changedObjectType = true;
    }

    Integer integerRow = (Integer) m_tblObjectIndex.get(objectType);
    Integer integerField = (Integer) m_tblActionIndex.get(actionClass);



    boolean doAudit = true;

    // A type or class missing from the index tables, such as wwRmaRootSeries or wwEditMove, is
    // always audited; only an explicit "0" in the matrix turns logging off.
    if (null != integerRow && null != integerField)
    {
      int rowNum = integerRow.intValue();
      // The column is the action position plus one, because column 0 holds dObject.
      int fieldNum = integerField.intValue()+1;

      m_auditResultSet.setCurrentRow(rowNum);
      String enableValue  = m_auditResultSet.getStringValue(fieldNum);

      if (enableValue.equals("0"))
      {
        doAudit = false;
      }
    }
    if (changedObjectType)
    {
      objectType = "wwRmaContent";
    }

    // The ID is created even when the event row is skipped, because the metadata rows below reuse
    // it to link to the event.
    String dAuditTrailID = StringUtils.createGUIDEx(30, 0, null);

    String details = auditDetails;
    String comments = auditComments;
    if (doAudit)
    {
      // Values longer than MemoFieldSize are cut to fit it exactly: with 255, a 300-character
      // detail keeps 251 characters plus " ...", for 255 in total.
      int memoSize = SharedObjects.getEnvironmentInt("MemoFieldSize", 255);

      if (null != details && details.length() > memoSize)
      {
        details = auditDetails.substring(0, memoSize-4) + " ...";
      }

      if (null != comments && comments.length() > memoSize)
      {
        comments = auditComments.substring(0, memoSize-4) + " ...";
      }

      // Now log the event
      traceEventEx(ws, dAuditTrailID, logDate, user, isSuccess, action, objectType, sourceName,
        objectID, objectName, details, comments);
    }

    // log the metadata changes, if enabled
    if (    theService.isConditionVarTrue("IsClassifiedChange")
        || (m_isAuditMetadata && isSuccess))
    {
      // Callers can set SkipAuditMetadata to log only the event row.
      if (StringUtils.convertToBool(theBinder.getLocal("SkipAuditMetadata"), false))
      {
        return;
      }

      // Only edit-class actions get field-level rows. They are checked against the separate
      // wwEditMetadata column, using the same content-to-record mapping as above.
      if (actionClass.equals("wwEdit"))
      {
        actionClass = "wwEditMetadata";

        changedObjectType = false; // Have we changed the object type?
        if ("wwRmaContent".equals(objectType))
        {
          objectType = "wwRmaRecord";
          changedObjectType = true;
        }

        integerRow = (Integer) m_tblObjectIndex.get(objectType);
        integerField = (Integer) m_tblActionIndex.get(actionClass);

        doAudit = true;

        if (null != integerRow && null != integerField)
        {
          int rowNum = integerRow.intValue();
          int fieldNum = integerField.intValue()+1;

          m_auditResultSet.setCurrentRow(rowNum);
          String enableValue  = m_auditResultSet.getStringValue(fieldNum);

          if (enableValue.equals("0"))
          {
            doAudit = false;
          }
        }
        if (changedObjectType)
        {
          objectType = "wwRmaContent";
        }
        if (!doAudit)
        {
          return;
        }

        // OK, we should audit the metadata.
        // The old metadata is preserved in the binder under the result set
        // names listed (comma separated) in "auditResultSet".
        String oldResultSetName = theBinder.getAllowMissing("auditResultSet");

        // The list reaches plugins through the service's cached object resultSetList and is read
        // back after the filter, so a plugin can change or clear it.
        theService.setCachedObject("resultSetList", oldResultSetName);

        // execute the preTraceEventAuditResultSet filter so that plugins
        // can adjust the list of result sets to audit.

        PluginFilters.filter("preTraceEventAuditResultSet", ws, theBinder, theService);

        oldResultSetName = (String) theService.getCachedObject("resultSetList");
        boolean isClassifiedChange = theService.isConditionVarTrue("IsClassifiedChange");

        if (null != oldResultSetName && oldResultSetName.length() >= 0)
        {
          // Each comma-separated name is audited in turn against the current binder values.
          Vector oldResultSetNames = StringUtils.parseArrayEx(oldResultSetName, ',', '^', true);
          for (int k=0; k<oldResultSetNames.size(); k++)
          {
            String curOldResultSetName = (String)oldResultSetNames.get(k);
            auditResultSet(curOldResultSetName, action, dAuditTrailID, logDate, user,
                  objectType, objectID, details, comments, isClassifiedChange, theBinder, ws);
          }
        }
      }
    }
  }

  /*
   * auditResultSet logs the RMA metadata changes into the audit trail metadata table
   */
  public static void auditResultSet(String oldResultSetName, String action, String dAuditTrailID,
    Date logDate, String user, String objectType, String objectID,
    String details, String comments, boolean isClassifiedChange, DataBinder theBinder, Workspace ws)
    throws DataException, ServiceException
  {
    ResultSet oldResultSet = null;

    try
    {
      // The old set is taken out of the binder while fields are compared and is added back in the
      // finally block, even when a write throws. A missing set, or one with no current row, writes
      // nothing.
      oldResultSet = theBinder.getResultSet(oldResultSetName);
      theBinder.removeResultSet(oldResultSetName);

      if (null != oldResultSet && oldResultSet.isRowPresent())
      {
        int count = oldResultSet.getNumFields();
        FieldInfo fieldInfo = new FieldInfo();
        for (int i=0; i<count; i++)
        {
          String fieldName = oldResultSet.getFieldName(i);
          fieldInfo = new FieldInfo();
          oldResultSet.getFieldInfo(fieldName, fieldInfo);
          String dIsDate, oldFieldValue, newFieldValue;
          // Fields of type 5 are compared as ODBC-formatted dates and flagged with dIsDate 1; a
          // new value that cannot be parsed as a date is compared as raw text.
          if (fieldInfo.m_type == 5)
          {
            dIsDate = "1";
            oldFieldValue = LocaleUtils.formatODBC(oldResultSet.getDateValue(i));
            try
            {
              newFieldValue = LocaleUtils.formatODBC(theBinder.parseDate(fieldName,
                theBinder.getAllowMissing(fieldName)));
            }
            catch (Exception e)
            {
              // the new value could not be handled as a date, use it as is
              newFieldValue = theBinder.getAllowMissing(fieldName);
            }
          }
          else
          {
            dIsDate = "0";
            oldFieldValue = oldResultSet.getStringValue(i);
            newFieldValue = theBinder.getAllowMissing(fieldName);
          }

          // Avoid any potential null issues
          if (null == newFieldValue)
          {
            newFieldValue = "";
          }
          if (null == oldFieldValue)
          {
            oldFieldValue = "";
          }

          // Make sure zeros and empty string compare correctly
          if (fieldInfo.m_type == 3)
          {
            // For type 3 fields an empty value becomes "0", so a cleared field and a zero do not
            // count as a change.
            if (oldFieldValue.length() == 0)
            {
              oldFieldValue = "0";
            }

            if (newFieldValue.length() == 0)
            {
              newFieldValue = "0";
            }
          }

          // derived attributes are not audited
          if (    fieldName.equals("xDerivedIsFrozen")
               || fieldName.equals("xDerivedIsVital")
               || fieldName.equals("xDerivedCategoryID"))
          {
            // The three derived fields are never written.
            continue;
          }

          // If EditFreeze, then make sure we record the xIsFrozen
          // before and after, even if unchanged (so we can pick up
          // the specific EditFreeze actions, as opposed to
          // simple edits)
           boolean forceMetaTrace = action.equalsIgnoreCase("wwEditFreeze") &&
            fieldName.equals("xIsFrozen") && newFieldValue.equals("1");

          // Only add a metadata change audit record when there is
          // a change on important fields
          if (  (null== oldFieldValue && null!= newFieldValue) ||
            (null!= oldFieldValue && null== newFieldValue) ||
            (!newFieldValue.equals(oldFieldValue)) || forceMetaTrace)
          {
            // truncate long values
            int fieldValueLength = 100;

            // Values over 100 characters keep 96 characters plus " ...", for 100 in total. This
            // happens after the comparison, so cutting a value cannot hide or create a change.
            if (null != oldFieldValue && oldFieldValue.length() > fieldValueLength)
            {
              oldFieldValue = oldFieldValue.substring(0, fieldValueLength-4) + " ...";
            }

            if (null!= newFieldValue && newFieldValue.length() > fieldValueLength)
            {
              newFieldValue = newFieldValue.substring(0, fieldValueLength-4) + " ...";
            }

            // Each changed field gets its own row sharing dAuditTrailID with the event row;
            // traceMetadata still drops excluded names.
            traceMetadata(ws, dAuditTrailID, logDate, user, objectType, objectID, fieldName,
              dIsDate, oldFieldValue, newFieldValue, details, comments, isClassifiedChange);
          }
        }
      }
    }
    finally
    {
      if (null != oldResultSet)
      {
        theBinder.addResultSet(oldResultSetName, oldResultSet);
      }
    }
  }


  /*
   * getAction:
   */
  public static String getAction(String serviceName)
  {
    // These are prefix tests (indexOf == 0) in a fixed order, so CHECKIN_NEW_ITEM gives wwCreate
    // before the CHECKIN edit test is reached. GET_UPDATE has its own test because it does not
    // start with UPDATE.
    if (0 != serviceName.indexOf("CREATE") &&
        0 != serviceName.indexOf("CHECKIN_NEW"))
    {
      if (0 != serviceName.indexOf("EDIT") &&
          0 != serviceName.indexOf("CHECKIN") &&
          0 != serviceName.indexOf("UPDATE") &&
          0 != serviceName.indexOf("GET_UPDATE") &&
          0 != serviceName.indexOf("HIDE") &&
          0 != serviceName.indexOf("UNHIDE") &&
          0 != serviceName.indexOf("FREEZE") &&
          0 != serviceName.indexOf("UNFREEZE") &&
          0 != serviceName.indexOf("CLOSE") &&
          0 != serviceName.indexOf("UNCLOSE") &&
          0 != serviceName.indexOf("CLEAR") &&
          0 != serviceName.indexOf("MOVE"))
      {
        // DELETE_RECURSIVE_FOLDER gives wwRmaDeleteRecursive and DELETE_FOLDER gives wwDelete;
        // RECURSIVE may appear anywhere in the name.
        if (0 != serviceName.indexOf("DELETE"))
        {
          if (0 != serviceName.indexOf("INFO") &&
            0 != serviceName.indexOf("DOC_INFO"))
          {
            if (0 != serviceName.indexOf("BROWSE"))
            {
              if (0 != serviceName.indexOf("SEARCH"))
              {
                // ADMIN services count as edits. A name matching no prefix returns "Unknown",
                // which the class lookup in traceEvent does not find, so the event is still
                // audited.
                if (0 != serviceName.indexOf("ADMIN"))
                {
                  return "Unknown";
                }
                return "wwEdit";
              }
              return "wwSearch";
            }
            return "wwBrowse";
          }
          return "wwRetrieve";
        }
        if (-1 == serviceName.indexOf("RECURSIVE"))
        {
          return "wwDelete";
        }
        return "wwRmaDeleteRecursive";
      }
      // Edit sub-actions are found anywhere in the name. Each UN form is tested before the shorter
      // word it contains; otherwise UNFREEZE_FOLDER would match FREEZE.
      if (-1 != serviceName.indexOf("MOVE"))
      {
        return "wwEditMove";
      }
      if (-1 != serviceName.indexOf("UNCLOSE"))
      {
        return "wwEditUnclose";
      }
      if (-1 != serviceName.indexOf("CLOSE"))
      {
        return "wwEditClose";
      }
      if (-1 != serviceName.indexOf("UNFREEZE"))
      {
        return "wwEditUnfreeze";
      }
      if (-1 != serviceName.indexOf("FREEZE"))
      {
        return "wwEditFreeze";
      }
      if (-1 != serviceName.indexOf("UNHIDE"))
      {
        return "wwEditUnhide";
      }
      if (-1 != serviceName.indexOf("HIDE"))
      {
        return "wwEditHide";
      }
      return "wwEdit";
    }
    return "wwCreate";
  }

  /*
   * getObjectType:
   */
  public static String getObjectType(String serviceName)
  {
    // These tests need the word after position 0 (indexOf > 0), so a name that begins with it does
    // not match here. SERIES_ROOT is tested before SERIES because any name containing the first
    // also contains the second; EDIT_SERIES_ROOT gives wwRmaRootSeries.
    if (serviceName.indexOf("SERIES_ROOT") > 0)
    {
      return "wwRmaRootSeries";
    }

    if (serviceName.indexOf("SERIES") > 0)
    {
      return "wwRmaSeries";
    }

    if (serviceName.indexOf("CATEGORY") > 0)
    {
      return "wwRmaCategory";
    }

    if (serviceName.indexOf("FOLDER") > 0)
    {
      return "wwRmaFolder";
    }

    if (serviceName.indexOf("PERIOD") > 0)
    {
      return "wwRmaPeriod";
    }

    if (serviceName.indexOf("TRIGGER") > 0)
    {
      return "wwRmaTrigger";
    }

    if (serviceName.indexOf("SUPPLEMENTAL_MARKING") > 0)
    {
      return "wwRmaSupplementalMarking";
    }

    if (serviceName.indexOf("DISPOSITION") > 0)
    {
      return "wwRmaDisposition";
    }

    // Only ADMIN-prefixed names can map to the audit-settings or configuration types; any name
    // left unmatched defaults to wwRmaRecord.
    if (serviceName.indexOf("ADMIN") == 0)
    {
      if (serviceName.indexOf("AUDIT") > 0)
      {
        return "wwRmaAuditSettings";
      }
      if (serviceName.indexOf("CONFIG") > 0)
      {
        return "wwRmaConfiguration";
      }
    }

    if (serviceName.indexOf("FREEZE") > 0)
    {
      return "wwRmaFreeze";
    }

      return "wwRmaRecord";
    }

  /**
   * Writes an audit trail record by executing the "IrecordsAuditTrail" query with the
   * given values.
   *
   * @param ws Workspace
   * @param dAuditTrailID
   * @param logDate
   * @param user
   * @param isSuccess
   * @param action
   * @param objectType
   * @param source
   * @param objectID
   * @param objectName
   * @param details
   * @param comments
   * @throws DataException
   */
  public static void traceEventEx(Workspace ws, String dAuditTrailID,
      Date logDate, String user, boolean isSuccess, String action,
      String objectType, String source, String objectID, String objectName,
      String details, String comments)
      throws DataException
    {
      // Null values become empty strings, except source, which falls back to m_internalName.
      DataBinder parameters = new DataBinder();
    parameters.putLocal("dAuditTrailID", dAuditTrailID);
    // The date is stored as ODBC-formatted text.
    parameters.putLocal("dLogDate", LocaleUtils.formatODBC(logDate));
    parameters.putLocal("dUser", (null != user) ? user : "");
    parameters.putLocal("dIsSuccess", (isSuccess ? "1" : "0"));
    parameters.putLocal("dAction", (null != action) ? action : "");
    parameters.putLocal("dObjectType", (null != objectType) ? objectType : "");
    parameters.putLocal("dSource", (null != source) ? source : m_internalName);
    parameters.putLocal("dObjectID", (null != objectID) ? objectID : "");
    parameters.putLocal("dObjectName", (null != objectName) ? objectName : "");
    parameters.putLocal("dDetails", (null != details) ? details : "");
    parameters.putLocal("dComments", (null != comments) ? comments : "");
      ws.execute("IrecordsAuditTrail", parameters);
    }

  /**
   * Writes a metadata change record by executing the "IrecordsAuditMetadata" query.
   * Fields that are excluded from auditing are skipped.
   */
  public static void traceMetadata(Workspace ws, String dAuditTrailID,
      Date logDate, String user, String objectType, String objectID,
      String fieldName, String dIsDate, String oldFieldValue,
      String newFieldValue, String details, String comments,
      boolean isClassifiedChange)
      throws DataException
    {
    // ignore metadata fields that have been identified as excluded fields to audit
    if (m_tblExcludedFields.containsKey(fieldName))
    {
      // Excluded names are dropped before any parameters are built; this needs m_tblExcludedFields
      // from init.
      return;
    }

      DataBinder parameters = new DataBinder();
    parameters.putLocal("dAuditTrailID", dAuditTrailID);
    parameters.putLocal("dLogDate", LocaleUtils.formatODBC(logDate));
    parameters.putLocal("dUser", (null != user) ? user : "");
    parameters.putLocal("dObjectType", (null != objectType) ? objectType : "");
    parameters.putLocal("dObjectID", (null != objectID) ? objectID : "");
    parameters.putLocal("dMetaDataField", (null != fieldName) ? fieldName : "");
    parameters.putLocal("dIsDate", (null != dIsDate) ? dIsDate : "0");
    parameters.putLocal("dOldValue", (null != oldFieldValue) ? oldFieldValue : "");
    parameters.putLocal("dNewValue", (null != newFieldValue) ? newFieldValue : "");
    parameters.putLocal("dDetails", (null != details) ? details : "");
    parameters.putLocal("dComments", (null != comments) ? comments : "");
    parameters.putLocal("dIsClassifiedChange", (isClassifiedChange ? "1" : "0"));
    try
    {
      // Exceptions from this insert are caught here, so a failed metadata row never reaches the
      // caller.
      ws.execute("IrecordsAuditMetadata", parameters);
    }
    catch (Exception ignore)
    {
      // failures to record a metadata change are ignored
    }
  }

  /*
   * getAuditDetailString:
   */
  public static String getAuditDetailString(String fieldName, String oldValue, String newValue)
  {
    // For example ("wwDelete:wwRmaFolder", "1", "0") gives "wwDelete:wwRmaFolder(1->0);" followed
    // by a newline.
    return fieldName + "(" + oldValue + "->" + newValue+");\n";
  }

 /*
  * Whenever a RMA metadata field gets added/deleted/updated, write the corresponding information in the
  * audittrail.
  * This method is used to audit the added fields, Deleted fields and Changes in the individual fields.
  */
  public static void auditCustomMetaFieldChanges(String tablename, Vector addFields,
      Vector delFields, ResultSet newMetaDef, ResultSet oldMetaDef, Service s)
      throws ServiceException, DataException
  {
    DataBinder binder = new DataBinder();
    Workspace ws = s.getWorkspace();
    String fieldID = "";

    // For each field, do an audit event, binder for the fields will be constructed here.
    String auditObjectType = "";
    // An unrecognised table name leaves auditObjectType empty, and traceEvent then derives type
    // and action from the service name instead.
    if (tablename.equals("CatMeta"))
    {
      auditObjectType = "wwRmaCustomCategoryMetadata";
    }
    else if (tablename.equals("FoldersMeta"))
    {
      auditObjectType = "wwRmaCustomFolderMetadata";
    }
    else if (tablename.equals("ExtItems"))
    {
      auditObjectType = "wwRmaCustomPhysicalMetadata";
    }
    // The same binder is reused for every event; only the audit keys are reset before each group,
    // so locals set earlier stay in place.
    binder.putLocal("auditObjectType", auditObjectType);
    binder.putLocal("auditAction", "wwCreate");
    binder.putLocal("auditActionClass", "wwCreate");
    int i;
    // addFields holds FieldInfo entries and delFields holds plain names; each added or deleted
    // field is logged with its name as both ID and display name.
    for (i=0; i < addFields.size(); i++)
    {
      FieldInfo fi = (FieldInfo)addFields.elementAt(i);
      fieldID = fi.m_name;
      traceEventSuccess(ws, s, binder, fieldID, fieldID, "", "");
    }

    // also do audit event for the fields deleted.
    binder.putLocal("auditAction", "wwDelete");
    binder.putLocal("auditActionClass", "wwDelete");
    for (i=0; i < delFields.size(); i++)
    {
      fieldID = (String)delFields.elementAt(i);
      traceEventSuccess(ws, s, binder, fieldID, fieldID, "", "");
    }

    // And also do an audit event for individual fields indicating the changes exist.
    auditIndividualCustomMetaFieldChanges(newMetaDef, oldMetaDef, binder, ws, s);
 }

  /*
   * auditIndividualCustomMetaFieldChanges:
   */
  protected static void auditIndividualCustomMetaFieldChanges(ResultSet newMetaDef, ResultSet oldMetaDef,
      DataBinder binder, Workspace ws, Service s)
    throws DataException, ServiceException
  {
    // Walks each row of the new definition and looks for the old row with the same dName; fields
    // with no old row are skipped here, since the additions above already cover them.
    newMetaDef.first();
    while (newMetaDef.isRowPresent())
    {
      boolean hasChanged = false;
      int numFields = newMetaDef.getNumFields();

      String lookupKey = newMetaDef.getStringValueByName("dName");
      DataResultSet drset = new DataResultSet();
      drset.copySimpleFiltered(oldMetaDef, "dName", lookupKey);

      if (null != drset && drset.isRowPresent())
      {
        // now iterate through the fields, and see if there are any changes in a resultset
        for (int i=0; i < numFields; i++)
        {
          String fieldName = newMetaDef.getFieldName(i);
          String newValue = newMetaDef.getStringValue(i);

          String oldValue = ResultSetUtils.getValue(drset, fieldName);

          // One differing column is enough to mark the field as changed.
          if (!newValue.equals(oldValue))
          {
            hasChanged = true;
          }
        }

        if (hasChanged)
        {
          DataResultSet drset2 = new DataResultSet();
          drset2.copySimpleFiltered(newMetaDef, "dName", lookupKey);
          for (int j=0; j < drset2.getNumFields(); j++)
          {
            // The new row's values become binder locals, so auditResultSet can compare them with
            // the old row registered as META_FIELD_INFO_OLD.
            binder.putLocal(drset2.getFieldName(j), drset2.getStringValue(j));
          }
          // call the function to trace this event
          binder.putLocal("auditAction", "wwEdit");
          binder.putLocal("auditActionClass", "wwEdit");
          binder.putLocal("auditResultSet", "META_FIELD_INFO_OLD");
          binder.addResultSet("META_FIELD_INFO_OLD", drset);
          traceEventSuccess(ws, s, binder, lookupKey, lookupKey, "", "");
        }
      }
      newMetaDef.next();
    }
  }

  /*
   * auditDispositionLocationChange:
   */
  public static void auditDispositionLocationChange(String auditObjectType, String dID, String dDocName,
    String newLocation, String newLocation2, DataResultSet drsetOldLocation, Service s)
    throws ServiceException, DataException
  {
    DataBinder binder = new DataBinder();
    Workspace ws = s.getWorkspace();
    // Records keep the location in x-prefixed fields and other objects in d-prefixed ones; these
    // names must match the columns of drsetOldLocation so auditResultSet can pair old and new
    // values.
    if ("wwRmaRecord".equals(auditObjectType))
    {
      binder.putLocal("xIsExternal", "1");
      binder.putLocal("xExternalLocation", newLocation);
      binder.putLocal("xExternalLocation2", newLocation2);
    }
    else
    {
      binder.putLocal("dIsExternal", "1");
      binder.putLocal("dExternalLocation", newLocation);
      binder.putLocal("dExternalLocation2", newLocation2);
    }
    binder.putLocal("auditAction", "wwEdit");
    binder.putLocal("auditActionClass", "wwEdit");
    binder.putLocal("auditObjectType", auditObjectType);
    binder.putLocal("auditResultSet", "LOC_INFO");
    binder.addResultSet("LOC_INFO", drsetOldLocation);

    // Goes through traceEventSuccess, so field-level location rows are written only when metadata
    // auditing or IsClassifiedChange is on and the wwEditMetadata check allows it.
    traceEventSuccess(ws, s, binder, dID, dDocName, "", "");
  }

  /*
   * idcVersionInfo:
   */
  public static Object idcVersionInfo(Object arg)
  {
    // Returns a fixed release-description string and ignores arg.
    return "releaseInfo=7.3.5.185,relengDate=2013-07-11 17:07:21Z,releaseRevision=$Rev: 106801 $";
  }
}
