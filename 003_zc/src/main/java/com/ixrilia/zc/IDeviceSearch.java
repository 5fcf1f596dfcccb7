/*
 * Declares a device search with progress reporting, cancellation, a busy flag and a Vector of
 * results.
 */
package com.ixrilia.zc;

import java.io.IOException;
import java.util.Vector;

public interface IDeviceSearch {
   void cancel() throws IOException;

   void findDevices(IProgressMonitor monitor) throws IOException;

   Vector getStreamConnectorList();

   boolean isSearching();
}
