package norrano;
import commonutils.cache.CacheHandler;
import commonutils.credentialstore.CuCredentialStoreUtils;
import commonutils.filestore.CommonUtilsBaseFileHelper;
import commonutils.streambinder.StreamResultSet;
import commonutils.streambinder.StreamResultSetWriter;
import commonutils.util.CUCommonUtils;
import folios.FolioManager;
import folios.FolioRenderer;
import norrano.simplestorage.SimpleFtpStorage;
import norrano.simplestorage.SimpleStorage;
import uienhancements.UieHandler;
import zendatra.common.ClassHelper;
import zendatra.common.CommonLocalizationHandler;
import zendatra.common.CommonLocalizationHandlerFactory;
import zendatra.common.DynamicHtml;
import zendatra.common.DynamicHtmlMerger;
import zendatra.common.ExecutionContext;
import zendatra.common.ExecutionContextAdaptor;
import zendatra.common.FileUtils;
import zendatra.common.IdcDateFormat;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.NumberUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.conversion.CryptoUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.DataSerializeUtils;
import zendatra.data.FieldInfo;
import zendatra.data.MapParameters;
import zendatra.data.MutableResultSet;
import zendatra.data.PropParameters;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetFilter;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.filestore.BaseFileStore;
import zendatra.filestore.FileStoreProvider;
import zendatra.filestore.FileStoreProviderLoader;
import zendatra.filestore.IdcFileDescriptor;
import zendatra.json.JsonUtils;
import zendatra.resource.DataTransformationUtils;
import zendatra.resource.ResourceUtils;
import zendatra.search.SearchCache;
import zendatra.server.DataLoader;
import zendatra.server.DirectoryLocator;
import zendatra.server.DocProfileManager;
import zendatra.server.DocServiceHandler;
import zendatra.server.FileService;
import zendatra.server.InternetFunctions;
import zendatra.server.PageMerger;
import zendatra.server.SearchLoader;
import zendatra.server.Service;
import zendatra.server.ServiceHandler;
import zendatra.server.ServiceManager;
import zendatra.server.UserProfileUtils;
import zendatra.server.UserStorage;
import zendatra.server.UserStorageUtils;
import zendatra.server.WebRequestUtils;
import zendatra.server.alert.AlertUtils;
import zendatra.server.jobs.ScheduledJobHandler;
import zendatra.server.jobs.ScheduledJobManager;
import zendatra.server.jobs.ScheduledJobStorage;
import zendatra.server.jobs.ScheduledJobUtils;
import zendatra.server.schema.SchemaManager;
import zendatra.server.schema.SchemaStorage;
import zendatra.server.schema.SchemaUtils;
import zendatra.server.schema.ServerSchemaManager;
import zendatra.shared.AliasData;
import zendatra.shared.ComponentClassFactory;
import zendatra.shared.CustomSecurityRightsData;
import zendatra.shared.FieldDef;
import zendatra.shared.LegacyDocumentPathBuilder;
import zendatra.shared.MetaFieldData;
import zendatra.shared.MetaFieldUtils;
import zendatra.shared.PluginFilters;
import zendatra.shared.RevisionSpec;
import zendatra.shared.SecurityUtils;
import zendatra.shared.SharedObjects;
import zendatra.shared.TopicInfo;
import zendatra.shared.UserAttribInfo;
import zendatra.shared.UserData;
import zendatra.shared.ViewFields;
import zendatra.shared.schema.SchemaSecurityFilter;
import zendatra.shared.schema.SchemaViewConfig;
import zendatra.shared.schema.SchemaViewData;
import zendatra.util.IdcMessage;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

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
 *
 * Service handler methods that run sub-services once per selected or child item. Each loop
 * restores a clone of the local data taken before the loop, so values one item's sub-service
 * leaves behind never reach the next item.
 *
 * The NorraNoHandler is responsible for the handling services 
 * related to our module.
 *
 * Serves file plan series, category and folder listings from a keyed query cache. It also removes
 * the affected cache entries when those items change.
 *
 * NorraNoHandler is the class for most of the records management
 * service calls.
 * In general, it contains methods that are purely
 * supportive of other services, or contain methods that don't fit 
 * into the other service handler classes.
 *
 * Service actions that gather records-management series, categories and folders into index result
 * sets, and that import them along with periods and triggers. Each import runs an EDIT_ or CREATE_
 * service depending on whether the item already exists.
 *
 * Performance monitoring handling: alert checks and resets, the monitoring
 * report assembly, and the periodic write of monitoring counts to the database.
 *
 * Service handler for Records Management folders and records.<br>
 * <br>
 * It also controls the navigation and display of folder/record information
 * under the PCM, RMA and PnE interfaces.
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

    /**
     * Each array holds the query name at index 0 and, at index 1, the binder key whose value
     * identifies one cached entry. For example, Qseries entries are keyed by dSeriesID.
     */
    public static String[] m_periodQuery = {
        "Qperiod", "dPeriodUnits"
    };
  /**
   * Each pair holds a query name and the ID column it is keyed on, as passed to
   * CacheHandler.getCachedQuery.
   */
  static public String[] m_folderMetaQuery = {"QfolderMeta", "dFolderID"};
    /**
     * Query to get proFolderID, name, and description.
     */
    public static String[] m_proFolderMetaQuery =
    {
       "QproFolderMeta",
       "dProFolderID"
    };
	/** Query name and the key field being passed to get the folder children information */
	public static String [] m_folderChildrenQuery = {"QchildFoldersMeta","dFolderID"};
	public static String[] m_folderChildrenQueryNoPartFiles = { "QchildFoldersMetaNoPartFiles", "dFolderID" }; 
	public static String[] m_proFolderChildrenQuery = { "QproChildFoldersMeta", "dProFolderID" };
	/** Query name and the key field being passed to get the category meta information */
	public static String [] m_catMetaQuery = {"QcatMeta","dCategoryID"};
	/**
	 * Query name and key column passed to CacheHandler.getCachedQuery, keyed by the category ID.
	 */
	static public String[] m_catFoldersOptions =
	{
			"QcategoryFoldersOptions", "dCategoryID"
	};
    public static String[] m_catChildrenQuery = {"QcategoryFoldersMeta","dCategoryID"};// category child folders
    public static String[] m_catFoldersDispositions = {"QcatFoldersDispositions","dCategoryID"};  // disposition(s) for specified category's child folder(s) as a resultset
    /**
     * A null key column marks a query that is cleared only as a whole, through
     * rmaRemoveAllCachedQueriesEx.
     */
    public static String[] m_rootSeriesQuery = {
        "QrootSeries", null
    };
	public static String[] m_rootProFoldersQuery = { "QrootProFolders", null };
    /**
     * Query to get seriesID's name, parent, and flag indicating a root 
     * series.
     */
    public static String[] m_seriesQuery =
    {
       "Qseries",
       "dSeriesID"
    };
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

	/**
	 * Ends in "/" because file names are appended directly, e.g. "norrano/" +
	 * "index.hda".
	 */
	public static String m_ScheduledRMADir     = "norrano/";
	public static String m_ScheduledRMAIndexFileName = "index.hda";
	public static String m_rmaEventName = "ScheduledAuditCheckinEvent";
    /**
     * The index table columns, in order. Row properties and event-file keys use the same names.
     */
    public static String m_ScheduledRMAFields[] = { "rmaEventType"
		, "rmaUserEventName"
        , "rmaEventName"
        , "rmaFileName"
        , "dataCreated"
        };
    /**
     * The table name used both to read and to write the index file. An index written under another
     * name would not be found.
     */
    public static String m_eventTableName      = "ScheduledRMAEvents";

	//request field prefixes for the selected items
	public static String m_multipleIdNamePrefix = "fromdCollectionID";
    public static String m_multipleIdTypePrefix = "fromdCollectionIDtype";
    public static String m_multipleIdEnabledPrefix = "collectionselect";
	// binder field names for the move destination
	public static String m_multipleDestinationIdName = "destinationID";
    public static String m_multipleDestinationIdType = "destinationIDType";
    
	/**
	 * Binder keys the redirect helpers write for the browse page of the parent.
	 */
	static public String m_parentRedirectID = "parentRedirectID";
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
	 * The value is padded with ", " in front and "," behind. reloadSharedEnvironmentVariables
	 * builds the same padded form and compares against it, so both places must pad identically. A
	 * missing value yields ", null,".
	 */
	public static String m_classifiedMarkingOrder = ", "
			+ SharedObjects.getEnvironmentValue("NorraNoClassifiedMarkingOrder") + ",";
	static boolean m_isDenyAuthorFreePass = SharedObjects.getEnvValueAsBoolean("NorraNoDenyAuthorFreePassOnRMSecurity", false);

    /**
     * Flag controlling custom script evaluation for records management Search API calls.
     */
    public static boolean m_isRmaEnableCustomScriptEvaluation = SharedObjects.getEnvValueAsBoolean("RmaEnableCustomScriptEvaluation", false);
    
	/** Flag indicating if environment was read already. */
	static boolean m_environmentLoaded = false;

	/**
	 * The RmaAccessSecurityHandler is responsible for handling Records Management Access Security.
	 */
	protected RmaAccessSecurityHandler m_rmaSecurityHandler=null;
	protected DocServiceHandler m_docHandler = null;
	/**
	 * The RmaCommonHandler instance used to handle certain tasks.
	 */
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

	public void doSubServiceMultipleAdmin() throws ServiceException, DataException
	{
		int numParams = m_currentAction.getNumParams();

		if(numParams < 2)
		{
			String msg = "doSubServiceMultipleSearchapi() requires "
					+ "name of subservice to execute and id field";
			throw new ServiceException( msg );
		}

		String strSubService = m_currentAction.getParamAt(0);
		String strIdField = m_currentAction.getParamAt(1);

		if (strSubService == null || strSubService.length() <= 0 ||
				strIdField == null || strIdField.length() <= 0)
		{
			return;
		}
		String selectedDocList = m_binder.getAllowMissing("selectedList");
		String[] ids = selectedDocList.split("##");

		int numItemsProcessed = 0;

		Properties originalProperties = (Properties)m_binder.getLocalData().clone();
		// Splitting an empty string gives one empty element, so a blank selection shows up as
		// ids[0] being empty. For example, "12##15" gives two ids and "" gives none.
		if(ids == null || ids[0].length() == 0)
		{
			//nothing selected
		}
		else {
			for(int i = 0; i < ids.length; i++)
			{
				// Each sub-service starts from the request's original local data plus only this
				// item's id.
				m_binder.setLocalData((Properties)originalProperties.clone());
				m_binder.putLocal(strIdField, ids[i]);
				if(strIdField.equals("dFreezeID"))
				//special handling for freeze
				{
					m_binder.putLocal("auditComments",ids[i]);
				}
				m_service.executeService(strSubService);
				numItemsProcessed++;
			}
		}

		// The count is recorded for the monitor before the zero check, so an empty run still
		// reports 0.
		HashMap timerHash = (HashMap) m_service.getCachedObject("rmaPerformanceMonitor");
		if(timerHash != null)
		{
			timerHash.put("numItemsProcessed", new Long(numItemsProcessed));
		}

		if(numItemsProcessed == 0)
		{
			throw new ServiceException(LocaleUtils.encodeMessage("csRmaSelectItemToPerformAction",null));

		}


	}

	/**
	 * Delete the selected folders, categories, series and content items,
	 * collecting the ones that could not be deleted
	 *
	 * @throws ServiceException
	 * @throws DataException
	 */
	public void rmaDeleteMultiple() throws ServiceException, DataException
	{
		String id = null;
		String type = null;
		String command = null;
		boolean enabled = false;
		String failedSeriesIDs = "", failedCategoryIDs="", failedFolderIDs="", failedDocNames="";

		// The count continues from a value cached by an earlier step, so totals add up across
		// chained calls.
		int numItemsDeleted = (m_service.getCachedObject("numItemsDeleted")==null)? 0:
			NumberUtils.parseInteger(m_service.getCachedObject("numItemsDeleted").toString(), 0);
		int i = 0;
		id = m_binder.getAllowMissing(m_multipleIdNamePrefix + i);
		Properties originalProperties = (Properties)m_binder.getLocalData().clone();
		// The scan stops at the first index with no id, so a gap in the numbering hides every
		// later item.
		while(id != null && id.length() != 0)
		{
			m_binder.setLocalData((Properties)originalProperties.clone());
			type = m_binder.getAllowMissing(m_multipleIdTypePrefix + i);
			if(type != null && type.length() != 0)
			{
				// Items that are listed but not ticked are skipped without being counted.
				enabled = StringUtils.convertToBool(m_binder.getAllowMissing(m_multipleIdEnabledPrefix
						+ type + i), false);
				if(enabled)
				{
					if(type.equalsIgnoreCase("folder"))
					{
						m_binder.putLocal("dFolderID", id);
						command = "DELETE_FOLDER_SUB";
					}
					if(type.equalsIgnoreCase("category"))
					{
						m_binder.putLocal("dCategoryID", id);
						command = "DELETE_CATEGORY_SUB";
					}
					if(type.equalsIgnoreCase("series"))
					{
						m_binder.putLocal("dSeriesID", id);
						command = "DELETE_SERIES_SUB";
					}
					// A failed delete is recorded with up to three localized messages and the loop
					// moves on to the next item.
					try {
						m_service.executeService(command);
						numItemsDeleted++;
					} catch (ServiceException se)
					{//add id to delete failed list
						if(type.equals("series")) failedSeriesIDs = CUCommonUtils.addCommaSeparatedString(failedSeriesIDs, " " + id +"("+
								CUCommonUtils.getAllExceptionLocalizedMessages(se,
										3, m_service)
										+ ")");

						if(type.equals("category")) failedCategoryIDs = CUCommonUtils.addCommaSeparatedString(failedCategoryIDs, " " + id +"("+
								CUCommonUtils.getAllExceptionLocalizedMessages(se,
										3, m_service)
										+ ") ");

						if(type.equals("folder")) failedFolderIDs = CUCommonUtils.addCommaSeparatedString(
								failedFolderIDs, " " + id +"("+
								CUCommonUtils.getAllExceptionLocalizedMessages(se,
										3, m_service)
										+ ") ");

					}
				}
			}
			i++;
			id = m_binder.getAllowMissing(m_multipleIdNamePrefix + i);
		}

		//Any selected content is also deleted
		boolean isContentAction = StringUtils.convertToBool(m_binder.getLocal("isContentAction"), false);
		boolean isContentSelected = StringUtils.convertToBool(m_binder.getLocal("isContentSelected"), false);
		if (isContentAction && isContentSelected)
		{
			String selectedDocList = m_binder.getLocal("selectedDocList");
			if (selectedDocList != null)
			{
				// Content ids are comma separated, and empty entries such as the one in "5,,7" are
				// skipped.
				String[] selectedDocs = selectedDocList.split(",");

				for (int j = 0; j < selectedDocs.length; j++)
				{
					if (selectedDocs[j].length() > 0)
					{
						m_binder.setLocalData((Properties) originalProperties.clone());
						m_binder.putLocal("dID", selectedDocs[j]);
						try {
							m_service.executeService("DELETE_CONTENT_ITEM_SUB");
							numItemsDeleted++;
						} catch (ServiceException se)
						{//add docname to failed list
							// A failure is listed only when dDocName is present in the binder's
							// active data after the failed service.
							String docId = m_binder.getActiveAllowMissing("dDocName");
							if (docId != null)
							{
								failedDocNames = CUCommonUtils.addCommaSeparatedString(failedDocNames,
										" " + docId +"("+
										CUCommonUtils.getAllExceptionLocalizedMessages(
										se, 3, m_service) + ") ");
							}
						}
					}
				}
			}
		}
		// The original local data is restored before the results are written, so the results land
		// in the data the caller keeps.
		m_binder.setLocalData(originalProperties);

		//set lists of failed objects (if any) for reporting
		m_binder.putLocal("failedDocNames",
				CUCommonUtils.addCommaSeparatedString(m_service.getCachedObject("failedDocNames"),failedDocNames));
		m_binder.putLocal("failedSeriesIDs",
				CUCommonUtils.addCommaSeparatedString((String)m_binder.getLocal("failedSeriesIDs"),failedSeriesIDs));
		m_binder.putLocal("failedCategoryIDs",
				CUCommonUtils.addCommaSeparatedString((String)m_binder.getLocal("failedCategoryIDs"),failedCategoryIDs));
		m_binder.putLocal("failedFolderIDs",
				CUCommonUtils.addCommaSeparatedString((String)m_binder.getLocal("failedFolderIDs"),failedFolderIDs));

		m_binder.putLocal("numItemsDeleted", "" + numItemsDeleted);

	}

	/**
	 *Runs the services mapped in RMClearActionDateServiceMap for the current
	 *rma object and each of the given clear date action types.
	 *
	 * @throws ServiceException
	 * @throws DataException
	 */
	public void runMultipleClearDates() throws ServiceException, DataException
	{
		//work on a copy to leave the binder clean

		DataBinder binder = new DataBinder();
		// All mapped services run against this copy, and m_binder's local data is left as it was.
		binder.copyLocalDataStateClone(m_binder);
		String rmaObject = m_binder.getLocal("rmaObject");
		// An object type is required, because every map row is matched against it.
		if(rmaObject == null)
		{
			String msg = LocaleUtils.encodeMessage("csNoRmaObjectSet", null);
			throw new ServiceException(msg);
		}
		DataResultSet drs = SharedObjects.getTable("RMClearActionDateServiceMap");
		String actionTypes = m_binder.getLocal("clearDateActionTypes");
		String isMultiple = m_binder.getLocal("isMultiple");
		String multipleServiceRunner = binder.getLocal("multipleServiceRunner");
		//multipleServiceRunner is set when a custom service runs the mapped services

		binder.putLocal("dReviewAs",binder.getLocal("dUser")); //get the review date during
		//evaluation

		Properties originalProperties = (Properties)binder.getLocalData().clone();

		if(actionTypes != null && !actionTypes.equals(""))
		{
			String[] actionTypesArray = actionTypes.split(",");

			for(int i = 0; i < actionTypesArray.length; i++)
			{
				// Each action type starts again from the snapshot.
				binder.setLocalData((Properties)originalProperties.clone());
				List[] rows = drs.findRows(1, actionTypesArray[i], 0, 2);

				// Under a custom runner, review actions always use the multiple-item map row.
				// Other action types use the request's isMultiple value.
				if(multipleServiceRunner != null) {
					//if a custom multiple service is calling this service check type of action
					//having whether single or multiple service is dependant on type of action
					if(actionTypesArray[i].equalsIgnoreCase("review"))
					{
						isMultiple = "1";
					}
					else {
						isMultiple = m_binder.getLocal("isMultiple");
					}
				}
				// Map columns: 0 is the object type, 2 the date field, 3 the service, 4 the
				// multiple flag, 5 an optional trigger query and 6 an optional common date field.
				for(int j = 0; j < rows.length; j++)
				{
					List l = rows[j];
					if(l.get(0).toString().equalsIgnoreCase(rmaObject)
							&& l.get(4).toString().equalsIgnoreCase(isMultiple))
					{
						String dateField = l.get(2).toString();
						String serviceName = l.get(3).toString();
						binder.putLocal("dateField", dateField);

						//set triggerQuery if set in maps
						if (l.get(5) != null)
						{
							String triggerQuery = l.get(5).toString();
							if (!triggerQuery.equals(""))
							{
								binder.putLocal("triggerQuery", triggerQuery);
							}
						}
						//set dateFieldCommon if set in maps
						if (l.get(6) != null)
						{
							String dateFieldCommon = l.get(6).toString();
							if (!dateFieldCommon.equals(""))
							{
								binder.putLocal("dateFieldCommon", dateFieldCommon);
							}
						}

						try {

							// Non-review services go through the runner under their sub-service
							// name. For example, CLEAR_X becomes CLEAR_X_SUB, passed in
							// triggerService.
							if(multipleServiceRunner != null && serviceName.indexOf("REVIEW") < 0)
							{
								//let the multiple service runner call the subservice form
								if(serviceName.indexOf("_SUB")< 0) serviceName += "_SUB";
								binder.putLocal("triggerService", serviceName);
								RecordsProcessingUtils.executeService(m_service,multipleServiceRunner, binder);
							}
							else
							{
								RecordsProcessingUtils.executeService(m_service,serviceName, binder);
							}

						} catch(Exception e)
						{
							String msg = serviceName + "-" + LocaleResources.getString("csRMAErrorUpdating", m_service);
							Report.trace("rma", LocaleResources.localizeMessage(msg,
									new ExecutionContextAdaptor()), e);
						}
						// Only the first matching row runs for each action type.
						break;
					}
				}
			}
		}
	}

	/** Delete a folder's children given results set in first parameter
	 * @throws ServiceException
	 * @throws DataException
	 */

	public void folderChildrenDelete() throws ServiceException, DataException
	{
		String strResultSet = m_currentAction.getParamAt(0);

		ResultSet rsetDeletes = m_binder.getResultSet(strResultSet);

		if (rsetDeletes == null || rsetDeletes.isEmpty())
		{
			//no children
			return;
		}

		Properties originalProperties = (Properties)m_binder.getLocalData().clone();
		String id = null;
		String command = "DELETE_FOLDER_RECURSIVE_SUB";

		// Any sub-service failure propagates and stops the remaining child deletes.
		rsetDeletes.first();
		while(rsetDeletes.isRowPresent())
		{
			m_binder.setLocalData((Properties)originalProperties.clone());
			id = ResultSetUtils.getValue(rsetDeletes, "dFolderID");
			if(id != null && id.length() > 0)
			{
				m_binder.putLocal("dFolderID", id);
				m_service.executeService(command);
			}
			rsetDeletes.next();
		}
		m_binder.setLocalData((Properties)originalProperties.clone());

	}

	/** Perform action on folder children given results set in first parameter
	 * @throws ServiceException
	 * @throws DataException
	 */

	public void folderChildrenPerformAction() throws ServiceException, DataException
	{
		String strResultSet = m_currentAction.getParamAt(0);
		String actionSubService = m_currentAction.getParamAt(1);

		ResultSet rsetFolders = m_binder.getResultSet(strResultSet);

		if (rsetFolders == null || rsetFolders.isEmpty())
		{
			//no children
			return;
		}

		Properties originalProperties = (Properties)m_binder.getLocalData().clone();
		String id = null;
		String command = actionSubService;

		rsetFolders.first();
		while(rsetFolders.isRowPresent())
		{
			m_binder.setLocalData((Properties)originalProperties.clone());
			id = ResultSetUtils.getValue(rsetFolders, "dFolderID");
			if(id != null && id.length() > 0)
			{
				m_binder.putLocal("dFolderID", id);
				// Failures are logged as warnings so the action still reaches the other folders.
				try {
					m_service.executeService(command);
				} catch(Exception e)
				{
					Report.warning("NorraNo", "Retention Object folder action : " + command, e);

				}
			}
			rsetFolders.next();
		}
		m_binder.setLocalData((Properties)originalProperties.clone());

	}

	/** Perform action on content children returned by the query named in the first parameter,
	 * choosing between the internal and the external record service
	 * @throws ServiceException
	 * @throws DataException
	 */

	public void contentChildrenPerformAction() throws ServiceException, DataException
	{
		// A true skipContentAction condition turns this step off.
		if(m_service.isConditionVarTrue("skipContentAction"))
		{
			return;
		}
		String strQueryName = m_currentAction.getParamAt(0);
		m_currentAction.getParamAt(1);
		String serviceForInternalRecord = m_currentAction.getParamAt(2);
		String serviceForExternalRecord = m_currentAction.getParamAt(3);

		ResultSet rsetContent = m_workspace.createResultSet(strQueryName, m_binder);

		if (rsetContent == null || rsetContent.isEmpty())
		{
			//no children
			return;
		}

		Properties originalProperties = (Properties)m_binder.getLocalData().clone();
		String id = null, command = null, source = null;

		rsetContent.first();
		while(rsetContent.isRowPresent())
		{
			m_binder.setLocalData((Properties)originalProperties.clone());
			id = ResultSetUtils.getValue(rsetContent, "dID");
			if(id != null && id.length() > 0)
			{
				source = ResultSetUtils.getValue(rsetContent, "dSource");
				// An empty dSource marks an internal item. Any other source gets the external
				// service, and dSource is passed to it.
				if (source == null || source.length() == 0)
				{//internal
					command = serviceForInternalRecord;
				}
				else
				{//choose external
					if (source.equalsIgnoreCase("Physical"))
					{//physical
						command = serviceForExternalRecord;

						m_binder.putLocal("dSource", source);
					}
					else
					{
						command = serviceForExternalRecord;
						m_binder.putLocal("dSource", source);
					}
				}

				m_binder.putLocal("dID", id);
				try {
					m_service.executeService(command);
				} catch(Exception e)
				{
					Report.warning("NorraNo",
							"Retention Object content action : " + command, e);

				}
			}
			rsetContent.next();
		}
		m_binder.setLocalData((Properties)originalProperties.clone());
	}

	/** Delete a category's children given results set in first parameter
	 * @throws ServiceException
	 * @throws DataException
	 */

	public void categoryChildrenDelete() throws ServiceException, DataException
	{
		String strResultSet = m_currentAction.getParamAt(0);

		ResultSet rsetDeletes = m_binder.getResultSet(strResultSet);

		if (rsetDeletes == null || rsetDeletes.isEmpty())
		{
			//no children
			return;
		}

		Properties originalProperties = (Properties)m_binder.getLocalData().clone();
		String id = null;
		String command = "DELETE_CATEGORY_RECURSIVE_SUB";

		rsetDeletes.first();
		while(rsetDeletes.isRowPresent())
		{
			m_binder.setLocalData((Properties)originalProperties.clone());
			id = ResultSetUtils.getValue(rsetDeletes, "dCategoryID");
			if(id != null && id.length() > 0)
			{
				m_binder.putLocal("dCategoryID", id);
				m_service.executeService(command);
			}
			rsetDeletes.next();
		}
		m_binder.setLocalData((Properties)originalProperties.clone());

	}

	/** Delete a series's children given results set in first parameter
	 * @throws ServiceException
	 * @throws DataException
	 */

	public void seriesChildrenDelete() throws ServiceException, DataException
	{
		String strResultSet = m_currentAction.getParamAt(0);

		ResultSet rsetDeletes = m_binder.getResultSet(strResultSet);

		if (rsetDeletes == null || rsetDeletes.isEmpty())
		{
			//no children
			return;
		}

		Properties originalProperties = (Properties)m_binder.getLocalData().clone();
		String id = null;
		String command = "DELETE_SERIES_RECURSIVE_SUB";

		rsetDeletes.first();
		while(rsetDeletes.isRowPresent())
		{
			m_binder.setLocalData((Properties)originalProperties.clone());
			id = ResultSetUtils.getValue(rsetDeletes, "dSeriesID");
			if(id != null && id.length() > 0)
			{
				m_binder.putLocal("dSeriesID", id);
				m_service.executeService(command);
			}
			rsetDeletes.next();
		}
		m_binder.setLocalData((Properties)originalProperties.clone());

	}

	public void contentChildrenDelete() throws ServiceException, DataException
	{
		String strResultSet = m_currentAction.getParamAt(0);

		ResultSet rsetDeletes = m_binder.getResultSet(strResultSet);
		// Children are deleted only when the condition variable or the recursiveContentDelete
		// field allows it. An empty result set also ends the step.
		boolean isRecursiveContentDelete = m_service.isConditionVarTrue("RecursiveContentDelete");
		if(!isRecursiveContentDelete)
		{
			isRecursiveContentDelete = StringUtils.convertToBool(
					m_binder.getLocal("recursiveContentDelete"), false);
		}
		if (rsetDeletes == null || rsetDeletes.isEmpty() || !isRecursiveContentDelete)
		{
			//no children
			return;
		}

		Properties originalProperties = (Properties)m_binder.getLocalData().clone();
		String id = null;
		String command = null;
		String source = null;

		rsetDeletes.first();
		while(rsetDeletes.isRowPresent())
		{
			m_binder.setLocalData((Properties)originalProperties.clone());
			id = ResultSetUtils.getValue(rsetDeletes, "dID");
			if(id != null && id.length() > 0)
			{
				source = ResultSetUtils.getValue(rsetDeletes, "dSource");
				if (source != null && source.length() != 0)
				{
					// Only Physical external items are deleted here. The cursor must advance
					// before continue, or the loop would revisit the same row forever.
					if (!source.equalsIgnoreCase("Physical")) //not Physical; skip
					{
						rsetDeletes.next();
						continue;
					}
					command = "DELETE_EXTERNAL_ITEM";
					m_binder.putLocal("dSource", source);
				}
				else
				{//internal
					command = "DELETE_CONTENT_ITEM_SUB";
				}
				m_binder.putLocal("dID", id);
				try {
					m_service.executeService(command);
				} catch (Exception e)
				{
					Report.warning("NorraNo",
								"Retention Object content delete", e);

				}
			}
			rsetDeletes.next();
		}
		m_binder.setLocalData((Properties)originalProperties.clone());
	}

	/**
	 * Deletes the content of external categories for each source named Physical. The query name is
	 * the source name plus QrecordsInCategory, for example PhysicalQrecordsInCategory. Delete
	 * failures propagate.
	 */
	public void extCategoryContentChildrenDelete() throws ServiceException, DataException
	{
		//only delete contents of external categories when a recursive content delete is requested
		boolean isRecursiveContentDelete = m_service.isConditionVarTrue("RecursiveContentDelete");
		if(!isRecursiveContentDelete)
		{
			isRecursiveContentDelete = StringUtils.convertToBool(
					m_binder.getLocal("recursiveContentDelete"), false);
		}

		if(!isRecursiveContentDelete) return;

		DataResultSet sourceList = SharedObjects.getTable("ExternalSource");
		if (sourceList != null && !sourceList.isEmpty())
		{
			Properties originalProperties = (Properties)m_binder.getLocalData().clone();
			sourceList.first();
			while(sourceList.isRowPresent())
			{
				String source = sourceList.getStringValueByName("sourceName");
				if(source.equalsIgnoreCase("Physical"))
				{
					ResultSet docList = m_workspace.createResultSet(source + "QrecordsInCategory", m_binder);
					if (docList!= null && !docList.isEmpty())
					{
						docList.first();
						while (docList.isRowPresent())
						{
							m_binder.setLocalData((Properties)originalProperties.clone());
							m_binder.putLocal("dID",docList.getStringValueByName("dID") );
							m_binder.putLocal("dSource", source);
							m_service.executeService("DELETE_EXTERNAL_ITEM");
							docList.next();
						}
					}
				}
				sourceList.next();
			}
		m_binder.setLocalData((Properties)originalProperties.clone());
		}
	}

	/** Conditional to check parent folder obsolete and set it obsolete if not already
	 * @throws ServiceException
	 * @throws DataException
	 */
	public void rmaConditionalSetFolderObsolete() throws ServiceException, DataException
	{
		String strResultSet = m_currentAction.getParamAt(0);
		if (strResultSet == null || strResultSet.length() <= 0)
		{
			return;
		}
		ResultSet resultSet = m_binder.getResultSet(strResultSet);
		// When the named result set is missing or empty, the folder info is loaded into it by
		// dFolderID. Any failure ends the method quietly.
		if (resultSet == null || !resultSet.isRowPresent())
		{
			try {
				String folderID = m_binder.get("dFolderID");
				if(folderID == null)
				{
					//no folder to check
					return;
				}
				rmaGetFolderInfoEx(folderID, strResultSet);
			}
			catch (Exception e)
			{
				return;
			}

			resultSet = m_binder.getResultSet(strResultSet);
			if (resultSet == null || !resultSet.isRowPresent())
			{
				return;
			}
		}

		String folderId = ResultSetUtils.getValue(resultSet, "dFolderID");

		if (folderId == null || folderId.length() <= 0)
		{
			return;
		}
		String strObsolete = ResultSetUtils.getValue(resultSet,
			"dRecordObsoleteDate");
		boolean isObsolete = false;

		if (strObsolete != null && strObsolete.length() > 0 )
		{
			Date obsoleteDate = ResultSetUtils.getDateValue(resultSet,
				"dRecordObsoleteDate");

			// Only a date already in the past counts as obsolete. A future or empty date leads to
			// the update.
			if (obsoleteDate != null && obsoleteDate.before(new Date()))
			{
				isObsolete = true;
			}
		}
		if (!isObsolete)
		{

			String strQueryName = "UfolderObsolete";
			Workspace ws = m_service.getWorkspace();

			// The update query runs with the request binder, so it uses whatever dFolderID that
			// binder holds.
			ws.execute(strQueryName, m_binder);
		}
	}

	/** Get paths for the ids in selectedID of type selectedIDtype; parameter 0 names
	 * the result set listing the path result sets
	 * @throws ServiceException
	 * @throws DataException
	 */

	public void rmaGetPaths() throws ServiceException, DataException
	{
		String strResultSet = m_currentAction.getParamAt(0);
		String strType = m_binder.getLocal("selectedIDtype");
		String strIDs = m_binder.getLocal("selectedID");
		if (strType == null || strIDs == null)
		{
			return;
		}

		String[] cols = {"dPathResultSet"};
		DataResultSet paths = new DataResultSet(cols);
		// Ids are comma separated and trimmed. For example, type folder and id " 12" produce the
		// result set RMA_folder_12.
		Vector vList = StringUtils.parseArray(strIDs, ',', ',');

		String id = null;
		for (int i = 0; i < vList.size(); i++)
		{
			id = (String)vList.elementAt(i);
			if (id == null || id.length() == 0)
			{
				continue;
			}

			// An id whose path lookup fails is left out of the list, and the other ids still go
			// ahead.
			try {
				id = id.trim();
				DataResultSet drset = rmaGetPathEx(id, strType,  m_workspace, m_binder);
				String strResultSetName = "RMA_" + strType + "_" + id;
				m_binder.addResultSet(strResultSetName, drset);

				Vector vRow = new Vector<>();
				vRow.addElement(strResultSetName);
				paths.addRow(vRow);
			}
			catch (Exception ex)
			{
			}

		}

		// The list is added even when it is empty, so the named result set always exists once both
		// fields are set.
		m_binder.addResultSet(strResultSet, paths);
	}

	/**
	 *Flags the record obsolete date as changed when the obsolete date in the
	 *result set named in the first parameter has already passed
	 *
	 * @throws ServiceException
	 * @throws DataException
	 */
	public void rmaConditionalSetRecordObsolete() throws ServiceException, DataException
	{
		String strResultSet = m_currentAction.getParamAt(0);
		if (strResultSet != null && strResultSet.length() > 0)
		{
			ResultSet resultSet = m_binder.getResultSet(strResultSet);
			if(resultSet != null && resultSet.isRowPresent())
			{
				String strObsolete = ResultSetUtils.getValue(resultSet,
					"xRecordObsoleteDate");

				if (strObsolete != null && strObsolete.length() > 0 )
				{
					Date obsoleteDate = ResultSetUtils.getDateValue(resultSet,
						"xRecordObsoleteDate");

					// A date still in the future is left alone. A past date is written back and
					// obsoleteDateChanged is set to 1.
					if (obsoleteDate != null && obsoleteDate.before(new Date()))
					{
						m_binder.putLocalDate("xRecordObsoleteDate",
								obsoleteDate);
						m_binder.putLocal("obsoleteDateChanged", "1");

					}
				}
			}
		}
	}

	/**
	 * This method returns a cached result set for period specified by
	 * dPeriodUnits
	 * @param dPeriodUnits cache key
	 * @return result set with periods information
	 * @throws ServiceException
	 * @throws DataException
	 */
	
	public ResultSet rmaGetPeriodInfo( String dPeriodUnits ) throws ServiceException, DataException
    {
    	// Cached by dPeriodUnits, with no access-privilege pass.
    	return CacheHandler.getCachedQuery(dPeriodUnits,m_periodQuery,m_workspace,m_binder);
    }

	/**
	 * This method performs a query or not depending on a condition variable
	 * @throws ServiceException
	 * @throws DataException
	 */	

	public void rmaConditionalQuery() throws ServiceException, DataException
	{
		// Parameters:
		// 0 -- name of variable that controls whether or not to perform the query.
		// 1 -- name of query to execute (conditionalQueryName)
		// 2 -- name of result set that should hold the query results (conditionalResultSetName)

		String paramCondition = m_currentAction.getParamAt(0);
		String strCondition = m_binder.getAllowMissing(paramCondition);
		String strQuery  = m_currentAction.getParamAt(1);
		String strResultSet = m_currentAction.getParamAt(2);
		
		// Any non-empty value, including "0" or "false", runs the query. Only a missing or empty
		// variable skips it.
		if ( (strCondition!=null) && (!strCondition.equals("")) )
		{
			// The category and folder metadata queries are matched by name. They are served from
			// the cache, keyed by the ID in the binder, with the access-privilege pass applied.
			// Any other query runs directly against the workspace with no cache and no security
			// pass.
			if (strQuery.equals(m_catMetaQuery[0]))
			{
				// special case for the category metadata
				String categoryID = m_binder.getActiveValue("dCategoryID");
				DataResultSet resultset = (DataResultSet)CacheHandler.getCachedQuery(categoryID,m_catMetaQuery,m_workspace,m_binder,true);
				m_rmaSecurityHandler.rmaGetAccessPrivilegesOnChildEntriesEx(resultset,true,true,true);
				m_binder.addResultSet(strResultSet, resultset);
			}else if (strQuery.equals(m_folderMetaQuery[0]))
			{
				String folderID = m_binder.getActiveValue("dFolderID");
				DataResultSet resultset = (DataResultSet)CacheHandler.getCachedQuery(folderID,m_folderMetaQuery,m_workspace,m_binder,true);
				m_rmaSecurityHandler.rmaGetAccessPrivilegesOnChildEntriesEx(resultset,true,true,true);
				m_binder.addResultSet(strResultSet, resultset);
			}
			else
			{
				Workspace ws = m_service.getWorkspace();
				ResultSet rs = ws.createResultSet(strQuery,m_binder);
				DataResultSet drset = new DataResultSet();
				drset.copy(rs);
				m_binder.addResultSet(strResultSet,drset);
			}
		}
	}


	/**
	 * This method adds to the current binder a result set with the folder information specified in dFolderID. Uses rmaGetFolderInfoEx
	 * @throws ServiceException
	 * @throws DataException
	 */

    public void rmaGetFolderInfo() throws ServiceException, DataException
    {
    	String strResultSet = m_currentAction.getParamAt(0);
    	String folderID = m_binder.get("dFolderID");
		rmaGetFolderInfoEx(folderID, strResultSet);
    }


	/**
	 * This method returns a result set with the information of a folder specified by folderID
	 * @param folderID cache key
	 * @throws ServiceException
	 * @throws DataException
	 * @return result set with the metadata of a folder specified by folderID
	 */

    public ResultSet getFolderInfo( String folderID ) throws ServiceException, DataException
    {
    	DataResultSet result = new DataResultSet();
    	// When DoNotAddRmaSecurityToCachedResultSets is true, the cached result is returned
    	// without the access-privilege pass. The same switch is repeated in each folder and
    	// category lookup below, so a change must be made in all of them.
    	if (!m_service.isConditionVarTrue("DoNotAddRmaSecurityToCachedResultSets"))
    	{
    		result = (DataResultSet)CacheHandler.getCachedQuery(folderID,m_folderMetaQuery,m_workspace,m_binder,true);
    		m_rmaSecurityHandler.rmaGetAccessPrivilegesOnChildEntriesEx(result,true,true,true);
    	}
    	else
    	{
    		result = (DataResultSet)CacheHandler.getCachedQuery(folderID,m_folderMetaQuery,m_workspace,m_binder);
    	}
    	// The cursor is put on the first row so callers can read fields straight away. An empty
    	// result leaves no current row.
    	result.first();
    	return result;
    }
    
	/**
	 * This method creates or updates the rma audit entries checkin event, based on the following request parameters:
	 * rmaEventType, rmaUserEventName and dateCreated. The event file is named
	 * rmaEventName + ".hda" with rmaEventName [ScheduledAuditCheckinEvent].
	 * New events are also listed in an index.hda file.
	 * @throws DataException
	 * @throws ServiceException
	 */

    public void addOrEditScheduledAuditCheckin() throws DataException, ServiceException
    {
        String rmaEventType = m_binder.getLocal( "rmaEventType" );
        String rmaUserEventName = m_binder.getLocal( "rmaUserEventName" );
        String dateCreated = m_binder.getLocal( "dateCreated" );
        // The current user is saved in the event file as dUserName on every save, add or edit.
        String userName = m_service.getUserData().m_name;

        DataBinder itemBinder = new DataBinder();

		String dataDir = DirectoryLocator.getAppDataDirectory();
		String rmaDataDir = dataDir + m_ScheduledRMADir;

		// The subdirectory is created before any read or write, so the first save on a new server
		// does not fail on a missing folder.
		FileUtils.checkOrCreateSubDirectory( dataDir, m_ScheduledRMADir );

	    // check if the index.hda exists, create it if not exists
		String extFilePath = rmaDataDir + m_ScheduledRMAIndexFileName;
		extFilePath = FileUtils.fileSlashes( extFilePath );
		DataResultSet scheduledRMAEventsRS;
		// A non-zero result means the index file is not available. A new empty table with the
		// m_ScheduledRMAFields columns is used instead.
		if ( FileUtils.checkFile( extFilePath, true, false ) != 0 )
		{
		    // Create a result set if the file does not exists
			scheduledRMAEventsRS = new DataResultSet( m_ScheduledRMAFields );
		}
		else // read the result set if file exists
		{
			// Reading replaces the empty itemBinder, so the add writes the index back with any
			// other data it held. When the file is missing, itemBinder starts empty and gets only
			// the event table.
			itemBinder = ResourceUtils.readDataBinder( rmaDataDir, m_ScheduledRMAIndexFileName );
			scheduledRMAEventsRS = (DataResultSet)itemBinder.getResultSet( m_eventTableName );
		}

		// Verify if the checkin event already exists, add a new row to the RS if not exists
		String rmaFileName = "";
		int index;
		boolean isAdd = false; // variable used to determine if the event is added, if it is
			// then dateCreated is added to the binder
		index = ResultSetUtils.getIndexMustExist( scheduledRMAEventsRS, "rmaFileName" );
		// The event file name is fixed and not taken from the request.
		// "ScheduledAuditCheckinEvent" gives "ScheduledAuditCheckinEvent.hda", so every call edits
		// the one scheduled event.
		rmaFileName = m_rmaEventName + ".hda";
		// if it's new rma event then this "find" has to return null
		Vector sourceRow = scheduledRMAEventsRS.findRow( index, rmaFileName );
	    
	    // A new index row is written only when the index has no row for this file and the event
	    // file does not exist. An event file without an index row is treated as an edit, so the
	    // index is left unchanged.
	    if( sourceRow == null )
	    {
		    File file = new File( rmaDataDir + rmaFileName );
	        if( !file.exists() )
	        {
            
	            // Add a row for the new record management checkin
		        Properties rowProps = new Properties();
			    rowProps.put( "rmaEventType", rmaEventType );
			    rowProps.put( "rmaFileName", rmaFileName );
			    rowProps.put( "rmaEventName", m_rmaEventName );
			    rowProps.put( "rmaUserEventName", rmaUserEventName );
			    // Keys must match the column names in m_ScheduledRMAFields, because createRow
			    // fills the row by field name. "dataCreated" is the name used in both the index
			    // and the event file.
			    rowProps.put( "dataCreated", dateCreated );
	
			    PropParameters params = new PropParameters( null );
			    params.m_properties = rowProps;
			    Vector mergedRow = scheduledRMAEventsRS.createRow( params ); 
			    scheduledRMAEventsRS.addRow( mergedRow );
			    itemBinder.addResultSet( m_eventTableName, scheduledRMAEventsRS );
				isAdd = true;
	        }
	    }

        // This binder is built fresh from the request on every call and replaces the whole event
        // file. On an edit, only the fields put below are kept.
        DataBinder rmaQueryInfoBinder = new DataBinder();
	    String eventPrefixDefault = "add";
	    // new events get the event name, existing ones use the update prefix
	    if( isAdd )
	    {
		    m_binder.putLocal( "eventName", m_rmaEventName );
	    } else
	    {
		    eventPrefixDefault = "update";
	    }
	    
	    // Schedule fields arrive as "<prefix>:event1:<name>", e.g. "add:event1:interval". The
	    // prefix matching add or update is tried first. The other prefix is used when the first
	    // has no interval. If neither has one, interval stays null and the other prefix is kept
	    // for the fields below.
	    String interval = m_binder.getLocal( eventPrefixDefault + ":event1:interval" ); 

	    if( interval == null ) // the other prefix/event is the one used in the form
	    {
	        if( eventPrefixDefault.equals( "update" ) )
	        {
	            eventPrefixDefault = "add";
	        }else
	        {
	            eventPrefixDefault = "update";
	        }
	        interval = m_binder.getLocal( eventPrefixDefault + ":event1:interval" ); 
	    }
	    
	    String intervalType = 
	        m_binder.getLocal( eventPrefixDefault + ":event1:intervalType" );
	    String startHour = m_binder.getLocal( eventPrefixDefault + ":event1:startHour" );
	    String endHour = m_binder.getLocal( eventPrefixDefault + ":event1:endHour" );	    

	    // Caption, category and default interval go back into the request binder under the chosen
	    // prefix, not into the event file.
	    m_binder.putLocal( eventPrefixDefault + ":event1:eventCaption", 
	        "Scheduled Audit Entries Checkin " + rmaEventType );
	    m_binder.putLocal( eventPrefixDefault + ":event1:eventCategory", "ScheduledWork" );
	    m_binder.putLocal( eventPrefixDefault + ":event1:defaultInterval", "1" );



        rmaQueryInfoBinder.putLocal( "rmaEventType", rmaEventType );
        rmaQueryInfoBinder.putLocal( "rmaFileName", rmaFileName );
        rmaQueryInfoBinder.putLocal( "rmaEventName", m_rmaEventName );
        rmaQueryInfoBinder.putLocal( "rmaUserEventName", rmaUserEventName );
        rmaQueryInfoBinder.putLocal( "interval", interval );
        rmaQueryInfoBinder.putLocal( "intervalType", intervalType );
        rmaQueryInfoBinder.putLocal( "startHour", startHour );
        rmaQueryInfoBinder.putLocal( "endHour", endHour );
        rmaQueryInfoBinder.putLocal( "dUserName", userName );

		// add dateCreated only if the data binder is new since
		// we are not going to allow to edit this field
        if( isAdd )
        {
            rmaQueryInfoBinder.putLocal( "dataCreated", dateCreated );
            //		Serialize the whole binder
		    ResourceUtils.serializeDataBinder( rmaDataDir, 
			    m_ScheduledRMAIndexFileName, itemBinder, true, false );
        }
	    // The event file is written on both add and edit. The index file is rewritten only on add.
	    ResourceUtils.serializeDataBinder( rmaDataDir, rmaFileName, 
	        rmaQueryInfoBinder, true, false );
    }


	/**
	 * This method loads the scheduledAudites checkin event into the current binder
	 * @throws DataException
	 * @throws ServiceException
	 */



    public void loadScheduledRMABinder() throws DataException, ServiceException
    {
        loadScheduledRMABinderEx( m_rmaEventName, m_binder );
    }


	/**
	 * This method loads the scheduledAudites checkin event into a given binder
	 * @param rmaEventName event name
	 * @param binder binder to which information will be added
	 * @throws DataException
	 * @throws ServiceException
	 */



    public static void loadScheduledRMABinderEx( String rmaEventName, DataBinder binder )
        throws DataException, ServiceException
    {
        String fieldName;
        String value;
        DataBinder itemBinder = new DataBinder();
	    String dataDir = DirectoryLocator.getAppDataDirectory();
		String rmaDataDir = dataDir + m_ScheduledRMADir;
	    String rmaEventFileName = rmaEventName + ".hda";

	    File file = new File( rmaDataDir + rmaEventFileName );
	    if( file.exists() )
	    {
	        itemBinder = ResourceUtils.readDataBinder( rmaDataDir, rmaEventFileName );
	        Properties saveValues = itemBinder.getLocalData();
	        // Every local value from the event file is copied, overwriting any value of the same
	        // name already in the binder.
	        for( Enumeration en = saveValues.keys(); en.hasMoreElements(); )
	        {
	            fieldName = (String)en.nextElement();
	            value = (String)saveValues.get( fieldName );
	            binder.putLocal( fieldName, value );
	        }
	        // scheduleExists tells later steps whether an event file was found. When it is
	        // "false", nothing else is added.
	        binder.putLocal( "scheduleExists", "true" );
	    }else
	    {
	        binder.putLocal( "scheduleExists", "false" );
	    }
    }

	/**
	 * This method returns the result set containing every scheduledAuditss checkin event.
	 * @return result set containing every scheduledAudites checkin event
	 * @throws DataException
	 * @throws ServiceException
	 */




    public static DataResultSet getScheduledRMAListRS()
        throws DataException, ServiceException
    {
        DataBinder itemBinder = new DataBinder();

	    String dataDir = DirectoryLocator.getAppDataDirectory();
		String sntDataDir = dataDir + m_ScheduledRMADir;

		FileUtils.checkOrCreateSubDirectory( dataDir, m_ScheduledRMADir );

	    // check if the index.hda exists, create it if not exists
		String extFilePath = sntDataDir + "/" + m_ScheduledRMAIndexFileName;
		extFilePath = FileUtils.fileSlashes( extFilePath );
		DataResultSet scheduledRMAEventsRS;
		if ( FileUtils.checkFile( extFilePath, true, false ) != 0 )
		{
		    // Create a result set if the file does not exists
			scheduledRMAEventsRS = new DataResultSet( m_ScheduledRMAFields );
		}
		else // read the result set if file exists
		{
			itemBinder = ResourceUtils.readDataBinder( sntDataDir, m_ScheduledRMAIndexFileName );
			scheduledRMAEventsRS = (DataResultSet)itemBinder.getResultSet( m_eventTableName );
		}
		return scheduledRMAEventsRS;
    }

	/**
	 * This method deletes the scheduled audit checkin event and its entry in the index
	 * @throws DataException
	 * @throws ServiceException
	 */



    public void deleteScheduledRmaEvent() throws DataException, ServiceException
    {
	    int index;
	    DataResultSet scheduledRMAEventsRS = getScheduledRMAListRS();

		index = ResultSetUtils.getIndexMustExist( scheduledRMAEventsRS, "rmaEventName" );

		// deleteCurrentRow relies on findRow leaving the matched row current. When no row matches,
		// nothing is removed.
		Vector row = scheduledRMAEventsRS.findRow( index, m_rmaEventName );
		if( row != null )
		{
		    scheduledRMAEventsRS.deleteCurrentRow();
		}

		String dataDir = DirectoryLocator.getAppDataDirectory();
       	String rmaDataDir = dataDir + m_ScheduledRMADir;
        String rmaEventFileName = m_rmaEventName + ".hda";

        File file = new File( rmaDataDir + rmaEventFileName );
        if( file.exists() )
        {
            file.delete();
        }
        // The index is written back even when no row matched. This also creates the index file if
        // it did not exist, since getScheduledRMAListRS then starts from an empty table.
        DataBinder itemBinder = new DataBinder();
        itemBinder.addResultSet( m_eventTableName, scheduledRMAEventsRS );
	    ResourceUtils.serializeDataBinder( rmaDataDir, 
			m_ScheduledRMAIndexFileName, itemBinder, true, false );
    }




	/**
	 * This method adds to the current binder a result set with the folder information specified by folderID. If no row is left,
	 * a ServiceException is thrown: !csRMAErrorInfoFolder when the folder was not found, otherwise
	 * !csRMAUserDoesNotHaveAccessToFolder.
	 * @param folderID cache key
	 * @param strResultSet result set nam
	 * @throws ServiceException
	 * @throws DataException
	 */

    public void rmaGetFolderInfoEx(String folderID,String strResultSet) throws ServiceException, DataException
    {
    	boolean itemNotFound=false;
    	DataResultSet result = new DataResultSet();
    	if (!m_service.isConditionVarTrue("DoNotAddRmaSecurityToCachedResultSets"))
    	{
    		result = (DataResultSet)CacheHandler.getCachedQuery(folderID,m_folderMetaQuery,m_workspace,m_binder,true);
    		// The row count is taken before the security pass, which can remove rows. An empty
    		// result below is therefore reported as not found when the query returned nothing, and
    		// as no access when rows existed but were filtered out.
    		if (result.getNumRows() == 0)
    		{
    			itemNotFound=true;
    		}
    		m_rmaSecurityHandler.rmaGetAccessPrivilegesOnChildEntriesEx(result,true,true,true);
    	}
    	else
    	{
    		result = (DataResultSet)CacheHandler.getCachedQuery(folderID,m_folderMetaQuery,m_workspace,m_binder);
    		if (result.getNumRows() == 0)
    		{
    			itemNotFound=true;
    		}
    	}
    	result.first();
    	m_binder.addResultSet(strResultSet,result);
    	// dContainsOnly and dFilePlanType are copied to local data only when a row is left.
    	// Otherwise the result set has already been added to the binder when the exception is
    	// thrown.
    	if (result.isRowPresent())
    	{
    		m_binder.putLocal("dContainsOnly", result.getStringValueByName("dContainsOnly"));
    		m_binder.putLocal("dFilePlanType", result.getStringValueByName("dFilePlanType"));
    	}
    	else 
    	{
    		if (itemNotFound)
    		{
    		throw new ServiceException("!csRMAErrorInfoFolder");
    		}
    		else
    		{
    			throw new ServiceException("!csRMAUserDoesNotHaveAccessToFolder");
    		}
    	}
    }

	/**
	 * This method calls rmaGetProFolderInfoEx that adds to the current binder a result set with the procedural folder information specified in dProFolderID.
	 * @throws ServiceException
	 * @throws DataException
	 */

   public void rmaGetProFolderInfo() throws ServiceException, DataException
    {
    	String strResultSet = m_currentAction.getParamAt(0);
    	String folderID = m_binder.get("dProFolderID");
		rmaGetProFolderInfoEx(folderID, strResultSet);
    }

	/**
	 * This method returns a result set with the information of a procedural folder specified by folderID
	 * @param folderID cache key
	 * @throws ServiceException
	 * @throws DataException
	 * @return result set with the metadata of a procedural folder specified by folderID
	 */

    public ResultSet getProFolderInfo( String folderID ) throws ServiceException, DataException
    {
    	DataResultSet result = new DataResultSet();
    	if (!m_service.isConditionVarTrue("DoNotAddRmaSecurityToCachedResultSets"))
    	{
    		result = (DataResultSet)CacheHandler.getCachedQuery(folderID,m_proFolderMetaQuery,m_workspace,m_binder,true);
    		m_rmaSecurityHandler.rmaGetAccessPrivilegesOnChildEntriesEx(result,true,true,true);
    	}
    	else
    	{
    		result = (DataResultSet)CacheHandler.getCachedQuery(folderID,m_proFolderMetaQuery,m_workspace,m_binder);
    	}
    	result.first();
    	return result;
    }


	/**
	 * This method adds to the current binder a result set with the procedural folder information specified by folderID.
	 * @param folderID cache key
	 * @param strResultSet result set name
	 * @throws ServiceException
	 * @throws DataException
	 */

   public void rmaGetProFolderInfoEx(String folderID,String strResultSet) throws ServiceException, DataException
    {
    	DataResultSet result = new DataResultSet();
    	if (!m_service.isConditionVarTrue("DoNotAddRmaSecurityToCachedResultSets"))
    	{
    		result = (DataResultSet)CacheHandler.getCachedQuery(folderID,m_proFolderMetaQuery,m_workspace,m_binder,true);
    		m_rmaSecurityHandler.rmaGetAccessPrivilegesOnChildEntriesEx(result,true,true,true);
    	}
    	else
    	{
    		result = (DataResultSet)CacheHandler.getCachedQuery(folderID,m_proFolderMetaQuery,m_workspace,m_binder);
    	}
    	result.first();
    	m_binder.addResultSet(strResultSet,result);
    }

	/**
	 * This method adds to the current binder a result set containing the folders content specified in dFolderID.
	 * @throws ServiceException
	 * @throws DataException
	 */

    public void rmaGetFolderChildren() throws ServiceException, DataException
    {
    	boolean cache = true;
    	// Parameters:
    	// 0 -- name of result set containing the folder contents
    	// 1 -- optional no cache param.
    	String strResultSet = m_currentAction.getParamAt(0);
        // "noCache" is honoured only when exactly two parameters are given, and case is ignored.
        // By default the result is stored with setCachedObject instead of being added to the
        // binder. "noCache" adds it to the binder instead.
        if (m_currentAction.getNumParams()==2) {
        	String secondParam = m_currentAction.getParamAt(1);
        	if (secondParam.equalsIgnoreCase("noCache")) {
            	cache = false;
            }
        }
	   	String folderID = m_binder.get("dFolderID");
		String[] query=m_folderChildrenQuery;

		DataResultSet result = new DataResultSet();
		if (!m_service.isConditionVarTrue("DoNotAddRmaSecurityToCachedResultSets"))
		{
			result = (DataResultSet)CacheHandler.getCachedQuery(folderID,query,m_workspace,m_binder,true);
			m_rmaSecurityHandler.rmaGetAccessPrivilegesOnChildEntriesEx(result,true,true,false);
	    }
	    else
	    {
	    	result = (DataResultSet)CacheHandler.getCachedQuery(folderID,query,m_workspace,m_binder);
	    }
	    result.first();
	    if (cache)
	    {
	    	m_service.setCachedObject(strResultSet,result);
	    }
	    else
	    {
	    	m_binder.addResultSet(strResultSet,result);
	    }
    }
    
	/**
	 * This method adds to the current binder a result set containing the procedural folders content specified in dProFolderID.
	 * @throws ServiceException
	 * @throws DataException
	 */

	public void rmaGetProFolderChildren() throws ServiceException, DataException
    {
	   	String strResultSet = m_currentAction.getParamAt(0);
	   	String folderID = m_binder.get("dProFolderID");
		DataResultSet result = new DataResultSet();
		if (!m_service.isConditionVarTrue("DoNotAddRmaSecurityToCachedResultSets"))
		{
			result = (DataResultSet)CacheHandler.getCachedQuery(folderID,m_proFolderChildrenQuery,m_workspace,m_binder,true);
			m_rmaSecurityHandler.rmaGetAccessPrivilegesOnChildEntriesEx(result,true,true,false);
	    }
	    else
	    {
	    	result = (DataResultSet)CacheHandler.getCachedQuery(folderID,m_proFolderChildrenQuery,m_workspace,m_binder);
	    }
    	result.first();
    	m_binder.addResultSet(strResultSet,result);
    }
    
	/**
	 * This method loop through the folder specified and add to the current binder a result set
	 * containing the folders content recursively.
	 * @throws ServiceException
	 * @throws DataException
	 */

    public void rmaGetRecursiveFolderChildren() throws ServiceException, DataException
    {
    	// Parameters:
    	// 0 -- folderID of parent container
    	// 1 -- type ("folder" or "category")
    	// 2 -- name of result set containing the folder contents

    	String id = m_currentAction.getParamAt(0);
    	String type = m_currentAction.getParamAt(1);
    	String strResultSet = null;
    	if (m_currentAction.getNumParams() > 2)
    	{
    		strResultSet = m_currentAction.getParamAt(2);
    	}
    	rmaGetRecursiveFolderChildren(id,type,strResultSet);
    }
    
	/**
	 * This method loop through the folder specified and returns a result set containing the
	 * folders content recursively.
	 * @param id folderID of parent container
	 * @param type  ("folder" or "category")
     * @param strResultSet name of result set containing the folder contents
	 * @throws ServiceException
	 * @throws DataException
	 * @return result set containing the folders content  recursively.
	 */

    public ResultSet rmaGetRecursiveFolderChildren(String id,String type, String strResultSet) throws ServiceException, DataException
    {
    	// Breadth-first walk. pendingIDs is both the queue and the list of visited folders, and it
    	// grows while the loop below runs. uniqueIDs stops any ID from being queued twice, so a
    	// folder reached from several parents, or through a cycle, is visited once and the walk
    	// ends.
    	Vector pendingIDs = new Vector();
    	Hashtable uniqueIDs = new Hashtable();
    	DataResultSet tempResultSet = null;
    	String tempID = null;
    	String currentID = null;
    	
    	// A missing id or type returns null and adds nothing to the binder. A type other than
    	// "folder" or "category" gives an empty result set with only the dFolderID column.
    	if ((id == null) || (id.length() == 0) || (type == null) || (type.length() == 0))
    	{
    		return null;
    	}
		String fieldList[] = {"dFolderID"};
		DataResultSet output = new DataResultSet( fieldList );
    	// For "folder", the start folder itself is the first output row. For "category", the
    	// category ID is never output, only the folders found under it and their descendants.
    	// Example: category C holding F1 and F2, with F3 under F1, gives rows F1, F2, F3.
    	if (type.equals("folder"))
    	{
    		pendingIDs.addElement(id);
    		uniqueIDs.put(id,id);
    	}
    	else if (type.equals("category"))
    	{
			tempResultSet = (DataResultSet)CacheHandler.getCachedQuery(id,m_catChildrenQuery,m_workspace,m_binder);
			if (tempResultSet != null)
			{
				tempResultSet.first();
				while (tempResultSet.isRowPresent())
				{
					tempID = ResultSetUtils.getValue(tempResultSet, "dFolderID");
					if (tempID != null)
					{
						if (!uniqueIDs.containsKey(tempID))
						{
							pendingIDs.addElement(tempID);
							uniqueIDs.put(tempID, tempID);
						}
					}
					tempResultSet.next();
				}
			}
    	}
    	// The size is read again on every pass, so IDs appended during the loop are walked too.
    	// Caching the size would stop the walk early, and an iterator would fail on the additions.
    	for (int i=0; i<(pendingIDs.size()); i++)
    	{
    		currentID = (String)pendingIDs.elementAt(i);
    		// Empty IDs can be queued from a child row but are dropped here, so they never reach
    		// the output or another query.
    		if ((currentID == null) || (currentID.length() <= 0))
			{
				continue;
			}
    		Vector tempVector = new Vector();
    		tempVector.removeAllElements();
    		tempVector.addElement(currentID);
    		output.addRow(tempVector);
    		// No access-privilege pass is applied during this walk, unlike rmaGetFolderChildren.
    		tempResultSet = (DataResultSet)CacheHandler.getCachedQuery(currentID,m_folderChildrenQuery,m_workspace,m_binder);
			if (tempResultSet != null)
			{
				tempResultSet.first();
				while (tempResultSet.isRowPresent())
				{
					tempID = ResultSetUtils.getValue(tempResultSet, "dFolderID");
					if (tempID != null)
					{
						if (!uniqueIDs.containsKey(tempID))
						{
							pendingIDs.addElement(tempID);
							uniqueIDs.put(tempID, tempID);
						}
					}
					tempResultSet.next();
				}
			}
    	}
    	if ((strResultSet != null) && (strResultSet.length() > 0))
		{
    		m_binder.addResultSet(strResultSet,(ResultSet)output);
		}
    	return output;
    }
   
    
	/**
	 * This method adds to the current binder a result set containing the category and other
	 * related categories requested by the user. The result set is taken from a cache and Built
	 * form a given dCategoryID.
	 * @throws ServiceException
	 * @throws DataException
	 */

   public void rmaGetCategoryInfo() throws ServiceException, DataException
   {
	   	String strResultSet = m_currentAction.getParamAt(0);
	   	String categoryID = m_binder.getLocal("dCategoryID");
	   	rmaGetCategoryInfoEx(categoryID, strResultSet);
   }
   
	/**
	 * This method adds to the current binder a result set containing the category and other
	 * related categories requested by the user. The result set is taken from a cache and Built
	 * form a given dCategoryID.
	 * @param categoryID category ID
	 * @param strResultSet name of result set containing the categor/ies
	 * @throws ServiceException
	 * @throws DataException
	 */


    
   public void rmaGetCategoryInfoEx(String categoryID,String strResultSet) throws ServiceException, DataException
   {
	   // A null category ID becomes the empty string so it can still serve as the cache key.
	   if (categoryID == null)
	   {
		   categoryID = "";
	   }
	   DataResultSet result = new DataResultSet();
		if (!m_service.isConditionVarTrue("DoNotAddRmaSecurityToCachedResultSets"))
		{
	   		result = (DataResultSet)CacheHandler.getCachedQuery(categoryID,m_catMetaQuery,m_workspace,m_binder,true);
	   		// remove duplicated entries
	   		result.deDuplicate();
	   		m_rmaSecurityHandler.rmaGetAccessPrivilegesOnChildEntriesEx(result,true,true,true);
		}
		else
		{
			result = (DataResultSet)CacheHandler.getCachedQuery(categoryID,m_catMetaQuery,m_workspace,m_binder);
			result.deDuplicate();
		}
	   result.first();
	   m_binder.addResultSet(strResultSet,result);
   }

	/**
	 * This method adds to the current binder a result set containing the category children's.
	 * @throws ServiceException
	 * @throws DataException
	 */

    public void rmaGetCategoryChildren() throws ServiceException, DataException
    {
	   DataResultSet result;
	   boolean cache = true;
    	// Parameters:
    	// 0 -- name of result set containing the folder contents
    	// 1 -- optional no cache param

		String strResultSet = m_currentAction.getParamAt(0);
        // Same parameter rule as rmaGetFolderChildren. The result goes to setCachedObject unless
        // "noCache" is given.
        if (m_currentAction.getNumParams()==2) {
        	String secondParam = m_currentAction.getParamAt(1);
        	if (secondParam.equalsIgnoreCase("noCache")) {
            	cache = false;
            }
        }

	   	String categoryID = m_binder.get("dCategoryID");
	   	result = new DataResultSet();
	   	if (!m_service.isConditionVarTrue("DoNotAddRmaSecurityToCachedResultSets"))
	   	{
			result = (DataResultSet)CacheHandler.getCachedQuery(categoryID,m_catChildrenQuery,m_workspace,m_binder,true);
			m_rmaSecurityHandler.rmaGetAccessPrivilegesOnChildEntriesEx(result,true,true,false);
	   	}
	   	else
	   	{
	   		result = (DataResultSet)CacheHandler.getCachedQuery(categoryID,m_catChildrenQuery,m_workspace,m_binder);
	   	}
	   	result.first(); 
	    if (cache)
	    {
	    	m_service.setCachedObject(strResultSet,result);
	    }
	    else
	    {
	    	m_binder.addResultSet(strResultSet,result);
	    }
    }

	/**
	 * This method adds to the current binder a result set containing the category dispositions built from a given Category ID
	 * @throws ServiceException
	 * @throws DataException
	 */

    public void rmaGetCategoryDispositions() throws ServiceException, DataException
    {
	   DataResultSet result;
	   // Parameters:
	   // 0 -- name of result set containing the folder contents
	   String strResultSet = m_currentAction.getParamAt(0);
	   String categoryID = m_binder.get("dCategoryID");

	   // Dispositions get no access-privilege pass, and the security condition variable is not
	   // checked.
	   result = (DataResultSet)CacheHandler.getCachedQuery(categoryID,m_catFoldersDispositions,m_workspace,m_binder);
	   
	   result.first();
	   m_binder.addResultSet(strResultSet,result);
    }

	/**
	 * This method adds to the current binder the folder options as a result set
	 * @throws ServiceException
	 * @throws DataException
	 */

    public void rmaGetCategoryFoldersOptions() throws ServiceException, DataException
    {
	   // Parameters:
	   // 0 -- name of result set containing the folder contents
	   String strResultSet = m_currentAction.getParamAt(0);
	   String categoryID = m_binder.get("dCategoryID");
	   // The cached result is added as returned, without moving to the first row.
	   m_binder.addResultSet(strResultSet,CacheHandler.getCachedQuery(categoryID,m_catFoldersOptions,m_workspace,m_binder));
    }
 
	/**
	 * This method adds to the current binder the category options as a result set
	 * @throws ServiceException
	 * @throws DataException
	 */

    public void rmaGetCategoryOptions() throws ServiceException, DataException
    {
    	// Parameters:
    	// 0 -- name of result set containing the folder contents
       String strResultSet = m_currentAction.getParamAt(0);
       // This query runs directly on every call, with no cache key and no security pass.
       m_binder.addResultSet(strResultSet,m_workspace.createResultSet("QcategoriesOptions",m_binder));
    }

    public ResultSet rmaGetEventTrigger(String dTriggerName) throws ServiceException, DataException
    {
        ResultSet result = rmaGetTriggerEx(dTriggerName, "QeventTrigger");
        return result;
    }

    public ResultSet rmaGetSubjectTrigger(String dTriggerName) throws ServiceException, DataException
    {
        ResultSet result = rmaGetTriggerEx(dTriggerName, "QcustomSubjectTrigger");
        return result;
    }

    public ResultSet rmaGetRecurringTrigger(String dTriggerName)
        throws ServiceException, DataException
    {
        ResultSet result = rmaGetTriggerEx(dTriggerName, "QrecurringTrigger");
        return result;
    }

    public ResultSet rmaGetTriggerEx(String dTriggerName, String query)
        throws ServiceException, DataException
    {
        // Shared by the trigger getters. The query rows are copied into a DataResultSet that is
        // returned positioned on its first row.
        Workspace ws = m_service.getWorkspace();
        DataBinder db = new DataBinder();
        db.putLocal("dTriggerName", dTriggerName);
        ResultSet temp = ws.createResultSet(query, db);
        DataResultSet result = new DataResultSet();
        result.copy(temp);
        result.first();
        return result;
    }

    public ResultSet rmaGetRecurringTriggerDate(String dTriggerName, String dTriggerPeriod)
        throws ServiceException, DataException
    {
        // A null period is bound as an empty string, so dTriggerPeriod is always present for the
        // query.
        if(dTriggerPeriod == null)
            dTriggerPeriod = "";
        Workspace ws = m_service.getWorkspace();
        DataBinder db = new DataBinder();
        db.putLocal("dTriggerName", dTriggerName);
        db.putLocal("dTriggerPeriod", dTriggerPeriod);
        String query = "QrecurringTriggerDate";
        ResultSet temp = ws.createResultSet(query, db);
        DataResultSet result = new DataResultSet();
        result.copy(temp);
        result.first();
        return result;
    }

    public void rmaGetSeriesInfo() throws ServiceException, DataException
    {
        String strResultSet = m_currentAction.getParamAt(0);
        try
        {
            String seriesID = m_binder.get("dSeriesID");
            DataResultSet result = new DataResultSet();
            // Unless DoNotAddRmaSecurityToCachedResultSets is true, access privileges are added to
            // the result. With the condition set, the plain cached query is returned.
            if(!m_service.isConditionVarTrue("DoNotAddRmaSecurityToCachedResultSets"))
            {
                result = CacheHandler.getCachedQuery(seriesID, m_seriesQuery, m_workspace, m_binder, true);
                m_rmaSecurityHandler.rmaGetAccessPrivilegesOnChildEntriesEx(result, true, true, true);
            } else
            {
                result = CacheHandler.getCachedQuery(seriesID, m_seriesQuery, m_workspace, m_binder);
            }
            result.first();
            m_binder.addResultSet(strResultSet, result);
        }
        catch(DataException e)
        {
            // This runs only after the cached lookup failed. For a root-series browse the shared
            // RootSeriesList table is served instead. The original DataException is rethrown only
            // if reading the flag itself throws.
            try
            {
                String isRootSeries = m_binder.get("dIsRootSeriesBrowse");
                if(isRootSeries != null && StringUtils.convertToBool(isRootSeries, false))
                    m_binder.addResultSet(strResultSet, SharedObjects.getTable("RootSeriesList"));
            }
            catch(Exception ne)
            {
                throw e;
            }
        }
    }

    public void rmaGetChildSeries() throws ServiceException, DataException
    {
        String strResultSet = m_currentAction.getParamAt(0);
        boolean cache = true;
        // A second action parameter equal to noCache (any case) sends the result to the binder
        // instead of the service's cached objects. It is checked only when there are exactly two
        // parameters.
        if(m_currentAction.getNumParams() == 2)
        {
            String secondParam = m_currentAction.getParamAt(1);
            if(secondParam.equalsIgnoreCase("noCache"))
                cache = false;
        }
        String seriesID = m_binder.get("dSeriesID");
        int pluginReturnCurrentResultSet = PluginFilters.filter("getChildSeries", m_workspace, m_binder, m_service);
        // A nonzero filter result means a plugin has already placed the result set in the binder
        // under this name. It is moved to the cached objects and no query runs.
        if(pluginReturnCurrentResultSet != 0)
        {
            m_service.setCachedObject(strResultSet, m_binder.getResultSet(strResultSet));
            return;
        }
        String isRootSeries = null;
        try
        {
            isRootSeries = m_binder.get("dIsRootSeriesBrowse");
        }
        catch(Exception e) { }
        if(isRootSeries != null && StringUtils.convertToBool(isRootSeries, false))
        {
            DataResultSet drs = new DataResultSet();
            // Copies the shared table, so the cached object is a separate result set from
            // RootSeriesList.
            drs.copy(SharedObjects.getTable("RootSeriesList"));
            m_service.setCachedObject(strResultSet, drs);
            return;
        }
        DataResultSet result = new DataResultSet();
        if(!m_service.isConditionVarTrue("DoNotAddRmaSecurityToCachedResultSets"))
        {
            result = CacheHandler.getCachedQuery(seriesID, m_childSeriesQuery, m_workspace, m_binder, true);
            m_rmaSecurityHandler.rmaGetAccessPrivilegesOnChildEntriesEx(result, true, true, false);
        } else
        {
            result = CacheHandler.getCachedQuery(seriesID, m_childSeriesQuery, m_workspace, m_binder);
        }
        result.first();
        if(cache)
            m_service.setCachedObject(strResultSet, result);
        else
            m_binder.addResultSet(strResultSet, result);
    }

    public void rmaGetSeriesCategoryChildren() throws ServiceException, DataException
    {
        String strResultSet = m_currentAction.getParamAt(0);
        boolean cache = true;
        if(m_currentAction.getNumParams() == 2)
        {
            String secondParam = m_currentAction.getParamAt(1);
            if(secondParam.equalsIgnoreCase("noCache"))
                cache = false;
        }
        int pluginReturnCurrentResultSet = PluginFilters.filter("getSeriesCategoryChildren", m_workspace, m_binder, m_service);
        if(pluginReturnCurrentResultSet != 0)
        {
            m_service.setCachedObject(strResultSet, m_binder.getResultSet(strResultSet));
            return;
        }
        String isRootSeries = null;
        try
        {
            isRootSeries = m_binder.get("dIsRootSeriesBrowse");
        }
        catch(Exception e) { }
        if(isRootSeries != null && StringUtils.convertToBool(isRootSeries, false))
        {
            // On a root-series browse there are no categories, so an empty set is cached under the
            // name.
            m_service.setCachedObject(strResultSet, new DataResultSet());
            return;
        }
        String seriesID = m_binder.get("dSeriesID");
        DataResultSet result = new DataResultSet();
        if(!m_service.isConditionVarTrue("DoNotAddRmaSecurityToCachedResultSets"))
        {
            result = CacheHandler.getCachedQuery(seriesID, m_seriesCategoriesQuery, m_workspace, m_binder, true);
            m_rmaSecurityHandler.rmaGetAccessPrivilegesOnChildEntriesEx(result, true, true, false);
        } else
        {
            result = CacheHandler.getCachedQuery(seriesID, m_seriesCategoriesQuery, m_workspace, m_binder);
        }
        result.first();
        if(cache)
            m_service.setCachedObject(strResultSet, result);
        else
            m_binder.addResultSet(strResultSet, result);
    }

    public void rmaGetSeriesFolderChildren() throws ServiceException, DataException
    {
        String strResultSet = m_currentAction.getParamAt(0);
        int pluginReturnCurrentResultSet = PluginFilters.filter("getSeriesFolderChildren", m_workspace, m_binder, m_service);
        if(pluginReturnCurrentResultSet != 0)
        {
            m_service.setCachedObject(strResultSet, m_binder.getResultSet(strResultSet));
            return;
        }
        String isRootSeries = null;
        try
        {
            isRootSeries = m_binder.get("dIsRootSeriesBrowse");
        }
        catch(Exception e) { }
        if(isRootSeries != null && StringUtils.convertToBool(isRootSeries, false))
        {
            m_service.setCachedObject(strResultSet, new DataResultSet());
            return;
        }
        String seriesID = m_binder.get("dSeriesID");
        DataResultSet result = new DataResultSet();
        if(!m_service.isConditionVarTrue("DoNotAddRmaSecurityToCachedResultSets"))
        {
            result = CacheHandler.getCachedQuery(seriesID, m_seriesFoldersQuery, m_workspace, m_binder, true);
            m_rmaSecurityHandler.rmaGetAccessPrivilegesOnChildEntriesEx(result, true, true, false);
        } else
        {
            result = CacheHandler.getCachedQuery(seriesID, m_seriesFoldersQuery, m_workspace, m_binder);
        }
        result.first();
        m_service.setCachedObject(strResultSet, result);
    }

    public void rmaClearCacheInfoAfterSearchAndTag(MutableResultSet mrset, String metaSet)
        throws ServiceException, DataException
    {
        // Does nothing for a null or empty row set, or when metaSet is neither RecordsFolders nor
        // RetentionCategories (case-insensitive).
        if(mrset == null || mrset.isEmpty() || metaSet == null || metaSet.length() < 0 || !metaSet.equalsIgnoreCase("RecordsFolders") && !metaSet.equalsIgnoreCase("RetentionCategories"))
            return;
        Properties oldLocalData = m_binder.getLocalData();
        for(mrset.first(); mrset.isRowPresent(); mrset.next())
        {
            if(metaSet.equalsIgnoreCase("RecordsFolders"))
            {
                String folderID = ResultSetUtils.getValue(mrset, "dFolderID");
                rmaClearFolderCacheInfoEx(folderID);
                continue;
            }
            if(metaSet.equalsIgnoreCase("RetentionCategories"))
            {
                String dCategoryID = ResultSetUtils.getValue(mrset, "dCategoryID");
                m_binder.putLocal("dCategoryID", dCategoryID);
                rmaClearCategoryCacheInfo();
            }
        }

        // dCategoryID is written for every category row, and rmaClearFolderCacheInfoEx also writes
        // it. The local data captured before the loop is put back so the request ends with its
        // original locals.
        m_binder.setLocalData(oldLocalData);
    }

    public void rmaClearFolderCacheInfo()
        throws ServiceException, DataException
    {
        String folderID = m_binder.getActiveAllowMissing("dFolderID");
        rmaClearFolderCacheInfoEx(folderID);
    }

    public void rmaClearFolderCacheInfoEx(String folderID)
        throws ServiceException, DataException
    {
        // Only null is rejected. An empty ID still goes on to the cache removal calls.
        if(folderID == null)
        {
            String msg = LocaleUtils.encodeMessage("csRmaFolderIdNotSpecified", null);
            throw new ServiceException(msg);
        }
        // The cached metadata is read before the entry is removed, so the folder's previous
        // parent, category and series are still known and their child lists can be dropped too.
        DataResultSet oldResultSet = CacheHandler.getCachedQuery(folderID, m_folderMetaQuery, m_workspace, m_binder);
        rmaRemoveCachedQueryEntryEx(folderID, m_folderMetaQuery);
        rmaRemoveCachedQueryEntryEx(folderID, m_folderChildrenQuery);
        String parentID = null;
        String categoryID = null;
        String seriesID = null;
        try
        {
            if(oldResultSet != null && !oldResultSet.isEmpty())
            {
                oldResultSet.first();
                parentID = ResultSetUtils.getValue(oldResultSet, "dParentID");
                categoryID = ResultSetUtils.getValue(oldResultSet, "dCategoryID");
                seriesID = ResultSetUtils.getValue(oldResultSet, "dSeriesID");
                if(parentID != null && parentID.length() > 0)
                    rmaRemoveCachedQueryEntryEx(parentID, m_folderChildrenQuery);
                if(categoryID != null && categoryID.length() > 0)
                {
                    rmaRemoveCachedQueryEntryEx(categoryID, m_catChildrenQuery);
                    rmaRemoveCachedQueryEntryEx(categoryID, m_catFoldersOptions);
                }
                if(seriesID != null && seriesID.length() > 0)
                    rmaRemoveCachedQueryEntryEx(seriesID, m_seriesFoldersQuery);
            }
        }
        catch(Exception e) { }
        // The request's dParentID and dCategoryID may name a different parent or category than the
        // cached row. Their lists are cleared as well, so both the old and the new location are
        // refreshed.
        String localParentID = m_binder.getLocal("dParentID");
        String localCategoryID = m_binder.getLocal("dCategoryID");
        if(localParentID != null && localParentID.length() > 0)
            rmaRemoveCachedQueryEntryEx(localParentID, m_folderChildrenQuery);
        if(localCategoryID != null && localCategoryID.length() > 0)
        {
            rmaRemoveCachedQueryEntryEx(localCategoryID, m_catChildrenQuery);
            rmaRemoveCachedQueryEntryEx(localCategoryID, m_catFoldersOptions);
        }
        // Hands the category read from the folder's cached metadata on to later actions through
        // dCategoryID, replacing the request's own value. The local is left alone when no cached
        // row gave one.
        if(categoryID != null)
            m_binder.putLocal("dCategoryID", categoryID);
    }

    public void rmaClearProFolderCacheInfo()
        throws ServiceException, DataException
    {
        String folderID = m_binder.getActiveAllowMissing("dProFolderID");
        rmaClearProFolderCacheInfoEx(folderID);
    }

    public void rmaClearProFolderCacheInfoEx(String folderID)
        throws ServiceException, DataException
    {
        if(folderID == null)
        {
            String msg = LocaleUtils.encodeMessage("csRmaFolderIdNotSpecified", null);
            throw new ServiceException(msg);
        }
        DataResultSet oldResultSet = CacheHandler.getCachedQuery(folderID, m_proFolderMetaQuery, m_workspace, m_binder);
        rmaRemoveCachedQueryEntryEx(folderID, m_proFolderMetaQuery);
        rmaRemoveCachedQueryEntryEx(folderID, m_proFolderChildrenQuery);
        String parentID = null;
        try
        {
            if(oldResultSet != null && !oldResultSet.isEmpty())
            {
                oldResultSet.first();
                parentID = ResultSetUtils.getValue(oldResultSet, "dParentID");
                if(parentID != null && parentID.length() > 0)
                    rmaRemoveCachedQueryEntryEx(parentID, m_proFolderChildrenQuery);
                String isRootFolder = ResultSetUtils.getValue(oldResultSet, "dIsRootFolder");
                if(isRootFolder != null && StringUtils.convertToBool(isRootFolder, false))
                {
                    // A change to a root folder invalidates every cached QrootProFolders set, not
                    // a single key. The shared root list is then rebuilt for the root-browse
                    // branches.
                    rmaRemoveAllCachedQueriesEx(m_rootProFoldersQuery);
                    NorraNoTables.loadRootSeriesList(m_service.getWorkspace());
                }
            }
        }
        catch(Exception e) { }
        parentID = m_binder.getLocal("dParentID");
        if(parentID != null && parentID.length() > 0)
            rmaRemoveCachedQueryEntryEx(parentID, m_proFolderChildrenQuery);
        String isRootFolder = m_binder.getLocal("dIsRootFolder");
        if(isRootFolder != null && StringUtils.convertToBool(isRootFolder, false))
        {
            rmaRemoveAllCachedQueriesEx(m_rootProFoldersQuery);
            NorraNoTables.loadRootSeriesList(m_service.getWorkspace());
        }
    }

    public void rmaClearCategoryCacheInfo()
        throws ServiceException, DataException
    {
        String categoryID = m_binder.getActiveAllowMissing("dCategoryID");
        // A missing or empty dCategoryID clears nothing and raises no error, unlike the folder and
        // series variants.
        if(categoryID != null && categoryID.length() > 0)
        {
            DataResultSet oldResultSet = CacheHandler.getCachedQuery(categoryID, m_catMetaQuery, m_workspace, m_binder);
            rmaRemoveCachedQueryEntryEx(categoryID, m_catMetaQuery);
            rmaRemoveCachedQueryEntryEx(categoryID, m_catFoldersOptions);
            rmaRemoveCachedQueryEntryEx(categoryID, m_catChildrenQuery);
            rmaRemoveCachedQueryEntryEx(categoryID, m_catFoldersDispositions);
            String seriesID = null;
            try
            {
                if(oldResultSet != null && !oldResultSet.isEmpty())
                {
                    oldResultSet.first();
                    seriesID = ResultSetUtils.getValue(oldResultSet, "dSeriesID");
                    if(seriesID != null && seriesID.length() > 0)
                        rmaRemoveCachedQueryEntryEx(seriesID, m_seriesCategoriesQuery);
                }
            }
            catch(Exception e) { }
            seriesID = m_binder.getLocal("dSeriesID");
            if(seriesID != null && seriesID.length() > 0)
                rmaRemoveCachedQueryEntryEx(seriesID, m_seriesCategoriesQuery);
        }
    }

    public void rmaClearPeriodCacheInfo()
        throws ServiceException, DataException
    {
        String dPeriodUnits = m_binder.getActiveAllowMissing("dPeriodUnits");
        if(dPeriodUnits == null)
        {
            String msg = LocaleUtils.encodeMessage("csRmaPeriodUnitsNotSpecified", null);
            throw new ServiceException(msg);
        }
        rmaRemoveCachedQueryEntryEx(dPeriodUnits, m_periodQuery);
    }

    public void rmaClearSeriesCacheInfo()
        throws ServiceException, DataException
    {
        String seriesID = m_binder.getActiveAllowMissing("dSeriesID");
        if(seriesID == null)
        {
            String msg = LocaleUtils.encodeMessage("csRmaSeriesIdNotSpecified", null);
            throw new ServiceException(msg);
        }
        DataResultSet oldResultSet = CacheHandler.getCachedQuery(seriesID, m_seriesQuery, m_workspace, m_binder);
        rmaRemoveCachedQueryEntryEx(seriesID, m_seriesQuery);
        rmaRemoveCachedQueryEntryEx(seriesID, m_childSeriesQuery);
        rmaRemoveCachedQueryEntryEx(seriesID, m_seriesCategoriesQuery);
        String parentSeriesID = null;
        String isRootSeries = null;
        try
        {
            if(oldResultSet != null && !oldResultSet.isEmpty())
            {
                oldResultSet.first();
                parentSeriesID = ResultSetUtils.getValue(oldResultSet, "dParentSeriesID");
                isRootSeries = ResultSetUtils.getValue(oldResultSet, "dIsRootSeries");
                if(parentSeriesID != null && parentSeriesID.length() > 0)
                    rmaRemoveCachedQueryEntryEx(parentSeriesID, m_childSeriesQuery);
                if(isRootSeries != null && StringUtils.convertToBool(isRootSeries, false))
                {
                    // Root series lists are cached under a query with no key column, so the whole
                    // query cache is emptied and RootSeriesList is reloaded.
                    rmaRemoveAllCachedQueriesEx(m_rootSeriesQuery);
                    NorraNoTables.loadRootSeriesList(m_service.getWorkspace());
                }
            }
        }
        catch(Exception e) { }
        parentSeriesID = m_binder.getLocal("dParentSeriesID");
        isRootSeries = m_binder.getLocal("dIsRootSeries");
        if(parentSeriesID != null && parentSeriesID.length() > 0)
            rmaRemoveCachedQueryEntryEx(parentSeriesID, m_childSeriesQuery);
        if(isRootSeries != null && StringUtils.convertToBool(isRootSeries, false))
        {
            rmaRemoveAllCachedQueriesEx(m_rootSeriesQuery);
            NorraNoTables.loadRootSeriesList(m_service.getWorkspace());
        }
    }

    public void rmaRemoveCachedQueryEntryEx(String key, String strQueryArray[])
        throws ServiceException, DataException
    {
        CacheHandler.removeCachedQueryEntry(key, strQueryArray, m_workspace, m_binder);
    }

    public static void rmaRemoveAllCachedQueriesEx(String strQueryArray[])
        throws ServiceException, DataException
    {
        // Only the query name at index 0 is used. The key column is ignored because every cached
        // set of that query is emptied.
        String strQuery = strQueryArray[0];
        CacheHandler.emptyCachedQueryResultSetsEx(strQuery);
    }

    public static void emptyFilePlanCache()
        throws ServiceException, DataException
    {
        // Empties the whole cache of every query named in m_queriesToDeleteCache.
        String queriesToDelete[] = m_queriesToDeleteCache;
        for(int i = 0; i < queriesToDelete.length; i++)
        {
            String strQuery = queriesToDelete[i];
            CacheHandler.emptyCachedQueryResultSetsEx(strQuery);
        }

    }

    public void rmaGetSearchListingPath() throws ServiceException, DataException
    {
        String strResultSet = m_currentAction.getParamAt(0);
        // The binder keys named by listingPathID and listingPathIDName hold the ID and the ID
        // type, e.g. listingPathIDName=dFolderID and listingPathID=42.
        String id = m_binder.getLocal(m_searchListingPathID);
        String idType = m_binder.getLocal(m_searchListingPathIDName);
        if(id != null && id.length() != 0 && idType != null && idType.length() != 0)
        {
            // The ID is also set under its own type name, e.g. dFolderID=42. Types other than the
            // three below set this local but add no result set.
            m_binder.putLocal(idType, id);
            DataResultSet drset = null;
            if(idType.equalsIgnoreCase("dFolderID"))
                drset = rmaGetPathEx(id, "folder", m_workspace, m_binder);
            if(idType.equalsIgnoreCase("dCategoryID"))
                drset = rmaGetPathEx(id, "category", m_workspace, m_binder);
            if(idType.equalsIgnoreCase("dSeriesID"))
                drset = rmaGetPathEx(id, "series", m_workspace, m_binder);
            if(drset != null && !drset.isEmpty())
            {
                drset.first();
                m_binder.addResultSet(strResultSet, drset);
            }
        }
    }

    public void rmaGetSeriesPath() throws ServiceException, DataException
    {
        String strResultSet = m_currentAction.getParamAt(0);
        String isRootSeries = null;
        try
        {
            isRootSeries = m_binder.get("dIsRootSeriesBrowse");
        }
        catch(Exception e) { }
        // A root-series browse has no path, so no result set is added.
        if(isRootSeries != null && StringUtils.convertToBool(isRootSeries, false))
            return;
        String seriesID = m_binder.getActiveAllowMissing("dSeriesID");
        String parentSeriesID = m_binder.getActiveAllowMissing("dParentSeriesID");
        DataResultSet drset = null;
        if(seriesID != null && seriesID.length() > 0)
            drset = rmaGetPathEx(seriesID, "series", m_workspace, m_binder);
        // Falls back to the parent series when the series ID is absent or gives no path.
        if((drset == null || drset.isEmpty()) && parentSeriesID != null && parentSeriesID.length() > 0)
            drset = rmaGetPathEx(parentSeriesID, "series", m_workspace, m_binder);
        if(drset != null && !drset.isEmpty())
        {
            drset.first();
            m_binder.addResultSet(strResultSet, drset);
        }
    }

    public void rmaGetCategoryPath() throws ServiceException, DataException
    {
        String strResultSet = m_currentAction.getParamAt(0);
        String categoryID = m_binder.getActiveAllowMissing("dCategoryID");
        String seriesID = m_binder.getActiveAllowMissing("dSeriesID");
        DataResultSet drset = null;
        if(categoryID != null && categoryID.length() > 0)
            drset = rmaGetPathEx(categoryID, "category", m_workspace, m_binder);
        // Falls back to the series path when the category ID is absent or gives no path.
        if((drset == null || drset.isEmpty()) && seriesID != null && seriesID.length() > 0)
            drset = rmaGetPathEx(seriesID, "series", m_workspace, m_binder);
        if(drset != null && !drset.isEmpty())
        {
            drset.first();
            m_binder.addResultSet(strResultSet, drset);
        }
    }

    /**
     * Service call handler used to return the disposition folders that
     * are assigned to a retention schedule as a local list.
     * <pre>
     * <b>Parameters:</b>
     * <ul>
     * <li> None </li>
     * </ul>
     * <pre>
     */
    public void getDispositionsAsString()
    {
        // Copies each dDispositionID in CAT_DISPOSITIONS into numbered locals, plus a count.
        // Example: three rows give dDispositionID1, dDispositionID2, dDispositionID3 and
        // dDispositionCount=3.
        int count = 0;
        ResultSet rset = m_binder.getResultSet("CAT_DISPOSITIONS");
        // With no set, or no current row, nothing is written, not even dDispositionCount.
        if (rset == null || !rset.isRowPresent())
        {
            return;
        }

        // Rewinds so every row is counted, whatever row was current.
        rset.first();

        String tempDispositionID = null;
        while (rset.isRowPresent())
        {
            tempDispositionID = rset.getStringValueByName("dDispositionID");                            
            // Pre-increment makes the numbering start at 1, so the last suffix equals the final
            // count.
            m_binder.putLocal("dDispositionID" + ++count, tempDispositionID);
            rset.next();
        }
        m_binder.putLocal("dDispositionCount", String.valueOf(count));

    }


    /**
     * 
     * Service call handler that allow users to set a field on any binder 
     * from a specified resultSet.
     *
     * <pre>
     * <b>Parameters: </b>
     * <ul>
     * <li> param 0: The result set name. </li>
     * <li> param 1: The field to retrieve.  The retrieved value is set
     *               and written out in the local data of the binder. </li>
     * </ul>
     * <pre>
     */
    public void setFieldFromResultSet() throws DataException
    {
        //input param
        String strResultSet = m_currentAction.getParamAt(0);
        //input param
        String strFieldName = m_currentAction.getParamAt(1);

        // Reads only the current row of the named set and stores it in local data under the same
        // field name. With no set or no current row, local data is left unchanged.
        ResultSet rset = m_binder.getResultSet(strResultSet);
        if (rset == null || !rset.isRowPresent())
        {
            return;
        }
 
        String fieldValue = ResultSetUtils.getValue(rset,strFieldName);

        m_binder.putLocal(strFieldName, fieldValue);
    }


    /**
     * Service call handler that retrieves the file plan path of the folder/category  
     * specified in the binder.
     *
     * <pre>
     * <b>Parameters: </b>
     * <ul>
     * <li> param 0: The path result set name. </li>
     * </ul>
     * <pre>
     */
    public void rmaGetFolderPath() throws ServiceException, DataException
    {
        // The path comes from the first of dFolderID, dParentID and dCategoryID that yields a
        // non-empty path. A later ID is tried only when the earlier one is empty or gave no rows.
        DataResultSet drset = null;
        //input param
        String strResultSet = m_currentAction.getParamAt(0);

        //check the dFolderID first
        String folderID = m_binder.getActiveAllowMissing("dFolderID");
        String parentID = m_binder.getActiveAllowMissing("dParentID");
        String categoryID = m_binder.getActiveAllowMissing("dCategoryID");
        if (folderID != null && folderID.length() > 0)
        {
            drset = rmaGetPathEx(folderID, "folder", m_workspace, m_binder);
        }
        // dParentID is walked as a folder ID, not as a category.
        if ((drset == null || drset.isEmpty()) && parentID != null && parentID.length() > 0)
        {
            drset = rmaGetPathEx(parentID, "folder", m_workspace, m_binder);
        }
        if ((drset == null || drset.isEmpty()) && categoryID != null && categoryID.length() > 0)
        {
          
            drset = rmaGetPathEx(categoryID, "category", m_workspace, m_binder);
        }
        // When every candidate fails, no result set is added under the requested name. Otherwise
        // the cursor is put on the first row for readers of the set.
        if (drset != null && !drset.isEmpty())
        {
            drset.first();
            m_binder.addResultSet(strResultSet, drset);
        }

    }


    /**
     * Service call handler that retrieves file plan path for a virtual folder. 
     * Checks the dProFolderID first and then dParentID for the folder information. 
     * 
     * <pre>
     * <b>Parameters: </b>
     * <ul>
     * <li> param 0: The path result set name. </li>
     * </ul>
     * <pre>
     */
    public void rmaGetProFolderPath() throws ServiceException, DataException
    {
        // Same fallback as rmaGetFolderPath, using dProFolderID and then dParentID, both walked as
        // profolders.
        DataResultSet drset = null;
        //input param
        String strResultSet = m_currentAction.getParamAt(0);

        //check the dProFolderID first
        String folderID = m_binder.getActiveAllowMissing("dProFolderID");
        String parentID = m_binder.getActiveAllowMissing("dParentID");
        if (folderID != null && folderID.length() > 0)
        {
            drset = rmaGetPathEx(folderID, "profolder", m_workspace, m_binder);
        }
        if ((drset == null || drset.isEmpty()) && parentID != null && parentID.length() > 0)
        {
            drset = rmaGetPathEx(parentID, "profolder", m_workspace, m_binder);
        }
        // No result set is added when both lookups give no rows.
        if (drset != null && !drset.isEmpty())
        {
            drset.first();
            m_binder.addResultSet(strResultSet, drset);
        }
    }


    /**
     * Service call handler that cacheGets the inherited vital information of 
     * the given binder.  This only occurs when the record is NOT declared 
     * vital.
     *
     * <pre>
     * <b>Parameters: </b>
     * <ul>
     * <li> param 0: The binder source result set. </li>
     * <li> param 1: The inherited vital info result set. </li>
     * <li> param 2: The inherited vital path result set. </li>
     * </ul>
     * <pre>
     */
    public void rmaConditionalGetInheritedVitalInformation() 
                          throws DataException, ServiceException
    {
        //input param, input binder
        String strSourceResultSet = m_currentAction.getParamAt(0);
        //outparam, inherited vital info
        String strInfoResultSet = m_currentAction.getParamAt(1);
        //optional outparam, path
        String strPathResultSet = m_currentAction.getParamAt(2);

        ResultSet sourceResultSet = m_binder.getResultSet(strSourceResultSet);    
        if (sourceResultSet == null || !sourceResultSet.isRowPresent())
        {
            return; //nothing to store vital info from
        }
        //try to retrieve dIsVital from the source result set first, then xIsVital
        String strIsVital = ResultSetUtils.getValue(sourceResultSet, "dIsVital");
        // dIsVital takes precedence. xIsVital is read only when dIsVital is absent.
        if (strIsVital == null)
        {
            strIsVital = ResultSetUtils.getValue(sourceResultSet, "xIsVital");
        }

        // Runs the lookup only for a value that reads as false. The default of true means an
        // unreadable value counts as vital and skips it. When neither field exists, nothing is
        // written.
        if (strIsVital != null && !StringUtils.convertToBool(strIsVital, true))
        {
            rmaGetInheritedVitalInformation(strInfoResultSet, strPathResultSet);
        }
    }


    /**
     * Service call handler that cacheGets the inherited vital information of 
     * the current binder and tries to pull the inherited vital information 
     * from the cache if possible.
     *
     * <pre>
     * <b>Parameters: </b>
     * <ul>
     * <li> param 0: The inherited vital info result set. </li>
     * <li> param 1: The inherited vital path result set. </li>
     * </ul>
     * <pre>
     */
    public void rmaGetInheritedVitalInformation() 
                                        throws DataException, ServiceException
    {
        //outparam, inherited vital info
        String strInfoResultSet = m_currentAction.getParamAt(0);
        //optional outparam, path
        String strPathResultSet = m_currentAction.getParamAt(1);

        rmaGetInheritedVitalInformation(strInfoResultSet, strPathResultSet);
    }


    /**
     * Service call handler that cacheGets the inherited vital information of 
     * the current binder and tries to pull the inherited vital information 
     * from the cache if possible.
     *
     * @param strInfoResultSet The inherited vital info result set.
     * @param strPathResultSet The inherited vital path result set.
     */
    public void rmaGetInheritedVitalInformation(
                 String strInfoResultSet, String strPathResultSet)
                          throws DataException, ServiceException
    {
        //if there is no expected OUT parameters then just return, no need to 
        //proceed any further.
        if ((strInfoResultSet == null || strInfoResultSet.length() <= 0) &&
            (strPathResultSet == null || strPathResultSet.length() <= 0))
        {
            // With neither output requested there is nothing to fill, so no queries run.
            return; 
        }

        String categoryID, folderID;

        categoryID = m_binder.getAllowMissing("dCategoryID");
        folderID = m_binder.getAllowMissing("dFolderID");
        DataResultSet drset = null;

        boolean isVital;
        // Each pass checks the category before the folder. This lets a folder's own category win
        // over its parent folder. The loop leaves without writing anything when no folder ID is
        // left or a folder has no row.
        while (true) //loop will break when there is nothing left to search or we find
                     //inherited vital info
        {
           if (categoryID != null && categoryID.length() > 0)
           {
               // A category found at any level is taken as the vital source without checking its
               // dIsVital.
               if (strInfoResultSet != null && strInfoResultSet.length() > 0)
               {
                   drset = CacheHandler.getCachedQuery(categoryID, 
                                                m_catMetaQuery, m_workspace, 
                                                m_binder);
                   m_binder.addResultSet(strInfoResultSet, drset);
               }
               if (strPathResultSet != null && strPathResultSet.length() > 0)
               {
                   drset = NorraNoHandler.rmaGetPathEx(categoryID, 
                                                                 "category",
                                                          m_workspace, m_binder);
                   m_binder.addResultSet(strPathResultSet, drset);
               }
               //found inherited vital info ***RETURN HERE***
               return; 
           }
           //else fall through and check the folder

           if (folderID == null || folderID.length() <= 0)
           {
               break;   //no more to search
           }
           
           drset = CacheHandler.getCachedQuery(folderID, 
                                        m_folderMetaQuery, m_workspace, 
                                        m_binder);
           //check we have a folder, if not then break
           if (drset == null || !drset.isRowPresent())
           {
                break;
           }

           //if this folder has isVital = 1 then we found inherited vital info
           isVital = StringUtils.convertToBool(
                             ResultSetUtils.getValue(drset, "dIsVital"), false);
           // A missing or unreadable dIsVital defaults to false, so such a folder is passed over
           // and the climb continues.
           if (isVital)
           {
               if (strInfoResultSet != null && strInfoResultSet.length() > 0)
               {
                   //add this result set, its done 
                   m_binder.addResultSet(strInfoResultSet, drset);
               }
               if (strPathResultSet != null && strPathResultSet.length() > 0)
               {
                  drset = NorraNoHandler.rmaGetPathEx(folderID, 
                                                                "folder",
                                                         m_workspace, m_binder);
                   m_binder.addResultSet(strPathResultSet, drset);

               }
               //found inherited vital info ***RETURN HERE***
               return; //we found about all we need so return.
           }

           //did not find inherited vital information we need to go up 
           //another level
           categoryID = ResultSetUtils.getValue(drset,
                                                       "dCategoryID");
           folderID = ResultSetUtils.getValue(drset,
                                                       "dParentID");

        }
    }


    /**
     * Service call handler that returns the freeze reasons for one or more items that are frozen.
     *
     * <pre>
     * <b>Parameters: </b>
     * <ul>
     * <li> param 0: The object type: "folder" or "record". </li>
     * <li> param 1: One of the following:
     *                  - The freeze detail result set is returned and contains all freeze
     *                    reasons for the specified item.
     *                  - The combined result set is returned and contains all freeze reasons
     *                    for the specified item, with additional information about where the 
     *                    freeze originated.
     *               The final format of the resultset depends on whether this parameter is
     *               the only parameter or if there are multiple parameters.
     *            </li>
     * <li> param 2: (Optional) If this parameter exists, then this is the name of the 
     *               result set that will return the freeze derived reason. That is, the 
     *               freeze reason that the frozen item might be included as a result
     *               of being in a frozen folder. 
     * </ul>
     * <pre>
     */
    public void getObjectFolderFreezeReasons() throws ServiceException, DataException
    {
        //REQUIRED input param, folder, or record
        String dObjectType = m_currentAction.getParamAt(0);
        String freezeDetailResultSetName = "";
        String freezeDerivedResultSetName = "";
        String combinedResultSetName = "";

        boolean useCombinedResultSet = false;
        String query;

        String dID, dDocName, dFolderID, parentFolderInListString, selectSQL;

        // Exactly two params select the combined output. Any other count reads params 1 and 2 as
        // the detail and derived set names.
        int size = m_currentAction.getNumParams();
        
        if (size == 2)
        {
            //a single result set name means detail and derived reasons are combined
            useCombinedResultSet = true;
            combinedResultSetName = m_currentAction.getParamAt(1);   
        }
        else
        { 
            freezeDetailResultSetName = m_currentAction.getParamAt(1);
            freezeDerivedResultSetName = m_currentAction.getParamAt(2);
        }

        dID = m_binder.getLocal("dID");
        dDocName = m_binder.getLocal("dDocName");
        dFolderID = m_binder.getLocal("dFolderID");
        String extSourceName = m_binder.getLocal("dSource");

        Vector folderList = new Vector(); //List of folders for the record or folder
        Vector parentFolderList = new Vector(); //List of folders & parents for the record or folder
        
        DataResultSet freezeDetailResultSet = new DataResultSet(); 
        DataResultSet freezeDerivedResultSet = new DataResultSet(); 
        ResultSet temp;
        
        Workspace ws = m_service.getWorkspace();
        DataBinder db = new DataBinder();
            
        // Get all freeze reasons detail that apply directly to the item
        if (dObjectType.equals("record"))
        {
            db.putLocal("dObjectType", dObjectType);
            db.putLocal("dObjectID", dDocName);
            db.putLocal("dID", dID);

            String query1;

            // A record with a dSource gets its reasons by dID. One without gets the
            // internal-document query.
            if(extSourceName != null && extSourceName.length() > 0)
            {
                query1 = "QAllDocumentFreezeReasonsBydID";
            }
            else
            {
                query1 = "QAllInternalDocumentFreezeReasons";
            }
            
            ResultSet temp1 = ws.createResultSet(query1, db);
             
            freezeDetailResultSet.copy(temp1);
            freezeDetailResultSet.first();

            // The column index is looked up once so each row's dFreezeLocation can be rewritten in
            // place.
            FieldInfo finfo = new FieldInfo();
            freezeDetailResultSet.getFieldInfo("dFreezeLocation", finfo);
            int freezeLocationIndex = finfo.m_index;
            freezeDetailResultSet.first();
            while(freezeDetailResultSet.isRowPresent())
            {
                String dSource = ResultSetUtils.getValue(freezeDetailResultSet, "dSource");
                // Rows with a dSource get a blank location. Other rows get a prefix, e.g. "A"
                // becomes "Revision Label: A".
                if(dSource != null && dSource.length() != 0)
                    freezeDetailResultSet.setCurrentValue(freezeLocationIndex , "");
                else
                {
                    String freezeLocation = freezeDetailResultSet.getStringValue(freezeLocationIndex);
                    freezeDetailResultSet.setCurrentValue(freezeLocationIndex , "Revision Label: "+freezeLocation);
                }
                freezeDetailResultSet.next();
            }
        }
        else
        {
            db.putLocal("dObjectType", dObjectType);
            db.putLocal("dObjectID", dFolderID);
            // Folders have no dID, so "0" fills the parameter that the query expects.
            db.putLocal("dID", "0"); //no dID in folders
            query = "QobjectFreezeReasons";
            temp = ws.createResultSet(query, db);
            freezeDetailResultSet.copy(temp);
            freezeDetailResultSet.first();
        }

        //Get list of folders for the folder or item.  Get parent folders for each of these
        if (dObjectType.equals("record"))
        {   
            // db still holds dObjectType, dObjectID and dID from the detail step, and this query
            // reuses them.
            query = "QFoldersForRecordInRecordsFoldersMap";
            temp = ws.createResultSet(query, db);
            DataResultSet folderResultSet = new DataResultSet(); 
            folderResultSet.copy(temp);
            folderResultSet.first();
            folderResultSet.first();
            
            while(folderResultSet.isRowPresent())
            {
                String folderID = ResultSetUtils.getValue(folderResultSet, "dFolderID");
                folderList.add(folderID);
                // The record's own folders also go into parentFolderList, so their freeze reasons
                // count as derived for the record.
                parentFolderList.add(folderID);
                folderResultSet.next();
            }
        }
        else
        {
            // For folders, only the parents are collected for the derived reasons
            folderList.add(dFolderID);
        }

        // For a folder, only its ancestors reach parentFolderList. Its own reasons appear in the
        // detail set alone.
        query = "Qfolder";
        String folderID, parentID;
        int numFolders, folderIndex; 
            
        numFolders = folderList.size();
        for (folderIndex=0; folderIndex<numFolders; folderIndex++)
        {
            folderID = (String) folderList.elementAt(folderIndex);
            // Climbs each starting folder until a folder has no row or an empty dParentID.
            while (true) 
            {
                //Get parent folders for the folder
                db.putLocal("dFolderID", folderID);
                temp = ws.createResultSet(query, db);
                DataResultSet folderItemResultSet = new DataResultSet(); 
                folderItemResultSet.copy(temp);
                folderItemResultSet.first();

                if (folderItemResultSet.isRowPresent())
                {
                    parentID = ResultSetUtils.getValue(folderItemResultSet, "dParentID");
                    if (parentID == null || parentID.length() == 0)
                    {
                        // The current folder has no parent, so break out to process
                        // the next folder in the folderID list
                        break;
                    }

                    // A parent already listed is not added again, but the climb still continues
                    // through it. Example: record folders F3 and F4 sharing parent F1 list F1
                    // once.
                    if (!parentFolderList.contains(parentID) && !folderList.contains(parentID))
                    {
                        // Add this parent foler to the list 
                        parentFolderList.add(parentID);
                    }
                    // Set folderID to the parent folder id. This will effectively repeat the process for
                    // finding parent folders for the parent folder.
                    folderID = parentID;
                }
                else
                {
                    // No parent folder id, so break out to process the next
                    // folder in the folderID list.
                    break;
                }
            }
        }

        //Get freeze reasons for the folder or any of its parent folders
        parentFolderInListString = RecordsProcessingUtils.createInListForStrings(parentFolderList, "''");

        //Get freeze reasons that are derived.  That is, they are associated with
        //a parent folder.  Get the name of the folder so that it can be displayed 
        //in a freeze reason detail report.
        selectSQL = "SELECT FreezeReasonsMap.*, Folders.dFolderName as dFreezeLocation " +
                        "FROM FreezeReasonsMap, Folders " +
                        "WHERE FreezeReasonsMap.dObjectType = 'folder' AND " +
                              "FreezeReasonsMap.dObjectID = Folders.dFolderID AND " +
                              "FreezeReasonsMap.dObjectID IN (" + parentFolderInListString + ") " +
                        "ORDER BY FreezeReasonsMap.dFreezeID, Folders.dFolderName"; 

        // Rows come ordered by freeze ID, then by folder name.
        temp = ws.createResultSetSQL(selectSQL);
        freezeDerivedResultSet.copy(temp);
        freezeDerivedResultSet.first(); //move to the first row

        if (!useCombinedResultSet)
        {
            //Get freeze detail info for the folder or record and derived freeze reasons
            // along with the name of the folder where the freeze detail is
            m_binder.addResultSet(freezeDetailResultSetName, freezeDetailResultSet);
            m_binder.addResultSet(freezeDerivedResultSetName, freezeDerivedResultSet);
        }
        else
        {
            // Combine the result sets into one with the name of the freeze location
            // for each freeze reason.
            DataResultSet combinedResultSet = new DataResultSet();
            // The combined set takes its columns from the derived set, which includes
            // dFreezeLocation as the folder name.
            combinedResultSet.copyFieldInfo(freezeDerivedResultSet);

            // Detail rows are merged before derived rows.
            combinedResultSet.merge(null, freezeDetailResultSet,false);
            combinedResultSet.merge(null, freezeDerivedResultSet,false);

            m_binder.addResultSet(combinedResultSetName, combinedResultSet);
        }

    }


    /**
     *   Query a result set of all freezeIDs for a folder and add them
     *   to a copy of the parent freezeIDs, a TreeSet so that duplicates do 
     *   not appear.
     *   @param dFolderID  the folder to query
     *   @param parentFreezeIDlist of freezeIDs for the record or folder's parent folders
     *   @return TreeSet of freezeIDs 
     *
    */
    private TreeSet getDerivedFreezeIDlist(String dFolderID, TreeSet parentFreezeIDlist) throws ServiceException, DataException 
    {
        TreeSet folderFreezeIDlist;
        String query;
        String freezeID;
        ResultSet temp;
        
        Workspace ws = m_service.getWorkspace();
        DataBinder db = new DataBinder();

        // Works on a clone so the caller's set is not changed. The result is the union of the
        // parent IDs and this folder's freeze IDs.
        folderFreezeIDlist = (TreeSet) parentFreezeIDlist.clone();

        query = "QfolderFreezeReasons";
        db.putLocal("dObjectID", dFolderID);
        temp = ws.createResultSet(query, db);

        DataResultSet folderFreezeResultSet = new DataResultSet(); 
        folderFreezeResultSet.copy(temp);
        folderFreezeResultSet.first();
 
        folderFreezeResultSet.first();
        // The TreeSet holds each freeze ID once, in string order.
        while(folderFreezeResultSet.isRowPresent())
        {
            freezeID = ResultSetUtils.getValue(folderFreezeResultSet, "dFreezeID");
            if (!folderFreezeIDlist.contains(freezeID))
            {
                folderFreezeIDlist.add(freezeID);
            }
            folderFreezeResultSet.next();
        } 

        return folderFreezeIDlist;
    }


    /**
     *   Query a result set of all parent freezeIDs for a folder. 
     *   Add the parent freezeIDs to a TreeSet so that duplicates do 
     *   not appear.
     *   @param folderID  the folder to query for freeze reasons
     *   @param parentID  the parent of the folderID
     *   @return TreeSet of freezeIDs 
     *
    */
    private TreeSet getParentFolderFreezeReasons(String folderID, String parentID) throws ServiceException, DataException 
    {
        ResultSet temp;
        TreeSet freezeList;
        String query, selectSQL, freezeID, folderInListString;
        
        Workspace ws = m_service.getWorkspace();
        DataBinder db = new DataBinder();
        
        query = "Qfolder";

        Vector parentFolderList = new Vector();
        // The folder itself is queried along with all its ancestors.
        parentFolderList.add(folderID);

        // Find the parent id of all the parent folders of the folder.
        // Add all these parent folder ids to the parentFolderList vector
        // which is then used to get freeze ids for all the folders. 
        while (parentID != null && parentID.length() > 0)
        {
            // A parent is added before its row is looked up, so a parent with no row is still
            // included, and the climb stops there.
            parentFolderList.add(parentID);
            db.putLocal("dFolderID", parentID);
            temp = ws.createResultSet(query, db);

            DataResultSet folderItemResultSet = new DataResultSet(); 
            folderItemResultSet.copy(temp);
            folderItemResultSet.first();
 
            if (folderItemResultSet.isRowPresent())
            {
                parentID = ResultSetUtils.getValue(folderItemResultSet, "dParentID");
            }
            else
            { 
               // Parent folder not found, so break out after adding this parent to list
               parentID = null;
            }
        }

        // Get distinct ids of all freeze ids of the parent folders of the original folder. 
        folderInListString = RecordsProcessingUtils.createInListForStrings(parentFolderList, "''");

        // DISTINCT returns each freeze ID once across all listed folders.
        selectSQL = "SELECT DISTINCT dFreezeID FROM FreezeReasonsMap " + 
                       "WHERE dObjectType = 'folder' AND dObjectID IN (" + 
                           folderInListString + ") ORDER BY dFreezeID";

        temp = ws.createResultSetSQL(selectSQL);
        DataResultSet folderFreezeResultSet = new DataResultSet(); 
        folderFreezeResultSet.copy(temp);
        folderFreezeResultSet.first();

        freezeList = new TreeSet();

        folderFreezeResultSet.first();
        while(folderFreezeResultSet.isRowPresent())
        {
            freezeID = ResultSetUtils.getValue(folderFreezeResultSet, "dFreezeID");
            // The TreeSet orders IDs as strings, e.g. "10" sorts before "9".
            freezeList.add(freezeID);
            folderFreezeResultSet.next();
        }
        
        return freezeList;
    }



    /**
     * PathFieldNames:  This String[] stores the names of each of the fields
     * needed for the file plan path queries.  This is used in generating the 
     * DataResultSet that stores the information 
     */
    static private String [] m_pathFieldNames = {"pathid", "pathtype", "pathname", 
                                                 "pathislocalized", "pathfileplantype"};

    /**
     * Regular expression matching an e-mail address.
     */
    static final String strEmailRegEx = "[a-zA-Z0-9._%-]+@[a-zA-Z0-9._%-]+\\.[a-zA-Z]{2,4}";

    /**
     * Walks upward from theID and returns the file plan path root-first, one row per level with
     * the columns in m_pathFieldNames. A folder climbs its parent folders, then its category, then
     * that category's series, then parent series; a profolder climbs only profolders. Example:
     * folder F2 (parent F1), F1 (no parent, category C1), C1 (series S2), S2 (parent S1) gives
     * rows S1, S2, C1, F1, F2. The result is never null; an empty ID or an unknown type gives a
     * set with no rows.
     */
    public static DataResultSet rmaGetPathEx(String theID, String type, 
                                             Workspace ws, DataBinder binder)
                              throws ServiceException, DataException
    {
        DataResultSet tempResultSet = null;
        DataResultSet pathResults = new DataResultSet(m_pathFieldNames);

        Vector resultHolder = new Vector();
        //variables that will be used in the loop
        String currentID = theID;
        // type must not be null, since it is lowercased before the loop checks it.
        String currentType = type.toLowerCase();
        String currentName = null; //returned from query
        String originalID = null;
        String currentLocalized = "";  //returned from query
        String currentFilePlanType = ""; //returned from query

        Vector currVector = null;
        
        //while !null
        while (true)
        {
            // The walk ends when a branch clears currentID or currentType to mark that there is no
            // higher level.
            if ( (currentID == null) || (currentID.length() == 0) ||
                 (currentType == null) || (currentType.length() == 0) )
            {
                break;
            }
            // Kept so a level naming itself as its own parent ends the walk. Only a direct self
            // reference is caught this way.
            originalID = currentID;
            // Elements must go in the order of m_pathFieldNames: id, type, name, localized flag,
            // file plan type.
            currVector = new Vector(3);
            currVector.addElement(currentID);
            currVector.addElement(currentType);
            //query on ID to get path alias, parent, category
            if (currentType.equalsIgnoreCase("series"))
            {
                //run series query
                try
                {
                     
                    tempResultSet = CacheHandler.getCachedQuery(currentID, 
                                                         m_seriesQuery, ws, binder);
                    currentName = ResultSetUtils.getValue(tempResultSet, 
                                                         "dSeriesName");
                    // For a series the localized column carries dIsRootSeries. Null becomes "" so
                    // the row holds no null.
                    currentLocalized = ResultSetUtils.getValue(tempResultSet,
                                                         "dIsRootSeries");
                    if (currentLocalized == null)
                    {
                        currentLocalized = "";
                    }
                }
                catch (Exception e)
                {
                    // on a missing series, return the path found so far
                    return pathResults;
                }

                currVector.addElement(currentName);
                currVector.addElement(currentLocalized);
                currVector.addElement(currentFilePlanType);
                
                resultHolder.addElement(currVector);

                //reset currentVars
                currentName = null;
                currentID = null;
                currentLocalized = "";
                currentFilePlanType = ""; 

                //set currentID to parentID, set currentType="SERIES"
                currentID = ResultSetUtils.getValue(tempResultSet, "dParentSeriesID");
                // An empty parent series, or one equal to this series, ends the walk.
                if ( (currentID == null) || (currentID.length() == 0) ||
                     originalID.equals(currentID))
                {
                    currentID = null;
                    currentType = null;
                } 
                else
                {
                    currentType = "series";
                }
            }
            else if (currentType.equalsIgnoreCase("category"))
            {
                //run category meta query
                try
                {
                    
                    // A category with no row still adds a row, named "NonExistentCategoryID:" plus
                    // the ID. If the query returns null, the walk ends after that row.
                    tempResultSet = CacheHandler.getCachedQuery(currentID, 
                                                          m_catMetaQuery, 
                                                               ws, binder); 
                    //a missing category is recorded with a placeholder name
                    if(tempResultSet != null && tempResultSet.isRowPresent())
                        currentName = ResultSetUtils.getValue(tempResultSet, 
                                                              "dCategoryName");
                    else
                        currentName = "NonExistentCategoryID:" + currentID;
                }
                catch (Exception e)
                {
                    // A failing category lookup aborts the whole path with a ServiceException. A
                    // failing series lookup instead returns early.
                    String msg = LocaleUtils.encodeMessage("csRmaNonExistentCategory", null, 
                                                         currentID);
                    throw new ServiceException(msg, e);
                }
                currVector.addElement(currentName);
                currVector.addElement(currentLocalized);
                currVector.addElement(currentFilePlanType);
                
                resultHolder.addElement(currVector);

                currentName = null;
                currentID = null;
                currentLocalized = "";
                currentFilePlanType = ""; 
                
                //set currentID to parentID, set currentType="SERIES"
                if(tempResultSet != null && !tempResultSet.isEmpty())
                {
                    // A category's parent level is its series, so the walk switches type to
                    // series.
                    currentID = ResultSetUtils.getValue(tempResultSet, "dSeriesID");
                }
                if ( (currentID == null) || (currentID.length() == 0) ||
                     originalID.equals(currentID))
                {
                    currentID = null;
                    currentType = null;
                } 
                else
                {
                    currentType = "series";
                }
            }
            else if (currentType.equalsIgnoreCase("folder"))
            {
                //run folder meta query
                try
                {
                    
                    tempResultSet = CacheHandler.getCachedQuery(currentID, 
                                                        m_folderMetaQuery, ws, binder); 
                    //a missing folder is recorded with a placeholder name
                    if (tempResultSet != null && tempResultSet.isRowPresent())
                    {
                        currentName = ResultSetUtils.getValue(tempResultSet, "dFolderName");
                        // Only folder rows carry a file plan type. Null becomes "".
                        currentFilePlanType = ResultSetUtils.getValue(tempResultSet,"dFilePlanType");
                        if (currentFilePlanType == null)
                        {
                            currentFilePlanType = "";
                        }
                    }
                    else
                    {
                        currentName = "NonExistentFolderID:" + currentID;
                    }
               }
               catch (Exception e)
               {
                  String msg = LocaleUtils.encodeMessage("csRmaNonExistentFolder", null, 
                                                            currentID);
                  throw new ServiceException(msg, e);
               }
               currVector.addElement(currentName);
               currVector.addElement(currentLocalized);
               currVector.addElement(currentFilePlanType);
               resultHolder.addElement(currVector);
               currentName = null;
               currentID = null;
               currentLocalized = "";
               currentFilePlanType = ""; 
               //set currentID to parentID, set currentType="FOLDER"
               if (tempResultSet != null && tempResultSet.isRowPresent())
                         currentID = ResultSetUtils.getValue(tempResultSet, "dParentID");
               // Without a usable parent folder, the walk moves to the folder's category. Failing
               // that, it moves to the folder's series. Example: a top folder with dCategoryID C1
               // continues as category C1. With both empty, the walk ends.
               if (currentID == null || currentID.length() == 0 ||
                        originalID.equals(currentID))
               {
                   // Do not throw an error here.  It is not necessarily an error
                   // to have a folder id with no category id. 
                    try
                    {
                        currentID = ResultSetUtils.getValue(tempResultSet,"dCategoryID");
                    }
                    catch (Exception exx)
                    {
                        System.out.println("Error in getPathEx:\n" +
                                            "\t theID=" + theID + "\t" +
                                            "type=" +type);
                        System.out.println("\tcurrentID=" + currentID + "\t" +
                                            "type=" + currentType);                
                    }
                    if (currentID == null || currentID.length() == 0)
                    {
                        try
                        {
                            currentID = ResultSetUtils.getValue(tempResultSet,"dSeriesID");
                        }
                        catch (Exception exx)
                        {
                            System.out.println("Error in getPathEx:\n" +
                                                "\t theID=" + theID + "\t" +
                                                "type=" +type);
                            System.out.println("\tcurrentID=" + currentID + "\t" +
                                                "type=" + currentType);
                        }
                        // Only the series fallback is compared with originalID.
                        if (currentID == null || currentID.length() == 0 || originalID.equals(currentID))
                        {
                            currentID = null;
                            currentType = null;
                        }
                        else
                        {
                            currentType = "series";
                        }
                    }
                    else
                    {
                        currentType = "category";
                    }
                }
                else                 
                {
                      currentType = "folder";
                }
            }
            else if (currentType.equalsIgnoreCase("profolder"))
            {
                //run pro folder meta query
                try
                { 
                    // For a profolder the localized column carries dIsRootFolder. It is read
                    // before checking for a row and defaults to "".
                    tempResultSet = CacheHandler.getCachedQuery(currentID, 
                                                            m_proFolderMetaQuery, 
                                                                 ws, binder); 
                    //a missing folder is recorded with a placeholder name
                    currentLocalized = ResultSetUtils.getValue(tempResultSet,
                                                                       "dIsRootFolder");
                    if (currentLocalized == null)
                    {
                        currentLocalized = "";
                    }
                 
                    if (tempResultSet != null && tempResultSet.isRowPresent()) 
                        currentName = ResultSetUtils.getValue(tempResultSet, 
                                                                      "dProFolderName");
                    else 
                        currentName = "NonExistentFolderID:" + currentID;
                }
                catch (Exception e)
                {
                   String msg = LocaleUtils.encodeMessage("csRmaNonExistentFolder", null, 
                                                               currentID);
                   throw new ServiceException(msg, e);
               }
               currVector.addElement(currentName);
               currVector.addElement(currentLocalized);
               resultHolder.addElement(currVector);
               currentName = null;
               currentID = null;
               currentLocalized = "";

               //set currentID to parentID, set currentType="PROFOLDER"
               if (tempResultSet != null && tempResultSet.isRowPresent())
                   currentID = ResultSetUtils.getValue(tempResultSet, "dParentID");
               // The profolder chain never moves on to a category or series. An empty or self
               // parent ends the walk.
               if ( (currentID == null) || (currentID.length() == 0) ||
                    originalID.equals(currentID))
               {
                   // Do not throw an error.  Having no parentID can be OK
                   currentID = null;
                   currentType = null;
               } 
               else 
               {
                     currentType = "profolder";
               }
            }
            else
            {
               break;
            }                        
        }

        // Rows are added only here, after the walk, reversing the leaf-first order of resultHolder
        // into root-first order. Any return from inside the loop therefore yields a set with no
        // rows.
        for (int jj=resultHolder.size()-1; jj>=0; jj--)
        {
            pathResults.addRow((Vector) resultHolder.elementAt(jj));
        }
        return pathResults;
    }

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

		// scrub out any previously managed user info, once, before any row saves its own.
		cleanupDispositionCredentialStoreInformation();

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

	public void initializeFreezeMap() throws ServiceException,
			DataException
	{
		// Initialize item map for Content (records associated to web content):
		Workspace ws = m_service.getWorkspace();

		DataBinder db = new DataBinder();

		int count = 0;
		int totalCount = 0;

		Report.trace("rma.freeze", "Starting initializing of Freeze Map for Content Items.", null);

		String selectFrozenDocs = "SELECT Revisions.dID, Revisions.dDocName, Revisions.dRevLabel, DocMeta.xFreezeID, DocMeta.xFreezeReason FROM DocMeta, Revisions WHERE DocMeta.dID=Revisions.dID AND DocMeta.xIsFrozen = '1'";

		ResultSet temp = ws.createResultSetSQL(selectFrozenDocs);

		StreamResultSetWriter srsWriter = new StreamResultSetWriter();
		srsWriter.writeHDAHeader();
		DataBinder propsDB = new DataBinder();
		propsDB.m_blDateFormat = LocaleResources.m_utcOdbcFormat;
		srsWriter.writeHDAProperties(propsDB);
		srsWriter.writeRSHeader("FrozenDocsResults", temp);
		srsWriter.writeRSRows(temp);
		srsWriter.writeRSEnd();
		String srsFilepath = srsWriter.getFilepath();
		srsWriter.close();
		StreamResultSet frozenDocsResultSet = new StreamResultSet();
		frozenDocsResultSet.initStandAlone(srsFilepath, "FrozenDocsResults", propsDB);

		String currentDateString = LocaleUtils.formatODBC(new Date());

		db.putLocal("dObjectType", "record");
		db.putLocal("xIsFrozen", "1");
		db.putLocal("dLastModifiedDate", currentDateString);

		for (frozenDocsResultSet.first(); frozenDocsResultSet.isRowPresent(); frozenDocsResultSet.next()) {
			String dID = ResultSetUtils.getValue(frozenDocsResultSet, "dID");
			String dDocName = ResultSetUtils.getValue(frozenDocsResultSet, "dDocName");
			String dRevLabel = ResultSetUtils.getValue(frozenDocsResultSet, "dRevLabel");
			String xFreezeIDs = ResultSetUtils.getValue(frozenDocsResultSet, "xFreezeID");
			String xFreezeReasons = ResultSetUtils.getValue(frozenDocsResultSet, "xFreezeReason");
			db.putLocal("dID", dID);
			db.putLocal("dObjectID", dDocName);
			db.putLocal("dRevLabel", dRevLabel);

			if (xFreezeIDs != null && xFreezeIDs.length()>0) {
				Vector freezeIDList = RecordsProcessingUtils.parseString(xFreezeIDs, "##", true);
				Vector freezeReasonList = RecordsProcessingUtils.parseString(xFreezeReasons, "##", true);
				if (freezeIDList.size() == freezeReasonList.size()) {
					for (int freezeIndex=0; freezeIndex<freezeIDList.size(); freezeIndex++) {
						String freezeID = (String)freezeIDList.elementAt(freezeIndex);
						String freezeReason = (String)freezeReasonList.elementAt(freezeIndex);
						// Some old data may contain empty freezeID's, ignore this data
						if (freezeID != null && freezeID.length()>0) {
							db.putLocal("dFreezeID", freezeID);
							db.putLocal("dFreezeReason", freezeReason);
							ws.addBatch("DfreezeReasonMap", db);
							ws.addBatch("IfreezeReasonMap", db);
							count++;
							totalCount++;
						}
						if (count >= 4) {
							ws.executeBatch();
							count = 0;
							Report.trace("rma.freeze", "Processed " + totalCount + " Content Items.", null);
						}
					}
				}
			}
			if (xFreezeIDs.indexOf("##") == -1) {
				// single freeze
				String newFreezeID = RecordsProcessingUtils.createParseStringForSingleItem(xFreezeIDs);
				String newFreezeReason = RecordsProcessingUtils.createParseStringForSingleItem(xFreezeReasons);
				db.putLocal("xFreezeID", newFreezeID);
				db.putLocal("xFreezeReason", newFreezeReason);
				db.putLocal("tableName", "DocMeta");
				ws.addBatch("UrecordFreeze", db);
			}
		}

		ws.executeBatch();
		Report.trace("rma.freeze", "Finished initializing of Freeze Map for Content Items. Processed " + totalCount + " Items.", null);
		count = 0;
		totalCount = 0;

		ws.releaseConnection();


		// Initialize item map for Folders:
		Report.trace("rma.freeze", "Starting initializing of Freeze Map for Folder Items.", null);

		db = new DataBinder();

		String selectFrozenFolders = "SELECT * FROM Folders WHERE dIsFrozen = 1";

		temp = ws.createResultSetSQL(selectFrozenFolders);

		srsWriter = new StreamResultSetWriter();
		srsWriter.writeHDAHeader();
		propsDB = new DataBinder();
		propsDB.m_blDateFormat = LocaleResources.m_utcOdbcFormat;
		srsWriter.writeHDAProperties(propsDB);
		srsWriter.writeRSHeader("FrozenFoldersResults", temp);
		srsWriter.writeRSRows(temp);
		srsWriter.writeRSEnd();
		srsFilepath = srsWriter.getFilepath();
		srsWriter.close();
		StreamResultSet frozenFoldersResultSet = new StreamResultSet();
		frozenFoldersResultSet.initStandAlone(srsFilepath, "FrozenFoldersResults", propsDB);

		db.putLocal("dObjectType", "folder");
		db.putLocal("dID", "0");
		db.putLocal("dRevLabel", "0");
		db.putLocal("dIsFrozen", "1");
		db.putLocal("dLastModifiedDate", currentDateString);

		for (frozenFoldersResultSet.first(); frozenFoldersResultSet.isRowPresent(); frozenFoldersResultSet.next()) {
			String dFolderID = ResultSetUtils.getValue(frozenFoldersResultSet, "dFolderID");
			String freezeIDs = ResultSetUtils.getValue(frozenFoldersResultSet, "dFreezeID");
			String freezeReasons = ResultSetUtils.getValue(frozenFoldersResultSet, "dFreezeReason");
			db.putLocal("dObjectID", dFolderID);

			if (freezeIDs != null && freezeIDs.length()>0) {
				Vector freezeIDList = RecordsProcessingUtils.parseString(freezeIDs, "##", true);
				Vector freezeReasonList = RecordsProcessingUtils.parseString(freezeReasons, "##", true);
				if (freezeIDList.size() == freezeReasonList.size()) {
					for (int freezeIndex=0; freezeIndex<freezeIDList.size(); freezeIndex++) {
						String freezeID = (String)freezeIDList.elementAt(freezeIndex);
						String freezeReason = (String)freezeReasonList.elementAt(freezeIndex);
						// Some old data may contain empty freezeID's, ignore this data
						if (freezeID != null && freezeID.length()>0) {
							db.putLocal("dFreezeID", freezeID);
							db.putLocal("dFreezeReason", freezeReason);
							ws.addBatch("DfreezeReasonMap", db);
							ws.addBatch("IfreezeReasonMap", db);
							count++;
							totalCount++;
						}
						if (count >= 200) {
							ws.executeBatch();
							count = 0;
							Report.trace("rma.freeze", "Processed " + totalCount + " Folder Items.", null);
						}
					}
				}
			}

			if (freezeIDs.indexOf("##") == -1) {
				// single freeze
				String newFreezeID = RecordsProcessingUtils.createParseStringForSingleItem(freezeIDs);
				String newFreezeReason = RecordsProcessingUtils.createParseStringForSingleItem(freezeReasons);
				db.putLocal("dFolderID", dFolderID);
				db.putLocal("xFreezeID", newFreezeID);
				db.putLocal("xFreezeReason", newFreezeReason);
				ws.addBatch("UfolderFreeze", db);
			}
		}

		ws.executeBatch();
		Report.trace("rma.freeze", "Finished initializing of Freeze Map for Folder Items. Processed " + totalCount + " Items.", null);
		count = 0;
		totalCount = 0;

		ws.releaseConnection();


		// Initialize item map for External Content:
		Report.trace("rma.freeze", "Starting initializing of Freeze Map for External Items.", null);

		db = new DataBinder();

		// Iterate external repositories, processing only the active ones
		DataResultSet externalSourceRS = SharedObjects.getTable("ExternalSource");
		for (externalSourceRS.first(); externalSourceRS.isRowPresent(); externalSourceRS.next()) {
			String sourceName = externalSourceRS.getStringValueByName("sourceName");
			String isActive = externalSourceRS.getStringValueByName("isActive");
			String tableName = externalSourceRS.getStringValueByName("tableName");
			if (isActive.equals("1")) {
				selectFrozenDocs = "SELECT " + tableName + ".dID, " + tableName + ".dDocName, xFreezeID, xFreezeReason FROM " + tableName + ", " + tableName + "RM WHERE " + tableName + ".dID=" + tableName + "RM.dID AND " + tableName + "RM.xIsFrozen = '1'";

				temp = ws.createResultSetSQL(selectFrozenDocs);
				srsWriter = new StreamResultSetWriter();
				srsWriter.writeHDAHeader();
				propsDB = new DataBinder();
				propsDB.m_blDateFormat = LocaleResources.m_utcOdbcFormat;
				srsWriter.writeHDAProperties(propsDB);
				srsWriter.writeRSHeader("FrozenExternalResults", temp);
				srsWriter.writeRSRows(temp);
				srsWriter.writeRSEnd();
				srsFilepath = srsWriter.getFilepath();
				srsWriter.close();
				StreamResultSet frozenExternalResultSet = new StreamResultSet();
				frozenExternalResultSet.initStandAlone(srsFilepath, "FrozenExternalResults", propsDB);

				currentDateString = LocaleUtils.formatODBC(new Date());

				db.putLocal("dObjectType", "record");
				db.putLocal("xIsFrozen", "1");
				db.putLocal("dLastModifiedDate", currentDateString);

				for (frozenExternalResultSet.first(); frozenExternalResultSet.isRowPresent(); frozenExternalResultSet.next()) {
					String dID = ResultSetUtils.getValue(frozenExternalResultSet, "dID");
					String dDocName = ResultSetUtils.getValue(frozenExternalResultSet, "dDocName");
					String xFreezeIDs = ResultSetUtils.getValue(frozenExternalResultSet, "xFreezeID");
					String xFreezeReasons = ResultSetUtils.getValue(frozenExternalResultSet, "xFreezeReason");
					db.putLocal("dID", dID);
					db.putLocal("dObjectID", dDocName);
					db.putLocal("dRevLabel", "0");
					db.putLocal("dSource", sourceName);

					if (xFreezeIDs != null && xFreezeIDs.length()>0) {
						Vector freezeIDList = RecordsProcessingUtils.parseString(xFreezeIDs, "##", true);
						Vector freezeReasonList = RecordsProcessingUtils.parseString(xFreezeReasons, "##", true);
						if (freezeIDList.size() == freezeReasonList.size()) {
							for (int freezeIndex=0; freezeIndex<freezeIDList.size(); freezeIndex++) {
								String freezeID = (String)freezeIDList.elementAt(freezeIndex);
								String freezeReason = (String)freezeReasonList.elementAt(freezeIndex);
								// Some old data may contain empty freezeID's, ignore this data
								if (freezeID != null && freezeID.length()>0) {
									db.putLocal("dFreezeID", freezeID);
									db.putLocal("dFreezeReason", freezeReason);
									ws.addBatch("DfreezeReasonMap", db);
									ws.addBatch("IexternalFreezeReasonMap", db);
									count++;
									totalCount++;
								}

								if (count >= 200) {
									ws.executeBatch();
									count = 0;
									Report.trace("rma.freeze", "Processed " + totalCount + " External Items.", null);
								}
							}
						}
					}
					if (xFreezeIDs.indexOf("##") == -1) {
						// single freeze
						String newFreezeID = RecordsProcessingUtils.createParseStringForSingleItem(xFreezeIDs);
						String newFreezeReason = RecordsProcessingUtils.createParseStringForSingleItem(xFreezeReasons);
						db.putLocal("xFreezeID", newFreezeID);
						db.putLocal("xFreezeReason", newFreezeReason);
						db.putLocal("tableName", tableName + "RM");
						ws.addBatch("UrecordFreeze", db);
					}
				}

			ws.executeBatch();
			}
		}
		Report.trace("rma.freeze", "Finished initializing of Freeze Map for External Items. Processed " + totalCount + " Items.", null);

		ws.releaseConnection();
	}


	/**
	* update the derived metadata of every root folder and its subfolders
	*/
	public void updateAllFolderDerivedMetadata() throws ServiceException,
			DataException
	{
		Workspace ws = m_service.getWorkspace();
		DataBinder db = new DataBinder();
		Properties oldLocalData = (Properties)m_binder.getLocalData().clone();

		String query = "QrootFolders";
		ResultSet temp = ws.createResultSet(query, db);
		DataResultSet folderItemResultSet = new DataResultSet();
		folderItemResultSet.copy(temp);
		folderItemResultSet.first();

		folderItemResultSet.first();
		while(folderItemResultSet.isRowPresent())
		{
			String dFolderID = ResultSetUtils.getValue(folderItemResultSet, "dFolderID");
			m_binder.putLocal("dFolderID", dFolderID);
			getDerivedFolderMetadata();
			ws.execute("UfolderDerived", m_binder);

			recursiveUpdateFolderDerivedMetadata();

			folderItemResultSet.next();
		}

		m_binder.setLocalData(oldLocalData);
	}


	/**
	* get a list of folders using a resultset in a binder
	*/
	public void getDerivedFoldersFromResultSet() throws ServiceException,
			DataException
	{
		String folderResultSetName = m_currentAction.getParamAt(0);
		String derivedFolderResultSetName = m_currentAction.getParamAt(1);
		
		DataResultSet folderResultSet = (DataResultSet)m_binder.getResultSet(folderResultSetName);

		DataResultSet derivedFolderResultSet = new DataResultSet();
		derivedFolderResultSet.copyFieldInfo(folderResultSet);

		recursiveGetDerivedFolderList(folderResultSet, derivedFolderResultSet);
		m_binder.addResultSet(derivedFolderResultSetName, derivedFolderResultSet);
	}


	/**
	* recursively iterate the folder tree and gather all the folders beneath the starting point
	*/
	public void recursiveGetDerivedFolderList(DataResultSet parentFolderResultSet, DataResultSet allFolderResultSet) throws ServiceException,
			DataException
	{
		// add the folders passed in to the collected list
		allFolderResultSet.merge("dFolderID", parentFolderResultSet, false);
		
		// recurse into the children of each folder
		parentFolderResultSet.first();

		for(parentFolderResultSet.first(); parentFolderResultSet.isRowPresent(); parentFolderResultSet.next()) {
			String dFolderID = ResultSetUtils.getValue(parentFolderResultSet, "dFolderID");
			DataResultSet grandChildren = CacheHandler.getCachedQuery(dFolderID, m_folderChildrenQuery, m_workspace, m_binder);
			recursiveGetDerivedFolderList(grandChildren, allFolderResultSet);
		}
	}




	/**
	* get a list of records in the folder list provided
	*/
	public void getRecordsInFolders() throws ServiceException,
			DataException
	{
		Workspace ws = m_service.getWorkspace();

		String folderResultSetName = m_currentAction.getParamAt(0);
		String recordResultSetName = m_currentAction.getParamAt(1);
		
		DataResultSet folderResultSet = (DataResultSet)m_binder.getResultSet(folderResultSetName);

		Vector folderList = new Vector();

		folderResultSet.first();

		for(folderResultSet.first(); folderResultSet.isRowPresent(); folderResultSet.next()) {
			String folderID = ResultSetUtils.getValue(folderResultSet, "dFolderID");
			folderList.add(folderID);
		}

		String folderInListString = RecordsProcessingUtils.createInListForStrings(folderList, "''");
		String selectSQL = "SELECT DocMeta.*, Revisions.*, Documents.* FROM DocMeta INNER JOIN Revisions ON DocMeta.dID = Revisions.dID INNER JOIN Documents ON DocMeta.dID = Documents.dID WHERE (Revisions.dStatus <> 'DELETED') AND (Documents.dIsPrimary <> 0) AND (Revisions.dID IN (SELECT DISTINCT RecordsFoldersMap.dID FROM RecordsFoldersMap WHERE RecordsFoldersMap.dFolderID IN (" + folderInListString + ")))";

		ResultSet temp = ws.createResultSetSQL(selectSQL);
		DataResultSet recordResultSet = new DataResultSet();
		recordResultSet.copy(temp);

		recordResultSet.first();
		m_binder.addResultSet(recordResultSetName, recordResultSet);
	}


	public void recursiveUpdateCategoryDerivedMetadata() throws ServiceException, DataException 
	{
		String categoryID = m_binder.get("dCategoryID");
		getDerivedFolderMetadata();

		DataResultSet children = CacheHandler.getCachedQuery(categoryID, m_catChildrenQuery, m_workspace, m_binder);

		TreeSet parentFreezeIDlist = (TreeSet)m_service.getCachedObject("derivedFreezeList");
		if (parentFreezeIDlist == null) {
			parentFreezeIDlist = new TreeSet();
		}

		recursiveUpdateFolderDerivedMetadata(children, parentFreezeIDlist);
	}


	public void recursiveUpdateFolderDerivedMetadata() throws ServiceException, DataException 
	{
		String folderID = m_binder.get("dFolderID");
		DataResultSet children = CacheHandler.getCachedQuery(folderID, m_folderChildrenQuery, m_workspace, m_binder);

		TreeSet parentFreezeIDlist = (TreeSet)m_service.getCachedObject("derivedFreezeList");
		if (parentFreezeIDlist == null) {
			parentFreezeIDlist = new TreeSet();
		}

		if (m_service.isConditionVarTrue("RmaUpdateExternalItemsInFolders") == true) {
			updateExternalItemsInFolders();
		}
		recursiveUpdateFolderDerivedMetadata(children, parentFreezeIDlist);
	}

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
   // these properties are init'd in loadDispositionsActions()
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
		if (rs.first())
		{
			// The do/while reads the current row before advancing, from the first row; first()
			// is false for a set with no rows.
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
		if (rs.first())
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

  // ----------------------------------------------------------
  public void addSingle(String strType, String strID, DataResultSet index)
    throws ServiceException, DataException
  {
    // Only the first row of the item's cached metadata is added, to SERIES, CATEGORIES or FOLDERS
    // in index. An unknown type or a missing row adds nothing.
    DataResultSet rsSeries = null;
    DataResultSet rsCategories = null;
    DataResultSet rsFolders = null;

    DataResultSet drs;

    if(strType.equalsIgnoreCase("series"))
    {
      drs = CacheHandler.getCachedQuery(strID, m_seriesQuery, m_workspace, m_binder);

      if(drs != null && drs.first())
      {
        rsSeries = rmaGetOrCreateResultSet(index, "SERIES", drs);
        rsSeries.addRow(drs.getCurrentRowValues());
      }
    }

    if(strType.equalsIgnoreCase("category"))
    {
      drs = CacheHandler.getCachedQuery(strID, m_catMetaQuery, m_workspace, m_binder);
      addDispositionsToCategoryResultSet(drs);

      if(drs != null && drs.first())
      {
        rsCategories = rmaGetOrCreateResultSet(index, "CATEGORIES", drs);
        rsCategories.addRow(drs.getCurrentRowValues());
      }
    }

    if(strType.equalsIgnoreCase("folder"))
    {
      drs = CacheHandler.getCachedQuery(strID, m_folderMetaQuery, m_workspace, m_binder);

      if(drs != null && drs.first())
      {
        rsFolders = rmaGetOrCreateResultSet(index, "FOLDERS", drs);
        rsFolders.addRow(drs.getCurrentRowValues());
      }
    }
  }

  // ----------------------------------------------------------
  public void addChildren(String strType, String strID, DataResultSet index)
    throws ServiceException, DataException
  {
    // Depth-first walk: each child row is appended to its index set, then that child's own
    // children are added before the next sibling. Series descend into child series, then into
    // their categories, and from there into folders. The walk assumes the parent links form a
    // tree; a cycle would recurse without end.
    DataResultSet rsSeries = null;
    DataResultSet rsCategories = null;
    DataResultSet rsFolders = null;

    DataResultSet drs;

    if(strType.equalsIgnoreCase("series"))
    {
      // Children of series
      drs = CacheHandler.getCachedQuery(strID, m_childSeriesQuery, m_workspace, m_binder);

      if(drs != null && drs.first())
      {
        rsSeries = rmaGetOrCreateResultSet(index, "SERIES", drs);

        do
        {
          rsSeries.addRow(drs.getCurrentRowValues());
          addChildren("series", ResultSetUtils.getValue(drs, "dSeriesID"), index);
        } 
        while(drs.next());
      }      

      // Categories of series
      drs = CacheHandler.getCachedQuery(strID, m_seriesCategoriesQuery, m_workspace, m_binder);
      // Dispositions are merged into the category rows before the rows are copied into the index.
      addDispositionsToCategoryResultSet(drs);
      
      if(drs != null && drs.first())
      {
        rsCategories = rmaGetOrCreateResultSet(index, "CATEGORIES", drs);
        
        do
        {
          rsCategories.addRow(drs.getCurrentRowValues());
          addChildren("category", ResultSetUtils.getValue(drs, "dCategoryID"), index);
        } 
        while(drs.next());
      }
    }

    if(strType.equalsIgnoreCase("category"))
    {
      // Folders of Category
      drs = CacheHandler.getCachedQuery(strID, m_catChildrenQuery, m_workspace, m_binder);
      
      if(drs != null && drs.first())
      {
        rsCategories = rmaGetOrCreateResultSet(index, "FOLDERS", drs);
        
        do
        {
          rsCategories.addRow(drs.getCurrentRowValues());
          addChildren("folder", ResultSetUtils.getValue(drs, "dFolderID"), index);
        } 
        while(drs.next());
      }
    }

    if(strType.equalsIgnoreCase("folder"))
    {      
      // Folders of Folder
      drs = CacheHandler.getCachedQuery(strID, m_folderChildrenQuery, m_workspace, m_binder);

      if(drs != null && drs.first())
      {
        rsFolders = rmaGetOrCreateResultSet(index, "FOLDERS", drs);
        do
        {
          rsFolders.addRow(drs.getCurrentRowValues());
          addChildren("folder", ResultSetUtils.getValue(drs, "dFolderID"), index);
        }
        while(drs.next());
      }
    }
  }

  // -------------------------------------------------------------
  public void importSeries(ResultSet rs) throws ServiceException, DataException
  {
    // If no result set or the result set is empty, return immediately
    if(rs == null || rs.isEmpty())
    {
      return;
    }

    // Each import loop starts at the current row and relies on the caller having positioned rs on
    // the first row.
    do
    {
      DataBinder binder = new DataBinder();
      binder.setLocalData(RecordsProcessingUtils.getProperties(rs));

      String strID = ResultSetUtils.getValue(rs, "dSeriesID");
      if(strID.equals("0"))
      {
        // continue inside a do-while jumps to the rs.next() test, so a row with dSeriesID "0" is
        // skipped and the loop still advances.
        continue;
      }

      ResultSet rsSeries = CacheHandler.getCachedQuery(strID, m_seriesQuery, m_workspace, m_binder);

      String strService = null;
      if(rsSeries != null && rsSeries.first())
      {
        strService = "EDIT_SERIES";
      }
      else
      {
        strService = "CREATE_SERIES";
      }

      RecordsProcessingUtils.executeService(m_service, strService, binder);

      rmaRemoveCachedQueryEntryEx(strID, m_seriesQuery);
    }
    while(rs.next());
  }

  // -------------------------------------------------------------
  public void importCategories(ResultSet rs) throws ServiceException, DataException
  {
    // If no result set or the result set is empty, return immediately
    if(rs == null || rs.isEmpty())
    {
      return;
    }

    do
    {
      DataBinder binder = new DataBinder();
      Properties props = RecordsProcessingUtils.getProperties(rs);
      RecordsProcessingUtils.setDefaults(props, SharedObjects.getTable("ArchiveCategoryDefault"));

      binder.setLocalData(props);

      String strID = ResultSetUtils.getValue(rs, "dCategoryID");

      // A cached hit means the category exists, and it is edited in two calls, metadata then vital
      // metadata. A miss creates it. The entry is dropped afterwards so later lookups see the
      // saved category.
      ResultSet rsCategory = CacheHandler.getCachedQuery(strID, m_catMetaQuery, m_workspace, m_binder);

      String strService = null;
      if(rsCategory != null && rsCategory.first())
      {
        // The clone is taken before EDIT_CATEGORY runs, so EDIT_CATEGORY_VITAL gets its own
        // properties built from the same imported values.
        DataBinder vital = new DataBinder((Properties)(props.clone()));

        // -- edit the metadata
        strService = "EDIT_CATEGORY";
        RecordsProcessingUtils.executeService(m_service, strService, binder);

        // -- edit the vital metadata
        strService = "EDIT_CATEGORY_VITAL";
        RecordsProcessingUtils.executeService(m_service, strService, vital);
      }
      else
      {
        strService = "CREATE_CATEGORY";
        RecordsProcessingUtils.executeService(m_service, strService, binder);
      }

      rmaRemoveCachedQueryEntryEx(strID, m_catMetaQuery);
    }
    while(rs.next());
  }

  // -------------------------------------------------------------
  public void importFolders(ResultSet rs) throws ServiceException, DataException
  {
    // If no result set or the result set is empty, return immediately
    if(rs == null || rs.isEmpty())
    {
      return;
    }

    do
    {
      DataBinder binder = new DataBinder();
      Properties props = RecordsProcessingUtils.getProperties(rs);
      RecordsProcessingUtils.setDefaults(props, SharedObjects.getTable("ArchiveFolderDefault"));

      binder.setLocalData(props);

      final String folderId = ResultSetUtils.getValue(rs, "dFolderID");
      // This lookup runs before the service and its result is kept. After the cache entry is
      // dropped below, the map refresh can still walk the folder rows as they were before the
      // import.
      ResultSet rsFolder = CacheHandler.getCachedQuery(folderId, m_folderMetaQuery, m_workspace, m_binder);

      String strService = null;
      if(rsFolder != null && rsFolder.first())
      {
        // The clone is taken before EDIT_FOLDER runs, so EDIT_FOLDER_VITAL gets its own properties
        // built from the same imported values.
        DataBinder vital = new DataBinder((Properties)(props.clone()));

        // -- edit the metadata
        strService = "EDIT_FOLDER";
        RecordsProcessingUtils.executeService(m_service, strService, binder);

        // -- edit the vital metadata
        strService = "EDIT_FOLDER_VITAL";
        RecordsProcessingUtils.executeService(m_service, strService, vital);
      }
      else
      {
        strService = "CREATE_FOLDER";
        RecordsProcessingUtils.executeService(m_service, strService, binder);
      }

      // Dropping the cache entry after the service makes the next lookup for this ID read the
      // saved folder rather than the old row.
      rmaRemoveCachedQueryEntryEx(ResultSetUtils.getValue(rs, "dFolderID"), m_folderMetaQuery);

      // Refresh the folders records map for the imported folder and for each
      // folder row of its previously cached metadata.
      updateRecordsFoldersMap(folderId);
      if(rsFolder != null && !rsFolder.isEmpty())
      {
        rsFolder.first();
        while(rsFolder.isRowPresent())
        {
          final String fId = ResultSetUtils.getValue(rsFolder, "dFolderID");
          updateRecordsFoldersMap(fId);
          rsFolder.next();
        }
      }
    } 
    while(rs.next());
  }

  // -------------------------------------------------------------
  protected void updateRecordsFoldersMap(final String folderId)
    throws ServiceException, DataException
  {
    // Rebuilds the folders records map for one folder: delete its entries, insert its released
    // revisions, then insert its external records. One props object backs args for every
    // statement. dFolderID stays set throughout, and each insert sets all of dID, dRevClassID,
    // dDocName and dSource, so nothing carries over from an earlier row.
    final Properties props = new Properties();
    final PropParameters args = new PropParameters(props);
    props.put("dFolderID", folderId);
    Workspace ws = m_service.getWorkspace();

    // 1. remove the existing folders records map entries for this folder
    {
      ResultSet rset = ws.createResultSet("QFolderInRecordsFoldersMap", args);
      if(rset != null && !rset.isEmpty())
      {
        // Rows are copied into a DataResultSet first, so the loop walks its own set while
        // ws.execute runs statements on the same workspace.
        DataResultSet folders = new DataResultSet();
        folders.copy(rset);
        for(folders.first(); folders.isRowPresent(); folders.next())
        {
          final String dId = ResultSetUtils.getValue(folders, "dID");
          if(dId != null && dId.length() > 0)
          {
            props.put("dID", dId);
            ws.execute("DfoldersRecordsMap", args);
          }
        }
      }
    }

    // 2. insert the released primary revisions filed in this folder
    {
      // The folder ID is spliced into the SQL text, so it must pass through escapeLikeLiteral. The
      // pattern matches any xFolderID that contains the ID anywhere, and only released primary
      // revisions are returned.
      final String query = "SELECT Revisions.dID, Revisions.dRevClassID, Revisions.dDocName "
        + "FROM DocMeta,  Revisions, Documents "
        + "WHERE (xFolderID LIKE '%" + escapeLikeLiteral(folderId) + "%' ESCAPE '!') AND "
        + "(Documents.dIsPrimary = 1) AND (Revisions.dReleaseState = 'Y') AND  "
        + "DocMeta.dID = Revisions.dID AND Revisions.dID = Documents.dID";
      ResultSet rset = ws.createResultSetSQL(query);
      if(rset != null && !rset.isEmpty())
      {
        DataResultSet docs = new DataResultSet();
        docs.copy(rset);
        for(docs.first(); docs.isRowPresent(); docs.next())
        {
          final String dId = ResultSetUtils.getValue(docs, "dID");
          final String revClassId = ResultSetUtils.getValue(docs, "dRevClassID");
          final String docName = ResultSetUtils.getValue(docs, "dDocName");
          // A row with any null column is skipped. props then still holds the previous row's
          // values, but nothing is executed.
          if(dId != null && revClassId != null && docName != null)
          {
            props.put("dID", dId);
            props.put("dRevClassID", revClassId);
            props.put("dDocName", docName);
            props.put("dSource", "");
            ws.execute("IfoldersRecordsMap", args);
          }
        }
      }
    }

    // 3. insert the external records of this folder
    m_service.executeService("GET_EXTERNAL_FOLDER_RECORDS");
    // The external records come back in m_binder as ExternalFolderRecordList. They are stored with
    // an empty dRevClassID and their own dSource, the reverse of the revision rows above.
    DataResultSet drset = (DataResultSet) m_binder.getResultSet("ExternalFolderRecordList");
    if(drset != null && !drset.isEmpty())
    {
      for(drset.first(); drset.isRowPresent(); drset.next())
      {
        final String dId = ResultSetUtils.getValue(drset, "dID");
        final String dSource = ResultSetUtils.getValue(drset, "dSource");
        final String docName = ResultSetUtils.getValue(drset, "dDocName");
        if(dId != null && dSource != null && docName != null)
        {
          props.put("dID", dId);
          props.put("dRevClassID", "");
          props.put("dDocName", docName);
          props.put("dSource", dSource);
          ws.execute("IfoldersRecordsMap", args);
        }
      }
    }
  }

  // -------------------------------------------------------------
  private static String escapeLikeLiteral(final String value)
  {
    final StringBuilder sb = new StringBuilder(value.length() + 8);
    for(int i = 0; i < value.length(); i++)
    {
      final char c = value.charAt(i);
      // Puts the '!' escape declared in the LIKE clause before '!', '%' and '_' so they match
      // literally, and doubles a single quote so it stays inside the SQL string literal. For
      // example, a_b'c becomes a!_b''c.
      if(c == '!' || c == '%' || c == '_')
      {
        sb.append('!');
      }
      else if(c == '\'')
      {
        sb.append('\'');
      }
      sb.append(c);
    }
    return sb.toString();
  }

  // -------------------------------------------------------------
  public void importDispositions(ResultSet rs) throws ServiceException, DataException
  {
    // If no result set or the result set is empty, return immediately
    if(rs == null || rs.isEmpty())
    {
      return;
    }

    do
    {
      DataBinder binder = new DataBinder();
      Properties props = RecordsProcessingUtils.getProperties(rs);
      RecordsProcessingUtils.setDefaults(props, SharedObjects.getTable("ArchiveCategoryDefault"));

      binder.setLocalData(props);

      final String strID = ResultSetUtils.getValue(rs, "dCategoryID");
      // Only EDIT_CATEGORY_DISPOSITIONS runs, so the category is expected to exist already;
      // rmaConditionalSaveBranch calls this after importCategories.
      DataBinder dispositions = new DataBinder((Properties)(props.clone()));

      // -- edit the dispositions
      String strService = "EDIT_CATEGORY_DISPOSITIONS";
      RecordsProcessingUtils.executeService(m_service, strService, dispositions);

      rmaRemoveCachedQueryEntryEx(strID, m_catMetaQuery);
    }
    while(rs.next());
  }

  // -------------------------------------------------------------
  public void rmaConditionalSaveBranch() throws ServiceException, DataException
  {
    if(!StringUtils.convertToBool(m_binder.getLocal("aIncludeBranch"), false))
    {
      return;
    }

    // Series are imported before categories, and categories before folders. rs.first() puts each
    // set on its first row, where the import loops begin.
    ResultSet rs = m_binder.getResultSet("SERIES");
    if(rs != null && rs.first())
    {
      importSeries(rs);
    }

    rs = m_binder.getResultSet("CATEGORIES");
    if(rs != null && rs.first())
    {
      importCategories(rs);
    }

    rs = m_binder.getResultSet("FOLDERS");
    if(rs != null && rs.first())
    {
      importFolders(rs);
    }

    // Dispositions are edited in a second pass over CATEGORIES, after series, categories and
    // folders have all been created or edited.
    rs = m_binder.getResultSet("CATEGORIES");
    if(rs != null && rs.first())
    {
      importDispositions(rs);
    }
  }

  // -------------------------------------------------------------
  public void rmaConditionalLoad() throws ServiceException, DataException
  {
    // Action parameters in order: query name, index result set name, name to store the result
    // under, and the local flag that must be true for anything to load.
    String strQuery = m_currentAction.getParamAt(0);
    String strIndex = m_currentAction.getParamAt(1);
    String strResultSet = m_currentAction.getParamAt(2);
    String strCondition = m_currentAction.getParamAt(3);

    if(!StringUtils.convertToBool(m_binder.getLocal(strCondition), false))
    {
      return;
    }

    ResultSet rs = m_service.getWorkspace().createResultSet(strQuery, m_binder);

    DataResultSet drs = new DataResultSet();
    drs.copy(rs);
    m_binder.addResultSet(strResultSet, drs);

    DataResultSet index = RecordsProcessingUtils.getIndex(m_binder, strIndex);
    // The index gets a one-column row naming the stored result set.
    Vector vRow = new Vector();
    vRow.addElement(strResultSet);
    index.addRow(vRow);
  }

  // -------------------------------------------------------------
  public void importPeriods(ResultSet rs) throws ServiceException, DataException
  {
    // If no result set or the result set is empty, return immediately
    if(rs == null || rs.isEmpty())
    {
      return;
    }

    do
    {
      DataBinder binder = new DataBinder();
      Properties props = RecordsProcessingUtils.getProperties(rs);
      binder.setLocalData(props);

      DataBinder qbinder = new DataBinder();
      qbinder.putLocal("dPeriodUnits", props.getProperty("dPeriodUnits"));
      // The period is matched on dPeriodUnits alone to choose between EDIT_PERIOD and
      // CREATE_PERIOD.
      ResultSet rsPeriod = m_service.getWorkspace().createResultSet("Qperiod", qbinder);

      String strService = null;
      if(rsPeriod != null && rsPeriod.first())
      {
        strService = "EDIT_PERIOD";
      }
      else
      {
        strService = "CREATE_PERIOD";
      }

      RecordsProcessingUtils.executeService(m_service, strService, binder);
    }
    while(rs.next());
  }

  // -------------------------------------------------------------
  public void rmaConditionalSavePeriods() throws ServiceException, DataException
  {
    if(!StringUtils.convertToBool(m_binder.getLocal("aIncludePeriods"), false))
    {
      return;
    }

    // The set is passed without calling first(), so the loop starts at whatever row the set is
    // positioned on.
    importPeriods(m_binder.getResultSet("PERIODS"));
  }

  // -------------------------------------------------------------
  public void importTriggers(ResultSet rs) throws ServiceException, DataException
  {
    // If no result set or the result set is empty, return immediately
    if(rs == null || rs.isEmpty())
    {
      return;
    }

    do
    {
      DataBinder binder = new DataBinder();
      Properties props = RecordsProcessingUtils.getProperties(rs);
      binder.setLocalData(props);

      DataBinder qbinder = new DataBinder();
      qbinder.putLocal("dTriggerName", props.getProperty("dTriggerName"));
      ResultSet rsPeriod = m_service.getWorkspace().createResultSet("QeventTrigger", qbinder);

      String strService = null;
      if(rsPeriod != null && rsPeriod.first())
      {
        strService = "EDIT_TRIGGER";
      }
      else
      {
        strService = "CREATE_TRIGGER";
      }

      RecordsProcessingUtils.executeService(m_service, strService, binder);
    }
    while(rs.next());
  }

  // -------------------------------------------------------------
  public void importCustomSubjectTriggers(ResultSet rs) throws ServiceException, DataException
  {
    // If no result set or the result set is empty, return immediately
    if(rs == null || rs.isEmpty())
    {
      return;
    }

    do
    {
      DataBinder binder = new DataBinder();
      Properties props = RecordsProcessingUtils.getProperties(rs);
      binder.setLocalData(props);

      DataBinder qbinder = new DataBinder();
      qbinder.putLocal("dTriggerName", props.getProperty("dTriggerName"));
      ResultSet rsPeriod = m_service.getWorkspace().createResultSet("QcustomSubjectTrigger", qbinder);

      String strService = null;
      if(rsPeriod != null && rsPeriod.first())
      {
        strService = "EDIT_CUSTOM_SUBJECT_TRIGGER";
      }
      else
      {
        strService = "CREATE_CUSTOM_SUBJECT_TRIGGER";
      }

      RecordsProcessingUtils.executeService(m_service, strService, binder);
    }
    while(rs.next());
  }

  // -------------------------------------------------------------
  public void rmaConditionalSaveTriggers() throws ServiceException, DataException
  {
    if(!StringUtils.convertToBool(m_binder.getLocal("aIncludeTriggers"), false))
    {
      return;
    }

    importTriggers(m_binder.getResultSet("TRIGGERS"));
  }

  // -------------------------------------------------------------
  public void rmaConditionalSaveCustomSubjectTriggers() throws ServiceException, DataException
  {
    // Custom subject triggers share the aIncludeTriggers flag with the other trigger imports.
    if(!StringUtils.convertToBool(m_binder.getLocal("aIncludeTriggers"), false))
    {
      return;
    }

    importCustomSubjectTriggers(m_binder.getResultSet("SUBJECT_TRIGGERS"));
  }

  // -------------------------------------------------------------
  public void importRecurringTriggers(ResultSet rs) throws ServiceException, DataException
  {
    // If no result set or the result set is empty, return immediately
    if(rs == null || rs.isEmpty())
    {
      return;
    }

    do
    {
      DataBinder binder = new DataBinder();
      Properties props = RecordsProcessingUtils.getProperties(rs);
      binder.setLocalData(props);

      DataBinder qbinder = new DataBinder();
      qbinder.putLocal("dTriggerName", props.getProperty("dTriggerName"));
      ResultSet rsPeriod = m_service.getWorkspace().createResultSet("QrecurringTrigger", qbinder);

      String strService = null;
      if(rsPeriod != null && rsPeriod.first())
      {
        strService = "EDIT_RECURRING_TRIGGER";
      }
      else
      {
        strService = "CREATE_RECURRING_TRIGGER";
      }

      RecordsProcessingUtils.executeService(m_service, strService, binder);
    }
    while(rs.next());
  }

  // -------------------------------------------------------------
  public void importRecurringTriggersDates(ResultSet rs) throws ServiceException, DataException
  {
    // If no result set or the result set is empty, return immediately
    if(rs == null || rs.isEmpty())
    {
      return;
    }

    do
    {
      DataBinder binder = new DataBinder();
      Properties props = RecordsProcessingUtils.getProperties(rs);
      binder.setLocalData(props);

      DataBinder qbinder = new DataBinder();
      qbinder.putLocal("dTriggerName", props.getProperty("dTriggerName"));
      qbinder.putLocal("dTriggerPeriod", props.getProperty("dTriggerPeriod"));
      // An existing date is matched on both trigger name and period. A change in either one
      // creates a new date.
      ResultSet rsPeriod = m_service.getWorkspace().createResultSet("QrecurringTriggerDate", qbinder);

      String strService = null;
      if(rsPeriod != null && rsPeriod.first())
      {
        strService = "EDIT_RECURRING_TRIGGER_DATE";
      }
      else
      {
        strService = "CREATE_RECURRING_TRIGGER_DATE";
      }

      RecordsProcessingUtils.executeService(m_service, strService, binder);
    }
    while(rs.next());
  }

  // -------------------------------------------------------------
  public void rmaConditionalSaveRecurringTriggers() throws ServiceException, DataException
  {
    if(!StringUtils.convertToBool(m_binder.getLocal("aIncludeTriggers"), false))
    {
      return;
    }

    // Recurring triggers are saved before their dates.
    importRecurringTriggers(m_binder.getResultSet("RECURRING_TRIGGERS"));
    importRecurringTriggersDates(m_binder.getResultSet("RECURRING_TRIGGER_DATES"));
  }

  // -------------------------------------------------------------
  public void rmaLoadAuditDefaults() throws ServiceException, DataException
  {
    final int numParams = m_currentAction.getNumParams();
    boolean isDefaultRequired = false;
    boolean isReportDefaults = false;

    // Only parameter 0 is read. "isRequired" and "isReportDefaults" are exclusive here, and any
    // other value leaves both false.
    if(numParams > 0)
    {
      final String param = m_currentAction.getParamAt(0);
      if(param != null && param.equalsIgnoreCase("isRequired"))
      {
        isDefaultRequired = true;
      }
      else if(param != null && param.equalsIgnoreCase("isReportDefaults"))
      {
        isReportDefaults = true;
      }
    }
    
    boolean isCheckLocalDataForDefaults = StringUtils.convertToBool(m_binder.getLocal("isCheckLocalDataForDefaults"), false);
    if(isCheckLocalDataForDefaults)
    {
      // With isCheckLocalDataForDefaults set, local values override the action flags, which serve
      // as the fallbacks.
      isReportDefaults = StringUtils.convertToBool(m_binder.getLocal("isReportDefaults"), isReportDefaults);
      isDefaultRequired = StringUtils.convertToBool(m_binder.getLocal("isDefaultRequired"), isDefaultRequired);
    }

    rmaLoadAuditDefaultsEx(isReportDefaults, isDefaultRequired);
  }

  public void rmaLoadAuditDefaultsEx(boolean isReportDefaults, boolean isDefaultRequired) throws ServiceException
  {
    // msg names the missing-defaults error for whichever file is in use.
    String msg = "!csRmaNoSavedDefaultMetadata";
    if(isReportDefaults)
    {
      msg = "!csRmaNoSavedDefaultReportMetadata";
    }

    try
    {
      DataBinder binder = new DataBinder();
      String filename = "RmaAuditDefaultMetadata.hda";
      if(isReportDefaults)
      {
        filename = "RmaReportDefaultMetadata.hda";
      }
      String catMetaDir = DirectoryLocator.getAppDataDirectory() + "norraNo/config";
      // fileExist records whether the saved defaults file was found.
      boolean fileExist = ResourceUtils.serializeDataBinder(catMetaDir, filename, binder, false, false);

      // A missing file is an error only when defaults are required. Otherwise the defaults start
      // with just dSecurityGroup set to RecordsGroup.
      if(!fileExist && isDefaultRequired)
      {
        throw new ServiceException(msg);
      }

      if(!fileExist)
      {
        binder.putLocal("dSecurityGroup", "RecordsGroup");
      }

      binder.putLocal("blDateFormat", binder.m_blDateFormat.toPattern());
      // IdcService and dUser come from the current request and replace any saved values.
      binder.putLocal("IdcService", m_binder.get("IdcService"));
      binder.putLocal("dUser", m_binder.get("dUser"));

      // set dInDate to the current date; drop the saved dOutDate if it is unparsable or before the current date
      Date currentDate = new Date();
      String currentDateStr = LocaleUtils.formatODBC(new Date());
      binder.putLocal("xRecordFilingDate", currentDateStr);
      binder.putLocal("dInDate", currentDateStr);
      String doutDateStr = binder.getLocal("dOutDate");
      try
      {
        Date doutDate = LocaleUtils.parseODBC(doutDateStr);
        if(doutDate.before(currentDate))
        {
          binder.removeLocal("dOutDate");
        }
      } catch(Exception e)
      {
        binder.removeLocal("dOutDate");
      }

      binder.putLocal("dCreateDate", LocaleUtils.formatODBC(new Date()));

      String extSet = m_binder.getLocal("updatedDataSet");
      if(extSet != null)
      {
        binder.putLocal("xExternalDataSet", extSet);
      }

      // Copy all default values into m_binder
      for(Enumeration e = binder.getLocalData().propertyNames(); e.hasMoreElements();)
      {
        String property = (String)e.nextElement();
        String value = binder.getLocal(property);

        // These keys keep the request's own values rather than any value saved in the defaults
        // file.
        if(property.equals("idcToken") || property.equals("IsTest") || property.equals("IsJava"))
        {
          continue;
        }

        m_binder.putLocal(property, value);
      }
    }
    catch(Exception e)
    {
      // Any failure ends up here, including the ServiceException thrown above. It is rethrown as
      // msg only when defaults are required; otherwise it is dropped, leaving m_binder with
      // whatever was copied before the failure.
      if(isDefaultRequired)
      {
        throw new ServiceException(msg);
      }
    }
  }

  /**
   * Saves the check-in metadata in the binder as the audit defaults, or as the
   * report defaults when the first action parameter is "isReportDefaults", and
   * marks the matching defaults as set in the initial setup status file.
   */
	public void rmaSaveAuditDefaults()
		throws ServiceException, DataException
	{
		boolean isReportDefaults = false;
		if (m_currentAction.getNumParams() > 0)
		{
			String param = m_currentAction.getParamAt(0);
			if (param != null && param.equalsIgnoreCase("isReportDefaults"))
			{
				isReportDefaults = true;
			}
		}

		// The check-in setup below changes local data (service name, dUser, loaded fields,
		// idcToken) only for the file write; this copy is put back at the end so later actions see
		// the request as it came in.
		Properties savedLocalData = (Properties)m_binder.getLocalData().clone();
		// set up some values for check-in service data
		m_binder.putLocal("IdcService", "CHECKIN_NEW");
		// dUser is removed so the requesting user is not stored as part of the saved defaults.
		m_binder.removeLocal("dUser");

		DataResultSet drset = SharedObjects.getTable("DocMetaDefinition");
		RmaCommonHandler.loadDataFieldsEx(drset, m_binder);
		// Date fields are converted after the data fields are loaded, so the values written to the
		// file are the converted ones.
		convertDateFieldsInBinderToODBCFormatEx(m_service, m_binder);
		// save variable metadata
	  String filename = "RmaAuditDefaultMetadata.hda";
	  // Report and audit defaults go to separate files in the same directory, and each sets its
	  // own flag in the status file.
	  if (isReportDefaults)
	  {
	  	filename = "RmaReportDefaultMetadata.hda";
	  }
	  String catMetaDir = DirectoryLocator.getAppDataDirectory() + "norraNo/config";
	  // The config directory is prepared for locking before any file in it is read or written, and
	  // is released in the finally block even when serializing throws.
	  FileUtils.checkOrCreateDirectoryPrepareForLocks(catMetaDir, 1, true);
	  try
	  {
	  	// idcToken is removed so the request token is not written into the defaults file.
	  	m_binder.removeLocal("idcToken");
	    ResourceUtils.serializeDataBinder(catMetaDir, filename,
	        m_binder, true, false);

      //  Set metadefaults on
      DataBinder setupStatusBinder = new DataBinder();
      // The false flag reads the existing status file into the new binder; the status flag is only
      // set and written back when the read returns true, so a false return leaves the status file
      // untouched.
      boolean setupStatusFile   = ResourceUtils.serializeDataBinder(catMetaDir, "RmaInitialSetupStatus.hda", setupStatusBinder, false, false);
      if (setupStatusFile)
      {
        if (isReportDefaults)
        {
          setupStatusBinder.putLocal("MetaDefaults_ReportMeta", "on");
        }
        else
        {
        	setupStatusBinder.putLocal("MetaDefaults_AuditMeta", "on");
        }
        ResourceUtils.serializeDataBinder(catMetaDir, "RmaInitialSetupStatus.hda", setupStatusBinder, true, false);
      }
      
	  }
	  finally
	  {
	    FileUtils.releaseDirectory(catMetaDir);
	  }

	  //  restore the original local data
		m_binder.setLocalData(savedLocalData);
	}

	/**
	 * Refreshes the service cache and, for account and alias changes named by
	 * the first action parameter, records an audit event.
	 */
	public void refreshCache()
		throws DataException, ServiceException
	{
		Service service = m_service;
		service.refreshCache();
		Vector params = m_currentAction.getParams();
		// With no parameter there is no subject, so only the refresh is done.
		if (params == null || params.size() <= 0)
		{
			return;
		}
		String subject = (String)params.elementAt(0);
		if (subject == null)
		{
			return;
		}
		String msg = null;
		String action = null;
		String userName = m_binder.getLocal("dUser");
		String fieldVal = null;
		String idcService = m_binder.getLocal("IdcService");
		// Account changes use this class by default; the aliases branch replaces it.
		String actionClass = "wwRmaUserAccount";
		if (subject.equals("accounts"))
		{
			if (idcService == null)
			{
				return;
			}
			fieldVal = m_binder.getLocal("dDocAccount");
			if (idcService.equals("ADD_DOC_ACCOUNT"))
			{
				msg = "csRmaAddAccount";
				action = "wwCreate";
			}
			else if (idcService.equals("DELETE_DOC_ACCOUNT"))
			{
				msg = "csRmaDeleteAccount";
				action = "wwDelete";
			}
		}
		else if (subject.equals("aliases"))
		{
			actionClass = "wwRmaUserGroup";
			fieldVal = m_binder.getLocal("dAlias");
			if (idcService.equals("ADD_ALIAS"))
			{
				msg = "csRmaAddAlias";
				action = "wwCreate";
			}
			else if (idcService.equals("EDIT_ALIAS"))
			{
				msg = "csRmaEditAlias";
				action = "wwEdit";
			}
			else if (idcService.equals("DELETE_ALIAS"))
			{
				msg = "csRmaDeleteAlias";
				action = "wwDelete";
			}
		}
		// Only the service names matched above set a message; any other service just refreshes the
		// cache with no audit event.
		if (msg != null)
		{
			m_binder.putLocal("auditAction", action);
			m_binder.putLocal("auditObjectType", actionClass);
			m_binder.putLocal("auditActionClass", actionClass);
			// The message is formatted with the acting user and the account or alias value.
			String details = LocaleResources.getString(msg, null, userName, fieldVal);
			NorraNoAudit.traceEventSuccess(m_workspace, m_service, m_binder, "", "", details, "");
		}
	}

	/**
	 * Creates and populates a resultset of captions (in the column
	 * named "dOption") for metadata fields in FoldersMetaDefinition and
	 * FoldersCustomMetaDefinition. These captions are suitable for
	 * including in an option list. The values are the corresponding prefixed
	 * field names and "dKey" holds the source table. If the tables
	 * have no fields, then the resultset will be empty.
	 * <p>
	 * <ul>
	 * <LI> The 1st parameter specifies the name of the resultset to set.
	 * </ul>
	 */
	public void getFoldersMetaDefinitionOptionsList()
		throws ServiceException, DataException
	{
		int numParams = m_currentAction.getNumParams();
		if (numParams < 1)
		{
			String msg = "getFoldersMetaDefinitionOptionsList(): must specify name of output resultset";
			throw new ServiceException(msg);
		}
		String outRsetName = m_currentAction.getParamAt(0);
		getFoldersMetaDefinitionOptionsList(outRsetName, m_binder);
	}

	/**
	 * Builds the folder metadata option list and stores it under the given
	 * name in the shared tables and, when given, in the binder.
	 * @param outRsetName
	 * @param binder
	 * @throws ServiceException
	 * @throws DataException
	 */
	public static void getFoldersMetaDefinitionOptionsList(String outRsetName, DataBinder binder)
		throws ServiceException, DataException
	{
		DataResultSet outRset = new DataResultSet(new String[] { "dValue", "dOption", "dKey" });
		String[] keys = { "FoldersMetaDefinition", "FoldersCustomMetaDefinition" };
		// Prefixes line up with keys by index, so both arrays must keep the same length and order.
		String[] prefixes = { "Folders.", "FoldersMeta." };
		for (int i = 0; i < keys.length; i++)
		{
			String dKey = keys[i];
			ResultSet tempRset = SharedObjects.getTable(dKey);
			if (tempRset == null || tempRset.isEmpty())
			{
				continue;
			}
			tempRset.first();
			while (tempRset.isRowPresent())
			{
				String dValue = ResultSetUtils.getValue(tempRset, "dName");
				String dOption = ResultSetUtils.getValue(tempRset, "dCaption");
				String dType = ResultSetUtils.getValue(tempRset, "dType");
				// Only non-date, non-int fields are kept, and the caption must be non-blank and
				// under 35 characters: a 34-character caption is listed, a 35-character one is
				// not. A field "xName" from FoldersCustomMetaDefinition gets the value
				// "FoldersMeta.xName".
				if (dValue != null && dType != null && !dType.equalsIgnoreCase("date") &&
						!dType.equalsIgnoreCase("int") && dOption != null && dOption.trim().length() > 0 && dOption.length() < 35)
				{
					Vector tempVector = new Vector();
					tempVector.addElement(prefixes[i] + dValue);
					tempVector.addElement(dOption);
					tempVector.addElement(dKey);
					outRset.addRow(tempVector);
				}
				tempRset.next();
			}
		}
		// The binder may be null for callers outside a service; the shared table is still set.
		if (binder != null)
		{
			binder.addResultSet(outRsetName, outRset);
		}
		// The list is also stored as a shared table under the given name, so it replaces any
		// earlier table of that name for all later requests.
		SharedObjects.putTable(outRsetName, outRset);
	}

	/**
	 * Creates and populates a resultset of captions (in the column
	 * named "dOption") for metadata fields in CategoriesMetaDefinition and
	 * CategoriesCustomMetaDefinition. These captions are suitable for
	 * including in an option list. The values are the corresponding prefixed
	 * field names and "dKey" holds the source table. If the tables
	 * have no fields, then the resultset will be empty.
	 * <p>
	 * <ul>
	 * <LI> The 1st parameter specifies the name of the resultset to set.
	 * </ul>
	 */
	public void getCategoryMetaDefinitionOptionsList()
		throws ServiceException, DataException
	{
		int numParams = m_currentAction.getNumParams();
		if (numParams < 1)
		{
			String msg = "getCategoryMetaDefinitionOptionsList(): must specify name of output resultset";
			throw new ServiceException(msg);
		}
		String outRsetName = m_currentAction.getParamAt(0);
		getCategoryMetaDefinitionOptionsList(outRsetName, m_binder);
	}

	/**
	 * Builds the category metadata option list and stores it under the given
	 * name in the shared tables and, when given, in the binder.
	 * @param outRsetName
	 * @param binder
	 * @throws ServiceException
	 * @throws DataException
	 */
	public static void getCategoryMetaDefinitionOptionsList(String outRsetName, DataBinder binder)
		throws ServiceException, DataException
	{
		DataResultSet outRset = new DataResultSet(new String[] { "dValue", "dOption", "dKey" });
		String[] keys = { "CategoriesMetaDefinition", "CategoriesCustomMetaDefinition" };
		// Prefixes line up with keys by index; "Categories." goes with the standard table and
		// "CatMeta." with the custom one.
		String[] prefixes = { "Categories.", "CatMeta." };
		for (int i = 0; i < keys.length; i++)
		{
			String dKey = keys[i];
			ResultSet tempRset = SharedObjects.getTable(dKey);
			if (tempRset == null || tempRset.isEmpty())
			{
				continue;
			}
			tempRset.first();
			while (tempRset.isRowPresent())
			{
				String dValue = ResultSetUtils.getValue(tempRset, "dName");
				String dOption = ResultSetUtils.getValue(tempRset, "dCaption");
				String dType = ResultSetUtils.getValue(tempRset, "dType");
				if (dValue != null && dType != null && !dType.equalsIgnoreCase("date") &&
						!dType.equalsIgnoreCase("int") && dOption != null && dOption.trim().length() > 0 && dOption.length() < 35)
				{
					Vector tempVector = new Vector();
					tempVector.addElement(prefixes[i] + dValue);
					tempVector.addElement(dOption);
					tempVector.addElement(dKey);
					outRset.addRow(tempVector);
				}
				tempRset.next();
			}
		}
		if (binder != null)
		{
			binder.addResultSet(outRsetName, outRset);
		}
		SharedObjects.putTable(outRsetName, outRset);
	}

	/**
	 * Creates and populates a resultset of captions (in the column
	 * named "dOption") for enabled metadata fields in DocMetaDefinition and
	 * AllAuxiliaryMetadataFields. These captions are suitable for
	 * including in an option list. The values are the corresponding
	 * field names. If the tables have no matching fields, then the
	 * resultset will be empty.
	 * <p>
	 * <ul>
	 * <li> The 1st parameter specifies the name of the resultset to set.
	 * <li> The 2nd parameter, when "dIsOptionList", specifies that only fields
	 * flagged as option list fields should be included in the returned metadata.
	 * <li> The 3rd parameter names an environment value holding the fields
	 * that should not be included in the returned metadata.
	 * <li> The 4th parameter, when "excludeAuxMeta", specifies that auxiliary
	 * metadata should be excluded so that the returned metadata only contains
	 * default record metadata fields.
	 * </ul>
	 */
	public void getRecordsMetaDefinitionOptionsList()
		throws ServiceException, DataException
	{
		int numParams = m_currentAction.getNumParams();
		if (numParams < 1)
		{
			String msg = "getRecordsMetaDefinitionOptionsList(): must specify name of output resultset";
			throw new ServiceException(msg);
		}
		boolean isOptionListOnly = false;
		if (numParams > 1)
		{
			String theParameter = m_currentAction.getParamAt(1);
			if (theParameter != null)
			{
				theParameter = theParameter.trim();
				if (theParameter.equals("dIsOptionList"))
				{
					isOptionListOnly = true;
				}
			}
		}

		String excludedFields = "";
		if (numParams > 2)
		{
			String excludedFieldsParam = m_currentAction.getParamAt(2);
			// The third parameter is the name of an environment value, not the field list itself;
			// an unset value means no exclusions.
			excludedFields = SharedObjects.getEnvironmentValue(excludedFieldsParam);
			if (excludedFields == null)
			{
				excludedFields = "";
			}
		}

		boolean isExcludeAuxMeta = false;
		if (numParams > 3)
		{
			String excludeAuxMeta = m_currentAction.getParamAt(3);
			if (excludeAuxMeta != null)
			{
				isExcludeAuxMeta = excludeAuxMeta.equals("excludeAuxMeta");
			}
		}

		String outRsetName = m_currentAction.getParamAt(0);
		DataResultSet outRset = new DataResultSet(new String[] { "dValue", "dOption", "dKey" });
				// Both flags are reset from each row before the filter below, so a value never
				// carries over from the previous field.
				boolean isOptionList = false; //  initial flag set for each item,  used only if isOptionListOnly flagged true
				boolean isEnabled = false;
		String[] keys = { "DocMetaDefinition", "AllAuxiliaryMetadataFields" };
		// Auxiliary fields get no prefix, so their values are the bare field names.
		String[] prefixes = { "DocMeta.", "" };
		for (int i = 0; i < keys.length; i++)
		{
			String dKey = keys[i];
			// if aux meta is to be exclude, skip all aux table processing.
			if (isExcludeAuxMeta && dKey.equals("AllAuxiliaryMetadataFields"))
			{
				continue;
			}
			ResultSet tempRset = SharedObjects.getTable(dKey);
			if (tempRset == null || tempRset.isEmpty())
			{
				continue;
			}
			tempRset.first();
			while (tempRset.isRowPresent())
			{
				String dValue = ResultSetUtils.getValue(tempRset, "dName");
				String dOption = ResultSetUtils.getValue(tempRset, "dCaption");
				String dType = ResultSetUtils.getValue(tempRset, "dType");
				String dIsOptionList = ResultSetUtils.getValue(tempRset, "dIsOptionList");
				// A missing or unparsable flag counts as false, so such a field is left out when
				// only option list fields are asked for, and any field not enabled is always left
				// out.
				isOptionList = StringUtils.convertToBool(dIsOptionList, false);
				String dIsEnabled = ResultSetUtils.getValue(tempRset, "dIsEnabled");
				isEnabled = StringUtils.convertToBool(dIsEnabled, false);
				// A field is dropped when its name occurs anywhere in the excluded string, so a
				// name that is part of a longer excluded name is dropped as well; with no third
				// parameter the string is empty and nothing is excluded.
				if (dValue != null && dType != null && !dType.equalsIgnoreCase("date") &&
						!dType.equalsIgnoreCase("int") && dOption != null && dOption.trim().length() > 0 && dOption.length() < 35 &&
						(isOptionList || !isOptionListOnly) && isEnabled && excludedFields.indexOf(dValue) < 0)
				{
					Vector tempVector = new Vector();
					tempVector.addElement(prefixes[i] + dValue);
					tempVector.addElement(dOption);
					tempVector.addElement(dKey);
					outRset.addRow(tempVector);
				}
				tempRset.next();
			}
		}
		m_binder.addResultSet(outRsetName, outRset);
		SharedObjects.putTable(outRsetName, outRset);
	}

	/**
	 * Creates and populates a resultset of localized captions (in the column
	 * named "dOption") for metadata fields in UserMetaDefinition. These
	 * captions are suitable for including in an option list. The values are
	 * the corresponding field names. If UserMetaDefinition has no fields,
	 * then the resultset will be empty.
	 * <p>
	 * <ul>
	 * <LI> The 1st parameter specifies the name of the resultset to set.
	 * </ul>
	 */
	public void getUserMetaDefinitionOptionsList()
		throws ServiceException, DataException
	{
		int numParams = m_currentAction.getNumParams();
		if (numParams < 1)
		{
			String msg = "getRecordsMetaDefinitionOptionsList(): must specify name of output resultset";
			throw new ServiceException(msg);
		}

		String outRsetName = m_currentAction.getParamAt(0);
		DataResultSet outRset = new DataResultSet(new String[] { "dValue", "dOption", "dKey" });

		String[] keys = { "UserMetaDefinition" };
		for (int i = 0; i < keys.length; i++)
		{
			String dKey = keys[i];
			ResultSet tempRset = SharedObjects.getTable(dKey);
			if (tempRset == null || tempRset.isEmpty())
			{
				continue;
			}
			tempRset.first();
			while (tempRset.isRowPresent())
			{
				String dValue = ResultSetUtils.getValue(tempRset, "umdName");
				String dOption = ResultSetUtils.getValue(tempRset, "umdCaption");
				String dType = ResultSetUtils.getValue(tempRset, "umdType");
				if (dValue != null && dType != null && !dType.equalsIgnoreCase("date") &&
						!dType.equalsIgnoreCase("int") && dOption != null && dOption.trim().length() > 0 && dOption.length() < 35)
				{
					// The stored caption is treated as a locale key and replaced by its text for
					// the current service before it is listed.
					dOption = LocaleResources.getString(dOption, m_service);
					Vector tempVector = new Vector();
					tempVector.addElement(dValue);
					tempVector.addElement(dOption);
					tempVector.addElement(dKey);
					outRset.addRow(tempVector);
				}
				tempRset.next();
			}
		}
		m_binder.addResultSet(outRsetName, outRset);
		SharedObjects.putTable(outRsetName, outRset);
	}

	/**
	 * Creates and populates a resultset of captions (in the column
	 * named "dOption") for metadata fields in FoldersMetaDefinition and
	 * FoldersCustomMetaDefinition. These captions are suitable for
	 * including in an option list. The values are the corresponding field
	 * name.
	 * <p>
	 * Only fields with type:
	 * <ul>
	 * <li> date
	 * </ul>
	 * are included in the list. The caption is the field's caption. If
	 * the tables have no fields of this type, then the resultset
	 * will be empty.
	 * <p>
	 * <ul>
	 * <LI> The 1st parameter specifies the name of the resultset to set.
	 * </ul>
	 */
	public void getFoldersDatesMetaDefinitionOptionsList()
		throws ServiceException, DataException
	{
		int numParams = m_currentAction.getNumParams();
		if (numParams < 1)
		{
			String msg = "getFoldersDatesMetaDefinitionOptionsList(): must specify name of output resultset";
			throw new ServiceException(msg);
		}
		String outRsetName = m_currentAction.getParamAt(0);
		DataResultSet outRset = new DataResultSet(new String[] { "dValue", "dOption", "dKey" });
		String[] keys = { "FoldersMetaDefinition", "FoldersCustomMetaDefinition" };
		// Empty prefixes make the values bare field names, unlike the other folder option list.
		String[] prefixes = { "", "" };
		boolean disableLastItemAddedDateCheck = SharedObjects.getEnvValueAsBoolean("DisableLastItemAddedDateCheck", false);
		for (int i = 0; i < keys.length; i++)
		{
			String dKey = keys[i];
			ResultSet tempRset = SharedObjects.getTable(dKey);
			if (tempRset == null || tempRset.isEmpty())
			{
				continue;
			}
			tempRset.first();
			while (tempRset.isRowPresent())
			{
				String dValue = ResultSetUtils.getValue(tempRset, "dName");
				String dOption = ResultSetUtils.getValue(tempRset, "dCaption");
				String dType = ResultSetUtils.getValue(tempRset, "dType");
				// if "DisableLastItemAddedDateCheck is true then need to exclude the dLastItemAddedDate field
				if((!dValue.equalsIgnoreCase("dLastItemAddedDate")||!disableLastItemAddedDateCheck)&&
					dType != null && dType.equalsIgnoreCase("date") &&
					dOption != null && dOption.trim().length() > 0 && dOption.length() < 35)
				{
					Vector tempVector = new Vector();
					tempVector.addElement(prefixes[i] + dValue);
					tempVector.addElement(dOption);
					tempVector.addElement(dKey);
					outRset.addRow(tempVector);
				}
				tempRset.next();
			}
		}
		m_binder.addResultSet(outRsetName, outRset);
		SharedObjects.putTable(outRsetName, outRset);
	}

	/**
	 * Creates and populates a resultset of captions (in the column
	 * named "dOption") for the document date fields and the date fields in
	 * DocMetaDefinition and AllAuxiliaryMetadataFields. These captions are
	 * suitable for including in an option list. The values are the
	 * corresponding field name.
	 * <p>
	 * Only fields with type:
	 * <ul>
	 * <li> date
	 * </ul>
	 * are included in the list. The caption is the field's caption.
	 * <p>
	 * <ul>
	 * <LI> The 1st parameter specifies the name of the resultset to set.
	 * </ul>
	 */
	public void getRecordsDatesMetaDefinitionOptionsList()
		throws ServiceException, DataException
	{
		int numParams = m_currentAction.getNumParams();
		if (numParams < 1)
		{
			String msg = "getRecordsDatesMetaDefinitionOptionsList(): must specify name of output resultset";
			throw new ServiceException(msg);
		}
		String outRsetName = m_currentAction.getParamAt(0);
		DataResultSet outRset = new DataResultSet(new String[] { "dValue", "dOption", "dKey" });

		ViewFields metaFields = new ViewFields(m_service);
		// add the standard document date fields
		metaFields.addDocDateFields(true, true);
		Vector fieldDefs = metaFields.m_viewFields;
		int numFields = fieldDefs.size();
		for (int i = 0; i < numFields; ++i)
		{
			FieldDef def = (FieldDef)fieldDefs.elementAt(i);
			String name = def.m_name;
			String caption = def.m_caption;
			Vector v = new Vector();
			v.addElement(name);
			// Only captions starting with "ap" are looked up as locale keys; other captions are
			// listed as given.
			if (caption.startsWith("ap"))
			{
				caption = LocaleResources.getString(caption, m_service);
			}
			v.addElement(caption);
			// Standard document date fields are tagged with DocMetaDefinition as their source
			// table.
			v.addElement("DocMetaDefinition");
			outRset.addRow(v);
		}

		String[] keys = { "DocMetaDefinition", "AllAuxiliaryMetadataFields"};
		String[] prefixes = { "", "" };
		// Checked once before the loop so every row uses the same answer.
		boolean enableNewRevisionDate = MetaFieldUtils.hasDocMetaDef("xNewRevisionDate");
		for (int i = 0; i < keys.length; i++)
		{
			String dKey = keys[i];
			ResultSet tempRset = SharedObjects.getTable(dKey);
			if (tempRset == null || tempRset.isEmpty())
			{
				continue;
			}
			tempRset.first();
			while (tempRset.isRowPresent())
			{
				String dValue = ResultSetUtils.getValue(tempRset, "dName");
				String dOption = ResultSetUtils.getValue(tempRset, "dCaption");
				String dType = ResultSetUtils.getValue(tempRset, "dType");
				// xNewRevisionDate is only offered when it is a defined document field
				if( (!dValue.equalsIgnoreCase("xNewRevisionDate") || enableNewRevisionDate) &&
						dType != null && dType.equalsIgnoreCase("date") &&
						dOption != null && dOption.trim().length() > 0 && dOption.length() < 35)
				{
					Vector tempVector = new Vector();
					tempVector.addElement(prefixes[i] + dValue);
					tempVector.addElement(dOption);
					tempVector.addElement(dKey);
					outRset.addRow(tempVector);
				}
				tempRset.next();
			}
		}
		m_binder.addResultSet(outRsetName, outRset);
		SharedObjects.putTable(outRsetName, outRset);
	}

	/**
	 * Creates and populates a resultset of captions (in the column
	 * named "dOption") for metadata fields in
	 * RetentionStepsMetaDefinition. These captions are suitable for
	 * including in an option list. The values are the corresponding field
	 * name. The caption is the field's caption. If RetentionStepsMetaDefinition
	 * has no fields, then the resultset will be empty.
	 * <p>
	 * <ul>
	 * <LI> The 1st parameter specifies the name of the resultset to set.
	 * </ul>
	 */
	public void getRetStepsMetaDefinitionOptionsList()
		throws ServiceException, DataException
	{
		int numParams = m_currentAction.getNumParams();
		if (numParams < 1)
		{
			String msg = "getRetStepsMetaDefinitionOptionsList(): must specify name of output resultset";
			throw new ServiceException(msg);
		}
		String outRsetName = m_currentAction.getParamAt(0);
		getRetStepsMetaDefinitionOptionsList(outRsetName, m_binder);
	}

	/**
	 * Builds the retention step metadata option list and stores it under the
	 * given name in the shared tables and, when given, in the binder.
	 * @param outRsetName
	 * @param binder
	 * @throws ServiceException
	 * @throws DataException
	 */
	public static void getRetStepsMetaDefinitionOptionsList(String outRsetName, DataBinder binder)
			throws ServiceException, DataException
	{
		DataResultSet outRset = new DataResultSet(new String[] { "dValue", "dOption", "dKey" });

		String[] keys = { "RetentionStepsMetaDefinition" };
		for (int i = 0; i < keys.length; i++)
		{
			String dKey = keys[i];
			ResultSet tempRset = SharedObjects.getTable(dKey);
			if (tempRset == null || tempRset.isEmpty())
			{
				continue;
			}
			tempRset.first();
			while (tempRset.isRowPresent())
			{
				String dValue = ResultSetUtils.getValue(tempRset, "dName");
				String dOption = ResultSetUtils.getValue(tempRset, "dCaption");
				String dType = ResultSetUtils.getValue(tempRset, "dType");
				if (dValue != null && dType != null && !dType.equalsIgnoreCase("date") &&
						!dType.equalsIgnoreCase("int") && dOption != null && dOption.trim().length() > 0 && dOption.length() < 35)
				{
					Vector tempVector = new Vector();
					tempVector.addElement(dValue);
					tempVector.addElement(dOption);
					tempVector.addElement(dKey);
					outRset.addRow(tempVector);
				}
				tempRset.next();
			}
		}
		if (binder != null)
		{
			binder.addResultSet(outRsetName, outRset);
		}
		SharedObjects.putTable(outRsetName, outRset);
	}

	/**
	 * walks the rows in the resultset named by the first action parameter
	 * and removes the cached info for each folder
	 *
	 */
	public void clearFoldersCacheInfo()
		throws ServiceException, DataException
	{
		String rsetName = m_currentAction.getParamAt(0);
		ResultSet rset = m_binder.getResultSet(rsetName);
		if (rset == null)
		{
			return;
		}
		rset.first();
		while (rset.isRowPresent())
		{
			String folderID = ResultSetUtils.getValue(rset, "dObjectID");
			// Rows without a folder id are skipped rather than clearing an empty key.
			if (folderID != null && folderID.length() > 0)
			{
				rmaClearFolderCacheInfoEx(folderID);
			}
			rset.next();
		}
	}

	/**
	 * convenience function to return the path of the current category. Will
	 * get the current category from the name of the parent category and/or
	 * parent folder columns.
	 * @param inputSet input result set
	 * @return The path of the current category.
	 * @exception ServiceException
	 * @exception DataException
	 */
	public String rmaGetParentPath(ResultSet inputSet)
			throws ServiceException, DataException
	{
		Vector pathList = rmaGetParentPathList( inputSet );
		String path = null;
		// Only the first path is returned when the category or folder is linked in more than one
		// place.
		if ( pathList.size() > 0 )
		{
			path = (String)pathList.elementAt( 0 );
		}
		else
		{
			path = ""; // empty is our default
		}
		return path;
	}

	/**
	 * convenience function to return all paths of the current category if
	 * linked in more than one location. returns the corresponding paths as
	 * a vector of strings. Will get the current category from the name of
	 * the parent category and/or parent folder columns.
	 * @param inputSet input result set
	 * @return The paths of the current category.
	 * @exception ServiceException
	 * @exception DataException
	 */
	public Vector rmaGetParentPathList(ResultSet inputSet)
		throws DataException, ServiceException
	{
		// Ids are taken in the order xFolderID, xCategoryID, dParentID, dCategoryID; the first
		// non-empty one wins and sets the type to folder or category to match its column.
		String id = ResultSetUtils.getValue(inputSet, "xFolderID" );
		String type = "folder";
		if ( id == null || id.length() <= 0 )
		{
			id = ResultSetUtils.getValue(inputSet, "xCategoryID" );
			type = "category";
		}

		if ( id == null || id.length() <= 0)
		{
			id = ResultSetUtils.getValue(inputSet, "dParentID" );
			type = "folder";
		}
		if ( id == null || id.length() <= 0)
		{
			id = ResultSetUtils.getValue(inputSet, "dCategoryID" );
			type = "category";
		}
		// fall back to an empty id so a list is always returned
		if ( id == null || id.length() <= 0)
		{
			id = "";
		}
		return rmaGetParentPathListEx( type, id);
	}

	/**
	 * returns the paths for the given folders or categories
	 * @param type "category" or "folder"
	 * @param id comma separated ids of the categories or folders
	 * @return The paths of the categories/folders, one entry per id that
	 * could be resolved.
	 * @exception ServiceException
	 * @exception DataException
	 */
	public Vector rmaGetParentPathListEx(String type, String id)
		throws DataException, ServiceException
	{
		Vector pathList = new Vector();

		// Ids are split on commas, with '^' as the escape character.
		Vector idList = StringUtils.parseArrayEx(id, ',' ,'^', true);

		int numValues = idList.size();

		for ( int i=0; i<numValues; i++ )
		{
			String curValue = (String)idList.elementAt(i);
			// Empty entries, such as the one from an empty id, are skipped, so an empty id gives
			// an empty list.
			if ( !curValue.equals( "") )
			{
				DataResultSet pathSet = null;
				try
				{
					// Any failure to resolve one id skips just that id, so the result can hold
					// fewer paths than ids.
					pathSet = rmaGetPathEx(curValue, type, m_workspace, m_binder );
				}
				catch(Exception e)
				{
					// ids whose path cannot be resolved are skipped
					continue;
				}
				StringBuffer buffer = new StringBuffer();
				boolean isLocalized = false;
				int nameIndex = ResultSetUtils.getIndexMustExist(pathSet, "pathname");
				pathSet.first();
				while (pathSet.isRowPresent())
				{
					String curPathName = pathSet.getStringValue(nameIndex);
					// Only the first row of the path, the root, is looked up as a locale string;
					// the rest are used as stored, so rows "a", "b", "c" give "/" + localized "a"
					// + "/b/c".
					if (!isLocalized)
					{
						curPathName = LocaleResources.getString(curPathName, m_service);
						isLocalized = true;
					}
					buffer.append("/" + curPathName);
					pathSet.next();
				}
				String pathString = buffer.toString();
				// Slashes in the joined path are normalized, which also covers path names that
				// hold slashes themselves.
				pathString = FileUtils.directorySlashes(pathString);
 				pathList.addElement(pathString);
			}
		}
		return pathList;
	}

	// returns a metadef resultset for editing
	public void rmaLoadMetaDefFileForEdit() throws DataException, ServiceException
	{
		if (m_currentAction.getNumParams() < 2)
		{
			return;
		}
		// load metadata file for editing/viewing
		// resultset name, local resultset name
		String sourceResultSetName = m_currentAction.getParamAt(0);
		String destResultSetname = m_currentAction.getParamAt(1);

		// get info table
		ResultSet sourceResultSet = SharedObjects.getTable(sourceResultSetName);
		if ((sourceResultSet == null) || sourceResultSet.isEmpty())
		{
			return;
		}
		// create a copy
		DataResultSet destResultSet = new DataResultSet();
		destResultSet.copy(sourceResultSet);
		// rename all fields, prepend "m"
		int numFields = destResultSet.getNumFields();
		for (int i=0; i<numFields; ++i)
		{
			String fieldName = sourceResultSet.getFieldName(i);
			destResultSet.renameField(fieldName, "m"+fieldName);
		}

		Vector info = new Vector();
		FieldInfo temp = new FieldInfo();
		temp.m_index = 0;
		temp.m_name = "dDispOrder";
		temp.m_type = 3;
		info.addElement(temp);
		destResultSet.mergeFieldsWithFlags(info, 0);

		// get disp order field
		destResultSet.getFieldInfo("dDispOrder", temp);
		int fieldIndex = temp.m_index;

		// set disp order
		int i=0;
		for (destResultSet.first(); destResultSet.isRowPresent(); ++i)
		{
			destResultSet.setCurrentValue(fieldIndex, Integer.toString(i));
			destResultSet.next();
		}
		destResultSet.first();
		// add to local scope
		m_binder.addResultSet(destResultSetname, destResultSet);
	}

	/**
	 * Save an edited metadata defnition file. This action will take in 4 params: <br/>
	 * 		param 0: Name of the ResultSet that holds the new metadata information <br/>
	 * 		param 1: Name of the file to write the new data into <br/>
	 * 		param 2: Name of the table to create new fields in <br/>
	 * 		param 3: name of the primary key field in param 2 <br/>
	 * The database table is updated with the difference between the old and new definitions.
	 */
	public void rmaSaveMetaDefFileFromEdit() throws DataException, ServiceException
	{
		// validate that there's a disposition list, if not
		// fall back to the resultset on the binder
		ResultSet rs = null;
		String dispositionList = m_binder.getAllowMissing("dDispositionList");
		if ((dispositionList == null) || (dispositionList.length() == 0))
		{
			String sourceResultSetName = m_currentAction.getParamAt(0);
			rs = m_binder.getResultSet(sourceResultSetName);
			if (rs == null)
			{
				throw new ServiceException("!csRmaCategoryMustHaveDisposition");
			}
		}

		Vector dispositionListV = StringUtils.parseArrayEx(dispositionList, '\n', '\n', false);
		String[] dispositionListArray = StringUtils.convertListToArray(dispositionListV);

		if (m_currentAction.getNumParams() < 4)
		{
			return;
		}

		String sourceResultSetName = m_currentAction.getParamAt(0);

		// the shared table must already exist
		ResultSet sourceResultSet = SharedObjects.getTable(sourceResultSetName);
		if (sourceResultSet == null)
		{
			return;
		}

		if (rs == null)
		{

			int fieldCount = Integer.parseInt(dispositionListArray[0]);
			int entryCountPlusOne = dispositionListArray.length / fieldCount;

			// build the edited resultset from the posted list
			DataResultSet destResultSet = new DataResultSet();
			destResultSet.copyFieldInfo(sourceResultSet);

			Hashtable tblFieldIndices = new Hashtable();
			int i=0;
			for (i = 0; i<destResultSet.getNumFields(); ++i)
			{
				tblFieldIndices.put(
					"m" + destResultSet.getFieldName(i),
					new Integer(i));
			}

			for (i=1; i<entryCountPlusOne; ++i)
			{
				Vector tempVector = new Vector();
				for (int j = 0; j < destResultSet.getNumFields(); j++)
				{
					tempVector.addElement("");
				}

				destResultSet.addRow(tempVector);
				destResultSet.setCurrentRow(i-1);
				for (int j=0; j<fieldCount; ++j)
				{
					String fieldName = dispositionListArray[1+j];
					String fieldValue = dispositionListArray[1+j+i*fieldCount];
					Integer index = (Integer)tblFieldIndices.get(fieldName);
					if (index != null)
					{
						destResultSet.setCurrentValue(index, fieldValue);
					}
					if (fieldName.equals("mdName") && (fieldValue.indexOf(" ")>=0))
					{
						throw new ServiceException("Error:  No spaces in field names");
					}
					if (fieldName.equals("mdOptionListKey") && (fieldValue.indexOf(" ")>=0))
					{
						throw new ServiceException("Error:  No spaces in option list key");
					}
				}

			}
			rs = destResultSet;
		}

		// create metdefchanges resultset
		MetaFieldData newMetadata = new MetaFieldData();
		newMetadata.init(rs);
		// publish the new definition
		SharedObjects.putTable(sourceResultSetName, newMetadata);

		// update custom tables (with diff between new/old)
		String databaseTable = m_currentAction.getParamAt(2);
		String primaryKeyField = m_currentAction.getParamAt(3);

		updateCustomTables(sourceResultSet, newMetadata, databaseTable, primaryKeyField);

		SharedObjects.putTable(sourceResultSetName, newMetadata);

		// write local resultset to file
		String fileName = m_currentAction.getParamAt(1);
		NorraNoTables.writeTable(newMetadata, fileName, sourceResultSetName,
			"norraNo/config", m_service);
	}

	public void rmaWriteCustomMetaDefOptions() throws DataException, ServiceException
	{
		if (m_currentAction.getNumParams() < 1)
		{
			return;
		}
		String sourceResultSetName = m_currentAction.getParamAt(0);
		ResultSet sourceResultSet = SharedObjects.getTable(sourceResultSetName);
		if ((sourceResultSet == null) || sourceResultSet.isEmpty())
		{
			return;
		}

		boolean isOptionList = false;

		for(sourceResultSet.first(); sourceResultSet.isRowPresent(); sourceResultSet.next())
		{
			String dIsOptionList = ResultSetUtils.getValue(sourceResultSet,
					"dIsOptionList");
			String dOptionListKey = ResultSetUtils.getValue(sourceResultSet,
					"dOptionListKey");
			String dOptionListEntries = ResultSetUtils.getValue(sourceResultSet,
					"dOptionListEntries");
			isOptionList = StringUtils.convertToBool(dIsOptionList, false);
			if (isOptionList && (dOptionListKey != null)
					&& (dOptionListKey.length() > 0))
			{
				NorraNoTables.writeCustomOptionsList(dOptionListKey,
					dOptionListEntries, m_service);
			}
		}
	}

	public void rmaReloadCustomMetaDefOptions() throws DataException, ServiceException
	{
		NorraNoTables.loadOptionsListsToShared(m_workspace,"customOptionsLists.hda");
	}

	public void updateCustomTables(ResultSet oldMetaDef,
		MetaFieldData newMetaDef, String tablename, String primaryKeyField) throws DataException, ServiceException
	{
		if ((oldMetaDef == null) || (newMetaDef == null))
		{
			return;
		}

		Vector delFieldsNames = new Vector();

		Vector addFields = new Vector();
		Vector changeFields = new Vector();
		Vector ignore = new Vector();

		// prepare names for delete
		Hashtable newHashtable = new Hashtable();
		for (newMetaDef.first(); newMetaDef.isRowPresent();
			newMetaDef.next())
		{
			String dName = ResultSetUtils.getValue(newMetaDef, "dName");
			newHashtable.put(dName, dName);
		}

		for (oldMetaDef.first(); oldMetaDef.isRowPresent(); oldMetaDef.next())
		{
			String dName = ResultSetUtils.getValue(oldMetaDef, "dName");
			if (!newHashtable.containsKey(dName))
			{
				delFieldsNames.addElement(dName);
			}
		}
		ResultSet metaFieldInfo = m_binder.getResultSet("MetaFieldInfo");
		newMetaDef.createDiffList(metaFieldInfo, addFields, changeFields,
				ignore);
		// modify schema
		rmaUpdateMetaTableDesign(tablename, new String[]
			{ primaryKeyField }, addFields, changeFields, delFieldsNames);
		// if all is well refresh the query metadata.
		NorraNoTables.refreshRmaDynamicMetaQueries(m_workspace,true,true);
	}

	/**
	 * Alters the table: adds new fields, drops deleted ones and
	 * recreates changed ones.
	 */
	protected void rmaUpdateMetaTableDesign(String tableName, String[] keys,
		Vector addFields, Vector changeFields, Vector delFields)
		throws DataException
	{
		int nadd = addFields.size();
		int nchange = changeFields.size();
		int ndel = delFields.size();
		FieldInfo[] addInfo = new FieldInfo[nadd + nchange];
		String[] delStrs = new String[nchange + ndel];
		int i;
		for (i = 0; i < nadd; ++i)
		{
			addInfo[i] = (FieldInfo) addFields.elementAt(i);
		}
		for (i = 0; i < ndel; ++i)
		{
			delStrs[i] = (String) delFields.elementAt(i);
		}
		for (i = 0; i < nchange; ++i)
		{
			FieldInfo fi = (FieldInfo) changeFields.elementAt(i);
			addInfo[nadd + i] = fi;
			delStrs[ndel + i] = fi.m_name;
		}
		m_workspace.alterTable(tableName, addInfo, delStrs, keys);
	}

	Hashtable m_folderDeletableHash = new Hashtable();
	public boolean canFolderBeDeleted(String folderID) throws ServiceException, DataException
	{
		// Check folder cache
		String canDelete = (String)m_folderDeletableHash.get(folderID);
		if (canDelete != null)
		{
			return StringUtils.convertToBool(canDelete, false);
		}

		boolean isCannotDelete = false;

		// check if derived is frozen flag is set
		DataResultSet folderInfo = CacheHandler.getCachedQuery(folderID, m_folderMetaQuery, m_workspace, m_binder);
		isCannotDelete = StringUtils.convertToBool(ResultSetUtils.getValue(folderInfo, "dDerivedIsFrozen"), false);
		isCannotDelete = isCannotDelete || StringUtils.convertToBool(ResultSetUtils.getValue(folderInfo, "dIsFrozen"), false);
		if(isCannotDelete)
		{
			m_folderDeletableHash.put(folderID, "0"); //False
			return false;
		}

		//Check every record to see if Records themselves are frozen
		DataBinder binder = new DataBinder();
		binder.putLocal("dFolderID", folderID);
		ResultSet recordsChildren = m_workspace.createResultSet("QFolderInRecordsFoldersMap",binder);
		if(recordsChildren != null && !recordsChildren.isEmpty())
		{
			for(recordsChildren.first(); recordsChildren.isRowPresent(); recordsChildren.next())
			{
				if(!canRecordBeDeleted(recordsChildren))
				{
					m_folderDeletableHash.put(folderID, "0");
					return false;
				}
			}
		}

		String childFolderID = null;
		// check if any descendants has frozen flag set
		DataResultSet folderChildren = CacheHandler.getCachedQuery(folderID, m_folderChildrenQuery, m_workspace, m_binder);
		if(folderChildren != null && !folderChildren.isEmpty())
		{
			for(folderChildren.first(); folderChildren.isRowPresent(); folderChildren.next())
			{
				childFolderID = ResultSetUtils.getValue(folderChildren, "dFolderID");
				isCannotDelete = isCannotDelete || !canFolderBeDeleted(childFolderID);
				if(isCannotDelete)
				{
					m_folderDeletableHash.put(folderID, "0"); //False
					return false;
				}
			}
		}

		m_folderDeletableHash.put(folderID, "1"); //True
		return true;
	}

	Hashtable m_recordDeletableHash = new Hashtable();
	public boolean canRecordBeDeleted(ResultSet docInfo) throws ServiceException, DataException
	{
		String dID = ResultSetUtils.getValue(docInfo, "dID");
		String dSource = ResultSetUtils.getValue(docInfo, "dSource");
		if(dSource == null)
		{
			dSource = "";
		}
		//Check DocCache
		String canDelete = (String)m_recordDeletableHash.get(dSource+dID);
		if(canDelete != null)
		{
			return StringUtils.convertToBool(canDelete, false);
		}

		String docTitle = ResultSetUtils.getValue(docInfo, "dDocTitle");
		if(docTitle == null)
		{
			//Load the doc info by dID, from the external source if one is given
			Properties docProps = new Properties();
			PropParameters args = new PropParameters(docProps);
			docProps.put("dID", dID);
			String query = "QdocInfo";
			if(dSource.length()>0)
			{
				query = dSource + "QexternalDocInfo";
			}
			docInfo = m_workspace.createResultSet(query, args);
			if(!docInfo.isRowPresent())
			{
				return false;
			}
			DataResultSet tempDocInfo = new DataResultSet();
			tempDocInfo.copy(docInfo);
			docInfo = tempDocInfo;
		}

		//Check IsFrozen and DerivedIsFrozen on the record
		boolean isFrozen = StringUtils.convertToBool(ResultSetUtils.getValue(docInfo, "xIsFrozen"), false);
		boolean isDerivedIsFrozen = StringUtils.convertToBool(ResultSetUtils.getValue(docInfo, "xDerivedIsFrozen"), false);
		//We can break here if any one is set.
		if(isFrozen || isDerivedIsFrozen)
		{
			m_recordDeletableHash.put(dSource+dID, "0");
			return false;
		}

		String xFolderID = ResultSetUtils.getValue(docInfo, "xFolderID");

		//Now, check every folder associated to the Record
		if(xFolderID != null && xFolderID.length() > 0)
		{
			ResultSet folderRset = getFolderInfo(xFolderID);
			Vector folderV = StringUtils.parseArrayEx(xFolderID, ',', '^', true);
			String[] folderA = StringUtils.convertListToArray(folderV);

			for(int i = 0; i < folderA.length; i++)
			{
				if(folderA[i] != null && folderA[i].length() > 0)
				{	//We have a properly formatted folderID, we want to now check to see if it's set to some level of "Frozen"
					folderRset = getFolderInfo(folderA[i]);
					if(folderRset != null)
					{
						String folderIsFrozen = ResultSetUtils.getValue(folderRset, "dIsFrozen");
						String folderDerivedIsFrozen = ResultSetUtils.getValue(folderRset, "dDerivedIsFrozen");
						if(StringUtils.convertToBool(folderIsFrozen, false) || StringUtils.convertToBool(folderDerivedIsFrozen, false))
						{	//If any folder associated to this Record is frozen, we cannot delete it, we break immediately
							m_recordDeletableHash.put(dSource+dID, "0");
							return false;
						}
					}
				}
			}
		}
		m_recordDeletableHash.put(dSource+dID, "1");
		return true;
	}

	protected void rmaCacheDispositionLocationValues() throws DataException
	{
		if ( m_service.isConditionVarTrue("isCachedDispLocations") )
		{
			return;
		}
		String dispositionID = m_binder.getLocal("dDispositionID");
		// escape quotes so the value cannot break out of the SQL literal
		if (dispositionID != null)
		{
			dispositionID = dispositionID.replace("'", "''");
		}
		String dispQuery = "SELECT * FROM Dispositions WHERE dDispositionID = '" + dispositionID + "'";
		ResultSet rset = m_workspace.createResultSetSQL(dispQuery);
		if(rset.isRowPresent())
		{
			String dispLocation = ResultSetUtils.getValue(rset, "dDispLocation");
			if(dispLocation == null)
			{
				dispLocation = "";
			}
			String dispLocation2 = ResultSetUtils.getValue(rset, "dDispLocation2");
			if(dispLocation2 == null)
			{
				dispLocation2 = "";
			}
			m_binder.putLocal("dDispLocation", dispLocation);
			m_binder.putLocal("dDispLocation2", dispLocation2);
			DataResultSet drset = new DataResultSet();
			drset.copy(rset);
			m_service.setCachedObject("DispositionInfo", drset);
			m_service.setConditionVar("isCachedDispLocations", true);
		}
	}

	public void rmaClearFoldersCacheInfoResultSet() throws ServiceException, DataException
	{
		String folders = m_binder.getLocal("ClearCacheFoldersList");
		if (folders == null || folders.length() == 0)
		{
			return;
		}
		Vector list =  StringUtils.parseArray(folders, ',', '^');
		rmaClearFoldersCacheInfoResultSetEx(list);
	}

	public void rmaClearFoldersCacheInfoResultSetEx(Vector list) throws ServiceException, DataException
	{
		if (list == null || list.isEmpty())
		{
			return;
		}

		for(int i=0; i<list.size(); ++i)
		{
			String folderID = (String)list.elementAt(i);
			if (folderID != null && folderID.length()>0)
			{
				rmaClearFolderCacheInfoEx(folderID);
			}
		}
	}

	public void loadRecordsMetaDocMetaStandardMeta() throws DataException, ServiceException
	{
		String rsetName = m_currentAction.getParamAt(0);
		DataResultSet drset = loadRecordsMetaDocMetaStandardMetaEx();
		m_binder.addResultSet(rsetName, drset);
	}

	/**
	 * This function gathers ALL metadata fields (ContentServer standard, Docmeta fields, and management Meta fields)
	 * and loads it into a dataresultset, and loads the fields that the user wants to exclude into one dataresultset.
	 * @throws DataException
	 * @throws ServiceException
	 */
	public void loadAllMetadataFields() throws DataException, ServiceException
	{
		// ALL standard Meta fields
		DataResultSet drset = loadRecordsMetaDocMetaStandardMetaEx();
		DataResultSet excludeResultSet = SharedObjects.getTable("MetaDataFieldsNotToAudit");
		if(excludeResultSet == null)
		{
			m_service.createServiceException(null, "!csMetaDataFieldsNotToAuditNotLoaded");
		}
		FieldInfo info = new FieldInfo();

		info.m_name = "dValue";
		Vector vinfo = new Vector();
		vinfo.addElement(info);

		drset.mergeFieldsWithFlags(vinfo,0);
		FieldInfo[] fi = ResultSetUtils.createInfoList(drset, new String[]{"dName","dValue"},true);

		//this table contains fields that are important and should not be selectable
		DataResultSet arset = SharedObjects.getTable("NotSelectableAuditMetaDataFields");

		//Fields in the not selectable table are removed,
		//fields not found in the exclude audit table get "1",
		//the rest keep an empty value and are not audited.

		for (drset.first(); drset.isRowPresent(); drset.next())
		{
			String fieldName = drset.getStringValue(fi[0].m_index);
			excludeResultSet.first();//rewind resultSet to top in order to look for one field
			if(arset!= null)
			{
				arset.first();
			}
			if(arset != null && arset.findRow(0, fieldName) != null)
			{
				drset.deleteCurrentRow();
				drset.previous();
			}else if(excludeResultSet.findRow(0, fieldName) == null)//meaning that fieldname is not found in excludAudit list
			{
				drset.setCurrentValue(fi[1].m_index, "1");
			}
		}
		m_binder.addResultSet("MetaDataFieldsNotToAudit", excludeResultSet);
		m_binder.addResultSet("AUDIT_META_FIELDS_INFO", drset);

	}

	protected DataResultSet loadRecordsMetaDocMetaStandardMetaEx() throws DataException, ServiceException
	{
		// build a Data result set.
		DataResultSet drset = new DataResultSet(new String [] {"dName", "dCaption"});

		// add a list of standard metadata fields.
		ViewFields metaFields = new ViewFields(m_service);

		metaFields.addStandardDocFields();
		metaFields.addDocFlags(true);
		metaFields.addDocDateFields(true, true);

		// add the standard fields to data result set, replacing blank spaces in captions with _
		Vector fieldDefs = metaFields.m_viewFields;
		int numFields = fieldDefs.size();
		for (int i=0; i<numFields; ++i)
		{
			FieldDef def = (FieldDef)fieldDefs.elementAt(i);
			String name = def.m_name;
			String caption = def.m_caption;
			if (caption.indexOf(" ")>=0)
			{
				caption = caption.replaceAll(" " , "_");
			}
			Vector v = new Vector();
			v.addElement(name);
			v.addElement(caption);
			drset.addRow(v);
		}

		// add all docmeta fields.
		ResultSet cfields = SharedObjects.getTable("DocMetaDefinition");
		if (cfields == null)
		{
			m_service.createServiceException(null, "!csCustomContentDefNotLoaded");
		}
		drset.merge("dName", cfields, false);
		//add all rma metafields
		ResultSet rfields = SharedObjects.getTable("RecordsMetaDefinition");
		if (rfields == null)
		{
			m_service.createServiceException(null, "!csCheckinCustomDefsNotLoaded");
		}
		drset.merge("dName", rfields, false);

		return drset;
	}

	/**
	 * Save the list of fields that user do NOT want to audit to customMetaFeildsNotToAudit.hda
	 * and reload it. The field names are read from the binder value named by param 0.
	 * @throws DataException if error saving ResultSet
	 * @throws ServiceException if error retrieving ResultSet MetaDataFieldsNotToAudit
	 */
	public void saveMetaDataFieldsNotToAudit() throws DataException, ServiceException
	{
		String auditDataName = m_currentAction.getParamAt(0);

		//get the excludeAudit resultSet;
		DataResultSet excludeResultSet = SharedObjects.getTable("MetaDataFieldsNotToAudit");
		if(excludeResultSet == null)
		{
			m_service.createServiceException(null, "!csMetaDataFieldsNotToAuditNotLoaded");
		}

		//get all fields that will NOT be audited
		String auditData = m_binder.getActiveAllowMissing(auditDataName);
		Vector auditDataVector = StringUtils.parseArrayEx(auditData, '\n','\n', true);

		DataResultSet drset = new DataResultSet(new String [] {"FieldName"});

		//Add only those selected fields which SHOULD NOT be audited to the data resultSet.
		int i=0;
		for(; i < auditDataVector.size(); ++i)
		{
			Vector v = new Vector();
			String fieldName = (String)auditDataVector.elementAt(i);
			if(fieldName != null && fieldName.length() > 0)
			{
				v.addElement(fieldName);
				drset.addRow(v);
			}
		}

		// write the fields NOT to be audited
		NorraNoTables.writeMetaDataFieldsNotToAuditTable(drset, m_service);
		// reload the shared table from "customMetaFeildsNotToAudit.hda"
		NorraNoTables.loadTable(m_workspace,  "customMetaFeildsNotToAudit.hda", "MetaDataFieldsNotToAudit");

		//Initialize the static list used in NorraNoAudit.java
		NorraNoAudit.loadMetadataFieldsThatAreNotLogged();
	}

	/**
	 * map a resultset of environment values to their state on the main binder in the correct
	 * format.
	 */
	public void mergeRmaEnvironment() throws DataException, ServiceException
	{
		String strResultSet = m_currentAction.getParamAt(0);
		String strMetaResultSet = m_currentAction.getParamAt(1);
		DataResultSet metaResultSet = SharedObjects.getTable(strMetaResultSet);
		if( ( metaResultSet == null ) || (! metaResultSet.first() ) )
		{
			return;
		}
		int count = metaResultSet.getNumRows();
		String[] theFields = new String[count];
		Vector theValues = new Vector();
		String tempString = null;
		String newString = null;
		Date tempDate = null;
		String type = null;
		for( int i = 0; i < count; ++i )
		{
			tempString = (String) metaResultSet.getCurrentRowProps().get("dName");
			type = (String) metaResultSet.getCurrentRowProps().get("dType");
			if( (tempString != null) && (!tempString.equals("")) )
			{
				theFields[i] = tempString;
				boolean fromBinder = true;
				newString = m_binder.getActiveAllowMissing(tempString);
				if (newString == null)
				{
					fromBinder = false;
					newString = SharedObjects.getEnvironmentValue(tempString);
				}
				if( newString != null )
				{
					if( (type != null) && type.trim().equalsIgnoreCase("date") )
					{
						if (fromBinder)
						{
							tempDate = LocaleResources.parseDate(newString, m_service);
							newString = LocaleUtils.formatODBC(tempDate);
							theValues.addElement(newString);
						}
						else
						{
							tempDate = LocaleUtils.parseODBC(newString);
							newString = LocaleResources.localizeDate(tempDate, m_service);
							theValues.addElement(newString);

						}
					}
					else if( (type != null) && type.trim().equalsIgnoreCase("checkbox") )
					{
						if ( StringUtils.convertToBool(newString, false) )
						{
							newString = "1";
						}
						else
						{
							newString = "0";
						}
						theValues.addElement(newString);
					}
					else
					{
						theValues.addElement(newString);
					}
				} else {
					//newString is null just pass in empty String to init field
					theValues.addElement("");
				}
			}
			metaResultSet.next();

		}

		DataResultSet theResultset = new DataResultSet(theFields);
		theResultset.addRow(theValues);
		m_binder.addResultSet(strResultSet, theResultset);

	}

	/**
	 * Validate user entered metadata. This action requires two parameters:<br/>
	 * 		param 0: Name of the resultset holding the metadata values <br/>
	 * 		param 1: true or false flag indicating whether or not to use
	 * 			Content Servers searching/presentation/security to search database.  If false,
	 * 			Content Servers is never used for searches. <br/>
	 */
	public void validateRmaMetaData() throws ServiceException, DataException
	{
		if (m_currentAction.getNumParams() < 2)
		{
			String msg = "validateRmaMetaData()" +
					"requires the name of the resultset and use content server security flag (true or false)";
			throw new ServiceException(msg);
		}

		String rsetName = m_currentAction.getParamAt(0);
		boolean useCSSecurity = StringUtils.convertToBool(m_currentAction.getParamAt(1), false);
		validateMetaDataEx(rsetName, useCSSecurity);
	}

    public void updateDispositionActions() throws DataException, ServiceException {
      String flag = m_currentAction.getParamAt(0);
      boolean isEdit = flag.equalsIgnoreCase("edit");
      boolean isDelete = flag.equalsIgnoreCase("delete");
  
      boolean doExport = false;
      if(!isDelete) {
        boolean requireApproval = StringUtils.convertToBool(m_binder.getLocal("dDoExport"), false);     
        doExport = StringUtils.convertToBool(m_binder.getLocal("dDoExport"), false); 
        if(!requireApproval && doExport) {
          m_service.createServiceException(null,"!csRmaCanNotAutoProcessServiceRequireArchive");
        }   
      }
      validateLocalParameters();
      String query = "IdispositionAction";
      if(isEdit) {
        query = "UdispositionAction";
      } else if(isDelete) {
        query = "DdispositionAction";
      }
      
      if(!isDelete) {
        String actionServiceString = m_binder.getLocal("dActionName");
        m_binder.putLocal("dActionService1String", actionServiceString);
        m_binder.putLocal("dActionService2", "");
        m_binder.putLocal("dActionService2String", "");
        m_binder.putLocal("dUserMarkComplete", "0");
      }
      
      m_workspace.execute(query, m_binder);    
      NorraNoTables.loadDispositionActionsList(m_workspace);
    }

    public void validateLocalParameters() throws ServiceException, DataException {
        DataResultSet drset = (DataResultSet)SharedObjects.getTable("DispositionActionServicesList");
        String actionService = (String)m_binder.getLocal("dActionService");
        int indexOfValue = ResultSetUtils.getIndexMustExist(drset, "dValue");
        Vector row = drset.findRow(indexOfValue, actionService);
        if(row != null) {
            boolean mustHaveParam = StringUtils.convertToBool(ResultSetUtils.getValue(drset,"dMustHaveParam"), false);
            String localParameters = (String)m_binder.getLocal("dLocalParameters");
            Vector paramList = new Vector();
            if(localParameters.length() > 0) {
               paramList = StringUtils.parseArrayEx(localParameters, ',', '^', true);
            }
            if(mustHaveParam && paramList.size() == 0) {
                String msg = LocaleUtils.encodeMessage("csRMACustomDispActionMustHaveParameter",null
                    ,LocaleResources.getString("wwRmaActionService",m_service), actionService
                    ,LocaleResources.getString("wwRmaActionLocalParameters",m_service));
                throw new ServiceException(msg);
            }
            String allowedParamList = (String)ResultSetUtils.getValue(drset,"dAllowedParamList");
            Vector allowedParamListVec = new Vector();
            if(allowedParamList.length() > 0)
            {
                allowedParamListVec = StringUtils.parseArrayEx(allowedParamList, ',', '^', true);
                if(allowedParamListVec.size() < paramList.size()) {
                    String msg = LocaleUtils.encodeMessage("csRMACustomDispActionContainsInvalidParameter",null
                      ,LocaleResources.getString("wwRmaActionLocalParameters",m_service),allowedParamList);
                    throw new ServiceException(msg);
                }
                for(int i=0; i<paramList.size(); i++) {
                    String temp = (String)paramList.elementAt(i);
                    int index = temp.indexOf('=');
                    if(index < 0) {
                        String msg = LocaleUtils.encodeMessage("csRMACustomDispActionContainsInvalidParameter3", null
                                ,LocaleResources.getString("wwRmaActionLocalParameters",m_service), temp);
                        throw new ServiceException(msg);
                    }
                    String name = temp.substring(0, index);
                    if(!allowedParamListVec.contains(name)) {
                        String msg = LocaleUtils.encodeMessage("csRMACustomDispActionContainsInvalidParameter2", null
                        ,LocaleResources.getString("wwRmaActionLocalParameters",m_service),name,allowedParamList);
                        throw new ServiceException(msg);
                    }
                    if(name.equals("NumberOfRevisions")) {
                        //Retrieve the actual value and try parsing it.
                        String value = temp.substring((index+1), temp.length());
                        int intValue = -1;
                        try {                        
                            intValue = Integer.parseInt(value);
                        } catch(NumberFormatException e) {
                            String msg = LocaleUtils.encodeMessage("csRMACustomDispActionContainsNonInteger",null);
                            throw new ServiceException(msg);
                        }
                        
                        if(intValue < 0){
                            String msg = LocaleUtils.encodeMessage("csRMACustomDispActionContainsNonNegativeNumber",null);
                            throw new ServiceException(msg);
                        }
                    }
                }
            }
        }
    }
    
    /**
      * This method builds the screening report data and saves it to a file in
      *   the report directory (by default norraNo/reports in the
      *   application data directory), so that the data can be reviewed at a later time.
      *
      */
     public void saveReportData()
       throws ServiceException, DataException
     {

    String reportApp = (String)m_binder.getLocal("ReportApp");
    if ( reportApp == null || reportApp.length() == 0 )
    	reportApp = "RMA";
    
       DataBinder newBinder = new DataBinder();
    addScreeningReportDataEx(null,newBinder,false,reportApp);

    saveReportDataEx(newBinder, reportApp);
     }

     public void saveReportDataEx(DataBinder reportBinder, String dirType)
       throws ServiceException, DataException
     {
       String inData = m_binder.getAllowMissing("dInData");
       String reportPrefix = "report_";
    
       //First check for any event filters that may provide a non-default directory
       m_binder.putLocal("dirType",dirType);
       PluginFilters.filter("getReportDir", m_workspace, m_binder, m_service);
       String reportDir = m_binder.getLocal("reportDir");
       if ( dirType.equalsIgnoreCase("RMAFreeze") && (reportDir == null || reportDir.length() == 0) ) {
       	reportDir = getRmaFreezeDir();
       	reportPrefix = "freeze_";
       }

       if ( reportDir == null || reportDir.length() == 0 )
       	reportDir = getRmaReportDir();

       String reportFilePath = getReportFilePath(inData, reportDir);

       boolean isWrite = true;
       boolean mustExist = true;
       if ( reportFilePath == null || reportFilePath.length() == 0 )
       {
         Date dte = new Date();
         long timestamp = dte.getTime();
         String reportName = reportPrefix + timestamp;
         reportName = StringUtils.removeWhitespace(reportName) + ".hda";

         isWrite = true;
         m_binder.putLocal("dInData", "file:" + reportName);
         reportFilePath = reportDir + reportName;
       }

       int status = FileUtils.checkFile(reportFilePath, true, true); 
       if ( status == 0 )
         {
         mustExist = true;
	}
       ResourceUtils.serializeDataBinder(FileUtils.getDirectory(reportFilePath),FileUtils.getName(reportFilePath), reportBinder, isWrite, mustExist);
      }

     public void saveFreezeInclusionData()
       throws ServiceException, DataException
     {
        String freezeDir = getRmaFreezeDir();

        Date date = new Date();
        long timestamp = date.getTime();
        String fileName = "freeze_" + timestamp;
        fileName = StringUtils.removeWhitespace(fileName) + ".hda";
        m_binder.putLocal("dInData", "file:" + fileName);

        String filePath = freezeDir + fileName;
       	m_binder.clearResultSets();

       	ResourceUtils.serializeDataBinder(FileUtils.getDirectory(filePath), FileUtils.getName(filePath), m_binder, true, true);
     }

     public static String getRmaReportDir()
       throws ServiceException, DataException
     {
       String dataDir = DirectoryLocator.getAppDataDirectory();
       String subDir = "norraNo/reports/";

       FileUtils.checkOrCreateSubDirectory(dataDir,subDir);

       return dataDir + subDir;
     }

     public String getRmaLogDir()
       throws ServiceException, DataException
     {
       String dataDir = DirectoryLocator.getAppDataDirectory();
       String subDir = "norraNo/log/";

       FileUtils.checkOrCreateSubDirectory(dataDir,subDir);

       return dataDir + subDir;
     }

     public static String getRmaFreezeDir()
       throws ServiceException, DataException
     {
       String dataDir = DirectoryLocator.getAppDataDirectory();
       String subDir = "norraNo/freezes/";

       FileUtils.checkOrCreateSubDirectory(dataDir,subDir);

       return dataDir + subDir;
     }

     public static String getReportFilePath(String inData, String path)
       throws ServiceException, DataException
     {
       String reportFilePath = null;
       if ( inData != null && inData.length() > 0 )
       {
         String fileStr = "file:";
         int index = inData.indexOf(fileStr);
         if ( index >= 0 )
         {
           reportFilePath = inData.substring(index + fileStr.length());
         }
       }
       
       if ( reportFilePath != null && reportFilePath.length() > 0 )
         reportFilePath = path + reportFilePath;

       return reportFilePath;
     }

     public void deleteReportData()
       throws ServiceException, DataException
     {
       String rmaReportObjectType = m_binder.getLocal("rmaReportObjectType");
       if(rmaReportObjectType != null && rmaReportObjectType.equals("CUSTOM")){
       	return;
       }

		String dirType = m_currentAction.getParamAt(0);
       String inData = m_binder.get("dInData");
       m_binder.putLocal("dirType",dirType);
       PluginFilters.filter("getReportDir", m_workspace, m_binder, m_service);
       String reportDir = m_binder.getLocal("reportDir");
       if ( reportDir == null || reportDir.length() == 0 )
         reportDir = getRmaReportDir();
       String reportFilePath = getReportFilePath(inData, reportDir);

       // As in readReportData, a path that resolves outside the report directory is not touched.
       if ( reportFilePath != null && reportFilePath.length() > 0 && isInsideDirectory(reportFilePath, reportDir) )
       {
         FileUtils.deleteFile(reportFilePath);
       }
     }

     public void deleteScheduledFreezeData()
       throws ServiceException, DataException
     {
       String inData = m_binder.get("dInData");
       String freezeDir = getRmaFreezeDir();

       String fileName = null;
       String filePath = null;

       String fileStr = "file:";
       int index = inData.indexOf(fileStr);
       if ( index >= 0 )
      {
         fileName = inData.substring(index + fileStr.length());
      }

       if ( fileName != null && fileName.length() > 0 )
         filePath = freezeDir + fileName;

       if ( filePath != null && filePath.length() > 0 && isInsideDirectory(filePath, freezeDir) )
       {
         FileUtils.deleteFile(filePath);
       }
     }


     public void validateReportData()
       throws ServiceException, DataException
     {
       // check for recurrence variables...
       boolean isRecurring = StringUtils.convertToBool(m_binder.getAllowMissing("dIsRecurring"), false);

       if ( isRecurring )
       {
         String dPeriod = m_binder.getAllowMissing("dPeriod");
         String dPeriodUnits = m_binder.getAllowMissing("dPeriodUnits");

         if ( dPeriod == null || dPeriod.length() == 0 )
           throw new ServiceException("!csRmaPeriodMustBeSpecified");

         int periodLength = Integer.parseInt(dPeriod);
         if ( periodLength <= 0 )
           throw new ServiceException("!csRmaPeriodMustGreaterThanZero");

         if ( dPeriodUnits == null || dPeriodUnits.length() == 0 )
           throw new ServiceException("!csRmaPeriodMustSelectPeriodUnits");
      }
       else
       {
         // set recurrence variables to blank
         m_binder.putLocal("dIsRecurring", "0");
         m_binder.putLocal("dPeriod", "");
         m_binder.putLocal("dPeriodUnits", "");
      }

       String dRequestedDate = m_binder.getLocal("dRequestedDate");
       LocaleResources.parseDate(dRequestedDate, m_service);
     }

     public void validateFreezeNotificationData()
       throws ServiceException, DataException
     {
       // check for recurrence variables...
       String dPeriod = m_binder.getAllowMissing("dPeriod");
       String dPeriodUnits = m_binder.getAllowMissing("dPeriodUnits");

       if ( dPeriod == null || dPeriod.length() == 0 )
         throw new ServiceException("!csRmaPeriodMustBeSpecified");

       int periodLength = Integer.parseInt(dPeriod);
       if ( periodLength <= 0 )
         throw new ServiceException("!csRmaPeriodMustGreaterThanZero");

       if ( dPeriodUnits == null || dPeriodUnits.length() == 0 )
         throw new ServiceException("!csRmaPeriodMustSelectPeriodUnits");

       String dRequestedDate = m_binder.getLocal("dRequestedDate");
       LocaleResources.parseDate(dRequestedDate, m_service);
     }

     public void resetTaskStatus()
       throws ServiceException, DataException
     {
       String status = "N";
       if ( StringUtils.convertToBool(m_binder.get("dIsRecurring"),false) )
       	status = "R";
       m_binder.putLocal("dStatus", status);
     }

		   public void resetJobStatus()
      throws ServiceException, DataException
    {
      String status = "I";
      String taskID = (String)m_binder.getLocal("dTaskID");

      m_binder.putLocal("dSjState" , status);
      m_binder.putLocal("sjState" , "resubmit");
      if ( taskID != null )
	    	m_binder.putLocal("dSjName" , taskID);
      m_workspace.execute("UscheduledJobState" , m_binder);
    }


     public void removeScheduledJob()
       throws DataException, ServiceException
     {
       String dSjName = (String)m_binder.getLocal("dSjName");
       if ( dSjName == null || dSjName.length() == 0 )
         return;

       ScheduledJobHandler m_scheduledJobHandler = (ScheduledJobHandler)ComponentClassFactory.createClassInstance(
                      "ScheduledJobHandler", "zendatra.server.jobs.ScheduledJobHandler", "!csWfCreateHandlerFailed");

       m_scheduledJobHandler.init(m_service);
       m_scheduledJobHandler.deleteJob();
     }

    // Processing methods (for running the actual screening/disposition process)

    /**
      * Notes:  This method is called for a screening activity for which a report
      *                       has been stored; it loads the stored report data named by dInData
      *                       and runs the matching report command so that the results are checked in.
      *
      */
    public void processScreeningReport()
      throws ServiceException, DataException
    {
      boolean isManual = false;
      boolean isOverwriteSearchFormat = true;
      if( m_currentAction.getNumParams() > 0 && m_currentAction.getParamAt(0).equalsIgnoreCase("isManual") ) 
      {
        isManual = true;
      }

      try
      {
	      String inData = m_binder.get("dInData");

	      if ( inData == null || inData.length() == 0 )
	      	return;

	      String sep = ":";
	      int index = inData.indexOf(sep);
	      if ( index < 0 )
	      	return;

	      String type = inData.substring(0,index);
	      String dataDir = "";
	      String reportName = "";

	      if ( type.equalsIgnoreCase("file") )
	      {
	        String fileType = "file:";
	       	reportName = inData.substring(fileType.length());
	       	dataDir = DirectoryLocator.getAppDataDirectory() + "norraNo/reports/"; 
	       	
	       	ResourceUtils.serializeDataBinder(dataDir,reportName, m_binder, false, true);
    		  // Checkin the results
    		  String searchType = m_binder.getLocal("RmaSearchTable");
    		  String taskName = m_binder.get("dTaskName");
    		  m_binder.putLocal("isCheckinReport", "1");

    		  if ( searchType == null || searchType.length() == 0 )
    		  {
    		    throw new ServiceException(LocaleResources.getString("csRmaSearchTableNotSpecifiedCannotGenerateReport", m_service) );
    		  }

    		  String command = null;
    			String reportTemplate = m_binder.getAllowMissing("rpReportTemplate");
    			String reportType = "";
    			if (reportTemplate != null && reportTemplate.indexOf(",") > 0) {
    			    reportType = reportTemplate.substring(reportTemplate.indexOf(",")+1);
    			    reportTemplate = reportTemplate.substring(0,reportTemplate.indexOf(","));
    			    m_binder.putLocal("rpReportTemplate",reportTemplate);
    			}    			  		  
    			if (searchType.equalsIgnoreCase("RECORD"))
    			{
    			    String dSource = (String)m_binder.getLocal("dSource");
    			    boolean isExternalScreening = false;
    			    if(dSource != null && dSource.length() > 0){
    			        Vector dSourceVec = StringUtils.parseArrayEx(dSource, ',', '^', true);
    			        if(dSourceVec.size() == 1 && dSourceVec.elementAt(0).equals("CS")){
    			            isExternalScreening = false;
    			        }else{
    			        	isExternalScreening=true;
    			            m_binder.putLocal("dSourceList",dSource);
    			        }
    			    }
    			    if(!isExternalScreening){
    	    			if (reportTemplate == null || reportTemplate.length() <=0) {
    	            	    m_binder.putLocal("rpReportTemplate",SharedObjects.getEnvironmentValue("rpDefaultInternalReportTemplate"));
    	            	}
    	    			m_binder.putLocal("rpReportType","InternalContent");
    	    			command = "RUN_SCREENING_REPORT";
    			    }else{
    	    			if (reportTemplate == null || reportTemplate.length() <=0) {
    	            	    m_binder.putLocal("rpReportTemplate",SharedObjects.getEnvironmentValue("rpDefaultExternalReportTemplate"));
    	            	}
    	    			m_binder.putLocal("isExternalScreening","1");
    	    			m_binder.putLocal("rpReportType",reportType);
    	    			command = "RUN_EXTERNAL_SCREENING_REPORT";
    			    }
    			    
    			    String ftxStr = (String)m_binder.getLocal("ftx");
    			    boolean isFtx = StringUtils.convertToBool(ftxStr, false);
    			    if(isFtx){
    			        String fullTextValue = (String)m_binder.getLocal("FullTextSearch");
    			        if(fullTextValue != null && fullTextValue.length() > 0){
    			            fullTextValue = "<ftx>"+fullTextValue+"</ftx>";
    			            m_binder.putLocal("FullTextSearch",fullTextValue);
    			            isOverwriteSearchFormat = false;
    			            m_binder.putLocal("SearchQueryFormat","DATABASE.FULLTEXT");
    			        }
    			    }
    			  }
    			else if (searchType.equalsIgnoreCase("FOLDER"))
    			{
    			    if (reportTemplate == null || reportTemplate.length() <=0) {
        	            m_binder.putLocal("rpReportTemplate",SharedObjects.getEnvironmentValue("rpDefaultFolderReportTemplate"));
        	        }        	       
    			    m_binder.putLocal("rpReportType","RecordsFolders");	    
    			    command = "RUN_SCREENING_REPORT";
    			}
    			else if (searchType.equalsIgnoreCase("CATEGORY"))
    			{
        		    if (reportTemplate == null || reportTemplate.length() <=0) {
            	        m_binder.putLocal("rpReportTemplate",SharedObjects.getEnvironmentValue("rpDefaultCategoryReportTemplate"));
            	    }
        		    m_binder.putLocal("rpReportType","RetentionCategories");	    
    			    command = "RUN_SCREENING_REPORT";   
    			  
    			}
    			else if (searchType.equalsIgnoreCase("INVOICE")) {
    				command = "GENERATE_CHARGE_INVOICE";
    			}

    			if ( command == null )
    			{
    			  throw new ServiceException("!csRmaUnknowReportType");
    			}

    		  m_binder.putLocal("isScheduledScreeningReport", "1");
    		  // Make sure that the search format values are set to the database ones
    		  if(isOverwriteSearchFormat){
    		      m_binder.putLocal("SearchQueryFormat", "DATABASE");
    		      m_binder.putLocal("SearchEngineName", "DATABASE");
    		  }
    		  m_binder.putLocal("doFileCopy", "1");
        	  RecordsProcessingUtils.runCommand(m_service, m_binder, command);

        	  String outFilePath = m_binder.getLocal("rpOutputFile");
        	  if ( ( outFilePath == null || outFilePath.length() == 0 ) && !searchType.equalsIgnoreCase("INVOICE"))
        	  {
    		    throw new ServiceException( LocaleUtils.encodeMessage("csRmaUnableToCheckinScreeningResults",null, taskName) );	     
        	  }
			if(isManual){
				m_binder.putLocal("isCompleted", "1");      
            	m_binder.putLocal("isProcessing", "0");
        	  }
	      }
      }
      catch (ServiceException e) {
          String localizedMsg = LocaleResources.localizeMessage( e.getMessage() , m_service);
          SystemUtils.err(e,localizedMsg); 

          // get the exception message.
          String msg = CUCommonUtils.getAllExceptionMessages(e, 3); 
          
          // return with error status
          m_binder.putLocal("dOutData","StatusCode=" + "-1" + "\nStatusMessage=" + msg);
          m_binder.putLocal("isCompleted", "0");  
          m_binder.putLocal("isProcessing", "0"); 

          if (!isManual)
          {
            m_service.doCode("saveScheduledJobOutMessage"); // generate Out Message
            throw new ServiceException(msg); 
          }
      }
    }

    /**
      *
      * Notes:  Runs the configured overridden service once for each ID in dIDList
      *                       (or dFolderIDList), then sets the parent redirect parameters.
      *
      */
   public void processMultipleMarkReviewedActionsByIDList()
     throws DataException, ServiceException
   {

    String dIDList = (String)m_binder.getLocal("dIDList");
    
    if(dIDList == null){
    	// Retrieving from a different variable
    	dIDList = (String)m_binder.getLocal("dFolderIDList");
    }

    String actionIDName = (String)m_binder.getLocal("actionIDName");  // Name of the parameter that passes each ID to the overridden service
    if ( dIDList == null || dIDList.equals("") )
    {
    }
    else
    {
    	String dIDArray[] = dIDList.split(",");

	    for ( int i=0; i<dIDArray.length; i++ )
	    {
	      try
	      {
	        // Execute the overridden service for this ID
	        String serviceName = m_binder.getLocal("overriddenService");

	    	// Check that a service is configured
	    	if(serviceName != null && !serviceName.equals("")){
		    	DataBinder params = new DataBinder(SharedObjects.getSecureEnvironment());
		        params.copyLocalDataStateClone(m_binder);

		        params.putLocal(actionIDName,dIDArray[i]);
		        // If auditComments is not part of the binder, then use the user name
		        String auditComments = (String)m_binder.getLocal("auditComments");
		        if (auditComments == null) {
		            auditComments = m_service.getUserData().m_name;
		        }
		        params.putLocal("auditComments",auditComments);
		        
		        // If reviewDate is not part of the binder, then insert it now
		        String reviewDate = (String)m_binder.getLocal("reviewDate");
		        if (reviewDate == null) {
		            reviewDate = LocaleUtils.formatODBC(new Date());
		        }
		        params.putLocal("reviewDate",reviewDate);
		        
		        // If currentDate is not part of the binder, use the current date
		        String currentDate = (String)m_binder.getLocal("currentDate");
		        if (currentDate == null) {
		            currentDate = LocaleUtils.formatODBC(new Date());
		        }
		        
		        zendatra.server.Service serviceInstance = ServiceManager.getInitializedService(serviceName, params, m_workspace);
		        serviceInstance.setUserData(m_service.getUserData());

		        serviceInstance.doRequestInternal();
	    	}
	      }
	      catch (zendatra.data.DataException e)
	      {
	        String msg = "Error content id :" + dIDArray[i];
	        Report.trace("rma.disposition", msg, e);
	      }
	      catch (zendatra.common.ServiceException e)
	      {
	        String msg = "Error content id :" + dIDArray[i];
	        Report.trace("rma.disposition", msg, e);
	      }
	    }
	}
    
    String redirect =(String)m_binder.getLocal("parentRedirectService");
  
    if(redirect == null || redirect.length() <= 0){
    	m_binder.putLocal("parentRedirectService","LOAD_FOLIO_VIEW");
    }

    String parentRedirectIDName =(String)m_binder.getLocal("parentRedirectIDName");

    if(parentRedirectIDName == null || parentRedirectIDName.length() <= 0 ){
            m_binder.putLocal("parentRedirectIDName","dID");
            String parentRedirectID =(String)m_binder.getLocal("parentRedirectID");
            if(parentRedirectID == null || parentRedirectID.length() <= 0 ){
                parentRedirectID =(String)m_binder.getLocal("foliodID");
                m_binder.putLocal("parentRedirectID",parentRedirectID);
                // Keep the extra parameters for the redirect
                String extraParameters = (String)m_binder.getLocal("extraParameters");  
                m_binder.putLocal("extraParameters",extraParameters);
            }
    }

  }

	public void setJobStatusAndExecuteUpdate()	throws ServiceException, DataException {
		boolean isCompleted = StringUtils.convertToBool(m_binder.getAllowMissing("isCompleted"), false);
		boolean isProcessing = StringUtils.convertToBool(m_binder.getAllowMissing("isProcessing"), false);
		String status = null;
		String processStatus = null;
		String outData = createFinalProgressMessage();
		String recurring = m_binder.getLocal("dSjType");
		// Processing wins over completed. Processing gives A/A, completed gives P/S, and neither
		// gives E/F for state/last processed status.
		if (isProcessing) {
			status = "A"; // task active
			processStatus = "A"; // task active/in process
		}
		else if (isCompleted) {
			if (status == null) {
				status = "P"; // task pending
			}
			processStatus = "S"; // task successfully completed.
		}
		else {
			if (status == null) {
				status = "E"; // task failed.
			}
			processStatus = "F"; // fatal error. task failed.
		}
		// An existing dOutData from the caller is kept. Only a missing one is filled with the
		// localized final progress message.
		if (m_binder.getLocal("dOutData") == null) {
			m_binder.putLocal("dOutData",
				LocaleResources.localizeMessage(outData, m_service));
		}
		m_binder.putLocal("dSjProgress", outData);
		m_binder.putLocal("dSjState", status);
		m_binder.putLocal("dSjLastProcessedStatus", processStatus);
		// get current time and put it into the binder
		String updateTime = LocaleResources.m_odbcFormat.format(new Date(), null);
		m_binder.putLocal("dSjLastProcessedTs", updateTime);
		// History is written before the job row. A history failure throws, so the job row is then
		// left unchanged.
		addJobHistory();
		// Failed jobs and recurring ("R") jobs go through UscheduledJobDone. All other jobs go
		// through DscheduledJob.
		if (processStatus.equals("F") || recurring.equals("R")) {
			m_workspace.execute("UscheduledJobDone", m_binder);
		} else {
			m_workspace.execute("DscheduledJob", m_binder);
		}
	}

   /**
    * Builds the encoded csSjFinalProgress message. When neither isCompleted nor isProcessing is
    * set, the inner message is the fatal error wrapped in an error report; otherwise it is empty.
    */
   public String createFinalProgressMessage() throws DataException
   {
      // get boolean value for isCompleted and isProcessing from clients
      boolean isCompleted = StringUtils.convertToBool(m_binder.getAllowMissing("isCompleted"),false);
      boolean isProcessing = StringUtils.convertToBool(m_binder.getAllowMissing("isProcessing"),false);
      String message = "";

      // if not completed and processed, something bad happened
      if (!isCompleted && !isProcessing) {
         message = LocaleUtils.encodeMessage("csSjFatalError",message);
         message = LocaleUtils.encodeMessage("csSjErrorReport",message,"1","1","1");
      }

      return LocaleUtils.encodeMessage("csSjFinalProgress", message, "1", "1");
   }

	/**
	 * Inserts two history rows in order, RMA then core, under one lowercase GUID. Any
	 * DataException is logged under "scheduledjobs" and rethrown as a ServiceException.
	 */
	public void addJobHistory() throws ServiceException
	{
		try {
			// generate GUID in lower case
			String guid = StringUtils.createGUIDEx(15, 0, null).toLowerCase();
			m_binder.putLocal("dSjHistoryGUID", guid);
			String msg = createFinalProgressMessage();
			UserData userData = m_service.getUserData();
			m_binder.putLocal("dSjEndUser", userData.m_name);
			m_binder.putLocal("dSjMessage", msg);
			m_binder.putLocal("dSjExceptionJob", "");
			m_workspace.execute("IScheduledJobHistoryRma", m_binder);
			m_workspace.execute("IscheduledJobHistory", m_binder);
		} catch (DataException e) {
			String msg = LocaleUtils.encodeMessage("csSjUnableToUpdateHistory", null,
				m_binder.getLocal("dSjName"));
			Report.error("scheduledjobs", msg, e);
			throw new ServiceException(e);
		}
	}

	/**
	 * A recurring task keeps status "R" unless it is processing, which forces "P". Example: a
	 * recurring task that failed gets status "R" and process status "F", while a non-recurring one
	 * gets "F" and "F".
	 */
	public void setTaskStatusAndExecuteUpdate(boolean isCompleted, boolean isProcessing)
		throws ServiceException, DataException
	{
		String status = null;
		String processStatus = null;
		String outData = m_binder.getAllowMissing("dOutData");
		boolean isRecurring = StringUtils.convertToBool(m_binder.get("dIsRecurring"),false);
		if (isRecurring) {
			status = "R";
		}
		if (isProcessing) {
			status = "P";
			processStatus = "P";
		}
		else if (isCompleted) {
			if (status == null) {
				status = "C";
			}
			processStatus = "C";
		}
		else {
			if (status == null) {
				status = "F";
			}
			processStatus = "F";
		}
		// A missing dOutData is stored as an empty string for the update.
		if (outData == null) {
			outData = "";
		}
		m_binder.putLocal("dStatus", status);
		m_binder.putLocal("dProcessStatus", processStatus);
		m_binder.putLocal("dOutData", outData);
		m_service.executeService("UPDATE_SCHEDULED_TASKS_TABLES_SUB");
	}

	/**
	* For a screening or freeze schedule, loads the saved search criteria and related
	* resultset, then localizes the requested date.
	* @throws DataException, if data exchange errors occur.
	* @throws ServiceException, if error occurs while constructing report result set
	*/
	public void loadExtraRmaScheduleConfigData() throws ServiceException, DataException
	{
		// if it is a saved report, parse rma report config file criteria.
		String scheduleType = m_binder.getLocal("dSjCategory");
		// The category is matched case-insensitively. Other categories load no report data.
		// reportDir is set first so readReportData uses it ahead of its own fallbacks.
		if (scheduleType != null && scheduleType.length() > 0) {
			if (scheduleType.equalsIgnoreCase("screening")) {
				m_binder.putLocal("reportDir", getRmaReportDir());
				readReportData("RMAScreening");
			} else if (scheduleType.equalsIgnoreCase("freeze")) {
				m_binder.putLocal("reportDir", getRmaFreezeDir());
				readReportData("RMAFreeze");
			}
		}
		// display only the date
		String dRequestedDate = m_binder.getLocal("dRequestedDate");

		// If localizing fails, the raw requested date stays in the binder.
		try {
			if (dRequestedDate != null) {
				dRequestedDate = LocaleResources.localizeDate(dRequestedDate, m_service);
				m_binder.putLocal("dRequestedDate", dRequestedDate);
			}
		}
		catch (Exception ignore) {}
	}

	/**
	 * Reads search criteria from the file specified in dInData and adds it to the data binder,
	 * using the directory type given as the action's first parameter.
	 * It will also create result set named ReportCriteriaList.
	 * @throws DataException, if data exchange errors occur.
	 * @throws ServiceException, if error occurs while constructing report result set
	 */
	public void readReportData() throws ServiceException, DataException {
		String dirType = m_currentAction.getParamAt(0);
		readReportData(dirType);
	}

	/**
	 * Read report data from file. This method will read search criteria from
	 * file specified in dInData and add it to data binder.
	 * It will also create result set named ReportCriteriaList.
	 * @param dirType type of the report directory
	 * @throws DataException, if data exchange errors occur.
	 * @throws ServiceException, if error occurs while constructing report result set
	 */
	public void readReportData(String dirType)
		throws ServiceException, DataException
	{
		String inData = m_binder.get("dInData");
		// dirType goes into the binder before the getReportDir filter runs, so the filter can read
		// it. The filter may also set reportDir.
		m_binder.putLocal("dirType", dirType);
		PluginFilters.filter("getReportDir", m_workspace, m_binder, m_service);
		String reportDir = m_binder.getLocal("reportDir");
		// For freeze related feature report read order should be
		// 1. reportDir from m_binder
		// 2. Freeze Dir from configuration
		// 3. Screening Dir from Configuration
		if (dirType.equalsIgnoreCase("RMAFreeze") &&
			(reportDir == null || reportDir.length() == 0))
		{
			reportDir = getRmaFreezeDir();
		}

		// This fallback also covers freeze when the freeze directory is unset.
		if (reportDir == null || reportDir.length() == 0) {
			reportDir = getRmaReportDir();
		}
		String reportFilePath = getReportFilePath(inData, reportDir);
		if (reportFilePath == null || reportFilePath.length() == 0) {
			throw new ServiceException("!csRmaReportFilePathNotFounds");
		}
		else {
			int status = FileUtils.checkFile(reportFilePath, true, true);
			// Either check failing rejects the file: checkFile must return 0, and the canonical
			// path must resolve under reportDir. This stops a dInData value that uses ".." or a
			// link from reading a file outside the report directory.
			if (status != 0 || !isInsideDirectory(reportFilePath, reportDir)) {
				throw new ServiceException(LocaleUtils.encodeMessage(
					"csRmaUnableToReadReportData", reportFilePath));
			}
			else {
				// read in the report properties file into another DataBinder
				DataBinder tempBinder = new DataBinder();
				ResourceUtils.serializeDataBinder(FileUtils.getDirectory(reportFilePath),
					FileUtils.getName(reportFilePath), tempBinder, false, true);
				// Set after reading, so the cached binder carries the request's dInData, not one
				// stored in the file.
				tempBinder.putLocal("dInData", inData);
				Properties props = tempBinder.getLocalData();
				// cache the DataBinder with key "ReportCriteriaData"
				m_service.setCachedObject("ReportCriteriaData", tempBinder);
				if (props != null) {
					DataResultSet drset = new DataResultSet(new String [] {"name", "value"});
					Enumeration enumKeys = props.keys();
					while (enumKeys.hasMoreElements()) {
						String propKey = (String) enumKeys.nextElement();
						String value = (String) props.get(propKey);
						// IdcService is never returned as a criterion, and empty values are
						// dropped. RmaSearchTable is also copied to the request so the matching
						// screening form can be chosen.
						if (!propKey.equalsIgnoreCase("IdcService") &&
							value != null && value.length() > 0)
						{
							// if it is a screening report, in the screening form
							// only work with the selected Search Criteria Table
							if(propKey.equalsIgnoreCase("RmaSearchTable")) {
								m_binder.putLocal("RmaSearchTable", value);
							}
							Vector v = drset.createEmptyRow();
							v.setElementAt(propKey, 0);
							v.setElementAt(value, 1);
							drset.addRow(v);
						}
					}
					m_binder.addResultSet("ReportCriteriaList", drset);
				}
			}
		}
	}

	/**
	 * Both paths are made canonical first, so "..", "." and symbolic links are resolved before the
	 * prefix test. Any IOException returns false, and the caller then rejects the file.
	 */
	private static boolean isInsideDirectory(String path, String dir)
	{
		try {
			String base = new File(dir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			// The trailing separator keeps sibling folders from matching. Without it, dir
			// "/data/rep" would accept "/data/reports/x" because the strings share a prefix.
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			return target.startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	public void addScreeningReportData() throws ServiceException, DataException
	{
		// Collect the screening criteria from local data into the result set
		// named by the action's first parameter.
		String rsetName = m_currentAction.getParamAt(0);
		DataResultSet drset = new DataResultSet(new String [] {"name", "value"});
		addScreeningReportDataEx(drset, null, true, "RMA");
		m_binder.addResultSet(rsetName, drset);
	}

	/**
	 * Copies the local values whose keys are in the criteria field list of the
	 * given application type into the result set and/or binder.
	 * @param drset
	 * @param newBinder
	 * @param isDecode
	 * @param appType
	 * @throws ServiceException
	 * @throws DataException
	 */
	public void addScreeningReportDataEx(DataResultSet drset, DataBinder newBinder,
		boolean isDecode, String appType)
		throws ServiceException, DataException
	{
		String fieldList = null;
		// An unrecognized appType leaves fieldList null.
		if (appType.equals("RMA")) {
			fieldList = SharedObjects.getEnvironmentValue("RmaSaveScreeningCriteriaFieldList");
		} else if (appType.equals("PCM")) {
			fieldList = SharedObjects.getEnvironmentValue("PcmSaveLabelCriteriaFieldList");
		} else if (appType.equals("CBC")) {
			fieldList = SharedObjects.getEnvironmentValue("CbcSaveLabelCriteriaFieldList");
		}
		Vector list = null;
		//All values should be in local data set
		Properties props = m_binder.getLocalData();
		if (fieldList != null) {
			// The field list is comma-separated, with '^' as the escape character.
			list = StringUtils.parseArrayEx(fieldList, ',', '^', true);
		}
		Enumeration enumKeys = props.keys();
		while (enumKeys.hasMoreElements()) {
			String propKey = (String) enumKeys.nextElement();
			boolean isFound = false;
			// Keys match the field list case-insensitively. Rows follow the order of the local
			// data, not the order of the list.
			for (int i = 0; i < list.size(); i++) {
				String key = (String) list.elementAt(i);
				if (key != null && key.equalsIgnoreCase(propKey)) {
					isFound = true;
					break;
				}
			}
			if (isFound) {
				String value = (String) props.get(propKey);
				if (value != null) {
					// Only QueryText is decoded, and only when isDecode is true. A decode failure
					// becomes a ServiceException.
					if (propKey.equalsIgnoreCase("QueryText") && isDecode) {
						try {
							value = StringUtils.decodeHttpHeaderStyle(value);
						} catch (Exception e) {
							throw new ServiceException(e);
						}
					}
					// Either target may be null. When both are given, both receive the value.
					if (drset != null) {
						Vector v = drset.createEmptyRow();
  						v.setElementAt(propKey, 0);
  						v.setElementAt(value, 1);
						drset.addRow(v);
					}
					if (newBinder != null) {
						newBinder.putLocal(propKey, value);
					}
				}
			}
		}
	}

	/* Builds the redirect parameters for the screening form. If RmaSearchTable is
	 * defined as one of the criteria, the form for that table is used; otherwise
	 * SCREEN_RECORD_FORM is used.
	 * @throws DataException, if data exchange errors occur.
	 */
	public void determineScreeningFormRedirect() throws ServiceException, DataException {
		String rmaSearchTable = m_binder.getAllowMissing("RmaSearchTable");
		String serviceScript = "SCREEN_RECORD_FORM";
		String taskID = m_binder.get("dTaskID");
		// An unrecognized or missing table keeps SCREEN_RECORD_FORM.
		if (rmaSearchTable != null) {
			if (rmaSearchTable.equalsIgnoreCase("category")) {
				serviceScript = "SCREEN_CATEGORY_FORM";
			} else if (rmaSearchTable.equalsIgnoreCase("folder")) {
				serviceScript = "SCREEN_FOLDER_FORM";
			} else if (rmaSearchTable.equalsIgnoreCase("invoice")) {
				serviceScript = "SCREEN_CHARGE_BACKS_FORM";
			}
		}
		ResultSet rset = m_binder.getResultSet("ReportCriteriaList");
		StringBuffer redirectParams = new StringBuffer();
		redirectParams.append("IdcService=" + serviceScript);
		// if there are search criteria defined, add them to redirect url parameter
		if (rset != null && rset.isRowPresent()) {
			rset.first();
			while (rset.isRowPresent()) {
				String name = ResultSetUtils.getValue(rset, "name");
				String value = ResultSetUtils.getValue(rset, "value");
				// dSource is passed to the form as sourceList
				if (name.equalsIgnoreCase("dSource")) {
					name = "sourceList";
				}
				// Criteria with empty names or values are left out. Values are URL-encoded; names
				// are not.
				if (name.length() > 0 && value != null && value.length() > 0) {
					// encode value for use in the URL
					value = WebRequestUtils.encodeUrlSegmentForBrowserFull(value, m_binder, m_service, false, null, "full");
					redirectParams.append("&" + name + "=" + value);
				}
				rset.next();
			}
			redirectParams.append("&editScreeningReportCriteria=1&isScreening=1");
			redirectParams.append("&dTaskID=" + taskID);
		}
		// cache the redirect param string into m_binder
		m_binder.putLocal("RedirectParams", redirectParams.toString());
	}

	/*
	 * Get scheduled task Run Now & View Log return
	 */
	public void viewLogRedirect() throws DataException, ServiceException
	{
		String taskID = m_binder.get("dTaskID");
		String outData = m_binder.get("dOutData");
		// if dOutData doesn't exist, will check dProcessStatus
		if (outData == null || outData.length() == 0) {
			String processStatus = m_binder.getAllowMissing("dProcessStatus");
			if (processStatus != null && !processStatus.equals("F")) {
				m_service.createServiceException(null, LocaleUtils.encodeMessage(
					"csRmaScheduledTaskFailedToLogError", null));
			}
			else {
				m_service.createServiceException(null, LocaleUtils.encodeMessage(
					"csRmaScheduledTaskNotProcessed", null));
			}
		}
		// A "StatusCode" record is newline-separated name=value lines, and each line is copied
		// into local data. Lines with no '=', or starting with '=', are skipped because index must
		// be above 0.
		if (outData.startsWith("StatusCode")) {
			Vector v = StringUtils.parseArrayEx(outData, '\n', '^', true);
			if (v == null || v.size() == 0) {
				m_service.createServiceException(null, LocaleUtils.encodeMessage(
					"csRmaIncorrectErrorFormat", null, taskID));
			}
			for(int i = 0; i < v.size(); i++) {
				String tempStr = (String) v.elementAt(i);
				int index = tempStr.indexOf('=');
				if (index > 0) {
					m_binder.putLocal(tempStr.substring(0, index), tempStr.substring(index + 1));
				}
			}
		} else {
			// Any other outData names a content item, which is resolved to a DOC_INFO redirect.
			retrieveDocNameAndDocIDbyOutDataEx(outData, taskID);
			String docName = m_binder.get("dDocName");
			String dID = m_binder.get("dID");
			String redirectParams = "IdcService=DOC_INFO&dDocName=" + docName + "&dID=" + dID;
			// cache the redirect param string into m_binder
			m_binder.putLocal("RedirectParams", redirectParams);
		}
	}
	/**
	 * Finds the content item named in dOutData of the scheduled job, or
	 * sets the status message for the job when there is none.
	 * @throws ServiceException
	 * @throws DataException
	 */
	public void retrieveDocNameAndDocIDbyOutData()
		throws ServiceException, DataException
	{
		String outData = m_binder.getAllowMissing("dOutData");
		String taskID = m_binder.get("dSjName");
		retrieveDocNameAndDocIDbyOutDataEx(outData, taskID);
	}

	/***
	 * code logic for RetrieveDocNameAndDocIDbyOutData
	 * @param outData
	 * @param taskID
	 * @throws ServiceException
	 * @throws DataException
	 */
	protected void retrieveDocNameAndDocIDbyOutDataEx(String outData, String taskID)
		throws ServiceException, DataException
	{
		// find out the service where this request originated from
		String originalService = m_binder.getLocal("originalService");
		// Requests that name no originating service return to the scheduled screening reports
		// list.
		if (originalService == null) {
			originalService = "LIST_SCHEDULED_SCREENING_REPORTS";
		}
		boolean getDocInfoOnly = StringUtils.convertToBool(m_binder.getLocal("getDocInfoOnly"), false);
		String docName = null, revLabel = null;
		String dID = null;
		String subServiceName = "";
		boolean hasAdminRole = SecurityUtils.isUserOfRole(m_service.getUserData(), "admin");

		// Get sub service from return URL parameters
		if(m_currentAction.getNumParams() > 0) {
			subServiceName = m_currentAction.getParamAt(0);
		}

		// outData takes one of three shapes: empty, a "StatusCode..." error record, or
		// '&'-separated name=value pairs naming a content item.
		if (outData == null || outData.length() == 0) {
			// no output data was written for the job
			String dSjHistoryGUID = m_binder.getLocal("dSjHistoryGUID");
			// Allow drilling down to the Scheduled Job History screen only for admins
			if(dSjHistoryGUID != null && dSjHistoryGUID.length() > 0 && hasAdminRole) {
				String RedirectParams = "IdcServiceForOk="+originalService
								+"&IdcService=SJ_GET_JOB_HISTORY_INFO"
								+"&PageTitle="+LocaleResources.getString("wwRmaScheduledJobErrorMsg", m_service)
								+"&ScheduleJobError=1&dSjHistoryGUID="+dSjHistoryGUID
								+"&dSjName="+taskID;
				m_binder.putLocal("RedirectParams", RedirectParams);
				Report.trace("scheduledjobs", LocaleUtils.encodeMessage("csRmaLogNotFoundForScheduledTask", null, taskID), null);
			}
			else {
				String dSjLastProcessedStatus = m_binder.getActiveAllowMissing("dSjLastProcessedStatus");
				String dSjMessage = m_binder.getActiveAllowMissing("dSjMessage");
				if(dSjMessage == null || dSjMessage.length() == 0) {
					dSjMessage = m_binder.getActiveAllowMissing("dSjProgress");
				}
				if(dSjMessage != null && dSjMessage.length() > 0) {
					// A last status of "F" labels the message as an error. Any other status,
					// including none, labels it as a plain status.
					if(dSjLastProcessedStatus != null && dSjLastProcessedStatus.equals("F")) {
						dSjMessage = "!wwRmaScheduledJobErrorMsg,"+dSjMessage;
					}
					else {
						dSjMessage = "!wwRmaScheduledJobStatusMsg,"+dSjMessage;
					}
					m_binder.putLocal("StatusMessage",dSjMessage);
				} else {
					// add error message to binder
					m_binder.putLocal("StatusMessage", "!csRmaLogNotFoundForScheduledTask");
				}
				m_binder.setFieldType("StatusMessage", "message");
			}
		} else if (outData.startsWith("StatusCode")) {
			String msgStr = "StatusMessage=";
			int index = outData.indexOf(msgStr);
			if (index < 0) {
				m_service.createServiceException(null, LocaleUtils.encodeMessage(
					"csRmaIncorrectErrorFormat", null, taskID));
			}
			// Everything after the first "StatusMessage=" becomes the message, including any text
			// that follows it.
			String errMsg = outData.substring(index + msgStr.length());
			// Get Error Message from log to send to Schedule Job Error Page
			String dsjDesc = "";
			ResultSet scheduledJobHistory = m_binder.getResultSet("ScheduledJobHistory");
			if (scheduledJobHistory != null) {
				DataResultSet drsJobHistory = (DataResultSet)scheduledJobHistory;
				String dsjName = m_binder.getLocal("dSjName");
				if (dsjName != null) {
					int colIndex = drsJobHistory.getFieldInfoIndex("dSjName");
					Vector row = drsJobHistory.findRow(colIndex, dsjName);
					if(row != null) {
						dsjDesc = drsJobHistory.getStringValueByName("dSjDescription");
					}
				}
			}
			// Do not send the file
			if (m_service instanceof FileService) {
				FileService fileService = (FileService)m_service;
				fileService.setSendFile(false);
			}
			String scheduledJobDesc = "";
			if (dsjDesc != null && dsjDesc.length() > 0) {
				scheduledJobDesc = LocaleResources.getString("wwRmaScheduledJobErrorMsgFor", m_service, dsjDesc);
			}
			else {
				scheduledJobDesc = LocaleResources.getString("wwRmaScheduledJobErrorMsg", m_service);
			}
			errMsg = scheduledJobDesc +" : "+errMsg;

			boolean redirectForErrorMsg = StringUtils.convertToBool(m_binder.getLocal("redirectForErrorMsg"), false);
			// A redirect to the error page is built only when redirectForErrorMsg is true.
			// StatusMessage is set either way.
			if (redirectForErrorMsg) {  // show error message on error page
				String RedirectParams = "IdcServiceForOk="+originalService
								+"&IdcService=INFO_RESPONSE_FORM"
								+"&PageTitle="+LocaleResources.getString("wwRmaScheduledJobErrorMsg", m_service)
								+"&ScheduleJobError=1&StatusMessage="+errMsg;
				m_binder.putLocal("RedirectParams", RedirectParams);
			}
			m_binder.putLocal("StatusMessage", errMsg);
			return;
		} else {
			// The values of the first two name=value pairs in outData are the
			// docName and revLabel of the content item
			Vector v = StringUtils.parseArrayEx(outData, '&', '^', true);
			if (v == null || v.size() == 0) {
				m_service.createServiceException(null, LocaleUtils.encodeMessage(
					"csRmaLogNotFoundForScheduledTask", null, taskID));
			}
			Properties prop = new Properties();
			PropParameters args = new PropParameters(prop);
			// Only the values of the first two pairs are used, and their keys are ignored.
			// "dDocName=ABC&dRevLabel=3" gives docName "ABC" and revLabel "3". A pair with no '='
			// or an empty key leaves its slot null, so "ABC&rev=3" gives docName null and revLabel
			// "3".
			for(int i = 0; i < v.size(); i++) {
				String tempStr = (String) v.elementAt(i);
				int index = tempStr.indexOf("=");
				if (index > 0) {
					if (i == 0) {
						docName = tempStr.substring(index +1);
					} else if(i == 1) {
						revLabel = tempStr.substring(index +1);
					}
				}
			}
			if (docName == null || docName.length() == 0) {
				if(outData == null) {
					outData = "";
				}
				else if(outData.length() > 0){
					outData = LocaleResources.getString("wwSjLastProcessedStatus", m_service) + " : " +outData;
					String RedirectParams = "IdcServiceForOk="+originalService
									+"&IdcService=INFO_RESPONSE_FORM"
									+"&PageTitle="+LocaleResources.getString("wwSjLastProcessedStatus", m_service)
									+"&ScheduledJobStatus=1&StatusMessage="+outData;
					m_binder.putLocal("RedirectParams", RedirectParams);
					m_binder.putLocal("StatusMessage", outData);
					return;
				}
				m_service.createServiceException(null, outData + LocaleUtils.encodeMessage(
						"csRmaLogNotFoundForScheduledTask", null, taskID));
			}
			boolean hasRevLabel = true;
			String query = "QdocInfoByRevLabel";
			prop.put("dDocName", docName);
			// A revision label selects that exact revision. Without one, the latest revision of
			// the name is looked up.
			if (revLabel != null && revLabel.length() > 0) {
				prop.put("dRevLabel", revLabel);
			} else {
				query = "QlatestIDByName";
				hasRevLabel = false;
			}
			ResultSet rset = m_workspace.createResultSet(query, args);
			if (rset == null || rset.isEmpty()) {
				String msg = LocaleUtils.encodeMessage("csRmaNonExistentCotentItem",
					null, docName);
				if (hasRevLabel) {
					msg = LocaleUtils.encodeMessage("csRmaNonExistentCotentItemWithRevLabel",
						null, docName, revLabel);
				}
				m_service.createServiceException(null, msg);
			}
			dID = ResultSetUtils.getValue(rset, "dID");
			if (dID == null || dID.length() == 0) {
				String msg = LocaleUtils.encodeMessage("csRmaNonExistentCotentItem",
					null, docName);
				if (hasRevLabel) {
					msg = LocaleUtils.encodeMessage("csRmaNonExistentCotentItemWithRevLabel",
						null, docName, revLabel);
				}
				m_service.createServiceException(null, msg);
			}
			m_binder.putLocal("dDocName", docName);
			m_binder.putLocal("dID", dID);
			// The sub service from the action's first parameter runs unless getDocInfoOnly is set.
			// Otherwise the caller is redirected to DOC_INFO.
			if (subServiceName != null && subServiceName.length() > 0 && !getDocInfoOnly) {
				m_service.executeService(subServiceName);
			} else {
				docName = m_binder.get("dDocName");
				dID = m_binder.get("dID");
				String redirectParams = "IdcService=DOC_INFO&dDocName=" + docName + "&dID=" + dID;
				// cache the redirect param string into m_binder
				m_binder.putLocal("RedirectParams", redirectParams);
			}
		}
	}

	/**
	 *  Set (before create or update) dDepth value of a Series (as a child)
	 */
	public void setSeriesDepth() throws DataException
	{
		Properties queryProps = new Properties();
		PropParameters args = new PropParameters(queryProps);
		String actionType = m_currentAction.getParamAt(0);
		if (actionType.equals("series.create"))
		{
			String parentSeriesID = m_binder.getLocal("dParentSeriesID");
			// A series without a parent gets no dDepth from here. Neither does one whose parent
			// row is not found.
			if (parentSeriesID == null) return;
			queryProps.put("dSeriesID", parentSeriesID);
			ResultSet rset = m_workspace.createResultSet("Qseries", args);
			if (rset.isRowPresent())
			{
				String parentDepthStr = ResultSetUtils.getValue(rset, "dDepth");
				int parentDepth = Integer.parseInt(parentDepthStr);
				int depth = parentDepth + 1;
				m_binder.putLocal("dDepth", "" + depth);
			}
		}
		else if (actionType.equals("series.move"))
		{
			String destinationID = m_binder.getLocal("destinationID");
			if (destinationID == null) return;
			String seriesID = m_binder.getLocal("dSeriesID");
			if (seriesID == null) return;
			queryProps.put("dSeriesID", destinationID);
			ResultSet rset = m_workspace.createResultSet("Qseries", args);
			if (rset.isRowPresent())
			{
				String destDepthStr = ResultSetUtils.getValue(rset, "dDepth");
				int destDepth = Integer.parseInt(destDepthStr);
				// moved subtree is marked with an offset of 1000 while depths are recomputed
				int depth = destDepth + 1 + 1000;
				String sql = "UPDATE Series SET dDepth = " + depth +
					" WHERE dSeriesID = '" + seriesID.replace("'", "''") + "'";
				long numRows = m_workspace.executeSQL(sql);
				// Walks down one level per pass: children of rows at the current marked depth get
				// the next depth. The loop ends on the first pass that updates no row, which is
				// the level below the deepest descendant.
				while (numRows > 0)
				{
					sql = "UPDATE Series SET dDepth = " + (depth + 1) +
						" WHERE dParentSeriesID IN " +
						"(SELECT dSeriesID FROM Series " +
						" WHERE dDepth = " + depth + ")";
					numRows = m_workspace.executeSQL(sql);
					++depth;
				}
				// Removes the marker from every row still above 1000. Until this runs, the moved
				// subtree carries the offset depths.
				sql = "UPDATE Series SET dDepth = dDepth - 1000" +
					" WHERE dDepth > 1000";
				m_workspace.executeSQL(sql);
			}
		}
	}

	/**
	 *  Set (before create or update) dDepth value of a Folder (as a child)
	 */
	public void setFolderDepth() throws DataException
	{
		Properties queryProps = new Properties();
		PropParameters args = new PropParameters(queryProps);
		String actionType = m_currentAction.getParamAt(0);
		if (actionType.equals("folder.create"))
		{
			int depth = -1;
			String categoryID = m_binder.getLocal("dCategoryID");
			String seriesID = m_binder.getLocal("dSeriesID");
			// A folder placed directly under a category or series is top level, at depth 1. A
			// non-empty ID of either kind skips the parent-folder lookup.
			if ((categoryID != null && !categoryID.equals("")) ||
				(seriesID != null && !seriesID.equals("")))
			{
				depth = 1;
			}
			else
			{
				String parentID = m_binder.getLocal("dParentID");
				if (parentID == null) return;
				queryProps.put("dFolderID", parentID);
				ResultSet rset = m_workspace.createResultSet("Qfolder",
					args);
				if (rset.isRowPresent())
				{
					String parentDepthStr = ResultSetUtils.getValue(rset,
						"dDepth");
					int parentDepth = Integer.parseInt(parentDepthStr);
					depth = parentDepth + 1;
				}
			}
			// Written even when the parent folder row was not found, in which case it is -1.
			m_binder.putLocal("dDepth", "" + depth);
		}
		else if (actionType.equals("folder.move"))
		{
			int depth = -1;
			String destType = m_binder.getLocal("destinationIDType");
			if (destType == null) return;
			if (destType.equalsIgnoreCase("category"))
			{
				// Depth 1 plus the 1000 marker offset used by the level-by-level recompute below.
				depth = 1001;
			}
			else
			{
				String destinationID = m_binder.getLocal("destinationID");
				if (destinationID == null) return;
				queryProps.put("dFolderID", destinationID);
				ResultSet rset = m_workspace.createResultSet("Qfolder",
					args);
				if (rset.isRowPresent())
				{
					String destDepthStr = ResultSetUtils.getValue(rset, "dDepth");
					int destDepth = Integer.parseInt(destDepthStr);
					// moved subtree is marked with an offset of 1000 while depths are recomputed
					depth = destDepth + 1 + 1000;
				}
			}
			String folderID = m_binder.getLocal("dFolderID");
			String sql = "UPDATE Folders SET dDepth = " + depth +
				" WHERE dFolderID = '" + (folderID == null ? null : folderID.replace("'", "''")) + "'";
			long numRows = m_workspace.executeSQL(sql);
			// Same level-by-level walk as the series move. Marked rows are later reduced by 1000.
			while (numRows > 0)
			{
				sql = "UPDATE Folders SET dDepth = " + (depth + 1) +
					" WHERE dParentID IN " +
					"(SELECT dFolderID FROM Folders " +
					" WHERE dDepth = " + depth + ")";
				numRows = m_workspace.executeSQL(sql);
				++depth;
			}
			sql = "UPDATE Folders SET dDepth = dDepth - 1000" +
				" WHERE dDepth > 1000";
			m_workspace.executeSQL(sql);
		}
	}

	/**
	 *
	 * Get the binder with result set ScheduledTasks
	 * and transform fields to something that can be displayed:
	 * 		dCriteriaData
	 */
	public void getRecurringScheduledTasks() throws DataException, ServiceException
	{

		DataResultSet drset = (DataResultSet)m_binder.getResultSet("ScheduledTasks");
		if (drset == null) {
			return;
		}

		FieldInfo fi = new FieldInfo();
		fi.m_name = "dCriteriaData";
		fi.m_type = 6;
		Vector fieldList = new Vector();
		fieldList.addElement(fi);
		// Adds the dCriteriaData column when the stored set lacks it, so the index lookup below
		// cannot fail on it.
		drset.mergeFieldsWithFlags(fieldList, 0);

		// get column indexes
		int criteriaIndex      = ResultSetUtils.getIndexMustExist(drset, "dCriteriaData");
		int createDateIndex    = ResultSetUtils.getIndexMustExist(drset, "dSjCreateTs");
		int lastProcessedIndex = ResultSetUtils.getIndexMustExist(drset, "dSjLastProcessedTs");
		int updateDateIndex    = ResultSetUtils.getIndexMustExist(drset, "dSjUpdateTs");
		int processDateIndex	= ResultSetUtils.getIndexMustExist(drset,"dSjProcessTs");

		ScheduledJobStorage jStorage = ScheduledJobManager.getStorage(m_workspace);
		String dir = jStorage.getActiveDir();

		for (drset.first(); drset.isRowPresent(); drset.next())
		{
			Map jobInfo = drset.getCurrentRowMap();

			String id = ScheduledJobUtils.getId(jobInfo);
			// Only jobs whose .hda file exists in the active directory get criteria data and
			// reformatted dates. Other rows are left as stored.
			if ((id != null) && FileUtils.checkPathExists(dir + id + ".hda"))
			{
				DataBinder binder =
					ResourceUtils.readDataBinder(dir, id + ".hda");
				binder.removeLocal("idcToken");
				String dInData = binder.getLocal("dInData");
				if ((dInData != null) && (dInData.length() > 0))
				{
					// dInData is placed in the service binder before readReportData runs. The
					// finally block below removes it again, together with reportDir, so the next
					// row does not see this row's values.
					m_binder.putLocal("dInData",dInData);

					String taskName = "RMA";
					String dSjCategory = "";
					if(jobInfo.get("dSjCategory") != null){
						dSjCategory = jobInfo.get("dSjCategory").toString();
					}
					// Jobs in the freeze category use the RMAFreeze report. All others use RMA.
					if(dSjCategory.equalsIgnoreCase("freeze")) {
						taskName = "RMAFreeze";
					}
					readReportData(taskName);

					// Create the criteria data string
					DataBinder criteriaData = (DataBinder) m_service.getCachedObject("ReportCriteriaData");

					rmaCopyScheduledTaskParameters(binder, criteriaData);

					criteriaData.removeLocal("IdcService");
					// Stores the chosen report name inside the criteria string.
					// saveScheduledTaskReportData reads it back as RMAScheduledTaskType.
					criteriaData.putLocal("RMAScheduledTaskType", taskName);

					try
					{
						StringWriter writer = new StringWriter();
						// Send merged report data to criteria data string
						criteriaData.send(writer);
						String criteriaStr = writer.toString();
						drset.setCurrentValue(criteriaIndex, criteriaStr);
					}
					catch (IOException e)
					{
						throw new ServiceException(e);
					}

					// Convert dates to ODBC format
					try
					{
						// Each date is rewritten in ODBC format in order. The first failure stops
						// the remaining conversions for this row, and the exception is swallowed.
						Date cDate = drset.getDateValue(createDateIndex);
						if (cDate != null)
						{
							String createDate = LocaleUtils.formatODBC(cDate);
							drset.setCurrentValue(createDateIndex, createDate);
						}
						Date lpDate = drset.getDateValue(lastProcessedIndex);
						if (lpDate != null)
						{
							String lastProcessed = LocaleUtils.formatODBC(lpDate);
							drset.setCurrentValue(lastProcessedIndex,
								lastProcessed);
						}
						Date pDate = drset.getDateValue(processDateIndex);
						if(pDate != null) {
							String processedDate = LocaleUtils.formatODBC(pDate);
							drset.setCurrentValue(processDateIndex, processedDate);
						}

						Date uDate = drset.getDateValue(updateDateIndex);
						if(uDate != null) {
							String updateDate = LocaleUtils.formatODBC(uDate);
							drset.setCurrentValue(updateDateIndex,updateDate);
						}
					}
					catch (Exception ignore){

					}finally {
						// Remove transient entries
						m_binder.removeLocal("reportDir");
						m_binder.removeLocal("dInData");
					}

				}
			}
		}

		return;

	}

	/**
	 * 	Copy all parameters to display on Recurring Report table.
	 *
	 */
	public void rmaCopyScheduledTaskParameters(DataBinder srcBinder, DataBinder destBinder) {

		// extraParameters, status,
		CUCommonUtils.setValueIfNotNullOrEmpty(destBinder,
				"dExtraParameter",
				srcBinder.getLocal("dExtraParameter"));

		CUCommonUtils.setValueIfNotNullOrEmpty(destBinder,
				"dRequestedDate",
				srcBinder.getLocal("dRequestedDate"));
		CUCommonUtils.setValueIfNotNullOrEmpty(destBinder,
				"dRequestedUser",
				srcBinder.getLocal("dRequestedUser"));

		CUCommonUtils.setValueIfNotNullOrEmpty(destBinder,
				"dStatus",
				srcBinder.getLocal("dStatus"));

		// isRecurring, isImmediate
		CUCommonUtils.setValueIfNotNullOrEmpty(destBinder,
				"dIsRecurring",
				srcBinder.getLocal("dIsRecurring"));
		CUCommonUtils.setValueIfNotNullOrEmpty(destBinder,
				"dIsImmediate",
				srcBinder.getLocal("dIsImmediate"));

		// period, periodUnits
		CUCommonUtils.setValueIfNotNullOrEmpty(destBinder,
				"dPeriod",
				srcBinder.getLocal("dPeriod"));

		CUCommonUtils.setValueIfNotNullOrEmpty(destBinder,
				"dPeriodUnits",
				srcBinder.getLocal("dPeriodUnits"));

		CUCommonUtils.setValueIfNotNullOrEmpty(destBinder,
				"dIsSubscribed",
				srcBinder.getLocal("dIsSubscribed"));

		CUCommonUtils.setValueIfNotNullOrEmpty(destBinder,
				"dPeriod",
				srcBinder.getLocal("dPeriod"));
		CUCommonUtils.setValueIfNotNullOrEmpty(destBinder,
				"dPeriod",
				srcBinder.getLocal("dPeriod"));

		// reportTemplate
		CUCommonUtils.setValueIfNotNullOrEmpty(destBinder,
				"rpReportTemplate",
				srcBinder.getLocal("rpReportTemplate"));

		return;
	}

	/**
	 * 	Create a record for recurring scheduled task
	 *
	 */
	public void createRecurringScheduledTask()
			throws DataException, ServiceException
	{
		// Query for existing record
		ResultSet rset = m_workspace.createResultSet("QscheduledTask",
				m_binder);

		// Any existing row matching the binder's keys rejects the create, so one task is never
		// inserted twice.
		if (!rset.isEmpty()) {
			String errorMsg =
					LocaleUtils.encodeMessage("csRmaScheduledTaskAlreadyExists", null);
			throw new ServiceException(errorMsg);
		}

		m_workspace.execute("IscheduledTask", m_binder);

		return;
	}

	/**
	 * 	Edit a record for recurring scheduled task
	 *
	 */
	public void editRecurringScheduledTask()
			throws DataException, ServiceException
	{
		String query = "UscheduledTask";

		ResultSet rset = m_workspace.createResultSet("QscheduledTask",
				m_binder);

		if (!rset.isEmpty()) {
			m_workspace.execute(query, m_binder);
		}

		return;
	}

	/**
	 * Rename JOB to Task variables
	 *
	 * dSjCategory 	-> dTaskType
	 * dSjName		-> dTaskID
	 * dSjDescription -> dTaskName
	 * dSjInitUser -> dRequestedUser
	 * dSjType "R" -> dIsRecurring, UsePresetJobRecurringType
	 * dSjInterval -> UsePresetJobInterval
	 * dSjPriority -> UsePresetJobPriority
	 * dSjUpdateTs (or now) -> dRequestedDate
	 *
	 */
	public void rmaRenameJobToTaskVariables()
			throws DataException, ServiceException
	{

		String dSjCategory = m_binder.getLocal("dSjCategory");
		if (dSjCategory != null && dSjCategory.length() > 0) {
			m_binder.putLocal("dTaskType", dSjCategory);
		}

		String jobName = m_binder.getLocal("dSjName");
		if (jobName != null && jobName.length() > 0) {
			m_binder.putLocal("dTaskID", jobName);
		}

		String jobDesc = m_binder.getLocal("dSjDescription");
		if (jobDesc != null && jobDesc.length() > 0) {
			m_binder.putLocal("dTaskName", jobDesc);
		}

		String dRequestedUser = m_binder.getLocal("dSjInitUser");
		if (dRequestedUser != null && dRequestedUser.length() > 0) {
			m_binder.putLocal("dRequestedUser", dRequestedUser);
		}

		// Compared case-insensitively. Any type other than R leaves dIsRecurring and
		// UsePresetJobRecurringType unset.
		if ((m_binder.getLocal("dSjType") != null) && (m_binder.getLocal("dSjType").equalsIgnoreCase("R")))
		{
			m_binder.putLocal("dIsRecurring", "1");
			m_binder.putLocal("UsePresetJobRecurringType", "1");
		}

		if ((m_binder.getLocal("dSjInterval") != null) && (m_binder.getLocal("dSjInterval").length() > 0))
		{
			m_binder.putLocal("UsePresetJobInterval", "1");
		}

		if ((m_binder.getLocal("dSjPriority") != null) && (m_binder.getLocal("dSjPriority").length() > 0))
		{
			m_binder.putLocal("UsePresetJobPriority", "1");
		}

		String dSjUpdateTs = m_binder.getLocal("dSjUpdateTs");
		// Only a missing timestamp falls back to the current time. An empty string is passed
		// through as it is.
		if (dSjUpdateTs == null) {
			dSjUpdateTs = LocaleUtils.formatODBC(new Date());
		}
		m_binder.putLocal("dRequestedDate", dSjUpdateTs);

		return;
	}

	/*
	 * Stores the report data parsed from dCriteriaData of a scheduled task.
	 */
	public void saveScheduledTaskReportData()
			throws DataException, ServiceException
	{
		String action0 = "";
		if (m_currentAction.getNumParams() > 0)
		{
			action0 = m_currentAction.getParamAt(0);
		}

		try
		{
			String criteriaDataStr = m_binder.getLocal("dCriteriaData");
			if (criteriaDataStr != null && criteriaDataStr.length() > 0)
			{
				BufferedReader reader = new BufferedReader(new StringReader(criteriaDataStr));
				DataBinder reportBinder = new DataBinder();
				reportBinder.receive(reader);

				// Task type precedence: the RMAScheduledTaskType value inside the criteria data
				// first, then dTaskType, then dSjCategory. Only the dSjCategory fallback is also
				// written back to dTaskType.
				String taskType = reportBinder.getLocal("RMAScheduledTaskType");
				if (taskType == null || taskType.length() == 0) {
					taskType = m_binder.getLocal("dTaskType");
				}

				String dSjCategory = m_binder.getLocal("dSjCategory");

				if (dSjCategory != null && dSjCategory.length() > 0 && (taskType == null || taskType.length() == 0)) {
					taskType = dSjCategory;
					m_binder.putLocal("dTaskType", taskType);
				}

				// Determine report template based on job category
				String taskName = "RMA";
				if (taskType != null)
				{
					if (taskType.equalsIgnoreCase("RMAFreeze") || taskType.equalsIgnoreCase("freeze"))
					{
						taskName = "RMAFreeze";
					}
					else if (taskType.equalsIgnoreCase("freeze_notification")) {
						return;
					}
				}
				// With the merge parameter, every local value from the criteria data overwrites
				// the same key in the service binder.
				if (action0 != null && action0.equalsIgnoreCase("merge")) {
					m_binder.m_localData.putAll(reportBinder.getLocalData());
				}

				saveReportDataEx(reportBinder, taskName);
			}
		}
		catch (IOException e)
		{
			throw new ServiceException(e);
		}

		return;
	}

	public void mergeImportCustomMetaFields()
			throws DataException
	{
		boolean isUpdate = m_service.isConditionVarTrue("IsUpdate");
		String tableName = m_currentAction.getParamAt(0);
		// source table
		DataResultSet importSet =
				(DataResultSet)m_binder.getResultSet(tableName);
		// destination table
		DataResultSet sharedSet = SharedObjects.getTable(tableName);

		if (importSet == null || sharedSet == null)
		{
			return;
		}

		// transfer any missing fields
		Vector field = new Vector();
		field.add("dOptionListEntries");
		// dOptionListEntries is added to the shared table before it is copied, so merged rows
		// always have that column.
		sharedSet.mergeFieldsWithFlags(field, 0);

		// prepare the result set for import
		DataResultSet mergedSet = new DataResultSet();
		mergedSet.copy(sharedSet);
		int importNameIndex = ResultSetUtils.getIndexMustExist(importSet, "dName");
		int sharedNameIndex = ResultSetUtils.getIndexMustExist(sharedSet, "dName");
		int numImportFields = importSet.getNumFields();
		for (importSet.first(); importSet.isRowPresent(); importSet.next())
		{
			// transfer import row to empty shared row
			Vector importRow = mergedSet.createEmptyRow();
			for (int i = 0; i < numImportFields; i++)
			{
				String fieldName = importSet.getFieldName(i);
				String fieldValue = importSet.getStringValue(i);
				try
				{
			    	// Import columns that the shared table does not have are dropped.
			    	int index = ResultSetUtils.getIndexMustExist(mergedSet, fieldName);
					importRow.setElementAt(fieldValue, index);
				}
				catch (DataException ignore)
				{
					// no such field in target result set
				}
			}
			String metaFieldName = importSet.getStringValue(importNameIndex);
			// Rows are matched by dName. A new name is appended, and an existing one is replaced
			// only when IsUpdate is true. Otherwise the shared row stays as it is.
			Vector row = mergedSet.findRow(sharedNameIndex, metaFieldName);
			if (row == null)
			{
				mergedSet.addRow(importRow);
			}
			else if (isUpdate)
			{
				// Relies on findRow having left the matched row as the current row.
				int rowNumber = mergedSet.getCurrentRow();
				mergedSet.setRowValues(importRow, rowNumber);
			}
		}

		m_binder.addResultSet(tableName, mergedSet);
		return;
	}

	/***
	 * <p>
	 * Counts the rows of the named table (with an optional extra clause)
	 * into TotalRows and removes ResultCount.
	 */
	public void getTotalScreeningItems()
			throws DataException
	{
		String tableName = m_currentAction.getParamAt(0);
		int numParams = m_currentAction.getNumParams();
		// The table name comes from the first action parameter. An optional second parameter is
		// appended as the WHERE clause.
		String query = "SELECT Count(*) FROM " + tableName;
		if (numParams > 1)
		{
			String extraClause = m_currentAction.getParamAt(1);
			query += " WHERE " + extraClause;
		}

		ResultSet rset = m_workspace.createResultSetSQL(query);
		// The count is read from the first column of the first row.
		String countStr = rset.getStringValue(0);
		m_binder.putLocal("TotalRows", countStr);
		m_binder.removeLocal("ResultCount");
	}

	/**
	 * Retrieves disposition action parameters to result set, including
	 * calculated values of user parameters as scripts.
	 * The name of the result set is the first action parameter.
	 *
	 * @throws ServiceException
	 * @throws DataException
	 */
	public void loadLocalParametersForDispositionActionToResultSet()
			throws ServiceException, DataException
	{
		int numParams = m_currentAction.getNumParams();
		if (numParams < 1)
		{
			throw new ServiceException("loadLocalParametersForDispositionActionToResultSet() requires that you name a resultset");
		}

		String outRsetName = m_currentAction.getParamAt(0);

		// get disposition action name from current binder or by disposition ID
		// from dispositions info resultset
		String dispAction = m_binder.getLocal("dDispAction");
		// An explicit dDispAction in the binder takes precedence over looking up the action by
		// dDispositionID.
		if (dispAction == null)
		{
			String dispID = m_binder.getLocal("dDispositionID");
			if (dispID == null)
			{
				throw new ServiceException("!csRmaDispositionIDNotDefined");
			}
			ResultSet rset = m_workspace.createResultSet("QdispInfo", m_binder);
			if (rset == null)
			{
				throw new ServiceException(LocaleUtils.encodeMessage(
						"csRmaNotExistDispositionInfo", null, dispID));
			}
			dispAction = ResultSetUtils.getValue(rset, "dDispAction");
			if (dispAction == null)
			{
				throw new ServiceException(LocaleUtils.encodeMessage(
						"csRmaDispositionActionNotDefined", null, dispID));
			}
		}
		// get action parameters from the resultset DispositionActionsList

		DataResultSet dispActions = SharedObjects.getTable("DispositionActionsList");
		// search by dValue, then dActionService1String, then dActionService2String
		if (dispActions != null && !dispAction.equalsIgnoreCase("wwRmaMarkCompleted"))
		{
			FieldInfo[] infoArr = ResultSetUtils.createInfoList(dispActions,
					new String[]
							{
									"dValue",
									"dActionService1",
									"dActionService2",
									"dActionService1String",
									"dActionService2String",
									"dLocalParameters"
							},
					true);
			Vector vv = dispActions.findRow(infoArr[0].m_index, dispAction);
			if (vv == null)
			{
				// try dActionService1String
				dispActions.first();
				vv = dispActions.findRow(infoArr[3].m_index, dispAction);
			}
			if (vv == null)
			{
				// try dActionService2String
				dispActions.first();
				vv = dispActions.findRow(infoArr[4].m_index, dispAction);
			}
			if (vv == null)
			{
				throw new ServiceException(LocaleUtils.encodeMessage(
						"csRmaDispositionActionNotDefined", null, dispAction));
			}
			String parameters = (String)vv.elementAt(infoArr[5].m_index);
			if (parameters == null)
			{
				// return empty result set
				m_binder.addResultSet(outRsetName,new DataResultSet());
				return;
			}
			PageMerger pageMerger =
					(PageMerger)m_service.getCachedObject("PageMerger");
			String parametersAfterEval = "";
			try
			{
				// The stored parameters are evaluated as script before they are parsed, so they
				// may hold computed values.
				parametersAfterEval = pageMerger.evaluateScript(parameters);
			}
			catch (Exception e)
			{
				String msg = LocaleUtils.encodeMessage("csUnableEvaluateDispositionParameters",
						null, dispAction, parameters);
				throw new ServiceException(msg, e);
			}
			// parse parameters
			Vector paramList = StringUtils.parseArrayEx(parametersAfterEval, ',', '^', true);
			if (paramList != null && paramList.size()>0)
			{
				Vector fieldNames = new Vector();
				Vector fieldValues =new Vector();
				for (int i = 0; i < paramList.size(); i++)
				{
					String temp = (String)paramList.elementAt(i);
					if (temp != null && temp.length() > 0 )
					{
						// Splits at the first '=', so values may themselves contain '='. Entries
						// with an empty name or empty value are skipped. For example, "a=1,b=,c"
						// yields a single column a with value 1.
						int index = temp.indexOf('=');
						if (index > 0)
						{
							String name = temp.substring(0, index);
							String value = temp.substring(index+1);
							if (name != null && name.length() > 0 && value != null && value.length() > 0)
							{
								fieldNames.add(name);
								fieldValues.add(value);
							}
						}
					}
				}
				// The output always has exactly one row. If every entry was skipped, that row has
				// no columns.
				DataResultSet outRset = new DataResultSet(StringUtils.convertListToArray(fieldNames));
				outRset.addRow(fieldValues);
				m_binder.addResultSet(outRsetName, outRset);
				return;
			}
			else
			{
				// return empty result set
				m_binder.addResultSet(outRsetName,new DataResultSet());
				return;
			}
		}
		else
		{
			// return empty result set
			m_binder.addResultSet(outRsetName,new DataResultSet());
			return;
		}
	}



	/**
	 * Executes the sub-service named by the first action parameter
	 * when dIsPeriodicNotify is set and no import is running.
	 */
	public void addScheduledFreezeNotification()
			throws ServiceException, DataException
	{
		// A missing or unparsable flag counts as false.
		boolean isPeriodicNotify = StringUtils.convertToBool(m_binder.getAllowMissing("dIsPeriodicNotify"), false);
		boolean isImport = m_service.isConditionVarTrue("isRmaImporting");

		// The notification sub-service is not run during an import.
		if(isPeriodicNotify && !isImport){
			String subService = m_currentAction.getParamAt(0);
			m_service.executeService (subService);
		}
	}

    /**
     * Sends email notification when freeze on the FreezeID is applied. 
     */   
    public void sendFreezeNotification()
          throws ServiceException, DataException
    {
        boolean isNotify = StringUtils.convertToBool(m_binder.getAllowMissing("dIsNotify"), false);
        String sentDate = m_binder.getLocal("dEmailSentDate");
        boolean reNotify = StringUtils.convertToBool(m_binder.getAllowMissing("dReNotify"),false);

        // The action parameter names the service that is called to 
        // register this email notification and log the audit info.
        
        boolean sendNotification = false;
        int numParams = m_currentAction.getNumParams();
        if( numParams < 1 )
        {
            throw new ServiceException("sendFreezeNotification() requires that you name a resultset");
        }
        String command = m_currentAction.getParamAt(0);

        if( (( isNotify ) && 
               (( sentDate == null ) || 
                ( sentDate.length() == 0 ))) ||
               ((sentDate != null) && (sentDate.length() > 0) && reNotify))
        {
            sendNotification = true;
        }
        
        if( sendNotification )
        {
            // The parameter passed in from service flow will be the name of the service that we should call from here.
            // This will be used to supply the action class, action, and audit details to write to the audit table.
            String freezeID = m_binder.getLocal("dFreezeID");
            String emailTo = m_binder.getAllowMissing("dEmailTo");

            String auditDetails = "";
            String logFilePath = null;

            // Clone the local data to preserve it for later.
            Properties originalProperties = (Properties)m_binder.getLocalData().clone(); 

            String emailStr = (emailTo != null) ? emailTo.replaceAll("\r|\n", ",") : null;

            if( emailStr != null  && emailStr.length() != 0)
            {
                // Determine subject
                String subjectTmp = m_binder.getLocal("dFreezeID"); 

                String emailFromStr = m_binder.getLocal("dEmailFrom");
                if( (emailFromStr != null) && (emailFromStr.length() > 0) )
                {
                    m_binder.putLocal("emailFromAddresss",emailFromStr);
                    m_binder.putLocal("emailFromAddress",emailFromStr);
                }
                Date emailSentDate = new Date();

                // Attempt to send Mail to the specified recipients
                boolean successfullySentMail = false;
                try {
                    successfullySentMail = InternetFunctions.sendMailToEx(emailStr,"FREEZE_NOTIFICATION",subjectTmp,m_service,true);
                }
                catch ( ServiceException se ) {
                    successfullySentMail = false;
                    String msg = CUCommonUtils.getAllExceptionMessages(se,3);
                    throw new ServiceException(msg);
                }
                if( successfullySentMail )
                {
                    // Update email sent date field
                    m_binder.putLocal("dEmailSentDate",LocaleUtils.formatODBC(emailSentDate));
                    m_workspace.execute("UfreezeEmailSentDate", m_binder);
                    
                    try
                    {
                        m_binder.putLocal("dEmailSentDate", LocaleResources.localizeDate(emailSentDate,null));

                        // Now that the email was successfully sent we call the service
                        // that was passed to this method.
                        m_service.executeService(command);

                        logFilePath = m_binder.getLocal("primaryFile:path");
                        if( (logFilePath == null) || (logFilePath.length() == 0) )
                        {
                            // We failed somehow to create the audit trail file.
                            throw new ServiceException("!csRmaFailedToCreateFreezeAuditLogFile");
                        }
                        
                        // Because we are adding a file to the content server then we need to add the defaults
                        //   of an Audit item
                        rmaLoadAuditDefaultsEx(false, true); 
                        
                        // Determine if this is a record and if must use a unique dDocName
                        boolean isRecord = StringUtils.convertToBool(m_binder.getLocal("xIsRecord"),false);
                        String docName = StringUtils.removeWhitespace(freezeID);

                        if( isRecord ) {
                            // Set a unique name by appending on the milliseconds.
                            Date dte = new Date();
                            long timestamp = dte.getTime();
                            docName += timestamp;
                        }
                        m_binder.putLocal("dDocName",docName);

                        m_binder.putLocal("dDocTitle",freezeID);

                        // Set a flag that will make sure that we skip the category requirement
                        m_binder.putLocal("dodSkipCatFolderRequirement", "1");

                        // Check in the log file to the Content Server
                        RecordsProcessingUtils.checkinFile(m_binder,m_workspace,m_service,
                                                           FileUtils.getName(logFilePath),
                                                           logFilePath,
                                                           isRecord, false);

                        // Now that the checkin has succeeded we build the auditDetails string to report back to the main
                        //   service that called this email notification.
                        // Look up the latest dID for the dDocName just checked in
                        ResultSet docInfo = m_workspace.createResultSet("QlatestIDByName",m_binder);
                        if( (docInfo != null ) && (!docInfo.isEmpty()) )
                        {
                            String dID = ResultSetUtils.getValue(docInfo,"dID");
                            if( (dID == null) || (dID.length() == 0) )
                            {
                                throw new ServiceException("!csRmaCheckinFreezeAuditFailed");
                            }
                            // Now lookup the details of the item just checkedin
                            m_binder.putLocal("dID", dID);
                            docInfo = m_workspace.createResultSet("QdocInfo",m_binder);
                            if( (docInfo != null ) && (!docInfo.isEmpty()) )
                            {
                                String revLabel = ResultSetUtils.getValue(docInfo,"dRevLabel");
                                auditDetails = LocaleUtils.encodeMessage("csRmaFreezeAuditCheckinDetail",null,docName,revLabel);
                            }
                            else {
                                throw new ServiceException("!csRmaCheckinFreezeAuditFailed");
                            }
                        }
                        else {
                            throw new ServiceException("!csRmaCheckinFreezeAuditFailed");
                        }
                    }
                    catch( Exception e )
                    {
                        if( (logFilePath != null) && (logFilePath.length() != 0) )
                        {
                            String rmaLogDir = getRmaLogDir();

                            // Copy the file to the log directory because the checkin failed.
                            String toFilePath = rmaLogDir + FileUtils.getName(logFilePath);
                            File toFile = new File(toFilePath);

                            FileUtils.copyFile(logFilePath,toFilePath);
                            auditDetails = LocaleUtils.encodeMessage("csRmaFailedCheckinFreezeAuditDetails", null, freezeID, FileUtils.fileSlashes(toFile.getAbsolutePath() ) );
                            SystemUtils.err(e,auditDetails);
                        }
                        else {
                            // What we have in the e.getMessage() is the message that we want in the audit trail
                            auditDetails = e.getMessage();
                            SystemUtils.err(e,null);
                        }
                    }
                }
                else {
                    // Restore the original local data
                    m_binder.setLocalData(originalProperties);
                    
                    // If not successful throw exception.
                    auditDetails = LocaleUtils.encodeMessage("csRmaUnableToSendFreezeNotificationFor",null,freezeID);
                    m_service.createServiceException(null, auditDetails);
                }

                // Restore the original local data
                m_binder.setLocalData(originalProperties);

                // Set the message on the binder, the service that will call this method/service
                //  will need to log the audit trail.
                m_binder.putLocal("auditDetails", LocaleResources.localizeMessage(auditDetails,null));
            }
        }
    }

    public void convertDateFieldsInBinderToODBCFormat()
          throws ServiceException, DataException
    {
        convertDateFieldsInBinderToODBCFormatEx(m_service,m_binder);
    }

    /*
     * When a notification is to be sent and no sender address was given,
     * use the email address of the current user.
     */
    public void setEmailFromFieldValue()
       throws ServiceException
    {
        boolean isNotify = StringUtils.convertToBool(m_binder.getAllowMissing("dIsNotify"), false);
        String sentDate = m_binder.getLocal("dEmailSentDate");
        boolean reNotify = StringUtils.convertToBool(m_binder.getAllowMissing("dReNotify"),false);

        if( ((isNotify) && ((sentDate == null) || (sentDate.length() == 0))) ||
               ((sentDate != null) && (sentDate.length() > 0) && reNotify))
        {
            String emailFrom = m_binder.getActiveAllowMissing("dEmailFrom");
            if( (emailFrom == null) || (emailFrom.length() == 0) )
            {
                UserData userData = m_service.getUserData();
                if( userData != null )
                {
                    emailFrom = userData.getProperty("dEmail");
                }
                if( (emailFrom == null) || (emailFrom.length() == 0) )
                {
                    m_service.createServiceException(null,"!csRmaSenderEmailAddressMissing");
                }
                m_binder.putLocal("dEmailFrom",emailFrom);
            }
        }
    }

     /*
      * prepares the dIsEditCategoryDisposition variable
      */ 
    public void checkIsImportAndIfDispositionExist()
        throws ServiceException, DataException
    {
        boolean isImport = m_service.isConditionVarTrue("isRmaImporting");
        if( isImport )
        {
            Workspace ws = m_service.getWorkspace();
            DataResultSet drset = SharedObjects.getTable("FAILED_CATEGORIES");
            String dCategoryID = m_binder.get("dCategoryID");
            if( ( drset != null ) && (drset.isRowPresent() ) )
            {
                int indexOfID = ResultSetUtils.getIndexMustExist(drset,"dCategoryID");
                Vector v = drset.findRow(indexOfID,dCategoryID);
                if( v != null )
                {
                    m_binder.putLocal("dIsEditCategoryDisposition","0");
                    return;
                }
            }

            String query = "QcatFoldersDispositions";
            ResultSet rset = ws.createResultSet(query,m_binder);
            if( !rset.isEmpty() )
            {
                // On import, the dispositions of this category are not edited
                // when it already has dispositions.
                m_binder.putLocal("dIsEditCategoryDisposition","0");
            }
        }
    }

    public void rmaDeleteRecordFiles()
        throws ServiceException, DataException
    {
        // Check whether we have to delete files or not.
        boolean isDeleteFiles = m_service.isConditionVarTrue("rmaDeleteFilesAfterCommit");
        if( !isDeleteFiles )
        {
            return;
        }
        // Get the list of Files to delete.
        Map filesToDelete = (Map)m_service.getCachedObject("RmaFilesToDelete");
        if( filesToDelete != null )
        {
            m_docHandler.m_filesToDelete = filesToDelete;
        }
        else {
            // Nothing to do, just return.
            return;
        }

        boolean isScrub = StringUtils.convertToBool(m_binder.getLocal("isScrub"),false);

        FileStoreProvider fileStore = m_service.m_fileStore;
        int numberOfScrubbing = SharedObjects.getEnvironmentInt("FsScrubPasses",0);
        boolean doScrubbing = (numberOfScrubbing > 0);

        // Get the keyset from the Map so we can delete the files.
        Set keySet = filesToDelete.keySet();
        Iterator keys = keySet.iterator();

        // Iterate through the files that we have to delete.
        // And then attempt to delete them.
        while( keys.hasNext() )
        {
            String key = (String)keys.next();
            IdcFileDescriptor descriptor = (IdcFileDescriptor)filesToDelete.get(key);
            Map args = new HashMap();
            String uniqueId = descriptor.getProperty("uniqueId");

            //Delete the file only if the filename is not locked in DocService.
            if( m_docHandler.m_lockedIDsList.get(key) == null )
            {
                try
                {
                    if( doScrubbing )
                    {
                        // This will cause the file to be scrubbed
                        args.put("purge","1");
                    }
                    fileStore.deleteFile(descriptor,args,m_service);
                    if( isScrub && doScrubbing ) {
                        // Scrub the file with dDispLocation and dDispLocation2
                        scrubFileWithLocations(fileStore,descriptor);
                    }
                }
                catch( IOException e )
                {
                    // Consume this exception and report that we were unable to delete the file.
                    String msg =LocaleResources.getString("csRmaFailedToScrubFile",null,uniqueId);
                    SystemUtils.err(e,msg);
                }
            }
        }
        // Clear the deletelist and also the locked Ids list.
        m_docHandler.m_filesToDelete.clear();
        m_docHandler.m_lockedIDsList.clear();
    }

    public void rmaScrubRecords()
       throws DataException, ServiceException
    {
        String recordPluginFilterName = RmaCommonHandler.getVitalOrDispositionFilterName(false,true,false);
        int numParams = m_currentAction.getNumParams();
        if( numParams == 0 )
        {
            return;
        }
        String recordSetName = m_currentAction.getParamAt(0);
        ResultSet rset = m_binder.getResultSet(recordSetName);
        if( (rset == null) || (rset.isEmpty()) )
        {
            // Nothing to do if there are no records.
            return;
        }

        DataResultSet recordSet = null;
        if( rset instanceof DataResultSet )
        {
            recordSet = (DataResultSet)rset;
        }
        else {
            recordSet = new DataResultSet();
            recordSet.copy(rset);
        }

        // Get the indexes of dID, dDocName, dRevClassID, xIsRecord, xRecordDestroyDate
        int idIndex = ResultSetUtils.getIndexMustExist(recordSet,"dID");
        int dDocNameIndex = ResultSetUtils.getIndexMustExist(recordSet,"dDocName");
        int revClassIndex = ResultSetUtils.getIndexMustExist(recordSet,"dRevClassID");
        int isRecordIndex = ResultSetUtils.getIndexMustExist(recordSet,"xIsRecord");

        int destroyIndex = -1;
        try {
            destroyIndex = ResultSetUtils.getIndexMustExist(recordSet,"xRecordDestroyDate");
        } 
        catch( DataException e )
        {
            // We can ignore this exception
        }
        Properties docProps = new Properties();
        PropParameters args = new PropParameters(docProps);
        m_binder.putLocal("isSuppressReleaseNotification", "1");
        //Set the localData var so that we do not delete the file, rather we scrub it.
        m_binder.putLocal("isScrubOnly","1");
        Properties updateRecordProps = (Properties)m_service.getCachedObject("updateRecordProps");
        if( updateRecordProps == null )
        {
            updateRecordProps = new Properties();
        }
        for(recordSet.first(); recordSet.isRowPresent(); recordSet.next() )
        {
            // Let the plugin filter decide whether this record is processed
            int filePropsResult = vitalOrDispositionProcessingFilterEx(recordSet,recordPluginFilterName);
            if( filePropsResult == 0 )
            {
                if( destroyIndex >= 0 )
                {
                    String destroyDateStr = recordSet.getStringValue(destroyIndex);

                    // Only records without a destroy date are scrubbed here.
                    if( !destroyDateStr.equals("") )
                    {
                        continue;
                    }
                }

                String docID = recordSet.getStringValue(idIndex);
                String dDocName = recordSet.getStringValue(dDocNameIndex);

                // Skip records listed in the cached updateRecordProps.
                String newFolderID = updateRecordProps.getProperty(docID);
                if( newFolderID == null )
                {
                    docProps.put("dID",docID);

                    // Get the revisions that we are going to delete.
                    boolean isRecord = StringUtils.convertToBool(recordSet.getStringValue(isRecordIndex),false);
                    if( isRecord ) {
                        String revClassID = recordSet.getStringValue(revClassIndex);
                        docProps.put("dRevClassID",revClassID);
                        rset = m_workspace.createResultSet("QrevisionsByClass",args);
                    }
                    else {
                        rset = m_workspace.createResultSet("QrevisionsByID",args);
                        String msg = LocaleUtils.encodeMessage("csRmaWarnDestroyNonRecord",null);

                        // Report the fact that we're destroying a non-record
                        SystemUtils.info(msg);
                    }
                    DataResultSet revClassSet = new DataResultSet();
                    revClassSet.copy(rset);
                    m_binder.addResultSet("REVISIONS",revClassSet);

                    // Delete and/or scrub the actual content.
                    m_docHandler.deleteQueryFiles("REVISIONS",null);

                    // Process the files queued by deleteQueryFiles
                    m_docHandler.deleteFilesInDeleteList();

                    DataBinder dAuditBinder = new DataBinder();
                    dAuditBinder.setLocalData(m_binder.getLocalData());

                    // Write the audit message for this.
                    String details = m_binder.getActiveAllowMissing("auditDetails");
                    String comments = m_binder.getActiveAllowMissing("auditComments");

                    dAuditBinder.putLocal("auditObjectType", "wwRmaRecord");
                    dAuditBinder.putLocal("auditActionClass", "wwRmaDeleteRecordsNotMetadata");
                    dAuditBinder.putLocal("auditAction", "wwRmaDeleteRecordsNotMetadata");

                    NorraNoAudit.traceEventSuccess(m_service.getWorkspace(), m_service, dAuditBinder, docID,
                                                             dDocName, details, comments);
                }
            }
        }
    }
 
    /*
     * Replaces the file content with the disposition locations.
     */ 
    protected void scrubFileWithLocations(FileStoreProvider fileStore,IdcFileDescriptor descriptor)
            throws IOException, ServiceException, DataException
    {
        HashMap args = new HashMap();
        args.put("isNew","1");
        String path = descriptor.getProperty("path");

        String tempPath = DataBinder.getTemporaryDirectory() + FileUtils.getName(path);

        // Ensure that we have the most up to date values of dDispLocation and dDispLocation2
        rmaCacheDispositionLocationValues();
        FileWriter writer = null;
        try
        {
            // Write out the dDispLocation and dDispLocation2 values
            String location = m_binder.getLocal("dDispLocation");
            String location2 = m_binder.getLocal("dDispLocation2");
            writer = new FileWriter(tempPath);
            if( (location != null) && !location.equals("") )
            {
                writer.write("Location:  " + location + "\r\n");
            }
            if( (location2 != null) && !location2.equals("") )
            {
                writer.write("Location2:  " + location2 + "\r\n");
            }
        }
        finally
        {
            try
            {
                if( writer != null )
                {
                    writer.close();
                }
            }
            catch( IOException e )
            {
                // We do not do anything with this exception.
            }
        }
        // Allow the failure during the scrubbing
        args.put("isAllowFailure", "1");

        // If the fileStore is instance of BaseFileStore, we store through a CommonUtilsBaseFileHelper instance.
        if( fileStore instanceof BaseFileStore )
        {
            args.put("isShowWarning", "0"); //Do not show any warning
            CommonUtilsBaseFileHelper cuBaseFileHelper = new CommonUtilsBaseFileHelper();
            cuBaseFileHelper.initImplementors(fileStore,fileStore.getProvider());
            cuBaseFileHelper.storeFromLocalFile(descriptor,new File(tempPath),args,m_service);
        }
        else {
            fileStore.storeFromLocalFile(descriptor,new File(tempPath),args,m_service);
        }
        args.put("isAllowFailure", "0");
    }


    /**
     * Call the filter
     */ 
    protected int vitalOrDispositionProcessingFilterEx(DataResultSet vitalOrDispResultSet, String filterName)
            throws ServiceException, DataException
    {
        m_service.setCachedObject("vitalOrDispositionData",m_binder);
        m_service.setCachedObject("vitalOrDispositionResultSet",vitalOrDispResultSet);
        int result = PluginFilters.filter(filterName,m_workspace,m_binder,m_service);
              
        return result;
    }

    /* Function that we call from a service
    */
    public void updateExternalItemsInFolders()
                      throws ServiceException, DataException
    {
        int filePropsResult = PluginFilters.filter("updateExternalItemsInFolders",m_service.getWorkspace(),m_binder,m_service);
        if( filePropsResult != 0 )
        {
            return;
        }
    }

   /*
    * checkIsBeforeFreezeEndDate 
    * If the freeze Ending Date has passed then we disallow the update to the freeze
    * in this same transaction.
    */
    public void checkIsBeforeFreezeEndDate()
                      throws ServiceException, DataException
    {
        String dEndDate = m_binder.getAllowMissing("dEndDate");
        if( (dEndDate == null ) || 
            (dEndDate.length() == 0 ) )
        {
            return;
        }
        String dFreezeID = m_binder.get("dFreezeID");
        Date endDate = LocaleResources.parseDate(dEndDate,null);
        Date today = new Date();
        if( endDate.after(today) )
        {
            return;
        }
        else {
            throw new ServiceException(LocaleUtils.encodeMessage("csRMAFreezeEndDatePassed",null, dFreezeID));
        }
    }

    /*
     * determineFreezeNotificationService
     * Set a field to indicate what internal service we must call to do the
     * Scheduling of the freeze notification.
     */ 
    public void determineFreezeNotificationService()
                        throws ServiceException, DataException
    {
        String dIsPeriodicNotify = m_binder.get("dIsPeriodicNotify");
        String dTaskID = m_binder.getAllowMissing("dSjName");

        m_binder.putLocal("scheduleFreezeNotification","0");
        m_binder.putLocal("updateScheduledFreezeNotification","0");
        m_binder.putLocal("removeScheduledFreezeNotification","0");
        // Now we determine what we will have to do with the scheduled freeze notification
        
        // If this is an update or import then we do nothing in this method
        boolean isImport =  m_service.isConditionVarTrue("isRmaImporting");
        boolean isUpdate =  m_service.isConditionVarTrue("isRmaUpdating");

        if( isUpdate || isImport ) {
            return;
        }

        if( StringUtils.convertToBool(dIsPeriodicNotify,false)==true )
        {
            // We will create or edit the scheduled Notification
            if( dTaskID == null )
            {
                // We have to schedule the notification
                m_binder.putLocal("scheduleFreezeNotification","1");
            }
            else {
                // We have to update the notification
                m_binder.putLocal("updateScheduledFreezeNotification","1");
            }
        }
        else {
            // this freeze is NOT to be periodically run in the scheduler.
            if( dTaskID != null )
            {
                // We have to DELETE the freeze notification from the scheduler
                m_binder.putLocal("removeScheduledFreezeNotification","1");
            }
        }
    }

    public void rmaMarkFolderTriggerMultiple()
                          throws ServiceException, DataException
    {
        String id = null;
        String type = null;
        String triggerQuery = null;
        String dateField = null;
        String triggerService = null;
        boolean enabled = false;
        int i;

        Properties originalProperties = (Properties)m_binder.getLocalData().clone();

        i = 0;
        id = m_binder.getAllowMissing(m_multipleIdNamePrefix + i);
        int numItemsProcessed = 0; // Used by the Performance monitor

        while (id != null && id.length() != 0 ) {

             // Restore the original local data for each item.
             m_binder.setLocalData((Properties)originalProperties.clone());

             // Set local variables so that these can be used in other queries
             m_binder.putLocal("dFolderID", id);

             // Get the collection type which is part of the enabled indicator name.
             type =  m_binder.getAllowMissing(m_multipleIdTypePrefix + i);

             triggerQuery = m_binder.getLocal("triggerQuery");
             dateField = m_binder.getLocal("dateField");
             triggerService = m_binder.getLocal("triggerService");

             // Get the collection enabled indicator, this needs to be set in all cases.
             enabled = StringUtils.convertToBool(m_binder.getAllowMissing(m_multipleIdEnabledPrefix + type + i), false);

             // Increment the counter so that we get the next ID for processing
             id = m_binder.getAllowMissing(m_multipleIdNamePrefix + ++i);

             if( enabled )
             {
                 // Do the query so as to run our trigger query
                 ResultSet rset = m_workspace.createResultSet(triggerQuery,m_binder);

                 rset.getDateValueByName(dateField);

                 // Call the trigger service for this folder.
                 m_service.executeService(triggerService);
                 ++numItemsProcessed;
             }
        }

        // The following section is used by the Performance monitor to publish how many 
        // items were processed by this service
        HashMap timerHash = (HashMap)m_service.getCachedObject("rmaPerformanceMonitor");
        if( timerHash != null )
        {
            timerHash.put("numItemsProcessed",new Long(numItemsProcessed));
        }
    }

  /*
   * rmaUndoFolderTriggerMultiple
   *   Calls the trigger service for each enabled folder of the collection whose
   *   cutoff flag is set or whose trigger date field has a value.
   */
    public void rmaUndoFolderTriggerMultiple()
                          throws ServiceException, DataException
    {
        String id = null;
        String type = null;
        String triggerQuery = null;
        String dateField = null;
        String triggerService = null;

        boolean enabled = false;
        int i;

        Properties originalProperties = (Properties)m_binder.getLocalData().clone();

        i = 0;
        id = m_binder.getAllowMissing(m_multipleIdNamePrefix + i);
        int numItemsProcessed = 0; // Used by the Performance monitor

        while (id != null && id.length() != 0 ) {

             // Restore the original local data for each item.
             m_binder.setLocalData((Properties)originalProperties.clone());

             // Set local variables so that these can be used in other queries
             m_binder.putLocal("dFolderID", id);

             // Get the collection type which is part of the enabled indicator name.
             type =  m_binder.getAllowMissing(m_multipleIdTypePrefix + i);

             triggerQuery = m_binder.getLocal("triggerQuery");
             dateField = m_binder.getLocal("dateField");
             triggerService = m_binder.getLocal("triggerService");

             // Get the collection enabled indicator, this needs to be set in all cases.
             enabled = StringUtils.convertToBool(m_binder.getAllowMissing(
                            m_multipleIdEnabledPrefix + type + i), false);

             // Get the next ID 
             id = m_binder.getAllowMissing(m_multipleIdNamePrefix + ++i);

             if( enabled )
             {
                 ResultSet rset = m_workspace.createResultSet(triggerQuery,m_binder);
                 if( dateField.equals("dIsCutoff") ) {
                     String isCutoff = rset.getStringValueByName(dateField);
                     if( StringUtils.convertToBool(isCutoff,false) )
                     {
                         // Only count the item if the isCutoff indicator was actually set
                         m_service.executeService(triggerService);
                         ++numItemsProcessed;
                     }
                     // next iteration
                     continue;
                 }

                 Date triggerDate = rset.getDateValueByName(dateField);

                 if( triggerDate != null ) {
                     new Date();
                     m_service.executeService(triggerService);
                     ++numItemsProcessed;
                 }
            }
        }

        // report how many items were processed by this service
        HashMap timerHash = (HashMap)m_service.getCachedObject("rmaPerformanceMonitor");
        if( timerHash != null )
        {
            timerHash.put("numItemsProcessed",new Long(numItemsProcessed));
        }
    }

	/**
	 * Run the trigger query with multiple documents to generate warning/trigger for the documents.
	 * 
	 * @throws ServiceException
	 * @throws DataException
	 */
	public void rmaMarkRecordTriggerMultiple() throws ServiceException, DataException
	{
		String triggerQuery = null;
		String origTriggerQuery = null;
		String dateField = null;
		String triggerService = null;
		String selectedDocList = null;
		String selectedExtList = null;
		String selectedSrcList = null;
		String[] ids = null;
		String[] src = null;
		Properties originalProperties = (Properties)m_binder.getLocalData().clone();
		triggerQuery = m_binder.getLocal("triggerQuery");
		origTriggerQuery = triggerQuery;
		dateField = m_binder.getLocal("dateField");
		triggerService = m_binder.getLocal("triggerService");
		selectedDocList = m_binder.getAllowMissing("selectedDocList");
		selectedExtList = m_binder.getAllowMissing("selectedExtList");
		selectedSrcList = m_binder.getAllowMissing("selectedSrcList");
		if (selectedDocList == null)
			selectedDocList = "";
		if (selectedExtList == null)
			selectedExtList = "";
		if (selectedDocList.length() == 0 && selectedExtList.length() == 0)
		{
			throw new ServiceException(LocaleUtils.encodeMessage("csRmaSelectItemToPerformAction", null));
		}

		int numItemsProcessed = 0;
		String type = m_binder.getAllowMissing("triggerType");
		if (type == null || type.length() == 0 || type.equals("record"))
		{
			if (selectedDocList.length() > 0)
				ids = selectedDocList.split(",");
		}
		else if (type.equals("external"))
		{
			if (selectedExtList.length() > 0)
			{
				ids = selectedExtList.split(",");
				src = selectedSrcList.split(",");
			}
		}
		if (ids != null)
		{
			for (int i=0; i<ids.length; i++)
			{
				m_binder.setLocalData((Properties)originalProperties.clone());
				m_binder.putLocal("dID", ids[i]);
				if (src != null)
				{
					m_binder.putLocal("dSource", src[i]);
					triggerQuery = src[i] + origTriggerQuery;
					triggerService = triggerService.replace("_RECORD_", "_EXTERNAL_ITEM_");
				}
				ResultSet rset = m_workspace.createResultSet(triggerQuery, m_binder);
				Date dateValue = rset.getDateValueByName(dateField);
				m_service.executeService(triggerService);
				numItemsProcessed++;
			}
		}
		
		HashMap timerHash = (HashMap)m_service.getCachedObject("rmaPerformanceMonitor");
		if (timerHash  != null)
		{
			timerHash.put("numItemsProcessed",new Long(numItemsProcessed));
		}
	}

	/**
	 * Undo triggers with multiple documents.
	 * 
	 * @throws ServiceException
	 * @throws DataException
	 */
	public void rmaUndoRecordTriggerMultiple() throws ServiceException, DataException
	{
		String triggerQuery = null;
		String origTriggerQuery = null;
		String triggerService = null;
		String dateField = null;
		String selectedDocList = null;
		String selectedExtList = null;
		String selectedSrcList = null;
		String[] ids = null;
		String[] src = null;
		Properties originalProperties = (Properties)m_binder.getLocalData().clone();
		triggerQuery = m_binder.getLocal("triggerQuery");
		origTriggerQuery = triggerQuery;
		dateField = m_binder.getLocal("dateField");
		triggerService = m_binder.getLocal("triggerService");
		selectedDocList = m_binder.getAllowMissing("selectedDocList");
		selectedExtList = m_binder.getAllowMissing("selectedExtList");
		selectedSrcList = m_binder.getAllowMissing("selectedSrcList");
		if (selectedDocList == null)
			selectedDocList = "";
		if (selectedExtList == null)
			selectedExtList = "";
		if (selectedDocList.length() == 0 && selectedExtList.length() == 0)
		{
			throw new ServiceException(LocaleUtils.encodeMessage("csRmaSelectItemToPerformAction", null));
		}
		int numItemsProcessed = 0;
		String type = m_binder.getAllowMissing("triggerType");
		if (type == null || type.length() == 0 || type.equals("record"))
		{
			if (selectedDocList.length() > 0)
				ids = selectedDocList.split(",");
		}
		else if (type.equals("external"))
		{
			if (selectedExtList.length() > 0)
			{
				ids = selectedExtList.split(",");
				src = selectedSrcList.split(",");
			}
		}
		if (ids != null)
		{
			for (int i=0; i<ids.length; i++)
			{
				m_binder.setLocalData((Properties)originalProperties.clone());
				if (src != null)
				{
					m_binder.putLocal("dSource", src[i]);
					triggerQuery = src[i] + origTriggerQuery;
					triggerService = triggerService.replace("_RECORD_", "_EXTERNAL_ITEM_");
				}
				m_binder.putLocal("dID", ids[i]);
				ResultSet rset = m_workspace.createResultSet(triggerQuery, m_binder);
				/* xIsCutoff is a boolean, and can not be converted to a date (which expects a month, etc.) */
				if (dateField.equals("xIsCutoff"))
				{
					String isCutoff = rset.getStringValueByName(dateField);
					if (StringUtils.convertToBool(isCutoff, false) != false)
					{
						m_service.executeService(triggerService);
						numItemsProcessed++;
					}
				}
				else
				{
					Date triggerDate = rset.getDateValueByName(dateField);
					/* no trigger date, nothing to undo */
					if (triggerDate != null)
					{
						Date now = new Date();
						m_service.executeService(triggerService);
						numItemsProcessed++;
					}
				}
			}
		}
		
		HashMap timerHash = (HashMap)m_service.getCachedObject("rmaPerformanceMonitor");
		if (timerHash  != null)
		{
			timerHash.put("numItemsProcessed",new Long(numItemsProcessed));
		}
	}

	/**
	 * Remove a classified marking from the configured marking order and put
	 * the resulting order into the binder.
	 * @throws DataException
	 */
	public void updateClassifiedMarkingOrder()
		throws DataException
	{
		boolean isRemove = StringUtils.convertToBool(m_currentAction.getParamAt(0), true);
		String classifiedMarking = m_binder.getLocal("dClassifiedMarking");
		String classifiedMarkingsOrder = "";
		String classifiedMarkingsOrderNew = "";
		// only remove is supported, add is not done at this time
		if (isRemove)
		{
			classifiedMarkingsOrder = SharedObjects.getEnvironmentValue("NorraNoClassifiedMarkingOrder");
			// Not likely to be the first one and need special processing to remove ',' so don't look at 0 index
			if (classifiedMarkingsOrder.indexOf(classifiedMarking) > 0)
			{
				// handles: dilitium, retroencabulator, persuadertron
				if (classifiedMarkingsOrder.indexOf(classifiedMarking + ", ") > 0)
				{
					classifiedMarkingsOrderNew = classifiedMarkingsOrder.replaceAll(classifiedMarking + ", ", "");
				}
				// handles: unobtainium, dilitium, retroencabulator, persuadertron (last one)
				else if (classifiedMarkingsOrder.indexOf(", " + classifiedMarking) > 0)
				{
					classifiedMarkingsOrderNew = classifiedMarkingsOrder.replaceAll(", " + classifiedMarking, "");
				}
				m_binder.putLocal("NorraNoClassifiedMarkingOrder", classifiedMarkingsOrderNew);
			}
		}
	}

	/**
	 * Make SchemaView cache dirty for an input set of schemaView names
	 * @throws DataException
	 */
	public void makeSchemaViewDirty()
		throws DataException, ServiceException
	{
		Vector viewNames = m_currentAction.getParams();
		SchemaViewConfig views = (SchemaViewConfig)SharedObjects.getTable("SchemaViewConfig");
		for (int i=0 ; i<viewNames.size() ; i++)
		{
			String view = (String)viewNames.elementAt(i);
			if (views != null)
			{
				SchemaViewData svd = (SchemaViewData)views.getData(view);
				if (svd != null)
				{
					svd.markCacheDirty(svd, null, null);
				}
			}
		}
	}

	/**
	 * Convert date field passed into the input binder into ODBC format.
	 * 
	 * @param binder is input binder
	 * @throws DataException
	 * @throws ServiceException
	 */
	public static void convertDateFieldsInBinderToODBCFormatEx(Service service, DataBinder binder) throws DataException, ServiceException
	{
		HashMap blFieldTypes = (HashMap)binder.m_blFieldTypes;
		if(blFieldTypes == null)
			return;
		Set keySet = blFieldTypes.keySet();
		Iterator keyIterator = keySet.iterator();
		while(keyIterator.hasNext())
		{
			String fieldName = (String)keyIterator.next();
			String fieldType = (String)blFieldTypes.get(fieldName);
			String fieldValue = binder.getLocal(fieldName);
			if(fieldType.equalsIgnoreCase("date") && fieldValue != null && fieldValue.length() > 0)
			{
				Date tempDate = LocaleResources.parseDateEx(fieldValue, service, null, false);
				fieldValue = LocaleUtils.formatODBC(tempDate);
				if(fieldValue != null)
					binder.putLocal(fieldName, fieldValue);
			}
		}
	}

	/**
	  * Inherits meta fields value from parent to child - folder from category or item from folder or category
	  */
	public void rmaInheritMetaFields() throws DataException, ServiceException
	{
		int size = m_currentAction.getNumParams();
		if (size > 1  && size % 2 == 0)
		{
			for (int argCount=0; argCount<size; argCount+=2)
			{
				DataResultSet inheritResultSet = (DataResultSet)m_binder.getResultSet(m_currentAction.getParamAt(argCount));
				String inheritFields = SharedObjects.getEnvironmentValue(m_currentAction.getParamAt(argCount+1));
				if (inheritFields != null && inheritFields.length() > 0 && (!inheritResultSet.isEmpty()) )
				{
					rmaInheritMetaFieldsEx(inheritFields, inheritResultSet, false);	
				}
			m_binder.removeResultSet(m_currentAction.getParamAt(argCount));		
			}
		}
	}
	
	public void rmaInheritMetaFieldsEx(String fieldList, DataResultSet drset, boolean isAlternateMapping) 
		throws DataException, ServiceException
	{
		drset.first();
		String[] fieldArray = fieldList.split(",");
		String fieldValue = "";
		for (String metaField : fieldArray)
		{
			String[] fieldEntry = metaField.split(":");
			String fieldName = fieldEntry[0].trim();
			fieldValue = drset.getStringValueByName(fieldName);
			if(fieldValue == null || fieldValue.length() == 0)
			{
				continue;
			}
			String superValue = m_binder.getLocal(fieldName);
			if(superValue == null || superValue.length() == 0)
			{
				if (isAlternateMapping && fieldEntry.length > 1)
					m_binder.putLocal(fieldEntry[1].trim(), fieldValue);
				else
					m_binder.putLocal(fieldName, fieldValue);
			}
		}
	}
	
	/**
	 * Check if the category is permanent, either directly, or linked from a folder
	 * 
	 * @param folderID folder id to check 
	 * @param categoryID category id to check
	 * @param ws workspace
	 * @param binder binder of the context
	 * @throws ServiceException
	 * @throws DataException
	 */
	public static boolean isItemInPermanentCategory(String folderID, String categoryID,
			Workspace ws, DataBinder binder)
		throws ServiceException, DataException
	{
		if (categoryID != null && categoryID.length() > 0)
		{
			ResultSet categorySet = CacheHandler.getCachedQuery(categoryID, m_catMetaQuery, ws, binder);
			if (!categorySet.isEmpty())
			{
				String permStr = ResultSetUtils.getValue(categorySet, "dIsPermanent");
				return StringUtils.convertToBool(permStr, false);
			}
		}		
		Vector pathResultSets = new Vector();
		DataResultSet pathRset = null;
		if (folderID != null && folderID.length() > 0)
		{
			Vector folderIDs = StringUtils.parseArrayEx(folderID,
					(char)',', (char)',', true);
			int i, size = folderIDs.size();
			for(i=0;i<size;i++)
			{
				String tempID = (String)folderIDs.elementAt(i);
				if(tempID != null && tempID.length() > 0)
				{
					pathResultSets.addElement(rmaGetPathEx(tempID,
							"folder", ws, binder));
				}
			}
			size = pathResultSets.size();
			NEXT_FOLDER:for(i=0;i<size;i++)
			{
				pathRset = (DataResultSet)pathResultSets.elementAt(i);
				if(pathRset != null && !pathRset.isEmpty())
				{
					pathRset.first();
					while(pathRset.isRowPresent())
					{
						String dType = ResultSetUtils.getValue(pathRset, 
															   "pathtype");						
						String dCatID = ResultSetUtils.getValue(pathRset, 
																"pathid");
						if(dType.equals("category"))
						{
							ResultSet categorySet = CacheHandler.getCachedQuery(dCatID, m_catMetaQuery, ws, binder);
							if (!categorySet.isEmpty())
							{
								String permStr = ResultSetUtils.getValue(categorySet,
									"dIsPermanent");
								boolean isPermanentCategory = StringUtils.convertToBool(
									permStr, false);
								if(isPermanentCategory != false)
								{
									return true;
								}
								else
								{
								// not marked permanent, so we can exit the category loop
								// and look at the next folder
								continue NEXT_FOLDER;
								}
							}
						}
						pathRset.next();
					} // end category loop
				}
			} // end the folder loop
		}
		return false;
	}

	/**
	 * For a category and optional folders, return true if there is a category dispostion that
	 * will delete the item. False if there was never a category or all were holds or cutoff
	 * deactivation actions without a later destruction event.
	 * @throws ServiceException
	 * @throws DataException
	 */
	public static boolean hasDeleteOrDestroyDispositionAction(Workspace ws, DataBinder binder)
		throws ServiceException, DataException
	{
		ResultSet resultSet = ws.createResultSet("QcatFoldersDispositions", binder);
		DataResultSet drset = new DataResultSet();
		drset.copy(resultSet);
		for (drset.first();drset.isRowPresent();drset.next())
		{
			String dispAction = ResultSetUtils.getValue(drset, "dDispAction");
			if (dispAction.equalsIgnoreCase("wwRmaDeleteAllRevisions"))
				return true;
			String serviceForDispAction = RmaExternalHandler.getServiceForDispositionAction(dispAction, false);
			if (serviceForDispAction.equalsIgnoreCase("RMA_DESTROY_SERVICE") ||
				serviceForDispAction.equalsIgnoreCase("DELETE_REVISION_SERVICE") ||
				serviceForDispAction.equalsIgnoreCase("DELETE_ALL_BUT_LAST_N_REVISIONS_SERVICE") )
			{
				return true;
			}
			serviceForDispAction = RmaExternalHandler.getServiceForDispositionAction(dispAction, true);
			if (serviceForDispAction == null || serviceForDispAction.length() <= 0)
			{
				return false;
			}
			if (serviceForDispAction.equalsIgnoreCase("RMA_DESTROY_SERVICE") ||
				serviceForDispAction.equalsIgnoreCase("DELETE_REVISION_SERVICE") ||
				serviceForDispAction.equalsIgnoreCase("DELETE_ALL_BUT_LAST_N_REVISIONS_SERVICE") )
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Load list of months to the month select component
	 *
	 * @throws DataException
	 * @throws ServiceException
	 */
	public void loadMonthsList() throws DataException, ServiceException
	{
		String tableName = m_currentAction.getParamAt(0);
		String isLocalizeStr = m_currentAction.getParamAt(1);
		boolean isLocalize = StringUtils.convertToBool(isLocalizeStr, false);
		if (isLocalize)
			NorraNoTables.loadMonthsList(tableName, m_service);
		else
			NorraNoTables.loadMonthsList(tableName, null);
	}

	/*
	 * Returns the average time value of the accumulated time divided by 
	 * the number of monitoring entries (accumulated)
	 *
	 * @param monitoringTime accumulated monitoring time
	 * @param numOfItems number of accumulated monitoring entries
	 * @return average monitoring time
	 */
	protected long getMonitoringTimeAverage(long monitoringTime, long numOfItems) {
		long averageTime = 0;

		if (numOfItems <= 0) {
			averageTime = 0;
		} else {
			averageTime = monitoringTime / numOfItems;
		}

		return averageTime;
	}

	/*
	 * Parses the accumulated number in nanoseconds using the 
	 * user selected Units of Measure
	 *
	 * @param timeValue value in nanoseconds to parse
	 */
	public String parseMonitoringTimeValue(long timeValue){
		String units = SharedObjects.getEnvironmentValue("RmaTimeUnits");
		if( units == null ) {
			units = "inSeconds";
			m_binder.putLocal("PerformanceMonitoringConfigured","0");
		}

		String val = parseMonitoringTimeValueEx(timeValue, units,
			m_binder, m_service);
		
		return val;
	}

	/*
	 * Parses the accumulated number in nanoseconds using the 
	 * user selected Units of Measure
	 *
	 * @param timeValue value in nanoseconds to parse
	 * @param units
	 * @param binder
	 * @param s
	 */
	public static String parseMonitoringTimeValueEx(long timeValue,
		String units, DataBinder binder, Service s)
	{
		double val = (double)timeValue;
		val = val/1000000;
		String unitsDisplayString = "";
		if( units.equals("inMinutes") ) {
			val = val/60000;
			unitsDisplayString = LocaleResources.getString("wwRmaMinutes", s);
		} else if( units.equals("inSeconds") ) {
			val = val/1000;
			unitsDisplayString = LocaleResources.getString("wwRmaSeconds", s);
		} else if( units.equals("inHours") ) {
			val = val/3600000;
			unitsDisplayString = LocaleResources.getString("wwRmaHours", s);
		}

		binder.putLocal("rmaTimeUnits", LocaleResources.getString(
			"wwRmaTimesNote", s, unitsDisplayString));
		CommonLocalizationHandler clh = CommonLocalizationHandlerFactory.
			createInstance();
		String formattedTime = clh.formatDecimal(val,3, s);
		return formattedTime;
	}

	/**
	 * Reaggregate the performance monitoring data from the files in
	 * 'norraNo/processMonitoring' under the app data directory.
	 * The data of each file is added to the shared performance monitoring
	 * table, then the file is renamed or deleted.
	 * 
	 * @throws DataException
	 * @throws ServiceException
	 */
	public static void writePerformanceDataToSharedObjectFromFiles()
		throws DataException, ServiceException
	{
		String metaDir = DirectoryLocator.getAppDataDirectory() + "norraNo/processMonitoring";
		FileUtils.checkOrCreateDirectory(metaDir, 1);
		String[] fileList = FileUtils.getMatchingFileNames(metaDir, "*.hda");

		for(int i=0;i<fileList.length;i++)
		{
			String filename = fileList[i];
			DataBinder binder = ResourceUtils.readDataBinder(metaDir, filename);
			writePerformanceDataToSharedObject(binder);
			
			boolean saveFile = SharedObjects.getEnvValueAsBoolean("PerformanceMonSaveFile", false);
			if (saveFile)
			{
				// rename file.
				FileUtils.renameFile(metaDir+"/"+filename, 
					metaDir+"/"+filename+".proc");
			}
			else
			{
				// delete file.
				FileUtils.deleteFile(metaDir+"/"+filename);
			}
		}
	}

	/*
	 * Writes performance data to the shared performance monitoring table.
	 * It aggregates all values based on data source and the type of request.
	 * 
	 * @param binder binder holding the request results to process
	 */
	public static void writePerformanceDataToSharedObject(DataBinder binder) 
		throws DataException, ServiceException
	{
		DataResultSet drset = SharedObjects.getTable("URMPerformanceMonitoring");
		String source = binder.get("dSource");
		final String requestType = binder.get("dRequestType");
		long numOfRequests = NumberUtils.parseLong(binder.get("dNumOfRequests"), 0);
		long numOfItems = NumberUtils.parseLong(binder.get("dNumOfItems"), 0);
		long numOfQueries = NumberUtils.parseLong(binder.get("dNumOfQueries"), 0);
		long queryTime = NumberUtils.parseLong(binder.get("dQueryTime"), 0);
		long validationTime = NumberUtils.parseLong(binder.get("dValidationTime"), 0);
		long requestParseTime = NumberUtils.parseLong(binder.get("dRequestParseTime"), 0);
		long serviceRequestTime = NumberUtils.parseLong(binder.get("dServiceRequestTime"), 0);

		final String dSource = source;

		ResultSetFilter filter = new ResultSetFilter(){
			public int checkRow( String val, int curNumRows, Vector row) {
				int result = 0;
				if (dSource.equals(val) && requestType.equals(row.elementAt(2)))
					result = 1;
				return result;
			}
		};

		// If a record already exists, use the old info, update it and 
		// replace the old one. If the record does NOT exist, add it.
		boolean isNew = false;
		String key = "";
		Vector newRow = null;
		DataResultSet filteredRS = new DataResultSet();

		filteredRS.copyFiltered(drset,"dSource",filter);

		if (filteredRS.isRowPresent())
		{
			filteredRS.first();
			newRow = filteredRS.getCurrentRowValues();

			key = (String)newRow.elementAt(0);
			
			//aggregate the values
			numOfRequests += NumberUtils.parseLong((String)newRow.elementAt(3), 0);
			numOfItems += NumberUtils.parseLong((String)newRow.elementAt(4), 0);
			numOfQueries += NumberUtils.parseLong((String)newRow.elementAt(5), 0);
			queryTime += NumberUtils.parseLong((String)newRow.elementAt(6), 0);
			validationTime += NumberUtils.parseLong((String)newRow.elementAt(7), 0);
			requestParseTime += NumberUtils.parseLong((String)newRow.elementAt(8), 0);
			serviceRequestTime += NumberUtils.parseLong((String)newRow.elementAt(9), 0);
		} else {
			newRow = drset.createEmptyRow();
			key = StringUtils.createGUIDEx(30, 0, null);
			isNew = true;
		}
	
		newRow.setElementAt(key,0);
		newRow.setElementAt(source,1);
		newRow.setElementAt(requestType,2);
		newRow.setElementAt(numOfRequests,3);
		newRow.setElementAt(numOfItems,4);
		newRow.setElementAt(numOfQueries,5);
		newRow.setElementAt(queryTime,6);
		newRow.setElementAt(validationTime,7);
		newRow.setElementAt(requestParseTime,8);
		newRow.setElementAt(serviceRequestTime,9);
		
		// replace the old record, or add a new one
		if (isNew) {
			drset.addRow(newRow);
		} else if (drset.findRow(0, key) != null) {
			drset.setRowValues(newRow, drset.getCurrentRow());
		} else {
			drset.addRow(newRow);
		}
		
		SharedObjects.putTable("URMPerformanceMonitoring", drset);
	}
	
	/**
	 * Write the shared performance monitoring table to a log file in
	 * 'norraNo/processMonitoring/logs', at most once per configured
	 * interval of hours or days.
	 * 
	 * @throws DataException
	 * @throws ServiceException
	 */
	public static void writePerformanceDataToLogFile(Workspace ws)
		throws DataException, ServiceException
	{
		DataResultSet drset = SharedObjects.getTable("URMPerformanceMonitoring");
		if (drset != null && !drset.isEmpty())
		{
			int interval = SharedObjects.getEnvironmentInt("RmaWriteToLogInterval", 0);
			if (interval > 0)
			{
				String increment = SharedObjects.getEnvironmentValue("RmaWriteToLogIncrement");
				long stdInterval = 3600 * 1000; // by default interval set in hours
				long intervalMillis = interval * stdInterval;
				if (increment.equals("inDays"))
				{
					intervalMillis *= 24;
				}
				
				if (intervalMillis<=0)
					return;
				boolean retVal = true;
				Date lastProcessedDate = (Date)getLogFileLastProcessedDate("WriteLogFile");
				if (lastProcessedDate != null)
				{
					long prevTime = lastProcessedDate.getTime();
					long curTime = System.currentTimeMillis();
					long prevCount = prevTime/intervalMillis;
					long curCount = curTime/intervalMillis;
					if (curCount != prevCount)
						retVal = true;
					else
						retVal = false;
				}
				
				if (retVal) {
					// the interval has passed, store the data to a log file
					long random = CryptoUtils.getRandomLong();
					String filename = "PerformanceMonitoringLog" + String.valueOf(random) + ".hda";

					String metaDir = DirectoryLocator.getAppDataDirectory() +
						"norraNo/processMonitoring/logs";
					FileUtils.checkOrCreateDirectory(metaDir, 1);
					DataBinder binder = new DataBinder();
					binder.addResultSet("URMPerformanceMonitoring", drset);
					ResourceUtils.serializeDataBinder(metaDir, filename, binder, 
						true, false);
					updateLogFileLastProcessedDate("WriteLogFile", LocaleUtils.formatODBC(new Date()));
				}
			}

		}
	}

	/**
	 * Raises a single performance alert when any cached monitoring row has an average time above
	 * its configured threshold. A threshold that is missing, unparseable or 0 disables that check.
	 * Scanning stops at the first row that exceeds any threshold.
	 */
	public void notifyPerformanceProcessMonitoringAlerts() throws DataException, ServiceException
	{
		boolean sendAlert = false;
		
		// get performance monitoring counts table from cache
		DataResultSet MonitoringDataRS = SharedObjects.getTable("URMPerformanceMonitoring");
			
		//	get alert thresholds
		Double queryAvgAlert = NumberUtils.parseDouble(SharedObjects.getEnvironmentValue("RmaQueryAvgAlert"), 0);
	
		Double validationAvgAlert = NumberUtils.parseDouble(SharedObjects.getEnvironmentValue("RmaValidationAvgAlert"), 0);
		
		Double serviceParseAvgAlert = NumberUtils.parseDouble(SharedObjects.getEnvironmentValue("RmaCSServiceRequestAvgAlert"), 0);
	
		Double serviceAvgAlert = NumberUtils.parseDouble(SharedObjects.getEnvironmentValue("RmaServiceRequestAvgAlert"), 0);
	
	
		MonitoringDataRS.first();
		
		// loop through data rows to get current monitoring times
		while(MonitoringDataRS.isRowPresent())
		{
			//	extend task lock
			RecordsProcessingUtils.extendTaskLock(m_workspace, m_binder);
			
			//	get values from RS
			long requests =	NumberUtils.parseLong(ResultSetUtils.getValue(MonitoringDataRS, "dNumOfRequests"), 0L);	
			long items =	NumberUtils.parseLong(ResultSetUtils.getValue(MonitoringDataRS, "dNumOfItems"), 0L);
			long queries =	NumberUtils.parseLong(ResultSetUtils.getValue(MonitoringDataRS, "dNumOfQueries"), 0L);
			long queryTime =	NumberUtils.parseLong(ResultSetUtils.getValue(MonitoringDataRS, "dQueryTime"), 0L);
			long validationTime =	NumberUtils.parseLong(ResultSetUtils.getValue(MonitoringDataRS, "dValidationTime"), 0L);
			long serviceParseTime =	NumberUtils.parseLong(ResultSetUtils.getValue(MonitoringDataRS, "dRequestParseTime"), 0L);
			long serviceTime =	NumberUtils.parseLong(ResultSetUtils.getValue(MonitoringDataRS, "dServiceRequestTime"), 0L);
			
		
			// Each average is formatted with the "inSeconds" option and parsed back to a number
			// before comparing. A result that cannot be parsed counts as 0 and never triggers the
			// alert.
			double queryTimeAvg = NumberUtils.parseDouble(parseMonitoringTimeValueEx(getMonitoringTimeAverage(queryTime, queries), "inSeconds", m_binder, m_service), 0);
			
			double validationTimeAvg = NumberUtils.parseDouble(parseMonitoringTimeValueEx(getMonitoringTimeAverage(validationTime, items), "inSeconds", m_binder, m_service), 0);
	
			double serviceParseTimeAvg = NumberUtils.parseDouble(parseMonitoringTimeValueEx(getMonitoringTimeAverage(serviceParseTime, requests), "inSeconds", m_binder, m_service), 0);
	
			double serviceTimeAvg = NumberUtils.parseDouble(parseMonitoringTimeValueEx(getMonitoringTimeAverage(serviceTime, requests), "inSeconds", m_binder, m_service), 0);
				
			// Breaking here leaves sendAlert set and skips the remaining rows, since one alert
			// covers them all.
			if(queryAvgAlert > 0 && queryTimeAvg > queryAvgAlert)
			{
				sendAlert = true;
				break;
			}
			
			if(validationAvgAlert > 0 && validationTimeAvg > validationAvgAlert)
			{
				sendAlert = true;
				break;
			}
			
			if(serviceParseAvgAlert > 0 && serviceParseTimeAvg > serviceParseAvgAlert)
			{
				sendAlert = true;
				break;
			}
			
			if(serviceAvgAlert > 0 && serviceTimeAvg > serviceAvgAlert)
			{
				sendAlert = true;
				break;
			}
			
			// increment data row
			MonitoringDataRS.next();
		}
			
		// get alert recipient
		String alertRecipent = SharedObjects.getEnvironmentValue("RmaPerformanceAlertReviewer");
		// An unset or empty reviewer setting falls back to "sysadmin".
		if(alertRecipent == null || alertRecipent.length() == 0)
		{
			alertRecipent = "sysadmin";
		}
		
		if(sendAlert)
		{
			// Set Alert Trigger
			DataBinder dBinder = new DataBinder();
			// This alert id must match the one deleted in resetPerformanceProcessMonitoringAlerts,
			// or the alert cannot be cleared.
			dBinder.putLocal("alertId","RmaPerformanceProcessingStatus");
			dBinder.putLocal("alertMsg","wwRmaPerformanceProcessMonitoringAlert");
			dBinder.putLocal("alertUrl", "?IdcService=RMA_PERFORMANCE_MONITORING_INFO_FORM&viewType=summary");
	
			DataResultSet drset = new DataResultSet(AlertUtils.TRIGGER_RSET_COLS);
			String[] trigger1	= {"user",""};
			String[] trigger2	= {"rmaRights","admin.rm"};
			String[] trigger3	= {"rmaUser",alertRecipent};
			drset.addRowWithList(StringUtils.convertToList(trigger1));
			drset.addRowWithList(StringUtils.convertToList(trigger2));
			drset.addRowWithList(StringUtils.convertToList(trigger3));
			dBinder.addResultSet("AlertTriggers",drset);
			AlertUtils.setAlert(dBinder);
		}
	}
	
	/**
	 * Deletes the performance alert raised by notifyPerformanceProcessMonitoringAlerts, matched by
	 * its alert id.
	 */
	public void resetPerformanceProcessMonitoringAlerts() throws DataException, ServiceException
	{
		//	Clear Alert Trigger
		DataBinder dBinder = new DataBinder();
		dBinder.putLocal("alertId","RmaPerformanceProcessingStatus");
		AlertUtils.deleteAlert(dBinder);
	}
	
	/**
	 * Builds the monitoring report as one parent row per active external source plus a final total
	 * row, and one child row per source and request type. Each figure is the database total plus
	 * the cached counts not yet written.
	 */
	public void getRmaPerformanceMontioringInfo() throws DataException
	{
		Workspace ws = m_service.getWorkspace();
	
		// get performance monitoring counts table from cache
		DataResultSet currentCountsRS = SharedObjects.getTable("URMPerformanceMonitoring");
		
		// execute query and copy result set to managed RS
		ResultSet rset = ws.createResultSet("QrmaPerformanceMonitoringCounts", m_binder);
		DataResultSet processedCountsRS = new DataResultSet();
		processedCountsRS.copy(rset);
		
		//	create a data RS with columns
		DataResultSet parentsRS =  new DataResultSet(m_performanceMonitoringColumnInfo);
		DataResultSet childRS =  new DataResultSet(m_performanceMonitoringChildColumnInfo);
		Vector newRow = null;
		
		long totalRequests = 0;
		long totalItems = 0;
		long totalQueries = 0;
		long totalQueryTime = 0;
		long totalValidationTime = 0;
		long totalRequestParseTime = 0;
		long totalServiceRequestTime = 0;
		
		//	Get a copy of the external sources table from cache, so the entry added below stays in this report
		DataResultSet externalSourceRS = new DataResultSet();
		externalSourceRS.copy(SharedObjects.getTable("ExternalSource"));
		// Appends a "System" entry, flagged active with "1", so counts recorded under that source
		// name appear in the report. Positions 0, 5 and 9 must stay in step with the
		// ExternalSource column layout.
		Vector v = externalSourceRS.createEmptyRow();
		v.setElementAt("System",0);
		v.setElementAt("1",5);
		v.setElementAt("wwRmaSystem",9);
		externalSourceRS.addRow(v);

		// Create managed RS, one for processed data and one for current data
		DataResultSet sourceDataRS = new DataResultSet();
		DataResultSet sourceDataCurrentRS = new DataResultSet();

		// Loop through external sources table
		externalSourceRS.first();
		while(externalSourceRS.isRowPresent())
		{
			// get values from src rs
			String sourceName = externalSourceRS.getStringValueByName("sourceName");
			String sourceDisplayName = externalSourceRS.getStringValueByName("sourceDisplayName");
			String isActive = externalSourceRS.getStringValueByName("isActive");
			long requests = 0;
			long items = 0;
			long queries = 0;
			long queryTime = 0;
			long validationTime = 0;
			long requestParseTime = 0;
			long serviceRequestTime = 0;
			
			// ignore inactive external sources
			if(isActive.equals("1"))
			{
				// Narrows both the database and the cached counts to the rows of this source
				// before building its children.
				sourceDataRS.copySimpleFiltered(processedCountsRS, "dSource", sourceName);
				sourceDataCurrentRS.copySimpleFiltered(currentCountsRS, "dSource", sourceName);
				
				// loop through processed RS to collect children (accumulates requests and times and adds a row to child RS)
				sourceDataRS.first();
				while(sourceDataRS.isRowPresent())
				{
					long childRequests = NumberUtils.parseLong(ResultSetUtils.getValue(sourceDataRS, "dNumOfRequests"), 0);
					long childItems = NumberUtils.parseLong(ResultSetUtils.getValue(sourceDataRS, "dNumOfItems"), 0);
					long childQueries = NumberUtils.parseLong(ResultSetUtils.getValue(sourceDataRS, "dNumOfQueries"), 0);
					long childQueryTime = NumberUtils.parseLong(ResultSetUtils.getValue(sourceDataRS, "dQueryTime"), 0);
					long childValidationTime = NumberUtils.parseLong(ResultSetUtils.getValue(sourceDataRS, "dValidationTime"), 0);
					long childRequestParseTime = NumberUtils.parseLong(ResultSetUtils.getValue(sourceDataRS, "dRequestParseTime"), 0);
					long childServiceRequestTime = NumberUtils.parseLong(ResultSetUtils.getValue(sourceDataRS, "dServiceRequestTime"), 0);
					String requestType = ResultSetUtils.getValue(sourceDataRS, "dRequestType");
					
					Vector row = sourceDataCurrentRS.findRow(2, requestType);
					if(row != null)
					{
						//	requests found in current monitoring table, add to encountered record
						childRequests += NumberUtils.parseLong(ResultSetUtils.getValue(sourceDataCurrentRS, "dNumOfRequests"), 0);
						childItems += NumberUtils.parseLong(ResultSetUtils.getValue(sourceDataCurrentRS, "dNumOfItems"), 0);
						childQueries += NumberUtils.parseLong(ResultSetUtils.getValue(sourceDataCurrentRS, "dNumOfQueries"), 0);
						childQueryTime += NumberUtils.parseLong(ResultSetUtils.getValue(sourceDataCurrentRS, "dQueryTime"), 0);
						childValidationTime += NumberUtils.parseLong(ResultSetUtils.getValue(sourceDataCurrentRS, "dValidationTime"), 0);
						childRequestParseTime += NumberUtils.parseLong(ResultSetUtils.getValue(sourceDataCurrentRS, "dRequestParseTime"), 0);
						childServiceRequestTime += NumberUtils.parseLong(ResultSetUtils.getValue(sourceDataCurrentRS, "dServiceRequestTime"), 0);
					}
					
					// create a vector to hold data row values for adding to child ds
					Vector newChildRow = new Vector();
					newChildRow.add(sourceName); // add source
					newChildRow.add(requestType); // add type
					newChildRow.add(childRequests); // add requests
					newChildRow.add(childItems); // add items
					newChildRow.add(childQueries); // add queries
					newChildRow.add(parseMonitoringTimeValue(childQueryTime)); // add query time
					newChildRow.add(parseMonitoringTimeValue(childValidationTime)); // add validation time
					newChildRow.add(parseMonitoringTimeValue(childRequestParseTime)); // add request time
					newChildRow.add(parseMonitoringTimeValue(childServiceRequestTime)); // add service time
					newChildRow.add(parseMonitoringTimeValue(getMonitoringTimeAverage(childQueryTime, childQueries))); //	add avg 
					newChildRow.add(parseMonitoringTimeValue(getMonitoringTimeAverage(childValidationTime, childItems))); // add avg
					newChildRow.add(parseMonitoringTimeValue(getMonitoringTimeAverage(childRequestParseTime, childRequests))); // add avg
					newChildRow.add(parseMonitoringTimeValue(getMonitoringTimeAverage(childServiceRequestTime, childRequests))); // add avg
					
					//	add row to child RS
					childRS.addRow(newChildRow);
					
					// accumulate parent values
					requests = requests + childRequests;
					items = items + childItems;
					queries = queries + childQueries;
					queryTime = queryTime + childQueryTime;
					validationTime = validationTime + childValidationTime;
					requestParseTime = requestParseTime + childRequestParseTime;
					serviceRequestTime = serviceRequestTime + childServiceRequestTime;
	
					//	increment processed RS row
					sourceDataRS.next();
				}
				
				//	loop through current RS to collect new children (adds a row to child RS if not seen already)
				sourceDataCurrentRS.first();
				// Only request types present in the cache but not yet in the database are added
				// here. Types found in both were already merged in the loop above. Database types
				// A and B with cached types B and C give child rows A, B (merged) and C.
				while(sourceDataCurrentRS.isRowPresent())
				{
					String requestType = ResultSetUtils.getValue(sourceDataCurrentRS, "dRequestType");
					
					//	look in processed RS for entry, will not need to add if encountered
					Vector row = sourceDataRS.findRow(1, requestType);
					if(row == null)
					{
						long childRequests = NumberUtils.parseLong(ResultSetUtils.getValue(sourceDataCurrentRS, "dNumOfRequests"), 0);
						long childItems = NumberUtils.parseLong(ResultSetUtils.getValue(sourceDataCurrentRS, "dNumOfItems"), 0);
						long childQueries = NumberUtils.parseLong(ResultSetUtils.getValue(sourceDataCurrentRS, "dNumOfQueries"), 0);
						long childQueryTime = NumberUtils.parseLong(ResultSetUtils.getValue(sourceDataCurrentRS, "dQueryTime"), 0);
						long childValidationTime = NumberUtils.parseLong(ResultSetUtils.getValue(sourceDataCurrentRS, "dValidationTime"), 0);
						long childRequestParseTime = NumberUtils.parseLong(ResultSetUtils.getValue(sourceDataCurrentRS, "dRequestParseTime"), 0);
						long childServiceRequestTime = NumberUtils.parseLong(ResultSetUtils.getValue(sourceDataCurrentRS, "dServiceRequestTime"), 0);
							
						// create a vector to hold data row values for adding to child ds
						Vector newChildRow = new Vector();
						newChildRow.add(sourceName); // add source
						newChildRow.add(requestType); // add type
						newChildRow.add(childRequests); // add requests
						newChildRow.add(childItems); // add items
						newChildRow.add(childQueries); // add queries
						newChildRow.add(parseMonitoringTimeValue(childQueryTime)); // add query time
						newChildRow.add(parseMonitoringTimeValue(childValidationTime)); // add validation time
						newChildRow.add(parseMonitoringTimeValue(childRequestParseTime)); // add request time
						newChildRow.add(parseMonitoringTimeValue(childServiceRequestTime)); // add service time
						newChildRow.add(parseMonitoringTimeValue(getMonitoringTimeAverage(childQueryTime, childQueries))); //	add avg 
						newChildRow.add(parseMonitoringTimeValue(getMonitoringTimeAverage(childValidationTime, childItems))); // add avg
						newChildRow.add(parseMonitoringTimeValue(getMonitoringTimeAverage(childRequestParseTime, childRequests))); // add avg
						newChildRow.add(parseMonitoringTimeValue(getMonitoringTimeAverage(childServiceRequestTime, childRequests))); // add avg
						
						//	add row to child RS
						childRS.addRow(newChildRow);
						
						// accumulate parent values
						requests = requests + childRequests;
						items = items + childItems;
						queries = queries + childQueries;
						queryTime = queryTime + childQueryTime;
						validationTime = validationTime + childValidationTime;
						requestParseTime = requestParseTime + childRequestParseTime;
						serviceRequestTime = serviceRequestTime + childServiceRequestTime;
					}
					//	increment current RS row
					sourceDataCurrentRS.next();
				}
				
				// create a vector to hold data row values for adding to parent ds
				newRow = new Vector();
				newRow.add(sourceName); // add source
				newRow.add(sourceDisplayName); // add source display name
				newRow.add(requests); // add requests
				newRow.add(items); // add items
				newRow.add(queries); // add queries
				newRow.add(parseMonitoringTimeValue(queryTime)); // add query time
				newRow.add(parseMonitoringTimeValue(validationTime)); // add validation time
				newRow.add(parseMonitoringTimeValue(requestParseTime)); // add request time
				newRow.add(parseMonitoringTimeValue(serviceRequestTime)); // add service time
				// Parent averages come from the summed times and counts, not from averaging the
				// child averages, so busier request types weigh more.
				newRow.add(parseMonitoringTimeValue(getMonitoringTimeAverage(queryTime, queries))); // add avg time string
				newRow.add(parseMonitoringTimeValue(getMonitoringTimeAverage(validationTime, items))); // add avg time string
				newRow.add(parseMonitoringTimeValue(getMonitoringTimeAverage(requestParseTime, requests))); // add avg time string
				newRow.add(parseMonitoringTimeValue(getMonitoringTimeAverage(serviceRequestTime, requests))); // add avg time string
	
				//	Add row to parent RS
				parentsRS.addRow(newRow);
	
				//	accumulate total values
				totalRequests = totalRequests + requests;
				totalItems = totalItems + items;
				totalQueries = totalQueries + queries;	
				totalQueryTime = totalQueryTime + queryTime;
				totalValidationTime = totalValidationTime + validationTime;
				totalRequestParseTime = totalRequestParseTime + requestParseTime;
				totalServiceRequestTime = totalServiceRequestTime + serviceRequestTime;
			}
			
			//	increment external source RS
			externalSourceRS.next();
		}
		
		// create a vector to hold data row values for adding to parent ds
		newRow = new Vector();
		// The total row sums only the active sources, including "System".
		newRow.add("total"); // add source
		newRow.add("wwRmaTotal"); // add source display name
		newRow.add(totalRequests); // add requests
		newRow.add(totalItems); // add items
		newRow.add(totalQueries); // add queries
		newRow.add(parseMonitoringTimeValue(totalQueryTime)); // add query time
		newRow.add(parseMonitoringTimeValue(totalValidationTime)); // add validation time
		newRow.add(parseMonitoringTimeValue(totalRequestParseTime)); // add request time
		newRow.add(parseMonitoringTimeValue(totalServiceRequestTime)); // add service time
		newRow.add(parseMonitoringTimeValue(getMonitoringTimeAverage(totalQueryTime, totalQueries))); // add avg time string
		newRow.add(parseMonitoringTimeValue(getMonitoringTimeAverage(totalValidationTime, totalItems))); // add avg time string
		newRow.add(parseMonitoringTimeValue(getMonitoringTimeAverage(totalRequestParseTime, totalRequests))); // add avg time string
		newRow.add(parseMonitoringTimeValue(getMonitoringTimeAverage(totalServiceRequestTime, totalRequests))); // add avg time string
	
		//	add row to parent RS
		parentsRS.addRow(newRow);
		
		// add managed parents and children RS to binder
		m_binder.addResultSet("RMA_PERFORMANCE_MONITORING_PARENTS", parentsRS);
		m_binder.addResultSet("RMA_PERFORMANCE_MONITORING_CHILDREN", childRS);
	
		//	add total row count
		m_binder.putLocal("TotalRows", "" + parentsRS.getNumRows());
	}
	
	/**
	 * Merges the cached monitoring counts into the database when the configured write interval
	 * allows, then empties the cache. Does nothing when the cache table is missing or empty, or
	 * when RmaWriteToDBInterval is 0 or less. The interval is counted in hours unless
	 * RmaWriteToDBIncrement is "inDays".
	 */
	public static void writePerformanceDataToDB(Workspace ws) throws DataException, ServiceException
	{
		
		// get currently loaded monitoring data
		DataResultSet drset = SharedObjects.getTable("URMPerformanceMonitoring");
		
		// check for a non-null, non-empty result set
		if (drset != null && !drset.isEmpty())
		{
	
			// check component setting for periodic write interval
			int interval = SharedObjects.getEnvironmentInt("RmaWriteToDBInterval", 0);
			
			// interval of 0 disables write to DB 
			if(interval > 0)
			{
			
				// check for a write interval to get the write time
				String increment = SharedObjects.getEnvironmentValue("RmaWriteToDBIncrement");
				long stdInterval = 3600000; // 1 hour in milliseconds
				// interval is promoted to long before multiplying, so large settings do not
				// overflow int. For example, 2 with "inDays" gives 2 * 3,600,000 * 24 =
				// 172,800,000 ms.
				long intervalMillis = interval * stdInterval;
				if("inDays".equals(increment))
				{
					// multiply by 24 to give an interval of days
					intervalMillis = intervalMillis * 24;
				}
	
				// check for interval of 0 to protect division below
				if(intervalMillis <= 0)
				{
					// Guards the divisions by intervalMillis below.
					return;
				}
				
				// check previous write date
				boolean retVal = true;
				Date lastProcessedDate = (Date) getLogFileLastProcessedDate("WriteToDB");
				// With no recorded previous write, retVal stays true and the counts are written on
				// this call.
				if(lastProcessedDate != null )
				{
					// write only when the current interval differs from that of the previous write
					long prevTime = lastProcessedDate.getTime();
					long curTime = System.currentTimeMillis();
					// Writes happen at most once per fixed time bucket counted from the epoch, not
					// once per interval elapsed since the last write. With a 1-hour interval, a
					// write at 01:59 UTC and a call at 02:01 UTC fall in buckets 1 and 2, so it
					// writes again after two minutes. A call at 02:58 after a 02:01 write waits.
					long prevCount = prevTime / intervalMillis;
					long curCount = curTime / intervalMillis;
					if(curCount != prevCount)
					{
						retVal = true;
					}
					else
					{
						retVal = false;
					}
				}
				
				if (retVal)
				{				
					// track whether any items were batched
					boolean batchItems = false;
					
					// get current rows and get counts then write counts to the DB
					drset.first();
					while (drset.isRowPresent())
					{
						// get data RS values
						long numOfRequests = 0;
						long numOfItems = 0;
						long numOfQueries = 0;
						long queryTime = 0;
						long validationTime = 0;
						long requestParseTime = 0;
						long serviceRequestTime = 0;
						String query = "";			
						
						String source = ResultSetUtils.getValue(drset, "dSource");
						// Properties rejects null values, so a missing source is stored as an
						// empty string.
						if(source == null)
						{
							source = "";
						}
						
						// grab request type from current row
						String requestType = ResultSetUtils.getValue(drset, "dRequestType");
													
						// create a query params and add source and type
						Properties queryProps = new Properties();
						PropParameters args = new PropParameters(queryProps);
						queryProps.put("dSource",source);
						queryProps.put("dRequestType",requestType);
						
						// execute the query for the source/type
						ResultSet rset = ws.createResultSet("QrmaPerformanceMonitoringCountsBySourceBatch", args);
						// An existing row for this source and request type is updated with its
						// stored totals plus the cached increments. Otherwise a new row is
						// inserted holding only the cached increments.
						if(rset.isRowPresent())
						{
							// record exists, set the batch query to UrmaPerformanceMonitoringCounts
							query = "UrmaPerformanceMonitoringCounts";
							
							// get counts
							numOfRequests = NumberUtils.parseLong(ResultSetUtils.getValue(rset, "dNumOfRequests"), 0);											
							numOfItems = NumberUtils.parseLong(ResultSetUtils.getValue(rset, "dNumOfItems"), 0);
							numOfQueries = NumberUtils.parseLong(ResultSetUtils.getValue(rset, "dNumOfQueries"), 0);
							queryTime = NumberUtils.parseLong(ResultSetUtils.getValue(rset, "dQueryTime"), 0);
							validationTime = NumberUtils.parseLong(ResultSetUtils.getValue(rset, "dValidationTime"), 0);
							requestParseTime = NumberUtils.parseLong(ResultSetUtils.getValue(rset, "dRequestParseTime"), 0);
							serviceRequestTime = NumberUtils.parseLong(ResultSetUtils.getValue(rset, "dServiceRequestTime"), 0);
						}
						else
						{
							// record does not exist, set the batch query to IrmaPerformanceMonitoringCounts
							query = "IrmaPerformanceMonitoringCounts";
						}
						
						
						//	calculate counts
						numOfRequests += NumberUtils.parseLong(ResultSetUtils.getValue(drset, "dNumOfRequests"), 0);												
						numOfItems += NumberUtils.parseLong(ResultSetUtils.getValue(drset, "dNumOfItems"), 0);
						numOfQueries += NumberUtils.parseLong(ResultSetUtils.getValue(drset, "dNumOfQueries"), 0);
						queryTime += NumberUtils.parseLong(ResultSetUtils.getValue(drset, "dQueryTime"), 0);
						validationTime += NumberUtils.parseLong(ResultSetUtils.getValue(drset, "dValidationTime"), 0);
						requestParseTime += NumberUtils.parseLong(ResultSetUtils.getValue(drset, "dRequestParseTime"), 0);
						serviceRequestTime += NumberUtils.parseLong(ResultSetUtils.getValue(drset, "dServiceRequestTime"), 0);
	
						// add calculated counts to queryParams (dSource and dRequestType already exist)
						queryProps.put("dNumOfRequests", ""+numOfRequests);
						queryProps.put("dNumOfItems", ""+numOfItems);
						queryProps.put("dNumOfQueries", ""+numOfQueries);
						queryProps.put("dQueryTime", ""+queryTime);
						queryProps.put("dValidationTime", ""+validationTime);
						queryProps.put("dRequestParseTime", ""+requestParseTime);
						queryProps.put("dServiceRequestTime", ""+serviceRequestTime);
	
						// add values to batch
						ws.addBatch(query, args);
						batchItems = true;
						
						// increment resultset row
						drset.next();
					}
					
					// if there are any batched items
					if(batchItems)
					{
						// begin workspace transaction and execute batch
						boolean inTran = false;
						// If executeBatch or commitTran throws, the transaction is rolled back and
						// the exception propagates. The cache is then left intact and the
						// last-write date is not moved, so the same counts are retried on a later
						// call.
						try
						{					
							// Start managed transaction block
							ws.beginTran();
							
							// Indicate that a managed transaction started.
							inTran = true;
							
							// execute batch
							ws.executeBatch();
								
							// Commit managed transation, and indicate that a 
							// managed transaction is no longer in effect.
							ws.commitTran();
							inTran = false;
							} finally
							{
								// If a managed transaction is in effect
								// roll back the transaction.
								if (inTran)
								{
									ws.rollbackTran();
								}
								
								// Clear the batch results.
								ws.clearBatch();
							}
							
							// remove rows from table and put empty table in cache
							drset.removeAll();
							// The cache holds only counts not yet written, and the database row
							// holds everything written so far. Emptying the cache after commit
							// keeps the next write and the report from adding the same counts
							// twice.
							SharedObjects.putTable("URMPerformanceMonitoring", drset);
					}
					
					// Recording this write's time puts later calls in the same bucket into the
					// skip branch above.
					updateLogFileLastProcessedDate("WriteToDB", LocaleUtils.formatODBC(new Date()));
				}
			}
		}
	}

	public static void writePerformanceDataToDB_OLDCountBased(Workspace ws) throws DataException, ServiceException
	{
		// write into DB ONLY if DRSet is big enough and it has only aggregate counters
		DataResultSet drset = (DataResultSet)SharedObjects.getTable("URMPerformanceMonitoring");
		boolean batchItems = false;

		int commitRowsInterval = SharedObjects.getEnvironmentInt("PerformanceMonitoringCommitRowsToDBInterval",1000);

		if(drset.getNumRows() >= commitRowsInterval)
		{
			drset.first();
			while(drset.isRowPresent())
			{
				// get aggregate counters from the DB and add current one
				long numOfRequests = 0, numOfItems = 0, numOfQueries = 0, queryTime = 0, validationTime = 0, requestParseTime = 0, serviceRequestTime = 0;
				String query = "";

				// read source and request type
				String source = ResultSetUtils.getValue(drset,"dSource");
				String requestType = ResultSetUtils.getValue(drset,"dRequestType");

				// prepare query
				Properties queryProps = new Properties();
				PropParameters args = new PropParameters(queryProps);
				queryProps.put("dSource",source);
				queryProps.put("dRequestType",requestType);

				// create result set
				ResultSet rset = ws.createResultSet("QrmaPerformanceMonitoringCountsBySourceBatch",args);

				if(rset.isRowPresent())
				{
					// there is old record - need to update existing record
					query = "UrmaPerformanceMonitoringCounts";
					numOfRequests = NumberUtils.parseLong(ResultSetUtils.getValue(rset,"dNumOfRequests"),0);
					numOfItems = NumberUtils.parseLong(ResultSetUtils.getValue(rset,"dNumOfItems"),0);
					numOfQueries = NumberUtils.parseLong(ResultSetUtils.getValue(rset,"dNumOfQueries"),0);
					queryTime = NumberUtils.parseLong(ResultSetUtils.getValue(rset,"dQueryTimed"),0);
					validationTime = NumberUtils.parseLong(ResultSetUtils.getValue(rset,"dValidationTime"),0);
					requestParseTime = NumberUtils.parseLong(ResultSetUtils.getValue(rset,"dRequestParseTime"),0);
					serviceRequestTime = NumberUtils.parseLong(ResultSetUtils.getValue(rset,"dServiceRequestTime"),0);
				}
				else
				{
					// there are no counters - need to insert new row into the DB
					query = "IrmaPerformanceMonitoringCounts";
				}
				// finally add counters from the current resultSet
				numOfRequests += NumberUtils.parseLong(ResultSetUtils.getValue(drset,"dNumOfRequests"),0);
				numOfItems += NumberUtils.parseLong(ResultSetUtils.getValue(drset,"dNumOfItems"),0);
				numOfQueries += NumberUtils.parseLong(ResultSetUtils.getValue(drset,"dNumOfQueries"),0);
				queryTime += NumberUtils.parseLong(ResultSetUtils.getValue(drset,"dQueryTimed"),0);
				validationTime += NumberUtils.parseLong(ResultSetUtils.getValue(drset,"dValidationTime"),0);
				requestParseTime += NumberUtils.parseLong(ResultSetUtils.getValue(drset,"dRequestParseTime"),0);
				serviceRequestTime += NumberUtils.parseLong(ResultSetUtils.getValue(drset,"dServiceRequestTime"),0);

				// finally set counters into result set
				queryProps.put("dNumOfRequests",""+numOfRequests);
				queryProps.put("dNumOfItems",""+numOfItems);
				queryProps.put("dNumOfQueries",""+numOfQueries);
				queryProps.put("dQueryTime",""+queryTime);
				queryProps.put("dValidationTime",""+validationTime);
				queryProps.put("dRequestParseTime",""+requestParseTime);
				queryProps.put("dServiceRequestTime",""+serviceRequestTime);

				// add batch
				ws.addBatch(query, args);
				batchItems = true;
				drset.next();
			}
		}

		// if there were any items so write data into DB
		if(batchItems)
		{
			boolean inTran = false;
			try
			{
				ws.beginTran();
				inTran = true;
				ws.executeBatch();
				ws.commitTran();
				inTran = false;
			}
			finally 
			{ 
				if (inTran)
				{
					ws.rollbackTran();
				}
				ws.clearBatch();
			}
			// remove all items from Shared tables
			drset.removeAll();
			SharedObjects.putTable("URMPerformanceMonitoring",drset);
		}
	}


	// meta URMServicesToMonitor have 2 columns: dServiceName and dRequestType
	public static String getServiceRequestType(String serviceName)
	{
		String serviceType = "";

		DataResultSet servicesToMonitorRS = (DataResultSet)SharedObjects.getTable("URMServicesToMonitor");

		Vector row = servicesToMonitorRS.findRow(0,serviceName);

		if(row != null)
		{
			// service exist, get request type for that service
			serviceType = (String)row.get(1);
		}

		return serviceType;
	}

	// return request type for the batch
	public static String getBatchRequestType(String batchType)
	{
		String requestType = "";

		if(batchType.equalsIgnoreCase("deletePattern"))
		{
			requestType = "wwRmaDelete";
		}
		else if(batchType.equalsIgnoreCase("uploadArchive"))
		{
			requestType = "wwRmaDisposition";
		}
		else if(batchType.equalsIgnoreCase("checkin"))
		{
			requestType = "wwRmaCheckin";
		}
		else if(batchType.equalsIgnoreCase("checkinORupdate"))
		{
			requestType = "wwRmaUpdate";
		}
		else
		if (batchType.equalsIgnoreCase("update"))
		{
			requestType = "wwRmaUpdate";
		}
		else if(batchType.equalsIgnoreCase("delete"))
		{
			requestType = "wwRmaDelete";
		}
		else
		{
			requestType = batchType;
		}

		return requestType;
	}

	// return TRUE if monitoring is active otherwise Return FALSE
	public static boolean isMonitoringActive(String section)
	{
		boolean isActive = false;
		boolean isEnabled = SharedObjects.getEnvValueAsBoolean("RmaEnablePerformanceMonitoring",false);

		if(isEnabled)
		{
			// as services are monitore only if in the URMServicesToMonitor tables we do not need to check RmaMonitorServices env var
			DataResultSet servicesToMonitorRS = (DataResultSet)SharedObjects.getTable("URMServicesToMonitor");

			// find section in that table:
			Vector row = servicesToMonitorRS.findRow(0,section);
			// if row is found somebdy wants to monitor ServiceOrBatch
			if(row != null)
			{
				isActive = true;
			}
		}

		return isActive;
	}

	// this method clears all items from URMPerformanceMonitoring table
	public void resetPerformanceMonitoring()
	{
		DataResultSet drset = (DataResultSet)SharedObjects.getTable("URMPerformanceMonitoring");
		drset.removeAll();
		SharedObjects.putTable("URMPerformanceMonitoring",drset);
	}

	public void rmaGetManagedCredentialInfoFromResultSet() throws ServiceException, DataException
	{
		// check to make sure we have enough params
		int numParams = m_currentAction.getNumParams();
		if ( numParams < 2 )
		{
			return;
		}

		// read name of result set export to dDispositionID and fieldname to be export to user name and password
		String rsetName = m_currentAction.getParamAt(0);
		String fieldName = m_currentAction.getParamAt(1);
		DataResultSet rset = (DataResultSet)m_binder.getResultSet(rsetName);

		if (rset != null && !rset.isEmpty())
		{
			RmaEncryption rcrypt = new RmaEncryption();
			rset.first();
			while (rset.isRowPresent())
			{
				String params = rset.getStringValueByName(fieldName);
				if (params != null && params.length() != 0)
				{
					String paramList[] = params.split(",");
					params = "";
					for (int i=0; i < paramList.length; i++)
					{ 
						String paramPair[] = paramList[i].split("=");
						if (paramPair.length == 2)
						{
							// need to decrypt user name and password if #managed#
							if (paramPair[1].equals("#managed#"))
							{ 
								String key = "";
								if (rsetName.equals("USER_INFO"))
								{
									String userName = rset.getStringValueByName("dName");
									key = userName+":Workspace:"+ (paramPair[0].indexOf("password") >= 0 ? "pwd" : "user");
								}
								else
								{
									String dispID = rset.getStringValueByName("dDispositionID");
									key = dispID+ (paramPair[0].indexOf("password") >= 0 ? ":pwd" : ":user");
								}
								rcrypt.init((String)CuCredentialStoreUtils.getCredentialString(key));
								paramPair[1] = rcrypt.decrypt();
							}
							params += (params.length() == 0 ? "" : ",")+paramPair[0] + "=" + paramPair[1];
						}
					}
					int index = rset.getFieldInfoIndex(fieldName);
					rset.setCurrentValue(index,params);
				}
				rset.next();
			}
			rset.first();
		}
	}

	// Adds the storage implementor list, the parameters of each implementor
	// and the location type list to the binder
	public void rmaGetStorageImplementorInfo() throws ServiceException, DataException
	{ 
		String rsName = "SimpleStorageImplementors"; 
		// for each implementor add a result set named SimpleStorageParameters_implementorName
		DataResultSet drs = (DataResultSet)SharedObjects.getTable(rsName);
		m_binder.addResultSet(rsName, drs);
		drs.first();
		while (drs.isRowPresent())
		{
			String implementor = drs.getStringValueByName("storageImplementorName");
			String rsName2 = "SimpleStorageParameters_"+implementor;
			DataResultSet drs2 = (DataResultSet)SharedObjects.getTable(rsName2);
			m_binder.addResultSet(rsName2, drs2);
			drs.next();
		}
		rsName = "LocationTypeList";
		drs = (DataResultSet)SharedObjects.getTable(rsName);
		m_binder.addResultSet("User_"+rsName, drs);
	}		

	// Get Parameters for Storage Implementors 
	// Param 1 = resultset name to assign parameters
	// Need to know dDispositionID or LocationType to determine storage implementor parameters
	public void getStorageImplementorParameters() throws ServiceException, DataException
	{ 
		int valueIndex;
		int filledIndex;

		int numParams = m_currentAction.getNumParams();
		if ( numParams <= 0 )
		{
			return;
		}

		String rsName = m_currentAction.getParamAt(0);
		m_binder.removeResultSet(rsName);

		DataResultSet ssi = (DataResultSet)SharedObjects.getTable("SimpleStorageImplementors");
		String locationType = m_binder.getLocal("locationType");
		String paramList = m_binder.getAllowMissing("paramVals");
		String dispID = m_binder.getLocal("dDispositionID");
		if (locationType == null || locationType.length() == 0)
		{ 
			if (dispID == null || dispID.length() == 0)
			{
				return;
			}
			ResultSet dispInfo = m_workspace.createResultSet("QdispInfo",m_binder);
			if (dispInfo == null || dispInfo.isEmpty())
			{ 
				return; 
			}
			locationType = dispInfo.getStringValueByName("dLocationType");
			paramList = dispInfo.getStringValueByName("dParameters");
			String location = dispInfo.getStringValueByName("dDispLocation");
			m_binder.putLocal("dispLocation", location);
		}
		ssi.first();
		while (ssi.isRowPresent())
		{ 
			String storageType = ssi.getStringValueByName("storageType");
			if (storageType.equalsIgnoreCase(locationType))
			{
				String implementor = ssi.getStringValueByName("storageImplementor");
				implementor = implementor.substring(implementor.lastIndexOf(".")+1);
				DataResultSet tempdrs = (DataResultSet)SharedObjects.getTable("SimpleStorageParameters_"+implementor);
				DataResultSet drs = new DataResultSet();
				drs.copy(tempdrs);
				// does an isFilled flag exist
				filledIndex = drs.getFieldInfoIndex("isFilled");
				valueIndex = drs.getFieldInfoIndex("dValue");
				if (filledIndex == -1)
				{ 
					Vector finfo = new Vector();
					finfo.add( "isFilled" );
					drs.mergeFieldsWithFlags(finfo, 0);	
					filledIndex = drs.getFieldInfoIndex("isFilled");
				}
				if (valueIndex == -1)
				{ 
					Vector finfo = new Vector();
					finfo.add( "dValue" );
					drs.mergeFieldsWithFlags(finfo, 0);	
					valueIndex = drs.getFieldInfoIndex("dValue");
				}
				// do we have any parameters
				if (paramList != null && paramList.length() > 0)
				{
					String[] params = paramList.split(",");
					for(int i = 0; i < params.length; i++)
					{
						String[] paramPairs = params[i].split("=");

						drs.first();
						while (drs.isRowPresent())
						{ 
							if (!drs.getStringValueByName("dName").equalsIgnoreCase(paramPairs[0]))
							{
								drs.next();
								continue;
							}
							else
							{
								// found the field, now let's see if we need to prompt
								if (paramPairs[1].equalsIgnoreCase("#prompt#"))
								{ 
									drs.setCurrentValue( filledIndex, "0" );
								}
								else if (paramPairs[1].equalsIgnoreCase("#managed#"))
								{
									// need to use Credential Store
									drs.setCurrentValue(filledIndex,"1");
									RmaEncryption rcrypt = new RmaEncryption();
									rcrypt.init((String)CuCredentialStoreUtils.getCredentialString(dispID+ (paramPairs[0].indexOf("password") >= 0 ? ":pwd" : ":user")));
									drs.setCurrentValue(valueIndex,rcrypt.decrypt());
								}
								else {
									drs.setCurrentValue( filledIndex, "1" );
									drs.setCurrentValue( valueIndex, paramPairs[1] );
								}
								break;
							}

						}
					}
				}
				drs.first();
				m_binder.addResultSet(rsName, drs);
				break;
			}
			ssi.next();
		}
	}

	public void getStorageBatchLocations() throws DataException, ServiceException
	{ 
		// check to make sure we have enough params
		int numParams = m_currentAction.getNumParams();
		if ( numParams < 2 )
		{
			return;
		}

		// read name of the batch result set and of the result set to build
		String batchRsetName = m_currentAction.getParamAt(0);
		String completeRsetName = m_currentAction.getParamAt(1);
		DataResultSet batchRset = (DataResultSet)m_binder.getResultSet(batchRsetName);
		DataResultSet drset = new DataResultSet();
		DataBinder db = new DataBinder();
		String dispID = m_binder.getLocal("dDispositionID");
		db.putLocal("dDispositionID",dispID);
		batchRset.first();
		while (batchRset.isRowPresent())
		{ 
			String batchID = batchRset.getStringValueByName("dBatchID");
			db.putLocal("dBatchID",batchID);
			db.putLocal("dIsMetaLocation","N");
			ResultSet rset = m_workspace.createResultSet("QsimpleStorageArchiveMapByBatchAndDisp", db);
			if (rset == null || rset.isEmpty())
			{
				db.putLocal("dIsMetaLocation", "Y");
				rset = m_workspace.createResultSet("QsimpleStorageArchiveMapByBatchAndDisp", db);
				if (rset == null || rset.isEmpty())
				{
					batchRset.next();
					continue;
				}
			}
			if (drset.isEmpty())
			{ 
				drset.mergeFields(rset);
			}
			drset.merge("dBatchID",rset,false);
			batchRset.next();
		}
		Vector finfo = ResultSetUtils.createFieldInfo(
			new String[] {"dSkipLink"}, 0);
		drset.mergeFieldsWithFlags( finfo, 2 );
		int locIndex =  drset.getFieldInfoIndex("dLocation");
		int skipIndex = drset.getFieldInfoIndex("dSkipLink");

		// links are only kept for ftp and http locations
		drset.first();
		while (drset.isRowPresent())
		{
			String location = drset.getStringValue(locIndex);
			String skip = "1";
			if (location.toLowerCase().startsWith("ftp") || location.toLowerCase().startsWith("http"))
			{ 
				skip = "";
			}
			drset.setCurrentValue(skipIndex,skip);
			drset.next();
		}
		m_binder.addResultSet(completeRsetName,drset);
	}

	public void savePerformanceMonitoringaEnvironment() throws DataException, ServiceException
	{
		loadRmaEnvironmentEx(true);
		String strResultSet = m_currentAction.getParamAt(0);
		String strMetaResultSet = m_currentAction.getParamAt(1);

		int numParams = m_currentAction.getNumParams();
		if(numParams > 2)
		{
			String rights = m_currentAction.getParamAt(2);
			UserData userData = m_service.getUserData();
			if(!RmaAccessSecurityHandler.hasRmaRightsEx(userData,rights))
			{
				return;
			}
		}

		DataResultSet drset = (DataResultSet)m_binder.getResultSet(strResultSet);
		DataResultSet metaResultSet = (DataResultSet)SharedObjects.getTable(strMetaResultSet);
		String fileName = "PerformanceMonitoringEnvironment.hda";
		String  dir = "norraNo/config";

		// write defaults in file system and reload tables
		NorraNoTables.writeTable(drset, fileName, strResultSet, dir, m_service);
		// replace shared objects tables
		NorraNoTables.loadToSharedObjectsEnvironment(drset,metaResultSet);

		// reload performance monitoring filters
		RmaInstallFilter.loadPerformanceMonitoringFilters(m_binder);
		// reinitialize auditing
		NorraNoAudit.init();
	}

	// this method check Performance Monitoring configuration fields
	public void rmaValidatePerformanceMonitoringEnvironment() throws DataException, ServiceException
	{
		// validate variables in m_binder using passed in meta resultset
		String strMetaResultSet = m_currentAction.getParamAt(0);
		validateMetaDataEx(strMetaResultSet,false);

		String dbIncrement = m_binder.getLocal("RmaWriteToDBIncrement");
		String dbInterval = m_binder.getLocal("RmaWriteToDBInterval");
		String timeUnits = m_binder.getLocal("RmaTimeUnits");
		String notifyUser = m_binder.getLocal("RmaPerformanceAlertReviewer");

		double queryAlert = NumberUtils.parseDouble(m_binder.getLocal("RmaQueryAvgAlert"),-1);
		double validationAlert = NumberUtils.parseDouble(m_binder.getLocal("RmaValidationAvgAlert"),-1);
		double csServiceRequestAlert = NumberUtils.parseDouble(m_binder.getLocal("RmaCSServiceRequestAvgAlert"),-1);
		double serviceRequestAlert = NumberUtils.parseDouble(m_binder.getLocal("RmaServiceRequestAvgAlert"),-1);

		if(notifyUser != null && notifyUser.length() ==0)
		{
		}

		if(dbInterval == null || dbInterval.length() == 0)
		{
			m_binder.putLocal("RmaWriteToDBInterval","0");
		}

		if(dbIncrement == null)
		{
			m_binder.putLocal("RmaWriteToDBIncrement","inDay");
		}

		if(timeUnits == null)
		{
			m_binder.putLocal("RmaTimeUnits","inMinutes");
		}

		if(queryAlert == -1)
		{
			m_binder.putLocal("RmaQueryAvgAlert","0");
		}

		if(validationAlert == -1)
		{
			m_binder.putLocal("RmaValidationAvgAlert","0");
		}

		if(csServiceRequestAlert == -1)
		{
			m_binder.putLocal("RmaCSServiceRequestAvgAlert","0");
		}

		if(serviceRequestAlert == -1)
		{
			m_binder.putLocal("RmaServiceRequestAvgAlert","0");
		}

		// Validate ERM fields
		if (SharedObjects.getEnvValueAsBoolean("IsExternalRetentionManagerInstalled",false))
		{
			String strMetaResultSet2 = "ERM_PerformanceMonitoringMetaDefinition";
			String failedBatchAlert = m_binder.getLocal("ErmFailedBatchesAlert");
			String failedItemAlert = m_binder.getLocal("ErmFailedItemsAlert");
			double elapsedTimeAlert = NumberUtils.parseDouble(m_binder.getLocal("ErmElapsedTimeAlert"),-1);

			validateMetaDataEx(strMetaResultSet2,false);
			if(failedBatchAlert == null || failedBatchAlert.length() == 0)
			{
				m_binder.putLocal("ErmFailedBatchesAlert","0");
			}

			if(failedItemAlert == null || failedItemAlert.length() == 0)
			{
				m_binder.putLocal("ErmFailedItemsAlert","0");
			}

			if(elapsedTimeAlert == -1)
			{
				m_binder.putLocal("ErmElapsedTimeAlert","0");
			}
		}	
	}

	/**
	 * Loads a serialized DataBinder file from the fileSystem.
	 */
	public static DataBinder loadRmaData(String subDir, String fileNameBase, boolean absolutePath)
		throws ServiceException
	{
		String fileName = fileNameBase+".hda";
		String pcmDataDir = subDir;
		if (!absolutePath) 
		{
			String dataDir = DirectoryLocator.getAppDataDirectory();
    	pcmDataDir = dataDir + subDir;
	  }
		String extFilePath = pcmDataDir+"/"+fileName;
		extFilePath = FileUtils.fileSlashes(extFilePath);
		if (FileUtils.checkFile(extFilePath, true, false) != 0)
		{
			return new DataBinder();
		}
		return ResourceUtils.readDataBinder(pcmDataDir,fileName);
	}

	/** Saves a serialized DataBinder file to the file system */
	public static void saveRmaData(
    DataBinder db, 
    String subDir, 
    String fileNameBase, 
    boolean absolutePath)
		throws ServiceException
	{
		String fileName = fileNameBase+".hda";
		String rmaDataDir = subDir;
		if (!absolutePath) 
		{
			String dataDir = DirectoryLocator.getAppDataDirectory();
			rmaDataDir = dataDir + subDir;
		}
		rmaDataDir = FileUtils.fileSlashes(rmaDataDir);
    ResourceUtils.serializeDataBinder(rmaDataDir,fileName,db,true,false);
	}

	/**
	 * Gets the last processed date of the service type from the PerformanceServices table
	 */
	private static Object getLogFileLastProcessedDate(String serviceType) throws ServiceException
	{		
		DataResultSet drset = (DataResultSet)SharedObjects.getTable("PerformanceServices");
		if(drset != null)
		{
			drset.first();
			while(drset.isRowPresent())
			{				
				String rowKey = drset.getStringValue(0);
				if(rowKey.equals(serviceType))
				{
					return drset.getDateValue(1);
				}
				drset.next();
			}
		}
		return null;
	}

	/** Adds the value to the shared object	 */
	private static void updateLogFileLastProcessedDate(String serviceType, String processedDate) throws ServiceException
	{
		DataResultSet drset = (DataResultSet)SharedObjects.getTable("PerformanceServices");
		int serivceIndex = 0, dateIndex = 0;
		FieldInfo fi = new FieldInfo();
		drset.getFieldInfo("dService",fi);
		serivceIndex = fi.m_index;
		drset.getFieldInfo("dLastProcessedDate",fi);
		dateIndex = fi.m_index;
		
		Vector row = (Vector)drset.findRow(serivceIndex,serviceType);
		if(row != null)
		{
			// row already exist - need to update LastProcessedDate
			row.setElementAt(processedDate,dateIndex);
		}
		else
		{
			// create row
			row = drset.createEmptyRow();
			row.setElementAt(serviceType,serivceIndex);
			row.setElementAt(processedDate,dateIndex);
			// add row
			drset.addRow(row);
		}
		SharedObjects.putTable("PerformanceServices",drset);
	}

  /**
   * Add parent path to metadata resultset.
   * <p>
   * if type is folder, need to supply dCategoryID or dSeriesID depending on
   * isFilePlan value. if type is category, need to supply dParentSeriesID or
   * itself as root if category is more than 1 level deep, need to get meta for
   * the parent folder
   *
   * @param mrs
   * @param type
   */
  public void rmaAddParentPathToResultSet( MutableResultSet mrs, String type ) throws DataException, ServiceException
  {
    Vector info = new Vector();
    String[] fieldNames = new String[]
    {
        "parentPath", "rootNode"
    };
    FieldInfo temp = null;
    int arrSize = fieldNames.length;
    for( int i = 0; i < arrSize; i++ )
    {
      temp = new FieldInfo();
      temp.m_index = i;
      temp.m_name = fieldNames[i];
      temp.m_type = 6;
      info.addElement( temp );
    }
    mrs.appendFields( info );

    int[] fieldIndices = new int[arrSize];
    for( int i = 0; i < arrSize; i++ )
    {
      // The m_index values set above are only list positions. The real column positions are read
      // back from the result set after appending.
      mrs.getFieldInfo( fieldNames[i], temp );
      fieldIndices[i] = temp.m_index;
    }

    mrs.first();
    while( mrs.isRowPresent() )
    {
      // These are reset for every row because a folder row can switch the query to the series or
      // category lookup.
      String parentIdField = "dParentSeriesID";
      String[] query = m_seriesQuery;
      String altParentIdField = null;
      boolean isFilePlan = false;
      if( type.equalsIgnoreCase( "category" ) )
      {
        parentIdField = "dSeriesID";
      }
      else if( type.equalsIgnoreCase( "folder" ) )
      {
        isFilePlan = StringUtils.convertToBool( mrs.getStringValueByName( "dIsFilePlan" ), false );
        if( isFilePlan )
        {
          altParentIdField = "dSeriesID";
        }
        else
        {
          altParentIdField = "dCategoryID";
        }
        parentIdField = "dParentID";
        query = m_folderMetaQuery;
      }
      String parentID = mrs.getStringValueByName( parentIdField );
      String tmpType = type;
      // A folder whose dParentID is empty sits directly under a series or category. Its path
      // lookup then starts from that object instead of a parent folder.
      if( ( parentID == null || parentID.length() == 0 ) && altParentIdField != null )
      {
        // try secondary parent id field
        parentID = mrs.getStringValueByName( altParentIdField );
        if( isFilePlan )
        {
          tmpType = "series";
          query = m_seriesQuery;
        }
        else
        {
          tmpType = "category";
          query = m_catMetaQuery;
        }
      }
      String parentPath = getParentPath( parentID, query, tmpType );
      String rootNode = "";
      // getParentPath returns the root series name first, then one "###"-joined name per level
      // below it. Only the text before the first "###" becomes rootNode. Example: "R###S2###C"
      // gives rootNode "R" and parentPath "S2###C".
      if( parentPath.indexOf( "###" ) >= 0 )
      {
        rootNode = parentPath.substring( 0, parentPath.indexOf( "###" ) );
        parentPath = parentPath.substring( parentPath.indexOf( "###" ) + 3 );
      }
      else
      {
        rootNode = parentPath;
        parentPath = "";
      }
      mrs.setCurrentValue( fieldIndices[0], parentPath );
      mrs.setCurrentValue( fieldIndices[1], rootNode );
      mrs.next();
    }
  }

  private String getParentPath( String id, String[] query, String type ) throws ServiceException, DataException
  {
    DataBinder binder = new DataBinder();
    DataResultSet rs = (DataResultSet)CacheHandler.getCachedQuery( id, query, m_workspace, m_binder );
    rs.first();
    // check if root node
    String isRootSeries = rs.getStringValueByName( "dIsRootSeries" );
    if( isRootSeries != null && isRootSeries.equals( "1" ) )
    {
      return rs.getStringValueByName( "dSeriesName" );
    }

    String parentIdField = "dParentSeriesID";
    String nameField = "dSeriesName";
    // The incoming query is used only for this id's lookup. From here on, query names the parent's
    // query.
    query = m_seriesQuery;
    String altParentIdField = null;

    boolean isFilePlan = StringUtils.convertToBool( rs.getStringValueByName( "dIsFilePlan" ), false );
    if( type.equalsIgnoreCase( "category" ) )
    {
      // A category's parent is always a series, so the next level is resolved as a series.
      type = "series";
      parentIdField = "dSeriesID";
      nameField = "dCategoryName";
    }
    else if( type.equalsIgnoreCase( "folder" ) )
    {
      parentIdField = "dParentID";
      if( isFilePlan )
      {
        altParentIdField = "dSeriesID";
      }
      else
      {
        altParentIdField = "dCategoryID";
      }
      query = m_folderMetaQuery;
      nameField = "dFolderName";
    }

    String parentId = rs.getStringValueByName( parentIdField );
    // A folder with no parent folder hangs off a series in a file plan, otherwise off a category.
    // dIsFilePlan on this row decides which.
    if( ( parentId == null || parentId.length() == 0 ) && altParentIdField != null )
    {
      parentId = rs.getStringValueByName( altParentIdField );
      if( isFilePlan )
      {
        type = "series";
        query = m_seriesQuery;
      }
      else
      {
        type = "category";
        query = m_catMetaQuery;
      }
    }
    String objectName = rs.getStringValueByName( nameField );
    // The path is built root-first as the recursion unwinds. Recursion ends only at a row whose
    // dIsRootSeries is "1". A null name adds no "###" segment for that level.
    return getParentPath( parentId, query, type ) + ( ( objectName == null ) ? "" : "###" + objectName );
  }

  /**
   *
   * <p>
   * Create a HCSP file from template rule and check-in the file
   * </p>
   *
   * @throws ServiceException
   * @throws DataException
   */
  public void checkinCategoryDispositions() throws ServiceException, DataException
  {
    // Add JSON format Category Dispositions info for HCSP file
    ResultSet catInfo = m_binder.getResultSet( "CAT_INFO" );
    String catID = ResultSetUtils.getValue( catInfo, "dCategoryID" );
    String hashKey = ResultSetUtils.getValue( catInfo, "dHashedKey" );
    // The JSON is put in the binder before the template is merged, so the HCSP content can include
    // it.
    addJsonFormatCategoryDispositionsInfo( catID );

    // Create Category Disposition HCSP on file system
    String filename = createHcspFile( m_currentAction.getParamAt( 0 ), catID );

    // Check-in HCSP file
    m_binder.putLocal( "primaryFile:path", filename );
    checkInHcspFile( filename, hashKey, catID );
  }

  // Add Category Dispositions info for HCSP file
  protected void addJsonFormatCategoryDispositionsInfo( String catID )
  {
    DataResultSet catInfo = (DataResultSet) m_binder.getResultSet( "CAT_INFO" );
    DataResultSet catDisp = (DataResultSet) m_binder.getResultSet( "CAT_DISPOSITIONS" );
    // If either result set is missing, CategoryDispositionsInfo and dCategoryID are not set.
    if( catInfo != null && catDisp != null )
    {
      catInfo = (DataResultSet) m_binder.getResultSet( "CAT_INFO" );
      catDisp = (DataResultSet) m_binder.getResultSet( "CAT_DISPOSITIONS" );

      // remove date fields before serializing to JSON
      String[] dateFields =
      {
        "dLastModifiedDate"
      };
      // The same CAT_INFO object stays in m_binder, so the column is gone there as well.
      catInfo.removeFields( dateFields );

      DataBinder jsonBinder = new DataBinder();
      jsonBinder.addResultSet( "CAT_INFO", catInfo );
      jsonBinder.addResultSet( "CAT_DISPOSITIONS", catDisp );

      m_binder.putLocal( "dCategoryID", catID );
      m_binder.putLocal( "CategoryDispositionsInfo", JsonUtils.binderToJsonString( jsonBinder ) );
    }
  }

  protected String createHcspFile( String templateName, String catID ) throws ServiceException, DataException
  {
    ExecutionContextAdaptor cxt = new ExecutionContextAdaptor();
    Properties props = new Properties();
    DataBinder styleParams = new DataBinder( SharedObjects.getSecureEnvironment() );
    styleParams.setLocalData( props );
    DynamicHtmlMerger htmlMerger = new PageMerger( m_binder, m_service );

    DataLoader.checkCachedPage( templateName , cxt );
    DynamicHtml dynHtml = SharedObjects.getHtmlPage( templateName );

    BufferedWriter bw = null;
    // The name is made unique by the binder's file counter, e.g. "<temp dir>42.hcsp".
    String tempFile = DataBinder.getTemporaryDirectory() + DataBinder.getNextFileCounter() + ".hcsp";

    try
    {
      String srcEncoding = DataSerializeUtils.getSystemEncoding();
      // jcharset and encoding are set before output so the template can write them into the page.
      m_binder.putLocal( "jcharset", srcEncoding );
      String isoEncoding = DataSerializeUtils.getIsoEncoding( srcEncoding );
      if( isoEncoding != null )
      {
        m_binder.putLocal( "encoding", isoEncoding );
      }

      File file = new File( tempFile );
      // When the template is not found, no file is written but the path is still returned.
      if( dynHtml != null )
      {
        bw = FileUtils.openDataWriter( file );
        dynHtml.outputHtml( bw, htmlMerger );
      }
    }
    catch( Exception e )
    {
      throw new ServiceException( LocaleUtils.encodeMessage( "csRmaFailedToCreateHcspFileForCategoryDispRule", null, catID ), e );
    }
    finally
    {
      try
      {
        if( bw != null )
        {
          bw.flush();
          bw.close();
        }
      }
      catch( IOException e1 )
      {
        throw new ServiceException( LocaleUtils.encodeMessage( "csRmaFailedToCreateHcspFileForCategoryDispRule", null, catID ), e1 );
      }
    }

    return tempFile;
  }

  /**
   *
   * <p>
   * Check In Category Disposition HCSP file
   * </p>
   *
   * @param filename Path of the HCSP file.
   * @param hashedKey Content name of the checked in item.
   * @param catID Category ID, used as the title.
   * @throws ServiceException
   * @throws DataException
   */
  public void checkInHcspFile( String filename, String hashedKey, String catID ) throws ServiceException, DataException
  {
    m_binder.addTempFile( filename );

    m_binder.putLocal( "dDocName", hashedKey );
    m_binder.putLocal( "dodSkipCatFolderRequirement", "1" );

    // This runs while dDocName holds the hashed key, so DOC_INFO, latestID, latestRevLabel and
    // dWorkflowState describe the target item.
    boolean docExists = doesDocExist();
    boolean revExists = false;
    boolean isInWF = false;

    // Check in similar to the defaults item
    Properties props = new Properties();
    // args reads from props, so the dID and docmetaColumns put later still reach the queries
    // below.
    PropParameters args = new PropParameters(props);
    props.put("dDocName", "CatDispositionsCheckinDefaults");
    ResultSet rset = m_workspace.createResultSet("QlatestIDByName", args);
    if((rset != null) &&  !rset.isEmpty())
    {
      // Latest ID for doc.
      String checkinSimilarID = ResultSetUtils.getValue(rset, "dID");
      // An empty dID for the defaults item fails the same way as a missing defaults item.
      if (checkinSimilarID.length() == 0)
      {
        throw new ServiceException("!csRmaMustCheckinDefaultsForCategoryDispositionCheckin");
      }
      props.put("dID", checkinSimilarID);
    //Duplicating custom metadata to the new document being checked in
    ArrayList<String> docmetaColumns = new ArrayList<String>();
    StringBuffer queryCols = new StringBuffer();
    DataResultSet docMetaDef = (DataResultSet)SharedObjects.getTable(
                  "DocMetaDefinition");
    int nameIndex = ResultSetUtils.getIndexMustExist(docMetaDef, "dName");
    int typeIndex = ResultSetUtils.getIndexMustExist(docMetaDef, "dType");
    int requiredIndex = ResultSetUtils.getIndexMustExist(docMetaDef,
                                        "dIsRequired");
    int placeholderIndex = ResultSetUtils.getIndexMustExist(docMetaDef,
        "dIsPlaceholderField");
    for (docMetaDef.first(); docMetaDef.isRowPresent(); docMetaDef.next())
    {
        String name = docMetaDef.getStringValue(nameIndex);
        String type = docMetaDef.getStringValue(typeIndex);
        String reqStr = docMetaDef.getStringValue(requiredIndex);
        boolean isRequired = StringUtils.convertToBool(reqStr, false);

        // never allow placeholder fields, also don't
        // allow non-required dates
        String phStr = docMetaDef.getStringValue(placeholderIndex);
        boolean isPlaceholder = StringUtils.convertToBool(phStr, false);

        // && binds before ||. Placeholder fields are always skipped; Date fields are skipped only
        // when not required.
        if (type.equals("Date") && !isRequired || isPlaceholder)
        {
            continue;
        }
        docmetaColumns.add(name);
        if (queryCols.length() > 0)
        {
            queryCols.append(",");
        }
        // queryCols ends up as a comma list such as "DocMeta.xA,DocMeta.xB" for the docmetaColumns
        // query parameter.
        queryCols.append("DocMeta."+name);
    }
    props.put("docmetaColumns", queryCols.toString());
    rset = m_workspace.createResultSet("QdocInfoSimilarCheckin", args);
    // Copy rset to preserve it for later on use.
    DataResultSet drset = new DataResultSet();
    drset.copy(rset);
    m_binder.addResultSet("DOC_INFO_SIMILAR", drset);
    // Do the custom metadata duplication
    for (String column : docmetaColumns)
    {
        // m_binder.get can resolve a value from a result set row, such as DOC_INFO_SIMILAR.
        // putLocal pins it as local data for the check-in services.
        String value = m_binder.get(column);
        m_binder.putLocal(column, value);
    }
    m_service.executeService("CHECKIN_SIMILAR_SUB");
    }
    else
    {
      throw new ServiceException("!csRmaMustCheckinDefaultsForCategoryDispositionCheckin");
    }

    // dDocName is set again after the similar-check-in step, which works from another item's
    // values.
    m_binder.putLocal( "dDocName", hashedKey );
    m_binder.putLocal( "dDocTitle", catID );
    m_binder.putLocal( "dExtension", "hcsp" );
    m_binder.putLocal( "dFormat", "form/hcsp" );
    m_binder.putLocal( "primaryFile:format", "form/hcsp" );
    m_binder.putLocal( "dDocAuthor", m_service.getUserData().m_name );

    // An existing item that is not checked out is checked out first, under the current user, so it
    // can take a new revision.
    if( docExists == true )
    {
      String checkoutUser = m_binder.get( "dCheckoutUser" );
      String ID = m_binder.get( "dID" );
      if( checkoutUser == null || checkoutUser.length() == 0 )
      {
        // Document isn't already checked out.
        m_binder.putLocal( "CurRevID", ID );
        m_binder.putLocal( "latestID", ID );
        m_binder.putLocal( "CurRevCheckoutUser", m_service.getUserData().m_name );
        m_service.executeService( "CHECKOUT_SUB" );
      }
    }

    String revLabel = m_binder.getLocal( "dRevLabel" );
    boolean updatingRev = false;

    if( docExists == true )
    {
      checkPublishState();
      if( revLabel != null )
      {
        revExists = doesRevLabelExist();

        String latestID = m_binder.getLocal( "latestID" );
        String curID = m_binder.getLocal( "dID" );
        if( latestID != null && curID != null )
        {
          if( latestID.equals( curID ) == false )
          {
            // check in out of order
            String msg = LocaleUtils.encodeMessage( "csCheckinRevLabelExistsForOlderRev", null, revLabel );
            m_service.createServiceException( null, msg );
          }
        }
      }
      String workflowState = m_binder.get( "dWorkflowState" );
      // dWorkflowState is put locally by doesDocExist, so get finds it whenever docExists is true.
      isInWF = workflowState.length() > 0;
    }

    String command = null;

    if( docExists == false ) // First revision.
    {
      command = "CHECKIN_NEW_SUB";
    }
    else
    // Document already exists in content server database.
    if( isInWF == true ) // Document exists in workflow.
    {
      updatingRev = true;
      m_binder.putLocal( "isFinished", "1" );

      command = "WORKFLOW_CHECKIN_SUB";
    }
    else
    // Document not in workflow.
    if( revExists == true ) // Revision already exists.
    {
      // Checked in item already exists
      m_service.createServiceException( null, "!csCheckinItemExists" );
    }
    else
    // Revision does not exist, add as new revision.
    {
      if( revLabel == null )
      {
        // No label was supplied, so the next label after the latest revision's label is used. When
        // none can be derived, the invalid label is stored instead.
        String latestRevLabel = m_binder.getLocal( "latestRevLabel" );
        String nextRev = RevisionSpec.getNext( latestRevLabel );
        if( nextRev == null )
        {
          nextRev = RevisionSpec.getInvalidLabel();
        }
        m_binder.putLocal( "dRevLabel", nextRev );
      }
      m_binder.putLocal( "isFinished", "1" );
      command = "CHECKIN_SEL_SUB";
    }

    // Only the workflow check-in keeps the DOC_INFO row of the existing revision. Other commands
    // run without it.
    if( !updatingRev )
    {
      m_binder.removeResultSet( "DOC_INFO" );
    }

    if( command != null )
    {
      m_service.executeService( command );
    }
    else
    {
      m_service.createServiceException( null, "!csCheckinTypeUnknown" );
    }
    return;
  }

  /**
   * <p>
   * Checks if document exists. Loads document if it does.
   * </p>
   *
   * @return <code>true</code> if document exists, otherwise <code>false</code>.
   * @throws ServiceException
   * @throws DataException
   */
  protected boolean doesDocExist() throws ServiceException, DataException
  {
    String docName = m_binder.getLocal( "dDocName" );
    // Cleared first so a "1" from an earlier lookup cannot outlive a failed one.
    m_binder.putLocal( "DocExists", "" );

    if( docName == null || docName.trim().length() == 0 )
    {
      return false;
    }

    ResultSet rset = m_workspace.createResultSet( "QdocName", m_binder );
    // Dates in the copied row are kept in ODBC format.
    rset.setDateFormat( LocaleUtils.m_odbcDateFormat );
    DataResultSet drset = new DataResultSet();
    // Only the first row is kept. Its values become the latest* fields mapped below.
    drset.copy( rset, 1 );

    if( loadStandardDocFields( drset ) == false )
    {
      return false;
    }

    String dId = m_binder.getLocal( "dID" );
    m_binder.putLocal( "dCurRevID", dId );
    m_binder.putLocal( "DocExists", "1" );

    // Each pair is {source column, local key}.
    String[][] map =
    {
        { "dRevClassID", "dRevClassID" }, { "dID", "latestID" }, { "dCreateDate", "latestCreateDate" },
        { "dInDate", "latestInDate" }, { "dRevLabel", "latestRevLabel" }, { "dProcessingState", "dProcessingState" },
        { "dReleaseState", "latestReleaseState" }, { "dWorkflowState", "dWorkflowState" },
        { "dStatus", "latestStatus" }, { "dPublishState", "latestPublishState" }
    };

    mapValues( drset, map );
    return true;
  }

  /**
   * <p>
   * Checks if revision label exists. Loads document if it does.
   * </p>
   *
   * @return <code>true</code> if revision label exists, otherwise <code>false</code>.
   * @throws ServiceException
   * @throws DataException
   */
  protected boolean doesRevLabelExist() throws ServiceException, DataException
  {
    ResultSet rset = m_workspace.createResultSet( "QdocRev", m_binder );
    DataResultSet drset = new DataResultSet();

    drset.copy( rset );

    if( loadStandardDocFields( drset ) == false )
    {
      return false;
    }

    String[][] map =
    {
        { "dStatus", "dStatus" }, { "dReleaseState", "dReleaseState" }
    };

    mapValues( drset, map );
    return true;
  }

  protected boolean loadStandardDocFields( DataResultSet rset )
  {
    if( ( rset == null ) || ( rset.isEmpty() ) )
    {
      return false;
    }

    m_binder.addResultSet( "DOC_INFO", rset );

    String[][] map =
    {
        { "dID", "dID" }, { "dRevisionID", "dRevisionID" }, { "dSecurityGroup", "dSecurityGroup" },
        { "dDocType", "dDocType" }, { "dDocAccount", "dDocAccount" }
    };
    mapValues( rset, map );

    // An item without a publish state gets "" so checkPublishState can test its length.
    String pubState = m_binder.getAllowMissing( "dPublishState" );
    if( pubState == null )
    {
      m_binder.putLocal( "dPublishState", "" );
    }
    return true;
  }

  protected void mapValues( DataResultSet drset, String[][] map )
  {
    int num = map.length;
    for( int i = 0; i < num; ++i )
    {
      String value = ResultSetUtils.getValue( drset, map[i][0] );
      m_binder.putLocal( map[i][1], value );
    }
  }

  protected void checkPublishState() throws DataException, ServiceException
  {
    String pubState = m_binder.get( "dPublishState" );
    // Any non-empty publish state blocks the check-in.
    if( pubState.length() > 0 )
    {
      m_service.createServiceException( null, "!csCheckinItemPublished" );
    }
  }

  /**
   * <p>
   * Loads file, parse it and stuff the id, dcatid and cat rule resultsets in
   * binder as local data.
   * </p>
   *
   * @throws ServiceException
   * @throws DataException
   * @throws IOException
   */
  public void loadResultSetFromHcspFile() throws ServiceException, DataException, IOException
  {
    // loadFromFile defaults to true when absent. When false, CategoryDispositionsInfo must already
    // be in the binder.
    boolean loadFromFile = StringUtils.convertToBool( m_binder.getLocal( "loadFromFile" ), true );
    if( loadFromFile == true )
    {
      String docName = m_binder.getLocal( "dCategoryID" );
      boolean useUpperCaseKey = RecordsProcessingUtils.useUpperCaseKey( m_workspace, "dDocName" );
      // The content name is derived from the category id with the same hash and case rule the
      // workspace uses for dDocName.
      docName = RecordsProcessingUtils.sha1UuencodeHashReplaceSpecialCharacters( docName, useUpperCaseKey );
      m_binder.putLocal( "dDocName", docName );
      String dID = m_binder.getLocal( "dID" );
      boolean loadFromDatabaseTable = false;
      // A dID already in the binder takes priority over the latest revision by name.
      if( dID == null || dID.length() == 0 )
      {
        ResultSet rset = m_workspace.createResultSet( "QlatestIDByName", m_binder );
        if( ( rset == null ) || rset.isEmpty() )
        {
          loadFromDatabaseTable = true;
        }
        dID = ResultSetUtils.getValue( rset, "dID" );
        if( dID == null || dID.length() == 0 )
        {
          loadFromDatabaseTable = true;
        }
      }
      // With no checked-in revision, the dispositions are loaded from the database tables instead
      // of the HCSP file.
      if( loadFromDatabaseTable == true )
      {
        m_service.executeService( "LOAD_CATEGORY_DISPOSITIONS_INFO_SUB" );
      }
      else
      {
        m_binder.putLocal( "dID", dID );
        loadResultFromHcspFileEx( m_service, m_binder, m_workspace, docName );
      }
    }
    else
    {
      convertCategoryDispositionsInfo( m_binder );
    }
  }

  protected static void convertCategoryDispositionsInfo( DataBinder binder ) throws ServiceException, DataException,
      IOException
  {
    // For JSON format Category Dispositions info
    String categoryDispositionInfo = binder.getLocal( "CategoryDispositionsInfo" );
    // Missing or empty info leaves the binder unchanged.
    if( categoryDispositionInfo != null && categoryDispositionInfo.length() > 0 )
    {
      char[] buffer = categoryDispositionInfo.toCharArray();
      // The one-element array holds the parse start position, 0.
      Map jsonBinder = (Map) JsonUtils.createObject( categoryDispositionInfo.toCharArray(), new int[]
      {
        0
      }, buffer.length );

      List newResultSets = new ArrayList();
      JsonUtils.mergeIntoDataBinder( jsonBinder, binder, newResultSets );

      // Localization is applied only to the result sets the JSON merge added.
      DataSerializeUtils.determineParameterizedLocalization( binder, newResultSets );
    }
  }

  /**
   * <p>
   * Loads file content, parse it and stuff the id, dcatid and disposition group
   * and catid resultset <TABLE> in binder as local data.
   * </p>
   *
   * @throws ServiceException
   * @throws DataException
   */
  public static void loadResultFromHcspFileEx( ExecutionContext cxt, DataBinder binder, Workspace workspace,
      String docName ) throws ServiceException, DataException
  {
    ResultSet rset = workspace.createResultSet( "QdocInfo", binder );
    if( ( rset == null ) || rset.isEmpty() )
    {
      throw new ServiceException( LocaleUtils.encodeMessage( "csContentItemNoLongerExists", null, docName ) );
    }
    DataResultSet drset = new DataResultSet();
    drset.copy( rset );
    Properties props = drset.getCurrentRowProps();
    PropParameters params = new PropParameters( props );

    Service service = null;
    if( cxt instanceof Service )
    {
      service = (Service) cxt;
    }

    FileStoreProvider fileStore = null;
    // A Service supplies its own file store; any other context gets one initialized for it.
    if( service != null )
    {
      fileStore = service.m_fileStore;
    }
    else
    {
      fileStore = FileStoreProviderLoader.initFileStore( cxt );
    }
    // RenditionId selects the primary file of the revision found by QdocInfo.
    props.put( "RenditionId", "primaryFile" );
    IdcFileDescriptor source = fileStore.createDescriptor( params, null, cxt );

    String filePath = fileStore.getFilesystemPath( source, service );
    DynamicHtml dynHtml = null;
    try
    {
      dynHtml = DataLoader.loadDynamicPage( filePath, filePath, System.currentTimeMillis(), true, service );
    }
    catch( ServiceException e )
    {
      service.createServiceException( e, null );
    }

    try
    {
      DataTransformationUtils.mergeInDynamicData( workspace, binder, dynHtml );
      convertCategoryDispositionsInfo( binder );
    }
    catch( DataException e )
    {
      String msg = LocaleUtils.encodeMessage( "csFileServiceDynamicAppFileError", e.getMessage(), filePath );
      binder.putLocal( "StatusCode", "-1" );
      binder.putLocal( "StatusMessage", msg );
      Report.trace( null, LocaleResources.localizeMessage( msg, new ExecutionContextAdaptor() ), e );
    }
    catch( IOException e )
    {
      String msg = LocaleUtils.encodeMessage( "csRmaFailedParseCategoryDispositionsInfo", e.getMessage(), filePath );
      binder.putLocal( "StatusCode", "-1" );
      binder.putLocal( "StatusMessage", msg );
      Report.trace( null, LocaleResources.localizeMessage( msg, new ExecutionContextAdaptor() ), e );
    }
  }

	static
	{
		m_isListNoReadAccess = SharedObjects.getEnvValueAsBoolean("NorraNoListNoReadAccess", false);
	}

	/**
	 * Replaces every disposition of the category with the rows of CAT_DISPOSITIONS, so an empty
	 * set leaves the category with none. The delete has to run before the inserts, or old rows
	 * would stay alongside the new ones.
	 */
	public static void insertDispositionsFromResultSet(Workspace workspace, DataBinder binder)
		throws ServiceException, DataException
	{
		DataResultSet catInfo = (DataResultSet)binder.getResultSet("CAT_INFO");
		DataResultSet catDisp = (DataResultSet)binder.getResultSet("CAT_DISPOSITIONS");

		workspace.execute("DcatFoldersDispositions", binder);			// delete all existing category dispositions
		
		String categoryID = binder.getAllowMissing("dCategoryID");			
		ResultSet tempResultSet = CacheHandler.getCachedQuery(categoryID, m_catFoldersOptions, workspace, binder);
		binder.addResultSet("TempCategoryFoldersList", tempResultSet);
		NorraNoHandler.addCategoryFoldersListOptionsEx(binder);

		Properties props = null;
		PropParameters arg = null;
		catDisp.first();
		while(catDisp.isRowPresent())
		{
			props = catDisp.getCurrentRowProps();
			arg = new PropParameters(props);
			workspace.execute("Idisposition", arg);
			catDisp.next();
		}
		// Takes the current row of CAT_INFO without repositioning it.
		props = catInfo.getCurrentRowProps();
		arg = new PropParameters(props);
		workspace.execute("UcategoryDispositionType", arg);

		// These cached category queries are dropped so later reads see the new dispositions.
		rmaRemoveAllCachedQueriesEx(m_catMetaQuery);
		rmaRemoveAllCachedQueriesEx(m_catFoldersOptions);
		rmaRemoveAllCachedQueriesEx(m_catChildrenQuery);
		rmaRemoveAllCachedQueriesEx(m_catFoldersDispositions);
	}

	/**
	 * Param 0 names the binder key that holds the document name. IsInWorkflow is "1" only when
	 * dWorkflowState is non-empty.
	 */
	public void rmaCheckWorkflowStatus() throws DataException, ServiceException
	{
		String key = m_currentAction.getParamAt(0);
		String docName = m_binder.get(key);
		m_binder.putLocal("dDocName", docName);
		doesDocExist();
		String workflowState = m_binder.getAllowMissing("dWorkflowState");
		String isInWF = workflowState != null && workflowState.length() > 0 ? "1" : "0";
		m_binder.putLocal("IsInWorkflow", isInWF);
	}

	/**
	 * Each action param names a local to decode. If decoding fails, the local keeps its original
	 * value and only a trace is written.
	 */
	public void decodeLocalValues()
		throws ServiceException, DataException
	{
		int size = m_currentAction.getNumParams();
		if (size < 1)
		{
			throw new ServiceException("atleast one local value name is required");
		}

		for (int index = 0; index < size; index++)
		{
			String localName = m_currentAction.getParamAt(index);
			String local = m_binder.getLocal(localName);
			try
			{
				local = StringUtils.decodeHttpHeaderStyle(local);
				m_binder.putLocal(localName, local);

			}
			catch (Exception ignore)
			{
				Report.trace(null, "URL-decoding of " + localName + " failed.", null);
			}
		}
	}

	public void rmaGetObjectItemContents()
		throws DataException, ServiceException
	{
		boolean skipPaginate = StringUtils.convertToBool(m_binder.getLocal("skipPaginate"), false);
		if (skipPaginate)
		{
			return;
		}

		boolean skipContent = StringUtils.convertToBool(m_binder.getLocal("SkipRmaContent"), false);
		if (skipContent)
		{
			return;
		}

		String objectType = null;
		String rsetName = null;
		// With two or more params, param 0 is the object type and param 1 the result set name.
		// With one param, the type comes from the local dObjectType.
		if (m_currentAction.getNumParams() > 1)
		{
			// dObjectType is a param
			objectType = m_currentAction.getParamAt(0);
			rsetName = m_currentAction.getParamAt(1);
		}
		else
		{
			// dObjectType is a local value
			objectType = m_binder.getLocal("dObjectType");
			rsetName = m_currentAction.getParamAt(0);
		}

		// Default to first page
		int pageNumber = NumberUtils.parseInteger(m_binder.getAllowMissing("pageNumber"), 1);

		// Get Configured Result Count from TopicInfo
		TopicInfo topicInfo = UserProfileUtils.getTopicInfo(m_service, "pne_portal");
		// The page size comes from the user's pne_portal profile and defaults to 20.
		int resultCount = NumberUtils.parseInteger(topicInfo.m_data.getAllowMissing("lastResultCount"), 20);

		// Maintain a comma separated line of raw item counts
		String rawCount = m_binder.getAllowMissing("rawContentCount");
		if (rawCount == null)
		{
			rawCount = "0,";
		}

		m_binder.putLocal("RawCount", rawCount);

		boolean isFolder = objectType.equalsIgnoreCase("folder");
		boolean isCategory = objectType.equalsIgnoreCase("category");

		//If objectType is neither folder nor category no point in proceeding further.
		if (!isFolder && !isCategory)
		{
			m_binder.putLocal("rawContentCount", "0");
			m_binder.putLocal("contentPageNumber", "" + pageNumber);
			m_binder.putLocal("hasMoreContentRows", "false");
			m_binder.addResultSet(rsetName, new DataResultSet());
			return;
		}

		// The local Revisions row always comes first. External sources are merged in by tableName
		// only for users holding the external read right.
		String[] fields = {"tableName", "sourceDisplayName"};
		DataResultSet sourceList = new DataResultSet(fields);
		List list = sourceList.createEmptyRowAsList();
		int tableNameIndex = sourceList.getFieldInfoIndex("tableName");
		list.set(tableNameIndex, "Revisions");
		sourceList.addRowWithList(list);

		if (CustomSecurityRightsData.hasCustomRights(m_service.getUserData(), "ecm.erm.external.read"))
		{
			DataResultSet extSourceList = SharedObjects.getTable("ExternalSource");
			if (extSourceList != null)
			{
				sourceList.mergeFields(extSourceList);
				sourceList.merge("tableName", extSourceList, false);
			}
		}

		// gather info for each content source
		String[] sourceFields = {"sourceName","sourceDispName"};
		DataResultSet contentSources = new DataResultSet(sourceFields);

		// Falls back to dObjectID when the type-specific ID local is absent.
		String objectID = m_binder.getLocal(isFolder ? "dFolderID" : "dCategoryID");
		if (objectID == null)
		{
			objectID = m_binder.getLocal("dObjectID");
		}

		// Setup ResultSets for each external source and local content Source
		int resultSetCount = 0;
		boolean hasMoreRows = false;
		Vector<Boolean> hasMoreRowsMap = new Vector<Boolean>();
		String results = "";
		boolean isNotFirst = false;
		sourceList.first();
		while (sourceList.isRowPresent())
		{
			String tableName = sourceList.getStringValueByName("tableName");
			String sourceName = sourceList.getStringValueByName("sourceName");
			String sourceDispName = sourceList.getStringValueByName("sourceDisplayName");

			// Local content runs "QfolderDocMetaForBrowse" or "QcategoryDocMetaForBrowse". An
			// external source runs that name prefixed with its sourceName.
			String query = "Q" + (isFolder ? "folder" : "category") + "DocMetaForBrowse";
			if (!tableName.equals("Revisions"))
			{
				query = sourceName + query;
			}
			else
			{
				// Local content is labelled with IDC_Name for both name and display name.
				sourceName = SharedObjects.getEnvironmentValue("IDC_Name");
				sourceDispName = sourceName;
			}

			// Add source name to the query parameters
			Properties props = new Properties();
			props.put("sourceName", sourceName);
			props.put("sourceDispName", sourceDispName);
			if (isFolder)
			{
				props.put("dFolderID", objectID);
				// For folder 42 the pattern is "%, 42,%", which matches the ID inside a
				// comma-and-space separated list.
				props.put("folderIDPattern", "%, " + objectID + ",%");
			}
			else if (isCategory)
			{
				props.put("dCategoryID", objectID);
			}

			PropParameters params = new PropParameters(props);

			// Spaces, dots and hyphens become underscores, e.g. "my-src.1" gives "my_src_1_LIST".
			// The same name keys the cached rows and the "sc" start-row local.
			String setName = (sourceName + "_LIST").replaceAll(" ", "_");
			setName = setName.replaceAll("\\.", "_");
			setName = setName.replaceAll("\\-", "_");
			
			Report.trace("rma.browsepagination", "Executing query for " + setName, null);
			ResultSet rset = m_workspace.createResultSet(query, params);
			Report.trace("rma.browsepagination", "Query completed", null);
			if (rset != null && !rset.isEmpty())
			{
				// Fetch five pages' worth per batch, e.g. 20 rows per page gives 100 rows per
				// batch. This leaves room for rows that the read-access check removes.
				int resultSetNumRows = (resultCount * 5);
				int resultSetStartRow = 0;
				boolean orig_m_isListNoReadAccess = m_service.isConditionVarTrue("rmaListNoReadAccess");
					
				// For pages after the first, the start row comes from the comma-separated local
				// "sc<setName>", at entry pageNumber-1. For example, "0,100,230" on page 3 starts
				// at row 230. If the list is shorter than that, the query starts at row 0.
				if (pageNumber > 1)
				{
					String tmpStartCount = m_binder.getLocal("sc"+setName);
					if (tmpStartCount != null)
					{
						String[] tmpStartArray = tmpStartCount.split(",");
						if(tmpStartArray.length >= pageNumber)
							resultSetStartRow = Integer.parseInt(tmpStartArray[pageNumber -1]);
					}
				}

				Report.trace("rma.browsepagination", "Copying partial results from " + setName, null);
				DataResultSet tmpRset = new DataResultSet();
				// copy partial result sets
				boolean rsetHasMoreRows = CUCommonUtils.copyPartialResultSet(rset, tmpRset, resultSetStartRow, resultSetNumRows, true);

				int numOrigRows = tmpRset.getNumRows();

				// Use the service to remove the content that cannot be read
				m_service.setConditionVar("rmaListNoReadAccess", true);

					m_rmaSecurityHandler.rmaGetAccessPrivilegesOnChildEntriesEx(tmpRset, true, true, true);
				m_service.setConditionVar("rmaListNoReadAccess", orig_m_isListNoReadAccess);
					
				// A missing or non-numeric totalNoAccess counts as zero filtered rows.
				String numFilteredRowsStr = m_binder.getAllowMissing("totalNoAccess");
				int numFilteredRows = 0;
				try
				{
					numFilteredRows = Integer.parseInt(numFilteredRowsStr);	
				}
				catch (Exception e){};
					
				int numAvailableRows = numOrigRows - numFilteredRows;
					
				// keep fetching until enough readable rows are available for one page
				while ((numAvailableRows < resultCount) && rsetHasMoreRows)
				{
					// recall the query
						rset = m_workspace.createResultSet(query, params);
					resultSetStartRow += resultSetNumRows;
					// copy partial result sets
						rsetHasMoreRows = CUCommonUtils.copyPartialResultSet(rset, tmpRset, resultSetStartRow, resultSetNumRows, false);

						numOrigRows = tmpRset.getNumRows();

					// Use the service to remove the content that cannot be read
					m_service.setConditionVar("rmaListNoReadAccess", true);

						m_rmaSecurityHandler.rmaGetAccessPrivilegesOnChildEntriesEx(tmpRset, true, true, true);
					m_service.setConditionVar("rmaListNoReadAccess", orig_m_isListNoReadAccess);

					numFilteredRowsStr = m_binder.getAllowMissing("totalNoAccess");
					numFilteredRows = 0;
					try
					{
						numFilteredRows = Integer.parseInt(numFilteredRowsStr);	
					}
					catch (Exception e){};

					numAvailableRows = numOrigRows - numFilteredRows;
				}

				Report.trace("rma.browsepagination", "ResultSet copied", null);
				// Set once any source reports more rows.
				if (!hasMoreRows && rsetHasMoreRows)
				{
					hasMoreRows = true;
				}

				// Only sources with rows reach this point. hasMoreRowsMap, the ResultSets name
				// list and CONTENT_SOURCES therefore share the same order and length.
				hasMoreRowsMap.add(Boolean.valueOf(rsetHasMoreRows));

				if (isNotFirst)
				{
					results += ",";
				}
				results += setName;
				isNotFirst = true;

				++resultSetCount;
				Vector<String> sources = new Vector<String>();
				sources.add(sourceName);
				sources.add(sourceDispName);
				contentSources.addRow(sources);

				// Cached under the same name that is listed in ResultSets, so the pagination
				// filter can find each source's rows.
				m_service.setCachedObject(setName, tmpRset);
			}

			sourceList.next();
		}
		
		// Add additional info to the binder
		m_binder.putLocal("ResultSets", results);
		m_binder.putLocal("OriginalContentSets", results);
		m_service.setCachedObject("HasMoreRowsMap", hasMoreRowsMap);
		m_binder.putLocal("HasMoreRows", hasMoreRows ? "true" : "false");
		m_binder.putLocal("PageNumber", pageNumber+"");
		m_binder.putLocal("ResultCount", resultCount+"");

		boolean getNativeUrl = m_service.isConditionVarTrue("getObjectItemNativeUrl");
		// Check filter
		Report.trace("rma.browsepagination", "Calling pagination filter", null);
		// Only a return of 1 means the filter left its rows in the cached SearchResults. Any other
		// result produces an empty listing.
		if (PluginFilters.filter("rmaObjectContentChildrenPaginate", m_workspace, m_binder, m_service) == 1)
		{
			Report.trace("rma.browsepagination", "Returned from pagination filter", null);
			// Retrieve filtered items
			DataResultSet searchResults = (DataResultSet)m_service.getCachedObject("SearchResults");

			// Update URL for content items from local content server
			if (!getNativeUrl)
			{
				rmaGetObjectItemContentsUrl(searchResults);
			}

			// Add info back into binder
			String rawContentCount = m_binder.getLocal("RawCount").toString();
			String hasMoreRowsStr = m_binder.getLocal("HasMoreRows").toString();
			m_binder.putLocal("rawContentCount", rawContentCount);
			m_binder.putLocal("contentPageNumber", "" + pageNumber);
			m_binder.putLocal("hasMoreContentRows", hasMoreRowsStr);
			m_binder.addResultSet(rsetName, searchResults);
			m_binder.addResultSet("CONTENT_SOURCES", contentSources);

			boolean isJson = StringUtils.convertToBool(m_binder.getAllowMissing("IsJson"), false);
			if (isJson)
			{
				Properties props = new Properties();
				props.setProperty("Type", "content");
				props.setProperty("PageNum", ""+pageNumber);
				props.setProperty("ResultCount", ""+resultCount);
				Report.trace("rma.browsepagination", "Constructing navigation markup", null);
				constructNavigationListingMarkup(searchResults, props);
				Report.trace("rma.browsepagination", "Markup object completed", null);
			}
		}
		else // filter did not finish the request
		{
			m_binder.putLocal("rawContentCount", "0");
			m_binder.putLocal("contentPageNumber", "" + pageNumber);
			m_binder.putLocal("hasMoreContentRows", "false");
			m_binder.addResultSet(rsetName, new DataResultSet());
		}

		// Removes the working locals so they do not go back with the response.
		m_binder.removeLocal("StreamDataBinderFile");
		m_binder.removeLocal("PageNumber");
		m_binder.removeLocal("ResultCount");
		m_binder.removeLocal("RawCount");
		m_binder.removeLocal("ResultSets");
	}

	/**
	 * Adds a URL column and fills it only on rows whose DCONTENTSOURCE equals IDC_Name. Rows from
	 * other sources keep their existing URL value.
	 */
	public void rmaGetObjectItemContentsUrl(DataResultSet drset)
		throws ServiceException, DataException
	{
		DataBinder binder = new DataBinder();
		binder.addResultSet("SearchResults", drset);

		// Create new field info
		FieldInfo fi = new FieldInfo();
		fi.m_name = "URL";
		fi.m_type = 6;
		Vector v = new Vector();
		v.addElement(fi);

		// Add URL to ResultSet
		drset.mergeFieldsWithFlags(v, 0);
		// Re-reads the field info so fi.m_index points at the merged URL column.
		drset.getFieldInfo("URL", fi);

		FileStoreProvider fileStore = null;

		//initialize file store provider
		try
		{
			fileStore = FileStoreProviderLoader.initFileStore(m_service);
		}
		catch(ServiceException e)
		{
			// ServiceExceptions are rethrown as DataException with the original as cause, to match
			// this method's contract.
			DataException de = new DataException("");
			SystemUtils.setExceptionCause(de, e);
			throw de;
		}

		IdcDateFormat blDateFormat = drset.getDateFormat();
		IdcDateFormat dateObj = (IdcDateFormat)m_service.getLocaleResource(3);
		// The result set's own date format is exposed while the rows are processed. The finally
		// block restores the locale's client date format.
		m_service.setCachedObject("UserDateFormat", blDateFormat);
		try
		{
			drset.first();
			while (drset.isRowPresent())
			{
				String source = drset.getStringValueByName("DCONTENTSOURCE");
				if (source.equals(SharedObjects.getEnvironmentValue("IDC_Name")))
				{
					String url = null;
					try
					{
						HashMap args = new HashMap();
						FileStoreProvider provider = fileStore;
						args.put("isLocationOnly", "1");
						binder.putLocal("RenditionId", "webViewableFile");
						IdcFileDescriptor d= fileStore.createDescriptor(binder, args, m_service);
						provider = fileStore;
						args.put("useAbsolute", "0");
						url = fileStore.getClientURL(d, null, args, m_service);
					}
					catch(ServiceException e)
					{
						DataException de = new DataException("");
						SystemUtils.setExceptionCause(de, e);
						throw de;
					}
					if (url == null)
					{
						// Fallback path is the web directory plus the lower-cased dDocName and any
						// web extension, e.g. "abc123.pdf".
						url = LegacyDocumentPathBuilder.computeWebUrlDir(binder, false);
						String fileName = binder.get("dDocName").toLowerCase();
						String webExt = binder.get("dWebExtension");
						if (webExt != null && webExt.length() != 0)
						{
							fileName += ("." + webExt);
						}
						url += fileName;
					}
					drset.setCurrentValue(fi.m_index, url);
				}
				drset.next();
			}
		}
		finally
		{
			m_service.setClientDateFormat(dateObj);
		}
	}
	
	/**
	 * "storage" listings are built only when the physical content add-on is installed.
	 */
	private void constructNavigationListingMarkup(DataResultSet drset, Properties props)
		throws DataException, ServiceException
	{	
		boolean skipListing = StringUtils.convertToBool(m_binder.getAllowMissing("skipRmaNavigationListing"), false);
		if (skipListing)
		{
			return;
		}

		String type = props.getProperty("Type");
		if (type.equals("storage"))
		{
			// Check if PCM is installed
			if (!SharedObjects.getEnvValueAsBoolean("IsPhysicalContentManagerInstalled", false))
			{
				return;
			}
			constructPcmNavigationListingMarkup(drset, props);
			return;
		}

		int pageNum = Integer.parseInt(props.getProperty("PageNum"));
		int resultCount = Integer.parseInt(props.getProperty("ResultCount"));

		int previousMenus = 3;
		// The default start is (pageNum-1)*(resultCount*2)+3, e.g. page 2 of 20 gives 43. Content
		// listings then add resultCount, giving 63.
		int menuCounter = NumberUtils.parseInteger(m_binder.getAllowMissing("navMenuCounter"), ((pageNum - 1) * (resultCount * 2) + previousMenus));

		Vector markupVector = new Vector();
		Vector scriptVector = new Vector();

		int maxMarkupLength = 0;
		int rowNum = NumberUtils.parseInteger(m_binder.getAllowMissing("rowNum"), 0);

		String mainType = "object";
		if (type.equals("content"))
		{
			mainType = "content";
			menuCounter += resultCount;
		}

		try
		{
			// save off previous resultsets and localdata
			Map<String, ResultSet> rsets = new HashMap<String, ResultSet>(m_binder.getResultSets());
			Properties oldProps = m_binder.getLocalData();
			Properties tmpProps = new Properties(oldProps);
			m_binder.setLocalData(tmpProps);

			PageMerger pm = m_service.getPageMerger();

			// common includes required for generating each type of navigation listing
			pm.evaluateResourceInclude("rma_determine_user_roles");
			String script = "<$menuCounter = " + menuCounter + "$>" +
			                "<$UseRowHighlighting=1$>";
			m_binder.putLocal("rmaObject", String.valueOf(m_binder.getLocal("rmaObject")));
			m_binder.putLocal("rmaAction", String.valueOf(m_binder.getLocal("rmaAction")));
			pm.evaluateScript(script);
			pm.evaluateResourceInclude("define_layout_image_files");
			pm.evaluateResourceInclude("rma_explore_images");
			pm.evaluateResourceInclude("rma_display_multi_table_navigation_common_vars");

			if (mainType.equals("content"))
			{
				pm.evaluateScript("<$tableCounter=0$>");
				pm.evaluateScript("<$popupImageCounter=0$>");
				
				pm.evaluateResourceInclude("load_document_profile");
				pm.evaluateResourceInclude("rma_content_listing_table_header");
				pm.evaluateResourceInclude("rma_custom_prepare_content_listing_table");
				pm.evaluateResourceInclude("rma_content_listing_row_def");
				pm.evaluateScript("<$numRows=" + drset.getNumRows() + "$>");
			}
			else
			{
				pm.evaluateResourceInclude("rma_object_listing_table_header");
				pm.evaluateResourceInclude("rma_custom_prepare_object_listing_table");
				pm.evaluateResourceInclude("rma_object_listing_row_def");
				pm.evaluateScript("<$numObj=" + drset.getNumRows() + "$>");
			}

			script = "<$ObjectType=\"" + type + "\"$>" +
					 "<$upperObjectType=\"" + type.toUpperCase() + "\"$>" +
					 "<$fromCollectionType =\"" + type + "\"$>";
			pm.evaluateScript(script);
			pm.evaluateResourceInclude("rma_listing_rename_children");

			// build each item of the listing individually
			drset.first();
			while (drset.isRowPresent())
			{
				pm.evaluateScript("<$rowCounter=" + rowNum + "$>");
				m_binder.mergeResultSetRowIntoLocalData(drset);

				if (mainType.equals("content"))
				{
					pm.evaluateResourceInclude("rma_content_cpd_field_set");
				}
				else
				{
					pm.evaluateResourceInclude("rma_object_listing_variable_setup");
				}
				
				pm.evaluateResourceInclude("rma_collection_reference");
				String listingMarkup = pm.evaluateResourceInclude("rma_" + mainType + "_list_item");
				String[] components = parseOutHtmlAndJavascript(listingMarkup);

				// Tracks the longest piece, whether markup or script. Index 0 goes to markup,
				// index 1 to script.
				if (components[0].length() > maxMarkupLength)
				{
					maxMarkupLength = components[0].length();
				}
				if (components[1].length() > maxMarkupLength)
				{
					maxMarkupLength = components[1].length();
				}

				markupVector.add(components[0]);
				scriptVector.add(components[1]);
				rowNum++;
				if (mainType.equals("content"))
				{
					pm.evaluateScript("<$popupImageCounter = popupImageCounter + 1$>");
				}
				drset.next();
			}

			// finalize the listing
			pm.evaluateResourceInclude("rma_listing_rename_list");
			// Menu numbers cleared after the listing span resultCount*2 from menuCounter.
			pm.evaluateScript("<$clearMenuCounter = menuCounter + (" + resultCount * 2 + ")$>");
			String preDisplayScript = pm.evaluateResourceInclude("rma_navigation_clear_popup_menu_script");

			// cleanup
			m_binder.clearResultSets();
			m_binder.setLocalData(oldProps);
			m_binder.putLocal("rowNum", ""+rowNum);
			m_binder.putLocal("preDisplayScript", preDisplayScript);
			for (String name : rsets.keySet())
			{
				m_binder.addResultSet(name, rsets.get(name));
			}

			finalizeNavigationListingMarkup(markupVector, scriptVector, maxMarkupLength, type, m_binder);
			// navMenuCounter and rowNum are stored so the next call continues the numbering.
			m_binder.putLocal("navMenuCounter", "" + (menuCounter + drset.getNumRows()));
		}
		catch (IOException e)
		{
			SystemUtils.traceDumpException("idocscript", null, e);
		}
	}

	/**
	 * This method constructs the markup necessary for displaying portal
	 * navigation results and pagination.<br>
	 * <br>
	 * Counter values are read from LocalData (navMenuCounter and rowNum) and
	 * written back there afterwards. Each row is rendered through the
	 * "pcm_&lt;object|content&gt;_list_item" include resource.
	 * 
	 * @param drset
	 *            the DataResultSet containing the data
	 * @param props
	 *            the listing Type, PageNum and ResultCount
	 * @throws DataException
	 * @throws ServiceException
	 */
	private void constructPcmNavigationListingMarkup(DataResultSet drset, Properties props) throws DataException, ServiceException {
		String type = props.getProperty("Type");
		// Type, PageNum and ResultCount must all be present; a missing or non-numeric value throws
		// NumberFormatException.
		int pageNum = Integer.parseInt(props.getProperty("PageNum"));
		int resultCount = Integer.parseInt(props.getProperty("ResultCount"));
		
		// number of menus that precede the listing menus
		int previousMenus = 3;
		
		// plan for the static menu ...
		int menuCounter = NumberUtils.parseInteger(m_binder.getAllowMissing("navMenuCounter"), (((pageNum-1)*(resultCount*2))+previousMenus));
		Vector markupVector = new Vector();
		Vector scriptVector = new Vector();
		int maxMarkupLength = 0;
		int rowNum = NumberUtils.parseInteger(m_binder.getAllowMissing("rowNum"), 0);
		String mainType = "object";
		
		if (type.equals("content")) {
			mainType = "content";
			// Content menus are numbered after the object menus for the same page.
			menuCounter = menuCounter + resultCount;
		}

		// Get everything prepared for the main loop ...
		try {
			// save the current result sets and local data
			Map<String,ResultSet> rsets = new HashMap<String,ResultSet>(m_binder.getResultSets());
			Properties oldProps = m_binder.getLocalData();
			// Row data and script variables go into a Properties that falls back to the original
			// local data. Nothing set during rendering leaks into the caller's local data except
			// the values written back after the restore.
			Properties tmpProps = new Properties(oldProps);
			m_binder.setLocalData(tmpProps);

			PageMerger pm = m_service.getPageMerger();

			// set up script variables
			pm.evaluateResourceInclude("rma_determine_user_roles");

			// These are read after the role include and then put back after the script runs, so
			// later includes see these values. String.valueOf turns a missing value into "null".
			String rmaObject = String.valueOf(m_binder.getLocal("rmaObject"));
			String rmaAction = String.valueOf(m_binder.getLocal("rmaAction"));
			String script = "<$menuCounter = " + menuCounter + "$><$UseRowHighlighting=1$>";
			pm.evaluateScript(script);
			m_binder.putLocal("rmaObject", rmaObject);
			m_binder.putLocal("rmaAction", rmaAction);

			pm.evaluateResourceInclude("define_layout_image_files");
			pm.evaluateResourceInclude("rma_explore_images");
			pm.evaluateResourceInclude("pcm_display_multi_table_navigation_common_vars");
			if (mainType.equals("content")) {
				pm.evaluateScript("<$tableCounter=0$>");
				pm.evaluateScript("<$popupImageCounter=0$>");

				pm.evaluateResourceInclude("load_document_profile");
				pm.evaluateResourceInclude("rma_content_listing_table_header");
				pm.evaluateResourceInclude("rma_custom_prepare_content_listing_table");
				pm.evaluateResourceInclude("rma_content_listing_row_def");

				pm.evaluateScript("<$numRows="+drset.getNumRows()+"$>");
			} else {
				pm.evaluateResourceInclude("pcm_object_listing_table_header");
				pm.evaluateResourceInclude("pcm_custom_prepare_object_listing_table");
				pm.evaluateResourceInclude("pcm_object_listing_row_def");

				pm.evaluateScript("<$numObj="+drset.getNumRows()+"$>");
			}

			script = "<$ObjectType=\"" + type + "\"$>" + "<$upperObjectType=\"" + type.toUpperCase() + "\"$>" + "<$fromCollectionType =\"" + type + "\"$>";
			pm.evaluateScript(script);

			pm.evaluateResourceInclude("pcm_listing_rename_children");

			// loop through the result set
			for (drset.first(); drset.isRowPresent(); drset.next()) {
				pm.evaluateScript("<$rowCounter="+rowNum+"$>");

				m_binder.mergeResultSetRowIntoLocalData(drset);
				if (mainType.equals("content")) {
					pm.evaluateResourceInclude("rma_content_cpd_field_set");
				} else {
		    		pm.evaluateResourceInclude("pcm_object_listing_variable_setup");
		    	}
				pm.evaluateResourceInclude("pcm_collection_reference");
				
				String listingMarkup = pm.evaluateResourceInclude("pcm_" + mainType + "_list_item");
		
				// HTML and script are measured separately. maxMarkupLength ends as the longest
				// single piece across all rows.
				String[] components = parseOutHtmlAndJavascript(listingMarkup);
				if (components[0].length() > maxMarkupLength) {
					maxMarkupLength = components[0].length();
				}
				if (components[1].length() > maxMarkupLength) {
					maxMarkupLength = components[1].length();
				}
				markupVector.add(components[0]);
				scriptVector.add(components[1]);
		
				rowNum += 1;
				if (mainType.equals("content")) {
					pm.evaluateScript("<$popupImageCounter = popupImageCounter + 1$>");
				}
			}
			pm.evaluateResourceInclude("pcm_listing_rename_list");

            pm.evaluateScript("<$clearMenuCounter = menuCounter + (" + (resultCount*2) + ")$>");
            String preDisplayScript = pm.evaluateResourceInclude("rma_navigation_clear_popup_menu_script");

            // clear result sets as they are not needed any more
			m_binder.clearResultSets();
			// The original local data must be restored before the following putLocal calls, or
			// rowNum and preDisplayScript would land in the discarded temporary properties.
			m_binder.setLocalData(oldProps);

			// restore the saved result sets to the binder
			m_binder.putLocal("rowNum", "" + rowNum);
			m_binder.putLocal("preDisplayScript", preDisplayScript);
            for (String name : rsets.keySet()) {
            	m_binder.addResultSet(name, rsets.get(name));
            }

			// Called after the restore, so the listing result sets stay in the binder.
			finalizeNavigationListingMarkup(markupVector, scriptVector, maxMarkupLength, type, m_binder);

			// This counter seeds the next call in the same request. When a page shows objects and
			// content, content menus continue from here.
			m_binder.putLocal("navMenuCounter", "" + (menuCounter + drset.getNumRows()));
		} catch (IOException e) {
			SystemUtils.traceDumpException("idocscript", null ,e);
		}
	}

	/**
	 * Finalizes the navigation listing DataResultSets for the binder.
	 * 
	 * @param markupV	the markup to finalize
	 * @param scriptV	the script to finalize
	 * @param maxMarkupLength	the greatest length of any markup or script
	 * @param type	the navigation/listing type
	 * @param binder	the DataBinder that will have the results added to it
	 */
	public static void finalizeNavigationListingMarkup(Vector markupV, Vector scriptV, int maxMarkupLength, String type, DataBinder binder) {
		int maxLength = 4096;
		int numResults = markupV.size();

		// Every result gets the same number of rows, sized by the longest markup or script of any
		// result. For example, a maxMarkupLength of 5000 gives ceil(5000 / 4096) = 2 rows per
		// result. A maxMarkupLength of 0 gives no rows at all.
		int numRows = (int) Math.ceil(((double) maxMarkupLength) / maxLength);
		String markup;
		String script;
		String tempMarkup;
		String tempScript;
		DataResultSet listingHTML;
		DataResultSet listingScript;
		Vector v;

		// generate the DRS blocks
		for (int i = 0; i < numResults; i++) {
			markup = (String) markupV.elementAt(i);
			script = (String) scriptV.elementAt(i);
			
			listingHTML = new DataResultSet(new String[]{"row"});
			listingScript = new DataResultSet(new String[]{"row"});

			int start = 0;
			// Chunks are cut with substring(start, end) where end is maxLength - 1, so each full
			// chunk holds 4095 characters. The remainder keeps everything from index end onward.
			int end = maxLength - 1;
			boolean isScriptDone = false;
			boolean isMarkupDone = false;
			
			for (int j = 0; j < numRows; j++) {
				// Rows after a string runs out are padded with these placeholders, so the HTML and
				// script sets of one result always have equal row counts.
				tempMarkup = "<!--EMPTY-->";
				tempScript = "var placeHolder = 0;";
				
				if (!isMarkupDone) {
					if (markup.length() > maxLength) {
						tempMarkup = markup.substring(start, end);
						markup = markup.substring(end);
					} else {
						isMarkupDone = true;
						// An empty string keeps the placeholder rather than adding an empty row.
						if (markup.length() != 0) {
							tempMarkup = markup;
						}
					}
				}
				
				if (!isScriptDone) {
					if (script.length() > maxLength) {
						tempScript = script.substring(start, end);
						script = script.substring(end);
					} else {
						isScriptDone = true;
						if (script.length() != 0) {
							tempScript = script;
						}
					}
				}
				
				v = new Vector();
				v.add(tempMarkup);
				listingHTML.addRow(v);

				v = new Vector();
				v.add(tempScript);
				listingScript.addRow(v);
			}
			// Result sets are named by type and result index, for example "objectListingHTML_0".
			// NumListingResults_<type> tells readers how many indexes exist.
			binder.addResultSet(type + "ListingHTML_" + i, listingHTML);
			binder.addResultSet(type + "ListingScript_" + i, listingScript);
		}

		binder.putLocal("NumListingResults_" + type, "" + numResults);
	}

	/**
	 * This method parses out the html and javascript.
	 * @param source the source string containing the html and javascript
	 * @return a String array: index 0 contains the html, index 1 contains the script
	 */
	public static String[] parseOutHtmlAndJavascript(String source) {
		String[] ret = new String[2];
		String html = "";
		String js = "";
		int start = 0;

		while (true) {
			// Text outside complete script blocks goes to the HTML part, and text inside them goes
			// to the script part. Attributes inside the opening tag are dropped.
			int begin1 = source.indexOf("<script", start);
			if (begin1 == -1)
				break;
			int begin2 = source.indexOf(">", begin1);
			if (begin2 == -1)
				break;
			int end = source.indexOf("</script>", begin2);
			if (end == -1)
				break;
			html = html + source.substring(start, begin1);
			js = js + source.substring(begin2 + 1, end);

			start = end + "</script>".length();
		}

		// Text after the last complete block is appended. A source with no script blocks thus goes
		// mostly to html, and an empty source yields two empty strings.
		if (start < source.length() - 1) {
			html = html + source.substring(start);
		}
		ret[0] = html;
		ret[1] = js;
		return ret;
	}

    /**
     * <p>This method handles the submitting of the multiple actions form.  It looks for
     * any content or objects (or both) that are selected and then triggers
     * the appropriate folder/record trigger.</p>
     * 
     * @throws DataException
     * @throws ServiceException
     */
    public void rmaMultipleActionFormSubmit()
    throws DataException, ServiceException {
        // determine whether content and/or objects are selected
        boolean isContentSelected = StringUtils.convertToBool(m_binder.getAllowMissing("isContentSelected"), false); 
        boolean isObjectsSelected = StringUtils.convertToBool(m_binder.getAllowMissing("isObjectsSelected"), false);
        
        // the first action parameter tells whether this is an undo
        boolean isUndo = false;
        // Any first parameter other than "undo" means a mark action.
        if( (m_currentAction.getNumParams() > 0) && (m_currentAction.getParamAt(0).equals("undo")) ) {
            isUndo = true;
        }
        
        String dateField = m_binder.getLocal("dateFieldCommon");

        // if folders/objects are selected, process them
        if(isObjectsSelected) {
            m_binder.putLocal("dateField", "d" + dateField);
            if(isUndo) {
                rmaUndoFolderTriggerMultiple();
            } else {
                rmaMarkFolderTriggerMultiple();
            }
        }

        // if contents are selected, process them
        if(isContentSelected) {
            // When content is selected, triggerService and triggerQuery must be present in local
            // data. Their folder names are rewritten to record names before the record triggers
            // run.
            String triggerService = m_binder.getLocal("triggerService");
            String triggerQuery = m_binder.getLocal("triggerQuery");
            triggerService = triggerService.replace("_FOLDER_", "_RECORD_");
            triggerQuery = triggerQuery.replace("Qfolder", "Qrecord");
            m_binder.putLocal("triggerService", triggerService);
            m_binder.putLocal("triggerQuery", triggerQuery);
            // The date field name gets the prefix "d" for folders and "x" for records.
            m_binder.putLocal("dateField", "x" + dateField);

            if(isUndo) {
                rmaUndoRecordTriggerMultiple();
            } else {
                rmaMarkRecordTriggerMultiple();
            }
        }
    }    
	
	/**
	 * This method paginates the passed resultset and then stores a reference to
	 * it in the local data
	 * 
	 * @throws DataException
	 * @throws ServiceException
	 */
	public void rmaGetPendingContentAndPaginate() throws DataException, ServiceException {

		boolean skipPaginate = StringUtils.convertToBool(m_binder.getLocal("skipPaginate"), false);
		if (skipPaginate) {
			return;
		}
		
		boolean addToCachedFirst = m_service.isConditionVarTrue("rmaAddToCachedAndPaginate");

		// get the result set
		String[] nameParts1 = null;
		if (m_currentAction.getNumParams() == 1) {
			// The single parameter has the form "<resultSet>.<type>". The type part is only read
			// when IsJson is 1. With any other number of parameters, this method does nothing.
			nameParts1 = m_currentAction.getParamAt(0).split("\\.");
		}

		if (nameParts1 != null) {
			// check if push rs into CachedObjects
			if (addToCachedFirst) {
				m_service.setCachedObject(nameParts1[0], m_binder.getResultSet(nameParts1[0]));
			}

			int pageNumber; 
			String contentPageNumber = m_binder.getAllowMissing("contentPageNumber");
			// contentPageNumber takes precedence over pageNumber, and both default to 1.
			if(contentPageNumber == null || contentPageNumber.length() == 0) {
			    pageNumber = NumberUtils.parseInteger(m_binder.getAllowMissing("pageNumber"), 1);
			} else {
			    pageNumber = NumberUtils.parseInteger(contentPageNumber, 1);
			}

			TopicInfo topicInfo = UserProfileUtils.getTopicInfo(m_service,"pne_portal");
			// Page size comes from the user's pne_portal topic and defaults to 20.
			int resultCount = NumberUtils.parseInteger(topicInfo.m_data.getAllowMissing("lastResultCount"), 20);
			String rawCount = m_binder.getAllowMissing("rawContentCount");
			if (rawCount == null) {
				rawCount = "0,";
			}

			Vector resultSets = new Vector();
			resultSets.add(nameParts1[0]);
			// These cached objects must be set before the filter runs. The filter is expected to
			// leave RawCount and HasMoreRows in the cache, because toString is called on both.
			m_service.setCachedObject("ResultSets", resultSets);

			// set pagenumber, result count and raw count to be accessed by paginate
			m_service.setCachedObject("PageNumber", pageNumber);
			m_service.setCachedObject("ResultCount", resultCount);
			m_service.setCachedObject("RawCount", rawCount);
			
			boolean getNativeUrl = m_service.isConditionVarTrue("getObjectItemNativeUrl");
			
			if (PluginFilters.filter("rmaObjectChildrenPaginate", m_workspace, m_binder, m_service) == 1) {
				DataResultSet searchResults = (DataResultSet) m_service.getCachedObject(nameParts1[0]);
				// When the filter leaves no cached result set, an empty one is used so the binder
				// always receives a set.
				if (searchResults == null) {
					searchResults = new DataResultSet();
				}
				if ((!getNativeUrl) && searchResults != null) {
					rmaGetObjectItemContentsUrl(searchResults);
				}

				// get local vars associated with paginate and add searchResults
				String rawContentCount = m_service.getCachedObject("RawCount").toString();
				String hasMoreRows = m_service.getCachedObject("HasMoreRows").toString();
				m_binder.putLocal("rawContentCount", rawContentCount);
				m_binder.putLocal("contentPageNumber", ""+pageNumber);
				m_binder.putLocal("hasMoreContentRows", hasMoreRows);

				m_binder.addResultSet(nameParts1[0], searchResults);

				String isJson = m_binder.getAllowMissing("IsJson");
				if(isJson != null && isJson.equals("1")) {
					Properties props = new Properties();
					props.setProperty("Type", nameParts1[1]);
					props.setProperty("PageNum", "" + pageNumber);
					props.setProperty("ResultCount", "" + resultCount);
					constructNavigationListingMarkup(searchResults, props);
				}
			} else {
				// When the filter does not return 1, an empty page with zero counts is published.
				m_binder.putLocal("rawContentCount", "0");
				m_binder.putLocal("contentPageNumber", ""+pageNumber);
				m_binder.putLocal("hasMoreContentRows", "false");
				m_binder.addResultSet(nameParts1[0], new DataResultSet());
			}
		}
	}

	/**
	 * Copies each cached result set named in the action parameters to a *_NAV
	 * result set to hold navigation children.
	 * 
	 * @throws DataException
	 * @throws ServiceException
	 */
	public void rmaCopyChildrenResultSetForNav() throws DataException, ServiceException {
		String strResultSetName = null;
		ResultSet origRS = null;

		for (int i=0; i<m_currentAction.getNumParams(); i++) {
			strResultSetName = m_currentAction.getParamAt(i);
			// Each parameter names a cached result set. It is copied so that the cached original
			// is left untouched.
			origRS = (ResultSet)m_service.getCachedObject(strResultSetName);
			DataResultSet newNavRS = new DataResultSet();
			newNavRS.copy(origRS);
			if (strResultSetName.equals("CATEGORY_CHILDREN"))
			{
				// For category children, rows whose dCategoryID is "System" are removed from the
				// navigation copy.
				newNavRS = CUCommonUtils.removeNavigationObjectFromResultSet(newNavRS, "dCategoryID", "System");
			}

			m_binder.addResultSet(strResultSetName + "_NAV", newNavRS);
		}
	}
	
	/**
	 * This method paginates the passed resultsets and then stores references to
	 * them in the local data
	 * 
	 * @throws DataException
	 * @throws ServiceException
	 */
	public void rmaGetObjectChildrenAndPaginate() throws DataException, ServiceException {

		boolean skipPaginate = StringUtils.convertToBool(m_binder.getLocal("skipPaginate"), false);
		if (skipPaginate) {
			return;
		}
		
		boolean addToCachedFirst = m_service.isConditionVarTrue("rmaAddToCachedAndPaginate");

		// get all the result sets
		String[] nameParts1 = null;
		String[] nameParts2 = null;
		String[] nameParts3 = null;
		// This flag is read from the RmaLimitTreeNodeLength environment value.
		boolean isTreeNavEnabled = SharedObjects.getEnvValueAsBoolean("RmaLimitTreeNodeLength", false); 
		boolean isPopup;
		isPopup = StringUtils.convertToBool(m_binder.getAllowMissing("popUpBrowseRma"), false);
	    if(!isPopup) {
	      // Any non-empty isRmaPopup also counts as a popup.
	      if ( m_binder.getAllowMissing("isRmaPopup") != null && m_binder.getAllowMissing("isRmaPopup").length() > 0) {
	        isPopup = true;
	      }
	    }

		// One to three parameters are accepted, each of the form "<resultSet>.<type>". With more
		// parameters, nothing is processed. The branches are mutually exclusive, since the
		// parameter count matches only one of them.
		if (m_currentAction.getNumParams() == 1) {
			nameParts1 = m_currentAction.getParamAt(0).split("\\.");
		} if (m_currentAction.getNumParams() == 2) {
			nameParts1 = m_currentAction.getParamAt(0).split("\\.");
			nameParts2 = m_currentAction.getParamAt(1).split("\\.");
		} else if (m_currentAction.getNumParams() == 3) {
			nameParts1 = m_currentAction.getParamAt(0).split("\\.");
			nameParts2 = m_currentAction.getParamAt(1).split("\\.");
			nameParts3 = m_currentAction.getParamAt(2).split("\\.");
		}

		if (nameParts1 != null) {
			// check if push rs into CachedObjects
			if (addToCachedFirst) {
				m_service.setCachedObject(nameParts1[0], m_binder.getResultSet(nameParts1[0]));
			}

			int pageNumber; 
			String objectPageNumber = m_binder.getAllowMissing("objectPageNumber");
			if(objectPageNumber == null || objectPageNumber.length() == 0) {
			    pageNumber = NumberUtils.parseInteger(m_binder.getAllowMissing("pageNumber"), 1);
			} else {
			    pageNumber = NumberUtils.parseInteger(objectPageNumber, 1);
			}

			TopicInfo topicInfo = UserProfileUtils.getTopicInfo(m_service,"pne_portal");
			int resultCount = NumberUtils.parseInteger(topicInfo.m_data.getAllowMissing("lastResultCount"), 20);
			String rawCount = m_binder.getAllowMissing("rawObjectCount");
			if (rawCount == null) {
				rawCount = "0,";
			}
			Vector resultSets = new Vector();
			resultSets.add(nameParts1[0]);
			if (nameParts2 != null) {
				resultSets.add(nameParts2[0]);
			}
			if (nameParts3 != null) {
				resultSets.add(nameParts3[0]);
			}
			m_service.setCachedObject("ResultSets", resultSets);

			// set pagenumber, result count and raw count to be accessed by paginate
			m_service.setCachedObject("PageNumber", pageNumber);
			m_service.setCachedObject("ResultCount", resultCount);
			m_service.setCachedObject("RawCount", rawCount);

			// In a popup without the tree limit, the pagination filter is skipped, and the cached
			// result sets are placed in the binder as they are.
			if (isPopup && !isTreeNavEnabled) {
				DataResultSet drset1 = new DataResultSet();
				DataResultSet drset2 = new DataResultSet();
				DataResultSet drset3 = new DataResultSet();
								
				drset1 = (DataResultSet)m_service.getCachedObject(nameParts1[0]);
				m_binder.addResultSet(nameParts1[0], drset1);
				
				if (nameParts2 != null) {
	            	if (addToCachedFirst) {
	            		m_service.setCachedObject(nameParts2[0], m_binder.getResultSet(nameParts2[0]));
	            	}
					drset2 = (DataResultSet)m_service.getCachedObject(nameParts2[0]);
					m_binder.addResultSet(nameParts2[0], drset2);
				}
				if (nameParts3 != null) {
	            	if (addToCachedFirst) {
	            		m_service.setCachedObject(nameParts3[0], m_binder.getResultSet(nameParts3[0]));

					}
	            	drset3 = (DataResultSet)m_service.getCachedObject(nameParts3[0]);
					m_binder.addResultSet(nameParts3[0], drset3);

				}
			} else if (PluginFilters.filter("rmaObjectChildrenPaginate", m_workspace, m_binder, m_service) == 1) {
				DataResultSet drset1 = new DataResultSet();
				DataResultSet drset2 = new DataResultSet();
				DataResultSet drset3 = new DataResultSet();
				
				// get local vars associated with paginate and add searchResults
				String rawObjectCount = m_service.getCachedObject("RawCount").toString();
				String hasMoreRows = m_service.getCachedObject("HasMoreRows").toString();
				m_binder.putLocal("rawObjectCount", rawObjectCount);
				m_binder.putLocal("objectPageNumber", ""+pageNumber);
				m_binder.putLocal("hasMoreObjectRows", hasMoreRows);
				// Unlike the content variant, the page size is also published to local data here.
				m_binder.putLocal("resultCount", ""+resultCount);

				
				drset1 = (DataResultSet)m_service.getCachedObject(nameParts1[0]);
				if (drset1 == null) {
					drset1 = new DataResultSet();
				}
				m_binder.addResultSet(nameParts1[0], drset1);
				
				if (nameParts2 != null) {
					drset2 = (DataResultSet)m_service.getCachedObject(nameParts2[0]);
					if (drset2 == null) {
						drset2 = new DataResultSet();
					}
					m_binder.addResultSet(nameParts2[0], drset2);
				}

				if (nameParts3 != null) {
	            	drset3 = (DataResultSet)m_service.getCachedObject(nameParts3[0]);
					if (drset3 == null) {
						drset3 = new DataResultSet();
					}
					m_binder.addResultSet(nameParts3[0], drset3);
				}

				String isJson = m_binder.getAllowMissing("IsJson");
				if(isJson != null && isJson.equals("1")) {
					Properties props = new Properties();
					props.setProperty("PageNum", "" + pageNumber);
					props.setProperty("ResultCount", "" + resultCount);

					// Markup is built in parameter order. Each call advances navMenuCounter, so
					// the listings get consecutive menu numbers.
					if((nameParts2 != null) & (nameParts3 != null)) {
						// all 3 results sets processed
						props.setProperty("Type", nameParts1[1]);
						constructNavigationListingMarkup(drset1, props);
						props.setProperty("Type", nameParts2[1]);
						constructNavigationListingMarkup(drset2, props);
						props.setProperty("Type", nameParts3[1]);
						constructNavigationListingMarkup(drset3, props);
					} else if(nameParts2 != null) {
						// only 2 result sets to be processed
						props.setProperty("Type", nameParts1[1]);
						constructNavigationListingMarkup(drset1, props);
						props.setProperty("Type", nameParts2[1]);
						constructNavigationListingMarkup(drset2, props);					
					} else {
						// only 1 result set to be processed
						props.setProperty("Type", nameParts1[1]);
						constructNavigationListingMarkup(drset1, props);	
					}
				}
			} else {
				m_binder.putLocal("rawObjectCount", "0");
				m_binder.putLocal("objectPageNumber", ""+pageNumber);
				m_binder.putLocal("hasMoreObjectRows", "false");
				m_binder.addResultSet(nameParts1[0], new DataResultSet());
			}
		}
	}
	
	/**
	 * This methods processes pagination
	 * that is done only on the contents (not including children).
	 * In doing so, it will replace the passed resultset with one containing just the
	 * page's worth of information 
	 * 
	 * @throws ServiceException
	 * @throws DataException
	 */
	public void rmaDetermineNavigationResults() 
		throws ServiceException, DataException
	{
		boolean isOnlyResult = true;
		DataBinder binder = m_binder;
		// The first parameter names a result set already in the binder. That set is replaced by a
		// new set for the current page.
		String resultSetForNav = m_currentAction.getParamAt(0);
		DataResultSet cookedResults = new DataResultSet();
		DataResultSet fullResults = (DataResultSet) m_binder.getResultSet(resultSetForNav);
		int rowCountLocal = 0;
        TopicInfo topicInfo = UserProfileUtils.getTopicInfo(m_service,"pne_portal");
        rowCountLocal = NumberUtils.parseInteger(topicInfo.m_data.getAllowMissing("lastResultCount"), 20);
		// The page size from the pne_portal topic, default 20, is put into local data before
		// setMultiPageValues is called.
		m_binder.putLocal("ResultCount", rowCountLocal + "");
		m_rmaCommonHandler.setMultiPageValues(cookedResults, fullResults, fullResults.getNumRows(), false, null);
		m_binder.addResultSet(resultSetForNav, cookedResults);
	}

    /**
     * This method simply calls NorraNoFilters.isContentItemFrozen.
     * It is simply a wrapper for that method.
     *
     * @return whether the content item is frozen
     * @throws ServiceException
     * @throws DataException
     */
    public boolean isContentItemFrozen()
    throws ServiceException, DataException {
        // A new filters instance is created on every call.
        NorraNoFilters rmFilter = new NorraNoFilters();
        return rmFilter.isContentItemFrozen(m_binder, m_service, m_workspace);
    }

	public void rmaDownloadFolioWorkspace() throws ServiceException, DataException, IOException
	{
		DataBinder folioBinder = (DataBinder) m_service.getCachedObject("FolioObject"); //$NON-NLS-1$
		if(folioBinder == null)
		{
			throw new ServiceException("csCpdFolioMissing"); //$NON-NLS-1$
		}
		FolioManager manager = (FolioManager) m_service.getCachedObject("FolioManager"); // get folio manager //$NON-NLS-1$
		this.m_service.setConditionVar("validateFolioDocumentAccess", true); //$NON-NLS-1$
		if(manager == null)
		{
			manager = new FolioManager();
			manager.init(this.m_workspace, this.m_service);
		}
		// create renderer for zip file
		String renditionID = "zip"; //$NON-NLS-1$
		FolioRenderer renderer = manager.createRenderer(renditionID);
		// prepare the output stream
		String fileName = DataBinder.getTemporaryDirectory() + DataBinder.getNextFileCounter() + ".zip"; //$NON-NLS-1$
		OutputStream os = new FileOutputStream(fileName);
		this.m_binder.addTempFile(fileName);

		try
		{
			renderer.init(folioBinder, manager, os);
			renderer.render();
		}
		catch(ServiceException s)
		{
			this.m_service.createServiceException(s, "!csCpdUnableToCreateRendition"); //$NON-NLS-1$
		}
		finally
		{
			FileUtils.closeObject(os);
		}
		DataResultSet drs = (DataResultSet) this.m_binder.getResultSet("ORIGINAL_DOC_INFO"); //$NON-NLS-1$
		String dExtension = drs.getStringValueByName("dExtension"); //$NON-NLS-1$
		String dDocTitle = drs.getStringValueByName("dDocTitle");//$NON-NLS-1$
		String folioFileName = dDocTitle;
		if(!dExtension.equals("")) //$NON-NLS-1$
		{
			dExtension = '.' + dExtension.toLowerCase();
			folioFileName = folioFileName + dExtension;
		}
		String tmpDirectory = DataBinder.getTemporaryDirectory();
		String tmpFileName = DataBinder.getNextFileCounter() + dExtension;
		FileStoreProvider fs = this.m_service.m_fileStore;
		Map map = new HashMap();
		MapParameters params = new MapParameters(map);
		map.put("RenditionId", "primaryFile"); //$NON-NLS-1$ //$NON-NLS-2$
		Properties props = drs.getCurrentRowProps();
		PropParameters pp = new PropParameters(props, params);
		IdcFileDescriptor file = fs.createDescriptor(pp, map, this.m_service);
		InputStream in = fs.getInputStream(file, null);
		OutputStream out = new FileOutputStream(tmpDirectory + tmpFileName);
		this.m_binder.addTempFile(tmpDirectory + tmpFileName);
		byte[] buf = new byte[16384];
		int num = 0;
		while((num = in.read(buf)) > 0)
		{
			out.write(buf, 0, num);
		}
		FileUtils.closeObject(out);
		FileUtils.closeObject(in);
		String zipFileName = DataBinder.getTemporaryDirectory() + DataBinder.getNextFileCounter() + ".zip"; //$NON-NLS-1$
		this.m_binder.addTempFile(zipFileName);
		out = new FileOutputStream(zipFileName);
		ZipOutputStream zos = new ZipOutputStream(out);
		in = new FileInputStream(fileName);
		ZipInputStream zis = new ZipInputStream(in);
		ZipEntry entry;

		for(entry = zis.getNextEntry(); entry != null; entry = zis
				.getNextEntry())
		{
			zos.putNextEntry(entry);
			buf = new byte[16384];
			num = 0;
			while((num = zis.read(buf)) > 0)
			{
				zos.write(buf, 0, num);
			}
			zos.closeEntry();
		}

		FileUtils.closeObject(in);
		entry = new ZipEntry(folioFileName);
		zos.putNextEntry(entry);
		buf = new byte[16384];
		num = 0;
		in = new FileInputStream(tmpDirectory + tmpFileName);
		while((num = in.read(buf)) > 0)
		{
			zos.write(buf, 0, num);
		}
		zos.closeEntry();
		FileUtils.closeObject(in);

		Properties metaProps = drs.getCurrentRowProps();
		DataBinder metaBinder = new DataBinder();
		metaBinder.setLocalData(metaProps);
		String tmpMetaFileName = DataBinder.getNextFileCounter() + ".hda"; //$NON-NLS-1$
		ResourceUtils.serializeDataBinder(tmpDirectory, tmpMetaFileName,
				metaBinder, true, false);
		in = new FileInputStream(tmpDirectory + tmpMetaFileName);
		entry = new ZipEntry(dDocTitle + "_metadata.hda"); //$NON-NLS-1$
		zos.putNextEntry(entry);
		buf = new byte[16384];
		num = 0;
		while((num = in.read(buf)) > 0)
		{
			zos.write(buf, 0, num);
		}
		zos.closeEntry();
		zos.close();
		zis.close();
		FileUtils.closeObject(out);
		FileUtils.closeObject(in);
		fileName = zipFileName;

		ResultSet userInfo = this.m_binder.getResultSet("USER_INFO"); //$NON-NLS-1$
		if(userInfo.first())
		{
			int typeIndex = userInfo.getFieldInfoIndex("uWorkspaceType"); //$NON-NLS-1$
			int locIndex = userInfo.getFieldInfoIndex("uWorkspaceLocation"); //$NON-NLS-1$
			String uWorkspaceType = typeIndex == -1 ? "" : userInfo.getStringValue(typeIndex); //$NON-NLS-1$
			String uWorkspaceLocation = locIndex == -1 ? "" : userInfo.getStringValue(locIndex); //$NON-NLS-1$
			if(uWorkspaceType == null || uWorkspaceType.length() == 0 || uWorkspaceType.equalsIgnoreCase("Other")) //$NON-NLS-1$
			{
					FileService fileService = (FileService)m_service;
					fileService.setSendFile(true);
					fileService.setFile(fileName);				
					fileService.setDownloadName(dDocTitle + ".zip"); //$NON-NLS-1$
					fileService.setDownloadFormat("application/zip"); //$NON-NLS-1$
					m_binder.putLocal("dExtension", "zip"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			else
			{
			if(uWorkspaceLocation!=null && !uWorkspaceLocation.equals("")) //$NON-NLS-1$
			{
			m_binder.putLocal("uWorkspaceLocation", uWorkspaceLocation); //$NON-NLS-1$
			String storageImplementor = null;
			DataResultSet impRSet = SharedObjects.getTable("SimpleStorageImplementors"); //$NON-NLS-1$
			impRSet.first();
			while(impRSet.isRowPresent())
			{
				if(uWorkspaceType.equalsIgnoreCase(impRSet.getStringValueByName("storageType"))) //$NON-NLS-1$
				{
					storageImplementor = impRSet.getStringValueByName("storageImplementor"); //$NON-NLS-1$
					break;
				}
				impRSet.next();
			}

			if(storageImplementor != null)
			{
				Object[] wsParams = {m_workspace, m_binder, m_service};
				ClassHelper helper = new ClassHelper();
				helper.init(storageImplementor, wsParams);
				SimpleStorage storage = (SimpleStorage) helper
						.getClassInstance();
				Properties prop = new Properties();
				String folderName = dDocTitle;
				prop.setProperty("folderName", folderName); //$NON-NLS-1$
				RmaEncryption rcrypt = new RmaEncryption();

				String paramList = this.m_binder.getLocal("dParameters"); //$NON-NLS-1$
				if(paramList.length() > 1)
				{
					String[] dispParams = paramList.split(","); //$NON-NLS-1$
					for(int i = 0; i < dispParams.length; ++i)
					{
						String[] paramPairs = dispParams[i].split("="); //$NON-NLS-1$
						String encryptedValue = ""; //$NON-NLS-1$
						if(paramPairs[1].equalsIgnoreCase("#prompt#")) //$NON-NLS-1$
						{
							rcrypt.init(this.m_binder.getLocal(paramPairs[0]));
						}
						else if(paramPairs[1].equalsIgnoreCase("#managed#")) //$NON-NLS-1$
						{
							rcrypt.init((String) CuCredentialStoreUtils.getCredentialString(userInfo
									.getStringValueByName("dName") //$NON-NLS-1$
									+ ":Workspace" //$NON-NLS-1$
									+ ( (paramPairs[0].indexOf("password") >= 0) ? //$NON-NLS-1$
											":pwd" : ":user"))); //$NON-NLS-1$ //$NON-NLS-2$
						}
						else
						{
							rcrypt.init(paramPairs[1]);
						}

						encryptedValue = rcrypt.encrypt();
						prop.setProperty(paramPairs[0], encryptedValue);
					}
				}
				try
				{
					storage.insertFileUnpacked(fileName, prop);
				}
				catch(Exception e)
				{
					String msg = LocaleUtils.encodeMessage("errorMsg", e //$NON-NLS-1$
							.getMessage(), storageImplementor);
					throw new ServiceException(msg);
				}
			}
			}
			Vector<String> actionParams = new Vector<String>();
			actionParams.add("IdcService=EDIT_FOLIO&dID=" + m_binder.getLocal("dID") + "&RevisionSelectionMethod=Specific"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			m_service.doCodeWithActionParameters("prepareRedirect", actionParams); //$NON-NLS-1$
			}
		}
	}
	
	public void rmaGetPathOnly() throws DataException, ServiceException, IOException
	{
		String id = m_binder.getLocal("dID"); //$NON-NLS-1$
		String type = m_binder.getLocal("dType"); //$NON-NLS-1$
		String path = ""; //$NON-NLS-1$
		boolean isRtl = StringUtils.convertToBool(m_binder.getLocal("isRtl"), false); //$NON-NLS-1$
		if(type.equals("folder") && id.indexOf(",") >= 0) //$NON-NLS-1$ //$NON-NLS-2$
		{
			Vector vSubstrings = StringUtils.parseArrayEx(id, ',', '^', true);

			int size = vSubstrings.size();
			for(int i = 0; i < size; i++)
			{
				String idTemp = (String) vSubstrings.elementAt(i);

				if(idTemp.length() > 0)
				{
					DataResultSet drset = rmaGetPathEx(idTemp, type,
							m_workspace, m_binder);
					String pathTemp = ""; //$NON-NLS-1$
					drset.first();
					while(drset.isRowPresent())
					{
						if(pathTemp.length() > 0)
						{
							if(isRtl)
							{
								pathTemp = ":" + pathTemp; //$NON-NLS-1$
							}
							else
							{
								pathTemp = pathTemp + ":"; //$NON-NLS-1$
							}
						}
						if(isRtl)
						{
							pathTemp = LocaleResources.getString(drset
									.getStringValueByName("pathname"), //$NON-NLS-1$
									m_service)
									+ pathTemp;
						}
						else
						{
							pathTemp = pathTemp
									+ LocaleResources.getString(drset
											.getStringValueByName("pathname"), //$NON-NLS-1$
											m_service);
						}
						drset.next();
					}
					if(path.length() > 0)
					{
						path = path
								+ "</small><br>&nbsp;&nbsp;&nbsp;&nbsp;<small>"; //$NON-NLS-1$
					}
					path = path + pathTemp;
				}
			}
		}
		else
		{
			DataResultSet drset = rmaGetPathEx(id, type, m_workspace, m_binder);
			drset.first();
			while(drset.isRowPresent())
			{
				if(path.length() > 0)
				{
					if(isRtl)
					{
						path = ":" + path; //$NON-NLS-1$
					}
					else
					{
						path = path + ":"; //$NON-NLS-1$
					}
				}
				if(isRtl)
				{
					path = LocaleResources.getString(drset
							.getStringValueByName("pathname"), m_service) + path; //$NON-NLS-1$
				}
				else
				{
					path = path
							+ LocaleResources.getString(drset
									.getStringValueByName("pathname"), //$NON-NLS-1$
									m_service);
				}
				drset.next();
			}
		}
		m_binder.putLocal("Path", path); //$NON-NLS-1$
	}

	private void updateDocMetaRecordsFlags(String limitRevs, String limitDels, String limitEdits) throws DataException
	{
		String isRevisionable = "1"; //$NON-NLS-1$
		String isDeletable = "1"; //$NON-NLS-1$
		String isEditable = "1"; //$NON-NLS-1$
		String isRecord = "0"; //$NON-NLS-1$

		if(limitRevs != null && limitRevs.equals("1")) //$NON-NLS-1$
		{
			isRevisionable = "0"; //$NON-NLS-1$
		}
		if(limitDels != null && limitDels.equals("1")) //$NON-NLS-1$
		{
			isDeletable = "0"; //$NON-NLS-1$
		}
		if(limitEdits != null && limitEdits.equals("1")) //$NON-NLS-1$
		{
			isEditable = "0"; //$NON-NLS-1$
		}

		if(isRevisionable.equals("0") && isDeletable.equals("0") && isEditable.equals("0")) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		{
			isRecord = "1"; //$NON-NLS-1$
		}

		DataBinder db = new DataBinder();
		db.putLocal("xIsRevisionable", isRevisionable); //$NON-NLS-1$
		db.putLocal("xIsDeletable", isDeletable); //$NON-NLS-1$
		db.putLocal("xIsEditable", isEditable); //$NON-NLS-1$
		db.putLocal("xIsRecord", isRecord); //$NON-NLS-1$

		//retrieve documents from this category
		ResultSet rset = m_workspace.createResultSet("QrecordsInCategory", m_binder); //$NON-NLS-1$
		rset.first();
		while(rset.isRowPresent())
		{
			String dID = rset.getStringValueByName("dID"); //$NON-NLS-1$
			db.putLocal("dID", dID); //$NON-NLS-1$
			m_workspace.execute("UdocMetaRecordsFlags", db); //$NON-NLS-1$
			rset.next();
		}

		// retrieve all the derived folders, must copy result set before use query again
		rset = m_workspace.createResultSet("QfoldersInDerivedCategory", m_binder); //$NON-NLS-1$
		DataResultSet drset = new DataResultSet();
		drset.copy(rset);
		rset = null;

		//loop through the derived folders and update their records
		drset.first();
		while(drset.isRowPresent())
		{
			String folderID = drset.getStringValueByName("dFolderID"); //$NON-NLS-1$
			
			DataBinder binder = new DataBinder();
			binder.putLocal("dFolderID", folderID); //$NON-NLS-1$
			//retrieve documents from this folder
			rset = m_workspace.createResultSet("QrecordsInFolder", binder); //$NON-NLS-1$
			rset.first();
			while(rset.isRowPresent())
			{
				String dID = rset.getStringValueByName("dID"); //$NON-NLS-1$
				db.putLocal("dID", dID); //$NON-NLS-1$
				m_workspace.execute("UdocMetaRecordsFlags", db); //$NON-NLS-1$
				rset.next();
			}
			drset.next();
		}
	}

	public void copyCategoryDisposition() throws DataException,
			ServiceException
	{
		//copy the existing disposition
		ResultSet rset = m_workspace.createResultSet("QcatDispositions", this.m_binder); //$NON-NLS-1$
		DataResultSet catDisp = new DataResultSet();
		catDisp.copy(rset);

		//copy the original disposition type
		DataResultSet catInfo = (DataResultSet) m_binder
				.getResultSet("CAT_INFO_OLD"); //$NON-NLS-1$
		String dispositionType = ResultSetUtils.getValue(catInfo,
				"dDispositionType"); //$NON-NLS-1$

		String categoryID = ""; //$NON-NLS-1$

		try
		{
			Workspace ws = this.m_service.getWorkspace();
			categoryID = this.m_binder.get("destinationID"); //$NON-NLS-1$

			Properties props = new Properties();
			PropParameters arg = new PropParameters(props);

			//remove any existing dispositions from the new destination
			props.put("dCategoryID", categoryID); //$NON-NLS-1$
			ws.execute("DcatFoldersDispositions", arg); //$NON-NLS-1$

			props = null;
			arg = null;

			//add the copied dispositions
			String thePreviousID = ""; //$NON-NLS-1$
			catDisp.first();
			while(catDisp.isRowPresent())
			{
				String theDispositionID = StringUtils.createGUIDEx(30, 0, null);
				props = catDisp.getCurrentRowProps();
				arg = new PropParameters(props);

				props.put("dCategoryID", categoryID); //$NON-NLS-1$
				props.put("dDispositionID", theDispositionID); //$NON-NLS-1$
				props.put("dPreviousID", thePreviousID); //$NON-NLS-1$
				props.put("dFolderID", ""); //$NON-NLS-1$ //$NON-NLS-2$
				ws.execute("Idisposition", arg); //$NON-NLS-1$

				thePreviousID = theDispositionID;
				catDisp.next();
			}

			//update the category record with the new disposition info
			props = new Properties();
			arg = new PropParameters(props);

			props.put("dCategoryID", categoryID); //$NON-NLS-1$
			props.put("dDispositionType", dispositionType); //$NON-NLS-1$
			ws.execute("UcategoryDispositionType", arg); //$NON-NLS-1$
		}
		catch(Exception e)
		{
			throw new ServiceException(LocaleUtils.encodeMessage(
					"csRmaFailedToCopyDisposition", categoryID), e); //$NON-NLS-1$
		}
		rmaRemoveAllCachedQueriesEx(m_catMetaQuery);
	}
	public void saveScheduledFreezeData() throws ServiceException, DataException
	{
		String freezeDir = getRmaFreezeDir();
		Date date = new Date();
		long timestamp = date.getTime();
		String fileName = "freeze_" + timestamp; //$NON-NLS-1$
		fileName = StringUtils.removeWhitespace(fileName);
		fileName += ".hda"; //$NON-NLS-1$
		m_binder.putLocal("dInData", "file:" + fileName); //$NON-NLS-1$ //$NON-NLS-2$

		String filePath = freezeDir + fileName;
		boolean renameWorked = false;

		ResultSet rset = m_binder.getResultSet("SearchResults"); //$NON-NLS-1$
		if(rset instanceof StreamResultSet)
		{
			StreamResultSet srset = (StreamResultSet) rset;
			String oldPath = srset.m_filePath;
			if(oldPath != null && oldPath.length() > 0)
			{
				srset.closeInternals();
				File oldFile = new File(oldPath);
				File newFile = new File(filePath);
				renameWorked = oldFile.renameTo(newFile);
			}
			else
			{
				renameWorked = false;
			}
		}

		if(!renameWorked)
		{
			ResourceUtils.serializeDataBinder(FileUtils
					.getDirectory(filePath), FileUtils.getName(filePath),
					m_binder, true, true);
		}

		if(StringUtils
				.convertToBool(m_binder.getLocal("dIsFreezeInclusion"), //$NON-NLS-1$
						false))
		{
			m_binder.putLocal("dIsRecurring", "1"); //$NON-NLS-1$ //$NON-NLS-2$
			m_binder.putLocal("dPeriodUnits", "wwRmaDays"); //$NON-NLS-1$ //$NON-NLS-2$
			m_binder.putLocal("dPeriod", "1"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		else
		{
			m_binder.putLocal("dIsRecurring", "0"); //$NON-NLS-1$ //$NON-NLS-2$
			m_binder.putLocal("dIsImmediate", "1"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	public void rmaSetChildrenDerivedScriptField(String parentID, String derivedList,
			Boolean isNotification, Boolean isCategory) throws DataException,
			zendatra.common.ServiceException
	{
		/*
		 * Update the derived script list of each child folder; when a child's
		 * list changes, call this function again with the child folder ID and
		 * its new derived list.
		 */
		String scriptField = "dSecurityScripts"; //$NON-NLS-1$
		String derivedScriptField = "dDerivedSecurityScripts"; //$NON-NLS-1$
		String query = "UfoldersDerivedSecurityScript"; //$NON-NLS-1$
		if(isNotification)
		{
			scriptField = "dNotificationScripts"; //$NON-NLS-1$
			derivedScriptField = "dDerivedNotifScripts"; //$NON-NLS-1$
			query = "UfoldersDerivedNotificationScript"; //$NON-NLS-1$
		}

		DataBinder db = new DataBinder();

		DataResultSet drset;
		if(derivedList.length() > 0 && derivedList.indexOf(",") != 0) //$NON-NLS-1$
		{
			derivedList = "," + derivedList; //$NON-NLS-1$
		}
		if(derivedList.length() > 0
				&& derivedList.lastIndexOf(",") != derivedList.length() - 1) //$NON-NLS-1$
		{
			derivedList = derivedList + ","; //$NON-NLS-1$
		}

		if(isCategory)
		{
			db.putLocal("dCategoryID", parentID); //$NON-NLS-1$
			drset = CacheHandler.getCachedQuery(parentID, m_catChildrenQuery, m_workspace, db);
		}
		else
		{
			db.putLocal("dFolderID", parentID); //$NON-NLS-1$
			drset = CacheHandler.getCachedQuery(parentID, m_folderChildrenQuery, m_workspace, db);			
		}

		drset.first();
		
		while(drset.isRowPresent())
		{
			db = new DataBinder();
			String childData = "," + drset.getStringValueByName(scriptField); //$NON-NLS-1$
			if(childData.lastIndexOf(",") != childData.length() - 1) //$NON-NLS-1$
			{
				childData = childData + ","; //$NON-NLS-1$
			}
			String childDerivedDataStr = "," + drset.getStringValueByName(derivedScriptField); //$NON-NLS-1$
			if(childDerivedDataStr.lastIndexOf(",") != childDerivedDataStr.length() - 1) //$NON-NLS-1$
			{
				childDerivedDataStr = childDerivedDataStr + ","; //$NON-NLS-1$
			}
			// Combine derived scripts
			String[] derivedData = derivedList.split(","); //$NON-NLS-1$
			boolean isChildFieldChanged = false;
			for(int i = 0; i < derivedData.length; i++)
			{
				String testString = "," + derivedData[i] + ","; //$NON-NLS-1$ //$NON-NLS-2$
				if(childData.indexOf(testString) == -1 && !testString.equals(",,")) //$NON-NLS-1$ //$NON-NLS-2$
				{
					childData = childData + derivedData[i] + ","; //$NON-NLS-1$
					isChildFieldChanged = true;
				}
			}
			// Delete removed derived scripts
			String[] childDerivedData = childDerivedDataStr.split(","); //$NON-NLS-1$

			for(int i = 0; i < childDerivedData.length; i++)
			{
				String testString = "," + childDerivedData[i] + ","; //$NON-NLS-1$ //$NON-NLS-2$
				if(childData.indexOf(testString) == -1
						&& derivedList.indexOf(testString) == -1
						&& !testString.equals(",,")) //$NON-NLS-1$ //$NON-NLS-2$
				{
					childData = childData.replace(testString, ","); //$NON-NLS-1$
					isChildFieldChanged = true;
				}
			}
			if(isChildFieldChanged)
			{
				String childFolderID = drset.getStringValueByName("dFolderID"); //$NON-NLS-1$
				db.putLocal("dFolderID", childFolderID); //$NON-NLS-1$
				db.putLocal(derivedScriptField, childData);

				m_workspace.execute(query, db);
				rmaSetChildrenDerivedScriptField(childFolderID, childData, isNotification,
						false);
				CacheHandler.removeCachedQueryEntry(childFolderID, m_folderMetaQuery, this.m_workspace, this.m_binder);
			}
			drset.next();
		}
	}
	
	public void updateRmaReviewerFavorites() throws DataException, ServiceException
	{
		int iLoadOrder = 0;

		String dUser = m_binder.get("dUser"); //$NON-NLS-1$
		String dFavType = m_binder.get("dFavType"); //$NON-NLS-1$
		if((dFavType == null) || (dFavType.length() <=0))
			return;
		String selectedList = m_binder.get("selectedList"); //$NON-NLS-1$
		if((selectedList == null) || (selectedList.length()<=0))
			selectedList = "";
		
		Workspace ws = m_service.getWorkspace();
		
		Properties queryProps = new Properties();
		PropParameters args = new PropParameters(queryProps);
		queryProps.put("dFavType", dFavType); //$NON-NLS-1$
		queryProps.put("dUser", dUser); //$NON-NLS-1$		
		queryProps.put("dFavName", ""); //$NON-NLS-1$ //$NON-NLS-2$
		queryProps.put("dFavDescription", ""); //$NON-NLS-1$ //$NON-NLS-2$
		boolean isCurrentUserSharing = RmaFavoritesHandler.rmaCheckIfUserIsSharing(dUser, m_service);
		if(isCurrentUserSharing){
			queryProps.put("dFavShared", "1"); //$NON-NLS-1$ //$NON-NLS-2$
		}else{
			queryProps.put("dFavShared", "0");			 //$NON-NLS-1$ //$NON-NLS-2$
		}

		String[] selectFavorites = selectedList.split(",");
		for(int i = 0; i < selectFavorites.length; i++)
		{
			if(selectFavorites[i].length() != 0)
			{
				queryProps.put("dID", selectFavorites[i]); //$NON-NLS-1$
				ResultSet rs = m_workspace.createResultSet("QrmaFavorite", args); //$NON-NLS-1$
				if(rs.isEmpty())
				{
					if( iLoadOrder == 0 ) // pull current max load order if we haven't done a fav add yet
					{
						ResultSet orderRS = ws.createResultSet("QrmaFavoritesMaxLoadOrder", args); //$NON-NLS-1$
						if(orderRS.first()){
							String strLoadOrder = ResultSetUtils.getValue(orderRS, "dFavLoadOrder"); //$NON-NLS-1$
							try
							{
								iLoadOrder = Integer.valueOf(strLoadOrder);
							}
							catch(Exception e)
							{
								iLoadOrder = 0;
							}
						}
					}
					iLoadOrder++;
					queryProps.put("dFavLoadOrder", iLoadOrder + "" ); //$NON-NLS-1$ //$NON-NLS-2$
					ws.addBatch("IrmaFavorites", args); //$NON-NLS-1$
				}
			}
		}
		ws.executeBatch();
	}
	public void rmaTestSimpleStorageConnection() throws DataException, ServiceException
	{
		String connectionType = m_binder.getLocal("type"); //$NON-NLS-1$
		String connectionLocation = m_binder.getLocal("location"); //$NON-NLS-1$
		
		if (connectionType.equals("FTP")){ //$NON-NLS-1$
			SimpleFtpStorage.testConnection(connectionLocation, m_binder);
		}else if (connectionType.equals("WebDAV")){ //$NON-NLS-1$
			norrano.simplestorage.SimpleWebDavStorage.testConnection(connectionLocation, m_binder);
		}
	}

	public void getReviewerList() throws DataException
	{
		String dObjetID = m_binder.getAllowMissing("dObjectID");
		String dFolderID = m_binder.getAllowMissing("dFolderID");
		if ((dObjetID == null || dObjetID.length() == 0) && (dFolderID == null || dFolderID.length() == 0))
		{
			// With neither ID present, ReviewersList and ReviewersListCount are not set at all.
			return;
		}

		Workspace ws = m_service.getWorkspace();
		Properties props = new Properties();
		PropParameters args = new PropParameters(props);

		String reviewerList = "";
		String comma = "";
		int reviewerListCount = 0;
		// dObjectID takes precedence. The folder is used only when no object ID is given.
		if (dObjetID != null && dObjetID.length() > 0)
		{
			props.put("dObjectID", dObjetID);
			props.put("dObjectType", "record");
		}
		else
		{
			props.put("dObjectID", dFolderID);
			props.put("dObjectType", "folder");
		}
		ResultSet rset = ws.createResultSet("QpendingVitalUser", args);
		rset.first();
		while (rset.isRowPresent())
		{
			String reviewer = ResultSetUtils.getValue(rset, "dVitalReviewer");
			// Example: reviewers "a" and "b" give "a,b" with a count of 2. No rows gives "" and 0.
			reviewerList = reviewerList + comma + reviewer;
			comma = ",";
			++reviewerListCount;
			rset.next();
		}

		m_binder.putLocal("ReviewersList", reviewerList);
		m_binder.putLocal("ReviewersListCount", Integer.toString(reviewerListCount));
	}

	public void deleteContentItem() throws DataException, ServiceException
	{
		ResultSet rset = m_binder.getResultSet("DOC_INFO");
		// A missing or unparsable xIsDeletable counts as deletable. Otherwise the record.delete
		// RMA right is required.
		boolean isAllowDelete = StringUtils.convertToBool(ResultSetUtils.getValue(rset, "xIsDeletable"), true);
		if (isAllowDelete || RmaAccessSecurityHandler.hasRmaRightsEx(m_service.getUserData(), "record.delete"))
		{
			m_binder.removeLocal("dDocName");
			HashMap row = ResultSetUtils.getCurrentRowMap(rset);

			DataBinder binder = new DataBinder();
			binder.m_localData.putAll(row);
			// The copied row values keep the date format of the source result set so DELETE_DOC
			// reads them the same way.
			binder.m_blDateFormat = rset.getDateFormat();
			CUCommonUtils.executeService(m_workspace, "DELETE_DOC", binder, m_service.getUserData().m_name, m_service);
		}
		else
		{
			// A refused item is appended to the cached failedDocNames list with a localized reason
			// instead of raising an error.
			m_service.setCachedObject("failedDocNames", CUCommonUtils.addCommaSeparatedString(m_service
					.getCachedObject("failedDocNames"), " " + ResultSetUtils.getValue(rset, "dDocName") + "(" + LocaleResources
					.localizeMessage("!csRmaCannotDeleteDocLimited", m_service) + ")"));
		}
	}

	public void deletePendingVital() throws DataException
	{
		String deleteType = m_currentAction.getParamAt(0);
		if (deleteType == null || deleteType.length() == 0)
		{
			// With no delete type given as an action parameter, nothing is deleted.
			return;
		}

		String user = m_binder.getAllowMissing("dReviewedAs");
		// dReviewedAs, when present, replaces dUser as the reviewer whose pending entries are
		// removed.
		if (user == null || user.length() == 0)
		{
			user = m_binder.get("dUser");
		}

		Workspace ws = m_service.getWorkspace();
		Properties props = new Properties();
		PropParameters args = new PropParameters(props);

		props.put("dUser", user);

		if (deleteType.equals("record"))
		{
			String dID = m_binder.get("dID");
			props.put("dID", dID);

			ws.execute("DrecordPendingVital", args);
		}
		else
		{
			String dFolderID = m_binder.get("dFolderID");
			props.put("dFolderID", dFolderID);

			ws.execute("DfolderPendingVital", args);
		}
	}

    /**
     * This method is a handler which runs some services for testing
     */
    public void runTestServices()
    {
	String idName = m_binder.getLocal("idName");
	String preProcessService = m_binder.getLocal("preProcessService");
	String resultSetForID = m_binder.getLocal("resultSetForID");

	if (idName != null && idName.equalsIgnoreCase("dDispositionID"))
	{
	    String dCategoryID = m_binder.getLocal("dCategoryID");
	    String dDispAction = m_binder.getLocal("dDispAction");
	    // The pre-process service fills the result set named by resultSetForID. It is copied so
	    // the loop does not depend on the binder's set.
	    RecordsProcessingUtils.executeService(m_service, preProcessService, m_binder);
	    ResultSet rset = m_binder.getResultSet(resultSetForID);

	    DataResultSet drset = new DataResultSet();
	    drset.copy(rset);
	    boolean actionFound = false;

	    // Find row with same Category and Disp Action
	    for (drset.first(); drset.isRowPresent(); drset.next())
	    {
		String currentDispAction = ResultSetUtils.getValue(drset, "dDispAction");
		String currentCategoryID = ResultSetUtils.getValue(drset, "dCategoryID");

		// Only the first row matching both category and disposition action, compared
		// case-insensitively, has its action service run, with that row's values as input.
		if (currentDispAction.equalsIgnoreCase(dDispAction) && currentCategoryID.equalsIgnoreCase(dCategoryID))
		{
		    ResultSetUtils.getValue(drset, "dDispositionID");
		    String actionService = ResultSetUtils.getValue(drset, "dActionService1");

		    DataBinder binder = new DataBinder();
		    Properties props = drset.getCurrentRowProps();
		    binder.m_localData.putAll(props);

		    RecordsProcessingUtils.executeService(m_service, actionService, binder);
		    m_binder.putLocal("actionFound", "1");
		    actionFound = true;
		    break;
		}
	    }

	    if (actionFound == true)
	    {
		// The pre-process service runs again. If a matching row still exists, actionSuccessful is
		// reset to 0, so success means the action removed the row.
		RecordsProcessingUtils.executeService(m_service, preProcessService, m_binder);
		rset = m_binder.getResultSet(resultSetForID);
		drset = new DataResultSet();
		drset.copy(rset);
		m_binder.putLocal("actionSuccessful", "1");

		// Check if deleted
		for (drset.first(); drset.isRowPresent(); drset.next())
		{
		    String currentDispAction = ResultSetUtils.getValue(drset, "dDispAction");
		    String currentCategoryID = ResultSetUtils.getValue(drset, "dCategoryID");

		    if (currentDispAction.equalsIgnoreCase(dDispAction) && currentCategoryID.equalsIgnoreCase(dCategoryID))
		    {
			m_binder.putLocal("actionSuccessful", "0");
			break;
		    }
		}
	    }
	}
    }


	public void reloadAllMetadataSetList()throws DataException,ServiceException
	{
		String []Fields={"dMetadataSetName","dDisplayName"};
		DataResultSet RecordsMetadatasetList=new DataResultSet(Fields);
		Vector<String> allEntry=new Vector<String>();
		// A "Default" entry is always the first row, and it is the only row when
		// AuxiliaryMetadataSetList is absent.
		allEntry.addElement("Default");
		allEntry.addElement("Default");
		RecordsMetadatasetList.addRow(allEntry);
		DataResultSet drset = SharedObjects.getTable("AuxiliaryMetadataSetList");
		if(drset!=null)
		{
			drset.first();
			while ( drset.isRowPresent() )
			{
				String name = ResultSetUtils.getValue(drset, "dMetadataSet");
				String displayName = ResultSetUtils.getValue(drset, "dDescription");
				String defName=name;
				allEntry=new Vector<String>();
				allEntry.addElement(defName);
				allEntry.addElement(displayName);
				RecordsMetadatasetList.addRow(allEntry);
				drset.next();
			}
		}
		// The result set name comes from the first action parameter.
		String rsetName = m_currentAction.getParamAt(0);
		m_binder.addResultSet(rsetName, RecordsMetadatasetList);
	}

	public void getUserScreeningFields() throws DataException
	{
		DataResultSet userScreeningFields = new DataResultSet(new String[] { "columnName", "columnCaption", "isScripted"} );
		DataResultSet userScreeningFieldsList = new DataResultSet();
		String type = m_currentAction.getParamAt(0);
		UserData userData = m_service.getUserData();
		Properties userProperties = userData.getProperties();
		if (userProperties == null)
		{
			userProperties = new Properties();
		}
		String userFields = "";

		// Any other type returns without adding UserScreeningFields to the binder.
		if (type.equals("categories"))
		{
			userFields = (String)userProperties.get("uCategoryScreeningFields");
			if (userFields == null)
			{
				userFields = "";
			}
			userScreeningFieldsList = SharedObjects.getTable("CategoriesFieldList");
		}
		else if (type.equals("folders"))
		{
			userFields = (String)userProperties.get("uFolderScreeningFields");
			if (userFields == null)
			{
				userFields = "";
			}
			userScreeningFieldsList = SharedObjects.getTable("FoldersFieldList");
		}
		else if (type.equals("retention"))
		{
			userFields = (String)userProperties.get("uRetStepsScreeningFields");
			if (userFields == null)
			{
				userFields = "";
			}
			// Retention always shows dDispositionID first, then dReviewers and dBatchID last. The
			// indexOf test is a substring match, so any entry whose name contains one of these
			// counts as present. With no saved fields the list becomes
			// "dDispositionID,,dReviewers,dBatchID", and the empty entry is skipped below.
			if (userFields.indexOf("dDispositionID") == -1)
			{
				userFields = "dDispositionID," + userFields;
			}
			if (userFields.indexOf("dReviewers") == -1)
			{
				userFields = userFields + ",dReviewers";
			}
			if (userFields.indexOf("dBatchID") == -1)
			{
				userFields = userFields + ",dBatchID";
			}
			userScreeningFieldsList = SharedObjects.getTable("RetStepsFieldList");
		}
		else
		{
			return;
		}

		int optionIndex = userScreeningFieldsList.getFieldInfoIndex("dOption");
		int valueIndex = userScreeningFieldsList.getFieldInfoIndex("dValue");

		// userFields entries are either <columnname> or <columnname>#:<columncaption>;
		// custom fields carry their caption inline since it cannot be looked up
		userFields = ", " + userFields.trim() + ",";
		Vector columnNames = StringUtils.parseArrayEx(userFields, ',', '^', true);
		for (int i = 0, count = columnNames.size(); i < count; ++i)
		{
			String columnName = (String)columnNames.elementAt(i);
			// Empty entries, from the padding commas or from doubled commas, add no row.
			if (columnName.length() > 0)
			{
				// Name and Caption
				String columnCaption = "";
				// This indicates it's a custom field since BasicField can always find the caption from its table
				boolean customField = false;
				// findRow moves the table's current row to the match, so the caption below is read
				// from that row's dOption column.
				if (userScreeningFieldsList.findRow(valueIndex, columnName) != null)
				{
					columnCaption = ResultSetUtils.getStringValueIfExists(userScreeningFieldsList, optionIndex);
				}
				else
				{
					// Cannot find the field since it's customer field
					customField = true;
					// Find if there is caption at the end part this column
					columnCaption = "";
					// Example: "xNote#:Reviewer Note" gives column "xNote" with caption "Reviewer
					// Note". Without "#:" the caption stays empty.
					int indexOfCaption = columnName.indexOf("#:");
					if (indexOfCaption >= 0)
					{
						columnCaption = columnName.substring(indexOfCaption + 2);
						columnName = columnName.substring(0, indexOfCaption);
					}
				}
				if (!customField)
				{
					if (type.equals("categories"))
					{
						// Names found in the field table carry a fixed prefix that is cut off
						// here: 11 characters for categories, 8 for folders. A listed name shorter
						// than that would throw. Retention names and custom fields are kept whole.
						columnName = columnName.substring(11);
					}
					else if (type.equals("folders"))
					{
						columnName = columnName.substring(8);
					}
				}
				Vector row = userScreeningFields.createEmptyRow();
				row.setElementAt(columnName, 0);
				row.setElementAt(columnCaption, 1);
				// The boolean is stored in the row as an object, so isScripted is true only for
				// custom fields.
				row.setElementAt(customField, 2);
				userScreeningFields.addRow(row);
			}
		}
		m_binder.addResultSet("UserScreeningFields",userScreeningFields);
	}

	public void getCustomFieldSecurityList() throws DataException
	{
		String resultSetName = m_currentAction.getParamAt(0);
		Workspace ws = m_service.getWorkspace();
		ResultSet rset = ws.createResultSet("QcustomFieldSecurityDistinctByField", m_binder);
		DataResultSet drset = new DataResultSet();
		drset.copy(rset);
		// add a column to store supplemental display name field if available
		String[] newColumns = {"DocMetaFieldCaption"};
		Vector infos = ResultSetUtils.createFieldInfo(newColumns, 0);
		drset.mergeFieldsWithFlags(infos, 0);
		String docMetaField;
		String caption;
		DataResultSet DocumentFieldList;
		Vector row;
		for (drset.first(); drset.isRowPresent(); drset.next())
		{
			DocumentFieldList = (DataResultSet)m_binder.getResultSet("DocumentFieldList");
			docMetaField = ResultSetUtils.getValue(drset, "DocMetaField");
			caption = docMetaField;
			row = RecordsProcessingUtils.findRowFromDataResultSet(DocumentFieldList, "dValue", docMetaField);
			if ( row != null )
			{
				caption = ResultSetUtils.getValue(DocumentFieldList, "dOption");
			}
			// Index 1 is the merged DocMetaFieldCaption column only when the query returns a
			// single column. The caption falls back to the raw field name when DocumentFieldList
			// has no match.
			drset.setCurrentValue(1, caption);
		}
		m_binder.addResultSet(resultSetName, drset);
	}

	public void getCustomFieldSecurityOptionsList() throws DataException, ServiceException
	{
		String resultSetName = m_currentAction.getParamAt(0);

		DataResultSet drsetOptions = new DataResultSet(new String[] { "DocMetaField", // 0
		    "DocMetaFieldOption", // 1
		    "xClbraUserList", // 2
		    "xClbraAliasList", // 3
		    "dSecurityGroup", // 4
		    "dDocAccount", // 5
		    "DocMetaFieldOptionCaption" }); // 6

		String dKey;
		DataResultSet tempRset;
		Vector tempVector;
		ResultSet optionListRset;
		String dValue;
		String DocMetafield;


		// Get all custom fields with option lists
		String[] keys = {"DocMetaDefinition"};

		for (int i = 0; i < keys.length; ++i)
		{
			dKey = keys[i];
			tempRset = SharedObjects.getTable(dKey);

			if (tempRset == null || tempRset.isEmpty() == true)
			{
				continue;
			}

			for (tempRset.first(); tempRset.isRowPresent(); tempRset.next())
			{
				dValue = ResultSetUtils.getValue(tempRset, "dName");
				DocMetafield = m_binder.get("DocMetaField");
				// Only the definition whose "DocMeta." + dName equals the requested DocMetaField
				// is expanded.
				if (DocMetafield.equals("DocMeta." + dValue) == false)
				{
					continue;
				}

				String optionList = ResultSetUtils.getValue(tempRset, "dOptionListKey");
				if ( optionList.startsWith("view://") )
				{
					optionList = optionList.substring(("view://").length());
				}
				SchemaViewConfig views = (SchemaViewConfig)SharedObjects.getTable("SchemaViewConfig");
				SchemaViewData svd = (SchemaViewData)views.getData(optionList);
				SchemaUtils m_schemaUtils = (SchemaUtils)ComponentClassFactory.createClassInstance("SchemaUtils",
					"zendatra.server.schema.SchemaUtils", null);
				SchemaSecurityFilter filter = m_schemaUtils.getSecurityImplementor(svd);
				// The binder is populated and the filter initialised only when the view declares a
				// security implementor.
				if (filter != null)
				{
					svd.populateBinder(m_binder);
					filter.init(m_service);
				}
				optionListRset = svd.getAllViewValuesWithFilter(filter);
				String tempVal;
				String value = svd.get("schInternalColumn");
				String caption = svd.get("schLabelColumn");
				for (optionListRset.first(); optionListRset.isRowPresent(); optionListRset.next())
				{
					tempVal = ResultSetUtils.getValue(optionListRset, value);
					// Values with a blank internal column are left out of the option list.
					if (tempVal != null && tempVal.length() > 0)
					{
						tempVector = new Vector();
						tempVector.addElement(DocMetafield);
						tempVector.addElement(ResultSetUtils.getValue(optionListRset, value));
						tempVector.addElement("");
						tempVector.addElement("");
						tempVector.addElement("");
						tempVector.addElement("");
						tempVector.addElement(ResultSetUtils.getValue(optionListRset, caption));
						drsetOptions.addRow(tempVector);
					}
				}
			}
		}

		// Get all defined options from the table
		Workspace ws = m_service.getWorkspace();
		ResultSet rset = ws.createResultSet("QcustomSecurityOptionListsOptions", m_binder);
		DataResultSet drset = new DataResultSet();
		drset.copy(rset);
		for (drset.first(); drset.isRowPresent(); drset.next())
		{
			String option = ResultSetUtils.getValue(drset, "DocMetaFieldOption");
			// findRow positions drsetOptions on the first row with this option value, so the
			// setCurrentValue calls fill that row. Stored options that are not in the view's value
			// list are dropped.
			if (drsetOptions.findRow(1, option) != null)
			{
				drsetOptions.setCurrentValue(2, ResultSetUtils.getValue(drset, "xClbraUserList"));
				drsetOptions.setCurrentValue(3, ResultSetUtils.getValue(drset, "xClbraAliasList"));
				drsetOptions.setCurrentValue(4, ResultSetUtils.getValue(drset, "dSecurityGroup"));
				drsetOptions.setCurrentValue(5, ResultSetUtils.getValue(drset, "dDocAccount"));
			}
		}
		m_binder.addResultSet(resultSetName, drsetOptions);
	}

	public void addCustomSecurityField() throws DataException, ServiceException
	{
		String securityType = m_currentAction.getParamAt(0);
		String DocMetaField = m_binder.get("DocMetaField");
		if (DocMetaField == null | DocMetaField.length() <= 0)
		{
			return;
		}
		else
		{
			if (securityType.equals("Advanced"))
			{
				Properties queryProps = new Properties();
				PropParameters args = new PropParameters(queryProps);
				queryProps.put("DocMetaField", DocMetaField);
				queryProps.put("DocMetaFieldOption", "CustomFldSecConfigured");
				queryProps.put("xClbraUserList","");
				queryProps.put("xClbraAliasList","");
				ResultSet rset = m_workspace.createResultSet("QcustomSecurityOptionListsByField", args);
				// The "CustomFldSecConfigured" marker row is inserted only when the field has no
				// row yet, so repeated calls do not add duplicates.
				if (!rset.isRowPresent())
				{
					m_workspace.execute("IcustomSecurityOptionLists", args);
				}
			}
			else if (securityType.equals("Simple"))
			{
				m_workspace.execute("IcustomSupplementalField", m_binder);
				// Update all views
				updateSchemaViewData(DocMetaField, false, securityType);
			}
		}
	}

	public void updateCustomSecurityFieldOption() throws DataException, ServiceException
	{
		String securityType = m_currentAction.getParamAt(0);
		String DocMetaField = m_binder.get("DocMetaField");
		String DocMetaFieldOption = m_binder.get("DocMetaFieldOption");
		String selectedUsers;
		try
		{
			// m_binder.get throws when the key is missing, so a request without selectedUsers
			// falls back to the stored xClbraUserList.
			selectedUsers = m_binder.get("selectedUsers");
		}
		catch (DataException de)
		{
			selectedUsers = m_binder.get("xClbraUserList");
		}
		String selectedAliases;
		try
		{
			selectedAliases = m_binder.get("selectedAliases");
		}
		catch (DataException de)
		{
			selectedAliases = m_binder.get("xClbraAliasList");
		}
		String dSecurityGroup = m_binder.get("dSecurityGroup");
		String dDocAccount = m_binder.get("dDocAccount");

		if (DocMetaField == null || DocMetaField.length() <= 0 || DocMetaFieldOption == null
		        || DocMetaFieldOption.length() <= 0)
		{
			return;
		}
		Properties queryProps = new Properties();
		PropParameters args = new PropParameters(queryProps);
		queryProps.put("DocMetaField", DocMetaField);
		queryProps.put("DocMetaFieldOption", DocMetaFieldOption);
		queryProps.put("xClbraUserList", selectedUsers);
		queryProps.put("xClbraAliasList", selectedAliases);
		queryProps.put("dSecurityGroup", dSecurityGroup);
		queryProps.put("dDocAccount", dDocAccount);
		ResultSet rset = m_workspace.createResultSet("QcustomSecurityOptionListsByFieldOption", args);
		// This is an upsert: insert when no row matches the field and option, otherwise update.
		// The views are refreshed either way.
		if (!rset.isRowPresent())
		{
			m_workspace.execute("IcustomSecurityOptionLists", args);
		}
		else
		{
			m_workspace.execute("UcustomSecurityOptionLists", args);
		}
		// Update all views
		updateSchemaViewData(DocMetaField, false, securityType);
	}

	public void removeCustomSecurityField() throws DataException, ServiceException
	{
		String securityType = m_currentAction.getParamAt(0);
		// DocMetaField stays empty when no matching row exists, and the view update below still
		// runs with that empty name.
		String DocMetaField = "";

		// Remove all DocMetaField options
		// The remove query also make sure this item exists.
		if (securityType.equals("Advanced"))
		{
			ResultSet rset = m_workspace.createResultSet("QcustomSecurityOptionListsByField", m_binder);
			if (rset.isRowPresent())
			{
				DocMetaField = m_binder.get("DocMetaField");
				m_workspace.execute("DcustomSecurityOptionListsByField", m_binder);
			}
		}
		else if (securityType.equals("Simple"))
		{
			ResultSet rset = m_workspace.createResultSet("QcustomSupplementalField", m_binder);
			if (rset.isRowPresent())
			{
				// In Simple mode the field name is taken from the stored row rather than from the
				// request.
				DocMetaField = rset.getStringValueByName("DocMetaField");
				m_workspace.execute("DcustomSupplementalField", m_binder);
			}
		}

		// Update all views
		updateSchemaViewData(DocMetaField, true, securityType);
	}

	public void removeCustomSecurityFieldOption() throws DataException, ServiceException
	{
		String securityType = m_currentAction.getParamAt(0);
		// Remove all DocMetaField options
		// The remove query also make sure this item exists.
		ResultSet rset = m_workspace.createResultSet("QcustomSecurityOptionListsByFieldOption", m_binder);
		// The views are refreshed even when no option row was found to delete.
		if (rset.isRowPresent())
		{
			m_workspace.execute("DcustomSecurityOptionListsOption", m_binder);
		}

		String DocMetaField = m_binder.get("DocMetaField");
		// Update all views
		updateSchemaViewData(DocMetaField, true, securityType);
	}

  public void updateSchemaViewData(String DocMetaField, boolean isRemove, String securityType) throws DataException, ServiceException
  {
     	if (DocMetaField == null || DocMetaField.length() == 0)
       return;
    
      // Remove the docMeta from the custom field and check optionlist for that field.
      String fieldName = DocMetaField.replace("DocMeta.", "");      
      DataResultSet docMetaDef = (DataResultSet) SharedObjects.getTable("DocMetaDefinition");

      if (docMetaDef != null)
      {
        String optionList = ResultSetUtils.findValue(docMetaDef, "dName", fieldName, "dOptionListKey");
		
        // A field that is not in DocMetaDefinition is reported as an error instead of being
        // skipped.
        if (optionList == null)
        {
          String msg = LocaleResources.getString("wwRmaMetadataFieldDoesNotExist", m_service, fieldName);
          throw new ServiceException(msg);
        }
		
        optionList = optionList.replace("view://", "");
					
        ServerSchemaManager manager = (ServerSchemaManager) SchemaManager.getManager(m_workspace);
        SchemaStorage viewStorage = manager.getStorageImplementor("SchemaViewConfig");
				
        SchemaViewData view = (SchemaViewData)viewStorage.getSchemaData(optionList);
        if (view != null)
        {
          String schSecurityImplementor = view.get("schSecurityImplementor", "");
          String PublishViewData = view.get("PublishViewData", "");
          String rmPublishViewDataOld = view.get("rmPublishViewDataOld", "");

          if (isRemove)
          {						
           	if (securityType.equals("Advanced"))
            {			
              Workspace ws = m_service.getWorkspace();
              Properties queryProps = new Properties();
							PropParameters args = new PropParameters(queryProps);
              queryProps.put("DocMetaField", DocMetaField);
              ResultSet rset = ws.createResultSet("QcustomSecurityOptionListsOptions", args);
              // The advanced filter is cleared only once no option-list security rows remain for
              // the field, and only if the view still uses this module's advanced filter.
              if (((rset == null || !rset.isRowPresent())) && schSecurityImplementor.equals("norrano.CustomSecurityAdvancedFilter"))
              {
                DataBinder binder = view.getData();
                binder.putLocal("schSecurityImplementor", "");
                
                // The old PublishViewData is restored only when one was saved, and the saved copy
                // is then emptied.
                if (rmPublishViewDataOld != null && rmPublishViewDataOld.length() > 0)
                {
                  binder.putLocal("PublishViewData", rmPublishViewDataOld);
                  binder.putLocal("rmPublishViewDataOld", "");               
                }

                viewStorage.createOrUpdate(optionList, binder, true);
              }                
            }						
					  else if (securityType.equals("Simple"))
            {                            
              // The simple filter is cleared only if the view still uses it; no security rows are
              // checked first.
              if (schSecurityImplementor.equals("norrano.CustomSecuritySimpleFilter"))
              {
                DataBinder binder = view.getData();
                binder.putLocal("schSecurityImplementor", "");
                
                if (rmPublishViewDataOld != null && rmPublishViewDataOld.length() > 0)
                {
                  binder.putLocal("PublishViewData", rmPublishViewDataOld);
                  binder.putLocal("rmPublishViewDataOld", "");               
                }
                
                viewStorage.createOrUpdate(optionList, binder, true);
              } 
            }
          }
          else
          {            
            // A filter is only set when the view has none yet, so an implementor that is already
            // set is never replaced.
            if (schSecurityImplementor == null || schSecurityImplementor.length() <= 0)
            {
              DataBinder binder = view.getData();
              if (securityType.equals("Advanced"))
                binder.putLocal("schSecurityImplementor", "norrano.CustomSecurityAdvancedFilter");
              else if (securityType.equals("Simple"))
                binder.putLocal("schSecurityImplementor", "norrano.CustomSecuritySimpleFilter");
                                   
              // The current PublishViewData is kept in rmPublishViewDataOld so that removing the
              // filter can restore it.
              binder.putLocal("PublishViewData", "0");
              binder.putLocal("rmPublishViewDataOld", PublishViewData);
              viewStorage.createOrUpdate(optionList, binder, true);
            }
          }  
        } 
      }      
  }
  
  public void checkCustomSecurityOptFieldStatus() throws DataException, ServiceException
  {
    String strResultSetName = m_currentAction.getParamAt(0);
    ResultSet rset = m_binder.getResultSet(strResultSetName);
    DataResultSet customSecFields = new DataResultSet();
    customSecFields.copy(rset);

    String[] newColumns = new String[1];
    newColumns[0] = "dStatus";
    Vector infos = ResultSetUtils.createFieldInfo(newColumns, 0);

    // This adds an empty dStatus column. It is filled only for fields whose view lacks a records
    // management filter.
    customSecFields.mergeFieldsWithFlags(infos, 0);

    customSecFields.first();
    
    while (customSecFields.isRowPresent())
		{
      String docMetaField = ResultSetUtils.getValue(customSecFields, "DocMetaField");
      DataResultSet tempRset = (DataResultSet) SharedObjects.getTable("DocMetaDefinition");

      if (tempRset != null && !tempRset.isEmpty())
      {
        // This assumes every DocMetaField value starts with "DocMeta."; the first 8 characters are
        // cut off.
        docMetaField = docMetaField.substring("DocMeta.".length());
        int index = ResultSetUtils.getIndexMustExist(tempRset, "dName");

        // The metadata field no longer exists, so its custom security setup is removed and the row
        // is dropped from the returned set.
        if (tempRset.findRow(index, (String)docMetaField) == null)
        {         
          m_binder.putLocal("DocMetaField", "DocMeta." + docMetaField);          
          removeCustomSecurityField();
          customSecFields.deleteCurrentRow();
        }
        else 
        {
          String optionList = ResultSetUtils.getValue(tempRset, "dOptionListKey");
          if (optionList.startsWith("view://")) 
            optionList = optionList.substring("view://".length());
						
          SchemaViewConfig views = (SchemaViewConfig)SharedObjects.getTable("SchemaViewConfig");				
          SchemaViewData view = (SchemaViewData) views.getData(optionList);

          String schSecurityImplementor = view.get("schSecurityImplementor", "");
          
          if (!schSecurityImplementor.equals("norrano.CustomSecurityAdvancedFilter") && !schSecurityImplementor.equals("norrano.CustomSecuritySimpleFilter"))
          {
            index = ResultSetUtils.getIndexMustExist(customSecFields, "dStatus");
            String status = LocaleResources.localizeMessage("wwCustomSecurutyFilterStatusMsg", m_service);
            customSecFields.setCurrentValue(index, status);
          }
        }
      }

	    customSecFields.next();
    }

    m_binder.addResultSet(strResultSetName, customSecFields);
  }
	
	public void copyCustomSecurityOptionListValueSecurity() throws DataException, ServiceException
	{
		String securityType = m_currentAction.getParamAt(0);
    // Copying from
    String docMetaOptionToCopy = (String)m_binder.get("DocMetaFieldValue");
    String docMetaField = (String)m_binder.get("DocMetaField");
    
    Properties queryProps = new Properties();
		PropParameters args = new PropParameters(queryProps);
    queryProps.put("DocMetaField", docMetaField);
    queryProps.put("DocMetaFieldOption", docMetaOptionToCopy);
    ResultSet rset = m_workspace.createResultSet("QcustomSecurityOptionListsByFieldOption", args);
    
    if (rset.isRowPresent())
    {
      // The source option's security values stay in args, so every insert or update below writes
      // the same values for each target option.
      queryProps.put("xClbraUserList", ResultSetUtils.getValue(rset, "xClbraUserList"));
		  queryProps.put("xClbraAliasList", ResultSetUtils.getValue(rset, "xClbraAliasList"));
			queryProps.put("dSecurityGroup", ResultSetUtils.getValue(rset, "dSecurityGroup"));
			queryProps.put("dDocAccount", ResultSetUtils.getValue(rset, "dDocAccount"));
                                                                    
      //Copy to...
      String selectedDocList = m_binder.getAllowMissing("selectedList");
				
			String[] ids = selectedDocList.split("##");
      int numItemsProcessed = 0;
      
      // Splitting an empty list gives one empty element, which means nothing was selected.
      if (ids != null && ids[0].length() != 0)
      {
        for (int i = 0; i < ids.length; i++)
        {          
          // The source option is skipped so that it is not copied onto itself.
          if (!ids[i].equals(docMetaOptionToCopy))
          {
            queryProps.put("DocMetaFieldOption", ids[i]);
            String query = "";
            rset = m_workspace.createResultSet("QcustomSecurityOptionListsByFieldOption", args);
            
            // Insert when the target option has no row yet, otherwise update it. All statements
            // are batched and run together after the loop.
            if (!rset.isRowPresent())
              query = "IcustomSecurityOptionLists";
            else
              query = "UcustomSecurityOptionLists";            
            
            m_workspace.addBatch(query, args);
            numItemsProcessed++;
          }
        }
        
        if (numItemsProcessed == 0)  
          m_service.createServiceException(new IdcMessage("csRmaSelectItemToPerformAction"));
        
        m_workspace.executeBatch();
					
        // Set the security implementor on the option list's schema view if it has none yet.
        updateSchemaViewData(docMetaField, false, securityType);
	    }
		}
	}

	public void rmaCheckScheduledKeyRotationAndRotate()	throws ServiceException, DataException 
	{
		// Keys are treated as expired after 120 days unless RmaRotateEncryptionKeyIn is set.
		int numDays = SharedObjects.getEnvironmentInt("RmaRotateEncryptionKeyIn", 120);
		RmaEncryption rcrypt = new RmaEncryption();
		
		rcrypt.init(null);
		
		boolean timeToRotate = rcrypt.isKeyExpired(numDays);
		
		if (timeToRotate)
		{
			rcrypt.updateKey(false);
			// Listeners are notified only after the key has actually been updated.
			PluginFilters.filter("rmaUpdatedPrivateKey", m_workspace, m_binder, m_service);
		}
	}
	
	public void rmaForceKeyRotation() throws ServiceException, DataException
	{
		RmaEncryption rcrypt = new RmaEncryption();
		
		rcrypt.init(null);
		
		rcrypt.updateKey(true);
		PluginFilters.filter("rmaUpdatedPrivateKey", m_workspace, m_binder, m_service);

	}
	
	public void rmaFreezeRecord() throws ServiceException, DataException
	{
	    String freezeService = rmaGetFreezeService("FREEZE_RECORD_SUB");
	    m_service.executeService(freezeService);
	}
    
  private String rmaGetFreezeService(String defaultService) throws DataException
  {
    PageMerger pm = m_service.getPageMerger();
    // Clear any freezeService left from an earlier evaluation so that a stale value is not picked
    // up.
    m_binder.removeLocal("freezeService");
    try 
    {
      // The include is expected to set mustAllowEdits, mustAllowDeletes and freezeService in the
      // binder. If the include cannot be evaluated, the default service is used.
      pm.evaluateResourceInclude(m_createCopyRulesIncludeName);
    } 
    catch (IOException e) 
    {
      return defaultService;
    }

    boolean mustAllowEdits = StringUtils.convertToBool(m_binder.getLocal("mustAllowEdits"), false);
    boolean mustAllowDeletes = StringUtils.convertToBool(m_binder.getLocal("mustAllowDeletes"), false);
    StringUtils.convertToBool(m_binder.getLocal("mustAllowRevisions"), false);
      
    // A custom freeze service is used only when edits or deletes must be allowed and the include
    // named a non-empty service.
    if (!mustAllowEdits && !mustAllowDeletes)  
       return defaultService;
        
    String freezeService = m_binder.getLocal("freezeService");
    if (freezeService == null || freezeService.length() == 0)
      return defaultService;
        
    return freezeService;      
  }
  
  public void rmaGetPreviousSibling() throws DataException, ServiceException
  {
    // lastCategorySibling ends up as the node before the current category: the last child series,
    // unless an earlier category comes after it. For categories C1, C2 and C3 with the current one
    // C3, the result is NODE_CATEGORY_C2. It stays empty when no series or earlier category
    // exists.
    boolean isCreateNew = StringUtils.convertToBool(m_binder.getLocal("IsCreateNew"), false);
    if (isCreateNew) 
    {
      DataResultSet infoSet = (DataResultSet)m_binder.getResultSet("CAT_INFO");
      String lastSibling = "";

      if(infoSet.first())
      {
        String parentID = infoSet.getStringValueByName("dSeriesID");
        String catID = infoSet.getStringValueByName("dCategoryID");

        // If there are series, create lastCategorySibling as a series
        DataBinder db = new DataBinder();
	db.putLocal("dSeriesID", parentID);    
        DataResultSet rset = new DataResultSet();
	rset.copy(m_workspace.createResultSet("QchildSeries", db));
        if (!rset.isEmpty())
        {
          rset.last();
          // set to be the last series
          lastSibling = "NODE_SERIES_" + rset.getStringValueByName("dSeriesID"); 
        }
        // If there are categories, create lastCategorySibling as category			
        rset = new DataResultSet();
	rset.copy(m_workspace.createResultSet("QseriesCategories", db));

        rset.first();
        while (rset.isRowPresent())
        {
          String curID = rset.getStringValueByName("dCategoryID");
          // Stop at the current category so that only categories before it count as siblings.
          if (catID.equals(curID))
             break;
          lastSibling = "NODE_CATEGORY_" + curID;
          rset.next();
        }
      }

      m_binder.putLocal("lastCategorySibling", lastSibling);
    }
  }
	
  public void setRecordsAuditTrailResultSize() throws DataException 
  {
    String resultSetName = m_currentAction.getParamAt(0);
    ResultSet rset = m_binder.getResultSet(resultSetName);

    if (rset != null)
		{
      MutableResultSet dSet = new DataResultSet();
      int maxRows = 0;
			String maxStr = SharedObjects.getEnvironmentValue("AuditTrailMaxRows");

      if (maxStr != null && maxStr.length() > 0)
			{
        try
        {
          // A non-numeric AuditTrailMaxRows leaves maxRows at 0, which turns the limit off and
          // leaves the result set untouched.
          maxRows = Integer.parseInt(maxStr);
        }
        catch (Throwable ignore)
        {
        }
      }

			if (maxRows > 0)
			{
        // Copying one row past the limit lets the row count tell whether the source held more
        // than maxRows rows.
        dSet.copy(rset, maxRows + 1);
        boolean hasMore = maxRows < dSet.getNumRows();

        if (hasMore) //remove the last row
        {
          // Drop the extra probe row so that at most maxRows rows are kept.
          dSet.last();
          dSet.deleteCurrentRow();
        }

				if (hasMore) 
				{         
          Vector auditIDs = new Vector();
          dSet.first();
          
          while (dSet.isRowPresent())
          {
            auditIDs.addElement(ResultSetUtils.getValue(dSet, "dAuditTrailID"));
            dSet.next();
          }

					dSet.first();

          m_service.setCachedObject("AuditTrailIDs", auditIDs);
          m_binder.addResultSet(resultSetName, dSet);
          m_binder.putLocal("AuditLogHasMore", "1");
        }
			}
		}
  }

  public void deleteRrecordsAuditTrail() throws DataException
  {      
        boolean auditLogHasMore = StringUtils.convertToBool(m_binder.getAllowMissing("AuditLogHasMore"), false);

        // Without AuditLogHasMore the whole delete goes through DrecordsAuditTrail with the
        // binder's parameters. Otherwise only the IDs cached under AuditTrailIDs by
        // setRecordsAuditTrailResultSize in this service are deleted.
        if (!auditLogHasMore)
          m_workspace.execute("DrecordsAuditTrail", m_binder);
        else
        {
					int count = 0;
					Vector auditTrailIDsList = new Vector();
          auditTrailIDsList = (Vector)m_service.getCachedObject("AuditTrailIDs");
					String auditTrailIDs = "";

          // IDs are gathered as a quoted, comma-separated list such as 'a','b','c', and a DELETE
          // runs every 25 IDs. For 60 IDs that is two statements of 25, then one of 10 after the
          // loop.
          for (int i = 0; i < auditTrailIDsList.size(); i++)
					{                        
            String auditTrailID = (String)auditTrailIDsList.elementAt(i);
						if (auditTrailIDs.length() > 0)
							auditTrailIDs += ",'" + auditTrailID + "'";
						else
							auditTrailIDs += "'" + auditTrailID + "'";

            // delete in batches of 25 IDs
            if (++count >= 25)
		  			{
              String query =  "DELETE FROM  RecordsAuditTrail WHERE dAuditTrailID in (" + auditTrailIDs + ")";
              m_workspace.executeSQL(query);
						  auditTrailIDs = "";
			  			count = 0;						
				  	}
          }

          // Flush the IDs left over after the last full batch of 25.
          if (auditTrailIDs.length() > 0)
		  		{
            String query =  "DELETE FROM  RecordsAuditTrail WHERE dAuditTrailID in (" + auditTrailIDs + ")";
            m_workspace.executeSQL(query);
				  }
      }  
  }
  
  public void doRetentionStepsScreening() throws DataException, ServiceException
  {
    // Without a result set name there is nowhere to put results, so screening is skipped.
    if (m_currentAction.getNumParams() == 0)
      return;

    String rsetName = m_currentAction.getParamAt(0);

    // This is the final result set that will be returned
    DataResultSet fullResults = new DataResultSet();
    fullResults.setDateFormat(LocaleUtils.m_odbcDateFormat);
    
    // give an indication of which datasource to use
    m_binder.putLocal("dataSource", "RetentionStepsList");
    // mark the request as a screening request
    m_binder.putLocal("isScreening", "1");
    boolean isFolderScreening = m_service.isConditionVarTrue("isFolderRetentionScreening");
    boolean isContentScreening = m_service.isConditionVarTrue("isContentRetentionScreening");
    //consider folders
    if (isFolderScreening) doRetentionStepsFolderScreening(fullResults);
    //consider content and external sources
    if (isContentScreening) doRetentionStepsContentScreening(fullResults);
    
    boolean returnAllSearchResults = StringUtils.convertToBool(m_binder.getLocal("ReturnAllSearchResults"), false);
    if (returnAllSearchResults == false)
    {
      // set page offset and size
      DataResultSet cookedResults = new DataResultSet();
      // Results are paged unless ReturnAllSearchResults is set; otherwise the full merged set is
      // returned.
      m_rmaCommonHandler.setMultiPageValues(cookedResults, fullResults, fullResults.getNumRows(), false, null);
      m_binder.addResultSet(rsetName, cookedResults);
    }
    else
    {
      m_binder.addResultSet(rsetName, fullResults);
    }
  }

  protected void doRetentionStepsFolderScreening(DataResultSet fullResults) throws DataException, ServiceException
  {    
    String retQuery = m_binder.getLocal("RetentionStepsQuery");
    m_binder.putLocal("resultName", "FOLDER_CHILDREN");
    m_binder.putLocal("sourceName", "Folder");
    m_binder.putLocal("isFolderRetentionScreening", "1");
    m_binder.putLocal("retStepsTable", "FoldersRetentionSteps");
    // TEMPRetentionSteps in the query is a placeholder for the retention steps table of the source
    // being screened.
    if (retQuery!= null && retQuery.indexOf("TEMPRetentionSteps")!=-1)
    {
      m_binder.putLocal("RetentionStepsQuery", retQuery.replaceAll("TEMPRetentionSteps", "FoldersRetentionSteps"));      
    }
    m_rmaCommonHandler.createResultSetFromDataSource();
    DataResultSet tmpRS = (DataResultSet)m_binder.getResultSet("FOLDER_CHILDREN");
    if (tmpRS != null)
    {
      // Columns are merged first so the combined set takes the union of each source's fields. Rows
      // are merged only when there are any.
      fullResults.mergeFields(tmpRS);
      if(tmpRS.isEmpty() == false)
        fullResults.merge(null, tmpRS, false);
    }
    // Remove the temporary set so that it is not returned with the response.
    m_binder.removeResultSet("FOLDER_CHILDREN");
  }
  protected void doRetentionStepsContentScreening(DataResultSet fullResults) throws DataException, ServiceException
  {
    String retQuery = m_binder.getLocal("RetentionStepsQuery");
    String queryText = m_binder.getLocal("QueryText");
    String[] replaceFields = new String[]{"dDocName", "dDocTitle", "dDocAuthor"};
    
    if (retQuery!= null && retQuery.indexOf("TEMPRetentionSteps")!=-1)
    {
      m_binder.putLocal("RetentionStepsQuery", retQuery.replaceAll("TEMPRetentionSteps", "FoldersRetentionSteps"));      
    }
    String tmpQueryText;
    Properties sourceMap;
    boolean doAllSources;
    String sourceListStr, curSource;
    Vector sourceList;
    int i, numSources;
    if (queryText != null && queryText.length()>0)
    {
      tmpQueryText = queryText;
      for (i=0; i<replaceFields.length; i++)
        tmpQueryText = tmpQueryText.replaceAll(replaceFields[i]+" ", "Revisions."+replaceFields[i]+" ");
      m_binder.putLocal("QueryText", tmpQueryText);
    }
    sourceMap = new Properties();
    sourceListStr = m_binder.getLocal("dSource");
    // With no dSource at all every source is screened. A present but empty list screens content
    // server items only.
    doAllSources = sourceListStr == null;
    sourceList = StringUtils.parseArrayEx(sourceListStr, ',', '^', true);
    numSources = sourceList.size();
    if (numSources == 0)
      sourceMap.put("CS", "1");
    for (i=0; i<numSources; i++)
    {
      curSource = (String)sourceList.elementAt(i);
      sourceMap.put(curSource, "1");
    }
    
    if (sourceMap.getProperty("CS") != null || doAllSources)
    {
      m_binder.putLocal("resultName", "CONTENT_CHILDREN");
      m_binder.putLocal("sourceName", "CS");
      m_binder.putLocal("retStepsTable", "ContentRetentionSteps");
      m_binder.putLocal("metaTable", "DocMeta");
      m_binder.putLocal("revTable", "Revisions");   
      if (retQuery!= null && retQuery.indexOf("TEMPRetentionSteps")!=-1)
      {
        m_binder.putLocal("RetentionStepsQuery", retQuery.replaceAll("TEMPRetentionSteps", "ContentRetentionSteps"));      
      }
      m_rmaCommonHandler.createResultSetFromDataSource();
      DataResultSet tmpRS = (DataResultSet)m_binder.getResultSet("CONTENT_CHILDREN");
      if (tmpRS != null)
      {
        fullResults.mergeFields(tmpRS);
        if(tmpRS.isEmpty() == false)
          fullResults.merge(null, tmpRS, false);
      }
      m_binder.removeResultSet("CONTENT_CHILDREN");
    }
    
    //External Source
    String tableName;
    String sourceName;
    DataResultSet extRs = (DataResultSet)SharedObjects.getTable("ExternalSource");
    if (extRs != null && !extRs.isEmpty())
    {
      extRs.first();
      while (extRs.isRowPresent())
      {
        tableName = extRs.getStringValueByName("tableName");
        sourceName = extRs.getStringValueByName("sourceName");
        if (sourceMap.getProperty(sourceName) != null || doAllSources)
        {          
          m_binder.putLocal("resultName", "EXT_CHILDREN");
          // External source tables follow one naming rule: for tableName Ext, the retention steps
          // table is ExtRS and the metadata table is ExtRM.
          m_binder.putLocal("retStepsTable", tableName + "RS");
          m_binder.putLocal("metaTable", tableName + "RM");
          m_binder.putLocal("revTable", tableName);
          m_binder.putLocal("sourceName", sourceName);
          if (retQuery!= null && retQuery.indexOf("TEMPRetentionSteps")!=-1)
          {
            m_binder.putLocal("RetentionStepsQuery", retQuery.replaceAll("TEMPRetentionSteps", tableName + "RS"));      
          }
          if (queryText != null && queryText.length()>0)
          {
            // Always start again from the original QueryText so prefixes from an earlier source do
            // not stack.
            tmpQueryText = queryText;
            for (i=0; i<replaceFields.length; i++)
              tmpQueryText = tmpQueryText.replaceAll(replaceFields[i]+" ", tableName+"."+replaceFields[i]+" ");
            m_binder.putLocal("QueryText", tmpQueryText);
          }
          m_rmaCommonHandler.createResultSetFromDataSource();
          DataResultSet tmpRS = (DataResultSet)m_binder.getResultSet("EXT_CHILDREN");
          if (tmpRS != null)
          {
            fullResults.mergeFields(tmpRS);
            if(tmpRS.isEmpty() == false)
              fullResults.merge(null, tmpRS, false);
          }
          m_binder.removeResultSet("EXT_CHILDREN");
        }
        extRs.next();
      }
       // sourceName is cleared after the external sources so that the last one does not stay in
       // the binder.
       m_binder.removeLocal("sourceName");
     }
  }
  
  public void checkRmaExportSeriesAdditionalRules() throws ServiceException, DataException
  {
    if (m_currentAction.getNumParams() > 0)
    {
      String rsetName = m_currentAction.getParamAt(0);
      MutableResultSet mrset = (MutableResultSet)m_binder.getResultSet(rsetName);
      // Access privileges are evaluated on the child entries of the export result set before it is
      // returned.
      m_rmaSecurityHandler.rmaGetAccessPrivilegesOnChildEntriesEx(mrset, false, true, false);
    }
  }
  
  public void checkRmaExportCategoryAdditionalRules() throws ServiceException, DataException
  {
    if (m_currentAction.getNumParams() > 0)
    {
      String rsetName = m_currentAction.getParamAt(0);
      MutableResultSet mrset = (MutableResultSet)m_binder.getResultSet(rsetName);
      m_rmaSecurityHandler.rmaGetAccessPrivilegesOnChildEntriesEx(mrset, false, true, false);
      addDispositionListToExportCategories(m_binder, (DataResultSet)mrset, rsetName);
    }
  }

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
      db.addResultSet("AlertTriggers", drset);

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
