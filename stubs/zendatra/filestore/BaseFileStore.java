// Stand-in for the host's API (zendatra.filestore.BaseFileStore): the host's own file store, the
// vault on the file system that FileStoreProvider describes; the one FileStoreProviderLoader makes.
package zendatra.filestore;

public class BaseFileStore extends FileStoreProvider
{
}
