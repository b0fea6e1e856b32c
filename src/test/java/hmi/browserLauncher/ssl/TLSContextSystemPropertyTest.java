package hmi.browserLauncher.ssl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Runs in a JVM of its own (see pom.xml): TLSContext applies its settings once, at class load.
 */
class TLSContextSystemPropertyTest
{
    @Test
    void systemPropertyWinsOverSettingsFile() throws Exception
    {
        TLSContextFileTest.write("security.properties", TLSContextFileTest.ALL_OFF);
        System.setProperty("tls_v3.client.activate", "true");

        TLSContext.getSSLContext();

        assertEquals("TLSv1.3,TLSv1.2", System.getProperty("jdk.tls.client.protocols"));
    }
}
