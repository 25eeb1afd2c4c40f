// Stand-in for the host's API (zendatra.server.SearchService): the service that searches. The
// request's QueryText is made ready by the search config and the filters "prepareQuery" and
// "postFixUpAndValidateQuery"; a search binder then takes the request's values, the user's
// document security (CommonSearchSecurityFilter) and the page asked for (StartRow, ResultCount),
// and the search manager runs it (on the stand-in host, as SQL over the database). The rows go
// to SearchResults, with TotalRows, HasMoreRows, StartRow, EndRow, NumPages and PageNumber.
package zendatra.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import zendatra.common.DynamicHtml;
import zendatra.common.IdcDateFormat;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.NumberUtils;
import zendatra.common.ParseSyntaxException;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataBinderUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.indexer.SearchManager;
import zendatra.shared.CommonSearchConfig;
import zendatra.shared.PluginFilters;

public class SearchService extends Service
{
	/** The search action: a search for rows (the one the stand-in host runs). */
	public static final int SEARCH_ACTION = 0;

	protected CommonSearchConfig m_queryConfig;
	protected SearchManager m_sManager;
	/** The fields a search answers with (the local ResultFields, comma separated); null for all. */
	protected String[] m_fieldNames;
	protected int m_numFieldNames;
	protected int m_searchActionType = SEARCH_ACTION;
	/** The answer of the search manager, in the .hda text form. */
	protected String m_result;
	protected int m_startRow = 1;
	protected int m_rowCount = 25;

	/** Readies the search: its config, its manager, the page merger and the rows asked for. */
	public void checkConfiguration() throws ServiceException
	{
		m_queryConfig = SearchIndexerUtils.getCommonSearchConfig(this);
		if (m_sManager == null)
		{
			m_sManager = new SearchManager();
		}
		getPageMerger();
		String fields = m_binder.getLocal("ResultFields");
		m_fieldNames = null;
		if (fields != null && fields.trim().length() > 0)
		{
			Vector list = StringUtils.parseArray(fields, ',', '^');
			m_fieldNames = (String[])list.toArray(new String[0]);
		}
		m_numFieldNames = m_fieldNames == null ? 0 : m_fieldNames.length;
		m_startRow = Math.max(1, NumberUtils.parseInteger(m_binder.getLocal("StartRow"), 1));
		int def = NumberUtils.parseInteger(m_binder.getEnvironmentValue("ResultCount"), 25);
		m_rowCount = NumberUtils.parseInteger(m_binder.getLocal("ResultCount"), def);
		if (m_rowCount <= 0)
		{
			m_rowCount = def;
		}
	}

	public void getSearchResults() throws ServiceException, DataException
	{
		checkConfiguration();
		m_binder.putLocal("QueryText", m_queryConfig.prepareQueryText(m_binder.getLocal("QueryText"), m_binder, this));
		DataBinder binder = prepareLocalSearch(LocaleResources.m_iso8601Format);
		retrieveSearchInfo(binder);
		m_binder.addResultSet("SearchResults", getResults(binder, true));
	}

	/** The binder the search runs on: the request's values with the query made ready. */
	public DataBinder prepareLocalSearch(IdcDateFormat searchDateFormat) throws ServiceException, DataException
	{
		if (m_queryConfig == null)
		{
			checkConfiguration();
		}
		PluginFilters.filter("prepareQuery", m_workspace, m_binder, this);
		String query = m_binder.getLocal("QueryText");
		m_binder.putLocal("QueryText", m_queryConfig.fixUpAndValidateQuery(query == null ? "" : query, m_binder, this));
		PluginFilters.filter("postFixUpAndValidateQuery", m_workspace, m_binder, this);

		DataBinder binder = new DataBinder(m_binder.getEnvironment());
		binder.m_blDateFormat = searchDateFormat;
		binder.setLocalData((java.util.Properties)m_binder.getLocalData().clone());
		if (binder.getLocal("CommonSearchSecurityFilter") == null)
		{
			binder.putLocal("CommonSearchSecurityFilter",
				getSecurityImplementor().determineDocumentWhereClause(getUserData(), this, m_binder, 1, false));
		}
		return binder;
	}

	/** Which rows the next search takes: from m_startRow, m_rowCount of them. */
	public void setRangeForCaching(DataBinder binder)
	{
		binder.putLocal("StartRow", Integer.toString(m_startRow));
		binder.putLocal("ResultCount", Integer.toString(m_rowCount));
	}

	/** Runs the search on binder and takes its answer (SearchResults, TotalRows, ...) into binder. */
	protected void retrieveSearchInfo(DataBinder binder) throws ServiceException, DataException
	{
		setRangeForCaching(binder);
		m_result = m_sManager.retrieveSearchInfo(binder, m_fieldNames, m_numFieldNames, m_searchActionType, this);
		try
		{
			binder.receive(new BufferedReader(new StringReader(m_result)));
		}
		catch (IOException e)
		{
			createServiceException(e, "!csSearchResultUnreadable");
		}
		finally
		{
			m_result = null;
		}
		if (DataBinderUtils.getBoolean(binder, "isSearchError", false))
		{
			throw new ServiceException(binder.getLocal("StatusMessage"));
		}
	}

	/** The rows of binder's SearchResults; for the request's one result, also its page values. */
	public DataResultSet getResults(DataBinder binder, boolean isOnlyResult) throws ServiceException, DataException
	{
		DataResultSet results = new DataResultSet();
		ResultSet raw = binder.getResultSet("SearchResults");
		if (raw != null)
		{
			results.copy(raw);
		}
		if (isOnlyResult)
		{
			int totalRows = DataBinderUtils.getInteger(binder, "TotalRows", results.getNumRows());
			m_binder.putLocal("TotalRows", Integer.toString(totalRows));
			m_binder.putLocal("HasMoreRows", DataBinderUtils.getBoolean(binder, "HasMoreRows", false) ? "1" : "0");
			m_binder.putLocal("StartRow", Integer.toString(m_startRow));
			m_binder.putLocal("EndRow", Integer.toString(m_startRow + results.getNumRows() - 1));
			m_binder.putLocal("NumPages", Integer.toString(Math.max(1, (totalRows + m_rowCount - 1) / m_rowCount)));
			m_binder.putLocal("PageNumber", Integer.toString((m_startRow - 1) / m_rowCount + 1));
		}
		results.first();
		return results;
	}

	/** Sorts the rows by binder's SortField (ignoring case), descending when SortOrder is DESC. */
	public void sortResult(DataResultSet drset, DataBinder binder) throws DataException
	{
		String field = binder.getLocal("SortField");
		if (field == null || field.length() == 0 || drset == null)
		{
			return;
		}
		FieldInfo fi = new FieldInfo();
		if (!drset.getFieldInfo(field, fi))
		{
			throw new DataException(LocaleUtils.encodeMessage("csSearchSortFieldMissing", null, field));
		}
		int sign = "DESC".equalsIgnoreCase(binder.getLocal("SortOrder")) ? -1 : 1;
		List<Vector> rows = new ArrayList<Vector>();
		for (int i = 0; i < drset.getNumRows(); i++)
		{
			rows.add(drset.getRowValues(i));
		}
		rows.sort((a, b) -> sign * String.valueOf(a.get(fi.m_index)).compareToIgnoreCase(String.valueOf(b.get(fi.m_index))));
		for (int i = 0; i < rows.size(); i++)
		{
			drset.setRowValues(rows.get(i), i);
		}
		drset.first();
	}

	/**
	 * Writes the response page, when the request names one (local ResponsePage, or ErrorPage on an
	 * error); without one the stand-in host answers with the binder itself.
	 */
	protected void buildResponsePage(boolean isError) throws ServiceException
	{
		if (responsePageName(isError) == null)
		{
			return;
		}
		DynamicHtml page = determineResponsePage(isError);
		try
		{
			m_pageMerger.outputDynamicHtmlPage(page);
		}
		catch (IOException | ParseSyntaxException e)
		{
			createServiceException(e, "!csPageMergerUnableToGenerateHtmlPage");
		}
	}

	/** The page named by the request (an include of the components' resources). */
	public DynamicHtml determineResponsePage(boolean isError) throws ServiceException
	{
		getPageMerger();
		String name = responsePageName(isError);
		String text = name == null ? null : PageMerger.m_includes.get(name);
		if (text == null)
		{
			throw new ServiceException(LocaleUtils.encodeMessage("csPageMergerPageNotFound", null, name));
		}
		return new DynamicHtml(text);
	}

	protected String responsePageName(boolean isError)
	{
		String name = m_binder.getLocal(isError ? "ErrorPage" : "ResponsePage");
		return name == null || name.length() == 0 ? null : name;
	}

	/** Puts the failure msg in the response (StatusCode -1, StatusMessage). */
	public void setStatusMessageEx(String msg, Throwable t)
	{
		m_binder.putLocal("StatusCode", "-1");
		m_binder.putLocal("StatusMessage", msg == null ? (t == null ? "" : String.valueOf(t)) : msg);
	}
}
