/*
 * Adds two script functions that work on the binder of the service running the script. The
 * constructor pairs each function name with a definition row. evaluateFunction reads the row
 * attached to the call, checks the argument count and fetches the service. It then dispatches on
 * the function index and writes the return value into the last slot of args. loadRelatedTypes
 * loads the "RelatedTypes" result set into the binder once, and rcLoadResultSet copies a named
 * shared table into the binder under the same name.
 */
package relatedcontent;

import zendatra.common.ExecutionContext;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ScriptExtensionsAdaptor;
import zendatra.common.ScriptInfo;
import zendatra.common.ScriptUtils;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.data.Workspace;
import zendatra.server.Service;
import zendatra.server.script.ScriptExtensionUtils;
import zendatra.shared.SharedObjects;

public class RelatedScriptExtensions extends ScriptExtensionsAdaptor
{
  public RelatedScriptExtensions()
  {
    // 0 is the function index used in evaluateFunction
    // 1 is the number of allowed parameters: -1 for any
    // 2 is the type of the first parameter: 0 for a string
    // 4 is the type of the return value
    m_functionTable = new String[] {
      "loadRelatedTypes",
      "rcLoadResultSet"
    };
    // Rows follow the order of m_functionTable: loadRelatedTypes takes no arguments, and
    // rcLoadResultSet takes exactly one string argument; both rows give -1 as the return type.
    m_functionDefinitionTable = new int[][] {
      { 0, 0, -1, -1, -1 },
      { 1, 1, 0, -1, -1 }
    };
  }

  @Override
  public boolean evaluateFunction(ScriptInfo info, Object[] args,
      ExecutionContext context)
    throws ServiceException
  {
    // info.m_entry carries the definition row of the function being called, so config follows the
    // column layout described in the constructor.
    int[] config = (int[])info.m_entry;
    String function = info.m_key;

    // The last element of args is reserved for the result, so a call such as rcLoadResultSet("X")
    // arrives as two elements and nargs is 1.
    int nargs = args.length - 1;
    String sArg1 = null;
    // Only a string-typed first parameter is converted; for loadRelatedTypes config[2] is -1, so
    // sArg1 stays null.
    if ((nargs > 0) && (config[2] == 0))
    {
      sArg1 = ScriptUtils.getDisplayString(args[0], context);
    }

    int allowedParams = config[1];
    // A count of -1 accepts any number of arguments; otherwise the count must match exactly, so
    // rcLoadResultSet with zero or two arguments throws.
    if ((allowedParams >= 0) && (allowedParams != nargs))
    {
      String msg = LocaleUtils.encodeMessage(
        "csScriptEvalNotEnoughArgs", null, function, "" + allowedParams);

      throw new IllegalArgumentException(msg);
    }

    /*
     * Get the service for its binder
     */
    String msg = LocaleUtils.encodeMessage(
      "csScriptMustBeInService", null, function, "Service");

    // A service is required because both functions store their result sets in the service's
    // binder.
    Service service = ScriptExtensionUtils.getService(context, msg);
    DataBinder binder = service.getBinder();

    // Initialize the return value
    boolean bResult = false;
    // Only oResult is ever assigned; the other three keep their defaults and are passed along with
    // it.
    int iResult = 0;
    double dResult = 0;
    Object oResult = null;

    switch (config[0])
    {
    case 0:
      oResult = "";
      try
      {
        DataResultSet drset =
          (DataResultSet)binder.getResultSet("RelatedTypes");
        // Types are read from the workspace only when the binder lacks the set, so repeated calls
        // within one service reuse the first load.
        if (drset == null)
        {
          Workspace ws = service.getWorkspace();
          drset = RelatedTypeUtils.getTypes(ws);
          binder.addResultSet("RelatedTypes", drset);
        }
      }
      catch (DataException e)
      {
        // Data errors are wrapped so the caller sees only ServiceException.
        throw new ServiceException(e);
      }
      break;

    case 1:
      ResultSet rset = SharedObjects.getTable(sArg1);
      // A missing shared table is only traced, and the break leaves oResult null, so the return
      // value is computed from null instead of "".
      if (rset == null) {
        Report.trace(null, sArg1 + " table is not available.", null);
        break;
      }
      binder.addResultSet(sArg1, rset);
      oResult = "";
      break;

    default:
      // Returning false tells the caller this class did not evaluate the function.
      return false;
    }

    // Put the return object on the stack
    args[nargs] = ScriptExtensionUtils.computeReturnObject(config[4], bResult,
      iResult, dResult, oResult);

    return true;
  }

  public static Object idcVersionInfo(Object arg)
  {
    // Ignores arg and returns a constant version-description string.
    return "releaseInfo=7.3.5.185,relengDate=2013-07-11 17:07:21Z,releaseRevision=$Rev: 106801 $";
  }
}
