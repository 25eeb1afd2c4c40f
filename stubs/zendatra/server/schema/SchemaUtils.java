// Stand-in for the host's API (zendatra.server.schema.SchemaUtils): schema helpers.
package zendatra.server.schema;

import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.shared.schema.SchemaData;
import zendatra.shared.schema.SchemaSecurityFilter;

public class SchemaUtils
{
	/** A new instance of the security filter class the view names (schSecurityImplementor), or null. */
	public SchemaSecurityFilter getSecurityImplementor(SchemaData view) throws ServiceException
	{
		String name = view == null ? null : view.get("schSecurityImplementor");
		if (name == null || name.length() == 0)
		{
			return null;
		}
		try
		{
			return (SchemaSecurityFilter)Class.forName(name).getDeclaredConstructor().newInstance();
		}
		catch (ReflectiveOperationException e)
		{
			throw new ServiceException(e, LocaleUtils.encodeMessage("csSchemaSecurityFilterNotLoaded", null, name));
		}
	}
}
