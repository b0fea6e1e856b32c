/*
 * Checks that a settings file turning all three options off leaves the three disabled-algorithm
 * security properties unchanged and limits client protocols to TLSv1.2. It also checks that an
 * override file that already held an entry is left empty. Both files are written before the first
 * use of TLSContext so that its class load reads them.
 */
package hmi.browserLauncher.ssl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.security.Security;

import org.junit.jupiter.api.Test;

/**
 * Runs in a JVM of its own (see pom.xml): TLSContext applies its settings once, at class load.
 */
class TLSContextFileTest
{
    /**
     * Settings text with all three switches false; TLSContextSystemPropertyTest reuses it.
     */
    static final String ALL_OFF = "sha.reenableUnsecureSHA_Algorithms=false\n"
            + "tls_v1.reenableUnsecureTLSAlgorithms=false\ntls_v3.client.activate=false\n";

    static void write(String name, String text) throws IOException
    {
        try (FileWriter out = new FileWriter(name))
        {
            out.write(text);
        }
    }

    @Test
    void settingsFileTurnsEverythingOffAndEmptiesOverrideFile() throws Exception
    {
        write("security.properties", ALL_OFF);
        // The override file starts with one entry, and the test expects it to end up empty.
        write("java-security-override.properties", "jdk.jar.disabledAlgorithms=MD2\n");
        String[] keys = {"jdk.certpath.disabledAlgorithms", "jdk.jar.disabledAlgorithms", "jdk.tls.disabledAlgorithms"};
        String[] before = new String[keys.length];
        // These values are read before TLSContext loads, so the later comparison shows the class
        // changed none of them.
        for (int i = 0; i < keys.length; i++)
        {
            before[i] = Security.getProperty(keys[i]);
        }

        TLSContext.getSSLContext();

        assertEquals("TLSv1.2", System.getProperty("https.protocols"));
        assertEquals("TLSv1.2", System.getProperty("jdk.tls.client.protocols"));
        for (int i = 0; i < keys.length; i++)
        {
            assertEquals(before[i], Security.getProperty(keys[i]));
        }
        assertTrue(TLSContextDefaultsTest.load(new File("java-security-override.properties")).isEmpty());
    }
}
