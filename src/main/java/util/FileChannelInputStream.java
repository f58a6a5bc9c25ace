/*
 * Lets InputStream code read from a FileChannel: reads go straight into the caller's array through
 * a wrapped ByteBuffer, and closing the stream closes the channel.
 */
package util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * An InputStream that reads from a FileChannel; closing it closes the channel.
 */
public class FileChannelInputStream extends InputStream {

    private FileChannel channel;

    public FileChannelInputStream(FileChannel channel) {
        this.channel = channel;
    }

    @Override
    public int read() throws IOException {
        byte[] b = new byte[1];
        // Masking with 0xFF returns 0 to 255, so a byte of 0xFF is not mistaken for the -1
        // end-of-stream result.
        return read(b, 0, 1) == -1 ? -1 : b[0] & 0xFF;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        return channel.read(ByteBuffer.wrap(b, off, len));
    }

    @Override
    public void close() throws IOException {
        channel.close();
    }
}
