// Stand-in for the host's API (zendatra.filestore.FileStoreProviderLoader): finds the file store
// for code that runs outside a service: the one the provider "DefaultFileStore" serves, or else a
// new BaseFileStore, registered as that provider.
package zendatra.filestore;

import zendatra.common.ExecutionContext;
import zendatra.common.ServiceException;
import zendatra.provider.Provider;
import zendatra.provider.Providers;

public class FileStoreProviderLoader
{
	public static synchronized FileStoreProvider initFileStore(ExecutionContext cxt) throws ServiceException
	{
		Provider provider = Providers.getProvider("DefaultFileStore");
		if (provider != null && provider.getProvider() instanceof FileStoreProvider)
		{
			return (FileStoreProvider)provider.getProvider();
		}
		FileStoreProvider store = new BaseFileStore();
		Providers.addProvider(store.getProvider());
		return store;
	}
}
