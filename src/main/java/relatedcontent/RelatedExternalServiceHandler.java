package relatedcontent;

import zendatra.common.ServiceException;
import zendatra.data.DataException;
import zendatra.server.ServiceHandler;
import zendatra.shared.PluginFilters;

/**
 * Service handler for external related content items.
 */
public class RelatedExternalServiceHandler extends ServiceHandler
{
  /**
   * Get info of exterior content items (Items are from external
   * repositories, i.e., non UCM).
   */
  public void getExternalItemInfo()
    throws DataException, ServiceException
  {
    // The named action runs first, so plugin filters registered under the same name see the binder
    // after it has been filled.
    m_service.doCodeEx("getExternalItemInfo", this);
    PluginFilters.filter(
      "getExternalItemInfo", m_workspace, m_binder, m_service);
  }

  /**
   * Deletes the external item, attached as a related content item.
   */
  public void deleteExternalItem()
    throws DataException, ServiceException
  {
    // Same order as above, so filters run only after the delete action has finished without
    // throwing.
    m_service.doCodeEx("deleteExternalItem", this);
    PluginFilters.filter(
      "deleteExternalItem", m_workspace, m_binder, m_service);
  }

  public static Object idcVersionInfo(Object arg) { return "releaseInfo=7.3.5.185,relengDate=2013-07-11 17:07:21Z,releaseRevision=$Rev: 106801 $"; }
}
