/*
 * Dispatches filter events by the string cached as "filterParameter" in the execution context. A
 * scheduled system event runs the matching scheduled search-and-tag event through processEvent. It
 * checks the action name against the scheduled list, records a start state, runs the event's
 * service, then records a finish state. Two other parameters act only on the InternalContent
 * metadata set: one adds the active full-text index to the binder before a query, and the other
 * notifies the "indexerwork" subject after an update.
 */
package norrano.searchandtag;

import zendatra.common.ExecutionContext;
import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.server.IdcExtendedLoader;
import zendatra.server.IdcSystemLoader;
import zendatra.server.ScheduledSystemEvents;
import zendatra.server.SearchIndexerUtils;
import zendatra.server.Service;
import zendatra.server.SubjectManager;
import zendatra.shared.ActiveIndexState;
import zendatra.shared.FilterImplementor;

import java.util.Vector;

import norrano.RecordsProcessingUtils;

public class SearchAndTagFilters implements FilterImplementor
{
  public SearchAndTagFilters()
  {
  }

  /**
  * Called for filter events.
  */
  public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt)
     throws DataException, ServiceException
  {
    if( cxt == null )
    {
      return 0;
    }

    // An absent or non-string parameter means the event is not handled, signalled by 0.
    Object paramObj = cxt.getCachedObject("filterParameter");
    if((paramObj == null) || !(paramObj instanceof String))
    {
      return 0;
    }
    Service service = null;

    // A loader context can supply its own workspace when the caller passed none.
    if( cxt instanceof IdcExtendedLoader && ws==null )
    {
      ws = ((IdcExtendedLoader)cxt).getLoaderWorkspace();
    }
    // service stays null outside a Service context and is passed on as such to
    // getSearchEngineName.
    if( cxt instanceof Service )
    {
      service = (Service)cxt;
    }

    String param = (String)paramObj;
    // Only this branch can return a non-zero result; the others fall through to 0.
    if( param.equals("scheduledSystemEvent") )
    {
      return processEvent(ws, binder);
    }
    else if( param.equals("prepareQueryInfoForSNT") )
    {
      String dMetadataSet = binder.getLocal("dMetadataSet");
      // Both search-and-tag branches act only when the metadata set is InternalContent, compared
      // without regard to case.
      if( dMetadataSet.equalsIgnoreCase("InternalContent") )
      {
        prepareQueryInfoForInternalContent(ws, binder, service);
      }
    }
    else if( param.equals("postSNTPerformUpdateFilter") )
    {
      String dMetadataSet = binder.getLocal("dMetadataSet");
      if( dMetadataSet.equalsIgnoreCase("InternalContent") )
      {
        SubjectManager.notifyChanged("indexerwork");
      }
    }

    return 0;
  }

  public void prepareQueryInfoForInternalContent(Workspace ws, DataBinder binder,
    Service service)
  {
    String sName = SearchIndexerUtils.getSearchEngineName(service);
    // Any engine name ending in "fulltext", in any case, gets the active index property copied
    // into the binder.
    if( sName.toUpperCase().endsWith("FULLTEXT") )
    {
      String activeIndex = ActiveIndexState.getActiveProperty("ActiveIndex");
      binder.putLocal("ActiveIndex", activeIndex);
    }
  }


  /**
  * Handles scheduled search-and-tag events.
  */
  public int processEvent(Workspace ws, DataBinder binder)
       throws DataException, ServiceException
  {
    String action = binder.getLocal("action");
    // Actions without the schedulerSNT_ prefix belong to other scheduled events and are left
    // unhandled with 0.
    if(  action == null ||  !action.startsWith("schedulerSNT_") )
    {
      return 0;
    }

    // Make sure there is the right event
    DataResultSet drset = SearchAndTagHandler.getScheduledSNListRS();
    int index = ResultSetUtils.getIndexMustExist(drset, "sntEventName");
    Vector row = drset.findRow(index, action);
    // An action with no entry in the scheduled list is ignored, so only configured events run.
    if( row == null )
    {
      return 0;
    }
    String userEventName = ResultSetUtils.getValue(drset, "sntUserEventName");

    String msg = LocaleUtils.encodeMessage("csSntStartingEvent", null, userEventName);
    // The event state is written before and after the run; if performScheduledSNT throws, the
    // exception propagates and the finish message is never written.
    update(action, msg, ws);

    performScheduledSNT(action, binder, ws);

    msg = LocaleUtils.encodeMessage("csSntEventFinishedSuccessfully", null, userEventName);
    update(action, msg, ws);

    // 1 tells the caller the scheduled event was handled here.
    return 1;
  }

  protected void update(String action, String msg, Workspace ws)
    throws ServiceException, DataException
  {
    long curTime = System.currentTimeMillis();
    ScheduledSystemEvents sse =
        IdcSystemLoader.getOrCreateScheduledSystemEvents(ws);
    // The state entry is keyed by the action name and stamped with the current time in
    // milliseconds.
    sse.updateEventState(action, msg, curTime);
  }

  public void performScheduledSNT(String actionName, DataBinder binder, 
    Workspace ws) throws DataException, ServiceException
  {
    // The event's stored settings are loaded into the binder first, so the service runs with them.
    SearchAndTagHandler.loadScheduledSNTBinderEx(actionName, binder);
    RecordsProcessingUtils.executeService(ws, "RUN_NOW_SCHEDULED_SNT_EVENT", binder);
  }

  static public Object idcVersionInfo(Object dummyObject)
  {
    return "releaseInfo=7.3.5.185,relengDate=2013-07-11 17:07:21Z,releaseRevision=$Rev: 106801 $";
  }

}
