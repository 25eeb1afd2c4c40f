// Stand-in for the outside component ZipRenditionManagement (ziprenditions.ZipRenditionUtils): the
// limits of a bundle downloaded at once (settings ZipRenditionMaxFileEntriesForInteractiveDownload,
// ZipRenditionMaxSizeMegabytesForInteractiveDownload; 1000 entries and 100 megabytes by default)
// and the two includes a bundle evaluates for each entry: ziprendition_package_entry_name sets the
// entry's name (pkgEntryName: the row's pkg:pkgEntryName when given, else the file's download name)
// and ziprendition_package_list_entry adds the entry (dID, pkgEntryName, fileSize) to PACKAGE_LIST.
package ziprenditions;

import java.util.Arrays;

import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataResultSet;
import zendatra.server.PageMerger;
import zendatra.shared.SharedObjects;

public class ZipRenditionUtils
{
	public int m_maxFileEntriesForInteractiveDownload = SharedObjects.getEnvironmentInt("ZipRenditionMaxFileEntriesForInteractiveDownload", 1000);
	public int m_maxSizeMegabytesForInteractiveDownload = SharedObjects.getEnvironmentInt("ZipRenditionMaxSizeMegabytesForInteractiveDownload", 100);
	public int m_megabyteSize = 1024 * 1024;

	public void evaluateResourceInclude(PageMerger merger, String include, String errMsg) throws ServiceException
	{
		DataBinder binder = merger.m_binder;
		if (include.equals("ziprendition_package_entry_name"))
		{
			String name = binder.getLocal("pkgEntryName");
			if (name == null || name.length() == 0)
			{
				name = binder.getLocal("downloadName");
			}
			binder.putLocal("pkgEntryName", name == null ? binder.getLocal("downloadNameRoot") : name);
		}
		else if (include.equals("ziprendition_package_list_entry"))
		{
			DataResultSet list = (DataResultSet)binder.getResultSet("PACKAGE_LIST");
			if (list.getFieldInfoIndex("pkgEntryName") < 0)
			{
				list.mergeFieldsWithFlags(new java.util.Vector(Arrays.asList(field("pkgEntryName"), field("fileSize"))), 0);
			}
			list.addRowWithList(Arrays.asList(binder.getLocal("dID"), binder.getLocal("pkgEntryName"), binder.getLocal("fileSize")));
		}
		else
		{
			throw new ServiceException(errMsg);
		}
	}

	static zendatra.data.FieldInfo field(String name)
	{
		zendatra.data.FieldInfo fi = new zendatra.data.FieldInfo();
		fi.m_name = name;
		return fi;
	}
}
