// Stand-in for the host's API (zendatra.apputilities.installer.Migrator): the host's upgrade from
// an older installation. The source installation is the directory the setting
// MigrationSourceDir names (default: the data directory); its components are the shared table
// "Components"; the product is the setting MigrationProductName (default "cs").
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
		m_environment.m_sourceComponents.init(false);
	}

	/** Starts the list of resource files to copy; the host's own list is empty here. */
	public void computeResources() throws ServiceException
	{
		m_environment.m_resourceFilenames.clear();
	}
}
