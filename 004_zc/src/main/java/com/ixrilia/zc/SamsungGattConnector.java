/*
 * Connects to a Bluetooth LE controller through the Samsung BLE client library and turns its
 * notifications into controller button events. connect() registers a broadcast receiver, bonds or
 * connects the device, then blocks on this object's monitor while a chain of broadcasts runs: bond
 * change, profile connected, characteristic discovery, then characteristic refresh, which builds a
 * Configuration, enables notifications and sets State.CONNECTED before calling notifyAll. The
 * inner LEClientProfile and LEClientService share mZcpHandles, mDevice, mState and mButtonBitState
 * with the outer object and relay library callbacks as broadcasts. Both disconnection broadcasts
 * undo the setup and unregister the receiver, and output reports are written synchronously by
 * waiting on the same monitor for the write-complete callback.
 */
package com.ixrilia.zc;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.samsung.bluetoothle.BluetoothLEClientChar;
import com.samsung.bluetoothle.BluetoothLEClientProfile;
import com.samsung.bluetoothle.BluetoothLEClientService;
import com.ixrilia.internal.AndroidLibUtil;

import java.io.IOException;
import java.util.ArrayList;

class SamsungGattConnector extends EventAdapter{
	static private String TAG = SamsungGattConnector.class.getSimpleName();
	private static final String UUID_ZCP_INPUT = "";
	private static final String UUID_ZCP_OUTPUT = "";
	private static final String UUID_ZCP_INPUT2 = "";
	private static final String UUID_ZCP = "";
	private static final int ZCP_INPUT = 0;
	private static final int ZCP_OUTPUT = 1;
	private static final int ZCP_INPUT2 = 2;
	/**
	 * Characteristic paths indexed by ZCP_INPUT, ZCP_OUTPUT and ZCP_INPUT2, filled by
	 * onDiscoverCharacteristics; an entry is set to "" when its characteristic was not found, and
	 * later code tests for that empty value to decide what exists.
	 */
	private String[] mZcpHandles = new String[3];
	/**
	 * Milliseconds connect() waits for the charrefresh handler's notifyAll: 10*1000 = 10 s.
	 */
	private static final int ZCP_CONNECT_TIMER = 10*1000;
	/**
	 * Milliseconds sendDigitalOutputReport waits for onWriteCharValue before treating the write as
	 * timed out.
	 */
	private static final int ZCP_OUTPUT_TIMER = 1000;
	/**
	 * Set once charrefresh finishes; guards unregisterWatcher and fire_disconnectionEvent so they
	 * run once per established connection.
	 */
	private boolean mConfigCompleted;
	/**
	 * Bitmask of buttons currently held, compared with each new notification to find presses and
	 * releases; reset to 0 when a connection is established.
	 */
	private int mButtonBitState;
	private Controller mController;
	private String mUri;
	private String mName;
	/**
	 * The receiver checks this before acting, so connected and charrefresh broadcasts outside
	 * CONNECTING are ignored.
	 */
	private State mState=State.DISCONNECTED;
	private BluetoothDevice mDevice;
	/**
	 * Set by onWriteCharValue under this object's monitor; cleared before each output write.
	 */
	private boolean mDidWrite;
	enum State {
		DISCONNECTED, CONNECTING, CONNECTED, DISCONNECTING
	}
	
	SamsungGattConnector(BluetoothDevice device, String uri, String name)
	{
		// The constructor rejects any device whose getDeviceType() is not 1 with an unchecked
		// RuntimeException, not an IOException.
		if(device.getDeviceType()!= 1) {
			Log.d(TAG, "DevicType = "+device.getDeviceType() + " not LE Device");
			throw new RuntimeException();
		}
		mDevice = device;
		mUri = uri;
		mName = name;
	}


	@Override
	public String getName() {
		return mName;
	}

	@Override
	public String getUri() throws IOException {
		return mUri;
	}

	
	@Override
	public void connect() throws SecurityException, IOException {
		// CONNECTING, CONNECTED and DISCONNECTING all count as busy, so only a fully torn-down
		// connector can connect again.
		if(mState != State.DISCONNECTED) throw new IOException("Already connected.");
		Application app = AndroidLibUtil.getApplication();
		if(app==null) app = IxriliaActivityManager.getActivity().getApplication();
		// Without a Looper on the calling thread, the profile is built on the main thread and this
		// thread polls a flag set by the posted Runnable.
		if(Looper.myLooper() == null) {
			Looper mainLooper = Looper.getMainLooper();
			Handler handler = new Handler(mainLooper);
			class Result { public boolean done; }
			final Result result = new Result();
			final Application _app = app;
			//create the profile on the main thread and wait up to 10 seconds for it
			handler.post(new Runnable() {
				public void run() {
					mLeprofile = new LEClientProfile(_app);
					result.done = true;
				}
			});
			try {
				int i=1000;
				while(result.done==false) {					
					if(i-- <=0) break;
					Thread.sleep(10);
				}
				// After 1000 polls of 10 ms the flag is still false, so connect() fails with a
				// RuntimeException instead of an IOException.
				if(result.done==false) throw new RuntimeException("timeout");
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		} else {
			// With a Looper present, the profile is constructed directly on the calling thread.
			mLeprofile = new LEClientProfile(app);
		}

		try{
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
			intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
			intentFilter.addAction("com.ixrilia.zc.SamsungGattConnector.action.connected");
			intentFilter.addAction("com.ixrilia.zc.SamsungGattConnector.action.disconnected");
			intentFilter.addAction("com.ixrilia.zc.SamsungGattConnector.action.charrefresh");
			// Registered before bonding or connecting starts, so the first bond-change or
			// connected broadcast reaches the handler.
			app.registerReceiver(mBroadcastReceiver, intentFilter);

			Log.i(TAG, "Connecting to " + mName);
			// The monitor is needed for wait(); the charrefresh handler and connectLEDevice
			// synchronize on this same object.
			synchronized(this) {
				mState = State.CONNECTING;
				// Other bond states, such as bonding in progress, start nothing here; the
				// bond-change broadcast continues the flow when bonding ends.
				switch(mDevice.getBondState()) {
				case BluetoothDevice.BOND_NONE:
					Log.i(TAG,"BOND_NONE state");
					mDevice.createBond();
					break;
				case BluetoothDevice.BOND_BONDED:
					Log.i(TAG,"BOND_BONDED state");
					connectLEDevice();
					break;
				default:
				}

				try{
					// wait() releases the monitor so the receiver can run connectLEDevice and the
					// charrefresh code; it returns on notifyAll or after 10 s, and the state check
					// in finally decides the outcome.
					this.wait(ZCP_CONNECT_TIMER);
				}catch(InterruptedException e) {}
			}
		}catch(Exception e) {
			e.printStackTrace();
			throw new IOException("Connection failed.");
		}finally {
			// Success means state CONNECTED; a timeout, an unknown characteristic layout or any
			// exception all reach this cleanup. Unregister errors are swallowed because a
			// disconnect broadcast may already have unregistered the receiver.
			if(mState != State.CONNECTED)	{
				try{
					app.unregisterReceiver(mBroadcastReceiver);
				}catch(Exception e){}
				// State is still CONNECTING here, which isConnected() counts as connected, so
				// disconnect() really tears down the half-open link.
				disconnect();
				// With the receiver gone, the disconnected broadcast's cleanup is done here.
				if(mLeprofile!=null)mLeprofile.unregisterLEProfile();
				mState = State.DISCONNECTED;
				throw new IOException("Connection failed.");
			}
		}
	}

	@Override
	public byte[] read(byte[] b) throws IOException {
		// Always throws; button input reaches the controller only through the watcher callback in
		// LEClientService.
		throw new IOException();
	}

	@Override
	public void write(byte[] b) throws IOException {
		throw new IOException();
	}

	@Override
	public boolean isConnected()
	{
		// CONNECTING is reported as connected, which lets disconnect() act on a connection that is
		// still being set up.
		boolean connected = false;
		switch(mState) {
		case CONNECTING:
		case CONNECTED:
			connected = true; break;
		}
		return connected;
	}
	
	@Override
	public void disconnect() throws IOException {
		// Returns at once when DISCONNECTED or already DISCONNECTING, so repeated calls are
		// harmless.
		if(!isConnected()) return;
		try{
			Log.i(TAG, "Disconnecting from " + mName);
			// State stays DISCONNECTING until a disconnected broadcast sets DISCONNECTED;
			// exceptions from the teardown are swallowed.
			mState = State.DISCONNECTING;
			disconnectLEDevice();
		}catch(Exception e)
		{}	
	}

	@Override
	public boolean supportsAsyncReading() throws IOException {
		// Matches setAsyncReadListener, which always throws.
		return false;
	}

	@Override
	public void setAsyncReadListener(IAsyncReadListener listener)
			throws IOException {
		throw new IOException();
	}
	
	@Override
	void setController(Controller controller) {mController = controller;}

	@Override
	public int sendDigitalOutputReport(boolean[] data) throws IOException {
		synchronized(this) {
			// Returns -1 when not connected, 3 when no output characteristic was discovered, 15 on
			// an exception or timeout, and 0 when the write completed.
			if(mState != State.CONNECTED) return -1;
			if (mZcpHandles[ZCP_OUTPUT].equals("")) {
				return 3;
			}
			// The first four flags become the low four bits; for example {true,false,true,false}
			// gives 0b0101 = 0x05.
			byte out = 0x00;
			for(int i=0;i<4;i++) {
				if(data[i]==true)
					out |= 1<<i;
			}
			byte [] out_byte = new byte[1];
			out_byte[0] = out;
			try {
				Log.i(TAG,"OUT:"+Integer.toHexString(out_byte[0]));
				// Cleared before writing, so only a completion that arrives during this wait
				// counts.
				mDidWrite = false;
				mLeprofile.writeChar(out);
				try{
					// wait() releases the monitor so onWriteCharValue can enter it, set mDidWrite
					// and wake this thread early.
					this.wait(ZCP_OUTPUT_TIMER);
				}catch(InterruptedException e) {}
			}catch(Exception e) {
				e.printStackTrace();
				return 15;
			}
		}
		// Checked after leaving the synchronized block; true only if the write callback arrived
		// within ZCP_OUTPUT_TIMER.
		if(mDidWrite)return 0;
		Log.e(TAG, "sendDigitalOutputReport: timeout");
		return 15;
	}
	
    /**
     * Broadcast receiver to handle the broadcast reports related to Bluetooth
     * operations and states.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
    	@Override
		public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
    		// Each branch first matches the intent's device address against mDevice, because the
    		// bond and ACL actions are broadcast for every device.
    		if(BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
    			//Connect Flow
    			//BondState Change Intent must be match with mDevice
    			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
    			if(device.getAddress().equals(mDevice.getAddress())) {
    				// Bond changes are acted on only while a connect() call is waiting.
    				if(mState != State.CONNECTING) return;
    				Log.i(TAG,"Bond State Changed = "+device.getBondState()+" device addr="+device.getAddress()+" name="+device.getName()+" service="+device.getRemoteServicePaths());
    				switch(device.getBondState()) {
    				case BluetoothDevice.BOND_NONE:
    					Log.i(TAG,"BOND_NONE state");
    					// A bond that fell back to none is requested again, which triggers another
    					// bond-change broadcast.
    					device.createBond();
    					break;
    				case BluetoothDevice.BOND_BONDED:
    					Log.i(TAG,"BOND_BONDED state");
    					connectLEDevice();
    					break;
    				default:
    				}
    			}
    		}else if("com.ixrilia.zc.SamsungGattConnector.action.connected".equals(action)) {
    			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
    			if(device.getAddress().equals(mDevice.getAddress())) {
    				// Discovery starts only during CONNECTING; its result comes back as the
    				// charrefresh broadcast.
    				if(mState == State.CONNECTING) {
    					Log.i(TAG,"Connected!!");
    					mLeprofile.discoverCharacteristics(device);
    				}
    				else {
    					Log.i(TAG,"Igonre connected");
    				}
    			}
    		} else if("com.ixrilia.zc.SamsungGattConnector.action.disconnected".equals(action)) {
    			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
    			if(device.getAddress().equals(mDevice.getAddress())) {
    				Log.i(TAG,"Disconnected!!");
    				//Disconnect flow
    				device.removeBond();
    				
    				// Watcher and disconnection event belong only to a connection that finished
    				// configuration.
    				if(mConfigCompleted==true) {
    					mLeprofile.unregisterWatcher();
        				mController.fire_disconnectionEvent();
        				mConfigCompleted = false;
    				}
    				if(mLeprofile!=null)mLeprofile.unregisterLEProfile();
    				mState = State.DISCONNECTED;
    				Application app = AndroidLibUtil.getApplication();
    				if(app==null) app = IxriliaActivityManager.getActivity().getApplication();
    				// The receiver unregisters itself, and a later connect() registers it again.
    				app.unregisterReceiver(mBroadcastReceiver);
    				Log.i(TAG,"++++ Connection Disconnected ++++");    				
    			}
    		} else if("com.ixrilia.zc.SamsungGattConnector.action.charrefresh".equals(action)) {
    			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
    			if(device.getAddress().equals(mDevice.getAddress())) {
    				if(mState == State.CONNECTING) {
    					Log.i(TAG,"Char refresh!!");
    					Configuration config = new Configuration();
    					// The layout is chosen by which input characteristic exists: ZCP_INPUT
    					// wins and gives six buttons with model id 0, otherwise ZCP_INPUT2 gives
    					// ten buttons with model id 1; with neither, the handler returns in
    					// CONNECTING and connect() times out.
    					if (!(mZcpHandles[ZCP_INPUT].equals(""))) {
    						Log.d(TAG, "");
    						config.setModelName("");
    						config.setPlatformId(10);
    						config.setModelId(0);
    						config.setFirmwareVersionMajor(1);
    						config.setFirmwareVersionMinor(0);
    						config.setFirmwareVersionRevision(0);
    						config.setButtonCount(6);
    						config.setButtonGameAction(0, 188);
    						config.setButtonGameAction(1, 189);
    						config.setButtonGameAction(2, 190);
    						config.setButtonGameAction(3, 191);
    						config.setButtonGameAction(4, 192);
    						config.setButtonGameAction(5, 193);
    						config.setButtonLabel(0, "1");
    						config.setButtonLabel(1, "2");
    						config.setButtonLabel(2, "3");
    						config.setButtonLabel(3, "4");
    						config.setButtonLabel(4, "5");
    						config.setButtonLabel(5, "6");
    					} else if (!(mZcpHandles[ZCP_INPUT2].equals(""))) {
    						Log.d(TAG, "");
    						config.setModelName("");
    						config.setPlatformId(10);
    						config.setModelId(1);
    						config.setFirmwareVersionMajor(1);
    						config.setFirmwareVersionMinor(0);
    						config.setFirmwareVersionRevision(0);
    						config.setButtonCount(10);
    						config.setButtonGameAction(0, 188);
    						config.setButtonGameAction(1, 189);
    						config.setButtonGameAction(2, 190);
    						config.setButtonGameAction(3, 191);
    						config.setButtonGameAction(4, 192);
    						config.setButtonGameAction(5, 193);
    						config.setButtonGameAction(6, 194);
    						config.setButtonGameAction(7, 195);
    						config.setButtonGameAction(8, 196);
    						config.setButtonGameAction(9, 197);
    						config.setButtonLabel(0, "1");
    						config.setButtonLabel(1, "2");
    						config.setButtonLabel(2, "3");
    						config.setButtonLabel(3, "4");
    						config.setButtonLabel(4, "5");
    						config.setButtonLabel(5, "6");
    						config.setButtonLabel(6, "7");
    						config.setButtonLabel(7, "8");
    						config.setButtonLabel(8, "9");
    						config.setButtonLabel(9, "10");
    					} else {
    						Log.i(TAG, "TYPE unknown");
    						return;
    					}
						// Pauses the thread delivering this broadcast for two seconds before
						// writing the client configuration descriptors.
						try {
							Thread.sleep(2000);
						}catch(InterruptedException e)
						{}
						// Notifications are enabled and the watcher registered before the
						// controller hears of the connection; resetting mButtonBitState makes the
						// first notification compare against all buttons released.
						mLeprofile.writeClientConfigDesc(device);
						mLeprofile.registerWatcher();
    					mController.setConfiguration(config);
						mController.fire_connectionEvent(config);
						mButtonBitState = 0;
						mConfigCompleted = true;
						// CONNECTED is set before notifyAll, so connect()'s finally sees success
						// when it wakes.
						mState = State.CONNECTED;
						Log.i(TAG,"++++ Connection established ++++");
						synchronized(SamsungGattConnector.this) {
							SamsungGattConnector.this.notifyAll();
						}
    				}
    				else {
    					Log.i(TAG,"Ignore Char refresh");
    				}
    			}
    		}
			else if ( BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action))
			{
				  // Runs the same cleanup as the disconnected broadcast, for a link dropped
				  // without a profile callback.
				  BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				  if(device.getAddress().equals(mDevice.getAddress())) {
					  Log.i(TAG,"Unexpected Disconnected!!");
		    				//Disconnect flow
		    				device.removeBond();
		    				
		    				if(mConfigCompleted==true) {
		    					mLeprofile.unregisterWatcher();
		        				mController.fire_disconnectionEvent();
		        				mConfigCompleted = false;
		    				}
		    				if(mLeprofile!=null)mLeprofile.unregisterLEProfile();
		    				mState = State.DISCONNECTED;
		    				Application app = AndroidLibUtil.getApplication();
		    				if(app==null) app = IxriliaActivityManager.getActivity().getApplication();
		    				app.unregisterReceiver(mBroadcastReceiver);
		    				Log.i(TAG,"++++ Connection Unexpected Disconnected ++++");
				  }

			}
    	}
    };
	/**
	 * The profile connection is tried only when isLEDeviceConnected() is true, and the bond is
	 * removed otherwise. A true return from the library only starts the connection, which is
	 * confirmed later through onLEDeviceConnected.
	 */
	synchronized void connectLEDevice()
	{
		Log.i(TAG, "Connect device name="+mDevice.getName()+", addr="+mDevice.getAddress());
		mLeprofile.setRemoteDevice(mDevice);
		if(mDevice.isLEDeviceConnected()) {
			if(mLeprofile.connectLEDevice(mDevice)) {
				Log.i(TAG,"connect successful");
			}
			else {
				Log.i(TAG,"connect failed");
				mDevice.removeBond();
			}
		}else {
			Log.i(TAG,"isLEDeviceConnected is false");
			mDevice.removeBond();
		}
	}
	/**
	 * The null check covers calls before any connect(), when no profile exists yet.
	 */
	synchronized void disconnectLEDevice()
	{	
		if(mLeprofile!=null && mDevice!=null) {
			Log.i(TAG,"Disconnect device name="+mDevice.getName()+", addr="+mDevice.getAddress());
			mLeprofile.disconnectLEDevice(mDevice);
			mDevice.removeBond();
		}
	}
	
	/**
	 * A new profile is created by every connect() call; the disconnect paths unregister the old
	 * one.
	 */
	private LEClientProfile mLeprofile = null;
	class LEClientProfile extends BluetoothLEClientProfile{
		private final static String TAG = "LEClientProfile";
		private LEClientService clientService = new LEClientService();
		private Context _context;
		/**
		 * Registers the single LEClientService with the profile as soon as it is constructed.
		 */
		public LEClientProfile(Context context) {
			super(context);
			_context = context;
			Log.d(TAG,"LEClientProfile");
			/* Register Client */
			ArrayList<BluetoothLEClientService> clientServiceList = new ArrayList<BluetoothLEClientService>();
			clientServiceList.add(clientService);
			registerLEProfile(clientServiceList);
		}
		
		   @Override
		    public void onLEDeviceConnected(BluetoothDevice device) {
		        super.onLEDeviceConnected(device);
				Log.d(TAG,"onLEDeviceConnected");
				Intent intent = new Intent();
				intent.setAction("com.ixrilia.zc.SamsungGattConnector.action.connected");
				intent.putExtra(BluetoothDevice.EXTRA_DEVICE, (BluetoothDevice)device);
				_context.sendBroadcast(intent);
		 	}
		    @Override
		    public void onLEDeviceDisconnected(BluetoothDevice device) {
		        super.onLEDeviceDisconnected(device);
				Log.d(TAG,"onLEDeviceDisconnected");
				Intent intent = new Intent();
				intent.setAction("com.ixrilia.zc.SamsungGattConnector.action.disconnected");
				intent.putExtra(BluetoothDevice.EXTRA_DEVICE, (BluetoothDevice)device);
				_context.sendBroadcast(intent);
		    }
		    /**
		     * Looks up all three characteristics, stores their paths or "" in mZcpHandles, then
		     * broadcasts charrefresh for the receiver to pick a configuration.
		     */
		    public void onDiscoverCharacteristics(BluetoothDevice device) {
				Log.d(TAG,"onDiscoverCharacteristics");
				BluetoothLEClientChar inbc = clientService.getCharbyUUID(device, UUID_ZCP_INPUT);
				BluetoothLEClientChar outbc = clientService.getCharbyUUID(mDevice, UUID_ZCP_OUTPUT);
				BluetoothLEClientChar inbc2 = clientService.getCharbyUUID(mDevice, UUID_ZCP_INPUT2);
				if (inbc != null) {
					mZcpHandles[ZCP_INPUT] = inbc.getCharPath();
				} else {
					mZcpHandles[ZCP_INPUT] = "";
					Log.i(TAG, "Input Path is null");
				}
				if (outbc != null) {
					mZcpHandles[ZCP_OUTPUT] = outbc.getCharPath();
				} else {
					mZcpHandles[ZCP_OUTPUT] = "";
					Log.i(TAG, "Output Path is null");
				}
				if (inbc2 != null) {
					mZcpHandles[ZCP_INPUT2] = inbc2.getCharPath();
				} else {
					mZcpHandles[ZCP_INPUT2] = "";
					Log.i(TAG, "Input2 Path is null");
				}
				Intent intent = new Intent();
				intent.setAction("com.ixrilia.zc.SamsungGattConnector.action.charrefresh");
				intent.putExtra(BluetoothDevice.EXTRA_DEVICE, (BluetoothDevice)device);
				_context.sendBroadcast(intent);
		    }
		    
		    /**
		     * Writes the client configuration descriptor for each input characteristic that the
		     * service can find.
		     */
		    public void writeClientConfigDesc(BluetoothDevice device)
		    {
		    	/* Get Client Characteristic Config */
		    	BluetoothLEClientChar inbc = clientService.getCharbyUUID(device, UUID_ZCP_INPUT);
		        if(inbc != null) {
			    	//Configure Notification
		        	byte[] bytes = {};
		        	inbc.setClientConfigDesc(bytes);
		        	clientService.writeClientConfigDesc(inbc);
		        }

		        /* Get Client Characteristic Config */
		    	BluetoothLEClientChar inbc2 = clientService.getCharbyUUID(device, UUID_ZCP_INPUT2);
		        if(inbc2 != null) {
			    	//Configure Notification
		        	byte[] bytes = {};
		        	inbc2.setClientConfigDesc(bytes);
		        	clientService.writeClientConfigDesc(inbc2);
		        }
		    }
		    public void registerWatcher() {;
		    	if(!clientService.registerWatcher()) {
					Log.e(TAG,"regsiterWtacher() return false!!!!");
		    	}
		    }

		    
		    public void unregisterWatcher() {
		    	if(!clientService.unregisterWatcher()) {
					Log.e(TAG, "unregsiterWtacher() return false!!!!");
		    	}
		    }
		    /**
		     * When the output characteristic cannot be found nothing is written, so the caller's
		     * wait ends by timeout and it returns 15.
		     */
		    public void writeChar(byte out) {
		    	BluetoothLEClientChar outbc = clientService.getCharbyUUID(mDevice, UUID_ZCP_OUTPUT);
		    	if(outbc!= null) {
					//Write Request
					byte[] bytes = new byte[1];
					bytes[0] = out;
					outbc.setCharValue(bytes);
					clientService.writeCharValue(outbc, 1);

		    	}else {
					Log.i(TAG, "BluetoothLEClientChar outbc is null");
		    	}
		    }
	}

	class LEClientService extends BluetoothLEClientService {
		public final static String TAG="LEClientService";
		
		public LEClientService() {
			super(UUID_ZCP);
			Log.d(TAG,"LEClientService");
		}
		
	    /** Callback received when notification and indication are received. */
	    public void onWatcherValueChanged(BluetoothLEClientChar bc) {
	        // Notifications from any characteristic other than the two stored input paths are
	        // logged and dropped.
	        if (!mZcpHandles[ZCP_INPUT].equals(bc.getCharPath()) &&
				!mZcpHandles[ZCP_INPUT2].equals(bc.getCharPath())) {
				Log.e(TAG, "Input Path=" + bc.getCharPath() + " is invalid.");
				;
				return;
			}
			byte[] bytes = bc.getCharVaule();
			int value = 0;
			// value arrives as hex text, two characters per byte, least significant byte first
			for (int i = 0, shift = 0; i + 1 < bytes.length; i += 2, shift += 8) {
				String hexStr = new String(bytes, i, 2);
				value += (Integer.parseInt(hexStr, 16)) << shift;
			}
			Log.i(TAG, "onWatcherValueChanged   Value = 0x" + Integer.toHexString(value));
			int changes = value;
			// For example, a previous state of 0b011 and a new value of 0b110 fire press for
			// button 2 and release for button 0, while button 1 is unchanged.
			for(int i=0;i<32;i++) {
				int mask = 1<<i;
				if((mask&changes)!=0 && (mask&mButtonBitState)==0)
					mController.fire_buttonPressed(i);
				else if((mask&changes)==0 && (mask&mButtonBitState)!=0)
					mController.fire_buttonReleased(i);
			}
			mButtonBitState = changes;
	    }

	    /** Callback received when write of characteristic value is completed */
	    public void onWriteCharValue(BluetoothLEClientChar write_char, String error) {
			// Wakes sendDigitalOutputReport; the error argument is not checked, so a failed write
			// also counts as done.
			synchronized(SamsungGattConnector.this) {
				mDidWrite = true;
				SamsungGattConnector.this.notifyAll();
			}
	    }
	}
}
