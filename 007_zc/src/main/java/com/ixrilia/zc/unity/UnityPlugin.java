package com.ixrilia.zc.unity;

import android.util.Log;

import com.ixrilia.zc.DeviceFactory;
import com.ixrilia.zc.IDeviceSearch;
import com.ixrilia.zc.IStreamConnector;
import com.ixrilia.zc.hid.android.ArcadeButton;
import com.ixrilia.zc.hid.android.HidButton;
import com.ixrilia.zc.hid.android.HidEventConfigure;
import com.ixrilia.zc.hid.android.HidEventConfigureManager;
import com.ixrilia.zc.hid.android.HidJoystick;
import com.ixrilia.zc.hid.android.IHidEventAdapter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

public class UnityPlugin
{
	private static final String TAG = "IxriliaUnityPlugin";

	static final int ZCLIB_MIN_VER_MAJOR = 1;
	static final int ZCLIB_MIN_VER_MINOR = 9;
	static final int ZCLIB_MIN_VER_REVISION = 0;

	private static UnityPlugin _plugin = null;

	/**
	 * Stays null until findAvailableControllers runs. Until then, every index-based call returns
	 * null or false.
	 */
	private Vector<IStreamConnector> _streamConnectorList = null;
	private Object _streamConnectorListMonitor = new Object();

	/**
	 * Slots are created lazily by connect and connectAsync and dropped by cleanup. A null slot
	 * makes every accessor return its default value.
	 */
	private IxriliaController _controllers[] = new IxriliaController[MAX_CONTROLLER_NUM];
	private Object _controllersMonitors[] = new Object[MAX_CONTROLLER_NUM];

	private static final int MAX_CONTROLLER_NUM = 7;
	private static final String BTSPP_PREFIX = "btspp:"; 
	private static final String HID_ADDR_STR = "00:00:00:00:00:00";


	public static UnityPlugin getUnityPlugin()
	{
		Log.i(TAG, "Get Ixrilia Unity Plugin");
		// Lazy creation with no lock. If construction fails, null is returned and the next call
		// tries again.
		if (_plugin == null) {
			try {
				_plugin = new UnityPlugin();
				} catch (Exception e) {
				Log.e(TAG, "UnityPlugin initialize error.");
				_plugin = null;
				}
		}
		return _plugin;
	}

	private UnityPlugin() throws Exception 
	{
		Log.i(TAG, "Entering Ixrilia Unity Plugin");

		// Check Ixrilia Android SDK 1.9.0 or later is linked.  
		try {
			// This code throws Exception except Ixrilia Android SDK 1.9.0 or later. 
			Class.forName( "com.ixrilia.zc.Controller" ).getConstructor(int.class, int.class);
		} catch (Exception e) {
			Log.e(TAG, "[FATAL ERROR!!] Ixrilia Android SDK is not linked. Ixrilia Android SDK 1.9.0 or later is required in order to use Ixrilia Unity Android Plugin.");
			throw e;
		}

		// Every slot needs its monitor before any accessor runs: synchronizing on a null element
		// throws NullPointerException. Slot i serves controllerNumber i+1.
		for (int i=0; i<MAX_CONTROLLER_NUM; i++) {
			_controllersMonitors[i] = new Object();
		}
	}

	/**
	 * Find available controllers.
	 * @return Number of available controllers (if 0 -> error or no controllers).
	 */
	public int findAvailableControllers()
	{
		IDeviceSearch deviceSearch = DeviceFactory.getDeviceSearch();
		try {
			// An IOException is only logged. Whatever list the search holds afterwards is still
			// taken and counted.
			deviceSearch.findDevices(null);
		} catch (IOException e) {
			e.printStackTrace();
		}

		synchronized (_streamConnectorListMonitor) {
			// Replaces the whole list. Indexes obtained before this call refer to the old list and
			// may now select a different device or fall out of range.
			_streamConnectorList = deviceSearch.getStreamConnectorList();
			return _streamConnectorList.size();
		}
	}

	/**
	 * Get the controller name of available controllers.
	 * @param controllerIndex controller number (0 origin)
	 * @return controller name.
	 */
	public String getControllerName(int controllerIndex)
	{
		synchronized (_streamConnectorListMonitor) {
			if (_streamConnectorList == null) {
				return null;
			}
	
			if (controllerIndex < 0 || controllerIndex >= _streamConnectorList.size()) {
				return null;
			}
	
			IStreamConnector streamConnector = _streamConnectorList.get(controllerIndex);
			String name = streamConnector.getName();
			return name;
		}
	}

	/**
	 * Get MAC address of available controllers.
	 * @param controllerIndex controller number (0 origin)
	 * @return MAC Address String of Ixrilia.
	 */
	public String getControllerAddr(int controllerIndex)
	{
		synchronized (_streamConnectorListMonitor) {
			if (_streamConnectorList == null) {
				return null;
			}
	
			if (controllerIndex < 0 || controllerIndex >= _streamConnectorList.size()) {
				return null;
			}
	
			String addr = null;
			if( _streamConnectorList.get( controllerIndex ) instanceof IHidEventAdapter ) {
				// HID connectors are not addressed by a Bluetooth URI, so the fixed HID_ADDR_STR
				// is returned for them instead of a parsed address.
				addr = HID_ADDR_STR;
			} else {
				try {
					addr = _streamConnectorList.get(controllerIndex).getUri();
				} catch (IOException e) {
					e.printStackTrace();
					return null;
				}
				if (addr != null) {
					addr = addr.substring(BTSPP_PREFIX.length() + 2, BTSPP_PREFIX.length() + 2 + 12);
					StringBuffer addrBuf = new StringBuffer();
					for (int i=0; i<6; i++) {
						addrBuf = addrBuf.append(addr.substring(i*2, i*2+2));
						if (i < 5) {
							addrBuf = addrBuf.append(":");
						}
					}
					addr = new String(addrBuf);
					addr = addr.toUpperCase();
				}
			}
			return addr;
		}
	}

	/**
	 * Connect a Ixrilia to the controller (synchronous method).
	 * @param controllerNumber  Number of controller (0 is reserved, 1-7 is user allocate controller).
	 * @param controllerIndex   Index of controller (0 orign).
	 * @return True:Success connection,False Error or other issue.
	 */
	public boolean connect(int controllerNumber, int controllerIndex)
	{
		// Controller number 0 is reserved. Valid numbers are 1 to MAX_CONTROLLER_NUM, and they map
		// to array index controllerNumber-1.
		if (controllerNumber <= 0 || controllerNumber > MAX_CONTROLLER_NUM) {
			return false;
		}

		IStreamConnector streamConnector = null;
		synchronized (_streamConnectorListMonitor) {
			if (_streamConnectorList == null) {
				return false;
			}
	
			if (controllerIndex < 0 || controllerIndex >= _streamConnectorList.size()) {
				return false;
			}
	
			streamConnector = _streamConnectorList.get(controllerIndex);
		}

		// The connector is fetched under the list monitor, and that monitor is released before the
		// slot monitor is taken. The two locks are never held together, so no lock order between
		// them needs to be kept.
		synchronized (_controllersMonitors[controllerNumber-1]) {
			// The controller is created before the connected check so that ERR_ALREADY_CONNECTED
			// can be recorded and read through getError, even when no connection is made.
			if( _controllers[controllerNumber-1] == null) {
				_controllers[controllerNumber-1] = new IxriliaController(controllerNumber);
			}

			if (streamConnector.isConnected()) {
				_controllers[controllerNumber-1].error = IxriliaController.ERR_ALREADY_CONNECTED;
				return false;
			}

			return _controllers[controllerNumber-1].connect(streamConnector);
		}
	}

	/*
	 * Connect a Ixrilia to the controller (async method).
	 * Plese use isConnected() for Unity.
	 * @param controllerNumber  Number of controller (0 is reserved, 1-7 is user allocate controller).
	 * @param controllerIndex   Index of controller (0 orign).
	 * @return True:Success connection,False Error or other issue.
	 */
	public boolean connectAsync( int controllerNumber, int controllerIndex )
	{
		// Same range rule as connect: 0 is rejected, and 1 to MAX_CONTROLLER_NUM map to index
		// controllerNumber-1.
		if (controllerNumber <= 0 || controllerNumber > MAX_CONTROLLER_NUM) {
			return false;
		}
		IStreamConnector streamConnector = null;
		synchronized (_streamConnectorListMonitor) {
			if (_streamConnectorList == null) {
				return false;
			}
	
			if (controllerIndex < 0 || controllerIndex >= _streamConnectorList.size()) {
				return false;
			}
	
			streamConnector = _streamConnectorList.get(controllerIndex);
		}

		synchronized (_controllersMonitors[controllerNumber-1]) {
			if( _controllers[controllerNumber-1] == null) {
				_controllers[controllerNumber-1] = new IxriliaController(controllerNumber);
			}

			if (streamConnector.isConnected()) {
				_controllers[controllerNumber-1].error = IxriliaController.ERR_ALREADY_CONNECTED;
				return false;
			}

			return _controllers[controllerNumber-1].connectAsync(streamConnector);
		}
	}

	/**
	 * Disconnect selected controller (synchronous method).
	 * @param controllerNumber  Number of controller (1-7)
	 */
	public void disconnect(int controllerNumber)
	{
		if (controllerNumber <= 0 || controllerNumber > MAX_CONTROLLER_NUM) {
			return;
		}
		synchronized (_controllersMonitors[controllerNumber-1]) {
			if( _controllers[controllerNumber-1] != null ) {
				_controllers[controllerNumber-1].disconnect();
			}
		}
	}

	/*
	 * Disconnect selected controller (async method).
	 * Please use isConnected() for Unity.
	 * @param controllerNumber  Number of controller (1-7)
	 */
	public void disconnectAsync(int controllerNumber)
	{
		if (controllerNumber <= 0 || controllerNumber > MAX_CONTROLLER_NUM) {
			return;
		}
		synchronized (_controllersMonitors[controllerNumber-1]) {
			if( _controllers[controllerNumber-1] != null ) {
				_controllers[controllerNumber-1].disconnectAsync();
			}
		}
	}

	/**
	 * Cleanup Ixrilia resource.
	 * Please call when exit application.
	 */
	public void cleanup()
	{
		// Cleanup releases every controller and the device list. Afterwards accessors return
		// defaults until findAvailableControllers and connect are called again.
		// Each slot and the list are released under the monitors that their accessors take.
		for (int i=0; i<MAX_CONTROLLER_NUM; i++) {
			synchronized (_controllersMonitors[i]) {
				if( _controllers[i] != null ) {
					_controllers[i].cleanup();
					_controllers[i] = null;
				}
			}
		}
		synchronized (_streamConnectorListMonitor) {
			if( _streamConnectorList != null ) {
				_streamConnectorList.clear();
				_streamConnectorList = null;
			}
		}
		Log.i(TAG, "Cleanup Ixrilia Unity Plugin");
	}

	/**
	 * Get int selected controller joystick Axis x.
	 * @param controllerNumber  Number of controller (1-7).
	 * @param joystickNo Joystick Number(0-).
	 * @return x axis positon
	 */
	public float getX(int controllerNumber, int joystickNo)
	{
		if (controllerNumber <= 0 || controllerNumber > MAX_CONTROLLER_NUM) {
			return 0;
		}
		synchronized (_controllersMonitors[controllerNumber-1]) {
			if( _controllers[controllerNumber-1] != null && _controllers[controllerNumber-1].IsConnected ) {
				if ( _controllers[controllerNumber-1].x != null ) {
					if( joystickNo >= 0 && joystickNo < _controllers[controllerNumber-1].x.length ) {
						return _controllers[controllerNumber-1].x[joystickNo];
					}
				}
			}
		}
		return 0;
	}

	/**
	 * Get int selected controller joystick Axis y.
	 * @param controllerNumber  Number of controller (1-7).
	 * @param joystickNo Joystick Number(0-).
	 * @return y axis positon
	 */
	public float getY(int controllerNumber, int joystickNo)
	{
		if (controllerNumber <= 0 || controllerNumber > MAX_CONTROLLER_NUM) {
			return 0;
		}
		synchronized (_controllersMonitors[controllerNumber-1]) {
			if( _controllers[controllerNumber-1] != null && _controllers[controllerNumber-1].IsConnected ) {
				if ( _controllers[controllerNumber-1].y != null ) {
					if( joystickNo >= 0 && joystickNo < _controllers[controllerNumber-1].y.length ) {
						return _controllers[controllerNumber-1].y[joystickNo];
					}
				}
			}
		}
		return 0;
	}

	/**
	 * Get isConnected or not of selected controller.
	 * Also availabe for asyncronous connect/disconnect.
	 * @param controllerNumber  Number of controller (0 is reserved,1-7 is user allocate controller).
	 * @return true isconnected.false not connected or other reason.
	 */
	public boolean isConnected(int controllerNumber)
	{
		if (controllerNumber <= 0 || controllerNumber > MAX_CONTROLLER_NUM) {
			return false;
		}
		synchronized (_controllersMonitors[controllerNumber-1]) {
			if( _controllers[controllerNumber-1] != null ) {
				return _controllers[controllerNumber-1].IsConnected;
			}
		}
		return false;
	}

	/**
	 * Get button status.
	 * @param controllerNumber Number of controller (1-7).
	 * @param buttoNo Button Number(0-).
	 * @return True:button on,false:button off.
	 */
	public boolean getButton(int controllerNumber, int buttonNo)
	{
		if (controllerNumber <= 0 || controllerNumber > MAX_CONTROLLER_NUM) {
			return false;
		}
		boolean ret = false;
		synchronized (_controllersMonitors[controllerNumber-1]) {
			if( _controllers[controllerNumber-1] != null && _controllers[controllerNumber-1].IsConnected ) {
				if( buttonNo >= 0 && buttonNo < _controllers[controllerNumber-1].buttonStatus.length ) {
					return _controllers[controllerNumber-1].buttonStatus[buttonNo];
				}
			}
		}
		return ret;
	}

	/**
	 * Get button down status.
	 * @param controllerNumber Number of controller (1-7).
	 * @param buttoNo Button Number(0-).
	 * @return True:button on,false:button off.
	 */
	public boolean getButtonDown(int controllerNumber, int buttonNo)
	{
		if (controllerNumber <= 0 || controllerNumber > MAX_CONTROLLER_NUM) {
			return false;
		}
		boolean ret = false;
		synchronized (_controllersMonitors[controllerNumber-1]) {
			if( _controllers[controllerNumber-1] != null && _controllers[controllerNumber-1].IsConnected ) {
				// The bound is buttonStatus.length, but the read is from prevButtonDownFlag. That
				// array must be at least as long as buttonStatus.
				if( buttonNo >= 0 && buttonNo < _controllers[controllerNumber-1].buttonStatus.length ) {
					return _controllers[controllerNumber-1].prevButtonDownFlag[buttonNo];
				}
			}
		}
		return ret;
	}

	/**
	 * Get button up status.
	 * @param controllerNumber Number of controller (1-7).
	 * @param buttoNo Button Number(0-).
	 * @return True:button on,false:button off.
	 */
	public boolean getButtonUp(int controllerNumber, int buttonNo)
	{
		if (controllerNumber <= 0 || controllerNumber > MAX_CONTROLLER_NUM) {
			return false;
		}
		boolean ret = false;
		synchronized (_controllersMonitors[controllerNumber-1]) {
			if( _controllers[controllerNumber-1] != null && _controllers[controllerNumber-1].IsConnected ) {
				// The bound is buttonStatus.length, but the read is from prevButtonUpFlag. That
				// array must be at least as long as buttonStatus.
				if( buttonNo >= 0 && buttonNo < _controllers[controllerNumber-1].buttonStatus.length ) {
					return _controllers[controllerNumber-1].prevButtonUpFlag[buttonNo];
				}
			}
		}
		return ret;
	}

	/**
	 * Clear button down and up flag.
	 * This function should be called every end of frame.
	 */
	public void clearButtonDownAndUpFlag()
	{
		for (int i=1; i<=MAX_CONTROLLER_NUM; i++) {
			// The null test is made before the slot monitor is taken.
			if (_controllers[i-1] != null) {
				synchronized (_controllersMonitors[i-1]) {
					// The loop runs to buttonCount, so all four flag arrays must hold at least
					// buttonCount entries.
					for (int j=0; j<_controllers[i-1].buttonCount; j++) {
						// Latches the edges gathered since the last call into the prev arrays,
						// which getButtonDown and getButtonUp read, then clears the live flags.
						// Call this exactly once per frame: a second call in the same frame
						// overwrites the latched edges with empty flags, and skipping a frame
						// merges two frames' edges.
						_controllers[i-1].prevButtonDownFlag[j] = _controllers[i-1].buttonDownFlag[j];
						_controllers[i-1].buttonDownFlag[j] = false;
						_controllers[i-1].prevButtonUpFlag[j] = _controllers[i-1].buttonUpFlag[j];
						_controllers[i-1].buttonUpFlag[j] = false;
					}
				}
			}
		}
	}

	/**
	 * Get isUnexpect or not of selected controller.
	 * Please call this function in frame loop and if optimize required.
	 * @param controllerNumber  Number of controller (1-7).
	 * @return true isUnexpected.false not unexpect or other reason.
	 */
	public boolean isUnexpected(int controllerNumber)
	{
		if (controllerNumber <= 0 || controllerNumber > MAX_CONTROLLER_NUM) {
			return false;
		}
		synchronized (_controllersMonitors[controllerNumber-1]) {
			if( _controllers[controllerNumber-1] != null ) {
				return _controllers[controllerNumber-1].IsUnexpected;
			}
		}
		return false;
	}

	/**
	 * Get battery status.
	 * Please call this function in frame loop and if optimize required.
	 * @param controllerNumber  Number of controller (1-7).
	 * @return Battery status array . 
	 */
	public int[] getBatteryStatus(int controllerNumber)
	{
		if (controllerNumber <= 0 || controllerNumber > MAX_CONTROLLER_NUM) {
			return null;
		}
		synchronized (_controllersMonitors[controllerNumber-1]) {
			if( _controllers[controllerNumber-1] != null && _controllers[controllerNumber-1].IsConnected ) {
				// Returns the controller's own array, not a copy. The caller sees later changes
				// made to it.
				return _controllers[controllerNumber-1].batteryStatus;
			}
		}
		return null;
	}

	/**
	 * Get button count.
	 * Please call this function in frame loop and if optimize required.
	 * @param controllerNumber  Number of controller (1-7).
	 * @return button count.
	 */
	public int getButtonCount(int controllerNumber)
	{
		if (controllerNumber <= 0 || controllerNumber > MAX_CONTROLLER_NUM) {
			return 0;
		}
		synchronized (_controllersMonitors[controllerNumber-1]) {
			if( _controllers[controllerNumber-1] != null ) {
				return _controllers[controllerNumber-1].buttonCount;
			}
		}
		return 0;
	}

	/**
	 * Get joystick count.
	 * Please call this function in frame loop and if optimize required.
	 * @param controllerNumber  Number of controller (1-7).
	 * @return joystick count.
	 */
	public int getJoystickCount(int controllerNumber)
	{
		if (controllerNumber <= 0 || controllerNumber > MAX_CONTROLLER_NUM) {
			return 0;
		}
		synchronized (_controllersMonitors[controllerNumber-1]) {
			if( _controllers[controllerNumber-1] != null ) {
				return _controllers[controllerNumber-1].joystickCount;
			}
		}
		return 0;
	}

	/**
	 * Get current error for selected controller.
	 * @param controllerNumber Number of controller (1-7).
	 * @return error code
	 */
	public int getError(int controllerNumber)
	{
		// Returns 0 both for an out-of-range number and for an unused slot, so 0 cannot tell these
		// cases apart from "no error".
		if (controllerNumber <= 0 || controllerNumber > MAX_CONTROLLER_NUM) {
			return 0;
		}

		synchronized (_controllersMonitors[controllerNumber-1]) {
			if( _controllers[controllerNumber-1] != null ) {
				return _controllers[controllerNumber-1].error;
			}
		}
		return 0;
	}


	/**
	 * Get Button code
	 */
	public int getButtonCode(int controllerNumber, int buttonNo)
	{
		// A negative buttonNo is rejected here, so the later check only needs the upper bound.
		if (controllerNumber <= 0 || controllerNumber > MAX_CONTROLLER_NUM || buttonNo < 0) {
			return 0;
		}

		synchronized (_controllersMonitors[controllerNumber-1]) {
			if( _controllers[controllerNumber-1] != null ) {
				// The bound is buttonCount, not the array length, so buttonCode must hold at least
				// buttonCount entries.
				if( _controllers[controllerNumber-1].buttonCode != null && buttonNo < _controllers[controllerNumber-1].buttonCount ){
					return _controllers[controllerNumber-1].buttonCode[buttonNo];
				}
			}
		}

		return 0;
	}


	/**
	 * Get Button Label
	 */
	public String getButtonLabel(int controllerNumber, int buttonNo)
	{
		if (controllerNumber <= 0 || controllerNumber > MAX_CONTROLLER_NUM || buttonNo < 0) {
			return null;
		}

		synchronized (_controllersMonitors[controllerNumber-1]) {
			if( _controllers[controllerNumber-1] != null ) {
				// The bound is buttonCount, so buttonLabel must hold at least buttonCount entries.
				if( _controllers[controllerNumber-1].buttonLabel != null && buttonNo < _controllers[controllerNumber-1].buttonCount  ){
					return _controllers[controllerNumber-1].buttonLabel[buttonNo];
				}
			}
		}
		return null;
	}

	public boolean setHidEventConfiguration(String configuration)
	{
		// getBytes uses the platform default charset. A null configuration throws
		// NullPointerException before the try block.
		ByteArrayInputStream bis = new ByteArrayInputStream(configuration.getBytes());
		try {
			HidEventConfigureManager.loadConfigurationFromInputStream(bis);
		} catch (IOException e) {
			return false;
		}
		return true;
	}

	/**
	 * A class extends HidEventConfigure to use from Unity plugin. */
	private static class _UnityHidEventConfigure extends HidEventConfigure
	{
		private Set<String> DeviceNameSet = null;
		private List<HidButton> ButtonList = null;
		private List<HidJoystick> JoystickList = null;
		private int DeviceType = 0;

		public _UnityHidEventConfigure(Set<String> deviceNameSet, int deviceType)
		{
			DeviceNameSet = deviceNameSet;
			ButtonList = Collections.synchronizedList(new ArrayList<HidButton>());
			JoystickList = Collections.synchronizedList(new ArrayList<HidJoystick>());
			DeviceType = deviceType;
		}

		public void addHidButton(HidButton button)
		{
			ButtonList.add(button);
		}

		public void addJoystick(HidJoystick joystick)
		{
			JoystickList.add(joystick);
		}

		@Override
		public int getDeviceType()
		{
			return DeviceType;
		}
		@Override
		public Set<String> getInputDeviceNameSet()
		{
			return DeviceNameSet;
		}

		public List<HidButton> getButtonList()
		{
			return ButtonList;
		}

		public List<HidJoystick> getJoystickList() {
			return JoystickList;
		}

	}

	public _UnityHidEventConfigure createHidEventConfigureEntry(String[] deviceNames)
	{
		// Uses device type 0 when no type is given.
		return createHidEventConfigureEntry(deviceNames, 0);
	}

	public _UnityHidEventConfigure createHidEventConfigureEntry(String[] deviceNames, int deviceType)
	{
		if (deviceNames == null) {
			return null;
		}
		// Supported device types are 0, 1 and 2 (arcade).
		if (deviceType != 0 && deviceType != 1 && deviceType != 2) {
			return null;
		}


		Set<String> deviceNameSet = new HashSet<String>();
		for (String deviceName : deviceNames) {
			boolean alreadyAdded = false;
			// A name is left out only when a registered configure of the same deviceType already
			// lists it. The same name under another type is still accepted. Repeated names in
			// deviceNames collapse in the set.
			for (HidEventConfigure configure : (Set<HidEventConfigure>) (Set) HidEventConfigureManager.getConfigures()) {
				if (configure.getDeviceType() == deviceType && configure.getInputDeviceNameSet().contains(deviceName)) {
					alreadyAdded = true;
				}
			}
			if (!alreadyAdded) {
				deviceNameSet.add(deviceName);
			}
		}

		// Returns null when every requested name is already taken, or when deviceNames is empty.
		if (deviceNameSet.size() == 0) {
			return null;
		}

		return new _UnityHidEventConfigure(deviceNameSet, deviceType);

	}

	public int addButtonMapping(Object unityHidEventConfigure, String buttonCodeName, String androidKeyCodeName, String label)
	{
		if (unityHidEventConfigure == null || !(unityHidEventConfigure instanceof _UnityHidEventConfigure)
				|| buttonCodeName == null || androidKeyCodeName == null)
		{
			return -1;
		}
		_UnityHidEventConfigure configure = (_UnityHidEventConfigure)unityHidEventConfigure;
		// Type 2 configures accept only ArcadeButton entries, added through
		// addArcadeButtonMapping.
		if (configure.getDeviceType() == 2) {
			Log.e(TAG, "addButtonMapping() cannot be used when deviceType = DEVICE_TYPE_ARCADE.");
			return -1;
		}
		int buttonCode = -1;
		try {
			// Resolves a public static int field by its name. For example, android.view.KeyEvent
			// "KEYCODE_BUTTON_A" yields that key code. If the field is not static, getInt(null)
			// throws, and the generic catch returns -1.
			Field buttonCodeField = Class.forName( "com.ixrilia.zc.event.ButtonEvent" ).getField( buttonCodeName );
			buttonCode = buttonCodeField.getInt(null);
		} catch (NoSuchFieldException e) {
			Log.e(TAG, "addButtonMapping() buttonCodeName=" + buttonCodeName + " cannot be used.");
			return -1;
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
		int androidKeyCode = -1;
		try {
			Field androidKeyCodeField = Class.forName( "android.view.KeyEvent" ).getField( androidKeyCodeName );
			androidKeyCode = androidKeyCodeField.getInt(null);
		} catch (NoSuchFieldException e) {
			Log.e(TAG, "addButtonMapping() androidKeyCodeName=" + androidKeyCodeName + " cannot be used.");
			return -1;
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}

		HidButton button = new HidButton(buttonCode, label, androidKeyCode);
		configure.addHidButton(button);
		// Returns the new entry's position in the list. indexOf gives the first equal entry, so an
		// earlier entry equal to this button would make it return that earlier index.
		return configure.getButtonList().indexOf(button);
	}

	public int addArcadeButtonMapping(Object unityHidEventConfigure, String buttonCodeName, String arcadeKeyName, String label)
	{
		if (unityHidEventConfigure == null || !(unityHidEventConfigure instanceof _UnityHidEventConfigure)
				|| buttonCodeName == null || arcadeKeyName == null)
		{
			return -1;
		}
		_UnityHidEventConfigure configure = (_UnityHidEventConfigure)unityHidEventConfigure;
		// The reverse rule: arcade buttons may only be added to a type 2 configure.
		if (configure.getDeviceType() != 2) {
			Log.e(TAG, "addArcadeButtonMapping() cannot be used when deviceType != DEVICE_TYPE_ARCADE.");
			return -1;
		}
		int buttonCode = -1;
		try {
			Field buttonCodeField = Class.forName( "com.ixrilia.zc.event.ButtonEvent" ).getField( buttonCodeName );
			buttonCode = buttonCodeField.getInt(null);
		} catch (NoSuchFieldException e) {
			Log.e(TAG, "addArcadeButtonMapping() buttonCodeName=" + buttonCodeName + " cannot be used.");
			return -1;
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
		int arcadeKeyCode = -1;
		try {
			Field androidKeyCodeField = Class.forName( "com.ixrilia.zc.hid.android.ArcadeButton" ).getField( arcadeKeyName );
			arcadeKeyCode = androidKeyCodeField.getInt(null);
		} catch (NoSuchFieldException e) {
			Log.e(TAG, "addArcadeButtonMapping() arcadeKeyName=" + arcadeKeyName + " cannot be used.");
			return -1;
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
		ArcadeButton button = new ArcadeButton(buttonCode, label, arcadeKeyCode);
		configure.addHidButton(button);
		return configure.getButtonList().indexOf(button);
	}

	public int addJoystickSetting(Object unityHidEventConfigure, 
			String xAxisIdName, float xMinValue, float xMaxValue, float xDeadZone,
			String yAxisIdName, float yMinValue, float yMaxValue, float yDeadZone)
	{
		if (unityHidEventConfigure == null || !(unityHidEventConfigure instanceof _UnityHidEventConfigure)
			|| (xAxisIdName == null && yAxisIdName == null))
		{
			return -1;
		}

		_UnityHidEventConfigure configure = (_UnityHidEventConfigure)unityHidEventConfigure;
		// An axis whose name is null keeps id -1. At least one of the two names must be given.
		int xAxisId = -1;
		if( xAxisIdName != null ) {
			try {
				Field xAxisIdField = Class.forName( "android.view.MotionEvent" ).getField( xAxisIdName );
				xAxisId = xAxisIdField.getInt(null);
			} catch (NoSuchFieldException e) {
				Log.e(TAG, "addJoystickSetting() xAxisIdName=" + xAxisIdName  + " cannot be used.");
				return -1;
			} catch (Exception e) {
				e.printStackTrace();
				return -1;
			}
		}
		int yAxisId = -1;
		if( yAxisIdName != null ) {
			try {
				Field yAxisIdField = Class.forName( "android.view.MotionEvent" ).getField( yAxisIdName );
				yAxisId = yAxisIdField.getInt(null);
			} catch (NoSuchFieldException e) {
				Log.e(TAG, "addJoystickSetting() yAxisIdName=" + yAxisIdName + " cannot be used.");
				return -1;
			} catch (Exception e) {
				e.printStackTrace();
				return -1;
			}
		}
		// The ranges and dead zones are passed to HidJoystick as given, in its order (maximum
		// before minimum). No checks are made here.
		HidJoystick joystick = new HidJoystick(xAxisId, xMaxValue, xMinValue, xDeadZone, yAxisId, yMaxValue, yMinValue, yDeadZone);
		configure.addJoystick(joystick);
		return configure.getJoystickList().indexOf(joystick);
	}

	public boolean addHidEventConfigureEntry(Object unityHidEventConfigure)
	{
		if (unityHidEventConfigure == null || !(unityHidEventConfigure instanceof _UnityHidEventConfigure)) {
			return false;
		}

		try {
			// A configure the manager rejects with IllegalArgumentException is logged. Any other
			// exception returns false silently.
			HidEventConfigureManager.addConfigure((HidEventConfigure)unityHidEventConfigure);
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "addHidEventConfigureEntry() Can not add this configure.");
			return false;
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	public boolean removeHidEventConfigure(Object hidEventConfigure)
	{
		// Accepts any HidEventConfigure, not only ones built by createHidEventConfigureEntry.
		if (hidEventConfigure == null || !(hidEventConfigure instanceof HidEventConfigure)) {
			return false;
		}
		try {
			HidEventConfigureManager.removeConfigure((HidEventConfigure)hidEventConfigure);
		} catch (Exception e) {
			return false;
		}
		return true;
	}



	public HidEventConfigure findHidEventConfigure(String deviceName)
	{
		// Uses device type 0 when no type is given.
		return findHidEventConfigure(deviceName, 0);
	}

	public HidEventConfigure findHidEventConfigure(String deviceName, int deviceType)
	{
		if (deviceName == null) {
			return null;
		}

		// Supported device types are 0, 1 and 2 (arcade).
		if (deviceType != 0 && deviceType != 1 && deviceType != 2) {
			return null;
		}

		HidEventConfigure configure = HidEventConfigureManager.findForInputDeviceName(deviceName, deviceType);
		// Only a configure that is currently registered with the manager is returned. Any other
		// result from the lookup becomes null.
		if (!HidEventConfigureManager.getConfigures().contains(configure)) {
			configure = null;
		}
		return configure;
	}


	/*
	 *  Get button status by button code.
	 *
	 *  @param controllerNumber Number of controller (1-7).
	 *  @param buttonCode  Button code defined as static member field in ButtonEvent class  .
	 *  @return True:button on,false:button off.
	 */
	public boolean getButtonByButtonCode(int controllerNumber, int buttonCode)
	{
		if (controllerNumber <= 0 || controllerNumber > MAX_CONTROLLER_NUM) {
			return false;
		}
		boolean ret = false;
		synchronized (_controllersMonitors[controllerNumber-1]) {
			if( _controllers[controllerNumber-1] != null ){
				if( _controllers[controllerNumber-1].buttonCode != null ) {
					for(int i=0; i<_controllers[controllerNumber-1].buttonCount; i++ ) {
						if (_controllers[controllerNumber-1].buttonCode[i]
						                                                == buttonCode) {
							// getButton locks the same monitor again on this thread. Java monitors
							// are reentrant, so this does not block. Results are ORed over every
							// slot that carries this code, because several buttons may share one
							// code.
							ret |= getButton(controllerNumber, i);
						}
					}
				}
			}
		}
		return ret;
	}

	/**
	 * Get button down status by button code.
	 * @param controllerNumber Number of controller (1-7).
	 * @param buttonCode Button code defined as static member field in ButtonEvent class.
	 * @return True:button on,false:button off.
	 */
	public boolean getButtonDownByButtonCode(int controllerNumber, int buttonCode)
	{
		if (controllerNumber <= 0 || controllerNumber > MAX_CONTROLLER_NUM) {
			return false;
		}
		boolean ret = false;
		synchronized (_controllersMonitors[controllerNumber-1]) {
			if( _controllers[controllerNumber-1] != null ){
				if( _controllers[controllerNumber-1].buttonCode != null ) {
					for(int i=0; i<_controllers[controllerNumber-1].buttonCount; i++ ) {
						if (_controllers[controllerNumber-1].buttonCode[i] == buttonCode) {
							// Same reentrant lock and OR over every slot with a matching code as
							// in getButtonByButtonCode.
							ret |= getButtonDown(controllerNumber, i);
						}
					}
				}
			}
		}
		return ret;
	}

	/**
	 * Get button up status by button code.
	 * @param controllerNumber Number of controller (1-7).
	 * @param buttonCode Button code defined as static member field in ButtonEvent class.
	 * @return True:button on,false:button off.
	 */
	public boolean getButtonUpByButtonCode(int controllerNumber, int buttonCode)
	{
		if (controllerNumber <= 0 || controllerNumber > MAX_CONTROLLER_NUM) {
			return false;
		}
		boolean ret = false;
		synchronized (_controllersMonitors[controllerNumber-1]) {
			if( _controllers[controllerNumber-1] != null ){
				if( _controllers[controllerNumber-1].buttonCode != null ) {
					for(int i=0; i<_controllers[controllerNumber-1].buttonCount; i++ ) {
						if (_controllers[controllerNumber-1].buttonCode[i] == buttonCode) {
							// Same reentrant lock and OR over every slot with a matching code as
							// in getButtonByButtonCode.
							ret |= getButtonUp(controllerNumber, i);
						}
					}
				}
			}
		}
		return ret;
	}


	/**
	 * Check whether keyboard device or not.
	 *
	 * @param controllerNumber Number of controller (1-7).
	 * @return true:Keyboard device,false:Not keyboard device.
	 */
	public boolean isHidKeyboard(int controllerNumber)
	{
		if (controllerNumber <= 0 || controllerNumber > MAX_CONTROLLER_NUM) {
			return false;
		}

		synchronized (_controllersMonitors[controllerNumber-1]) {
			if( _controllers[controllerNumber-1] != null ){
				return _controllers[controllerNumber-1].getDeviceType() == IxriliaController.TYPE_HID_KEYBOARD;
			}
		}

		return false;
	}
}
