package com.ixrilia.zc;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.util.Log;

import com.ixrilia.internal.AndroidLibUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

class AndroidStreamConnector implements IStreamConnector 
{
	private static final String TAG = AndroidStreamConnector.class.getSimpleName();
	
	/* bluetooth information */
	private String name; // device name:friendly name of Ixrilia device
	private BluetoothAdapter adapter;
	
	private BluetoothDevice mDevice;
	private volatile BluetoothSocket socket;
	private OutputStream os;
	private InputStream is;
	private String uri; // Bluetooth service like URI
	
	// For workaround for mobile android device's bluetooth bug.
	// this is the key table of workaround.
	private static final ConcurrentHashMap<String, Long> disconnectedTimeTable_ = new ConcurrentHashMap<String, Long>(1);

	private static final int MAX_CONNECTION_ATTEMPTS = 1;
	private static final int RETRY_CONNECTION_LOOP_SLEEP_MULTIPLE_MS = 1000;
	
	/* constant values */
	private static final int MAX_DERAY_TIME_DISCON_TO_CON = 5000; // millisecond
	
    public static IStreamConnector createInstance(String URI, String deviceName) 
    {
    	if (!URI.startsWith("btspp:"))
        {
            return null;
        }
        
        return new AndroidStreamConnector(deviceName, URI);
    }
    
	AndroidStreamConnector(String name, String URI)
	{
		this.name = name;
		this.uri = URI;
		adapter = AndroidDeviceFactory.getBluetoothAdapter();
	}
	
	/**
     * Resolves the bluetooth device from the device uri.
     * 
     * @return bluetooth device
     * @throws IOException
     */
	private BluetoothDevice initBluetoothDevice() throws IOException
	{
		BluetoothDevice bdev = null;
		String strMac = null;
		if ( uri != null )
		{
			// the prefix 2 char is removed
			if ( isBtSppUrl( uri ) )
				strMac = uri.substring("btspp:".length() + 2, ("btspp:".length() + 2) + 6*2);
			// TODO analyze uri like java.net.URI.
			
			StringBuffer bdaddr = new StringBuffer();
			for ( int i=0; i<6; i++)
			{
				bdaddr.append( strMac.substring(i*2, i*2+2) );
				if ( i < 5 )
					bdaddr.append(":");
			}
			if (adapter.isEnabled())
				bdev = adapter.getRemoteDevice(bdaddr.toString().toUpperCase());
			else
				throw new IOException();
		}
		
		if ( bdev == null )
			throw new IOException();
		
		return bdev;
	}

    /**
     * as the url form looks like <code>btspp://xxxxxxxxxxxx:1;authenticate=false;encrypt=false;master=false</code>
     * @return bluetooth device URI 
     */
	public String getUri() {
		return uri;
	}
	
	private boolean isBtSppUrl( String url )
	{
		return url != null && url.length() >= "btspp:".length() &&
				url.substring(0, "btspp:".length()).equalsIgnoreCase("btspp:");
	}
	
	// connection method mode
	private static boolean mIsAPILevelMoreThan10 = false;
	private static boolean mUuidIsNULL = false;
	private static int mConnectMode = 0;
	
	// JS1-D: workaround for device itself
	static final String DEVICE_NAME_JS1_D = "Ixrilia JS1 D"; // full-name of the JS1-D model
	static final String DEVICE_PREFIX = "Ixrilia"; // prefix of JS1 models
	// workaround for mobile Android devices
	private static final String UUID_IXRILIA = "8E1F0CF7-508F-4875-B62C-FBB67FD34812"; // all Ixrilia devices
	private static final String UUID_JS1D    = "00001101-0000-1000-8000-00805F9B34FB"; // JS1-D only
	
	
	/* (non-Javadoc)
	 * @see com.ixrilia.zc.IConnection#connect()
	 */
	public void connect() throws SecurityException, IOException {		
		
		if (socket != null)
		{
			throw new IOException("illegal state");
		}
		if (getUri() == null)
		{
			throw new IOException("illegal argument");
		}
		
		if ( mDevice == null )
		{
			// translate from URI mac-address instead of 1st connection only.
			mDevice = this.initBluetoothDevice();
			if ( mDevice == null )
			{
				throw new IOException();
			}
		}

		int retryAttempts = 0;

		
		/*
		 * remove too old key
		 */
		{
			Iterator<Map.Entry<String, Long>> it = disconnectedTimeTable_.entrySet().iterator();
			long current = SystemClock.elapsedRealtime();
			while(it.hasNext()){
				Map.Entry<String, Long> entry = it.next();
				// 5 sec after disconnection;
				if(current-entry.getValue()>=MAX_DERAY_TIME_DISCON_TO_CON){
					it.remove();
				}
			}
		}
		
		/*
		 * check time of disconnection.
		 */
		Long lastDisconnected = disconnectedTimeTable_.get(mDevice.getAddress());
		if ( lastDisconnected != null )
		{
			long time = SystemClock.elapsedRealtime()-lastDisconnected;
			if ( time < MAX_DERAY_TIME_DISCON_TO_CON )
			{
				try{
					Log.i(TAG, "connect() wait for " 
						+ ((MAX_DERAY_TIME_DISCON_TO_CON-time))
						+ " sec to make sure bluetooth is stabled");
					Thread.sleep(MAX_DERAY_TIME_DISCON_TO_CON-time);
				}catch(InterruptedException ignore){
					throw new RuntimeException("interrupt:"+ignore.getMessage());
				}
			}
			
			disconnectedTimeTable_.remove(mDevice.getAddress());
		}
		
		try{	
			Constructor<BluetoothSocket> sockConstructor;

	        updateConfiguration();
			
			// select UUID for each model of Ixrilia.
			ParcelUuid serviceUuid = null;
			if (!DEVICE_NAME_JS1_D.equals(mDevice.getName()))
				serviceUuid = (mIsAPILevelMoreThan10 || !mUuidIsNULL) ? 
						new ParcelUuid(UUID.fromString(UUID_IXRILIA)) : null;
				else
					serviceUuid = (mIsAPILevelMoreThan10) ? 
							new ParcelUuid(UUID.fromString(UUID_JS1D)) : null;
			Log.i(TAG, "**** Connecting... ******");

			IOException error = null;
			while(socket == null && retryAttempts < MAX_CONNECTION_ATTEMPTS) 
			{
				// Sleep first, if this is a retry so that there is time for 
				// connection to settle
				if (retryAttempts > 0) 
				{
					try 
					{
						Thread.sleep(RETRY_CONNECTION_LOOP_SLEEP_MULTIPLE_MS * retryAttempts);
					} catch (InterruptedException ignore) { }
				}
				
				try
				{
					try 
					{	
						// choose connection method by model
						if(mConnectMode == 5){
							// for workaround
							socket = mDevice.createRfcommSocketToServiceRecord(serviceUuid.getUuid());
						}else if(mIsAPILevelMoreThan10){
							// for Android SDK 2.3/API Level 10 or higher.
							final Method createInsecureRfcommSocketToServiceRecordMethod = 
									mDevice.getClass().getMethod(
											"createInsecureRfcommSocketToServiceRecord", UUID.class);
							socket = (BluetoothSocket) createInsecureRfcommSocketToServiceRecordMethod
							          .invoke(mDevice, serviceUuid.getUuid());
						}else{
							// for Android SDK 2.2/API Level 8 or lower than that.
							int SECURE_TYPE = 1;

							
							if (mConnectMode == 4) {
								SECURE_TYPE = -1;
							}							
							
							sockConstructor = 
								BluetoothSocket.class.getDeclaredConstructor(
										Integer.TYPE, Integer.TYPE, 
										Boolean.TYPE, Boolean.TYPE, 
										BluetoothDevice.class, Integer.TYPE, ParcelUuid.class);
							sockConstructor.setAccessible(true);
							socket = sockConstructor.newInstance(BluetoothSocket.TYPE_RFCOMM, -1, false,
									true, mDevice, SECURE_TYPE, serviceUuid);
						}
					}
					catch (InvocationTargetException invocEx) 
					{
						Throwable cause = invocEx.getCause();

						if (cause != null && cause instanceof IOException) 
						{
							throw new IOException("sock: " + cause.getMessage());
						} 
						else 
						{
							throw new RuntimeException("sock: " + invocEx.getMessage());
						}
					}
					catch (Exception e) 
					{
						throw new RuntimeException("sock: " + e.getMessage());
					}
					
					// Stop the discovery process, if it hasn't already been stopped. 
					if(adapter.isDiscovering()) 
					{
						adapter.cancelDiscovery();
					}
					
					socket.connect();
					os = socket.getOutputStream();
					is = socket.getInputStream();
					Log.i(TAG, "**** Connected. ******");
				} 
				catch (IOException e)
				{
					// closes opened resources if exception was thrown.
					error = e;
					cleanupFinally();
				}
				retryAttempts++;
			}
			
			if (socket == null)
			{
				// we have failed to connect and there are no retries for that, so fail
				Log.i(TAG, "**** Connect failed. ******");
				if (error!=null){
					String msg = error.getMessage();
					if (msg!=null && msg.length()>0){
						throw new IOException(msg);
					}
				}
				throw new IOException("connect failed");
			}	
					
		} 
		catch (IllegalArgumentException e)
		{
			cleanupFinally();
			throw new IOException("failed:"+e.getMessage());
		}
		catch (SecurityException e)
		{
			cleanupFinally();
			throw e;
		}
		catch (RuntimeException e)
		{
			cleanupFinally();
			throw new IOException("failed:"+e.getMessage());
		}
	}
	
	/* (non-Javadoc)
	 * @see com.ixrilia.zc.IConnection#disconnect()
	 */
	public void disconnect() throws IOException 
	{
		if (socket == null) 
		{
			return;
		}
		
		cleanup();

		/*
		 * cache disconnection time for workaround.
		 */
		disconnectedTimeTable_.put(mDevice.getAddress(), SystemClock.elapsedRealtime());
	}

	/* (non-Javadoc)
	 * @see com.ixrilia.zc.IConnection#isConnected()
	 */
	public boolean isConnected() {
		return socket != null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ixrilia.zc.IStreamConnector#getName()
	 */
	public String getName() {
		return name;
	}

	/** (non-Javadoc)
	 * @see com.ixrilia.zc.IStreamConnector#supportsAsyncReading()
	 */
	public boolean supportsAsyncReading() {
		return false;
	}

	/** (non-Javadoc)
	 * @see com.ixrilia.zc.IStreamConnector#setAsyncReadListener(com.ixrilia.zc.IAsyncReadListener)
	 */
	public void setAsyncReadListener(IAsyncReadListener aListener) throws IOException
	{
		throw new IOException();
	}

	/**
	 * reads a length-prefixed packet from the opponent
	 */
	public byte[] read(byte in[]) throws IOException
	{
		return streamRead(in);
	}
	
	/**
	 * write data to opponent 
	 * @throws IOException 
	 */
	public void write(byte out[]) throws IOException 
	{
		streamWrite(out);
	}
	
	/**
	 * reading data from the opponent 
	 * @throws IOException 
	 */
	public byte[] streamRead(byte in[]) throws IOException {
		byte length[] = new byte[1];
		if (is.read(length) < 0) return null;
		int length_value = length[0] & 0xFF;
		if(length_value < 0 ) return null;
		if(in == null || in.length < length_value + 1) {
			in = new byte[length_value + 1];
		}
		for (int n = 0, r; socket != null && n < length_value; n += r)
			if ((r = is.read(in, 1 + n, length_value - n)) < 0) return null;
		in[0] = (byte) length_value;
		return in;
	}
		
	private void cleanup() throws IOException 
	{
		// exception can be thrown in case of reading or writing attempt in other thread where connection was considered as connected
		// to avoid exception on cleanup let's do not check if resources were cleaned up		
		IOException exc = null;
		
		if ( is != null )
		{
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
				exc = e;
			}
			is = null;
		}
		if ( os != null )
		{
			try {
				os.close();
			} catch (IOException e) {
				e.printStackTrace();
				exc = e;
			}
			os = null;
		}
		
		if (socket != null) 
		{
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
				exc = e;
			}
			socket = null;
		}
		
		if ( exc != null )
		{
			throw exc;
		}
	}

	private void cleanupFinally() 
	{
		try
		{ 
			this.cleanup();
		}catch(IOException e) { 
			Log.i(TAG, "cleanup failed", e);
		}
	}
	
	/*
	 * this function is blocking method. namely, it keeps busy-loop 
	 * until writing is completed.
	 */
	private void streamWrite(byte out[]) throws IOException {
		os.write(out);
	}
	
	static final void updateConfiguration()
	{       
        // the flag is used as the "connection mode" marker here and
        // is translated into the API-level switch below.
        mIsAPILevelMoreThan10 = false;
        mUuidIsNULL = false;
        {
            int mode = -1;
            {
                mode = AndroidLibUtil.getIntSharedPreference(AndroidLibUtil.KEY_CONNECT_MODE);
                Log.i(TAG,"CONNECT-METHOD: " + mode);
            }
            
            mConnectMode = mode;
            switch(mode){
            case 1:
                mIsAPILevelMoreThan10 = false;
                mUuidIsNULL = false;
                break;
            case 2:
                mIsAPILevelMoreThan10 = true; /* with incoming */
                mUuidIsNULL = false;
                break;
            case 3:
                mIsAPILevelMoreThan10 = true; /* with incoming */
                mUuidIsNULL = true;
                break;
            case 4:
            	mIsAPILevelMoreThan10 = true; /* with incoming */
                mUuidIsNULL = false;
                break;
            case 5:
            	mIsAPILevelMoreThan10 = false;
            	mUuidIsNULL = false;
                break;
            case 0:
                break;
            }
        }
    	if((mUuidIsNULL && !mIsAPILevelMoreThan10)){
    		Log.e(TAG,"Failed configuration.");
    		throw new RuntimeException("illegal mode");
    	}
    	if((Build.VERSION.SDK_INT >= 10) && !mIsAPILevelMoreThan10){
    		mIsAPILevelMoreThan10 = true;
    	}else{
    		mIsAPILevelMoreThan10 = false;
    	}
	}
		
}
