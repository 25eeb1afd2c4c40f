package norrano;

import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.SystemUtils;

/**
 * Base for background tasks. run wraps doWork so failures are reported and
 * RmaWorkManager.taskComplete is always called.
 */
public abstract class RmaWorkThread
    implements Runnable
{
  protected boolean m_timedout;
  protected Thread m_threadHandle;

  public RmaWorkThread()
  {
    m_timedout = false;
    m_threadHandle = null;
  }

  public abstract String getThreadName();

  public abstract void doWork();

  public abstract boolean isWorking();

  public abstract void timedout();

  public void setThreadHandle( Thread handle )
  {
    this.m_threadHandle = handle;
  }

  public Thread getThreadHandle()
  {
    return m_threadHandle;
  }

  /**
   * Only the first call has effect. m_timedout is never reset, so the timedout hook and the
   * manager notification happen once per instance.
   */
  public void timeout()
  {
    if ( false == m_timedout )
      {
        m_timedout = true;
        this.timedout();
        RmaWorkManager.taskTimedOut( this );
      }
  }

  /**
   * Starts without RmaWorkManager.handleWork, so the timed out name check is skipped. run still
   * reports completion.
   */
  public void start()
  {
    // create background thread
    Thread bgThread = new Thread( this, this.getThreadName() );
    // low priority ... non-real time functionality
    bgThread.setPriority( Thread.MIN_PRIORITY );
    // allow workThread to access handle
    this.setThreadHandle( bgThread );
    // mark thread as a background task
    bgThread.setDaemon( true );
    // let it rip ...
    bgThread.start();
  }

  public void run()
  {
    try
      {
        this.doWork();
      }
    catch ( Exception e )
      {
        // Something at the top did not catch this error.
        // Report it but continue on. This means we accept
        // errors and ignore them.
        SystemUtils.err( e, "!csRmaWorkThreadError" );
      }
    catch ( Throwable t )
      {
        // handle not so common errors (major and critical?)
        String msg = LocaleUtils.encodeMessage( "csRmaWorkThreadError",
                                                ServiceException.getFullErrorMessage( t ) );
        SystemUtils.err( t, msg );

        // trace this information too
        msg = LocaleResources.localizeMessage( msg, null );
        Report.trace( null, msg, null );
      }
    finally
      {
        // The handle is cleared before completion is reported to the manager.
        setThreadHandle( null );
        RmaWorkManager.taskComplete( this );
      }
  }

  public static Object idcVersionInfo( Object arg )
  {
    return "releaseInfo=7.3.5.185,relengDate=2013-07-11 17:07:21Z,releaseRevision=$Rev: 106801 $";
  }

  // end of RmaWorkThread
}
