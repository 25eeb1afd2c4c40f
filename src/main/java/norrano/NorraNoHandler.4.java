package norrano;

import commonutils.cache.CacheHandler;
import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.MutableResultSet;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.server.ServiceHandler;
import zendatra.shared.PluginFilters;
import zendatra.shared.SharedObjects;
import java.util.Properties;

/**
 * Serves file plan series, category and folder listings from a keyed query cache. It also removes
 * the affected cache entries when those items change.
 */
public class NorraNoHandler extends ServiceHandler
{

    public ResultSet rmaGetEventTrigger(String dTriggerName) throws ServiceException, DataException
    {
        ResultSet result = rmaGetTriggerEx(dTriggerName, "QeventTrigger");
        return result;
    }

    public ResultSet rmaGetSubjectTrigger(String dTriggerName) throws ServiceException, DataException
    {
        ResultSet result = rmaGetTriggerEx(dTriggerName, "QcustomSubjectTrigger");
        return result;
    }

    public ResultSet rmaGetRecurringTrigger(String dTriggerName)
        throws ServiceException, DataException
    {
        ResultSet result = rmaGetTriggerEx(dTriggerName, "QrecurringTrigger");
        return result;
    }

    public ResultSet rmaGetTriggerEx(String dTriggerName, String query)
        throws ServiceException, DataException
    {
        // Shared by the trigger getters. The query rows are copied into a DataResultSet that is
        // returned positioned on its first row.
        Workspace ws = m_service.getWorkspace();
        DataBinder db = new DataBinder();
        db.putLocal("dTriggerName", dTriggerName);
        ResultSet temp = ws.createResultSet(query, db);
        DataResultSet result = new DataResultSet();
        result.copy(temp);
        result.first();
        return result;
    }

    public ResultSet rmaGetRecurringTriggerDate(String dTriggerName, String dTriggerPeriod)
        throws ServiceException, DataException
    {
        // A null period is bound as an empty string, so dTriggerPeriod is always present for the
        // query.
        if(dTriggerPeriod == null)
            dTriggerPeriod = "";
        Workspace ws = m_service.getWorkspace();
        DataBinder db = new DataBinder();
        db.putLocal("dTriggerName", dTriggerName);
        db.putLocal("dTriggerPeriod", dTriggerPeriod);
        String query = "QrecurringTriggerDate";
        ResultSet temp = ws.createResultSet(query, db);
        DataResultSet result = new DataResultSet();
        result.copy(temp);
        result.first();
        return result;
    }

    public void rmaGetSeriesInfo() throws ServiceException, DataException
    {
        String strResultSet = m_currentAction.getParamAt(0);
        try
        {
            String seriesID = m_binder.get("dSeriesID");
            DataResultSet result = new DataResultSet();
            // Unless DoNotAddRmaSecurityToCachedResultSets is true, access privileges are added to
            // the result. With the condition set, the plain cached query is returned.
            if(!m_service.isConditionVarTrue("DoNotAddRmaSecurityToCachedResultSets"))
            {
                result = CacheHandler.getCachedQuery(seriesID, m_seriesQuery, m_workspace, m_binder, true);
                m_rmaSecurityHandler.rmaGetAccessPrivilegesOnChildEntriesEx(result, true, true, true);
            } else
            {
                result = CacheHandler.getCachedQuery(seriesID, m_seriesQuery, m_workspace, m_binder);
            }
            result.first();
            m_binder.addResultSet(strResultSet, result);
        }
        catch(DataException e)
        {
            // This runs only after the cached lookup failed. For a root-series browse the shared
            // RootSeriesList table is served instead. The original DataException is rethrown only
            // if reading the flag itself throws.
            try
            {
                String isRootSeries = m_binder.get("dIsRootSeriesBrowse");
                if(isRootSeries != null && StringUtils.convertToBool(isRootSeries, false))
                    m_binder.addResultSet(strResultSet, SharedObjects.getTable("RootSeriesList"));
            }
            catch(Exception ne)
            {
                throw e;
            }
        }
    }

    public void rmaGetChildSeries() throws ServiceException, DataException
    {
        String strResultSet = m_currentAction.getParamAt(0);
        boolean cache = true;
        // A second action parameter equal to noCache (any case) sends the result to the binder
        // instead of the service's cached objects. It is checked only when there are exactly two
        // parameters.
        if(m_currentAction.getNumParams() == 2)
        {
            String secondParam = m_currentAction.getParamAt(1);
            if(secondParam.equalsIgnoreCase("noCache"))
                cache = false;
        }
        String seriesID = m_binder.get("dSeriesID");
        int pluginReturnCurrentResultSet = PluginFilters.filter("getChildSeries", m_workspace, m_binder, m_service);
        // A nonzero filter result means a plugin has already placed the result set in the binder
        // under this name. It is moved to the cached objects and no query runs.
        if(pluginReturnCurrentResultSet != 0)
        {
            m_service.setCachedObject(strResultSet, m_binder.getResultSet(strResultSet));
            return;
        }
        String isRootSeries = null;
        try
        {
            isRootSeries = m_binder.get("dIsRootSeriesBrowse");
        }
        catch(Exception e) { }
        if(isRootSeries != null && StringUtils.convertToBool(isRootSeries, false))
        {
            DataResultSet drs = new DataResultSet();
            // Copies the shared table, so the cached object is a separate result set from
            // RootSeriesList.
            drs.copy(SharedObjects.getTable("RootSeriesList"));
            m_service.setCachedObject(strResultSet, drs);
            return;
        }
        DataResultSet result = new DataResultSet();
        if(!m_service.isConditionVarTrue("DoNotAddRmaSecurityToCachedResultSets"))
        {
            result = CacheHandler.getCachedQuery(seriesID, m_childSeriesQuery, m_workspace, m_binder, true);
            m_rmaSecurityHandler.rmaGetAccessPrivilegesOnChildEntriesEx(result, true, true, false);
        } else
        {
            result = CacheHandler.getCachedQuery(seriesID, m_childSeriesQuery, m_workspace, m_binder);
        }
        result.first();
        if(cache)
            m_service.setCachedObject(strResultSet, result);
        else
            m_binder.addResultSet(strResultSet, result);
    }

    public void rmaGetSeriesCategoryChildren() throws ServiceException, DataException
    {
        String strResultSet = m_currentAction.getParamAt(0);
        boolean cache = true;
        if(m_currentAction.getNumParams() == 2)
        {
            String secondParam = m_currentAction.getParamAt(1);
            if(secondParam.equalsIgnoreCase("noCache"))
                cache = false;
        }
        int pluginReturnCurrentResultSet = PluginFilters.filter("getSeriesCategoryChildren", m_workspace, m_binder, m_service);
        if(pluginReturnCurrentResultSet != 0)
        {
            m_service.setCachedObject(strResultSet, m_binder.getResultSet(strResultSet));
            return;
        }
        String isRootSeries = null;
        try
        {
            isRootSeries = m_binder.get("dIsRootSeriesBrowse");
        }
        catch(Exception e) { }
        if(isRootSeries != null && StringUtils.convertToBool(isRootSeries, false))
        {
            // On a root-series browse there are no categories, so an empty set is cached under the
            // name.
            m_service.setCachedObject(strResultSet, new DataResultSet());
            return;
        }
        String seriesID = m_binder.get("dSeriesID");
        DataResultSet result = new DataResultSet();
        if(!m_service.isConditionVarTrue("DoNotAddRmaSecurityToCachedResultSets"))
        {
            result = CacheHandler.getCachedQuery(seriesID, m_seriesCategoriesQuery, m_workspace, m_binder, true);
            m_rmaSecurityHandler.rmaGetAccessPrivilegesOnChildEntriesEx(result, true, true, false);
        } else
        {
            result = CacheHandler.getCachedQuery(seriesID, m_seriesCategoriesQuery, m_workspace, m_binder);
        }
        result.first();
        if(cache)
            m_service.setCachedObject(strResultSet, result);
        else
            m_binder.addResultSet(strResultSet, result);
    }

    public void rmaGetSeriesFolderChildren() throws ServiceException, DataException
    {
        String strResultSet = m_currentAction.getParamAt(0);
        int pluginReturnCurrentResultSet = PluginFilters.filter("getSeriesFolderChildren", m_workspace, m_binder, m_service);
        if(pluginReturnCurrentResultSet != 0)
        {
            m_service.setCachedObject(strResultSet, m_binder.getResultSet(strResultSet));
            return;
        }
        String isRootSeries = null;
        try
        {
            isRootSeries = m_binder.get("dIsRootSeriesBrowse");
        }
        catch(Exception e) { }
        if(isRootSeries != null && StringUtils.convertToBool(isRootSeries, false))
        {
            m_service.setCachedObject(strResultSet, new DataResultSet());
            return;
        }
        String seriesID = m_binder.get("dSeriesID");
        DataResultSet result = new DataResultSet();
        if(!m_service.isConditionVarTrue("DoNotAddRmaSecurityToCachedResultSets"))
        {
            result = CacheHandler.getCachedQuery(seriesID, m_seriesFoldersQuery, m_workspace, m_binder, true);
            m_rmaSecurityHandler.rmaGetAccessPrivilegesOnChildEntriesEx(result, true, true, false);
        } else
        {
            result = CacheHandler.getCachedQuery(seriesID, m_seriesFoldersQuery, m_workspace, m_binder);
        }
        result.first();
        m_service.setCachedObject(strResultSet, result);
    }

    public void rmaClearCacheInfoAfterSearchAndTag(MutableResultSet mrset, String metaSet)
        throws ServiceException, DataException
    {
        // Does nothing for a null or empty row set, or when metaSet is neither RecordsFolders nor
        // RetentionCategories (case-insensitive).
        if(mrset == null || mrset.isEmpty() || metaSet == null || metaSet.length() < 0 || !metaSet.equalsIgnoreCase("RecordsFolders") && !metaSet.equalsIgnoreCase("RetentionCategories"))
            return;
        Properties oldLocalData = m_binder.getLocalData();
        for(mrset.first(); mrset.isRowPresent(); mrset.next())
        {
            if(metaSet.equalsIgnoreCase("RecordsFolders"))
            {
                String folderID = ResultSetUtils.getValue(mrset, "dFolderID");
                rmaClearFolderCacheInfoEx(folderID);
                continue;
            }
            if(metaSet.equalsIgnoreCase("RetentionCategories"))
            {
                String dCategoryID = ResultSetUtils.getValue(mrset, "dCategoryID");
                m_binder.putLocal("dCategoryID", dCategoryID);
                rmaClearCategoryCacheInfo();
            }
        }

        // dCategoryID is written for every category row, and rmaClearFolderCacheInfoEx also writes
        // it. The local data captured before the loop is put back so the request ends with its
        // original locals.
        m_binder.setLocalData(oldLocalData);
    }

    public void rmaClearFolderCacheInfo()
        throws ServiceException, DataException
    {
        String folderID = m_binder.getActiveAllowMissing("dFolderID");
        rmaClearFolderCacheInfoEx(folderID);
    }

    public void rmaClearFolderCacheInfoEx(String folderID)
        throws ServiceException, DataException
    {
        // Only null is rejected. An empty ID still goes on to the cache removal calls.
        if(folderID == null)
        {
            String msg = LocaleUtils.encodeMessage("csRmaFolderIdNotSpecified", null);
            throw new ServiceException(msg);
        }
        // The cached metadata is read before the entry is removed, so the folder's previous
        // parent, category and series are still known and their child lists can be dropped too.
        DataResultSet oldResultSet = CacheHandler.getCachedQuery(folderID, m_folderMetaQuery, m_workspace, m_binder);
        rmaRemoveCachedQueryEntryEx(folderID, m_folderMetaQuery);
        rmaRemoveCachedQueryEntryEx(folderID, m_folderChildrenQuery);
        String parentID = null;
        String categoryID = null;
        String seriesID = null;
        try
        {
            if(oldResultSet != null && !oldResultSet.isEmpty())
            {
                oldResultSet.first();
                parentID = ResultSetUtils.getValue(oldResultSet, "dParentID");
                categoryID = ResultSetUtils.getValue(oldResultSet, "dCategoryID");
                seriesID = ResultSetUtils.getValue(oldResultSet, "dSeriesID");
                if(parentID != null && parentID.length() > 0)
                    rmaRemoveCachedQueryEntryEx(parentID, m_folderChildrenQuery);
                if(categoryID != null && categoryID.length() > 0)
                {
                    rmaRemoveCachedQueryEntryEx(categoryID, m_catChildrenQuery);
                    rmaRemoveCachedQueryEntryEx(categoryID, m_catFoldersOptions);
                }
                if(seriesID != null && seriesID.length() > 0)
                    rmaRemoveCachedQueryEntryEx(seriesID, m_seriesFoldersQuery);
            }
        }
        catch(Exception e) { }
        // The request's dParentID and dCategoryID may name a different parent or category than the
        // cached row. Their lists are cleared as well, so both the old and the new location are
        // refreshed.
        String localParentID = m_binder.getLocal("dParentID");
        String localCategoryID = m_binder.getLocal("dCategoryID");
        if(localParentID != null && localParentID.length() > 0)
            rmaRemoveCachedQueryEntryEx(localParentID, m_folderChildrenQuery);
        if(localCategoryID != null && localCategoryID.length() > 0)
        {
            rmaRemoveCachedQueryEntryEx(localCategoryID, m_catChildrenQuery);
            rmaRemoveCachedQueryEntryEx(localCategoryID, m_catFoldersOptions);
        }
        // Hands the category read from the folder's cached metadata on to later actions through
        // dCategoryID, replacing the request's own value. The local is left alone when no cached
        // row gave one.
        if(categoryID != null)
            m_binder.putLocal("dCategoryID", categoryID);
    }

    public void rmaClearProFolderCacheInfo()
        throws ServiceException, DataException
    {
        String folderID = m_binder.getActiveAllowMissing("dProFolderID");
        rmaClearProFolderCacheInfoEx(folderID);
    }

    public void rmaClearProFolderCacheInfoEx(String folderID)
        throws ServiceException, DataException
    {
        if(folderID == null)
        {
            String msg = LocaleUtils.encodeMessage("csRmaFolderIdNotSpecified", null);
            throw new ServiceException(msg);
        }
        DataResultSet oldResultSet = CacheHandler.getCachedQuery(folderID, m_proFolderMetaQuery, m_workspace, m_binder);
        rmaRemoveCachedQueryEntryEx(folderID, m_proFolderMetaQuery);
        rmaRemoveCachedQueryEntryEx(folderID, m_proFolderChildrenQuery);
        String parentID = null;
        try
        {
            if(oldResultSet != null && !oldResultSet.isEmpty())
            {
                oldResultSet.first();
                parentID = ResultSetUtils.getValue(oldResultSet, "dParentID");
                if(parentID != null && parentID.length() > 0)
                    rmaRemoveCachedQueryEntryEx(parentID, m_proFolderChildrenQuery);
                String isRootFolder = ResultSetUtils.getValue(oldResultSet, "dIsRootFolder");
                if(isRootFolder != null && StringUtils.convertToBool(isRootFolder, false))
                {
                    // A change to a root folder invalidates every cached QrootProFolders set, not
                    // a single key. The shared root list is then rebuilt for the root-browse
                    // branches.
                    rmaRemoveAllCachedQueriesEx(m_rootProFoldersQuery);
                    NorraNoTables.loadRootSeriesList(m_service.getWorkspace());
                }
            }
        }
        catch(Exception e) { }
        parentID = m_binder.getLocal("dParentID");
        if(parentID != null && parentID.length() > 0)
            rmaRemoveCachedQueryEntryEx(parentID, m_proFolderChildrenQuery);
        String isRootFolder = m_binder.getLocal("dIsRootFolder");
        if(isRootFolder != null && StringUtils.convertToBool(isRootFolder, false))
        {
            rmaRemoveAllCachedQueriesEx(m_rootProFoldersQuery);
            NorraNoTables.loadRootSeriesList(m_service.getWorkspace());
        }
    }

    public void rmaClearCategoryCacheInfo()
        throws ServiceException, DataException
    {
        String categoryID = m_binder.getActiveAllowMissing("dCategoryID");
        // A missing or empty dCategoryID clears nothing and raises no error, unlike the folder and
        // series variants.
        if(categoryID != null && categoryID.length() > 0)
        {
            DataResultSet oldResultSet = CacheHandler.getCachedQuery(categoryID, m_catMetaQuery, m_workspace, m_binder);
            rmaRemoveCachedQueryEntryEx(categoryID, m_catMetaQuery);
            rmaRemoveCachedQueryEntryEx(categoryID, m_catFoldersOptions);
            rmaRemoveCachedQueryEntryEx(categoryID, m_catChildrenQuery);
            rmaRemoveCachedQueryEntryEx(categoryID, m_catFoldersDispositions);
            String seriesID = null;
            try
            {
                if(oldResultSet != null && !oldResultSet.isEmpty())
                {
                    oldResultSet.first();
                    seriesID = ResultSetUtils.getValue(oldResultSet, "dSeriesID");
                    if(seriesID != null && seriesID.length() > 0)
                        rmaRemoveCachedQueryEntryEx(seriesID, m_seriesCategoriesQuery);
                }
            }
            catch(Exception e) { }
            seriesID = m_binder.getLocal("dSeriesID");
            if(seriesID != null && seriesID.length() > 0)
                rmaRemoveCachedQueryEntryEx(seriesID, m_seriesCategoriesQuery);
        }
    }

    public void rmaClearPeriodCacheInfo()
        throws ServiceException, DataException
    {
        String dPeriodUnits = m_binder.getActiveAllowMissing("dPeriodUnits");
        if(dPeriodUnits == null)
        {
            String msg = LocaleUtils.encodeMessage("csRmaPeriodUnitsNotSpecified", null);
            throw new ServiceException(msg);
        }
        rmaRemoveCachedQueryEntryEx(dPeriodUnits, m_periodQuery);
    }

    public void rmaClearSeriesCacheInfo()
        throws ServiceException, DataException
    {
        String seriesID = m_binder.getActiveAllowMissing("dSeriesID");
        if(seriesID == null)
        {
            String msg = LocaleUtils.encodeMessage("csRmaSeriesIdNotSpecified", null);
            throw new ServiceException(msg);
        }
        DataResultSet oldResultSet = CacheHandler.getCachedQuery(seriesID, m_seriesQuery, m_workspace, m_binder);
        rmaRemoveCachedQueryEntryEx(seriesID, m_seriesQuery);
        rmaRemoveCachedQueryEntryEx(seriesID, m_childSeriesQuery);
        rmaRemoveCachedQueryEntryEx(seriesID, m_seriesCategoriesQuery);
        String parentSeriesID = null;
        String isRootSeries = null;
        try
        {
            if(oldResultSet != null && !oldResultSet.isEmpty())
            {
                oldResultSet.first();
                parentSeriesID = ResultSetUtils.getValue(oldResultSet, "dParentSeriesID");
                isRootSeries = ResultSetUtils.getValue(oldResultSet, "dIsRootSeries");
                if(parentSeriesID != null && parentSeriesID.length() > 0)
                    rmaRemoveCachedQueryEntryEx(parentSeriesID, m_childSeriesQuery);
                if(isRootSeries != null && StringUtils.convertToBool(isRootSeries, false))
                {
                    // Root series lists are cached under a query with no key column, so the whole
                    // query cache is emptied and RootSeriesList is reloaded.
                    rmaRemoveAllCachedQueriesEx(m_rootSeriesQuery);
                    NorraNoTables.loadRootSeriesList(m_service.getWorkspace());
                }
            }
        }
        catch(Exception e) { }
        parentSeriesID = m_binder.getLocal("dParentSeriesID");
        isRootSeries = m_binder.getLocal("dIsRootSeries");
        if(parentSeriesID != null && parentSeriesID.length() > 0)
            rmaRemoveCachedQueryEntryEx(parentSeriesID, m_childSeriesQuery);
        if(isRootSeries != null && StringUtils.convertToBool(isRootSeries, false))
        {
            rmaRemoveAllCachedQueriesEx(m_rootSeriesQuery);
            NorraNoTables.loadRootSeriesList(m_service.getWorkspace());
        }
    }

    public void rmaRemoveCachedQueryEntryEx(String key, String strQueryArray[])
        throws ServiceException, DataException
    {
        CacheHandler.removeCachedQueryEntry(key, strQueryArray, m_workspace, m_binder);
    }

    public static void rmaRemoveAllCachedQueriesEx(String strQueryArray[])
        throws ServiceException, DataException
    {
        // Only the query name at index 0 is used. The key column is ignored because every cached
        // set of that query is emptied.
        String strQuery = strQueryArray[0];
        CacheHandler.emptyCachedQueryResultSetsEx(strQuery);
    }

    public static void emptyFilePlanCache()
        throws ServiceException, DataException
    {
        // Empties the whole cache of every query named in m_queriesToDeleteCache.
        String queriesToDelete[] = m_queriesToDeleteCache;
        for(int i = 0; i < queriesToDelete.length; i++)
        {
            String strQuery = queriesToDelete[i];
            CacheHandler.emptyCachedQueryResultSetsEx(strQuery);
        }

    }

    public void rmaGetSearchListingPath() throws ServiceException, DataException
    {
        String strResultSet = m_currentAction.getParamAt(0);
        // The binder keys named by listingPathID and listingPathIDName hold the ID and the ID
        // type, e.g. listingPathIDName=dFolderID and listingPathID=42.
        String id = m_binder.getLocal(m_searchListingPathID);
        String idType = m_binder.getLocal(m_searchListingPathIDName);
        if(id != null && id.length() != 0 && idType != null && idType.length() != 0)
        {
            // The ID is also set under its own type name, e.g. dFolderID=42. Types other than the
            // three below set this local but add no result set.
            m_binder.putLocal(idType, id);
            DataResultSet drset = null;
            if(idType.equalsIgnoreCase("dFolderID"))
                drset = rmaGetPathEx(id, "folder", m_workspace, m_binder);
            if(idType.equalsIgnoreCase("dCategoryID"))
                drset = rmaGetPathEx(id, "category", m_workspace, m_binder);
            if(idType.equalsIgnoreCase("dSeriesID"))
                drset = rmaGetPathEx(id, "series", m_workspace, m_binder);
            if(drset != null && !drset.isEmpty())
            {
                drset.first();
                m_binder.addResultSet(strResultSet, drset);
            }
        }
    }

    public void rmaGetSeriesPath() throws ServiceException, DataException
    {
        String strResultSet = m_currentAction.getParamAt(0);
        String isRootSeries = null;
        try
        {
            isRootSeries = m_binder.get("dIsRootSeriesBrowse");
        }
        catch(Exception e) { }
        // A root-series browse has no path, so no result set is added.
        if(isRootSeries != null && StringUtils.convertToBool(isRootSeries, false))
            return;
        String seriesID = m_binder.getActiveAllowMissing("dSeriesID");
        String parentSeriesID = m_binder.getActiveAllowMissing("dParentSeriesID");
        DataResultSet drset = null;
        if(seriesID != null && seriesID.length() > 0)
            drset = rmaGetPathEx(seriesID, "series", m_workspace, m_binder);
        // Falls back to the parent series when the series ID is absent or gives no path.
        if((drset == null || drset.isEmpty()) && parentSeriesID != null && parentSeriesID.length() > 0)
            drset = rmaGetPathEx(parentSeriesID, "series", m_workspace, m_binder);
        if(drset != null && !drset.isEmpty())
        {
            drset.first();
            m_binder.addResultSet(strResultSet, drset);
        }
    }

    public void rmaGetCategoryPath() throws ServiceException, DataException
    {
        String strResultSet = m_currentAction.getParamAt(0);
        String categoryID = m_binder.getActiveAllowMissing("dCategoryID");
        String seriesID = m_binder.getActiveAllowMissing("dSeriesID");
        DataResultSet drset = null;
        if(categoryID != null && categoryID.length() > 0)
            drset = rmaGetPathEx(categoryID, "category", m_workspace, m_binder);
        // Falls back to the series path when the category ID is absent or gives no path.
        if((drset == null || drset.isEmpty()) && seriesID != null && seriesID.length() > 0)
            drset = rmaGetPathEx(seriesID, "series", m_workspace, m_binder);
        if(drset != null && !drset.isEmpty())
        {
            drset.first();
            m_binder.addResultSet(strResultSet, drset);
        }
    }

    /**
     * Each array holds the query name at index 0 and, at index 1, the binder key whose value
     * identifies one cached entry. For example, Qseries entries are keyed by dSeriesID.
     */
    public static String[] m_periodQuery = {
        "Qperiod", "dPeriodUnits"
    };

    public static String[] m_folderMetaQuery = {
        "QfolderMeta", "dFolderID"
    };

    public static String[] m_proFolderMetaQuery = {
        "QproFolderMeta", "dProFolderID"
    };

    public static String[] m_folderChildrenQuery = {
        "QchildFoldersMeta", "dFolderID"
    };

    public static String[] m_proFolderChildrenQuery = {
        "QproChildFoldersMeta", "dProFolderID"
    };

    public static String[] m_catMetaQuery = {
        "QcatMeta", "dCategoryID"
    };

    public static String[] m_catFoldersOptions = {
        "QcategoryFoldersOptions", "dCategoryID"
    };

    public static String[] m_catChildrenQuery = {
        "QcategoryFoldersMeta", "dCategoryID"
    };

    public static String[] m_catFoldersDispositions = {
        "QcatFoldersDispositions", "dCategoryID"
    };

    /**
     * A null key column marks a query that is cleared only as a whole, through
     * rmaRemoveAllCachedQueriesEx.
     */
    public static String[] m_rootSeriesQuery = {
        "QrootSeries", null
    };

    public static String[] m_rootProFoldersQuery = {
        "QrootProFolders", null
    };

    public static String[] m_seriesQuery = {
        "Qseries", "dSeriesID"
    };

    public static String[] m_childSeriesQuery = {
        "QchildSeries", "dSeriesID"
    };

    public static String[] m_seriesCategoriesQuery = {
        "QseriesCategoriesMeta", "dSeriesID"
    };

    public static String[] m_seriesFoldersQuery = {
        "QseriesFoldersMeta", "dSeriesID"
    };

    public static String m_searchListingPathID = "listingPathID";

    public static String m_searchListingPathIDName = "listingPathIDName";

    protected RmaAccessSecurityHandler m_rmaSecurityHandler;

}
