/*
 * Exercises the XmlDocHelper methods through XmlJavaDocHelper: parsing text and streams with
 * namespaces, validation against the schema /note.xsd, document creation and indented output. It
 * also covers XPath with a fixed prefix mapping and concurrent use of
 * SynchronizedXmlJavaDocHelper. Sample documents come from note(), which puts the to and count
 * elements in the default namespace urn:note. The schema accepts a numeric count and rejects a
 * note without its child elements.
 */
package hmi.dom.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPathConstants;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class XmlDocHelperTest
{
    private static final String SCHEMA = "/note.xsd";

    /**
     * Maps only the prefix n to urn:note; every other prefix gets null.
     */
    private static final NamespaceContext NS = new NamespaceContext()
    {
        @Override
        public String getNamespaceURI(String prefix)
        {
            return "n".equals(prefix) ? "urn:note" : null;
        }

        @Override
        public String getPrefix(String namespaceURI)
        {
            return null;
        }

        @Override
        public Iterator<String> getPrefixes(String namespaceURI)
        {
            return null;
        }
    };

    private final XmlDocHelper helper = new XmlJavaDocHelper();

    /**
     * Values are inserted without escaping, so callers pass plain text such as Ann or 4.
     */
    private static String note(String to, String count)
    {
        return "<note xmlns=\"urn:note\"><to>" + to + "</to><count>" + count + "</count></note>";
    }

    private static ByteArrayInputStream stream(String xml)
    {
        return new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void parsesTextNamespaceAwareAndRejectsMalformedText() throws Exception
    {
        Element root = helper.parseDocument(note("Ann", "3")).getDocumentElement();
        assertEquals("urn:note", root.getNamespaceURI());
        assertEquals("note", root.getLocalName());
        // The to element is never closed, so the text is not well-formed.
        assertThrows(ParseException.class, () -> helper.parseDocument("<note><to>Ann</note>"));
    }

    @Test
    void parsesStreamValidatingOnlyWhenSchemaIsNamed() throws Exception
    {
        Document doc = helper.parseDocument(stream(note("Bob", "4")), SCHEMA);
        // getFirstChild is the to element only because note() puts no whitespace between elements.
        assertEquals("Bob", doc.getDocumentElement().getFirstChild().getTextContent());

        ValidateException ex = assertThrows(ValidateException.class,
                () -> helper.parseDocument(stream(note("Bob", "four")), SCHEMA));
        // ValidateException puts the schema name into its message, which this check relies on.
        assertTrue(ex.getMessage().contains(SCHEMA), ex.getMessage());

        // With a null schema the same non-numeric count parses, so validation runs only when a
        // schema is named.
        assertEquals("four", helper.parseDocument(stream(note("Bob", "four")), null)
                .getDocumentElement().getLastChild().getTextContent());
        assertThrows(ParseException.class, () -> helper.parseDocument(stream("<note>"), null));
    }

    @Test
    void validatesText() throws Exception
    {
        helper.validate(note("Cy", "5"), SCHEMA);
        ValidateException ex = assertThrows(ValidateException.class, () -> helper.validate("<note xmlns=\"urn:note\"/>", SCHEMA));
        assertTrue(ex.getMessage().contains(SCHEMA), ex.getMessage());
    }

    @Test
    void createsDocumentAndWritesIndentedText() throws Exception
    {
        Document doc = helper.createDocument();
        Element root = doc.createElementNS("urn:note", "note");
        root.appendChild(doc.createElementNS("urn:note", "to")).setTextContent("Dee");
        doc.appendChild(root);
        String text = helper.transformToString(doc);
        // The expected output uses two-space indentation and newline breaks; contains rather than
        // equals allows other text around the element.
        assertTrue(text.contains("<note xmlns=\"urn:note\">\n  <to>Dee</to>\n</note>"), text);
        // Parsing the output again checks that it is well-formed; trim removes the indentation
        // whitespace that getTextContent returns around Dee.
        assertEquals("Dee", helper.parseDocument(text).getDocumentElement().getTextContent().trim());
    }

    @Test
    void evaluatesXPathWithNamespacePrefixes() throws Exception
    {
        Document doc = helper.parseDocument(note("Eve", "6"));
        // Multiplying by 1 turns the count text 6 into a number, which NUMBER returns as the
        // Double 6.0.
        assertEquals(6.0, helper.evaluate(NS, "/n:note/n:count * 1", doc, XPathConstants.NUMBER));
        // Unprefixed steps match only elements in no namespace, so nothing matches and the string
        // result is empty.
        assertEquals("", helper.evaluate(NS, "/note/to", doc, XPathConstants.STRING));
    }

    @Test
    void synchronizedHelperGivesEachThreadItsOwnResult() throws Exception
    {
        // Four threads share one instance across 40 tasks. Each task parses, writes out, validates
        // again and queries its own document. Every future must return its own t index, so a
        // result mixed up between tasks fails the test.
        XmlDocHelper shared = new SynchronizedXmlJavaDocHelper();
        ExecutorService pool = Executors.newFixedThreadPool(4);
        List<Future<String>> results = new ArrayList<Future<String>>();
        for (int i = 0; i < 40; i++)
        {
            final String to = "t" + i;
            results.add(pool.submit(() ->
            {
                Document doc = shared.parseDocument(stream(note(to, "1")), SCHEMA);
                shared.validate(shared.transformToString(doc), SCHEMA);
                return (String) shared.evaluate(NS, "/n:note/n:to", doc, XPathConstants.STRING);
            }));
        }
        for (int i = 0; i < 40; i++)
        {
            // get rethrows any failure inside a task as an ExecutionException, which fails the
            // test.
            assertEquals("t" + i, results.get(i).get());
        }
        // Shutdown comes after every future has been read, so all tasks have already finished.
        pool.shutdown();
    }
}
