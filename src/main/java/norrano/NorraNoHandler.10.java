package norrano;

import commonutils.cache.CacheHandler;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.server.Service;
import zendatra.server.ServiceHandler;
import zendatra.shared.SharedObjects;
import java.util.Date;
import java.util.Properties;
import java.util.regex.Pattern;

public class NorraNoHandler extends ServiceHandler
{
	// cached queries names
	public static String[] m_folderMetaQuery = {"QfolderMeta", "dFolderID"};
	public static String[] m_folderChildrenQuery = {"QchildFoldersMeta", "dFolderID"};
	public static String[] m_catMetaQuery = {"QcatMeta", "dCategoryID"};
	public static String[] m_catChildrenQuery = {"QcategoryFoldersMeta", "dCategoryID"};
	/**
	 * The second entry is the key field; the root series query takes none.
	 */
	public static String[] m_rootSeriesQuery = {"QrootSeries", null};
	public static String[] m_seriesQuery = {"Qseries", "dSeriesID"};
	public static String[] m_childSeriesQuery = {"QchildSeries", "dSeriesID"};
	public static String[] m_seriesCategoriesQuery = {"QseriesCategoriesMeta", "dSeriesID"};
	
	// binder field names for the move destination
	public static String m_multipleDestinationIdName = "destinationID";
	public static String m_multipleDestinationIdType = "destinationIDType";


	// obsolete date handling

	public void processFolderTriggerDatesChange() throws ServiceException, DataException
	{
		String strResultSet = null;
		try
		{
			// A missing action parameter ends the step silently.
			strResultSet = m_currentAction.getParamAt(0);
		}
		catch(Exception e)
		{
			return;
		}
		if(null != strResultSet && strResultSet.length() > 0)
		{
			// The prefix "d" selects the folder date fields and "x" the record date fields.
			processTriggerDatesChanges(strResultSet, m_binder, m_service, "d");
			return;
		}
	}

	public void processRecordsTriggerDatesChange() throws ServiceException, DataException
	{
		String strResultSet = null;
		try
		{
			strResultSet = m_currentAction.getParamAt(0);
		}
		catch(Exception e)
		{
			return;
		}
		if(null != strResultSet && strResultSet.length() > 0)
		{
			processTriggerDatesChanges(strResultSet, m_binder, m_service, "x");
			return;
		}
	}

	public void processTriggerDatesChanges(String resultSetName, DataBinder binder, Service service, String fieldPrefix)
		throws DataException, ServiceException {
		// check for the condition var
		if(m_service.isConditionVarTrue("IsClearTriggerDates"))
		{
			return;
		}

		// get the date fields
		String strExpirationDate	 = binder.getLocal(fieldPrefix + "RecordExpirationDate");
		Date dExpirationDate = null;
		if(strExpirationDate != null && strExpirationDate.length() > 0)
		{
			dExpirationDate = LocaleResources.parseDate(strExpirationDate, service);
		}
		String strCancelledDate = binder.getLocal(fieldPrefix + "RecordCancelledDate");
		Date dCancelledDate = null;		
		if(strCancelledDate != null && strCancelledDate.length() > 0)
		{
			dCancelledDate = LocaleResources.parseDate(strCancelledDate, service);
		}
		String strRescindedDate = binder.getLocal(fieldPrefix + "RecordRescindedDate");
		Date dRescindedDate = null;		
		if(strRescindedDate != null && strRescindedDate.length() > 0)
		{
			dRescindedDate = LocaleResources.parseDate(strRescindedDate, service);
		}
		String strSupersedeDate = binder.getLocal(fieldPrefix + "RecordSupersededDate");
		Date dSupersedeDate = null;		
		if(strSupersedeDate != null && strSupersedeDate.length() > 0)
		{
			dSupersedeDate = LocaleResources.parseDate(strSupersedeDate, service);
		}
		Date dObsolete = null;		
		ResultSet rs = binder.getResultSet(resultSetName);
		if(rs != null && !rs.isEmpty())
		{
			// The stored obsolete date is read from the named result set, which may be absent; in
			// that case it counts as unset.
			dObsolete = ResultSetUtils.getDateValue(rs, fieldPrefix + "RecordObsoleteDate");
		}

		// The obsolete date is the earliest of the four trigger dates. For example, with
		// expiration on day 10, cancel on day 5 and no other dates, it becomes day 5. On a tie the
		// earlier-checked date is kept.
		Date obsoleteDate = null;

		if(null != dExpirationDate)
		{
			if(null == obsoleteDate || obsoleteDate.after(dExpirationDate))
			{
				obsoleteDate = dExpirationDate;
			}
		}

		if(null != dCancelledDate)
		{
			if(null == obsoleteDate || obsoleteDate.after(dCancelledDate))
			{
				obsoleteDate = dCancelledDate;
			}
		}

		if(null != dRescindedDate)
		{
			if(null == obsoleteDate || obsoleteDate.after(dRescindedDate))
			{
				obsoleteDate = dRescindedDate;
			}
		}

		if(null != dSupersedeDate)
		{
			if(null == obsoleteDate || obsoleteDate.after(dSupersedeDate))
			{
				obsoleteDate = dSupersedeDate;
			}
		}

		// With no trigger dates set nothing is written, so an existing obsolete date is left
		// alone. It is only written when it differs from the stored value, and it is written as a
		// localized string.
		if(null != obsoleteDate)
		{
			if(null == dObsolete || !obsoleteDate.equals(dObsolete))
			{
				binder.putLocal(fieldPrefix + "RecordObsoleteDate", LocaleResources.localizeDate(obsoleteDate, service));
			}
		}
	}

	public void rmaClearFolderTriggerDates() throws DataException, ServiceException
	{
		int numParams = m_currentAction.getNumParams();
		// Both the old-info result set name and the date field name are required.
		if(numParams < 2)
		{
			return;
		}
		// The condition var is set before any early return below, so processTriggerDatesChanges
		// skips its recompute for the rest of the request even when nothing is cleared here.
		m_service.setConditionVar("IsClearTriggerDates", true);
		boolean bClearObsoleteDate = false;
		// get the old folder info
		String oldfolderInfoSetName = m_currentAction.getParamAt(0);
		DataResultSet oldFolderInfoSet = (DataResultSet)m_binder.getResultSet(oldfolderInfoSetName);
		if(null == oldFolderInfoSet)
		{
			return;
		}
		String dateFieldName = m_currentAction.getParamAt(1);
		// get the old value for the date field that is changing
		Date currentFieldDate = ResultSetUtils.getDateValue(oldFolderInfoSet, dateFieldName);
		// get the other dates
		Date cancel = ResultSetUtils.getDateValue(oldFolderInfoSet, "dRecordCancelledDate");
		Date expire = ResultSetUtils.getDateValue(oldFolderInfoSet, "dRecordExpirationDate");
		Date reinst = ResultSetUtils.getDateValue(oldFolderInfoSet, "dRecordRescindedDate");
		Date obsolete = ResultSetUtils.getDateValue(oldFolderInfoSet, "dRecordObsoleteDate");

		// If the field being cleared has no old value, nothing is changed.
		if(currentFieldDate == null)
		{
			return;
		}
		else if(dateFieldName.equals("dRecordObsoleteDate"))
		{
			if(cancel != null || expire != null || reinst != null)
			{
				m_binder.putLocal("dRecordObsoleteDate", LocaleResources.m_odbcFormat.format(currentFieldDate, null));
				return;
			}
		}
		// the obsolete date came from the date being cleared, so pick the next earliest one
		else if(null != obsolete && obsolete.equals(currentFieldDate))
		{
			Date nextObsoleteDate = null;
			if(!dateFieldName.equals("dRecordCancelledDate") && cancel != null)
			{
				if(null == nextObsoleteDate || cancel.before(nextObsoleteDate))
				{
					nextObsoleteDate = cancel;
				}
			}
			if(!dateFieldName.equals("dRecordExpirationDate") && expire != null)
			{
				if(null == nextObsoleteDate || expire.before(nextObsoleteDate))
				{
					nextObsoleteDate = expire;
				}
			}
			if(!dateFieldName.equals("dRecordRescindedDate") && reinst != null)
			{
				if(null == nextObsoleteDate || reinst.before(nextObsoleteDate))
				{
					nextObsoleteDate = reinst;
				}
			}
			// An empty string clears the obsolete date when no other trigger date is left.
			String sNewObsoleteDate = "";
			bClearObsoleteDate = true;
			if(null != nextObsoleteDate)
			{
				sNewObsoleteDate = LocaleResources.m_odbcFormat.format(nextObsoleteDate, null);
				bClearObsoleteDate = false;
			}
			m_binder.putLocal("dRecordObsoleteDate", sNewObsoleteDate);
		}
		// remove this last
		m_binder.putLocal(dateFieldName, "");
	}

	/**
	 * verify that the destination for the move or copy is a valid series destination
	 * @throws ServiceException
	 * @throws DataException
	 */
	public void validateSeriesLocation() throws ServiceException, DataException
	{
		// Only this method uses getAllowMissing; the folder and category variants read with
		// getLocal.
		String id = m_binder.getAllowMissing(m_multipleDestinationIdName);
		String type = m_binder.getAllowMissing(m_multipleDestinationIdType);
		String msg = null;
		String strResultSet = null;
		try
		{
			strResultSet = m_currentAction.getParamAt(0);
		}
		catch(Exception e)
		{
		}
		if(null == id)
		{
			msg = "Requires a destination location";
			throw new ServiceException(msg);
		}
		if(null == type)
		{
			msg = "Unknown id type";
			throw new ServiceException(msg);
		}
		else if(!type.toLowerCase().equals("series"))
		{
			msg = "Can only move a series to another series";
			throw new ServiceException(msg);
		}
		// Moving a series onto itself is rejected here; deeper nesting into its own subtree is
		// checked by validateSeriesDestination.
		if(id.equals(m_binder.getLocal("dSeriesID")))
		{
			msg = "Source is the same as the destination";
			throw new ServiceException(msg);
		}
		m_binder.putLocal("dParentSeriesID", id);
		// cache the series meta data
		m_binder.addResultSet(strResultSet, CacheHandler.getCachedQuery(id, m_seriesQuery, m_workspace, m_binder));

	}

	/**
	 * verify that the destination for the move or copy of a category is a valid series destination
	 * @throws ServiceException
	 * @throws DataException
	 */
	public void validateCategoryLocation() throws ServiceException, DataException
	{
		String id = m_binder.getLocal(m_multipleDestinationIdName);
		String type = m_binder.getLocal(m_multipleDestinationIdType);
		String msg = null;
		String strResultSet = null;
		try
		{
			strResultSet = m_currentAction.getParamAt(0);
		}
		catch(Exception e)
		{
		}
		if(null == id)
		{
			msg = "Requires a destination location";
			throw new ServiceException(msg);
		}
		if(null == type)
		{
			msg = "Unknown id type";
			throw new ServiceException(msg);
		}
		else if(!type.toLowerCase().equals("series"))
		{
			msg = "Can only move a category to a series";
			throw new ServiceException(msg);
		}
		m_binder.putLocal("dParentSeriesID", id);
		// cache the series meta data
		m_binder.addResultSet(strResultSet, CacheHandler.getCachedQuery(id, m_seriesQuery, m_workspace, m_binder));
	}

	/**
	 * checks if the folder location is a valid location
	 * puts the ParentID or CategoryID in
	 * for a category or folder the name of the resultset is passed in so if the move is succesful we can clear the
	 * children folders or categories
	 * @throws ServiceException
	 */
	public void validateFolderLocation() throws ServiceException, DataException
	{
		String id   = m_binder.getLocal(m_multipleDestinationIdName);
		String type = m_binder.getLocal(m_multipleDestinationIdType);
		String msg = null;
		String strResultSet = null;
		try
		{
			strResultSet = m_currentAction.getParamAt(0);
		}
		catch(Exception e)
		{
		}
		if(null == id)
		{
			msg = "Requires a destination location";
			throw new ServiceException(msg);
		}
		if(null == type)
		{
			msg = "Unknown id type";
			throw new ServiceException(msg);
		}
		// The type comparison is case-insensitive. A type other than series, folder or category
		// passes without error and changes nothing.
		if(type.toLowerCase().equals("series"))
		{
			msg = "Cannot move a folder to a series";
			throw new ServiceException(msg);
		}
		if(type.toLowerCase().equals("folder"))
		{
			if(id.equals(m_binder.getLocal("dFolderID")))
			{
				msg = "Source is the same as the destination";
				throw new ServiceException(msg);
			}
			// Folder and category parents are exclusive: setting one blanks the other and any
			// external location.
			m_binder.putLocal("dParentID", id);
			m_binder.putLocal("dCategoryID", "");
			m_binder.putLocal("dExternalLocation", ""); 
			// create inherited fields
			// create inherited definition map
			getDerivedFolderMetadata();
			// The destination metadata is only cached when the action supplies a result set name.
			if(strResultSet != null)
			{
				m_binder.addResultSet(strResultSet, CacheHandler.getCachedQuery(id, m_folderMetaQuery, m_workspace, m_binder));
			}
		}
		else if(type.toLowerCase().equals("category"))
		{
			m_binder.putLocal("dCategoryID", id);
			m_binder.putLocal("dParentID", "");
			m_binder.putLocal("dExternalLocation", ""); 
			// create inherited fields
			// create inherited definition map
			getDerivedFolderMetadata();
			if(strResultSet != null)
			{
				m_binder.addResultSet(strResultSet, CacheHandler.getCachedQuery(id, m_catMetaQuery, m_workspace, m_binder));
			}
		}
		return;
	}

	/**
	 * get the path info for the destination Id
	 * @throws ServiceException
	 * @throws DataException
	 */
	public void rmaGetDestinationPath() throws ServiceException, DataException
	{
		String strDestinationResultSet = m_currentAction.getParamAt(0);
		String id 	= m_binder.getLocal(m_multipleDestinationIdName);
		String type = m_binder.getLocal(m_multipleDestinationIdType);
		DataResultSet drsetdest = rmaGetPathEx(id, type, m_workspace, m_binder);
		m_binder.addResultSet(strDestinationResultSet, drsetdest);
		return;
	}

	/**
	 * check that the destination path is a valid destination
	 * @throws ServiceException
	 * @throws DataException
	 */
	public void validateFolderDestination() throws ServiceException, DataException
	{
		String strDestinationResultSet = m_currentAction.getParamAt(0);
		validateDestination("folder", m_binder.getLocal("dFolderID"), m_binder.getResultSet(strDestinationResultSet));
	}

	/**
	 * check that the destination path is a valid destination
	 * @throws ServiceException
	 * @throws DataException
	 */
	public void validateCategoryDestination() throws ServiceException, DataException
	{
		String strDestinationResultSet = m_currentAction.getParamAt(0);
		validateDestination("category", m_binder.getLocal("dCategoryID"), m_binder.getResultSet(strDestinationResultSet));
	}


	/**
	 * check that the destination for the move or copy won't move a series into itself
	 * @throws ServiceException
	 * @throws DataException
	 */
	public void validateSeriesDestination() throws ServiceException, DataException
	{
		// get the path resultset name to be added to the binder
		String strDestinationResultSet = m_currentAction.getParamAt(0);
		validateDestination("series", m_binder.getLocal("dSeriesID"), m_binder.getResultSet(strDestinationResultSet));
	}


	/**
	 * validate the destination for the move is not the same as the source
	 * @param strSrcType
	 * @param strSrcID
	 * @param drsetdest
	 * @throws ServiceException
	 * @throws DataException
	 */
	public void validateDestination(String strSrcType, String strSrcID, ResultSet drsetdest) throws ServiceException, DataException
	{
		// An absent or empty path result set passes validation, and so does a null source ID.
		if(drsetdest == null || drsetdest.isEmpty())
		{
			return;
		}

		if(strSrcID != null)
		{
			// A match throws only when another row follows it; a match on the final row ends the
			// loop without error because next() returns false there.
			do
			{
				String destid	= ResultSetUtils.getValue(drsetdest, "pathid");
				String desttype = ResultSetUtils.getValue(drsetdest, "pathtype");
				if(strSrcID.equals(destid) && (strSrcType.equals(desttype)))
				{
					if(drsetdest.next())
					{
						throw new ServiceException("!csRmaDestinationCanNotBeInSource");
					}
				}
			}
			while(drsetdest.next());
		}
		return;
	}

	/**
	 * clear the cache information for the original and target locations
	 * @throws ServiceException
	 * @throws DataException
	 */
	public void rmaClearFolderDestinationCacheInfo() throws ServiceException, DataException
	{
		String type = m_binder.getLocal(m_multipleDestinationIdType);
		if(null == type)
		{
			return;
		}
		// The destination set's first row is read below.
		String strResultSet = m_currentAction.getParamAt(0);
		DataResultSet destinationResultSet = (DataResultSet)m_binder.getResultSet(strResultSet);
		if(null == destinationResultSet || destinationResultSet.isEmpty())
		{
			return;
		}
		// Only the first row of the destination set is used to find the parent whose child cache
		// is evicted.
		destinationResultSet.first();
		if(type.toLowerCase().equals("folder"))
		{
			String parentID = ResultSetUtils.getValue(destinationResultSet, "dParentID");
			if(null != parentID && parentID.length() > 0)
			{
				rmaRemoveCachedQueryEntryEx(parentID, m_folderChildrenQuery);
			}
		}
		else if(type.toLowerCase().equals("category"))
		{
			String categoryID = ResultSetUtils.getValue(destinationResultSet, "dCategoryID");
			if(null != categoryID && categoryID.length() > 0)
			{
				rmaRemoveCachedQueryEntryEx(categoryID, m_catChildrenQuery);
			}
		}
	}

	/**
	 * removes cached info for parent category series and the root series list
	 * @throws ServiceException
	 * @throws DataException
	 */
	public void rmaClearCategoryDesitinationCacheInfo() throws ServiceException, DataException
	{
		String destType = m_binder.getLocal("destinationIDType");
		if(null == destType)
		{
			return;
		}
		else if(destType.equalsIgnoreCase("series"))
		{
			String destinationID = m_binder.getAllowMissing("destinationID");
			// A destination ID of "0" denotes the root series, so the root series cache is dropped
			// and the shared root list is reloaded.
			boolean rootSeries = (null != destinationID && destinationID.equals("0"));
			if(null != destinationID && destinationID.length() > 0)
			{
				rmaRemoveCachedQueryEntryEx(destinationID, m_seriesCategoriesQuery);
			}
			if(rootSeries)
			{
				rmaRemoveAllCachedQueriesEx(m_rootSeriesQuery);
				NorraNoTables.loadRootSeriesList(m_service.getWorkspace());
			}
		}
		return;
	}

	/**
	 * removes cached info that could be invalidated due to series move
	 * @throws ServiceException
	 * @throws DataException
	 */
	public void rmaClearSeriesDesitinationCacheInfo() throws ServiceException, DataException
	{
		String strResultSet = m_currentAction.getParamAt(0);
		DataResultSet destinationResultSet = (DataResultSet)m_binder.getResultSet(strResultSet);
		if(null == destinationResultSet || destinationResultSet.isEmpty())
		{
			return;
		}
		destinationResultSet.first();
		String parentSeriesID = ResultSetUtils.getValue(destinationResultSet, "dSeriesID");
		String isRootSeries = ResultSetUtils.getValue(destinationResultSet, "dIsRootSeries");
		if(null != parentSeriesID && parentSeriesID.length() > 0)
		{
			rmaRemoveCachedQueryEntryEx(parentSeriesID, m_childSeriesQuery);
		}
		// Moving under a root series changes the root list, so its cached queries are dropped and
		// the list is reloaded.
		if(null != isRootSeries && StringUtils.convertToBool(isRootSeries, false))
		{
			rmaRemoveAllCachedQueriesEx(m_rootSeriesQuery);
			NorraNoTables.loadRootSeriesList(m_service.getWorkspace());
		}

	}

	/**
	 * validate the period definition
	 * @throws ServiceException
	 * @throws DataException
	 */
	public void validatePeriod() throws ServiceException, DataException
	{
		// Generic metadata validation runs first, then the base units and count rules below.
		validateMetaDataEx("PeriodsMetaDefinition", false);

		String baseUnits = m_binder.getSearchAllAllowMissing("dBaseUnits");
		String strBaseCount = m_binder.getSearchAllAllowMissing("dBaseCount");
		if(baseUnits != null && baseUnits.length() > 0)
		{
			if(strBaseCount != null && strBaseCount.length() > 0)
			{
				// make sure the BaseCount is an integer
				int baseCount = 0;
				try
				{
					// Values outside the int range fail parsing and are reported as not an
					// integer.
					baseCount = Integer.parseInt(strBaseCount);
				}
				catch(Exception e)
				{
					String msg = LocaleResources.getString("csPeriodBaseCountMustBeInteger", m_service);
					throw new ServiceException(msg);
				}
				// make sure the count is greater then zero
				if(baseCount <= 0)
				{
					String msg = LocaleResources.getString("csPeriodBaseCountMustBeGreaterThanZero", m_service);
					throw new ServiceException(msg);
				}

				// map the units to primative months and days
				if(baseUnits.equals("wwRmaYears"))
				{
					// The count is multiplied in int arithmetic, so the result wraps for counts
					// above 178956970.
					m_binder.putLocal("dPrimitiveUnits", "months");
					m_binder.putLocal("dPrimitiveCount", Integer.toString(baseCount * 12));
				}
				else if(baseUnits.equals("wwRmaMonths"))
				{
					m_binder.putLocal("dPrimitiveUnits", "months");
					m_binder.putLocal("dPrimitiveCount", strBaseCount);
				}
				else if(baseUnits.equals("wwRmaWeeks"))
				{
					m_binder.putLocal("dPrimitiveUnits", "days");
					m_binder.putLocal("dPrimitiveCount", Integer.toString(baseCount * 7));
				}
				else if(baseUnits.equals("wwRmaDays"))
				{
					m_binder.putLocal("dPrimitiveUnits", "days");
					m_binder.putLocal("dPrimitiveCount", strBaseCount);
				}
			}
			else
			{
				String msg = LocaleResources.getString("csPeriodMustSpecifyBaseCount", m_service);
				throw new ServiceException(msg);
			}
		}
		else
		{
			String msg = LocaleResources.getString("csPeriodMustSpecifyBaseUnit", m_service);
			throw new ServiceException(msg);
		}
	}

	/**
	 * validate the supplemental marking definition
	 * @throws ServiceException
	 * @throws DataException
	 */
	public void validateSupplementalMarking() throws ServiceException, DataException
	{
		validateMetaDataEx("SupplementalMarkingsMetaDefinition", false);
	}

	/**
	 * validates an email address 
	 * @param 
	 *            strEmail - email address to check
	 * @throws ServiceException if the address is not valid
	 */
	public void validateEmail(String strEmail) throws ServiceException
	{
		strEmail = strEmail.replaceAll("\\\\", "");
		if(!Pattern.matches("[a-zA-Z0-9._%-]+@[a-zA-Z0-9._%-]+\\.[a-zA-Z]{2,4}", strEmail))
		{
			throw new ServiceException(LocaleUtils.encodeMessage("csRmaInvalidEmail", null, strEmail));
		}
	}

	/**
	 * validate the freeze reason
	 * @throws ServiceException
	 * @throws DataException
	 */

	public void validateFreezeReason() throws ServiceException, DataException
	{
		boolean isNotify = StringUtils.convertToBool(m_binder.getAllowMissing("dIsNotify"), false);
		boolean reNotify = StringUtils.convertToBool(m_binder.getAllowMissing("dReNotify"), false);
		boolean isPeriodicNotify = StringUtils.convertToBool(m_binder.getAllowMissing("dIsPeriodicNotify"), false);
		
		String sentDate = m_binder.getAllowMissing("dEmailSentDate");
		boolean isFirstNotification = (sentDate == null || sentDate.length() == 0);
		
		// validate email fields if required
		if((isNotify && isFirstNotification) || reNotify || isPeriodicNotify)
		{
			String emailTo = m_binder.getAllowMissing("dEmailTo");
			if(null == emailTo || emailTo.length() == 0)
			{
				throw new ServiceException("!csRmaMustSpecifyEmailTo");
			}
			// verify that if we have a from email it is valid 
			String emailFrom = m_binder.getAllowMissing("dEmailFrom");
			// A from address is optional, but if present it must be valid.
			if(null != emailFrom && emailFrom.length() != 0)
			{
				validateEmail(emailFrom.trim());
			}			
			// verify the to email address or addresses separated by commas or line breaks
			String[] emailTos = emailTo.split(",|\r|\n");
			for(int i = 0; i < emailTos.length; i++)
			{
				String strEmail = emailTos[i].trim();
				if(strEmail.length() > 0)
				{
					validateEmail(strEmail);
				}
			}
			String emailText = m_binder.getAllowMissing("dEmailText");
			if(null == emailText || emailText.length() == 0)
			{
				throw new ServiceException("!csRmaMustSpecifyEmailText");
			}
		}

		// Metadata validation runs only after the email checks pass.
		validateMetaDataEx("FreezeReasonsMetaDefinition", false);
	}

	public void validateClassifiedMarking() throws ServiceException, DataException
	{
		validateMetaDataEx("ClassifiedMarkingsMetaDefinition", false);
	}

	public void validateCustomSupplementalField() throws ServiceException, DataException
	{
		validateMetaDataEx("CustomSupplementalMetaDefinitions", false);
	}

	public void validateTrigger() throws ServiceException, DataException
	{
		validateMetaDataEx("TriggersMetaDefinition", true);
	}

	public void validateCustomSubjectTrigger() throws ServiceException, DataException
	{
		validateMetaDataEx("CustomSubjectTriggersMetaDefinition", true);
	}

	public void validateRecurringTrigger() throws ServiceException, DataException
	{
		validateMetaDataEx("RecurringTriggersMetaDefinition", true);
	}

	public void validateRecurringTriggerDate() throws ServiceException, DataException
	{
		validateMetaDataEx("RecurringTriggersDateMetaDefinition", false);
	}

	public void validateDisposition() throws ServiceException, DataException
	{
		validateDispositionEx(false);
	}

	public void validateImportExportSchema() throws ServiceException, DataException
	{
		validateMetaDataEx("IESMetaDefinition", false);
	}
	
	
	/**
	 * Cached disposition actions table with flags 
	 */
	public static Properties m_dispositionActionsIsFirstLookup = null;
	public static Properties m_dispositionActionsIsLastLookup = null;

	/**
	 * Loads Disposition Actions into lookup tables.
	 */
	static public void loadDispositionsActions()
	{
		// The lookups are built once. If the table is missing or empty both stay null, so the load
		// is retried on the next call.
		if(null == m_dispositionActionsIsLastLookup || null == m_dispositionActionsIsFirstLookup)
		{
			ResultSet dispositionActionsList = SharedObjects.getTable("DispositionActionsList");
			if(dispositionActionsList != null && !dispositionActionsList.isEmpty())
			{
				m_dispositionActionsIsLastLookup = new Properties();
				m_dispositionActionsIsFirstLookup = new Properties();
			
				for(dispositionActionsList.first(); dispositionActionsList.isRowPresent(); dispositionActionsList.next())
				{
					String action       = ResultSetUtils.getValue(dispositionActionsList, "dValue"); 
					String strIsFirst   = ResultSetUtils.getValue(dispositionActionsList, "dFirst");
					String strIsLast    = ResultSetUtils.getValue(dispositionActionsList, "dLast");
					// Only flagged actions are stored, with value "1"; an absent key means the
					// flag is false.
					if(StringUtils.convertToBool(strIsFirst, false))
					{
						m_dispositionActionsIsFirstLookup.put(action, "1");
					}
					if(StringUtils.convertToBool(strIsLast, false))
					{
						m_dispositionActionsIsLastLookup.put(action, "1");
					}
				}
			}
		}
	}



}
