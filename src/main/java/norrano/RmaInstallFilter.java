/*
 * Runs the records component's server-side setup as a plug-in filter: doFilter reads the event
 * name cached as filterParameter and dispatches to zoned-field merging, cached-environment
 * loading, the install and upgrade ladder, uninstall cleanup, primary-key repair or option-list
 * loading. doInstall walks a numbered counter kept in the Config table, running each numbered step
 * when the counter matches and saving the next number, then repeats several passes on every start
 * that check before they change anything. Helper methods wrap server services such as ADD_GROUP,
 * EDIT_ROLE and UPDATE_USER_META, or run SQL built by string concatenation with quotes doubled by
 * escapeSqlQuotes. Much of the state the steps read comes from SharedObjects tables and
 * environment values, so each event depends on the server having loaded those tables before the
 * filter runs.
 */
package norrano;

import commonutils.credentialstore.CuCredentialStoreUtils;
import commonutils.util.CUCommonUtils;

import zendatra.apputilities.componentwizard.PreferenceData;
import zendatra.common.EnvUtils;
import zendatra.common.ExecutionContext;
import zendatra.common.FileUtils;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.common.VersionInfo;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.PropParameters;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.jdbc.JdbcManager;
import zendatra.jdbc.JdbcWorkspace;
import zendatra.loader.IdcClassLoader;
import zendatra.resource.ResourceUtils;
import zendatra.server.Action;
import zendatra.server.DirectoryLocator;
import zendatra.server.IdcExtendedLoader;
import zendatra.server.PluginFilterLoader;
import zendatra.server.SerializeTable;
import zendatra.server.Service;
import zendatra.server.ServiceData;
import zendatra.server.ServiceHandler;
import zendatra.server.SubjectManager;
import zendatra.server.jobs.ScheduledJobManager;
import zendatra.server.jobs.ScheduledJobStorage;
import zendatra.server.utils.CompInstallUtils;
import zendatra.server.utils.SystemPropertiesEditor;
import zendatra.server.workflow.WfDesignManager;
import zendatra.shared.ComponentClassFactory;
import zendatra.shared.FilterImplementor;
import zendatra.shared.MetaFieldUtils;
import zendatra.shared.PluginFilters;
import zendatra.shared.SharedObjects;
import zendatra.util.IdcMessage;
import zendatra.util.IdcVector;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import uienhancements.UIEnhancementsInstallFilter;

/**
 * Install filter for NorraNo. Each server event, passed as the cached filterParameter,
 * selects one branch of doFilter.
 */
public class RmaInstallFilter
implements FilterImplementor
{
	/**
	 * Passed as the version argument to every getDBConfigValue and setDBConfigValue call on the
	 * NorraNo, NorraNo TableKeys and NorraNo OptionListLength markers in doInstall and
	 * fixPrimaryKeys.
	 */
	String m_strInstallVersion = "8.0 10/24/07";
    /**
     * Role names looked up with hasRole during install; the roles that exist are granted to
     * sysadmin and given privileges on m_strRecordsSecurityGroup. m_strPrivRole is also the name
     * that step 24 gives to rows still called rmaprivileged.
     */
    String m_strAdminRole = "rmaadmin";
	String m_strPrivRole = "rmalocalrecordsofficer";
	String m_strContribRole = "rma";
	String m_strDiscoveryRole = "rmadiscovery";
	String m_strCreateDispRole = "rmacreatedisposition";
	/**
	 * Security group created at install when Qgroup finds no row, and the group passed to every
	 * updateRole call in doInstall. The System category, the scheduled defaults check-in and
	 * getCriteriaWorkflows use the same literal text.
	 */
	String m_strRecordsSecurityGroup = "RecordsGroup";
	String m_strRmaRightsGroup = "$RmaGroup";
	/**
	 * Each user metadata name below is paired with the option list key that follows it;
	 * addUpdateUserMetaData registers the field with the caption "ap" plus the field name, which
	 * step 5 compares against.
	 */
	String m_strSupplementalMarkingsUserMeta = "uSupplementalMarkings";
	String m_strSupplementalMarkingsUserOptionList = "Users_SupplementalMarkingsList";
	String m_strClassifiedMarkingsUserMeta = "uClassifiedMarkings";
	String m_strClassifiedMarkingsUserOptionList = "Users_ClassifiedMarkingsList";
	/**
	 * Default for uClassifiedMarkings; the install block also runs an UPDATE that writes the same
	 * text into every user whose value is null or empty.
	 */
	String m_strClassifiedMarkingsUserDefault = "No Markings";
	String m_strWorkspaceTypeUserMeta = "uWorkspaceType";
	String m_strWorkspaceLocationUserMeta = "uWorkspaceLocation";
	String m_strWorkspaceTypeUserOptionList = "Users_LocationTypeList";
	String m_strWorkspaceParametersUserMeta = "uWorkspaceParameters";
	String m_strShareFavoritesUserMeta = "uRmaShareFavorites";
	String m_strShareFavoritesOptionList = "Users_RmaFavoritesShareList";
    String m_strCategoryScreeningFieldsUserMeta = "uCategoryScreeningFields";
	String m_strCategoryScreeningFieldsUserOptionList = "Users_CategoriesFieldList";
    String m_strFolderScreeningFieldsUserMeta = "uFolderScreeningFields";
	String m_strFolderScreeningFieldsUserOptionList = "Users_FoldersFieldList";
	String m_strRetStepsScreeningFieldsUserMeta = "uRetStepsScreeningFields";
	String m_strRetStepsScreeningFieldsUserOptionList = "Users_RetStepsFieldList";
    public static Properties m_updateComponentProps = new Properties();
    public static Properties m_compVersionMap = new Properties();
    public Vector m_updateComponentList = new Vector();
    public Properties m_configTableCompVersionMap = new Properties();
    boolean m_isUpdated = false;
	/**
	 * Type codes, held as strings, placed in the second column of the field rows given to
	 * NorraNoTables.createFieldInfo when fixPrimaryKeys rebuilds table keys.
	 */
	public static String m_varchar = Short.toString((short)6);
	public static String m_trueFalse = Short.toString((short)1);
	public static String m_integer = Short.toString((short)3);
	public static String m_date = Short.toString((short)5);
	public static String m_memo = Short.toString((short)8);
    /**
     * Upper limit for user metadata override bits; calculateOverrideBitFlag searches for a free
     * lower bit when doubling the highest used bit would pass it.
     */
    protected static final int m_highBitValue = 0x20000000;
    /**
     * Smallest bit calculateOverrideBitFlag hands out (16); stored flags below it are ignored when
     * finding the highest used bit.
     */
    protected static final int m_lowBitValue = 0x10;
	
    /* (non-Javadoc)
     * @see zendatra.shared.FilterImplementor#doFilter(zendatra.data.Workspace, zendatra.data.DataBinder, zendatra.common.ExecutionContext)
     */
    public int doFilter(Workspace a_ws, DataBinder a_data, ExecutionContext a_context)
            throws DataException, ServiceException
    {
        String[] filterNames = null;
        // Only a String parameter names an event; a null or non-String value returns 0 before
        // tracing starts, so nothing is traced for it.
        Object param = a_context.getCachedObject("filterParameter");
        if (param != null && param instanceof String)
        {
            filterNames = new String[1];
            filterNames[0] = (String) param;
        }
        else
        {
            return 0;
        }
        String eventName = filterNames[0];
        // Start time for the trace that endTrace closes in the finally block, so every branch that
        // returns inside the try still ends its trace.
        long lStartTime = System.currentTimeMillis();
        UIEnhancementsInstallFilter.startTrace(eventName, getClass(), "doFilter()");
        // if the server is provisional state set this boolean
        boolean a_isProvisional = SharedObjects.getEnvValueAsBoolean("IsProvisionalServer", false);
        try
        {
            // getSignificantVersion takes the product version up to its first dot, so "7.3.5"
            // gives 7 and processing continues; any major number of 6 or less returns 0 and does
            // nothing.
            if (getSignificantVersion() <= 6)
			{
				return 0;
			}
            IdcExtendedLoader a_loader = null;
            // When the context is itself the loader, it also supplies the workspace if none was
            // passed. A Service context gets a new loader built by the class factory; any other
            // context leaves a_loader null.
            if (a_context instanceof IdcExtendedLoader)
            {
                a_loader = (IdcExtendedLoader) a_context;
                if (a_ws == null)
				{
					a_ws = a_loader.getLoaderWorkspace();
				}
            }
            else if (a_context instanceof Service)
            {
                a_loader = (IdcExtendedLoader) ComponentClassFactory.createClassInstance("IdcExtendedLoader",
                    "zendatra.server.IdcExtendedLoader", "!csCustomInitializerConstructionError");
            }
            // Adds the names in NorraNo_ZonedFields to the ZonedSecurityFields setting,
            // skipping names the setting already lists. Example: setting "xA" with table row xB
            // gives "xA,xB"; an empty setting with rows xB and xC gives "xB,xC". The setting is
            // rewritten only when the table exists.
            if (eventName.equals("extraAfterConfigInit"))
            {
				StringBuffer buf = new StringBuffer();
				String zonedSecurityFields = SharedObjects.getEnvironmentValue("ZonedSecurityFields");
				HashMap map = new HashMap();
				if (zonedSecurityFields != null && zonedSecurityFields.length() > 0)
				{
					Vector v = StringUtils.parseArrayEx(zonedSecurityFields, ',', '^', true);
					for (int i = 0; i < v.size(); i++)
					{
						String name = (String)v.elementAt(i);
						map.put(name, name);
					}
					buf.append(zonedSecurityFields);
				}
				// Read from the shared table cache, not the database; without the table the
				// environment setting stays exactly as it was because the write sits inside this
				// branch.
				ResultSet rs = SharedObjects.getTable("NorraNo_ZonedFields");
				if (rs != null)
				{
					rs.first();
					while (rs.isRowPresent())
					{
						if (buf.length() != 0)
						{
							buf.append(",");	
						}	
						String tempStr = ResultSetUtils.getValue(rs, "Name");
						if (tempStr != null && tempStr.length() > 0)
						{
							if (map.get(tempStr) == null)
							{
								buf.append(tempStr);
							}
						}
						rs.next();
					}
					SharedObjects.putEnvironmentValue("ZonedSecurityFields", buf.toString());
				}
            	// Runs on this event whether or not the zoned-fields table exists.
            	setSAXClassPrefix();
                return 0;
            }
            else if (eventName.equals("extraBeforeCacheLoadInit"))
            {
            	// The records environment the admin saved (custom_environment.hda), as loadCached
            	// loads it.
            	NorraNoTables.loadToSharedObjectsEnvironment("custom_environment.hda",
            		"RMA_ENVIRONMENT", "AdminEnvironmentMetaDefinition", "norraNo/config");
            	return 0;
            }
            else if (eventName.equals("extraAfterServicesLoadInit") && !a_isProvisional)
            {
                // Order matters here: doInstall reports its own errors and always returns, so a
                // failed upgrade step does not stop the cached records configuration or the work
                // manager from loading. IsRmaInitComplete is written last, only after loadCached
                // and RmaWorkManager.init return without throwing.
                doInstall(a_loader, a_ws, a_data, a_context);
                // the records config kept under norraNo/config (metadata definitions, settings)
                NorraNoTables.loadCached(a_ws);
                // The background work manager (RmaEAPWorkThread and the other work threads) starts with the component.
                RmaWorkManager.init(a_ws);
                SharedObjects.putEnvironmentValue("IsRmaInitComplete", "1");
                return 0;
            }
            else if (eventName.equals("NorraNoComponentUninstallFilter"))
            {
                // Uninstall removes the component's Config markers and the category dispositions
                // workflow; see doUninstall.
                doUninstall(a_loader, a_ws, a_data, a_context);
                return 0;
            }
            else if (eventName.equals("preConfigComponentTables"))
            {
				// preConfigComponentTables runs fixPrimaryKeys, which keeps its own TableKeys
				// marker apart from the main upgrade counter.
				fixPrimaryKeys(a_loader, a_ws, a_data, a_context);
            	return 0;
            }
            else if (eventName.equals("createSchemaObjects"))
            {
        		// A failing audit init is only printed; the option-list loading below still runs.
        		NorraNoAudit ra = new NorraNoAudit();
                try
                {
					ra.init();
				}
				catch (DataException e)
				{
					e.printStackTrace();
				}
				// The option lists need a workspace; a_ws may have been supplied by the loader
				// above.
				if (a_ws != null)
				{
					// load the option lists into shared objects through the handlers
					Service s = new Service();
					DataBinder d = new DataBinder();
					s.setBinder(d);
					ServiceHandler handler = new ServiceHandler();
					ServiceData data = new ServiceData();
					DataOutputStream os = new DataOutputStream(null);
					s.init(a_ws, os, d, data);
					handler.init(s);
					
					NorraNoHandler rma = new NorraNoHandler();
					rma.init(s);
					
					// Each handler call is preceded by a new Action naming the method, with m_type
					// 3, control flag 0 and the list name as its parameter, set as the handler's
					// current action. The same pattern repeats for DocumentFieldList,
					// FieldTypeList, FolderDateFieldList and UserFieldList.
					Action action = new Action();
					action.m_controlFlag = 0;
					action.m_function = "getRecordsDatesMetaDefinitionOptionsList";
					IdcVector params = new IdcVector();
					params.add("DocumentDateFieldList");
					action.m_params = params;
					action.m_type = 3;
					rma.setCurrentAction(action);
					rma.getRecordsDatesMetaDefinitionOptionsList();

					action = new Action();
					action.m_controlFlag = 0;
					action.m_function = "getRecordsDatesMetaDefinitionOptionsList";
					params = new IdcVector();
					params.add("DocumentFieldList");
					action.m_params = params;
					action.m_type = 3;
					rma.setCurrentAction(action);
					rma.getRecordsDatesMetaDefinitionOptionsList();

					action = new Action();
					action.m_controlFlag = 0;
					action.m_function = "getRecordsDatesMetaDefinitionOptionsList";
					params = new IdcVector();
					params.add("FieldTypeList");
					action.m_params = params;
					action.m_type = 3;
					rma.setCurrentAction(action);
					rma.getRecordsDatesMetaDefinitionOptionsList();

					action = new Action();
					action.m_controlFlag = 0;
					action.m_function = "getFoldersDatesMetaDefinitionOptionsList";
					params = new IdcVector();
					params.add("FolderDateFieldList");
					action.m_params = params;
					action.m_type = 3;
					rma.setCurrentAction(action);
					rma.getFoldersDatesMetaDefinitionOptionsList();

					action = new Action();
					action.m_controlFlag = 0;
					action.m_function = "getUserMetaDefinitionOptionsList";
					params = new IdcVector();
					params.add("UserFieldList");
					action.m_params = params;
					action.m_type = 3;
					rma.setCurrentAction(action);
					rma.getUserMetaDefinitionOptionsList();
					
					// RmaCommonHandler shares the same Service; each saveToSharedObjectsFromBinder
					// call below gets two parameters, in the order shown, for the freeze reason
					// lists.
					RmaCommonHandler rc = new RmaCommonHandler();
					rc.init(s);
										
					action = new Action();
					action.m_controlFlag = 0;
					action.m_function = "saveToSharedObjectsFromBinder";
					params = new IdcVector();
					params.add("FREEZE_REASONS_FILTERED_LIST");
					params.add("FreezeReasonFilteredList");
					action.m_params = params;
					action.m_type = 3;
					rc.setCurrentAction(action);
					rc.saveToSharedObjectsFromBinder();

					action = new Action();
					action.m_controlFlag = 0;
					action.m_function = "saveToSharedObjectsFromBinder";
					params = new IdcVector();
					params.add("OBJECT_FREEZE_REASON_LIST");
					params.add("ObjectFreezeReasonList");
					action.m_params = params;
					action.m_type = 3;
					rc.setCurrentAction(action);
					rc.saveToSharedObjectsFromBinder();

					// These three lists are loaded straight from the workspace after the handler
					// calls have filled their shared objects.
					NorraNoTables.loadFreezeReasonsList(a_ws);
					NorraNoTables.loadEventTriggerList(a_ws);
					NorraNoTables.loadSupplementalMarkingsList(a_ws);					
				}
            }
        }
        finally
        {
            UIEnhancementsInstallFilter.endTrace(eventName, getClass(), "doFilter()", lStartTime);
        }
        // Events not matched above, and the createSchemaObjects branch, end here with 0.
        return 0;
    }

    /**
     * Runs the install and upgrade ladder. The counter is stored in Config under ComponentUpdate /
     * NorraNo, using m_strInstallVersion as the version argument. Each step runs only
     * when the counter equals its number, then saves the next number. If an exception ends the
     * pass, the counter still holds the last finished step, and the next start resumes at the
     * failed step. Always returns 0.
     */
    protected int doInstall(IdcExtendedLoader a_loader, Workspace a_ws, DataBinder a_data, ExecutionContext a_context)
    {
        String compName = "NorraNo";
        // A null binder is replaced because later steps pass it to executeService, createResultSet
        // and loadPerformanceMonitoringFilters.
        if (a_data == null)
        {
            a_data = new DataBinder();
        }
        try
        {
            // A null ComponentInstall value is looked up again with "0" as the version argument;
            // if it is still null, the initial block runs and writes the marker afterwards.
            String rmaInstall = a_loader.getDBConfigValue("ComponentInstall", compName, "");
			if (rmaInstall == null)
			{
				rmaInstall = a_loader.getDBConfigValue("ComponentInstall", compName, "0");
			}
			// The "NorraNo Tables" marker is separate from the main counter: when absent,
			// NorraNoTables.upgrade runs once and the marker is set to "1", so later starts skip
			// it.
			String rmaTableUpdate = a_loader.getDBConfigValue("ComponentUpdate", compName + " Tables", "7.1.4");
			if (rmaTableUpdate == null)
			{
	            new NorraNoTables().upgrade(a_ws, a_context);
				rmaTableUpdate = "1";
	            a_loader.setDBConfigValue("ComponentUpdate", compName + " Tables", "7.1.4", rmaTableUpdate); 
			}
            String rmaUpdate = a_loader.getDBConfigValue("ComponentUpdate", compName, m_strInstallVersion);
            Properties a_configData = PreferenceData.getComponentData(compName, null, 2);
            // Remembers whether schema publishing was on at start, so step 22 can switch it back
            // off only when it was off originally.
            boolean isSchemaEnabled = SharedObjects.getEnvValueAsBoolean("EnableSchemaPublish", false);
            // block of configuration done only once during initial install
            if (rmaUpdate == null || rmaInstall == null || rmaUpdate.equals("0") || rmaUpdate.equals("1") || rmaUpdate.equals("2") || rmaUpdate.equals("3"))
            {
                if (isSchemaEnabled)
				{
					SharedObjects.putEnvironmentValue("EnableSchemaPublish", "false");
				}
                if (rmaUpdate == null || rmaInstall == null || rmaUpdate.equals("0") || rmaUpdate.equals("1") || rmaUpdate.equals("2"))
                {
					CompInstallUtils.getInstallID(compName);
					// Sysadmin gets each of the three roles that exist; checkAndAddRoleToSysadmin
					// skips a role sysadmin already holds, so repeated runs add no duplicate rows.
					if (hasRole(m_strAdminRole, a_ws))
					{
						checkAndAddRoleToSysadmin(m_strAdminRole, a_ws);			
					}
					if (hasRole(m_strPrivRole, a_ws))
					{
						checkAndAddRoleToSysadmin(m_strPrivRole, a_ws);			
					}
					if (hasRole(m_strContribRole, a_ws))
					{
						checkAndAddRoleToSysadmin(m_strContribRole, a_ws);			
					}
                    // Role privileges on RecordsGroup are set only when the group is created in
                    // this pass: 15 for the admin role, 3 for the local records officer and
                    // contributor roles. The display name read with QroleDisplayName is passed
                    // back unchanged so EDIT_ROLE keeps it.
                    if (!hasSecurityGroup(m_strRecordsSecurityGroup, a_ws))
                    {
                    	addSecurityGroup(m_strRecordsSecurityGroup, a_ws);
						if (hasRole(m_strAdminRole, a_ws))
						{
		                    DataBinder row = new DataBinder();
		                    row.putLocal("dRoleName", m_strAdminRole);
		                    ResultSet rs = a_ws.createResultSet("QroleDisplayName", row);
		                    String strDisplayName = rs.getStringValueByName("dRoleDisplayName");
		                    updateRole(m_strAdminRole, m_strRecordsSecurityGroup, (long)15, strDisplayName,a_ws);				
						}
						if (hasRole(m_strPrivRole, a_ws))
						{
		                    DataBinder row = new DataBinder();
		                    row.putLocal("dRoleName", m_strPrivRole);
		                    ResultSet rs = a_ws.createResultSet("QroleDisplayName", row);
		                    String strDisplayName = rs.getStringValueByName("dRoleDisplayName");
		                    updateRole(m_strPrivRole, m_strRecordsSecurityGroup, (long)3, strDisplayName, a_ws);				
						}
						if (hasRole(m_strContribRole, a_ws))
						{
		                    DataBinder row = new DataBinder();
		                    row.putLocal("dRoleName", m_strContribRole);
		                    ResultSet rs = a_ws.createResultSet("QroleDisplayName", row);
		                    String strDisplayName = rs.getStringValueByName("dRoleDisplayName");
		                    updateRole(m_strContribRole, m_strRecordsSecurityGroup, (long)3, strDisplayName, a_ws);				
						}
                    }
                    // Each field is added only when the cached UserMetaDefinition table lacks it;
                    // the markings fields are option lists, RmaAlternateReviewer is plain text
                    // defaulting to sysadmin.
                    if (!hasUserMetaData(m_strSupplementalMarkingsUserMeta))
                    {
                    	addUpdateUserMetaData(a_ws, m_strSupplementalMarkingsUserMeta, "BigText", "ap" + m_strSupplementalMarkingsUserMeta, "1", "multi", m_strSupplementalMarkingsUserOptionList, "0", "1", "", "ADD");
                    }
                    if (!hasUserMetaData(m_strClassifiedMarkingsUserMeta))
                    {
                    	addUpdateUserMetaData(a_ws, m_strClassifiedMarkingsUserMeta, "BigText", "ap" + m_strClassifiedMarkingsUserMeta, "1", "strict", m_strClassifiedMarkingsUserOptionList, "0", "1", "No Markings", "ADD");
                    }
                    if (!hasUserMetaData("RmaAlternateReviewer"))
                    {
                    	addUpdateUserMetaData(a_ws, "RmaAlternateReviewer", "Text", "apRmaAlternateReviewer", "0", "", "", "0", "0", "sysadmin", "ADD");
                    }

 					// give users without classified markings the default value
				    String ql = "UPDATE Users SET uClassifiedMarkings='No Markings' WHERE (uClassifiedMarkings is null OR uClassifiedMarkings='')";
					a_ws.executeSQL(ql);
 					// Users rows were changed with direct SQL, so the userlist subject is flagged
 					// as changed.
 					SubjectManager.notifyChanged("userlist");
						
 					// wrap disposition authorities (dDocAuthor) that do not start with a comma in commas
					String queryString = "SELECT * FROM DispositionsHistory WHERE dDocAuthor IS NOT null";
					// on databases other than Oracle also skip empty values
					JdbcWorkspace jws = (JdbcWorkspace)a_ws;
					if (jws != null)
					{
						JdbcManager dbManager = jws.getManager();
						if (!dbManager.isOracle())
						{
							queryString +=  " AND dDocAuthor <> ''";
						}
					}
					// Any failure while wrapping is swallowed, so the audit update, the Retention
					// Manager migration and the counter write still happen.
					try
					{
						ResultSet rset = a_ws.createResultSetSQL(queryString);
						if (rset != null)
						{
							rset.first();
							while (rset.isRowPresent())
							{
								String dispAuthority = ResultSetUtils.getValue(rset, "dDocAuthor");
								if (dispAuthority != null && dispAuthority.length() > 0 && !dispAuthority.startsWith(","))
								{
									String retentionID = ResultSetUtils.getValue(rset, "dDispositionID");
									String objType = ResultSetUtils.getValue(rset, "dObjectType");
									String objID = ResultSetUtils.getValue(rset, "dObjectID");
									String updateQuery = "UPDATE DispositionsHistory SET dDocAuthor='," + escapeSqlQuotes(dispAuthority) + ",' WHERE dDispositionID='" + escapeSqlQuotes(retentionID) + "' AND dObjectType='" + escapeSqlQuotes(objType) + "' AND dObjectID='" + escapeSqlQuotes(objID) + "'";
									a_ws.executeSQL(updateQuery);
								}
								rset.next();
							}	
						}
					}
					catch (Exception e)
					{
						// ignore
					}
					
					// audit entries without a source are internal
					a_ws.executeSQL("UPDATE RecordsAuditTrail SET dSource='Internal' WHERE dSource='' OR dSource IS NULL");
					
					// Move Retention Warehouse component settings to NorraNo
					upgradeRetentionToNorraNo(a_ws);
                }
                // Set to "4" even when the counter was 3 and the inner work was skipped.
                rmaUpdate = "4";
                a_loader.setDBConfigValue("ComponentUpdate", compName, m_strInstallVersion, rmaUpdate);
                // The install marker is written only when it was missing, with "0" as both version
                // argument and value.
                if (rmaInstall == null)
				{
					a_loader.setDBConfigValue("ComponentInstall", compName, "0", "0");
				}
            }

            // The move from 4 to 5 is not saved on its own; if step 5 fails, the next start still
            // reads 4 and passes through here again.
            if (rmaUpdate.equals("4"))
            {
                rmaUpdate = "5";
            }

            // Only a field that exists with a different caption is re-registered with EDIT; a
            // missing caption comes back as "" from getUserMetaDataCaption and also counts as
            // different.
            if (rmaUpdate.equals("5"))
            {
            	// re-add the markings fields whose caption is not the expected one
            	if (hasUserMetaData(m_strSupplementalMarkingsUserMeta))
            	{
            		String fieldCaption = getUserMetaDataCaption(m_strSupplementalMarkingsUserMeta);
            		
            		if (!fieldCaption.equals("ap" + m_strSupplementalMarkingsUserMeta))
                	{
                    	addUpdateUserMetaData(a_ws, m_strSupplementalMarkingsUserMeta, "BigText", "ap" + m_strSupplementalMarkingsUserMeta, "1", "multi", m_strSupplementalMarkingsUserOptionList, "0", "1", "", "EDIT");
                	}
            	}
            	if (hasUserMetaData(m_strClassifiedMarkingsUserMeta))
            	{
            		String fieldCaption = getUserMetaDataCaption(m_strClassifiedMarkingsUserMeta);
            		
            		if (!fieldCaption.equals("ap" + m_strClassifiedMarkingsUserMeta))
                	{
                    	addUpdateUserMetaData(a_ws, m_strClassifiedMarkingsUserMeta, "BigText", "ap" + m_strClassifiedMarkingsUserMeta, "1", "strict", m_strClassifiedMarkingsUserOptionList, "0", "1", "No Markings", "EDIT");
                	}
            	}
                rmaUpdate = "6";
                a_loader.setDBConfigValue("ComponentUpdate", compName, m_strInstallVersion, rmaUpdate);
            }

            // Example: a role with dCustomPrivilege "7" gets dPrivilege 7; empty or "0" values are
            // skipped. A value that is not a number makes Long.parseLong throw, which ends the
            // pass with the counter still at 6.
            if (rmaUpdate.equals("6"))
            {
            	// copy dCustomPrivilege into dPrivilege for roles that have a custom privilege
                String queryString = "SELECT * FROM RoleDefinition";
				ResultSet rset = a_ws.createResultSetSQL(queryString);
				FieldInfo fi[] = ResultSetUtils.createInfoList(rset, new String[] {"dRoleName", "dGroupName", "dCustomPrivilege"}, false);
				// A negative index means the dCustomPrivilege column is absent; the step then
				// changes nothing but still advances the counter.
				if (fi[2].m_index >= 0)
				{
					// The UPDATE statements are gathered and run only after the scan, so the
					// RoleDefinition result set is fully read before the table changes.
					ArrayList queries = new ArrayList();
					rset.first();
					while(rset.isRowPresent()) 
					{
						String dCustomPrivilege = rset.getStringValue(fi[2].m_index);
						if (dCustomPrivilege != null && dCustomPrivilege.length() > 0 && !dCustomPrivilege.equals("0"))
						{
							String dRoleName = rset.getStringValue(fi[0].m_index);
							String dGroupName = rset.getStringValue(fi[1].m_index);
							queryString = "UPDATE RoleDefinition SET dPrivilege = " + Long.parseLong(dCustomPrivilege.trim()) + " WHERE dRoleName = '" + escapeSqlQuotes(dRoleName) + "' AND dGroupName = '" + escapeSqlQuotes(dGroupName) + "'";
							queries.add(queryString);
						}
						rset.next();
					}
					for (Iterator iter = queries.iterator(); iter.hasNext(); ) 
					{
						String query = (String)iter.next();
						a_ws.executeSQL(query);
					}
				}
                rmaUpdate = "7";
                a_loader.setDBConfigValue("ComponentUpdate", compName, m_strInstallVersion, rmaUpdate);
            }
            if (rmaUpdate.equals("7"))
            {
                rmaUpdate = "8";
                a_loader.setDBConfigValue("ComponentUpdate", compName, m_strInstallVersion, rmaUpdate);
            }
            // Counters 8 and 9 both run the workspace metadata step and jump to 10.
            if (rmaUpdate.equals("8") || rmaUpdate.equals("9"))
            {
            	if (!hasUserMetaData(m_strWorkspaceTypeUserMeta))
            	{
                	addUpdateUserMetaData(a_ws, m_strWorkspaceTypeUserMeta, "BigText", "ap" + m_strWorkspaceTypeUserMeta, "1", "strict", m_strWorkspaceTypeUserOptionList, "0", "0", "", "ADD");
            	}
            	if (!hasUserMetaData(m_strWorkspaceLocationUserMeta))
            	{
                	addUpdateUserMetaData(a_ws, m_strWorkspaceLocationUserMeta, "Memo", "ap" + m_strWorkspaceLocationUserMeta, "0", "", "", "0", "0", "", "ADD");
            	}
            	if (!hasUserMetaData(m_strWorkspaceParametersUserMeta))
            	{
                	addUpdateUserMetaData(a_ws, m_strWorkspaceParametersUserMeta, "Memo", "ap" + m_strWorkspaceParametersUserMeta, "0", "", "", "0", "0", "", "ADD");
            	}
                rmaUpdate = "10";
                a_loader.setDBConfigValue("ComponentUpdate", compName, m_strInstallVersion, rmaUpdate);
            }
            if (rmaUpdate.equals("10"))
            {
            	if (!hasUserMetaData(m_strShareFavoritesUserMeta))
            	{
                	addUpdateUserMetaData(a_ws, m_strShareFavoritesUserMeta, "Text", "ap" + m_strShareFavoritesUserMeta, "1", "strict", m_strShareFavoritesOptionList, "0", "0", "0", "ADD");
            	}
                rmaUpdate = "11";
                a_loader.setDBConfigValue("ComponentUpdate", compName, m_strInstallVersion, rmaUpdate);
            }
            // The discovery and create-disposition roles get privilege 1 on RecordsGroup when they
            // exist; then custom privileges are copied into dPrivilege for just those two role
            // names, matched without regard to case.
            if (rmaUpdate.equals("11"))
            {
				if (hasRole(m_strDiscoveryRole, a_ws))
				{
                    DataBinder row = new DataBinder();
                    row.putLocal("dRoleName", m_strDiscoveryRole);
                    ResultSet rs = a_ws.createResultSet("QroleDisplayName", row);
                    String strDisplayName = rs.getStringValueByName("dRoleDisplayName");
                    updateRole(m_strDiscoveryRole, m_strRecordsSecurityGroup, (long)1, strDisplayName,a_ws);				
				}
				if (hasRole(m_strCreateDispRole, a_ws))
				{
                    DataBinder row = new DataBinder();
                    row.putLocal("dRoleName", m_strCreateDispRole);
                    ResultSet rs = a_ws.createResultSet("QroleDisplayName", row);
                    String strDisplayName = rs.getStringValueByName("dRoleDisplayName");
                    updateRole(m_strCreateDispRole, m_strRecordsSecurityGroup, (long)1, strDisplayName,a_ws);				
				}
				
				// copy the custom privilege of these roles into dPrivilege
                String queryString = "SELECT * FROM RoleDefinition";
				ResultSet rset = a_ws.createResultSetSQL(queryString);
				FieldInfo fi[] = ResultSetUtils.createInfoList(rset, new String[] {"dRoleName", "dGroupName", "dCustomPrivilege"}, false);
				if (fi[2].m_index >= 0)
				{
					ArrayList queries = new ArrayList();
					rset.first();
					while(rset.isRowPresent()) 
					{
						String dRoleName = rset.getStringValue(fi[0].m_index);
						if (dRoleName.equalsIgnoreCase(m_strDiscoveryRole) || dRoleName.equalsIgnoreCase(m_strCreateDispRole))
						{
							String dCustomPrivilege = rset.getStringValue(fi[2].m_index);
							if (dCustomPrivilege != null && dCustomPrivilege.length() > 0 && !dCustomPrivilege.equals("0"))
							{
								String dGroupName = rset.getStringValue(fi[1].m_index);
								queryString = "UPDATE RoleDefinition SET dPrivilege = " + Long.parseLong(dCustomPrivilege.trim()) + " WHERE dRoleName = '" + escapeSqlQuotes(dRoleName) + "' AND dGroupName = '" + escapeSqlQuotes(dGroupName) + "'";
								queries.add(queryString);
							}
						}
						rset.next();
					}
					for (Iterator iter = queries.iterator(); iter.hasNext(); ) 
					{
						String query = (String)iter.next();
						a_ws.executeSQL(query);
					}
				}
                rmaUpdate = "12";
                a_loader.setDBConfigValue("ComponentUpdate", compName, m_strInstallVersion, rmaUpdate);
            }
            if (rmaUpdate.equals("12"))
            {
            	// Adds the RetentionCategory content type when it is missing; addDocType reports
            	// its own failures, so this step always advances.
            	addDocType(a_ws, true);
                rmaUpdate = "13";
                a_loader.setDBConfigValue("ComponentUpdate", compName, m_strInstallVersion, rmaUpdate);
            }
            if (rmaUpdate.equals("13"))
            {
                rmaUpdate = "14";
                a_loader.setDBConfigValue("ComponentUpdate", compName, m_strInstallVersion, rmaUpdate);
            }            
            if (rmaUpdate.equals("14"))
            {
            	// configure scheduled task
            	configureScheduledJob(a_ws, a_context);
                rmaUpdate = "15";
                a_loader.setDBConfigValue("ComponentUpdate", compName, m_strInstallVersion, rmaUpdate);
            }            
			if (rmaUpdate.equals("15"))
            {
                rmaUpdate = "16";
                a_loader.setDBConfigValue("ComponentUpdate", compName, m_strInstallVersion, rmaUpdate);
            }            
			if (rmaUpdate.equals("16"))
            {
            	// No WHERE clause: every Dispositions row gets dDispRulesApplyTo 3.
            	String query = "UPDATE Dispositions SET dDispRulesApplyTo = 3";
            	a_ws.executeSQL(query);
                rmaUpdate = "17";
                a_loader.setDBConfigValue("ComponentUpdate", compName, m_strInstallVersion, rmaUpdate);
            }            
			// The SYSTEM content type and the System category are created only when their lookups
			// return no row. A failing service becomes a warning and the step still moves to 18.
			if (rmaUpdate.equals("17"))
            {
            	// create the system content type and category if they do not exist
            	try
    		    {
        			DataBinder row = new DataBinder();
        			row.putLocal("dDocType", "SYSTEM");
        			row.putLocal("dDescription", "System Content");
        			row.putLocal("dGif", "admfg.gif");
        	    	ResultSet rset = a_ws.createResultSet("QdocType", row);
        	    	if (rset.isEmpty())
        	    	{
            	    	CompInstallUtils.executeService(a_ws, "ADD_DOCTYPE", row);        	    		
        	    	}
    		    }
                catch (ServiceException se)
                {
            		IdcMessage msg = new IdcMessage("csRmaUnableToCreateDocType", "SYSTEM");
            		Report.warning("rminstall", se, msg);
                }
                // check category
                try
                {
            		DataBinder row = new DataBinder();
        			row.putLocal("dCategoryID", "System");
        			row.putLocal("dCategoryName", "System");
        			row.putLocal("dCategoryDescription", "System Content");
        			row.putLocal("dDispAuthority", "sysadmin");
        			row.putLocal("dSeriesID", "0");
        			row.putLocal("dIsPermanent", "0");
        			row.putLocal("dIsVital", "0");
        			row.putLocal("dVitalReviewer", "");
        			row.putLocal("dVitalPeriod", "0");
        			row.putLocal("dVitalPeriodUnits", "");
        			row.putLocal("xClbraAliasList", "");
        			row.putLocal("xClbraUserList", "");
        			row.putLocal("dSecurityGroup", "RecordsGroup");
        			row.putLocal("dDocAccount", "");
        			row.putLocal("dDocAuthor", "sysadmin");
        			row.putLocal("dDispositionType", "0");
        			row.putLocal("dIsNoRevisionsCategory", "0");
        			row.putLocal("dIsNoDeleteCategory", "0");
        	    	ResultSet rset = a_ws.createResultSet("Qcategory", row);
        	    	if (rset.isEmpty())
        	    	{
						CompInstallUtils.executeService(a_ws, "CREATE_CATEGORY", row);
        	    	}
                }
                catch (ServiceException se)
                {
            		IdcMessage msg = new IdcMessage("csRmaUnableToCreateCategory", "System");
            		Report.warning("rminstall", se, msg);
                }
                rmaUpdate = "18";
                a_loader.setDBConfigValue("ComponentUpdate", compName, m_strInstallVersion, rmaUpdate);
            }
			if (rmaUpdate.equals("18"))
            {
                // The root series "0" gets today's ODBC date only when its dLastModifiedDate is
                // empty.
                DataBinder row = new DataBinder();
                row.putLocal("dSeriesID", "0");
                ResultSet rs = a_ws.createResultSet("Qseries", row);  
				String dLastModifiedDate = rs.getStringValueByName("dLastModifiedDate");
				if (dLastModifiedDate == null || dLastModifiedDate.length() == 0)
				{
					String currentDate = LocaleUtils.formatODBC(new Date());
					row.putLocal("dLastModifiedDate", currentDate);
					a_ws.execute("UseriesLastModifiedDate", row);          						
				}
                rmaUpdate = "19";
                a_loader.setDBConfigValue("ComponentUpdate", compName, m_strInstallVersion, rmaUpdate);
            }            
			// Creates the MyFavorites root series when missing, then reloads the root series list
			// so the cache shows it.
			if (rmaUpdate.equals("19"))
            {
                DataBinder row = new DataBinder();
                row.putLocal("dSeriesID", "MyFavorites");
                ResultSet rs = a_ws.createResultSet("Qseries", row);  
				if (rs.isEmpty())
				{
					row.putLocal("dSeriesName", "wwRmaMyFavoriteFilePlan");
					row.putLocal("dSeriesDescription", "");
					row.putLocal("dParentSeriesID", "");
					row.putLocal("dIsRootSeries", "1");	
					row.putLocal("dIsHidden", "0");
					String currentDateString = LocaleUtils.formatODBC(new Date());
					row.putLocal("dLastModifiedDate", currentDateString);	
					row.putLocal("dDepth", "0");
					row.putLocal("xClbraAliasList", "");
					row.putLocal("xClbraUserList", "");
					row.putLocal("dSecurityGroup", "");
					row.putLocal("dDocAccount", "");
					row.putLocal("dDocAuthor", "");
					a_ws.execute("Iseries", row);
					NorraNoTables.loadRootSeriesList(a_ws);
				}   			
                rmaUpdate = "20";
                a_loader.setDBConfigValue("ComponentUpdate", compName, m_strInstallVersion, rmaUpdate);
            }            
			if (rmaUpdate.equals("20"))
            {
				// With RmaAllowDeleteRecordsNotMetadata true, old delete actions are renamed to
				// the NotMeta form; when false, the same value is written back and the UPDATE
				// leaves the rows as they were.
				boolean isAllowDeleteNotMetadata = SharedObjects.getEnvValueAsBoolean("RmaAllowDeleteRecordsNotMetadata", false);
				String newDispAction = "wwRmaDeleteAllRevisions";
				if (isAllowDeleteNotMetadata)
				{
					newDispAction = "wwRmaDeleteAllRevisionsNotMeta";
				}
				String tablesArray[] = new String[] {"Dispositions", "DispositionsHistory", "RecordsProcessingSteps", "FoldersProcessingSteps"};
				Vector tables = new Vector();
        		for (int i = 0; i < tablesArray.length; i++)
        		{
        			tables.add(tablesArray[i]);
        		}
				// Each external source adds two tables: a source with tableName "Ext" adds ExtDH
				// and ExtPS to the four built-in tables.
				DataResultSet sources = SharedObjects.getTable("ExternalSource");
				if (sources != null && !sources.isEmpty())
				{
					sources.first();
					while (sources.isRowPresent())
					{
						tables.add(sources.getStringValueByName("tableName") + "DH");
						tables.add(sources.getStringValueByName("tableName") + "PS");
						sources.next();
					}
				}
				// A listed table is updated only when getTableList contains it, so a missing
				// source table is skipped instead of failing the step.
				String[] tableList = a_ws.getTableList();
				for (int i = 0; i < tables.size(); i++)
				{
					String tableName = (String)tables.elementAt(i);
					int index = StringUtils.findStringIndexEx(tableList, tableName, true);
					if (index >= 0)
					{
		                String sql = "UPDATE " + tableName + " SET dDispAction = '" + newDispAction + "' WHERE dDispAction = 'wwRmaDeleteAllRevisions'";
		                a_ws.executeSQL(sql);
					}
				}
                rmaUpdate = "21";
                a_loader.setDBConfigValue("ComponentUpdate", compName, m_strInstallVersion, rmaUpdate);
            }            
			if (rmaUpdate.equals("21"))
            {
            	if (!hasUserMetaData(m_strCategoryScreeningFieldsUserMeta))
            	{
                	addUpdateUserMetaData(a_ws, m_strCategoryScreeningFieldsUserMeta, "Memo", "ap" + m_strCategoryScreeningFieldsUserMeta, "1", "multi", m_strCategoryScreeningFieldsUserOptionList, "0", "0", "", "ADD");
            	}
            	if (!hasUserMetaData(m_strFolderScreeningFieldsUserMeta))
            	{
                	addUpdateUserMetaData(a_ws, m_strFolderScreeningFieldsUserMeta, "Memo", "ap" + m_strFolderScreeningFieldsUserMeta, "1", "multi", m_strFolderScreeningFieldsUserOptionList, "0", "0", "", "ADD");
            	}
                rmaUpdate = "22";
                a_loader.setDBConfigValue("ComponentUpdate", compName, m_strInstallVersion, rmaUpdate);
            }            
			// OptionsList.dOption grows to 100 characters
			String strDbConfigUpdate = a_loader.getDBConfigValue("ComponentUpdate", compName + " OptionListLength", m_strInstallVersion);
			if (strDbConfigUpdate == null || !strDbConfigUpdate.equals("1"))
			{
				try
				{
					changeFieldLength(a_ws, "OptionsList", new String[]{"dKey", "dOrder"}, new String[] { "dOption" }, new int[] { 100 });
				}
				catch (Exception e)
				{
			    	SystemUtils.err(e, "csInstallError");
		        	e.printStackTrace();
				}
				a_loader.setDBConfigValue("ComponentUpdate", compName + " OptionListLength", m_strInstallVersion, "1");
			}
            // When DoInitialPostInstallConfiguration is true, steps 22 onward, the metadata-set
            // migration and the discovery grant are all skipped and the counter stays at 22.
            boolean isInitialPostInstallConfig = SharedObjects.getEnvValueAsBoolean("DoInitialPostInstallConfiguration", false);
            
            if (!isInitialPostInstallConfig)
            {
	            // Step 22 makes sure config.cfg exists (writing one newline into a new file),
	            // stores the component preference data in it, publishes the schema with publishing
	            // turned on and restores it to off only if it was off at start, deletes the cached
	            // tables on disk and writes RMAInstallSettings.hda.
	            if (rmaUpdate.equals("22"))
				{
					String strInstallID = CompInstallUtils.getInstallID(compName);
					String locDir = CompInstallUtils.getInstallConfPath(strInstallID, compName);
					FileUtils.checkOrCreateSubDirectory(DirectoryLocator.getAppDataDirectory() + "components/", compName + "/");					
					File f = new File(locDir + "config.cfg");
					if (!f.exists())
					{
					    FileWriter bw = null;
	                    bw = new FileWriter(f);
	                    bw.write("\n");
	                    bw.close();
					}
					CompInstallUtils.setFileProperty(a_configData, locDir + "config.cfg");		
	                SharedObjects.putEnvironmentValue("EnableSchemaPublish", "true");
	                CompInstallUtils.executeService(a_ws, "PUBLISH_SCHEMA", a_data);
	                if (!isSchemaEnabled)
	                {
	    				SharedObjects.putEnvironmentValue("EnableSchemaPublish", "false");            	            	
	                }
					NorraNoTables.deleteCachedFromDisk(a_ws);
					rememberInstallConfigFlag();
	                rmaUpdate = "23";
	                a_loader.setDBConfigValue("ComponentUpdate", compName, m_strInstallVersion, rmaUpdate);
				}
	            if (rmaUpdate.equals("23"))
				{
					String sql = "UPDATE Folders SET dIsFilePlan = 'N' WHERE dIsFilePlan IS NULL OR dIsFilePlan = ''";
	            	a_ws.executeSQL(sql);
	                rmaUpdate = "24";
	                a_loader.setDBConfigValue("ComponentUpdate", compName, m_strInstallVersion, rmaUpdate);
				}
	            if (rmaUpdate.equals("24"))
				{
                    // The old role rows are renamed only when no rmalocalrecordsofficer role
                    // exists yet, so an existing role of the new name is never duplicated; user
                    // attribute rows are renamed whenever any still use rmaprivileged.
                    DataBinder db = new DataBinder();
                    db.putLocal("dRoleName", m_strPrivRole);
                    ResultSet rs = a_ws.createResultSet("Qrole", db);
                    // rename the old role in the role definitions
                    if (rs.isEmpty())
                    {
                    	String sql = "UPDATE RoleDefinition SET dRoleName = 'rmalocalrecordsofficer' WHERE dRoleName = 'rmaprivileged'";
                    	a_ws.executeSQL(sql);
                    }
                    // rename the old role in the user security attributes
                    db = new DataBinder();
                    db.putLocal("dAttributeType", "role");
                    db.putLocal("dAttributeName", "rmaprivileged");
                    rs = a_ws.createResultSet("QuserSecurityAttributeByType", db);
                    if (!rs.isEmpty())
                    {
		            	String sql = "UPDATE UserSecurityAttributes SET dAttributeName = 'rmalocalrecordsofficer' WHERE dAttributeName = 'rmaprivileged'";
		            	a_ws.executeSQL(sql);
                    }
	                rmaUpdate = "25";
	                a_loader.setDBConfigValue("ComponentUpdate", compName, m_strInstallVersion, rmaUpdate);
				}
	            // Sets privilege 3 on RecordsGroup again for the renamed role.
	            if (rmaUpdate.equals("25"))
				{
					if (hasRole(m_strPrivRole, a_ws))
					{
	                    DataBinder row = new DataBinder();
	                    row.putLocal("dRoleName", m_strPrivRole);
	                    ResultSet rs = a_ws.createResultSet("QroleDisplayName", row);
	                    String strDisplayName = rs.getStringValueByName("dRoleDisplayName");
	                    updateRole(m_strPrivRole, m_strRecordsSecurityGroup, (long)3, strDisplayName, a_ws);
					}
					rmaUpdate = "26";
	                a_loader.setDBConfigValue("ComponentUpdate", compName, m_strInstallVersion, rmaUpdate);
				}
	            if (rmaUpdate.equals("26"))
				{ 
					// Steps 26 to 28 disable the listed fields in DocMetaDefinition and clear
					// their option-list settings.
					String sql = "UPDATE DocMetaDefinition SET dIsEnabled = 0, dIsSearchable=0  WHERE dName LIKE 'xIsRecord'";
	            	a_ws.executeSQL(sql);
					rmaUpdate = "27";
	                a_loader.setDBConfigValue("ComponentUpdate", compName, m_strInstallVersion, rmaUpdate);
				}
	            if (rmaUpdate.equals("27"))
				{ 
					String sql = "UPDATE DocMetaDefinition SET dIsEnabled = 0, dIsSearchable=0 , dIsOptionList=0, dOptionListKey=null, dOptionListType=null WHERE dName LIKE 'xLifeCycleID'";
	            	a_ws.executeSQL(sql);
					rmaUpdate = "28";
	                a_loader.setDBConfigValue("ComponentUpdate", compName, m_strInstallVersion, rmaUpdate);
				}
	            if (rmaUpdate.equals("28"))
				{ 
					String sql = "UPDATE DocMetaDefinition SET dIsEnabled = 0, dIsSearchable=0 , dIsOptionList=0, dOptionListKey=null, dOptionListType=null WHERE dName LIKE 'xRMProfileTrigger'";
	            	a_ws.executeSQL(sql);
	                
	            	// xIdcProfile is filled with the original value from xRMProfileTrigger
	            	String dField = "xRMProfileTrigger";
				    // The stored trigger values are copied only when both columns exist in
				    // DocMeta.
				    if (CUCommonUtils.isColumnExistsInTable(a_ws, "DocMeta", dField) && CUCommonUtils.isColumnExistsInTable(a_ws, "DocMeta", "xIdcProfile"))
				    {
				        sql = "UPDATE DocMeta SET xIdcProfile=" + dField;
						a_ws.executeSQL(sql);
				    }
				    
		            // Rows are inserted with orders 0, 1, 2 in table order; a failed insert is
		            // traced and does not advance order, so the next row takes that number.
		            DataResultSet drs = (DataResultSet)SharedObjects.getTable("RMProfileTriggerListInstall");
		            int order = 0;
				    drs.first();
					while (drs.isRowPresent())
					{
						try
						{
							String dName = drs.getStringValueByName("dName");
							DataBinder dBinder = new DataBinder();
							dBinder.putLocal("dProfileTriggerValue", dName);
							dBinder.putLocal("dProfileTriggerOrder", order + "");
							a_ws.execute("IRMProfileTriggerValues", dBinder);
							order++;
						}
						catch (Exception e)
						{
							Report.trace("rma", "RMProfileTriggerListInstall", e);
						}
						drs.next();
					}
					rmaUpdate = "29";
	                a_loader.setDBConfigValue("ComponentUpdate", compName, m_strInstallVersion, rmaUpdate);
				}
	            if (rmaUpdate.equals("29"))
		        {
		            // The alias is added only when Qalias finds no row; its display name is
		            // localized for the current context.
		            if (!hasAlias("RmaReviewers", a_ws))
		            {
	                	DataBinder row = new DataBinder();
	                	row.putLocal("dAlias", "RmaReviewers");
	                	row.putLocal("dAliasDescription", "RmaReviewers");
	                	row.putLocal("dAliasDisplayName", LocaleResources.getString("wwRmaReviewersAliasDisplay", a_context));
	                	row.putLocal("dAliasUser", "");
		            	CompInstallUtils.executeService(a_ws, "ADD_ALIAS", row);	                	
		            }					
					rmaUpdate = "30";
	                a_loader.setDBConfigValue("ComponentUpdate", compName, m_strInstallVersion, rmaUpdate);
				}
	            if (rmaUpdate.equals("30"))
					{
		            	if (!hasUserMetaData(m_strRetStepsScreeningFieldsUserMeta))
		            	{
		                	addUpdateUserMetaData(a_ws, m_strRetStepsScreeningFieldsUserMeta, "Memo", "ap" + m_strRetStepsScreeningFieldsUserMeta, "1", "multi", m_strRetStepsScreeningFieldsUserOptionList, "0", "0", "", "ADD");
		            	}
		                rmaUpdate = "31";
		                a_loader.setDBConfigValue("ComponentUpdate", compName, m_strInstallVersion, rmaUpdate);
					}
		            if (rmaUpdate.equals("31"))
					{
		            	// Every category whose dIsNonRecordsCategory is "0" is marked as allowing
		            	// no revisions.
		            	String sql = "UPDATE Categories SET dIsNoRevisionsCategory = '1' WHERE dIsNonRecordsCategory = '0'";
						a_ws.executeSQL(sql);
		                rmaUpdate = "32";
		                a_loader.setDBConfigValue("ComponentUpdate", compName, m_strInstallVersion, rmaUpdate);
					}
		            if (rmaUpdate.equals("32"))
					{
            			// Repeats the xRMProfileTrigger definition update of step 28 and also
            			// disables xHideIncludeChildFolders.
            			String sql = "UPDATE DocMetaDefinition SET dIsEnabled = 0, dIsSearchable=0 , dIsOptionList=0, dOptionListKey=null, dOptionListType=null WHERE dName LIKE 'xRMProfileTrigger'";
		            	a_ws.executeSQL(sql);							
            			sql = "UPDATE DocMetaDefinition SET dIsEnabled = 0 WHERE dName LIKE 'xHideIncludeChildFolders'";
		            	a_ws.executeSQL(sql);
		                rmaUpdate = "33";
		                a_loader.setDBConfigValue("ComponentUpdate", compName, m_strInstallVersion, rmaUpdate);
					}
		            if (rmaUpdate.equals("33"))
					{
		            	String reviseSql = "UPDATE DocMeta SET xIsRevisionable = '1' where xIsRevisionable IS NULL";
		            	String deleteSql = "UPDATE DocMeta SET xIsDeletable = '1' where xIsDeletable IS NULL";
		            	String editSql =  "UPDATE DocMeta SET xIsEditable = '1' where xIsEditable IS NULL";
		            	// The three defaults are queued and run together by executeBatch.
		            	a_ws.addBatchSQL(reviseSql);
		            	a_ws.addBatchSQL(deleteSql);
		            	a_ws.addBatchSQL(editSql);
		            	a_ws.executeBatch();
		            	
		                rmaUpdate = "34";
		                a_loader.setDBConfigValue("ComponentUpdate", compName, m_strInstallVersion, rmaUpdate);
					}
		            if (rmaUpdate.equals("34"))
					{
						// rewrite config.cfg without the SpecialAuthGroups key in its ordering
						String strInstallID = CompInstallUtils.getInstallID(compName);
						String locDir = CompInstallUtils.getInstallConfPath(strInstallID, compName);
						File f = new File(locDir + "config.cfg");
						if (f.exists())
						{
							Properties props = new Properties();
							Vector keys = new Vector();
							Vector values = new Vector();
							SystemPropertiesEditor.readFile(props, keys, values, locDir + "config.cfg", null);		
							// values is replaced by an empty vector before writing, and the key
							// order is rebuilt from the property names, leaving SpecialAuthGroups
							// out.
							values = new Vector();
							Enumeration e = props.keys();
					        while (e.hasMoreElements()) 
					        {
					        	String key = (String)e.nextElement();
								if (key.equals("SpecialAuthGroups"))
								{
									continue;	
								}
								keys.addElement(key);	 
					        }
					        SystemPropertiesEditor.writeFile(props, keys, values, new FileOutputStream(locDir + "config.cfg"), null);		
						}
		                rmaUpdate = "35";
		                a_loader.setDBConfigValue("ComponentUpdate", compName, m_strInstallVersion, rmaUpdate);
					}
		            if (rmaUpdate.equals("35"))
					{
		        		// move stored credentials into the credential store
		            	doCSFMigration(a_ws);
		                rmaUpdate = "36";
		                a_loader.setDBConfigValue("ComponentUpdate", compName, m_strInstallVersion, rmaUpdate);
					}
		            // These migrations run on every start outside post-install configuration; each
		            // processed file is renamed with a timestamp suffix, so later starts find
		            // nothing to read.
		            String dirPath = DirectoryLocator.getAppDataDirectory() + "norraNo/config/";
		            updateCustomMetaDefsToMetadataSetDefs(a_ws, dirPath, "customCatMeta.hda", "CategoriesCustomMetaDefinition", "RetentionCategories");
		            updateCustomMetaDefsToMetadataSetDefs(a_ws, dirPath, "customFoldersMeta.hda", "FoldersCustomMetaDefinition", "RecordsFolders");
		            
					// If discovery role doesn't have sysadmin added that has to happen
					if (hasRole(m_strDiscoveryRole, a_ws))
					{
						// Repeated on each start; checkAndAddRoleToSysadmin inserts only when
						// sysadmin lacks the role.
						checkAndAddRoleToSysadmin(m_strDiscoveryRole, a_ws);			
					}
            }
            // From here on, work runs on every pass, whatever the counter.
            loadPerformanceMonitoringFilters(a_data);

			// args wraps props, so the two puts in each row change what the next addBatch sees;
			// all category updates run in one executeBatch after the loop. useUpperCaseKey is read
			// once and applied to every hash.
			ResultSet rset = a_ws.createResultSet("QCategoriesWithoutHashedKey", a_data);
            Properties props = new Properties();
            PropParameters args = new PropParameters(props);
            if (rset != null)
            {
            	DataResultSet drset = new DataResultSet();
            	drset.copy(rset);
            	boolean useUppderCaseKey = RecordsProcessingUtils.useUpperCaseKey(a_ws, "dDocName");
            	for (drset.first(); drset.isRowPresent(); drset.next())
            	{
            		String docName = ResultSetUtils.getValue(drset, "dCategoryID");
            		props.put("dCategoryID", docName);            		
            		String keyValue = RecordsProcessingUtils.sha1UuencodeHashReplaceSpecialCharacters(docName, useUppderCaseKey);
            		props.put("dHashedKey", keyValue);            		
            		a_ws.addBatch("UCategoriesHashedKey", args);            		
            	}
            	a_ws.executeBatch();
            }              
            // Sets the markings fields to view-only in the cached UserMetaDefinition table on
            // every start.
            updateUserViewOnlyFields();
        } // END INSTALL AND UPGRADE BLOCK
        catch (Exception e)
        {
        	// Any exception ends the pass; markers already saved stay saved and the next start
        	// resumes from the stored counter.
        	e.printStackTrace();
            SystemUtils.err(e, LocaleUtils.encodeMessage("csUnableToExecuteInstallFilter", compName));
        }
        return 0;
    }	

	// Ensure the primary keys of the review history and archive map tables are correct
    protected int fixPrimaryKeys(IdcExtendedLoader a_loader, Workspace a_ws, DataBinder a_data, ExecutionContext a_context)
    {
        // Corrects primary keys under its own marker, "NorraNo TableKeys". Null or 0
        // fixes the review history tables, 1 fixes the archive map, and 2 means both are done.
        String compName = "NorraNo";
        // A null binder is replaced, though the key checks below do not read it.
        if (a_data == null)
        {
            a_data = new DataBinder();
        }
        try
        {
			String rmaLoaderConfigName = compName + " TableKeys";
			String rmaTableUpdate = a_loader.getDBConfigValue("ComponentUpdate", rmaLoaderConfigName, m_strInstallVersion);
			if (rmaTableUpdate == null || rmaTableUpdate.equals("0"))
			{
				// For each review history table, a new primary key is applied only when
				// dReviewDate is not already one of its key columns.
				ArrayList tableNames = new ArrayList();
	            NorraNoTables rmt = new NorraNoTables();
				tableNames.add("RecordsReviewHistory");
				tableNames.add("FoldersReviewHistory");
				for (Iterator iter = tableNames.iterator(); iter.hasNext(); ) 
				{
					String table = (String)iter.next();
	                String[] primaryKeys = null;
	                FieldInfo[] attribsfi = null;
	                if (table.equals("RecordsReviewHistory"))
	                {
	                	primaryKeys = new String[]{"dID", "dVitalReviewer", "dReviewDate"};
	                	// Each row gives a column name, its type code and a length; the integer
	                	// and date columns take null for length.
	                	attribsfi = NorraNoTables.createFieldInfo(new String[][]
	                	{
	                		{"dID", m_integer, null},
	                		{"dVitalReviewer", m_varchar, "30"},
	                		{"dReviewDate", m_date, null}
	                	});
	                }
	                else
	                {
	                	attribsfi = NorraNoTables.createFieldInfo(new String[][]
	                	{
	                		{"dFolderID", m_varchar, "100"},
	                		{"dVitalReviewer", m_varchar, "30"},
	                		{"dReviewDate", m_date, null}
	                	});
	                	primaryKeys = new String[]{"dFolderID", "dVitalReviewer", "dReviewDate"};
	                }
	                boolean isdReviewDatePrimary = false;
	        		String[] keys = a_ws.getPrimaryKeys(table);
	        		for (int i = 0; i < keys.length; i++)
	        		{
	        			if (keys[i].equalsIgnoreCase("dReviewDate"))
	        			{
	        				isdReviewDatePrimary = true;
	        				break;
	        			}
	        		}
	        		if (!isdReviewDatePrimary)
	        		{
						rmt.updateTablePrimaryKey(a_ws, table, primaryKeys, attribsfi);	        			
	        		}
				}
    			// The marker moves to "1" only after both tables pass; an exception in the loop
    			// goes to the outer catch and leaves it unchanged, so the next start tries again.
    			rmaTableUpdate = "1";
    	        a_loader.setDBConfigValue("ComponentUpdate", rmaLoaderConfigName, m_strInstallVersion, rmaTableUpdate);			
			}
			// Runs in the same pass once the first stage has written "1".
			if (rmaTableUpdate.equals("1"))
			{
                String[] primaryKeys = new String[]{"dBatchID", "dIsMetaLocation", "dDispositionID"};
                FieldInfo[] attribsfi = NorraNoTables.createFieldInfo(new String[][]
                {
                	{"dBatchID", m_varchar, "32"},
                	{"dIsMetaLocation", m_varchar, "1"},
                	{"dDispositionID", m_varchar, "32"}
                });
                NorraNoTables rmt = new NorraNoTables();
                // Any failure is swallowed and the marker still moves to "2", so the archive map
                // key is attempted once.
                try
        		{
					rmt.updateTablePrimaryKey(a_ws, "RmaSimpleStorageArchiveMap", primaryKeys, attribsfi);
				}
				catch (Exception e)
				{
					// the table may not exist
				}
				rmaTableUpdate = "2";
				a_loader.setDBConfigValue("ComponentUpdate", rmaLoaderConfigName, m_strInstallVersion, rmaTableUpdate);
			}
        }
        catch (Exception e)
        {
        	e.printStackTrace();
            SystemUtils.err(e, LocaleUtils.encodeMessage("csUnableToExecuteInstallFilter", compName));
        }
        return 0;
	}
        
    /**
     * Widens columns either with an in-place alter or by rebuilding the table. pk lists the
     * primary-key columns and fields pairs with newLen by index.
     */
    public static void changeFieldLength(Workspace workspace, String tablename, String[] pk, String[] fields, int[] newLen) throws DataException, ServiceException
    {
        // using new method available for some db where alter statement is supported, unless we are changing length of primary keys
        boolean pkChanged = false;
        // Any resized field that is also a key column forces the rebuild path.
        for (int i=0; i<fields.length; ++i)
        {
            if (StringUtils.findStringIndex(pk, fields[i]) >= 0)
            {
                pkChanged = true;
                break;
            }
        }
        if (pkChanged || !workspace.supportsSqlColumnChange())
        {
            String query = "select * from " + tablename;
            ResultSet rset = workspace.createResultSetSQL(query);
            DataResultSet drset = new DataResultSet();
            drset.copyFieldInfo(rset);
            rset.closeInternals();

            final int nTableFields = drset.getNumFields();
            FieldInfo[] newTableFields = new FieldInfo[nTableFields];
            // The first field's pass copies every column's info; later passes reuse those copies.
            // Example: fields {"dOption"} with newLen {100} gives dOption a maximum length of 100
            // and copies the other columns as they are.
            for (int i = 0; i < fields.length; ++i)
            {
                for (int j = 0; j < nTableFields; ++j)
                {
                    FieldInfo fi = null;
                    if (i == 0)
                    {
                        fi = new FieldInfo();
                        newTableFields[j] = fi;
                        drset.getIndexFieldInfo(j, fi);
                    }
                    else
                    {
                        fi = newTableFields[j];
                    }
                    if (fi.m_name.equals(fields[i]))
                    {
                        fi.m_maxLen = newLen[i];
                    }
                }
            }

            // The rebuild path saves the rows to a lower-case file named after the table, such as
            // optionslist_upgrade.hda in the app data directory, then drops and recreates the
            // table with the new fields and key before serializing the file with the flag false
            // and deleting it.
            SerializeTable st = new SerializeTable(workspace, null);
            String dir = DirectoryLocator.getAppDataDirectory();
            String name = tablename + "_upgrade.hda";
            String tmpName = tablename + "_upgrade_temp.hda";
            name = name.toLowerCase();
            tmpName = tmpName.toLowerCase();
            String filePath = dir + name;
            // A new export is made only when the upgrade file is not already present: it is
            // written under the temp name and renamed, so the final name appears only for a
            // finished export.
            if (FileUtils.checkFile(filePath, false, false) != 0)
            {
                st.serialize(dir, tmpName, tablename, null, true);
                FileUtils.renameFile(dir + tmpName, dir + name);
            }
            workspace.deleteTable(tablename);
            workspace.createTable(tablename, newTableFields, pk);
            st.serialize(dir, name, tablename, null, false);
            FileUtils.deleteFile(dir + name);
        }
        else
		{
			// In-place path: createFieldInfo gives each named field a fixed length of 30, which
			// the loop then replaces with the requested length before alterTable runs.
			FieldInfo[] fiNew = createFieldInfo(fields, 30); // 30 irrelevant
			for (int i = 0; i < newLen.length; ++i)
			{
				fiNew[i].m_maxLen = newLen[i];
			}
			workspace.alterTable(tablename, fiNew, null, pk);
		}
    }
    
    /**
     * Builds one FieldInfo per name with the same maximum length; a defLen of 0 or less leaves the
     * fields marked as not fixed-length.
     */
    public static FieldInfo[] createFieldInfo(String[] fields, int defLen)
    {
        FieldInfo[] fi = new FieldInfo[fields.length];
        for (int i = 0; i < fi.length; ++i)
        {
            fi[i] = new FieldInfo();
            fi[i].m_name = fields[i];
            fi[i].m_isFixedLen = defLen > 0;
            fi[i].m_maxLen = defLen;
        }
        return fi;
    }
    
    /**
     * Deletes the ComponentInstall and ComponentUpdate markers for both NorraNo and
     * RetentionManager, so a later install starts the ladder from the beginning, then removes the
     * category dispositions workflow. Errors are logged and 0 is returned.
     */
    protected int doUninstall(IdcExtendedLoader a_loader, Workspace a_ws, DataBinder a_data, ExecutionContext a_context)
    {
        String compName = "NorraNo";
        try
        {
           	 // also remove Retention Manager entries
            a_ws.executeSQL("DELETE FROM Config WHERE (dSection = 'ComponentInstall' OR dSection = 'ComponentUpdate') AND (dName = 'NorraNo' OR dName ='RetentionManager')");

            // remove workflows
            configureWorkflow(false, a_ws);
        }
        catch (Exception e)
        {
            SystemUtils.err(e, LocaleUtils.encodeMessage("csUnableToUninstallComponent", compName));
        }
        return 0;
    }
    
    /**
     * Scans the cached UserMetaDefinition table, not the database, for an exact, case-sensitive
     * umdName match; a null or empty table gives false.
     */
    protected boolean hasUserMetaData(String umdName) throws ServiceException
    {
        ResultSet rs = SharedObjects.getTable("UserMetaDefinition"); 
        if (rs == null || rs.isEmpty())
        {
        	return false;	
        }
        rs.first();
        do
        {
        	String strName = ResultSetUtils.getValue(rs, "umdName");
        	if (strName.equals(umdName))
        	{
        		return true;	
        	}
        } while (rs.next());
        return false;
    }
    
    /**
     * Same scan as hasUserMetaData, returning the umdCaption of the first matching row, or "" when
     * the table is null, empty or has no such name.
     */
    protected String getUserMetaDataCaption(String umdName) throws ServiceException
    {
        ResultSet rs = SharedObjects.getTable("UserMetaDefinition"); 
        if (rs == null || rs.isEmpty())
        {
        	return "";	
        }
        rs.first();
        do
        {
        	String strName = ResultSetUtils.getValue(rs, "umdName");
        	if (strName.equals(umdName))
        	{
        		String caption = ResultSetUtils.getValue(rs,"umdCaption");
        		return caption;	
        	}
        } while (rs.next());
        return "";
    }
    
    /**
     * Registers or edits a user metadata field with UPDATE_USER_META, then updates the Users table
     * with UPDATE_USER_META_TABLE; action is "ADD" or "EDIT". Every failure is rethrown as a
     * ServiceException carrying only the message.
     */
    protected void addUpdateUserMetaData(Workspace a_ws, String umdName, String umdType, String umdCaption, String umdIsOptionList, String umdOptionListType, String umdOptionListKey, String umdIsAdminEdit, String umdIsViewOnly, String umdDefaultValue, String action) throws ServiceException
    {
    	String overrideBitFlag = null;
    	try
		{
			// A new override bit is calculated for each call from the cached definitions, so an
			// EDIT call also gets a fresh bit.
			overrideBitFlag = calculateOverrideBitFlag();
		}
		catch (DataException e)
		{
			throw new ServiceException(e.getMessage());
		}
    	
    	DataBinder db = new DataBinder();
    	db.putLocal("umdName", umdName);
    	db.putLocal("umdType", umdType);
    	db.putLocal("umdCaption", umdCaption);
    	db.putLocal("umdIsOptionList", umdIsOptionList);
    	db.putLocal("umdOptionListType", umdOptionListType);
    	db.putLocal("umdOptionListKey", umdOptionListKey);
    	db.putLocal("umdIsAdminEdit", umdIsAdminEdit);
    	db.putLocal("umdIsViewOnly", umdIsViewOnly);
    	db.putLocal("umdOverrideBitFlag", overrideBitFlag);    	
    	db.putLocal("umdDefaultValue", umdDefaultValue);
    	db.putLocal("action", action);
    	try
    	{
    		CompInstallUtils.executeService(a_ws, "UPDATE_USER_META", db);
    		// When the table change fails, the same binder is reused with action DELETE to remove
    		// the definition just registered; if that delete also fails, the outer catch reports
    		// it.
    		try
    		{
    			CompInstallUtils.executeService(a_ws, "UPDATE_USER_META_TABLE", db);    			
    		}
    		catch (ServiceException e)
    		{
            	db.putLocal("umdName", umdName);
            	db.putLocal("action", "DELETE");
        		CompInstallUtils.executeService(a_ws, "UPDATE_USER_META", db);	
    		}
    	}
    	catch (Exception e)
    	{
    		throw new ServiceException(e.getMessage());
    	}
    }
    
    /**
     * Creates the document metadata field, or updates it when MetaFieldUtils.hasDocMetaDef finds
     * it, with the same arguments apart from the final flag. newProps gets envName mapped to
     * metaName only when the update succeeds; failures are logged and not thrown.
     */
    protected void addMetaAndSetEnv(Workspace workspace, Properties newProps, String envName, String metaName, String caption, String type)
    {
    		try
    		{
    			if (MetaFieldUtils.hasDocMetaDef(metaName))
    			{
    				MetaFieldUtils.updateMetaData(workspace, null, metaName, caption, type, "0", "1", "0", "0", "", "", "","1", false);
    			}
    			else
    			{
    				MetaFieldUtils.updateMetaData(workspace, null, metaName, caption, type, "0", "1", "0", "0", "", "", "","1", true);
    			}
        		newProps.put(envName, metaName);
    		}
    		catch (Exception e)
    		{
		    	SystemUtils.err(e, LocaleUtils.encodeMessage("csUnableToAddCustomMetadata", metaName));
    		}
    	
    }
    
    /**
     * Prefixes "!" so the text is localized as a message key: "wwRmaX" is looked up as "!wwRmaX".
     */
    protected static String getCaption(String strCaption, ExecutionContext a_context)
    {
        return LocaleResources.localizeMessage("!" + strCaption, a_context);
    }

    /**
     * True when the Qrole query returns any row for the role name.
     */
    protected boolean hasRole(String strRole, Workspace a_ws) throws DataException
    {
        DataBinder row = new DataBinder();
        row.putLocal("dRoleName", strRole);
        ResultSet rs = a_ws.createResultSet("Qrole", row);
        if (rs.isEmpty())
        {
        	return false;	
        }
        return true;
    }
    
    /**
     * Runs EDIT_ROLE with the group, the privilege written as a decimal string, and the display
     * name, which the callers read from QroleDisplayName first so it stays the same.
     */
    protected void updateRole(String strRole, String strSecurityGroup, long nPrivilege, String strDisplayName, Workspace a_ws) throws ServiceException
    {
        DataBinder row = new DataBinder();
        row.putLocal("dRoleName", strRole);
        row.putLocal("dGroupName", strSecurityGroup);
        row.putLocal("dPrivilege", String.valueOf(nPrivilege));
        row.putLocal("dRoleDisplayName", strDisplayName);
        CompInstallUtils.executeService(a_ws, "EDIT_ROLE", row);
    }
    
    /**
     * Creates the role with privilege 0, then inserts a sysadmin attribute row for it with
     * privilege 15, without first checking for an existing row.
     */
    protected void addRole(String strRole, Workspace a_ws) throws ServiceException, DataException
    {
        DataBinder row = new DataBinder();
        row.putLocal("dRoleName", strRole);
        row.putLocal("dPrivilege", "0");
        CompInstallUtils.executeService(a_ws, "ADD_ROLE", row);
        a_ws.executeSQL("insert into UserSecurityAttributes (dUserName, dAttributeName, dAttributeType,dAttributePrivilege) values ('sysadmin', '" + escapeSqlQuotes(strRole) + "', 'role', 15)");
    }
    
    /**
     * Inserts the sysadmin role row with privilege 15 only when the SELECT finds none, so calling
     * it repeatedly adds at most one row.
     */
    protected void checkAndAddRoleToSysadmin(String strRole, Workspace a_ws) throws ServiceException, DataException
    {
    	String query = "SELECT * FROM UserSecurityAttributes WHERE dUserName = 'sysadmin' AND dAttributeType = 'role' AND dAttributeName = '" + escapeSqlQuotes(strRole) + "'";
        ResultSet rset = a_ws.createResultSetSQL(query);
        if (rset == null || rset.isEmpty())
        {
            a_ws.executeSQL("insert into UserSecurityAttributes (dUserName, dAttributeName, dAttributeType,dAttributePrivilege) values ('sysadmin', '" + escapeSqlQuotes(strRole) + "', 'role', 15)");
        }
    }
    
    
    /**
     * True when the Qgroup query returns any row for the group name.
     */
    protected boolean hasSecurityGroup(String strSecurityGroup, Workspace a_ws) throws DataException
    {
        DataBinder row = new DataBinder();
        row.putLocal("dGroupName", strSecurityGroup);
        ResultSet rs = a_ws.createResultSet("Qgroup", row);
        if (rs.isEmpty())
        {
        	return false;	
        }
        return true;
    }
    
    /**
     * Creates the group with privilege 0, using its name as the description.
     */
    protected void addSecurityGroup(String strSecurityGroup, Workspace a_ws) throws ServiceException
    {
        DataBinder row = new DataBinder();
        row.putLocal("dGroupName", strSecurityGroup);
        row.putLocal("dDescription", strSecurityGroup);
        row.putLocal("dPrivilege", "0");
        CompInstallUtils.executeService(a_ws, "ADD_GROUP", row);
    }
    
    /**
     * Example: "7.3.5" is cut to "7" and returns 7. A version with no dot is parsed whole, and one
     * that does not start with digits makes Integer.valueOf throw out of doFilter.
     */
    protected int getSignificantVersion()
    {
		String strVersion = VersionInfo.getProductVersionInfo();
		int nIndex = strVersion.indexOf(".");
		if (nIndex != -1)
		{
			strVersion = strVersion.substring(0, nIndex);
		}
		return Integer.valueOf(strVersion);
    }
    
    /**
     * Picks the next power-of-two override bit for a new user metadata field. Example: stored
     * flags 16, 32 and 64 give 128; with no stored flag of 16 or more the result is 16. When
     * doubling would pass 0x20000000, the search below takes over.
     */
    protected static String calculateOverrideBitFlag() throws DataException
    {
        DataResultSet data = SharedObjects.getTable("UserMetaDefinition");
        FieldInfo info = new FieldInfo();
        Vector usedBits = new Vector();
        int highBit = 0;
        int bit = m_lowBitValue;
        if (data.getFieldInfo("umdOverrideBitFlag", info))
        {
            String value;
            data.first();
            while (data.isRowPresent())
            {
                value = (String)data.getStringValue(info.m_index);
                if (value != null)
                {
                    usedBits.addElement(value);
                    int v = Integer.parseInt(value);
                    if ( v > highBit && v >= m_lowBitValue)
					{
						highBit = v; 
					}
                }
                data.next();
            }
            if (highBit >= m_lowBitValue)
			{
				bit = highBit * 2; 
			}
        }
        if (bit > m_highBitValue)
        {
            // Tries 16, 32, 64 and upward until a decimal string not in usedBits is found; with
            // flags 16, 64 and 0x20000000 in use it returns 32. If every bit up to the limit is
            // taken, DataException is thrown.
            for(bit = m_lowBitValue; usedBits.contains("" + bit); bit *= 2) {}
            if (bit > m_highBitValue)
            {
                throw new DataException("!apUserMetaBitValueHigh");    
            }
        }
        return String.valueOf(bit);
    }    
   
    // Writes RMAInstallSettings.hda flagging a full records management install
    protected void rememberInstallConfigFlag() throws DataException, ServiceException
    {
    	// Writes RMAInstallSettings.hda with IsFullNorraNo=true, creating
    	// norraNo/config/ under the app data directory if needed.
    	DataBinder binder = new DataBinder();
        String dir = DirectoryLocator.getAppDataDirectory();
        String fileName = "RMAInstallSettings.hda";
        FileUtils.checkOrCreateSubDirectory(dir, "norraNo/config/");
        dir = dir + "norraNo/config/";
        binder.putLocal("IsFullNorraNo", "true");
        ResourceUtils.serializeDataBinder(dir, fileName, binder, true, false);
    }
    
    // If Retention Manager was installed before, add the audit approval recurring trigger when it is missing
    protected void upgradeRetentionToNorraNo(Workspace a_ws) throws DataException, ServiceException
    {    	
    	// Runs only when the Config table holds any RetentionManager row; without one there is
    	// nothing to carry over.
    	String query = "SELECT * FROM Config WHERE dName='RetentionManager'";
    	ResultSet rset = a_ws.createResultSetSQL(query);
		if (rset == null || rset.isEmpty())
		{
			return;	
		}
		String query2 = "Select DocMetaField FROM RecurringTriggers WHERE dTriggerName='wwRmaAuditApproval'";
		rset = a_ws.createResultSetSQL(query2);
		// only if the audit approval trigger is not defined
		if (rset != null && rset.isEmpty())
		{
			String insertSQL = "INSERT INTO RecurringTriggers(dTriggerName, DocMetaField, FoldersField,dIsBuiltIn) values ('wwRmaAuditApproval','xAuditPeriod','dAuditPeriod',1)";
			a_ws.executeSQL(insertSQL);
			// Reloads the trigger list so the shared cache includes the inserted row.
			NorraNoTables.loadEventTriggerList(a_ws);
		}   			
    }
    
    /**
     * For every role row returned for the group, copies dRmaPrivilege into dCustomPrivilege
     * through UroleDefinitionCustom; empty or "0" values are skipped. A null query result returns
     * at once.
     */
    protected void updateRmaRightsToCustomRights(Workspace ws, String groupName) throws DataException, ServiceException
    {
		Properties props = new Properties();
		PropParameters args = new PropParameters(props);
		props.put("dGroupName", groupName);
        ResultSet rset = ws.createResultSet("QgroupNameRole", args); 
        if (rset == null)
		{
			return;	
		}
        DataResultSet drset = new DataResultSet();
		drset.copy(rset);
		for (drset.first(); drset.isRowPresent(); drset.next())
		{
			// Each row's own properties become the query parameters, so dGroupName and dRoleName
			// come from that row.
			props = drset.getCurrentRowProps();
			args = new PropParameters(props);
			String rmaPriv = props.getProperty("dRmaPrivilege");
			if (rmaPriv == null || rmaPriv.length() == 0 || rmaPriv.equals("0"))
			{
				continue;	
			}
			// duplicate old privilege settings into new column
			props.put("dCustomPrivilege", rmaPriv);
			ws.execute("UroleDefinitionCustom", args);
		}
    }
    
    /**
     * Copies custom metadata definitions saved in an hda file into MetadataSetDefs under the given
     * set name, adding their option lists, then renames the file so it is read only once.
     */
    protected void updateCustomMetaDefsToMetadataSetDefs(Workspace a_ws, String dirPath, String fileName, String resultSet, String metadataSet) throws ServiceException, DataException
    {
        File f = new File(dirPath, fileName);
        if (f.exists() && f.canRead())
        {
            String[] tableList = a_ws.getTableList();
    		// Without a MetadataSetDefs table the method returns and leaves the file in place, so
    		// a later start can still migrate it.
    		int index = StringUtils.findStringIndexEx(tableList, "MetadataSetDefs", true);
    		if (index < 0)
    		{
    			return;	
    		}
        	DataBinder db = ResourceUtils.readDataBinder(dirPath, fileName);
        	
    		DataResultSet drset = (DataResultSet)db.getResultSet(resultSet);
    		for (drset.first(); drset.isRowPresent(); drset.next())
    		{
    			String dName = drset.getStringValueByName("dName");
    			String dOptionListKey = drset.getStringValueByName("dOptionListKey");
    			String currentDate = LocaleUtils.formatODBC(new Date());
	            String sql = "SELECT * FROM MetadataSetDefs WHERE dMetadataSet='" + escapeSqlQuotes(metadataSet) + "' " +
	            	"AND dName='" + escapeSqlQuotes(dName) + "'";
	            ResultSet rset = a_ws.createResultSetSQL(sql);
	            // A definition already in the set is left untouched, along with its option list.
	            if (!rset.isRowPresent())
	            {
	                sql = "INSERT INTO MetadataSetDefs (dMetadataSet, dName, dCreateDate, dLastModifiedDate, " +
	                    " dType, dIsRequired, dIsEnabled, dIsSearchable, dCaption, ";
	                sql += " dIsOptionList, dOptionListKey, dDefaultValue, dOptionListType) ";
	                sql += " VALUES (";
	                sql += "'" + escapeSqlQuotes(metadataSet) + "', ";
	                sql += "'" + escapeSqlQuotes(dName) + "', ";
	                sql += currentDate + ", ";
	                sql += currentDate + ", ";
	                sql += "'" + escapeSqlQuotes(drset.getStringValueByName("dType")) + "', ";
	                sql += "'" + escapeSqlQuotes(drset.getStringValueByName("dIsRequired")) + "', ";
	                sql += "'" + escapeSqlQuotes(drset.getStringValueByName("dIsEnabled")) + "', ";
	                sql += "'" + escapeSqlQuotes(drset.getStringValueByName("dIsSearchable")) + "', ";
	                sql += "'" + escapeSqlQuotes(drset.getStringValueByName("dCaption")) + "', ";
	                sql += "'" + escapeSqlQuotes(drset.getStringValueByName("dIsOptionList")) + "', ";
        			sql += "'" + escapeSqlQuotes(dOptionListKey) + "', ";
        			sql += "'" + escapeSqlQuotes(drset.getStringValueByName("dDefaultValue")) + "', ";
        			sql += "'" + escapeSqlQuotes(drset.getStringValueByName("dOptionListType")) + "')";
        			a_ws.executeSQL(sql);
        			String dOptionListEntries = drset.getStringValueByName("dOptionListEntries");
        			if (dOptionListEntries != null && dOptionListEntries.length() > 0)
        			{
        				// Example: entries "Red, Blue" become rows Red with order 1 and Blue with
        				// order 2. The OptionsList lookup is made once, so entries are inserted
        				// only when the key had no options at all.
        				String[] entries = dOptionListEntries.split(",");
        				sql = "SELECT * FROM OptionsList WHERE dKey = '" + escapeSqlQuotes(dOptionListKey) + "'";
        				ResultSet row = a_ws.createResultSetSQL(sql);
        				for (int i = 0; i < entries.length; i++)
        				{
        		            if (!row.isRowPresent())
        		            {
        						String entry = entries[i].trim();
        		            	sql = "INSERT INTO OptionsList (dKey, dOption, dOrder) VALUES ('" + escapeSqlQuotes(dOptionListKey) + "', '" + escapeSqlQuotes(entry) + "', " + (i + 1) + ")";
        		            	a_ws.executeSQL(sql);
        		            }
        				}
        			}
	            }
    		}
    		
        	Date date = new Date();
        	// The file gets the current time in milliseconds as a suffix, such as
        	// customCatMeta.hda-<millis>, so the exists check fails on later starts.
        	File renameFile = new File(dirPath + fileName + "-" + date.getTime());
        	f.renameTo(renameFile);
        }
    }

    // Doubles single quotes so the value can be placed in a SQL string literal
    protected static String escapeSqlQuotes(String value)
    {
        if (value == null)
        {
            return null;
        }
        return value.replace("'", "''");
    }
    
    /**
     * Does nothing unless RmaEnablePerformanceMonitoring is true; then the shared
     * PerformanceMonitoringFilters table is put into the binder, cached as filters, registered and
     * logged. A null result from cacheFilters registers nothing.
     */
    public static void loadPerformanceMonitoringFilters(DataBinder binder) throws ServiceException, DataException
    {
    	// if performance monitoring is enabled, cache and register its filters
        boolean enablePerformanceMonitoring = SharedObjects.getEnvValueAsBoolean("RmaEnablePerformanceMonitoring", false);
        if (enablePerformanceMonitoring)
        {
            Vector filters = null;
            String tableName = "PerformanceMonitoringFilters";
            DataResultSet drset = (DataResultSet)SharedObjects.getTable(tableName);
            binder.addResultSet(tableName, drset);
            filters = PluginFilterLoader.cacheFilters(binder, tableName);
    		if (filters != null)
    		{
    			PluginFilters.registerFilters(filters);
    			DataResultSet filterRset = (DataResultSet)binder.getResultSet(tableName);
    			ResourceUtils.doResultSetLog(filterRset, "", "URMPerformanceMonitoringFilters", null);
    		}
        }
    }
    
    /**
     * Adds the RetentionCategory content type when isInstall is true and it does not yet exist;
     * with false nothing is done. Failures are traced and reported rather than thrown.
     */
    protected void addDocType(Workspace a_ws, boolean isInstall)
	{
		try
		{
        	if (isInstall)
        	{
        	    if (!CompInstallUtils.hasDocType("RetentionCategory"))
        	    {
				    DataBinder db = new DataBinder();
				    db.putLocal("dDocType", "RetentionCategory");
				    db.putLocal("dDescription", "wwDocTypeDesc_RetentionCategory");
				    db.putLocal("dGif", "form.gif"); 
				    CompInstallUtils.executeService(a_ws, "ADD_DOCTYPE", db);
        	    }
        	}
			
		}
		catch (Exception e)
		{
			String errMsg = LocaleUtils.encodeMessage("csRmaUnableToCreateRetentionCategoryContentType", null);
			Report.trace("rma.install", null, e);
			Report.error(null, errMsg, e);
		}
	}
    
    /**
    * Removes the Category Dispositions workflow on uninstall.
    */
    protected void configureWorkflow(boolean isInstall, Workspace a_ws)
            throws ServiceException
    {
            try
            {
        DataResultSet cwList = null;
        boolean canChangeWorkflows = false;
        String wfName = "CategoryDispositionsProcess";
        
        // Reading the RecordsGroup workflows or initializing the workflow design manager can fail;
        // the ServiceException thrown for that is caught by the outer catch, reported, and not
        // passed to the caller.
        try
        {
			cwList = getCriteriaWorkflows(a_ws);
            WfDesignManager.init();
            canChangeWorkflows = true;
		}
		catch (ServiceException e)
		{
                String errMsg = null;
            if (isInstall)
            {
                errMsg = LocaleUtils.encodeMessage( 
                            "csPcmInstallErrorPreparingToAddWorkflows", null);
            }
            else
            {
                errMsg = LocaleUtils.encodeMessage( 
                            "csPcmInstallErrorPreparingToRemoveWorkflows", null);
            }
            throw new ServiceException(errMsg, e);
		}

        if (canChangeWorkflows)
        {
				if (isInstall)
				{
					// adding the workflow is not supported
				}
				else
				{
					// The workflow is deleted only when the RecordsGroup list contains its name; a
					// failed delete is likewise reported through the outer catch.
					if (hasEntry(cwList, "dWfName", wfName))
					{
						try
						{
							CompInstallUtils.deleteWorkflow(a_ws, wfName);
						}
						catch (Exception e)
						{
	                        String errMsg = LocaleUtils.encodeMessage(
	                        		"csPcmInstallUnableToRemoveWorkflow", null, wfName);
	                        throw new ServiceException(errMsg, e);
						}
					}
				}            
        }
        else
        {
			IdcMessage msg = new IdcMessage("csRmaCantChangeWorkflows");
			Report.error("rma", null, msg);
        } 
            }
            catch (Exception e)
            {
        String errMsg = LocaleUtils.encodeMessage("csRmaUnableToCreateCategoryDispositionsProcessWorkflow", null);
        Report.trace("rma.install", null, e);
        Report.error(null, errMsg, e);    	
            }
    }
 
	/**
	 * Moves the screening, freeze and disposition rows of ScheduledTasks into scheduled jobs, one
	 * row per transaction, deleting each row after it is handled. Disposition rows are only
	 * deleted; the other two types are added as new jobs or update jobs of the same name.
	 */
	protected void configureScheduledJob(Workspace a_ws, ExecutionContext a_context) throws DataException, ServiceException
	{
	    String scheduledTasks = "Select * from ScheduledTasks where dTaskType='screening' or dTaskType='freeze' or dTaskType='disposition'";
	    ResultSet sTaskRset = a_ws.createResultSetSQL(scheduledTasks);
	    DataResultSet drset = new DataResultSet();
	    drset.copy(sTaskRset);
	    drset.first();
	    while(drset.isRowPresent())
	    {
	        a_ws.beginTran();
	        boolean validJob = true;
	        Properties currentRowProp = drset.getCurrentRowProps();
	        DataBinder binder = new DataBinder();
	        binder.setLocalData(currentRowProp);
	        // The job name is dExtraParameter, or dTaskID when dExtraParameter is empty.
	        String jobName = binder.getAllowMissing("dExtraParameter");
	        String dTaskID = binder.getAllowMissing("dTaskID");
	        if (jobName.equals(""))
			{
				jobName = binder.getAllowMissing("dTaskID");	
			}
	        String dTaskType = binder.getLocal("dTaskType");
	        String jobDesc = binder.getLocal("dTaskName");
	        
	        if (!dTaskType.equalsIgnoreCase("disposition"))
	        {
		        ScheduledJobStorage jStorage = ScheduledJobManager.getStorage(a_ws);
		        boolean isExists = false;
		        binder.putLocal("dSjName", jobName);
		        // A job already stored under the same name is updated rather than added.
		        ResultSet rset = a_ws.createResultSet("QscheduledJob", binder);
		        if(!rset.isEmpty())
		        {
		            isExists = true;
		        }
		        // Load the InData of the task from its file
		            String dTaskName = binder.getLocal("dTaskName");
		            String dExtraParameter = binder.getLocal("dExtraParameter");
		            String dInData = binder.getLocal("dInData");
		            
		            // Freeze tasks read their saved input from the freeze directory and screening
		            // tasks from the report directory; other types have no directory and skip
		            // this.
		            if (dInData != null)
		            {
		                String dInDataDir = "";
		                
		                if(dTaskType.equalsIgnoreCase("freeze"))
		                {
		                    dInDataDir = NorraNoHandler.getRmaFreezeDir();
		                }
		                else if(dTaskType.equalsIgnoreCase("screening"))
		                {
		                    dInDataDir = NorraNoHandler.getRmaReportDir();
		                }
		                
		                if(dInDataDir != null && dInDataDir.length() > 0)
		                {
		                    String sep = ":";
		                    // Only a value of the form "file:name" is loaded: "file:job1.hda"
		                    // reads job1.hda from that directory into tempBinder. Values with no
		                    // colon, or a colon at position 0, are ignored.
		                    int index = dInData.indexOf(sep);
		                    if (index > 0)
		                    {
		                        String type  = dInData.substring(0, index);
		                        String dataDir = "";
		                        String fileName = "";
		                        if(type.equalsIgnoreCase("file"))
		                        {
		                            String fileType = "file:";
		                            
		                            fileName = dInData.substring(fileType.length());
		                            DataBinder tempBinder = new DataBinder();
		                            ResourceUtils.serializeDataBinder(dInDataDir, fileName, tempBinder, false, false);
		                            if(dTaskType.equalsIgnoreCase("screening"))
		                            {
		                            	String dSource = tempBinder.getLocal("dSource"); 
		                            	if(dSource != null)
		                            	{
		                            		// Example: dSource "CS,Physical" counts 2 sources and
		                            		// keeps CS, the first valid one; " ,Physical" counts 1
		                            		// and keeps Physical; "Other" finds no valid source
		                            		// and the file is left unchanged.
		                            		String[] sourceArray = dSource.split(",");
		                            		int numSources = 0;
		                            		String validSource = null;
		                            		for(int sourceIndex =0; sourceIndex < sourceArray.length; sourceIndex++)
		                            		{
		                            			if( sourceArray[sourceIndex].trim().length() > 0 )
		                            			{
		                            				numSources++;
		                            			}
		                            			//If multiple sources are present save a valid source
		                            			if(validSource == null && (sourceArray[sourceIndex].trim().equalsIgnoreCase("CS") ||
		                            					sourceArray[sourceIndex].trim().equalsIgnoreCase("Physical")) )
		                            			{
		                            				validSource = sourceArray[sourceIndex].trim();
		                            			}
		                            		}
		                            		
		                            		boolean saveFixedData = false;
		                            		//No valid source found -> leave the data unchanged
		                            		
		                            		//Valid source found -> keep only that source
		                            		if(validSource != null)
		                            		{
		                            			if(validSource.equalsIgnoreCase("CS"))
		                            			{
		                            				tempBinder.putLocal("dSource", "CS");
				                            		tempBinder.putLocal("rpReportTemplate", "INTERNALSEARCHRESULTSRPTTEMP,InternalContent");
	
		                            				if(numSources > 1)
		                            				{
		                            					Report.trace("rma", "ScduledJob " + jobName + " multiple sources has been replaced from search criteria with internal source only because scheduled report generation can be done on one source only per scheduled job", null);
		                            				}
				                            		
				                            		saveFixedData = true;
		                            			}
		                            			else if(validSource.equalsIgnoreCase("Physical"))
		                            			{
		                            				tempBinder.putLocal("dSource", "Physical");
				                            		tempBinder.putLocal("rpReportTemplate", "PHYSICALSEARCHRESULTSREPORTEMPLATE,Physical");
				                            		
				                            		if(numSources > 1)
		                            				{
		                            					Report.trace("rma", "ScduledJob " + jobName + " multiple sources has been replaced from search criteria with physical source only because scheduled report generation can be done on one source only per scheduled job", null);
		                            				}
				                            		
				                            		saveFixedData = true;
		                            			}
		                            		}
	
		                            		if(saveFixedData)
		                            		{
		                            			//Serialized the updated binder
				                            	ResourceUtils.serializeDataBinder(dInDataDir, fileName, tempBinder, true, false);
		                            		}
		                            	}
		                            }
		                            // The merge lets the task row's values win: tempBinder takes
		                            // the row's values on top of the file's, then binder takes all
		                            // of that back, gaining keys that were only in the file.
		                            tempBinder.m_localData.putAll(binder.m_localData);
		                            binder.m_localData.putAll(tempBinder.m_localData);
		                        }
		                    }
		                }
		            }
		        String dRequestedDate = binder.getLocal("dRequestedDate");
		        String dRequestedUser = binder.getLocal("dRequestedUser");
		        String dStatus = binder.getLocal("dStatus");
		        String dIsRecurring = binder.getAllowMissing("dIsRecurring");
		        String dPeriod = binder.getAllowMissing("dPeriod");
		        String dPeriodUnits = binder.getAllowMissing("dPeriodUnits");
		        String beginTime = dRequestedDate;
		        
		        // A non-empty requested date is rewritten in ODBC format; a date that cannot be
		        // parsed becomes the current time.
		        if (beginTime != null)
					{
		                if (beginTime.length() > 0)
		                {
		        	              try
		        	              {
		                                  Date date = binder.m_blDateFormat.parseDate(beginTime, null, null);
		                                  beginTime = LocaleResources.m_odbcFormat.format(date, null);
		        	              } catch (Exception e)
		        	              {
		                                  beginTime = LocaleResources.m_odbcFormat.format(new Date(), null);
		        	              }
		                }
					}
		        DataResultSet tsMap = (DataResultSet)SharedObjects.getTable("ScheduleTaskTypeServiceScriptMap");
		        if(tsMap == null || tsMap.isEmpty())
		        {
		            return;
		        }
		                                            
		              // Column 0 of the map holds the task type and column 1 the service script;
		              // with no script the job is not stored, but the task row is still deleted
		              // below.
		              Vector v = tsMap.findRow(0, dTaskType);
		              String script = null;	                  
		              if (v != null)
		              {
		                  script = (String) v.elementAt(1);
		              }
		              if (script == null)
		              {
		                  validJob = false;
					      Report.trace("rma", LocaleUtils.encodeMessage("csRmaServiceScriptNotSpecifiedForTaskType", null, dTaskType), null);
		              }
		        binder.putLocal("dSjDescription", jobDesc);
		        binder.putLocal("dSjCategory", dTaskType);
		        binder.putLocal("dSjInitUser", dRequestedUser);
		        binder.putLocal("sjActivationScript", "<$include rma_scheduled_job_script$>");
		        binder.putLocal("sjCommand", script);
		     
		        // Recurring tasks get job type R, others O; the interval comes from the task's
		        // period and units.
		        boolean isRecurring = StringUtils.convertToBool(dIsRecurring, false);
		        if (isRecurring)
		        {
		            binder.putLocal("dSjType", "R");
		        }
		        else
		        {
		            binder.putLocal("dSjType", "O");
		        }
		        binder.putLocal("dTaskType", dTaskType);
		        binder.putLocal("dTaskName", dTaskName);
		        binder.putLocal("dExtraParameter", dExtraParameter);
		        binder.putLocal("dInData", dInData);
		        binder.putLocal("dRequestedDate", dRequestedDate);
		        binder.putLocal("rmJobBeginTime", beginTime);
		        binder.putLocal("dRequestedUser", dRequestedUser);
		        binder.putLocal("dStatus", dStatus);
		        binder.putLocal("dIsRecurring", dIsRecurring);
		        binder.putLocal("dPeriod", dPeriod);
		        binder.putLocal("dPeriodUnits", dPeriodUnits);
		        String interval = "1h";
		        interval = RecordsProcessingUtils.getScheduledJobInterval(dPeriod, dPeriodUnits, isRecurring);
		        binder.putLocal("dSjInterval", interval);
		                
		                
		       if (validJob)
		       {
			        if(isExists)
			        {
			            jStorage.updateTask(binder, null, a_ws, a_context);
			        }
			        else
			        {
			            jStorage.addTask(binder, a_ws, a_context);
			        }
		       }
	        }
	        // The task row is deleted inside the same transaction as the job write, so both commit
	        // together.
	        String deleteExportedJobs = "delete from ScheduledTasks where dTaskID='" + escapeSqlQuotes(dTaskID) + "'";
	        a_ws.executeSQL(deleteExportedJobs);
	        a_ws.commitTran();
	        drset.next();
	    }	    
	}
	
	/* Get list of workflows from RecordsGroup */
	protected DataResultSet getCriteriaWorkflows(Workspace ws) throws ServiceException
	{
		DataBinder binder = new DataBinder();
		binder.putLocal("dSecurityGroup", "RecordsGroup");
		CompInstallUtils.executeService(ws, "GET_CRITERIA_WORKFLOWS_FOR_GROUP", binder);
		// Returns the WorkflowsForGroup result set that GET_CRITERIA_WORKFLOWS_FOR_GROUP puts in
		// the binder.
		return (DataResultSet)binder.getResultSet("WorkflowsForGroup");
	}
	
	/**
	 * True when any row has the value in the named column; a null result set gives false.
	 */
	protected boolean hasEntry(DataResultSet drset, String column, String value)
	{
        if (drset == null)
		{
			return false;	
		}
        FieldInfo f = new FieldInfo();
        drset.getFieldInfo(column, f);
        Vector v = drset.findRow(f.m_index, value);	
        return (v != null);
	}

	// Check in the category dispositions defaults document if it does not exist yet
	protected void checkinRetentionCategoryDefault(Workspace a_ws, ExecutionContext a_context)
	{
		try
		{
	    	DataBinder row = new DataBinder();
	    	row.putLocal("dDocName", "CatDispositionsCheckinDefaults");
	    	ResultSet rset = a_ws.createResultSet("QlatestIDByName", row);
	    	// Returns without checking in when the document already has a dID; otherwise
	    	// CHECKIN_NEW runs as sysadmin in RecordsGroup with the SYSTEM type. Failures are
	    	// traced and reported.
	    	if (rset != null && !rset.isEmpty())
	    	{
	    		String dID = ResultSetUtils.getValue(rset, "dID");
	    		if (dID != null && dID.length() > 0)
	    		{
	    			return;
	    		}
	    	}
	    	row.putLocal("dDocAuthor", "sysadmin");
	        row.putLocal("dDocTitle", "Category Dispositions Checkin Defaults");
	        row.putLocal("dDocType", "SYSTEM");
	        row.putLocal("dSecurityGroup", "RecordsGroup");
	        row.putLocal("dFormat", "idcmeta");
	        row.putLocal("dodSkipCatFolderRequirement", "1");
	    	CompInstallUtils.executeService(a_ws, "CHECKIN_NEW", row);
		}
        catch (Exception e)
        {
            String errMsg = LocaleUtils.encodeMessage("csRmaMustCheckinDefaultsForCategoryDispositionCheckin", null);
            Report.trace("rma.install", null, e);
            Report.error(null, errMsg, e); 
        }
	}

    /**
     * Sets umdIsViewOnly to "1" for the supplemental and classified markings fields in the cached
     * UserMetaDefinition table and puts the table back; no SQL is run.
     */
    public void updateUserViewOnlyFields()
	throws DataException
	{
		// mark the markings fields as view only
		DataResultSet drset = (DataResultSet)SharedObjects.getTable("UserMetaDefinition");
		int nameIndex = ResultSetUtils.getIndexMustExist(drset, "umdName");
		int viewOnlyIndex = ResultSetUtils.getIndexMustExist(drset, "umdIsViewOnly");
		String[] viewOnlyFields = new String[] {m_strSupplementalMarkingsUserMeta, m_strClassifiedMarkingsUserMeta};
		int numFields = viewOnlyFields.length;
		for (int i = 0; i < numFields; i++)
		{
			String field = viewOnlyFields[i];
			// findRow moves the current row to the match, which setCurrentValue then changes; a
			// missing field is skipped.
			if (drset.findRow(nameIndex, field) != null)
			{
				drset.setCurrentValue(viewOnlyIndex, "1");
			}
		}
		SharedObjects.putTable("UserMetaDefinition", drset);
	}
	
	/**
	 * Only when hosted in an app server: the IDC loader, or the thread's context loader when none
	 * is set, is told to load classes with the "oracle.xml." prefix from its parent, if it is an
	 * IdcClassLoader.
	 */
	protected void setSAXClassPrefix()
	{
		if (EnvUtils.isHostedInAppServer())
		{
			Object loader = EnvUtils.getIdcLoader();
	      	if (loader == null)
	      	{
	        	loader = Thread.currentThread().getContextClassLoader();
	      	}
	      	if (loader instanceof IdcClassLoader)
	      	{
	        	IdcClassLoader idcLoader = (IdcClassLoader)loader;
	        	idcLoader.setUseParentForClassPrefix("oracle.xml.");
	      	}
		}
	}
	
	// Moves workspace and disposition credentials into the credential store
	protected void doCSFMigration(Workspace ws) throws DataException, ServiceException 
	{  
		// The same RmaEncryption instance is re-initialized before each decrypt or encrypt call.
		RmaEncryption rcrypt = new RmaEncryption();
		
		// For workspace data
		DataBinder db = new DataBinder();
		DataResultSet rset = new DataResultSet();
		rset.copy(ws.createResultSet("QusersWithWorkspace", db));
		for (rset.first(); rset.isRowPresent(); rset.next())
		{
			String params = rset.getStringValueByName("uWorkspaceParameters");
			if (params != null && params.length() != 0)
			{
				rcrypt.init(params);
				params = rcrypt.decrypt();
				// Example: decrypted "user=u1,pwd=p1" stores both values under
				// "<uName>:Workspace:user" and ":pwd" and rewrites the parameters as
				// "user=#managed#,pwd=#managed#". Strings without exactly two pairs, or pairs
				// without exactly one "=", are left untouched.
				String paramPairs[] = params.split(",");
				if (paramPairs.length != 2)
				{
					continue;
				}
				String userPair[] = paramPairs[0].split("=");
				String pwdPair[] = paramPairs[1].split("=");
				if (userPair.length != 2 || pwdPair.length != 2)
				{
					continue;
				}
				String userName = rset.getStringValueByName("uName");
				String key = userName + ":Workspace";
				// A "#prompt#" value is kept as it is and nothing is stored for it.
				if (!userPair[1].equals("#prompt#"))
				{
					rcrypt.init(userPair[1]);
					CuCredentialStoreUtils.saveCredentialString(key + ":user", rcrypt.encrypt());
					userPair[1] = "#managed#";
				}
				if (!pwdPair[1].equals("#prompt#"))
				{
					rcrypt.init(pwdPair[1]);
					CuCredentialStoreUtils.saveCredentialString(key + ":pwd", rcrypt.encrypt());
					pwdPair[1] = "#managed#";
				}
				String newParams = userPair[0] + "=" + userPair[1] + "," + pwdPair[0] + "=" + pwdPair[1];
				db.putLocal("uWorkspaceParameters", newParams);
				db.putLocal("dName", userName);
				ws.execute("UuserWorkspaceParametersUpdatedKey", db);
			}
		}
		
		// For disposition specific data
		rset = new DataResultSet();
		// db still carries the workspace values from the loop above when it is passed to this
		// query.
		rset.copy(ws.createResultSet("QdispositionsWithParameters", db));
		for (rset.first(); rset.isRowPresent(); rset.next())
		{
			String params = rset.getStringValueByName("dParameters");
			if (params != null && params.length() != 0)
			{
				String dispID = rset.getStringValueByName("dDispositionID");
				rcrypt.init(params);
				params = rcrypt.decrypt();
				String paramPairs[] = params.split(",");
				String newParams = "";
				for (int i = 0; i < paramPairs.length; i++)
				{
					// Example: "ftpuserid=a,ftppassword=b,host=h" stores a and b under
					// "<dDispositionID>:user" and ":pwd" and becomes
					// "ftpuserid=#managed#,ftppassword=#managed#,host=h". Other pairs, and values
					// containing a second "=", are copied unchanged.
					String key = dispID + ":";
					if (paramPairs[i].indexOf("ftpuserid=") == 0 || paramPairs[i].indexOf("davuserid=") == 0)
					{
						key += "user";
					}					
					else if (paramPairs[i].indexOf("ftppassword=") == 0 || paramPairs[i].indexOf("davpassword=") == 0)
					{
						key += "pwd";
					}
					else
					{
						key = null;
					}
					String credPair[] = paramPairs[i].split("=");
					if (key == null || credPair == null || credPair.length != 2)
					{
						newParams += (newParams.length() == 0 ? "" : ",") + paramPairs[i];
						continue;
					}
					if (!credPair[1].equals("#prompt#"))
					{
						rcrypt.init(credPair[1]);
						CuCredentialStoreUtils.saveCredentialString(key, rcrypt.encrypt());
						credPair[1] = "#managed#";
					}
					newParams += (newParams.length() == 0 ? "" : ",") + credPair[0] + "=" + credPair[1];
				}
				db.putLocal("dParameters", newParams);
				db.putLocal("dDispositionID", dispID);
				ws.execute("UdispositionParametersUpdatedKey", db);
			}
		}
		
		// For retention steps data
		// The tables are: ContentRetentionSteps, FoldersRetentionSteps and <external source table>RS
		Vector<String> rsTables = new Vector<String>();
		rsTables.add("ContentRetentionSteps");
		rsTables.add("FoldersRetentionSteps");
		DataResultSet sourceList = SharedObjects.getTable("ExternalSource");
		if (sourceList != null && !sourceList.isEmpty())
		{
			for (sourceList.first(); sourceList.isRowPresent(); sourceList.next())
			{
				rsTables.add(sourceList.getStringValueByName("tableName") + "RS");
			}
		}
		// Each table, including every external source's "RS" table, is queried through
		// QretentionStepsWithParameters with its name in tableName.
		for (String table : rsTables)
		{
			rset = new DataResultSet();
			db.putLocal("tableName", table);
			rset.copy(ws.createResultSet("QretentionStepsWithParameters", db));
			for (rset.first(); rset.isRowPresent(); rset.next())
			{
				String params = rset.getStringValueByName("dParameters");
				if (params != null && params.length() != 0)
				{
					String dispID = rset.getStringValueByName("dDispositionID");
					String batchID = rset.getStringValueByName("dBatchID");					
					rcrypt.init(params);
					params = rcrypt.decrypt();
					String paramPairs[] = params.split(",");
					String newParams = "";
					for (int i = 0; i < paramPairs.length; i++)
					{
						// Keys here also include the batch ID, as
						// "<dDispositionID>:<dBatchID>:user" or ":pwd"; the rewriting matches the
						// disposition loop.
						String key = dispID + ":" + batchID + ":";
						if (paramPairs[i].indexOf("ftpuserid=") == 0 || paramPairs[i].indexOf("davuserid=") == 0)
						{
							key += "user";
						}					
						else if (paramPairs[i].indexOf("ftppassword=") == 0 || paramPairs[i].indexOf("davpassword=") == 0)
						{
							key += "pwd";
						}
						else
						{
							key = null;
						}
						String credPair[] = paramPairs[i].split("=");
						if (key == null || credPair == null || credPair.length != 2)
						{
							newParams += (newParams.length() == 0 ? "" : ",") + paramPairs[i];
							continue;
						}
						if (!credPair[1].equals("#prompt#"))
						{
							rcrypt.init(credPair[1]);
							CuCredentialStoreUtils.saveCredentialString(key, rcrypt.encrypt());
							credPair[1] = "#managed#";
						}
						newParams += (newParams.length() == 0 ? "" : ",") + credPair[0] + "=" + credPair[1];
					}
					db.putLocal("dParameters", newParams);
					db.putLocal("dBatchID", batchID);
					db.putLocal("dDispositionID", dispID);
					ws.execute("UretentionStepsParametersUpdatedKey", db);
				}
			}
		}
	}
	
    /**
     * True when the Qalias query returns any row for the alias.
     */
    protected boolean hasAlias(String strAlias, Workspace a_ws) throws DataException
    {
        DataBinder row = new DataBinder();
        row.putLocal("dAlias", strAlias);
        ResultSet rs = a_ws.createResultSet("Qalias", row);
        if (rs.isEmpty())
        {
        	return false;	
        }
        return true;
    }
    
    /**
     * Returns a fixed string of comma-separated release fields in key=value form; the argument is
     * ignored.
     */
    public static Object idcVersionInfo(Object arg)
	{
		return "releaseInfo=7.3.5.185,relengDate=2013-07-11 17:07:21Z,releaseRevision=$Rev: 106801 $";
	}
}
