package norrano;

import zendatra.data.Workspace;
import zendatra.shared.SharedObjects;

import java.util.HashMap;

/**
 * Static coordinator that runs RmaWorkThread instances on low-priority daemon threads. Timed out
 * workers are kept by thread name until they complete or are replaced.
 */
public class RmaWorkManager
{
  // is there any work currently?
  protected static boolean m_working = false;
  // when was last task called?
  protected static long m_lastActiveTimestamp = 0;
  // work thread
  protected static Thread m_bgThread = null;
  // work thread hande
  protected static RmaWorkThread m_workThread = null;

  // timed out and impacted threads
  protected static HashMap m_timedOutWorkThreads = null;

  // milliseconds to wait for work thread to timeout
  protected static long m_primaryTimeout = 0;

  /**
     * Initialize request manager.
     */
  public static void init( Workspace ws )
  {
    // init must run before handleWork, taskTimedOut or taskComplete, which use this map without a
    // null check. The default of 600 seconds becomes 600000 ms.
    m_timedOutWorkThreads = new HashMap();

    // helper threads timeout code in seconds, converted to milliseconds
    m_primaryTimeout =
        SharedObjects.getEnvironmentInt( "RmaWorkManagerTimeout", 600 ) * 1000;

    // prime timestamp to current system time
    m_lastActiveTimestamp = System.currentTimeMillis();
  }

  /**
     * Is there a task currently working
     *
     * @return always false; work is never reported as in progress
     */
  public static boolean isWorking()
  {
    return false;
  }

  /**
     * Run the given work thread in the background. The call is ignored if a
     * previously timed out thread with the same name is still working.
     *
     */
  public static synchronized void handleWork( RmaWorkThread workThread )
  {
    if ( isWorking() == true )
      {
        return;
      }

    // do we have dead threads?
    if ( m_timedOutWorkThreads.containsKey( workThread.getThreadName() ) )
      {
        // An exception during the check is ignored, so the stale entry is then dropped and the new
        // worker starts.
        try
          {
            RmaWorkThread oldThread =
                (RmaWorkThread)m_timedOutWorkThreads.get( workThread.getThreadName() );

            if ( ( null != oldThread ) && ( oldThread.isWorking() ) )
              {
                // thread is still working
                // exit immediately and ignore trigger
                return;
              }
          }
        catch ( Exception e )
          {
            // ignore and carry on with thread handling
          }
        // Dropped before starting, so a name maps to at most one timed out worker.
        m_timedOutWorkThreads.remove( workThread.getThreadName() );
      }

    // State is set before the thread starts, so a worker that finishes at once finds itself in
    // m_workThread when it calls taskComplete.
    m_working = true;
    // prime timestamp value
    m_lastActiveTimestamp = System.currentTimeMillis();
    // set active thread
    m_workThread = workThread;

    // create background thread
    m_bgThread = new Thread( workThread, workThread.getThreadName() );
    // low priority ... non-real time functionality
    m_bgThread.setPriority( Thread.MIN_PRIORITY );
    // allow workThread to access handle
    workThread.setThreadHandle( m_bgThread );
    // mark thread as a background task
    m_bgThread.setDaemon( true );
    // let it rip ...
    m_bgThread.start();
  }

  /**
   * Called from RmaWorkThread.timeout. Later handleWork calls with the same name are ignored while
   * this worker still reports working.
   */
  public static synchronized void taskTimedOut( RmaWorkThread workThread )
  {
    // add to timed out thread table and clear references
    m_timedOutWorkThreads.put( workThread.getThreadName(), workThread );

    // Only the current worker releases the slot. A stale worker leaves a newer worker's state
    // alone.
    if ( ( null != m_workThread ) && ( m_workThread == workThread ) )
      {
        // release this worker so that another may take place
        // when last thread finishes
        m_workThread = null;
        m_working = false;
      }
  }

  /**
   * Called from RmaWorkThread.run's finally block, after both success and failure.
   */
  public static synchronized void taskComplete( RmaWorkThread workThread )
  {
    // remove from timed out thread table (if it exists) and clear references
    m_timedOutWorkThreads.remove( workThread.getThreadName() );

    if ( ( null != m_workThread ) && ( m_workThread == workThread ) )
      {
        // release this worker so that another may take place
        // when last thread finishes
        m_workThread = null;
        m_working = false;
      }
  }

  public static Object idcVersionInfo( Object arg )
  {
    return "releaseInfo=7.3.5.185,relengDate=2013-07-11 17:07:21Z,releaseRevision=$Rev: 106801 $";
  }

  // end of RmaWorkManager
}
