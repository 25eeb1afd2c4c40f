package norrano;

import commonutils.cache.CacheHandler;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.server.DocProfileManager;
import zendatra.server.ServiceHandler;
import zendatra.shared.PluginFilters;
import java.util.Date;
import java.util.Properties;
import java.util.TreeSet;

public class NorraNoHandler extends ServiceHandler
{
	/** Query name and the key field being passed to get the folder meta information */
	public static String [] m_folderMetaQuery = {"QfolderMeta","dFolderID"};

	/** Query name and the key field being passed to get the folder children information */
	public static String [] m_folderChildrenQuery = {"QchildFoldersMeta","dFolderID"};

	/** Query name and the key field being passed to get the category meta information */
	public static String [] m_catMetaQuery = {"QcatMeta","dCategoryID"};

	//--------------------------------------------------------------------------------
	// recursiveUpdateFolderDerivedMetadata
	//--------------------------------------------------------------------------------
	/**
	* This method extracts all the child folders of a folder and determines any changes to 
	* the descendants resulting from editing their parent's fields. It recursively goes down
	* the folder hierarchy updating field values that need adjustments
	*/
	public void recursiveUpdateFolderDerivedMetadata(DataResultSet children, TreeSet parentFreezeIDlist) throws ServiceException, DataException
	{
		// A folder with no children ends the recursion here.
		if (children == null || children.isEmpty())
		{
			return;
		}
		// clone header to restore it later
        Properties oldLocalData = (Properties)m_binder.getLocalData().clone();
		Workspace ws = m_service.getWorkspace();
		// Precondition: on entry the binder's dDerived* fields must hold the parent's derived
		// values. They are read once here, so every sibling is derived from the same parent
		// values.
		String dParentCategoryID = m_binder.get("dDerivedCategoryID");
		String dParentIsFrozen = m_binder.get("dDerivedIsFrozen");
		String dParentIsClosed = m_binder.get("dDerivedIsClosed");
		// get vitalInfo
		String dParentIsVital = m_binder.get("dDerivedIsVital");
		String dParentVitalReviewer = m_binder.get("dDerivedVitalReviewer");
		String dParentVitalPeriod = m_binder.get("dDerivedVitalPeriod");
		String dParentVitalPeriodUnits = m_binder.get("dDerivedVitalPeriodUnits");

		children.first();
		while (children.isRowPresent())
		{
            String dFolderID = ResultSetUtils.getValue(children,"dFolderID");

  			// get vitalInfo
           	String dDerivedIsVital = ResultSetUtils.getValue(children,"dIsVital");
           	String dDerivedVitalReviewer = ResultSetUtils.getValue(children,"dVitalReviewer");
           	String dDerivedVitalPeriod = ResultSetUtils.getValue(children,"dVitalPeriod");
           	String dDerivedVitalPeriodUnits = ResultSetUtils.getValue(children,"dVitalPeriodUnits");

			// deal with frozen
			String dDerivedIsFrozen = ResultSetUtils.getValue(children, "dIsFrozen");

			// deal with closed
			String dDerivedIsClosed = ResultSetUtils.getValue(children, "dIsClosed");

			// the folder's own category, falling back to the parent's derived category
			String dDerivedCategoryID = ResultSetUtils.getValue(children, "dCategoryID");
			// An empty or null own category falls back to the parent's derived category, so a
			// category set high up reaches all descendants.
			if (dDerivedCategoryID == null || dDerivedCategoryID.length() <= 0)
			{
				dDerivedCategoryID = dParentCategoryID;
			}

			// This code assumes that if a folder is Frozen then all its children must be
			// frozen as well. Thus we determine what the current folder's derived freeze status is
			// by performing the OR operation between the derived frozen status of its parent and
			// the explicit frozen status of the current folder
			if ((dDerivedIsFrozen != null && dDerivedIsFrozen.equals("1")) || 
		        (dParentIsFrozen != null && dParentIsFrozen.equals("1")))
 			{
				dDerivedIsFrozen = "1";
			}
			else
			{
				dDerivedIsFrozen = "0";
			}

			// deal with frozen reasons: build new freeze ID list
			TreeSet folderDerivedFreezeIDlist = getDerivedFreezeIDlist(dFolderID,parentFreezeIDlist);
 			String dDerivedFreezeID = RecordsProcessingUtils.createParseStringFromList(folderDerivedFreezeIDlist);

            // This is the same as the frozen status
            if ((dDerivedIsClosed != null && dDerivedIsClosed.equals("1")) ||
                (dParentIsClosed != null && dParentIsClosed.equals("1")))
			{
				dDerivedIsClosed = "1";
			}
			else
			{
				dDerivedIsClosed = "0";
			}
			
			// update Vital Metadata information
			boolean isVital = StringUtils.convertToBool(dDerivedIsVital,false);
			// The four vital fields move as a group. A folder that is not vital takes all of its
			// parent's, even when the parent is not vital either. When both are vital,
			// isFirstPeriodLonger decides whether the parent's group replaces the folder's.
			boolean isParentVital = StringUtils.convertToBool(dParentIsVital,false);
			if (!isVital)
			{
				dDerivedIsVital = dParentIsVital;
				dDerivedVitalReviewer = dParentVitalReviewer;
				dDerivedVitalPeriod = dParentVitalPeriod;
				dDerivedVitalPeriodUnits = dParentVitalPeriodUnits;
			}
			else if (isParentVital)
			{
				// get the periods and choose the longest one
				boolean isReplaceWithParent = RecordsProcessingUtils.isFirstPeriodLonger(m_service,
					dDerivedVitalPeriod, dDerivedVitalPeriodUnits, dParentVitalPeriod, dParentVitalPeriodUnits);
				if (isReplaceWithParent)
				{
					dDerivedIsVital = dParentIsVital;
					dDerivedVitalReviewer = dParentVitalReviewer;
					dDerivedVitalPeriod = dParentVitalPeriod;
					dDerivedVitalPeriodUnits = dParentVitalPeriodUnits;
				}
			}
			
			m_binder.putLocal("dDerivedIsVital", dDerivedIsVital);
			m_binder.putLocal("dDerivedVitalReviewer", dDerivedVitalReviewer);
			m_binder.putLocal("dDerivedVitalPeriod", dDerivedVitalPeriod);
			m_binder.putLocal("dDerivedVitalPeriodUnits", dDerivedVitalPeriodUnits);
			m_binder.putLocal("dDerivedIsFrozen", dDerivedIsFrozen);
			m_binder.putLocal("dDerivedFreezeID",dDerivedFreezeID);
			m_binder.putLocal("dDerivedIsClosed", dDerivedIsClosed);
			m_binder.putLocal("dDerivedCategoryID", dDerivedCategoryID);
			m_binder.putLocal("dFolderID", dFolderID);

			// update the folder's derived metadata - one folder at a time
            ws.execute("UfolderDerived", m_binder);
			
			if (m_service.isConditionVarTrue("RmaUpdateExternalItemsInFolders"))
			{
				updateExternalItemsInFolders();
			}
			
			// now ask if there are sub-children and if so then process them
			DataResultSet grandChildren = CacheHandler.getCachedQuery(dFolderID, 
					m_folderChildrenQuery, m_workspace, m_binder);
			// The grandchildren take this folder's freeze ID list, not the caller's, so freeze
			// reasons build up down each branch.
			recursiveUpdateFolderDerivedMetadata(grandChildren, folderDerivedFreezeIDlist);
			// Runs only after the whole subtree has been processed.
			rmaClearFolderCacheInfoEx(dFolderID);

			children.next();
		}

		// before leaving restore header to its original disposition
		m_binder.setLocalData(oldLocalData);
	}

	//--------------------------------------------------------------------------------
	// getDerivedFolderMetadata
	//--------------------------------------------------------------------------------
	/**
	* This method extracts from a folder or category the current derived metadata 
	* standing, merges it with the submitted metadata changes and updates the Derived
	* metadata in these manners:
	* (a) When editing a folder whose attributes may have changed, the derived scripts
	*     of its children are updated as well.
	* (b) When editing the metadata of a leaf folder we just compute its derived metadata
	*     starting with its parent folder
	* (c) Similarly when editing an existing category or adding a new one.
	*/
	public void getDerivedFolderMetadata() throws ServiceException, DataException
	{
		// first get the basic binder info
		String dParentID = m_binder.getAllowMissing("dParentID");
		String dDerivedCategoryID = m_binder.getAllowMissing("dCategoryID");
		String dSeriesID = m_binder.getAllowMissing("dSeriesID");
		String dDerivedIsFrozen = m_binder.getAllowMissing("dIsFrozen");
		String dDerivedIsClosed = m_binder.getAllowMissing("dIsClosed");
		// get vitalInfo
		String dDerivedIsVital = m_binder.getAllowMissing("dIsVital");
		String dDerivedVitalReviewer = m_binder.getAllowMissing("dVitalReviewer");
		String dDerivedVitalPeriod = m_binder.getAllowMissing("dVitalPeriod");
		String dDerivedVitalPeriodUnits = m_binder.getAllowMissing("dVitalPeriodUnits");
		// get notifications and security stuff
		String dDerivedNotifScripts = m_binder.getAllowMissing("dNotificationScripts");
		String dDerivedSecurityScripts = m_binder.getAllowMissing("dSecurityScripts");
		String dFolderID = m_binder.getAllowMissing("dFolderID");

		ResultSet rset = null;
		// A folder ID takes precedence. The category row is read only when no folder ID is given.
		if (dFolderID != null && dFolderID.length() > 0)
		{
			// existing folder
			rset = CacheHandler.getCachedQuery(dFolderID, m_folderMetaQuery, m_workspace, m_binder);
		}
		else if (dDerivedCategoryID != null && dDerivedCategoryID.length() > 0)
		{
			// existing category
			rset = CacheHandler.getCachedQuery(dDerivedCategoryID, m_catMetaQuery, m_workspace, m_binder);
		}
		
		if (rset != null && !rset.isEmpty())
		{
			// case "b" or "c"
			if ((dParentID == null || dParentID.length() <= 0) &&
			   (dDerivedCategoryID == null || dDerivedCategoryID.length() <= 0) &&
			   (dSeriesID == null || dSeriesID.length() <= 0))
			{
				// extract info from DB
				dParentID = ResultSetUtils.getValue(rset, "dParentID");
				dDerivedCategoryID = ResultSetUtils.getValue(rset, "dCategoryID");
				dSeriesID = ResultSetUtils.getValue(rset, "dSeriesID");
			}
			
			// Only a missing (null) request value falls back to the stored row. A submitted empty
			// string is kept as it is.
			if (dDerivedIsFrozen == null)
			{
				dDerivedIsFrozen = ResultSetUtils.getValue(rset, "dIsFrozen");
			}
			if (dDerivedIsClosed == null)
			{
				dDerivedIsClosed = ResultSetUtils.getValue(rset, "dIsClosed");
			}
			if (dDerivedIsVital == null)
			{
				dDerivedIsVital = ResultSetUtils.getValue(rset, "dIsVital");
			}
			if (dDerivedVitalReviewer == null)
			{
				dDerivedVitalReviewer = ResultSetUtils.getValue(rset, "dVitalReviewer");
			}
			if (dDerivedVitalPeriod == null)
			{
				dDerivedVitalPeriod = ResultSetUtils.getValue(rset, "dVitalPeriod");
			}
			if (dDerivedVitalPeriodUnits == null)
			{
				dDerivedVitalPeriodUnits = ResultSetUtils.getValue(rset, "dVitalPeriodUnits");
			}
			if (dDerivedNotifScripts == null)
			{
				dDerivedNotifScripts = ResultSetUtils.getValue(rset, "dNotificationScripts");
			}
			if (dDerivedSecurityScripts == null)
			{
				dDerivedSecurityScripts = ResultSetUtils.getValue(rset, "dSecurityScripts");
			}
		}
		
		// case (a) or (b)
		if (dFolderID != null && dFolderID.length() > 0)
		{
            // Case (a)/(b): the folder derives its values from its parent through
            // getDerivedFolderMetadataEx.
            TreeSet derivedFreezeIDlist = getParentFolderFreezeReasons(dFolderID,dParentID);

			// save the freeze reasons for the audit trail in m_service cache
			m_service.setCachedObject("derivedFreezeList",derivedFreezeIDlist);
 			
			// do the other metadata
			getDerivedFolderMetadataEx(dDerivedCategoryID, dDerivedIsVital, dDerivedVitalReviewer,
				dDerivedVitalPeriod, dDerivedVitalPeriodUnits, dDerivedIsFrozen, dDerivedIsClosed,
				dDerivedNotifScripts, dDerivedSecurityScripts, dParentID, dSeriesID);

			// create new derived freeze ID list
			String dDerivedFreezeID = RecordsProcessingUtils.createParseStringFromList(derivedFreezeIDlist);
			m_binder.putLocal("dDerivedFreezeID", dDerivedFreezeID);
		}
		else
		{
			// case (c)
			TreeSet derivedFreezeIDlist = new TreeSet();

			// save the freeze reasons for the audit trail in the m_service cache
			m_service.setCachedObject("derivedFreezeList",derivedFreezeIDlist);
			
			m_binder.putLocal("dDerivedIsVital", dDerivedIsVital);
			m_binder.putLocal("dDerivedVitalReviewer", dDerivedVitalReviewer);
			m_binder.putLocal("dDerivedVitalPeriod", dDerivedVitalPeriod);
			m_binder.putLocal("dDerivedVitalPeriodUnits", dDerivedVitalPeriodUnits);

			// not frozen and not closed unless a status was supplied
			if (dDerivedIsFrozen == null)
			{
				m_binder.putLocal("dDerivedIsFrozen","0");
			}
			else
			{
				m_binder.putLocal("dDerivedIsFrozen",dDerivedIsFrozen);
			}
			if (dDerivedIsClosed == null)
			{
				m_binder.putLocal("dDerivedIsClosed","0");
			}
			else
			{
				m_binder.putLocal("dDerivedIsClosed",dDerivedIsClosed);
			}
			m_binder.putLocal("dDerivedCategoryID", dDerivedCategoryID);

			m_binder.putLocal("dDerivedNotifScripts", dDerivedNotifScripts);
			m_binder.putLocal("dDerivedSecurityScripts", dDerivedSecurityScripts);
		}
		
		// last but not least, set the scripts
		String IdcService = m_binder.getAllowMissing("IdcService");
		// Children are updated only for EDIT_FOLDER. The call uses the derived script values just
		// placed in the binder, security first and then notifications.
		if (IdcService != null && IdcService.equals("EDIT_FOLDER"))
		{
			// if we are at editing folder query the children and set the child folders for them
			rmaSetChildrenDerivedScriptField(m_binder.getLocal("dFolderID"), 
				m_binder.getAllowMissing("dDerivedSecurityScripts"), false, false);
			rmaSetChildrenDerivedScriptField(m_binder.getLocal("dFolderID"), 
				m_binder.getAllowMissing("dDerivedNotifScripts"), true, false);
		}
	}		
	
	//--------------------------------------------------------------------------------
	// getDerivedFolderMetadataEx
	//--------------------------------------------------------------------------------
	public void getDerivedFolderMetadataEx(String dDerivedCategoryID, String dDerivedIsVital, String dDerivedVitalReviewer,
	String dDerivedVitalPeriod, String dDerivedVitalPeriodUnits, String dDerivedIsFrozen, String dDerivedIsClosed,
	String dDerivedNotifScripts, String dDerivedSecurityScripts, String dParentID, String dSeriesID)
	throws ServiceException, DataException
	{
		boolean isVital = StringUtils.convertToBool(dDerivedIsVital,false);
		boolean isFrozen = StringUtils.convertToBool(dDerivedIsFrozen,false);
		boolean isClosed = StringUtils.convertToBool(dDerivedIsClosed,false);

		// collect vital stuff for parent
		String strParentIsFrozen = "0";
		// The parent defaults to closed. A found parent row overrides this, and a top-level folder
		// under a series resets it to open. A parent folder ID with no matching row therefore
		// leaves the folder derived as closed unless it is closed itself.
		String strParentIsClosed = "1";
		String strParentIsVital = "0";
		String parentVitalReviewer = "";
		String parentVitalPeriod = "0";
		String parentVitalPeriodUnits = "";

		String parentNotifScripts = "";
		String parentSecurityScripts = "";
		// parent is a folder
		if (dParentID != null && dParentID.length() > 0)
		{
			DataResultSet parentResultSet = CacheHandler.getCachedQuery(dParentID, 
				m_folderMetaQuery, m_workspace, m_binder);
			if (parentResultSet != null && parentResultSet.isRowPresent())
			{
				strParentIsVital = ResultSetUtils.getValue(parentResultSet,"dDerivedIsVital");
				strParentIsFrozen = ResultSetUtils.getValue(parentResultSet,"dDerivedIsFrozen");
				strParentIsClosed = ResultSetUtils.getValue(parentResultSet,"dDerivedIsClosed");
				parentVitalReviewer = ResultSetUtils.getValue(parentResultSet,"dDerivedVitalReviewer");
				parentVitalPeriod = ResultSetUtils.getValue(parentResultSet,"dDerivedVitalPeriod");
				parentVitalPeriodUnits = ResultSetUtils.getValue(parentResultSet,"dDerivedVitalPeriodUnits");
				parentNotifScripts = ResultSetUtils.getValue(parentResultSet,"dDerivedNotifScripts");
				parentSecurityScripts = ResultSetUtils.getValue(parentResultSet,"dDerivedSecurityScripts");
				// also get the Categories if needed
				dDerivedCategoryID = ResultSetUtils.getValue(parentResultSet,"dDerivedCategoryID");
				if (dDerivedCategoryID == null || dDerivedCategoryID.length() <= 0)
				{
					dDerivedCategoryID = ResultSetUtils.getValue(parentResultSet,"dDerivedCategoryID");
				}
			}
		}
		// parent is a category
		else if (dDerivedCategoryID != null && dDerivedCategoryID.length() > 0)
		{
			DataResultSet parentResultSet = CacheHandler.getCachedQuery(dDerivedCategoryID, 
				m_catMetaQuery, m_workspace, m_binder);
			if (parentResultSet != null && parentResultSet.isRowPresent())
			{
				strParentIsVital = ResultSetUtils.getValue(parentResultSet,"dIsVital");
				strParentIsFrozen = ResultSetUtils.getValue(parentResultSet,"dIsFrozen");
				strParentIsClosed = ResultSetUtils.getValue(parentResultSet,"dIsClosed");
				parentVitalReviewer = ResultSetUtils.getValue(parentResultSet,"dVitalReviewer");
				parentVitalPeriod = ResultSetUtils.getValue(parentResultSet,"dVitalPeriod");
				parentVitalPeriodUnits = ResultSetUtils.getValue(parentResultSet,"dVitalPeriodUnits");
				parentNotifScripts = ResultSetUtils.getValue(parentResultSet,"dNotificationScripts");
				parentSecurityScripts = ResultSetUtils.getValue(parentResultSet,"dSecurityScripts");
			}
		}
		// umm, this is a top-level folder
		else if (dSeriesID != null && dSeriesID.length() > 0)
		{
			// A top-level folder has no parent values. It stays open, not frozen and not vital,
			// with empty scripts.
			strParentIsClosed = "0";
		}
		// something is wrong
		else
		{
			String msg = "Unknown parent folder/category";
			// Reached when the request names no parent folder, category or series.
			throw new ServiceException(msg);
		}

		boolean parentIsVital = StringUtils.convertToBool(strParentIsVital,false);
		// Same vital rule as in the recursive update: the four values are copied together and
		// never mixed.
		if (!isVital)
		{
			dDerivedIsVital = strParentIsVital;
			dDerivedVitalReviewer = parentVitalReviewer;
			dDerivedVitalPeriod = parentVitalPeriod;
			dDerivedVitalPeriodUnits = parentVitalPeriodUnits;
		}
		else if (parentIsVital)
		{
			// get the periods and choose the longest one
			boolean isReplaceWithParent = RecordsProcessingUtils.isFirstPeriodLonger(m_service, 
				dDerivedVitalPeriod, dDerivedVitalPeriodUnits, parentVitalPeriod, parentVitalPeriodUnits);
			if (isReplaceWithParent)
			{
				dDerivedIsVital = strParentIsVital;
				dDerivedVitalReviewer = parentVitalReviewer;
				dDerivedVitalPeriod = parentVitalPeriod;
				dDerivedVitalPeriodUnits = parentVitalPeriodUnits;
			}
		}
			
		// A folder that is itself frozen or closed keeps its own value. Otherwise it takes the
		// parent's, so "1" on the parent spreads to the child.
		if (!isFrozen && strParentIsFrozen != null)
		{
			dDerivedIsFrozen = strParentIsFrozen;
		}
		if (!isClosed && strParentIsClosed != null)
		{
			dDerivedIsClosed = strParentIsClosed;
		}

		// finally, for notifications and security
		if (parentNotifScripts != null && parentNotifScripts.length() > 0)
		{
			// The folder's own scripts come first, then the parent's after a comma. Example: "a"
			// with parent "b" gives "a,b". An empty parent list leaves the value unchanged.
			dDerivedNotifScripts = dDerivedNotifScripts + "," + parentNotifScripts;
		}
		if (parentSecurityScripts != null && parentSecurityScripts.length() > 0)
		{
			dDerivedSecurityScripts = dDerivedSecurityScripts + "," + parentSecurityScripts;
		}
	
		// now put all the values in the data binder
		m_binder.putLocal("dDerivedCategoryID",dDerivedCategoryID);
		m_binder.putLocal("dDerivedIsVital", dDerivedIsVital);
		m_binder.putLocal("dDerivedVitalReviewer", dDerivedVitalReviewer);
		m_binder.putLocal("dDerivedVitalPeriod", dDerivedVitalPeriod);
		m_binder.putLocal("dDerivedVitalPeriodUnits", dDerivedVitalPeriodUnits);
		m_binder.putLocal("dDerivedIsFrozen", dDerivedIsFrozen);
		m_binder.putLocal("dDerivedIsClosed", dDerivedIsClosed);
		m_binder.putLocal("dDerivedNotifScripts", dDerivedNotifScripts);
		m_binder.putLocal("dDerivedSecurityScripts", dDerivedSecurityScripts);

	}

	//--------------------------------------------------------------------------------
	// biz rules - common validation rules for creating and editing a folder
	//--------------------------------------------------------------------------------
	public void validateFolder() throws ServiceException, DataException
	{

		// get the basic binder info
 		DocProfileManager.loadDocumentProfile("RecordsFolders", m_binder, m_service, true);
 		// The records folder profile is loaded first, then the fixed folder metadata is validated
 		// and, unless the SkipCustomFolderMetaDefValidation flag is set, the custom metadata as
 		// well.
 		validateMetaDataEx("FoldersMetaDefinition", true);
 		if (!m_service.isConditionVarTrue("SkipCustomFolderMetaDefValidation"))
 		{
 			validateMetaDataEx("FoldersCustomMetaDefinition", false);
 		}
		// deal with the "default" values
		String folderId = m_binder.getAllowMissing("dFolderID");
		// this will force servicing the Datetime field default values
	 	String dRecordFilingDate = m_binder.getAllowMissing("dRecordFilingDate");
		// A missing filing date defaults to the current time in ODBC format.
		if (dRecordFilingDate == null || dRecordFilingDate.length() <= 0)
		{
			dRecordFilingDate = LocaleUtils.formatODBC(new Date());
			m_binder.putLocal("dRecordFilingDate", dRecordFilingDate);
		}
	 	// If the reviewDate field is supplied, nothing is written. The dRecordReviewDate field
	 	// gets the current time only when both are missing or empty.
	 	String dRecordReviewDate = m_binder.getAllowMissing("reviewDate");
		if (dRecordReviewDate == null || dRecordReviewDate.length() <= 0)
		{
			dRecordReviewDate = m_binder.getAllowMissing("dRecordReviewDate");
			if (dRecordReviewDate == null || dRecordReviewDate.length() <= 0)
			{
				dRecordReviewDate = LocaleUtils.formatODBC(new Date());
				m_binder.putLocal("dRecordReviewDate", dRecordReviewDate);
			}
		}
		
		// cannot have blanks in folderIds so let's check that we have a good folderId
		if (folderId != null && folderId.length() > 0)
		{
			// cannot have commas in folderIds
			if (folderId.indexOf(",") >= 0)
			{
				String msg = LocaleResources.getString("csErrorNoCommaInFolderId", m_service);
				throw new ServiceException(msg);
			}
			// cannot have blanks around folderIds
			if (!folderId.equals(folderId.trim()))
			{
				String msg = LocaleResources.getString("csErrorNoPaddingSpacesInFolderId", m_service);
				throw new ServiceException(msg);
			}
			
			// Only while importing must the parent exist. A parent folder ID is checked if
			// present, otherwise the category ID. With neither, nothing is checked.
			if (m_service.isConditionVarTrue("isRmaImporting"))
			{
				// make sure the parent exists
				// check parentID (which may be category ID)
				String parentID = m_binder.getActiveAllowMissing("dParentID");
				if (parentID != null && parentID.length() > 0)
				{
					DataResultSet drset = CacheHandler.getCachedQuery(parentID, 
									m_folderMetaQuery, m_workspace, m_binder);
					if (drset == null || drset.isEmpty())
					{
						String msg = LocaleUtils.encodeMessage("csRMAErrorFolderParentNonExistent", 
						null, parentID);
						throw new ServiceException(msg);
					}
				}
				else
				{
					// top level folder but maybe broken categoryID
					parentID = m_binder.getActiveAllowMissing("dCategoryID");
					if (parentID != null && parentID.length() > 0)
					{
						DataResultSet drset = CacheHandler.getCachedQuery(parentID, 
										m_catMetaQuery, m_workspace, m_binder);
						if (drset == null || drset.isEmpty())
						{
							String msg = LocaleUtils.encodeMessage("csRMAErrorFolderParentNonExistent", 
							null, parentID);
							throw new ServiceException(msg);
						}
					}
				}
			}
		}
		else
		{
				String msg = LocaleResources.getString("csErrorMustSpecifyFolder", m_service);
				throw new ServiceException(msg);
		}	
		String dNotificationScripts = m_binder.getAllowMissing("dNotificationScripts");
		// A missing script field becomes an empty string. A supplied value, even an empty one, is
		// kept.
		if (dNotificationScripts == null)
		{
			m_binder.putLocal("dNotificationScripts", "");
		}
		String dSecurityScripts = m_binder.getAllowMissing("dSecurityScripts");
		if (dSecurityScripts == null)
		{
			m_binder.putLocal("dSecurityScripts", "");
		}
		
		// The plugin filter runs last, after all defaults are set and all checks have passed.
		PluginFilters.filter("rmaValidateFolder", m_workspace, m_binder, m_service);
	}	

	//--------------------------------------------------------------------------------
	// biz rules - validateProFolder
	//--------------------------------------------------------------------------------
	public void validateProFolder() throws ServiceException, DataException
	{
		// Minimalistic checking done here.
		validateMetaDataEx("ProFoldersMetaDefinition", true);
		// Unlike validateFolder, this always validates custom metadata. It loads no profile, makes
		// no parent check during import, sets no script defaults and runs no plugin filter.
		validateMetaDataEx("ProFoldersCustomMetaDefinition", false);
		// deal with the "default" values
		String folderId = m_binder.getAllowMissing("dProFolderID");
		// this will force servicing the Datetime field default values
	 	String dRecordFilingDate = m_binder.getAllowMissing("dRecordFilingDate");
		// Same date defaults as validateFolder: the filing date becomes now, and the review date
		// becomes now only when both review fields are empty.
		if (dRecordFilingDate == null || dRecordFilingDate.length() <= 0)
		{
			dRecordFilingDate = LocaleUtils.formatODBC(new Date());
			m_binder.putLocal("dRecordFilingDate", dRecordFilingDate);
		}
	 	String dRecordReviewDate = m_binder.getAllowMissing("reviewDate");
		if (dRecordReviewDate == null || dRecordReviewDate.length() <= 0)
		{
			dRecordReviewDate = m_binder.getAllowMissing("dRecordReviewDate");
			if (dRecordReviewDate == null || dRecordReviewDate.length() <= 0)
			{
				dRecordReviewDate = LocaleUtils.formatODBC(new Date());
				m_binder.putLocal("dRecordReviewDate", dRecordReviewDate);
			}
		}
		
		// cannot have blanks in folderIds so let's check that we have a good folderId
		if (folderId != null && folderId.length() > 0)
		{
			// cannot have commas in folderIds
			if (folderId.indexOf(",") >= 0)
			{
				String msg = LocaleResources.getString("csErrorNoCommaInFolderId", m_service);
				throw new ServiceException(msg);
			}
			// cannot have blanks around folderIds
			if (!folderId.equals(folderId.trim()))
			{
				String msg = LocaleResources.getString("csErrorNoPaddingSpacesInFolderId", m_service);
				throw new ServiceException(msg);
			}
		}
		else
		{
				String msg = LocaleResources.getString("csErrorMustSpecifyFolder", m_service);
				throw new ServiceException(msg);
		}	
	}

}
