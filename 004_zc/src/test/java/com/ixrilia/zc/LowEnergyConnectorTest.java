/*
 * Tests the Bluetooth LE connector factory and the GATT connector under Robolectric. detect clears
 * the factory's cached device type and sets a chosen Build.VERSION.SDK_INT, so detection runs
 * again for that SDK. device marks a shadow remote device bonded or not and builds its btspp URI.
 * The GATT tests create a GattPeer with three UUIDs, connect the shared Controller through
 * DeviceFactory, and read the events from an EventRecorder.
 */
package com.ixrilia.zc;

import static com.ixrilia.zc.MainLooper.whileLooping;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Build;
import android.os.Looper;

import com.ixrilia.zc.LowEnergyConnectorFactory.DeviceType;
import com.ixrilia.zc.event.ButtonEvent;
import com.ixrilia.zc.event.DisconnectEvent;

import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.ExecutionException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import stubs.GattPeer;

/**
 * The Bluetooth LE connectors, on the vendor add-ons' stand-ins: the Motorola GB one runs
 * against a GattPeer; the Samsung and Motorola ICS ones call add-on methods of
 * android.bluetooth.BluetoothDevice, which the platform's class lacks, so they only compile.
 */
@RunWith(RobolectricTestRunner.class)
public class LowEnergyConnectorTest {
    /**
     * UUIDs passed to GattPeer. The tests show INPUT carrying button notifications and OUTPUT
     * receiving digital output writes.
     */
    private static final String ZCP = "5f860120-3f99-11e2-9eac-0002a5d5c51b";
    private static final String INPUT = "0000de01-0000-1000-8000-00805f9b34fb";
    private static final String OUTPUT = "0000de02-0000-1000-8000-00805f9b34fb";

    /** Detects the vendor stack afresh on an Android of the given version. */
    private static DeviceType detect(int sdk) {
        // getDeviceType caches its result in mDeviceType, so it is reset to UNKNOWN first. SDK_INT
        // is restored in finally so that later code sees the real value.
        ReflectionHelpers.setStaticField(LowEnergyConnectorFactory.class, "mDeviceType", DeviceType.UNKNOWN);
        int actual = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        try {
            return LowEnergyConnectorFactory.getDeviceType();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", actual);
        }
    }

    /** The btspp URI of a device at the address, in the given bond state. */
    private static String device(String address, int bondState) {
        BluetoothAdapter adapter = AndroidDeviceFactory.getBluetoothAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter.getRemoteDevice(address)).setBondState(bondState);
        return "btspp://" + address.replace(":", "").toLowerCase()
            + ":1;authenticate=false;encrypt=false;master=false";
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void detectionPicksTheAddOnOnTheClassPathAndKeepsIt() throws Exception {
        // The Motorola GB add-on counts on Android 2.3.3 (SDK 10) alone.
        assertEquals(DeviceType.SAMSUNG, detect(35));
        assertEquals(DeviceType.MOTOROLA_GB, detect(10));
        // A plain getDeviceType call now returns the type cached by the last detect.
        assertEquals(DeviceType.MOTOROLA_GB, LowEnergyConnectorFactory.getDeviceType());

        // Only a bonded device gets the GATT connector. For an unbonded one createInstance returns
        // null and DeviceFactory falls back to AndroidStreamConnector. A non-btspp URI also gives
        // null.
        String bonded = device("00:11:22:AA:BB:20", BluetoothDevice.BOND_BONDED);
        assertTrue(DeviceFactory.getStreamConnector("JM1", bonded) instanceof MotorolaRazrGattConnector);
        String unbonded = device("00:11:22:AA:BB:21", BluetoothDevice.BOND_NONE);
        assertNull(LowEnergyConnectorFactory.createInstance(unbonded, "JM1"));
        assertTrue(DeviceFactory.getStreamConnector("JM1", unbonded) instanceof AndroidStreamConnector);
        assertNull(LowEnergyConnectorFactory.createInstance("hid://gamepad/7", "Pad"));
    }

    /**
     * Field initializers run for each test instance, so every test has its own controller and
     * recorder.
     */
    private final Controller controller = new Controller(1, Controller.TYPE_GP1);
    private final EventRecorder events = EventRecorder.listenTo(controller);

    /** Connects to a GattPeer at the address over the Motorola GB add-on. */
    private GattPeer connectMotorolaGb(String address) throws Exception {
        detect(10);
        GattPeer peer = new GattPeer(address, ZCP, INPUT, OUTPUT);
        final IStreamConnector connector =
            DeviceFactory.getStreamConnector("JM1", device(address, BluetoothDevice.BOND_BONDED));
        // connect runs inside whileLooping, which rethrows any failure of connect wrapped in an
        // ExecutionException, as the last test shows.
        whileLooping(() -> {
            controller.connect(connector);
            return null;
        });
        // The notifications are turned on a moment after the connection.
        idle(300);
        events.next("connected");
        return peer;
    }

    @Test
    public void motorolaGbConnectorGetsThePeersButtonsAndWritesItsOutputs() throws Exception {
        GattPeer peer = connectMotorolaGb("00:11:22:AA:BB:22");
        assertEquals("JM1-L2D0604Z", controller.getConfiguration().getModelName());
        assertEquals(6, controller.getConfiguration().getButtonCount());

        // The input value is a button bitmask. 0x05 sets bits 0 and 2, giving presses of buttons 0
        // and 2 in that order. 0x04 then clears bit 0, so only button 0 is released.
        peer.notifyValue(INPUT, new byte[] { 0x05 });
        assertEquals(0, events.<ButtonEvent>next("buttonPressed").getButtonID());
        assertEquals(2, events.<ButtonEvent>next("buttonPressed").getButtonID());
        peer.notifyValue(INPUT, new byte[] { 0x04 });
        assertEquals(0, events.<ButtonEvent>next("buttonReleased").getButtonID());

        // Activating output 6 writes the single byte 0x02 to the peer's OUTPUT value.
        assertEquals(Controller.HANDSHAKE_SUCCESSFUL, controller.digitalOutputActivate(6));
        assertArrayEquals(new byte[] { 0x02 }, peer.getValue(OUTPUT));

        controller.disconnect();
        // The disconnected event may arrive after disconnect returns, so the test waits until the
        // recorder holds an event before reading it.
        MainLooper.waitFor(() -> !events.isEmpty());
        assertFalse(events.<DisconnectEvent>next("disconnected").isUnexpected());
        assertFalse(peer.isConnected());
    }

    @Test
    public void peerDroppingTheLinkIsAnUnexpectedDisconnect() throws Exception {
        GattPeer peer = connectMotorolaGb("00:11:22:AA:BB:23");
        peer.drop();
        MainLooper.waitFor(() -> !events.isEmpty());
        assertTrue(events.<DisconnectEvent>next("disconnected").isUnexpected());
    }

    @Test
    public void connectingToADeviceWithoutTheControllerServiceFails() throws Exception {
        // No GattPeer is created here, so the bonded device has no controller service and connect
        // fails. The IOException comes back as the cause of the ExecutionException.
        detect(10);
        final IStreamConnector connector =
            DeviceFactory.getStreamConnector("JM1", device("00:11:22:AA:BB:24", BluetoothDevice.BOND_BONDED));
        try {
            whileLooping(() -> {
                controller.connect(connector);
                return null;
            });
            fail();
        } catch (ExecutionException e) {
            assertTrue(e.getCause() instanceof IOException);
        }
        assertFalse(controller.isConnected());
    }
}
