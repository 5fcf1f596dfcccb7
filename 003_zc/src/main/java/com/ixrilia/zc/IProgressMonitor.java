package com.ixrilia.zc;

/**
 * Receives text progress messages from IDeviceSearch.searchWithProgress.
 */
public interface IProgressMonitor {
   void reportProgress(String message);
}
