/*
 * Keeps HID controller configurations in three static sets and, for an input device name and
 * device type, picks one of them. The first set is filled at runtime through addConfigure or
 * loadConfigurationFromInputStream. The other two are parsed from the same XML settings file name:
 * one from the app's assets, and one from a shared file that AndroidLibUtil opens for QSApp.
 * loadDefaultConfiguration must run before lookups can see the two file-backed sets; until then
 * they are null and are skipped. One pull-parser routine fills all three sets: it checks element
 * nesting by depth, resolves button, key and axis names to int constants by reflection, and builds
 * one _OverridableHidEventConfigure per <HIDDeviceConfig>. findForInputDeviceName returns a
 * runtime match first; otherwise it chooses between the shared and asset matches using each file's
 * FileVersionNumber and the asset entry's EnableOverride flag.
 */
package com.ixrilia.zc.hid.android;

import android.app.Application;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.util.Log;

import com.ixrilia.internal.AndroidLibUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Manages HID event configurations.
 */
public class HidEventConfigureManager {

    /********************* static constants ************************/

    private final static String TAG = HidEventConfigureManager.class.getSimpleName();

    
    /**
     * Severity codes for _outErr; each one selects the prefix of the logged message ("Error.",
     * "Warning." or "Info.").
     */
    private final static int _T_ERR = 0;
    private final static int _T_WRN = 1;
    private final static int _T_INF = 2;

    /********************* static variables ************************/

    // Singleton set of HidEventConfigure.
    private static final Set<HidEventConfigure> configures_ = Collections
            .synchronizedSet(new HashSet<HidEventConfigure>());

    // Read only set of HidEventConfigure.
    private static final Set<HidEventConfigure> configuresProxy_ = Collections
            .unmodifiableSet(configures_);

    // XML tag and attribute names.
    private final static String _TAG_NAME_HIDCONFIGURATIONS = "HIDConfigurations";
    /**
     * Element names of the settings file. The parser expects HIDConfigurations at depth 1 and
     * FileVersionNumber and HIDDeviceConfig at depth 2. EnableOverride, DeviceName, ButtonList and
     * JoystickList sit one level below HIDDeviceConfig, Button and Joystick two levels below, and
     * XAxis and YAxis three levels below.
     */
    private final static String _TAG_NAME_FILEVERSIONNUMBER = "FileVersionNumber";
    private final static String _TAG_NAME_HIDDEVICECONFIG = "HIDDeviceConfig";
    private final static String _TAG_NAME_ENABLEOVERRIDE = "EnableOverride";
    private final static String _TAG_NAME_DEVICENAME = "DeviceName";
    private final static String _TAG_NAME_BUTTONLIST = "ButtonList";
    private final static String _TAG_NAME_BUTTON = "Button";
    /**
     * value is the attribute read from FileVersionNumber, EnableOverride and DeviceName; each of
     * these elements carries its data only in this attribute.
     */
    private final static String _TAG_PROP_NAME_VALUE = "value";
    /**
     * buttonCode and androidKeyCode hold field names, not numbers: the parser looks them up as
     * public static int fields of com.ixrilia.zc.event.ButtonEvent and android.view.KeyEvent.
     */
    private final static String _TAG_PROP_NAME_BUTTONCODE = "buttonCode";
    /**
     * label is optional on Button; text content inside the Button element replaces it.
     */
    private final static String _TAG_PROP_NAME_BUTTONLABEL = "label";
    private final static String _TAG_PROP_NAME_ANDROIDKEYCODE = "androidKeyCode";
    private final static String _TAG_NAME_JOYSTICKLIST = "JoystickList";
    private final static String _TAG_NAME_JOYSTICK = "Joystick";
    private final static String _TAG_NAME_XAXIS = "XAxis";
    private final static String _TAG_NAME_YAXIS = "YAxis";
    /**
     * axisId also holds a field name, of android.view.MotionEvent, such as AXIS_X. max, min and
     * flat are decimal numbers read with Float.valueOf, and all four attributes are required on
     * every XAxis and YAxis.
     */
    private final static String _TAG_PROP_NAME_AXISID = "axisId";
    private final static String _TAG_PROP_NAME_MAX = "max";
    private final static String _TAG_PROP_NAME_MIN = "min";
    private final static String _TAG_PROP_NAME_FLAT = "flat";

    
    // HidEventConfigure instance that read from default settings file.
    private static Set<HidEventConfigure> defaultConfigures_ = null;

    // HidEventConfigure instance that read from QSApp.
    private static Set<HidEventConfigure> qsappConfigures_ = null;

    // FileVersionNumber of default configures.
    private static int defaultConfiguresFileVersionNumber_ = 0;

    // FileVersionNumber of qsapp configures.
    private static int qsappConfiguresFileVersionNumber_ = 0;

    // static final String of default settings file name.
    final static String _DEFAULT_SETTINGS_FILENAME = "defaultSettings.xml";

    // Constants of "Default" configuration name.
    public final static String DEFAULT_CONFIG_NAME = "default";

    
    /********************* static methods ************************/

    // add HidEventConfigure.
    public static void addConfigure(HidEventConfigure configure) {
        // Rejects null first. A configure that the set already holds, as judged by
        // HidEventConfigure's equals and hashCode, is refused with an exception; it is not kept a
        // second time.
        if (configure == null) throw new IllegalArgumentException("configure is null.");
        // The boolean returned by the synchronized set's add makes the duplicate test and the
        // insert one atomic step, so two threads adding equal configures cannot both succeed.
        if (!configures_.add(configure))
            throw new IllegalArgumentException(configure.toString()
                    + " already exists in manager");
    }

    
    // remove HidEventConfigure.
    public static void removeConfigure(HidEventConfigure configure) {
        // Removing a configure the set does not hold does nothing. Only the runtime set is
        // touched, so entries parsed from the settings files cannot be removed this way.
        if (configure == null) throw new IllegalArgumentException("configure is null.");
        configures_.remove(configure);
    }

    
    // gets read-only set of configure.
    public static Set<HidEventConfigure> getConfigures() {
        // The same unmodifiable view over configures_ is returned on every call. Callers see later
        // additions and removals through it, but any mutator on it throws
        // UnsupportedOperationException.
        return configuresProxy_;
    }


    // Find the gamepad configure by Input device name.
    public static HidEventConfigure findForInputDeviceName(String name) {
        // Passes device type 0, so this only matches configures whose getDeviceType() returns 0.
        return findForInputDeviceName(name, 0);
    }

    // Find configure by Input device name and device type.
    // If there is no HidEventConfigure which matches specified
    // InputDevice name, return null.
    public static HidEventConfigure findForInputDeviceName(String name, int deviceType) {
        // result is set only from the two file-backed sets; a match in the runtime set returns
        // directly from inside its loop.
        HidEventConfigure result = null;

        Log.i(TAG, "findForInputDeviceName(" + name +")");
        
        // A null name is rejected because every comparison below calls name.equals on it.
        if (name == null) {
            throw new IllegalArgumentException("name is null.");
        }

        
        // Iterating a Collections.synchronizedSet needs a manual lock on the set itself, which
        // also keeps addConfigure and removeConfigure from changing it mid-scan. A runtime entry
        // that matches both name and device type wins outright, with no version or override check.
        synchronized (configures_) {
            for (HidEventConfigure configure : configures_) {
                Log.i(TAG, "configure devicename set = " + configure.getInputDeviceNameSet());
                for (String dname : configure.getInputDeviceNameSet()) {
                    Log.i(TAG, "configure devicename = " + dname);
                    if (name.equals(dname) && configure.getDeviceType() == deviceType) {
                        Log.i(TAG, "return user configure devicename = " + dname);
                        return configure;
                    }
                }
            }
        }

        // qsappConfigures_ stays null until _loadConfigurationFromQSApp succeeds, and a failed
        // load resets it to null, so in those cases this scan is skipped.
        HidEventConfigure qsappHidEventConfigure = null;
        if (qsappConfigures_ != null) {
            synchronized (qsappConfigures_) {
                for (HidEventConfigure configure : qsappConfigures_) {
                    Log.i(TAG, "qsappConfigure devicename set = " + configure.getInputDeviceNameSet());
                    for (String dname : configure.getInputDeviceNameSet()) {
                        Log.i(TAG, "qsappConfigure devicename = " + dname);
                        if (name.equals(dname) && configure.getDeviceType() == deviceType) {
                            Log.i(TAG, "match qsappConfigure devicename = " + dname);
                            qsappHidEventConfigure = configure;
                            // break leaves only the inner name loop; the test after it leaves the
                            // outer loop. Within one parsed file a device name belongs to at most
                            // one entry, because the parser drops repeated names, so at most one
                            // entry of this set can carry the name.
                            break;
                        }
                    }
                    if (qsappHidEventConfigure != null) break;
                }
            }
        }

        // Same scan over the set parsed from the asset file, which is null before loading and
        // after a failed load.
        HidEventConfigure defaultHidEventConfigure = null;
        if (defaultConfigures_ != null) {
            synchronized (defaultConfigures_) {
                for (HidEventConfigure configure : defaultConfigures_) {
                    Log.i(TAG, "defaultConfigure devicename set = " + configure.getInputDeviceNameSet());
                    for (String dname : configure.getInputDeviceNameSet()) {
                        Log.i(TAG, "defaultConfigure devicename = " + dname);
                        if (name.equals(dname) && configure.getDeviceType() == deviceType) {
                            Log.i(TAG, "match defaultConfigure devicename = " + dname);
                            defaultHidEventConfigure = configure;
                            break;
                        }
                    }
                    if (defaultHidEventConfigure != null) break;
                }
            }
        }

        // Both files describe this device. The shared entry wins only when its file's
        // FileVersionNumber is strictly greater than the asset file's and the asset entry, not the
        // shared one, has EnableOverride true. Example: asset version 2 with override true and
        // shared version 3 returns the shared entry; shared version 2, or asset override false,
        // returns the asset entry.
        if ((qsappHidEventConfigure != null) && (defaultHidEventConfigure != null)) {
            // The parser only builds _OverridableHidEventConfigure, so the instanceof test holds
            // for any entry in defaultConfigures_ and only guards the cast. A file without
            // FileVersionNumber is recorded as -1, which loses to any file that has a version.
            if ((qsappConfiguresFileVersionNumber_ > defaultConfiguresFileVersionNumber_ ) &&
                    (defaultHidEventConfigure instanceof _OverridableHidEventConfigure)) {
                if (((_OverridableHidEventConfigure)defaultHidEventConfigure).isEnableOverride()) {
                    Log.i(TAG, "return QSApp configure because QSApp's version is new and override is enabled");
                    result = qsappHidEventConfigure;
                } else {
                    Log.i(TAG, "return default configure because QSApp's version is old or override is disabled.");
                    result = defaultHidEventConfigure;
                }
            } else {
                Log.i(TAG, "return default configure because QSApp's version is old or override is disabled.");
                result = defaultHidEventConfigure;
            }
        } else if (qsappHidEventConfigure != null) {
            Log.i(TAG, "return QSApp configure.");
            result = qsappHidEventConfigure;
        } else if (defaultHidEventConfigure != null) {
            Log.i(TAG, "return default configure.");
            result = defaultHidEventConfigure;
        } else {
            Log.i(TAG, "DeviceName (" + name + ") not found. return null.");
        }
        
        return result;
    }


    
    /********************* _OverridableHidEventConfigure Class ************************/

    private static class _OverridableHidEventConfigure extends HidEventConfigure{

        // <EnableOverride> element's contents.
        private boolean EnableOverride = true;

        
        // <DeviceName> element's contents.
        private Set<String> DeviceNameSet = null;

        
        // <ButtonList> element's contents.
        private List<HidButton> ButtonList = null;

        
        // <JoystickList> element's contents.
        private List<HidJoystick> JoystickList = null;

        
        /**
         * Keeps the parsed collections by reference. The parser drops its own references when each
         * <HIDDeviceConfig> ends and creates fresh ones for the next entry, so no two instances
         * share a list or set. The overlay argument becomes the EnableOverride flag that
         * findForInputDeviceName reads from asset-file entries.
         */
        public _OverridableHidEventConfigure(Set<String> DeviceNameSet, List<HidButton> ButtonList,
                List<HidJoystick> JoystickList, boolean overlay) {
            this.DeviceNameSet = DeviceNameSet;
            this.ButtonList = ButtonList;
            this.JoystickList = JoystickList;
            this.EnableOverride = overlay;
        }

        /**
         * Returns the set held by the entry, not a copy.
         */
        @Override
        public Set<String> getInputDeviceNameSet() {
            return this.DeviceNameSet;
        }

        /**
         * Never null for a parsed entry: the parser substitutes an empty list when <ButtonList> is
         * absent.
         */
        @Override
        public List<HidButton> getButtonList() {
            return this.ButtonList;
        }

        /**
         * Likewise never null for a parsed entry; an entry without <JoystickList> gets an empty
         * list.
         */
        @Override
        public List<HidJoystick> getJoystickList() {
            return this.JoystickList;
        }

        /**
         * True unless the entry's <EnableOverride value> parsed as false; an entry without the
         * element keeps the default true.
         */
        public boolean isEnableOverride() {
            return this.EnableOverride;
        }
    }

    
    /********************* methods ************************/

    // load default configuration.
    public static boolean loadDefaultConfiguration() {
        // Both loaders always run, because each result goes into its own variable before the test;
        // the method reports true only when both sets loaded. Each loader returns early once its
        // set exists, so repeated calls do not reparse. A loader that failed leaves its set null
        // and tries again on the next call.
        boolean defaultLoadResult = true;
        defaultLoadResult = _loadDefaultConfigurationFromSettingFile();
        
        boolean qsappLoadResult = true;
        qsappLoadResult = _loadConfigurationFromQSApp();

        if (defaultLoadResult && qsappLoadResult) {
            return true;
        } else {
            return false;
        }
    }

    
    // load configuration from default configuration resource.
    private static boolean _loadDefaultConfigurationFromSettingFile() {
        // The already-loaded check follows this log line, so the message appears on every call,
        // including ones that return at once.
        Log.i(TAG, "Load default configuration from setting file.");
        
        // If default configuration has already loaded, return immediately.
        if (defaultConfigures_ != null) return true;

        // result stays -1 unless parsing finishes. -1 makes the tail of the method discard the set
        // and reset the version to 0.
        int result = -1;
        int fileVerNum = 0;

        // The set must exist before parsing, because the parser fills the set it is given and
        // rejects null with IllegalArgumentException.
        defaultConfigures_ = Collections.synchronizedSet(new HashSet<HidEventConfigure>());

        InputStream is = null;
        
        try {
            // Get Context of this application.
            final Application appctx = AndroidLibUtil.getApplication();
            // Without an Application there are no assets to open. The set is reset to null so a
            // later call can retry, and the finally block runs with no stream to close.
            if (appctx == null) {
                Log.e(TAG, "appcontext is null");
                defaultConfigures_ = null;
                return false;
            }

            // Get default setting file.
            Resources res = appctx.getResources();

            // Load
            AssetManager asset = res.getAssets();
            is = asset.open(_DEFAULT_SETTINGS_FILENAME);
            // Gets the file's positive FileVersionNumber, or -1 if the file has none. Parse and
            // validation failures arrive as IOException and end in the catch below.
            fileVerNum = _loadConfigurationFromInputStream(defaultConfigures_, is);

            // Reached only when the whole document parsed without an exception; only this line
            // marks the load as successful.
            result = 0;
        } catch (IOException e) {
            e.printStackTrace();
            _outErr(_T_ERR, null, null, null, "Default configuration file load error.");
            result = -1;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            // result keeps its initial -1 on this path, so an IllegalArgumentException also ends
            // with the set discarded and false returned.
            _outErr(_T_ERR, null, null, null, "Default configuration file open error.");
        } finally {
            // Closing in finally releases the asset stream after success and after every caught
            // failure; a failure to close is only printed.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // On failure the partly filled set is dropped as a whole, so lookups never see entries
        // that were parsed before a bad element. On success the version is stored for the
        // comparison in findForInputDeviceName.
        if (result == -1) {
            defaultConfigures_ = null;
            defaultConfiguresFileVersionNumber_ = 0;
            return false;
        } else {
            defaultConfiguresFileVersionNumber_ = fileVerNum;
            return true;
        }

    }
    

    
    
    
    // load configuration from QSApp.
    private static boolean _loadConfigurationFromQSApp() {
        Log.i(TAG, "Load configuration from QSApp.");
        
        int result = -1;
        int fileVerNum = 0;

        // A set from an earlier successful load is kept and not parsed again.
        if (qsappConfigures_ != null) {
            return true;
        }

        // Created fresh before parsing, for the same reason as the asset set: the parser needs a
        // non-null set to fill.
        qsappConfigures_ = Collections.synchronizedSet(new HashSet<HidEventConfigure>());

        InputStream is = null;
        
        try {

            // Get input stream of the shared settings file.
            is = AndroidLibUtil.getSharedInputFile(_DEFAULT_SETTINGS_FILENAME);

            // A null stream from AndroidLibUtil.getSharedInputFile counts as a failed load: the
            // set is cleared and false is returned, so the asset set alone serves lookups.
            if (is != null) {
                // Load
                fileVerNum = _loadConfigurationFromInputStream(qsappConfigures_, is);
                result = 0;
            } else {
                _outErr(_T_ERR, null, null, null, "loadConfigurationFromQSApp() Get InputStream failed.");
                result = -1;
            }

            
        } catch (IOException e) {
            e.printStackTrace();
            _outErr(_T_ERR, null, null, null, "Configuration file of QSApp load error.");
            result = -1;
        } finally {
            // Same close-in-finally as the asset loader, covering success and the caught
            // IOException.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Same reset as the asset loader: a failed read leaves qsappConfigures_ null and its
        // version 0, so lookups skip it.
        if (result == -1) {
            qsappConfigures_ = null;
            qsappConfiguresFileVersionNumber_ = 0;
            return false;
        } else {
            qsappConfiguresFileVersionNumber_ = fileVerNum;
            return true;
        }

    }
    
    
    // load XML from given InputStream.
    public static void loadConfigurationFromInputStream(
            InputStream is) throws IOException {
        // Parses into the runtime set configures_, whose entries findForInputDeviceName checks
        // before either file-backed set. Entries go in through Set.add rather than addConfigure,
        // so an equal entry is skipped without an exception, and the returned FileVersionNumber is
        // not kept. A failure surfaces as IOException, and entries completed before the failing
        // element stay in configures_.
        try {
            _loadConfigurationFromInputStream(configures_, is);
        } catch (IOException e) {
            throw e;
        } catch (IllegalArgumentException e) {
            throw e;
        }
    }


    // read XML from given InputStream.
    private static int _loadConfigurationFromInputStream(Set<HidEventConfigure> configures, 
            InputStream is) throws IOException {

        int pos = -1;
        
        // A null set or stream is thrown as IllegalArgumentException before any parser work. It is
        // the only exception of that type that reaches callers, because later ones inside the
        // parse loop are turned into IOException.
        if ((configures == null) || (is == null)) {
            throw new IllegalArgumentException();
        }

        XmlPullParserFactory factory;
        try {
            factory = XmlPullParserFactory.newInstance();
        } catch (XmlPullParserException e) {
            // If the factory, the parser or setInput fails, the method returns -1 without reading
            // anything and leaves the set unchanged.
            return -1;
        }

        XmlPullParser xpp;
        try {
            xpp = factory.newPullParser();
        } catch (XmlPullParserException e) {
            return -1;
        }

        try {
            // A null encoding lets the parser work out the encoding from the XML declaration or
            // the byte content.
            xpp.setInput(is, null);
        } catch (XmlPullParserException e) {
            return -1;
        }

        int eventType = 0;

        // FileVersionNumber element's value.
        int fileVersionNumber = -1;

        
        // <HIDDeviceConfig> element's contents.
        Set<String> DeviceNameSet = null;

        // Per-entry state. It is reset when each <HIDDeviceConfig> starts and cleared again when
        // it ends. EnableOverride defaults to true for an entry without <EnableOverride>.
        boolean EnableOverride = true;
        
        List<HidButton> ButtonList = null;
        List<HidJoystick> JoystickList = null;

        HidButton hidButton = null;
        HidJoystick hidJoystick = null;


        // Nesting flags. Each flag is set by its element's start tag and cleared by its end tag. A
        // child start tag is accepted only while its parent's flag is set and at the expected
        // depth relative to _HIDDeviceConfDepth, which is always 2 once set.
        boolean _ConfFlg = false;
        boolean _HIDDeviceConfFlg = false;
        int _HIDDeviceConfDepth = 0;
        boolean _IsEnableOverrideTag = false;
        boolean _ButtonListFlg = false;
        boolean _ButtonFlg = false;
        boolean _JoystickListFlg = false;
        boolean _JoystickFlg = false;
        // _buttonId and _joystickId count the items added to the current list and appear only in
        // log lines; each restarts at 0 with its list.
        int _buttonId = 0;
        int _buttonCode = 0;
        int _androidKeyCode = 0;
        String _label = null;
        int _joystickId = 0;
        // Axis defaults, applied again at each <Joystick> start. An id of -1 means the axis is
        // absent, and an absent axis keeps max 1, min -1 and flat 0 in the built HidJoystick. The
        // -1 id also serves as the duplicate test for <XAxis> and <YAxis>.
        int _XAxisId = -1;
        int _YAxisId = -1;
        float _XAxisMax = 1;
        float _YAxisMax = 1;
        float _XAxisMin = -1;
        float _YAxisMin = -1;
        float _XAxisFlat = 0;
        float _YAxisFlat = 0;
        // Device names already used by any <HIDDeviceConfig> in this file.
        Set<String> tmpDeviceNameSet = Collections.synchronizedSet(new HashSet<String>());

        try {
            // The parser starts at START_DOCUMENT, which falls to the default branch. Every branch
            // ends in break, and xpp.next() at the bottom of the loop advances one event at a time
            // until END_DOCUMENT.
            eventType = xpp.getEventType();
            
            // line by line
            while (eventType != XmlPullParser.END_DOCUMENT) {

                switch (eventType) {
                case XmlPullParser.START_TAG:
                    // The root must be at depth 1, and it enables FileVersionNumber and
                    // HIDDeviceConfig. Every validation failure logs a message and throws a bare
                    // Exception, which the outer catch turns into IOException, stopping the whole
                    // parse.
                    if (xpp.getName().equals(_TAG_NAME_HIDCONFIGURATIONS)) {
                        // Top tag
                        if (xpp.getDepth() != 1) {
                            _outErr(_T_ERR, xpp.getPositionDescription(),
                                    _TAG_NAME_HIDCONFIGURATIONS, null,
                                    "Element depth error.");
                            throw new Exception();
                        }
                        _ConfFlg = true;
                    } else if (xpp.getName().equals(_TAG_NAME_FILEVERSIONNUMBER)) {
                        // Accepted only as a direct child of the root and only once per file; -1
                        // marks "not seen yet".
                        if (!_ConfFlg || xpp.getDepth() != 2) {
                            _outErr(_T_ERR, xpp.getPositionDescription(),
                                    _TAG_NAME_FILEVERSIONNUMBER, null,
                                    "Element depth error.");
                            throw new Exception();
                        }
                        if (fileVersionNumber != -1) {
                            _outErr(_T_ERR, xpp.getPositionDescription(),
                                    _TAG_NAME_FILEVERSIONNUMBER, null,
                                    "Duplication.");
                            throw new Exception();
                        }
                        try {
                            // getAttributeValue returns null for a missing attribute, and
                            // Integer.valueOf(null) throws NumberFormatException, so a missing
                            // value is reported as not a number.
                            fileVersionNumber = -1;
                            fileVersionNumber =  Integer.valueOf(xpp.getAttributeValue(null, _TAG_PROP_NAME_VALUE));
                        } catch(NumberFormatException e) {
                            _outErr(_T_ERR,
                                    xpp.getPositionDescription(),
                                    _TAG_NAME_FILEVERSIONNUMBER,
                                    _TAG_PROP_NAME_VALUE,
                                    "\"" + xpp.getAttributeValue(null, _TAG_PROP_NAME_VALUE)
                                    + "\" is not a number.");
                            throw new Exception();
                        }
                        // Zero and negative values are rejected, so -1 can only mean a file with
                        // no version. For example, value="0" stops the parse here.
                        if (fileVersionNumber <= 0) {
                            _outErr(_T_ERR,
                                    xpp.getPositionDescription(),
                                    _TAG_NAME_FILEVERSIONNUMBER,
                                    _TAG_PROP_NAME_VALUE,
                                    "\"" + xpp.getAttributeValue(null, _TAG_PROP_NAME_VALUE)
                                    + "\" is less than 0.");
                            throw new Exception();
                        }
                    } else if (xpp.getName().equals(_TAG_NAME_HIDDEVICECONFIG)) {
                        // Entries must sit directly under the root; an entry nested inside another
                        // fails this depth check.
                        if (!_ConfFlg || xpp.getDepth() != 2) {
                            _outErr(_T_ERR,
                                    xpp.getPositionDescription(),
                                    _TAG_NAME_HIDDEVICECONFIG, null,
                                    "Element depth error.");
                            throw new Exception();
                        }
                        _HIDDeviceConfFlg = true;
                        // Always 2, given the check above; the child checks below compare against
                        // this depth.
                        _HIDDeviceConfDepth = xpp.getDepth();
                        // EnableOverride is not cleared when an entry ends, so resetting it here
                        // keeps a false from the previous entry from carrying over to this one.
                        EnableOverride = true;
                        _IsEnableOverrideTag = false;

                        // Set null to variables of contents.
                        DeviceNameSet = null;
                        ButtonList = null;
                        JoystickList = null;
                        
                    } else if (xpp.getName().equals(_TAG_NAME_ENABLEOVERRIDE)) {
                        // Must be a direct child of HIDDeviceConfig and may appear once per entry;
                        // _IsEnableOverrideTag records that it was seen.
                        if ((!_HIDDeviceConfFlg) || (xpp.getDepth() != _HIDDeviceConfDepth+1)) {
                            _outErr(_T_ERR, xpp.getPositionDescription(),
                                    _TAG_NAME_ENABLEOVERRIDE, null,
                                    "Element depth error.");
                            throw new Exception();
                        }
                        if (_IsEnableOverrideTag) {
                            _outErr(_T_ERR, xpp.getPositionDescription(),
                                    _TAG_NAME_ENABLEOVERRIDE, null,
                                    "Duplication.");
                            throw new Exception();
                        }
                        // The value attribute is required. Boolean.valueOf then maps only "true",
                        // in any letter case, to true, so value="yes" or value="1" turns override
                        // off.
                        if (xpp.getAttributeValue(null, _TAG_PROP_NAME_VALUE) == null) {
                            _outErr(_T_ERR,
                                    xpp.getPositionDescription(),
                                    _TAG_NAME_ENABLEOVERRIDE,
                                    _TAG_PROP_NAME_VALUE,
                                    "not found.");
                            throw new Exception();
                        }
                        
                        // boolean value read.
                        EnableOverride = Boolean.valueOf(xpp.getAttributeValue(null, _TAG_PROP_NAME_VALUE));
                        _IsEnableOverrideTag = true;
                        
                    } else if (xpp.getName().equals(_TAG_NAME_DEVICENAME)) {

                        // DeviceName may repeat inside an entry to list several names for one
                        // configuration.
                        if ((!_HIDDeviceConfFlg) || (xpp.getDepth() != _HIDDeviceConfDepth+1)) {
                            _outErr(_T_ERR, xpp.getPositionDescription(),
                                    _TAG_NAME_DEVICENAME, null,
                                    "Element depth error.");
                            throw new Exception();
                        }
                        
                        String tmpstr = xpp.getAttributeValue(null, _TAG_PROP_NAME_VALUE);
                        if (tmpstr == null) {
                            _outErr(_T_ERR,
                                    xpp.getPositionDescription(),
                                    _TAG_NAME_DEVICENAME,
                                    _TAG_PROP_NAME_VALUE, "not found.");
                            throw new Exception();
                        }

                        // tmpDeviceNameSet covers the whole file, so a name already taken by this
                        // entry or an earlier one is dropped with a warning and the parse goes on.
                        // This keeps the entries of one file disjoint by name.
                        if (!tmpDeviceNameSet.add(tmpstr)) {
                            _outErr(_T_WRN,
                                    xpp.getPositionDescription(),
                                    _TAG_NAME_DEVICENAME,
                                    _TAG_PROP_NAME_VALUE,
                                    "Device name \"" + tmpstr + "\" repeated. Ignore.");
                        } else {
                            // Created on the first accepted name. An entry whose names were all
                            // repeats ends with DeviceNameSet null and is dropped at its end tag.
                            if (DeviceNameSet == null) {
                                DeviceNameSet = new HashSet<String>();
                            }
                            if (!DeviceNameSet.add(tmpstr)) {
                                _outErr(_T_WRN,
                                        xpp.getPositionDescription(),
                                        _TAG_NAME_DEVICENAME,
                                        _TAG_PROP_NAME_VALUE,
                                        "Device name \"" + tmpstr + "\" repeated. Ignore.");
                            }
                        }

                    } else if (xpp.getName().equals(_TAG_NAME_BUTTONLIST)) {
                        if ((!_HIDDeviceConfFlg) || (xpp.getDepth() != _HIDDeviceConfDepth+1)) {
                            _outErr(_T_ERR, xpp.getPositionDescription(),
                                    _TAG_NAME_BUTTONLIST, null,
                                    "Element depth error.");
                            throw new Exception();
                        }
                        // A second ButtonList in one entry is an error. The null test works
                        // because ButtonList is cleared at each entry's start and end.
                        if (ButtonList != null) {
                            _outErr(_T_ERR, xpp.getPositionDescription(),
                                    _TAG_NAME_BUTTONLIST, null,
                                    "Duplication.");
                            throw new Exception();
                        }
                        ButtonList = new ArrayList<HidButton>();
                        _buttonId = 0;
                        _ButtonListFlg = true;

                    } else if (xpp.getName().equals(_TAG_NAME_BUTTON)) {
                        // Button is valid only inside an open ButtonList, two levels below
                        // HIDDeviceConfig.
                        if ((!_ButtonListFlg) || (xpp.getDepth() != _HIDDeviceConfDepth+2)) {
                            _outErr(_T_ERR, xpp.getPositionDescription(),
                                    _TAG_NAME_BUTTON, null,
                                    "Element depth error.");
                            throw new Exception();
                        }

                        // Start tag of <Button>.
                        _ButtonFlg = true;

                        // buttonCode
                        String fieldName = xpp.getAttributeValue(null, _TAG_PROP_NAME_BUTTONCODE);
                        // buttonCode is required; a Button without it stops the parse.
                        if (fieldName == null) {
                            _outErr(_T_ERR,
                                    xpp.getPositionDescription(),
                                    _TAG_NAME_BUTTON,
                                    _TAG_PROP_NAME_BUTTONCODE,
                                    "not found.");
                            throw new Exception();
                        }

                        // buttonCode names a public static int field of
                        // com.ixrilia.zc.event.ButtonEvent, resolved by reflection while loading.
                        // An unknown name fails the whole file, so renaming a field there breaks
                        // existing settings files.
                        try {
                            // getInt(null) reads a static field. Reflection failures other than an
                            // unknown name are only printed as a stack trace before the parse
                            // stops, with no formatted message.
                            _buttonCode = Class.forName("com.ixrilia.zc.event.ButtonEvent").getField(fieldName).getInt(null);
                        } catch (ClassNotFoundException e) {
                            e.printStackTrace();
                            throw new Exception();
                        } catch (SecurityException e) {
                            e.printStackTrace();
                            throw new Exception();
                        } catch (NoSuchFieldException e) {
                            _outErr(_T_ERR,
                                    xpp.getPositionDescription(),
                                    _TAG_NAME_BUTTON,
                                    _TAG_PROP_NAME_BUTTONCODE,
                                    "\"" + fieldName + "\" cannot be used.");
                            throw new Exception();
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                            throw new Exception();
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                            throw new Exception();
                        }

                        // androidKeyCode
                        fieldName = xpp.getAttributeValue(null, _TAG_PROP_NAME_ANDROIDKEYCODE);
                        // androidKeyCode is required as well.
                        if (fieldName == null) {
                            _outErr(_T_ERR,
                                    xpp.getPositionDescription(),
                                    _TAG_NAME_BUTTON,
                                    _TAG_PROP_NAME_ANDROIDKEYCODE,
                                    "not found.");
                            throw new Exception();
                        }

                        try {
                            // Looked up as a public static int field of android.view.KeyEvent; for
                            // example "KEYCODE_BUTTON_A" yields KeyEvent.KEYCODE_BUTTON_A. An
                            // unknown name stops the parse.
                            _androidKeyCode = Class.forName("android.view.KeyEvent").getField(fieldName).getInt(null);
                        } catch (ClassNotFoundException e) {
                            e.printStackTrace();
                            throw new Exception();
                        } catch (SecurityException e) {
                            e.printStackTrace();
                            throw new Exception();
                        } catch (NoSuchFieldException e) {
                            _outErr(_T_ERR,
                                    xpp.getPositionDescription(),
                                    _TAG_NAME_BUTTON,
                                    _TAG_PROP_NAME_ANDROIDKEYCODE,
                                    "\"" + fieldName + "\" cannot be used.");
                            throw new Exception();
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                            throw new Exception();
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                            throw new Exception();
                        }

                        // label.
                        _label = xpp.getAttributeValue(null, _TAG_PROP_NAME_BUTTONLABEL);

                    } else if (xpp.getName().equals(_TAG_NAME_JOYSTICKLIST)) {
                        // Same placement rule as ButtonList: a direct child of the open
                        // HIDDeviceConfig.
                        if ((!_HIDDeviceConfFlg) || (xpp.getDepth() != _HIDDeviceConfDepth+1)) {
                            _outErr(_T_ERR, xpp.getPositionDescription(),
                                    _TAG_NAME_JOYSTICKLIST, null,
                                    "Element depth error.");
                            throw new Exception();
                        }
                        // At most one JoystickList per entry, detected the same way as for
                        // ButtonList.
                        if (JoystickList != null) {
                            _outErr(_T_ERR, xpp.getPositionDescription(),
                                    _TAG_NAME_JOYSTICKLIST, null,
                                    "Duplication.");
                            throw new Exception();
                        }
                        JoystickList = new ArrayList<HidJoystick>();
                        _joystickId = 0;
                        _JoystickListFlg = true;

                    } else if (xpp.getName().equals(_TAG_NAME_JOYSTICK)) {
                        // Joystick is valid only inside an open JoystickList, two levels below
                        // HIDDeviceConfig.
                        if ((!_JoystickListFlg) || (xpp.getDepth() != _HIDDeviceConfDepth+2)) {
                            _outErr(_T_ERR, xpp.getPositionDescription(),
                                    _TAG_NAME_JOYSTICK, null,
                                    "Element depth error.");
                            throw new Exception();
                        }
                        _JoystickFlg = true;
                        // Axis state is reset for every joystick, so ids and ranges from the
                        // previous joystick never carry over to this one.
                        _XAxisId = -1;
                        _YAxisId = -1;
                        _XAxisMax = 1;
                        _YAxisMax = 1;
                        _XAxisMin = -1;
                        _YAxisMin = -1;
                        _XAxisFlat = 0;
                        _YAxisFlat = 0;
                    } else if (xpp.getName().equals(_TAG_NAME_XAXIS)) {
                        // Axis elements are direct children of an open Joystick, three levels
                        // below HIDDeviceConfig, and each axis may appear once per joystick.
                        if ((!_JoystickFlg) || (xpp.getDepth() != _HIDDeviceConfDepth+3)) {
                            _outErr(_T_ERR, xpp.getPositionDescription(),
                                    _TAG_NAME_XAXIS, null,
                                    "Element depth error.");
                            throw new Exception();
                        }
                        if (_XAxisId != -1) {
                            _outErr(_T_ERR, xpp.getPositionDescription(),
                                    _TAG_NAME_XAXIS, null,
                                    "Duplication.");
                            throw new Exception();
                        }

                        // axisId
                        String fieldName = xpp.getAttributeValue(null, _TAG_PROP_NAME_AXISID);
                        if (fieldName == null) {
                            _outErr(_T_ERR,
                                    xpp.getPositionDescription(),
                                    _TAG_NAME_XAXIS,
                                    _TAG_PROP_NAME_AXISID,
                                    "not found.");
                            throw new Exception();
                        }

                        try {
                            // Resolved against android.view.MotionEvent; for example
                            // axisId="AXIS_X" gives MotionEvent.AXIS_X. Storing the id also arms
                            // the duplicate check above for this joystick.
                            _XAxisId = Class.forName("android.view.MotionEvent").getField(fieldName).getInt(null);
                        } catch (ClassNotFoundException e) {
                            e.printStackTrace();
                            throw new Exception();
                        } catch (SecurityException e) {
                            e.printStackTrace();
                            throw new Exception();
                        } catch (NoSuchFieldException e) {
                            _outErr(_T_ERR,
                                    xpp.getPositionDescription(),
                                    _TAG_NAME_XAXIS,
                                    _TAG_PROP_NAME_AXISID,
                                    "\"" + fieldName + "\" cannot be used.");
                            throw new Exception();
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                            throw new Exception();
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                            throw new Exception();
                        }

                        // Max
                        fieldName = xpp.getAttributeValue(null, _TAG_PROP_NAME_MAX);
                        // max, min and flat are each required and parsed with Float.valueOf, which
                        // accepts forms such as "1", "-1.0" or "0.15". The values are stored as
                        // given, with no check of min against max.
                        if (fieldName == null) {
                            _outErr(_T_ERR,
                                    xpp.getPositionDescription(),
                                    _TAG_NAME_XAXIS,
                                    _TAG_PROP_NAME_MAX,
                                    "not found.");
                            throw new Exception();
                        }

                        try {
                            _XAxisMax = Float.valueOf(fieldName);
                        } catch(NumberFormatException e) {
                            _outErr(_T_ERR,
                                    xpp.getPositionDescription(),
                                    _TAG_NAME_XAXIS,
                                    _TAG_PROP_NAME_MAX,
                                    "\"" + xpp.getAttributeValue(null, _TAG_PROP_NAME_MAX)
                                    + "\" is not a number.");
                            throw new Exception();
                        }

                        // Min
                        fieldName = xpp.getAttributeValue(null, _TAG_PROP_NAME_MIN);
                        if (fieldName == null) {
                            _outErr(_T_ERR,
                                    xpp.getPositionDescription(),
                                    _TAG_NAME_XAXIS,
                                     _TAG_PROP_NAME_MIN,
                                    "not found.");
                            throw new Exception();
                        }

                        try {
                            _XAxisMin = Float.valueOf(fieldName);
                        } catch(NumberFormatException e) {
                            _outErr(_T_ERR,
                                    xpp.getPositionDescription(),
                                    _TAG_NAME_XAXIS,
                                    _TAG_PROP_NAME_MIN,
                                    "\"" + xpp.getAttributeValue(null, _TAG_PROP_NAME_MIN)
                                    + "\" is not a number.");
                            throw new Exception();
                        }

                        // Flat
                        fieldName = xpp.getAttributeValue(null, _TAG_PROP_NAME_FLAT);
                        if (fieldName == null) {
                            _outErr(_T_ERR,
                                    xpp.getPositionDescription(),
                                    _TAG_NAME_XAXIS,
                                    _TAG_PROP_NAME_FLAT,
                                    "not found.");
                            throw new Exception();
                        }

                        try {
                            _XAxisFlat = Float.valueOf(fieldName);
                        } catch(NumberFormatException e) {
                            _outErr(_T_ERR,
                                    xpp.getPositionDescription(),
                                    _TAG_NAME_XAXIS,
                                    _TAG_PROP_NAME_FLAT,
                                    "\"" + xpp.getAttributeValue(null, _TAG_PROP_NAME_FLAT) 
                                    + "\" is not a number.");
                            throw new Exception();
                        }
                    } else if (xpp.getName().equals(_TAG_NAME_YAXIS)) {
                        // Same rules and defaults as XAxis, stored in the Y fields.
                        if ((!_JoystickFlg) || (xpp.getDepth() != _HIDDeviceConfDepth+3)) {
                            _outErr(_T_ERR, xpp.getPositionDescription(),
                                    _TAG_NAME_YAXIS, null,
                                    "Element depth error.");
                            throw new Exception();
                        }
                        if (_YAxisId != -1) {
                            _outErr(_T_ERR, xpp.getPositionDescription(),
                                    _TAG_NAME_YAXIS, null,
                                    "Duplication.");
                            throw new Exception();
                        }

                        // axisId
                        String fieldName = xpp.getAttributeValue(null, _TAG_PROP_NAME_AXISID);
                        if (fieldName == null) {
                            _outErr(_T_ERR,
                                    xpp.getPositionDescription(),
                                    _TAG_NAME_YAXIS,
                                    _TAG_PROP_NAME_AXISID,
                                    "not found.");
                            throw new Exception();
                        }

                        try {
                            // Same MotionEvent lookup as for the X axis; for example "AXIS_Y"
                            // gives MotionEvent.AXIS_Y.
                            _YAxisId = Class.forName("android.view.MotionEvent").getField(fieldName).getInt(null);
                        } catch (ClassNotFoundException e) {
                            e.printStackTrace();
                            throw new Exception();
                        } catch (SecurityException e) {
                            e.printStackTrace();
                            throw new Exception();
                        } catch (NoSuchFieldException e) {
                            _outErr(_T_ERR,
                                    xpp.getPositionDescription(),
                                    _TAG_NAME_YAXIS,
                                    _TAG_PROP_NAME_AXISID,
                                    "\"" + fieldName + "\" cannot be used.");
                            throw new Exception();
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                            throw new Exception();
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                            throw new Exception();
                        }

                        // Max
                        fieldName = xpp.getAttributeValue(null, _TAG_PROP_NAME_MAX);
                        if (fieldName == null) {
                            _outErr(_T_ERR,
                                    xpp.getPositionDescription(),
                                    _TAG_NAME_YAXIS,
                                    _TAG_PROP_NAME_MAX,
                                    "not found.");
                            throw new Exception();
                        }

                        try {
                            _YAxisMax = Float.valueOf(fieldName);
                        } catch(NumberFormatException e) {
                            _outErr(_T_ERR,
                                    xpp.getPositionDescription(),
                                    _TAG_NAME_YAXIS,
                                    _TAG_PROP_NAME_MAX,
                                    "\"" + xpp.getAttributeValue(null, _TAG_PROP_NAME_MAX)
                                    + "\" is not a number.");
                            throw new Exception();
                        }

                        // Min
                        fieldName = xpp.getAttributeValue(null, _TAG_PROP_NAME_MIN);
                        if (fieldName == null) {
                            _outErr(_T_ERR,
                                    xpp.getPositionDescription(),
                                    _TAG_NAME_YAXIS,
                                     _TAG_PROP_NAME_MIN,
                                    "not found.");
                            throw new Exception();
                        }

                        try {
                            _YAxisMin = Float.valueOf(fieldName);
                        } catch(NumberFormatException e) {
                            _outErr(_T_ERR,
                                    xpp.getPositionDescription(),
                                    _TAG_NAME_YAXIS,
                                    _TAG_PROP_NAME_MIN,
                                    "\"" + xpp.getAttributeValue(null, _TAG_PROP_NAME_MIN)
                                    + "\" is not a number.");
                            throw new Exception();
                        }

                        // Flat
                        fieldName = xpp.getAttributeValue(null, _TAG_PROP_NAME_FLAT);
                        if (fieldName == null) {
                            _outErr(_T_ERR,
                                    xpp.getPositionDescription(),
                                    _TAG_NAME_YAXIS,
                                    _TAG_PROP_NAME_FLAT,
                                    "not found.");
                            throw new Exception();
                        }

                        try {
                            _YAxisFlat = Float.valueOf(fieldName);
                        } catch(NumberFormatException e) {
                            _outErr(_T_ERR,
                                    xpp.getPositionDescription(),
                                    _TAG_NAME_YAXIS,
                                    _TAG_PROP_NAME_FLAT,
                                    "\"" + xpp.getAttributeValue(null, _TAG_PROP_NAME_FLAT)
                                    + "\" is not a number.");
                            throw new Exception();
                        }



                    } else {
                        // Any other element name, including a misspelt one, stops the parse.
                        _outErr(_T_ERR,
                                xpp.getPositionDescription(), 
                                null, null, "Unknown tag name.");
                        throw new Exception();
                    }
                    break;

                case XmlPullParser.TEXT:
                    // Text inside an open Button replaces the label attribute, so <Button ...
                    // label="A">Start</Button> ends with label "Start". A self-closing Button
                    // keeps the attribute value, which may be null. Text outside a Button is
                    // ignored.
                    if (_ButtonFlg) {
                        _label = xpp.getText();
                    }
                    break;

                case XmlPullParser.END_TAG:
                    // The end of the root clears _ConfFlg.
                    if (xpp.getName().equals(_TAG_NAME_HIDCONFIGURATIONS)) {
                        if (_ConfFlg) {
                            _ConfFlg = false;
                        } else {
                            _outErr(_T_ERR, xpp.getPositionDescription(),
                                    _TAG_NAME_HIDCONFIGURATIONS, null,
                                    "Element depth error.");
                            throw new Exception();
                        }
                    } else if (xpp.getName().equals(_TAG_NAME_FILEVERSIONNUMBER)) {
                    } else if (xpp.getName().equals(_TAG_NAME_HIDDEVICECONFIG)) {
                        // Under XmlPullParser an end tag reports the same depth as its start tag,
                        // so this check only rejects an end that has no open entry.
                        if ((!_HIDDeviceConfFlg) || (xpp.getDepth() != _HIDDeviceConfDepth)) {
                            _outErr(_T_ERR,
                                    xpp.getPositionDescription(),
                                    _TAG_NAME_HIDDEVICECONFIG, null,
                                    "Element depth error.");
                            throw new Exception();
                        }

                        // An entry with no accepted device name is dropped with a warning, for
                        // example one whose only name was taken earlier in the file. break leaves
                        // the switch, not the loop, so parsing goes on with the next event.
                        if ((DeviceNameSet == null) || (DeviceNameSet.size() == 0)){
                            _outErr(_T_WRN,
                                    xpp.getPositionDescription(),
                                    _TAG_NAME_HIDDEVICECONFIG, null,
                                    "This <" + _TAG_NAME_HIDDEVICECONFIG + "> entry does not have a valid device name. Ignore this entry.");
                            _HIDDeviceConfDepth = 0;
                            _HIDDeviceConfFlg = false;
                            _IsEnableOverrideTag = false;
                            DeviceNameSet = null;
                            ButtonList = null;
                            JoystickList = null;
                            break;
                        }
                        
                        // Missing lists become empty lists, so the list getters of a parsed entry
                        // never return null.
                        if (ButtonList == null) {
                            ButtonList = new ArrayList<HidButton>();
                        }

                        if (JoystickList == null) {
                            JoystickList = new ArrayList<HidJoystick>();
                        }

                        _OverridableHidEventConfigure hidEventConfigure = 
                                new _OverridableHidEventConfigure(DeviceNameSet,
                                        ButtonList, JoystickList, EnableOverride);
                        // Goes into whichever set the caller passed: defaultConfigures_,
                        // qsappConfigures_ or configures_.
                        configures.add(hidEventConfigure);

                        Log.i(TAG, "<" + _TAG_NAME_HIDDEVICECONFIG + "> <" + _TAG_NAME_DEVICENAME + "> = "
                                    + DeviceNameSet + ", <" + _TAG_NAME_BUTTONLIST + "> size = "
                                    + ButtonList.size() + ", <" + _TAG_NAME_JOYSTICKLIST + "> size = "
                                    + JoystickList.size() + ", <" + _TAG_NAME_ENABLEOVERRIDE + "> = "
                                    + EnableOverride
                                );
                        // Clearing the references leaves the collections with the new entry, and
                        // the next entry starts with null lists so that its duplicate checks work.
                        _HIDDeviceConfDepth = 0;
                        _HIDDeviceConfFlg = false;
                        _IsEnableOverrideTag = false;
                        DeviceNameSet = null;
                        ButtonList = null;
                        JoystickList = null;
                    } else if (xpp.getName().equals(_TAG_NAME_ENABLEOVERRIDE) ||
                            xpp.getName().equals(_TAG_NAME_DEVICENAME)) {
                    } else if (xpp.getName().equals(_TAG_NAME_BUTTONLIST)) {
                        if ((!_HIDDeviceConfFlg) || (xpp.getDepth() != _HIDDeviceConfDepth+1)) {
                            _outErr(_T_ERR,
                                    xpp.getPositionDescription(),
                                    _TAG_NAME_BUTTONLIST, null,
                                    "Element depth error.");
                            throw new Exception();
                        }
                        // Closing the list blocks further Button starts; another ButtonList in the
                        // same entry would fail the duplicate check.
                        _ButtonListFlg = false;
                    } else if (xpp.getName().equals(_TAG_NAME_BUTTON)) {
                        // The HidButton is built at the end tag, after any text content has set
                        // the label. _ButtonFlg is then cleared so that later text no longer
                        // changes the label.
                        if (_ButtonFlg && (xpp.getDepth() == _HIDDeviceConfDepth+2)) {
                            hidButton = new HidButton(_buttonCode, _label, _androidKeyCode);
                            ButtonList.add(hidButton);
                            Log.i(TAG, "<" + _TAG_NAME_BUTTON + " " + _TAG_PROP_NAME_BUTTONCODE + "=" + _buttonCode
                                    + " " + _TAG_PROP_NAME_BUTTONLABEL + "=" + _label + " " + _TAG_PROP_NAME_ANDROIDKEYCODE + "=" + _androidKeyCode +
                                    ">  buttonId=" + _buttonId);

                            _buttonId += 1;
                            _ButtonFlg = false;
                        }
                    } else if (xpp.getName().equals(_TAG_NAME_JOYSTICKLIST)) {
                        if ((!_HIDDeviceConfFlg) || (xpp.getDepth() != _HIDDeviceConfDepth+1)) {
                            _outErr(_T_ERR,
                                    xpp.getPositionDescription(),
                                    _TAG_NAME_JOYSTICKLIST, null,
                                    "Element depth error.");
                            throw new Exception();
                        }
                        _JoystickListFlg = false;

                    } else if (xpp.getName().equals(_TAG_NAME_JOYSTICK)) {
                        // Built at the end tag, once both axes are known. A joystick with neither
                        // axis is an error. With one axis, the other gets id -1 and the default
                        // range 1, -1, 0.
                        if (_JoystickFlg && (xpp.getDepth() == _HIDDeviceConfDepth+2)) {
                            if ((_XAxisId == -1) && (_YAxisId == -1)) {
                                _outErr(_T_ERR,
                                        xpp.getPositionDescription(),
                                        _TAG_NAME_JOYSTICK, null,
                                        "<" + _TAG_NAME_JOYSTICK + "> element requires a child element.");
                                throw new Exception();
                            }
                            hidJoystick = new HidJoystick(_XAxisId, _XAxisMax, _XAxisMin, _XAxisFlat,
                                    _YAxisId, _YAxisMax, _YAxisMin, _YAxisFlat);
                            JoystickList.add(hidJoystick);
                            Log.i(TAG, "<" + _TAG_NAME_JOYSTICK + ">  joystickId=" + _joystickId + ", "
                                    + "<" + _TAG_NAME_XAXIS + " " + _TAG_PROP_NAME_AXISID + "=" + _XAxisId + " "
                                    + _TAG_PROP_NAME_MAX + "=" + _XAxisMax + " " + _TAG_PROP_NAME_MIN + "=" + _XAxisMin + " "
                              + _TAG_PROP_NAME_FLAT + "=" + _XAxisFlat + "> "
                             + "<" + _TAG_NAME_YAXIS + " " + _TAG_PROP_NAME_AXISID + "=" + _YAxisId + " "
                             + _TAG_PROP_NAME_MAX + "=" + _YAxisMax + " " + _TAG_PROP_NAME_MIN + "=" + _YAxisMin + " "
                             + _TAG_PROP_NAME_FLAT + "=" + _YAxisFlat + ">"
                             );

                            _joystickId += 1;
                            _JoystickFlg = false;
                        }
                    } else if (xpp.getName().equals(_TAG_NAME_XAXIS)) {
                    } else if (xpp.getName().equals(_TAG_NAME_YAXIS)) {
                    } else {
                        // An unknown end tag is rejected in the same way as an unknown start tag.
                        _outErr(_T_ERR,
                                xpp.getPositionDescription(), 
                                null, null, "Unknown tag name.");
                        throw new Exception();
                        
                    }
                    break;

                default:
                case XmlPullParser.CDSECT:
                case XmlPullParser.COMMENT:
                case XmlPullParser.IGNORABLE_WHITESPACE:
                case XmlPullParser.PROCESSING_INSTRUCTION:
                case XmlPullParser.DOCDECL:
 
                    // Nothing to do.
                    break;
                }

                // next read
                eventType = xpp.next();
            } // line by line

        } catch (IOException e) {
            // Read failures are logged and rethrown unchanged.
            e.printStackTrace();
            _outErr(_T_ERR, null, null, null, "InputStream read error.");
            pos = -1;
            throw e;
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            // Malformed XML is logged with the parser's position and becomes a plain IOException.
            _outErr(_T_ERR, xpp.getPositionDescription(), null, null, "XML Parser Error.");
            pos = -1;
            throw new IOException();
        } catch (Exception e) {
            // Validation failures have already logged their own message before their bare throw;
            // this catch also turns any other exception from the loop into IOException.
            pos = -1;
            throw new IOException();
        }

        // The file's positive FileVersionNumber, or -1 when the file had no FileVersionNumber
        // element.
        return fileVersionNumber;
    } // read XML from given InputStream.

    
    // output error message.
    private static void _outErr(int errortype, String pos,
            String tag, String attribute,
            String errMsg) {
        // Position text, when given, is wrapped in brackets: pos "p" with message "m" logs "Error.
        // [ p ] : m", and a null pos logs "Error. : m".
        String posStr = "";
        if (pos != null) {
            posStr = "[ " + pos + " ] ";
        }
		// Every severity goes through Log.e, so warnings and info messages also appear at error
		// level, told apart only by their prefix.
		switch (errortype) {
        case _T_ERR :
            Log.e(TAG, "Error. " + posStr  + ": " + errMsg);
            break;
        case _T_WRN :
            Log.e(TAG, "Warning. " + posStr  + ": " + errMsg);
            break;
        case _T_INF :
            Log.e(TAG, "Info. " + posStr  + ": " + errMsg);
            break;
		}
    }

}
