/*
 * Tests how StreamConnectorImpl receives size-prefixed frames from a stream placed in its private
 * input field by reflection, and how it writes and reads over an L2CAP connection replaced by a
 * proxy.
 */
package com.ixrilia.zc.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.bluetooth.L2CAPConnection;

import org.junit.Test;

public class StreamConnectorImplTest {
    /** A connector whose open stream delivers the given bytes. */
    private static StreamConnectorImpl reading(byte[] bytes) throws Exception {
        // The test never opens this URI; receives read from the field set below.
        StreamConnectorImpl connector = new StreamConnectorImpl("Pad", "btspp://0B1000000000:1");
        Field input = StreamConnectorImpl.class.getDeclaredField("input");
        input.setAccessible(true);
        input.set(connector, new ReadAheadInputStream(new ByteArrayInputStream(bytes)));
        return connector;
    }

    @Test
    public void framesStartWithTheirPayloadSizeAndReuseALargeEnoughBuffer() throws Exception {
        // The bytes hold three frames: size 3 with 1, 2, 0xF0; size 1 with 9; and size 0. The
        // returned array starts with the size byte, so the first is four long.
        StreamConnectorImpl connector = reading(new byte[] { 3, 1, 2, (byte) 0xF0, 1, 9, 0 });
        byte[] first = connector.receiveStream(null);
        assertArrayEquals(new byte[] { 3, 1, 2, (byte) 0xF0 }, first);
        byte[] second = connector.receiveStream(first);
        // The four-byte first array can hold the two-byte second frame, so it is reused and
        // returned.
        assertSame(first, second);
        assertEquals(1, second[0]);
        assertEquals(9, second[1]);
        // An empty frame is its size byte alone.
        assertEquals(0, connector.receiveStream(null)[0]);
        // With every byte consumed, another receive gives null.
        assertNull(connector.receiveStream(second));
    }

    @Test
    public void endOfStreamInsideAFrameGivesNull() throws Exception {
        StreamConnectorImpl connector = reading(new byte[] { 4, 1, 2 });
        // The size byte promises four bytes but only two follow.
        assertNull(connector.receiveStream(new byte[2]));
    }

    @Test
    public void anL2capConnectionCarriesTheWritesAndReads() throws Exception {
        final Vector<byte[]> sent = new Vector<byte[]>();
        L2CAPConnection link = (L2CAPConnection) Proxy.newProxyInstance(
            L2CAPConnection.class.getClassLoader(), new Class[] { L2CAPConnection.class },
            (proxy, method, args) -> {
                if (method.getName().equals("send")) {
                    sent.add((byte[]) args[0]);
                    return null;
                }
                return Integer.valueOf(4);
            });
        StreamConnectorImpl connector = new StreamConnectorImpl("Pad", "btl2cap://0B1000000000:1");
        Field l2capConnection = StreamConnectorImpl.class.getDeclaredField("l2capConnection");
        l2capConnection.setAccessible(true);
        l2capConnection.set(connector, link);
        byte[] handshake = { 2, 7, 1 };
        connector.write(handshake);
        // write hands the caller's array itself to send, not a copy.
        assertSame(handshake, sent.get(0));
        // The receive MTU (4 here) sizes a buffer that is too small.
        assertEquals(4, connector.read(new byte[2]).length);
    }
}
