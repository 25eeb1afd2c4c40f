package norrano;

import commonutils.cache.CacheHandler;
import commonutils.util.CUCommonUtils;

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
import zendatra.server.UserProfileEditor;
import zendatra.server.UserProfileManager;
import zendatra.shared.SharedObjects;
import zendatra.shared.TopicInfo;
import zendatra.shared.UserData;

import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Handles service calls that are required for running reports.
 */
public class NorraNoReportHandler extends ServiceHandler
{
	RmaAccessSecurityHandler m_rmaSecurityHandler;

	@Override
	public void init( Service service )
	throws ServiceException, DataException
	{
		super.init(service);
		
		// The addSeriesAndChildrenToFilePlanObjects method needs this handler to prepare category
		// access privileges.
		m_rmaSecurityHandler = (RmaAccessSecurityHandler) m_service.getHandler("norrano.RmaAccessSecurityHandler");
	}

	
	/**
	 * Points the checkin's primary file at the generated rpOutputFile and takes its extension from
	 * xReportFormat. PageTitle must be present in local data.
	 */
	public void setReportCheckinTempFileFields() throws ServiceException, DataException
	{
		
		//Setting primaryFile info
		String key = "primaryFile";
		String originalFilePath = m_binder.getLocal("rpOutputFile");
		
	   m_binder.putLocal("dExtension", m_binder.getLocal("xReportFormat"));
	   m_binder.m_localData.put( key + ":path", originalFilePath);
		
		//Append a timestamp to the docName so that repeated reports get unique names,
		//unless this is an audit trail report and record revisions are enabled.
		String dDocName = m_binder.getAllowMissing("dDocName");
		if(dDocName == null)
		{
			dDocName = "";
		}
		String disableRecordRevision = SharedObjects.getEnvironmentValue( "DisableRecordRevision" );
		String pageTitle = m_binder.getLocal("PageTitle");
		// Only an audit trail report with record revisions enabled keeps the plain name, so
		// conditionalCheckinReport can find it and check in a new revision. Other reports get a
		// twelve-digit yyMMddHHmmss suffix.
		if(!pageTitle.equals(LocaleResources.getString("wwAuditTrail", m_service)) ||  (disableRecordRevision != null && disableRecordRevision.equalsIgnoreCase( "true" )))
		{
			dDocName += LocaleUtils.formatRfcMailDate( new Date(), "yyMMddHHmmss" ) ;
		}
		m_binder.putLocal("dDocName", dDocName);
	}
	
	/**
	 * Walks the file plan depth first and appends rows of (id, type). The node's own row comes
	 * first, then one row per child category, then each child series together with its whole
	 * subtree.
	 */
	public void addSeriesAndChildrenToFilePlanObjects(String id, String type, DataResultSet filePlanObjects) 
		throws DataException, ServiceException
	{
		//Add the shared triggers list to the binder if it is not there yet
		if (m_binder.getResultSet("CombinedTriggerList") == null)
		{
			DataResultSet triggerSet = SharedObjects.getTable( "CombinedTriggerList" );
			if (triggerSet != null)
			{
				m_binder.addResultSet("CombinedTriggerList", triggerSet);
			}
		}
		
		Vector newRow = new Vector();
		
		//add itself
		newRow.add(id);
		newRow.add(type);
		filePlanObjects.addRow(newRow);
		
		//add child categories
		String tempType = "category";
		DataResultSet categories = 
			CacheHandler.getCachedQuery(id, NorraNoHandler.m_seriesCategoriesQuery, m_workspace, m_binder, true);			
		
		//prepare access privilege information for the child categories
		m_rmaSecurityHandler.rmaGetAccessPrivilegesOnChildEntriesEx(categories, true, true, true);
				
		if (categories != null)
		{
			categories.first();
			while (categories.isRowPresent())
			{
				String tempID = ResultSetUtils.getValue(categories, "dCategoryID");
				
				//add category
				newRow = new Vector();
				newRow.add(tempID);
				newRow.add(tempType);
				filePlanObjects.addRow(newRow);
				
				categories.next();
			}
		}
		
		//now add series and their children
		tempType = "series";
		DataResultSet series = 
			CacheHandler.getCachedQuery(id, NorraNoHandler.m_childSeriesQuery, m_workspace, m_binder);
		if (series != null)
		{
			series.first();
			while (series.isRowPresent())
			{
				String tempID = ResultSetUtils.getValue(series, "dSeriesID");
				
				addSeriesAndChildrenToFilePlanObjects(tempID, tempType, filePlanObjects);
								
				series.next();
			}
		}
	}
	
	/**
	 * Sets up results set for use in series report
	 * @throws ServiceException
	 * @throws DataException
	 */
	public void rptSetupSeriesReportResultSet() throws ServiceException, DataException
	{
		// The first action parameter names the result set that receives the collected rows.
		String id = m_binder.get( "dSeriesID" );
		String type = "series";
		
		int size = m_currentAction.getNumParams();
		if (size < 1)
		{
			throw new ServiceException("ResultSet name is required");
		}
		String resultSetName = m_currentAction.getParamAt(0);
		
		DataResultSet filePlanObjects = 
			new DataResultSet(new String[] { "id", "type" });
		
		addSeriesAndChildrenToFilePlanObjects(id, type, filePlanObjects);
		
		
		m_binder.addResultSet(resultSetName, filePlanObjects);
	}
	
	/**
	 * Sets up results set for use in category report
	 * @throws ServiceException
	 * @throws DataException
	 */
	public void rptSetupCategoryReportResultSet() throws ServiceException, DataException
	{
		String id = m_binder.get( "dCategoryID" );
		String type = "category";
		
		addFilePlanResultSet(id, type);
	}
	
	/**
	 * Sets up results set for use in folder report
	 * @throws ServiceException
	 * @throws DataException
	 */
	public void rptSetupFolderReportResultSet() throws ServiceException, DataException
	{
		String id = m_binder.get( "dFolderID" );
		String type = "folder";

		addFilePlanResultSet(id, type);
	}
	
	/**
	 * Category and folder reports get a single row for the item itself, with no descendants.
	 */
	public void addFilePlanResultSet(String id, String type) throws ServiceException, DataException
	{
		int size = m_currentAction.getNumParams();
		if (size < 1)
		{
			throw new ServiceException("ResultSet name is required");
		}
		String resultSetName = m_currentAction.getParamAt(0);
		
		DataResultSet filePlanObjects = 
			new DataResultSet(new String[] { "id", "type" });
		
		Vector newRow = new Vector();
		newRow.add(id);
		newRow.add(type);
		filePlanObjects.addRow(newRow);
		
		m_binder.addResultSet(resultSetName, filePlanObjects);
	}
	
	/**
	 * Builds the new result set from rows of the source table whose dName matches a wanted field,
	 * in the order the fields are listed. The source is looked up in the binder first, then in the
	 * shared tables. Parameter 1 names an environment value holding the field list. Any exception
	 * is swallowed and leaves the new result set unset.
	 */
	public void prepareReportResultSet()
	{
		DataResultSet rset = null;
		try
		{
			String resultSetName =  m_currentAction.getParamAt( 0 );
			String fieldsStr = m_currentAction.getParamAt( 1 );
			String newResultSetName =  m_currentAction.getParamAt( 2 );
			if( resultSetName != null )
			{
				rset = (DataResultSet)m_binder.getResultSet( resultSetName );
				if( rset == null )
				{
					rset = SharedObjects.getTable( resultSetName );
				}
			}
			
			if( rset == null )
			{
				return;
			}
			
			//Without configured fields, pick them from the screening mode or the user's list template
			String fields = SharedObjects.getEnvironmentValue( fieldsStr );
			if( fields == null )
			{
				if( StringUtils.convertToBool( m_binder.getLocal( "isCategoryScreening" ), false ) )
				{
					fields = "dCategoryID,dCategoryName";
				}
				else if( StringUtils.convertToBool( m_binder.getLocal( "isFolderScreening" ), false ) )
				{
					fields = "dFolderID,dFolderName";
				}
				else
				{
					UserData userData = m_service.getUserData();
					
					UserProfileManager manager = new UserProfileManager( userData, null, null );
					manager.init();

					UserProfileEditor editor = manager.getProfileEditor();
					TopicInfo topicInfo = editor.loadTopicInfo( "pne_portal" );
					
					DataBinder topicData = topicInfo.m_data;
					String templateID = null;
					ResultSet templateSet = topicData.getResultSet( "ActiveListTemplates" );
					if( templateSet != null && templateSet.first() )
					{
						templateID = ResultSetUtils.getValue( templateSet, "templateId" );
					}
					boolean isCustomTemplate = false;
					if( templateID != null )
					{
						DataResultSet customSet = (DataResultSet) topicData.getResultSet( "CustomListTemplates" );
						if( customSet != null )
						{
							int idIndex = ResultSetUtils.getIndexMustExist( customSet, "customListTemplateId");
							if( customSet.findRow( idIndex, templateID ) != null )
							{
								isCustomTemplate = true;
							}
						}
					}
					
					if( isCustomTemplate )
					{
						String topic = "customlisttemplates/" + templateID.toLowerCase();
						topicInfo = editor.loadTopicInfo( topic );
						topicData = topicInfo.m_data;
						fields = topicData.getLocal( "columns" );

						String extraFields = topicData.getLocal( "text1Columns" );
						if( extraFields != null )
						{
							fields += extraFields;
						}
						
						// Removes the first occurrence of myViewDescription. For example,
						// "a,myViewDescription,b" becomes "a,,b", and the resulting empty entry is
						// skipped at line 470.
						int index = fields.indexOf("myViewDescription");
						if(index >= 0)
						{
							int descLength = "myViewDescription".length();
							String startFields = fields.substring( 0, index );
							String endFields = fields.substring( index + descLength );
							fields = startFields + endFields;
						}
					}

					if( fields ==null || fields.length() ==0 )
					{
						// Used when no custom template supplies columns, or when the custom
						// template's columns are empty.
						fields = "dDocName,dDocTitle,dInDate,dDocAuthor";
					}
					m_binder.putLocal("dynamicColumns",fields);
				}
			}

			Vector v = StringUtils.parseArrayEx( fields, ',', '^', true );
			if( v == null || v.size() == 0 )
			{
				return;
			}
			
			DataResultSet drset = new DataResultSet();
			drset.copyFieldInfo( rset );
			
			FieldInfo[] fi = ResultSetUtils.createInfoList( rset, new String[]{ "dName", "dCaption" }, true );
			for( int i = 0; i < v.size(); i++ )
			{
				String field = ( String )v.elementAt( i );
				if( field != null && field.length() > 0 )
				{
					rset.first();
					Vector row = rset.findRow( fi[0].m_index, field );
					if( row != null )
					{
						drset.addRow( row );
					}
				}
			}
						
			m_binder.addResultSet( newResultSetName, drset );
		}
		catch( Exception e )
		{
			rset = null;
		}		
	}
	
	/**
	 * Used in Report Definition to execute a dynamic checkin service based on the item and report being requested
	 * @throws DataException
	 * @throws ServiceException
	 */
	public void conditionalCheckinReport() throws DataException, ServiceException
	{
		// Parameter 0 is the fresh-checkin subservice and parameter 1 is the revision-checkin
		// subservice.
		if (m_currentAction.getNumParams() < 2)
		{
			String msg = "conditionalCheckinReport() requires name of subservice to " +
							"execute a new checkin " +
							"and the name of subservice to execute a new revision checkin";
			throw new ServiceException(msg);
		}
		
		String checkinService = m_currentAction.getParamAt(0);
		String checkinRevService = m_currentAction.getParamAt(1);
		
		//if it just simple report for this part of the application
		//or 
		//if DisableRecordRevision is true but audit trail report is requested
		//then simply invoke checkin service 
		String disableRecordRevision = SharedObjects.getEnvironmentValue( "DisableRecordRevision" );
		String pageTitle = m_binder.getLocal("PageTitle");
		// Mirrors the naming rule in setReportCheckinTempFileFields. Any name that received a
		// timestamp gets a fresh checkin.
		if (!pageTitle.equals(LocaleResources.getString("wwAuditTrail", m_service)) ||
				(disableRecordRevision != null && disableRecordRevision.equalsIgnoreCase( "true" )))
		{
			//clean up any deleted item that may be pointing to this docname
			CUCommonUtils.cleanupDeletedDocumentForTemplateInstall(m_binder.getLocal("dDocName"), m_workspace);
	
			//a fresh checkin
			m_service.executeService(checkinService);
		}
		else
		{
		
			//this is audit trail
			//and DisableRecordRevision is not true
			//find if this item exists or not
			ResultSet rset = m_workspace.createResultSet("QdocName", m_binder);
			
			// An existing item with this name gets a new revision. Its RMA fields are kept and it
			// gets a new dInDate.
			if (rset.first())
			{
				String dID = rset.getStringValueByName("dID");
				
				//found an existing revision, so execute revision checkin
				m_binder.putLocal("dID", dID);
				m_binder.putLocal("clearRmaFields", "false");
				m_binder.putLocal("setNewdInDate", "true");	
				
				//execute checkin revision service
				m_service.executeService(checkinRevService);
			}
			else
			{
				//no existing revision, clean up docName if it is being used by any deleted item
				CUCommonUtils.cleanupDeletedDocumentForTemplateInstall(m_binder.getLocal("dDocName"), m_workspace);		
		
				//fresh checkin 
				m_service.executeService(checkinService);
			}
		}
	}
	
	/**
	 * Validates the list items selected by the user; items may be folders, files or both.
	 * If the selected item count exceeds 100 then only the first 100 are kept.
	 * @throws ServiceException 
	 */
	public void validateMulitpleSelectDispListReportItems() throws ServiceException
	{
		String selectedDocList = m_binder.getAllowMissing("selectedDocList");
		if(selectedDocList == null)
		{
			selectedDocList = "";
		}
		String selectedFolderList = m_binder.getAllowMissing("selectedFolderList");
		if(selectedFolderList == null)
		{
			selectedFolderList = "";
		}
		if( selectedDocList.length() == 0 && selectedFolderList.length() == 0)
		{
			throw new ServiceException(LocaleUtils.encodeMessage("csRmaSelectItemToPerformAction",null));
		}
		String []ids =  selectedDocList.split(",");
		
		// Keeps only the first 100 ids, each followed by a comma. For example, 150 ids produce a
		// 100-entry list with a trailing comma. Folder ids are capped the same way.
		if(ids.length > 100)	
		{
			selectedDocList = "";
			for(int i =0;i<=99;i++)
			{
				selectedDocList += ids[i] +",";
			}
			m_binder.putLocal("selectedDocList",selectedDocList);
		}
		
		String []folderIDs =  selectedFolderList.split(",");
		
		if(folderIDs.length > 100)	
		{
			selectedFolderList = "";
			for(int i =0;i<=99;i++)
			{
				selectedFolderList += folderIDs[i] +",";
			}
			m_binder.putLocal("selectedFolderList",selectedFolderList);
		}
	}
	
	/**
	 * Adds RMA Freeze information to the existing ResultSet, which contains a list of dFreezeIDs.
	 * @throws DataException 
	 */
	public void addReportFreezeDetails() throws DataException
	{
		Workspace ws = m_service.getWorkspace();
		String resultsetName = m_currentAction.getParamAt(0);
		DataResultSet drset = (DataResultSet)m_binder.getResultSet(resultsetName);
		// Each dFreezeID is added once, with single quotes doubled, giving an IN list such as 'A',
		// 'B''s'.
		Hashtable uniqueIDs = new Hashtable();
		String freezeList = "";
		drset.first();
		while(drset.isRowPresent())
		{
			String freezeID = ResultSetUtils.getValue(drset,"dFreezeID");
			if(freezeID != null && !uniqueIDs.containsKey(freezeID))
			{
				//escape quotes for the SQL literal
				String quotedID = freezeID.replace("'", "''");
				if(freezeList.length() > 0)
				{
					freezeList += ", '"+quotedID +"'";
				}
				else 
				{
					freezeList += "'"+quotedID +"'";
				}
				uniqueIDs.put(freezeID,"");
			}
			drset.next();
		}
		if(freezeList.length() > 0)
		{
			ResultSet rset = ws.createResultSetSQL("SELECT * FROM FreezeReasons WHERE dFreezeID IN ("+freezeList+")");
			drset.mergeFields(rset);
			// Adds the FreezeReasons columns to the existing rows, matched on dFreezeID.
			drset.merge("dFreezeID",rset,false);
		}
	}
	
	/**
	 * Takes the list of dIDs in batches and runs 'createResultSetFromDataSource' on each to build the final result set data.
	 * @throws DataException 
	 */
	public void buildReportDataResultSet() throws DataException, ServiceException
	{
		// Lists of 99 or more ids are queried in chunks of 99 and merged on dID. For example, 250
		// ids mean calls of 99, 99 and 52. Shorter lists use a single call.
		String itemsListName = m_currentAction.getParamAt(0);
		String itemsList = m_binder.get(itemsListName);
		String items[] = itemsList.split(",");
		if(items.length > 99)
		{
			DataResultSet reportData = new DataResultSet();
			String idList = "";
			int currentCount = 0;
			int totalCount = 0;
			// A local MaxReportRow overrides the environment value. Only a positive limit stops
			// the loop, once that many ids have been taken.
			int maxReportRow = NumberUtils.parseInteger(m_binder.getLocal("MaxReportRow"),-1);
			if(maxReportRow == -1)
			{
				maxReportRow = SharedObjects.getEnvironmentInt("MaxReportRow", -1);
			}
			for(int i=0; i<items.length;i++)
			{
				idList += items[i] +",";
				currentCount++;
				if(currentCount >= 99)
				{
					m_binder.putLocal(itemsListName,idList.substring(0, idList.length() - 1));
					m_service.doCode("createResultSetFromDataSource");
					DataResultSet drset = (DataResultSet)m_binder.getResultSet("ReportData");
					if(reportData == null || reportData.isEmpty())
					{
						reportData.copyFieldInfo(drset);
					}
					reportData.merge("dID", drset,false);
					currentCount =0;
					idList = "";
					// Cleared after each chunk so that the next createResultSetFromDataSource call
					// starts without it.
					m_binder.putLocal("whereClause","");
				}
				totalCount++;
				if(maxReportRow > 0 && totalCount >= maxReportRow)
				{
					break;
				}
			}
			
			// Queries the remaining ids that did not fill a whole chunk.
			if(idList.length() > 0 )
			{
				m_binder.putLocal(itemsListName,idList.substring(0, idList.length() - 1));
				m_service.doCode("createResultSetFromDataSource");
				DataResultSet drset = (DataResultSet)m_binder.getResultSet("ReportData");
				if(reportData == null || reportData.isEmpty())
				{
					reportData.copyFieldInfo(drset);
				}
				reportData.merge("dID", drset,false);
			}
			m_binder.addResultSet("ReportData",reportData);
		}
		else
		{
			m_service.doCode("createResultSetFromDataSource");
		}
	}
	
	/**
   * Returns the version number of the Java class.
   * @return build version
   */
  public static Object idcVersionInfo(Object arg)
  {
     return "releaseInfo=7.3.5.185,relengDate=2013-07-11 17:07:21Z,releaseRevision=$Rev: 106801 $";
  }	
}
