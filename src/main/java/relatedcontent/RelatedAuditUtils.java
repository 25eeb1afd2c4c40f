package relatedcontent;

import zendatra.common.ServiceException;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.server.Service;

import java.util.Properties;

/**
 * Builds human-readable detail strings for related-content audit entries.
 */
public class RelatedAuditUtils
{
	/**
	 * Audit the operation being performed.
	 *
	 * @param service
	 * @throws DataException
	 * @throws ServiceException
	 */
	public static void auditSuccess(Service service) throws DataException, ServiceException
	{
		// Don't audit if RMA is not installed.
		if (RelatedRMUtils.isInstalled() == false)
		{
			return;
		}
		service.doCode("rmaAuditSuccess");
	}

	/**
	 * Returns "" when nothing changed. Otherwise the result looks like "Details:  name changed --
	 * A to B; link by name flag changed -- false to true." A missing or blank new name or
	 * destination never counts as a change, and a missing old value prints as "null".
	 */
	public static String getEditTypeAuditDetails(Properties valueProps, Properties oldValueProps)
	{
		String details = "";
		boolean isChanged = false;

		// Name
		String name = valueProps.getProperty("dLinkTypeName");
		String oldName = oldValueProps.getProperty("dLinkTypeName");
		// The comparison is exact, so "A " against "A" is reported as a change.
		if (name != null && !name.trim().equals("") && !name.equals(oldName))
		{
			isChanged = true;
			details += "name changed -- " + oldName + " to " + name;
		}

		// Destination name (for display)
		String destName = valueProps.getProperty("dLinkTypeDestName");
		String oldDestName = oldValueProps.getProperty("dLinkTypeDestName");
		if (destName != null && !destName.trim().equals("") && !destName.equals(oldDestName))
		{
			if (isChanged)
			{
				details += "; ";
			}
			isChanged = true;
			details += "destination changed -- " + oldDestName + " to " + destName;
		}

		// Link by name flag
		boolean isLinkByName = RelatedCommonUtils.getBoolValue(valueProps, "dIsLinkByName", false);
		// A missing flag reads as false on both sides.
		boolean oldIsLinkByName = RelatedCommonUtils.getBoolValue(oldValueProps, "dIsLinkByName", false);
		if (isLinkByName != oldIsLinkByName)
		{
			if (isChanged)
			{
				details += "; ";
			}
			isChanged = true;
			details += "link by name flag changed -- ";
			// The flags differ at this point, so the new value alone determines the old one.
			if (isLinkByName)
			{
				details += "false to true";
			}
			else
			{
				details += "true to false";
			}
		}

		// Prepend the starting label
		if (isChanged)
		{
			details = "Details:  " + details + ".";
		}

		return details;
	}

	/**
	 * Returns the audit details for add operation
	 * @param typeName
	 * @param drset
	 * @return
	 */
	public static String getAddRelatedContentAuditDetails(String typeName, DataResultSet drset)
	{
		// A null or empty set yields "". Otherwise the result looks like "Added related items:
		// DOC1, DOC2 (EXT)." The cursor of drset is moved to the first row and left past the last.
		String details = "";
		// Don't audit if result set is empty.
		if (drset == null || drset.isEmpty())
		{
			return details;
		}

		boolean isFirst = true;
		// Otherwise, loop through the list of doc names
		drset.first();
		while (drset.isRowPresent())
		{
			String source = ResultSetUtils.getValue(drset, "dSource");
			String docName	= ResultSetUtils.getValue(drset, "dDocName");

			if (!isFirst)
			{
				details += ", ";
			}
			details += docName;

			// Append source if external
			if ((source != null) && (!source.equals("CS")))
			{
				details += " (" + source + ")";
			}

			isFirst = false;
			drset.next();
		}

		// Prepend the starting label
		details = "Added related items:  " + details + ".";

		return details;
	}

	/**
	 * Returns the audit details for delete operation
	 * @param typeName
	 * @param docInfoSet
	 * @return
	 */
	public static String getDeleteRelatedContentAuditDetails(String typeName, DataResultSet docInfoSet)
	{
		// Reads only the current row of docInfoSet, so the caller must position the cursor first.
		String source = ResultSetUtils.getValue(docInfoSet, "dSource");
		String docName	= ResultSetUtils.getValue(docInfoSet, "dDocName");

		String details = "Deleted related items:   " + docName;
		// Append source if external
		if ((source != null) && (!source.equals("CS")))
		{
			details += " (" + source + ")";
		}
		details += ".";

		return details;
	}

    public static Object idcVersionInfo(Object arg) {
        return "releaseInfo=7.3.5.185,relengDate=2013-07-11 17:07:21Z,releaseRevision=$Rev: 106801 $";
    }
}
