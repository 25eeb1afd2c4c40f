// Stand-in for the host's API (zendatra.util.CollectionUtils): list helpers.
package zendatra.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CollectionUtils
{
	/** Adds values to the end of list (a new list when list is null) and returns the list. */
	@SafeVarargs
	public static <T> List<T> appendToList(List<T> list, T... values)
	{
		if (list == null)
		{
			list = new ArrayList<T>();
		}
		Collections.addAll(list, values);
		return list;
	}
}
