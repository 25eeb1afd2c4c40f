package norrano;

import commonutils.cache.CacheHandler;
import commonutils.credentialstore.CuCredentialStoreUtils;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.NumberUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.server.ServiceHandler;
import zendatra.shared.SharedObjects;
import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;

public class NorraNoHandler extends ServiceHandler
{
	/**
	 * Query name and key column passed to CacheHandler.getCachedQuery, keyed by the category ID.
	 */
	static public String[] m_catFoldersOptions =
	{
			"QcategoryFoldersOptions", "dCategoryID"
	};

	/**
	 * Binder keys the redirect helpers write for the browse page of the parent.
	 */
	static public String m_parentRedirectID = "parentRedirectID";
	static public String m_parentRedirectIDName = "parentRedirectIDName";
	static public String m_parentRedirectService = "parentRedirectService";
	static public String m_parentIsRoot = "parentIsRoot";

	/**
	 * Action param 0 names the result set and param 1 the item type. Only the first row is read,
	 * and any exception is reported as csRmaResultSetNotFound for that set.
	 */
	public void rmaParentRedirectInfo() throws ServiceException
	{
		String strResultSet = null;
		String type = null;
		try
		{
			strResultSet = m_currentAction.getParamAt(0);
			type = m_currentAction.getParamAt(1);

			DataResultSet oldResultSet = (DataResultSet)m_binder.getResultSet(strResultSet);
			// A missing or empty set or a blank type leaves the binder unchanged.
			if( (oldResultSet == null) || (oldResultSet.isEmpty()) ||
					(type == null) || (type.length() == 0) )
			{
				return;
			}

			oldResultSet.first();

			if(type.equalsIgnoreCase("series") || type.equalsIgnoreCase("category"))
			{
				String parentSeriesID = null;
				//this is the value for the parent series' "is root" field
				String parentIsRoot = "";

				if(type.equals("series"))
				{
					parentSeriesID = ResultSetUtils.getValue(oldResultSet, "dParentSeriesID");	
					if(parentSeriesID == null) parentSeriesID = "";
					
					String isRootSeries = ResultSetUtils.getValue(oldResultSet, "dIsRootSeries");
					
					if(null != isRootSeries
						&& StringUtils.convertToBool(isRootSeries, false )
						)
					{
						//the parent is actually not a series, it is the root section of the box
						//so set the iseriesID to blank and note that the parent is root.
						parentSeriesID = "";
						parentIsRoot = "1";
					}
				}
				else
				{
					parentSeriesID = ResultSetUtils.getValue(oldResultSet, "dSeriesID");	
				}

				// Redirect keys are written only when there is a parent series or the parent is
				// the root. Otherwise the binder is left as is.
				if (parentSeriesID.length() > 0 || parentIsRoot.equals("1"))
				{
					m_binder.putLocal(m_parentRedirectID, parentSeriesID);
					m_binder.putLocal(m_parentRedirectIDName, "dSeriesID");
					m_binder.putLocal(m_parentRedirectService, "BROWSE_SERIES_FORM");
					m_binder.putLocal(m_parentIsRoot, parentIsRoot);
				}
			}
			
			if(type.equalsIgnoreCase("folder"))
			{
				String dCategoryID = ResultSetUtils.getValue(oldResultSet, "dCategoryID");	
				String dParentFolderID = ResultSetUtils.getValue(oldResultSet, "dParentID");	
				String dSeriesID = ResultSetUtils.getValue(oldResultSet, "dSeriesID");	
				
				// Parent precedence is category first, then series, then the parent folder.
				if (dCategoryID != null && dCategoryID.length() > 0)
				{
					m_binder.putLocal(m_parentRedirectID, dCategoryID);
					m_binder.putLocal(m_parentRedirectIDName, "dCategoryID");
					m_binder.putLocal(m_parentRedirectService, "BROWSE_CATEGORY_FORM");
				}
				else if (dSeriesID != null && dSeriesID.length() > 0)
				{
					m_binder.putLocal(m_parentRedirectID, dSeriesID);
					m_binder.putLocal(m_parentRedirectIDName, "dSeriesID");
					m_binder.putLocal(m_parentRedirectService, "BROWSE_SERIES_FORM");
				}
				else
				{
					m_binder.putLocal(m_parentRedirectID, dParentFolderID);
					m_binder.putLocal(m_parentRedirectIDName, "dFolderID");
					m_binder.putLocal(m_parentRedirectService, "BROWSE_FOLDER_FORM");
				}
			}

			if(type.equalsIgnoreCase("profolder"))
			{
				String dParentFolderID = ResultSetUtils.getValue(oldResultSet, "dParentID");	
				m_binder.putLocal(m_parentRedirectID, dParentFolderID);
				m_binder.putLocal(m_parentRedirectIDName, "dProFolderID");
				m_binder.putLocal(m_parentRedirectService, "BROWSE_PRO_FOLDER_FORM");
			}

		}catch(Exception e)
		{
			String msg = LocaleUtils.encodeMessage("csRmaResultSetNotFound", 
						null, strResultSet);

			throw new ServiceException(msg);
		}

		return;
	}
	
	/**
	 * The DoNotCheckRmaSecurity condition skips the check. Otherwise action param 1 names a binder
	 * key, and security is checked only when that value is present and nonempty.
	 */
	public void rmaConditionalCheckSecurity() throws ServiceException, DataException 
	{
		if(m_service.isConditionVarTrue("DoNotCheckRmaSecurity"))
		{
			return;
		}
		String paramCondition = m_currentAction.getParamAt(1);
		
		String strCondition = m_binder.getAllowMissing(paramCondition);
		if(null != strCondition && !strCondition.equals("") )
		{
			m_service.checkSecurity();
		}
	}
	

	public void insertCatMeta() throws ServiceException, DataException
	{
	}

	public void updateCatMeta() throws ServiceException, DataException
	{
	}
	
	//uses dCategoryID, dDispositionList
	//dDispositionList is read as a flat array laid out as follows:
	//
	//from a logical viewpoint the meaning can be seen as follows:
	//key1		key2		key3		key4		key5		key6
	//val1.1	val2.1		val3.1		val4.1		val5.1		val6.1
	//val1.2	val2.2		val3.2		val4.2		val5.2		val6.2
	//val1.3	val2.3		val3.3		val4.3		val5.3		val6.3
	//Each key is put as a local parameter into the binder with the value of the current row.
	//The first row is as follows:
	//
	//	(number_of_keys, key1, key2, key3, ...)

	//SubmitToWorkflow condition
	public void insertDispositions() throws ServiceException, DataException
	{
		boolean submitToWorkflow = m_service.isConditionVarTrue("SubmitToWorkflow"); 
		Workspace ws = m_service.getWorkspace();
		
		String dispositionList = m_binder.getAllowMissing("dDispositionList");

		// A category cannot be saved without at least one disposition.
		if(null == dispositionList || dispositionList.length() == 0)
		{
			throw new ServiceException("!csRmaCategoryMustHaveDisposition");
		}

		String[] dispositionListArray = RecordsProcessingUtils.getRmaFormattedDispositionListArray(dispositionList);

		// used to verify which disposition actions require auto-approval.
		DataResultSet dispActions = SharedObjects.getTable("DispositionActionsList");
		
		String dSubDispositionListMapStr = m_binder.getAllowMissing("dSubDispositionListMap");
		HashMap superSubActionIDMap = new HashMap();
		if(dSubDispositionListMapStr != null && dSubDispositionListMapStr.length() > 0)
		{
			Vector dSubDispositionListMapVec = StringUtils.parseArrayEx(dSubDispositionListMapStr, ',', '^',true);
			for(int i = 0; i < dSubDispositionListMapVec.size(); i++)
			{
				String superID = (String)dSubDispositionListMapVec.elementAt(i);
				String subID = "";
				// Entries are consumed as superID,subID pairs. A trailing superID with no partner
				// gets an empty subID and is dropped, and a repeated superID keeps its last subID.
				if(i + 1 < dSubDispositionListMapVec.size()) 
				{
					subID = (String)dSubDispositionListMapVec.elementAt(++i);
				}
				if(superID != null && superID.length() > 0
					&& subID != null && subID.length() > 0)
				{
					superSubActionIDMap.put(superID, subID);
				}
			}
		}
		
		// dispositionListArray[0] holds the key count n and [1..n] hold the key names; each later
		// row of n values follows. n must parse as a positive int, and zero throws
		// ArithmeticException at the division below.
		int dispositionEntryCount = Integer.parseInt(dispositionListArray[0]);
		
		//we need to add one because of the padding in the first field.
		int dispositionCountPluseOne = dispositionListArray.length / dispositionEntryCount;

		String previousID = "";
		String categoryID = "";
		boolean isEventDisposition = false;
		boolean isTimeDisposition = false;

		// Without workflow the category's rows are rewritten, and this runs before any
		// Idisposition insert in the loop. An empty set stands in when nothing is cached, so
		// addCategoryFoldersListOptions always finds TempCategoryFoldersList.
		if(!submitToWorkflow) {
			ws.execute("DcatFoldersDispositions", m_binder);
			categoryID = m_binder.getAllowMissing("dCategoryID");
			ResultSet tempResultSet = CacheHandler.getCachedQuery(categoryID, m_catFoldersOptions, m_workspace, m_binder);

			if(tempResultSet == null)
			{
				tempResultSet = new DataResultSet();
			}
			m_binder.addResultSet("TempCategoryFoldersList", tempResultSet);
			addCategoryFoldersListOptions();
		}

		DataResultSet catDisp = new DataResultSet();
		if (submitToWorkflow) {
			// Only the field layout is copied. Rows are appended per action and returned as
			// CAT_DISPOSITIONS instead of being inserted.
			ResultSet rset = ws.createResultSet("QcatFoldersDispositions", m_binder);
			if (rset != null) {
				catDisp.copyFieldInfo(rset);
			}
		}
		

		//Cache variables that are derived and maintained for cutoff cases

		String derivedTrigger = "";
		String derivedTriggerType = "";
		int derivedMonthDelay = 0;
		int derivedDayDelay = 0;

		boolean nextMustBeFirst = false;

		int countOffset = 0;

		// With n=6 and two rows the array has 1+6+12=19 entries, and 19/6=3, so j runs 1..2. The
		// integer division drops the leading count entry.
		for(int j = 1; j < dispositionCountPluseOne; j++)
		{
			boolean isCutoffFirst = false;
			boolean hasSubAction = false;
			String tempTrigger = "";
			String tempTriggerType = "";
			String subActionDispID = "";
			//Read all settings
			for(int i = 0; i < dispositionEntryCount; i++)
			{
				String theKey = dispositionListArray[i+1];
				// Row j's value for key i sits after the header's 1+n entries. For example, with
				// n=6, row 1 key 0 is index 7 and row 2 key 0 is index 13.
				String theValue = dispositionListArray[i+1+j*dispositionEntryCount];

				m_binder.putLocal(theKey, theValue);

				if(theKey.equals("dDispTriggerType"))
				{
					tempTriggerType = theValue;
				}
				else if(theKey.equals("dDispEventTrigger"))
				{
					tempTrigger = theValue;
				}
			}

			//Reset the derived delays
			if(!tempTrigger.equals("1"))
			{
				derivedMonthDelay = 0;
				derivedDayDelay = 0;
			}

			//If it is new, create a new Disposition ID for it.
			String theDispositionID = m_binder.getLocal("dDispositionID");
			m_binder.putLocal("newDispID", "false");
			if(null == theDispositionID || theDispositionID.length() <= 0)
			{
				theDispositionID = StringUtils.createGUIDEx(30,0,null);
				m_binder.putLocal("newDispID","true");
			}

			m_binder.putLocal("dDispositionID", theDispositionID);

			// Re-read from the binder, so a list without a dDispEventTrigger column falls back to
			// the binder's existing local value.
			tempTrigger = m_binder.getLocal("dDispEventTrigger");
			String tempPeriod = m_binder.getLocal("dDispPeriod");
			String tempUnits = m_binder.getLocal("dDispPeriodUnits");

			cleanupDispositionCredentialStoreInformation(); 
			// scrub out any previously managed user info.
			
			String parameters = m_binder.getAllowMissing("dParameters");
			// A value starting with "RMA:" is discarded, which leaves dParameters in the binder
			// untouched.
			if(parameters != null && parameters.startsWith("RMA:"))
				parameters = "";

			if (null != parameters && parameters.length() > 0)
			{
				m_binder.removeLocal("dParameters");
				// parse the parameters for individual names and values. Values of "userid" and/or "password" 
				// parameters are stored in the credential store instead and replaced by a marker.
				RmaEncryption rcrypt = new RmaEncryption();
				String paramList[] = parameters.split(",");
				parameters = "";
				for (int i = 0; i < paramList.length; i++)
				{
					// Entries without '=' are dropped from the rebuilt list. Only the text between
					// the first and second '=' survives as the value.
					String pair[] = paramList[i].split("=");
					if (pair.length > 1)
					{
						if (!pair[1].equals("#prompt#") && (pair[0].indexOf("password") >= 0 || pair[0].indexOf("userid") >= 0))
						{
							rcrypt.init(pair[1]);
							// The credential key uses theDispositionID, so this must run after the
							// ID is assigned above. A key containing "password" wins over "userid"
							// and is stored as ":pwd".
							CuCredentialStoreUtils.saveCredentialString(theDispositionID + (pair[0].indexOf("password") >= 0 ? ":pwd" : ":user"), rcrypt.encrypt());
							pair[1] = "#managed#";
						}
						parameters += (parameters.length() == 0 ? "" : ",") + pair[0] + "=" + pair[1];
					}
				}
				m_binder.putLocal("dParameters", parameters);
			}

			//The cutoff needs to appear between this action and the previous action, but
			//it does not have its own row in the original table, so it needs to be inserted 
			//at this point.
			
			if( (null != tempTrigger && null != tempPeriod && null != tempUnits) &&
					(tempTrigger.length() == 0 || tempTrigger.equals("cv")) &&
					tempPeriod.length() > 0 && 
					tempUnits.length() > 0)
			{
				//Make a copy of the previous binder values as they get overwritten below
				Properties savedLocalData = (Properties)m_binder.getLocalData().clone();

				m_binder.putLocal("dDispAction", "wwRmaCutoff");
				if(tempTrigger.equals("cv")) 
				{
					m_binder.putLocal("dDispAction", "wwRmaCutoffVolume");
				}


				m_binder.putLocal("dDispEventTrigger", tempUnits);
				m_binder.putLocal("dIsSystemDerived", "1");
				
				isCutoffFirst = true;
				derivedTrigger = tempUnits;
				derivedMonthDelay = 0;
				derivedDayDelay = 0;

				derivedTriggerType = "PeriodUnitsList";

				m_binder.putLocal("dDispCutoffCount", "0");

				m_binder.putLocal("dDerivedMonthDelay", Integer.toString(derivedMonthDelay));
				m_binder.putLocal("dDerivedDayDelay", Integer.toString(derivedDayDelay));
				m_binder.putLocal("dDerivedEventTrigger", derivedTrigger);
				m_binder.putLocal("dDerivedTriggerType", derivedTriggerType);

				//Blank out the fields that are not used
				m_binder.putLocal("dDispPeriod", "");
				m_binder.putLocal("dDispPeriodUnits", "");
				m_binder.putLocal("dDispLocation", "");
				m_binder.putLocal("dDispLocation2", "");

				m_binder.putLocal("dFolderID", "");

				// The cutoff takes over the row's dPreviousID as its own ID. The real action is
				// then chained to the cutoff through previousID.
				theDispositionID = m_binder.getLocal("dPreviousID");
				
				if(theDispositionID == null || theDispositionID.length() <= 0)
				{
					theDispositionID = StringUtils.createGUIDEx(30,0,null);
				}

				m_binder.putLocal("dDispositionID", theDispositionID);
				m_binder.putLocal("dPreviousID", "");

				// The cutoff takes this slot and countOffset then advances. For example, on row 1
				// the cutoff gets order 0 and the action gets order 1.
				m_binder.putLocal("dDispOrder", Integer.toString(j - 1 + countOffset));

				// The returned flag feeds the next call, so validation must stay in row order and
				// include cutoff rows.
				nextMustBeFirst = validateDispositionEx(nextMustBeFirst);

				m_binder.putLocal("dIsAutoApproved", "0");
				m_binder.putLocal("dSuperDispAction", "");

				if (submitToWorkflow) {
					if (submitToWorkflow) {
						RecordsProcessingUtils.addRowToResultSet(catDisp, m_binder);
					}
				} else {
					addLightRMDispositionValues(m_workspace, m_binder, m_service);
					ws.execute("Idisposition", m_binder);
				}

				// Restore the binder's values
				m_binder.setLocalData(savedLocalData);

				//Make the previous ID the disposition ID of the cutoff action
				previousID = theDispositionID;
				countOffset++;

				//Replace the disposition ID with this current one.
				theDispositionID = m_binder.getLocal("dDispositionID");	
			}  // end adding RMA cutoff actions. Start adding normal dispositions.
			

			boolean allowRetentionPeriodWithoutCutoff = 
				SharedObjects.getEnvValueAsBoolean("AllowRetentionPeriodWithoutCutoff", true);

			// The unpatched values are kept so the malformed-rule message shows what was actually
			// submitted.
			String originalTempUnits = tempUnits;
			String originalTempPeriod = tempPeriod;
			// Missing units fall back to weeks and a missing period to 0, so the period lookup
			// below still has a key.
			if(null == tempUnits || tempUnits.length() == 0)
			{
				tempUnits = "wwRmaWeek";
				Report.warning("NorraNo", "Disposition Rule does not contain correct values in correct order, category id" + categoryID, null);
			}
			if(null == tempPeriod || tempPeriod.length() == 0)
			{
				tempPeriod = "0";
			}

			m_binder.putLocal("dDispPeriodUnits", tempUnits);
			m_binder.putLocal("dDispPeriod", tempPeriod);
		
			// Only the third branch below leaves this false. So the final flag reflects the last
			// row that set or cleared it, not just the last row.
			if(tempPeriod.equals("0"))
			{
				isTimeDisposition = false;
			}
			if(null == tempTriggerType || tempTriggerType.length() == 0 || 
				tempTriggerType.equals("PrecedingActionTriggerList"))
			{
				int periodInt = NumberUtils.parseInteger(tempPeriod, 0);

				// A negative period is refused after a cutoff. Without a cutoff it only detaches
				// the action from its predecessor.
				if(isCutoffFirst && (periodInt < 0))
				{
					throw new ServiceException("!wwRmaNegativeRetentionError");
				}
				
				if(!isCutoffFirst && (periodInt < 0))
				{
					m_binder.putLocal("dPreviousID", "");
				}
				else
				{
					m_binder.putLocal("dPreviousID", previousID);
				}
				

				isTimeDisposition = true;
	
				ResultSet tempPeriodResultSet = rmaGetPeriodInfo(tempUnits);
								
				if(tempPeriodResultSet.isEmpty())
				{
					String msg = LocaleResources.getString( "csRmaMalformedDispositoinRule", m_service);
					msg += ",dCategoryID=" + categoryID +
						",dDispPeriodUnits=" + originalTempUnits + 
						",dDispPeriod=" + originalTempPeriod + 
						",dDispositionID=" + theDispositionID +
						",dDispEventTrigger=" + tempTrigger;

					throw new ServiceException(msg);
				}

				String primitiveUnits = ResultSetUtils.getValue(tempPeriodResultSet, "dPrimitiveUnits");
				// Integer.parseInt throws if dPrimitiveCount is not numeric. For example, a unit
				// with "months" and count 3 at period 4 adds 12 to derivedMonthDelay.
				int primitiveCount = Integer.parseInt(ResultSetUtils.getValue(tempPeriodResultSet, "dPrimitiveCount"));
				primitiveCount *= NumberUtils.parseInteger(tempPeriod, 0);

				if(null != primitiveUnits && primitiveUnits.equals("months"))
				{
					derivedMonthDelay += primitiveCount;
				}
				else if(null != primitiveUnits && primitiveUnits.equals("days"))
				{
					derivedDayDelay += primitiveCount;
				}

				
			}
			else if(allowRetentionPeriodWithoutCutoff)
			{
				m_binder.putLocal("dPreviousID", "");

				isEventDisposition = true;
				
				isTimeDisposition = true;
				derivedMonthDelay = 0;
				derivedDayDelay = 0;
				derivedTrigger = tempTrigger;
				derivedTriggerType = tempTriggerType;
				
				ResultSet tempPeriodResultSet = rmaGetPeriodInfo(tempUnits);
								
				if(tempPeriodResultSet.isEmpty())
				{
					String msg = LocaleResources.getString( "csRmaMalformedDispositoinRule", m_service);
					msg += ",dCategoryID=" + categoryID +
						",dDispPeriodUnits=" + originalTempUnits + 
						",dDispPeriod=" + originalTempPeriod + 
						",dDispositionID=" + theDispositionID +
						",dDispEventTrigger=" + tempTrigger;

					throw new ServiceException(msg);
				}

				String primitiveUnits = ResultSetUtils.getValue(tempPeriodResultSet, "dPrimitiveUnits");
				int primitiveCount = Integer.parseInt(ResultSetUtils.getValue(tempPeriodResultSet, "dPrimitiveCount"));
				primitiveCount *= NumberUtils.parseInteger(tempPeriod, 0);

				if(null != primitiveUnits && primitiveUnits.equals("months"))
				{
					derivedMonthDelay += primitiveCount;
				}
				else if(null != primitiveUnits && primitiveUnits.equals("days"))
				{
					derivedDayDelay += primitiveCount;
				}
			}
			else
			{
				m_binder.putLocal("dPreviousID", "");

				isEventDisposition = true;
				
				derivedTrigger = tempTrigger;
				derivedTriggerType = tempTriggerType;
				
				derivedMonthDelay = 0;
				derivedDayDelay = 0;
			}
			
			m_binder.putLocal("dDerivedMonthDelay", Integer.toString(derivedMonthDelay));
			m_binder.putLocal("dDerivedDayDelay", Integer.toString(derivedDayDelay));
			m_binder.putLocal("dDerivedEventTrigger", derivedTrigger);
			m_binder.putLocal("dDerivedTriggerType", derivedTriggerType);

			
			m_binder.putLocal("dDispOrder", Integer.toString(j - 1 + countOffset));

			nextMustBeFirst = validateDispositionEx(nextMustBeFirst);

			// now check for Disposition actions that require auto-approval.
			String dispAction = m_binder.getLocal("dDispAction");
			boolean isImport = StringUtils.convertToBool(m_binder.getLocal("Update"), false);
			// Destroy is turned into delete-all-revisions only when the Update flag is set.
			if(dispAction.equalsIgnoreCase("wwRmaDestroy") && isImport) {		// Destroy means delete all revisions only for import.
				dispAction = "wwRmaDeleteAllRevisions";
				m_binder.putLocal("dDispAction", dispAction);
			}
			String isAutoAction = "0";
			if(isAutoApprovalAction(dispActions, dispAction)) {
				isAutoAction = "1";
			}
			m_binder.putLocal("dIsAutoApproved", isAutoAction);
			m_binder.putLocal("dSuperDispAction", "");

			boolean skipDisp = false;
			// When sub-actions replace this row, the offset grows by how many were added. The next
			// action then links to the last sub-action instead of this row.
			if(addSubDispositionActions(m_service, m_binder, ws, superSubActionIDMap, submitToWorkflow, catDisp)) {
				hasSubAction = true;
				int numDispAdded = NumberUtils.parseInteger(m_binder.getAllowMissing("numDispAdded"), 0);
				countOffset += numDispAdded;
				skipDisp = true; // Do not add current disposition since it has been replaced with sub-disps
				subActionDispID = m_binder.getLocal("subActionDispID");
			}
			if (!skipDisp) {
				if (submitToWorkflow) {
					RecordsProcessingUtils.addRowToResultSet(catDisp, m_binder);
				} else {
					// get extra secondary info required for disposition actions.
					addLightRMDispositionValues(m_workspace, m_binder, m_service);
					ws.execute("Idisposition", m_binder);
				}
			}

			if(!hasSubAction) {
				previousID = theDispositionID;	
			} else { // Need to have the previous ID be the previous sub-action's ID, not the originally-indicated disposition.
				previousID = subActionDispID;
			}

		}
		
		// "0" remains only when no row marked time or event.
		String dispositionType = "0";		
		// add to the type based on the disposition action.
		
		if(isTimeDisposition)
		{
			if(isEventDisposition)
			{
				dispositionType = "wwRmaEventTimeDisposition";
			}
			else
			{
				dispositionType = "wwRmaTimeDisposition";
			}
		}
		else
		{
			if(isEventDisposition)
			{
				dispositionType = "wwRmaEventDisposition";
			}
		}
		
		// Under workflow nothing is written here, and dDispositionType is not set.
		if (submitToWorkflow) {
			m_binder.addResultSet("CAT_DISPOSITIONS", catDisp);
		} else {
			m_binder.putLocal("dDispositionType", dispositionType);
			ws.execute("UcategoryDispositionType", m_binder);
		}
	}

}
