/*
 * Writes an archive from a stream to a file. The first four bytes decide whether it is copied as a
 * zip or unpacked from pack200, plain or gzip compressed, into a jar. getMagic peeks at those
 * bytes and pushes them back, so extract passes on the complete stream.
 */
package hmi.common.utils.jar;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.jar.JarOutputStream;
import org.glavo.pack200.Pack200;
import java.util.zip.GZIPInputStream;

public class PackUtilities
{

    /**
     * Writes the archive read from isSource to dest. Plain zip data is copied
     * unchanged; pack200 data, optionally gzip compressed, is unpacked into a jar.
     *
     * @param  unpkr
     * @param  isSource
     * @param  dest
     * @exception  IOException
     *
     */
    static public void extract(
            Pack200.Unpacker unpkr,
            InputStream isSource, File dest)
            throws IOException
    {

        // Room for four pushed-back bytes is exactly what getMagic needs to unread.
        PushbackInputStream source =
                new PushbackInputStream(isSource, 4);

        FileType ft = getMagic(source);

        if (ft == FileType.unknown)
        {
            throw new IOException("Unknown FileType");
        }
        if (ft == FileType.zip)
        {
            // Just write it out with zero extra processing
            try (InputStream is = new BufferedInputStream(source);
                    FileOutputStream fos =
                            new FileOutputStream(dest))
            {
                // dest is truncated on opening, but it is filled only after the whole source has
                // been collected in memory.
                ByteArrayOutputStream baos =
                        new ByteArrayOutputStream();
                byte[] buf = new byte[512];
                int bread;

                while ((bread = is.read(buf)) != -1)
                {
                    baos.write(buf, 0, bread);
                }

                baos.writeTo(fos);
            }
        }
        else
        {
            // Gzip input is decompressed first; either pack200 form is then unpacked into a new
            // jar at dest.
            try (InputStream is = (FileType.gzip == ft)
                    ? new BufferedInputStream(new GZIPInputStream(source))
                    : new BufferedInputStream(source);
                    FileOutputStream fos = new FileOutputStream(dest);
                    JarOutputStream jout =
                            new JarOutputStream(new BufferedOutputStream(fos)))
            {
                unpkr.unpack(is, jout);
            }
        }
    }

    private PackUtilities()
    {
    }
    
    private static enum FileType
    {
        unknown, gzip, pack200, zip;
    }

    /**
     * Big-endian gzip magic; the lowest byte is masked off when comparing.
     */
    private static final long GZIP = 0x1F8B0800L;
    private static final long PACK200 = 0xCAFED00DL;
    private static final long ZIP = 0x504B0304L;

    /**
     * Fewer than four available bytes raises EOFException instead of returning unknown.
     */
    private static FileType getMagic(final PushbackInputStream in)
            throws IOException
    {
        // READ THE FIRST 4 BYTES
        int ch1 = in.read();
        int ch2 = in.read();
        int ch3 = in.read();
        int ch4 = in.read();

        // read returns -1 at end of stream, and its sign bit survives the OR, so any missing byte
        // makes the result negative.
        if ((ch1 | ch2 | ch3 | ch4) < 0)
        {
            throw new EOFException();
        }

        // A first byte of 0x80 or more makes this int negative, which the masks below allow for.
        int magic = (ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0);
        // Push the bytes back so they are read again
        in.unread(new byte[]{(byte) ch1, (byte) ch2, (byte) ch3, (byte) ch4});

        FileType ft = FileType.unknown;

        // For bytes 1F 8B 08 04 the mask gives 0x1F8B0800 and matches GZIP, whatever the fourth
        // byte is.
        if ((magic & 0xFFFFFF00) == GZIP)
        {
            ft = FileType.gzip;
        }
        else if ((magic & 0xFFFFFFFFL) == PACK200)
        {
            ft = FileType.pack200;
        }
        else if (magic == ZIP)
        {
            ft = FileType.zip;
        }
        return ft;
    }

}
