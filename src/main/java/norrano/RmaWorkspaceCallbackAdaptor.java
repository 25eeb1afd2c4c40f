package norrano;

import zendatra.data.WorkspaceCallbackAdaptor;
import zendatra.data.WorkspaceCallbackStatus;
import zendatra.data.WorkspaceEventID;

import java.util.Map;
import java.util.Vector;

/**
 * Collects query statistics for one thread. canHandle limits callbacks to END_ACTION events whose
 * "threadID" equals the current thread's name.
 */
public class RmaWorkspaceCallbackAdaptor
    extends WorkspaceCallbackAdaptor
{
  /**
     * Total time spent in queries from this thread
     */
  long m_totalQueryTime = 0;

  /**
     * Total number of queries executed
     */
  long m_numberOfQueries = 0;

  /**
     * all the queries that it has executed
     */
  Vector m_queries = new Vector();

  /**
     * Called at the end of a workspace action; tallies the query time
     */
  public WorkspaceCallbackStatus callback( WorkspaceEventID eventID, Map data )
  {
    long queryTime = 0;
    String queryName = "";
    if ( data.containsKey( "queryTime" ) )
      {
        // Without an "action" entry the name is null, and a null is listed.
        queryName = (String)data.get( "action" );
        queryTime = ( (Long)data.get( "queryTime" ) ).longValue() ;
        // Example: 5 ms becomes 5000000 ns. getTotalQueryTime therefore returns nanoseconds.
        queryTime *= 1000000; //converting from milliseconds to nanoseconds

        // Queries reporting 0 ms are neither counted nor listed.
        if ( queryTime > 0 )
          {
            // next query executed
            ++m_numberOfQueries;
            // add its time to current sum
            m_totalQueryTime += queryTime;
            // keep reference to the queries
            m_queries.add( queryName );
          }
      }
    // never abort the action; let it continue running
    return WorkspaceCallbackStatus.CONTINUE;
  }

  /**
     * return if it should do the execution
     */
  public boolean canHandle( WorkspaceEventID eventID, Map data )
  {
    String currentThreadID = Thread.currentThread().getName();
    String callbackThread = (String)data.get( "threadID" );

    if ( eventID == WorkspaceEventID.END_ACTION )
      {
        // A missing "threadID" gives null here, which never matches.
        if ( currentThreadID.equals( callbackThread ) )
          {
            // only end-of-action events raised on this thread
            return true;
          }
      }
    return false;
  }

  /***************************************************************
     ************************ GETTERS ******************************
     ***************************************************************
     */
  public long getNumberOfQueries()
  {
    return m_numberOfQueries;
  }

  public long getTotalQueryTime()
  {
    return m_totalQueryTime;
  }

  public Vector getQueries()
  {
    // Returns the live Vector, so callers see later additions.
    return m_queries;
  }

  public static Object idcVersionInfo( Object arg )
  {
    return "releaseInfo=7.3.5.185,relengDate=2013-07-11 17:07:21Z,releaseRevision=$Rev: 106801 $";
  }

  //end of RmaWorkspaceCallbackAdaptor
}
