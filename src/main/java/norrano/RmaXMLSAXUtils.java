/*
 * Validates a file-plan XML file against an XSD schema with the standard JAXP validation API,
 * throwing on the first violation.
 */
package norrano;

import java.io.File;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.xml.sax.SAXException;

/**
 * XML helpers of the import/export of the file plan.
 */
public class RmaXMLSAXUtils
{
    /**
     * Validates the XML file against the XSD schema file. A file that breaks the schema, or that
     * is not well formed, raises the SAXException of the first fault; a file that cannot be read
     * raises an IOException.
     */
    public static void validateXMLFileUsingXSDSchema(String xmlPath, String xsdPath)
        throws SAXException, java.io.IOException
    {
        SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
        // The schema is compiled anew on every call; nothing is cached between validations.
        Schema schema = factory.newSchema(new File(xsdPath));
        Validator validator = schema.newValidator();
        // An empty allowed-protocol list makes the validator refuse to fetch any external DTD the
        // XML file refers to.
        validator.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        validator.validate(new StreamSource(new File(xmlPath)));
    }
}
