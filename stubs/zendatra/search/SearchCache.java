// Stand-in for the host's API (zendatra.search.SearchCache): the cache of search results; its
// flags tell the search loader what to do with it.
package zendatra.search;

public class SearchCache
{
	/** Drop every cached result. */
	public static final int F_FLUSH_CACHE = 1;
}
