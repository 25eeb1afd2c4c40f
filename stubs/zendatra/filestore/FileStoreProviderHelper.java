// Stand-in for the host's API (zendatra.filestore.FileStoreProviderHelper): checks on the files of
// a file store.
package zendatra.filestore;

import java.io.File;
import java.util.Map;

public class FileStoreProviderHelper
{
	protected FileStoreProvider m_fileStore;

	public FileStoreProviderHelper(FileStoreProvider fileStore)
	{
		m_fileStore = fileStore;
	}

	public boolean fileExists(IdcFileDescriptor d, Map args)
	{
		return new File(m_fileStore.getFilesystemPath(d, null)).exists();
	}
}
