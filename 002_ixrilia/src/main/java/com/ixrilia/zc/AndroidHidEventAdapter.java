/*
 * Connects one Android input device, chosen by its device id, to a Controller by turning the
 * platform's key and motion callbacks into button and joystick events. connect() builds a
 * Configuration, either from a HidEventConfigure found by the device's name or from built-in
 * defaults and the device's motion ranges. It then registers the adapter with the shared manager
 * and fires a connection event. onKeyDown and onKeyUp map key codes to button ids through the
 * static keyCodeTable_, and onGenericMotionEvent scales axis values into signed 8-bit positions.
 * keyCodeTable_ is shared by every instance, so the most recent connect() sets the key mapping for
 * all adapters. On API 12 and later, a broadcast receiver reacts to USB detach and Bluetooth ACL
 * disconnect by kicking a Disconnector, which disconnects each adapter whose device id has
 * vanished.
 */
package com.ixrilia.zc;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.ixrilia.internal.AndroidLibUtil;
import com.ixrilia.zc.event.ButtonEvent;
import com.ixrilia.zc.hid.android.HidButton;
import com.ixrilia.zc.hid.android.HidEventAdapterManager;
import com.ixrilia.zc.hid.android.HidEventConfigure;
import com.ixrilia.zc.hid.android.HidEventConfigureManager;
import com.ixrilia.zc.hid.android.HidJoystick;
import com.ixrilia.zc.hid.android.IHidEventAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.logging.Logger;

/**
 * Native HID event stream connector class.
 *
 */
class AndroidHidEventAdapter extends EventAdapter implements IHidEventAdapter {

  ///////////KeyEvent constants added from API Level 12.
  
  private static final String TAG = AndroidHidEventAdapter.class.getSimpleName();
  private static final String TAG_REFLECTION = "DEBUG";
  private static final boolean DEBUG_REFLECTION = false;
  /**
   * D-pad key codes are fixed numbers rather than reflected fields, and they index keyCodeTable_
   * directly in setDefaultZKeyCodeTable.
   */
  static final int KEYCODE_DPAD_UP = 19;
  static final int KEYCODE_DPAD_DOWN = 20;
  static final int KEYCODE_DPAD_LEFT = 21;
  static final int KEYCODE_DPAD_RIGHT = 22;
  static final int KEYCODE_DPAD_CENTER = 23;
  /**
   * Each gamepad key code is read by name through KeyEvent_get, so it is 0 on platforms below
   * HONEYCOMB_MR1 or when the field cannot be read.
   */
  static final int KEYCODE_BUTTON_A = KeyEvent_get("KEYCODE_BUTTON_A");
  static final int KEYCODE_BUTTON_B = KeyEvent_get("KEYCODE_BUTTON_B");
  static final int KEYCODE_BUTTON_C = KeyEvent_get("KEYCODE_BUTTON_C");
  static final int KEYCODE_BUTTON_X = KeyEvent_get("KEYCODE_BUTTON_X");
  static final int KEYCODE_BUTTON_Y = KeyEvent_get("KEYCODE_BUTTON_Y");
  static final int KEYCODE_BUTTON_Z = KeyEvent_get("KEYCODE_BUTTON_Z");
  static final int KEYCODE_BUTTON_L1 = KeyEvent_get("KEYCODE_BUTTON_L1");
  static final int KEYCODE_BUTTON_R1 = KeyEvent_get("KEYCODE_BUTTON_R1");
  static final int KEYCODE_BUTTON_L2 = KeyEvent_get("KEYCODE_BUTTON_L2");
  static final int KEYCODE_BUTTON_R2 = KeyEvent_get("KEYCODE_BUTTON_R2");
  static final int KEYCODE_BUTTON_THUMBL = KeyEvent_get("KEYCODE_BUTTON_THUMBL");
  static final int KEYCODE_BUTTON_THUMBR = KeyEvent_get("KEYCODE_BUTTON_THUMBR");
  static final int KEYCODE_BUTTON_START = KeyEvent_get("KEYCODE_BUTTON_START");
  static final int KEYCODE_BUTTON_SELECT = KeyEvent_get("KEYCODE_BUTTON_SELECT");
  static final int KEYCODE_BUTTON_MODE = KeyEvent_get("KEYCODE_BUTTON_MODE");
  static final int KEYCODE_BUTTON_1 = KeyEvent_get("KEYCODE_BUTTON_1");
  static final int KEYCODE_BUTTON_2 = KeyEvent_get("KEYCODE_BUTTON_2");
  static final int KEYCODE_BUTTON_3 = KeyEvent_get("KEYCODE_BUTTON_3");
  static final int KEYCODE_BUTTON_4 = KeyEvent_get("KEYCODE_BUTTON_4");
  static final int KEYCODE_BUTTON_5 = KeyEvent_get("KEYCODE_BUTTON_5");
  static final int KEYCODE_BUTTON_6 = KeyEvent_get("KEYCODE_BUTTON_6");
  static final int KEYCODE_BUTTON_7 = KeyEvent_get("KEYCODE_BUTTON_7");
  static final int KEYCODE_BUTTON_8 = KeyEvent_get("KEYCODE_BUTTON_8");
  static final int KEYCODE_BUTTON_9 = KeyEvent_get("KEYCODE_BUTTON_9");
  static final int KEYCODE_BUTTON_10 = KeyEvent_get("KEYCODE_BUTTON_10");
  static final int KEYCODE_BUTTON_11 = KeyEvent_get("KEYCODE_BUTTON_11");
  static final int KEYCODE_BUTTON_12 = KeyEvent_get("KEYCODE_BUTTON_12");
  static final int KEYCODE_BUTTON_13 = KeyEvent_get("KEYCODE_BUTTON_13");
  static final int KEYCODE_BUTTON_14 = KeyEvent_get("KEYCODE_BUTTON_14");
  static final int KEYCODE_BUTTON_15 = KeyEvent_get("KEYCODE_BUTTON_15");
  static final int KEYCODE_BUTTON_16 = KeyEvent_get("KEYCODE_BUTTON_16");

  /**
   * Returns the named public static int field of KeyEvent, or 0 when the SDK level is below
   * HONEYCOMB_MR1 or the lookup fails. A failure only prints a stack trace, so static
   * initialisation goes on. When several constants come out as 0, setDefaultZKeyCodeTable writes
   * them all to slot 0 and the last one (ID_BUTTON_16) wins.
   */
  private static int KeyEvent_get(final String name) {
    int result = 0;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
      try {
        // A null receiver is accepted here because the field is static.
        result = KeyEvent.class.getField(name).getInt(null);
      } catch (final Exception e) {
        e.printStackTrace();
      }
    }
    return result;
  }

  private static final Logger log_ = Logger.getLogger(TAG);
  static {
    // With the global logger as parent and a null level, this logger's effective level follows the
    // global logger's.
    log_.setParent(Logger.getLogger("global"));
    log_.setLevel(null);  // inherit from parent
  }

  /**
   * The cast assumes the manager singleton is the Android implementation and fails with
   * ClassCastException during class initialisation otherwise. Its adapter list is the registry
   * that connect(), disconnect() and the Disconnector work on.
   */
  private static final AndroidHidEventAdapterManagerImpl manager_ = 
      (AndroidHidEventAdapterManagerImpl)HidEventAdapterManager.getInstance();
  /**
   * Disconnector retries are posted to the main looper, so delayed runs happen on the main thread.
   */
  private static Handler handler_ = new Handler(Looper.getMainLooper());
  /**
   * One shared Disconnector serves all adapters, and each kick() resets its retry budget.
   */
  private static final Disconnector disconnector_ = new Disconnector();
  /**
   * Polls the registered adapters until at least one reports that its device is gone, because a
   * broadcast can arrive while the device id is still listed.
   */
  private static class Disconnector implements Runnable{
    
    /**
     * Taken once from the manager when the Disconnector is created. run() locks on this list
     * object while it scans it.
     */
    private final List<IHidEventAdapter> adapters_ = manager_.getAdapters();
    private int trycnt_;
    
    public Disconnector() {
    }

    /**
     * Allows five delayed retries and does the first check at once on the caller's thread. That
     * gives up to six checks spread over about 1.25 s.
     */
    public void kick() {
      trycnt_ = 5;
      run();
    }

    @Override
    public void run() {
      // Becomes true if any adapter found its device missing and disconnected itself during this
      // pass.
      boolean dettached = false;
      synchronized (adapters_) {
        // With no adapters registered there is nothing to watch, so no retry is scheduled.
        if(adapters_.size() == 0) {
          return;
        }
        // A copy: a detached adapter removes itself from the list while it disconnects.
        for (final IHidEventAdapter adapter : new ArrayList<IHidEventAdapter>(adapters_)) {
          // Other IHidEventAdapter implementations in the shared list are left alone.
          if ((adapter instanceof AndroidHidEventAdapter) == false) {
            continue;
          }
          final AndroidHidEventAdapter hidAdapter = (AndroidHidEventAdapter)adapter;
          dettached |= hidAdapter.notifyUsbDeviceDetached();
        }
      }
      // Retries only while nothing detached. After kick(), trycnt_ goes 5, 4, 3, 2, 1, 0, with a
      // 250 ms delay before each rerun, and then polling stops.
      if (dettached == false && trycnt_ > 0) {
        Log.d(TAG, "tring to disconnect. trycnt=" + trycnt_);
        --trycnt_;
        handler_.postDelayed(this, 250);
      }
    }
  }
  
  static final String DEFAULT_NAME_GAMEPAD = "HID Game Pad";
  /**
   * Button ids serve as Configuration button indices and as zKeyState_ indices. They run 0x00 to
   * 0x26, which is 39 buttons.
   */
  static final int ID_BUTTON_A = 0x00;
  static final int ID_BUTTON_B = 0x01;
  static final int ID_BUTTON_C = 0x02;
  static final int ID_BUTTON_D = 0x03;
  static final int ID_BUTTON_E = 0x04;
  static final int ID_BUTTON_F = 0x05;
  static final int ID_BUTTON_G = 0x06;
  static final int ID_BUTTON_H = 0x07;
  static final int ID_BUTTON_UP = 0x08;
  static final int ID_BUTTON_DOWN = 0x09;
  static final int ID_BUTTON_LEFT = 0x0A;
  static final int ID_BUTTON_RIGHT = 0x0B;
  static final int ID_BUTTON_CENTER = 0x0C;
  static final int ID_BUTTON_L1 = 0x0D;
  static final int ID_BUTTON_R1 = 0x0E;
  static final int ID_BUTTON_L2 = 0x0F;
  static final int ID_BUTTON_R2 = 0x10;
  static final int ID_BUTTON_THUMBL = 0x11;
  static final int ID_BUTTON_THUMBR = 0x12;
  static final int ID_BUTTON_START = 0x13;
  static final int ID_BUTTON_SELECT = 0x14;
  static final int ID_BUTTON_MODE = 0x15;
  static final int ID_BUTTON_POWER = 0x16;
  static final int ID_BUTTON_1 = 0x17;
  static final int ID_BUTTON_2 = 0x18;
  static final int ID_BUTTON_3 = 0x19;
  static final int ID_BUTTON_4 = 0x1A;
  static final int ID_BUTTON_5 = 0x1B;
  static final int ID_BUTTON_6 = 0x1C;
  static final int ID_BUTTON_7 = 0x1D;
  static final int ID_BUTTON_8 = 0x1E;
  static final int ID_BUTTON_9 = 0x1F;
  static final int ID_BUTTON_10 = 0x20;
  static final int ID_BUTTON_11 = 0x21;
  static final int ID_BUTTON_12 = 0x22;
  static final int ID_BUTTON_13 = 0x23;
  static final int ID_BUTTON_14 = 0x24;
  static final int ID_BUTTON_15 = 0x25;
  static final int ID_BUTTON_16 = 0x26;
  /**
   * ID_BUTTON_16 is 0x26 (38), so the default layout declares 39 buttons.
   */
  private static final int DEFAULT_BUTTON_CNT = ID_BUTTON_16 + 1;

  /**
   * Indexed by Android key code, each entry holds a button id, or 254 for no button. onKeyDown and
   * onKeyUp read it.
   */
  private static final short[] keyCodeTable_;  // will be initialized in static block.
  /**
   * Pairs a joystick index with its HidJoystick axis description. It remembers the last
   * dead-zone-adjusted X and Y so unchanged motion events can be skipped.
   */
  private static class JoystickInfo {
    private final int Id;
    private final HidJoystick _HidJoystick;
    /**
     * Updated only by getXFromMotionEvent and getYFromMotionEvent, and holding dead-zone-adjusted
     * values, not scaled ones.
     */
    float prevX = 0;
    float prevY = 0;
    public JoystickInfo(int id, HidJoystick hidJoystick) {
      _HidJoystick = hidJoystick;
      Id = id;
    }
    int getId() {
      return Id;
    }
    HidJoystick getHidJoystick() {
      return _HidJoystick;
    }
    int getXAxisId() {
      return _HidJoystick.getXaxisId();
    }
    int getYAxisId() {
      return _HidJoystick.getYaxisId();
    }
    /**
     * Applies the flat dead zone to both axes: a value within ±flat becomes 0, and anything beyond
     * it moves toward zero by flat. With flat 0.1, raw 0.05 gives 0 and raw 0.6 gives 0.5. Returns
     * true if either result differs from the stored previous value. prevX and prevY are not
     * updated here.
     */
    boolean isMyMotionContainedInMotionEvent(MotionEvent motionEvent) {
      float posX = MotionEventZC.getAxisValue(motionEvent, _HidJoystick.getXaxisId());
      if (posX < 0) {
        posX = (posX < -1 * _HidJoystick.getFlatX()) ? (posX + _HidJoystick.getFlatX()) : 0;
      } else if (posX > 0) {
        posX = (posX > _HidJoystick.getFlatX()) ? (posX - _HidJoystick.getFlatX()) : 0;
      } else {
        posX = 0;
      }
      float posY = MotionEventZC.getAxisValue(motionEvent, _HidJoystick.getYaxisId());
      if (posY < 0) {
        posY = (posY < -1 * _HidJoystick.getFlatY()) ? (posY + _HidJoystick.getFlatY()) : 0;
      } else if (posY > 0) {
        posY = (posY > _HidJoystick.getFlatY()) ? (posY - _HidJoystick.getFlatY()) : 0;
      } else {
        posY = 0;
      }
      
      if (prevX == posX && prevY == posY) {
        return false;
      } else {
        return true;
      }
    }
    /**
     * Applies the same dead zone, stores the result in prevX, then divides by the travel left
     * after the dead zone and clamps to [-1, 1]. With max 1 and flat 0.1, raw 0.6 becomes 0.5,
     * then 0.5 / 0.9 ≈ 0.556. With min -1, raw -1 becomes -0.9, then -1. A side with no positive
     * remaining range yields 0.
     */
    float getXFromMotionEvent(MotionEvent motionEvent) {
      float posX = MotionEventZC.getAxisValue(motionEvent, _HidJoystick.getXaxisId());
      if (posX < 0) {
        posX = (posX < -1 * _HidJoystick.getFlatX()) ? (posX + _HidJoystick.getFlatX()) : 0;
      } else if (posX > 0) {
        posX = (posX > _HidJoystick.getFlatX()) ? (posX - _HidJoystick.getFlatX()) : 0;
      } else {
        posX = 0;
      }
      // Storing the unscaled value keeps prevX comparable with what
      // isMyMotionContainedInMotionEvent computes.
      prevX = posX;
      if (posX < 0) {
        if (_HidJoystick.getMinX() < 0 && (-1 * _HidJoystick.getMinX()) - Math.abs(_HidJoystick.getFlatX()) > 0) {
          posX = posX * (1 / (-1 * _HidJoystick.getMinX() - Math.abs(_HidJoystick.getFlatX())));
          posX = (posX < -1) ? -1 : posX;
        } else {
          posX = 0;
        }
      } else if (posX > 0) {
        if (_HidJoystick.getMaxX() > 0 && _HidJoystick.getMaxX() - Math.abs(_HidJoystick.getFlatX()) > 0) {
          posX = posX * (1 / (_HidJoystick.getMaxX() - Math.abs(_HidJoystick.getFlatX())));
          posX = (posX > 1) ? 1 : posX;
        } else {
          posX = 0;
        }
      }
      return posX;
    }
    /**
     * Mirrors getXFromMotionEvent for the Y axis, using the Y flat, min and max and updating
     * prevY.
     */
    float getYFromMotionEvent(MotionEvent motionEvent) {
      float posY = MotionEventZC.getAxisValue(motionEvent, _HidJoystick.getYaxisId());
      if (posY < 0) {
        posY = (posY < -1 * _HidJoystick.getFlatY()) ? (posY + _HidJoystick.getFlatY()) : 0;
      } else if (posY > 0) {
        posY = (posY > _HidJoystick.getFlatY()) ? (posY - _HidJoystick.getFlatY()) : 0;
      } else {
        posY = 0;
      }
      prevY = posY;
      if (posY < 0) {
        if (_HidJoystick.getMinY() < 0 && (-1 * _HidJoystick.getMinY()) - Math.abs(_HidJoystick.getFlatY()) > 0) {
          posY = posY * (1 / (-1 * _HidJoystick.getMinY() - Math.abs(_HidJoystick.getFlatY())));
          posY = (posY < -1) ? -1 : posY;
        } else {
          posY = 0;
        }
      } else if (posY > 0) {
        if (_HidJoystick.getMaxY() > 0 && _HidJoystick.getMaxY() - Math.abs(_HidJoystick.getFlatY()) > 0) {
          posY = posY * (1 / (_HidJoystick.getMaxY() - Math.abs(_HidJoystick.getFlatY())));
          posY = (posY > 1) ? 1 : posY;
        } else {
          posY = 0;
        }
      }
      return posY;
    }
    /**
     * The four bound getters report normalised limits: -1 or 1 when the axis has a nonzero minimum
     * or maximum, otherwise 0. onGenericMotionEvent turns them into -128, 127 or 0.
     */
    float getXmin() {
      if (_HidJoystick.getMinX() != 0) {
        return -1;
      } else {
        return 0;
      }
    }
    float getXmax() {
      if (_HidJoystick.getMaxX() != 0) {
        return 1;
      } else {
        return 0;
      }
    }
    float getYmin() {
      if (_HidJoystick.getMinY() != 0) {
        return -1;
      } else {
        return 0;
      }
    }
    float getYmax() {
      if (_HidJoystick.getMaxY() != 0) {
        return 1;
      } else {
        return 0;
      }
    }
  }

  /**
   * when return null, another connector should be used. 
   */
  static IStreamConnector createInstance(final String uri, final String name) {
    log_.info("createInstance() " + uri + ',' + name);
    if (uri.startsWith("hid://gamepad/") == false) {
      return null;
    }
    final String strId = uri.substring("hid://gamepad/".length());
    // The suffix must be a decimal int, or Integer.valueOf throws NumberFormatException. This path
    // does not check that the device exists, and connect() looks it up later.
    final int id = Integer.valueOf(strId);
    return new AndroidHidEventAdapter(uri, id, name);
  }

  AndroidHidEventAdapter(final int id, final String name) {
    log_.info("<init> " + id + ',' + name);
    throwIfIdNotExist(id);
    uri_ = "hid://gamepad/" + id;
    id_ = id;
    name_ = name;
  }

  /**
   * Keeps the URI exactly as given, with no device existence check.
   */
  private AndroidHidEventAdapter(final String uri, final int id, final String name) {
    uri_ = uri;
    id_ = id;
    name_ = name;
  }

  private static void throwIfIdNotExist(final int id) {
    if (checkIdExist(id) == false) {
      throw new IllegalArgumentException(STR_NOT_FOUND + id);
    }
  }
  private static final String STR_NOT_FOUND = "device not found for id:";

  /**
   * Linear scan of the input device ids present at the time of the call.
   */
  private static boolean checkIdExist(final int id) {
    for (final int foundId : InputDeviceZC.getDeviceIds()) {
      if (foundId == id) {
        return true;
      }
    }
    return false;
  }

  public String getName() { return name_; }
  public String getUri() throws IOException { return uri_; }
  /**
   * Must be called before connect(), and again after disconnect(), which clears the controller.
   */
  void setController(final Controller zc) { zc_ = zc; }

  public void connect() throws SecurityException, IOException {
    log_.info("connect() " + uri_ + ", " + id_ + ", " + name_);
    // A controller is required because configuration and events are delivered through it.
    if (zc_ == null) {
      throw new IllegalStateException("must set controller before connecting");
    }

    // Check if this ID is already in use
    synchronized(manager_.getAdapters()) {
      // Refuses a second connection for a device id that another registered Android adapter
      // already holds, by throwing IOException.
      for (final IHidEventAdapter adapter : manager_.getAdapters()) {
        if ((adapter instanceof AndroidHidEventAdapter) == false) {
          continue;
        }
        final AndroidHidEventAdapter hidAdapter = (AndroidHidEventAdapter)adapter;
        if (hidAdapter.id_ == id_) {
          throw new IOException("id(" + id_ + ") is using");
        }
      }
    }
    // check id
    final InputDeviceZC dev = InputDeviceZC.getDevice(id_);
    // The device can vanish between construction and connect(), so it is looked up again here.
    if (dev == null) {
      throw new IOException(STR_NOT_FOUND + id_);
    }
    final String devName = dev.getName();
    
    
    // Load Default Configuration and look for an appropriate configuration by device name
    if (HidEventConfigureManager.loadDefaultConfiguration() == false) {
      // A failure to load the defaults is only logged, and the lookup by name still runs.
      Log.w(TAG, "loadDefaultConfigureation() return false.");
    }
    
    // Looks for a configuration matching the device name. If none matches, it falls back to the
    // entry named "default". If that is missing too, the fully built-in layout is used.
    hidEventConfigure_ =
        HidEventConfigureManager.findForInputDeviceName(devName);

    if(hidEventConfigure_ == null) {
      hidEventConfigure_ = HidEventConfigureManager.findForInputDeviceName("default");
    }

    // A fresh Configuration is built on every connect and handed to the controller once filled.
    final Configuration zcConf = new Configuration();
    
    // set button configuration
    if (hidEventConfigure_ != null) { // found configuration for this device
      Log.i(TAG, "Found Setting " + hidEventConfigure_.getInputDeviceNameSet());
      // With a custom button list, button i takes its game action and label from HidButton i, and
      // that button's Android key code maps to i. Keys not listed stay unassigned and are ignored.
      // Each key code must be below keyCodeTable_.length, or the write throws
      // ArrayIndexOutOfBoundsException.
      if (hidEventConfigure_.getButtonList() != null && hidEventConfigure_.getButtonList().size() > 0) {
        Log.i(TAG, "ButtonList size = " + hidEventConfigure_.getButtonList().size() + " > 0");
        zcConf.setButtonCount(hidEventConfigure_.getButtonList().size());
        List<HidButton> list = hidEventConfigure_.getButtonList();
        // The static table is reset first so mappings from an earlier connect() do not leak in.
        initZKeyCodeTable();
        for (short i = 0; i < list.size(); i++) {
          HidButton buttonSetting = list.get(i);
          zcConf.setButtonGameAction(i, buttonSetting.getButtonCode());
          zcConf.setButtonLabel(i, buttonSetting.getLabel());
          // When two entries share a key code, the later entry's index wins.
          keyCodeTable_[buttonSetting.getAndroidKeyCode()] = i;
        }
      } else { //if not assigned, default button assign
        Log.i(TAG, "ButtonList is null or empty");
        setDefaultZKeyCodeTable();
        setDefaultButtonConf(zcConf);
      }

      // set joystick configuration
      if (hidEventConfigure_.getJoystickList() != null && hidEventConfigure_.getJoystickList().size() > 0) {
        // Each configured HidJoystick becomes one JoystickInfo whose index is its position in the
        // list.
        Log.i(TAG, "JoystickList size = " + hidEventConfigure_.getJoystickList().size() + " > 0");
        _joystickInfoList = new Vector<JoystickInfo>();
        List<HidJoystick> list = hidEventConfigure_.getJoystickList();
        for (short i = 0; i < list.size(); i++) {
          HidJoystick joystickSetting = list.get(i);
          JoystickInfo joystickInfo = new JoystickInfo(i, joystickSetting);
          _joystickInfoList.add(joystickInfo);
        }                
        zcConf.setJoystickCount(hidEventConfigure_.getJoystickList().size());
      } else { // if not assigned, default joystick assign
        Log.i(TAG, "JoystickList is null or empty");
        // Joysticks are derived from the device's own motion ranges when the configuration lists
        // none.
        setDefaultJoystickConf(zcConf, dev);
      }
    } else {  // if not found configuration for this device
      // No configuration matched at all, so both buttons and joysticks use the built-in defaults.
      Log.i(TAG, "Not found configuration.");
      // Use original button and joystick configuration
      setDefaultZKeyCodeTable();
      setDefaultButtonConf(zcConf);
      setDefaultJoystickConf(zcConf, dev);
    }

    zcConf.setModelName(devName);
    
    // Every joystick reports 8 bits per sample, which matches the -128..127 values sent by
    // onGenericMotionEvent.
    for (int i = zcConf.getJoystickCount() - 1; i >= 0; --i) {
        zcConf.setJoystickBitsPerSample(i, 8);
    }

    zcConf.setPlatformId(0xF000);
    zcConf.setModelId(0);
    // The library version must have at least three dot-separated integer parts. Fewer parts throw
    // ArrayIndexOutOfBoundsException, and a non-numeric part throws NumberFormatException. For
    // example, "1.4.2" gives major 1, minor 4 and revision 2.
    final String[] versions = Controller.getLibraryVersion().split("\\.");
    zcConf.setFirmwareVersionMajor(Integer.valueOf(versions[0]));
    zcConf.setFirmwareVersionMinor(Integer.valueOf(versions[1]));
    zcConf.setFirmwareVersionRevision(Integer.valueOf(versions[2]));

    zcConf.setProtocolVersionMajor(1);
    zcConf.setProtocolVersionMinor(2);
    zcConf.setProtocolVersionRevision(1);

    // The battery range is reported as 0 to 0xFFFF with a warning level of 0.
    zcConf.setMaximumBatteryLevel(0xFFFF);
    zcConf.setWarningBatteryLevel(0);
    zcConf.setMinimumBatteryLevel(0);
    // The configuration is set before the adapter is marked connected and registered, and the
    // connection event fires last.
    zc_.setConfiguration(zcConf);

    // add this to connection list
    isConnected_ = true;
    manager_.addHidEventAdapter(this);
    zc_.fire_connectionEvent(zcConf);
  }

  private static void setButtonCodeAndLabel(final Configuration zcConf, final int conf_byte, final int conf_code,
      final String conf_label) {
    zcConf.setButtonGameAction(conf_byte, conf_code);
    zcConf.setButtonLabel(conf_byte, conf_label);
  }

  /**
   * Declares all 39 default buttons, pairing each ID_BUTTON_* index with the ButtonEvent action of
   * the same name and a short label.
   */
  private void setDefaultButtonConf(Configuration zcConf) {
    zcConf.setButtonCount(DEFAULT_BUTTON_CNT);
    // button id, game action code, label
    setButtonCodeAndLabel(zcConf, ID_BUTTON_A, ButtonEvent.BUTTON_A, "A");
    setButtonCodeAndLabel(zcConf, ID_BUTTON_B, ButtonEvent.BUTTON_B, "B");
    setButtonCodeAndLabel(zcConf, ID_BUTTON_C, ButtonEvent.BUTTON_C, "C");
    setButtonCodeAndLabel(zcConf, ID_BUTTON_D, ButtonEvent.BUTTON_D, "D");
    setButtonCodeAndLabel(zcConf, ID_BUTTON_E, ButtonEvent.BUTTON_E, "E");
    setButtonCodeAndLabel(zcConf, ID_BUTTON_F, ButtonEvent.BUTTON_F, "F");
    setButtonCodeAndLabel(zcConf, ID_BUTTON_G, ButtonEvent.BUTTON_G, "G");
    setButtonCodeAndLabel(zcConf, ID_BUTTON_H, ButtonEvent.BUTTON_H, "H");
    setButtonCodeAndLabel(zcConf, ID_BUTTON_UP, ButtonEvent.BUTTON_UP, "UP");
    setButtonCodeAndLabel(zcConf, ID_BUTTON_DOWN, ButtonEvent.BUTTON_DOWN, "DOWN");
    setButtonCodeAndLabel(zcConf, ID_BUTTON_LEFT, ButtonEvent.BUTTON_LEFT, "LEFT");
    setButtonCodeAndLabel(zcConf, ID_BUTTON_RIGHT, ButtonEvent.BUTTON_RIGHT, "RIGHT");
    setButtonCodeAndLabel(zcConf, ID_BUTTON_CENTER, ButtonEvent.BUTTON_CENTER, "CENTER");
    setButtonCodeAndLabel(zcConf, ID_BUTTON_L1, ButtonEvent.BUTTON_L1, "L1");
    setButtonCodeAndLabel(zcConf, ID_BUTTON_R1, ButtonEvent.BUTTON_R1, "R1");
    setButtonCodeAndLabel(zcConf, ID_BUTTON_L2, ButtonEvent.BUTTON_L2, "L2");
    setButtonCodeAndLabel(zcConf, ID_BUTTON_R2, ButtonEvent.BUTTON_R2, "R2");
    setButtonCodeAndLabel(zcConf, ID_BUTTON_THUMBL, ButtonEvent.BUTTON_THUMBL, "THUMBL");
    setButtonCodeAndLabel(zcConf, ID_BUTTON_THUMBR, ButtonEvent.BUTTON_THUMBR, "THUMBR");
    setButtonCodeAndLabel(zcConf, ID_BUTTON_START, ButtonEvent.BUTTON_START, "START");
    setButtonCodeAndLabel(zcConf, ID_BUTTON_SELECT, ButtonEvent.BUTTON_SELECT, "SELECT");
    setButtonCodeAndLabel(zcConf, ID_BUTTON_MODE, ButtonEvent.BUTTON_MODE, "MODE");
    setButtonCodeAndLabel(zcConf, ID_BUTTON_POWER, ButtonEvent.BUTTON_POWER, "POWER");
    setButtonCodeAndLabel(zcConf, ID_BUTTON_1, ButtonEvent.BUTTON_1, "1");
    setButtonCodeAndLabel(zcConf, ID_BUTTON_2, ButtonEvent.BUTTON_2, "2");
    setButtonCodeAndLabel(zcConf, ID_BUTTON_3, ButtonEvent.BUTTON_3, "3");
    setButtonCodeAndLabel(zcConf, ID_BUTTON_4, ButtonEvent.BUTTON_4, "4");
    setButtonCodeAndLabel(zcConf, ID_BUTTON_5, ButtonEvent.BUTTON_5, "5");
    setButtonCodeAndLabel(zcConf, ID_BUTTON_6, ButtonEvent.BUTTON_6, "6");
    setButtonCodeAndLabel(zcConf, ID_BUTTON_7, ButtonEvent.BUTTON_7, "7");
    setButtonCodeAndLabel(zcConf, ID_BUTTON_8, ButtonEvent.BUTTON_8, "8");
    setButtonCodeAndLabel(zcConf, ID_BUTTON_9, ButtonEvent.BUTTON_9, "9");
    setButtonCodeAndLabel(zcConf, ID_BUTTON_10, ButtonEvent.BUTTON_10, "10");
    setButtonCodeAndLabel(zcConf, ID_BUTTON_11, ButtonEvent.BUTTON_11, "11");
    setButtonCodeAndLabel(zcConf, ID_BUTTON_12, ButtonEvent.BUTTON_12, "12");
    setButtonCodeAndLabel(zcConf, ID_BUTTON_13, ButtonEvent.BUTTON_13, "13");
    setButtonCodeAndLabel(zcConf, ID_BUTTON_14, ButtonEvent.BUTTON_14, "14");
    setButtonCodeAndLabel(zcConf, ID_BUTTON_15, ButtonEvent.BUTTON_15, "15");
    setButtonCodeAndLabel(zcConf, ID_BUTTON_16, ButtonEvent.BUTTON_16, "16");
  }
  
  /**
   * Groups the device's axes into joysticks in this order: X/Y, Z/RZ, HAT_X/HAT_Y, then LTRIGGER
   * alone and RTRIGGER alone. The index grows only when a group is found. Each found range is
   * removed from the list, and every leftover range becomes its own joystick. For example, a
   * device with X, Y, Z, RZ, HAT_X and HAT_Y yields joysticks 0, 1 and 2 and a count of 3.
   */
  private void setDefaultJoystickConf(Configuration zcConf, InputDeviceZC dev) {
    List<InputDeviceZC.MotionRangeZC> list = dev.getMotionRanges();
    _joystickInfoList = new Vector<JoystickInfo>();
    int id = 0;
    // MotionEvent.AXIS_X/Y
    if(_searchMotionRanges(id, list, MotionEventZC.AXIS_X, MotionEventZC.AXIS_Y)) {
      ++id;
    }
    // Z/RZ
    if(_searchMotionRanges(id, list, MotionEventZC.AXIS_Z, MotionEventZC.AXIS_RZ)) {
      ++id;
    }
    // HAT_X/Y
    if(_searchMotionRanges(id, list, MotionEventZC.AXIS_HAT_X, MotionEventZC.AXIS_HAT_Y)) {
      ++id;
    }
    // LTRIGGER, RTRIGGER
    if(_searchMotionRanges(id, list, MotionEventZC.AXIS_LTRIGGER, -1)) {
      ++id;
    }
    if(_searchMotionRanges(id, list, MotionEventZC.AXIS_RTRIGGER, -1)) {
      ++id;
    }

    // add each remaining axis as its own joystick
    for(InputDeviceZC.MotionRangeZC range : list) {
      HidJoystick hidJoystick = new HidJoystick(range.getAxis(), range.getMax(), range.getMin(), range.getFlat(), -1,
          0, 0, 0);
      JoystickInfo info = new JoystickInfo(id++, hidJoystick);
      _joystickInfoList.add(info);
    }
    zcConf.setJoystickCount(id);
  }
  /**
   * Finds the ranges for axisX and axisY, where -1 means the axis has no partner. The first one
   * found creates a JoystickInfo with index id, and the second is merged into it by looking up the
   * partner axis. Returns true if either axis was found.
   */
  private boolean _searchMotionRanges(int id, List<InputDeviceZC.MotionRangeZC> list, int axisX, int axisY) {
    boolean ret = false;
    InputDeviceZC.MotionRangeZC bufRangeX = null;
    InputDeviceZC.MotionRangeZC bufRangeY = null;
    for(InputDeviceZC.MotionRangeZC range : list) {
      if(range.getAxis() == axisX) {
        if(axisY != -1) {
          JoystickInfo joyInfo = _searchJoystickInfoList(axisY);
          if(joyInfo != null) {
            joyInfo.getHidJoystick().setXaxisInfo(range.getAxis(), range.getMax(), range.getMin(), range.getFlat());
            ret = true;
            bufRangeX = range;
            continue;
          }
        }
        HidJoystick hidJoystick = new HidJoystick();
        hidJoystick.setXaxisInfo(range.getAxis(), range.getMax(), range.getMin(), range.getFlat());
        JoystickInfo info = new JoystickInfo(id, hidJoystick);
        _joystickInfoList.add(info);
        bufRangeX = range;
        ret = true;
      } else if(range.getAxis() == axisY) {
        if(axisX != -1) {
          JoystickInfo joyInfo = _searchJoystickInfoList(axisX);
          if(joyInfo != null) {
            joyInfo.getHidJoystick().setYaxisInfo(range.getAxis(), range.getMax(), range.getMin(), range.getFlat());
            bufRangeY = range;
            ret = true;
            continue;
          }
        }
        HidJoystick hidJoystick = new HidJoystick();
        hidJoystick.setYaxisInfo(range.getAxis(), range.getMax(), range.getMin(), range.getFlat());
        JoystickInfo info = new JoystickInfo(id, hidJoystick);
        _joystickInfoList.add(info);
        bufRangeY = range;
        ret = true;
      }
    }
    // Matched ranges are removed only after the loop, because removing inside the for-each would
    // throw ConcurrentModificationException.
    if(bufRangeX != null) {
      list.remove(bufRangeX);
    }
    if(bufRangeY != null) {
      list.remove(bufRangeY);
    }
    return ret;
  }
  /**
   * Returns the first joystick whose X or Y axis id equals key, or null if none does.
   */
  private JoystickInfo _searchJoystickInfoList(int key) {
    for(JoystickInfo info : _joystickInfoList) {
      if((info.getXAxisId() == key) || (info.getYAxisId() == key)) {
        return info;
      }
    }
    return null;
  }

  /**
   * Resets the whole shared table, which drops the mapping for every adapter, not just the one
   * connecting. 254 lies outside zKeyState_'s 253 slots.
   */
  private static void initZKeyCodeTable() {
    final int size = keyCodeTable_.length;
    for(int i = 0; i < size; i++) {
      keyCodeTable_[i] = 254;  // 254 marks an unassigned key code
    }
  }

  /**
   * On top of the D-pad, the face keys A, B, X and Y map to button ids 0 to 3, C maps to F and Z
   * maps to E. No key maps to G, H or POWER.
   */
  private static void setDefaultZKeyCodeTable() {
    initZKeyCodeTable();
    // set keyCodeTable_ for hid interface
    keyCodeTable_[KEYCODE_DPAD_UP] = ID_BUTTON_UP;
    keyCodeTable_[KEYCODE_DPAD_DOWN] = ID_BUTTON_DOWN;
    keyCodeTable_[KEYCODE_DPAD_LEFT] = ID_BUTTON_LEFT;
    keyCodeTable_[KEYCODE_DPAD_RIGHT] = ID_BUTTON_RIGHT;
    keyCodeTable_[KEYCODE_DPAD_CENTER] = ID_BUTTON_CENTER;
    keyCodeTable_[KEYCODE_BUTTON_A] = ID_BUTTON_A;
    keyCodeTable_[KEYCODE_BUTTON_B] = ID_BUTTON_B;
    keyCodeTable_[KEYCODE_BUTTON_C] = ID_BUTTON_F;
    keyCodeTable_[KEYCODE_BUTTON_X] = ID_BUTTON_C;
    keyCodeTable_[KEYCODE_BUTTON_Y] = ID_BUTTON_D;
    keyCodeTable_[KEYCODE_BUTTON_Z] = ID_BUTTON_E;
    keyCodeTable_[KEYCODE_BUTTON_L1] = ID_BUTTON_L1;
    keyCodeTable_[KEYCODE_BUTTON_R1] = ID_BUTTON_R1;
    keyCodeTable_[KEYCODE_BUTTON_L2] = ID_BUTTON_L2;
    keyCodeTable_[KEYCODE_BUTTON_R2] = ID_BUTTON_R2;
    keyCodeTable_[KEYCODE_BUTTON_THUMBL] = ID_BUTTON_THUMBL;
    keyCodeTable_[KEYCODE_BUTTON_THUMBR] = ID_BUTTON_THUMBR;
    keyCodeTable_[KEYCODE_BUTTON_START] = ID_BUTTON_START;
    keyCodeTable_[KEYCODE_BUTTON_SELECT] = ID_BUTTON_SELECT;
    keyCodeTable_[KEYCODE_BUTTON_MODE] = ID_BUTTON_MODE;
    keyCodeTable_[KEYCODE_BUTTON_1] = ID_BUTTON_1;
    keyCodeTable_[KEYCODE_BUTTON_2] = ID_BUTTON_2;
    keyCodeTable_[KEYCODE_BUTTON_3] = ID_BUTTON_3;
    keyCodeTable_[KEYCODE_BUTTON_4] = ID_BUTTON_4;
    keyCodeTable_[KEYCODE_BUTTON_5] = ID_BUTTON_5;
    keyCodeTable_[KEYCODE_BUTTON_6] = ID_BUTTON_6;
    keyCodeTable_[KEYCODE_BUTTON_7] = ID_BUTTON_7;
    keyCodeTable_[KEYCODE_BUTTON_8] = ID_BUTTON_8;
    keyCodeTable_[KEYCODE_BUTTON_9] = ID_BUTTON_9;
    keyCodeTable_[KEYCODE_BUTTON_10] = ID_BUTTON_10;
    keyCodeTable_[KEYCODE_BUTTON_11] = ID_BUTTON_11;
    keyCodeTable_[KEYCODE_BUTTON_12] = ID_BUTTON_12;
    keyCodeTable_[KEYCODE_BUTTON_13] = ID_BUTTON_13;
    keyCodeTable_[KEYCODE_BUTTON_14] = ID_BUTTON_14;
    keyCodeTable_[KEYCODE_BUTTON_15] = ID_BUTTON_15;
    keyCodeTable_[KEYCODE_BUTTON_16] = ID_BUTTON_16;
    
  }

  /**
   * Byte-stream reads and writes are refused with an unchecked exception, because input arrives
   * through the key and motion callbacks.
   */
  public byte[] read(final byte[] bytesToRead) throws IOException {
    throw new UnsupportedOperationException();
  }

  public void write(final byte[] dataToWrite) throws IOException {
    throw new UnsupportedOperationException();
  }

  public boolean isConnected() {
    return isConnected_;
  }

  /**
   * Does nothing if already disconnected. Otherwise it unregisters the adapter, clears the flag,
   * fires the disconnection event and drops the controller, so a later connect() needs
   * setController() first.
   */
  public void disconnect() throws IOException {
    log_.fine("disconnect() isConnected=" + isConnected_);
    if (isConnected_ == false) {
      return;
    }
    manager_.removeHidEventAdapter(this);
    isConnected_ = false;
    zc_.fire_disconnectionEvent();
    zc_ = null;
  }

  public boolean supportsAsyncReading() throws IOException {
    log_.info("supportsAsyncReading()");
    return false;
  }

  /**
   * Always throws, consistent with supportsAsyncReading() returning false.
   */
  public void setAsyncReadListener(final IAsyncReadListener listener) throws IOException {
    throw new IOException();  // reading is not supported
  }

  @Override
  public boolean onGenericMotionEvent(final MotionEvent motionEvent) {
    // Events from other devices return false so other handlers can take them.
    if (id_ != motionEvent.getDeviceId()) {
      return false;
    }
    if(_joystickInfoList != null) {
      // Only joysticks whose dead-zone values changed are reported. A normalised position is
      // multiplied by 127 when positive and 128 otherwise, truncating toward zero, so 0.5 gives 63
      // and -1 gives -128.
      for(final JoystickInfo joy : _joystickInfoList) {
        if(joy.isMyMotionContainedInMotionEvent(motionEvent) == false) {
          continue;
        }
        if(zc_.getType() == 0 && joy.getId() != 0) {  // controller type 0 reports only the first joystick
          continue;
        }
  
        // These calls update prevX and prevY, so an identical next event is skipped.
        final float flickList_x = joy.getXFromMotionEvent(motionEvent);
        final float flickList_y = joy.getYFromMotionEvent(motionEvent);
        int signedFlickPosX = 0;
        int signedFlickPosY = 0;
        if(flickList_x > 0) {
          signedFlickPosX = (int)(127 * flickList_x);
        } else {
          signedFlickPosX = (int)(128 * flickList_x);
        }
        if(flickList_y > 0) {
          signedFlickPosY = (int)(127 * flickList_y);
        } else {
          signedFlickPosY = (int)(128 * flickList_y);
        }
        zc_.fire_joystickMoved(joy.getId(), signedFlickPosX, signedFlickPosY,
          (int)(128 * joy.getXmin()), (int)(127 * joy.getXmax()), 
          (int)(128 * joy.getYmin()), (int)(127 * joy.getYmax())); 
      }
    } else { // if assigned default
      // The list is null only before connect() has run, since every branch of connect() assigns
      // it. Here the event's raw X and Y are scaled the same way and sent as joystick 0.
      final float flickX = motionEvent.getX();
      final float flickY = motionEvent.getY();
      int signedFlickPosX = 0;
      int signedFlickPosY = 0;
      if(flickX > 0) {
        signedFlickPosX = (int)(127 * flickX);
      } else {
        signedFlickPosX = (int)(128 * flickX);
      }
      if(flickY > 0) {
        signedFlickPosY = (int)(127 * flickY);
      } else {
        signedFlickPosY = (int)(128 * flickY);
      }
      zc_.fire_joystickMoved(0, signedFlickPosX, signedFlickPosY, -128, 127, -128, 127); 
    }
    // Any event from this device is reported as consumed, even if no joystick event fired.
    return true;
  }

  /**
   * Pressed flags indexed by button id, 1 for down and 0 for up. They stop repeated key-downs and
   * unmatched key-ups from firing events.
   */
  private final byte[] zKeyState_ = new byte[253];
  private Vector<JoystickInfo> _joystickInfoList = null;
  private final String name_;
  private final String uri_;
  private final int id_;
  private Controller zc_;
  private boolean isConnected_;
  private HidEventConfigure hidEventConfigure_;
  
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (id_ != event.getDeviceId()) {
      return false;
    }
    
    short zKeyCode = keyCodeTable_[keyCode];
    if(zKeyCode == 254) {
      return false;
    }
    // The state is set before the type filter, so a suppressed button still counts as held and its
    // later key-up is tracked.
    if (zKeyState_[zKeyCode] == 0) {
      zKeyState_[zKeyCode] = 1;
      // Controller type 0 reports only buttons A to D. Other mapped keys are still consumed
      // without firing.
      if(zc_.getType() == 0) {
        switch(zKeyCode) {
        case ID_BUTTON_A:
        case ID_BUTTON_B:
        case ID_BUTTON_C:
        case ID_BUTTON_D:
          break;
        default:
          return true;
        }
      }
      zc_.fire_buttonPressed(zKeyCode);
    }
    return true;
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    if (id_ != event.getDeviceId()) {
      return false;
    }

    short zKeyCode = keyCodeTable_[keyCode];
    if(zKeyCode == 254) {
      return false;
    }
    if (zKeyState_[zKeyCode] == 1) {
      zKeyState_[zKeyCode] = 0;
      if(zc_.getType() == 0) {
        switch(zKeyCode) {
        case ID_BUTTON_A:
        case ID_BUTTON_B:
        case ID_BUTTON_C:
        case ID_BUTTON_D:
          break;
        default:
          return true;
        }
      }
      zc_.fire_buttonReleased(zKeyCode);
    }
    return true;
  }
  @Override
  public String toString() {
    return getClass().getSimpleName() + '[' + uri_ + ',' + name_ + ']';
  }

  /**
   * Returns false while the device id is still present, which keeps the Disconnector retrying.
   * Otherwise it disconnects, ignores any IOException and returns true.
   */
  boolean notifyUsbDeviceDetached() {
    log_.fine("notifyUsbDeviceDetached() id=" + id_);
    if (checkIdExist(id_) == true) {
      return false;
    } else {
      try {
        disconnect();
      } catch (final IOException e) {
        // ignore
      }
      return true;
    }
  }
  
  static {
    // The receiver is registered only on API 12 and later, and only when an Application is
    // available. Without it, nothing triggers automatic disconnects.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR1) {
      log_.info("<stinit>");
      // monitor USB unplug event
      final IntentFilter filter = new IntentFilter();
      filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
      filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
      final Application context = AndroidLibUtil.getApplication();
      if (context != null) {
        context.registerReceiver(
          new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiver, Intent arg) {
              Log.i(getClass().getSimpleName(), "onReceive:" + arg.getAction());
              // Every matching broadcast kicks the shared Disconnector. Adapters whose device ids
              // are still present stay connected.
              disconnector_.kick();
            }
          }, filter
        );
      }
    }
    
    // One slot per key code up to KeyEvent.getMaxKeyCode(). Every slot holds 0 until connect()
    // fills the table.
    keyCodeTable_ = new short[KeyEvent.getMaxKeyCode() + 1];
  }
}
