package stubs;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

/**
 * Stand-in for the Bluetooth radio link between the handset and the controller device: both
 * get an emulated Bluetooth device of their own in BlueCove's in-process emulator, so the
 * game's JSR-82 code searches, names, finds the serial service of and opens a stream to the
 * stand-in controller device.
 *
 * main starts the emulator, the controller device with a console that takes its typed
 * commands, and then MicroEmulator with the given arguments.
 */
public final class EmulatedController {
    /** The controller's serial service, which the game's connector searches for. */
    private static final String SERVICE_UUID = "8e1f0cf7508f4875b62cfbb67fd34812";

    private EmulatedController() {
    }

    /**
     * Starts the emulator and gives the calling thread an emulated device that every thread
     * without a device of its own uses: the handset's.
     */
    public static void startHandset() throws IOException {
        EmulatorTestsHelper.startInProcessServer();
        EmulatorTestsHelper.useThreadLocalEmulator();
        BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
    }

    /**
     * Registers the controller's serial service on an emulated device of its own, and attaches
     * the device to each connection opened to it.
     */
    public static void serve(final ControllerDevice device) throws IOException {
        EmulatorTestsHelper.runNewEmulatorStack(new Runnable() {
            public void run() {
                try {
                    LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
                    StreamConnectionNotifier service = (StreamConnectionNotifier) Connector.open(
                        "btspp://localhost:" + SERVICE_UUID + ";name=Controller");
                    while (true) {
                        final StreamConnection link = service.acceptAndOpen();
                        device.attach(link.openInputStream(), link.openOutputStream(), link::close);
                    }
                } catch (IOException e) {
                    System.err.println("controller device: " + e);
                }
            }
        });
    }

    public static void main(String[] args) throws Exception {
        startHandset();
        final ControllerDevice device = new ControllerDevice("Ixrilia JS1");
        serve(device);
        Thread console = new Thread(new Runnable() {
            public void run() {
                BufferedReader typed = new BufferedReader(new InputStreamReader(System.in));
                try {
                    System.out.println("controller device: " + device.command("help"));
                    for (String line; (line = typed.readLine()) != null;) {
                        System.out.println("controller device: " + device.command(line));
                    }
                } catch (IOException e) {
                    // no more input
                }
            }
        });
        console.setDaemon(true);
        console.start();
        org.microemu.app.Main.main(args);
    }
}
