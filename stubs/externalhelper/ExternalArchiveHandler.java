// Stand-in for the outside component ExternalHelper (external retention manager): its archiver of
// external items. The records component's archive of an external source's items (the Physical
// service of wwRmaArchive) makes the zip of the items (rmaExportToZipFile, local rmaArchiveZipFile)
// and hands it on here: the zip goes under externalretentionmanager/archive/ as
// <source>_<disposition>_<n>.zip (n: the list's count + 1, else the next that no zip there has)
// with its manifest <source>_<disposition>_<n>.hda (result set manifest: dID, idKey, dDocTitle of
// the items in ExternalRecordList), listed in the disposition's <source>_<disposition>.hda
// (archiveList: filename), which the index, index.hda (archiveDispositions: dSource,
// dDispositionID, dDispAction, filename), names.
package externalhelper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.resource.ResourceUtils;
import zendatra.server.DirectoryLocator;
import zendatra.server.ServiceHandler;

public class ExternalArchiveHandler extends ServiceHandler
{
	public void archiveExternalItems() throws ServiceException, DataException
	{
		ResultSet items = m_binder.getResultSet(m_currentAction.getParamAt(0));
		String source = m_binder.get("dSource");
		String dispID = m_binder.get("dDispositionID");
		String dir = DirectoryLocator.getAppDataDirectory() + "externalretentionmanager/archive/";
		new File(dir).mkdirs();
		String listName = source + "_" + dispID;

		DataResultSet list = read(dir, listName + ".hda", "archiveList", "filename");
		int n = list.getNumRows() + 1;
		while (new File(dir, listName + "_" + n + ".zip").exists())
		{
			n++;
		}
		String zipName = listName + "_" + n;
		try
		{
			Files.move(new File(m_binder.get("rmaArchiveZipFile")).toPath(), new File(dir, zipName + ".zip").toPath());
		}
		catch (IOException e)
		{
			throw new ServiceException(e, "!csRmaUnableToArchive," + zipName);
		}
		DataResultSet manifest = new DataResultSet(new String[] { "dID", "idKey", "dDocTitle" });
		for (items.first(); items.isRowPresent(); items.next())
		{
			manifest.addRowWithList(Arrays.asList(ResultSetUtils.getValue(items, "dID"), ResultSetUtils.getValue(items, "dDocName"),
				ResultSetUtils.getValue(items, "dDocTitle")));
		}
		write(dir, zipName + ".hda", "manifest", manifest);
		list.addRowWithList(Arrays.asList(zipName));
		write(dir, listName + ".hda", "archiveList", list);

		DataResultSet index = read(dir, "index.hda", "archiveDispositions", "dSource,dDispositionID,dDispAction,filename");
		if (index.findRow(index.getFieldInfoIndex("filename"), listName) == null)
		{
			index.addRowWithList(Arrays.asList(source, dispID, m_binder.get("dDispAction"), listName));
			write(dir, "index.hda", "archiveDispositions", index);
		}
	}

	static DataResultSet read(String dir, String name, String rsetName, String columns) throws ServiceException
	{
		DataResultSet drset = new DataResultSet(columns.split(","));
		if (new File(dir, name).exists())
		{
			drset.copy(ResourceUtils.readDataBinder(dir, name).getResultSet(rsetName));
		}
		return drset;
	}

	static void write(String dir, String name, String rsetName, DataResultSet drset) throws ServiceException
	{
		DataBinder binder = new DataBinder();
		binder.addResultSet(rsetName, drset);
		ResourceUtils.serializeDataBinder(dir, name, binder, true, false);
	}
}
