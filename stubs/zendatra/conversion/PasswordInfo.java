// Stand-in for the host's API (zendatra.conversion.PasswordInfo): a text to encrypt or decrypt,
// with the category and algorithm of the master key and the key itself.
package zendatra.conversion;

public class PasswordInfo
{
	public String m_category;
	public String m_encoding;
	public String m_password;
	public String m_key;

	public PasswordInfo(String category, String encoding, String password)
	{
		m_category = category;
		m_encoding = encoding;
		m_password = password;
	}
}
