package com.ixrilia.zc;

/**
 * The platform's source of device searches and stream connectors, reached through DeviceFactory.
 */
public interface IDeviceFactory {
   IDeviceSearch getDeviceSearch();

   IStreamConnector getStreamConnector(String name, String uri);
}
