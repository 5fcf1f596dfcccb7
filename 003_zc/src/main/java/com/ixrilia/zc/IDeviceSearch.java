package com.ixrilia.zc;

import java.io.IOException;
import java.util.Vector;

/**
 * DeviceFactory.getDeviceSearch hands out one shared instance of this.
 */
public interface IDeviceSearch {
   void search() throws IOException;

   void searchWithProgress(IProgressMonitor monitor) throws IOException;

   Vector getDevices();

   boolean isSearching();
}
