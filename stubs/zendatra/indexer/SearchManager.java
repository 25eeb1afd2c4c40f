// Stand-in for the host's search engine manager (zendatra.indexer): runs a search and answers
// with its result in the .hda text form. The stand-in host searches the database: the SQL is
//   SELECT <QuerySelection, the field names, else *> FROM <QueryCollection, else Revisions and
//   DocMeta joined on dID, without deleted revisions> [, AuxMetaFromTableNames]
//   WHERE <QueryText> AND <CommonSearchSecurityFilter> AND <AuxMetaWhereClause>
//   AND <ExtAuxMetaWhereClause> ORDER BY <SortSpec, else SortField SortOrder>
// where a QueryText in the Universal query format is turned into SQL first. The answer holds
// the rows StartRow (from 1) on, at most ResultCount of them, as SearchResults, with TotalRows
// and HasMoreRows; a query the database refuses answers isSearchError=1 and StatusMessage.
package zendatra.indexer;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import zendatra.common.ExecutionContext;
import zendatra.common.LocaleUtils;
import zendatra.common.NumberUtils;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.data.Workspace;
import zendatra.resource.ResourceUtils;
import zendatra.search.UniversalSearchQueryParser;
import zendatra.server.SearchIndexerUtils;
import zendatra.server.Service;

public class SearchManager
{
	public String retrieveSearchInfo(DataBinder binder, String[] fieldNames, int numFieldNames, int actionType, ExecutionContext cxt)
		throws DataException, ServiceException
	{
		if (!(cxt instanceof Service) || ((Service)cxt).getWorkspace() == null)
		{
			throw new ServiceException(LocaleUtils.encodeMessage("csSearchNoWorkspace", null));
		}
		Workspace ws = ((Service)cxt).getWorkspace();
		DataBinder answer = new DataBinder();
		int startRow = Math.max(1, NumberUtils.parseInteger(binder.getLocal("StartRow"), 1));
		int count = NumberUtils.parseInteger(binder.getLocal("ResultCount"), 25);
		try
		{
			String[] sql = buildQuery(binder, fieldNames, numFieldNames, cxt);
			ResultSet total = ws.createResultSetSQL("SELECT COUNT(*) FROM " + sql[1] + sql[2]);
			int totalRows = total.isRowPresent() ? NumberUtils.parseInteger(total.getStringValue(0), 0) : 0;
			ResultSet rset = ws.createResultSetSQL("SELECT " + sql[0] + " FROM " + sql[1] + sql[2] + sql[3]);
			DataResultSet results = new DataResultSet();
			results.copyFieldInfo(rset);
			rset.first();
			rset.skip(startRow - 1);
			results.copyFilteredEx(rset, null, (val, num, row) -> count <= 0 || num < count ? 1 : -1, false);
			answer.addResultSet("SearchResults", results);
			answer.putLocal("TotalRows", Integer.toString(totalRows));
			answer.putLocal("StartRow", Integer.toString(startRow));
			answer.putLocal("NumRows", Integer.toString(results.getNumRows()));
			answer.putLocal("HasMoreRows", startRow - 1 + results.getNumRows() < totalRows ? "1" : "0");
		}
		catch (DataException e)
		{
			answer.putLocal("isSearchError", "1");
			answer.putLocal("StatusCode", "-1");
			answer.putLocal("StatusMessage", e.getMessage() == null ? "!csSearchFailed" : e.getMessage());
		}
		StringWriter w = new StringWriter();
		try
		{
			ResourceUtils.writeHda(answer, w);
		}
		catch (IOException e)
		{
			throw new ServiceException(e, "!csSearchFailed");
		}
		return w.toString();
	}

	/** The parts of the search's SQL: the selection, the tables, the WHERE and the ORDER BY clause. */
	public String[] buildQuery(DataBinder binder, String[] fieldNames, int numFieldNames, ExecutionContext cxt) throws DataException
	{
		String selection = binder.getLocal("QuerySelection");
		if (selection == null || selection.trim().length() == 0)
		{
			selection = "*";
			if (fieldNames != null && numFieldNames > 0)
			{
				selection = String.join(", ", java.util.Arrays.copyOf(fieldNames, Math.min(numFieldNames, fieldNames.length)));
			}
		}
		selection = stripKeyword(selection.trim(), "SELECT");

		List<String> conditions = new ArrayList<String>();
		String tables = binder.getLocal("QueryCollection");
		if (tables == null || tables.trim().length() == 0)
		{
			tables = "Revisions, DocMeta";
			conditions.add("DocMeta.dID = Revisions.dID");
			conditions.add("Revisions.dStatus <> 'DELETED'");
		}
		tables = stripKeyword(tables.trim(), "FROM");
		String aux = binder.getLocal("AuxMetaFromTableNames");
		if (aux != null && aux.trim().length() > 0)
		{
			tables += ", " + aux.trim();
		}

		String query = binder.getLocal("QueryText");
		if (query != null && query.trim().length() > 0
			&& "Universal".equalsIgnoreCase(SearchIndexerUtils.getSearchQueryFormat(binder, cxt)))
		{
			UniversalSearchQueryParser parser = new UniversalSearchQueryParser();
			parser.init(SearchIndexerUtils.getSearchEngineName(cxt), null, SearchIndexerUtils.getCommonSearchConfig(cxt), null);
			query = parser.parse(binder, cxt);
		}
		for (String part : new String[] { query, binder.getLocal("CommonSearchSecurityFilter"),
			binder.getLocal("AuxMetaWhereClause"), binder.getLocal("ExtAuxMetaWhereClause") })
		{
			if (part != null && part.trim().length() > 0)
			{
				conditions.add("(" + stripKeyword(part.trim(), "WHERE") + ")");
			}
		}
		String where = conditions.isEmpty() ? "" : " WHERE " + String.join(" AND ", conditions);
		return new String[] { selection, tables, where, orderBy(binder) };
	}

	/** The ORDER BY clause: SortSpec (with or without its ORDER BY), else SortField with SortOrder. */
	protected String orderBy(DataBinder binder) throws DataException
	{
		String spec = binder.getLocal("SortSpec");
		if (spec != null && spec.trim().length() > 0)
		{
			spec = spec.trim();
			if (!spec.toUpperCase().startsWith("ORDER"))
			{
				spec = "ORDER BY " + spec;
			}
			checkSortText(spec);
			return " " + spec;
		}
		String field = binder.getLocal("SortField");
		if (field == null || field.trim().length() == 0)
		{
			return "";
		}
		String order = binder.getLocal("SortOrder");
		order = order != null && order.trim().equalsIgnoreCase("DESC") ? " DESC" : " ASC";
		checkSortText(field);
		return " ORDER BY " + field.trim() + order;
	}

	/** Sort text may hold names, commas and blanks only, as it goes into the SQL as it is. */
	protected void checkSortText(String text) throws DataException
	{
		if (!text.matches("[\\w.,\\s]+"))
		{
			throw new DataException(LocaleUtils.encodeMessage("wwInvalidSortSpec", null, text));
		}
	}

	static String stripKeyword(String text, String keyword)
	{
		if (text.regionMatches(true, 0, keyword, 0, keyword.length())
			&& (text.length() == keyword.length() || Character.isWhitespace(text.charAt(keyword.length()))))
		{
			return text.substring(keyword.length()).trim();
		}
		return text;
	}
}
