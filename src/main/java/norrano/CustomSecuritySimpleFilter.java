package norrano;

import zendatra.common.ExecutionContext;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.AliasingResultSet;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.server.Service;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserData;
import zendatra.shared.schema.SchemaData;
import zendatra.shared.schema.SchemaSecurityFilter;
import zendatra.shared.schema.SchemaViewData;
import zendatra.util.IdcMessage;

import java.util.Properties;
import java.util.Vector;

/**
 * Schema security filter that only lets a user see option values that are
 * listed in the user's custom supplemental marking property.
 */
public class CustomSecuritySimpleFilter implements SchemaSecurityFilter
{
    /** Service with request/response data */
    protected Service m_service;
    /** Binder created for the current evaluation */
    protected DataBinder m_binder;
    /** Current user's data */
    protected UserData m_userData;
    protected Properties m_userProperties;
    /** ResultSet for current evaluation. Wrapped if using Column Mapping */
    protected ResultSet m_resultSet;
    /** User's custom securities */
    protected Vector m_userCustomSecurityVec;
    /** Schema definition of the current ResultSet */
    protected SchemaData m_definition;
    /** Internal column's index */
    protected int internalColumnIndex = -1;
    /** FieldInfo for internal/alias column */
    protected FieldInfo m_primaryKeyInfo;
    /** Has this Filter reported an error before? */
    protected boolean m_hasReportedError = false;


    /**
     * Loads the current user's custom securities, which are reused on each call
     * to {@link #checkAccess}.
     *
     * @param context can be any {@link zendatra.common.ExecutionContext ExecutionContext},
     * but is typically a {@link zendatra.server.Service Service}
     * @throws ServiceException implementation may choose to throw
     */
    @Override
    public void init(ExecutionContext context)
        throws ServiceException
    {
        if(context instanceof Service)
            m_service = (Service)context;

        if (m_service == null)
        {
            IdcMessage msg = new IdcMessage("csDocumentAccessSecurityError");
            throw new ServiceException(null, msg);
        }
        else
        {
            // unfiltered option lists need no user securities
            if (m_service.isConditionVarTrue("ShowUnfilteredOptionsLists"))
            {
                // Returning here leaves the user fields null. checkAccess tests the same condition
                // first and returns true, so the vector is never read.
                return;
            }

            // set user data
            m_userData = m_service.getUserData();
            m_userProperties = m_userData.getProperties();

            // get relationship from DocMeta Field to UserMeta Field
            DataBinder srvDB = m_service.getBinder();
            // Special Case Handler for Supplemental Markings Security
            String docMetaField = srvDB.getLocal("dName");
            // Without dName the field name is looked up in DocMetaDefinition by the request's
            // option list key. A failed lookup is ignored and leaves docMetaField null.
            if(docMetaField == null)
            {
                // store Option Field Key value
                String schOptionList = srvDB.getLocal("schOptionList");

                // lookup DocMetaField Name based on Option Field Key
                DataResultSet docMetaDef = SharedObjects.getTable("DocMetaDefinition");
                try
                {
                    docMetaField = ResultSetUtils.findValue(docMetaDef, "dOptionListKey",
                        schOptionList, "dName");
                }
                catch(DataException e)
                {
                    // do nothing
                }
            }

            DataBinder db = new DataBinder();
            // The query parameter is the field name prefixed with "DocMeta.", e.g. dName
            // "xMarking" becomes "DocMeta.xMarking".
            db.putLocal("DocMetaField", "DocMeta."+docMetaField);
            Workspace srvWS = m_service.getWorkspace();
            ResultSet rset = null;
            try
            {
                rset = srvWS.createResultSet("QcustomSupplementalFieldByDocMeta", db);
            }
            catch(DataException de)
            {
                IdcMessage msg = new IdcMessage("csRMAErrorCustomSupplementalQuery");
                m_service.createServiceException(msg);
            }

            if(rset != null && rset.isRowPresent())
            {
                // The matched row names the user property that holds the user's markings. Only the
                // first row is read.
                String userMetaField = rset.getStringValueByName("UserMetaField");
                String userCustomSecurity =
                    (String)m_userProperties.get(userMetaField);
                // A missing or empty property leaves m_userCustomSecurityVec null, so checkAccess
                // denies every value unless one of its earlier checks allows it.
                if(userCustomSecurity != null && userCustomSecurity.length() > 0)
                {
                    // Splits the property at ',' with '^' passed as the escape character, e.g.
                    // "A,B" gives [A, B].
                    m_userCustomSecurityVec =
                        StringUtils.parseArrayEx(userCustomSecurity, ',', '^',
                        true);
                }
            }
        }

    }

    /**
     * Provide the ResultSet for access validation and its corresponding schema
     * definition. Delegates to {@link #prepareFilterEx}.
     *
     * @param rset for which to evaluate security
     * @param definition of ResultSet being examined
     * @param requestedAuthorization how the ResultSet was requested
     */
    @Override
    public void prepareFilter(ResultSet rset,
                              SchemaViewData definition,
                              int requestedAuthorization)
    {
        prepareFilterEx(rset, definition, requestedAuthorization);
    }

    /**
     * Provide the ResultSet for access validation and its corresponding schema
     * definition. If a security implementor column map is defined, the ResultSet
     * is wrapped in an {@link zendatra.data.AliasingResultSet AliasingResultSet}.
     *
     * @param srcRset ResultSet that provides filtering information
     * @param definition of ResultSet being examined
     * @param requestedAuthorization how the ResultSet was requested
     */
    @Override
    public void prepareFilterEx(ResultSet srcRset,
                                SchemaData definition,
                                int requestedAuthorization)
    {
        // Check to see if we need to wrap the supplied ResultSet
        String map = definition.get("schSecurityImplementorColumnMap");
        if (map != null)
        {
            AliasingResultSet aliasingSet = new AliasingResultSet();
            aliasingSet.init(srcRset, map);

            // Use the wrapped ResultSet for filtering
            m_resultSet = aliasingSet;
        }
        else
        {
            m_resultSet = srcRset;
        }

        // A fresh binder is created for each prepared ResultSet.
        m_binder       = new DataBinder();
        m_definition   = definition;

        String primaryKeyColumn = m_definition.get("schInternalColumn");
        if (primaryKeyColumn != null)
        {
            m_primaryKeyInfo = new FieldInfo();

            // Determine FieldInfo for primary key
            srcRset.getFieldInfo(primaryKeyColumn , m_primaryKeyInfo);
            // The index comes from srcRset, not the aliasing wrapper, because checkRow indexes the
            // raw row vector by source column position.
            internalColumnIndex = m_primaryKeyInfo.m_index;
        }
    }


    /**
     * Checks access to the current row. The value of the internal column is
     * used when available, otherwise <code>val</code>.
     *
     * @param val value of the current row
     * @param curNumRows rows processed up until current row
     * @param row current row values
     * @return 1 if access is granted, 0 otherwise
     */
    @Override
    public int checkRow(String val, int curNumRows, Vector row)
    {
        Exception theException = null;
        String internalValue = val;

        // An index of -1 (no schInternalColumn) or one past the row's end falls back to val.
        if (internalColumnIndex  >= 0 && internalColumnIndex < row.size())
        {
            internalValue          = (String)row.elementAt(internalColumnIndex);
        }

        try
        {
            // Check access for the row value
            boolean hasAccess = checkAccess(m_service, internalValue);

            if (SystemUtils.m_verbose)
            {
                String primaryKeyColumnValue = "unknown";
                if (m_primaryKeyInfo != null)
                {
                    primaryKeyColumnValue = (String)row.elementAt(m_primaryKeyInfo.m_index);
                }

                Report.trace("schemafilter", "object '" + m_definition.m_name + "', row '" +
                    primaryKeyColumnValue + "', access is " + hasAccess, null);
            }

            // 1 grants access and 0 denies it, as the filter contract expects.
            return (hasAccess ? 1 : 0);
        }
        catch(DataException e)
        {
            theException = e;
        }
        catch(ServiceException e)
        {
            theException = e;
        }

        if (theException != null)
        {
            return handleException(row, theException);
        }
        return 0;
    }

    /**
     * Reports an exception that occurred while checking a row. The error is
     * reported once per filter and always traced.
     *
     * @param row being validated
     * @param theException that occurred while trying to complete authorization
     * @return 0, denying access
     */
    public int handleException(Vector row, Exception theException)
    {
        // Lookup primaryKeyValue if possible
        String primaryKeyValue = null;
        if (m_primaryKeyInfo != null)
        {
            primaryKeyValue = (String)row.elementAt(m_primaryKeyInfo.m_index);
        }

        // Create the localized IdcMessage
        IdcMessage msg = new IdcMessage("csSchUnableToComputeAccess", m_definition.m_name, primaryKeyValue);

        // Only report the error once per filter
        if (!m_hasReportedError)
        {
            m_hasReportedError = true;
            Report.error("schemafilter", theException, msg);
        }

        // Always trace the message
        Report.trace("schemafilter", theException, msg);

        // Any failure to compute access denies the row.
        return 0;
    }

    /**
     * Checks access for the current user to the given value.
     *
     * @param service {@link zendatra.server.Service Service} with request/user information
     * @param internalValue Value filtering is being based on
     * @return <code>true</code> if security is a pass
     * @throws DataException that occurred trying to compute
     * @throws ServiceException that occurred trying to compute
     */
    public boolean checkAccess(Service service, String internalValue)
        throws DataException, ServiceException
    {
        // unfiltered option lists allow every value
        if (service.isConditionVarTrue("ShowUnfilteredOptionsLists"))
        {
            return true;
        }

        // only filter results if the custom security is enabled
        if(!NorraNoHandler.m_useCustomSupplementalMarkings)
        {
            return true;
        }

        // handle multi-select property value: Allow access if the value is
        // among the user's custom supplemental markings
        if(m_userCustomSecurityVec != null && m_userCustomSecurityVec.size() > 0 &&
            m_userCustomSecurityVec.contains(internalValue))
                {
            return true;
                }

        return false;
    }

    /**
     * Releases the data held for the current ResultSet.
     */
    @Override
    public void releaseFilterResultSet()
    {
       // The user's marking vector and user data are not cleared here. prepareFilterEx must run
       // again before checkRow because m_definition becomes null.
       m_resultSet  = null;
       m_binder     = null;
       m_definition = null;
    }

    /**
     * Releases the service reference.
     */
    @Override
    public void release()
    {
        // Only the service reference is dropped. The ResultSet and definition stay until
        // releaseFilterResultSet.
        m_service = null;
    }

  /**
   * Returns version information for this class.
   * @param obj Optional parameter
   * @return formatted version String
   */
  public Object idcVersionInfo(Object obj)
  {
    return "releaseInfo=7.3.5.185,relengDate=2013-07-11 17:07:21Z,releaseRevision=$Rev: 89550 $";
  }
}
