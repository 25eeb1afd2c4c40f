// Stand-in for the outside component ZipRenditionManagement (ziprenditions.ZipRenditionsHandler):
// for each entry of a bundle it runs the file service named (on the bundle's binder, as the
// bundle's user) and hands it back with its file; it writes an entry (a file, or the entry of an
// archive file) into the bundle's zip under the entry's name.
package ziprenditions;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import zendatra.common.ServiceException;
import zendatra.data.DataException;
import zendatra.server.FileService;
import zendatra.server.Service;
import zendatra.server.ServiceManager;

public class ZipRenditionsHandler
{
	protected Service m_service;

	public void init(Service service)
	{
		m_service = service;
	}

	public FileService createAndExecuteService(String command) throws ServiceException, DataException
	{
		Service service = ServiceManager.getInitializedService(command, m_service.getBinder(), m_service.getWorkspace());
		if (!(service instanceof FileService))
		{
			throw new ServiceException(zendatra.common.LocaleUtils.encodeMessage("csZipRenditionNotFileService", null, command));
		}
		service.setUserData(m_service.getUserData());
		service.doRequestInternal();
		return (FileService)service;
	}

	/** entry: { file path, entry of that archive file (null for a plain file), name in the bundle }. */
	public void writeEntry(String[] entry, ZipOutputStream zos) throws IOException
	{
		zos.putNextEntry(new ZipEntry(entry[2]));
		if (entry[1] == null)
		{
			try (InputStream in = new FileInputStream(entry[0]))
			{
				in.transferTo(zos);
			}
		}
		else
		{
			try (ZipFile zip = new ZipFile(entry[0]); InputStream in = zip.getInputStream(zip.getEntry(entry[1])))
			{
				in.transferTo(zos);
			}
		}
		zos.closeEntry();
	}
}
