package com.ixrilia.zc;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.Vector;
import java.util.WeakHashMap;

/**
 * Class which implements persistent storage backed by the Android shared
 * preferences.
 * 
 */
public final class AndroidApplicationStorage implements IStorage {

    /**
     * The identifier for the preferences.
     */
    private static final String IXRILIA_PREFERENCE_FILE = "com.ixrilia.zc.lzp";

    private static final String AUTO_CONNECT_ENABLED_PROPERTY = "zc-ac-enabled";

    private static final String QUICK_CONNECT_PROPERTY_BASENAME = "controller-quickconnect-";

    /**
     * The name of the last used Ixrilia preferences entry.
     */
    private static final String LAST_IXRILIA_PREFIX = "zp.lc.";

    /**
     * The character used to separate various elements in the preferences.
     */
    private static final char SEPARATOR_CHAR = '|';

    /**
     * The character used to escape other characters.
     */
    private static final char ESCAPE_CHAR = '\\';

    private final SharedPreferences preferences;

    /**
     * One storage per Context; while the Context is in use, every later call with an equal Context
     * returns the same instance and the same preferences file. A Context that is no longer used,
     * such as a destroyed activity, is let go with its entry.
     */
    private static final Map<Context, AndroidApplicationStorage> storages =
            Collections.synchronizedMap(new WeakHashMap<Context, AndroidApplicationStorage>());
    private static final String TAG = "AndroidApplicationStorage";

    /**
     * Returns the cached storage for this Context, creating and caching it on the first request.
     */
    public static IStorage getStorage(Context source) {
        Log.i(TAG, "getStorage(" + source + ")");
        if (!storages.containsKey(source)) {
            AndroidApplicationStorage addToContext = new AndroidApplicationStorage(source);
            storages.put(source, addToContext);
        }
        return storages.get(source);
    }

    /**
     * Create a new Ixrilia application storage object.
     */
    private AndroidApplicationStorage(Context source) {
        Log.i(TAG, "AndroidApplicationStorage(" + source + ")");
        // MODE_PRIVATE keeps the file readable only by this application; all instances share the
        // same file name.
        preferences = source.getSharedPreferences(IXRILIA_PREFERENCE_FILE, Context.MODE_PRIVATE);
    }

    /**
     * Get the last used stream connector. If there is no last used stream
     * connector (because the user hasn't connected to a device yet), then null
     * is returned.
     * <p>
     * Note that the object returned by this call is not required to implement
     * the Connector class, it may wrap an actual connection. Also note that
     * calling the close method on the returned object is not guaranteed to
     * clear up any resources that it holds.
     * <p>
     * 
     * @param product
     *            the product code of the product to obtain the last used
     *            connection for
     * @return the last stream connector used to connection to the Ixrilia
     *         controller
     */
    public IStreamConnector getLastStreamConnector(int product) {
        Log.i(TAG, "getLastStreamConnector(" + product + ")");
        // Read out the preferences which we are interested in
        String property = preferences.getString(LAST_IXRILIA_PREFIX + product, null);
        // If there is no property we can create a device URL out of, return null
        if (property == null) {
            return null;
        }
        // Finds the first separator that is not escaped, which splits the stored
        // "name|uri" pair. For example, "a\|b|x" skips the escaped separator at index 1 and splits
        // at index 3 into "a|b" and "x".
        int index = property.indexOf(SEPARATOR_CHAR);
        while (index != -1) {
            // An odd run of escape characters escapes the separator; an even run is escaped
            // escape characters, as in "a\\|x".
            int escapes = 0;
            while (escapes < index && property.charAt(index - 1 - escapes) == ESCAPE_CHAR) ++escapes;
            if (escapes % 2 == 0) {
                if (index < property.length()) {
                    String name = decode(property.substring(0, index));
                    String uri = decode(property.substring(index + 1));

                    // Both halves are decoded separately. If no unescaped separator is found, the
                    // loop ends and null is returned.
                    return DeviceFactory.getStreamConnector(name, uri);
                }
                break;
            }

            index = property.indexOf(SEPARATOR_CHAR, index + 1);
        }
        return null;
    }

    /**
     * Return the stream connectors stored in the numbered quick connect
     * properties.
     * 
     * @return the list of stream connectors, empty if no property is found
     */
    public Vector<IStreamConnector> getQuickStreamConnectorList() {
        Log.i(TAG, "getQuickStreamConnectorList()");
        Vector<IStreamConnector> streamConnectorList = new Vector<IStreamConnector>();
        // Properties are numbered from 1 and read until the first missing number, so entries after
        // a gap are never returned.
        int i = 1;
        do {
            String propertyName = QUICK_CONNECT_PROPERTY_BASENAME + i;
            String property = preferences.getString(propertyName, null);
            if (property == null) {
                break;
            }
            int index = property.indexOf(':');
            if (index >= 0 && index < property.length()) {
                String uri = property.substring(index + 1);
                String name = property.substring(0, index);

                streamConnectorList.addElement(DeviceFactory.getStreamConnector(name, uri));
            }
            i++;
        } while (true);
        return streamConnectorList;
    }

    /**
     * Is auto connect enabled. The default state is on.
     * 
     * @return true if auto connect is enabled
     */
    public boolean isAutoConnectEnabled() {
        Log.i(TAG, "isAutoConnectEnabled()");
        // Returns true when the value has never been stored.
        return preferences.getBoolean(AUTO_CONNECT_ENABLED_PROPERTY, true);
    }

    /**
     * Change the state of auto connect.
     * 
     * @param enabled
     *            true to enabled, false to disable
     */
    public void setAutoConnectEnabled(boolean enabled) {
        Log.i(TAG, "setAutoConnectEnabled(" + enabled + ")");
        // commit() writes synchronously; its boolean result is ignored.
        preferences.edit().putBoolean(AUTO_CONNECT_ENABLED_PROPERTY, enabled).commit();
    }

    /**
     * Set the last stream connector used to connect to the particular type of
     * controller. Set the connector for a zc property. If conn is null,
     * delete the property.
     * <p>
     * Note that the object passed to this method is not required to implement
     * the Connector class, it may wrap an actual connection. Also note that
     * calling the close method on the provided object is not guaranteed to clear
     * up any resources that it holds.
     * <p>
     * 
     * @param product
     *            the product for which to store the connector as last used
     *            connection
     * @param connector
     *            the stream connector to store as last used connection
     */
    public void setLastStreamConnector(int product, IStreamConnector connector) {
        Log.i(TAG, "setLastStreamConnector(" + product + ", " + connector + ")");
        // One entry per product, e.g. product 3 is stored under "zp.lc.3".
        String key = LAST_IXRILIA_PREFIX + product;
        if (connector == null) {
            preferences.edit().remove(key).commit();
        } else {
            try {
                // Both parts are escaped so a separator inside the name cannot be taken as the
                // split point when reading. If getName or getUri throws IOException, nothing is
                // written and any previous entry stays.
                StringBuffer buffer = new StringBuffer();
                buffer.append(encode(connector.getName()));
                buffer.append(SEPARATOR_CHAR);
                buffer.append(encode(connector.getUri()));
                preferences.edit().putString(key, buffer.toString()).commit();
            } catch (IOException ioe) {
                Log.e(TAG, "Error occurred while retrieving URI from connector", ioe);
            }
        }
    }

    /**
     * Decode a string which has special characters.
     * 
     * @param orig
     *            the original string to decode
     * @return the decoded string
     */
    private static String decode(String orig) {
        Log.i(TAG, "decode(" + orig + ")");
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < orig.length(); i++) {
            char c = orig.charAt(i);
            // The escape character makes the following character literal, and only that character
            // is kept.
            if (c == ESCAPE_CHAR) {
                c = orig.charAt(++i);
            }

            buffer.append(c);
        }
        return buffer.toString();
    }

    /**
     * Encode a string with special characters.
     * 
     * @param orig
     *            the original string to encode
     * @return the encoded string
     */
    private static String encode(String orig) {
        Log.i(TAG, "encode(" + orig + ")");
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < orig.length(); i++) {
            char c = orig.charAt(i);
            // Separator and escape characters get an escape prefix, so "a|b\c" becomes "a\|b\\c".
            switch (c) {
            case SEPARATOR_CHAR:
            case ESCAPE_CHAR:
                buffer.append(ESCAPE_CHAR);
                break;
            default:
                break;
            }
            buffer.append(c);
        }
        return buffer.toString();
    }
}
