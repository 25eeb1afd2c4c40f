// Stand-in for the host's API (zendatra.server.archive.ArchiveUtils): the archiver's files. A
// collection is a directory (the stand-in host has one, DirectoryLocator.getDefaultCollection())
// whose collection.hda lists its archives (result set "Archives"); an archive is a folder in it
// named after the archive in lower case, holding archive.hda (the archive's settings) and
// exports.hda (result set "BatchFiles": the batch files, relative to the archive folder).
package zendatra.server.archive;

import java.io.File;

import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.resource.ResourceUtils;
import zendatra.server.DirectoryLocator;
import zendatra.shared.CollectionData;
import zendatra.shared.SharedObjects;

public class ArchiveUtils
{
	/**
	 * The columns of BatchFiles: the batch file (relative to the archive folder), its state
	 * (NEW ...), the table it holds (empty for documents), its number of rows, and 1 for a table
	 * batch.
	 */
	public static final String[] BATCHFILE_COLUMNS = { "aBatchFile", "aState", "aTableName", "aNumDocuments", "aIsTableBatch" };

	/**
	 * The collection named by the binder's IDC_Name (this server's when empty). The stand-in host
	 * has only its own collection; another name is an error.
	 */
	public static CollectionData getCollection(DataBinder binder) throws DataException
	{
		String own = SharedObjects.getEnvironmentValue("IDC_Name");
		String name = binder.getAllowMissing("IDC_Name");
		if (name == null || name.length() == 0)
		{
			name = own;
		}
		if (own != null && !own.equals(name))
		{
			throw new DataException(LocaleUtils.encodeMessage("csArchiverCollectionNotFound", null, name));
		}
		return new CollectionData(name, DirectoryLocator.getDefaultCollection());
	}

	/**
	 * The collection.hda of dir. When the file is missing it is an error if mustExist, else the
	 * collection is empty. The binder always holds an "Archives" table (aArchiveName first).
	 */
	public static DataBinder readCollectionData(String dir, boolean mustExist) throws ServiceException
	{
		DataBinder binder = new DataBinder();
		ResourceUtils.serializeDataBinder(dir, "collection.hda", binder, false, mustExist);
		if (binder.getResultSet("Archives") == null)
		{
			binder.addResultSet("Archives", new DataResultSet(new String[] { "aArchiveName", "aArchiveDescription" }));
		}
		return binder;
	}

	public static void writeCollectionData(String dir, DataBinder binder) throws ServiceException
	{
		ResourceUtils.serializeDataBinder(dir, "collection.hda", binder, true, false);
	}

	/**
	 * Writes the archive's archive.hda in dir. For a new archive the binder is written as it is;
	 * else its local data and result sets are merged over those of the archive.hda already there.
	 */
	public static void writeArchiveFile(String dir, DataBinder binder, boolean isNew) throws ServiceException
	{
		DataBinder data = binder;
		if (!isNew && new File(dir, "archive.hda").isFile())
		{
			data = ResourceUtils.readDataBinder(dir, "archive.hda");
			data.merge(binder);
		}
		ResourceUtils.serializeDataBinder(dir, "archive.hda", data, true, false);
	}

	/** Writes the archive's exports.hda (its BatchFiles table) in dir. */
	public static void writeExportsFile(String dir, DataBinder binder) throws ServiceException
	{
		ResourceUtils.serializeDataBinder(dir, "exports.hda", binder, true, false);
	}
}
