/*
 * Filters schema option-list rows by classified marking, so a row is shown only when its value is
 * one of the markings granted to the current user. init reads the user's uClassifiedMarkings
 * property and widens it using the NorraNoClassifiedMarkingOrder environment list. prepareFilter
 * records the definition and which row column holds the value to test. checkRow is then called
 * once per row and returns 1 to keep the row or 0 to drop it; a lookup failure drops it, and the
 * ShowUnfilteredOptionsLists condition turns filtering off.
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
import zendatra.shared.SharedObjects;
import zendatra.shared.UserData;
import zendatra.shared.schema.SchemaData;
import zendatra.shared.schema.SchemaSecurityFilter;
import zendatra.shared.schema.SchemaViewData;

import java.util.Properties;
import java.util.Vector;

public class ClassifiedMarkingsSecurityFilter implements SchemaSecurityFilter
{
  protected Service m_service;
  protected DataBinder m_binder;
  protected UserData m_userData;
  protected Properties m_userProperties;
  protected ResultSet m_resultSet;
  /**
   * Markings the user may see, built once in init. It stays null when init returns early for
   * unfiltered lists, which checkAccess covers by testing the same condition first.
   */
  protected Vector m_userClassifiedMarkingsVec;

  protected SchemaData m_definition;
  protected String m_classifiedMarkingOrder;
  /**
   * Column whose value is tested, where -1 means the value passed to checkRow is used. It is
   * overwritten only when a definition names an internal column, so otherwise it keeps its earlier
   * value.
   */
  protected int internalColumnIndex = -1;
  protected FieldInfo m_primaryKeyInfo;

  /** used to report an error a single time */
  protected boolean m_hasReportedError = false;

  /**
   * Must run before checkRow, since checkAccess reads m_service. A context that is not a Service
   * leaves m_service null and raises csDocumentAccessSecurityError.
   */
  public void init(ExecutionContext context)
    throws ServiceException
  {
    if(context instanceof Service)
    {
      m_service = (Service)context;

      // Unfiltered option lists need no user markings
      if(m_service!=null && m_service.isConditionVarTrue("ShowUnfilteredOptionsLists"))
      {
            return;
      }
      
      m_userData = m_service.getUserData();

      m_userProperties = m_userData.getProperties();

      // Both lists are wrapped as ', X,' so that a comma-delimited run can be matched whole. An
      // empty property yields ', ,' with length 3, which the test below treats as having no
      // markings.
      String userClassifiedMarkings = ", "+(String)m_userProperties.get("uClassifiedMarkings")+",";
      m_classifiedMarkingOrder = ", "+ SharedObjects.getEnvironmentValue("NorraNoClassifiedMarkingOrder")+",";

      if (m_classifiedMarkingOrder != null && m_classifiedMarkingOrder.length() > 0 && userClassifiedMarkings.length() > 3)
      {
        // Grants the user's marking plus every marking listed after it in the order. Example: the
        // order 'A, B, C' becomes ', A, B, C,' and the user value 'B' becomes ', B,', which is
        // found at index 3, so the substring ', B, C,' grants both B and C.
        int theindex = m_classifiedMarkingOrder.indexOf(userClassifiedMarkings);
        if(theindex >= 0) // if it is < 0 then it is not found, so don't change
        {
            userClassifiedMarkings = m_classifiedMarkingOrder.substring(theindex);
        }
      }

      if (userClassifiedMarkings != null && userClassifiedMarkings.length() > 0)
      {
        // Splits the comma-separated string into the vector that checkAccess searches.
        m_userClassifiedMarkingsVec = StringUtils.parseArrayEx( userClassifiedMarkings, ',', '^', true );
      }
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
      // The index is looked up in the unaliased result set because checkRow reads rows by raw
      // position.
      rset.getFieldInfo(primaryKeyColumn,m_primaryKeyInfo);
      internalColumnIndex = m_primaryKeyInfo.m_index;
    }
  }

  public int checkRow(String val, int curNumRows, Vector row)
  {
    Exception theException = null;

    // Tests the internal column when its index fits the row, otherwise the passed value.
    String internalValue = val;
    if(internalColumnIndex>=0  && internalColumnIndex<row.size())
    {
      internalValue = (String) row.elementAt(internalColumnIndex);
    }

    try
    {
      boolean hasAccess = checkAccess(m_service,internalValue);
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

  /**
   * Vector.contains compares with equals, so a value must match a marking exactly, including case.
   * When the user has no markings, every row is denied unless unfiltered lists are on.
   */
  public boolean checkAccess(Service service, String val)
    throws DataException, ServiceException
  {
     // unfiltered option lists show everything
      if(m_service.isConditionVarTrue("ShowUnfilteredOptionsLists"))
      {
           return true;
      }

      if(m_userClassifiedMarkingsVec != null && m_userClassifiedMarkingsVec.size() > 0)
      {
          if (m_userClassifiedMarkingsVec.contains(val))
          {
              return true;
          }
      }

    // If we get this far, we must not have access
    return false;
  }
  
   /**
    * Drops only the per-result-set state; m_service stays until release, so the same filter can
    * prepare another result set.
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
