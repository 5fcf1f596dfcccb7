/*
 * Wraps a Controller for a polling caller: connect and disconnect run either on the calling thread
 * or on a one-shot background thread, and failures are recorded in the error field rather than
 * thrown. The controller calls back into the listener methods, which write joystick axes, button
 * state, press and release flags and battery levels into plain arrays that other code reads. The
 * connected callback sizes those arrays from the controller's Configuration, so input that arrives
 * before the first connection is dropped; disconnected zeroes and resets them. cleanup waits for
 * pending threads, forces a disconnect and drops the controller, so it must be the last call made
 * on an instance.
 */
package com.ixrilia.zc.unity;

import android.util.Log;

import com.ixrilia.zc.Configuration;
import com.ixrilia.zc.Controller;
import com.ixrilia.zc.IStreamConnector;
import com.ixrilia.zc.event.BatteryEvent;
import com.ixrilia.zc.event.ButtonEvent;
import com.ixrilia.zc.event.ControllerEvent;
import com.ixrilia.zc.event.DisconnectEvent;
import com.ixrilia.zc.event.IButtonListener;
import com.ixrilia.zc.event.IJoystickListener;
import com.ixrilia.zc.event.IStatusListener;
import com.ixrilia.zc.event.JoystickEvent;

import java.io.IOException;

public class IxriliaController implements IJoystickListener, IButtonListener, IStatusListener
{
    private static final String TAG = "IxriliaUnityPlugin";

    /**
     * Created in the constructor with the given instance number and set to null by cleanup.
     */
    private Controller _controller = null;
    private Thread _connectThread = null;
    private Thread _disconnectThread = null;
    /**
     * Kept in a field so the background task started by connectAsync can read the connector passed
     * to the latest call.
     */
    private IStreamConnector _istreamConnector_connect = null;

    float[] x = null; // length == joystickCount
    float[] y = null; // length == joystickCount

    boolean[] buttonStatus = null; // length == buttonCount
    /**
     * The down and up flags latch a press or release; this class sets them only in the button
     * callbacks and clears them only on disconnect, and it only allocates and resets the prev
     * arrays.
     */
    boolean[] buttonDownFlag = null;
    boolean[] buttonUpFlag = null;
    boolean[] prevButtonDownFlag = null;
    boolean[] prevButtonUpFlag = null;

    /**
     * Written by the status callbacks, which do not take this object's lock; IsUnexpected keeps
     * the flag from the last DisconnectEvent.
     */
    boolean IsConnected = false;
    boolean IsUnexpected = false;

    /**
     * Slots follow the order in the comment; connected fills the last three from the configuration
     * and batteryUpdate refreshes all four.
     */
    int[] batteryStatus = new int[4]; // Current, Maximum, Minimum, Warning

    int joystickCount = 0;
    int buttonCount = 0;
    int[] buttonCode = null; // length == buttonCount
    String[] buttonLabel = null; // length == buttonCount

    static final int TYPE_UNKNOWN = 0;
    static final int TYPE_IXRILIA = 1;
    static final int TYPE_HID_GAMEPAD = 2;
    static final int TYPE_HID_KEYBOARD = 3;
    static final int TYPE_NOT_CHECKED_YET = -1;

    /**
     * Cached by getDeviceType and reset on disconnect, so each new connection is classified again.
     */
    int deviceType = TYPE_NOT_CHECKED_YET;

    static final int ERR_NONE = 0;
    static final int ERR_WHILE_CONNECTING = 1;
    static final int ERR_WHILE_DISCONNECTING = 2;
    static final int ERR_ALREADY_CONNECTED = 3;
    static final int ERR_SECURITY_EXCEPTION = 4;
    /**
     * Last failure code; each connect or disconnect attempt resets it to ERR_NONE before trying.
     */
    int error = ERR_NONE;


    /**
     * Registers this object for joystick, button and status callbacks on a new controller of type
     * GP1.
     */
    public IxriliaController(int instanceNumber)
    {
        _controller = new Controller(instanceNumber, Controller.TYPE_GP1);
        _controller.addJoystickListener(this);
        _controller.addButtonListener(this);
        _controller.addStatusListener(this);
    }


    /**
     * Blocks until the controller's connect returns. The three expected exceptions map to error
     * codes and a false result, and true only means that connect returned without throwing.
     */
    public synchronized boolean connect(IStreamConnector cnctr)
    {
        Log.i(TAG, "Going to actually fire connection!");

        error = ERR_NONE;

        try
        {
            _controller.connect(cnctr);
        }
        catch (SecurityException e)
        {
            // Be sure to look over the permissions needed before running!
            error = ERR_SECURITY_EXCEPTION;

            return false;
        }
        catch (IllegalStateException e)
        {
            // Tried to double-connect, that's a no-no.
            error = ERR_ALREADY_CONNECTED;

            return false;
        }
        catch (IOException e)
        {
            // Could not connect to the device.
            error = ERR_WHILE_CONNECTING;

            return false;
        }

        return true;
    }


    /**
     * Returns false without starting anything while an earlier connect thread is still alive.
     * Otherwise it returns true at once, before the attempt finishes, so callers read error and
     * IsConnected later to learn the outcome.
     */
    public synchronized boolean connectAsync(IStreamConnector cnctr)
    {
        Log.i(TAG, "Going to actually fire connection asynchronous!");

        if (_connectThread != null && _connectThread.isAlive())
        {
            return false;
        }

        _istreamConnector_connect = cnctr;

        Runnable task = new Runnable()
        {
            public void run()
            {
                // Runs on the new thread, so error is written outside the lock that connectAsync
                // held.
                error = ERR_NONE;

                try
                {
                    _controller.connect(_istreamConnector_connect);
                }
                catch (SecurityException e)
                {
                    // Be sure to look over the permissions needed before running!
                    error = ERR_SECURITY_EXCEPTION;
                }
                catch (IllegalStateException e)
                {
                    // Tried to double-connect, that's a no-no.
                    error = ERR_ALREADY_CONNECTED;
                }
                catch (IOException e)
                {
                    // Could not connect to the device.
                    error = ERR_WHILE_CONNECTING;
                }
            }
        };

        _connectThread = new Thread(task);
        _connectThread.start();

        return true;
    }


    /**
     * A failed disconnect only sets ERR_WHILE_DISCONNECTING; the state arrays are reset by the
     * disconnected callback, not here.
     */
    public synchronized void disconnect()
    {
        error = ERR_NONE;

        try
        {
            _controller.disconnect();
        }
        catch (IOException e)
        {
            error = ERR_WHILE_DISCONNECTING;
        }

    }


    public synchronized void disconnectAsync()
    {
        // A request made while a previous disconnect thread is still running is ignored without
        // any error code.
        if (_disconnectThread != null && _disconnectThread.isAlive())
        {
            return;
        }

        Runnable task = new Runnable()
        {
            public void run()
            {
                error = ERR_NONE;

                try
                {
                    _controller.disconnect();
                }
                catch (IOException e)
                {
                    error = ERR_WHILE_DISCONNECTING;
                }
            }
        };

        _disconnectThread = new Thread(task);
        _disconnectThread.start();
    }


    /**
     * Waits up to three seconds for each pending thread and ignores interruption. It then
     * disconnects if the controller is still connected and nulls the controller.
     */
    public synchronized void cleanup()
    {
        if (_connectThread != null && _connectThread.isAlive())
        {
            try
            {
                _connectThread.join(3000);
            }
            catch (InterruptedException e)
            {
            }
        }

        if (_disconnectThread != null && _disconnectThread.isAlive())
        {
            try
            {
                _disconnectThread.join(3000);
            }
            catch (InterruptedException e)
            {
            }
        }

        // Make sure the controller is no longer connected.
        if (_controller.isConnected())
        {
            try
            {
                _controller.disconnect();
            }
            catch (IOException e)
            {
            }
        }

        _controller = null;
    }


    /**
     * Implementation of IJoystickListener's method.
     */
    public void joystickMoved(JoystickEvent evt)
    {
        // The axis arrays stay null until the first connected callback sizes them.
        if (x == null || y == null) return;

        int joyID = evt.getJoystickID();

        // Events with joystick IDs outside the configured count are dropped.
        if (0 <= joyID && joyID < joystickCount)
        {
            // Raw values are divided by 127, so 127 maps to 1.0 and -64 to about -0.504. Y is
            // negated, so a raw 127 becomes -1.0.
            x[joyID] = ((float)evt.getX())/127.0f;
            y[joyID] = -(float)evt.getY()/127.0f;

            // Clamp the values that can fall outside [-1, 1].
            if (x[joyID] < -1.0f) x[joyID] = -1.0f;
            if (y[joyID] > 1.0f) y[joyID] = 1.0f;
        }
    }


    /**
     * Implementation of IButtonListener's method.
     */
    public void buttonPressed(ButtonEvent evt)
    {
        if (buttonStatus == null) return;

        int buttonID = evt.getButtonID();

        // Only IDs within the allocated button array are recorded; the down flag stays set after
        // release.
        if (0 <= buttonID && buttonID < buttonStatus.length)
        {
            buttonStatus[buttonID] = true;
            buttonDownFlag[buttonID] = true;
        }
    }


    /**
     * Implementation of IButtonListener's method.
     */
    public void buttonReleased(ButtonEvent evt)
    {
        if (buttonStatus == null) return;

        int buttonID = evt.getButtonID();

        if (0 <= buttonID && buttonID < buttonStatus.length)
        {
            buttonStatus[buttonID] = false;
            buttonUpFlag[buttonID] = true;
        }
    }


    /**
     * Implementation of IStatusListener's method.
     */
    public void batteryUpdate(BatteryEvent evt)
    {
        // Overwrites all four slots in the order Current, Maximum, Minimum, Warning.
        batteryStatus[0] = evt.getCurrentLevel();
        batteryStatus[1] = evt.getMaximumLevel();
        batteryStatus[2] = evt.getMinimumLevel();
        batteryStatus[3] = evt.getWarningLevel();
    }


    /**
     * Implementation of IStatusListener's method.
     */
    public void connected(ControllerEvent evt)
    {
        // Marks the controller connected before reading the configuration; a null configuration
        // undoes this below and records ERR_WHILE_CONNECTING.
        IsConnected = true;
        IsUnexpected = false;

        Configuration config = evt.getController().getConfiguration();

        if (config != null)
        {
            joystickCount = config.getJoystickCount();
            buttonCount = config.getButtonCount();

            // New arrays on each connection match the new counts and discard state left from a
            // previous device.
            x = new float[joystickCount];
            y = new float[joystickCount];

            buttonStatus = new boolean[buttonCount];
            buttonDownFlag = new boolean[buttonCount];
            buttonUpFlag = new boolean[buttonCount];
            prevButtonDownFlag = new boolean[buttonCount];
            prevButtonUpFlag = new boolean[buttonCount];

            batteryStatus[1] = config.getMaximumBatteryLevel();
            batteryStatus[2] = config.getMinimumBatteryLevel();
            batteryStatus[3] = config.getWarningBatteryLevel();

            buttonCode = new int[buttonCount];
            buttonLabel = new String[buttonCount];

            // Stores the game action and label for each index, parallel to buttonStatus.
            for (int i = 0; i < buttonCount; ++i)
            {
                buttonCode[i] = config.getButtonGameAction(i);
                buttonLabel[i] = config.getButtonLabel(i);
            }
        }
        else
        {
            Log.e("IxriliaController", "++++ Connected event. but Coniguration is null!! ++++");
            IsConnected = false;
            error = ERR_WHILE_CONNECTING; // internally used error code
        }
    }


    /**
     * Implementation of IStatusListener's method.
     */
    public void disconnected(DisconnectEvent evt)
    {
        IsConnected = false;
        IsUnexpected = evt.isUnexpected();

        // Zeroes the state using the counts from the last connection, before those counts are
        // cleared below.
        for (int i = 0; i < joystickCount; ++i)
        {
            x[i] = 0.0f;
            y[i] = 0.0f;
        }

        for (int i = 0; i < buttonCount; ++i)
        {
            buttonStatus[i] = false;
            buttonDownFlag[i] = false;
            buttonUpFlag[i] = false;
            prevButtonDownFlag[i] = false;
            prevButtonUpFlag[i] = false;
        }

        // While disconnected, all battery levels read as zero, including the configured limits.
        for (int i = 0; i < 4; ++i)
        {
            batteryStatus[i] = 0;
        }

        joystickCount = 0;
        buttonCount = 0;
        buttonCode = null;
        buttonLabel = null;

        // Makes the next getDeviceType call query the URI again.
        deviceType = TYPE_NOT_CHECKED_YET;
    }


    int getDeviceType()
    {
        if (deviceType == TYPE_NOT_CHECKED_YET)
        {
            String deviceURI = null;

            try
            {
                deviceURI = _controller.getDeviceUri();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            if (deviceURI != null)
            {
                if (deviceURI.startsWith("btspp:"))
                {
                    deviceType = TYPE_IXRILIA;
                }
                else
                if (deviceURI.startsWith("hid://gamepad/"))
                {
                    deviceType = TYPE_HID_GAMEPAD;
                }
                else
                if (deviceURI.startsWith("hid://keyboard/"))
                {
                    deviceType = TYPE_HID_KEYBOARD;
                }
                else
                {
                    Log.e(TAG, "Device type is unknown. URI = " + deviceURI);
                    deviceType = TYPE_UNKNOWN;
                }
            }
            else
            {
                Log.e(TAG, "Device URI is null.");
            }
        }

        return deviceType;
    }
}
