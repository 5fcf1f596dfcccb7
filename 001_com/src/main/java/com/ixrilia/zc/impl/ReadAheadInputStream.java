package com.ixrilia.zc.impl;

import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream that reads the underlying stream in chunks of 500 bytes.
 * 
 * @see java.io.InputStream
 */
public final class ReadAheadInputStream extends InputStream {

    //-- Constants --

    /**
     * Buffer size.
     */
    private static final int BUFFER_SIZE = 500;

    /**
     * Never null; the constructor rejects null.
     */
    private InputStream inStream;   // the original input stream
    
    private byte[] bytes;           // internal buffer
    
    private int idx = 0;            // index to buf: next position to be read 
    
    private int len = 0 ;           // number of valid elements in the buffer

    /**
     * Constructs an input stream with a buffer of size 500 bytes.
     */
    public ReadAheadInputStream(InputStream in) {
        this(in, BUFFER_SIZE);
    }

    /**
     * Constructs an input stream; the buffer always has 500 bytes.
     *
     * @param in a valid InputStream
     * @param size buffer size (not used)
     */
    private ReadAheadInputStream(InputStream in, int size) {
        if (in == null) {
            throw new NullPointerException();
        }

        inStream = in;
        // Always BUFFER_SIZE bytes; the size argument is ignored.
        bytes = new byte[BUFFER_SIZE];
    }

    
    /**
     * Reads the next byte of data from the input stream. The method blocks if
     * no data is available.
     *
     * @return  The byte read, or -1 if the end of the stream has been reached.
     * 
     * @throws IOException on error
     */
    public final int read() throws IOException {

        // Refills only when all buffered bytes are consumed; one refill reads at most 500 bytes.
        if (idx >= len) {

            int count = inStream.read(bytes);

            // At end of stream idx and len stay unchanged, so every later read asks the source
            // again.
            if (count == -1) {
                return -1;
            }

            idx = 0;
            len = count;
        }

        // Masking gives 0 to 255, so -1 only ever means end of stream.
        return bytes[idx++] & 0xff;
    }

    /**
     * Returns the number of bytes that can be read from this input stream
     * without blocking.
     * 
     * @return the number of bytes that can be read from this input stream
     * without blocking 
     * 
     * @throws IOException on error 
     */
    public final int available() throws IOException {
        // Unread buffered bytes plus what the source reports.
        return (len - idx) + inStream.available();
    }

    /**
     * Operation not supported.
     */
    public final long skip(long n) throws IOException {
        // Skips nothing and always returns 0.
        return 0;
    }

    /**
     * Closes this input stream and releases any system resources associated 
     * with this input stream.
     * 
     * @throws IOException on error
     */
    public final void close() throws IOException {
        inStream.close();
    }
}
