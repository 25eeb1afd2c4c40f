// Stand-in for the outside component uienhancements (its browse pagination filters): the filters
// the records browse pages run to cut their listings into pages.
// rmaObjectChildrenPaginate: the cached result sets named in the cached Vector "ResultSets" are
// read as one listing; the page PageNumber (cached, from 1) of ResultCount (cached) rows is left in
// them, each set keeping its own rows of the page; cached "HasMoreRows" tells whether rows follow,
// cached "RawCount" (a comma list, one entry a page) gets the number of rows shown up to this page.
// rmaObjectContentChildrenPaginate: the cached sets named in the local "ResultSets" (comma list)
// hold the rows from the page's start on; their first ResultCount rows (local) that the user may
// read (a row the records security marked without hasReadAccess is passed over, unless the setting
// NorraNoListNoReadAccess lists such rows) become the cached "SearchResults"; local "HasMoreRows"
// tells whether rows follow (rows left, or a source's entry in the cached Vector "HasMoreRowsMap"),
// local "RawCount" gets the rows shown up to this page, and local "sc" + set name gets, for the
// next page, the row the set starts from.
// Both end the event (FINISHED).
package uienhancements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import zendatra.common.ExecutionContext;
import zendatra.common.NumberUtils;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.shared.FilterImplementor;
import zendatra.shared.SharedObjects;

public class UiePaginationFilter implements FilterImplementor
{
	public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt) throws DataException, ServiceException
	{
		String event = (String)cxt.getCachedObject("filterParameter");
		if ("rmaObjectChildrenPaginate".equals(event))
		{
			paginateObjects(cxt);
			return FINISHED;
		}
		if ("rmaObjectContentChildrenPaginate".equals(event))
		{
			paginateContent(binder, cxt);
			return FINISHED;
		}
		return CONTINUE;
	}

	protected void paginateObjects(ExecutionContext cxt)
	{
		List<?> names = (List<?>)cxt.getCachedObject("ResultSets");
		int page = Math.max(1, NumberUtils.parseInteger(String.valueOf(cxt.getCachedObject("PageNumber")), 1));
		int count = Math.max(1, NumberUtils.parseInteger(String.valueOf(cxt.getCachedObject("ResultCount")), 20));
		int first = (page - 1) * count;
		int row = 0;
		for (Object name : names)
		{
			ResultSet rset = (ResultSet)cxt.getCachedObject((String)name);
			DataResultSet pageRows = new DataResultSet();
			if (rset != null)
			{
				pageRows.copyFieldInfo(rset);
				for (rset.first(); rset.isRowPresent(); rset.next(), row++)
				{
					if (row >= first && row < first + count)
					{
						pageRows.addRowWithList(pageRows.getResultSetValues(rset, pageRows.getNumFields()));
					}
				}
			}
			cxt.setCachedObject((String)name, pageRows);
		}
		cxt.setCachedObject("HasMoreRows", String.valueOf(row > first + count));
		cxt.setCachedObject("RawCount", String.valueOf(cxt.getCachedObject("RawCount")) + Math.min(row, first + count) + ",");
	}

	protected void paginateContent(DataBinder binder, ExecutionContext cxt)
	{
		int page = Math.max(1, NumberUtils.parseInteger(binder.getLocal("PageNumber"), 1));
		int count = Math.max(1, NumberUtils.parseInteger(binder.getLocal("ResultCount"), 20));
		Vector<?> more = (Vector<?>)cxt.getCachedObject("HasMoreRowsMap");
		DataResultSet results = new DataResultSet();
		boolean hasMore = false;
		String list = binder.getLocal("ResultSets");
		String[] names = list == null || list.length() == 0 ? new String[0] : list.split(",");
		for (int i = 0; i < names.length; i++)
		{
			ResultSet rset = (ResultSet)cxt.getCachedObject(names[i]);
			if (rset == null)
			{
				continue;
			}
			results.mergeFields(rset);
			int taken = 0;
			for (rset.first(); rset.isRowPresent(); rset.next())
			{
				if (results.getNumRows() >= count)
				{
					hasMore = true;
					break;
				}
				taken++;
				String read = ResultSetUtils.getValue(rset, "hasReadAccess");
				if (read != null && !read.equals("1") && !SharedObjects.getEnvValueAsBoolean("NorraNoListNoReadAccess", false))
				{
					continue;
				}
				results.addRowWithList(results.getResultSetValues(rset, results.getNumFields()));
			}
			hasMore |= more != null && i < more.size() && Boolean.TRUE.equals(more.get(i));
			String starts = binder.getLocal("sc" + names[i]);
			List<String> start = new ArrayList<String>(Arrays.asList((starts == null || starts.length() == 0 ? "0" : starts).split(",")));
			while (start.size() < page)
			{
				start.add(start.get(start.size() - 1));
			}
			int from = NumberUtils.parseInteger(start.get(page - 1), 0);
			start = start.subList(0, page);
			binder.putLocal("sc" + names[i], String.join(",", start) + "," + (from + taken));
		}
		cxt.setCachedObject("SearchResults", results);
		binder.putLocal("HasMoreRows", String.valueOf(hasMore));
		String raw = binder.getLocal("RawCount");
		binder.putLocal("RawCount", (raw == null ? "" : raw) + ((page - 1) * count + results.getNumRows()) + ",");
	}
}
