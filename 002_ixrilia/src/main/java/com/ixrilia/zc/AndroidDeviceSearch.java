package com.ixrilia.zc;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.util.Log;

import java.io.IOException;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

/**
 * Android specific class for searching bluetooth devices
 */
class AndroidDeviceSearch implements IDeviceSearch {
    
    private static final String TAG = "AndroidDeviceSearch";
    
    /**
     * Bluetooth URI Format
     */
	public static final String URI_PREFIX = "btspp://";
	public static final String URI_SUFFIX = ":1;authenticate=false;encrypt=false;master=false";	
	public static final String DEVICE_PREFIX = "Ixrilia";
    
	/**
	 * Bonded devices found by the last search
	 */
    private Set<BluetoothDevice> deviceList = null;
    
    // Vector of stream connectors found by the last search
    private Vector<IStreamConnector> streamConnectorList = null;
    
    // Bluetooth adapter
    private BluetoothAdapter adapter = null;
    
    // Are we searching for it
    private boolean isSearching = false;
    
    public AndroidDeviceSearch() {
    	adapter = AndroidDeviceFactory.getBluetoothAdapter();
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see com.ixrilia.zc.IDeviceSearch#findDevices(com.ixrilia.zc.IProgressMonitor)
     */
    public void findDevices(IProgressMonitor monitor) throws IOException{
    	Log.d(TAG, "Attempting to discover devices");
    	streamConnectorList = new Vector<IStreamConnector>();
    	// Getting list of bonded devices
        deviceList = adapter.getBondedDevices();
        
        // Search for Zeemotes 
        for (Iterator<BluetoothDevice>  pairedIterator = deviceList.iterator(); pairedIterator.hasNext();) {
        	// We are currently searching...
        	isSearching = true;
        	BluetoothDevice btd = pairedIterator.next();
        	// Getting the address
        	String address = btd.getAddress();
        	// Getting human friendly name
        	String friendlyName = btd.getName();
        	Log.d(TAG,"friendlyName=" + friendlyName);
        	if (null!=friendlyName){ friendlyName = friendlyName.trim(); if (0 >= friendlyName.length()) friendlyName=null; }
        	if (null == friendlyName)
        	{
                friendlyName = address;
        	}
        	if (!friendlyName.startsWith(DEVICE_PREFIX)) continue;
        	String lower = btd.getAddress().toLowerCase();
    		String account = TransferUri(lower).substring(URI_PREFIX.length()+6,URI_PREFIX.length()+12).toUpperCase();
    		String ixriliaName = friendlyName + "("+ account + ")";
    		
			
    		AndroidStreamConnector ixriliaStreamConnector = new AndroidStreamConnector(
					ixriliaName,TransferUri(lower));

        	streamConnectorList.addElement(ixriliaStreamConnector);
        }
        
        for (int id : InputDeviceZC.getDeviceIds())
        {
        	InputDeviceZC dev = InputDeviceZC.getDevice(id);
        	if (dev == null)
        	{
        		Log.i(TAG, "InputDevice for id=" + id + " not found");
        		continue;
        	}
        	int src = dev.getSources() & ~InputDeviceZC.SOURCE_CLASS_MASK;
        	if ( ((src & InputDeviceZC.SOURCE_GAMEPAD) == 0) &&
        	     ((src & InputDeviceZC.SOURCE_JOYSTICK) == 0))
        	{
        		continue;
        	}
        	
        	// skip devices that also report a touchscreen source
        	if ((src & InputDeviceZC.SOURCE_TOUCHSCREEN) != 0) continue;
        	String name = dev.getName();
        	// Ixrilia controllers are listed through the bonded devices above
        	if ( name.startsWith(DEVICE_PREFIX) ) continue;
        	streamConnectorList.add(new AndroidHidEventAdapter(dev.getId(), name + '(' + dev.getId() + ')'));
        }
        
        // we have found whaterver we were looking for
        isSearching = false;
    }
    
    /**
     * Method converts the address of bluetooth device to the URL format
     * @param address bluetooth device address
     * @return bluetooth url
     */
    private String TransferUri(String address) {
    	StringBuffer sb = new StringBuffer();
    	for(int i = 0; i < 6; ++i) {
    		sb.append(address.subSequence(0 + 3 * i, 2 + 3 * i));
    	}
    	return URI_PREFIX + sb.toString() + URI_SUFFIX; 
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see com.ixrilia.zc.IDeviceSearch#getStreamConnectorList()
     */
    public Vector<IStreamConnector> getStreamConnectorList() {
        return streamConnectorList;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ixrilia.zc.IDeviceSearch#cancel()
     */
    public void cancel() throws IOException 
    {
    	Log.d(TAG, "cancel()");
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ixrilia.zc.IDeviceSearch#isSearching()
     */
    public boolean isSearching() 
    {
        return isSearching;
    }

}
