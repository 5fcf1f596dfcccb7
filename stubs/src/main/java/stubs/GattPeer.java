package stubs;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for a Bluetooth LE controller, the hardware that cannot be had here: a GATT peer at
 * a Bluetooth address with one service and its characteristics, each under a handle. The
 * vendor LE stacks' stand-ins (com.motorola.bluetoothle, com.samsung.bluetoothle) serve it: they
 * connect to it, list its characteristics, enable its notifications and write to it. While
 * connected, it sends notifications of a characteristic's value, and it can drop the link.
 */
public class GattPeer {
    private static final Map<String, GattPeer> peers = new HashMap<String, GattPeer>();

    /** What the connected stack does with the peer's notifications and a dropped link. */
    public interface Link {
        void notify(String handle, byte[] value);

        void dropped();
    }

    private final String service;
    private final String[] uuids;
    private final String[] handles;
    private final Set<String> notifying = new HashSet<String>();
    private final Map<String, byte[]> values = new HashMap<String, byte[]>();
    private Link link;

    /** A peer at the address, serving the service with these characteristics. */
    public GattPeer(String address, String service, String... uuids) {
        this.service = service;
        this.uuids = uuids;
        handles = new String[uuids.length];
        for (int i = 0; i < uuids.length; i++) {
            handles[i] = "0x" + Integer.toHexString(0x10 + i);
        }
        synchronized (peers) {
            peers.put(address.toUpperCase(), this);
        }
    }

    /** The peer at the address, or null when none is there. */
    public static GattPeer find(String address) {
        synchronized (peers) {
            return peers.get(address.toUpperCase());
        }
    }

    public String getService() {
        return service;
    }

    public String[] getUuids() {
        return uuids.clone();
    }

    public String[] getHandles() {
        return handles.clone();
    }

    /** The handle of the characteristic, or null when the peer has none with that UUID. */
    public String handleOf(String uuid) {
        for (int i = 0; i < uuids.length; i++) {
            if (uuids[i].equalsIgnoreCase(uuid)) {
                return handles[i];
            }
        }
        return null;
    }

    public synchronized void connect(Link link) {
        this.link = link;
    }

    public synchronized void disconnect() {
        link = null;
        notifying.clear();
    }

    public synchronized boolean isConnected() {
        return link != null;
    }

    public synchronized void setNotifying(String handle, boolean on) {
        if (on) {
            notifying.add(handle);
        } else {
            notifying.remove(handle);
        }
    }

    /** Takes a write to a characteristic of the connected peer. */
    public synchronized boolean write(String handle, byte[] value) {
        if (link == null || !java.util.Arrays.asList(handles).contains(handle)) {
            return false;
        }
        values.put(handle, value.clone());
        return true;
    }

    /** The last value written to the characteristic, or null. */
    public synchronized byte[] getValue(String uuid) {
        return values.get(handleOf(uuid));
    }

    /** Sends a notification of the characteristic's new value, if its notifications are on. */
    public void notifyValue(String uuid, byte[] value) {
        Link l;
        String handle = handleOf(uuid);
        synchronized (this) {
            l = notifying.contains(handle) ? link : null;
        }
        if (l != null) {
            l.notify(handle, value);
        }
    }

    /** Ends the link from the peer's side, as when it is switched off. */
    public void drop() {
        Link l;
        synchronized (this) {
            l = link;
            link = null;
            notifying.clear();
        }
        if (l != null) {
            l.dropped();
        }
    }
}
