// Stand-in for the host's API (zendatra.shared.schema.SchemaSecurityFilter): a filter that decides
// which values of a schema view a user may see. After init and prepareFilterEx, checkRow (as a
// ResultSetFilter) answers for each row: 1 keeps it, 0 leaves it out.
package zendatra.shared.schema;

import zendatra.common.ExecutionContext;
import zendatra.common.ServiceException;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetFilter;

public interface SchemaSecurityFilter extends ResultSetFilter
{
	void init(ExecutionContext cxt) throws ServiceException;

	void prepareFilterEx(ResultSet rset, SchemaData definition, int requestedAuthorization);

	void releaseFilterResultSet();

	/** As prepareFilterEx, for a view. */
	default void prepareFilter(ResultSet rset, SchemaViewData definition, int requestedAuthorization)
	{
		prepareFilterEx(rset, definition, requestedAuthorization);
	}

	/** Lets go of the context init was given; a filter that keeps nothing has nothing to do. */
	default void release()
	{
	}
}
