/*
 * Checks that ReadAheadInputStream takes its source's bytes in chunks, counts them in available,
 * and keeps returning -1 at the end.
 */
package com.ixrilia.zc.impl;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;

public class ReadAheadInputStreamTest {
    @Test
    public void readsTheSourceInChunksAndCountsWhatIsBuffered() throws IOException {
        byte[] data = new byte[700];
        for (int i = 0; i < data.length; i++) {
            // Byte values wrap at 256, which is why later reads expect i & 0xFF.
            data[i] = (byte) i;
        }
        // A one-element array lets the anonymous subclass count the source reads from inside.
        final int[] reads = new int[1];
        InputStream source = new ByteArrayInputStream(data) {
            public synchronized int read(byte[] b, int off, int len) {
                reads[0]++;
                return super.read(b, off, len);
            }
        };
        ReadAheadInputStream in = new ReadAheadInputStream(source);
        assertEquals(0, in.read());
        // One read of 500 bytes from the source: 499 buffered, 200 left in the source.
        assertEquals(1, reads[0]);
        assertEquals(699, in.available());
        assertEquals(0, in.skip(10));
        for (int i = 1; i < 500; i++) {
            assertEquals(i & 0xFF, in.read());
        }
        assertEquals(500 & 0xFF, in.read());
        // Byte 500 lies past the first chunk, so fetching it takes the second source read.
        assertEquals(2, reads[0]);
        for (int i = 501; i < 700; i++) {
            in.read();
        }
        assertEquals(-1, in.read());
        assertEquals(-1, in.read());
    }
}
