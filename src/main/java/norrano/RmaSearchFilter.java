/*
 * Acts as a search filter hook that the host calls with a context-cached "filterParameter" naming
 * the stage; only "prepareQuery" and "postFixUpAndValidateQuery" change anything. The post-fixup
 * stage rewrites the binder's QueryText so a search is limited to listed categories or folders,
 * optionally expanded to every descendant folder fetched through NorraNoHandler and joined with OR
 * in the active engine's syntax. Screening searches instead get QueryText and QueryCollection
 * built from stored SQL scripts, after their fields are checked for a bare "select". State crosses
 * stages through the context's cached "isScreening" object and through instance fields that
 * doFilter must populate before the helpers run.
 */
package norrano;

import zendatra.common.DynamicHtml;
import zendatra.common.DynamicHtmlMerger;
import zendatra.common.ExecutionContext;
import zendatra.common.IdcStringBuilder;
import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.indexer.IndexerConfig;
import zendatra.server.DataUtils;
import zendatra.server.PageMerger;
import zendatra.server.SearchIndexerUtils;
import zendatra.server.SearchLoader;
import zendatra.server.Service;
import zendatra.shared.CommonSearchConfig;
import zendatra.shared.FilterImplementor;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserData;

import java.util.Vector;

/**
 * Called once per stage; every path in the shown code returns CONTINUE, and failures surface as
 * ServiceException or DataException.
 */
public class RmaSearchFilter implements FilterImplementor
{ 
	/**
	 * Reloaded from SharedObjects on each doFilter call; parseElement on it turns an operator,
	 * engine name, field and value into a query fragment for that engine.
	 */
	protected CommonSearchConfig m_searchConfig = null;
	/**
	 * Set true only when the engine name starts with "VERITY" and its indexer config enables
	 * IsSupportZoneSearch; it switches expandSubQuery and expandQuery to the zone-list syntax.
	 */
	protected boolean m_isVerityZoneSearch = false;
	/**
	 * Field names from the RmaHexEncodedZoneFields setting; when it holds "xFolderID", folder
	 * values are written hex-encoded and matched under the "zxFolderID" zone.
	 */
	protected Vector m_hexEncodedZoneFields = new Vector();

/* Filter parameters handled here:
 * - prepareQuery:				Keep search state for RMA
 * - prepareQueryText:			Prepare query when querying by retention categories or record folders
 * - postFixUpAndValidateQuery:	Allow for querying items by folders AND categories. 
 * - SNTDocumentWhereClauseFilter:Possible future location to handle augmenting the where clause with folder info.
*/
	public int doFilter( Workspace ws, DataBinder binder, ExecutionContext cxt ) throws DataException, ServiceException
	{
		// Later stages cast the context to Service for its workspace, page merger, user data and
		// handlers, so any other context is passed through untouched.
		if( cxt==null || !(cxt instanceof Service) ) 
			return CONTINUE;

		//binder will be null in case of flushQuery so return
		if (binder == null)
			return CONTINUE;

		// Loaded before dispatch because the query-building helpers call parseElement on it; a
		// helper reached without going through doFilter would see the previous call's value or
		// null.
		m_searchConfig = (CommonSearchConfig)SharedObjects.getObject( "globalObjects", "CommonSearchConfig" );
		String param = null;

		// The stage name arrives as a cached object on the context, not in the binder; a missing
		// or non-String value means there is nothing to do.
		Object paramObj = cxt.getCachedObject("filterParameter");
		if( paramObj == null || !(paramObj instanceof String) )
			return CONTINUE;

		param = (String)paramObj;

		// Dispatch on the stage name; "prepareQueryText", "SNTDocumentWhereClauseFilter" and
		// unknown names all end in CONTINUE.
		if( param.equals( "prepareQuery" ) )
		{
			return prepareQuery( ws, binder, cxt );
		}
		else if( param.equals( "prepareQueryText" ) )
		{
		}
		else if( param.equals( "postFixUpAndValidateQuery" ) )
		{

			// Allow for querying items by folders AND categories. 
			return postFixUpAndValidateQuery( ws, binder, cxt );
		}
		else if( param.equals( "SNTDocumentWhereClauseFilter" ) )
		{
			return CONTINUE;
		}

		return  CONTINUE;
	}
	/***
	 * Marks the binder as a screening query when an earlier search of the same request was one.
	 */
	protected int prepareQuery( Workspace ws, DataBinder binder, ExecutionContext cxt ) throws DataException, ServiceException
	{
		// The cached marker is set by postFixUpAndValidateQuery when a screening search runs, so a
		// later query prepared on the same context keeps its screening flag.
		if (cxt.getCachedObject("isScreening") != null)
		{
			binder.putLocal("isScreening", "1");
		}
		
		return  CONTINUE;
	}

	protected int prepareScreeningQueryText( Workspace ws, DataBinder binder, ExecutionContext cxt ) throws ServiceException, DataException 
	{
		//validate screening query values.
		validateScreeningValues (binder);
		// Build QueryText and QueryCollection from the data source named in the binder
		String dataSource = binder.getLocal("dataSource");
		// The cast relies on doFilter having returned early for contexts that are not a Service.
		Service s = (Service)cxt;

		// A null workspace argument falls back to the service's own workspace.
		if( ws == null )
			ws = s.getWorkspace();
		prepareDatabseQueryText(dataSource,binder,s,ws);

		return CONTINUE;
	}
	public void validateScreeningValues(DataBinder binder) throws ServiceException
	{
		//we need to check this values:
		String valuesToCheck = "DispositionQuery,CategoryQuery,FolderQuery,dDispAction,dDispActionBy,isFrozen,dVitalReviewBy,checkParentReviewDate";
		String[] valuesToCheckList = valuesToCheck.split(",");
		// The format is read once and applies to every key in the loop.
		String queryFormat = SearchIndexerUtils.getSearchQueryFormat( binder , null);
		for (int j=0; j< valuesToCheckList.length; j++)
		{
			// getAllowMissing yields null for keys not in the binder; those are skipped by the
			// inner null check.
			String value = binder.getAllowMissing(valuesToCheckList[j]);
			//Only check when a native query format is in use
	        if( ( value == null ) || ( queryFormat != null && ( SharedObjects.getEnvValueAsBoolean( "AllowNativeQueryFormat", false ) ) 
	             && !queryFormat.equalsIgnoreCase( "Universal" ) ) )
            {
		// Only values containing "select" in any letter case are scanned further.
		if (value != null && value.toLowerCase().contains("select"))
		{
					//lets simply look for select and throw an exception..
					String lquery = value.toLowerCase();
					// Counts single quotes from the start of the value up to each match; the count
					// carries across matches because scanning resumes at lastPos.
					int nOpenQuotes = 0;
					int pos;
		
					// Check if the word 'select' is within a quoted sub-string
					int lastPos = 0;
					pos = lquery.indexOf("select", lastPos);
					while (pos >= 0)
					{
						for (int i = lastPos; i < pos; i++)
						{
							if (lquery.charAt(i) == '\'')
								nOpenQuotes++;
						}
		
						// Example: for "name = 'select' or select x" the first match has one quote
						// before it and is passed over, the second has two and raises
						// csQueryInvalidWords with the whole value.
						if ((nOpenQuotes%2) == 0)		// If odd quotes before select, 'select' is being quoted
						{
							String errorMsg = LocaleUtils.encodeMessage("csQueryInvalidWords", null, value);
							throw new ServiceException(null, errorMsg, new Object[0]);
						}
						lastPos = pos+6;  // len("select")
						pos = lquery.indexOf("select", lastPos);
					}
	            }// end if
            }
		}//end if
	}

	/**
	 * Runs two stored SQL entries through the service's page merger: the entry named by dataSource
	 * becomes QueryText and the fixed "RecordQuerySelection" entry becomes QueryCollection. Any
	 * exception during lookup or evaluation is wrapped as csDataSourceScriptError.
	 */
	protected void prepareDatabseQueryText( String dataSource, DataBinder binder, Service s, Workspace ws ) throws ServiceException, DataException 
	{
		String sql, queryText;
		try
		{

			PageMerger pageMerger = s.getPageMerger();
			String[][] sqlInfo = DataUtils.lookupSQL(dataSource);
			// Only the first cell of the lookup result is used as the script text.
			sql = sqlInfo[0][0];
			queryText = pageMerger.evaluateScript(sql);
			binder.putLocal( "QueryText", queryText );

			// dataSource is reassigned here, so the error message names whichever of the two
			// entries was being processed when the exception occurred.
			dataSource = "RecordQuerySelection";
			sqlInfo = DataUtils.lookupSQL(dataSource);
			sql = sqlInfo[0][0];
			String queryCollection = pageMerger.evaluateScript(sql);
			binder.putLocal( "QueryCollection", queryCollection );

		}
		catch( Exception e )
		{
			String msg = LocaleUtils.encodeMessage("csDataSourceScriptError", null, dataSource);
			throw new ServiceException(msg, e);
		}

	}
	/**
	 * Screening searches are handed to prepareScreeningQueryText after caching the marker that
	 * prepareQuery reads. Otherwise it builds up to three pieces: a child-folder OR list when
	 * includeChildFolders is set, category and folder criteria from listingCategoryID and
	 * listingFolderID, and an includeChildQuery string recording which listing inputs were
	 * applied.
	 */
	protected int postFixUpAndValidateQuery( Workspace ws, DataBinder binder, ExecutionContext cxt ) throws ServiceException, DataException 
	{
		Service s = (Service)cxt;

		if (StringUtils.convertToBool(binder.getLocal("isScreening"),false))
		{
			// Must come before the return so prepareQuery on the same context can restore
			// isScreening.
			cxt.setCachedObject("isScreening", "1");
			return prepareScreeningQueryText(ws, binder, cxt);
		}

		boolean includeChildFolders = false;
		String xCategoryID = null;
		String xFolderID = null;
		String queryText = null;
		String fName = null;
		IdcStringBuilder fQuery = new IdcStringBuilder();
		StringBuffer tempArr = null;
		boolean addOr = false;
		DataResultSet rset = null;
		StringBuffer includeChildQuery = new StringBuffer();

		includeChildFolders = StringUtils.convertToBool(binder.getLocal("includeChildFolders"),false);

		// Any failure in the rights check counts as not a record user, which keeps the method
		// running even with no listing criteria.
		boolean isRecordUser = checkIsRecordUser(s.getUserData());

		xCategoryID = binder.getLocal("listingCategoryID");
		xFolderID = binder.getLocal("listingFolderID");

		fName = "xFolderID";

		// Only record users exit here; other users carry on and may have QueryText replaced by the
		// child-folder query at the end.
		if( !includeChildFolders && isRecordUser && 
				(xCategoryID == null || xCategoryID.length() == 0) 
				&& (xFolderID == null || xFolderID.length() == 0) )
			return CONTINUE;	// Record user without child folders or listing criteria

		// NOTE: This is not stored in a cached object or a shared object for now.
		// Lazy approach is to check this every time we are querying records.

		String zoneFields = SharedObjects.getEnvironmentValue("RmaHexEncodedZoneFields");
		// Empty entries in the setting are dropped; an empty or absent setting adds nothing to the
		// vector.
		if (zoneFields != null && zoneFields.length() > 0)
		{
			Vector tempVector = StringUtils.parseArray(zoneFields, ',', '^');
			for (int i=0; i<tempVector.size(); i++)
			{
				String tempStr = (String)tempVector.elementAt(i);
				if (tempStr != null && tempStr.length() > 0)
				{
					m_hexEncodedZoneFields.addElement(tempStr);
				}
			}
		}

		// The engine name decides the syntax throughout: names starting with "DATABASE" use
		// SQL-style fragments and the RecordList script, others get engine-specific fragments from
		// parseElement.
		String sName = SearchIndexerUtils.getSearchEngineName( cxt );

		String curSearchEngineName = binder.getLocal("SearchEngineName");
		// An existing SearchEngineName in the binder is kept; only a missing or empty one is
		// filled from the context.
		if (curSearchEngineName == null || curSearchEngineName.length() == 0)
		{
			if (sName != null && sName.length() > 0)
			{
				binder.putLocal("SearchEngineName", sName);
			}
		}

		String orgSearchEngineName = sName;


		// Zone search applies only to engines named "VERITY..." whose update indexer config sets
		// IsSupportZoneSearch; the flag then steers expandSubQuery and expandQuery.
		if (sName != null && sName.startsWith("VERITY"))
		{
			IndexerConfig cfg = SearchIndexerUtils.getIndexerConfig( null ,"update");

			Boolean isSupportZoneSearch = (Boolean)cfg.getBoolean(sName, "IsSupportZoneSearch", false);
			if (isSupportZoneSearch.booleanValue())
			{
				m_isVerityZoneSearch = true;
			}
		}

		queryText = binder.getLocal( "QueryText" );


		if (includeChildFolders)
		{
			String rsetName = "children";
			String type = binder.getLocal("type");
			String id = binder.getLocal("listingPathID");
			String operator = binder.getLocal("listingPathIDOp");
			String opConj = binder.getLocal("listingOpConj");

			//sanity check - if no ID is selected then do not build the children query
			if (type == null || type.length() == 0 || id == null || (id == null || id.length() == 0 && queryText==null) )
			{
				return CONTINUE;
			}
			// From here on queryText is non-null, which expandQuery and the length checks below
			// rely on.
			if (queryText == null) queryText = "";
			// Example: type "folder", id "12" and no operator or conjunction give
			// "&includeChildFolders=1&listingPathType=folder&listingPathID=12".
			includeChildQuery.append("&includeChildFolders=1");
			if (type != null && type.length() > 0)
			{
			includeChildQuery.append("&listingPathType="+type);
			}
			if (id != null && id.length() > 0)
			{
				includeChildQuery.append("&listingPathID="+id);
			}
			if (operator != null && operator.length() > 0)
			{
				includeChildQuery.append("&listingPathIDOp="+operator);
			}
			if (opConj != null && opConj.length() > 0)
			{
				includeChildQuery.append("&listingOpConj="+opConj);
			}

			String queryFieldName = "xCategoryID";
			// Only "folder" in any letter case selects xFolderID; every other type, including
			// "category", queries xCategoryID.
			if (type.equalsIgnoreCase("folder"))
			{
				queryFieldName = "xFolderID";
			}

			// No operator means equals, which treats id as one literal ID.
			if (operator == null || operator.length() == 0)
			{
				operator = "equals";
			}

			DataResultSet allIds = null;

			// Operators other than equals and hasAsWord are resolved against the Categories or
			// Folders table first, so each matching ID can be expanded to its own children.
			if( operator != null && !operator.equals( "equals" ) && !operator.equals( "hasAsWord" ) )
			{
				String query = null;
				if( type.equals( "category" ) )
				{ 
					query = "SELECT dCategoryID FROM Categories WHERE " + m_searchConfig.parseElement( operator, "DATABASE", "dCategoryID", id );
				}
				else
				{
					query = "SELECT dFolderID From Folders WHERE " + m_searchConfig.parseElement( operator, "DATABASE", "dFolderID", id );
				}
				
				if( ws == null )
				{
					ws = s.getWorkspace();
				}
				
				ResultSet idList = ws.createResultSetSQL( query );
				
				// A null or empty result leaves allIds null, which sends the code to the single-ID
				// expansion below with the raw id.
				if( idList != null && !idList.isEmpty() )
				{
					allIds = new DataResultSet();
					allIds.copy( idList );
				}
			}

			rset = null;
			NorraNoHandler rmHandler = (NorraNoHandler)s.getHandler("norrano.NorraNoHandler");

			if( allIds == null )
			{
				rset = (DataResultSet)rmHandler.rmaGetRecursiveFolderChildren(id, type, rsetName);
			}
			else
			{
				// The merged set uses the single column dFolderID even for categories, the same
				// column the loop below reads from the handler's results.
				rset = new DataResultSet( new String[]{"dFolderID"} );

				String fieldName = "dFolderID";

				if( type.equals( "category" ) )
				{ 
					fieldName = "dCategoryID"; 
				}

				allIds.first();
				
				while( allIds.isRowPresent() )
				{
					String tempId = ResultSetUtils.getValue( allIds, fieldName );
					ResultSet tempRset = rmHandler.rmaGetRecursiveFolderChildren(tempId, type, rsetName);

					if( tempRset != null && !tempRset.isEmpty() )
					{
						rset.merge( "dFolderID", tempRset, false );
					}
					
					allIds.next();
				}
			}
			
			// For folders an empty child set ends the method without touching QueryText;
			// categories carry on even when no children came back.
			if( !type.equals("category") && ( rset == null || rset.isEmpty()) ) 
			{ 
				return CONTINUE; 
			}
			
			int numRows = rset.getNumRows();
			// Default 100; exceeding it fails the search rather than truncating, with the message
			// key chosen by engine.
			int maxAllowed = SharedObjects.getEnvironmentInt("RmaIncludeChildRecordFoldersMaxNum", 100);
			
			if (numRows > maxAllowed)
			{
				String errorString = "csRmaExceededMaxAllowedChildFoldersForVerity";
				
				if( sName.startsWith("DATABASE") )
				{
					errorString = "csRmaExceededMaxAllowedChildFoldersForDB";
				}
				
				String msg = LocaleUtils.encodeMessage( errorString, null, new Integer(maxAllowed), "RmaIncludeChildRecordFoldersMaxNum" );
				throw new ServiceException(msg);
			}

			rset.first();

			while( rset.isRowPresent() )
			{
				addOr = true;
				int curRow = rset.getCurrentRow();
				String fVal = ResultSetUtils.getValue( rset, "dFolderID" );
				
				// Every row but the last asks expandSubQuery for a trailing connector; with three
				// rows indexed 0 to 2, rows 0 and 1 get one and row 2 does not.
				if( curRow >= numRows-1 )
				{ 
					addOr = false; 
				}
				else
				{ 
					addOr = true; 
				}

				// Database engines match on the joined RecordsFoldersMap column; other engines
				// keep the xFolderID field name.
				if( sName.startsWith("DATABASE") )
				{
					fName = "RecordsFoldersMap.dFolderID";
				}	
					
				expandSubQuery( sName, fName, fVal, fQuery, addOr );
				rset.next();
			}


			// Example: QueryText "X", no listingOpConj, operator equals, type folder, id 5 gives
			// "X AND (xFolderID equals 5) " in the engine's syntax, with "X" saved as
			// OriginalQueryText.
			if (queryText.length() > 0)
			{				
				String originalQueryText = queryText;
				StringBuffer tempQBArr;

				if (opConj == null) opConj = "AND";

				tempQBArr = new StringBuffer(queryText);
				tempQBArr.append(' ');
				tempQBArr.append(m_searchConfig.parseElement(opConj, sName, null, null));
				tempQBArr.append(' ');
				tempQBArr.append('(');
				tempQBArr.append(m_searchConfig.parseElement(operator, sName, queryFieldName, id));
				tempQBArr.append(')');
				tempQBArr.append(' ');

				queryText = tempQBArr.toString();

				binder.putLocal( "QueryText", queryText );
				binder.putLocal("OriginalQueryText", originalQueryText);
			}

			// For database engines the OR list goes to FolderQuery and QueryText is rebuilt from
			// the RecordList script, replacing the text built above.
			if( sName.startsWith( "DATABASE" ) )
			{
				if( fQuery.length() > 0 )
				{
					binder.putLocal( "FolderQuery", fQuery.toString() );
				}
				
				rmHandler.checkRecordsFoldersMap();
				prepareDatabseQueryText( "RecordList", binder, s, ws );
			}
			else
			{
				// join with any previous query in addition to the rest of the criteria
				String lookUpString = m_searchConfig.parseElement(operator, sName, queryFieldName, id).toString();

				// tempArr only becomes QueryText at the end of the method, after the category and
				// folder block has run.
				tempArr = expandQuery( sName, fName, fQuery, queryText, id, lookUpString );
			}
		}
		
		// Runs for a folder ID in any mode, but for a category ID only when child folders are off.
		if ( (!includeChildFolders && xCategoryID != null && xCategoryID.length() > 0) || (xFolderID != null && xFolderID.length() > 0) )
		{
			// Add the category and folder criteria to the query
			boolean isAddOr = true;
			// Missing conjunctions default to AND; a missing operator skips that criterion below
			// while the ID is still recorded in includeChildQuery.
			String catOp = binder.getLocal("listingCategoryOp");
			String catOpConj = binder.getLocal("listingCategoryOpConj");
			if (catOpConj == null) catOpConj = "AND";
			String foldOp = binder.getLocal("listingFolderOp");
			String foldOpConj = binder.getLocal("listingFolderOpConj");
			if (foldOpConj == null) foldOpConj = "AND";

			if (queryText == null) queryText = "";
		  	StringBuffer extraQueryText;
		  	// With no prior text the first criterion gets no leading conjunction.
		  	if (queryText.length() == 0)
		  	{
				isAddOr = false;
		  	}

			// If the child-folder path also ran, the string holds both includeChildFolders=1 and
			// includeChildFolders=0.
			includeChildQuery.append("&includeChildFolders=0");

			if (xCategoryID != null && xCategoryID.length() > 0)
			{
				includeChildQuery.append("&listingCategoryID="+xCategoryID);
			}
			if (catOp != null && catOp.length() > 0)
			{
				includeChildQuery.append("&listingCategoryOp="+catOp);
			}
			if (catOpConj != null && catOpConj.length() > 0)
			{
				includeChildQuery.append("&listingCategoryOpConj="+catOpConj);
			}
			if (xFolderID != null && xFolderID.length() > 0)
			{
				includeChildQuery.append("&listingFolderID="+xFolderID);
			}
			if (foldOp != null && foldOp.length() > 0)
			{
				includeChildQuery.append("&listingFolderOp="+foldOp);
			}
			if (foldOpConj != null && foldOpConj.length() > 0)
			{
				includeChildQuery.append("&listingFolderOpConj="+foldOpConj);
			}

			extraQueryText = new StringBuffer(queryText);
			// Example: empty QueryText, category 3 and folder 7, both with operator equals, give "
			// (C)  AND  (F) ", where C and F are the engine fragments for each ID.
			if (xCategoryID != null && xCategoryID.length() > 0 && catOp != null && catOp.length() > 0)
			{
				if (isAddOr)
				{
					extraQueryText.append(' ');
					extraQueryText.append(m_searchConfig.parseElement(catOpConj, sName, null, null));
					extraQueryText.append(' ');
				}
				extraQueryText.append(' ');
				extraQueryText.append('(');
				extraQueryText.append(m_searchConfig.parseElement(catOp, sName, "xCategoryID", xCategoryID));
				extraQueryText.append(')');
				extraQueryText.append(' ');
				isAddOr = true;
			}
			if (xFolderID != null && xFolderID.length() > 0 && foldOp != null && foldOp.length() > 0)
			{
				if (isAddOr)
				{
					extraQueryText.append(' ');
					extraQueryText.append(m_searchConfig.parseElement(foldOpConj, sName, null, null));
					extraQueryText.append(' ');
				}
				extraQueryText.append(' ');
				extraQueryText.append('(');
				extraQueryText.append(m_searchConfig.parseElement(foldOp, sName, "xFolderID", xFolderID));
				extraQueryText.append(')');
				extraQueryText.append(' ');
			}
			queryText = extraQueryText.toString();

			try
			{
				// The combined text is evaluated as a script against the binder, so script content
				// in the listing values or the original query is resolved before storing.
				DynamicHtmlMerger dhtml = new PageMerger(binder, cxt);
				queryText = dhtml.evaluateScript(queryText);
			}
			catch (Exception e)
			{
				throw new ServiceException(LocaleUtils.encodeMessage(
						"csSearchUnableToPrepareQueryText", null), e);
			}

			binder.putLocal("QueryText", queryText);
		}

		if (includeChildQuery.length() > 0)
		{
			// Stored only when at least one listing block ran.
			binder.putLocal("includeChildQuery",includeChildQuery.toString());
		}

		// tempArr is set only by the non-database child-folder path, so for that path this
		// overwrites any QueryText stored by the category and folder block.
		if( ( ( includeChildFolders && !sName.startsWith( "DATABASE" ) ) || !isRecordUser ) && ( tempArr != null && tempArr.length() > 0 ) )
		{
			queryText = tempArr.toString();
			binder.putLocal( "QueryText", queryText );
		}

		return CONTINUE;
	}

	/**
	 * Any exception from the rights lookup is treated as lacking "record.read".
	 */
	protected boolean checkIsRecordUser(UserData userData)
	{
		try
		{
			return RmaAccessSecurityHandler.hasRmaRightsEx(userData, "record.read");
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * Appends one value's match fragment to fQuery, plus a connector unless it is the last. Zone
	 * search writes ` [0.01] "value"` entries separated by commas, hex-encoding folder values as
	 * "z" followed by the hex of a space and the value when xFolderID is listed; database engines
	 * use equals and others hasAsSubstring, joined by the engine's OR. Null or empty values add
	 * nothing, not even a connector.
	 */
	protected void expandSubQuery(String sName, String fName, String fVal, IdcStringBuilder fQuery, boolean addOr) throws DataException
	{
		if (fVal != null && fVal.length() > 0)
		{
			if (m_isVerityZoneSearch)
			{
				try
				{
					fQuery.append(" [0.01] \"");
					if (fName.equals("xFolderID") && m_hexEncodedZoneFields.contains("xFolderID"))
					{
						fQuery.append("z");
						SearchLoader.encodeToHexString( " "+fVal, fQuery);
					}
					else
					{
						fQuery.append(fVal);
					}
					fQuery.append("\"");
				}
				catch (Exception e)
				{
					// Encoding failures are rethrown as DataException carrying only the message.
					throw new DataException(e.getMessage());
				}
			}
			else if( sName.startsWith( "DATABASE" ) )
			{
				fQuery.append(m_searchConfig.parseElement("equals", sName, fName, fVal));
			}
			else
			{
				fQuery.append(m_searchConfig.parseElement("hasAsSubstring", sName, fName, fVal));
			}

			if (addOr)
			{
				if (m_isVerityZoneSearch)
				{
					fQuery.append(',');
				}
				else
				{
					fQuery.append(' ');
					fQuery.append(m_searchConfig.parseElement("OR", sName, null, null));
					fQuery.append(' ');
				}
			}
		}
	}

	/**
	 * Merges the child list fQuery into queryText: when lookUpString is found past the first
	 * character, the text is cut just after it, then " or (children)" and the trimmed rest follow.
	 * Example: "X AND (L) " becomes "X AND (L or (children))". Empty queryText yields just
	 * "(children)"; an empty fQuery returns queryText unchanged.
	 */
	protected StringBuffer expandQuery(String sName, String fName, IdcStringBuilder fQuery, 
			 					String queryText, String id, String lookUpString) throws DataException
	{
		StringBuffer tempArr = null ;

		if (fQuery.length() > 0)
		{
			int index = 0;
			char ch;
			if (queryText.length() > 0)
			{
				String tempQuery = queryText;

				if (id != null && id.length() > 0)
				{
					// find where the id is in the criteria and do a substring on that criteria
					index = queryText.indexOf(lookUpString);
					// A match at index 0 counts as not found, so the whole text is kept before the
					// or.
					if (index > 0)
					{
						index += lookUpString.length();
						// Steps past one trailing '%' and then one closing quote, so a wildcard or
						// quoted value stays whole in the prefix.
						if (queryText.charAt(index) == '%')
							index++;
						ch = queryText.charAt(index);
						if (ch == '`' || ch == '\'' || ch == '\"')
							index++;
						tempQuery = queryText.substring(0,index);
					}
				}


				tempArr = new StringBuffer(tempQuery);
				tempArr.append(' ');
				tempArr.append(m_searchConfig.parseElement("or", sName, null, null));
				tempArr.append(' ');
			}
			else
			{
				tempArr = new StringBuffer();
			}

			tempArr.append('(');
			// Zone lists are wrapped in parentheses and passed as a single value to a
			// zoneWordsListEquals or equals element, so the engine sees one list criterion; the
			// caller's fQuery is modified in place.
			if( m_isVerityZoneSearch )
			{
				fQuery.insert(0, '(');
				fQuery.append(')');
				if (fName.equals("xFolderID") && m_hexEncodedZoneFields.contains("xFolderID"))
				{
					tempArr.append(m_searchConfig.parseElement("zoneWordsListEquals", sName, "zxFolderID", fQuery.toString()));
				}
				else
				{
					tempArr.append(m_searchConfig.parseElement("equals", sName, fName, fQuery.toString()));
				}
			}
			else
			{
				tempArr.append(fQuery);
			}
			tempArr.append(')');

			// append the rest of the criteria after the id
			if (index > 0)
			{
				tempArr.append(queryText.substring(index).trim());
			}

		}
		else
		{
			tempArr = new StringBuffer(queryText);
		}
		return tempArr;
	}

	/**
	 * Fills binder local name from the search config's page for that name and engine; the page is
	 * looked up only when name is "WhereClause" or has no local value yet. Nothing happens when no
	 * page exists, a null result leaves the binder unchanged, and any merge failure becomes a
	 * DataException with only the message.
	 */
	public void constructQueryFrag(String name, DataBinder binder, String sName) throws DataException
	{
		DynamicHtml dhtml = null;
		if ((!name.equals("WhereClause") && (binder.getLocal(name) != null)) ||
			(dhtml = m_searchConfig.getPage(name, sName )) == null)
		{
			return;
		}
		PageMerger pm = new PageMerger(binder, null);
		try
		{
			String result = pm.executeDynamicHtml(dhtml);
			if (result != null)
			{
				binder.putLocal(name, result);
			}
		}
		catch(Exception e)
		{
			throw new DataException(e.getMessage());
		}
	}

	/**
	 * IDC version info.
	 * @return the release information of this class.
	 */
	public static Object idcVersionInfo( Object info )
	{
		// Returns a fixed release-info string; the argument is ignored.
		return "releaseInfo=7.3.5.185,relengDate=2013-07-11 17:07:21Z,releaseRevision=$Rev: 106801 $";
	}
}
