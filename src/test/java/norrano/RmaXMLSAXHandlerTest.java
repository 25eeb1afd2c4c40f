/*
 * Feeds a small records XML through a namespace-aware SAX reader into RmaXMLSAXHandler. The
 * handler is configured by maps cached on a Service, and the test checks the DataBinder that
 * generateDocInfo builds from what was parsed.
 */
package norrano;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import zendatra.data.DataBinder;
import zendatra.data.DataResultSet;
import zendatra.server.Service;
import zendatra.shared.SharedObjects;

class RmaXMLSAXHandlerTest
{
	/**
	 * A record's mapped elements become DOC_INFO fields (a repeated element joined with commas),
	 * and its embedded file is decoded into the primary file even when its text arrives in pieces
	 * that are not whole 4-character groups (here the comment splits it after 5 characters).
	 */
	@Test
	void recordElementsAndEmbeddedFileBecomeDocInfo(@TempDir Path dir) throws Exception
	{
		Service service = new Service();
		// Each map goes in under the cache key the handler looks up. Record is the top-level
		// element, and Title, Keyword and Content are its mapped children.
		service.setCachedObject("TopLevelMappedNodes", map("Record", "Record"));
		service.setCachedObject("ElementsMappedInMap", map("Title", "Record", "Keyword", "Record", "Content", "Record"));
		service.setCachedObject("RecordElementMappedToFields", map("Title", "dDocTitle", "Keyword", "xKeywords", "Content", "primaryFile"));
		service.setCachedObject("RecordAttributesMappedToFields", map("name", "dOriginalName", "ext", "dExtension"));
		// DocMetaDefinition is given its columns but no rows.
		SharedObjects.putTable("DocMetaDefinition", new DataResultSet(new String[] { "dName", "dType" }));

		String text = "Hello, records!";
		// "Hello, records!" is 15 bytes, which encode to 20 Base64 characters. Cutting after 5
		// leaves pieces of 5 and 15, neither a multiple of 4.
		String b64 = Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
		Path xml = Files.writeString(dir.resolve("in.xml"), "<Records>\n<Record name='hello.txt' ext='txt'>\n"
			+ "<Title>Annual report</Title><Keyword>tax</Keyword><Keyword>2013</Keyword>\n"
			+ "<Content>" + b64.substring(0, 5) + "<!-- split -->" + b64.substring(5) + "</Content>\n</Record>\n</Records>");

		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XMLReader reader = factory.newSAXParser().getXMLReader();
		RmaXMLSAXHandler handler = new RmaXMLSAXHandler(new DataBinder(), service);
		reader.setContentHandler(handler);
		// generateDocInfo reads what the handler gathered during parsing, so it is called only
		// after parse returns.
		reader.parse(new InputSource(xml.toUri().toString()));
		DataBinder docInfo = handler.generateDocInfo();

		DataResultSet info = (DataResultSet)docInfo.getResultSet("DOC_INFO");
		assertEquals("Annual report", info.getStringValueByName("dDocTitle"));
		assertEquals("tax,2013", info.getStringValueByName("xKeywords"));
		// The name attribute supplies primaryFile. The decoded bytes go to a file whose path ends
		// in .txt, matching the ext attribute.
		assertEquals("hello.txt", docInfo.getLocal("primaryFile"));
		String path = docInfo.getLocal("primaryFile:Path");
		assertTrue(path.endsWith(".txt"));
		assertEquals(text, Files.readString(Paths.get(path)));
		// Only the XML sits in the @TempDir, so the decoded file is removed here.
		Files.delete(Paths.get(path));
	}

	/**
	 * Pairs alternating keys and values. An odd count fails at i + 1 with
	 * ArrayIndexOutOfBoundsException.
	 */
	private static Map<String, String> map(String... keysAndValues)
	{
		Map<String, String> m = new HashMap<String, String>();
		for (int i = 0; i < keysAndValues.length; i += 2)
		{
			m.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return m;
	}
}
