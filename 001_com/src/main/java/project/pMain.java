package project;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game logic and drawing of the events, the about screen's runners and the winners screen.
 * pCanvas calls render once per frame; in an event (state 4) render also advances the event
 * while the game is not paused.
 *
 * Events by pCanvas.mode: 1 dashing, 2 hurdling, 3 pool racing, 4 long jump, 5 high jump. The
 * races are run against three rivals; the jumps alone. A heat that meets the event's standard
 * qualifies for the medal event, which is won by meeting the standard again.
 */
public class pMain {
    /** Fields of an athlete: position (feet) in pixels, speeds in pixels per frame. */
    public static final int X_POS = 0;
    public static final int Y_POS = 1;
    public static final int RUN_SPEED = 2;
    public static final int JUMP_SPEED = 3;
    /** A rival's top speed, and whether an athlete has crossed the finish line. */
    private static final int TOP_SPEED = 4;
    private static final int FINISHED = 5;

    public static int[][] athletes;
    public static int playerIndex = 0;
    /** Upward speed a jump starts with, and the speed a stride or a stroke adds. */
    public static int jumpImpulse = 9;
    public static int strideBoost = 3;
    public static int strokeBoost = 2;

    public static boolean countdownActive = false;
    public static boolean raceStarted = false;
    public static boolean raceFinished = false;
    public static boolean eventOver = false;
    public static boolean disqualified = false;
    public static boolean hintHidden = false;

    public static Image backgroundImage;
    public static Image sprites;
    public static Image tiles;
    public static Image props;
    public static Image scenery;
    public static Image overlay;
    public static Image effects;

    /** The scene with music; pDevice.startSceneIndex names the scene the game starts in. */
    public static int soundSceneIndex = 0;
    public static int scrollX = 0;
    public static int scrollY = 0;
    public static int animFrame = 0;
    public static int animTimer = 0;
    public static int pageIndex = 0;

    private static final int GRAVITY = 1;
    private static final int RUN_TOP_SPEED = 10;
    private static final int SWIM_TOP_SPEED = 6;
    /** Rivals' top speeds by mode; the jumps have none. */
    private static final int[][] RIVAL_SPEEDS = { {}, { 6, 7, 9 }, { 5, 6, 8 }, { 3, 4, 5 }, {}, {} };
    /** Race lengths by mode, in tiles. */
    private static final int[] RACE_TILES = { 0, 60, 120, 40, 0, 0 };
    private static final int HURDLE_COUNT = 8;
    private static final int FIRST_HURDLE_TILE = 12;
    private static final int HURDLE_SPACING_TILES = 14;
    private static final int HURDLE_HEIGHT = 12;
    /** A hurdler with this many faults is disqualified. */
    private static final int MAX_FAULTS = 4;
    /** Distance between lanes, and top of the track or pool on screen. */
    private static final int LANE_STEP = 15;
    private static final int GROUND_TOP = 40;
    /** The take-off board (long jump) and the bar (high jump) stand at tile column 28. */
    private static final int JUMP_TILE = 28;
    /** Long jump: one pixel is 6 cm; 7 m qualifies. */
    private static final int CM_PER_PIXEL = 6;
    private static final int QUALIFYING_CM = 700;
    private static final int BAR_HEIGHT = 30;
    /** Frames a failed medal run shows its message before the event is over. */
    private static final int POOR_EFFORT_FRAMES = 60;

    /** Faults in the hurdles, place in a race, and the long jump's result in cm. */
    static int faults;
    static int place;
    static int distanceCm;
    private static boolean[] hurdlesDown;
    private static int groundY;
    private static int finishedFrames;

    public pMain() {
        sprites = loadImage("/sprites.png");
        tiles = loadImage("/tiles.png");
        props = loadImage("/props.png");
        scenery = loadImage("/scenery.png");
        overlay = loadImage("/overlay.png");
        effects = loadImage("/effects.png");
    }

    private static Image loadImage(String name) {
        try {
            return Image.createImage(name);
        } catch (IOException e) {
            return null;
        }
    }

    /** Sets up the athletes of pCanvas.mode's event on their marks. */
    public static void initLevel() {
        int mode = pCanvas.mode;
        groundY = (mode == 4 || mode == 5) ? pDevice.tileHeight * 5 : pDevice.tileHeight * 6;
        int[] rivals = RIVAL_SPEEDS[mode];
        athletes = new int[1 + rivals.length][6];
        for (int i = 0; i < athletes.length; i++) {
            athletes[i][X_POS] = pDevice.tileWidth;
            athletes[i][Y_POS] = groundY - LANE_STEP * i;
        }
        for (int i = 0; i < rivals.length; i++) {
            athletes[1 + i][TOP_SPEED] = rivals[i];
        }
        playerIndex = 0;
        raceStarted = false;
        raceFinished = false;
        eventOver = false;
        disqualified = false;
        hintHidden = false;
        pCanvas.winReady = false;
        faults = 0;
        place = 0;
        distanceCm = 0;
        finishedFrames = 0;
        hurdlesDown = new boolean[HURDLE_COUNT];
    }

    /** Sets up the runners that cross the about screen. */
    public static void initCredits() {
        athletes = new int[4][6];
        for (int i = 0; i < athletes.length; i++) {
            athletes[i][X_POS] = -i * 40;
            athletes[i][Y_POS] = pDevice.screenHeight - 24 - LANE_STEP * i;
            athletes[i][RUN_SPEED] = 2 + i;
        }
    }

    public void render(Graphics g) {
        switch (pCanvas.gameState) {
            case 3:
                clearBelow(g, pDevice.lowScreenWidth);
                break;
            case 2:
                clearBelow(g, pDevice.lowScreenWidth);
                animate();
                for (int i = athletes.length - 1; i >= 0; i--) {
                    int[] a = athletes[i];
                    a[X_POS] += a[RUN_SPEED];
                    if (a[X_POS] > pDevice.lowScreenWidth + 16) {
                        a[X_POS] = -16;
                    }
                    drawAthlete(g, a[X_POS], a[Y_POS], false);
                }
                break;
            case 4:
                if (!pCanvas.paused) {
                    update();
                }
                drawEvent(g);
                break;
            case 5:
                drawAthlete(g, pDevice.lowScreenWidth >> 1, pDevice.screenHeight >> 1, true);
                pCanvas.drawTextAtRow(g, "SCORE: " + pCanvas.score, (pDevice.screenHeight >> 1) + 8);
                break;
            default:
                break;
        }
    }

    private static void animate() {
        animTimer++;
        if (animTimer >= 2) {
            animTimer = 0;
            animFrame ^= 1;
        }
    }

    /** One frame of the event. */
    static void update() {
        int mode = pCanvas.mode;
        animate();
        int[] p = athletes[playerIndex];
        int lastX = p[X_POS];
        boolean wasAirborne = p[Y_POS] < groundY || p[JUMP_SPEED] != 0;
        move(p, mode == 3 ? SWIM_TOP_SPEED : RUN_TOP_SPEED);
        boolean airborne = p[Y_POS] < groundY || p[JUMP_SPEED] != 0;
        if (airborne) {
            hintHidden = true;
        }

        switch (mode) {
            case 2:
                for (int i = 0; i < HURDLE_COUNT; i++) {
                    int hx = (FIRST_HURDLE_TILE + i * HURDLE_SPACING_TILES) * pDevice.tileWidth;
                    if (!hurdlesDown[i] && lastX < hx && p[X_POS] >= hx
                            && groundY - p[Y_POS] < HURDLE_HEIGHT) {
                        hurdlesDown[i] = true;
                        p[RUN_SPEED] >>= 1;
                        if (++faults >= MAX_FAULTS) {
                            disqualified = true;
                        }
                    }
                }
                break;
            case 4: {
                int line = foulLine();
                if (!raceFinished && !airborne && !wasAirborne && p[X_POS] > line) {
                    // Overstepping the board on the ground is a foul; the jumper stops on it.
                    p[X_POS] = line;
                    foul(p);
                } else if (!raceFinished && wasAirborne && !airborne) {
                    p[RUN_SPEED] = 0;
                    distanceCm = Math.max(0, (p[X_POS] - line) * CM_PER_PIXEL);
                    finish(distanceCm >= QUALIFYING_CM, distanceCm);
                }
                break;
            }
            case 5: {
                int bar = barX();
                if (!raceFinished && lastX < bar && p[X_POS] >= bar) {
                    if (groundY - p[Y_POS] < BAR_HEIGHT) {
                        // The bar is knocked: the jumper drops in front of it.
                        p[X_POS] = bar - (pDevice.tileWidth >> 1);
                        foul(p);
                    }
                } else if (!raceFinished && !airborne && p[X_POS] > bar) {
                    p[RUN_SPEED] = 0;
                    finish(true, 2000);
                }
                break;
            }
            default:
                break;
        }

        if (mode <= 3) {
            int finishX = RACE_TILES[mode] * pDevice.tileWidth;
            if (!raceFinished && p[X_POS] >= finishX) {
                p[FINISHED] = 1;
                place = 1;
                for (int i = 0; i < athletes.length; i++) {
                    if (i != playerIndex && athletes[i][FINISHED] != 0) {
                        place++;
                    }
                }
                boolean met = (mode == 2) ? faults < MAX_FAULTS : place <= 2;
                finish(met, (mode == 2) ? 1000 * (MAX_FAULTS - faults) : 1000 * (5 - place));
            }
            for (int i = 0; i < athletes.length; i++) {
                int[] r = athletes[i];
                if (i == playerIndex || !raceStarted) {
                    continue;
                }
                if (r[FINISHED] == 0 && r[RUN_SPEED] < r[TOP_SPEED]) {
                    r[RUN_SPEED]++;
                } else if (r[FINISHED] != 0 && r[RUN_SPEED] > 0) {
                    r[RUN_SPEED]--;
                }
                r[X_POS] += r[RUN_SPEED];
                if (r[X_POS] >= finishX) {
                    r[FINISHED] = 1;
                }
            }
        }

        // A failed medal run shows "poor effort" for a while, then the event is over and the HUD
        // offers the restart.
        if (raceFinished && pCanvas.medalEvent && !pCanvas.eventActive && p[JUMP_SPEED] == 0
                && ++finishedFrames >= POOR_EFFORT_FRAMES) {
            eventOver = true;
            pCanvas.eventActive = true;
        }

        scrollX = Math.max(0, p[X_POS] - (pDevice.lowScreenWidth >> 2));
    }

    /**
     * Moves an athlete by its speeds: it rises and falls back to the ground row, where its
     * vertical speed is exactly 0, and its run slows by one each frame on the ground.
     */
    private static void move(int[] a, int topSpeed) {
        if (a[RUN_SPEED] > topSpeed) {
            a[RUN_SPEED] = topSpeed;
        }
        a[X_POS] += a[RUN_SPEED];
        if (a[JUMP_SPEED] != 0 || a[Y_POS] < groundY) {
            a[Y_POS] += a[JUMP_SPEED];
            a[JUMP_SPEED] += GRAVITY;
            if (a[Y_POS] >= groundY) {
                a[Y_POS] = groundY;
                a[JUMP_SPEED] = 0;
            }
        } else if (a[RUN_SPEED] > 0) {
            a[RUN_SPEED]--;
        }
    }

    private static int foulLine() {
        return JUMP_TILE * pDevice.tileWidth + (pDevice.tileWidth >> 1);
    }

    private static int barX() {
        return (JUMP_TILE + 1) * pDevice.tileWidth;
    }

    /** A foul or a knocked bar fails the attempt. */
    private static void foul(int[] p) {
        p[RUN_SPEED] = 0;
        disqualified = true;
        pCanvas.eventFailed = true;
    }

    /**
     * Ends the player's run. Meeting the standard qualifies a heat, or wins the medal event,
     * and scores the points.
     */
    private static void finish(boolean standardMet, int points) {
        raceFinished = true;
        if (standardMet) {
            pCanvas.eventActive = true;
            if (pCanvas.medalEvent) {
                pCanvas.winReady = true;
            }
            pCanvas.score += points;
        }
    }

    private static void drawEvent(Graphics g) {
        int mode = pCanvas.mode;
        int width = pDevice.lowScreenWidth;
        int height = (width >> 1) + pDevice.tileHeight;
        // The scene fills the clip pCanvas sets; the rows below it hold the HUD's messages.
        clearBelow(g, height);
        g.setClip(0, 0, width, height);
        g.setColor(0x88BBFF);
        g.fillRect(0, 0, width, GROUND_TOP);
        for (int x = -((scrollX >> 1) % 16); x < width; x += 16) {
            drawImage(g, scenery, x, GROUND_TOP, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (mode == 3) {
            g.setColor(0x2266DD);
            g.fillRect(0, GROUND_TOP, width, height - GROUND_TOP);
        } else {
            for (int y = GROUND_TOP; y < height; y += pDevice.tileHeight) {
                for (int x = -(scrollX % pDevice.tileWidth); x < width; x += pDevice.tileWidth) {
                    drawImage(g, tiles, x, y, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        g.setColor(0xFFFFFF);
        for (int i = 0; i < athletes.length; i++) {
            int lane = groundY - LANE_STEP * i + 2 - scrollY;
            g.drawLine(0, lane, width, lane);
        }

        if (mode <= 3) {
            drawImage(g, overlay, RACE_TILES[mode] * pDevice.tileWidth - scrollX, GROUND_TOP,
                Graphics.TOP | Graphics.HCENTER);
        }
        if (mode == 2) {
            for (int i = 0; i < HURDLE_COUNT; i++) {
                int hx = (FIRST_HURDLE_TILE + i * HURDLE_SPACING_TILES) * pDevice.tileWidth - scrollX;
                if (hurdlesDown[i]) {
                    g.setColor(0xFFFFFF);
                    g.fillRect(hx - 6, groundY - 3 - scrollY, 12, 3);
                } else {
                    drawImage(g, props, hx, groundY - scrollY, Graphics.BOTTOM | Graphics.HCENTER);
                }
            }
        } else if (mode == 4) {
            int board = JUMP_TILE * pDevice.tileWidth - scrollX;
            g.setColor(0xEEDD88);
            g.fillRect(board + pDevice.tileWidth, groundY - 2 - scrollY, 15 * pDevice.tileWidth, 6);
            g.setColor(0xFFFFFF);
            g.fillRect(board, groundY - 1 - scrollY, pDevice.tileWidth, 3);
        } else if (mode == 5) {
            int bar = barX() - scrollX;
            drawImage(g, props, bar, groundY - BAR_HEIGHT - scrollY, Graphics.BOTTOM | Graphics.HCENTER);
            drawImage(g, props, bar, groundY - scrollY, Graphics.BOTTOM | Graphics.HCENTER);
            g.setColor(0xFFFFFF);
            if (raceFinished && !pCanvas.eventActive) {
                g.fillRect(bar - 12, groundY - 2 - scrollY, 24, 2);
            } else {
                g.fillRect(bar - 12, groundY - BAR_HEIGHT - scrollY, 24, 2);
            }
        }

        for (int i = athletes.length - 1; i >= 0; i--) {
            int[] a = athletes[i];
            int x = a[X_POS] - scrollX;
            drawAthlete(g, x, a[Y_POS] - scrollY, i == playerIndex);
            if (mode == 3 && a[RUN_SPEED] > 0 && animFrame == 1) {
                drawImage(g, effects, x, a[Y_POS] - scrollY, Graphics.BOTTOM | Graphics.HCENTER);
            }
        }
    }

    /** Clears the rows from top down, which pCanvas's screen does not cover. */
    private static void clearBelow(Graphics g, int top) {
        g.setClip(0, 0, pDevice.lowScreenWidth, pDevice.screenHeight);
        g.setColor(0x1B3A5C);
        g.fillRect(0, top, pDevice.lowScreenWidth, pDevice.screenHeight - top);
    }

    /** An athlete with its feet at (x, y); the player wears a yellow marker. */
    private static void drawAthlete(Graphics g, int x, int y, boolean player) {
        drawImage(g, sprites, x, y - animFrame, Graphics.BOTTOM | Graphics.HCENTER);
        if (player) {
            g.setColor(0xFFFF00);
            g.fillTriangle(x - 4, y - 21, x + 4, y - 21, x, y - 16);
        }
    }

    private static void drawImage(Graphics g, Image image, int x, int y, int anchor) {
        if (image != null) {
            g.drawImage(image, x, y, anchor);
        }
    }
}
