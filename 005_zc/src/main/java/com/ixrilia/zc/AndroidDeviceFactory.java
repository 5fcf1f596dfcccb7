/*
 * Builds the Android device objects: one Bluetooth device search, created on first request and
 * then reused, and stream connectors made from a name and URI, with null returned when
 * construction throws.
 */
package com.ixrilia.zc;

import android.util.Log;

class AndroidDeviceFactory implements IDeviceFactory {
	private IDeviceSearch deviceSearch;

	public IDeviceSearch getDeviceSearch() {
		if (deviceSearch == null) {
			deviceSearch = new AndroidDeviceSearch();
		}
		return deviceSearch;
	}

	public IStreamConnector getStreamConnector(String name, String uri) {
		try {
			AndroidStreamConnector isc = new AndroidStreamConnector(name, uri);
			Log.d("AndroidDeviceFactory", "name="+name+"uri="+uri);
			return isc;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
