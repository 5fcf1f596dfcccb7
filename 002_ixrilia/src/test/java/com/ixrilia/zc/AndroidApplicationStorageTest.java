/*
 * Checks that AndroidApplicationStorage keeps the last connector for each slot and the
 * auto-connect flag in the application's preferences. A storage obtained from an activity must
 * therefore read what the application's storage wrote.
 */
package com.ixrilia.zc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AndroidApplicationStorageTest {
    private static final String URI = "btspp://001122aabbcc:1;authenticate=false;encrypt=false;master=false";

    @Test
    public void lastConnectorAndAutoConnectAreKeptInTheApplicationsPreferences() throws Exception {
        IStorage stored = AndroidApplicationStorage.getStorage(RuntimeEnvironment.getApplication());
        // Names containing | and a backslash must come back unchanged. Auto-connect reads true
        // before it is ever set.
        stored.setLastStreamConnector(1, DeviceFactory.getStreamConnector("Pad|A\\B", URI));
        assertTrue(stored.isAutoConnectEnabled());
        stored.setAutoConnectEnabled(false);
        stored.setLastStreamConnector(2, DeviceFactory.getStreamConnector("Pad\\", URI));

        // Another context of the application gets a storage of its own over the same preferences.
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        IStorage read = AndroidApplicationStorage.getStorage(activity);
        IStreamConnector last = read.getLastStreamConnector(1);
        assertEquals("Pad|A\\B", last.getName());
        assertEquals(URI, last.getUri());
        assertEquals("Pad\\", read.getLastStreamConnector(2).getName());
        // Slot 3 was never written, so it reads null. Clearing slot 1 through one storage must be
        // seen through the other.
        assertNull(read.getLastStreamConnector(3));
        assertFalse(read.isAutoConnectEnabled());
        read.setLastStreamConnector(1, null);
        assertNull(stored.getLastStreamConnector(1));
    }
}
