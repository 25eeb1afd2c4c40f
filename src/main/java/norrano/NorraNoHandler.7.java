package norrano;

import commonutils.cache.CacheHandler;
import commonutils.credentialstore.CuCredentialStoreUtils;
import commonutils.util.CUCommonUtils;
import zendatra.common.ExecutionContext;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.NumberUtils;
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
import zendatra.server.ServiceHandler;
import zendatra.shared.SharedObjects;
import zendatra.util.IdcMessage;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;

public class NorraNoHandler extends ServiceHandler
{
//////////////////////////////////////////////////////////////////////

  static public String m_dispositionPermanent = "dIsPermanent";

  /* qualification string array */
  static public String[] m_seriesQuery = {"Qseries", "dSeriesID"};

  /**
   * Takes the current binder as input and adds light weight disposition values.
   * If, in the binder, a previous dispositionID value is specified, we 
   * reuse the values of the first dispositionID in the trigger chain.
   */
  static public void addLightRMDispositionValues(Workspace ws, DataBinder binder, 
  											ExecutionContext cxt) 
	  											throws DataException, ServiceException 
  {
    Properties prevDispIDMap = (Properties)cxt.getCachedObject("prevDispositionIDMap");
    if(prevDispIDMap == null) {
      prevDispIDMap = new Properties();
      cxt.setCachedObject("prevDispositionIDMap", prevDispIDMap);
    }
  	String prevTriggerInfo = null;
	String triggerType = binder.getLocal("dDispTriggerType");

  	//check if this a disposition in the chain of triggers
  	String prevDispID = binder.getLocal("dPreviousID");
	if ( prevDispID != null && prevDispID.length() != 0 ) {
	  	//reuse values from above in the trigger chain
        prevTriggerInfo = prevDispIDMap.getProperty( prevDispID );
	} else {
		prevTriggerInfo = "";

	  	//first disposition of the trigger chain. Determine and cache details

		if (triggerType.equals("PrecedingActionTriggerList")) {
			prevTriggerInfo = "C";
		} else if (triggerType.equals("SubjectTriggerList")) {
			prevTriggerInfo = "S";
		} else if (triggerType.equals("EventTriggerList")) {
			prevTriggerInfo = "G";
		} else if (triggerType.equals("RecurringTriggerList")) {
			prevTriggerInfo = "R";
		}
		String trigger = binder.getLocal("dDispEventTrigger");
		prevTriggerInfo += ":" + trigger;
	}

	//cache details
	String dispositionID = binder.getLocal("dDispositionID");
    prevDispIDMap.put(dispositionID, prevTriggerInfo);

	//update binder
	binder.putLocal("dDispPrevTriggerInfo", prevTriggerInfo);

	//determine the interval type (calendar year, fiscal days, etc)
    String dispIntervalType = "";
	DataBinder queryBinder = new DataBinder();
	String periodUnits = binder.getLocal("dDispPeriodUnits");
	// new disposition has no period units, use the trigger
	if (periodUnits.length() == 0) {
		periodUnits = binder.getLocal("dDispEventTrigger");
	}
	queryBinder.putLocal("dPeriodUnits", periodUnits);
	ResultSet rset = ws.createResultSet("Qperiod", queryBinder);
	if (rset.isRowPresent() ) {
		String primitiveUnits = ResultSetUtils.getValue(rset, "dPrimitiveUnits");
		int primitiveCount = NumberUtils.parseInteger(ResultSetUtils.getValue(rset, "dPrimitiveCount"), 0);
		String startType = ResultSetUtils.getValue(rset, "dPeriodStartType");
		if ( startType.equals("wwRmaFiscalDate")) {
			dispIntervalType = "F";
		} else {
			dispIntervalType = "C";
		}
		if (primitiveUnits.equalsIgnoreCase("days")) {
			dispIntervalType += "D";
		} else {
			if (primitiveCount % 12 == 0) {
				dispIntervalType += "Y";
			} else {
				dispIntervalType += "M";
			}
		}
	}

	binder.putLocal("dDispIntervalType", dispIntervalType);

  }


	/**
	 * Checks if Disposition action is automatic
     * return TRUE if action is automatic
	 */
	public boolean isAutoApprovalAction(DataResultSet dispActions, String dispAction) 
	  															throws DataException {
		 boolean isAutoAction = false;
		 dispActions.first();
	 	 int index = ResultSetUtils.getIndexMustExist(dispActions, "dNotify");
		 Vector v = dispActions.findRow(0, dispAction);

		 if (v != null && v.size() > 0) {
		 	 String notifyUser = (String)v.elementAt(index);
             isAutoAction = notifyUser == null || !notifyUser.equals("1");
		 }

		 return isAutoAction;
	}


	/**
	 * Adds a sub entry to the disposition table for actions in
	 * the MultiDispositionStepsMap table.
	 * updates binder with new dispositionID of sub disposition line
	 * returns true if sub actions were found
	 */
	public static boolean addSubDispositionActions(Service service, DataBinder binder, Workspace ws, 
	  					HashMap superSubIDMap, boolean submitToWorkflow, DataResultSet catDisp) 
	  					throws ServiceException, DataException {
		// get a clone (no need to copy resultsets)
		DataBinder newBinder = new DataBinder();
		newBinder.copyLocalDataStateClone(binder);

    	DataResultSet drset = SharedObjects.getTable("MultiDispositionStepsMap");

		String dispAction = binder.getLocal("dDispAction");

		drset.first();
		FieldInfo[] fi = ResultSetUtils.createInfoList(drset,
			new String [] { "dDispActionKey", "dDispAction", 
				                 "dDispOrder", "dIsMarkCompleteStep", "dApplyOnlyTo" }, true);

		boolean hasSubSteps = false;
		String origDispOrder = binder.getLocal("dDispOrder");
		int numDispAdded = 0;

		// check if the user has selected the disposition for the
		// multi-step disposition, if so, snap to the first disposition
		if (drset.findRow(fi[1].m_index, dispAction) != null) {
			dispAction = drset.getStringValue(fi[0].m_index);
		}
		
		String dispLocation = binder.getLocal("dDispLocation");
		if (dispLocation == null)
		    dispLocation = "";
		String dispLocation2 = binder.getLocal("dDispLocation2");		
		if (dispLocation2 == null)
		    dispLocation2 = "";


		drset.first();
		//find the sub-disposition values from the drset
		while(drset.isRowPresent()) {
			String actionKey = drset.getStringValue(fi[0].m_index);
			if (actionKey.equals(dispAction)) {
				if (hasSubSteps == false)
					hasSubSteps = true;
				
				//reset values
				newBinder.putLocal("dDispAction", drset.getStringValue(fi[1].m_index));
				boolean isNewDispID = StringUtils.convertToBool(
													binder.getLocal("newDispID"), false);
				String dispositionID = "";
				String superDispID = newBinder.getLocal("dDispositionID");
				int dispOrderInt =NumberUtils.parseInteger(drset.getStringValue(fi[2].m_index),0);
				int newDispOrder = NumberUtils.parseInteger(origDispOrder,0) + dispOrderInt;

				// not apply to
				String applyTo = drset.getStringValue(fi[4].m_index);
				
				if ( !isNewDispID ) {
					// if a dispositionID already exists, reuse it for the sub 
					// disposition action but with a different order
					if (superSubIDMap != null) {
						// check if the hashmap already contains the superDispID
						// and use it if it does
						String tempID = (String)superSubIDMap.get(superDispID);
						if (tempID != null && tempID.length() > 0) {
							dispositionID = tempID;
						}
					} 
				} 

				if ( dispositionID.length() <= 0 ) {
					// if the dispOrder is 0 (first step) use same
					// dispositionID, else find it in table
					if (dispOrderInt == 0) {
						dispositionID = superDispID;
					} else {
						// try to get the dispositionID from the OLD_CAT_DISPOSITIONS table (if it exists)
						// else create a new GUID
						dispositionID = getSubDispositionID(binder, superDispID);
					}
				}

				newBinder.putLocal("dDispositionID", dispositionID);
				newBinder.putLocal("dDispOrder", ""  + newDispOrder);
				newBinder.putLocal("dIsMarkCompleteStep", drset.getStringValue(fi[3].m_index));
				if (applyTo != null) {
					newBinder.putLocal("dApplyOnlyTo", applyTo);
				}

				if (dispOrderInt > 0) {
					// steps with order > 0 are assumed trigger on
					// completion of other disp actions and not subjects

					newBinder.putLocal("dPreviousID", superDispID);
					newBinder.putLocal("dIsSystemDerived", "1");
					newBinder.putLocal("dDispPeriodUnits", "");
					newBinder.putLocal("dDispEventTrigger", "");
					newBinder.putLocal("dDispLocation", dispLocation);
					newBinder.putLocal("dDispLocation2", dispLocation2);
					newBinder.putLocal("dDispPeriod", "0");
					newBinder.putLocal("dParameters", "");
					newBinder.putLocal("dLocationType", "");
					newBinder.putLocal("dFieldMap", "");
					newBinder.putLocal("dDispTriggerType", "PrecedingActionTriggerList");
				} else {
					newBinder.putLocal("dDispPeriod", binder.getLocal("dDispPeriod"));
				}

				// put the first super disposition action as a parent, 
				// other will be chained to that
				if (dispOrderInt > 1) {
					newBinder.putLocal("dSuperDispAction" ,  dispAction);
				}

				if ( !submitToWorkflow ) {
					// add values to binder;
					addLightRMDispositionValues(ws, newBinder, service);
					ws.execute("Idisposition", newBinder);
				} else {
					RecordsProcessingUtils.addRowToResultSet(catDisp, newBinder);
				}

				// put breadcrumb in case we need to add subDispositions
				binder.putLocal("subActionDispID", dispositionID);
				numDispAdded++;

			} // actionKey == dispAction

			drset.next();
		} // while(drset.isRowPresent())

		// update binder to indicate number of added dispositions
		binder.putLocal("numDispAdded", "" + (numDispAdded> 0? numDispAdded - 1:0));
		return hasSubSteps;
	}


	/**
	 * Loop through OLD_CAT_DISPOSITIONS and remove CATEGORY_Disposition  
	 * credential mappings.
	 */
	public void cleanupDispositionCredentialStoreInformation()
	  																throws ServiceException {
		DataResultSet oldCatInfo = 
		            (DataResultSet)m_binder.getResultSet("OLD_CAT_DISPOSITIONS");
		if(oldCatInfo == null || oldCatInfo.isEmpty()) {
		  return;
		}

		for(oldCatInfo.first(); oldCatInfo.isRowPresent(); oldCatInfo.next()) {

		  String dispID = oldCatInfo.getStringValueByName("dDispositionID");
		  CuCredentialStoreUtils.removeCredentialString(dispID + ":user");
		  CuCredentialStoreUtils.removeCredentialString(dispID + ":pwd");
		}
	  
	}

	/**
	 * Searches the OLD_CAT_DISPOSITIONS result set for an 
	 * entry that has the superDispID in its dPreviousID. If found, return 
	 * the corresponding dDispositionID, else creates a new GUID.
	 */
	protected static String getSubDispositionID(DataBinder binder, String superDispID) {
		DataResultSet oldCatInfo = 
			            (DataResultSet)binder.getResultSet("OLD_CAT_DISPOSITIONS");
		if(oldCatInfo == null || oldCatInfo.isEmpty()) {
		  return StringUtils.createGUIDEx(30, 0, null);
		}
		oldCatInfo.first();
		while (oldCatInfo.isRowPresent()) {

			if (superDispID.equals(oldCatInfo.getStringValueByName("dPreviousID"))) {
				return oldCatInfo.getStringValueByName("dDispositionID");
			}

			oldCatInfo.next();
		}

		return StringUtils.createGUIDEx(30, 0, null);
	}


	/**
	 * Loads recurring trigger dates from RecurringTriggersDates table
	 */
	public void loadRecurringTriggerDateList() throws ServiceException, DataException
	{
		String dTriggerName = m_binder.getSearchAllAllowMissing("dTriggerName");
		if(dTriggerName != null && dTriggerName.length() > 0) {
		  //query the recurring dates of the given trigger
		  DataResultSet resultSet = new DataResultSet();
		  Workspace ws = m_service.getWorkspace();
          // escape quotes so the trigger name stays a literal
          String escapedTriggerName = dTriggerName.replace("'", "''");
          String selectSQL = "Select dTriggerPeriod as dValue, " + 
              "'" + "RecurringTriggerDateList" + "'"  +
              " as dKey, dTriggerPeriod as dOption  from RecurringTriggersDates "+
              "where dTriggerName = '" + escapedTriggerName + "' " +
              " order by dTriggerPeriod"; 
          ResultSet temp = ws.createResultSetSQL(selectSQL);
          resultSet.copy(temp);

          HashMap valueDisplayMap = new HashMap();
          valueDisplayMap.put("1",
              	LocaleResources.getString("wwYes", m_service));
          valueDisplayMap.put("0",
              	LocaleResources.getString("wwNo", m_service));
          CUCommonUtils.applyOptionListValueDisplayMap(resultSet, valueDisplayMap);
		  SharedObjects.putTable("RecurringTriggerDateList", resultSet);		  
		}//if(dTriggerName != null && dTriggerName.length() > 0)
	}


	/**
	 * Does nothing.
	 */
	public void insertFoldersMeta() throws ServiceException, DataException
	{
	}

	
	/**
	 * Does nothing.
	 */
	public void updateFoldersMeta() throws ServiceException, DataException
	{
	}

	
	/**
	 * Checks that the value named by the first action parameter contains no quotes
	 */
	public void checkIsValidID() throws ServiceException, DataException
	{
        String strName = m_currentAction.getParamAt(0);
		if(strName != null && strName.length() > 0)
		{
        	String strValue = m_binder.getAllowMissing(strName);
            if(strValue != null && strValue.length() > 0)
			{
                if(strValue.indexOf("'") >= 0 || strValue.indexOf("\"") >= 0)
				{
                    String msg = "No quote in IDs";
                    throw new ServiceException(msg);
				}
			}
		}
	}
	
	/**
	 * Checks if the DLogDate in the audit archive is not in the future.
	 */
	public void validateDLogDate() throws ServiceException, DataException
	{
        try
		{
        	String strLogDate = m_binder.get("dLogDate");
            Date dLogDate = LocaleResources.parseDate(strLogDate, m_service);
            if(dLogDate.after(new Date()))
			{
            	String msg = "  Cannot archive future audits.";
                throw new Exception(msg);
			}
            m_binder.m_blFieldTypes.put("dLogDate", "date");
		}
        catch(Exception e)
		{
        	String msg = "  Invalid log date.";
            throw new ServiceException(msg, e);
		}
	}

	/**
	 * Validates series metadata and defaults missing fields
	 */
	public void validateSeries() throws ServiceException, DataException
	{
		validateMetaDataEx("SeriesMetaDefinition", false); 

        //check that security is valid
        String dSecurityGroup = m_binder.getAllowMissing("dSecurityGroup");
        if (dSecurityGroup == null) {
             //get the default series security group
             dSecurityGroup = 
                           SharedObjects.getEnvironmentValue("Series.dSecurityGroup.default");
             if (dSecurityGroup == null) {   
                  dSecurityGroup = "";    //get rid of any nulls
             }
             m_binder.putLocal("dSecurityGroup", dSecurityGroup);
        }

        // make sure dDocAccount is there or gets inserted as ""
        String dDocAccount = m_binder.getAllowMissing("dDocAccount");
        if (dDocAccount == null)
        	m_binder.putLocal("dDocAccount", "");

		// make sure dDocAuthor is there or gets inserted as ""
		String dDocAuthor = m_binder.getAllowMissing("dDocAuthor");
		if (dDocAuthor == null)
			m_binder.putLocal("dDocAuthor", "");   
		
		String xClbraAliasList = m_binder.getAllowMissing("xClbraAliasList");
		if (xClbraAliasList == null)
			m_binder.putLocal("xClbraAliasList", "");

		String xClbraUserList = m_binder.getAllowMissing("xClbraUserList");
		if (xClbraUserList == null) 
			m_binder.putLocal("xClbraUserList", "");

        /* make sure root series has no parent series ID*/
		boolean dIsRootSeries = StringUtils.convertToBool(
		          		m_binder.getLocal("dIsRootSeries"), false);
		if (dIsRootSeries == true) {
			m_binder.putLocal("dParentSeriesID", "");
		}

	}

	/**
	 * Validates vital metadata and the vital review settings
	 */
	public void validateVital() throws ServiceException, DataException
	{

		validateMetaDataEx("VitalMetaDefinition", false); 

		String dIsVital = m_binder.getAllowMissing("dIsVital");
		boolean isVital = StringUtils.convertToBool(dIsVital, false);
		if (isVital) {
			String dVitalPeriod = m_binder.getAllowMissing("dVitalPeriod");
			int periodLength = Integer.parseInt(dVitalPeriod);
			if (periodLength <= 0) {
				m_service.createServiceException(new IdcMessage("csRmaVitalPeriodMustGreaterThanZero"));
			}
	
			// reviewer should be valid
			String  reviewer = m_binder.getAllowMissing("dVitalReviewer");
			if (reviewer == null || reviewer.length() == 0) {
				m_service.createServiceException(new IdcMessage("csRmaVitalMustHaveVitalReviewer"));
			}
	
			// periodUnit should be valid
			String periodUnit = m_binder.getAllowMissing("dVitalPeriodUnits");
			if (periodUnit == null || periodUnit.length() == 0) {
				m_service.createServiceException(new IdcMessage("csRmaVitalMustHaveVitalPeriodUnits"));
			}
		}
	}

	/**
	 * Validates record category metadata, restrictions and vital settings
	 */
	public void validateCategory() throws ServiceException, DataException
	{
		validateMetaDataEx("CategoriesMetaDefinition", true); 
		validateMetaDataEx("CategoriesCustomMetaDefinition", false); 

		String strPermanent = m_binder.getAllowMissing(m_dispositionPermanent);
		boolean isPermanent = StringUtils.convertToBool(strPermanent, false);

        String strLimitRevs = m_binder.getAllowMissing("dIsNoRevisionsCategory");
        String strLimitDels = m_binder.getAllowMissing("dIsNoDeleteCategory");
        String strLimitEdits = m_binder.getAllowMissing("dIsNoEditCategory");

		// if binder contains real service EDIT_CATEGORY and updates are enabled, also post
		// DocMeta updates - used for updating IsNoRevisionsCategory
		// IsNoDeleteCategory, IsNoEditCategory
		String service = m_binder.getLocal("IdcService");
		if (service != null && service.equals("EDIT_CATEGORY") 
		         	&& SharedObjects.getEnvValueAsBoolean("RMAEnableCategoryRestrictionUpdates",false))
		{
			updateDocMetaRecordsFlags(strLimitRevs, strLimitDels, strLimitEdits);
		}

		String strVital = m_binder.getAllowMissing("dIsVital");
		boolean isVital = StringUtils.convertToBool(strVital, false);

 		// permanent categories with destroy or delete actions are invalid
		if (isPermanent) {
			if (hasDeleteOrDestroyDispositionAction(m_workspace, m_binder)) {
				String msg =  LocaleResources.getString("wwRmaNoDestroyOrDeleteActionOnPermanent", m_service);
				throw new ServiceException(msg);
			}
		}

		if (isVital) {
        	String reviewer = m_binder.getAllowMissing("dVitalReviewer");
            if (reviewer == null || reviewer.length() == 0) {
				String catAuthor = m_binder.getAllowMissing("dDocAuthor");
				if (catAuthor != null) {
					reviewer = catAuthor;
				} else {
        	        m_service.createServiceException (new IdcMessage("csRmaVitalCatMustHaveVitalReviewer"));
				}
            }
			String dVitalPeriod = m_binder.getAllowMissing("dVitalPeriod");
			int periodLength = NumberUtils.parseInteger(dVitalPeriod, 0);
			if (periodLength <= 0) {
				m_service.createServiceException (new IdcMessage("csRmaVitalPeriodMustGreaterThanZero"));
			}

			// periodUnit should be valid
			String vitalPeriodUnits = m_binder.getAllowMissing("dVitalPeriodUnits");
			if (vitalPeriodUnits == null || vitalPeriodUnits.length() == 0) {
				m_service.createServiceException (new IdcMessage("csRmaVitalCatMustHaveVitalPeriodUnits"));
			}
		}

		/* check for non-existent parents while importing */
		if (m_service.isConditionVarTrue("isRmaImporting")) {
			String parentID = m_binder.getActiveAllowMissing("dSeriesID");

			if ( parentID != null && parentID.length() > 0) {
            	DataResultSet drset = CacheHandler.getCachedQuery(parentID, m_seriesQuery, m_workspace, m_binder);

				//check parent
				if (drset == null || drset.isEmpty()) {
					String msg = LocaleUtils.encodeMessage("csRMAErrorCategoryParentNonExistent",
							null, parentID);
					throw new ServiceException(msg);
				}
			}
		}

		//make sure dNotificationScripts & dSecurityScripts is not null
		String dNotificationScripts =  m_binder.getAllowMissing("dNotificationScripts");
		if (dNotificationScripts == null)
			m_binder.putLocal("dNotificationScripts", "");

		String dSecurityScripts = m_binder.getAllowMissing("dSecurityScripts");
		if (dSecurityScripts == null)
			m_binder.putLocal("dSecurityScripts", "");

		//make sure dRMProfileTrigger is not null 
		String dRMProfileTrigger = m_binder.getAllowMissing("dRMProfileTrigger");
		if (dRMProfileTrigger == null)
			m_binder.putLocal("dRMProfileTrigger", "");
	}

    /**
     * Validates record metadata against the "records" metadata definition, requires
     * the record to belong to a record folder or a record category and then
     * validates its vital record info.
     * 
     * @throws ServiceException
     * @throws DataException
     */
    public void validateRecord() throws ServiceException, DataException
    {
      validateMetaDataEx("RecordsMetaDefinition", true); 
      
		//the record element has to be associated with at least one parent
		//container, a record folder or a record category
		String folderId = m_binder.getAllowMissing("xFolderID");
		String categoryId = m_binder.getAllowMissing("xCategoryID");
		if ( !(folderId == null || folderId.length() == 0) ||
	     	 !(categoryId == null || categoryId.length() == 0) )
    	{
			validateVitalRecord();
		}
		else
		{
      //no parent container exists for the record element
      String msg = LocaleResources.getString("csErrorMustSpecifyFolderOrCategory", 
                                             m_service);
      throw new ServiceException(msg);
		}
    }

	/**
	 * Ensures valid vital record info
	 */
	public void validateVitalRecord() throws ServiceException
	{
		String dIsVital = m_binder.getAllowMissing("xIsVital");
		String dVitalPeriod = m_binder.getAllowMissing("xVitalPeriod");
		boolean isVital = StringUtils.convertToBool(dIsVital, false);

		if (isVital) {
			// reviewer should be valid
			String reviewer = m_binder.getAllowMissing("xVitalReviewer");
			if (reviewer == null || reviewer.length() == 0) {
				m_service.createServiceException(new IdcMessage("csRmaVitalMustHaveVitalReviewer"));
			}

			// periodLength is converted to int
			int periodLength = NumberUtils.parseInteger(dVitalPeriod, 0);
			if (periodLength <= 0) {
				m_service.createServiceException(new IdcMessage("csRmaVitalPeriodMustGreaterThanZero"));
			}

			// periodUnit should be valid
			String vitalPeriodUnits = m_binder.getAllowMissing("xVitalPeriodUnits");
			if (vitalPeriodUnits == null || vitalPeriodUnits.length() == 0) {

				m_service.createServiceException(new IdcMessage("csRmaVitalMustHaveVitalPeriodUnits"));
			}
		}
	}
}
