/*
 * Service-handler actions that store, edit, share, import, count and display a user's favorite
 * items (series, categories, folders, file plans, freezes, reports, report templates, reviewer
 * users and aliases) through named workspace queries. Each public action reads its inputs from the
 * request binder and builds a fresh DataBinder for each database call, so each query sees only the
 * fields set for it. Results go back to the request binder as locals or result sets. Favorites are
 * keyed by dUser, dFavType and dID, and carry a load order, an optional alias name and
 * description, a subtype and a shared flag. Report-template favorites are also cached per subtype,
 * so changing them evicts the cache entry that the menu loader reads.
 */
package norrano;

import commonutils.cache.CacheHandler;

import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.server.DocServiceHandler;
import zendatra.server.Service;
import zendatra.server.ServiceHandler;
import zendatra.shared.ComponentClassFactory;
import zendatra.shared.CustomSecurityRightsData;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserData;

import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import reportpublisher.RPUtils;

/**
 * Handles the managing of favorite items.
 */
public class RmaFavoritesHandler extends ServiceHandler {
  /**
   * Resolved in init; rmaMassageFavoritesList uses it to filter and annotate category, series and
   * folder favorites with the user's access privileges.
   */
  protected RmaAccessSecurityHandler m_rmaSecurityHandler = null;
  protected DocServiceHandler m_docHandler = null;
  /**
   * Resolved in init; generateRmaFavoriteUsers uses it to reduce the shared-favorites rows to one
   * per user.
   */
  protected RmaCommonHandler m_rmaCommonHandler = null;
  /**
   * Supplies the multiple-id field prefixes read by manageRmaFavorites and the shared environment
   * reload done once in init.
   */
  protected NorraNoHandler m_handler = null;
  /**
   * Static, so every instance loaded by the same class loader shares it: the first init reloads
   * the shared environment variables and later instances skip that step.
   */
  static boolean m_environmentLoaded = false;

  /**
   * Initializes the service
   */
  @Override
  public void init(Service service) throws ServiceException, DataException {
    // Runs before the lookups below, which read m_service.
    super.init(service);
    // Sibling handlers are looked up by class name on the same service; the casts assume those
    // handlers are registered under these names.
    this.m_rmaSecurityHandler = (RmaAccessSecurityHandler) this.m_service
        .getHandler("norrano.RmaAccessSecurityHandler");
    this.m_rmaCommonHandler = (RmaCommonHandler) this.m_service
        .getHandler("norrano.RmaCommonHandler");
    this.m_handler = (NorraNoHandler) m_service
        .getHandler("norrano.NorraNoHandler");
    // A separate DocServiceHandler is created through the component factory and is initialised
    // against this same service before use.
    this.m_docHandler = (DocServiceHandler) ComponentClassFactory
        .createClassInstance("DocServiceHandler",
            "zendatra.server.DocServiceHandler", "!csWfCreateHandlerFailed");
    this.m_docHandler.init(this.m_service);
    // Only the first handler initialised in this class loader triggers the reload. The flag is set
    // after the call, so a reload that throws leaves it false and the next init tries again.
    if (!m_environmentLoaded) {
      m_handler.reloadSharedEnvironmentVariables(m_workspace);
      m_environmentLoaded = true;
    }
  }

  /**
   * Deletes, inserts or imports favorites of the user depending on FavAction.
   * Items are taken from a selected list, or alternately from the numbered
   * multiple id fields sent in the binder.
   */
  public void manageRmaFavorites() throws DataException, ServiceException {
    String dFavType = this.m_binder.getAllowMissing("dFavType");
    boolean isReportTemplateAdd = false;
    String dUser = this.m_binder.getAllowMissing("dUser");
    String importUser = this.m_binder.getAllowMissing("importUser");

    // selectedList uses "##" between ids; if it is absent, selectedDocList is read instead, with
    // "," between ids.
    String selectedList = this.m_binder.getAllowMissing("selectedList");
    String separator = "##";
    int iLoadOrder = 0;
    // The default load-order query is keyed by user and type. Report templates switch to the
    // SubType variant below, whose binder also carries dFavSubType.
    String maxLoadOrderQuery = "QrmaFavoritesMaxLoadOrder";
    String dFavSubType = "";
    // Sharing is decided once for the requesting dUser. Every favorite inserted or imported in
    // this call gets dFavShared "1" or "0" from that one answer, not from any source record.
    boolean isCurrentUserSharing = rmaCheckIfUserIsSharing(dUser, m_service);

    if (selectedList == null) {
      selectedList = this.m_binder.getAllowMissing("selectedDocList");
      separator = ",";
    }
    // An action other than delete, insert or import changes nothing; only the report-template
    // cache eviction at the end still runs.
    String action = this.m_binder.getLocal("FavAction");

    if (action.equalsIgnoreCase("delete")) {
      if (selectedList != null && selectedList.length() > 0) {
        String[] selectedItems = selectedList.split(separator);
        for (int i = 0; i < selectedItems.length; i++) {
          DataBinder db = new DataBinder();
          db.putLocal("dFavType", dFavType);
          db.putLocal("dID", selectedItems[i]);
          db.putLocal("dUser", dUser);
          // For report templates the subtype is read before the row is deleted, because it is
          // needed afterwards to evict the cache entry. With several items, only the subtype of
          // the last one found is kept.
          if (dFavType.equals("reportTemplates")) {
            ResultSet rs = this.m_workspace.createResultSet("QrmaFavorite", db);
            if (rs != null && rs.isRowPresent()) {
              dFavSubType = rs.getStringValueByName("dFavSubType");
            }
          }
          this.m_workspace.execute("DrmaFavorite", db);
        }
      }
    } else if (action.equalsIgnoreCase("insert")) {
      // Counts every item walked, including disabled multiple-id entries, so the "select an item"
      // error is raised only when nothing at all was supplied.
      int numItemsProcessed = 0;
      // The list form is used only for these three types. Any other type, or an empty list, falls
      // through to the numbered multiple-id fields.
      if (dFavType != null
          && (dFavType.equals("freezes") || dFavType.equals("reports") || dFavType
              .equals("reportTemplates"))
          && selectedList != null && selectedList.length() > 0) {
        if (dFavType.equals("reportTemplates")) {
          // Report-template entries always use "," between items, each written as id==subtype. For
          // example, "tplA==sales,tplB==audit" adds tplA under subtype sales and tplB under audit.
          separator = ",";
          maxLoadOrderQuery = "QrmaFavoritesMaxLoadOrderSubType";
          isReportTemplateAdd = true;
        }
        String[] selectedItems = selectedList.split(separator);
        for (int i = 0; i < selectedItems.length; i++) {
          String favorite = selectedItems[i];
          if (isReportTemplateAdd) {
            String[] splitItem = selectedItems[i].split("==");
            favorite = splitItem[0];
            dFavSubType = splitItem[1];
          }
          DataBinder db = new DataBinder();
          db.putLocal("dFavType", dFavType);
          db.putLocal("dID", favorite);
          db.putLocal("dUser", dUser);
          db.putLocal("dFavName", "");
          db.putLocal("dFavDescription", "");
          db.putLocal("dFavSubType", dFavSubType);

          if (isCurrentUserSharing) {
            db.putLocal("dFavShared", "1");
          } else {
            db.putLocal("dFavShared", "0");
          }
          // The highest stored load order is fetched only once; later items just increment the
          // counter. For example, if the stored maximum is 7, three new items get 8, 9 and 10.
          // With no row, or with a value that is not an integer, numbering starts from 1.
          if (iLoadOrder == 0) {
            // get the last favorite load order
            ResultSet orderRS = this.m_workspace.createResultSet(
                maxLoadOrderQuery, db);
            if (orderRS.first()) {
              String strLoadOrder = ResultSetUtils.getValue(orderRS,
                  "dFavLoadOrder");
              try {
                iLoadOrder = Integer.valueOf(strLoadOrder);
              } catch (Exception e) {
                iLoadOrder = 0;
              }
            }
          }
          // The counter advances even when the item already exists and is not inserted, so the
          // stored numbers may skip values.
          iLoadOrder++;
          db.putLocal("dFavLoadOrder", "" + iLoadOrder);
          ResultSet rs = this.m_workspace.createResultSet("QrmaFavorite", db);
          // A favorite already found with these user, type and id values is left as it is.
          // Repeated ids or repeated requests therefore insert nothing new.
          if (rs.isEmpty()) {
            this.m_workspace.execute("IrmaFavorites", db);
          }
          numItemsProcessed++;
        }
      } else {
        String prevType = "";
        String id;
        // The numbered fields are read as prefix+0, prefix+1 and so on. The loop stops at the
        // first index whose id is missing or empty, so a gap ends the list.
        for (int i = 0; ((id = this.m_binder
            .getAllowMissing(this.m_handler.m_multipleIdNamePrefix + i))) != null
            && id.length() != 0; i++) {
          String type = this.m_binder.getAllowMissing(this.m_handler.m_multipleIdTypePrefix
              + i);
          // A change of type resets the counter, so the first enabled item of each new type
          // re-reads the maximum load order. A type that reappears after another type re-reads it
          // again.
          if (!type.equals(prevType)) {
            iLoadOrder = 0;
            prevType = type;
          }
          // The enabled flag's field name joins prefix, type and index; for example, for type
          // "series" at index 3 it is the prefix followed by "series3". A missing or unparsable
          // value counts as disabled.
          boolean enabled = StringUtils.convertToBool(
              this.m_binder.getAllowMissing(this.m_handler.m_multipleIdEnabledPrefix
                  + type + i), false);
          if (enabled) {
            // The request binder's dFavType is overwritten with each enabled item's type, so later
            // code reading the binder sees the last enabled type. The local dFavType used for
            // cache eviction is not changed.
            this.m_binder.putLocal("dFavType", type);
            DataBinder db = new DataBinder();
            db.putLocal("dID", id);
            db.putLocal("dFavType", type);
            db.putLocal("dUser", dUser);
            db.putLocal("dFavName", "");
            db.putLocal("dFavDescription", "");
            db.putLocal("dFavSubType", "");
            if (isCurrentUserSharing) {
              db.putLocal("dFavShared", "1");
            } else {
              db.putLocal("dFavShared", "0");
            }
            // This is the same once-per-type lookup as the list form. It always uses the default
            // query, because maxLoadOrderQuery changes only on the report-template list path.
            if (iLoadOrder == 0) {
              // get the last favorite load order
              ResultSet orderRS = this.m_workspace.createResultSet(
                  maxLoadOrderQuery, db);
              if (orderRS.first()) {
                String strLoadOrder = ResultSetUtils.getValue(orderRS,
                    "dFavLoadOrder");
                try {
                  iLoadOrder = Integer.valueOf(strLoadOrder);
                } catch (Exception e) {
                  iLoadOrder = 0;
                }
              }
            }
            iLoadOrder++;
            db.putLocal("dFavLoadOrder", "" + iLoadOrder);
            ResultSet rs = this.m_workspace.createResultSet("QrmaFavorite", db);
            if (rs.isEmpty()) {
              this.m_workspace.execute("IrmaFavorites", db);
            }
          }
          numItemsProcessed++;
        }
      }
      // The message is passed as an encoded key so it is localised for the user.
      if (numItemsProcessed == 0) {
        throw new ServiceException(LocaleUtils.encodeMessage(
            "csRmaSelectItemToPerformAction", null));
      }
    } else if (action.equalsIgnoreCase("import")) {
      // One binder serves the whole import. It first selects importUser's shared favorites of this
      // type; dUser is then switched to the requesting user, so the duplicate check and the
      // inserts target that user.
      DataBinder db = new DataBinder();
      db.putLocal("dFavType", dFavType);
      db.putLocal("dUser", importUser);
      DataResultSet favSet = new DataResultSet();
      favSet.copy(m_workspace.createResultSet("QrmaFavoritesShared", db));
      db.putLocal("dUser", dUser);
      favSet.first();
      while (favSet.isRowPresent()) {
        db.putLocal("dID", favSet.getStringValueByName("dID"));
        ResultSet checkRS = m_workspace.createResultSet("QrmaFavorite", db);
        // A shared favorite is copied only if the user does not already have it and passes the
        // read-access check for its type. Name, description, subtype and load order are taken over
        // unchanged from the source row.
        if (checkRS.isEmpty() && rmaCheckIfUserHasAccess(favSet.getStringValueByName("dID"), dFavType)) {
          db.putLocal("dFavName", favSet.getStringValueByName("dFavName"));
          db.putLocal("dFavDescription", favSet.getStringValueByName("dFavDescription"));
          db.putLocal("dFavSubType", favSet.getStringValueByName("dFavSubType"));
          db.putLocal("dFavLoadOrder", favSet.getStringValueByName("dFavLoadOrder"));
          if (isCurrentUserSharing) {
            db.putLocal("dFavShared", "1");
          } else {
            db.putLocal("dFavShared", "0");
          }
          m_workspace.execute("IrmaFavorites", db);
        }
        favSet.next();
      }
    }

    // The cache key is the subtype left by the last item handled in this call. The import path
    // never assigns it, so it keeps its initial value there.
    if (dFavType != null && dFavType.equals("reportTemplates")) {
      CacheHandler.removeCachedQueryEntry(dFavSubType, this.m_templateQuery,
          m_workspace, this.m_binder);
    }

  }

  /**
   * Checks if user can access the item about to be added to favorites.
   * 
   * Freezes get their access validated via the service security check, the
   * rest use the Rma access checks for read access.
   * 
   * @param itemID - item user wants to add to favorites
   * @param itemType - type of item in itemID
   * @return true, if user has read access to item and can favorite
   * @throws DataException
   * @throws ServiceException
   */
  private boolean rmaCheckIfUserHasAccess(String itemID, String itemType)
      throws DataException, ServiceException {
    // Access defaults to granted. Types without a lookup here, items the lookup cannot find, and
    // requests where DoNotAddRmaSecurityToCachedResultSets is true all return true.
    boolean hasAccess = true;
    DataBinder db = new DataBinder();
    String query = null;
    // Each type maps to the query and key field that load the item itself. Folder and filePlan
    // share the folder lookup, and report templates are found by dDocName.
    if (itemType.equalsIgnoreCase("freezes")) {
      db.putLocal("dFreezeID", itemID);
      query = "QfreezeReason";
    } else if (itemType.equalsIgnoreCase("category")) {
      db.putLocal("dCategoryID", itemID);
      query = "Qcategory";
    } else if (itemType.equalsIgnoreCase("series")) {
      db.putLocal("dSeriesID", itemID);
      query = "Qseries";
    } else if (itemType.equalsIgnoreCase("folder")
        || itemType.equalsIgnoreCase("filePlan")) {
      db.putLocal("dFolderID", itemID);
      query = "Qfolder";
    } else if (itemType.equalsIgnoreCase("reports")) {
      db.putLocal("dID", itemID);
      query = "QdocInfo";
    } else if (itemType.equalsIgnoreCase("reportTemplates")) {
      db.putLocal("dDocName", itemID);
      query = "QlatestDocInfoByName";
    } else {
      return hasAccess;
    }
    ResultSet rs = this.m_workspace.createResultSet(query, db);
    if (!rs.isEmpty()) {
      DataResultSet drs = new DataResultSet();
      // The security calls work on this copy; the hasReadAccess value read afterwards is taken
      // from it.
      drs.copy(rs);
      if (!m_service.isConditionVarTrue("DoNotAddRmaSecurityToCachedResultSets")) {
        if (itemType.equalsIgnoreCase("freezes")) {
          try {
            // For freezes the service's own security check decides, and any exception it throws
            // means no access.
            m_service.checkSecurity(drs);
          } catch (Exception e) {
            hasAccess = false;
          }
        } else {
          // Get security handler for Rma.
          RmaAccessSecurityHandler rmaSecurityHandler = (RmaAccessSecurityHandler) m_service
              .getHandler("norrano.RmaAccessSecurityHandler");
          rmaSecurityHandler.rmaGetAccessPrivilegesOnChildEntriesEx(drs, false,
              true, false);
          // If the handler leaves no row, the item counts as unreadable. A missing or non-boolean
          // hasReadAccess value also counts as false.
          if (drs.first()) {
            // Check if the user has read access to the item.
            hasAccess = StringUtils.convertToBool(
                drs.getStringValueByName("hasReadAccess"), false);
          } else {
            hasAccess = false;
          }
        }
      }
    }
    return hasAccess;
  }

  /**
   * Used to edit just the name and description of the given favorite record.
   * Only the record Name and Description are passed in from the form.
   */
  public void rmaEditFavorites() throws DataException, ServiceException {
    // The favorite is identified by dFavID, which is written as dID, together with the requesting
    // dUser and dFavType. Without an id or a type the call does nothing.
    String dFavID = m_binder.getAllowMissing("dFavID");
    String dFavType = m_binder.getAllowMissing("dFavType");
    if (dFavID == null || dFavID.length() <= 0 || dFavType == null
        || dFavType.length() <= 0) {
      return;
    }

    // A missing name or description is sent as an empty value, so the update clears whatever alias
    // or description was stored.
    String dFavName = m_binder.getAllowMissing("dFavName");
    if (dFavName == null) {
      dFavName = "";
    }
    // The form field dFavDesc feeds the dFavDescription column.
    String dFavDesc = m_binder.getAllowMissing("dFavDesc");
    if (dFavDesc == null) {
      dFavDesc = "";
    }
    String dUser = m_binder.getLocal("dUser");

    DataBinder binder = new DataBinder();
    binder.putLocal("dID", dFavID);
    binder.putLocal("dFavName", dFavName);
    binder.putLocal("dFavDescription", dFavDesc);
    binder.putLocal("dUser", dUser);
    binder.putLocal("dFavType", dFavType);
    m_workspace.execute("UrmaFavorites", binder);

  }

  /**
   * This function arranges the Favorites load order from a list of
   * id==loadOrder pairs.
   */
  public void rmaEditFavoritesLoadOrder() throws DataException, ServiceException {
    String dUser = m_binder.getLocal("dUser");
    String FavList = m_binder.getAllowMissing("FavList");
    String dFavType = m_binder.getAllowMissing("dFavType");
    // FavList holds comma-separated id==order pairs. An empty list or an empty type makes the call
    // a no-op.
    if (FavList == null || FavList.length() <= 0 || dFavType == null
        || dFavType.length() <= 0) {
      return;
    }

    String[] FavArray = FavList.split(",");
    for (int i = 0; i < FavArray.length; i++) {
      // For example, "12==3,15==1" sets favorite 12 to order 3 and favorite 15 to order 1. An
      // entry that does not split into exactly two parts is skipped, and the order is passed as
      // text without checking that it is a number.
      String[] FavOrder = FavArray[i].split("==");
      if (FavOrder.length == 2) {
        DataBinder binder = new DataBinder();
        binder.putLocal("dUser", dUser);
        binder.putLocal("dFavLoadOrder", FavOrder[1]);

        binder.putLocal("dID", FavOrder[0]);
        binder.putLocal("dFavType", dFavType);
        m_workspace.execute("UrmaFavoritesLoadOrder", binder);
      }
    }

  }

  /**
   * This function edits the Favorites sharing status according to actions
   * performed by the user. The Shared flag is stored as "1" = yes, "0" = no;
   * a non-empty flag other than "1" is switched to "1", anything else to "0".
   */
  public void rmaEditFavoritesSharing() throws DataException, ServiceException {
    String dUser = m_binder.getLocal("dUser");
    String dFavType = m_binder.getAllowMissing("dFavType");
    String FavList = m_binder.getAllowMissing("selectedList");
    String isShared = m_binder.getAllowMissing("IsShared");
    // Worked cases: "0" becomes "1", "1" becomes "0", and a missing or empty flag becomes "0".
    if (isShared != null && isShared.length() != 0 && !isShared.equals("1")) {
      isShared = "1";
    } else {
      isShared = "0";
    }
    if (FavList != null && FavList.length() > 0 && dFavType != null
        && dFavType.length() > 0) {
      DataBinder binder = new DataBinder();
      binder.putLocal("dUser", dUser);
      binder.putLocal("dFavType", dFavType);
      binder.putLocal("dFavShared", isShared);
      // One binder serves every update; only dID changes for each "##"-separated item.
      String[] FavArray = FavList.split("##");

      for (int i = 0; i < FavArray.length; i++) {
        binder.putLocal("dID", FavArray[i]);
        this.m_workspace.execute("UrmaFavoritesSharing", binder);
      }
    }
    // The new flag is written back to the request binder even when no list or type was given and
    // nothing was updated.
    m_binder.putLocal("IsShared", isShared);

  }

  /**
   * Get the count for each favorites category. queried from the database.
   */
  public void rmaGetFavoritesCount() throws DataException, ServiceException {
    // Each type in this fixed list gets a local named type + "_Count", such as series_Count. A
    // type missing from the list gets no count.
    String[] favoritesList = { "series", "category", "folder", "filePlan",
        "freezes", "reports", "reportTemplates", "reviewersUsers", "reviewersAliases"};
    String currentFavorite = this.m_binder.getAllowMissing("dFavType");
    String dUser = this.m_binder.getLocal("dUser");

    for (int i = 0; i < favoritesList.length; i++) {
      int rowCount = 0;
      // The current type reuses MY_FAVORITES from the binder, so this must run after the action
      // that fills that set. The count is that set's row count, which can differ from a fresh
      // query if an earlier action changed the set. Re-adding stores the same set under the same
      // name.
      if (favoritesList[i].equals(currentFavorite)) {
        DataResultSet drs = (DataResultSet) this.m_binder
            .getResultSet("MY_FAVORITES");
        rowCount = drs.getNumRows();
        this.m_binder.addResultSet("MY_FAVORITES", drs);
      } else {
        DataResultSet drs = new DataResultSet();
        DataBinder db = new DataBinder();
        db.putLocal("dFavType", favoritesList[i]);
        db.putLocal("dUser", dUser);
        // Every other type runs a fresh per-user query, copied so its rows can be counted.
        ResultSet rs = this.m_workspace.createResultSet("QrmaFavorites", db);
        drs.copy(rs);
        rowCount = drs.getNumRows();
      }
      m_binder.putLocal(favoritesList[i] + "_Count", "" + rowCount);
    }

  }

  /**
   * Generate a filtered list of favorite freezes, using the favorite name and
   * description as option and tooltip where they are set.
   */
  public void rmaGetFavoriteFreezesFilteredList() throws DataException,
      ServiceException {
    int numParams = this.m_currentAction.getNumParams();

    // The first action parameter names the result set to publish; without parameters nothing is
    // done.
    if (numParams > 0) {
      String rsetName = this.m_currentAction.getParamAt(0);

      DataBinder db = new DataBinder();
      db.putLocal("dUser", this.m_binder.getLocal("dUser"));
      DataResultSet drset = new DataResultSet();
      drset.copy(this.m_workspace.createResultSet(
          "QrmaFavoriteFreezesFiltered", db));
      drset.first();
      while (drset.isRowPresent()) {
        String dFavName = drset.getStringValueByName("dFavName");
        String dFavDesc = drset.getStringValueByName("dFavDescription");
        // A user's alias replaces dOption and a user description replaces dTooltip; empty ones
        // leave the query's values in place. Both columns must exist in the query output, since
        // their indexes are looked up by name.
        if (dFavName != null && dFavName.length() > 0) {
          int index = drset.getFieldInfoIndex("dOption");
          drset.setCurrentValue(index, dFavName);
        }
        if (dFavDesc != null && dFavDesc.length() > 0) {
          int index = drset.getFieldInfoIndex("dTooltip");
          drset.setCurrentValue(index, dFavDesc);
        }
        drset.next();
      }
      this.m_binder.addResultSet(rsetName, drset);
    }

  }

  /**
   * The same array is passed to CacheHandler when loadFavoriteReportTemplatesForMenu reads the
   * cache and when manageRmaFavorites evicts from it, so both address the same cached query.
   */
  public static final String[] m_templateQuery = {
    "QrmaFavoriteReportTemplates", "dFavSubType", "dUser"};

  /**
   * Massage the source favorites list.
   * <p>
   * Handles:
   * <ul>
   * <li>retrieve resultset for items
   * <li>insert source name and description into result set
   * <li>check source value for existence and remove from favorites if not
   * present
   * <li>for favType reports:
   * <ul>
   * <li>retrieve incorporated metadata fields from source record
   * <li>insert reportType results and label into result set
   * </ul>
   * </ul>
   * 
   * @throws ServiceException - if illegal favType
   * @throws DataException - lookup of source failed, also if ResultSet or
   *           field problems
   */
  public void rmaMassageFavoritesList() throws ServiceException, DataException {
    // Action parameter 0 names the favorites result set; without parameters nothing is done.
    int numParams = this.m_currentAction.getNumParams();

    if (numParams > 0) {
      String dFavType = this.m_binder.getLocal("dFavType");
      String dUser = this.m_binder.getLocal("dUser");

      String queryField = null;
      String query = null;
      String favNameField = null;
      String favDescField = null;

      String[] stdFields = { "dFavAlias"};
      String[] reportFields = { "dDocName", "dInDate", "dDocAuthor"};
      String[] reportTemplateFields = { "dDocID"};
      String[] folderExtraFields = { "dIsClosed"};
      String[] filePlanExtraFields = { "dIsFilePlan", "dFilePlanType"};

      boolean doSecurityCheck = false;
      boolean isReportFav = false;
      boolean isReportTemplateFav = false;
      boolean isFolderExtraFields = false;
      boolean isFilePlanExtraFields = false;
      boolean addReportTypeRS = false;
      // used to duplicate ID value set by default processing
      boolean duplicateIdWithQueryField = false;

      DataResultSet reportTypes = null;
      ResultSet tmpFavs = null;

      // default to series favorites
      if (dFavType.length() == 0) {
        dFavType = "series";
      }

      // Each type sets the query that loads the source item by queryField, plus the source fields
      // used for the name and the description. Category, series and folder types load their
      // favorites through a type-specific query and are security-filtered below. The other types
      // start from the result set named by the action parameter.
      if (dFavType.equalsIgnoreCase("freezes")) {
        queryField = "dFreezeID";
        query = "QfreezeReason";
        favNameField = "dFreezeID";
        favDescField = "dFreezeTooltip";
      } else if (dFavType.equalsIgnoreCase("category")) {
        doSecurityCheck = true;
        queryField = "dCategoryID";
        query = "Qcategory";
        favNameField = "dCategoryName";
        favDescField = "dCategoryDescription";
        duplicateIdWithQueryField = true;
        tmpFavs = this.m_workspace.createResultSet("QrmaFavoriteCategories",
            this.m_binder);
      } else if (dFavType.equalsIgnoreCase("series")) {
        doSecurityCheck = true;
        queryField = "dSeriesID";
        query = "Qseries";
        favNameField = "dSeriesName";
        favDescField = "dSeriesDescription";
        duplicateIdWithQueryField = true;
        tmpFavs = this.m_workspace.createResultSet("QrmaFavoriteSeries",
            this.m_binder);
      } else if (dFavType.equalsIgnoreCase("folder")
          || dFavType.equalsIgnoreCase("filePlan")) {
        doSecurityCheck = true;
        queryField = "dFolderID";
        query = "Qfolder";
        favNameField = "dFolderName";
        favDescField = "dFolderDescription";
        duplicateIdWithQueryField = true;
        isFolderExtraFields = true;
        if (dFavType.equalsIgnoreCase("filePlan")) {
          isFilePlanExtraFields = true;
        }
        tmpFavs = this.m_workspace.createResultSet("QrmaFavoriteFolders",
            this.m_binder);
      } else if (dFavType.equalsIgnoreCase("reports")) {
        queryField = "dID";
        query = "QdocInfo";
        favNameField = "dDocTitle";
        favDescField = "xComments";
        isReportFav = true;
        addReportTypeRS = true;
      } else if (dFavType.equalsIgnoreCase("reportTemplates")) {
        queryField = "dDocName";
        query = "QlatestDocInfoByName";
        favNameField = "dDocTitle";
        favDescField = "xComments";
        addReportTypeRS = true;
        isReportTemplateFav = true;
      } else if (dFavType.equalsIgnoreCase("reviewersUsers")) {
        queryField = "dName";
        query = "Quser";
        favNameField = "dName";
        favDescField = "dFullName";
      } else if (dFavType.equalsIgnoreCase("reviewersAliases")) {
        queryField = "dAlias";
        query = "Qalias";
        favNameField = "dAlias";
        favDescField = "dAliasDescription";
      } else if (dFavType.equalsIgnoreCase("rmaFavoriteGuide")) {
        return;
      } else {
        String msg = LocaleUtils.encodeMessage("csRmaFavTypeRequiredNotFound",
            null);
        throw new ServiceException(msg, null);
      }
      String myFavsName = this.m_currentAction.getParamAt(0);

      DataResultSet favSet = new DataResultSet();
      // The access handler is applied to favSet itself, which is the set later published.
      if (doSecurityCheck) {
        // filter source by security and apply security properties to set
        favSet.copy(tmpFavs);
        this.m_rmaSecurityHandler.rmaGetAccessPrivilegesOnChildEntriesEx(favSet,
            false, true, false);
      } else {
        favSet.copy(this.m_binder.getResultSet(myFavsName));
      }

      // Merge standard fields
      Vector fields = new Vector();
      for (int i = 0; i < stdFields.length; i++) {
        fields.add(stdFields[i]);
      }
      if (isReportFav) {
        for (int i = 0; i < reportFields.length; i++) {
          fields.add(reportFields[i]);
        }
      }
      if (isReportTemplateFav) {
        for (int i = 0; i < reportTemplateFields.length; i++) {
          fields.add(reportTemplateFields[i]);
        }
      }
      if (duplicateIdWithQueryField) {
        fields.add(queryField);
      }
      if (isFolderExtraFields) {
        for (int i = 0; i < folderExtraFields.length; i++) {
          fields.add(folderExtraFields[i]);
        }
      }
      if (isFilePlanExtraFields) {
        for (int i = 0; i < filePlanExtraFields.length; i++) {
          fields.add(filePlanExtraFields[i]);
        }
      }
      // reportTypes collects one row per distinct subtype, with its caption, for the
      // FAVORITE_REPORT_TYPES set.
      if (addReportTypeRS) {
        reportTypes = new DataResultSet();
        Vector repTypeField = new Vector();
        repTypeField.add("reportType");
        repTypeField.add("reportCaption");
        reportTypes.mergeFieldsWithFlags(repTypeField, 3);
      }
      if (!fields.isEmpty()) {
        favSet.mergeFieldsWithFlags(fields, 3);
      }

      // Row positions are collected and deleted only after the walk, so the cursor over favSet is
      // not disturbed while iterating.
      Vector rowsToDelete = new Vector();

      favSet.first();
      while (favSet.isRowPresent()) {
        DataBinder db = new DataBinder();

        String dID = favSet.getStringValueByName("dID");

        // Every favorite's dID is used as the source key under whatever field the type maps it to;
        // for series, for example, dSeriesID is set from dID.
        db.putLocal(queryField, dID);
        DataResultSet itemInfo = new DataResultSet();
        itemInfo.copy(this.m_workspace.createResultSet(query, db));
        // A favorite whose source item no longer exists is deleted from storage for this user and
        // type, and its row is marked for removal from the list.
        if (itemInfo.isEmpty()) {
          DataBinder delBinder = new DataBinder();
          delBinder.putLocal("dID", dID);
          delBinder.putLocal("dFavType", dFavType);
          delBinder.putLocal("dUser", dUser);
          this.m_workspace.execute("DrmaFavorites", delBinder);
          rowsToDelete.add(String.valueOf(favSet.getCurrentRow()));
        } else {
          int index = 0;
          // A stored description is kept. Only an empty one is filled from the source field, such
          // as dSeriesDescription for series.
          String dFavDescription = favSet.getStringValueByName("dFavDescription");
          if (dFavDescription == null || dFavDescription.length() == 0) {
            index = favSet.getFieldInfoIndex("dFavDescription");
            dFavDescription = itemInfo.getStringValueByName(favDescField);
            favSet.setCurrentValue(index, dFavDescription);
          }

          String dFavSubType = favSet.getStringValueByName("dFavSubType");
          // For reports without a stored subtype, the caption of the source's xReportType becomes
          // dFavSubType. That value is also used below for grouping and filtering.
          if (isReportFav
              && (dFavSubType == null || dFavSubType.length() == 0)) {
            index = favSet.getFieldInfoIndex("dFavSubType");
            dFavSubType = RPUtils.getReportTypeCaption(itemInfo
                .getStringValueByName("xReportType"));
            favSet.setCurrentValue(index, dFavSubType);
          }
          String dFavLoadOrder = favSet.getStringValueByName("dFavLoadOrder");
          // A missing load order becomes "0", so the sort below always has a value.
          if (dFavLoadOrder == null || dFavLoadOrder.length() == 0) {
            index = favSet.getFieldInfoIndex("dFavLoadOrder");
            favSet.setCurrentValue(index, "0");
          }
          // dFavName is replaced by the source item's own name, and the user's stored alias moves
          // to dFavAlias, so both are available in the result.
          String originalFavName = itemInfo.getStringValueByName(favNameField);
          String aliasFavName = favSet.getStringValueByName("dFavName");
          index = favSet.getFieldInfoIndex("dFavName");
          favSet.setCurrentValue(index, originalFavName);
          index = favSet.getFieldInfoIndex("dFavAlias");
          favSet.setCurrentValue(index, aliasFavName);

          // massage extra fields
          if (isReportFav) {
            for (int i = 0; i < reportFields.length; i++) {
              String str = itemInfo.getStringValueByName(reportFields[i]);
              index = favSet.getFieldInfoIndex(reportFields[i]);
              favSet.setCurrentValue(index, str);
            }
          }

          if (isReportTemplateFav) {
            for (int i = 0; i < reportTemplateFields.length; i++) {
              String str = itemInfo.getStringValueByName(reportTemplateFields[i]);
              index = favSet.getFieldInfoIndex(reportTemplateFields[i]);
              favSet.setCurrentValue(index, str);
            }
          }

          // For category, series and folder lists the id is also exposed under its native column,
          // such as dFolderID.
          if (duplicateIdWithQueryField) {
            index = favSet.getFieldInfoIndex(queryField);
            favSet.setCurrentValue(index, dID);
          }

          if (isFolderExtraFields) {
            for (int i = 0; i < folderExtraFields.length; i++) {
              String str = itemInfo.getStringValueByName(folderExtraFields[i]);
              index = favSet.getFieldInfoIndex(folderExtraFields[i]);
              favSet.setCurrentValue(index, str);
            }
          }

          if (isFilePlanExtraFields) {
            for (int i = 0; i < filePlanExtraFields.length; i++) {
              String str = itemInfo.getStringValueByName(filePlanExtraFields[i]);
              index = favSet.getFieldInfoIndex(filePlanExtraFields[i]);
              favSet.setCurrentValue(index, str);
            }
          }

          // Every subtype is registered before filtering, so FAVORITE_REPORT_TYPES lists all
          // subtypes even when the filter hides their rows.
          if (addReportTypeRS) {
            if (ResultSetUtils.findValue(reportTypes, "reportType", dFavSubType,
                "reportType") == null) {
              Vector typeRow = new Vector();
              String caption = RPUtils.getReportTypeCaption(dFavSubType);
              typeRow.add(dFavSubType);
              typeRow.add(caption);
              reportTypes.addRow(typeRow);
            }
            // FilterSubType keeps only rows whose subtype matches it, ignoring case, and "all"
            // keeps everything. With an empty filter, reports keep every row, while report
            // templates default to "NONE" and keep only rows with that subtype. For example,
            // filter "audit" drops a row with subtype "sales".
            String filterType = m_binder.getAllowMissing("FilterSubType");
            if ((filterType == null || filterType.length() == 0)
                && isReportTemplateFav) {
              filterType = "NONE";
            }

            if (filterType != null && filterType.length() > 0
                && !filterType.equalsIgnoreCase("all")
                && !filterType.equalsIgnoreCase(dFavSubType)) {
              rowsToDelete.add(String.valueOf(favSet.getCurrentRow()));
            }
          }
        }
        favSet.next();
      }

      // Remove rows flagged for deletion
      favSet.first();
      for (int i = rowsToDelete.size() - 1; i >= 0; i--) {
        favSet
            .deleteRow(Integer.valueOf(((String) rowsToDelete.elementAt(i))));
      }
      // Rows are ordered by subtype, then by load order.
      String[] key = { "dFavSubType", "dFavLoadOrder"};

      ResultSetUtils.sortResultSet(favSet, key);
      m_binder.addResultSet(myFavsName, favSet);
      // The report-type list is published only when it has rows.
      if (reportTypes != null && reportTypes.getNumRows() > 0) {
        String[] keys = { "reportType"};
        ResultSetUtils.sortResultSet(reportTypes, keys);
        m_binder.addResultSet("FAVORITE_REPORT_TYPES", reportTypes);
      }
    }
  }

  /**
   * It checks whether the current user is sharing his/her favorites or not.
   * 
   * Reads in uRmaShareFavorites, makes sure it is "yes", then allows sharing
   * for users with the RMA Share Favorites right, or when an environment
   * variable makes all users sharing.
   * 
   * @param userName
   * @param s - the calling service
   */
  public static boolean rmaCheckIfUserIsSharing(String userName, Service s)
      throws DataException, ServiceException {
    // The record is looked up by userName, but admin.share is checked against the service's
    // current user data, which need not be the same user. A missing user row, or a
    // uRmaShareFavorites value other than "yes" (ignoring case), returns false.
    Workspace ws = s.getWorkspace();
    DataBinder db = new DataBinder();
    db.putLocal("dName", userName);
    ResultSet rs = ws.createResultSet("Quser", db);
    if (rs.first() && rs.isRowPresent()) {
      String isShared = rs.getStringValueByName("uRmaShareFavorites");
      if (isShared != null && isShared.equalsIgnoreCase("yes")) {
        UserData userData = s.getUserData();
        if (RmaAccessSecurityHandler.hasRmaRightsEx(userData,
            "admin.share")) {
          return true;
        } else if (SharedObjects.getEnvValueAsBoolean("RmaEnableGlobalFavoriteSharing", false)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Function to generate users list who has shared their favorites.
   */
  public void generateRmaFavoriteUsers() throws ServiceException, DataException {
    int numParams = this.m_currentAction.getNumParams();
    // Runs only with exactly one action parameter, which names the result set.
    if (numParams == 1) {
      String favUsersName = this.m_currentAction.getParamAt(0);
      String uniqueKeyCols[] = { "dUser"};
      ResultSet inputRset = this.m_workspace.createResultSet(
          "QrmaSharedFavoriteUsers", this.m_binder);
      DataResultSet drs = new DataResultSet();

      // Rows are copied, filtered to one per distinct dUser by the common handler's row selection.
      // An empty result is not published, so the set is then absent rather than empty.
      drs.copyFiltered(inputRset, null, this.m_rmaCommonHandler
          .getUniqueRowsFromResultSet(inputRset, uniqueKeyCols, -1, 0));
      if (!drs.isEmpty()) {
        this.m_binder.addResultSet(favUsersName, drs);
      }
    }
  }
  
  /**
   * Only load rpReportTemplate's that match reportType template's in users favorites. We are only loading from the cached 
   * rpReportTemplates query.
   * @param ws
   * @param binder
   * @param service
   */
  public static void loadFavoriteReportTemplatesForMenu(Workspace ws, DataBinder binder, Service service) throws ServiceException, DataException
  {
  	// Without RPReportType nothing is loaded.
  	String reportType = binder.getAllowMissing("RPReportType");
  	if (reportType == null || reportType.length() == 0)
  	{
  		return;
  	}
  	DataBinder db = new DataBinder();

    db.putLocal("dFavSubType", reportType); // it goes as item type
    db.putLocal("dUser", binder.getLocal("dUser")); // who is requesting
    
  	// The template favorites come from the cache keyed by the report type and built from
  	// m_templateQuery with the request binder. manageRmaFavorites evicts this key when
  	// report-template favorites change.
  	DataResultSet favSet= CacheHandler.getCachedQuery(reportType, m_templateQuery, ws, binder);
  	// get the template titles
  	int index = favSet.getFieldInfoIndex("rpTemplateTitle");
  	favSet.first();
  	while (favSet.isRowPresent())
  	{
  		String alias = favSet.getStringValueByName("rpTemplateTitle");
  		// A template with no title gets the dDocTitle of the latest document named by
  		// rpTemplateName. If that lookup finds nothing, the title stays empty.
  		if (alias.length() == 0)
  		{
  			db = new DataBinder();
  			String dID = favSet.getStringValueByName("rpTemplateName");  			
  	    db.putLocal("dDocName", dID);
  	    ResultSet itemInfo = ws.createResultSet("QlatestDocInfoByName", db);  	
  	    if (itemInfo.first())
  	    {
  	    	alias = itemInfo.getStringValueByName("dDocTitle");
  	    	favSet.setCurrentValue(index, alias);
  	    }
  		}
  		favSet.next();
  	}
  	// Published under a fixed name for the menu.
  	binder.addResultSet("MyFavorite_RPReportTemplates", favSet);
  }
  
  /**
   * Checks rights for a given dFavType.
   * Loops through the list of rights and check to see if user has all of them.
   *
   */
  public void rmaFavoriteCheckRights() throws ServiceException, DataException
  {
  	String favType = m_binder.get("dFavType");
  	// Report, reviewer and guide favorite types need no rights here; every other type requires the
  	// whole list below.
  	if (favType.equals("reports") || 
  			favType.equals("reportTemplates") ||
  			favType.equals("reviewersUsers") ||
  			favType.equals("reviewersAliases") ||
  			favType.equals("rmaFavoriteGuide"))
  	{
  		return;
  	}
  	UserData userData = m_service.getUserData();
  	String favoriteRights = "series.read,category.read,folder.freeze,record.freeze";
  	try
  	{
  		// hasRmaRightsEx receives the full comma-separated list in a single call.
  		boolean hasFavoriteRights = RmaAccessSecurityHandler.hasRmaRightsEx(userData, favoriteRights);
  		if (!hasFavoriteRights)
  		{
  			String rights = "";
  			Hashtable rightMap = CustomSecurityRightsData.m_rightMap;
  			// For the error text, each right is looked up in the custom-rights map under "rma." +
  			// name, such as "rma.series.read". It is shown as subClassName.label with the label
  			// localised, and rights are joined with ", ".
  			Vector v = StringUtils.parseArray(favoriteRights, ',', '^');
  			int size = v.size();
  			for (int j=0; j<size; j++)
  			{
  				String tmpRights = (String)v.elementAt(j);
  				if (tmpRights == null || tmpRights.length() <= 0)
  				{
  					continue;
  				}
  				if (rights.length() > 0)
  				{
  					rights += ", ";
  				}
  				String rightsLabel = "";
  				Properties props = (Properties)rightMap.get("rma."+tmpRights);
  				String subClassName = props.getProperty("subClassName");
  				String rightLabel = props.getProperty("label");
  				rightsLabel = LocaleResources.getString(rightLabel, m_service);
  				rights = rights+subClassName+"."+rightsLabel;
  			}
  			throw new ServiceException(LocaleUtils.encodeMessage(
  					"csRMAMustHaveRight", null, rights));
  		}
  	}
  	catch (Exception e)
  	{
  		// The catch also covers the missing-rights exception thrown above, so every failure, that
  		// one included, reaches the caller wrapped in a new ServiceException.
  		throw new ServiceException(e);
  	}
  }
  
  /**
   * Returns a fixed build-information string; the argument is ignored and no state is read.
   */
  public static Object idcVersionInfo(Object arg) {
    return "releaseInfo=7.3.5.185,relengDate=2013-07-11 17:07:21Z,releaseRevision=$Rev: 106801 $";
  }

}
