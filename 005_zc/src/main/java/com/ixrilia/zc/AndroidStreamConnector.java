package com.ixrilia.zc;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.ParcelUuid;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

class AndroidStreamConnector implements IStreamConnector {
	private static final String TAG = "AndroidStreamConnector";
	private static final String BTSPP_PREFIX = "btspp:";

	static final String LINKMATIK_NAMEPREFIX = "IxriliaLink";

	private static final boolean CHECK_FOR_AVAILABLE_DATA = false;

	private static final int CHECK_FOR_AVAILABLE_DATA_SLEEP_TIME_MS = 10;
	private static final int MAX_CONNECTION_ATTEMPTS = 1;
	private static final int RETRY_CONNECTION_LOOP_SLEEP_MULTIPLE_MS = 1000;
	private String name = null;
	private BluetoothDevice mDevice = null;
	private BluetoothSocket socket = null;
	private ParcelUuid mParcelUuid = null;
	private String uri = null;

	public static final String DEVICE_PREFIX = "Ixrilia";

	public AndroidStreamConnector(String name, String uri)
			throws IOException {
		this.name = name;
		this.uri = uri;
		mDevice = null;
	}

	/**
	 * Returns the BluetoothDevice addressed by the connector's btspp URI
	 */
	private BluetoothDevice initBluetoothDevice() throws IOException {
		BluetoothDevice device = null;
		String btAddr = null;
		if (uri != null) {
			if (isBtSppUrl(uri)) {
				btAddr = uri.substring(BTSPP_PREFIX.length() + 2,
						BTSPP_PREFIX.length() + 2 + 12);
			}

			// Puts the colons back and upper-cases, giving "00:11:22:AA:BB:CC", the form
			// getRemoteDevice accepts.
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < 6; i++) {
				sb.append(btAddr.substring(i * 2, i * 2 + 2));
				if (i < 5) {
					sb.append(":");
				}
			}
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			// A disabled adapter makes connect fail with IOException before any device lookup.
			if (!adapter.isEnabled())
				throw new IOException();
			device = adapter.getRemoteDevice(sb.toString().toUpperCase());
		}

		if (device == null) {
			throw new IOException();
		}

		return device;
	}

	public String getUri() {
		return this.uri;
	}


	static boolean isBtSppUrl(String url) {
		boolean found = false;

		if ((url != null) && (url.length() >= BTSPP_PREFIX.length())
				&& (url.substring(0, BTSPP_PREFIX.length())
						.equalsIgnoreCase(BTSPP_PREFIX))) {
			found = true;
		}

		return found;
	}

	public void connect() throws SecurityException, IOException {
		String connectUrl;
		connectUrl = getUri();
		if (connectUrl == null) {
			throw new IOException();
		}

		// The device is looked up only on the first connect and reused after that.
		if (mDevice == null) {
			mDevice = initBluetoothDevice();
			if (null == mDevice) {
				throw new IOException();
			}
		}

		try {
			int connectionAttempts = 0;
			// With MAX_CONNECTION_ATTEMPTS at 1 the body runs once; a success sets the socket and
			// ends the loop, and a failure throws, so the retry sleep is not reached.
			while (socket == null && connectionAttempts < MAX_CONNECTION_ATTEMPTS) {
				if (connectionAttempts > 0) {
					try {
						Thread
								.sleep(RETRY_CONNECTION_LOOP_SLEEP_MULTIPLE_MS
										* connectionAttempts);
					} catch (InterruptedException e) {

					}
				}
				try {
					mParcelUuid = new ParcelUuid(UUID
							.fromString("8E1F0CF7-508F-4875-B62C-FBB67FD34812"));
					// A null or wrongly typed result from the native call raises a
					// RuntimeException, which the outer clause turns into IOException.
					socket = (BluetoothSocket) GetSocketObject();
					socket.connect();
					connectionAttempts++;
				}catch (IOException ioe) {
					// The failed socket is closed, so isConnected is false and connect tries again.
					disconnect();
					throw new IOException();
				}  
			}
			if (socket == null) {
				throw new IOException();
			}

		} catch (IllegalArgumentException iae) {
			throw new IOException();
		} catch (SecurityException se) {
			// SecurityException is caught ahead of the wider RuntimeException clause, so it
			// reaches the caller unchanged rather than as IOException.
			throw se;
		} catch (RuntimeException re) {

			throw new IOException();
		}
	}

	public void disconnect() throws IOException {
		if (socket != null) {
			socket.close();
			socket = null;
		}
	}

	/**
	 * Reports only that a socket object is held, not whether the link is still up.
	 */
	public boolean isConnected() {

		return (socket != null);
	}

	public String getName() {

		return name;
	}

	public boolean supportsAsyncReading() {

		return false;
	}


	/**
	 * Since async reading is unsupported, callers must poll read instead of registering a
	 * listener.
	 */
	public void setAsyncReadListener(IAsyncReadListener list) {

		throw new RuntimeException();
	}

	public byte[] read(byte[] packet) throws IOException {
		return streamRead(packet);
	}

	public void write(byte[] data) throws IOException {

		streamWrite(data);
	}


	public byte[] streamRead(byte[] packet) throws IOException {
		int packetSize = 0;
		InputStream tmpIn = null;
		tmpIn = socket.getInputStream();// receiving data, first byte is the data length
		byte[] buf = new byte[1];
		if (tmpIn.read(buf) < 0) return null; // end of stream: the link is closed
		// Masking gives a length from 0 to 255, so a length byte of 0xFF means 255 payload bytes
		// and a 256-byte packet.
		packetSize = buf[0] & 0xFF;

		if (packetSize < 0) {
			return null;
		} else if (packet == null || packet.length < packetSize + 1) {
			// The caller's buffer is reused when it fits the length byte plus payload; otherwise a
			// new one is made, so callers must use the returned array.
			packet = new byte[packetSize + 1];
		}
		if(socket != null) {
			// A packet may come in several pieces: read until the payload is complete.
			for (int n = 0, r; n < packetSize; n += r)
				if ((r = tmpIn.read(packet, 1 + n, packetSize - n)) < 0) return null;
		}		
		// Index 0 repeats the length, so a reused larger buffer still tells the caller how many
		// payload bytes follow.
		packet[0] = (byte) packetSize;
		return packet;
	}

	private void streamWrite(byte[] data) throws IOException {
		OutputStream tmpOut = null;
		tmpOut = socket.getOutputStream();
		// The data is written as given; no length byte is added here.
		tmpOut.write(data);
	}
	

	private native Object GetSocketObject();
	static {
		System.loadLibrary("ZControllerLib_Android");

	}

}
