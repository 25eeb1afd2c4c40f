// Stand-in for the host's API (zendatra.resource.XmlDataMerger): parses XML into a tree of
// PropertiesTreeNode (tag, attributes, text, child elements).
package zendatra.resource;

import java.io.Reader;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Vector;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import zendatra.common.LocaleUtils;
import zendatra.common.PropertiesTreeNode;
import zendatra.data.DataException;

public class XmlDataMerger
{
	protected Vector m_nodes = new Vector();

	public void parse(Reader reader, Object cxt) throws DataException
	{
		final Deque<PropertiesTreeNode> stack = new ArrayDeque<PropertiesTreeNode>();
		final Deque<StringBuilder> text = new ArrayDeque<StringBuilder>();
		DefaultHandler handler = new DefaultHandler()
		{
			public void startElement(String uri, String local, String qName, Attributes atts)
			{
				PropertiesTreeNode node = new PropertiesTreeNode(qName);
				for (int i = 0; i < atts.getLength(); i++)
				{
					node.m_properties.put(atts.getQName(i), atts.getValue(i));
				}
				(stack.isEmpty() ? m_nodes : stack.peek().m_subNodes).add(node);
				stack.push(node);
				text.push(new StringBuilder());
			}

			public void characters(char[] ch, int start, int length)
			{
				if (!text.isEmpty())
				{
					text.peek().append(ch, start, length);
				}
			}

			public void endElement(String uri, String local, String qName)
			{
				stack.pop().m_value = text.pop().toString().trim();
			}
		};
		try
		{
			SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(reader), handler);
		}
		catch (Exception e)
		{
			throw new DataException(LocaleUtils.encodeMessage("syUnableToParseXml", e.getMessage()), e);
		}
	}

	public List getNodes()
	{
		return m_nodes;
	}

	/** The first node named name, searching the nodes and their children depth first; or null. */
	public PropertiesTreeNode findNode(List nodes, String name)
	{
		for (Object o : nodes)
		{
			PropertiesTreeNode node = (PropertiesTreeNode)o;
			if (node.m_name.equals(name))
			{
				return node;
			}
			PropertiesTreeNode found = findNode(node.m_subNodes, name);
			if (found != null)
			{
				return found;
			}
		}
		return null;
	}
}
