package com.ixrilia.zc.impl;

import com.ixrilia.zc.IDeviceFactory;
import com.ixrilia.zc.IDeviceSearch;
import com.ixrilia.zc.IStreamConnector;

/**
 * The J2ME platform's device factory: JSR-82 device search and stream connectors.
 */
public final class DeviceFactoryImpl implements IDeviceFactory {
   public IStreamConnector getStreamConnector(String name, String uri) {
      // Returns a new connector on every call.
      return new StreamConnectorImpl(name, uri);
   }

   public IDeviceSearch getDeviceSearch() {
      return new DeviceSearchImpl();
   }
}
