// Stand-in for the host's API (zendatra.shared.ComponentClassFactory): makes the objects the host
// lets components replace. A row of the shared table ClassAliases (classname, location) names the
// class to use for a name; otherwise the default class is made.
package zendatra.shared;

import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.data.ResultSetUtils;

public class ComponentClassFactory
{
	/** A new object (no-argument constructor) of the class configured for name, or of defaultClass. */
	public static Object createClassInstance(String name, String defaultClass, String errMsg) throws ServiceException
	{
		String cls;
		try
		{
			cls = ResultSetUtils.findValue(SharedObjects.getTable("ClassAliases"), "classname", name, "location");
		}
		catch (zendatra.data.DataException e)
		{
			throw new ServiceException(e);
		}
		cls = cls == null || cls.length() == 0 ? defaultClass : cls;
		try
		{
			return Class.forName(cls).getDeclaredConstructor().newInstance();
		}
		catch (Exception e)
		{
			throw new ServiceException(errMsg != null ? errMsg : LocaleUtils.encodeMessage("csUnableToCreateClass", null, name, cls), e);
		}
	}
}
