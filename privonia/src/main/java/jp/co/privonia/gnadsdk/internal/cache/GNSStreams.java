/*
 * Small stream helpers that fill a buffer exactly, copy a stream to its end, and close a stream
 * without throwing.
 */
package jp.co.privonia.gnadsdk.internal.cache;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class GNSStreams {

    private static final int BUFFER_SIZE = 8192;

    /**
     * Fills the whole buffer from the stream; EOFException if the stream ends first.
     */
    public static void readStream(InputStream in, byte[] buffer) throws IOException {
        int offset = 0;
        while (offset < buffer.length) {
            // read may return fewer bytes than asked, so the loop keeps going until the buffer is
            // full; an empty buffer returns at once.
            int read = in.read(buffer, offset, buffer.length - offset);
            if (read < 0) {
                // E.g. a 10-byte buffer read from a 6-byte stream fails with "stream ended after 6
                // of 10 bytes".
                throw new EOFException("stream ended after " + offset + " of " + buffer.length + " bytes");
            }
            offset += read;
        }
    }

    public static void copyContent(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int read;
        // Copies in 8192-byte chunks until the end of the stream; neither stream is flushed or
        // closed here.
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * A null stream is ignored, and an IOException from close is dropped.
     */
    public static void closeStream(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
    }
}
