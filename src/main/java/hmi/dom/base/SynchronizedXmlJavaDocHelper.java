/*
 * Serializes all six XmlDocHelper operations on a single private XmlJavaDocHelper, so several
 * threads can share one instance. Each call runs only while it holds the wrapper's monitor.
 */
package hmi.dom.base;

import com.google.gwt.core.shared.GwtIncompatible;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;

@GwtIncompatible
public class SynchronizedXmlJavaDocHelper 
    implements XmlDocHelper
{
    /**
     * Each wrapper owns its own delegate, so locking one wrapper never blocks another.
     */
    private final XmlJavaDocHelper helper = new XmlJavaDocHelper();
    /**
     * The lock is the wrapper object itself. Any code that synchronizes on the wrapper also blocks
     * these calls for as long as it holds it.
     */
    private final Object mutex = this;
    
    @Override
    public Document createDocument()
    {
        synchronized(mutex)
        {
            return helper.createDocument();
        }
    }

    @Override
    public Object evaluate(NamespaceContext nsContext, String xpath, Object node, QName qname) throws XPathExpressionException
    {
        synchronized(mutex)
        {
            return helper.evaluate(nsContext, xpath, node, qname);
        }
    }

    @Override
    public Document parseDocument(String source) throws ParseException
    {
        synchronized(mutex)
        {
            return helper.parseDocument(source);
        }
    }

    @Override
    public Document parseDocument(InputStream source, String schemaName) throws ParseException, ValidateException, IOException
    {
        synchronized(mutex)
        {
            return helper.parseDocument(source, schemaName);
        }
    }

    @Override
    public String transformToString(Document doc)
    {
        synchronized(mutex)
        {
            return helper.transformToString(doc);
        }
    }

    @Override
    public void validate(String data, String schemaName) throws ValidateException
    {
        synchronized(mutex)
        {
            helper.validate(data, schemaName);
        }
    }
    
}
