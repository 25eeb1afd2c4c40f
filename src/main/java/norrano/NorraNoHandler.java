package norrano;
import commonutils.util.CUCommonUtils;
import zendatra.common.LocaleUtils;
import zendatra.common.NumberUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.server.DirectoryLocator;
import zendatra.server.DocServiceHandler;
import zendatra.server.Service;
import zendatra.server.ServiceHandler;
import zendatra.shared.ComponentClassFactory;
import zendatra.shared.SharedObjects;
import java.util.HashMap;
import java.util.Properties;

/**
 *	Flags to control used/unused fields
 *	NorraNoUseCollaborationSecurity: use MCLS specific security instead of CS security
 *	NorraNoAccessSensitiveUI: hide items from blind users
 *	NorraNoListNoReadAccess: display items even if user has no read access
 *  NorraNoACLAccessSensitiveUI: enable security custom fields in UI and
 *	                                       ACLs for the top level file plan items
 *  UseAccounts: Extend security model in UI to allow account security
 *  NorraNoUseSupplementalMarkings: Extend security model in UI to allow supplemental markings
 *  NorraNoMatchAllSupplementalMarkings: Only show those with supplemental markings 
 *                    if user/content have all those markings; otherwise
 *                    only need to have one of the markings to see the content.
 *  NorraNoUseClassifiedMarkings: Extend security model in UI to allow classification markings
 *    + NorraNoClassifiedMarkingOrder=a,b,c
 */
public class NorraNoHandler extends ServiceHandler
{
	/** Disposition field names */
	public static String m_dispositionTriggerField = "dDispEventTrigger";
	public static String m_dispositionPeriodField = "dDispPeriod";
	public static String m_dispositionPeriodUnits = "dDispPeriodUnits";
	public static String m_dispositionOrder = "dDispOrder";
	public static String m_dispositionAction = "dDispAction";
	public static String m_dispositionPermanent = "dIsPermanent";
	public static String m_dispositionRulesApplyTo = "dDispRulesApplyTo";

	/** Field labels */
	public static String m_dispositionTriggerFieldLabel = "wwRmaTriggeringEvent";
	public static String m_dispositionPeriodFieldLabel = "wwRmaDispositionPeriod";

	/**
	 * The labels are encoded once, when the class loads, from the keys above. Changing those keys
	 * later does not update these strings.
	 */
	public static String m_triggerLabel = LocaleUtils.encodeMessage(m_dispositionTriggerFieldLabel, null);
	public static String m_periodLabel = LocaleUtils.encodeMessage(m_dispositionPeriodFieldLabel, null);

	/** performance monitoring columns of the table */
	public static final String[] m_performanceMonitoringColumnInfo = {
		"dSource", "dSourceDisplayName", "dNumOfRequests", "dNumOfItems",
		"dNumOfQueries", "dQueryTime", "dValidationTime", "dRequestParseTime",
		"dServiceRequestTime", "dAverageQueryTime", "dAverageValidationTime",
		"dAverageRequestParseTime", "dAverageServiceRequestTime"
	};
	
	/** performance monitoring columns for the child table */
	public static final String[] m_performanceMonitoringChildColumnInfo = {
		"dSource", "dRequestType", "dNumOfRequests", "dNumOfItems",
		"dNumOfQueries", "dQueryTime", "dValidationTime", "dRequestParseTime",
		"dServiceRequestTime", "dAverageQueryTime", "dAverageValidationTime",
		"dAverageRequestParseTime", "dAverageServiceRequestTime"
	};

	/** Named queries */
	public static String[] m_periodQuery = { "Qperiod", "dPeriodUnits" };
	public static String[] m_folderMetaQuery = { "QfolderMeta", "dFolderID" };
	public static String[] m_proFolderMetaQuery = { "QproFolderMeta", "dProFolderID" };
	public static String[] m_folderChildrenQuery = { "QchildFoldersMeta", "dFolderID" };
	public static String[] m_folderChildrenQueryNoPartFiles = { "QchildFoldersMetaNoPartFiles", "dFolderID" }; 
	public static String[] m_proFolderChildrenQuery = { "QproChildFoldersMeta", "dProFolderID" };
	public static String[] m_catMetaQuery = { "QcatMeta", "dCategoryID" };
	public static String[] m_catFoldersOptions = { "QcategoryFoldersOptions", "dCategoryID" };
	public static String[] m_catChildrenQuery = { "QcategoryFoldersMeta", "dCategoryID" };
	public static String[] m_catFoldersDispositions =  { "QcatFoldersDispositions", "dCategoryID" };
	/**
	 * A null field name means the query takes no parameter.
	 */
	public static String[] m_rootSeriesQuery = { "QrootSeries", null };
	public static String[] m_rootProFoldersQuery = { "QrootProFolders", null };
	public static String[] m_seriesQuery = { "Qseries", "dSeriesID" };
	public static String[] m_childSeriesQuery = { "QchildSeries", "dSeriesID" };
	public static String[] m_seriesCategoriesQuery = { "QseriesCategoriesMeta", "dSeriesID" };
	public static String[] m_seriesFoldersQuery = { "QseriesFoldersMeta", "dSeriesID" };
	public static String[] m_aliasQuery = { "QaliasUsers", "dAlias" };

	/** list of queries whose cache gets deleted */
	public static String[] m_queriesToDeleteCache =
		{ "Qperiod", "QfolderMeta", "QproFolderMeta", "QchildFoldersMeta", "QproChildFoldersMeta",
		  "QcatMeta", "QcategoryFoldersOptions", "QcategoryFoldersMeta",
		  "QcatFoldersDispositions", "QrootSeries", "QrootProFolders", "Qseries",
		  "QchildSeries", "QseriesCategoriesMeta" };

	/**
	 * This is fixed once, when the class loads, from the application data directory. It always
	 * ends in "norraNo/cache/".
	 */
	public static String m_strDirPrefix = 
		DirectoryLocator.getAppDataDirectory() +
		"norraNo/" + "cache" + "/";

	// Scheduled RMA
	public static String m_ScheduledRMADir = "norrano/";
	public static String m_ScheduledRMAIndexFileName = "index.hda";
	public static String m_rmaEventName = "ScheduledAuditCheckinEvent";
	public static String[] m_ScheduledRMAFields = {
		"rmaEventType", "rmaUserEventName",	"rmaEventName", "rmaFileName",
	    "dataCreated" };
	public static String m_eventTableName = "ScheduledRMAEvents";

    /**
     * parameters for doSubServiceMultiply
     */
    public static String m_multipleIdNamePrefix = "fromdCollectionID";
    public static String m_multipleIdTypePrefix = "fromdCollectionIDtype";
    public static String m_multipleIdEnabledPrefix = "collectionselect";
    public static String m_multipleDestinationIdName = "destinationID";
    public static String m_multipleDestinationIdType = "destinationIDType";
    
    // parent redirect parameters
    public static String m_parentRedirectID = "parentRedirectID";
    public static String m_parentRedirectIDName = "parentRedirectIDName";
    public static String m_parentRedirectService = "parentRedirectService";

    public static String m_parentIsRoot = "parentIsRoot";

    /**
     * parameters for the initial listing path of search results pages
     */
    public static String m_searchListingPathID = "listingPathID";
    public static String m_searchListingPathIDName = "listingPathIDName";
    public static String m_createCopyRulesIncludeName = "rma_create_copy_rules_conditions";

    /**
	 * Support for Collaboration Security and Extended Security Model
	 * Support for Supplemental Markings
	 * m_isMatchAllSupplementalMarkings
	 * 		: true - user/content must have all supplemental markings.
	 * 		: false - user/content must have one of the supplemental markings.
	 */
	static boolean m_useCollaborationSecurity = SharedObjects.getEnvValueAsBoolean("NorraNoUseCollaborationSecurity", false);
	static boolean m_isAccessSensitiveUI = SharedObjects.getEnvValueAsBoolean("NorraNoAccessSensitiveUI", false);
	static boolean m_isListNoReadAccess = SharedObjects.getEnvValueAsBoolean("NorraNoListNoReadAccess", false);
	static Properties m_tblValuesScrambledInPostFilter = new Properties();
	static boolean m_isACLAccessSensitiveUI = SharedObjects.getEnvValueAsBoolean("NorraNoACLAccessSensitiveUI", false);
	static boolean m_useContentServerSecurity = SharedObjects.getEnvValueAsBoolean("NorraNoUseContentServerSecurity", true);
	static boolean m_useAccounts = SharedObjects.getEnvValueAsBoolean("UseAccounts", false);
	static boolean m_useSupplementalMarkings = SharedObjects.getEnvValueAsBoolean("NorraNoUseSupplementalMarkings", false);
    static boolean m_useCustomSupplementalMarkings = SharedObjects.getEnvValueAsBoolean("NorraNoUseCustomSupplementalMarkings", false);
	static boolean m_isMatchAllSupplementalMarkings = SharedObjects.getEnvValueAsBoolean("NorraNoMatchAllSupplementalMarkings", false);
	static boolean m_useClassifiedMarkings = SharedObjects.getEnvValueAsBoolean("NorraNoUseClassifiedMarkings", false);
	/**
	 * The value is padded as ", a,b,c," for the setting a,b,c. Java string concatenation turns an
	 * unset value into "null", so this field is never null.
	 */
	public static String m_classifiedMarkingOrder = ", " + SharedObjects.getEnvironmentValue("NorraNoClassifiedMarkingOrder") + ",";
	static boolean m_isDenyAuthorFreePass = SharedObjects.getEnvValueAsBoolean("NorraNoDenyAuthorFreePassOnRMSecurity", false);

    /**
     * Flag controlling custom script evaluation for records management Search API calls.
     */
    public static boolean m_isRmaEnableCustomScriptEvaluation = SharedObjects.getEnvValueAsBoolean("RmaEnableCustomScriptEvaluation", false);
    
	/** Flag indicating if environment was read already. */
	static boolean m_environmentLoaded = false;

	/** RMA access security handler */
	protected RmaAccessSecurityHandler m_rmaSecurityHandler = null;
	protected DocServiceHandler m_docHandler = null;
	protected RmaCommonHandler m_rmaCommonHandler = null;
	
	public static final String STORAGE_FTP = "FTP";
	public static final String STORAGE_WEBDAV = "WebDAV";
	public static final String STORAGE_FILESYSTEM = "FileSystem";
	public static final String STORAGE_OTHER = "Other";

	@Override
    public void init(Service service) throws ServiceException, DataException
	{
		super.init(service);

		m_rmaSecurityHandler = (RmaAccessSecurityHandler) m_service.getHandler("norrano.RmaAccessSecurityHandler");
		m_rmaCommonHandler = (RmaCommonHandler) m_service.getHandler("norrano.RmaCommonHandler");

		// The class is looked up under the name DocServiceHandler, with
		// zendatra.server.DocServiceHandler as the default. It must be initialised with this
		// service before any use.
		m_docHandler = (DocServiceHandler)ComponentClassFactory.
		   createClassInstance("DocServiceHandler", "zendatra.server.DocServiceHandler",
		   "!csWfCreateHandlerFailed");
		m_docHandler.init(m_service);
		
		/*
		 * Load the environment flags only once.
		 */
		if (!m_environmentLoaded)
		{
			// The environment flags are reloaded only by the first handler instance in this class
			// loader, using that service's workspace. Later instances reuse the static values.
			reloadSharedEnvironmentVariables(m_workspace);
			m_environmentLoaded = true;
		}
	}
	
	/**
     * Move multiple selected folders, categories or series to a destination.
     *
     * <pre>
     * Service Parameters:
     *     <i>destinationID</i> : destination the items have to be moved to
     *     <i>destinationIDType</i> : is the type of the destination
     *     <i>fromdCollectionID</i><b><i>collNum</i></b> : selected folder
     *     <i>fromdCollectionIDtype</i><b><i>collNum</i></b> : selected type of folder
     *     <i>collectionselect</i><b><i>type_collNum</i></b> : did user select this folder
     *                  <b><i>collNum</i></b> = integer from zero
     *                  <b><i>type</i></b> = "category", "series", or "folder"
     * </pre>
     */
    public void rmaMoveMultiple() throws ServiceException, DataException
    {
        String desitnationId = null;
        String destinationType = null;
        String id = null;
        String type = null;
        String command = null;
        boolean enabled = false;

        desitnationId = m_binder.getAllowMissing(m_multipleDestinationIdName);
        destinationType = m_binder.getAllowMissing(m_multipleDestinationIdType);
        
        // Ids are read as fromdCollectionID0, fromdCollectionID1 and onward. The scan stops at the
        // first missing or empty id, so any item after a gap is never seen.
        int i=0;
        id = m_binder.getAllowMissing(m_multipleIdNamePrefix + i);
        Properties originalProperties = (Properties)m_binder.getLocalData().clone();
        
        while (id != null && id.length() != 0)
        {
        	// Each item starts from a fresh copy of the original local data, so keys set for one
        	// item (dParentId, dCategoryId, dSeriesId and so on) never carry over to the next.
        	m_binder.setLocalData((Properties)originalProperties.clone());
            type = m_binder.getAllowMissing(m_multipleIdTypePrefix + i);

            if (type != null && type.length() != 0)
            {
                // The selection key is the prefix, then the type, then the index, with no
                // separator. For example, folder 3 is checked as "collectionselectfolder3".
                enabled = StringUtils.convertToBool(m_binder.getAllowMissing(m_multipleIdEnabledPrefix+type+i), false);
                if (enabled)
                {
                    if (type.equalsIgnoreCase("folder"))
                    {
                        m_binder.putLocal("dFolderID", id);
                        command = "MOVE_FOLDER_SUB";
                        // The destination type is matched ignoring case. A folder destination sets
                        // the parent and clears the category, and a category destination does the
                        // reverse.
                        if (destinationType.equalsIgnoreCase("folder"))
                        {
                            m_binder.putLocal("dParentId", desitnationId);
                            m_binder.putLocal("dCategoryId", "");
                        }
                        if (destinationType.equalsIgnoreCase("category"))
                        {
                            m_binder.putLocal("dParentId", "");
                            m_binder.putLocal("dCategoryId", desitnationId);
                        }
                    }
                    if (type.equalsIgnoreCase("category"))
                    {
                        m_binder.putLocal("dCategoryID", id);
                        command = "MOVE_CATEGORY_SUB";
                        if (destinationType.equalsIgnoreCase("series"))
                        {
                            m_binder.putLocal("dSeriesId", desitnationId);
                        }
                    }
                    if (type.equalsIgnoreCase("series"))
                    {
                        m_binder.putLocal("dSeriesID", id);
                        command = "MOVE_SERIES_SUB";
                        if (destinationType.equalsIgnoreCase("series"))
                        {
                            m_binder.putLocal("dParentSeriesId", desitnationId);
                        }
                    }
                    // Each selected item runs its own move subservice, so moves made before a
                    // failing item are not undone by this loop.
                    m_service.executeService(command);
                }
            }
            i++;
            id = m_binder.getAllowMissing(m_multipleIdNamePrefix + i);
        }
    }

    /**
     * Calls a given subservice multiple times, iterating throw the selected items. There can be multiple types of
     * items to iterate throw. We ignore non-selected and unknown types.
     *
     * <pre>
     * Service Parameters:
     *     <i>actionParam 1</i> : service to execute
     *     <i>actionParam 2</i> : the type of item to execute the service on
     *     <i>actionParam 3</i> : What HDA field to use to substitute identifier
     *     <i>fromdCollectionID</i><b><i><i>collNum</i></i></b> : selected folder
     *     <i>fromdCollectionIDtype</i><b><i><i>collNum</i></i></b> : selected type of folder
     *     <i>collectionselect</i><b><i><i>type_collNum</i></i></b> : did user select this folder
     *                  <b><i><i>collNum</i></i></b> = integer from zero
     *                  <b><i><i>type</i></i></b> = "category", "series", "folder", "record", or "external"
     * </pre>
     */
    public void doSubServiceMultiply() throws ServiceException, DataException
    {
    	int numParams = m_currentAction.getNumParams();
    	
    	// Three action parameters are needed: the subservice, the item type, and the binder key
    	// that receives each id.
    	if (numParams < 3)
    	{
    		String msg = "doSubServiceMultiply() requires name of subservice to execute "+
    			"multiplyand the type of item to execute the service on";
    		throw new ServiceException(msg);
    	}
    	String strSubService = m_currentAction.getParamAt(0);
    	String strType = m_currentAction.getParamAt(1);
    	String strIdString = m_currentAction.getParamAt(2);
    	// An empty subservice or type ends the call quietly, with no error and no counts cached.
    	if (strSubService == null || strSubService.length() <= 0 ||
    		strType == null || strType.length() <= 0)
    	{
    		return;
    	}
    	
    	DataResultSet drset = RmaExternalHandler.getActiveExternalSourcesEx();
    	// The source list is only used to end an external action early when there are no active
    	// sources.
    	if (drset == null && strType.equals("external"))
    	{
    		/*
    		 * No active external sources.
    		 */
    		return;
    	}

		String id = null;
		String type = null;
		String command = null;
		boolean enabled = false;
		String docList = null;
		String extList = null;
		String srcList = null;
		
		String failedCategoryIDs = "";
		String failedFolderIDs = "";
		String failedSeriesIDs = "";
		String failedDocNames = "";

		int i = 0;
		int numItemsProcessed = 0;
		int numItemsSkipped = 0;
		// The deleted count continues from the value cached by earlier calls in the same service,
		// so repeated actions add to one total. It counts every successful subservice run, not
		// only deletes.
		int numItemsDeleted =  m_service.getCachedObject("numItemsDeleted")==null?0:NumberUtils.parseInteger(m_service.getCachedObject("numItemsDeleted").toString(), 0);
		
		// The recursive delete condition is set once for all items, from recursiveContentDelete in
		// local data.
		m_service.setConditionVar("RecursiveContentDelete",
			StringUtils.convertToBool(m_binder.getLocal("recursiveContentDelete"), false));
		
		id = m_binder.getAllowMissing(m_multipleIdNamePrefix + i);
		docList = m_binder.getAllowMissing("selectedDocList");
		extList = m_binder.getAllowMissing("selectedExtList");
		srcList = m_binder.getAllowMissing("selectedSrcList");
		
		Properties originalProperties = (Properties)m_binder.getLocalData().clone();
		// List mode is used for records given in selectedDocList or external items given in
		// selectedExtList. Every other case walks the indexed fromdCollectionID parameters.
		if ((strType.equals("record") && docList != null && docList.length() != 0) ||
			(strType.equals("external") && extList != null && extList.length() != 0))
		{
			String[] ids = null;
			String[] src = null;
			if (strType.equals("record"))
			{
				ids = docList.split(",");
			}
			else
			{
				ids = extList.split(",");
				// selectedSrcList must hold one source per entry of selectedExtList, in the same
				// order. The two lists are paired by position, so src[ct] belongs to ids[ct].
				src = srcList.split(",");
			}
			for (int ct = 0; ct<ids.length; ct++)
			{
	        	m_binder.setLocalData((Properties)originalProperties.clone());
	        	String source = "";
	        	if (src != null)
	        	{
	        		source = src[ct];
	        		m_binder.putLocal("dSource", src[ct]);
	        	}
	        	m_binder.putLocal(strIdString, ids[ct]);
	            command = strSubService;
	            try
	            {
	            	/*
	            	 * Only physical external items are deleted here; others are skipped.
	            	 */
	            	if (strType.equalsIgnoreCase("external") &&
	            		strSubService.equals("DELETE_EXTERNAL_ITEM") &&
	            		!source.equalsIgnoreCase("Physical"))
	            	{
	            		numItemsSkipped++;
	            		continue;
	            	}
	            	m_service.executeService(command);
	            	numItemsDeleted++;
	            }
	            catch(ServiceException se)
	            {
					if (strType.equals("series"))
						failedSeriesIDs = CUCommonUtils.addCommaSeparatedString(failedSeriesIDs," "+ids[ct]+"("+CUCommonUtils.getAllExceptionLocalizedMessages(se, 3, m_service)+")");
					if (strType.equals("category"))
						failedCategoryIDs = CUCommonUtils.addCommaSeparatedString(failedCategoryIDs," "+ids[ct]+"("+CUCommonUtils.getAllExceptionLocalizedMessages(se, 3, m_service)+")");
					if (strType.equals("folder"))
						failedFolderIDs = CUCommonUtils.addCommaSeparatedString(failedFolderIDs," "+ids[ct]+"("+CUCommonUtils.getAllExceptionLocalizedMessages(se, 3, m_service)+")");
					if (strType.equals("record") || strType.equals("external"))
					{
						// A failed record or external item is reported by the dDocName in the
						// active binder, not by the id that was passed. If that value is absent,
						// the failure goes unrecorded.
						String docId = m_binder.getActiveAllowMissing("dDocName");
						if (docId != null)
							failedDocNames = CUCommonUtils.addCommaSeparatedString(failedDocNames," "+docId+"("+CUCommonUtils.getAllExceptionLocalizedMessages(se, 3, m_service)+")");
					}
	            }
	            // A failed item still counts as processed, because the catch block does not
	            // rethrow.
	            numItemsProcessed++;
	        }
	    }
	    else
	    {
	        while (id != null && id.length() != 0)
	        {
	        	m_binder.setLocalData((Properties)originalProperties.clone());
	            type = m_binder.getAllowMissing(m_multipleIdTypePrefix + i);
	
	            if (type != null && type.length() != 0)
	            {
	                enabled = StringUtils.convertToBool(m_binder.getAllowMissing(m_multipleIdEnabledPrefix+type+i), false);
	                if (enabled)
	                {
	                	// File plans are handled as folders
	                	if (type.equalsIgnoreCase("filePlan"))
	                		type = "folder";

	                	if (type.equalsIgnoreCase(strType))
	                	{
	                        m_binder.putLocal(strIdString, id);
		                    command = strSubService;
	                        try
	                        {
				            	/*
				            	 * External items are skipped here.
				            	 */
				            	if (type.equalsIgnoreCase("external") && command.equals("DELETE_EXTERNAL_ITEM"))
				            	{
				            		numItemsSkipped++;
				            		// The continue below bypasses the index step at the end of the
				            		// while loop, so the index and id are advanced here. Without
				            		// this the loop would test the same id forever.
				            		i++;
				            		id = m_binder.getAllowMissing(m_multipleIdNamePrefix + i);
				            		continue;
				            	}
	                            m_service.executeService(command);
	                            numItemsDeleted++;
	                        }
	                        catch(ServiceException se)
	                        {
								if (type.equals("series"))
									failedSeriesIDs = CUCommonUtils.addCommaSeparatedString(failedSeriesIDs," "+id+"("+CUCommonUtils.getAllExceptionLocalizedMessages(se, 3, m_service)+")");
								if (type.equals("category"))
									failedCategoryIDs = CUCommonUtils.addCommaSeparatedString(failedCategoryIDs," "+id+"("+CUCommonUtils.getAllExceptionLocalizedMessages(se, 3, m_service)+")");
								if (type.equals("folder"))
									failedFolderIDs = CUCommonUtils.addCommaSeparatedString(failedFolderIDs," "+id+"("+CUCommonUtils.getAllExceptionLocalizedMessages(se, 3, m_service)+")");
								if (type.equals("record") || type.equals("external"))
								{
									String docId = m_binder.getActiveAllowMissing("dDocName");
									if (docId != null)
										failedDocNames = CUCommonUtils.addCommaSeparatedString(failedDocNames," "+docId+"("+CUCommonUtils.getAllExceptionLocalizedMessages(se, 3, m_service)+")");
								}
	                        }
	                    }
	                	// This counts every selected item, even one whose type differs from
	                	// strType. A mixed selection can therefore pass the empty-selection check
	                	// below without running anything.
	                	numItemsProcessed++;
	                }
	            }
	            i++;
	            id = m_binder.getAllowMissing(m_multipleIdNamePrefix + i);
	        }
	    }
	    
	    // Put data into cache and local binder
	    failedSeriesIDs = CUCommonUtils.addCommaSeparatedString(m_service.getCachedObject("failedSeriesIDs"),failedSeriesIDs);
	    failedCategoryIDs = CUCommonUtils.addCommaSeparatedString(m_service.getCachedObject("failedCategoryIDs"),failedCategoryIDs);
	    failedFolderIDs = CUCommonUtils.addCommaSeparatedString(m_service.getCachedObject("failedFolderIDs"),failedFolderIDs);
	    failedDocNames = CUCommonUtils.addCommaSeparatedString(m_service.getCachedObject("failedDocNames"),failedDocNames);

	    m_service.setCachedObject("failedSeriesIDs", failedSeriesIDs);
	    m_service.setCachedObject("failedCategoryIDs", failedCategoryIDs);
	    m_service.setCachedObject("failedFolderIDs", failedFolderIDs);
	    m_service.setCachedObject("failedDocNames", failedDocNames);
	    m_service.setCachedObject("numItemsDeleted", numItemsDeleted+"");

	    // The original local data itself, not a copy, is restored before the results are added.
	    // The results then sit alongside the caller's own values.
	    m_binder.setLocalData(originalProperties);
	    m_binder.putLocal("failedDocNames", failedDocNames);
	    m_binder.putLocal("failedSeriesIDs", failedSeriesIDs);
        m_binder.putLocal("failedCategoryIDs", failedCategoryIDs);
        m_binder.putLocal("failedFolderIDs", failedFolderIDs);
	    m_binder.putLocal("numItemsDeleted", ""+numItemsDeleted);
	    
	    /*
		 * Record the number of processed items for performance monitoring
		 */
	    HashMap timerHash = (HashMap)m_service.getCachedObject("rmaPerformanceMonitor");
		// The item count is only recorded when a performance monitor map is cached for this
		// service.
		if (timerHash != null)
			timerHash.put("numItemsProcessed", new Long(numItemsProcessed));

		// Fail if no item was processed or skipped
		if (numItemsProcessed+numItemsSkipped==0 && !StringUtils.convertToBool(m_binder.getAllowMissing("skipCheckNumItemsProcessed"), false))
			throw new ServiceException(LocaleUtils.encodeMessage("csRmaSelectItemToPerformAction", null));
    }
    
    public void doSubServiceMultipleSearchapi() throws ServiceException, DataException
    {
    	int numParams = m_currentAction.getNumParams();
    	
    	if (numParams < 1)
    	{
    		String msg = "doSubServiceMultipleSearchapi() requires name of subservice to execute";
    		throw new ServiceException(msg);
    	}
    	String strSubService = m_currentAction.getParamAt(0);
    	String strType = null;
    	if (numParams > 1)
    		strType = m_currentAction.getParamAt(1);

    	if (strSubService == null || strSubService.length() <= 0)
    		return;
    	
    	// Missing lists are treated as empty strings, so the checks below never see null.
    	String selectedDocList = m_binder.getAllowMissing("selectedDocList");
    	if (selectedDocList == null)
    		selectedDocList = "";
    	String selectedExtList = m_binder.getAllowMissing("selectedExtList");
    	if (selectedExtList == null)
    		selectedExtList = "";
    	String selectedSrcList = m_binder.getAllowMissing("selectedSrcList");
    	if (selectedSrcList == null)
    		selectedSrcList = "";
		boolean isObjectsSelected = StringUtils.convertToBool(m_binder.getAllowMissing("isObjectsSelected"), false);
    	
    	// This fails early when both lists are empty and isObjectsSelected is false. With
    	// isObjectsSelected true and no ids, the check at the end throws instead, unless
    	// skipCheckNumItemsProcessed is set.
    	if (selectedDocList!=null && selectedDocList.length()==0 &&
    		selectedExtList!=null && selectedExtList.length()==0 &&
    		!isObjectsSelected)
    		throw new ServiceException(LocaleUtils.encodeMessage("csRmaSelectItemToPerformAction", null));
    	
		String[] ids = null;
		String[] src = null;
    	// A missing or empty type means records. Any type other than record or external leaves ids
    	// null, so nothing runs.
    	if (strType == null || strType.length()==0 || strType.equals("record"))
    	{
        	if (selectedDocList != null && selectedDocList.length() > 0)
                ids = selectedDocList.split(",");
    	}
    	else
    	if (strType.equals("external"))
    	{
        	if (selectedExtList != null && selectedExtList.length() > 0)
			{
        		ids = selectedExtList.split(",");
        		src = selectedSrcList.split(",");
			}
    	}
    	
    	int numItemsProcessed = 0;
        Properties originalProperties = (Properties)m_binder.getLocalData().clone();
		if (ids != null)
        {
			for (int i = 0; i < ids.length; i++)
            {
            	m_binder.setLocalData((Properties)originalProperties.clone());
            	if (src != null)
            		m_binder.putLocal("dSource", src[i]);
            	
                // The id always goes into dID, whatever the item type.
                m_binder.putLocal("dID", ids[i]);
                
                // The freeze service is looked up at most until it returns another name. Once
                // strSubService changes, this test no longer matches.
                if (strSubService.equals("FREEZE_RECORD_SUB"))
                	strSubService = rmaGetFreezeService(strSubService);

                // Unlike doSubServiceMultiply, a failure here propagates. It stops the loop, and
                // items already run stay done.
                m_service.executeService(strSubService);
                numItemsProcessed++;
            }
        }
		
		HashMap timerHash = (HashMap)m_service.getCachedObject("rmaPerformanceMonitor");
		if (timerHash != null)
			timerHash.put("numItemsProcessed", new Long(numItemsProcessed));
		
		// Fail if no item was processed
		if (numItemsProcessed==0 && !StringUtils.convertToBool(m_binder.getAllowMissing("skipCheckNumItemsProcessed"), false))
			throw new ServiceException(LocaleUtils.encodeMessage("csRmaSelectItemToPerformAction", null));
    }


}
