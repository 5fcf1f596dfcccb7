/*
 * Describes one button of an arcade-style input device: a HidButton built from a type and a
 * display name that also carries one of the ARCADE_KEY_* codes below, 1 to 12, or 0 when
 * undefined.
 */
package com.ixrilia.zc.hid.android;

/**
 * ArcadeButton represent a single button on the Joystick Module.
 * 
 */
public class ArcadeButton extends HidButton
{
    public static final int ARCADE_KEY_UNDEFINED = 0;
    public static final int ARCADE_KEY_WE = 1;
    public static final int ARCADE_KEY_XZ = 2;
    public static final int ARCADE_KEY_AQ = 3;
    public static final int ARCADE_KEY_DC = 4;
    public static final int ARCADE_KEY_HR = 5;
    public static final int ARCADE_KEY_JN = 6;
    public static final int ARCADE_KEY_YT = 7;
    public static final int ARCADE_KEY_UF = 8;
    public static final int ARCADE_KEY_IM = 9;
    public static final int ARCADE_KEY_KP = 10;
    public static final int ARCADE_KEY_OG = 11;
    public static final int ARCADE_KEY_LV = 12;

    private final int arcadeKey_;


    public ArcadeButton(int knownType, String humanName, int arcadeKey)
    {
        // Every arcade button passes -1 as the third HidButton argument and keeps its arcade code
        // separately in arcadeKey_.
        super(knownType, humanName, -1);
        this.arcadeKey_ = arcadeKey;
    }
    
    public int getArcadeKey() {
        return arcadeKey_;
    }
}
