/*
 * Command-line demonstration of the library. It prints the default protocols of the TLS context
 * and unpacks the archive named by the first argument into a temporary jar, then lists that jar's
 * entries. It then parses the XML file named by the second argument, validating it only when a
 * fourth argument names a schema. Finally it prints the string result of the XPath given as the
 * third argument and the document written back as text. The first three arguments are read by
 * position without checks, so a shorter argument list throws ArrayIndexOutOfBoundsException.
 */
import hmi.browserLauncher.ssl.TLSContext;
import hmi.common.utils.jar.PackUtilities;
import hmi.dom.base.SynchronizedXmlJavaDocHelper;
import hmi.dom.base.XmlDocHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.Iterator;
import java.util.jar.JarFile;

import javax.net.ssl.SSLContext;
import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPathConstants;

import org.glavo.pack200.Pack200;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Example use of the library: Example archive(.jar|.pack|.pack.gz) file.xml xpath [/schema.xsd]
 * A prefix in the XPath resolves as declared on the document's root element, else to its default namespace.
 */
public class Example
{
    public static void main(String[] args) throws Exception
    {
        SSLContext context = TLSContext.getSSLContext();
        // Passing nulls makes the context use the default key managers, trust managers and random
        // source; getDefaultSSLParameters throws IllegalStateException on a context that is not
        // initialized.
        context.init(null, null, null);
        System.out.println("TLS protocols: " + String.join(",", context.getDefaultSSLParameters().getProtocols()));

        File jar = File.createTempFile("extracted", ".jar");
        // deleteOnExit removes the file only when the JVM exits, so the jar stays readable for the
        // listing below.
        jar.deleteOnExit();
        try (InputStream in = new FileInputStream(args[0]))
        {
            PackUtilities.extract(Pack200.newUnpacker(), in, jar);
        }
        try (JarFile file = new JarFile(jar))
        {
            System.out.println("Entries of " + args[0] + ":");
            // Collections.list copies the JarFile enumeration into a list so forEach can be used.
            Collections.list(file.entries()).forEach(e -> System.out.println("  " + e.getName()));
        }

        XmlDocHelper helper = new SynchronizedXmlJavaDocHelper();
        Document doc;
        try (InputStream in = new FileInputStream(args[1]))
        {
            // Without a fourth argument null is passed, which parses the file without validation.
            doc = helper.parseDocument(in, args.length > 3 ? args[3] : null);
        }
        Element root = doc.getDocumentElement();
        NamespaceContext ns = new NamespaceContext()
        {
            @Override
            public String getNamespaceURI(String prefix)
            {
                String uri = root.lookupNamespaceURI(prefix);
                // An undeclared prefix falls back to the root's default namespace: with root
                // xmlns="urn:note", the x in /x:note resolves to urn:note. If neither lookup
                // succeeds, null is returned.
                return uri != null ? uri : root.lookupNamespaceURI(null);
            }

            @Override
            public String getPrefix(String namespaceURI)
            {
                // XPath resolves prefixes through getNamespaceURI, so the reverse lookups here
                // just return null.
                return null;
            }

            @Override
            public Iterator<String> getPrefixes(String namespaceURI)
            {
                return null;
            }
        };
        // XPathConstants.STRING yields the string value of the first matching node, or an empty
        // string when nothing matches.
        System.out.println("XPath " + args[2] + ": " + helper.evaluate(ns, args[2], doc, XPathConstants.STRING));
        System.out.print(helper.transformToString(doc));
    }
}
