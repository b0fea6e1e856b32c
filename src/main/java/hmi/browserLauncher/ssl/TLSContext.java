/*
 * Adjusts the JVM's TLS and certificate-path settings once, when the class is first initialized,
 * and creates TLS contexts. Three flags control it: re-enable SHA1, re-enable TLSv1 and TLSv1.1,
 * and offer TLSv1.3. Each flag is read from a system property, then from ./security.properties,
 * then from a built-in default. The static block logs the starting settings and edits the
 * disabled-algorithm security properties. It then stores the SHA1 result in
 * ./java-security-override.properties, sets the client protocol list and logs the resulting state,
 * including the protocols a fresh context supports.
 */
package hmi.browserLauncher.ssl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.net.ssl.SSLContext;

public class TLSContext
{
    private static final Logger LOGGER = Logger.getLogger(TLSContext.class.getName());
    /**
     * These fallbacks apply when a flag is set neither as a system property nor in the file. All
     * three are true, so an unconfigured run gets every relaxation.
     */
    private static final boolean reenableSHA1_default = true;
    private static final boolean reenableTLS1_default = true;
    private static final boolean activateTLSv3Client_default = true;

    static
    {
        try
        {
            String lineSep = System.getProperty("line.separator");
            String sep = "=====================================================================================" + lineSep;
            String sslInfo = lineSep + sep + "Initial SSL Security/System settings:" + lineSep + sep +
                    "jdk.certpath.disabledAlgorithms: " + Security.getProperty("jdk.certpath.disabledAlgorithms") + lineSep +
                    "jdk.jar.disabledAlgorithms: " + Security.getProperty("jdk.jar.disabledAlgorithms") + lineSep +
                    "jdk.tls.disabledAlgorithms: " + Security.getProperty("jdk.tls.disabledAlgorithms") + lineSep +
                    "https.protocols: " + System.getProperty("https.protocols") + lineSep +
                    "jdk.tls.client.protocols: " + System.getProperty("jdk.tls.client.protocols") + lineSep + sep;
            LOGGER.info(sslInfo);

            // A system property wins over the file, which is consulted only for a flag whose
            // system property is absent.
            Optional<String> reenableSHA1 = Optional.ofNullable(System.getProperty("sha.reenableUnsecureSHA_Algorithms"));
            Optional<String> reenableTLS1 = Optional.ofNullable(System.getProperty("tls_v1.reenableUnsecureTLSAlgorithms"));
            Optional<String> activateTLSv3Client = Optional.ofNullable(System.getProperty("tls_v3.client.activate"));

            // The path is resolved against the working directory. A missing or unreadable file is
            // skipped silently and leaves the flags as they were.
            try(FileInputStream in = new FileInputStream("./security.properties"))
            {
                Properties p = new Properties();
                p.load(in);
                if(!reenableSHA1.isPresent())
                {
                    reenableSHA1 = Optional.ofNullable(p.getProperty("sha.reenableUnsecureSHA_Algorithms"));
                }
                if(!reenableTLS1.isPresent())
                {
                    reenableTLS1 = Optional.ofNullable(p.getProperty("tls_v1.reenableUnsecureTLSAlgorithms"));
                }
                if(!activateTLSv3Client.isPresent())
                {
                    activateTLSv3Client = Optional.ofNullable(p.getProperty("tls_v3.client.activate"));
                }
            }
            catch(IOException ex)
            {
                // ignore
            }

            // Boolean.parseBoolean gives true only for "true" in any letter case. A present but
            // misspelled value therefore turns the relaxation off instead of falling back to the
            // default.
            boolean bReenableSHA1 = reenableSHA1.map(Boolean::parseBoolean).orElse(reenableSHA1_default);
            if(bReenableSHA1)
            {
                // removeFromCSV drops every entry that contains SHA1 anywhere, including entries
                // that carry extra constraints.
                Security.setProperty("jdk.certpath.disabledAlgorithms",
                                     removeFromCSV(Security.getProperty("jdk.certpath.disabledAlgorithms"), "SHA1"));
                Security.setProperty("jdk.jar.disabledAlgorithms", removeFromCSV(Security.getProperty("jdk.jar.disabledAlgorithms"), "SHA1"));
            }
            File jsop = new File("./java-security-override.properties");
            // The override file is rewritten when SHA1 is re-enabled and also whenever it already
            // exists. In the second case, with SHA1 not re-enabled, it is stored with no
            // properties, which clears earlier values.
            if(bReenableSHA1 || jsop.exists())
            {
                try(FileOutputStream os = new FileOutputStream(jsop))
                {
                    // The lock stays on the file's channel until the try block closes the stream.
                    os.getChannel().lock();
                    Properties p = new Properties();
                    if(bReenableSHA1)
                    {
                        p.setProperty("jdk.certpath.disabledAlgorithms", Security.getProperty("jdk.certpath.disabledAlgorithms"));
                        p.setProperty("jdk.jar.disabledAlgorithms", Security.getProperty("jdk.jar.disabledAlgorithms"));
                    }
                    p.store(os, null);
                }
                catch(Exception ex)
                {
                    LOGGER.log(Level.WARNING, ex.toString());
                }
            }

            // TLSv1.2 is always offered; older versions are appended and TLSv1.3 goes to the
            // front. With every flag true the list becomes TLSv1.3,TLSv1.2,TLSv1.1,TLSv1.
            List<String> tlsClientProtocols = new ArrayList<String>();
            tlsClientProtocols.add("TLSv1.2");

            if(reenableTLS1.map(Boolean::parseBoolean).orElse(reenableTLS1_default))
            {
                String disabledAlgorithms = Security.getProperty("jdk.tls.disabledAlgorithms");
                // Matching is by substring, so the later removal of TLSv1 also drops any listed
                // entry containing it, such as TLSv1.2 or TLSv1.3.
                disabledAlgorithms = removeFromCSV(disabledAlgorithms, "TLSv1.1");
                disabledAlgorithms = removeFromCSV(disabledAlgorithms, "TLSv1");
                Security.setProperty("jdk.tls.disabledAlgorithms", disabledAlgorithms);

                tlsClientProtocols.add("TLSv1.1");
                tlsClientProtocols.add("TLSv1");
            }

            if(activateTLSv3Client.map(Boolean::parseBoolean).orElse(activateTLSv3Client_default))
            {
                tlsClientProtocols.add(0, "TLSv1.3");
            }

            String clientProtocols = tlsClientProtocols.stream().collect(Collectors.joining(","));

            // The HttpsURLConnection property and the JSSE client property receive the same
            // comma-joined list.
            System.setProperty("https.protocols", clientProtocols);
            System.setProperty("jdk.tls.client.protocols", clientProtocols);

            // This summary is logged only when at least one flag was given explicitly, and it
            // shows just the settings tied to those flags. Defaults applied silently do not appear
            // here.
            if(Stream.of(reenableTLS1,reenableSHA1,activateTLSv3Client).anyMatch(o -> o.isPresent()))
            {
                StringBuilder overrideInfo = new StringBuilder(lineSep + sep);
                overrideInfo.append("Override SSL Security/System settings:").append(lineSep);
                overrideInfo.append(sep);
                reenableSHA1.ifPresent(s -> {
                    overrideInfo.append("jdk.certpath.disabledAlgorithms: ").append(Security.getProperty("jdk.certpath.disabledAlgorithms")).append(lineSep);
                    overrideInfo.append("jdk.jar.disabledAlgorithms: ").append(Security.getProperty("jdk.jar.disabledAlgorithms")).append(lineSep);
                });
                reenableTLS1.ifPresent(s -> {
                    overrideInfo.append("jdk.tls.disabledAlgorithms: ").append(Security.getProperty("jdk.tls.disabledAlgorithms")).append(lineSep);
                    });
                activateTLSv3Client.ifPresent(s -> {
                    overrideInfo.append("https.protocols: ").append(System.getProperty("https.protocols")).append(lineSep);
                    overrideInfo.append("jdk.tls.client.protocols: ").append(System.getProperty("jdk.tls.client.protocols")).append(lineSep);
                    });
               
                overrideInfo.append(sep);
                LOGGER.info(overrideInfo.toString());
            }
            // The value stays "None" if creating or initializing the context fails. The failure is
            // logged and the final summary is still written.
            String sslProtocols = "None";
            try
            {
                SSLContext context = getSSLContext();
                // Null arguments make init use the default key managers, trust managers and random
                // source, which is enough to query the supported parameters.
                context.init(null,null,null);
                sslProtocols = Stream.of(context.getSupportedSSLParameters().getProtocols()).collect(Collectors.joining(","));
            }
            catch(Exception ex)
            {
                LOGGER.log(Level.WARNING, ex.toString());
            }
            sslInfo = lineSep + sep + "this JVM's SSL Security/System settings are now:" + lineSep + sep +
                    "jdk.certpath.disabledAlgorithms: " + Security.getProperty("jdk.certpath.disabledAlgorithms") + lineSep +
                    "jdk.jar.disabledAlgorithms: " + Security.getProperty("jdk.jar.disabledAlgorithms") + lineSep +
                    "jdk.tls.disabledAlgorithms: " + Security.getProperty("jdk.tls.disabledAlgorithms") + lineSep +
                    "supported SSL protocols: " + sslProtocols + lineSep +
                    "https.protocols: " + System.getProperty("https.protocols") + lineSep +
                    "jdk.tls.client.protocols: " + System.getProperty("jdk.tls.client.protocols") + lineSep + sep;
            LOGGER.info(sslInfo);
        }
        catch(Exception ex)
        {
            // Any exception stops the remaining steps: settings changed before it stay in effect,
            // and later ones are never applied.
            LOGGER.log(Level.WARNING,ex.toString(),ex);
        }
    }
    
    /**
     * Splits on commas without trimming and keeps entries that do not contain part. For example,
     * "MD2, SHA1 jdkCA, RSA keySize < 1024" with SHA1 becomes "MD2, RSA keySize < 1024". A null
     * csv throws NullPointerException; removing every entry gives an empty string.
     */
    private static String removeFromCSV(String csv,String part)
    {
        return Stream.of(csv.split(",")).filter(value -> (!value.contains(part))).collect(Collectors.joining(","));
    }
    
    /**
     * Each call returns a new, uninitialized context for the generic TLS protocol, which callers
     * must init. A first call runs the static block beforehand, so the settings above are already
     * applied.
     */
    static public SSLContext getSSLContext() throws NoSuchAlgorithmException
    {
        return SSLContext.getInstance("TLS");
    }
}
