package com.ixrilia.zc;

import com.ixrilia.zc.impl.DeviceSearchImpl;
import com.ixrilia.zc.impl.StreamConnectorImpl;

public final class DeviceFactory {
   private static IDeviceSearch deviceSearch;

   private DeviceFactory() {
   }

   public static IStreamConnector createConnector(String address, String name) {
      // Returns a new connector on every call.
      return new StreamConnectorImpl(address, name);
   }

   public static IDeviceSearch getDeviceSearch() {
      // One shared search object, created lazily without synchronization.
      if(deviceSearch == null) {
         deviceSearch = new DeviceSearchImpl();
      }

      return deviceSearch;
   }
}
