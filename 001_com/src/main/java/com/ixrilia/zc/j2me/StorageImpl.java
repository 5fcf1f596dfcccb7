package com.ixrilia.zc.j2me;

import com.ixrilia.zc.DeviceFactory;
import com.ixrilia.zc.IStorage;
import com.ixrilia.zc.IStreamConnector;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

/**
 * Storage of connector and auto-connect settings for a MIDlet.
 */
public final class StorageImpl implements IStorage
{
    
    // CLASS VARIABLES
    
    /**
     * The singleton instances of this implementation.
     */
    private static Hashtable instances = new Hashtable();
    
    // INSTANCE VARIABLES
    
    /**
     * List of active bluetooth devices for quick connect.
     */
    private Vector quickConnectList = null;
    
    /** a flag indicating if override is enabled */
    private boolean overrideEnabled;
    
    /**
     * MIDlet.
     */
    private MIDlet midlet;
    
    /** the global property store */
    private Hashtable globalStore;
    
    /** application property store */
    private Hashtable appStore;
    
    // CONSTRUCTORS (INCL FACTORIES)
    
    /**
     * Retrieves the singleton instance.
     * @param midlet the current MIDlet, may not be null
     * @return instance the singleton instance
     */
    public static StorageImpl forMidlet(MIDlet midlet) {
        // One instance per MIDlet, kept for the life of the class. A null MIDlet makes the
        // Hashtable throw NullPointerException.
        if (!instances.containsKey(midlet))
        {
            StorageImpl instance = new StorageImpl(midlet);
            instances.put(midlet, instance);
        }
        return (StorageImpl) instances.get(midlet);
    }
    
    private StorageImpl(MIDlet midlet) {
        this.midlet = midlet;
        this.loadAppStore();
        // The global store stays null when reading it fails.
        this.globalStore = null;
        try {
            this.globalStore = PropertyStore.readGlobalStore();
        } catch (IOException ioe) {
            // ignore, the global store stays unset
        }
        this.overrideEnabled = false;
        if (this.appStore != null) {
            // On first use, override is switched on in the app store, saved and reloaded.
            // overrideEnabled then reflects what storage actually holds.
            if (!PropertyUtils.hasOverrideSetting(this.appStore, midlet)) {
                // overriding needs to be enabled/disabled
                PropertyUtils.setOverrideEnabled(this.appStore, midlet, true);
                this.saveAppStore();
                this.loadAppStore(); 
            }
            // Checked again because the reload leaves appStore null when reading fails.
            if (this.appStore != null) {
                this.overrideEnabled = PropertyUtils.isOverrideEnabled(this.appStore, midlet);
            }
        }
    }
    
    /**
     * Loads the application settings.
     */
    private void loadAppStore() {
        this.appStore = null;
        try {
            // Stays null when reading fails.
            this.appStore = PropertyStore.readAppStore();
        } catch (IOException ioe) {
            // we've never used the external store before, ignore
            // the exception and continue, we'll write to it later
        }
    }
    
    /**
     * Saves the application settings.
     */
    private void saveAppStore() {
        try {
            PropertyStore.writeAppStore(this.appStore);
        } catch (IOException ioe) {
            // ignore the exception and continue
        }
    }
    
    /**
     * Saves the global settings.
     */
    private void saveGlobalStore() {
        try {
            PropertyStore.writeGlobalStore(this.globalStore);
        } catch (IOException ioe) {
            // ignore the exception and continue
        }
    }
    
    // -------------------------------------------------------------------------------------------------- IStorage API
    
    /* (non-Javadoc)
     * @see com.ixrilia.zc.IStorage#getConnector(int)
     */
    public final IStreamConnector getConnector(int index) {
        // try override store
        Hashtable store = this.overrideEnabled
                ? this.appStore
                : this.globalStore;
        // In override mode the app store is tried first, and the global store is used when the
        // index is not found there.
        IStreamConnector result = PropertyUtils.getConnector(store, index);
        if ((result == null) && this.overrideEnabled) {
            // try global store if we fell back
            result = PropertyUtils.getConnector(this.globalStore, index);
        }
        return result;
    }
    
    /* (non-Javadoc)
     * @see com.ixrilia.zc.IStorage#setConnector(int, com.ixrilia.zc.IStreamConnector)
     */
    public final void setConnector(int index, IStreamConnector value) {
        // always saved in global store
        PropertyUtils.setConnector(this.globalStore, index, value);
        // The global store is always written; the app store is written as well only in override
        // mode.
        this.saveGlobalStore();
        // only in override store if used
        if (this.overrideEnabled) {
            PropertyUtils.setConnector(this.appStore, index, value);
            this.saveAppStore();
        }
    }
    
    /* (non-Javadoc)
     * @see com.ixrilia.zc.IStorage#isEmpty()
     */
    public final boolean isEmpty() {
        Hashtable store = this.overrideEnabled
                ? this.appStore
                : this.globalStore;
        // In override mode, a setting held only by the global store is copied to both stores
        // before the read below.
        if (this.overrideEnabled && !PropertyUtils.hasAutoConnectSetting(this.appStore) && PropertyUtils.hasAutoConnectSetting(this.globalStore)) {
            // take over the setting from the global store into the override store
            this.setAutoSave(PropertyUtils.isAutoConnectEnabled(this.globalStore));
        }
        boolean autoConnectEnabled;
        // Without a stored setting, the "zc-ac-enabled" property decides: only exactly "true"
        // enables, and a missing property means true. The value is then saved, so later calls read
        // it from the store.
        if (!PropertyUtils.hasAutoConnectSetting(store)) {
            // no auto-connect setting stored yet: initialize it from the .jad
            autoConnectEnabled = true;
            String autoConnectEnabledVal = this.midlet.getAppProperty("zc-ac-enabled");
            if (autoConnectEnabledVal != null) {
                autoConnectEnabled = autoConnectEnabledVal.equals("true");
            }
            this.setAutoSave(autoConnectEnabled);
        } else {
            // whatever we've got is fine. use it.
            autoConnectEnabled = PropertyUtils.isAutoConnectEnabled(store);
        }
        // Returns the auto-connect flag.
        return autoConnectEnabled;
    }
    
    /* (non-Javadoc)
     * @see com.ixrilia.zc.IStorage#setAutoSave(boolean)
     */
    public final void setAutoSave(boolean v) {
        // always saved in global store
        PropertyUtils.setAutoConnectEnabled(this.globalStore, v);
        this.saveGlobalStore();
        // only in override store if used
        if (this.overrideEnabled) {
            PropertyUtils.setAutoConnectEnabled(this.appStore, v);
            this.saveAppStore();
        }
    }
    
    /**
     * Returns a <code>Vector</code> of <code>IStreamConnector</code> containing 
     * the connectors from the .jad file for QuickConnecting.
     *  
     * @return vector containing the connectors from the .jad file for QuickConnecting
     */
    public final Vector getConnectors()
    {
        // Built once and cached. It reads "controller-quickconnect-1", "-2" and so on, stopping at
        // the first missing number.
        if (quickConnectList == null)
        {
            quickConnectList = new Vector();
            int i = 1;
            String connection = null;
            while ((connection = this.midlet.getAppProperty("controller-quickconnect-" + i)) != null)
            {
                i++;
                // Splits at the first colon, e.g. "Pad:btspp:x" gives name "Pad" and URL
                // "btspp:x". Entries without a colon are skipped, but numbering continues.
                int delimPos = connection.indexOf(':');
                if (delimPos >= 0)
                {
                    String name = connection.substring(0, delimPos);
                    String url = connection.substring(delimPos + 1);
                
                    if ((name != null) && (url != null)) {
                        quickConnectList.addElement(DeviceFactory.createConnector(name, url));
                    }
                }
            }
        }
        return quickConnectList;
    }

}
