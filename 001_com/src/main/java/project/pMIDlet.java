package project;

import com.ixrilia.zc.Controller;
import com.ixrilia.zc.DeviceFactory;
import com.ixrilia.zc.IDeviceSearch;
import com.ixrilia.zc.IProgressMonitor;
import com.ixrilia.zc.IStreamConnector;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The game's MIDlet: shows the game canvas and starts the game once, then looks for a game
 * controller and connects the first device found that connects. Without one the game plays on
 * the keypad.
 */
public class pMIDlet extends MIDlet implements Runnable, IProgressMonitor {
    private pCanvas canvas;
    private final Controller controller = new Controller(Controller.CONTROLLER_1);

    protected void startApp() {
        // startApp runs again after every pause; the game is only created the first time.
        if (canvas == null) {
            canvas = new pCanvas(this);
            Display.getDisplay(this).setCurrent(canvas);
            canvas.startGame();
            controller.addStatusListener(canvas);
            controller.addButtonListener(canvas);
            controller.addJoystickListener(canvas);
            new Thread(this).start();
        }
    }

    /**
     * Searches for controllers and connects the first one found that connects.
     */
    public void run() {
        try {
            IDeviceSearch search = DeviceFactory.getDeviceSearch();
            search.findDevices(this);
            Vector found = search.getStreamConnectorList();
            // Devices without the controller's service fail to connect: the next one is tried.
            for (int i = 0; found != null && i < found.size(); i++) {
                try {
                    controller.connect((IStreamConnector) found.elementAt(i));
                    return;
                } catch (IOException e) {
                    // not a controller
                }
            }
        } catch (IOException e) {
            // no controller: the keypad it is
        } catch (SecurityException e) {
            // no controller: the keypad it is
        }
    }

    /** The search's progress; the game shows none. */
    public void setMessage(String message) {
    }

    /**
     * An interruption during an event pauses it, as the left soft key does.
     */
    protected void pauseApp() {
        if (pCanvas.gameState == 4 && !pCanvas.paused) {
            pCanvas.togglePause();
        }
    }

    protected void destroyApp(boolean unconditional) {
        if (canvas != null) {
            canvas.closePlayer();
            canvas.stopGame();
        }
        // The game is gone: the link is closed without telling it.
        controller.removeStatusListener(canvas);
        try {
            controller.disconnect();
        } catch (IOException e) {
        }
    }

    /** Ends the MIDlet; called from the title menu's Quit. */
    public void quit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
