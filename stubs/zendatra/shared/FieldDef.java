// Stand-in for the host's API (zendatra.shared.FieldDef): a field shown on a page: its name and
// its caption (a locale key or text).
package zendatra.shared;

public class FieldDef
{
	public String m_name;
	public String m_caption;

	public FieldDef(String name, String caption)
	{
		m_name = name;
		m_caption = caption;
	}
}
