package norrano;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.SAXException;

class RmaXMLSAXUtilsTest
{
	@Test
	void fileThatBreaksTheSchemaIsRefused(@TempDir Path dir) throws Exception
	{
		Path xsd = Files.writeString(dir.resolve("s.xsd"), "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>"
			+ "<xs:element name='series'><xs:complexType><xs:sequence><xs:element name='name' type='xs:string'/>"
			+ "</xs:sequence></xs:complexType></xs:element></xs:schema>");
		Path good = Files.writeString(dir.resolve("good.xml"), "<series><name>S1</name></series>");
		Path bad = Files.writeString(dir.resolve("bad.xml"), "<series><title>S1</title></series>");

		RmaXMLSAXUtils.validateXMLFileUsingXSDSchema(good.toString(), xsd.toString());
		assertThrows(SAXException.class, () -> RmaXMLSAXUtils.validateXMLFileUsingXSDSchema(bad.toString(), xsd.toString()));
	}
}
