/*
 * Registers a fixed set of records-management script functions and evaluates them when a page
 * template calls one. The constructor fills two parallel tables: a function name's position
 * matches a definition row whose first entry picks the switch case, the second the required
 * argument count, the next two whether the first two arguments become display strings, and the
 * last the return-type code. evaluateFunction checks the argument count and the user data, runs
 * the chosen case, and stores a single result in the last slot of the argument array. Most cases
 * load, filter or build result sets in the request binder, write binder locals, or compute a
 * boolean or string. The static helpers load column-only result sets for the base file plan and
 * collapse repeated field names.
 */
package norrano;

import commonutils.cache.CacheHandler;
import commonutils.credentialstore.CuCredentialStoreUtils;

import zendatra.common.EnvUtils;
import zendatra.common.ExecutionContext;
import zendatra.common.FileUtils;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ScriptExtensionsAdaptor;
import zendatra.common.ScriptInfo;
import zendatra.common.ScriptUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.common.VersionInfo;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.server.PageMerger;
import zendatra.server.Service;
import zendatra.server.script.ScriptExtensionUtils;
import zendatra.shared.PluginFilters;
import zendatra.shared.SecurityAccessListUtils;
import zendatra.shared.SecurityUtils;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserData;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

/**
 * Keeps no per-request state; each call works only through the context, binder and argument array
 * it is given.
 */
public class RmaScriptExtensions extends ScriptExtensionsAdaptor
{

  public RmaScriptExtensions()
  {
    // Both variable tables are empty, so this extension registers functions only.
    m_variableTable = new String[0];
    m_variableDefinitionTable = new int[0][];
    // Order matters: each name sits at the same index as its definition row, and that row's first
    // entry is the case number evaluateFunction switches on.
    m_functionTable = new String[] { "loadMetaDefinitionResultSet", "rsGetOptionLabel", "dateBefore", "filterRsetOptionListByUserMetaField", "hasRmaRights", "hasRmaAdminRights", "filterRsetOptionListForDocClassUpgrade", "filterRsetOptionListForDocClassDowngrade", "getUserClassificationMarkings", "rmaGetSubstringRset", "rmaGetPathRset", "isServerBuildVersionGE", "rmaLoadBaseFilePlan", "rmaRsRemoveRowsWithFieldDuplicates", "rmaGetCachedQuery", "rmaIsMarkCompleteAction", "loadExternalSourceRS", "rmaIsDispActionInfoOnly", "hasSubAdmin", "fieldNameToValueLoadToLocal", "isInNoDeleteCategory", "rmaRsLoad", "rmaPrepareMenu", "hasClassificationMarkings", "rmaGetRecordPathRset", "loadExtraRecordsFolderFormFields", "rmaEncrypt", "rmaDecrypt", "rmaLoadFavorites", "rmaHasClones", "rmaIsCloneable", "rmaGetSystemDefaultClassifications", "rmaCheckRestrictions", "rmaIsFolio", "rmaGetFilePlanCategories", "rmaHasContentChildren", "rmaGetDispositionParameterResources", "isRmaDispositionHasDisplayableResources", "filterReviewerList", "rmaGetManagedUserWorkspace", "isAppServerWAS", "validateQueryString"};
    // Row layout is {case, argument count, convert arg 1, convert arg 2, return-type code}. A 0 in
    // either convert slot turns that argument into a display string. For example {14, 3, 0, 0, -1}
    // makes rmaGetCachedQuery take exactly three arguments, with the first two converted up front
    // and the third converted inside its case. A negative count would skip the count check.
    m_functionDefinitionTable = new int[][] { { 0, 1, 0, -1, -1 }, { 1, 2, 0, 0, 0 }, { 2, 2, 0, 0, 1 }, { 3, 2, 0, 0, -1 }, { 4, 1, 0, 0, 1 }, { 5, 0, -1, 0, 1 }, { 6, 2, 0, 0, -1 }, { 7, 2, 0, 0, -1 }, { 8, 0, -1, -1, 0 }, { 9, 2, 0, 0, 0 }, { 10, 2, 0, 0, 0 }, { 11, 1, 0, 0, 1 }, { 12, 0, -1, -1, -1 }, { 13, 2, 0, 0, -1 }, { 14, 3, 0, 0, -1 }, { 15, 1, 0, -1, 1 }, { 16, 1, 0, -1, -1 }, { 17, 2, 0, 0, 1 }, { 18, 1, 0, 0, 1 }, { 19, 2, 0, 0, -1 }, { 20, 0, -1, -1, 1 }, { 21, 1, 0, -1, 1 }, { 22, 2, 0, 0, 1 }, { 23, 1, 0, 0, 1 }, { 24, 1, 0, -1, -1 }, { 25, 1, 0, -1, 1 }, { 26, 1, 0, 0, 0 }, { 27, 1, 0, 0, 0 }, { 28, 2, 0, 0, -1 }, { 29, 1, 0, -1, 1 }, { 30, 1, 0, -1, 1 }, { 31, 0, -1, -1, 0 }, { 32, 0, -1, -1, -1 }, { 33, 1, 0, -1, 1 }, { 34, 2, 0, 0, -1 }, { 35, 2, 0, 0, 1 }, { 36, 1, 0, -1, 0 }, { 37, 1, 0, -1, 1 }, { 38, 0, 0, 0, -1 }, { 39, 1, 0, 0, 0 }, { 40, 0, -1, -1, 1 },
            { 41, 1, 0, -1, 1 } };
  }

  @Override
  public boolean evaluateFunction(ScriptInfo info, Object[] args, ExecutionContext context)
    throws ServiceException
  {
    // The entry is the definition row registered for the called name.
    int[] config = (int[])(int[])info.m_entry;
    String function = info.m_key;
    // The last slot of args is reserved for the return value written at the end, so the real
    // argument count is one less. For example, rsGetOptionLabel("a","b") arrives as three slots,
    // giving nargs 2.
    int nargs = args.length - 1;
    int allowedParams = config[1];
    // The count must match exactly. Both too few and too many arguments fail here, as an
    // IllegalArgumentException rather than a ServiceException.
    if ((allowedParams >= 0) && (allowedParams != nargs))
    {
      String msg = LocaleUtils.encodeMessage("csScriptEvalNotEnoughArgs", null, function, "" + allowedParams);

      throw new IllegalArgumentException(msg);
    }

    Service service = ScriptExtensionUtils.getService(context);
    DataBinder binder = ScriptExtensionUtils.getBinder(context);
    UserData userData = (UserData)context.getCachedObject("UserData");
    // Cases 13, 14 and 40 never read userData, so only they run without a cached UserData. Every
    // other function fails here when it is missing.
    if ((userData == null) && (config[0] != 13) && (config[0] != 14) && (config[0] != 40))
    {
      String msg = LocaleUtils.encodeMessage("csUserDataNotAvailable", null, function);

      throw new ServiceException(msg);
    }

    String sArg1 = null;
    String sArg2 = null;

    // An argument is pre-converted only when its flag is 0. Otherwise sArg stays null and the case
    // either reads args directly or ignores it.
    if ((nargs > 0) && (config[2] == 0))
    {
      sArg1 = ScriptUtils.getDisplayString(args[0], context);
    }

    if ((nargs > 1) && (config[3] == 0))
    {
      sArg2 = ScriptUtils.getDisplayString(args[1], context);
    }

    // Each case fills only the variable matching its return-type code; computeReturnObject picks
    // the matching one at the end.
    boolean bResult = false;
    int iResult = 0;
    double dResult = 0.0D;
    Object oResult = null;

    switch (config[0])
    {
    // Copies a shared table into the binder under the same name. When the table is missing it only
    // traces, and oResult stays null.
    case 0:
    {
      String rsetName = sArg1;

      ResultSet rset = SharedObjects.getTable(rsetName);
      if (rset == null)
      {
        Report.trace(null, rsetName + " table is not available.", null);
      }
      else
      {
        binder.addResultSet(rsetName, rset);
        oResult = "";
      }
      break;
    }
    // Maps a stored value to its display label. It finds the row whose dValue equals the second
    // argument and returns that row's dOption. A missing set, a missing field or an unmatched
    // value returns the value itself. For example, value "A" with row (A, Alpha) gives "Alpha",
    // and "Z" with no row gives "Z".
    case 1:
    {
      DataResultSet rset = (DataResultSet)binder.getResultSet(sArg1);
      FieldInfo valueFieldInfo = new FieldInfo();
      FieldInfo optionFieldInfo = new FieldInfo();
      if ((rset != null) && (rset.first()) && (rset.getFieldInfo("dValue", valueFieldInfo)) && (rset.getFieldInfo("dOption", optionFieldInfo)))
      {
        int valueIndex = valueFieldInfo.m_index;
        int optionIndex = optionFieldInfo.m_index;
        Vector row = rset.findRow(valueIndex, sArg2);
        if (row == null)
        {
          oResult = sArg2;
        }
        else
        {
          oResult = row.elementAt(optionIndex);
        }
      }
      else
      {
        oResult = sArg2;
      }
      break;
    }
    case 2:
    {
      // An empty date makes evaluateFunction return false before any result is stored.
      if ((sArg1.length() == 0) || (sArg2.length() == 0))
      {
        return false;
      }
      Date date1 = LocaleResources.parseDate(sArg1, service);
      Date date2 = LocaleResources.parseDate(sArg2, service);
      // True when the first date is on or before the second, so equal dates give true.
      bResult = !date1.after(date2);
      break;
    }
    case 3:
    {
      String rsetName = sArg1;
      String userMetaFieldName = sArg2;
      // Filtering happens in the handler, keyed on the dValue column of the named set.
      NorraNoHandler.rmaFilterResultSetKeyByUserMetaField(service, binder, rsetName, "dValue", userMetaFieldName);

      oResult = "";
      break;
    }
    case 4:
      try
      {
        // This condition variable bypasses all rights checking.
        if (service.isConditionVarTrue("DoNotCheckRmaRight"))
        {
          bResult = true;
        }
        else
        {
          String rights = sArg1;
          // An empty or absent rights string leaves the result false.
          if ((rights != null) && (rights.length() > 0))
          {
            bResult = RmaAccessSecurityHandler.hasRmaRightsEx(userData, rights);

            if (bResult)
            {
              // After the rights match, plugin filters can veto it. The rights string and user
              // data are cached on the service so the filters can read them, and a filter answers
              // through the cached "hasRight" object.
              Workspace ws = service.getWorkspace();
              service.setCachedObject("rights", rights);
              service.setCachedObject("UserData", userData);
              PluginFilters.filter("hasRmaRights", ws, binder, service);
              Boolean hasRightsBool = (Boolean)service.getCachedObject("hasRight");
              // Only an explicit FALSE revokes the right; when no filter sets "hasRight", the
              // result stays true.
              if ((hasRightsBool != null) && (!hasRightsBool.booleanValue()))
              {
                bResult = false;
              }
              else
              {
                bResult = true;
              }
            }
          }
        }
      }
      catch (DataException e)
      {
        throw new ServiceException(e);
      }
      break;
    case 5:
      try
      {
        bResult = RmaAccessSecurityHandler.hasRmaAdminRightsEx(userData);
      }
      catch (DataException e)
      {
        throw new ServiceException(e);
      }
      break;
    case 6:
    {
      String rsetName = sArg1;
      String docRsetName = sArg2;
      // The binder value docfilterKeyName chooses the document field, defaulting to
      // xClassifiedMarkings. Cases 6 and 7 differ only in the final boolean passed to the handler.
      String docFieldName = binder.getActiveAllowMissing("docfilterKeyName");
      if ((docFieldName == null) || (docFieldName.length() <= 0))
      {
        docFieldName = "xClassifiedMarkings";
      }
      NorraNoHandler.rmaFilterResultSetKeyByDocMetaField(service, binder, rsetName, "dValue", docRsetName, docFieldName, true);

      oResult = "";
      break;
    }
    case 7:
    {
      String rsetName = sArg1;
      String docRsetName = sArg2;
      String docFieldName = binder.getActiveAllowMissing("docfilterKeyName");
      if ((docFieldName == null) || (docFieldName.length() <= 0))
      {
        docFieldName = "xClassifiedMarkings";
      }
      NorraNoHandler.rmaFilterResultSetKeyByDocMetaField(service, binder, rsetName, "dValue", docRsetName, docFieldName, false);

      oResult = "";
      break;
    }
    case 8:
    {
      oResult = "";
      Properties userProperties = userData.getProperties();
      String userMarkings = (String)userProperties.get("uClassifiedMarkings");
      // Wraps the configured order in ", " and "," so the returned tail ends with a separator.
      String classifiedMarkingOrder = ", " + SharedObjects.getEnvironmentValue("NorraNoClassifiedMarkingOrder") + ",";

      int theindex = 0;
      if (userMarkings != null)
      {
        // When the user has no markings, theindex stays 0, so the whole wrapped order string is
        // returned. When the user's value is not found, indexOf gives -1 and the user's own value
        // is returned unchanged.
        theindex = classifiedMarkingOrder.indexOf(userMarkings);
      }

      if (theindex >= 0)
      {
        // Returns the order from the user's marking onward. For example, order "A, B, C" becomes
        // ", A, B, C,", and user value "B" yields "B, C,".
        userMarkings = classifiedMarkingOrder.substring(theindex);
      }
      if (userMarkings == null)
        break;
      oResult = userMarkings;
      break;
    }
    case 9:
    {
      oResult = "";

      String inputString = sArg1;
      String separator = sArg2;
      // Removed first so that a set from an earlier call does not survive when the input is null.
      binder.removeResultSet("SUBSTRING_RSET");

      if (inputString != null)
      {
        if ((separator == null) || (separator.length() <= 0))
        {
          separator = ",";
        }
        // Only the first character of the separator is used, and '^' is the escape character. For
        // example, "a,b" produces rows "a" and "b" in the one-column SUBSTRING_RSET.
        Vector vSubstrings = StringUtils.parseArrayEx(inputString, separator.charAt(0), '^', true);

        DataResultSet outputRset = new DataResultSet(new String[] { "substring" });
        int size = vSubstrings.size();
        for (int i = 0; i < size; ++i)
        {
          Vector tempVector = outputRset.createEmptyRow();
          try
          {
            tempVector.setElementAt(vSubstrings.elementAt(i), 0);
            outputRset.addRow(tempVector);
          }
          catch (Exception e)
          {
            throw new ServiceException(e);
          }
        }

        outputRset.first();
        binder.addResultSet("SUBSTRING_RSET", outputRset);
      }
      break;
    }
    case 10:
    {
      oResult = "";
      String id = sArg1;
      String type = sArg2;
      binder.removeResultSet("INHERITED_PATH");

      // The path set is built only when the context is a Service, since the workspace comes from
      // it.
      if ((id != null) && (id.length() >= 0) && (type != null) && (type.length() >= 0) && (context instanceof Service))
      {
        Workspace ws = ((Service)context).getWorkspace();
        try
        {
          DataResultSet pathRset = NorraNoHandler.rmaGetPathEx(id, type, ws, binder);

          // Positioned on the first row before being exposed to the template.
          pathRset.first();
          binder.addResultSet("INHERITED_PATH", pathRset);
        }
        catch (Exception e)
        {
          throw new ServiceException(e);
        }
      }
      break;
    }
    case 11:
    {
      String version = sArg1;
      String csVersion = VersionInfo.getProductVersionInfo();
      if ((version != null) && (version.length() > 0))
      {
        // True when the running product version is not older than the given one. An empty argument
        // leaves the result false.
        bResult = !SystemUtils.isOlderVersion(csVersion, version);
      }
      break;
    }
    case 12:
    {
      // Loads the base file plan structures: the import/export manifest when present, then
      // categories, series, folders, dispositions, periods, triggers and external-source sets.
      String MANIFEST_SET_NAME = "ImportExportManifest";
      String CATEGORIES_SET_NAME = "CATEGORIES";

      DataResultSet manifestSet = SharedObjects.getTable(MANIFEST_SET_NAME);
      if (manifestSet != null)
      {
        binder.addResultSet(MANIFEST_SET_NAME, manifestSet);
      }
      try
      {
        Workspace ws = ((Service)context).getWorkspace();
        // Runs through the cache with a fixed key, the same way loadRsetStructureToBinder does for
        // the other sets.
        DataResultSet categoryRset = CacheHandler.getCachedQuery("__--__", NorraNoHandler.m_catMetaQuery, ws, binder);

        // Done before adding the dDispositionList column, so that merge sees each field name only
        // once.
        makeFieldsUnique(categoryRset);

        if (categoryRset != null)
        {
          Vector fieldVect = new Vector();
          FieldInfo fieldInfo = new FieldInfo();
          fieldInfo.m_name = "dDispositionList";
          fieldInfo.m_type = 6;
          fieldVect.add(fieldInfo);
          categoryRset.mergeFieldsWithFlags(fieldVect, 0);
          binder.addResultSet(CATEGORIES_SET_NAME, categoryRset);
        }

        loadRsetStructureToBinder(binder, ws, "SERIES", NorraNoHandler.m_seriesQuery);

        loadRsetStructureToBinder(binder, ws, "FOLDERS", NorraNoHandler.m_folderMetaQuery);

        loadRsetStructureToBinder(binder, ws, "Dispositions", NorraNoHandler.m_catFoldersDispositions);

        loadRsetStructureToBinder(binder, ws, "PERIODS", NorraNoHandler.m_periodQuery);

        loadRsetStructureToBinder(binder, ws, "TRIGGERS", new String[] { "QeventTrigger", "dTriggerName" });

        loadRsetStructureToBinder(binder, ws, "SUBJECT_TRIGGERS", new String[] { "QcustomSubjectTrigger", "dTriggerName" });

        loadRsetStructureToBinder(binder, ws, "RECURRING_TRIGGERS", new String[] { "QrecurringTrigger", "dTriggerName" });

        loadRsetStructureToBinder(binder, ws, "RECURRING_TRIGGER_DATES", new String[] { "QallRecurringTriggerDates", "dTriggerName" });

        // Any failure in this block is ignored. Sets added before the failure remain in the
        // binder, and later ones are absent.
        loadExternalSourcesStructureToBinder(binder, ws);
      }
      catch (Exception e)
      {
      }
      break;
    }
    case 13:
    {
      // Drops rows whose value in the named field repeats an earlier row, keeping the first. For
      // example, values a, b, a leave a, b.
      DataResultSet rset = (DataResultSet)binder.getResultSet(sArg1);
      try
      {
        int index = ResultSetUtils.getIndexMustExist(rset, sArg2);

        Properties tblFieldValues = new Properties();

        rset.first();
        while (rset.isRowPresent())
        {
          String tempString = rset.getStringValue(index);
          if (!tblFieldValues.containsKey(tempString))
          {
            tblFieldValues.setProperty(tempString, tempString);
            // The cursor advances only for kept rows; after a deletion the loop relies on
            // deleteCurrentRow leaving the cursor on the following row.
            rset.next();
          }
          else
          {
            rset.deleteCurrentRow();
          }
        }
      }
      catch (Exception e)
      {
      }
      break;
    }
    case 14:
    {
      String queryName = sArg1;
      String key = sArg2;
      // The third argument has no conversion flag, so it is converted here.
      String rsetName = ScriptUtils.getDisplayString(args[2], context);

      String[] queryArray = null;

      // Names match case-insensitively. An unrecognised name leaves queryArray null, and that null
      // is passed on to getCachedQuery.
      if (queryName.equalsIgnoreCase("seriesinfo"))
      {
        queryArray = NorraNoHandler.m_seriesQuery;
      }
      else if (queryName.equalsIgnoreCase("folderinfo"))
      {
        queryArray = NorraNoHandler.m_folderMetaQuery;
      }
      else if (queryName.equalsIgnoreCase("categoryinfo"))
      {
        queryArray = NorraNoHandler.m_catMetaQuery;
      }
      else if (queryName.equalsIgnoreCase("folderchildren"))
      {
        queryArray = NorraNoHandler.m_folderChildrenQuery;
      }
      else if (queryName.equalsIgnoreCase("categorychildren"))
      {
        queryArray = NorraNoHandler.m_catChildrenQuery;
      }
      else if (queryName.equalsIgnoreCase("categorydispositions"))
      {
        queryArray = NorraNoHandler.m_catFoldersDispositions;
      }
      else if (queryName.equalsIgnoreCase("childseries"))
      {
        queryArray = NorraNoHandler.m_childSeriesQuery;
      }
      else if (queryName.equalsIgnoreCase("childcategories"))
      {
        queryArray = NorraNoHandler.m_seriesCategoriesQuery;
      }

      Workspace ws = ((Service)context).getWorkspace();
      try
      {
        DataResultSet queryRset = CacheHandler.getCachedQuery(key, queryArray, ws, binder);

        binder.addResultSet(rsetName, queryRset);
      }
      catch (Exception e)
      {
        throw new ServiceException(e);
      }
      break;
    }
    case 15:
    {
      String dispositionAction = sArg1;
      try
      {
        // Any DataException is reported as false.
        bResult = RmaExternalHandler.rmaIsMarkCompleteAction(dispositionAction, null);
      }
      catch (DataException e)
      {
        bResult = false;
      }
      break;
    }
    case 16:
    {
      String rsetName = sArg1;

      String[] columnInfo = { "sourceName", "tableName", "hasFieldMapping", "hasCustomFields", "sourceID", "isActive" };

      // With the external manager enabled, only rows whose isActive equals "1" are copied.
      // Otherwise an empty set with the same six columns is added.
      boolean isERMenabled = SharedObjects.getEnvValueAsBoolean("IsExternalRetentionManagerInstalled", false);

      DataResultSet externalActiveSourceRS = null;

      if (isERMenabled)
      {
        DataResultSet externalSourceRS = SharedObjects.getTable("ExternalSource");

        externalActiveSourceRS = new DataResultSet();

        externalActiveSourceRS.copySimpleFiltered(externalSourceRS, columnInfo[5], "1");
      }
      else
      {
        externalActiveSourceRS = new DataResultSet(columnInfo);
      }

      binder.addResultSet(rsetName, externalActiveSourceRS);
      break;
    }
    case 17:
    {
      String dispositionAction = sArg1;
      String source = sArg2;
      try
      {
        bResult = RmaExternalHandler.rmaIsDispActionInfoOnly(dispositionAction, source);
      }
      catch (DataException e)
      {
        bResult = false;
      }
      break;
    }
    case 18:
    {
      String appName = sArg1;
      // Admins pass at once. Others need a nonzero privilege on #AppsGroup that shares at least
      // one bit with the app's rights.
      bResult = true;

      if (SecurityUtils.isUserOfRole(userData, "admin"))
      {
        bResult = true;
        break;
      }

      int userRights = 0;

      try
      {
        // On failure userRights stays 0, so the check below also yields false.
        userRights = SecurityUtils.determineGroupPrivilege(userData, "#AppsGroup");
      }
      catch (DataException e)
      {
        bResult = false;
      }

      if (userRights == 0)
      {
        bResult = false;
      }

      int rights = SecurityAccessListUtils.getRightsForApp(appName);
      // Bitwise match. For example, app rights 4 and user rights 6 give 4 & 6 = 4, which keeps
      // true, while user rights 2 give 0, which means false.
      if ((rights & userRights) != 0)
        break;
      bResult = false;
      break;
    }
    case 19:
    {
      String fieldName = sArg1;
      String value = sArg2;

      // Pairs two comma lists by position into binder locals, trimming both names and values.
      // Extra names get "". For example, names "a,b" with values "1" set a=1 and b="".
      Vector fieldNameVec = StringUtils.parseArrayEx(fieldName, ',', '^', true);

      Vector valueVec = StringUtils.parseArrayEx(value, ',', '^', true);

      int valueSize = valueVec.size();
      for (int i = 0; i < fieldNameVec.size(); ++i)
      {
        String tempValue = "";
        if (i < valueSize)
        {
          tempValue = (String)valueVec.elementAt(i);
          tempValue = tempValue.trim();
        }
        String column = (String)fieldNameVec.elementAt(i);
        column = column.trim();
        binder.putLocal(column, tempValue);
      }
      oResult = "";
      break;
    }
    case 20:
    {
      // Looks up whether the current dID's category is flagged as no-delete; only the exact value
      // "1" counts as true.
      String dID = binder.getLocal("dID");
      if ((dID != null) && (!dID.matches("-?\\d+")))
      {
        // only numeric ids are placed into the statement
        bResult = false;
        break;
      }
      String selectSQL = "SELECT Categories.dIsNoDeleteCategory FROM Categories, DocMeta WHERE Categories.dCategoryID = DocMeta.xCategoryID AND DocMeta.dID = " + dID;

      Workspace ws = ((Service)context).getWorkspace();
      try
      {
        ResultSet rset = ws.createResultSetSQL(selectSQL);
        if (rset.isRowPresent())
        {
          String isInNoDeleteCategory = ResultSetUtils.getValue(rset, "dIsNoDeleteCategory");

          // Breaking here skips the bResult = false below, so true is returned.
          if ((isInNoDeleteCategory != null) && (isInNoDeleteCategory.equals("1")))
          {
            bResult = true;
            break;
          }
        }
      }
      catch (Exception e)
      {
        throw new ServiceException(e);
      }
      bResult = false;
      break;
    }
    case 21:
    {
      String resultSetName = sArg1;

      ResultSet rs = SharedObjects.getTable(resultSetName);
      if (rs == null)
      {
        bResult = false;
        break;
      }

      binder.addResultSet(resultSetName, rs);
      bResult = true;

      break;
    }
    case 22:
    {
      // Prunes a menu tree held in the named mutable set, which needs nodeId, parentId, type, href
      // and condition columns.
      String resultSetName = sArg1;
      String rootNode = sArg2;
      DataResultSet drs = ResultSetUtils.getMutableResultSet(binder, resultSetName, true, true);

      if (drs == null)
      {
        bResult = false;
        break;
      }

      PageMerger pm = ScriptExtensionUtils.getPageMerger(context);
      // Without a page merger in the context, a new one bound to the current binder evaluates
      // conditions and hrefs.
      if (pm == null)
      {
        pm = new PageMerger(binder, null);
      }
      ArrayList rootCollections = new ArrayList();

      drs.first();
      while (drs.isRowPresent())
      {
        try
        {
          String nodeId = drs.getStringValueByName("nodeId");
          String parentId = drs.getStringValueByName("parentId");
          String type = drs.getStringValueByName("type");
          String href = drs.getStringValueByName("href");
          String condition = drs.getStringValueByName("condition");

          // Rows whose condition evaluates false are deleted. Continuing without next() relies on
          // the deletion leaving the cursor on the following row.
          if ((condition != null) && (condition.length() > 0))
          {
            String result = pm.evaluateScript(condition);
            if (!StringUtils.convertToBool(result, true))
            {
              drs.deleteCurrentRow();
              continue;
            }
          }

          // Writes the evaluated href back by position, so href must be column 4.
          drs.setCurrentValue(4, pm.evaluateScript(href));
          // Remembers collections hanging directly under the root for the collapse pass below.
          if ((rootNode.equals(parentId)) && (type.equals("collection")))
          {
            rootCollections.add(nodeId);
          }
          drs.next();
        }
        catch (Exception e)
        {
          throw new ServiceException(e);
        }
      }

      Iterator itr = rootCollections.iterator();
      while (itr.hasNext())
      {
        String collectionId = (String)itr.next();
        String childId = null;
        int count = 0;
        drs.first();
        // Counting stops at two, because only "none", "one" or "more" matters.
        while ((drs.isRowPresent()) && (count < 2))
        {
          String nodeId = drs.getStringValueByName("nodeId");
          String parentId = drs.getStringValueByName("parentId");
          if (collectionId.equals(parentId))
          {
            ++count;
            childId = nodeId;
          }
          drs.next();
        }

        // A root collection with zero or one child is removed. Collections with two or more
        // children stay.
        if ((count == 0) || (count == 1))
        {
          drs.first();
          while (drs.isRowPresent())
          {
            String nodeId = drs.getStringValueByName("nodeId");
            if (nodeId.equals(collectionId))
            {
              drs.deleteCurrentRow();
              break;
            }
            drs.next();
          }

        }

        // A lone child is lifted to the root by writing rootNode into column 1 of its row. For
        // example, collection C under root R with one child X leaves X directly under R.
        if (count == 1)
        {
          drs.first();
          while (drs.isRowPresent())
          {
            String nodeId = drs.getStringValueByName("nodeId");
            if (nodeId.equals(childId))
            {
              try
              {
                drs.setCurrentValue(1, rootNode);
                break;
              }
              catch (Exception e)
              {
                throw new ServiceException(e);
              }
            }
            drs.next();
          }

        }

      }

      bResult = true;

      break;
    }
    case 23:
    {
      String classifiedMarkings = sArg1;
      String userClassifiedMarkings = RmaAccessSecurityHandler.getUserClassifiedMarkings(userData);
      // The matching mode comes from the handler's shared m_isMatchAllSupplementalMarkings
      // setting.
      bResult = RmaAccessSecurityHandler.securityMarkingsMatch(classifiedMarkings, userClassifiedMarkings, NorraNoHandler.m_isMatchAllSupplementalMarkings);

      break;
    }
    case 24:
    {
      String strResultSet = sArg1;

      // A category ID takes precedence over a folder ID.
      String categoryID = binder.getActiveAllowMissing("xCategoryID");
      String folderID = binder.getActiveAllowMissing("xFolderID");

      DataResultSet drset = null;

      if ((categoryID != null) && (categoryID.length() > 0))
      {
        try
        {
          drset = NorraNoHandler.rmaGetPathEx(categoryID, "category", service.getWorkspace(), binder);
        }
        catch (Exception e)
        {
          throw new ServiceException(e);
        }
      }
      else if ((folderID != null) && (folderID.length() > 0))
      {
        // From a comma list of folder IDs, only the first non-empty one is used. For example,
        // ",12,13" resolves the path of 12.
        if (folderID.indexOf(",") >= 0)
        {
          Vector folderIDVec = StringUtils.parseArrayEx(folderID, ',', '^', true);

          for (int i = 0; i < folderIDVec.size(); ++i)
          {
            String value = (String)folderIDVec.elementAt(i);
            if (value.length() > 0)
            {
              try
              {
                drset = NorraNoHandler.rmaGetPathEx(value, "folder", service.getWorkspace(), binder);
              }
              catch (Exception e)
              {
                throw new ServiceException(e);
              }
              break;
            }

          }

        }
        else
        {
          try
          {
            drset = NorraNoHandler.rmaGetPathEx(folderID, "folder", service.getWorkspace(), binder);
          }
          catch (Exception e)
          {
            throw new ServiceException(e);
          }
        }

      }

      // An empty or missing path adds nothing to the binder.
      if ((drset == null) || (drset.isEmpty()))
        break;
      drset.first();

      binder.addResultSet(strResultSet, drset);

      break;
    }
    case 25:
    {
      String fieldSetName = sArg1;

      DataResultSet drset = SharedObjects.getTable("CpdExtraRecordsFolderFormFields");

      binder.addResultSet(fieldSetName, drset);
      bResult = true;
      break;
    }
    case 26:
    {
      RmaEncryption rcrypt = new RmaEncryption();

      // Reads args[0] directly, although its flag already converted it into sArg1; case 27 does
      // the same for decryption.
      String text = ScriptUtils.getDisplayString(args[0], context);

      try
      {
        rcrypt.init(text);
        oResult = rcrypt.encrypt();
      }
      catch (Exception e)
      {
        throw new ServiceException(e);
      }
      break;
    }
    case 27:
    {
      RmaEncryption rcrypt = new RmaEncryption();

      String text = ScriptUtils.getDisplayString(args[0], context);

      try
      {
        rcrypt.init(text);
        oResult = rcrypt.decrypt();
      }
      catch (Exception e)
      {
        throw new ServiceException(e);
      }
      break;
    }
    case 28:
    {
      // db is the query binder for the favorites lookup. sArg1 is the favorite type and sArg2 the
      // name of the result set to add.
      DataBinder db = new DataBinder();

      db.putLocal("dFavType", sArg1);
      db.putLocal("dUser", binder.getLocal("dUser"));

      DataBinder binderTemp = new DataBinder();
      boolean checkFilePlanContentAllowed = false;
      boolean checkFavSetSecurity = false;

      String favQuery = "QrmaFavorites";
      // Series, category and folder/fileplan favorites use their own queries and get the security
      // pass below. Any other type uses QrmaFavorites without it.
      if (sArg1.equalsIgnoreCase("series"))
      {
        checkFavSetSecurity = true;
        favQuery = "QrmaFavoriteSeries";
      }
      else if (sArg1.equalsIgnoreCase("category"))
      {
        checkFavSetSecurity = true;
        favQuery = "QrmaFavoriteCategories";
      }
      else if ((sArg1.equalsIgnoreCase("folder")) || (sArg1.equalsIgnoreCase("fileplan")))
      {
        checkFavSetSecurity = true;

        favQuery = "QrmaFavoriteFolders";
      }
      try
      {
        Workspace ws = service.getWorkspace();
        ResultSet rset = ws.createResultSet(favQuery, db);

        if ((rset != null) && (!rset.isEmpty()))
        {
          Vector finfo = new Vector();
          finfo.add("dID");
          finfo.add("dName");
          finfo.add("dType");
          DataResultSet drset = new DataResultSet();
          drset.mergeFieldsWithFlags(finfo, 3);

          String query = "QfolderMeta";
          if (sArg1.equals("category"))
          {
            query = "QcatMeta";
          }
          if (sArg1.equals("reviewersUsers"))
          {
            query = "Quser";
          }
          else if (sArg1.equals("reviewersAliases"))
          {
            query = "Qalias";
          }

          // Derives the lookup key fields from the type. For example, "series" gives dSeriesID and
          // dSeriesName, and "category" gives dCategoryID and dCategoryName.
          String varKey = "d" + sArg1.substring(0, 1).toUpperCase() + sArg1.substring(1) + "ID";

          String nameKey = "d" + sArg1.substring(0, 1).toUpperCase() + sArg1.substring(1) + "Name";

          // Matched case-insensitively, so "fileplan" and "filePlan" both map to folder keys and
          // turn on the content check.
          if (sArg1.equalsIgnoreCase("filePlan"))
          {
            varKey = "dFolderID";
            nameKey = "dFolderName";
            checkFilePlanContentAllowed = true;
          }
          else if (sArg1.equals("reviewersUsers"))
          {
            varKey = "dName";
            nameKey = "dFullName";
            // For reviewer users, the cached lookup runs against db instead of the request binder.
            // The request binder is restored before the output set is added.
            binderTemp = binder;
            binder = db;
          }
          else if (sArg1.equals("reviewersAliases"))
          {
            varKey = "dAlias";
            nameKey = "dAliasDescription";
          }

          String[] cachedQuery = { query, varKey };

          DataResultSet favSet = new DataResultSet();
          favSet.copy(rset);

          if (checkFavSetSecurity)
          {
            RmaAccessSecurityHandler rmaSecurityHandler = (RmaAccessSecurityHandler)service.getHandler("norrano.RmaAccessSecurityHandler");

            rmaSecurityHandler.rmaGetAccessPrivilegesOnChildEntriesEx(favSet, false, true, false);
          }
          String[] keys = { "dFavLoadOrder" };
          // Favorites are emitted in dFavLoadOrder order.
          ResultSetUtils.sortResultSet(favSet, keys);
          favSet.first();
          while (favSet.isRowPresent())
          {
            String id = favSet.getStringValueByName("dID");
            String favName = favSet.getStringValueByName("dFavName");

            DataResultSet cachedRS = CacheHandler.getCachedQuery(id, cachedQuery, ws, binder);

            String contains;
            // A favorite is skipped when its lookup finds nothing, or, for file plans, when
            // dContainsOnly is set to anything but "R".
            if ((cachedRS == null) || (cachedRS.isEmpty()) || ((checkFilePlanContentAllowed) && ((contains = cachedRS.getStringValueByName("dContainsOnly")).length() > 0) && (!contains.equalsIgnoreCase("R"))))
            {
              favSet.next();
            }
            else
            {
              Vector row = new Vector();
              row.add(id);
              // A stored dFavName wins over the name looked up by nameKey.
              if ((favName == null) || (favName.length() == 0))
              {
                row.add(cachedRS.getStringValueByName(nameKey));
              }
              else
              {
                row.add(favName);
              }
              row.add(sArg1);
              drset.addRow(row);

              favSet.next();
            }

          }

          if (sArg1.equals("reviewersUsers"))
          {
            binder = binderTemp;
          }

          binder.addResultSet(sArg2, drset);
        }
        else
        {
          // With no favorites, a copy of the empty result is added, so the named set still exists.
          DataResultSet drset = new DataResultSet();
          drset.copy(rset);
          binder.addResultSet(sArg2, drset);
        }
      }
      catch (DataException e)
      {
      }
      break;
    }
    case 29:
    {
      DataBinder db = new DataBinder();

      db.putLocal("dParentID", sArg1);
      try
      {
        Workspace ws = service.getWorkspace();
        // True when the ID appears as a parent in the clone map. It then exposes the clone's ID
        // and its xIsFrozen flag as locals.
        ResultSet rset = ws.createResultSet("QrmaFixedCloneMapParent", db);
        if (rset.first())
        {
          bResult = true;
          String cloneID = rset.getStringValueByName("dCloneID");
          binder.putLocal("CloneID", cloneID);
          db.putLocal("dID", cloneID);
          rset = ws.createResultSet("QdocInfo", db);
          if (rset.first())
          {
            binder.putLocal("IsCloneFrozen", rset.getStringValueByName("xIsFrozen"));
          }
        }
      }
      catch (DataException e)
      {
      }
      break;
    }
    case 30:
    {
      DataBinder db = new DataBinder();

      // The same ID is bound both as clone and as parent, so the first query finds any mapping in
      // either role.
      db.putLocal("dCloneID", sArg1);
      db.putLocal("dParentID", sArg1);
      try
      {
        Workspace ws = service.getWorkspace();
        DataResultSet rset = new DataResultSet();
        rset.copy(ws.createResultSet("QrmaFixedCloneMapCloneOrParent", db));
        // Cloneable only when the ID is in no mapping. Otherwise, if it is a clone, the parent's
        // details are put into CloneParent* locals and the result stays false.
        if (rset.isEmpty())
        {
          bResult = true;
        }
        else
        {
          rset.copy(ws.createResultSet("QrmaFixedCloneMapClone", db));
          if (rset.first())
          {
            binder.putLocal("CloneParentID", rset.getStringValueByName("dParentID"));
            binder.putLocal("CloneParentRevision", rset.getStringValueByName("dParentRevLabel"));
            binder.putLocal("CloneParentTitle", rset.getStringValueByName("dParentTitle"));

            binder.putLocal("CloneParentDeleted", rset.getStringValueByName("dIsParentDeleted"));
            binder.putLocal("CloneParentName", rset.getStringValueByName("dParentName"));
          }
        }
      }
      catch (DataException e)
      {
      }
      break;
    }
    case 31:
      new DataBinder();
      try
      {
        // Joins the first comma-separated item of each row's dColumnsValues, with a trailing
        // comma. For example, rows "A,x" and "B" give "A,B,". Errors leave the result null.
        DataResultSet rset = SharedObjects.getTable("NorraNo.ClassifiedMarkings.DefaultValues");
        if (rset.isEmpty())
        {
          oResult = "";
        }
        else
        {
          String markings = "";
          rset.first();
          while (rset.isRowPresent())
          {
            String currentMarkings = rset.getStringValueByName("dColumnsValues");
            String[] currentMarkingsArray = currentMarkings.split(",");
            if (currentMarkingsArray.length > 0)
            {
              markings = markings + currentMarkingsArray[0] + ",";
            }
            rset.next();
          }
          oResult = markings;
        }
      }
      catch (Exception e)
      {
      }
      break;
    case 32:
    {
      // Copies the three restriction flags computed for the current binder into locals of the same
      // names.
      Properties props = RecordsProcessingUtils.checkRecordRestrictions(binder, service.getWorkspace());

      binder.putLocal("isRevisionable", props.getProperty("isRevisionable"));

      binder.putLocal("isEditable", props.getProperty("isEditable"));

      binder.putLocal("isDeletable", props.getProperty("isDeletable"));

      break;
    }
    case 33:
    {
      bResult = false;

      DataBinder db = new DataBinder();
      db.putLocal("dID", sArg1);
      Workspace ws = service.getWorkspace();
      try
      {
        // Uses the binder's dExtension when present and queries the document only otherwise. The
        // result is true only for the xcsr extension.
        String extension = binder.getLocal("dExtension");
        if ((extension == null) || (extension.length() == 0))
        {
          ResultSet rset = ws.createResultSet("QdocInfo", db);
          if ((rset != null) && (rset.first()))
          {
            extension = rset.getStringValueByName("dExtension");
          }
        }
        if ((extension != null) && (extension.equalsIgnoreCase("xcsr")))
        {
          bResult = true;
        }
      }
      catch (DataException de)
      {
      }
      break;
    }
    case 34:
    {
      DataResultSet fpCats = new DataResultSet();
      // Builds one set from comma-separated category IDs, skipping blanks. The first result is
      // copied and later ones are merged on dCategoryID.
      String[] cats = sArg1.split(",");

      boolean isFirst = true;
      for (int i = 0; i < cats.length; ++i)
      {
        String singleCat = cats[i].trim();
        if (singleCat.length() > 0)
        {
          try
          {
            DataBinder db = new DataBinder();
            db.putLocal("dCategoryID", singleCat);
            ResultSet catInfo = service.getWorkspace().createResultSet("QcatMeta", db);
            if (isFirst)
            {
              fpCats.copy(catInfo);
              isFirst = false;
            }
            else
            {
              fpCats.merge("dCategoryID", catInfo, false);
            }
          }
          catch (DataException e)
          {
            // A DataException stops the loop but keeps the rows gathered so far. Empty input adds
            // an empty set.
            break;
          }

        }

      }

      binder.addResultSet(sArg2, fpCats);
      break;
    }
    case 35:
      bResult = RmaFilePlanHandler.rmaHasContentChildren(sArg1, sArg2, service);
      break;
    case 36:
    {
      DataResultSet drset = SharedObjects.getTable("DispositionActionServicesList");
      String result = "";
      try
      {
        // Looks up the row whose dValue equals the action. A failed lookup leaves "".
        result = ResultSetUtils.findValue(drset, "dValue", sArg1, "dParameterResources");
      }
      catch (DataException de)
      {
      }
      oResult = result;
      break;
    }
    case 37:
    {
      DataResultSet drset = SharedObjects.getTable("DispositionActionServicesList");
      String result = "";
      try
      {
        result = ResultSetUtils.findValue(drset, "dValue", sArg1, "dHasDisplayableResource");

        // Missing or unparsable values count as false.
        bResult = StringUtils.convertToBool(result, false);
      }
      catch (DataException de)
      {
        bResult = false;
      }
      break;
    }
    case 38:
      NorraNoHandler.filterReviewerList(service, binder);
      oResult = "";
      break;
    case 39:
    {
      String result = "";
      if ((sArg1 != null) && (sArg1.length() != 0))
      {
        // Rewrites a "name=value,name=value" list. A pair without exactly one "=" is dropped.
        String[] paramList = sArg1.split(",");

        for (int i = 0; i < paramList.length; ++i)
        {
          String[] paramPair = paramList[i].split("=");
          if (paramPair.length == 2)
          {
            if (paramPair[1].equals("#managed#"))
            {
              String userName = binder.getLocal("dUser");
              // The credential key is user + ":Workspace" plus ":pwd" when the name contains
              // "password", else ":user". For example, "dbpassword=#managed#" for user u1 reads
              // "u1:Workspace:pwd".
              String key = userName + ":Workspace" + ((paramPair[0].indexOf("password") >= 0) ? ":pwd" : ":user");

              RmaEncryption rcrypt = new RmaEncryption();
              try
              {
                rcrypt.init((String)CuCredentialStoreUtils.getCredentialString(key));
                paramPair[1] = rcrypt.decrypt();
              }
              catch (DataException de)
              {
              }
            }
            result = result + ((result.length() == 0) ? "" : ",") + paramPair[0] + "=" + paramPair[1];
          }
        }

        oResult = result;
      }
      break;
    }
    case 40:
      bResult = false;
      // Takes no arguments and reports whether the application server matches the fixed type name.
      if (EnvUtils.isAppServerType("websphere"))
      {
        bResult = true;
      }
      break;
    case 41:
      // An empty query string leaves the result false.
      if ((sArg1 != null) && (sArg1.length() != 0))
      {
        int ver = service.getMSIEVersion();
        // When getMSIEVersion returns 1 or less, the string passes without any word checks.
        if (ver <= 1)
        {
          bResult = true;
        }
        else
        {
          String queryString = "";
          try
          {
            // Decoded, lowercased and stripped of spaces before matching. Entries in
            // UrmInvalidWords must therefore be lowercase and space-free to ever match.
            queryString = StringUtils.decodeUrlEncodedString(sArg1, FileUtils.m_javaSystemEncoding).toLowerCase();

            queryString = queryString.replaceAll(" ", "");
          }
          catch (Exception e)
          {
            Report.warning("rma", "decode error" + sArg1, e);
            // A decoding failure is logged and leaves the result false.
            break;
          }

          if ((queryString.indexOf("style=x:") >= 0) || (queryString.indexOf("=javascript:") >= 0))
          {
            // Any hit throws instead of returning false, so the page request fails.
            throw new ServiceException("Invalid words in Url.");
          }

          String invalidWordsList = SharedObjects.getEnvironmentValue("UrmInvalidWords");

          String[] invalidWords = invalidWordsList.split(",");
          for (int i = 0; i < invalidWords.length; ++i)
          {
            if (queryString.indexOf(invalidWords[i]) >= 0)
            {
              throw new ServiceException("Invalid words in Url.");
            }
          }

          bResult = true;
        }
      }
      break;
    default:
      // An unknown case number reports the function as not handled.
      return false;
    }

    // The return-type code from the definition row decides which of the four result variables
    // becomes the value.
    args[nargs] = ScriptExtensionUtils.computeReturnObject(config[4], bResult, iResult, dResult, oResult);

    return true;
  }

  @Override
  public boolean evaluateValue(ScriptInfo info, boolean[] bVal, String[] sVal, ExecutionContext context, boolean isConditional)
    throws ServiceException
  {
    int[] config = (int[])(int[])info.m_entry;
    String key = info.m_key;

    if (!(context instanceof Service))
    {
      // Outside a Service, a variable whose second config entry is 1 reads as false or "". Any
      // other variable fails.
      if (config[1] == 1)
      {
        bVal[0] = false;
        sVal[0] = "";
        return true;
      }

      throw new ServiceException("Script variable " + key + " must have be evaluated in context of a Service object.");
    }

    UserData userData = (UserData)context.getCachedObject("UserData");
    if (userData == null)
    {
      throw new ServiceException("Script variable " + key + " must have user data context.");
    }

    boolean bResult = false;
    String sResult = null;
    int i = config[0];
    // config[1] picks the reporting style. With 0 the value is a string that counts as true in a
    // condition when non-empty. Otherwise it is a boolean, rendered "1" or "0".
    if (config[1] == 0)
    {
      if (isConditional)
      {
        bVal[0] = ((sResult != null) && (sResult.length() > 0)) ? true : false;
      }
      else
      {
        sVal[0] = sResult;
      }
    }
    else if (isConditional)
    {
      bVal[0] = bResult;
    }
    else
    {
      sVal[0] = ((bResult) ? "1" : "0");
    }

    return true;
  }

  /**
   * Collapses repeated field names. Every name seen again after its first position is collected
   * with its field info. Those names are then removed and the collected infos merged back. A null
   * set is ignored, and a set without repeats is left untouched.
   */
  public static void makeFieldsUnique(DataResultSet rset)
  {
    if (rset == null)
    {
      return;
    }

    int numFields = rset.getNumFields();
    Properties tblFieldNames = new Properties();
    Vector duplicateFieldInfos = new Vector();
    Vector duplicateFields = new Vector();
    for (int i = 0; i < numFields; ++i)
    {
      String tempString = rset.getFieldName(i);
      if (!tblFieldNames.containsKey(tempString))
      {
        tblFieldNames.setProperty(tempString, tempString);
      }
      else
      {
        duplicateFields.add(tempString);
        FieldInfo info = new FieldInfo();
        rset.getIndexFieldInfo(i, info);
        duplicateFieldInfos.add(info);
      }

    }

    if (duplicateFields.size() <= 0)
      return;
    rset.removeFields(StringUtils.convertListToArray(duplicateFields));
    rset.mergeFieldsWithFlags(duplicateFieldInfos, 0);
  }

  /**
   * Runs the query through the cache with the fixed key "__--__--__", collapses repeated field
   * names, and adds the result under rsetName. A null result adds nothing.
   */
  public static void loadRsetStructureToBinder(DataBinder binder, Workspace ws, String rsetName, String[] queryDefinitionSet)
    throws DataException, ServiceException
  {
    DataResultSet rset = CacheHandler.getCachedQuery("__--__--__", queryDefinitionSet, ws, binder);

    makeFieldsUnique(rset);

    if (rset != null)
    {
      binder.addResultSet(rsetName, rset);
    }

  }

  /**
   * Adds one column-only set per external source, named "ExternalItems" plus the table name. For
   * example, table "Boxes" is paired with "BoxesRM" and gives "ExternalItemsBoxes".
   */
  public static void loadExternalSourcesStructureToBinder(DataBinder binder, Workspace ws) throws ServiceException, DataException
  {
    DataResultSet sourceList = RmaExternalHandler.getExternalSourceList(true);

    int numSources = sourceList.getNumRows();

    for (int i = 0; i < numSources; ++i)
    {
      sourceList.setCurrentRow(i);
      String sourceName = ResultSetUtils.getValue(sourceList, "sourceName");
      // dSource is left set to the last source's name after the loop.
      binder.putLocal("dSource", sourceName);
      String tableName = ResultSetUtils.getValue(sourceList, "tableName");

      String rmTableName = tableName + "RM";

      DataResultSet drset = new DataResultSet();
      // Only the field info of these results is copied, so each output set carries the columns of
      // both tables and no rows.
      String sql = "SELECT " + tableName + ".* FROM " + tableName + " WHERE dLastModifiedDate IS NULL";

      ResultSet rset = ws.createResultSetSQL(sql);
      // A source whose query returns null is skipped, and its set is not added.
      if (rset == null) {
        continue;
      }
      drset.copyFieldInfo(rset);
      sql = "SELECT " + rmTableName + ".* FROM " + rmTableName + " WHERE dID Is NULL";

      rset = ws.createResultSetSQL(sql);
      if (rset == null) {
        continue;
      }
      DataResultSet drset2 = new DataResultSet();
      drset2.copyFieldInfo(rset);
      drset.mergeFields(drset2);

      Vector FieldList = new Vector();
      String fieldName = "dActualLocation_Barcode";
      FieldInfo fi = new FieldInfo();
      fi.m_name = fieldName;
      fi.m_type = 6;
      FieldList.addElement(fi);
      // Only the source named "Physical" gets the extra barcode column.
      if (sourceName.equals("Physical"))
      {
        drset.mergeFieldsWithFlags(FieldList, 0);
      }

      String sourceRsetName = "ExternalItems" + tableName;
      binder.addResultSet(sourceRsetName, drset);
    }
  }

  /**
   * Ignores its argument and returns a fixed build-information string of comma-separated key=value
   * pairs.
   */
  public static Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=7.3.5.185,relengDate=2013-07-11 17:07:21Z,releaseRevision=$Rev: 106801 $";
  }
}
