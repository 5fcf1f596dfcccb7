/*
 * Runs a multi-event athletics game on a MIDP Canvas. A worker thread calls updateState, repaints,
 * and waits for that paint to finish, with each pass taking at least 80 ms. renderFrame draws the
 * screen that the static gameState selects: -1 logo, 0 title menu, 1 help, 2 about, 3 event
 * select, 4 race, 5 winners. Keypad, joystick and button handlers change the same static flags
 * that both loops read (paused, showMenu, showHud, mode, medalEvent), along with race fields in
 * pMain. Some draw helpers also advance the race clock and countdown, so painting is part of the
 * game's timing. One media Player plays the music, and its VolumeControl handles mute and pause.
 */
package project;

import com.nokia.mid.ui.DeviceControl;
import com.ixrilia.zc.Controller;
import com.ixrilia.zc.event.BatteryEvent;
import com.ixrilia.zc.event.ButtonEvent;
import com.ixrilia.zc.event.ControllerEvent;
import com.ixrilia.zc.event.DisconnectEvent;
import com.ixrilia.zc.event.IButtonListener;
import com.ixrilia.zc.event.IJoystickListener;
import com.ixrilia.zc.event.IStatusListener;
import com.ixrilia.zc.event.JoystickEvent;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Implements Runnable for the frame loop, plus the controller library's status, joystick and
 * button listener interfaces. One object therefore receives both keypad input and external
 * controller events, and every handler writes to the same static state.
 */
public class pCanvas extends Canvas implements Runnable, IStatusListener, IJoystickListener, IButtonListener {

    /**
     * Kept so that the quit entry of the title menu can call midlet.quit after the best score is
     * saved and the player is closed.
     */
    private final pMIDlet midlet;
    /**
     * Marked volatile because run compares it with its own thread on every pass, from a different
     * thread than stopGame. Setting it to null in stopGame makes the loop exit after the frame it
     * is on.
     */
    private volatile Thread gameThread = null;
    /**
     * Static, and set only by the constructor. keyPressed and keyReleased return at once while it
     * is false, so key input before construction has no effect.
     */
    private static boolean initialized = false;
    public static boolean debugMode = true;
    /**
     * Toggled with the pound key during a race. When true, drawFps counts frames and prints the
     * rate in the top-left corner. Starting a new game, restarting, or finishing a winners screen
     * turns it off.
     */
    public static boolean showFps = false;
    /**
     * Index of the highlighted title-menu row. moveMenuUp and moveMenuDown keep it in
     * 0..menuCount-1, which gives 0 new game, 1 help, 2 about, 3 quit in selectMenuItem.
     */
    private int menuIndex = 0;
    private int menuCount = 4;
    /**
     * One tick counter reused by several timed phases: 30 ticks for the logo, 60 ticks after
     * qualifying, and 120 on the winners screen. Each phase resets it to 0 when it ends, so it
     * must be zeroed before a new phase starts counting.
     */
    public static int frameCounter = 0;
    /**
     * Scratch origin for the title-menu layout. Each deviceProfile case writes both values again
     * before using them, so nothing carries over between frames.
     */
    private static int textX;
    private static int textY;
    /**
     * Screen selector read by updateState, renderFrame and every input handler: -1 logo, 0 title,
     * 1 help, 2 about, 3 event select, 4 race, 5 winners. Only the code in this class assigns it.
     */
    public static int gameState = -1;
    public static int defaultMode = 1;
    /**
     * Current event: 1 dash, 2 hurdles, 3 pool race, 4 long jump, 5 high jump, and 6 for the
     * return-to-main-menu entry. decreaseMode clamps it at 1 and increaseMode at 6. The winners
     * screen increments it to move to the next event.
     */
    public static int mode = defaultMode;
    private static int startMode = 1;
    public static int score = 0;
    public static int bestScore = 0;
    /**
     * Grey level of the best-score text on the title screen. drawBestScore steps it by 16 per
     * frame and wraps it back to 160 once it passes 255.
     */
    public static int shadeValue = 160;
    public static int initialTimer = 30;
    /**
     * Countdown for the race start. startLevel resets it to initialTimer. drawCenteredText
     * decrements it when not paused, and drawTextAtRow decrements it on every call. The race shows
     * "get set" while it is above 10 and "go" while it is above 0.
     */
    public static int timer = initialTimer;
    /**
     * Freezes updateState and the race clock, and makes the race input branches ignore stride and
     * jump keys. togglePause, showPauseMenu and a controller disconnect set it. Resuming, starting
     * a level or restarting clears it.
     */
    public static boolean paused = false;
    /**
     * Overloaded flag. On the logo and title screens, true means "load this screen's image on the
     * next tick". During a race it means the pause or end menu is up, and that blocks stride
     * input.
     */
    public static boolean showMenu = true;
    /**
     * During a race, shows the menu label even when the pause menu is not up. It also makes the
     * right soft key or GAME_C call restartLevel instead of showPauseMenu.
     */
    public static boolean showHud = false;
    public pMain game = null;
    public static long lastFpsTime = 0L;
    public static long fps = 0L;
    public static long frameCount = 0L;
    /**
     * Set back to 0 whenever the player acts on a menu or presses or releases a race key.
     */
    public static int idleCounter = 0;
    /**
     * Which side the next stride key must come from. When false, a left key counts; each accepted
     * stride flips it, so the player has to alternate left and right.
     */
    public static boolean facingLeft = false;
    public static Font font;
    /**
     * State for the scrolling backgrounds of the about and event-select screens. gradientRed
     * climbs in steps of 15 per row, and gradientBlue drifts by one on each wrap. gradientUp
     * records whether blue is currently going down. All three are static, so the pattern continues
     * across frames.
     */
    public static boolean gradientUp = false;
    public static int gradientRed = 0;
    public static int gradientBlue;
    /**
     * Read to choose between the "event over", "failed to qualify" and "qualified" messages, and
     * between the QUALIFY and GOOD GOING labels. Every event-select and restart path clears it.
     */
    public static boolean eventActive = false;
    /**
     * When set in a long-jump or high-jump race, drawHud shows FAILED EVENT and finishes the race.
     * In a qualifying round it also opens the end menu.
     */
    public static boolean eventFailed = false;
    /**
     * True while the current race is the medal round that follows a qualification. updateState
     * sets it when it restarts the same mode, and the title screen or a restart clears it.
     */
    public static boolean medalEvent = false;
    /**
     * Race clock in the form drawHud prints, advanced only while the race runs. timeTenths wraps
     * to 0 after 9 and carries into timeSeconds.
     */
    public static int timeSeconds = 0;
    public static int timeTenths = 0;
    /**
     * Set by renderFrame when a qualifying race finishes successfully. updateState then counts 60
     * ticks and starts the medal round of the same event.
     */
    public static boolean eventQualified = false;
    /**
     * Checked with medalEvent and raceFinished before renderFrame switches to the winners screen.
     */
    public static boolean winReady = false;
    /**
     * Pixel offset of the scrolling control hint. drawHud increases it by half of textPadding on
     * every unpaused frame and resets it once the text has moved far enough off the left edge.
     */
    public static int scrollOffset = 0;
    /**
     * While true, the race's centered message slot shows the controller-disconnected text instead
     * of the countdown or pause prompts.
     */
    public static boolean controllerLost = false;
    /**
     * Recomputed by updateState on every tick from pDevice.startSceneIndex and
     * pMain.soundSceneIndex. When playMusic fails it is also cleared until the next tick. All
     * player methods return early while it is false.
     */
    public static boolean soundAvailable = true;
    /**
     * User mute choice. The star key toggles it, and a controller disconnect forces it off. When
     * it is false, the volume is set to 0 instead of volumeLevel on resume and playback.
     */
    public static boolean soundOn = true;
    public static boolean menuLocked = false;
    /**
     * The one media Player. playMusic closes any previous one before creating the next, so at most
     * one is open. closePlayer sets it back to null.
     */
    private Player player;
    /**
     * Volume control of the current player, or null when none was obtained. Every use checks for
     * null first. Levels follow the 0..100 scale of VolumeControl.
     */
    public static VolumeControl volumeControl;
    /**
     * Level to restore when unmuting or resuming. The title and winners screens set it to 33
     * before starting their music.
     */
    private static int volumeLevel = 50;

    /**
     * Only marks the canvas as ready for key input. The game thread and pMain are created later,
     * by startGame.
     */
    public pCanvas(pMIDlet midlet) {
        this.midlet = midlet;
        initialized = true;
    }

    /**
     * Uses full-screen mode on every deviceProfile except 8 and 10. Then it starts the frame
     * thread and creates the pMain instance whose render method renderFrame calls for every screen
     * from help onward.
     */
    public synchronized void startGame() {
        switch (pDevice.deviceProfile) {
            case 8:
            case 10:
                break;
            default:
                setFullScreenMode(true);
                break;
        }
        GreystripeSDK.a(1, true);
        gameThread = new Thread(this);
        gameThread.start();
        game = new pMain();
    }

    /**
     * Drops the game, the thread handle and the static image references held in pMain, so they can
     * be reclaimed. Clearing gameThread is what makes run leave its loop.
     */
    public synchronized void stopGame() {
        game = null;
        gameThread = null;
        pMain.backgroundImage = null;
        pMain.sprites = null;
        pMain.tiles = null;
        pMain.props = null;
        pMain.scenery = null;
        pMain.overlay = null;
        pMain.effects = null;
        font = null;
    }

    /**
     * Frame loop. It runs until gameThread points to another thread or to null. Each pass ticks
     * the state unless paused, then repaints and blocks in serviceRepaints until paint is done, so
     * an update and a paint never overlap.
     */
    public void run() {
        Thread currentThread = Thread.currentThread();
        try {
            while (currentThread == gameThread) {
                long startTime = System.currentTimeMillis();

                if (!paused) {
                    updateState();
                }
                // Repaints only while the canvas is on screen. The game state still advances when
                // it is hidden, unless paused.
                if (isShown()) {
                    repaint(0, 0, pDevice.lowScreenWidth, pDevice.screenHeight);
                    serviceRepaints();
                }

                // Each frame lasts at least 80 ms
                long elapsed = System.currentTimeMillis() - startTime;
                // Pads each frame to at least 80 ms. For example, if update and paint took 30 ms,
                // the thread waits 50 ms; if they took 95 ms, it only yields. wait must be called
                // inside synchronized(this), or it throws IllegalMonitorStateException, and
                // waiting releases the monitor that updateState and renderFrame use.
                if (elapsed < 80) {
                    synchronized (this) {
                        wait(80 - elapsed);
                    }
                } else {
                    Thread.yield();
                }
            }
        } catch (InterruptedException e) {
        }
    }

    /**
     * Per-tick state machine. It loads screen images, starts or stops music, and counts
     * frameCounter through the timed phases. It is synchronized with renderFrame on this canvas,
     * so a tick never runs in the middle of a paint.
     */
    private synchronized void updateState() {
        if (pDevice.startSceneIndex == pMain.soundSceneIndex) {
            soundAvailable = true;
        } else {
            soundAvailable = false;
        }

        // The logo phase takes two steps. On the first tick showMenu is true, so the image is
        // loaded and showMenu is cleared. The later ticks count to 30, which is at least 2.4 s at
        // 80 ms per frame, and then switch to the title with showMenu true. A failed image load
        // leaves the background null.
        if (gameState == -1 && showMenu) {
            pMain.backgroundImage = null;
            try {
                pMain.backgroundImage = Image.createImage("/PublisherLogo.png");
            } catch (IOException e) {
            }
            showMenu = false;
        } else if (gameState == -1 && !showMenu) {
            frameCounter++;
            if (frameCounter >= 30) {
                showMenu = true;
                frameCounter = 0;
                gameState = 0;
            }
        } else if (gameState == 0 && showMenu) {
            pMain.backgroundImage = null;
            try {
                pMain.backgroundImage = Image.createImage("/TitleScreen.png");
            } catch (IOException e) {
            }
            volumeLevel = 33;
            playMusic("/Music.mid", (byte) 0);
            playSound(-1);
            medalEvent = false;
            showMenu = false;
        } else if (gameState == 4 && pMain.countdownActive && menuLocked) {
        } else if (gameState == 4 && pMain.eventOver) {
            stopMusic();
        }

        // After a successful qualifying race, it waits 60 ticks (at least 4.8 s), then sets
        // medalEvent and calls startLevel for the same mode. Because medalEvent is now true, this
        // branch cannot fire again during the medal round.
        if (gameState == 4 && eventQualified && !medalEvent) {
            frameCounter++;
            if (frameCounter >= 60) {
                showMenu = true;
                frameCounter = 0;
                medalEvent = true;
                startLevel();
            }
        } else if (gameState == 5) {
            frameCounter++;
            if (frameCounter >= 120) {
                stopMusic();
                gameState = 3;
                pMain.backgroundImage = null;
                eventActive = false;
                mode++;
                eventFailed = false;
                eventQualified = false;
                medalEvent = false;
                showMenu = false;
                showFps = false;
                idleCounter = 0;
            }
        }
    }

    public void paint(Graphics g) {
        renderFrame(g);
    }

    /**
     * Paints one frame. It sets the clip and background, then draws the screen that gameState
     * selects. The race screen also reads and changes the race flags here: messages,
     * qualification, the switch to the winners screen and the countdown. Many of those rules
     * therefore run once per painted frame.
     */
    private synchronized void renderFrame(Graphics g) {
        updateLights();

        // On profile 9 this fills a black 176 by 16 strip at y 204, below the game area.
        if (pDevice.deviceProfile == 9) {
            g.setColor(0x000000);
            g.fillRect(0, 204, 176, 16);
        }

        if (gameState == 4) {
            // The race area is clipped to the full width and a height of half the width plus one
            // tile. For example, a width of 176 and tiles 16 pixels high give a 104-pixel band.
            // drawHud and the text helpers widen the clip to the whole screen again before
            // drawing.
            g.setClip(0, 0, pDevice.lowScreenWidth, (pDevice.lowScreenWidth >> 1) + pDevice.tileHeight);
        } else {
            g.setClip(0, 0, pDevice.lowScreenWidth, pDevice.screenHeight);
            // Event select drops the background image and fills a green square the size of the
            // width. The gradient loop below then paints over that same square.
            if (gameState == 3) {
                pMain.backgroundImage = null;
                g.setColor(0x7F00);
                g.fillRect(0, 0, pDevice.lowScreenWidth, pDevice.lowScreenWidth);
            } else if (pMain.backgroundImage != null) {
                g.drawImage(pMain.backgroundImage, 0, 0, Graphics.LEFT | Graphics.TOP);
            }
        }

        // The sound-toggle hint appears only during the logo countdown, and only when the sound
        // scene is active, matching the condition under which the star key toggles the volume.
        if (gameState == -1 && !showMenu && pDevice.startSceneIndex == pMain.soundSceneIndex) {
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            g.setFont(font);
            drawColoredText(g, getText(pData.soundToggleHint), pDevice.lowScreenWidth >> 1, 2, 0x888888);
        }

        // The title menu is drawn once the title image is in place, that is, after updateState has
        // cleared showMenu.
        if (gameState == 0 && !showMenu) {
            drawBestScore(g);
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
            g.setFont(font);

            // Menu layout per deviceProfile. Each label is drawn in black shifted by (-1, +1) as a
            // shadow, then in white. The panel's y step per menuIndex must equal the row pitch of
            // the labels, or the highlight drifts off its item.
            switch (pDevice.deviceProfile) {
                // Example for this profile: the row pitch is 13, so with menuIndex 2 the panel
                // starts at textY+26, where the white about label is drawn, and it is 15 pixels
                // tall to cover the black shadow one pixel lower.
                case 1: {
                    textX = 1;
                    textY = pDevice.screenHeight - 59;
                    drawPanel(g, textX - 1, textY + menuIndex * 13, 108, 15);
                    g.setColor(0x000000);
                    g.drawString(getText(pData.newGameLabel), textX + 2, textY + 1, Graphics.TOP | Graphics.LEFT);
                    g.drawString(getText(pData.helpLabel), textX + 2, textY + 14, Graphics.TOP | Graphics.LEFT);
                    g.drawString(getText(pData.aboutLabel), textX + 2, textY + 27, Graphics.TOP | Graphics.LEFT);
                    g.drawString(getText(pData.quitLabel), textX + 2, textY + 40, Graphics.TOP | Graphics.LEFT);
                    g.setColor(0xFFFFFF);
                    g.drawString(getText(pData.newGameLabel), textX + 3, textY + 0, Graphics.TOP | Graphics.LEFT);
                    g.drawString(getText(pData.helpLabel), textX + 3, textY + 13, Graphics.TOP | Graphics.LEFT);
                    g.drawString(getText(pData.aboutLabel), textX + 3, textY + 26, Graphics.TOP | Graphics.LEFT);
                    g.drawString(getText(pData.quitLabel), textX + 3, textY + 39, Graphics.TOP | Graphics.LEFT);
                    break;
                }
                // With a pitch of 14 and the panel starting at textY-1, the 14-pixel panel for row
                // 1 covers y textY+13 to textY+26, around the help label at textY+14.
                case 2: {
                    textX = 1;
                    textY = pDevice.screenHeight - 62;
                    drawPanel(g, textX - 1, textY - 1 + menuIndex * 14, 98, 14);
                    g.setColor(0x000000);
                    g.drawString(getText(pData.newGameLabel), textX + 9, textY + 1, Graphics.TOP | Graphics.LEFT);
                    g.drawString(getText(pData.helpLabel), textX + 9, textY + 15, Graphics.TOP | Graphics.LEFT);
                    g.drawString(getText(pData.aboutLabel), textX + 9, textY + 29, Graphics.TOP | Graphics.LEFT);
                    g.drawString(getText(pData.quitLabel), textX + 9, textY + 43, Graphics.TOP | Graphics.LEFT);
                    g.setColor(0xFFFFFF);
                    g.drawString(getText(pData.newGameLabel), textX + 10, textY + 0, Graphics.TOP | Graphics.LEFT);
                    g.drawString(getText(pData.helpLabel), textX + 10, textY + 14, Graphics.TOP | Graphics.LEFT);
                    g.drawString(getText(pData.aboutLabel), textX + 10, textY + 28, Graphics.TOP | Graphics.LEFT);
                    g.drawString(getText(pData.quitLabel), textX + 10, textY + 42, Graphics.TOP | Graphics.LEFT);
                    break;
                }
                case 3: {
                    textX = 1;
                    textY = 152;
                    drawPanel(g, textX - 1, textY + menuIndex * 14 + 2, 98, 14);
                    g.setColor(0x000000);
                    g.drawString(getText(pData.newGameLabel), textX + 9, textY + 1, Graphics.TOP | Graphics.LEFT);
                    g.drawString(getText(pData.helpLabel), textX + 9, textY + 15, Graphics.TOP | Graphics.LEFT);
                    g.drawString(getText(pData.aboutLabel), textX + 9, textY + 29, Graphics.TOP | Graphics.LEFT);
                    g.drawString(getText(pData.quitLabel), textX + 9, textY + 43, Graphics.TOP | Graphics.LEFT);
                    g.setColor(0xFFFFFF);
                    g.drawString(getText(pData.newGameLabel), textX + 10, textY + 0, Graphics.TOP | Graphics.LEFT);
                    g.drawString(getText(pData.helpLabel), textX + 10, textY + 14, Graphics.TOP | Graphics.LEFT);
                    g.drawString(getText(pData.aboutLabel), textX + 10, textY + 28, Graphics.TOP | Graphics.LEFT);
                    g.drawString(getText(pData.quitLabel), textX + 10, textY + 42, Graphics.TOP | Graphics.LEFT);
                    break;
                }
                // With a pitch of 16 the panel is moved 3 pixels down from each row, so for row 3
                // it starts at textY+51, just under the quit label's top at textY+48.
                case 4: {
                    textX = 1;
                    textY = 242;
                    drawPanel(g, textX - 1, textY + 3 + menuIndex * 16, 124, 15);
                    g.setColor(0x000000);
                    g.drawString(getText(pData.newGameLabel), textX + 9, textY + 1, Graphics.TOP | Graphics.LEFT);
                    g.drawString(getText(pData.helpLabel), textX + 9, textY + 17, Graphics.TOP | Graphics.LEFT);
                    g.drawString(getText(pData.aboutLabel), textX + 9, textY + 33, Graphics.TOP | Graphics.LEFT);
                    g.drawString(getText(pData.quitLabel), textX + 9, textY + 49, Graphics.TOP | Graphics.LEFT);
                    g.setColor(0xFFFFFF);
                    g.drawString(getText(pData.newGameLabel), textX + 10, textY + 0, Graphics.TOP | Graphics.LEFT);
                    g.drawString(getText(pData.helpLabel), textX + 10, textY + 16, Graphics.TOP | Graphics.LEFT);
                    g.drawString(getText(pData.aboutLabel), textX + 10, textY + 32, Graphics.TOP | Graphics.LEFT);
                    g.drawString(getText(pData.quitLabel), textX + 10, textY + 48, Graphics.TOP | Graphics.LEFT);
                    break;
                }
                case 5: {
                    textX = 1;
                    textY = 144;
                    drawPanel(g, textX - 1, textY - 1 + menuIndex * 14, 98, 14);
                    g.setColor(0x000000);
                    g.drawString(getText(pData.newGameLabel), textX + 9, textY + 1, Graphics.TOP | Graphics.LEFT);
                    g.drawString(getText(pData.helpLabel), textX + 9, textY + 15, Graphics.TOP | Graphics.LEFT);
                    g.drawString(getText(pData.aboutLabel), textX + 9, textY + 29, Graphics.TOP | Graphics.LEFT);
                    g.drawString(getText(pData.quitLabel), textX + 9, textY + 43, Graphics.TOP | Graphics.LEFT);
                    g.setColor(0xFFFFFF);
                    g.drawString(getText(pData.newGameLabel), textX + 10, textY + 0, Graphics.TOP | Graphics.LEFT);
                    g.drawString(getText(pData.helpLabel), textX + 10, textY + 14, Graphics.TOP | Graphics.LEFT);
                    g.drawString(getText(pData.aboutLabel), textX + 10, textY + 28, Graphics.TOP | Graphics.LEFT);
                    g.drawString(getText(pData.quitLabel), textX + 10, textY + 42, Graphics.TOP | Graphics.LEFT);
                    break;
                }
                // The larger layout has a pitch of 22 and a 24-pixel panel, so adjacent panels
                // would overlap by 2 pixels. Only one panel is ever drawn, at menuIndex.
                case 6: {
                    textX = 1;
                    textY = 310;
                    drawPanel(g, textX - 1, textY - 1 + menuIndex * 22, 212, 24);
                    g.setColor(0x000000);
                    g.drawString(getText(pData.newGameLabel), textX + 9, textY + 1, Graphics.TOP | Graphics.LEFT);
                    g.drawString(getText(pData.helpLabel), textX + 9, textY + 23, Graphics.TOP | Graphics.LEFT);
                    g.drawString(getText(pData.aboutLabel), textX + 9, textY + 45, Graphics.TOP | Graphics.LEFT);
                    g.drawString(getText(pData.quitLabel), textX + 9, textY + 67, Graphics.TOP | Graphics.LEFT);
                    g.setColor(0xFFFFFF);
                    g.drawString(getText(pData.newGameLabel), textX + 10, textY + 0, Graphics.TOP | Graphics.LEFT);
                    g.drawString(getText(pData.helpLabel), textX + 10, textY + 22, Graphics.TOP | Graphics.LEFT);
                    g.drawString(getText(pData.aboutLabel), textX + 10, textY + 44, Graphics.TOP | Graphics.LEFT);
                    g.drawString(getText(pData.quitLabel), textX + 10, textY + 66, Graphics.TOP | Graphics.LEFT);
                    break;
                }
                case 7: {
                    textX = 1;
                    textY = 128;
                    drawPanel(g, textX - 1, textY - 1 + menuIndex * 16 + 2, 98, 17);
                    g.setColor(0x000000);
                    g.drawString(getText(pData.newGameLabel), textX + 9, textY + 1, Graphics.TOP | Graphics.LEFT);
                    g.drawString(getText(pData.helpLabel), textX + 9, textY + 17, Graphics.TOP | Graphics.LEFT);
                    g.drawString(getText(pData.aboutLabel), textX + 9, textY + 33, Graphics.TOP | Graphics.LEFT);
                    g.drawString(getText(pData.quitLabel), textX + 9, textY + 49, Graphics.TOP | Graphics.LEFT);
                    g.setColor(0xFFFFFF);
                    g.drawString(getText(pData.newGameLabel), textX + 10, textY + 0, Graphics.TOP | Graphics.LEFT);
                    g.drawString(getText(pData.helpLabel), textX + 10, textY + 16, Graphics.TOP | Graphics.LEFT);
                    g.drawString(getText(pData.aboutLabel), textX + 10, textY + 32, Graphics.TOP | Graphics.LEFT);
                    g.drawString(getText(pData.quitLabel), textX + 10, textY + 48, Graphics.TOP | Graphics.LEFT);
                    break;
                }
                // Pitch 21, with the panel starting one pixel above row y plus 2. For example, row
                // 1 gives a panel at textY+22 behind the help label at textY+21.
                case 8: {
                    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                    textX = 1;
                    textY = 168;
                    drawPanel(g, textX - 1, textY - 1 + menuIndex * 21 + 2, 150, 22);
                    g.setColor(0x000000);
                    g.drawString(getText(pData.newGameLabel), textX + 9, textY + 1, Graphics.TOP | Graphics.LEFT);
                    g.drawString(getText(pData.helpLabel), textX + 9, textY + 22, Graphics.TOP | Graphics.LEFT);
                    g.drawString(getText(pData.aboutLabel), textX + 9, textY + 43, Graphics.TOP | Graphics.LEFT);
                    g.drawString(getText(pData.quitLabel), textX + 9, textY + 64, Graphics.TOP | Graphics.LEFT);
                    g.setColor(0xFFFFFF);
                    g.drawString(getText(pData.newGameLabel), textX + 10, textY + 0, Graphics.TOP | Graphics.LEFT);
                    g.drawString(getText(pData.helpLabel), textX + 10, textY + 21, Graphics.TOP | Graphics.LEFT);
                    g.drawString(getText(pData.aboutLabel), textX + 10, textY + 42, Graphics.TOP | Graphics.LEFT);
                    g.drawString(getText(pData.quitLabel), textX + 10, textY + 63, Graphics.TOP | Graphics.LEFT);
                    break;
                }
                case 9: {
                    textX = 1;
                    textY = 128;
                    drawPanel(g, textX - 1, textY + menuIndex * 15 + 2, 98, 15);
                    g.setColor(0x000000);
                    g.drawString(getText(pData.newGameLabel), textX + 9, textY + 1, Graphics.TOP | Graphics.LEFT);
                    g.drawString(getText(pData.helpLabel), textX + 9, textY + 16, Graphics.TOP | Graphics.LEFT);
                    g.drawString(getText(pData.aboutLabel), textX + 9, textY + 31, Graphics.TOP | Graphics.LEFT);
                    g.drawString(getText(pData.quitLabel), textX + 9, textY + 46, Graphics.TOP | Graphics.LEFT);
                    g.setColor(0xFFFFFF);
                    g.drawString(getText(pData.newGameLabel), textX + 10, textY + 0, Graphics.TOP | Graphics.LEFT);
                    g.drawString(getText(pData.helpLabel), textX + 10, textY + 15, Graphics.TOP | Graphics.LEFT);
                    g.drawString(getText(pData.aboutLabel), textX + 10, textY + 30, Graphics.TOP | Graphics.LEFT);
                    g.drawString(getText(pData.quitLabel), textX + 10, textY + 45, Graphics.TOP | Graphics.LEFT);
                    break;
                }
                case 10: {
                    textX = 1;
                    textY = pDevice.screenHeight - 59;
                    drawPanel(g, textX - 1, textY + menuIndex * 13, 108, 15);
                    g.setColor(0x000000);
                    g.drawString(getText(pData.newGameLabel), textX + 2, textY + 1, Graphics.TOP | Graphics.LEFT);
                    g.drawString(getText(pData.helpLabel), textX + 2, textY + 14, Graphics.TOP | Graphics.LEFT);
                    g.drawString(getText(pData.aboutLabel), textX + 2, textY + 27, Graphics.TOP | Graphics.LEFT);
                    g.drawString(getText(pData.quitLabel), textX + 2, textY + 40, Graphics.TOP | Graphics.LEFT);
                    g.setColor(0xFFFFFF);
                    g.drawString(getText(pData.newGameLabel), textX + 3, textY + 0, Graphics.TOP | Graphics.LEFT);
                    g.drawString(getText(pData.helpLabel), textX + 3, textY + 13, Graphics.TOP | Graphics.LEFT);
                    g.drawString(getText(pData.aboutLabel), textX + 3, textY + 26, Graphics.TOP | Graphics.LEFT);
                    g.drawString(getText(pData.quitLabel), textX + 3, textY + 39, Graphics.TOP | Graphics.LEFT);
                    break;
                }
                case 11: {
                    textX = 1;
                    textY = 152;
                    drawPanel(g, textX - 1, textY + menuIndex * 14 + 2, 98, 14);
                    g.setColor(0x000000);
                    g.drawString(getText(pData.newGameLabel), textX + 9, textY + 1, Graphics.TOP | Graphics.LEFT);
                    g.drawString(getText(pData.helpLabel), textX + 9, textY + 15, Graphics.TOP | Graphics.LEFT);
                    g.drawString(getText(pData.aboutLabel), textX + 9, textY + 29, Graphics.TOP | Graphics.LEFT);
                    g.drawString(getText(pData.quitLabel), textX + 9, textY + 43, Graphics.TOP | Graphics.LEFT);
                    g.setColor(0xFFFFFF);
                    g.drawString(getText(pData.newGameLabel), textX + 10, textY + 0, Graphics.TOP | Graphics.LEFT);
                    g.drawString(getText(pData.helpLabel), textX + 10, textY + 14, Graphics.TOP | Graphics.LEFT);
                    g.drawString(getText(pData.aboutLabel), textX + 10, textY + 28, Graphics.TOP | Graphics.LEFT);
                    g.drawString(getText(pData.quitLabel), textX + 10, textY + 42, Graphics.TOP | Graphics.LEFT);
                    break;
                }
                case 12: {
                    textX = 1;
                    textY = 220;
                    drawPanel(g, textX - 1, textY + 3 + menuIndex * 16, 124, 15);
                    g.setColor(0x000000);
                    g.drawString(getText(pData.newGameLabel), textX + 9, textY + 1, Graphics.TOP | Graphics.LEFT);
                    g.drawString(getText(pData.helpLabel), textX + 9, textY + 17, Graphics.TOP | Graphics.LEFT);
                    g.drawString(getText(pData.aboutLabel), textX + 9, textY + 33, Graphics.TOP | Graphics.LEFT);
                    g.drawString(getText(pData.quitLabel), textX + 9, textY + 49, Graphics.TOP | Graphics.LEFT);
                    g.setColor(0xFFFFFF);
                    g.drawString(getText(pData.newGameLabel), textX + 10, textY + 0, Graphics.TOP | Graphics.LEFT);
                    g.drawString(getText(pData.helpLabel), textX + 10, textY + 16, Graphics.TOP | Graphics.LEFT);
                    g.drawString(getText(pData.aboutLabel), textX + 10, textY + 32, Graphics.TOP | Graphics.LEFT);
                    g.drawString(getText(pData.quitLabel), textX + 10, textY + 48, Graphics.TOP | Graphics.LEFT);
                    break;
                }
                case 13: {
                    textX = 1;
                    textY = pDevice.screenHeight - 59;
                    drawPanel(g, textX - 1, textY + menuIndex * 13, 108, 15);
                    g.setColor(0x000000);
                    g.drawString(getText(pData.newGameLabel), textX + 2, textY + 1, Graphics.TOP | Graphics.LEFT);
                    g.drawString(getText(pData.helpLabel), textX + 2, textY + 14, Graphics.TOP | Graphics.LEFT);
                    g.drawString(getText(pData.aboutLabel), textX + 2, textY + 27, Graphics.TOP | Graphics.LEFT);
                    g.drawString(getText(pData.quitLabel), textX + 2, textY + 40, Graphics.TOP | Graphics.LEFT);
                    g.setColor(0xFFFFFF);
                    g.drawString(getText(pData.newGameLabel), textX + 3, textY + 0, Graphics.TOP | Graphics.LEFT);
                    g.drawString(getText(pData.helpLabel), textX + 3, textY + 13, Graphics.TOP | Graphics.LEFT);
                    g.drawString(getText(pData.aboutLabel), textX + 3, textY + 26, Graphics.TOP | Graphics.LEFT);
                    g.drawString(getText(pData.quitLabel), textX + 3, textY + 39, Graphics.TOP | Graphics.LEFT);
                    break;
                }
                case 14: {
                    textX = 1;
                    textY = pDevice.screenHeight - 62;
                    drawPanel(g, textX - 1, textY - 1 + menuIndex * 14, 98, 14);
                    g.setColor(0x000000);
                    g.drawString(getText(pData.newGameLabel), textX + 9, textY + 1, Graphics.TOP | Graphics.LEFT);
                    g.drawString(getText(pData.helpLabel), textX + 9, textY + 15, Graphics.TOP | Graphics.LEFT);
                    g.drawString(getText(pData.aboutLabel), textX + 9, textY + 29, Graphics.TOP | Graphics.LEFT);
                    g.drawString(getText(pData.quitLabel), textX + 9, textY + 43, Graphics.TOP | Graphics.LEFT);
                    g.setColor(0xFFFFFF);
                    g.drawString(getText(pData.newGameLabel), textX + 10, textY + 0, Graphics.TOP | Graphics.LEFT);
                    g.drawString(getText(pData.helpLabel), textX + 10, textY + 14, Graphics.TOP | Graphics.LEFT);
                    g.drawString(getText(pData.aboutLabel), textX + 10, textY + 28, Graphics.TOP | Graphics.LEFT);
                    g.drawString(getText(pData.quitLabel), textX + 10, textY + 42, Graphics.TOP | Graphics.LEFT);
                    break;
                }
                case 15: {
                    textX = 1;
                    textY = 152;
                    drawPanel(g, textX - 1, textY + menuIndex * 14 + 2, 98, 14);
                    g.setColor(0x000000);
                    g.drawString(getText(pData.newGameLabel), textX + 9, textY + 1, Graphics.TOP | Graphics.LEFT);
                    g.drawString(getText(pData.helpLabel), textX + 9, textY + 15, Graphics.TOP | Graphics.LEFT);
                    g.drawString(getText(pData.aboutLabel), textX + 9, textY + 29, Graphics.TOP | Graphics.LEFT);
                    g.drawString(getText(pData.quitLabel), textX + 9, textY + 43, Graphics.TOP | Graphics.LEFT);
                    g.setColor(0xFFFFFF);
                    g.drawString(getText(pData.newGameLabel), textX + 10, textY + 0, Graphics.TOP | Graphics.LEFT);
                    g.drawString(getText(pData.helpLabel), textX + 10, textY + 14, Graphics.TOP | Graphics.LEFT);
                    g.drawString(getText(pData.aboutLabel), textX + 10, textY + 28, Graphics.TOP | Graphics.LEFT);
                    g.drawString(getText(pData.quitLabel), textX + 10, textY + 42, Graphics.TOP | Graphics.LEFT);
                    break;
                }
                case 16: {
                    textX = 1;
                    textY = 242;
                    drawPanel(g, textX - 1, textY + 3 + menuIndex * 16, 124, 15);
                    g.setColor(0x000000);
                    g.drawString(getText(pData.newGameLabel), textX + 9, textY + 1, Graphics.TOP | Graphics.LEFT);
                    g.drawString(getText(pData.helpLabel), textX + 9, textY + 17, Graphics.TOP | Graphics.LEFT);
                    g.drawString(getText(pData.aboutLabel), textX + 9, textY + 33, Graphics.TOP | Graphics.LEFT);
                    g.drawString(getText(pData.quitLabel), textX + 9, textY + 49, Graphics.TOP | Graphics.LEFT);
                    g.setColor(0xFFFFFF);
                    g.drawString(getText(pData.newGameLabel), textX + 10, textY + 0, Graphics.TOP | Graphics.LEFT);
                    g.drawString(getText(pData.helpLabel), textX + 10, textY + 16, Graphics.TOP | Graphics.LEFT);
                    g.drawString(getText(pData.aboutLabel), textX + 10, textY + 32, Graphics.TOP | Graphics.LEFT);
                    g.drawString(getText(pData.quitLabel), textX + 10, textY + 48, Graphics.TOP | Graphics.LEFT);
                    break;
                }
                default:
                    break;
            }

        } else if (gameState == 1) {
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            g.setFont(font);
            game.render(g);

        } else if (gameState == 2) {
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            g.setFont(font);

            // Draws one line per row for as many rows as the screen is wide. Green equals the row
            // index, capped at 255. Red cycles 0, 15 ... 240, because the step to 255 resets it to
            // 0. Blue moves by one on each red wrap and bounces between 0 and 255. Because these
            // values are static, each frame continues the pattern where the last one stopped.
            for (int yPos = 0; yPos < pDevice.lowScreenWidth; ++yPos) {
                int tempY = yPos;
                if (tempY > 255) {
                    tempY = 255;
                }
                g.setColor(gradientRed, tempY, gradientBlue);
                g.fillRect(0, yPos, pDevice.lowScreenWidth, 1);
                gradientRed += 15;
                if (gradientRed >= 255) {
                    gradientRed = 0;
                    if (!gradientUp) {
                        gradientBlue++;
                        if (gradientBlue >= 255) {
                            gradientBlue = 255;
                            gradientUp = true;
                        }
                    } else {
                        gradientBlue--;
                        if (gradientBlue <= 0) {
                            gradientBlue = 0;
                            gradientUp = false;
                        }
                    }
                }
            }

            game.render(g);
            // baseX and spacing give the y of each text line, despite the X in the name. For
            // example, doubleTileWidth 32 gives baseX 8 and spacing 16+4=20, so the eight lines
            // sit at y 8, 28 ... 148.
            int baseX = pDevice.doubleTileWidth >> 2;
            int spacing = (pDevice.doubleTileWidth >> 1) + (pDevice.doubleTileWidth >> 3);
            drawTextAtRow(g, getHelpText(pData.titleLineIndex), baseX + 0 * spacing);
            drawTextAtRow(g, getHelpText(pData.buildTypeLineIndex), baseX + 1 * spacing);
            drawTextAtRow(g, getHelpText(pData.copyrightLineIndex), baseX + 2 * spacing);
            drawTextAtRow(g, getHelpText(pData.companyLineIndex), baseX + 3 * spacing);
            drawTextAtRow(g, getHelpText(pData.rightsLineIndex), baseX + 4 * spacing);
            drawTextAtRow(g, getHelpText(pData.infoLineIndex), baseX + 5 * spacing);
            drawTextAtRow(g, getHelpText(pData.websiteLineIndex), baseX + 6 * spacing);
            drawTextAtRow(g, getHelpText(pData.exitHintLineIndex), baseX + 7 * spacing);

        } else if (gameState == 3) {
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            g.setFont(font);

            // Same stepping as the about screen, but the colour is (row/2, row, gradientRed). So
            // red steps across rows as the blue part, and gradientBlue changes without being
            // drawn.
            for (int yPos = 0; yPos < pDevice.lowScreenWidth; ++yPos) {
                int tempY = yPos;
                if (tempY > 255) {
                    tempY = 255;
                }
                g.setColor(tempY >> 1, tempY, gradientRed);
                g.fillRect(0, yPos, pDevice.lowScreenWidth, 1);
                gradientRed += 15;
                if (gradientRed >= 255) {
                    gradientRed = 0;
                    if (!gradientUp) {
                        gradientBlue++;
                        if (gradientBlue >= 255) {
                            gradientBlue = 255;
                            gradientUp = true;
                        }
                    } else {
                        gradientBlue--;
                        if (gradientBlue <= 0) {
                            gradientBlue = 0;
                            gradientUp = false;
                        }
                    }
                }
            }

            game.render(g);
            int baseX = pDevice.doubleTileWidth >> 2;
            int spacing = (pDevice.doubleTileWidth >> 1) + (pDevice.doubleTileWidth >> 3);
            drawTextAtRow(g, getMenuText(pData.eventMenuTitleIndex), baseX + 0 * spacing);
            drawTextAtRow(g, getMenuText(pData.eventMenuHintIndex), baseX + 1 * spacing);
            drawTextAtRow(g, getMenuText(pData.blankLineIndex1), baseX + 2 * spacing);

            // The fourth line names the event that mode points to. Mode 6 shows the
            // quit-to-main-menu entry, which startLevel treats as a return to the title.
            switch (mode) {
                case 1:
                    drawTextAtRow(g, getMenuText(pData.dashingEventIndex), baseX + 3 * spacing);
                    break;
                case 2:
                    drawTextAtRow(g, getMenuText(pData.hurdlingEventIndex), baseX + 3 * spacing);
                    break;
                case 3:
                    drawTextAtRow(g, getMenuText(pData.poolRacingEventIndex), baseX + 3 * spacing);
                    break;
                case 4:
                    drawTextAtRow(g, getMenuText(pData.longJumpEventIndex), baseX + 3 * spacing);
                    break;
                case 5:
                    drawTextAtRow(g, getMenuText(pData.highJumpEventIndex), baseX + 3 * spacing);
                    break;
                case 6:
                    drawTextAtRow(g, getMenuText(pData.quitToMainMenuIndex), baseX + 3 * spacing);
                    break;
                default:
                    break;
            }

            drawTextAtRow(g, getMenuText(pData.blankLineIndex2), baseX + 4 * spacing);
            drawTextAtRow(g, getMenuText(pData.selectToCompeteHintIndex), baseX + 5 * spacing);
            drawTextAtRow(g, getMenuText(pData.inSelectedEventIndex), baseX + 6 * spacing);
            drawTextAtRow(g, getMenuText(pData.whenReadyIndex), baseX + 7 * spacing);

        } else if (gameState == 4) {
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            g.setFont(font);
            game.render(g);
            drawHud(g);

            // Once the event is over, the end menu is held on and any pause is cleared on every
            // frame, so the menu labels below stay visible.
            if (pMain.eventOver) {
                showMenu = true;
                paused = false;
            }

            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
            g.setFont(font);

            if (pMain.eventOver && eventActive) {
                drawCenteredText(g, getText(pData.eventOverMessage));
                showHud = true;

            } else if (!medalEvent && pMain.raceFinished && !eventActive && pMain.athletes[pMain.playerIndex][pMain.JUMP_SPEED] == 0) {
                drawCenteredText(g, getText(pData.failedQualifyMessage));
                showHud = true;
                paused = false;

            } else if (medalEvent && pMain.raceFinished && !eventActive && pMain.athletes[pMain.playerIndex][pMain.JUMP_SPEED] == 0) {
                drawCenteredText(g, getText(pData.poorEffortMessage));
                paused = false;
                eventActive = false;
                eventQualified = false;

                if ((mode == 4 || mode == 5)
                        && pMain.athletes[pMain.playerIndex][pMain.X_POS] / pDevice.tileWidth <= 28) {
                    showHud = true;
                    score = 0;
                } else {
                    showHud = false;
                }
            }

            // A qualifying race finished with the player not disqualified. Setting eventQualified
            // starts the 60-tick count in updateState that leads to the medal round.
            if (!showMenu && !medalEvent && pMain.raceFinished && eventActive && !pMain.disqualified) {
                drawCenteredText(g, getText(pData.qualifiedMessage));
                eventQualified = true;

            } else if (!showMenu && medalEvent && pMain.raceFinished && winReady) {
                pMain.backgroundImage = null;
                try {
                    pMain.backgroundImage = Image.createImage("/WinnersScreen.png");
                } catch (IOException e) {
                }
                pMain.countdownActive = false;
                frameCounter = 0;
                volumeLevel = 33;
                playMusic("/Music.mid", (byte) 0);
                playSound(1);
                gameState = 5;
            }

            // Pause, continue and menu labels, placed per deviceProfile. Continue is offered only
            // while the event is not over. The menu label shows whenever the menu or the HUD restart
            // option is up.
            switch (pDevice.deviceProfile) {
                // On this profile, the labels sit 11 pixels above the bottom edge, with pause or
                // continue at x 4 and the menu label 33 pixels in from the right edge.
                case 1: {
                    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                    g.setFont(font);

                    if (!showMenu && paused) {
                        drawOutlinedText(g, getText(pData.pauseLabel), 4, pDevice.screenHeight - 8 - 3);
                    }

                    if (showMenu) {
                        if (!pMain.eventOver) {
                            drawOutlinedText(g, getText(pData.continueLabel), 4, pDevice.screenHeight - 8 - 3);
                        }
                        drawOutlinedText(g, getText(pData.menuLabel), pDevice.lowScreenWidth - 30 - 3, pDevice.screenHeight - 8 - 3);
                    } else if (showHud) {
                        drawOutlinedText(g, getText(pData.menuLabel), pDevice.lowScreenWidth - 30 - 3, pDevice.screenHeight - 8 - 3);
                    }
                    break;
                }
                case 2: {
                    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                    g.setFont(font);

                    if (!showMenu && paused) {
                        drawOutlinedText(g, getText(pData.pauseLabel), 6, 137);
                    }

                    if (showMenu) {
                        if (!pMain.eventOver) {
                            drawOutlinedText(g, getText(pData.continueLabel), 6, 137);
                        }
                        drawOutlinedText(g, getText(pData.menuLabel), pDevice.lowScreenWidth - 36 + 1, 137);
                    } else if (showHud) {
                        drawOutlinedText(g, getText(pData.menuLabel), pDevice.lowScreenWidth - 36 + 1, 137);
                    }
                    break;
                }
                case 3: {
                    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
                    g.setFont(font);

                    if (!showMenu && paused) {
                        drawOutlinedText(g, getText(pData.pauseLabel), 8, 189);
                    }

                    if (showMenu) {
                        if (!pMain.eventOver) {
                            drawOutlinedText(g, getText(pData.continueLabel), 8, 189);
                        }
                        drawOutlinedText(g, getText(pData.menuLabel), pDevice.lowScreenWidth - 50 + 1, 189);
                    } else if (showHud) {
                        drawOutlinedText(g, getText(pData.menuLabel), pDevice.lowScreenWidth - 50 + 1, 189);
                    }
                    break;
                }
                case 4: {
                    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
                    g.setFont(font);

                    if (!showMenu && paused) {
                        drawOutlinedText(g, getText(pData.pauseLabel), 8, 267);
                    }

                    if (showMenu) {
                        if (!pMain.eventOver) {
                            drawOutlinedText(g, getText(pData.continueLabel), 8, 267);
                        }
                        drawOutlinedText(g, getText(pData.menuLabel), pDevice.lowScreenWidth - 50 - 8, 267);
                    } else if (showHud) {
                        drawOutlinedText(g, getText(pData.menuLabel), pDevice.lowScreenWidth - 50 - 8, 267);
                    }
                    break;
                }
                case 5: {
                    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
                    g.setFont(font);

                    if (!showMenu && paused) {
                        drawOutlinedText(g, getText(pData.pauseLabel), 8, 185);
                    }

                    if (showMenu) {
                        if (!pMain.eventOver) {
                            drawOutlinedText(g, getText(pData.continueLabel), 8, 185);
                        }
                        drawOutlinedText(g, getText(pData.menuLabel), pDevice.lowScreenWidth - 50 + 1, 185);
                    } else if (showHud) {
                        drawOutlinedText(g, getText(pData.menuLabel), pDevice.lowScreenWidth - 50 + 1, 185);
                    }
                    break;
                }
                case 6: {
                    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
                    g.setFont(font);

                    if (!showMenu && paused) {
                        drawOutlinedText(g, getText(pData.pauseLabel), 8, 370);
                    }

                    if (showMenu) {
                        if (!pMain.eventOver) {
                            drawOutlinedText(g, getText(pData.continueLabel), 8, 370);
                        }
                        drawOutlinedText(g, getText(pData.menuLabel), pDevice.lowScreenWidth - 84 + 1, 370);
                    } else if (showHud) {
                        drawOutlinedText(g, getText(pData.menuLabel), pDevice.lowScreenWidth - 84 + 1, 370);
                    }
                    break;
                }
                case 7: {
                    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
                    g.setFont(font);

                    if (!showMenu && paused) {
                        drawOutlinedText(g, getText(pData.pauseLabel), 8, 181);
                    }

                    if (showMenu) {
                        if (!pMain.eventOver) {
                            drawOutlinedText(g, getText(pData.continueLabel), 8, 181);
                        }
                        drawOutlinedText(g, getText(pData.menuLabel), pDevice.lowScreenWidth - 40 + 1, 181);
                    } else if (showHud) {
                        drawOutlinedText(g, getText(pData.menuLabel), pDevice.lowScreenWidth - 40 + 1, 181);
                    }
                    break;
                }
                case 8: {
                    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
                    g.setFont(font);

                    if (!showMenu && paused) {
                        drawOutlinedText(g, getText(pData.pauseLabel), 8, 239);
                    }

                    if (showMenu) {
                        if (!pMain.eventOver) {
                            drawOutlinedText(g, getText(pData.continueLabel), 8, 239);
                        }
                        drawOutlinedText(g, getText(pData.menuLabel), pDevice.lowScreenWidth - 54 + 1, 239);
                    } else if (showHud) {
                        drawOutlinedText(g, getText(pData.menuLabel), pDevice.lowScreenWidth - 54 + 1, 239);
                    }
                    break;
                }
                case 9: {
                    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
                    g.setFont(font);

                    if (!showMenu && paused) {
                        drawOutlinedText(g, getText(pData.pauseLabel), 8, 183);
                    }

                    if (showMenu) {
                        if (!pMain.eventOver) {
                            drawOutlinedText(g, getText(pData.continueLabel), 8, 183);
                        }
                        drawOutlinedText(g, getText(pData.menuLabel), pDevice.lowScreenWidth - 50 + 1, 183);
                    } else if (showHud) {
                        drawOutlinedText(g, getText(pData.menuLabel), pDevice.lowScreenWidth - 50 + 1, 183);
                    }
                    break;
                }
                case 10: {
                    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                    g.setFont(font);

                    if (!showMenu && paused) {
                        drawOutlinedText(g, getText(pData.pauseLabel), 4, pDevice.screenHeight - 8 - 3);
                    }

                    if (showMenu) {
                        if (!pMain.eventOver) {
                            drawOutlinedText(g, getText(pData.continueLabel), 4, pDevice.screenHeight - 8 - 3);
                        }
                        drawOutlinedText(g, getText(pData.menuLabel), pDevice.lowScreenWidth - 30 - 3, pDevice.screenHeight - 8 - 3);
                    } else if (showHud) {
                        drawOutlinedText(g, getText(pData.menuLabel), pDevice.lowScreenWidth - 30 - 3, pDevice.screenHeight - 8 - 3);
                    }
                    break;
                }
                case 11: {
                    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
                    g.setFont(font);

                    if (!showMenu && paused) {
                        drawOutlinedText(g, getText(pData.pauseLabel), 8, 189);
                    }

                    if (showMenu) {
                        if (!pMain.eventOver) {
                            drawOutlinedText(g, getText(pData.continueLabel), 8, 189);
                        }
                        drawOutlinedText(g, getText(pData.menuLabel), pDevice.lowScreenWidth - 50 + 1, 189);
                    } else if (showHud) {
                        drawOutlinedText(g, getText(pData.menuLabel), pDevice.lowScreenWidth - 50 + 1, 189);
                    }
                    break;
                }
                case 12: {
                    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
                    g.setFont(font);

                    if (!showMenu && paused) {
                        drawOutlinedText(g, getText(pData.pauseLabel), 8, 261);
                    }

                    if (showMenu) {
                        if (!pMain.eventOver) {
                            drawOutlinedText(g, getText(pData.continueLabel), 8, 261);
                        }
                        drawOutlinedText(g, getText(pData.menuLabel), pDevice.lowScreenWidth - 50 - 8, 261);
                    } else if (showHud) {
                        drawOutlinedText(g, getText(pData.menuLabel), pDevice.lowScreenWidth - 50 - 8, 261);
                    }
                    break;
                }
                case 13: {
                    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                    g.setFont(font);

                    if (!showMenu && paused) {
                        drawOutlinedText(g, getText(pData.pauseLabel), 4, pDevice.screenHeight - 8 - 3);
                    }

                    if (showMenu) {
                        if (!pMain.eventOver) {
                            drawOutlinedText(g, getText(pData.continueLabel), 4, pDevice.screenHeight - 8 - 3);
                        }
                        drawOutlinedText(g, getText(pData.menuLabel), pDevice.lowScreenWidth - 30 - 3, pDevice.screenHeight - 8 - 3);
                    } else if (showHud) {
                        drawOutlinedText(g, getText(pData.menuLabel), pDevice.lowScreenWidth - 30 - 3, pDevice.screenHeight - 8 - 3);
                    }
                    break;
                }
                case 14: {
                    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                    g.setFont(font);

                    if (!showMenu && paused) {
                        drawOutlinedText(g, getText(pData.pauseLabel), 6, 137);
                    }

                    if (showMenu) {
                        if (!pMain.eventOver) {
                            drawOutlinedText(g, getText(pData.continueLabel), 6, 137);
                        }
                        drawOutlinedText(g, getText(pData.menuLabel), pDevice.lowScreenWidth - 36 + 1, 137);
                    } else if (showHud) {
                        drawOutlinedText(g, getText(pData.menuLabel), pDevice.lowScreenWidth - 36 + 1, 137);
                    }
                    break;
                }
                case 15: {
                    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
                    g.setFont(font);

                    if (!showMenu && paused) {
                        drawOutlinedText(g, getText(pData.pauseLabel), 8, 189);
                    }

                    if (showMenu) {
                        if (!pMain.eventOver) {
                            drawOutlinedText(g, getText(pData.continueLabel), 8, 189);
                        }
                        drawOutlinedText(g, getText(pData.menuLabel), pDevice.lowScreenWidth - 50 + 1, 189);
                    } else if (showHud) {
                        drawOutlinedText(g, getText(pData.menuLabel), pDevice.lowScreenWidth - 50 + 1, 189);
                    }
                    break;
                }
                case 16: {
                    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
                    g.setFont(font);

                    if (!showMenu && paused) {
                        drawOutlinedText(g, getText(pData.pauseLabel), 8, 267);
                    }

                    if (showMenu) {
                        if (!pMain.eventOver) {
                            drawOutlinedText(g, getText(pData.continueLabel), 8, 267);
                        }
                        drawOutlinedText(g, getText(pData.menuLabel), pDevice.lowScreenWidth - 50 - 8, 267);
                    } else if (showHud) {
                        drawOutlinedText(g, getText(pData.menuLabel), pDevice.lowScreenWidth - 50 - 8, 267);
                    }
                    break;
                }
                default:
                    break;
            }

            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
            g.setFont(font);

            // Countdown trace: startLevel sets timer to 30, and each unpaused call of
            // drawCenteredText takes off one. "Get set" shows while timer is above 10, which is
            // about 20 frames. After that, countdownActive is cleared, "go" shows for the next 10
            // frames, down to timer 0, and raceStarted is set on every frame from then on.
            if (!controllerLost) {
                if (showMenu && !pMain.eventOver) {
                    drawCenteredText(g, getText(pData.pressMenuToQuitMessage));
                } else if (!pMain.eventOver) {
                    if (pMain.countdownActive && timer > 10) {
                        drawCenteredText(g, getText(pData.getSetMessage));
                    } else {
                        // Clearing countdownActive here is what unlocks stride and jump input in
                        // the key, joystick and button handlers.
                        pMain.countdownActive = false;
                        if (timer > 0) {
                            drawCenteredText(g, getText(pData.goMessage));
                        }
                        pMain.raceStarted = true;
                    }
                }
            } else {
                drawCenteredText(g, getText(pData.controllerDisconnectedMessage));
            }

            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            g.setFont(font);
            drawFps(g);

        } else if (gameState == 5) {
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            g.setFont(font);
            game.render(g);
        }
    }

    /**
     * For deviceProfile 1 to 6 the backlight is set to level 100 on every frame, so the setting is
     * reapplied continually while the canvas paints.
     */
    public static void updateLights() {
        switch (pDevice.deviceProfile) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                DeviceControl.setLights(0, 100);
                break;
            default:
                break;
        }
    }

    /**
     * Draws the menu highlight: a dark green rectangle, then a lighter green one inset by one
     * pixel, leaving a one-pixel border. The width and height should be at least 2 for the inner
     * fill to show.
     */
    private static void drawPanel(Graphics g, int x, int y, int w, int h) {
        g.setColor(0x6600);
        g.fillRect(x, y, w, h);
        g.setColor(0xCC00);
        g.fillRect(x + 1, y + 1, w - 2, h - 2);
    }

    /**
     * Looks up a label or message in pData.menuMessages. An index outside the array throws
     * ArrayIndexOutOfBoundsException, so pData indices must match that array.
     */
    public static String getText(int index) {
        return pData.menuMessages[index];
    }

    /**
     * Returns one line of the about screen from pData.aboutLines.
     */
    public static String getHelpText(int index) {
        return pData.aboutLines[index];
    }

    /**
     * Returns one line of the event-select screen from pData.eventMenuLines.
     */
    public static String getMenuText(int index) {
        return pData.eventMenuLines[index];
    }

    /**
     * Draws the best score at the top left with a black outline at all eight one-pixel offsets,
     * then the text in the current grey.
     */
    private static void drawBestScore(Graphics g) {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        g.setFont(font);
        g.setClip(0, 0, pDevice.lowScreenWidth, pDevice.screenHeight);
        int x = pDevice.tileWidth >> 2;
        int y = 1;
        g.setColor(0x000000);

        g.drawString("Best Score: " + bestScore, x - 1, y - 1, Graphics.TOP | Graphics.LEFT);
        g.drawString("Best Score: " + bestScore, x, y - 1, Graphics.TOP | Graphics.LEFT);
        g.drawString("Best Score: " + bestScore, x + 1, y - 1, Graphics.TOP | Graphics.LEFT);
        g.drawString("Best Score: " + bestScore, x - 1, y, Graphics.TOP | Graphics.LEFT);
        g.drawString("Best Score: " + bestScore, x + 1, y, Graphics.TOP | Graphics.LEFT);
        g.drawString("Best Score: " + bestScore, x - 1, y + 1, Graphics.TOP | Graphics.LEFT);
        g.drawString("Best Score: " + bestScore, x, y + 1, Graphics.TOP | Graphics.LEFT);
        g.drawString("Best Score: " + bestScore, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(shadeValue, shadeValue, shadeValue);
        g.drawString("Best Score: " + bestScore, x, y, Graphics.TOP | Graphics.LEFT);

        // Pulse the grey shade of the best score
        shadeValue += 16;
        if (shadeValue > 255) {
            shadeValue = 160;
        }
    }

    /**
     * Race HUD: score, clock, qualifying goal and scrolling control hint. It also changes race
     * state: it clamps scores, updates bestScore, advances the clock, and ends the race on a
     * timeout or a failed jump event.
     */
    private static void drawHud(Graphics g) {
        int hudX = 0;
        int hudY = 0;

        // Scores are capped at 9999999 so that the text stays at most seven digits. bestScore
        // follows the current score here and at quit.
        if (score > 9999999) {
            score = 9999999;
        }

        if (bestScore > 9999999) {
            bestScore = 9999999;
        }
        if (score > bestScore) {
            bestScore = score;
        }

        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        g.setFont(font);
        g.setClip(0, 0, pDevice.lowScreenWidth, pDevice.screenHeight);
        int scoreX = pDevice.tileWidth;
        int scoreY = pDevice.tileHeight;
        g.setColor(0x000000);
        g.drawString("SCORE: " + score, scoreX - 1, scoreY + 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xFFFFFF);
        g.drawString("SCORE: " + score, scoreX, scoreY, Graphics.TOP | Graphics.LEFT);

        int timeX = pDevice.tileWidth;
        int timeY = pDevice.tileHeight * 2;
        // The clock advances one tenth per painted race frame that is unpaused, started and not
        // finished. Frames take at least 80 ms, so this clock can fall behind real time. With 12
        // seconds and 3 tenths it prints "TIME: 12:03".
        if (!paused && pMain.raceStarted && !pMain.raceFinished) {
            timeTenths++;
        }
        if (timeTenths > 9) {
            timeTenths = 0;
            timeSeconds++;
        }

        if (!eventFailed) {
            // At 90 clock seconds, which is 900 counted frames, the race times out: it is marked
            // finished and over, and the end menu is opened.
            if (timeSeconds >= 90) {
                g.setColor(0xFFFF00);
                g.drawString("TIME OUT!", timeX - 1, timeY + 1, Graphics.TOP | Graphics.LEFT);
                g.setColor(0xFF0000);
                g.drawString("TIME OUT!", timeX, timeY, Graphics.TOP | Graphics.LEFT);
                pMain.raceFinished = true;
                showMenu = true;
                pMain.eventOver = true;
            } else {
                g.setColor(0x000000);
                g.drawString("TIME: " + timeSeconds + ":0" + timeTenths, timeX - 1, timeY + 1, Graphics.TOP | Graphics.LEFT);
                g.setColor(0xFFFFFF);
                g.drawString("TIME: " + timeSeconds + ":0" + timeTenths, timeX, timeY, Graphics.TOP | Graphics.LEFT);
            }
        } else if ((mode == 4 || mode == 5) && eventFailed) {
            g.setColor(0xFFFF00);
            g.drawString("FAILED EVENT!", timeX - 1, timeY + 1, Graphics.TOP | Graphics.LEFT);
            g.setColor(0xFF0000);
            g.drawString("FAILED EVENT!", timeX, timeY, Graphics.TOP | Graphics.LEFT);
            pMain.raceFinished = true;

            if (!medalEvent) {
                showMenu = true;
                pMain.eventOver = true;
            }
        }

        int goalX = pDevice.tileWidth;
        int goalY = pDevice.tileHeight * 3;

        // In a qualifying round, until eventActive is set, it shows the goal for the current mode.
        // Afterwards it shows GOOD GOING, and in a medal round MEDAL EVENT.
        if (!medalEvent && !eventActive) {
            switch (mode) {
                case 1:
                case 3:
                    g.setColor(0x000000);
                    g.drawString("QUALIFY=2ND", goalX - 1, goalY + 1, Graphics.TOP | Graphics.LEFT);
                    g.setColor(0xFFFFFF);
                    g.drawString("QUALIFY=2ND", goalX, goalY, Graphics.TOP | Graphics.LEFT);
                    break;
                case 2:
                    g.setColor(0x000000);
                    g.drawString("QUALIFY=<4FAULTS", goalX - 1, goalY + 1, Graphics.TOP | Graphics.LEFT);
                    g.setColor(0xFFFFFF);
                    g.drawString("QUALIFY=<4FAULTS", goalX, goalY, Graphics.TOP | Graphics.LEFT);
                    break;
                case 4:
                    g.setColor(0x000000);
                    g.drawString("QUALIFY=7M", goalX - 1, goalY + 1, Graphics.TOP | Graphics.LEFT);
                    g.setColor(0xFFFFFF);
                    g.drawString("QUALIFY=7M", goalX, goalY, Graphics.TOP | Graphics.LEFT);
                    break;
                case 5:
                    g.setColor(0x000000);
                    g.drawString("QUALIFY=CLEAR", goalX - 1, goalY + 1, Graphics.TOP | Graphics.LEFT);
                    g.setColor(0xFFFFFF);
                    g.drawString("QUALIFY=CLEAR", goalX, goalY, Graphics.TOP | Graphics.LEFT);
                    break;
                default:
                    break;
            }
        } else if (!medalEvent) {
            g.setColor(0x000000);
            g.drawString("GOOD GOING!", goalX - 1, goalY + 1, Graphics.TOP | Graphics.LEFT);
            g.setColor(0xFFFFFF);
            g.drawString("GOOD GOING!", goalX, goalY, Graphics.TOP | Graphics.LEFT);
        } else if (medalEvent) {
            g.setColor(0x000000);
            g.drawString("MEDAL EVENT!", goalX - 1, goalY + 1, Graphics.TOP | Graphics.LEFT);
            g.setColor(0xFFFFFF);
            g.drawString("MEDAL EVENT!", goalX, goalY, Graphics.TOP | Graphics.LEFT);
        }

        // Scroll the control hint from right to left
        if (!paused) {
            scrollOffset += (pDevice.textPadding >> 1);
        }

        // The hint starts at tileWidth plus the width and moves left. For example, with width 176,
        // tileWidth 16 and a step of 2, it starts at x 192 and resets once hintX drops below -352,
        // that is, after the offset passes 544.
        int hintX = pDevice.tileWidth + (pDevice.lowScreenWidth - scrollOffset);
        if (hintX < -(pDevice.lowScreenWidth << 1)) {
            scrollOffset = 0;
        }
        int hintY = pDevice.tileHeight * 9 + (pDevice.tileHeight >> 1);

        // The hint shows only near the start: the race is not finished, pMain has not hidden it,
        // and the player's column is below 6. Otherwise the offset is zeroed, so the hint starts
        // again from the right edge the next time it shows.
        if (!pMain.raceFinished && !pMain.hintHidden && pMain.athletes[pMain.playerIndex][pMain.X_POS] / pDevice.tileWidth < 6) {
            switch (mode) {
                case 1:
                    g.setColor(0x000000);
                    g.drawString("Alternate L & R or 4 & 6 to Run", hintX - 1, hintY + 1, Graphics.TOP | Graphics.LEFT);
                    g.setColor(0xFFFFFF);
                    g.drawString("Alternate L & R or 4 & 6 to Run", hintX, hintY, Graphics.TOP | Graphics.LEFT);
                    break;
                case 2:
                case 4:
                case 5:
                    g.setColor(0x000000);
                    g.drawString("Alternate L & R or 4 & 6 to Run and press SELECT or 5 to Jump", hintX - 1, hintY + 1, Graphics.TOP | Graphics.LEFT);
                    g.setColor(0xFFFFFF);
                    g.drawString("Alternate L & R or 4 & 6 to Run and press SELECT or 5 to Jump", hintX, hintY, Graphics.TOP | Graphics.LEFT);
                    break;
                case 3:
                    g.setColor(0x000000);
                    g.drawString("Alternate L & R or 4 & 6 to Swim", hintX - 1, hintY + 1, Graphics.TOP | Graphics.LEFT);
                    g.setColor(0xFFFFFF);
                    g.drawString("Alternate L & R or 4 & 6 to Swim", hintX, hintY, Graphics.TOP | Graphics.LEFT);
                    break;
                default:
                    break;
            }
        } else {
            scrollOffset = 0;
        }
    }

    /**
     * Counts painted frames inside windows of more than one second. When a window ends, the count
     * becomes fps, and the frame that closes the window is not counted. The rate is red below 10
     * and green from 10 up, over a black shadow.
     */
    private static void drawFps(Graphics g) {
        if (showFps) {
            if (System.currentTimeMillis() - lastFpsTime > 1000L) {
                lastFpsTime = System.currentTimeMillis();
                fps = frameCount;
                frameCount = 0;
            } else {
                frameCount++;
            }

            g.setClip(0, 0, pDevice.lowScreenWidth, pDevice.screenHeight);
            if (fps < 10) {
                g.setColor(0x000000);
                g.drawString(fps + " FPS", 1, 3, Graphics.TOP | Graphics.LEFT);
                g.setColor(0xFF0000);
                g.drawString(fps + " FPS", 2, 2, Graphics.TOP | Graphics.LEFT);
            } else {
                g.setColor(0x000000);
                g.drawString(fps + " FPS", 1, 3, Graphics.TOP | Graphics.LEFT);
                g.setColor(0x00FF00);
                g.drawString(fps + " FPS", 2, 2, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    // Draws a black outline around the text, then the white text on top
    public static void drawCenteredText(Graphics g, String text) {
        // Shift binds more loosely than subtraction, so the y is (screenHeight - screenMargin -
        // bottomMargin) / 2. drawColoredText centers each copy horizontally on half the width.
        drawColoredText(g, text, (pDevice.lowScreenWidth >> 1) - 1, (pDevice.screenHeight - pDevice.screenMargin - pDevice.bottomMargin >> 1) - 1, 0x000000);
        drawColoredText(g, text, (pDevice.lowScreenWidth >> 1), (pDevice.screenHeight - pDevice.screenMargin - pDevice.bottomMargin >> 1) - 1, 0x000000);
        drawColoredText(g, text, (pDevice.lowScreenWidth >> 1) + 1, (pDevice.screenHeight - pDevice.screenMargin - pDevice.bottomMargin >> 1) - 1, 0x000000);
        drawColoredText(g, text, (pDevice.lowScreenWidth >> 1) - 1, pDevice.screenHeight - pDevice.screenMargin - pDevice.bottomMargin >> 1, 0x000000);
        drawColoredText(g, text, (pDevice.lowScreenWidth >> 1) + 1, pDevice.screenHeight - pDevice.screenMargin - pDevice.bottomMargin >> 1, 0x000000);
        drawColoredText(g, text, (pDevice.lowScreenWidth >> 1) - 1, (pDevice.screenHeight - pDevice.screenMargin - pDevice.bottomMargin >> 1) + 1, 0x000000);
        drawColoredText(g, text, (pDevice.lowScreenWidth >> 1), (pDevice.screenHeight - pDevice.screenMargin - pDevice.bottomMargin >> 1) + 1, 0x000000);
        drawColoredText(g, text, (pDevice.lowScreenWidth >> 1) + 1, (pDevice.screenHeight - pDevice.screenMargin - pDevice.bottomMargin >> 1) + 1, 0x000000);
        drawColoredText(g, text, (pDevice.lowScreenWidth >> 1), pDevice.screenHeight - pDevice.screenMargin - pDevice.bottomMargin >> 1, 0xFFFFFF);

        // Every unpaused centered message costs one tick of the countdown timer, and that is what
        // moves the race from "get set" to "go".
        if (!paused) {
            timer--;
        }
    }

    /**
     * Centered outlined text at a given y, drawn the same way as drawCenteredText. Unlike that
     * method, it decrements timer on every call whether or not the game is paused, so the about
     * and event-select screens take eight ticks off timer per frame.
     */
    public static void drawTextAtRow(Graphics g, String text, int y) {
        drawColoredText(g, text, (pDevice.lowScreenWidth >> 1) - 1, y - 1, 0x000000);
        drawColoredText(g, text, (pDevice.lowScreenWidth >> 1), y - 1, 0x000000);
        drawColoredText(g, text, (pDevice.lowScreenWidth >> 1) + 1, y - 1, 0x000000);
        drawColoredText(g, text, (pDevice.lowScreenWidth >> 1) - 1, y, 0x000000);
        drawColoredText(g, text, (pDevice.lowScreenWidth >> 1) + 1, y, 0x000000);
        drawColoredText(g, text, (pDevice.lowScreenWidth >> 1) - 1, y + 1, 0x000000);
        drawColoredText(g, text, (pDevice.lowScreenWidth >> 1), y + 1, 0x000000);
        drawColoredText(g, text, (pDevice.lowScreenWidth >> 1) + 1, y + 1, 0x000000);
        drawColoredText(g, text, (pDevice.lowScreenWidth >> 1), y, 0xFFFFFF);

        timer--;
    }

    /**
     * Outlined text anchored at its top-left corner. It resets the clip to the full screen first,
     * so it can draw outside the race band.
     */
    public static void drawOutlinedText(Graphics g, String text, int x, int y) {
        g.setClip(0, 0, pDevice.lowScreenWidth, pDevice.screenHeight);
        g.setColor(0x000000);
        g.drawString(text, x - 1, y - 1, Graphics.TOP | Graphics.LEFT);
        g.drawString(text, x, y - 1, Graphics.TOP | Graphics.LEFT);
        g.drawString(text, x + 1, y - 1, Graphics.TOP | Graphics.LEFT);
        g.drawString(text, x - 1, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(text, x - 1, y + 1, Graphics.TOP | Graphics.LEFT);
        g.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
        g.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xFFFFFF);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Anchors at HCENTER and TOP, so x is the horizontal center of the text and y is its top. The
     * clip is reset to the full screen each time.
     */
    public static void drawColoredText(Graphics g, String text, int x, int y, int color) {
        g.setClip(0, 0, pDevice.lowScreenWidth, pDevice.screenHeight);
        g.setColor(color);
        g.drawString(text, x, y, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * MIDP key handler. Keypad keys are the standard codes; device-specific arrows, fire and soft
     * keys come from pDevice.
     */
    public void keyPressed(int keyCode) {
        if (!initialized) return;

        // The star key toggles mute only while not paused, in the sound scene, and once a volume
        // control exists. Turning sound back on restores volumeLevel.
        if (!paused && pDevice.startSceneIndex == pMain.soundSceneIndex && volumeControl != null) {
            if (keyCode == KEY_STAR) {
                soundOn = !soundOn;
                if (soundOn) {
                    volumeControl.setLevel(volumeLevel);
                } else {
                    volumeControl.setLevel(0);
                }
            }
        }

        switch (gameState) {
            case 0:
                // Up and down move the highlight. Fire is checked in a separate if, so a key that
                // matches both still moves the highlight before the selection.
                if (keyCode == KEY_NUM2 || keyCode == pDevice.keyUp) {
                    moveMenuUp();
                } else if (keyCode == KEY_NUM8 || keyCode == pDevice.keyDown) {
                    moveMenuDown();
                }
                if (keyCode == KEY_NUM5 || keyCode == pDevice.keyFire) {
                    selectMenuItem();
                }
                break;

            // Any confirm or soft key leaves help and returns to the title without restarting the
            // music, because the title is entered with showMenu false.
            case 1:
                if (keyCode == KEY_NUM5 || keyCode == pDevice.keySoftLeft
                        || keyCode == pDevice.keySoftRight || keyCode == pDevice.keyFire) {
                    resetToTitle();
                }
                break;

            case 2:
                if (keyCode == KEY_NUM5 || keyCode == pDevice.keySoftLeft
                        || keyCode == pDevice.keySoftRight || keyCode == pDevice.keyFire) {
                    backToTitle();
                }
                break;

            // Up and down step through the events, and up also zeroes the score. Confirm or a soft
            // key starts the selected event, or returns to the title for mode 6.
            case 3:
                if (keyCode == KEY_NUM2 || keyCode == pDevice.keyUp) {
                    decreaseMode();
                } else if (keyCode == KEY_NUM8 || keyCode == pDevice.keyDown) {
                    increaseMode();
                }
                if (keyCode == KEY_NUM5 || keyCode == pDevice.keySoftLeft
                        || keyCode == pDevice.keySoftRight || keyCode == pDevice.keyFire) {
                    startLevel();
                }
                break;

            case 4:
                if (keyCode == KEY_POUND) {
                    if (showFps) {
                        showFps = false;
                    } else {
                        showFps = true;
                    }
                }

                // Stride and jump keys count only while the race is running: not finished, paused,
                // showing the menu or over, and only after the countdown has ended.
                if (!pMain.raceFinished && !paused && !showMenu && !pMain.eventOver) {
                    idleCounter = 0;
                    if (!pMain.countdownActive) {
                        if (mode == 1 || mode == 2 || mode == 4 || mode == 5) {
                            // Alternation: with facingLeft false only a left key counts, and a
                            // stride flips it, so the next stride needs a right key. Pressing left
                            // twice gives one stride. Left then right gives two, when both land on
                            // the ground.
                            if (!facingLeft && (keyCode == KEY_NUM4 || keyCode == pDevice.keyLeft)) {
                                alternateLeft();
                            } else if (facingLeft && (keyCode == KEY_NUM6 || keyCode == pDevice.keyRight)) {
                                alternateLeft();
                            }

                            // A jump needs the player on its start row (tileHeight*6 for hurdles,
                            // tileHeight*5 for long and high jump) and JUMP_SPEED at 0. It then
                            // sets JUMP_SPEED to minus jumpImpulse, so a jump cannot start again
                            // until pMain brings JUMP_SPEED back to 0.
                            if (mode == 2 &&
                                    (keyCode == KEY_NUM5 || keyCode == pDevice.keyFire) &&
                                    pMain.athletes[pMain.playerIndex][pMain.Y_POS] == pDevice.tileHeight * 6 &&
                                    pMain.athletes[pMain.playerIndex][pMain.JUMP_SPEED] == 0) {
                                pMain.athletes[pMain.playerIndex][pMain.JUMP_SPEED] -= pMain.jumpImpulse;
                            }
                            if (mode == 4 &&
                                    (keyCode == KEY_NUM5 || keyCode == pDevice.keyFire) &&
                                    pMain.athletes[pMain.playerIndex][pMain.Y_POS] == pDevice.tileHeight * 5 &&
                                    pMain.athletes[pMain.playerIndex][pMain.JUMP_SPEED] == 0) {
                                pMain.athletes[pMain.playerIndex][pMain.JUMP_SPEED] -= pMain.jumpImpulse;
                            }
                            if (mode == 5 &&
                                    (keyCode == KEY_NUM5 || keyCode == pDevice.keyFire) &&
                                    pMain.athletes[pMain.playerIndex][pMain.Y_POS] == pDevice.tileHeight * 5 &&
                                    pMain.athletes[pMain.playerIndex][pMain.JUMP_SPEED] == 0) {
                                pMain.athletes[pMain.playerIndex][pMain.JUMP_SPEED] -= pMain.jumpImpulse;
                            }

                        } else if (mode == 3) {
                            // Swimming uses the same left-right alternation, but calls
                            // alternateRight, which adds strokeBoost whatever the value of
                            // JUMP_SPEED.
                            if (!facingLeft && (keyCode == KEY_NUM4 || keyCode == pDevice.keyLeft)) {
                                alternateRight();
                            } else if (facingLeft && (keyCode == KEY_NUM6 || keyCode == pDevice.keyRight)) {
                                alternateRight();
                            }
                        }
                    }
                }

                // The left soft key pauses or resumes, except once the event is over, when the end
                // menu stays up instead.
                if (keyCode == pDevice.keySoftLeft && !pMain.eventOver) {
                    togglePause();
                }

                // With the restart option showing, the right soft key goes back to event select.
                // Otherwise it opens the pause menu.
                if (keyCode == pDevice.keySoftRight && showHud) {
                    restartLevel();
                } else if (gameState == 4 && keyCode == pDevice.keySoftRight) {
                    showPauseMenu();
                }

                // While paused, every race key press sets the volume to 0 again.
                if (paused && volumeControl != null) {
                    volumeControl.setLevel(0);
                }
                break;

            default:
                break;
        }
    }

    /**
     * During an active race, releasing a direction or fire key also resets idleCounter, so holding
     * a key counts as activity.
     */
    public void keyReleased(int keyCode) {
        if (!initialized) return;

        switch (gameState) {
            case 4:
                if (!paused && !showMenu && !pMain.eventOver) {
                    if (keyCode == KEY_NUM2 || keyCode == pDevice.keyUp
                            || keyCode == KEY_NUM8 || keyCode == pDevice.keyDown
                            || keyCode == KEY_NUM4 || keyCode == pDevice.keyLeft
                            || keyCode == KEY_NUM6 || keyCode == pDevice.keyRight
                            || keyCode == KEY_NUM5 || keyCode == pDevice.keyFire) {
                        idleCounter = 0;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Only clears the disconnect message. The game stays paused and sound stays off until the
     * player resumes and toggles sound back on.
     */
    public void connected(ControllerEvent controllerEvent) {
        controllerLost = false;
    }

    /**
     * A lost controller mutes the player, turns soundOn off, pauses the game, and makes the race
     * show the disconnected message.
     */
    public void disconnected(DisconnectEvent controllerEvent) {
        soundOn = false;
        if (volumeControl != null) {
            volumeControl.setLevel(0);
        }
        paused = true;
        controllerLost = true;
    }

    public void batteryUpdate(BatteryEvent batteryEvent) {
    }

    /**
     * The stick is scaled to -100..100, and only full deflection (exactly -100 or 100) counts. Up
     * and down drive the title and event-select menus. Left and right make strides with the same
     * alternation as the keypad.
     */
    public void joystickMoved(JoystickEvent event) {
        int x = event.getScaledX(-100, 100);
        int y = event.getScaledY(-100, 100);
        switch (gameState) {
            case 0:
                if (y == -100) {
                    moveMenuUp();
                } else if (y == 100) {
                    moveMenuDown();
                }
                break;
            case 3:
                if (y == -100) {
                    decreaseMode();
                } else if (y == 100) {
                    increaseMode();
                }
                break;
            case 4:
                if (!pMain.raceFinished && !paused && !showMenu && !pMain.eventOver && !pMain.countdownActive) {
                    if (mode == 1 || mode == 2 || mode == 4 || mode == 5) {
                        if (!facingLeft && x == -100) {
                            alternateLeft();
                        } else if (facingLeft && x == 100) {
                            alternateLeft();
                        }
                    } else if (mode == 3) {
                        if (!facingLeft && x == -100) {
                            alternateRight();
                        } else if (facingLeft && x == 100) {
                            alternateRight();
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Button handler. GAME_FIRE selects in menus. During a race, GAME_LEFT and GAME_RIGHT
     * alternate strides, and GAME_FIRE or GAME_A jump from the ground row. GAME_B toggles pause,
     * and GAME_C restarts or opens the pause menu.
     */
    public void buttonPressed(ButtonEvent event) {
        switch (gameState) {
            case 0:
                if (event.getGameAction() == Controller.GAME_UP) {
                    moveMenuUp();
                } else if (event.getGameAction() == Controller.GAME_DOWN) {
                    moveMenuDown();
                }
                if (event.getGameAction() == Controller.GAME_FIRE) {
                    selectMenuItem();
                }
                break;

            case 1:
                if (event.getGameAction() == Controller.GAME_FIRE) {
                    resetToTitle();
                }
                break;

            case 2:
                if (event.getGameAction() == Controller.GAME_FIRE) {
                    backToTitle();
                }
                break;

            case 3:
                if (event.getGameAction() == Controller.GAME_FIRE) {
                    startLevel();
                }
                break;

            case 4:
                // Controller strides and jumps use the same gates as the keypad: race running, not
                // paused, no menu, and countdown ended.
                if (!pMain.raceFinished && !paused && !showMenu && !pMain.eventOver && !pMain.countdownActive) {
                    if (mode == 2) {
                        if (!facingLeft && event.getGameAction() == Controller.GAME_LEFT) {
                            alternateLeft();
                        } else if (facingLeft && event.getGameAction() == Controller.GAME_RIGHT) {
                            alternateLeft();
                        }

                        // Fire or A jumps only from the event's start row and only while
                        // JUMP_SPEED is 0, so one jump is in progress at a time.
                        if ((event.getGameAction() == Controller.GAME_FIRE || event.getGameAction() == Controller.GAME_A) &&
                                pMain.athletes[pMain.playerIndex][pMain.Y_POS] == pDevice.tileHeight * 6 &&
                                pMain.athletes[pMain.playerIndex][pMain.JUMP_SPEED] == 0) {
                            pMain.athletes[pMain.playerIndex][pMain.JUMP_SPEED] -= pMain.jumpImpulse;
                        }
                    }

                    if (mode == 4) {
                        if (!facingLeft && event.getGameAction() == Controller.GAME_LEFT) {
                            alternateLeft();
                        } else if (facingLeft && event.getGameAction() == Controller.GAME_RIGHT) {
                            alternateLeft();
                        }

                        if ((event.getGameAction() == Controller.GAME_FIRE || event.getGameAction() == Controller.GAME_A) &&
                                pMain.athletes[pMain.playerIndex][pMain.Y_POS] == pDevice.tileHeight * 5 &&
                                pMain.athletes[pMain.playerIndex][pMain.JUMP_SPEED] == 0) {
                            pMain.athletes[pMain.playerIndex][pMain.JUMP_SPEED] -= pMain.jumpImpulse;
                        }
                    }

                    if (mode == 5) {
                        if (!facingLeft && event.getGameAction() == Controller.GAME_LEFT) {
                            alternateLeft();
                        } else if (facingLeft && event.getGameAction() == Controller.GAME_RIGHT) {
                            alternateLeft();
                        }

                        if ((event.getGameAction() == Controller.GAME_FIRE || event.getGameAction() == Controller.GAME_A) &&
                                pMain.athletes[pMain.playerIndex][pMain.Y_POS] == pDevice.tileHeight * 5 &&
                                pMain.athletes[pMain.playerIndex][pMain.JUMP_SPEED] == 0) {
                            pMain.athletes[pMain.playerIndex][pMain.JUMP_SPEED] -= pMain.jumpImpulse;
                        }
                    }
                }

                // B toggles pause and C restarts or opens the pause menu, both before the paused
                // block below. That block therefore sees the pause state that B or C just set.
                if (event.getGameAction() == Controller.GAME_B && !pMain.eventOver) {
                    togglePause();
                }

                if (event.getGameAction() == Controller.GAME_C && showHud) {
                    restartLevel();
                } else if (gameState == 4 && event.getGameAction() == Controller.GAME_C) {
                    showPauseMenu();
                }

                // While paused, GAME_FIRE or GAME_A resumes, hides the menu and HUD, and restores the
                // volume if sound is on.
                if (paused) {
                    if (volumeControl != null) {
                        volumeControl.setLevel(0);
                    }
                    if (event.getGameAction() == Controller.GAME_FIRE || event.getGameAction() == Controller.GAME_A) {
                        paused = false;
                        showMenu = false;
                        showHud = false;
                        if (soundOn && volumeControl != null) {
                            volumeControl.setLevel(volumeLevel);
                        }
                    }
                }
                break;

            default:
                break;
        }
    }

    public void buttonReleased(ButtonEvent buttonEvent) {
    }

    /**
     * Moves the highlight up. The clamp keeps menuIndex at 0 for presses at the top.
     */
    public void moveMenuUp() {
        menuIndex--;
        if (menuIndex <= 0) {
            menuIndex = 0;
        }
    }

    /**
     * Moves the highlight down. For example, at 3 a press gives 4, which is clamped back to
     * menuCount-1 = 3.
     */
    public void moveMenuDown() {
        menuIndex++;
        if (menuIndex >= menuCount - 1) {
            menuIndex = menuCount - 1;
        }
    }

    /**
     * Acts on the highlighted row: 0 starts a new game at event select, 1 opens help, 2 opens the
     * about screen, 3 saves the best score and quits.
     */
    public void selectMenuItem() {
        switch (menuIndex) {
            case 0:
                // A new game stops the title music, resets mode to defaultMode and the score, and
                // goes to event select. The select screen draws its own gradient, so the
                // background image is dropped.
                stopMusic();
                gameState = 3;
                pMain.backgroundImage = null;
                mode = defaultMode;
                eventActive = false;
                showMenu = false;
                showFps = false;
                score = 0;
                idleCounter = 0;
                break;
            case 1:
                gameState = 1;
                pMain.backgroundImage = null;
                try {
                    pMain.backgroundImage = Image.createImage("/HelpScreen.png");
                } catch (IOException e) {
                }
                showMenu = false;
                idleCounter = 0;
                break;
            case 2:
                // The about screen resets the gradient so it always starts from the same colours,
                // and resets pMain's scroll and animation before pMain.initCredits prepares its
                // content.
                pMain.backgroundImage = null;
                pMain.eventOver = false;
                paused = false;
                gradientUp = false;
                gradientRed = 0;
                gradientBlue = 0;
                pMain.initCredits();
                pMain.scrollX = 0;
                pMain.scrollY = 0;
                pMain.animFrame = 0;
                pMain.animTimer = 0;
                idleCounter = 0;
                gameState = 2;
                break;
            case 3:
                // Quitting applies the same clamp and best-score update as drawHud, passes
                // bestScore to the SDK call, and closes the player before asking the MIDlet to
                // quit.
                if (score > 9999999) {
                    score = 9999999;
                }

                if (bestScore > 9999999) {
                    bestScore = 9999999;
                }
                if (score > bestScore) {
                    bestScore = score;
                }
                GreystripeSDK.a(bestScore);
                closePlayer();
                midlet.quit();
                break;
            default:
                break;
        }
    }

    /**
     * Returns to the title image with showMenu false. updateState's title-entry branch is
     * therefore skipped, and the music is not restarted. pMain.pageIndex goes back to its first
     * page.
     */
    public static void resetToTitle() {
        gameState = 0;
        pMain.backgroundImage = null;
        try {
            pMain.backgroundImage = Image.createImage("/TitleScreen.png");
        } catch (IOException e) {
        }
        showMenu = false;
        pMain.pageIndex = 0;
        idleCounter = 0;
    }

    /**
     * Same steps as resetToTitle. It is used when leaving the about screen.
     */
    public static void backToTitle() {
        gameState = 0;
        pMain.backgroundImage = null;
        try {
            pMain.backgroundImage = Image.createImage("/TitleScreen.png");
        } catch (IOException e) {
        }
        showMenu = false;
        pMain.pageIndex = 0;
        idleCounter = 0;
    }

    /**
     * Moves to the previous event, stopping at 1, and zeroes the score each time, even when mode
     * is already 1.
     */
    public void decreaseMode() {
        mode--;
        if (mode <= 1) {
            mode = 1;
        }
        score = 0;
    }

    /**
     * Moves to the next event, stopping at 6, which is the entry for returning to the main menu.
     * The score is kept.
     */
    public void increaseMode() {
        mode++;
        if (mode >= 6) {
            mode = 6;
        }
    }

    /**
     * For modes 1 to 5 it resets every race field and enters the race with the countdown active
     * and timer at 30. updateState also calls it for the medal round, with medalEvent already
     * true, so medalEvent is not reset here.
     */
    public static void startLevel() {
        if (mode < 6) {
            gameState = 4;
            pMain.backgroundImage = null;
            pMain.initLevel();
            pMain.countdownActive = true;
            pMain.eventOver = false;
            paused = false;
            showMenu = false;
            timer = initialTimer;
            pMain.scrollX = 0;
            pMain.scrollY = 0;
            pMain.animFrame = 0;
            pMain.animTimer = 0;
            timeSeconds = 0;
            timeTenths = 0;
            eventFailed = false;
            eventQualified = false;
            eventActive = false;
            scrollOffset = 0;
            idleCounter = 0;
            frameCounter = 0;
        } else {
            gameState = 0;
            showMenu = true;
            showHud = false;
            paused = false;
            mode = defaultMode;
            score = 0;
        }
    }

    /**
     * A running stride counts only while the player is on the ground (JUMP_SPEED 0). It adds
     * strideBoost to the player's RUN_SPEED and flips the side that the next stride must come
     * from.
     */
    public static void alternateLeft() {
        if (pMain.athletes[pMain.playerIndex][pMain.JUMP_SPEED] == 0) {
            pMain.athletes[pMain.playerIndex][pMain.RUN_SPEED] += pMain.strideBoost;
            facingLeft = !facingLeft;
        }
    }

    /**
     * A swimming stroke always adds strokeBoost to RUN_SPEED and flips the expected side, with no
     * ground check.
     */
    public static void alternateRight() {
        pMain.athletes[pMain.playerIndex][pMain.RUN_SPEED] += pMain.strokeBoost;
        facingLeft = !facingLeft;
    }

    /**
     * Resuming hides the pause menu and the restart option. The volume is touched only when
     * soundOn is true, so a muted game stays muted through pause and resume.
     */
    public static void togglePause() {
        if (paused) {
            paused = false;
            showMenu = false;
            showHud = false;
            if (soundOn && volumeControl != null) {
                volumeControl.setLevel(volumeLevel);
            }
        } else {
            if (soundOn && volumeControl != null) {
                volumeControl.setLevel(0);
            }
            paused = true;
        }
    }

    /**
     * Leaves the race for event select with the same mode. The score and the qualification, medal
     * and menu flags are cleared, so the event is played again from its qualifying round.
     */
    public static void restartLevel() {
        gameState = 3;
        pMain.backgroundImage = null;
        eventActive = false;
        eventQualified = false;
        medalEvent = false;
        score = 0;
        showMenu = false;
        showHud = false;
        paused = false;
        showFps = false;
        idleCounter = 0;
    }

    /**
     * Pauses and shows the end menu together with the restart option. Race input is blocked by
     * both paused and showMenu, and continue is offered only while the event is not over.
     */
    public static void showPauseMenu() {
        showMenu = true;
        showHud = true;
        paused = true;
    }

    /**
     * Prepares the music without starting it. Type 0 is MIDI and type 1 is WAV. Any other type
     * leaves player null, realize then throws, and the catch clears soundAvailable. realize and
     * prefetch bring the player to PREFETCHED, which playSound waits for. Any exception disables
     * sound until updateState recomputes it.
     */
    public void playMusic(String path, byte type) {
        if (!soundAvailable) {
            return;
        }

        if (player != null) {
            closePlayer();
        }
        try {
            switch (type) {
                case 0:
                    player = Manager.createPlayer(this.getClass().getResourceAsStream(path), "audio/midi");
                    break;
                case 1:
                    player = Manager.createPlayer(this.getClass().getResourceAsStream(path), "audio/x-wav");
                    break;
                default:
                    break;
            }
            player.realize();
            player.prefetch();
            volumeControl = (VolumeControl) player.getControl("VolumeControl");
        } catch (Exception exception) {
            System.out.println(exception);
            soundAvailable = false;
        }
    }

    /**
     * Starts the prepared player. It first spins until the player is PREFETCHED, then applies
     * volumeLevel or 0 according to soundOn. Loop count -1 repeats indefinitely and 1 plays once.
     */
    public void playSound(int loopCount) {
        if (!soundAvailable || player == null) {
            return;
        }
        while (!isPlayerReady()) {
        }

        try {
            if (volumeControl != null && soundOn) {
                volumeControl.setLevel(volumeLevel);
            } else if (volumeControl != null && !soundOn) {
                volumeControl.setLevel(0);
            }
            player.setLoopCount(loopCount);
            player.start();
        } catch (Exception exception) {
            System.out.println(exception);
        }
    }

    /**
     * Only valid when player is not null. It is true once prefetch has finished and the player has
     * not started.
     */
    public boolean isPlayerReady() {
        return player.getState() == Player.PREFETCHED;
    }

    /**
     * Stops playback only when the player is running. Exceptions are printed and otherwise
     * ignored.
     */
    public void stopMusic() {
        if (!soundAvailable || player == null) {
            return;
        }

        if (player.getState() == Player.STARTED) {
            try {
                player.stop();
            } catch (Exception exception) {
                System.out.println(exception);
            }
        }
    }

    /**
     * Stops the player, spins until it has left STARTED, then closes it and clears the reference,
     * so playMusic can create the next player.
     */
    public void closePlayer() {
        if (!soundAvailable || player == null) {
            return;
        }

        if (player != null) {
            stopMusic();
            while (player.getState() == Player.STARTED) {
            }
            player.close();
            player = null;
        }
    }
}
