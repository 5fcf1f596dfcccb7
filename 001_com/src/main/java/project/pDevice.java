package project;

/**
 * Screen profile of the handset the game runs on: MicroEmulator's default device, a 176 x 220
 * full screen canvas whose bottom 16 rows hold the soft key bar (layout profile 9).
 */
public class pDevice {
    public static final int deviceProfile = 9;
    public static final int lowScreenWidth = 176;
    public static final int screenHeight = 220;
    public static final int tileWidth = 16;
    public static final int tileHeight = 16;
    public static final int doubleTileWidth = tileWidth * 2;
    /** Space above and below centred messages. */
    public static final int screenMargin = 8;
    public static final int bottomMargin = 16;
    /** The scrolling hint moves by half of this each frame. */
    public static final int textPadding = 8;
    /** The scene the game starts in; sound plays in the scene pMain.soundSceneIndex names. */
    public static final int startSceneIndex = 0;

    // The emulator's key codes for the joypad and the soft keys.
    public static final int keyUp = -1;
    public static final int keyDown = -2;
    public static final int keyLeft = -3;
    public static final int keyRight = -4;
    public static final int keyFire = -5;
    public static final int keySoftLeft = -6;
    public static final int keySoftRight = -7;
}
