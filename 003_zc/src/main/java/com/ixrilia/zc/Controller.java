package com.ixrilia.zc;

import com.ixrilia.zc.event.BatteryEvent;
import com.ixrilia.zc.event.ButtonEvent;
import com.ixrilia.zc.event.ControllerEvent;
import com.ixrilia.zc.event.DisconnectEvent;
import com.ixrilia.zc.event.IButtonListener;
import com.ixrilia.zc.event.IJoystickListener;
import com.ixrilia.zc.event.IStatusListener;
import com.ixrilia.zc.event.JoystickEvent;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Vector;

/**
 * This class represents the controller instance that the library uses to communicate with the
 * IXRILIA controller.
 * Each Controller object represents a single controller with a unique positive id number.
 * After a Controller object is instantiated it can be
 * connected (connect method) and disconnected (disconnect method).
 * The configuration property contains data read during connection.
 */
public final class Controller {
  static final boolean DEBUG = false;
  
  /** Constant used to identify a JS1 controller. */
  public static final int TYPE_JS1 = 0;
  /** Constant used to identify a GP1 controller. */
  public static final int TYPE_GP1 = 1;
  
  /** 
   * @see ButtonEvent#getGameAction()
   * Game action constant for up
   */
  public static final int GAME_UP = 1;
  /** 
   * @see ButtonEvent#getGameAction()
   * Game action constant for down
   */
  public static final int GAME_DOWN = 2;
  /** 
   * @see ButtonEvent#getGameAction()
   * Game action constant for left
   */
  public static final int GAME_LEFT = 3;
  /** 
   * @see ButtonEvent#getGameAction()
   * Game action constant for right
   */
  public static final int GAME_RIGHT = 4;
  /** 
   * @see ButtonEvent#getGameAction()
   * Game action constant for fire
   */
  public static final int GAME_FIRE = 5;
  /** 
   * @see ButtonEvent#getGameAction()
   * Game action constant for game key A
   */
  public static final int GAME_A = 6;
  /** 
   * @see ButtonEvent#getGameAction()
   * Game action constant for game key B
   */
  public static final int GAME_B = 7;
  /** 
   * @see ButtonEvent#getGameAction()
   * Game action constant for game key C
   */
  public static final int GAME_C = 8;
  /** 
   * @see ButtonEvent#getGameAction()
   * Game action constant for game key D
   */
  public static final int GAME_D = 9;
  
  /** Identifier of the first controller */
  public static final int CONTROLLER_1 = 1;
  /** Identifier of the second controller */
  public static final int CONTROLLER_2 = 2;
  
  /** Indicates the handshake between the PC connector and the controller has 
   * succeeded. */
  public static final int HANDSHAKE_SUCCESSFUL = 0; 
  /** Indicates the handshake between the PC connector and the controller has
   * temporarily failed, because the controller is not in the ready state.
   * The handshake can be retried later */
  public static final int HANDSHAKE_NOT_READY = 1; 
  /** Indicates the handshake between the PC connector and the controller has
   * failed, because the report ID is not known in the current controller
   * configuration. */
  public static final int HANDSHAKE_ERR_INVALID_REPORT_ID = 2; 
  /** Indicates the handshake between the PC connector and the controller has
   * failed, because the report ID request is not supported by the current
   * controller configuration. */
  public static final int HANDSHAKE_ERR_UNSUPPORTED_REQUEST = 3; 
  /** Indicates the handshake between the PC connector and the controller has
   * failed, because of an invalid parameter despite the fact that the correct 
   * report ID was supplied. */
  public static final int HANDSHAKE_ERR_INVALID_PARAMETER = 4;
  /** Indicates the handshake between the PC connector and the controller has
   * failed from an unknown reason. */
  public static final int HANDSHAKE_ERR_UNKNOWN = 14;
  /** Indicates the handshake between the PC connector and the controller has
   * failed fatally, making the connection useless */
  public static final int HANDSHAKE_ERR_FATAL = 15;
  
  /** Indicates that a given operation cannot be performed because the Controller
   * is not connected. */
  public static final int RESULT_NOT_CONNECTED = -1;
  /** Indicates that we don't know how to perform the PC connector
   * handshake in this library's version on this platform. */
  public static final int RESULT_UNKNOWN_HANDSHAKE = -2;
  /** Indicates that there is a version mismatch between this API and the
   * firmware on the controller.*/
  public static final int RESULT_PROTOCOL_VERSION_MISMATCH = -3;
  
  /** Timeout for join operations */
  private static final long JOIN_TIMEOUT_MS = 5000;
  
  /** Used to synchronize event dispatching and listener registration/un-registration */
  private final Object eventListenerLock=new Object(); 

  /** Used for synchronizing connection/disconnection threads */
  private final Object connectionLock=new Object();

  /** List of registered status listeners */
  private Vector<IStatusListener> statusListenerList = null;
  /** List of registered button listeners */
  private Vector<IButtonListener> buttonListenerList = null;
  /** List of registered joystick listeners */
  private Vector<IJoystickListener> joystickListenerList=null;
  /** True if event dispatching is enabled */
  private volatile boolean isEnabled = true;
  
  /** The controller unique identifier */
  private int id; 
  private Configuration configuration;

  /** Handles the connection stream of a Ixrilia connection */
  private ZcpProtocolHandler reader=null; 
  /** True if this is an unexpected disconnection, otherwise
   * false */
  private boolean isUnexpectedDisconnect=true;
  /** Used when the connector is an EventAdapter.
   * When in use:
   * - reader is always null
   * - EventAdapter is used for I/O
   **/
  private EventAdapter eventAdapter_;

  /** The ZC type as one of the TYPE_* values */
  private final int type_;
  /** Used to cache the state of the 4 digital output pins */
  private final boolean[] digitalOutputState4_= new boolean[4];
 
  private static String libraryVersion;


  /**
   * Constructs the ZC controller object.
   * @param id Unique identifier
   */
  public Controller(int id) {
      this(id, TYPE_JS1);
  }
  
  /**
   * Constructs the ZC controller object.
   * @param id Unique identifier
   * @param type One of TYPE_* constants
   * @see #TYPE_JS1
   * @see #TYPE_GP1
   */
  public Controller(int id,int type) {
    /*
     * IDs are positive numbers
     */
    if (id<=0) throw new IllegalArgumentException("id:"+id);
	switch (type) {
	case TYPE_JS1:
	case TYPE_GP1:
		break;
	default: throw new IllegalArgumentException("type:"+type);
	}
    this.id=id;
    type_=type;
  }

  /**
   * Returns the type of this controller as a TYPE_* constant.
   */
  int getType() {
	  return type_;
  }
  
  /**
   * Gets the controller configuration.
   * @return Returns the configuration object that mirrors the advertising features of this controller.
   */
  public Configuration getConfiguration() {
    // null until the protocol handler calls setConfiguration during connection.
    return configuration;
  }

  /**
   * Called from the protocol handler to set the configuration it read from the controller.
   * @param configuration
   */
  void setConfiguration(Configuration configuration) {
    this.configuration = configuration;
  }
    
  /**
   * Enable/disable event dispatching for this controller
   * @param enable
   */
  public void setEnabled(boolean enable) {
    isEnabled = enable;
  }

  /**
   * Checks if this controller is enabled.
   * @return true if this controller is enabled.
   */
  public boolean isEnabled() {
    return isEnabled;
  }

  /**
   * Method for getting the Controller's unique ID.
   * @return Returns the ID number of the controller.
   */
  public int getId() {
    return id;
  }

 
  /**
   * Adds a status event listener.
   * @param listener Registered listener
   */
  public void addStatusListener(IStatusListener listener) {
    // Adding null is rejected, but removing null is a no-op. The same listener added twice is
    // called twice per event.
    if (listener==null) throw new NullPointerException();
    synchronized (eventListenerLock) {
      if (statusListenerList==null) { 
        statusListenerList = new Vector<IStatusListener>(1);
      }
      
      statusListenerList.addElement(listener);
    }
  }

  /**
   * Removes a status event listener.
   * @param listener A registered listener
   */
  public void removeStatusListener(IStatusListener listener) {
    synchronized (eventListenerLock) {
      if (statusListenerList!=null) {
        statusListenerList.removeElement(listener);
      }
    }
  }
 
    
  /**
   * Adds a button event listener.
   * @param listener Registered listener
   */
  public void addButtonListener(IButtonListener listener) {
    if (listener==null) throw new NullPointerException();
    synchronized (eventListenerLock) {
      if (buttonListenerList==null) {
        buttonListenerList = new Vector<IButtonListener>(1);
      }
      buttonListenerList.addElement(listener);
    }
  }

  /**
   * Removes a button event listener.
   * @param listener A registered listener
   */
  public void removeButtonListener(IButtonListener listener) {
    synchronized (eventListenerLock) {
      if (buttonListenerList!=null) {
        buttonListenerList.removeElement(listener);
      }
    }
  }

 
  /**
   * Adds a joystick event listener.
   * @param listener Registered listener
   */
  public void addJoystickListener(IJoystickListener listener) {
    if (listener==null) throw new NullPointerException();
    synchronized (eventListenerLock) {
        if (joystickListenerList==null) {
          joystickListenerList = new Vector<IJoystickListener>(1);
        }
      joystickListenerList.addElement(listener);
    }
  }

  /**
   * Removes a joystick event listener.
   * @param listener A registered listener
   */
  public void removeJoystickListener(IJoystickListener listener) {
    synchronized (eventListenerLock) {
      if (joystickListenerList!=null) {
        joystickListenerList.removeElement(listener);
      }
    }
  }

  /**
   * Dispatch button pressed event to all registered listeners
   * @param buttonCode Button Index
   * @return false if this controller is disabled
   */
  boolean fire_buttonPressed(int buttonCode) { 
    synchronized(eventListenerLock) {
      // While disabled, events are dropped rather than queued. Listeners never see them, even
      // after re-enabling.
      if (!isEnabled) {
        return false;
      }
      
      if (buttonListenerList!=null) {
        ButtonEvent event = new ButtonEvent(this, buttonCode);
        // Listeners run while eventListenerLock is held, so add or remove calls from other threads
        // wait until dispatch ends. A listener on the dispatching thread can re-enter the lock.
        // size() is re-read on each pass, so a listener that removes itself at index 0 moves the
        // next one to index 0 and it is skipped this time.
        for (int i = 0; i < buttonListenerList.size(); i++) {
          buttonListenerList.elementAt(i).buttonPressed(event);
        }
      }
      
      return true;
    }
  }
  
  /**
   * Dispatch button released event to all registered listeners
   * @param buttonCode Button Index
   * @return false if this controller is disabled
   */
  boolean fire_buttonReleased(int buttonCode) { 
    synchronized(eventListenerLock) {
      if (!isEnabled) {
        return false;
      }

      if (buttonListenerList!=null) {
        ButtonEvent event = new ButtonEvent(this, buttonCode);
        for (int i = 0; i<buttonListenerList.size(); i++ ) {
          buttonListenerList.elementAt(i).buttonReleased(event);
        }
      }

      return true;
    }
  }
  
  /**
   * Dispatch joystick moved event to all registered listeners
   * @param normX X axis value
   * @param normY Y axis value
   * @param leftTriggerValue Left trigger position (or 0 if not supported)
   * @param rightTriggerValue Right trigger position (or 0 if not supported)
   * @param rawX Raw X axis value
   * @param rawY Raw Y axis
   * @param resolutionX Number of X axis values (the axis values range is [0 - resolution-1])
   * @return false if this controller is disabled
   * @see JoystickEvent#getJoystickX()
   * @see JoystickEvent#getJoystickY()
   * @see JoystickEvent#getLeftTriggerValue()
   * @see JoystickEvent#getRightTriggerValue()
   */
  boolean fire_joystickMoved(int normX,int normY, int leftTriggerValue, int rightTriggerValue, 
      int rawX, int rawY, int resolutionX) {

    synchronized(eventListenerLock) {
      if (!isEnabled) {
        return false;
      }

      if (joystickListenerList!=null) {
        JoystickEvent event = new JoystickEvent(this, normX, normY, leftTriggerValue,
            rightTriggerValue, rawX, rawY, resolutionX);
        for (int i = 0; i < joystickListenerList.size(); i++) {
          joystickListenerList.elementAt(i).joystickMoved(event);
        }
      }

      return true;
    }
  }
    
  /**
   * Dispatch battery status event to all registered listeners
   * @param batteryLevel Current controller battery level
   * @param maximumBatteryLevel The maximum battery level
   * @param warningBatteryLevel The battery warning level
   * @param minimumBatteryLevel The minimum battery level
   * @see BatteryEvent#getBatteryLevel()
   * @see BatteryEvent#getMaximumBatteryLevel()
   * @see BatteryEvent#getWarningBatteryLevel()
   * @see BatteryEvent#getMinimumBatteryLevel()
   */
  void fire_batteryUpdate(int batteryLevel, int maximumBatteryLevel, int warningBatteryLevel, 
      int minimumBatteryLevel) {

    synchronized(eventListenerLock) {
      if (isEnabled && statusListenerList!=null) {
        BatteryEvent event = new BatteryEvent(this, batteryLevel, maximumBatteryLevel, 
            warningBatteryLevel, minimumBatteryLevel);
        for (int i = 0; i < statusListenerList.size(); i++ ) {
          statusListenerList.elementAt(i).batteryUpdate(event);
        }
      }
    }
  }

  /**
   * Dispatch the controller connected event to all listeners.
   * @param configuration Local configuration object
   */
  void fire_connectionEvent(Configuration configuration){
    synchronized(eventListenerLock) {
      if (isEnabled && statusListenerList!=null) {
        ControllerEvent event = new ControllerEvent(this);
        for (int i = 0; i < statusListenerList.size(); i++ ) {
          statusListenerList.elementAt(i).connected(event);
        }
      }
    }
  }
    
  /**
   * Dispatch a controller disconnected event to all registered listeners.
   */
  void fire_disconnectionEvent() {
    synchronized(eventListenerLock) {
      if (isEnabled && statusListenerList!=null) {
        DisconnectEvent event = new DisconnectEvent(this, isUnexpectedDisconnect);
        for (int i = 0; i < statusListenerList.size(); i++) {
          statusListenerList.elementAt(i).disconnected(event);
        }
      }
    }

    // Connection references are cleared only after all status listeners have returned from
    // disconnected().
    synchronized (connectionLock) {
      reader=null;
      // The EventAdapter is not disconnected here, only released
      eventAdapter_=null;
    }
    // Restores the default so that the next loss of connection not requested through disconnect()
    // is reported as unexpected.
    isUnexpectedDisconnect=true;
  }


  /**
   * Method for checking if a Controller instance is currently connected.
   * @return Returns true if there's a connection with the controller, false otherwise.
   */
  public boolean isConnected() {
	  synchronized (connectionLock) {
	    // An EventAdapter counts as connected for as long as it is set. A stream connection also
	    // needs the handler to report itself connected.
	    return eventAdapter_!=null || (reader!=null && reader.isConnected());
	  }
  }


  /**
   * Connects to the controller through the given connector.
   * An EventAdapter connector is used directly; any other connector is handed to a
   * ZcpProtocolHandler, which starts reading the streams and validates the connection.
   * If the connection fails or is invalid, an exception is thrown.
   * @param connector The connector object used to obtain the connection streams
   */
  public void connect(IStreamConnector connector) throws SecurityException,IOException {
	synchronized (connectionLock) {
        // isConnected also locks connectionLock. Java monitors are reentrant, so the nested lock
        // is fine on this thread. Connecting twice without a disconnect throws
        // IllegalStateException.
        if (isConnected()) 
        	throw new IllegalStateException();       

        // This is tested before the null check. null is never an EventAdapter, so a null connector
        // falls through to the NullPointerException below. This path skips handler validation and
        // the digital output reset.
        if (connector instanceof EventAdapter) {
    		EventAdapter ea=(EventAdapter)connector;
    		ea.setController(this);
    		ea.connect();
    		eventAdapter_=ea;
    		return;
		}

        if (connector==null) throw new NullPointerException();
        
        reader = new ZcpProtocolHandler(this, connector);
        reader.start();

        /*
         * Wait for initialization to complete (or fail ...)
         */
        try {
			// Interruption is not rethrown here, but the thread stays interrupted. The checks
			// below decide whether the connect succeeds.
			reader.waitForValidation();
		} catch (InterruptedException e) {
			e.printStackTrace();
			Thread.currentThread().interrupt();
		}

		/*
         * Initialization failed!
         */
        Throwable t = reader.getConnectionException();
        if (t!=null) {
	        if (t instanceof SecurityException) {
	            throw (SecurityException)t;        	
	        }
	        else if (t instanceof IOException) {
	            throw (IOException)t;        	
	        }
	    }

	    // A handler that ended without an exception but did not validate still fails the connect,
	    // with a bare IOException.
	    if (!reader.isValidConnection()) {
	    	throw new IOException();
	    }
	    
	    // The pin cache starts all inactive on each new connection, so the first output report
	    // sends only the pin just changed as active.
	    Arrays.fill(digitalOutputState4_,false);
	}
  }

  /**
   * Closes the connection to the controller.
   * @throws IOException
   */
  public void disconnect() throws IOException {
    synchronized (connectionLock) {
      if (!isConnected()) {
        // Nothing to do 
        return;
      }
      
      // Cleared before stopping so that any DisconnectEvent built from now on reports an expected
      // disconnect. fire_disconnectionEvent sets it back to true afterwards.
      isUnexpectedDisconnect = false;

      if (eventAdapter_!=null) {
      	eventAdapter_.disconnect();
    	eventAdapter_=null;
    	return;
      }
      
      try {
        reader.stop();

        try {
          // Waits at most JOIN_TIMEOUT_MS (5000 ms) for the handler. Interruption is ignored, so
          // disconnect never fails for that reason.
          reader.join(JOIN_TIMEOUT_MS, connectionLock);
        } catch (InterruptedException ex) {
          // Ignore
        } 
	  } finally {
	    // In finally so that reader is cleared even if stop() throws. isConnected() then reports
	    // false.
	    reader = null;
	  }
    }
  }
  
  /**
   * Returns true if and only if the controller supports
   * the SetDeviceLocalName feature.
   */
  boolean supportsSetDeviceLocalNameRequest() {
    synchronized (connectionLock) {
      if (eventAdapter_!=null) return false;
      if (!isConnected()) return false;
      return reader.supportsSetDeviceLocalNameMessageRequest();
    }
  }
  
  /**
   * Sets the device "friendly name".
   * @param name The new name of the device.
   * @return true  if the operation was successful and false
   *         otherwise.
   */
  boolean setDeviceName(String name) {
    synchronized (connectionLock) {
      if (eventAdapter_!=null) return false;
      if (!isConnected()) return false;
      return reader.setDeviceLocalName(name);
    }
  }
  
  /**
   * Gets the library's release version.
   */
  public static String getLibraryVersion() {
      // Lazy and unsynchronized: concurrent first calls may each read the resource, but they
      // compute the same value. A missing resource or an IOException leaves "0.0.0".
      if (libraryVersion==null) {
          String version="0.0.0";
          InputStream is=null;
          try {
              is=Controller.class.getResourceAsStream("/zcv");
              if (is!=null) {
                  byte buffer[]=new byte[16];
                  int total=0;
                  // Reads at most 16 bytes. A longer first line is cut at that length.
                  while (total<buffer.length) {
                      int read=is.read(buffer,total,buffer.length-total);
                      if (read<0) break;
                      total+=read;
                  }
                  // All 16 bytes are decoded, including unfilled zero bytes. trim() below strips
                  // those, because it removes every char at or below U+0020. For content "1.2.3\n"
                  // the result is "1.2.3".
                  version=new String(buffer);
                  int index=version.indexOf('\n');
                  if (index>=0) {
                      version=version.substring(0,index);
                  }
                  version=version.trim();
              }
          }
          catch (IOException ioe) {}
          finally {
              try {
                  if (is!=null) is.close();
              }
              catch (IOException ioe) {}
          }
          libraryVersion=version;
      }
      return libraryVersion;
  }
  
  /**
   * Gets the device name reported by the stream connector.
   * Returns null if not connected. 
   */
  public String getDeviceName() {
    String deviceName = null;
    synchronized (connectionLock) {
      if (isConnected()) {
        // connect sets only one of reader and eventAdapter_, so at most one branch applies.
        if (reader!=null) {
         deviceName = reader.getConnector().getName();  
        } else if (eventAdapter_!=null) {
         deviceName = eventAdapter_.getName();
        }
      }
    }
    return deviceName;
  }

  /**
   * Gets the URI of the connector object used for connecting to the device.
   * Returns null if not connected. 
   */
  public String getDeviceUri() throws IOException {
    String deviceUri = null;
    synchronized (connectionLock) {
      if (isConnected()) {
        if (reader!=null) {
         deviceUri = reader.getConnector().getUri();
        } else if (eventAdapter_!=null) {
         deviceUri = eventAdapter_.getUri();
        }
      }
    }
    return deviceUri;
  }

  /**
   * Gets the connector used for this ZC.
   * Returns null if not connected. 
   */
  public IStreamConnector getStreamConnector() {
    IStreamConnector connector=null;
    synchronized (connectionLock) {
      if (isConnected()) {
        if (reader!=null) {
         connector=reader.getConnector();
        } else if (eventAdapter_!=null) {
         connector=eventAdapter_;
        }
      }
    }
    return connector;
  }
  
  public int digitalOutputActivate(int buttonCode) throws IOException {
		return setDigitalOutput4(buttonCode, true);
  }

  public int digitalOutputInactivate(int buttonCode) throws IOException {
		return setDigitalOutput4(buttonCode, false);  
  }
  
  private int setDigitalOutput4(int buttonCode, boolean state) throws IOException {
    synchronized (connectionLock) {
        if (!isConnected()) {
            return RESULT_NOT_CONNECTED;
        }

        int outputNumber = getDigitalOutput4NumberByButtonCode(buttonCode);
        // The cache is updated before sending and is not rolled back if the send throws. The whole
        // 4-pin array goes out each time, so the other pins keep their last cached state.
        digitalOutputState4_[outputNumber] = state;
        // An EventAdapter connection sends the report itself; adapters without digital outputs
        // answer HANDSHAKE_ERR_UNSUPPORTED_REQUEST.
        if (eventAdapter_!=null) return eventAdapter_.sendDigitalOutputReport(digitalOutputState4_);
        return reader.sendDigitalOutputReport(digitalOutputState4_);
    }
  }

  /**
   * Returns the digital output ID that should be used for setting the digital
   * output pin that emulates the specified buttonCode.
   * @param buttonCode a button code
   */
  private int getDigitalOutput4NumberByButtonCode(int buttonCode) {
      // Only button codes 5 to 8 have output pins, mapped to indexes 0 to 3. Any other code throws
      // before the cache is touched.
      switch (buttonCode) {
      case 5 : return 0;
      case 6 : return 1;
      case 7 : return 2;
      case 8 : return 3;
      default:
      throw new IllegalArgumentException();
      }
  }
  
}
