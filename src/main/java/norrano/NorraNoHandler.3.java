package norrano;

import commonutils.cache.CacheHandler;
import zendatra.common.FileUtils;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.PropParameters;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.resource.ResourceUtils;
import zendatra.server.DirectoryLocator;
import zendatra.server.ServiceHandler;
import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * The NorraNoHandler is responsible for the handling services 
 * related to our module.
 */
public class NorraNoHandler extends ServiceHandler
{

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

    // RETENTION Query fields
    public static String[] m_periodQuery = {"Qperiod","dPeriodUnits"};  // one disposition

   // FOLDER Query fields
    public static String[] m_folderMetaQuery = {"QfolderMeta","dFolderID"};
    public static String[] m_proFolderMetaQuery = {"QproFolderMeta","dProFolderID"};
    public static String[] m_folderChildrenQuery = {"QchildFoldersMeta","dFolderID"};
    public static String[] m_proFolderChildrenQuery = {"QproChildFoldersMeta","dProFolderID"};

    // CATEGORY Query fields
    public static String[] m_catMetaQuery = {"QcatMeta","dCategoryID"};
    public static String[] m_catFoldersOptions = {"QcategoryFoldersOptions","dCategoryID"};
    public static String[] m_catChildrenQuery = {"QcategoryFoldersMeta","dCategoryID"};// category child folders
    public static String[] m_catFoldersDispositions = {"QcatFoldersDispositions","dCategoryID"};  // disposition(s) for specified category's child folder(s) as a resultset

	/**
	 * The RmaAccessSecurityHandler is responsible for handling Records Management Access Security.
	 */
	protected RmaAccessSecurityHandler m_rmaSecurityHandler=null;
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
}
