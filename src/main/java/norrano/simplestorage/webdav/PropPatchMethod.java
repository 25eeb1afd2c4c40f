/*
 * Builds a PROPPATCH request whose body is a DAV propertyupdate XML document listing properties to
 * remove and properties to set. The constructor builds the DOM once and serialises it through
 * getDocumentString. It then stores the text as the request entity, so the body is fixed at
 * construction. Any failure while building or serialising is rethrown as an IOException carrying
 * only the message.
 */
package norrano.simplestorage.webdav;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/*
 * The WebDAV PROPPATCH method.
 */
public class PropPatchMethod extends SimpleWebDavMethodBase
{

	private static final String PROP_PATCH_METHOD = "PROPPATCH";

	/**
	 * Every element name carries this literal prefix, and createElement is not namespace-aware.
	 * The prefix is tied to the DAV: namespace only by the xmlns:D attribute set on the root
	 * element.
	 */
	private static final String XMLNS_PREFIX = "D:";
	private static final String XMLNS_ATTRIBUTE_STRING = "xmlns:D";
	private static final String XMLNS_ATTRIBUTE_VALUE = "DAV:";
	private static final String PROPERTYUPDATE = XMLNS_PREFIX + "propertyupdate";
	private static final String SET = XMLNS_PREFIX + "set";
	private static final String REMOVE = XMLNS_PREFIX + "remove";
	private static final String PROP = XMLNS_PREFIX + "prop";

	/**
	 * The same encoding is declared in the content type, passed to the request entity and set on
	 * the transformer, so the XML declaration and the bytes sent agree.
	 */
	private static final String ENCODING = "UTF-8";
	private static final String CONTENT_TYPE = "text/xml; charset=" + ENCODING;

	/*
	 * Produces a request body that looks like this:
	 * <D:propertyupdate xmlns:D="DAV:">
	 *   <D:remove>
	 *      <D:prop>
	 *      <D:metadata-key-a />
	 *      <D:metadata-key-b /> ...
	 *      </D:prop>
	 *   </D:remove>
	 *   <D:set>
	 *      <D:prop>
	 *         <D:metadata-key-A>metadata-value-A</D:metadata-key-A>
	 *         <D:metadata-key-B>metadata-value-B</D:metadata-key-B> ...
	 *      </D:prop>
	 *   </D:set>
	 * </D:propertyupdate>
	 * @param uri
	 * @param setProps
	 * @param removeProps
	 * @throws IOException
	 */
	public PropPatchMethod(String uri, Properties setProps, Properties removeProps) throws IOException
	{
		super(uri);

		// Null maps are replaced with empty ones, so a missing map yields an empty remove or set
		// block rather than a NullPointerException.
		if (setProps==null)
			setProps = new Properties();
		if (removeProps==null)
			removeProps = new Properties();

		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.newDocument();

			Element updateEl = document.createElement(PROPERTYUPDATE);
			updateEl.setAttribute(XMLNS_ATTRIBUTE_STRING, XMLNS_ATTRIBUTE_VALUE);
			document.appendChild(updateEl);

			// The remove block is placed before the set block. Both blocks are appended even when
			// no key qualifies, leaving an empty D:prop inside.
			Element remEl = document.createElement(REMOVE);
			Element remNode = document.createElement(PROP);
			remEl.appendChild(remNode);
			for (Enumeration delEnum = removeProps.keys(); delEnum.hasMoreElements(); )
			{
				// Keys are cast to String, and empty keys are skipped. Each key becomes an element
				// name after the prefix; for example, key author gives <D:author/>. Order follows
				// the Properties hash table, not insertion order.
				String key = (String)delEnum.nextElement();
				if (key != null && key.length() > 0)
				{
					Element propEl = document.createElement(XMLNS_PREFIX + key);
					remNode.appendChild(propEl);
				}
			}
			updateEl.appendChild(remEl);

			Element setEl = document.createElement(SET);
			Element setNode = document.createElement(PROP);
			setEl.appendChild(setNode);
			for (Enumeration addEnum = setProps.keys(); addEnum.hasMoreElements(); )
			{
				String key = (String)addEnum.nextElement();
				if (key != null && key.length() > 0)
				{
					// getProperty returns null when the stored value is not a String, and such
					// keys are left out of the set block.
					String value = setProps.getProperty(key);
					if (value != null)
					{
						Element propEl = document.createElement(XMLNS_PREFIX + key);
						propEl.setTextContent(value);
						setNode.appendChild(propEl);
					}
				}
			}
			updateEl.appendChild(setEl);

			setRequestEntity(new StringRequestEntity(getDocumentString(document), CONTENT_TYPE, ENCODING));
		}
		catch (Exception e)
		{
			// Only the message is kept; the original exception is not attached as the cause.
			throw new IOException(e.getMessage());
		}
	}

	@Override
	public String getName()
	{
		return PROP_PATCH_METHOD;
	}

	/**
	 * Serialises the DOM with an identity Transformer, one created with no stylesheet, into a
	 * string. No indenting is requested, so the text has no added whitespace.
	 */
	protected String getDocumentString(Document document) throws TransformerException
	{
		String result = null;

		DOMSource source = new DOMSource(document);
		TransformerFactory factory = TransformerFactory.newInstance();
		Transformer transformer = factory.newTransformer();
		transformer.setOutputProperty(OutputKeys.ENCODING, ENCODING);
		transformer.setOutputProperty(OutputKeys.METHOD, "xml");
		StringWriter writer = new StringWriter();
		StreamResult streamResult = new StreamResult(writer);
		transformer.transform(source, streamResult);
		result = writer.toString();
		return result;
	}

}
