/*
 * Connects to a bonded Bluetooth LE controller through a vendor GATT service and turns its input
 * reports into button press and release events for the Controller. connect() registers a broadcast
 * receiver, opens the GATT link and blocks on this object's monitor for up to ten seconds.
 * Meanwhile the receiver, on the main thread, reads the characteristics, stores their handles,
 * turns on input notifications and picks one of two button layouts; it then marks the state
 * CONNECTED and wakes connect(). Input values arrive through the GATT callback and are compared
 * bit by bit against the last known state. mGattState, mGattService and mZcpHandles are shared by
 * the calling thread, the receiver and the callback.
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
import android.os.RemoteException;
import android.util.Log;

import com.motorola.bluetoothle.BluetoothGatt;
import com.motorola.bluetoothle.IBluetoothGattCallback;
import com.ixrilia.internal.AndroidLibUtil;

import java.io.IOException;

class MotorolaRazrGattConnector extends EventAdapter
{
	// ----------------------------------------
	// private constants
	// ----------------------------------------

	private String TAG = "BLE";
	
	/**
	 * Primary service UUID that connect() looks for among the device's services and passes to
	 * every later GATT call.
	 */
	private static final String UUID_ZCP = "5f860120-3f99-11e2-9eac-0002a5d5c51b";

	/**
	 * Characteristic UUIDs are matched with case-sensitive equals against the characteristics
	 * broadcast, unlike the service UUID, which is compared ignoring case.
	 */
	private static final String UUID_ZCP_INPUT   = "0000de01-0000-1000-8000-00805f9b34fb";
	private static final String UUID_ZCP_OUTPUT  = "0000de02-0000-1000-8000-00805f9b34fb";
	private static final String UUID_ZCP_INPUT2  = "0000de05-0000-1000-8000-00805f9b34fb";
	private static final int ZCP_INPUT  = 0;	//	index into mZcpHandles
	private static final int ZCP_OUTPUT = 1;	//	index into mZcpHandles
	private static final int ZCP_INPUT2 = 2;	//	index into mZcpHandles

	/**
	 * Milliseconds that connect() waits for the receiver to report CONNECTED before giving up.
	 */
	private static final int ZCP_CONNECT_TIMER	= 10000;	// 10sec
	
	
	// ----------------------------------------
	// private variables
	// ----------------------------------------

	enum State
	{
		/**
		 * DISCONNECTED is the only state from which connect() may start. CONNECTING and CONNECTED
		 * both count as connected in isConnected(), and DISCONNECTING lasts until the
		 * GATT_DISCONNECTED broadcast or the rollback in connect().
		 */
		DISCONNECTED,
		CONNECTING,
		CONNECTED,
		DISCONNECTING
	}

	/**
	 * Receives the configuration and all connection, disconnection and button events. It must be
	 * set through setController before connect(), since the receiver and callback use it without a
	 * null check.
	 */
	private Controller mController;
	private BluetoothDevice mDevice;
	private String mUri;
	private String mName;

	/**
	 * Written by connect(), disconnect() and the receiver, and read by all three and by
	 * sendDigitalOutputReport.
	 */
	private State mGattState = State.DISCONNECTED;
	
	/**
	 * Non-null only from connect() until disconnect(), which sets it to null; the delayed
	 * characteristics read checks for that.
	 */
	private BluetoothGatt mGattService;
	
	/**
	 * Handles are indexed by ZCP_INPUT, ZCP_OUTPUT and ZCP_INPUT2 and filled from the
	 * characteristics broadcast. A null entry means that characteristic was not found, and which
	 * input entry is set decides the model.
	 */
	private final String[] mZcpHandles = new String[3];
	/**
	 * Bit i set means button i was held as of the last input report.
	 */
	private int  mButtonBitState;
	private boolean	mConfigCompleted;		// true once the connection event has been fired
	

	// ----------------------------------------
	// Constructors / Initializers
	// ----------------------------------------
	
	/**
	 * Constructor for Bluetooth connection.
	 * 
	 * @param device
	 *            the device to connect to.
	 * @param uri
	 *            the URI of the device.
	 * @param name
	 *            a name we could show to the user identifying the connection
	 *            type.
	 */
	public MotorolaRazrGattConnector(BluetoothDevice device, String uri, String name)
	{
		// Appends the object's hash code so log lines from several connectors can be told apart;
		// TAG is an instance field, so each object gets its own suffix.
		TAG += "@"+hashCode();
		
		// LE devices report no Bluetooth class
		boolean isBLE = (device.getBluetoothClass() == null);
		Log.i(TAG, "DEV-CHECK: LE="+isBLE);
		// Both checks fail fast with an unchecked exception, so the code that builds a connector
		// must be ready to catch it.
		if (!isBLE || device.getBondState() != BluetoothDevice.BOND_BONDED)
		{
			// ZC is not LE device or not BOND_STATE.
			throw new RuntimeException();
		}
		mDevice = device;
		mUri = uri;
		mName = name;
	}

	
	// ----------------------------------------
	// Public methods
	// ----------------------------------------
	
	@Override
	void setController(Controller controller)
	{
		mController = controller;
	}
	
	/** A helpful name to describe the connector, like 'Bluetooth'. */
	@Override
	public String getName()
	{
		return mName;
	}

	/** Returns the URI of the device. */
	@Override
	public String getUri() throws IOException
	{
		return mUri;
	}

	/** Connects to the device and waits until the configuration is known or the timer expires. */
	@Override
	public void connect() throws SecurityException, IOException
	{
		// The bond is checked again because it can be removed after construction.
		if (mDevice.getBondState() != BluetoothDevice.BOND_BONDED)
		{
			throw new IOException("Device is not paired.");
		}

		// Also rejects CONNECTING and DISCONNECTING, so a second connect() cannot start while a
		// link is open or closing.
		if (mGattState != State.DISCONNECTED)
		{
			throw new IOException("Already connected.");
		}
		
		// Falls back to the current activity's application when the library has none; the receiver
		// must later be unregistered from this same object.
		Application app = AndroidLibUtil.getApplication();
		if (app == null) {
			app = IxriliaActivityManager.getActivity().getApplication();
		}
		try
		{
            // The receiver is registered before the GATT link opens; a broadcast sent before
            // registration would never reach it.
            IntentFilter intentFilter = new IntentFilter();
            // The ACL, read and write actions reach the receiver but are ignored there, and
            // SET_COMPLETE and GET_COMPLETE match no branch at all.
            intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            intentFilter.addAction("com.motorola.bluetoothle.bluetoothgatt.action.GATT_CONNECTED");
            intentFilter.addAction("com.motorola.bluetoothle.bluetoothgatt.action.GATT_DISCONNECTED");
            intentFilter.addAction("com.motorola.bluetoothle.bluetoothgatt.action.GATT_CHARACTERISTICS_GET");
            intentFilter.addAction("com.motorola.bluetoothle.bluetoothgatt.action.GATT_CHARACTERISTICS_READ");
            intentFilter.addAction("com.motorola.bluetoothle.bluetoothgatt.action.GATT_CHARACTERISTICS_WRITE");
            intentFilter.addAction("com.motorola.bluetoothle.bluetoothgatt.SET_COMPLETE");
            intentFilter.addAction("com.motorola.bluetoothle.bluetoothgatt.GET_COMPLETE");
            app.registerReceiver(mBroadcastReceiver, intentFilter);
            Log.i(TAG, "Connecting to " + mName);

            // The monitor is held through connectGatt and into wait(), so the receiver's notifyAll
            // cannot run before connect() is waiting; wait() releases it. connect() must run off
            // the main thread: broadcasts and posted runnables are handled there, and a blocked
            // main thread would make every attempt time out.
            synchronized (this)
            {
    			mGattService = new BluetoothGatt(app);
	            // When the service list is null or lacks UUID_ZCP the loop does nothing, and the
	            // finally block fails the connect.
	            String[] sUuids = mGattService.getGattPrimaryServices(mDevice);
	            if (sUuids!=null) {
	        		for (int i =0; i < sUuids.length; i++) {
	        			Log.i(TAG, "SERVICE:"+sUuids[i]);
	        			if (sUuids[i].equalsIgnoreCase(UUID_ZCP))
	        			{
	        				// Set before connectGatt because the receiver ignores GATT_CONNECTED
	        				// in any other state.
	        				mGattState = State.CONNECTING;

	        				if (mGattService.connectGatt(mDevice, UUID_ZCP, mGattServiceCallback))
	        				{	//wait for notify
	        					try
	        					{
	        						// Returns on notifyAll, on timeout, spuriously or on
	        						// interrupt; the outcome is judged only by mGattState in the
	        						// finally block, not by why wait returned.
	        						this.wait(ZCP_CONNECT_TIMER);
	        					}
	        					catch (InterruptedException ie)
	        					{
	        					}
	        				}
	        			}
	        		}
	            }
            }

		}
		catch (Exception e)
		{
			// Any failure here, including a SecurityException, becomes an IOException, and the
			// finally block rolls back as well.
			e.printStackTrace();
			throw new IOException("Connection failed.");
		}
		finally
		{
			// Anything short of CONNECTED is rolled back: this covers a timeout, an unknown model,
			// a failed connectGatt or an exception, and the connect fails. The receiver is
			// unregistered and any registration error is ignored. disconnect() closes the link
			// only while CONNECTING or CONNECTED, and the state is then forced to DISCONNECTED so
			// connect() can be called again.
			if (mGattState != State.CONNECTED)
			{
				try {
					app.unregisterReceiver(mBroadcastReceiver);
				} catch (Exception e) {}
				disconnect();
				
				if (mGattState != State.DISCONNECTED)
				{
					mGattState = State.DISCONNECTED;
				}
				throw new IOException("Connection failed.");
			}
		}
	}

	/** Returns true if the device is connected. */
	@Override
	public boolean isConnected()
	{
		// CONNECTING counts as connected so disconnect() can tear down a half-open link, such as
		// after a failed GATT_CONNECTED or a timeout in connect().
		switch (mGattState)
		{
			case CONNECTING:
			case CONNECTED:
				return true;
			default:
				return false;
		}
	}

	/** Disconnects from the target device. */
	@Override
	public void disconnect() throws IOException
	{
		if (!isConnected())
			return;
		Log.i(TAG, "Disconnecting from " + mName);
		synchronized (this)
		{
			try
			{
				mGattState = State.DISCONNECTING;
				Log.i(TAG, "- invoke close.");
				// Exceptions from the close are ignored, so mGattService is cleared in every case.
				mGattService.disconnectGatt(mDevice, UUID_ZCP);
			}
			catch (Exception e)
			{
			}
			finally
			{
				mGattService = null;
			}
		}
	}

	/**
	 * Writes the first four output flags as one byte to the output characteristic. Returns -1 when
	 * not CONNECTED, 3 when no output handle was found, 15 when the write returns false or throws,
	 * and 0 otherwise. arMode must hold at least four entries; later ones are ignored.
	 */
	@Override
	public int sendDigitalOutputReport(boolean[] arMode) throws IOException
	{
		synchronized (this)
		{
			if (mGattService == null || mGattState != State.CONNECTED)	//status is checked on top
				return -1;
			if (mZcpHandles[ZCP_OUTPUT] == null) //handle is null
				return 3;
			
			
			// Entry i sets bit i: {true, false, true, false} gives 0b0101, sent as 0x05.
			byte bData = 0;
			for (int i = 0; i < 4; i++) {
				if (arMode[i]) bData |= 1<<i;
			}
			byte[] newData = new byte[1];
			newData[0] = bData;
			Log.i(TAG, "DigitalOutput:" + Integer.toHexString(newData[0]));

			try {
				if (!mGattService.writeGattCharacteristicValue(mDevice, UUID_ZCP, mZcpHandles[ZCP_OUTPUT], newData, 1))
					return 15;
			} catch (Exception e) {
				e.printStackTrace();
				return 15;
			}
			
			return 0;
		}
	}

	
	// **************************************************
	// ---- Track connection status by receiver
	// **************************************************
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver()
	{
		// Broadcasts for other devices, or without a device extra, are ignored; all handling below
		// runs on the main thread.
		public void onReceive(Context c, Intent i)
		{
			final String action = i.getAction();
			Log.i(TAG, action);
			
			final BluetoothDevice device = i.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			if (device != null && device.equals(mDevice))
			{
				if ("com.motorola.bluetoothle.bluetoothgatt.action.GATT_CONNECTED".equals(action) ) 
				{
					// These two checks drop duplicate or late GATT_CONNECTED broadcasts that
					// arrive after connect() has finished or been torn down.
					if (mGattService == null) return;
					if (mGattState != State.CONNECTING) return;
					
					// A false or missing result extra counts as failure.
					if (i.getBooleanExtra("com.motorola.bluetoothle.bluetoothgatt.extra.CONNECT_RESULT",false)) {
						// Call readGattCharcteristics(*) after a short delay
						new Handler(Looper.getMainLooper()).postDelayed(
								new Runnable() {
									public void run() {
										// Null when the connect ended within the delay.
										if (mGattService != null)
											mGattService.readGattCharacteristics(device, UUID_ZCP);
									}
								}, 250);
					}
					else
					{
						// Connect process has FAILED
						try
						{
							Log.i(TAG, "Connection failed.");
							// Closing here moves the state to DISCONNECTING without a notify, so
							// connect() fails when its wait times out.
							disconnect();	// close gatt 
						}
						catch (Exception e)
						{}
					}
					
				}
				else if ("com.motorola.bluetoothle.bluetoothgatt.action.GATT_DISCONNECTED".equals(action))
				{
					Log.i(TAG, "Disconnected from " + mName);
					// Set on every GATT_DISCONNECTED for this device, whether this side closed the
					// link or the remote side did.
					mGattState = State.DISCONNECTED;
					
					// - fire disconnectionEvent after connectionEvent only.
					if (mConfigCompleted){
						mController.fire_disconnectionEvent();
						mConfigCompleted = false;
					}
					
					// The receiver unregisters itself, so no more broadcasts reach this connector
					// until connect() registers it again.
					Application application = AndroidLibUtil.getApplication();
					if (application == null) {
						application = IxriliaActivityManager.getActivity().getApplication();
					}
					application.unregisterReceiver(mBroadcastReceiver);
				}
				else if ("com.motorola.bluetoothle.bluetoothgatt.action.GATT_CHARACTERISTICS_GET".equals(action))
				{
					// Only a characteristics list that arrives while CONNECTING is used; once
					// CONNECTED, later lists are ignored.
					if (mGattService == null) return;
					if (mGattState != State.CONNECTING) return;
					
					// The two extras are parallel arrays: the handle at index j belongs to the
					// UUID at index j.
					String [] sUuids = i.getStringArrayExtra("com.motorola.bluetoothle.bluetoothgatt.extra.CHARCATERISTICS_UUIDS");
					String [] sHandies = i.getStringArrayExtra("com.motorola.bluetoothle.bluetoothgatt.extra.CHARCATERISTICS_HANDLE");
					
					// Assign the channel UUIDs its handle
					for (int j =0; j < sHandies.length; j++)
					{
						if (UUID_ZCP_INPUT.equals(sUuids[j]))
						{
							Log.v(TAG, "- INPUT: ["+sUuids[j]+"]");
							mZcpHandles[ZCP_INPUT] = sHandies[j];
						}
						else if (UUID_ZCP_OUTPUT.equals(sUuids[j]))
						{
							Log.v(TAG, "- OUTPUT: ["+sUuids[j]+"]");
							mZcpHandles[ZCP_OUTPUT] = sHandies[j];
						}
						else if (UUID_ZCP_INPUT2.equals(sUuids[j]))
						{
							Log.v(TAG, "- INPUT2: ["+sUuids[j]+"]");
							mZcpHandles[ZCP_INPUT2] = sHandies[j];
						}
						else
							Log.v(TAG, "- unknown: ["+sUuids[j]+"]");
					}
					
					// Enable notifications on the input characteristics
					if (mZcpHandles[ZCP_INPUT]!=null)
					{
						// Each notification enable is posted to run 250 ms later on the main
						// thread, after this handler has returned.
						new Handler(Looper.getMainLooper()).postDelayed(
								new Runnable() {
									public void run() {
									// Bytes {1, 0}: a 16-bit little-endian configuration value of
									// 1.
									byte[] value = new byte[2];
									value[0] = 1;
									mGattService.writeGattConfigurationDesc(device, UUID_ZCP, mZcpHandles[ZCP_INPUT], value, 2);
									}
								}, 250);
					}
					if (mZcpHandles[ZCP_INPUT2]!=null)
					{
						new Handler(Looper.getMainLooper()).postDelayed(
								new Runnable() {
									public void run() {
									byte[] value = new byte[2];
									value[0] = 1;
									mGattService.writeGattConfigurationDesc(device, UUID_ZCP, mZcpHandles[ZCP_INPUT2], value, 2);
									}
								}, 250);
					}

                    // Set configuration
                    Configuration conf = new Configuration();

                    // INPUT is tested first, so a device offering both input characteristics is
                    // set up with the six-button layout.
                    if (mZcpHandles[ZCP_INPUT] != null) {
                        Log.d(TAG, "TYPE L2D0604Z");

                        conf.setModelName("JM1-L2D0604Z");
                        conf.setPlatformId(10);
                        conf.setModelId(0);
                        conf.setFirmwareVersionMajor(1);
                        conf.setFirmwareVersionMinor(0);
                        conf.setFirmwareVersionRevision(0);

                        conf.setButtonCount(6);
                        // Game action codes rise by one per button from button 0; the ten-button
                        // layout keeps these six and adds the next four codes.
                        conf.setButtonGameAction(0, 188);
                        conf.setButtonGameAction(1, 189);
                        conf.setButtonGameAction(2, 190);
                        conf.setButtonGameAction(3, 191);
                        conf.setButtonGameAction(4, 192);
                        conf.setButtonGameAction(5, 193);
                        conf.setButtonLabel(0, "1");
                        conf.setButtonLabel(1, "2");
                        conf.setButtonLabel(2, "3");
                        conf.setButtonLabel(3, "4");
                        conf.setButtonLabel(4, "5");
                        conf.setButtonLabel(5, "6");
                    } else if (mZcpHandles[ZCP_INPUT2] != null) {
                        Log.d(TAG, "TYPE L2D1000Z");

                        conf.setModelName("JM1-L2D1000Z");
                        conf.setPlatformId(10);
                        conf.setModelId(1);
                        conf.setFirmwareVersionMajor(1);
                        conf.setFirmwareVersionMinor(0);
                        conf.setFirmwareVersionRevision(0);

                        conf.setButtonCount(10);
                        conf.setButtonGameAction(0, 188);
                        conf.setButtonGameAction(1, 189);
                        conf.setButtonGameAction(2, 190);
                        conf.setButtonGameAction(3, 191);
                        conf.setButtonGameAction(4, 192);
                        conf.setButtonGameAction(5, 193);
                        conf.setButtonGameAction(6, 194);
                        conf.setButtonGameAction(7, 195);
                        conf.setButtonGameAction(8, 196);
                        conf.setButtonGameAction(9, 197);
                        conf.setButtonLabel(0, "1");
                        conf.setButtonLabel(1, "2");
                        conf.setButtonLabel(2, "3");
                        conf.setButtonLabel(3, "4");
                        conf.setButtonLabel(4, "5");
                        conf.setButtonLabel(5, "6");
                        conf.setButtonLabel(6, "7");
                        conf.setButtonLabel(7, "8");
                        conf.setButtonLabel(8, "9");
                        conf.setButtonLabel(9, "10");
                    } else {
                        Log.d(TAG, "TYPE unknown");
                        // With no known input handle the state stays CONNECTING and no notify
                        // happens, so connect() fails after its timeout.
                        return;
                    }

                    Log.i(TAG, "Connected to " + mName);
                    // CONNECTED is set and connect() is woken before the configuration is handed
                    // over, so connect() may return before the connection event has fired.
                    mGattState = State.CONNECTED;
                    synchronized (MotorolaRazrGattConnector.this)
                    {
                        // Notify in connect()
                        MotorolaRazrGattConnector.this.notifyAll();
                    }

					/*
					 * Initializer
					 */
					mController.setConfiguration(conf);
					
					mController.fire_connectionEvent(conf);
					
					// Reset so the first input report is compared against no buttons held, which
					// makes every set bit a press.
					mButtonBitState = 0;
					
					mConfigCompleted = true;
				}
				else if ("com.motorola.bluetoothle.bluetoothgatt.action.GATT_CHARACTERISTICS_READ".equals(action))
				{
					
				}
				else if ("com.motorola.bluetoothle.bluetoothgatt.action.GATT_CHARACTERISTICS_WRITE".equals(action))
				{
					
				}
				else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action))
				{
					
				}
				else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action))
				{
					
				}

				
			}
		}
	};
	
	// ----------------------------------------
	// Broadcast from Server of the other device
	// ----------------------------------------

	private IBluetoothGattCallback.Stub mGattServiceCallback = new IBluetoothGattCallback.Stub()
	{
        // Indications carry the value as text: value[0] is parsed as hexadecimal, so "0205" gives
        // 0x205, which is bits 0, 2 and 9. Text that does not parse leaves 0, which releases every
        // held button. Reports from other handles, or with a null handle, are ignored.
        public void indicationGattCb(BluetoothDevice device, String uuid,
                String handle, String[] value) throws RemoteException
        {
			Log.i(TAG, "IndicationGatt");
			if (handle != null && (handle.equals(mZcpHandles[ZCP_INPUT]) || handle.equals(mZcpHandles[ZCP_INPUT2]))) {
				int iNewData = 0;
				try {
					iNewData = Integer.parseInt(value[0], 16);
				} catch (NumberFormatException e) {
				}
				updateDigitalInput(iNewData);
			}
            
        }

        // Notifications carry raw bytes with the first byte lowest: {0x05, 0x02} gives 0x0205, the
        // same value the indication path gets from "0205".
        public void notificationGattCb(BluetoothDevice device, String uuid,
                String handle, byte[] value) throws RemoteException
        {
			Log.i(TAG, "NotificationGatt");
			if (handle.equals(mZcpHandles[ZCP_INPUT])|| handle.equals(mZcpHandles[ZCP_INPUT2])) {
				// Little endian
				int iNewData = 0;
				for (int i=0, len=value.length, shift=0; i<len; i++, shift+=8)
					iNewData += (0x000000FF&value[i])<<shift;
				updateDigitalInput(iNewData);
			}
            
        }

        // Compares all 32 bits of the new value with mButtonBitState in ascending order. With 0x01
        // held and 0x06 arriving, button 0 is released, then buttons 1 and 2 are pressed.
        // Unchanged bits fire nothing, so a repeated report is silent, and the new value then
        // becomes the held state.
        private void updateDigitalInput(int iNewData)
        { 
			Log.i(TAG, "DigitalInput:" + Integer.toHexString(iNewData));
			for(int i=0; i < 32; i++)
			{//32 = int:4bytes
				int bitmask=1<<i;
				if ((bitmask&iNewData)!=0 && (bitmask&mButtonBitState)==0)
				{	        					
					mController.fire_buttonPressed(i);
				}
				else if ((bitmask&iNewData)==0 && (bitmask&mButtonBitState)!=0)
				{	        					
					mController.fire_buttonReleased(i);
				}
					
			}
			mButtonBitState = iNewData;	        	
	        
        }
	};

	// ----------------------------------------
	// EventAdapter - stream I/O is not supported
	// ----------------------------------------
	
	@Override
	public boolean supportsAsyncReading() throws IOException {
		// Input is delivered only through the GATT callback, not through a readable stream.
		return false;
	}

	/**
	 * These three methods always throw an IOException without a message, because the link offers
	 * no byte stream.
	 */
	@Override
	public void setAsyncReadListener(IAsyncReadListener listener) throws IOException {
		throw new IOException();
	}
	
	@Override
	public byte[] read(byte[] bufferSend) throws IOException {
		throw new IOException();
	}

	@Override
	public void write(byte[] input) throws IOException {
		throw new IOException();
	}

}
