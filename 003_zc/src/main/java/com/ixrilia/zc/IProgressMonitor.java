package com.ixrilia.zc;

/**
 * Receives text progress messages from IDeviceSearch.findDevices.
 */
public interface IProgressMonitor {
   void setMessage(String message);
}
