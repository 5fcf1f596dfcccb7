package project;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts pMIDlet in headless MicroEmulator, then stops the canvas's own frame loop
 * and runs its frames one by one, as the loop does: the state update unless paused, then a paint.
 */
class GameDriver {
    static final int KEY_2 = 50, KEY_4 = 52, KEY_5 = 53, KEY_6 = 54, KEY_8 = 56, STAR = 42, POUND = 35;

    static pMIDlet midlet;
    static pCanvas canvas;
    private static Graphics graphics;
    private static Method updateState;

    /** Starts the game in the emulator, unless it is running. */
    static void start() throws Exception {
        MIDlet current = MIDletBridge.getCurrentMIDlet();
        if (current instanceof pMIDlet && current == midlet) {
            return;
        }
        canvas = null;
        Headless.main(new String[] { "--appclassloader", "system", "project.pMIDlet" });
        // The emulator starts the MIDlet on a thread of its own.
        for (int i = 0; i < 100 && canvas == null; i++) {
            Thread.sleep(50);
            current = MIDletBridge.getCurrentMIDlet();
            if (current instanceof pMIDlet && current != midlet) {
                canvas = (pCanvas) Display.getDisplay(current).getCurrent();
            }
        }
        midlet = (pMIDlet) current;
        // The game runs on from here frame by frame under the test's control.
        canvas.stopGame();
        canvas.game = new pMain();
        graphics = Image.createImage(pDevice.lowScreenWidth, pDevice.screenHeight).getGraphics();
        updateState = pCanvas.class.getDeclaredMethod("updateState");
        updateState.setAccessible(true);
    }

    static void frames(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            if (!pCanvas.paused) {
                updateState.invoke(canvas);
            }
            canvas.paint(graphics);
        }
    }

    static void key(int keyCode) throws Exception {
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
        frames(1);
    }

    /** From any screen to the title, with the first menu item chosen. */
    static void toTitle() throws Exception {
        // The title's entry frame, as after the publisher logo: image, music and reset flags.
        pCanvas.gameState = 0;
        pCanvas.showMenu = true;
        pCanvas.paused = false;
        frames(1);
        for (int i = 0; i < 4; i++) {
            key(pDevice.keyUp);
        }
    }

    /** From the title into the event of the given mode, past the countdown. */
    static void startEvent(int mode) throws Exception {
        toTitle();
        key(KEY_5);
        for (int i = 1; i < mode; i++) {
            key(KEY_8);
        }
        key(KEY_5);
        frames(25);
    }

    /**
     * Runs (or swims) with a stride on every frame until the run ends or the frames are used
     * up; presses 5 whenever the player reaches the next of the jump positions.
     */
    static void run(int frames, int... jumpAt) throws Exception {
        int next = 0;
        boolean left = true;
        for (int i = 0; i < frames && !pMain.raceFinished; i++) {
            int x = pMain.athletes[pMain.playerIndex][pMain.X_POS];
            if (next < jumpAt.length && x >= jumpAt[next]) {
                next++;
                canvas.keyPressed(KEY_5);
            } else {
                canvas.keyPressed(left ? KEY_4 : KEY_6);
                left = !left;
            }
            frames(1);
        }
    }

    /** A stride every third frame: too slow for the rivals. */
    static void runSlowly() throws Exception {
        for (int i = 0; i < 900 && !pMain.raceFinished; i++) {
            if (i % 3 == 0) {
                canvas.keyPressed(pCanvas.facingLeft ? KEY_6 : KEY_4);
            }
            frames(1);
        }
    }

    static int playerX() {
        return pMain.athletes[pMain.playerIndex][pMain.X_POS];
    }
}
