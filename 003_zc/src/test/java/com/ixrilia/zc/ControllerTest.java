/*
 * Drives a Controller against a ControllerDevice over a loopback DeviceConnector and checks what
 * reaches listeners through an EventRecorder. It covers the handshake's configuration, button,
 * joystick and battery reports becoming events, expected and unexpected disconnects, a download
 * that never completes, and digital outputs. Each test sets up the device, connects, acts on the
 * device, then takes the callbacks in the order they came. tearDown disconnects any controller a
 * test created, so a failing test does not leave the link open.
 */
package com.ixrilia.zc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixrilia.zc.event.BatteryEvent;
import com.ixrilia.zc.event.ButtonEvent;
import com.ixrilia.zc.event.ControllerEvent;
import com.ixrilia.zc.event.DisconnectEvent;
import com.ixrilia.zc.event.JoystickEvent;

import java.io.IOException;

import org.junit.After;
import org.junit.Test;

import stubs.ControllerDevice;

public class ControllerTest {
    /**
     * Each test instance gets a new device. Tests change its settings (joystick widths, protocol,
     * download) before connecting so that the handshake reports them.
     */
    private final ControllerDevice device = new ControllerDevice("Ixrilia JS1 Stand-in");
    private Controller controller;
    private EventRecorder events;

    /**
     * The listeners are added before connect so that the connected event raised during the
     * handshake is recorded.
     */
    private void connect(int type) throws Exception {
        controller = new Controller(1, type);
        events = EventRecorder.listenTo(controller);
        controller.connect(new DeviceConnector(device));
    }

    @After
    public void tearDown() throws IOException {
        // controller is still null when a test fails before creating one, so tearDown skips it.
        if (controller != null) {
            controller.disconnect();
        }
    }

    @Test
    public void handshakeFillsConfigurationAndReportsConnected() throws Exception {
        connect(Controller.TYPE_JS1);

        ControllerEvent connected = events.next("connected");
        assertEquals(controller, connected.getController());
        assertTrue(controller.isConnected());
        Configuration conf = controller.getConfiguration();
        // Every value here comes from the device's handshake, except getDeviceName, which matches
        // the connector's getName.
        assertEquals("Ixrilia JS1 Stand-in", conf.getModelName());
        assertEquals(1, conf.getFirmwareVersionMajor());
        assertEquals(2, conf.getFirmwareVersionMinor());
        assertEquals(3, conf.getProtocolVersionRevision());
        assertEquals(8, conf.getButtonCount());
        assertEquals("Up", conf.getButtonLabel(0));
        assertEquals("Fire", conf.getButtonLabel(4));
        assertEquals(Controller.GAME_FIRE, conf.getButtonGameAction(4));
        assertEquals(Controller.GAME_C, conf.getButtonGameAction(7));
        assertEquals(1, conf.getJoystickCount());
        assertEquals(-128, conf.getMinJoystickValue(0));
        assertEquals(127, conf.getMaxJoystickValue(0));
        assertEquals(100, conf.getMaximumBatteryLevel());
        assertEquals(20, conf.getWarningBatteryLevel());
        assertEquals(0, conf.getMinimumBatteryLevel());
        assertEquals("Stand-in", controller.getDeviceName());
    }

    @Test
    public void buttonReportsBecomePressAndReleaseEvents() throws Exception {
        connect(Controller.TYPE_JS1);
        events.next("connected");

        // The handshake gives button 4 GAME_FIRE, so the press event carries that game action.
        device.press(4);
        ButtonEvent fire = events.next("buttonPressed");
        assertEquals(4, fire.getButtonID());
        assertEquals(Controller.GAME_FIRE, fire.getGameAction());

        // A second button while the first is held, then the first released: each report
        // names only the button that changed.
        device.press(1);
        assertEquals(1, events.<ButtonEvent>next("buttonPressed").getButtonID());
        device.release(4);
        assertEquals(4, events.<ButtonEvent>next("buttonReleased").getButtonID());
        device.press(6);
        assertEquals(Controller.GAME_B, events.<ButtonEvent>next("buttonPressed").getGameAction());
        // Two releases in a row give two events in report order, 1 then 6.
        device.release(1);
        device.release(6);
        assertEquals(1, events.<ButtonEvent>next("buttonReleased").getButtonID());
        assertEquals(6, events.<ButtonEvent>next("buttonReleased").getButtonID());
    }

    @Test
    public void joystickReportsOfEachWidthAreScaled() throws Exception {
        // Three joysticks reporting in 8, 16 and 32 bits; each is brought to the 8-bit range
        // -128..127. For example, 16-bit 32767 gives 127 and -32768 gives -128, while 32-bit
        // Integer.MAX_VALUE gives 127.
        device.setJoystickBits(8, 16, 32);
        connect(Controller.TYPE_GP1);
        events.next("connected");

        device.moveJoystick(0, -128, 127);
        JoystickEvent stick = events.next("joystickMoved");
        assertEquals(0, stick.getJoystickID());
        assertEquals(-128, stick.getX());
        assertEquals(127, stick.getY());
        // Scaling maps -128..127 onto -100..100, so -128 gives -100 and 127 gives 100.
        assertEquals(-100, stick.getScaledX(-100, 100));
        assertEquals(100, stick.getScaledY(-100, 100));

        device.moveJoystick(1, 32767, -32768);
        stick = events.next("joystickMoved");
        assertEquals(1, stick.getJoystickID());
        assertEquals(127, stick.getX());
        assertEquals(-128, stick.getY());

        device.moveJoystick(2, Integer.MAX_VALUE, 0);
        stick = events.next("joystickMoved");
        assertEquals(2, stick.getJoystickID());
        assertEquals(127, stick.getX());
        assertEquals(0, stick.getY());
        // A raw 0 scales to 0 on -100..100.
        assertEquals(0, stick.getScaledY(-100, 100));
    }

    @Test
    public void singleStickControllerIgnoresOtherJoysticks() throws Exception {
        // The device has two 8-bit joysticks, but a JS1 controller takes only joystick 0. The move
        // of joystick 1 yields no event, so the next event is joystick 0's.
        device.setJoystickBits(8, 8);
        connect(Controller.TYPE_JS1);
        events.next("connected");

        device.moveJoystick(1, 100, 100);
        device.moveJoystick(0, 0, -128);
        JoystickEvent stick = events.next("joystickMoved");
        assertEquals(0, stick.getJoystickID());
        // y -128 is the bottom of the range, so it scales to -100.
        assertEquals(-100, stick.getScaledY(-100, 100));
    }

    @Test
    public void batteryReportsAreClampedToTheConfiguredLevels() throws Exception {
        connect(Controller.TYPE_JS1);
        events.next("connected");

        // The configured levels are maximum 100, warning 20 and minimum 0. Every battery event
        // carries them with the current level.
        device.setBatteryLevel(55);
        BatteryEvent battery = events.next("batteryUpdate");
        assertEquals(55, battery.getCurrentLevel());
        assertEquals(100, battery.getMaximumLevel());
        assertEquals(20, battery.getWarningLevel());
        assertEquals(0, battery.getMinimumLevel());

        // 150 is above the maximum, so the event reports 100.
        device.setBatteryLevel(150);
        assertEquals(100, events.<BatteryEvent>next("batteryUpdate").getCurrentLevel());
    }

    @Test
    public void disconnectIsExpectedAndADroppedLinkIsNot() throws Exception {
        connect(Controller.TYPE_JS1);
        events.next("connected");
        // A disconnect asked for by the app reports isUnexpected false. device.drop ends the link
        // from the device side, which reports it as unexpected.
        controller.disconnect();
        assertFalse(events.<DisconnectEvent>next("disconnected").isUnexpected());
        assertFalse(controller.isConnected());

        // The same Controller can connect again after a disconnect, here with a new connector.
        controller.connect(new DeviceConnector(device));
        events.next("connected");
        device.drop();
        assertTrue(events.<DisconnectEvent>next("disconnected").isUnexpected());
        assertFalse(controller.isConnected());
    }

    @Test
    public void deviceThatNeverCompletesTheDownloadFailsConnect() throws Exception {
        // The device never finishes its download, so connect blocks until the helper thread drops
        // the link after 300 ms, and connect then throws IOException.
        device.setCompletesDownload(false);
        // The short path: the link ends before the 15 s validation timer would stop the handler.
        new Thread() {
            public void run() {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                }
                device.drop();
            }
        }.start();
        try {
            connect(Controller.TYPE_JS1);
            fail("connected");
        } catch (IOException expected) {
        }
        // A failed connect leaves the controller disconnected and raises no event, not even
        // connected.
        assertFalse(controller.isConnected());
        assertTrue(events.isEmpty());
    }

    @Test
    public void digitalOutputsReachTheDeviceAndItsHandshakeComesBack() throws Exception {
        // Built without a type. Before connect, digitalOutputActivate returns RESULT_NOT_CONNECTED
        // instead of throwing.
        controller = new Controller(1);
        assertEquals(Controller.RESULT_NOT_CONNECTED, controller.digitalOutputActivate(5));

        controller.connect(new DeviceConnector(device));
        // The return value is the device's handshake answer. Per getOutputs, button 5 drives
        // output 0 and button 7 drives output 2.
        assertEquals(Controller.HANDSHAKE_SUCCESSFUL, controller.digitalOutputActivate(5));
        assertArrayEquals(new boolean[] { true, false, false, false }, device.getOutputs());

        // The device now answers HANDSHAKE_NOT_READY, which is passed back, yet output 2 still
        // switches on.
        device.setHandshakeResult(Controller.HANDSHAKE_NOT_READY);
        assertEquals(Controller.HANDSHAKE_NOT_READY, controller.digitalOutputActivate(7));
        assertArrayEquals(new boolean[] { true, false, true, false }, device.getOutputs());
        controller.digitalOutputInactivate(5);
        assertArrayEquals(new boolean[] { false, false, true, false }, device.getOutputs());

        try {
            controller.digitalOutputActivate(4);
            fail("button 4 has no output");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void digitalOutputNeedsProtocolOneTwoThree() throws Exception {
        // Protocol 1.2.2 is below 1.2.3, so the call returns RESULT_PROTOCOL_VERSION_MISMATCH and
        // no output changes.
        device.setProtocolVersion(1, 2, 2);
        controller = new Controller(1);
        controller.connect(new DeviceConnector(device));
        assertEquals(Controller.RESULT_PROTOCOL_VERSION_MISMATCH, controller.digitalOutputActivate(5));
        assertArrayEquals(new boolean[4], device.getOutputs());
    }
}
