// Stand-in for the host's check-in (zendatra.server): plain check-ins and check-outs of content
// items in the stand-in host's tables (Revisions, DocMeta, Documents), so that component services
// have items to work on. A check-in of a new item needs dDocName and dDocTitle (its security group
// is dSecurityGroup, when given, else Public); a check-out marks
// the latest revision of the item of dID as checked out (Revisions.dIsCheckedOut, dCheckoutUser);
// a check-in of a new revision of the checked-out item of dID adds its next revision. Each check-in
// stores the file at primaryFile:path, when there is one, in the vault (with the file's own
// extension, dExtension else that of primaryFile or of the path), and leaves the new
// revision's dID in local data. A revision's author (dDocAuthor) is the one given, else the
// checking-in user. Check-in, delete, item info and check-out raise the host's events
// (updateExtendedAttributes, postDocHistoryInfo, getDocFormats) where the host does.
package zendatra.server;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.PropParameters;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.shared.PluginFilters;

public class StandInCheckinHandler extends ServiceHandler
{
	/** The fields of a revision that are its own (identity and state), not metadata to take over. */
	protected static final Set<String> REVISION_FIELDS = new HashSet<String>(Arrays.asList("dID", "dDocName", "dRevClassID",
		"dRevisionID", "dRevLabel", "dStatus", "dIndexerState", "dInDate", "dIsCheckedOut", "dCheckoutUser"));

	public void checkinStandInItem() throws DataException, ServiceException
	{
		if (!m_workspace.createResultSet("QdocName", m_binder).isEmpty())
		{
			throw new ServiceException(zendatra.common.LocaleUtils.encodeMessage("csCheckinItemExists", null, m_binder.get("dDocName")));
		}
		m_binder.putLocal("dDocAuthor", valueOr("dDocAuthor", m_service.determineUser()));
		m_workspace.execute("IrevisionStandIn", m_binder);
		ResultSet rset = m_workspace.createResultSet("QdocName", m_binder);
		m_binder.putLocal("dID", ResultSetUtils.getValue(rset, "dID"));
		m_binder.putLocal("dRevisionID", ResultSetUtils.getValue(rset, "dRevisionID"));
		String group = m_binder.getLocal("dSecurityGroup");
		if (group != null && group.length() > 0)
		{
			addQuery("UrevisionGroupStandIn", "UPDATE Revisions SET dSecurityGroup = ? WHERE dID = ?", "dSecurityGroup varchar\ndID int");
			m_workspace.execute("UrevisionGroupStandIn", m_binder);
		}
		m_workspace.execute("IdocMetaStandIn", m_binder);
		setDocMetaValues(m_binder.getLocal("dID"));
		DataBinder doc = primaryFileRow(m_binder.getLocal("dID"), m_binder.getLocal("dDocName"));
		m_workspace.execute("IdocumentRevisionStandIn", doc);
		storePrimaryFile(m_binder.getLocal("dDocName"), m_binder.getLocal("dID"), doc.getLocal("dExtension"));
		raiseCheckinEvents();
	}

	/**
	 * CHECKOUT_SUB, INTERNAL_CHECKOUT_SUB: checks out the latest revision of the item of dID for
	 * CurRevCheckoutUser (else the request's user). An item checked out by another user fails.
	 */
	public void checkoutStandInItem() throws DataException, ServiceException
	{
		Properties latest = latestRevision(m_binder.get("dID"));
		String user = m_binder.getLocal("CurRevCheckoutUser");
		if (user == null || user.length() == 0)
		{
			user = m_service.determineUser();
		}
		String holder = latest.getProperty("dCheckoutUser", "");
		if ("1".equals(latest.getProperty("dIsCheckedOut")) && holder.length() > 0 && !holder.equalsIgnoreCase(user))
		{
			throw new ServiceException(LocaleUtils.encodeMessage("csCheckoutItemCheckedOutByOther", null, latest.getProperty("dDocName"), holder));
		}
		DataBinder args = new DataBinder();
		args.putLocal("dCheckoutUser", user);
		args.putLocal("dID", latest.getProperty("dID"));
		m_workspace.execute("UrevisionCheckout", args);
		m_binder.putLocal("dCheckoutUser", user);
		m_binder.putLocal("dIsCheckedOut", "1");
	}

	/**
	 * CHECKIN_SEL_SUB: checks in the next revision of the checked-out item of dID: same dDocName
	 * and dRevClassID, the next dRevisionID, the label dRevLabel (else the next number). Title,
	 * type and security group come from local data, else from the latest revision; so do the
	 * DocMeta values. The check-out ends. The file is primaryFile:path (named by primaryFile), its
	 * extension dExtension (else the file name's).
	 */
	public void checkinStandInRevision() throws DataException, ServiceException
	{
		Properties latest = latestRevision(m_binder.get("dID"));
		if (!"1".equals(latest.getProperty("dIsCheckedOut")))
		{
			throw new ServiceException(LocaleUtils.encodeMessage("csCheckinItemNotCheckedOut", null, latest.getProperty("dDocName")));
		}
		DataBinder args = new DataBinder();
		args.putLocal("dID", latest.getProperty("dID"));
		for (String key : new String[] { "dDocTitle", "dSecurityGroup", "dDocType" })
		{
			args.putLocal(key, valueOr(key, latest.getProperty(key, "")));
		}
		String revisionID = latest.getProperty("dRevisionID");
		String nextNumber = Long.toString(Long.parseLong(revisionID) + 1);
		args.putLocal("dRevLabel", valueOr("dRevLabel", nextNumber));
		args.putLocal("dDocAuthor", valueOr("dDocAuthor", m_service.determineUser()));
		m_workspace.execute("IrevisionNextStandIn", args);
		m_workspace.execute("UrevisionsCheckedIn", args("dRevClassID", latest.getProperty("dRevClassID")));

		Properties next = latestRevision(latest.getProperty("dID"));
		String newID = next.getProperty("dID");
		copyDocMeta(latest.getProperty("dID"), newID);

		DataBinder doc = primaryFileRow(newID, latest.getProperty("dDocName"));
		m_workspace.execute("IdocumentRevisionStandIn", doc);
		storePrimaryFile(next.getProperty("dDocName"), newID, doc.getLocal("dExtension"));

		m_binder.putLocal("dID", newID);
		m_binder.putLocal("dRevisionID", next.getProperty("dRevisionID"));
		m_binder.putLocal("dRevLabel", next.getProperty("dRevLabel"));
		m_binder.putLocal("dRevClassID", next.getProperty("dRevClassID"));
		raiseCheckinEvents();
	}

	/**
	 * The Documents row of the revision id's primary file: its name primaryFile (else that of
	 * primaryFile:path, else defaultName), its extension dExtension (else the name's).
	 */
	protected DataBinder primaryFileRow(String id, String defaultName)
	{
		String fileName = m_binder.getLocal("primaryFile");
		String path = m_binder.getLocal("primaryFile:path");
		if (fileName == null || fileName.length() == 0)
		{
			fileName = path != null && path.length() > 0 ? new File(path).getName() : defaultName;
		}
		fileName = new File(fileName).getName();
		String ext = m_binder.getLocal("dExtension");
		if (ext == null || ext.length() == 0)
		{
			int dot = fileName.lastIndexOf('.');
			ext = dot < 0 ? "" : fileName.substring(dot + 1);
		}
		DataBinder doc = new DataBinder();
		doc.putLocal("dID", id);
		doc.putLocal("dOriginalName", fileName);
		doc.putLocal("dExtension", ext);
		return doc;
	}

	/**
	 * The host's events after a check-in (a new item is its first revision): updateExtendedAttributes
	 * with the revision action newRev (cached as attributes:revAction), then postDocHistoryInfo.
	 */
	protected void raiseCheckinEvents() throws DataException, ServiceException
	{
		m_service.setCachedObject("attributes:revAction", "newRev");
		PluginFilters.filter("updateExtendedAttributes", m_workspace, m_binder, m_service);
		PluginFilters.filter("postDocHistoryInfo", m_workspace, m_binder, m_service);
	}

	/**
	 * DELETE_DOC, DELETE_BYCLASS, DELETE_BYREV, before the rows go: the host's updateExtendedAttributes
	 * event with the revision action of the second parameter (deleteDoc, deleteRev); the first
	 * names the result set holding the item's revision info. An item that doesn't exist (no
	 * revision info) is refused (csItemNoLongerExists, with dDocName, else dID).
	 */
	public void raiseExtendedAttributesEvent() throws DataException, ServiceException
	{
		ResultSet info = m_binder.getResultSet(m_currentAction.getParamAt(0));
		if (info == null || info.isEmpty())
		{
			throw new ServiceException(LocaleUtils.encodeMessage("csItemNoLongerExists", null, valueOr("dDocName", m_binder.getLocal("dID"))));
		}
		m_service.setCachedObject("attributes:revAction", m_currentAction.getParamAt(1));
		PluginFilters.filter("updateExtendedAttributes", m_workspace, m_binder, m_service);
	}

	/**
	 * DOC_INFO, CHECKOUT: the item of DOC_INFO (an error when there is none), its formats (the
	 * Documents rows of dID) as DocFormats, then the host's getDocFormats event.
	 */
	public void getStandInDocFormats() throws DataException, ServiceException
	{
		ResultSet info = m_binder.getResultSet("DOC_INFO");
		if (info == null || info.isEmpty())
		{
			throw new ServiceException(LocaleUtils.encodeMessage("csItemNoLongerExists", null, m_binder.getLocal("dID")));
		}
		DataResultSet formats = new DataResultSet();
		formats.copy(m_workspace.createResultSet("Qdocuments", m_binder));
		m_binder.addResultSet("DocFormats", formats);
		PluginFilters.filter("getDocFormats", m_workspace, m_binder, m_service);
	}

	/**
	 * CHECKIN_SIMILAR_SUB: the item to check in takes the values of a similar one (the row of
	 * DOC_INFO_SIMILAR, else the revision dID, loaded as DOC_INFO_SIMILAR): each of its metadata
	 * values (not empty) that local data lacks. Its revision's own fields (dID, dDocName, dRevLabel, ...) are
	 * not taken. The check-in itself is the next sub-service's.
	 */
	public void loadSimilarCheckinValues() throws DataException, ServiceException
	{
		ResultSet similar = m_binder.getResultSet("DOC_INFO_SIMILAR");
		if (similar == null)
		{
			DataResultSet drset = new DataResultSet();
			drset.copy(m_workspace.createResultSet("QdocInfo", m_binder));
			if (drset.isEmpty())
			{
				throw new ServiceException(LocaleUtils.encodeMessage("csCheckinSimilarItemMissing", null, m_binder.getLocal("dID")));
			}
			m_binder.addResultSet("DOC_INFO_SIMILAR", drset);
			similar = drset;
		}
		if (!similar.first())
		{
			return;
		}
		FieldInfo fi = new FieldInfo();
		for (int i = 0; i < similar.getNumFields(); i++)
		{
			similar.getIndexFieldInfo(i, fi);
			String value = similar.getStringValue(i);
			if (!REVISION_FIELDS.contains(fi.m_name) && m_binder.getLocal(fi.m_name) == null && value != null && value.length() > 0)
			{
				m_binder.putLocal(fi.m_name, value);
			}
		}
	}

	/** The latest revision (Revisions row) of the item that has the revision id. */
	protected Properties latestRevision(String id) throws DataException, ServiceException
	{
		ResultSet rev = m_workspace.createResultSet("QrevisionByID", args("dID", id));
		if (rev.isEmpty())
		{
			throw new ServiceException(LocaleUtils.encodeMessage("csItemNoLongerExists", null, id));
		}
		DataResultSet revisions = new DataResultSet();
		revisions.copy(m_workspace.createResultSet("Qrevisions", args("dRevClassID", ResultSetUtils.getValue(rev, "dRevClassID"))));
		revisions.first();
		Properties props = revisions.getCurrentRowProps();
		return props;
	}

	/** A binder with the local values of the name, value pairs. */
	protected static DataBinder args(String... pairs)
	{
		DataBinder binder = new DataBinder();
		for (int i = 0; i + 1 < pairs.length; i += 2)
		{
			binder.putLocal(pairs[i], pairs[i + 1]);
		}
		return binder;
	}

	/** A value of local data, else def. */
	protected String valueOr(String key, String def)
	{
		String v = m_binder.getLocal(key);
		return v == null || v.length() == 0 ? def : v;
	}

	/**
	 * The DocMeta row of the new revision: the values of the old one, each column that local data
	 * names taking its value instead. The columns are those the table has (components add theirs).
	 */
	protected void copyDocMeta(String oldID, String newID) throws DataException
	{
		FieldInfo[] columns = m_workspace.getColumnList("DocMeta");
		StringBuilder names = new StringBuilder();
		for (FieldInfo fi : columns)
		{
			if (!fi.m_name.equalsIgnoreCase("dID"))
			{
				names.append(", ").append(fi.m_name);
			}
		}
		addQuery("IdocMetaRevisionStandIn", "INSERT INTO DocMeta (dID" + names + ") SELECT ?" + names + " FROM DocMeta WHERE dID = ?",
			"newID int\ndID int");
		DataBinder args = new DataBinder();
		args.putLocal("newID", newID);
		args.putLocal("dID", oldID);
		m_workspace.execute("IdocMetaRevisionStandIn", args);
		setDocMetaValues(newID);
	}

	/** Each DocMeta column of the revision id that local data names takes its value (the check-in's metadata). */
	protected void setDocMetaValues(String id) throws DataException
	{
		for (FieldInfo fi : m_workspace.getColumnList("DocMeta"))
		{
			String value = m_binder.getLocal(fi.m_name);
			if (fi.m_name.equalsIgnoreCase("dID") || value == null)
			{
				continue;
			}
			String type = fi.m_type == FieldInfo.INT ? "int" : fi.m_type == FieldInfo.DATE ? "date" : "varchar";
			addQuery("UdocMetaCheckinStandIn", "UPDATE DocMeta SET " + fi.m_name + " = ? WHERE dID = ?", "value " + type + "\ndID int");
			DataBinder set = new DataBinder();
			set.putLocal("value", value);
			set.putLocal("dID", id);
			m_workspace.execute("UdocMetaCheckinStandIn", set);
		}
	}

	/** Defines the query name (SQL over the columns a table has now, values as parameters). */
	protected void addQuery(String name, String sql, String params) throws DataException
	{
		DataResultSet def = new DataResultSet(new String[] { "name", "queryStr", "parameters" });
		def.addRowWithList(Arrays.asList(name, sql, params));
		m_workspace.addQueryDefs(def);
	}

	/**
	 * CHECKIN_NEW, before the check-in writes its rows: a primaryFile:path that names no file is
	 * refused, as the host refuses a file it can't read.
	 */
	public void checkPrimaryFile() throws ServiceException
	{
		String path = m_binder.getLocal("primaryFile:path");
		if (path != null && path.length() > 0 && !new File(path).isFile())
		{
			throw new ServiceException(LocaleUtils.encodeMessage("csCheckinFileNotStored", null, path));
		}
	}

	/**
	 * Stores the file at primaryFile:path, when there is one, as the revision's primary file. A
	 * path that names no file stores nothing (the item keeps no file, as one checked in without).
	 */
	protected void storePrimaryFile(String docName, String id, String ext) throws ServiceException, DataException
	{
		String path = m_binder.getLocal("primaryFile:path");
		if (path == null || path.length() == 0 || !new File(path).isFile())
		{
			return;
		}
		m_service.initDelegatedObjects();
		Properties props = new Properties();
		props.put("dDocName", docName);
		props.put("dID", id);
		props.put("dExtension", ext);
		props.put("RenditionId", "primaryFile");
		try
		{
			m_service.m_fileStore.storeFromLocalFile(m_service.m_fileStore.createDescriptor(new PropParameters(props), null, m_service),
				new File(path), null, m_service);
		}
		catch (IOException e)
		{
			throw new ServiceException(e, LocaleUtils.encodeMessage("csCheckinFileNotStored", null, path));
		}
	}
}
