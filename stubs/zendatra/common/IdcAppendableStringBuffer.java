// Stand-in for the host's API (zendatra.common.IdcAppendableStringBuffer): an IdcAppendable that
// appends to a StringBuffer.
package zendatra.common;

public class IdcAppendableStringBuffer implements IdcAppendable
{
	public StringBuffer m_buffer;

	public IdcAppendableStringBuffer(StringBuffer buffer)
	{
		m_buffer = buffer;
	}

	public IdcAppendable append(String text)
	{
		m_buffer.append(text);
		return this;
	}

	public IdcAppendable append(char c)
	{
		m_buffer.append(c);
		return this;
	}

	public String toString()
	{
		return m_buffer.toString();
	}
}
