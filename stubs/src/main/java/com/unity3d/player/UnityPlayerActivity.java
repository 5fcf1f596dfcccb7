package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the Unity engine's player activity, the host of a Unity game, which is not
 * rebuilt here: a plain Activity, whose members the plug-in's activity overrides and calls.
 */
public class UnityPlayerActivity extends Activity {
}
