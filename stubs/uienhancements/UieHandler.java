// Stand-in for the outside component uienhancements (its service helpers): checks the binder's
// values against a metadata definition, the shared table of that name (rows of dName, dType,
// dCaption, dIsRequired, dIsEnabled ...): a required field must have a value, an Int field an
// integer, a Date field a date. Disabled fields are not checked; the security fields
// (dSecurityGroup, dDocAccount) only when the caller uses the host's security. A missing
// definition has nothing to check.
package uienhancements;

import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.server.Service;
import zendatra.shared.SharedObjects;

public class UieHandler
{
	public static void validateMetaDataEx(String metaDefinition, boolean useContentServerSecurity, Service service, DataBinder binder) throws DataException, ServiceException
	{
		DataResultSet def = SharedObjects.getTable(metaDefinition);
		if (def == null)
		{
			return;
		}
		for (def.first(); def.isRowPresent(); def.next())
		{
			String name = ResultSetUtils.getValue(def, "dName");
			if (name == null || name.length() == 0 || !StringUtils.convertToBool(ResultSetUtils.getValue(def, "dIsEnabled"), true))
			{
				continue;
			}
			if (!useContentServerSecurity && (name.equals("dSecurityGroup") || name.equals("dDocAccount")))
			{
				continue;
			}
			String caption = ResultSetUtils.getValue(def, "dCaption");
			caption = caption == null || caption.length() == 0 ? name : caption;
			String value = binder.getAllowMissing(name);
			if (value == null || value.trim().length() == 0)
			{
				if (StringUtils.convertToBool(ResultSetUtils.getValue(def, "dIsRequired"), false))
				{
					throw new ServiceException(LocaleUtils.encodeMessage("csUieFieldRequired", null, caption));
				}
				continue;
			}
			String type = ResultSetUtils.getValue(def, "dType");
			if ("int".equalsIgnoreCase(type))
			{
				try
				{
					Long.parseLong(value.trim());
				}
				catch (NumberFormatException e)
				{
					throw new ServiceException(LocaleUtils.encodeMessage("csUieFieldNotInteger", null, caption, value));
				}
			}
			else if ("date".equalsIgnoreCase(type))
			{
				try
				{
					LocaleResources.parseDate(value, service);
				}
				catch (ServiceException e)
				{
					throw new ServiceException(e, LocaleUtils.encodeMessage("csUieFieldNotDate", null, caption, value));
				}
			}
		}
	}
}
