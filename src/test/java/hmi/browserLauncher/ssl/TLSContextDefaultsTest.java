/*
 * Checks what TLSContext does when neither settings file exists. It should re-enable TLSv1 and
 * TLSv1.1 and remove SHA1 from the certpath and jar disabled lists. It should also write those two
 * changed lists to the override file and give a context whose default protocols run from TLSv1.3
 * down to TLSv1.
 */
package hmi.browserLauncher.ssl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.io.FileInputStream;
import java.security.Security;
import java.util.Arrays;
import java.util.Properties;

import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.Test;

/**
 * Runs in a JVM of its own (see pom.xml): TLSContext applies its settings once, at class load.
 */
class TLSContextDefaultsTest
{
    /**
     * Loads a properties file into a new Properties object and throws if the file is missing;
     * TLSContextFileTest also uses it.
     */
    static Properties load(File file) throws Exception
    {
        Properties p = new Properties();
        try (FileInputStream in = new FileInputStream(file))
        {
            p.load(in);
        }
        return p;
    }

    @Test
    void defaultsReenableOldAlgorithmsAndContextUsesConfiguredProtocols() throws Exception
    {
        File override = new File("java-security-override.properties");
        // Both files are deleted before the first use of TLSContext, so its class load sees no
        // settings and the override file read later is the one it wrote.
        new File("security.properties").delete();
        override.delete();

        SSLContext context = TLSContext.getSSLContext();

        assertEquals("TLSv1.3,TLSv1.2,TLSv1.1,TLSv1", System.getProperty("https.protocols"));
        assertEquals("TLSv1.3,TLSv1.2,TLSv1.1,TLSv1", System.getProperty("jdk.tls.client.protocols"));
        for (String entry : Security.getProperty("jdk.tls.disabledAlgorithms").split(","))
        {
            // Each entry is trimmed because the disabled list separates items with a comma and a
            // space.
            assertFalse(Arrays.asList("TLSv1", "TLSv1.1").contains(entry.trim()), entry);
        }
        Properties written = load(override);
        // Exactly two keys are expected: the certpath and jar lists, not the TLS list.
        assertEquals(2, written.size());
        for (String key : new String[] {"jdk.certpath.disabledAlgorithms", "jdk.jar.disabledAlgorithms"})
        {
            assertFalse(Security.getProperty(key).contains("SHA1"), key);
            assertEquals(Security.getProperty(key), written.getProperty(key));
        }

        assertEquals("TLS", context.getProtocol());
        // The context must be initialized before its default parameters can be read; the expected
        // order matches the https.protocols value checked above.
        context.init(null, null, null);
        assertArrayEquals(new String[] {"TLSv1.3", "TLSv1.2", "TLSv1.1", "TLSv1"},
                context.getDefaultSSLParameters().getProtocols());
    }
}
