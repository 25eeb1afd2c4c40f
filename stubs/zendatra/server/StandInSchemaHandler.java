// Stand-in for the host's schema and metadata field administration (zendatra.server): service
// GET_SCHEMA_VIEW_VALUES lists the values of the view schViewName (its rows of the table it names)
// that the user may see: the view's security filter (schSecurityImplementor), when it has one,
// decides row by row. ADD_SCHEMA_VIEW adds (or replaces) the view schViewName on the table
// schTableName (schInternalColumn, schLabelColumn). ADD_METADEF adds the content metadata field
// dName (dCaption, dType, dIsOptionList, dOptionListKey, e.g. view://<view>).
package zendatra.server;

import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.data.DataException;
import zendatra.server.schema.SchemaUtils;
import zendatra.shared.SharedObjects;
import zendatra.shared.schema.SchemaSecurityFilter;
import zendatra.shared.schema.SchemaViewConfig;
import zendatra.shared.schema.SchemaViewData;

public class StandInSchemaHandler extends ServiceHandler
{
	public void getSchemaViewValues() throws DataException, ServiceException
	{
		String name = m_binder.getLocal("schViewName");
		SchemaViewConfig views = (SchemaViewConfig)SharedObjects.getTable("SchemaViewConfig");
		SchemaViewData view = views == null || name == null ? null : (SchemaViewData)views.getData(name);
		if (view == null)
		{
			throw new ServiceException(LocaleUtils.encodeMessage("csSchViewNotFound", null, name));
		}
		SchemaSecurityFilter filter = new SchemaUtils().getSecurityImplementor(view);
		if (filter != null)
		{
			filter.init(m_service);
		}
		m_binder.addResultSet(m_currentAction.getParamAt(0), view.getAllViewValuesWithFilter(filter));
	}

	public void addSchemaViewStandIn() throws DataException, ServiceException
	{
		String name = m_binder.getLocal("schViewName");
		String table = m_binder.getLocal("schTableName");
		if (name == null || name.length() == 0 || table == null || table.length() == 0)
		{
			throw new ServiceException(LocaleUtils.encodeMessage("csSchViewNameAndTableRequired", null));
		}
		zendatra.data.DataBinder view = new zendatra.data.DataBinder();
		for (String key : new String[] { "schViewName", "schTableName", "schInternalColumn", "schLabelColumn", "schSecurityImplementor" })
		{
			view.putLocal(key, m_binder.getAllowMissing(key) == null ? "" : m_binder.getAllowMissing(key));
		}
		new zendatra.server.schema.ServerSchemaManager().getStorageImplementor("SchemaViewConfig").createOrUpdate(name, view, false);
	}

	public void addMetaDefStandIn() throws DataException, ServiceException
	{
		String name = m_binder.getLocal("dName");
		if (name == null || !name.matches("x[A-Za-z0-9_]+"))
		{
			throw new ServiceException(LocaleUtils.encodeMessage("csMetaFieldNameInvalid", null, name));
		}
		String[] v = new String[5];
		String[] keys = { "dCaption", "dType", "dIsOptionList", "dOptionListKey", "dOrder" };
		for (int i = 0; i < keys.length; i++)
		{
			v[i] = m_binder.getAllowMissing(keys[i]) == null ? "" : m_binder.getAllowMissing(keys[i]);
		}
		zendatra.shared.MetaFieldUtils.updateMetaData(m_workspace, null, name, v[0], v[1].length() == 0 ? "Text" : v[1], "0", "1", "1", v[2],
			"", v[3], v[2].equals("1") ? "choice" : "", v[4], true);
	}

	/** The host keeps its content types (the DocTypes table) as the shared table "DocTypes": read at start and after ADD_DOCTYPE. */
	public void loadDocTypes() throws DataException
	{
		StandInHost.loadSharedTable(m_workspace, "DocTypes");
	}
}
