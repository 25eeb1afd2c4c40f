/*
 * Extends the platform search service so that records search results can be security
 * post-filtered, paged by a saved list of page start rows, or returned in full. getSearchResults
 * reads environment and request flags into fields and then runs the inherited search. The
 * overrides of retrieveSearchInfo, setRangeForCaching and getResults switch to the looping
 * retrieveAndFixSearchResults and to rmaGetResults when m_filterSearchResults or
 * m_returnAllSearchResults is set, so those flags must be set before the inherited search runs.
 * m_startRow, m_navOffsetList and m_count are shared state across these calls. getAllSearchResults
 * is a separate action that walks every hit, runs a sub-service for each item, and streams all
 * rows into a file-backed result set.
 */
package norrano;

import commonutils.streambinder.StreamResultSet;
import commonutils.streambinder.StreamResultSetWriter;

import zendatra.common.DynamicHtml;
import zendatra.common.IdcAppendable;
import zendatra.common.IdcAppendableStringBuffer;
import zendatra.common.IdcDateFormat;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.NumberUtils;
import zendatra.common.ParseSyntaxException;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataBinderUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.DataSerializeUtils;
import zendatra.data.FieldInfo;
import zendatra.data.MutableResultSet;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.server.SearchService;
import zendatra.server.WebRequestUtils;
import zendatra.shared.SharedObjects;
import zendatra.util.IdcMessage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class RmaSearchService extends SearchService
{
  /**
   * Set when post-filtering applies for this request; it selects the looping retrieval, the
   * security filter and the custom paging in rmaGetResults.
   */
  protected boolean m_filterSearchResults = false;
  /**
   * Counts fetched batches from 1, so a value above 1 in setRangeForCaching means at least one
   * batch was already merged or streamed, and QuerySelection is then dropped on the row-limited
   * engine path.
   */
  protected int m_count = 1;
  /**
   * Holds page start rows as strings, where index 0 is page 1. It is parsed from
   * SearchNavOffsetList, extended by rmaGetResults and written back, so a later request can jump
   * to the real first row of a page after filtering removed rows.
   */
  protected Vector m_navOffsetList = null;

  /**
   * When true, the filter loop in retrieveAndFixSearchResults stops after one batch instead of
   * re-querying to fill the page.
   */
  protected boolean m_disableFixSearchResultsCount = false;	
  protected boolean m_returnAllSearchResults = false;
  protected boolean m_listNoReadAccess = false;

  protected RmaAccessSecurityHandler m_rmaSecurityHandler = null;
  protected NorraNoHandler m_rmaHandler = null;
  protected RmaCommonHandler		 m_rmaCommonHandler = null;

  // if true, enables post-filtering via procedure
  protected boolean m_isPostFilterResults = false;

  public RmaSearchService()
  {
	  super();	  
  }

  /**
   * Runs the search, post-filtering records results when needed,
   * and logs the search audit trail.
   */
  @Override
  public void getSearchResults()
    throws ServiceException, DataException
  {
	  
	  boolean failed = false;
	 
		// These flags are read fresh on every request, before any of the overridden hooks below
		// can consult them.
		m_disableFixSearchResultsCount = SharedObjects.getEnvValueAsBoolean("DisableFixSearchResultsCount",false);
		m_returnAllSearchResults = StringUtils.convertToBool(m_binder.getLocal("ReturnAllSearchResults"),false);
		
		m_rmaSecurityHandler = (RmaAccessSecurityHandler) getHandler("norrano.RmaAccessSecurityHandler");	
		m_rmaHandler = (NorraNoHandler) getHandler("norrano.NorraNoHandler");
		m_rmaCommonHandler = (RmaCommonHandler) getHandler("norrano.RmaCommonHandler");			
		
		// whether items without read access are listed
		m_listNoReadAccess = SharedObjects.getEnvValueAsBoolean("NorraNoListNoReadAccess", false);

		boolean isForcePostFilter = StringUtils.convertToBool(m_binder.getLocal("isPostFilterSearchResults"), false);			

		boolean isScreening =  StringUtils.convertToBool(m_binder.getLocal("isScreening"), false);
		String sortField = m_binder.getLocal("SortField");
		// A SortField containing a comma after its first character turns off the search cache; a
		// leading comma alone does not, because indexOf must be above 0.
		if (sortField != null && sortField.indexOf(",") > 0)
		{
			m_binder.putLocal("UseSearchCache", "0");
		}

		try
		{
			boolean isCheckSearchCacheNeeded = true;
			if (isCheckSearchCacheNeeded)
			{
				// Filtering is entered when the request forces it or when the handler decides it
				// for the current user's data; m_isPostFilterResults additionally needs the
				// IsPostFilterResults condition variable.
				if (isForcePostFilter || NorraNoHandler.shouldPostFilterRecordsSearchResults(getUserData()))
				{
					m_filterSearchResults = true;
					if (isConditionVarTrue("IsPostFilterResults"))
					{
						m_isPostFilterResults = true;						
					}
					// disable searchservice caching for post-filter results
					m_binder.putLocal("UseSearchCache", "false");
					String offsetList = m_binder.getLocal("SearchNavOffsetList");
					if (offsetList != null && offsetList.length() > 0)
					{
						// The string is split on ',' with '^' as the escape character, which
						// matches the createString call in rmaGetResults that saves the list.
						m_navOffsetList = StringUtils.parseArrayEx(offsetList, ',', '^', true);
					}										
				}
			}

			// keep the query text as given, it is put back for screening after the search
			String qText = m_binder.getLocal("QueryText");
			// The inherited search runs with the flags and locals set above already in place.
			super.getSearchResults();

			if (isScreening)
			{
				// Only text containing a space is URL-encoded before it is put back; any other
				// text is restored unchanged.
				if (qText.contains(" "))
					qText = WebRequestUtils.encodeUrlSegmentForBrowser(qText, m_binder, null);
				m_binder.putLocal("QueryText", qText);
			}

			// Success entries are logged against both category and folder once the search has
			// completed without an exception.
			m_rmaHandler.logSearchAuditTrail(true, "wwSearch", "wwRmaCategory", "dCategoryID");
			m_rmaHandler.logSearchAuditTrail(true, "wwSearch",  "wwRmaFolder", "dFolderID");
		}
		catch(Exception e)
		{
			// failed is set before the rethrow so that the finally block logs the popup-search
			// audit entry as a failure.
			failed = true;
			throw new ServiceException(e);
		}
		finally
		{
			// audit trail to popup search
			
			String type = m_binder.getLocal("type");
			String val  = m_binder.getLocal("listingPathID");
			
			// For a popup search, type "category" logs against the category ID; any other non-null
			// type is treated as a folder and logs against dFolderID.
			if ((type != null) && (val != null))
			{
				if (type.equals("category"))
				{
					m_binder.putLocal("dCategoryID",val);
					m_rmaHandler.logSearchAuditTrail(failed,"wwSearch","wwRmaCategory","dCategoryID");
				}
				else
				{
					m_binder.putLocal("dFolderID",val);
					m_rmaHandler.logSearchAuditTrail(failed,"wwSearch","wwRmaFolder","dFolderID" );
				}
			}
		}
  }

	/**
	 * Copies the three auxiliary metadata query settings from the request binder into the search
	 * binder, each only when present, so absent values leave the target binder unchanged.
	 */
	protected void setAuxMetaValues(DataBinder binder)
    {
      String auxMetaFromTableNames      = m_binder.getLocal("AuxMetaFromTableNames");
      String extAuxMetaWhereClause      = m_binder.getLocal("ExtAuxMetaWhereClause");
      String  auxMetaWhereClause        = m_binder.getLocal("AuxMetaWhereClause");
      
      if(auxMetaFromTableNames != null)
      {
    	  binder.putLocal("AuxMetaFromTableNames", auxMetaFromTableNames);
      }
      if(extAuxMetaWhereClause != null)
      {
    	  binder.putLocal("ExtAuxMetaWhereClause", extAuxMetaWhereClause);	  
      }
      if(  auxMetaWhereClause != null)
      {
    	  binder.putLocal("AuxMetaWhereClause",  auxMetaWhereClause);   	  
      }      
    }
  
  @Override
  protected void retrieveSearchInfo(DataBinder binder)
    throws ServiceException, DataException
  {
	  
	boolean  isNoWhereClause =  isConditionVarTrue("noDocWhereClause");
    boolean isRmaAddDocWhereClauseForScreening =  SharedObjects.getEnvValueAsBoolean("RmaAddDocWhereClauseForScreening",false);
    String searchQueryFormat = m_binder.getLocal("SearchQueryFormat");
    
    // The auxiliary settings are passed on only for database-format queries.
    if((searchQueryFormat != null) && (searchQueryFormat.equals("DATABASE")))
    {
    	setAuxMetaValues(binder);
    }    
    
    // The common security filter is cleared only when the query has no document where clause,
    // screening does not require one, and procedure post-filtering is off; otherwise the filter
    // stays in the query.
    if(!m_isPostFilterResults && isNoWhereClause && !isRmaAddDocWhereClauseForScreening)
    {
        binder.putLocal("CommonSearchSecurityFilter", "");    	
    }
    
    // check whether to perform post-filter
    if ((m_searchActionType == 0) && (m_filterSearchResults || m_returnAllSearchResults))
    {
    	retrieveAndFixSearchResults(binder);
    }
    else
    {
      super.retrieveSearchInfo(binder);
    }
  }

  @Override
  public DataBinder prepareLocalSearch(IdcDateFormat searchDateFormat)
    throws ServiceException, DataException
  {
    DataBinder binder =  super.prepareLocalSearch(searchDateFormat);

    // QueryCollection and ReturnAllSearchResults are carried into the local-search binder only
    // when non-empty, so an empty request value keeps whatever the inherited preparation produced.
    String queryColl = m_binder.getLocal("QueryCollection");
    if (queryColl != null && queryColl.length() > 0)
    {
      binder.putLocal("QueryCollection", "" + queryColl);
    }

    String returnAllResults = m_binder.getLocal("ReturnAllSearchResults");    
    if (returnAllResults != null && returnAllResults.length() > 0)
    {
      binder.putLocal("ReturnAllSearchResults", returnAllResults);
    }

    return binder;
  }

  @Override
  public  DataResultSet getResults(DataBinder binder, boolean isOnlyResult)
    throws ServiceException, DataException
  {
    // check if
	// 1) return a post filtered (if any) results
	// 2) return all search results requested

	if ( (m_listNoReadAccess == false) && 
	     (m_disableFixSearchResultsCount == false) && 
	     (m_filterSearchResults == true) || (m_returnAllSearchResults == true))
	{
		return rmaGetResults(binder, isOnlyResult);
	}
	else
	{
		return super.getResults(binder,isOnlyResult);
    }
  }

  /**
   * function executed for post-filter results
   * @param binder
   * @throws DataException
   * @throws ServiceException
   */
  protected void  retrieveAndFixSearchResults(DataBinder binder)
    throws DataException, ServiceException
  {
    // Queries in batches, numbering each batch's rows, filtering them and merging them into one
    // result set. It stops when a batch yields a page's worth of rows, all results are fetched,
    // the source runs out, or the row limit is hit.
    checkConfiguration();
    try
    {
      boolean continueSearch = true;
      boolean copyFieldInfo = true;
      DataResultSet drset;
      Vector info;
      FieldInfo temp;
      // Accumulates the filtered rows of every batch; its field layout is copied from the first
      // batch only, through copyFieldInfo.
      MutableResultSet  results= RecordsProcessingUtils.createMutableResultSet(null);
      String orignalQueryText = binder.getLocal("QueryText");

      // this is useful setting for post-filtered search
      m_startRow = DataBinderUtils.getLocalInteger(binder, "StartRow", 1);

      /* determine the current page */
      int pageNum = NumberUtils.parseInteger(m_binder.getAllowMissing("PageNumber"), 1);
      int size = 0;
      // For example, an offset list of "1,18,40" with PageNumber 3 gives m_startRow 40; a
      // PageNumber beyond the list size keeps the StartRow value.
      if (m_navOffsetList != null)
      {
        size = m_navOffsetList.size();
      }

      // set value of a start row only if its coming from navgation link
      // if not from the navigation link, the start row will be same as 1
      if ((size > 0) && (pageNum > 0) && (size >= pageNum))
      {
        m_startRow = NumberUtils.parseInteger(
                       (String)m_navOffsetList.elementAt(pageNum - 1), 1);
      }

      while (continueSearch == true)
      {
        // setRangeForCaching writes StartRow and the row counts from m_startRow, so each pass
        // queries the window that follows the previous one.
        setRangeForCaching(binder);
        // run the search
        m_result = m_sManager.retrieveSearchInfo(binder, m_fieldNames, m_numFieldNames,
                             m_searchActionType, this);

        /* Parse search results into tempBinder structure */
        BufferedReader bReader = new BufferedReader(new StringReader(m_result));

        // Each batch is parsed into a copy of the binder, so its TotalRows, HasMoreRows and
        // SearchResults are read from that copy.
        DataBinder tmpBinder = binder.createShallowCopy();
        DataSerializeUtils.parseHdaEncodingEx(tmpBinder, m_result);
        tmpBinder.receive(bReader);

        // A search error ends the loop with the engine's StatusMessage as the exception text.
        if(DataBinderUtils.getBoolean(tmpBinder, "isSearchError", false))
        {
          String msg = tmpBinder.getLocal("StatusMessage");
          throw new ServiceException(msg);
        }

        drset = ((DataResultSet)tmpBinder.getResultSet("SearchResults"));
        if (drset != null)
        {
          drset.setDateFormat(LocaleResources.m_iso8601Format);

          // create a rowcount column
          info = new Vector();
          temp = new FieldInfo();
          temp.m_name = "rowCount";
          info.addElement(temp);

          // The added rowCount column records each row's absolute position before filtering; with
          // m_startRow 21, rows are numbered 21, 22 and so on. rmaGetResults later reads this
          // column to find the real end row.
          drset.mergeFieldsWithFlags(info, 0);
          drset.getFieldInfo("rowCount", temp);
          int orgRawEndCount = 0;  // non-filtered items count
          int rowCount =         0;

          // number each row by its position in the overall results
          for (drset.first(); drset.isRowPresent(); drset.next())
          {
            drset.setCurrentValue(temp.m_index, "" + (m_startRow + rowCount));
            rowCount++;
          }

          // The raw count is taken before filtering, so m_startRow later advances past every
          // fetched row, including the ones filtering removes.
          orgRawEndCount = drset.getNumRows();

          /*
           * apply records security post-filtering unless the query runs without
           * a document where clause (noDocWhereClause) and screening does not
           * require one.
           */
          boolean  isNoWhereClause =  isConditionVarTrue("noDocWhereClause");
          boolean isRmaAddDocWhereClauseForScreening =  SharedObjects.getEnvValueAsBoolean("RmaAddDocWhereClauseForScreening",false);

          // security with respect to current user settings
          if (m_filterSearchResults && (m_isPostFilterResults ||
                                          !isNoWhereClause || isRmaAddDocWhereClauseForScreening))
          {
  			// endCount, read just after this call, is the number of rows left in the batch.
  			m_rmaSecurityHandler.rmaGetAccessPrivilegesOnChildEntriesEx(drset,false,false,false); 
          }
          int endCount = drset.getNumRows();

          //get TotalRows and HasMoreRows
          int totalRows = DataBinderUtils.getInteger(tmpBinder, "TotalRows", -1);
          boolean hasMoreRows = DataBinderUtils.getBoolean(tmpBinder, "HasMoreRows", false);
          boolean isMaxResultsLimitReached = DataBinderUtils.getBoolean(binder, "isMaxResultsLimitReached", false);

          // Enough data example: with ReturnAll, totalRows 500, m_startRow 401 and 100 raw rows,
          // 401+100 > 500 stops the loop. When filtering, the loop stops once this batch alone
          // holds at least m_rowCount rows.
          if ((m_returnAllSearchResults && ((totalRows!=-1 && (m_startRow + orgRawEndCount > totalRows)) || (totalRows == -1 && !hasMoreRows)))
              ||
              (!m_returnAllSearchResults && m_filterSearchResults && (endCount >= m_rowCount)))
          {
            //we got enough data
            continueSearch = false;
          }
          // prevent infinite loop
          else if (m_listNoReadAccess 		||
                   m_disableFixSearchResultsCount ||
                   (orgRawEndCount == 0) ||
                   !((m_startRow + orgRawEndCount <= totalRows) || hasMoreRows))
          {
            //no more rows to query, stop with the current results
            continueSearch = false;
          }
          else if (isMaxResultsLimitReached)
          {
            //row limit reached, no more rows can be queried
            continueSearch = false;
          }
          else
          {
            // re-query and re-filter starting at the row that we left
            // off last time
            binder.putLocal("HasMoreRows", "0");
            m_startRow += orgRawEndCount;
            if (orignalQueryText != null)
              binder.putLocal("QueryText",orignalQueryText);
          }

		  // Merging is skipped only when m_disableFixSearchResultsCount and m_listNoReadAccess are
		  // both true without ReturnAll; in that case the single batch, optionally sorted, becomes
		  // SearchResults directly.
		  if (m_returnAllSearchResults || !m_disableFixSearchResultsCount || !m_listNoReadAccess)
		  {
	          // merge the filtered rows into the combined resultset
	          if (copyFieldInfo == true)
	          {
	            results.mergeFields(drset);
	            copyFieldInfo = false;
	          }
	          // we don't try to keep row order if row has been filtered out
	          results.merge(null, drset, false);
	          results.setDateFormat(drset.getDateFormat());
              m_count++;
		  }
          else
          {
		  	if(StringUtils.convertToBool((String)tmpBinder.getLocal("SortSearchResultAfterQuery"), false))
		  	{
              sortResult(drset, tmpBinder);
		  	}
          
      	  	binder.addResultSet("SearchResults", drset);
          }
        }
        else
        {
          continueSearch = false;
        }
        // Cleared after each pass so the next batch's raw text replaces it.
        m_result = null;
      }

	  // Uses the same condition as the merge above, so the combined set replaces SearchResults
	  // only when batches were merged into it.
	  if (m_returnAllSearchResults  ||  !m_disableFixSearchResultsCount || !m_listNoReadAccess)
	  {
        // add to binder
        binder.addResultSet("SearchResults", results);
	  }
    }
    catch (IOException e)
    {
      createServiceException(e, null);
    }
  }

  /**
   * Cuts the current page out of the merged SearchResults and, for the only result, works out page
   * count, row range and navigation rows. The start offset is m_startRow minus the binder's
   * StartRow plus 1, so equal values of 41 and 41 give row 1.
   */
  public DataResultSet  rmaGetResults(DataBinder binder, boolean isOnlyResult)
  throws ServiceException, DataException
  {
	// row where search result starts (before filter)  
	int rsetStartRow = (m_startRow - DataBinderUtils.getLocalInteger(binder, "StartRow", 1))+1; 
	
	ResultSet raw = binder.getResultSet("SearchResults");
	MutableResultSet rawData;	
	int count = 0; 

	// The cast assumes SearchResults is a DataResultSet; the merged set built in
	// retrieveAndFixSearchResults comes from RecordsProcessingUtils.
	rawData = (DataResultSet) raw;
	count = rawData.getNumRows();
	
	// copy the relevant part.
	DataResultSet cooked = new DataResultSet();
	cooked.copyFieldInfo(raw);
	cooked.setDateFormat(raw.getDateFormat());

	// Example: a start of 1 with m_rowCount 20 gives end row 20, clamped to the available row
	// count; ReturnAll takes every remaining row.
	int endRow = rsetStartRow + m_rowCount - 1;
	
	//the caller wants all the search results
	String returnAllStr = m_binder.getLocal("ReturnAllSearchResults");
	boolean isReturnAll = StringUtils.convertToBool(returnAllStr,false);

	if( isReturnAll ) 
	{
		endRow = count;				
	}
	else if( count < endRow )
	{
		endRow = count;		
	}
  
	// Rows are addressed 1-based here and 0-based in the result set; each row vector is cloned, so
	// cooked does not share vectors with the raw set.
	for( int i = rsetStartRow; i <= endRow; i++ )
	{
		Vector v = rawData.getRowValues(i-1);
		cooked.addRow((Vector)v.clone());
    }
    
    // An empty page returns before any paging locals are set.
    if(cooked.isEmpty())
    {    	
    	return cooked;
    }

	if(isOnlyResult && !isReturnAll)
	{
		String curPage = m_binder.getAllowMissing("PageNumber");
		int totalRows = DataBinderUtils.getInteger(binder, "TotalRows", -1);
		int numPages = NumberUtils.parseInteger(curPage, 1);
		int actualEndRow = endRow;

		FieldInfo[] infoList = ResultSetUtils.createInfoList(cooked, new String[]{"rowCount"}, true); 

		// get the last row
		Vector endV = cooked.getRowValues(endRow - 1);   

		// The last copied row's rowCount value gives its absolute position in the unfiltered
		// results; an unparsable value falls back to count.
		actualEndRow = NumberUtils.parseInteger((String)endV.elementAt(infoList[0].m_index),count); 		

		//Figure out number of pages
		if(totalRows > actualEndRow || count > (endRow + rsetStartRow))
		{
          binder.putLocal("HasMoreRows", "1");
        }

        if((actualEndRow > totalRows) && (totalRows != -1))
        {
    	  endRow = totalRows;
        }

        // Only one page beyond the current one is ever listed: PageNumber 2 with more rows gives
        // NumPages 3.
        if(DataBinderUtils.getBoolean(binder, "HasMoreRows", false))
        {
          numPages++;        		            	  
        }
          		
        m_binder.putLocal("NumPages", Integer.toString(numPages));
          		
        // Figure out which pages to display
          		
        int startRow = DataBinderUtils.getLocalInteger(binder, "StartRow", 1);
          		
        // With no PageNumber this is the first page, so a new offset list is started at the
        // current StartRow.
        if (curPage == null)
        {
          curPage = "1";
          m_binder.putLocal("PageNumber", curPage);
          m_navOffsetList = new Vector();
          m_navOffsetList.addElement(""+startRow);
        }

        // Set start and end.
        m_binder.putLocal("StartRow", ""+startRow);
        m_binder.putLocal("EndRow", ""+actualEndRow);

        int curPageInt = Integer.parseInt(curPage);

        // End row of current page plus one should be start row of the next page
        if ((m_navOffsetList != null) &&
              (m_navOffsetList.size() < curPageInt + 1))
        {
          m_navOffsetList.addElement(""+(actualEndRow + 1));
        }

        // Add a row for each page.
        String[] pageNumListFields = {"HeaderPageNumber", "PageReference",
                             "PageNumber", "StartRow", "EndRow"};
        DataResultSet drset = new DataResultSet(pageNumListFields);
          		
        // Each row repeats the page number as header and reference and carries the current page.
        // Row ranges default to fixed m_rowCount blocks (rows 21 to 40 for i=1 with 20 per page),
        // but saved offsets override them.
        for (int i = 0; i < numPages; i++)
        {
          Vector v = drset.createEmptyRow();
          String pageNum = Integer.toString(i + 1);
          v.setElementAt(pageNum, 0);
          v.setElementAt(pageNum, 1);
          v.setElementAt(curPage, 2);
            
          // compute page range
    	  startRow = (m_rowCount * i) + 1;
          endRow = m_rowCount * (i + 1);
          if (m_navOffsetList != null)
          {
            startRow = Integer.parseInt((String)m_navOffsetList.elementAt(i));
            if (m_navOffsetList.size() > i + 1)
            {
              endRow = Integer.parseInt((String)m_navOffsetList.elementAt(i + 1)) - 1;
            }
            else
            {
              endRow = startRow + m_rowCount - 1;
            }
          }
            
          // totalRows may be -1 telling us that the complete row data is not
          // being retrieved
          if ((endRow > totalRows) && (totalRows != -1))
          {
            endRow = totalRows;
          }
          v.setElementAt(Integer.toString(startRow), 3);
          v.setElementAt(Integer.toString(endRow), 4);
          drset.addRow(v);
        }

          // NavigationPages and the saved offset list go to the request binder, not the search
          // binder that was passed in.
          m_binder.addResultSet("NavigationPages", drset);

          if (m_navOffsetList != null)
          {
            // Saved with ',' and '^' so getSearchResults can parse it back on the next page
            // request.
            m_binder.putLocal("SearchNavOffsetList", 
                    StringUtils.createString(m_navOffsetList, ',','^'));  
          }
    }
 
 	return cooked;
  }

  /**
   * Sets the start row and row count of the next query when results
   * are post-filtered or all results are returned.
   */
  @Override
  public void setRangeForCaching(DataBinder binder)
  {
	// As in getResults, && groups first, so ReturnAll alone takes this branch.
	if ((m_filterSearchResults) &&
		(m_disableFixSearchResultsCount==false) && 
		(m_listNoReadAccess==false) 
		|| (m_returnAllSearchResults==true) ) 
	{
		// MaxResults defaults to 200 when missing or unparsable, and becomes the batch size.
		int maxResults = NumberUtils.parseInteger(binder.getEnvironmentValue("MaxResults"), 200);
		
		//for ReturnAll case, reset the row count to maxResults
		if ( m_returnAllSearchResults )
		{
			// For ReturnAll, m_rowCount becomes MaxResults, so rmaGetResults' page size equals the
			// batch size; in both branches count starts as MaxResults.
			m_rowCount = maxResults;
		}
		
		int start = m_startRow;
		int count = maxResults ;
		if ( m_returnAllSearchResults )
		{
			count = m_rowCount;
		}
		String rowCountOverride = m_binder.getLocal("RowCountOverride");
		if((rowCountOverride != null) && (rowCountOverride.length() > 0))
    	{
			// A non-empty RowCountOverride wins; getAllSearchResults sets it to 1000 or 2000 per
			// pass.
			count = NumberUtils.parseInteger(rowCountOverride, 200);
    	}
		
		String indexEngineName = SharedObjects.getEnvironmentValue("SearchIndexerEngineName");
		m_binder.getLocal("SearchEngineName");

// OracleTextSearch is handled differently
		if (indexEngineName.equalsIgnoreCase("OracleTextSearch")) 
		{
// oracle imposed 2048 row max issue
			if (m_count>1) {binder.removeLocal("QuerySelection");}
			// Example: start 2000 with count 200 gives count 49, the rows up to 2048.
			// isMaxResultsLimitReached is also set, which makes retrieveAndFixSearchResults stop
			// after this batch.
			if (start+count>2048) {
				count = 2048-start+1;
				binder.putLocal("isMaxResultsLimitReached", "1");
			}
		}

// since we have post filters the m_startRow may not be the count row that we are at
// bacause of possible filtered out rows so its difficult to set and count to the correct value

		binder.putLocal("StartRow", ""+start);
		// ResultCount and RowCount get the same value, so the engine window and the page size
		// agree.
		binder.putLocal("ResultCount", ""+count);
		binder.putLocal("RowCount", ""+count);
	}
	else
	{
		super.setRangeForCaching(binder);
	}
  }

  
  @Override
  protected void buildResponsePage(boolean isError)
      throws ServiceException
    {
      // Report search services that succeeded and did not ask for the data section render their
      // page here; every other case uses the inherited response page.
      boolean getDataSection = isConditionVarTrue("getDataSection");
      boolean isReportSearchService = isConditionVarTrue("isReportSearchService");      
      
      if (!isError && !getDataSection && isReportSearchService)
      {
    	if (!isError)
    	{
    	  try
    	  {
    	    String isoEncoding = null;
    	    // The Java encoding is derived from the request and, when found, stored as
    	    // ClientEncoding, with its ISO name stored as PageCharset.
    	    String javaEncoding = DataSerializeUtils.determineEncoding(m_binder, null);
    	    
    	    if (javaEncoding != null)
    	    {
    	      m_binder.setEnvironmentValue("ClientEncoding", javaEncoding);
    	      isoEncoding = DataSerializeUtils.getIsoEncoding(javaEncoding);
    	    }
    	    if (isoEncoding != null)
    	    {
    	      m_binder.setEnvironmentValue("PageCharset", isoEncoding);
    	    }
    	    
    	    DynamicHtml dynHtml = null;
    	    dynHtml = determineResponsePage(false);

  	      // a page with UTF8 source encoding is sent as UTF-8
  	      if ((dynHtml.m_sourceEncoding != null) &&
  	           dynHtml.m_sourceEncoding.equalsIgnoreCase("UTF8"))
  	      {
  	        javaEncoding = "UTF8";
  	        isoEncoding = "UTF-8";
  	        m_binder.setEnvironmentValue("ClientEncoding", "UTF8");
  	        m_binder.setEnvironmentValue("PageCharset", "UTF-8");
  	      }
    	    // Timing and page statistics are gathered only when the pagecreation trace is active.
    	    long startTime = 0;
    	    boolean isTracingPageCreation = SystemUtils.isActiveTrace("pagecreation");
    	    if (isTracingPageCreation)
    	    {
    	      startTime = System.currentTimeMillis();
    	    }
    	    
    	    m_pageMerger.outputDynamicHtmlPage(dynHtml);
    	    if (isTracingPageCreation)
    	    {
    	      long endTime = System.currentTimeMillis();
    	      long diff = endTime - startTime;
    	      Report.trace("pagecreation", "Time to generate page: " + diff, null);
    	      StringBuffer buf = new StringBuffer();
    	      IdcAppendable appendable = new IdcAppendableStringBuffer(buf);
    	      m_pageMerger.appendPageStatistics(appendable);
    	      Report.trace("pagecreation", buf.toString(), null);
    	    }
    	  }
          catch(IOException e)
          {
              // With isReportToErrorPage set, the I/O failure becomes a status message and the
              // flag is removed; otherwise a service exception is raised with the page-merger
              // message key.
              String isScriptAbort = m_binder.getLocal("isReportToErrorPage");
              if(StringUtils.convertToBool(isScriptAbort, false))
              {
                  m_binder.removeLocal("isReportToErrorPage");
                  isError = true;
                  setStatusMessageEx(e.getMessage(),e);
              }
              else
              {
                  createServiceException(e, "!csPageMergerUnableToGenerateHtmlPage");
              }
          }
    	  catch (ParseSyntaxException e)
    	  {
  	        String errMsg = "!csPageMergerUnableToGenerateHtmlPage";
  	        createServiceException(e, errMsg);
    	  }
    	}
      }
      else
      {
        super.buildResponsePage(isError);
      }
      
    }

    /**
     * Runs a sub-service on every search hit and returns all rows as a streamed result set. The
     * sub-service name comes from the action's first parameter or, failing that, from the local
     * subServiceGetAllSearchResults.
     */
    public void getAllSearchResults()
            throws DataException, ServiceException
          {

            int numParams = m_currentAction.getNumParams();
            String serviceToExc = null;
            if (numParams > 0)
            {
              serviceToExc = m_currentAction.getParamAt(0);
            }
            else
            {
              serviceToExc = m_binder.getLocal("subServiceGetAllSearchResults");
            }
            m_rmaSecurityHandler = (RmaAccessSecurityHandler) getHandler("norrano.RmaAccessSecurityHandler");    
            m_rmaCommonHandler = (RmaCommonHandler) getHandler("norrano.RmaCommonHandler");
            // the caller wants all the search results that pass security to be returned
            m_returnAllSearchResults = true;

            boolean isForcePostFilter = StringUtils.convertToBool(m_binder.getLocal("isPostFilterSearchResults"), false);

            if (isForcePostFilter || NorraNoHandler.shouldPostFilterRecordsSearchResults(getUserData()))
            {
                m_filterSearchResults=true;
                if (isConditionVarTrue("IsPostFilterResults"))
                {
                        m_isPostFilterResults = true;                  
                }
            }

            checkConfiguration();

            // preprocess the query text
            String queryText = m_binder.get("QueryText");
            if (queryText != null)
            {
              queryText = queryText.trim();
            }
            try
            {
              // While the query text is prepared, a stack message naming QueryText is pushed for
              // error reporting; the finally block pops it whether or not preparation failed.
              if (m_pageMerger.m_isReportErrorStack)
              {
                String msg = LocaleUtils.encodeMessage("csDynHTMLEvalVariableInMethod", null, "SearchService.getSearchResults", "QueryText");
                m_pageMerger.pushStackMessage(msg);
              }
              queryText = m_queryConfig.prepareQueryText(queryText, m_binder, this);

            }
            catch (Exception e)
            {
              String msg = LocaleUtils.encodeMessage("csSearchUnableToEvaluateScript", 
                                                     e.getMessage(), queryText);
              throw new DataException(msg);
            }
            finally
            {
              if (m_pageMerger.m_isReportErrorStack)
              {
                m_pageMerger.popStack();
              }
            }
            // set this prepared query text
            m_binder.putLocal("QueryText", queryText);

            // prepare for local search
            IdcDateFormat searchDateFormat = LocaleResources.m_iso8601Format;
            // The prepared local-search binder supplies the final QueryText, trimmed and stored
            // back as the query used for every pass.
            DataBinder db  = prepareLocalSearch(searchDateFormat);
            // finish setting variables used for the search

            // put in binder as cached so it can be retrieved in
            // getSearchResults method later.
            m_binder.putLocal("QueryText", db.getLocal("QueryText").trim());

            try
            {
              boolean continueSearch = true;

              //Store original query string so that can be used to requery if need
              String orignalQueryText = m_binder.getLocal("QueryText");

              m_startRow =1;

              // write the header of request result
              StreamResultSetWriter  srsWriter = new StreamResultSetWriter();
              srsWriter.writeHDAHeader();
              DataBinder propsDB = new DataBinder();
              propsDB.m_blDateFormat = LocaleResources.m_iso8601Format;
              srsWriter.writeHDAProperties(propsDB);
              // maintain the docid  and dids  that are already processed, to avoid duplicates

              Map prevMap = new HashMap();
              Map currMap = new HashMap();
              boolean isFirst = true;
              int count = 0;
              int totalRows = -1;
              int numItemsProc = 0;
              int numItemsErr  = 0;

              while(continueSearch == true)
              {
                count++;
                // restrict the number of rows per query
                m_binder.setEnvironmentValue("MaxResults", "1000");
                m_binder.putLocal("RowCountOverride", "1000"); //if any service says differently
                if (count>1) 
                {
                   m_binder.setEnvironmentValue("MaxResults", "2000");
                   m_binder.putLocal("RowCountOverride", "2000"); //if any service says differently
                }

                setRangeForCaching(m_binder);
                // run the search
                m_result = m_sManager.retrieveSearchInfo(m_binder, m_fieldNames, m_numFieldNames, m_searchActionType, this);

                /* Parse search results into tempBinder structure */
                BufferedReader bReader = new BufferedReader(new StringReader(m_result));

                DataBinder tmpBinder = m_binder.createShallowCopy();
                DataSerializeUtils.parseHdaEncodingEx(tmpBinder, m_result);
                tmpBinder.receive(bReader);
                
                if(DataBinderUtils.getBoolean(tmpBinder, "isSearchError", false))
                {
                  String msg = tmpBinder.getLocal("StatusMessage");
                  throw new ServiceException(msg);
                }
                Report.trace("rma.freeze", "retrieved search results (iteration - " + count + ")", null);
                DataResultSet drset = ((DataResultSet)tmpBinder.getResultSet("SearchResults"));
                if (drset != null && !drset.isEmpty())
                {

                  drset.setDateFormat(LocaleResources.m_iso8601Format);
                  drset.getNumRows();
                  int countAfterFilter = 0;

                  // security with respect to current user settings
                  if (m_filterSearchResults && m_isPostFilterResults)
                  {
                    m_rmaSecurityHandler.rmaGetAccessPrivilegesOnChildEntriesEx(drset, false, false, false);
                    countAfterFilter = drset.getNumRows();
                    Report.trace("rma.freeze", "post filterd (iteration - " + count + "   row count=" + countAfterFilter + "))", null);
                  }

                  // get total rows and HasMoreRows set by the call
                  if (totalRows < 0)
                  {
                    totalRows =  DataBinderUtils.getInteger(tmpBinder, "TotalRows", -1);
                    m_binder.putLocal("DisableTotalItemsSearchQuery", "1");
                  }

                  boolean hasMoreRows = DataBinderUtils.getBoolean(tmpBinder, "HasMoreRows", false);
                  Report.trace("rma.freeze", "totalRows=" + totalRows + "hasMoreRows=" + hasMoreRows, null);


                  FieldInfo[] fi = ResultSetUtils.createInfoList(drset, new String[]{"dID", "dDocName"}, false);
                  int lastRowOfProcessedItem = -1;
                  // process the resultset now
                  // keep the original local data to restore after processing
                  Properties orgLocalData = (Properties) m_binder.getLocalData().clone();
                  for (drset.first(); drset.isRowPresent(); drset.next())
                  {
                    String dID =  drset.getStringValue(fi[0].m_index);
                    String docName = drset.getStringValue(fi[1].m_index);

                    // check if already processed the current item, if so, ignore and process the next
                    // one
                    Object tempID = prevMap.get(dID);
                    if (tempID == null)
                    {
                      try
                      {
                        // populate m_binder with row values
                        if (lastRowOfProcessedItem < 0)
                        {
                          int currentRow = drset.getCurrentRow();
                          if (currentRow > 0)
                          {
                            lastRowOfProcessedItem = currentRow+1;
                          }
                          else
                          {
                            lastRowOfProcessedItem =  0;
                          }

                        }

                        // The row map is merged into the locals, and its dID is recorded before
                        // the sub-service runs; a failure is logged with the document name and
                        // counted, and the loop goes on to the next row.
                        m_binder.m_localData.putAll(drset.getCurrentRowMap());
                        currMap.put(dID, dID);
                        executeService(serviceToExc);
                        numItemsProc++;
                        Report.trace("rma.freeze", "numItemsProc=" +numItemsProc + "procIDList size=" + currMap.size(), null);

                      }
                      catch(Exception e)
                      {
                        Report.error("rma.freeze", e, new IdcMessage("csRMAUnableToFreezeContent", docName));
                        numItemsErr++;
                      }
                    }
                  }

                  // restore the original environemnt values
                  m_binder.setLocalData(orgLocalData);

                  if (lastRowOfProcessedItem >= 0)
                  {
                    m_startRow += lastRowOfProcessedItem;
                  }

                  int tempTotalcount = numItemsProc + numItemsErr;

                  // The loop ends when processed plus failed items reach totalRows, when there is
                  // no total and no more rows, or when the batch held no new item.
                  if ((totalRows != -1 && (tempTotalcount >= totalRows)) || (totalRows == -1 && !hasMoreRows) || lastRowOfProcessedItem < 0)
                  {
                    //we got enough data
                    continueSearch = false;
                  }
                  else
                  {
                    // re-query and re-filter starting at the row that we left
                    // off last time
                    m_binder.putLocal("HasMoreRows", "0");
                    if (orignalQueryText != null)
                    {
                      m_binder.putLocal("QueryText",orignalQueryText);
                    }
                    
                  }
                  Report.trace("rma.freeze", "continueSearch=" +continueSearch + "  numItemsProc=" + numItemsProc + " numItemsErr=" + numItemsErr, null);
                  // write the row set to the output stream, keep using StreamResultSetWriter
                  if (isFirst == true)
                  {
                    srsWriter.writeRSHeader("SearchResults", drset);
                  }
                  drset.first();
                  srsWriter.writeRSRows(drset);
                  Report.trace("rma.freeze", "end writing to streaming result set (iteration - " + count + ")", null);
                  m_count++;
                  // This batch's IDs become the duplicate check for the next batch.
                  prevMap = currMap;
                  currMap = new HashMap();
                }//if (drset != null)
                else
                {
                  // A missing or empty batch ends the loop; the header is still written if nothing
                  // was written before.
                  continueSearch = false;
                  if (isFirst == true)
                  {
                    srsWriter.writeRSHeader("SearchResults", drset);
                  }
                  Report.trace("rma.freeze", "SearchResults is empty (iteration - " + count + ")", null);
                }
                m_result = null;
                isFirst = false;
              }

              // After the end marker the file is closed and reopened as a stream result set; the
              // inData local points to it with a "file:" prefix.
              srsWriter.writeRSEnd();

              // pointer to results
              String filepath = srsWriter.getFilepath();
              srsWriter.close();

              // load the file to a stream result set
              StreamResultSet streamRS = new StreamResultSet();
              streamRS.initStandAlone(filepath, "SearchResults", propsDB);
              streamRS.first();

              // add the result set to the binder
              m_binder.putLocal("inData", "file:" + filepath);
              m_binder.addResultSet("SearchResults", streamRS);
              Report.trace("rma.freeze", "number of items frozen =" + numItemsProc + " (iteration - " + count + ")", null);
            }
            catch (IOException e)
            {

              createServiceException(e,null);
            }
      }

  /**
   * Returns a fixed build-information string and ignores its argument.
   */
  public static Object idcVersionInfo(Object o)
    {
        return "releaseInfo=7.3.5.185,relengDate=2013-07-11 17:07:21Z,releaseRevision=$Rev: 106801 $";
    }
    
}
