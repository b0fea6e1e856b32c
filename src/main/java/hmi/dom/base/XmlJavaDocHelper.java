/*
 * Implements the XML operations with the JAXP DOM, validation, transform and XPath APIs. Each
 * instance builds one namespace-aware DocumentBuilder that ignores external entities and uses it
 * for every create and parse. Schemas are loaded as class-path resources and compiled once into a
 * cache shared by all instances. With a schema, parseDocument buffers the input and validates it
 * before parsing.
 */
package hmi.dom.base;

import com.google.gwt.core.shared.GwtIncompatible;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

@GwtIncompatible
public class XmlJavaDocHelper implements XmlDocHelper
{
    private final DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();

    public XmlJavaDocHelper()
    {
        try
        {
            // These settings must precede newDocumentBuilder, since the builder takes the
            // factory's configuration when it is created.
            docFactory.setNamespaceAware(true);
            // do not resolve external entities
            docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            docBuilder = docFactory.newDocumentBuilder();
        }
        catch (ParserConfigurationException e)
        {
            // A parser that rejects either feature makes construction fail with an unchecked
            // exception.
            throw new RuntimeException(e);
        }
    }

    /**
     * The cache is static and keyed by resource name. Two threads missing the same name at once
     * may each compile the schema; the later put replaces the earlier one.
     */
    private static final Map<String, Schema> CACHE = new ConcurrentHashMap<String, Schema>();

    /**
     * DocumentBuilder is not thread-safe, so one instance must not parse from several threads at
     * once; SynchronizedXmlJavaDocHelper serializes such use.
     */
    private DocumentBuilder docBuilder;

    @Override
    public Document createDocument()
    {
        return docBuilder.newDocument();
    }
    
    @Override
    public Document parseDocument(String source) throws ParseException
    {
        try
        {
            return docBuilder.parse(new InputSource(new StringReader(source)));
        }
        catch (SAXException ex)
        {
            throw new ParseException(ex);
        }
        catch (IOException ex)
        {
            // Reading from a StringReader is not expected to fail, so this becomes unchecked
            // instead of a ParseException.
            throw new RuntimeException(ex);
        }
    }
    
    @Override
    public Document parseDocument(InputStream source, String schemaName) throws ParseException, ValidateException, IOException
    {
        try
        {
            ByteArrayOutputStream data = null;
            if (schemaName != null)
            {
                // The stream can be read only once, so it is copied into memory and read twice:
                // first by the validator, then by the parser.
                data = new ByteArrayOutputStream();                
                byte[] buffer = new byte[8096];
                while (true)
                {
                    int read = source.read(buffer);
                    if (read == -1)
                        break;
                    else
                        data.write(buffer, 0, read);
                }
                try
                {
                    validateXML(new StreamSource(new ByteArrayInputStream(data.toByteArray())), loadSchema(schemaName));
                }
                catch(SAXException | IOException e)
                {
                    // The input is not kept as text, so the exception carries an empty data
                    // string, whereas validate passes the input.
                    throw new ValidateException(e, "", schemaName);
                }
            }
            // Without a schema the original stream is parsed directly, and its I/O errors
            // propagate as IOException.
            return docBuilder.parse(data == null ? source : new ByteArrayInputStream(data.toByteArray()));
        }
        catch (SAXException ex)
        {
            throw new ParseException(ex);
        }
    }

    @Override
    public void validate(String data, String schemaName) throws ValidateException
    {
        try
        {
            validateXML(new StreamSource(new StringReader(data)), loadSchema(schemaName));
        }
        catch (SAXException | IOException e)
        {
            throw new ValidateException(e, data, schemaName);
        }
    }

    private static void validateXML(Source source, Schema schema) throws SAXException, IOException
    {
        Validator validator = schema.newValidator();
        // An empty value permits no protocol for fetching an external DTD during validation.
        validator.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        validator.validate(source);
    }

    private static Schema loadSchema(String schemaName) throws SAXException
    {
        Schema cached = CACHE.get(schemaName);
        if (cached == null)
        {
            SchemaFactory sf = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
            // getResource resolves a relative name against this class's package and a name
            // starting with / against the class-path root.
            cached = sf.newSchema(XmlJavaDocHelper.class.getResource(schemaName));
            CACHE.put(schemaName, cached);
        }
        return cached;
    }

    @Override
    public String transformToString(Document doc)
    {
        try
        {
            TransformerFactory tFactory = TransformerFactory.newInstance();
            Transformer transformer = tFactory.newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            // This Apache serializer key sets two spaces per nesting level; INDENT alone does not
            // fix the width.
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");

            DOMSource source = new DOMSource(doc);
            StringWriter writer = new StringWriter();
            StreamResult result = new StreamResult(writer);

            transformer.transform(source, result);

            return writer.toString();

        }
        catch (TransformerConfigurationException ex)
        {
            throw new RuntimeException(ex);
        }
        catch (TransformerException ex)
        {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public Object evaluate(NamespaceContext nsContext, String xpath, Object node, QName qname)
            throws XPathExpressionException
    {
        // A new XPath is built per call, so a namespace context never carries over between calls.
        // qname selects the result type, such as a node set or a string.
        XPathFactory fact = XPathFactory.newInstance();
        XPath xPath = fact.newXPath();
        xPath.setNamespaceContext(nsContext);

        return xPath.compile(xpath).evaluate(node, qname);
    }
}
