package project;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The game's MIDlet: shows the game canvas and starts the game once.
 */
public class pMIDlet extends MIDlet {
    private pCanvas canvas;

    protected void startApp() {
        // startApp runs again after every pause; the game is only created the first time.
        if (canvas == null) {
            canvas = new pCanvas(this);
            Display.getDisplay(this).setCurrent(canvas);
            canvas.startGame();
        }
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
    }

    /** Ends the MIDlet; called from the title menu's Quit. */
    public void quit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
