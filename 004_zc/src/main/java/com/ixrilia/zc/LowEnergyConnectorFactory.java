/*
 * Picks a vendor-specific Bluetooth LE connector for a Bluetooth URI. getDeviceType probes the
 * runtime once for add-on classes by reflection and caches the result in a static field.
 * createInstance turns the address part of the URI into a colon-separated MAC and looks up the
 * remote device through the adapter. It then uses the cached type to load a connector class by
 * name and build it with (device, uri, name). A disabled adapter, an unparsable URI, a type with
 * no connector or a throwing constructor each yield null rather than an exception.
 */
package com.ixrilia.zc;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;

/**
 * This class is responsible for providing the correct BLE module on the platform.
 */
class LowEnergyConnectorFactory {
	
    static final String TAG = "BLE";

    private static final String URI_PREFIX = "btspp:";
    
    enum DeviceType {
    	UNKNOWN,
    	MOTOROLA_ICS,
    	MOTOROLA_GB,
    	SAMSUNG,
    	HTC,
    	STANDARD_ANDROID
    };

    // unknown at first, try to determine on demand. Never try again afterwards
    private static DeviceType mDeviceType = DeviceType.UNKNOWN;
    
    /**
     * The probes run in order. MOTOROLA_ICS needs the base add-on class, two declared methods on
     * BluetoothGattService and SDK 14 or above. MOTOROLA_GB needs the same base class, two further
     * classes and SDK exactly 10. Failing both, the SAMSUNG class is tried. Anything else is
     * cached as STANDARD_ANDROID, so later calls skip reflection entirely.
     */
    static final DeviceType getDeviceType(){
    	if(mDeviceType!=DeviceType.UNKNOWN)
    		return mDeviceType;
    	
        Class<?> btGattService;
        try {
            Class.forName("com.motorola.bluetoothle.BluetoothGatt");
            try {
                btGattService = Class.forName("android.bluetooth.BluetoothGattService");
                try {
                    btGattService.getDeclaredMethod("discoverCharacteristics");
                    btGattService.getDeclaredMethod("getCharacteristics");
                    if(Build.VERSION.SDK_INT>=14)
                    {
                    	// at least 4.0
                    	Log.i(TAG, "FOUND MOTOROLA ICS ADD-ON SDK");
                    	return mDeviceType = DeviceType.MOTOROLA_ICS;
                    }
                } catch (NoSuchMethodException e) {
                    // not ICS on Android 4.0
                }
            } catch (ClassNotFoundException e) {
            	// not ICS on Android 4.0
            }
            // Reached when the base class exists but the ICS probe failed, including on SDK levels
            // below 14.
            try {
                Class.forName("android.server.BluetoothGattService");
                Class.forName("com.motorola.bluetoothle.IBluetoothGattCallback");
                if(Build.VERSION.SDK_INT==10)
                {
                	// at least 2.3.3
                	Log.i(TAG, "FOUND MOTOROLA GB ADD-ON SDK");
                	return mDeviceType = DeviceType.MOTOROLA_GB;
                }
            } catch (ClassNotFoundException e) {
            	// not GB on Android 2.3.3
            }
        } catch (ClassNotFoundException e) {
        	// no Motorola add-ons at all
        }
        
        try {
        	Class.forName("com.samsung.bluetoothle.BluetoothLEClientProfile");
        	Log.i(TAG, "FOUND SAMSUNG BLUETOOTH LE");
        	return mDeviceType = DeviceType.SAMSUNG;
        }catch(ClassNotFoundException e){
        }
        
        Log.i(TAG, "Not found low energy module.");
        return mDeviceType = DeviceType.STANDARD_ANDROID;
    }


    public static IStreamConnector createInstance(String btUri, String name) {
        // The first six characters must match the prefix, ignoring case; a null URI returns null
        // at once.
        if ((btUri != null) && (btUri.substring(0, URI_PREFIX.length()).equalsIgnoreCase(URI_PREFIX))) {
        	
            BluetoothAdapter btAdapter = AndroidDeviceFactory.getBluetoothAdapter();
            if (btAdapter == null || !btAdapter.isEnabled()) {
            	return null;
            }
            
            // Do some URL magic to convert binary URI to human readable form
            String mac = null;
            try {
                String token = btUri.substring(URI_PREFIX.length() + (1 * 2));
                token = token.substring(0, (6 * 2));

                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < 6; i++) {
                    sb.append(token.substring((i * 2), ((i * 2) + 2)));
                    if (i < 5) {
                    	sb.append(":");
                    }
                }
                mac = sb.toString().toUpperCase();
            } catch (Exception e) {
            	// A URI too short for these substrings ends up here with mac still null, so the
            	// method returns null.
            	e.printStackTrace();
            }
            
            if (mac == null) {
                return null;
            }
            
            // Throws IllegalArgumentException if mac gets supplied weird string.
            // Not much we can do about it.
            BluetoothDevice device = btAdapter.getRemoteDevice(mac);
            if (device == null) {
                return null;
            }
                        
            EventAdapter leConnector = null;
            try {
            	Class<?> clazz = null;
            	
            	// HTC and STANDARD_ANDROID leave clazz null, so no connector is built and null is
            	// returned.
            	switch(getDeviceType()){
            		case MOTOROLA_ICS:
                		clazz = Class.forName("com.ixrilia.zc.MotorolaIcsGattConnector");
                		break;
            		case MOTOROLA_GB:
                		clazz = Class.forName("com.ixrilia.zc.MotorolaRazrGattConnector");
                		break;
            		case SAMSUNG:
                		clazz = Class.forName("com.ixrilia.zc.SamsungGattConnector");
                		break;
                	case HTC:
                	case STANDARD_ANDROID:
                	default:
                		break;
            	}

            	if(clazz!=null){
            		// Each connector class needs a (BluetoothDevice, String, String) constructor.
            		// A constructor that throws, such as MotorolaIcsGattConnector rejecting a
            		// device that is not a bonded LE device, surfaces as
            		// InvocationTargetException, is swallowed below and leaves null.
            		leConnector = (EventAdapter) clazz.getDeclaredConstructor(BluetoothDevice.class, String.class, String.class).newInstance(device, btUri, name);
            		Log.i(TAG, "Created:"+leConnector);
            	}
            	
            } catch( InvocationTargetException ite ) {
            } catch (Exception e) {
            }

            return leConnector;
        }

        return null;
    }

}
