/*
 * Lists paired Bluetooth devices whose name, or address when the name is blank, starts with
 * DEVICE_PREFIX, and turns each into a stream connector with a btspp URI built from its address.
 * Only the adapter's bonded set is read, so findDevices returns after one pass.
 * getStreamConnectorList returns null until findDevices has run, and the latest results after
 * that.
 */
package com.ixrilia.zc;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.util.Log;

import java.io.IOException;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

class AndroidDeviceSearch implements IDeviceSearch {
	private static final String TAG = "AndroidDeviceSearch";
	/**
	 * The prefix and suffix wrap the twelve hex digits of an address into a URI for channel 1,
	 * with authentication, encryption and master role switched off.
	 */
	public static final String URI_PREFIX = "btspp://";
	public static final String URI_SUFFIX = ":1;authenticate=false;encrypt=false;master=false";
	public static final String DEVICE_PREFIX = "Ixrilia";
	private Set<BluetoothDevice> deviceList = null;
	private Vector<IStreamConnector> streamConnectorList = null;
	private BluetoothAdapter adapter = null;
	private boolean isSearching = false;

	public AndroidDeviceSearch() {
		adapter = BluetoothAdapter.getDefaultAdapter();
	}

	/**
	 * 设备搜寻
	 * @param progressMonitor
	 * @throws IOException
	 */
	public void findDevices(IProgressMonitor progressMonitor) throws IOException {
		Log.d(TAG, "Attempting to discover devices");
		streamConnectorList = new Vector<IStreamConnector>();
		// Only paired devices are returned here, so an unpaired device in range is never listed.
		deviceList = adapter.getBondedDevices();
		for(Iterator<BluetoothDevice> iter = deviceList.iterator();iter.hasNext();) {
			// The flag is raised only inside the loop, so with no bonded devices it stays false
			// throughout.
			isSearching = true;
			BluetoothDevice device = iter.next();
			String btAddress = device.getAddress();
			String friendlyName =device.getName();		
			Log.d(TAG, "friendlyName="+friendlyName);
			if (friendlyName != null) {
				friendlyName = friendlyName.trim();
				if (friendlyName.length() <= 0) {
					friendlyName = null;
				}
			}
			if (friendlyName == null) {
				// Fall back to the Bluetooth address as the name
				friendlyName = btAddress;
			}
			// A device with no usable name is named by its address, which cannot start with the
			// prefix, so it is always skipped.
			if(friendlyName.startsWith(DEVICE_PREFIX)) {
				String address = device.getAddress();
				String lowerAddress = address.toLowerCase();
				// The substring takes the last six hex digits of the address out of the URI as a
				// serial suffix. For example, "00:11:22:aa:bb:cc" gives "Ixrilia(AABBCC)".
				String NameSN = friendlyName +"(" +TransferUri(lowerAddress).substring(URI_PREFIX.length()+6,URI_PREFIX.length()+12).toUpperCase() +")";
				IStreamConnector streamConnector = new AndroidStreamConnector(NameSN,TransferUri(lowerAddress));
				streamConnectorList.addElement(streamConnector);	
			}
		}		
		isSearching = false;
	}
	
	private String TransferUri(String addrStr) {
		StringBuffer sbAddr = new StringBuffer();
		for(int i=0;i<6;i++) {
			sbAddr.append(addrStr.subSequence(0+3*i, 2+3*i));
		}
		String addr = URI_PREFIX+sbAddr.toString()+URI_SUFFIX;
		return addr;
	}
	
	
	public Vector<IStreamConnector> getStreamConnectorList() {

		return streamConnectorList;
	}

	/**
	 * Nothing runs in the background, so there is no search to stop.
	 */
	public void cancel() throws IOException {
		Log.d(TAG, "cancel()");
	}

	public boolean isSearching() {
		Log.d(TAG, "isSearching()");
		return isSearching;
	}

}
