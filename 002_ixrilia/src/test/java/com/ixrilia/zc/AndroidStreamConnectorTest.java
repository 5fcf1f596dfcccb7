package com.ixrilia.zc;

import static com.ixrilia.zc.MainLooper.whileLooping;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothSocket;

import com.ixrilia.zc.event.BatteryEvent;
import com.ixrilia.zc.event.ButtonEvent;
import com.ixrilia.zc.event.DisconnectEvent;
import com.ixrilia.zc.event.JoystickEvent;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.ControllerDevice;

/** RFCOMM: the stand-in device on the other end of Robolectric's Bluetooth socket. */
@RunWith(RobolectricTestRunner.class)
public class AndroidStreamConnectorTest {
    private final ControllerDevice device = new ControllerDevice("Ixrilia JS1");

    /** Connects to the stand-in device at the address; returns the connector's socket. */
    private BluetoothSocket connect(Controller controller, String address) throws Exception {
        final IStreamConnector connector =
            DeviceFactory.getStreamConnector("Ixrilia JS1", RfcommLink.bond(address, "Ixrilia JS1"));
        RfcommLink.attachWhenOpened(device, connector);
        whileLooping(() -> {
            controller.connect(connector);
            return null;
        });
        Field socket = AndroidStreamConnector.class.getDeclaredField("socket");
        socket.setAccessible(true);
        return (BluetoothSocket) socket.get(connector);
    }

    @Test
    public void controllerConnectsOverRfcommAndGetsTheDevicesEvents() throws Exception {
        Controller controller = new Controller(1);
        EventRecorder events = EventRecorder.listenTo(controller);
        BluetoothSocket socket = connect(controller, "00:11:22:AA:BB:01");
        events.next("connected");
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
        assertFalse(events.<DisconnectEvent>next("disconnected").isUnexpected());
        assertFalse(socket.isConnected());
    }

    @Test
    public void droppedLinkIsAnUnexpectedDisconnect() throws Exception {
        Controller controller = new Controller(1);
        EventRecorder events = EventRecorder.listenTo(controller);
        connect(controller, "00:11:22:AA:BB:02");
        events.next("connected");
        device.drop();
        assertTrue(events.<DisconnectEvent>next("disconnected").isUnexpected());
        assertFalse(controller.isConnected());
    }
}
