package norrano;
import commonutils.util.CUCommonUtils;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.MutableResultSet;
import zendatra.data.PropParameters;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.server.Service;
import zendatra.server.ServiceHandler;
import zendatra.server.UserStorageUtils;
import zendatra.server.alert.AlertUtils;
import zendatra.shared.AliasData;
import zendatra.shared.PluginFilters;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserAttribInfo;
import zendatra.shared.UserData;
import java.util.ArrayList;
import java.util.Properties;
import java.util.Vector;

public class NorraNoHandler extends ServiceHandler 
{

  // records management specific config for filtering
  static boolean m_useCollaborationSecurity = SharedObjects.getEnvValueAsBoolean("NorraNoUseCollaborationSecurity", false);
  static boolean m_isAccessSensitiveUI = SharedObjects.getEnvValueAsBoolean("NorraNoAccessSensitiveUI", false);
  static boolean m_isListNoReadAccess = SharedObjects.getEnvValueAsBoolean("NorraNoListNoReadAccess", false);
  static boolean m_isACLAccessSensitiveUI = SharedObjects.getEnvValueAsBoolean("NorraNoACLAccessSensitiveUI", false);
  static boolean m_useContentServerSecurity = SharedObjects.getEnvValueAsBoolean("NorraNoUseContentServerSecurity", true);
  static boolean m_useAccounts = SharedObjects.getEnvValueAsBoolean("UseAccounts", false);
  static boolean m_useSupplementalMarkings = SharedObjects.getEnvValueAsBoolean("NorraNoUseSupplementalMarkings", false);
  static boolean m_useCustomSupplementalMarkings = SharedObjects.getEnvValueAsBoolean("NorraNoUseCustomSupplementalMarkings", false);
  static boolean m_isMatchAllSupplementalMarkings = SharedObjects.getEnvValueAsBoolean("NorraNoMatchAllSupplementalMarkings", false);
  static boolean m_useClassifiedMarkings = SharedObjects.getEnvValueAsBoolean("NorraNoUseClassifiedMarkings", false);
  public static String m_classifiedMarkingOrder = ", " + SharedObjects.getEnvironmentValue("NorraNoClassifiedMarkingOrder") + ",";
  static boolean m_isDenyAuthorFreePass = SharedObjects.getEnvValueAsBoolean("NorraNoDenyAuthorFreePassOnRMSecurity", false);
  public static boolean m_isRmaEnableCustomScriptEvaluation = SharedObjects.getEnvValueAsBoolean("RmaEnableCustomScriptEvaluation", false);

  protected RmaAccessSecurityHandler m_rmaSecurityHandler = null;
  protected RmaCommonHandler m_rmaCommonHandler = null;

  /**
   * Adds the dDispositionList field to each row of the Catefories result set.
   * The dDispositionList is a list of all dispositions assigned to the
   * category.
   */
  public void addDispositionListToExportCategories(DataBinder exportBinder, DataResultSet catSet, String rsetName)
    throws DataException
  {
    if(catSet == null)
      return;
    FieldInfo fi = new FieldInfo();
    fi.m_name = "dDispositionList";
    fi.m_type = 6;
    ArrayList<FieldInfo> fieldList = new ArrayList<FieldInfo>();
    fieldList.add(fi);
    catSet.mergeFieldsWithFlags(fieldList, 0);
    if(catSet.getNumRows() == 0)
    {
      // No categories; just add the result set back to the binder
      exportBinder.addResultSet(rsetName, catSet);
      return;
    }
    int dispListIndex = ResultSetUtils.getIndexMustExist(catSet,
        "dDispositionList");
    int systemCatRow = -1;

    Properties queryProps = new Properties();
    PropParameters queryArgs = new PropParameters(queryProps);
    String dispositionFieldsStr = null;
    for(catSet.first(); catSet.isRowPresent(); catSet.next())
    {
      String categoryID = ResultSetUtils.getValue(catSet, "dCategoryID");
      if(categoryID.equalsIgnoreCase("system"))
      {
        // Skip system category, it is removed from the export
        systemCatRow = catSet.getCurrentRow();
        continue;
      }
      queryProps.put("dCategoryID", categoryID);
      ResultSet dispSet = m_workspace.createResultSet(
          "QcatFoldersDispositionsNoDerived", queryArgs);
      int numFields = dispSet.getNumFields();
      if(dispositionFieldsStr == null)
      {
        // First, build the field list of the disposition result set.
        // It is taken from the first result set and prepended to the
        // disposition list of every category that will be exported.

        // The field list starts with a count of fields so that the
        // dispositions can be re-parsed properly during import; the
        // entries are separated by newlines.
        dispositionFieldsStr = "" + numFields;
        for(int i = 0; i < numFields; i++)
        {
          String fieldName = dispSet.getFieldName(i);
          dispositionFieldsStr = dispositionFieldsStr + "\n" + fieldName;
        }
      }
      String dispositionValuesStr = dispositionFieldsStr;

      // Find the indexes of the fields that need to be
      // manually transposed.
      int actionIndex = dispSet.getFieldInfoIndex("dDispAction");
      int paramsIndex = dispSet.getFieldInfoIndex("dParameters");

      // Now add the actual values of the fields for each
      // disposition assigned to the category.
      for(dispSet.first(); dispSet.isRowPresent(); dispSet.next())
      {
        for(int i = 0; i < numFields; i++)
        {
          String fieldValue = dispSet.getStringValue(i);
          if(i == actionIndex)
          {
            // Re-transpose the disposition action and check for
            // a multi-disposition parent
            fieldValue = m_rmaCommonHandler.checkForMultiDispositionParentName(fieldValue); 
          }
          else if(i == paramsIndex)
          {
            if(fieldValue != null && fieldValue.length() > 0)
            {
              // Change all instances of #managed# to #prompt#
              fieldValue = fieldValue.replace("#managed#", "#prompt#");
            }
          }
          dispositionValuesStr = dispositionValuesStr + "\n" + fieldValue;
        } // end for each field
      } // end for each disposition
      catSet.setCurrentValue(dispListIndex, dispositionValuesStr);
    } // for each category
    if(systemCatRow >= 0)
    {
      catSet.deleteRow(systemCatRow);
    }
    exportBinder.addResultSet(rsetName, catSet);
  }

  /**
   * Filters the export folder result set named by the first action parameter
   * by the access privileges of the user.
   */
  public void checkRmaExportFolderAdditionalRules() throws ServiceException, DataException
  {
    if(m_currentAction.getNumParams() <= 0)
    {
      return;
    }

    String rsetName = m_currentAction.getParamAt(0);
    MutableResultSet mrset = (MutableResultSet) m_binder.getResultSet(rsetName);

    m_rmaSecurityHandler.rmaGetAccessPrivilegesOnChildEntriesEx(mrset, false, true, false);
  }

  /**
   * Filters out exrtaneous rows that are not able to be exported from
   * the trigger result set named by the first action parameter.
   */
  public void checkRmaExportTriggerAdditionalRules() throws ServiceException, DataException
  {
    if(m_currentAction.getNumParams() <= 0)
    {
      return;
    }

    String rsetName = m_currentAction.getParamAt(0);
    MutableResultSet mrset = (MutableResultSet) m_binder.getResultSet(rsetName);

    m_rmaSecurityHandler.rmaGetAccessPrivilegesOnChildEntriesEx(mrset, false, true, false);
  }

  /**
   * Removes each trigger date row whose trigger cannot be exported, that is
   * whose recurring trigger is not accessible to the user.
   */
  public void checkRmaExportTriggerDatesAdditionalRules() throws ServiceException, DataException
  {
    if(m_currentAction.getNumParams() <= 0)
    {
      return;
    }

    String rsetName = m_currentAction.getParamAt(0);
    MutableResultSet drset = (MutableResultSet) m_binder.getResultSet(rsetName);

    for (drset.first(); drset.isRowPresent();)
    {
      DataBinder db = new DataBinder();
      String dTriggerName = drset.getStringValueByName("dTriggerName");
      db.putLocal("dTriggerName", dTriggerName);
      ResultSet rs = m_workspace.createResultSet("QrecurringTrigger", db);
      MutableResultSet mrset = new DataResultSet();
      mrset.copy(rs);
      m_rmaSecurityHandler.rmaGetAccessPrivilegesOnChildEntriesEx(mrset, false, true, false);
      if(mrset.getNumRows() == 0)
      {
        // Remove date only row since no parent available
        drset.deleteCurrentRow();
      }
      drset.next();
    }
  }

  /**
   * Filters out exrtaneous rows that are not able to be exported from
   * the freeze reason result set named by the first action parameter.
   */
  public void checkRmaExportFreezeReasonAdditionalRules() throws ServiceException, DataException
  {
    if(m_currentAction.getNumParams() <= 0)
    {
      return;
    }

    String rsetName = m_currentAction.getParamAt(0);
    MutableResultSet mrset = (MutableResultSet) m_binder.getResultSet(rsetName);
    m_rmaSecurityHandler.rmaGetAccessPrivilegesOnChildEntriesEx(mrset, false, true, false);
  }

  /**
   * For the Security Report.  Gets all users and their roles.  The QallUsers and
   * QallUsersRoles queries are run, then the users that have no roles in the
   * QallUsersRoles result are looked up with loadUserData to get their role
   * information, which is added to the ReportData result set.
   */
  public void getUserRoles() throws DataException, ServiceException
  {
    Workspace ws = m_service.getWorkspace();
    ResultSet rset = ws.createResultSet("QallUsers", m_binder);
    DataResultSet usersRS = new DataResultSet();
    usersRS.copy(rset);

    rset = ws.createResultSet("QallUsersRoles", m_binder);
    DataResultSet usersRolesRS = new DataResultSet();
    usersRolesRS.copy(rset);

    int colIndex = usersRolesRS.getFieldInfoIndex("dUserName");
    for(usersRS.first(); usersRS.isRowPresent(); usersRS.next())
    {
      String user = ResultSetUtils.getValue(usersRS, "dName");
      if(usersRolesRS.findRow(colIndex, user) != null)
      {
        continue;
      }

      // Load the user with a scratch copy of the local data, then restore it
      Properties curBinderParams = m_binder.getLocalData();
      Properties newBinderParams = new Properties(curBinderParams);
      m_binder.setLocalData(newBinderParams);
      int flags = 16;
      UserData userData = null;
      try
      {
        userData = UserStorageUtils.loadUserData(user, m_binder, curBinderParams, ws, m_service, flags);
      }
      catch(DataException e)
      {
        throw new ServiceException("!csUnableToLoadUserInfo", e);
      }
      m_binder.setLocalData(curBinderParams);

      Vector attributes = userData.getAttributes("role");
      for(int i = 0; i < attributes.size(); i++)
      {
        UserAttribInfo role = (UserAttribInfo) attributes.elementAt(i);
        Vector row = usersRolesRS.createEmptyRow();
        row.setElementAt(user, 0);
        row.setElementAt(role.m_attribName, 1);
        usersRolesRS.addRow(row);
      }
    }

    // sort the rset
    ResultSetUtils.sortResultSet(usersRolesRS, new String[] { "dUserName" });
    m_binder.addResultSet("ReportData", usersRolesRS);
  }

  /*
   * For Custom Metadata, add Auxiliary metadata to the RS.
   */
  
  public void rmaMergeAuxiliaryData() throws DataException, ServiceException
  {
    String resultSetName = null;
    
    if (m_currentAction.getNumParams() > 0)
    {
      resultSetName = m_currentAction.getParamAt(0);
      m_binder.putLocal("AuxMetaMergeSourceRS", resultSetName);
    }
    try
    {
      PluginFilters.filter ("addAuxiliaryData", m_workspace, m_binder, m_service);
    }
    catch (Exception e)
    {
      Report.error("rma", "error merging aux meta", e);
    }
  }
  
  public static void filterReviewerList(Service service, DataBinder binder)
  {
	  try
		{
		  DataResultSet drset = (DataResultSet)binder.getResultSet("ReviewerList"); 
			
		  UserData userData = service.getUserData();
		  String userName = userData.m_name;
		  AliasData aliasData = (AliasData)SharedObjects.getTable ("Alias");
		  if(aliasData == null)
		  {
		      aliasData = new AliasData();
		  }
		  for (drset.first(); drset.isRowPresent();)
		  {
		      String value = drset.getStringValue(0);
		      if(aliasData.findRow(0, value) != null)
		      {
			      // Keep an alias reviewer only if the user belongs to it
			      boolean aliasFound = false;
			      String[][] aliasList = aliasData.getAliasesForUser (userName);
			      int numAlias = aliasList.length;
			      for (int i=0; i < numAlias; i++)
			      {
				      String alias = aliasList[i][0];
				      if (value.indexOf (alias) >= 0)
				      {
					      aliasFound = true;
				      }
			      }
			      if(!aliasFound)
			      {
    			      drset.deleteCurrentRow();
			      }
		      }
		      drset.next();
		  }
		  
	    binder.addResultSet("ReviewerList", drset);
	    
		}
		catch(DataException e)
		{
		}
  }
  
  /**
   * Filters the result set named by ResultSetToFilter by the access
   * privileges of the user.
   */
  public void rmaGenericSecurityFilterResults() throws DataException,
      ServiceException
  {
    String resultSetName = m_binder.getLocal("ResultSetToFilter");
    if(resultSetName != null && resultSetName.length() > 0)
    {
      boolean isForcePostFilter = StringUtils.convertToBool(
          m_binder.getLocal("isPostFilterSearchResults"), false);

      if(isForcePostFilter || shouldPostFilterRecordsSearchResults(m_service.getUserData()))
      {
        ResultSet rs = m_binder.getResultSet(resultSetName);
        if(rs != null)
        {
          DataResultSet destinationResultSet = (DataResultSet) rs;

          m_rmaSecurityHandler.rmaGetAccessPrivilegesOnChildEntriesEx(destinationResultSet, false, true, false);
        }
      }
    }
  }

  public void rmaReloadHandlerStaticVariables()
  {
    // records management specific config for filtering
    m_useCollaborationSecurity = SharedObjects.getEnvValueAsBoolean("NorraNoUseCollaborationSecurity", false);
    m_isAccessSensitiveUI = SharedObjects.getEnvValueAsBoolean("NorraNoAccessSensitiveUI", false);
    m_isListNoReadAccess = SharedObjects.getEnvValueAsBoolean("NorraNoListNoReadAccess", false);
    m_isACLAccessSensitiveUI = SharedObjects.getEnvValueAsBoolean("NorraNoACLAccessSensitiveUI", false);
    m_useContentServerSecurity = SharedObjects.getEnvValueAsBoolean("NorraNoUseContentServerSecurity", true);
    m_useAccounts = SharedObjects.getEnvValueAsBoolean("UseAccounts", false);
    m_useSupplementalMarkings = SharedObjects.getEnvValueAsBoolean("NorraNoUseSupplementalMarkings", false);
    m_useCustomSupplementalMarkings = SharedObjects.getEnvValueAsBoolean("NorraNoUseCustomSupplementalMarkings", false);
    m_isMatchAllSupplementalMarkings = SharedObjects.getEnvValueAsBoolean("NorraNoMatchAllSupplementalMarkings", false);
    m_useClassifiedMarkings = SharedObjects.getEnvValueAsBoolean("NorraNoUseClassifiedMarkings", false);
    m_classifiedMarkingOrder = ", " + SharedObjects.getEnvironmentValue("NorraNoClassifiedMarkingOrder") + ",";
    m_isDenyAuthorFreePass = SharedObjects.getEnvValueAsBoolean("NorraNoDenyAuthorFreePassOnRMSecurity", false);
    m_isRmaEnableCustomScriptEvaluation = SharedObjects.getEnvValueAsBoolean("RmaEnableCustomScriptEvaluation", false);
  }
  
  /* Removes the system categories listed in RmaSystemCategories from the
   * result set named by the first action parameter.
   */
  public void removeSystemCategories() throws DataException, ServiceException 
  {
    if(m_currentAction.getNumParams() == 0)
    {
      return;
    }
    String strResultSetName = m_currentAction.getParamAt(0);
    DataResultSet drset =  (DataResultSet)m_binder.getResultSet(strResultSetName);
    String systemCategoriesStr = SharedObjects.getEnvironmentValue("RmaSystemCategories");
    String [] systemCategories = systemCategoriesStr.split(",");
    if(drset != null & systemCategories != null & systemCategories.length > 0)
    {
      for (int i = 0; i < systemCategories.length; i++)
      {
        drset = CUCommonUtils.removeNavigationObjectFromResultSet(drset, "dCategoryID", systemCategories[i]);
      }
    }
  }
  
  public void addTriggerListToBinderForFiltering() throws DataException 
  {
    String strResultSetName = m_currentAction.getParamAt(0);
    String strResultSetNameToFilter = m_currentAction.getParamAt(1);
    DataResultSet drset =  SharedObjects.getTable(strResultSetName);
    m_binder.addResultSet(strResultSetNameToFilter, drset);
  }

  public static Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=7.3.5.185,relengDate=2013-07-11 17:07:21Z,releaseRevision=$Rev: 106801 $";
  }

	// the root series and the favorites series cannot be deleted
	public void rmaValidateCanDeleteSeries()throws DataException, ServiceException
	{
		String seriesID = m_binder.getLocal("dSeriesID");
		if(seriesID != null && (seriesID.equals("0") || seriesID.equals("MyFavorites")))
		{
			String msg = LocaleUtils.encodeMessage("csRmaCannotDeleteRootSeries", null, seriesID);
			m_service.createServiceException(null,msg);	
		}
	}
	
  /**
   * Raises an alert for records administrators when the
   * RmaRecordIconDisplay setting is changed.
   */
  public void rmaValidateAdminConfigChanges() throws DataException, ServiceException
  {
    String resultSetName = m_currentAction.getParamAt(0);
    DataResultSet oldMetadata = (DataResultSet)m_binder.getResultSet(resultSetName);

    String newValue = m_binder.get("RmaRecordIconDisplay");
    String oldValue = ResultSetUtils.getValue(oldMetadata, "RmaRecordIconDisplay");
    if(!newValue.equals(oldValue))
    {
      // create alert for admin users
      DataBinder db = new DataBinder();
      db.putLocal("alertId", "RmaRecordsDefinitionChanged");
      db.putLocal("alertMsg", "wwRmaRecordsDefinitionChanged");
      db.putLocal("alertUrl", "?IdcService=RMA_SET_IS_RECORD_FLAG");

      // roles
      DataResultSet drset = new DataResultSet(AlertUtils.TRIGGER_RSET_COLS);
      String [] trigger1 = { "rmaRights", "admin.rm"};
      drset.addRowWithList(StringUtils.convertToList(trigger1));

      // always delete and create
      if(AlertUtils.existsAlert("RmaRecordsDefinitionChanged", 1))
      {
        DataBinder alertBinder = new DataBinder();
        alertBinder.putLocal("alertId", "RmaRecordsDefinitionChanged");
        AlertUtils.deleteAlert(alertBinder);
      }

      // set alert
      AlertUtils.setAlert(db);
    }

  }
}
