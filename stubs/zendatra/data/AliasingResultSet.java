// Stand-in for the host's API (zendatra.data.AliasingResultSet): a view of another result set in
// which fields can also be reached by other names. The map lists "alias:field" pairs (or
// "alias=field"), comma separated: asking for the alias gives the field.
package zendatra.data;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import zendatra.common.IdcDateFormat;

public class AliasingResultSet implements ResultSet
{
	protected ResultSet m_rset;
	protected Map<String, String> m_aliases = new HashMap<String, String>();

	public void init(ResultSet rset, String map)
	{
		m_rset = rset;
		m_aliases.clear();
		for (String pair : map == null ? new String[0] : map.split(","))
		{
			int sep = pair.indexOf(':') >= 0 ? pair.indexOf(':') : pair.indexOf('=');
			if (sep > 0)
			{
				m_aliases.put(pair.substring(0, sep).trim(), pair.substring(sep + 1).trim());
			}
		}
	}

	/** The field of the underlying set that name stands for. */
	protected String resolve(String name)
	{
		String field = m_aliases.get(name);
		return field == null ? name : field;
	}

	public boolean first()
	{
		return m_rset.first();
	}

	public boolean next()
	{
		return m_rset.next();
	}

	public boolean isRowPresent()
	{
		return m_rset.isRowPresent();
	}

	public boolean isEmpty()
	{
		return m_rset.isEmpty();
	}

	public int getNumFields()
	{
		return m_rset.getNumFields();
	}

	public String getFieldName(int index)
	{
		return m_rset.getFieldName(index);
	}

	public boolean getFieldInfo(String name, FieldInfo info)
	{
		return m_rset.getFieldInfo(resolve(name), info);
	}

	public void getIndexFieldInfo(int index, FieldInfo info)
	{
		m_rset.getIndexFieldInfo(index, info);
	}

	public String getStringValue(int index)
	{
		return m_rset.getStringValue(index);
	}

	public String getStringValueByName(String name)
	{
		return m_rset.getStringValueByName(resolve(name));
	}

	public Date getDateValue(int index)
	{
		return m_rset.getDateValue(index);
	}

	public Date getDateValueByName(String name)
	{
		return m_rset.getDateValueByName(resolve(name));
	}

	public IdcDateFormat getDateFormat()
	{
		return m_rset.getDateFormat();
	}

	public void setDateFormat(IdcDateFormat format)
	{
		m_rset.setDateFormat(format);
	}
}
