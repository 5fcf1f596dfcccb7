package com.ixrilia.zc.impl;

import com.ixrilia.zc.IAsyncReadListener;
import com.ixrilia.zc.IStreamConnector;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * Connects to one controller, either through a given URL or through a service search on a
 * RemoteDevice. Data is received over an RFCOMM stream or an L2CAP connection.
 */
public class StreamConnectorImpl
    implements IStreamConnector
        , DiscoveryListener
{
    //== CONSTANTS ==
    /**
     * List of UUIDs which advertises the Ixrilia profile.
     */
    private static final UUID[] ixriliaUuids = {
        new UUID("8e1f0cf7508f4875b62cfbb67fd34812", false)
        };
    /**
     * Searched instead of the profile UUID for devices whose name starts with "IxriliaLink".
     */
    private static final UUID[] serialPortUuids = {new UUID(0x1101)};

    /**
     * Matched case-insensitively by isSupportedUrl.
     */
    private static final String[] protocolPrefixes = {"btspp:", "btl2cap:"};

    //== CLASS VARIABLES ==

    private static DiscoveryAgent discoveryAgent;

    //== INSTANCE VARIABLES ==

    private String address;                         // the display name of the device
    private String url;                             // the connection URL
    private RemoteDevice device;                    // the remote device
    private Connection connection;                  // the connection
    private volatile boolean serviceSearchDone = false; // marker that the service search is done
    private int searchTransactionId;                // the id of the current transaction
    private Vector services;                        // list of discovered services
    private StreamConnection streamConnection;      // stream connection
    private InputStream input;                      // the input stream
    private OutputStream output;                    // the output stream
    private L2CAPConnection l2capConnection;        // the L2CAP Connection

    /**
     * With a known URL, getUri returns it without any search.
     */
    public StreamConnectorImpl(String address, String url) {
        this.address = address;
        this.url = url;
    }

    /**
     * The URL is found later by a service search on this device.
     */
    public StreamConnectorImpl(String address, RemoteDevice device) {
        this.address = address;
        this.device = device;
    }

    /**
     * Returns the stored URL, or runs a service search and keeps the first record's URL. Returns
     * null when no service was found. Throws IllegalStateException when neither a URL nor a device
     * is set.
     */
    public String getUri()
    throws IOException
    {
        if (url != null) {
            return url;
        }
        if (device != null) {
            // Set up the system.
            services = new Vector();
            searchTransactionId = -1;
            // Cleared before the search starts, so a completion arriving before
            // waitForServiceSearch is not lost.
            serviceSearchDone = false;

            // Start the service search
            // 
            // --- IxriliaLink devices are searched as serial port
            UUID[] uuids = ixriliaUuids;
            // An IOException from the name lookup propagates to the caller before any search
            // starts.
            String name = device.getFriendlyName(false);
            if((name != null) && name.startsWith("IxriliaLink"))
            {
                uuids = serialPortUuids;
            }
            searchTransactionId = getDiscoveryAgent().searchServices(null, uuids, this.device, this);
            // ---
            if (searchTransactionId < 0) {
                throw new IOException();
            }

            // Wait
            waitForServiceSearch();

            // Remember the connection URL.
            url = (services.size() > 0) ? ((ServiceRecord)services.elementAt(0)).getConnectionURL(0, false) : null; // always use the first url found
            return url;
        }
        throw new IllegalStateException();
    }
    
    /* (non-Javadoc)
     * @see com.ixrilia.zc.IStreamConnector#connect()
     */
    public void connect() throws IOException {
        // Blocks for a service search when no URL is known yet.
        String preferredURL = getUri();
        if (preferredURL == null) {
            throw new IOException();
        }
        try {
	        if (isSupportedUrl(preferredURL)) {
	            // get the local device before opening a Bluetooth URL, even if it is not used
		        LocalDevice.getLocalDevice();
	        }
	        this.connection = Connector.open(preferredURL);
	        // Stream connections get a read-ahead input and an output stream. Any other connection
	        // is cast to L2CAPConnection, and a different type throws ClassCastException.
	        if (this.connection instanceof StreamConnection) {
	            this.streamConnection = (StreamConnection) this.connection;
		        this.input = new ReadAheadInputStream(this.streamConnection.openInputStream());
		        this.output = this.streamConnection.openOutputStream();
	        } else {
	            this.l2capConnection = (L2CAPConnection)this.connection; 
	        }
        } catch (IllegalArgumentException e) {
            throw new IOException();
        } catch (SecurityException e) {
            throw new IOException();
        }
    }
    
    /* (non-Javadoc)
     * @see com.ixrilia.zc.IStreamConnector#disconnect()
     */
    public void disconnect() throws IOException {
        // The finally block clears every field even if a close throws, so isConnected is false
        // afterwards and connect starts fresh.
        try {
            if (this.input != null) {
                this.input.close();
                this.input = null;
            }
            if (this.output != null) {
                this.output.close();
                this.output = null;
            }
            if (this.connection != null) {
                this.connection.close();
                this.connection = null;
            }
        } finally {
            this.input = null;
            this.output = null;
            this.connection = null;
            this.streamConnection = null;
            this.l2capConnection = null;
        }
    }

    /* (non-Javadoc)
     * @see com.ixrilia.zc.IStreamConnector#isConnected()
     */
    public boolean isConnected() {
        return (this.connection != null);
    }

    /* (non-Javadoc)
     * @see com.ixrilia.zc.IStreamConnector#getName()
     */
    public String getName() {
        return this.address;
    }
    
    //////////////////////////////////
    // methods from DiscoveryListener
    //////////////////////////////////
    public void deviceDiscovered(RemoteDevice btDevice, DeviceClass cod) {
        // Error: Must not be called.
        throw new IllegalStateException();
    }

    public void inquiryCompleted(int discType) {
        // Error: Must not be called.
        throw new IllegalStateException();
    }

    /**
     * May run several times per search; records are appended in arrival order.
     */
    public void servicesDiscovered(int transID, ServiceRecord[] servRecord) {
        // Add the service records to the service vector.
        for (int x = 0; x < servRecord.length; x=x+1) {
            services.addElement(servRecord[x]);
        }
    }

    /**
     * Synchronized because notify needs the monitor that waitForServiceSearch waits on.
     */
    public synchronized void serviceSearchCompleted(int transId, int respCode) {
        // Notify waitForServiceSearch of end of service search.
        serviceSearchDone = true;
        notify();
    }

    /**
     * Waits for service search completion. The <code>serviceSearchDone</code> field is set after the method completes.
     */
    private synchronized void waitForServiceSearch() {
        // Every minute without completion the service search is cancelled,
        // followed by a short wait for the completion notification.
        while (!serviceSearchDone) {
            try {
                wait(60000);
                // If the service search didn't complete keep trying to cancel it.
                if (!serviceSearchDone) {
                    try {
                        // Cancels by the stored transaction ID and then allows 5 s for the
                        // completion callback.
                        getDiscoveryAgent().cancelServiceSearch(searchTransactionId); // Ignore exceptions
                    } catch (IOException e) {
                    }
                    wait(5000);
                }
            } catch (InterruptedException e) {
                // keep waiting
            }
        }
        serviceSearchDone = true;
    }

    /**
     * Returns the discovery agent of the local device, creating it on first use.
     * 
     * @exception java.io.IOException if there is no local device
     * @return the discovery agent
     */ 
    private static DiscoveryAgent getDiscoveryAgent()
    throws java.io.IOException
    {
        if (discoveryAgent == null) {
            LocalDevice localDevice = LocalDevice.getLocalDevice();
            if (localDevice == null){
                throw new IOException();
            }
            discoveryAgent = localDevice.getDiscoveryAgent();
        }
        return discoveryAgent;
    }

    /**
     * Null gives false. A case-insensitive prefix test, so "BTSPP:" also matches.
     */
    private static boolean isSupportedUrl(String url) {
        if (url != null) {
            for (int i = 0; i < protocolPrefixes.length; i++) {
                if (url.length() >= protocolPrefixes[i].length() &&
                    url.substring(0, protocolPrefixes[i].length()).equalsIgnoreCase(protocolPrefixes[i])) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Receives data from the controller, using the stream or the L2CAP connection.
     * 
     * @param sendBuffer  buffer to be reused for the received data, or null
     * @return  returned data, or null at end of data
     * @throws IOException if there's an error
     */
    public byte[] read(byte[] sendBuffer) throws IOException {
        if (this.streamConnection != null) {
            return receiveStream(sendBuffer);
        } else {
            // calculate inbound MTU
            byte[] receiveBuffer = sendBuffer;
            int mtu = this.l2capConnection.getReceiveMTU();
            // The caller's buffer is reused only if it holds a full receive MTU; e.g. MTU 672 with
            // a 100-byte buffer allocates 672 bytes.
            if (receiveBuffer == null || receiveBuffer.length < (mtu)) {
                receiveBuffer = new byte[mtu];
            }
            
            // blocking receive, read back response
            int dataSize = this.l2capConnection.receive(receiveBuffer);
            // A negative size means end of data. The returned array may be longer than the data
            // received.
            if (dataSize < 0) {
                return null;
            }
            return receiveBuffer;
        }
    }
    
    /**
     * Sends data to the controller over the stream or the L2CAP connection.
     */
    public void write(byte[] data) throws IOException {
        if (this.streamConnection != null) {
            this.output.write(data);
            this.output.flush();
        } else {
            this.l2capConnection.send(data);
        }
    }

    /**
     * Reading runs on the caller's thread through read.
     */
    public boolean supportsAsyncReading() {
        return false;
    }

    public void setAsyncReadListener(IAsyncReadListener listener) throws IOException {
        throw new IOException();
    }

    /**
     * Reads a message from an RFCOMM stream. The first byte gives the payload
     * size, followed by that many payload bytes.
     *
     * @param buffer buffer for receiving the message, or null if a buffer is to be allocated
     *
     * @return  received packets
     * @throws IOException on communication error
     */
    public byte[] receiveStream(byte[] buffer) throws IOException {
        // read payload size
        int v = this.input.read();

        if (v < 0) {  // end of stream
            return null;
        }

        // Create buffer for event message.  Packet size is payload size + size of the payload length byte.
        int eventSize = v + 1;
        // For v = 5, eventSize is 6: the length byte plus five payload bytes. A reused buffer
        // keeps old bytes beyond index v.
        if (buffer == null || buffer.length < eventSize) {
            buffer = new byte[eventSize];
        }

        // Index 0 keeps the length byte, so callers get the whole frame. Values above 127 become
        // negative bytes.
        buffer[0] = (byte) v;

        for (int i = 1; (i <= v); i++) {
            // blocking read, get byte from stream
            int b;
            // End of stream partway through a frame drops the partial frame and returns null.
            if ((b = this.input.read()) < 0) {
                return null;  // end of stream
            }
            buffer[i] = (byte) b;
        }

        return buffer;
    }

}
