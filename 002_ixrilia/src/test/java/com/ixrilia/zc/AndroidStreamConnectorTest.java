/*
 * Tests AndroidStreamConnector over Robolectric's Bluetooth socket, with a ControllerDevice
 * answering on the far end. The connect helper bonds an address, attaches the device once the
 * connector opens, connects inside whileLooping and returns the connector's private socket. Tests
 * then check the configuration and the events, an orderly and a dropped disconnect, a connect mode
 * read from another package's preferences, and a report that arrives in two pieces.
 */
package com.ixrilia.zc;

import static com.ixrilia.zc.MainLooper.whileLooping;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.ixrilia.zc.event.BatteryEvent;
import com.ixrilia.zc.event.ButtonEvent;
import com.ixrilia.zc.event.DisconnectEvent;
import com.ixrilia.zc.event.JoystickEvent;
import com.ixrilia.internal.AndroidLibUtil;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ControllerDevice;

/** RFCOMM: the stand-in device on the other end of Robolectric's Bluetooth socket. */
@RunWith(RobolectricTestRunner.class)
public class AndroidStreamConnectorTest {
    /**
     * A new device for each test, since JUnit makes a new instance of the class for every test.
     */
    private final ControllerDevice device = new ControllerDevice("Ixrilia JS1");

    /**
     * Connects to the stand-in device at the address, which the adapter knows under that name
     * (null: not yet known); returns the connector's socket.
     */
    private BluetoothSocket connect(Controller controller, String address, String deviceName)
            throws Exception {
        final IStreamConnector connector =
            DeviceFactory.getStreamConnector("Ixrilia JS1", RfcommLink.bond(address, deviceName));
        RfcommLink.attachWhenOpened(device, connector);
        whileLooping(() -> {
            controller.connect(connector);
            return null;
        });
        // The field is private, so reflection reads it. The tests use it to check that the link
        // closed and to write raw bytes into the connector's input.
        Field socket = AndroidStreamConnector.class.getDeclaredField("socket");
        socket.setAccessible(true);
        return (BluetoothSocket) socket.get(connector);
    }

    @Test
    public void controllerConnectsOverRfcommAndGetsTheDevicesEvents() throws Exception {
        Controller controller = new Controller(1);
        EventRecorder events = EventRecorder.listenTo(controller);
        BluetoothSocket socket = connect(controller, "00:11:22:AA:BB:01", "Ixrilia JS1");
        events.next("connected");
        // The name the adapter knows becomes the model name. Button 4 maps to GAME_FIRE, stick
        // values pass through unchanged, and a battery level of 60 arrives as 60.
        assertEquals("Ixrilia JS1", controller.getConfiguration().getModelName());
        assertEquals(8, controller.getConfiguration().getButtonCount());

        device.press(4);
        assertEquals(Controller.GAME_FIRE, events.<ButtonEvent>next("buttonPressed").getGameAction());
        device.release(4);
        assertEquals(4, events.<ButtonEvent>next("buttonReleased").getButtonID());
        device.moveJoystick(0, 127, -128);
        JoystickEvent stick = events.next("joystickMoved");
        assertEquals(127, stick.getX());
        assertEquals(-128, stick.getY());
        device.setBatteryLevel(60);
        assertEquals(60, events.<BatteryEvent>next("batteryUpdate").getCurrentLevel());

        controller.disconnect();
        // An orderly disconnect is not unexpected and must close the socket.
        assertFalse(events.<DisconnectEvent>next("disconnected").isUnexpected());
        assertFalse(socket.isConnected());
    }

    @Test
    public void droppedLinkIsAnUnexpectedDisconnect() throws Exception {
        Controller controller = new Controller(1);
        EventRecorder events = EventRecorder.listenTo(controller);
        connect(controller, "00:11:22:AA:BB:02", "Ixrilia JS1");
        events.next("connected");
        // A drop from the device side must report an unexpected disconnect and leave the
        // controller disconnected.
        device.drop();
        assertTrue(events.<DisconnectEvent>next("disconnected").isUnexpected());
        assertFalse(controller.isConnected());
    }

    @Test
    public void connectModeIsReadAndAnUnnamedDeviceGetsPacketsInPiecesWhole() throws Exception {
        // The connect mode comes from the preferences that the controller menu's package saved.
        PackageInfo menu = new PackageInfo();
        menu.packageName = AndroidLibUtil.SHARED_APP_NAME;
        menu.applicationInfo = new ApplicationInfo();
        menu.applicationInfo.packageName = menu.packageName;
        menu.applicationInfo.targetSdkVersion = 34;
        File data = new File(RuntimeEnvironment.getApplication().getDataDir().getParentFile(), menu.packageName);
        menu.applicationInfo.dataDir = data.getPath();
        // Installing a package under SHARED_APP_NAME, with a shared_prefs file in its data
        // directory, lets getIntSharedPreference read the 5 written there.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(menu);
        new File(data, "shared_prefs").mkdirs();
        Files.write(new File(data, "shared_prefs/" + AndroidLibUtil.PREFERENCE_FILE + ".xml").toPath(),
            ("<map><int name=\"" + AndroidLibUtil.KEY_CONNECT_MODE + "\" value=\"5\" /></map>").getBytes());
        assertEquals(5, AndroidLibUtil.getIntSharedPreference(AndroidLibUtil.KEY_CONNECT_MODE));

        Controller controller = new Controller(1);
        EventRecorder events = EventRecorder.listenTo(controller);
        // A null name leaves the adapter without a name for the address, and the connect must
        // still succeed.
        BluetoothSocket socket = connect(controller, "00:11:22:AA:BB:03", null);
        events.next("connected");
        // A battery report of level 60 that comes in two pieces.
        OutputStream link = shadowOf(socket).getInputStreamFeeder();
        // Three bytes of the five-byte report go first, and the 100 ms pause lets the reader take
        // them alone. The event must still arrive, with level 60, once the last two bytes follow.
        link.write(new byte[] { 4, (byte) 0xA1, 0x11 });
        link.flush();
        Thread.sleep(100);
        link.write(new byte[] { 0, 60 });
        assertEquals(60, events.<BatteryEvent>next("batteryUpdate").getCurrentLevel());
        controller.disconnect();
    }
}
