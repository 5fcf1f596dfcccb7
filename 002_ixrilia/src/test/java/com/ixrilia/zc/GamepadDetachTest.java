package com.ixrilia.zc;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.hardware.usb.UsbManager;

import com.ixrilia.zc.event.DisconnectEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The SDK watches for detached devices with a receiver that it registers once, with the
 * application of its first use: this test has a sandbox of its own, so that application is its.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.ixrilia.zc.hid")
public class GamepadDetachTest {
    @Test
    public void detachedGamepadDisconnects() throws Exception {
        Gamepad.attach();
        Controller controller = new Controller(1);
        EventRecorder events = EventRecorder.listenTo(controller);
        controller.connect(DeviceFactory.getStreamConnector("Pad(7)", Gamepad.URI));
        events.next("connected");

        Gamepad.detach();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        MainLooper.waitFor(() -> !controller.isConnected());
        assertTrue(events.<DisconnectEvent>next("disconnected").isUnexpected());
    }
}
