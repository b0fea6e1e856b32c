/*
 * Defines the DOM operations used across this package: creating, parsing, schema validation,
 * serialization to text and XPath evaluation.
 */
package hmi.dom.base;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;

public interface XmlDocHelper
{
    Document createDocument();

    Document parseDocument(String source) throws ParseException;
    
    /**
     * In XmlJavaDocHelper a null schemaName skips validation and parses the stream directly.
     */
    Document parseDocument(InputStream source, String schemaName) throws IOException, ParseException, ValidateException;

    String transformToString(Document doc);

    void validate(String data, String schemaName) throws ValidateException;

    Object evaluate(NamespaceContext nsContext, String xpath, Object node,
            QName qname) throws XPathExpressionException;

}
