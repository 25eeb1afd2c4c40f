// Stand-in for the host's API (zendatra.data.ResultSetUtils): result set helpers.
package zendatra.data;

import zendatra.common.LocaleUtils;

public class ResultSetUtils
{
	/** The named field's value in the current row; null when the field or the row is missing. */
	public static String getValue(ResultSet rset, String name)
	{
		FieldInfo fi = new FieldInfo();
		if (rset == null || !rset.getFieldInfo(name, fi) || !rset.isRowPresent())
		{
			return null;
		}
		return rset.getStringValue(fi.m_index);
	}

	public static int getIndexMustExist(ResultSet rset, String name) throws DataException
	{
		FieldInfo fi = new FieldInfo();
		if (!rset.getFieldInfo(name, fi))
		{
			throw new DataException(LocaleUtils.encodeMessage("csRsetFieldMissing", null, name));
		}
		return fi.m_index;
	}

	/** The infos of the named fields; a missing one is an error when mustExist, else null. */
	public static FieldInfo[] createInfoList(ResultSet rset, String[] names, boolean mustExist) throws DataException
	{
		FieldInfo[] infos = new FieldInfo[names.length];
		for (int i = 0; i < names.length; i++)
		{
			FieldInfo fi = new FieldInfo();
			if (rset.getFieldInfo(names[i], fi))
			{
				infos[i] = fi;
			}
			else if (mustExist)
			{
				throw new DataException(LocaleUtils.encodeMessage("csRsetFieldMissing", null, names[i]));
			}
		}
		return infos;
	}

	/** valueCol of the first row whose keyCol is key (the cursor stays there), or null. */
	public static String findValue(ResultSet rset, String keyCol, String key, String valueCol)
	{
		if (rset == null)
		{
			return null;
		}
		for (rset.first(); rset.isRowPresent(); rset.next())
		{
			if (key.equals(getValue(rset, keyCol)))
			{
				return getValue(rset, valueCol);
			}
		}
		return null;
	}
}
