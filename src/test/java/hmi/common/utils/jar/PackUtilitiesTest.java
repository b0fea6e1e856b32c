/*
 * Tests PackUtilities.extract, which turns an input stream holding a plain jar, a Pack200 stream
 * or a gzipped Pack200 stream into a jar file. One jar with two text entries is built in memory
 * and packed both ways. Each form is then extracted into the per-test temporary directory. The
 * plain jar must come out byte for byte, and both packed forms must give back the two entries with
 * their text. Input of an unknown kind must fail with IOException.
 */
package hmi.common.utils.jar;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Scanner;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.zip.GZIPOutputStream;

import org.glavo.pack200.Pack200;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PackUtilitiesTest
{
    @TempDir
    Path dir;

    private File extract(byte[] data) throws IOException
    {
        // Every call in a test targets the same out.jar inside the per-test temporary directory.
        File dest = dir.resolve("out.jar").toFile();
        PackUtilities.extract(Pack200.newUnpacker(), new ByteArrayInputStream(data), dest);
        return dest;
    }

    private void assertUnpacked(byte[] packed) throws IOException
    {
        try (JarFile jar = new JarFile(extract(packed)))
        {
            // The source jar is built with JarOutputStream and no manifest, so only the two text
            // entries are expected.
            assertEquals(2, jar.size());
            // Scanner.next returns the first whitespace-delimited token, which here is the whole
            // entry text.
            assertEquals("first", new Scanner(jar.getInputStream(jar.getEntry("a/one.txt"))).next());
            assertEquals("second", new Scanner(jar.getInputStream(jar.getEntry("b/two.txt"))).next());
        }
    }

    @Test
    void copiesPlainJarAndUnpacksPack200AndPackGz() throws IOException
    {
        ByteArrayOutputStream jar = new ByteArrayOutputStream();
        try (JarOutputStream out = new JarOutputStream(jar))
        {
            out.putNextEntry(new JarEntry("a/one.txt"));
            out.write("first".getBytes("UTF-8"));
            out.putNextEntry(new JarEntry("b/two.txt"));
            out.write("second".getBytes("UTF-8"));
        }
        ByteArrayOutputStream pack = new ByteArrayOutputStream();
        ByteArrayOutputStream packGz = new ByteArrayOutputStream();
        // The same packer output goes to a bare stream and to a gzip wrapper; closing the wrapper
        // writes the gzip trailer into packGz, which must happen before its bytes are read.
        for (OutputStream out : new OutputStream[] {pack, new GZIPOutputStream(packGz)})
        {
            Pack200.newPacker().pack(new JarInputStream(new ByteArrayInputStream(jar.toByteArray())), out);
            out.close();
        }

        // A plain jar is expected to be copied without change.
        assertArrayEquals(jar.toByteArray(), Files.readAllBytes(extract(jar.toByteArray()).toPath()));
        assertUnpacked(pack.toByteArray());
        assertUnpacked(packGz.toByteArray());
    }

    @Test
    void rejectsUnknownAndShortData()
    {
        // Text that matches no archive kind must fail with exactly this message.
        IOException ex = assertThrows(IOException.class, () -> extract("not an archive".getBytes()));
        assertEquals("Unknown FileType", ex.getMessage());
        // A three-byte input must end in EOFException rather than the unknown-type message.
        assertThrows(EOFException.class, () -> extract(new byte[] {(byte) 0xCA, (byte) 0xFE, (byte) 0xD0}));
    }
}
