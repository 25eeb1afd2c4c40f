// Stand-in for the outside component commonutils (filestore): stores a local file as the file a
// descriptor names in the host's file store (its path in the store, replacing the file there).
// Arguments: isAllowFailure=1 turns a failure into a warning (none with isShowWarning=0).
package commonutils.filestore;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;

import zendatra.common.ExecutionContext;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.filestore.FileStoreProvider;
import zendatra.filestore.IdcFileDescriptor;

public class CommonUtilsBaseFileHelper
{
	protected FileStoreProvider m_fileStore;
	/** The store's provider, as the store hands it over; kept for the caller. */
	protected Object m_provider;

	public void initImplementors(FileStoreProvider fileStore, Object provider)
	{
		m_fileStore = fileStore;
		m_provider = provider;
	}

	public void storeFromLocalFile(IdcFileDescriptor descriptor, File localFile, Map args, ExecutionContext cxt) throws ServiceException
	{
		String path = m_fileStore.getFilesystemPath(descriptor, cxt);
		try
		{
			File target = new File(path);
			target.getParentFile().mkdirs();
			Files.copy(localFile.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		catch (IOException e)
		{
			String msg = LocaleUtils.encodeMessage("csUnableToStoreFile", null, localFile.getPath(), path);
			if (!isTrue(args, "isAllowFailure"))
			{
				throw new ServiceException(e, msg);
			}
			if (args == null || !args.containsKey("isShowWarning") || isTrue(args, "isShowWarning"))
			{
				Report.warning("filestore", msg, e);
			}
		}
	}

	protected static boolean isTrue(Map args, String key)
	{
		Object v = args == null ? null : args.get(key);
		return v != null && StringUtils.convertToBool(v.toString(), false);
	}
}
