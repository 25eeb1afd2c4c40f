package norrano;

import commonutils.cache.CacheHandler;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.search.SearchCache;
import zendatra.server.SearchLoader;
import zendatra.server.ServiceHandler;
import zendatra.shared.PluginFilters;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserData;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

public class NorraNoHandler extends ServiceHandler
{
	/**
	 * Each array holds the query name followed by the binder field that supplies its ID.
	 */
	public static String[] m_folderMetaQuery = {"QfolderMeta", "dFolderID"};
	public static String[] m_catMetaQuery = {"QcatMeta", "dCategoryID"};
	/**
	 * These flags are read once when the class loads. They change only when
	 * reloadSharedEnvironmentVariables runs.
	 */
	static boolean m_useCollaborationSecurity = SharedObjects.getEnvValueAsBoolean("NorraNoUseCollaborationSecurity",
			false);
	static boolean m_isAccessSensitiveUI = SharedObjects.getEnvValueAsBoolean("NorraNoAccessSensitiveUI",
			false);
	static boolean m_isListNoReadAccess = SharedObjects.getEnvValueAsBoolean("NorraNoListNoReadAccess", false);
	static Properties m_tblValuesScrambledInPostFilter = new Properties();
	static boolean m_isACLAccessSensitiveUI = SharedObjects.getEnvValueAsBoolean("NorraNoACLAccessSensitiveUI",
			false);
	static boolean m_useContentServerSecurity = SharedObjects.getEnvValueAsBoolean("NorraNoUseContentServerSecurity",
			true);
	static boolean m_useAccounts = SharedObjects.getEnvValueAsBoolean("UseAccounts", false);
	static boolean m_useSupplementalMarkings = SharedObjects.getEnvValueAsBoolean("NorraNoUseSupplementalMarkings",
			false);
	static boolean m_useCustomSupplementalMarkings = SharedObjects.getEnvValueAsBoolean("NorraNoUseCustomSupplementalMarkings",
			false);
	static boolean m_isMatchAllSupplementalMarkings = SharedObjects.getEnvValueAsBoolean("NorraNoMatchAllSupplementalMarkings",
			false);
	static boolean m_useClassifiedMarkings = SharedObjects.getEnvValueAsBoolean("NorraNoUseClassifiedMarkings",
			false);
	/**
	 * The value is padded with ", " in front and "," behind. reloadSharedEnvironmentVariables
	 * builds the same padded form and compares against it, so both places must pad identically. A
	 * missing value yields ", null,".
	 */
	public static String m_classifiedMarkingOrder = ", "
			+ SharedObjects.getEnvironmentValue("NorraNoClassifiedMarkingOrder") + ",";
	static boolean m_isDenyAuthorFreePass = SharedObjects.getEnvValueAsBoolean("NorraNoDenyAuthorFreePassOnRMSecurity",
			false);
	protected RmaCommonHandler m_rmaCommonHandler = null;

	/**
	 * Loads the RM environment variables described by the meta result set
	 * (second action parameter) into m_binder as a one-row ResultSet named by
	 * the first action parameter.
	 * <p/>
	 * Values are taken from the binder when fromBinder is true, otherwise from
	 * the shared environment. Dates are converted between the user's locale
	 * format and ODBC format, checkboxes are normalized to "1" or "0".
	 * When reading from the binder, the names of the changed values are put
	 * into the local value ChangedEnvironmentValues.
	 *
	 * @param fromBinder true to read the values from the binder
	 */
	public void loadRmaEnvironmentEx(boolean fromBinder)
			throws DataException, ServiceException {
		String strResultSet = m_currentAction.getParamAt(0);
		String strMetaResultSet = m_currentAction.getParamAt(1);

		String changedValues = "";

		DataResultSet metaResultSet = SharedObjects.getTable(strMetaResultSet);
		if (metaResultSet != null && metaResultSet.first()) {

			int count = metaResultSet.getNumRows();

			// Load meta data to Binder object
			String[] theFields = new String[count];
			// These values run in step with theFields, one per meta row, and become the single row
			// of the result set.
			Vector theValues = new Vector();

			String tempString = null;
			boolean logDetails = false;
			String oldString = null, newString = null;
			Date tempDate = null;
			String type = null;

			for (int i = 0; i < count; i++) {
				tempString = (String) (String) metaResultSet.getCurrentRowProps().get(
						"dName");
				type = (String) (String) metaResultSet.getCurrentRowProps().get(
						"dType");
				if (tempString == null || tempString.equals("")) {
					metaResultSet.next();
					continue;
				}

				theFields[i] = tempString;

				// Get data from SharedEnvTable
				if (fromBinder) {
					newString = m_binder.getActiveAllowMissing(tempString);
					oldString = SharedObjects.getEnvironmentValue(tempString);

					// A checkbox that was never saved falls back to its meta default, turned into
					// "1" or "0". Without this, submitting the unchanged default would be reported
					// as a change.
					if (oldString == null) {
						String defaultValue = ResultSetUtils.getValue(
								metaResultSet,"dDefaultValue");
						if (defaultValue != null && type!= null && type.trim().equalsIgnoreCase("checkbox")) {
							if (StringUtils.convertToBool(defaultValue, false)) {
								oldString = "1";
							} else {
								oldString = "0";
							}
						}
					}

					logDetails = true;
				} else {
					newString = SharedObjects.getEnvironmentValue(tempString);
				}

				if (newString != null) {
					// The conversion runs both ways. Binder input arrives in the user's locale
					// format and is stored as ODBC. Environment values are stored as ODBC and
					// localized for display.
					if (type != null && type.trim().equalsIgnoreCase("date")) {
						if (fromBinder) {
							tempDate = LocaleResources.parseDate(newString,
									m_service);
							newString = LocaleUtils.formatODBC(tempDate);
							theValues.addElement(newString);
						} else {
							tempDate = LocaleUtils.parseODBC(newString);
							newString = LocaleResources.localizeDate(tempDate,
									m_service);
							theValues.addElement(newString);
						}
					} else if (type != null
							&& type.trim().equalsIgnoreCase("checkbox")) {
						if (StringUtils.convertToBool(newString, false)) {
							newString = "1";
						} else {
							newString = "0";
						}
						theValues.addElement(newString);
					} else {
						theValues.addElement(newString);
					}
				} else {
					theValues.addElement("");
				}

				// determine logDetails
				if (newString == null) {
					if (oldString == null)
						logDetails = false;
					else
						logDetails = true;
				} else {
					// A checkbox stored as "true" and submitted as "1" is not a change, because
					// the values are compared as booleans rather than as text.
					if (newString.equals(oldString))
						logDetails = false;
					else if (type != null && type.trim().equalsIgnoreCase("checkbox")) {
						// checkboxes count as changed only when their boolean
						// values differ
						if (StringUtils.convertToBool(newString, false) == StringUtils
								.convertToBool(oldString, false))
							logDetails = false;
					} else {
						logDetails = true;
					}
				}

				if (logDetails && fromBinder) {
					// The names of changed values are wrapped in commas and simply appended, so
					// two changes give ",FiscalStartDay,,FiscalStartMonth,". Readers test
					// membership with contains() on this string.
					changedValues += "," + tempString + ",";
				}

				metaResultSet.next();
			}

			DataResultSet theResultset = new DataResultSet(theFields);
			theResultset.addRow(theValues);
			m_binder.addResultSet(strResultSet, theResultset);

			// changedValues is never null, so when reading from the binder the local is always
			// written. An empty string overwrites any earlier list.
			if (fromBinder && changedValues != null) {
				m_binder.putLocal("ChangedEnvironmentValues", changedValues);
			}
		}
	}

	/**
	 * This method is created to save RM environment variables to
	 * NorraNoEnvironment. STATIC RM environment variables will be
	 * stored in NorraNoEnvironment table
	 * <p/>
	 */
	public void saveRmaEnvironment()
			throws DataException, ServiceException
	{
		// This must run first. It builds the result set from the binder and computes
		// ChangedEnvironmentValues, which are both read below.
		loadRmaEnvironmentEx(true);

		String strResultSet = m_currentAction.getParamAt(0);
		String strMetaResultSet = m_currentAction.getParamAt(1);

		boolean runAutoDeclassify = false;
		int numParams = m_currentAction.getNumParams();



		if (numParams > 2)
		{
			// if the user does not have the required RM rights
			// return without saving
			String rights = m_currentAction.getParamAt(2);
			UserData userData = m_service.getUserData();

			// Without the rights named in the third parameter, nothing is saved. The result set
			// loaded above is still left in the binder.
			if(!RmaAccessSecurityHandler.hasRmaRightsEx(userData, rights))
			{
				return;
			}

			if (numParams > 3)
			{
				String runAutoDeclassifyStr = m_currentAction.getParamAt(3);
				// A fourth parameter only enables the declassify filter when it is the literal
				// "runAutoDeclassify", compared case-insensitively.
				if (runAutoDeclassifyStr.equalsIgnoreCase("runAutoDeclassify"))
				{
					runAutoDeclassify = true;
				}
			}
		}

		DataResultSet drset = (DataResultSet) m_binder.getResultSet(strResultSet);
		DataResultSet metaResultSet = SharedObjects.getTable(strMetaResultSet);

		// perform additional operations for specific changed values
		String changedValues = m_binder.getLocal("ChangedEnvironmentValues");

		if (changedValues != null && changedValues.length() > 0) {
			performAdditionalStepsForChangedValues(m_service.getWorkspace(), changedValues, drset);
			m_binder.putLocal("ChangedEnvironmentValues", "");
		}

		if (runAutoDeclassify && StringUtils.convertToBool(
				m_binder.getLocal("RunAutoComputeDeclassificationDate"), false)) {
			PluginFilters.filter("MaximumYearsBeforeDeclassifyChanged", m_workspace, m_binder, m_service);
		}

		// The one-shot RunAutoComputeDeclassificationDate flag is cleared in both the result set
		// and local data, so it is not written as set.
		if (drset != null)
		{
			int fieldIndex =
					drset.getFieldInfoIndex("RunAutoComputeDeclassificationDate");
			if (fieldIndex >= 0) {
				drset.setCurrentValue(fieldIndex, "0");
			}
		}

		m_binder.putLocal("RunAutoComputeDeclassificationDate", "0");

		//save drset to table
		NorraNoTables.writeEnvironmentTable(drset, strResultSet, m_service);

		// reload from table to sharedEnv.
		NorraNoTables.loadToSharedObjectsEnvironment(drset, metaResultSet);
		// The static flags are refreshed only after the table values are loaded into
		// SharedObjects, because they read from there.
		reloadSharedEnvironmentVariables(m_workspace);
		NorraNoAudit.init();
	}

	public void performAdditionalStepsForChangedValues(Workspace ws, String changedValues, DataResultSet environmentValuesRS)
	                                                   throws ServiceException, DataException {
		// Local data and result sets are snapshotted because the filters and doCode below may
		// change the binder. The snapshot is restored at the end of the normal path, but not if an
		// exception is thrown.
		Properties oldLocalData = (Properties) m_binder.getLocalData().clone();
		DataBinder oldBinder = new DataBinder();
		m_binder.cloneResultSets(oldBinder);

		// perform additional steps when the category disposition review flag is changed
		if (changedValues.contains("EnableCategoryDispositionsReview")) {

			String value =
			        environmentValuesRS
			                .getStringValueByName("EnableCategoryDispositionsReview");

			if (StringUtils.convertToBool(value, false)) {

				//turn off the ConfigureWorkflows setup status
				RmaSetupChecklistHandler.modifySetupStatus("ConfigureWorkflows",
				                                           false, m_binder, m_service);
			}
		}

		// If classified markings are being turned on, reset the metadata default values status
		// that is being tracked by Setup Checklist
		if (changedValues.contains("NorraNoUseClassifiedMarkings"))
		{
			String value =
			        environmentValuesRS
			                .getStringValueByName("NorraNoUseClassifiedMarkings");

			if (StringUtils.convertToBool(value, false)) {

				// Reset the metadata default values status
				m_service.doCode("rmfcResetMetadataDefaultsSetupStatus");
			}
		}

		// Enable/disable the excludeSearchOptions checkbox on search panels if the option
		// has changed.
		if (changedValues.contains("EnableReportExcludeSearchOptions")) 
		{
			String value = environmentValuesRS.getStringValueByName("EnableReportExcludeSearchOptions");
			m_binder.putLocal("EnableReportExcludeSearchOptions", value);
			PluginFilters.filter("EnableReportExcludeSearchOptionsChanged", m_workspace, m_binder, m_service);
		}
		

		// reset binders
		m_binder.setLocalData(oldLocalData);
		// This copies the saved result sets back into m_binder, undoing result set changes made by
		// the steps above.
		oldBinder.cloneResultSets(m_binder);

	}

	/**
	 * This method reloads any environment variables that are shared
	 * through the SharedObjects.
	 * @param ws
	 * @throws DataException
	 * @throws ServiceException
	 */
	public void reloadSharedEnvironmentVariables(Workspace ws) throws ServiceException,
	                                                          DataException {
		m_useCollaborationSecurity =
		        SharedObjects.getEnvValueAsBoolean("NorraNoUseCollaborationSecurity",
		                                           false);
		m_isAccessSensitiveUI =
		        SharedObjects.getEnvValueAsBoolean("NorraNoAccessSensitiveUI", false);
		m_isListNoReadAccess =
		        SharedObjects.getEnvValueAsBoolean("NorraNoListNoReadAccess", false);
		m_isACLAccessSensitiveUI =
		        SharedObjects.getEnvValueAsBoolean("NorraNoACLAccessSensitiveUI", false);
		m_useContentServerSecurity =
		        SharedObjects.getEnvValueAsBoolean("NorraNoUseContentServerSecurity",
		                                           true);
		m_useAccounts = SharedObjects.getEnvValueAsBoolean("UseAccounts", false);
		m_useSupplementalMarkings =
		        SharedObjects.getEnvValueAsBoolean("NorraNoUseSupplementalMarkings",
		                                           false);
		m_useCustomSupplementalMarkings =
		        SharedObjects.getEnvValueAsBoolean("NorraNoUseCustomSupplementalMarkings",
		                                           false);
		m_isMatchAllSupplementalMarkings =
		        SharedObjects.getEnvValueAsBoolean("NorraNoMatchAllSupplementalMarkings",
		                                           false);

		m_useClassifiedMarkings =
		        SharedObjects.getEnvValueAsBoolean("NorraNoUseClassifiedMarkings", false);

		String newClassifiedMarkingOrder =
		        ", "
		                + SharedObjects.getEnvironmentValue("NorraNoClassifiedMarkingOrder")
		                + ",";

		// the classified markings list is reloaded only when the classified
		// marking order changes
		if (m_classifiedMarkingOrder == null
		        || !newClassifiedMarkingOrder.equals(m_classifiedMarkingOrder)) {
			m_classifiedMarkingOrder = newClassifiedMarkingOrder;
			if (ws != null)
				NorraNoTables.loadClassifiedMarkingsList(ws);
		}

		m_isDenyAuthorFreePass =
		        SharedObjects.getEnvValueAsBoolean("NorraNoDenyAuthorFreePassOnRMSecurity",
		                                           false);

		String strScramble =
		        SharedObjects.getEnvironmentValue("NorraNoScrambleIfNoReadAccess");
		// The list is comma separated with '^' as the escape character. Each entry is stored with
		// itself as key and value, so lookups go by key.
		Vector vScramble = StringUtils.parseArrayEx(strScramble, ',', '^', true);
		int size = vScramble.size();
		for (int i = 0; i < size; i++) {
			String temp = (String) vScramble.elementAt(i);
			if (temp != null) {
				m_tblValuesScrambledInPostFilter.put(temp, temp);
			}
		}
	}

	public static boolean shouldPostFilterRecordsSearchResults(UserData userData)
	{
		boolean result = false;
		// Post-filtering applies only when at least one of these security features is on. It also
		// requires that it is not disabled globally and that the user holds neither exempting
		// right.
		result = (m_useCollaborationSecurity ||
				m_useCustomSupplementalMarkings ||
				m_useSupplementalMarkings ||
				m_useClassifiedMarkings );

		// checks if post-filter is disabled; it is enabled by default
		boolean filterEnabled = !SharedObjects.getEnvValueAsBoolean("NorraNoDisableSearchPostFilter", false);

		//check if the user should have post filtered search results
		boolean userFilterEnabled = true;
		try
		{
			userFilterEnabled = !RmaAccessSecurityHandler.hasRmaRightsEx(userData, "admin.noPostFilterSearch") &&
                    !RmaAccessSecurityHandler.hasRmaRightsEx(userData, "admin.noRmaSecurity");   // no need to postfilter
		}
		catch(Exception e)
		{
			// keep post-filtering if the rights cannot be checked
		}

		// if any of the above options is enabled and the user can be filtered on, then we'll postfilter
		return result && filterEnabled && userFilterEnabled;
	}

	public static boolean shouldCacheRecordsSearchResults()
	{
		boolean isNoCache = false;

		// Caching is turned off only by collaboration security. The marking options still allow
		// cached results.
		isNoCache = m_useCollaborationSecurity;

		return !isNoCache;
	}

	/**
	 * Validates the environment values against the meta definition named by the
	 * first action parameter, then checks the fiscal year start day and month.
	 *
	 * @throws DataException
	 * @throws ServiceException
	 */
	public void rmaValidateEnvironment() throws DataException, ServiceException {
		String strMetaResultSet = m_currentAction.getParamAt(0);
		validateMetaDataEx(strMetaResultSet,false);  // User security is not important here

		// Validate the Fiscal Year Start date, if exists
		String strDay = m_binder.getLocal("FiscalStartDay");
		String strMonth = m_binder.getLocal("FiscalStartMonth");
		// Each failure appends its reason to this localized prefix.
		String msg = LocaleResources.getString("wwFiscalDayStart", m_service) + " : ";

		// The fiscal start date is validated only when both day and month are present and
		// non-empty.
		if (strDay != null && strMonth != null) {
			if (strDay.length() > 0 && strMonth.length() > 0) {
				int day;
				try {
					day = Integer.parseInt(strDay);
				} catch (Exception e) {
					msg += "FiscalStartDay must be an integer";
					throw new ServiceException(msg, e);
				}

				int month;
				try {
					month = Integer.parseInt(strMonth);
				} catch (Exception e) {
					msg += "FiscalStartMonth must be an integer";
					throw new ServiceException(msg, e);
				}

				if (month < 1 || month > 12) {
					msg += "Invalid month selection";
					throw new ServiceException(msg);
				}

				if (day < 1 || day > 31) {
					msg += "Invalid day entry";
					throw new ServiceException(msg);
				}

				// February is capped at 28 whatever the year, so 2/29 is rejected. 4/31 fails the
				// 30-day rule, and 1/31 passes.
				if (month == 2 && day > 28) {
					msg += "Invalid day entry for month";
					throw new ServiceException(msg);
				}

				if ((month == 9 || month == 4 || month == 6 || month == 11) && day > 30)  {
					msg += "Invalid day entry for month";
					throw new ServiceException(msg);
				}
			}
		}

	}

	/**
	 * Creates a DataResultSet with just one row holding a virtual Series ID: "virutal_id"
	 * and a virtual Series Name: "virutal_name".
	 * @throws DataException
	 */
	public void createVirtualSeries() throws DataException {
		String rsetName = m_currentAction.getParamAt(0);
		createVirtualResultSet(rsetName,new String[] {"dSeriesID","dSeriesName"});
	}

	/**
	 * Creates a DataResultSet with just one row holding a virtual Category ID: "virutal_id"
	 * and a virtual Category Name: "virutal_name".
	 * @throws DataException
	 */
	public void createVirtualCategories() throws DataException {
		String rsetName = m_currentAction.getParamAt(0);
		createVirtualResultSet(rsetName,new String[] {"dCategoryID","dCategoryName"});
	}

    /**
     * Creates and runs the result set SQL, counts the rows of the
     * resulting ResultSet and audits the search
     * @throws ServiceException
     */
	public void getScreeningResults() throws ServiceException, DataException {

		// execute query building and executing
		m_service.createResultSetSQL();

		String name = m_binder.getLocal("resultName");

		// A missing resultName is reported as an error that names the data source.
		if(name == null) {
			String dataSource = m_binder.getLocal("dataSource");
			String msg = LocaleUtils.encodeMessage("csDataSourceResultSetError", null, dataSource);
			throw new ServiceException(msg);
		}

		//get the result set
		DataResultSet dSet = (DataResultSet)m_binder.getResultSet(name);
		int totalRows = 0;
		if(dSet != null && !dSet.isEmpty()) {
			totalRows = dSet.getNumRows();
		}

		// set the total rows
		m_binder.putLocal("TotalRows", "" + totalRows);
		// Each call returns without auditing when its ID field is absent from the binder. A search
		// by category alone therefore audits only the category.
		logSearchAuditTrail(true, "wwSearch","wwRmaCategory","dCategoryID");
		logSearchAuditTrail(true, "wwSearch","wwRmaFolder","dFolderID");
	}

	// Sets the audit object ID and name from the category ID, or from the folder ID
	// when no category ID is given.
    public void setAuditInfoCategoryAndFolder() throws ServiceException, DataException
    {
    	String fieldName = "dCategoryID";
    	String objId = m_binder.getActiveAllowMissing(fieldName);
    	// A category ID takes precedence. The folder ID is used only when the category ID is
    	// missing or empty.
    	if(objId == null || objId.length() == 0) {
    		fieldName = "dFolderID";
    	}

    	objId = m_binder.getActiveAllowMissing(fieldName);
    	String objName = "";
    	if(objId != null && objId.length() > 0) {
    		objName = getCategoryOrFolderName(fieldName, objId);
    	}

    	m_binder.putLocal("checkActionParams", "false");
    	// When neither ID exists, auditObjectID is left untouched but auditObjectName is still set
    	// to "".
    	if(objId != null) {
    		m_binder.putLocal("auditObjectID", objId);
    	}
    	m_binder.putLocal("auditObjectName", objName);
    }

    public void logSearchAuditTrail(boolean failed, String action, String objType, String fieldName)
    	throws DataException, ServiceException
    {
    	String id = m_binder.getActiveAllowMissing(fieldName);
    	if(fieldName == null || fieldName.length() == 0 ||
    		id == null || id.length() == 0)
    	{
    		return;
    	}

    	String totalRows = m_binder.getLocal("TotalRows");

    	// set the parameters object to get the name
    	UserData userData = m_service.getUserData();
    	String userName = userData.m_name;
    	String name = getCategoryOrFolderName(fieldName, id);
    	// The argument order must match the csRmaAuditSearchDetails message: user, ID, field name,
    	// total rows.
    	Object[] args = {userName, id, fieldName, totalRows};

    	String details = LocaleResources.getString("csRmaAuditSearchDetails", m_service,args);

    	// audit search action
    	m_binder.putLocal("auditAction",action);
    	m_binder.putLocal("auditObjectType",objType);
    	m_binder.putLocal("auditActionClass",action);

    	if ( failed )
    	{
    		NorraNoAudit.traceEventFailure(m_workspace, m_service, m_binder,
  	                                                id, name, details, "");
    	}
    	else
    	{
    		NorraNoAudit.traceEventSuccess(m_workspace, m_service, m_binder,
    	                                                id, name, details, "");
    	}
    }

    /**
     * Base on the objID given, get either the Category or Folder name for it.
     * @param fieldName
     * @param id
     * @return
     * @throws ServiceException
     * @throws DataException
     */
    protected String getCategoryOrFolderName(String fieldName, String id)
    	throws ServiceException, DataException
    {
    	DataResultSet drset = null;
    	String nameField = null;
    	String name = "";
    	// Any field name other than dCategoryID is looked up as a folder.
    	if(fieldName.equals("dCategoryID")) {
        	drset = CacheHandler.getCachedQuery(id,m_catMetaQuery,m_workspace,m_binder);
        	nameField = "dCategoryName";
    	}
    	else {
        	drset = CacheHandler.getCachedQuery(id,m_folderMetaQuery,m_workspace,m_binder);
        	nameField = "dFolderName";
    	}

    	// If nothing is found, the name is "" rather than null.
    	if(drset != null && !drset.isEmpty()) {
    		drset.first();
    		name = ResultSetUtils.getValue(drset, nameField);
    	}

    	return name;
    }

    /**
     * Check to see if the current user has any folders map.
     *
     * @throws ServiceException
     * @throws DataException
     */
    public void checkRecordsFoldersMap() throws ServiceException, DataException
    {
    	// check if the current user has folders map
    	if ( RecordsProcessingUtils.hasFoldersMap(m_workspace) ) {
    		// Only the positive case is written, so a missing hasFoldersMap means no map.
    		m_binder.putLocal("hasFoldersMap", "1");
    	}
    }

    /**
     * Cached search results are flushed so they do not reflect access rules from before the
     * change.
     */
    public void processRmaSecurityChange() {
    	// flush cached search results
        SearchLoader.processReleasedDocumentsChange(null, m_service, SearchCache.F_FLUSH_CACHE);
    }

	/**
	 * Creates a DataResultSet with the given fields and just one row holding
	 * "virutal_id" in the first field and "virutal_name" in the second,
	 * and adds it to the binder under the given name
	 */
	protected void createVirtualResultSet(String rsetName,String[] fields){
		DataResultSet drset = new DataResultSet(fields);
		Vector v = drset.createEmptyRow();
		// fields must have at least two entries. The first two columns receive these fixed values.
		v.setElementAt("virutal_id", 0);
		v.setElementAt("virutal_name", 1);
		drset.addRow(v);

		m_binder.addResultSet(rsetName, drset);
	}

	/** Gets or creates a ResultSet in the binder.
	 * If no ResultSet named strRS exists, a new one with the fields of copy is created,
	 * added to the binder and its name added as a row to the index ResultSet.
	 * Otherwise the existing one is extended with the fields of copy it does not have yet.
	 *
	 * @param index
	 * @param strRS
	 * @param copy
	 * @return DataResultSet
	 */
	public DataResultSet rmaGetOrCreateResultSet(DataResultSet index, String strRS, ResultSet copy)
	{
		// A new result set is added to index as a one-element row. This expects index to have a
		// single column holding result set names.
		DataResultSet drs = (DataResultSet)m_binder.getResultSet(strRS);

		if(drs == null)
		{
			drs = new DataResultSet();
			drs.copyFieldInfo(copy);
			m_binder.addResultSet(strRS, drs);

			Vector vRow = new Vector();
			vRow.addElement(strRS);
			index.addRow(vRow);
			return drs;
		}

		Vector finfo = new Vector();
		for(int i =0; i < copy.getNumFields(); i++)
		{
			FieldInfo fi = new FieldInfo();
			copy.getIndexFieldInfo(i, fi);
			boolean bFound = false;
			for(int j = 0; j < drs.getNumFields(); j++)
			{
				FieldInfo fi2 = new FieldInfo();
				drs.getIndexFieldInfo(j, fi2);
				// Field names are matched case-insensitively, so a field differing only in case is
				// not added again.
				if(fi.m_name.equalsIgnoreCase(fi2.m_name))
				{
					bFound = true;
					break;
				}
			}
			if(!bFound) finfo.add(fi);
		}

		// Only fields missing from the existing set are merged. Existing fields and rows are kept.
		if(finfo.size() > 0) drs.mergeFieldsWithFlags(finfo, 0);

		return drs;
	}

	/**
	 * Modifies given resultset to add a field and data for the Category's Dispositions
	 * @param rset The resultset whose field and data representing the Disposition(s)
	 * will be added to.
	 * @throws DataException
	 * @throws ServiceException
	 */
	public void addDispositionsToCategoryResultSet(DataResultSet rset)
												throws DataException,ServiceException
	{
		FieldInfo DispositionListField = new FieldInfo();
		DispositionListField.m_name = "dDispositionList";
		DispositionListField.m_type = 6;
		Vector fieldVector = new Vector();
		fieldVector.addElement(DispositionListField);
		rset.mergeFieldsWithFlags(fieldVector,0);
		// The field is looked up again after the merge to get its actual index, whether it was
		// just added or already existed.
		rset.getFieldInfo("dDispositionList",DispositionListField);
		int dDispositionListIndex = DispositionListField.m_index;

		// The field is added even when there are no rows to fill.
		if(rset.isEmpty())
			return;

		Properties oldLocalData = (Properties)m_binder.getLocalData().clone();
		Workspace ws = m_service.getWorkspace();

		rset.first();
		while(rset.isRowPresent())
		{
			String dCategoryID = ResultSetUtils.getValue(rset,"dCategoryID");

			// dCategoryID is passed as a query parameter through local data. The original local
			// data is restored after the loop.
			m_binder.putLocal("dCategoryID",dCategoryID);
			DataResultSet rsetDispositions = new DataResultSet();
			rsetDispositions.copy(ws.createResultSet("QcatFoldersDispositionsNoDerived",m_binder));

			int numFields = rsetDispositions.getNumFields();
			// The text holds the field count, then each field name, then each row's values, one
			// per line. Two fields and one row give "2\nA\nB\nv1\nv2\n".
			StringBuffer dDispositionList = new StringBuffer(numFields+"\n");

			int i;
			for(i=0;i<numFields;++i)
			{
				//write the field name
				dDispositionList.append(rsetDispositions.getFieldName(i));
				dDispositionList.append("\n");
			}

			// If dDispAction is missing, the index is -1 and no value is rewritten.
			int actionIndex = rsetDispositions.getFieldInfoIndex("dDispAction");

			rsetDispositions.first();
			while(rsetDispositions.isRowPresent())
			{
				for(i=0;i<numFields;++i)
				{
					String value = rsetDispositions.getStringValue(i);
					if( i == actionIndex)
					{
						value = m_rmaCommonHandler.checkForMultiDispositionParentName(value);
					}

					dDispositionList.append(value);
					dDispositionList.append("\n");
				}
				rsetDispositions.next();
			}

			rset.setCurrentValue(dDispositionListIndex,dDispositionList.toString());
			rset.next();
		}
		// The set is rewound so callers can read it from the first row.
		rset.first();

		m_binder.setLocalData(oldLocalData);
	}

}
