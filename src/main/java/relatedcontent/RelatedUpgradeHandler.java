/*
 * Runs during a migration to bring stored related-content links into a newer layout.
 * upgradeRelatedContentDocMetaLinks drives it: it loads a column translation map once, refreshes
 * the xRelatedContentList field definition, and adds that column to each external source's "RM"
 * table. It then rebuilds every linked item's comma-separated link list from the RelatedContent
 * rows. The rebuild groups rows by dLinkKey and commits one transaction per key after flagging the
 * key as migrated. Once no unmigrated keys remain, it stores a component config value that later
 * runs check. The static s_translationMapLoaded flag is the only state shared between calls.
 */
package relatedcontent;

import zendatra.apputilities.installer.MigrateItem;
import zendatra.apputilities.installer.MigrationEnvironment;
import zendatra.common.NumberUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.jdbc.JdbcWorkspace;
import zendatra.server.IdcExtendedLoader;
import zendatra.server.ServiceHandler;
import zendatra.server.datastoredesign.DataDesignConfigInfo;
import zendatra.shared.MetaFieldUtils;
import zendatra.shared.SharedObjects;

import java.util.Vector;

/**
 * Purpose: Upgrades existing related content links and their doc meta fields.
 */
public class RelatedUpgradeHandler extends ServiceHandler
{
  /**
   * Set only after the translation table was found and loaded. If the table is absent, the load is
   * tried again on every later call.
   */
  private static boolean s_translationMapLoaded = false;

  /*
   * Purpose: Upgrade the related content doc meta fields, external columns and link lists
   * Arguments:
   * item - migration item holding the environment
   */
  public static void upgradeRelatedContentDocMetaLinks(MigrateItem item) throws DataException, ServiceException
  {
    // Get the workspace and create new binder
    MigrationEnvironment env = item.m_environment;
    IdcExtendedLoader loader = env.m_extendedLoader;
    DataBinder binder = new DataBinder();
    // With this flag set, upgradeRelatedContentList skips its stored-config early return, so the
    // rebuild always runs from here. This binder carries no force_update_all_related_doc_meta
    // value, so only unmigrated keys are processed.
    binder.putLocal("DoNotCheckComponentConfig", "1");

    // Loaded before any query below runs, so the column map is already in place for all of them.
    loadTranslationMap(env.m_workspace);

    // The order matters: the field definition and the RM table columns are created before the list
    // rebuild writes xRelatedContentList into DocMeta and the RM tables.
    upgradeRelatedContentDocMetaFields(env.m_workspace, loader);
    upgradeRelatedContentDocMetaExternalColumns(env.m_workspace);

    upgradeRelatedContentList(env.m_workspace, binder, loader);
  }

  private static void loadTranslationMap(Workspace ws)
  {
    if(!s_translationMapLoaded)
    {
        //load the columnTranslationTable
        DataResultSet columnTranslationDrset
          = SharedObjects.getTable("RelatedContent_ColumnTranslation");
        if(columnTranslationDrset != null)
        {
            // The cast requires a JdbcWorkspace; any other Workspace implementation throws
            // ClassCastException here.
            JdbcWorkspace jdbcws = (JdbcWorkspace)ws;
            jdbcws.loadColumnMap(columnTranslationDrset);

            //set it to be true to skip this load process
            s_translationMapLoaded = true;
        }
    }
  }

  /*
   * Purpose: Check to see if component has been upgraded to a specific version
   * Arguments:
   * loader - loader used to read the config value
   * componentUpdateName - name of the component update
   * version - version to check
   */
  public static boolean IsRelatedContentUpgradedToVersion(IdcExtendedLoader loader,
    String componentUpdateName,
    String version)
    throws DataException, ServiceException
  {
    DataDesignConfigInfo configInfo = new DataDesignConfigInfo();
    configInfo.setQueryInfo("QonlyComponentVersion",
      "ComponentUpdate");

    // Only the presence of a value for this name and version is tested. Its content is never read,
    // so any stored value, even "0", counts as upgraded.
    String configValue = loader.getDBConfigValue(
      "ComponentUpdate", componentUpdateName, version);

    if (configValue == null)
    {
      return false;
    }

    return true;
  }

  /*
   * Purpose: Set the component config value
   */
  public static void setRelatedContentUpgradedToVersion(Workspace ws, IdcExtendedLoader loader,
    String componentUpdateName, String version, String updateValue) throws DataException, ServiceException
  {
    // only mark as upgraded when no links are left unmigrated
    DataBinder lbinder = new DataBinder();
    // This is the same distinct-key query the rebuild loop uses, limited to dIsMigrated=0. An
    // empty result means every key has already been migrated.
    lbinder.putLocal("dIsMigrated", "0");
    ResultSet rset = ws.createResultSet("QrelatedContentKeyDistinct", lbinder);

    if (rset.isEmpty())
    {
      // Written only when nothing is left unmigrated. Otherwise no value is stored, and the next
      // run's config check still sees the upgrade as pending.
      loader.setDBConfigValue(
        "ComponentUpdate",
        componentUpdateName, version, updateValue);
    }
  }

  /**
   * Prepares the RelatedContent table for the rebuild: it installs, then updates, then adds the
   * dIsMigrated column if it is missing.
   */
  protected static void relatedContentDoUpgradeTo11gTable(Workspace ws, IdcExtendedLoader cxt)
    throws DataException, ServiceException
  {
    // Any exception from the install is only logged, so doUpdate and the column check below still
    // run.
    try
    {
      //re-attempt install
      RelatedInstaller.doInstall(ws, cxt);
    }
    catch (Exception e)
    {
      Report.warning("relatedcontent", "", e);
    }

    RelatedInstaller.doUpdate(ws, cxt);

    //check if migrated column exists
    if (!RelatedContentUtils.isColumnExistsInTable(ws, "RelatedContent", "dIsMigrated"))
    {
      //build fieldInfo
      FieldInfo fi = new FieldInfo();
      fi.m_type = 1;
      fi.m_name = "dIsMigrated";

      FieldInfo[] addCols = new FieldInfo[1];
      addCols[0] = fi;
      // Adds the single dIsMigrated column the rebuild relies on to tell migrated keys from
      // pending ones. Existing rows get no value from this call.
      ws.alterTable("RelatedContent", addCols, null, null);
    }
  } //end of relatedContentDoUpgradeTo11gTable

  protected static int getNumberOfLinksNeedsUpgrade(Workspace ws) throws DataException, ServiceException
  {
    DataBinder binder = new DataBinder();
    binder.putLocal("dIsMigrated", "0");
    ResultSet rset = ws.createResultSet("QrelatedContentCountKeyNotMigrated", binder);
    // Reads the count from the query's theCount column. A missing or non-numeric value yields 0.
    return NumberUtils.parseInteger(getValueFromResultSet(rset, "theCount"), 0);
  }

  /**
   * Rebuilds xRelatedContentList for every item that takes part in a link. It works one dLinkKey
   * at a time, reading that key's rows into memory and writing a merged, de-duplicated and
   * length-limited list to each item's metadata row.
   */
  protected static void upgradeRelatedContentList(Workspace ws, DataBinder binder, IdcExtendedLoader cxt)
    throws DataException, ServiceException
  {
    //The cases that need do upgrade
    //exteranl: external table schema change
    //exteranl: there are new links from custom app in external table
    //internal: there are new links from user interface existing entry
    //internal: no changes to previous entry table, skip

    if (ws == null)
    {
      return;
    }
    String[] dbTables = ws.getTableList();
    DataResultSet sourceList = SharedObjects.getTable("ExternalSource");

    // A forced run reprocesses keys already flagged as migrated, and it bypasses the early return
    // below.
    boolean force_update_all_related_doc_meta = StringUtils.convertToBool(
      binder.getAllowMissing("force_update_all_related_doc_meta"), false);
    boolean installConfigUpdated = IsRelatedContentUpgradedToVersion(cxt,
      "RelatedContent:DocMetaLinksUpdate", "11.1.1.2.0 03/17/08");
    boolean doNotCheckComponentConfig = StringUtils.convertToBool(
      binder.getLocal("DoNotCheckComponentConfig"), false);

    // Returns early only when the config check is enabled, the version value is already stored,
    // and the run is not forced.
    if (!doNotCheckComponentConfig && installConfigUpdated && !force_update_all_related_doc_meta)
    {
      return;
    }

    //make sure the table schema is in place before proceeding
    //dSource, dDocName, dId can be empty but dLinkkey should not
    relatedContentDoUpgradeTo11gTable(ws, cxt);

    // This is the column length cap, defaulting to 255 characters. Both lists built below are cut
    // back to fit it.
    int maxRelatedContentFieldSize = SharedObjects.getEnvironmentInt(
      "xRelatedContentList:maxLength", 255);

    DataBinder lbinder = new DataBinder();
    // lbinder is reused for every key and row. Values such as dID, dSource, revColumnName and
    // tableName stay bound until a later row overwrites them.
    lbinder.putLocal("dIsMigrated", "0");
    String queryName = "QrelatedContentKeyDistinct";
    // Forced runs read keys with QrelatedContentKeyDistinctAll instead of the unmigrated-only
    // query.
    if (force_update_all_related_doc_meta)
    {
      queryName = "QrelatedContentKeyDistinctAll";
    }
    ResultSet rset = ws.createResultSet(queryName, lbinder);

    //store the result in the memory, because want to commit database works every time;

    DataResultSet drset = new DataResultSet();
    drset.copy(rset);

    for (drset.first(); drset.isRowPresent(); drset.next())
    {
      // Each key gets its own transaction, committed at the end of this loop body after
      // dIsMigrated is set. Keys finished earlier therefore stay committed if a later key throws.
      ws.beginTran();
      String linkKey = getValueFromResultSet(drset, "dLinkKey");
      lbinder.putLocal("dLinkKey", linkKey);

      ResultSet rcrset = ws.createResultSet("QrelatedContentByKeyDesc", lbinder);
      DataResultSet rcdrset = new DataResultSet();
      rcdrset.copy(rcrset);

      // The array has one slot per RelatedContent row sharing this link key, and the first pass
      // fills every slot.
      String[] totalFoundLinkItemsArray = new String[rcdrset.getNumRows()];
      String linkType = "";

      //get related content list info
      String dSource, dLinkTypeID, dDocName, dRevisionID, isParent;
      int index = 0;
      for (rcdrset.first(); rcdrset.isRowPresent(); rcdrset.next(), index++)
      {
        dSource = getValueFromResultSet(rcdrset, "dSource");
        dLinkTypeID = getValueFromResultSet(rcdrset, "dLinkTypeID");
        dDocName = getValueFromResultSet(rcdrset, "dDocName");
        dRevisionID = getValueFromResultSet(rcdrset, "dRevisionID");
        isParent = getValueFromResultSet(rcdrset, "dIsParent");

        // Entries take the form dSource:dLinkTypeID:dIsParent:dDocName:dRevisionID. For example,
        // an empty source, type 3, parent flag 1, DOC_A and revision 7 give ":3:1:DOC_A:7".
        totalFoundLinkItemsArray[index] = dSource + ":" + dLinkTypeID + ":" + isParent + ":" + dDocName + ":" + dRevisionID;
        // After the loop this holds the type of the last row. The type lookup below treats it as
        // the type for the whole key.
        linkType = dLinkTypeID;
      }

      //do updates to each record

      //get the link type info
      DataResultSet typeInfoSet = RelatedTypeUtils.getTypes(ws, true);
      // Matches linkType against column 0 of the type table. Column 1 holds the class that decides
      // parent/child handling.
      Vector typeVector = typeInfoSet.findRow(0, linkType);
      boolean isParentClass = false;

      // If no type row is found, or the row has fewer than two values, isParentClass stays false
      // and every item gets the full list.
      if ((typeVector != null) && (typeVector.size() > 1))
      {
        isParentClass = RelatedTypeUtils.isParentChildOrCRClass(typeVector.get(1).toString());
      }

      // This is the second pass over the same rows: each row names one linked item whose own
      // stored list is rewritten.
      for (rcdrset.first(); rcdrset.isRowPresent(); rcdrset.next())
      {
        boolean validSource = true;
        dSource = getValueFromResultSet(rcdrset, "dSource");
        String docID = getValueFromResultSet(rcdrset, "dID");
        String extTable = dSource;
        isParent = getValueFromResultSet(rcdrset, "dIsParent");
        dDocName = "";
        dRevisionID = "";
        String currentRelatedContentList = "";
        lbinder.putLocal("dID", docID);

        // A null, empty or "CS" source means the item is looked up through the Revisions and
        // DocMeta tables by dID. Its revision comes from dRevisionID.
        if (dSource == null || dSource.length() == 0 || dSource.equalsIgnoreCase("CS"))
        {
          //get doc meta table, check if current entry is in doc meta
          lbinder.putLocal("revColumnName", "dRevisionID");
          lbinder.putLocal("tableName1", "Revisions");
          lbinder.putLocal("tableName2", "DocMeta");

          ResultSet docNameRs = ws.createResultSet("QrelatedContentDocNameByTable", lbinder);
          DataResultSet docNameDrs = new DataResultSet();
          docNameDrs.copy(docNameRs);
          if (!docNameDrs.isEmpty())
          {
            dDocName = getValueFromResultSet(docNameDrs, "dDocName");
            dRevisionID = getValueFromResultSet(docNameDrs, "dRevisionID");
            currentRelatedContentList = getValueFromResultSet(docNameDrs, "xRelatedContentList");
          }
        }
        else
        {
          if (dSource.equalsIgnoreCase("Physical"))
          {
            // The "Physical" source always maps to ExtItems and skips the table and source checks
            // below.
            extTable = "ExtItems";
          }
          else {
            if (!doesDBTableExist(dbTables, extTable))
            {
              validSource = false;
            }

            if (!doesDBTableExist(dbTables, extTable))
            {
              validSource = false;
            }

            // The source must also appear in the sourceName column of the ExternalSource table.
            if (!IsExternalSourceValid(sourceList, dSource))
            {
              validSource = false;
            }
          }

          // A failing lookup on an external table is logged and marks the row invalid. The row
          // then gets no update, but its key is still flagged as migrated.
          try
          {
            if (validSource)
            {
              lbinder.putLocal("revColumnName", "dID");
              lbinder.putLocal("tableName1", extTable);
              lbinder.putLocal("tableName2", extTable + "RM");

              ResultSet docNameRs = ws.createResultSet("QrelatedContentDocNameByTable", lbinder);
              DataResultSet docNameDrs = new DataResultSet();
              docNameDrs.copy(docNameRs);
              if (!docNameDrs.isEmpty())
              {
                dDocName = getValueFromResultSet(docNameDrs, "dDocName");
                currentRelatedContentList = getValueFromResultSet(docNameDrs, "xRelatedContentList");
                // External items always use revision "1". DOC_B therefore compares against
                // ":DOC_B:1".
                dRevisionID = "1";
              }
            }
          }
          catch (Exception e)
          {
            validSource = false;
            Report.warning("UpgradeRelatedContent", "ExternalSource" + extTable, e);
          }
        }

        // add all links to the text field, if the length is too long, drop the last string seperated by comma
        // add additional strings if it has not exceed the maximum length
        String currentDocNameCompareStr = dDocName + ":" + dRevisionID;
        String relatedLinkListStr = "";
        String linkListForChildStr = "";

        // add the links already stored for the current item
        String[] totalFoundLinkItemsArrayCurItem = totalFoundLinkItemsArray.clone();

        // Links already stored in the item's field are merged in, so earlier entries survive the
        // rebuild.
        if ((currentRelatedContentList != null) && (currentRelatedContentList.length() > 0))
        {
          String[] currentRelContentArray = currentRelatedContentList.split(",");

          if (currentRelContentArray.length > 0)
          {
            totalFoundLinkItemsArrayCurItem = RelatedCommonUtils.mergeStringArray(totalFoundLinkItemsArrayCurItem, currentRelContentArray);
          }
        }

        // Sorting puts equal strings next to each other, so comparing against lastIndexLink drops
        // repeats. For example, [b, a, b] sorts to [a, b, b] and yields "a,b".
        totalFoundLinkItemsArrayCurItem = RelatedCommonUtils.sortStringArray(totalFoundLinkItemsArrayCurItem);
        String lastIndexLink = "";

        for (int j = 0; j < totalFoundLinkItemsArrayCurItem.length; j++)
        {
          // ignore duplicates
          /**
           * dSource:linktypeID:isParent:sDocName:dRevisionID
           */
          if (!lastIndexLink.equals(totalFoundLinkItemsArrayCurItem[j]))
          {
            // Drops entries that point at the item itself. For DOC_A revision 7, ":3:1:DOC_A:7" is
            // left out of DOC_A's list.
            if (!totalFoundLinkItemsArrayCurItem[j].endsWith(":" + currentDocNameCompareStr))
            {
              // Position 2 is the dIsParent field in the entry format built in the first pass.
              // Only entries passing this test go into the child list.
              if (isParentClass && RelatedCommonUtils.IsLinkStrParent(totalFoundLinkItemsArrayCurItem[j], 2))
              {
                if (linkListForChildStr.length() > 0)
                  linkListForChildStr += ",";
                linkListForChildStr += totalFoundLinkItemsArrayCurItem[j];
              }

              if (relatedLinkListStr.length() > 0)
                relatedLinkListStr += ",";
              relatedLinkListStr += totalFoundLinkItemsArrayCurItem[j];
            }
          }

          if (totalFoundLinkItemsArrayCurItem[j] != null)
          {
            lastIndexLink = totalFoundLinkItemsArrayCurItem[j];
          }
        }

        // remove the last string if the length is too large
        if (relatedLinkListStr.length() > maxRelatedContentFieldSize)
        {
          // Cuts the list to one character under the cap, then back to the last comma, so no
          // partial entry is stored. With a cap of 255 and a 300-character list, the first 254
          // characters are kept and then trimmed at the last comma.
          relatedLinkListStr = relatedLinkListStr.substring(0, maxRelatedContentFieldSize - 1);

          int lastValidLength = relatedLinkListStr.lastIndexOf(",");
          relatedLinkListStr = relatedLinkListStr.substring(0, lastValidLength);
        }

        // The child list is trimmed only in the case where it is the list actually written below.
        if (isParentClass && !isParent.equals("1") && (linkListForChildStr.length() > maxRelatedContentFieldSize))
        {
          linkListForChildStr = linkListForChildStr.substring(0, maxRelatedContentFieldSize - 1);

          int lastValidLength = linkListForChildStr.lastIndexOf(",");
          linkListForChildStr = linkListForChildStr.substring(0, lastValidLength);
        }

        // Non-parent rows of a parent/child-class link get only the child list. Parent rows and
        // every other link class get the full list.
        if (isParentClass && !isParent.equals("1"))
        {
          lbinder.putLocal("xRelatedContentList", linkListForChildStr);
        }
        else
        {
          lbinder.putLocal("xRelatedContentList", relatedLinkListStr);
        }

        if (dSource == null || dSource.length() == 0 || dSource.equalsIgnoreCase("CS"))
        {
          // Items from the CS path are written through UrelatedContentDocMeta. External items use
          // UrelatedContentDocMetaTable against their RM table. Invalid external sources get no
          // write.
          ws.execute("UrelatedContentDocMeta", lbinder);
        }
        else
        {
          if (validSource)
          {
            try
            {
              lbinder.putLocal("dSource", dSource);
              lbinder.putLocal("tableName", extTable + "RM");
              ws.execute("UrelatedContentDocMetaTable", lbinder);
            }
            catch (Exception e)
            {
              Report.warning("UpgradeRelatedContent", "ExternalSource" + extTable, e);
            }

          }
        }
      }

      // escape single quotes so the key stays a literal
      String escapedLinkKey = (linkKey == null) ? null : linkKey.replace("'", "''");
      // Flags every row for this key as migrated, so later unforced runs leave it out of the key
      // query.
      ws.executeSQL("UPDATE RelatedContent SET dIsMigrated = 1 WHERE dLinkKey = '" + escapedLinkKey + "'");
      ws.commitTran();
    }

    if (!installConfigUpdated)
    {
      // Called only when the version value was absent at the start. The call stores the value only
      // if no unmigrated keys remain.
      setRelatedContentUpgradedToVersion(ws, cxt, "RelatedContent:DocMetaLinksUpdate", "11.1.1.2.0 03/17/08", "1");
    }
  }

  /**
   * Purpose: Update the xRelatedContentList meta field definition
   * Arguments:
   * workspace - workspace reference
   */
  public static void upgradeRelatedContentDocMetaFields(Workspace workspace, IdcExtendedLoader loader)
    throws DataException, ServiceException
  {
    // Only the xRelatedContentList row of this table is applied. Every other row is ignored, and
    // nothing happens if the table is absent.
    DataResultSet drset = SharedObjects.getTable("RelatedContent_CreateDocMetaDefinition");
    if (drset != null)
    {
      for (drset.first(); drset.isRowPresent(); drset.next())
      {
        String name = getValueFromResultSet( drset, "dName");
        if (name.equalsIgnoreCase("xRelatedContentList"))
        {
          String caption = getValueFromResultSet( drset, "dCaption");
          String type = getValueFromResultSet( drset, "dType");
          if (type.equalsIgnoreCase("Checkbox"))
          {
            // A Checkbox definition is stored as Text, since the field now holds a comma-separated
            // link list.
            type = "Text";
          }
          String isRequired = getValueFromResultSet( drset, "dIsRequired");
          String isEnabled = getValueFromResultSet( drset, "dIsEnabled");
          String isSearchable = getValueFromResultSet( drset, "dIsSearchable");
          String isOptionList = getValueFromResultSet( drset, "dIsOptionList");
          String defaultValue = getValueFromResultSet( drset, "dDefaultValue");
          String optionListKey = getValueFromResultSet( drset, "dOptionListKey");
          String optionListType = getValueFromResultSet( drset, "dOptionListType");
          String order = getValueFromResultSet( drset, "dOrder");
          String dDecimalScale = getValueFromResultSet( drset, "dDecimalScale");
          if (dDecimalScale == null)
          {
            dDecimalScale = "";
          }

          // Blank values get defaults before the update: isOptionList becomes "0", order becomes
          // "10000", and a null decimal scale becomes "".
          if (isOptionList == null || isOptionList.equals(""))
          {
            isOptionList = "0";
          }

          if (order == null || order.equals(""))
          {
            order = "10000";
          }

          MetaFieldUtils.updateMetaData(workspace, loader, name, caption, type, isRequired, isEnabled, isSearchable,
                                        isOptionList, defaultValue, optionListKey, optionListType, dDecimalScale, order, true);
        }
      }
    }

  } // end of upgradeRelatedContentDocMetaFields

  /**
   * Purpose: update related content custom external columns
   * Arguments:
   * workspace - workspace reference
   */
  public static void upgradeRelatedContentDocMetaExternalColumns(Workspace ws) throws DataException
  {

    DataResultSet sourceList = SharedObjects.getTable("ExternalSource");
    String tableName, sourceName;
    if (sourceList != null)
    {
      for (sourceList.first(); sourceList.isRowPresent(); sourceList.next())
      {
        tableName = sourceList.getStringValueByName("tableName");
        sourceName = sourceList.getStringValueByName("sourceName");

        // Each source's table gets the "RM" suffix. For example, a tableName of ExtItems becomes
        // ExtItemsRM, the same table the rebuild writes external lists into.
        tableName = tableName + "RM";
        relatedContentDoAddExternalColumns(ws, tableName);
      }
    }
  }

  protected static String getValueFromResultSet(ResultSet rset, String columnName)
  {
    String columnValue = ResultSetUtils.getValue(rset, columnName );

    if ( columnValue == null )
    {
      // Retries with the upper-case column name, so a column reported under that form is still
      // found. The result is null if neither form exists.
      columnValue = ResultSetUtils.getValue(rset, columnName.toUpperCase() );
    }

    return columnValue;
  }

  protected static void relatedContentDoAddExternalColumns(Workspace ws, String tableName) throws DataException
  {

    // RM tables that do not exist are skipped without error.
    if (doesDBTableExist(ws, tableName))
    {
      FieldInfo[] fieldInfo = ws.getColumnList(tableName);
      boolean fieldExists = false;

      //check if the field exists
      for (int i = 0; i < fieldInfo.length; ++i)
      {
        // The name check ignores case, so an existing XRELATEDCONTENTLIST column also counts and
        // no duplicate is added.
        if (fieldInfo[i].m_name != null && fieldInfo[i].m_name.equalsIgnoreCase("xRelatedContentList"))
        {
          fieldExists = true;
          break;
        }
      }

      if (!fieldExists)
      {
        //build fieldInfo
        FieldInfo fi = new FieldInfo();
        fi.m_type = 8;
        fi.m_name = "xRelatedContentList";

        FieldInfo[] addCols = new FieldInfo[1];
        addCols[0] = fi;
        ws.alterTable(tableName, addCols, null, null);

      }
    }
  }

  public static boolean doesDBTableExist(Workspace ws, String tableName) throws DataException
  {
    // Reads the table list again on every call. upgradeRelatedContentList reads the list once and
    // uses the array overload for each row.
    String[] dbTables = ws.getTableList();
    return doesDBTableExist(dbTables, tableName);
  }

  public static boolean doesDBTableExist(String[] tableNames, String tableName) throws DataException
  {
    int index = StringUtils.findStringIndexEx(tableNames, tableName, true);

    return (index >= 0);
  }

  /*
   * Purpose: Create Related Content Queries
   * Arguments:
   * item - MigrateItem
   */
  public static void prepareRelatedContent(MigrateItem item) throws DataException
  {
    // Retrieve Related Content Queries
    MigrationEnvironment env = item.m_environment;

    DataResultSet rcQueries = SharedObjects.getTable("RelatedContent_Queries");
    // Adds the RelatedContent_Queries table's definitions to the migration workspace's query set.
    env.m_workspace.addQueryDefs(rcQueries);
  }

  /*
   * Purpose: Given a datberesultset of external source, check to see if external source
   * is in the list
   * Arguments:
   * sourceList - DataResultSet
   * sourceName - name of external source
   */
  protected static boolean IsExternalSourceValid(DataResultSet sourceList, String sourceName)
  {
    // A null list, a missing sourceName column, or any exception during the lookup all count as an
    // unknown source.
    if (sourceList == null)
    {
      return false;
    }
    int sourceIndex = sourceList.getFieldInfoIndex("sourceName");
    try
    {
      if (sourceIndex < 0)
      {
        return false;
      }

      // A null row means the name is not listed in the sourceName column.
      if (sourceList.findRow(sourceIndex, sourceName, 0, 0) == null)
      {
        return false;
      }
    }
    catch (Exception e)
    {
      return false;
    }

    return true;
  }

  /**
   * Returns the release name, date and revision of this component.
   *
   * @param arg ignored, but is part of the method signature requirement
   * @return a string with release metadata
   */
  public static Object idcVersionInfo(Object arg)
    {
        return "releaseInfo=7.3.5.185,relengDate=2013-07-11 17:07:21Z,releaseRevision=$Rev: 105483 $";
    }

}
