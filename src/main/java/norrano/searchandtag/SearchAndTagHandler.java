/*
 * Implements the service actions for a search-and-update feature over a configured metadata set,
 * and for saving, listing, loading and deleting scheduled runs of it. A request usually flows in
 * four steps. Search text is parsed into a criteria result set. Query text is built from that set.
 * A SQL SELECT is then assembled from per-metadata-set table, join, ambiguity and security
 * information. Finally, batched UPDATE statements are applied to the matching rows. The
 * per-metadata-set information is built by getMetadataSetQueryInfo as one flat Properties keyed
 * "<metaSet>_<name>", and it is cached on the service under "metaSetQueryInfo" so later steps in
 * the same request reuse it. Scheduled runs are stored as serialized binders: one index file lists
 * the events, and one file per event holds the request's local values.
 */
package norrano.searchandtag;

import commonutils.util.CUCommonUtils;

import zendatra.common.FileUtils;
import zendatra.common.IdcStringBuilder;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.NumberUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.common.Validation;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.MutableResultSet;
import zendatra.data.PropParameters;
import zendatra.data.QueryUtils;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetFilter;
import zendatra.data.ResultSetUtils;
import zendatra.data.fileresultset.FileResultSet;
import zendatra.resource.ResourceUtils;
import zendatra.server.DirectoryLocator;
import zendatra.server.PageMerger;
import zendatra.server.SearchIndexerUtils;
import zendatra.server.SecurityImplementor;
import zendatra.server.Service;
import zendatra.server.ServiceHandler;
import zendatra.shared.CommonSearchConfig;
import zendatra.shared.PluginFilters;
import zendatra.shared.SecurityUtils;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserData;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;

import norrano.RmaAccessSecurityHandler;

public class SearchAndTagHandler extends ServiceHandler
{
	/**
	 * Subdirectory of the application data directory that holds the scheduled-run index and
	 * per-event files; paths are built by plain concatenation, so the trailing slash is what
	 * separates it from the file names.
	 */
	public static String m_ScheduledSNTDir = "searchandtag/";
	/**
	 * Name of the index file listing every scheduled event; it is read and rewritten whole on each
	 * add and delete.
	 */
	public static String m_ScheduledSNTIndexFileName = "index.hda";
	/**
	 * Name of the result set that holds the event list inside the index file.
	 */
	public static String m_eventTableName = "ScheduledSNTEvents";
	/**
	 * Columns of a new, empty event list, used when no index file exists yet; rows added later
	 * must use these exact names, including "dataCreated".
	 */
	public static String [] m_ScheduledSNTFields = {"dMetadataSet", "sntUserEventName", "sntEventName", "sntFileName", "dataCreated"};

	/**
	 * Load metadata definition from the metadataset that is specified by the binder value
	 * @throws DataException
	 * @throws ServiceException
	 */
	public void loadSearchAndTagMetaDefinition() throws DataException, ServiceException
	{
		//get the metadata set name
		String metaSet = m_binder.getLocal("dMetadataSet");
		// A missing or empty dMetadataSet stops the action at once, before anything is added to
		// the binder.
		if(metaSet == null || metaSet.length() == 0 )
		{
			 String errMsg = LocaleUtils.encodeMessage("csCouldNotFindMetadataSet",null,metaSet);
			 throw new ServiceException(errMsg);
		}
		// getMetaDataSet throws when the set is not listed in SNTMetadataSets, and as side effects
		// it copies hasFullText and the hide-column settings into the binder.
		DataResultSet metaDataSet = getMetaDataSet(metaSet);
		if(metaSet.equalsIgnoreCase("InternalContent"))
			m_binder.putLocal("isInternalContent", "1");

		// Collects the field definitions of every table of the set into one result set; i records
		// whether the first table has been copied yet, since the first one is copied to give the
		// columns and later ones are merged into it keyed on dName.
		DataResultSet allMetaDataSetsRows = new DataResultSet();
		int i = 0;
		for (metaDataSet.first(); metaDataSet.isRowPresent(); metaDataSet.next())
		{
			String resultSetName = ResultSetUtils.getValue(metaDataSet, "name");
			String []keys = {"hiddenColumns", "iscustom"};
			FieldInfo[] fi = ResultSetUtils.createInfoList(metaDataSet,keys, false);
			// Each row of the metadata set names a shared table of field definitions, looked up
			// here by that name.
			DataResultSet temp = (DataResultSet)SharedObjects.getTable(resultSetName);
			// fi[0] is hiddenColumns; a negative index means the metadata set table has no such
			// column, so the definitions are used unfiltered.
			if(fi[0].m_index >= 0)
			{
				// Remove the hiddenColumns in the resultset
				String hiddenColumns = ResultSetUtils.getValue(metaDataSet,"hiddenColumns");
				// The filter drops a definition row when its dName occurs anywhere inside the
				// hiddenColumns string, as a substring match; for example, with hiddenColumns
				// "xTitle,xNote" a field named "xTitle" is dropped and "xOther" is kept.
				ResultSetFilter filter = new ResultSetFilter() {
				@Override
				public int checkRow(String val, int curNumRows, Vector row)
				{
					int result = 1;
					if(hiddenColumns.indexOf(val) >= 0)
						result = 0;
					return result;
				}};
				DataResultSet filteredTemp = new DataResultSet();
				filteredTemp.copyFiltered(temp,"dName",filter);
				temp = filteredTemp;
				// The filtered copy replaces temp so that the copy or merge below sees only the
				// visible fields.
				temp.first();
			}
			if(fi[1].m_index >= 0)
			{
				String iscustomStr = ResultSetUtils.getValue(metaDataSet, "iscustom");
				boolean iscustom = StringUtils.convertToBool(iscustomStr, false);
				// One custom table anywhere in the set is enough to flag the whole request.
				if(iscustom)
					m_binder.putLocal("hasCustomTable", "1");
			}
			if(i == 0)
			{
				allMetaDataSetsRows.copy(temp);
				i++;
			}
			else
			{
				allMetaDataSetsRows.merge("dName", temp, false);
			}
		}

		// Rewinds the combined set so templates that read it start at the first row.
		allMetaDataSetsRows.first();
		m_binder.addResultSet("SearchAndTagMetaDefinition", allMetaDataSetsRows);
		return;
	}

	/**
	 * Parse the SearchText and create a result set out of the SearchText sting
	 * The SearchText string should be in the format of row delimited with the row delimiter ":][:" and
	 * columns within a row delimited with the column delimiter ":-:"
	 * ex: "<B0>and :-:Name:-: begins with :-:test:][:and<B1>"
	 * @throws DataException
	 * @throws ServiceException
	 */
	public void makeResultSetOutOfSearchText() throws DataException, ServiceException
	{
		// The single action parameter names the result set to create; it is required so that
		// generateQuertTextFromResultSet can read the parsed criteria back by that name.
		String resultSetName = m_currentAction.getParamAt(0);
		if(resultSetName == null || resultSetName.length() == 0)
		{
			String msg = "makeResultSetOutOfSearchText() requires name of the result set";
			throw new ServiceException(msg);
		}

		String searchText = m_binder.getLocal("SearchText");

		//get the full text search values
		String ftxStr = m_binder.getLocal("ftx");
		// ftx turns on full-text handling; the parsing of SearchText and the FullTextSearch value
		// is done by CUCommonUtils.parseSearchText, and the returned rows are stored as they come.
		boolean isFtx = StringUtils.convertToBool(ftxStr, false);
		String fullTextValue = m_binder.getLocal("FullTextSearch");
		DataResultSet drset = CUCommonUtils.parseSearchText(searchText, isFtx, fullTextValue);
		m_binder.addResultSet(resultSetName, drset);
	}

	/**
	 * Generate the query text from the resultset. The resultset is of the format that was created by the method makeResultSetOutOfSearchText().
	 * @throws DataException
	 * @throws ServiceException
	 */
	public void generateQuertTextFromResultSet() throws DataException, ServiceException
	{
		// Reads the criteria result set named by the action parameter, usually the one made by
		// makeResultSetOutOfSearchText.
		String resultSetName = m_currentAction.getParamAt(0);
		if(resultSetName == null || resultSetName.length() == 0)
		{
			String msg = "generateQuertTextFromResultSet() requires name of the result set";
			throw new ServiceException(msg);
		}
		String queryText = "";
		DataResultSet drset = (DataResultSet)m_binder.getResultSet(resultSetName);
		// createQueryText also caches the metadata set info and sets the DisplayColumns locals;
		// the QueryText local filled here is what custructionFullQuery later turns into the WHERE
		// clause.
		queryText = createQueryText(drset, m_service);
		m_binder.putLocal("QueryText", queryText);
	}

	/**
	 * Check the global update rights for record management searchs
	 * @throws DataException
	 * @throws ServiceException
	 */
	public void hasRmaSearchUpdateRights() throws DataException, ServiceException
	{
		// The request fails unless the user is in the admin role and also holds
		// admin.noRmaSecurity, as decided by checkGlobalUpdateRights.
		boolean hasGlobalUpdatePermission = checkGlobalUpdateRights();
		if(!hasGlobalUpdatePermission)
		{
			String msg = LocaleResources.getString("csRmaGlobalUpdateRequiresPermission", m_service,"admin role, admin.noRmaSecurity rights");
			throw new ServiceException(msg);
		}
	}

	/**
	 * execute the Search and Tag sql statement to get the search results
	 * @throws DataException
	 * @throws ServiceException
	 */
	public void getSNTSearchResults() throws DataException, ServiceException
	{
		// Runs the search in pages and, unless previewing, applies the update after each page. The
		// loop repeats while the SQL path's copy was cut off at maxCopyRows. The search-service
		// path and preview mode always stop after one pass.
		DataResultSet drset = new DataResultSet();
		// Page size for the SQL path, default 1000. With StartRow 1, the first pass skips 0 rows
		// and copies up to 1000; startRow then becomes 1001, so the next pass skips 1000 rows and
		// copies the next 1000.
		int maxCopyRows = SharedObjects.getEnvironmentInt("RmaMaxNumRsetCopy", 1000);
		String currentEngine = m_binder.getLocal("SearchEngineName");
		String queryFormat = m_binder.getLocal("SearchQueryFormat");
		String startRowStr = m_binder.getLocal("StartRow");
		int startRow = NumberUtils.parseInteger(startRowStr, 1);
		boolean continueSearch = true;
		boolean isPreview = StringUtils.convertToBool(m_binder.getLocal("IsPreview"), false);
		// Holds the rows left after the additional-criteria filter; it is reassigned on every
		// pass, so after the loop it holds only the last page.
		MutableResultSet mrset = createMutableResultSet(null);
		boolean isFirstIteration = true;
		String query = null;
		int totalRowsUpdate = 0;
		String totalRows = "0";
		while(continueSearch)
		{
			if(isPreview)
			{
				continueSearch = false;
			}
			// The search-service path is taken only for the ORACLETEXTSEARCH engine when the query
			// format does not contain "DATABASE"; every other combination builds and runs SQL
			// directly.
			if(currentEngine != null && currentEngine.equalsIgnoreCase("ORACLETEXTSEARCH") && queryFormat != null && queryFormat.indexOf("DATABASE") < 0)
			{
				m_binder.putLocal("StartRow", "" + startRow);
				m_binder.setEnvironmentValue("StartRow", "" + startRow);
				// Asks the search service for up to 2048 rows in one call; StartRow and
				// ResultCount are set both as locals and as environment values.
				int maxRowUpdate = 2048;
				m_binder.putLocal("ResultCount", maxRowUpdate + "");
				m_binder.setEnvironmentValue("ResultCount",maxRowUpdate + "");
				String user = m_service.getUserData().m_name;
				// MaxResults is raised only around the service call and restored afterwards; a
				// value that was absent before is restored as an empty string.
				String backupEnvMaxResults = m_binder.getEnvironmentValue("MaxResults");
				m_binder.setEnvironmentValue("MaxResults",maxRowUpdate + "");
				// Runs GET_SEARCH_RESULTS as the current user, which leaves its rows in the binder
				// as SearchResults.
				CUCommonUtils.executeService(m_workspace, "GET_SEARCH_RESULTS", m_binder, user,m_service);
				ResultSet rset = m_binder.getResultSet("SearchResults");
				if(backupEnvMaxResults == null)
					backupEnvMaxResults = "";
				m_binder.setEnvironmentValue("MaxResults",backupEnvMaxResults);
				if(rset != null)
				{
					drset = (DataResultSet)(DataResultSet)rset;
				}
				continueSearch = false;
			}
			else
			{
				int skippedRow = 0;
				ResultSet rset = null;
				// The SQL text is built only on the first pass; later passes rerun the same text
				// and page through it with startRow.
				if(isFirstIteration)
				{
					isFirstIteration = false;
					query = custructionFullQuery();
				}

				// Preview also computes a total count by reusing everything after the SELECT list
				// of the query.
				if(isPreview)
				{
					String querySelection = m_binder.getLocal("QuerySelection");
					int index = 0;
					// Without a stored QuerySelection, the loop scans for the first "from" that
					// has whitespace on both sides, then steps back one so the substring keeps
					// that leading whitespace.
					if(querySelection == null || querySelection.length() == 0)
					{
						String queryTmp = query.toLowerCase();
						for(; (index = queryTmp.indexOf("from", index)) >= 0;index++)
						{
							if(index < queryTmp.length() - 5 && Validation.isSpace(queryTmp.charAt(index - 1)) && Validation.isSpace(queryTmp.charAt(index + 4)))
							{
								index--;
								break;
							}
						}
					}
					else
						index = query.indexOf(querySelection) + querySelection.length();
					// The count query keeps FROM and WHERE unchanged. For example, for "SELECT
					// t.*\r\nFROM t\r\nWHERE x" with QuerySelection "SELECT t.*\r\n", the index
					// lands on "FROM" and the result is "SELECT COUNT(*) FROM t\r\nWHERE x".
					String countQuery = "SELECT COUNT(*) " + query.substring(index);
					rset = m_workspace.createResultSetSQL(countQuery);

					// Note that we don't support error notification when creating
					// this result set.  It may be valid for a separate query to
					// return no results. It may also be possible that the count
					// query could be valid for a filtered security resultset.  Even
					// then a user may have no results.
					if(rset.isRowPresent())
					{
						totalRows = rset.getStringValue(0);
					}
				}
				rset = m_workspace.createResultSetSQL(query);
				// Dates in the result are read in ISO 8601 form.
				rset.setDateFormat(LocaleResources.m_iso8601Format);

				drset = new DataResultSet();
				// The columns are copied first, so the page is a valid result set even when no
				// rows are merged.
				drset.copyFieldInfoWithFlags(rset, 0);
				skippedRow = rset.skip(startRow - 1);
				// Rows are merged only when the skip reached the requested start. If startRow lies
				// past the end, skip returns fewer rows and the page stays empty, which also ends
				// the loop because no copy was cut off.
				if(startRow == 0 || skippedRow == startRow - 1)
					drset.mergeEx(null, rset, false, maxCopyRows);
				startRow += maxCopyRows;
				// isCopyAborted reports that mergeEx stopped at maxCopyRows, so more rows may
				// follow; otherwise this was the last page.
				if(!drset.isCopyAborted())
					continueSearch = false;
			}
			// The page is published before the filter so a plugin can replace or edit it. A
			// nonzero filter result ends the action with whatever the binder holds, skipping the
			// update and the final result set.
			m_binder.addResultSet("SNTSearchResults", drset);
			if(PluginFilters.filter("postSNTSearchResultsFilter", m_workspace, m_binder, m_service) != 0)
			{
				return;
			}
			///retreive the SNT search results again in case they got changed
			drset = (DataResultSet)m_binder.getResultSet("SNTSearchResults");
			// Builds the filtered copy of this page that becomes the final SNTSearchResults; the
			// cached metadata set info is reused here.
			mrset = applyAdditionCriteriaBeforeUpdate(drset, m_service);
			// Updates run once per page, and their counts add up into TotalRowsUpdated.
			if(!isPreview)
			{
				// Perform the actual updateText
				totalRowsUpdate += performUpdate();
			}	
		}
		// In preview, setHelperMultiPageValues cuts the filtered rows to one display page and sets
		// TotalRows, IsMultiPage, startRow and endRow; that page then replaces the set's contents.
		if(isPreview)
		{
			DataResultSet previewSet = new DataResultSet();
			setHelperMultiPageValues(previewSet, mrset, mrset.getNumRows());
			mrset.copy(previewSet);
			mrset.first();
		}
		// TotalRowsUpdated stays 0 in preview, since performUpdate is never called then.
		m_binder.putLocal("TotalRowsUpdated", "" + totalRowsUpdate);
		m_binder.addResultSet("SNTSearchResults", mrset);
	}

	/**
	 * Returns a copy of rset without the rows whose key is matched by the metadata set's
	 * additional-criteria query; with no such criteria, all rows are returned. Keys are sent in
	 * batches of 100 as an IN list, and every key the query returns goes into noUpdateKeysMap. For
	 * example, keys A and O'B give "col IN ('A','O''B',", which getNoUpdateKeys closes to "... AND
	 * col IN ('A','O''B')".
	 */
	public MutableResultSet applyAdditionCriteriaBeforeUpdate(ResultSet rset, Service service)throws DataException,ServiceException
	{
		MutableResultSet mrset = createMutableResultSet(null);
		mrset.copyFieldInfo(rset);
		MutableResultSet newmrset = createMutableResultSet(null);
		newmrset.copy(rset);
		String dMetadataSet = m_binder.getLocal("dMetadataSet");
		// The cached info is reused when present and is stored back either way, so later calls in
		// the request see the same object.
		Properties metaSetQueryInfo = (Properties)m_service.getCachedObject("metaSetQueryInfo");
		if(metaSetQueryInfo == null)
			metaSetQueryInfo = getMetadataSetQueryInfo(dMetadataSet, m_binder,service);
		m_service.setCachedObject("metaSetQueryInfo", metaSetQueryInfo);
		boolean hasAdditionalCriteria = StringUtils.convertToBool((String)metaSetQueryInfo.get(dMetadataSet + "_hasAdditionalCriteria"), false);
		if(!hasAdditionalCriteria)
		{
		    mrset.copy(newmrset);
		    mrset.first();
		    return mrset;
		}

		String query = (String)metaSetQueryInfo.get(dMetadataSet + "_AdditionalCriteriaQuery");
		
		final String resultsColumnName = (String)metaSetQueryInfo.get(dMetadataSet + "_ResultsColumnName");
		String criteriaColumn = (String)metaSetQueryInfo.get(dMetadataSet + "_AdditionalCriteriaColumnName");
		String criteriaColumnType = (String)metaSetQueryInfo.get(dMetadataSet + "_AdditionalCriteriaColumnIsInt");
		// Keys are quoted unless the criteria column is flagged as an integer, and single quotes
		// inside a key are doubled.
		boolean isAddSingleQuotes = !StringUtils.convertToBool(criteriaColumnType, false);
		HashMap noUpdateKeysMap = new HashMap();
		int count = 0;
		String whereClause = "";
		// Rows with an empty key are never added to the IN list.
		for(newmrset.first(); newmrset.isRowPresent();)
		{
		    String key = ResultSetUtils.getValue(newmrset, resultsColumnName);
		    if(key != null && key.length() > 0)
		    {
				count++;
				if(isAddSingleQuotes)
				    key = "'"+ key.replace("'", "''") +"'";
				if(whereClause.length() <= 0)
					whereClause += criteriaColumn + " IN ("+key + ",";
				else
					whereClause += key + ",";
				// After 100 keys the batch is sent and a new list is started.
				if(count >= 100)
				{
					getNoUpdateKeys(query, whereClause, criteriaColumn,noUpdateKeysMap);
					count = 0;
					whereClause = "";
				}
		    }
		    newmrset.next();
		}

		// Sends the last, partial batch.
		if(whereClause.length() > 0)
		    getNoUpdateKeys(query, whereClause,criteriaColumn, noUpdateKeysMap);
		
		newmrset.first();
		// The second pass keeps only rows with a non-empty key that the criteria query did not
		// return; rows with an empty key are left out of the result.
		for(; newmrset.isRowPresent(); )
		{
			String key = ResultSetUtils.getValue(newmrset, resultsColumnName);
			if(key != null && key.length() > 0)
			{
		   		if(noUpdateKeysMap.get(key) == null)
		    		mrset.addRow(newmrset.getCurrentRowValues());
			}
		    newmrset.next();
		}
		mrset.first();
		return mrset;
	}

	/**
	 * Runs the query ANDed with the open IN list. The trailing comma is dropped and the
	 * parenthesis closed here, so whereClause must end with ",". The query must already contain a
	 * WHERE, which getAdditionalCriteria supplies.
	 */
	protected void getNoUpdateKeys(String query, String whereClause,String columnName,HashMap noUpdateKeysMap) throws DataException, ServiceException
	{
		String selectQuery = query + " AND " + whereClause;
		//strip of the last character ","
		selectQuery = selectQuery.substring(0,selectQuery.length() - 1);
		selectQuery = selectQuery + ")";
		ResultSet rset = m_workspace.createResultSetSQL(selectQuery);
		rset.first();
		while(rset.isRowPresent())
		{
		    // Keys are read from the criteria column name, so the query result must contain that
		    // column.
		    String key = ResultSetUtils.getValue(rset, columnName);
		    if(key != null && key.length() > 0)
				noUpdateKeysMap.put(key, key);
		    rset.next();
		}

	}
	/**
	 * Check if the user has "admin.noRmaSecurity" right to update Search and Tag search results. 
	 * @return
	 * @throws ServiceException
	 * @throws DataException
	 */
	public boolean checkGlobalUpdateRights() throws ServiceException, DataException
	{
		// Both the admin role and the admin.noRmaSecurity right are required; if either is
		// missing, the result is false.
		boolean isUserAdmin = SecurityUtils.isUserOfRole(m_service.getUserData(), "admin");
		if(!isUserAdmin)
			return false;
		boolean noRmaSecurity =  RmaAccessSecurityHandler.hasRmaRightsEx(m_service.getUserData(), "admin.noRmaSecurity");
		if(!noRmaSecurity)
			return false;
		return true;
	}	

	/**
	 * Perform the update query on the database
	 * @return number of rows updated
	 * @throws DataException
	 * @throws ServiceException
	 */
	public int performUpdate() throws DataException, ServiceException
	{
		// Applies UpdateText to every row of the binder's SNTSearchResults in one transaction and
		// returns how many rows were processed, counting each row once whatever the number of
		// tables. It returns 0 without touching the database when rights, UpdateText or rows are
		// missing, or when the pre-update filter stops it.
		int totalRowsUpdate = 0;
		boolean hasGlobalUpdatePermission = checkGlobalUpdateRights();
		if(!hasGlobalUpdatePermission)
		{
			return totalRowsUpdate;
		}
		String updateText = m_binder.getLocal("UpdateText");
		MutableResultSet mrset = (DataResultSet)m_binder.getResultSet("SNTSearchResults");
		if(updateText == null || updateText.length() <= 0 || mrset == null || mrset.isEmpty()) 
			return totalRowsUpdate;

		//parse the updateText and populate the updateFieldValueMap
		Properties updateFieldValueMap = parseUpdateText(updateText);
		String metaSet = m_binder.getLocal("dMetadataSet");

		//get the metadataset information and make the necessary updateText info
		//get the field name and field type map for the metadataset
		m_binder.putLocal("isUpdateQuery", "1");
		// isUpdateQuery was set just before, so the scripts evaluated while building the info run
		// with it present; this fresh info replaces any cached copy.
		Properties metaSetQueryInfo = getMetadataSetQueryInfo(metaSet, m_binder,m_service);
		m_service.setCachedObject("metaSetQueryInfo", metaSetQueryInfo);
		if(PluginFilters.filter("preSNTPerformUpdateFilter",m_workspace,m_binder,m_service) != 0)
		{
		    return totalRowsUpdate;
		}
		///retreive the SNT search results again in case they got changed
		mrset = (DataResultSet)m_binder.getResultSet("SNTSearchResults");
		// The rows are read again above because preSNTPerformUpdateFilter may replace them; an
		// empty set after the filter ends the update.
		if(mrset == null || mrset.isEmpty()) 
			return totalRowsUpdate;
		
		// One UPDATE prefix is built per table; tables with no updated field and no mark-dirty
		// text get an empty string and are skipped.
		String tablesNames = (String)metaSetQueryInfo.get(metaSet + "_tableNames");
		Vector tableNamesVec = StringUtils.parseArrayEx(tablesNames, ',', '^', true);
		Properties updateQueryTableInfoMap = new Properties();
		boolean hasUpdateQuery = false;
		Vector updateTableList = new Vector();
		for(int i = 0; i < tableNamesVec.size(); i++)
		{
			String tableName = (String)tableNamesVec.elementAt(i);
			String query = getUpdateQueryForTable(tableName, metaSet, updateFieldValueMap, metaSetQueryInfo);
			if(query != null && query.length() > 0)
			{
				hasUpdateQuery = true;
				updateQueryTableInfoMap.put(tableName, query);
				updateTableList.add(tableName);
			}
		}
		if(hasUpdateQuery && !mrset.isEmpty())
		{
			//get the primary keys for all the tables and perform update on the result set
			HashMap primaryKeyValuesUsed = new HashMap();
			// count[i] is the number of values in table i's pending IN list; it lines up with
			// updateTableList, not with tableNamesVec.
			int[] count = new int[updateTableList.size()];
			// IN-list batch size from SNTInListSize, default 100.
			int inListSize = SharedObjects.getEnvironmentInt("SNTInListSize", 100);//get this value from configuration
			int tranType = 4;
			if(SharedObjects.getEnvValueAsBoolean("DisableSoftTran", false))
			{
				 tranType = 2;
			}
			try
			{
				m_workspace.beginTranEx((int)tranType);
				for(mrset.first(); mrset.isRowPresent(); )
				{
					boolean writeInterface = StringUtils.convertToBool(ResultSetUtils.getValue(mrset, "displayWriteInterface"), false);
				    // hasGlobalUpdatePermission is always true at this point, since the method
				    // returned earlier otherwise, so every row is updated whatever
				    // displayWriteInterface holds.
				    if(writeInterface || hasGlobalUpdatePermission)
					{
						boolean isBuildFullQuery = false;
						totalRowsUpdate++;

						// Values of the first primary key are collected per table into an IN list.
						// Once a primary key value repeats for a table, a full update query is
						// built and run for the current row instead.
						for(int i = 0; i < updateTableList.size(); i++)
						{
							String tableName = (String)updateTableList.elementAt(i);
							Vector primaryKeys = (Vector)metaSetQueryInfo.get(metaSet + "_" + tableName + "_primaryKeysVec");
							// The j < 1 bound limits the IN list to the first primary key; the
							// full-query path still matches on all the primary keys.
							for(int j = 0; j < primaryKeys.size() && j < 1; j++)
							{
								String primaryKey = (String) primaryKeys.elementAt(j);
								String value = ResultSetUtils.getValue(mrset, primaryKey);
								if(value != null && value.length() > 0)
								{
									// isBuildFullQuery is not reset between tables, so once one
									// table sees a repeated value, the remaining tables for this
									// row also take the full-query path. Example: values 7, 8, 7
									// for one table give the IN list "pk IN (7,8," and a separate
									// UPDATE ... WHERE pk = 7 for the third row.
									if(primaryKeyValuesUsed.get(tableName + value) != null)
									{
										isBuildFullQuery = true;
									}
									// The map key puts the table name before the value, so equal
									// values in different tables are tracked apart.
									primaryKeyValuesUsed.put(tableName + value, value);
									if(isBuildFullQuery)
									{
										Properties currentRowProps = mrset.getCurrentRowProps();
										createFullUpdateQueryAndUpdate(metaSet, tableName, primaryKeys, metaSetQueryInfo, updateQueryTableInfoMap, currentRowProps);	
									}
									else
									{
										count[i]++;
										String whereClauseInListForTable = (String)updateQueryTableInfoMap.get(tableName+"_whereClauseInList");
										// Values are quoted unless the key's type is int; embedded
										// quotes are doubled.
										if(isAddSingleQuotes(metaSet, tableName, primaryKey, metaSetQueryInfo))
										    value = "'" + value.replace("'", "''") + "'";
										if(whereClauseInListForTable != null && whereClauseInListForTable.length() > 0)
											whereClauseInListForTable += value + ",";
										else
											whereClauseInListForTable = primaryKey + " IN (" + value + ",";
										updateQueryTableInfoMap.put(tableName + "_whereClauseInList", whereClauseInListForTable);
									}
								}
								else
								{
									// A row with an empty first key is logged and added to no
									// update for this table, though it was already counted in
									// totalRowsUpdate.
									String errMsg = LocaleUtils.encodeMessage("csCanNotAddColumnTableInfoTableDoesNotExits",null,metaSet);
									 SystemUtils.info(errMsg);
								}
							}
						}
						
						// run the IN list updates for the tables whose list reached inListSize
						if(!isBuildFullQuery)
							checkAndUpdateTablesUsingInList(updateTableList, updateQueryTableInfoMap, count,inListSize, true);
					}
					mrset.next();
				}//end of mrset  
				
				// Flushes every non-empty list, whatever its size, before the commit.
				checkAndUpdateTablesUsingInList(updateTableList, updateQueryTableInfoMap, count,inListSize, false);
				m_workspace.commitTran();
			}
			catch(DataException e)
			{
				// Rolls back on either checked exception, then rethrows so the caller sees the
				// original error.
				m_workspace.rollbackTran();
				throw e;
			}
			catch(ServiceException e)
			{
				m_workspace.rollbackTran();
				throw e;
			}
			// The post-update filter runs after the commit; the same count is returned whatever
			// the filter returns.
			if(PluginFilters.filter("postSNTPerformUpdateFilter",m_workspace,m_binder,m_service) != 0)
			{
			    return totalRowsUpdate;
			}
		}
		return  totalRowsUpdate;
	}
	
	/**
	 * Set the SearchQueryFormat and SearchEngineName
	 */
	public void setSearchEngineValues()
	{
		// Only InternalContent may use the configured search engine; every other metadata set is
		// forced to plain database queries.
		String queryFormat = SearchIndexerUtils.getSearchQueryFormat(m_binder, m_service);
		String searchEngineName = SearchIndexerUtils.getSearchEngineName(m_service);

		//for fulltext, the useFulltext flag should be set to true
		boolean useFullText  = SharedObjects.getEnvValueAsBoolean("SearchAndUpdateUseFullText", true);
		String metadataSetName = m_binder.getAllowMissing("dMetadataSet");
		if(metadataSetName.equalsIgnoreCase("InternalContent"))
		{
			// Full-text engines are used as configured when SearchAndUpdateUseFullText is on,
			// which is the default. When it is off, the search falls back to DATABASE and
			// ComputedSearchEngineName records DATABASE.METADATA. Any other engine leaves these
			// locals unset.
			if((searchEngineName.equalsIgnoreCase("DATABASE.FULLTEXT") || searchEngineName.equalsIgnoreCase("ORACLETEXTSEARCH")) && useFullText)
			{
				m_binder.putLocal("SearchEngineName", searchEngineName);
				m_binder.putLocal("SearchQueryFormat", queryFormat);
				m_binder.putLocal("hasFullText", "1"); 
			}
			else if((searchEngineName.equalsIgnoreCase("DATABASE.FULLTEXT") || searchEngineName.equalsIgnoreCase("ORACLETEXTSEARCH")) && !useFullText)
			{
				m_binder.putLocal("ComputedSearchEngineName", "DATABASE.METADATA");
				m_binder.putLocal("SearchEngineName", "DATABASE");
				m_binder.putLocal("SearchQueryFormat", "DATABASE");
			}
			else if(searchEngineName.equalsIgnoreCase("DATABASE.METADATA"))
			{
				m_binder.putLocal("SearchEngineName", searchEngineName);
				m_binder.putLocal("SearchQueryFormat", queryFormat);
			}
		}
		else
		{
			m_binder.putLocal("SearchEngineName", "DATABASE");
			m_binder.putLocal("SearchQueryFormat", "DATABASE");
		}
	}
	
	/**
	 * Add the scheduler for this SearchAndTag search
	 * @throws DataException
	 * @throws ServiceException
	 */
	public void addScheduledSearchAndTag() throws DataException, ServiceException
	{
		// true selects the add path, which creates a new event name and an index row.
		addOrEditScheduledSearchAndTag(true);
	}

	/**
	 * Edit the scheduler event for the saved Search and Tag search
	 * @throws DataException
	 * @throws ServiceException
	 */
	public void editScheduledSearchAndTag()throws DataException, ServiceException
	{
		// false selects the edit path, which rewrites the event file named by sntEventName and
		// leaves the index as it is.
		addOrEditScheduledSearchAndTag(false);
	}

	/**
	 * Add or Edit the scheduler event for the Search and Tag task
	 * @param isAdd
	 * @throws DataException
	 * @throws ServiceException
	 */
	public void addOrEditScheduledSearchAndTag(boolean isAdd)throws DataException, ServiceException
	{
		//parse the values from the binder
		String dMetadataSet = m_binder.getLocal("dMetadataSet");
		String searchText = m_binder.getLocal("SearchText");
		String updateText = m_binder.getLocal("UpdateText");
		String sntUserEventName = m_binder.getLocal("sntUserEventName");
		String dateCreated = m_binder.getLocal("dateCreated");
		String fullTextValue = m_binder.getLocal("FullTextSearch");
		String searchEngineName = m_binder.getLocal("SearchEngineName");
		String userName = m_service.getUserData().m_name;
		// itemBinder starts empty and is replaced by the index file's binder when one exists, so
		// the add path writes back every existing event plus the new one.
		DataBinder itemBinder = new DataBinder();
		String dataDir = DirectoryLocator.getAppDataDirectory();
		String sntDataDir = dataDir + m_ScheduledSNTDir;
		//read or create the directory
		FileUtils.checkOrCreateSubDirectory(dataDir, m_ScheduledSNTDir);
		String extFilePath = sntDataDir  + "/" + m_ScheduledSNTIndexFileName;
		extFilePath = FileUtils.fileSlashes(extFilePath);
		DataResultSet scheduledSNTEventsRS;
		// A nonzero checkFile result is taken to mean there is no readable index, so a new empty
		// event list is started.
		if(FileUtils.checkFile(extFilePath, true, false)!= 0)
		{
			scheduledSNTEventsRS = new DataResultSet(m_ScheduledSNTFields);
		}
		else
		{
			itemBinder = ResourceUtils.readDataBinder(sntDataDir, m_ScheduledSNTIndexFileName);
			scheduledSNTEventsRS = (DataResultSet)itemBinder.getResultSet(m_eventTableName);
		}
		// check the uniqueness of the event file name
		String sntFileName = "";
		String sntEventName = "";

		if(isAdd)
		{
			int index = ResultSetUtils.getIndexMustExist(scheduledSNTEventsRS, "sntFileName");
			long random = NumberUtils.getRandomLong(true);
			sntFileName = "schedulerSNT_" + random + ".hda";
			sntEventName = "schedulerSNT_" + random;
			// The loop ends only once the name is absent from the index and no file of that name
			// exists in the directory; a name already listed in the index makes it draw a new
			// random number.
			while(true)
			{
				Vector sourceRow = scheduledSNTEventsRS.findRow(index, sntFileName);
				if(sourceRow == null)
				{
					//check the existence of the file
					File file = new File(sntDataDir + sntFileName);
					if(!file.exists())
						break;
				}
				else
				{
					random = NumberUtils.getRandomLong(true);
					sntFileName = "schedulerSNT_" + random + ".hda";
					sntEventName = "schedulerSNT_" + random;
				}
			}
			//add new row
			Properties rowProps = new Properties();
			rowProps.put("dMetadataSet", dMetadataSet);
			rowProps.put("sntFileName", sntFileName);
			rowProps.put("sntEventName", sntEventName);
			rowProps.put("sntUserEventName", sntUserEventName);
			// The index row stores the dateCreated request value under "dataCreated", the column
			// name used by m_ScheduledSNTFields.
			rowProps.put("dataCreated", dateCreated);
			PropParameters params = new PropParameters(null);
			params.m_properties = rowProps;
			Vector mergedRow = scheduledSNTEventsRS.createRow(params );
			scheduledSNTEventsRS.addRow(mergedRow);
			itemBinder.addResultSet(m_eventTableName, scheduledSNTEventsRS);
		}
		else // edit
		{
			// Edit takes the event name from the request and derives the file name; the path check
			// rejects names that would resolve outside the data directory.
			sntEventName = m_binder.getLocal("sntEventName");
			sntFileName = sntEventName+".hda";
			checkSntEventFileInDir(sntDataDir, sntFileName, sntEventName);
		}
		// copy the binder values into a new binder
		DataBinder sntQueryInfoBinder = new DataBinder();
		// Every request local is kept, so the saved file can reproduce the same request later;
		// idcToken is removed so the saved file does not carry it.
		sntQueryInfoBinder.m_localData.putAll(m_binder.getLocalData());
		sntQueryInfoBinder.removeLocal("idcToken");
		
		String interval = "", intervalType = "", startHour = "", endHour = "", eventPrefix = "";
		if(isAdd)
		{
			// eventName here, and eventCaption below, go into the request binder, not into the
			// saved file.
			m_binder.putLocal("eventName", sntEventName);
			eventPrefix = "add";
		}
		else
			eventPrefix = "update";

		// Schedule fields are read with the prefix "add" or "update", for example
		// "add:event1:interval".
		interval = m_binder.getLocal(eventPrefix + ":event1:interval");
		intervalType = m_binder.getLocal(eventPrefix + ":event1:intervalType");
		startHour = m_binder.getLocal(eventPrefix + ":event1:startHour");
		endHour = m_binder.getLocal(eventPrefix + ":event1:endHour");
		m_binder.putLocal("eventCaption", "Scheduled Search and Tag for " + dMetadataSet);
		sntQueryInfoBinder.putLocal("dMetadataSet", dMetadataSet);
		sntQueryInfoBinder.putLocal("SearchText", searchText);
		sntQueryInfoBinder.putLocal("UpdateText", updateText);
		sntQueryInfoBinder.putLocal("sntFileName", sntFileName);
		sntQueryInfoBinder.putLocal("sntEventName", sntEventName);
		sntQueryInfoBinder.putLocal("sntUserEventName", sntUserEventName);
		sntQueryInfoBinder.putLocal("interval", interval);
		sntQueryInfoBinder.putLocal("intervalType", intervalType);
		sntQueryInfoBinder.putLocal("startHour", startHour);
		sntQueryInfoBinder.putLocal("endHour", endHour);
		sntQueryInfoBinder.putLocal("dUserName", userName);
		if(searchEngineName != null)
			sntQueryInfoBinder.putLocal("SearchEngineName", searchEngineName);
		if(fullTextValue != null)
			sntQueryInfoBinder.putLocal("FullTextValue", fullTextValue);

		// The index is rewritten only on add; an edit changes only the event's own file.
		if(isAdd)
		{
			sntQueryInfoBinder.putLocal("dataCreated", dateCreated);
			ResourceUtils.serializeDataBinder(sntDataDir, m_ScheduledSNTIndexFileName, itemBinder, true, false);
		}
		ResourceUtils.serializeDataBinder(sntDataDir, sntFileName, sntQueryInfoBinder, true, false);
	}

	/**
	 * Get the scheduler event list for Search and Tag
	 * @throws DataException
	 * @throws ServiceException
	 */
	public void getScheduledSNTList() throws DataException, ServiceException
	{
		DataResultSet drset = getScheduledSNListRS();
		int totalRows = 0;
		// A null list means the index file has no ScheduledSNTEvents table; TotalRows is then 0
		// and no result set is added.
		if(drset == null)
		{
			// no scheduler present
			m_binder.putLocal("TotalRows", ""+totalRows);
			return;
		}
		totalRows = drset.getNumRows();
		DataResultSet scheduledSNTEventsRS = new DataResultSet();
		// Copies one display page of events, sized by HelperPaginateLength and starting at the
		// startRow local.
		setHelperMultiPageValues(scheduledSNTEventsRS, drset, totalRows);
		m_binder.addResultSet("SCHEDULED_SNT_EVENTS", (DataResultSet)scheduledSNTEventsRS);
	}

	/**
	 * Reads the event list from the index file, or returns an empty list with the standard columns
	 * when there is no file; it creates the directory as a side effect.
	 */
	public static DataResultSet getScheduledSNListRS()throws DataException, ServiceException
	{
		DataBinder itemBinder = new DataBinder();
		String dataDir = DirectoryLocator.getAppDataDirectory();
		String sntDataDir = dataDir + m_ScheduledSNTDir;
		DataResultSet scheduledSNTEventsRS;
		//read or create the directory
		FileUtils.checkOrCreateSubDirectory(dataDir, m_ScheduledSNTDir);
		String extFilePath = sntDataDir  + "/" + m_ScheduledSNTIndexFileName;
		extFilePath = FileUtils.fileSlashes(extFilePath);
		if(FileUtils.checkFile(extFilePath, true, false)!= 0)
		{
			// no index file yet, use an empty result set
			scheduledSNTEventsRS = new DataResultSet(m_ScheduledSNTFields);
		}
		else
		{
			itemBinder = ResourceUtils.readDataBinder(sntDataDir, m_ScheduledSNTIndexFileName);
			scheduledSNTEventsRS = (DataResultSet)itemBinder.getResultSet(m_eventTableName);
		}
		return scheduledSNTEventsRS;
	}

	/**
	 * get the saved scheduled event for record management search and tag search
	 * @throws DataException
	 * @throws ServiceException
	 */
	public void loadScheduledSNTBinder() throws DataException, ServiceException
	{
		String sntEventName = m_binder.getLocal("sntEventName");
		// An empty name is rejected before any path is built from it.
		if(sntEventName == null || sntEventName.length() == 0)
		{
			String errMsg = LocaleUtils.encodeMessage("csCouldNotFindVariable",null,"sntEventName");
			throw new ServiceException(errMsg);
		}
		loadScheduledSNTBinderEx(sntEventName, m_binder);
	}

	/**
	 * Only in edit mode are the <ftx> and </ftx> tags removed everywhere in FullTextValue, so the
	 * form shows the bare text.
	 */
	public void formatSNTBinderValuesForEdit()
	{
		boolean isEdit = StringUtils.convertToBool(m_binder.getLocal("isEdit"),false);
		if(isEdit)
		{
			String fullTextValue = m_binder.getLocal("FullTextValue");
			if(fullTextValue != null)
			{
				fullTextValue = fullTextValue.replaceAll("<ftx>", "");
				fullTextValue = fullTextValue.replaceAll("</ftx>", "");
				m_binder.putLocal("FullTextValue", fullTextValue);
			}
		}
	}
	/**
	 * Fill the binder with the necessary values for data to be used in the global SchedulerEvent
	 * @param sntEventName
	 * @param binder
	 * @throws DataException
	 * @throws ServiceException
	 */
	public static void loadScheduledSNTBinderEx(String sntEventName, DataBinder binder)throws DataException, ServiceException
	{
		// Copies every local value saved for the event into binder, overwriting values of the same
		// name. The path check runs before the existence check, so a name pointing outside the
		// directory is reported the same way as a missing event.
		DataBinder itemBinder = new DataBinder();
		String dataDir = DirectoryLocator.getAppDataDirectory();
		String sntDataDir = dataDir + m_ScheduledSNTDir;
		String sntEventFileName = sntEventName + ".hda";
		checkSntEventFileInDir(sntDataDir, sntEventFileName, sntEventName);
		File file = new File(sntDataDir + sntEventFileName);
		if(!file.exists())
		{
			//service error
			String errMsg = LocaleUtils.encodeMessage("csEventDoesNotExists",null,sntEventName);
			throw new ServiceException(errMsg);
		}
		itemBinder = ResourceUtils.readDataBinder(sntDataDir, sntEventFileName);
		Properties saveValues = itemBinder.getLocalData();
		Enumeration en = saveValues.keys();
		while(en.hasMoreElements())
		{
			String fieldName = (String)en.nextElement();
			String value = (String)saveValues.get(fieldName);
			binder.putLocal(fieldName, value);
		}
	}

	/**
	 * delete the scheduler event of the scheduled SearchAndTag task
	 * @throws DataException
	 * @throws ServiceException
	 */
	public void deleteScheduledSntEvent() throws DataException, ServiceException
	{
		String sntEventName = m_binder.getLocal("sntEventName");
		if(sntEventName == null || sntEventName.length() == 0)
		{
			String errMsg = LocaleUtils.encodeMessage("csCouldNotFindVariable",null,sntEventName);
			throw new ServiceException(errMsg);
		}
		DataResultSet scheduledSNTEventsRS = getScheduledSNListRS();
		int index = ResultSetUtils.getIndexMustExist(scheduledSNTEventsRS, "sntEventName");
		// When the event is listed, its row is deleted from the list; an unlisted event still has
		// its file removed and the index rewritten.
		Vector row = scheduledSNTEventsRS.findRow(index, sntEventName);
		if(row != null)
		{
			scheduledSNTEventsRS.deleteCurrentRow();
		}
		
		// deleted the file from the directory
		String dataDir = DirectoryLocator.getAppDataDirectory();
		String sntDataDir = dataDir + m_ScheduledSNTDir;
		String sntEventFileName = sntEventName + ".hda";
		// Checked before deleting, so a name such as "../x" cannot reach a file outside the
		// directory.
		checkSntEventFileInDir(sntDataDir, sntEventFileName, sntEventName);
		File file = new File(sntDataDir + sntEventFileName);
		if(file.exists())
			file.delete();
		
		// The whole remaining list is written back as the new index file.
		DataBinder itemBinder = new DataBinder();
		itemBinder.addResultSet(m_eventTableName, scheduledSNTEventsRS);
		ResourceUtils.serializeDataBinder(sntDataDir, m_ScheduledSNTIndexFileName, itemBinder, true, false);
	}

	/**
	 * Accepts the file only if its canonical parent is exactly the canonical data directory; for
	 * example, "../other" or "sub/x" resolve elsewhere and raise csEventDoesNotExists, as does any
	 * IOException while resolving.
	 */
	private static void checkSntEventFileInDir(String sntDataDir, String sntEventFileName, String sntEventName) throws ServiceException
	{
		String errMsg = LocaleUtils.encodeMessage("csEventDoesNotExists",null,sntEventName);
		try
		{
			File baseDir = new File(sntDataDir).getCanonicalFile();
			File eventFile = new File(sntDataDir + sntEventFileName).getCanonicalFile();
			if(!baseDir.equals(eventFile.getParentFile()))
			{
				throw new ServiceException(errMsg);
			}
		}
		catch(IOException e)
		{
			throw new ServiceException(errMsg, e);
		}
	}

	/**
	 * create a query text from the result set
	 * @param drset
	 * @param service
	 * @return
	 * @throws DataException
	 * @throws ServiceException
	 */
	public String createQueryText(DataResultSet drset, Service service) throws DataException, ServiceException
	{
		String queryText = "";
		//get the metadata set
		String dMetadataSet = m_binder.getLocal("dMetadataSet");
		Properties metaSetQueryInfo = new Properties();
		boolean hasQueryInfo = false;
		boolean hasAmbiguousColumns = false;
		// Without a metadata set, no info is loaded and no ambiguous-column mapping is applied.
		if(dMetadataSet != null && dMetadataSet.length() > 0)
		{
			metaSetQueryInfo = (Properties)m_service.getCachedObject("metaSetQueryInfo");
			if(metaSetQueryInfo == null)
				metaSetQueryInfo = getMetadataSetQueryInfo(dMetadataSet, m_binder,service);
			m_service.setCachedObject("metaSetQueryInfo", metaSetQueryInfo);
			hasQueryInfo = true;
			String displayColumns = (String)metaSetQueryInfo.get(dMetadataSet + "_displayColumns");
			String displayColumnsCaptions = (String)metaSetQueryInfo.get(dMetadataSet + "_displayColumnsCaptions");
			if(displayColumns != null)
				m_binder.putLocal("DisplayColumns", displayColumns);
			if(displayColumnsCaptions != null)
				m_binder.putLocal("DisplayColumnsCaptions", displayColumnsCaptions);
		}

		Properties ambigousColumnsMap = new Properties();
		if(hasQueryInfo)
		{
			ambigousColumnsMap = (Properties)metaSetQueryInfo.get(dMetadataSet + "_ambiguousColumnsMap");
			if(ambigousColumnsMap != null && ambigousColumnsMap.size() > 0)
				hasAmbiguousColumns = true;
		}

		DataResultSet searchFieldsRS = new DataResultSet();
		searchFieldsRS.copyFieldInfo(drset);
		// The format and engine are computed again from the service here, not read from the locals
		// set by setSearchEngineValues.
		String queryFormat = SearchIndexerUtils.getSearchQueryFormat(m_binder, m_service);
		String engineName = SearchIndexerUtils.getSearchEngineName(m_service);
		queryText = CUCommonUtils.createQueryTextEx(drset, queryFormat, engineName,hasAmbiguousColumns,ambigousColumnsMap);

		return queryText;
	}

	/**
	 * generate the value for the names that are passed in the paramaters of this filter
	 * @throws DataException
	 * @throws ServiceException
	 */
	public void generateRBSearchTextFromRS() throws DataException, ServiceException
	{
		// Parameter 0 names the criteria result set, parameter 1 the local that receives the
		// search text, and parameter 2 the local for the full-text value; values are generated
		// only when at least two parameters are given.
		int params = m_currentAction.getNumParams();
		String resultSetName = "";
		String searchTextName = "";
		String ftxName = "";
		if(params > 0)
		{
			resultSetName = m_currentAction.getParamAt(0);
		}
		if(params > 1)
		{
			searchTextName = m_currentAction.getParamAt(1);
		}
		if(params > 2)
		{
			ftxName = m_currentAction.getParamAt(2);
		}
		DataResultSet drset = (DataResultSet)m_binder.getResultSet(resultSetName);
		Vector values = new Vector();
		if(params > 1)
		{
			values = generateRBSearchTextFromRSEx(drset);
		}
		
		if(searchTextName.length() > 0)
			m_binder.putLocal(searchTextName, (String)values.elementAt(0));
		if(ftxName.length() > 0)
			m_binder.putLocal(ftxName, (String)values.elementAt(1));
	}

	/**
	 * The the search text from the search result from the resultset
	 * @param searchTextRS
	 * @return
	 * @throws DataException
	 * @throws ServiceException
	 */
	public static Vector generateRBSearchTextFromRSEx(DataResultSet searchTextRS) throws DataException, ServiceException
	{
		// Rebuilds the delimited SearchText string from criteria rows. A conjunction-only row
		// becomes "and:-::-::-::][:", and a criteria row becomes ":-:Name:-:begins
		// with:-:test:][:". Element 0 of the result is the search text and element 1 the full-text
		// value.
		Vector searchValues = new Vector(2);
		String searchText = "";
		String fullTextValue = "";
		String rowDelimiter = ":][:";
		String colDelimiter = ":-:";
		for(searchTextRS.first(); searchTextRS.isRowPresent(); searchTextRS.next())
		{
			String conj = ResultSetUtils.getValue(searchTextRS, "conjunction");
			String fieldName = ResultSetUtils.getValue(searchTextRS, "field");
			String operator = ResultSetUtils.getValue(searchTextRS, "operator");
			String value = ResultSetUtils.getValue(searchTextRS, "value");
			// A FullTextValue row with operator ftx also supplies the full-text value, stripped of
			// one leading <ftx> and one trailing </ftx>, so "<ftx>cat</ftx>" gives "cat"; the row
			// is still written into the search text like any other row.
			if(fieldName != null && fieldName.equalsIgnoreCase("FullTextValue"))
			{
				if(operator != null && operator.equalsIgnoreCase("ftx"))
				{
					if(value != null && value.length() > 0)
					{
						if(value.startsWith("<ftx>"))
							value = value.substring(5, value.length());
						if(value.endsWith("</ftx>"))
							value = value.substring(0, value.length()-6);
						fullTextValue = value;
					}
				}
			}
			// Rows with a conjunction and no field are written as a conjunction row; all other
			// rows are written as a criteria row.
			if(conj != null && conj.length() > 0 && (fieldName == null || fieldName.length() <= 0))
			{
				searchText += conj + colDelimiter + colDelimiter + colDelimiter +rowDelimiter;
			}
			else
			{
				boolean isValid = true;
				String inValidString = "";
				if(fieldName == null || fieldName.length() <= 0)
				{
					inValidString = "field";
				}
				else if(operator == null || operator.length() <= 0)
				{
					inValidString = "operator";
				}
				else if(value == null || value.length() < 0)
				{
					inValidString = "value";
				}
				if(!isValid)
				{
					String errMsg = LocaleUtils.encodeMessage("csCanNotCreateQueryMissing",null,inValidString);
					throw new ServiceException(errMsg);
				}
				searchText += colDelimiter + fieldName + colDelimiter + operator + colDelimiter + value + rowDelimiter;
			}
		}
		searchValues.add(searchText);
		searchValues.add(fullTextValue);
		return searchValues;
	}

	/**
	 * Replaces ":-:col:-:" markers with the bare column name and "_col_" markers with the
	 * qualified name from the map; for example, "_xTitle_" becomes "t.xTitle" when the map holds
	 * xTitle=t.xTitle.
	 */
	protected String decodeAmbiguousQueryText(String queryText, Properties ambigousColumnsMap)
	{
		if(ambigousColumnsMap  != null && ambigousColumnsMap.size() > 0)
		{
			Enumeration en = ambigousColumnsMap.keys();
			while(en.hasMoreElements())
			{
				String colName = (String)en.nextElement();
				if(queryText.indexOf(":-:" + colName +":-:") >= 0)
				{
					queryText = queryText.replaceAll(":-:"+colName +":-:", colName);
				}
				if(queryText.indexOf("_" + colName + "_") >= 0)
				{
					String unambiguousFieldName = (String)ambigousColumnsMap.get(colName);
					queryText = queryText.replaceAll("_" + colName + "_", unambiguousFieldName);
				}
			}
			return queryText;
		}
		return queryText;
	}

	protected String decodeEscapeCharacters(String str)
	{
		String text = str.replaceAll("", "\\");
		return text;
	}

	/**
	 * Finds the metaSet row in SNTMetadataSets and returns the shared table named by its resultset
	 * column, throwing when the set is not listed. It also evaluates the hasFullText script
	 * through the page merger and copies a non-empty result, and the hide-column lists, into the
	 * binder.
	 */
	protected DataResultSet getMetaDataSet(String metaSet) throws DataException, ServiceException
	{
		DataResultSet metaSets = (DataResultSet)SharedObjects.getTable("SNTMetadataSets");
		int indexOfName = ResultSetUtils.getIndexMustExist(metaSets, "name");
		Vector metaSetVec = metaSets.findRow(indexOfName, metaSet);
		String[] keys = { "hasFullText","hideColumnsFromUpdateQuery", "hideColumnsFromCriteriaQuery"};
		// fi follows the keys array: 0 is hasFullText, 1 is hideColumnsFromUpdateQuery, 2 is
		// hideColumnsFromCriteriaQuery; a missing column gives a negative index.
		FieldInfo[] fi = ResultSetUtils.createInfoList(metaSets, keys, false);
		if(metaSetVec == null || metaSetVec.size() == 0)
		{
			 String errMsg = LocaleUtils.encodeMessage("csCouldNotFindMetadataSet",null,metaSet);
			 throw new ServiceException(errMsg);
		}
		else
		{
			int indexOfSetName = ResultSetUtils.getIndexMustExist(metaSets, "resultset");
			String metaSetRSName = (String)metaSetVec.elementAt(indexOfSetName);
			DataResultSet metaDataSet = (DataResultSet)SharedObjects.getTable(metaSetRSName);
			PageMerger pm = m_service.getPageMerger();
			if(fi[0].m_index >= 0)
			{
				String hasFullTestScript = (String)metaSetVec.elementAt(fi[0].m_index);
				String hasFullTextStr = "";
				try
				{
					hasFullTextStr = pm.evaluateScript(hasFullTestScript);
				}
				catch(IOException e)
				{
					String msg = LocaleUtils.encodeMessage("csUnableToEvalScriptForField2",null,fi[0].m_name,hasFullTestScript);
					throw new ServiceException(msg, e);
				}
				if(hasFullTextStr != null && hasFullTextStr.length() > 0)
					m_binder.putLocal("hasFullText", hasFullTextStr);
			}

			String hideColumnsFromUpdateQuery = "";
			// The hide-column values are copied as stored, with no script evaluation.
			if(fi[1].m_index > 0)
			{
				hideColumnsFromUpdateQuery = (String)metaSetVec.elementAt(fi[1].m_index);	
				if(hideColumnsFromUpdateQuery != null && hideColumnsFromUpdateQuery.length() > 0)
					m_binder.putLocal("hideColumnsFromUpdateQuery", hideColumnsFromUpdateQuery);
			}

			String hideColumnsFromCriteriaQuery = "";
			if(fi[2].m_index > 0)
			{
				hideColumnsFromCriteriaQuery = (String)metaSetVec.elementAt(fi[2].m_index);
				if(hideColumnsFromCriteriaQuery != null && hideColumnsFromCriteriaQuery.length() > 0)
					m_binder.putLocal("hideColumnsFromCriteriaQuery", hideColumnsFromCriteriaQuery);
			}
			return metaDataSet;
		}
	}

	/**
	 * Assembles SELECT, FROM and WHERE from the cached metadata set info and the QueryText local,
	 * and keeps each piece in the binder; the preview count in getSNTSearchResults relies on
	 * QuerySelection being the exact SELECT prefix.
	 */
	public String custructionFullQuery() throws DataException, ServiceException
	{
		String dMetadataSet = m_binder.getLocal("dMetadataSet");
		Properties metaSetQueryInfo = (Properties)m_service.getCachedObject("metaSetQueryInfo");
		if(metaSetQueryInfo == null)
			metaSetQueryInfo = getMetadataSetQueryInfo(dMetadataSet, m_binder,m_service);
		m_service.setCachedObject("metaSetQueryInfo", metaSetQueryInfo);
		String querySelection = createQuerySelection(dMetadataSet, metaSetQueryInfo);
		String queryCollection = createQueryCollection(dMetadataSet, metaSetQueryInfo);
		String queryText = m_binder.getLocal("QueryText");
		String whereClause = createWhereClause(dMetadataSet, queryText, metaSetQueryInfo, m_binder, m_service);
		String queryAssembly = querySelection + queryCollection +  whereClause;
		m_binder.putLocal("QuerySelection", querySelection);
		m_binder.putLocal("QueryCollection", queryCollection);
		m_binder.putLocal("WhereClause", whereClause);
		m_binder.putLocal("QueryAssembly", queryAssembly);

		return queryAssembly;
	}

	/**
	 * Selects every column of every table, so tables "a,b" give "SELECT a.*, b.*\r\n"; an empty
	 * table list raises an error.
	 */
	protected String createQuerySelection(String metaSet, Properties metaSetQueryInfo) throws DataException, ServiceException
	{
		String tableNames = (String)metaSetQueryInfo.get(metaSet + "_tableNames");
		String querySelection = "SELECT ";
		Vector tableNamesVec = StringUtils.parseArrayEx(tableNames, ',', '^', true);
		if(tableNamesVec.size() == 0)
		{
		    String errMsg = LocaleUtils.encodeMessage("csNoTableNameFoundForMetadataSet",null,metaSet);
		    throw new ServiceException(errMsg);
		}
		for(int i = 0; i < tableNamesVec.size(); i++)
		{
			String tableName = (String)tableNamesVec.elementAt(i);
		    if(tableName.length() > 0)
		    {
				querySelection += tableName + ".*, ";
		    }
		}
		//strip the last ", "
		querySelection = querySelection.substring(0, querySelection.length() - 2);
		querySelection = querySelection + "\r\n";
		return querySelection;
	}

	/**
	 * Lists the tables as an implicit join, for example "FROM a, b\r\n"; the join itself comes
	 * from the joinCondition in the WHERE clause.
	 */
	protected String createQueryCollection(String metaSet, Properties metaSetQueryInfo) throws DataException, ServiceException
	{
		String tableNames = (String)metaSetQueryInfo.get(metaSet + "_tableNames");
		String queryCollection = "FROM ";
		Vector tableNamesVec =   StringUtils.parseArrayEx(tableNames, ',', '^', true);
		if(tableNamesVec.size() == 0)
		{
		    String errMsg = LocaleUtils.encodeMessage("csNoTableNameFoundForMetadataSet",null,metaSet);
		    throw new ServiceException(errMsg);
		}
		for(int i = 0; i < tableNamesVec.size(); i++)
		{
			String tableName = (String)tableNamesVec.elementAt(i);
		    if(tableName.length() > 0)
		    {
				queryCollection += tableName + ", ";
		    }
		}

		//take out the string ", "
		queryCollection = queryCollection.substring(0, queryCollection.length() - 2);
		queryCollection = queryCollection + "\r\n";
		return queryCollection;
	}

	/**
	 * Builds "WHERE " followed by the validated query text, the join condition and the security
	 * filter, ANDed in that order and each skipped when empty; for example, "WHERE (x) AND
	 * a.id=b.id AND <filter>".
	 */
	protected String createWhereClause(String metaSet, String queryText, Properties metaSetQueryInfo, DataBinder binder,Service service) throws ServiceException, DataException
	{
		String beginWhereClause = "WHERE ";
		String fullWhereClause = beginWhereClause;
		//get the query text
		CommonSearchConfig csc = null;
		{
			// Query preparation runs on a shallow clone of the shared CommonSearchConfig, not on
			// the shared object itself.
			CommonSearchConfig searchConfig = (CommonSearchConfig)SharedObjects.getObject("globalObjects", "CommonSearchConfig");
			csc = (CommonSearchConfig)searchConfig.shallowClone();
		}

		//prepare query text for the parsing using the sdk functionality
		if(queryText != null)
		{
			queryText = csc.prepareQueryText(queryText, binder, service);
			queryText = csc.fixUpAndValidateQuery(queryText,binder,service);
			//encloseQueryWithSafeParenthesis with the parenthesis to make sure that the where clauses are included ANDing the query later on
			queryText = QueryUtils.enclosingQueryWithSafeParenthesis(queryText);
		}
		//map the fields to its actual field names
		if(queryText != null && queryText.length() > 0)
		{
			// Ambiguous names are qualified only after validation, so validation sees the
			// unqualified names.
			Properties ambiguousColumnsMap = (Properties)metaSetQueryInfo.get(metaSet + "_ambiguousColumnsMap");
			if(ambiguousColumnsMap != null && ambiguousColumnsMap.size() > 0)
			{
				queryText = decodeAmbiguousQueryText(queryText, ambiguousColumnsMap);
			}
			fullWhereClause = fullWhereClause + queryText;
		}

		//add join condtions
		String joinWhereClause = (String)metaSetQueryInfo.get(metaSet + "_joinCondition");
		if(joinWhereClause != null && joinWhereClause.length() > 0)
		{
			if(fullWhereClause.length() > beginWhereClause.length())
				fullWhereClause = fullWhereClause + " AND "+ joinWhereClause;
			else
				fullWhereClause = fullWhereClause + joinWhereClause;
		}

		//add document security clause if needed
		getDocumentWhereClause(metaSetQueryInfo, metaSet, binder, service);
		// getDocumentWhereClause leaves its result in the CommonSearchSecurityFilter local, which
		// is read back here.
		String securityClause = binder.getLocal("CommonSearchSecurityFilter");
		if(fullWhereClause.length() > 5  && (securityClause != null && securityClause.length() > 0))
		{
			if(fullWhereClause.length() > beginWhereClause.length())
				fullWhereClause = fullWhereClause + " AND "+ securityClause;
			else
				fullWhereClause = fullWhereClause + securityClause;
		}
		return fullWhereClause;
	}

	/**
	 * Sets CommonSearchSecurityFilter to the part of the user's document security clause that the
	 * metadata set can apply. That is nothing when the set has neither dSecurityGroup nor an
	 * account field, the whole clause when it has both, and otherwise the group half or the
	 * account half.
	 */
	protected void getDocumentWhereClause(Properties metaSetQueryInfo, String metaSet, DataBinder binder,Service service) throws ServiceException, DataException
	{
		String CommonSearchSecurityFilter = "";
		String hasSecurityGroupStr = (String)metaSetQueryInfo.get(metaSet + "_hasSecurityGroup");
		boolean hasSecurityGroup = StringUtils.convertToBool(hasSecurityGroupStr, false);
		String hasDocAccountStr = (String)metaSetQueryInfo.get(metaSet + "_hasDocAccount");
		boolean hasDocAccount = StringUtils.convertToBool(hasDocAccountStr, false);
		if(!hasSecurityGroup && !hasDocAccount)
		{
			binder.putLocal("CommonSearchSecurityFilter", CommonSearchSecurityFilter);
			return ;
		}
		SecurityImplementor securityImpl = m_service.getSecurityImplementor();
		UserData userData = m_service.getUserData();
		String securityClause = securityImpl.determineDocumentWhereClause(userData, m_service, m_binder, 2,false);

		//need to fix the security where clause for the document and security group
		if(hasSecurityGroup && hasDocAccount)
		{
			CommonSearchSecurityFilter = securityClause;
		}
		else
		{
			// The halves are split at the first "AND", or at "and" if there is none, so "A AND B"
			// gives group "A " and account " B". With no conjunction, a clause that mentions
			// dSecurityGroup after its first character is taken as the group part, and otherwise
			// as the account part.
			int index = securityClause.indexOf("AND");
			//check the lower case string "and"
			if(index < 0)
				index = securityClause.indexOf("and");
			String groupClause = "";
			String accountClause = "";
			if(index > 0)
			{
				groupClause = securityClause.substring(0, index);
				accountClause = securityClause.substring(index + 3, securityClause.length());
			}
			else
			{
				index = securityClause.indexOf("dSecurityGroup");
				if(index > 0)
				{
					groupClause = securityClause;
				}
				else
				{
					accountClause = securityClause;
				}
			}
			// The group half is used whenever the set has a security group and the full clause is
			// non-empty; the account half is used only when the set has no group and that half is
			// non-empty.
			if(hasSecurityGroup && (securityClause != null && securityClause.length() > 0))
			{
				CommonSearchSecurityFilter = groupClause;
			}
			else if(hasDocAccount && (accountClause != null && accountClause.length() > 0))
			{
				CommonSearchSecurityFilter = accountClause;
			}
		}
		binder.putLocal("CommonSearchSecurityFilter", CommonSearchSecurityFilter);

		// The plugin filter runs after the local is set, so it can replace it; its result does not
		// change what this method does.
		if(PluginFilters.filter("SNTDocumentWhereClauseFilter",m_workspace,m_binder,m_service) != 0)
		{
			return;
		}
	}

	/**
	 * Get the metdata sets information so that the query will be executed using these result set information
	 * @param metaSet
	 * @param binder
	 * @param service
	 * @return
	 * @throws DataException
	 * @throws ServiceException
	 */
	protected Properties getMetadataSetQueryInfo(String metaSet, DataBinder binder,Service service) throws DataException, ServiceException
	{
		// Builds the Properties used by every query step for one metadata set. Each
		// SNTMetadataSets column holds a script evaluated by the page merger, and the results are
		// stored under "<metaSet>_<name>" keys, with per-table data under
		// "<metaSet>_<table>_<name>". A set with more than one table must define both a join
		// condition and a table used to qualify ambiguous names.
		Properties props = new Properties();
		DataResultSet metaSets  = (DataResultSet)SharedObjects.getTable("SNTMetadataSets");
		// prepareQueryInfoForSNT runs before any script below is evaluated.
		PluginFilters.filter("prepareQueryInfoForSNT",m_workspace,m_binder,m_service);
		PageMerger pm = m_service.getPageMerger();
		String [] keys = {"name", "resultset", "joinCondition", "displayColumns", "displayColumnsCaption", "tableNameToAvoidAmbiguity", "additionalCriteriaForNoUpdate"};
		// fi follows keys: 0 name, 1 resultset, 2 joinCondition, 3 displayColumns, 4
		// displayColumnsCaption, 5 tableNameToAvoidAmbiguity, 6 additionalCriteriaForNoUpdate.
		FieldInfo[] fi = ResultSetUtils.createInfoList(metaSets,keys, false);
		if(fi[0].m_index < 0)
		{
			String errMsg = LocaleUtils.encodeMessage("csCouldNotFindColumnName",null,keys[0],metaSet);
			throw new ServiceException(errMsg);
		}
		Vector metaSetVec = metaSets.findRow(fi[0].m_index, metaSet);
		if(metaSetVec == null || metaSetVec.size() == 0 )
		{
		     String errMsg = LocaleUtils.encodeMessage("csNoMetadataSetDefined",null,metaSet);
		     throw new ServiceException(errMsg);
		}

		if(fi[1].m_index < 0)
		{
			 String errMsg = LocaleUtils.encodeMessage("csCouldNotFindColumnName",null,keys[1],metaSet);
			 throw new ServiceException(errMsg);
		}
		String metaSetRSNameScript = (String)metaSetVec.elementAt(fi[1].m_index);
		String metaSetRSName = "";
		try
		{
			metaSetRSName = pm.evaluateScript(metaSetRSNameScript);
		}
		catch(IOException e)
		{
			String msg = LocaleUtils.encodeMessage("csUnableToEvalScriptForField2",null,fi[1].m_name,metaSetRSNameScript);
			throw new ServiceException(msg, e);
		}

		String joinCondition = "";
		// Optional columns are read only when their index is above 0.
		if(fi[2].m_index > 0)
		{
			String joinConditionScript = (String)metaSetVec.elementAt(fi[2].m_index);
			try
			{
				joinCondition = pm.evaluateScript(joinConditionScript);
			}
			catch(IOException e)
			{
				String msg = LocaleUtils.encodeMessage("csUnableToEvalScriptForField2",null,fi[2].m_name,joinConditionScript);
				throw new ServiceException(msg, e);
			}
			if(joinCondition != null && joinCondition.length() > 0)
				props.put(metaSet + "_joinCondition", joinCondition);
		}

		// The evaluated resultset name selects a shared table whose rows each describe one
		// database table of the set.
		DataResultSet metadataSet = (DataResultSet)SharedObjects.getTable(metaSetRSName);
		//if the metadata set has more than one result set associated with it, then
		//join condition is must
		if(metadataSet.getNumRows() > 1 && joinCondition.length() <= 0)
		{
			String errMsg = LocaleUtils.encodeMessage("csMetadataSetMustHaveJoinCondition",null,metaSet);
			throw new ServiceException(errMsg);
		}

		String tableNameToAvoidAmbiguity = "";
		if(fi[5].m_index > 0)
		{
			String tableNameToAvoidAmbiguityScript = (String)metaSetVec.elementAt(fi[5].m_index);
			try
			{
				tableNameToAvoidAmbiguity = pm.evaluateScript(tableNameToAvoidAmbiguityScript);
			}
			catch(IOException e)
			{
				String msg = LocaleUtils.encodeMessage("csUnableToEvalScriptForField2",null,fi[5].m_name,tableNameToAvoidAmbiguityScript);
				throw new ServiceException(msg, e);
			}
			if(tableNameToAvoidAmbiguity != null && tableNameToAvoidAmbiguity.length() > 0)
				props.put(metaSet + "_tableNameToAvoidAmbiguity", tableNameToAvoidAmbiguity);
		}

		String additionalCriteriaForNoUpdate = "";
		if(fi[6].m_index > 0)
		{
			String additionalCriteriaForNoUpdateScript = (String)metaSetVec.elementAt(fi[6].m_index);
			try
			{
				additionalCriteriaForNoUpdate = pm.evaluateScript(additionalCriteriaForNoUpdateScript);
			}
			catch(IOException e)
			{
				String msg = LocaleUtils.encodeMessage("csUnableToEvalScriptForField2",null,fi[6].m_name,additionalCriteriaForNoUpdateScript);
				throw new ServiceException(msg, e);
			}
			if(additionalCriteriaForNoUpdate != null && additionalCriteriaForNoUpdate.length() > 0)
			{
			    // Parsing fills the criteria keys; hasAdditionalCriteria is then set to "1",
			    // overriding any "0" that getAdditionalCriteria wrote.
			    getAdditionalCriteria(props,metaSet,additionalCriteriaForNoUpdate);
			    props.put(metaSet + "_hasAdditionalCriteria","1");
			}
			else
				props.put(metaSet + "_hasAdditionalCriteria","0");
		}
		else
			props.put(metaSet + "_hasAdditionalCriteria","0");
			
		//a metadata set with more than one result set must name the table to avoid ambiguity
		if(metadataSet.getNumRows() > 1 && tableNameToAvoidAmbiguity.length() <= 0)
		{
			String errMsg = LocaleUtils.encodeMessage("csMetadataSetMustHaveTableNameToAvoidAmbiguity",null,metaSet);
			throw new ServiceException(errMsg);
		}

		// An empty or missing displayColumns script sets getDisplayColumns, so that
		// setFieldNameAndFieldTypeForTable picks the first fields. Given columns without captions
		// set getDisplayColumnsCaptions, so captions are looked up for each listed field. Both
		// flags are bare keys, without the set-name prefix.
		boolean hasDisplayColumns = true;
		if(fi[3].m_index > 0)
		{
			String displayColumnsScript = (String)metaSetVec.elementAt(fi[3].m_index);
			String displayColumns = "";
			try
			{
				displayColumns = pm.evaluateScript(displayColumnsScript);
			}
			catch(IOException e)
			{
				String msg = LocaleUtils.encodeMessage("csUnableToEvalScriptForField2",null,fi[3].m_name,displayColumnsScript);
				throw new ServiceException(msg, e);
			}
			if(displayColumns != null && displayColumns.length() > 0)
				props.put(metaSet + "_displayColumns", displayColumns);
			else
			{
				hasDisplayColumns = false;
				props.put("getDisplayColumns","1");
			}

			if(hasDisplayColumns &&  fi[4].m_index > 0)
			{
				String displayColumnsCaptionScript = (String)metaSetVec.elementAt(fi[4].m_index);
				String displayColumnsCaptions = "";
				try
				{
					displayColumnsCaptions = pm.evaluateScript(displayColumnsCaptionScript);
				}
				catch(IOException e)
				{
					String msg = LocaleUtils.encodeMessage("csUnableToEvalScriptForField2",null,fi[4].m_name,displayColumnsCaptionScript);
					throw new ServiceException(msg, e);
				}
				if(displayColumnsCaptions != null && displayColumnsCaptions.length() > 0)
					props.put(metaSet + "_displayColumnsCaptions", displayColumnsCaptions);
				else
					props.put("getDisplayColumnsCaptions", "1");
			}
			else
				props.put("getDisplayColumnsCaptions", "1");
		}
		else
			props.put("getDisplayColumns", "1");
		
		// Each row describes one table through its name script, table script, mark-dirty settings
		// and primary keys.
		for(metadataSet.first(); metadataSet.isRowPresent(); metadataSet.next())
		{
			String []rows = {"isMarkDirtyDuringUpdate","queryTextToMarkDirty"};
			FieldInfo[] fiInfo = ResultSetUtils.createInfoList(metadataSet, rows, false);
			String resultSetNameScript = ResultSetUtils.getValue(metadataSet, "name");
			String resultSetName = "";
			try
			{
				resultSetName = pm.evaluateScript(resultSetNameScript);
			}
			catch(IOException e)
			{
				String msg = LocaleUtils.encodeMessage("csUnableToEvalScriptForField2",null,"name",resultSetNameScript);
				throw new ServiceException(msg, e);
			}
			String tableNameScipt = ResultSetUtils.getValue(metadataSet, "table");
			String tableName = "";
			try
			{
				tableName = pm.evaluateScript(tableNameScipt);
			}
			catch(IOException e)
			{
				String msg = LocaleUtils.encodeMessage("csUnableToEvalScriptForField2",null,"table",tableNameScipt);
				throw new ServiceException(msg, e);
			}

			// Table names are joined with commas; a name already contained in the list is not
			// added again.
			String curTablesForMetaSet = (String)props.get(metaSet + "_tableNames");
			if(curTablesForMetaSet == null || curTablesForMetaSet.length() == 0)
				props.put(metaSet + "_tableNames", tableName);
			else
			{
				//check if the resultset is already present
				if(curTablesForMetaSet.indexOf(tableName) < 0)
					props.put(metaSet + "_tableNames", curTablesForMetaSet+ "," + tableName);
			}

			String isMarkDirtyDuringUpdate = "";
			if(fiInfo[0].m_index >= 0)
			{
				String isMarkDirtyDuringUpdateScript = metadataSet.getStringValue(fiInfo[0].m_index);
				try
				{
					isMarkDirtyDuringUpdate = pm.evaluateScript(isMarkDirtyDuringUpdateScript);
				}
				catch(IOException e)
				{
					String msg = LocaleUtils.encodeMessage("csUnableToEvalScriptForField2",null,fiInfo[0].m_name,isMarkDirtyDuringUpdateScript);
					throw new ServiceException(msg, e);
				}
				if(isMarkDirtyDuringUpdate != null && isMarkDirtyDuringUpdate.length() > 0)
				{
					boolean isMarkDirty = StringUtils.convertToBool(isMarkDirtyDuringUpdate, false);
					if(isMarkDirty)
					{
						// Mark-dirty text is stored only when the flag is true and the text
						// evaluates to something non-empty; getUpdateQueryForTable appends it to
						// that table's SET list.
						String queryTextToMarkDirtyScript = metadataSet.getStringValue(fiInfo[1].m_index);
						String queryTextToMarkDirty = "";
						try
						{
							queryTextToMarkDirty = pm.evaluateScript(queryTextToMarkDirtyScript);
						}
						catch(IOException e)
						{
							String msg = LocaleUtils.encodeMessage("csUnableToEvalScriptForField2",null,fiInfo[1].m_name,queryTextToMarkDirtyScript);
							throw new ServiceException(msg, e);
						}
						if(queryTextToMarkDirty != null && queryTextToMarkDirty.length() > 0)
						{
							props.put(metaSet + "_" + tableName + "_markDirtyStr", queryTextToMarkDirty);
							props.put(metaSet + "_" + tableName + "_isMarkDirty", isMarkDirtyDuringUpdate);
						}
					}
				}
			}
			String primaryKeysScript = ResultSetUtils.getValue(metadataSet, "primaryKeys");
			String primaryKeys = "";
			try
			{
				primaryKeys = pm.evaluateScript(primaryKeysScript);
			}
			catch(IOException e)
			{
				String msg = LocaleUtils.encodeMessage("csUnableToEvalScriptForField2",null,"primaryKeys",primaryKeysScript);
				throw new ServiceException(msg, e);
			}
			if(primaryKeys == null || primaryKeys.length() < 0)
			{
				String errMsg = LocaleUtils.encodeMessage("csMustHavePrimaryKeyForTable",null,metaSet);
				throw new ServiceException(errMsg);
			}

			// The key list is kept both as text and as a parsed Vector; performUpdate and
			// createFullUpdateQueryAndUpdate read the Vector.
			if(primaryKeys != null && primaryKeys.length() > 0)
			{
				props.put(metaSet + "_" + tableName + "_primaryKeys", primaryKeys);
				Vector primaryKeyVector = new Vector();
				primaryKeyVector = StringUtils.parseArrayEx(primaryKeys, ',', '^', true);
				props.put(metaSet + "_" + tableName + "_primaryKeysVec", primaryKeyVector);
			}
			//getthe metadefinition for this table and set the field name and filed type map for this table
			DataResultSet metaDefintions = (DataResultSet)SharedObjects.getTable(resultSetName);
			setFieldNameAndFieldTypeForTable(metaDefintions, metaSet, tableName, props,binder);
		}
		return props;
	}

	/**
	 * Merges one table's field definitions into the set-wide maps and builds that table's own name
	 * and type maps; existing maps are read back from props, so successive tables accumulate. It
	 * also fills display columns when asked, flags security group and account fields, and records
	 * which names must be table-qualified.
	 */
	protected void setFieldNameAndFieldTypeForTable(DataResultSet metaDefintions, String metaSet, String tableName,  Properties props,DataBinder binder) throws DataException, ServiceException
	{
		if(metaDefintions == null)
			return ;
		DataResultSet searchFieldAliasName = (DataResultSet)SharedObjects.getTable("SearchFieldAliasName");
		int indexOfSFANAlias = ResultSetUtils.getIndexMustExist(searchFieldAliasName, "sfanAlias");
		Properties allFieldNamesMap = (Properties)props.get(metaSet + "_allFieldNamesMap");
		if(allFieldNamesMap == null)
			allFieldNamesMap = new Properties();
		Properties allFieldTypesMap = (Properties)props.get(metaSet + "_allFieldTypesIntMap");
		if(allFieldTypesMap == null)
			allFieldTypesMap = new Properties();
		Properties fieldNamesMap = (Properties)props.get(metaSet + "_" + tableName + "_fieldNamesMap");
		if(fieldNamesMap == null)
			fieldNamesMap = new Properties();
		Properties fieldTypesMap = (Properties)props.get(metaSet + "_" + tableName + "_fieldTypesMap");
		if(fieldTypesMap == null)
			fieldTypesMap = new Properties();
		Properties ambiguousColumnsMap = (Properties)props.get(metaSet+"_ambiguousColumnsMap");
		if(ambiguousColumnsMap == null)
			ambiguousColumnsMap = new Properties();
		boolean isMakeColumnNameUnambiguous = true;
		String tableNameToAvoidAmbigutiy = (String)props.get(metaSet + "_tableNameToAvoidAmbiguity");
		if(tableNameToAvoidAmbigutiy == null)
			isMakeColumnNameUnambiguous = false;

		String joinCondition = (String)props.get(metaSet + "_joinCondition");
		int displayColumnsCount = 0;
		// Up to SNTDisplayColumnsCount fields (default 5) are taken as display columns when none
		// are configured. For example, with a limit of 2 and fields a, b, c, it yields "a,b" and
		// removes getDisplayColumns at c, so later tables add none.
		int defaultDisplayColumnCount = SharedObjects.getEnvironmentInt("SNTDisplayColumnsCount", 5);
		String displayColumns = (String)props.get(metaSet + "_displayColumns");
		if(displayColumns == null || displayColumns.length() == 0)
			displayColumns = "";

		String displayColumnsCaption = (String)props.get(metaSet + "_displayColumnsCaptions");
		if(displayColumnsCaption == null || displayColumnsCaption.length() == 0)
			displayColumnsCaption = "";
		Vector displayColumnsVec = new  Vector();
		if(props.get("getDisplayColumnsCaptions") != null)
			displayColumnsVec = StringUtils.parseArrayEx(displayColumns,',', '^', true);
		for(metaDefintions.first(); metaDefintions.isRowPresent(); metaDefintions.next())
		{
			String fieldName = ResultSetUtils.getValue(metaDefintions, "dName");
			String dDBFieldType = ResultSetUtils.getValue(metaDefintions, "dDBFieldType");
			String fieldType = ResultSetUtils.getValue(metaDefintions, "dType");
			if(props.get("getDisplayColumns") != null)
			{
				String caption = ResultSetUtils.getValue(metaDefintions, "dCaption");
				if(displayColumnsCount < defaultDisplayColumnCount)
				{
					if(displayColumnsCount != 0)
					{
						displayColumns += "," + fieldName;
						displayColumnsCaption += "," + caption;
					}
					else
					{
						displayColumns += fieldName;
						displayColumnsCaption += caption;
					}
					displayColumnsCount++;
				}
				else
					props.remove("getDisplayColumns");
				props.put(metaSet + "_displayColumns", displayColumns);
				props.put(metaSet + "_displayColumnsCaptions", displayColumnsCaption);
			}
			if(props.get("getDisplayColumnsCaptions") != null)
			{
				if(displayColumnsVec.contains(fieldName))
				{
					String caption = ResultSetUtils.getValue(metaDefintions, "dCaption");
					if(displayColumnsCaption.length() <= 0)
						displayColumnsCaption  += caption;
					else
						displayColumnsCaption += "," + caption;
				}
				props.put(metaSet + "_displayColumnsCaptions", displayColumnsCaption);
			}

			// The presence of dSecurityGroup, or of dDocAccount when UseAccounts is on, decides
			// what getDocumentWhereClause will apply.
			if (fieldName.equals("dSecurityGroup")) 
			{
				props.put(metaSet + "_hasSecurityGroup", "true");
			}
			if (fieldName.equals("dDocAccount")) 
			{
				boolean isUseAccounts = SharedObjects.getEnvValueAsBoolean("UseAccounts", false);
				if(isUseAccounts)
					props.put(metaSet + "_hasDocAccount", "true");
			}
			// The database type takes precedence over dType; with neither, the field is treated as
			// Text.
			if(dDBFieldType != null && dDBFieldType.length() > 0)
				fieldType = dDBFieldType;
			if(fieldType == null || fieldType.length() == 0)
				fieldType = "Text" ;//default type
			if(isMakeColumnNameUnambiguous)
			{
				//check if the field name already exits in other result set/table
				if((allFieldNamesMap.get(fieldName)) != null)
				{
					ambiguousColumnsMap.put(fieldName, tableNameToAvoidAmbigutiy + "." + fieldName);
				}
				//check if the join condition is against the field name, then make it unambiguous
				if(joinCondition != null && joinCondition.length() > 0 && joinCondition.indexOf(fieldName) >= 0)
				{
					ambiguousColumnsMap.put(fieldName, tableNameToAvoidAmbigutiy + "." + fieldName);
				}
				
				// make unambiguous for metadata sets other than InternalContent
				if(!metaSet.equalsIgnoreCase("InternalContent"))
				{
					/* the criteria is if a field with the name <Search>(DATABASE.METADATA)<field_name> 
  						exists in SearchFieldAliasName result set then it must be referred as
    					<table_name>.<field_name> in the query text
	 				*/
					String searchFieldAliasNameVal = "(DATABASE.METADATA)" + fieldName;
					Vector v_sfanName = searchFieldAliasName.findRow(indexOfSFANAlias, searchFieldAliasNameVal);
					if(v_sfanName != null)
					{
						ambiguousColumnsMap.put(fieldName, tableNameToAvoidAmbigutiy + "." + fieldName);
					}
				}
			}
			allFieldNamesMap.put(fieldName, fieldType);

			// allFieldTypesIntMap maps each type name to its QueryUtils type code as a string,
			// computed once per type name; the update builders use it to format values.
			String type = (String)allFieldTypesMap.get(fieldType);
			if(type == null)
			{
				// no type found in map associated with dType, so add it based on Db type
				int typeInt = QueryUtils.convertInfoStringToType(fieldType);
				allFieldTypesMap.put(fieldType, "" + typeInt);
			}
			fieldNamesMap.put(fieldName, fieldName);
			// Date fields are also marked as dates on the binder.
			if(fieldType.equalsIgnoreCase("date"))
				binder.setFieldType(fieldName, "date");
			fieldTypesMap.put(fieldName, fieldType);
		}
		
		if(isMakeColumnNameUnambiguous)
		{
			//if table name is defined as ambiguousColumn name, then make the primary key as ambiguous too
			props.put(metaSet+"_ambiguousColumnsMap", ambiguousColumnsMap);
			// Every primary key of the table is qualified as well.
			Vector primaryKeys = (Vector)props.get(metaSet + "_" + tableName + "_primaryKeysVec");
			if(primaryKeys != null && primaryKeys.size() > 0)
			{
				for(int i = 0; i < primaryKeys.size(); i++)
				{
					String key = (String)primaryKeys.elementAt(i);
					ambiguousColumnsMap.put(key, tableNameToAvoidAmbigutiy + "." + key);
				}
			}
		}
		props.put(metaSet + "_allFieldNamesMap", allFieldNamesMap);
		props.put(metaSet + "_allFieldTypesIntMap", allFieldTypesMap);
		props.put(metaSet + "_" + tableName + "_fieldNamesMap", fieldNamesMap);
		props.put(metaSet + "_" + tableName + "_fieldTypesMap", fieldTypesMap);
	}
	
	/**
	 * Parses "table:resultsColumn:criteriaColumn:isInt:query", split by StringUtils.parseArray on
	 * ':', and stores the pieces under the metadata set's keys; fewer than five parts is an error.
	 * With table "IsQuery", the fifth part is a full query, given " WHERE 1=1" when it contains no
	 * "where". Otherwise "t:k:k::x=1" gives "SELECT * FROM t WHERE x=1". Either way the query ends
	 * with a WHERE, so getNoUpdateKeys can append " AND ...".
	 */
	protected void getAdditionalCriteria(Properties props, String metaSet,String additionalCriteriaForNoUpdate)throws DataException
	{

	    Vector vec = StringUtils.parseArray(additionalCriteriaForNoUpdate,':','^');
	    if(vec.size() < 5)
	    {
	    	 String errMsg = LocaleUtils.encodeMessage("csInvalidFormatForAdditionalCriteriaForMetaset",null, metaSet);
			   throw new DataException(errMsg);
	    }
	    String tableName = (String)vec.elementAt(0);
		boolean isQuery = false;
	    if(tableName == null || tableName.length() < 0)
	    {
	    	 String errMsg = LocaleUtils.encodeMessage("csInvalidTableNameForAdditionalCriteriaForMetaset",null, metaSet);
			   throw new DataException(errMsg);
	    }
		else
		{
		    if(tableName.equalsIgnoreCase("IsQuery"))
						isQuery = true;
		}

	    String resultsColumnName = (String)vec.elementAt(1);
	    if(resultsColumnName == null || resultsColumnName.length() < 0)
	    {
	    	 String errMsg = LocaleUtils.encodeMessage("csInvalidColumnNameForAdditionalCriteriaForMetaset",null, metaSet);
			   throw new DataException(errMsg);
	    }
	    props.put(metaSet + "_ResultsColumnName", resultsColumnName);

	    String columnName = (String)vec.elementAt(2);
	    if(columnName == null || columnName.length() < 0)
	    {
	    	 String errMsg = LocaleUtils.encodeMessage("csInvalidColumnNameForAdditionalCriteriaForMetaset",null, metaSet);
			   throw new DataException(errMsg);
	    }
	    props.put(metaSet + "_AdditionalCriteriaColumnName", columnName);
	    
	    //   This value is optional
	    String isFieldInt = (String)vec.elementAt(3);
	    if(isFieldInt != null && isFieldInt.length() > 0)
				props.put(metaSet + "_AdditionalCriteriaColumnIsInt", isFieldInt);
	    
	    String query = (String)vec.elementAt(4);

	    if(query == null || query.length() < 0)
	    {
	    	String errMsg = LocaleUtils.encodeMessage("csInvalidQueryForAdditionalCriteriaForMetaset",null, metaSet);
			SystemUtils.info(errMsg);
			props.put(metaSet + "_hasAdditionalCriteria","0");
			return;
	    }
	    if(isQuery)
	    {
				String lowerCaseQuery = query.toLowerCase();
				int index = lowerCaseQuery.indexOf("where");
				if(index < 0)
						query += " WHERE 1=1";
				props.put(metaSet + "_AdditionalCriteriaQuery", query);
	    }
	    else
	    {
				String selectQ = "SELECT * FROM " + tableName;
				if(query != null && query.length() > 0)
				{
						selectQ += " WHERE " + query;
				}
				else
						selectQ += " WHERE  1=1";
				props.put(metaSet + "_AdditionalCriteriaQuery", selectQ);
	    }
	}
	/**
	 * Looks up the key's type in the table's map, then in the set-wide name map, defaulting to
	 * Text; only a type of "int", in any letter case, is left unquoted.
	 */
	protected boolean isAddSingleQuotes(String metaSet,String tableName, String primaryKey,Properties metaSetQueryInfo)
	{
	    Properties fieldTypesMap = (Properties)metaSetQueryInfo.get(metaSet + "_" + tableName + "_fieldTypesMap");
	    Properties allFieldNamesMap = (Properties)metaSetQueryInfo.get(metaSet + "_allFieldNamesMap");
	    String type = (String)fieldTypesMap.get(primaryKey);
	    if(type == null || type.length() <= 0)
			type = (String)allFieldNamesMap.get(primaryKey);
	    if(type == null || type.length() <= 0)
			type = "Text";
	    if(type.equalsIgnoreCase("int"))
			return false;
	    return true;
	}
	
	/**
	 * Runs the table's UPDATE prefix with a WHERE that matches every primary key of the current
	 * row, such as "pk1 = <v1> AND pk2 = <v2>". Each value is formatted by QueryUtils.appendParam
	 * with the type code from allFieldTypesIntMap, or 6 when none is stored.
	 */
	protected void createFullUpdateQueryAndUpdate(String metaSet,String tableName, Vector primaryKeys, Properties metaSetQueryInfo, Properties updateQueryTableInfoMap,Properties currentRowProps)throws DataException, ServiceException
	{
		boolean isFirstField = true;
		String whereClause = "";
		for(int i = 0; i < primaryKeys.size(); i++)
		{
			String primaryKey = (String)primaryKeys.elementAt(i);
		    String value = (String)currentRowProps.get(primaryKey);
		    Properties fieldTypesMap = (Properties)metaSetQueryInfo.get(metaSet + "_" + tableName + "_fieldTypesMap");
		    Properties allFieldTypesIntMap = (Properties)metaSetQueryInfo.get(metaSet + "_allFieldTypesIntMap");
		    Properties allFieldNamesMap = (Properties)metaSetQueryInfo.get(metaSet + "_allFieldNamesMap");
		    String type = (String)fieldTypesMap.get(primaryKey);
		    if(type == null || type.length() <= 0)
				type = (String)allFieldNamesMap.get(primaryKey);
		    if(type == null || type.length() <= 0)
				type = "Text";
		    String intStr = (String)allFieldTypesIntMap.get(type);
		    int typeint = NumberUtils.parseInteger(intStr, 6);
		    if(!isFirstField)
				whereClause += " AND ";
		    whereClause += primaryKey + " = ";
		    StringBuffer tmpBuffer = new StringBuffer();
		    QueryUtils.appendParam(tmpBuffer, typeint,value);
			whereClause +=  tmpBuffer.toString();
			tmpBuffer.setLength(0);
		    isFirstField = false;
		}
	    String query =  (String)updateQueryTableInfoMap.get(tableName);
	    String updateQuery = query + whereClause;
	    // perform the update on the same table
	    m_workspace.executeSQL(updateQuery);
	}

	/**
	 * For each table with a pending IN list, closes the list, runs the update and clears the list;
	 * with checkSize, only tables whose count reached inListSize are run. Example: "pk IN (1,2,"
	 * becomes "UPDATE t SET ...\r\nWHERE pk IN (1,2)". The count is reset for every table that
	 * passes the size check, even one with an empty list.
	 */
	protected void checkAndUpdateTablesUsingInList(Vector updateTableList,Properties updateQueryTableInfoMap, int[] count, int inListSize,boolean checkSize) throws DataException, ServiceException
	{
		for(int i = 0; i < updateTableList.size(); i++)
		{
			if(checkSize)
			{
				//only update the table once its IN list has reached inListSize
				if(count[i] < inListSize)
					continue;
			}
			if(count != null)
				count[i] = 0;
			String tableName = (String)updateTableList.elementAt(i);
			String whereClauseInListForTable = (String)updateQueryTableInfoMap.get(tableName + "_whereClauseInList");
			if(whereClauseInListForTable != null && whereClauseInListForTable.length() > 0)
			{
			    String query =  (String)updateQueryTableInfoMap.get(tableName);
			    String updateQuery = query + whereClauseInListForTable;
			    //strip out last character and add string ")"
			    updateQuery = updateQuery.substring(0, updateQuery.length() - 1);
			    updateQuery = updateQuery + ")";
			    m_workspace.executeSQL(updateQuery);
			    // reset the whereClauseList to empty
			    updateQueryTableInfoMap.put(tableName + "_whereClauseInList", "");
			}
		}
	}
	
	/**
	 * Splits UpdateText on ":][:" into rows, taking the first column of each row as the field name
	 * and the second as the value; for example, "xStatus:-:Done:][:" gives xStatus=Done. A
	 * repeated field name is an error, and text after the last row delimiter is ignored.
	 */
	protected Properties parseUpdateText(String updateText) throws ServiceException
	{
		Properties fieldValueSet = new Properties();
		String rowDelimiter = ":][:";
		String columnDelimiter = ":-:";
		int index = updateText.indexOf(rowDelimiter);
		while(index >= 0)
		{
		    String row = updateText.substring(0, index);
		    Vector cols = CUCommonUtils.parseColumnsInRow(row, columnDelimiter);
		    String fieldName = (String)cols.elementAt(0);
		    if(fieldValueSet.get(fieldName) != null)
		    {
			 String errStr = LocaleUtils.encodeMessage("csSntColumNameAppearsTwiceInTheUpdateStatement",null,fieldName);
			 throw new ServiceException(errStr);
		    }
		    fieldValueSet.put(fieldName, cols.elementAt(1));
		    updateText = updateText.substring(index + rowDelimiter.length(), updateText.length());
		    index = updateText.indexOf(rowDelimiter);
		}
		return fieldValueSet;
	}

	/**
	 * Builds "UPDATE <table> SET f = v, ...\r\nWHERE " from the update fields that belong to this
	 * table, so callers only append conditions. It returns "" when the table has no known fields,
	 * or when none of the update fields belong to it and it has no mark-dirty text; with
	 * mark-dirty text alone, the SET list is just that text.
	 */
	protected String getUpdateQueryForTable(String tableName,String metaSet, Properties fieldValuesMap,Properties queryInfo) throws DataException, ServiceException
	{
		String query = "UPDATE " + tableName + " SET ";
		IdcStringBuilder builder = new IdcStringBuilder();
		builder.append(query);
		Properties fieldsForTable = (Properties)queryInfo.get(metaSet + "_" + tableName + "_fieldNamesMap");
		Properties fieldTypesMap = (Properties)queryInfo.get(metaSet + "_" + tableName + "_fieldTypesMap");
		Properties allFieldTypesIntMap = (Properties)queryInfo.get(metaSet + "_allFieldTypesIntMap");
		String isMarkDirtyStr = (String)queryInfo.get(metaSet+ "_" + tableName + "_isMarkDirty");
		boolean isMarkDirty = StringUtils.convertToBool(isMarkDirtyStr, false);
		String markDirtyStr = "";
		if(isMarkDirty)
			markDirtyStr = (String)queryInfo.get(metaSet+"_" + tableName + "_markDirtyStr");
		if(fieldsForTable == null || fieldsForTable.size() == 0)
		{
		    return "";
		}
		Properties fieldAlreadyInQuery = new Properties();
		Enumeration en = fieldValuesMap.keys();
		boolean isFirstField = true,hasUpdatedField = false;
		while(en.hasMoreElements())
		{
		    String fieldName = (String)en.nextElement();
		    if(fieldsForTable.get(fieldName) == null)
						continue;
		    String fieldValue = (String)fieldValuesMap.get(fieldName);
		    String type = (String)fieldTypesMap.get(fieldName);
		    String intStr = (String)allFieldTypesIntMap.get(type);
		    int typeint = NumberUtils.parseInteger(intStr, 6);
		    if(!isFirstField)
						builder.append(", ");
		    //check if this field is already part of the query or not
		    if(fieldAlreadyInQuery.get(fieldName) != null)
		    {
		    	String errMsg = LocaleUtils.encodeMessage("csCanNotAddColumnTableInfoTableDoesNotExits",null,metaSet);
			    throw new ServiceException(errMsg);
		    }
		    fieldAlreadyInQuery.put(fieldName,fieldName);
		    hasUpdatedField = true;
		    builder.append(fieldName);
		    builder.append(" = ");
		    StringBuffer tmpBuffer = new StringBuffer();
		    QueryUtils.appendParam(tmpBuffer, typeint,fieldValue);
		    builder.append(tmpBuffer);
			tmpBuffer.setLength(0);
		    isFirstField = false;
		}
		if(!hasUpdatedField )
		{
		    if(isMarkDirty)
				return query + markDirtyStr + "\r\nWHERE ";
		    else
				return "";
		}
		else if(isMarkDirty)
			builder.append(", " + markDirtyStr);
		builder.append("\r\nWHERE ");
		return builder.toString();
	}

	/**
	 * Returns a FileResultSet unless DisableFileResultSet is true, in which case it returns an
	 * in-memory DataResultSet; fields, when given, set the columns.
	 */
	public static MutableResultSet createMutableResultSet(String[] fields)
	{
		MutableResultSet mrset = null;
		boolean disableFileResultSet = SharedObjects.getEnvValueAsBoolean("DisableFileResultSet",
				false);
		if (disableFileResultSet)
		{
			if (fields != null)
			{
				mrset = new DataResultSet(fields);
			}
			else
			{
				mrset = new DataResultSet();
			}		
		}
		else
		{
			if (fields != null)
			{
				mrset = new FileResultSet(fields);
			}
			else
			{
				mrset = new FileResultSet();
			}	
		}
		return mrset;
	}
		
	/**
	 * Does multiple page operation on a DRS.
	 * 
	 * @param drset the resultset to be built
	 * @param rset the master resultset containing all of the data.
	 * @param totalRows the number of total rows
	 * @throws ServiceException if there is a problem while creating the
	 *   resultset.
	 * @throws DataException 
	*/
	public void setHelperMultiPageValues(DataResultSet drset, ResultSet rset,
		int totalRows) throws ServiceException, DataException
	{
		// Copies one page of rset into drset and sets the paging locals. For example, with
		// totalRows 45, startRow 40 and page length 20, 5 rows are copied, endRow first becomes
		// 60, then it is reduced to 40 + 5 = 45, and IsMultiPage is set.
		m_binder.putLocal("TotalRows",""+totalRows);
		m_binder.putLocal("numRows", ""+totalRows);
		String startRowStr = m_binder.getLocal("startRow");
		int startRow = NumberUtils.parseInteger(startRowStr, 0);
		String resultCountStr = SharedObjects.getEnvironmentValue("HelperPaginateLength");
		int resultCount = NumberUtils.parseInteger(resultCountStr,20);
		// A configured length below 1 falls back to 20.
		if(resultCount < 1)
		{
		    resultCount = 20;
		}
	
		if(totalRows > resultCount)
		{
		    /* This is a multi-page result set.  The UI logic should be
			 * smart enough to handle it.
			 */
		    m_binder.putLocal("IsMultiPage", "1");
		}
	
		m_binder.putLocal("ResultCount", "" +resultCount);
		m_binder.putLocal("length", "" +resultCount);
	
		copyResultSetFromCurrentRow(drset, rset, startRow, resultCount);
		int numRows = 0;
		if(drset != null && !drset.isEmpty())
			numRows = drset.getNumRows();
		int endRow = startRow + resultCount;
	
		if(endRow > numRows)
			    endRow = startRow + numRows;
	
		m_binder.putLocal("startRow", ""+ startRow);
	
		m_binder.putLocal("endRow", "" +endRow);
		m_binder.putLocal("newNumRows", "" +numRows);
		
	}
	
	/**
	 * Copies the field info of <code>rset</code> to <code>drset</code> and adds
	 * the rows of <code>rset</code> starting at <code>startRow</code>, at most
	 * <code>numOfRowsToBeCopied</code> rows.
	 * <p/>
	 * The first row of <code>rset</code> is considered row 0. If
	 * <code>startRow</code> is past the end of <code>rset</code>, nothing is copied.
	 */
	public void copyResultSetFromCurrentRow(DataResultSet drset, ResultSet rset,
			int startRow, int numOfRowsToBeCopied) throws ServiceException, DataException
	{
		// Only a DataResultSet source has its rows walked: it is used directly, and its cursor is
		// moved to startRow and advanced, so the caller's set is left positioned after the copied
		// rows. For any other source, the loop runs over the freshly created empty set and only
		// the field info is copied. A startRow past the end returns before even the field info is
		// copied.
		if (rset == null)
		{
			return;
		}
		MutableResultSet mrset = createMutableResultSet(null);
		if (rset instanceof DataResultSet)
		{
			mrset = (DataResultSet)rset;
			int numRows = mrset.getNumRows();
			if (startRow > numRows)
			{
				return;
			}
			mrset.setCurrentRow(startRow);
		}
	
		int count = 0;
		drset.copyFieldInfo(rset);
		while (mrset.isRowPresent())
		{
			Vector values = mrset.getCurrentRowValues();
			// The count is checked after the row is read, so at most numOfRowsToBeCopied rows are
			// added.
			if (++count > numOfRowsToBeCopied)
			{
				break;
			}
			drset.addRow(values);
			mrset.next();
		}
	}

  /**
   * Returns a fixed descriptive string and ignores arg.
   */
  public static Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=7.3.5.185,relengDate=2013-07-11 17:07:21Z,releaseRevision=$Rev: 106801 $";
  }

}
