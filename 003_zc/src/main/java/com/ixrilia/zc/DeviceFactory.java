package com.ixrilia.zc;

public final class DeviceFactory {
   /** The platforms' factories, tried in this order: Android, then J2ME. */
   private static final String[] FACTORY_CLASSES = {
      "com.ixrilia.zc.AndroidDeviceFactory", "com.ixrilia.zc.impl.DeviceFactoryImpl" };

   private static IDeviceFactory factory;
   private static IDeviceSearch deviceSearch;

   private DeviceFactory() {
   }

   public static IStreamConnector getStreamConnector(String name, String uri) {
      // Returns a new connector on every call.
      return getFactory().getStreamConnector(name, uri);
   }

   public static IDeviceSearch getDeviceSearch() {
      // One shared search object, created lazily without synchronization.
      if(deviceSearch == null) {
         deviceSearch = getFactory().getDeviceSearch();
      }

      return deviceSearch;
   }

   /**
    * Tells whether this runs on a BlackBerry handset, which names itself "RIM ..." in the
    * microedition.platform property.
    */
   public static boolean isBlackberry() {
      String platform = System.getProperty("microedition.platform");
      return platform != null && platform.startsWith("RIM");
   }

   private static IDeviceFactory getFactory() {
      // The first factory class on the class path is created once and kept.
      for(int i = 0; factory == null && i < FACTORY_CLASSES.length; ++i) {
         try {
            factory = (IDeviceFactory)Class.forName(FACTORY_CLASSES[i]).getDeclaredConstructor().newInstance();
         } catch (ClassNotFoundException e) {
            // not this platform
         } catch (Exception e) {
            throw new IllegalStateException(e.toString());
         }
      }

      if(factory == null) {
         throw new IllegalStateException("no device factory");
      }

      return factory;
   }
}
