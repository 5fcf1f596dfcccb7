/*
 * Records controller events for tests. listenTo registers one recorder for the status, button and
 * joystick callbacks. Each callback puts a (callback name, event) pair on a blocking queue, and
 * next takes the pairs in arrival order. The thread-safe queue carries events raised on other
 * threads to the test's thread.
 */
package com.ixrilia.zc;

import static org.junit.Assert.assertNotNull;

import com.ixrilia.zc.event.BatteryEvent;
import com.ixrilia.zc.event.ButtonEvent;
import com.ixrilia.zc.event.ControllerEvent;
import com.ixrilia.zc.event.DisconnectEvent;
import com.ixrilia.zc.event.IButtonListener;
import com.ixrilia.zc.event.IJoystickListener;
import com.ixrilia.zc.event.IStatusListener;
import com.ixrilia.zc.event.JoystickEvent;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Test listener: queues each event under the name of the callback that got it. */
public class EventRecorder implements IStatusListener, IButtonListener, IJoystickListener {
    /**
     * Each element is {callback name, event}, kept in the order the callbacks ran.
     */
    private final LinkedBlockingQueue<Object[]> events = new LinkedBlockingQueue<Object[]>();

    public static EventRecorder listenTo(Controller controller) {
        EventRecorder recorder = new EventRecorder();
        controller.addStatusListener(recorder);
        controller.addButtonListener(recorder);
        controller.addJoystickListener(recorder);
        return recorder;
    }

    /** Waits for the next event, which must have come through the named callback. */
    @SuppressWarnings("unchecked")
    public <T extends ControllerEvent> T next(String callback) throws InterruptedException {
        // Waits up to 5 s; on timeout event is null and the assertion fails, naming the callback.
        // An event from a different callback also fails, so tests must take events in exactly the
        // order they came. The cast to T is unchecked: a wrong type argument fails only when the
        // caller uses the result.
        Object[] event = events.poll(5, TimeUnit.SECONDS);
        assertNotNull("no " + callback + " event", event);
        org.junit.Assert.assertEquals(callback, event[0]);
        return (T) event[1];
    }

    public boolean isEmpty() {
        return events.isEmpty();
    }

    private void add(String callback, ControllerEvent event) {
        events.add(new Object[] { callback, event });
    }

    public void connected(ControllerEvent event) {
        add("connected", event);
    }

    public void disconnected(DisconnectEvent event) {
        add("disconnected", event);
    }

    public void batteryUpdate(BatteryEvent event) {
        add("batteryUpdate", event);
    }

    public void buttonPressed(ButtonEvent event) {
        add("buttonPressed", event);
    }

    public void buttonReleased(ButtonEvent event) {
        add("buttonReleased", event);
    }

    public void joystickMoved(JoystickEvent event) {
        add("joystickMoved", event);
    }
}
