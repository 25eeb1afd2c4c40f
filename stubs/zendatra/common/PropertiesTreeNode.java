// Stand-in for the host's API (zendatra.common.PropertiesTreeNode): one element of a parsed XML
// tree: its tag, attributes, text and child elements.
package zendatra.common;

import java.util.Properties;
import java.util.Vector;

public class PropertiesTreeNode
{
	public String m_name;
	public String m_value = "";
	public Properties m_properties = new Properties();
	public Vector m_subNodes = new Vector();

	public PropertiesTreeNode(String name)
	{
		m_name = name;
	}
}
