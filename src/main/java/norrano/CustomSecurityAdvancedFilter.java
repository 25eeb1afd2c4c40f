/*
 * Filters schema option-list rows by the custom security of the metadata field whose option list
 * is the current view. init keeps the calling Service, and prepareFilter records the definition,
 * the internal column and the authorization level to check. checkRow is then called once per row
 * and returns 1 to keep the row or 0 to drop it. checkAccess finds the field by matching the
 * binder's schViewName against each DocMetaDefinition row's dOptionListKey, then passes the value
 * to RmaAccessSecurityHandler; values with no matching field are shown, while lookup errors hide
 * the row.
 */
package norrano;

import zendatra.common.ExecutionContext;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.SystemUtils;
import zendatra.data.AliasingResultSet;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.server.Service;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserData;
import zendatra.shared.schema.SchemaData;
import zendatra.shared.schema.SchemaSecurityFilter;
import zendatra.shared.schema.SchemaViewData;

import java.util.Properties;
import java.util.Vector;

/**
 * Schema security filter that checks option list values against the
 * custom security of the metadata field using the requested view.
 */
public class CustomSecurityAdvancedFilter implements SchemaSecurityFilter
{

  protected Service m_service;

  protected DataBinder m_binder;

  protected UserData m_userData;

  protected Properties m_userProperties;

  protected ResultSet m_resultSet;

  protected Vector m_userSupplementalMarkingsVec;

  protected SchemaData m_definition;

  /**
   * Authorization bits passed to the custom security check, set by prepareFilterEx.
   */
  protected int m_requestedAuthorization;
  protected int internalColumnIndex = -1;
  protected FieldInfo m_primaryKeyInfo;

  /** used to report an error a single time */
  protected boolean m_hasReportedError = false;

  /**
   * Must run before checkRow. A context that is not a Service leaves m_service null and raises
   * csDocumentAccessSecurityError.
   */
  public void init(ExecutionContext context)
    throws ServiceException
  {
    if(context instanceof Service)
    {
      m_service = (Service)context;
    }

    if(m_service == null)
    {
      String msg = LocaleUtils.encodeMessage("csDocumentAccessSecurityError", null);
      throw new ServiceException(msg);
    }

  }

  public void prepareFilter(ResultSet rset,SchemaViewData definition,int requestedAuthorization)
  {
    prepareFilterEx(rset,(SchemaData)definition,requestedAuthorization);
  }

  /**
   * @param rset
   * @param definition
   * @param requestedAuthorization
   */
  public void prepareFilterEx(ResultSet rset,SchemaData definition,int requestedAuthorization)
  {
    // A schSecurityImplementorColumnMap wraps the rows in an AliasingResultSet so that columns can
    // be reached by their mapped names.
    String map = definition.get("schSecurityImplementorColumnMap");

    if(map != null)
    {
      AliasingResultSet aliasingSet = new AliasingResultSet();
      aliasingSet.init(rset,map);
      m_resultSet = aliasingSet;
    }
    else
    {
      m_resultSet = rset;
    }

    m_binder = new DataBinder();

    m_definition = definition;

    String primaryKeyColumn = m_definition.get("schInternalColumn");
    if(primaryKeyColumn!=null)
    {
      m_primaryKeyInfo = new FieldInfo();
      // The index comes from the raw result set because checkRow reads rows by position. Without
      // an internal column, the previous index is kept.
      rset.getFieldInfo(primaryKeyColumn,m_primaryKeyInfo);
      internalColumnIndex = m_primaryKeyInfo.m_index;
    }

    // fall back to read access when read is not requested
    if((requestedAuthorization & 2) <= 0)
    {
        // Replaces the whole value when bit 2 is clear. For example, 1 becomes 2, which drops bit
        // 1, while 3 or 6 stay as given.
        requestedAuthorization = 2;
    }
    m_requestedAuthorization = requestedAuthorization;
  }

  public int checkRow(String val, int curNumRows, Vector row)
  {
    Exception theException = null;

    String internalValue = val;
    // Uses the internal column's value when its index fits the row, otherwise the displayed value.
    if(internalColumnIndex >= 0  && internalColumnIndex <row.size())
    {
      internalValue = (String) row.elementAt(internalColumnIndex);
    }

    try
    {
      boolean hasAccess = checkAccess(m_service, internalValue);
      if(SystemUtils.m_verbose)
      {
        String primaryKeyColumnValue = "unknown";
        if(m_primaryKeyInfo!=null)
        {
          primaryKeyColumnValue = (String) row.elementAt(m_primaryKeyInfo.m_index);
        }
        Report.trace("schemafilter","object '"+m_definition.m_name+"', row '"+ primaryKeyColumnValue+"', access is "+hasAccess,null);
      }

      return hasAccess?1:0;
    }
    catch(DataException e)
    {
      theException = e;
    }
    catch(ServiceException e)
    {
      theException = e;
    }

    if(theException != null)
    {
      return handleException(row, theException);
    }
    return 0;
  }

  /**
   * Logs the full error only for the first failure of this filter instance, but traces every
   * failure. It always returns 0, so a row whose access cannot be computed is hidden.
   */
  public int handleException(Vector row, Exception theException)
  {
    String primaryKeyValue = null;
    if(m_primaryKeyInfo!=null)
    {
      primaryKeyValue = (String)row.elementAt(m_primaryKeyInfo.m_index);
    }

    String msg = LocaleUtils.encodeMessage("csSchUnableToComputeAccess",null,m_definition.m_name,primaryKeyValue);
    if(!m_hasReportedError)
    {
      m_hasReportedError = true;
      SystemUtils.err(theException,msg);
    }
    Report.trace("schemafilter",LocaleResources.localizeMessage(msg,null),theException);

    // If there is a problem, we error on the side of caution, and don't display the row
    return 0;
  }

  public boolean checkAccess(Service service, String val)
    throws DataException, ServiceException
  {
      // This condition is evaluated on every row through the service passed in, rather than cached
      // at init.
      if(service.isConditionVarTrue("ShowUnfilteredOptionsLists"))
      {
           return true; // unfiltered option lists show everything
      }

      // When the custom supplemental markings switch is off, every value is allowed by the final
      // return.
      if(NorraNoHandler.m_useCustomSupplementalMarkings)
      {
        DataBinder binder = service.getBinder();
        String DocMetaField = "";
        // find the metadata field whose option list is the requested view
        String[] keys = {"DocMetaDefinition"};
        // Both loops stop at the first match because DocMetaField then becomes non-empty.
        for(int i=0; i<keys.length && DocMetaField.length() == 0; i++)
        {
            String dKey = keys[i];
            DataResultSet tempRset = SharedObjects.getTable(dKey);
            if(tempRset != null && !tempRset.isEmpty())
            {
                for(tempRset.first(); tempRset.isRowPresent() && DocMetaField.length() == 0; tempRset.next())
                {
                    String dName = ResultSetUtils.getValue(tempRset,"dName");
                    String schemaList = ResultSetUtils.getValue(tempRset,"dOptionListKey");
                    // Read on each row; if schViewName is missing, no row can match and the value
                    // is allowed.
                    String schemaName = binder.getAllowMissing("schViewName"); // view's name
                    if(schemaList != null && schemaList.length() > 0 && schemaName != null)
                    {
                        if(schemaList.startsWith("view://"))
                        {
                            schemaList = schemaList.substring("view://".length());
                        }
                        if(schemaList.equals(schemaName))
                        {
                          DocMetaField = "DocMeta." + dName;
                        }
                    }
                }
            }
        }

        // Empty values and views with no matching field fall through to allow.
        if(val != null && val.length() > 0 && DocMetaField != null && DocMetaField.length() > 0)
        {
            boolean hasAccess = RmaAccessSecurityHandler.checkCustomSecurityOptionListSecurity(DocMetaField, val, service, binder, m_requestedAuthorization);
            return hasAccess;
        }
      }

      return true; // no secured field applies to this value
      }

  /**
   * Clears the per-result-set state but keeps m_service until release, so the filter can be
   * prepared again.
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

   /**
    * Returns a fixed release description string and ignores its argument.
    */
   public Object idcVersionInfo(Object val)
  {
    String idcVersionInfo = null;
    idcVersionInfo = "releaseInfo=7.3.5.185,relengDate=2013-07-11 17:07:21Z,releaseRevision=$Rev: 45318 $"; 

        return idcVersionInfo;

  }
  
  
}
