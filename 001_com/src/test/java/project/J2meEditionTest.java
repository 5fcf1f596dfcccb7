/*
 * Starts the game once with no controller to check an empty search and keypad play. It then serves
 * the controller device and a second discoverable device in BlueCove's emulator and runs a fresh
 * DeviceSearchImpl, whose list and progress messages the tests read. Before each test the game is
 * restarted unless it is still connected, and the test waits for the connected callback. The tests
 * then drive menus and races from the device's buttons and joystick, and drop the link to check
 * that the game pauses and mutes.
 */
package project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static project.GameDriver.*;

import com.ixrilia.zc.DeviceFactory;
import com.ixrilia.zc.IDeviceSearch;
import com.ixrilia.zc.IProgressMonitor;
import com.ixrilia.zc.IStreamConnector;
import com.ixrilia.zc.impl.DeviceSearchImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

import java.io.IOException;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnectionNotifier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.ControllerDevice;
import stubs.EmulatedController;

/**
 * The J2ME edition joined to the game: JSR-82 search and connection through BlueCove's
 * emulator to the stand-in controller device, whose events drive pCanvas.
 */
public class J2meEditionTest {
    /**
     * Shared by the class setup and every test, so presses and drops all reach the one served
     * device.
     */
    private static final ControllerDevice device = new ControllerDevice("Ixrilia JS1");
    private static Vector emptySearch;
    private static Vector<String> progress = new Vector<String>();
    private static Vector found;

    @BeforeClass
    public static void searchWithoutAndThenWithTheDevice() throws Exception {
        EmulatedController.startHandset();
        // The game started while no controller is there searches, finds none and plays on the
        // keypad.
        restartGame();
        IDeviceSearch gameSearch = DeviceFactory.getDeviceSearch();
        // Waits up to 40 × 50 ms, two seconds, for the game's search to begin. Without this the
        // next wait could end at once on a search not yet started, and the empty list would prove
        // nothing.
        for (int i = 0; i < 40 && !gameSearch.isSearching(); i++) {
            Thread.sleep(50);
        }
        waitFor(() -> !gameSearch.isSearching());
        emptySearch = gameSearch.getStreamConnectorList();
        toTitle();
        key(KEY_5);
        assertEquals(3, pCanvas.gameState);

        // Serving the device only after the empty search keeps it out of that first result.
        EmulatedController.serve(device);
        // A device offering only a serial port is found before the controller.
        EmulatorTestsHelper.runNewEmulatorStack(() -> {
            try {
                LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
                ((StreamConnectionNotifier) Connector.open(
                    "btspp://localhost:0000110100001000800000805F9B34FB")).acceptAndOpen();
            } catch (IOException e) {
            }
        });
        DeviceSearchImpl search = new DeviceSearchImpl();
        // Every message is kept so the test can look for the counts reported during discovery and
        // the name lookup.
        search.findDevices(new IProgressMonitor() {
            public void setMessage(String message) {
                progress.add(message);
            }
        });
        found = search.getStreamConnectorList();
    }

    /** Quits the running game and starts pMIDlet again, which searches afresh. */
    private static void restartGame() throws Exception {
        // midlet is null on the first call, before any game has started.
        if (midlet != null) {
            midlet.quit();
        }
        GameDriver.start();
    }

    private static void waitFor(BooleanSupplier condition) throws Exception {
        // Polls every 50 ms, up to 400 times or about 20 seconds, then asserts, so a condition
        // that never holds fails the test instead of letting it go on.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Kept between tests so that connectedGame can reuse a game that is still connected instead of
     * restarting it.
     */
    private static boolean connected;

    /** A game whose controller is connected: the connected callback clears controllerLost. */
    @Before
    public void connectedGame() throws Exception {
        if (connected && !pCanvas.controllerLost) {
            return;
        }
        // Set before the restart so that the wait below ends only on the new game's connected
        // callback, not on a false left by the previous game.
        pCanvas.controllerLost = true;
        restartGame();
        waitFor(() -> !pCanvas.controllerLost);
        connected = true;
    }

    @Test
    public void searchWithNoDeviceEndsEmpty() {
        assertEquals(0, emptySearch.size());
    }

    @Test
    public void searchFindsTheDevicesByNameAndAddressAndReportsProgress() throws Exception {
        assertEquals(2, found.size());
        IStreamConnector other = (IStreamConnector) found.elementAt(0);
        // The first entry is the other device: it has a name but no URI. In the second entry the
        // name after its first 12 characters is the address that its btspp URI starts with.
        assertTrue(other.getName().startsWith("Ixrilia JS1-0B10"));
        assertNull(other.getUri());
        IStreamConnector connector = (IStreamConnector) found.elementAt(1);
        assertTrue(connector.getUri().startsWith("btspp://" + connector.getName().substring(12)));
        assertTrue(progress.contains("Searching for devices... 2 found"));
        assertTrue(progress.contains("Looking up device names... 2 of 2"));
    }

    @Test
    public void controllerDrivesTheMenusAndTheRaces() throws Exception {
        // Stick Y at 127 steps the title cursor down, and button 4 selects, as KEY_8 and KEY_5 do.
        // Each move returns to centre, and each press is released, before the next input.
        toTitle();
        device.moveJoystick(0, 0, 127);
        device.moveJoystick(0, 0, 0);
        device.press(4);
        waitFor(() -> pCanvas.gameState == 1);
        device.release(4);
        device.press(4);
        waitFor(() -> pCanvas.gameState == 0);
        device.release(4);
        device.moveJoystick(0, 0, -128);
        device.moveJoystick(0, 0, 0);
        device.press(4);
        waitFor(() -> pCanvas.gameState == 3);
        device.release(4);
        device.moveJoystick(0, 0, 127);
        waitFor(() -> pCanvas.mode == 2);
        device.moveJoystick(0, 0, 0);
        device.press(4);
        waitFor(() -> pCanvas.gameState == 4);
        device.release(4);
        frames(25);

        // Strides from the left and right buttons and the joystick; the A button jumps.
        boolean left = pCanvas.facingLeft;
        // Buttons 2 and 3 are chosen by facing so that the stride turns the runner; the joystick
        // stride turns it back. After the two strides RUN_SPEED must equal twice strideBoost.
        device.press(left ? 3 : 2);
        waitFor(() -> pCanvas.facingLeft != left);
        device.release(left ? 3 : 2);
        device.moveJoystick(0, left ? -128 : 127, 0);
        waitFor(() -> pCanvas.facingLeft == left);
        device.moveJoystick(0, 0, 0);
        assertEquals(2 * pMain.strideBoost, pMain.athletes[0][pMain.RUN_SPEED]);
        device.press(5);
        waitFor(() -> pMain.athletes[0][pMain.JUMP_SPEED] == -pMain.jumpImpulse);
        device.release(5);

        // B pauses and continues; C opens the pause menu, then restarts.
        device.press(6);
        waitFor(() -> pCanvas.paused);
        device.release(6);
        device.press(6);
        waitFor(() -> !pCanvas.paused);
        device.release(6);
        device.press(7);
        waitFor(() -> pCanvas.showMenu && pCanvas.showHud);
        device.release(7);
        device.press(7);
        waitFor(() -> pCanvas.gameState == 3);
        device.release(7);

        // In the pool the joystick strokes.
        device.moveJoystick(0, 0, 127);
        waitFor(() -> pCanvas.mode == 3);
        device.moveJoystick(0, 0, 0);
        device.press(4);
        waitFor(() -> pCanvas.gameState == 4);
        device.release(4);
        frames(25);
        // In the pool, pushing the stick along X, to the side opposite facingLeft, must set
        // RUN_SPEED to strokeBoost.
        device.moveJoystick(0, pCanvas.facingLeft ? 127 : -128, 0);
        waitFor(() -> pMain.athletes[0][pMain.RUN_SPEED] == pMain.strokeBoost);
        device.moveJoystick(0, 0, 0);

        // In the long jump the buttons stride, as the keypad does.
        startEvent(4);
        boolean side = pCanvas.facingLeft;
        device.press(side ? 3 : 2);
        waitFor(() -> pCanvas.facingLeft != side);
        device.release(side ? 3 : 2);
        assertEquals(pMain.strideBoost, pMain.athletes[0][pMain.RUN_SPEED]);
    }

    @Test
    public void droppedLinkPausesMutesAndTellsTheController() throws Exception {
        startEvent(1);
        device.drop();
        waitFor(() -> pCanvas.controllerLost);
        assertTrue(pCanvas.paused);
        assertFalse(pCanvas.soundOn);
        // A lost controller holds every countdown: the next game connects again.
        pCanvas.soundOn = true;
        connectedGame();
    }
}
