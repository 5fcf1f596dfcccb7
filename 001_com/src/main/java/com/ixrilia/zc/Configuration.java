/*
 * Holds a controller's reported settings as plain fields: counts of buttons and axes, a name,
 * protocol and bit depth, and tilt and rumble values. It also keeps a pair of parallel name and
 * value arrays sized by setStringCount.
 */
package com.ixrilia.zc;

public class Configuration {
   private int buttonCount;
   private int joystickCount;
   private int analogCount;
   private int hatCount;
   private int trackballCount;
   private String deviceName;
   private int stringCount;
   private int minProtocol;
   private int bitDepth;
   private int minValue;
   private int maxValue;
   private int tiltMode;
   private int tiltThreshold;
   private int rumbleLevel;
   private String[] names;
   private int[] values;

   public void setButtonCount(int buttonCount) {
      this.buttonCount = buttonCount;
   }

   public void setJoystickCount(int joystickCount) {
      this.joystickCount = joystickCount;
   }

   public void setAnalogCount(int analogCount) {
      this.analogCount = analogCount;
   }

   public void setHatCount(int hatCount) {
      this.hatCount = hatCount;
   }

   public void setTrackballCount(int trackballCount) {
      this.trackballCount = trackballCount;
   }

   public void setDeviceName(String name) {
      this.deviceName = name;
   }

   public int getStringCount() {
      return this.stringCount;
   }

   /**
    * The arrays are made only for a positive count, and each positive count replaces them and
    * drops earlier entries. setNameAt, getValue and setValue need such a count first and an index
    * from 0 to count - 1.
    */
   public void setStringCount(int stringCount) {
      this.stringCount = stringCount;
      if(stringCount > 0) {
         this.names = new String[stringCount];
         this.values = new int[stringCount];
      }

   }

   public void setMinProtocol(int minProtocol) {
      this.minProtocol = minProtocol;
   }

   public int getMinValue() {
      return this.minValue;
   }

   public int getMaxValue() {
      return this.maxValue;
   }

   // Signed range for the given bit depth
   public void setBitDepth(int bitDepth) {
      this.bitDepth = bitDepth;
      this.minValue = -powerOfTwo(2, bitDepth - 1);
      this.maxValue = powerOfTwo(2, bitDepth - 1) - 1;
   }

   public int getTiltMode() {
      return this.tiltMode;
   }

   public void setTiltMode(int mode) {
      this.tiltMode = mode;
   }

   public int getTiltThreshold() {
      return this.tiltThreshold;
   }

   public void setTiltThreshold(int threshold) {
      this.tiltThreshold = threshold;
   }

   public int getRumbleLevel() {
      return this.rumbleLevel;
   }

   public void setRumbleLevel(int level) {
      this.rumbleLevel = level;
   }

   public void setNameAt(int index, String name) {
      this.names[index] = name;
   }

   public int getValue(int index) {
      return this.values[index];
   }

   public void setValue(int index, int value) {
      this.values[index] = value;
   }

   // Always computes 2^pow (at least 2); base is ignored
   private static int powerOfTwo(int base, int pow) {
      int res = 2;

      for(int i = 1; i < pow; ++i) {
         res <<= 1;
      }

      return res;
   }

   /**
    * True once the minimum protocol and the bit depth have both been set to positive values.
    */
   public boolean isValid() {
      return this.minProtocol > 0 && this.bitDepth > 0;
   }
}
