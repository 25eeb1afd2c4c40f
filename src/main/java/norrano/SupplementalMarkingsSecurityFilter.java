/*
 * A schema security filter that keeps a result row only when the row's value, lowercased, is one
 * of the supplemental markings in the current user's uSupplementalMarkings property. init must run
 * first: it binds the service, parses and lowercases the user's markings, and fails when the
 * context is not a Service. prepareFilter or prepareFilterEx then sets up the result set and finds
 * the internal column. checkRow is called per row: it reads that column (or the passed value),
 * asks checkAccess, and sends failures to handleException, which always denies. The
 * ShowUnfilteredOptionsLists condition bypasses the markings and allows every row.
 */
package norrano;

import zendatra.common.ExecutionContext;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.AliasingResultSet;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.server.Service;
import zendatra.shared.UserData;
import zendatra.shared.schema.SchemaData;
import zendatra.shared.schema.SchemaSecurityFilter;
import zendatra.shared.schema.SchemaViewData;

import java.util.Properties;
import java.util.Vector;

/**
  * The SecurityFilter component allows plugins to filter results 
  * during search or metadata retrieval to invalidate results that
  * can't be accessed by current user.
  * Filter's {@link #checkRow} method will be called for every results row
  * from result set.
 */
public class SupplementalMarkingsSecurityFilter
	implements SchemaSecurityFilter
{
	/**
	 * Set only by init, and only when the context is a Service; checkAccess dereferences it, so
	 * init must precede checkRow.
	 */
	protected Service m_service;
	protected DataBinder m_binder;
	protected UserData m_userData;
	protected Properties m_userProperties;
	protected ResultSet m_resultSet;
	/**
	 * Stays null when the user property is missing or empty, or when unfiltered lists were
	 * requested; checkAccess then denies every row unless the bypass condition holds.
	 */
	protected Vector m_userSupplementalMarkingsVec;
	protected SchemaData m_definition;
	/**
	 * -1 means no schInternalColumn was found, so checkRow falls back to the val argument it
	 * receives.
	 */
	protected int internalColumnIndex = -1;
	protected FieldInfo m_primaryKeyInfo;

	/**
	 * Set on the first failure so the error log gets one entry per filter instance;
	 * handleException still traces every later failure.
	 */
	protected boolean m_hasReportedError = false;

	public void init(ExecutionContext context) throws ServiceException
	{
		if( context instanceof Service )
		{
			m_service = (Service)context;
			if (m_service != null)
			{
				// Returning here leaves the markings null; checkAccess tests the same condition
				// again and allows everything.
				if (m_service.isConditionVarTrue("ShowUnfilteredOptionsLists")) {
					return; // unfiltered lists requested, no markings needed
				}

				m_userData = m_service.getUserData();
				m_userProperties = m_userData.getProperties();

				// Get supplemental markings attached to the user
				String userSupplementalMarkings = (String)m_userProperties.get("uSupplementalMarkings");
				if ((userSupplementalMarkings != null) && (userSupplementalMarkings.length() > 0)) {
					// Only a non-empty property is split on commas; the loop below lowercases each
					// entry.
					m_userSupplementalMarkingsVec = StringUtils.parseArrayEx(userSupplementalMarkings, ',','^',true);
				}
			}
		}

		// convert to all lower case for easy comparison
		int size = 0;
		if (m_userSupplementalMarkingsVec != null) {
			size = m_userSupplementalMarkingsVec.size();
		}
		// Lowercasing in place lets checkAccess compare case-insensitively, e.g. a stored "Secret"
		// becomes "secret" and matches a row value "SECRET" after that value is lowercased too.
		for (int i = 0; i < size; i++) {
			m_userSupplementalMarkingsVec.setElementAt(((String)m_userSupplementalMarkingsVec.elementAt(i)).toLowerCase(), i);
		}

		// Only reached with a null service when the context was not a Service, because every
		// branch that assigns m_service assigns a Service.
		if( m_service == null )
		{
			String msg = LocaleUtils.encodeMessage("csDocumentAccessSecurityError",null);
			throw new ServiceException(msg); // localized
		}
	}

	public void prepareFilter( ResultSet rset,
		SchemaViewData definition, int requestedAuthorization )
	{
		prepareFilterEx( rset, definition,
			requestedAuthorization );
	}

	public void prepareFilterEx( ResultSet rset,
		SchemaData definition, int requestedAuthorization )
	{
		String map = definition.get(
			"schSecurityImplementorColumnMap");
		// With a column map, rows are read through an AliasingResultSet built from rset and the
		// map; without one, rset is kept as is.
		if( map != null )
		{
			AliasingResultSet aliasingSet = new AliasingResultSet();
			aliasingSet.init( rset, map );
			m_resultSet = aliasingSet;
		}
		else
		{
			m_resultSet = rset;
		}
		m_binder = new DataBinder();
		m_definition = definition;

		String primaryKeyColumn = 
				m_definition.get("schInternalColumn");
		if (null != primaryKeyColumn)
		{
			m_primaryKeyInfo = new FieldInfo();
			// getFieldInfo fills m_index, which becomes the column checkRow reads for each row.
			rset.getFieldInfo(primaryKeyColumn, m_primaryKeyInfo);
			internalColumnIndex = m_primaryKeyInfo.m_index;
		}
	}

	public int checkRow( String val, int curNumRows, Vector row )
	{
		Exception theException = null;

		String internalValue = val;

		// The index must exist and lie within this row; otherwise the caller's val is checked
		// instead.
		if ((internalColumnIndex >= 0) &&
			(internalColumnIndex < row.size()) )
		{
				internalValue = (String)row.elementAt(internalColumnIndex);
		}

		try
		{
			// we have all the data we need in the row vector
			boolean hasAccess = 
					checkAccess( m_service, internalValue );

			if (SystemUtils.m_verbose)
			{
				// The primary key value is read only for the verbose trace, and shows "unknown"
				// when no internal column is configured.
				String primaryKeyColumnValue = "unknown";
				if (null != m_primaryKeyInfo)
				{
					 primaryKeyColumnValue = 
							 (String)row.elementAt(
							 m_primaryKeyInfo.m_index);
				}
				Report.trace("schemafilter", 
						"object '" + m_definition.m_name +
						"', row '" + primaryKeyColumnValue + 
						"', access is " + hasAccess, null);
			}

			// 1 grants access to the row and 0 denies it.
			return (hasAccess) ? 1 : 0;
		}
		catch( DataException e )
		{
			theException = e;
		}
		catch( ServiceException e )
		{
			theException = e;
		}
		// Both caught exception types go to handleException, which always returns 0, so a failure
		// to compute access denies the row.
		if( theException != null )
		{
			return handleException( row, theException );
		}
		return 0;
	}

	public int handleException( Vector row, Exception theException )
	{
		// Log the problem. User will not have access.
		String primaryKeyValue = null;
		if (null != m_primaryKeyInfo)
		{
			primaryKeyValue = 
					(String)row.elementAt(
					m_primaryKeyInfo.m_index);
		}
		// The message carries the schema name and the row's key, which is null when no internal
		// column is configured.
		String msg = LocaleUtils.encodeMessage("csSchUnableToComputeAccess", null,
			m_definition.m_name, primaryKeyValue);
		if( !m_hasReportedError )		// warn but dont flood
		{
			m_hasReportedError = true;
			SystemUtils.err( theException, msg );
		}
		Report.trace("schemafilter", LocaleResources.localizeMessage(msg, null), theException);
		return 0;
	}

	/**
	* Checks whether the user's supplemental markings grant access to the given value.
	*/
	public boolean checkAccess(Service service, String val)
		throws DataException, ServiceException
	{
		// Re-checked on every call, so the bypass holds even if init parsed markings.
		if (m_service.isConditionVarTrue("ShowUnfilteredOptionsLists")) {
			return true; // unfiltered lists requested, everything is allowed
		}

		// A null or empty list denies everything; contains matches only an exactly equal
		// lowercased string.
		if ((m_userSupplementalMarkingsVec!=null) && (m_userSupplementalMarkingsVec.size()>0)) {
			// Does this give the user acccess
			if (m_userSupplementalMarkingsVec.contains(val.toLowerCase())) {
				return true;
			}
		}

		// user does not have access
		return false;
	}

	/**
	 * Only per-result-set state is dropped; m_service lives until release(), and
	 * internalColumnIndex and m_primaryKeyInfo keep their values until a later prepare finds an
	 * internal column.
	 */
	public void releaseFilterResultSet() 
	{
		m_resultSet = null;
		m_binder = null;
		m_definition = null;
	}

	public void release()
	{
		m_service = null;
	}

	public Object idcVersionInfo(Object dummyObject)
	    {
	        return "releaseInfo=7.3.5.185,relengDate=2013-07-11 17:07:21Z,releaseRevision=$Rev: 45318 $";
	    }
}
