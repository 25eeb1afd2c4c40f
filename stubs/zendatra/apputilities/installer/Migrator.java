// Stand-in for the host's API (zendatra.apputilities.installer.Migrator): the host's upgrade from
// an older installation. The source installation is the directory the setting
// MigrationSourceDir names (default: the data directory); its components are the result set
// Components (name, status) of its components.hda; the product is the setting
// MigrationProductName (default "cs"). The target is the data directory. The host carries its own
// data over: the resource list starts with the files under the source's data/ directory.
package zendatra.apputilities.installer;

import zendatra.common.ServiceException;
import zendatra.data.DataException;
import zendatra.server.utils.ComponentListEditor;
import zendatra.shared.SharedObjects;

public class Migrator
{
	public MigrationEnvironment m_environment = new MigrationEnvironment();

	public void loadSourceEnvironment() throws DataException, ServiceException
	{
		String dataDir = SharedObjects.getEnvironmentValue("DataDir");
		String source = SharedObjects.getEnvironmentValue("MigrationSourceDir");
		m_environment.m_sourceZendatraDir = source == null ? dataDir : zendatra.common.FileUtils.directorySlashes(source);
		m_environment.m_targetZendatraDir = dataDir;
		String product = SharedObjects.getEnvironmentValue("MigrationProductName");
		m_environment.m_productName = product == null ? "cs" : product;
		m_environment.m_sourceComponents = new ComponentListEditor();
		java.io.File list = new java.io.File(m_environment.m_sourceZendatraDir + "components.hda");
		if (!list.isFile())
		{
			throw new ServiceException("!csMigrationSourceComponentsMissing," + list.getPath());
		}
		zendatra.data.DataBinder binder = zendatra.resource.ResourceUtils.readDataBinderFromPath(list.getPath());
		m_environment.m_sourceComponents.setComponents((zendatra.data.DataResultSet)binder.getResultSet("Components"));
	}

	/** Starts the list of resource files to copy with the host's own: the files under the source's data/. */
	public void computeResources() throws ServiceException
	{
		m_environment.m_resourceFilenames.clear();
		java.nio.file.Path source = java.nio.file.Paths.get(m_environment.m_sourceZendatraDir);
		java.nio.file.Path data = source.resolve("data");
		if (!java.nio.file.Files.isDirectory(data))
		{
			return;
		}
		try (java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.walk(data))
		{
			files.filter(java.nio.file.Files::isRegularFile).sorted()
				.forEach(f -> m_environment.m_resourceFilenames.add(source.relativize(f).toString().replace('\\', '/')));
		}
		catch (java.io.IOException e)
		{
			throw new ServiceException(e.getMessage(), e);
		}
	}
}
