package norrano;

import zendatra.apputilities.installer.MigrationEnvironment;
import zendatra.apputilities.installer.Migrator;
import zendatra.common.ServiceException;
import zendatra.data.DataException;
import zendatra.server.utils.ComponentListEditor;
import zendatra.util.IdcMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * Migrator for Records Management installations.
 * Performs some checking based on what product is being processed
 * and adds some HDA and HTML resource files.
 */
public class RmaMigrator extends Migrator
{
	/**
	 * Set to true if the product name is "urm".
	 */
	public boolean m_isURM;
	/**
	 * Set to true if the product name is "cs" and
	 * "NorraNo" is an enabled component.
	 */
	public boolean m_isCSRM;

	/**
	 * Constructs a new RmaMigrator object with no data.
	 */
	public RmaMigrator()
	{
	}

	/**
	 * Loads the source environment. It first calls the super class for
	 * general checks. If the product name is "urm", it validates that
	 * "PhysicalContentManager" or "ExternalRetentionManager" exist in the 
	 * source environment.
	 * If the product name is "cs", it makes sure that neither
	 * "PhysicalContentManager" nor "ExternalRetentionManager" exist in the
	 * source environment. If "NorraNo" is enabled, the specific
	 * product name is set to "csrm".
	 *
	 * @throws DataException when there is a problem executing
	 *   the service.
	 * @throws ServiceException when there is a problem executing
	 *   the service.
	 */
	@Override
	public void loadSourceEnvironment() throws DataException, 
		ServiceException
	{
		// The super call fills m_environment, including the source component list used below.
		super.loadSourceEnvironment();
		MigrationEnvironment env = m_environment;
		ComponentListEditor sourceComponents = env.m_sourceComponents;
		boolean isRmaInstalled =
			sourceComponents.isComponentEnabled("NorraNo");
		boolean isPcmInstalled;
		// A component name that is not unique already exists in the source installation, so the
		// negation means the component is installed.
		isPcmInstalled =
			!sourceComponents.isComponentNameUnique("PhysicalContentManager");
		boolean isErmInstalled;
		isErmInstalled =
			!sourceComponents.isComponentNameUnique("ExternalRetentionManager");
		String productName = env.m_productName;
		// A urm upgrade needs PhysicalContentManager or ExternalRetentionManager in the source. A
		// cs upgrade must have neither. Any other product name passes unchecked and sets neither
		// flag.
		if(productName.equals("urm")) {
			if(!isPcmInstalled && !isErmInstalled) {
				IdcMessage msg = new IdcMessage("csRmaUpgradeFailNotURM");
				throw new ServiceException(null, msg);
			}
			m_isURM = true;
		} else if(productName.equals("cs")) {
			if(isPcmInstalled || isErmInstalled) {
				IdcMessage msg = new IdcMessage("csRmaUpgradeFailNotCS");
				throw new ServiceException(null, msg);
			}
			if(isRmaInstalled) {
				m_isCSRM = true;
				// refreshing Records Management
				env.m_specificProductName = "csrm";
			}
		}
	}

	/**
	 * Adds HDA and HTML resource definition files to the 
	 * list of files to copy.  If the product is not URM or Records
	 * Management then the list is left unchanged.
	 *
	 * @throws ServiceException when there is a problem executing
	 *   the service.
	 */
	@Override
	public void computeResources() throws ServiceException
	{
		super.computeResources();		
		// The flags are set only in loadSourceEnvironment, so that must run first. Otherwise no
		// files are added.
		if(!m_isURM && !m_isCSRM) {
			return;
		}
		// add hda files & existing html files
		List<String> commonResources = new ArrayList<String>();
		// These paths are relative to the installation and are appended after the base resource
		// list.
		String res = "components/NorraNo/resources/";
		commonResources.add(res + "rma_dispositions.hda");
		commonResources.add(res + "norrano_query.htm");
		commonResources.add(res + "rma_process_query.htm");
		res = "components/RelatedContent/resources/";
		commonResources.add(res + "relatedcontent_query.htm");
		commonResources.add(res + "relatedcontent_resource_tables.htm");
		m_environment.m_resourceFilenames.addAll(commonResources);
	}
}
