/*
 * Static helpers that write streams to files, read a fixed number of bytes, and pack longs into
 * byte arrays with the most significant byte first.
 */
package fi.sylevik.netlab.dtn.scampi.applib.impl.util;

import fi.sylevik.netlab.net.Util;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Utils {
	
    /**
     * Copies until the end of the stream and closes both streams, including the caller's input.
     * Close failures are logged, not thrown.
     */
    public static void copy(InputStream in, File destination) throws IOException {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(destination);
            byte[] buffer = new byte[8192];
            int bytesRead;
            while ((bytesRead = in.read(buffer)) != -1) {
                out.write(buffer, 0, bytesRead);
            }
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                	Util.log_error("Failed to close input stream.", Utils.class);
                }
            }

            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                	Util.log_error("Failed to close output stream.", Utils.class);
                }
            }
        }
    }

    /**
     * Writes exactly length bytes and leaves the input stream open.
     */
    public static void streamToFile(InputStream in, File destination, long length) throws IOException {
        // XXX: There must be way a better way to read streams.
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(destination);
            byte[] buffer = new byte[8192];
            long totalRead = 0;
            int bytesRead;
            int maxRead = (int) Math.min(8192L, length);
            // Each read asks for at most the bytes still needed, capped at 8192. For length 10000,
            // it reads up to 8192, then up to 1808. Then maxRead is 0, so a zero-length read ends
            // the loop and any bytes after length stay unread.
            while ((bytesRead = in.read(buffer, 0, maxRead)) != -1 && maxRead > 0) {
                out.write(buffer, 0, bytesRead);
                totalRead += bytesRead;
                maxRead = (int) Math.min(8192L, length - totalRead);
            }
            // Reached when the stream ends early, for example after 6000 of 10000 bytes. The
            // partial file stays at destination.
            if (totalRead != length) {
                throw new EOFException("Not enough bytes in the stream.");
            }
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                	Util.log_error("Failed to close output stream.", Utils.class);
                }
            }
        }
    }

    public static byte[] streamToBuffer(InputStream in, int count) throws IOException {
        byte[] buffer = new byte[count];
        // readFully throws EOFException if the stream ends before count bytes, and the stream is
        // not closed.
        DataInputStream dataIn = new DataInputStream(in);
        dataIn.readFully(buffer);
        return buffer;
    }

    public static void write4Bytes(byte[] buffer, int pos, long value) {
        // Only the low 32 bits are stored. For example, 0x01020304 gives 01 02 03 04 at pos
        // through pos+3, which must lie inside buffer.
        buffer[pos]   = (byte)((value >> 24) & 0xff);
        buffer[pos + 1] = (byte)((value >> 16) & 0xff);
        buffer[pos + 2] = (byte)((value >>  8) & 0xff);
        buffer[pos + 3] = (byte)((value       ) & 0xff);
    }

    public static void write8Bytes(byte[] buffer, int pos, long value) {
        // All 64 bits are stored in the same order, so pos+7 must lie inside buffer.
        buffer[pos]   = (byte)((value >> 56) & 0xff);
        buffer[pos + 1] = (byte)((value >> 48) & 0xff);
        buffer[pos + 2] = (byte)((value >> 40) & 0xff);
        buffer[pos + 3] = (byte)((value >> 32) & 0xff);
        buffer[pos + 4] = (byte)((value >> 24) & 0xff);
        buffer[pos + 5] = (byte)((value >> 16) & 0xff);
        buffer[pos + 6] = (byte)((value >>  8) & 0xff);
        buffer[pos + 7] = (byte)((value      ) & 0xff);
    }

}
