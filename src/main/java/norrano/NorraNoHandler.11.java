package norrano;
import zendatra.common.ExecutionContext;
import zendatra.common.LocaleResources;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetFilter;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.server.Service;
import zendatra.server.ServiceHandler;
import zendatra.server.UserStorage;
import zendatra.shared.CustomSecurityRightsData;
import zendatra.shared.MetaFieldData;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserData;
import java.util.Properties;
import java.util.Vector;

import uienhancements.UieHandler;

public class NorraNoHandler extends ServiceHandler
{
   // disposition variables
   public static String m_dispositionTriggerField = "dDispEventTrigger";
   public static String m_dispositionPeriodField = "dDispPeriod";
   public static String m_dispositionPeriodUnits = "dDispPeriodUnits";
   public static String m_dispositionOrder = "dDispOrder";
   public static String m_dispositionAction = "dDispAction";
   public static String m_dispositionPermanent = "dIsPermanent";
   public static String m_dispositionRulesApplyTo = "dDispRulesApplyTo";
   
   /**
    * Read once, when the class loads. reloadClassifiedMarkingsList() does not rebuild it. The
    * wrapping lets indexOf match whole entries: "A, B, C" becomes ", A, B, C,", and searching for
    * ", B," cannot hit part of a longer name.
    */
   public static String m_classifiedMarkingOrder = ", " + SharedObjects.getEnvironmentValue("NorraNoClassifiedMarkingOrder") + ",";

   // these properties are init'd in loadDispositionsActions()
   public static Properties m_dispositionActionsIsLastLookup = null;
   public static Properties m_dispositionActionsIsFirstLookup = null;
   
   
   /**
    * Checks the disposition fields in the binder and throws a ServiceException on the first rule
    * broken. It can rewrite dDispPeriod, dDispPeriodUnits and dDispRulesApplyTo in local data. It
    * returns true only when the action is in the must-be-last lookup; the caller decides what to
    * do with that.
    */
   public boolean validateDispositionEx(boolean mustBeFirst)
		throws ServiceException, DataException
	{
		validateMetaDataEx("DispositionsMetaDefinition", false);
		
		// get assumed values
		String trigger = m_binder.getSearchAllAllowMissing(m_dispositionTriggerField);
		String period = m_binder.getSearchAllAllowMissing(m_dispositionPeriodField);
		String units = m_binder.getSearchAllAllowMissing(m_dispositionPeriodUnits);
		String order = m_binder.getSearchAllAllowMissing(m_dispositionOrder);
		String action = m_binder.getSearchAllAllowMissing(m_dispositionAction);
		String permanent = m_binder.getSearchAllAllowMissing(m_dispositionPermanent);
		String dispRulesApplyTo = m_binder.getSearchAllAllowMissing(m_dispositionRulesApplyTo);

		// Defaults to true when unset, and then steps 2 to 4 below never change or reject
		// anything.
		boolean allowRetentionPeriodWithoutCutoff = SharedObjects.getEnvValueAsBoolean("AllowRetentionPeriodWithoutCutoff", true);
		
		// validation on trigger
		// 1) trigger is 'Basic' and order is 0 (first)
		if (order != null && order.equals("0") && trigger != null && trigger.equals("1"))
		{
			String msg = LocaleResources.getString("wwRmaFirstActionCannotTriggerPrecedingAction", m_service);
			throw new ServiceException(msg);
		}
		
		// 2) If a non-basic trigger is specified and AllowRetentionPeriodWithoutCutoff
		//    is off, unset the period and units.
		if (trigger != null &&
			trigger.length() > 0 &&
			!trigger.equals("1") &&
			!allowRetentionPeriodWithoutCutoff)
		{
			
			// The cleared values are written back to local data so the stored row matches what is
			// validated. With units now empty, step 3 goes to its else branch, which passes
			// because the trigger is non-empty.
			period = "0";
			units = "";
			
			m_binder.putLocal("dDispPeriod", period);
			m_binder.putLocal("dDispPeriodUnits", units);
		}
		
		// 3) if period is specified (and units too...) then
		//		a non-basic trigger is rejected unless AllowRetentionPeriodWithoutCutoff is on
		if (period != null &&
				 period.length() > 0 &&
				 units != null &&
				 units.length() > 0)
		{
			if (! allowRetentionPeriodWithoutCutoff &&
				(trigger != null && trigger.length() > 0 && ! trigger.equals("1")))
			{
				String msg = LocaleResources.getString("wwRmaTriggerRequiresRetention", m_service, trigger);
				throw new ServiceException(msg);
			}
		}

		// 4) if no period is specified, a trigger is required unless
		//		AllowRetentionPeriodWithoutCutoff is on
		else
		{
			// units and period are NOT specified
			
			// if trigger isn't specified, then we don't know if they wanted
			// to retain or cutoff, so we can not specify a disposition period
			if (! allowRetentionPeriodWithoutCutoff && (trigger == null || trigger.length() <= 0 ))
			{
				String msg = LocaleResources.getString("wwRmaTriggerRequiresRetention", m_service, trigger);
				throw new ServiceException(msg);
			}
		}
		
		
		// 5) If the action specified is to cutoff, ensure that no basic-trigger is used.
		if (action != null && 
			action.equals("wwRmaCutoff") &&
			(trigger == null || trigger.length() <= 0 || trigger.equals("1")))
		{
			String arg = LocaleResources.getString("wwRmaCutoff", m_service);
			String msg = LocaleResources.getString("wwRmaNoBasicTrigger", m_service, arg);
			throw new ServiceException(msg);
		}
		
		// a permanent disposition doesn't allow an action that deletes all revisions

		boolean isPermanent = StringUtils.convertToBool(permanent, false);
		if (isPermanent && action.equals("wwRmaDeleteAllRevisions"))
		{
			String msg = LocaleResources.getString("wwRmaNoDestroyActionOnPermanent", m_service);
			throw new ServiceException(msg);
		}
		
		
		boolean requiresLast = false;
		// actions that must be first can't use the basic trigger;
		// actions that must be last are reported to the caller
		loadDispositionsActions();
		// Both lookups stay null until loadDispositionsActions() fills them, so that call must
		// stay ahead of this test. The caller can force the must-be-first rule through mustBeFirst
		// even when the action is not in the lookup.
		if ((m_dispositionActionsIsFirstLookup.containsKey(action) || mustBeFirst)
			&& trigger != null && trigger.equals("1") /* basic */)
		{
			// we don't allow this ---
			String arg = LocaleResources.getString(action, m_service);
			String msg = LocaleResources.getString("wwRmaMustBeFirstAction", m_service, arg);
			throw new ServiceException(msg);
		}
		
		// Only a missing or empty value gets the default "3"; a value the caller sent is kept.
		if (dispRulesApplyTo == null || dispRulesApplyTo.length() <= 0)
		{
			// update the field only if the value isn't set
			m_binder.putLocal(NorraNoHandler.m_dispositionRulesApplyTo, "3");
		}
		
		
		if (m_dispositionActionsIsLastLookup.containsKey(action))
		{
			requiresLast = true;
		}
		
		return requiresLast;
	}
   

   
	
	
	
	
	public void validateMetaDataEx(String metadefinition, boolean useContentServerSecurity) 
		throws DataException, ServiceException
	{
		UieHandler.validateMetaDataEx(metadefinition, useContentServerSecurity, m_service, m_binder); 
	}
	
	

   
	/**
	 * Publishes the dValue column of a shared table as the option list "Users_" + table. If the
	 * table is missing, nothing is published or synchronized. An empty table gives an empty list.
	 */
	public static void rmaSetUserOptionsList(String strTable, DataBinder binder, Service service) throws ServiceException
	{
		ResultSet rs = SharedObjects.getTable(strTable);
		if (rs == null)
		{
			return;
		}
		Vector vOptions = new Vector();
		if (!rs.isEmpty())
		{
			// The do/while reads the current row before advancing, so it counts on the set being
			// on its first row; the isEmpty check keeps it off a set with no rows.
			do
			{
				vOptions.addElement(ResultSetUtils.getValue(rs, "dValue"));
			}
			while (rs.next());
		}


		if (binder != null)
		{
			binder.addOptionList("Users_" + strTable , vOptions);
		}
		if (service != null)
		{
			service.setConditionVar("Users_" + strTable + ":AllowUpdate", true);
		}
		UserStorage.synchronizeOptionLists(binder, true, false);
	}
	
	/**
	 * Joins the dValue column with newlines, rows A and B giving "A\nB", with no leading or
	 * trailing newline. An empty table still stores an empty string under the key "x" + table.
	 */
	public void rmaBuildDocOptionsList(String strTable) throws ServiceException
	{
		StringBuffer sb = new StringBuffer();
		ResultSet rs = SharedObjects.getTable(strTable);
		if (rs == null)
		{
			return;
		}
		if (!rs.isEmpty())
		{
			boolean bEmpty = true;
			do
			{
				if (!bEmpty)
				{
					sb.append("\n");
				}
				sb.append(ResultSetUtils.getValue(rs, "dValue"));
				bEmpty = false;
			}
			while (rs.next());
		}
		
		
		m_binder.putLocal("dKey", "x" + strTable);
		m_binder.putLocal("OptionListString", sb.toString());
        m_service.setConditionVar("x" + strTable + ":AllowUpdate", true);				
	}
	
	
	public void buildSupplementalMarkingsDocOptionList() throws ServiceException
	{
		rmaBuildDocOptionsList("SupplementalMarkingsList");	
	}
	
	public void buildClassifiedMarkingsDocOptionList() throws ServiceException
	{
		rmaBuildDocOptionsList("ClassifiedMarkingsList");	
	}
	
	public void updateSupplementalMarkingsUserOptionList() throws ServiceException
	{
		rmaSetUserOptionsList("SupplementalMarkingsList",m_binder,m_service);
	}
	
	public void updateClassifiedMarkingsUserOptionList() throws ServiceException
	{
		rmaSetUserOptionsList("ClassifiedMarkingsList",m_binder,m_service);
	}
	
	public void updateFavoritesShareUserOptionList() throws ServiceException
	{
		rmaSetUserOptionsList("RmaFavoritesShareList",m_binder,m_service);
	}
	
	public void updateWorkspaceTypeOptionList() throws ServiceException
	{
		rmaSetUserOptionsList("LocationTypeList",m_binder,m_service);
	}
	
	public void buildFavoritesShareUserOptionList() throws ServiceException
	{
		rmaBuildDocOptionsList("RmaFavoritesShareList");	
	}
	
	public void updateCategoryScreeningListUserOptionList() throws ServiceException
	{
		rmaSetUserOptionsList("CategoriesFieldList",m_binder,m_service);
	}
	
	public void updateFoldersScreeningListUserOptionList() throws ServiceException
	{
		rmaSetUserOptionsList("FoldersFieldList",m_binder,m_service);
	}
	
	public void updateRetStepsScreeningListUserOptionList() throws ServiceException
	{
		rmaSetUserOptionsList("RetStepsFieldList",m_binder,m_service);
	}
	
	public void reloadPeriodUnitsList() 
	{
		Workspace ws = m_service.getWorkspace();
		NorraNoTables.loadPeriodUnitsList(ws);
	}
	
	public void reloadSupplementalMarkingsList() 
	{
		Workspace ws = m_service.getWorkspace();
		NorraNoTables.loadSupplementalMarkingsList(ws);
	}

	public void reloadFreezeReasonsList() 
	{
		Workspace ws = m_service.getWorkspace();
		NorraNoTables.loadFreezeReasonsList(ws);
	}
	
	public void reloadClassifiedMarkingsList() 
	{
		Workspace ws = m_service.getWorkspace();
		NorraNoTables.loadClassifiedMarkingsList(ws);
		// Copies the current environment values into the response; the static
		// m_classifiedMarkingOrder keeps its class-load value.
		m_binder.putLocal("NorraNoClassifiedMarkingOrder", SharedObjects.getEnvironmentValue("NorraNoClassifiedMarkingOrder"));
		m_binder.putLocal("RmaNoClassifiedMarkings", SharedObjects.getEnvironmentValue("RmaNoClassifiedMarkings"));
	}
	
	public void reloadCustomSupplementalFieldList() 
	{
		Workspace ws = m_service.getWorkspace();
		NorraNoTables.loadCustomSupplementalFieldList(ws);
	}
	
	public void reloadCustomFieldSecurity() 
	{
		Workspace ws = m_service.getWorkspace();
		NorraNoTables.loadCustomSecurityAdvanced(ws);
	}
	
	public void reloadEventTriggerList() 
	{
		Workspace ws = m_service.getWorkspace();
		NorraNoTables.loadEventTriggerList(ws);
	}

	public void reloadDispostionActionsList()
	{
		Workspace ws = m_service.getWorkspace();
		NorraNoTables.loadDispositionActionsList(ws);
	}
	
	public void addCategoryFoldersListOptions() throws DataException, ServiceException
	{
		addCategoryFoldersListOptionsEx(m_binder);
	}

	/**
	 * Rebuilds the shared CategoryFoldersList, which every later request sees. The "wwRmaAll" row
	 * always comes first, and temp rows are merged in only when the temp set has a first row.
	 */
	public static void addCategoryFoldersListOptionsEx(DataBinder binder) throws DataException, ServiceException
	{
		String[] fieldNames = {"dValue", "dOption", "dKey"};
		DataResultSet CategoryFoldersList = new DataResultSet(fieldNames);
		// leading "All" entry: dValue, dOption, dKey
		Vector allEntry = new Vector();
		allEntry.addElement("wwRmaAll");
		allEntry.addElement("wwRmaAll");
		allEntry.addElement("CategoryFoldersList");	
		CategoryFoldersList.addRow(allEntry);
		ResultSet temp = binder.getResultSet("TempCategoryFoldersList");
		if (temp != null && temp.first())
		{
			CategoryFoldersList.merge(null, temp, false);
		}
		SharedObjects.putTable("CategoryFoldersList", CategoryFoldersList);
	}
	
	public void addCategoryListOptions() throws DataException, ServiceException
	{
		String[] fieldNames = {"dValue", "dOption", "dKey"};
		DataResultSet CategoriesList = new DataResultSet(fieldNames);
		ResultSet temp = m_binder.getResultSet("TempCategoriesList");
		if (temp != null && temp.first())
		{
			CategoriesList.merge(null, temp, false);
		}
		SharedObjects.putTable("CategoriesList", CategoriesList);
	}
	
	/**
	 * Needs two action parameters, the trigger result set name and the option list key to replace.
	 * Each early return leaves RecurringTriggersDateMetaDefinition out of the binder.
	 */
	public void rmaGenerateRecurringTriggersDateMetaDefinition() throws DataException, ServiceException
	{
		if (m_currentAction.getNumParams() < 2)
		{
			String msg = "rmaLoadRecurringTriggerPeriodOptionsList()requires the name of the recurring trigger resultset and the name of the options list to create";
			throw new ServiceException(msg);
		}
		String strTriggerResultSet = m_currentAction.getParamAt(0);
		String strOptionsListName = m_currentAction.getParamAt(1);
		

		if (strTriggerResultSet == null || strTriggerResultSet.length() <= 0 ||
			strOptionsListName == null 	|| strOptionsListName.length() <= 0)
		{
			String msg = "rmaLoadRecurringTriggerPeriodOptionsList()requires the name of the recurring trigger resultset and the name of the options list to create";
			throw new ServiceException(msg);
		}
		
		ResultSet rsetTriggerResultSet = m_binder.getResultSet(strTriggerResultSet);
		
		if (rsetTriggerResultSet == null || !rsetTriggerResultSet.isRowPresent())
		{
			return;
		}
		
		String strDocMetaField = ResultSetUtils.getValue(rsetTriggerResultSet, "DocMetaField");
		
		if (strDocMetaField == null || strDocMetaField.length() <= 0)
		{
			return;
		}
	
		int dotIndex;
		// Keeps only the text after the first dot, so "a.b" becomes "b", the name looked up in
		// DocMetaDefinition.
		if ((dotIndex = strDocMetaField.indexOf(".")) >= 0)
		{
			strDocMetaField = strDocMetaField.substring(dotIndex + 1);
		}
		
		ResultSet rsetDocMetaDefinition = SharedObjects.getTable("DocMetaDefinition");
		
		String strSourceOptionListName = null;
		
		strSourceOptionListName = 
			ResultSetUtils.findValue(rsetDocMetaDefinition, "dName", strDocMetaField, "dOptionListKey");
		
		if (strSourceOptionListName == null || strSourceOptionListName.length() <= 0)
		{
			return;
		}
		
		ResultSet rsetOriginalRecurringTriggersDateMetaDefinition = SharedObjects.getTable("OriginalRecurringTriggersDateMetaDefinition");
		
		if (rsetOriginalRecurringTriggersDateMetaDefinition == null)
		{
			return;
		}
		
		if (!strSourceOptionListName.startsWith("view://"))
		{
			strSourceOptionListName = "view://" + strSourceOptionListName;
		}
		
		// We need to clone the original resultset
		MetaFieldData rsetRecurringTriggersDateMetaDefinition = new MetaFieldData();
		rsetRecurringTriggersDateMetaDefinition.init(rsetOriginalRecurringTriggersDateMetaDefinition);
		
		FieldInfo tempInfo = new FieldInfo();
		rsetRecurringTriggersDateMetaDefinition.getFieldInfo("dOptionListKey", tempInfo);
		
		int index = tempInfo.m_index;
		
		if (index >= 0)
		{
			rsetRecurringTriggersDateMetaDefinition.first();
			
			String currentOptionsListKeyValue;
			// Only cells whose dOptionListKey equals the requested list name are replaced; other
			// rows keep their keys.
			while(rsetRecurringTriggersDateMetaDefinition.isRowPresent())
			{
				currentOptionsListKeyValue = rsetRecurringTriggersDateMetaDefinition.getStringValue(index);
				if (strOptionsListName.equals(currentOptionsListKeyValue))
				{
					rsetRecurringTriggersDateMetaDefinition.setCurrentValue(index, strSourceOptionListName);
				}
				rsetRecurringTriggersDateMetaDefinition.next();
			}
		}
		
		// Rewound so consumers start reading at the first row.
		rsetRecurringTriggersDateMetaDefinition.first();
		m_binder.addResultSet("RecurringTriggersDateMetaDefinition", rsetRecurringTriggersDateMetaDefinition);
	}
	
	/**
	 * Loads every table named in the TableName column, skipping blank names. This moves the row
	 * cursor of the shared listing table itself.
	 */
	public void rmaLoadMetaOptionsLists() throws DataException, ServiceException
	{
		DataResultSet rmaCustomOptionsListingResultSet = SharedObjects.getTable("rmaCustomOptionsListingResultSet");
		String tableName;
		
		if (rmaCustomOptionsListingResultSet != null && !rmaCustomOptionsListingResultSet.isEmpty())
		{
			rmaCustomOptionsListingResultSet.first();
			while(rmaCustomOptionsListingResultSet.isRowPresent())
			{
				tableName = ResultSetUtils.getValue(rmaCustomOptionsListingResultSet, "TableName");
				
				if (tableName != null && tableName.length() > 0)
				{
					rmaLoadOptionsList(tableName);
				}
				rmaCustomOptionsListingResultSet.next();
			}
		}
	}

	/**
	 * The first action parameter names the shared table to add to the binder.
	 */
	public void rmaLoadOptionsList() throws ServiceException, DataException
	{
		String optionListName = m_currentAction.getParamAt(0);
		rmaLoadOptionsList(optionListName);
	}

	public static void rmaFilterResultSetKeyByDocMetaField(
			ExecutionContext context, DataBinder binder, String resultSetName,
			String keyName, String strDocResultSet, String docField, boolean isUpgrade)
	{
		if (keyName == null ||
				keyName.length() <= 0 ||
				strDocResultSet == null ||
				strDocResultSet.length() <= 0||
				resultSetName == null ||
				resultSetName.length() <= 0 ||
				docField == null ||
				docField.length() <= 0)
		{
			return;
		}
		
		ResultSet inputRset = binder.getResultSet(resultSetName);
		
		if (inputRset == null || inputRset.isEmpty())
		{
			return;
		}
		
		ResultSet docResultSet = binder.getResultSet(strDocResultSet);
		if (docResultSet == null || docResultSet.isEmpty() || !docResultSet.isRowPresent())
		{
			return;
		}
		 
		// If the order list or the document's marking is empty, this table stays empty and the
		// filter drops every row. The early returns above instead leave the result set as it was.
		final Properties tblFilteredMarkings = new Properties();
		
		String filteredMarkings = ResultSetUtils.getValue(docResultSet, docField);
		
		// 1) retrieve this fields sorted list of markings, index where this list starts
		if (m_classifiedMarkingOrder != null &&
				m_classifiedMarkingOrder.length() > 0 &&
				filteredMarkings != null &&
				filteredMarkings.length() > 0)
		{
			// With order ", A, B, C," and marking "B", theindex is 3. A downgrade keeps
			// substring(3) = ", B, C,". An upgrade keeps substring(0, 3 + 1 + 2) = ", A, B". A
			// marking that is not in the order list is parsed as a comma list on its own.
			int theindex = m_classifiedMarkingOrder.indexOf(", " + filteredMarkings + ",");
			if (theindex >= 0)
			{
				if ( ! isUpgrade)
				{
					// downgrade: this marking and the ones after it
					filteredMarkings = m_classifiedMarkingOrder.substring(theindex);
				}
				else
				{
					// upgrade: the markings up to and including this one
					filteredMarkings = m_classifiedMarkingOrder.substring(0, theindex + filteredMarkings.length() + 2);
				}
			}
			Vector vFilteredMarkings = StringUtils.parseArrayEx(filteredMarkings, ',', '^', true);
			int size = vFilteredMarkings.size();
			for (int i=0; i<size; i++)
			{
				String currentString = (String)vFilteredMarkings.elementAt(i);
				if (currentString != null)
				{
					tblFilteredMarkings.put(currentString, currentString);
				}
			}
		}
		
		// 2) just include resultSet w.r.t list from 1)
		
		ResultSetFilter filter = new ResultSetFilter()
		{
			// Returns 1 to keep a row whose key column value is one of the allowed markings, and 0
			// to drop it.
			public int checkRow(String val, int curNumRows, Vector row)
			{
				int result = 0;
				if (tblFilteredMarkings.containsKey(val))
				{
					result = 1;
				}
				return result;
			}
		};
		DataResultSet rset = new DataResultSet();
		rset.copyFiltered(inputRset, keyName, filter);
		binder.addResultSet(resultSetName,rset);
		return;
	}
	
	public static void rmaFilterResultSetKeyByUserMetaField(
			ExecutionContext context, DataBinder binder, String resultSetName,
			String keyName, String userMetaField) throws ServiceException
	{
		if (keyName == null ||
				keyName.length() <= 0 ||
				resultSetName == null ||
				resultSetName.length() <= 0 ||
				userMetaField == null ||
				userMetaField.length() <= 0)
		{
			return;
		}
		
		ResultSet inputRset = binder.getResultSet(resultSetName);
		
		if (inputRset == null || inputRset.isEmpty())
		{
			return;
		}
		
		// Without a Service there is no user to read, so the result set is left unfiltered.
		if (!(context instanceof Service))
		{
			return;
		}
		
		Service service = (Service)context;
		
		UserData userData = service.getUserData();
		final Properties userProperties = userData.getProperties();
		 
		// An empty user marking or order list leaves this table empty, so every row is filtered
		// out.
		final Properties tblUsermarkings = new Properties();
		
		String userClassifiedMarkings = (String)userProperties.get(userMetaField);
		
		// 1) retrieve this fields sorted list of markings, index where this list starts
		if (m_classifiedMarkingOrder != null &&
				m_classifiedMarkingOrder.length() > 0 &&
				userClassifiedMarkings != null &&
				userClassifiedMarkings.length() > 0)
		{
			int theindex = m_classifiedMarkingOrder.indexOf(", " + userClassifiedMarkings + ",");
			
			boolean isAllowUpgradeDowngradeOnDisposition = false;
			
			// Only during a disposition action, and only for a user holding the custom right, is
			// the whole order list allowed, from the first entry on.
			if (StringUtils.convertToBool(binder.getLocal("isDispositionAction"), false))
			{
				isAllowUpgradeDowngradeOnDisposition = 
					CustomSecurityRightsData.hasCustomRights(userData, "rma.admin.allowdispositionupgradedowngrade");
			}
			
			if (isAllowUpgradeDowngradeOnDisposition)
			{
				theindex = 0;
			}
			
			// Otherwise the user is allowed their own marking and every marking after it in the
			// order list. A marking that is not in the list is parsed as a comma list by itself.
			if (theindex >= 0)
			{
				userClassifiedMarkings = m_classifiedMarkingOrder.substring(theindex);
			}
			
			Vector vUserClassifiedMarkings = StringUtils.parseArrayEx(userClassifiedMarkings, ',', '^', true);
			int size = vUserClassifiedMarkings.size();
			for (int i=0; i<size; i++)
			{
				String currentString = (String)vUserClassifiedMarkings.elementAt(i);
				if (currentString != null)
				{
					tblUsermarkings.put(currentString, currentString);
				}
			}
		}
		
		// 2) just include resultSet w.r.t list from 1)
		
		ResultSetFilter filter = new ResultSetFilter()
		{
			public int checkRow(String val, int curNumRows, Vector row)
			{
				int result = 0;
				if (tblUsermarkings.containsKey(val))
				{
					result = 1;
				}
				return result;
			}
		};
		DataResultSet rset = new DataResultSet();
		rset.copyFiltered(inputRset, keyName, filter);
		binder.addResultSet(resultSetName,rset);

		return;
	}

	
	
	
	
	
	
	public void rmaLoadAdminMetaDefinitions() throws DataException, ServiceException
	{
		rmaLoadOptionsList("AdminSupplementalMarkingsMetaDefinition");
		rmaLoadOptionsList("AdminClassifiedMarkingsMetaDefinition");
		rmaLoadOptionsList("AdminTriggersMetaDefinition");
		rmaLoadOptionsList("AdminCustomSubjectTriggersMetaDefinition");
		rmaLoadOptionsList("AdminRecurringTriggersMetaDefinition");
		rmaLoadOptionsList("AdminPeriodsMetaDefinition");
		rmaLoadOptionsList("AdminEnvironmentMetaDefinition");
		rmaLoadOptionsList("AdminPrivilegedEnvironmentMetaDefinition");
		rmaLoadOptionsList("AuditTrailMetaDefinition");
		rmaLoadOptionsList("AdminCustomSupplementalFieldMetaDefinition");
		rmaLoadOptionsList("AdminDispositionActionsMetaDefinition");
		rmaLoadOptionsList("AdminFreezeReasonsMetaDefinition");
		rmaLoadOptionsList("ReportMakerLabelFormats");
	}
	
	/**
	 * A table missing from SharedObjects is skipped without error.
	 */
	public void rmaLoadOptionsList(String tablename) throws DataException, ServiceException
	{
		ResultSet rset = SharedObjects.getTable(tablename);
		if (rset != null)
		{
			m_binder.addResultSet(tablename, rset);
		}
	}
	
	/**
	 * The first action parameter names the result set to remove; an empty or missing name does
	 * nothing.
	 */
	public void rmaRemoveResultSet() throws DataException, ServiceException
	{
		String strResultSet = m_currentAction.getParamAt(0);
		if (strResultSet != null && !strResultSet.equals(""))
		{
			m_binder.removeResultSet(strResultSet);
		}
	}
	
	public void loadRmaEnvironment() throws DataException, ServiceException
	{
		loadRmaEnvironmentEx(false);
	}
	
}
