/*
 * Runs workflow steps for records held in external sources and in the physical source. It fans
 * sub-services and per-source queries out over the rows of the shared ExternalSource table, and
 * pushes inherited category, folder, vital-review and freeze values down container trees while
 * collecting freeze reasons up them. It also keeps the archive zip index files on disk and backs
 * the external approval process by tagging dispositions, numbering items, checking approval lists
 * and scheduling tasks. Actions read parameters from m_currentAction and exchange values through
 * m_binder. Service cached objects carry state between steps, such as the skip flags and approval
 * sets that validateApprovedItemsInfo writes and later steps read.
 */
package norrano;

import commonutils.cache.CacheHandler;

import zendatra.common.FileUtils;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.NumberUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.MutableResultSet;
import zendatra.data.PropParameters;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.resource.ResourceUtils;
import zendatra.server.DirectoryLocator;
import zendatra.server.FileService;
import zendatra.server.Service;
import zendatra.server.ServiceHandler;
import zendatra.server.utils.CompInstallUtils;
import zendatra.shared.PluginFilters;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserData;
import zendatra.util.IdcMessage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Service handler whose public void methods are run as service actions; init must run before any
 * of them because it fills the sibling handler references and the ERM flag they depend on.
 */
public class RmaExternalHandler extends ServiceHandler
{
	/**
	 * Key under which the external source table is stored in SharedObjects; every source loop in
	 * this class starts from that table.
	 */
	public static final String m_externalSourceName = "ExternalSource";
	/**
	 * Column names of the external source table. The code reads several of them by position: [0]
	 * is sourceName, [5] is isActive and [7] is keySize. Reordering this array changes which
	 * column those reads hit. When ERM is off, the array also supplies the columns of the empty
	 * source sets returned.
	 */
	public static final String[] m_externalSourceColumnInfo =
										{	"sourceName",
											"tableName",
											"hasFieldMapping",
											"hasCustomFields",
											"sourceID",
											"isActive",
											"blockSize",
											"keySize",
											"placeHolder",
											"sourceDisplayName",
											"hasExtraMetaData",
											"agentCapabilities",
											"namespace",
											"federatedSearchEngines",
											"sesConnection",
											"sesGroups",
											"sesMapping",
											"sesOnly",
											"agentType"
										};

	/**
	 * dSource value that stands for the physical source; the physical-only paths compare against
	 * it or against the literal "Physical".
	 */
	public static final String m_externalDefaultName = "Physical";

	public static String[] m_folderChildrenQuery = { "QchildFoldersMeta",
													 "dFolderID"
												   };

	public static final int CHILD_FROZEN = 1;
	public static final int CHILD_NOT_OBTAINABLE = 2;


	/**
	 * When false, the ERM-dependent actions do nothing or hand back empty result sets instead of
	 * touching the source table.
	 */
	protected boolean m_isERMenabled = false;
	/**
	 * Filled in init from the service's registered handlers; doAdditionalActionOnExternalOrFolder
	 * uses the dispositions handler and getExternalSourcesWithVitalRecords uses the common
	 * handler.
	 */
	protected RmaCommonHandler m_rmaCommonHandler = null;
	protected RmaDispositionsHandler m_rmaDispositionsHandler = null;

	// Information for External Records

	public static boolean m_externalBatchWorkToDo = false;

	/**
	 * super.init must come first, because the handler lookups below go through m_service, which
	 * the base class sets up.
	 */
	@Override
	public void init (Service service)
		throws ServiceException, DataException
	{
		super.init(service);
		// Do some of our own initialization
		m_rmaCommonHandler = (RmaCommonHandler)m_service.getHandler("norrano.RmaCommonHandler");
		m_rmaDispositionsHandler = (RmaDispositionsHandler)m_service.getHandler("norrano.RmaDispositionsHandler");

		// The install flag is read once per handler instance and defaults to false when the
		// environment does not set it.
		m_isERMenabled = SharedObjects.getEnvValueAsBoolean("IsExternalRetentionManagerInstalled", (boolean)false);

	}

	// Methods for Process External Archive Disposition Action Services

	public void doERMSubService()
		throws DataException, ServiceException
	{
		// The sub-service named by the first action parameter runs against the same binder, so
		// anything it writes stays visible to the steps after this one.
		if(m_isERMenabled)
		{
			String strSubService = m_currentAction.getParamAt(0);
			m_service.executeService(strSubService);
		}
	}

	public void doSubServiceOnPhysical()
		throws DataException, ServiceException
	{
		// The sub-service sees dSource set to Physical. The value is not put back afterwards, so
		// later steps in the same service also see Physical.
		if(m_isERMenabled)
		{
			String strSubService = m_currentAction.getParamAt(0);

			m_binder.putLocal("dSource", m_externalDefaultName);

			m_service.executeService(strSubService);
		}
	}

	/**
	 * Runs the named sub-service once per active, non-skipped external source, each time with
	 * dSource set to that source. The caller's dSource is put back afterwards, or removed if it
	 * was absent.
	 */
	public void doSubServiceOnAllExternalSources()
		throws DataException, ServiceException
	{
		if(m_isERMenabled)
		{
			// getAllowMissing gives null when dSource is absent; that null is what tells the
			// restore step below to remove the key rather than rewrite it.
			String previousSource = m_binder.getAllowMissing("dSource");

			String strSubService = m_currentAction.getParamAt(0);
			DataResultSet externalSourceRS = (DataResultSet)SharedObjects.getTable(m_externalSourceName);

			// Go through each of the external sources calling the source
			externalSourceRS.first();
			while(externalSourceRS.isRowPresent())
			{
				// convertToBool with a false default means a blank or unreadable isActive value
				// counts as an inactive source.
				boolean isActive = StringUtils.convertToBool(ResultSetUtils.getValue(externalSourceRS, m_externalSourceColumnInfo[5]), false);
				boolean isSkipSource = false;
				if(isActive) {
					String sourceName = ResultSetUtils.getValue(externalSourceRS, m_externalSourceColumnInfo[0]);

					// The skip flag is set under "<source>:SkipSource" by
					// validateApprovedItemsInfo for every active source that an approval request
					// did not mention.
					String isSkipSourceStr = (String)m_service.getCachedObject(sourceName + ":SkipSource");
					isSkipSource = StringUtils.convertToBool(isSkipSourceStr, false);

					if(!isSkipSource) {
						m_binder.putLocal("dSource", sourceName);
						m_service.executeService(strSubService);
					}

				}
				externalSourceRS.next();
			}		  // End of While Row is present

			// Restoring dSource keeps the per-source values written inside the loop from leaking
			// into later steps of the service.
			if(previousSource == null) {
				m_binder.removeLocal("dSource");
			}
			else {
				m_binder.putLocal("dSource", previousSource);
			}

		}	  // End of IsERMenabled
	}  // End doSubServiceOnAllExternalSources

	/**
	* getExternalRecordsWith (rsetName, query and MaxCount)
		merge datasets from multiple resources to create a single result set
	*/
	public void getExternalRecordsWith()
		throws DataException, ServiceException
	{
		// The first parameter names the output set and the second is a query suffix; an optional
		// third parameter caps the merged row count. The output is added even when ERM is off, in
		// which case it is an empty set with no columns.
		String resultSetName = m_currentAction.getParamAt(0);
		DataResultSet drset = new DataResultSet();
		if(m_isERMenabled)
		{
			Workspace ws = m_service.getWorkspace();
			String baseQuery = m_currentAction.getParamAt(1);

			/* The vital pending query takes its parameters from the service binder
			*/
			DataBinder db = new DataBinder();
			// Only the pending-vital query sees the whole service binder. All other queries get a
			// fresh binder that carries nothing but dRmaSegmentID, when the service binder has
			// one.
			if(baseQuery.equals("QrecordPendingVitalQuery"))
			{
				db = m_binder;
			}
			else
			{
				String segment = m_binder.get("dRmaSegmentID");
				if(segment != null)
				{
					db.putLocal("dRmaSegmentID", segment);
				}
			}

			int numParams=m_currentAction.getNumParams();
			// A missing or non-numeric third parameter leaves the cap at 0, the value handed to
			// copy and used to work out the remaining count below.
			int maxRows=0;
			if(numParams>2)
			{
				String maxRowsStr;
				maxRowsStr = m_currentAction.getParamAt(2);
				maxRows = NumberUtils.parseInteger(maxRowsStr, 0);
			}

			// Now go through each of the external sources calling the query
			DataResultSet externalSourceRS = (DataResultSet)SharedObjects.getTable(m_externalSourceName);
			externalSourceRS.first();
			while(externalSourceRS.isRowPresent())
			{
				String sourceName = ResultSetUtils.getValue(externalSourceRS, m_externalSourceColumnInfo[0]);
				String isActive = ResultSetUtils.getValue(externalSourceRS, m_externalSourceColumnInfo[5]);

				// Unlike the loop in doSubServiceOnAllExternalSources, this check is an exact
				// match on "1", so a value such as "true" leaves the source out.
				if(isActive.equals("1"))
				{
					// The per-source query name is the source name followed by the suffix; for
					// example, source "Src1" with suffix "QrecordPendingVitalQuery" runs
					// "Src1QrecordPendingVitalQuery".
					String queryName = sourceName + baseQuery;
					ResultSet rs = ws.createResultSet(queryName, db);

					if(rs != null)
					{
						// The first source that returns a result defines the columns by copy, and
						// every later source is merged into it.
						if(drset.isEmpty())
						{
							drset.copy(rs, maxRows);
						}
						else
						{
							// Place the remaining count in MergeEx
							drset.mergeEx(null,rs,false, (maxRows-drset.getNumRows()));
						}
					}
					// Once the result reports an aborted copy, the loop stops at this source and
					// flags copyAborted=1 for the caller, so later sources are not queried.
					if(drset.isCopyAborted()) {
						m_binder.putLocal("copyAborted","1");
						break;
					}
				}
				externalSourceRS.next();
			}
		}
		m_binder.addResultSet(resultSetName, (ResultSet) drset);
	}

	/**
	* getExternalSourcesWithVitalRecords()
	* Result -- DataResultSet with sourceName
	*/
	public void getExternalSourcesWithVitalRecords()
		throws DataException, ServiceException
	{
		// Builds a one-column set of active source names whose vital review query returns rows.
		// The optional second parameter names a binder key whose value is a source to leave out.
		String resultSetName = m_currentAction.getParamAt(0);

		int numParams = m_currentAction.getNumParams();
		String currentSource = "";
		if(numParams == 2)
		{
			// The exclusion only applies when exactly two parameters are given; otherwise the
			// empty string is compared, which matches no source name.
			currentSource = m_binder.get(m_currentAction.getParamAt(1));
		}
		DataResultSet drset = new DataResultSet(new String[] {"sourceName"});

		if(m_isERMenabled)
		{
			// Now go through each of the external sources calling the query
			String baseQuery = "UserVitalReviewRecords";

			// This also leaves an ActiveExternalSources result set in the binder for later steps.
			getActiveExternalSourcesEx("ActiveExternalSources");
			DataResultSet externalSourceRS = (DataResultSet) m_binder.getResultSet("ActiveExternalSources");
			// createResultSetFromDataSource reads resultName and dataSource from the binder, so
			// each pass sets dataSource to "<source>UserVitalReviewRecords" and reads the result
			// back under VitalRecords.
			m_binder.putLocal("resultName", "VitalRecords");
			externalSourceRS.first();
			while(externalSourceRS.isRowPresent())
			{
				String sourceName = ResultSetUtils.getValue(externalSourceRS, m_externalSourceColumnInfo[0]);

				// The comparison ignores case, so "src1" excludes "Src1".
				if(!sourceName.equalsIgnoreCase(currentSource))
				{
					// Call the query to see if there is anything to review

					String queryName = sourceName + baseQuery;
					m_binder.putLocal("dataSource", queryName);
					m_rmaCommonHandler.createResultSetFromDataSource();
					DataResultSet rs = (DataResultSet)m_binder.getResultSet("VitalRecords");
					if(rs != null && !rs.isEmpty())
					{
						// We have found records to review -- Add to the result Set
						Vector externalSourceRow = new Vector();
						externalSourceRow.add(sourceName);
						drset.addRow(externalSourceRow);

					}
				}

				externalSourceRS.next();
			}

		}

		m_binder.addResultSet(resultSetName, (ResultSet) drset);
	}
	/* getAllExternalSources(resultSetName)	-- All records including disabled records

	*/
	public void getAllExternalSources()
		throws DataException, ServiceException
	{
		// When ERM is on, the output is the shared ExternalSource table obtained from
		// SharedObjects, inactive rows included. When ERM is off, it is an empty set with the
		// standard columns.
		String resultSetName = m_currentAction.getParamAt(0);
		DataResultSet externalSourceRS;

		if(m_isERMenabled) {
			externalSourceRS = (DataResultSet) SharedObjects.getTable(m_externalSourceName);
		}
		else {
			externalSourceRS = new DataResultSet(m_externalSourceColumnInfo);
		}

		m_binder.addResultSet(resultSetName, externalSourceRS);
	}

	/**
	 * Action wrapper whose first parameter names the output set built by
	 * getActiveExternalSourcesEx.
	 */
	public void getActiveExternalSources()
		throws DataException, ServiceException
	{
		String resultSetName = m_currentAction.getParamAt(0);
		getActiveExternalSourcesEx(resultSetName);
	}

	/* getActiveExternalSources(resultSetName)
	*/
	public void getActiveExternalSourcesEx(String resultSetName)
		throws DataException, ServiceException
	{
		DataResultSet externalActiveSourceRS;

		if(m_isERMenabled) {
			DataResultSet externalSourceRS = (DataResultSet) SharedObjects.getTable(m_externalSourceName);
			externalActiveSourceRS = new DataResultSet();
			externalActiveSourceRS.copySimpleFiltered(externalSourceRS, m_externalSourceColumnInfo[5], "1");
		}
		else {
			externalActiveSourceRS = new DataResultSet(m_externalSourceColumnInfo);
		}

		m_binder.addResultSet(resultSetName, externalActiveSourceRS);
	}

	/* getActiveExternalSourcesEx() -- returns null if the external source table is not loaded
	*/
	public static DataResultSet getActiveExternalSourcesEx()
	{
		DataResultSet externalActiveSourceRS = null;

		DataResultSet externalSourceRS = (DataResultSet) SharedObjects.getTable(m_externalSourceName);
		if (externalSourceRS != null) {
			externalActiveSourceRS = new DataResultSet();
			externalActiveSourceRS.copyFieldInfo(externalSourceRS);
			externalActiveSourceRS.copySimpleFiltered(externalSourceRS, m_externalSourceColumnInfo[5], "1");
		}

		return externalActiveSourceRS;
	}

	/**
	 * Reads the install flag itself on each call, so it works without an initialised handler. The
	 * local variable shadows the instance field of the same name. When ERM is off, the result is
	 * an empty set with the standard columns.
	 */
	public static DataResultSet getExternalSourceList(boolean activeOnly)
		throws DataException, ServiceException
	{
		boolean m_isERMenabled = SharedObjects.getEnvValueAsBoolean("IsExternalRetentionManagerInstalled", (boolean)false);
		DataResultSet externalSourceRS;

		if(m_isERMenabled) {
			if(activeOnly) {
				DataResultSet tempExternalSourceRS = (DataResultSet) SharedObjects.getTable(m_externalSourceName);
				externalSourceRS = new DataResultSet();
				externalSourceRS.copySimpleFiltered(tempExternalSourceRS, m_externalSourceColumnInfo[5], "1");
			}
			else {
				externalSourceRS = (DataResultSet) SharedObjects.getTable(m_externalSourceName);
			}
		}
		else {
			externalSourceRS = new DataResultSet(m_externalSourceColumnInfo);
		}

		return externalSourceRS;
	}

	/*	loadExternalItemSearchInfo
		getExternalItemSearchResults
	*/
	public void loadExternalItemSearchInfo()
		throws DataException, ServiceException
	{
		// The flag is read from the environment on every call, not from the field set in init.
		// Each of these three methods hands off to the same-named doCodeEx entry.
		boolean isErmEnabled = SharedObjects.getEnvValueAsBoolean("IsExternalRetentionManagerInstalled", (boolean)false);

		if(isErmEnabled) {
			m_service.doCodeEx("loadExternalItemSearchInfo", this);
		}
	}

	public void getExternalItemSearchResults()
		throws DataException, ServiceException
	{
		boolean isErmEnabled = SharedObjects.getEnvValueAsBoolean("IsExternalRetentionManagerInstalled", (boolean)false);

		if(isErmEnabled) {
			m_service.doCodeEx("getExternalItemSearchResults", this);
		}
	}

	public void setExternalItemSearchResultsTemplate()
		throws DataException, ServiceException
	{
		boolean isErmEnabled = SharedObjects.getEnvValueAsBoolean("IsExternalRetentionManagerInstalled", (boolean)false);

		if(isErmEnabled) {

			m_service.doCodeEx("setExternalItemSearchResultsTemplate", this);
		}
	}

	/**
	 * Decides whether a disposition action is marked complete. A row for the action in
	 * MarkCompleteActionsForAllSource answers true at once. Otherwise the action's
	 * dUserMarkComplete must be true and, when a source is given, the source must appear in
	 * dMCSourceList. A missing column makes createInfoList throw, which is turned into false.
	 */
	public static boolean rmaIsMarkCompleteAction(String dispositionAction, String source)
		throws DataException, ServiceException
	{
		DataResultSet drset = (DataResultSet)SharedObjects.getTable("DispositionActionsList");
		DataResultSet markCompleteActionsForAllSourceDrset = (DataResultSet)SharedObjects.getTable("MarkCompleteActionsForAllSource");

		boolean isMarkCompleteAction = false;
		// need drset to contain dValue and dUserMarkComplete
		String[] keys = { "dValue", "dUserMarkComplete", "dMCSourceList" };
		FieldInfo[] fi = null;
		try
		{
			fi = ResultSetUtils.createInfoList( drset, keys, true);
		}
		catch (DataException e)
		{
			return false;
		}

		// An action with no row in DispositionActionsList is never treated as mark complete.
		Vector v = drset.findRow(fi[0].m_index, dispositionAction);
		if(v != null)
		{
			// The all-sources table is optional; when it is not loaded, the per-source columns
			// decide.
			if(markCompleteActionsForAllSourceDrset != null)
			{
				Vector markCompleteForAllVec = markCompleteActionsForAllSourceDrset.findRow(0, dispositionAction);
				if(markCompleteForAllVec != null)
				{
					return true;
				}
			}
			String markCompleteStr = (String)v.elementAt( fi[1].m_index );
			isMarkCompleteAction  = StringUtils.convertToBool(markCompleteStr, false);

			// A null source accepts the action for any source; a non-null source must be listed in
			// dMCSourceList.
			if(isMarkCompleteAction && source != null)
			{
				// Need to check whether source is in the list
				String markCompleteSourceList = (String)v.elementAt( fi[2].m_index );

				// We need to ensure that source is in quotes
				int indexOfSourceName = markCompleteSourceList.indexOf("\""+source+"\",");

				if(indexOfSourceName >= 0)
				{
					isMarkCompleteAction = true;
				}
				else
				{
					isMarkCompleteAction = false;
				}
			}

		}

		return isMarkCompleteAction;
	}

	/**
	 * Decides whether an action is information-only for a source. Unlike the mark-complete check,
	 * a null or empty source answers false before any lookup. The action's dIsInfoOnly must be
	 * true and the source must appear, quoted with a trailing comma, in dInfoSourceList.
	 */
	public static boolean rmaIsDispActionInfoOnly(String dispositionAction, String source)
		throws DataException, ServiceException
	{
		if(source == null || source.length() == 0)
		{
			return false;
		}

		DataResultSet drset = (DataResultSet)SharedObjects.getTable("DispositionActionsList");
		boolean isActionInfoOnly = false;

		// need drset to contain dValue and dIsInfoOnly
		String[] keys = { "dValue", "dIsInfoOnly", "dInfoSourceList" };
		FieldInfo[] fi = null;

		try
		{
			fi = ResultSetUtils.createInfoList( drset, keys, true);
		}
		catch (DataException e)
		{
			return false;
		}

		// An action not found in DispositionActionsList yields false.
		Vector v = drset.findRow(fi[0].m_index, dispositionAction);
		if(v != null)
		{
			String infoStr = (String)v.elementAt( fi[1].m_index );
			isActionInfoOnly  = StringUtils.convertToBool(infoStr, false);

			if(isActionInfoOnly && source != null)
			{
				// Need to check whether source is in the list
				String infoOnlySourceList = (String)v.elementAt( fi[2].m_index );

				// We need to ensure that source is in quotes
				int indexOfSourceName = infoOnlySourceList.indexOf("\""+source+"\",");

				if(indexOfSourceName >= 0)
				{
					isActionInfoOnly = true;
				}
				else
				{
					isActionInfoOnly = false;
				}
			}

		}

		return isActionInfoOnly;
	}

	/**
	 * Writes into the local named by the first parameter the value of the local named by the
	 * second, followed by the literal third parameter. For example, a local holding "ab" with
	 * literal "cd" gives "abcd".
	 */
	public void setLocalPrependLocalValue()
	  throws DataException, ServiceException
	{
		String localVarName = m_currentAction.getParamAt(0);

		String prependVarName = m_currentAction.getParamAt(1);
		String stringValue = m_currentAction.getParamAt(2);

		String concatValue = m_binder.getLocal(prependVarName) + stringValue;

		m_binder.putLocal(localVarName, concatValue);
	} // end of setLocalPrependLocalValue

	/**
	 * Writes the literal third parameter first and the value of the local named by the second
	 * parameter after it; for example, literal "cd" and a local holding "ab" give "cdab".
	 */
	public void setLocalPostpendLocalValue()
	  throws DataException, ServiceException
	{
		String localVarName = m_currentAction.getParamAt(0);

		String postpendVarName = m_currentAction.getParamAt(1);
		String stringValue = m_currentAction.getParamAt(2);

		String concatValue = stringValue + m_binder.getLocal(postpendVarName);

		m_binder.putLocal(localVarName, concatValue);
	} // end of setLocalPostpendLocalValue

	/*
	* Disposition Functions
	*/

	/*
	* Removes physical records that QrequestItemsNotObtainable reports for their dID
	*/
	public void trimExternalDispositionRecordList()
		throws DataException, ServiceException
	{
			String dSource = m_binder.getLocal("dSource");

			if(dSource.equals(m_externalDefaultName)) {
				int numParams = m_currentAction.getNumParams();
				MutableResultSet recordSet = RecordsProcessingUtils.rmaGetResultSetFromParam(m_binder, m_currentAction, 0, numParams);

				// An empty or missing record set leaves nothing to trim.
				if(recordSet == null || recordSet.isEmpty()) {
					return;
				}

				int idIndex = ResultSetUtils.getIndexMustExist(recordSet, "dID");

				// A single binder is reused for every lookup; only its dID changes per row.
				DataBinder db = new DataBinder();
				int numRows = recordSet.getNumRows();
				int currentRow = numRows-1;
				while(currentRow >= 0)
				{
					recordSet.setCurrentRow(currentRow);
					String dID = recordSet.getStringValue(idIndex);
					db.putLocal("dID", dID);

					String resQuery = "QrequestItemsNotObtainable";
					ResultSet rset = m_workspace.createResultSet(resQuery, db);
					// Any row returned by the not-obtainable query removes that record from the
					// list the caller will dispose of.
					if(rset != null && !rset.isEmpty()) {
						recordSet.deleteCurrentRow();
					}
					currentRow--;
				}
			}
	}

	public void performAdditionalActionsOnFolders(Workspace ws, String dispID, String folderID)
		throws DataException, ServiceException
	{
		// Runs the external/folder disposition step for one folder. Nothing happens when the
		// disposition ID has no action name. dSource is set empty and the folder flags are set
		// before the call, because doAdditionalActionOnExternalOrFolder reads everything from the
		// binder.
		String dispAction = getDispositionAction(ws, dispID);
		if(dispAction != null)
		{
			m_binder.putLocal("dDispAction", dispAction);
			m_binder.putLocal("dSource", "");
			m_binder.putLocal("isUpdateFolderOnCompletion", "1");
			m_binder.putLocal("dFolderID", folderID);
			doAdditionalActionOnExternalOrFolder();
		}
	}

	public void setDispInfoFromDispID()
		throws DataException, ServiceException
	{
		// The first parameter names the binder local that holds the disposition ID; the rest name
		// columns to copy from the action-name query into locals.
		String dispIDName = m_currentAction.getParamAt(0);
		String dispID = m_binder.getLocal(dispIDName);

		// A missing or empty disposition ID leaves the binder unchanged.
		if(dispID == null || dispID.length() <= 0)
		{
			return;
		}

		Workspace ws = m_service.getWorkspace();
		// The query reads dDispositionID from the service binder, so that key is overwritten with
		// the looked-up ID as a side effect.
		m_binder.putLocal("dDispositionID", dispID);
		ResultSet rset = ws.createResultSet("QDispositionActionName", m_binder);
		DataResultSet drset = new DataResultSet();
		if(rset != null)
		{
			drset.copyFieldInfo(rset);
			drset.copy(rset);
			// Only the first returned row is used; with several rows, later ones are ignored.
			drset.first();

			int numParams = m_currentAction.getNumParams();
			for(int index = 1; index < numParams; index++) {
				String dispFieldName = m_currentAction.getParamAt(index);
				String dispFieldValue = ResultSetUtils.getValue(drset, dispFieldName);
				m_binder.putLocal(dispFieldName, dispFieldValue);
			}
		}
	}

	public void doAdditionalActionOnExternalOrFolder()
		throws DataException, ServiceException
	{
		// Runs the disposition action on ExternalRecordList through the dispositions handler, with
		// DISPOSITION_INFO loaded first. Any exception raised inside the try, including from the
		// two checks, is caught, reported through Report.error and not passed to the caller.
		String dispID =  m_binder.getLocal("dDispositionID");

		try	{
			DataResultSet dispActionsServiceList = (DataResultSet) SharedObjects.getTable("DispositionActionServicesList");
			if(dispActionsServiceList == null) {
				IdcMessage msg = new IdcMessage("csRmaNotDefinedDispositionActionServicesList");
				m_service.createServiceException(msg);
			}

			DataResultSet dispInfoRset = new DataResultSet();
			// QdispInfo reads its parameters, such as dDispositionID, from the service binder.
			ResultSet dispInfo = m_workspace.createResultSet("QdispInfo", m_binder);
			if(dispInfo == null || dispInfo.isEmpty()) {
				String msg = LocaleUtils.encodeMessage("csRmaDispositonIDNoLongerExist", null, dispID);
				m_service.createServiceException(null, msg);
			}

			// The disposition row is published as DISPOSITION_INFO so the action services run
			// below can read it.
			dispInfoRset.copy(dispInfo);
			m_binder.addResultSet("DISPOSITION_INFO", dispInfoRset);

			DataResultSet listRset = (DataResultSet)m_binder.getResultSet("ExternalRecordList");
			// Only a list positioned on a row triggers the action; the list itself must already be
			// in the binder under ExternalRecordList.
			if(listRset.isRowPresent()) {
				// Then we should do the disposition on this set of records.

				Report.trace("rma.disposition", "Start a batch of " + listRset.getNumRows() + "items for " + "'" + dispID + "'", null);
				m_rmaDispositionsHandler.doDispositionAction(listRset, dispActionsServiceList, "external");
				Report.trace("rma.disposition", "Finished disposition action for " + "'" + dispID + ",.", null);
			}
		}
		catch(Exception e)
		{
			IdcMessage msg = new IdcMessage(LocaleUtils.encodeMessage("csRmaUnableToRunDispositionActionOn", null, dispID));
			Report.error("rma", e, msg);
		}
	}

	public void performAppropriateActionForDestroyOnMarkComplete()
		throws DataException, ServiceException
	{
		// The sub-service must run first, since it produces the UpdateExternalRecordList read
		// next. Each listed item is then moved to another folder, scrubbed or deleted. The
		// per-item rows handled for this disposition are dropped from
		// ActionsForMarkCompleteDestroy, and that table is saved to disk.
		m_service.executeService("DO_ACTION_RECURSIVE_EXTERNAL_LIST_ONLY");

		MutableResultSet temprset = (MutableResultSet)m_binder.getResultSet("UpdateExternalRecordList");

		DataResultSet actionDrset = (DataResultSet)SharedObjects.getTable("ActionsForMarkCompleteDestroy");

		boolean isScrubAll = false;
		String currentDispositionID = m_binder.get("dDispositionID");
		DataResultSet actionForCurrentDisp = new DataResultSet();
		actionForCurrentDisp.copyFieldInfo(actionDrset);
		// Only the action rows of the disposition being processed take part in the per-item
		// decision.
		actionForCurrentDisp.copySimpleFiltered(actionDrset, "dDispositionID", currentDispositionID);

		if(actionForCurrentDisp.isEmpty())
		{
			// If no actions were specified, we will assume that all items (are either to
			// scrubbed or deleted based on ForceDestroy).
			isScrubAll = true;
		}

		// When set, the binder's isScrubAll value replaces the default taken from the action rows,
		// and items with a pending sub-state are skipped.
		boolean isCheckActionSubState = StringUtils.convertToBool(m_binder.getLocal("isCheckActionSubState"), false);

		MutableResultSet ExternalRecordList = (MutableResultSet)m_binder.getResultSet("ExternalRecordList");
        int indexForDIDForList = -1;
        int indexForDID = -1;
        int indexForAction = -1;
		// The column indexes are looked up only for a non-empty list; otherwise they stay -1 and
		// the sub-state check below is skipped through its index test.
		if (ExternalRecordList != null && !ExternalRecordList.isEmpty())
		{
			indexForDIDForList = ResultSetUtils.getIndexMustExist(ExternalRecordList, "dID");


			indexForDID = ResultSetUtils.getIndexMustExist(actionForCurrentDisp, "dID");
			indexForAction = ResultSetUtils.getIndexMustExist(actionForCurrentDisp, "dispAction");
		}


		if(isCheckActionSubState)
		{
			isScrubAll = StringUtils.convertToBool(m_binder.getLocal("isScrubAll"), false);
		}

		// Forced destroy overrides every other setting: scrub-all is cleared here and each item's
		// scrub flag is cleared below, so every item not being moved is deleted.
		boolean isForceDestroy = m_service.isConditionVarTrue("RmaForceExternalDestroy");
		if(isForceDestroy) {
			isScrubAll = false;
		}

		// A cached map from dID to a new folder ID, when present, moves those items instead of
		// destroying them.
		Properties updateExternalRecordProps = (Properties)m_service.getCachedObject("updateExternalRecordProps");
		if(updateExternalRecordProps == null) {
			updateExternalRecordProps = new Properties();
		}

		temprset.first();
		while(temprset.isRowPresent())
		{
			String dID = ResultSetUtils.getValue(temprset, "dID");

			String newFolderID = (String)updateExternalRecordProps.getProperty(dID);
			String dSource = temprset.getStringValueByName("dSource");

			// A mapped item is moved and takes no other action.
			if(newFolderID != null) {
				// Then move the item to a different folder instead of destroying it
				RecordsProcessingUtils.updateExternalRecordFolders(dID, newFolderID, m_binder, m_service, dSource);
			}
			else {
                boolean isScrub = true;
                // Outside forced destroy and scrub-all, an item is scrubbed unless its action row
                // names something other than "scrub". For example, an action row "destroy" gives a
                // delete, while an item with no action row is scrubbed.
                if(!isForceDestroy && !isScrubAll)
                {
                    Vector row = (Vector)actionForCurrentDisp.findRow(indexForDID, dID);
                    if(row != null) {
                        String action = (String)row.elementAt(indexForAction);

                        if(!action.equalsIgnoreCase("scrub")) {
                            isScrub = false;
                        }
                    }
                }

                if(isForceDestroy)
                {
                    isScrub = false;
                }

                // A non-empty sub-state other than "D" on the item's ExternalRecordList row leaves
                // the item untouched for this pass.
                if(isCheckActionSubState && indexForDIDForList >= 0)
                {
                    Vector row = (Vector)ExternalRecordList.findRow(indexForDIDForList, dID);
                    String subState = null;
                    if(row != null) {
                        subState = ResultSetUtils.getValue(ExternalRecordList, "dActionSubState");
                    }

                    if(subState != null && subState.length() > 0 && !subState.equalsIgnoreCase("D")) {
                        // A pending action exist, we can't mark this record complete
                        temprset.next();
                        continue;
                    }
                }

                // A delete needs both flags false: a scrub-all pass always scrubs, and forced
                // destroy always deletes.
                if(!isScrubAll && !isScrub)
                {
                    boolean deleteExtItem = true;
                    if(deleteExtItem) {
                        // Delete the external record, it cannot be contained within a separate batch
                        m_binder.putLocal("dID", dID);
                        m_service.executeService("DELETE_EXTERNAL_ITEM");
                    }
                }
                else
                {
                    // Then we must scrub the external record
                    String source = m_binder.get("dSource");
                    // The scrub updates the source's table with "RM" appended. An unknown source
                    // falls back to "ExtItems", giving "ExtItemsRM".
                    String tableName = getTableName(source);
                    tableName += "RM";

                    String currentDate = m_binder.get("currentDate");
                    // scrub method -- set xRecordDestroyDate
                    String updateQueryStart = "UPDATE " + tableName + " SET xRecordDestroyDate = " + currentDate + " WHERE dID = " + dID;
                    m_workspace.executeSQL(updateQueryStart);
                }
			}
			temprset.next();
		}

		// Now remove the row from "ActionsForMarkCompleteDestroy" to ensure that we
		// handling performing the different disposition actions on future passes.

		DataResultSet newActionDrset = new DataResultSet();
		// The rewritten table starts with the same columns and receives only the rows that are
		// kept.
		newActionDrset.copyFieldInfo(actionDrset);
		// Now we need to filter out all the records

		if(!temprset.isEmpty())
		{
			// indexForDID is looked up again, because it pointed into the action rows and is now
			// used to search the updated list.
			indexForDID = ResultSetUtils.getIndexMustExist(temprset, "dID");
		}

		// retain this action if it is not for the current disposition, or if its item was
		// not updated.
		actionDrset.first();
		while(actionDrset.isRowPresent())
		{
			String dID = ResultSetUtils.getValue(actionDrset, "dID");
			String dDispositionID = ResultSetUtils.getValue(actionDrset, "dDispositionID");

			// Action rows of other dispositions are always kept for a later pass.
			if(!dDispositionID.equals(currentDispositionID))
			{
				// This action is not for the current disposition, so it should be retained for the next time around...
				newActionDrset.addRow(actionDrset.getCurrentRowValues());
			}
			else
			{
				// An action row of this disposition is kept only when its dID was not in the
				// updated list.
				Vector row = (Vector)temprset.findRow(indexForDID, dID);
				if(row == null)
				{
					// This item was not updated above, so it should not be removed from
					// ActionsForMarkCompleteDestroy.
					newActionDrset.addRow(actionDrset.getCurrentRowValues());
				}
			}
			actionDrset.next();
		}

		// The shared table is replaced before the file write, so the rest of the server sees the
		// trimmed rows even if the write fails.
		SharedObjects.putTable("ActionsForMarkCompleteDestroy", newActionDrset);

		// Now persist this file
		DataBinder tempBinder = new DataBinder();
		tempBinder.addResultSet("ActionsForMarkCompleteDestroy", newActionDrset);
		// The file lives under the app data directory in norraNo/config/ as
		// dispositionActionForMarkCompleteDestroy.hda.
		String dir = DirectoryLocator.getAppDataDirectory();
		dir += "norraNo/config/";
		String fileName = "dispositionActionForMarkCompleteDestroy." + "hda";
		ResourceUtils.serializeDataBinder(dir, fileName, tempBinder, true,false);
	}

	/**
	 * Returns the service configured for a disposition action, or null when the action has no row.
	 * For the first service, an empty dActionService1 falls back to dActionService2; asking for
	 * the second service returns dActionService2 as is. Unlike the mark-complete check, a
	 * DataException from createInfoList reaches the caller here.
	 */
	public static String getServiceForDispositionAction(String dispAction, boolean isGetSecondService)
		throws DataException, ServiceException
	{
		DataResultSet dispositionsActionList = (DataResultSet)SharedObjects.getTable("DispositionActionsList");
		String service = null;

		String[] keys = {"dValue", "dActionService1", "dActionService2"};
		FieldInfo[] fi = ResultSetUtils.createInfoList( dispositionsActionList, keys, true);

		Vector v = dispositionsActionList.findRow(fi[0].m_index, dispAction );
		if(v != null)
		{
			if(!isGetSecondService) {
				service = (String)v.elementAt(fi[1].m_index );
				if(service == null || service.length() <= 0) {
					service = (String)v.elementAt(fi[2].m_index );
				}
			}
			else {
				service = (String)v.elementAt(fi[2].m_index );
			}
		}
		return service;
	}

	/**
	 * Looks up the action name for a disposition ID through a fresh parameter set, so the service
	 * binder is left untouched. Returns null when the query gives no current row.
	 */
	public static String getDispositionAction(Workspace ws, String dispID)
		throws DataException, ServiceException
	{
		Properties props = new Properties();
		PropParameters args = new PropParameters(props);
		props.put("dDispositionID", dispID);

		ResultSet rset = ws.createResultSet("QDispositionActionName", args);
		DataResultSet drset = new DataResultSet();
		String dispAction = null;
		if(rset != null && rset.isRowPresent())
		{
			drset.copyFieldInfo(rset);
			drset.copy(rset);
			drset.first();
			dispAction = ResultSetUtils.getValue(drset, "dDispAction");
		}
		return dispAction;
	}

	/*
	* updateDispositionActionsList - To be used to update global permanent list
	* the 'dDispositionActionList' if we need to add a disposition action name
	*/
	public static void updateDispositionActionsList(DataResultSet sourceDispositionActions, String sourceName)
		throws DataException, ServiceException
	{
		DataResultSet drset = (DataResultSet)SharedObjects.getTable("PermanentDispositionActionsList");
		if(drset == null || drset.isEmpty())
		{
			// Read in permanent disposition actions, if not already done
			drset = RecordsProcessingUtils.getDispositionActionsList( false );
		}

		// This table contains the mark complete disposition actions for the source
		String dispositionActionsListResultSetName = sourceName + "MarkCompleteDispositionActionsList";

		// The per-source flag updates run only when the source reported a list of actions.
		if(sourceDispositionActions != null)
		{
			String[] columnsInDispositionActionsList = { 	"dValue",
															"dUserMarkComplete",
															"dMCSourceList",
															"dIsInfoOnly",
															"dInfoSourceList"};
			String[] markCompleteDispositionActionsColumnInfo = { 	"dispositionActions",
																	"dIsInfoOnly"};

			// need drset to contain dValue and dUserMarkComplete
			FieldInfo[] info = ResultSetUtils.createInfoList( drset, columnsInDispositionActionsList, true);

			// The source's own list is matched by its dispositionActions column, and its
			// dIsInfoOnly column decides the info-only flags.
			FieldInfo[] fi = ResultSetUtils.createInfoList( sourceDispositionActions, markCompleteDispositionActionsColumnInfo, true);

			/*
			* We need to update all of the current disposition action within drset
			* We assume that if the disposition does not exist in the current location,
			* we need to remove the value.
			*/

			drset.first();
			while(drset.isRowPresent())
			{
				// try to find a row in the sourceDispositions
				sourceDispositionActions.first();
				Vector v = drset.getCurrentRowValues();

				String dispositionActionName = (String)v.elementAt( info[0].m_index );
				// Each permanent action is looked up by name in the source's list, and the outcome
				// chooses between adding and removing the source.
				Vector dispositionRow = (Vector)sourceDispositionActions.findRow(fi[0].m_index, dispositionActionName );

				String markCompleteSourceList = (String)v.elementAt( info[2].m_index );
				String infoOnlySourceList = (String)v.elementAt( info[4].m_index );

				// When the source reports the action, the action becomes mark complete and the
				// source is added, quoted with a trailing comma, unless it is already there. For
				// example, list "\"A\"," with source B becomes "\"A\",\"B\",".
				if(dispositionRow != null)
				{
					String isInfoOnlyStr = (String)dispositionRow.elementAt(fi[1].m_index );
					boolean isInfoOnly = StringUtils.convertToBool(isInfoOnlyStr, false);

					// Update the information for the current source
					drset.setCurrentValue( info[1].m_index,  "1" );

					// You could have an existing disposition (without a source to mark complete) that is marked
					// complete for a source.
					int indexOfSourceName = markCompleteSourceList.indexOf("\""+sourceName+"\",");
					if(indexOfSourceName < 0)
					{
						// Update adding the corresponding source.
						drset.setCurrentValue( info[2].m_index, markCompleteSourceList + "\""+sourceName + "\",");
					}

					// Info-only actions get the same treatment in dIsInfoOnly and dInfoSourceList.
					if(isInfoOnly)
					{
						// Similar code for additional Mark Complete Action
						drset.setCurrentValue( info[3].m_index,  "1" );

						int indexOfSourceNameForInfo = infoOnlySourceList.indexOf("\""+sourceName+"\",");

						if(indexOfSourceNameForInfo < 0)
						{
							// Update adding the corresponding source.
							drset.setCurrentValue( info[4].m_index, infoOnlySourceList + "\""+sourceName + "\",");
						}
					}
				}
				else
				{
					// First check to see if we were previously marked complete
					// This can occur when a connector was marked inactive, or when a
					// disposition action was removed.
					int indexOfSourceName = markCompleteSourceList.indexOf("\""+sourceName+"\",");

					// When an action the source no longer reports still lists the source, the
					// source is removed. For example, "\"A\",\"B\"," without B becomes "\"A\",".
					if(indexOfSourceName >= 0)
					{
						// Remove the appropriate disposition action
						markCompleteSourceList = markCompleteSourceList.replaceAll("\""+sourceName+"\",", "");
						// Removing the last source turns the mark-complete flag off and clears the
						// list.
						if(markCompleteSourceList.length() == 0)
						{
							// No source is left, so the action is no longer mark complete
							drset.setCurrentValue( info[1].m_index,  "0" );
							drset.setCurrentValue( info[2].m_index,  "" );
						}
						else
						{
							drset.setCurrentValue( info[2].m_index,  markCompleteSourceList);
						}

						int indexOfSourceNameForInfo = infoOnlySourceList.indexOf("\""+sourceName+"\",");

						// The source is also removed from the info-only list when present;
						// dIsInfoOnly is not changed here.
						if(indexOfSourceNameForInfo >= 0)
						{
							// Remove the appropriate disposition action
							infoOnlySourceList = infoOnlySourceList.replaceAll("\""+sourceName+"\",", "");
							drset.setCurrentValue( info[4].m_index,  infoOnlySourceList);
						}
					}

				}
				drset.next();
			}

			// Now update the list of disposition actions for the source
			if(sourceDispositionActions != null)
			{
				sourceDispositionActions.first();
				// The source's own actions are stored as
				// "<source>MarkCompleteDispositionActionsList" after being rewound to the first
				// row.
				SharedObjects.putTable(dispositionActionsListResultSetName, sourceDispositionActions);
			}
		}

		// We now need to remove the dispositions that are disabled
		drset = RecordsProcessingUtils.removeDisabledDispositionActions(drset);
		SharedObjects.putTable("DispositionActionsList", drset);
	}

	public static String getTableName(String sourceName)
		throws DataException
	{
		// Returns the tableName column of the named source, or "ExtItems" when the source has no
		// row.
		String tableName = "ExtItems";
		DataResultSet drset = (DataResultSet)SharedObjects.getTable("ExternalSource");
		String[] keys = { 	"sourceName",
							"tableName"};

		FieldInfo[] fi = ResultSetUtils.createInfoList( drset, keys, true);

		Vector v = drset.findRow(fi[0].m_index, sourceName );
		if(v != null)
		{
			tableName = (String)v.get(fi[1].m_index);
		}

		return tableName;
	}

	public void updateRootParentContainerChildStatus()
		throws ServiceException, DataException
	{
		// The first parameter, when non-empty, tells the filter which binder result set holds the
		// child information. The work itself is done by whatever is registered on the filter.
		String resultSetName = m_currentAction.getParamAt(0);
		if(resultSetName != null && resultSetName.length() > 0)
		{
			m_binder.putLocal("CHILD_INFO_RS_NAME", resultSetName);
		}

		if((PluginFilters.filter("updateRootParentContainerChildStatus", m_service.getWorkspace(), m_binder, m_service)) != 0)
		{
			return;
		}
	}

	/**
	* Routines for performing processing state and freeze state
	* propagation to Oracle UCM.
	*/
	public void propagateProcessingStateToOForExternal()
		throws DataException, ServiceException
	{
		// All processing is left to the registered filter; the method returns whether or not a
		// filter handled it.
		if((PluginFilters.filter("propagateProcessingStateToOForExternal", m_service.getWorkspace(), m_binder, m_service)) != 0)
		{
			return;
		}

	}

	public void updateExternalDerivedMetadata()
		throws DataException, ServiceException
	{
		// A non-zero filter result means the filter handled the update. Otherwise non-physical
		// sources run the edit service, while a missing dSource or the physical source does
		// nothing.
		if((PluginFilters.filter("updateExternalDerivedMetadata", m_service.getWorkspace(), m_binder, m_service)) != 0)
		{
			return;
		}

		// Physical items are not updated through this service.

		String sourceName = m_binder.getLocal("dSource");

		if(sourceName != null && !sourceName.equalsIgnoreCase("Physical"))
		{
			m_service.executeService("EDIT_EXTERNAL_RECORD_DERIVED_METADATA");
		}
	}

	public void recursiveUpdateContainerDerivedMetadata()
		throws ServiceException, DataException
	{
		  // Without a source there is no per-source query to run, so the method returns.
		  String dSource = m_binder.getAllowMissing("dSource");
		  if(dSource == null || dSource.length() == 0)
		  {
			  return;
		  }

		  ResultSet itemRS = null;
		  // The item row comes from the result set named by the first parameter; when that is
		  // missing or empty, it is fetched with "<source>QexternalDocInfo" using the binder's
		  // dID.
		  String resultSetName = m_currentAction.getParamAt(0);
		  if(resultSetName != null && resultSetName.length() > 0)
		  {
			itemRS = (ResultSet)m_binder.getResultSet(resultSetName);
		  }

		  if(itemRS == null || itemRS.isEmpty())
		  {
			  Workspace ws = m_service.getWorkspace();
			  itemRS = ws.createResultSet(dSource+"QexternalDocInfo", m_binder);
		  }

		  DataResultSet resultSet = new DataResultSet();
		  if(itemRS != null) {
			resultSet.copy(itemRS);
			itemRS.first();
		  }

		  // The local values are snapshotted because both helpers below overwrite dID, the child
		  // counts and the xDerived values; they are restored at the end.
		  Properties oldLocalData = (Properties)m_binder.getLocalData().clone();

		  // The item's stored dDepth, defaulting to 1, is the depth from which children are
		  // numbered.
		  int containerDepth = NumberUtils.parseInteger(ResultSetUtils.getValue(resultSet, "dDepth"), 1);

		  // The item's own row is updated first with the xDerived values already in the binder,
		  // without checking children or depth; then the container walk runs from it.
		  recursiveUpdateContainerDerivedMetadataForChildren(dSource, resultSet, false, false, false, containerDepth, null);

		  recursiveUpdateContainerDerivedMetadataEx(dSource, true, containerDepth);

		  m_binder.setLocalData(oldLocalData);

	}

	/**
	 * Holds the dIDs already walked by recursiveUpdateContainerDerivedMetadataEx. It is not
	 * cleared in this class, so each container is walked at most once per handler instance, which
	 * also stops cycles in the container links.
	 */
	Properties m_tblForAllItemsInContainer = new Properties();

	public void recursiveUpdateContainerDerivedMetadataEx(String dSource, boolean isUpdateDepth, int depth)
		throws ServiceException, DataException
	{
		// Only the physical source has containers to walk; any other source, or none, returns at
		// once.
		if(dSource == null || dSource.length() == 0)
		{
			return;
		}

		if(!dSource.equalsIgnoreCase("Physical"))
		{
			return;
		}

        // The binder's dID is the container being walked; the child pass sets it to each child
        // before calling back in.
        String dID = m_binder.getLocal("dID");
        if(m_tblForAllItemsInContainer.containsKey(dID))
        {
            return; // Item has already been updated.
        }
        m_tblForAllItemsInContainer.put(dID, dID);

		String permChildrentQuery = "QobjectChildrenForPermContainer";
		String actualChildrentQuery = "QobjectChildrenForActualContainer";
		ResultSet actualChildren = null;

		DataResultSet permChildrenSet = new DataResultSet();
		DataResultSet actualChildrenSet = new DataResultSet();

		// The binder's child counts avoid a query for a container known to have no children of
		// that kind.
		int permChildCount = NumberUtils.parseInteger(m_binder.get("dPermChildCount"), 0);

		if(permChildCount > 0)
		{
			// Then do a recursive walk through
			ResultSet permChildren = m_workspace.createResultSet(dSource + permChildrentQuery, m_binder);
			if(permChildren != null && permChildren.isRowPresent())
			{
				//    - propagate the parent metadata to the children
				permChildrenSet.copy(permChildren);
			}
		}

		int actualChildCount = NumberUtils.parseInteger(m_binder.get("dActualChildCount"), 0);
		// Current container children are skipped if freezing only applies to permanent container children.
		if(!SharedObjects.getEnvValueAsBoolean("FreezeUnfreezeOnlyOnPermanentContainerChildren", false))
		{
			if(actualChildCount > 0)
			{
				// Then do a recursive walk through
				actualChildren = m_workspace.createResultSet(dSource + actualChildrentQuery, m_binder);
				if(actualChildren != null && actualChildren.isRowPresent())
				{
					actualChildrenSet.copy(actualChildren);
				}
			}
		}

		// The snapshot lets the current-container pass start from this container's own derived
		// values instead of those of the last permanent child processed.
		Properties oldLocalData = (Properties)m_binder.getLocalData().clone();

		// The set is shared by both passes, so a child that is in both lists is updated only once.
		HashSet childIDSet = new HashSet();

		if(permChildrenSet != null && permChildrenSet.isRowPresent())
		{
			// Permanent children receive the full derived update, depth renumbering and a
			// recursive walk.
			recursiveUpdateContainerDerivedMetadataForChildren(dSource, permChildrenSet, false, true, true, depth, childIDSet);
		}

		if(actualChildrenSet != null && actualChildrenSet.isRowPresent())
		{
			m_binder.setLocalData(oldLocalData);
			// Then do a recursive walk through of all objects
			recursiveUpdateContainerDerivedMetadataForChildren(dSource, actualChildrenSet, true, true, false, depth, childIDSet);
		}

		m_binder.setLocalData(oldLocalData);

		return;
	}

	/**
	 * Applies the parent's derived values to each child row, runs the per-source update query and,
	 * when asked, recurses into the child. For each child, the binder's dID, child counts and
	 * xDerived values are rewritten, so on recursion the child's values become the parent values
	 * of the next level.
	 */
	private void recursiveUpdateContainerDerivedMetadataForChildren(String dSource, ResultSet children,
	 boolean isFrozenOnly, boolean checkChildren, boolean isUpdateDepth, int depth, HashSet childIDSet)
		throws ServiceException, DataException
	{
        // With this flag set, only the freeze values are derived and written, as with
        // isFrozenOnly.
        boolean disablePhyRetnRequirement = SharedObjects.getEnvValueAsBoolean("DisablePhysicalParentChildRetentionRequirement", false);

		String dDerivedCategoryID, dDerivedFolderID;

		// The parent values are captured once before the loop, because the loop overwrites the
		// same binder keys for each child and siblings must all inherit from the same parent.
		String dParentCategoryID = m_binder.getAllowMissing("xDerivedCategoryID");
		String dParentFolderID = m_binder.getAllowMissing("xDerivedFolderID");

		String dParentIsVital = m_binder.getAllowMissing("xDerivedIsVital");
		String dParentVitalReviewer = m_binder.getAllowMissing("xDerivedVitalReviewer");
		String dParentVitalPeriod = m_binder.getAllowMissing("xDerivedVitalPeriod");
		String dParentVitalPeriodUnits = m_binder.getAllowMissing("xDerivedVitalPeriodUnits");

		String dParentIsFrozen = m_binder.getAllowMissing("xDerivedIsFrozen");

		// An empty derived freeze flag on the parent falls back to its own xIsFrozen.
		if(dParentIsFrozen == null || dParentIsFrozen.length() == 0)
		{
			dParentIsFrozen = m_binder.getAllowMissing("xIsFrozen");
		}

		dDerivedCategoryID = null;
		dDerivedFolderID = null;

		// Children sit one level below the given depth; for example, a container at depth 2 gives
		// its children depth 3.
		int newDepth = depth + 1;
		// Then do a recursive walk through
		if(children != null && children.isRowPresent())
		{
			children.first();
			while(children.isRowPresent())
			{
				// Get the row information
				String dID = ResultSetUtils.getValue(children, "dID");

                // A null set, as passed for the single-item update, disables the duplicate check.
                if(childIDSet == null || !childIDSet.contains(dID))
                {
                    if(childIDSet != null) {
                        childIDSet.add(dID);
                    }
                    String curDepth = ResultSetUtils.getValue(children, "dDepth");
                    int currentDepth = NumberUtils.parseInteger(curDepth, 1);
                    int permChildCount = NumberUtils.parseInteger(ResultSetUtils.getValue(children, "dPermChildCount"), 0);
                    int actualChildCount = NumberUtils.parseInteger(ResultSetUtils.getValue(children, "dActualChildCount"), 0);

                    if(!isFrozenOnly && !disablePhyRetnRequirement) {
                        String dDerivedIsVital = ResultSetUtils.getValue(children, "xIsVital");
                        String dDerivedVitalReviewer = ResultSetUtils.getValue(children, "xVitalReviewer");

                        String dDerivedVitalPeriod = ResultSetUtils.getValue(children, "xVitalPeriod");
                        String dDerivedVitalPeriodUnits = ResultSetUtils.getValue(children, "xVitalPeriodUnits");

                        dDerivedCategoryID = ResultSetUtils.getValue(children, "xCategoryID");
                        dDerivedFolderID = ResultSetUtils.getValue(children, "xFolderID");

                        // If either is empty explicitly update the category ID.

                        if(dDerivedCategoryID == null || dDerivedCategoryID.length() <= 0 || !dDerivedCategoryID.equalsIgnoreCase(dParentCategoryID))
                        {
                            // Overwrite the categoryID with the parent's
                            dDerivedCategoryID = dParentCategoryID;
                        }

                        if(dDerivedFolderID == null || dDerivedFolderID.length() <= 0)
                        {
                            dDerivedFolderID = "";
                        }

                        // A folder that differs from the parent's moves the child's folder
                        // associations to the parent's folders, after which the child inherits the
                        // parent's folder value.
                        if(!dDerivedFolderID.equalsIgnoreCase(dParentFolderID)) {
                            // Move the child's folder associations to the parent's folders
                            String dDocName = ResultSetUtils.getValue(children, "dDocName");
                            updateRecordsFolderMap(dDerivedFolderID, dParentFolderID, dID, dSource, dDocName);
                            dDerivedFolderID = dParentFolderID;
                        }

                        // A child that is not vital takes all four vital values from the parent. A
                        // vital child with a vital parent takes the parent's values only when
                        // isFirstPeriodLonger returns true for the child's period against the
                        // parent's.
                        boolean isVital = StringUtils.convertToBool(dDerivedIsVital, false);
                        boolean isParentVital = StringUtils.convertToBool(dParentIsVital, false);

                        if(!isVital) {
                            // derived data is set to the derived data of the parent
                            dDerivedIsVital = dParentIsVital;
                            dDerivedVitalReviewer = dParentVitalReviewer;
                            dDerivedVitalPeriod = dParentVitalPeriod;
                            dDerivedVitalPeriodUnits = dParentVitalPeriodUnits;
                        }
                        else if(isParentVital) {
                            // Then choose the vital review period that is longer.
                            boolean isReplaceWithParent = RecordsProcessingUtils.isFirstPeriodLonger(m_service, dDerivedVitalPeriod, dDerivedVitalPeriodUnits, dParentVitalPeriod, dParentVitalPeriodUnits);

                            if(isReplaceWithParent) {
                                dDerivedIsVital = dParentIsVital;
                                dDerivedVitalReviewer = dParentVitalReviewer;
                                dDerivedVitalPeriod = dParentVitalPeriod;
                                dDerivedVitalPeriodUnits = dParentVitalPeriodUnits;
                            }	  // Else use existing data raw data
                        }

                        // Flag-like values default to "0" and the others to "" when empty or null.
                        addToLocalBinder(m_binder, "xDerivedIsVital", dDerivedIsVital, true);
                        addToLocalBinder(m_binder, "xDerivedVitalReviewer", dDerivedVitalReviewer, false);
                        addToLocalBinder(m_binder, "xDerivedVitalPeriod", dDerivedVitalPeriod, true);
                        addToLocalBinder(m_binder, "xDerivedVitalPeriodUnits", dDerivedVitalPeriodUnits, false);
                        addToLocalBinder(m_binder, "xDerivedCategoryID", dDerivedCategoryID, false);
                        addToLocalBinder(m_binder, "xDerivedFolderID", dDerivedFolderID, false);
                    }

                    /*
                    * Update the derived (inherited) freeze data!!
                    */
                    String dDerivedIsFrozen = ResultSetUtils.getValue(children, "xIsFrozen");
                    // A child is frozen when either its own flag or the parent's is "1"; otherwise
                    // it is "0".
                    if((dDerivedIsFrozen != null && dDerivedIsFrozen.equals("1")) || (dParentIsFrozen != null && dParentIsFrozen.equals("1")))
                    {
                        dDerivedIsFrozen = "1";
                    }
                    else {
                        dDerivedIsFrozen = "0";
                    }

                    String dDerivedFreezeID = "";

                    // The derived freeze IDs are looked up once per item and cached
                    TreeSet derivedFreezeIDlist = (TreeSet)m_service.getCachedObject("dFreezeList" + dID);

                    if(derivedFreezeIDlist == null && dSource.equalsIgnoreCase("Physical")) {
                        derivedFreezeIDlist = getParentContainerFreezeReasons(dSource, dID, children);
                        m_service.setCachedObject("dFreezeList" + dID, derivedFreezeIDlist);
                    }

                    if(derivedFreezeIDlist != null) {
                        dDerivedFreezeID = RecordsProcessingUtils.createParseStringFromList(derivedFreezeIDlist);
                    }

                    // These values come from getDerivedContainerMetadataEx when a folder of the
                    // item is frozen, and are appended to the child's freeze ID string.
                    boolean isRMFolderIsFrozen = StringUtils.convertToBool(m_binder.getLocal("xDerivedRMFolderIsFrozen"), false);
                    if(isRMFolderIsFrozen)
                    {
                        String strParentFreezeID = m_binder.getLocal("xDerivedRMFolderID");
                        if(dDerivedFreezeID.length() > 0)
                        {
                            dDerivedFreezeID = dDerivedFreezeID + strParentFreezeID;
                        }
                        else
                        {
                            dDerivedFreezeID = strParentFreezeID;
                        }
                    }

                    // dID and the child counts are set to the child's values, because the update
                    // queries and the recursive walk read them from the binder.
                    m_binder.putLocal("dID", dID);
                    m_binder.putLocal("dPermChildCount", Integer.toString(permChildCount));
                    m_binder.putLocal("dActualChildCount", Integer.toString(actualChildCount));
                    addToLocalBinder(m_binder, "xDerivedIsFrozen", dDerivedIsFrozen, true);
                    addToLocalBinder(m_binder, "xDerivedFreezeID", dDerivedFreezeID, false);

                    // Update the record
                    if(!isFrozenOnly && !disablePhyRetnRequirement) {
                        // The full update writes every derived value; the frozen-only variant
                        // writes only the freeze values.
                        m_workspace.execute(dSource + "UcontainerChildDerived", m_binder);
                    }
                    else {
                        m_workspace.execute(dSource + "UcontainerChildDerivedFrozen", m_binder);
                    }

                    // The depth query runs only when the stored depth differs from the computed
                    // one.
                    if(isUpdateDepth && currentDepth != newDepth) { // Update the depth value
                        addToLocalBinder(m_binder, "dDepth", ""+newDepth, false);
                        m_workspace.execute(dSource + "UcontainerDepth", m_binder);
                    }


                    // Updating the processing state for the child is enabled by this condition
                    // variable; isCheckLastModifiedDate picks which update query runs.
                    if(m_service.isConditionVarTrue("IsUpdateProcessState"))
                    {
                        boolean isCheckLastModifiedDate = StringUtils.convertToBool(m_binder.getLocal("isCheckLastModifiedDate"), false);

                        // Then update the processing state before the action is executed.
                        updateItemsInContainer(dSource, dID, isCheckLastModifiedDate);
                    }

                    // The child's freeze state is also pushed through RecordsProcessingUtils,
                    // using the xFreezeID value in the binder.
                    RecordsProcessingUtils.updateExternalFreezeState(m_workspace, m_service,
                            dID, ResultSetUtils.getValue(children, "dDocName"),
                            dSource, dDerivedIsFrozen,
                            m_binder.getAllowMissing("xFreezeID"));

                    // If specified, recursive call.
                    if(checkChildren) {
                        // Recursive call
                        recursiveUpdateContainerDerivedMetadataEx(dSource, isUpdateDepth, newDepth);
                    }
                }
				// Go to the next row
				children.next();
			}	  // Child rows present
		}
	}


	protected void updateItemsInContainer(String dSource, String extdID, boolean isCheckLastModifiedDate)
		throws ServiceException, DataException
	{
		// Gives the item a random segment ID, then runs the processing-state update chosen by
		// isCheckLastModifiedDate. The binder's local values are restored afterwards, because dID,
		// dSource, srcTableName and dRmaSegmentID are overwritten here.
		Properties oldLocalData = (Properties)m_binder.getLocalData().clone();
		String updateQuery = dSource + "UrecordProcessStateCheckLastModified";
		if(!isCheckLastModifiedDate)
		{
			updateQuery = dSource + "UrecordProcessState";
		}

		String srcTableName = RecordsProcessingUtils.getExternalTableName(dSource);

		m_binder.putLocal("dID", extdID);
		m_binder.putLocal("dSource", dSource);
		m_binder.putLocal("srcTableName", srcTableName);
		m_binder.putLocal("dRmaSegmentID", RecordsProcessingUtils.getRandomRmaSegmentID() );
		m_workspace.execute("ErmSpec_UrecordSegmentID", m_binder);

		m_workspace.execute(updateQuery, m_binder);
		m_binder.setLocalData(oldLocalData);
    }

    protected void updateRecordsFolderMap(String oldFolderID, String newFolderID, String dID, String dSource, String dDocName)
        throws DataException
    {
        // When there is an old folder value, every existing folder map row of this dID is removed,
        // not only the row for the old folder.
        if(oldFolderID != null && oldFolderID.length() > 0)
        {
            // Remove the existing folder associations of the record
            Properties props = new Properties();
            props.put("dID", dID);
            PropParameters args = new PropParameters(props);
            ResultSet rset = m_workspace.createResultSet("QFoldersForRecordInRecordsFoldersMap", args);
            if(rset.isRowPresent()) {
                DataResultSet drset = new DataResultSet();
                drset.copy(rset);
                drset.first();
                while(drset.isRowPresent()) {
                    String oldFolderId = ResultSetUtils.getValue(drset, "dFolderID");
                    String olddId = ResultSetUtils.getValue(drset, "dID");

                    props = new Properties();
                    props.put("dID", olddId);
                    props.put("dFolderID", oldFolderId);
                    args = new PropParameters(props);
                    m_workspace.execute("DfoldersRecordsMap", args);
                    drset.next();
                }
            }
        }

        // The new folder value may hold several comma-separated IDs. Each one is trimmed and
        // inserted, and a failed insert is skipped so the rest are still tried.
        if(newFolderID != null && newFolderID.length() > 0) {
            // Now add all of the new folder associations.
            Vector folderArr = StringUtils.parseArray(newFolderID, ',', ',');

            for(int i=0; i<folderArr.size(); i++) {
                Properties props = new Properties();
                PropParameters args = new PropParameters(props);
                String newFolderId = (String)folderArr.elementAt(i);

                if(newFolderId != null && newFolderId.length() > 0) {
                    // Then update the new folder ID map
                    props.put("dFolderID", newFolderId.trim());
                    props.put("dID", dID);
                    props.put("dRevClassID", "");
                    props.put("dDocName", dDocName);
                    props.put("dSource", dSource);
                    try {
                        m_workspace.execute("IfoldersRecordsMap", args);
                    }
                    catch(Exception ignore) {
                        // Failed inserts are ignored.
                    }
                }
            }
        }
	}

	/**
	 * Boolean-like parameters turn null or empty into "0"; other parameters turn only null into ""
	 * and keep an empty value as is.
	 */
	private void addToLocalBinder(DataBinder binder, String param, String val, boolean isBool) {
		if(isBool && (val == null || val.length() == 0))
		{
			val = "0";
		}
		else if(val == null)
        {
            val = "";
        }

		binder.putLocal(param, val);
	}


	// Returns TreeSet containing parent's freeze ID
	private TreeSet getParentContainerFreezeReasons(String dSource, String dID, ResultSet docInfo)
		throws ServiceException, DataException
	{
		String dPermContainer = ResultSetUtils.getValue(docInfo, "dPermContainer");
		if(dPermContainer != null) {
			m_binder.putLocal("dPermContainer", dPermContainer);
        }

		String dActualContainer = ResultSetUtils.getValue(docInfo, "dActualContainer");
		if(dActualContainer != null) {
			m_binder.putLocal("dActualContainer", dActualContainer);
        }
		// The final true adds the item's own dID to the list, so its own freeze reasons are
		// included.
		Vector parentList = addParentContainerIDs(m_workspace, m_binder, dID, dSource, true, true);

		TreeSet freezeList = new TreeSet();

		// Without any IDs there is nothing to query, and an empty set is returned.
		if(parentList != null && parentList.size() > 0)
        {
			String listString = RecordsProcessingUtils.createInListForStrings(parentList, "", false);
			// Only freeze rows for record objects whose dID is one of the collected IDs are read.
			String selectSQL = "SELECT DISTINCT dFreezeID FROM FreezeReasonsMap WHERE dObjectType = 'record' AND dID IN (" + listString + ") ORDER BY dFreezeID";

			ResultSet temp = m_workspace.createResultSetSQL(selectSQL);
			DataResultSet freezeResultSet = new DataResultSet();
			freezeResultSet.copy(temp);
			freezeResultSet.first();
			freezeResultSet.first();
			while(freezeResultSet.isRowPresent()) {
				String freezeID = ResultSetUtils.getValue(freezeResultSet, "dFreezeID");
				freezeList.add(freezeID);
				freezeResultSet.next();
			}
		}
		return freezeList;
	}

	/**
	 * Gathers the freeze reasons recorded on the item's containers. With one parameter, the detail
	 * and derived rows are merged into a single set of that name; with two, they are published as
	 * two sets. Nothing is published when the item has no container IDs and adds no ID of its own.
	 */
	public void getObjectContainerFreezeReasons()
		throws ServiceException, DataException
	{
		String freezeDetailResultSetName = "";
		String freezeDerivedResultSetName = "";
		String combinedResultSetName = "";

		String dSource = m_binder.getLocal("dSource");

		boolean addID, useCombinedResultSet = false;
		int size = m_currentAction.getNumParams();
		if(size == 1)
		{
			useCombinedResultSet = true;
			combinedResultSetName = m_currentAction.getParamAt(0);
		}
		else
		{
			freezeDetailResultSetName = m_currentAction.getParamAt(0);
			freezeDerivedResultSetName = m_currentAction.getParamAt(1);
		}

		String dID  = m_binder.getLocal("dID");
		DataResultSet freezeDetailResultSet = (DataResultSet)m_binder.getResultSet(freezeDetailResultSetName);
		if(freezeDetailResultSet == null)
		{
			freezeDetailResultSet = new DataResultSet();
		}
		// When there are no detail rows, the item's own ID is included so its own freeze reasons
		// appear in the derived set.
		addID = freezeDetailResultSet.isEmpty();

		DataResultSet freezeDerivedResultSet = (DataResultSet)m_binder.getResultSet(freezeDerivedResultSetName);
		if(freezeDerivedResultSet == null)
		{
			freezeDerivedResultSet = new DataResultSet();
		}

		Workspace ws = m_service.getWorkspace();
		Vector parentList = addParentContainerIDs(ws, m_binder, dID, dSource, true, addID);

		if(parentList != null && parentList.size() > 0) {
			String parentListString = RecordsProcessingUtils.createInListForStrings(parentList, "", false);

			// Make derived freezeDetails result set
			String selectSQL = "SELECT FreezeReasonsMap.*, dObjectID as dFreezeLocation FROM FreezeReasonsMap WHERE dObjectType = 'record' AND dID IN (" + parentListString + ") ORDER BY dID, dObjectID";

			ResultSet temp = ws.createResultSetSQL(selectSQL);

			// An empty derived set takes the query result by copy; an existing one has the result
			// merged in.
			if(freezeDerivedResultSet.isEmpty()) {
				freezeDerivedResultSet.copy(temp);
			}
			else
			{
				freezeDerivedResultSet.merge(null, temp, false);
			}
			freezeDerivedResultSet.first();

			if(useCombinedResultSet == false) {
				m_binder.addResultSet(freezeDetailResultSetName, freezeDetailResultSet);
				m_binder.addResultSet(freezeDerivedResultSetName, freezeDerivedResultSet);
			}
			else
			{

				DataResultSet combinedResultSet =  new DataResultSet();
				// The combined set takes its columns from the derived set, which includes the
				// dFreezeLocation column.
				combinedResultSet.copyFieldInfo(freezeDerivedResultSet); // For DERIVED FIELDS

				combinedResultSet.merge(null, freezeDetailResultSet, false);
				combinedResultSet.merge(null, freezeDerivedResultSet, false);

				m_binder.addResultSet(combinedResultSetName, combinedResultSet);
			}
		}
	}

	/**
	 * Returns the item's ID, when addID is set, followed by the IDs of its containers and of their
	 * containers, in the order found. For example, item 10 in container 5, which sits in container
	 * 2, gives [10, 5, 2]. Empty values and "-1" mean no container, and IDs already in the list
	 * are not walked again, which stops cycles.
	 */
	public static Vector addParentContainerIDs(Workspace ws, DataBinder binder, String dID, String dSource, boolean checkForFreeze, boolean addID)
		throws DataException, ServiceException
	{
		Vector parentList = new Vector();
		String permContainer = (String)binder.getAllowMissing("dPermContainer");
		String actualContainer = null;

		// Current containers are followed only when freeze state is being checked. When both flags
		// are set, the permanent-only flag wins.
		if(checkForFreeze) {
			actualContainer = (String)binder.getAllowMissing("dActualContainer");
			if(SharedObjects.getEnvValueAsBoolean("FreezeUnfreezeOnlyOnPermanentContainerChildren", false))
			{
				actualContainer = "";
			}
			else if(SharedObjects.getEnvValueAsBoolean("FreezeUnfreezeOnlyOnCurrentContainerChilren", false))
			{
				permContainer = "";
			}	  // Else, we freeze on both types of objects
		}

		// The per-source item query is reused to read each container's own container IDs on the
		// way up.
		String query = dSource+"QexternalDocInfo";
		// Now we need to go up the set of containers to get all of the parents to
		// get appropriate freeze reasons.

		// Add the appropriate dID if we are processing freeze state
		if(addID) {
			parentList.add(dID);
		}

		if(permContainer != null && permContainer.length() > 0 && !permContainer.equals("-1") && !parentList.contains(permContainer)) {
			if(!parentList.contains(permContainer)) {
				parentList.add(permContainer);
            }
			// Walk up to the parents of this container.
			addParentContainerIDsEx(ws, permContainer, parentList, query, checkForFreeze);
		}

		if(actualContainer != null && actualContainer.length() > 0 && !actualContainer.equals("-1") && !parentList.contains(actualContainer)) {
			if(!parentList.contains(actualContainer)) {
				parentList.add(actualContainer);
            }
			// Walk up to the parents of this container.
			addParentContainerIDsEx(ws, actualContainer, parentList, query, checkForFreeze);
		}

		return parentList;
	}


	/**
	 * Reads one container's row and adds its permanent and, when checking freeze, current
	 * containers, recursing upward from each new one. The same flags and stop rules as
	 * addParentContainerIDs apply at every level.
	 */
	protected static void addParentContainerIDsEx(Workspace ws, String containerID, Vector parentList, String query, boolean checkForFreeze)
		throws DataException, ServiceException
	{
		DataBinder db = new DataBinder();

		if(containerID != null && containerID.length() > 0	&& !containerID.equals("-1")) {

		// Need to walk up the tree to find new containers
			db.putLocal("dID", containerID);
			ResultSet temp = ws.createResultSet(query, db);
			DataResultSet rset = new DataResultSet();
			rset.copy(temp);
			rset.first();
			if(rset.isRowPresent()) {
				String permContainer = ResultSetUtils.getValue(rset, "dPermContainer");
				String actualContainer = null;

				if(checkForFreeze) {
					actualContainer = ResultSetUtils.getValue(rset, "dActualContainer");
					if(SharedObjects.getEnvValueAsBoolean("FreezeUnfreezeOnlyOnPermanentContainerChildren", false))
					{
						actualContainer = "";
					}
					else if(SharedObjects.getEnvValueAsBoolean("FreezeUnfreezeOnlyOnCurrentContainerChilren", false))
					{
						permContainer = "";
					}	  // else we treat both kind of containers
				}

				if(permContainer != null && permContainer.length() > 0 && !permContainer.equals("-1") && !parentList.contains(permContainer)) {
					if(!parentList.contains(permContainer)) {
						parentList.add(permContainer);
                    }
					// Walk up to the parents of this container.
					addParentContainerIDsEx(ws, permContainer, parentList, query, checkForFreeze);
				}
				if(actualContainer != null && actualContainer.length() > 0 && !actualContainer.equals("-1") && !parentList.contains(actualContainer)) {
					if(!parentList.contains(actualContainer)) {
						parentList.add(actualContainer);
                    }
					// Walk up to the parents of this container.
					addParentContainerIDsEx(ws, actualContainer, parentList, query, checkForFreeze);
				}
			}
		}
	}

	/*
		Walks the permanent containment tree below a container, collecting the
		contained IDs and the maximum depth found.
	*/

	public static int getLeafChildDepthFromContainer(Workspace ws, String containerID)
		throws DataException, ServiceException
	{
		Vector temp = new Vector();
		return getLeafChildDepthAndContainedWithinIDs(ws, containerID, temp);
	}

	/**
	 * Returns the IDs of everything below the container, depth first, in the order the query
	 * returns them.
	 */
	public static List getContainedWithinIDs(Workspace ws, String containerID)
		throws DataException, ServiceException
	{
		ArrayList containedWithinIDs = new ArrayList();
		getLeafChildDepthAndContainedWithinIDs(ws, containerID, containedWithinIDs);
		return (List)containedWithinIDs;
	}

	/**
	 * The deepest level found is carried in the binder's containerDepth local, which starts at 1.
	 * For example, a container with children but no grandchildren gives 2, and one with
	 * grandchildren gives 3.
	 */
	public static int getLeafChildDepthAndContainedWithinIDs(Workspace ws, String containerID, List containedWithinList)
		throws DataException, ServiceException
	{
		String query = "QextItemPermContained";
		DataBinder binder = new DataBinder();
		binder.putLocal("containerLevel", "1");

		int containerDepth = 1;
		getLeafChildDepthAndContainedWithinIDsEx(ws, binder, containedWithinList, query, containerID, containerDepth );

		containerDepth = NumberUtils.parseInteger(binder.getLocal("containerDepth"), 1);
		return containerDepth;
	}

	protected static void getLeafChildDepthAndContainedWithinIDsEx(Workspace ws, DataBinder binder, List containedWithinList,
		String query, String containerID, int containerDepth)
		throws DataException, ServiceException
	{
		// The query runs before the loop, so overwriting dID in the binder during recursion does
		// not affect rows already read.
		binder.putLocal("dID", containerID);
		ResultSet rset = ws.createResultSet(query, binder);
		DataResultSet drset = new DataResultSet();
		drset.copy(rset);

		if(drset != null && !drset.isEmpty())
		{
			// The depth recorded so far is raised to this level plus one only when that is higher.
			int currentDepth = NumberUtils.parseInteger(binder.getLocal("containerDepth"), 1);
			if(currentDepth < ++containerDepth) {
				binder.putLocal("containerDepth", ""+containerDepth);
			}

			drset.first();
			while(drset.isRowPresent())
			{
				String childID = ResultSetUtils.getValue(drset, "dID");
				// Each child is recorded before its own children are walked.
				containedWithinList.add(childID);
				// Find any children found for the current container, and recursively
				// call this function with the found container ID
				getLeafChildDepthAndContainedWithinIDsEx(ws, binder, containedWithinList, query, childID, containerDepth );
				drset.next();
			}
		}
	}

	/*
	* getDerivedContainerMetadata(resultSetName)
	* Used to populate the xDerived values
	*/
	public void getDerivedContainerMetadata()
		throws ServiceException, DataException
	{
		  // Reads the item's own values, adds freeze IDs inherited from containers for the
		  // physical source, and passes everything to getDerivedContainerMetadataEx, which writes
		  // the xDerived locals. A missing source or dID leaves the binder unchanged.
		  String dSource = m_binder.getAllowMissing("dSource");
		  boolean hasParent = false;

		  if(dSource == null || dSource.length() == 0)
		  {
			  return;
		  }

		  // Getting derived freeze information is expensive, only do it if required.
		  if(dSource.equalsIgnoreCase("Physical"))
		  {
			  hasParent = true;
		  }

		  String dID = m_binder.getAllowMissing("dID");
		  if(dID == null || dID.length() < 1) {
			  return;
		  }

		  ResultSet itemRS = null;
		  String resultSetName = m_currentAction.getParamAt(0);
		  if(resultSetName != null && resultSetName.length() > 0)
		  {
			itemRS = (ResultSet)m_binder.getResultSet(resultSetName);
		  }

		  // Without a usable named result set, the item row is fetched with
		  // "<source>QexternalDocInfo" for the binder's dID.
		  if(itemRS == null || itemRS.isEmpty())
		  {
			   Properties props = new Properties();
			   PropParameters arg = new PropParameters(props);
			   props.put("dID", dID);

			  Workspace ws = m_service.getWorkspace();
			  itemRS = ws.createResultSet(dSource+"QexternalDocInfo", arg);
		  }

		  DataResultSet resultSet = new DataResultSet();
		  if(itemRS != null) {
			resultSet.copy(itemRS);
			itemRS.first();
		  }

		  String dDerivedCategoryID = ResultSetUtils.getValue(resultSet, "xCategoryID");
		  String dDerivedFolderID = ResultSetUtils.getValue(resultSet, "xFolderID");

		  String dDerivedIsVital = ResultSetUtils.getValue(resultSet, "xIsVital");
		  String dDerivedVitalReviewer = ResultSetUtils.getValue(resultSet, "xVitalReviewer");
		  String dDerivedVitalPeriod = ResultSetUtils.getValue(resultSet, "xVitalPeriod");
		  String dDerivedVitalPeriodUnits = ResultSetUtils.getValue(resultSet, "xVitalPeriodUnits");

		  String dDerivedIsFrozen = ResultSetUtils.getValue(resultSet, "xIsFrozen");

		  // Only the permanent container is treated as the parent for inheritance.
		  String dParentID = ResultSetUtils.getValue(resultSet, "dPermContainer");


		  String dDerivedFreezeID = "";
		  if(hasParent) {

			  TreeSet derivedFreezeIDlist = getParentContainerFreezeReasons(dSource, dID, resultSet);
			  // The freeze ID list is also cached on the service as derivedFreezeList for later
			  // steps.
			  m_service.setCachedObject("derivedFreezeList", derivedFreezeIDlist);
			  dDerivedFreezeID = RecordsProcessingUtils.createParseStringFromList(derivedFreezeIDlist);
		  }

		  // Any inherited freeze ID marks the item frozen.
		  if(dDerivedFreezeID != null && dDerivedFreezeID.length() > 0) {
			  dDerivedIsFrozen = "1";
		  }

		  // The array order is what getDerivedContainerMetadataEx reads: category, folder, vital
		  // flag, reviewer, period, period units, frozen flag, freeze IDs.
		  String[] inData = {	dDerivedCategoryID,
							dDerivedFolderID,
							dDerivedIsVital,
							dDerivedVitalReviewer,
							dDerivedVitalPeriod,
							dDerivedVitalPeriodUnits,
							dDerivedIsFrozen,
							dDerivedFreezeID
							};

		  getDerivedContainerMetadataEx(dSource, dID, dParentID, inData);
	}

	/**
	 * Chooses one source of inheritance in priority order: a permanent parent container, the
	 * item's own folders, or the item's category. It then merges the vital and freeze values and
	 * writes every xDerived local, with "" or "0" standing in for null values.
	 */
	public void getDerivedContainerMetadataEx(String dSource, String dID, String dParentID, String[] inData)
		throws ServiceException, DataException
	{
		String dDerivedCategoryID = inData[0];
		String dDerivedFolderID = inData[1];

		String dDerivedIsVital = inData[2];
		String dDerivedVitalReviewer = inData[3];
		String dDerivedVitalPeriod = inData[4];
		String dDerivedVitalPeriodUnits = inData[5];
		String dDerivedIsFrozen = inData[6];
		String dDerivedFreezeID = inData[7];

		DataResultSet parentResultSet = new DataResultSet();
		boolean isVital = StringUtils.convertToBool(dDerivedIsVital, false);

		String strParentIsFrozen = null;
		String strParentRMFolderIsFrozen = null;
		String strParentFreezeID = null;
		String strParentIsVital = null;

		String parentVitalReviewer = null;
		String parentVitalPeriod = null;
		String parentVitalPeriodUnits = null;

		// Need to get the parent information
		if(dParentID != null && dParentID.length() > 0 && !dParentID.equals("-1"))
		{
		   Properties props = new Properties();
		   PropParameters arg = new PropParameters(props);
		   props.put("dID", dParentID);

		   ResultSet temp = m_workspace.createResultSet(dSource+"QexternalDocInfo", arg);
		   if(temp != null) {
			   parentResultSet.copy(temp);
			}

			strParentIsVital = ResultSetUtils.getValue(parentResultSet, "xDerivedIsVital");
			strParentIsFrozen = ResultSetUtils.getValue(parentResultSet, "xDerivedIsFrozen");

			parentVitalReviewer = ResultSetUtils.getValue(parentResultSet, "xDerivedVitalReviewer");
			parentVitalPeriod = ResultSetUtils.getValue(parentResultSet, "xDerivedVitalPeriod");
			parentVitalPeriodUnits = ResultSetUtils.getValue(parentResultSet, "xDerivedVitalPeriodUnits");

		   dDerivedFolderID = ResultSetUtils.getValue(parentResultSet, "xDerivedFolderID");
		   dDerivedCategoryID = ResultSetUtils.getValue(parentResultSet, "xDerivedCategoryID");

			// Folder values are consulted for freeze data only when the parent's derived folder
			// value has more than one character.
			if(dDerivedFolderID.length() > 1)
			{
				String[] derivedInData = { strParentIsFrozen, strParentIsVital, parentVitalReviewer, parentVitalPeriod, parentVitalPeriodUnits, strParentFreezeID };
				String[] derivedOutData = getDerivedMetaFromFolders( dDerivedFolderID, derivedInData );

				strParentRMFolderIsFrozen = derivedOutData[0];
				strParentFreezeID = derivedOutData[5];

				// A non-empty folder freeze ID sets the RM-folder locals that
				// recursiveUpdateContainerDerivedMetadataForChildren appends to each child's
				// freeze IDs.
				if(strParentFreezeID.length() > 0)
				{
					if(dDerivedFreezeID != null && dDerivedFreezeID.length() > 0)
					{
						// remove first two bytes
						strParentFreezeID = strParentFreezeID.substring(2, strParentFreezeID.length());
					}

					m_binder.putLocal("xDerivedRMFolderIsFrozen", "1");
					m_binder.putLocal("xDerivedRMFolderID", strParentFreezeID);
				}
			}
		}
		else if(dDerivedFolderID != null && dDerivedFolderID.length() > 0)
		{
			String[] derivedInData = { strParentIsFrozen, strParentIsVital, parentVitalReviewer, parentVitalPeriod, parentVitalPeriodUnits, strParentFreezeID };
			String[] derivedOutData = getDerivedMetaFromFolders( dDerivedFolderID, derivedInData );

			strParentIsFrozen = derivedOutData[0];

			strParentIsVital = derivedOutData[1];
			parentVitalReviewer = derivedOutData[2];
			parentVitalPeriod = derivedOutData[3];
			parentVitalPeriodUnits = derivedOutData[4];
			strParentFreezeID = derivedOutData[5];

			if(strParentFreezeID.length() > 0)
			{
				if(dDerivedFreezeID != null && dDerivedFreezeID.length() > 0)
				{
					// remove first two bytes
					strParentFreezeID = strParentFreezeID.substring(2, strParentFreezeID.length());
				}

				m_binder.putLocal("xDerivedRMFolderIsFrozen", "1");
				m_binder.putLocal("xDerivedRMFolderID", strParentFreezeID);
			}
		}
		else if(dDerivedCategoryID != null && dDerivedCategoryID.length() > 0)
		{
			// Without a parent or folder, the category's metadata is read through the query cache,
			// keyed by category ID.
			parentResultSet = CacheHandler.getCachedQuery(dDerivedCategoryID, NorraNoHandler.m_catMetaQuery, m_workspace, m_binder);

			strParentIsVital = ResultSetUtils.getValue(parentResultSet, "dIsVital");
			strParentIsFrozen = ResultSetUtils.getValue(parentResultSet, "dIsFrozen");

			parentVitalReviewer = ResultSetUtils.getValue(parentResultSet, "dVitalReviewer");
			parentVitalPeriod = ResultSetUtils.getValue(parentResultSet, "dVitalPeriod");
			parentVitalPeriodUnits = ResultSetUtils.getValue(parentResultSet, "dVitalPeriodUnits");
		}

		// Same vital rule as for container children. A non-vital item takes the parent's values; a
		// vital item with a vital parent takes them only when isFirstPeriodLonger returns true for
		// the item's period against the parent's.
		boolean parentIsVital = StringUtils.convertToBool(strParentIsVital, false);

		 // Update dDerived values
		if(!isVital) {
			// derived data is set to the derived data of the parent
			dDerivedIsVital = strParentIsVital;
			dDerivedVitalReviewer = parentVitalReviewer;
			dDerivedVitalPeriod = parentVitalPeriod;
			dDerivedVitalPeriodUnits = parentVitalPeriodUnits;
		}
		else if( parentIsVital ) {
			// Then choose the vital review period that is longer.
			boolean isReplaceWithParent = RecordsProcessingUtils.isFirstPeriodLonger(m_service, dDerivedVitalPeriod, dDerivedVitalPeriodUnits, parentVitalPeriod, parentVitalPeriodUnits);

			if(isReplaceWithParent)
			{
				dDerivedIsVital = strParentIsVital;
				dDerivedVitalReviewer = parentVitalReviewer;
				dDerivedVitalPeriod = parentVitalPeriod;
				dDerivedVitalPeriodUnits = parentVitalPeriodUnits;
			}	  // Else use existing data raw data
		}

		 // Determine the freeze state
		if(strParentIsFrozen != null && strParentIsFrozen.equalsIgnoreCase("1"))
		{
			dDerivedIsFrozen = strParentIsFrozen;
		}

		if(strParentRMFolderIsFrozen != null && strParentRMFolderIsFrozen.equalsIgnoreCase("1"))
		{
			dDerivedIsFrozen = strParentRMFolderIsFrozen;
		}

		// Null values are written as empty strings, or as "0" for the vital flag, period units and
		// frozen flag, so every key is present afterwards.
		if(dDerivedCategoryID == null) {
			dDerivedCategoryID = "";
		}
		m_binder.putLocal("xDerivedCategoryID", dDerivedCategoryID);

		if(dDerivedFolderID == null) {
			dDerivedFolderID = "";
		}
		m_binder.putLocal("xDerivedFolderID", dDerivedFolderID);

		if(dDerivedIsVital == null) {
			dDerivedIsVital = "0";
		}
		m_binder.putLocal("xDerivedIsVital", dDerivedIsVital);

		if(dDerivedVitalReviewer == null) {
			dDerivedVitalReviewer = "";
		}
		m_binder.putLocal("xDerivedVitalReviewer", dDerivedVitalReviewer);

		if(dDerivedVitalPeriod == null) {
			dDerivedVitalPeriod = "";
		}
		m_binder.putLocal("xDerivedVitalPeriod", dDerivedVitalPeriod);

		if(dDerivedVitalPeriodUnits == null) {
			dDerivedVitalPeriodUnits = "0";
		}
		m_binder.putLocal("xDerivedVitalPeriodUnits", dDerivedVitalPeriodUnits);

		if(dDerivedIsFrozen == null) {
			dDerivedIsFrozen = "0";
		}
		m_binder.putLocal("xDerivedIsFrozen", dDerivedIsFrozen);

		if(dDerivedFreezeID == null) {
			dDerivedFreezeID = "";
		}
		m_binder.putLocal("xDerivedFreezeID", dDerivedFreezeID);
	}

	/**
	 * Folds the metadata of each comma-separated folder into the values passed in, using the same
	 * order for input and output: frozen flag, vital flag, reviewer, period, period units, freeze
	 * IDs. Folders with no cached metadata are skipped.
	 */
	protected String[] getDerivedMetaFromFolders( String dDerivedFolderID, String[] derivedParams )
		throws ServiceException, DataException
	{
		 String strParentIsFrozen = derivedParams[0];
		 String strParentIsVital = derivedParams[1];
		 String parentVitalReviewer = derivedParams[2];
		 String parentVitalPeriod = derivedParams[3];
		 String parentVitalPeriodUnits = derivedParams[4];
		 String strParentFreezeID = derivedParams[5];

		Vector folderIDs = StringUtils.parseArrayEx(dDerivedFolderID, ',' , ',', true);
		int size = folderIDs.size();

		for(int i=0; i<size; i++)
		{
			String folderID = (String)folderIDs.elementAt(i);
			if(folderID != null && folderID.length() > 0) {
				// Now read in the Folder's metadata
				DataResultSet result = CacheHandler.getCachedQuery(folderID, NorraNoHandler.m_folderMetaQuery, m_workspace, m_binder);

				if(result != null && result.isRowPresent())
				{
					// Once a folder has given "1", later folders cannot unset the frozen flag.
					if(strParentIsFrozen == null || !strParentIsFrozen.equals("1"))
					{
						// If previous folder values was not frozen, use the current value
						strParentIsFrozen = ResultSetUtils.getValue(result, "dDerivedIsFrozen");
					}

					// The first non-empty folder freeze string is taken whole. Later ones are
					// appended without their first two characters.
					if(strParentFreezeID == null || strParentFreezeID.length() <= 0)
					{
						strParentFreezeID = ResultSetUtils.getValue(result, "dDerivedFreezeID");
					}
					else if(strParentFreezeID.length() > 0) {
						String tempFreezeID = ResultSetUtils.getValue(result, "dDerivedFreezeID");

						if(tempFreezeID != null && tempFreezeID.length() > 0)
						{
							// remove first two bytes
							tempFreezeID = tempFreezeID.substring(2, tempFreezeID.length());
							strParentFreezeID += tempFreezeID;
						}
					}

				   String folderParentIsVital = ResultSetUtils.getValue(result, "dDerivedIsVital");
				   String folderVtalReviewer = ResultSetUtils.getValue(result, "dDerivedVitalReviewer");
				   String folderVitalPeriod = ResultSetUtils.getValue(result, "dDerivedVitalPeriod");
				   String folderVitalPeriodUnits = ResultSetUtils.getValue(result, "dDerivedVitalPeriodUnits");

					// get the folder Data in the appropriate format
					boolean isReplaceWithFolderVital = true;
					boolean parentIsVital = StringUtils.convertToBool(strParentIsVital, false);

					if( parentIsVital &&  StringUtils.convertToBool(folderParentIsVital, false)) {
						// Then choose the vital review period that is longer.
						isReplaceWithFolderVital = RecordsProcessingUtils.isFirstPeriodLonger(
														m_service, parentVitalPeriod, parentVitalPeriodUnits,
														folderVitalPeriod, folderVitalPeriodUnits);
					}

					if(isReplaceWithFolderVital) {
						strParentIsVital = folderParentIsVital;
						parentVitalReviewer = folderVtalReviewer;
						parentVitalPeriod = folderVitalPeriod;
						parentVitalPeriodUnits = folderVitalPeriodUnits;
					}
				}
			}
		}

		String[] outData = { 	strParentIsFrozen,
								strParentIsVital,
								parentVitalReviewer,
								parentVitalPeriod,
								parentVitalPeriodUnits,
								strParentFreezeID
							};

		return outData;
	}

	/**
	 * Reads the archive index under externalretentionmanager/archive/index.hda and filters its
	 * rows by disposition ID and then by source; a null argument skips that filter. A missing file
	 * or empty index returns an empty set with the four index columns.
	 */
	protected DataResultSet getArchivedDispZipList(String sourceName, String dispID)
		throws DataException, ServiceException
	{
		String dir = DirectoryLocator.getAppDataDirectory() + "externalretentionmanager/archive/";
		String fileName = "index.hda";

		String[] columns = {"dSource", "dDispositionID", "dDispAction", "filename"};
		DataResultSet drset = new DataResultSet(columns);

		File file = new File(dir+fileName);
		DataBinder db = new DataBinder();
		if(file.exists())
		{
			db = ResourceUtils.readDataBinder(dir, fileName);
			ResultSet rs = db.getResultSet("archiveDispositions");
			drset.copy(rs);
		}
		if(drset.isEmpty())
		{
			return drset;
		}

		if(dispID != null)
		{
			drset.copySimpleFiltered(drset, "dDispositionID", dispID);
		}
		if(sourceName != null)
		{
			drset.copySimpleFiltered(drset, "dSource", sourceName);
		}

		return drset;
	}

	@SuppressWarnings("deprecation")
	public void getZipsListResultSet()
		throws DataException, ServiceException
	{
		// Lists every archive file named by the index rows of the binder's source and disposition,
		// as rows that pair the index row's values with a file name from its archiveList. Index
		// rows are read last to first and files last to first, so the newest entries come first
		// when entries were appended.
		String sourceName = m_binder.getLocal("dSource");
		String dispID = m_binder.getLocal("dDispositionID");

		String[] columns = {"dSource", "dDispositionID", "dDispAction", "filename"};
		DataBinder db = new DataBinder();
		String dir = DirectoryLocator.getAppDataDirectory() + "externalretentionmanager/archive/";

		DataResultSet drset = getArchivedDispZipList(sourceName, dispID);

		// numRows holds the last row index, so an empty index gives -1 and the loop does not run.
		int numRows = drset.getNumRows() - 1;
		FieldInfo[] fi = ResultSetUtils.createInfoList(drset, columns, true);

		String[] cols = {"dSource", "dDispositionID", "dDispAction", "parentFilename", "filename"};

		DataResultSet zipsListRS = new DataResultSet(cols);

		for(int i = numRows; i >= 0 ; i--)
		{
			Vector row = drset.getRowValues(i);
			// Each index row's filename names a companion .hda file that holds its archiveList.
			String fName = (String)row.elementAt(fi[3].m_index) + ".hda";

			File archiveListFile = new File(dir+fName);

			if(archiveListFile.exists())
			{
				db.clearResultSets();
				db = ResourceUtils.readDataBinder(dir, fName);
				ResultSet rs = db.getResultSet("archiveList");

				if(rs != null)
				{
					DataResultSet filesNameRS = new DataResultSet();
					filesNameRS.copy(rs);

					int numOfFiles = filesNameRS.getNumRows() - 1;

					for(int j=numOfFiles; j >= 0; j--)
					{
						Vector fileRow = filesNameRS.getRowValues(j);
						// The index row is cloned for each file so that appending the file name
						// does not change the other output rows.
						Vector tempRow = (Vector) row.clone();
						tempRow.add(fileRow.elementAt(0));
						zipsListRS.addRow(tempRow);
					}
				}
			}
		}
		// numOfZips is the number of file rows added, not the number of index rows.
		m_binder.putLocal("numOfZips", zipsListRS.getNumRows()	+ "");
		m_binder.addResultSet("ZIPS_LIST", zipsListRS);
	}

	public void	downloadZip()
		throws DataException, ServiceException {
			// The requested name gets ".zip" appended and must resolve to a file directly inside
			// the archive directory, or the check throws before any file is set. A service that is
			// not a FileService gets nothing sent.
			String filename = m_binder.getLocal("filename") + ".zip";
			String dir = DirectoryLocator.getAppDataDirectory() + "externalretentionmanager/archive/";
			checkFileInDirectory(dir, filename);
			String theFileName = dir + filename;

			// Set up file service to return actual file
			if (m_service instanceof FileService)
			{
				FileService fileService = (FileService) m_service;
				fileService.setFile(theFileName);
				fileService.setDownloadName(filename);
				fileService.setDownloadFormat("application/zip");
				fileService.setSendFile(true);
		 }
	}

	/**
	 * Builds one list of all items in every archive zip of the binder's source and disposition.
	 * Each zip's manifest rows get a filename column holding the zip name, and the distinct item
	 * IDs are joined with commas into dIDList.
	 */
	public void getAllExternalItemsInAllZips()
		throws DataException, ServiceException
	{
		String sourceName = m_binder.getLocal("dSource");
		String dispID = m_binder.getLocal("dDispositionID");

		String[] columns = {"dSource", "dDispositionID", "dDispAction", "filename"};
		DataBinder db = new DataBinder();

		String dir = DirectoryLocator.getAppDataDirectory() + "externalretentionmanager/archive/";

		DataResultSet drset = getArchivedDispZipList(sourceName, dispID);

		DataResultSet allExtItemsRS = new DataResultSet(new String[] {"dID", "idKey", "dDocTitle", "filename"});

		int numRows = drset.getNumRows() - 1;
		FieldInfo[] fi = ResultSetUtils.createInfoList(drset, columns, true);

        Properties dIDMap = new Properties();
        String dIDList = "";
		for(int i = numRows; i >= 0 ; i--)
		{
			Vector row = drset.getRowValues(i);
			// Each index row points to an archive list; each file in that list has its own .hda
			// manifest.
			String fName = (String)row.elementAt(fi[3].m_index) + ".hda";
			File archiveListFile = new File(dir+fName);

			if(archiveListFile.exists())
			{
				db.clearResultSets();
				db = ResourceUtils.readDataBinder(dir, fName);
				ResultSet rs = db.getResultSet("archiveList");
				if(rs != null)
				{
					DataResultSet filesNameRS = new DataResultSet();
					filesNameRS.copy(rs);

					int numOfFiles = filesNameRS.getNumRows() - 1;

					for(int j = numOfFiles; j >= 0; j--)
					{
						Vector fileRow = filesNameRS.getRowValues(j);

						// first collect the name of the zip file
						String fName2 = (String)fileRow.elementAt(0);

						// read the zip index file
						String hdaFileName = fName2 + ".hda";
						db.clearResultSets();
						db = ResourceUtils.readDataBinder(dir, hdaFileName);
						ResultSet rset = db.getResultSet("manifest");

						// check if resultset exists
						if(rset != null)
						{
							DataResultSet itemsInfoRS = new DataResultSet();
							itemsInfoRS.copy(rset);

							// add a new field to the result set to hold the value for the zip file name
							Vector newFields = new Vector();
							FieldInfo fiInfo = new FieldInfo();

							fiInfo.m_name = "filename";
							newFields.addElement(fiInfo);
							// A filename column is added to the manifest rows so that each item
							// carries the zip it came from.
							itemsInfoRS.mergeFieldsWithFlags(newFields, 0);

							int index = ResultSetUtils.getIndexMustExist(itemsInfoRS, "filename");

							itemsInfoRS.first();

							while(itemsInfoRS.isRowPresent())
							{
								String dID = ResultSetUtils.getValue(itemsInfoRS, "dID");

                                // The Properties object serves as a set, so an item appearing in
                                // several zips is listed once. Its key order is not defined, so
                                // dIDList has no fixed order.
                                dIDMap.put(dID, dID);

								itemsInfoRS.setCurrentValue(index, fName2 + ".zip");
								itemsInfoRS.next();
							}

							allExtItemsRS.merge(null, itemsInfoRS, false);
						}
					}
				}
			}
		}

        Enumeration enumSet = dIDMap.keys();
        while(enumSet.hasMoreElements()) {
            dIDList += (String)enumSet.nextElement() + ",";
        }
        // The trailing comma is dropped; no items leave dIDList empty.
        if(dIDList.endsWith(",")) {
            dIDList = dIDList.substring(0, (dIDList.length() - 1));
        }

        m_binder.putLocal("dIDList", dIDList);
		m_binder.addResultSet("ALL_EXT_ITEMS_LIST", allExtItemsRS);
	}

	public void prepareZipReportFields()
		throws DataException, ServiceException
	{
		// Only the ExtItemsInZipDefaultFields object name is recognised; for any other name
		// nothing is set.
		String objectName = m_currentAction.getParamAt(0);
		if(objectName.equals("ExtItemsInZipDefaultFields")) {
			SharedObjects.putEnvironmentValue(objectName, "dID,idKey,dDocTitle,filename");
		}
	}

	public void getExternalItemsInZip()
		throws DataException, ServiceException
	{
		// Lists the items of one zip from its .hda manifest, adding a filename column with the zip
		// name, and joins the distinct item IDs into dIDList. A manifest without a manifest result
		// set gives an empty list and an empty dIDList.
		String filename = m_binder.getLocal("filename");
		DataBinder db = new DataBinder();

		String dir = DirectoryLocator.getAppDataDirectory() + "externalretentionmanager/archive/";
		String hdaFileName = filename + ".hda";
		// The .hda name must resolve to a file directly inside the archive directory before it is
		// read.
		checkFileInDirectory(dir, hdaFileName);

		db.clearResultSets();
		db = ResourceUtils.readDataBinder(dir, hdaFileName);
		ResultSet rset = db.getResultSet("manifest");

        Properties dIDMap = new Properties();
		if(rset == null)
		{
			m_binder.addResultSet("EXT_ITEMS_LIST", new DataResultSet());
			m_binder.putLocal("dIDList", "");
			return;
		}

		DataResultSet itemsInfoRS = new DataResultSet();
		itemsInfoRS.copy(rset);

		// add a new field to the result set to hold the value for the zip file name
		Vector newFields = new Vector();
		FieldInfo fiInfo = new FieldInfo();
		fiInfo.m_name = "filename";
		newFields.addElement(fiInfo);
		itemsInfoRS.mergeFieldsWithFlags(newFields, 0);

        int index = ResultSetUtils.getIndexMustExist(itemsInfoRS, "filename");

		itemsInfoRS.first();

		while(itemsInfoRS.isRowPresent())
		{
            String dID = ResultSetUtils.getValue(itemsInfoRS, "dID");
            dIDMap.put(dID, dID);
			itemsInfoRS.setCurrentValue(index, filename + ".zip");
			itemsInfoRS.next();
		}

        Enumeration enumSet = dIDMap.keys();
        String dIDList = "";
        while(enumSet.hasMoreElements()) {
            dIDList += (String)enumSet.nextElement() + ",";
        }

        if(dIDList.endsWith(",")) {
            dIDList = dIDList.substring(0, (dIDList.length() - 1));
        }
        m_binder.putLocal("dIDList", dIDList);
		m_binder.addResultSet("EXT_ITEMS_LIST", itemsInfoRS);
	}

	// Ensures the named file resolves to a location directly within the given directory
	private static void checkFileInDirectory(String dir, String fileName)
		throws ServiceException
	{
		boolean isInside = false;
		try {
			File baseDir = new File(dir).getCanonicalFile();
			File target = new File(dir, fileName).getCanonicalFile();
			isInside = baseDir.equals(target.getParentFile());
		}
		catch(IOException e) {
			isInside = false;
		}
		if(!isInside) {
			throw new ServiceException(LocaleUtils.encodeMessage("csRmaParameterMissing", null, "filename"));
		}
	}

	/**
	 * Removes every archive of the binder's source and disposition.
	 */
	public void deleteAllZipFiles()
		throws DataException, ServiceException
	{
		deleteArchiveZips(true, null);
	}

	public void deleteZipFile()
			throws DataException, ServiceException
	{
		// The first parameter names the binder local that holds the file name to remove.
		String fileNameParam = m_currentAction.getParamAt(0);
		String fileName = m_binder.getLocal(fileNameParam);
		deleteArchiveZips(false, fileName);
	}

	/**
	 * Walks the archive index for rows matching the binder's disposition and source, ignoring
	 * case. In delete-all mode, every listed zip and .hda of a matching row is removed along with
	 * its archive list and index row. In single mode, the first matching file name is removed, and
	 * its list is rewritten, or deleted when emptied. The index is always written back at the end.
	 */
	public void deleteArchiveZips(boolean isDeleteAll, String fileName)
			throws DataException, ServiceException
	{
		String sourceName = m_binder.getLocal("dSource");
		String dispID = m_binder.getLocal("dDispositionID");

		String appDir = DirectoryLocator.getAppDataDirectory();
		String dir = appDir + "externalretentionmanager/archive/";
		String indexFile = "index.hda";

		String[] columns = {"dSource", "dDispositionID", "dDispAction", "filename"};
		DataResultSet allFilesRS = new DataResultSet();

		// Load the Index File
		File file = new File(dir+indexFile);
		DataBinder db = new DataBinder();
		if(file.exists())
		{
			db = ResourceUtils.readDataBinder(dir, indexFile);
			ResultSet rs = db.getResultSet("archiveDispositions");
			allFilesRS.copy(rs);
		}

		if(allFilesRS == null)
		{
			allFilesRS = new DataResultSet(columns);
		}

		DataResultSet newAllFilesRS = new DataResultSet(columns);

		boolean isFileFound = false;
		allFilesRS.first();

		while(allFilesRS.isRowPresent())
		{
			String fName = ResultSetUtils.getValue(allFilesRS, "filename");
			String tempSourceName = ResultSetUtils.getValue(allFilesRS, "dSource");
			String tempDispID = ResultSetUtils.getValue(allFilesRS, "dDispositionID");

			DataResultSet filesNameRS = new DataResultSet();
			boolean isAddCurrentRow = true;

			// After a single file is found, later index rows are kept as they are.
			if(tempDispID.equalsIgnoreCase(dispID)
				&& tempSourceName.equalsIgnoreCase(sourceName)
				&& !isFileFound)
			{
				File parentFile = new File(dir+fName+".hda");
				boolean isDeleteParentFile = false;
				if(parentFile.exists())
				{
					db.clearResultSets();
					db = ResourceUtils.readDataBinder(dir, fName+".hda");
					ResultSet rset = db.getResultSet("archiveList");
					if(rset == null)
					{
						// The index entry is dropped when its archive list is missing
						allFilesRS.next();
						continue;
					}
					filesNameRS.copy(rset);

					DataResultSet newFilesNameRS = new DataResultSet();
					newFilesNameRS.copyFieldInfo(filesNameRS);

					filesNameRS.first();

					while(filesNameRS.isRowPresent())
					{
						String fName2 = ResultSetUtils.getValue(filesNameRS, "filename");

						// Each matching file loses both its .zip and its .hda manifest; the other
						// entries are carried into the new list.
						if(!isFileFound && (isDeleteAll || fName2.equalsIgnoreCase(fileName)))
						{
							if(isDeleteAll)
							{
								isDeleteParentFile = true;
							}
							if(!isDeleteAll)
							{
								isFileFound = true;
							}

							File zipFile = new File(dir + fName2+".zip");
							if(zipFile.exists())
							{
								zipFile.delete();
							}

							File hdaFile = new File(dir + fName2+".hda");
							if(hdaFile.exists())
							{
								hdaFile.delete();
							}
						}
						else
						{
							newFilesNameRS.addRow(filesNameRS.getCurrentRowValues());
						}

						filesNameRS.next();
					}
					// If all the files are deleted, the parent will be deleted
					if(!isDeleteAll)
					{
						// The list file is rewritten only when a file was removed and entries
						// remain. An archive list left with no entries is deleted and its index
						// row dropped.
						if(newFilesNameRS.isRowPresent())
						{
							if(isFileFound)
							{
								db.clearResultSets();
								db.addResultSet("archiveList", newFilesNameRS);
								ResourceUtils.serializeDataBinder(dir, fName+".hda", db, true,false);
							}
						}
						else
						{
							isDeleteParentFile = true;
						}
					}
					// A deleted list file also drops its index row.
					if(isDeleteParentFile)
					{
						// Delete the parent file
						parentFile.delete();
						isAddCurrentRow = false;
					}
				}
			}
			if(isAddCurrentRow)
			{
				newAllFilesRS.addRow(allFilesRS.getCurrentRowValues());
			}

			allFilesRS.next();
		}
		// The index is written even when nothing matched; when the file did not exist, this
		// creates it with an empty archiveDispositions set.
		db.clearResultSets();
		db.addResultSet("archiveDispositions", newAllFilesRS);
		ResourceUtils.serializeDataBinder(dir, indexFile, db, true,false);
	}

	public void forceMarkExternalItemComplete()
		throws DataException, ServiceException
	{
	}

	public void getNumOfFailedDisposition()
		throws DataException, ServiceException
	{
		// NumOfFailedDisp counts rows with dActionState "E" in the result set named by resultName,
		// and is "0" whenever showDispStatus is not set.
		boolean isShowFailedDisps = StringUtils.convertToBool(m_binder.getLocal("showDispStatus"), false);
		int numOfRows = 0;
		if(isShowFailedDisps)
		{
			String resultSetName = m_binder.getLocal("resultName");

			ResultSet rs = m_binder.getResultSet(resultSetName);
			DataResultSet temp = new DataResultSet();
			temp.copyFieldInfo(rs);
			temp.copySimpleFiltered(rs, "dActionState", "E");
			numOfRows = temp.getNumRows();
		}
		m_binder.putLocal("NumOfFailedDisp", numOfRows + "");
	}

	public void getAllFailedExternalItems()
		throws DataException, ServiceException
	{
		// Collects the distinct dIDs of the named result set into a comma-joined dIDList. An empty
		// set leaves dIDList as it was.
		String resultSetName = m_currentAction.getParamAt(0);
		m_currentAction.getParamAt(1);

		ResultSet rset = m_binder.getResultSet(resultSetName);
		DataResultSet failedItems  = new DataResultSet();
		failedItems.copy(rset);

		if(failedItems == null || failedItems.isEmpty())	{
			return;
		}

		// The map serves as a set, so repeated dIDs are listed once; its key order is not defined.
		HashMap<String, String> dIDMap = new HashMap<String, String>();
		failedItems.first();

		while(failedItems.isRowPresent())
		{
			String dID = ResultSetUtils.getValue(failedItems, "dID");
			dIDMap.put(dID, dID);
			failedItems.next();
		}

		// Now create a string of items to use..
		Iterator it = dIDMap.keySet().iterator();

		String dIDList = "";
		while(it.hasNext())
		{
			dIDList += it.next() + ",";
		}
		if(dIDList.endsWith(","))
		{
			dIDList = dIDList.substring(0, (dIDList.length() - 1));
		}
		m_binder.putLocal("dIDList", dIDList);
	}

	public void makeResultSetFromInList()
		throws DataException, ServiceException
	{
		// Prepares the binder for createResultSetSQL, using the "<source>RecordsList" data source
		// with the disposition's action and previous ID. dID_list receives the name of the local
		// that holds the ID list, not the list itself. An empty in-list returns early; a missing
		// disposition ID or empty disposition info throws.
		String inListName = m_currentAction.getParamAt(0);
		String resultSetName = m_currentAction.getParamAt(1);
		String disp_info_name = m_currentAction.getParamAt(2);

		ResultSet tempDispInfo = m_binder.getResultSet(disp_info_name);

		String dSource = m_binder.getLocal("dSource");

		String inList = m_binder.getLocal(inListName);
		if(inList == null || inList.length() <= 0)	{
			return;
		}

		String dispId = (String)m_binder.getLocal("dDispositionID");
		if(dispId == null) {
			throw new ServiceException(LocaleUtils.encodeMessage("csRMAUnableToUpdateDispostionHistory", null, "dDispositionID"));
		}

		DataResultSet dispInfo = new DataResultSet();
		dispInfo.copy(tempDispInfo);

		if(dispInfo == null || dispInfo.isEmpty())
		{
			throw new ServiceException(LocaleUtils.encodeMessage("csRMAUnableToUpdateDispostionHistory", null, "dDispAction"));
		}

		String dispAction = ResultSetUtils.getValue(dispInfo, "dDispAction");
		// A missing previous ID is passed as an empty string so the key is always present.
		String prevId = ResultSetUtils.getValue(dispInfo, "dPreviousID");
		if(prevId == null){
			prevId = "";
		}
		m_binder.putLocal("dPreviousID", prevId);

		String dataSource = dSource + "RecordsList";
		m_binder.putLocal("dDispAction", dispAction);
		m_binder.putLocal("dataSource", dataSource);
		m_binder.putLocal("dID_list", inListName);
		m_binder.putLocal("resultName", resultSetName);
		m_service.createResultSetSQL();

	}

	public void markArchiveActionComplete()
	throws DataException, ServiceException
	{
		m_binder.getLocal("dDispositionID");
		// The history update itself is done by the sub-service, which reads the binder as it
		// stands.
		m_service.executeService("UPDATE_DISPOSITIONS_HISTORY_SUB");
	}

	/*
	*
	*	addCustomWsdl(compName, dataStr, fileName, isForceChange, binder)
	*/
	@SuppressWarnings("deprecation")
	public static void addCustomWsdl(String compName, String dataStr, String fileName,
			boolean isForceChange, DataBinder wsdlBinder)
		throws DataException, ServiceException
	{
		if(fileName == null)
		{
			fileName = "wsdl_custom.hda";
		}

		String wsdlDir = DirectoryLocator.getAppDataDirectory() + "soap/custom/";

		// Without a binder from the caller, the server-side directory is created if needed and a
		// fresh binder is used for the comparison.
		if(wsdlBinder == null)
		{
			FileUtils.checkOrCreateDirectory(wsdlDir, 3);

			wsdlBinder = new DataBinder();
			ResourceUtils.serializeDataBinder(wsdlDir, "wsdl_custom.hda", wsdlBinder, false, false);
		}

		String compHdaFilePath = CompInstallUtils.computeAbsoluteComponentLocation(compName);
		String compDir = FileUtils.getDirectory(compHdaFilePath);
		String barcodeWsdlDir = compDir + "/data/soap/custom/";

		DataBinder newWsdlBinder = new DataBinder();
		// newWsdlBinder is used to hold the component file's contents, whose stamp and result sets
		// are compared and merged below.
		ResourceUtils.serializeDataBinder(barcodeWsdlDir, fileName, newWsdlBinder, false, false);


		String dateStr = (String)wsdlBinder.getAllowMissing(dataStr);
		String newDateStr = (String)newWsdlBinder.getAllowMissing(dataStr);

		boolean isChanged = false;
		// A missing stored stamp counts as changed, so a first run always merges.
		if(dateStr == null || !dateStr.equals(newDateStr))
		{
			isChanged = true;
		}
		if(isForceChange)
		{
			isChanged = true;
		}
		if(isChanged)
		{

			// Need to move data from new wsdlBinder to wsdlBinder..
        	Enumeration en = newWsdlBinder.getResultSetList();
			while(en.hasMoreElements())
			{
				String rsetName = (String)en.nextElement();

				DataResultSet drset = (DataResultSet)newWsdlBinder.getResultSet(rsetName);
				DataResultSet oldWsdlSet = (DataResultSet)wsdlBinder.getResultSet(rsetName);

				// Result sets the server lacks are added whole; existing ones are merged using
				// their first column as the key.
				if(oldWsdlSet == null)
				{
					wsdlBinder.addResultSet(rsetName, drset);
				}
				else
				{
					String key = drset.getFieldName(0);
					oldWsdlSet.merge(key, drset, false);
				}
			}

			// Need to move all the data as well
			Properties newProps = newWsdlBinder.getLocalData();
			// Component locals overwrite server locals of the same name; then the new stamp is
			// recorded so the next call sees no change.
			for(Enumeration propsEnum = newProps.keys(); propsEnum.hasMoreElements(); ) {
				String name = (String)propsEnum.nextElement();
				String value = (String)newWsdlBinder.get(name);

				wsdlBinder.putLocal(name, value);
			}

			wsdlBinder.putLocal(dataStr, newDateStr);
			ResourceUtils.serializeDataBinder(wsdlDir, "wsdl_custom.hda", wsdlBinder, true, false);
		}
	}

	/**
	 * Returns a new binder holding every result set and local of the old one except those whose
	 * name contains "Wsdl:<name>:". For example, "Foo" removes "Wsdl:Foo:Ops" but keeps
	 * "Wsdl:FooBar:Ops". The old binder is not modified.
	 */
	public static DataBinder removeCustomWsdl(String wsdlName, DataBinder oldWsdlBinder)
		throws DataException, ServiceException
	{
		DataBinder newWsdlBinder = new DataBinder();

        Enumeration en = oldWsdlBinder.getResultSetList();
        while(en.hasMoreElements())
        {
            String rsetName = (String)en.nextElement();
			if(rsetName.indexOf("Wsdl:"+wsdlName+":") < 0)
			{

				DataResultSet drset = (DataResultSet)oldWsdlBinder.getResultSet(rsetName);
				newWsdlBinder.addResultSet(rsetName, drset);
			}
        }

        Properties newProps = oldWsdlBinder.getLocalData();
        for(Enumeration propsEnum = newProps.keys(); propsEnum.hasMoreElements(); ) {

            String name = (String)propsEnum.nextElement();
            if(name.indexOf("Wsdl:"+wsdlName+":") < 0) {

				String value = (String)oldWsdlBinder.get(name);
				newWsdlBinder.putLocal(name, value);
			}
        }
		return newWsdlBinder;
	}

	public void doSubServiceForSourcesInTheList()
		throws DataException, ServiceException
	{
		// The second parameter names the sub-service, run once for each listed source found in the
		// source table; unknown names are skipped. A missing list or source table does nothing.
		String subServiceName = m_currentAction.getParamAt(1);
		String sourceList = m_binder.getLocal("dSourceList");

		if(sourceList == null || sourceList.length() <= 0) {
			return;
		}
		Vector sourceNameVec = StringUtils.parseArrayEx(sourceList, ',', '^', true);

		DataResultSet drset = (DataResultSet)SharedObjects.getTable(m_externalSourceName);
		if(drset == null || drset.isEmpty()) {
			return;
		}
		int indexOfSourceName = ResultSetUtils.getIndexMustExist(drset, "sourceName");

		// Each run starts from a fresh copy of the caller's locals, so values written by one
		// source's run do not reach the next. The original locals are restored afterwards.
		Properties originalProps = (Properties)m_binder.getLocalData().clone();
		String dTaskName = m_binder.get("dTaskName");
		String dOutData = null;
		for(int i=0; i<sourceNameVec.size(); i++)
		{
			// reset local data for subservice call
			m_binder.setLocalData((Properties)originalProps.clone());

			String sourceName = (String) sourceNameVec.elementAt(i);
			Vector row = drset.findRow(indexOfSourceName, sourceName);
			if(row != null) {

				String tableName = ResultSetUtils.getValue(drset, "tableName");
				String displayName = ResultSetUtils.getValue(drset, "sourceDisplayName");

				m_binder.putLocal("sourceName", sourceName);
				m_binder.putLocal("dTableName", tableName);
				m_binder.putLocal("sourceDisplayName", displayName);

				if(dTaskName != null && dTaskName.length() > 0) {
					// The task name gets the source's display name appended, for example
					// "Screening for Archive".
					m_binder.putLocal("dTaskName", dTaskName + " for " + displayName);
				}

				m_binder.putLocal("dSource", sourceName);
				m_service.executeService(subServiceName);
				// Only the last source's dOutData survives, and it is written back only for
				// scheduled screening reports.
				dOutData = m_binder.getLocal("dOutData");
			}
		}
		m_binder.setLocalData(originalProps);

		// For scheduled screening reports, keep the last dOutData in the parent binder

		boolean isScheduledScreeningReport = StringUtils.convertToBool(m_binder.getLocal("isScheduledScreeningReport"), false);
		if(isScheduledScreeningReport && dOutData != null)
		{
			m_binder.putLocal("dOutData", dOutData);
		}
	}

	public static void addMapFieldsCaptionsToTheBinder(DataBinder binder, String sourceName)
	{
		// Reads "<source>Map" and stores each mapped field's caption under
		// "<rmField>:fieldCaption". When several sources map the same field, the last one written
		// wins.
		DataResultSet drset = (DataResultSet)SharedObjects.getTable(sourceName + "Map");
		if(drset == null || drset.isEmpty()) {
			return;
		}

		drset.first();
		while(drset.isRowPresent())
		{
			String rmField = ResultSetUtils.getValue(drset, "rmField");
			String caption = ResultSetUtils.getValue(drset, "externalCaption");

			binder.putLocal(rmField + ":fieldCaption", caption);
			drset.next();
		}
	}

	public void getTotalScreeningExternalItems()
		throws DataException
	{
		DataResultSet drset = (DataResultSet) m_binder.getResultSet("SourceSearchList");
		if(drset == null || drset.isEmpty()) {
			return;
		}

		// Adds a row count for each non-CS source table in SourceSearchList to the existing
		// TotalRows, which defaults to 0, and clears ResultCount.
		long countStr = 0;
		countStr = NumberUtils.parseLong(m_binder.getAllowMissing("TotalRows"), 0);

		drset.first();
		while(drset.isRowPresent()) {

			String sourceName = ResultSetUtils.getValue(drset, "sourceName");
			String tableName = ResultSetUtils.getValue(drset, "tableName");

			// CS items are already counted in TotalRows
			if(!sourceName.equals("CS")) {
				// The table name must pass checkTableName before it is placed in the SQL text.
				String query = "SELECT Count(*) FROM " +checkTableName(tableName);
		        ResultSet rset = m_workspace.createResultSetSQL( query );
		        countStr += NumberUtils.parseLong(rset.getStringValue(0), 0);
			}
			drset.next();
		}

		m_binder.putLocal("TotalRows", String.valueOf(countStr));
		m_binder.removeLocal("ResultCount");
	}

	/*
	* Used to count total items in a source table
	*/
	public void getTotalScreeningExternalItemsOld()
		throws DataException
	{
		// The first parameter names the local holding the table name. An optional second parameter
		// names a local whose text, when non-empty, is appended after WHERE as given. The count
		// replaces TotalRows.
		String tableNameStr = m_currentAction.getParamAt(0);
		String tableName = m_binder.getLocal(tableNameStr);
		if(tableName == null || tableName.length() <= 0) {
			return;
		}

		int numParams = m_currentAction.getNumParams();

		String query = "SELECT Count(*) FROM " +checkTableName(tableName);
		if(numParams > 1) {
			String extraClauseStr = m_currentAction.getParamAt(1);
			String extraClause = m_binder.getLocal(extraClauseStr);

			if(extraClause != null && extraClause.length() > 0) {
				query += " WHERE " + extraClause;
			}
		}

        ResultSet rset = m_workspace.createResultSetSQL( query );
        String countStr = rset.getStringValue(0);
		m_binder.putLocal("TotalRows", countStr);
		m_binder.removeLocal("ResultCount");
	}

	public void prepareExternalReportResultSet()
		throws DataException, ServiceException
	{
		// Copies the field list named by the second parameter and relabels each field with a
		// caption from the selected sources' field maps. The copy is published under the first
		// parameter's name.
		String metaResultSetName = m_currentAction.getParamAt(0);
		String fieldResultSetName = m_currentAction.getParamAt(1);

		DataResultSet drset = (DataResultSet)m_binder.getResultSet(fieldResultSetName);
		if(drset == null || drset.isEmpty()) {
			return;
		}

		DataBinder binder = new DataBinder();

		// Captions from all non-CS sources are gathered into a scratch binder first; a field
		// mapped by several sources gets the caption of the last one.
		DataResultSet sourcesrset = (DataResultSet)m_binder.getResultSet("SourceSearchList");
		sourcesrset.first();
		while(sourcesrset.isRowPresent()) {

			String sourceName = ResultSetUtils.getValue(sourcesrset, "sourceName");
			// CS has no mapped captions
			if(!sourceName.equals("CS")) {
				addMapFieldsCaptionsToTheBinder(binder, sourceName);
			}
			sourcesrset.next();
		}

		int index = ResultSetUtils.getIndexMustExist(drset, "dCaption");
		if(index < 0) {
			return;
		}

		int indexOfName = ResultSetUtils.getIndexMustExist(drset, "dName");
		if(indexOfName < 0) {
			return;
		}

		DataResultSet newDrset = new DataResultSet();
        newDrset.copy(drset);

		newDrset.first();
		while(newDrset.isRowPresent()) {
			String dName = ResultSetUtils.getValue(newDrset, "dName");
			String caption = binder.getLocal(dName+":fieldCaption");

			// dInDate is renamed to dCreateDate and gets the fixed caption key wwErdCreateDate,
			// ahead of any mapped caption.
			if(dName.equalsIgnoreCase("dInDate")) {
				newDrset.setCurrentValue(indexOfName, "dCreateDate");
				newDrset.setCurrentValue(index, "wwErdCreateDate");
			}
			else {
				if(caption != null && caption.length() > 0) {
					newDrset.setCurrentValue(index, caption);
				}
			}
			newDrset.next();
		}

		newDrset.first();
		m_binder.addResultSet(metaResultSetName, newDrset);
	}

	public void loadExternalDateFields()
		throws DataException
	{
		// Every action parameter names a shared field table to load into the binder.
		Vector params = m_currentAction.getParams();
		for(int i=0; i<params.size() ; i++)
        {
       		String rsetName = (String)m_currentAction.getParamAt(i);
	        DataResultSet fields = (DataResultSet)SharedObjects.getTable(rsetName);
			RmaCommonHandler.loadDataFieldsEx(fields, m_binder);
		}

		String dSourceList = m_binder.getLocal("dSourceList");
		if(dSourceList == null  || dSourceList.length() <= 0) {
			return;
		}

		Vector dSourceVec = StringUtils.parseArrayEx(dSourceList, ',' , '^', true);
		// Source-specific custom fields are loaded only when exactly one source is selected and it
		// is not CS.
		if(dSourceVec.size() == 1) {
			String sourceName = (String)dSourceVec.elementAt(0);
			if(sourceName.equalsIgnoreCase("CS")) {
				return;
			}
			String rsetName = sourceName + "CustomMetaDefinition";
			DataResultSet fields = (DataResultSet)SharedObjects.getTable(rsetName);
			RmaCommonHandler.loadDataFieldsEx(fields, m_binder);
	    }
	}

	/*
	* External approval process (EAP) support
	*/

	public static String m_EAPFileName = "RmaExternalApprovalProcess.hda";
	/**
	 * Directory under the app data directory that holds the approval-process registry file named
	 * by m_EAPFileName.
	 */
	public static String m_EAPSubdir = "norraNo/eapBatch";

	public static final String m_externalProcessName = "ExternalApprovalProcess";
	/**
	 * Column order of the registry rows; registerExternalApprovalProcess checks for duplicates on
	 * column 0, dExtProcessName.
	 */
	public static final String[] m_externalProcessColumnInfo =
										{	"dExtProcessName",
											"dExtProcessDisplayName",
											"dExtProcessDesc"
										};


	/**
	 * Binder keys in which the approval-process actions report their outcome.
	 */
	public static final String m_statusCode = "ermStatusCode";
	public static final String m_statusMessage = "ermStatusMessage";

	/**
	 * Status values written to ermStatusCode: "0" on success, "301" by the register, list,
	 * tag-and-schedule and approval actions, "101" by markEAPTaskOld and getNewEAPTasks, and "102"
	 * by the task status checks.
	 */
	public static final String m_noErrorCode = "0";
	public static final String m_setupErrorCode = "301";
	public static final String m_dataErrorCode = "101";
	public static final String m_retrieveErrorCode = "102";

	public static void loadExtApprovalProcessRS()
		throws DataException, ServiceException
	{
		// Publishes the registered approval processes at load time. The flag and table are set
		// only when the file has at least one row.
		String dataDir = DirectoryLocator.getAppDataDirectory();

		String dir = dataDir + m_EAPSubdir;
		String extFilePath = dir + "/" + m_EAPFileName;
		extFilePath = FileUtils.fileSlashes(extFilePath);

		DataBinder extBinder = null;
		// A non-zero result from FileUtils.checkFile is treated as no file, which gives an empty
		// binder.
		if(FileUtils.checkFile(extFilePath, true, false) != 0) {
			extBinder = new DataBinder();
		}
		else {
			extBinder = ResourceUtils.readDataBinder(dir, m_EAPFileName);
		}

		DataResultSet extApprovalProcessRS = (DataResultSet)extBinder.getResultSet("ExternalApprovalProcess");

		if(extApprovalProcessRS != null && extApprovalProcessRS.isRowPresent())
		{
			SharedObjects.putEnvironmentValue("HasRmaExtApprovalProcess", "true");
			SharedObjects.putTable("ExternalApprovalProcess", extApprovalProcessRS);
		}
	}

	/* registerExternalApprovalProcess(dExtProcessName, dExtProcessDisplayName, dExtProcessDesc)
	*/
	public void registerExternalApprovalProcess()
		throws DataException, ServiceException
	{
		// A ServiceException or RuntimeException sets status 301 with its message before being
		// rethrown; success sets status "0".
		try	{
			String extProcessName	= m_binder.getLocal("dExtProcessName");
			String	extProcessDisplayName = m_binder.getLocal("dExtProcessDisplayName");
			String extProcessDesc = m_binder.getLocal("dExtProcessDesc");

			// Only the process name is required. The display name defaults to the process name and
			// the description to an empty string.
			if(extProcessName == null || extProcessName.length() <= 0) {
				throw new ServiceException( LocaleResources.getString( "csRmaParameterMissing", null, "dExtProcessName" ) );
			}

			if(extProcessDisplayName == null || extProcessDisplayName.length() <= 0) {
				extProcessDisplayName = extProcessName;
			}

			if(extProcessDesc == null) {
				extProcessDesc = "";
			}

			/* Stored in the app data directory under norraNo/eapBatch/RmaExternalApprovalProcess.hda
			*/
			String	dataDir = DirectoryLocator.getAppDataDirectory();
			String dir = dataDir + m_EAPSubdir;

			// The directory is created when absent, so the first registration can write the file.
			FileUtils.checkOrCreateDirectory(dir, 0);
			String extFilePath = dir + "/" + m_EAPFileName;
			extFilePath = FileUtils.fileSlashes(extFilePath);

			DataBinder extBinder = null;
			if(FileUtils.checkFile(extFilePath, true, false) != 0) {
				extBinder = new DataBinder();
			}
			else {
				extBinder = ResourceUtils.readDataBinder(dir, m_EAPFileName);
			}

			/* In RmaExternalApprovalProcess.hda, there should be a result set named
				ExternalApprovalProcess with column names (dExtProcessName, dExtProcessDisplayName, dExtProcessDesc)
			*/
			DataResultSet extApprovalProcessRS = (DataResultSet)extBinder.getResultSet(m_externalProcessName);
			if(extApprovalProcessRS == null) {
				extApprovalProcessRS = new DataResultSet(m_externalProcessColumnInfo);
			}

			/* If the process name already exist, throw a service exception
			*/
			Vector row = (Vector)extApprovalProcessRS.findRow(0, extProcessName);
			if(row != null) {
				throw new ServiceException( LocaleResources.getString( "csRmaExtApprovalProcessAlreadyExists", null, extProcessName ) );
			}

			Vector<String> extApprovalProcessRow = new Vector<String>();
			extApprovalProcessRow.add( extProcessName );
			extApprovalProcessRow.add( extProcessDisplayName );
			extApprovalProcessRow.add( extProcessDesc );

			extApprovalProcessRS.addRow(extApprovalProcessRow);

			/* Now update the disk
			*/
			SharedObjects.putEnvironmentValue("HasRmaExtApprovalProcess", "true");

			extBinder.addResultSet("ExternalApprovalProcess", extApprovalProcessRS);
			SharedObjects.putTable(m_externalProcessName, extApprovalProcessRS);
			ResourceUtils.serializeDataBinder(dir, m_EAPFileName, extBinder, true,false);
		}
		catch(ServiceException e) {
			m_binder.putLocal( m_statusCode, m_setupErrorCode );
			m_binder.putLocal( m_statusMessage, LocaleResources.localizeMessage( e.getMessage(), m_service ) );
			throw e;
		}
		catch(RuntimeException e) {
			m_binder.putLocal( m_statusCode, m_setupErrorCode );
			m_binder.putLocal( m_statusMessage, e.getMessage() );
			throw e;
		}

		m_binder.putLocal(m_statusCode, m_noErrorCode);
	}

	/* Runs GET_EXTERNAL_APPROVAL_PROCESS_EVENT_LIST_SUB and reports the start and end times
	*/
	public void listExternalProcessDispActions()
		throws DataException, ServiceException
	{
		// Times the sub-service in milliseconds since the epoch and returns them as stateDate and
		// endDate.
		try	{
			long startTime = (new Date()).getTime();
			String startTimeString = String.valueOf(startTime);

			m_service.executeService("GET_EXTERNAL_APPROVAL_PROCESS_EVENT_LIST_SUB");

			long endTime = (new Date()).getTime();
			String endTimeString = String.valueOf(endTime);

			m_binder.putLocal("stateDate", startTimeString);
			m_binder.putLocal("endDate", endTimeString);
		}
		catch(ServiceException e) {
			m_binder.putLocal( m_statusCode, m_setupErrorCode );
			m_binder.putLocal( m_statusMessage, LocaleResources.localizeMessage( e.getMessage(), m_service ) );
			throw e;
		}
		catch(RuntimeException e) {
			m_binder.putLocal( m_statusCode, m_setupErrorCode );
			m_binder.putLocal( m_statusMessage, e.getMessage() );
			throw e;
		}

		m_binder.putLocal( m_statusCode, m_noErrorCode );
	}

	// A table name from the binder is placed in SQL only when it is a plain identifier
	private static String checkTableName(String tableName)
		throws DataException
	{
		if(!tableName.matches("[A-Za-z_][A-Za-z0-9_]*")) {
			throw new DataException(LocaleUtils.encodeMessage("csQueryTableNameInvalid", null, tableName));
		}
		return tableName;
	}

	// Doubles single quotes so the value can be placed in a quoted SQL literal
	private static String escapeSqlValue(String value)
	{
		if(value == null) {
			return null;
		}
		return value.replace("'", "''");
	}

	public void tagNewDispositionsAsSeparateTask()
		throws DataException
	{
		// Assigns the binder's dRequestID as batch ID to the listed dispositions that have none
		// and sets dCounter to -1 on their pending history rows. updateCounterForItems treats -1
		// as not yet numbered. The rebuilt list replaces the original under the same name.
		String dispListName = m_currentAction.getParamAt(0);

		MutableResultSet dispList  = (MutableResultSet)m_binder.getResultSet(dispListName);
		if(dispList == null || dispList.isEmpty()) {
			return;
		}

		String newTaskID = m_binder.getLocal("dRequestID");
		String tableName = (String)m_binder.getLocal("tableName");

		String isReTagStr = m_binder.getLocal("isReTagDispositionAction");
		boolean isReTagDispositionActions = StringUtils.convertToBool(isReTagStr, false);
		Set<String> dispIDMap = new HashSet<String>();

		MutableResultSet newDispList = RecordsProcessingUtils.createMutableResultSet(null);
		newDispList.copyFieldInfo(dispList);

		// For all disposition actions "Set" the dBatchID = newTaskID
		int index = ResultSetUtils.getIndexMustExist(newDispList, "dBatchID");

		dispList.first();
		while(dispList.isRowPresent()) {

			String taskID = ResultSetUtils.getValue(dispList, "dBatchID");
			String dispID = ResultSetUtils.getValue(dispList, "dDispositionID");
			// Outside re-tag mode, only history rows still holding the "idcnull" batch value are
			// updated.
			String additionalWhereClause = "AND dBatchID='"+"idcnull"+"'";

			// Re-tag mode handles each disposition ID once and updates all of its pending rows,
			// whatever batch they hold.
			if(isReTagDispositionActions) {

				// The same dispositionID can appear more than once, so only list it once.
				if(dispIDMap.contains(dispID)) {
					dispList.next();
					continue;
				}
				dispIDMap.add(dispID);

				additionalWhereClause = "";
			}
			else {
				// just retag if required
				if(taskID != null && taskID.length() > 0 && !taskID.equals("idcnull")) {
					newDispList.addRow(dispList.getCurrentRowValues());
					dispList.next();
					continue;
				}
			}

			// An existing batch ID is kept, even in re-tag mode; only an empty or "idcnull" value
			// takes the new task ID.
			if(taskID == null || taskID.length() == 0 || taskID.equals("idcnull")) {
				taskID = newTaskID;
			}
			// a running list of diposition action to process
			newDispList.addRow(dispList.getCurrentRowValues());

			newDispList.setCurrentValue( index, taskID );

			// Update all disposition history rows for the dDispositionID
			String updateClause = "UPDATE " + tableName + " SET dBatchID='" + escapeSqlValue(taskID) + "', dCounter = -1";

			// The ID values are escaped before being quoted into the statement.
			String whereClause = "WHERE dDispositionID='" + escapeSqlValue(dispID) + "' AND dIsActionPending=1 " + additionalWhereClause;
			m_workspace.executeSQL(updateClause + " " + whereClause);

			dispList.next();
		}

		newDispList.first();
		m_binder.addResultSet(dispListName, newDispList);
	}

	/*	Lists all records for a task and disposition (dTaskID or dBatchID, dDispositionID)
		and updates the counter for each record.
	*/
	public void listExternalProcessItemsForDispActions()
		throws DataException, ServiceException
	{
		// Requires a task ID, taken from dTaskID or else dBatchID, and a disposition ID before the
		// listing sub-service runs. Errors set status 301 before being rethrown.
		try	{
			long startTime = (new Date()).getTime();
			String startTimeString = String.valueOf(startTime);

			String dTaskID = m_binder.getLocal("dTaskID");
			if(dTaskID == null || dTaskID.length() == 0) {
				dTaskID = m_binder.getLocal("dBatchID");
				if(dTaskID == null || dTaskID.length() == 0) {
					throw new ServiceException( LocaleResources.getString( "csRmaParameterMissing", null, "dTaskID" ) );
				}
			}

			String dDispositionID = m_binder.getLocal("dDispositionID");
			if(dDispositionID == null || dDispositionID.length() == 0) {
				throw new ServiceException( LocaleResources.getString( "csRmaParameterMissing", null, "dDispositionID" ) );
			}

			m_service.executeService("LIST_AND_UPDATE_COUNTER_FOR_EAP_DISPOSITION_RECORDS_SUB");

			long endTime = (new Date()).getTime();
			String endTimeString = String.valueOf(endTime);

			m_binder.putLocal("stateDate", startTimeString);
			m_binder.putLocal("endDate", endTimeString);
		}
		catch(ServiceException e) {
			m_binder.putLocal( m_statusCode, m_setupErrorCode );
			m_binder.putLocal( m_statusMessage, LocaleResources.localizeMessage( e.getMessage(), m_service ) );
			throw e;
		}
		catch(RuntimeException e) {
			m_binder.putLocal( m_statusCode, m_setupErrorCode );
			m_binder.putLocal( m_statusMessage, e.getMessage() );
			throw e;
		}

		m_binder.putLocal( m_statusCode, m_noErrorCode );
	}

	// Called multiple times to update the dCounter field for record that had items added to list
	public void updateCounterForItems()
		throws DataException, ServiceException
	{
		// Numbers the items of each approval section. Items that already have a counter keep it,
		// and new items get the next numbers, which are also written to the history tables. The
		// FolderList, RecordList and ResultInfoList result sets are rebuilt. For example, counters
		// 1 and 2 plus two new rows give the new rows 3 and 4, and a dCount of 4.
		String dTaskID = m_binder.getLocal("dTaskID");
		if(dTaskID == null || dTaskID.length() <= 0) {
			dTaskID = m_binder.getLocal("dBatchID");
			if(dTaskID == null || dTaskID.length() <= 0) {
		        throw new ServiceException(LocaleResources.getString("csRmaParameterMissing", null, "dTaskID"));
			}
		}

		String dDispositionID = m_binder.getLocal("dDispositionID");
		if(dDispositionID == null || dDispositionID.length() <= 0) {
            throw new ServiceException(LocaleResources.getString("csRmaParameterMissing", null, "dDispositionID"));
		}

		String isGetAllItemsStr = m_binder.getLocal("isGetAllItemsForTheTask");

		// Getting all items is the default when the flag is absent; otherwise a page holds at most
		// MaxRowsAllowedForEAP items, 2 unless the environment says otherwise.
		boolean isGetAllItems = StringUtils.convertToBool(isGetAllItemsStr, true);

		String isReOrderStr = m_binder.getLocal("isReOrderCounter");

		boolean isReOrderCounter = StringUtils.convertToBool(isReOrderStr, false);

		int maxRows = SharedObjects.getEnvironmentInt("MaxRowsAllowedForEAP", 2);

		// Sections are the folder list, the internal record list and one "<source>ExtRecordList"
		// for each active source; the map recovers the source from the section name.
		String resultSetNameList = "FolderList,RecordList";

	    DataResultSet externalSourceRS = RmaExternalHandler.getActiveExternalSourcesEx();
		Map<String, String> extSourceAndRsMap = new HashMap<String, String>();
	    if(externalSourceRS != null) {
		    externalSourceRS.first();
		    while(externalSourceRS.isRowPresent())
		    {
		    	String currentExtSourceName = ResultSetUtils.getValue(externalSourceRS, m_externalSourceColumnInfo[0]);
		    	resultSetNameList += (","+currentExtSourceName + "ExtRecordList");
		    	extSourceAndRsMap.put(currentExtSourceName + "ExtRecordList", currentExtSourceName);
		    	externalSourceRS.next();
		    }
	    }

        Vector resultSetNames = StringUtils.parseArray(resultSetNameList, ',', '^');
		int size = resultSetNames.size();

		boolean hasMore = false;
		String[] folderInfo = {"dFolderID", "dFolderName", "dDocAuthor", "dCounter"};
		MutableResultSet folderDRSet = RecordsProcessingUtils.createMutableResultSet(folderInfo);
		FieldInfo[] folderFI = ResultSetUtils.createInfoList(folderDRSet, folderInfo, true);

		String[] recordInfo = {"dID", "dDocName", "dDocTitle", "dDocAuthor", "dSource", "dCounter"};
		MutableResultSet recordDRSet = RecordsProcessingUtils.createMutableResultSet(recordInfo);
		FieldInfo[] recordFI = ResultSetUtils.createInfoList(recordDRSet, recordInfo, true);

		String[] resultInfo =  {"dSectionName", "dSource", "dCount"};
		MutableResultSet resultDRSet = RecordsProcessingUtils.createMutableResultSet(resultInfo);
		FieldInfo[] resultFI = ResultSetUtils.createInfoList(resultDRSet, resultInfo, true);

		for(int i=0; i<size; i++) {
			String resultSetName = (String) resultSetNames.elementAt(i);
			MutableResultSet drset = (MutableResultSet)m_binder.getResultSet(resultSetName);

			// Missing or empty sections are removed from the binder and give no ResultInfoList
			// row.
			if(drset == null || drset.isEmpty()) {
				m_binder.removeResultSet(resultSetName);
				continue;
			}

			boolean isFolder = false;
			boolean isInternalRecord = false;
			boolean isExternalRecord = false;
			String source = "";

			if(resultSetName.equalsIgnoreCase("FolderList")) {
				isFolder = true;
			}
			else if(resultSetName.equalsIgnoreCase("RecordList")) {
				isInternalRecord = true;
			}
			else {
				isExternalRecord = true;
				source = ResultSetUtils.getValue(drset, "dSource");

				// An external section takes its source from the dSource value it reads, falling
				// back to the name-derived source when that value is empty.
				if((source == null || source.length() == 0) && extSourceAndRsMap.get(resultSetName) != null) {
					source = extSourceAndRsMap.get(resultSetName);
				}
			}

			/*
			* recordList
			* externalRecords
			* FolderList
			*/
			ArrayList<String> newItemsList = new ArrayList<String>();

			int itemsAddToRSCount = 0;
			boolean hasBatchedQuery = false;
            int batchCount = 0;
			int highestCounter = 0;
			int newItemsCount = 0;

			drset.first();
			while(drset.isRowPresent())
			{
				// When paging, the page is full once maxRows items are listed, and hasMore tells
				// the caller to ask again. With maxRows 2, for example, two numbered items fill
				// the page and new items wait.
				if(!isGetAllItems &&  itemsAddToRSCount >= maxRows)	{
					hasMore = true;
					break;
				}

				if(!isGetAllItems &&  isReOrderCounter && newItemsCount >= maxRows) {

					hasMore = true;
					break;
				}

				String counter = ResultSetUtils.getValue(drset, "dCounter");
				int tempCounter =  NumberUtils.parseInteger(counter, -1);

				// Reorder mode treats every row as new, so the whole section is renumbered from 1.
				if(!isReOrderCounter && tempCounter >= 0) {
					itemsAddToRSCount++;
					int curCount = NumberUtils.parseInteger(counter, itemsAddToRSCount);
					if(curCount > highestCounter) {
						highestCounter = curCount;
					}

					if(isFolder) {
						addRowsToContainerSet(drset, folderDRSet, folderFI, true, false, curCount);
					}
					else if(isInternalRecord) {
						addRowsToContainerSet(drset, recordDRSet, recordFI, false, true, curCount);
					}
					else {
						addRowsToContainerSet(drset, recordDRSet, recordFI, false, false, curCount);
					}
				}
				else {
					// File them away for later processing, this way, we avoid concurrency
					// updating the current result set or another result set
					if(isFolder)
					{
						newItemsList.add(ResultSetUtils.getValue(drset, "dFolderID"));
					}
					else {
						newItemsList.add(ResultSetUtils.getValue(drset, "dID"));
					}

					newItemsCount++;
				}
				drset.next();
			}

			// Now that the part of the recordSet has been processed
			if(newItemsList.size() > 0) {

				// Now update a rowCount
				Iterator it = newItemsList.iterator();
                while(it.hasNext())
				{
					// History rows are updated through the folder query, the internal query or the
					// source-prefixed query, depending on the section.
					String query = "UdispositionsHistoryCounter";
					if(!isGetAllItems &&  itemsAddToRSCount >= maxRows) {
						break;
					}

					itemsAddToRSCount++;
					// Each new item takes the next number after the highest counter seen, so
					// numbering continues from existing items.
					highestCounter++;
					batchCount++;

					if(isFolder) {
						query = "UdispositionsHistoryFoldersCounter";

						// find an item
						String folderID = (String)it.next();
						int index = ResultSetUtils.getIndexMustExist(drset, "dFolderID");
						// The item's row is located by its ID so its values can be copied and used
						// as query parameters.
						drset.findRow(index, folderID);

						addRowsToContainerSet(drset, folderDRSet, folderFI, true, false, highestCounter);
					}
					else {
						String dID = (String)it.next();
						int index = ResultSetUtils.getIndexMustExist(drset, "dID");
                        drset.findRow(index, dID);
						if(isInternalRecord) {
							addRowsToContainerSet(drset, recordDRSet, recordFI, false, true, highestCounter);
						}
						else {
							query = source + "UdispositionsHistoryCounter";
							addRowsToContainerSet(drset, recordDRSet, recordFI, false, false, highestCounter);
						}
					}

					Properties props = new Properties();
					PropParameters args = new PropParameters(props);
					props.put("dDispositionID", dDispositionID);
					props.put("dBatchID", dTaskID);

					if(isFolder) {
						props.put("dObjectID", ResultSetUtils.getValue(drset, "dFolderID"));
					}
					else {
						props.put("dObjectID", ResultSetUtils.getValue(drset, "dDocName"));
					}

					if(!isFolder) {
						props.put("dID", ResultSetUtils.getValue(drset, "dID"));
					}

					props.put("dCounter", ""+highestCounter);
					m_workspace.addBatch(query, args);
					hasBatchedQuery = true;

                    // Queued updates are flushed every 1000 items, and any remainder after the
                    // loop.
                    if(batchCount >= 1000)
					{
						m_workspace.executeBatch();
						m_workspace.clearBatch();
						batchCount = 0;
						hasBatchedQuery = false;
					}
				}

				if(hasBatchedQuery)
				{
					m_workspace.executeBatch();
					m_workspace.clearBatch();
                    batchCount = 0;
					hasBatchedQuery = false;
				}
				// A section that had new items is removed here; the rebuilt combined lists replace
				// the folder and record sets at the end.
				m_binder.removeResultSet(resultSetName);
			}

			Vector resultRow = resultDRSet.createEmptyRow();

			String sourceRSName = "";
			String sourceName = "";

			if(isFolder) {
				sourceRSName = "FolderList";
				sourceName = "CSFolder";
			}
			else if(isInternalRecord) {
				sourceRSName = "RecordList";
				sourceName = "CS";
			}
			else {
				sourceRSName = source + "ExtRecordList";
				sourceName = source;
			}

			resultRow.setElementAt(sourceRSName, resultFI[0].m_index);
			resultRow.setElementAt(sourceName, resultFI[1].m_index);
			// dCount is the number of items this call listed for the section.
			resultRow.setElementAt(itemsAddToRSCount, resultFI[2].m_index);

			resultDRSet.addRow(resultRow);
		}

		folderDRSet.first();
		recordDRSet.first();
		resultDRSet.first();

		m_binder.addResultSet("FolderList", folderDRSet);
		m_binder.addResultSet("RecordList", recordDRSet);
		m_binder.addResultSet("ResultInfoList", resultDRSet);

		// hasMore is "true" when any section stopped because of the page limit.
		m_binder.putLocal("hasMore", "false");
		if(hasMore)
		{
			m_binder.putLocal("hasMore", "true");
		}
	}

	public void addRowsToContainerSet
		(MutableResultSet sourceDRSet, MutableResultSet containerDRSet,
		 FieldInfo[] fieldInfo, boolean isFolder, boolean isInternalRecord, int counter)
         throws DataException, ServiceException
	{
		// Adds one row to the combined folder or record list. Folder rows carry ID, name, author
		// and counter; record rows carry ID, key name, title, author, source and counter.
		Vector row = null;

		if(isFolder) {
			row = containerDRSet.createEmptyRow();
			row.setElementAt(ResultSetUtils.getValue(sourceDRSet, "dFolderID"), fieldInfo[0].m_index);
			row.setElementAt(ResultSetUtils.getValue(sourceDRSet, "dFolderName"), fieldInfo[1].m_index);
			row.setElementAt(ResultSetUtils.getValue(sourceDRSet, "dDocAuthor"), fieldInfo[2].m_index);
			row.setElementAt(counter, fieldInfo[3].m_index);

			containerDRSet.addRow(row);
		}
		else {
			String source = "";
			String dDocName = ResultSetUtils.getValue(sourceDRSet, "dDocName");
			// Internal records are labelled "CS". External records use their dSource and, for
			// sources with a key size set, dLongName as the key name.
			if(isInternalRecord) {
				source= "CS";
			}
			else {
				source = ResultSetUtils.getValue(sourceDRSet, "dSource");
				if(isUseLongKeyName(source)) {
					dDocName = ResultSetUtils.getValue(sourceDRSet, "dLongName");
				}
			}

			// Columns: dID, dDocName, dDocTitle, dDocAuthor, dSource, dCounter
			row = containerDRSet.createEmptyRow();
			row.setElementAt(ResultSetUtils.getValue(sourceDRSet, "dID"), fieldInfo[0].m_index);
			row.setElementAt(dDocName, fieldInfo[1].m_index);
			row.setElementAt(ResultSetUtils.getValue(sourceDRSet, "dDocTitle"), fieldInfo[2].m_index);
			row.setElementAt(ResultSetUtils.getValue(sourceDRSet, "dDocAuthor"), fieldInfo[3].m_index);
			row.setElementAt(source, fieldInfo[4].m_index);
			row.setElementAt(counter, fieldInfo[5].m_index);

			containerDRSet.addRow(row);
		}
	}


	/*
		scheduleSelectedItemsDispActionApprovedByEAP(dTaskID, dDispositionID, dExtProcessName)
		Schedules an EAPDisposition task for the approved items.
	*/
	public void scheduleSelectedItemsDispActionApprovedByEAP()
		throws DataException, ServiceException {
		// Validates the request, records a new scheduled EAPDisposition task and its saved data,
		// and wakes the work thread. The new task ID replaces dTaskID in the binder; the caller's
		// task ID travels inside the saved data. Errors set status 301.
		try	{
			long startTime = (new Date()).getTime();
			String startTimeString = String.valueOf(startTime);

			DataBinder db = new DataBinder();

			String dTaskID = m_binder.getLocal("dTaskID");
			String dExtProcessName = m_binder.getLocal("dExtProcessName");

			if(dExtProcessName == null || dExtProcessName.length() == 0) {
				throw new ServiceException( LocaleResources.getString( "csRmaParameterMissing", null, "dExtProcessName" ) );
			}

			// The caller's task may be given as dTaskID or dBatchID.
			if(dTaskID == null || dTaskID.length() <= 0) {
				dTaskID = m_binder.getLocal("dBatchID");
				if(dTaskID == null || dTaskID.length() <= 0) {
					throw new ServiceException( LocaleResources.getString( "csRmaParameterMissing", null, "dTaskID" ) );
				}
			}

			String dDispositionID = m_binder.getLocal("dDispositionID");
			if(dDispositionID == null || dDispositionID.length() <= 0) {
				throw new ServiceException( LocaleResources.getString( "csRmaParameterMissing", null, "dDispositionID" ) );
			}

			String isApproveAllStr = m_binder.getLocal("isApproveAllItems");
			boolean isApproveAll = StringUtils.convertToBool(isApproveAllStr, false);
			db.putLocal("dTaskID", dTaskID);
			db.putLocal("dDispositionID", dDispositionID);
			db.putLocal("batchType", "EAPDisposition");

			// Without approve-all, the approval list is validated, which caches per-section
			// approval sets and skip flags on the service, and is saved with the task.
			if(!isApproveAll)
			{
				DataResultSet approvedItemsInfoList = (DataResultSet)m_binder.getResultSet("ApprovedItemsInfoList");
				validateApprovedItemsInfo(approvedItemsInfoList, m_service);
				db.addResultSet("ApprovedItemsInfoList", approvedItemsInfoList);
			}
			else
			{
				db.putLocal("isApproveAllItems", isApproveAllStr);
			}

			// start a background work thread on it.
			String taskID = StringUtils.createGUIDEx(30, 0, null);
			String dateString = LocaleUtils.formatODBC(new Date());

			UserData userData = (UserData)m_service.getUserData();
			String user = userData.m_name;
			// getNewEAPTasks finds tasks by matching this "dExtProcessName=<name>" text inside
			// dInData.
			String dInData = "dExtProcessName=" + dExtProcessName;

			Properties props = new Properties();
			PropParameters args = new PropParameters(props);

			props.put("dTaskID", taskID);
			props.put("dTaskType", "EAPDisposition");
			props.put("dTaskName", "wwExternalApprovalProcess");
			props.put("dExtraParameter", "");
			props.put("dInData", dInData);

			// The task is recorded as non-recurring with status "N", requested by the current user
			// at the current time.
			props.put("dStatus", "N");
			props.put("dRequestedDate", dateString);
			props.put("dRequestedUser", user);

			props.put("dIsRecurring", "0");
			props.put("dPeriod", "");
			props.put("dPeriodUnits", "");

			String insertQuery = "IscheduledTask";
			m_workspace.execute(insertQuery, args);

			RecordsProcessingUtils.saveEAPData(db, taskID);
			// The work thread is told there is work only after the task row and its data are
			// stored.
			RmaEAPWorkThread.setWorkToDo(true);

			long endTime = (new Date()).getTime();
			String endTimeString = String.valueOf(endTime);

			// Return taskID
			m_binder.putLocal("dTaskID", taskID);
			m_binder.putLocal("stateDate", startTimeString);
			m_binder.putLocal("endDate", endTimeString);
		}
		catch(ServiceException e) {
			m_binder.putLocal( m_statusCode, m_setupErrorCode );
			m_binder.putLocal( m_statusMessage, LocaleResources.localizeMessage( e.getMessage(), m_service ) );
			throw e;
		}
		catch(RuntimeException e) {
			m_binder.putLocal( m_statusCode, m_setupErrorCode );
			m_binder.putLocal( m_statusMessage, e.getMessage() );
			throw e;
		}

		m_binder.putLocal( m_statusCode, m_noErrorCode );
	}

	public void markSelectedItemsDispActionApprovedByEAP()
		throws DataException, ServiceException {
		try	{
			long startTime = (new Date()).getTime();
			String startTimeString = String.valueOf(startTime);

			// The task ID is copied into dBatchID for the sub-service. The approval list is
			// validated first, so the per-section caches are set before the sub-service runs.
			// Errors set status 301.
			String dTaskID = m_binder.getLocal("dTaskID");
			if(dTaskID == null || dTaskID.length() <= 0) {
				throw new ServiceException( LocaleResources.getString( "csRmaParameterMissing", null, "dTaskID" ) );
			}

			String dDispositionID = m_binder.getLocal("dDispositionID");
			if(dDispositionID == null || dDispositionID.length() <= 0) {
				throw new ServiceException( LocaleResources.getString( "csRmaParameterMissing", null, "dDispositionID" ) );
			}

			m_binder.putLocal("dBatchID", dTaskID);
			validateApprovedItemsInfo((DataResultSet)m_binder.getResultSet("ApprovedItemsInfoList"), m_service);
			m_service.executeService("MARK_SELECTED_ITEMS_DISP_ACTION_APPROVED_BY_EAP_SUB");

			long endTime = (new Date()).getTime();
			String endTimeString = String.valueOf(endTime);

			m_binder.putLocal("stateDate", startTimeString);
			m_binder.putLocal("endDate", endTimeString);
		}
		catch(ServiceException e) {
			m_binder.putLocal( m_statusCode, m_setupErrorCode );
			m_binder.putLocal( m_statusMessage, LocaleResources.localizeMessage( e.getMessage(), m_service ) );
			throw e;
		}
		catch(RuntimeException e) {
			m_binder.putLocal( m_statusCode, m_setupErrorCode );
			m_binder.putLocal( m_statusMessage, e.getMessage() );
			throw e;
		}

		m_binder.putLocal( m_statusCode, m_noErrorCode );
	}

	/**
	* validateApprovedItemsInfo
	* @param approvedItemsInfoList
	* @param service -- receives the cached approval settings; the active external sources
	* come from getActiveExternalSourcesEx()
	*/
	public void validateApprovedItemsInfo(DataResultSet approvedItemsInfoList, Service service)
		throws DataException {
		// Records approval instructions on the service for each section. An approve-all section,
		// or one with both lists empty, caches "<section>:ApproveAllEAPDispItems"; otherwise both
		// lists are parsed. Active sources not mentioned get skip flags, and so do the folder and
		// record sections when absent. A null or empty list sets nothing.
		if(approvedItemsInfoList != null && !approvedItemsInfoList.isEmpty())
		{
			HashSet<String> sourceMap = new HashSet<String>();
			boolean hasFolderList =  false;
			boolean hasInternalRecordList = false;

			approvedItemsInfoList.first();
			while(approvedItemsInfoList.isRowPresent())
			{
				String section = ResultSetUtils.getValue(approvedItemsInfoList, "dSectionName");
				String source = ResultSetUtils.getValue(approvedItemsInfoList, "dSource");
				String isApproveAllForSectionStr = ResultSetUtils.getValue(approvedItemsInfoList, "dIsApproveAllForSection");
				String approvedItemsList = ResultSetUtils.getValue(approvedItemsInfoList, "dMarkedForApproval");
				String notApprovedItemsList = ResultSetUtils.getValue(approvedItemsInfoList, "dNotMarkedForApproval");
				boolean isApproveAllForSection = StringUtils.convertToBool(isApproveAllForSectionStr, false);

				if(isApproveAllForSection || ((approvedItemsList == null || approvedItemsList.length() <= 0) && (notApprovedItemsList == null || notApprovedItemsList.length() <= 0)) ) {
					service.setCachedObject(section + ":ApproveAllEAPDispItems", "1");
				}
				else {
					parseAndValidateEAPItemsLists(m_service, approvedItemsList, notApprovedItemsList, section);
				}

				if(section.equalsIgnoreCase("FolderList"))
				{
					hasFolderList = true;
				}
				else if(section.equalsIgnoreCase("RecordList"))
				{
					hasInternalRecordList = true;
				}

				// Mentioned sources are compared without regard to case.
				if(source != null && source.length() > 0)
				{
					sourceMap.add(source.toLowerCase());
				}
				approvedItemsInfoList.next();
			}

			DataResultSet externalSourceRS = RmaExternalHandler.getActiveExternalSourcesEx();
            if(externalSourceRS != null) {
                externalSourceRS.first();
            }
            while(externalSourceRS != null && externalSourceRS.isRowPresent())
            {
                String sourceName = ResultSetUtils.getValue(externalSourceRS, RmaExternalHandler.m_externalSourceColumnInfo[0]);
				// Each active source missing from the request is skipped by
				// doSubServiceOnAllExternalSources and left out of later result handling.
				if(!sourceMap.contains(sourceName.toLowerCase())) {
					service.setCachedObject(sourceName + ":SkipSource", "1");
					service.setCachedObject(sourceName + ":SkipResultSet", "1");
				}
				externalSourceRS.next();
			}

			if(!hasFolderList) {
				service.setCachedObject("FolderList:SkipResultSet", "1");
			}

			if(!hasInternalRecordList) {
				service.setCachedObject("RecordList:SkipResultSet", "1");
			}
		}
	}

	public void parseAndValidateEAPItemsLists(Service service, String approvedItemsList, String notApprovedItemsList, String section)
		throws DataException
	{
		// The approved list is parsed first, so the not-approved list can be checked against it.
		// Each set is cached as "<section>:ApprovedItemsSet" or "<section>:NotApprovedItemsSet". A
		// parse error is rethrown with a message naming the column and section.
		HashSet approvedItemsSet = null;
		try	{
			approvedItemsSet = parseEAPItemsList(approvedItemsList, null);
			if(approvedItemsSet != null) {
				service.setCachedObject(section + ":ApprovedItemsSet", approvedItemsSet);
			}
		}
		catch(DataException e)	{
			String msg = LocaleResources.getString("csRmaUnableToParseListForSection", null, "dMarkedForApproval", section);
			throw new DataException(msg+"\n"+e.getMessage());
		}

		try	{
			HashSet notApprovedItemsSet = parseEAPItemsList(notApprovedItemsList, approvedItemsSet);
			if(notApprovedItemsSet != null) {
				service.setCachedObject(section + ":NotApprovedItemsSet", notApprovedItemsSet);
			}
		}
		catch(DataException e)	{
			String msg = LocaleResources.getString("csRmaUnableToParseListForSection", null, "dNotMarkedForApproval", section);
			throw new DataException(msg+"\n"+e.getMessage());
		}
	}

	public HashSet parseEAPItemsList(String itemsList, HashSet approvedSet)
		throws DataException
	{
		// Parses comma-separated counters and ranges into a set of counter strings; for example,
		// "1,3-5" gives 1, 3, 4 and 5. An empty list returns null. A value that is negative or
		// unreadable, a range with the end below the start, or a value already in approvedSet
		// throws a DataException.
		if(itemsList == null || itemsList.length() <= 0) {
			return null;
		}

		Vector list = StringUtils.parseArrayEx(itemsList, ',' , '^', true);
		HashSet<String> aSet = new HashSet<String>();

		int size = list.size();
		for(int i=0; i<size; i++) {
			String counter = (String)list.elementAt(i);
			// Only a dash after the first character marks a range, so "-2" is read as a plain
			// number and rejected as negative.
			if(counter.indexOf("-") > 0) {
				Vector subList = StringUtils.parseArrayEx(counter, '-' , '^', true);
				if(subList.size() != 2) {
					throw new DataException(LocaleResources.getString("csRmaInvalidRange", null, counter));
				}

				String begin = (String) subList.elementAt(0);
				String end = (String) subList.elementAt(1);

			    int begin_int = NumberUtils.parseInteger(begin, -1);
			    int end_int = NumberUtils.parseInteger(end, -1);

			    if(begin_int < 0) {
					throw new DataException(LocaleResources.getString("csRmaInvalidCounter", null, begin));
				}

			    if(end_int < 0) {
					throw new DataException(LocaleResources.getString("csRmaInvalidCounter", null, end));
				}

				if(end_int < begin_int) {
					throw new DataException(LocaleResources.getString("csRmaInvalidCounter", null, counter));
				}

				while(begin_int <= end_int) {
					// An item already in the approved set can't also be in this set
					if(approvedSet != null && approvedSet.contains(""+begin_int)) {
						throw new DataException(LocaleResources.getString("csRmaSelectedItemCanOnlyBeOneList", null, ""+begin_int));
					}
					// Values are stored through int parsing, so "007" is kept as "7".
					aSet.add(""+(begin_int++)); // converts text to number then converts it back to it.
				}
			}
			else {
				int counter_int = NumberUtils.parseInteger(counter, -1);
				if(counter_int < 0) {
					throw new DataException(LocaleResources.getString("csRmaInvalidCounter", null, counter));
				}

				if(approvedSet != null && approvedSet.contains(counter)) {
						throw new DataException(LocaleResources.getString("csRmaSelectedItemCanOnlyBeOneList", null, counter));
				}

				aSet.add(""+counter_int);
			}
		}

		return aSet;
	}

	public void performApprovalServiceOnListForDispAction()
		throws DataException, ServiceException
	{
		// The disposition action comes from the result set named by the first parameter.
		// Mark-complete actions run the recursive service with isMarkApproved set. Other actions
		// run the approve service configured for their first service, or the recursive default
		// when none is set. An action with no entry throws.
		String disp_info_name = m_currentAction.getParamAt(0);
		ResultSet dispInfo = (ResultSet)m_binder.getResultSet(disp_info_name);

		String dispAction = ResultSetUtils.getValue(dispInfo, "dDispAction");
		boolean isMarkCompleteAction = rmaIsMarkCompleteAction(dispAction, null);
		m_binder.putLocal("dDispAction", dispAction);

		if(isMarkCompleteAction) {
			m_service.setConditionVar("isMarkApproved", true);
			m_service.executeService("DO_ACTION_RECURSIVE_ALL_SUB_SERVICE");
		}
		else {
			String serviceForDispAction = getServiceForDispositionAction(dispAction, false);

			DataResultSet dispositionsInfoRS = (DataResultSet)SharedObjects.getTable("DispositionActionServicesList");
			String[] keys = {"dValue", "dMarkApproveService"};
			FieldInfo[] fi = ResultSetUtils.createInfoList( dispositionsInfoRS, keys, true);

			Vector row = dispositionsInfoRS.findRow(fi[0].m_index, serviceForDispAction);
			if(row == null) {
				throw new DataException(LocaleResources.getString("csRmaInvalidDispAction", null, dispAction));
			}

			String service = (String)row.elementAt(fi[1].m_index);

			if(service != null && service.length() > 0) {
				m_service.executeService(service);
			}
			else {
				m_service.executeService("DO_ACTION_RECURSIVE_ALL_SUB_SERVICE");
			}
		}
	}

	public void removeItemsNotSelectedForApproval()
			throws DataException, ServiceException {
		// Cuts each section down to the items approved for it, using the instructions cached by
		// validateApprovedItemsInfo under the section's result set name.
		String resultSetNameList = "FolderList,RecordList";

		DataResultSet externalSourceRS = RmaExternalHandler.getActiveExternalSourcesEx();
		if(externalSourceRS != null) {
			externalSourceRS.first();
		}
		while(externalSourceRS != null && externalSourceRS.isRowPresent())
		{
			resultSetNameList += (","+ResultSetUtils.getValue(externalSourceRS, m_externalSourceColumnInfo[0]) + "ExtRecordList");
			externalSourceRS.next();
		}

		Vector resultSetNames = StringUtils.parseArray(resultSetNameList, ',', '^');
		int size = resultSetNames.size();


		String isApproveAllStr = m_binder.getLocal("isApproveAllItems");
		boolean isApproveAll = StringUtils.convertToBool(isApproveAllStr, false);

		for(int i=0; i<size; i++)
		{
			String resultSetName = (String) resultSetNames.elementAt(i);
			MutableResultSet drset = (MutableResultSet)m_binder.getResultSet(resultSetName);

			if(drset == null || drset.isEmpty())
			{
				m_binder.removeResultSet(resultSetName);
			}
			else
			{
				MutableResultSet newDrset = RecordsProcessingUtils.createMutableResultSet(null);
				newDrset.copyFieldInfo(drset);

				String isAllowAllItemsStr = (String)m_service.getCachedObject(resultSetName + ":ApproveAllEAPDispItems");
				boolean isAllowAllItems = StringUtils.convertToBool(isAllowAllItemsStr, false);
				HashSet approvedItemsSet = (HashSet)m_service.getCachedObject(resultSetName + ":ApprovedItemsSet");

				boolean hasApprovedItems = false;
				if(approvedItemsSet != null && approvedItemsSet.size() > 0) {
					hasApprovedItems = true;
				}

				HashSet notApprovedItemsSet = (HashSet)m_service.getCachedObject(resultSetName + ":NotApprovedItemsSet");

				boolean hasNotApprovedItems = false;
				if(notApprovedItemsSet != null && notApprovedItemsSet.size() > 0) {
					hasNotApprovedItems = true;
				}

				// A section with no instructions at all is removed unless the whole task is
				// approve-all.
				if(!isApproveAll && !isAllowAllItems && !hasApprovedItems && !hasNotApprovedItems) {
					m_binder.removeResultSet(resultSetName);
				}
				else {

					drset.first();
					while(drset.isRowPresent())
					{
						String counter = ResultSetUtils.getValue(drset, "dCounter");

						// Rows without a counter are always dropped. Otherwise, approve-all or
						// section approve-all keeps every row; an approved set keeps only its
						// members; a not-approved set alone keeps non-members. For example, with
						// approved {1,2}, counters 1 to 4 keep 1 and 2; with only not-approved
						// {3}, they keep 1, 2 and 4.
						if(counter != null && counter.length() > 0) {
							if(isApproveAll) {
								newDrset.addRow(drset.getCurrentRowValues());
							}
							else if(isAllowAllItems) {
								newDrset.addRow(drset.getCurrentRowValues());
							}
							else if(hasApprovedItems && approvedItemsSet.contains(counter)) {
								newDrset.addRow(drset.getCurrentRowValues());
							}
							else if(hasNotApprovedItems && !notApprovedItemsSet.contains(counter) && !hasApprovedItems) {
								newDrset.addRow(drset.getCurrentRowValues());
							}
						}
						drset.next();
					}
					newDrset.first();
					m_binder.addResultSet(resultSetName, newDrset);
				}
			}
		}
	}

	public void mergeExternalRecordListResultSets()
		throws DataException, ServiceException
	{
		// Merges every active source's "<source>ExtRecordList" into one set named by the first
		// parameter and removes the per-source sets. When every source set is missing or empty,
		// nothing is added.
		String baseResultSetName = m_currentAction.getParamAt(0);

		String resultSetNameList = "";
		DataResultSet externalSourceRS = RmaExternalHandler.getActiveExternalSourcesEx();
		boolean isFirst = true;

		if(externalSourceRS != null) {
			externalSourceRS.first();
		}
		while(externalSourceRS != null && externalSourceRS.isRowPresent())
		{
			if(!isFirst) {
				resultSetNameList += ",";
			}
			resultSetNameList += (ResultSetUtils.getValue(externalSourceRS, m_externalSourceColumnInfo[0]) + "ExtRecordList");
			isFirst = false;
			externalSourceRS.next();
		}

		Vector resultSetNames = StringUtils.parseArray(resultSetNameList, ',', '^');
		int size = resultSetNames.size();

		MutableResultSet baseResultSet = null;
		for(int i=0; i<size; i++)
		{
			String resultSetName = (String) resultSetNames.elementAt(i);
			MutableResultSet drset = (MutableResultSet)m_binder.getResultSet(resultSetName);

			if(drset == null || drset.isEmpty()) {
				continue;
			}

			if(baseResultSet == null) {
				// The first non-empty set is copied through copyWithUniqueFields; later ones are
				// merged into that copy.
				baseResultSet = RecordsProcessingUtils.copyWithUniqueFields(drset);
			}
			else if(drset != null && drset.isRowPresent() && drset != null) {
				baseResultSet.merge(null, drset, false);
			}

			m_binder.removeResultSet(resultSetName);
		}

		if(baseResultSet != null)
		{
			m_binder.addResultSet(baseResultSetName, baseResultSet);
		}
	}

	/*
	* handleScheduledEAPTasks
	*/
	public void handleScheduledEAPTasks()
		throws DataException, ServiceException {
		// Hands the scheduled task rows from the named result set to a new EAP work thread run
		// through the work manager.
		String resultSetName = m_currentAction.getParamAt(0);

		DataResultSet eapRS = (DataResultSet)m_binder.getResultSet(resultSetName);

		RmaEAPWorkThread workThread = new RmaEAPWorkThread(m_service, eapRS);
		RmaWorkManager.handleWork(workThread);
	}

	/*
	* checkEAPTaskStatus
	*/
	public void checkEAPTaskStatus()
		throws DataException, ServiceException {
		// Reports whether a task has finished, status "C" or "F", and for finished tasks whether
		// the last history entry's dOutData says hasError. Optionally marks the task old. A failed
		// task reports hasError only from that history. Errors set status 102.
		try	{
			String taskID = m_binder.getLocal("dTaskID");

			if(taskID == null || taskID.length() == 0) {
				throw new ServiceException( LocaleResources.getString( "csRmaParameterMissing", null, "dTaskID" ) );
			}

			String markTaskOldStr = m_binder.getLocal("markTaskOld");
			boolean markTaskOld = false;
			if(markTaskOldStr != null && markTaskOldStr.length() > 0) {
				markTaskOld = StringUtils.convertToBool(markTaskOldStr, false);
			}

			ResultSet rset = null;
			boolean isComplete = false;
			String scheduleQuery = "QscheduledTask";

			rset = m_workspace.createResultSet(scheduleQuery, m_binder);
			// QscheduledTask reads dTaskID from the service binder; an unknown task throws.
			if(!rset.isRowPresent()) {
				throw new ServiceException( LocaleResources.getString( "csRmaTaskIdNotExist", null, taskID ) );
			}

			rset.first();

			String dStatus = ResultSetUtils.getValue(rset, "dStatus");
			if(dStatus.equalsIgnoreCase("C")) {
				isComplete = true;
			}
			else if(dStatus.equalsIgnoreCase("F")) {
				isComplete = true;
			}

			String isTaskCompletedString = isComplete ? "true" : "false";
			m_binder.putLocal("isTaskCompleted", isTaskCompletedString);

			if(isComplete) {
				boolean hasError = false;

				String scheduleHistoryQuery = "QallScheduledTaskHistory";
				rset = m_workspace.createResultSet(scheduleHistoryQuery , m_binder);
				if(rset.isRowPresent()) {
					rset.first();

				    String dOutData = ResultSetUtils.getValue(rset, "dOutData");

					// dOutData is parsed as comma-separated name=value pairs, from which hasError
					// and errorMessage are read.
					Properties prop = RecordsProcessingUtils.parseStringToProperties(dOutData, ",", true);

					String hasErrorValue = prop.getProperty("hasError");
					String errorMessage = prop.getProperty("errorMessage");

					if(hasErrorValue != null) {
						hasError = StringUtils.convertToBool(hasErrorValue, false);
					}

					if(errorMessage != null) {
						m_binder.putLocal("errorMessage", errorMessage);
					}
				}

				String hasErrorString = hasError ? "true" : "false";
				m_binder.putLocal("hasError", hasErrorString);
			}

			// markEAPTaskOld writes its own status, which the "0" below then replaces on success.
			if(markTaskOld) {
				markEAPTaskOld();
			}
		}
		catch(ServiceException e) {
			m_binder.putLocal( m_statusCode, m_retrieveErrorCode );
			m_binder.putLocal( m_statusMessage, LocaleResources.localizeMessage( e.getMessage(), m_service ) );
			throw e;
		}
		catch(RuntimeException e) {
			m_binder.putLocal( m_statusCode, m_retrieveErrorCode );
			m_binder.putLocal( m_statusMessage, e.getMessage() );
			throw e;
		}

		m_binder.putLocal(m_statusCode, m_noErrorCode);
	}

	/*
	* checkMultipleEAPTaskStatus
	*/

	public void checkMultipleEAPTaskStatus()
		throws DataException, ServiceException {
		// Reports validity, completion and error state for each task in the taskList result set.
		// An unknown task is reported as invalid rather than throwing. Status "F" counts as
		// complete with an error; status "C" reads hasError from the history. dTaskID is left
		// holding the last task's ID.
		try	{
			DataResultSet taskStatusRS = new DataResultSet(new String[] {"dTaskID", "isValidTaskID", "isTaskCompleted", "hasError"});
			DataResultSet taskList = (DataResultSet)m_binder.getResultSet("taskList");
			if(taskList == null) {
				throw new ServiceException( LocaleResources.getString( "csRmaParameterMissing", null, "taskList" ) );
			}

			taskList.first();
			while(taskList.isRowPresent())
			{
				String taskID = ResultSetUtils.getValue(taskList, "dTaskID");
				m_binder.putLocal("dTaskID", taskID);

				boolean isComplete = false;
				boolean hasError = false;
				boolean isValidTaskID = true;
				String scheduleQuery = "QscheduledTask";

				ResultSet rset = m_workspace.createResultSet(scheduleQuery, m_binder);
				if(rset.isRowPresent()) {
					rset.first();

					String dStatus = ResultSetUtils.getValue(rset, "dStatus");
					if(dStatus.equalsIgnoreCase("C")) {
						isComplete = true;

						String scheduleHistoryQuery = "QallScheduledTaskHistory";
						rset = m_workspace.createResultSet(scheduleHistoryQuery , m_binder);
						if(rset.isRowPresent()) {
							rset.first();

							String dOutData = ResultSetUtils.getValue(rset, "dOutData");
							Properties prop = RecordsProcessingUtils.parseStringToProperties(dOutData, ",", true);
							String hasErrorValue = prop.getProperty("hasError");

							if(hasErrorValue != null) {
								hasError = StringUtils.convertToBool(hasErrorValue, false);
							}
						}
					}
					else if(dStatus.equalsIgnoreCase("F")) {
						isComplete = true;
						hasError = true;
					}
				}
				else {
					isValidTaskID = false;
				}
				Vector row = new Vector();
				row.add(taskID);
				row.add(isValidTaskID ? "true" : "false");
				row.add(isComplete ? "true" : "false");
				row.add(hasError ? "true" : "false");

				taskStatusRS.addRow(row);
				taskList.next();
			}

			m_binder.addResultSet("taskStatusList", taskStatusRS);
		}
		catch(ServiceException e) {
			m_binder.putLocal( m_statusCode, m_retrieveErrorCode );
			m_binder.putLocal( m_statusMessage, LocaleResources.localizeMessage( e.getMessage(), m_service ) );
			throw e;
		}
		catch(RuntimeException e) {
			m_binder.putLocal( m_statusCode, m_retrieveErrorCode );
			m_binder.putLocal( m_statusMessage, e.getMessage() );
			throw e;
		}

		m_binder.putLocal( m_statusCode, m_noErrorCode );
	}

	/*
	* markEAPTaskOld
	*/
	public void markEAPTaskOld()
		throws DataException, ServiceException {
		// Checks that the task exists before marking it old; errors set status 101.
		try	{
			String dTaskID = m_binder.getLocal("dTaskID");
			if(dTaskID == null || dTaskID.length() == 0) {
				throw new ServiceException( LocaleResources.getString( "csRmaParameterMissing", null, "dTaskID" ) );
			}

			DataBinder db = new DataBinder();
			db.putLocal("dTaskID", dTaskID);

			ResultSet rset = m_workspace.createResultSet("QscheduledTask", db);
			if(rset == null || rset.isEmpty()) {
				throw new ServiceException( LocaleResources.getString( "csRmaTaskIdNotExist", null, dTaskID ) );
			}

			db = new DataBinder();
			db.putLocal("dTaskID", dTaskID);
			m_workspace.execute("UmarkScheduledTaskOld", db);
		}
		catch(DataException e) {
			m_binder.putLocal( m_statusCode, m_dataErrorCode );
			m_binder.putLocal( m_statusMessage, LocaleResources.localizeMessage( e.getMessage(), m_service ) );
			throw e;
		}
		catch(ServiceException e) {
			m_binder.putLocal( m_statusCode, m_dataErrorCode );
			m_binder.putLocal( m_statusMessage, LocaleResources.localizeMessage( e.getMessage(), m_service ) );
			throw e;
		}

		m_binder.putLocal( m_statusCode, m_noErrorCode );
	}

	/*
	* getNewEAPTasks
	*/
	public void getNewEAPTasks()
		throws DataException, ServiceException {
		// Lists the tasks whose dInData contains "dExtProcessName=<name>", renames dExtraParameter
		// to batchType, and joins on dTaskID the status columns from checkMultipleEAPTaskStatus
		// minus isValidTaskID. The temporary taskList and taskStatusList sets are removed. A
		// status check failure writes 102 and is then overwritten with 101 here.
		try	{
			String dExtProcessName = m_binder.getLocal("dExtProcessName");
			if(dExtProcessName == null || dExtProcessName.length() == 0) {
				throw new ServiceException( LocaleResources.getString( "csRmaParameterMissing", null, "dExtProcessName" ) );
			}

			DataBinder db = new DataBinder();
			db.putLocal("dInData", "%" + "dExtProcessName=" + dExtProcessName + "%");

			ResultSet rset = m_workspace.createResultSet("QnewScheduledTasks", db);
			MutableResultSet newTasksList = new DataResultSet();
			newTasksList.copy(rset);
			newTasksList.renameField("dExtraParameter", "batchType");

			m_binder.addResultSet("taskList", newTasksList);
			checkMultipleEAPTaskStatus();

			DataResultSet taskStatusList = (DataResultSet)m_binder.getResultSet("taskStatusList");
			newTasksList.mergeFields(taskStatusList);
			newTasksList.merge("dTaskID", taskStatusList, true);
			newTasksList.removeFields(new String[] { "isValidTaskID" });

			m_binder.removeResultSet("taskList");
			m_binder.removeResultSet("taskStatusList");
			m_binder.addResultSet("newTasksList", newTasksList);
		}
		catch(DataException e) {
			m_binder.putLocal( m_statusCode, m_dataErrorCode );
			m_binder.putLocal( m_statusMessage, LocaleResources.localizeMessage( e.getMessage(), m_service ) );
			throw e;
		}
		catch(ServiceException e) {
			m_binder.putLocal( m_statusCode, m_dataErrorCode );
			m_binder.putLocal( m_statusMessage, LocaleResources.localizeMessage( e.getMessage(), m_service ) );
			throw e;
		}

		m_binder.putLocal( m_statusCode, m_noErrorCode );
	}


	/**
	 * True when the source has a row in the ExternalSource table and the keySize value read is
	 * non-empty; addRowsToContainerSet then uses dLongName as the key.
	 */
	public static boolean isUseLongKeyName(String dSource)
		throws DataException, ServiceException
	{
        DataResultSet externalSourceRS = (DataResultSet)SharedObjects.getTable(m_externalSourceName);
        int index = ResultSetUtils.getIndexMustExist(externalSourceRS, m_externalSourceColumnInfo[0]);

        Vector sourceRow = externalSourceRS.findRow(index, dSource);
        boolean useLongKeyName = false;

        if(sourceRow != null){
            String keySize= ResultSetUtils.getValue(externalSourceRS, m_externalSourceColumnInfo[7]);
            if(keySize != null && keySize.length() > 0)
			{
                useLongKeyName = true;
			}
		}
		return useLongKeyName;
	}

	public void fixUpQueryPhysicalLocationValues()
		throws DataException, ServiceException
	{
		// Runs the same-named code hook only when the physical content manager condition is set;
		// otherwise the values are left as they are.
		if(!m_service.isConditionVarTrue("IsPhysicalContentManagerInstalled"))
		{
			return;
		}

		m_service.doCodeEx("fixUpQueryPhysicalLocationValues", this);
	}

	public void fixReportBarcodeValues()
		throws DataException, ServiceException
	{
		// Runs the same-named code hook only when the physical content manager condition is set.
		if(!m_service.isConditionVarTrue("IsPhysicalContentManagerInstalled"))
		{
			return;
		}

		m_service.doCodeEx("fixReportBarcodeValues", this);
	}


    // ------------------------------------------------------------------------

	public static Object idcVersionInfo(Object arg)
	{
		return "releaseInfo=7.3.5.185,relengDate=2013-07-11 17:07:21Z,releaseRevision=$Rev: 106801 $";
	}
}
