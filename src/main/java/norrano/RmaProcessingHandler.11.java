package norrano;

import commonutils.cache.CacheHandler;
import zendatra.common.LocaleUtils;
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
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

public class RmaProcessingHandler extends ServiceHandler
{
	protected NorraNoHandler		m_rmaHandler = null;
	
	/**
	 * These are shared by every handler and are set whenever the matching environment flag is
	 * raised.
	 */
	static long m_lastUpdateProcessingStepsTime = 0;
	static long m_lastUpdateProcessingVitalTime = 0;
	
	public void insertFolderDispositionsSteps() throws ServiceException, DataException
	{
		int numParams = m_currentAction.getNumParams();
		if(numParams < 1)
		{
			String msg = "insertFolderDispositionsSteps() requires name of a resultSet containing the dipsosition steps";
			throw new ServiceException(msg);
		}
		String strResultSetName = m_currentAction.getParamAt(0);
		if(strResultSetName == null || strResultSetName.length() <= 0)
		{
			String msg = "insertFolderDispositionsSteps() requires name of a resultSet containing the dipsosition steps";
			throw new ServiceException(msg);
		}

		ResultSet temp = m_binder.getResultSet(strResultSetName);
		// Sorting below needs a DataResultSet; other result set types are copied into a new one
		// first.
		DataResultSet rset = (temp instanceof DataResultSet) ?
		( (DataResultSet) temp ) : new DataResultSet(); //copy result set
		if(!(temp instanceof DataResultSet))
		{
			rset.copy(temp);
		}

		//query name to insert steps
		String strQuery = "IfolderRetentionStep";

		Workspace ws = m_service.getWorkspace();

		// The derived category ID takes precedence over dCategoryID.
		String categoryID = m_binder.get("dDerivedCategoryID");
		if (null == categoryID || 0 == categoryID.length())
			categoryID = m_binder.getLocal("dCategoryID");

		//external approval process flag
		String isExtApproval = null;

		//see if we have disposition information
		if(rset.isRowPresent())
		{
			isExtApproval = ResultSetUtils.getValue(rset,"dIsExtApprovalProcess");
		}

		if(isExtApproval != null && isExtApproval.length()>0)
		{
			m_binder.putLocal("dIsExtApproval",isExtApproval);
		}

		//cat info resultset
		DataResultSet catRset = null;

		String catAuthor = "";

		if(categoryID != null && categoryID.length() > 0)
		{
	  	// The category metadata is kept as CAT_INFO, even when the lookup returns nothing.
	  	catRset = CacheHandler.getCachedQuery(categoryID, NorraNoHandler.m_catMetaQuery, m_workspace, m_binder);

	  	if(catRset != null && catRset.isRowPresent())
	  	{
		  	catAuthor = ResultSetUtils.getValue(catRset,"dDocAuthor");
			}
			//add result set to binder
			m_binder.addResultSet("CAT_INFO", catRset);
		}

		//folder has no disposition steps: only the frozen state is handled
		if(rset.isEmpty())
		{
			//save binder state
			Properties oldLocalData = (Properties)m_binder.getLocalData().clone();
			// A missing dIsFrozen counts as not frozen.
			boolean isFrozen = StringUtils.convertToBool(m_binder.getAllowMissing("dIsFrozen"), false);
			// The frozen state is stored as a step with this disposition ID, so the lookup below
			// finds only the frozen step.
			m_binder.putLocal("dDispositionID", "frozenitem");
			boolean isNew = true;
			ResultSet temp2 = m_workspace.createResultSet("QfolderRetentionStep",m_binder);
			if(temp2 != null && temp2.isRowPresent())
			{
				isNew = false;
			}
			// There are four cases. If the folder is frozen and has no frozen step, one is
			// inserted. If it is not frozen but has one, the steps are deleted. In the other two
			// cases nothing is written.
			if (isFrozen && isNew)
			{
				//insert step with action frozenitem
				m_binder.putLocal("dDispAction", "frozenitem"); 
				m_binder.putLocal("dActionState", "N"); 
				m_binder.putLocal("dIsFrozen", "1"); 
				
				ResultSet catInfo = m_binder.getResultSet("CAT_INFO");
				String dCatAuthor = catInfo.getStringValueByName("dDocAuthor");
				m_binder.putLocal("dCatAuthor",dCatAuthor);

				ws.execute( strQuery,m_binder ); 
			}
			else if (!isFrozen && !isNew)
			{
				//folder is no longer frozen, remove the existing steps
				ws.execute( "DfolderRetentionSteps",m_binder ); 
			}
			
			// Restores local data so the temporary step values do not leak to later actions.
			m_binder.setLocalData(oldLocalData);
		}
		else
		{
			boolean isNew;
			boolean isPrevStepPending;
			String[] sortKeys = { "dDispOrder" };
			// Steps are handled in dDispOrder order because the skipped-step and pending-step
			// flags carry from one row to the next. When the binder already held a DataResultSet,
			// this sorts that same object in place.
			ResultSetUtils.sortResultSet(rset, sortKeys);
			
			//boolean to determine if we will need to update the previous disp id
			String prevDisp = "";
			boolean isPreviousSkipped =  false;
			
			//boolean to determine if we will need to set dIsPrevStepPending
			isPrevStepPending = false;

			for(rset.first(); rset.isRowPresent(); rset.next())
			{
				//save binder state
				Properties oldLocalData =(Properties)m_binder.getLocalData().clone();

				Properties rsetProperties = rset.getCurrentRowProps();

				//Check which items this disp rule applies to
				String applyOnlyTo = rsetProperties.getProperty("dApplyOnlyTo");

				//check if this disposition step contains a dpreviousid
				boolean containsPrevious = (rsetProperties.getProperty("dPreviousID", "").length() > 0);

				// A step applies when dApplyOnlyTo is missing or empty, or contains "folder"
				// anywhere as a substring.
				if( (applyOnlyTo == null) || (applyOnlyTo.length() == 0) || (applyOnlyTo.indexOf("folder") >= 0) )
				{

					//see if this step already exists for the folder
					isNew = true;

					ResultSet temp2 = m_workspace.createResultSet("QfolderRetentionStep",m_binder);

					if(temp2 != null && temp2.isRowPresent())
					{
						isNew = false;
						//check if state of current step is A or E then set IsPrevStepPending to true
						String state = temp2.getStringValueByName("dActionState");
						// An existing step in state A or E marks the steps after it as pending. A
						// later existing step in another state clears the mark. New steps leave it
						// unchanged.
						if (state.equals("A") || state.equals("E") )
						{
							isPrevStepPending = true;
						}
						else
						{
							isPrevStepPending = false;
						}
					}

					// Read before the row's columns are merged in and written back after. A
					// dFolderID column in the row cannot replace the folder being processed.
					String folderID = m_binder.get("dFolderID");

					if (isNew)
					{
			 			// Every column of the step row goes into local data for the insert query.
			 			// The snapshot taken at the top of the iteration undoes this.
			 			m_binder.m_localData.putAll(rsetProperties);

						String dispAction = m_binder.get("dDispAction");
						m_binder.putLocal("dFolderID", folderID);

						Date currentDate = new Date();
						Date dueDate = ResultSetUtils.getDateValue( rset, "dActionDate" );

						// Close the folder if the folder is past the folder action date and if the config param says so
						if (dispAction.equals("wwRmaCutoff") && SharedObjects.getEnvValueAsBoolean("RmaCloseFolderOnCutoffTrigger", true) &&
							(dueDate != null) && (dueDate.before(currentDate)))
						{
							// close the folder
							m_service.executeService("CLOSE_FOLDER_SUB_SERVICE");
						}

						if(catAuthor != null)
						{
							m_binder.putLocal("dCatAuthor",catAuthor);
						}

						//copy in prev disp id if this step contains one and a previous step was skipped
						if (isPreviousSkipped && containsPrevious)
						{
							m_binder.putLocal("dPreviousID", prevDisp);
						}

						//set dIsPrevStepPending if this step contains a prev and prev step state was A or E
						if (isPrevStepPending && containsPrevious)
						{
							m_binder.putLocal("dIsPrevStepPending", "1");
						}

						ws.execute(strQuery, m_binder);
					}
				}
				else if(!isPreviousSkipped)
				{
				  //rule not applied so we need to add a dpreviousid to the next rule if needed
					prevDisp = rsetProperties.getProperty("dPreviousID");
					isPreviousSkipped =  true;
				}
				//restore binder to original state
				m_binder.setLocalData(oldLocalData);
			}
		}
	}

	/**
	 * Parameter 0 is the update query and optional parameter 1 is a segment query run before it.
	 * Steps are marked dirty only if the update changed at least one row.
	 */
	public void updateAndsetUpdateProcessingStatus() throws DataException
	{
	  String updateQuery = m_currentAction.getParamAt(0);
	  String segmentQuery = m_currentAction.getParamAt(1);
	  if(segmentQuery != null)
	  {
		  m_workspace.execute(segmentQuery,m_binder);
		}
		long numRows = m_workspace.execute(updateQuery,m_binder);
		if( numRows > 0 )
		{
			setUpdateProcessingStatusDirect(false);
		}
	}

	public void setUpdateProcessingStepsAndVitalState()
	{
		Report.trace("rma.disposition", "Marking processing steps and vital statuses dirty", null);
		setUpdateProcessingStatus(false);
		setUpdateProcessingStatus(true);
	}

	public void setUpdateProcessingSteps()
	{
		setUpdateProcessingStatus(false);
	}

	public void setRmaSegmentID()
	{
	  m_binder.putLocal("dRmaSegmentID", RecordsProcessingUtils.getRandomRmaSegmentID());
	}

	public void setUpdateProcessingVital()
	{
		setUpdateProcessingStatus(true);
	}

	/**
	 * With no parameter the flag is always raised. Parameter 0 names a local binder value that
	 * must be true.
	 */
	protected void setUpdateProcessingStatus(boolean isVital)
	{
		int numParams = m_currentAction.getNumParams();
		boolean condition = true;
		try{
		if (numParams > 0)
		{	
			String conditionStr = m_currentAction.getParamAt(0);
			// A named flag is converted with a default of false. If reading the parameter throws,
			// the condition stays true.
			condition = StringUtils.convertToBool(m_binder.getLocal(conditionStr), false);
		}
		}catch(Exception ignore)
		{
			
		}
		
		if(condition)
		{
			setUpdateProcessingStatusDirect(isVital);
		}
	}

	/**
	 * Sets a process-wide environment flag to "1" and records the time in a static field that all
	 * instances share.
	 */
	public static void setUpdateProcessingStatusDirect(boolean isVital)
	{
		if(isVital)
		{
			SharedObjects.putEnvironmentValue( "UpdateProcessingVital", "1" );
			m_lastUpdateProcessingVitalTime = (new Date()).getTime();
		}
		else
		{
			SharedObjects.putEnvironmentValue( "UpdateProcessingSteps", "1" );
			m_lastUpdateProcessingStepsTime = (new Date()).getTime();
		}
	}

	/**
	 * Parameters are the input set, the output set and an isRecord flag. An empty input yields an
	 * empty output set.
	 */
	public void rmaGetAllVitalSettings() throws ServiceException, DataException
	{
		int numParams = m_currentAction.getNumParams();
		if(numParams < 3)
		{
			String msg = "rmaGetAllVitalSettings() requires both an input and an output resultset and a flag indicating whether or not we are looking at a record";
			throw new ServiceException(msg);
		}
		String strResultSetName = m_currentAction.getParamAt(0);
		String strOutResultSetName = m_currentAction.getParamAt(1);
		boolean isRecord = StringUtils.convertToBool(m_currentAction.getParamAt(2), false);

		ResultSet inputRset = m_binder.getResultSet(strResultSetName);
		if(inputRset == null)
		{
			String msg = "Result set not found";
			throw new ServiceException(msg);
		}
		if(!inputRset.isRowPresent())
		{
			m_binder.addResultSet(strOutResultSetName, new DataResultSet());
			return;
		}

		DataResultSet outputRset = rmaGetAllVitalSettingsEx(isRecord, inputRset);

		m_binder.addResultSet(strOutResultSetName, outputRset);
	}

	/**
	 * The first row is the record's own vital setting, if it has one. Then there is one row per
	 * distinct folder or category on the paths whose dIsVital is true.
	 */
	public DataResultSet rmaGetAllVitalSettingsEx(boolean isRecord, ResultSet inputRset) throws ServiceException, DataException
	{
		Date currentDate = new Date();

		Vector pathResultSets = new Vector();

		String xCategoryID;
		String xFolderID;
		String dVitalReviewID;
		String isVitalKey;
		String vitalPeriodKey;
		String vitalUnitsKey;
		String vitalReviewerKey;
		String dType;
		//which ID do we look up
		String dVitalID;
		// Copied into every output row, or empty when missing.
		String dReviewedAs = m_binder.getAllowMissing("dReviewedAs");
		if(dReviewedAs == null)
			dReviewedAs = "";

		Date xRecordReviewDate;
		Date xRecordFilingDate;

		if(isRecord)
		{
			xCategoryID = ResultSetUtils.getValue( inputRset, "xCategoryID" );
			xFolderID = ResultSetUtils.getValue( inputRset, "xFolderID" );
			dVitalReviewID = ResultSetUtils.getValue( inputRset, "dID" );
			isVitalKey = "xIsVital";
			vitalPeriodKey = "xVitalPeriod";
			vitalUnitsKey = "xVitalPeriodUnits";
			vitalReviewerKey = "xVitalReviewer";
			dType = "record";
			dVitalID = "R";

			boolean	noReview = false;

			xRecordReviewDate = ResultSetUtils.getDateValue( inputRset, "xRecordReviewDate" );

			// If dSource is set, the filing date comes from dCreateDate and the revision-rank
			// check is skipped. Otherwise the filing date is dInDate, and any rank other than "0"
			// suppresses review.
			String dSource = m_binder.getAllowMissing("dSource");
			if(dSource != null && dSource.length() > 0)
			{
				xRecordFilingDate = ResultSetUtils.getDateValue( inputRset, "dCreateDate" );
			}
			else
			{
			  xRecordFilingDate = ResultSetUtils.getDateValue( inputRset, "dInDate" );
			  //  if rev rank not 0, then skip the review
				String revRank = ResultSetUtils.getValue( inputRset, "dRevRank" );
				if (revRank != null && !revRank.equals("0")) {
					noReview = true;
				}
			}

	    //check date fields that suppress the review once they have passed
			if (!noReview)
			{
				// This is a comma list of date fields. Any listed date already before now
				// suppresses review.
				String noReviewDateFields = SharedObjects.getEnvironmentValue( "RmaNoReviewDateFields");
				if (noReviewDateFields == null)
				{
					noReviewDateFields = "xRecordObsoleteDate,xRecordSupersededDate";
				}
				Vector v = StringUtils.parseArray(noReviewDateFields, ',', '^');
				for (int i = 0; i < v.size(); i++)
				{
					String dateStr = (String) v.elementAt(i);
					if (null != dateStr && 0 < dateStr.length())
					{
						Date date = ResultSetUtils.getDateValue(inputRset, dateStr);
						if (null != date && date.before(currentDate))
						{
							noReview = true;
							break;
						}
					}
				}
			}

			// Suppressed items get an empty result set with no columns.
			if (noReview)
			{
				return new DataResultSet();
			}

			// With no review date, the next review is counted from the filing date.
			if(xRecordReviewDate == null)
			{
				xRecordReviewDate = xRecordFilingDate;
			}
		}
		else
		{
			// The configurable field supplies the folder's filing date and defaults to
			// dRecordFilingDate.
			String reviewDateFieldName = SharedObjects.getEnvironmentValue( "RmaFoldersInitialReviewDateFieldName");
			if (reviewDateFieldName == null || reviewDateFieldName.length() == 0)
			{
				reviewDateFieldName = "dRecordFilingDate";
			}

			xCategoryID = ResultSetUtils.getValue( inputRset, "dCategoryID" );
			xFolderID = ResultSetUtils.getValue( inputRset, "dFolderID" );
			dVitalReviewID = xFolderID;
			isVitalKey = "dIsVital";
			vitalPeriodKey = "dVitalPeriod";
			vitalUnitsKey = "dVitalPeriodUnits";
			vitalReviewerKey = "dVitalReviewer";
			dType = "folder";
			dVitalID = dVitalReviewID;

			xRecordReviewDate = ResultSetUtils.getDateValue( inputRset, "dRecordReviewDate" );
			xRecordFilingDate = ResultSetUtils.getDateValue( inputRset, reviewDateFieldName );

			Date xRecordObsoleteDate = ResultSetUtils.getDateValue( inputRset, "dRecordObsoleteDate" );
			// A folder whose obsolete date has passed gets no vital settings.
			if(xRecordObsoleteDate != null && xRecordObsoleteDate.before(currentDate))
			{
			 	return new DataResultSet();
			}
			if(xRecordReviewDate == null)
			{
				xRecordReviewDate = xRecordFilingDate;
			}

		}

		DataResultSet outputRset = new DataResultSet( new String[] {
					"dVitalPeriod",
					"dVitalPeriodUnits",
					"dType", //"category|folder|record"
					"dVitalID", //category or folder id or "R" for record
					"dVitalReviewID", //id of item that specified the vital information if it is a record it is dID
					"dVitalReviewer",
					"dReviewDate",
					"dReviewedAs"
			} );

		Date theReviewDate = null;
		if( isRecord && (StringUtils.convertToBool( ResultSetUtils.getValue( inputRset, isVitalKey ), false)))
		{
			Vector newRow = new Vector();
			String dVitalPeriod = ResultSetUtils.getValue( inputRset, vitalPeriodKey );
			String dVitalPeriodUnits = ResultSetUtils.getValue( inputRset, vitalUnitsKey );
			String dVitalReviewer = ResultSetUtils.getValue( inputRset, vitalReviewerKey );
			theReviewDate = xRecordReviewDate;
			if (SharedObjects.getEnvValueAsBoolean("IsNorraNoUseDifferentReviewDateForEachUser", true))
			{
				theReviewDate = getRecordReviewersLastReviewDate(dVitalReviewer, xRecordFilingDate);
			}

			newRow.addElement( dVitalPeriod );
			newRow.addElement( dVitalPeriodUnits );
			newRow.addElement( dType );
			newRow.addElement( dVitalID );
			newRow.addElement( dVitalReviewID );
			newRow.addElement( dVitalReviewer );
			Date nextReviewDate = getNextReviewDate(theReviewDate, dVitalPeriodUnits, dVitalPeriod);

			newRow.addElement( LocaleUtils.formatODBC(nextReviewDate));
			newRow.addElement( dReviewedAs );

			outputRset.addRow( newRow );
		}

		// length() >= 0 is always true, so any non-null ID is looked up, even an empty one.
		if( xCategoryID != null && xCategoryID.length() >= 0 )
		{
			pathResultSets.addElement( NorraNoHandler.rmaGetPathEx( xCategoryID, "category", m_workspace, m_binder ));
		}

		if( xFolderID != null && xFolderID.length() >= 0 )
		{
			//Multiple IDs can be selected for a record so we need to find the parents
			//of all of these IDs
			Vector folderIDs = StringUtils.parseArrayEx(xFolderID,',',',',true);
			int size = folderIDs.size();

			for(int i = 0; i < size; i++)
			{
				String tempID = (String)folderIDs.elementAt(i);
				pathResultSets.addElement( NorraNoHandler.rmaGetPathEx( tempID, "folder", m_workspace, m_binder ));
			}

		}

		//There may be duplicate object IDs in the pathResultSets
		//tracking the done IDs ensures that we do not duplicate the vital settings

		Properties doneFolders = new Properties();
		Properties doneCategories = new Properties();

		//field names for folder and category info
		isVitalKey = "dIsVital";
		vitalPeriodKey = "dVitalPeriod";
		vitalUnitsKey = "dVitalPeriodUnits";
		vitalReviewerKey = "dVitalReviewer";

		int size = pathResultSets.size();
		DataResultSet vitalRset = null;
		for(int i = 0; i < size; i++)
		{
			DataResultSet pathRset = (DataResultSet) pathResultSets.elementAt(i);

			if(pathRset != null)
			{
				for( pathRset.first(); pathRset.isRowPresent(); pathRset.next() )
				{
					dType = ResultSetUtils.getValue( pathRset, "pathtype" );
					dVitalID = ResultSetUtils.getValue( pathRset, "pathid" );
					boolean isValid = false;
					// Any other path type leaves isValid false, so no row is added even though
					// vitalRset may still hold an earlier item.
					if(dType.equals("folder"))
					{
						vitalRset = (DataResultSet) m_rmaHandler.getFolderInfo( dVitalID );
						if(!doneFolders.containsKey(dVitalID))
						{
							isValid = true;
							doneFolders.setProperty(dVitalID,dVitalID);
						}
					}
					else if(dType.equals("category"))
				  {
				    vitalRset = CacheHandler.getCachedQuery( dVitalID, NorraNoHandler.m_catMetaQuery,m_workspace,m_binder  );
				    if(!doneCategories.containsKey(dVitalID))
						{
							isValid = true;
							doneCategories.setProperty(dVitalID,dVitalID);
						}
				  }

					// if isVital is false, a row will not be added to the result set
					if(isValid && vitalRset != null && vitalRset.isRowPresent() 
							&& StringUtils.convertToBool( ResultSetUtils.getValue( vitalRset, isVitalKey ), false))
					{
						String dVitalPeriod = ResultSetUtils.getValue( vitalRset, vitalPeriodKey );
						String dVitalPeriodUnits = ResultSetUtils.getValue( vitalRset, vitalUnitsKey );
						String dVitalReviewer = ResultSetUtils.getValue( vitalRset, vitalReviewerKey );

						theReviewDate = xRecordReviewDate;
						// Here the per-reviewer setting defaults to false, while the record's own
						// row above defaults it to true.
						if (SharedObjects.getEnvValueAsBoolean("IsNorraNoUseDifferentReviewDateForEachUser", false))
						{
							if (isRecord)
							{
								theReviewDate = getRecordReviewersLastReviewDate(dVitalReviewer, xRecordFilingDate);
							}
							else
							{
								theReviewDate = getFolderReviewersLastReviewDate(dVitalReviewer, xRecordFilingDate);
							}
						}

						Vector newRow = new Vector();
						newRow.addElement( dVitalPeriod );
						newRow.addElement( dVitalPeriodUnits );
						newRow.addElement( dType );
						newRow.addElement( dVitalID );
						// dVitalReviewID is always the item being reviewed, not the path item that
						// supplied the setting.
						newRow.addElement( dVitalReviewID );
						newRow.addElement( dVitalReviewer );

						Date nextReviewDate = getNextReviewDate(theReviewDate, dVitalPeriodUnits, dVitalPeriod);

						// An empty string keeps the row the same width as the column list.
						if(nextReviewDate != null)
						{
						  newRow.addElement( LocaleUtils.formatODBC(nextReviewDate));
						}
						else
						{
							newRow.addElement( "");
						}
						
						newRow.addElement( dReviewedAs );

						outputRset.addRow( newRow );

				  }
				}
			}
		}

		// Rewinds so callers start at the first row.
		outputRset.first();
		return outputRset;
	}

	/**
	 * dTempReviewer is left in local data. No row, no date or any exception returns defaultDate.
	 */
	public Date getRecordReviewersLastReviewDate(String dVitalReviewer, Date defaultDate)
	{
		String queryName = "QrecordLastReviewByUser";

		m_binder.putLocal("dTempReviewer",dVitalReviewer);

		Workspace ws = m_service.getWorkspace();

		try
		{
			ResultSet tempRset = ws.createResultSet(queryName,m_binder);
			DataResultSet rset = new DataResultSet();
			rset.copy(tempRset);
			rset.first();
			if(rset == null || !rset.isRowPresent())
			{
				return defaultDate;
			}
			Date reviewDate = ResultSetUtils.getDateValue( rset, "dReviewDate" );
			if(reviewDate == null)
			{
				return defaultDate;
			}
			return reviewDate;
		}
		catch (Exception e)
		{
			//return default date
			return defaultDate;
		}
	}

	/**
	 * Same contract as the record version, but it uses the folder query.
	 */
	public Date getFolderReviewersLastReviewDate(String dVitalReviewer, Date defaultDate)
	{
		String queryName = "QfolderLastReviewByUser";

		m_binder.putLocal("dTempReviewer",dVitalReviewer);

		Workspace ws = m_service.getWorkspace();

		try
		{
			ResultSet tempRset = ws.createResultSet(queryName,m_binder);
			DataResultSet rset = new DataResultSet();
			rset.copy(tempRset);
			rset.first();
			if(rset == null || !rset.isRowPresent())
			{
				return defaultDate;
			}
			Date reviewDate = ResultSetUtils.getDateValue( rset, "dReviewDate" );
			if(reviewDate == null)
			{
				return defaultDate;
			}
			return reviewDate;
		}
		catch (Exception e)
		{
			//return default date
			return defaultDate;
		}
	}

	/**
	 * The period count is scaled by the unit's primitive count. For example, 2 periods of a unit
	 * defined as 3 months gives 6 months, while a day-based unit adds days. Non-numeric counts
	 * throw NumberFormatException.
	 */
	public Date getNextReviewDate(Date lastReviewDate, String dPeriodUnits, String strDPeriodCount)
		throws ServiceException, DataException
	{
		int derivedDayDelay = 0;
	  int derivedMonthDelay = 0;

	  //need days from period
	  ResultSet periods = m_rmaHandler.rmaGetPeriodInfo(dPeriodUnits);
		if (periods != null && !periods.isEmpty())
	  {
			String dPrimitiveUnits = ResultSetUtils.getValue(periods, "dPrimitiveUnits");
			String strDPrimitiveCount = ResultSetUtils.getValue(periods, "dPrimitiveCount");
			int dPeriodCount = Integer.parseInt(strDPeriodCount);
			int dPrimitiveCount = Integer.parseInt(strDPrimitiveCount);
			if(dPrimitiveUnits.equals("months"))
			{
			  derivedMonthDelay = dPeriodCount * dPrimitiveCount;
			}
			else
			{
			  derivedDayDelay = dPeriodCount * dPrimitiveCount;
			}


			Date dueDate = RecordsProcessingUtils.addDaysAndMonthsToDate(lastReviewDate, derivedDayDelay, derivedMonthDelay);

			return dueDate;
		}
	  else
		{
			// An unknown unit stops the whole calculation instead of skipping the row.
			String msg = "Period '" + dPeriodUnits + "' is undefined but is referred to by a vital record";
			throw new ServiceException(msg);
		}
	}



}
