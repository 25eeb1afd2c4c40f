package norrano;

import commonutils.util.CUCommonUtils;
import commonutils.util.CUResultSetFilter;
import commonutils.util.CUTaskLocker;

import zendatra.common.ExecutionContext;
import zendatra.common.ExecutionContextAdaptor;
import zendatra.common.FileUtils;
import zendatra.common.IdcDateFormat;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.NumberUtils;
import zendatra.common.Report;
import zendatra.common.ScriptUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.Validation;
import zendatra.data.DataBinder;
import zendatra.data.DataBinderUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.DataSerializeUtils;
import zendatra.data.FieldInfo;
import zendatra.data.MutableResultSet;
import zendatra.data.PropParameters;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetFilter;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.data.WorkspaceUtils;
import zendatra.data.fileresultset.FileResultSet;
import zendatra.jdbc.JdbcConnectionUtils;
import zendatra.jdbc.JdbcResultSet;
import zendatra.jdbc.JdbcWorkspace;
import zendatra.resource.ResourceUtils;
import zendatra.search.UniversalSearchQueryParser;
import zendatra.server.DataUtils;
import zendatra.server.FileService;
import zendatra.server.PageMerger;
import zendatra.server.SearchIndexerUtils;
import zendatra.server.Service;
import zendatra.server.ServiceHandler;
import zendatra.server.UserProfileUtils;
import zendatra.server.utils.TableModHistoryUtils;
import zendatra.shared.CommonSearchConfig;
import zendatra.shared.ResultSetTreeSort;
import zendatra.shared.SharedObjects;
import zendatra.shared.TopicInfo;
import zendatra.util.IdcMessage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * Extends ServiceHandler and uses its m_currentAction, m_binder, m_service and m_workspace. The
 * paging fields declared further down hold state for a single search request:
 * getPostFilteredRmaSearchResults sets them, and the batch loop, setRangeForCaching and
 * setNavOffSet read and update them.
 */
public class RmaCommonHandler extends ServiceHandler
{
  /**
   * Counts the distinct key combinations that the filter from getUniqueRowsFromResultSet has seen.
   * The anonymous filter increments this instance field, and each newly built filter resets it to
   * zero, so only one such filter should be in use on a handler at a time.
   */
  protected int m_actualNonDuplicateRowCount = 0;
  /**
   * Operator names that count as date comparisons, each wrapped in commas. Callers lowercase this
   * list and search it for ",operator,", so "dateGE" matches only as a whole entry and never as
   * part of a longer name.
   */
  public static String m_dateOperator = ",dateGE,dateLess,";
  /**
   * Lock time passed to CUTaskLocker.requestLock whenever executeBatchService asks for a task
   * lock.
   */
  public static int BATCH_PROCESSING_TASK_LOCK_TIME = 600;

  // Clear all resultsets from binder
  public void rmaClearBinderResultSets()
  {
    // Removes every result set in one call. The actions in this handler that look up a named set
    // and find none simply return, so they do nothing until sets are added again.
    m_binder.clearResultSets();
  }

  // Store current binder's local data in cache, with name of cached object
  // specified in the first parameter
  public void rmaCacheBinderLocalData() throws DataException, ServiceException
  {
    // A clone is cached, so later changes to the binder's local values do not alter the snapshot.
    // rmaSetBinderLocalDataFromCache and loadLocalDataFromCachedObject read it back under the same
    // name.
    String cachedBinderProperties = m_currentAction.getParamAt(0);
    m_service.setCachedObject(cachedBinderProperties,
                              m_binder.getLocalData().clone());
  }

  // Attempt to load cached object with name specified in the first
  // parameter into the current binder's local context.  This has no effect
  // if the cached object is not present, or is not realy cached properties
  // object
    public void rmaSetBinderLocalDataFromCache()
    throws DataException, ServiceException
    {
        // The cache name comes from the first parameter. When nothing is cached under it, the
        // method returns and local data is left as it is.
        String cachedBinderProperties = m_currentAction.getParamAt(0);
        Object cachedBinderPropObj =
            m_service.getCachedObject(cachedBinderProperties);
        if(cachedBinderPropObj == null)
            return;
        try
        {
            // A cached object that is not a Properties makes this cast throw ClassCastException.
            // The catch below writes a trace, and the binder keeps its current local data.
            Properties cachedBinderProp = (Properties)cachedBinderPropObj;

            // If the cached object exist, go through each preserved parameters and add that to
            // the local data. (These preserved parameters are caret seperated)
            String rmaPreservedParameters = m_binder.getLocal("rmaPreservedParameters");
            if(rmaPreservedParameters != null && rmaPreservedParameters.length() > 0)
            {
                // The list is split on '^', so "dDocName^dSource" names two parameters, and each
                // one is copied only if it currently has a local value.
                Vector<String> rmaPreservedParametersV = StringUtils.parseArray(rmaPreservedParameters,'^','^');
                for(int i=0;i< rmaPreservedParametersV.size();i++)
                {
                    String parameter = rmaPreservedParametersV.get(i);
                    String parameterValue = m_binder.getLocal(parameter);
                    if(parameterValue != null)
                    {
                        // if the original binder contain the parameter, add the parameter to the cached
                        // binder. If there is conflict, append a counter to the parameter name.
                        String progressiveParameter = parameter;
                        // Finds a free key by appending the counter to the previous attempt. With
                        // "x" taken, k=0 tries "x0"; if that is taken too, k=1 tries "x01". The
                        // value is never dropped, only stored under the first free key.
                        for(int k = 0;cachedBinderProp.get(progressiveParameter) != null;k++)
                        {
                            progressiveParameter = progressiveParameter + k;
                        }
                        cachedBinderProp.put(progressiveParameter, parameterValue);
                    }
                }
            }
            // The cached Properties object itself, not a copy, receives the preserved values and
            // becomes local data. Current locals that are not listed in rmaPreservedParameters are
            // therefore not carried over, and the added values stay in the cached object for later
            // loads.
            m_binder.setLocalData(cachedBinderProp);
        } catch(Exception e)
        {
            Report.trace("rma", "cached binder local data is not "+
                         "property type", e);
        }
    }

  /**
   * Set binder environment values that allow for "persistent read-only" queries
   * to be run.
   */
  public void rmaSetPersistentQueryEnvironment() throws DataException,
                                                        ServiceException
  {
    // Both flags are set together. rmaRemovePersistentQueryEnvironment sets the same two names
    // back, so these two actions should bracket the queries that are meant to run in this mode.
    m_binder.setEnvironmentValue("IsQueryObjectPersistent", "1");
    m_binder.setEnvironmentValue("UseForwardOnlyCursor", "1");
  }

  /**
   * Remove the binder environment values that allow for
   * "persistent read-only" queries
   * to be run.
   */
  public void rmaRemovePersistentQueryEnvironment() throws DataException, ServiceException
  {
    // The values become "0" rather than being removed, so both environment names still exist
    // afterwards.
    m_binder.setEnvironmentValue("IsQueryObjectPersistent", "0");
    m_binder.setEnvironmentValue("UseForwardOnlyCursor", "0");
  }

 /**
   * For each pair of arguments do
   * local[argNum] =  eval(arg[argNum + 1])
   */
  public void setLocalValuesAfterEval() throws DataException, ServiceException {

    // Parameters are read in pairs of local name and script. For params [a, s1, b, s2], the
    // evaluated s1 goes into local a and the evaluated s2 into local b. A trailing name without a
    // script is ignored.
    Vector params = m_currentAction.getParams();
    int size = params.size();

    //Attempt to get a key,value pair ==> (key,eval(value))
    for (int i=0; i<size; i++) {
      String key = m_currentAction.getParamAt(i);
      // The pre-increment moves i onto the script parameter, and the loop's own increment then
      // moves it on to the next name, so each pass consumes two parameters.
      if ( ++i < size) {
        PageMerger pageMerger = m_service.getPageMerger();
        String      raw       = m_currentAction.getParamAt(i);
        String      value     = "";

        try {
          // A script that fails leaves value as "", so the key is still written, as an empty
          // string, and no error reaches the caller.
          value = pageMerger.evaluateScript(raw);
        } catch (Exception e) {
        }
        m_binder.putLocal(key,value);
      }
    }
  }
  
  public void rmaSelectResultSetColumns() throws DataException, ServiceException
  {
    Vector params = m_currentAction.getParams();
    int size = params.size();
    // Needs the result-set name and at least one column name. With fewer parameters, an empty name
    // or a missing set, nothing changes.
    if(size < 2)
    {
      return;
    }
    String resultsetName = m_currentAction.getParamAt(0);
    if(resultsetName == null || resultsetName.length() <= 0)
    {
      return;
    }
    ResultSet resultset = m_binder.getResultSet(resultsetName);

    if(resultset == null)
    {
      return;
    }

    // The method works on a copy, so the set stored under resultsetName is replaced rather than
    // trimmed in place, and other references to the original set keep every column.
    DataResultSet newResultSet = new DataResultSet();
    newResultSet.copy(resultset);

    // A Properties object serves as a set of the wanted names, and empty parameters are skipped.
    // Names are matched exactly, and a requested column that the set lacks is not added.
    Properties desiredFields = new Properties();

    //Collect the requested column names (all params after the first)
    for(int i = 1; i < size; i++)
    {
      String tempString = m_currentAction.getParamAt(i);
      if(tempString != null && tempString.length() > 0)
      {
         desiredFields.setProperty(tempString, tempString);
      }
    }
    int nFields = newResultSet.getNumFields();
    Vector<String> toBeRemoved = new Vector<String>();
    // Unwanted names are collected first and removed in one call after the loop, so field
    // positions do not shift while getFieldName(i) is being read.
    for(int i = 0; i < nFields; i++)
    {
      String tempString = newResultSet.getFieldName(i);
      if(!desiredFields.containsKey(tempString))
      {
        toBeRemoved.addElement(tempString);
      }
    }
    String[] removeFields = StringUtils.convertListToArray(toBeRemoved);
    newResultSet.removeFields(removeFields);
    // Example: a set with columns dID, dDocName and dTitle, and parameters [rs, dDocName], is
    // stored back under rs with dDocName as its only column.
    m_binder.addResultSet(resultsetName, newResultSet);
    return;
  }

  public void rmaEnsureResultSetHasColumns() throws DataException, ServiceException
  {
    Vector params = m_currentAction.getParams();
    int size = params.size();
    if(size < 2)
    {
      return;
    }
    String resultsetName = m_currentAction.getParamAt(0);
    if(resultsetName == null || resultsetName.length() <= 0)
    {
      return;
    }
    //Work on a DataResultSet, copying the result set if it is not one.
    ResultSet tempResultSet = m_binder.getResultSet(resultsetName);
    if(tempResultSet == null)
    {
      return;
    }
    DataResultSet resultset;
    // A DataResultSet is changed in place. Any other kind of set is copied first, and the copy is
    // what gets stored under the same name below.
    if(tempResultSet instanceof DataResultSet)
    {
      resultset = (DataResultSet)tempResultSet;
    }
    else
    {
      resultset = new DataResultSet();
      resultset.copy(tempResultSet);
    }
    FieldInfo fieldInfo = null;
    Vector v_fieldInfos = new Vector();
    boolean hasNewFields = false;
    //Collect the missing columns (all params after the first)
    for(int i = 1; i < size; i++)
    {
      String tempString = m_currentAction.getParamAt(i);
      if(tempString != null && tempString.length() > 0)
      {
        fieldInfo = new FieldInfo();
        // getFieldInfo returns false when the column is absent; only then is a new field with that
        // name and type 6 queued. Columns that already exist keep their type and values.
        if(!resultset.getFieldInfo(tempString, fieldInfo))
        {
          // m_index is set to the parameter's position; mergeFieldsWithFlags decides how that
          // value is used for new fields.
          fieldInfo.m_index = i;
          fieldInfo.m_name = tempString;
          fieldInfo.m_type = 6;
          v_fieldInfos.addElement(fieldInfo);
          hasNewFields = true;
        }
      }
    }
    if(hasNewFields)
    {
      // Fields are merged only when at least one was missing. The set is still added again under
      // its name below, which is also how a copied non-DataResultSet replaces the original.
      resultset.mergeFieldsWithFlags(v_fieldInfos, 0);
    }
    m_binder.addResultSet(resultsetName, resultset);
    return;
  }

  /**
   * Copies the values of the current row of the result set named in the first
   * parameter into local data.
   */
  public void setLocalValuesFromResultSet() throws ServiceException, DataException {
    String strResultSet = m_currentAction.getParamAt(0);
    if (strResultSet == null || strResultSet.length() <= 0) {
      return;
    }

    ResultSet rset = m_binder.getResultSet(strResultSet);
    // A missing name, a missing set or an empty set leaves local data unchanged.
    if(rset == null || rset.isEmpty()){
      return;
    }

    // Delegates to the static overload, which takes any binder, so the same copy can run outside
    // an action.
    setLocalValuesFromResultSet(rset,m_binder);
  }

  //Set all local values from the passed in resultset
  public static void   setLocalValuesFromResultSet(ResultSet rset, DataBinder binder) throws ServiceException, DataException {
    if(rset != null && !rset.isEmpty()) {
      // Reads only the current row and does not move the cursor, so the caller must position the
      // set first. Every column becomes a local with the same name and overwrites any existing
      // value, even with an empty string.
      int        numFields    = rset.getNumFields();
      FieldInfo  fi = new FieldInfo();

      for(int i=0; i<numFields; ++i) {
        rset.getIndexFieldInfo(i,fi);
        String name  = fi.m_name;
        String value = rset.getStringValue(i);

        binder.putLocal(name, value);
      }
    }
  }

  /**
   * setColumnValuesFromResultSet(string in_resultset_name, string columns)
   *
   * Copies the non-empty values of the given '.'-separated columns of the result set
   * into local data.
   */
  public void setColumnValuesFromResultSet() throws ServiceException, DataException {
    String strResultSet = m_currentAction.getParamAt(0);
    if (strResultSet == null || strResultSet.length() <= 0) {
      return;
    }

    ResultSet rs = m_binder.getResultSet(strResultSet);
    if(rs == null || rs.isEmpty()){
      return;
    }

    String         columns = m_currentAction.getParamAt(1);
    // Column names are separated by '.', for example "dDocName.dTitle", and values come from the
    // set's current row. Empty values are skipped, so an existing local is never overwritten with
    // "".
    Vector         colms   = StringUtils.parseArrayEx(columns,'.','^',true);
    if(colms == null || colms.size() == 0) {
      return;
    }

    for(int i=0; i<colms.size(); ++i) {
      String  column = (String) colms.elementAt(i);
      String  value  = ResultSetUtils.getValue(rs, column);

      if(value != null && value.length() > 0) {
        m_binder.putLocal(column, value);
      }
    }
  }

    /**
     * Query all active external sources with base query given.
     *
     * executeDynamicQueryOnAllSources(string baseQueryName, string selectQuery)
     */
    public void executeDynamicQueryOnAllSources() throws ServiceException, DataException
    {
        // The second parameter is optional, and only the exact text "selectQuery" turns on select
        // mode.
        String baseQueryName = m_currentAction.getParamAt(0);
        String selectQueryStr = "";
        if (m_currentAction.getNumParams() > 1) {
          selectQueryStr = m_currentAction.getParamAt(1);
        }
        executeDynamicQueryOnAllSources(baseQueryName, selectQueryStr, m_currentAction.m_controlFlag, m_binder, m_service);
    }

    /**
     * For each row of RmaExternalHandler.getActiveExternalSourcesEx, the query name is the source
     * name followed by the base name, so source "Ext1" with base "QgetItems" runs "Ext1QgetItems".
     * In select mode, testAndCreateServiceException is called when bit 2 of controlFlag is set and
     * no row came back, or when bit 0x10 is set and a row did. Otherwise the query runs through
     * execute and its result is not inspected.
     */
    public static void executeDynamicQueryOnAllSources(String baseQueryName, String selectQueryStr, int controlFlag, DataBinder binder, Service s) throws ServiceException, DataException
    {
        Workspace ws = s.getWorkspace();
        boolean selectQuery = false;
        if (selectQueryStr != null && selectQueryStr.length() > 0) {
            selectQuery = (selectQueryStr.equals("selectQuery"));
        }
        DataResultSet drset = RmaExternalHandler.getActiveExternalSourcesEx();
        if (drset == null) {
            // A null list of sources means no query runs and nothing is checked.
            return;
        }
        drset.first();
        while (drset.isRowPresent ()) {
            String sourceName = ResultSetUtils.getValue (drset, "sourceName");
            String updateQueryForSource = sourceName + baseQueryName;
            ResultSet rset = null;
            // Every source's query runs against the same binder, so all of them see the same local
            // values. Rows returned in select mode are used only for the checks and then
            // discarded.
            if(selectQuery)
              rset = ws.createResultSet(updateQueryForSource, binder);
            else
              ws.execute(updateQueryForSource, binder);
            
            if(selectQuery)
            {
              if(rset == null || !rset.isRowPresent())
              {
                if ((controlFlag & 2) != 0) {
                  s.testAndCreateServiceException(null, null);
                }
              }
              else
              {
                 // there will be at least one row selected
                 if ((controlFlag & 0x10) != 0) {
                   s.testAndCreateServiceException(null, null);
                 }
              }
            }
            
            drset.next();
        }
    }
    
    /**
     * The qualifier is the value of the local named by the first parameter, not the parameter
     * itself. With local dSource = "Ext1" and base "QitemInfo", the query run is "Ext1QitemInfo";
     * with the local unset, the base name runs alone. A third parameter names an output set that
     * receives a copy of the rows; without one, the query runs as an update.
     */
    public void executeDynamicQuery() throws ServiceException, DataException
    {
      // First param is the local field holding the qualifier for the base query (whose value may be empty)
      // Second param is the query name without qualifier
      // Third optional parameter will be the query's output resultset's name.

      int               size          = m_currentAction.getNumParams();
      String            sourceName    = m_currentAction.getParamAt(0);
      String            baseQueryName = m_currentAction.getParamAt(1);
      String            source        = m_binder.getLocal(sourceName);

      if (source == null) {
        source = "";
      }
      String fullQueryName = source + baseQueryName;
      Workspace ws = m_service.getWorkspace();
      if(size > 2) {
        String outputRSName = m_currentAction.getParamAt(2);
        ResultSet rset      = ws.createResultSet(fullQueryName,m_binder);
        // attemptRawSynchronizeLocale is applied to the live result before it is copied, so
        // whatever it adjusts is already in the stored copy.
        m_binder.attemptRawSynchronizeLocale(rset);

        DataResultSet drset = new DataResultSet();
        drset.copy(rset);
        m_binder.addResultSet(outputRSName,drset);
      } else {
        ws.execute(fullQueryName,m_binder);
      }
    }

    /**
     * Works like executeDynamicQuery, but the source does not change the query name. The source is
     * published as dSource, and its table name from RecordsProcessingUtils.getExternalTableName as
     * srcTableName, for the query to read. The ErmSpec_ prefix is added only when it is missing,
     * so "Qx" and "ErmSpec_Qx" run the same query.
     */
    public void executeErmSpecificQuery() throws ServiceException, DataException {
      // First param is the local field holding the source name (whose value may be empty)
      // Second param is the query name; the "ErmSpec_" prefix is added if missing.
      // Third optional parameter will be the query's output resultset's name.

      int               size          = m_currentAction.getNumParams();
      String            sourceName    = m_currentAction.getParamAt(0);
      String            baseQueryName = m_currentAction.getParamAt(1);
      String            source        = m_binder.getLocal(sourceName);

      if (source == null) {
        source = "";
      }

      String srcTableName = RecordsProcessingUtils.getExternalTableName(source);

      //Make the source and its table name available to the query.
      m_binder.putLocal("dSource",source);
      m_binder.putLocal("srcTableName",srcTableName);

      String fullQueryName = baseQueryName;
      if(!baseQueryName.startsWith("ErmSpec_"))
        fullQueryName = "ErmSpec_"+baseQueryName;

      Workspace ws = m_service.getWorkspace();
      if(size > 2) {
        String outputRSName = m_currentAction.getParamAt(2);
        ResultSet rset      = ws.createResultSet(fullQueryName,m_binder);
        m_binder.attemptRawSynchronizeLocale(rset);

        DataResultSet drset = new DataResultSet();
        drset.copy(rset);
        m_binder.addResultSet(outputRSName,drset);
      } else {
        ws.execute(fullQueryName,m_binder);
      }
    }

    public void executeQueryOnAllSources() throws ServiceException, DataException
    {
      // Execute the query as given for each active external source.  If the second param
      // is "selectQuery" then the query will be run as a select query.

        String baseQueryName = m_currentAction.getParamAt(0);
        String selectQueryStr = "";
        if (m_currentAction.getNumParams() > 1) {
          selectQueryStr = m_currentAction.getParamAt(1);
        }
        executeQueryOnAllSources(baseQueryName, selectQueryStr, m_currentAction.m_controlFlag, m_binder, m_service);
    }

    /**
     * Unlike executeDynamicQueryOnAllSources, the query name is the same for every source. Before
     * each run, setTableNameEx writes that source's table name with the suffix "RS" into the
     * tableName local, or ContentRetentionSteps for the local instance, which lets one query
     * address each source's table. The controlFlag checks work as in the dynamic variant.
     */
    public void executeQueryOnAllSources(String baseQueryName, String selectQueryStr, int controlFlag, DataBinder binder, Service s) throws ServiceException, DataException
    {
        Workspace ws = s.getWorkspace();
        boolean selectQuery = false;
        if (selectQueryStr != null && selectQueryStr.length() > 0) {
            // Only the exact value "selectQuery" selects; any other non-empty value runs the query
            // through execute.
            selectQuery = (selectQueryStr != null && selectQueryStr.equals("selectQuery"));
        }

      DataResultSet drset = RmaExternalHandler.getActiveExternalSourcesEx();
      if(drset == null) {
        return;
      }

      //Call query for each external source in the list.
        drset.first();
        while (drset.isRowPresent ()) {
            String sourceName = ResultSetUtils.getValue (drset, "sourceName");

            // Called for every source because each source needs its own table name. A source with
            // no defined table name is reported through createServiceException inside
            // setTableNameEx.
            setTableNameEx ("ContentRetentionSteps", sourceName, "RS");

            ResultSet rset = null;
            if(selectQuery)
              rset = ws.createResultSet(baseQueryName, binder);
            else
              ws.execute(baseQueryName, binder);
            
            if(selectQuery)
            {
              if(rset == null || !rset.isRowPresent())
              {
                if ((controlFlag & 2) != 0) {
                  s.testAndCreateServiceException(null, null);
                }
              }
              else
              {
                 // there will be at least one row selected
                 if ((controlFlag & 0x10) != 0) {
                   s.testAndCreateServiceException(null, null);
                 }
              }
            }
            
            drset.next();
        }
    }

    /**
     * Extends the lock on the task that is currently running
     */
    public void extendTaskLock() throws DataException, ServiceException
    {
      // Passes this handler's m_workspace and the request binder to
      // RecordsProcessingUtils.extendTaskLock.
      RecordsProcessingUtils.extendTaskLock(m_workspace, m_binder);
    }

  /**
   * setTableName(default tableName, suffix, sourceNameField, "external")
   * Sets table name as localData
   */
  public void setTableName() throws ServiceException, DataException
  {
    // Reads four parameters, and the fourth must be present because equals is called on it.
    String defaultTableName = m_currentAction.getParamAt(0);
    String suffix = m_currentAction.getParamAt(1);
    String sourceNameField = m_currentAction.getParamAt(2);
    boolean isExternal = m_currentAction.getParamAt(3).equals("external");

    String dSource = null;
    if (isExternal)
    {
        // Only "external" mode reads the source local. When that local is missing, the suffix is
        // dropped as well, and a null source makes setTableNameEx keep the default name.
        dSource = m_binder.getLocal(sourceNameField);
        if(dSource == null)
        {
          suffix = null;
        }
    }
    else
    {
      // Any mode other than "external" always ends up with defaultTableName.
      dSource = null;
      suffix = null;
    }

    setTableNameEx(defaultTableName, dSource, suffix);
  }

    /**
     * Puts the table name for the given source into local data as "tableName"
     */
    public String setTableNameEx(String defaultTableName, String sourceName, String suffix) throws ServiceException, DataException
    {
        String tableName = defaultTableName;
        // The local instance is recognised by comparing the source with the IDC_Name environment
        // value. An empty source, or that name, keeps defaultTableName and ignores the suffix.
        // Example: source "Ext1" whose table is "ExtItems", with suffix "RS", gives "ExtItemsRS".
        if (sourceName != null && sourceName.length() > 0 && !sourceName.equals (SharedObjects.getEnvironmentValue ("IDC_Name")))
        {
            tableName = RmaExternalHandler.getTableName (sourceName);
            if (tableName == null || tableName.length () == 0)
            {
                // A source without a table name is reported through createServiceException, with
                // the source name as the message argument.
                m_service.createServiceException (new IdcMessage ("csRmaTableNameforSpecifiedSourceNotDefined",  sourceName));
            }
            if (suffix != null)
                tableName = tableName + suffix;
        }
        // The chosen name is both returned and written to the tableName local, where queries run
        // afterwards read it.
        m_binder.putLocal ("tableName", tableName);
        return tableName;
    }

  /**
   * renameResultSet(string currentResultSetName, string newResultSetName)
   * Adds the resultset under a new name
   */
  public void renameResultSet() throws ServiceException, DataException
  {
    String currentResultSetName = m_currentAction.getParamAt(0);
    String newResultSetName = m_currentAction.getParamAt(1);

    ResultSet currentRS = m_binder.getResultSet(currentResultSetName);

          // The same object is added under the second name and the first name is not removed here,
          // so both names refer to one set and changes made through either appear in both.
          if (currentRS != null)
        m_binder.addResultSet(newResultSetName, currentRS);
  }

  /**
   * To merge two DataResultSet
   */
  public void mergeDataResultSets() throws ServiceException, DataException
  {
    // Parameters: base set, source set, an optional key column for merging, and an optional "true"
    // for replace-only merging.
    String baseResultSetName = m_currentAction.getParamAt(0);
    String sourceResultSetName = m_currentAction.getParamAt(1);
    int size = m_currentAction.getNumParams();
    String colKey = null;
    boolean replaceOnly = false;
    if( size > 2 ) {
      colKey = m_currentAction.getParamAt(2);
    }
    if( size > 3 ) {
      replaceOnly = m_currentAction.getParamAt(3).equals ("true");
    }

    // Both lookups are cast to DataResultSet, so a set of any other type under either name makes
    // the cast fail.
    DataResultSet baseResultSet = (DataResultSet)m_binder.getResultSet(baseResultSetName);
    DataResultSet sourceResultSet = (DataResultSet)m_binder.getResultSet(sourceResultSetName);
    // When the base set is missing, it becomes RecordsProcessingUtils.copyWithUniqueFields of the
    // source and is stored under the base name. Otherwise the source is merged into the base only
    // if it has a current row, keyed by colKey and following replaceOnly.
    if(baseResultSet == null) {
      baseResultSet = RecordsProcessingUtils.copyWithUniqueFields(sourceResultSet);
      m_binder.addResultSet(baseResultSetName, baseResultSet);
    } else if(sourceResultSet != null && sourceResultSet.isRowPresent()){
      if(sourceResultSet != null) {
        baseResultSet.merge(colKey,sourceResultSet, replaceOnly);
      }
    }
  }

  public void setTotalRows() throws ServiceException, DataException
  {
    // The named set must exist and be a DataResultSet; its row count is written to TotalRows as a
    // string.
    String rsName = m_currentAction.getParamAt(0);
    DataResultSet drset = (DataResultSet)m_binder.getResultSet(rsName);
    int totalRow = drset.getNumRows();
    m_binder.putLocal("TotalRows", ""+totalRow);
  }

  /**
   * The first parameter is the name of a result set; the other parameters
   * are pairs of a column name in the resultset and the local name to
   * store the "##"-joined column values in.
   */

  public void setLocalParseValuesFromResultSet() throws ServiceException, DataException {

      // The parameters after the first come in pairs of column name and target local. For each
      // pair, every row is read from the first, and the result starts as "##" followed by "
      // value##" per row, so rows a and b give "## a## b##". A missing or empty set writes "" to
      // every target. The cursor is left after the last row.
      boolean empty = false;
    String strResultSet = m_currentAction.getParamAt(0);
    if (strResultSet == null || strResultSet.length() <= 0) {
     return;
    }
    ResultSet rs = m_binder.getResultSet(strResultSet);
    if(rs == null || rs.isEmpty()){
      empty = true;
    }

    Vector params = m_currentAction.getParams();
    int    size   = params.size();

    for(int i=1; i<size; ++i) {
      String key   = m_currentAction.getParamAt(i);
      String value = "";
      if(!empty){
         value = "##";

        rs.first();

        while(rs.isRowPresent()){
          value += " " + ResultSetUtils.getValue(rs,key) + "##";
          rs.next();
        }
      }
      // The pre-increment reads the pair's second parameter here, so each pass of the loop
      // consumes one column name and one target name.
      m_binder.putLocal(m_currentAction.getParamAt(++i),value);
    }
  }

  /**
   * Parameters: subservice, result-set name, an optional reset flag, then any column names whose
   * values are copied into local data for each row. If the set is missing or has no current row,
   * the subservice never runs.
   */
  public void doSubServiceLoop() throws ServiceException, DataException {

    int size = m_currentAction.getNumParams();
    if (size < 2)
    {
      String msg = "doSubServiceLoop() requires atleast the name of the subservice and the resultSet name to execute the service against";
      throw new ServiceException(msg);
    }

    String strSubService = m_currentAction.getParamAt(0);
    String resultSetName = m_currentAction.getParamAt(1);
    boolean resetResultSet = StringUtils.convertToBool(m_currentAction.getParamAt(2), false);
    Vector  varList      = new Vector();
    for (int index = 3; index < size; ++index)
    {
      String var = m_currentAction.getParamAt(index);
      varList.add(var);
    }

    ResultSet rset = m_binder.getResultSet(resultSetName);
    if (rset != null && rset.isRowPresent())
    {
      doSubServiceLoopEx(resultSetName, rset, strSubService, resetResultSet, varList);
    }
  }

  /**
   * For each row, the listed columns are copied into local data, the subservice runs, and local
   * data is then restored from a snapshot taken before the loop. Values set while handling one row
   * therefore do not carry into the next row or into later actions.
   */
  public void doSubServiceLoopEx(String resultSetName, ResultSet rset, String strSubService, boolean resetResultSet, Vector varList) throws ServiceException, DataException
  {
    // KeepResultSetsOnCommit is turned on for the rest of the service and is not turned off again
    // here.
    m_service.setConditionVar("KeepResultSetsOnCommit", true);
    DataResultSet backup = new DataResultSet();

    // With reset on, a DataResultSet copy with the same date format is taken now and stored under
    // the original name after the loop, so later actions can read the set from its first row
    // again.
    if (resetResultSet)
    {
      //If we don't copy the result set to a DataResultSet we may have problems
      //in resetting the result set.
      IdcDateFormat dateFormat = rset.getDateFormat();
      backup.copy(rset);
      rset.first();
      backup.setDateFormat(dateFormat);
      rset.setDateFormat(dateFormat);
    }

    int numVars = varList.size();
    int numItemsProcessed = 0;

    //Store orginal local value set
    Properties originalProperties = (Properties)m_binder.getLocalData().clone();

    rset.first();
    rset.first();
    while (rset.isRowPresent())
    {
      for (int i = 0; i < numVars; ++i)
      {
        String varName = (String)varList.elementAt(i);
        String varValue = ResultSetUtils.getValue(rset, varName);

        // Only non-null values are copied. A column missing from the set leaves whatever local
        // value was already there for this row.
        if (varValue != null)
          m_binder.putLocal(varName, varValue);
      }

      try
      {
        m_service.executeService(strSubService);
      }
      catch (ServiceException se)
      {
        // When DoNotThrowException is true, the error is added to the service's list, which holds
        // up to MaximumErrorsToCollectInService entries (default 100), a warning is logged, and
        // the loop goes on. Otherwise the error is rethrown, wrapped in a new ServiceException,
        // and local data is not restored.
        if(m_service.isConditionVarTrue("DoNotThrowException")) {
          CUCommonUtils.rmaAddToServiceExceptionList (m_service, se, SharedObjects.getEnvironmentInt ("MaximumErrorsToCollectInService", 100));
          Report.warning("rma", "subservice " + strSubService, se);
        } else {
          throw new ServiceException (se);
        }
      }

      ++numItemsProcessed;
      // A fresh clone is restored each time, so the snapshot itself is never handed to the binder
      // and stays intact for the next row.
      m_binder.setLocalData((Properties) originalProperties.clone());
      rset.next();
    }

    if (resetResultSet)
    {
      m_binder.addResultSet(resultSetName, backup);
    }

    // If a map is cached under rmaPerformanceMonitor, the number of rows processed is recorded in
    // it as a Long under numItemsProcessed.
    HashMap timerHash = (HashMap)m_service.getCachedObject("rmaPerformanceMonitor");
    if(timerHash != null)
      timerHash.put("numItemsProcessed", new Long(numItemsProcessed));
  }

  /**
   * Decides whether a freeze must run. The requested freeze ID is taken from auditComments. The
   * method returns without setting anything only when xIsFrozen is true and the "##"-separated
   * xFreezeID list contains that exact ID. So xFreezeID "F1##F2" with auditComments "F2" is
   * skipped, while "F3" sets dIsRecordFreezeNeeded to "1". A missing auditComments throws, and the
   * flag is only ever set here, never cleared.
   */
  public void rmaCheckAlreadyFreezed() throws ServiceException
  {
    // Get the freezeID that needs to be checked.
    String dFreezeID = m_binder.getLocal("auditComments");
    String dDocName = m_binder.getLocal("dDocName");

    // freezeID has to be there, else that is an error
    if(dFreezeID != null)
    {
      // If the isFrozen is set, then only check other fields. If this is false, then this item is not
      // freezed for sure and hence we need to set the dIsRecordFreezeNeeded to true.
      boolean xIsFrozen = StringUtils.convertToBool(m_binder.getLocal("xIsFrozen"), false);
      if(xIsFrozen)
      {
        // Get the xFreezeID which ideally contains a set of freezeIDs(separated by ##)
        String xFreezeID = m_binder.getLocal("xFreezeID");
        if(xFreezeID != null && xFreezeID.length() > 0)
        {
          // If one of these freeze IDs equals the incoming dFreezeID
          // then this item is already freezed and hence it cannot (shouldnot) be freezed again
          // for the same FreezeID.
          Vector freezeIDList = RecordsProcessingUtils.parseString(xFreezeID,"##",true);
          for(int freezeIndex=0;freezeIndex<freezeIDList.size();freezeIndex++)
          {
            String currentFreezeID = (String)freezeIDList.elementAt(freezeIndex);
            if(currentFreezeID != null && currentFreezeID.length() > 0 && dFreezeID.equals(currentFreezeID))
            {
              // Already freezed with this reason. This should not be processed further.
              Report.trace("rma.freeze", "skipping record freeze with content id "+dDocName+" as it is already frozen with provided freeze id "+dFreezeID, null);
              return;
            }
          }
        }
      }

      // If it comes here, means: (a) this item is not freezed or (b) this item is freezed with a differnt reason.
      // For both cases, the record needs to be frozen. Arrive at this decision by setting the dIsRecordFreezeNeeded
      // to 1.
      m_binder.putLocal("dIsRecordFreezeNeeded", "1");
    }
    else
    {
      throw new ServiceException("csRmaFreezeIDIsNullCannotFreeze");
    }
  }

  /**
   * Params: rsetName, '-'-separated rsFieldNames, name of the local flag set to 1
   * if one of the fields is true
   */
  public void rmaSetFlagForRSBooleanField()
  throws ServiceException, DataException
  {
      // Does nothing with fewer than three parameters, and reads only the current row. Field names
      // are separated by '-', for example "xIsFrozen-xIsHold". Any field whose value converts to
      // true sets the local to "1". The local is never set to "0" here, so any earlier value stays
      // when no field is true.
      if(m_currentAction.getNumParams() > 2)
      {
        String rsetName = m_currentAction.getParamAt(0);
        String rsFieldName = m_currentAction.getParamAt(1);
        Vector<String> rsFieldNames = StringUtils.parseArrayEx(rsFieldName,'-','^', true);
        String varName = m_currentAction.getParamAt(2);
        ResultSet rset = m_binder.getResultSet(rsetName);

        if (rset != null && rset.isRowPresent())
        {
            for(int i=0; i<rsFieldNames.size(); i++)
            {
              String currentFieldName = rsFieldNames.get(i);
              if(StringUtils.convertToBool(rset.getStringValueByName(currentFieldName), false))
              {
                m_binder.putLocal(varName, "1");
              }
            }
        }
      }
  }

  /**
   * setLocalFreezeValues(resultSetName, flagName)
   * sets the local flag named by the second parameter to on = 1, off = 0
   */
  public void setLocalFreezeValues() throws ServiceException, DataException
  {
        String strResultSet = m_currentAction.getParamAt(0);
        String frozenFlag = m_currentAction.getParamAt(1);
        // A missing set name gives "0". Otherwise any row in the set counts as frozen; the row
        // values are never examined.
        if (strResultSet == null || strResultSet.length() <= 0) {
            m_binder.putLocal(frozenFlag, "0");
            return;
        }
        // Make sure the resultSet was retrieved successfully
        ResultSet rs = m_binder.getResultSet(strResultSet);

        // If we get one good record it is frozen. (as we only get freezes not history)
        if(rs == null || rs.isEmpty())
            m_binder.putLocal(frozenFlag, "0");
        else
            m_binder.putLocal(frozenFlag, "1");
  }

  /**
   * loadAuditEnvironment(resultSetName, metaResultSetName)
   * Loads the audit table and audit meta table into the audit module
   */
  public void loadAuditEnvironment() throws DataException, ServiceException
  {
    // Both names are passed to NorraNoAudit: the audit table first, then the audit meta table.
    String strResultSet = m_currentAction.getParamAt(0);
    String strMetaResultSet = m_currentAction.getParamAt(1);

    NorraNoAudit.loadAuditTable(m_binder, strResultSet);
    NorraNoAudit.loadAuditMetaTable(m_binder, strMetaResultSet);
  }

 /**
  * saveRmaAudit(name of a multi line audit list)
  * processes the audit list and stores the resulting audit details
  * in auditDetails.
  */
  public void saveRmaAudit() throws DataException, ServiceException
  {
    // The parameter names a binder value, looked up with getActiveAllowMissing, that holds one
    // audit entry per line. The lines go to NorraNoAudit.changeSettings, and its output replaces
    // auditDetails, which rmaAuditSuccess and rmaAuditFailure read later.
    String auditDataName = m_currentAction.getParamAt(0);
    String auditData = m_binder.getActiveAllowMissing(auditDataName);

    Vector auditDataVector = StringUtils.parseArrayEx(auditData, '\n', '\n', false);

    String[] auditDataArray = StringUtils.convertListToArray(auditDataVector);

    StringBuffer auditDetails = NorraNoAudit.changeSettings(auditDataArray, m_service);
    m_binder.putLocal("auditDetails", auditDetails.toString());
  }

  /**
   * traceEventSuccess(sOID, sOName,objectType,actionClass)
   * Creates a success record using data from currentAction, and extra data from m_binder
   */
  public void rmaAuditSuccess() throws DataException, ServiceException
  {
    // Parameters 0 and 1 hold the names of the binder values that contain the object ID and name,
    // so the values are read one step removed. Optional parameters 2 to 5 set auditObjectType,
    // auditActionClass, auditAction and auditResultSet before the binder is passed to
    // NorraNoAudit.traceEventSuccess.
    int numParams = m_currentAction.getNumParams();
    if (numParams < 2)
    {
      String msg = "rmAuditSucess(): not enough parameters";
      throw new ServiceException(msg);
    }

    String strObjectID = m_currentAction.getParamAt(0);
    String strObjectName = m_currentAction.getParamAt(1);
    String objectID = m_binder.getActiveAllowMissing(strObjectID);
    String objectName = m_binder.getActiveAllowMissing(strObjectName);

    if(objectName != null && objectName.length() > 0)
    {
        // Names starting with ww, cs or ap are treated as resource keys and replaced by their
        // localized text; any other name is recorded as given.
        if(objectName.startsWith("ww") || objectName.startsWith("cs") || objectName.startsWith("ap"))
        {
           objectName = LocaleResources.getString(objectName, null);
        }
    }

    String details = m_binder.getActiveAllowMissing("auditDetails");
    String comments = m_binder.getActiveAllowMissing("auditComments");

    if(numParams > 2)
    {
      m_binder.putLocal("auditObjectType",
                        m_currentAction.getParamAt(2));
    }

    if(numParams > 3)
    {
      m_binder.putLocal("auditActionClass",
                        m_currentAction.getParamAt(3));
    }

    if(numParams > 4)
    {
      String action = m_currentAction.getParamAt(4);
      // The literal "dDispAction" in position 4 means the action is taken from the dDispAction
      // local instead of being used as written.
      if (action.equalsIgnoreCase("dDispAction"))
      {
        action = m_binder.getLocal("dDispAction");
      }
      m_binder.putLocal("auditAction", action);
    }

    if(numParams > 5)
    {
      m_binder.putLocal("auditResultSet",
                        m_currentAction.getParamAt(5));
    }

    Workspace ws = m_service.getWorkspace();
    NorraNoAudit.traceEventSuccess(ws, m_service, m_binder, objectID, objectName, details, comments);
  }

  /**
   * traceEventFailure(sOID, sOName)
   * Creates a failure record using data from currentAction, and extra data from m_binder
   */
  public void rmaAuditFailure() throws DataException, ServiceException
  {
    // checkActionParams defaults to true, and in that case two parameters are required. When it is
    // false, auditObjectID and auditObjectName hold the names of the binder values to read, and an
    // unset auditObjectID records the localized csRMAnotSpecified as both ID and name.
    boolean checkActionParams = StringUtils.convertToBool(m_binder.getLocal("checkActionParams"), true);

    String strObjectID = "";
    String strObjectName = "";
    String objectID = "";
    String objectName = "";
    if(checkActionParams)
    {
      int numParams = m_currentAction.getNumParams();
      if (numParams < 2)
      {
        String msg = "rmAuditSucess(): not enough parameters";
        throw new ServiceException(msg);
      }

      strObjectID = m_currentAction.getParamAt(0);
      strObjectName = m_currentAction.getParamAt(1);
      objectID = m_binder.getActiveAllowMissing(strObjectID);
      objectName = m_binder.getActiveAllowMissing(strObjectName);
    }
    else
    {
      strObjectID = m_binder.getActiveAllowMissing("auditObjectID");
      strObjectName = m_binder.getActiveAllowMissing("auditObjectName");
      if(strObjectID == null || strObjectID.length() == 0)
      {
        objectID = LocaleResources.getString("!csRMAnotSpecified", null);
        objectName = objectID;
      }
      else
      {
        objectID = m_binder.getActiveAllowMissing(strObjectID);
        objectName = m_binder.getActiveAllowMissing(strObjectName);
      }
    }

    String details = m_binder.getActiveAllowMissing("auditDetails");
    String comments = m_binder.getActiveAllowMissing("auditComments");

    Workspace ws = m_service.getWorkspace();
    NorraNoAudit.traceEventFailure(ws, m_service, m_binder, objectID, objectName, details, comments);
  }

  /**
   * rmaAuditResultSet(rset, details, isSuccess, objectType, actionClass, action)
   */
  public void rmaAuditResultSet(ResultSet rset,
                                String details,
                                boolean isSuccess,
                                String auditObjectType,
                                String auditActionClass,
                                String auditAction)
      throws DataException, ServiceException
  {
    // The three audit locals are written first, because the three-argument overload passes only
    // the binder, the object and the texts on to NorraNoAudit.
    m_binder.putLocal("auditObjectType", auditObjectType);
    m_binder.putLocal("auditActionClass", auditActionClass);
    m_binder.putLocal("auditAction", auditAction);
    rmaAuditResultSet(rset, details, isSuccess);
  }

  /**
   * Derives the audited object from the first column present on the current row, in this order:
   * dID (record, named by dDocName), dParentSeriesID (series), dSeriesID (category), dCategoryID
   * or dParentID (folder), dTriggerName (a trigger, whose tooltip is preferred as the name) and
   * dFreezeID (ID only). Because of the order, a row with dSeriesID but no dParentSeriesID is
   * audited by its category columns. Without a current row, both ID and name are "System".
   */
  public void rmaAuditResultSet(ResultSet rset, String details,
                                boolean isSuccess)
      throws DataException, ServiceException
  {
    String objectID = "";
    String objectName = "";

    if(rset != null && rset.isRowPresent())
    {
      // The assignment inside the condition keeps dID when it is present. When it is absent,
      // objectID is now null until a later branch sets it, and it stays null if no branch matches.
      if((objectID = ResultSetUtils.getValue(rset, "dID")) != null)
      {
        objectName = ResultSetUtils.getValue(rset, "dDocName");
      }
      else if(ResultSetUtils.getValue(rset, "dParentSeriesID") != null)
      {
        objectID = ResultSetUtils.getValue(rset, "dSeriesID");
        objectName = ResultSetUtils.getValue(rset, "dSeriesName");
      }
      else if(ResultSetUtils.getValue(rset, "dSeriesID") != null)
      {
        objectID = ResultSetUtils.getValue(rset, "dCategoryID");
        objectName = ResultSetUtils.getValue(rset, "dCategoryName");
      }
      else if(ResultSetUtils.getValue(rset, "dCategoryID") != null)
      {
        objectID = ResultSetUtils.getValue(rset, "dFolderID");
        objectName = ResultSetUtils.getValue(rset, "dFolderName");
      }
      else if(ResultSetUtils.getValue(rset, "dParentID") != null)
      {
        objectID = ResultSetUtils.getValue(rset, "dFolderID");
        objectName = ResultSetUtils.getValue(rset, "dFolderName");
      }
      else if(ResultSetUtils.getValue(rset, "dTriggerName") != null)
      {
        objectID = ResultSetUtils.getValue(rset, "dTriggerName");
        objectName = ResultSetUtils.getValue(rset, "dTriggerName");
        if(ResultSetUtils.getValue(rset, "dTriggerTooltip") != null)
        {
          objectName = ResultSetUtils.getValue(rset, "dTriggerTooltip");
        }
      }
      else if(ResultSetUtils.getValue(rset, "dFreezeID") != null)
      {
        // Freeze rows set only the ID, so objectName stays "".
        objectID = ResultSetUtils.getValue(rset, "dFreezeID");
      }
    }
    else
    {
      objectID = "System";
      objectName = "System";
    }

    String comments = m_binder.getActiveAllowMissing("auditComments");

    Workspace ws = m_service.getWorkspace();
    if(!isSuccess)
    {
      NorraNoAudit.traceEventFailure(ws, m_service, m_binder, objectID, objectName, details, comments);
    }
    else
    {
      NorraNoAudit.traceEventSuccess(ws, m_service, m_binder, objectID, objectName, details, comments);
    }
  }

  /**
   * localizeAuditResultSet(rsName)
   * Puts rsName through LocaleResources.getString(fieldName, service)
   * on action, objectType, objectName and details fields of the rset
   */
  public void localizeAuditResultSet() throws DataException, ServiceException
  {
      String strResultSet = m_currentAction.getParamAt(0);

      ResultSet tempResultSet = m_binder.getResultSet(strResultSet);
      MutableResultSet auditResultSet = null;

      // A missing or empty set leaves the binder unchanged.
      if(tempResultSet == null || tempResultSet.isEmpty())
      {
        return;
      }

      // A DataResultSet or FileResultSet is changed in place. Any other type is copied into a
      // DataResultSet, and localizeAuditResultSetEx stores that copy back under the same name.
      if(tempResultSet instanceof DataResultSet) {
        auditResultSet = (DataResultSet)tempResultSet;
      } else if(tempResultSet instanceof FileResultSet) {
        auditResultSet = (FileResultSet)tempResultSet;
      } else {
        auditResultSet = new DataResultSet();
        auditResultSet.copy(tempResultSet);
      }

      localizeAuditResultSetEx(strResultSet, auditResultSet);
  }

  /**
   * Localizes the action, object type, object name and details columns of the given result set.
   * The raw action is kept in dActionUnformatted and dActiveLinkUrlText, the raw object type in
   * dObjectTypeUnformatted, and dIsSuccess is localized to yes/no when it is not a boolean field.
   *
   * @param strResultSet
   * @param auditResultSet
   * @throws DataException
   * @throws ServiceException
   */
  protected void localizeAuditResultSetEx(String strResultSet, MutableResultSet auditResultSet) throws DataException, ServiceException
  {
    // Adds four helper columns of type 6 so that raw values survive localization.
    // dActionUnformatted and dActiveLinkUrlText receive the raw action, and dObjectTypeUnformatted
    // receives the raw object type. dActiveLinkUrl is added but not filled here.
    Vector<FieldInfo> info = new Vector<FieldInfo>();
    FieldInfo temp1 = new FieldInfo();
    temp1.m_name = "dActiveLinkUrlText";
    temp1.m_type = 6;

    FieldInfo temp2 = new FieldInfo();
    temp2.m_name = "dActiveLinkUrl";
    temp2.m_type = 6;

    FieldInfo temp3 = new FieldInfo();
    temp3.m_name = "dActionUnformatted";
    temp3.m_type = 6;

    FieldInfo temp4 = new FieldInfo();
    temp4.m_name = "dObjectTypeUnformatted";
    temp4.m_type = 6;

    info.addElement(temp1);
    info.addElement(temp2);
    info.addElement(temp3);
    info.addElement(temp4);

    // The merge must come before the index lookups below, so that the new columns have positions
    // to look up.
    auditResultSet.mergeFieldsWithFlags(info, 0);

    FieldInfo fi = new FieldInfo();
    auditResultSet.getFieldInfo("dActiveLinkUrlText", fi);
    int activeLinkUrlTextIndex = fi.m_index;

    auditResultSet.getFieldInfo("dActionUnformatted", fi);
    int actionUnformattedIndex = fi.m_index;

    auditResultSet.getFieldInfo("dObjectTypeUnformatted", fi);
    int objectTypeUnformattedIndex = fi.m_index;

    // The order of slots is relied on below: slot 0 is dAction and slot 1 is dObjectType, and only
    // these two have their raw values saved before localizing.
    int[] fieldIndices = new int[4];
    FieldInfo tempFieldInfo = new FieldInfo();
    auditResultSet.getFieldInfo("dAction", tempFieldInfo);
    fieldIndices[0] = tempFieldInfo.m_index;
    auditResultSet.getFieldInfo("dObjectType", tempFieldInfo);
    fieldIndices[1] = tempFieldInfo.m_index;
    auditResultSet.getFieldInfo("dObjectName", tempFieldInfo);
    fieldIndices[2] = tempFieldInfo.m_index;
    auditResultSet.getFieldInfo("dDetails", tempFieldInfo);
    fieldIndices[3] = tempFieldInfo.m_index;
    auditResultSet.getFieldInfo("dIsSuccess", tempFieldInfo);
    int successIndex = tempFieldInfo.m_index;
    // dIsSuccess is rewritten as a localized yes or no only when its field type is not 1. With
    // type 1 the column is left as it is.
    boolean successFieldBoolean = (tempFieldInfo.m_type == 1);

    int arg1Index;
    String tempRaw = null;
    String tempLocalized = null;
    String arg1 = null;

    auditResultSet.first();
    while(auditResultSet.isRowPresent())
    {
      for(int i = 0; i < 4; i++)
      {
        tempRaw = auditResultSet.getStringValue(fieldIndices[i]);
        tempLocalized = tempRaw;
        // Empty values are written back as they are, without a resource lookup.
        if(tempRaw.length() > 0)
        {
          if(i == 0)
          {
            auditResultSet.setCurrentValue(actionUnformattedIndex, tempRaw);
            auditResultSet.setCurrentValue(activeLinkUrlTextIndex, tempRaw);
          }
          else if(i == 1)
          {
            auditResultSet.setCurrentValue(objectTypeUnformattedIndex, tempRaw);
          }
          // A '^' splits the value into a key and one argument, so "csKey^value" is localized from
          // csKey with value as its argument. A '^' at position 0, or as the last character, does
          // not split, and the whole string is used as the key.
          arg1Index = tempRaw.indexOf("^");
          if(arg1Index > 0 && arg1Index < tempRaw.length()-1)
          {
            arg1 = tempRaw.substring(arg1Index + 1);
            tempRaw = tempRaw.substring(0, arg1Index);
            tempLocalized = LocaleResources.getString(tempRaw, m_service, arg1);
          }
          else
          {
            tempLocalized = LocaleResources.getString(tempRaw, m_service);
          }
        }
        // The localized text overwrites the raw column on the current row; the raw form survives
        // only in the helper columns filled above.
        auditResultSet.setCurrentValue(fieldIndices[i], tempLocalized);
      }

      if(!successFieldBoolean)
      {
        tempRaw = auditResultSet.getStringValue(successIndex);

        if(StringUtils.convertToBool(tempRaw, false))
        {
          tempLocalized = LocaleResources.getString("wwYes", m_service);
        }
        else
        {
          tempLocalized = LocaleResources.getString("wwNo", m_service);
        }

        auditResultSet.setCurrentValue(successIndex, tempLocalized);
      }

      auditResultSet.next();
    }

    // The set is rewound so that the next reader starts at the first row.
    auditResultSet.first();
    m_binder.addResultSet(strResultSet, auditResultSet);
  }

  /**
   * sortLocalizedAuditResultSet(rsName)
   * Using SortField and SortOrder, sort the resultSet
   * Assumes that binder uses DataResultSet
   */
  public void sortLocalizedAuditResultSet() throws DataException, ServiceException
  {
    // The cast assumes the named set is a DataResultSet.
    String  strResultSet    = m_currentAction.getParamAt(0);
    DataResultSet auditResultSet = (DataResultSet)m_binder.getResultSet(strResultSet);

    sortLocalizedAuditResultSetEx(strResultSet, auditResultSet);
  }

  /**
   * Sorts only when SortField is non-empty and appears in the fixed field list (checked by
   * substring search); otherwise the set keeps its order and is not added again. SortOrder
   * defaults to Asc, and any other value sorts in descending order.
   */
  protected void sortLocalizedAuditResultSetEx(String strResultSet, DataResultSet auditResultSet) throws DataException, ServiceException
  {
    String auditSortFields = "dObjectType, dAction, dUser, dObjectID, dObjectName, dDetails, dComments, dSource";
    String sortField = m_binder.getAllowMissing("SortField");
    if(sortField == null)
    {
      sortField = "";
    }
    if(sortField.length() > 0 && auditSortFields.indexOf(sortField) >= 0)
    {
      String sortOrder = m_binder.getAllowMissing("SortOrder");
      if(sortOrder == null || sortOrder.length() == 0)
      {
        sortOrder = "Asc";
      }
      // Fails when the set does not have the column, even though the name passed the list check
      // above.
      int sortFieldIndex = ResultSetUtils.getIndexMustExist(auditResultSet, sortField);

      // The data is sorted as strings.
      ResultSetTreeSort treeSort = new ResultSetTreeSort(auditResultSet, sortFieldIndex, true);
      treeSort.m_fieldSortType = 6;
      treeSort.m_isAscending =  sortOrder.equalsIgnoreCase("Asc");
      treeSort.sort();
      m_binder.addResultSet(strResultSet, auditResultSet);
    }
  }

  /**
   * Iterates over all of the parameters (table names) and marks the fields
   * of type "date" in those tables as date fields in the binder.
   */
  public void loadDateFields() throws DataException {
    // Each parameter names a shared table. A missing table reaches loadDataFieldsEx as null and is
    // skipped there.
    Vector params = m_currentAction.getParams();

    for(int i=0; i<params.size(); ++i) {
      String     rsetName = m_currentAction.getParamAt(i);
      DataResultSet  fields   = SharedObjects.getTable(rsetName);
      loadDataFieldsEx(fields,m_binder);
    }
  }

  /**
   * Every row whose dType is "date" (in any case) records its dName as "date" in
   * binder.m_blFieldTypes, the map that convertDateValuesToUTCFormat and
   * parseUTCFormatToLocalDateFormatEx read in field mode. Entries of other types are not removed
   * from the map.
   */
  public static void loadDataFieldsEx(DataResultSet fields,DataBinder binder) throws DataException {
    if(fields == null) {
      return;
    }
    fields.first();
    while(fields.isRowPresent()) {
      String   type = ResultSetUtils.getValue(fields,"dType");
      if(type.equalsIgnoreCase("date")) {
        String json = ResultSetUtils.getValue(fields,"dName");
        binder.m_blFieldTypes.put(json,"date");
      }
      fields.next();
    }
  }

  /**
   * Fixes up dataSource by appending database service name to the dataSource parameter.
   *
   * @throws DataException
   */
  public void appendDatabaseNameToDataSource() throws DataException {
    // The dataSource local is rewritten with the value returned by RecordsProcessingUtils for this
    // handler's workspace.
    String dataSource = m_binder.getLocal("dataSource");
    String newDataSource = RecordsProcessingUtils.appendDatabseNameToDataSource(m_workspace, dataSource);
    m_binder.putLocal("dataSource", newDataSource);
  }

  /**
   * Fixes up date values in the specified fields
   */
  public void fixUpDatabaseFieldsDateFormats() throws DataException, ServiceException {
    // Each parameter names a local. Non-empty values are first evaluated as script, then parsed as
    // a date in the service's context and written back in ODBC form. A script error stops the
    // action with csDataSourceScriptError, and empty locals are skipped.
    Vector params = m_currentAction.getParams();
    for(int i=0; i<params.size(); ++i) {
      String fieldName = (String)params.elementAt(i);
      String value = m_binder.getLocal(fieldName);

      if (value == null || value.length() <= 0) {
        continue;
      }

      // First lets see if we need to Run script on the parameter if it is present
      PageMerger pageMerger = m_service.getPageMerger();
      try {
        value = pageMerger.evaluateScript(value);
      } catch (Exception e) {
        String msg = LocaleUtils.encodeMessage("csDataSourceScriptError", null, value);
        throw new ServiceException(msg, e);
      }

      Date dt = ScriptUtils.getDateVal(value, m_service);
      String newValue = LocaleUtils.formatODBC(dt);

      m_binder.putLocal(fieldName, newValue);
    }
  }

  /**
   * Iterate over the parameters(query names) and fixup the date format, it ensures
   *      that date values compared against date fields are in the database format.
   **/
  public void fixUpDatabaseQueryDateFormats() throws ServiceException, DataException {
    Vector params = m_currentAction.getParams();
    for(int i=0; i<params.size(); ++i) {
      String queryName = (String)params.elementAt(i);
      // Empty query names are skipped; each remaining name is rewritten in place through the
      // static overload.
      if (queryName != null && queryName.length() > 0) {
        fixUpDatabaseQueryDateFormats(m_binder, queryName);
      }
    }
  }

  //For a given query ensure that fixup the date format, it ensures
  //that date format are in the correct format for the database.
  public static String fixUpDatabaseQueryDateFormats(DataBinder binder, String queryName) throws ServiceException, DataException {
    // Rewrites date literals in a query held in a local. For every field the binder types as
    // "date", each occurrence followed by a comparison operator has its value parsed in the user's
    // date format and reformatted with LocaleResources.m_dbFormat. For example, "dInDate >= d AND
    // x=1" becomes "dInDate >= " plus d in database format plus " AND x=1". Occurrences followed
    // by IN, BETWEEN, LIKE, EXISTS or a second comparison are left unchanged.
    String query = binder.getLocal(queryName);

    if (query == null || query.length() == 0) {
      return query;
    }

    IdcDateFormat            fmt  = LocaleResources.m_dbFormat;
    ExecutionContextAdaptor  cxt  = new ExecutionContextAdaptor();
    // The binder's date format is put in a fresh context under UserDateFormat, where
    // parseDateDataEntry can find it when reading unquoted values.
    cxt.setCachedObject("UserDateFormat",binder.m_blDateFormat);

    Map        types = binder.getFieldTypes();
    Iterator   it    = types.keySet().iterator();

    while(it.hasNext()) {
      String key   = (String)it.next();
      String type  = (String)types.get(key);

      if(type.equalsIgnoreCase("date")) {
        int i  = query.indexOf(key);

        while(i>=0) {
          int index = i;
          i += key.length();
          String pre = query.substring(0,index);

          String tmp = query.substring(index+key.length()).trim();
          // The loop has an empty body and only moves index past any leading '<', '>' and '=', so
          // ">= x" stops at 2 and gives op ">=".
          for(index=0; index<tmp.length() && (tmp.charAt(index)=='>' || tmp.charAt(index)=='<' || tmp.charAt(index)=='='); ++index){
          }

          // No operator, or nothing after it, means this occurrence is not a comparison; the
          // search goes on after the field name.
          if(index <= 0 || index == tmp.length() ) {
            i=query.indexOf(key,i); continue;
          }

          String op = tmp.substring(0,index);
          tmp = tmp.substring(index).trim();

          // This value should be one of the following: {ts, date, dateTs, or string
          boolean hasQuote = false;
          // An unquoted value is scanned one character at a time until a ')', or an AND or OR
          // preceded by a space, ends it. IN, BETWEEN, EXISTS, LIKE, or another comparison
          // character, mark the occurrence as not a plain date comparison, and it is skipped.
          if( !tmp.startsWith("'") ) {
            // Scan the value until we hit a right paren, AND, OR or something that is not a date comparison
            index = 0;

            boolean isEnd     = false;
            boolean isDateField = true;
            while(index < tmp.length()) {
              isEnd = false;
              isDateField = true;
              switch( tmp.charAt(index) ) {
                case ')':
                  isEnd = true;
                  break;
                case '=':
                case '>':
                // This case falls through into the 'I' case; once isDateField is false, the &&
                // there keeps it false whatever the IN test gives.
                case '<': isDateField = false; // Fallthrough
                case 'I': case 'i':
                  isDateField = isDateField && !(index>0 
                      && index<tmp.length()-1
                      && Validation.isSpace(tmp.charAt(index-1))
                      && ( tmp.charAt(index+1)=='N' || tmp.charAt(index+1)=='n' ));
                  break;
                case 'A': case 'a':
                  isEnd = (index>0
                      && index<tmp.length()-2
                      && Validation.isSpace(tmp.charAt(index-1))
                      && ( tmp.charAt(index+1)=='N' || tmp.charAt(index+1)=='n' )
                      && ( tmp.charAt(index+2)=='D' || tmp.charAt(index+2)=='d' )
                      );
                  break;
                case 'B': case 'b':
                  isDateField = !(index>0
                      && index<tmp.length()-4
                      && Validation.isSpace(tmp.charAt(index-1))
                      && ( tmp.charAt(index+1)=='E' || tmp.charAt(index+1)=='e' )
                      && ( tmp.charAt(index+2)=='T' || tmp.charAt(index+2)=='t' )
                      && ( tmp.charAt(index+3)=='W' || tmp.charAt(index+3)=='w' )
                      && ( tmp.charAt(index+4)=='E' || tmp.charAt(index+4)=='e' )
                      && ( tmp.charAt(index+5)=='E' || tmp.charAt(index+5)=='e' )
                      && ( tmp.charAt(index+6)=='N' || tmp.charAt(index+6)=='n' )
                      );
                  break;
                case 'e': case 'E':
                  isDateField = !(index>0 
                      && index<tmp.length()-4
                      && Validation.isSpace(tmp.charAt(index-1))
                      && ( tmp.charAt(index+1)=='X' || tmp.charAt(index+1)=='x' )
                      && ( tmp.charAt(index+2)=='I' || tmp.charAt(index+2)=='i' )
                      && ( tmp.charAt(index+3)=='S' || tmp.charAt(index+3)=='s' )
                      && ( tmp.charAt(index+4)=='T' || tmp.charAt(index+4)=='t' )
                      );
                  break;
                case 'L': case 'l':
                  isDateField = !(index>0 
                      && index<tmp.length()-3
                      && Validation.isSpace(tmp.charAt(index-1))
                      && ( tmp.charAt(index+1)=='I' || tmp.charAt(index+1)=='i' )
                      && ( tmp.charAt(index+2)=='K' || tmp.charAt(index+2)=='k' )
                      && ( tmp.charAt(index+3)=='E' || tmp.charAt(index+3)=='e' )
                      );
                  break;
                case 'O': case 'o':
                  isEnd = (index>0 
                      && index<tmp.length()-1
                      && Validation.isSpace(tmp.charAt(index-1))
                      && ( tmp.charAt(index+1)=='R' || tmp.charAt(index+1)=='r' )
                      );
                  break;
              }

              // Stop when this is not a date comparison or when we hit a right paren or "and" or "or" at the
              // end
              if( !isDateField || isEnd ) {
                break;
              }
              ++index;
            }
            if( !isDateField ) {
              i=query.indexOf(key,i); continue;
            }
          } else {
            // Find the end of the string and extract value
            tmp = tmp.substring(1);
            // A quoted value runs from after the opening quote to the next quote; when there is no
            // closing quote, the occurrence is skipped.
            if( (index=tmp.indexOf("'")) < 0 ) {
              i=query.indexOf(key,i); continue;
            }
            hasQuote = true;
          }
          String value = tmp.substring(0,index);
          String post  = "";

          // Steps past the closing quote so it is not copied into post; the quotes themselves are
          // not written back, only the formatted value is.
          if(hasQuote) {
            ++index;
          }

          if(index < tmp.length() ) {
            post = tmp.substring(index);
          }
          value = value.trim();

          // Values already written as a {ts '...'} escape are kept as they are; anything else is
          // parsed and reformatted.
          if( !value.startsWith("{ts '") || !value.endsWith("'}")) {
            Date   d = LocaleResources.parseDateDataEntry(value,cxt,"fixUpAndValidateQuery");
            value    = fmt.format(d);
          }
          // The rebuilt text has single spaces around the operator and after the value. i is then
          // set past this replacement, so the next search starts in post and never rescans the
          // value just written.
          query = pre + key + " " + op + " " + value + " ";
          i     = query.length();
          query += post;
          i     = query.indexOf(key,i);
        }
      }
    }
    // The rewritten query is stored back under the same local name and also returned. An empty or
    // missing query is returned unchanged and nothing is written.
    binder.putLocal(queryName, query);
    return query;
  }

  /**
   * Set by getPostFilteredRmaSearchResults when results must be filtered by the user's access
   * after the query has run; it turns on the batched retrieval and the limits in
   * setRangeForCaching.
   */
  boolean m_filterSearchResults = false;
  /**
   * Taken from ReturnAllSearchResults. When it is set, setRangeForCaching raises m_rowCount to
   * MaxResults, so the batch loop keeps going until that many filtered rows have been collected.
   */
  boolean m_returnAllSearchResults = false;
  /**
   * Position, counted from 1, in the unfiltered results where the next batch starts; each batch
   * moves it forward by its raw row count.
   */
  int m_startRow = 0;
  /**
   * Page size, taken from ResultCount (default 20) and checked to be at least 1.
   */
  int m_rowCount = 0;
  /**
   * MaxQueryRows from the request, or -1 when it is not given; it is written back to the binder at
   * the end only when it is positive.
   */
  int m_maxQueryRows = -1;
  /**
   * Incremented once for each filtered batch that is merged.
   */
  int m_searchCount = 1;
  /**
   * Fetched from the service in getPostFilteredRmaSearchResults and used only when filtering is
   * on.
   */
  protected RmaAccessSecurityHandler m_rmaSecurityHandler = null;
  /**
   * Parsed from SearchNavOffsetList. Entry n-1 is the unfiltered start row of page n, so a later
   * page can resume there instead of filtering the earlier rows again.
   */
  Vector m_navOffsetList = null;

  /**
   * Runs the data source query repeatedly, filtering each batch of results by the
   * user's access, until enough rows are collected or no more rows are available.
   */
  public void retrievePostFilteredRmaScreeningResult() throws ServiceException, DataException
  {
    // The output set is named by the resultName local. StartRow, ResultCount and MaxQueryRows are
    // read from locals, and the first two must be at least 1.
    String resultSetName = m_binder.getLocal("resultName");
    m_startRow = DataBinderUtils.getLocalInteger(m_binder, "StartRow", 1);
    m_rowCount = DataBinderUtils.getLocalInteger(m_binder, "ResultCount", 20);
    m_maxQueryRows = DataBinderUtils.getLocalInteger(m_binder, "MaxQueryRows", -1);
    if(m_startRow < 1)
    {
      String msg = LocaleUtils.encodeMessage("csSearchItemNotPositive", null, "StartRow");
      throw new ServiceException(msg);
    }
    if(m_rowCount < 1)
    {
      String msg = LocaleUtils.encodeMessage("csSearchItemNotPositive", null, "ResultCount");
      throw new ServiceException(msg);
    }
    try
    {
      boolean continueSearch = true;
      boolean copyFieldInfo = true;
      MutableResultSet results = RecordsProcessingUtils.createMutableResultSet(null);
      int pageNum = NumberUtils.parseInteger(m_binder.getAllowMissing("PageNumber"), 1);
      int size = 0;
      if(m_navOffsetList != null)
      {
        size = m_navOffsetList.size();
      }
      // Start from the remembered offset of the requested page
      if(size > 0 && pageNum > 0 && size >= pageNum)
      {
        // Example: with an offset list "1,240,611" and PageNumber 3, retrieval starts at raw row
        // 611.
        m_startRow = NumberUtils.parseInteger((String)m_navOffsetList.elementAt(pageNum - 1), 1);
      }
      // Earlier pages are counted as full, so the filtered total starts from their rows: page 3 at
      // 20 rows per page starts at 40.
      int finalEndCount = (pageNum - 1) * m_rowCount;
      while(continueSearch)
      {
        // Each pass writes StartRow and MaxQueryRows for the batch. The copy in
        // createResultSetFromDataSourceEx then skips m_startRow - 1 rows and keeps at most
        // MaxQueryRows rows.
        setRangeForCaching(m_binder);
        HashMap<String, String> resultValuesMap = new HashMap<String, String>();
        // Query on, navigation off: this call only runs the query and copies one batch, and
        // resultValuesMap receives TotalRows when a count query runs.
        createResultSetFromDataSourceEx(true, false, false, null, resultValuesMap);
        DataResultSet drset = (DataResultSet)m_binder.getResultSet(resultSetName);
        if(drset != null)
        {
          drset.setDateFormat(LocaleResources.m_iso8601Format);
          Vector info = new Vector();
          FieldInfo temp = new FieldInfo();
          temp.m_name = "rowCount";
          info.addElement(temp);
          drset.mergeFieldsWithFlags(info, 0);
          drset.getFieldInfo("rowCount", temp);
          int orgRawEndCount = 0;
          int rowCount = 0;
          // Number each row with its position in the unfiltered results
          drset.first();
          while(drset.isRowPresent())
          {
            // The rowCount column holds each row's raw position: a batch starting at 201 numbers
            // its rows 201, 202 and so on. The values survive filtering, which lets setNavOffSet
            // find where each page starts in the raw results.
            drset.setCurrentValue(temp.m_index, "" + (m_startRow + rowCount));
            rowCount++;
            drset.next();
          }
          orgRawEndCount = drset.getNumRows();
          if(m_filterSearchResults)
          {
            // Filtering removes the rows the user may not access, so endCount can be lower than
            // orgRawEndCount.
            m_rmaSecurityHandler.rmaGetAccessPrivilegesOnChildEntriesEx(drset, false, true, false);
          }
          int endCount = drset.getNumRows();
          finalEndCount += endCount;
          int totalRows = NumberUtils.parseInteger(resultValuesMap.get("TotalRows"), -1);
          boolean hasMoreRows = DataBinderUtils.getBoolean(m_binder, "HasMoreRows", false);
          // The loop stops when this batch reaches past the known total, when the total is unknown
          // and HasMoreRows is off, or when this batch alone filled a page. Otherwise a non-empty
          // batch moves m_startRow forward by its raw size and clears HasMoreRows, so that the
          // next query reports it again. Example: total 500, start 201 and 200 raw rows give 401,
          // which is not past 500, so the next batch starts at 401.
          if(totalRows != -1 && m_startRow + orgRawEndCount > totalRows
              || totalRows == -1 && !hasMoreRows
              || m_filterSearchResults && endCount >= m_rowCount)
          {
            continueSearch = false;
          }
          else if(orgRawEndCount != 0 && (m_startRow + orgRawEndCount <= totalRows || hasMoreRows))
          {
            m_binder.putLocal("HasMoreRows", "0");
            m_startRow += orgRawEndCount;
          }
          else
          {
            continueSearch = false;
          }
          if(m_filterSearchResults)
          {
            if(copyFieldInfo)
            {
              results.mergeFields(drset);
              copyFieldInfo = false;
            }
            // Each filtered batch is appended to the accumulated results, and the first batch also
            // supplies the column layout.
            results.merge(null, drset, false);
            results.setDateFormat(drset.getDateFormat());
            m_searchCount++;
          }
          else
          {
            m_binder.addResultSet(resultSetName, drset);
          }
        }
        else
        {
          continueSearch = false;
        }
      }
      if(m_filterSearchResults)
      {
        // TotalRows becomes the filtered count, including the earlier pages counted as full, and
        // not the raw total.
        m_binder.putLocal("TotalRows", Integer.toString(finalEndCount));
        m_binder.addResultSet(resultSetName, results);
      }
    }
    catch(Exception e)
    {
      m_service.createServiceException(e, null);
    }
    if(m_maxQueryRows > 0)
    {
      m_binder.putLocal("MaxQueryRows", "" + m_maxQueryRows);
    }
    int totalRows = DataBinderUtils.getInteger(m_binder, "TotalRows", -1);
    HashMap<String, String> resultValuesMap = new HashMap<String, String>();
    resultValuesMap.put("TotalRows", "" + totalRows);
    DataResultSet displayResults = (DataResultSet)m_binder.getResultSet(resultSetName);
    // Page offsets are worked out from the merged rows' rowCount values before the final pass.
    setNavOffSet(displayResults);
    // hasSkippedRows tells the final pass that skipping has already been done, so paging starts at
    // the first row of displayResults.
    m_binder.putLocal("hasSkippedRows", "true");
    // Second pass without a query: navigation on, over displayResults, with the filtered
    // TotalRows, to build the page locals and the navigation sets.
    createResultSetFromDataSourceEx(false, true, true, displayResults, resultValuesMap);
  }

  /**
   * Stores the starting row (in the unfiltered results) of each page in SearchNavOffsetList.
   */
  public void setNavOffSet(DataResultSet results) throws ServiceException, DataException
  {
    if(results == null || results.isEmpty())
    {
      return;
    }
    // Looks up the rowCount column written by retrievePostFilteredRmaScreeningResult.
    FieldInfo[] infoList = ResultSetUtils.createInfoList(results, new String[] {"rowCount"}, true);
    int totalRows = DataBinderUtils.getInteger(m_binder, "TotalRows", -1);
    String resultCountStr = m_binder.getLocal("ResultCount");
    int resultCount = NumberUtils.parseInteger(resultCountStr, 20);
    if(resultCount < 1)
    {
      resultCount = 20;
    }
    // Division rounded up: 45 rows at 20 per page give 3 pages.
    int numPages = totalRows / resultCount;
    if(totalRows % resultCount != 0)
    {
      numPages++;
    }
    int numRows = results.getNumRows();
    Vector<String> navOffSetList = new Vector<String>();
    // A new list starts with "1" for page 1 when there are at least two rows. An existing list
    // instead contributes its first pageNum entries below.
    if(numRows > 1 && m_navOffsetList == null)
    {
      navOffSetList.add("1");
    }
    int pageNum = NumberUtils.parseInteger(m_binder.getAllowMissing("PageNumber"), 1);
    // Offsets are recorded only when rowCount's position is greater than zero; otherwise
    // SearchNavOffsetList is left as it was.
    if(infoList[0].m_index > 0)
    {
      if(m_navOffsetList != null)
      {
        for(int j = 0; j < pageNum; j++)
        {
          navOffSetList.add((String)m_navOffsetList.elementAt(j));
        }
      }
      else
      {
        pageNum = 1;
      }
      // For each page after the first, the row at i * resultCount is read and its raw position
      // recorded. With 20 per page, the rows at 20 and 40 give the raw starts of pages 2 and 3.
      // When a page would start beyond the fetched rows, the last row's position is recorded and
      // the loop stops.
      for(int i = 1; i < numPages; i++)
      {
        boolean isExit = false;
        int index = i * resultCount;
        if(index >= numRows)
        {
          index = numRows - 1;
          isExit = true;
        }
        Vector values = results.getRowValues(index);
        if(values != null)
        {
          String rowCountStr = (String)values.elementAt(infoList[0].m_index);
          int rowCount = NumberUtils.parseInteger(rowCountStr, -1);
          if(rowCount > 0)
          {
            navOffSetList.addElement("" + rowCount);
          }
        }
        if(isExit)
        {
          break;
        }
      }
      if(navOffSetList != null)
      {
        // Stored as a comma-separated string, which getPostFilteredRmaSearchResults parses back
        // into m_navOffsetList on the next request.
        m_binder.putLocal("SearchNavOffsetList", StringUtils.createString(navOffSetList, ',', '^'));
      }
    }
  }

  /**
   * Acts only while filtering. The batch size is MaxResults from the environment (default 200),
   * and MaxQueryRows is raised to it when the current limit is lower; for example, MaxQueryRows -1
   * becomes 200.
   */
  public void setRangeForCaching(DataBinder binder)
  {
    if(m_filterSearchResults)
    {
      int maxResults = NumberUtils.parseInteger(binder.getEnvironmentValue("MaxResults"), 200);
      if(m_returnAllSearchResults)
      {
        m_rowCount = maxResults;
      }
      int start = m_startRow;
      int count = maxResults;
      if(m_returnAllSearchResults)
      {
        count = m_rowCount;
      }
      binder.putLocal("StartRow", "" + start);
      if(m_maxQueryRows < count && count > 0)
      {
        binder.putLocal("MaxQueryRows", "" + count);
      }
    }
  }

  /**
   * Filtering runs when isPostFilterSearchResults is set or when
   * NorraNoHandler.shouldPostFilterRecordsSearchResults says so for this user; that path checks
   * access through RmaAccessSecurityHandler. Otherwise a single unfiltered
   * createResultSetFromDataSource runs.
   */
  public void getPostFilteredRmaSearchResults() throws ServiceException, DataException
  {
    boolean isForcePostFilter = StringUtils.convertToBool(m_binder.getLocal("isPostFilterSearchResults"), false);
    if(isForcePostFilter || NorraNoHandler.shouldPostFilterRecordsSearchResults(m_service.getUserData()))
    {
      m_returnAllSearchResults = StringUtils.convertToBool(m_binder.getLocal("ReturnAllSearchResults"), false);
      m_filterSearchResults = true;
      String offsetList = m_binder.getLocal("SearchNavOffsetList");
      if(offsetList != null && offsetList.length() > 0)
      {
        m_navOffsetList = StringUtils.parseArrayEx(offsetList, ',', '^', true);
      }
      // The handler is obtained by its class name from the service and cast, so it must be
      // registered there.
      m_rmaSecurityHandler = (RmaAccessSecurityHandler)m_service.getHandler("norrano.RmaAccessSecurityHandler");
    }
    if(m_filterSearchResults)
    {
      retrievePostFilteredRmaScreeningResult();
    }
    else
    {
      createResultSetFromDataSource();
    }
  }

  public void createResultSetFromDataSource() throws ServiceException, DataException
  {
    // Runs the query and builds navigation, with no separate result set and no map for totals.
    createResultSetFromDataSourceEx(true, true, false, null, null);
  }

  /**
   * Runs the data source named in "dataSource" (with the optional "whereClause") or uses the given
   * result set, and stores the rows in the result set named in "resultName", with optional page navigation.
   */
  public void createResultSetFromDataSourceEx(boolean isDoQuery, boolean isDoNavigation, boolean hasSeparateResultSet,
      ResultSet myRSet, HashMap<String, String> resultValuesMap) throws ServiceException, DataException
  {
    // Flags choose the source of rows: isDoQuery runs the data source SQL, while
    // hasSeparateResultSet with myRSet uses given rows. With isDoNavigation and the IsNavigation
    // local both on, setMultiPageValues builds the page, otherwise rows are copied with a skip and
    // a limit. Output always goes to the set named by resultName.
    String dataSource = m_binder.getLocal("dataSource");
    String whereClause = m_binder.getLocal("whereClause");
    String resultSetName = m_binder.getLocal("resultName");
    boolean hasSkippedRows = DataBinderUtils.getBoolean(m_binder, "hasSkippedRows", false);
    boolean skipAndCopyRows = DataBinderUtils.getBoolean(m_binder, "skipAndCopyRows", false);
    if(resultSetName != null && resultSetName.length() > 0)
    {
      boolean isSkipResultSet = false;
      // A cached "<resultName>:SkipResultSet" value that converts to true skips the whole action.
      String isSkipResultSetStr = (String)m_service.getCachedObject(resultSetName + ":SkipResultSet");
      isSkipResultSet = StringUtils.convertToBool(isSkipResultSetStr, false);
      if(isSkipResultSet)
      {
        return;
      }
    }
    int totalRows = -1;
    boolean usePageNavigation = SharedObjects.getEnvValueAsBoolean("RmaUsePageNavigation", false);
    if(usePageNavigation)
    {
      m_binder.putLocal("usePageNavigation", "1");
    }
    else
    {
      m_binder.putLocal("usePageNavigation", "");
    }
    boolean returnAllSearchResults = StringUtils.convertToBool(m_binder.getLocal("ReturnAllSearchResults"), false);
    boolean isNavigation = StringUtils.convertToBool(m_binder.getLocal("IsNavigation"), false);
    // A total count is needed when RmaUsePageNavigation is on and IsNavigation or
    // ReturnAllSearchResults is set, or when the getTotalCount condition is true on its own.
    boolean isGetCount = usePageNavigation && isNavigation || usePageNavigation && returnAllSearchResults
        || m_service.isConditionVarTrue("getTotalCount");
    ResultSet rset = null;
    if(isDoQuery)
    {
      // The first entry returned by lookupSQL is used as the SQL text.
      String[][] sqlInfo = DataUtils.lookupSQL(dataSource);
      String sql = sqlInfo[0][0];
      PageMerger pageMerger = m_service.getPageMerger();
      String countSql = sql;
      try
      {
        sql = pageMerger.evaluateScript(sql);
        if(isGetCount)
        {
          m_binder.putLocal("getTotalRows", "1");
          // The same template is evaluated a second time while getTotalRows is "1", so script
          // inside it can produce a counting form of the SQL; the local is removed right
          // afterwards.
          countSql = pageMerger.evaluateScript(countSql);
          m_binder.removeLocal("getTotalRows");
        }
      }
      catch(Exception e)
      {
        String msg = LocaleUtils.encodeMessage("csDataSourceScriptError", null, dataSource);
        throw new ServiceException(msg, e);
      }
      try
      {
        if(whereClause != null && whereClause.length() > 0)
        {
          whereClause = pageMerger.evaluateScript(whereClause);
        }
      }
      catch(Exception e)
      {
        Exception e1 = e;
        if(e1 instanceof IllegalArgumentException)
        {
          e1 = new ServiceException(e1.getMessage());
        }
        String msg = LocaleUtils.encodeMessage("csWhereClauseScriptError", null, whereClause, dataSource);
        m_service.createServiceException(e1, msg);
      }
      if(whereClause != null && whereClause.length() > 0)
      {
        // Insert the where clause right after the "where" keyword, or append it
        int index = sql.toLowerCase().indexOf("where");
        // Example: "select * from t where a=1" with the clause "b=2" becomes "select * from t
        // where b=2 AND a=1". The search ignores case and uses the first "where". With no "where",
        // the clause is appended after a space and must then supply its own keyword.
        if(index > 0)
        {
          index += 6;
          String firstSql = sql.substring(0, index);
          String secondSql = sql.substring(index);
          sql = firstSql + whereClause + " AND " + secondSql;
        }
        else
        {
          sql = sql + " " + whereClause;
        }
        if(isGetCount)
        {
          index = countSql.toLowerCase().indexOf("where");
          if(index > 0)
          {
            index += 6;
            String firstSql = countSql.substring(0, index);
            String secondSql = countSql.substring(index);
            countSql = firstSql + whereClause + " AND " + secondSql;
          }
          else
          {
            countSql = countSql + " " + whereClause;
          }
        }
      }
      if(isGetCount)
      {
        // The count query's first column is read as the total, and text that does not parse gives
        // 0.
        ResultSet countSet = m_workspace.createResultSetSQL(countSql);
        String countStr = countSet.getStringValue(0);
        totalRows = NumberUtils.parseInteger(countStr, 0);
        if(resultValuesMap != null)
        {
          resultValuesMap.put("TotalRows", "" + totalRows);
        }
        if(m_service.isConditionVarTrue("getTotalCount"))
        {
          m_binder.putLocal("TotalRows", "" + totalRows);
        }
      }
      // skipAndCopyRows uses a plain result set; every other case uses a persistent forward-only
      // set from WorkspaceUtils.
      if(skipAndCopyRows)
      {
        rset = m_workspace.createResultSetSQL(sql);
      }
      else
      {
        rset = WorkspaceUtils.createPersistForwardOnlyResultSetSQL(m_workspace, sql, m_binder);
      }
      // A date format cached under searchResultsDateFormat, if any, is applied to the live result.
      IdcDateFormat fmt = (IdcDateFormat)m_service.getCachedObject("searchResultsDateFormat");
      if(fmt != null)
      {
        rset.setDateFormat(fmt);
      }
    }
    else if(hasSeparateResultSet && myRSet != null)
    {
      rset = myRSet;
      if(resultValuesMap != null)
      {
        // Given rows take their total from the map, or -1 when there is no map or no entry.
        totalRows = NumberUtils.parseInteger(resultValuesMap.get("TotalRows"), -1);
      }
    }
    if(rset != null)
    {
      boolean removeDuplicateRows = m_service.isConditionVarTrue("removeDuplicateRows");
      String[] uniqueKeyCols = null;
      String uniqueKeyColsStr = null;
      if(resultSetName == null)
      {
        String msg = LocaleUtils.encodeMessage("csDataSourceResultSetError", null, dataSource);
        throw new ServiceException(msg);
      }
      // Removing duplicates requires uniqueKeyColumns ('.'-separated names); without it, duplicate
      // removal is switched off.
      if(removeDuplicateRows)
      {
        uniqueKeyColsStr = m_binder.getLocal("uniqueKeyColumns");
        if(uniqueKeyColsStr != null && uniqueKeyColsStr.length() != 0)
        {
          Vector v = StringUtils.parseArrayEx(uniqueKeyColsStr, '.', '^', true);
          uniqueKeyCols = StringUtils.convertListToArray(v);
        }
        else
        {
          removeDuplicateRows = false;
        }
      }
      MutableResultSet dSet = new DataResultSet();
      if(isDoNavigation && isNavigation)
      {
        setMultiPageValues(dSet, rset, totalRows, removeDuplicateRows, uniqueKeyCols);
      }
      else
      {
        // MaxQueryRows limits the copy unless ReturnAllSearchResults is set. A value of 0, or one
        // that does not parse, means no limit, which is passed on as -1.
        int maxRows = 0;
        String maxStr = m_binder.getAllowMissing("MaxQueryRows");
        if(maxStr != null && maxStr.length() > 0 && !returnAllSearchResults)
        {
          try
          {
            maxRows = Integer.parseInt(maxStr);
          }
          catch(Throwable ignore)
          {
          }
        }
        if(maxRows <= 0)
        {
          if(maxRows == 0)
          {
            maxRows = -1;
          }
          // For copies without a limit, dSet is replaced by the set from
          // RecordsProcessingUtils.createMutableResultSet.
          dSet = RecordsProcessingUtils.createMutableResultSet(null);
        }
        if(skipAndCopyRows)
        {
          // In this mode the start row comes from the startRows local instead of from m_startRow.
          m_startRow = NumberUtils.parseInteger(m_binder.getAllowMissing("startRows"), 0);
        }
        if(m_startRow <= 0)
        {
          m_startRow = 1;
        }
        // m_startRow counts from 1, so start row 21 skips 20 rows; hasSkippedRows forces the skip
        // to 0.
        int numToSkip = m_startRow - 1;
        if(hasSkippedRows)
        {
          numToSkip = 0;
        }
        if(removeDuplicateRows)
        {
          copyUniqueRowsFromResultSet(dSet, rset, uniqueKeyCols, maxRows, numToSkip);
        }
        else if(skipAndCopyRows)
        {
          rset.skip(numToSkip);
          dSet.copy(rset, maxRows);
        }
        else if(maxRows > 0)
        {
          // Copy one extra row to detect whether the copy was cut off
          dSet.copy(rset, maxRows + 1);
          // When more than maxRows rows arrived, the extra row is deleted, leaving exactly maxRows
          // rows. Example: MaxQueryRows 50 copies up to 51 rows and keeps 50.
          if(dSet.isCopyAborted())
          {
            dSet.last();
            dSet.deleteCurrentRow();
          }
        }
        else
        {
          dSet.copy(rset);
        }
      }
      // The result always replaces the set under resultName, even when it is empty.
      m_binder.addResultSet(resultSetName, dSet);
    }
  }

  public void copyUniqueRowsFromResultSet(MutableResultSet frset, ResultSet inputRset, String[] uniqueKeyCols,
      int resultCount, int numToSkip) throws DataException
  {
    // The filter keeps per-key state, so each copy builds a new one.
    ResultSetFilter filter = getUniqueRowsFromResultSet(inputRset, uniqueKeyCols, resultCount, numToSkip);
    frset.copyFiltered(inputRset, null, filter);
  }

  /**
   * Creates a filter that accepts only the first row for each combination of the unique key
   * columns, skipping the first numToSkip unique rows and stopping after resultCount unique rows.
   */
  protected ResultSetFilter getUniqueRowsFromResultSet(ResultSet inputRset, String[] uniqueKeyCols, int resultCount,
      int numToSkip) throws DataException
  {
    // The row key joins the non-empty values of the key columns. Only the first row for each key
    // counts, and later duplicates return 0. Unique rows are then counted: with a skip of 20 and a
    // limit of 20, unique rows 1 to 20 return 0, rows 21 to 40 return 1, and the 41st returns -1.
    final Hashtable uniqueKeyList = new Hashtable();
    final FieldInfo[] fi = ResultSetUtils.createInfoList(inputRset, uniqueKeyCols, true);
    // A resultCount of -1 means no limit, so the -1 result is never returned.
    final int maxCount = resultCount;
    final int skipCount = numToSkip;
    m_actualNonDuplicateRowCount = 0;
    ResultSetFilter filter = new ResultSetFilter()
    {
      @Override
      public int checkRow(String val, int curNumRows, Vector row)
      {
        String uniqueKey = "";
        for(int i = 0; i < fi.length; i++)
        {
          String value = (String)row.elementAt(fi[i].m_index);
          if(value != null && value.length() > 0)
          {
            uniqueKey = uniqueKey + value;
          }
        }
        int result = 0;
        String key = (String)uniqueKeyList.get(uniqueKey);
        if(key == null)
        {
          uniqueKeyList.put(uniqueKey, "");
          m_actualNonDuplicateRowCount++;
          if(m_actualNonDuplicateRowCount > skipCount)
          {
            result = 1;
          }
          if(maxCount != -1 && m_actualNonDuplicateRowCount - skipCount > maxCount)
          {
            result = -1;
          }
        }
        return result;
      }
    };
    return filter;
  }

  public void setMultiPageValues(MutableResultSet dSet, ResultSet rset, int totalRows, boolean removeDuplicateRows,
      String[] uniqueKeyCols) throws ServiceException, DataException
  {
    // TotalRows is published before the cap below; for external searches, the total used for
    // paging is then capped at MaxExternalSearchResultCount (default 2000).
    m_binder.putLocal("TotalRows", "" + totalRows);
    boolean isExternalSearch = DataBinderUtils.getBoolean(m_binder, "IsExternalSearch", false);
    if(isExternalSearch)
    {
      int maxExternalCount = SharedObjects.getEnvironmentInt("MaxExternalSearchResultCount", 2000);
      if(totalRows > maxExternalCount)
      {
        totalRows = maxExternalCount;
      }
    }
    String pageNumberStr = m_binder.getLocal("PageNumber");
    int pageNumber = NumberUtils.parseInteger(pageNumberStr, 1);
    if(pageNumber < 1)
    {
      pageNumber = 1;
    }
    m_binder.putLocal("PageNumber", "" + pageNumber);
    String resultCountStr = m_binder.getLocal("ResultCount");
    int resultCount = NumberUtils.parseInteger(resultCountStr, 20);
    if(resultCount < 1)
    {
      resultCount = 20;
    }
    // The page size is clamped to the total: 7 rows at 20 per page use a page size of 7.
    if(resultCount > totalRows && totalRows > 0)
    {
      resultCount = totalRows;
    }
    // Example: page 3 at 20 rows per page skips 40 rows; hasSkippedRows forces the skip to 0.
    int numToSkip = (pageNumber - 1) * resultCount;
    boolean hasSkippedRows = DataBinderUtils.getBoolean(m_binder, "hasSkippedRows", false);
    if(hasSkippedRows)
    {
      numToSkip = 0;
    }
    if(removeDuplicateRows)
    {
      copyUniqueRowsFromResultSet(dSet, rset, uniqueKeyCols, resultCount, numToSkip);
    }
    else
    {
      // Rows are skipped in one of three ways. A DataResultSet has rows deleted from its front,
      // which changes that set itself. JDBC results are copied through CUResultSetFilter with the
      // count and the skip. Any other set skips on its cursor.
      boolean doFilteredCopy = rset instanceof JdbcResultSet;
      if(rset instanceof DataResultSet)
      {
        for(int i = 0; i < numToSkip; i++)
        {
          ((DataResultSet)rset).deleteRow(0);
        }
      }
      else if(!doFilteredCopy)
      {
        rset.skip(numToSkip);
      }
      if(doFilteredCopy)
      {
        CUResultSetFilter filter = new CUResultSetFilter(resultCount, numToSkip);
        dSet.copyFiltered(rset, rset.getFieldName(0), filter);
      }
      else
      {
        dSet.copy(rset, resultCount);
      }
    }
    int numRows = dSet.getNumRows();
    int numPages = 0;
    // When the total is unknown, a further page is offered only if this page came back full and
    // rows remain after it.
    if(totalRows < 0)
    {
      // Total is unknown; check whether there are rows beyond this page
      boolean morePages = false;
      if(numRows == resultCount)
      {
        boolean isForwardOnlyCursor = false;
        if(rset instanceof JdbcResultSet)
        {
          try
          {
            isForwardOnlyCursor = ((JdbcResultSet)rset).m_resultSet.getType() == java.sql.ResultSet.TYPE_FORWARD_ONLY;
          }
          catch(Exception e)
          {
          }
        }
        if(isForwardOnlyCursor)
        {
          // A forward-only cursor is checked by stepping through isMorePages; any other cursor
          // must report skipping two rows.
          morePages = isMorePages(rset, 2);
        }
        else if(rset.skip(2) == 2)
        {
          morePages = true;
        }
      }
      if(morePages)
      {
        numPages = pageNumber + 1;
      }
      else
      {
        numPages = pageNumber;
      }
    }
    else
    {
      String maxStr = m_binder.getAllowMissing("MaxQueryRows");
      int maxQueryRows = NumberUtils.parseInteger(maxStr, 200);
      if(maxQueryRows < 200)
      {
        maxQueryRows = 200;
      }
      if(resultCount == 0)
      {
        numPages = 0;
      }
      else
      {
        // Division rounded up: 45 rows at 20 per page give 3 pages.
        numPages = totalRows / resultCount;
        if(totalRows % resultCount != 0)
        {
          numPages++;
        }
      }
      // NavigationPages lists the numbers 1 to numPages, one row each; it is built only when the
      // total is known.
      DataResultSet pageSet = new DataResultSet(new String[] {"HeaderPageNumber"});
      for(int i = 1; i <= numPages; i++)
      {
        Vector<String> row = new Vector<String>();
        row.addElement("" + i);
        pageSet.addRow(row);
      }
      m_binder.addResultSet("NavigationPages", pageSet);
    }
    m_binder.putLocal("NumPages", "" + numPages);
    if(totalRows > 0)
    {
      // Example: page 3, 20 rows per page and 45 rows give StartRow 41 and EndRow 45.
      int startRow = (pageNumber - 1) * resultCount + 1;
      int endRow = startRow + resultCount - 1;
      if(endRow > totalRows)
      {
        endRow = totalRows;
      }
      m_binder.putLocal("StartRow", "" + startRow);
      m_binder.putLocal("EndRow", "" + endRow);
    }
    // NavigationFields is rebuilt on every call from the current request.
    addNavigationFields();
  }

  public boolean isMorePages(ResultSet rset, int numRows)
  {
    // The cursor is stepped up to numRows times, stopping early when no row is present; the result
    // is true only when every step found a row. The cursor is not moved back, and any exception
    // gives false.
    boolean morePages = false;
    try
    {
      int count = 0;
      for(int i = 0; i < numRows && rset.isRowPresent(); i++)
      {
        rset.next();
        count++;
      }
      if(count == numRows)
      {
        morePages = true;
      }
    }
    catch(Exception e)
    {
    }
    return morePages;
  }

  /**
   * Builds the NavigationFields result set from the request parameters (except PageNumber),
   * followed by SearchNavOffsetList and PageNumber.
   */
  public void addNavigationFields() throws ServiceException
  {
    String queryString = null;
    // Rebuilds the request's own parameters so that page links can send them again. A non-GET
    // request uses the raw post buffer and GET uses QUERY_STRING, both parsed as '&'-separated
    // pairs. PageNumber is left out of those and added last from the binder, after
    // SearchNavOffsetList when it is non-empty.
    String method = m_binder.getEnvironmentValue("REQUEST_METHOD");
    if(method != null && !method.equals("GET"))
    {
      if(m_binder.m_postDataBuf != null)
      {
        queryString = new String(m_binder.m_postDataBuf);
      }
    }
    else
    {
      queryString = m_binder.getEnvironmentValue("QUERY_STRING");
    }
    DataBinder queryData = new DataBinder();
    queryData.m_isCgi = true;
    if(queryString != null)
    {
      DataSerializeUtils.parseLocalParameters(queryData, queryString, "&", null);
    }
    DataResultSet fieldSet = new DataResultSet(new String[] {"navFieldName", "navFieldValue"});
    Enumeration en = queryData.m_localData.keys();
    while(en.hasMoreElements())
    {
      String fieldName = (String)en.nextElement();
      String fieldValue = queryData.getLocal(fieldName);
      if(fieldName.equals("PageNumber"))
      {
        continue;
      }
      Vector<String> row = new Vector<String>();
      row.addElement(fieldName);
      row.addElement(fieldValue);
      fieldSet.addRow(row);
    }
    Vector<String> row = new Vector<String>();
    String searchNavOffsetList = m_binder.getLocal("SearchNavOffsetList");
    if(searchNavOffsetList != null && !searchNavOffsetList.equals(""))
    {
      row.addElement("SearchNavOffsetList");
      row.addElement(searchNavOffsetList);
      fieldSet.addRow(row);
    }
    row = new Vector<String>();
    String pageNumber = m_binder.getLocal("PageNumber");
    if(pageNumber != null && !pageNumber.equals(""))
    {
      row.addElement("PageNumber");
      row.addElement("" + pageNumber);
      fieldSet.addRow(row);
    }
    m_binder.addResultSet("NavigationFields", fieldSet);
  }

  /**
   * rmaConditionalLoad(query, index, resultSet, condition)
   * Runs the query into the result set and adds its name to the index when the condition flag is set
   */
  public void rmaConditionalLoad() throws ServiceException, DataException
  {
    // Four parameters: query, index name, output set and condition local. When the condition is
    // not true, nothing runs. Otherwise the query's rows are copied into a DataResultSet under the
    // output name, and that name is added as a row to the index set from
    // RecordsProcessingUtils.getIndex.
    String strQuery = m_currentAction.getParamAt(0);
    String strIndex = m_currentAction.getParamAt(1);
    String strResultSet = m_currentAction.getParamAt(2);
    String strCondition = m_currentAction.getParamAt(3);
    if(!StringUtils.convertToBool(m_binder.getLocal(strCondition), false))
    {
      return;
    }
    ResultSet rs = m_service.getWorkspace().createResultSet(strQuery, m_binder);
    DataResultSet drs = new DataResultSet();
    drs.copy(rs);
    m_binder.addResultSet(strResultSet, drs);
    DataResultSet index = RecordsProcessingUtils.getIndex(m_binder, strIndex);
    Vector vRow = new Vector();
    vRow.addElement(strResultSet);
    index.addRow(vRow);
  }

  /**
   * Serializes the binder into a temporary file and sets it as the download of the service
   */
  public void rmaPackageBinder() throws ServiceException, DataException
  {
    // Writes the whole binder as UTF8 to a new temporary file registered with addTempFile, then
    // hands that file to the service as a download with the given name and format; the service
    // must be a FileService.
    String strFileName = m_currentAction.getParamAt(0);
    String strType = m_currentAction.getParamAt(1);
    String tempfile = DataBinder.getTemporaryDirectory() + DataBinder.getNextFileCounter();
    m_binder.addTempFile(tempfile);
    File file = new File(tempfile);
    try
    {
      FileOutputStream fos = new FileOutputStream(file);
      OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF8");
      m_binder.sendWithEncoding(osw, "UTF8");
      // The writer is closed before the file is handed over. An IOException is reported as
      // csRmaCannotBuildArchive.
      osw.close();
      ((FileService)m_service).setDownloadName(strFileName);
      ((FileService)m_service).setDownloadFormat(strType);
      ((FileService)m_service).setFile(tempfile);
    }
    catch(IOException e)
    {
      String msg = LocaleUtils.encodeMessage("csRmaCannotBuildArchive", null);
      m_service.createServiceException(e, msg);
    }
  }

  /**
   * Reads a binder from the first uploaded temp file and merges its result sets into the current binder
   */
  public void rmaUnpackageBinder() throws ServiceException, DataException
  {
    // The first temporary file of the request replaces the archiveFile:path value; when there is
    // no temporary file given as a String, the action throws.
    String strArchive = m_binder.getAllowMissing("archiveFile:path");
    Vector tempFiles = m_binder.getTempFiles();
    if(tempFiles != null && tempFiles.size() > 0 && tempFiles.elementAt(0) instanceof String)
    {
      strArchive = (String)tempFiles.elementAt(0);
      try
      {
        FileInputStream fis = new FileInputStream(strArchive);
        try
        {
          BufferedReader in = new BufferedReader(new InputStreamReader(fis, "UTF8"));
          DataBinder db = new DataBinder();
          db.receive(in);
          // The received binder's local data is replaced with empty properties before merging, so
          // the archive's local values do not overwrite the current request's; the rest of the
          // received binder is merged in.
          db.setLocalData(new Properties());
          m_binder.merge(db);
        }
        finally
        {
          // The stream is closed in finally, even when reading fails.
          fis.close();
        }
      }
      catch(IOException e)
      {
        String msg = LocaleUtils.encodeMessage("csRmaCannotLoadArchive:" + e, null);
        m_service.createServiceException(e, msg);
      }
      return;
    }
    String msg = LocaleUtils.encodeMessage("csRmaCannotLoadArchive:", null);
    throw new ServiceException(msg);
  }

  public void addCurrentDate() throws ServiceException, DataException
  {
    // Every non-empty parameter names a local that receives the current time in ODBC form; the
    // time is read again for each parameter.
    int numParams = m_currentAction.getNumParams();
    for(int i = 0; i < numParams; i++)
    {
      String dateStr = LocaleUtils.formatODBC(new Date());
      String fieldName = m_currentAction.getParamAt(i);
      if(fieldName != null && fieldName.length() > 0)
      {
        m_binder.putLocal(fieldName, dateStr);
      }
    }
  }

  /**
   * Adds a row filled from local data to each of the named result sets
   */
  public void rmaLoadLocalDataToResultSet() throws ServiceException, DataException
  {
    // Each parameter names a set that gets one new row, with each column filled from the local of
    // the same name. Columns without a local keep the value from createEmptyRow. A set that is not
    // a DataResultSet is copied first, and the result is stored back under the same name.
    int nParams = m_currentAction.getNumParams();
    for(int i = 0; i < nParams; i++)
    {
      String strRsetName = m_currentAction.getParamAt(i);
      ResultSet tempRset = m_binder.getResultSet(strRsetName);
      DataResultSet rset = null;
      if(tempRset instanceof DataResultSet)
      {
        rset = (DataResultSet)tempRset;
      }
      else
      {
        rset = new DataResultSet();
        rset.copy(tempRset);
      }
      if(rset != null)
      {
        rset.addRow(rset.createEmptyRow());
        for(int j = 0; j < rset.getNumFields(); j++)
        {
          String fieldName = rset.getFieldName(j);
          String fieldValue = m_binder.getLocal(fieldName);
          if(fieldValue != null)
          {
            rset.setCurrentValue(j, fieldValue);
          }
        }
        m_binder.addResultSet(strRsetName, rset);
      }
    }
  }

  public void generateRandomString() throws ServiceException, DataException
  {
    String param = m_currentAction.getParamAt(0);
    // The first parameter names the local that receives the generated string.
    String str = StringUtils.createGUIDEx(30, 0, null);
    m_binder.putLocal(param, str);
  }

  // Store a copy of local data as a cached object
  public void saveLocalDataToCachedObject() throws ServiceException, DataException
  {
    // Requires a name. The clone is stored, so the cached snapshot does not follow later changes
    // to local data.
    int numParams = m_currentAction.getNumParams();
      if (numParams < 1)
    {
      throw new ServiceException("saveLocalDataToCachedObject() requires that you name an object");
    }

    String cachedObjectName = m_currentAction.getParamAt(0);

    Object localDataObj = m_binder.getLocalData().clone();

    m_service.setCachedObject(cachedObjectName, localDataObj);
  }

  /**
   * Only a cached Properties object is accepted, and anything else, including nothing cached,
   * throws. Unlike rmaSetBinderLocalDataFromCache, no preserved parameters are merged in.
   */
  public void loadLocalDataFromCachedObject() throws ServiceException, DataException
  {
    int numParams = m_currentAction.getNumParams();
    if (numParams < 1)
    {
      throw new ServiceException("loadLocalDataFromCachedObject() requires that you name an object");
    }

    String cachedObjectName = m_currentAction.getParamAt(0);

    Object paramObj = m_service.getCachedObject(cachedObjectName);
    if (paramObj instanceof Properties)
    {
      m_binder.setLocalData((Properties)paramObj);
    }
    else
    {
      throw new ServiceException(cachedObjectName + " is not a cached version of local data.  Not properties object");
    }
  }

  /**
   * Each non-empty name gets a local "<name>:isHidden" set to "1"; nothing is ever un-hidden here.
   */
  public void hideFields() throws ServiceException, DataException
  {
    int nParams = m_currentAction.getNumParams();
    if(nParams < 1)
      throw new ServiceException("hideFields() requires that you name an object");

    for(int i=0;i<nParams;i++)
    {
      String field = m_currentAction.getParamAt(i);
      if (field != null && field.length() > 0)
        m_binder.putLocal(field+":isHidden", "1");
    }
  }

  /**
   * The listed fields are hidden when the flag is false or missing; a true flag leaves them as
   * they are.
   */
  public void hideFieldsBasedOnFlag() throws ServiceException, DataException
  {
    int nParams = m_currentAction.getNumParams();
    if(nParams < 2)
      throw new ServiceException("hideFieldsBasedOnFlag() requires evaluation value and that you name an object");

    String strEvalFlag = m_currentAction.getParamAt(0);
    boolean evalFlag = StringUtils.convertToBool(m_binder.getAllowMissing(strEvalFlag), false);
    if(!evalFlag)
    {
      for(int i=1;i<nParams;i++)
      {
        String field = m_currentAction.getParamAt(i);
        if (field != null && field.length() > 0)
          m_binder.putLocal(field+":isHidden", "1");
      }
    }
  }

  /**
   * Params: sourceRSName, targetRSName, sourceDisabledDispositionActionRSName,
   * targetDisabledDispositionActionRSName
   */
  public void loadDispositionActionResultSet()
  throws DataException
  {
    // Both shared tables are added under the target names without copying, so the binder holds the
    // shared objects themselves.
    String sourceRSName = m_currentAction.getParamAt(0);
    String targetRSName = m_currentAction.getParamAt(1);
    String sourceDisabledDispositionActionRSName = m_currentAction.getParamAt(2);
    String targetDisabledDispositionActionRSName = m_currentAction.getParamAt(3);

    DataResultSet drset = SharedObjects.getTable(sourceRSName);
    DataResultSet disabledDispositionActionRS = SharedObjects.getTable(sourceDisabledDispositionActionRSName);
    m_binder.addResultSet(targetRSName, drset);
    m_binder.addResultSet(targetDisabledDispositionActionRSName, disabledDispositionActionRS);
  }

  /**
   * The conditional subservice runs first, and the flag is read only after it has run, so that
   * subservice can set the flag that then picks the true or false subservice.
   */
  public void determineSubService() throws ServiceException, DataException
  {
    String conditionalFlagString = m_currentAction.getParamAt(0);
    String conditionalSubService = m_currentAction.getParamAt(1);
    String trueSubService = m_currentAction.getParamAt(2);
    String falseSubService = m_currentAction.getParamAt(3);
    m_service.executeServiceEx(conditionalSubService, false);
    String conditionalString = m_binder.getLocal(conditionalFlagString);
    if(StringUtils.convertToBool(conditionalString, false))
      m_service.executeServiceEx(trueSubService, false);
    else
      m_service.executeServiceEx(falseSubService, false);
  }

  /**
   * Params: inSubService, exSubService, optional globalService
   *
   * If we are running the Global DispAction, we execute the global service if given, otherwise both internal
   * and external subservices. Otherwise we execute the service that is correct based on
   * dSource var.
   */
  public void doConditionalSubService() throws ServiceException, DataException
  {
    // In global mode, an optional third service replaces both subservices; without it, the
    // internal and then the external subservice run. Otherwise a non-empty dSource selects the
    // external subservice.
    String inSubService = m_currentAction.getParamAt(0);
    String exSubService = m_currentAction.getParamAt(1);
    String source = m_binder.getActiveAllowMissing("dSource");
    boolean isGlobal = StringUtils.convertToBool(m_binder.getAllowMissing("isGlobalAction"), false);
    String globalService = "";
    if(isGlobal && m_currentAction.getNumParams() > 2)
    {
      globalService = m_currentAction.getParamAt(2);
    }

    if(isGlobal)
    {
      if(globalService != null && globalService.length() > 0)
      {
        m_service.executeServiceEx(globalService, false);
      }
      else
      {
        m_service.executeServiceEx(inSubService, false);
        m_service.executeServiceEx(exSubService, false);
      }
    }
    else
    {
      String subService = inSubService;
      if (source != null && source.length() > 0)
        subService = exSubService;

      m_service.executeServiceEx(subService, false);
    }
  }

  public void doTrueFalseSubService() throws ServiceException, DataException
  {
    // Only "1", or "true" in any case, takes the true branch; every other value, including a
    // missing one, runs the false subservice.
    String localConditionName = m_currentAction.getParamAt(0);
    String trueSubService = m_currentAction.getParamAt(1);
    String falseSubService = m_currentAction.getParamAt(2);
    String conditionValue = m_binder.getAllowMissing(localConditionName);
    if(conditionValue != null && (conditionValue.equals("1") || conditionValue.equalsIgnoreCase("true")))
      m_service.executeServiceEx(trueSubService, false);
    else
      m_service.executeServiceEx(falseSubService, false);
  }
   /**
    * Execute batch services given as first param.
    * The second param names an environment flag; when it is set, a service exception
    * with the message given in the third param is created.
    *
    * @throws ServiceException
    * @throws DataException
    */

   public void executeBatchServices() throws ServiceException, DataException {
     // can skip processing batch services if needed...
     boolean disableBatchServices = SharedObjects.getEnvValueAsBoolean ("DisableRmaBatchServices", false);
     // The DisableRmaBatchServices environment switch turns the whole action off.
     if (disableBatchServices) {
       Report.trace ("rma", "Batch services are currently disabled.", null);
       return;
     }

     String batchServices = m_currentAction.getParamAt(0);
     if(batchServices == null || batchServices.length() == 0 ) {
       return;
     }

     String conditionFlag = null;
     String errMsg        = null;

     int numParam = m_currentAction.getNumParams();
     // The condition flag and its message are read only when both the second and third parameters
     // are present.
     if(numParam > 2)
     {
       conditionFlag = m_currentAction.getParamAt(1);
       errMsg = m_currentAction.getParamAt(2);
     }

     if(batchServices.length() == 0)
     {
       //No batch services defined!!!
       return;
     }

     if(conditionFlag != null && conditionFlag.length() > 0)
     {
       // When the named environment flag is true, the message goes to createServiceException
       // before any batch runs.
       boolean createException = SharedObjects.getEnvValueAsBoolean(conditionFlag, false);

       //Generate the service exception as the admin env var conditionFlag is true.
       if(createException)
       {
         m_service.createServiceException(new IdcMessage(errMsg));
       }
     }


     // The batch list is a shared table whose rows each name a service in a "service" column.
     DataResultSet drset = SharedObjects.getTable(batchServices);
     if(drset == null)
     {
       return;
     }

     // For this batch, each of the two passes fetches approved dispositions in order: internal,
     // then folders, then each external source with dSource set. The batch runs once per
     // disposition, under a lock segment of its own.
     if (batchServices.equals("NorraNoDispBatchServices")) {
       // Lock at disposition level as well as at batch service level. The disposition
       // processing is run twice for internal, folder and external approved dispositions.

       for (int runTwice = 0; runTwice < 2; ++runTwice) {
         // 1. Disposition steps for internal approved dispositions
         m_service.executeService("RMA_GET_INTERNAL_APPROVED_DISPOSITIONS_SUB");
         executeBatchServiceForDispositions(batchServices, drset);

         // 2. Disposition steps for folders that have internal approved dispositions
         m_service.executeService("RMA_GET_FOLDERS_APPROVED_DISPOSITIONS_SUB");
         executeBatchServiceForDispositions(batchServices, drset);
         
         // After this loop, dSource is left set to the last source's name.
         DataResultSet externalSourceRS = SharedObjects.getTable("ExternalSource");
         if(externalSourceRS != null)
         {
           externalSourceRS.first();
           while(externalSourceRS.isRowPresent())
           {
             String sourceName = ResultSetUtils.getValue(externalSourceRS, "sourceName");
             m_binder.putLocal("dSource", sourceName);

             // 3. Disposition steps for external approved dispositions for sourceName
             m_service.executeService("RMA_GET_ONE_EXTERNAL_APPROVED_DISPOSITIONS_SUB");
             executeBatchServiceForDispositions(batchServices, drset);

             externalSourceRS.next();
           }
         }
       }
     }
     else
     {
       // Any other batch runs once, under a single lock with an empty segment.
       executeBatchService(batchServices, drset, "");
     }
   }

  /**
   * Runs the batch services for each approved and pending approved disposition, locked per disposition.
   *
   * @param batchServices
   * @param drset
   * @throws DataException
   * @throws ServiceException
   */
  private void executeBatchServiceForDispositions(String batchServices, DataResultSet drset)
  throws DataException, ServiceException
  {
    // Reads PartialApprovedDispList and PartialPendingApprovedDispList as filled by the subservice
    // that was just called. dDispositionID is set for each row and also used as the lock segment.
    ResultSet dispRS = m_binder.getResultSet("PartialApprovedDispList");
    ResultSet pendingDispRS = m_binder.getResultSet("PartialPendingApprovedDispList");
    try{
      if(dispRS != null)
      {
        dispRS.first();
        while(dispRS.isRowPresent())
        {
          String dispositionID = (dispRS).getStringValueByName("dDispositionID");
          m_binder.putLocal("dDispositionID", dispositionID);

          executeBatchService(batchServices, drset, dispositionID);
          
          (dispRS).next();
        }
      }
      if(pendingDispRS != null)
      {
        pendingDispRS.first();
        while(pendingDispRS.isRowPresent())
        {
          String dispositionID = (pendingDispRS).getStringValueByName("dDispositionID");
          m_binder.putLocal("dDispositionID", dispositionID);

          executeBatchService(batchServices, drset, dispositionID);
          
          (pendingDispRS).next();
        }
      }
    }finally{
      if(dispRS != null)
      {
        // In finally, both sets are removed from the JDBC connection's persistent objects even
        // when a batch fails; this casts m_workspace to JdbcWorkspace.
        JdbcConnectionUtils.removePersistObject(((JdbcWorkspace) m_workspace).getJdbcConnection(), dispRS);
      }
      if(pendingDispRS != null)
      {
        JdbcConnectionUtils.removePersistObject(((JdbcWorkspace) m_workspace).getJdbcConnection(), pendingDispRS);
      }
    }

  }

  /**
   * Get the a field's value and store it in a
   * new resultset with a column of the same name
   *
   * param0: field name
   * param1: desired resultset that we will
   *         store the field value in
   *
   */
  public void createResultSetWithField()
      throws ServiceException, DataException {
    // Builds a one-column, one-row set whose column is named after the field and holds its binder
    // value.
    String fieldName     = m_currentAction.getParamAt(0);
    String resultSetName = m_currentAction.getParamAt(1);

    String fieldValue =  m_binder.get(fieldName);

    DataResultSet drset = new DataResultSet( new String[] {fieldName} );
    Vector row = new Vector();
    row.add( fieldValue );
    drset.addRow( row );

    m_binder.addResultSet( resultSetName, drset);
  }

  private void executeBatchService(String batchServices, DataResultSet drset, String lockSegment)
  throws DataException, ServiceException
  {
    // See if we can lock the batchServices task.
    String lockKey = CUTaskLocker.requestLock(m_workspace, batchServices, lockSegment, BATCH_PROCESSING_TASK_LOCK_TIME);
    // When requestLock returns null, nothing runs and no error is raised.
    if(lockKey != null)
    {
      boolean isHideVitalReview = SharedObjects.getEnvValueAsBoolean("HideVitalReview", false);
      try
      {
        boolean hasFDispositions = false;
        drset.first();
        // The lock is extended before each row, so a long batch keeps holding it for
        // BATCH_PROCESSING_TASK_LOCK_TIME beyond every step.
        while (drset.isRowPresent())
        {
          // we have the lock. Extending it at every iteration
          CUTaskLocker.extendLock(m_workspace, lockKey, batchServices, lockSegment);

          String action = ResultSetUtils.getValue(drset, "service");
          // Each service gets a new binder seeded with a clone of the current local data, plus
          // lockKey, lockTask and lockSegment, so changes the service makes do not reach m_binder.
          Properties originalProperties = (Properties)m_binder.getLocalData().clone();
          // When HideVitalReview is set, NOTIFY_PENDING_VITAL_REVIEWS rows are skipped.
          if (isHideVitalReview && action.equalsIgnoreCase("NOTIFY_PENDING_VITAL_REVIEWS"))
          {
            // do not call service to notify pending vital reviews
          }
          else
          {
            // Create the dataBinder to pass to the service call
            DataBinder data = new DataBinder();
            data.setLocalData((Properties)originalProperties);
            data.putLocal("lockKey", lockKey);
            data.putLocal("lockTask", batchServices);
            data.putLocal("lockSegment", lockSegment);

            RecordsProcessingUtils.executeService(m_service, action, data);

            // Keep track of any failed dispositions
            if ( ! hasFDispositions ) {
              // Once one service has reported failed dispositions through its progressive
              // parameters, checking stops, and hasFailedDispositions is set to "1" on m_binder
              // after the loop.
              hasFDispositions = CUCommonUtils.isAtleastOneTrueInProgressiveParameters(data, "hasFailedDispositions");
            }
          }
          drset.next();
        }

        if(hasFDispositions){
          m_binder.putLocal("hasFailedDispositions","1");
        }
      }
      catch (Exception e)
      {
        // Any failure is reported through createServiceException, and the finally block still
        // releases the lock.
        m_service.createServiceException(e, null);
      }
      finally
      {
        // Release the task lock after processing
        CUTaskLocker.releaseLock(m_workspace, lockKey, batchServices, lockSegment);
      }
    }
  }

  /**
   * This checks a flag that is passed to see if it is 1 or true and if so executes the subservice
   * param
   *
   * (flag name, subservice)
   * @throws DataException
   * @throws ServiceException
   */
  public void rmaCheckAndDoSubService()
  throws ServiceException, DataException
  {
    // Requires the flag name and the subservice; the subservice runs only when the flag converts
    // to true.
    int size = m_currentAction.getNumParams();

    if (size < 2)
    {
      String msg = "rmaCheckAndDoSubService() requires at least the name of a flag and the name of a SubService";
      throw new ServiceException(msg);
    }

    String flag = m_currentAction.getParamAt(0);
    String subService = m_currentAction.getParamAt(1);

    boolean isFlagSet = StringUtils.convertToBool(m_binder.getAllowMissing(flag), false);
    if(isFlagSet)
    {
      m_service.executeService(subService);
    }
  }

  /**
   * param0: flag
   * param1: subservice
   * @throws ServiceException
   * @throws DataException
   */
  public void rmaCheckFalseValueAndDoSubService()
  throws ServiceException, DataException
  {
    // The opposite check: a missing flag counts as false, so the subservice runs.
    int size = m_currentAction.getNumParams();

    if (size < 2)
    {
      String msg = "rmaCheckAndDoSubService() requires at least the name of a flag and the name of a SubService";
      throw new ServiceException(msg);
    }

    String flag = m_currentAction.getParamAt(0);
    String subService = m_currentAction.getParamAt(1);

    boolean isFlagSet = StringUtils.convertToBool(m_binder.getAllowMissing(flag), false);
    if(!isFlagSet)
    {
      m_service.executeService(subService);
    }
  }

  /**
   * This gets a result set from m_binder, the first param is the name of the
   * result set, and the second param being that of the name that that result
   * set will have in SharedObjects
   * @throws ServiceException
   * @throws DataException
   */
  public void saveToSharedObjectsFromBinder()
  throws ServiceException, DataException
  {
    // A missing binder set stores an empty DataResultSet under the new name. An existing set is
    // stored as the same object, so later changes in the binder also show in the shared table.
    int size = m_currentAction.getNumParams();

    if (size < 2)
    {
      String msg = "saveToSharedObjectsFromBinder() requires at least the name of a result set and the name it should use to save it as";
      throw new ServiceException(msg);
    }

    String currentName = m_currentAction.getParamAt(0);
    String newName = m_currentAction.getParamAt(1);

    DataResultSet drset = new DataResultSet();
    drset = (DataResultSet)m_binder.getResultSet(currentName);
    if(drset != null)
    {
      SharedObjects.putTable(newName, drset);
    }
    else
    {
      SharedObjects.putTable(newName, new DataResultSet());
    }
  }


  /**
   * Checks to see if categoryID or folderID  exists
   * @throws ServiceException
   * @throws DataException
   */
  public void checkIfCategoryIDOrFolderIDExists()
  throws ServiceException, DataException
  {
    // A category ID takes precedence: when it is set, only that ID is checked against Qcategory,
    // and folders are ignored. Otherwise each comma-separated folder ID is trimmed and checked
    // against Qfolder, and the first unknown ID throws. The valid IDs are written back as ", f1,
    // f2,".
    Workspace ws = m_service.getWorkspace();
    String folderID = m_binder.getAllowMissing("xFolderID");
    String categoryID = m_binder.getAllowMissing("xCategoryID");
    
    if(categoryID != null && categoryID.length() > 0)
    {
      // The query's parameters come from a new Properties object, so only the ID reaches the
      // query, not the request binder.
      Properties queryProps = new Properties();
      PropParameters args = (PropParameters)(new PropParameters(queryProps));
      queryProps.put("dCategoryID", categoryID);
      ResultSet rset = ws.createResultSet("Qcategory", args);
      if(rset == null || rset.isEmpty())
      {
        String msg = LocaleUtils.encodeMessage("csRMAErrorInfoCategory2",
                                                null,
                                                categoryID);
        throw new ServiceException(msg);
      }
    }
    else if(folderID != null && folderID.length() > 0)
    {
      if(folderID != null && folderID.length() > 0)
      {
        Vector folderList = StringUtils.parseArray(folderID, ',', '^');
        int folderSize = folderList.size();
        String tempFolderID = null;
        String parseStringFolderID = ",";
        for(int i=0;i<folderSize;i++)
        {
          tempFolderID = (String)folderList.elementAt(i);
          if(tempFolderID.length() != 0 )
          {
            tempFolderID = tempFolderID.trim();
            Properties queryProps = new Properties();
            PropParameters args = (PropParameters)(new PropParameters(queryProps));
            queryProps.put("dFolderID", tempFolderID);
            ResultSet rset = ws.createResultSet("Qfolder", args);
            if(rset == null || rset.isEmpty())
            {
              String msg = LocaleUtils.encodeMessage("csRMAErrorInfoFolder2",
                                                      null,
                                                      tempFolderID);
              throw new ServiceException(msg);
            }
            parseStringFolderID += " "+tempFolderID + ",";
          }
        }
        if(parseStringFolderID.length() > 1)
        {
          m_binder.putLocal("xFolderID", parseStringFolderID);
        }
      }
    }
  }

  /**
   *To check if the two folder list are the same.
   *
   * @param folderID1 list ex: ,folder1,folder2,
   * @param folderID2 list ex: ,folder3,folder2,
   * @return
   */

  public static boolean isSameFolderIDs (String folderID1, String folderID2)
  {
    // Lists are compared as sets, so ",f1,f2," equals ",f2,f1,". Two empty lists are equal, and
    // one empty list is not equal to a non-empty one. Otherwise the sizes must match and every
    // entry of the first list must be found in the second.
    if(folderID1.length() == 0 && folderID2.length() > 0)
    {
      return false;
    }
    if(folderID2.length() == 0 && folderID1.length() > 0)
    {
      return false;
    }
    if(folderID2.length() == 0 && folderID1.length() == 0)
    {
      return true;
    }

    // Expects a comma at each end; the first and last characters are removed whatever they are.
    folderID1 = folderID1.substring(1, folderID1.length() -1);
    folderID2 = folderID2.substring(1, folderID2.length() -1);

    Vector conFolderDocIDVec = StringUtils.parseArray(folderID1, ',', '^');
    Vector folderDocIDVec = StringUtils.parseArray(folderID2, ',', '^');
    if( conFolderDocIDVec.size() != folderDocIDVec.size() )
    {
      return false;
    }

    String [] folderIDlist = StringUtils.convertListToArray(folderDocIDVec);
    for(int i=0; i<conFolderDocIDVec.size();i++)
    {
      String contID = (String)conFolderDocIDVec.elementAt(i);
      int index = StringUtils.findStringIndexEx(folderIDlist, contID, false);
      if(index < 0)
      {
        return false;
      }
    }

    return true;
  }


  /**
   * This method is used for convert local time to UTC time.
   * pass in three param: 0 is old result set name, 1 is new result set name to be converted,
   *                      2 is boolean value, true converts according to the date operator, false will convert the date format according to field type
   * @throws ServiceException
   * @throws DataException
   */
  public void convertDateValuesToUTCFormat()
  throws ServiceException, DataException
  {
    // Rows need field and value columns, plus an operator column in operator mode. Operator mode
    // converts rows whose operator, lowercased, is listed in m_dateOperator, so "dateGE" matches
    // ",datege,". Field mode converts non-empty values of fields typed "date" in m_blFieldTypes.
    // Converted values are parsed in the service's locale and written in UTC ODBC form.
    if(m_currentAction.getNumParams() < 3)
    {
      throw new ServiceException("convertDateValuesToUTCFormat methord requires three params");
    }

    String resultSetName = m_currentAction.getParamAt(0);
    String outResultSetName = m_currentAction.getParamAt(1);
    String isUseOperatorStr = m_currentAction.getParamAt(2);

    DataResultSet inDrset = (DataResultSet)m_binder.getResultSet(resultSetName);
    DataResultSet drset = new DataResultSet();
    // The input is copied, so the named input set stays unchanged. An empty copy returns without
    // storing anything under the output name.
    drset.copy(inDrset);
    if(drset == null || drset.isEmpty())
    {
      return;
    }

    boolean isUseOperator = StringUtils.convertToBool(isUseOperatorStr, false);

    HashMap fieldType = new HashMap();
    String validOperators = m_dateOperator.toLowerCase();

    if(!isUseOperator)
    {
      fieldType = (HashMap)m_binder.m_blFieldTypes;
    }

    int index = ResultSetUtils.getIndexMustExist(drset, "value");
    drset.first();
    while(drset.isRowPresent())
    {
      boolean isConvertDate = false;
      String fieldName = ResultSetUtils.getValue(drset, "field");
      String value = ResultSetUtils.getValue(drset, "value");
      if(isUseOperator)
      {
        // Determine if the operator is one of the date type operators or not.
        String operator = ResultSetUtils.getValue(drset, "operator");
        if(validOperators.indexOf("," + operator.toLowerCase() + ",") >= 0)
        {
          isConvertDate = true;
        }
      }
      else
      {
        String type = (String)fieldType.get(fieldName);
        if(type != null && type.equalsIgnoreCase("date") && value != null && value.length() > 0)
        {
          isConvertDate = true;
        }
      }

      if(isConvertDate)
      {
        Date tempDate = LocaleResources.parseDate(value, m_service);
        String utcDateValue = LocaleResources.m_utcOdbcFormat.format(tempDate, LocaleResources.m_utc);
        drset.setCurrentValue(index, utcDateValue);
      }
      drset.next();
    }

    m_binder.addResultSet(outResultSetName, drset);
  }

  /**
   * This methord will reformat local time in UTC format to local time in local date format.
   *
   * @throws ServiceException
   * @throws DataException
   */
  public void parseUTCFormatToLocalDateFormat()
  throws ServiceException, DataException
  {
    // Three parameters: input set, output set and operator mode; the converted copy is stored
    // under the output name.
    if(m_currentAction.getNumParams() < 3)
    {
      throw new ServiceException("parseUTCFormatToLocalDateFormat methord requires three params");
    }

    String resultSetName = m_currentAction.getParamAt(0);
    String outResultSetName = m_currentAction.getParamAt(1);
    String isUseOperatorStr = m_currentAction.getParamAt(2);
    boolean isUseOperator = StringUtils.convertToBool(isUseOperatorStr, false);

    DataResultSet inDrset = (DataResultSet)m_binder.getResultSet(resultSetName);
    DataResultSet outDrset = parseUTCFormatToLocalDateFormatEx(inDrset, isUseOperator);
    m_binder.addResultSet(outResultSetName, outDrset);
  }

  /**
   *
   * @param inDrset
   * @param isUseOperator
   * @return
   * @throws ServiceException
   * @throws DataException
   */
  public DataResultSet parseUTCFormatToLocalDateFormatEx(DataResultSet inDrset, boolean isUseOperator)
  throws ServiceException, DataException
  {
    // Reverses convertDateValuesToUTCFormat using the same row selection. A value the UTC ODBC
    // parser rejects is parsed with the default parser instead, and either way the result is
    // written as a localized date. An empty copy is still returned.
    DataResultSet drset = new DataResultSet();
    drset.copy(inDrset);
    if(drset == null || drset.isEmpty())
    {
      return drset;
    }

    HashMap fieldType = new HashMap();
    String validOperators = m_dateOperator.toLowerCase();

    if(!isUseOperator)
    {
      fieldType = (HashMap)m_binder.m_blFieldTypes;
    }

    int index = ResultSetUtils.getIndexMustExist(drset, "value");
    drset.first();
    while(drset.isRowPresent())
    {
      boolean isParseDate = false;
      String fieldName = ResultSetUtils.getValue(drset, "field");
      String value = ResultSetUtils.getValue(drset, "value");
      if(isUseOperator)
      {
        String operator = ResultSetUtils.getValue(drset, "operator");
        if(validOperators.indexOf("," + operator.toLowerCase() + ",") >= 0)
        {
          isParseDate = true;
        }
      }
      else
      {
        String type = (String)fieldType.get(fieldName);
        if(type != null && type.equalsIgnoreCase("date") && value != null && value.length() > 0)
        {
          isParseDate = true;
        }
      }

      if(isParseDate)
      {
        Date tempDate = new Date();
        try{
           tempDate = LocaleResources.m_utcOdbcFormat.parseDate(value, null, null);
        }catch(Exception e){
           tempDate = LocaleResources.parseDate(value, null);
        }
        String dateValue = LocaleResources.localizeDate(tempDate, m_service);
        drset.setCurrentValue(index, dateValue);
      }
      drset.next();
    }

    return drset;
  }
  
  
  
  /**
   * Load environmental values to shared objects. The table contains key-value pairs
   * in its first two columns.
   * @param envResultSetName the environmental resultset name
   */
  public void loadEnvironmentalTableToSharedObjects(String envResultSetName)
  {
    // The key comes from column 0 and the value from column 1, and rows where either is null are
    // skipped. The table must exist.
    DataResultSet envResultSet = SharedObjects.getTable(envResultSetName);
    
    envResultSet.first();
    while(envResultSet.isRowPresent())
    {
      String key = envResultSet.getStringValue(0);
      String value = envResultSet.getStringValue(1);
      if(value != null && key != null)
      {
        SharedObjects.putEnvironmentValue(key, value); 
      }
      envResultSet.next();
    }
  }
  
  /* Run universal screening query parser on the local values named in the params
   *
   */
  public void rmaParseUniversalScreeningQueryText()
    throws DataException, ServiceException
  {
    // Each named local is parsed in turn by placing it in QueryText, where the parser reads it. A
    // blank value becomes "". '.' and '_' are escaped before parsing and unescaped afterwards, so
    // the parser leaves those characters as they were.
    if(m_service.isConditionVarTrue("skipParseUniversalScreeningQueryText"))
    {
      return;
    }
    
    m_service.setCachedObject("DataBinder", m_binder);
    CommonSearchConfig config = SearchIndexerUtils.getCommonSearchConfig(m_service);
    UniversalSearchQueryParser parser = new UniversalSearchQueryParser();
    parser.init("DATABASE", "%,_", config, null);
    
    // Preserve the original QueryText
    String oldQueryText = m_binder.getLocal("QueryText");

    int numActions = m_currentAction.getNumParams();
    for (int i=0; i<numActions; i++)
    {
      String queryKey = m_currentAction.getParamAt(i);
      String queryText = m_binder.getLocal(queryKey);
      if(queryText == null || queryText.trim().length() == 0)
      {
        m_binder.putLocal(queryKey, "");
      }
      else
      {
        // To avoid any UniversalSearchQueryParser issues with "_" or "." special chars, escape them
        queryText = StringUtils.addEscapeChars(queryText, '.', '_');
        m_binder.putLocal("QueryText", queryText);
        queryText = parser.parse(m_binder, m_service);
        queryText = StringUtils.removeEscapeChars(queryText, '.', '_');
        m_binder.putLocal(queryKey, queryText);
      }
    }
    
    // When QueryText was unset before, it keeps the last escaped input after the loop.
    if(oldQueryText != null)
    {
      m_binder.putLocal("QueryText", oldQueryText);
    }
    
  }
  
  public void preparePaginationResultSet()
    throws DataException, ServiceException
  {
    // Acts only when RmaUsePageNavigation is "true". Rows whose getCurrentRow index lies from
    // startRow up to, but not including, startRow + N go to the subset, where N is lastResultCount
    // from the user's pne_portal topic (default 20); startRow 40 with N 20 copies rows 40 to 59.
    if(m_currentAction.getNumParams() < 2)
    {
      throw new ServiceException("preparePaginationResultSet methord requires two params");
    }
    
    String rmaUsePageNavigation = SharedObjects.getEnvironmentValue("RmaUsePageNavigation");
    if(rmaUsePageNavigation != null && rmaUsePageNavigation.equalsIgnoreCase("true"))
    {
      String fullSetName = m_currentAction.getParamAt(0);
      String subSetName = m_currentAction.getParamAt(1);
      DataResultSet subSet = new DataResultSet();
      DataResultSet fullSet = new DataResultSet();
      fullSet.copy(m_binder.getResultSet(fullSetName));
      
      subSet.copyFieldInfo(fullSet);
      TopicInfo topicInfo = UserProfileUtils.getTopicInfo(m_service, "pne_portal");
      int numRows = NumberUtils.parseInteger(topicInfo.m_data.getAllowMissing("lastResultCount"), 20);
      
      String startRowValue = m_binder.getLocal("startRow");      
      int startRow = 0;
       
      if((startRowValue != null) && (!startRowValue.equals("")))
        startRow = new Integer(startRowValue).intValue();
      
      fullSet.first();      
      while(fullSet.isRowPresent())
      {
        int currentRow = fullSet.getCurrentRow();
        if((currentRow >= startRow) && (currentRow < startRow+numRows))
          subSet.addRowWithList(fullSet.getRowAsList(currentRow));
          
        fullSet.next();           
      }
    
      m_binder.addResultSet(subSetName, subSet);    
    }
  }
  
  /**
   * The key local must be non-empty. Its value is hashed by
   * RecordsProcessingUtils.sha1UuencodeHashReplaceSpecialCharacters, upper-cased or not according
   * to useUpperCaseKey for dDocName, and stored in the second parameter's local.
   */
  public void createHashedKey()
    throws DataException, ServiceException
  {
    String key = m_currentAction.getParamAt(0);
    String fieldName = m_currentAction.getParamAt(1);
    String value = m_binder.getLocal(key);
    
    if(value == null || value.length() == 0)
    {
        String msg = LocaleUtils.encodeMessage("csRmaKeyValueIsNotSpecified",
                                                null,
                                                key);
        m_service.createServiceException(null, msg);
    }
    
    boolean useUpperCaseKey = RecordsProcessingUtils.useUpperCaseKey(m_workspace, "dDocName");
    String fieldValue = RecordsProcessingUtils.sha1UuencodeHashReplaceSpecialCharacters(value, useUpperCaseKey);
    m_binder.putLocal(fieldName, fieldValue);
  }
  
  /**
   * Builds a JavaScript concatenation from the locals named in nextDialogParams: "a,b" gives
   * '&a='+encodeURIComponent('v1')+'&b='+encodeURIComponent('v2'). Names and values both pass
   * through escapeJsString, and empty values are skipped. nextParams is written only when
   * something was produced.
   */
  public void rmaConfirmDialogCreateNextParams()
    throws DataException, ServiceException
  {
    String paramList = m_binder.getAllowMissing("nextDialogParams");
    String nextParams = "";
    if(paramList != null && paramList.length() > 0)
    {
      String[] params = paramList.split(",");
      for(int i=0; i<params.length; i++)
      {
        String paramValue = m_binder.getAllowMissing(params[i]);
        if(paramValue != null && paramValue.length() > 0)
        nextParams += (i>0 ? "+" : "")+"'&"+ escapeJsString(params[i]) +"='+encodeURIComponent('"+ escapeJsString(paramValue) +"')";
      }
    }
    
    if(nextParams.length() > 0)
    {
      m_binder.putLocal("nextParams", nextParams);
    }
  }

  // Escapes a value for use inside a single-quoted JavaScript string
  protected static String escapeJsString(String value)
  {
    // Backslashes are escaped first so that the backslashes added by the later replacements are
    // not doubled. Both kinds of quote and '<' become escapes, and CR and LF become \r and \n,
    // which keeps the result on one line.
    return value.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\x22").replace("<", "\\x3C")
        .replace("\r", "\\r").replace("\n", "\\n");
  }

  /**
   * Records the keys from rmaGetDeleteRowValues as a history entry through
   * TableModHistoryUtils.insertEntry; rmaRemoveDeletedRows takes the same keys out again.
   */
  public void rmaAddToDeleteRows()
    throws DataException
  {
    String[] deleteValues = rmaGetDeleteRowValues();
    String tableName = deleteValues[0];
    String columnNameListStr = deleteValues[1];
    String valueListStr = deleteValues[2];
    String sourceName = deleteValues[3];
    TableModHistoryUtils.insertEntry(m_workspace, tableName, valueListStr, columnNameListStr, "", sourceName, "", true);
  }

  /**
   * External sources delete through DdeletedRowsBySource with dSourceID; everything else uses
   * DdeletedRows.
   */
  public void rmaRemoveDeletedRows()
    throws DataException
  {
    String[] deleteValues = rmaGetDeleteRowValues();
    String tableName = deleteValues[0];
    String columnNameListStr = deleteValues[1];
    String valueListStr = deleteValues[2];
    String sourceName = deleteValues[3];
    
    DataBinder binder = new DataBinder();
    binder.putLocal("dTable", tableName);
    binder.putLocal("dPKColumns", columnNameListStr);
    binder.putLocal("dPrimaryKeys", valueListStr);
    binder.putLocal("dSourceID", sourceName);
    if(sourceName.length() > 0)
      m_workspace.execute("DdeletedRowsBySource", binder);
    else
      m_workspace.execute("DdeletedRows", binder);
  }
  
  /**
   *
   * param0: objectType (series, category, folder, freeze, period, supplementalMarking, classifiedMarking, ...)
   * param1: optional "isExternal"
   *
   * @return String[] with tableName, columnNameList, valueList and sourceName
   * @throws DataException ;
   */
  protected String[] rmaGetDeleteRowValues()
    throws DataException
  {
    // Maps the object type, ignoring case, to a table and its key columns, then joins the locals
    // of those columns with commas in the same order, using "" for missing ones. For
    // freezeReasonsMap, internal keys are dDocName,dRevisionID,dFreezeID, giving values like
    // "DOC1,3,F1". With isExternal, dRevisionID is dropped and dSource supplies the source name.
    String objectType = m_currentAction.getParamAt(0);
    boolean isExternal = false;
    int numActions = m_currentAction.getNumParams();
    if(numActions > 1)
    {
      String param = m_currentAction.getParamAt(1);
      if(param.equals("isExternal"))
      {
        isExternal = true;
      }
    }

    String tableName = null;
    String columnListStr = null;
    if(objectType.equalsIgnoreCase("series"))
    {
      tableName = "series";
      columnListStr = "dSeriesID";
    }
    else if(objectType.equalsIgnoreCase("category"))
    {
      tableName = "categories";
      columnListStr = "dCategoryID";
    }
    else if(objectType.equalsIgnoreCase("folder"))
    {
      tableName = "folders";
      columnListStr = "dFolderID";
    }
    else if(objectType.equalsIgnoreCase("freeze"))
    {
      tableName = "freezereasons";
      columnListStr = "dFreezeID";
    }
    else if(objectType.equalsIgnoreCase("period"))
    {
      tableName = "periods";
      columnListStr = "dPeriodUnits";
    }
    else if(objectType.equalsIgnoreCase("supplementalMarking"))
    {
      tableName = "supplementalmarkings";
      columnListStr = "dSupplementalMarking";
    }
    else if(objectType.equalsIgnoreCase("classifiedMarking"))
    {
      tableName = "classifiedmarkings";
      columnListStr = "dClassifiedMarking";
    }
    else if(objectType.equalsIgnoreCase("customTrigger"))
    {
      tableName = "customsubjecttriggers";
      columnListStr = "dTriggerName";
    }
    else if(objectType.equalsIgnoreCase("recurringTrigger"))
    {
      tableName = "recurringtriggers";
      columnListStr = "dTriggerName";
    }
    else if(objectType.equalsIgnoreCase("recurringTriggerDate"))
    {
      tableName = "recurringtriggersdates";
      columnListStr = "dTriggerName,dTriggerPeriod";
    }
    else if(objectType.equalsIgnoreCase("eventTrigger"))
    {
      tableName = "eventtriggers";
      columnListStr = "dTriggerName";
    }
    else if(objectType.equalsIgnoreCase("customSupplementalField"))
    {
      tableName = "customsupplementalfield";
      columnListStr = "MarkingName";
    }
    else if(objectType.equalsIgnoreCase("dispositionAction"))
    {
      tableName = "dispositionactions";
      columnListStr = "dActionID";
    }
    else if(objectType.equalsIgnoreCase("classificationGuide"))
    {
      tableName = "derivedfrom";
      columnListStr = "dDerivedFromID";
    }
    else if(objectType.equalsIgnoreCase("classificationTopic"))
    {
      tableName = "derivedfromtopic";
      columnListStr = "dDerivedFromID,dTopicName";
    }
    else if(objectType.equalsIgnoreCase("freezeReasonsMap"))
    {
      tableName = "freezereasonsmap";
      if(isExternal)
      {
        columnListStr = "dDocName,dFreezeID";
      }
      else
      {
        columnListStr = "dDocName,dRevisionID,dFreezeID";
      }
    }

    String[] deletedValues = new String[4];
    deletedValues[0] = tableName;
    deletedValues[1] = columnListStr;

    String valueListStr = "";
    Vector<String> columnNameList = StringUtils.parseArrayEx(columnListStr, ',', '^', true);
    int numColumns = columnNameList.size();
    for(int i=0; i<numColumns; i++)
    {
      String columnName = columnNameList.elementAt(i);
      String columnValue = m_binder.getLocal(columnName);
      if(columnValue == null)
      {
        columnValue = "";
      }
      if(i > 0)
      {
        valueListStr += ",";
      }
      valueListStr += columnValue;
    }
    deletedValues[2] = valueListStr;

    String sourceName = "";
    if(isExternal)
    {
      sourceName = m_binder.getLocal("dSource");
      if(sourceName == null)
      {
        sourceName = "";
      }
    }
    deletedValues[3] = sourceName;

    return deletedValues;
  }
  /**
   * The single-query form of the per-source runners: the same select mode and the same controlFlag
   * checks on bits 2 and 0x10, for one query name.
   */
  public static void executeItemExistenceQuery(String queryName, String selectQueryStr, int controlFlag, DataBinder binder, Service s) throws ServiceException, DataException
  {
    Workspace ws = s.getWorkspace();
    boolean selectQuery = false;
    if (selectQueryStr != null && selectQueryStr.length() > 0) {
        selectQuery = (selectQueryStr != null && selectQueryStr.equals("selectQuery"));
    }

    ResultSet rset = null;
    if(selectQuery)
    {
      rset = ws.createResultSet(queryName, binder);
    }
    else
    {
      ws.execute(queryName, binder);
    }
    
    if(selectQuery)
    {
      if(rset == null || !rset.isRowPresent())
      {
        if ((controlFlag & 2) != 0) {
          s.testAndCreateServiceException(null, null);
        }
      }
      else
      {
         // there will be at least one row selected
         if ((controlFlag & 0x10) != 0) {
           s.testAndCreateServiceException(null, null);
         }
      }
    }
  }
  
  /**
   * Set the localdata to put the trigger date fields to nothing. This method is to be used
   * to clear the trigger dates when items are going out of repository.
   * Params: "isInternal" when this is an internal object, the name of the old document
   * info set of content, the trigger date field name, and the name of the query for
   * updating the content table.
   *
   * @throws DataException
   * @throws ServiceException
   */
   public void rmaClearTriggerDates()
   throws DataException, ServiceException
   {
     // Needs four parameters: "isInternal" or anything else, the old document set, the date field
     // and the update query. It sets IsClearTriggerDates and returns early when the old document
     // set is missing.
     int numParams = m_currentAction.getNumParams();
     if (numParams < 4)
     {
       return;
     }
     m_service.setConditionVar("IsClearTriggerDates", true);
     boolean isInternal = false;
     boolean isObsoleteDateCleared = false;
     String isInternalStr = m_currentAction.getParamAt(0);
     if(isInternalStr.equals("isInternal"))
     {
       isInternal = true;
     }
     
     String oldDocInfoSetName = m_currentAction.getParamAt(1);
     DataResultSet oldDocInfoSet = (DataResultSet)m_binder.getResultSet(oldDocInfoSetName);
     if(oldDocInfoSet == null)
     {
       return;
     }
     
     String dateFieldName = m_currentAction.getParamAt(2);
     String updateQueryName = m_currentAction.getParamAt(3);

     // For the review date: when the local review date is set, internal items delete their
     // rmatriggerdates row right away, and the method returns without recording history. When it
     // is empty, nothing is cleared, but history is still recorded below.
     if (dateFieldName.equals("xRecordReviewDate"))
     {
      String reviewDateStr = m_binder.getLocal("xRecordReviewDate");
      if (reviewDateStr != null && reviewDateStr.length() > 0)
      {
        if(isInternal)
        {
          DataBinder deleteBinder = new DataBinder();
          deleteBinder.putLocal("dTable", "rmatriggerdates");
          deleteBinder.putLocal("dPKColumns", "dDocName,dRevisionID,dateField");
          String docName = ResultSetUtils.getValue(oldDocInfoSet, "dDocName");
          String revisionID = ResultSetUtils.getValue(oldDocInfoSet, "dRevisionID");
          String primaryKeysStr = docName + "," + revisionID + "," + dateFieldName;
          deleteBinder.putLocal("dPrimaryKeys", primaryKeysStr);
          m_workspace.execute("DdeletedRows", deleteBinder);
        }       
        return;
      }
     }
     else
     {
       Date currentFieldDate = ResultSetUtils.getDateValue(oldDocInfoSet, dateFieldName);
       Date cancelledDate = ResultSetUtils.getDateValue(oldDocInfoSet, "xRecordCancelledDate");
       Date expiredDate = ResultSetUtils.getDateValue(oldDocInfoSet, "xRecordExpirationDate");
       Date rescindedDate = ResultSetUtils.getDateValue(oldDocInfoSet, "xRecordRescindedDate");
       Date obsoleteDate = ResultSetUtils.getDateValue(oldDocInfoSet, "xRecordObsoleteDate");
       // Nothing is cleared when the old row has no value for the field.
       if(currentFieldDate == null)
       {
         return;
       }
       
       // The obsolete date is not cleared while a cancelled, expired or rescinded date still
       // exists.
       if(dateFieldName.equals("xRecordObsoleteDate"))
       {
         if(cancelledDate != null || expiredDate != null || rescindedDate != null)
         {
           return;
         }
       }
       else if(obsoleteDate != null)
       {
         // The obsolete date is recomputed only when it equals the date being cleared; otherwise
         // it is kept.
         if(!obsoleteDate.equals(currentFieldDate))
         {
           // The obsolete date is not the same as the current field date and we therefore do not need to
           // recalulcate the obsolete date or null it
         }
         else
         {
           // The obsolete date is equals the current field date and we therefore need to change
           // the obsolete date (to the next lowest value or null)
           Date newObsoleteDate = null;
           // The new obsolete date is the earliest of the other three dates, leaving out the one
           // being cleared. When expiration is cleared and the cancelled date is earlier than the
           // rescinded date, the cancelled date wins. With neither set, the obsolete date becomes
           // "", and a history entry for it is added below.
           if(!dateFieldName.equals("xRecordCancelledDate") && cancelledDate != null)
           {
             if(newObsoleteDate == null || cancelledDate.before(newObsoleteDate))
             {
               newObsoleteDate = cancelledDate;
             }
           }
           if(!dateFieldName.equals("xRecordExpirationDate") && expiredDate != null)
           {
             if(newObsoleteDate == null || expiredDate.before(newObsoleteDate))
             {
               newObsoleteDate = expiredDate;
             }
           }
           if(!dateFieldName.equals("xRecordRescindedDate") && rescindedDate != null)
           {
             if(newObsoleteDate == null || rescindedDate.before(newObsoleteDate))
             {
               newObsoleteDate = rescindedDate;
             }
           }
           String obsoleteDateStr = "";
           isObsoleteDateCleared = true;
           if(newObsoleteDate != null)
           {
             obsoleteDateStr = LocaleResources.m_odbcFormat.format(newObsoleteDate, null);
             isObsoleteDateCleared = false;
           }
           m_binder.putLocal("xRecordObsoleteDate", obsoleteDateStr);
           if(isInternal)
           {
             m_workspace.execute("UrecordsObsoleteDate", m_binder);
           }
         }
       }
       // The field is cleared in local data, and internal items run the update query with
       // m_binder.
       m_binder.putLocal(dateFieldName, "");
       if(isInternal)
       {
         m_workspace.execute(updateQueryName, m_binder);
       }
     }
     
     // History keys: internal items use dDocName,dRevisionID,dateField, giving
     // "DOC1,3,xRecordExpirationDate"; external items use dDocName,dateField together with dSource
     // as the source.
     String primaryKeysStr = null;
     String valueStartStr = null;
     String sourceName = null;
     if(isInternal)
     {
       primaryKeysStr = "dDocName,dRevisionID,dateField";
       String docName = m_binder.getLocal("dDocName");
       String revisionID = m_binder.getLocal("dRevisionID");
       valueStartStr = docName + "," + revisionID;
       sourceName = "";
     }
     else
     {
       primaryKeysStr = "dDocName,dateField";
       String docName = m_binder.getLocal("dDocName");
       valueStartStr = docName;
       sourceName = m_binder.getLocal("dSource");
     }
     if(isObsoleteDateCleared)
     {
       String valueListStrForObsolete = valueStartStr + ",xRecordObsoleteDate";
       TableModHistoryUtils.insertEntry(m_workspace, "rmatriggerdates", valueListStrForObsolete, primaryKeysStr, "", sourceName, "", true);
     }
     String valueListStr = valueStartStr + "," + dateFieldName;
     TableModHistoryUtils.insertEntry(m_workspace, "rmatriggerdates", valueListStr, primaryKeysStr, "", sourceName, "", true);
   }
   
   public void rmaCheckUrmAgentSecurity()
   throws DataException, ServiceException
   {
     // Does nothing unless IsUrmAgentInstalled is set; then the call is allowed only when the
     // UrmAgentAllowServiceCall condition is true, and otherwise it throws.
     boolean isUrmAgentInstalled = SharedObjects.getEnvValueAsBoolean("IsUrmAgentInstalled", false);
     if(!isUrmAgentInstalled)
     {
       return;
     }
     boolean isAllow = m_service.isConditionVarTrue("UrmAgentAllowServiceCall");
     
     if(isAllow)
     {
       return;
     }
     throw new ServiceException("csRmaUrmAgentServiceCallNotAllowed");
   }
   
   public void setSoftTran()
   throws DataException, ServiceException
   { 
     // Caches UseSoftTran as TRUE on the service for later steps to read.
     m_service.setCachedObject("UseSoftTran", Boolean.TRUE);
   }
   
   public void doActionRepeatQuery()
     throws ServiceException, DataException
   {
     // Four parameters: count query, row query, the set name published to the subservice, and the
     // subservice itself.
     String countQuery = m_currentAction.getParamAt(0);
     String query = m_currentAction.getParamAt(1);
     String nameOfRset = m_currentAction.getParamAt(2);
     String subService = m_currentAction.getParamAt(3);
     
     doActionRepeatQueryEx(countQuery, query, nameOfRset, subService);
   }
   
   public void doActionRepeatQueryEx(String countQuery, String query, String nameOfRset, String subService)
     throws ServiceException, DataException
   {
     // Runs the query and the subservice in batches until the rows copied reach the count query's
     // total. With a total of 450 and RmaMaxNumRsetCopy 200, the passes copy 200, 200 and 50, and
     // the third copy is not cut off, which ends the loop. Without a count query, the total stays
     // 0 and nothing runs. Each pass runs the query afresh, so it sees rows as the subservice left
     // them.
     DataResultSet drset = new DataResultSet();
     boolean continueSearch = true;
     int maxCopyRows = SharedObjects.getEnvironmentInt("RmaMaxNumRsetCopy", 200);
     int totalCount = 0;
     int count = 0;
     int progressCount = 0;
     
     if(countQuery != null && countQuery.length() > 0)
     {
       ResultSet countSet = m_workspace.createResultSet(countQuery, m_binder);
       String countStr = (countSet).getStringValue(0);
       totalCount =  NumberUtils.parseInteger(countStr, 0);
       Report.trace("rma", "System will run '"+subService+"' for each row in results set of '"+query+"' query (total count: "+totalCount+".", null); 
     }
     
     while(continueSearch && count < totalCount)
     {
       ResultSet rset = m_workspace.createResultSet(query, m_binder);
       if(rset != null && rset.isRowPresent())
       {
         // Copy this result set into a non persistent and non forward only result set.
         // Next calls (through subservice) will not work with forward only & and persistent result sets.
         drset.copy(rset, maxCopyRows);
         // A copy that was cut off means more rows remain, so the loop continues; count grows by
         // the rows copied.
         continueSearch = drset.isCopyAborted();
         count += drset.getNumRows();
       }
       else
         continueSearch = false;

       // The copied batch is published under nameOfRset for the subservice. A failing subservice
       // is traced and the loop goes on.
       if(drset.isRowPresent())
       {
         m_binder.addResultSet(nameOfRset, drset);
         try{
            m_service.executeService(subService);
            Report.trace("rma", "Successfully executed '"+subService+"' "+ progressCount++, null);
         }catch(Exception e)
         {
           Report.trace("rma", "Failed executed '"+subService+"' "+ progressCount++, null);
         }
       }
     }
   }

  /**
   *
   * @param isVitalProcessing
   * @param isRecord
   * @param isAll
   * @return
   */
   public static String getVitalOrDispositionFilterName(boolean isVitalProcessing, boolean isRecord, boolean isAll)
   {
     // Builds the name from its parts: (true, true, true) gives "rmaAllVitalRecordsProcessing",
     // and (false, false, false) gives "rmaDispositionFoldersProcessing".
     StringBuffer filterName = new StringBuffer("rma");
     if(isVitalProcessing)
     {
       if(isAll)
       {
         filterName.append("All");
       }
       filterName.append("Vital");
     }
     else
     {
       if(isAll)
       {
         filterName.append("All");
       }
       filterName.append("Disposition");
     }
     if(isRecord)
     {
       filterName.append("RecordsProcessing");
     }
     else
     {
       filterName.append("FoldersProcessing");
     }
     return filterName.toString();
   }

   /**
    *
    * @param binder
    * @return
    * @throws ServiceException
    * @throws DataException
    *
    * Retrieve archive format from the binder's schema ID or admin env. Supported formats are
    * "hda", "xml", a schema ID, and "csv", which is used for anything else.
    */

   public String rmaGetArchiveFormat(DataBinder binder)
     throws ServiceException, DataException
   {
     binder.getLocal("dLocationType");
     // dSchemaID wins over the RmaArchiveMetaFormat environment value. Only "hda", "xml" or an
     // integer schema ID are kept, and a missing value or anything else becomes "csv".
     String archiveFormat = "hda";
     String schemaID = binder.getLocal("dSchemaID");
     if(schemaID != null && schemaID.length() > 0)
     {
       archiveFormat = schemaID;
     }
     else
     {
       archiveFormat = SharedObjects.getEnvironmentValue("RmaArchiveMetaFormat");
     }

     if(archiveFormat == null)
     {
       archiveFormat = "csv";
     }
     else
     {
       if(!(archiveFormat.equals("hda") || archiveFormat.equals("xml") || NumberUtils.isInteger(archiveFormat)))
       {
         archiveFormat = "csv";
       }
     }

     return archiveFormat;
   }

   /**
    *
    * @param drset
    * @param zipFile
    * @param isRecord
    * @param archiveFormat
    * @throws java.io.IOException
    * @throws ServiceException
    * @throws DataException
    * 
    * This writes the record/folder metadata of the current row to the given file in the given format.
    */
   public void rmaWriteMetadataForZipArchive(MutableResultSet drset, File zipFile, boolean isRecord, String archiveFormat)
     throws IOException, ServiceException, DataException
   {
     // Writes only the current row's values, as properties, in the chosen format. hda is written
     // through ResourceUtils, while the other formats open zipFile as a stream and close it in
     // finally.
     FileOutputStream fos = null;
     boolean isHdaFormat = archiveFormat.equals("hda");
     try
     {
       if(!isHdaFormat)
       {
         fos = new FileOutputStream(zipFile);
       }
       
       int numFields = drset.getNumFields();
       for(int i=0; i<numFields; i++)
       {
         FieldInfo fi = new FieldInfo();
         drset.getIndexFieldInfo(i, fi);
         // Fields of type 5 are read with getDateValue and rewritten in the system date format, so
         // every format stores the same date text.
         if(fi.m_type == 5)
         {
           Date dte = drset.getDateValue(i);
           if(dte != null)
           {
             String dateStr = LocaleResources.m_systemDateFormat.format(dte, null);
             drset.setCurrentValue(i, dateStr);
           }
         }
       }

       // Rename fields as given in dFieldMap ("old:new#old:new")
       String fieldMap = m_binder.getAllowMissing("dFieldMap");
       if(fieldMap != null && fieldMap.length() > 0)
       {
         // Renames columns listed as pairs such as "xTitle:Title#xAuthor:Author"; entries without
         // exactly one ':' are ignored.
         String[] fields = fieldMap.split("#");

         for(int i=0; i<fields.length; i++)
         {
           if(fields[i].length() > 0)
           {
             String[] renameFields = fields[i].split(":");
             if(renameFields.length == 2)
             {
               drset.renameField(renameFields[0],renameFields[1]);
             }
           }
         }
       }
       Properties props = drset.getCurrentRowProps();

       String dateFormatStr = LocaleResources.m_systemDateFormat.toPattern();
       // hda goes through ResourceUtils.serializeDataBinder into zipFile's directory and name, so
       // no stream is opened for it.
       if(archiveFormat.equals("hda"))
       {
         DataBinder data = new DataBinder();
         data.setLocalData(props);
         data.m_blDateFormat = LocaleResources.m_systemDateFormat;
         String filePath = zipFile.getAbsolutePath();
         String dir = FileUtils.getDirectory(filePath);
         String fileName = FileUtils.getName(filePath);
         ResourceUtils.serializeDataBinder(dir, fileName, data, true, false);
       }
       else if(archiveFormat.equals("csv"))
       {
         // csv writes a "Name,Value" header, then a blDateFormat line, then one "key,\"value\""
         // line per property, with each value passed through csvEncodeValue.
         RecordsProcessingUtils.writeStreamLine(fos, "Name,Value", false);
         RecordsProcessingUtils.writeStreamLine(fos, "blDateFormat,\"" + RecordsProcessingUtils.csvEncodeValue(dateFormatStr) + "\"", false);
         
         Enumeration enumSet = props.keys();
         
         while(enumSet.hasMoreElements())
         {
           String key = (String)enumSet.nextElement();
           String value = props.getProperty(key);
           RecordsProcessingUtils.writeStreamLine(fos, key + ",\"" + RecordsProcessingUtils.csvEncodeValue(value) + "\"", false);
         }
       }
       else if(archiveFormat.equals("xml"))
       {
         // The xml root is RecordMeta or FolderMeta. Keys are used as element names without
         // escaping, while values and the date pattern are escaped.
         RecordsProcessingUtils.writeStreamLine(fos, "<?xml version='1.0' encoding='utf-8'?>", true);

         if(isRecord)
         {
           RecordsProcessingUtils.writeStreamLine(fos, "<RecordMeta>", true);
         }
         else
         {
           RecordsProcessingUtils.writeStreamLine(fos, "<FolderMeta>", true);
         }
         
         RecordsProcessingUtils.writeStreamLine(fos, "<blDateFormat>" + StringUtils.encodeXmlEscapeSequence(dateFormatStr) + "</blDateFormat>", true);
         
         Enumeration enumSet = props.keys();
         
         while(enumSet.hasMoreElements())
         {
           String key = (String)enumSet.nextElement();
           String value = props.getProperty(key);
           RecordsProcessingUtils.writeStreamLine(fos, "<" + key + ">" + StringUtils.encodeXmlEscapeSequence(value) + "</" + key + ">", true);
         }
         
         if(isRecord)
         {
           RecordsProcessingUtils.writeStreamLine(fos, "</RecordMeta>", true);
         }
         else
         {
           RecordsProcessingUtils.writeStreamLine(fos, "</FolderMeta>", true);
         }
         
       }
       else if(NumberUtils.isInteger(archiveFormat))
       {
         // A numeric format is treated as a schema ID and handed to
         // RmaImportExportSchemaSAXTransformer, which writes record or folder XML to the stream.
         String schemaID = archiveFormat;
         RmaImportExportSchemaSAXTransformer trans = new RmaImportExportSchemaSAXTransformer(m_service, m_workspace, schemaID, false);

         if(isRecord)
         {
           trans.generateRecordXML(fos, props);
         }
         else
         {
           trans.generateFolderXML(fos, props);
         }
       }
     }
     finally
     {
       if(fos != null)
       {
         fos.close();
       }
     }
   }

   /**
    * This method will check if dUser is part of  "rmareviewers"(RmaReviewers) group ot not.
    * @throws DataException
    * @throws ServiceException
    */

   public void checkIsRmaReviewer()
     throws DataException, ServiceException
   {
     // Both checks run. A user outside RmaReviewers replaces csRmaUserNotFound with
     // csRmaUserNotRmaReviwer, and whichever message results goes to createServiceException.
     String dUser = m_binder.getLocal("dUser");

     IdcMessage msg = null;
     if(dUser == null || dUser.length() == 0)
     {
       msg = new IdcMessage("csRmaUserNotFound");
     }
     
     if(!RecordsProcessingUtils.isUserMemberOfUserAliase("RmaReviewers", dUser))
     {
       msg = new IdcMessage("csRmaUserNotRmaReviwer", dUser);
     }
     if(msg != null)
     {
       m_service.createServiceException(msg);
     }
   }
   /**
    * This method goes through the multi disposition parent and child steps configuration (MultiDispositionStepsMap)
    * to check for parent name. It will replace the child dispAction with the parent so that retention manager will be
    * able to process multi different dispositions in one step.
    *
    * @param dispAction
    * @return
    */
   public String checkForMultiDispositionParentName(String dispAction)
   {
     // The first row of MultiDispositionStepsMap whose dDispAction matches replaces the action
     // with its dDispActionKey. Without a match, or without the table, the action is returned
     // unchanged.
     if(dispAction == null || dispAction.length() == 0)
     {
       return dispAction;
     }
     
     DataResultSet multiSteps = SharedObjects.getTable("MultiDispositionStepsMap");
     if(multiSteps == null || multiSteps.isEmpty())
     {
       return dispAction;
     }
     
     (multiSteps).first();
     while((multiSteps).isRowPresent())
     {
       if(dispAction.equals((multiSteps).getStringValueByName("dDispAction")))
       {
         dispAction = (multiSteps).getStringValueByName("dDispActionKey");
         break;
       }
       (multiSteps).next();
     }
     
     return dispAction;
   }
   
   public static CommonSearchConfig retrieveSearchConfig(ExecutionContext ctxt)
   {
     // The search config cached in the context is used first, and the one in globalObjects is the
     // fallback; the result can be null.
     CommonSearchConfig csc = null;
     if(ctxt != null)
     {
       csc = (CommonSearchConfig)ctxt.getCachedObject("CommonSearchConfig");
     }
     if(csc == null)
     {
       csc = (CommonSearchConfig)SharedObjects.getObject("globalObjects", "CommonSearchConfig");
     }
     return csc;
   }
   
   /**
    * Remove the deleted rows entries of the rma trigger dates that are set on the folder/record
    * @param binder
    * @param ws 
    * @param dSource
    * @throws DataException
    */
  public void removeRMATriggerDatesFromDeletedRowsTable(DataBinder binder, Workspace ws, String dSource) throws DataException
  {
    // An empty dSource, or "CS", counts as internal. For each of the five trigger date fields with
    // a non-empty local value, the matching deleted-rows entry is removed: internal by
    // dDocName,dRevisionID,dateField through DdeletedRows, and external by dDocName,dateField plus
    // dSourceID through DdeletedRowsBySource.
    boolean isInternal = false;
    if(dSource == null || dSource.length() <= 0 || dSource.equalsIgnoreCase("CS"))
    {
      isInternal = true;
    }
    String[] dateFields = {"xRecordCancelledDate", "xRecordExpirationDate", "xRecordRescindedDate", "xRecordObsoleteDate", "xRecordReviewDate"};
    int numDateFields = dateFields.length;
    
    DataBinder deleteBinder = new DataBinder();
    deleteBinder.putLocal("dTable", "rmatriggerdates");
    if(isInternal)
    {
      deleteBinder.putLocal("dPKColumns", "dDocName,dRevisionID,dateField");
    }
    else
    {
      deleteBinder.putLocal("dSourceID", dSource);
      deleteBinder.putLocal("dPKColumns", "dDocName,dateField");
    }
    String docName = binder.getLocal("dDocName");

    for(int i=0; i<numDateFields; i++)
    {
      String dateField = dateFields[i];
      String dateValue = binder.getLocal(dateField);
      if(dateValue != null && dateValue.length() != 0)
      {
        if(isInternal)
        { 
          String revisionID = binder.getLocal("dRevisionID");
          String primaryKeysStr = docName + "," + revisionID + "," + dateField;
          deleteBinder.putLocal("dPrimaryKeys", primaryKeysStr);
          ws.execute("DdeletedRows", deleteBinder);
        }
        else
        {
          String primaryKeysStr = docName + "," + dateField;
          deleteBinder.putLocal("dPrimaryKeys", primaryKeysStr);
          ws.execute("DdeletedRowsBySource", deleteBinder);                                       
        }
      }
    }
  }
  
  public void getOldItemInfoForFreezeMetadataAudit()
    throws DataException
  {
    // Builds a one-row set of dID, dDocName and xIsFrozen (default "0") from the current row. When
    // the set, dID or dDocName is missing, nothing is stored.
    String rsetInfoName = m_currentAction.getParamAt(0);
    String rsetReturnName = m_currentAction.getParamAt(1);
    
    DataResultSet rset = (DataResultSet)m_binder.getResultSet(rsetInfoName);

    DataResultSet extInfoOld = new DataResultSet(new String[] {"dID", "dDocName", "xIsFrozen"});
    if(rset == null)
    {   
      return;
    }
    
    String dID = ResultSetUtils.getValue(rset, "dID");
    
    if(dID == null)
    {
      return;
    }
    
    String dDocName = ResultSetUtils.getValue(rset, "dDocName");
    if(dDocName == null)
    {
      return;
    }
    String xIsFrozen = ResultSetUtils.getValue(rset, "xIsFrozen");
    if(xIsFrozen == null)
    {
      xIsFrozen = "0";
    }
    
    Vector row = new Vector();
    row.add(dID);
    row.add(dDocName);
    row.add(xIsFrozen);
    extInfoOld.addRow(row);  
    m_binder.addResultSet(rsetReturnName, extInfoOld);
  }
 
  /**
   * Release info.
   * @param arg
   * @return
   */
  public static Object idcVersionInfo(Object arg)
  {
    // Ignores its argument and always returns the same fixed release-information string.
    return "releaseInfo=7.3.5.185,relengDate=2013-07-11 17:07:21Z,releaseRevision=$Rev: 104284 $";
  }
}
