// Stand-in for the host's schema view pages (zendatra.server): service GET_SCHEMA_VIEW_VALUES lists
// the values of the view schViewName (its rows of the table it names) that the user may see: the
// view's security filter (schSecurityImplementor), when it has one, decides row by row.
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
}
