package norrano;
import commonutils.cache.CacheHandler;
import commonutils.util.CUCommonUtils;
import zendatra.common.DynamicHtml;
import zendatra.common.DynamicHtmlMerger;
import zendatra.common.FileUtils;
import zendatra.common.IdcDateFormat;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.NumberUtils;
import zendatra.common.Report;
import zendatra.common.ScriptUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataBinderUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.MapParameters;
import zendatra.data.MutableResultSet;
import zendatra.data.PropParameters;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.filestore.FileStoreProvider;
import zendatra.filestore.FileStoreProviderHelper;
import zendatra.filestore.IdcFileDescriptor;
import zendatra.jdbc.JdbcManager;
import zendatra.jdbc.JdbcWorkspace;
import zendatra.resource.ResourceUtils;
import zendatra.server.DirectoryLocator;
import zendatra.server.FileService;
import zendatra.server.InternetFunctions;
import zendatra.server.LegacyDirectoryLocator;
import zendatra.server.PageMerger;
import zendatra.server.Service;
import zendatra.server.ServiceHandler;
import zendatra.server.SubjectManager;
import zendatra.server.UserStorage;
import zendatra.server.alert.AlertUtils;
import zendatra.server.jobs.ScheduledJobManager;
import zendatra.server.jobs.ScheduledJobStorage;
import zendatra.server.jobs.ScheduledJobUtils;
import zendatra.server.workflow.WorkflowUtils;
import zendatra.shared.AdditionalRenditions;
import zendatra.shared.AliasData;
import zendatra.shared.PluginFilters;
import zendatra.shared.ResultSetTreeSort;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserData;
import zendatra.util.IdcMessage;
import zendatra.util.IdcVector;
import zendatra.zip.ZipFunctions;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.zip.ZipOutputStream;

/**
 * Service handler that computes disposition action dates. It uses the records, security and common
 * handlers registered on the same service.
 *
 * Service handler filters for retention processing: choosing disposition reviewers, queuing
 * pending vital records or folders, and queuing notification mail for overdue items, pending
 * reviews and failed freezes.
 *
 * Drives vital or disposition processing over folders, then local records, then external records,
 * and hands the collected lists to the configured subservices through the shared binder.
 *
 * Action handlers that gather, update and fan out records and folders for records-management
 * processing.
 */
public class RmaProcessingHandler extends ServiceHandler {
    protected RmaAccessSecurityHandler m_rmaSecurityHandler = null;
	/**
	 * This must be set before the export update methods run with location updates, or before
	 * folder updates. Those paths dereference it without a null check.
	 */
	protected NorraNoHandler m_rmaHandler = null;
    protected RmaCommonHandler m_rmaCommonHandler = null;
	/**
	 * These are shared by every handler and are set whenever the matching environment flag is
	 * raised.
	 */
	static long m_lastUpdateProcessingStepsTime = 0;
    static long m_lastUpdateProcessingVitalTime = 0L;

    @Override
    public void init(Service service) throws ServiceException, DataException {
        super.init(service);
        // Handlers are looked up by class name on the owning service. A handler of another type
        // under that name fails the cast here. m_rmaHandler supplies period data for offset
        // synchronization.
        m_rmaSecurityHandler = (RmaAccessSecurityHandler) m_service.getHandler("norrano.RmaAccessSecurityHandler");
        m_rmaHandler = (NorraNoHandler) m_service.getHandler("norrano.NorraNoHandler");
        m_rmaCommonHandler = (RmaCommonHandler) m_service.getHandler("norrano.RmaCommonHandler");
    }

    /**
     * Sets all of the dispositions dates in the dispositions result set relative to the information found in the
     * information result set
     */
    public void getRecordDispositionsDates() throws ServiceException, DataException {
        int numParams = this.m_currentAction.getNumParams();
        String strResultSetName = "DOC_INFO";

        // The action needs three parameters in order: input result set name, output result set
        // name, and the isRecord flag.
        if (numParams < 3) {
            String msg = "getRecordDispositions() requires both an input and an output resultset";
            throw new ServiceException(msg);
        } else {
            strResultSetName = m_currentAction.getParamAt(0);
            // Text that does not convert to a boolean counts as false, so the rows are treated as
            // a document rather than a record.
            boolean isRecord = StringUtils.convertToBool(m_currentAction.getParamAt(2), false);
            String strOutResultSetName = m_currentAction.getParamAt(1);
            getRecordDispositionsDatesEx(strResultSetName, strOutResultSetName, isRecord);
        }
    }

    /**
     * Sets all of the dispositions dates in the dispositions result set relative to the information found in the
     * information result set
     *
     * @param strResultSetName the input result set name
     * @param strOutResultSetName the output result set name
     * @param isRecord set to true if working on a record, to false to work on a document
     * @throws ServiceException corresponding exception
     * @throws DataException corresponding exception
     */
    public void getRecordDispositionsDatesEx(String strResultSetName, String strOutResultSetName, boolean isRecord) throws ServiceException, DataException {
        if (strResultSetName == null || strResultSetName.length() == 0 || strOutResultSetName == null
                || strOutResultSetName.length() == 0) {
            String msg = "getRecordDispositionsDates() requires both an input and an output resultset";
            throw new ServiceException(msg);
        }

        ResultSet inputRset = m_binder.getResultSet(strResultSetName);
        if (inputRset == null) {
            String msg = "Result set not found:" + strResultSetName;
            throw new ServiceException(msg);
        }

        DataResultSet outputRset = (DataResultSet) m_binder.getResultSet(strOutResultSetName);
        if (outputRset == null) {
            String msg = "Result set not found:" + strOutResultSetName;
            throw new ServiceException(msg);
        }

        int theIndex = 0;
        DataResultSet parallelDispActions = new DataResultSet(new String[] {"dDispositionID", "dActionDate"});
        int indexForDate = ResultSetUtils.getIndexMustExist(parallelDispActions, "dActionDate");

        // add the dActionDate field
        Vector info = new Vector();
        // Adds dActionDate to the output set. The real column index is read back afterwards,
        // because the column may already exist at another position.
        FieldInfo temp = new FieldInfo();
        temp.m_index = 0;
        temp.m_name = "dActionDate";
        temp.m_type = 5;
        info.addElement(temp);
        outputRset.mergeFieldsWithFlags(info, 0);
        outputRset.getFieldInfo("dActionDate", temp);
        theIndex = temp.m_index;
        outputRset.setDateFormat(m_binder.m_blDateFormat);
        new ResultSetTreeSort(parallelDispActions, indexForDate, false);

        // These values carry over from row to row. Rows must therefore keep each sequence's
        // actions together, with its first action having an empty dPreviousID.
        String oldDerivedTriggerType = "";
        String oldDerivedEventTrigger = "";
        int derivedDayDelay = 0;
        int derivedMonthDelay = 0;
        Date triggerDate = null;
        Date derivedDate = null;
        Date originalTriggerDate = null;
        Date destroyDate = null;
        boolean isHaveAtLeastOneDate = false;

        // synchronize if needed
        boolean offSetSynchronizationEnabled = SharedObjects.getEnvValueAsBoolean(
                "NorraNoSyncrhonizeOffsetTimeEventDispositions", false);
        // Synchronizing on the period start date turns off offset synchronization, so only one of
        // the two adjustments ever applies.
        boolean synchronizeTriggerDates = SharedObjects.getEnvValueAsBoolean("RMASynchronizeTriggerDatesOnPeriodStartDate", false);
        if (synchronizeTriggerDates) {
            offSetSynchronizationEnabled = false;
        }

        for (outputRset.first(); outputRset.isRowPresent(); outputRset.next()) {
            String eventTrigger = ResultSetUtils.getValue(outputRset, "dDispEventTrigger");
            String derivedTriggerType = ResultSetUtils.getValue(outputRset, "dDerivedTriggerType");
            String derivedEventTrigger = ResultSetUtils.getValue(outputRset, "dDerivedEventTrigger");
            String strDerivedDayDelay = ResultSetUtils.getValue(outputRset, "dDerivedDayDelay");
            String previousID = ResultSetUtils.getValue(outputRset, "dPreviousID");
            String strDerivedMonthDelay = ResultSetUtils.getValue(outputRset, "dDerivedMonthDelay");

            // An empty or missing delay means 0. Non-numeric text throws NumberFormatException.
            if (strDerivedDayDelay != null && strDerivedDayDelay.length() > 0) {
                derivedDayDelay = Integer.parseInt(strDerivedDayDelay);
            } else {
                derivedDayDelay = 0;
            }

            if (strDerivedMonthDelay != null && strDerivedMonthDelay.length() > 0) {
                derivedMonthDelay = Integer.parseInt(strDerivedMonthDelay);
            } else {
                derivedMonthDelay = 0;
            }

            boolean hasSynchronizationOffset = false;
            // Offset synchronization applies only to derived trigger types outside these five
            // lists.
            if (offSetSynchronizationEnabled && !derivedTriggerType.equals("PeriodUnitsList")
                    && !derivedTriggerType.equals("CustomPeriodTriggerList")
                    && !derivedTriggerType.equals("SubjectTriggerList") && !derivedTriggerType.equals("EventTriggerList")
                    && !derivedTriggerType.equals("RecurringTriggerList")) {
                hasSynchronizationOffset = true;
            }

            boolean isFirstDispActionOfTheSeq = false;
            // A new sequence restarts from the unadjusted trigger date. This discards any
            // period-end shift the previous sequence made to triggerDate.
            if (previousID == null || previousID.length() == 0) {
                triggerDate = originalTriggerDate;
                isFirstDispActionOfTheSeq = true;
            }

            // The due date is looked up again only when the trigger type or event trigger differs
            // from the previous row. Consecutive rows with the same trigger reuse it.
            if (!oldDerivedTriggerType.equals(derivedTriggerType)
                    || !oldDerivedEventTrigger.equals(derivedEventTrigger)) {
                String dDispPeriodUnits = ResultSetUtils.getValue(outputRset, "dDispPeriodUnits");
                if (dDispPeriodUnits == null || (dDispPeriodUnits.length() <= 0)) {
                    dDispPeriodUnits = "wwRmaMonth";
                }
                // Set before getActionDueDate so the unit, defaulting to wwRmaMonth, is in the
                // binder during that call.
                m_binder.putLocal("dispPeriodUnits", dDispPeriodUnits);
                // call once to take initial trigger date for the computation
                triggerDate = getActionDueDate(inputRset, derivedTriggerType, derivedEventTrigger, isRecord, eventTrigger);
                originalTriggerDate = triggerDate;

                oldDerivedTriggerType = derivedTriggerType;
                oldDerivedEventTrigger = derivedEventTrigger;
            }

            // With no trigger date, nothing is written and the row keeps its existing dActionDate.
            derivedDate = new Date(Long.MAX_VALUE);
            if (triggerDate != null) {
                // The delays are added to the trigger date. For example, dDerivedDayDelay "30" and
                // an empty dDerivedMonthDelay add 30 days and 0 months.
                derivedDate = RecordsProcessingUtils.addDaysAndMonthsToDate(triggerDate, derivedDayDelay,
                        derivedMonthDelay);

                if (hasSynchronizationOffset) {
                    String strDispPeriodUnits = ResultSetUtils.getValue(outputRset, "dDispPeriodUnits");
                    ResultSet periods = m_rmaHandler.rmaGetPeriodInfo(strDispPeriodUnits);

                    if (periods != null && periods.isRowPresent()) {
                        String dPeriodStartType = ResultSetUtils.getValue(periods, "dPeriodStartType");
                        String dPrimitiveUnits = ResultSetUtils.getValue(periods, "dPrimitiveUnits");
                        String dPrimitiveCount = ResultSetUtils.getValue(periods, "dPrimitiveCount");
                        Date dPeriodStartTime = ResultSetUtils.getDateValue(periods, "dPeriodStartTime");

                        derivedDate = RecordsProcessingUtils.getNextPeriodEndDate(derivedDate, dPeriodStartTime,
                                dPeriodStartType, dPrimitiveCount, dPrimitiveUnits);
                        // The trigger date is moved to the period end as well, so later actions in
                        // the same sequence build on the synchronized date.
                        triggerDate = RecordsProcessingUtils.getNextPeriodEndDate(triggerDate, dPeriodStartTime,
                                dPeriodStartType, dPrimitiveCount, dPrimitiveUnits);
                    }
                }

                // this date should be displayed here through the current locale to show local representation
                outputRset.setCurrentValue(theIndex, LocaleResources.localizeDate(derivedDate, m_service));
                isHaveAtLeastOneDate = true;

                String dDispAction = ResultSetUtils.getValue(outputRset, "dDispAction");
                if (dDispAction != null && dDispAction.equals("wwRmaDeleteAllRevisions")) {
                    if (destroyDate == null) {
                        destroyDate = derivedDate;
                    } else if (destroyDate.after(derivedDate)) {
                        destroyDate = derivedDate;
                    }
                }
            }

            if (isFirstDispActionOfTheSeq) {
                Vector row = new Vector();
                row.add(ResultSetUtils.getValue(outputRset, "dDispositionID"));
                row.add(ResultSetUtils.getValue(outputRset, "dActionDate"));
                parallelDispActions.addRow(row);
            }
        }

        // Exposes the rows and flag to the rmaChangeDispositionsDates filter, which can change the
        // computed dates. Any exception it throws is printed and not rethrown.
        try {
            m_service.setCachedObject("isRecord", new Boolean(isRecord));
            m_service.setCachedObject("dispositionsData", m_binder);
            m_service.setCachedObject("dispositionsResultSet", outputRset);
            m_service.setCachedObject("infoResultSet", inputRset);
            PluginFilters.filter("rmaChangeDispositionsDates", m_workspace, m_binder, m_service);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Rewinds the output set so the next reader starts at the first row.
        outputRset.first();
    }

    /**
     * Gets the RecordDispositions
     *
     */
    public void getRecordDispositions() throws ServiceException, DataException {
        // Same three-parameter layout as getRecordDispositionsDates: input name, output name,
        // isRecord flag.
        int numParams = this.m_currentAction.getNumParams();
        String strResultSetName = "DOC_INFO";
        if (numParams < 3) {
            String msg = "getRecordDispositions() requires both an input and an output resultset and a flag indicating whether or not we are looking at a record";
            throw new ServiceException(msg);
        } else {
            strResultSetName = m_currentAction.getParamAt(0);
            String strOutResultSetName = m_currentAction.getParamAt(1);
            boolean isRecord = StringUtils.convertToBool(m_currentAction.getParamAt(2), false);
            getRecordDispositionsEx(strResultSetName, strOutResultSetName, isRecord);
        }
    }

	public void getRecordDispositionsEx(String strResultSetName, String strOutResultSetName, boolean isRecord)
			throws ServiceException, DataException
	{
		if ((strResultSetName == null) || (strResultSetName.length() == 0) || (strOutResultSetName == null)
				|| (strOutResultSetName.length() == 0))
		{
			String msg = "getRecordDispositions() requires both an input and an output resultset and a flag indicating whether or not we are looking at a record";
			throw new ServiceException(msg);
		}

		ResultSet inputRset = m_binder.getResultSet(strResultSetName);
		String dSource = m_binder.getLocal("dSource");
		if (inputRset == null)
		{
			String msg = "Result set not found";
			throw new ServiceException(msg);
		}

		// With no input rows, an empty output set is added and the method returns early. Plugins
		// do not run and dIsFrozen is left untouched.
		if (inputRset.isEmpty())
		{
			m_binder.addResultSet(strOutResultSetName, new DataResultSet());
			return;
		}

		// get values
		String xCategoryID = ResultSetUtils.getValue(inputRset, "xCategoryID");
		String xFolderID = ResultSetUtils.getValue(inputRset, "xFolderID");
		String dIsFilePlan = ResultSetUtils.getValue(inputRset, "dIsFilePlan");
		String dDerivedCategories = ResultSetUtils.getValue(inputRset, "dDerivedCategories");

		// A derived category list is used only when its length is at least 2.
		boolean isFilePlanWithDerivedCategories = false;
		if ((dIsFilePlan != null) && dIsFilePlan.equals("Y") && (dDerivedCategories != null)
				&& (dDerivedCategories.length() > 1))
		{
			isFilePlanWithDerivedCategories = true;
		}

		boolean isFrozen = false;
		boolean noLifeCycle = false;

		boolean isOutResultSetEmpty = false;
		Vector folderIDs = null;
		Vector catIDs = null;

		// For non-records this is replaced below by dCategoryID, so the override only takes effect
		// for records.
		boolean isLightRMInsertDispositions = DataBinderUtils.getLocalBoolean(m_binder,
				"isLightRMInsertDispositions", false);
		if (isLightRMInsertDispositions)
		{
			xCategoryID = m_binder.getLocal("fCategoryID");
		}
		DataResultSet outputRset = new DataResultSet();
		Properties doneCategories = new Properties();
		if (noLifeCycle == false)
		{
			if (isRecord == false)
			{
				xCategoryID = ResultSetUtils.getValue(inputRset, "dCategoryID");
				xFolderID = ResultSetUtils.getValue(inputRset, "dFolderID");

				if ((xCategoryID == null) || (xCategoryID.length() <= 0))
				{
					// there is no original category selected. try to find one using inherited aliases
					xCategoryID = ResultSetUtils.getValue(inputRset, "dDerivedCategoryID");
				}

				String xIsFrozen = ResultSetUtils.getValue(inputRset, "dDerivedIsFrozen");
				if (xIsFrozen != null)
				{
					isFrozen = StringUtils.convertToBool(xIsFrozen, false);
				}
			}
			else
			{
				String xIsFrozen = ResultSetUtils.getValue(inputRset, "xIsFrozen");
				if (xIsFrozen != null)
				{
					isFrozen = StringUtils.convertToBool(xIsFrozen, false);
				}

				// When dSource is set, the derived freeze flag is checked only if the item's own
				// flag did not already mark it frozen.
				if ((isFrozen == false) && (dSource != null) && (dSource.length() > 0))
				{
					// use derived aliases for freeze
					xIsFrozen = ResultSetUtils.getValue(inputRset, "xDerivedIsFrozen");
					if (xIsFrozen != null)
					{
						isFrozen = StringUtils.convertToBool(xIsFrozen, false);
					}
				}
			}

			// With neither a category nor a folder, the output stays empty, but plugins still get
			// a chance to add rows.
			if (((xCategoryID == null) || (xCategoryID.length() <= 0)) && ((xFolderID == null) || (xFolderID.length() <= 0)))
			{
				isOutResultSetEmpty = true;
			}

			if (isOutResultSetEmpty == false)
			{
				if ((xCategoryID != null) && (xCategoryID.length() > 0))
				{

					// category ID is already set, use that
					// directly to populate resultset.
					m_binder.putLocal("dCategoryID", xCategoryID);
					ResultSet tempRset = CacheHandler.getCachedQuery(xCategoryID,
							NorraNoHandler.m_catFoldersDispositions, m_workspace, m_binder);
					outputRset.copy(tempRset);

					if ((xFolderID != null) && (xFolderID.length() >= 0))
					{
						folderIDs = StringUtils.parseArrayEx(xFolderID, ',', ',', true);
					}
				}
				else if (isFilePlanWithDerivedCategories)
				{
					// build dispositions
					catIDs = StringUtils.parseArrayEx(dDerivedCategories, ',', ',', true);
					int size = catIDs.size();
					String categoryID = "";
					boolean isFirst = true;
					for (int i = 0; i < size; i++)
					{
						categoryID = (String) catIDs.elementAt(i);

						// doneCategories keeps a category from being added twice across derived
						// lists. It is also handed to the plugins so they can skip categories
						// already present.
						if (!doneCategories.containsKey(categoryID))
						{
							// The cached disposition query reads dCategoryID from the binder, so
							// it has to be set before each lookup.
							m_binder.putLocal("dCategoryID", categoryID);
							ResultSet tempRset = CacheHandler.getCachedQuery(categoryID,
									NorraNoHandler.m_catFoldersDispositions, m_workspace, m_binder);
							// The first set defines the columns of outputRset. Later sets are
							// merged into it.
							if (isFirst)
							{
								outputRset.copy(tempRset);
							}
							else
							{
								outputRset.merge(null, tempRset, false);
							}
							isFirst = false;
							doneCategories.put(categoryID, categoryID);
						}
					}
				}
				else
				{
					// reset folderIDs
					folderIDs = StringUtils.parseArrayEx(xFolderID, ',', ',', true);
					boolean isFirst = true;

					// build dispositions
					for (int i = 0, size = folderIDs.size(), ct = 0, numCats = 0; i < size; i++)
					{
						String folderID = (String) folderIDs.elementAt(i);
						if ((folderID != null) && (folderID.length() > 0))
						{
							DataResultSet result = CacheHandler.getCachedQuery(folderID,
									NorraNoHandler.m_folderMetaQuery, m_workspace, m_binder);
							if ((result != null) && result.isRowPresent())
							{
								dIsFilePlan = ResultSetUtils.getValue(result, "dIsFilePlan");
								dDerivedCategories = ResultSetUtils.getValue(result, "dDerivedCategories");
								if ((dIsFilePlan != null) && dIsFilePlan.equals("Y") && (dDerivedCategories != null)
										&& (dDerivedCategories.length() > 1))
								{
									isFilePlanWithDerivedCategories = true;
								}
								else
								{
									isFilePlanWithDerivedCategories = false;
								}

								if (isFilePlanWithDerivedCategories)
								{
									// get dispositions
									catIDs = StringUtils.parseArrayEx(dDerivedCategories, ',', ',', true);
									for (ct = 0, numCats = catIDs.size(); ct < numCats; ct++)
									{
										xCategoryID = (String) catIDs.elementAt(ct);
										if (!doneCategories.containsKey(xCategoryID))
										{
											m_binder.putLocal("dCategoryID", xCategoryID);
											ResultSet tempRset = CacheHandler.getCachedQuery(xCategoryID,
													NorraNoHandler.m_catFoldersDispositions, m_workspace,
													m_binder);
											if (isFirst)
											{
												outputRset.copy(tempRset);
											}
											else
											{
												outputRset.merge(null, tempRset, false);
											}
											isFirst = false;
											doneCategories.put(xCategoryID, xCategoryID);
										}
									}
								}
								else
								{
									// get disposition for its category
									xCategoryID = ResultSetUtils.getValue(result, "dDerivedCategoryID");
									if (!doneCategories.containsKey(xCategoryID))
									{
										m_binder.putLocal("dCategoryID", xCategoryID);
										ResultSet tempRset = CacheHandler.getCachedQuery(xCategoryID,
												NorraNoHandler.m_catFoldersDispositions, m_workspace, m_binder);
										if (isFirst)
										{
											outputRset.copy(tempRset);
										}
										else
										{
											outputRset.merge(null, tempRset, false);
										}
										isFirst = false;
										doneCategories.put(xCategoryID, xCategoryID);
									}
								}
								if (isFrozen == false)
								{
									String xIsFrozen = ResultSetUtils.getValue(result, "dDerivedIsFrozen");
									if (xIsFrozen != null)
									{
										isFrozen = StringUtils.convertToBool(xIsFrozen, false);
									}
								}
							}
						}
					}
				}
			}
		}
		// give plugin chance to modify rset
		try
		{
			m_service.setCachedObject("isRecord", new Boolean(isRecord));
			m_service.setCachedObject("dispositionsData", m_binder);
			m_service.setCachedObject("dispositionsResultSet", outputRset);
			m_service.setCachedObject("AlreadyAddedCategories", doneCategories);
			m_service.setCachedObject("infoResultSet", inputRset);

			PluginFilters.filter("rmaChangeDispositions", m_workspace, m_binder, m_service);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// give extension chance to put its own dispositions. Catch all exceptions so that this method does not fail if
		// the extended dispositions plugin is not available
		DataResultSet pluginFilterDispositions = new DataResultSet();
		pluginFilterDispositions.copyFieldInfo(outputRset);
		try
		{
			m_service.setCachedObject("isRecord", new Boolean(isRecord));
			m_service.setCachedObject("dispositionsData", m_binder);
			m_service.setCachedObject("dispositionsResultSet", pluginFilterDispositions);
			m_service.setCachedObject("AlreadyAddedCategories", doneCategories);
			m_service.setCachedObject("infoResultSet", inputRset);

			PluginFilters.filter("rmaGetExtendedDispositions", m_workspace, m_binder, m_service);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (!pluginFilterDispositions.isEmpty())
			{
				outputRset.merge(null, pluginFilterDispositions, false);
			}
		}

		if (outputRset == null)
		{
			String msg = " - no dispositions defined";
			throw new ServiceException(msg);
		}

		// load the revision history
		DataResultSet revHistorySet = null;

		String revClassID = ResultSetUtils.getValue(inputRset, "dRevClassID");
		if ((revClassID != null) && (revClassID.length() > 0))
		{
			Properties queryProps = new Properties();
			queryProps.put("dRevClassID", revClassID);
			PropParameters args = new PropParameters(queryProps);
			ResultSet rset = m_workspace.createResultSet("QrevHistory", args);
			revHistorySet = new DataResultSet();
			revHistorySet.copy(rset); // just copying, no need to traverse the result set
		}

		// Remove inapplicable dispositions
		if (!outputRset.isEmpty() && (outputRset.getNumFields() > 0))
		{
			Properties tblDispIdToPreviousIdForInapplicableDispositions = new Properties();

			int dDispositionIDindex = ResultSetUtils.getIndexMustExist(outputRset, "dDispositionID");
			int dPreviousIDindex = ResultSetUtils.getIndexMustExist(outputRset, "dPreviousID");

			boolean hasInapplicableDispositions = false;
			int nFolders = 0;
			String id = null;
			if (folderIDs != null)
			{
				nFolders = folderIDs.size();
			}
			// The cursor is advanced inside the body, not in the loop header, because deleting a
			// row changes what the current row is.
			for (outputRset.first(); outputRset.isRowPresent();)
			{
				String dDispAction = ResultSetUtils.getValue(outputRset, "dDispAction");
				String dDispFolderID = ResultSetUtils.getValue(outputRset, "dFolderID");
				String dDispRulesApplyTo = ResultSetUtils.getValue(outputRset, "dDispRulesApplyTo");

				boolean isApplicable = true;
				// The tests run in this order, so the folder check only sees rows that survived
				// the action and applies-to checks.
				if (isRecord && dDispAction.equals("wwRmaClose"))
				{
					isApplicable = false;
				}
				else if (isRecord && dDispRulesApplyTo.equals("2"))
				{
					isApplicable = false;
				}
				else if (!isRecord && dDispRulesApplyTo.equals("1"))
				{
					isApplicable = false;
				}
				else if (dDispFolderID != null && dDispFolderID.length() > 0)
				{
					// A folder-scoped disposition is dropped when no folder IDs were collected.
					// folderIDs is set only in the category and folder branches above.
					if (nFolders <= 0)
					{
						isApplicable = false;
					}
					else
					{
						// "wwRmaAll" applies to every folder. Otherwise a row matches a listed
						// folder directly, or any folder on that folder's path.
						isApplicable = (dDispFolderID.equals("wwRmaAll"));
						if (!isApplicable)
						{
							for (int i = 0; i < nFolders; ++i)
							{
								id = (String) folderIDs.elementAt(i);
								if (id != null && id.length() > 0)
								{
									if (id.equals(dDispFolderID))
									{
										isApplicable = true;
										break;
									}
									else
									{
										// need to see if the dispFolderID is in
										// the path for folderInfo
										DataResultSet pathRset = NorraNoHandler.rmaGetPathEx(id, "folder",
												m_workspace, m_binder);
										for (pathRset.first(); pathRset.isRowPresent(); pathRset.next())
										{
											String pathType = ResultSetUtils.getValue(pathRset, "pathtype");
											String pathId = ResultSetUtils.getValue(pathRset, "pathid");
											if (pathId.equals(dDispFolderID) && pathType.equals("folder"))
											{
												isApplicable = true;
												break;
											}
										}
									}
								}
							}
						}
					}
				}
				if (!isApplicable)
				{
					hasInapplicableDispositions = true;
					String dDispositionID = outputRset.getStringValue(dDispositionIDindex);
					String dPreviousID = outputRset.getStringValue(dPreviousIDindex);
					tblDispIdToPreviousIdForInapplicableDispositions.put(dDispositionID, dPreviousID);
					// No next() after a deletion. The loop reads the current position again and
					// only advances at the bottom for kept rows.
					outputRset.deleteCurrentRow();
					continue;
				}

				// Rows deleted earlier in this pass are recorded as dispositionID to previousID,
				// so a kept row whose previous step was dropped is relinked past every dropped
				// step. For example, with A, then B (previous A), then C (previous B), dropping B
				// gives C the previous ID A. Only deletions already seen are known here, so this
				// relies on a step's predecessors coming before it in the set.
				if (hasInapplicableDispositions)
				{
					// check previousId. If the previous disposition id has been deleted,
					// use the previous (deleted) disposition id's previous id until
					// a previous id is found that wasn't deleted.
					String dPreviousID = outputRset.getStringValue(dPreviousIDindex);
					boolean isChanged = false;
					while (tblDispIdToPreviousIdForInapplicableDispositions.containsKey(dPreviousID))
					{
						isChanged = true;
						dPreviousID = tblDispIdToPreviousIdForInapplicableDispositions.getProperty(dPreviousID);
					}
					if (isChanged)
					{
						outputRset.setCurrentValue(dPreviousIDindex, dPreviousID);
					}
				}

				outputRset.next();
			}
		}
		// The cursor is rewound so consumers of the result set start at the first row.
		outputRset.first();
		// Return dispositions
		m_binder.addResultSet(strOutResultSetName, outputRset);
		// dIsFrozen is always set to "1" or "0" on this path.
		if (isFrozen)
		{
			m_binder.putLocal("dIsFrozen", "1");
		}
		else
		{
			m_binder.putLocal("dIsFrozen", "0");
		}
	}

	public void processEventRecordsOrFolders() throws ServiceException, DataException
	{
		// The action supplies the item type, a count query and a page query. If any one is
		// missing, the method returns and does nothing.
		String type = m_currentAction.getParamAt(0);
		String countQuery = m_currentAction.getParamAt(1);
		String query = m_currentAction.getParamAt(2);
		if (type == null || type.length() == 0 || countQuery == null || countQuery.length() == 0 || query == null
				|| query.length() == 0)
		{
			return;
		}
		// by default records query is used to process records
		String dSource = "";
		boolean isExternalSource = false;
		// External items are processed as records, with table and query names prefixed by dSource.
		if (type.equalsIgnoreCase("external"))
		{
			type = "record";
			isExternalSource = true;
			dSource = m_binder.getLocal("dSource");
			if (dSource == null)
			{
				dSource = "";
			}
		}
		// Queries read lastModifiedDate. It defaults to the current time in ODBC format when
		// dStartTime is absent.
		String lastModifiedDate = m_binder.getAllowMissing("dStartTime");
		if (lastModifiedDate == null || lastModifiedDate.length() == 0)
		{
			lastModifiedDate = LocaleUtils.formatODBC(new Date());
		}
		m_binder.putLocal("lastModifiedDate", lastModifiedDate);
		boolean isRecord = true;
		if (type.equals("folder"))
		{
			isRecord = false;
		}
		if (isRecord)
		{
			m_rmaCommonHandler.setTableNameEx("ContentRetentionSteps", dSource, "RS");
		}
		else
		{
			m_binder.putLocal("tableName", "FoldersRetentionSteps");
		}
		int numBatchUpdateCount = SharedObjects.getEnvironmentInt("RmaMaxNumBatchUpdate", 200);
		// need recordset to hold all rows on one page because we will be updating records in the db resulting in
		// cursor advancing past a page
		int maxCopyRows = SharedObjects.getEnvironmentInt("RmaMaxNumRsetCopy", 200);
		int numItemsProcessed = 0;
		boolean continueSearch = true;
		boolean inTran = false;
		int totalCount = 0;
		int count = 0;

		ResultSet countSet = m_workspace.createResultSet(countQuery, m_binder);
		String countStr = countSet.getStringValue(0);
		totalCount = NumberUtils.parseInteger(countStr, 0);
		Report.trace("rma.disposition", countStr + " - total number of items being processed for disposition processing",
				null);
		// keep searching until no more rows
		while (continueSearch && count < totalCount)
		{
			// update step counter
			int updateCount = 0;
			// execute query
			ResultSet rset = m_workspace.createResultSet(query, m_binder);
			// copy resultset so we can continueSearch using same search
			DataResultSet list = new DataResultSet();
			if (rset == null || !rset.isRowPresent())
			{
				continueSearch = false;
			}
			else
			{
				list.copy(rset, maxCopyRows);
				// isCopyAborted is true when rows remained beyond maxCopyRows, which means another
				// page is needed.
				continueSearch = list.isCopyAborted();
				count += list.getNumRows();
			}
			// save old localdata
			Properties oldLocalData = (Properties) m_binder.getLocalData().clone();
			try
			{
				// Map from an item's dID to a flag telling whether the physical item is not obtainable ("1")
				// or obtainable ("0").
				Properties extPhyDIDMap = new Properties();

				for (list.first(); list.isRowPresent(); list.next())
				{
					// keep the task lock alive
					RecordsProcessingUtils.extendTaskLock(m_workspace, m_binder);

					// copy rset properties to local data
					Properties rsetProperties = list.getCurrentRowProps();
					String dId = null;
					String folderId = null;
					m_binder.m_localData.putAll(rsetProperties);
					if (isRecord)
					{
						dId = ResultSetUtils.getValue(list, "dID");

						if (isExternalSource)
						{
							Report.trace("rma.disposition", "Processing External Item - " + dId, null);
						}
						else
						{
							Report.trace("rma.disposition", "Processing Content Item - " + dId, null);
						}

						// for Physical items obtainable conditions must be met
						if (isExternalSource && dSource.equals("Physical"))
						{
							boolean canBeProcessed = true;
							// This map is cached per dID and rebuilt for every page: "0" means
							// obtainable and "1" means not.
							String phyDID = extPhyDIDMap.getProperty(dId);
							if (phyDID == null)
							{
								String extDocInfoQuery = dSource + "QexternalDocInfo";
								rset = m_workspace.createResultSet(extDocInfoQuery, m_binder);
								if (rset == null || rset.isEmpty())
								{
									Report.trace("rma.disposition", "The Physical item does not exist", null);
									canBeProcessed = false;
								}
								if (canBeProcessed)
								{
									DataResultSet docInfo = new DataResultSet();
									docInfo.copy(rset);
									// "0" is written before the check and replaced by "1" only if
									// the item turns out not to be obtainable.
									extPhyDIDMap.setProperty(dId, "0");
									if (physicalItemsNotObtainable(m_workspace, m_binder, docInfo, dSource, dId, false))
									{
										Report.trace("rmaProcessing", "The item is not obtainable. - " + dId, null);
										extPhyDIDMap.setProperty(dId, "1");
										canBeProcessed = false;
									}
								}
							}
							else
							{
								// a property indexed by the item's dId
								// will have a value of "0" indicating that the
								// physical item is obtainable
								// or have a value of "1" indicating that the
								// physical item is not obtainable.
								if (phyDID.equalsIgnoreCase("1"))
								{
									Report.trace("rma.disposition", "The Physical dID value is null.", null);
									canBeProcessed = false;
								}
							}
							// A skipped item only has its last-modified date updated. No action
							// state is batched for it and it is not counted.
							if (!canBeProcessed)
							{
								// Update record processing last modified date
								m_workspace.execute(dSource + "UrecordProcessingLastModifiedDate", m_binder);
								continue;
							}
						}
					}
					else
					{
						folderId = ResultSetUtils.getValue(list, "dFolderID");
						Report.trace("rma.disposition", "Processing Folder Item - " + folderId, null);
					}

					computeDispositionReviewers();

					String dispId = ResultSetUtils.getValue(list, "dDispositionID");
					String dispAction = ResultSetUtils.getValue(list, "dDispAction");
					if (dispAction == null || dispAction.length() == 0)
					{
						// This is caught by the page-level handler. The rest of the page is
						// abandoned and the loop goes on with the next query.
						throw new ServiceException(LocaleUtils.encodeMessage("csRmaDispositionActionNotDefined", null, dispId));
					}

					// Set that information into local data so that the next steps resultset includes it
					m_binder.putLocal("dDispositionID", dispId);

					// special case for dispAction = wwRmaCutoff when a Close Folder trigger occurs
					Date currentDate = new Date();
					Date dueDate = ResultSetUtils.getDateValue(list, "dActionDate");
					if (dispAction.equals("wwRmaCutoff") && type.equals("folder")
							&& SharedObjects.getEnvValueAsBoolean("RmaCloseFolderOnCutoffTrigger", true)
							&& dueDate != null)
					{
						// The folder is closed only once the cutoff date has passed.
						// RmaCloseFolderOnCutoffTrigger defaults to true.
						if (dueDate.before(currentDate))
						{
							// close the folder once the cutoff date has passed
							m_binder.putLocal("dFolderID", folderId);
							m_service.executeService("CLOSE_FOLDER_SUB_SERVICE");
						}
					}
					String previousId = ResultSetUtils.getValue(list, "dPreviousID");
					// A pending previous step only sets dIsPrevStepPending. Otherwise the action
					// is marked pending in state "D".
					if (isPreviousActionPending(isRecord, isExternalSource, dSource, previousId, folderId, dId))
					{
						m_binder.putLocal("dIsPrevStepPending", "1");
					}
					else
					{
						// The previous action has been completed
						m_binder.putLocal("dIsActionPending", "1");
						m_binder.putLocal("dActionState", "D");
						m_binder.putLocal("dIsPrevStepPending", "0");
					}
					String updateActionStateQuery = "UcontentRetentionActionState";
					if (type.equals("folder"))
					{
						updateActionStateQuery = "UfoldersRetentionActionState";
					}
					m_workspace.addBatch(updateActionStateQuery, m_binder);
					// increment the total records processed
					numItemsProcessed++;
					updateCount++;
					// The batch is flushed when the count goes past the limit, so with the default
					// of 200 the flush happens on the 201st statement. A failed flush is rolled
					// back and logged, and processing continues with the counter reset.
					if (updateCount > numBatchUpdateCount)
					{
						try
						{
							m_workspace.beginTranEx(4);
							inTran = true;
							m_workspace.executeBatch();
							m_workspace.commitTran();
							inTran = false;
							updateCount = 0;
						}
						catch (Exception e)
						{
							if (inTran)
							{
								m_workspace.rollbackTran();
							}
							Report.error("rma", null, e);
						}
						finally
						{
							updateCount = 0;
						}
					}
				}
				// Flush whatever is left in the batch once the page is finished.
				if (updateCount > 0)
				{
					m_workspace.beginTranEx(4);
					inTran = true;
					m_workspace.executeBatch();
					m_workspace.commitTran();
					inTran = false;
					updateCount = 0;
				}
			}
			catch (Exception e)
			{
				if (inTran)
				{
					m_workspace.rollbackTran();
				}
				Report.error("rma", null, e);
			}
			finally
			{
				m_binder.setLocalData(oldLocalData);
			}
		}

		// report the number of processed items to the performance monitor
		HashMap timerHash = (HashMap) m_service.getCachedObject("rmaPerformanceMonitor");
		if (timerHash != null)
		{
			timerHash.put("numItemsProcessed", new Long(numItemsProcessed));
		}
	}

	/**
	 *  Filter to get disposition reviewers.
	 */
	public void computeDispositionReviewers() throws ServiceException, DataException {
		//Should the review task go to author and reviewer?
		boolean notifyBoth = SharedObjects.getEnvValueAsBoolean(
               "RmaNotifyDispReviewerAndCatAuthor",true);

		ArrayList reviewerArr = new ArrayList();
		String reviewers = "";
		boolean isExtProcessDispAction = false;
		String dispReviewer = m_binder.getAllowMissing("dDispReviewer");
		isExtProcessDispAction = StringUtils.convertToBool(
                    (String) m_binder.getAllowMissing("dIsExtApprovalProcess"), false);

		if (!isExtProcessDispAction && dispReviewer != null && dispReviewer.length() > 0)
		{
			boolean isAliasUser = false;
			// A prefix is honoured only when the colon is past position 0, e.g. "alias:Managers"
			// gives type "alias" and name "Managers". With no colon, or a leading one, the whole
			// value is taken as a single user. An unrecognised prefix is dropped and the rest is
			// treated as a plain user.
			int index = dispReviewer.indexOf(":");
			if (index > 0)
			{
				String type = dispReviewer.substring(0, index);
				String tmpDispReviewer = dispReviewer.substring(index + 1);
				if (type != null && type.length() > 0)
				{
					dispReviewer = tmpDispReviewer;
					if (type.equalsIgnoreCase("alias"))
					{
						isAliasUser = true;
						//expand the alias into users
						expandUserListFromAlias(dispReviewer, reviewerArr);
					}
					else if (type.equalsIgnoreCase("script"))
					{
						PageMerger pm = m_service.getPageMerger();
						try
						{
							// The included script is expected to set RmaReviewer, IsReviewerAlias
							// and IsReviewerExternal in local data. Any failure clears
							// dispReviewer, so reviewers stays empty and the category author is
							// added below whatever notifyBoth says.
							pm.evaluateScript("<$include " +
                                      tmpDispReviewer + "$>");
							dispReviewer = (String) m_binder.getLocal("RmaReviewer");
							boolean isReviwerAlias = StringUtils.convertToBool(
                              (String) m_binder.getLocal("IsReviewerAlias"),
                              false);
							boolean isReviewerExternal = StringUtils.convertToBool(
                              (String) m_binder.getLocal("IsReviewerExternal"),
                              false);
						  if (isReviewerExternal) {
                isExtProcessDispAction = true;
              } else if(isReviwerAlias) {
    							isAliasUser = true;
    							//expand the alias into users
    							expandUserListFromAlias(dispReviewer, reviewerArr);
						  }
						} catch (Exception e) {
							Report.trace("rma.disposition",
                               "Unable to evaluate custom retention reviewer script:" , e);
							dispReviewer = null;
						}
					}
				}
			}

			if (dispReviewer != null && dispReviewer.length() > 0)
			{
				// Names are kept wrapped in commas, e.g. ",jsmith,", so the author can be appended
				// as "jsmith,"; the result is ",jsmith,author,".
				reviewers = "," + dispReviewer + ",";
				if (!isAliasUser)
				  reviewerArr.add(dispReviewer);
			}
		}

//Send notification as well to category author, if configured so
if (!isExtProcessDispAction && (notifyBoth || reviewers.length() == 0))
{
  //get assignee
  String author = m_binder.getAllowMissing("dCatAuthor");
  if (author != null)
  {
    if (reviewers.length() > 0)
    {
      reviewers = reviewers + author + ",";
    }
    else
    {
      // reviewers is empty on this branch, so this yields ",author,".
      reviewers = "," + reviewers +  author + ",";
    }
		reviewerArr.add(author);
  }
}

		Properties props = new Properties();
		PropParameters args = new PropParameters(props);

		//Get the approving and the mark complete reviewers.
		ArrayList markCompletUserList = new ArrayList();
	  if (isExtProcessDispAction) {
        // The "EAP-" prefix marks an external approval process. notifyPendingReviews hands such
        // entries to the NotifyExternalApprovalProcess filter instead of mailing them. Any user
        // names collected earlier are discarded.
        reviewers = "EAP-" + dispReviewer;
        reviewerArr.clear();
		    reviewerArr.add("EAP-" + dispReviewer);
    } else {
      reviewers = getApproveingAndMarkCompleteReviewers(reviewers, reviewerArr, markCompletUserList);
    }
		props.put("dReviewers", reviewers);
		m_binder.putLocal("dReviewers", reviewers);
		ResultSet rset = null;

		// props is reused, so dUser is overwritten on every pass while dReviewers stays set. The
		// existence check keeps a name that appears twice, such as an author who is also the
		// reviewer, from getting a second row.
		for(int i=0; i<reviewerArr.size(); i++)
		{
			props.put("dUser", reviewerArr.get(i));
			//check to see if usre exit or not
			//if user already exists, don't insert it to the dispReviewer table
			rset = m_workspace.createResultSet("QdispReviewer", args);

			if (rset == null || rset.isEmpty())
			  m_workspace.execute("IdispReviewer", args);
		}

		for(int i=0; i<markCompletUserList.size(); i++)
		{
			props.put("dUser", markCompletUserList.get(i));
			// dIsMarkCompUser stays in props from here on, so every later insert in this loop
			// carries it.
			props.put("dIsMarkCompUser", "1");

			//check to see if user exist or not
			//If user already exist, don't insert it to the dispReviewer table
			rset = m_workspace.createResultSet("QdispCompleteReviewer", args);

			if (rset == null || rset.isEmpty())
			  m_workspace.execute("IdispReviewer", args);
		}
	}


    /**
     * Process filter to evaluate the pending vital records and folder.
     */
	public void processPendingVitalRecordsOrFolders() throws ServiceException, DataException {
		// "externalRecord" is handled as "record", but each row's dSource is prefixed to the query
		// names.
		String type = m_currentAction.getParamAt(0);
		boolean isExternalSource = false;
		if (type.equalsIgnoreCase("externalRecord")) {
			type = "record";
			isExternalSource = true;
		}
		String rsetName =  m_binder.getLocal("resultName");

		// Without resultName there is no row set to read, so the action fails instead of doing
		// nothing.
		if (rsetName == null)
		{
		  //Please set value for "resultName" parameter in DataSourceResultSet
  	  String dataSource = m_binder.getLocal("dataSource");
			String msg = LocaleUtils.encodeMessage(
                     "csDataSourceResultSetError", null, dataSource);
			throw new ServiceException(msg);
		}

    ResultSet rset = m_binder.getResultSet(rsetName);
    if (rset == null || rset.isEmpty())
    {
			return;
    }
		// Folders have no document, so dID is fixed at 0 for every row.
		if (type.equals("folder"))
			m_binder.putLocal("dID", "0");
		m_binder.putLocal("dObjectType", type);
    String sourceName = "";
    int numItemsProcessed = 0;
		rset.first();
		while(rset.isRowPresent())
		{
			// The lock is extended per row because this loop can run long over large result sets.
			RecordsProcessingUtils.extendTaskLock(m_workspace, m_binder);
			// Leaving this block skips the row but still moves on to the next one
			processRow:
			{
			if (type.equals("record")) {
				//First we need to get the dDocName, dID and dDocTitle
				String recordQuery = "QdocInfo";
				if (isExternalSource) {
					sourceName = ResultSetUtils.getValue(rset, "dSource");
					recordQuery = sourceName + "QexternalDocInfo";
				}
				Properties props = new Properties();
				String vitalType = ResultSetUtils.getValue(rset, "dType");
				String vitalReviewID = ResultSetUtils.getValue(rset, "dVitalReviewID");
				// Any row without enough data to name its document is skipped. dObjectID,
				// dObjectName and dID are only set once all of them are present.
				if (vitalReviewID == null || vitalReviewID.length() == 0)
					break processRow;
				props.put("dID", vitalReviewID);

				if (vitalType != null && vitalType.equalsIgnoreCase("category"))
				{
					String vitalID = ResultSetUtils.getValue(rset, "dVitalID");
					if (vitalID != null && vitalID.length() == 0)
						break processRow;
					props.put("dVitalID", vitalID);

					recordQuery = "QcategoryVitalRecord";
					if (isExternalSource) {
						recordQuery = sourceName + "QcategoryVitalRecord";
					}
				}

				PropParameters args = new PropParameters(props);
		 		ResultSet docInfo
		 			= m_workspace.createResultSet(recordQuery, args);
				if (docInfo == null || docInfo.isEmpty())
					break processRow;

				String docName = ResultSetUtils.getValue(docInfo, "dDocName");
				if (docName == null || docName.length() == 0)
					break processRow;

				String dID = ResultSetUtils.getValue(docInfo, "dID");
				if (dID == null || dID.length() == 0)
					break processRow;

				String docTitle = ResultSetUtils.getValue(docInfo, "dDocTitle");
				if (docTitle == null || docTitle.length() == 0)
					break processRow;

				//reset m_binder with above info
				m_binder.putLocal("dObjectID", docName);
				m_binder.putLocal("dObjectName", docTitle);
				m_binder.putLocal("dID", dID);
			}

			// Rows with no reviewer are assigned to "RmaReviewer".
			String reviewer = ResultSetUtils.getValue(rset, "dVitalReviewer");
			if (reviewer == null || reviewer.length() == 0)
				reviewer = "RmaReviewer";

			m_binder.putLocal("dVitalReviewer", reviewer);

			//See if this vital folder or record already exist in pendingVital table or not
			String existsQuery = "QexistPendingVital";
			if (isExternalSource) {
				existsQuery = sourceName + "QexistPendingVital";
			}
			// The check runs against the binder, so it sees the dObjectID, dID, dObjectType and
			// dVitalReviewer set for this row.
			ResultSet existVitalPending
				 = m_workspace.createResultSet(existsQuery, m_binder);

			if (existVitalPending == null || existVitalPending.isEmpty())
			{
				// The due date is the current time.
				String dateStr = LocaleUtils.formatODBC(new Date());
				if (dateStr == null)
					dateStr = "";
				m_binder.putLocal("dDueDate", dateStr);

				//if it has not been in pendingVital table yet, add it to pendingVital table
				String insertQuery = "IpendingVital";
				if (isExternalSource) {
					insertQuery = sourceName + "IpendingVital";
				}
				m_workspace.execute(insertQuery, m_binder);
        // Only new inserts are counted; rows already pending or skipped are not.
        numItemsProcessed++;
			}
			}

			rset.next();
		}
    // The count is reported only when a performance monitor has been cached on the service.
    HashMap timerHash = (HashMap)  m_service.getCachedObject("rmaPerformanceMonitor");
    if (null != timerHash)
    {
      timerHash.put("numItemsProcessed", new Long(numItemsProcessed));
    }
	}

	/**
	 * Filter to loop through the result set to find the user and send
	 * mail to reviewer and reviewer's delegate.
	 */
	public void notifyOverdueUsers() throws ServiceException, DataException
	{
		// The PcmDoNotNotifyOverdueUsers setting turns off all overdue mail.
		boolean isNotNotifyAuthors = SharedObjects.getEnvValueAsBoolean(
               "PcmDoNotNotifyOverdueUsers", false);
		if (isNotNotifyAuthors)
			return;

		String resultSetName = m_currentAction.getParamAt(0);
		String userField = m_currentAction.getParamAt(1);
		String subject = m_currentAction.getParamAt(2);
		String altSubject = m_currentAction.getParamAt(3);

		subject = LocaleResources.getString(subject, m_service);

		ResultSet rset = m_binder.getResultSet(resultSetName);

		Hashtable usersList = new Hashtable();
		// Always false here, so a user with an alternate reviewer gets no copy; only the alternate
		// is mailed.
		boolean notifyBoth = false;
		if (rset != null && !rset.isEmpty())
		{
			//Send mail to the configured PCM reviewers first
			String pcmReviewers = SharedObjects.getEnvironmentValue("PcmReviewer");

			// A comma-separated list with '^' as escape. These reviewers are mailed first, and
			// recording them in usersList stops a second mail when they also appear in a row.
			Vector reviewers = StringUtils.parseArrayEx(pcmReviewers, ',', '^', true);
			if (reviewers != null)
			{
				for (int i=0; i<reviewers.size(); i++)
				{
					RecordsProcessingUtils.extendTaskLock(m_workspace, m_binder);
					String pcmReviewer = (String) reviewers.elementAt(i);
					if (pcmReviewer != null && pcmReviewer.length() > 0)
					{
						// dRequestor must be set before queuing, because the queued mail takes a
						// copy of local data.
						m_binder.putLocal("dRequestor", pcmReviewer);
						addToMailQueue(pcmReviewer, subject, altSubject,
							notifyBoth, true, "OVERDUE_NOTIFY_MAIL");
						usersList.put(pcmReviewer, pcmReviewer);
					}
				}
			}

			rset.first();
			while(rset.isRowPresent())
			{
				RecordsProcessingUtils.extendTaskLock(m_workspace, m_binder);
				String users = ResultSetUtils.getValue(rset, userField);
				if (users  != null && users.length() > 0)
				{
					Vector usersV = StringUtils.parseArrayEx(users, ',', '^', true);
					if (usersV != null)
					{
						for (int i=0; i<usersV.size(); i++)
						{
							String user = (String) usersV.elementAt(i);
							if (user != null && user.length() > 0 &&
								usersList.get(user) == null)
							{
								m_binder.putLocal("dRequestor", user);
								addToMailQueue(user, subject, altSubject,
									notifyBoth, false, "OVERDUE_NOTIFY_MAIL");
								usersList.put(user, user);
							}
						}
					}
				}
				rset.next();
			}

			// Send the mails in the mail queue.
			InternetFunctions.sendMailInQueue(m_service);
		}
 	}

   /**
    * Filter to loop through the result set to find the user and send
    * mail to reviewer.
    */
   public void notifyPendingReviews() throws ServiceException, DataException {
       boolean isNotNotifyAuthors = SharedObjects.getEnvValueAsBoolean(
           "RmaDoNotNotifyAuthors", false);
       if (isNotNotifyAuthors) {
           return;
       }

       String resultSetName = m_currentAction.getParamAt(0);
       String userField = m_currentAction.getParamAt (1);
       String subject = m_currentAction.getParamAt (2);
       String altSubject = m_currentAction.getParamAt(3);

       subject = LocaleResources.getString(subject, m_service);

		ResultSet rset = m_binder.getResultSet(resultSetName);

		// usersList removes duplicates across all rows, so each name is mailed at most once.
		Hashtable<String,String> usersList = new Hashtable<String, String>();
		HashSet<String> extProcessList = new HashSet<String>();
		//Should the mail go to both the reviewer and the alternate reviewer?
		boolean notifyBoth = SharedObjects.getEnvValueAsBoolean(
               "RmaNotifyReviewerAndAlternateReviewer",false);

		Vector<UserData> userList = new IdcVector<UserData>();
		Vector<String> users = new IdcVector<String>();
		Vector<String> aliases = new IdcVector<String>();
		AliasData aliasData = (AliasData) SharedObjects.getTable("Alias");

		// An empty result set returns before any external approval process is notified.
		if (rset == null || rset.isEmpty())
           return;

    // buildUsersList takes pairs of name and "0". The RmaReviewers alias is always expanded, even
    // when no row names it.
    aliases.addElement("RmaReviewers");
		aliases.addElement("0");

		rset.first();
		while (rset.isRowPresent()) {
			RecordsProcessingUtils.extendTaskLock(m_workspace, m_binder);
			String tempUsers = ResultSetUtils.getValue(rset, userField);
			if (tempUsers != null && tempUsers.length() > 0)
			{
				Vector usersV = StringUtils.parseArrayEx(tempUsers, ',', '^', true);
				if (usersV != null)
				{
					for (int i=0; i<usersV.size(); i++)
					{
						String user = (String) usersV.elementAt(i);
						if (user != null && user.length() > 0)
						{
							if (user.startsWith("EAP-")) {
								// This is an external approval process reviewer. Do not add to mail queue.
								extProcessList.add(user);
							} else {
								if (usersList.get(user) == null) {
									usersList.put(user, user);
									aliasData.first();
									// A name found in column 0 of the Alias table goes into
									// aliases for expansion; any other name is treated as a single
									// user.
									if (aliasData.findRow(0, user) != null)
									{
										aliases.addElement(user);
										aliases.addElement("0");
									}
									else
									{
										users.addElement(user);
										users.addElement("0");
									}
								}
							}
						}
					}
				}
			}
			rset.next();
		}

      //Let the external approval processes be notified through the filter
      Iterator it = extProcessList.iterator();
      while (it.hasNext()) {
        RecordsProcessingUtils.extendTaskLock(m_workspace, m_binder);
        String dExtProcessName = (String) it.next();
        m_binder.putLocal("dExtProcessName", dExtProcessName);
        PluginFilters.filter("NotifyExternalApprovalProcess", m_workspace, m_binder, m_service);
        // Removed after each filter call so the value does not leak into local data copied into
        // queued mail.
        m_binder.removeLocal("dExtProcessName");
      }

      WorkflowUtils.buildUsersList(users, aliases, userList, m_workspace, m_service, 0);
      // Users who are members of RmaReviewers are flagged so the template gets
      // isDefaultReviewer=1.
      String[][] rmaReviewerList = aliasData.getUsers("RmaReviewers");

      //Add to mail queue
      if (userList.size() > 0) {
        for (int i=0; i<userList.size(); i++) {
				  RecordsProcessingUtils.extendTaskLock(m_workspace, m_binder);
          UserData userData = (UserData) userList.elementAt(i);
          boolean isRmaReviewer = false;
          for (int j=0; j<rmaReviewerList.length; j++) {
            if (userData.m_name.equals(rmaReviewerList[j][0])) {
              isRmaReviewer = true;
              break;
            }
          }
          addToMailQueue(userData.m_name, subject, altSubject, notifyBoth,
                         isRmaReviewer, "PENDING_REVIEW_MAIL");
        }

        //Set SysAdminAddress as the from of the email
        String sysadminAddress = SharedObjects.getEnvironmentValue("SysAdminAddress");
        if (sysadminAddress != null && sysadminAddress.length() > 0)
          m_binder.putLocal("emailFromAddress", sysadminAddress);

        // Send the mails in the mail queue.
        InternetFunctions.sendMailInQueue(m_service);
      }
}


    /**
    * Filter to loop through the result set to find the user and send
    * mail to reviewer.
    */
    public void notifyFailedFreezes() throws ServiceException, DataException {
        boolean isNotNotifyAuthors = SharedObjects.getEnvValueAsBoolean(
               "RmaDoNotNotifyAuthors", false);
        if (isNotNotifyAuthors)
           return;

        String resultSetName = m_currentAction.getParamAt(0);
        String userField = m_currentAction.getParamAt (1);
        String subject = m_currentAction.getParamAt (2);
        String altSubject = m_currentAction.getParamAt(3);

        subject = LocaleResources.getString(subject, m_service);

        ResultSet rset = m_binder.getResultSet(resultSetName);

        Hashtable usersList = new Hashtable();
        //Should the mail go to both the reviewer and the alternate reviewer?
        boolean notifyBoth = SharedObjects.getEnvValueAsBoolean(
               "RmaNotifyReviewerAndAlternateReviewer",false);

        if (rset != null && !rset.isEmpty()) {
            //Send mail to the configured RMA reviewers first
            String rmaReviewers = SharedObjects.getEnvironmentValue("RmaReviewer");
            // Configured RmaReviewer users are mailed first, and usersList keeps them from being
            // mailed again for a row.
            Vector reviewers = StringUtils.parseArrayEx(rmaReviewers, ',', '^', true);
            if (reviewers != null) {
                for (int i=0; i<reviewers.size(); i++) {
					RecordsProcessingUtils.extendTaskLock(m_workspace, m_binder);
                    String rmaReviewer = (String) reviewers.elementAt(i);
                    if (rmaReviewer != null && rmaReviewer.length() > 0) {
                        addToMailQueue(rmaReviewer, subject, altSubject,
                            notifyBoth, true, "FAILED_FREEZE_MAIL");
                        usersList.put(rmaReviewer, rmaReviewer);
                    }
                }
            }

            rset.first();
            while(rset.isRowPresent()) {
				RecordsProcessingUtils.extendTaskLock(m_workspace, m_binder);
                String users = ResultSetUtils.getValue(rset, userField);
                if (users  != null && users.length() > 0) {
                    Vector usersV = StringUtils.parseArrayEx(users, ',', '^', true);
                    if (usersV != null) {
                        for (int i=0; i<usersV.size(); i++) {
                            String user = (String) usersV.elementAt(i);
                            if (user != null && user.length() > 0 &&
                                usersList.get(user) == null) {
                                addToMailQueue(user, subject, altSubject,
                                    notifyBoth, false, "FAILED_FREEZE_MAIL");
                                usersList.put(user, user);
                            }
                        }
                    }
                }
                rset.next();
            }

            // Send the mails in the mail queue.
            InternetFunctions.sendMailInQueue(m_service);
        }
   }

 	/**
 	 * A user without a profile gets no mail, and neither does that user's alternate.
 	 * isDefaultReviewer is set only around the queuing, so it appears only in this user's queued
 	 * copies.
 	 */
 	protected void addToMailQueue(String user, String subject,
					  String altSubject, boolean notifyBoth,
                      boolean isRmaReviewer, String mailTemplate)
    throws ServiceException, DataException {
        UserData userData = null;
         UserData altUserData = null;
         userData = UserStorage.retrieveUserDatabaseProfileData(user,
             m_workspace, m_service);
         if (userData == null)
            return;

        if (isRmaReviewer)
            m_binder.putLocal("isDefaultReviewer", "1");

         String altReviewer = userData.getProperty("RmaAlternateReviewer");
         if (altReviewer  != null && altReviewer.length() > 0) {
            altUserData =
                  UserStorage.retrieveUserDatabaseProfileData(
                      altReviewer, m_workspace, m_service);
         }

//Alt user first if exists
        if (altUserData != null)
          addToMailQueueEx(altUserData, subject, mailTemplate);

      // If an alternate with a profile exists, the user is mailed only when notifyBoth is set;
      // otherwise the user is always mailed.
      if (notifyBoth || altUserData == null)
        addToMailQueueEx(userData, subject, mailTemplate);

        if (isRmaReviewer)
            m_binder.putLocal("isDefaultReviewer", "0");
 	}

  /**
   * Profiles without dEmail are skipped silently. The queue is cached on the service and shared by
   * every call until sendMailInQueue runs.
   */
  protected void addToMailQueueEx(UserData userData, String subject,
                                  String mailTemplate) {
			String email = userData.getProperty("dEmail");
      if (email == null || email.length() == 0)
        return;
      //Clone local data so each queued mail keeps its own copy
         Vector mailQueue = (Vector) m_service.getCachedObject("MailQueue");
         if (mailQueue == null)
         {
            mailQueue = new Vector();
            m_service.setCachedObject("MailQueue", (Object) mailQueue);
         }
         Vector users = new Vector();
         users.addElement(userData);
         // A snapshot of local data as it is now; later binder changes do not reach this mail.
         Properties props = (Properties) m_binder.getLocalData().clone();
         props.put("mailTemplate", mailTemplate);
         props.put("mailSubject", subject);
         props.put("mailUserInfos",
          InternetFunctions.createMailUserInfoString(users));
         mailQueue.addElement(props);
  }

  /**
   * Convenience overload that passes null for the last argument.
   */
  public Date getActionDueDate(ResultSet inputRset, String derivedTriggerType, String derivedEventTrigger, boolean isRecord)
                               throws ServiceException, DataException {
		return getActionDueDate(inputRset, derivedTriggerType, derivedEventTrigger, isRecord, null);
	}

  /**
   * compute the due date, cache it and the extended due date on the service
   * and call the getActionDueDate filter
   * @param inputRset
   * @param derivedTriggerType
   * @param derivedEventTrigger
   * @param isRecord
   * @param eventTrigger
   * @return extended due date
   * @throws ServiceException
   * @throws DataException
   */
  public Date getActionDueDate(ResultSet inputRset,
      String derivedTriggerType, String derivedEventTrigger, boolean isRecord, String eventTrigger)
      throws ServiceException, DataException
  {
    // These early returns skip caching and the getActionDueDate filter.
    if (inputRset == null || !inputRset.isRowPresent())
    {
      return null;
    }
    if (derivedTriggerType == null || derivedTriggerType.length() <= 0)
    {
      return null;
    }
    if (derivedEventTrigger == null || derivedEventTrigger.length() <= 0)
    {
      return null;
    }
    Date dueDate = null;
    // When this is true, every subject, event and recurring trigger is synchronized, whatever its
    // own dIsSynchronized says. Period triggers ignore it.
    boolean synchronizeTriggerDates = 
      SharedObjects.getEnvValueAsBoolean("RMASynchronizeTriggerDatesOnPeriodStartDate", false);
    if (derivedTriggerType.equals("PeriodUnitsList") ||
        derivedTriggerType.equals("CustomPeriodTriggerList"))
    {
      // For period triggers the due date is the end of the next period after the filing date. It
      // stays null when the filing date is missing.
      Date filingDate;
      if (isRecord)
      {
        filingDate = ResultSetUtils.getDateValue(inputRset, "xRecordFilingDate");
      }
      else
      {
        filingDate = ResultSetUtils.getDateValue(inputRset, "dRecordFilingDate");
      }
      if (filingDate != null)
      {
        String dPeriodUnits = derivedEventTrigger;
        ResultSet periods = m_rmaHandler.rmaGetPeriodInfo(dPeriodUnits);
        String dPeriodStartType = ResultSetUtils.getValue(periods, "dPeriodStartType");
        String dPrimitiveUnits = ResultSetUtils.getValue(periods, "dPrimitiveUnits");
        String dPrimitiveCount = ResultSetUtils.getValue(periods, "dPrimitiveCount");
        Date dPeriodStartTime = ResultSetUtils.getDateValue(periods, "dPeriodStartTime");
        dueDate = RecordsProcessingUtils.getNextPeriodEndDate(filingDate, dPeriodStartTime,
           dPeriodStartType, dPrimitiveCount, dPrimitiveUnits);
      }
    }
    else if (derivedTriggerType.equals("SubjectTriggerList"))
    {
      // get the list of fields
      DataResultSet subjectTriggerList = SharedObjects.getTable("SubjectTriggerList");
      FieldInfo temp = new FieldInfo();
      // select rows by dValue 
      subjectTriggerList.getFieldInfo("dValue", temp);
      int theIndex = temp.m_index;
      // figure out the eventTrigger to use
      String theEventTrigger = derivedEventTrigger;
      // An explicit eventTrigger overrides the derived one, except when it is null or "1".
      if (eventTrigger != null && !eventTrigger.equals("1"))
      {
        theEventTrigger = eventTrigger;
      }
      // findRow leaves subjectTriggerList on the matching row, which the column reads below rely
      // on.
      if (subjectTriggerList.findRow(theIndex, theEventTrigger) != null)
      {
        // pick the columns holding the trigger dates
        String fieldnames;
        if (isRecord)
        {
          fieldnames = ResultSetUtils.getValue(subjectTriggerList, "dDocMetaColumns");
        }
        else
        {
          fieldnames = ResultSetUtils.getValue(subjectTriggerList, "dFolderColumns");
        }
        if (fieldnames != null && fieldnames.length() > 0)
        {
          Vector theFields = StringUtils.parseArrayEx(fieldnames, ',', ',', true);
          // use the latest of the field dates, or none if any is missing
          int size = theFields.size();
          // The due date is the latest of the listed field dates. If any listed field has no date,
          // it is null. For example, fields "a,b" holding Jan 5 and Mar 1 give Mar 1, but if b is
          // empty the result is null. An empty field name ends the scan early.
          for(int i = 0; i<size; ++i)
          {
            if (theFields.elementAt(i) != null && ((String)theFields.elementAt(i)).length()>0)
            {
              Date tempDate = ResultSetUtils.getDateValue(inputRset, (String)theFields.elementAt(i));
              // The first field always sets dueDate, even to null. A null here keeps the result
              // null for every later field.
              if (i == 0)
              {
                 dueDate = tempDate;
              }
              else
              {
                if (dueDate != null && tempDate != null)
                {
                  if (tempDate.after(dueDate))
                  {
                    dueDate = tempDate;
                  }
                }
                else
                {
                  dueDate = null;
                }
              }
            }
            else
            {
              // stop loop
              i = size; 
            }
          }
          
          ResultSet rset = m_rmaHandler.rmaGetSubjectTrigger(derivedEventTrigger);
          if (!rset.isEmpty())
          {
            boolean isSynchronized = StringUtils.convertToBool(
                ResultSetUtils.getValue(rset, "dIsSynchronized"), false);
            // Synchronizing moves the date to the end of the period named by dispPeriodUnits. It
            // is skipped when no date was found.
            if ((isSynchronized || synchronizeTriggerDates) && dueDate != null)
            {
              // get values to compute due date for synchronized triggers
              String dPeriodUnits = m_binder.getLocal("dispPeriodUnits");
              ResultSet periods = m_rmaHandler.rmaGetPeriodInfo(dPeriodUnits);
              String dPeriodStartType = ResultSetUtils.getValue(periods, "dPeriodStartType");
              String dPrimitiveUnits = ResultSetUtils.getValue(periods, "dPrimitiveUnits");
              String dPrimitiveCount = ResultSetUtils.getValue(periods, "dPrimitiveCount");
              Date dPeriodStartTime = ResultSetUtils.getDateValue(periods, "dPeriodStartTime");
              // synchronize date on next period end date
              dueDate = RecordsProcessingUtils.getNextPeriodEndDate(dueDate, dPeriodStartTime,
                   dPeriodStartType, dPrimitiveCount, dPrimitiveUnits);
            }
          }
        }
      }
    }
    else if (derivedTriggerType.equals("EventTriggerList"))
    {
      ResultSet rset = m_rmaHandler.rmaGetEventTrigger(derivedEventTrigger);   
      if (rset != null && rset.isRowPresent())
      {
        boolean isSynchronized = StringUtils.convertToBool(
            ResultSetUtils.getValue(rset, "dIsSynchronized"), false);
        if (!isSynchronized && !synchronizeTriggerDates)
        {
          dueDate = ResultSetUtils.getDateValue(rset, "dTriggerDate");
        }
        else
        {
          // get the due date, compute periods and set due date to next period end date
          Date triggerDate = ResultSetUtils.getDateValue(rset, "dTriggerDate");
          String dPeriodUnits = m_binder.getLocal("dispPeriodUnits");
          ResultSet periods = m_rmaHandler.rmaGetPeriodInfo(dPeriodUnits);
          String dPeriodStartType = ResultSetUtils.getValue(periods, "dPeriodStartType");
          String dPrimitiveUnits = ResultSetUtils.getValue(periods, "dPrimitiveUnits");
          String dPrimitiveCount = ResultSetUtils.getValue(periods, "dPrimitiveCount");
          Date dPeriodStartTime = ResultSetUtils.getDateValue(periods, "dPeriodStartTime");
          // synchronize date on next period end date
          dueDate = RecordsProcessingUtils.getNextPeriodEndDate(triggerDate, dPeriodStartTime,
               dPeriodStartType, dPrimitiveCount, dPrimitiveUnits);
        }
      }
    }
    else if (derivedTriggerType.equals("RecurringTriggerList"))
    {
      ResultSet rset = m_rmaHandler.rmaGetRecurringTrigger(derivedEventTrigger);
      if (rset != null && rset.isRowPresent())
      {
        String triggerField;
        if (isRecord)
        {
          triggerField = ResultSetUtils.getValue(rset, "DocMetaField");
        }
        else
        {
          triggerField = ResultSetUtils.getValue(rset, "FoldersField");
        }
        if (triggerField != null)
        {
          // A qualified name loses its prefix, so "Table.xField" becomes "xField". A leading dot
          // (index 0) is kept.
          int index = triggerField.indexOf('.');
          if (index > 0)
          {
            triggerField = triggerField.substring(index + 1);
          }
        }
        String triggerPeriod = ResultSetUtils.getValue(inputRset, triggerField);
        boolean isSynchronized = StringUtils.convertToBool(
            ResultSetUtils.getValue(rset, "dIsSynchronized"), false);
        // isSynchronized is read before rset is reassigned here; reading it afterwards would look
        // at the trigger-date row instead of the trigger definition.
        rset = m_rmaHandler.rmaGetRecurringTriggerDate(derivedEventTrigger, triggerPeriod);
        if (rset != null && rset.isRowPresent())
        {
          if (!isSynchronized && !synchronizeTriggerDates)
          {
            dueDate = ResultSetUtils.getDateValue(rset, "dTriggerDate");
          }
          else
          {
            // get the due date, compute periods and set due date to next period end date
            Date triggerDate = ResultSetUtils.getDateValue(rset, "dTriggerDate");
            String dPeriodUnits = m_binder.getLocal("dispPeriodUnits");
            ResultSet periods = m_rmaHandler.rmaGetPeriodInfo(dPeriodUnits);
            String dPeriodStartType = ResultSetUtils.getValue(periods, "dPeriodStartType");
            String dPrimitiveUnits = ResultSetUtils.getValue(periods, "dPrimitiveUnits");
            String dPrimitiveCount = ResultSetUtils.getValue(periods, "dPrimitiveCount");
            Date dPeriodStartTime = ResultSetUtils.getDateValue(periods, "dPeriodStartTime");
            // synchronize date on next period end date
            dueDate = RecordsProcessingUtils.getNextPeriodEndDate(triggerDate, dPeriodStartTime,
                 dPeriodStartType, dPrimitiveCount, dPrimitiveUnits);
          }
        }
      }
    }
    // Without a usable extension, the extended date equals the plain due date.
    Date extDueDate = dueDate;
    String extPeriod = m_binder.getAllowMissing("xExtensionPeriod");
    String extPeriodUnits = m_binder.getAllowMissing("xExtensionPeriodUnits");
    if (extPeriod != null && extPeriod.length() > 0 && 
        !extPeriod.equals("0") &&
        extPeriodUnits != null && 
        extPeriodUnits.length() > 0)
    {
      // A non-numeric value throws NumberFormatException. Negative counts add no extension.
      int dPeriodCount = Integer.parseInt(extPeriod);
      if (dPeriodCount > 0)
      {
        int derivedDayDelay = 0, derivedMonthDelay = 0;
        ResultSet periods = m_rmaHandler.rmaGetPeriodInfo(extPeriodUnits);
        if (periods == null || periods.isEmpty())
        {
          throw new ServiceException(LocaleResources.getString("csRmaPeriodUndefined",m_service, extPeriodUnits));
        }
        String dPrimitiveUnits = ResultSetUtils.getValue(periods, "dPrimitiveUnits");
        String strDPrimitiveCount = ResultSetUtils.getValue(periods, "dPrimitiveCount");
        int dPrimitiveCount = Integer.parseInt(strDPrimitiveCount);
        // Only "months" adds months; any other primitive unit is treated as days. For example,
        // extension "2" of a period with 3 months adds 6 months.
        if (dPrimitiveUnits.equals("months"))
        {
          derivedMonthDelay = dPeriodCount * dPrimitiveCount;
        }
        else
        {
          derivedDayDelay = dPeriodCount * dPrimitiveCount;
        }
        extDueDate = RecordsProcessingUtils.addDaysAndMonthsToDate(dueDate, derivedDayDelay, derivedMonthDelay);
      }
    }

    // Both dates are cached before the filter runs so it can read them. The return value is the
    // local extDueDate, not the cached object.
    m_service.setCachedObject("dueDate", extDueDate);
    m_service.setCachedObject("orgDueDate", dueDate);
    PluginFilters.filter("getActionDueDate", m_workspace, m_binder, m_service);
    return extDueDate;
  }

  /**
   * add the dActionService1&2 columns to the result set and
   * trim leading and trailing commas from dDocAuthor
   * @throws ServiceException
   * @throws DataException
   */
  public void updateEventResultsWithActionList()
     throws ServiceException, DataException
  {
    String listName = m_currentAction.getParamAt(0);
    DataResultSet list = (DataResultSet)m_binder.getResultSet(listName);
    String[] newColumns = {"dActionService1", "dActionService1String",
                           "dActionService2", "dActionService2String"};
    Vector infos = ResultSetUtils.createFieldInfo(newColumns, 0);
    list.mergeFieldsWithFlags(infos, 3);

    DataResultSet actionsList = SharedObjects.getTable("DispositionActionsList");
    // Rows are trimmed only when the DispositionActionsList table exists; otherwise only the new
    // empty columns are added.
    if (actionsList != null)
    {
      ResultSetUtils.createInfoList(actionsList, newColumns, true);
      list.first();
      while(list.isRowPresent())
      {
        actionsList.first();
        String docAuthor = ResultSetUtils.getValue(list, "dDocAuthor");
        FieldInfo docAuthorInfo = new FieldInfo();
        list.getFieldInfo("dDocAuthor", docAuthorInfo);
        boolean changed = false;
        if (docAuthor != null)
        {
          // Trimming happens before the comma checks, so ",jdoe, " becomes "jdoe". Only one comma
          // is removed from each end.
          docAuthor=docAuthor.trim();
          if(docAuthor.startsWith(","))
          {
            docAuthor = docAuthor.substring(1);
            changed = true;
          }
          if(docAuthor.endsWith(","))
          {
            docAuthor =docAuthor.substring(0, docAuthor.length() - 1);
            changed = true;
          }
          // The value is written back only when a comma was removed; whitespace trimming alone is
          // not saved.
          if (changed)
          {
            list.setCurrentValue(docAuthorInfo.m_index, docAuthor);
          }
        }
        list.next();
      }
    }
  }

  /**
   * run recursive vital review
   * using doActionRecursiveEx()
   * @throws ServiceException
   * @throws DataException
   */
  public void doVitalReviewRecursive() throws ServiceException, DataException
  {
    String folderID = m_binder.getLocal("dFolderID");
    // A folder is required because it is the single root the recursion starts from.
    if(folderID == null || folderID.length()==0)
    {
        String msg=LocaleResources.getString("csErrorMustSpecifyFolder", m_service);
        throw new ServiceException(msg);
    
    }
    // get a handle to the passed resultsets
    String foldersSubService = m_currentAction.getParamAt(0);
    String recordsSubService = m_currentAction.getParamAt(1);
    String externalSubService = m_currentAction.getParamAt(2);
    MutableResultSet folders = RecordsProcessingUtils.createMutableResultSet
      (new String[]{"dFolderID"});
    MutableResultSet records = RecordsProcessingUtils.createMutableResultSet
      (new String[]{"dID"});
    MutableResultSet externalRecords = RecordsProcessingUtils.createMutableResultSet
      (new String[]{"dID", "dSource"});
    // The walk starts from this one folder with empty record and external sets.
    Vector row = folders.createEmptyRow();
    row.setElementAt(folderID, 0);
    folders.addRow(row);

    doActionRecursiveEx(folders, records, externalRecords, 
      new String[]{foldersSubService, recordsSubService, externalSubService, null}, false, false, false, true);
  }

  /**
   * call doActionRecursiveEx() with the configured resultsets
   * and for configured sub-service and action config
   * @throws ServiceException
   * @throws DataException
   */
  public void doActionRecursive()
      throws ServiceException, DataException
  {

    // get a handle to the passed resultsets
    String rsetName = m_currentAction.getParamAt(0);
    String foldersSubService = m_currentAction.getParamAt(1);
    // When RmaSkipFolderCutoff is set, the folder cutoff sub-service is blanked so folders are not
    // cut off.
    boolean isSkipFolderCutoff = m_service.isConditionVarTrue("RmaSkipFolderCutoff");
    if (isSkipFolderCutoff && foldersSubService.equals("MARK_FOLDER_CUTOFF_SUB_SERVICE"))
    {
      foldersSubService = "";
    }
    MutableResultSet folders = null;
    ResultSet tempDrset = m_binder.getResultSet(rsetName);
    // currentDate is replaced by dMarkCompleteDate for the duration of the run and restored
    // afterwards.
    String orginalCurrentDate = m_binder.getLocal("currentDate");
    if (m_service.isConditionVarTrue("UseMarkCompleteDate"))
    {
      String completeDate = m_binder.getLocal("dMarkCompleteDate");
      if (completeDate != null && completeDate.length() > 0)
      {
        m_binder.putLocal("currentDate", completeDate);
      }
    }
    // The sub-services get a new set filled from the binder's set rather than the binder's set
    // itself. A missing set stays null.
    if(tempDrset != null)
    {
      folders = RecordsProcessingUtils.createMutableResultSet(null);
      folders.copyFieldInfo(tempDrset);
      folders.copy(tempDrset);
    }
    
    MutableResultSet records = null;
    String recordsSubService = null;
    MutableResultSet externalRecords = null;
    String externalSubService = null;
    boolean disableProcessRecords = m_service.isConditionVarTrue("DisableRecordProcessing");
    // With record processing disabled, the record and external sets and their sub-services stay
    // null.
    if (!disableProcessRecords)
    {
      // Parameter layout is: 0 folder set, 1 folder sub-service, 2 record set, 3 record
      // sub-service, 4 external set, 5 external sub-service, 6 optional sub-service for all items.
      rsetName  = m_currentAction.getParamAt(2);
      tempDrset = m_binder.getResultSet(rsetName);
      if(tempDrset != null)
      {
        records = RecordsProcessingUtils.createMutableResultSet(null);
        records.copyFieldInfo(tempDrset);
        records.copy(tempDrset);
      }
      recordsSubService = m_currentAction.getParamAt(3);
  
      rsetName = m_currentAction.getParamAt(4);
      tempDrset = m_binder.getResultSet(rsetName);
      if(tempDrset != null)
      {
        externalRecords = RecordsProcessingUtils.createMutableResultSet(null);
        externalRecords.copyFieldInfo(tempDrset);
        externalRecords.copy(tempDrset);
      }
      externalSubService = m_currentAction.getParamAt(5);
    }

    String allSubService = null;
    if (m_currentAction.getNumParams() > 6)
    {
        allSubService = m_currentAction.getParamAt(6);
    }
    
    // cutoff status is only updated when action cutoff is enabled
    boolean isUpdateCutoffStatus = SharedObjects.getEnvValueAsBoolean("EnableUpdateCutOffStatus", true);
    // The cutoff status is updated only when IsActionCutoffEnabled is true,
    // EnableUpdateCutOffStatus is true (its default) and the DisableUpdateCutoffStatus condition
    // is not set.
    boolean IsActionCutoffEnabled = SharedObjects.getEnvValueAsBoolean("IsActionCutoffEnabled", false);
    if (!IsActionCutoffEnabled)
    {
      isUpdateCutoffStatus = false;
    }
    if (isUpdateCutoffStatus)
    {
      isUpdateCutoffStatus = !m_service.isConditionVarTrue("DisableUpdateCutoffStatus");
    }

    doActionRecursiveEx(folders, records, externalRecords, 
      new String[]{foldersSubService, recordsSubService, externalSubService, allSubService}, disableProcessRecords, true, isUpdateCutoffStatus, false);

    // The same condition that replaced currentDate decides whether to restore it, so both branches
    // stay paired.
    if (m_service.isConditionVarTrue("UseMarkCompleteDate"))
    {
      m_binder.putLocal("currentDate", orginalCurrentDate);
    }
  }

  /**
   * subServiceList holds, by position, the folders, records, external records and all subservices.
   * Missing or empty entries are skipped. With disableProcessRecords only UpdateFolderList is
   * added, and no subservice runs.
   */
  public void doActionRecursiveEx(MutableResultSet folders, MutableResultSet records,
    MutableResultSet externalRecords, String[] subServiceList, boolean disableProcessRecords,
    boolean checkIsFrozen, boolean updateCutoffStatus, boolean isVitalProcessing)
    throws ServiceException, DataException
  {
    StringBuffer folderIdList = new StringBuffer();
    Vector folderList = new Vector<>();
    MutableResultSet updateFolderList = RecordsProcessingUtils.createMutableResultSet(null);
    Properties notObtainableFoldersMap = new Properties();
    DataBinder tempBinder = new DataBinder();
    boolean copiedFields = false;
    boolean isAutoDisposition = m_service.isConditionVarTrue("isAutoDisposition");
    boolean isExternalFlag = false;
    boolean isOnlyOneExternalSourceItems = m_service.isConditionVarTrue("OnlyGetItemsFromsOneExternalSource");
    boolean isOnlyInternalItems = m_service.isConditionVarTrue("OnlyGetInternalItems");
    boolean isMarkApproved = m_service.isConditionVarTrue("isMarkApproved");
    boolean isMarkCompleted = StringUtils.convertToBool(m_binder.getLocal("isMarkCompleted"), false);
    boolean isExport = StringUtils.convertToBool(m_binder.getLocal("isExport"), false);
    if (isVitalProcessing)
    {
      // Vital processing never filters on approval state, so approved-mode checks are turned off
      // for it.
      isMarkApproved = false;
    }

    // sub services: folders, records, external records, all
    String foldersSubService = subServiceList.length > 0 ? subServiceList[0] : null;
    String recordsSubService = subServiceList.length > 1 ? subServiceList[1] : null;
    String externalSubService = subServiceList.length > 2 ? subServiceList[2] : null;
    String allSubService = subServiceList.length > 3 ? subServiceList[3] : null;

    if (folders != null)
    {
      Properties searchOnlyProps = new Properties();
      HashMap foldersAlreadyProcessedMap = new HashMap<>();
      updateFolderList.copyFieldInfo(folders);
      rmaGetFolderChildrenRecursive(folders, folderList, searchOnlyProps, false, checkIsFrozen);
      String allFoldersPluginFilterName = RmaCommonHandler.getVitalOrDispositionFilterName(isVitalProcessing,
        false, true);
      String folderPluginFilterName = RmaCommonHandler.getVitalOrDispositionFilterName(isVitalProcessing, false,
        false);
      // A nonzero result from the all-folders filter skips every folder. The dIsDirectDisp column
      // is still appended below.
      if (vitalOrDispositionProcessingFilterEx(folders, allFoldersPluginFilterName) == 0)
      {
        for (int i = 0; i < folderList.size(); i++)
        {
          String folderID = (String)folderList.elementAt(i);
          if (folderID == null || folderID.length() == 0)
          {
            continue;
          }
          // The recursive list can name a folder more than once, so each ID is handled only on its
          // first appearance.
          String tempFolderID = (String)foldersAlreadyProcessedMap.get(folderID);
          if (tempFolderID != null)
          {
            continue;
          }
          foldersAlreadyProcessedMap.put(folderID, folderID);

          // skip folders whose disposition is already approved
          if (!isVitalProcessing && !isExport)
          {
            m_binder.putLocal("dFolderID", folderID);
            ResultSet rset = m_workspace.createResultSet("QapprovedFolderDisposition", m_binder);
            if (rset.isRowPresent())
            {
              continue;
            }
          }

          m_rmaHandler.rmaGetFolderInfoEx(folderID, "FOLDER_INFO_OLD");
          m_rmaHandler.getDerivedFolderMetadata();
          DataResultSet folderInfo = (DataResultSet)m_binder.getResultSet("FOLDER_INFO_OLD");
          // FOLDER_INFO_OLD is overwritten for every folder, so each folder's info is kept here
          // under its own ID for the folder subservice at the end.
          tempBinder.addResultSet(folderID, folderInfo);
          isExternalFlag = StringUtils.convertToBool(ResultSetUtils.getValue(folderInfo,
            "dIsExternal"), false);
          // && binds tighter than ||, so the two frozen flags form one group. A folder passes when
          // freezing is not checked, when it has no info row, or when neither flag is set. For
          // example, dIsFrozen=0 and dDerivedIsFrozen=1 excludes the folder.
          if (vitalOrDispositionProcessingFilterEx(folderInfo, folderPluginFilterName) == 0
            && (!isAutoDisposition || !isExternalFlag)
            && (!checkIsFrozen || folderInfo == null || !folderInfo.isRowPresent()
              || !StringUtils.convertToBool(ResultSetUtils.getValue(folderInfo, "dIsFrozen"), false)
              && !StringUtils.convertToBool(ResultSetUtils.getValue(folderInfo, "dDerivedIsFrozen"), false))
            && (isVitalProcessing || !hasPreviousPendingActions(false, false)))
          {
            if (folderInfo != null && !folderInfo.isEmpty())
            {
              // The column layout comes from the first accepted folder, and later rows are added
              // under that layout.
              if (!copiedFields)
              {
                updateFolderList.copyFieldInfo(folderInfo);
                copiedFields = true;
              }
              Vector newRow = folderInfo.getCurrentRowValues();
              if (newRow != null && !newRow.isEmpty())
              {
                updateFolderList.addRow(newRow);
              }
            }
            if (folderIdList.length() > 0)
            {
              folderIdList.append(',');
            }
            // Quotes are doubled so the ID can sit in the SQL IN list. For example, F1 and a'b
            // give 'F1','a''b'.
            folderIdList.append('\'' + folderID.replace("'", "''") + '\'');
            // The binder is shared with the calls above, so dFolderID is set again to make the
            // updates below see this folder.
            m_binder.putLocal("dFolderID", folderID);
            if (updateCutoffStatus)
            {
              updateFolderCutoffStatus();
            }
            m_rmaHandler.recursiveUpdateFolderDerivedMetadata();
          }
        }
      }

      // mark folders that were passed in directly and whose parent is not also being processed
      FieldInfo finfo = new FieldInfo();
      finfo.m_name = "dIsDirectDisp";
      Vector fieldV = new Vector<>();
      fieldV.add(finfo);
      updateFolderList.appendFields(fieldV);
      int isDirectIndex = ResultSetUtils.getIndexMustExist(updateFolderList, "dIsDirectDisp");
      updateFolderList.first();
      while (updateFolderList.isRowPresent())
      {
        String folderID = ResultSetUtils.getValue(updateFolderList, "dFolderID");
        String parentID = ResultSetUtils.getValue(updateFolderList, "dParentID");
        Vector folderRow = RecordsProcessingUtils.findRowFromDataResultSet(folders, "dFolderID", folderID);
        String isDirectValue = "1";
        if (folderRow == null)
        {
          isDirectValue = "0";
        } else if (parentID.length() > 0 && folderList.contains(parentID))
        {
          isDirectValue = "0";
        }
        updateFolderList.setCurrentValue(isDirectIndex, isDirectValue);
        updateFolderList.next();
      }
      m_binder.addResultSet("UpdateFolderList", updateFolderList);
    }

    if (disableProcessRecords)
    {
      return;
    }

    String allRecordsPluginFilterName = RmaCommonHandler.getVitalOrDispositionFilterName(isVitalProcessing, true,
      true);
    String recordPluginFilterName = RmaCommonHandler.getVitalOrDispositionFilterName(isVitalProcessing, true, false);

    // query for local records assigned to the processed folders
    MutableResultSet recordsChildren = RecordsProcessingUtils.createMutableResultSet(new String[]{"dID"});
    ResultSet rset = null;
    // Local records are those whose map row has a NULL or empty dSource. The query runs only when
    // at least one folder was accepted and processing is not limited to one external source.
    if (!isOnlyOneExternalSourceItems && folderIdList.length() > 0)
    {
      String recordsChildrenQuery = "SELECT DISTINCT dID, '1' AS dIsFolderDisp FROM RecordsFoldersMap WHERE dFolderID IN ("
        + folderIdList.toString() + ") AND (dSource IS NULL OR dSource = '')";
      rset = m_workspace.createResultSetSQL(recordsChildrenQuery);
      recordsChildren.copy(rset);
    }
    if (records != null && !records.isEmpty())
    {
      recordsChildren.merge("dID", records, false);
    }
    Report.trace("rma", "Record Children for folders = " + recordsChildren.getNumRows(), null);
    recordsChildren.first();
    Properties updateRecordProps = new Properties();
    new Properties();
    MutableResultSet updateRecordList = RecordsProcessingUtils.createMutableResultSet(null);
    String tempSource = m_binder.getLocal("dSource");

    if (!isOnlyOneExternalSourceItems
      && vitalOrDispositionProcessingFilterEx(recordsChildren, allRecordsPluginFilterName) == 0)
    {
      // Each record copies its QdocInfo columns into the binder locals, so the caller's locals are
      // saved here and restored after the loop.
      Properties oldLocalData = (Properties)m_binder.getLocalData().clone();
      copiedFields = false;
      recordsChildren.first();
      while (recordsChildren.isRowPresent())
      {
        boolean isSkipDeleteItemAndSetNewFolder = false;
        String did = ResultSetUtils.getValue(recordsChildren, "dID");
        // An empty dSource makes the queries below treat the item as local.
        m_binder.putLocal("dSource", "");
        // Every skip breaks out of this block instead of using continue, so recordsChildren.next()
        // always runs and the loop cannot stall on one row.
        processRecord:
        {
          if (did == null || did.length() == 0)
          {
            break processRecord;
          }
          m_binder.putLocal("dID", did);
          m_binder.putLocal("dSource", "");
          rset = m_workspace.createResultSet("QdocInfo", m_binder);
          if (rset == null || rset.isEmpty())
          {
            break processRecord;
          }
          DataResultSet docInfo = new DataResultSet();
          docInfo.copy(rset);
          Properties rsetProperties = docInfo.getCurrentRowProps();

          // All document columns become binder locals so the later queries and the records
          // subservice see this record.
          Enumeration e = rsetProperties.keys();
          while (e.hasMoreElements())
          {
            String key = (String)e.nextElement();
            String value = rsetProperties.getProperty(key);
            m_binder.putLocal(key, value);
          }

          // skip records that are already approved or completed
          if (!isVitalProcessing && !isMarkCompleted && !isExport)
          {
            m_binder.putLocal("dObjectType", "record");
            rset = m_workspace.createResultSet("QrecordDispositionsHistory",
              m_binder);
            DataResultSet dispInfo = new DataResultSet();
            dispInfo.copy(rset);

            if (dispInfo.isRowPresent())
            {
              String dActionState = ResultSetUtils.getValue(dispInfo, "dActionState");

              if (isMarkApproved)
              {
                if (dActionState != null && dActionState.length() > 0 &&
                   dActionState.equalsIgnoreCase("A"))
                {
                  break processRecord;
                }
              } else
              {
                if (dActionState != null && dActionState.length() > 0 &&
                   dActionState.equalsIgnoreCase("C"))
                {
                  break processRecord;
                }
              }
            }
          }

          // The layout is taken from the first record that gets this far, even if that record is
          // dropped by a later check.
          if (!copiedFields)
          {
            updateRecordList.copyFieldInfo(docInfo);
            copiedFields = true;
          }

          String docName = ResultSetUtils.getValue(docInfo, "dDocName");
          if (docName == null || docName.length() == 0)
          {
            break processRecord;
          }
          m_binder.putLocal("dDocName", docName);
          String revRank = ResultSetUtils.getValue(docInfo, "dRevRank");
          if (revRank != null)
          {
            m_binder.putLocal("dRevRank", revRank);
          }

          if (vitalOrDispositionProcessingFilterEx(docInfo, recordPluginFilterName) != 0)
          {
            break processRecord;
          }

          isExternalFlag = StringUtils.convertToBool(ResultSetUtils.getValue(docInfo, "xIsExternal"), false);
          // for auto disposition, skip external records
          if (isAutoDisposition && isExternalFlag)
          {
            break processRecord;
          }

          // check to see if record is frozen
          if (checkIsFrozen)
          {
            String revClassID =  ResultSetUtils.getValue(docInfo, "dRevClassID");
            if (docName == null || docName.length() == 0)
            {
              break processRecord;
            }
            m_binder.putLocal("dDocName", docName);
            m_binder.putLocal("dRevClassID", revClassID);
            ResultSet frozenRevs = m_workspace.createResultSet("QfrozenRevisions",
              m_binder);
            // dIsFolderDisp is 1 only for rows that came from the folder map query. A frozen
            // record found through a folder marks that folder as not obtainable, and the folder is
            // then removed from UpdateFolderList near the end.
            boolean isFolderDisp = StringUtils.convertToBool(ResultSetUtils.getValue(recordsChildren,
              "dIsFolderDisp"), false);
            if (frozenRevs != null && frozenRevs.isRowPresent())
            {
              if (isFolderDisp)
              {
                String folderID = ResultSetUtils.getValue(docInfo, "xFolderID");
                if (folderID != null && folderID.length() > 0)
                {
                  addFolderIDToMap(folderID, notObtainableFoldersMap);
                }
              }

              break processRecord;
            }
          }

          // check if record has previous pending actions
          if (!isVitalProcessing)
          {
            if (hasPreviousPendingActions(true, false))
            {
              break processRecord;
            }
            if (updateRecordProps.getProperty(did) != null)
            {
              // a folder disposition operation has already marked this record
              isSkipDeleteItemAndSetNewFolder = true;
            }
          }

          Vector newRow = docInfo.getCurrentRowValues();
          if (newRow != null && !newRow.isEmpty())
          {
            updateRecordList.addRow(newRow);
          }

          // pass the result set from the QdocInfo query as DOC_INFO_OLD
          m_binder.addResultSet("DOC_INFO_OLD", docInfo);

          // handle cutoff updating or other subservice operations
          // such as update a record's status
          if (updateCutoffStatus)
          {
            updateRecordCutoffStatus();
          }

          if (isSkipDeleteItemAndSetNewFolder)
          {
            String newFolderID = updateRecordProps.getProperty(did);
            DataBinder args = new DataBinder();
            args.putLocal("dID", did);
            args.putLocal("xFolderID", newFolderID);
            m_workspace.execute("UdocMetaFolderById", args);
          } else
          {
            if (recordsSubService != null && recordsSubService.length() > 0)
            {
              m_service.executeService(recordsSubService);
            }
          }
        }

        recordsChildren.next();
      } // end of while loop for doc

      // restore local data
      m_binder.setLocalData(oldLocalData);
    } // end of if statement for doc

    // restore dSource into binder
    if (tempSource != null && tempSource.length() >= 0)
    {
      m_binder.putLocal("dSource", tempSource);
    }

    // remove DOC_INFO_OLD result set
    m_binder.removeResultSet("DOC_INFO_OLD");

    // EXTERNAL RECORDS
    // query the folder map for the selected folderIdList
    // Updates to external records occur after the local record processing
    // has happened.

    MutableResultSet externalRecordsChildren = RecordsProcessingUtils.createMutableResultSet(
      new String[]{"dID", "dSource", "dIsFolderDisp"});

    // External records are gathered only after all local records are done. With no accepted
    // folders, only the caller's externalRecords are used.
    rset = null;
    if (!isOnlyInternalItems && folderIdList.length() > 0)
    {
      // query for external records assigned to folders
      String externalRecordsChildrenQuery = "SELECT DISTINCT dID, dSource, '1' AS " +
        "dIsFolderDisp FROM RecordsFoldersMap WHERE dFolderID IN (" +
        folderIdList.toString() + ") AND dSource IS NOT NULL";

      // Oracle treats '' as NULL, so only add if not Oracle
      JdbcWorkspace jws = (JdbcWorkspace)m_workspace;
      if (jws != null)
      {
        JdbcManager dbManager = jws.getManager();
        if (!dbManager.isOracle())
        {
          externalRecordsChildrenQuery += " AND dSource <> ''";
        }
      }

      rset = m_workspace.createResultSetSQL(externalRecordsChildrenQuery);
      externalRecordsChildren.copy(rset);

      // only get items from one external source
      if (isOnlyOneExternalSourceItems)
      {
        String filteredSourceName = m_binder.getLocal("desiredSourceName");
        if (filteredSourceName != null && filteredSourceName.length() > 0)
        {
          externalRecordsChildren.copySimpleFiltered(externalRecordsChildren,
            "dSource", filteredSourceName);
        }
      }
    }

    // merge arbitrary recordIDList from caller if present
    if ((externalRecords != null) && !externalRecords.isEmpty())
    {
      externalRecordsChildren.merge("dID", externalRecords, false);
    }

    // loop through and process external records from non-local sources
    boolean isGetAllRecordsFirst = m_service.isConditionVarTrue("RmaGetAllRecordsFirst");
    String dispAction = m_binder.getLocal("dDispAction");

    // these variables are required in order to keep track of the
    // external things that have been processed in this batch operation
    MutableResultSet updateExternalRecordList = RecordsProcessingUtils.createMutableResultSet(null);
    MutableResultSet approveExternalRecordList = RecordsProcessingUtils.createMutableResultSet(null);
    Properties processedExtItemsMap = new Properties();
    Properties updateExternalRecordProps = new Properties();

    if (!isOnlyInternalItems && vitalOrDispositionProcessingFilterEx(externalRecordsChildren, allRecordsPluginFilterName) == 0)
    {
      Properties oldLocalData = (Properties)m_binder.getLocalData().clone();

      externalRecordsChildren.first();
      while (externalRecordsChildren.isRowPresent())
      {
        String did = ResultSetUtils.getValue(externalRecordsChildren, "dID");
        String dSource = ResultSetUtils.getValue(externalRecordsChildren, "dSource");
        // dSource is set before the row is checked, so even skipped rows change it. Local data is
        // restored after the loop.
        m_binder.putLocal("dSource", dSource);
        if (did != null && did.length() != 0)
        {
          m_binder.putLocal("dID", did);
          if (dSource != null && dSource.length() != 0)
          {
            if (isOnlyOneExternalSourceItems)
            {
              String filteredSourceName = m_binder.getLocal("desiredSourceName");
              // This check also applies to caller-merged rows. If desiredSourceName is unset, no
              // external item matches and none are processed.
              if (dSource.equalsIgnoreCase(filteredSourceName))
              {
                boolean isFolderDisp = StringUtils.convertToBool(ResultSetUtils.getValue(externalRecordsChildren,
                  "dIsFolderDisp"), false);
                // The order of these flags is positional and must stay the same in both branches.
                boolean[] flags = {
                  checkIsFrozen,
                  isVitalProcessing,
                  isMarkApproved,
                  updateCutoffStatus,
                  isGetAllRecordsFirst,
                  isFolderDisp};
                processExternalVitalOrDisposition(dSource, dispAction, flags, externalSubService,
                  recordPluginFilterName, updateExternalRecordList,
                  approveExternalRecordList, processedExtItemsMap,
                  notObtainableFoldersMap, updateExternalRecordProps);
              }
            } else
            {
              boolean isFolderDisp = StringUtils.convertToBool(ResultSetUtils.getValue(externalRecordsChildren,
                "dIsFolderDisp"), false);
              boolean[] flags = {
                checkIsFrozen,
                isVitalProcessing,
                isMarkApproved,
                updateCutoffStatus,
                isGetAllRecordsFirst,
                isFolderDisp};
              processExternalVitalOrDisposition(dSource, dispAction, flags, externalSubService,
                recordPluginFilterName, updateExternalRecordList,
                approveExternalRecordList, processedExtItemsMap,
                notObtainableFoldersMap, updateExternalRecordProps);
            }
          }
        }

        externalRecordsChildren.next();
      } // end of while loop for items in external source
      // restore local data
      m_binder.setLocalData(oldLocalData);
    } // end of if for processing external things

    // add result sets into binder for subservices
    boolean isSortByDepth = StringUtils.convertToBool(m_binder.getLocal("isSortByDepth"), false);
    // This is read after local data is restored, so it is the caller's dSource. Only Physical
    // sources are sorted by depth, and only on request.
    String source = m_binder.getLocal("dSource");
    if (source != null && source.equals("Physical") && isSortByDepth)
    {
      sortByDepth(updateExternalRecordList);
    }

    // With RmaGetAllRecordsFirst, the external subservice receives the whole collected list here,
    // after every external item has been gathered.
    if (isGetAllRecordsFirst)
    {
      performSubServiceOnExternalRecords(updateExternalRecordList, externalSubService, dispAction);
    }
    // This must follow both record loops, since both fill notObtainableFoldersMap. It must also
    // come before the folder subservice so removed folders are not processed.
    updateFolderList = removeFolderContainingNotApprovableRecords(updateFolderList, notObtainableFoldersMap);

    // service call for folders
    performSubServiceOnRecordsFolders(updateFolderList, foldersSubService, tempBinder);
    // The removal above may return a different result set, so the binder entry is replaced.
    m_binder.addResultSet("UpdateFolderList", updateFolderList);
    m_binder.addResultSet("UpdateRecordList", updateRecordList);
    m_binder.addResultSet("UpdateExternalRecordList", updateExternalRecordList);
    m_binder.addResultSet("ApproveExternalRecordList", approveExternalRecordList);
    // The all-items subservice runs last, when all four lists are in the binder.
    if (allSubService != null && allSubService.length() > 0)
    {
      m_service.executeService(allSubService);
    }
  }

  protected boolean processExternalVitalOrDisposition(String dSource, String dispAction,
                                                      boolean[] flags,
                                                      String externalSubService,
                                                      String recordPluginFilterName,
                                                      MutableResultSet updateExternalRecordList,
                                                      MutableResultSet approveExternalRecordList,
                                                      Properties processedExtItemsMap,
                                                      Properties notObtainableFoldersMap,
                                                      Properties updateExternalRecordProps)
                      throws ServiceException, DataException
  {
    // Returning true means this item is skipped and the caller moves on; false means it was taken
    // into a list or handed to the sub service.
    String dID = m_binder.getAllowMissing("dID");
    if (dID == null || dID.length() == 0)
    {
      return true;
    }
    // Each dID is handled once per run. It is recorded before any check, so an item skipped below
    // is not retried in the same run either.
    if (processedExtItemsMap.get(dID) != null)
    {
      return true;
    }
    processedExtItemsMap.put(dID, "1");

    String extDocInfoQuery = dSource + "QexternalDocInfo";

    boolean isMarkCompleted = StringUtils.convertToBool(m_binder.getLocal("isMarkCompleted"), false);
    boolean isExport = StringUtils.convertToBool(m_binder.getLocal("isExport"), false);
    boolean isMarkCompleteAction = RmaExternalHandler.rmaIsMarkCompleteAction(
                                                   dispAction, dSource);
    // E.g dID = 123, dSource=Physical => xDerivedIsFrozen
    // dID = 123, dSource = extOne1 =>  xIsFrozen
    boolean checkIsFrozen = flags[0];
    boolean isVitalProcessing = flags[1];
    boolean isMarkApproved = flags[2];
    boolean updateCutoffStatus = flags[3];
    boolean isGetAllRecordsFirst = flags[4];
    boolean isFolderDisp = flags[5];

    boolean isNotObtainable = false;
    boolean isMarkItemCompleted = false;

    // get the external item's info
    ResultSet rset = m_workspace.createResultSet(extDocInfoQuery, m_binder);
    if (rset == null || rset.isEmpty())
    {
      return true; // processed all for this iteration
    }

    DataResultSet docInfo = new DataResultSet();
    docInfo.copy(rset); // Need a non-shared resultset otherwise result
    // gets overwritten.
    // Need to put result set props onto binder.
    Properties rsetProperties = docInfo.getCurrentRowProps();
    // Every column of the item's row becomes a binder local, so the history query, the filter and
    // the sub service below all see this item's values.
    Enumeration e = rsetProperties.keys();
    while (e.hasMoreElements())
    {
      String key = (String)e.nextElement();
      String value = rsetProperties.getProperty(key);
      m_binder.putLocal(key, value);
    }

    // Check disposition column of current item
    if (!(isVitalProcessing || isMarkCompleted || isExport))
    {
      m_binder.putLocal("dObjectType", "record");
      // check for disposition history attached to this record that is 'completed' state might be
      // marked as completed for external repository
      String extDispInfoQuery = dSource + "QrecordDispositionsHistory";
      rset = m_workspace.createResultSet(extDispInfoQuery, m_binder);
      DataResultSet dispInfo = new DataResultSet();
      dispInfo.copy(rset);
      if (dispInfo.isRowPresent()) // history found
      {
        String dActionState = ResultSetUtils.getValue(dispInfo, "dActionState");
        if (isMarkCompleteAction || isMarkApproved)
        {
          if ((dActionState != null) && (dActionState.length() > 0) &&
              (dActionState.equalsIgnoreCase("A")))
          {
            // Already marked as approved in external repository
            return true; // go on to the next item
          }
        }
        else
        {
          if ((dActionState != null) && (dActionState.length() > 0) &&
              (dActionState.equalsIgnoreCase("C")))
          {
            // Already marked as completed in external repository
            return true; // go on to the next item
          }
        }
      }
    }

    // Progressively build resultset with new fields

    Vector fieldsName = getFieldsName(docInfo);
    Vector allFields = new Vector();
    Vector newFields = new Vector();
    // The first item fixes the column layout of both lists. Later items whose query returns extra
    // columns have those columns appended to both lists, so the two lists always keep the same
    // layout and new rows line up with it.
    if (updateExternalRecordList.getNumFields() == 0)
    {
      //no fields get from docInfo
      updateExternalRecordList.copyFieldInfo(docInfo);
      approveExternalRecordList.copyFieldInfo(updateExternalRecordList);
      allFields = fieldsName;
    }
    else
    {
      //only get fields not obtained
      allFields = getFieldsName(updateExternalRecordList);
      newFields = findNewFields(allFields, docInfo);
      if (newFields != null && !newFields.isEmpty())
      {
        updateExternalRecordList.appendFields(newFields);
        approveExternalRecordList.appendFields(newFields);
        allFields = getFieldsName(updateExternalRecordList);
      }
    }

    // Add row to map
    String docName = ResultSetUtils.getValue(docInfo, "dDocName");
    // An item without dDocName is skipped, but the list layout may already have been extended
    // above.
    if (docName != null && docName.length() != 0)
    {
      m_binder.putLocal("dDocName", docName);
    }
    else
    {
      return true;
    }

    // Set up filter to allow service to be cancelled.
    if ((vitalOrDispositionProcessingFilterEx(docInfo, recordPluginFilterName) != 0))
    {
      return true;
    }

    // Check if record is frozen.
    if (checkIsFrozen)
    {
      String xIsFrozen = ResultSetUtils.getValue(docInfo, "xIsFrozen");
      if (xIsFrozen != null && xIsFrozen.equals("1"))
      {
        isNotObtainable = true;
      }
      if (dSource != null && dSource.equals("Physical"))
      {
        xIsFrozen = ResultSetUtils.getValue(docInfo, "xDerivedIsFrozen");
        if (xIsFrozen != null && xIsFrozen.equals("1"))
        {
          isNotObtainable = true;
        }
      }
    }

    // check for physical items not obtainable to record
    if (dSource != null && dSource.equals("Physical"))
    {
      if (!isNotObtainable)
      {
        if (physicalItemsNotObtainable(m_workspace, m_binder, docInfo,
                                       dSource, dID, true))
        {
          isNotObtainable = true;
        }
      }
    }

    if (isNotObtainable)
    {
      // For folder dispositions the item's xFolderID, which may be a comma list, is remembered so
      // that removeFolderContainingNotApprovableRecords can drop that folder and its ancestors.
      if (isFolderDisp)
      {
        String folderID = ResultSetUtils.getValue(docInfo, "xFolderID");
        if (folderID != null && folderID.length() > 0)
        {
          addFolderIDToMap(folderID, notObtainableFoldersMap);
        }
      }
      return true; // do not include in update list - we have physical items that cannot be obtained
    }

    /*
     * check for previous. If we had put record on hold or marked as
     * completed, we will get the next record upon disposition to retry action
     * on previous records might be marked as completed for external
     * repository
     */

    if (!isVitalProcessing)
    {
      if (hasPreviousPendingActions(true, true))
      {
        return true; // do not include current row
      }
      // Another way of checking if marked as completed when "On hold" record
      // has been approved and processed in another session and disposition is now
      // restarted.
      if (updateExternalRecordProps.getProperty(dID) != null)
      {
        isMarkItemCompleted = true;
      }
  }

    Vector newRow = alterRowToMatchExternalRecordListFields(docInfo, allFields);
    if (newRow != null && !newRow.isEmpty())
    {
      // A row goes to the approval list only for a mark-complete action when none of export, mark
      // completed, mark approved or already completed (dID in updateExternalRecordProps) applies.
      // Every other row goes to the update list.
      if (isExport || isMarkCompleted || isMarkApproved || !isMarkCompleteAction ||
          isMarkItemCompleted)
      {
        updateExternalRecordList.addRow(newRow);
      }
      else
      {
        approveExternalRecordList.addRow(newRow);
      }
    }

    // The sub service reads the item's row under this name.
    m_binder.addResultSet("EXTERNAL_DOC_INFO_OLD", docInfo);
    if (updateCutoffStatus)
    {
      updateRecordCutoffStatus();
    }

    // The sub service is put off when all records are gathered first, or when a mark-complete
    // action has not yet been marked completed. performSubServiceOnExternalRecords runs it later,
    // one row at a time.
    if (isGetAllRecordsFirst || (!isMarkCompleted && isMarkCompleteAction))
    {
      // no sub service to call here
      return false;
    }

    // no sub service to call in this case
    if (externalSubService == null || externalSubService.length() <= 0)
    {
      return false;
    }
    m_service.executeService(externalSubService);
    return false;
  }

  protected void performSubServiceOnExternalRecords(MutableResultSet mrset,
                                                    String externalSubService,
                                                    String dispAction)
                                 throws DataException, ServiceException
  {
    if (mrset == null || mrset.isEmpty())
    {
      return;
    }
    if (externalSubService == null || externalSubService.length() <= 0)
    {
      return;
    }
    // Set the binder for the next set of services
    boolean isMarkCompleted = StringUtils.convertToBool(m_binder.getLocal("isMarkCompleted"), false);
    mrset.first();
    while (mrset.isRowPresent())
    {
      String dID = ResultSetUtils.getValue(mrset, "dID");
      String dSource = ResultSetUtils.getValue(mrset, "dSource");
      // call the sub service only if the item is marked as complete
      if (isMarkCompleted)
      {
        m_binder.putLocal("dID", dID);
        m_binder.putLocal("dSource", dSource);
        m_service.executeService(externalSubService);
      }
      mrset.next();
    }
  }

  protected void performSubServiceOnRecordsFolders(MutableResultSet mrset,
                                                   String foldersSubService,
                                                   DataBinder binder)
                 throws DataException, ServiceException
  {
    if (mrset == null || mrset.isEmpty())
    {
      return;
    }
    if (foldersSubService == null || foldersSubService.length() <= 0)
    {
      return;
    }

    mrset.first();
    while(mrset.isRowPresent())
    {
      String folderID = ResultSetUtils.getValue(mrset, "dFolderID");
      m_binder.putLocal("dFolderID", folderID);
      // The binder argument holds one result set per folder, keyed by the folder ID. That set is
      // handed to the sub service as FOLDER_INFO_OLD.
      ResultSet rset = binder.getResultSet(folderID);
      m_binder.addResultSet("FOLDER_INFO_OLD", rset);
      if (foldersSubService != null && foldersSubService.length() > 0)
      {
        m_service.executeService(foldersSubService);
      }
      mrset.next();
    }
  }
  /**
   * Sort records and folder on the depth value.
   * The sort order is taken from the sortOrder binder value.
   */
  public void sortByDepth(MutableResultSet drset)
                     throws DataException, ServiceException
  {
    String sortOrder = m_binder.getLocal("sortOrder");
    boolean isAscending = true;
    // Only "DESC", in any case, gives descending order; any other value or no value gives
    // ascending.
    if (sortOrder != null && sortOrder.length() > 0 &&
        sortOrder.equalsIgnoreCase("DESC"))
    {
      isAscending = false;
    }
    sortByDepth(drset,isAscending);
  }

  public void sortByDepth(MutableResultSet mrset, boolean isAscending)
                     throws DataException, ServiceException
  {
      if (mrset == null || mrset.isEmpty())
      {
        return;
      }

      // The set must be a DataResultSet, or the cast throws. It is sorted in place.
      DataResultSet drset = (DataResultSet)mrset;
      // This explicitly assumes the result set contains the dDepth fields.
      FieldInfo fieldInfo = new FieldInfo();
      drset.getFieldInfo("dDepth", fieldInfo);
      int theIndex = fieldInfo.m_index;

      ResultSetTreeSort sorter = new ResultSetTreeSort(drset, theIndex, false);
      sorter.m_isAscending = isAscending;
      sorter.m_fieldSortType = fieldInfo.m_type;
      sorter.sort();
  }

  public MutableResultSet removeFolderContainingNotApprovableRecords(MutableResultSet updateFolderList,
                                                    Properties notObtainableFoldersMap)
                                        throws ServiceException, DataException
  {
    // An empty map returns the caller's own list unchanged, while a null or empty list returns a
    // new empty list. The map is also extended with parent IDs, so the caller sees the wider set
    // afterwards.
    MutableResultSet newUpdateFolderList = RecordsProcessingUtils.createMutableResultSet(null);

    if (notObtainableFoldersMap.size() == 0)
    {
      return updateFolderList;
    }
    if (updateFolderList == null || updateFolderList.isEmpty())
    {
      return newUpdateFolderList;
    }

    // sort by deeper
    sortByDepth(updateFolderList, false);
    updateFolderList.first();
    // for each row in updateFolderList, if the row is in the notObtainableFolders list
    // get the parentID, add to the notObtainable folder
    // remove row
    //
    while (updateFolderList.isRowPresent())
    {
      String folderID =  ResultSetUtils.getValue(updateFolderList, "dFolderID");
      if (notObtainableFoldersMap.get(folderID) != null)
      {
        // need to add parent folder.
        String parentID = ResultSetUtils.getValue(updateFolderList, "dParentID");
        if (parentID != null && parentID.length() > 0)
        {
          notObtainableFoldersMap.put(parentID,parentID);
        }
      }
      updateFolderList.next();
    }

    // copy any good rows to the new updateFolderList
    newUpdateFolderList.copyFieldInfo(updateFolderList);
    updateFolderList.first();
    while (updateFolderList.isRowPresent())
    {
      String folderID =  ResultSetUtils.getValue(updateFolderList, "dFolderID");
      if (notObtainableFoldersMap.get(folderID) == null)
      {
        Vector row = updateFolderList.getCurrentRowValues();
        newUpdateFolderList.addRow(row);
      }
      updateFolderList.next();
    }
    return newUpdateFolderList;
  }

  public void addFolderIDToMap(String folderID, Properties notObtainableFoldersMap)
                    throws ServiceException, DataException
  {
     // folderID,folderID
     Vector folderIDVec = StringUtils.parseArrayEx(folderID, ',', '^', true);
     for (int i = 0; i < folderIDVec.size(); i++)
     {
        String id = (String)folderIDVec.elementAt(i);
        id = id.trim();
        if (id.length() > 0)
        {
        notObtainableFoldersMap.put(id, id);
        }
     }
 }

 public Vector getFieldsName(ResultSet drset)
                    {
      Vector fieldNameVec = new Vector();
      for (int i = 0; i < drset.getNumFields(); i++)
      {
          fieldNameVec.add(drset.getFieldName(i));
      }
      return fieldNameVec;
 }

 /**
  * Returns the fields of drset that are missing from existingFields, in drset's order. Each
  * carries only its name.
  */
 public Vector findNewFields(Vector existingFields, ResultSet drset)
 {
     Properties props = new Properties();
     Vector newFields = new Vector();
     for (int i = 0; i < existingFields.size(); i++)
     {
        String fieldName = (String)existingFields.elementAt(i);
        props.setProperty(fieldName, fieldName);
     }
     for (int i = 0; i < drset.getNumFields(); i++)
     {
         String fieldName = drset.getFieldName(i);
         if (props.getProperty(fieldName) == null)
         {
             FieldInfo field = new FieldInfo();
             field.m_name = fieldName;
             newFields.add(field);
         }
     }
     return newFields;
}

 /**
  * Builds one value per field, in the order given, using "" for any value that comes back null, so
  * the row always matches the list layout.
  */
 public Vector alterRowToMatchExternalRecordListFields(ResultSet docInfo, Vector fields)
 {
   Vector rowValues = new Vector(fields.size());
   for (int i= 0; i < fields.size() ; i++)
   {
     String fieldName = (String)fields.elementAt(i);
     String fieldValue = ResultSetUtils.getValue(docInfo, fieldName);
     if (fieldValue == null)
     {
        fieldValue = "";
     }
     rowValues.add(fieldValue);
   }
   return rowValues;
}

  protected int vitalOrDispositionProcessingFilterEx(ResultSet vitalOrDispResultSet, String filterName)
                throws ServiceException, DataException
  {
    // The binder and the item's row are cached under these names so the filter can read them. The
    // filter's return code is passed back unchanged.
    m_service.setCachedObject("vitalOrDispositionData", m_binder);
    m_service.setCachedObject("vitalOrDispositionResultSet", vitalOrDispResultSet);
    return PluginFilters.filter(filterName, m_workspace, m_binder, m_service);
  }

  public void closeFolders()
                     throws ServiceException, DataException
  {
    // The first action parameter names the result set. The sub service runs once for each row that
    // has a non-empty dObjectID.
    String rsetName = m_currentAction.getParamAt(0);
    ResultSet rset = m_binder.getResultSet(rsetName);
    if (rset == null)
    {
      return;
    }
    rset.first();
    while(rset.isRowPresent())
    {
      String folderID = ResultSetUtils.getValue(rset, "dObjectID");
      if (folderID != null && folderID.length() > 0)
      {
         // Execute the sub service on this row's folder
        m_binder.putLocal("dFolderID", folderID);
        m_service.executeService("CLOSE_FOLDER_SUB_SERVICE");
      }
      rset.next();
    }
  }


  public void rmaExportToZipFile()
  throws DataException, ServiceException, java.io.IOException
  {
    // three parameters in action
    int numParams = m_currentAction.getNumParams(); // Expect three.

    // Parameters 0, 1 and 2 name the folder, record and external record sets, in that order.
    MutableResultSet folderSet = RecordsProcessingUtils.rmaGetResultSetFromParam(m_binder, m_currentAction, 0, numParams);
    MutableResultSet recordSet = RecordsProcessingUtils.rmaGetResultSetFromParam(m_binder, m_currentAction, 1, numParams);
    MutableResultSet extRecordSet = RecordsProcessingUtils.rmaGetResultSetFromParam(m_binder, m_currentAction, 2, numParams);

    //add trace
    Report.trace("rma", "starting export...", null);

    //Create a temp file for one uses
    String tempFilePath = DataBinder.m_tempDir + DataBinder.getNextFileCounter() + ".zip";
    m_binder.addTempFile(tempFilePath);
    // Create a temp file for one used.
    File tempFile = new File(tempFilePath);
    Report.trace("rma", "created tempfile =" + tempFilePath, null);

    //work with the actual zip file Create the zip file and add to that
    String zipFilePath = DataBinder.m_tempDir + DataBinder.getNextFileCounter() + ".zip";
    m_binder.addTempFile(zipFilePath);
    File zipFile = new File(zipFilePath);
    Report.trace("rma", "created zip file =" + zipFilePath, null);

    // Need to check for saved archive format, else use default
    String archiveFormat = m_rmaCommonHandler.rmaGetArchiveFormat(m_binder);

    FileOutputStream fos = null;
    ZipOutputStream zos = null;
    try
    {
      fos = new FileOutputStream(zipFile);
      zos = new ZipOutputStream(fos);

      //process folder set
      if (folderSet  != null)
      {
        Report.trace("rma", "start adding folders to the zip file count = " + folderSet.getNumRows(), null);
      }
      else
      {
        Report.trace("rma", "start adding folders to the zip file count = "+ 0, null);
      }
      rmaExportFoldersToZipFile(zos, tempFile, folderSet, archiveFormat);

      //process record set
      if (recordSet  != null)
      {
        Report.trace("rma", "start adding records to the zip file count = " + recordSet.getNumRows(), null);
      }
      else
      {
        Report.trace("rma", "start adding records to the zip file count = "+ 0, null);
      }
      rmaExportRecordsToZipFile(zos, tempFile, recordSet, archiveFormat);

      //process external record set
      if (extRecordSet  != null)
      {
        Report.trace("rma", "start adding external to the zip file count = " + extRecordSet.getNumRows(), null);
      }
      else
      {
        Report.trace("rma", "start adding external to the zip file count = "+ 0, null);
      }
      rmaExportExternalRecordsToZipFile(zos, tempFile, extRecordSet, archiveFormat);

    }
    catch (Exception e)
    {
      // Any failure while building the archive is rethrown as a ServiceException.
      throw new ServiceException(e.getMessage(), e);
    }
    finally
    {
      // zos is closed before fos so the zip stream can finish writing to the file before the file
      // stream closes. Errors on close are ignored.
      try
      {
        if (zos != null)
        {
          zos.close();
        }
        if (fos != null)
        {
          fos.close();
        }
      }
      catch (IOException e)
      {

      }
    }
    // add trace
    Report.trace("rma", "finished adding items to the zip file", null);
    // setExportDownloadInfo reads this path to send the archive.
    m_binder.putLocal("rmaArchiveZipFile",zipFilePath);
    m_binder.putLocal("rmaAction", "wwRmaGetArchive");
  }

  public void setExportDownloadInfo()
            throws ServiceException, DataException
  {
    String zipFilePath = m_binder.getLocal("rmaArchiveZipFile");
    Report.trace("rma", "checking for file service", null);
    if (m_service instanceof FileService)
    {
      String locationType = m_binder.getLocal("dLocationType");
      String locationDest
        = m_binder.getLocal("dDispLocation");
      Report.trace("rma", "checking for locationType = "+locationType, null);
      Report.trace("rma", "checking for locationDest = "+locationDest, null);
      // The zip is sent as a download only when the service is a FileService and the location type
      // is "Other" or empty.
      if (locationType.equalsIgnoreCase("Other") || locationType.length() == 0 )
      {
        FileService fileService = (FileService)m_service;
        fileService.setFile(zipFilePath);
        fileService.setDownloadName(FileUtils.getName(zipFilePath));
        fileService.setDownloadFormat("application/zip");
        fileService.setSendFile(true);
        Report.trace("rma", "done setting send file = " + locationDest, null);
      }
    }
  }

  /*
   * Add the set of folders to the zip file
   */
  protected void rmaExportFoldersToZipFile(
                  ZipOutputStream zos,
                  File tempFile,
                  MutableResultSet folderSet,
                  String archiveFormat) throws DataException, ServiceException, IOException
  {
    if (folderSet == null || folderSet.isEmpty())
    {
      return;
    }
    /*
    * Add dFolderPath column
    */
    Vector extraFieldList = new Vector();
    FieldInfo fi = new FieldInfo();
    fi.m_name = "dFolderPath";
    fi.m_type = 6;
    extraFieldList.add(fi);
    // The column is appended before the plugin filter runs, so the plugin gets a set that already
    // has dFolderPath.
    folderSet.appendFields(extraFieldList);

    //send folders to plugin for update
    m_service.setCachedObject("UpdateSet", folderSet);
    PluginFilters.filter("rmaExportFolders", m_workspace, m_binder, m_service);

    //generate folder paths for all
    int nameIndex = ResultSetUtils.getIndexMustExist(folderSet, "dFolderName");
    int pathIndex = ResultSetUtils.getIndexMustExist(folderSet, "dFolderPath");

    // Counts every folder row, starting at 1, so each entry name is unique in the archive.
    int curFolder = 1;
    // if the archive format is a number, use xml instead
    String archiveExtension = archiveFormat;
    // A numeric archive format still writes XML. Any other format string is used as the extension,
    // so folder 2 with "XML" becomes "folder_2.fmeta.xml".
    if (NumberUtils.isInteger(archiveFormat))
    {
        archiveExtension = "xml";
    }

    // process each folder
    folderSet.first();
    while (folderSet.isRowPresent())
    {
        String fileName = "folder_" + curFolder + ".fmeta." + archiveExtension;
        fileName = fileName.toLowerCase();

        String folderName = folderSet.getStringValue(nameIndex);
        // The full path is the parent path plus the folder name, and it is stored in the row
        // before the metadata is written from it.
        String dir =  m_rmaHandler.rmaGetParentPath(folderSet) + folderName;
        folderSet.setCurrentValue(pathIndex, dir);
        // add the meta data file
        m_rmaCommonHandler.rmaWriteMetadataForZipArchive(folderSet, tempFile, false, archiveFormat);
        Report.trace("rma", "creating meta file for folder '" + folderName, null);
        Report.trace("rma", "add meta file to the zip file '" + folderName, null);
        RecordsProcessingUtils.rmaAddFileToArchive("", fileName, tempFile, zos);

        // add audit history for folder
        String auditFileName = fileName + ".audithistory.htm";
        auditFileName = auditFileName.toLowerCase();
        DataBinder args = new DataBinder();
        // The history query takes the folder ID as dID.
        args.putLocal("dID", folderSet.getStringValueByName("dFolderID"));
        ResultSet auditHistSet = m_workspace.createResultSet("QrecordMetadataHistory", args);
        if (!auditHistSet.isEmpty())
        {
          m_binder.addResultSet("METADATA_HISTORY", auditHistSet);
          PageMerger pm = m_service.getPageMerger();
          // These script variables and dFolderName must be set before the include is evaluated,
          // because the page title and detail view are read from them.
          pm.evaluateScript("<$showDetailInfo=1$>");
          pm.evaluateScript("<$oldDAuditTrailID=\"-1\"$>");
          m_binder.putLocal("dFolderName", folderSet.getStringValueByName("dFolderName"));
          pm.evaluateScript("<$pageTitle=lc(\"wwRmaMetadataReviewHistory\",dFolderName)$>");
          String markup
            = pm.evaluateResourceInclude("rma_metadata_history_for_export");
          FileOutputStream fos = new FileOutputStream(tempFile);
          RecordsProcessingUtils.writeStreamLine(fos, markup, true);
          Report.trace("rma", "add meta history file to the zip file '" + folderName, null);
         RecordsProcessingUtils.rmaAddFileToArchive("", auditFileName, tempFile, zos);
        }
        curFolder++;
        folderSet.next();
    }
  }

	/**
	 * Export the given records to the ZipOutputStream provided.
	 *
	 * @param zos The ZipOutputStream to add the records to
	 * @param tempFile A temporary file used to stage each archive entry.
	 * @param recordSet The record set to export
	 * @param archiveFormat the archive format
	 * @throws DataException
	 * @throws ServiceException
	 * @throws IOException 
	 */
	protected void rmaExportRecordsToZipFile(ZipOutputStream zos,
			File tempFile, MutableResultSet recordSet, String archiveFormat)
			throws DataException, ServiceException, IOException
	{
		if (recordSet == null || recordSet.isEmpty())
		{
			return;
		}

		Vector extraFieldList = new Vector();
		FieldInfo fi = new FieldInfo();
		fi.m_name = "xRecordPath";
		fi.m_type = 6;
		extraFieldList.add(fi);
		recordSet.appendFields(extraFieldList);

		m_service.setCachedObject("UpdateSet", recordSet);
		PluginFilters.filter("rmaExportRecords", m_workspace, m_binder, m_service);

		int idIndex = ResultSetUtils.getIndexMustExist(recordSet, "dID");
		int extensionIndex = ResultSetUtils.getIndexMustExist(recordSet, "dExtension");
		int pathIndex = ResultSetUtils.getIndexMustExist(recordSet, "xRecordPath");

		String archiveExtension = archiveFormat;
		if ( NumberUtils.isInteger(archiveFormat) )
		{
			// numeric archive formats use the xml extension
			archiveExtension = "xml";
		}

		recordSet.first();
		while ( recordSet.isRowPresent() )
		{
			String docID = recordSet.getStringValue(idIndex);
			String extension = recordSet.getStringValue(extensionIndex);
			if (extension != null)
			{
				extension = extension.toLowerCase();
			}

			FileStoreProvider fs = m_service.m_fileStore;
			Map map = new HashMap();
			MapParameters params = new MapParameters(map);
			map.put("RenditionId", "primaryFile");
			Properties props = recordSet.getCurrentRowProps();
			PropParameters pp = new PropParameters(props, params);
			IdcFileDescriptor file = fs.createDescriptor(pp, map, m_service);

			FileStoreProviderHelper fileUtils = m_service.m_fileUtils;
			boolean isFileExists = fileUtils.fileExists(file, null);

			Properties filesAddedMap = new Properties();

			Vector pathList = m_rmaHandler.rmaGetParentPathList(recordSet);
			int numPaths = pathList.size();
			int recordCounter = 1;
			for (int i = 0; i < numPaths; i++)
			{
				String curPath = (String)pathList.elementAt(i);
				recordSet.setCurrentValue(pathIndex, curPath);
				String fileName = docID + "_" + recordCounter;
				if (! extension.equals(""))
				{
					fileName += "." + extension;
				}
				String metaFileName = fileName + ".rmeta." + archiveExtension;
				metaFileName = metaFileName.toLowerCase();
				Report.trace("rma", "add meta file to the zip for content item '" + docID, null);
				m_rmaCommonHandler.rmaWriteMetadataForZipArchive(recordSet, tempFile, true, archiveFormat);
				RecordsProcessingUtils.rmaAddFileToArchive("", metaFileName, tempFile, zos);
				InputStream in = fs.getInputStream(file, null);

				if (isFileExists)
				{
					Report.trace("rma", "add cotnent file to the zip for content item '" + docID, null);
					ZipFunctions.addStream(fileName, in, zos);
					filesAddedMap.put(docID, docID);
				}

				String auditFileName = fileName + ".audithistory.htm";
				auditFileName = auditFileName.toLowerCase();

				DataBinder args = new DataBinder();
				args.putLocal("dID", recordSet.getStringValueByName("dID"));
				ResultSet auditHistSet = m_workspace.createResultSet("QrecordMetadataHistory", args);
				if ( !auditHistSet.isEmpty() )
				{
					m_binder.addResultSet("METADATA_HISTORY", auditHistSet);
					PageMerger pm = m_service.getPageMerger();
					pm.evaluateScript("<$showDetailInfo=1$>");
					pm.evaluateScript("<$oldDAuditTrailID=\"-1\"$>");
					// pass the title as a variable so it is not parsed as script
					m_binder.putLocal("rmaExportDocTitle", String.valueOf(recordSet.getStringValueByName("dDocTitle")));
					pm.evaluateScript("<$pageTitle=lc(\"wwRmaMetadataReviewHistory\",rmaExportDocTitle)$>");
					String markup = pm.evaluateResourceInclude("rma_metadata_history_for_export");
					FileOutputStream fos = new FileOutputStream(tempFile);
					RecordsProcessingUtils.writeStreamLine(fos, markup, true);
					RecordsProcessingUtils.rmaAddFileToArchive("", auditFileName, tempFile, zos);
					fos.close();
					Report.trace("rma", "add metadata history file to the zip for content item '" + docID, null);
				}
				recordCounter++;
			}
			recordSet.next();
		}
	}

	/**
	 * Export the passed in external records list to the ZipOutputStream provided.
	 *
	 * @param zos The ZipOutputStream to add the records to
	 * @param tempFile a temporary file used to stage each archive entry.
	 * @param extRecordList the external record list to perfrom export on
	 * @param archiveFormat the archive format
	 * @throws DataException 
	 * @throws ServiceException 
	 * @throws IOException 
	 */
	protected void rmaExportExternalRecordsToZipFile(ZipOutputStream zos,
			File tempFile, MutableResultSet extRecordList, String archiveFormat) throws DataException,
			ServiceException, IOException
	{
		if ((null == extRecordList) || (extRecordList.isEmpty()))
		{
			return;
		}

		Vector extraFieldList = new Vector();
		FieldInfo fi = new FieldInfo();
		fi.m_name  = "xRecordPath";
		fi.m_type = 6;
		extraFieldList.setSize(1);
		extraFieldList.setElementAt(fi, 0);
		extRecordList.appendFields(extraFieldList);

		int idIndex = ResultSetUtils.getIndexMustExist(extRecordList,
				"dID");
		int pathIndex = ResultSetUtils.getIndexMustExist(extRecordList,
				"xRecordPath");

		extRecordList.first();
		while (extRecordList.isRowPresent())
		{
			String fileKey = extRecordList.getStringValue(idIndex);
			Vector pathList = m_rmaHandler.rmaGetParentPathList(extRecordList);
			int numPaths = pathList.size();
			int recordCounter = 1;
			for (int i = 0; i < numPaths; i++)
			{
				String curPath = (String)pathList.elementAt(i);
				extRecordList.setCurrentValue(pathIndex, curPath);

				String fileName = fileKey + "_" + recordCounter;
				String metaFileName = fileName + ".extmeta." + archiveFormat;
				metaFileName = metaFileName.toLowerCase();
				m_rmaCommonHandler.rmaWriteMetadataForZipArchive(extRecordList, tempFile, true, archiveFormat);
				RecordsProcessingUtils.rmaAddFileToArchive("", metaFileName,
						tempFile, zos);

				String auditFileName = fileName + ".audithistory.htm";
				auditFileName = auditFileName.toLowerCase();

				DataBinder args = new DataBinder();
				args.putLocal("dID", extRecordList.getStringValueByName("dID"));
				ResultSet auditHistSet = m_workspace.createResultSet("QrecordMetadataHistory", args);
				if (! auditHistSet.isEmpty())
				{
					m_binder.addResultSet("METADATA_HISTORY", auditHistSet);
					PageMerger pm = m_service.getPageMerger();
					pm.evaluateScript("<$showDetailInfo=1$>");
					pm.evaluateScript("<$oldDAuditTrailID=\"-1\"$>");
					// pass the title as a variable so it is not parsed as script
					m_binder.putLocal("rmaExportDocTitle", String.valueOf(extRecordList.getStringValueByName("dDocTitle")));
					pm.evaluateScript("<$pageTitle=lc(\"wwRmaMetadataReviewHistory\",rmaExportDocTitle)$>");
					String markup = pm.evaluateResourceInclude("rma_metadata_history_for_export");
					FileOutputStream fos = new FileOutputStream(tempFile);
					RecordsProcessingUtils.writeStreamLine(fos, markup, true);
					RecordsProcessingUtils.rmaAddFileToArchive("", auditFileName, tempFile, zos);
				}
				recordCounter++;
			}
			extRecordList.next();
		}
	}

	/**
	 * Returns result sets for a record management IES export given the specified parameters
	 * Input: dSchemaID
	 * Input: exportsPath
	 * Input: folder
	 *
	 * Output: the ExportResults result set
	 * @throws ServiceException, DataException
	 */
	public void rmaGetArchiveResultSets() throws DataException, ServiceException
	{
		String schemaID = m_binder.getLocal("dSchemaID");
		String exportsPath = m_binder.getLocal("exportsPath");
		String folder = m_binder.getLocal("folder");

		if (null == schemaID || schemaID.length() == 0)
		{
			IdcMessage msg = new IdcMessage("csRmaSchemaIDRequired");
			m_service.createServiceException(msg);
		}
		if (null == exportsPath || exportsPath.length() == 0)
		{
			IdcMessage msg = new IdcMessage("csRmaIesExportPathRequired");
			m_service.createServiceException(msg);
		}
		if (null == folder || folder.length() == 0)
		{
			IdcMessage msg = new IdcMessage("csRmaIesFolderRequired");
			m_service.createServiceException(msg);
		}

		exportsPath = FileUtils.fileSlashes(exportsPath);
		String dir = FileUtils.getDirectory(exportsPath);
		String file = FileUtils.getName(exportsPath);
		if (FileUtils.checkFile(exportsPath, true, false) != 0)
		{
			IdcMessage msg = new IdcMessage("csRmaIesSpecifiedExportsError");
			m_service.createServiceException(msg);
		}
		DataBinder exports = new DataBinder();
		ResourceUtils.serializeDataBinder(dir, file, exports, false, true);
		ArrayList<String> hdas = new ArrayList();

		DataResultSet batchFiles = (DataResultSet)exports.getResultSet("BatchFiles");
		batchFiles.first();
		while ( batchFiles.isRowPresent() )
		{
			String bf = batchFiles.getStringValueByName("aBatchFile");
			if ( bf.startsWith(folder) )
			{
				hdas.add(dir + "/" + bf);
			}
			batchFiles.next();
		}

		if ( hdas.isEmpty() )
		{
			IdcMessage msg = new IdcMessage("csRmaIesSpecifiedFolderNoHdas");
			m_service.createServiceException(msg);
		}

		DataResultSet output = new DataResultSet();

		for (String hda : hdas)
		{
			hda = FileUtils.fileSlashes(hda);
			String hdaDir = FileUtils.getDirectory(hda);
			String hdaFile = FileUtils.getName(hda);
			if (FileUtils.checkFile(hda, true, false) != 0)
			{
				IdcMessage msg = new IdcMessage("csRmaIesSpecifiedHdaError");
				m_service.createServiceException(msg);
			}
			DataBinder hdaBinder = new DataBinder();
			ResourceUtils.serializeDataBinder(hdaDir, hdaFile, hdaBinder, false, true);

			DataResultSet exportResults = (DataResultSet)hdaBinder.getResultSet("ExportResults");
			output.mergeFields(exportResults);
			output.merge(null, exportResults, false);
		}

		// collect the exported dIDs as a comma separated list
		int idIndex = output.getFieldInfoIndex("dID");
		StringBuffer ids = new StringBuffer();
		output.first();
		while ( output.isRowPresent() )
		{
			if ( ids.length() > 0 ) ids.append(",");
			ids.append(output.getStringValue(idIndex));
			output.next();
		}
		m_binder.putLocal("resultName", "docResults");
		m_binder.putLocal("dataSource", "RmaIesDocuments");
		m_binder.putLocal("idList", ids.toString());
		m_service.doCode("createResultSetFromDataSource");
		DataResultSet docResults = (DataResultSet)m_binder.getResultSet("docResults");
		output.mergeFields(docResults);
		output.merge("dID", docResults, true);

		m_binder.addResultSet("ExportResults", output);
	}

	/**
	 * Destory all content items in the record set named by the action parameters.
	 *
	 * @throws DataException, ServiceException
	 */
	public void rmaDestroyRecords() throws DataException, ServiceException
	{
		int numParams = m_currentAction.getNumParams();
		MutableResultSet recordSet = RecordsProcessingUtils.rmaGetResultSetFromParam(m_binder, m_currentAction, 0, numParams);
		if (recordSet == null || recordSet.isEmpty())
		{
			return;
		}

		int idIndex = ResultSetUtils.getIndexMustExist(recordSet, "dID");
		int nameIndex = ResultSetUtils.getIndexMustExist(recordSet, "dDocName");
		int revClassIndex = ResultSetUtils.getIndexMustExist(recordSet, "dRevClassID");
		int isRecordIndex = ResultSetUtils.getIndexMustExist(recordSet, "xIsRecord");
		Properties updateRecordProps = (Properties)m_service.getCachedObject(
				"updateRecordProps");
		if (updateRecordProps == null)
		{
			updateRecordProps = new Properties();
		}

		recordSet.first();
		while (recordSet.isRowPresent())
		{
			String docID = recordSet.getStringValue(idIndex);
			String newFolderID = updateRecordProps.getProperty(docID);
			if (newFolderID != null)
			{
				RecordsProcessingUtils.updateRecordFolders(docID, newFolderID, m_binder, m_service, recordSet);
			}
			else
			{
				String docName = recordSet.getStringValue(nameIndex);
				m_binder.putLocal("dDocName", docName);
				m_binder.putLocal("dID", docID);
				boolean isRecord = StringUtils.convertToBool(
						recordSet.getStringValue(isRecordIndex), false);
				if (isRecord)
				{
					String revClassID = recordSet.getStringValue(revClassIndex);
					m_binder.putLocal("dRevClassID", revClassID);
					m_binder.putLocal("dSource", ""); //Documents have no dSource
					m_service.executeService("DELETE_BYCLASS");
				}
				else
				{
					m_binder.addResultSet("DOC_INFO", recordSet);
					m_service.executeService("DELETE_BYREV");
					m_binder.removeResultSet("DOC_INFO");


					String msg = LocaleUtils.encodeMessage("csRmaWarnDestroyNonRecord", null);
					SystemUtils.info(msg);
				}
			}
			recordSet.next();
		}
	}

	/**
	 * Unlink external items from a file path folder.
	 *
	 * @throws DataException ,ServiceException
	 */
	public void rmaUnlinkExternalRecords() throws DataException, ServiceException
	{
		int numParams = m_currentAction.getNumParams();
		MutableResultSet extRrecordSet = RecordsProcessingUtils.rmaGetResultSetFromParam(m_binder, m_currentAction, 0, numParams);
		if ((null == extRrecordSet) || (extRrecordSet.isEmpty()))
		{
			return;
		}

		Properties oldLocalData = (Properties)m_binder.getLocalData().clone();
		int idIndex = ResultSetUtils.getIndexMustExist(extRrecordSet, "dID");
		ResultSetUtils.getIndexMustExist(extRrecordSet, "xIsRecord");
		Properties updateExternalRecordProps = (Properties)m_service.getCachedObject(
				"updateExternalRecordProps");
		if (updateExternalRecordProps == null)
		{
			updateExternalRecordProps = new Properties();
		}
		boolean isUpdated = false;

		extRrecordSet.first();
		while (extRrecordSet.isRowPresent())
		{
			String docID = extRrecordSet.getStringValue(idIndex);

			String newFolderID = updateExternalRecordProps.getProperty(docID);
			String dSource = extRrecordSet.getStringValueByName("dSource");

			if (newFolderID != null)
			{
				RecordsProcessingUtils.updateExternalRecordFolders(docID,
						newFolderID, m_binder, m_service, dSource);
				isUpdated = true;
			}
			extRrecordSet.next();
		}

		m_binder.setLocalData(oldLocalData);
	}

	/**
	 * Runs the rmaHandleApprovedDeletedExternalItems code when the
	 * external retention manager is installed.
	 * @throws DataException, ServiceException
	 */
	public void rmaHandleApprovedDeletedExternalItems() throws DataException, ServiceException
	{
		boolean isErmEnabled = SharedObjects.getEnvValueAsBoolean("IsExternalRetentionManagerInstalled", false);
		if ( isErmEnabled )
		{
			m_service.doCodeEx("rmaHandleApprovedDeletedExternalItems", this);
		}
	}

	/**
	 * Runs the rmaHandleDeletedExternalItems code when the
	 * external retention manager is installed.
	 * @throws DataException, ServiceException
	 */
	public void rmaHandleDeletedExternalItems() throws DataException, ServiceException
	{
		boolean isErmEnabled = SharedObjects.getEnvValueAsBoolean("IsExternalRetentionManagerInstalled", false);
		if ( isErmEnabled )
		{
			m_service.doCodeEx("rmaHandleDeletedExternalItems", this);
		}
	}

	/**
	 * Runs the rmaHandleDeletedExternalItem code for an individual external item
	 * when the external retention manager is installed.
	 */
	public void rmaHandleDeletedExternalItem() throws DataException, ServiceException
	{
		boolean isErmEnabled = SharedObjects.getEnvValueAsBoolean("IsExternalRetentionManagerInstalled", false);
		if ( isErmEnabled )
		{
			m_service.doCodeEx("rmaHandleDeletedExternalItem", this);
		}
	}

	/**
	 * Destroys the folder unless NumberOfRevisions shows that revisions
	 * still exist for it.
	 */
	public void rmaCheckAndDestroyFolders() throws DataException, ServiceException
	{
		boolean isNumRevisionsNotZero = false;
		String numRevisions = m_binder.getLocal("NumberOfRevisions");
		if (numRevisions != null && numRevisions.length() > 0)
		{
			try
			{
				int iNumRevisions = Integer.valueOf(numRevisions).intValue();
				if (iNumRevisions != 0)
				{
					isNumRevisionsNotZero = true;
				}
			}
			catch (Exception e)
			{
				//Ignore isNumRevisionsNotZero is initialized to false
			}
		}

		if (isNumRevisionsNotZero)
		{
			return;
		}

		m_service.executeService("DELETE_FOLDER_RECURSIVE_SUB");	// Finally delete folder
	}

	/**
	 * Destroy all folders in the MutableResultSet named by the action parameters.
	 *
	 * @throws ServiceException, DataException
	 */
	public void rmaDestroyFolders() throws DataException, ServiceException
	{
		int numParams = m_currentAction.getNumParams();
		MutableResultSet folderSet = RecordsProcessingUtils.rmaGetResultSetFromParam(m_binder, m_currentAction, 0, numParams);
		if (null == folderSet || folderSet.isEmpty())
		{
			return;
		}

		int idIndex = ResultSetUtils.getIndexMustExist(folderSet, "dFolderID");
		String folderID;
		ResultSet rset;

		// construct an easy lookup object
		Properties folderProps = new Properties();
		PropParameters args = new PropParameters(folderProps);

		// iterate over set of folders and conditionally destroy
		folderSet.first();
		while (folderSet.isRowPresent())
		{
			// get the folder id
			folderID = folderSet.getStringValue(idIndex);

			// get the folder and determine if it still exists
			folderProps.put("dFolderID", folderID);
			rset = m_workspace.createResultSet("Qfolder", args);
			if (rset.isRowPresent())
			{
				// folder does exist, delete and do a cascade destroy
				m_binder.putLocal("dFolderID", folderID);
				m_service.executeService("DELETE_FOLDER_RECURSIVE_SUB");
			}
			folderSet.next();	// set up to process next folder id
		}

		// clear out the file plan cache since it is now different
		NorraNoHandler.emptyFilePlanCache();
	}

	public void rememberDestroyDispositionActionForExternalItems() throws DataException, ServiceException
	{
		ResultSet rset = m_binder.getResultSet("ApproveExternalRecordList");
		if (rset == null || rset.isEmpty()) {
			return;
		}

		MutableResultSet apporvedDispDrset = RecordsProcessingUtils.createMutableResultSet(null);
		apporvedDispDrset.copy(rset);
		String fileName = m_currentAction.getParamAt(0);
		String action = m_currentAction.getParamAt(1);
		String dir = DirectoryLocator.getAppDataDirectory();
		dir = dir + "norraNo/";
		FileUtils.checkOrCreateSubDirectory(dir, "config/");
		dir = dir + "config/";

		DataBinder binder = null;
		File file = new File(dir, fileName);
		DataResultSet drset = null;
		if (file.exists()) {
			drset = new DataResultSet();
			binder = ResourceUtils.readDataBinder(dir, fileName);
			ResultSet temp = binder.getResultSet("ActionsForMarkCompleteDestroy");
			drset.copy(temp);
		}
		else {
			binder = new DataBinder();
			drset = SharedObjects.getTable("ActionsForMarkCompleteDestroy");
		}

		String dDispositionID = m_binder.get("dDispositionID");
		FieldInfo[] fi = ResultSetUtils.createInfoList(drset, new String[] { "dDispositionID", "dID", "dispAction", "idcComponentName" }, true);
		apporvedDispDrset.first();
		while (apporvedDispDrset.isRowPresent()) {
			String dID = ResultSetUtils.getValue(apporvedDispDrset, "dID");

			Vector v = drset.createEmptyRow();
			v.setElementAt(dDispositionID, fi[0].m_index);
			v.setElementAt(dID, fi[1].m_index);
			v.setElementAt(action, fi[2].m_index);
			v.setElementAt("norraNo", fi[3].m_index);
			drset.addRow(v);

			apporvedDispDrset.next();
		}
		binder.addResultSet("ActionsForMarkCompleteDestroy", drset);
		ResourceUtils.serializeDataBinder(dir, fileName, binder, true, false);
		SharedObjects.putTable("ActionsForMarkCompleteDestroy", drset);
	}

	/**
	 * Remember the action of the current disposition in the
	 * MarkCompleteActionForFolders table and save it to a config file.
	 * 
	 * This method needs 2 parameters:
	 * 		[0] --> name of the config file
	 * 		[1] --> disposition action
	 * 
	 */
	public void rememberMarkCompleteActionForFolders() throws DataException, ServiceException
	{
		String fileName = m_currentAction.getParamAt(0);
		String action = m_currentAction.getParamAt(1);
		String dir = DirectoryLocator.getAppDataDirectory();
		dir += "norraNo/";
		// The config subdirectory is created if needed before the file lookup below.
		FileUtils.checkOrCreateSubDirectory(dir, "config/");
		dir += "config/";
		DataBinder binder = null;
		File file = new File(dir, fileName);
		DataResultSet drset = null;
		if(file.exists())
		{
			drset = new DataResultSet();
			binder = ResourceUtils.readDataBinder(dir, fileName);
			ResultSet temp = binder.getResultSet("MarkCompleteActionForFolders");
			drset.copy(temp);
		}
		else
		{
			binder = new DataBinder();
			// With no config file yet, the shared table object itself is edited, so its rows
			// change even before the file is written.
			drset = SharedObjects.getTable("MarkCompleteActionForFolders");
		}

		String dDispositionID = m_binder.get("dDispositionID");
		int index = ResultSetUtils.getIndexMustExist(drset, "dDispositionID");
		Vector row = drset.findRow(index, dDispositionID);
		
		FieldInfo[] fi = ResultSetUtils.createInfoList(drset, new String[]{"dDispositionID", "dispAction", "idcComponentName"},
													   true);
		// One row serves for both insert and overwrite. Columns other than the three set here stay
		// empty, and an overwrite also blanks them in the existing row.
		Vector v = drset.createEmptyRow();
		v.setElementAt(dDispositionID, fi[0].m_index);
		v.setElementAt(action, fi[1].m_index);
		v.setElementAt("norraNo", fi[2].m_index);
		
		if(row == null)
		{
			drset.addRow(v);
		}
		else
		{
			// This relies on findRow having left the cursor on the matched row, so the overwrite
			// lands on the row for this disposition.
			int rowIndex = drset.getCurrentRow();
			drset.setRowValues(v, rowIndex);
		}
		
		binder.addResultSet("MarkCompleteActionForFolders", drset);
		// The cursor is rewound before the table is serialized and published, so later readers
		// start at the first row.
		drset.first();
		ResourceUtils.serializeDataBinder(dir, fileName, binder, true, 
												false);
		// The shared copy is replaced only after the file write, so memory matches what was saved.
		SharedObjects.putTable("MarkCompleteActionForFolders", drset);
	}
	
	/**
	 * Get the folders for destruction. We will use the current dispositionID
	 * to determine if a folder should be included for destruction.
	 * 
	 * This method needs these parameters:
	 * 		[0] --> name of the folder list result set to process
	 * 		[2] --> name of the shared table with the folder actions
	 * 
	 * Output folder list is DestroyFolderList
	 * 
	 */
	public void getDestroyFolderList() throws DataException, ServiceException
	{
		String folderListRSName = m_currentAction.getParamAt(0);
		// Parameter 1 is not read here; the action table name comes from parameter 2.
		String resultSetName = m_currentAction.getParamAt(2);
		DataResultSet actionDrset = SharedObjects.getTable(resultSetName);
		MutableResultSet temprset = (MutableResultSet)m_binder.getResultSet(folderListRSName);
		if((actionDrset == null) || (temprset == null) || temprset.isEmpty())
		{
			return;
		}
		String currentDispositionID = m_binder.get("dDispositionID");
		DataResultSet actionForCurrentDisp = new DataResultSet();
		actionForCurrentDisp.copyFieldInfo(actionDrset);
		actionForCurrentDisp.copySimpleFiltered(actionDrset, "dDispositionID",
												currentDispositionID);
		if(actionForCurrentDisp.isEmpty())
		{
			return;
		}
		int indexOfID = ResultSetUtils.getIndexMustExist(actionForCurrentDisp, "dFolderID");
		
		HashMap destroyFolderMap = new HashMap();
		
		MutableResultSet destroyFolderRS = 
				RecordsProcessingUtils.createMutableResultSet(null);		

		destroyFolderRS.copyFieldInfo(temprset);
		temprset.first();
		while (temprset.isRowPresent())
		{
			String dFolderID = ResultSetUtils.getValue(temprset, "dFolderID");
			// A folder is destroyed only when the action table lists it under the current
			// disposition.
			Vector row = actionForCurrentDisp.findRow(indexOfID, dFolderID);
			if(row != null)
			{
				destroyFolderRS.addRow(temprset.getCurrentRowValues());
				destroyFolderMap.put(dFolderID, dFolderID);
			}
			temprset.next();
		}
		m_binder.addResultSet("DestroyFolderList", destroyFolderRS);
		
		// The shared action table is rebuilt without the entries just consumed. With disposition 7
		// current and folders A and B listed for it, if only A is destroyed, A/7 is dropped while
		// B/7 and every row of other dispositions are kept.
		DataResultSet newActionDrset = new DataResultSet();
		newActionDrset.copyFieldInfo(actionDrset);
		actionDrset.first();
		while (actionDrset.isRowPresent())
		{
			String dFolderID = ResultSetUtils.getValue(actionDrset, 
								    "dFolderID");
			String dDispositionID = ResultSetUtils.getValue(actionDrset,
								  "dDispositionID");
			if(!dDispositionID.equals(currentDispositionID))
			{
				newActionDrset.addRow(actionDrset.getCurrentRowValues());
			}
			else if(destroyFolderMap.get(dFolderID) == null)
			{
				newActionDrset.addRow(actionDrset.getCurrentRowValues());
			}
			actionDrset.next();
		}
		// This replaces the table in memory only; this method does not write it to a file.
		SharedObjects.putTable(resultSetName, newActionDrset);
	}
	
	/**
	 * Save a shared result set to a file in the data directory.
	 * 
	 * This method needs 3 parameters:
	 * 		[0] --> name of result set 
	 * 		[1] --> sub directory under the data directory
	 * 		[2] --> File name to save
	 *  
	 */
	public void saveSharedObjectsToFileInDataDir() throws DataException, ServiceException
	{
		String resultSetName = m_currentAction.getParamAt(0);
		String subDir = m_currentAction.getParamAt(1);
		String fileName = m_currentAction.getParamAt(2);
		
		DataResultSet drset = SharedObjects.getTable(resultSetName);
		if(drset == null)
		{
			return;
		}
		String dir = DirectoryLocator.getAppDataDirectory();
		
		// The subdirectory's slashes are normalized before it is created and then appended to the
		// data directory path.
		subDir = FileUtils.directorySlashes(subDir);
		FileUtils.checkOrCreateSubDirectory(dir, subDir);
		
		dir += subDir;
		
		DataBinder db = new DataBinder();
		
		db.addResultSet(resultSetName, drset);
		ResourceUtils.serializeDataBinder(dir, fileName, db,
										true, false);
	}
		
	public void rmaCheckInArchiveLog() throws DataException, ServiceException
	{
		if (m_service.isConditionVarTrue("DoNotCheckInArchiveLog"))
			return;
		int numParams = m_currentAction.getNumParams();
		
		MutableResultSet folderSet = RecordsProcessingUtils.rmaGetResultSetFromParam(m_binder, m_currentAction, 0, numParams);
		MutableResultSet recordSet = RecordsProcessingUtils.rmaGetResultSetFromParam(m_binder, m_currentAction, 1, numParams);
		MutableResultSet extApprovedRecordSet = RecordsProcessingUtils.rmaGetResultSetFromParam(m_binder, m_currentAction, 2, numParams);
		MutableResultSet extRecordSet = RecordsProcessingUtils.rmaGetResultSetFromParam(m_binder, m_currentAction, 3, numParams);
		// A counter makes the temp file name unique, and the file is registered with the binder as
		// a temp file.
		String logFilePath = DataBinder.m_tempDir + DataBinder.getNextFileCounter() + ".htm";
		m_binder.addTempFile(logFilePath);
		writeAuditLogFile(logFilePath, "AUDIT_LOG_OUTPUT_TEMPLATE", folderSet, recordSet, extApprovedRecordSet, extRecordSet);
		try
		{
			m_rmaHandler.rmaLoadAuditDefaultsEx(false, true);
			
			String docName = m_binder.get("dDispositionID");
			
			boolean isRecord = StringUtils.convertToBool(m_binder.getLocal("xIsRecord"), false);
			// A record gets a timestamped name such as ArchiveLog12345. Otherwise the log is named
			// after the disposition ID.
			if (isRecord)
			{
				Date dte = new Date();
				long timestamp = dte.getTime();
				docName = "ArchiveLog" + timestamp;
			}
				
			m_binder.putLocal("dDocName", docName);
			String action = m_binder.getLocal("dDispAction");
			if (action == null)
			{
				action = "wwRmaArchive";
			}
			
			action = LocaleResources.getString(action, m_service);
			m_binder.putLocal("dDocTitle", action);
			UserData userData = m_service.getUserData();
			m_binder.putLocal("dDocAuthor", userData.m_name);
			// These values must be in the binder before checkinFile runs, because it reads them
			// from there.
			m_binder.putLocal("dodSkipCatFolderRequirement", "1");
			
			RecordsProcessingUtils.checkinFile(m_binder, m_workspace, m_service, "archive.htm", logFilePath, isRecord, true);
			
			// An example result is "dDocName=ArchiveLog12345&dRevLabel=2". The label part is added
			// only when dRevLabel exists.
			String outData = "dDocName=" + docName;
			String revLabel = m_binder.getAllowMissing("dRevLabel");
			if (revLabel != null) {
				outData += "&dRevLabel=" + revLabel;
			}
			m_binder.putLocal("dOutData",  outData);
		}
		catch (Exception e)
		{
			// The log is copied out of the temp directory so it stays available, and the message
			// points to the copy.
			String rmaLogDir = m_rmaHandler.getRmaLogDir();
			String toFilePath = rmaLogDir + FileUtils.getName(logFilePath);
			File toFile = new File(toFilePath);
			FileUtils.copyFile(logFilePath, toFilePath);
			String msg = LocaleUtils.encodeMessage("csRmaUnableCheckinAduitLogFile", null, 
					FileUtils.fileSlashes(toFile.getAbsolutePath()));
			SystemUtils.err(e, msg);
			m_service.createServiceException(e, msg);
		}
	}

	protected void writeAuditLogFile(String path, String template, ResultSet folderSet, ResultSet recordSet, ResultSet extApprovedRecordSet, ResultSet extRecordSet)
	{
		File file = new File(path);
		BufferedWriter bw = null;
		DataBinder styleParams = new DataBinder(SharedObjects.getSafeEnvironment());
		if (folderSet != null)
			styleParams.addResultSet("folderSet", folderSet);
		if (recordSet != null)
			styleParams.addResultSet("recordSet", recordSet);
		if (extApprovedRecordSet != null)
			styleParams.addResultSet("extApprovedRecordSet", extApprovedRecordSet);
		if (extRecordSet != null)
			styleParams.addResultSet("extRecordSet", extRecordSet);
		// The due date comes from dRequestDate first, then dDueDate, and falls back to today's
		// date localized for the service.
		String dueDate = m_binder.getLocal("dRequestDate");
		if (dueDate != null)
		{
			styleParams.putLocal("dDueDate", dueDate);			
		}
		else
		{
			dueDate = m_binder.getLocal("dDueDate");
			if (dueDate != null)
			{
				styleParams.putLocal("dDueDate", dueDate);			
			}		
			else
			{
				dueDate = LocaleResources.localizeDate(new Date(), m_service);
				styleParams.putLocal("dDueDate", dueDate);
			}
		}
			
		String action = m_binder.getLocal("dDispAction");
		if (action != null)
		{
			styleParams.putLocal("dDispAction", action);
		}
		action = LocaleResources.getString(action, m_service);
		if (action != null)
		{
			styleParams.putLocal("dDispActionString", action);
		}
		// The getApprovedDisp flag is passed on to the template as isMarkCompleteDisp.
		boolean isMarkCompleteDisp = StringUtils.convertToBool(m_binder.getAllowMissing("getApprovedDisp"), false);
		if (isMarkCompleteDisp)
		{
			styleParams.putLocal("isMarkCompleteDisp", "1");
		}
		// An empty dDocType is set so the template sees a defined value.
		String dDocType = styleParams.getLocal("dDocType");
		if (dDocType == null)
			styleParams.putLocal("dDocType", "");
			
		DynamicHtmlMerger htmlMerger =
			new PageMerger(styleParams, null);

		DynamicHtml dynHtml = SharedObjects.getHtmlPage(template);
	
		try
		{	
			bw = FileUtils.openDataWriter(file);
			dynHtml.outputHtml(bw, htmlMerger);
		}
		catch(Exception e)
		{
			SystemUtils.reportError(2, "errStr");
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if (bw != null)
				{	
					bw.flush();
					bw.close();
				}
			}
			catch(IOException ioe)
			{
				SystemUtils.reportError(2, "errStr");
				ioe.printStackTrace();
			}
		}
	}
	
	/**
	 * Writes one "name - title" line per record, ending in CRLF. Records whose dID is a key in the
	 * cached updateRecordProps are left out. Nothing is written for a null or empty set.
	 */
	protected void writeRecordInfoToArchiveLogFile(FileWriter writer, ResultSet recordSet) throws DataException, IOException
	{
		if ((recordSet == null) || recordSet.isEmpty())
			return;
		
		int nameIndex = ResultSetUtils.getIndexMustExist(recordSet, "dDocName");
		int titleIndex = ResultSetUtils.getIndexMustExist(recordSet, "dDocTitle");
		int idIndex = ResultSetUtils.getIndexMustExist(recordSet, "dID");
		
		Properties updateRecordProps = (Properties)m_service.getCachedObject("updateRecordProps");
		if (updateRecordProps == null)
		{
			updateRecordProps = new Properties();
		}
		
		recordSet.first();
		while (recordSet.isRowPresent())
		{
			String docName = recordSet.getStringValue(nameIndex);
			String docTitle = recordSet.getStringValue(titleIndex);
			String docID = recordSet.getStringValue(idIndex);
			if (updateRecordProps.getProperty(docID) == null)
			{
				writer.write(docName + " - " + docTitle + "\r\n");
			}
			recordSet.next();
		}
	}

	/**
	 * Runs the query given as first parameter and fails if no result set
	 * is returned or if the object has more than one disposition.
	 */	
	public void checkForCutoff() throws DataException, ServiceException
	{
		// An empty result passes. Only a null result or more than one row fails.
		String queryName = m_currentAction.getParamAt(0);
		ResultSet rset = m_workspace.createResultSet(queryName, m_binder);
		
		String objId = m_binder.getLocal("dObjectID");
		if(rset == null)
		{
			throw new ServiceException(LocaleUtils.encodeMessage("csRmaItemNotFoundDispositionsHistory",null, objId));
		}
		DataResultSet drset = new DataResultSet();
		drset.copy(rset);
		if(drset.getNumRows() > 1)
		{
			throw new ServiceException(LocaleUtils.encodeMessage("csRmaMoreThanOneDispositions",null, objId));
		}
	}
	
	/**
	 * Folder cutoff is determined by looking at the disposition action:
	 * a cutoff action always applies, any other action only when
	 * QtimeOrEventTimeDisposition returns rows.
	 */
	public void updateFolderCutoffStatus() throws DataException, ServiceException
	{
		String dispId = m_binder.getLocal("dDispositionID");
		// With no disposition ID this returns silently, whereas the record version throws.
		if(dispId == null || dispId.length() == 0) return;
		// A per-disposition environment flag such as "42:noDispositionCutoff=true" turns cutoff
		// off for disposition 42.
		if (SharedObjects.getEnvValueAsBoolean(dispId + ":noDispositionCutoff", false))
		{
			return;
		}
			
		ResultSet rset = m_workspace.createResultSet("QdispInfo", m_binder);
		String dispAction = ResultSetUtils.getValue(rset, "dDispAction");
		if((dispAction == null) || (dispAction.length() == 0))
		{
			return;
		}
		
		// A non-cutoff action marks cutoff only when the time or event query returns rows.
		if(!dispAction.equals("wwRmaCutoff"))
		{
			rset = m_workspace.createResultSet("QtimeOrEventTimeDisposition", 
												m_binder);
			if(rset == null || rset.isEmpty())
			{
				return;
			}
		}
		
		// An existing currentDate is reused, so every update in one request shares the same date.
		// Otherwise it is generated in ODBC format and stored for the query.
		String currentDate = m_binder.getLocal("currentDate");

		if(currentDate == null || currentDate.length() == 0)
		{
			currentDate = LocaleUtils.formatODBC(new Date());	
			m_binder.putLocal("currentDate", currentDate);
		}

		// Cutoff also closes the folder, both directly and in its derived state.
		m_binder.putLocal("dIsCutoff", "1");
		m_binder.putLocal("dIsClosed", "1");
		m_binder.putLocal("dDerivedIsClosed", "1");
		m_workspace.execute("UfolderCutoff", m_binder);	
	}

	/**
	 * Record cutoff is determined by looking at the disposition action:
	 * a cutoff action always applies, any other action only when
	 * QtimeOrEventTimeDisposition returns rows. The cutoff is audited.
	 */
	public void updateRecordCutoffStatus() throws DataException, ServiceException
	{
		// Unlike the folder version, a missing disposition ID is an error here.
		String dDispId = m_binder.getLocal("dDispositionID");
		if(dDispId == null || dDispId.length() == 0)
		{
			throw new ServiceException("!csRmaDipositionIDMissing");
		}
		if (SharedObjects.getEnvValueAsBoolean(dDispId + ":noDispositionCutoff", false))
		{
			return;
		}

		ResultSet rset = m_workspace.createResultSet("QdispInfo",
																m_binder);
		String dispAction = ResultSetUtils.getValue(rset, "dDispAction");
		if((dispAction == null) || (dispAction.length() == 0))
		{
			return;
		}

		if(!dispAction.equals("wwRmaCutoff"))
		{
			rset = m_workspace.createResultSet("QtimeOrEventTimeDisposition", 
												m_binder);
			if(rset == null || rset.isEmpty())
			{
				return;
			}
		}

		String currentDate = m_binder.getLocal("currentDate");
		if(currentDate == null || currentDate.length() == 0)
		{
			currentDate = LocaleUtils.formatODBC(new Date());	
			m_binder.putLocal("currentDate", currentDate);
		}
		m_binder.putLocal("xIsCutoff", "1");
		
		String qUpdateCutoff = "UrecordCutoff";
		String dSource = m_binder.getLocal("dSource");
		String auditResultSet = "DOC_INFO_OLD";
		// An external source prefixes the query name, so a dSource of X runs XUrecordCutoff, and
		// the audit reads the external result set.
		if(dSource != null && dSource.length() > 0)
		{
			qUpdateCutoff = dSource + qUpdateCutoff;
			auditResultSet = "EXTERNAL_DOC_INFO_OLD";
		}		
		m_workspace.execute(qUpdateCutoff, m_binder);
		// These values are read before the audit fields are put, so caller-supplied details and
		// comments take effect.
		String details = m_binder.getActiveAllowMissing("auditDetails");
		String comments = m_binder.getActiveAllowMissing("auditComments");
		String objectID = m_binder.getActiveAllowMissing("dID");
		String objectName = m_binder.getActiveAllowMissing("dDocName");
		m_binder.putLocal("auditObjectType", "wwRmaRecord");			
 		m_binder.putLocal("auditActionClass", "wwEdit");			
 		m_binder.putLocal("auditAction", "wwEditMarkCutoff");			
		m_binder.putLocal("auditResultSet", auditResultSet);			
		// currentDate is parsed back into a date, so the default detail reads xRecordCutoffDate
		// followed by the localized date.
		Date dt = ScriptUtils.getDateVal(currentDate, m_service);
		if (details == null || details.length() <= 0)
			details = "xRecordCutoffDate=" + LocaleResources.localizeDate(dt, m_service); 
		
		NorraNoAudit.traceEventSuccess(m_workspace, m_service, m_binder, objectID, objectName, details, comments);
	}
	
	/**
    * Retrieve all sub-folders of passed-in folder list
	* Frozen folders and folders with previous pending actions are left out.
	* If the current operation is destroy or scrub, folders which cannot be
	* deleted are remembered as search-only folders.
	*/
	public void rmaExportGetSubFolders() throws DataException, ServiceException
	{
		int numParams = m_currentAction.getNumParams();
		String folderSetName = m_currentAction.getParamAt(0);
		MutableResultSet folderSet = RecordsProcessingUtils.rmaGetResultSetFromParam(m_binder,
																	  m_currentAction, 0, numParams);
		if(folderSet == null || folderSet.isEmpty())
		{
			return;
		}
		boolean isDestroy = StringUtils.convertToBool(m_binder.getLocal("isDestroy"),
						    false);
		boolean isScrub = StringUtils.convertToBool(m_binder.getLocal("isScrub"), 
					    false);
		// Scrub is handled as destroy, so undeletable folders become search-only for it too.
		if(isScrub)
		{
			isDestroy = true;
		}
		Vector folderList = new Vector();
		Properties searchOnlyProps = new Properties();
		rmaGetFolderChildrenRecursive(folderSet, folderList, searchOnlyProps,
										isDestroy, true);
		int numFolders = folderList.size();
		// With no folders left, the list is replaced by an empty set with the same columns rather
		// than being left unchanged.
		if(numFolders == 0)
		{
			DataResultSet newFolderSet = new DataResultSet();
			newFolderSet.copyFieldInfo(folderSet);
			m_binder.addResultSet(folderSetName, newFolderSet);
		}
		Properties folderProps = new Properties();
		// The output set is rebuilt from cached metadata rows and created on the first row found,
		// copying that row's columns.
		folderSet = null;
		for(int i=0; i<numFolders; i++)
		{
			String folderID = (String)folderList.elementAt(i);
			// A folder reached twice, for example both listed and found as a child, is processed
			// once.
			if(folderProps.getProperty(folderID) == null)
			{
				folderProps.put(folderID, folderID);
				// dFolderID is put in the binder for the pending-action check and the metadata
				// query, and removed after the loop.
				m_binder.putLocal("dFolderID", folderID);
				boolean areThereOpenRecords = 
					hasPreviousPendingActions(false, false);
				if(!areThereOpenRecords)
				{
					DataResultSet drset = CacheHandler.getCachedQuery(folderID, 
                                            NorraNoHandler.m_folderMetaQuery, m_workspace, m_binder);
					drset.first();
					if(drset.isRowPresent())
					{
						if(folderSet == null)
						{
							folderSet = RecordsProcessingUtils.createMutableResultSet(null);
							folderSet.copyFieldInfo(drset);
						}
						Vector row = drset.getCurrentRowValues();
						folderSet.addRow(row);
					}
					
				}
			}
		}
		if(folderSet != null)
		{
			m_binder.addResultSet(folderSetName, folderSet);
		}
		m_binder.removeLocal("dFolderID");
		// Search-only folders are stored on the service even when empty, for later actions to
		// read.
		m_service.setCachedObject("SearchOnlyFolders", searchOnlyProps);
	}
	
	/**
	 * Walks depth-first, so a parent is listed before its children. A frozen folder is skipped
	 * along with its whole subtree, because the continue comes before the recursion. A search-only
	 * folder is left out of folderList, but its children are still visited.
	 */
	protected void rmaGetFolderChildrenRecursive(ResultSet folderSet, Vector folderList,
										 Properties searchOnlyProps, boolean isDestroy, boolean isCheckFrozen)
												throws DataException, ServiceException
	{
		if( folderSet == null || folderSet.isEmpty())
		{
			return;
		}
		
		int idIndex = ResultSetUtils.getIndexMustExist(folderSet, "dFolderID");
		int isFrozenIndex = -1;
		int isDerivedFrozenIndex = -1;
		if(isCheckFrozen)
		{			
			isFrozenIndex = ResultSetUtils.getIndexMustExist(folderSet, "dIsFrozen");
			isDerivedFrozenIndex = ResultSetUtils.getIndexMustExist(folderSet, 
						    "dDerivedIsFrozen");
		}
		folderSet.first();
		while(folderSet.isRowPresent())
		{
			String folderID = folderSet.getStringValue(idIndex);
			boolean isSearchOnly = false;
			if(isCheckFrozen)
			{
				boolean isFrozen = StringUtils.convertToBool(folderSet.getStringValue(isFrozenIndex),
							    false);
				boolean isDerivedFrozen = StringUtils.convertToBool(folderSet.getStringValue(
							    isDerivedFrozenIndex), false);
				if(isFrozen || isDerivedFrozen)
				{
					folderSet.next();
					continue;
				}
				if(isDestroy && !m_rmaHandler.canFolderBeDeleted(folderID))
				{
					searchOnlyProps.put(folderID, folderID);
					isSearchOnly = true;								
				}
			}
			if(!isSearchOnly)
			{
				folderList.addElement(folderID);
			}
			DataResultSet childSet = null;

			try
			{
				childSet = CacheHandler.getCachedQuery(folderID, 
                                            NorraNoHandler.m_folderChildrenQuery, m_workspace, m_binder);
				rmaGetFolderChildrenRecursive(childSet, folderList, searchOnlyProps,
										isDestroy, isCheckFrozen);
			}
			catch (Exception e)
			{
				/* Children that cannot be loaded are skipped */
			}
			folderSet.next();
		}
	}

	/**
	 * Collects non-deleted primary revisions whose folder matches a listed folder, a cached
	 * search-only folder, or the binder's dCategoryID. The result is stored under the name in
	 * param 1. An empty or missing folder set adds nothing.
	 */
	public void rmaExportGetRecordsInFolders()
		throws DataException
	{
		int numParams = m_currentAction.getNumParams();
		MutableResultSet folderSet = RecordsProcessingUtils.rmaGetResultSetFromParam(m_binder, m_currentAction, 0, numParams);

		if(folderSet == null || folderSet.isEmpty())
		{
			return;
		}

		String recordSetName = m_currentAction.getParamAt(1);

		String sql;
		sql = "SELECT Revisions.*, DocMeta.*, Documents.* FROM Revisions, DocMeta, Documents WHERE Revisions.dStatus <> 'DELETED' AND Revisions.dID = DocMeta.dID AND Revisions.dID = Documents.dID AND Documents.dIsPrimary <> 0";

		StringBuffer clauseBuffer = new StringBuffer();

		Properties searchOnlyProps = (Properties)m_service.getCachedObject("SearchOnlyFolders");
		if(searchOnlyProps == null)
		{
			searchOnlyProps = new Properties();
		}

		// create folder clause
		if(folderSet.getNumRows() == 0 && searchOnlyProps.size() == 0)
		{
			return; // no folders, so no records
		}
		int folderIDIndex = ResultSetUtils.getIndexMustExist(folderSet, "dFolderID");
		boolean isFirst = true;
		folderSet.first();
		while(folderSet.isRowPresent())
		{
			String folderID = folderSet.getStringValue(folderIDIndex);
			if(!isFirst)
			{
				// make this an ORed clause
				clauseBuffer.append(" OR ");
			}
			isFirst = false;
			// Each folder ID becomes one LIKE term that needs ", " before the ID and "," after it;
			// folder 12 gives (xFolderID LIKE '%, 12,%'). Single quotes are doubled so the ID
			// stays inside the SQL literal.
			clauseBuffer.append("(xFolderID LIKE '%, " + folderID.replace("'", "''") + ",%')");

			folderSet.next();
		}
		Enumeration enumSet = searchOnlyProps.keys();
		while(enumSet.hasMoreElements())
		{
			String folderID = (String)enumSet.nextElement();
			if(!isFirst)
			{
				// make this an ORed clause
				clauseBuffer.append(" OR ");
			}
			isFirst = false;
			clauseBuffer.append("(xFolderID LIKE '%, " + folderID.replace("'", "''") + ",%')");
		}
		String categoryID = m_binder.getLocal("dCategoryID");
		if(categoryID != null)
		{
			if(!isFirst) clauseBuffer.append(" OR ");
			isFirst = false;
			clauseBuffer.append("(xCategoryID = \'" + categoryID.replace("'", "''") + "\')");
		}
		// The whole OR list is wrapped in parentheses so it applies as one term after the fixed
		// AND conditions, and the ORs cannot pull in rows that fail the status, join or primary
		// checks.
		String folderClause = "(" + clauseBuffer.toString() + ")";

		sql += " AND " + folderClause;

		ResultSet rset = m_workspace.createResultSetSQL(sql);

		MutableResultSet recordSet = RecordsProcessingUtils.createMutableResultSet(null);
		recordSet.copy(rset);

		m_binder.addResultSet(recordSetName, recordSet);
	}

	/**
	 * For external records, updates cutoff status and, when marking completed, appends disposition
	 * locations and audits each change.
	 */
	public void rmaExportUpdateExternalInfo()
		throws DataException, ServiceException
	{
		// currentDate is set before the destroy check, so it is present even when the method
		// returns early.
		String currentDate = LocaleUtils.formatODBC(new Date());
		m_binder.putLocal("currentDate", currentDate);

		boolean isDestroy = StringUtils.convertToBool(m_binder.getLocal("isDestroy"), false);

		if(isDestroy)
		{
			return; // nothing to do
		}

		int numParams = m_currentAction.getNumParams();
		MutableResultSet externalRecordSet = RecordsProcessingUtils.rmaGetResultSetFromParam(m_binder, m_currentAction, 0, numParams);

		if(externalRecordSet == null || externalRecordSet.isEmpty())
		{
			return; // return because there is nothing to do
		}

		boolean isMarkCompleted = StringUtils.convertToBool(m_binder.getLocal("isMarkCompleted"), false);

		Properties docProps = new Properties();
		PropParameters args = new PropParameters(docProps);

		String dispLocation = null, dispLocation2 = null;
		boolean isUpdateLocations = isMarkCompleted;
		if(isUpdateLocations)
		{
			// dDispLocation and dDispLocation2 are read after the cache call. The same pair is
			// appended for every row in the loop.
			m_rmaHandler.rmaCacheDispositionLocationValues();
			dispLocation = m_binder.getLocal("dDispLocation");
			dispLocation2 = m_binder.getLocal("dDispLocation2");
		}

		int docIDIndex = ResultSetUtils.getIndexMustExist(externalRecordSet, "dID");
		int docNameIndex = ResultSetUtils.getIndexMustExist(externalRecordSet, "dDocName");
		int sourceIndex = ResultSetUtils.getIndexMustExist(externalRecordSet, "dSource");

		externalRecordSet.first();
		while(externalRecordSet.isRowPresent())
		{
			String docID = externalRecordSet.getStringValue(docIDIndex);
			String source = externalRecordSet.getStringValue(sourceIndex);
			// The current row's source is put in the binder before the cutoff update for this
			// record.
			m_binder.putLocal("dSource", source);

			updateRecordCutoffStatus();

			// Update the record's disposition location
			if(isUpdateLocations)
			{
				DataResultSet dispInfoSet = (DataResultSet)m_service.getCachedObject("DispositionInfo");
				String dispAction = null;
				if(dispInfoSet != null)
				{
					int actionIndex = -1;
					try
					{
						actionIndex = ResultSetUtils.getIndexMustExist(dispInfoSet, "dDispAction");
					}
					catch(DataException ignore) {}
					if(actionIndex >= 0)
					{
						dispAction = dispInfoSet.getStringValue(actionIndex);
					}
				}

				// && binds tighter than ||, so a completed mark always updates. Otherwise the
				// update needs a known action other than wwRmaDeleteAllRevisions. In this method
				// the check only runs when isMarkCompleted is true.
				if(isMarkCompleted || dispAction != null && !dispAction.equals("wwRmaDeleteAllRevisions"))
				{
					String oldDispLocation = null;
					String oldDispLocation2 = null;

					docProps.put("dID", docID);
					// The query name is prefixed with the row's source, so each external source
					// uses its own location queries.
					String query = source + "QdocMetaLocations";
					ResultSet rset = m_workspace.createResultSet(query, args);
					if(rset.isRowPresent())
					{
						oldDispLocation = ResultSetUtils.getValue(rset, "xExternalLocation");
						oldDispLocation2 = ResultSetUtils.getValue(rset, "xExternalLocation2");
					}
					// recreate dataresultset from querymanager ResultSet
					DataResultSet drsetOldLocation = new DataResultSet();
					// The pre-update row is copied here, before the UPDATE below, so the audit
					// receives the old locations and not the new ones.
					drsetOldLocation.copy(rset);

					String newDispLocation = "";
					String newDispLocation2 = "";

					// A new location is appended to any existing value with a comma; old "A" with
					// new "B" gives "A,B". A null or empty old value is replaced outright.
					if(oldDispLocation != null && oldDispLocation.length() > 0)
					{
						newDispLocation = oldDispLocation + "," + dispLocation;
					}
					else
					{
						newDispLocation = dispLocation;
					}

					if(oldDispLocation2 != null && oldDispLocation2.length() > 0)
					{
						newDispLocation2 = oldDispLocation2 + "," + dispLocation2;
					}
					else
					{
						newDispLocation2 = dispLocation2;
					}

					docProps.put("xExternalLocation", newDispLocation);
					docProps.put("xExternalLocation2", newDispLocation2);
					String updateQuery = source + "UdocMetaLocations";
					m_workspace.execute(updateQuery, args);

					String docName = externalRecordSet.getStringValue(docNameIndex);
					NorraNoAudit.auditDispositionLocationChange("wwRmaRecord", docID, docName, newDispLocation, newDispLocation2, drsetOldLocation, m_service);

					m_binder.putLocal("tempDID", docID);
					m_binder.putLocal("tempdSource", source);
					m_binder.putLocal("tempDispAction", dispAction);
					// A nonzero filter result returns at once. Later rows are not processed, and
					// ExternalRecordList is not cached for notification.
					if(PluginFilters.filter("rmaExportUpdateExternalInfo", m_service.getWorkspace(), m_binder, m_service) != 0)
					{
						return; // a filter asked to stop
					}

				}
			}

			externalRecordSet.next();
		} // while (all external records)

		// The cursor is rewound so a consumer of ExternalRecordList reads from the first row.
		externalRecordSet.first();
		if(m_service.isConditionVarTrue("NotifyAuthor"))
		{
			m_service.setCachedObject("ExternalRecordList", externalRecordSet);
		} // else no reason to notify
	}

	/**
	 * For local records, optionally stamps destroy dates, appends disposition locations and resets
	 * each revision's release and indexer state.
	 */
	public void rmaExportUpdateRecordInfo()
		throws DataException, ServiceException
	{
		String currentDate = LocaleUtils.formatODBC(new Date());
		m_binder.putLocal("currentDate", currentDate);

		boolean isDestroy = StringUtils.convertToBool(m_binder.getLocal("isDestroy"), false);

		if(isDestroy)
		{
			return; // nothing to do
		}

		int numParams = m_currentAction.getNumParams();
		MutableResultSet recordSet = RecordsProcessingUtils.rmaGetResultSetFromParam(m_binder, m_currentAction, 0, numParams);

		if(recordSet == null || recordSet.isEmpty())
		{
			return; // return because there is nothing to do
		}

		boolean isMarkCompleted = StringUtils.convertToBool(m_binder.getLocal("isMarkCompleted"), false);
		boolean isScrub = StringUtils.convertToBool(m_binder.getLocal("isScrub"), false);
		// The numeric dID is appended per row below.
		String sql = "UPDATE Revisions SET dReleaseState = 'U', dIndexerState = '' WHERE dID = ";

		Properties docProps = new Properties();
		PropParameters args = new PropParameters(docProps);

		String dispLocation = null, dispLocation2 = null;
		boolean isUpdateLocations = isMarkCompleted || isScrub;
		if(isUpdateLocations)
		{
			m_rmaHandler.rmaCacheDispositionLocationValues();
			dispLocation = m_binder.getLocal("dDispLocation");
			dispLocation2 = m_binder.getLocal("dDispLocation2");
		}

		int destroyIndex = -1;
		try
		{
			destroyIndex = ResultSetUtils.getIndexMustExist(recordSet, "xRecordDestroyDate");
		}
		catch(DataException ignore) {}
		int	docIDIndex = ResultSetUtils.getIndexMustExist(recordSet, "dID");
		int docNameIndex = ResultSetUtils.getIndexMustExist(recordSet, "dDocName");

		recordSet.first();
		while(recordSet.isRowPresent())
		{
			// when scrubbing, skip records that already have a destroy date
			if(destroyIndex < 0 || !isScrub || recordSet.getStringValue(destroyIndex).equals(""))
			{
				String docID = recordSet.getStringValue(docIDIndex);
				// The destroy date is stamped only when scrubbing and the column exists. Rows that
				// already carry a date are skipped by the check above.
				if(destroyIndex >= 0 && isScrub) {
					docProps.put("dID", docID);
					String dateStr = LocaleResources.m_odbcFormat.format(new Date());
					docProps.put("xRecordDestroyDate", dateStr);
					m_workspace.execute("UrecordsDestroyDate", args);
				}

				// Update the record's disposition location
				if(isUpdateLocations)
				{
					DataResultSet dispInfoSet = (DataResultSet)m_service.getCachedObject("DispositionInfo");
					String dispAction = null;
					if(dispInfoSet != null)
					{
						int actionIndex = -1;
						try
						{
							actionIndex = ResultSetUtils.getIndexMustExist(dispInfoSet, "dDispAction");
						}
						catch(DataException ignore) {}
						if(actionIndex >= 0)
						{
							dispAction = dispInfoSet.getStringValue(actionIndex);
						}
					}

					if(isMarkCompleted || dispAction != null && !dispAction.equals("wwRmaDeleteAllRevisions"))
					{
						String oldDispLocation = null;
						String oldDispLocation2 = null;

						docProps.put("dID", docID);
						// only when DocMeta has the external location column
						if(CUCommonUtils.isColumnExistsInTable(m_workspace,"DOCMETA", "xExternalLocation"))
						{
							ResultSet rset = m_workspace.createResultSet("QdocMetaLocations", args);
							if(rset.isRowPresent())
							{
								oldDispLocation = ResultSetUtils.getValue(rset, "xExternalLocation");
								oldDispLocation2 = ResultSetUtils.getValue(rset, "xExternalLocation2");
							}
							// recreate dataresultset from querymanager ResultSet
							DataResultSet drsetOldLocation = new DataResultSet();
							drsetOldLocation.copy(rset);

							String newDispLocation = "";
							String newDispLocation2 = "";

							if(oldDispLocation != null && oldDispLocation.length() > 0)
							{
								newDispLocation = oldDispLocation + "," + dispLocation;
							}
							else
							{
								newDispLocation = dispLocation;
							}

							if(oldDispLocation2 != null && oldDispLocation2.length() > 0)
							{
								newDispLocation2 = oldDispLocation2 + "," + dispLocation2;
							}
							else
							{
								newDispLocation2 = dispLocation2;
							}

							docProps.put("xExternalLocation", newDispLocation);
							docProps.put("xExternalLocation2", newDispLocation2);
							m_workspace.execute("UdocMetaLocations", args);

							String docName = recordSet.getStringValue(docNameIndex);
							NorraNoAudit.auditDispositionLocationChange("wwRmaRecord", docID, docName, newDispLocation, newDispLocation2, drsetOldLocation, m_service);

						}
					}
				}

				long numericDocID;
				try
				{
					// dID is parsed to a long so only a number is appended to the SQL text. A
					// non-numeric dID throws and stops the loop, and rows already updated stay
					// updated.
					numericDocID = Long.parseLong(docID.trim());
				}
				catch(NumberFormatException e)
				{
					throw new DataException("Invalid dID '" + docID + "'");
				}
				String curSQL = sql + numericDocID;
				m_workspace.executeSQL(curSQL);
			}

			recordSet.next();
		} // while (all records)

		if(m_service.isConditionVarTrue("NotifyAuthor"))
		{
			m_service.setCachedObject("RecordList", recordSet);
		} // else no reason to notify
	}

	/**
	 * Refreshes derived metadata for each listed folder and appends disposition locations when
	 * marking completed or scrubbing. Rows with an empty dFolderID are skipped.
	 */
	public void rmaExportUpdateFolderInfo()
		throws DataException, ServiceException
	{
		int numParams = m_currentAction.getNumParams();
		MutableResultSet folderSet = RecordsProcessingUtils.rmaGetResultSetFromParam(m_binder, m_currentAction, 0, numParams);

		if(folderSet == null || folderSet.isEmpty())
		{
			return; // return because there is nothing to do
		}

		boolean isMarkCompleted = StringUtils.convertToBool(m_binder.getLocal("isMarkCompleted"), false);
		boolean isScrub = StringUtils.convertToBool(m_binder.getLocal("isScrub"), false);

		Properties folderProps = new Properties();
		PropParameters args = new PropParameters(folderProps);

		String dispLocation = null, dispLocation2 = null;
		boolean isUpdateLocations = isMarkCompleted || isScrub;
		if(isUpdateLocations)
		{
			m_rmaHandler.rmaCacheDispositionLocationValues();
			dispLocation = m_binder.getLocal("dDispLocation");
			dispLocation2 = m_binder.getLocal("dDispLocation2");
		}

		StringBuffer folderIdList = new StringBuffer();
		boolean isUpdateFolders = false;

		int folderIDIndex = ResultSetUtils.getIndexMustExist(folderSet, "dFolderID");
		int folderNameIndex = ResultSetUtils.getIndexMustExist(folderSet, "dFolderName");
		folderSet.first();
		while(folderSet.isRowPresent())
		{
			String folderID = folderSet.getStringValue(folderIDIndex);
			if(folderID != null && folderID.length() > 0)
			{
				m_rmaHandler.rmaGetFolderInfoEx(folderID, "FOLDER_INFO_OLD");
				m_rmaHandler.getDerivedFolderMetadata();
				if(folderIdList.length() > 0) folderIdList.append(',');
				folderIdList.append('\'' + folderID + '\'');

				// The binder's dFolderID is overwritten for each row and is left holding the last
				// folder processed.
				m_binder.putLocal("dFolderID", folderID);
				m_rmaHandler.recursiveUpdateFolderDerivedMetadata();

				// Update the folder's disposition location
				if(isUpdateLocations)
				{
					String oldDispLocation = null;
					String oldDispLocation2 = null;

					folderProps.put("dFolderID", folderID);
					ResultSet rset = m_workspace.createResultSet("Qfolder", args);
					if(rset.isRowPresent())
					{
						oldDispLocation = ResultSetUtils.getValue(rset, "dExternalLocation");
						oldDispLocation2 = ResultSetUtils.getValue(rset, "dExternalLocation2");
					}
					// recreate dataresultset from querymanager ResultSet
					DataResultSet drsetOldLocation = new DataResultSet();
					drsetOldLocation.copy(rset);

					String newDispLocation = "";
					String newDispLocation2 = "";

					if(oldDispLocation != null && oldDispLocation.length() > 0)
					{
						newDispLocation = oldDispLocation + "," + dispLocation;
					}
					else
					{
						newDispLocation = dispLocation;
					}

					if(oldDispLocation2 != null && oldDispLocation2.length() > 0)
					{
						newDispLocation2 = oldDispLocation2 + "," + dispLocation2;
					}
					else
					{
						newDispLocation2 = dispLocation2;
					}

					folderProps.put("dExternalLocation", newDispLocation);
					folderProps.put("dExternalLocation2", newDispLocation2);
					m_workspace.execute("UfolderLocations", args);
					isUpdateFolders = true;

					String folderName = folderSet.getStringValue(folderNameIndex);
					NorraNoAudit.auditDispositionLocationChange("wwRmaFolder", folderID, folderName, newDispLocation, newDispLocation2, drsetOldLocation, m_service);

				}
			}
			folderSet.next();
		}

		// The file plan cache is emptied once, after the loop, and only if at least one folder
		// location was written.
		if(isUpdateFolders)
		{
			NorraNoHandler.emptyFilePlanCache();
		}

		if(m_service.isConditionVarTrue("NotifyAuthor"))
		{
			m_service.setCachedObject("FolderList", folderSet);
		} // else no reason to notify
	}

	/**
	 * This method, specified in the config file, will do specified sub-service
	 * on all folders in the category given by dCategoryID
	 *
	 * Consumed params:
	 * 0 - sub-service to execute
	 *
	 * Produced local data:
	 * dFolderID - id of folder being processed
	 */
	public void doSubServiceOnAllFoldersInCategory()
		throws ServiceException, DataException
	{
		int numParams = m_currentAction.getNumParams();
		if(numParams < 1)
		{
			String msg = "doSubServiceOnAllFoldersInCategory() requires name of subservice to execute";
			throw new ServiceException(msg);
		}

		String strSubService = m_currentAction.getParamAt(0);
		String strCategoryID = m_binder.getActiveAllowMissing("dCategoryID");
		if(strSubService == null || strSubService.length() <= 0 || strCategoryID == null || strCategoryID.length() <= 0)
		{
			String msg = "doSubServiceOnAllFoldersInCategory() requires name of subservice to execute and a category ID";
			throw new ServiceException(msg);
		}

		Workspace ws = m_service.getWorkspace();

		// parameter for the category queries
		m_binder.putLocal("categoryIDPattern", "%," + strCategoryID + ",%");

		// Run both the single and the multiple derived category queries
		String[] arrayQueries = {"QfoldersInDerivedCategory", "QfoldersInDerivedCategories"};

		// Execute the queries
		ResultSet temp = null;
		MutableResultSet rset = null;
		String dFolderID = null;
		// Results of the two queries are not merged. A folder returned by both gets the
		// sub-service twice.
		for(int i = 0; i < arrayQueries.length; i++)
		{
			temp = ws.createResultSet(arrayQueries[i], m_binder);
			rset = RecordsProcessingUtils.createMutableResultSet(null);
			rset.copy(temp);
			rset.first();
			while(rset.isRowPresent())
			{
				dFolderID = ResultSetUtils.getValue(rset, "dFolderID");
				if(dFolderID != null && dFolderID.length() > 0)
				{
					// Local data is cloned and restored around each sub-service, so values it sets
					// do not leak into the next folder or back to the caller.
					Properties oldLocalData = (Properties) m_binder.getLocalData().clone();
					m_binder.putLocal("dFolderID", dFolderID);
					m_service.executeService(strSubService);
					m_binder.setLocalData(oldLocalData);
				} // if

				rset.next();
			} // while (record rows)
		} // for (query names)
	}

	/**
	 * This method, specified in the config file, will do specified sub-service
	 * on all records in the category given by dCategoryID.
	 * Optionally specify a second sub-service to be executed on external records.
	 * To specify a second sub-service, a result set must also be specified
	 * containing the list of sources.
	 *
	 * Consumed params:
	 * 0 - sub-service to execute
	 * 1 - name of the external source ResultSet
	 * 2 - sub-service to execute on external records
	 */
	public void doSubServiceOnAllRecordsInCategory()
		throws ServiceException, DataException
	{
		// get parameters
		int numParams = m_currentAction.getNumParams();
		if(numParams < 1)
		{
			String msg = "doSubServiceOnAllRecordsInCategory() requires name of subservice to execute";
			throw new ServiceException(msg);
		}
		String strSubService = m_currentAction.getParamAt(0);
		String strExternalSubService = null;
		ResultSet externalSources = null;
		if(numParams > 1)
		{
			String esResultSetName = m_currentAction.getParamAt(1);
			strExternalSubService = m_currentAction.getParamAt(2);
			externalSources = m_binder.getResultSet(esResultSetName);
		}

		// check parameters
		String strCategoryID = m_binder.getActiveAllowMissing("dCategoryID");
		if(strSubService == null || strSubService.length() <= 0 || strCategoryID == null || strCategoryID.length() <= 0)
		{
			String msg = "doSubServiceOnAllRecordsInCategory() requires name of subservice to execute and a category ID";
			throw new ServiceException(msg);
		}

		// execute service
		boolean checkSource = false;
		// The source is checked only when the external source list has a current row.
		if(externalSources != null && externalSources.isRowPresent())
		{
			checkSource = true;
		}
		String fullQueryName;

		// derived categories
		fullQueryName = "QrecordsInDerivedCategoryLastModified";
		// categoryIDPattern is put only after this first query runs. Moving that line changes what
		// this query sees.
		doSubServiceOnAllRecordsInCategoryEx(fullQueryName, null, strSubService, strExternalSubService, checkSource);
		m_binder.putLocal("categoryIDPattern", "%," + strCategoryID + ",%");
		fullQueryName = "QrecordsInDerivedCategoriesLastModified";
		doSubServiceOnAllRecordsInCategoryEx(fullQueryName, null, strSubService, strExternalSubService, checkSource);

		// primary category
		fullQueryName = "QrecordsInCategoryLastModified";
		// The primary-category query never runs the external sub-service and never checks the
		// source.
		doSubServiceOnAllRecordsInCategoryEx(fullQueryName, null, strSubService, null, false);
		if(externalSources == null || externalSources.isEmpty())
		{
			return;
		}
		// process external sources
		externalSources.first();
		while(externalSources.isRowPresent())
		{
			String source = ResultSetUtils.getValue(externalSources, "sourceName");

			// Each source has its own prefixed derived-category query, run with both sub-services.
			fullQueryName = source + "QrecordsInDerivedCategoryLastModified";
			doSubServiceOnAllRecordsInCategoryEx(fullQueryName, null, strSubService, strExternalSubService, checkSource);

			fullQueryName = source + "QrecordsInCategoryLastModified";
			// For an external source's primary category, only the external sub-service runs, with
			// the source name passed in.
			doSubServiceOnAllRecordsInCategoryEx(fullQueryName, source, null, strExternalSubService, false);

			externalSources.next();
		}
	}

	/**
	 *
	 * @param query
	 * @param source
	 * @param subService
	 * @param extSubService
	 * @param checkSource
	 * @throws ServiceException
	 * @throws DataException
	 */
	protected void doSubServiceOnAllRecordsInCategoryEx(String query, String source, String subService,
			String extSubService, boolean checkSource) throws ServiceException, DataException
	{
		boolean continueSearch = true;
		int maxCopyRows = SharedObjects.getEnvironmentInt("RmaMaxNumRsetCopy", 200);
		int totalCount = 0;
		int count = 0;
		Workspace ws = m_service.getWorkspace();
		// The cutoff time is fixed once before the loop, so every batch query and the count query
		// share it. Without dStartTime it is the current time in ODBC format.
		String lastModifiedDate = m_binder.getAllowMissing("dStartTime");
		if (lastModifiedDate == null || lastModifiedDate.length() == 0)
		{
			lastModifiedDate = LocaleUtils.formatODBC(new Date());
		}
		m_binder.putLocal("lastModifiedDate", lastModifiedDate);
		// The count query is named by adding "Count" to the batch query name and must return a
		// "count" column. A missing or unparsable value gives 0, and then nothing runs.
		ResultSet rset = ws.createResultSet(query + "Count", m_binder);
		String countStr = ResultSetUtils.getValue(rset, "count");
		totalCount = NumberUtils.parseInteger(countStr, 0);
		// The same query runs again each pass with the same binder values, so passes move forward
		// only if the subServices change which rows it returns. The count caps the work at
		// totalCount rows, and an empty batch ends the loop.
		while (continueSearch && count < totalCount)
		{
			rset = ws.createResultSet(query, m_binder);
			if (rset == null || rset.isEmpty())
			{
				return;
			}
			MutableResultSet drset = new DataResultSet();
			// A zero limit is turned into -1 so it stays non-positive on later passes.
			if (maxCopyRows <= 0)
			{
				if (maxCopyRows == 0)
				{
					maxCopyRows = -1;
				}
				drset = RecordsProcessingUtils.createMutableResultSet(null);
			}
			else if (maxCopyRows > 0)
			{
				// Copying one row past the limit shows whether more rows exist. When the copy
				// stops there, the extra row is dropped so a batch holds at most maxCopyRows rows.
				// For example, with a limit of 200, up to 201 rows are copied and the 201st is
				// removed.
				drset.copy(rset, maxCopyRows + 1);
				if (drset.isCopyAborted())
				{
					drset.last();
					drset.deleteCurrentRow();
				}
			}
			else
			{
				drset.copy(rset);
			}
			Set<String> doIDs = new HashSet<>();
			drset.first();
			while (drset.isRowPresent())
			{
				String dID = ResultSetUtils.getValue(drset, "dID");
				if (checkSource)
				{
					// With checkSource, each row's own dSource replaces the source argument, so a
					// row with no dSource runs the internal subService.
					source = ResultSetUtils.getValue(drset, "dSource");
				}
				if (dID != null && dID.length() > 0)
				{
					/* Save original localData */
					Properties oldLocalData = (Properties) m_binder.getLocalData().clone();
					m_binder.putLocal("dID", dID);
					if (source != null && source.length() > 0)
					{
						m_binder.putLocal("dSource", source);
					}
					// An empty source runs the internal subService. A non-empty source runs
					// extSubService, and the row is skipped when that is null.
					if (source == null || source.length() == 0)
					{
						m_service.executeService(subService);
					}
					else
					{
						/* Execute external subService if one is given */
						if (extSubService != null)
						{
							m_service.executeService(extSubService);
						}
					}
					/* Reset localData */
					m_binder.setLocalData(oldLocalData);
				}
				drset.next();
			}
			if (drset == null || drset.isEmpty())
			{
				continueSearch = false;
			}
			else
			{
				continueSearch = true;
				count += drset.getNumRows();
			}
			ws.releaseConnection();
		}
	}

	/**
	 *
	 * @throws ServiceException
	 * @throws DataException
	 */
	public void doSubServiceOnAllRecordsAndFoldersInFolder() throws ServiceException, DataException
	{
		int numParams = m_currentAction.getNumParams();
		if (numParams < 2)
		{
			String msg = "doSubServiceOnAllRecordsAndFoldersInFolderEx() requires name of subservice to execute on records"
					+ "and the name of another subservice to execute on folders";
			throw new ServiceException(msg);
		}
		String strRecordsSubService = m_currentAction.getParamAt(0);
		String strFoldersSubService = m_currentAction.getParamAt(1);
		String strFolderID = m_binder.getActiveAllowMissing("dFolderID");
		String strExternalSubService = null;
		ResultSet externalSources = null;
		// More than two parameters means both a result set name of external sources and an
		// external subService name are expected.
		if (numParams > 2)
		{
			String esResultSetName = m_currentAction.getParamAt(2);
			strExternalSubService = m_currentAction.getParamAt(3);
			externalSources = m_binder.getResultSet(esResultSetName);
		}
		if (strRecordsSubService == null || strRecordsSubService.length() <= 0
				|| strFoldersSubService == null || strFoldersSubService.length() <= 0
				|| strFolderID == null || strFolderID.length() <= 0)
		{
			String msg = "doSubServiceOnAllRecordsAndFoldersInFolderEx() requires names of two subservices to execute (parameters)"
					+ " and a folder ID (in binder)";
			throw new ServiceException(msg);
		}
		boolean checkSource = false;
		// External routing by dSource is enabled only when the external sources result set has a
		// current row.
		if (externalSources != null && externalSources.isRowPresent())
		{
			checkSource = true;
		}
		// true, so the starting folder's own records are processed last. The folders subService
		// never runs on the starting folder itself.
		doSubServiceOnAllRecordsAndFoldersInFolderEx(strRecordsSubService, strFoldersSubService, strFolderID, checkSource,
				strExternalSubService, true);
	}

	/**
	 * Folder IDs already visited by this handler, keyed and valued by ID. This method only adds to
	 * it, so a folder reached again, through a cycle or a second call, is skipped.
	 */
	Properties m_tblForDoSubServiceOnAllRecordsAndFoldersInFolderEx = null;

	/**
	 * Recursively walks the child folders of the given folder. For each child folder the records subService is executed on
	 * its records and the folders subService on the folder itself. Each folder is visited only once.
	 *
	 * @param strRecordsSubService
	 * @param strFoldersSubService
	 * @param dFolderID
	 * @param checkSource
	 * @param strExternalSubService
	 * @param isUpdateRecordsInParent
	 * @throws ServiceException
	 * @throws DataException
	 */
	public void doSubServiceOnAllRecordsAndFoldersInFolderEx(String strRecordsSubService,
			String strFoldersSubService, String dFolderID,
			boolean checkSource, String strExternalSubService, boolean isUpdateRecordsInParent)
			throws ServiceException, DataException
	{
		if (m_tblForDoSubServiceOnAllRecordsAndFoldersInFolderEx == null)
		{
			m_tblForDoSubServiceOnAllRecordsAndFoldersInFolderEx = new Properties();
		}
		if (m_tblForDoSubServiceOnAllRecordsAndFoldersInFolderEx.containsKey(dFolderID))
		{
			return;
		}
		m_tblForDoSubServiceOnAllRecordsAndFoldersInFolderEx.put(dFolderID, dFolderID);
		String[] arrayQueries
				= {
						"QchildFolders"
				};
		MutableResultSet folderRset = null;
		String parentFolderID = dFolderID;
		Properties originalLocalData = (Properties) m_binder.getLocalData().clone();
		// the child folders query reads dFolderID from the binder
		m_binder.putLocal("dFolderID", dFolderID);
		for (int i = 0; i < arrayQueries.length; ++i)
		{
			ResultSet temp = m_workspace.createResultSet(arrayQueries[i], m_binder);
			// The whole child list is copied before any recursion, because the nested calls run
			// more queries on the same workspace.
			folderRset = RecordsProcessingUtils.createMutableResultSet(null);
			folderRset.copy(temp);
			folderRset.first();
			while (folderRset.isRowPresent())
			{
				// The dFolderID argument is reused for each child, and parentFolderID keeps the
				// starting folder.
				dFolderID = ResultSetUtils.getValue(folderRset, "dFolderID");
				if (dFolderID != null && dFolderID.length() > 0)
				{
					// recurse into the child folder
					doSubServiceOnAllRecordsAndFoldersInFolderEx(strRecordsSubService, strFoldersSubService, dFolderID,
							checkSource, strExternalSubService, false);

					// execute subService on records in the current folder
					updateRecordsInFolder(dFolderID, strRecordsSubService, strExternalSubService, checkSource);

					// execute subService on folder
					Properties oldLocalData = (Properties) m_binder.getLocalData().clone();
					// The binder still holds dFolderID for this child, left there by
					// updateRecordsInFolder, so the folders subService acts on the child folder;
					// keep the records call before this one.
					m_service.executeService(strFoldersSubService);
					m_binder.setLocalData(oldLocalData);
				}
				folderRset.next();
			}
		}
		if (isUpdateRecordsInParent)
		{
			// apply subService on records in parent folder
			updateRecordsInFolder(parentFolderID, strRecordsSubService, strExternalSubService, checkSource);
		}
		// Reset binder data
		m_binder.setLocalData(originalLocalData);
	}

	/**
	 *
	 * @param folderID
	 * @param strRecordsSubService
	 * @param strExternalSubService
	 * @param checkSource
	 * @throws ServiceException
	 * @throws DataException
	 */
	protected void updateRecordsInFolder(String folderID, String strRecordsSubService,
			String strExternalSubService, boolean checkSource) throws ServiceException, DataException
	{
		// Set before localData is cloned, so dFolderID stays in the binder after this method
		// returns; the folders subService in the caller relies on that.
		m_binder.putLocal("dFolderID", folderID);
		ResultSet temp = m_workspace.createResultSet("QrecordsInFolder", m_binder);
		MutableResultSet rset = RecordsProcessingUtils.createMutableResultSet(null);
		rset.copy(temp);
		Properties oldLocalData = (Properties) m_binder.getLocalData().clone();
		String tempRecordSubService = null;
		rset.first();
		while (rset.isRowPresent())
		{
			tempRecordSubService = strRecordsSubService;
			String dID = ResultSetUtils.getValue(rset, "dID");
			String dSource = ResultSetUtils.getValue(rset, "dSource");
			// Only with checkSource does a row with a dSource go to the external subService; every
			// other row gets the records subService.
			if (dSource != null && dSource.length() > 0 && checkSource)
			{
				m_binder.putLocal("dSource", dSource);
				tempRecordSubService = strExternalSubService;
			}
			m_binder.putLocal("dID", dID);
			m_service.executeService(tempRecordSubService);
			// Restored per row, so one row's dSource cannot send the next row to the external
			// subService.
			m_binder.setLocalData(oldLocalData);
			rset.next();
		}
	}

	/**
	 *
	 * @throws ServiceException
	 * @throws DataException
	 */
	public void doSubServiceOnAllResultSetEntries() throws ServiceException, DataException
	{
		int numParams = m_currentAction.getNumParams();
		if (numParams < 3)
		{
			String msg = "doSubServiceOnAllResultSetEntries() requires name of subservice to executealong"
					+ " with the name of the result set to excecute it on";
			throw new ServiceException(msg);
		}
		String strSubService = m_currentAction.getParamAt(0);
		String strResultSet = m_currentAction.getParamAt(1);
		String strIdName = m_currentAction.getParamAt(2);
		if (strResultSet == null || strResultSet.length() <= 0 || strSubService == null
				|| strSubService.length() <= 0 || strIdName == null || strIdName.length() <= 0)
		{
			String msg = "doSubServiceOnAllResultSetEntries() requires name of subservice to executealong"
					+ " with the name of the result set to excecute it onand the name of an ID to copy"
					+ " from the resultset before executing the service";
			throw new ServiceException(msg);
		}
		// Parameters after the third are more ID column names, and all of them are copied into the
		// binder for each row.
		if (numParams > 3)
		{
			Vector idVector = new Vector();
			idVector.add(strIdName);
			for (int index = 3; index < numParams; index++)
			{
				String idName = m_currentAction.getParamAt(index);
				idVector.add(idName);
			}
			doSubServiceOnAllResultSetEntriesEx(strSubService, strResultSet, idVector);
		}
		else
		{
			doSubServiceOnAllResultSetEntriesEx(strSubService, strResultSet, strIdName);
		}
	}

	/**
	 * Executes the subService once per row of the result set, with the row's ID value in the binder. The number of
	 * processed items is added to the performance monitor, if one is cached.
	 *
	 * @param strSubService
	 * @param strResultSet
	 * @param strIdName
	 * @throws ServiceException
	 * @throws DataException
	 */
	public void doSubServiceOnAllResultSetEntriesEx(String strSubService, String strResultSet, String strIdName)
			throws ServiceException, DataException
	{
		if (strResultSet == null || strResultSet.length() <= 0 || strSubService == null
				|| strSubService.length() <= 0 || strIdName == null || strIdName.length() <= 0)
		{
			String msg = "doSubServiceOnAllResultSetEntries() requires name of subservice to executealong"
					+ " with the name of the result set to excecute it onand the name of an ID to copy"
					+ " from the resultset before executing the service";
			throw new ServiceException(msg);
		}
		int numItemsProcessed = 0;
		ResultSet rset = m_binder.getResultSet(strResultSet);
		if (rset != null)
		{
			rset.first();
			while (rset.isRowPresent())
			{
				String strIdValue = "";
				// A failing row is logged and the loop goes on, and it still counts toward
				// numItemsProcessed.
				try
				{
					/* Save original localData */
					Properties oldLocalData = (Properties) m_binder.getLocalData().clone();
					strIdValue = ResultSetUtils.getValue(rset, strIdName);
					m_binder.putLocal(strIdName, strIdValue);
					m_service.executeService(strSubService);
					/* Reset localData */
					m_binder.setLocalData(oldLocalData);
				}
				catch (Exception e)
				{
					SystemUtils.error(e, "Id= " + strIdName + " ,Value=" + strIdValue + ",SubService:" + strSubService);
				}
				numItemsProcessed++;
				Workspace ws = m_service.getWorkspace();
				ws.releaseConnection();
				rset.next();
			}
		}
		// The count is added to any total already cached, which must be a Long. For example, 10
		// stored plus 5 rows gives 15.
		HashMap timerHash = (HashMap) m_service.getCachedObject("rmaPerformanceMonitor");
		if (timerHash != null)
		{
			Object objNumOfItems = timerHash.get("numItemsProcessed");
			if (objNumOfItems == null)
			{
				objNumOfItems = 0L;
			}
			numItemsProcessed += (Long) objNumOfItems;
			timerHash.put("numItemsProcessed", new Long(numItemsProcessed));
		}
	}

	/**
	 *
	 * @param strSubService
	 * @param strResultSet
	 * @param idVector
	 * @throws ServiceException
	 * @throws DataException
	 */
	public void doSubServiceOnAllResultSetEntriesEx(String strSubService, String strResultSet, Vector idVector)
			throws ServiceException, DataException
	{
		if (strResultSet == null || strResultSet.length() <= 0 || strSubService == null
				|| strSubService.length() <= 0 || idVector == null || idVector.size() <= 0)
		{
			String msg = "doSubServiceOnAllResultSetEntries() requires name of subservice to executealong"
					+ " with the name of the result set to excecute it onand the name of an ID to copy"
					+ " from the resultset before executing the service";
			throw new ServiceException(msg);
		}
		ResultSet rset = m_binder.getResultSet(strResultSet);
		if (rset != null)
		{
			rset.first();
			while (rset.isRowPresent())
			{
				String strIdName = "";
				String strIdValue = "";
				try
				{
					/* Save original localData */
					Properties oldLocalData = (Properties) m_binder.getLocalData().clone();
					Iterator iter = idVector.iterator();
					while (iter.hasNext())
					{
						strIdName = (String) iter.next();
						strIdValue = ResultSetUtils.getValue(rset, strIdName);
						m_binder.putLocal(strIdName, strIdValue);
					}
					m_service.executeService(strSubService);
					/* Reset localData */
					m_binder.setLocalData(oldLocalData);
				}
				catch (Exception e)
				{
					// Logs the last ID name and value that was set, not necessarily the one that
					// failed.
					SystemUtils.error(e, "Id= " + strIdName + " ,Value=" + strIdValue + ",SubService:" + strSubService);
				}
				Workspace ws = m_service.getWorkspace();
				ws.releaseConnection();
				rset.next();
			}
		}
	}

	/**
	 *
	 * @throws ServiceException
	 * @throws DataException
	 */
	public void doSubServiceUnFreezeAllFoldersRecords() throws ServiceException, DataException
	{
		int numParams = m_currentAction.getNumParams();
		if (numParams < 3)
		{
			String msg = "doSubServiceOnAllResultSetEntries() requires name of subservice to executealong"
					+ " with the name of the result set to excecute it on";
			throw new ServiceException(msg);
		}
		String strSubService = m_currentAction.getParamAt(0);
		String strResultSet = m_currentAction.getParamAt(1);
		String strIdName = m_currentAction.getParamAt(2);
		if (strResultSet == null || strResultSet.length() <= 0 || strSubService == null
				|| strSubService.length() <= 0 || strIdName == null || strIdName.length() <= 0)
		{
			String msg = "doSubServiceOnAllResultSetEntries() requires name of subservice to executealong"
					+ " with the name of the result set to excecute it onand the name of an ID to copy"
					+ " from the resultset before executing the service";
			throw new ServiceException(msg);
		}
		// Parameters after the third are ignored here, so only one ID column is copied.
		doSubServiceOnAllResultSetEntriesEx(strSubService, strResultSet, strIdName);
	}

	/**
	 *
	 * @throws ServiceException
	 * @throws DataException
	 */
	public void insertRecordDispositionsSteps() throws ServiceException, DataException
	{
		insertRecordDispositionsStepsEx(false);
	}

	/**
	 *
	 * @throws ServiceException
	 * @throws DataException
	 */
	public void insertExternalRecordDispositionsSteps() throws ServiceException, DataException
	{
		insertRecordDispositionsStepsEx(true);
	}

	/**
	 *
	 * @param isExternal
	 * @throws ServiceException
	 * @throws DataException
	 */
	public void insertRecordDispositionsStepsEx(boolean isExternal) throws ServiceException, DataException
	{
		int numParams = m_currentAction.getNumParams();
		if (numParams < 1)
		{
			String msg = "insertRecordDispositionsSteps() requires name of a resultSet containing the dipsosition steps";
			throw new ServiceException(msg);
		}
		// if external then ignore disposition components that does not apply to
		// external records

		String type = "internal";
		if (isExternal)
		{
			type = "external";
		}
		boolean isExternalSource = false;
		String dSource = null;
		// Type becomes "physical" only when parameter 1 is "external" and the binder value named
		// by parameter 2 equals "physical", ignoring case. This overrides the internal or external
		// choice.
		if (numParams > 2)
		{
			isExternalSource = m_currentAction.getParamAt(1).equals("external");
			String dSourceName = m_currentAction.getParamAt(2);
			if (isExternalSource)
			{
				dSource = m_binder.getLocal(dSourceName);
				if (dSource == null)
				{
					dSource = "";
				}
				if (dSource.equalsIgnoreCase("physical"))
				{
					type = "physical";
				}
			}
		}
		String strResultSetName = m_currentAction.getParamAt(0);
		if (strResultSetName == null || strResultSetName.length() <= 0)
		{
			String msg = "insertRecordDispositionsSteps() requires name of a resultSet containing the dipsosition steps";
			throw new ServiceException(msg);
		}
		ResultSet temp = m_binder.getResultSet(strResultSetName);
		DataResultSet rset;
		// A DataResultSet is used as is, so the sort below reorders the binder's own result set.
		if (temp instanceof DataResultSet)
		{
			rset = (DataResultSet) temp;
		}
		else
		{
			rset = new DataResultSet();
			rset.copy(temp);
		}
		String categoryID = "";
		DataResultSet catRset = null;
		boolean isNew = true;
		String isExtApproval = null;
		String catAuthor = "";
		// Category data comes from the current row only.
		if (rset.isRowPresent())
		{
			categoryID = ResultSetUtils.getValue(rset, "dCategoryID");
			isExtApproval = ResultSetUtils.getValue(rset, "dIsExtApprovalProcess");
			if (categoryID != null && categoryID.length() > 0)
			{
				catRset
						= CacheHandler.getCachedQuery(categoryID, NorraNoHandler.m_catMetaQuery,
								m_workspace, m_binder);
				if (catRset != null && catRset.isRowPresent())
				{
					catAuthor = ResultSetUtils.getValue(catRset, "dDocAuthor");
				}
				m_binder.addResultSet("CAT_INFO", catRset);
			}
		}
		if (isExtApproval != null && isExtApproval.length() > 0)
		{
			m_binder.putLocal("dIsExtApproval", isExtApproval);
		}
		String insertQuery = "IcontentRetentionStep";
		String deleteQuery = "DcontentRetentionStep";
		Workspace ws = m_service.getWorkspace();
		// With no steps, only the "frozenitem" step is kept in line with xIsFrozen. It is inserted
		// when the item is frozen and has no such step, and deleted when it is not frozen and one
		// exists.
		if (rset.isEmpty())
		{
			Properties oldLocalData = (Properties) m_binder.getLocalData().clone();
			boolean isFrozen = StringUtils.convertToBool(m_binder.getAllowMissing("xIsFrozen"), false);
			m_binder.putLocal("dDispositionID", "frozenitem");
			temp = m_workspace.createResultSet("QcontentRetentionStep", m_binder);
			if (temp != null && temp.isRowPresent())
			{
				isNew = false;
			}
			if (isFrozen && isNew)
			{
				m_binder.putLocal("dDispAction", "frozenitem");
				m_binder.putLocal("dActionState", "N");
				m_binder.putLocal("dIsFrozen", "1");
				// computing dNumFolders
				String xFolderID = m_binder.getActiveAllowMissing("xFolderID");
				int numFolders = rmaGetNumberOfFolders(xFolderID);
				m_binder.putLocal("dNumFolders", numFolders + "");
				ws.execute(insertQuery, m_binder);
			}
			else if (!isFrozen && !isNew)
			{
				ws.execute(deleteQuery, m_binder);
			}
			// Reset binder data
			m_binder.setLocalData(oldLocalData);
		}
		else
		{
			String[] sortKeys
					= {
							"dDispOrder"
					};
			// Sorted by dDispOrder so the skipped-step and pending-step tracking below follows
			// disposition order.
			ResultSetUtils.sortResultSet(rset, sortKeys);
			String prevDisp = "";
			boolean isPreviousSkipped = false;
			boolean isPrevStepPending = false;
			rset.first();
			while (rset.isRowPresent())
			{
				isNew = true;
				/* Save original localData */
				Properties oldLocalData = (Properties) m_binder.getLocalData().clone();
				Properties rsetProperties = rset.getCurrentRowProps();
				String applyOnlyTo = rsetProperties.getProperty("dApplyOnlyTo");
				boolean containsPrevious = (rsetProperties.getProperty("dPreviousID", "")).length() > 0;
				if (applyOnlyTo == null || applyOnlyTo.length() == 0 || applyOnlyTo.indexOf(type) >= 0)
				{
					temp = m_workspace.createResultSet("QcontentRetentionStep", m_binder);
					if (temp != null && temp.isRowPresent())
					{
						isNew = false;
						// an existing step takes the item's frozen state as a new one would
						if (!m_binder.getLocal("dIsFrozen").equals(temp.getStringValueByName("dIsFrozen")))
						{
							ws.execute("UcontentRetentionStepFrozen", m_binder);
						}
						String state = temp.getStringValueByName("dActionState");
						// the previous step counts as pending when its
						// state is A or E
						if (state.equals("A") || state.equals("E"))
						{
							// This flag carries over to later rows and changes only when an
							// existing step is found.
							isPrevStepPending = true;
						}
						else
						{
							isPrevStepPending = false;
						}
					}
					if (isNew)
					{
						// Row values override the binder's locals; dCatAuthor, dPreviousID and
						// dIsPrevStepPending then override the row.
						m_binder.m_localData.putAll(rsetProperties);
						if (catAuthor != null)
						{
							m_binder.putLocal("dCatAuthor", catAuthor);
						}
						// A skipped step's link is handed on. With steps 1, 2 and 3 where step 2
						// does not apply, step 2's dPreviousID, which points at step 1, is given
						// to step 3.
						if (isPreviousSkipped && containsPrevious)
						{
							// adding dPreviousID manually if the previous one
							// was skipped (dApplyOnlyTo)
							m_binder.putLocal("dPreviousID", prevDisp);
						}
						// computing dNumFolders
						String xFolderID = m_binder.getActiveAllowMissing("xFolderID");
						if (isPrevStepPending && containsPrevious)
						{
							// mark current step as having a pending
							// previous step
							m_binder.putLocal("dIsPrevStepPending", "1");
						}
						int numFolders = rmaGetNumberOfFolders(xFolderID);
						m_binder.putLocal("dNumFolders", numFolders + "");
						ws.execute(insertQuery, m_binder);
					}
					// this step applies, so clear the skip marker
					isPreviousSkipped = false;
				}
				else
				{
					// Only the first step in a run of skipped steps is recorded, so the next
					// applicable step links to the step before the run.
					if (!isPreviousSkipped)
					{
						prevDisp = rsetProperties.getProperty("dPreviousID");
						isPreviousSkipped = true;
					}
				}
				m_binder.setLocalData(oldLocalData);
				rset.next();
			}
		}
	}

	/**
	 * Counts the non-blank folder entries in the comma-separated folder list.
	 *
	 * @param xFolderID
	 * @return number of folders
	 */
	public static int rmaGetNumberOfFolders(String xFolderID)
	{
		int numFolders = 0;
		if (xFolderID != null && xFolderID.length() > 0)
		{
			// Entries are separated by commas. Blank entries are not counted, so "a,,b" gives 2,
			// and a null or empty list gives 0.
			Vector folderArray = StringUtils.parseArrayEx(xFolderID, ',', '^', true);
			for (int i = 0; i < folderArray.size(); i++)
			{
				String folderName = (String) folderArray.get(i);
				if (folderName != null && folderName.trim().length() > 0)
				{
					numFolders += 1;
				}
			}
		}
		return numFolders;
	}

	public void insertFolderDispositionsSteps() throws ServiceException, DataException
	{
		int numParams = m_currentAction.getNumParams();
		if(numParams < 1)
		{
			String msg = "insertFolderDispositionsSteps() requires name of a resultSet containing the dipsosition steps";
			throw new ServiceException(msg);
		}
		String strResultSetName = m_currentAction.getParamAt(0);
		if(strResultSetName == null || strResultSetName.length() <= 0)
		{
			String msg = "insertFolderDispositionsSteps() requires name of a resultSet containing the dipsosition steps";
			throw new ServiceException(msg);
		}

		ResultSet temp = m_binder.getResultSet(strResultSetName);
		// Sorting below needs a DataResultSet; other result set types are copied into a new one
		// first.
		DataResultSet rset = (temp instanceof DataResultSet) ?
		( (DataResultSet) temp ) : new DataResultSet(); //copy result set
		if(!(temp instanceof DataResultSet))
		{
			rset.copy(temp);
		}

		//query name to insert steps
		String strQuery = "IfolderRetentionStep";

		Workspace ws = m_service.getWorkspace();

		// The derived category ID takes precedence over dCategoryID.
		String categoryID = m_binder.get("dDerivedCategoryID");
		if (null == categoryID || 0 == categoryID.length())
			categoryID = m_binder.getLocal("dCategoryID");

		//external approval process flag
		String isExtApproval = null;

		//see if we have disposition information
		if(rset.isRowPresent())
		{
			isExtApproval = ResultSetUtils.getValue(rset,"dIsExtApprovalProcess");
		}

		if(isExtApproval != null && isExtApproval.length()>0)
		{
			m_binder.putLocal("dIsExtApproval",isExtApproval);
		}

		//cat info resultset
		DataResultSet catRset = null;

		String catAuthor = "";

		if(categoryID != null && categoryID.length() > 0)
		{
	  	// The category metadata is kept as CAT_INFO, even when the lookup returns nothing.
	  	catRset = CacheHandler.getCachedQuery(categoryID, NorraNoHandler.m_catMetaQuery, m_workspace, m_binder);

	  	if(catRset != null && catRset.isRowPresent())
	  	{
		  	catAuthor = ResultSetUtils.getValue(catRset,"dDocAuthor");
			}
			//add result set to binder
			m_binder.addResultSet("CAT_INFO", catRset);
		}

		//folder has no disposition steps: only the frozen state is handled
		if(rset.isEmpty())
		{
			//save binder state
			Properties oldLocalData = (Properties)m_binder.getLocalData().clone();
			// A missing dIsFrozen counts as not frozen.
			boolean isFrozen = StringUtils.convertToBool(m_binder.getAllowMissing("dIsFrozen"), false);
			// The frozen state is stored as a step with this disposition ID, so the lookup below
			// finds only the frozen step.
			m_binder.putLocal("dDispositionID", "frozenitem");
			boolean isNew = true;
			ResultSet temp2 = m_workspace.createResultSet("QfolderRetentionStep",m_binder);
			if(temp2 != null && temp2.isRowPresent())
			{
				isNew = false;
			}
			// There are four cases. If the folder is frozen and has no frozen step, one is
			// inserted. If it is not frozen but has one, the steps are deleted. In the other two
			// cases nothing is written.
			if (isFrozen && isNew)
			{
				//insert step with action frozenitem
				m_binder.putLocal("dDispAction", "frozenitem"); 
				m_binder.putLocal("dActionState", "N"); 
				m_binder.putLocal("dIsFrozen", "1"); 
				
				m_binder.putLocal("dCatAuthor",catAuthor);

				ws.execute( strQuery,m_binder ); 
			}
			else if (!isFrozen && !isNew)
			{
				//folder is no longer frozen, remove the existing steps
				ws.execute( "DfolderRetentionSteps",m_binder ); 
			}
			
			// Restores local data so the temporary step values do not leak to later actions.
			m_binder.setLocalData(oldLocalData);
		}
		else
		{
			boolean isNew;
			boolean isPrevStepPending;
			String[] sortKeys = { "dDispOrder" };
			// Steps are handled in dDispOrder order because the skipped-step and pending-step
			// flags carry from one row to the next. When the binder already held a DataResultSet,
			// this sorts that same object in place.
			ResultSetUtils.sortResultSet(rset, sortKeys);
			
			//boolean to determine if we will need to update the previous disp id
			String prevDisp = "";
			boolean isPreviousSkipped =  false;
			
			//boolean to determine if we will need to set dIsPrevStepPending
			isPrevStepPending = false;

			for(rset.first(); rset.isRowPresent(); rset.next())
			{
				//save binder state
				Properties oldLocalData =(Properties)m_binder.getLocalData().clone();

				Properties rsetProperties = rset.getCurrentRowProps();

				//Check which items this disp rule applies to
				String applyOnlyTo = rsetProperties.getProperty("dApplyOnlyTo");

				//check if this disposition step contains a dpreviousid
				boolean containsPrevious = (rsetProperties.getProperty("dPreviousID", "").length() > 0);

				// A step applies when dApplyOnlyTo is missing or empty, or contains "folder"
				// anywhere as a substring.
				if( (applyOnlyTo == null) || (applyOnlyTo.length() == 0) || (applyOnlyTo.indexOf("folder") >= 0) )
				{

					//see if this step already exists for the folder
					isNew = true;

					ResultSet temp2 = m_workspace.createResultSet("QfolderRetentionStep",m_binder);

					if(temp2 != null && temp2.isRowPresent())
					{
						isNew = false;
						//check if state of current step is A or E then set IsPrevStepPending to true
						String state = temp2.getStringValueByName("dActionState");
						// An existing step in state A or E marks the steps after it as pending. A
						// later existing step in another state clears the mark. New steps leave it
						// unchanged.
						if (state.equals("A") || state.equals("E") )
						{
							isPrevStepPending = true;
						}
						else
						{
							isPrevStepPending = false;
						}
					}

					// Read before the row's columns are merged in and written back after. A
					// dFolderID column in the row cannot replace the folder being processed.
					String folderID = m_binder.get("dFolderID");

					if (isNew)
					{
			 			// Every column of the step row goes into local data for the insert query.
			 			// The snapshot taken at the top of the iteration undoes this.
			 			m_binder.m_localData.putAll(rsetProperties);

						String dispAction = m_binder.get("dDispAction");
						m_binder.putLocal("dFolderID", folderID);

						Date currentDate = new Date();
						Date dueDate = ResultSetUtils.getDateValue( rset, "dActionDate" );

						// Close the folder if the folder is past the folder action date and if the config param says so
						if (dispAction.equals("wwRmaCutoff") && SharedObjects.getEnvValueAsBoolean("RmaCloseFolderOnCutoffTrigger", true) &&
							(dueDate != null) && (dueDate.before(currentDate)))
						{
							// close the folder
							m_service.executeService("CLOSE_FOLDER_SUB_SERVICE");
						}

						if(catAuthor != null)
						{
							m_binder.putLocal("dCatAuthor",catAuthor);
						}

						//copy in prev disp id if this step contains one and a previous step was skipped
						if (isPreviousSkipped && containsPrevious)
						{
							m_binder.putLocal("dPreviousID", prevDisp);
						}

						//set dIsPrevStepPending if this step contains a prev and prev step state was A or E
						if (isPrevStepPending && containsPrevious)
						{
							m_binder.putLocal("dIsPrevStepPending", "1");
						}

						ws.execute(strQuery, m_binder);
					}
				}
				else if(!isPreviousSkipped)
				{
				  //rule not applied so we need to add a dpreviousid to the next rule if needed
					prevDisp = rsetProperties.getProperty("dPreviousID");
					isPreviousSkipped =  true;
				}
				//restore binder to original state
				m_binder.setLocalData(oldLocalData);
			}
		}
	}

	/**
	 * Parameter 0 is the update query and optional parameter 1 is a segment query run before it.
	 * Steps are marked dirty only if the update changed at least one row.
	 */
	public void updateAndsetUpdateProcessingStatus() throws DataException
	{
	  String updateQuery = m_currentAction.getParamAt(0);
	  String segmentQuery = m_currentAction.getParamAt(1);
	  if(segmentQuery != null)
	  {
		  m_workspace.execute(segmentQuery,m_binder);
		}
		long numRows = m_workspace.execute(updateQuery,m_binder);
		if( numRows > 0 )
		{
			setUpdateProcessingStatusDirect(false);
		}
	}

	public void setUpdateProcessingStepsAndVitalState()
	{
		Report.trace("rma.disposition", "Marking processing steps and vital statuses dirty", null);
		setUpdateProcessingStatus(false);
		setUpdateProcessingStatus(true);
	}

	public void setUpdateProcessingSteps()
	{
		setUpdateProcessingStatus(false);
	}

	public void setRmaSegmentID()
	{
	  m_binder.putLocal("dRmaSegmentID", RecordsProcessingUtils.getRandomRmaSegmentID());
	}

	public void setUpdateProcessingVital()
	{
		setUpdateProcessingStatus(true);
	}

	/**
	 * With no parameter the flag is always raised. Parameter 0 names a local binder value that
	 * must be true.
	 */
	protected void setUpdateProcessingStatus(boolean isVital)
	{
		int numParams = m_currentAction.getNumParams();
		boolean condition = true;
		try{
		if (numParams > 0)
		{	
			String conditionStr = m_currentAction.getParamAt(0);
			// A named flag is converted with a default of false. If reading the parameter throws,
			// the condition stays true.
			condition = StringUtils.convertToBool(m_binder.getLocal(conditionStr), false);
		}
		}catch(Exception ignore)
		{
			
		}
		
		if(condition)
		{
			setUpdateProcessingStatusDirect(isVital);
		}
	}

	/**
	 * Sets a process-wide environment flag to "1" and records the time in a static field that all
	 * instances share.
	 */
	public static void setUpdateProcessingStatusDirect(boolean isVital)
	{
		if(isVital)
		{
			SharedObjects.putEnvironmentValue( "UpdateProcessingVital", "1" );
			m_lastUpdateProcessingVitalTime = (new Date()).getTime();
		}
		else
		{
			SharedObjects.putEnvironmentValue( "UpdateProcessingSteps", "1" );
			m_lastUpdateProcessingStepsTime = (new Date()).getTime();
		}
	}

	/**
	 * Parameters are the input set, the output set and an isRecord flag. An empty input yields an
	 * empty output set.
	 */
	public void rmaGetAllVitalSettings() throws ServiceException, DataException
	{
		int numParams = m_currentAction.getNumParams();
		if(numParams < 3)
		{
			String msg = "rmaGetAllVitalSettings() requires both an input and an output resultset and a flag indicating whether or not we are looking at a record";
			throw new ServiceException(msg);
		}
		String strResultSetName = m_currentAction.getParamAt(0);
		String strOutResultSetName = m_currentAction.getParamAt(1);
		boolean isRecord = StringUtils.convertToBool(m_currentAction.getParamAt(2), false);

		ResultSet inputRset = m_binder.getResultSet(strResultSetName);
		if(inputRset == null)
		{
			String msg = "Result set not found";
			throw new ServiceException(msg);
		}
		if(!inputRset.isRowPresent())
		{
			m_binder.addResultSet(strOutResultSetName, new DataResultSet());
			return;
		}

		DataResultSet outputRset = rmaGetAllVitalSettingsEx(isRecord, inputRset);

		m_binder.addResultSet(strOutResultSetName, outputRset);
	}

	/**
	 * The first row is the record's own vital setting, if it has one. Then there is one row per
	 * distinct folder or category on the paths whose dIsVital is true.
	 */
	public DataResultSet rmaGetAllVitalSettingsEx(boolean isRecord, ResultSet inputRset) throws ServiceException, DataException
	{
		Date currentDate = new Date();

		Vector pathResultSets = new Vector();

		String xCategoryID;
		String xFolderID;
		String dVitalReviewID;
		String isVitalKey;
		String vitalPeriodKey;
		String vitalUnitsKey;
		String vitalReviewerKey;
		String dType;
		//which ID do we look up
		String dVitalID;
		// Copied into every output row, or empty when missing.
		String dReviewedAs = m_binder.getAllowMissing("dReviewedAs");
		if(dReviewedAs == null)
			dReviewedAs = "";

		Date xRecordReviewDate;
		Date xRecordFilingDate;

		if(isRecord)
		{
			xCategoryID = ResultSetUtils.getValue( inputRset, "xCategoryID" );
			xFolderID = ResultSetUtils.getValue( inputRset, "xFolderID" );
			dVitalReviewID = ResultSetUtils.getValue( inputRset, "dID" );
			isVitalKey = "xIsVital";
			vitalPeriodKey = "xVitalPeriod";
			vitalUnitsKey = "xVitalPeriodUnits";
			vitalReviewerKey = "xVitalReviewer";
			dType = "record";
			dVitalID = "R";

			boolean	noReview = false;

			xRecordReviewDate = ResultSetUtils.getDateValue( inputRset, "xRecordReviewDate" );

			// If dSource is set, the filing date comes from dCreateDate and the revision-rank
			// check is skipped. Otherwise the filing date is dInDate, and any rank other than "0"
			// suppresses review.
			String dSource = m_binder.getAllowMissing("dSource");
			if(dSource != null && dSource.length() > 0)
			{
				xRecordFilingDate = ResultSetUtils.getDateValue( inputRset, "dCreateDate" );
			}
			else
			{
			  xRecordFilingDate = ResultSetUtils.getDateValue( inputRset, "dInDate" );
			  //  if rev rank not 0, then skip the review
				String revRank = ResultSetUtils.getValue( inputRset, "dRevRank" );
				if (revRank != null && !revRank.equals("0")) {
					noReview = true;
				}
			}

	    //check date fields that suppress the review once they have passed
			if (!noReview)
			{
				// This is a comma list of date fields. Any listed date already before now
				// suppresses review.
				String noReviewDateFields = SharedObjects.getEnvironmentValue( "RmaNoReviewDateFields");
				if (noReviewDateFields == null)
				{
					noReviewDateFields = "xRecordObsoleteDate,xRecordSupersededDate";
				}
				Vector v = StringUtils.parseArray(noReviewDateFields, ',', '^');
				for (int i = 0; i < v.size(); i++)
				{
					String dateStr = (String) v.elementAt(i);
					if (null != dateStr && 0 < dateStr.length())
					{
						Date date = ResultSetUtils.getDateValue(inputRset, dateStr);
						if (null != date && date.before(currentDate))
						{
							noReview = true;
							break;
						}
					}
				}
			}

			// Suppressed items get an empty result set with no columns.
			if (noReview)
			{
				return new DataResultSet();
			}

			// With no review date, the next review is counted from the filing date.
			if(xRecordReviewDate == null)
			{
				xRecordReviewDate = xRecordFilingDate;
			}
		}
		else
		{
			// The configurable field supplies the folder's filing date and defaults to
			// dRecordFilingDate.
			String reviewDateFieldName = SharedObjects.getEnvironmentValue( "RmaFoldersInitialReviewDateFieldName");
			if (reviewDateFieldName == null || reviewDateFieldName.length() == 0)
			{
				reviewDateFieldName = "dRecordFilingDate";
			}

			xCategoryID = ResultSetUtils.getValue( inputRset, "dCategoryID" );
			xFolderID = ResultSetUtils.getValue( inputRset, "dFolderID" );
			dVitalReviewID = xFolderID;
			isVitalKey = "dIsVital";
			vitalPeriodKey = "dVitalPeriod";
			vitalUnitsKey = "dVitalPeriodUnits";
			vitalReviewerKey = "dVitalReviewer";
			dType = "folder";
			dVitalID = dVitalReviewID;

			xRecordReviewDate = ResultSetUtils.getDateValue( inputRset, "dRecordReviewDate" );
			xRecordFilingDate = ResultSetUtils.getDateValue( inputRset, reviewDateFieldName );

			Date xRecordObsoleteDate = ResultSetUtils.getDateValue( inputRset, "dRecordObsoleteDate" );
			// A folder whose obsolete date has passed gets no vital settings.
			if(xRecordObsoleteDate != null && xRecordObsoleteDate.before(currentDate))
			{
			 	return new DataResultSet();
			}
			if(xRecordReviewDate == null)
			{
				xRecordReviewDate = xRecordFilingDate;
			}

		}

		DataResultSet outputRset = new DataResultSet( new String[] {
					"dVitalPeriod",
					"dVitalPeriodUnits",
					"dType", //"category|folder|record"
					"dVitalID", //category or folder id or "R" for record
					"dVitalReviewID", //id of item that specified the vital information if it is a record it is dID
					"dVitalReviewer",
					"dReviewDate",
					"dReviewedAs"
			} );

		Date theReviewDate = null;
		if( isRecord && (StringUtils.convertToBool( ResultSetUtils.getValue( inputRset, isVitalKey ), false)))
		{
			Vector newRow = new Vector();
			String dVitalPeriod = ResultSetUtils.getValue( inputRset, vitalPeriodKey );
			String dVitalPeriodUnits = ResultSetUtils.getValue( inputRset, vitalUnitsKey );
			String dVitalReviewer = ResultSetUtils.getValue( inputRset, vitalReviewerKey );
			theReviewDate = xRecordReviewDate;
			if (SharedObjects.getEnvValueAsBoolean("IsNorraNoUseDifferentReviewDateForEachUser", true))
			{
				theReviewDate = getRecordReviewersLastReviewDate(dVitalReviewer, xRecordFilingDate);
			}

			newRow.addElement( dVitalPeriod );
			newRow.addElement( dVitalPeriodUnits );
			newRow.addElement( dType );
			newRow.addElement( dVitalID );
			newRow.addElement( dVitalReviewID );
			newRow.addElement( dVitalReviewer );
			Date nextReviewDate = getNextReviewDate(theReviewDate, dVitalPeriodUnits, dVitalPeriod);

			newRow.addElement( LocaleUtils.formatODBC(nextReviewDate));
			newRow.addElement( dReviewedAs );

			outputRset.addRow( newRow );
		}

		// length() >= 0 is always true, so any non-null ID is looked up, even an empty one.
		if( xCategoryID != null && xCategoryID.length() >= 0 )
		{
			pathResultSets.addElement( NorraNoHandler.rmaGetPathEx( xCategoryID, "category", m_workspace, m_binder ));
		}

		if( xFolderID != null && xFolderID.length() >= 0 )
		{
			//Multiple IDs can be selected for a record so we need to find the parents
			//of all of these IDs
			Vector folderIDs = StringUtils.parseArrayEx(xFolderID,',',',',true);
			int size = folderIDs.size();

			for(int i = 0; i < size; i++)
			{
				String tempID = (String)folderIDs.elementAt(i);
				pathResultSets.addElement( NorraNoHandler.rmaGetPathEx( tempID, "folder", m_workspace, m_binder ));
			}

		}

		//There may be duplicate object IDs in the pathResultSets
		//tracking the done IDs ensures that we do not duplicate the vital settings

		Properties doneFolders = new Properties();
		Properties doneCategories = new Properties();

		//field names for folder and category info
		isVitalKey = "dIsVital";
		vitalPeriodKey = "dVitalPeriod";
		vitalUnitsKey = "dVitalPeriodUnits";
		vitalReviewerKey = "dVitalReviewer";

		int size = pathResultSets.size();
		DataResultSet vitalRset = null;
		for(int i = 0; i < size; i++)
		{
			DataResultSet pathRset = (DataResultSet) pathResultSets.elementAt(i);

			if(pathRset != null)
			{
				for( pathRset.first(); pathRset.isRowPresent(); pathRset.next() )
				{
					dType = ResultSetUtils.getValue( pathRset, "pathtype" );
					dVitalID = ResultSetUtils.getValue( pathRset, "pathid" );
					boolean isValid = false;
					// Any other path type leaves isValid false, so no row is added even though
					// vitalRset may still hold an earlier item.
					if(dType.equals("folder"))
					{
						vitalRset = (DataResultSet) m_rmaHandler.getFolderInfo( dVitalID );
						if(!doneFolders.containsKey(dVitalID))
						{
							isValid = true;
							doneFolders.setProperty(dVitalID,dVitalID);
						}
					}
					else if(dType.equals("category"))
				  {
				    vitalRset = CacheHandler.getCachedQuery( dVitalID, NorraNoHandler.m_catMetaQuery,m_workspace,m_binder  );
				    if(!doneCategories.containsKey(dVitalID))
						{
							isValid = true;
							doneCategories.setProperty(dVitalID,dVitalID);
						}
				  }

					// if isVital is false, a row will not be added to the result set
					if(isValid && vitalRset != null && vitalRset.isRowPresent() 
							&& StringUtils.convertToBool( ResultSetUtils.getValue( vitalRset, isVitalKey ), false))
					{
						String dVitalPeriod = ResultSetUtils.getValue( vitalRset, vitalPeriodKey );
						String dVitalPeriodUnits = ResultSetUtils.getValue( vitalRset, vitalUnitsKey );
						String dVitalReviewer = ResultSetUtils.getValue( vitalRset, vitalReviewerKey );

						theReviewDate = xRecordReviewDate;
						// Here the per-reviewer setting defaults to false, while the record's own
						// row above defaults it to true.
						if (SharedObjects.getEnvValueAsBoolean("IsNorraNoUseDifferentReviewDateForEachUser", false))
						{
							if (isRecord)
							{
								theReviewDate = getRecordReviewersLastReviewDate(dVitalReviewer, xRecordFilingDate);
							}
							else
							{
								theReviewDate = getFolderReviewersLastReviewDate(dVitalReviewer, xRecordFilingDate);
							}
						}

						Vector newRow = new Vector();
						newRow.addElement( dVitalPeriod );
						newRow.addElement( dVitalPeriodUnits );
						newRow.addElement( dType );
						newRow.addElement( dVitalID );
						// dVitalReviewID is always the item being reviewed, not the path item that
						// supplied the setting.
						newRow.addElement( dVitalReviewID );
						newRow.addElement( dVitalReviewer );

						Date nextReviewDate = getNextReviewDate(theReviewDate, dVitalPeriodUnits, dVitalPeriod);

						// An empty string keeps the row the same width as the column list.
						if(nextReviewDate != null)
						{
						  newRow.addElement( LocaleUtils.formatODBC(nextReviewDate));
						}
						else
						{
							newRow.addElement( "");
						}
						
						newRow.addElement( dReviewedAs );

						outputRset.addRow( newRow );

				  }
				}
			}
		}

		// Rewinds so callers start at the first row.
		outputRset.first();
		return outputRset;
	}

	/**
	 * dTempReviewer is left in local data. No row, no date or any exception returns defaultDate.
	 */
	public Date getRecordReviewersLastReviewDate(String dVitalReviewer, Date defaultDate)
	{
		String queryName = "QrecordLastReviewByUser";

		m_binder.putLocal("dTempReviewer",dVitalReviewer);

		Workspace ws = m_service.getWorkspace();

		try
		{
			ResultSet tempRset = ws.createResultSet(queryName,m_binder);
			DataResultSet rset = new DataResultSet();
			rset.copy(tempRset);
			rset.first();
			if(rset == null || !rset.isRowPresent())
			{
				return defaultDate;
			}
			Date reviewDate = ResultSetUtils.getDateValue( rset, "dReviewDate" );
			if(reviewDate == null)
			{
				return defaultDate;
			}
			return reviewDate;
		}
		catch (Exception e)
		{
			//return default date
			return defaultDate;
		}
	}

	/**
	 * Same contract as the record version, but it uses the folder query.
	 */
	public Date getFolderReviewersLastReviewDate(String dVitalReviewer, Date defaultDate)
	{
		String queryName = "QfolderLastReviewByUser";

		m_binder.putLocal("dTempReviewer",dVitalReviewer);

		Workspace ws = m_service.getWorkspace();

		try
		{
			ResultSet tempRset = ws.createResultSet(queryName,m_binder);
			DataResultSet rset = new DataResultSet();
			rset.copy(tempRset);
			rset.first();
			if(rset == null || !rset.isRowPresent())
			{
				return defaultDate;
			}
			Date reviewDate = ResultSetUtils.getDateValue( rset, "dReviewDate" );
			if(reviewDate == null)
			{
				return defaultDate;
			}
			return reviewDate;
		}
		catch (Exception e)
		{
			//return default date
			return defaultDate;
		}
	}

	/**
	 * The period count is scaled by the unit's primitive count. For example, 2 periods of a unit
	 * defined as 3 months gives 6 months, while a day-based unit adds days. Non-numeric counts
	 * throw NumberFormatException.
	 */
	public Date getNextReviewDate(Date lastReviewDate, String dPeriodUnits, String strDPeriodCount)
		throws ServiceException, DataException
	{
		int derivedDayDelay = 0;
	  int derivedMonthDelay = 0;

	  //need days from period
	  ResultSet periods = m_rmaHandler.rmaGetPeriodInfo(dPeriodUnits);
		if (periods != null && !periods.isEmpty())
	  {
			String dPrimitiveUnits = ResultSetUtils.getValue(periods, "dPrimitiveUnits");
			String strDPrimitiveCount = ResultSetUtils.getValue(periods, "dPrimitiveCount");
			int dPeriodCount = Integer.parseInt(strDPeriodCount);
			int dPrimitiveCount = Integer.parseInt(strDPrimitiveCount);
			if(dPrimitiveUnits.equals("months"))
			{
			  derivedMonthDelay = dPeriodCount * dPrimitiveCount;
			}
			else
			{
			  derivedDayDelay = dPeriodCount * dPrimitiveCount;
			}


			Date dueDate = RecordsProcessingUtils.addDaysAndMonthsToDate(lastReviewDate, derivedDayDelay, derivedMonthDelay);

			return dueDate;
		}
	  else
		{
			// An unknown unit stops the whole calculation instead of skipping the row.
			String msg = "Period '" + dPeriodUnits + "' is undefined but is referred to by a vital record";
			throw new ServiceException(msg);
		}
	}

    public void insertFolderVitalInformation() throws ServiceException, DataException {
        int numParams = m_currentAction.getNumParams();
        if (numParams < 1) {
            String msg = "insertFolderVitalInformation() requires name of a resultSet containing the dipsosition steps";
            throw new ServiceException(msg);
        }

        String strResultSetName = m_currentAction.getParamAt(0);
        if (strResultSetName == null || strResultSetName.length() <= 0) {
            String msg = "insertFolderVitalInformation() requires name of a resultSet containing the dipsosition steps";
            throw new ServiceException(msg);
        }
        ResultSet temp = m_binder.getResultSet(strResultSetName);
        DataResultSet rset = null;
        // Any result set that is not a DataResultSet is copied into one so it can be walked with
        // first and next. An absent set is caught below.
        if (temp instanceof DataResultSet) {
            rset = (DataResultSet)temp;
        } else if (temp != null) {
            rset = new DataResultSet();
            rset.copy(temp);
        }

        if (rset == null) {
            String msg = "insertFolderVitalInformation(): resultset " +
                strResultSetName + " not found";
            throw new ServiceException(msg);
        }

        String strQuery = "IfolderVitalStep";
        Workspace ws = m_service.getWorkspace();
        rset.first();
        while (rset.isRowPresent()) {
            // The local data is copied before this row's values are laid over it and put back
            // after the insert. This keeps one row's columns from carrying into the next row's
            // insert or into later actions.
            Properties oldLocalData = m_binder.getLocalData();
            oldLocalData = (Properties)oldLocalData.clone();
            Properties rsetProperties = rset.getCurrentRowProps();
            Enumeration e = rsetProperties.keys();
            while (e.hasMoreElements()) {
                String key = (String)e.nextElement();
                // The row's own dFolderID is never copied, so every insert uses the dFolderID
                // already in the binder and all steps land on that folder.
                if (!key.equals("dFolderID")) {
                    String value = rsetProperties.getProperty(key);
                    m_binder.putLocal(key, value);
                }
            }

            ws.execute(strQuery, m_binder);
            m_binder.setLocalData(oldLocalData);
            rset.next();
        }
    }

    public void insertRecordVitalInformation() throws ServiceException, DataException {
        int numParams = m_currentAction.getNumParams();
        if (numParams < 1) {
            String msg = "insertRecordVitalInformation() requires name of a resultSet containing the dipsosition steps";
            throw new ServiceException(msg);
        }

        String strResultSetName = m_currentAction.getParamAt(0);
        if (strResultSetName == null || strResultSetName.length() <= 0) {
            String msg = "insertRecordVitalInformation() requires name of a resultSet containing the dipsosition steps";
            throw new ServiceException(msg);
        }
        ResultSet temp = m_binder.getResultSet(strResultSetName);
        DataResultSet rset = null;
        if (temp instanceof DataResultSet) {
            rset = (DataResultSet)temp;
        } else if (temp != null) {
            rset = new DataResultSet();
            rset.copy(temp);
        }

        if (rset == null) {
            String msg = "insertRecordVitalInformation(): resultset " +
                strResultSetName + " not found";
            throw new ServiceException(msg);
        }

        boolean isExternalSource = false;
        String dSource = null;
        // Only a second parameter of exactly "external" switches to the source-prefixed query. If
        // dSource is missing it becomes "", which leaves the plain "IrecordVitalStep".
        if (numParams == 2) {
            isExternalSource = (m_currentAction.getParamAt(1)).equals("external");
            if (isExternalSource) {
                dSource = m_binder.getLocal("dSource");
                if (dSource == null) {
                    dSource = "";
                }
            }
        }

        String strQuery = "IrecordVitalStep";
        if (isExternalSource) {
            // For example, dSource "Src1" runs "Src1IrecordVitalStep".
            strQuery = dSource + "IrecordVitalStep";
        }
        Workspace ws = m_service.getWorkspace();
        rset.first();
        while (rset.isRowPresent()) {
            Properties oldLocalData = m_binder.getLocalData();
            oldLocalData = (Properties)oldLocalData.clone();
            Properties rsetProperties = rset.getCurrentRowProps();
            Enumeration e = rsetProperties.keys();
            // Unlike the folder variant, every column is copied, including any ID column, so the
            // row's values override the binder's for this insert.
            while (e.hasMoreElements()) {
                String key = (String)e.nextElement();
                String value = rsetProperties.getProperty(key);
                m_binder.putLocal(key, value);
            }

            ws.execute(strQuery, m_binder);
            m_binder.setLocalData(oldLocalData);
            rset.next();
        }
    }

    public void rmaUpdateFolderReviewHistoryTable() throws ServiceException, DataException {
        String insertQuery = "IfolderReviewHistory";
        String updateQuery = "UfolderReviewHistory";
        updateReviewHistoryEx(insertQuery, updateQuery);
    }

    public void rmaUpdateRecordReviewHistoryTable() throws ServiceException, DataException {
        String insertQuery = "IrecordReviewHistory";
        String updateQuery = "UrecordReviewHistory";
        updateReviewHistoryEx(insertQuery, updateQuery);
    }

    public void ermUpdateRecordReviewHistoryTable() throws ServiceException, DataException {
        int size = m_currentAction.getNumParams();
        String source = "";
        // The parameter is the name of a binder key, and that key's value is the prefix. With no
        // parameter the prefix is "" and the plain queries run.
        if (size > 0) {
            String sourceName = m_currentAction.getParamAt(0);
            source = m_binder.getLocal(sourceName);
        }

        String insertQuery = source + "IrecordReviewHistory";
        String updateQuery = source + "UrecordReviewHistory";
        updateReviewHistoryEx(insertQuery, updateQuery);
    }

    /**
     * Runs the insert first. Any failure of the insert falls back to the update, and a failure of
     * the update is swallowed, so this method never reports a failed write.
     */
    public void updateReviewHistoryEx(String insertQuery, String updateQuery) throws DataException {
        String dVitalReviewer = m_service.getUserData().m_name;
        m_binder.putLocal("dVitalReviewer", dVitalReviewer);

        String reviewedAs = m_binder.getActiveAllowMissing("dReviewedAs");
        // An empty or missing dReviewedAs is filled from dUser, so the history row always names
        // whom the review was made as.
        if (reviewedAs == null || reviewedAs.length() == 0) {
            String user = m_binder.get("dUser");
            m_binder.putLocal("dReviewedAs", user);
        }

        Workspace ws = m_service.getWorkspace();
        try {
            ws.execute(insertQuery, m_binder);
        } catch (Exception e) {
            try {
                ws.execute(updateQuery, m_binder);
            } catch (Exception e2) {
                // ignored
            }
        }
    }

    public void rmaUpdateRecordsProcessingVitalTable() throws ServiceException, DataException {
        String strResultSetName = m_currentAction.getParamAt(0);
        ResultSet inputRset = m_binder.getResultSet(strResultSetName);
        if (inputRset == null) {
            String msg = "Result set not found";
            throw new ServiceException(msg);
        }
        // An empty input set returns before anything is written, including the last-modified
        // stamp.
        if (!inputRset.isRowPresent()) {
            return;
        }

        rmaUpdateProcessingVitalTableEx(true, inputRset, "UrecordsProcessingVitalDates", null);
    }

    public void rmaUpdateFoldersProcessingVitalTable() throws ServiceException, DataException {
        String strResultSetName = m_currentAction.getParamAt(0);
        ResultSet inputRset = m_binder.getResultSet(strResultSetName);
        if (inputRset == null) {
            String msg = "Result set not found";
            throw new ServiceException(msg);
        }
        if (!inputRset.isRowPresent()) {
            return;
        }

        rmaUpdateProcessingVitalTableEx(false, inputRset, "UfoldersProcessingVitalDates", null);
    }

    /**
     * Updates the processing vital dates of external records, using the
     * dSource + UrecordsProcessingVitalDates query.
     */
    public void rmaUpdateExternalRecordsProcessingVitalTable() throws ServiceException, DataException {
        String strResultSetName = m_currentAction.getParamAt(0);
        String dSource = m_binder.getLocal("dSource");

        if (dSource == null || dSource.length() <= 0) {
            String msg = "No Source Name Found";
            throw new ServiceException(msg);
        }

        ResultSet inputRset = m_binder.getResultSet(strResultSetName);
        if (inputRset == null) {
            String msg = "Result set not found";
            throw new ServiceException(msg);
        }
        if (!inputRset.isRowPresent()) {
            return;
        }

        rmaUpdateProcessingVitalTableEx(true, inputRset, dSource + "UrecordsProcessingVitalDates", dSource);
    }

    /**
     * Runs the vital-date update only for settings rows whose dVitalReviewer matches the binder's
     * dReviewedAs, ignoring case. It then always stamps the last-modified date for the item, keyed
     * by dID for records or dFolderID for folders.
     */
    public void rmaUpdateProcessingVitalTableEx(boolean isRecord, ResultSet inputRset, String query, String source) throws ServiceException, DataException {
        String currentDate = m_binder.getLocal("currentDate");
        String dVitalReviewer = "";
        DataResultSet vitalSettingsRS = new DataResultSet();

        // Without a currentDate from the request, the current time in ODBC format is used, so the
        // per-row updates and the final stamp share one value.
        if (currentDate == null || currentDate.length() <= 0) {
            currentDate = LocaleUtils.formatODBC(new Date());
        }

        dVitalReviewer = m_binder.get("dReviewedAs");
        vitalSettingsRS = rmaGetAllVitalSettingsEx(isRecord, inputRset);
        vitalSettingsRS.first();
        while (vitalSettingsRS.isRowPresent()) {
            Properties rowProps = vitalSettingsRS.getCurrentRowProps();
            PropParameters args = new PropParameters(rowProps);
            String vitalReviewer = ResultSetUtils.getValue(vitalSettingsRS, "dVitalReviewer");
            // currentDate is added to each settings row so the update query can bind it from the
            // row.
            rowProps.put("currentDate", currentDate);
            if (vitalReviewer.equalsIgnoreCase(dVitalReviewer)) {
                m_workspace.execute(query, args);
            }

            vitalSettingsRS.next();
        }

        Properties rowProps = new Properties();
        PropParameters args = new PropParameters(rowProps);
        String vitalReviewID = "";
        String updateQuery = "";
        if (isRecord) {
            vitalReviewID = m_binder.getAllowMissing("dID");
            updateQuery = "UrecordsProcessingVitalLastModifiedDateByID";
            // Only records take the source prefix here; folders always use the plain query.
            if (source != null && source.length() > 0) {
                updateQuery = source + "UrecordsProcessingVitalLastModifiedDateByID";
            }
        } else {
            vitalReviewID = m_binder.getAllowMissing("dFolderID");
            updateQuery = "UfoldersProcessingVitalLastModifiedDateByID";
        }

        rowProps.put("currentDate", currentDate);
        rowProps.put("dVitalReviewID", vitalReviewID);
        m_workspace.execute(updateQuery, args);
    }

    /**
     * Decides whether the item may be marked reviewed. When it may not, its processing-vital and
     * pending-vital rows are deleted. The action then either fails or only logs, depending on
     * isRecordReview.
     */
    public void checkCanMarkRecordReview() throws ServiceException, DataException {
        int nParams = m_currentAction.getNumParams();
        boolean canMarkReview = true;
        boolean isRecordReview = StringUtils.convertToBool(m_binder.getAllowMissing("isRecordReview"), false);

        if (nParams < 1) {
            String msg = "checkCanMarkRecordReview(): requires one parameter";
            throw new ServiceException(msg);
        }

        String str = m_currentAction.getParamAt(0);
        String errorStr = null;
        String deleteProcessingVital = "DrecordVitalSteps";
        String deletePendingVital = "DrecordPendingVitalBydID";
        String dID = m_binder.get("dID");
        // For "internal", an item whose dRevRank is not "0" may be marked only if it is the latest
        // released revision with its name.
        if (str.equalsIgnoreCase("internal")) {
            String dRevRank = m_binder.getAllowMissing("dRevRank");
            if (!dRevRank.equals("0")) {
                String strQuery = "QlatestReleasedIDByName";
                ResultSet tempRset = m_workspace.createResultSet(strQuery, m_binder);
                String latestdID = null;
                if (tempRset != null && tempRset.first()) {
                    latestdID = ResultSetUtils.getValue(tempRset, "dID");
                    if (!latestdID.equals(dID)) {
                        canMarkReview = false;
                        errorStr = "!csRevIsNotLatest";
                    }
                }
            }
        } else if (str.equalsIgnoreCase("external")) {
            String source = m_binder.getAllowMissing("dSource");
            // An external item with no dSource returns at once, skipping the obsolete and
            // superseded checks and the deletes.
            if (source == null || source.length() <= 0) {
                return;
            } else {
                // For example, source "Src1" deletes with "Src1DrecordVitalSteps" and
                // "Src1DrecordPendingVitalBydID".
                deleteProcessingVital = source + deleteProcessingVital;
                deletePendingVital = source + deletePendingVital;
            }
        }

        // These checks run in order, and the last one that matches sets errorStr. A superseded
        // date therefore hides an obsolete date, which hides a not-latest revision.
        String obsoleteDateStr = m_binder.getAllowMissing("xRecordObsoleteDate");
        if (obsoleteDateStr != null && obsoleteDateStr.length() > 0) {
            canMarkReview = false;
            errorStr = "!csUnableToMarkReviewObsoleteRecord";
        }

        String supersededDateStr = m_binder.getAllowMissing("xRecordSupersededDate");
        if (supersededDateStr != null && supersededDateStr.length() > 0) {
            canMarkReview = false;
            errorStr = "!csUnableToMarkReviewSupersededContent";
        }

        String superSupersededDateStr = m_binder.getAllowMissing("xSuperSupersededDate");
        if (superSupersededDateStr != null && superSupersededDateStr.length() > 0) {
            canMarkReview = false;
            errorStr = "!csUnableToMarkReviewSupersededContent";
        }

        if (!canMarkReview) {
            Workspace ws = m_service.getWorkspace();
            ws.execute(deleteProcessingVital, m_binder);
            ws.execute(deletePendingVital, m_binder);
            if (isRecordReview) {
                // The keys are chained, for example "!csUnableToMarkReview!csRevIsNotLatest".
                errorStr = "!csUnableToMarkReview" + errorStr;
                throw new ServiceException(errorStr);
            } else {
                // Outside a record review the refusal is only logged, and the action continues
                // after the deletes.
                errorStr = LocaleUtils.encodeMessage("csUnableToMarkReview2", null, dID) + errorStr;
                SystemUtils.info(errorStr);
            }
        }
    }

    /**
     * Rewrites dOldValue and dNewValue in the user's locale on rows whose dIsDate is true. If any
     * of the three columns is missing, the set is left as is.
     */
    public void formatDateValuesInMetadataHistoryResultSet() throws ServiceException, DataException {
        int nParams = m_currentAction.getNumParams();

        if (nParams < 1) {
            String msg = "formatDateValuesInMetadataHistoryResultSet(): requires one parameter, the output resultset";
            throw new ServiceException(msg);
        }

        String strHistoryRset = m_currentAction.getParamAt(0);
        if (strHistoryRset == null) {
            return;
        }

        ResultSet tempHistoryRset = m_binder.getResultSet(strHistoryRset);
        if (tempHistoryRset == null || tempHistoryRset.isEmpty()) {
            return;
        }

        DataResultSet historyRset;
        if (tempHistoryRset instanceof DataResultSet) {
            historyRset = (DataResultSet)tempHistoryRset;
        } else {
            historyRset = new DataResultSet();
            historyRset.copy(tempHistoryRset);
        }

        int isDateIndex = -1;
        int oldValueIndex = -1;
        int newValueIndex = -1;
        FieldInfo fieldInfo = new FieldInfo();
        if (!historyRset.getFieldInfo("dIsDate", fieldInfo)) {
            return;
        }
        isDateIndex = fieldInfo.m_index;

        if (!historyRset.getFieldInfo("dOldValue", fieldInfo)) {
            return;
        }
        oldValueIndex = fieldInfo.m_index;

        if (!historyRset.getFieldInfo("dNewValue", fieldInfo)) {
            return;
        }
        newValueIndex = fieldInfo.m_index;

        Date tempDate = null;
        historyRset.first();
        while (historyRset.isRowPresent()) {
            String dIsDate = historyRset.getStringValue(isDateIndex);
            String dOldValue = historyRset.getStringValue(oldValueIndex);
            String dNewValue = historyRset.getStringValue(newValueIndex);
            if (StringUtils.convertToBool(dIsDate, false)) {
                if (dOldValue != null && dOldValue.length() > 0) {
                    try {
                        // A value that does not parse is traced and left unchanged. Resetting
                        // tempDate keeps an earlier value's date from being written here.
                        tempDate = LocaleResources.parseDate(dOldValue, m_service);
                    } catch (Exception e) {
                        Report.trace("rma", "", e);
                        tempDate = null;
                    }

                    if (tempDate != null) {
                        try {
                            // If localizing fails, the stored string is written back unchanged.
                            dOldValue = LocaleResources.localizeDate(tempDate, m_service);
                        } catch (Exception e) {
                            Report.trace("rma", "", e);
                        }

                        historyRset.setCurrentValue(oldValueIndex, dOldValue);
                    }
                }

                if (dNewValue != null && dNewValue.length() > 0) {
                    try {
                        tempDate = LocaleResources.parseDate(dNewValue, m_service);
                    } catch (Exception e) {
                        Report.trace("rma", "", e);
                        tempDate = null;
                    }

                    if (tempDate != null) {
                        dNewValue = LocaleResources.localizeDate(tempDate, m_service);
                        historyRset.setCurrentValue(newValueIndex, dNewValue);
                    }
                }
            }

            historyRset.next();
        }
    }

    /**
     * This function add a new field called dMetaDataCaption to a resultset that
     * contains metadata field names in the dMetaDataField column.
     *
     * Input parameters:
     *    resultsetName
     */
    public void addMetadataHistoryCaptionField() throws DataException, ServiceException {
        int nParams = m_currentAction.getNumParams();
        if (nParams < 1) {
            String msg = "addMetadataHistoryCaptionField(): requires one parameter, the output resultset";
            throw new ServiceException(msg);
        }
        String rsetName = m_currentAction.getParamAt(0);

        // The set must be a DataResultSet; a missing set is skipped without error.
        DataResultSet drset = (DataResultSet)m_binder.getResultSet(rsetName);
        if (drset == null) {
            return;
        }

        // create a metadata caption column
        FieldInfo fi = new FieldInfo();
        fi.m_name = "dMetaDataCaption";
        fi.m_type = 6;
        Vector<FieldInfo> fieldList = new Vector<FieldInfo>();
        fieldList.add(fi);
        // The caption column is merged in before its index is looked up, so getIndexMustExist
        // below finds it. dMetaDataField must already exist.
        drset.mergeFieldsWithFlags(fieldList, 0);

        int captionIndex = ResultSetUtils.getIndexMustExist(drset, "dMetaDataCaption");
        int fieldIndex = ResultSetUtils.getIndexMustExist(drset, "dMetaDataField");
        String[] metadataSets = {"DocMetaDefinition",
                                 "RecordsMetaDefinition",
                                 "ExtItemsMetaDefinition",
                                 "ExtItemsRMMetaDefinition"};
        int numMetaSets = metadataSets.length;

        // populate metadataCaption using field captions defined in the wwResources file or
        // defined by the DocMetaDefinition, RecordsMetaDefinition, ExtItemsMetaDefinition,
        // ExtItemsRMMetaDefinition tables.
        String fieldName;
        String fieldCaption;
        String wwRmaString;
        drset.first();
        while (drset.isRowPresent()) {
            fieldName = drset.getStringValue(fieldIndex);

            // a wwRma[MetadataField] key defined in the wwResources file takes precedence
            wwRmaString = "wwRma" + fieldName;
            fieldCaption = LocaleResources.getString(wwRmaString, m_service);
            // A lookup that returns the key itself means no wwRma string is defined, and only then
            // are the metadata tables searched.
            if (fieldCaption.equals(wwRmaString)) {
                fieldCaption = null;
                // The first table in this order that has a row for the field supplies the caption.
                // If no table has one, the caption cell is not set.
                for (int i = 0; i < numMetaSets; ++i) {
                    String metaSetName = metadataSets[i];
                    DataResultSet metaSet = SharedObjects.getTable(metaSetName);
                    if (metaSet != null) {
                        int nameIndex = ResultSetUtils.getIndexMustExist(metaSet, "dName");
                        int curCaptionIndex = ResultSetUtils.getIndexMustExist(metaSet, "dCaption");
                        if (metaSet.findRow(nameIndex, fieldName) != null) {
                            fieldCaption = metaSet.getStringValue(curCaptionIndex);
                            break;
                        }
                    }
                }

                if (fieldCaption != null) {
                    drset.setCurrentValue(captionIndex, fieldCaption);
                }
            }

            drset.next();
        }
    }

    /**
     * This function adds a row to the review history resultset. When the
     * IsNorraNoShowFilingDateInReviewHistory option is enabled, the row
     * holds the item ID, the filer and the filing date.
     *
     * Input parameters:
     *      infoResultSet, historyResultSet
     */
    public void addFilingDateToReviewHistoryResultSet() throws ServiceException, DataException {
        int nParams = m_currentAction.getNumParams();
        // The reviewer shown is the author followed by this notation.
        String filerNotation = LocaleResources.getString("wwRmaFilerNotation", m_service);

        if (nParams < 2) {
            String msg = "addFilingDateToReviewHistoryResultSet(): requires two parameters, an info result set and the output resultset";
            throw new ServiceException(msg);
        }

        String strInfoRset = m_currentAction.getParamAt(0);
        String strHistoryRset = m_currentAction.getParamAt(1);
        if (strInfoRset == null || strInfoRset.length() <= 0
                || strHistoryRset == null || strHistoryRset.length() <= 0) {
            String msg = "addFilingDateToReviewHistoryResultSet(): requires two parameters, an info result set and the output resultset";
            throw new ServiceException(msg);
        }

        DataResultSet infoRset = (DataResultSet)m_binder.getResultSet(strInfoRset);
        DataResultSet historyRset = (DataResultSet)m_binder.getResultSet(strHistoryRset);
        // A row is added only when both sets exist and the info set is on a row. When the option
        // is off, the added row is the empty one from createEmptyRow.
        if (infoRset != null && historyRset != null && infoRset.isRowPresent()) {
            Vector newRow = historyRset.createEmptyRow();
            String dID = ResultSetUtils.getValue(infoRset, "dID");
            String dVitalReviewer = ResultSetUtils.getValue(infoRset, "dDocAuthor") + " " + filerNotation;
            String dReviewDate = "";

            boolean showFilingDate = SharedObjects.getEnvValueAsBoolean("IsNorraNoShowFilingDateInReviewHistory", false);
            if (showFilingDate) {
                IdcDateFormat histroyDateFmt = historyRset.getDateFormat();
                IdcDateFormat infoRsetDateFmt = infoRset.getDateFormat();
                int index;
                Date date = null;
                boolean reformatDate = false;
                String idStr = "dID";
                String filingDateStr = "xRecordFilingDate";

                // Differing date formats send the filing date through a Date value and reformat it
                // in the history set's format. Otherwise the string is copied as it is.
                if (!histroyDateFmt.equals(infoRsetDateFmt)) {
                    reformatDate = true;
                }

                // An empty dID marks a folder, so the folder ID and the folder filing-date column
                // are read instead. The history set must then have a dFolderID column.
                if (dID == null || dID.length() == 0) {
                    idStr = "dFolderID";
                    filingDateStr = "dRecordFilingDate";
                    dID = ResultSetUtils.getValue(infoRset, idStr);
                }

                if (reformatDate) {
                    index = ResultSetUtils.getIndexMustExist(infoRset, filingDateStr);
                    date = infoRset.getDateValue(index);
                    dReviewDate = histroyDateFmt.format(date, null);
                } else {
                    dReviewDate = ResultSetUtils.getValue(infoRset, filingDateStr);
                }

                index = ResultSetUtils.getIndexMustExist(historyRset, idStr);
                newRow.set(index, dID);
                index = ResultSetUtils.getIndexMustExist(historyRset, "dVitalReviewer");
                newRow.set(index, dVitalReviewer);
                index = ResultSetUtils.getIndexMustExist(historyRset, "dReviewDate");
                newRow.set(index, dReviewDate);
            }

            historyRset.addRow(newRow);
        }
    }

 public boolean hasPreviousPendingActions(boolean isRecord, boolean isExternalSource) 
                                            throws ServiceException, DataException
  {
    // This services checks if the specied record/folder has any previous 
    // disposition actions pending or not. Returns true if an action of the
    // previous disposition step is still pending.
    String prevId = m_binder.getLocal("dPreviousID");
    if(prevId == null)
    {
        // get the previous ID into the binder
        String dispId = m_binder.getLocal("dDispositionID");
        if (dispId == null)
        {
            throw new ServiceException(LocaleUtils.encodeMessage("csRMAUnableToUpdateDispostionHistory",
                                                                  null, "dDispositionID"));
        }
            
        ResultSet tempDispInfo = m_workspace.createResultSet("QdispInfo", m_binder);
        DataResultSet dispInfo = new DataResultSet();
        dispInfo.copy(tempDispInfo);
        if ((dispInfo == null) || (dispInfo.isEmpty()))
        {
            throw new ServiceException(LocaleUtils.encodeMessage("csRMAUnableToUpdateDispostionHistory",
                                                                  null, "dDispAction"));         
       }
        prevId = ResultSetUtils.getValue(dispInfo, "dPreviousID");
        if (prevId == null) 
            prevId = "";
            
        // The looked-up value, "" when there is no previous step, is cached in the binder so a
        // later call skips the QdispInfo query.
        m_binder.putLocal("dPreviousID", prevId);
        
        // A first disposition step has no previous step, so nothing can be pending.
        if (prevId.length() == 0)       
            return false;
    }
    // find if there is any action pending for the previous disposition step
    String dId = null;        
    String folderId = null;
    String source = null;
    if(isRecord)
    {
      dId = m_binder.get("dID");
      source = m_binder.get("dSource");
    }
    else
      folderId = m_binder.get("dFolderID");
    
    return (isPreviousActionPending(isRecord, isExternalSource, source, prevId, folderId, dId));
  }

  public boolean isPreviousActionPending(boolean isRecord, boolean isExternalSource, String source, 
                                         String prevId, String folderId, String dId) 
                                         throws ServiceException, DataException
  {
        Properties props = new Properties();
        PropParameters args = new PropParameters(props);        
        String tableName = m_binder.getLocal("tableName");
        if (isRecord)
        {
            props.put("dID", dId);     
            // Records use the binder's tableName when it is given. For internal content it
            // defaults to ContentRetentionSteps. Folders always use FoldersRetentionSteps.
            if ((tableName == null) || (tableName.length() == 0))
            {
              if(isExternalSource)
              {
                   m_service.createServiceException(new IdcMessage("csRmaTableNameforSpecifiedSourceNotDefined", source));
              }
              else    // internal content
              { 
                 tableName = "ContentRetentionSteps";
              }
            }
        }
        else
        {
            tableName = "FoldersRetentionSteps";
            props.put("dFolderID", folderId);     
        }
        
        props.put("tableName", tableName);
        props.put("dPreviousID", prevId);
        String query = "QhasFolderPendingDispAction";
        if(isRecord)
            query = "QhasRecordPendingDispAction";        
        ResultSet rset = m_workspace.createResultSet(query , args);
        // Any returned row means an action of the previous step is still pending.
        return (rset != null && !rset.isEmpty()) ;      
  }

  public void rmaCheckIsLifeCyclePreviewable()
                      throws ServiceException, DataException
  {
      // This service procedure guarantees that there is a value in
      // .xCategoryID or .xFolderID which will permit a refresh of the LifeCycle screen.
      // The service exits with no action but throws a service exception
      // whenever both fields are undefined or blank.
      
        String dCategoryID = m_binder.getLocal("xCategoryID");
        String dFolderID = m_binder.getLocal("xFolderID");
        if ((dFolderID != null && dFolderID.length() > 0) ||
             (dCategoryID != null && dCategoryID.length() > 0))
        {
              return;
        }
        else
        {
           throw new ServiceException("!csRMAMustSelectCategoryorFolder");
        }
  }

  // Puts the local parameters defined for the disposition action in the
  //   DispositionActionsList table into the binder.
 public void setLocalParametersForDispositionAction() throws ServiceException, DataException
  {    
    String dispAction = m_binder.getLocal("dDispAction");
    if (dispAction == null)
    {
        String dispID = m_binder.getLocal("dDispositionID");
        if (dispID == null)
            throw new ServiceException("!csRmaDispositionIDNotDefined");

        ResultSet rset = m_workspace.createResultSet("QdispInfo", m_binder);
        if (rset == null)
            throw new ServiceException(LocaleUtils.encodeMessage("csRmaNotExistDispositionInfo", null, dispID));

        dispAction = ResultSetUtils.getValue(rset, "dDispAction");
        if (dispAction == null)
            throw new ServiceException(LocaleUtils.encodeMessage("csRmaDispositionActionNotDefined",
                                                                  null, dispID));                     
    } 

    DataResultSet dispActions = SharedObjects.getTable("DispositionActionsList");
    // Without the shared table, or for mark-completed and Approve...Action steps, no local
    // parameters are applied.
    if (dispActions == null ||
        dispAction.equalsIgnoreCase("wwRmaMarkCompleted") ||
    (dispAction.startsWith("Approve") && dispAction.endsWith("Action")))
        return;   // do not need actions
    
    FieldInfo[] infoArr = ResultSetUtils.createInfoList(dispActions, new String[]{"dValue", 
                                                                    "dActionService1", 
                                                                    "dActionService2", 
                                                                    "dActionService1String", 
                                                                    "dActionService2String",
                                                                    "dLocalParameters"}, true);
    // find dispAction in the DispositionActionsList
    Vector vv = dispActions.findRow(infoArr[0].m_index, dispAction);
    if (vv == null)
    {
      dispActions.first();
      vv = dispActions.findRow(infoArr[3].m_index, dispAction);
      if (vv == null)
      {
        dispActions.first();
         vv = dispActions.findRow(infoArr[4].m_index, dispAction);
         if (vv == null)
           throw new ServiceException(LocaleUtils.encodeMessage("csRmaDispositionActionNotDefined",
                                                                       null, dispAction));
       }
     }
    String parameters = (String)vv.elementAt(infoArr[5].m_index);
    if (parameters == null)
        return;    // no LocalParameters for the action
         
    // get localParameters and set them in binder
    Vector paramList = StringUtils.parseArrayEx(parameters, ',', '^', true);
    if (paramList == null || paramList.size() <= 0)
         return;   // no parameters for the action
    
    for (int i = 0; i < paramList.size(); ++i)
    {
         String temp = (String)paramList.elementAt(i);
         if(temp == null || temp.length() <= 0)
              continue;
         int index = temp.indexOf('=');
         // This skips entries with no '=' and entries that start with '=', such as "=5". An empty
         // value is also skipped below, so these parameters can set binder values but never blank
         // them.
         if (index <= 0)
              continue;
         String name = temp.substring(0, index);
         String value = temp.substring(index+1);
         if (name != null && name.length() > 0 && value != null && value.length() > 0)
         {
            m_binder.putLocal(name, value);
         }
    }
  }

  public void determineCheckinNewRevisionService() 
                 throws ServiceException, DataException
  {
    // this service checks whether the content being executed for disposition is the latest revision or
    // not. Only if it is a non-record and the latest revision, the sub service is executed.
    
    // get name of service to execute when our content IS the latest revision
    String subService = m_currentAction.getParamAt(0);
    boolean isRecord = StringUtils.convertToBool(m_binder.getAllowMissing("xIsRecord"), false);
    if (!isRecord)
    {
        ResultSet docInfo = m_workspace.createResultSet("QlatestNonDeletedIDByNameRM", m_binder);    
        if (docInfo != null)
        {
            String latestID = ResultSetUtils.getValue(docInfo, "dID");
            if ((latestID != null) && (latestID.length() > 0))
            {
                 String dID = m_binder.get("dID");
                 // The sub service runs only when this revision's dID equals the latest
                 // non-deleted dID for the same name. Records and older revisions are left
                 // untouched.
                 if(dID.equals(latestID))  
                 m_service.executeService(subService);
            }
        }
    }         
  }

  public void rmaCheckinNewRevision() 
                 throws ServiceException, DataException
  {  
    // this service checks out the content and checks in a new revision. In case of a failure,
    // the checkout is undone and a service exception is reported.
    int nParams = m_currentAction.getNumParams();
    // Parameters are checkout, checkin, workflow and undo-checkout service names, in that order.
    if (nParams < 4)
    {
          String msg = LocaleUtils.encodeMessage("csRmaNotEnoughtParameters", null, 
                                                    "rmaCheckinNewRevision");
          throw new ServiceException(msg);
    }
    String checkoutService = m_currentAction.getParamAt(0);
    String checkinService = m_currentAction.getParamAt(1);
    String workflowService = m_currentAction.getParamAt(2);
    String undoCheckout = m_currentAction.getParamAt(3);
    String workflowName = m_binder.getLocal("dWfName");
    String docName = m_binder.get("dDocName");
    try
    {
        m_service.executeService(checkoutService);
    }
    catch(Exception e)
    {
        m_service.createServiceException(e, LocaleUtils.encodeMessage("csRmaFailedToCheckout",
                                                                              null, docName));
    }
    try
    {
      UserData userData = m_service.getUserData();
      String user = userData.m_name;
      // The new revision is authored by the user running the service, not the original author.
      m_binder.putLocal("dDocAuthor", user);
      m_service.executeService(checkinService);
    }
    catch(Exception e)
    {
        m_service.executeService(undoCheckout);
        m_service.createServiceException(e, LocaleUtils.encodeMessage("csRmaFailedToCheckInNewRevision",
                                                                              null, docName));
    }

    try
    {
        if(workflowName != null && workflowName.length() > 0)
            m_service.executeService(workflowService);
    }
    catch(Exception e)
    {
        // A workflow failure also undoes the checkout, after the checkin has already run.
        m_service.executeService(undoCheckout);
        m_service.createServiceException(e, LocaleUtils.encodeMessage("csRmaFailedToAddToWorkflow", 
                                                                          null, docName, workflowName));
     }
  }
  
  public void rmaCheckinNewRevisionOfCheckedoutContent() 
                 throws ServiceException, DataException
  {  
    // this service checks-in a new revision of the checked-out content. In case of a failure,
    // the checkout is undone and a service exception is reported.
    int nParams = m_currentAction.getNumParams();
    if (nParams < 3)
    {
        String msg = LocaleUtils.encodeMessage("csRmaNotEnoughtParameters", null, 
                                                                          "rmaCheckinNewRevision");
        throw new ServiceException(msg);
    }
    String checkinService = m_currentAction.getParamAt(0);
    String workflowService = m_currentAction.getParamAt(1);
    String undoCheckout = m_currentAction.getParamAt(2);
    String workflowName = m_binder.getLocal("dWfName");
    String docName = m_binder.get("dDocName");
    try
    {
        m_service.executeService(checkinService);
    }
    catch(Exception e)
    {
        m_service.executeService(undoCheckout);
        m_service.createServiceException(e, LocaleUtils.encodeMessage("csRmaFailedToCheckInNewRevision",
                                                                              null, docName));
    }


    try
    {
         if(workflowName != null && workflowName.length() > 0)
            m_service.executeService(workflowService);
    }
    catch(Exception e)
    {
        m_service.executeService(undoCheckout);
        m_service.createServiceException(e, LocaleUtils.encodeMessage("csRmaFailedToAddToWorkflow", 
                                                                             null, docName, workflowName));
    } 
  }

  public void setNewContentValues() throws DataException, ServiceException
  {
    // This service procedure puts each field of the current row of the result set named
    // in the parameter into a local variable.
    String rsetName= m_currentAction.getParamAt(0);
    DataResultSet infoSet = (DataResultSet)m_binder.getResultSet(rsetName);
    if (infoSet == null)
       return;
      
    int numFields = infoSet.getNumFields();      
    for (int i = 0; i < numFields; i++)
    {
          String name = infoSet.getFieldName(i);
          String value = infoSet.getStringValue(i);
          m_binder.putLocal(name, value);
    }
    
    String dInDate = m_binder.getLocal("dInDate");
    String setNewdInDate = m_binder.getLocal("setNewdInDate");
    // dInDate falls back to the current time in ODBC format when it is missing, or when
    // setNewdInDate is "true".
    if ((dInDate == null) || (dInDate.length() == 0) || 
        (setNewdInDate != null && setNewdInDate.equalsIgnoreCase("true")))
    {
        dInDate = LocaleUtils.formatODBC(new Date());
    }
    m_binder.putLocal("dCreateDate", "");
    m_binder.putLocal("dInDate", dInDate);
    m_binder.putLocal("dOutDate", "");
    
    String clearRmaFields = m_binder.getLocal("clearRmaFields");
    // An absent clearRmaFields counts as true, so records fields are cleared unless it is set to
    // something other than "true".
    if (clearRmaFields == null || clearRmaFields.equalsIgnoreCase("true"))
    {
        // set all rma metadata fiels except xCategoryID, xFolderID to blank
        DataResultSet metaSet = SharedObjects.getTable("RecordsMetaDefinition");
        int nameIndex = ResultSetUtils.getIndexMustExist(metaSet, "dName");
        int typeIndex = ResultSetUtils.getIndexMustExist(metaSet, "dType");
        metaSet.first();
        while (metaSet.isRowPresent())
        {
          String metaName = metaSet.getStringValue(nameIndex);
          String metaType = metaSet.getStringValue(typeIndex);
          if (metaName.equalsIgnoreCase("xCategoryID") || metaName.equalsIgnoreCase("xFolderID"))
            ;
          else
            m_binder.putLocal(metaName, "");            
          metaSet.next();
        }
    }
        
    // This runs after the clearing loop so that a metadata field cleared there cannot leave the
    // filing date blank. It always equals the dInDate just chosen.
    m_binder.putLocal("xRecordFilingDate", dInDate);
    int count = 1;
    // This blanks dRendition1 through dRendition<m_maxNum>. For example, with m_maxNum 3 it blanks
    // dRendition1, dRendition2 and dRendition3.
    for (int i =0; i < AdditionalRenditions.m_maxNum; ++i)
    {
        String key = "dRendition" + count;
        m_binder.putLocal(key, "");
        ++count;
    }
    // The file copies are made last, once dID and the rest of the new content values are in the
    // binder.
    setFileValues();
  }
  
  public void setFileValues() throws DataException, ServiceException
  {
  
    // This service procedure checks all documents in the Qdocuments ResultSet and
    // sets the file values of the primary file and of the non-web alternate file.
    ResultSet docSet = m_workspace.createResultSet("Qdocuments", m_binder);
    FieldInfo[] fi = ResultSetUtils.createInfoList(docSet, new String[] {"dIsPrimary", 
                                            "dIsWebFormat", "dOriginalName", "dExtension"}, false);  
    docSet.first();
    while (docSet.isRowPresent())
    {
          boolean isPrimary = StringUtils.convertToBool(docSet.getStringValue(fi[0].m_index), false);
          boolean isWebFormat = StringUtils.convertToBool(docSet.getStringValue(fi[1].m_index), false);
          
          String originalName = docSet.getStringValue(fi[2].m_index);
          String extension = docSet.getStringValue(fi[3].m_index);
          // Web-format rows that are not primary are ignored. If several non-web alternates exist,
          // the last row read wins.
          if(isPrimary)
          {
              setFileValues(m_binder, "primaryFile", originalName, extension);
          }
          else  if(!isWebFormat)// alternateFile
          {
              setFileValues(m_binder, "alternateFile", originalName, extension);
          }
          docSet.next();
     }
  }
  
  public void setFileValues(DataBinder data, String fileType, String originalName, 
                                          String extension) throws DataException, ServiceException
  {  
    data.putLocal(fileType, originalName);
    String docID = data.getLocal("dID");
    
    // fileName is only used for the vault path of other file types. For example, with dID 42 and
    // extension "PDF" it becomes "42.pdf".
    String fileName = docID;
    if (extension != null)
    {
         extension = extension.toLowerCase();
         fileName = fileName + "." + extension;
    }
    
    String filePath = null;
    
    if (fileType.equals("primaryFile"))
    {
         // RenditionId is left in the binder after this call, holding the last file type handled.
         data.putLocal("RenditionId", "primaryFile");
         IdcFileDescriptor d = m_service.m_fileStore.createDescriptor(data, null, m_service);
         filePath = m_service.m_fileStore.getFilesystemPath(d, m_service);
    }   
    else if (fileType.equals("alternateFile"))
    {
         data.putLocal("RenditionId", "alternateFile");
         IdcFileDescriptor d = m_service.m_fileStore.createDescriptor(data, null, m_service);
         filePath = m_service.m_fileStore.getFilesystemPath(d, m_service);
    }  
    else
    {
         filePath = LegacyDirectoryLocator.computeVaultPath(fileName, data);
    }
    
    String tempDir = data.m_overrideTempDir;
    if (tempDir == null)
            tempDir = DataBinder.m_tempDir;
    // The temp name is the temp directory plus a counter, with the lowercased extension added when
    // one is known.
    String tempFilePath =  tempDir + DataBinder.getNextFileCounter();
    if (extension != null )
         tempFilePath = tempFilePath + "." + extension;
    FileUtils.copyFile(filePath, tempFilePath);
    data.putLocal(fileType + ":path", tempFilePath);
    // The copy is registered as a temp file of the binder, and its path is published as
    // "<fileType>:path".
    data.addTempFile(tempFilePath);
  } 

  public void loadJobStorageData() throws ServiceException, DataException
  {
       String resultSetName = m_currentAction.getParamAt(0);
       ScheduledJobStorage jStorage = ScheduledJobManager.getStorage(m_workspace);
       String dir = jStorage.getActiveDir();
       ResultSet rset = m_binder.getResultSet(resultSetName);  
       if (rset == null)
       {
           return;
       }
       DataResultSet drset = new DataResultSet();
       drset.copy(rset);
       drset.first();
       Map jobInfo = drset.getCurrentRowMap();
       String id = ScheduledJobUtils.getId(jobInfo);
       if ((id == null) || (!FileUtils.checkPathExists(dir + id + ".hda")))
           return;

       // The stored job binder is <activeDir><id>.hda, and only the first row of the named result
       // set is read. idcToken is removed so the stored token is not merged into the current
       // request.
       DataBinder binder = ResourceUtils.readDataBinder(dir, id + ".hda");
       binder.removeLocal("idcToken");
       // The job row's values replace same-named stored locals. The two merges then leave m_binder
       // with the keys of both binders.
       binder.m_localData.putAll(jobInfo);
       binder.merge(m_binder);
       m_binder.merge(binder);
  }


 public boolean rmaDispHistorySetParameters(DataBinder binder, boolean isFolder)
            throws DataException, ServiceException
  {
    // Fills in the disposition history parameters of the record or folder in the binder.
    // Returns false if the object or its disposition info cannot be found.
        
    // get the external source for which this action is being performed
    String sourceName = binder.getLocal("dSource");
    boolean isExternalSource = CUCommonUtils.isExternalSource(sourceName);
     
    String extTableName = "";
    String extSourceName = "";
       
    String dRevLabel = binder.getLocal("dRevLabel");
        
    // use different query based on the source
    // also determine the queries needed to update the process state 
    // and segment values of the object being managaged
    String infoQuery = "QdocInfo";
    if (dRevLabel != null && dRevLabel.length() > 0)
    {
        infoQuery = "QdocInfoByRevLabel";
    }
    
    String procStateQuery = "UrecordProcessState";
    String segmentQuery = "UrecordSegmentID";
    
    // External sources and folders override the rev-label choice above, so QdocInfoByRevLabel is
    // only used for internal content.
    if (isExternalSource)
    {
         infoQuery = "QexternalDocInfo";
         procStateQuery = "UexternalProcessState";
         segmentQuery = "UexternalRecordSegmentID";
    }
    else if (isFolder)
    {
         infoQuery = "Qfolder";       
         procStateQuery = "UfolderProcessState";
         segmentQuery = "UfolderSegmentID";
    }
    
    // The query names are written to m_binder even when a different binder is passed in.
    m_binder.putLocal("processStateUpdateQuery", procStateQuery);
    m_binder.putLocal("segmentUpdateQuery", segmentQuery);
    
    boolean isInternalContent = (!isExternalSource && !isFolder);
    
    String actionState = m_binder.getLocal("dActionState");
    String dispId = binder.getLocal("dDispositionID");
    String objType = isFolder ? "folder" : "record";
    String objID = binder.getLocal("dObjectID");
    String objName = binder.getLocal("dObjectName");
    String dId = binder.getLocal("dID");
    // dActionState must be present in m_binder, and dDispAction, dApprovedDate and dCompleteDate
    // must be present in binder. A null value in any of them ends in a NullPointerException.
    boolean isComplete = actionState.equals("C");
    boolean isApproved = actionState.equals("A");    
    String dFolderID = binder.getLocal("dFolderID");
    String dFolderName = binder.getLocal("dFolderName");
    String dDocTitle = binder.getLocal("dDocTitle");
    String dDocName = binder.getLocal("dDocName");
    if (isFolder)
    {
       // The object's id and name fill the folder or document id and title fields only when those
       // are empty. Values already present are not overwritten.
       if (objID != null && 
             (dFolderID == null || dFolderID.length() == 0))
       {
          binder.putLocal("dFolderID", objID);
       }
       if (objName != null && 
             (dFolderName == null || dFolderName.length() == 0))
       {
          binder.putLocal("dFolderName", objName);
       }
    }
    else
    {
       if (objID != null && 
             (dDocName == null || dDocName.length() == 0))
       {
          binder.putLocal("dDocName", objID);
       }
       if (objName != null && 
             (dDocTitle == null || dDocTitle.length() == 0))
       {
          binder.putLocal("dDocTitle", objName);
       }
    }
    String dIsPreviousActionPending = binder.getLocal("dIsPreviousActionPending");
    String dIsPrevStepPending = binder.getLocal("dIsPrevStepPending");
    // dIsPrevStepPending is given the value of dIsPreviousActionPending only when it is absent, so
    // an explicit value wins.
    if ((dIsPreviousActionPending != null) && (dIsPrevStepPending == null))
    {
         binder.putLocal("dIsPrevStepPending", dIsPreviousActionPending);
    }
    
    if (isExternalSource) // external source
    {    
        DataResultSet sourceList = SharedObjects.getTable("ExternalSource");
        if (sourceList != null)
        {
            // The shared table's cursor is moved by first() and next(), so the scan holds the
            // table's lock to keep other threads from moving it mid-loop.
            synchronized(sourceList)
            {
                sourceList.first();
                while (sourceList.isRowPresent())
                {
                      extTableName  = sourceList.getStringValueByName("tableName");
                      extSourceName = sourceList.getStringValueByName("sourceName");
                      if (extSourceName.equalsIgnoreCase(sourceName))
                          break;
                          sourceList.next();                     
                 }
             }
        }
        binder.putLocal("srcTableName", extTableName);
        binder.putLocal("sourceName", sourceName);
    }    
    
    // The query parameters are binder's local data, so values filled in above, such as dDocName,
    // dFolderID and srcTableName, feed the lookup.
    ResultSet info = m_workspace.createResultSet(infoQuery, new PropParameters(binder.getLocalData()));
    if (info == null || info.isEmpty())
         return false;
    
    info.first();
    if (isInternalContent)
    { 
         binder.putLocal("dID", info.getStringValueByName("dID"));
         binder.putLocal("dRevisionID", info.getStringValueByName("dRevisionID"));
    }
    else
    {
     if (isFolder)
     {
         binder.putLocal("dParentID", info.getStringValueByName("dParentID"));
         binder.putLocal("dDepth", info.getStringValueByName("dDepth"));
     }   
    } 
        
    String destroyDate = info.getStringValueByName("xRecordDestroyDate");
    // A non-empty destroy date counts as destroyed, and then the process state is not flagged for
    // update.
    boolean isDestroyed = ((destroyDate != null) && (destroyDate.length() != 0));
        
    // update records/folder processState if not complete, not approved, not destroyed
    if (!isComplete && !isApproved && !isDestroyed)
    {
         // set NeedToUpdateProcessState = 1
         binder.putLocal("NeedToUpdateProcessState", "1"); 
    } 
         
    String action = binder.getLocal("dDispAction");
        
    // The action stored in history is renamed. wwRmaDestroy becomes wwRmaDeleteAllRevisions, and
    // the transfer, accession, move and archive actions gain an "App" suffix, e.g. wwRmaMove
    // becomes wwRmaMoveApp.
    if (action.equals("wwRmaDestroy"))
    {
         action = "wwRmaDeleteAllRevisions";
    }
    
    else if (action.equals("wwRmaTransfer") || action.equals("wwRmaAccession") ||
                action.equals("wwRmaMove")   || action.equals("wwRmaArchive"))
    { 
         action = action + "App";
    }
       
    binder.putLocal("dDispAction", action);
        
    // use the complete date as approved date when no approved date is set
    String approvedDate = binder.getLocal("dApprovedDate");
    String completeDate = binder.getLocal("dCompleteDate");
    // When only a complete date exists, it is copied into the approved date. An approved date that
    // is already set is kept.
    if (approvedDate.length() == 0 && (completeDate.length() > 0))
    {
         approvedDate = completeDate;
    }
    
    binder.putLocal("dApprovedDate", approvedDate);
    binder.putLocal("dCompleteDate", completeDate);
        
    // set following parameters:  dDispOrder, dDispReviewer, 
    //                                    dCategoryID, dIsAutoApproved, dFolderID, dNumFolders
     
    PropParameters params = new PropParameters(binder.getLocalData());
    ResultSet dispInfo = m_workspace.createResultSet("QdispInfo", params);
    if (dispInfo == null || dispInfo.isEmpty())
         return false;
    
    dispInfo.first();
    binder.putLocal("dDispOrder", dispInfo.getStringValueByName("dDispOrder"));
    binder.putLocal("dDispReviewer", dispInfo.getStringValueByName("dDispReviewer"));
    binder.putLocal("dCategoryID", dispInfo.getStringValueByName("dCategoryID"));
    binder.putLocal("dIsAutoApproved", dispInfo.getStringValueByName("dIsAutoApproved"));
        
    if (!isFolder)
    {
           String folderID = dispInfo.getStringValueByName("dFolderID");
           binder.putLocal("dFolderID", folderID);        
           int numFolders = rmaGetNumberOfFolders(folderID);        
           binder.putLocal("dNumFolders", numFolders + "");
    }
        
    // Batch fields are set to the "idcnull" marker rather than left unset.
    binder.putLocal("dBatchID", "idcnull");
    binder.putLocal("dBatchAction", "idcnull");
        
    return true;
  }

   /**
  * Create Disposition History Record
  * Query dbase.ContentDispositionsHistory for series of disp
  * If not in db per binder then create disp History record
  * @throws DataException
  * @throws ServiceException
  */
 public void createDispositionHistory()throws DataException, ServiceException
 {  
	   // When an action is pending, no history is written at all.
	   boolean isActionPending = StringUtils.convertToBool(m_binder.getLocal("dIsActionPending"), false);
       if (isActionPending) return;

   		// set initial query parameters
   		boolean isFolder = false;
   		String type = m_currentAction.getParamAt(0);
   		String strSource = m_binder.getLocal("dSource");
   		
   		String query = "QcontentDispositionsHistory";
		String dispCompleteQuery = "QcompletedContentDispositionsHistory";
		String updateQuery = "UcontentDispositionsHistory";
		String insertQuery = "IcontentRetentionSteps.Upgrade";
		String tableName = "ContentRetentionSteps";
   		  		
   		// change query if folder type..
   		if( type.equalsIgnoreCase("folder") ) {
   		  dispCompleteQuery = "QcompletedFolderDispositionsHistory";
   		  query = "QfolderDispositionsHistory";
   		  updateQuery = "UfolderDispositionsHistory";
   		  insertQuery = "IfolderRetentionStep";
   		  isFolder = true;
   		  tableName = "FoldersRetentionSteps";
   		} else if (strSource != null)
		{
	      // For an external source, the table name is read back from the binder after
	      // setTableNameEx has run.
	      m_rmaCommonHandler.setTableNameEx("ContentRetentionSteps", strSource, "RS");
	      tableName = m_binder.getLocal("tableName");
		}
		m_binder.putLocal("tableName", tableName);

		if (!rmaDispHistorySetParameters(m_binder, isFolder))
		  return;
   		
   		// is this disposition complete/already acted upon?
		ResultSet rset = m_workspace.createResultSet(dispCompleteQuery, m_binder);
   		// A disposition that is already complete is never recorded a second time.
   		if(rset != null && rset.isRowPresent()) {
        	return;
   		}
   		
	// update the existing history record by default
   	String exQuery = updateQuery;
	// query to see if there is an istance of a pending disp for this doc
	rset = m_workspace.createResultSet(query, m_binder);
    // No pending history row means a new record is inserted. Otherwise the existing pending row is
    // updated.
    if (rset.isEmpty())
	 // if not then create a new Ennabled Disposition History record
    {
		exQuery = insertQuery;
		String taskID = m_binder.getLocal("dTaskID");
		if (taskID != null && taskID.length()>0)
			m_binder.putLocal("dBatchID", taskID);
      	String actionState = m_binder.getLocal("dActionState");
      	// New history records default to the completed state "C".
      	if (actionState == null)
	  	{
      		actionState = "C";
			m_binder.putLocal("dActionState", "C");
	  	}

		String approvedDate = m_binder.getLocal("dApprovedDate");
		if (approvedDate == null)
	    {
		   approvedDate = "";
		   // Only an approved ("A") action takes the due date as its approved date; other states
		   // get an empty string.
		   if (actionState.equalsIgnoreCase("A"))
		  	approvedDate = m_binder.getLocal("dDueDate");
		   m_binder.putLocal("dApprovedDate", approvedDate);
		}
    }
	 
	 /*
	  * If action be run from metadata update page for example, dDocName isn't defined, (we need dDocName value to get dId)
	  */
	 updateDocID(strSource, type);

	// if query is of insert variety then insert, else update
	m_workspace.execute(exQuery, m_binder);
	
	// if requested, also set the item's process state to 'O'
	boolean needToUpdateProcessState = StringUtils.convertToBool(m_binder.getLocal("NeedToUpdateProcessState"), false);
	if (needToUpdateProcessState)
	{
			// The extra values go into a copy, so the process state, timestamp and segment ID
			// never land in m_binder.
			Properties props = new Properties();
			props.putAll(m_binder.getLocalData());
			props.put("dRmaProcessState", "O");
			props.put("dLastModifiedDate", LocaleUtils.formatODBC(new Date()));

	      	String processStateUpdateQuery = m_binder.getLocal("processStateUpdateQuery");
	      	String segmentUpdateQuery = m_binder.getLocal("segmentUpdateQuery");
	      	// Both query names come from the binder. Nothing runs without processStateUpdateQuery.
	      	// When present, the segment query runs first, with the same segment ID.
	      	if (processStateUpdateQuery != null) {
	      	        props.put("dRmaSegmentID",RecordsProcessingUtils.getRandomRmaSegmentID());
         	        PropParameters propParams =  new PropParameters(props);

		    		if (segmentUpdateQuery != null)
		        		m_workspace.execute(segmentUpdateQuery, propParams);
		            m_workspace.execute(processStateUpdateQuery, propParams);
	    	}
	}
 }
 
 	public void updateDocID(String source, String type) throws DataException, ServiceException {
		if( !type.equalsIgnoreCase("folder") ) {
			String revLabel = m_binder.getLocal("dRevLabel");
			String query = "QdocInfoByRevLabel";
			
			// An external source uses a source-prefixed item query. Without a revision label the
			// item is looked up by name; with one, by the label.
			if (source != null && source.length() > 0)
		    	query = source + "QexternalItemByName";
			else if (revLabel == null || revLabel.length() == 0) 
		    	query = "QdocNameMeta";
			
			String docName = m_binder.getLocal("dDocName");
			// Falls back to dObjectID when dDocName is missing or empty.
			if (docName == null || docName.length() == 0) {
		    	docName = m_binder.getLocal("dObjectID");
			}
			m_binder.putLocal("dDocName", docName);
			
			// get dId for Content's dDocName
			ResultSet docInfoSet = m_workspace.createResultSet(query, m_binder);
			if (source != null && source.length() > 0) {
		    	// External items take their revision number from dDepth. Both branches default to
		    	// "1" when the value is empty.
		    	String depth = ResultSetUtils.getValue(docInfoSet, "dDepth");
		    	if (depth == null || depth.length() == 0)
					depth = "1";
		    	m_binder.putLocal("dRevisionID", depth);
			} else {
		    	String revID = ResultSetUtils.getValue(docInfoSet, "dRevisionID");
		    	if (revID == null || revID.length() == 0 )
					revID = "1";
		    	m_binder.putLocal("dRevisionID", revID);
			}
		
			// If the lookup found no row, dID may be stored as null.
			String dID = ResultSetUtils.getValue(docInfoSet, "dID");
			m_binder.putLocal("dID", dID);
		}
	}
	
 /** Edits the folder's freeze reasons map when the folder is frozen */
  public void editFreezeReasonsMap() throws DataException, ServiceException {
    boolean isFrozen = StringUtils.convertToBool(m_binder.getAllowMissing("dIsFrozen"), false);
    if( isFrozen ) {
      String source = null;
      String objectID = m_binder.getLocal("dFolderID");
      String freezeID = m_binder.getLocal("dFreezeID");
      String freezeReason = m_binder.getLocal("dFreezeReason");
      RecordsProcessingUtils.editFreezeReasonsMap("folder", objectID, "0", "0", freezeID, freezeReason, source, m_workspace, true);
    }
  }
  
  /** Updates subscription of users/aliases to screening reports scheduled job */
  public void updateScreeningReportsSubscription() throws DataException, ServiceException {
    
    String selectedJobListName = m_currentAction.getParamAt(0);
    String usersToSubscribeName = m_currentAction.getParamAt(1);
    String aliasesToSubscribeName = m_currentAction.getParamAt(2);
    
    String selectedJobList = m_binder.getLocal(selectedJobListName);
    String usersToSubscribe = m_binder.getLocal(usersToSubscribeName);
    String aliasesToSubscribe = m_binder.getLocal(aliasesToSubscribeName);
    String editSubscriptionStr = m_binder.getLocal("editSubscription");
    boolean editSubscription = (editSubscriptionStr != null) ? StringUtils.convertToBool(editSubscriptionStr, false) : false;
    
    // Job names are comma separated, and duplicates are dropped so each job is updated once.
    ArrayList selectedDocIds = RecordsProcessingUtils.removeDuplicates(selectedJobList.split(","));
    String pageTitle = "";
    for(int k=0; k < selectedDocIds.size(); k++ ) {
      DataBinder binder = new DataBinder();
      // dSjName is written into m_binder for the query and keeps the last job name after the loop.
      m_binder.putLocal("dSjName", selectedDocIds.get(k).toString());
      ResultSet rset = m_workspace.createResultSet("QscheduledJob", m_binder);
      // Job names with no scheduled job row are skipped without error.
      if( !rset.isEmpty() ) {
        ScheduledJobStorage jStorage = ScheduledJobManager.getStorage(m_workspace);
        String dir = jStorage.getActiveDir();
        
        DataResultSet drset = new DataResultSet();
        drset.copy(rset);
        drset.first();
        Map jobInfo = drset.getCurrentRowMap();
       
        String id = ScheduledJobUtils.getId(jobInfo);
        binder = ResourceUtils.readDataBinder(dir, id + ".hda");
        String currentUsersToSubscribe = binder.getLocal(usersToSubscribeName);
        String currentAliasesToSubscribe = binder.getLocal(aliasesToSubscribeName);
        // Later puts win: the stored job file is overridden by the job's table row, and both are
        // overridden by the request's local data.
        binder.m_localData.putAll(jobInfo);
        Map updatedData = (Map) m_binder.getLocalData().clone();
        binder.m_localData.putAll(updatedData);
       
        // users subscription
        if( usersToSubscribe != null ) {
          if( !editSubscription ){      
            if(currentUsersToSubscribe != null) {
              // Parenthesised text is stripped before merging, so "jdoe (John Doe),asmith" becomes
              // "jdoe ,asmith". In edit mode the new list replaces the stored one instead of being
              // merged with it.
              currentUsersToSubscribe = currentUsersToSubscribe.replaceAll("\\([^\\)]*\\)", ""); // remove string inside '()'
              ArrayList mergedUsers = new ArrayList();
              mergedUsers.add(currentUsersToSubscribe);
              mergedUsers.add(usersToSubscribe);
              // usersToSubscribe is reassigned to the merged list, so the merge from one job
              // carries into the next job in the loop and into the page title below.
              usersToSubscribe = RecordsProcessingUtils.mergeCommaSeparatedLists(mergedUsers);
            }
          }
          binder.putLocal(usersToSubscribeName, usersToSubscribe);
        }
        
        // aliases subscription
        if( aliasesToSubscribe != null ) {
          if( !editSubscription ){      
            if(currentAliasesToSubscribe != null) {
              currentAliasesToSubscribe = currentAliasesToSubscribe.replaceAll("\\([^\\)]*\\)", ""); // remove string inside '()'
              ArrayList mergedUsers = new ArrayList();
              mergedUsers.add(currentAliasesToSubscribe);
              mergedUsers.add(aliasesToSubscribe);
              aliasesToSubscribe = RecordsProcessingUtils.mergeCommaSeparatedLists(mergedUsers);
            }
          }
          binder.putLocal(aliasesToSubscribeName, aliasesToSubscribe);
        }
        
        Date date = new Date();
        String updateTime = LocaleResources.m_odbcFormat.format(date, null);
        binder.putLocal("dSjUpdateTs", updateTime);
        binder.putLocal("dIsSubscribed", "1");
        // The request's idcToken was copied in with the local data; it is removed so that it is
        // not stored with the job.
        binder.removeLocal("idcToken");
        
        jStorage.updateTask(binder, null, m_workspace, m_service);
      }
    }
    
    // The cleared message appears only in edit mode, when both final lists are empty.
    boolean subscriptionCleared = true;
    if (usersToSubscribe != null && usersToSubscribe.length() > 0) {
      pageTitle = LocaleResources.getString("wwRmaUserHaveBeenSubscribedToScreeningReports", m_service, usersToSubscribe);
      subscriptionCleared = false;
    }
    if (aliasesToSubscribe != null && aliasesToSubscribe.length() > 0) {
      pageTitle += LocaleResources.getString("wwRmaAliasHaveBeenSubscribedToScreeningReports", m_service, aliasesToSubscribe);
      subscriptionCleared = false;
    }
    if( editSubscription && subscriptionCleared ) {
      pageTitle += LocaleResources.getString("wwRmaSubscriptionCleared", m_service);
    }
    m_binder.putLocal("PageTitle", pageTitle);
  }
  
  /** Generalized wrapper to partial update a scheduled job from parameters */
  public void partialUpdateScheduledJob() throws DataException, ServiceException {
    String resultSetName = m_currentAction.getParamAt(0);
    
    ScheduledJobStorage jStorage = ScheduledJobManager.getStorage(m_workspace);
    String dir = jStorage.getActiveDir();
    
    String id = "";
    ResultSet rset = m_binder.getResultSet(resultSetName);
    Map updatedData = (Map) m_binder.getLocalData().clone();
    // When the named result set has a row, its job ID is used, and its columns override the
    // request data.
    if( rset.isRowPresent() ) {
      DataResultSet drset = new DataResultSet();
      drset.copy(rset);
      drset.first();
      Map jobInfo = drset.getCurrentRowMap();
      if( jobInfo!=null ){
        id = ScheduledJobUtils.getId(jobInfo);
        updatedData.putAll(jobInfo);
      }
    }
    if( id==null || id.length() == 0 ) {
      id = ScheduledJobUtils.getId(updatedData);
    }
    // Only a null ID throws. Note that an empty ID does not.
    if (id == null) throw new ServiceException("No Job Id(dTaskId or dSjName) found");
    DataBinder binder = ResourceUtils.readDataBinder(dir, id + ".hda");
    // Request values and row values override what the stored job file holds.
    binder.m_localData.putAll(updatedData);
    
    String dPeriod = m_binder.getAllowMissing("dPeriod");
    String dPeriodUnits = m_binder.getAllowMissing("dPeriodUnits");
    String jobDesc = m_binder.getLocal("dTaskName");
    String dIsRecurring = m_binder.getAllowMissing("dIsRecurring");
    String dIsImmediate = m_binder.getAllowMissing("dIsImmediate");
    
    setRecurringJobType(binder, dIsRecurring);
    setRmaScheduledJobPriority(binder, dIsImmediate, null);
    
    // This must follow setRecurringJobType, because the interval depends on the dSjType it sets.
    String interval = RecordsProcessingUtils.getScheduledJobInterval(dPeriod, dPeriodUnits, isRecurringRmaJob(binder));
    binder.putLocal("dSjInterval", interval);
    setRmaJobQueueType(binder, interval);
    
    Date date = new Date();
    String updateTime = LocaleResources.m_odbcFormat.format(date, null);
    // All job timestamps are set from the same instant, and the job is reset to state "I" with no
    // progress.
    CUCommonUtils.formatDateDatabase(binder, "dSjCreateTs", date, m_service);
    CUCommonUtils.formatDateDatabase(binder, "dRequestedDate", date, m_service);
    CUCommonUtils.formatDateDatabase(binder, "dSjLastProcessedTs", date, m_service);
    CUCommonUtils.formatDateDatabase(binder, "dSjUpdateTs", date, m_service);
    CUCommonUtils.formatDateDatabase(binder, "dSjStartToken", date, m_service);
    
    if ((jobDesc != null) && (jobDesc.length() > 0)) {
      binder.putLocal("dSjDescription", jobDesc);
    }
    
    binder.putLocal("dSjState", "I");
    binder.putLocal("dSjProgress", "");
    
    String dSjExceptionParent = binder.getLocal("dSjExceptionParent");
    if (dSjExceptionParent == null || dSjExceptionParent.length() == 0) {
      binder.putLocal("dSjExceptionParent", "");
    }
    
    boolean dIsSubscribed = StringUtils.convertToBool(binder.getAllowMissing("dIsSubscribed"), false);
    // A subscribed job always includes its requesting user among the subscribers.
    if (dIsSubscribed) {
      String dRequestedUser = binder.getAllowMissing("dRequestedUser");
      String usersToSubscribe = binder.getAllowMissing("usersToSubscribe");
      if( usersToSubscribe != null ) {
        ArrayList mergedUsers = new ArrayList();
        mergedUsers.add(dRequestedUser);
        mergedUsers.add(usersToSubscribe);
        usersToSubscribe = RecordsProcessingUtils.mergeCommaSeparatedLists(mergedUsers);
      } else {
        usersToSubscribe = dRequestedUser;
      }
      binder.putLocal("usersToSubscribe", usersToSubscribe);
    }
    // The final dSjUpdateTs is the ODBC-formatted string, replacing the value set above.
    binder.putLocal("dSjUpdateTs", updateTime);
    jStorage.updateTask(binder, null, m_workspace, m_service);
  }
  
  public void setRmaJobQueueType(DataBinder binder, String interval) {
    // Long intervals use queue "L"; everything else uses "S".
    if( RecordsProcessingUtils.isRmaScheduledJobLong(interval) ) {
      binder.putLocal("dSjQueueType", "L");
    } else {
      binder.putLocal("dSjQueueType", "S");
    }
  
  }
  
  public void setRmaScheduledJobPriority(DataBinder binder, String dIsImmediate, String priority) {
    // An immediate job gets priority "1". A non-immediate flag leaves any existing priority in
    // place, and "10" (or the given priority) is used only when none is set.
    if( (dIsImmediate != null) ? dIsImmediate.length() > 0 : false) {
      boolean isImmediate = StringUtils.convertToBool(dIsImmediate, false);
      if( isImmediate ) {
        binder.putLocal("dSjPriority", "1");
      }
    } 
    String dSjPriority = binder.getLocal("dSjPriority");
    if( dSjPriority == null || dSjPriority.length() == 0 ) {
      if( priority == null ) {
        priority = "10";
      }
      binder.putLocal("dSjPriority", priority);
    }
  }
  
  public void setRecurringJobType(DataBinder binder, String dIsRecurring) {
    // A missing or empty flag leaves dSjType unchanged.
    if( ((dIsRecurring != null) && (dIsRecurring.length() > 0)) ) {
      boolean isRecurring = StringUtils.convertToBool(dIsRecurring, false);
      if( isRecurring ) {
        binder.putLocal("dSjType", "R");
      } else {
        binder.putLocal("dSjType", "O");
      }
    }
  }
  
  public boolean isRecurringRmaJob(DataBinder binder) {
    String dSjType = binder.getLocal("dSjType");
    // Only the exact value "R" counts as recurring.
    if( dSjType != null && dSjType.equals("R") ) {
      return true;
    }
    return false;
  }
  
  /** Adds the scheduled job for an RMA task, or updates it if it already exists */
  public void multipleRmaJobScheduled() throws DataException, ServiceException {
    // This works on a copy of the request data so that m_binder itself is not modified.
    Properties originalProperties = (Properties) m_binder.getLocalData().clone();
    DataBinder binder = new DataBinder();
    binder.setLocalData(originalProperties);
    
    // The job name is dExtraParameter, falling back to dTaskID. Any non-empty dDispositionID
    // forces dTaskID.
    String jobName = m_binder.getAllowMissing("dExtraParameter");
    if( jobName == null || jobName.equals("") ) {
      jobName = m_binder.getAllowMissing("dTaskID");
    }
    String dispositionID = m_binder.getAllowMissing("dDispositionID");
    if( dispositionID != null && !dispositionID.equals("") ) {
      jobName = m_binder.getAllowMissing("dTaskID");
    }
    String dTaskType = m_binder.getLocal("dTaskType");
    String jobDesc = m_binder.getLocal("dTaskName");
    
    ScheduledJobStorage jStorage = ScheduledJobManager.getStorage(m_workspace);
    boolean isExists = false;
    binder.putLocal("dSjName", jobName);
    // The existence check decides between updateTask and addTask further down.
    ResultSet rset = m_workspace.createResultSet("QscheduledJob", binder);
    if( !rset.isEmpty() ) {
      isExists = true;
    }
    
    String dTaskName = m_binder.getLocal("dTaskName");
    String dExtraParameter = m_binder.getLocal("dExtraParameter");
    String dInData = m_binder.getLocal("dInData");
    String dRequestedDate = m_binder.getLocal("dRequestedDate");
    String dRequestedUser = m_binder.getLocal("dRequestedUser");
    String dStatus = m_binder.getLocal("dStatus");
    String dIsRecurring = m_binder.getAllowMissing("dIsRecurring");
    String dIsImmediate = m_binder.getAllowMissing("dIsImmediate");
    String dPeriod = m_binder.getAllowMissing("dPeriod");
    String dPeriodUnits = m_binder.getAllowMissing("dPeriodUnits");
    String dIsSubscribed = m_binder.getAllowMissing("dIsSubscribed");
    // Missing values are stored as empty strings rather than being left out.
    if( dIsRecurring == null ) {
      dIsRecurring = "";
    }
    if( dIsImmediate == null ) {
      dIsImmediate = "";
    }
    if( dPeriod == null ) {
      dPeriod = "";
    }
    if( dPeriodUnits == null ) {
      dPeriodUnits = "";
    }
    
    // convert the requested date to ODBC format
    String beginTime = dRequestedDate;
    // The requested date is parsed in the binder's date format and converted to ODBC format. A
    // parse failure becomes a ServiceException.
    if( beginTime != null && beginTime.length() > 0 ) {
      try {
        Date date = m_binder.m_blDateFormat.parseDate(beginTime, null, null);
        beginTime = LocaleResources.m_odbcFormat.format(date, null);
      } catch (Exception e) {
        throw new ServiceException(e);
      }
    }
    
    // When the map table is missing or empty, no job is added or updated and no error is raised.
    DataResultSet tsMap = SharedObjects.getTable("ScheduleTaskTypeServiceScriptMap");
    if( tsMap != null && !tsMap.isEmpty() ) {
      // Column 0 holds the task type and column 1 the service script. A task type without a script
      // fails.
      Vector v = tsMap.findRow(0, dTaskType);
      String script = null;
      if( v != null ) {
        script = (String) v.elementAt(1);
      }
      if( script == null ) {
        throw new ServiceException(LocaleUtils.encodeMessage("csRmaServiceScriptNotSpecifiedForTaskType", null, dTaskType));
      }
      binder.putLocal("dSjDescription", jobDesc);
      binder.putLocal("dSjCategory", dTaskType);
      binder.putLocal("dSjInitUser", dRequestedUser);
      binder.putLocal("sjActivationScript", "<$include rma_scheduled_job_script$>");
      binder.putLocal("dSjExceptionParent", "");
      binder.putLocal("sjCommand", script);
      
      // Each Preset flag keeps the value already in the copied request data instead of recomputing
      // it.
      if( !StringUtils.convertToBool(m_binder.getLocal("UsePresetJobRecurringType"), false) ) {
        setRecurringJobType(binder, dIsRecurring);
      }
      if( !StringUtils.convertToBool(m_binder.getLocal("UsePresetJobPriority"), false) ) {
        setRmaScheduledJobPriority(binder, dIsImmediate, null);
      }
      // The interval is computed after the recurring type because isRecurringRmaJob reads dSjType.
      if( !StringUtils.convertToBool(m_binder.getLocal("UsePresetJobInterval"), false) ) {
        String interval = RecordsProcessingUtils.getScheduledJobInterval(dPeriod, dPeriodUnits, isRecurringRmaJob(binder));
        binder.putLocal("dSjInterval", interval);
        setRmaJobQueueType(binder, interval);
      }
      
      boolean isSubscribed = StringUtils.convertToBool(dIsSubscribed, false);
      if( isSubscribed ) {
        binder.putLocal("usersToSubscribe", dRequestedUser);
      }
      
      binder.putLocal("dTaskType", dTaskType);
      binder.putLocal("dTaskName", dTaskName);
      if( dExtraParameter != null ) {
        binder.putLocal("dExtraParameter", dExtraParameter);
      }
      if( dInData != null ) {
        binder.putLocal("dInData", dInData);
      }
      binder.putLocal("dRequestedDate", dRequestedDate);
      binder.putLocal("rmJobBeginTime", beginTime);
      binder.putLocal("dSjStartToken", beginTime);
      binder.putLocal("dSjState", "I");
      binder.putLocal("dSjCreateTs", beginTime);
      binder.putLocal("dRequestedUser", dRequestedUser);
      if( dStatus != null ) {
        binder.putLocal("dStatus", dStatus);
      }
      binder.putLocal("dIsRecurring", dIsRecurring);
      binder.putLocal("dIsImmediate", dIsImmediate);
      binder.putLocal("dPeriod", dPeriod);
      binder.putLocal("dPeriodUnits", dPeriodUnits);
      binder.putLocal("dSjProgress", "");
      
      if( isExists ) {
        jStorage.updateTask(binder, null, m_workspace, m_service);
      } else {
        jStorage.addTask(binder, m_workspace, m_service);
      }
      return;
    }
  }

	//////////////
	/// handler for setDispositionInputData
	//////////////
	public void setDispositionInputData() throws ServiceException {
		String categoryID = m_binder.getLocal("dCategoryID");
		boolean isNoRmaReviwer = StringUtils.convertToBool(m_binder.getLocal(
				"nonRmaReviewerRecordsOrFolders"), false);
		StringBuffer inData = new StringBuffer();
		if ((categoryID != null) && (categoryID.length() != 0)) {
			inData.append("dCategoryID=" + categoryID);
			if (isNoRmaReviwer) {
				inData.append(",nonRmaReviewerRecordsOrFolders=1");
			} else {
				inData.append(",nonRmaReviewerRecordsOrFolders=0");
			}

			String getApprovedDisp = m_binder.getLocal("getApprovedDisp");
			String getAllDispUsers = m_binder.getLocal("getAllDispUsers");
			if ((getApprovedDisp != null) && (getApprovedDisp.equalsIgnoreCase("1"))) {
				String source = m_binder.getLocal("dSource");
				if (source == null) {
					source = "";
				}
				inData.append(",getApprovedDisp=1");
				inData.append(",dSource="+source);
			}

			if ((getAllDispUsers != null) && (getAllDispUsers.equals("1"))) {
				inData.append(",getAllDispUsers=1");
			}
				m_binder.putLocal("dInData", inData.toString());
		} else {
			throw new ServiceException("!csErrorMustSpecifyFolderOrCategory");
		}
	}
	
	//////////////
	/// Checks in the output file of a scheduled screening report
	/// or freeze inclusion
	//////////////
	public void checkScheduledOutput() 
		throws ServiceException , DataException {
		if (StringUtils.convertToBool(m_binder.getAllowMissing("isScheduledScreeningReport"), false) ||
			StringUtils.convertToBool(m_binder.getAllowMissing("isScheduledFreezeInclusion"), false)) {
			String filename = m_binder.getLocal("primaryFile:path");
			if (filename == null) {
				filename =  m_binder.getLocal("rpOutputFile");
				if (filename != null) { 
					boolean isCheckin = StringUtils.convertToBool(
					m_binder.getAllowMissing("isCheckinReport"), false);
					if (!isCheckin) {
						return;
					} 
				}
			}

			String taskName = m_binder.get("dTaskName");
			if (filename == null) {
				m_service.createServiceException(null, "csRmaUnableToGetPrintableSearchResults");	
			}

			try {
				m_rmaHandler.rmaLoadAuditDefaultsEx(true,true);

				String taskID = m_binder.get("dTaskID");
				if ((taskID == null) || (taskID.length() == 0)) {
					throw new ServiceException("!csRmaTaskIDNotSpecified");
				}

				if ((taskName == null) || (taskName.length() == 0)) {
					throw new ServiceException("!csRmaTaskNameNotSpecified");
				}

				boolean isRecord = StringUtils.convertToBool(m_binder.getLocal("xIsRecord"), false);

				String docName = taskID;
				if (isRecord) {
					Date dte = new Date();
					long timestamp = dte.getTime();
					docName = "Report"+timestamp;
				}
				m_binder.putLocal("dDocName",docName);
				m_binder.putLocal("dDocTitle",taskName);
				m_binder.putLocal("xReportType","");
				m_binder.putLocal("xReportContentType","");

				try {
					m_service.setConditionVar("allowCheckout", true);
					m_service.setConditionVar("isForceCheckout", true);
					m_binder.putLocal("dodSkipCatFolderRequirement","1");
					m_binder.putLocal("skipRevisionableCheck", "1");

					RecordsProcessingUtils.checkinFile(m_binder, m_workspace, m_service, FileUtils.getName(filename), filename, isRecord, true);
				} catch (Exception e) {
					throw new ServiceException(e);
				}
				
				ResultSet docInfo = m_workspace.createResultSet("QlatestIDByName",m_binder);
				if ((docInfo == null) || (docInfo.isEmpty())) {
					throw new ServiceException("!csRmaCheckinReportResultsFailed");
				}
				String dID = ResultSetUtils.getValue(docInfo, "dID");
				if ((dID == null) || (dID.length() == 0)) {
					throw new ServiceException("!csRmaCheckinReportResultsFailed");
				}
				m_binder.putLocal("dID",dID);

				docInfo = m_workspace.createResultSet("QdocInfo", m_binder);
				if ((docInfo == null) || (docInfo.isEmpty())) {
					throw new ServiceException("!csRmaCheckinReportResultsFailed");
				}

				String revLabel = ResultSetUtils.getValue(docInfo, "dRevLabel");
				String outData = "dDocName="+docName;
				if ((revLabel != null) && (revLabel.length() > 0)) {
					outData += "&dRevLabel="+revLabel;
				}
				m_binder.putLocal("dOutData", outData);

				boolean isSubscribed = StringUtils.convertToBool(
					m_binder.getLocal("dIsSubscribed"), false);
				if (isSubscribed) {
					DataBinder docInfoBinder = new DataBinder();
					String dDocName = m_binder.getLocal("dDocName");
					docInfoBinder.putLocal("dID", dID);
					docInfoBinder.putLocal("dDocName", dDocName);

					m_binder.putLocal("dSubscriptionType", "Basic");
					m_binder.putLocal("dSubscriptionID", dDocName);
					m_binder.putLocal("cpdChild","true");
					m_binder.putLocal("cpdAdd","true");
					m_binder.putLocal("cpdModify","true");
					m_binder.putLocal("cpdDelete","true");
					m_binder.putLocal("dSubscriptionEmail", "");

					try {
						addSubscriptionUser("usersToSubscribe", "Isubscription", "user");
						addSubscriptionUser("aliasesToSubscribe", "Isubscription", "alias");
					} catch (Exception e) {
						String errorMsg = LocaleUtils.encodeMessage(
							"csAdminUnableToExecRemoteService", e.getMessage(),
							m_service, "SCREENING_REPORT");
						Report.trace("urm.scheduled",errorMsg,e);
					}
				}
				// reset the scheduled flags
				m_binder.putLocal("isScheduledScreeningReport", "0");
				m_binder.putLocal("isScheduledFreezeInclusion", "0");
			} catch (Exception e) {
				String rmaLogDir = m_rmaHandler.getRmaLogDir();
				String toFilePath = rmaLogDir + FileUtils.getName(filename);
				File toFile = new File(toFilePath);
				FileUtils.copyFile(filename,toFilePath);
				String errorMsg = LocaleUtils.encodeMessage("csRmaUnableCheckinReport", null,
					taskName, FileUtils.fileSlashes(toFile.getAbsolutePath()));
				throw new ServiceException(LocaleResources.localizeMessage(errorMsg,
					m_service), e);
			}
		}
	}


	public void addSubscriptionUser() throws DataException, ServiceException {
		String subscribedUsersName = m_currentAction.getParamAt(0);
		String query = m_currentAction.getParamAt(1);
		String userOrAlias = m_binder.getLocal("userOrAlias");
		addSubscriptionUser(subscribedUsersName, query, userOrAlias);
	}

	public void addSubscriptionUser(String subscribedUsersAliasName,
									String query, String userOrAlias) 
		throws DataException, ServiceException {
		String subscribedUsersStr = m_binder.getLocal(subscribedUsersAliasName);
		UserData defaultUserData = m_service.getUserData();
		String[] subscribedUsers = {defaultUserData.m_name};
		if (subscribedUsersStr != null) {
			subscribedUsers = subscribedUsersStr.split(",");
		}

		for (int k = 0; k < subscribedUsers.length; k++) {
			m_binder.putLocal("dName", subscribedUsers[k]);

			// obtain a valid subscription type
			String type = m_binder.getLocal("dSubscriptionType");
			if (type == null || type.length() == 0) {
				type = "Basic";
			}

			Date dte = new Date();
			String dateString = LocaleResources.localizeDate(dte, m_service);
			m_binder.putLocal("dSubscriptionCreateDate", dateString);

			// validate the type
			DataResultSet drset = SharedObjects.getTable(
				"SubscriptionTypes");
			if (drset == null) {
				String msg = LocaleUtils.encodeMessage(
					"csUnableToFindTable", null, "SubscriptionTypes");
				throw new ServiceException(msg);
			}
			if (drset.getNumRows() == 0) {
				throw new ServiceException("!csNoSubscriptionTypes");
			}
			Vector v = drset.findRow(0, type);
			if (v == null) {
				String msg = LocaleUtils.encodeMessage(
					"csSubscriptionTypeDoesNotExist", null, type);
				throw new ServiceException(msg);
			}
			String fields = (String)v.elementAt(1);
			m_binder.putLocal("dSubscriptionType", type);
			String id = getSubscriptionFieldsValues(fields);
			if (id.trim().length() == 0) {
				m_service.createServiceException(null, "!csSubscriptionRequiredCriteria");
			}

			m_binder.putLocal("dSubscriptionID", id);

			m_binder.putLocal("dSubscriptionAlias", subscribedUsers[k]);
			m_binder.putLocal("dSubscriptionAliasType", userOrAlias);

			ResultSet rset = m_workspace.createResultSet("QuserSubscription", m_binder);
			if (rset.isRowPresent()) {
				rset = null;
				if (SystemUtils.m_verbose) {
					String errorMsg = LocaleUtils.encodeMessage(
						"csUserAlreadySubscribed", "", m_service,
						"ReportSubscripion");
					Report.debug("ReportsSubscription", errorMsg, null);
				}
			} else {
				String email = m_binder.getLocal("dSubscriptionEmail");
				if ((email != null) && (email.length() > 0)) {
					// if new email address supplied, update user's
					// email address before adding to subscription
					rset = m_workspace.createResultSet("Quser", m_binder);
					if ((rset != null) && (rset.isRowPresent())) {
						m_workspace.execute("UuserEmail", m_binder);

						// change at local userdata structure for current session
						UserData userData = UserStorage.getUserData(subscribedUsers[k]);
						UserStorage.removeCachedUserData(userData.m_name);
						userData.setProperty("dEmail", email);
						m_service.setUserData(userData);
						m_binder.putLocal("dSubscriptionEmail", email);

						UserData localUserData = UserStorage.getUserData(userData.m_name);
						if (localUserData !=  null) {
							SubjectManager.notifyChanged("userlist");
							localUserData.setProperty("dEmail", email);
						}
					}
				}
				m_workspace.execute(query, m_binder);
			}
		}
	}

	protected String getSubscriptionFieldsValues(String fields) 
		throws ServiceException, DataException {
		int maxLen = 255;
		Vector subFields = StringUtils.parseArray(fields, ',', '^');
		int size = subFields.size();
		Vector v = new IdcVector();
		for (int i = 0; i < size; i++) {
			String temp = (String)subFields.elementAt(i);
			temp = temp.trim();
			if ((temp == null) || (temp.length() == 0)) {
				throw new ServiceException("!csSubscriptionInvalidFieldName");
			}
			String tempField = m_binder.get(temp);
			tempField = tempField.trim();
			if ((tempField == null) || (tempField.length() == 0)) {
				tempField = " ";
			}
			v.addElement(tempField);
		}
			
		String values = StringUtils.createString(v, ',', '^');
		if (values.length() > maxLen) {
			throw new ServiceException("!csSubscriptionTooManyFields");
		}
		return values;
	}

	public void rmaRetrieveScheduledJobHistoryInfo() throws DataException, ServiceException {
		String dSjName = m_binder.getLocal("dSjName");
		String dSjHistoryGuid = m_binder.getLocal("dSjHistoryGUID");
		if (dSjName == null) {
			throw new ServiceException("csRmaErrorJobIdWasNotFoundToRetrieveHistoryInfo");
		}
		DataResultSet jobdrs = new DataResultSet();
		ResultSet rset; 

		if ((dSjHistoryGuid != null) && (dSjHistoryGuid.length() != 0)) {
			rset = m_workspace.createResultSet("QScheduledJobHistoryRma", m_binder);
			jobdrs.copy(rset);			
		} else {
			rset = m_workspace.createResultSet("QallScheduledJobHistoryRma", m_binder);
			jobdrs.copy(rset);			
		}

		// when nothing is returned, fall back to the job history by job name
		if (jobdrs.getNumRows() == 0) {
			rset = m_workspace.createResultSet("QScheduledJobsHistoryBydsjName",m_binder);
			jobdrs = new DataResultSet();
			jobdrs.copy(rset);
		}

		if (jobdrs.getNumRows() == 0) {
			throw new ServiceException("csRmaErrorJobIdWasNotFoundToRetrieveHistoryInfo");
		}

		jobdrs.first();
		Properties props = jobdrs.getCurrentRowProps();
		m_binder.m_localData.putAll(props);
		m_binder.addResultSet("ScheduledJobHistory", jobdrs);
	}

	public void saveScheduledJobOutMessage() throws DataException, ServiceException {
		String dirType = m_binder.getLocal("dirType");
		if (dirType == null) {
			m_binder.putLocal("dirType", "RMA");
			dirType = "RMA";
		}
		String inData = m_binder.getLocal("dInData");
		PluginFilters.filter("getReportDir", m_workspace, m_binder, m_service);
		String reportDir = m_binder.getLocal("reportDir");

		if (dirType.equalsIgnoreCase("RMAFreeze") && 
			((reportDir == null) || reportDir.length() == 0)) {
			reportDir = NorraNoHandler.getRmaFreezeDir();
		} 

		if ((reportDir == null) || (reportDir.length() == 0)) {
			reportDir = NorraNoHandler.getRmaReportDir();
		}

		String reportFilePath = NorraNoHandler.getReportFilePath(inData, reportDir);

		DataBinder tempBinder = new DataBinder();
		ResourceUtils.serializeDataBinder(FileUtils.getParent(reportFilePath),
			FileUtils.getName(reportFilePath), tempBinder, false, false);
		boolean isWrite = true;
		boolean mustExist = true;
		String dOutData = m_binder.getLocal("dOutData");
		if (dOutData == null) {
			dOutData = "";
		}
		tempBinder.putLocal("dOutData", dOutData);
		ResourceUtils.serializeDataBinder(FileUtils.getParent(reportFilePath),
			FileUtils.getName(reportFilePath), tempBinder, isWrite, mustExist);	
	}


	//-----------
	// Launch edit external items child items
	//-----------

	public void editExternalContainedWithinItems() throws ServiceException, 
	DataException {
		String childContianerQuery = "QobjectChildrenForBothContainers";

		String dSource = m_binder.getLocal("dSource");
		if ((dSource == null) || (dSource.length() == 0) || 
			(!dSource.equalsIgnoreCase("Physical"))) {
			return;
		}
		boolean isCheckLastModifiedDate = StringUtils.convertToBool(
			m_binder.getLocal("isCheckLastModifiedDate"), false);
		String dID = m_binder.getLocal("dID");
		editExternalContainedWithinItemsEx(dSource, childContianerQuery, null, dID, isCheckLastModifiedDate);

	}

	Properties m_tblForDoSubServiceOnAllItemsInContainer = new Properties ();
	protected void editExternalContainedWithinItemsEx(String dSource, 
													  String query, 
													  Vector childList, 
													  String dID,
													  boolean isCheckLastModifiedDate)
		throws ServiceException, DataException {
		if (m_tblForDoSubServiceOnAllItemsInContainer.containsKey(dID)) {
			return;
		}

		m_tblForDoSubServiceOnAllItemsInContainer.put(dID, dID);
		String parentID = dID;
		String extdID = null;
		if (childList == null) {
			updateItemsInContainer(dSource, parentID, isCheckLastModifiedDate);
		}

		Properties originalLocalData = (Properties)m_binder.getLocalData().clone();
		ResultSet temp = m_workspace.createResultSet((dSource + query), m_binder);
		DataResultSet childRset = new DataResultSet();
		if (temp == null || temp.isEmpty()) {
			return;
		}
		childRset.copy(temp);
		childRset.first();
		while (childRset.isRowPresent()) {
			extdID = ResultSetUtils.getValue(childRset, "dID");
			if ((extdID != null) && (extdID.length() > 0)) {
				if (childList != null) {
					childList.addElement(extdID);
				}
				m_binder.putLocal("dID",extdID);
				editExternalContainedWithinItemsEx(dSource, query, childList, 
					extdID, isCheckLastModifiedDate);
			}
			childRset.next();
		}
		m_binder.setLocalData(originalLocalData);
	}

	protected void updateItemsInContainer(String dSource, String extdID,
										  boolean isCheckLastModifiedDate) 
		throws ServiceException, DataException {
		Properties oldLocalData = (Properties)m_binder.getLocalData().clone();
		String updateQuery = dSource+"UrecordProcessStateCheckLastModified";
		if (!isCheckLastModifiedDate) {
			updateQuery = dSource+"UrecordProcessState";
		}
		m_binder.putLocal("dID",extdID);
		m_workspace.execute(updateQuery,m_binder);
		m_binder.setLocalData(oldLocalData);
	}


	protected boolean physicalItemsNotObtainable(Workspace ws, DataBinder binder,
										  DataResultSet docInfo, String dSource,
										  String dID, boolean isDispositionAction) 
		throws ServiceException, DataException {
		boolean isNotObtainable = false;
		String rootParentID = ResultSetUtils.getValue(docInfo, "dRootParentID");
		int childStatus = NumberUtils.parseInteger(
			ResultSetUtils.getValue(docInfo, "dChildStatus"), 0);
		boolean hasRootParent = false;
		if ((rootParentID != null) && (rootParentID.length() > 0) &&
			(!rootParentID.equals("-1"))) {
			hasRootParent = true;
			Properties props = new Properties();
			PropParameters arg = new PropParameters(props);
			props.put("dID", rootParentID);
			ResultSet itemRS = ws.createResultSet((dSource + "QexternalDocInfo"), arg);
			DataResultSet itemDRS = new DataResultSet();
			itemDRS.copy(itemRS);
			if (itemDRS.isRowPresent()) {
				childStatus = NumberUtils.parseInteger(
					ResultSetUtils.getValue(itemDRS, "dChildStatus"), 0);
			}
		}
		if ((childStatus & 1) != 0) {
			isNotObtainable = true;
			Report.trace("rma.disposition","The item is not obtainable - Child is Frozen",null);
		}
		if (((childStatus & 2) != 0) & isDispositionAction) {
			isNotObtainable = true;
			Report.trace("rma.disposition","The item is not obtainable - Child is not obtainable.",null);
		}

		if (!isNotObtainable && !hasRootParent) {
			String xIsFrozen = ResultSetUtils.getValue(docInfo, "xDerivedIsFrozen");
			if ((xIsFrozen != null) && (xIsFrozen.equals("1"))) {
				isNotObtainable = true;
				Report.trace("rma.disposition","The item is not obtainable - Item is frozen.",null);
			}

			if (!isNotObtainable & isDispositionAction) {
				String resQuery = "QrequestItemsNotObtainable";
				Properties props = new Properties();
				PropParameters arg = new PropParameters(props);
				props.put("dID", dID);
				ResultSet rset = m_workspace.createResultSet(resQuery, arg);
				if (rset != null) {
					if (!rset.isEmpty()) {
						isNotObtainable = true;
						Report.trace("rma.disposition","The item is not obtainable - The item is in a request (checkedout, overdue, not found).",null);
					}
				}
			}
		}

		return isNotObtainable;
	}

	public void checkAndSetFilterExternalItemsFlag() throws DataException, ServiceException {
		boolean isGlobal = StringUtils.convertToBool(m_binder.getAllowMissing("isGlobalAction"), false);
		if (isGlobal) {
			return;
		}
		String source = m_binder.getActiveAllowMissing("dSource");
		if ((source != null) && (source.length() > 0)) {
			m_service.setConditionVar("OnlyGetItemsFromsOneExternalSource", true);
			m_binder.putLocal("desiredSourceName", source);

		}
	}

	public void checkAndSetOnlyInternalItemsFlag() throws DataException, ServiceException {
		boolean isGlobal = StringUtils.convertToBool(m_binder.getAllowMissing("isGlobalAction"), false);
		if (isGlobal) {
			return;
		}
		
		String source = m_binder.getActiveAllowMissing("dSource");
		if ((source == null) || (source.length() == 0)) {
			m_service.setConditionVar("OnlyGetInternalItems", true);
		}
	}

  /**
   * @service Marks revisions dirty.
   * @throws DataException
   * @throws ServiceException
   */
  public void markAllRevisionsDirty()
		throws DataException, ServiceException
  {
 	String resultsetName = m_currentAction.getParamAt(0);
 	
 	if(resultsetName != null && resultsetName.length() > 0)
 	{
 	  ResultSet resultset = m_binder.getResultSet(resultsetName);
 	  if (null == resultset)
 	  {
 	    // A missing result set makes this a no-op.
 	    return;
 	  }
 	  
 	  DataResultSet newResultSet = new DataResultSet();
 	  newResultSet.copy(resultset);
 	  
 	  boolean isRecord = StringUtils.convertToBool(ResultSetUtils.getValue(newResultSet, 
 	      "xIsRecord"), false);
 	  // Records are left untouched, and only non-record items are marked.
 	  if(isRecord)
 	  {
 		return;
 	  }
 	  
 	  String dDocName = ResultSetUtils.getValue(newResultSet, "dDocName");
 
 	  String currentTime = LocaleUtils.formatODBC(new Date());
 	  Properties queryProps = new Properties();
 	  queryProps.put("dDocName", dDocName);
 	  queryProps.put("dRmaProcessState", "O");
 	  queryProps.put("dLastModifiedDate", currentTime);
 	  // Each call assigns a fresh random segment ID. The same parameters feed both updates.
 	  queryProps.put("dRmaSegmentID", RecordsProcessingUtils.getRandomRmaSegmentID());
 
 	  PropParameters args = new PropParameters(queryProps);
 	  m_workspace.execute("UrecordSegmentIDbyDocName", args);		
 	  m_workspace.execute("UrecordProcessStateByDocName", args);
 	}
  }
  
  /**
   * @service Processes scheduled freeze.
   * @throws ServiceException
   * @throws DataException
   */
  public void processScheduledFreeze() 
		  throws ServiceException, DataException
  {
	boolean isManual = false;
    // This is set before any freeze command runs, so each of them sees it.
    m_binder.putLocal("DoNotThrowException", "1");
	    
	if (m_currentAction.getNumParams() > 0 
			&& m_currentAction.getParamAt(0).equalsIgnoreCase("isManual"))
	{
		isManual	= true;
	}
		
	try
	{
	  boolean isScheduledFreezeInclusion = StringUtils.convertToBool(m_binder
			  .getAllowMissing("isScheduledFreezeInclusion"), false);
	    StringUtils.convertToBool(m_binder
	    		.getAllowMissing("isScheduleFreezeInternal"), false);
	    boolean isScheduleFreezeExternal = StringUtils.convertToBool(m_binder
	    		.getAllowMissing("isScheduleFreezeExternal"), false);
	  String reportTemplate = m_binder.getAllowMissing("rpReportTemplate");
	  
	    // Only one branch runs: inclusion wins over external, and anything else runs the scheduled
	    // internal freeze.
	    if(isScheduledFreezeInclusion)
	    {
	    	m_binder.putLocal("dIsFreezeInclusion", "0");
	        RecordsProcessingUtils.runCommand(m_service, m_binder
					, "FREEZE_SEARCH_RESULTS");
	        
	        /* Apply internal report template to the freeze results */
	        m_binder.putLocal("rpReportType", "InternalContent");
		    // The default template applies only when the request named none.
		    if(reportTemplate == null || reportTemplate.length() <= 0)
		    {
		    	m_binder.putLocal("rpReportTemplate", 
		    			SharedObjects.getEnvironmentValue("rpDefaultInternalReportTemplate"));
		    }
	    }
	    else if(isScheduleFreezeExternal)
	    {
	    	RecordsProcessingUtils.runCommand(m_service
	    			, m_binder, "FREEZE_SCHEDULED_FREEZE_EXTERNAL_SEARCH_RESULTS");

	    	m_binder.putLocal("rpReportType", "Physical");

	    	// The external items are renamed to SearchResults so the report step reads them under
	    	// the same name as the other branches.
	    	RecordsProcessingUtils.renameResultSet(m_binder, "EXTERNAL_ITEMS", "SearchResults");
	    	if(reportTemplate == null || reportTemplate.length() <= 0)
	    	{
			    m_binder.putLocal("rpReportTemplate", 
			    		SharedObjects.getEnvironmentValue("rpDefaultExternalReportTemplate"));
	    	}
	    }
	    else
	    {
	        RecordsProcessingUtils.runCommand(m_service, m_binder
					, "FREEZE_SCHEDULED_FREEZE_SEARCH_RESULTS");
	    
	        /* Apply internal report template to results of scheduled freeze internal command*/
		    m_binder.putLocal("rpReportType", "InternalContent");
		    if(reportTemplate == null || reportTemplate.length() <= 0)
		    {
		    	m_binder.putLocal("rpReportTemplate",
		    			SharedObjects.getEnvironmentValue("rpDefaultInternalReportTemplate"));
		    }
		  }
	    
	    boolean RunFreezeSearchResultsReport = SharedObjects.getEnvValueAsBoolean("RunFreezeSearchResultsReport", false);
	    if (RunFreezeSearchResultsReport)
	    {
	        RecordsProcessingUtils.runCommand(m_service, m_binder, "RUN_SCHEDULED_FREEZE_REPORT");
	    }
	    
	    // Only manual runs report completion through the binder.
	    if(isManual)
	    {
	    	m_binder.putLocal("isCompleted", "1");
	    	m_binder.putLocal("isProcessing", "0");
	    }

        // A ServiceException from this check is handled by the catch below like any other. The
        // limit defaults to 10.
        CUCommonUtils.cuExceptionNumErrorExceededLimitInService(m_service
        		, SharedObjects.getEnvironmentInt(
        		"MaximumErrorsToMarkScheduledJobFailed", 10));
	}
	catch(ServiceException e)
	{
		String localizedMsg = LocaleResources.localizeMessage(
		  e.getMessage(), m_service);
		SystemUtils.err(e, localizedMsg);

		String msg = CUCommonUtils.getAllExceptionMessages(e, 3);
		// dOutData holds "StatusCode=-1" and the message on separate lines.
		m_binder.putLocal("dOutData", "StatusCode=-1\nStatusMessage=" + msg);
		m_binder.putLocal("isCompleted", "0");
		m_binder.putLocal("isProcessing", "0");

		// A manual run swallows the error and leaves the status in dOutData. A scheduled run saves
		// the job message and rethrows, so the job is seen as failed.
		if(!isManual)
		{
			saveScheduledJobOutMessage();

		    throw new ServiceException(msg);
		}
	}
  }
  
  /**
   * @service Notifies disposition approval.
   */
  public void notifyDispositionApproval()
  {
    // Subscribers are notified only when the condition variable is true.
    if (m_service.isConditionVarTrue("NotifyDispositionApproval"))
    {
      SubjectManager.notifyChanged("dispositionapproval");
    }
  }
  
  public DataResultSet sortParallelDispositionActions(
      DataResultSet sortedTopDispActions, DataResultSet allDispositionRules)
      	throws ServiceException, DataException
  {
    DataResultSet sortedDispActions = new DataResultSet();
    sortedDispActions.copyFieldInfo(allDispositionRules);
    String dispID;
    
    for(sortedTopDispActions.first(); sortedTopDispActions.isRowPresent();
          sortedTopDispActions.next())
    {
      dispID = sortedTopDispActions.getStringValueByName(
          "dDispositionID");
     
      // The matching row only decides whether a chain is walked for this top action; the walk
      // itself reads from allDispositionRules' current row.
      Vector row = allDispositionRules.findRow(0,
          dispID);
      
      if(row != null)
      {
        String previousID = "";
        String currentDispID;
        
        // Follow the chain of actions that each point to the previous one
        while(allDispositionRules.isRowPresent())
        {
          currentDispID = allDispositionRules.getStringValueByName(
              "dPreviousID");
          if(!currentDispID.equalsIgnoreCase(previousID))
          {
            break;
          }
          previousID = allDispositionRules.getStringValueByName(
              "dDispositionID");
          sortedDispActions.addRow(allDispositionRules.getCurrentRowValues());
          allDispositionRules.next();
        }
      }
    }
    
    return sortedDispActions;
  }
  
  /**
   * Gets user and admin vital record pending vital list.
   *
   * @throws ServiceException
   * @throws DataException
   */
  public void rmaGetPendingVitalListContents()
                      throws ServiceException, DataException
  {
	// The first parameter names the result set to fill, and without it nothing happens.
	if (m_currentAction.getNumParams() > 0)
	{
	  rmaGetVitalAndDispositionListContentsEx(true); // IS vital
	}
  }
  
  /**
   * Gets admin or user disposition listing content.
   *
   * @throws DataException
   * @throws ServiceException
   */
  public void rmaGetDispositionListContents()
                      throws DataException, ServiceException
  {
	if (m_currentAction.getNumParams() > 0)
	{
	  rmaGetVitalAndDispositionListContentsEx(false);
	}
  }
  
  private void rmaGetVitalAndDispositionListContentsEx
                    (boolean isVital)
                      throws DataException, ServiceException
  {
	boolean showCopyItems = StringUtils.convertToBool(m_binder
				.getAllowMissing("showCopyItems"), false);
	boolean showCopyItemsOnly = StringUtils.convertToBool(m_binder
				.getAllowMissing("showCopyItemsOnly"), false);
	
	String sourceFilter = m_binder.getAllowMissing("dSource");
	String internalString = SharedObjects.getEnvironmentValue("IDC_Name");
	boolean isSourceFiltered = false;
	  
	if(sourceFilter != null && sourceFilter.length() > 0)
	{
	  isSourceFiltered = true;
	}
	  
	String rsetName = m_currentAction.getParamAt(0);
	
	m_rmaCommonHandler.createResultSetFromDataSource(); // Internal
	// This relies on the internal query having stored its rows under the result set named by the
	// first parameter.
	DataResultSet contentRS = (DataResultSet) m_binder.getResultSet(rsetName);
	boolean isInternalVital = false;
	
	// Source columns are added only when rows exist, and every row gets the internal name as both
	// its value and its display value.
	if(!contentRS.isEmpty())
	{
	  FieldInfo field = new FieldInfo();
	  field.m_name = "DCONTENTSOURCE";
	  field.m_type = 6;
	  Vector finfo = new Vector();
	  finfo.add(field);
	  
	  FieldInfo field2 = new FieldInfo();
	  field2.m_name = "DCONTENTSOURCEDISP";
	  field2.m_type = 6;
	  finfo.add(field2);
	  contentRS.mergeFieldsWithFlags(finfo, 3);
      int index = contentRS.getFieldInfoIndex("DCONTENTSOURCE");
      int index_disp = contentRS.getFieldInfoIndex("DCONTENTSOURCEDISP");
      contentRS.fillField(index, internalString);
      contentRS.fillField(index_disp, internalString);
      
      // Fill in "Vital Reviewer" field
      if(isVital)
      {
       	isInternalVital = true;
       	if(showCopyItems || showCopyItemsOnly)
        {
          rmaFillInVitalReviewer(contentRS, null);
        }
      }
	}
	  
	// Internal rows are dropped when only copy items are wanted, or when a source filter names
	// something other than this server's IDC_Name.
	if(showCopyItemsOnly)
	{
	  contentRS.removeAll();
	}
	else if(isSourceFiltered && !sourceFilter.equals(internalString))
	{
	  contentRS.removeAll();
	}
			  
	DataResultSet sourceRS = null;
	String sourceSetName = null;
			  
	// A second parameter names the source table in the binder. Otherwise the shared ExternalSource
	// table is used.
	if(m_currentAction.getNumParams() > 1)
	{
	  sourceSetName = m_currentAction.getParamAt(1);
	  sourceRS = (DataResultSet)m_binder.getResultSet(sourceSetName);
	}
	else
	{
	  sourceRS = SharedObjects.getTable("ExternalSource");
	}
	  	  	  	  
	if(sourceRS != null)
	{
	  String sourceName;
	  
	  DataResultSet tempRS;
	  FieldInfo field;
	  Vector finfo;
	  
	  for(sourceRS.first(); sourceRS.isRowPresent(); 
	  			sourceRS.next())
	  {
	    sourceName = sourceRS.getStringValueByName("sourceName");
	      
	    // With a filter set, only the matching source is queried. Without one, every source is.
	    if(isSourceFiltered && isSourceFiltered && sourceFilter.equals(sourceName))
	    {
	      ;
	    }
	    else if(isSourceFiltered)
	    {
	      continue;
	    }
	      
	    m_binder.putLocal("sourceName", sourceName);
	    m_rmaCommonHandler.setTableNameEx("ContentRetentionSteps", 
	          sourceName, "RS");
	    if(isVital)
	    {
		   // For vital lists each source is queried through its own user vital review data source.
		   m_binder.putLocal("dataSource", sourceName + "UserVitalReviewRecords");			
	    }

	    m_rmaCommonHandler.createResultSetFromDataSource(); // External
	    tempRS = (DataResultSet)m_binder.getResultSet(rsetName);
		    
	    // External rows get reviewers only when showCopyItems is set. Internal rows above also get
	    // them with showCopyItemsOnly.
	    if (showCopyItems && isVital)
	    {
	      rmaFillInVitalReviewer(tempRS, sourceName);
	    }

	    if(!tempRS.isEmpty())
	    {
	      field = new FieldInfo();
	      field.m_name = "DCONTENTSOURCE";
	      field.m_type = 6;
	      finfo = new Vector();
	      finfo.add(field);

	      FieldInfo field2 = new FieldInfo();
	      field2.m_name = "DCONTENTSOURCEDISP";
	      field2.m_type = 6;
	      finfo.add(field2);
      	  tempRS.mergeFieldsWithFlags(finfo, 3);
	      int index = tempRS.getFieldInfoIndex("DCONTENTSOURCE");
          int index_disp = tempRS.getFieldInfoIndex("DCONTENTSOURCEDISP");
          tempRS.fillField(index, sourceName);
          tempRS.fillField(index_disp, sourceName);
	    }

	    // Each side first takes the other's columns, so both sets carry the same fields before the
	    // external rows are merged into contentRS.
	    contentRS.mergeFields(tempRS);
	    tempRS.mergeFields(contentRS);
	    contentRS.merge(null, tempRS, false);
	  }
	}
			  
	// This is set only for vital lists whose internal query returned rows. When the action names
	// a source table, the internal name is added to it and it is republished under sourceSetName.
	if(isInternalVital)
	{
	  if(sourceSetName != null)
	  {
	    Vector row = new Vector();
	    row.add(internalString);
	    sourceRS.addRow(row);

	    m_binder.addResultSet(sourceSetName, sourceRS);
	  }

	  m_rmaHandler.rmaGetObjectItemContentsUrl(contentRS);
	}
		
	// Get access privileges
	m_rmaSecurityHandler.rmaGetAccessPrivilegesOnChildEntriesEx(contentRS, 
		  false, true, false); 
	  	  	  	  
	m_binder.addResultSet(rsetName, contentRS);
  }
  
  private void rmaFillInVitalReviewer(DataResultSet drs, String sourceName)
			throws DataException, ServiceException
  {
    // A null source means internal content, so the query name is just "QpendingVitalUser".
    // External sources prefix their name.
    if(sourceName == null)
    {
      sourceName = "";
    }
    
    int index = drs.getFieldInfoIndex("dVitalReviewer");
    
    // The reviewer column is added only when missing, so repeat calls don't duplicate it.
    if(index == -1)
    {
      FieldInfo field = new FieldInfo();
	  field.m_name = "dVitalReviewer";
	  field.m_type = 6;
	  Vector finfo = new Vector();
	  finfo.add(field);
	  drs.mergeFieldsWithFlags(finfo, 
				3);
	  
	  index = drs.getFieldInfoIndex("dVitalReviewer");
    }
    
    String objId, reviewer;
    DataBinder db = new DataBinder();
    db.putLocal("dObjectType", "record");
    
    for (drs.first(); drs.isRowPresent(); drs.next())
    {
      objId = drs.getStringValueByName("dDocName");
      db.putLocal("dObjectID", objId);
      
      ResultSet rset = m_workspace.createResultSet(sourceName 
    		  + "QpendingVitalUser", db);
      
      // Only the first match is used. Rows with no match keep their current reviewer value.
      if(rset.first())
      {
    	reviewer = rset.getStringValueByName(
	    		"dVitalReviewer");
    	drs.setCurrentValue(index, reviewer);
      }
    }
  }
  
  /**
   * @service External vital and disposition event copy list.
   * @throws DataException
   * @throws ServiceException
   */
  public void rmaGetPendingVitalEventCopyList()
  		throws DataException, ServiceException
  {
	if (m_currentAction.getNumParams() > 2)
	{
	  boolean showCopyItems = StringUtils.convertToBool(m_binder
				.getAllowMissing("showCopyItems"), false);
	  boolean showCopyItemsOnly = StringUtils.convertToBool(m_binder
				.getAllowMissing("showCopyItemsOnly"), false);
	  
	  if (showCopyItems || showCopyItemsOnly)
	  {
  	    String serviceName = m_currentAction.getParamAt(0);
	    // Parameters are the service name, the copy set prefix, then one "name.type" entry per
	    // result set.
	    String prefix = m_currentAction.getParamAt(1);	  
		int numResultSets = m_currentAction.getNumParams() - 2;
	  
	    for (int i = 0; i < numResultSets; i++)
		{
		  String[] param = m_currentAction.getParamAt(i + 2).split("\\.");
		
		  // A parameter without a "." stops this entry and every later one, not just this one.
		  if (param.length < 2) return;
		 
		  String rsetName = param[0];
		  String rsetType = param[1];
		  String colKey = null;
		  String sortKey = null;
		  
		  if (rsetType.equalsIgnoreCase("folder"))
		  {
		    colKey = "dFolderID";
		    sortKey = "dVitalReviewer";
		  }
		  else if (rsetType.equalsIgnoreCase("content"))
		  {
		    colKey = "dID";
		    sortKey = "xVitalReviewer";
		  }
		  else if (rsetType.equalsIgnoreCase("sources"))
		  {
		    colKey = "sourceName";
		    sortKey = "sourceName";
		  }
		  else if (rsetType.equalsIgnoreCase("disposition"))
		  {
			colKey = "dDispositionID";
			sortKey = "dDocAuthor";
		  }
		
	      // The service runs once per result set entry, so each entry sees freshly built result
	      // sets.
	      m_service.executeService(serviceName);
	    
	      DataResultSet drset = (DataResultSet) m_binder.getResultSet(rsetName);
		
	      if (showCopyItemsOnly)
		  {
		    drset.removeAll();
	      }
	    
		  // The copy set is named by the prefix plus the result set name. For example, prefix
		  // "Copy" with entry "FOLDERS.folder" reads "CopyFOLDERS", merges it on dFolderID, drops
		  // it from the binder and sorts FOLDERS by dVitalReviewer.
		  DataResultSet copyDrset = (DataResultSet) m_binder.getResultSet(prefix + rsetName);
		
		  String[] copyFields = {"dIsCopyAction"};
		  DataBinder data = new DataBinder();
		  data.putLocal("dIsCopyAction", "1");
		  ResultSetUtils.addColumnsWithDefaultValues(copyDrset, data, copyFields, copyFields);
		
		  drset.mergeFields(copyDrset);
		  drset.merge(colKey, copyDrset, false);
		
		  m_binder.removeResultSet(prefix + rsetName);
		
		  String[] key = {sortKey};
		  ResultSetUtils.sortResultSet(drset, key);		
		}
	  }
	}
  }
  
  /**
   * @service Retrieves pending completion vital and disposition events.
   * @throws DataException
   * @throws ServiceException
   */
  public void rmaGetPendingCompletionEventList()
  					throws DataException, ServiceException
  {
	boolean showCopyItems = StringUtils.convertToBool(m_binder
			.getAllowMissing("showCopyItems"), false);
	boolean showCopyItemsOnly = StringUtils.convertToBool(m_binder
				.getAllowMissing("showCopyItemsOnly"), false);
	  
	String dataSource = m_binder.getAllowMissing("dataSource");
	  
	String resultName = m_binder.getAllowMissing("resultName");
  
	// Without both dataSource and resultName, nothing is added to the binder.
	if (dataSource == null || dataSource.length() == 0
		  			|| resultName == null || resultName.length() == 0)
	{
	  return;
	}

	DataResultSet compEventList = new DataResultSet();

	if (!showCopyItemsOnly)
	{
	  compEventList = rmaGetPendingCompletionEventListEx(dataSource, resultName, false);
	}
	  
	if (showCopyItems || showCopyItemsOnly)
	{
	  if (showCopyItemsOnly)
	  {
	  	compEventList = rmaGetPendingCompletionEventListEx(dataSource, resultName, true);
	  }
	  else
	  { 
		// With both flags off only regular events are returned. showCopyItems merges copy events
		// in on dDispositionID, and showCopyItemsOnly returns copy events alone.
		compEventList.merge("dDispositionID", 
			    rmaGetPendingCompletionEventListEx(dataSource, resultName, true), false);
	  }
	}
	  
	m_binder.addResultSet(resultName, compEventList);
  }
  
  public DataResultSet rmaGetPendingCompletionEventListEx(
      String dataSource, String resultName, boolean isCopyAction)
		throws ServiceException, DataException
  {
    if(isCopyAction)
    {
      // The flag stays set for every query this call runs and is cleared before it returns.
      m_binder.putLocal("nonRmaReviewerRecordsOrFolders", "1");
    }
    
    boolean isSourceFiltered = false;
    String filterSource = m_binder.getAllowMissing("dSource");
    if(filterSource != null && filterSource.length() > 0)
    {
      isSourceFiltered = true;
    }
       
    String internalString = SharedObjects.getEnvironmentValue("IDC_Name");
    m_rmaCommonHandler.createResultSetFromDataSource(); // Internal
    DataResultSet compEventList = (DataResultSet)m_binder.getResultSet(resultName);
    
    // OBJECT_SOURCES is reused if present, so sources accumulate across calls. The findValue
    // checks keep each name once.
    DataResultSet eventSources = (DataResultSet)m_binder.getResultSet("OBJECT_SOURCES");
    if(eventSources == null)
    {
      eventSources = new DataResultSet();
      FieldInfo sourceField = new FieldInfo();
      sourceField.m_name = "sourceName";
      sourceField.m_type = 6;
      Vector sourceFinfo = new Vector();
      sourceFinfo.add(sourceField);
      eventSources.mergeFieldsWithFlags(sourceFinfo, 3);
    }
    
    if(!compEventList.isEmpty())
    {
      // Filtering on another source empties the internal rows, but the internal source is still
      // listed in OBJECT_SOURCES because it has events.
      if(isSourceFiltered && !filterSource.equalsIgnoreCase(internalString))
      {
        compEventList.removeAll();
      }
      
      if(ResultSetUtils.findValue(eventSources, "sourceName", internalString,
          "sourceName") == null)
      {
        Vector row = new Vector();
        row.add(internalString);
        eventSources.addRow(row);
      }
    }
    
    DataResultSet drs = SharedObjects.getTable("ExternalSource");
        
    if(drs != null)
    {
          
	  DataResultSet tempEventList;
	  String sourceName;
		  
      for(drs.first(); drs.isRowPresent(); drs.next())
      {
        sourceName = drs.getStringValueByName(
						"sourceName");
        // Each external source has its own data source, named by the source plus the base name.
        // For example, source "Ext1" with dataSource "PendingEvents" queries "Ext1PendingEvents".
        m_binder.putLocal("dataSource", 
			  			sourceName + dataSource);

        m_rmaCommonHandler.createResultSetFromDataSource(); // External
        tempEventList = (DataResultSet)m_binder.getResultSet(resultName);
        
        if(!tempEventList.isEmpty())
        {
          if(!isSourceFiltered ||
              (isSourceFiltered && filterSource.equalsIgnoreCase(sourceName)))
          {
            compEventList.mergeFields(tempEventList);
            tempEventList.mergeFields(compEventList);
            compEventList.merge(null, tempEventList, false);
          }
          
          if(ResultSetUtils.findValue(eventSources, "sourceName", sourceName,
              "sourceName") == null)
          {
            Vector row = new Vector();
            row.add(sourceName);
            eventSources.addRow(row);
          }
        }
      }
    }
    
    // The sources list is published, sorted by name, only when at least one source had events.
    if(!eventSources.isEmpty())
    {
      String[] key = {"sourceName"};
      ResultSetUtils.sortResultSet(eventSources, key);
      m_binder.addResultSet("OBJECT_SOURCES", eventSources);
    }
    
    // The loop above replaced dataSource with per-source names. The base name is put back and the
    // copy flag cleared so a second call starts from the same inputs.
    m_binder.putLocal("dataSource", dataSource);
    m_binder.putLocal("nonRmaReviewerRecordsOrFolders", "");
    return compEventList;
  }
  
  /**
   * @service Checks for ERM Freeze Failed Errors.
   * @throws ServiceException
   * @throws DataException
   */
  public void rmaCheckForErmFreezeFailedErrors() 
		  		throws ServiceException, DataException
  {
    // JSON requests skip these checks, so neither flag is set for them.
    boolean isJsonRequest = StringUtils.convertToBool(m_binder.getAllowMissing("IsJson"), false);
    
    if (false == isJsonRequest)
    {    
      boolean isFreezeFailedPresent = false;
      boolean isFreezeFailedCopyPresent = false;
      // The checks below overwrite resultName, dataSource, dRequestedUser and other locals. The
      // whole local data is cloned here so it can be put back afterwards.
      Properties oldProps = (Properties) m_binder.getLocalData().clone();    
    
      String dataSource = "ExternalFailedFreezeErrorList";
      String resultName = "tmpExternalFailedFreezeErrorList";
      m_binder.putLocal("resultName", 
          resultName);
      m_binder.putLocal("IsNavigation", "1");
      m_binder.putLocal("uniqueKeyColumns", "");
      m_binder.putLocal("dRequestedUser", 
          m_binder.getLocal("dUser"));
      m_binder.putLocal("nonRmaReviewerRecordsOrFolders", "0");
      DataResultSet tempDRset;
      String sourceName;
      
      // Check for freeze failed entries
      DataResultSet drs = SharedObjects.getTable("ExternalSource");
          
      if(drs != null)
      {
        // Scanning stops at the first source with failed freeze entries. The second pass repeats
        // the scan for copy entries.
        for(drs.first(); drs.isRowPresent(); drs.next())
        {
          sourceName = drs.getStringValueByName("sourceName");
          m_binder.putLocal("dataSource", 
              sourceName + dataSource);

          m_rmaCommonHandler.createResultSetFromDataSource(); // External
          tempDRset = (DataResultSet)m_binder.getResultSet(resultName);        
          if(!tempDRset.isEmpty())
          {
            isFreezeFailedPresent = true;
            break;
          }
        }
        // Check again for freeze failed copy entries
        m_binder.putLocal("nonRmaReviewerRecordsOrFolders", "1");
        
        for(drs.first(); drs.isRowPresent(); drs.next())
        {
          sourceName = drs.getStringValueByName("sourceName");
          m_binder.putLocal("dataSource", 
              sourceName + dataSource);

          m_rmaCommonHandler.createResultSetFromDataSource(); // External
          tempDRset = (DataResultSet)m_binder.getResultSet(resultName);
          if(!tempDRset.isEmpty())
          {
            isFreezeFailedCopyPresent = true;
            break;
          }
        }
      }
    
      // The flags are set after the restore so they survive it. They are only ever set to "1",
      // never cleared here.
      m_binder.setLocalData(oldProps);
    
      if(isFreezeFailedPresent)
      {
        m_binder.putLocal("isFreezeFailedPresent", "1");
      }              
  
      if(isFreezeFailedCopyPresent)
      {
        m_binder.putLocal("isFreezeFailedCopyPresent", "1");
      }
    }
  }

    public void rmaMarkRelatedContent() throws ServiceException, DataException
    {
        // Parameter 0 names the result set of items whose related content is marked.
        if (m_currentAction.getNumParams() > 0)
        {
            String rsetName = m_currentAction.getParamAt(0);
            StringBuilder relationsToMark = new StringBuilder();
            // Missing or unparsable means only the listed relations are marked.
            boolean isMarkAllRelations = StringUtils.convertToBool(m_binder.getAllowMissing("IsMarkAllRelations"), false);
            if (!isMarkAllRelations)
            {
                String[] tmpRelations = m_binder.getAllowMissing("RelationsToMark").split(",");
                for (int i = 0; i < tmpRelations.length; ++i)
                {
                    DataBinder db = new DataBinder();
                    db.putLocal("dLinkTypeName", tmpRelations[i]);
                    ResultSet rset = m_workspace.createResultSet("QrelatedTypesByName", db);
                    if (rset.first())
                    {
                        // Each ID gets a leading comma, so two matches give ",3,7". The split in
                        // rmaMarkRelatedContentEx yields an empty first element, which it skips.
                        // Names with no matching link type are dropped.
                        relationsToMark.append(",").append(rset.getStringValueByName("dLinkTypeID"));
                    }
                }
            }
            rmaMarkRelatedContentEx(rsetName, relationsToMark.toString(), isMarkAllRelations);
        }
    }

    private void rmaMarkRelatedContentEx(String resultName, String relationsToMark, boolean isMarkAllRelations) 
                                                throws ServiceException, DataException
    {
        DataResultSet drset = new DataResultSet();
        // The loop works on a copy, so the queries and services run inside it leave this cursor
        // alone.
        drset.copy(m_binder.getResultSet(resultName));
        for (drset.first(); drset.isRowPresent(); drset.next())
        {
            String dID = drset.getStringValueByName("dID");
            String dSource = drset.getStringValueByName("dSource");
            if ((dSource==null) || (dSource.length() == 0))
            {
                dSource = "CS";
            }
            DataBinder db = new DataBinder();
            db.putLocal("dID", dID);
            db.putLocal("dSource", dSource);
            if (isMarkAllRelations)
            {
                DataResultSet relatedRset = new DataResultSet();
                // The query result is copied into memory before further workspace calls are made
                // inside the loop.
                relatedRset.copy(m_workspace.createResultSet("QrelatedContentByIdIgnoreParent", db));
                for (relatedRset.first(); relatedRset.isRowPresent(); relatedRset.next())
                {
                    String linkKey = relatedRset.getStringValueByName("dLinkKey");
                    // The item's own dID is passed so that it is left out of the items marked
                    // through this link.
                    rmaMarkRelatedContentByLinkKeyEx(linkKey, dID);
                }
            }
            else
            {
                String[] relations = relationsToMark.split(",");
                for (int i = 0; i < relations.length; i++)
                {
                    String relationID = relations[i];
                    if ((relationID != null) && (relationID.length() > 0))
                    {
                        db.putLocal("dLinkTypeID", relationID);
                        DataResultSet relatedRset = new DataResultSet();
                        relatedRset.copy(m_workspace.createResultSet("QrelatedContentByIDAndType", db));
                        for (relatedRset.first(); relatedRset.isRowPresent(); relatedRset.next())
                        {
                            String linkKey = relatedRset.getStringValueByName("dLinkKey");
                            rmaMarkRelatedContentByLinkKeyEx(linkKey, dID);
                        }
                    }
                }
            }
        }
    }

    private void rmaMarkRelatedContentByLinkKeyEx(String linkKey, String excludeID) 
                                                throws ServiceException, DataException
    {
        String currentDateString = LocaleUtils.formatODBC(new Date());
        // The service run in the loop reads and writes m_binder's local data, so a snapshot is
        // taken here and put back after the loop; the caller's dID and other locals come out
        // unchanged.
        Properties oldProps = (Properties)m_binder.getLocalData().clone();
        DataBinder db = new DataBinder();
        db.putLocal("dLinkKey", linkKey);
        db.putLocal("dID", excludeID);
        DataResultSet drset = new DataResultSet();
        drset.copy(m_workspace.createResultSet("QrelatedContentByKeyAndNotID", db));
        for (drset.first(); drset.isRowPresent(); drset.next())
        {
            String dID = drset.getStringValueByName("dID");
            String dSource = drset.getStringValueByName("dSource");
            // "CS" selects the unprefixed query name. Any other source is used as a prefix on the
            // query name. rmaMarkRelatedContentEx maps an empty source to "CS" for the lookup, and
            // this undoes that.
            if (dSource.equals("CS"))
            {
                dSource = "";
            }
            db.putLocal("dID", dID);
            db.putLocal("xRelatedContentTriggerDate", currentDateString);
            m_workspace.execute(dSource + "UdocMetaRelatedContentTriggerDate", db);
            m_binder.putLocal("dID", dID);
            m_binder.putLocal("dRmaProcessState", "O");
            m_binder.putLocal("dVitalState", "O");
            m_binder.putLocal("dStartTime", currentDateString);
            // The service takes dID, the states and dStartTime from the m_binder locals set just
            // above.
            m_service.executeService("EDIT_RECORD_PROCESS_AND_VITAL_STATE_NO_SUBJECT");
            m_workspace.execute("UindexerStatus", db);
        }
        m_binder.setLocalData(oldProps);
    }

    public void rmaMarkFolderCutoff() throws ServiceException, DataException
    {
        if (m_currentAction.getNumParams() > 0)
        {
            DataResultSet folderInfo = new DataResultSet();
            folderInfo.copy(m_binder.getResultSet(m_currentAction.getParamAt(0)));
            boolean isFolderClosed = StringUtils.convertToBool(folderInfo.getStringValueByName("dIsClosed"), false);
            if (!isFolderClosed && SharedObjects.getEnvValueAsBoolean("RmaCloseFolderOnMarkCutoff", false))
            {
                m_service.executeService("CLOSE_FOLDER_SUB_SERVICE");
                // After the close sub-service, the folder row read before closing is put back
                // under the action's result-set name.
                m_binder.addResultSet(m_currentAction.getParamAt(0), folderInfo);
                isFolderClosed = true;
            }
            // A cutoff is recorded only for a closed folder. When the folder is open and closing
            // on cutoff is off, nothing is written and isFolderClosed is "false".
            if (isFolderClosed)
            {
                m_workspace.execute("UfolderCutoff", m_binder);
            }
            m_binder.putLocal("isFolderClosed", "" + isFolderClosed);
        }
    }
    
    public void getLocalizedFieldNamesInMetadataHistoryResultSet()
        throws ServiceException, DataException
    {
        // Two parameters are needed: the metadata definition table name and the history result set
        // name.
        if(m_currentAction.getNumParams() > 1)
        {
            DataResultSet metaDef = SharedObjects.getTable(m_currentAction.getParamAt(0));
            String rsetName = m_currentAction.getParamAt(1);
            DataResultSet drset = (DataResultSet)m_binder.getResultSet(rsetName);
            DataResultSet auxSet = SharedObjects.getTable("AllAuxiliaryMetadataFields");
            Vector<FieldInfo> finfo = new Vector<FieldInfo>();
            FieldInfo field = new FieldInfo();
            field.m_name = "dMetaDataCaption";
            field.m_type = 6;
            finfo.add(field);
            // Adds the caption column to the existing result set before its rows are filled in.
            drset.mergeFieldsWithFlags(finfo, 2);
            int index = drset.getFieldInfoIndex("dMetaDataCaption");
            for (drset.first(); drset.isRowPresent(); drset.next())
            {
                String fieldName = drset.getStringValueByName("dMetaDataField");
                // The caption comes from the definition table, then from the auxiliary fields
                // table if present, and otherwise is the raw field name.
                String fieldCaption = ResultSetUtils.findValue(metaDef, "dName", fieldName, "dCaption");
                if (fieldCaption == null)
                {
                    if(auxSet != null)
                    {
                        fieldCaption = ResultSetUtils.findValue(auxSet, "dName", fieldName, "dCaption");
                    }
                    if(fieldCaption == null)
                    {
                        fieldCaption = fieldName;
                    }
                }
                drset.setCurrentValue(index, fieldCaption);
            }
        }
    }

    /**
     * For each folder row, this adds one map row per ancestor of its parent, plus a row for the
     * parent itself. For example, folder F at depth 3 under P, whose map holds root R, gets (F,R)
     * and (F,P). Each folder commits in its own transaction. Batch errors are only traced. Any
     * other error rolls back that folder only, and the loop goes on.
     */
    public void upgradeFoldersAncestorsMap()
       throws ServiceException, DataException
    {
        boolean inTran = false;
        String rsetName = m_currentAction.getParamAt(0);
        DataResultSet drset = (DataResultSet)m_binder.getResultSet(rsetName);
        ResultSet rset = null;
        for(drset.first(); drset.isRowPresent(); drset.next())
        {
           try{
              String folderID = ResultSetUtils.getValue(drset, "dFolderID");
              String parentID = ResultSetUtils.getValue(drset, "dParentID");
              String folderDepth = ResultSetUtils.getValue(drset, "dDepth");
              String immediateParentDepth = null;
              Properties props = new Properties();
              PropParameters arg = new PropParameters(props);
            
              // A missing or unparsable depth counts as 1, which skips the ancestor lookup.
              int depth = NumberUtils.parseInteger(folderDepth, 1);
              // Statements batched for the previous folder must not run again for this one.
              m_workspace.clearBatch();
              if( depth > 1)
              {
                 props.put("dParentID", parentID);
                 rset = m_workspace.createResultSet("QparentAncestorMap", arg);
                 if (rset != null && rset.isRowPresent())
                 {
                    DataResultSet ansFolders = new DataResultSet();
                    ansFolders.copy(rset);
                    // Every row of the parent's map carries the parent's own depth, so the first
                    // row is enough.
                    immediateParentDepth = ResultSetUtils.getValue(ansFolders, "dFolderDepth");
                     for(ansFolders.first(); ansFolders.isRowPresent(); ansFolders.next())
                     {
                        String ancID = ResultSetUtils.getValue( ansFolders, "dAncestorID");
                        String ancDepth = ResultSetUtils.getValue(ansFolders, "dAncestorDepth");
                        // Rows whose ancestor is "idcnull" are skipped, here and in
                        // updateFoldersAncestorsMap.
                        if (ancID != null && !ancID.equals("idcnull"))
                        {
                            props.put("dFolderID", folderID);
                            props.put("dFolderDepth", folderDepth);
                            props.put("dAncestorID", ancID); 
                            props.put("dAncestorDepth", ancDepth); 
                 
                            try
                            {
                                m_workspace.addBatch("IfolderAncestorMap", arg);
                            }catch(Exception e)
                            {
                                Report.trace("urm.background", "Unable to add batch:", e);
                            }
                        }
                    }
                 }
              }
              props.put("dFolderID", folderID);
              props.put("dAncestorID", parentID); 
              props.put("dFolderDepth", folderDepth);
              // This stays unset when the parent has no map rows.
              if (immediateParentDepth != null)
              {
                  props.put("dAncestorDepth", immediateParentDepth); 
              }
              
              try
              {
                  m_workspace.addBatch("IfolderAncestorMap", arg);
              } catch (Exception e)
              {
                  Report.trace("urm.background", "Unable to add batch:", e);
              }
                  
              inTran = true;
              m_workspace.beginTranEx(4);
              int[] updateCounts = null;
              try
              {
                  updateCounts = m_workspace.executeBatch();
              }
              catch(Exception e)
              {
                  Report.trace("urm.background", "Unable to execute batch:", e);
              }
              m_workspace.commitTran();
              inTran = false;
           
           }catch (Exception e) {
               if (inTran)
               {
                  m_workspace.rollbackTran();
               }
               m_workspace.clearBatch();
               inTran = false;
           }
        }
    }

    public void updateFoldersAncestorsMap()
        throws ServiceException, DataException
    {
        String type = m_currentAction.getParamAt(0);
        if (type != null && type.length() == 0)
        {
        }

        Properties props = new Properties();
        PropParameters args = new PropParameters(props);
        String parentID = m_binder.getAllowMissing("dParentID");
        String folderID = m_binder.getAllowMissing("dFolderID");
        String folderDepth = m_binder.getAllowMissing("dDepth");
        String parentDepth = "";
        DataResultSet ancestors = new DataResultSet();
        DataResultSet children = new DataResultSet();

        props.put("dFolderID", folderID);
        props.put("dFolderDepth", folderDepth);

        ResultSet rset;
        
        // props keeps dFolderID and dFolderDepth from above. Every later insertFolderAncestor call
        // with a null folder reuses them, until a child ID replaces them.
        if (type.equals("isNew"))
        {           
           if (parentID != null && parentID.length() > 0)
           {
              props.put("dParentID", parentID);
              rset = m_workspace.createResultSet("QparentAncestorMap", args);
              if (rset != null && rset.isRowPresent())
              {
                  ancestors.copy(rset);
              }
           }
           if (ancestors.isRowPresent())
           {
              parentDepth = ResultSetUtils.getValue(ancestors, "dFolderDepth");
           }
           
           // Inserts the row linking the new folder to its immediate parent, then one row for each
           // ancestor of that parent.
           insertFolderAncestor(props, folderID, folderDepth, parentID, parentDepth);
           
           for(ancestors.first(); ancestors.isRowPresent(); ancestors.next())
           {
              parentID = ResultSetUtils.getValue(ancestors, "dAncestorID");
              if (!parentID.equals("idcnull"))
              {
                  parentDepth = ResultSetUtils.getValue(ancestors, "dAncestorDepth");
                  insertFolderAncestor(props, null, null, parentID, parentDepth);
              }
           } 
        }
        else if (type.equals("isDelete"))
        {
           // Deletes rows by the dFolderID already in props. isDeleteTree also deletes the rows of
           // the folder's children.
           m_workspace.execute("DfolderAncestorsMap", args);
        }
        else if (type.equals("isDeleteTree"))
        {
           m_workspace.execute("DfolderAncestorsMap", args);
           m_workspace.execute("DfolderChildrenMap", args);
        }
        else if (type.equals("isMove"))
        {
           // Order matters here. The new parent's ancestors, this folder's children and the old
           // parent's ancestors are all read before this folder's map rows are deleted.
           DataResultSet oldFolderInfo = (DataResultSet)m_binder.getResultSet("FOLDER_INFO_OLD");
           String oldParentID = ResultSetUtils.getValue(oldFolderInfo, "dParentID");
           
           props.put("dParentID", parentID);
           rset = m_workspace.createResultSet("QparentAncestorMap", args);
           if (rset != null && rset.isRowPresent())
           {
               ancestors.copy(rset);
           }
           // Looks up children by this folder's dFolderID, set in props at the start.
           rset = m_workspace.createResultSet("QfolderChildrenMap", args);
           if (rset != null && rset.isRowPresent())
           {
               children.copy(rset);
           }
           
           //collect the ancestors of the old parent
           props.put("dParentID", oldParentID);
           DataResultSet oldAncestors = new DataResultSet();
           rset = m_workspace.createResultSet("QparentAncestorMap", args);
           if (rset != null && rset.isRowPresent())
           {
               oldAncestors.copy(rset);
           }
           
           //Delete all ancestors for this folder
           m_workspace.execute("DfolderAncestorsMap", args);
        
           // parentDepth stays empty when the new parent has no map rows.
           if (ancestors.isRowPresent())
           {
               parentDepth = ResultSetUtils.getValue(ancestors, "dFolderDepth");
           }
           // Insert this folder and its immediate parent into the map
           insertFolderAncestor(props, null, null, parentID, parentDepth);
        
           // Add a row for all the ancestors of immediate parent
           for(ancestors.first(); ancestors.isRowPresent(); ancestors.next())
           {
              parentID = ResultSetUtils.getValue(ancestors, "dAncestorID");
              parentDepth = ResultSetUtils.getValue(ancestors, "dAncestorDepth");
              if (!parentID.equals("idcnull"))
              {
                 insertFolderAncestor(props, null, null, parentID, parentDepth);
              }
           }
        
           for (children.first(); children.isRowPresent(); children.next())
           {
                String childFolderID = ResultSetUtils.getValue(children, "dFolderID");
                String childFolderDepth = ResultSetUtils.getValue(children, "dFolderDepth");
              
                // From here props holds the child's dFolderID, so the deletes and inserts below
                // act on the child's rows, not the moved folder's.
                insertFolderAncestor(props, childFolderID, childFolderDepth, folderID, folderDepth);
               
                // Each child loses its links to the old parent's ancestors. It then gains links to
                // the new parent's ancestors.
                for (oldAncestors.first(); oldAncestors.isRowPresent(); oldAncestors.next())
                {
                    parentID = ResultSetUtils.getValue(oldAncestors, "dAncestorID");
                    //Delete the child's entry for each old ancestor
                    props.put("dAncestorID", parentID);
                    m_workspace.execute("DfolderAndAncestoryID", args);             
                }
                
                // Add a new rows from new Ancestors Mapping to all the folder's children 
               for(ancestors.first(); ancestors.isRowPresent(); ancestors.next())
               {
                  parentID = ResultSetUtils.getValue(ancestors, "dAncestorID");
                  if (!parentID.equals("idcnull"))
                  {
                    parentDepth = ResultSetUtils.getValue(ancestors, "dAncestorDepth");
                    insertFolderAncestor(props, null, null, parentID, parentDepth);
                  }
               }
           }
        }
    }

    public void cleanupRemovedReviewers() throws ServiceException, DataException
    {
        m_workspace.createResultSet("QallDispReviewers", m_binder);
    }
 
    public String getApproveingAndMarkCompleteReviewers(String reviewers,
        ArrayList approvalList,ArrayList markCompletList) throws ServiceException, DataException
    {
        // Alias expansion is on unless the setting is false.
        boolean isAlias = SharedObjects.getEnvValueAsBoolean("RmaApprovalAndMarkCompleteMappedToAlias", true);
        String tempReviewer = "";
        String appUser = m_binder.getLocal("dApprovingUser");
        if(appUser != null && appUser.length() > 0)
        {
            // The approver and completer are written between commas. Approver "a" and completer
            // "b" give ",a,b,". The completer is appended only when an approver is set.
            tempReviewer = "," + appUser + ",";
            if(isAlias)
            {
                expandUserListFromAlias(appUser, approvalList);
            }
            else
            {
                approvalList.add(appUser);
            }
        }
        String compUser = m_binder.getLocal("dMarkCompleteUser");
        if(compUser != null && compUser.length() > 0)
        {
            if(tempReviewer.length() > 0)
            {
                tempReviewer += compUser + ",";
            }
            if(isAlias)
            {
                expandUserListFromAlias(compUser, markCompletList);
            }
            else
            {
                markCompletList.add(compUser);
            }
        }
        if(tempReviewer.length() > 0)
        {
            reviewers = tempReviewer;
        }
        return reviewers;
    }
    
    protected void expandUserListFromAlias(String alias, ArrayList userList)
        throws DataException
    {
        AliasData aliases = (AliasData)SharedObjects.getTable("Alias");
        String[][] users = aliases.getUsers(alias);
        String user;
        for(int i = 0; i < users.length; ++i)
        {
            // Only the first column of each user row is taken.
            user = users[i][0];
            userList.add(user);
        }
    }
    
   /**
    * Null or empty folderID or ancestorID leave the value already in props. Callers set the folder
    * once and then vary only the ancestor. Depth follows the same test as its ID, so a depth is
    * never written without its ID.
    */
   protected void insertFolderAncestor(Properties props, String folderID,
                                       String folderDepth, String ancestorID,
                                       String ancestorDepth)
            throws DataException, ServiceException {
        if (folderID != null && folderID.length() > 0) {
            props.put("dFolderID", folderID);
        }
        if (folderID != null && folderID.length() > 0) {
            props.put("dFolderDepth", folderDepth);
        }
        if (ancestorID != null && ancestorID.length() > 0) {
            props.put("dAncestorID", ancestorID);
        }
        if (ancestorID != null && ancestorID.length() > 0) {
            props.put("dAncestorDepth", ancestorDepth);
        }

        PropParameters args = new PropParameters(props);
        try{
            m_workspace.execute("IfolderAncestorMap", args);
        }
        catch(Exception e){
            // After a failed insert, the same folder and ancestor pair is looked up in the map.
            ResultSet rset = m_workspace.createResultSet("QexitFolderAncestorMap", args);
            if (rset == null || rset.isEmpty())
            {
                m_service.createServiceException(e, null);
            }
        }
    }
    
    /**
     * This method resets the xIsRecord flag on all documents from the configured record definition
     * @throws DataException
     */
    public void rmaSetIsRecordFlag() throws DataException, ServiceException
    {
        Workspace ws = m_service.getWorkspace();
        // Unset, empty or containing "-" means all three flags must be 0. Otherwise each of D, E
        // and R adds its flag. For example, "DE" gives " xIsDeletable=0  AND  xIsEditable=0".
        String recordIconDisplay = SharedObjects.getEnvironmentValue("RmaRecordIconDisplay");
        String whereClause = "";
        if (recordIconDisplay == null || recordIconDisplay.length() == 0 || recordIconDisplay.contains("-") )
           whereClause = "xIsDeletable=0 AND xIsEditable=0 AND xIsRevisionable=0";
        else {
           if( recordIconDisplay.contains("D") ){
              whereClause = " xIsDeletable=0 ";
            }
           if( recordIconDisplay.contains("E") ){
              if( whereClause.length() > 0 )
                  whereClause += " AND ";
              whereClause += " xIsEditable=0";
            }
           if( recordIconDisplay.contains("R") ){
              if( whereClause.length() > 0 )
                  whereClause += " AND ";
              whereClause += " xIsRevisionable=0";
            }
        }
        
        // All rows are reset before the matching rows are set to '1'. Records that no longer match
        // the definition lose the flag only because of this order.
        ws.executeSQL("UPDATE DocMeta SET xIsRecord = '0'");
        ws.executeSQL("UPDATE DocMeta SET xIsRecord = '1' WHERE " + whereClause );
        //check for alert and delete it if exists
        if(AlertUtils.existsAlert("RmaRecordsDefinitionChanged", 1))
        {
            DataBinder alertBinder = new DataBinder();
            alertBinder.putLocal("alertId", "RmaRecordsDefinitionChanged");
            AlertUtils.deleteAlert(alertBinder);
        }

    }

    public static Object idcVersionInfo(Object arg)
    {
        return "releaseInfo=7.3.5.185,relengDate=2013-07-11 17:07:21Z,releaseRevision=$Rev: 106801 $";
    }

}
