package com.ixrilia.zc;

/**
 * This class contains configuration data read from the connected Controller.
 */
public class Configuration {

  // Firmware version
  private int firmwareVersionMajor;
  private int firmwareVersionMinor;
  private int firmwareVersionRevision;

  // Protocol version
  private int protocolVersionMajor;
  private int protocolVersionMinor;
  private int protocolVersionRevision;

  // Platform ID
  private int platformId;

  // Model ID
  private int modelId;

  // modelName
  private String modelName;

  // Number of buttons
  private int buttonCount;
  // Number of joysticks
  private int joystickCount;

  // Bits per sample of the analog data and the derived value ranges
  private int[] joystickBitsPerSamples_;
  private int[] minJoystickValues_;
  private int[] maxJoystickValues_;

  /**
   * The setters store these levels as given. No ordering between maximum, warning and minimum is
   * checked.
   */
  private int maximumBatteryLevel;
  private int warningBatteryLevel;
  private int minimumBatteryLevel ;

  private String[] button2label;
  private int[] button2gameAction;
    
  // Only classes of this package can create a Configuration object
  Configuration() {
  }

//----- Firmware version accessors -----

  /**
   * Gets the firmware version major number (the part before the first dot).
   * @see #getFirmwareVersionMinor()
   * @see #getFirmwareVersionRevision()
   * @return a non-negative integer
   */
  public int getFirmwareVersionMajor() {
    return firmwareVersionMajor;
  }

  /**
   * Sets the firmware version major number
   * @param firmwareVersionMajor
   */
  void setFirmwareVersionMajor(int firmwareVersionMajor) {
    this.firmwareVersionMajor = firmwareVersionMajor;
  }

  /**
   * Gets the firmware version minor number (the part between two dots).
   * @see #getFirmwareVersionMajor()
   * @see #getFirmwareVersionRevision()
   * @return a non-negative integer
   */
  public int getFirmwareVersionMinor() {
    return firmwareVersionMinor;
  }

  /**
   * Sets the firmware version minor number
   * @param firmwareVersionMinor
   */
  void setFirmwareVersionMinor(int firmwareVersionMinor) {
    this.firmwareVersionMinor = firmwareVersionMinor;
  }

  /**
   * Gets the firmware version revision number (the part after the second dot).
   * @see #getFirmwareVersionMajor()
   * @see #getFirmwareVersionMinor()
   * @return a non-negative integer
   */
  public int getFirmwareVersionRevision() {
    return firmwareVersionRevision;
  }
    
  /**
   * Sets the firmware version revision number
   * @param firmwareVersionRevision
   */
  void setFirmwareVersionRevision(int firmwareVersionRevision) {
    this.firmwareVersionRevision = firmwareVersionRevision;
  }

//----- Protocol version accessors -----

  /**
   * Gets the protocol version major number (the part before the first dot).
   * @see #getProtocolVersionMinor()
   * @see #getProtocolVersionRevision()
   * @return a non-negative integer
   */
  public int getProtocolVersionMajor() {
    return protocolVersionMajor;
  }

  /**
   * Sets the protocol version major number
   * @param protocolVersionMajor
   */
  void setProtocolVersionMajor(int protocolVersionMajor) {
    this.protocolVersionMajor = protocolVersionMajor;
  }

  /**
   * Gets the protocol version minor number (the part between two dots).
   * @see #getProtocolVersionMajor()
   * @see #getProtocolVersionRevision()
   * @return a non-negative integer
   */
  public int getProtocolVersionMinor() {
    return protocolVersionMinor;
  }

  /**
   * Sets the protocol version minor number
   * @param protocolVersionMinor
   */
  void setProtocolVersionMinor(int protocolVersionMinor) {
    this.protocolVersionMinor = protocolVersionMinor;
  }

  /**
   * Gets the protocol version revision number (the part after the second dot).
   * @see #getProtocolVersionMajor()
   * @see #getProtocolVersionMinor()
   * @return a non-negative integer
   */
  public int getProtocolVersionRevision() {
    return protocolVersionRevision;
  }

  /**
   * Sets the protocol version revision number
   * @param protocolVersionRevision
   */
  void setProtocolVersionRevision(int protocolVersionRevision) {
    this.protocolVersionRevision = protocolVersionRevision;
  }

  /**
   * Gets the platform ID.
   * @return a non-negative integer
   */
  public int getPlatformId() {
    return platformId;
  }

  /**
   * Sets the platform ID
   * @param platformId
   */
  void setPlatformId(int platformId) {
    this.platformId = platformId;
  }

  /**
   * Gets the model ID.
   * @return a non-negative integer
   */
  public int getModelId() {
    return modelId;
  }

  /**
   * Sets the model ID.
   * @param modelId The ID of the model.
   */
  void setModelId(int modelId) {
    this.modelId = modelId;
  }

  /**
   * Gets the controller model name.
   * @return the model name
   */
  public String getModelName() {
    return modelName;
  }

  /**
   * Sets the controller model name.
   * @param modelName
   */
  void setModelName(String modelName) {
    this.modelName = modelName;
  }

  /**
   * Gets the number of buttons.
   * @return a non-negative integer
   */
  public int getButtonCount() {
    return buttonCount;
  }

  /**
   * Sets the number of buttons.
   * @param buttonCount
   */
  void setButtonCount(int buttonCount) {
    this.buttonCount = buttonCount;
    // A count of 0 or less leaves the label and game action arrays as they were, null if never
    // allocated. Lookups by button code then throw.
    if (buttonCount > 0) {
      button2label = new String[buttonCount];
      button2gameAction = new int[buttonCount];
    }
  }

  /**
   * Gets the number of joysticks.
   * @return a non-negative integer
   */
  public int getJoystickCount() {
    return joystickCount;
  }

  /**
   * Sets the number of joysticks.
   * @param joystickCount
   */
  void setJoystickCount(int joystickCount) {
    this.joystickCount = joystickCount;
    // All three joystick arrays are reallocated here, dropping any bits per sample and ranges set
    // earlier. So this must run before setJoystickBitsPerSample. A negative count throws
    // NegativeArraySizeException.
    joystickBitsPerSamples_ = new int[joystickCount];
    minJoystickValues_ = new int[joystickCount];
    maxJoystickValues_ = new int[joystickCount];
  }

  /**
   * This is a low level getter. The values returned by this method should be used to interpret the
   * raw analog input values received in analog input events.
   * @param joystickAxis Index of the joystick
   * @return Returns the minimum raw analog input value of the given joystick.
   */
  int getMinJoystickValue(int joystickAxis) {
    return minJoystickValues_[joystickAxis];
  }

  /**
   * This is a low level getter. The values returned by this method should be used to interpret the
   * raw analog input values received in analog input events.
   * @param joystickAxis Index of the joystick
   * @return Returns the maximum raw analog input value of the given joystick.
   */
  int getMaxJoystickValue(int joystickAxis) {
    return maxJoystickValues_[joystickAxis];
  }

  /**
   * This method sets the number of bits per sample of a joystick, and calculates the max
   * and min values for it.
   * @param joystickAxis Index of the joystick
   * @param bitsPerSample Represents the range of values per sample
   *   e.g. if this value is n, the sample values will be in the range [-2^(n-1) , 2^(n-1)-1]
   */
  void setJoystickBitsPerSample(int joystickAxis, int bitsPerSample) {
    // joystickAxis must be in [0, joystickCount). The arrays stay null until setJoystickCount has
    // run, and a call before then throws NullPointerException.
    joystickBitsPerSamples_[joystickAxis] = bitsPerSample;
    // The min and max are computed once here, so the low level getters below are plain array
    // reads.
    minJoystickValues_[joystickAxis] = getMinValue(bitsPerSample);
    maxJoystickValues_[joystickAxis] = getMaxValue(bitsPerSample);
  }

  /**
   * @return the maximumBatteryLevel
   */
  public int getMaximumBatteryLevel() {
    return maximumBatteryLevel;
  }

  /**
   * @param maximumBatteryLevel the maximumBatteryLevel to set
   */
  void setMaximumBatteryLevel(int maximumBatteryLevel) {
    this.maximumBatteryLevel = maximumBatteryLevel;
  }

  /**
   * @return the warningBatteryLevel
   */
  public int getWarningBatteryLevel() {
    return warningBatteryLevel;
  }

  /**
   * @param warningBatteryLevel the warningBatteryLevel to set
   */
  void setWarningBatteryLevel(int warningBatteryLevel) {
    this.warningBatteryLevel = warningBatteryLevel;
  }

  /**
   * @return the minimumBatteryLevel
   */
  public int getMinimumBatteryLevel() {
    return minimumBatteryLevel;
  }

  /**
   * @param minimumBatteryLevel the minimumBatteryLevel to set
   */
  void setMinimumBatteryLevel(int minimumBatteryLevel) {
    this.minimumBatteryLevel = minimumBatteryLevel;
  }
    
  /**
   * @param buttonCode Unique button code
   * @return the buttonLabel
   */
  public String getButtonLabel(int buttonCode) {
    // buttonCode is used directly as an index and must be in [0, buttonCount).
    return button2label[buttonCode];
  }

  /**
   * @see Configuration#getButtonLabel(int)
   * Sets the button name
   */
  void setButtonLabel(int buttonCode, String label) {
    this.button2label[buttonCode] = label;
  }

  /**
   * Gets the game action which this button refers to (if there is any).
   * @param buttonCode Unique button code
   * @return Returns the button game action value. e.g. Controller.GAME_FIRE
   */
  public int getButtonGameAction(int buttonCode) {
    // A button with no game action set returns 0, which matches none of the Controller.GAME_*
    // constants, since they start at 1.
    return button2gameAction[buttonCode];
  }

  /**
   * @see Configuration#getButtonGameAction(int)
   * Sets the button game action
   */
  void setButtonGameAction(int buttonCode, int gameAction) {
    this.button2gameAction[buttonCode] = gameAction;
  }

  private static int getMinValue(int bitsPerSample) {
    // For bitsPerSample 8 this is -pow(2, 7) = -128, the low end of an 8-bit two's complement
    // sample.
    return -pow(2, bitsPerSample - 1);
  }

  private static int getMaxValue(int bitsPerSample) {
    // For bitsPerSample 8 this is pow(2, 7) - 1 = 127, so an 8-bit axis spans [-128, 127].
    return pow(2, bitsPerSample - 1) - 1;
  }

  /**
   * Raises a number to the power of an exponent.
   * @param number
   * @param exponent
   * @return Returns the result of passing number
   * to the power of exponent.
   */
  private static int pow(int number, int exponent) {
    // Multiplies number into itself exponent-1 times, so it is meant for exponent of at least 1;
    // e.g. pow(2, 7) = 2*2*2*2*2*2*2 = 128. Products past the int range wrap without error, so
    // callers must keep results below 2^31.
    int result = number;
    for (int counter = 1; counter < exponent; ++counter) {
      result *= number;
    }
    return result;
  }

  /**
   * Verifies that all the different fields in this configuration
   * have valid values.
   * @return true if this configuration is valid and false if it is not.
   */
  boolean isValid() {
    // An axis whose bits per sample was never set still holds the default 0 and fails this check.
    // With zero joysticks the array is never read, so such a configuration passes.
    if (joystickCount > 0) {
      for (int testedBitsPerSample : joystickBitsPerSamples_) {
        if (testedBitsPerSample <= 0) {
          return false;
        }
      }
    }
    return true;
  }

}
