// Stand-in for the host's archiver (zendatra.server.archive): export of content items (and, when
// asked, tables) into an archive of the default collection, and import of an archive, with the
// archiver's filter events. An archive is laid out as ArchiveUtils describes: each export adds a
// folder of batch files (docs.hda with the items' latest revisions as ExportResults, one
// <table>.hda per exported table) listed in exports.hda; each item's primary file goes into the
// batch folder's vault/, named (from the archive's folder) in its row's primaryFile.
package zendatra.server.archive;

import java.io.File;
import java.util.Arrays;
import java.util.Properties;
import java.util.Vector;

import zendatra.common.FileUtils;
import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.PropParameters;
import zendatra.data.ResultSetUtils;
import zendatra.resource.ResourceUtils;
import zendatra.server.ServiceHandler;
import zendatra.shared.CollectionData;
import zendatra.shared.PluginFilters;

public class StandInArchiveHandler extends ServiceHandler
{
	/**
	 * EXPORT_ARCHIVE: exports the latest revision of every item into the archive aArchiveName
	 * (made, and listed in the collection, when new), plus each table named in aExportTables
	 * (comma-separated). Each document batch goes through the beforeArchiveBatchFile event before
	 * it is written.
	 */
	public void exportStandInArchive() throws DataException, ServiceException
	{
		CollectionData collection = ArchiveUtils.getCollection(m_binder);
		String name = archiveName();
		String dir = collection.m_location + name.toLowerCase() + "/";
		DataBinder list = ArchiveUtils.readCollectionData(collection.m_location, false);
		DataResultSet archives = (DataResultSet)list.getResultSet("Archives");
		if (archives.findRow(0, name) == null)
		{
			archives.addRowWithList(Arrays.asList(name, ""));
			ArchiveUtils.writeCollectionData(collection.m_location, list);
			DataBinder settings = new DataBinder();
			settings.putLocal("aArchiveName", name);
			ArchiveUtils.writeArchiveFile(dir, settings, true);
		}
		DataBinder exports = new File(dir, "exports.hda").isFile() ? ResourceUtils.readDataBinder(dir, "exports.hda") : new DataBinder();
		DataResultSet batches = (DataResultSet)exports.getResultSet("BatchFiles");
		if (batches == null)
		{
			batches = new DataResultSet(ArchiveUtils.BATCHFILE_COLUMNS);
			exports.addResultSet("BatchFiles", batches);
		}
		String folder = "export" + (batches.getNumRows() + 1);

		DataBinder batch = new DataBinder();
		DataResultSet docs = new DataResultSet();
		docs.copy(m_workspace.createResultSet("QlatestRevisionsArchive", m_binder));
		archivePrimaryFiles(docs, dir, folder + "/vault/");
		batch.addResultSet("ExportResults", docs);
		batch.putLocal("NumRows", Integer.toString(docs.getNumRows()));
		PluginFilters.filter("beforeArchiveBatchFile", m_workspace, batch, m_service);
		ResourceUtils.serializeDataBinder(dir + folder, "docs.hda", batch, true, false);
		batches.addRowWithList(Arrays.asList(folder + "/docs.hda", "NEW", "", Integer.toString(docs.getNumRows()), "0"));

		String[] tables = m_workspace.getTableList();
		for (Object o : StringUtils.parseArray(m_binder.getLocal("aExportTables") == null ? "" : m_binder.getLocal("aExportTables"), ',', '^'))
		{
			String table = ((String)o).trim();
			int index = StringUtils.findStringIndexEx(tables, table, true);
			if (index < 0)
			{
				throw new ServiceException(LocaleUtils.encodeMessage("csArchiverTableNotFound", null, table));
			}
			DataBinder tableBatch = new DataBinder();
			DataResultSet rows = new DataResultSet();
			rows.copy(m_workspace.createResultSetSQL("SELECT * FROM " + tables[index]));
			tableBatch.addResultSet("ExportResults", rows);
			tableBatch.putLocal("tableName", table);
			String file = folder + "/" + table.toLowerCase() + ".hda";
			ResourceUtils.serializeDataBinder(dir + folder, table.toLowerCase() + ".hda", tableBatch, true, false);
			batches.addRowWithList(Arrays.asList(file, "NEW", table, Integer.toString(rows.getNumRows()), "1"));
		}
		ArchiveUtils.writeExportsFile(dir, exports);
		m_binder.putLocal("aNumDocuments", Integer.toString(docs.getNumRows()));
	}

	/**
	 * Copies each item's primary file from the vault into the archive (dir + vault + dID.ext) and
	 * names it, from the archive's folder, in the row's primaryFile.
	 */
	protected void archivePrimaryFiles(DataResultSet docs, String dir, String vault) throws DataException, ServiceException
	{
		docs.mergeFieldsWithFlags(ResultSetUtils.createFieldInfo(new String[] { "primaryFile" }, 0), 0);
		int index = docs.getFieldInfoIndex("primaryFile");
		m_service.initDelegatedObjects();
		for (docs.first(); docs.isRowPresent(); docs.next())
		{
			Properties props = docs.getCurrentRowProps();
			String ext = props.getProperty("dExtension", "");
			props.put("dExtension", ext);
			props.put("RenditionId", "primaryFile");
			File file = new File(m_service.m_fileStore.createDescriptor(new PropParameters(props), null, m_service).getProperty("path"));
			if (file.isFile())
			{
				String path = vault + props.getProperty("dID") + (ext.length() > 0 ? "." + ext : "");
				new File(dir + path).getParentFile().mkdirs();
				FileUtils.copyFile(file.getPath(), dir + path);
				docs.setCurrentValue(index, path);
			}
		}
	}

	/**
	 * IMPORT_ARCHIVE: imports every batch of the archive aArchiveName, the document batches first.
	 * Each item is checked in as a new item (CHECKIN_NEW_SUB) with its archived file (primaryFile,
	 * from the archive's folder; named dOriginalName), security group, author, release date
	 * (dInDate) and DocMeta values; after a
	 * batch, the afterImportBatch event gets the imported items (cached as currentImportDocs:
	 * their row values with the new dID, dSource CS unless the row names one). Each table batch
	 * goes through the importTable event (tableName in local data), then its rows are merged into
	 * the table by its primary key.
	 */
	public void importStandInArchive() throws DataException, ServiceException
	{
		CollectionData collection = ArchiveUtils.getCollection(m_binder);
		String dir = collection.m_location + archiveName().toLowerCase() + "/";
		DataResultSet batches = (DataResultSet)ResourceUtils.readDataBinder(dir, "exports.hda").getResultSet("BatchFiles");
		for (String isTable : new String[] { "0", "1" })
		{
			for (batches.first(); batches.isRowPresent(); batches.next())
			{
				if (!isTable.equals(ResultSetUtils.getValue(batches, "aIsTableBatch")))
				{
					continue;
				}
				File file = new File(dir, ResultSetUtils.getValue(batches, "aBatchFile"));
				DataBinder batch = ResourceUtils.readDataBinder(file.getParent(), file.getName());
				if (isTable.equals("0"))
				{
					importDocuments((DataResultSet)batch.getResultSet("ExportResults"), dir);
				}
				else
				{
					importTable(ResultSetUtils.getValue(batches, "aTableName"), batch);
				}
			}
		}
	}

	protected void importDocuments(DataResultSet rows, String dir) throws DataException, ServiceException
	{
		Vector<Properties> docs = new Vector<Properties>();
		Properties request = (Properties)m_binder.getLocalData().clone();
		FieldInfo[] columns = m_workspace.getColumnList("DocMeta");
		for (rows.first(); rows.isRowPresent(); rows.next())
		{
			Properties row = rows.getCurrentRowProps();
			Properties local = (Properties)request.clone();
			local.put("dDocName", row.getProperty("dDocName"));
			local.put("dDocTitle", row.getProperty("dDocTitle", ""));
			for (String key : new String[] { "dSecurityGroup", "dDocAuthor" })
			{
				if (row.getProperty(key, "").length() > 0)
				{
					local.put(key, row.getProperty(key));
				}
			}
			String file = row.getProperty("primaryFile", "");
			if (file.length() > 0)
			{
				// the archived file, named from the archive's folder
				local.put("primaryFile:path", dir + file);
				local.put("primaryFile", row.getProperty("dOriginalName", new File(file).getName()));
			}
			m_binder.setLocalData(local);
			m_service.executeService("CHECKIN_NEW_SUB");
			String id = m_binder.getLocal("dID");
			if (row.getProperty("dInDate", "").length() > 0)
			{
				DataResultSet def = new DataResultSet(new String[] { "name", "queryStr", "parameters" });
				def.addRowWithList(Arrays.asList("UrevisionInDateImportStandIn", "UPDATE Revisions SET dInDate = ? WHERE dID = ?", "dInDate date\ndID int"));
				m_workspace.addQueryDefs(def);
				DataBinder args = new DataBinder();
				args.putLocal("dInDate", row.getProperty("dInDate"));
				args.putLocal("dID", id);
				m_workspace.execute("UrevisionInDateImportStandIn", args);
			}
			for (FieldInfo fi : columns)
			{
				String value = row.getProperty(fi.m_name);
				if (fi.m_name.equalsIgnoreCase("dID") || value == null)
				{
					continue;
				}
				DataResultSet def = new DataResultSet(new String[] { "name", "queryStr", "parameters" });
				def.addRowWithList(Arrays.asList("UdocMetaImportStandIn", "UPDATE DocMeta SET " + fi.m_name + " = ? WHERE dID = ?", "value" + type(fi) + "\ndID int"));
				m_workspace.addQueryDefs(def);
				DataBinder args = new DataBinder();
				args.putLocal("value", value);
				args.putLocal("dID", id);
				m_workspace.execute("UdocMetaImportStandIn", args);
			}
			row.put("dID", id);
			if (row.getProperty("dSource", "").length() == 0)
			{
				row.put("dSource", "CS");
			}
			docs.add(row);
		}
		m_binder.setLocalData(request);
		m_service.setCachedObject("currentImportDocs", docs);
		PluginFilters.filter("afterImportBatch", m_workspace, m_binder, m_service);
		m_binder.setLocalData(request);
	}

	protected void importTable(String table, DataBinder batch) throws DataException, ServiceException
	{
		String[] tables = m_workspace.getTableList();
		int index = StringUtils.findStringIndexEx(tables, table, true);
		if (index < 0)
		{
			throw new ServiceException(LocaleUtils.encodeMessage("csArchiverTableNotFound", null, table));
		}
		batch.putLocal("tableName", table);
		PluginFilters.filter("importTable", m_workspace, batch, m_service);
		DataResultSet rows = (DataResultSet)batch.getResultSet("ExportResults");
		FieldInfo[] columns = m_workspace.getColumnList(tables[index]);
		StringBuilder names = new StringBuilder();
		StringBuilder marks = new StringBuilder();
		StringBuilder params = new StringBuilder();
		for (FieldInfo fi : columns)
		{
			names.append(names.length() == 0 ? "" : ", ").append(fi.m_name);
			marks.append(marks.length() == 0 ? "?" : ", ?");
			params.append(params.length() == 0 ? "" : "\n").append(fi.m_name).append(type(fi));
		}
		DataResultSet def = new DataResultSet(new String[] { "name", "queryStr", "parameters" });
		def.addRowWithList(Arrays.asList("MtableImportStandIn", "MERGE INTO " + tables[index] + " (" + names + ") VALUES (" + marks + ")", params.toString()));
		m_workspace.addQueryDefs(def);
		for (rows.first(); rows.isRowPresent(); rows.next())
		{
			DataBinder args = new DataBinder();
			args.setLocalData(rows.getCurrentRowProps());
			m_workspace.execute("MtableImportStandIn", args);
		}
	}

	/** The query parameter type of a column. */
	protected static String type(FieldInfo fi)
	{
		return fi.m_type == FieldInfo.INT ? " int" : fi.m_type == FieldInfo.DATE ? " date" : " varchar";
	}

	/** aArchiveName, a plain folder name (no path). */
	protected String archiveName() throws DataException, ServiceException
	{
		String name = m_binder.get("aArchiveName");
		if (name.length() == 0 || !new File(name).getName().equals(name) || name.startsWith("."))
		{
			throw new ServiceException(LocaleUtils.encodeMessage("csArchiverNameInvalid", null, name));
		}
		return name;
	}
}
