package relatedcontent;

import zendatra.common.ExecutionContext;
import zendatra.common.LocaleResources;
import zendatra.common.NumberUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.Workspace;
import zendatra.server.IdcExtendedLoader;
import zendatra.shared.SharedObjects;

/**
 * Installer for data model changes and static table rows of Related Content.
 */
public class RelatedInstaller
{
    /**
     * Each version string is the key under which one install or update step is recorded, paired
     * with its value. Changing either string in a pair makes that step run again on existing
     * systems.
     */
    public static final String m_installVersion = "7.1.3 05/01/06";
    public static final String m_installValue = "1";
    public static final String m_updateVersion = "7.1.3 05/09/06";
    public static final String m_updateValue = "1";
    public static final String m_updateVersion2 = "8.0 04/04/07";
    public static final String m_updateValue2 = "2";
    public static final String m_updateVersion3 = "10.1.3.3.2 09/18/07";
    public static final String m_updateVersion4 = "11.1.1.2.0 03/17/08";
    public static final String m_updateVersion5 = "11.1.1.2.0 08/07/08";
    public static final String m_updateVersion6 = "11.1.1.2.0 12/16/08";
    /**
     * These value numbers do not follow the version order. Version4 pairs with "3", Version5 with
     * "4", and Version6 with "5".
     */
    public static final String m_updateValue4 = "4";
    public static final String m_updateValue3 = "3";
    public static final String m_updateValue5 = "5";

    /**
     * This is to check if RMALinks component is installed or not as Related Content does not work
     * together with RMALinks.
     *
     */
    public static void checkForRmaLinksComponent()
      throws ServiceException
    {
  // The presence of this table is what marks the RmaLinks component as installed.
  DataResultSet drset = SharedObjects.getTable( "RmaLinkClasses" );

        if (drset != null)
        {
      // RMALinks component is installed
      String errorMsg =
        LocaleResources.getString(
          "csRelatedContentRmaLinksInstalled",
          null);
      throw new ServiceException(errorMsg);
        }
    }

    /**
     * If not already installed, creates the Related Content component and installation data.
     *
     * @param ws the current workspace.
     * @param cxt ExecutionContext
     *
     * @throws DataException
     * @throws ServiceException
     */
    public static void doInstall( Workspace ws, ExecutionContext cxt )
      throws DataException, ServiceException
    {
  // The context must be an IdcExtendedLoader. This is called from the extraBeforeCacheLoadInit
  // hook.
  IdcExtendedLoader loader = (IdcExtendedLoader)cxt;
  String configValue = loader.getDBConfigValue( "ComponentInstall", "RelatedContent", null );
  // A missing install record means a first install. The RmaLinks export must come before the new
  // tables are created, and the import after them.
  if( configValue == null )
  {
      String message = LocaleResources.getString( "csRelatedContentInstallingComponent", null );
      Report.info( "relatedcontent", message, null );

      // Export RMALinks data from current system.
      RelatedDBUtils.exportRmaLinkTables( ws, loader );

      // Create Related Content tables
      RelatedDBUtils.createRelatedContentTables( ws, loader );

      // Import saved RMALinks data.
      RelatedDBUtils.importRmaLinkTables( ws );

      // Add system Related Types.
      RelatedDBUtils.addSystemRelatedTypes( ws );

      // Mark component as installed.
      loader.setDBConfigValue( "ComponentInstall", "RelatedContent", m_installVersion, m_installValue );
  }
    }

    /**
     * If not already updated, modifies the various Related Content tables.
     *
     * @param ws the current workspace.
     * @param cxt ExecutionContext
     *
     * @throws DataException
     * @throws ServiceException
     */
    public static void doUpdate( Workspace ws, ExecutionContext cxt )
      throws DataException, ServiceException
    {
  IdcExtendedLoader loader = (IdcExtendedLoader)cxt;

  // Add Related Content update code following this example here.
  String configValue = loader.getDBConfigValue( "ComponentUpdate", "RelatedContent", m_updateVersion );
  // Any stored value other than the expected one, including none, runs the step again.
  if( (configValue == null) || !configValue.equals( m_updateValue ) )
  {
      // A missing value parses as 0, so the field is added.
      int configValueInt = NumberUtils.parseInteger(configValue, 0);

      if ( configValueInt < 1 )
      {
          // Modify DocLinks table.
          RelatedDBUtils.addNumberLinkedField( ws, loader );
          configValueInt++;
      }

      // Each step is recorded only after its changes succeed. A failure before this point makes
      // the step run again on the next start.
      loader.setDBConfigValue( "ComponentUpdate", "RelatedContent", m_updateVersion, m_updateValue );
  }

  // Add Related Content update code following this example here.
  configValue = loader.getDBConfigValue( "ComponentUpdate", "RelatedContent", m_updateVersion2 );
  if( (configValue == null) || !configValue.equals( m_updateValue2 ) )
  {
      // Alter DocName fields in tables that link to it.
      RelatedDBUtils.alterDocNameFields( ws );
      loader.setDBConfigValue( "ComponentUpdate", "RelatedContent", m_updateVersion2, m_updateValue2 );
  }

  // Add Related Content update code following this example here.
  configValue = loader.getDBConfigValue( "ComponentUpdate", "RelatedContent", m_updateVersion4 );
  if( (configValue == null) || !configValue.equals( m_updateValue3 ) )
  {
      RelatedDBUtils.addDocRevisionIdField( ws, loader );
      loader.setDBConfigValue( "ComponentUpdate", "RelatedContent", m_updateVersion4, m_updateValue3 );
  }

    configValue = loader.getDBConfigValue( "ComponentUpdate", "RelatedContent", m_updateVersion5 );
  if( (configValue == null) || !configValue.equals( m_updateValue4 ) )
  {
      // The three steps share one record, so a failure in any of them reruns all three.
      RelatedDBUtils.addLastModifiedDate( ws, cxt ); // add dLastModified field to importable table def
      RelatedDBUtils.addLinkTypeCheckinDesc( ws, loader ); // add dCheckinDesc field and entry to importable table def
      RelatedDBUtils.updateSystemRelatedTypesCheckinDesc( ws ); // add dCheckinDesc for existing rows in guest accessible table
      loader.setDBConfigValue( "ComponentUpdate", "RelatedContent", m_updateVersion5, m_updateValue4 );
  }

  configValue = loader.getDBConfigValue( "ComponentUpdate", "RelatedContent", m_updateVersion6 );
  if( (configValue == null) || !configValue.equals( m_updateValue5 ) )
  {
      RelatedDBUtils.updateCustomRelatedTypesCheckinDesc( ws ); // add dCheckinDesc for any custom rows in guest accessible table
      loader.setDBConfigValue( "ComponentUpdate", "RelatedContent", m_updateVersion6, m_updateValue5 );
  }
    }

    /**
     * Returns version info.
     */
    public static Object idcVersionInfo(Object arg)
    {
        return "releaseInfo=7.3.5.185,relengDate=2013-07-11 17:07:21Z,releaseRevision=$Rev: 106801 $";
    }
}
