/*
 * Drives one bonded Bluetooth LE controller through add-on GATT APIs and reports it to a
 * Controller. connect() registers a broadcast receiver, requests the ZCP service and waits on the
 * connector's monitor. The GATT broadcast creates the service object, the ACL-connected broadcast
 * starts discovery, and the discovery callback records handles, enables notifications, builds a
 * Configuration, sets CONNECTED and wakes connect(). Input notifications then become button press
 * and release events, and sendDigitalOutputReport writes an output byte and waits for its result.
 * setController must come before connect, since mController is used unchecked.
 */
package com.ixrilia.zc;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.IBluetoothGattProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.ParcelUuid;
import android.os.RemoteException;
import android.util.Log;

import com.ixrilia.internal.AndroidLibUtil;

import java.io.IOException;

/**
 * LowEnergyConnectorFactory.createInstance builds instances by reflection, which is why the
 * (BluetoothDevice, String, String) constructor is required.
 */
class MotorolaIcsGattConnector extends EventAdapter {

    private String TAG = LowEnergyConnectorFactory.TAG;
    
	enum State{ DISCONNECTED, CONNECTING, CONNECTED, DISCONNECTING };
	/**
	 * Moves from DISCONNECTED to CONNECTING in connect(), to CONNECTED in the discovery callback,
	 * and to DISCONNECTING in disconnect(). It returns to DISCONNECTED on an ACL disconnect or a
	 * failed connect.
	 */
	private State mGattState = State.DISCONNECTED;

    /*
	 * Communication with Ixrilia devices supported via the following UUIDS
	 */
	private static final String UUID_ZCP = "5f860120-3f99-11e2-9eac-0002a5d5c51b";
	
	// 6-button input
	private static final String UUID_ZCP_INPUT  = "0000de01-0000-1000-8000-00805f9b34fb";
	
	// digital output
	private static final String UUID_ZCP_OUTPUT = "0000de02-0000-1000-8000-00805f9b34fb";

	// 10-button input
	private static final String UUID_ZCP_INPUT2  = "0000de05-0000-1000-8000-00805f9b34fb";

	private static final int ZCP_INPUT   = 0;
	private static final int ZCP_OUTPUT  = 1;
	private static final int ZCP_INPUT2  = 2;
	/**
	 * Indexed by ZCP_INPUT, ZCP_OUTPUT and ZCP_INPUT2. Each slot holds the characteristic handle
	 * found for that UUID during discovery, or stays null if the device lacks it.
	 */
	private String[] mZcpHandles = new String[3];
	
	/**
	 * Milliseconds connect() waits for the discovery callback before treating the attempt as
	 * failed.
	 */
	private final static int ZCP_CONNECT_TIMER = 10000;

    //---------------------------------------------------------------------------------------------
    private Controller mController;
    private BluetoothDevice mDevice;
    private String mName;
    private String mUri;
    private BluetoothGattService mGattService;
    /**
     * Set once a connection event has fired, so an ACL disconnect fires the matching disconnection
     * event only after a completed configuration.
     */
    private boolean mConfigCompleted;
    /**
     * Last input bitmask, with bit i for button i. It is compared with each new value to find
     * changes and reset to 0 on each completed configuration.
     */
    private int mButtonBitState; 
    //---------------------------------------------------------------------------------------------

    /**
     * Constructor, tests for a bonded low energy device.
     *
     * @param device    Bluetooth 4.0 (LE) device
     * @param uri       connector URI
     * @param name device friendly name
     */
    MotorolaIcsGattConnector(BluetoothDevice device, String uri, String name) {
        // Appends the identity hash so that log lines from several connectors can be told apart.
        TAG = TAG + "@" + hashCode();

        boolean testBLE;
        try{
            // Motorola add-on method; missing on other platforms
            testBLE = device.getBluetoothDeviceType().equals("LE");
            Log.i(TAG, "DEV-CHECK(a): LE="+testBLE);
        }catch( NoSuchMethodError e ){
            // Fallback used when the add-on method is absent: a device with no Bluetooth class is
            // taken to be LE.
            testBLE = (device.getBluetoothClass() == null);
            Log.i(TAG, "DEV-CHECK(b): LE="+testBLE);
        }
        
        if(  !testBLE ||
                (device.getBondState() != BluetoothDevice.BOND_BONDED) 
            ) {
            // Aborts construction. Through reflection the factory sees this as
            // InvocationTargetException and returns null.
            throw new RuntimeException();
        }
        mDevice = device;
        mUri = uri;
        mName = name;
    }

    
    /**
     * Used internally to set the Controller
     *
     * @param c Controller
     */
    void setController(Controller c) {
        mController = c;
    }

    /**
     * Returns the controllers friendly name
     *
     * @return controllers friendly name
     */
    public String getName() {
        return mName;
    }

    /**
     * Gets the URI used to communicate with the controller
     *
     * @return controllers URI
     */
    public String getUri() throws IOException {
        return mUri;
    }

    /**
     * Opens a connection with Controller and waits for the GATT service to be configured.
     *
     * @throws IOException      failed to connect to physical device
     * @throws SecurityException
     */
    public void connect() throws SecurityException, IOException {
        if (mDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
            throw new IOException("Device is not paired.");
        }

    	// CONNECTING also counts as busy, so a second connect() during a pending attempt fails
    	// here.
    	if(mGattState != State.DISCONNECTED)
    		throw new IOException("Already connected.");

    	// fall back to the activity's application if AndroidLibUtil has none:
    	Application app = AndroidLibUtil.getApplication();
    	if( app == null)
    		app = IxriliaActivityManager.getActivity().getApplication();
    	
		try{
			// register for events...
			final IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
			intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);

			// The receiver compares against these same literal strings, so both places must change
			// together.
			intentFilter.addAction("android.bleutooth.device.action.GATT_SERVICE");
			intentFilter.addAction("android.bleutooth.device.action.GATT_SERVICES_CHANGED");
			intentFilter.addAction("android.bluetooth.device.action.GATT");
			// Registered before the request so that no GATT or ACL broadcast for it is missed;
			// each failing path in finally unregisters it.
			app.registerReceiver(mBroadcastReceiver, intentFilter);
					
			Log.i(TAG, "Connecting to "+mName);
			// Setting CONNECTING, sending the request and waiting all happen under the connector's
			// monitor. The discovery callback takes the same monitor, so it cannot call notifyAll
			// before wait starts. wait releases the monitor while blocked.
			synchronized(this){
				mGattState = State.CONNECTING;
				mDevice.getGattServices(ParcelUuid.fromString(UUID_ZCP).getUuid());
				try {
					// Returns on notifyAll, on timeout or on interrupt. Only the resulting state,
					// checked in finally, decides success.
					wait(ZCP_CONNECT_TIMER);
				} catch (InterruptedException e1) {				
				}
			}
		}catch( Exception e ){
			e.printStackTrace(); 
			throw new IOException("Connection failed.");
		}finally{
			// Any result other than CONNECTED (timeout, interrupt or exception) unregisters the
			// receiver, tears down and fails the connect. The state is forced to DISCONNECTED
			// even after disconnect() left it DISCONNECTING.
			if( mGattState != State.CONNECTED ){
				
				try{
					app.unregisterReceiver(mBroadcastReceiver);
				}catch( Exception e ){}
				disconnect();
				mGattState = State.DISCONNECTED;
				throw new IOException("Connection failed.");
			}
		}
    }

    /**
     * Returns true while connecting or connected to the Controller.
     *
     * @return boolean true if connection is open, false otherwise.
     */
    public boolean isConnected() {
    	// CONNECTING counts as connected, so disconnect() also tears down a pending attempt.
    	switch(mGattState){
    	case CONNECTING:
    	case CONNECTED:
    		return true;
    	case DISCONNECTED:
    	case DISCONNECTING:
    	default:
    		break;
    	}
        return false;
    }


    /**
     * Tries to shut down open connection.
     */
    public void disconnect() throws IOException {
    	if(!isConnected())
    		return;
    	
		Log.i(TAG, "Disconnecting from "+mName);

    	// While CONNECTING, mGattService may still be null. The calls then throw and are
    	// swallowed, yet the state still becomes DISCONNECTING. The field is cleared in every
    	// case, so the receiver and the discovery callback stop acting on it.
    	synchronized(this){
    		try{
    			try{
    				mGattService.deregisterWatcher();
    			}catch(Exception e){
    			}
        		mGattState = State.DISCONNECTING;
        		
				Log.i(TAG, "- invoke close.");
				mGattService.close();
    		}catch( Exception e ){
			}finally{
				mGattService = null;
			}
    	}
    }
    
    /**
     * Ignores broadcasts for any other device. GATT creates the service object while CONNECTING,
     * and ACL-connected starts discovery on it. ACL-disconnected resets the state, fires the
     * disconnection event only after a completed configuration, and unregisters the receiver.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();			
			BluetoothDevice device = (BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			Log.i(TAG, action);

			if( device == null || !device.equals(mDevice))
				return;
				
			if ("android.bluetooth.device.action.GATT".equals(action)) {
				// Here this is the receiver object, not the connector, so this block does not
				// exclude connect() or the GATT callbacks.
				synchronized(this){
					// A service already exists, so a repeated GATT broadcast is ignored.
					if(mGattService != null)
						return;
					
					if(mGattState!=State.CONNECTING)
						return;
					try{
						
						String[] devGatt = intent.getStringArrayExtra("android.bluetooth.device.extra.GATT");
						
						ParcelUuid uuid = (ParcelUuid) intent.getParcelableExtra(BluetoothDevice.EXTRA_UUID);
				        if (devGatt != null) {
							Log.i(TAG, "Start: UUID:" +uuid.toString() );
							
				        	// Only the first entry of the extra's array is used; later GATT
				        	// results arrive through mGattServiceCallback.
				        	mGattService = new BluetoothGattService(device, uuid, devGatt[0], mGattServiceCallback);
				        } else {
				        	Log.i(TAG, "Connection failed.");
				        	// A GATT broadcast without the extra ends the attempt. connect() is
				        	// not woken, so it waits out its timeout, sees a state other than
				        	// CONNECTED and fails.
				        	disconnect();
				        }
					}catch(Exception e){
						e.printStackTrace();
					}					
					return;
				}
			} else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
				synchronized(this){
					if(mGattService == null)
						return;
					if(mGattState!=State.CONNECTING)
						return;
					mGattService.discoverCharacteristics();
					return;
				}
			} else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
				Log.i(TAG, "Disconnected from "+mName);
				mGattState = State.DISCONNECTED;
				if (mConfigCompleted) {
                   mController.fire_disconnectionEvent();
                   mConfigCompleted = false;
               	}
				Application app = AndroidLibUtil.getApplication();
		    	if( app == null)
		    		app = IxriliaActivityManager.getActivity().getApplication();
				// Uses the same application lookup as connect() to find the context to unregister
				// from.
				app.unregisterReceiver(mBroadcastReceiver);
			} else if ("android.bleutooth.device.action.GATT_SERVICE".equals(action)) {
				
			} else if ("android.bleutooth.device.action.GATT_SERVICES_CHANGED".equals(action)) {
				
			}
		}
	};
	
    //---------------------------------------------------------------------------------------------
    // GATT-Service callback:
    //---------------------------------------------------------------------------------------------
    
    private IBluetoothGattProfile.Stub mGattServiceCallback = new IBluetoothGattProfile.Stub() {

    	@Override
		public void onValueChanged(String handle, String value) throws RemoteException {

            Log.i(TAG, "onValueChanged: " + value);
            
            // Only the two input handles are decoded. Slots never filled stay null and never
            // match.
            if( handle.equals(mZcpHandles[ZCP_INPUT]) ||
            	(handle.equals(mZcpHandles[ZCP_INPUT2])) ){

            	// the value is a hex string; each pair of digits is one byte, least significant first
            	int digValue = 0;
    			// Example: value "0501" gives the pairs "05" at shift 0 and "01" at shift 8, so
    			// digValue is 0x105, with buttons 0, 2 and 8 set. A trailing odd digit is dropped
    			// by the loop condition.
    			byte[] values = value.getBytes();
    			int shift = 0;
    			for( int i=0; (i+1) < values.length; i+=2, shift+=8 ){
    				int val = Integer.parseInt( new String(values, i, 2), 16);
    				digValue += val << shift;
    			}
            	Log.i(TAG, "DigitalInput:"+Integer.toHexString(digValue));

            	// check the button bits against the last button status to see which buttons changed
        		for( int i=0; i<32; ++i ){
        			int bit = ( 1 << i ); 
        			if( ((bit & digValue) != 0) &&
        				((bit & mButtonBitState) == 0))
        			{
        				mController.fire_buttonPressed(i);
        			}else if( ((bit & digValue) == 0) &&
        					 ((bit & mButtonBitState) != 0)
        			){
        				mController.fire_buttonReleased(i);
        			}
        		}
        		//store the button state
        		mButtonBitState = digValue;
            }
		}
    	
		@Override
		public void onDiscoverCharacteristicsResult(String handle, boolean result) throws RemoteException {
            Log.i(TAG, "onDiscoverResult:" + result);
			// The connector's monitor, which disconnect() also takes before clearing the service.
			synchronized(MotorolaIcsGattConnector.this){

				// Discovery results after disconnect() cleared the service, or after the attempt
				// left CONNECTING, are ignored.
				if(mGattService == null)
					return;

				if(mGattState!=State.CONNECTING)
					return;

				// collect the handles, that we later enable for notifications
				String[] handles =  mGattService.getCharacteristics();
				if( handles == null )
					return;
	
				// A handle whose UUID lookup throws is skipped and the scan goes on. A later match
				// for the same UUID overwrites the earlier handle.
				for( String s : handles ){
					try{
						String uuidStr = mGattService.getCharacteristicUuid(s).toString();
						if( UUID_ZCP_INPUT.equals(uuidStr) ){
		                    Log.i(TAG, "- INPUT: ["+uuidStr+"]");
			            	mZcpHandles[ZCP_INPUT] = s;
						}else if( UUID_ZCP_OUTPUT.equals(uuidStr) ){
		            		Log.i(TAG, "- OUTPUT: ["+uuidStr+"]");
			            	mZcpHandles[ZCP_OUTPUT] = s;
						}else if( UUID_ZCP_INPUT2.equals(uuidStr) ){
		                    Log.v(TAG, "- INPUT2: ["+uuidStr+"]");
			            	mZcpHandles[ZCP_INPUT2] = s;
						}else{
			                Log.i(TAG, "- unknown: ["+s+"]");
						}
					}catch( Exception e ){
						e.printStackTrace();
					}
				}

				if(mZcpHandles[ZCP_INPUT] != null ){
					try{
						// The current value is parsed only for logging, and a non-numeric string
						// logs 0. The fixed value 256 is written whatever was read.
						String confStr = mGattService.getCharacteristicClientConf(mZcpHandles[ZCP_INPUT]);
						int conf = 0;
						try{
							conf = Integer.parseInt(confStr);
						}catch( NumberFormatException e ){
						}
						Log.i(TAG, "CLIENT_CONFIG:"+conf);
						// enable notifications
						mGattService.setCharacteristicClientConf(mZcpHandles[ZCP_INPUT], 256);
					}catch( Exception e ){
						e.printStackTrace();
					}
				}
	        	if(mZcpHandles[ZCP_INPUT2] != null ){
					try{
						String confStr = mGattService.getCharacteristicClientConf(mZcpHandles[ZCP_INPUT2]);
						int conf = 0;
						try{
							conf = Integer.parseInt(confStr);
						}catch( NumberFormatException e ){
						}
						Log.i(TAG, "CLIENT_CONFIG:"+conf);
						// enable notifications
						mGattService.setCharacteristicClientConf(mZcpHandles[ZCP_INPUT2], 256);
					}catch( Exception e ){
						e.printStackTrace();
					}
	        	}

				// The INPUT handle takes precedence, so a device exposing both inputs is set up as
				// the six-button model. With neither input, the method returns still CONNECTING,
				// and connect() times out and fails.
				Configuration config = new Configuration();
				if(mZcpHandles[ZCP_INPUT] != null){
                    Log.d(TAG, "TYPE L2D0604Z");
					config.setModelName("JM1-L2D0604Z");
					config.setPlatformId(10);
					config.setModelId(0);
					config.setFirmwareVersionMajor(1);
					config.setFirmwareVersionMinor(0);
					config.setFirmwareVersionRevision(0);
					config.setButtonCount(6);
					// Button i gets game action 0xbc + i and label i + 1; the ten-button branch
					// continues the same pattern up to 0xc5.
					config.setButtonGameAction( 0, 0xbc );
					config.setButtonGameAction( 1, 0xbd );
					config.setButtonGameAction( 2, 0xbe );
					config.setButtonGameAction( 3, 0xbf );
					config.setButtonGameAction( 4, 0xc0 );
					config.setButtonGameAction( 5, 0xc1 );
					config.setButtonLabel( 0, "1" );
					config.setButtonLabel( 1, "2" );
					config.setButtonLabel( 2, "3" );
					config.setButtonLabel( 3, "4" );
					config.setButtonLabel( 4, "5" );
					config.setButtonLabel( 5, "6" );

				}else if(mZcpHandles[ZCP_INPUT2] != null ){
                    Log.d(TAG, "TYPE L2D1000Z");
					config.setModelName("JM1-L2D1000Z");
					config.setPlatformId(10);
					config.setModelId(1);
					config.setFirmwareVersionMajor(1);
					config.setFirmwareVersionMinor(0);
					config.setFirmwareVersionRevision(0);
					config.setButtonCount(10);
					config.setButtonGameAction( 0, 0xbc );
					config.setButtonGameAction( 1, 0xbd );
					config.setButtonGameAction( 2, 0xbe );
					config.setButtonGameAction( 3, 0xbf );
					config.setButtonGameAction( 4, 0xc0 );
					config.setButtonGameAction( 5, 0xc1 );
					config.setButtonGameAction( 6, 0xc2 );
					config.setButtonGameAction( 7, 0xc3 );
					config.setButtonGameAction( 8, 0xc4 );
					config.setButtonGameAction( 9, 0xc5 );
					config.setButtonLabel( 0, "1" );
					config.setButtonLabel( 1, "2" );
					config.setButtonLabel( 2, "3" );
					config.setButtonLabel( 3, "4" );
					config.setButtonLabel( 4, "5" );
					config.setButtonLabel( 5, "6" );
					config.setButtonLabel( 6, "7" );
					config.setButtonLabel( 7, "8" );
					config.setButtonLabel( 8, "9" );
					config.setButtonLabel( 9, "10" );

				}else{
                    Log.d(TAG, "TYPE unknown");
					return;
				}

				// Here this is the callback stub, a lock separate from the connector's monitor,
				// which the enclosing block already holds.
				synchronized(this){
					try{
						// Register for continuous updates:						
						mGattService.registerWatcher();
					}catch( Exception e ){
						e.printStackTrace();
					}

					Log.i(TAG, "Connected to "+mName);
					// Set before notifyAll so that connect(), on waking, sees CONNECTED in finally
					// and keeps the receiver registered.
					mGattState = State.CONNECTED;
					
					//notify connect() about the connection:
					synchronized(MotorolaIcsGattConnector.this){
						// connect() cannot resume until the enclosing block releases the monitor,
						// so setConfiguration and the connection event run before connect()
						// returns.
						MotorolaIcsGattConnector.this.notifyAll();
					}
				}
	
				mController.setConfiguration(config);
                mController.fire_connectionEvent(config);
                // Cleared so the first notification is compared against all buttons released.
                mButtonBitState = 0;
                mConfigCompleted = true;
            }
		}
		
		@Override
		public void onSetCharacteristicValueResult(String handle, boolean result) throws RemoteException {
            Log.i(TAG, "onSetValueResult:" + result);
			synchronized(MotorolaIcsGattConnector.this){
	            // sendDigitalOutputReport releases this monitor while waiting, so the callback can
	            // store the result here and wake the writer.
	            mWriteCompleted = result;
				MotorolaIcsGattConnector.this.notifyAll();
			}
		}

		@Override
		public void onUpdateCharacteristicValueResult(String handle, boolean result) throws RemoteException {
            Log.i(TAG, "onUpdateValueResult:" + result);
		}

		@Override
		public void onSetCharacteristicCliConfResult(String handle, boolean result) throws RemoteException {
            Log.i(TAG, "onSetCliConfResult:" + result);
		}
	
	};
    
    //---------------------------------------------------------------------------------------------
    private boolean mWriteCompleted;

    /**
     * Sends a report to the Controller to turn on/off digital outputs 0 to 3.
     *
     * @param digPinStates an array with elements corresponding to a digital output, index 0
     *                     corresponding to digital pin 0 and so on. True indicates that the pin should
     *                     be turned on, false to turn pin off.
     * @return 0 if setting succeeded.
     */
    public int sendDigitalOutputReport(boolean[] digPinStates) throws IOException {

    	synchronized(this){
	    	// Returns -1 when not connected, 3 when no output characteristic was found, 15 when
	    	// the write failed or was not confirmed in time, and 0 on success.
	    	if(mGattService == null || mGattState!=State.CONNECTED)
	            return -1;
	    	if( mZcpHandles[ZCP_OUTPUT] == null )
	            return 3;
	    		
            byte output = 0;
            // Only elements 0 to 3 are read, so the array needs at least four entries. {true,
            // false, true, false} gives 0x05.
            for (int i = 0; i < 4; ++i) {
                if (digPinStates[i]) {
                	output |= ( 1 << i);
                }
            }
            byte[] out = new byte[1];
            out[0] = output;
            Log.i(TAG, "DigitalOutput:"+Integer.toHexString(out[0]));
            try{
            	// Cleared before writing so an earlier result cannot count. If
            	// writeCharacteristicRaw returns false there is no wait, and the method returns
            	// 15.
            	mWriteCompleted = false;
            	if( mGattService.writeCharacteristicRaw(mZcpHandles[ZCP_OUTPUT], out, true) ){
	            	// block until response comes in:
					try {
						// Waits up to ZCP_OUTPUT_TIMER milliseconds. On timeout or interrupt,
						// mWriteCompleted stays false unless the callback has already set it.
						this.wait(ZCP_OUTPUT_TIMER);
					} catch (InterruptedException e) {
					}
            	}
	        }catch( Exception e ){
	        	e.printStackTrace();
	        }
    	}
    	
        return mWriteCompleted ? 0 : 15; 
    }
    /**
     * Milliseconds sendDigitalOutputReport waits for onSetCharacteristicValueResult.
     */
    private final static int ZCP_OUTPUT_TIMER = 1000;

    //---------------------------------------------------------------------------------------------
    // Unused methods:
    //---------------------------------------------------------------------------------------------
    
	public boolean supportsAsyncReading() throws IOException {
		// This connector offers no stream access: async reading reports false, and the listener,
		// read and write calls throw IOException.
		return false;
	}
	public void setAsyncReadListener(IAsyncReadListener l)
		   throws IOException
	{
		throw new IOException();
	}
	public byte[] read(byte[] buf) throws IOException {
		throw new IOException();
	}
	public void write(byte[] buf) throws IOException {
		throw new IOException();
	}
}
