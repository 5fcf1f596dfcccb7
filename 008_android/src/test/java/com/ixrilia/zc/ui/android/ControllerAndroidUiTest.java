/*
 * Walks the controller menu's dialogs under Robolectric as a user would. Each menu entry point
 * starts ControllerAndroidUi.Activity, and open builds that activity from the started intent. Each
 * step then picks an item or presses a button and waits for the next dialog to show. Bonds come
 * from RfcommLink, and a ControllerDevice is attached when a found link opens. The tests check the
 * items, messages and following states for search, connect, failed connect, cancel, disconnect,
 * auto-connect switching and an unexpected disconnect.
 */
package com.ixrilia.zc.ui.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.bluetooth.BluetoothDevice;

import com.ixrilia.zc.AndroidApplicationStorage;
import com.ixrilia.zc.Controller;
import com.ixrilia.zc.DeviceFactory;
import com.ixrilia.zc.IStreamConnector;
import com.ixrilia.zc.MainLooper;
import com.ixrilia.zc.RfcommLink;
import com.ixrilia.zc.ui.ProcessingDialogState;
import com.ixrilia.zc.ui.StateManager;

import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.ControllerDevice;

/** The controller menu's flows, as a user goes through its dialogs. */
@RunWith(RobolectricTestRunner.class)
public class ControllerAndroidUiTest {
    private final Controller controller = new Controller(1);
    /**
     * The UI is built on the application context and on the same Controller whose isConnected the
     * tests check.
     */
    private final ControllerAndroidUi ui =
        new ControllerAndroidUi(RuntimeEnvironment.getApplication(), controller);
    private ControllerAndroidUi.Activity activity;
    private Dialog dialog;

    /** The SDK keeps its Bluetooth adapter: each test starts it enabled, with nothing bonded. */
    @Before
    public void freshAdapter() {
        shadowOf(RfcommLink.adapter()).setEnabled(true);
        shadowOf(RfcommLink.adapter()).setBondedDevices(new HashSet<BluetoothDevice>());
    }

    /** Shows the menu's activity for the intent the menu started. */
    private void open() {
        // The entry points only start an activity. setup runs it through resume, and next waits
        // for its first dialog.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        activity = Robolectric.buildActivity(ControllerAndroidUi.Activity.class, started).setup().get();
        next();
    }

    /** Waits for the next dialog. */
    private Dialog next() {
        // A dialog counts as new only when it differs from the last one taken and is showing, so
        // one created but not yet shown is not taken.
        final Dialog previous = dialog;
        try {
            MainLooper.waitFor(() -> ShadowDialog.getLatestDialog() != previous
                && ShadowDialog.getLatestDialog().isShowing());
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        return dialog = ShadowDialog.getLatestDialog();
    }

    private List<String> choices() {
        // Turns the item texts into strings. choose looks an item up by its text, so an absent
        // text gives index -1.
        CharSequence[] items = shadowOf((AlertDialog) dialog).getItems();
        String[] names = new String[items.length];
        for (int i = 0; i < items.length; i++) {
            names[i] = items[i].toString();
        }
        return Arrays.asList(names);
    }

    private void choose(String choice) {
        shadowOf((AlertDialog) dialog).clickOnItem(choices().indexOf(choice));
        next();
    }

    private String message() {
        return shadowOf((AlertDialog) dialog).getMessage().toString();
    }

    /** Waits past the progress dialogs of tasks that end at once. */
    private void settle() {
        // A task that ends at once can still show its progress dialog briefly; calling next
        // repeatedly moves past each progress dialog until another kind shows.
        while (dialog instanceof ProgressDialog) {
            next();
        }
    }

    private StateManager manager() {
        // Reads this controller's StateManager so a test can check the current state directly.
        return StateManager.getStateManager(controller, null);
    }

    /** Presses the dialog's button: OK on a message, Cancel on a progress. */
    private void press(int button) throws InterruptedException {
        ((AlertDialog) dialog).getButton(button).performClick();
        MainLooper.waitFor(() -> !dialog.isShowing());
    }

    @Test
    public void menuOffersSearchAndAutoConnectOrDisconnect() throws Exception {
        ui.showControllerMenu();
        open();
        assertEquals("Controller", shadowOf((AlertDialog) dialog).getTitle().toString());
        assertEquals(Arrays.asList("Search and connect", "Disable auto-connect"), choices());
    }

    @Test
    public void searchAndConnectToTheChosenController() throws Exception {
        ControllerDevice device = new ControllerDevice("Ixrilia JS1");
        RfcommLink.bond("00:11:22:AA:BB:41", "Ixrilia JS1");
        ui.showControllerMenu();
        open();
        choose("Search and connect");
        // The listed name is the bonded name plus the last six address digits.
        assertEquals(Arrays.asList("Ixrilia JS1(AABB41)"), choices());
        IStreamConnector found = (IStreamConnector) DeviceFactory.getDeviceSearch()
            .getStreamConnectorList().elementAt(0);
        // Attached before choosing, so opening the link reaches the ControllerDevice and the
        // handshake completes.
        RfcommLink.attachWhenOpened(device, found);
        choose("Ixrilia JS1(AABB41)");
        settle();
        assertEquals("Connected to Ixrilia JS1(AABB41).", message());
        assertTrue(controller.isConnected());
        press(DialogInterface.BUTTON_POSITIVE);
        // OK on the result message finishes the activity.
        assertTrue(activity.isFinishing());

        // Connected, the menu offers to disconnect; disconnecting says so and returns to the menu,
        // which now offers to reconnect to the controller.
        ui.showControllerMenu();
        open();
        assertEquals(Arrays.asList("Disconnect", "Disable auto-connect"), choices());
        choose("Disconnect");
        settle();
        assertEquals("Disconnected from Ixrilia JS1(AABB41).", message());
        press(DialogInterface.BUTTON_POSITIVE);
        next();
        assertEquals(Arrays.asList("Reconnect", "Search and connect", "Disable auto-connect"), choices());
        // The test disconnects the controller itself before it ends.
        controller.disconnect();
    }

    @Test
    public void cancellingASearchOrFindingNothingReturnsToTheMenu() throws Exception {
        // A search that runs until the test lets it end.
        final CountDownLatch end = new CountDownLatch(1);
        // iterator blocks on the latch, so the search stays in its progress state until end is
        // counted down. size 0 keeps the set empty.
        shadowOf(RfcommLink.adapter()).setBondedDevices(new AbstractSet<BluetoothDevice>() {
            public Iterator<BluetoothDevice> iterator() {
                try {
                    end.await();
                } catch (InterruptedException e) {
                }
                return Collections.<BluetoothDevice>emptyList().iterator();
            }

            public int size() {
                return 0;
            }
        });
        try {
            ui.showControllerMenu();
            open();
            choose("Search and connect");
            assertEquals("Searching for devices...",
                ((ProcessingDialogState) manager().getCurrentState()).getMessage());
            // On the progress dialog the negative button is Cancel.
            press(DialogInterface.BUTTON_NEGATIVE);
            // The search is cancelled, then the menu is back.
            settle();
            assertEquals(Arrays.asList("Search and connect", "Disable auto-connect"), choices());
        } finally {
            // Releases the blocked search and restores an empty bond set even if an assertion
            // fails, so the search thread is not left waiting.
            end.countDown();
            shadowOf(RfcommLink.adapter()).setBondedDevices(new HashSet<BluetoothDevice>());
        }
        // The cancelled search ends.
        MainLooper.waitFor(() -> ((ProcessingDialogState) manager().getDeviceSearchDialog()).isDone());

        // With nothing bonded, the new search says nothing was found, and OK returns to the menu.
        choose("Search and connect");
        settle();
        assertEquals("No devices found.", message());
        press(DialogInterface.BUTTON_POSITIVE);
        next();
        assertEquals(Arrays.asList("Search and connect", "Disable auto-connect"), choices());
    }

    @Test
    public void failedConnectionSaysSoAndReturnsToTheList() throws Exception {
        RfcommLink.bond("00:11:22:AA:BB:42", "Ixrilia JS1");
        ui.showControllerMenu();
        open();
        choose("Search and connect");
        // Disabling the adapter after the list is shown makes the connect fail. OK then returns to
        // the list of found controllers, not to the menu.
        shadowOf(RfcommLink.adapter()).setEnabled(false);
        choose("Ixrilia JS1(AABB42)");
        settle();
        assertEquals("Connection failed.", message());
        press(DialogInterface.BUTTON_POSITIVE);
        next();
        assertEquals(Arrays.asList("Ixrilia JS1(AABB42)"), choices());
    }

    @Test
    public void switchingAutoConnectSaysSoAndTheMenuOffersTheOpposite() throws Exception {
        ui.showControllerMenu();
        open();
        // The item names the change it would make, so after disabling auto-connect the menu offers
        // Enable.
        choose("Disable auto-connect");
        assertEquals("Auto-connect is disabled.", message());
        press(DialogInterface.BUTTON_POSITIVE);
        next();
        assertEquals(Arrays.asList("Search and connect", "Enable auto-connect"), choices());
        choose("Enable auto-connect");
        assertEquals("Auto-connect is enabled.", message());
    }

    @Test
    public void connectionProcessUnexpectedDisconnectAndMenuName() throws Exception {
        assertEquals("Controller", ui.getControllerMenuName());

        // With nothing stored, the connection process starts with the search.
        ui.startConnectionProcess();
        open();
        settle();
        assertEquals("No devices found.", message());
        press(DialogInterface.BUTTON_POSITIVE);
        next();
        // Backing out of the menu hides it.
        dialog.cancel();
        MainLooper.waitFor(() -> activity.isFinishing());

        // With a controller stored, it connects to that one straight away.
        String uri = RfcommLink.bond("00:11:22:AA:BB:43", "Ixrilia JS1");
        // setLastStreamConnector stores a connector for controller 1, so startConnectionProcess
        // tries it without a search. The adapter is disabled so that this attempt fails.
        AndroidApplicationStorage.getStorage(RuntimeEnvironment.getApplication())
            .setLastStreamConnector(1, DeviceFactory.getStreamConnector("Pad", uri));
        shadowOf(RfcommLink.adapter()).setEnabled(false);
        ui.startConnectionProcess();
        open();
        settle();
        assertEquals("Connection failed.", message());
        press(DialogInterface.BUTTON_POSITIVE);
        next();
        dialog.cancel();
        MainLooper.waitFor(() -> activity.isFinishing());

        // After an unexpected disconnect the menu first shows the lost-connection message, then
        // offers Reconnect, since a connector is still stored.
        ui.showControllerMenuForUnexpectedDisconnect();
        open();
        assertEquals("The controller connection was lost.", message());
        press(DialogInterface.BUTTON_POSITIVE);
        next();
        assertTrue(choices().contains("Search and connect"));
        assertTrue(choices().contains("Reconnect"));

        // Once the stored controller is forgotten, the menu no longer offers it.
        AndroidApplicationStorage.getStorage(RuntimeEnvironment.getApplication())
            .setLastStreamConnector(1, null);
        dialog.cancel();
        MainLooper.waitFor(() -> activity.isFinishing());
        ui.showControllerMenu();
        open();
        assertEquals(Arrays.asList("Search and connect", "Disable auto-connect"), choices());
    }
}
