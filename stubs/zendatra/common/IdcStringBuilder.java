// Stand-in for the host's API (zendatra.common.IdcStringBuilder): the host's string builder, a
// growing text that can be appended to and inserted into.
package zendatra.common;

/**
 * Keeps its text in a StringBuilder and passes appends, inserts, length and character reads
 * straight to it; appends and inserts return this builder for chaining.
 */
public class IdcStringBuilder implements IdcAppendable, CharSequence
{
	protected StringBuilder m_text = new StringBuilder();

	public IdcStringBuilder()
	{
	}

	public IdcStringBuilder(String text)
	{
		m_text.append(text);
	}

	public IdcStringBuilder append(String text)
	{
		m_text.append(text);
		return this;
	}

	public IdcStringBuilder append(char c)
	{
		m_text.append(c);
		return this;
	}

	public IdcStringBuilder append(CharSequence text)
	{
		m_text.append(text);
		return this;
	}

	public IdcStringBuilder append(Object o)
	{
		m_text.append(o);
		return this;
	}

	public IdcStringBuilder insert(int offset, char c)
	{
		m_text.insert(offset, c);
		return this;
	}

	public IdcStringBuilder insert(int offset, String text)
	{
		m_text.insert(offset, text);
		return this;
	}

	public int length()
	{
		return m_text.length();
	}

	public char charAt(int index)
	{
		return m_text.charAt(index);
	}

	public CharSequence subSequence(int start, int end)
	{
		return m_text.subSequence(start, end);
	}

	public void setLength(int length)
	{
		m_text.setLength(length);
	}

	public String toString()
	{
		return m_text.toString();
	}
}
