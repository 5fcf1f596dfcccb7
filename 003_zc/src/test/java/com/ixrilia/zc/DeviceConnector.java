/*
 * Implements IStreamConnector over a loopback socket pair whose far end is attached to a
 * ControllerDevice. connect must run before read or write. Each read returns one size-prefixed
 * packet, and disconnect closes only the controller's socket.
 */
package com.ixrilia.zc;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import stubs.ControllerDevice;

/**
 * Test connector: links to the stand-in device over a loopback socket and reads the
 * size-prefixed packets as the platform connectors do.
 */
class DeviceConnector implements IStreamConnector {
    private final ControllerDevice device;
    private Socket socket;
    private DataInputStream in;
    private OutputStream out;

    DeviceConnector(ControllerDevice device) {
        this.device = device;
    }

    public String getName() {
        return "Stand-in";
    }

    public String getUri() {
        return "socket://loopback";
    }

    public void connect() throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        // Port 0 picks a free port, and a backlog of 1 holds the single client. The client
        // connects before accept, so accept returns at once. The try block closes the server
        // socket, but the two connected sockets stay open.
        try (ServerSocket server = new ServerSocket(0, 1, loopback)) {
            socket = new Socket(loopback, server.getLocalPort());
            Socket deviceSide = server.accept();
            in = new DataInputStream(socket.getInputStream());
            out = socket.getOutputStream();
            device.attach(deviceSide.getInputStream(), deviceSide.getOutputStream());
        }
    }

    /**
     * Reads a length byte (0..255), then that many bytes into data[1..size], and sets data[0] to
     * the size. For example, the bytes 03 a b c yield {3, a, b, c}. The caller's buffer is reused
     * when it holds size+1 bytes; otherwise a new one is made. End of stream returns null.
     */
    public byte[] read(byte[] data) throws IOException {
        int size = in.read();
        if (size < 0) {
            return null;
        }
        if (data == null || data.length < size + 1) {
            data = new byte[size + 1];
        }
        in.readFully(data, 1, size);
        data[0] = (byte) size;
        return data;
    }

    public boolean isConnected() {
        return socket != null;
    }

    public void disconnect() throws IOException {
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }

    public void write(byte[] data) throws IOException {
        out.write(data);
        out.flush();
    }

    public boolean supportsAsyncReading() {
        return false;
    }

    public void setAsyncReadListener(IAsyncReadListener listener) throws IOException {
        throw new IOException();
    }
}
