package com.ixrilia.zc;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.ParcelUuid;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * INTERNAL class to this package, intended to provide a method to open
 * a connection to a device, and a standardized reader and writer to either end of it.
 */
class AndroidStreamConnector implements IStreamConnector {

	private static final String BTSPP_PREFIX = "btspp:";
    
    final static String LINKMATIK_NAMEPREFIX = "IxriliaLink";
    private final static String TAG = "AndroidStreamConnector";

    private String name = null;
    
    private BluetoothDevice mDevice = null;
    
    private BluetoothSocket socket = null;

    private ParcelUuid mParcelUuid = null;
    
    private String uri = null;
    
    static{
    	// The native library must be loaded before GetSocketObject can be called; a load failure
    	// stops class initialization.
    	System.loadLibrary("ZControllerLib_Android");
    }
    
    public static final String DEVICE_PREFIX = "Ixrilia";

    /**
     * Constructor of StreamConnector. Does not open the connection.
     *
     * @param name     self-assigned name for this device
     * @param uri      string containing the btspp URI of the connection
     * @throws IOException declared for implementations that may fail here
     */

    public AndroidStreamConnector(String name, String uri) throws IOException {
      this.name = name;
      this.uri = uri;
      mDevice = null;
    }
    
    /**
     * Create the BT device from the URI
     * @return extracted and created device
     * @throws IOException if Bluetooth is disabled or no device could be created
     */
    private BluetoothDevice initBluetoothDevice() 
    throws IOException {
    	BluetoothDevice device = null;
    	String btAddr = null;
    	
    	if (this.uri != null) {
    		// the 12 hex digits of the address follow "btspp://"
    		if(AndroidStreamConnector.isBtSppUrl(uri)){
    			btAddr = uri.substring((BTSPP_PREFIX.length() + 2), (BTSPP_PREFIX.length() + 12 + 2));
    		}
    		// format as XX:XX:XX:XX:XX:XX
    		StringBuffer sb = new StringBuffer();
    		// Builds "00:11:22:33:44:55" from the 12 digits, then uppercases it because
    		// getRemoteDevice accepts only upper-case hex addresses.
    		for(int i = 0; i < 6; i++){
    			sb.append(btAddr.substring(2*i,2*i+2));
    			if(i < 5){
    				sb.append(":");
    			}
    		}
	        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	        if(adapter.isEnabled())
	        {
	        	device = adapter.getRemoteDevice(sb.toString().toUpperCase());
	        }
	        else 
	        	throw new IOException();
    	}
        
        if(device == null){
        	throw new IOException();
        } else {
        	return device;
        }
    }

    /**
     * Return the URI that the receiver was constructed with.
     *
     * @return string containing the btspp URI of the connection
     */
    public String getUri() {
        return this.uri;
    }

    /**
     * Checks whether the string starts with the btspp scheme (case-insensitive).
     * @param uri string to check
     * @return true if the string starts with "btspp:"
     */
    static boolean isBtSppUrl(String uri){
    	
		if ( uri != null && uri.length() >= BTSPP_PREFIX.length() ) {
			// The comparison ignores case, so "BTSPP:" is accepted too.
			return uri.substring(0, BTSPP_PREFIX.length()).equalsIgnoreCase(BTSPP_PREFIX);
		}
		return false;
		
	}

    /**
     * Open the connection using BluetoothDevice objects
     *
     * @throws SecurityException
     * @throws IOException       if unable to make connection
     */
    public void connect() throws SecurityException, IOException
    {
    	final String uri = this.getUri();
    	if (uri == null) {
    		System.err.println("Could not find URI");
    		throw new IOException();
    	}
    	// The device is resolved once and reused by later connect calls.
    	if (this.mDevice == null) {
    		this.mDevice = initBluetoothDevice();
    		if (this.mDevice == null) {
    			System.err.println("Init Bluetooth device failed!");
    			throw new IOException();
    		}
    	}
    	try {
    		// make at most MAX_CONNECTION_ATTEMPTS to connect before giving up
    		int connectionAttempts = 0;
    		// With MAX_CONNECTION_ATTEMPTS at 1 this loop runs once and the back-off sleep never
    		// happens; an IOException rethrows at once instead of retrying.
    		while (this.socket == null &&
    				connectionAttempts < MAX_CONNECTION_ATTEMPTS) {

    			// increasingly sleep between connection attempts
    			if (connectionAttempts > 0) {
    				try {
    					// A back-off of 1000 ms times the attempts so far, e.g. 2000 ms before the
    					// third attempt.
    					Thread.sleep(RETRY_CONNECTION_LOOP_SLEEP_MULTIPLE_MS * connectionAttempts);
    				} catch (InterruptedException ex) {
    					// do nothing
    				}
    			}

    			try {
    				this.mParcelUuid = null;
    				if (this.socket == null) {
    					// The socket comes from native code; if it is not a BluetoothSocket, the
    					// ClassCastException reaches the RuntimeException handler and becomes an
    					// IOException.
    					this.socket = (BluetoothSocket) GetSocketObject();
    				} 
    				this.socket.connect();
    				connectionAttempts++;
    			} catch (IOException ioe) {
    				System.err.println("*** IOException raised in connection attempt #" + (connectionAttempts + 1));
    				System.err.println("exception=" + ioe.getClass().getName() + ": " +
    						ioe.getMessage());
    				System.err.println("stack trace:");
    				ioe.printStackTrace();
    				// The failed socket is closed, so isConnected is false and connect tries again.
    				disconnect();
    				throw new IOException();
    			}
    		}

    		if (this.socket == null) {
    			System.err.println("*** Unable to connect in connection retry loop");
    			throw new IOException();  // give up
    		}

    		System.err.println("Connection established");
    	} catch (IllegalArgumentException e) {  // this would indicate a programming error
    		e.printStackTrace();
    		throw new IOException();
    	} catch (SecurityException se) {
    		se.printStackTrace();
    		throw se;
    	} catch (RuntimeException re) {                 // unchecked exception
    		re.printStackTrace();
    		throw new IOException();
    	}
    }

    /**
     * Close the connection, if the connection is open.
     *
     * @throws IOException if connection cannot be closed
     */
    public void disconnect() throws IOException
    {
        if (this.socket != null) {
            this.socket.close();
            // Clearing the socket makes isConnected report false and lets a later connect create a
            // new socket.
            this.socket = null;
        }
    }

    /**
     * Check if a connection has been established.
     *
     * @return true, if connection has been established.
     *         Otherwise, return false.
     */
    public boolean isConnected()
    {
        // This only reports that a socket object exists, not that the link is still up.
        if (this.socket != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * This returns the name which was passed when constructed. This
     * name should be human-readable.
     *
     * @return device's human-readable name
     */
    public String getName()
    {
        return this.name;
    }

    /**
     * Detect if underlying device can do asynchronous reading
     *
     * @return false - always
     */
    public boolean supportsAsyncReading()
    {
        return false;
    }

    /**
     * Not supported; always throws.
     * 
     * @param l    listener to listen to asynchronous read request.
     */
    public void setAsyncReadListener(
            IAsyncReadListener l)
    {
    	// Async reading is never supported, matching supportsAsyncReading.
    	throw new RuntimeException();
    }

    /**
     * Received a packet.
     *
     * @param packet buffer to fill packet into.
     * @return the packet read.
     * @throws IOException thrown when I/O error occurs, i.e., device is disconnected.
     */
    public byte[] read(byte[] packet) throws IOException
    {
        return streamRead(packet);
    }

    /**
     * Send a packet.
     *
     * @param packet   packet to send
     * @throws IOException thrown when I/O error occurs, i.e., device is disconnected.
     */
     public void write(byte[] packet) throws IOException
    {
        streamWrite(packet);
    }

    /**
     * Received a packet.
     *
     * @param packet for packet to be filled in, if null a new packet is created
     * @return the packet read
     * @throws IOException thrown when I/O error occurs, i.e., device is disconnected.
     */
    public byte[] streamRead(byte[] packet) throws IOException
    {
        InputStream tmpIn = null;
        int packetSize = 0;
        tmpIn = this.socket.getInputStream();
        // This flag is false, so the polling loops never run and reads block inside the socket
        // stream instead.
        if(AndroidStreamConnector.CHECK_FOR_AVAILABLE_DATA){
        	while(tmpIn.available() < 1){
        		try {
					Thread.sleep(CHECK_FOR_AVAILABLE_DATA_SLEEP_TIME_MS);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
        	}
        }
		byte[] buf = new byte[1];
		if (tmpIn.read(buf) < 0) return null; // end of stream: the link is closed
		
		// The length byte is masked to read as unsigned 0..255, so a byte of 0xC8 gives 200.
		packetSize = buf[0] & 0xff;
        if (packetSize < 0) { // can't be!
            return null;
        }
        /* make a packet if we're not given one */
        if (packet == null || packet.length < packetSize+1) {
            packet = new byte[packetSize+1];
        } 

        if(this.socket != null && AndroidStreamConnector.CHECK_FOR_AVAILABLE_DATA){
        	while(tmpIn.available() < packetSize){
        		try {
					Thread.sleep(CHECK_FOR_AVAILABLE_DATA_SLEEP_TIME_MS);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
        	}
        }
        if(this.socket != null){
        	// A packet may come in several pieces: read until the payload is complete.
        	for (int n = 0, r; n < packetSize; n += r)
        		if ((r = tmpIn.read(packet, 1 + n, packetSize - n)) < 0) return null;
        }
        // Slot 0 carries the length back to the caller; sizes above 127 come out negative and must
        // be masked with 0xff again.
        packet[0] = (byte) packetSize;
        
        return packet;
    }

    /**
     * Sends a packet.
     *
     * @param packet packet to send
     * @throws IOException thrown when I/O error occurs, i.e., device is disconnected.
     */
    private void streamWrite(byte[] packet) throws IOException
    {
        OutputStream tmpOut = null;
		tmpOut = socket.getOutputStream();
		tmpOut.write(packet);
    }
    

    private static final boolean CHECK_FOR_AVAILABLE_DATA = false;
	private static final int CHECK_FOR_AVAILABLE_DATA_SLEEP_TIME_MS = 10;
	/**
     * Maximum number of times to attempt connectivity to linkmatik
     */
    private static final int MAX_CONNECTION_ATTEMPTS = 1;
    /**
     * Milliseconds to sleep before each retry in the connection retry loop
     * is the value of this constant multiplied by the number of attempts made
     * so far.
     */
    private static final int RETRY_CONNECTION_LOOP_SLEEP_MULTIPLE_MS = 1000;

    private native Object GetSocketObject();
}
