package com.ixrilia.zc.impl;

import com.ixrilia.util.Strings;
import com.ixrilia.zc.IDeviceSearch;
import com.ixrilia.zc.IProgressMonitor;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;

/**
 * Runs one Bluetooth inquiry per call and wraps each found device in a StreamConnectorImpl. Only
 * the inquiry callbacks are used; the service-search callbacks throw.
 */
public class DeviceSearchImpl
    implements IDeviceSearch
        , DiscoveryListener
{
    //== CLASS VARIABLES ==
    private static DiscoveryAgent discoveryAgent;
 
    //== INSTANCE VARIABLES ==

    private IProgressMonitor progressMonitor = null;// progress monitor to which all status messages shall be dispatched
    private Vector devices = null;                  // discovered remote devices
    private Vector connectors = null;
    /**
     * Volatile so isSearching sees the current state from other threads while findDevices
     * blocks.
     */
    private volatile boolean searching = false;
    private volatile boolean inquiryDone = true;

    /**
     * Specified by:
     * isSearching  in interface IDeviceSearch
     * @return <code>true</code> while a search is running
     */
    public boolean isSearching() {
        return this.searching;
    }

    public void findDevices(IProgressMonitor pm)
    throws java.io.IOException
    {
        // Rejects a call while a search is running, because the vectors and monitor set below
        // belong to that search.
        if (searching){
            throw new IllegalStateException();
        }
        // Set up the system.
        progressMonitor = pm;
        searching = true;
        try {
            // Scan for devices.
            devices = new Vector();
            // Fresh vectors each call, so getStreamConnectorList reflects only the latest search. The result
            // is empty when nothing was found.
            connectors = new Vector();
            // Cleared before startInquiry, since inquiryCompleted may fire before waitForInquiry
            // starts. Clearing it after could overwrite that completion.
            inquiryDone = false;
            // A refused inquiry becomes an IOException; the finally block still clears the
            // searching flag.
            if (!getDiscoveryAgent().startInquiry(DiscoveryAgent.GIAC, this)) {
                throw new IOException();
            }

            waitForInquiry();

            // Build device list.
            int deviceCount = 0;
            // Progress carries the 1-based position and the total, e.g. [2, 5] for the second of
            // five devices.
            int maxDevices = devices.size();
            int[] parInts = new int[2];
            Enumeration elements = devices.elements();
            while (elements.hasMoreElements()) {
                deviceCount += 1;
                parInts[0] = deviceCount;
                parInts[1] = maxDevices;
                progressMonitor.setMessage(Strings.getStrings().formatInts(7, parInts));
                // create stream connector
                RemoteDevice remoteDevice = (RemoteDevice)elements.nextElement();
                String deviceAddr = remoteDevice.getBluetoothAddress();
                String deviceName = null;
                try {
                    // With false the stack may answer from a known name instead of asking the
                    // device.
                    deviceName = remoteDevice.getFriendlyName(false);
                    // Names that are empty after trimming count as missing.
                    if ((deviceName != null) && ((deviceName = deviceName.trim()).length() <= 0)) {
                        deviceName = null;
                    }
                } catch (IOException ex) {
                    // there was a problem retrieving the friendly name,
                    // so we default to using the Bluetooth address
                }
                // Falls back to the Bluetooth address, so every connector gets a non-null name.
                if (deviceName == null) {
                    deviceName = deviceAddr;
                }
                StreamConnectorImpl connector = new StreamConnectorImpl(deviceName, remoteDevice);
                // add new device to list
                connectors.addElement(connector);
              }
        } finally {
            // Clean up the system.
            searching = false;
        }
    }
    
    /**
     * Only cancels the running inquiry; waitForInquiry uses it after each timeout.
     */
    public void cancel()
    throws java.io.IOException
    {
        getDiscoveryAgent().cancelInquiry(this);
    }

    public Vector getStreamConnectorList()
    {
        // The same vector a running search fills, and null before the first search.
        return connectors;
    }
     
    /**
     * Waits up to 60 s for inquiryCompleted, then cancels and waits 5 s more, repeating until
     * done. Interrupts do not end the wait.
     */
    private synchronized void waitForInquiry() {
        // Every minute without completion the inquiry is cancelled,
        // followed by a short wait for the completion notification.
        while (!inquiryDone) {
            try {
                wait(60000);
                // If the inquiry didn't complete keep trying to cancel it.
                if (!inquiryDone) {
                    try {
                        cancel(); // Ignore exception
                    } catch (IOException e) {
                    }
                    wait(5000);
                }
            } catch (InterruptedException e) {
                // keep waiting
            }
        }
        inquiryDone = true;
    }

    //////////////////////////////////
    // methods from DiscoveryListener
    //////////////////////////////////
    public void deviceDiscovered(RemoteDevice btDevice, DeviceClass cod) {
        // Called by the stack while findDevices waits, and reports the running count.
        devices.addElement(btDevice);
        int deviceCount = devices.size();
        progressMonitor.setMessage(Strings.getStrings().formatInts(6, new int[] {deviceCount}));
    }

    /**
     * Synchronized because notify needs the monitor that waitForInquiry waits on.
     */
    public synchronized void inquiryCompleted(int discType) {
        // Notify waitForInquiry of end of inquiry.
        inquiryDone = true;
        notify();
    }

    public void servicesDiscovered(int transID, ServiceRecord[] servRecord) {
        // Error: Must not be called.
        throw new IllegalStateException();
    }

    public void serviceSearchCompleted(int transId, int respCode) {
        // Error: Must not be called.
        throw new IllegalStateException();
    }

    /**
     * Returns the discovery agent of the local device, creating it on first use.
     * 
     * @exception java.io.IOException if there is no local device
     * @return the discovery agent
     */ 
    private static DiscoveryAgent getDiscoveryAgent()
    throws java.io.IOException
    {
        if (discoveryAgent == null) {
            LocalDevice localDevice = LocalDevice.getLocalDevice();
            if (localDevice == null){
                throw new IOException();
            }
            discoveryAgent = localDevice.getDiscoveryAgent();
        }
        return discoveryAgent;
    }
}
