// Stand-in for the host's API (zendatra.util.IdcMessage): a message key with its arguments.
package zendatra.util;

import zendatra.common.LocaleUtils;

public class IdcMessage
{
	public String m_msgKey;
	public Object[] m_args;

	public IdcMessage(String key, Object... args)
	{
		m_msgKey = key;
		m_args = args;
	}

	public String toString()
	{
		return LocaleUtils.encodeMessage(m_msgKey, null, m_args);
	}
}
