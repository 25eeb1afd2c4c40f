/*
 * Sets up and tears down a records module's database state and loads its configuration tables into
 * SharedObjects. Instance methods keep the current Workspace in m_workspace, which createRoles,
 * upgrade and downgrade set, and a cached table list in m_dbTables, then add roles, drop tables or
 * check tables and columns against them. Marker rows in the Config table record finished steps, so
 * a second upgrade or addRole returns early. Static loaders, driven by loadCached, read and write
 * .hda binders under the norraNo/config directory while holding its directory lock, merge them
 * with default tables already in SharedObjects, and query the database to build
 * dValue/dOption/dKey option lists. The static flags m_verbose and m_cleanStart are shared by
 * every instance and static call; a clean start makes upgrade drop the tables and loadCached
 * delete the cached files before reloading.
 */
package norrano;

import zendatra.common.ExecutionContext;
import zendatra.common.FileUtils;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.MutableResultSet;
import zendatra.data.PropParameters;
import zendatra.data.QueryUtils;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.jdbc.JdbcWorkspace;
import zendatra.resource.ResourceUtils;
import zendatra.server.DirectoryLocator;
import zendatra.server.IdcExtendedLoader;
import zendatra.server.IdcSystemLoader;
import zendatra.server.Service;
import zendatra.shared.MetaFieldData;
import zendatra.shared.MetaFieldUtils;
import zendatra.shared.ResultSetTreeSort;
import zendatra.shared.SharedObjects;
import zendatra.util.IdcMessage;

import java.io.File;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

/**
 * Used to create/upgrade tables for Records Management.
 */
public class NorraNoTables {

	/**
	 * Static, so a verbose value set through any instance's three-argument entry method stays in
	 * force for log and loadCached in every later call until it is set again.
	 */
	private static boolean m_verbose = false;
	/**
	 * Re-read from the NorraNoWipeCleanBeforeStart environment value by both upgrade and
	 * loadCached, so the value depends on whichever of them ran last.
	 */
	private static boolean m_cleanStart = false;
	/**
	 * Set by createRoles, upgrade and downgrade; addRole, the table and column checks,
	 * unSetDBConfigValue and isPrimaryKey all read it and need one of those entry methods to have
	 * run first.
	 */
	private Workspace m_workspace = null;
	/**
	 * Cached table names. loadTableList fills it only while it is null, and forceLoadTableList
	 * always re-reads it, so tables created or dropped in between are not seen by doesDBTableExist
	 * until a forced reload.
	 */
	protected String[] m_dbTables = null;
	/**
	 * Taken once at construction and used for every Config table read and write and for the
	 * String[] form of createFieldInfo.
	 */
	private IdcExtendedLoader m_extendedLoader = IdcSystemLoader.getExtendedLoader();

	// These are used to create entries in an "update installed" table.
	private String m_section = "DevUpdate";
	private String m_name = "NorraNo";
	private String m_appVersionCreated = "6.0";

	/**
	 * Column type codes kept as decimal strings so they can sit in the String[][] rows given to
	 * createFieldInfo, which turns them back into ints with Integer.decode.
	 */
	public static String m_varchar = Short.toString((short) 6);
	public static String m_trueFalse = Short.toString((short) 1);
	public static String m_integer = Short.toString((short) 3);
	public static String m_date = Short.toString((short) 5);
	public static String m_memo = Short.toString((short) 8);
	/**
	 * Shared by all callers; loadCached uses it to load the NorraNoEnvironment table into
	 * SharedObjects.
	 */
	protected static RmaCommonHandler m_rmCommonHandler = new RmaCommonHandler();

	/**
	 * Creates roles specific to Records Management.
	 *
	 * @param ws The workspace
	 * @param cxt to execute within
	 * @throws ServiceException, DataException
	 */
	public void createRoles(Workspace ws, ExecutionContext cxt, boolean verbose)
			throws ServiceException, DataException {
		// The flag is static, so it also governs logging in later calls that do not pass it.
		m_verbose = verbose;
		createRoles(ws, cxt);
	}

	/**
	 * Creates roles specific to Records Management.
	 *
	 * @param ws The workspace
	 * @param cxt to execute within
	 * @throws ServiceException, DataException
	 */
	public void createRoles(Workspace ws, ExecutionContext cxt)
			throws ServiceException, DataException {

		// Must be set before addRole runs, because addRole issues all its SQL through m_workspace.
		m_workspace = ws;

		// Each role is guarded by its own Config marker, so running createRoles again skips roles
		// that were already recorded and only handles new ones.
		addRole("rmaadmin");
		addRole("rmalocalrecordsofficer");
		addRole("rma");
	}

	/**
	 * Add role "name" to the RoleDefinition table for all current groups.
	 *
	 * @param roleName
	 */
	public void addRole(String roleName) throws DataException
	{
		// Read with a null version; any non-null value counts as done, whatever version the marker
		// was written with.
		String updateState = getDBConfigValue(m_section, roleName, null);
		if (updateState != null) {
			return; // already added, don't run again
		}

		String sql = "Select * from RoleDefinition WHERE dRoleName='" + roleName + "'";
		ResultSet rset = m_workspace.createResultSetSQL(sql);
		// Rows are inserted only when no RoleDefinition row exists for the name in any group; if
		// one exists, only the marker below is written.
		if (rset == null || rset.isEmpty()) {
			ResultSet groupSet = m_workspace
					.createResultSetSQL("Select * from SecurityGroups");
			// One row per security group, holding only dGroupName; an empty SecurityGroups table
			// gives zero inserts but still adds the sysadmin attribute below.
			String[][] groups = ResultSetUtils.createStringTable(groupSet,
					new String[] { "dGroupName" });
			String sqlStub = "insert into RoleDefinition (dRoleName, dGroupName, dPrivilege) values('"
					+ roleName + "','";
			// The privilege value is chosen per group, with the group name matched without regard
			// to case; for groups "Public" and "Secure", Public gets 1 and Secure gets 0.
			for (int i = 0; i < groups.length; i++) {
				String grp = groups[i][0];
				sql = sqlStub + grp; // read privilege only for the public group
				if (grp.equalsIgnoreCase("public")) {
					sql += "', 1)";
				} else {
					sql += "', 0)";
				}
				m_workspace.executeSQL(sql);
			}

			// Gives the sysadmin user the new role with privilege 15; it runs only in the branch
			// that created the RoleDefinition rows, so it is not repeated for an existing role.
			m_workspace
					.executeSQL("insert into UserSecurityAttributes (dUserName, dAttributeName, dAttributeType,dAttributePrivilege) values ('sysadmin', '"
							+ roleName + "', 'role', 15)");
		}
		// Written in both branches, so the early return at the top skips this role on every later
		// call; the marker uses version "7.0" and value "1".
		setDBConfigValue(m_section, roleName, "7.0", "1");
	}

	/**
	 * Upgrades the database for Records Management.
	 *
	 * @throws ServiceException, DataException
	 */
	public void upgrade(Workspace ws, ExecutionContext cxt, boolean verbose)
			throws ServiceException, DataException {
		// Stored in the static flag before delegating, so it also affects later calls that do not
		// pass it.
		m_verbose = verbose;
		upgrade(ws, cxt);
	}

	public void upgrade(Workspace ws, ExecutionContext cxt)
			throws ServiceException, DataException {

		m_workspace = ws;
		// The environment value is read on each call, so it can change between runs.
		m_cleanStart = SharedObjects.getEnvValueAsBoolean(
				"NorraNoWipeCleanBeforeStart", false);
		// Without a clean start, an existing marker row (section DevUpdate, name NorraNo) means
		// the upgrade already ran, and the method returns before touching the database.
		if (m_cleanStart == false) {
			try {
				String updateState = getDBConfigValue(m_section, m_name, null);
				if (updateState != null) {
					return;
				}
			} catch (Exception e) {
				// Any failure while reading the marker is reported with a fixed message key; the
				// cause is not attached to the new exception.
				throw new ServiceException(
						"!csErrorCheckingDatabaseConfigurationForNorraNo");
			}
		}

		// A clean start drops every module table through downgrade, which also removes the marker,
		// so the rest of the upgrade runs as on a fresh database.
		if (m_cleanStart) {
			downgrade(ws, cxt);
		}

		String msg = LocaleUtils.encodeMessage("csRmaUpdatingDatabase", null,
				"");
		log(msg, "Updating", "database");

		// Refreshes the cached table list so later doesDBTableExist calls see the database as it
		// is after any drops.
		forceLoadTableList();
	}

	/**
	 * Removes the Records Management tables from the database.
	 *
	 * @throws ServiceException, DataException
	 */
	public void downgrade(Workspace ws, ExecutionContext cxt, boolean verbose)
			throws ServiceException, DataException {
		m_verbose = verbose;
		downgrade(ws, cxt);
	}

	public void downgrade(Workspace ws, ExecutionContext cxt)
			throws ServiceException, DataException {

		// Set before deleteTable runs, because deleteTable and the table-list lookups read
		// m_workspace.
		m_workspace = ws;

		String msg = LocaleUtils.encodeMessage(
				"csRmaUndoingDatabaseUpdate", null, "");
		log(msg, "Undoing update", "database");

		// Tables are dropped in the order listed. deleteTable skips names missing from the cached
		// list, so a run that failed halfway can be repeated; the list is loaded at the first
		// check and is not refreshed until after the last drop.
		try {
			deleteTable("Series");
			deleteTable("Categories");
			deleteTable("CatMeta");
			deleteTable("Folders");
			deleteTable("FoldersMeta");
			deleteTable("ProFolders");
			deleteTable("ProFoldersMeta");
			deleteTable("Dispositions");
			deleteTable("Periods");
			deleteTable("SupplementalMarkings");
			deleteTable("ClassifiedMarkings");
			deleteTable("EventTriggers");
			deleteTable("CustomSubjectTriggers");
			deleteTable("RecurringTriggers");
			deleteTable("RecurringTriggersDates");
			deleteTable("RecordsAuditTrail");
			deleteTable("RecordsAuditMetadata");
			deleteTable("RecordsFoldersMap");
			deleteTable("FreezeReasons");
			deleteTable("PendingVital");
			deleteTable("ContentRetentionSteps");
			deleteTable("FoldersRetentionSteps");
			deleteTable("FoldersProcessingVital");
			deleteTable("RecordsProcessingVital");
			deleteTable("FoldersReviewHistory");
			deleteTable("RecordsReviewHistory");

			// Runs only after every drop succeeded, so a failed drop leaves the marker in place.
			// The marker is removed with version "6.0", which lets the next upgrade run again.
			unSetDBConfigValue(m_section, m_name, m_appVersionCreated);

			// Drops are not reflected in m_dbTables until this reload, so without it
			// doesDBTableExist would still report the dropped tables.
			forceLoadTableList();

		} catch (DataException e) {
			// Prints the trace and rethrows the same exception, so callers still see the failure.
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Uses the cached table list, so a table created after that list was loaded is not dropped
	 * until forceLoadTableList runs.
	 */
	protected void deleteTable(String tablename) throws DataException {
		if (doesDBTableExist(tablename)) {
			String msg = LocaleUtils.encodeMessage("csRmaDeletingTable",
					null, tablename);
			log(msg, "Delete", tablename);
			m_workspace.deleteTable(tablename);

		}
	}

	/**
	 * Each row is {name, type code, length or null}. Integer.decode also accepts hex with a 0x
	 * prefix and octal with a leading 0. For {"dName", m_varchar, "100"} the result is type 6,
	 * fixed length, maximum length 100; a length of "0" gives a length that is not fixed and a
	 * maximum of 0; a null length leaves the FieldInfo defaults. A value that is not a number
	 * throws NumberFormatException.
	 */
	public static FieldInfo[] createFieldInfo(String[][] fields) {
		FieldInfo[] fi;
		fi = new FieldInfo[fields.length];
		for (int i = 0; i < fi.length; i++) {
			fi[i] = new FieldInfo();
			fi[i].m_name = fields[i][0];
			fi[i].m_type = Integer.decode(fields[i][1]).intValue();
			if (fields[i][2] != null) {
				int defLen = Integer.decode(fields[i][2]).intValue();
				fi[i].m_isFixedLen = (defLen > 0) ? true : false;
				fi[i].m_maxLen = defLen;
			}
		}
		return fi;
	}

	/**
	 * Delegates to the extended loader, which builds one FieldInfo per name using defLen.
	 */
	public FieldInfo[] createFieldInfo(String[] fields, int defLen) {
		return m_extendedLoader.createFieldInfo(fields, defLen);
	}

	public void forceLoadTableList() throws DataException {
		// Always replaces the cache, unlike loadTableList, which keeps a list it has already
		// loaded.
		m_dbTables = m_workspace.getTableList();
	}

	public boolean doesDBTableExist(String tableName) throws DataException {
		loadTableList();

		// Looks only in the cached list loaded on the first call, never in the live database.
		int index = StringUtils.findStringIndexEx(m_dbTables,
				tableName, true);
		return (index >= 0) ? true : false;
	}

	public void loadTableList() throws DataException {
		if (m_dbTables == null) {
			m_dbTables = m_workspace.getTableList();
		}
	}

	/**
	 * Returns true if specified column exists in table provided. Executes a
	 * query that returns no rows, such as select * from mytable where 1 <> 1,
	 * and checks the field info of the result.
	 */
	public boolean doesColumnExistInTable(String tableName, String columnName)
			throws DataException {

		// Both arguments are checked before any SQL is built, so a null name raises a
		// DataException instead of producing a query naming table or column null.
		if (tableName == null) {
			throw new DataException("!wwRmaSpecifyTableName");
		}

		if (columnName == null) {
			throw new DataException("!wwRmaSpecifyColumnName");
		}

		String query = "SELECT * FROM " + tableName + " WHERE 1 <> 1";
		// The result is used only for its field list; no rows are read.
		ResultSet rset = (ResultSet) m_workspace.createResultSetSQL(query);
		FieldInfo fi = new FieldInfo();

		// If field does not exist in table getFieldInfo() will return false.
		return rset.getFieldInfo(columnName, fi);
	}

	/**
	 * Returns true if column size is greater or equal to the field length. This
	 * routine also returns false, if the column does not exist.
	 * 
	 * @param tableName
	 * @param columnName
	 * @param fieldLength
	 * @return true or false
	 * @throws DataException
	 */
	public boolean checkColumnSize(String tableName, String columnName,
			int fieldLength) throws DataException {
		FieldInfo[] cols = new FieldInfo[1];
		// The one-element array is discarded; the workspace returns the table's full column list.
		cols = m_workspace.getColumnList(tableName);

		Vector tableFields = new Vector();
		tableFields.setSize(cols.length);
		for (int i = 0; i < cols.length; i++) {
			FieldInfo fi = cols[i];
			// String.matches treats columnName as a regular expression that must match the whole,
			// case-sensitive name, so "dName" matches only "dName". The first matching column
			// decides the result: a maximum length of 100 against fieldLength 80 gives true,
			// against 120 gives false.
			if (fi.m_name.matches(columnName)) {
				if (fi.m_maxLen >= fieldLength) {
					return true;
				}
				return false;
			}
		}
		return false;
	}

	public void createColumn(String[] pk, String tableName, FieldInfo fi)
			throws DataException {
		// Wraps the single field so alterTable adds one column; the third argument is passed as
		// null and the primary key array is passed through unchanged.
		FieldInfo[] infoList = new FieldInfo[1];
		infoList[0] = fi;
		m_workspace.alterTable(tableName, infoList, null, pk);
	}

	/******************************************************************************
	 * * methods for using the Config table * *
	 *****************************************************************************/
	/**
	 * Gets a value from the config table.
	 * 
	 * @param section
	 * @param name
	 * @param appVersionCreated
	 * @return The value in the database or null if the value is not found.
	 */
	public String getDBConfigValue(String section, String name,
			String appVersionCreated) throws DataException {
		// Returns null when no value exists for the given section, name and version.
		return m_extendedLoader.getDBConfigValue(section, name,
				appVersionCreated);
	}

	/**
	 * Inserts or updates a value in the Config table.
	 *
	 * @param section
	 * @param name
	 * @param value
	 */
	public void setDBConfigValue(String section, String name,
			String appVersionCreated, String value) throws DataException {
		// Inserts or updates the row through the extended loader; that path does not read
		// m_workspace.
		m_extendedLoader.setDBConfigValue(section, name, appVersionCreated,
				value);
	}

	public void unSetDBConfigValue(String section, String name,
			String appVersionCreated) throws DataException {
		// Unlike getDBConfigValue and setDBConfigValue, the delete runs through m_workspace, so it
		// needs the workspace set by an entry method.
		if (m_workspace == null) {
			throw new DataException("!csUnableToSetConfigNoDatabase");
		}

		// if present, delete it
		if (getDBConfigValue(section, name, appVersionCreated) != null) {
			String deleteSQL = "DELETE from Config WHERE dSection='" + section
					+ "' AND dName='" + name + "' AND dVersion='"
					+ appVersionCreated + "'";
			m_workspace.executeSQL(deleteSQL);
		}
	}

	public static void deleteConfigFromDisk() {

		// The application data directory string is joined to "norraNo/config/" without adding a
		// separator.
		String metaDir = DirectoryLocator.getAppDataDirectory()
				+ "norraNo/config" + "/";
		File file = new File(metaDir + "catmeta.hda");
		// Only the file names listed in this method are removed; other .hda files that loadCached
		// reads from the same directory are left in place. Missing files are skipped, and the
		// result of delete is ignored.
		if (file.exists()) {
			file.delete();
		}

		// Custom categories file
		file = new File(metaDir + "customCatMeta.hda");
		if (file.exists()) {
			file.delete();
		}

		file = new File(metaDir + "seriesmeta.hda");
		if (file.exists()) {
			file.delete();
		}

		file = new File(metaDir + "foldersmeta.hda");
		if (file.exists()) {
			file.delete();
		}

		file = new File(metaDir + "vitalmeta.hda");
		if (file.exists()) {
			file.delete();
		}
		// Custom folders file
		file = new File(metaDir + "customFoldersMeta.hda");
		if (file.exists()) {
			file.delete();
		}

		file = new File(metaDir + "dispositionsmeta.hda");
		if (file.exists()) {
			file.delete();
		}

		file = new File(metaDir + "periodsmeta.hda");
		if (file.exists()) {
			file.delete();
		}

		file = new File(metaDir + "supplementalmarkingsmeta.hda");
		if (file.exists()) {
			file.delete();
		}

		file = new File(metaDir + "classifiedmarkingsmeta.hda");
		if (file.exists()) {
			file.delete();
		}

		file = new File(metaDir + "eventtriggersmeta.hda");
		if (file.exists()) {
			file.delete();
		}

		file = new File(metaDir + "recurringtriggersmeta.hda");
		if (file.exists()) {
			file.delete();
		}

		file = new File(
				metaDir
						+ "adminmeta.hda");
		if (file.exists()) {
			file.delete();
		}

		file = new File(metaDir
				+ "baseunits.hda");
		if (file.exists()) {
			file.delete();
		}

		file = new File(metaDir
				+ "subjecttriggers.hda");
		if (file.exists()) {
			file.delete();
		}

		file = new File(metaDir
				+ "truefalse.hda");
		if (file.exists()) {
			file.delete();
		}

		file = new File(metaDir
				+ "yesno.hda");
		if (file.exists()) {
			file.delete();
		}

		file = new File(metaDir
				+ "datetype.hda");
		if (file.exists()) {
			file.delete();
		}

		file = new File(metaDir
				+ "dispositionactions.hda");
		if (file.exists()) {
			file.delete();
		}

		file = new File(metaDir
				+ "custom_environment.hda");
		if (file.exists()) {
			file.delete();
		}

		file = new File(metaDir
				+ "customOptionsLists.hda");
		if (file.exists()) {
			file.delete();
		}

		file = new File(metaDir
				+ "custom_supplemental.hda");
		if (file.exists()) {
			file.delete();
		}
	}

	/**
	 * Deletes cached/serialized files in the norraNo/cache folder.
	 *
	 * @param ws
	 */
	public static void deleteCachedFromDisk(Workspace ws)
			throws DataException, ServiceException {

		// Removes the cache directory two levels deep: the files inside each child, then each
		// child, then the cache directory itself. A deeper directory makes its parent's delete
		// fail, so that branch stays on disk, and no error is raised.
		String cacheDir = DirectoryLocator.getAppDataDirectory()
				+ "norraNo/cache";
		File file = new File(cacheDir);
		if (file.exists()) {
			String[] dirs = file.list();
			if (dirs != null) {
				for (int i = 0; i < dirs.length; i++) {
					File curDir = new File(cacheDir, dirs[i]);
					// File.list returns null for a plain file, so a plain file directly under the
					// cache directory skips the inner loop and is removed by curDir.delete().
					String[] files = curDir.list();
					if (files != null) {
						for (int j = 0; j < files.length; j++) {
							new File(curDir, files[j]).delete();
						}
					}
					curDir.delete();
				}
			}
			file.delete();
		}
	}

	/**
	 * Checks if the required components are enabled for RM.
	 * 
	 * @throws DataException, ServiceException
	 */
	public static void checkIfRequiredComponentsEnabled() throws DataException,
			ServiceException {

		// Requires the Components table in SharedObjects; looks up the row whose name column is
		// UIEnhancements.
		DataResultSet enabledComponents = (DataResultSet) SharedObjects
				.getTable("Components");
		String name = ResultSetUtils.findValue(enabledComponents, "name",
				"UIEnhancements", "name");
		// Any non-empty name returned counts as enabled; otherwise a ServiceException naming the
		// component stops the caller.
		if ((null != name) && (name.length() >= 1)) {
			// UIEnhancement is enabled, proceed further.
			return;
		} else {
			String errMsg = LocaleUtils.encodeMessage(
					"csRequiredComponentNotEnabled", null, "UIEnhancements");
			throw new ServiceException(errMsg);
		}
	}

	/**
	 * Configures NorraNo for importing and exporting data.
	 *
	 * @throws DataException, ServiceException
	 */
	public static void configureRecordsManager() throws DataException,
			ServiceException {

		// Merge the ImportExportManifest table to enable categories/folders
		// import and export.
		mergeResultSetWithAllFields("ImportExportManifest",
				"NorraNo_ImportExportManifest", "Name", false);
	}

	/**
	 * Adds the supersede triggers to the subject trigger list only if RM-Links
	 * is enabled or a supersede trigger is used in any disposition.
	 */
	public static void disableSuperSedeDispTrigger(Workspace ws)
			throws DataException, ServiceException {

		// The supersede triggers are merged into DefaultSubjectTriggerList when either the
		// RmaLinks or the RelatedContent component is listed; otherwise they are merged only when
		// some disposition already uses one of them.
		boolean isRmaLinksEnabled = false;
		boolean isMergeTables = false;

		DataResultSet enabledComponents = (DataResultSet) SharedObjects
				.getTable("Components");
		String name = ResultSetUtils.findValue(enabledComponents, "name",
				"RmaLinks", "name");
		// The matched name is compared again without regard to case, so the lookup must return the
		// component's own name.
		if ((null != name) && (name.equalsIgnoreCase("RmaLinks"))) {
			isRmaLinksEnabled = true;
		}
		name = ResultSetUtils.findValue(enabledComponents, "name",
				"RelatedContent", "name");
		if ((null != name) && (name.equalsIgnoreCase("RelatedContent"))) {
			isRmaLinksEnabled = true;
		}

		if (isRmaLinksEnabled) {
			isMergeTables = true;
		} else {
			// Check for supersede triggers.
			String query = "Select * From Dispositions where "
					+ "dDispEventTrigger IN ('wwRmaSuperSuperseded','wwRmaSuperseded') "
					+ "OR dDerivedEventTrigger IN ('wwRmaSuperSuperseded','wwRmaSuperseded')";
			// Checks both the direct and the derived trigger column, so a supersede trigger used
			// in either place keeps the triggers available.
			ResultSet rset = ws.createResultSetSQL(query);
			if (rset != null && rset.isRowPresent()) {
				isMergeTables = true;
			}
		}
		if (isMergeTables) {
			// Rows are merged by dValue without replacing existing rows, so triggers already in
			// the list keep their values.
			mergeResultSet("DefaultSubjectTriggerList",
					"RmaLinks_DefaultSubjectTriggerList", "dValue", false);
		}
	}

	/**
	 * Util method for merging ResultSets.
	 *
	 * @param baseRSName
	 * @param mergingRSName
	 * @param colName
	 * @param isReplace
	 * @throws DataException, ServiceException
	 */
	protected static void mergeResultSetWithAllFields(String baseRSName,
			String mergingRSName, String colName, boolean isReplace)
			throws DataException, ServiceException {

		// Both tables must exist in SharedObjects. The merging table's columns are added to the
		// base first, so merged rows keep values in columns the base lacked; rows are then matched
		// on colName, and the same base object is stored back under its name.
		DataResultSet baseDRS = (DataResultSet) SharedObjects
				.getTable(baseRSName);
		DataResultSet mergingDRS = (DataResultSet) SharedObjects
				.getTable(mergingRSName);
		baseDRS.mergeFields(mergingDRS);
		baseDRS.merge(colName, mergingDRS, isReplace);
		SharedObjects.putTable(baseRSName, baseDRS);
	}

	/**
	 * Util method for merging ResultSets.
	 *
	 * @param baseRSName
	 * @param mergingRSName
	 * @param colName
	 * @param isReplace
	 * @throws DataException, ServiceException
	 */
	protected static void mergeResultSet(String baseRSName,
			String mergingRSName, String colName, boolean isReplace)
			throws DataException, ServiceException {

		// Unlike mergeResultSetWithAllFields, the base field list is not extended first, so only
		// merged values in columns the base already has are kept.
		DataResultSet baseDRS = (DataResultSet) SharedObjects
				.getTable(baseRSName);
		DataResultSet mergingDRS = (DataResultSet) SharedObjects
				.getTable(mergingRSName);
		baseDRS.merge(colName, mergingDRS, isReplace);
		SharedObjects.putTable(baseRSName, baseDRS);
	}

	/**
	 * Loads the cached config files into the shared objects.
	 *
	 * @param ws
	 * @throws DataException, ServiceException
	 */
	public static void loadCached(Workspace ws) throws DataException,
			ServiceException {
		// Static, so the flag is read here again instead of relying on an earlier upgrade call.
		m_cleanStart = SharedObjects.getEnvValueAsBoolean(
				"NorraNoWipeCleanBeforeStart", false);

		// With a clean start, the files on disk are removed before loading, so each loadTable
		// below finds no file and keeps only the defaults already in SharedObjects.
		if (m_cleanStart) {
			if (m_verbose) {
				IdcMessage msg = new IdcMessage("wwRmaDeletingOldCachedTables");
				Report.info("norrano", null, msg);
			}
			deleteConfigFromDisk();
			deleteCachedFromDisk(ws);
		}
		// Each call loads the file's table into SharedObjects, then replaces it with a
		// MetaFieldData that also carries the DocMetaDefinition columns.
		loadMetaFieldDataTable(ws, "seriesmeta.hda",
				"SeriesMetaDefinition");
		loadMetaFieldDataTable(ws, "catmeta.hda",
				"CategoriesMetaDefinition");
		loadMetaFieldDataTable(ws, "foldersmeta.hda",
				"FoldersMetaDefinition");
		loadMetaFieldDataTable(ws, "profoldersmeta.hda",
			"ProFoldersMetaDefinition");
		loadMetaFieldDataTable(ws, "vitalmeta.hda",
				"VitalMetaDefinition");
		loadMetaFieldDataTable(ws, "dispositionsmeta.hda",
				"DispositionsMetaDefinition");
		loadMetaFieldDataTable(ws, "periodsmeta.hda",
				"PeriodsMetaDefinition");
		loadMetaFieldDataTable(ws, "supplementalmarkingsmeta.hda",
				"SupplementalMarkingsMetaDefinition");
		loadMetaFieldDataTable(ws, "classifiedmarkingsmeta.hda",
				"ClassifiedMarkingsMetaDefinition");
		loadMetaFieldDataTable(ws, "eventtriggersmeta.hda",
				"TriggersMetaDefinition");

		loadMetaFieldDataTable(ws, "customsubjecttriggersmeta.hda",
			"CustomSubjectTriggersMetaDefinition");
		loadMetaFieldDataTable(ws, "recurringtriggersmeta.hda",
			"RecurringTriggersMetaDefinition");
		loadMetaFieldDataTable(ws, "recurringtriggersdatemeta.hda",
			"OriginalRecurringTriggersDateMetaDefinition");

		loadMetaFieldDataTable(ws, "custom_supplemental.hda",
			"CustomSupplementalMetaDefinitions");
		loadMetaFieldDataTable(ws, "dispositionactionsmeta.hda",
			"DispositionActionsMetaDefinition");
		// For DOD freeze and unfreeze specific metadata fields
		loadMetaFieldDataTable(ws, "freezereasonsmeta.hda",
			"FreezeReasonsMetaDefinition");
		// The DoD security script definitions are loaded only when IsDoDConfigInstalled is set.
		if (SharedObjects.getEnvValueAsBoolean("IsDoDConfigInstalled", false)) {
			loadMetaFieldDataTable(ws, "dodsecurityscriptsmeta.hda",
				"DoDSecurityScriptMetaDefinition");
		}

		loadMetaFieldDataTable(ws, "recordsmeta.hda", "RecordsMetaDefinition");
		// Records metadata definitions are sorted numerically by dOrder
		DataResultSet recordsMetaDefinition = (DataResultSet)SharedObjects.getTable("RecordsMetaDefinition");
		// Sorted ascending with sort type 3 on the dOrder column; only a dOrder column found past
		// the first position triggers the sort.
		if (recordsMetaDefinition != null) {
			FieldInfo fieldInfo = new FieldInfo();
			recordsMetaDefinition.getFieldInfo("dOrder",fieldInfo);
			int theIndex = fieldInfo.m_index;
			if (theIndex > 0) {
				ResultSetTreeSort sorter = new ResultSetTreeSort(recordsMetaDefinition, theIndex, false);
				sorter.m_isAscending = true;
				sorter.m_fieldSortType = 3;
				sorter.sort();
				//the result set has been sorted, save it back.
				SharedObjects.putTable("RecordsMetaDefinition", recordsMetaDefinition);
			}
		}
		// adminmeta.hda holds several result sets, and each call loads the one named by its table
		// argument from that same file.
		loadMetaFieldDataTable(ws, "adminmeta.hda",
				"AdminEnvironmentMetaDefinition");
		loadMetaFieldDataTable(ws, "adminmeta.hda",
			"AdminPrivilegedEnvironmentMetaDefinition");
		loadMetaFieldDataTable(ws, "adminmeta.hda",
				"AdminTriggersMetaDefinition");
		loadMetaFieldDataTable(ws, "adminmeta.hda",
			"AdminCustomSubjectTriggersMetaDefinition");
		loadMetaFieldDataTable(ws, "adminmeta.hda",
				"AdminPeriodsMetaDefinition");
		loadMetaFieldDataTable(ws, "adminmeta.hda",
				"AdminSupplementalMarkingsMetaDefinition");
		loadMetaFieldDataTable(ws, "adminmeta.hda",
				"AdminClassifiedMarkingsMetaDefinition");
		loadMetaFieldDataTable(ws, "adminmeta.hda",
				"AuditTrailMetaDefinition");
		loadMetaFieldDataTable(ws, "adminmeta.hda",
			"AdminCustomSupplementalFieldMetaDefinition");
		loadMetaFieldDataTable(ws, "adminmeta.hda",
			"AdminDispositionActionsMetaDefinition");
		// For DOD freeze and unfreeze specific metadata fields
		loadMetaFieldDataTable(ws, "adminmeta.hda",
			"AdminFreezeReasonsMetaDefinition");
		
		// These environment loads read the Admin*MetaDefinition tables loaded just above for field
		// names, types and defaults, so they must run after them.
		loadToSharedObjectsEnvironment("custom_environment.hda",
				"RMA_ENVIRONMENT", "AdminEnvironmentMetaDefinition",
				"norraNo/config");
		loadToSharedObjectsEnvironment("custom_environment.hda",
			"RMA_PRIVILEGED_ENVIRONMENT", 
			"AdminPrivilegedEnvironmentMetaDefinition",
			"norraNo/config");
		loadToSharedObjectsEnvironment("PerformanceMonitoringEnvironment.hda",
			"PERFORMANCE_MONITORING_ENVIRONMENT", "PerformanceMonitoringMetaDefinition", "norraNo/config");
		// Plain option tables: loaded from disk and merged with the defaults, without the
		// MetaFieldData wrapping.
		loadTable(ws, "baseunits.hda", "BaseUnitsList");
		loadTable(ws, "subjecttriggers.hda",
				"DefaultSubjectTriggerList");
		loadTable(ws, "truefalse.hda", "TrueFalseList");
		loadTable(ws, "yesno.hda", "YesNoList");
		loadTable(ws, "dispositiontype.hda", "DispositionTypeList");
		loadTable(ws, "datetype.hda", "DateTypeList");
		loadTable(ws, "RmaDisabledDispositionAction.hda",
				"DisabledDispositionActions");
		loadTable(ws, "RmaDisabledEventTriggers.hda",
				"DisabledDispositionEventTriggers");
		
		loadTable(ws, "dispositionActionForMarkCompleteDestroy.hda", 
			"ActionsForMarkCompleteDestroy");
		
		loadTable(ws,"markCompleteActionForFolders.hda", 
			"MarkCompleteActionForFolders");
		
		// The database-driven lists are built after the file tables, because
		// loadDispositionActionsList reads DispositionActionsList and loadEventTriggerList copies
		// DefaultSubjectTriggerList, both loaded above.
		loadDispositionActionsList(ws);
		loadPeriodUnitsList(ws);
		loadSupplementalMarkingsList(ws);
		loadClassifiedMarkingsList(ws);
		loadCustomSupplementalFieldList(ws);
		// Expects DefaultSubjectTriggerList in SharedObjects, loaded from subjecttriggers.hda
		// above.
		loadEventTriggerList(ws);
		loadRootSeriesList(ws);
		loadFreezeReasonsList(ws);
		// With no service, the month names come from the internal locale strings.
		loadMonthsList("MonthsList",null);
		loadArchiveMetaDataFormats(ws);
		loadOptionsListsToShared(ws, "customOptionsLists.hda");
		
		//load the common environment values for the backend RM components
		m_rmCommonHandler.loadEnvironmentalTableToSharedObjects("NorraNoEnvironment");
		// The custom category and folder definitions must be loaded before
		// refreshRmaDynamicMetaQueries, which reads them as MetaFieldData.
		loadMetaFieldDataTable(ws, "customCatMeta.hda",
				"CategoriesCustomMetaDefinition");
		loadMetaFieldDataTable(ws, "customFoldersMeta.hda",
				"FoldersCustomMetaDefinition");
		loadMetaFieldDataTable(ws, "customProFoldersMeta.hda",
			"ProFoldersCustomMetaDefinition"); 
		loadTable(ws, "customMetaFeildsNotToAudit.hda",
				"MetaDataFieldsNotToAudit");
		loadCustomSecurityAdvanced(ws);
		// Rebuilds the dynamic insert and update queries for both category and folder metadata
		// from the definitions just loaded.
		refreshRmaDynamicMetaQueries(ws, true, true);
		// Re-wraps an existing shared table with the DocMetaDefinition columns without reading any
		// file.
		mergeMetaDefWithDocMeta("NorraNo_ExtraRecordsMetaDefinition");
	}

	public static void refreshRmaDynamicMetaQueries(Workspace ws, boolean isCategory,
			boolean isFolder) throws DataException, ServiceException {
		String[] queryDefCols = { "name",
				"queryStr", "parameters" };
		// One list of query definitions is shared by both blocks below.
		DataResultSet qlist = new DataResultSet(queryDefCols);
		JdbcWorkspace jdbcws = null;
		DataResultSet newColsMap = null;
		// A column map is built only for a JDBC workspace; it collects every custom field name
		// from both blocks.
		if (ws instanceof JdbcWorkspace) {
			jdbcws = (JdbcWorkspace) ws;
			newColsMap = new DataResultSet(new String[] { "column", "alias" });
		}

		if (isCategory) {
			// Requires CategoriesCustomMetaDefinition in SharedObjects as a MetaFieldData whenever
			// isCategory is true.
			MetaFieldData metaData =
					(MetaFieldData)SharedObjects.getTable("CategoriesCustomMetaDefinition");

			StringBuffer fieldNames = new StringBuffer();
			StringBuffer qMarks = new StringBuffer();
			StringBuffer updateClauses = new StringBuffer();
			StringBuffer params = new StringBuffer();
			boolean pastFirstField = false;
			String commaSep = ", ";
			metaData.first();
			while (metaData.isRowPresent()) {
				String name = metaData.getStringValue(metaData.m_nameIndex);
				String type = metaData.getStringValue(metaData.m_typeIndex);
				if (newColsMap != null) {
					QueryUtils.addColumnMapRow(newColsMap, name);
				}
				// Separators go before every field but the first, so no list ends with a trailing
				// comma.
				if (pastFirstField) {
					fieldNames.append(commaSep);
					qMarks.append(commaSep);
					updateClauses.append(commaSep);
					params.append("\n");
				}
				fieldNames.append(name);
				qMarks.append('?');
				updateClauses.append(name);
				updateClauses.append(" = ?");
				params.append(name);
				params.append(" ");
				params.append(type);
				pastFirstField = true;
				metaData.next();
			}

			// With custom fields xA and xB, both of type Text, the insert becomes "insert into
			// CatMeta (dCategoryID, xA, xB) values(?, ?, ?)" with params "dCategoryID Text\nxA
			// Text\nxB Text".
			String insertSql = "insert into CatMeta (dCategoryID";
			if (fieldNames.length() > 0) {
				insertSql += ", " + fieldNames;
			}
			insertSql += ") values(?";
			if (qMarks.length() > 0) {
				insertSql += ", " + qMarks;
			}
			insertSql += ")";
			// Built before the empty case below appends to params, so with no custom fields the
			// insert params are just the key line followed by a newline.
			String insertParams = "dCategoryID Text\n" + params;

			// With xA and xB the update becomes "update CatMeta SET xA = ?, xB = ? WHERE
			// dCategoryID = ?" and the key parameter is listed last, matching the position of its
			// placeholder.
			String updateSql = "update CatMeta SET ";
			if (updateClauses.length() > 0) {
				updateSql += updateClauses;
			} else {
				// With no custom fields, a SET clause is still needed, so the key is set to
				// itself; params then lists dCategoryID twice, once for SET and once for WHERE.
				updateSql += "dCategoryID=?";
				params.append("dCategoryID Text");
			}
			updateSql += " WHERE dCategoryID = ?";
			String updateParams = params + "\ndCategoryID Text";

			QueryUtils.addQueryDef(qlist, "IcatMeta", insertSql,
					insertParams);
			QueryUtils.addQueryDef(qlist, "UcatMeta",
					updateSql, updateParams);

			// Registers IcatMeta and UcatMeta on the workspace; with a JDBC workspace, the
			// collected column names are loaded into its column map.
			ws.addQueryDefs(qlist);
			if (jdbcws != null && newColsMap != null) {
				jdbcws.loadColumnMap(newColsMap);
			}
			String[] sqlStrs = { "SELECT * from CatMeta WHERE dCategoryID='0'" };
			for (int i = 0; i < sqlStrs.length; i++) {
				// Loads database field info for CatMeta using a fixed select on dCategoryID '0'.
				IdcSystemLoader.loadDatabaseFieldInfo(ws, sqlStrs[i]);
			}
		}

		if (isFolder) {
			// Mirrors the category block for FoldersMeta keyed on dFolderID;
			// FoldersCustomMetaDefinition must exist in SharedObjects when isFolder is true.
			MetaFieldData metaData =
					(MetaFieldData)SharedObjects.getTable("FoldersCustomMetaDefinition");

			StringBuffer fieldNames = new StringBuffer();
			StringBuffer qMarks = new StringBuffer();
			StringBuffer updateClauses = new StringBuffer();
			StringBuffer params = new StringBuffer();
			boolean pastFirstField = false;
			String commaSep = ", ";

			metaData.first();
			while (metaData.isRowPresent()) {
				String name = metaData.getStringValue(metaData.m_nameIndex);
				String type = metaData.getStringValue(metaData.m_typeIndex);
				if (newColsMap != null) {
					QueryUtils.addColumnMapRow(newColsMap, name);
				}
				if (pastFirstField) {
					fieldNames.append(commaSep);
					qMarks.append(commaSep);
					updateClauses.append(commaSep);
					params.append("\n");
				}
				fieldNames.append(name);
				qMarks.append('?');
				updateClauses.append(name);
				updateClauses.append(" = ?");
				params.append(name);
				params.append(" ");
				params.append(type);
				pastFirstField = true;
				metaData.next();
			}

			String insertSql = "insert into FoldersMeta  (dFolderID";
			if (fieldNames.length() > 0) {
				insertSql += ", " + fieldNames;
			}
			insertSql += ") values(?";
			if (qMarks.length() > 0) {
				insertSql += ", " + qMarks;
			}
			insertSql += ")";
			String insertParams = "dFolderID Text\n" + params;


			String updateSql = "update FoldersMeta SET ";
			if (updateClauses.length() > 0) {
				updateSql += updateClauses;
			} else {
				updateSql += "dFolderID=?";
				params.append("dFolderID Text");
			}
			updateSql += " WHERE dFolderID = ?";
			// As in the category block, the key parameter comes last so it lines up with the WHERE
			// placeholder.
			String updateParams = params +"\ndFolderID Text";

			QueryUtils.addQueryDef(qlist, "IfolderMeta",
					insertSql, insertParams);
			QueryUtils.addQueryDef(qlist, "UfolderMeta",
					updateSql, updateParams);

			// qlist still holds the category definitions when both flags are true, so they are
			// added to the workspace again here; newColsMap likewise holds both sets of columns.
			ws.addQueryDefs(qlist);
			if (jdbcws != null && newColsMap != null) {
				jdbcws.loadColumnMap(newColsMap);
			}
			String[] sqlStrs = { "SELECT * from FoldersMeta WHERE dFolderID='0'"};
			for (int i = 0; i < sqlStrs.length; i++) {
				// Loads database field info for FoldersMeta using a fixed select on dFolderID '0'.
				IdcSystemLoader.loadDatabaseFieldInfo(ws, sqlStrs[i]);
			}
		}
	}
	
	/**
	 * Loads months string to a table
	 */
	public static void loadMonthsList(String strTableName, Service service) {
		
		String monthString = "";
		
		if(service != null) {
			monthString = LocaleResources.getString("syLongMonthNames", service);
		}
		else {
			monthString = LocaleResources.getStringInternal("syLongMonthNames");
		}
		String []monthArray;
		// The localized list is split on commas; an empty or missing resource falls back to the
		// English names.
		if(monthString != null && monthString.length() > 0) {
			monthArray = StringUtils.convertListToArray(StringUtils.parseArrayEx(monthString, ',', '^', true));
		}
		else {
			monthArray = new String[] {
					"January", 
					"February", 
					"March", 
					"April", 
					"May", 
					"June", 
					"July", 
					"August", 
					"September", 
					"October",
					"November", 
					"December"	};
		}

		// A list with fewer than 12 entries is replaced by the English names; longer lists are
		// kept whole and give more than 12 rows.
		if(monthArray.length < 12) {
			monthArray = new String[] {
					"January", 
					"February", 
					"March", 
					"April", 
					"May", 
					"June", 
					"July", 
					"August", 
					"September", 
					"October",
					"November", 
					"December"	};
		}
		
		DataResultSet resultSet = new DataResultSet(new String[] { "dValue",
				"dOption", "dKey" });
		
		// dValue is the 1-based month number and dKey is the table name, so March becomes the row
		// {"3", "March", strTableName}.
		for ( int i=0; i < monthArray.length; i++) {
			Vector monthRow = new Vector();
			monthRow.addElement (Integer.toString(i+1));
			monthRow.addElement (monthArray[i]);
			monthRow.addElement (strTableName);
			resultSet.addRow (monthRow);
			
		}
		
		SharedObjects.putTable(strTableName, resultSet);
	}
	
	/**
	 * Loads the available meta data formats to table
	 */
	public static void loadArchiveMetaDataFormats(Workspace ws) {
		String[] fields = new String[] {"dValue", "dOption", "dKey"};
		// The fixed formats use the same text as value and label and always come before the schema
		// rows.
		String[] formats = new String[] { "xml", "csv" , "hda"};
		String tableName = "RmaArchiveMetaFormatList";
		DataResultSet drset = new DataResultSet(fields);
		int numFormats = formats.length;
		
		for (int i = 0; i < numFormats; i++) {
			Vector row = new Vector();
			row.addElement(formats[i]);
			row.addElement(formats[i]);
			row.addElement(tableName);
			drset.addRow(row);
		}

		// A failed schema query is reported, and the table is still stored with just the three
		// fixed formats.
		try {
			ResultSet rset = ws.createResultSet(
				"QimportExportSchemaAll", null);
			DataResultSet schemas = new DataResultSet();
			schemas.copy(rset);
			for (schemas.first(); schemas.isRowPresent(); schemas.next()) {
				Vector row = new Vector();
				// Schema rows use the schema ID as value and the schema name as label.
				row.addElement(schemas.getStringValueByName("dSchemaID"));
				row.addElement(schemas.getStringValueByName("dSchemaName"));
				row.addElement(tableName);
				drset.addRow(row);
			}
		} catch (DataException de)	{
			IdcMessage msg = new IdcMessage("csUnableToGetImportExportSchemas");
			Report.error("rma", de, msg);
		}
		SharedObjects.putTable(tableName, drset);
	}
	/**
	 * Load the meta filed data table and initialize it
	 * 
	 * @param ws
	 * @param filename
	 * @param tablename
	 * @throws DataException
	 */
	public static void loadMetaFieldDataTable(Workspace ws, String filename,
			String tablename) throws DataException, ServiceException {
		// Puts the file-merged table into SharedObjects first; the wrapping below reads it back
		// from there.
		loadTable(ws, filename, tablename);

		MetaFieldData metaData = new MetaFieldData();
		DataResultSet drset = new DataResultSet();

		DataResultSet docMetaDef = (DataResultSet) SharedObjects
				.getTable("DocMetaDefinition");
		// DocMetaDefinition must already be in SharedObjects; its columns form the base of every
		// wrapped definition table.
		drset.copyFieldInfo(docMetaDef);

		// add extra fields if present.
		DataResultSet tableDef = (DataResultSet) SharedObjects
				.getTable(tablename);

		// If loadTable left no table under this name, nothing is wrapped and the shared entry
		// stays as it was.
		if (tableDef != null) {
			drset.mergeFields(tableDef);
			// Merge in the table data.
			drset.merge("dName", tableDef, false);
			// Rows are merged by dName into the DocMetaDefinition-shaped set and then wrapped as
			// MetaFieldData, which replaces the plain table under the same name.
			metaData.init(drset);
			SharedObjects.putTable(tablename, metaData);
		}
	}
	
	/**
	 * Util method to merge the meta definition with the DocMetaDef.
	 * 
	 * @param tablename
	 * @throws DataException
	 * @throws ServiceException
	 */
	protected static void mergeMetaDefWithDocMeta(String tablename)
			throws DataException, ServiceException {

		MetaFieldData metaData = new MetaFieldData();
		DataResultSet drset = new DataResultSet();

		DataResultSet docMetaDef = (DataResultSet) SharedObjects
				.getTable("DocMetaDefinition");
		// Same build as in loadMetaFieldDataTable, but on a table already in SharedObjects,
		// without reading a file.
		drset.copyFieldInfo(docMetaDef);

		// add extra fields if present.
		DataResultSet tableDef = (DataResultSet) SharedObjects
				.getTable(tablename);

		if (tableDef != null) {
			drset.mergeFields(tableDef);
			// Merge in the table data.
			drset.merge("dName", tableDef, false);
			metaData.init(drset);
			SharedObjects.putTable(tablename, metaData);
		}
	}

	/**
	 * Function Loads config from disk, or creates a new config if none present.
	 */
	public static void loadTable(Workspace ws, String filename, String tablename)
			throws DataException, ServiceException {

		DataBinder binder;
		String catMetaDir = DirectoryLocator.getAppDataDirectory()
				+ "norraNo/config";
		// The directory is created if needed and locked; every path through the try below releases
		// it in the finally.
		FileUtils.checkOrCreateDirectoryPrepareForLocks(catMetaDir, 1, true);

		try {
			binder = null;
			File file = new File(catMetaDir, filename);
			boolean isNew = true;
			try {
				// A read failure is only warned about and treated like a missing file.
				if (file.exists()) {
					binder = ResourceUtils.readDataBinder(catMetaDir, filename);
					isNew = false;
				}
			} catch (Exception e) {
				SystemUtils.warn(e, "!csCategoriesMetaFileWillBeRebuilt");
			}
			// With no readable file, the binder is built but not written, so the shared table
			// keeps its defaults and no file is created.
			if (isNew) {
				binder = new DataBinder();
				DataResultSet catMeta = SharedObjects.getTable(tablename);
				if (catMeta != null) {
					binder.addResultSet(tablename, catMeta);
				}
			} else {
				// Load HDA Binder from disk.

				DataResultSet defaultSet = SharedObjects.getTable(tablename);
				DataResultSet catMeta = (DataResultSet) binder
						.getResultSet(tablename);

				// When the file exists, a default table must already be in SharedObjects, or
				// loading stops with a ServiceException naming the table.
				if (defaultSet == null) {
					IdcMessage idcMessage = new IdcMessage(
							"csTheTableOrResultSetIsNullOrNotDefined",
							tablename);
					throw new ServiceException(null, idcMessage);
				}
				// The file's rows are kept, and columns present only in the defaults are added to
				// them; if the file lacks this result set, the defaults are used as they are.
				if (catMeta != null) {
					catMeta.mergeFields(defaultSet);
				} else {
					catMeta = defaultSet;
				}

				// The merged table replaces the shared default and is written back to the file
				// together with the binder's other result sets.
				SharedObjects.putTable(tablename, catMeta);
				binder.addResultSet(tablename, catMeta);

				// Serialize to disk.
				ResourceUtils.serializeDataBinder(catMetaDir, filename, binder,
						true, false);
			}
		} finally {
			FileUtils.releaseDirectory(catMetaDir);
		}
	}


	/**
	 * Loads and merges the option list cache file
	 *
	 * @param ws
	 * @param filename
	 * @throws DataException, ServiceException
	 */
	public static void loadOptionsListsToShared(Workspace ws, String filename)
			throws DataException, ServiceException {

		DataBinder binder;
		String catMetaDir = DirectoryLocator.getAppDataDirectory()
				+ "norraNo/config";
		FileUtils.checkOrCreateDirectoryPrepareForLocks(catMetaDir, 1, true);

		try {
			binder = null;
			File file = new File(catMetaDir, filename);
			try {
				// A missing or unreadable file leaves SharedObjects unchanged; the finally still
				// releases the directory lock.
				if (file.exists()) {
					binder = ResourceUtils.readDataBinder(catMetaDir, filename);
				} else {
					return;
				}
			} catch (Exception e) {
				SystemUtils.warn(e, "!csCategoriesMetaFileWillBeRebuilt");
				return;
			}
	
	
			Enumeration resultSetsList = binder.getResultSetList();
			DataResultSet rmaCustomOptionsListingResultSet = 
					new DataResultSet(new String[] {"TableName"});
			// Every result set in the file becomes a shared table under its own name, and its name
			// is listed in rmaCustomOptionsListingResultSet; the listing table is stored before
			// the loop and again after it.
			SharedObjects.putTable("rmaCustomOptionsListingResultSet", 
					rmaCustomOptionsListingResultSet);
			while (resultSetsList.hasMoreElements()) {
				String tableName = (String) resultSetsList.nextElement();
	
				DataResultSet rset = (DataResultSet) binder.getResultSet(tableName);
				SharedObjects.putTable(tableName, rset);
				Vector newRow = new Vector();
				newRow.addElement(tableName);
				rmaCustomOptionsListingResultSet.addRow(newRow);          
			}
			SharedObjects.putTable("rmaCustomOptionsListingResultSet", 
					rmaCustomOptionsListingResultSet);
		} finally {
				FileUtils.releaseDirectory(catMetaDir);
		}
	}
/**
 * 
 * @param optionsListName
 * @param optionsListValues
 * @param cxt
 * @throws DataException
 * @throws ServiceException
 */
	public static void writeCustomOptionsList(String optionsListName, String optionsListValues, ExecutionContext cxt)
			throws DataException, ServiceException {
		// A null or empty list name writes nothing; null values give an empty list that still
		// replaces any stored list of that name.
		if (optionsListName == null || optionsListName.length() <= 0)	{
			return;
		}
		if (optionsListValues == null) {
			optionsListValues = "";
		}
		DataResultSet optionsRset = new DataResultSet(new String[] {"dValue", "dOption", "dKey"});
		Vector optionsV = StringUtils.parseArrayEx(optionsListValues, ',', '^', true);
		String[] optionsA = StringUtils.convertListToArray(optionsV);
		// Each parsed value becomes one row whose value and label are the same text; "A,B" gives
		// {A, A, name} and {B, B, name}.
		for (int i = 0; i < optionsA.length; i++) {
			if (optionsA[i] != null) {
				Vector newRow = new Vector();
				newRow.addElement(optionsA[i]);
				newRow.addElement(optionsA[i]);
				newRow.addElement(optionsListName);
				optionsRset.addRow(newRow);
			}
		}
		// Stored as a result set named after the list in customOptionsLists.hda, replacing any
		// earlier result set with that name; other lists in the file are kept.
		writeTable(optionsRset, "customOptionsLists.hda", optionsListName, "norraNo/config", cxt);
	}
	/**
	 * Writes to the disk custom environment variables.
	 * @param drset
	 * @param strResultSet
	 * @throws DataException
	 * @throws ServiceException
	 */
	
	public static void writeEnvironmentTable(DataResultSet drset, String strResultSet, ExecutionContext cxt)
			throws DataException, ServiceException{
		// Shares custom_environment.hda with the audit table; each is kept as its own named result
		// set.
		writeTable (drset, "custom_environment.hda", strResultSet, "norraNo/config", cxt);
	}
	/**
	 * Writes the audit admin table to disk.
	 * @param drset
	 * @throws DataException
	 * @throws ServiceException
	 */

	public static void writeAuditAdminTable (DataResultSet drset, ExecutionContext cxt)
			throws DataException, ServiceException {
		// Saved as the RmaAudit result set, which getAuditAdminTable reads back.
		writeTable (drset, "custom_environment.hda", "RmaAudit", "norraNo/config", cxt);
	}
	public static void writeMetaDataFieldsNotToAuditTable (DataResultSet drset, ExecutionContext cxt)
	throws DataException, ServiceException {
		// The file and result set names here are the same ones loadCached reads to fill
		// MetaDataFieldsNotToAudit.
		writeTable (drset, "customMetaFeildsNotToAudit.hda", "MetaDataFieldsNotToAudit", "norraNo/config", cxt);
	}
	/**
	 * 
	 * Retrieves the audited attributes from disk.
	 * @param cxt
	 * @return the audit table, or null if the file does not exist
	 * @throws DataException
	 * @throws ServiceException
	 */
	public static DataResultSet getAuditAdminTable(ExecutionContext cxt)
			throws DataException, ServiceException{
		// Returns null when the file is missing or unreadable, and also when the file has no
		// RmaAudit result set.
		String filename = "custom_environment.hda";
		String tablename = "RmaAudit";
		
		DataBinder binder;
		DataResultSet drset;
		String catMetaDir = DirectoryLocator.getAppDataDirectory()
				+ "norraNo/config";
		FileUtils.checkOrCreateDirectoryPrepareForLocks(catMetaDir, 1, true);

		try {
			binder = null;
			File file = new File(catMetaDir + "/" + filename);
			boolean isNew = true;
			try {
				if (file.exists()) {
					binder = ResourceUtils.readDataBinder(catMetaDir, filename);
					isNew = false;
				}
			} catch (Exception e) {
				SystemUtils.warn(e, "!csCategoriesMetaFileWillBeRebuilt");
			}
			if (isNew) {
				return null;
			} else {
				drset = (DataResultSet) binder.getResultSet(tablename);
			}
		} finally {
			FileUtils.releaseDirectory(catMetaDir);
		}
		return drset;
	}
	/**
	 * Writes the result set to a config file on disk, creating the file if
	 * none present.
	 */
	public static void writeTable(DataResultSet drset,String filename, String tablename, String metaDir,
			ExecutionContext cxt) throws DataException, ServiceException {

		DataBinder binder;
		String catMetaDir = DirectoryLocator.getAppDataDirectory() + metaDir;
		FileUtils.checkOrCreateDirectoryPrepareForLocks(catMetaDir, 1, true);
		// Null arguments write nothing.
		if (drset == null || tablename == null || filename == null) {
			return;
		}
		try {
			binder = null;
			File file = new File(catMetaDir + "/" + filename);
			boolean isNew = true;
			try {
				// An unreadable file is treated as new, so it is rewritten holding only this
				// result set.
				if (file.exists()) {
					binder = ResourceUtils.readDataBinder(catMetaDir, filename);
					isNew = false;
				}
			} catch (Exception e) {
				SystemUtils.warn(e, "!csCategoriesMetaFileWillBeRebuilt");
			}
			DataResultSet catMeta = (DataResultSet) drset;
			// Both branches store the set under tablename and rewrite the whole file; result sets
			// already read from the file are written back with it.
			if (isNew) {
				binder = new DataBinder();
				binder.addResultSet(tablename, catMeta);
				// Serialize to disk.
				ResourceUtils.serializeDataBinder(catMetaDir, filename, binder,
						true, false);
			} else {
				// Add to the HDA Binder loaded from disk.
				binder.addResultSet(tablename, catMeta);
				// Serialize to disk.
				ResourceUtils.serializeDataBinder(catMetaDir, filename, binder,
						true, false);
			}
		} finally {
			FileUtils.releaseDirectory(catMetaDir);
		}
	}
	/**
	 * loads the custom values for the environment variables in RM.
	 */
	public static void loadToSharedObjectsEnvironment(String filename, String tablename, String strMetaResultSet, 
			String metaDir)
			throws DataException, ServiceException {

		String catMetaDir = DirectoryLocator.getAppDataDirectory()
				+ metaDir;
		// Locked for the read; released in the finally on every return path.
		FileUtils.checkOrCreateDirectoryPrepareForLocks(catMetaDir, 1, true);

		try {
			DataBinder binder = null;
			File file = new File(catMetaDir + "/" + filename);
			boolean isNew = true;
			try {
				if (file.exists()) {
					binder = ResourceUtils.readDataBinder(catMetaDir, filename);
					isNew = false;
				}
			} catch (Exception e) {
				SystemUtils.warn(e, "!csCategoriesMetaFileWillBeRebuilt");
			}

			DataResultSet metaResultSet = (DataResultSet) SharedObjects
					.getTable(strMetaResultSet);
			// With no readable file, or a file lacking this result set, only defaults from the
			// meta definition are applied, and only when that definition table exists.
			if (isNew) {
				if (metaResultSet != null){
					loadToSharedObjectsEnvironmentEx(null, metaResultSet, true);
				}
				return;
			}

			DataResultSet drset = (DataResultSet) binder.getResultSet(tablename);
			if (drset == null) {
				if (metaResultSet != null){
					loadToSharedObjectsEnvironmentEx(null, metaResultSet, true);
				}
				return;
			}

			// Both the stored values and the meta definition are present, so each defined field
			// takes its value from the file.
			loadToSharedObjectsEnvironment(drset, metaResultSet);
		} finally {
			FileUtils.releaseDirectory(catMetaDir);
		}
	}

	/**
	 * Loads values from the drset to the Shared Objects environment table.
	 * @param drset
	 */
	public static void loadToSharedObjectsEnvironment(DataResultSet drset, 
			DataResultSet metaResultSet) {
		
		// first() serves both as the emptiness test and to move drset to its first row, which is
		// the only row the values are read from.
		if (drset == null ||  !drset.first() || metaResultSet == null ||
				!metaResultSet.first()) {
			return;
		}
		loadToSharedObjectsEnvironmentEx(drset, metaResultSet, false);
	}
	
	public static void loadToSharedObjectsEnvironmentEx(DataResultSet drset, 
		DataResultSet metaResultSet, boolean isLoadDefaults) {
	
		// Each row of the meta definition names one environment key (dName) and its type (dType).
		for (metaResultSet.first(); metaResultSet.isRowPresent(); metaResultSet
				.next()) {
			String key = ResultSetUtils.getValue(metaResultSet,
					"dName");
			String type = ResultSetUtils.getValue(metaResultSet,
					"dType");
			String value = null;
			// With stored values, the key names a column in drset's current row; with defaults,
			// only checkbox fields get their dDefaultValue, and other types get no value.
			if (!isLoadDefaults) {
				value = ResultSetUtils.getValue(drset, key);
			}
			else if (type != null && type.equalsIgnoreCase("checkbox")) {
				value = ResultSetUtils.getValue(metaResultSet,
					"dDefaultValue" );
			}
			// Fields without a value or name leave the environment untouched. Checkbox values are
			// rewritten as "true" or "false" via convertToBool, with false for anything it does
			// not read as true.
			if (value != null && key != null) {
				if (type != null && type.equalsIgnoreCase("checkbox")) {
					value = new Boolean(StringUtils
							.convertToBool(value, false)).toString();
				}
				SharedObjects.putEnvironmentValue(key, value);
			}
		}
	}
	/**
	 * Loads the period units list into the table.
	 *
	 * @param ws
	 */
	public static void loadPeriodUnitsList(Workspace ws) {
		
		DataResultSet resultSet = new DataResultSet();
		try {
			// Built-in units come first, ordered by dOrder, under key PeriodUnitsList; custom
			// units follow, ordered by name, under key CustomPeriodUnitsList.
			String selectSQL1 = "Select dPeriodUnits as dValue, 'PeriodUnitsList' as dKey,"
					+ " dPeriodUnits as dOption, dPeriodUnits as dTooltip,"
					+ " '' as dDependant from Periods where dIsBuiltIn = 1 order by dOrder";

			ResultSet temp1 = ws.createResultSetSQL(selectSQL1);
			resultSet.copy(temp1);

			String selectSQL2 = "Select dPeriodUnits as dValue, 'CustomPeriodUnitsList' as dKey,"
					+ " dPeriodUnits as dOption, dPeriodUnits as dTooltip,"
					+ " '' as dDependant from Periods where dIsBuiltIn = 0 order by dPeriodUnits";

			ResultSet temp2 = ws.createResultSetSQL(selectSQL2);
			// The custom rows are merged in after the built-in rows with no key column, so both
			// kinds end up in one table.
			resultSet.merge(null, temp2, false);
			SharedObjects.putTable("PeriodUnitsList", resultSet);
		} catch (Exception e) {
			// On any failure the error is reported and PeriodUnitsList is not stored.
			Report.error("rma", e, null);
		}
	}
	/**
	 * Load custom supplemental field names and definitions.
	 * @param ws
	 */
	public static void loadCustomSupplementalFieldList(Workspace ws) {
		
		DataResultSet resultSet = new DataResultSet();
		try {
			// The first table is the option list; the second holds the full rows, flagged by
			// whether each field exists in the document metadata.
			String selectSQL = "Select MarkingName as dValue, 'CustomSupplementalFieldList' as dKey, "
					+ "MarkingName as dOption,  MarkingName as dTooltip from CustomSupplementalFields order by MarkingName";

			ResultSet temp = ws.createResultSetSQL(selectSQL);
			resultSet.copy(temp);
			SharedObjects.putTable("CustomSupplementalFieldList", resultSet);

			selectSQL = "Select * from CustomSupplementalFields order by MarkingName";

			temp = ws.createResultSetSQL(selectSQL);
			resultSet = new DataResultSet();
			resultSet.copy(temp);
			// Adds IsAvailableInDocMeta to each row before storing, so callers can tell which
			// fields are defined in the document metadata.
			addDocMetaAvailibilityField(resultSet);
			SharedObjects.putTable("CustomSupplementalMarkingsFields", resultSet);

		} catch (Exception e) {
			Report.error("recrma", e, null);
		}
	}

	/**
	 * Load supplemental marking names.
	 * @param ws
	 */
	public static void loadSupplementalMarkingsList(Workspace ws) {
		
		DataResultSet resultSet = new DataResultSet();
		try {
			// Value and label are both the marking name; the tooltip comes from its own column.
			String selectSQL = "Select dSupplementalMarking as dValue, 'SupplementalMarkingsList' as dKey, "
					+ "dSupplementalMarking as dOption,  dSupplementalTooltip as dTooltip from SupplementalMarkings order by dSupplementalMarking";

			ResultSet temp = ws.createResultSetSQL(selectSQL);
			resultSet.copy(temp);
			SharedObjects.putTable("SupplementalMarkingsList", resultSet);

		} catch (Exception e) {
			Report.error("rma", e, null);
		}
	}

	/**
	 * Load Freeze reason names.
	 * @param ws
	 */
	public static void loadFreezeReasonsList(Workspace ws) {
		
		DataResultSet resultSet = new DataResultSet();
		try {
			// The freeze ID is both value and label, ordered by ID.
			String selectSQL = "Select dFreezeID as dValue, 'FreezeReasonsList' as dKey, "
					+ "dFreezeID as dOption,  dFreezeTooltip as dTooltip from FreezeReasons order by dFreezeID";

			ResultSet temp = ws.createResultSetSQL(selectSQL);
			resultSet.copy(temp);
			SharedObjects.putTable("FreezeReasonsList", resultSet);
		} catch (Exception e) {
			Report.error("rma", e, null);
		}
	}

	/**
	 * Loads the disposition action names list into the server environment.
	 *
	 * @param ws
	 */
	public static void loadDispositionActionsList(Workspace ws) {

		// Save original list for Mark Complete Dispositions
		String defaultTableName = "DefaultDispositionActionsList";
		String tableName = "DispositionActionsList";
		// The first run saves the list loaded from disk as DefaultDispositionActionsList; later
		// runs start from a copy of that saved list. The shared DispositionActionsList is replaced
		// further down by a filtered list, so without this each reload would start from already
		// filtered rows.
		DataResultSet rset = (DataResultSet)SharedObjects.getTable(defaultTableName);
		if(rset != null){
			DataResultSet copy = new DataResultSet();
			copy.copy(rset);
			rset = copy;
		}
		if(rset == null){
			DataResultSet defaultSet = 
				(DataResultSet)SharedObjects.getTable(tableName);
			if(defaultSet != null){
				rset = new DataResultSet();
				SharedObjects.putTable(defaultTableName, defaultSet);
				rset.copy(defaultSet);
			}
		}
		
		DataResultSet resultSet = new DataResultSet();
		
		try {
			String selectSQL = "Select dActionID as dValue, dActionName as dOption, "
					+ "dActionListKey as dKey, DispositionActions.*  "
					+ "from DispositionActions order by dActionName";
			
			ResultSet temp = ws.createResultSetSQL(selectSQL);
			// Custom actions read from the database are stored on their own, then merged into the
			// copy of the defaults.
			resultSet.copy(temp);

			// Save the list of dynamic custom disposition actions
			SharedObjects.putTable("CustomDispositionActionsList", resultSet);
			
			if(rset != null && rset!= null){
				rset.merge(null, resultSet, false);
			}
		} catch (Exception e) {
			Report.error("rma", e, null);
		}

		// If the RMA Links component is not installed, remove the
		// supersede item from the disposition actions list.
		int valueIndex = -1;
		
		boolean isRmaLinksInstalled = 
			SharedObjects.getEnvValueAsBoolean("IsRmaLinksInstalled", false);
		// Unless IsRmaLinksInstalled is set, the wwRmaSupersede row is removed; findRow positions
		// the current row, which deleteCurrentRow then removes.
		if (!isRmaLinksInstalled) {
			try {
				valueIndex =
						ResultSetUtils.getIndexMustExist(rset, "dValue");
				if (rset.findRow(valueIndex, "wwRmaSupersede") != null) {
					rset.deleteCurrentRow();
				}
			}
			catch (DataException e) {
				// Ignore the exception.
			}
		}
		// Sorting by dKey then dValue groups the built-in and custom actions; sort failures are
		// ignored and the order is left as it was.
		try {
			// Sort the resulset by key, name to seperate the permanent &
			// the custom disposition actions.
			ResultSetUtils.sortResultSet(rset, new String[] {
			"dKey", "dValue" });
		}
		catch (DataException e) {
			// Ignore the exception.
		}
		// The full list, including custom actions and disabled ones, is stored as
		// PermanentDispositionActionsList.
		SharedObjects.putTable("PermanentDispositionActionsList", rset);
		
		// Update MC action for all available sources.
		try {
			updateMarkCompleteActionsForAllSources();
		} catch (Exception e) {
			// Ignore the exception.
		}
		DataResultSet enabledDispositionActions = new DataResultSet();
		enabledDispositionActions = RecordsProcessingUtils
				.removeDisabledDispositionActions(rset);
		// DispositionActionsList becomes the list without disabled actions.
		SharedObjects.putTable(tableName, enabledDispositionActions);

		// Build the lists of disposition actions that are conditional on or
		// processed by external agents, URM, or auto completed.
		String conditionalByAgent = "";
		// Each list is a comma-terminated string of action names; the processed-by-agent list
		// always starts with wwRmaArchive.
		String processedByAgent = "wwRmaArchive,";
		String processedByUrm = "";
		String autoComplete = "";
		// DispositionActionServicesList must be in SharedObjects; it is read without a null check.
		DataResultSet drset = (DataResultSet) SharedObjects.getTable(
				"DispositionActionServicesList");
		for (drset.first();drset.isRowPresent();drset.next()) {
			String name = ResultSetUtils.getValue(drset, "dValue");
			boolean isConditionalByAgent = StringUtils.convertToBool(ResultSetUtils
					.getValue(drset, "dExtConditionalByAgent"),
					false);
			boolean isProcesedByAgent = StringUtils.convertToBool(ResultSetUtils
					.getValue(drset, "dExtProcessedByAgent"),
					false);
			boolean isProcesedByUrm = StringUtils.convertToBool(ResultSetUtils
					.getValue(drset, "dExtProcessedByURM"),
					false);
			boolean isAutoComplete = StringUtils.convertToBool(ResultSetUtils
					.getValue(drset, "dExtIsAutoComplete"),
					false);

			// Conditional-by-agent is checked on its own, while processed-by-agent,
			// processed-by-URM and auto-complete are exclusive in that order; an action flagged
			// for both agent and URM lands only in the agent list, giving "wwRmaArchive,X,".
			if (isConditionalByAgent) {
				conditionalByAgent += (name + ",");
			}
			if (isProcesedByAgent) {
				processedByAgent += (name + ",");
			}else if (isProcesedByUrm) {
				processedByUrm += (name + ",");
			}
			else if (isAutoComplete) {
				autoComplete += (name + ",");
			}
		}
		SharedObjects.putEnvironmentValue(
				"ExternalAdapterConditionalDispActionsList", conditionalByAgent);
		SharedObjects.putEnvironmentValue("ExternalAdapterProcessedDispActionsList",
				processedByAgent);
		SharedObjects.putEnvironmentValue("ExternalURMProcessedDispActionsList",
				processedByUrm);
		SharedObjects.putEnvironmentValue("ExternalAutoCompleteDispActionsList",
				autoComplete);
	}

	/**
	 * Loads the classified marking names into the server environment.
	 *
	 * @param ws
	 */
	public static void loadClassifiedMarkingsList(Workspace ws) {
		
		DataResultSet resultSet = new DataResultSet();
		try {
			String selectSQL = "Select dClassifiedMarking as dValue, 'ClassifiedMarkingsList' as dKey, "
					+ "dClassifiedMarking as dOption,  dClassifiedTooltip as dTooltip from ClassifiedMarkings order by dClassifiedMarking";

			ResultSet temp = ws.createResultSetSQL(selectSQL);
			resultSet.copy(temp);
            String[] fields = {"dOrder"};
            DataResultSet orderSet = new DataResultSet(fields);
            // Adds an empty dOrder column so each marking can be given its rank below.
            resultSet.mergeFields(orderSet);

            FieldInfo fieldInfo = new FieldInfo();
			// ClassifiedMarkingsList is stored only when the dKey column is present; with no saved
			// order, the rows are stored without setting dOrder.
			if (resultSet.getFieldInfo(
					"dKey", fieldInfo)) {
                // let us get the order of classified makings from the env, if it is changed by recmgr admin user
                // we need apply that sort order to resultset
                // copy the marking order list from env
                String classifiedMarkingsOrder = SharedObjects.getEnvironmentValue("NorraNoClassifiedMarkingOrder");
                if(classifiedMarkingsOrder != null){
                     // if class makings order env exist, update the order with new markings from resultset                     
                Vector markingOrder = StringUtils.parseArrayEx(classifiedMarkingsOrder, ',', '^', true);
                
                HashSet markingOrderSet = new HashSet();                     
                markingOrderSet.addAll(markingOrder);
                 
                HashSet addToOrderSet = new HashSet();
                     
                // let us remove deleted marking from env orederlist
                int dValueIndex = resultSet.getFieldInfoIndex("dValue");
                int dOrderIndex = resultSet.getFieldInfoIndex("dOrder");
                // A missing value or order column returns before ClassifiedMarkingsList is stored.
                if (dValueIndex < 0 || dOrderIndex < 0) {
                    return;
                }
                 
                // After this loop, markingOrderSet holds only the saved names that no longer exist
                // in the database, and addToOrderSet holds the database markings absent from the
                // saved order.
                for (resultSet.first(); resultSet.isRowPresent(); resultSet.next()) {
                    String dValue = resultSet.getStringValue(dValueIndex);
                    boolean found = markingOrderSet.remove(dValue);
                    if (!found) { // it is new added..
                        addToOrderSet.add(dValue);
                    }
                }                     
                // Drops the markings that were deleted from the database out of the saved order.
                markingOrder.removeAll(markingOrderSet);
                     
                // add new markings to order list prior to the lowest marking
                for (Iterator it = addToOrderSet.iterator(); it.hasNext();) {
                    // Each newly found marking is inserted just before the current last entry, or
                    // at the start of an empty list, so the last entry stays the lowest marking.
                    // New markings come from a HashSet, so their order among themselves is not fixed.
                    markingOrder.insertElementAt(it.next(), Math.max(markingOrder.size() - 1, 0));
                }                     

                // update the order from the order list
                int elementSize = markingOrder.size();
                for (resultSet.first(); resultSet.isRowPresent(); resultSet.next()) {
                    String dValue = resultSet.getStringValue(dValueIndex);
                    int order = markingOrder.indexOf(dValue);
                    // The first marking in the order gets the highest number. With saved order
                    // "Top, Mid, Low" and database rows Top, Low and New: Mid is dropped, New goes
                    // before Low, giving [Top, New, Low] and dOrder 3, 2, 1.
                    resultSet.setCurrentValue(dOrderIndex, (elementSize - order)+""); 
                }                     
           
                // update env with new markings sort order 
                String newOrderOfMarkings = "";
                String lastMarking = "";
                // The new order is joined with ", " and written back, so the next load starts from
                // it; the last entry is the lowest marking.
                for (int i = 0; i < markingOrder.size(); i++) {
                    if (newOrderOfMarkings.length() > 0) 
                        newOrderOfMarkings += ", ";                    
                    newOrderOfMarkings += markingOrder.get(i); 
                    lastMarking = markingOrder.get(i).toString();
                }                    
                                     
                SharedObjects.putEnvironmentValue("NorraNoClassifiedMarkingOrder", newOrderOfMarkings);

                String prevLowestMarking = SharedObjects.getEnvironmentValue("RmaNoClassifiedMarkings");
                SharedObjects.putEnvironmentValue("RmaNoClassifiedMarkings", lastMarking);
                // When the lowest marking changes, the check-in defaults setup status is reset;
                // nothing is reset on the first run, when no earlier value exists.
                if (prevLowestMarking != null && lastMarking != null && !prevLowestMarking.equals(lastMarking)) {	
                    RmaSetupChecklistHandler.rmaResetCheckinDefaultsSetupStatus();
                }
            }
            SharedObjects.putTable("ClassifiedMarkingsList", resultSet);
        }
        } catch (Exception e) {
            Report.error("rma", e, null);
        }
    }

	/**
	 * Loads Root Series to the shared object table
	 * 
	 * @param ws
	 */
	public static void loadRootSeriesList(Workspace ws) {

		DataResultSet seriesResultSet = new DataResultSet();
		DataResultSet proFoldersResultSet = new DataResultSet();
		try {
			// The first entry of each handler query array is the named query run here, with an
			// empty binder.
			String strQuery = NorraNoHandler.m_rootSeriesQuery[0];
			ResultSet temp = ws.createResultSet(strQuery, new DataBinder());
			seriesResultSet.copy(temp);
			SharedObjects.putTable("RootSeriesList", seriesResultSet);
			boolean isProEnabled = SharedObjects.getEnvValueAsBoolean(
					"IsProEnabled", false);
			// Root project folders are loaded only when IsProEnabled is set; a failure there
			// leaves RootSeriesList already stored.
			if (isProEnabled) {
				strQuery = NorraNoHandler.m_rootProFoldersQuery[0];
				temp = ws.createResultSet(strQuery, new DataBinder());
				proFoldersResultSet.copy(temp);
				SharedObjects.putTable("RootProFoldersList", proFoldersResultSet);
			}
		} catch (Exception e) {
			Report.error("rma", e, null);
		}
	}


	/**
	 * Loads the subject, event, recurring and period trigger lists into
	 * the shared objects.
	 *
	 * @param ws
	 */
	public static void loadEventTriggerList(Workspace ws) {
		
		DataResultSet combinedResultSet = new DataResultSet();
		try {
			// custom subject triggers
			String selectSQL = "Select dTriggerName as dValue, 'SubjectTriggerList' as dKey, '<$if"
					+ " AllowRetentionPeriodWithoutCutoff and isTrue(AllowRetentionPeriodWithoutCutoff)$>1"
					+ "<$else$>0<$endif$>' as dDependant, dTriggerName as dOption, dTriggerTooltip as dTooltip,"
					+ " xClbraAliasList, xClbraUserList, dSecurityGroup, dDocAccount"
					+ " from CustomSubjectTriggers order by dTriggerName";
			
			// The dDependant column holds the same literal template text in each trigger query
			// below; it is copied as text, not evaluated.
			ResultSet temp = ws.createResultSetSQL(selectSQL);
			DataResultSet resultSet = new DataResultSet();
			resultSet.copy(temp);
			// saving a temporary object for saving customize subject triggers
			SharedObjects.putTable("CustomSubjectTriggerList", resultSet);
			
			// A copy of the DefaultSubjectTriggerList from Shared Objects: the custom triggers are
			// merged into the copy, the shared list stays as loaded.
			DataResultSet tempShared = new DataResultSet();
			// The custom triggers are merged into a copy, so the shared DefaultSubjectTriggerList
			// keeps only the rows loaded from disk.
			tempShared.copy(SharedObjects.getTable(
					"DefaultSubjectTriggerList"));

			// Check if last item added to Folder trigger is required.
			boolean disableLastItemAddedDateCheck = SharedObjects.getEnvValueAsBoolean(
					"DisableLastItemAddedDateCheck", false);
			boolean isAllowRetentionPeriodWithoutCutoff = SharedObjects.getEnvValueAsBoolean(
					"AllowRetentionPeriodWithoutCutoff", false);
			// When retention without cutoff is not allowed, or the check is disabled, the
			// last-item-added trigger is removed unless some disposition already uses it.
			if (!isAllowRetentionPeriodWithoutCutoff
					|| disableLastItemAddedDateCheck) {
				int indexOfDValue = ResultSetUtils.getIndexMustExist(tempShared,
						"dValue");
				Vector row = tempShared.findRow(indexOfDValue,
						"wwRmaLastItemAddedToRecordFolder");
				if (row != null) {
					Properties queryProps = new Properties();
					PropParameters args = new PropParameters(queryProps);
					queryProps.put("dTriggerName", "wwRmaLastItemAddedToRecordFolder");
					ResultSet tempRset = ws.createResultSet(
							"QeventTriggerDispositions", args);
					if (tempRset == null || tempRset.isEmpty()) {
						// findRow left the matching row as the current row, so this removes
						// exactly that trigger.
						tempShared.deleteCurrentRow();
					}
				}
				// Rewinds to the first row when a current row exists after the removal, before the
				// merge below.
				if (tempShared.isRowPresent()) {
					tempShared.first();
				}
			}

			boolean mergedSecurityFields = false;

			// custom subject triggers with their metadata and folder columns
			selectSQL = "Select dTriggerName as dValue, '<$if"
					+ " AllowRetentionPeriodWithoutCutoff and isTrue(AllowRetentionPeriodWithoutCutoff)$>1"
					+ "<$else$>0<$endif$>' as dDependant, dTriggerName as dOption, dTriggerTooltip as dTooltip,"
					+ "'SubjectTriggerList' as dKey, '' as dDocMetaCondition,"
					+ " dTriggerDocMetaColumns as dDocMetaColumns, '' as dFolderCondition,"
					+ " dTriggerFolderColumns as dFolderColumns , xClbraAliasList, xClbraUserList, dSecurityGroup, dDocAccount"
					+ " from CustomSubjectTriggers order by dTriggerName";
			
			temp = ws.createResultSetSQL(selectSQL);
			resultSet = new DataResultSet();
			resultSet.copy(temp);
			// When the defaults are empty, the custom trigger rows alone become the subject list.
			if (tempShared != null && tempShared.first()) {
				if(!mergedSecurityFields){
					// Adds the custom triggers' metadata, folder and security columns before
					// merging, so merged rows keep those values.
					tempShared.mergeFields(resultSet);
					mergedSecurityFields = true;
				}
				tempShared.merge(null, resultSet, false);
			} else {
				tempShared = resultSet;
			}

			DataResultSet enabledDispositionTriggers = new DataResultSet();
			enabledDispositionTriggers = RecordsProcessingUtils
					.removeDisabledDispositionTriggers(tempShared);
			// SubjectTriggerList holds the subject triggers without disabled ones, and the
			// combined list starts as a copy of it.
			SharedObjects.putTable("SubjectTriggerList", enabledDispositionTriggers);

			tempShared = (DataResultSet) SharedObjects.getTable("SubjectTriggerList");
			if (tempShared != null && tempShared.first()) {
				combinedResultSet.copy(tempShared);
			}
			
			// Event triggers
			selectSQL = "Select dTriggerName as dValue,"
					+ " '<$if AllowRetentionPeriodWithoutCutoff and"
					+ " isTrue(AllowRetentionPeriodWithoutCutoff)$>1<$else$>0<$endif$>' as dDependant,"
					+ " 'EventTriggerList' as dKey, dTriggerName as dOption,"
					+ " dTriggerName as dTooltip, xClbraAliasList, xClbraUserList, dSecurityGroup, dDocAccount from EventTriggers order by dTriggerName";
			temp = ws.createResultSetSQL(selectSQL);
			resultSet = new DataResultSet();
			resultSet.copy(temp);
			// EventTriggerList is stored as queried, and its rows are appended to the combined
			// list.
			SharedObjects.putTable("EventTriggerList", resultSet);
			if (resultSet != null && resultSet.first()) {
				combinedResultSet.merge(null, resultSet, false);
			}
			
			selectSQL = "Select dTriggerName as dValue, '<$if"
					+ " AllowRetentionPeriodWithoutCutoff and isTrue(AllowRetentionPeriodWithoutCutoff)$>1"
					+ "<$else$>0<$endif$>' as dDependant, 'RecurringTriggerList' as dKey, dTriggerName as dOption,"
					+ " dTriggerName as dTooltip, xClbraAliasList, xClbraUserList, dSecurityGroup, dDocAccount from RecurringTriggers order by dTriggerName";
			temp = ws.createResultSetSQL(selectSQL);
			resultSet = new DataResultSet();
			resultSet.copy(temp);

			// Reading  the list from disabled event triggers table and removing the disabled event triggers.
			enabledDispositionTriggers = new DataResultSet();
			enabledDispositionTriggers = RecordsProcessingUtils
					.removeDisabledDispositionTriggers(resultSet);
			// RecurringTriggerList is stored from the result of removing disabled triggers; the
			// queried set is then appended to the combined list.
			SharedObjects.putTable("RecurringTriggerList", enabledDispositionTriggers);

			if (resultSet != null && resultSet.first()) {
				combinedResultSet.merge(null, resultSet, false);
			}

			DataResultSet shortCombinedTriggerList = new DataResultSet();
			shortCombinedTriggerList.copy(combinedResultSet);
			enabledDispositionTriggers = new DataResultSet();
			enabledDispositionTriggers = RecordsProcessingUtils
					.removeDisabledDispositionTriggers(shortCombinedTriggerList);

			// Stored before the period triggers are added, so this list contains subject, event
			// and recurring triggers but no period rows.
			SharedObjects.putTable("NoPeriodCombinedTriggerList",
					shortCombinedTriggerList);

			shortCombinedTriggerList = new DataResultSet();
			shortCombinedTriggerList.copy(combinedResultSet);
			// Row 1 is deleted before row 0 so the second deletion still hits the first row: rows
			// [A, B, C] become [A, C], then [C], and one empty row is appended, giving [C, empty].
			shortCombinedTriggerList.deleteRow(1);
			shortCombinedTriggerList.deleteRow(0);
			shortCombinedTriggerList.addRow(shortCombinedTriggerList.createEmptyRow());
			SharedObjects.putTable("ClassifiedEventCombinedTriggerList",
					shortCombinedTriggerList);

			// Built-in period triggers come first, ordered by dOrder; custom ones follow, ordered
			// by units, under a separate key.
			selectSQL = "Select dPeriodUnits as dValue, 'PeriodTriggerList' as dKey,"
					+ " dPeriodEndString as dOption  from Periods where dIsBuiltIn = 1 order by dOrder";
			temp = ws.createResultSetSQL(selectSQL);
			resultSet = new DataResultSet();
			resultSet.copy(temp);
			String selectSQL2 = "Select dPeriodUnits as dValue, 'CustomPeriodTriggerList' as dKey,"
					+ " dPeriodEndString as dOption  from Periods where dIsBuiltIn = 0 order by dPeriodUnits";
			temp = ws.createResultSetSQL(selectSQL2);
			resultSet.merge(null, temp, false);
			SharedObjects.putTable("PeriodTriggerList", resultSet);
			if (resultSet != null && resultSet.first()) {
				combinedResultSet.merge(null, resultSet, false);
			}
			
			// Reading  the list from disabled event triggers table and  removing the disable event triggers.
			enabledDispositionTriggers = new DataResultSet();
			enabledDispositionTriggers = RecordsProcessingUtils
					.removeDisabledDispositionTriggers(combinedResultSet);
			// The full combined list, without disabled triggers, is stored last; any failure
			// earlier stops the remaining lists and is reported.
			SharedObjects.putTable("CombinedTriggerList", enabledDispositionTriggers);

		} catch (Exception e) {
			Report.error("rma", e, null);
		}
	}

	/**
	 * Traces a localized message when verbose logging is on.
	 *
	 * @param msg
	 */
	private void log(String msg, String action, String tableName) {
		// Messages are traced only when the static verbose flag is on, prefixed by the localized
		// current date and a tab.
		if (m_verbose) {
			String dateMsg = LocaleResources.getString("csDateMessage", null,
					new Date(System.currentTimeMillis()));
			String localMsg = LocaleResources.localizeMessage(msg, null);
			Report.trace("rma", dateMsg + "\t" + localMsg, null);
		}
	}

	/**
	 * Method to check if a column is a primary key of table
	 *
	 * @param tableName
	 * @param key
	 * @return true if the key is one of the table's primary keys
	 */
	protected boolean isPrimaryKey(String tableName, String key)
			throws DataException {
		// Compares without regard to case, so "DID" matches a key named "dID".
		String[] keys = m_workspace.getPrimaryKeys(tableName);
		boolean keyExist = false;
		for (int i = 0; i < keys.length; i++) {
			if (keys[i].equalsIgnoreCase(key)) {
				keyExist = true;
				break;
			}
		}
		return keyExist;
	}

	/**
	 * Update the Mark Complete related items for all external sources.
	 * 
	 * @throws ServiceException
	 * @throws DataException
	 */
	public static void updateMarkCompleteActionsForAllSources()
			throws ServiceException, DataException {
		// Get MC actions/Destroy sources for all external sources.
		DataResultSet externalSourceRS = (DataResultSet) SharedObjects
				.getTable("ExternalSource");
		FieldInfo[] fi = null;
		String[] externalSourceColumnInfo = {
				"sourceName",
				"isActive" };
		// Nothing happens when no ExternalSource table is in SharedObjects.
		if (externalSourceRS != null) {
			// fi[0] and fi[1] hold the sourceName and isActive columns, in the order of the
			// requested names.
			fi = ResultSetUtils.createInfoList(externalSourceRS,
					externalSourceColumnInfo, true);
			for (externalSourceRS.first(); externalSourceRS.isRowPresent(); externalSourceRS
					.next()) {
				// Load the MC actions/Destroy sources.
				String sourceName = ResultSetUtils.getValue(externalSourceRS,
						fi[0].m_name);
				String isActive = ResultSetUtils.getValue(externalSourceRS,
						fi[1].m_name);
				// When a module is disabled / inactive, do not process it.
				if (isActive.equals("1")) {
					// Get the disposition actions for the rule set.
					DataResultSet sourceDispositionActions = (DataResultSet) SharedObjects
							.getTable(sourceName + "MarkCompleteDispositionActionsList");
					// Ignore cases when data source is not configured.
					if (sourceDispositionActions != null
							&& sourceDispositionActions.getNumRows() != 0) {
						// update MC actions for the rule set.
						RmaExternalHandler.updateDispositionActionsList(
								sourceDispositionActions, sourceName);
					}
				}
			}
		}
	}
    /**
    * copies to target table specified various columns from the source table
    * @param ws
    * @param sourceTable
    * @param targetTable
    * @param attribsfi
    * @throws ServiceException
    * @throws DataException
    */

	protected void copyDBTable(Workspace ws, String sourceTable, String targetTable, FieldInfo[] attribsfi)
			throws ServiceException, DataException {
		String sql;
		// Reads every source row and issues one INSERT per row; rows whose properties come back
		// null are skipped.
		ResultSet rset = ws.createResultSetSQL("SELECT * FROM " + sourceTable);
		DataResultSet drset = new DataResultSet();
		drset.copy(rset);

		for (drset.first(); drset.isRowPresent(); drset.next()) {
			Properties props = drset.getCurrentRowProps();
			if (props != null) {
				sql = "INSERT INTO " + targetTable + " (";
				StringBuffer sqlBuffer = new StringBuffer(sql);
				int attributeCount = attribsfi.length;
				int i = 1;
				// The counter prevents a trailing comma: for attributes dID and dName the list
				// becomes "(dID, dName) VALUES (".
				for (FieldInfo attribute : attribsfi) {
					sqlBuffer.append(attribute.m_name);
					if (i < attributeCount) {
						sqlBuffer.append(", ");
					}
					i++;
				}
				sqlBuffer.append(") VALUES (");
				boolean isFirst = true;
				for (FieldInfo attribute : attribsfi) {
					// Each value is looked up in the row by column name and written by appendParam
					// according to that attribute's type; only columns listed in attribsfi are
					// copied.
					String property = props.getProperty(attribute.m_name);
					if (!isFirst) {
						sqlBuffer.append(',');
					}
					QueryUtils.appendParam(sqlBuffer, attribute.m_type,
							property);
					isFirst = false;
				}
				sqlBuffer.append(")");
				ws.executeSQL(sqlBuffer.toString());
			}
		}
	}

	
	public void updateTablePrimaryKey(Workspace ws, String tableName,
			String[] primaryKeys, FieldInfo[] attribsfi)
			throws DataException, ServiceException {

		String msg = LocaleUtils.encodeMessage("csRmaCreatingTable", null,
				tableName);
		boolean tableExists = false;
		// Reads the live table list, not the m_dbTables cache.
		String[] dbTables = ws.getTableList();
		int index = StringUtils.findStringIndexEx(dbTables,
				tableName, true);
		if (index >= 0) {
			tableExists = true;
		}
		if (!tableExists) {
			log(msg, "Create", tableName);
			// A missing table is simply created with the new keys and nothing is copied.
			ws.createTable(tableName, attribsfi, primaryKeys);
		} else {
			String[] oldPrimaryKeys = ws.getPrimaryKeys(tableName);
			log(msg, "Create", tableName);

			// An existing Temp table is dropped first, so a leftover copy from an earlier run
			// cannot clash with the new one.
			tableExists = false;
			index = StringUtils.findStringIndexEx(dbTables,
					"Temp" + tableName, true);
			if (index >= 0) {
				tableExists = true;
			}
			if (tableExists) {
				ws.deleteTable("Temp" + tableName);
			}

			//create temp db table with the old primary keys and all fields
			ws.createTable("Temp" + tableName, attribsfi, oldPrimaryKeys);

			//copy all table data to the temp table
			copyDBTable(ws, tableName, "Temp" + tableName, attribsfi);

			//now drop data table with old primary keys
			ws.deleteTable(tableName);
			//recreate data table with new primary keys
			ws.createTable(tableName, attribsfi, primaryKeys);

			//copy all table data back from the temp table
			copyDBTable(ws, "Temp" + tableName, tableName, attribsfi);

			//now drop the temp table
			ws.deleteTable("Temp" + tableName);

		}

	}

	/**
	 * This function will go through the result set passed and add
	 * a new field IsAvailableInDocMeta to that result set. The values accepted are 1
	 * if it is available in System MetaDefinition and 0 if its not
	 * @param drset
	 * @throws DataException
	 */
	public static void addDocMetaAvailibilityField(DataResultSet drset) throws DataException{
		// Adds the IsAvailableInDocMeta column (type 1) through mergeFieldsWithFlags with flag 0,
		// then sets it on each row to "1" if the row's DocMetaField name has a document metadata
		// definition and "0" if it does not.
		Vector fields = new Vector(); 
		FieldInfo finfo = new FieldInfo();
		finfo.m_name = "IsAvailableInDocMeta";
		finfo.m_type = 1;
		fields.add(finfo);
		drset.mergeFieldsWithFlags(fields, 0);
		int isAvailableInDocMetaIndex = drset.getFieldInfoIndex("IsAvailableInDocMeta");

		MutableResultSet mtemp = (MutableResultSet)drset;
		for (mtemp.first(); mtemp.isRowPresent(); mtemp.next()) {
			String fieldName = mtemp.getStringValueByName("DocMetaField");
			if (!MetaFieldUtils.hasDocMetaDef(fieldName)) {
				mtemp.setCurrentValue(isAvailableInDocMetaIndex, "0");
			}
			else {
				mtemp.setCurrentValue(isAvailableInDocMetaIndex, "1");
			}
		}
	}

	/**
	 * Loads the custom field security fields into the shared objects.
	 * 
	 * @param ws
	 */
	public static void loadCustomSecurityAdvanced(Workspace ws) {

		DataResultSet resultSet = new DataResultSet();
		try {
			// The named query gives one row per field; rows are flagged for document metadata
			// availability before storing, and on failure the error is reported and nothing is
			// stored.
			ResultSet temp = ws.createResultSet("QcustomFieldSecurityDistinctByField", null);
			resultSet = new DataResultSet();
			resultSet.copy(temp);
			addDocMetaAvailibilityField(resultSet);
			SharedObjects.putTable("CustomSecurityAdvancedFields", resultSet);
		} catch (Exception e) {
			Report.error("rma", e, null);
		}
	}

	/**
     * @return the version info String
     */
    public static Object idcVersionInfo(Object arg) {
		// Returns a fixed, comma-separated string of key=value release fields whatever the
		// argument.
		return "releaseInfo=7.3.5.185,relengDate=2013-07-11 17:07:21Z,releaseRevision=$Rev: 106801 $";
	}
    
}
