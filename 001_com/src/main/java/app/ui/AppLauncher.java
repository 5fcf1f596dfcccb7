/*
 * Holds the MIDlet's global UI state as statics and builds Base64 lookup tables at class load. It
 * starts the game engine once and stops it once. Screens go straight to the MIDP Display while
 * depth is zero, otherwise onto a stack that popScreen replays. It also covers platform quirks for
 * full-screen mode and URL launching, and helps read or skip bytes from a DataInput. midlet has to
 * be set before any screen method runs, since each one gets the Display from it.
 */
package app.ui;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Stack;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import project.pMIDlet;

public class AppLauncher {
   public static MIDlet midlet;
   public static int seed = 35954;
   public static Engine engine;
   private static Stack displayStack = new Stack();
   public static AppLauncher instance = new AppLauncher();
   public static boolean started = false;
   public static boolean finished = false;
   private static Displayable current;
   private static int depth;
   private static boolean shown;
   private static byte[] buffer = new byte[32];
   private static boolean isSonyEricsson;
   public static final char[] base64Alphabet;
   public static final byte[] base64Reverse;

   static {
      // The platform is checked once at class load; a SonyEricsson prefix makes openUrl destroy
      // the MIDlet after every request.
      String platform = System.getProperty("microedition.platform");
      if(null != platform && platform.startsWith("SonyEricsson")) {
         isSonyEricsson = true;
      }

      // Base64 alphabet: A-Z, a-z, 0-9, '+', '/'
      base64Alphabet = new char[64];
      char c = 'A';

      int pos;
      for(pos = 0; c <= 'Z'; ++c) {
         base64Alphabet[pos++] = c;
      }

      for(c = 'a'; c <= 'z'; ++c) {
         base64Alphabet[pos++] = c;
      }

      for(c = '0'; c <= '9'; ++c) {
         base64Alphabet[pos++] = c;
      }

      base64Alphabet[pos++] = '+';
      base64Alphabet[pos++] = '/';

      // Reverse lookup table; -1 marks characters outside the alphabet
      base64Reverse = new byte[128];

      // Every entry starts at -1 so only the 64 alphabet characters map to a value, for example
      // 'a' to 26 and '0' to 52.
      for(int i = 0; i < base64Reverse.length; ++i) {
         base64Reverse[i] = -1;
      }

      for(int i = 0; i < 64; ++i) {
         base64Reverse[base64Alphabet[i]] = (byte)i;
      }

   }

   public static void initEngine() {
      GameEngine.init();
   }

   public static void startEngine() {
      GameEngine.start();
   }

   public static synchronized void shutdown() {
      if(started && !finished) {
         finished = true;
         GameEngine.stop();
      }
   }

   /**
    * At depth zero the screen is shown at once and kept as current; otherwise it waits on the
    * stack for popScreen.
    */
   public static void setScreen(Display display, Displayable nextDisplayable) {
      shown = true;
      if(depth == 0) {
         current = nextDisplayable;
         Display.getDisplay(midlet).setCurrent(nextDisplayable);
      } else {
         displayStack.push(nextDisplayable);
      }

   }

   public static void reset() {
      depth = 0;
      current = null;
      displayStack.removeAllElements();
   }

   /**
    * An Alert on top is shown over the screen beneath it, which is popped as well, so an Alert
    * must always have a screen under it. depth drops by one on every call, even when the stack is
    * empty.
    */
   public static void popScreen() {
      Display display = Display.getDisplay(midlet);
      current = null;
      if(!displayStack.empty()) {
         current = (Displayable)displayStack.pop();
         if(current instanceof Alert) {
            Alert top = (Alert)current;
            current = (Displayable)displayStack.pop();
            display.setCurrent(top, current);
         } else {
            display.setCurrent(current);
         }
      }

      --depth;
   }

   public static boolean enableFullScreen(Canvas c) {
      String platform = System.getProperty("microedition.platform");
      // Nokia6600 handsets skip full-screen mode, and any Throwable from setFullScreenMode also
      // counts as failure.
      if(null != platform && -1 != platform.indexOf("Nokia6600")) {
         return false;
      } else {
         try {
            c.setFullScreenMode(true);
            return true;
         } catch (Throwable t) {
            return false;
         }
      }
   }

   public static boolean openUrl(String url) {
      try {
         // platformRequest returns true when the MIDlet has to exit before the request can
         // proceed; on SonyEricsson it is destroyed in every case. The result is true unless the
         // request throws.
         if(midlet.platformRequest(url) || isSonyEricsson) {
            midlet.notifyDestroyed();
         }

         return true;
      } catch (Exception e) {
         return false;
      }
   }

   public static void showError(String error, Throwable t) {
      Alert alert = new Alert("error", error, null, AlertType.ERROR);
      // The alert stays until the user dismisses it.
      alert.setTimeout(Alert.FOREVER);
      Display.getDisplay(midlet).setCurrent(alert);
   }

   public static DataInputStream openStream(byte[] data, int offset, int size) {
      return new DataInputStream(new ByteArrayInputStream(data, offset, size));
   }

   public void start() {
      if(!started) {
         started = true;
         initEngine();
         startEngine();
      }

   }

   public void shutdownMidlet() {
      ((pMIDlet)midlet).showMainMenu();
   }

   /**
    * Skips through the shared 32-byte buffer, so 70 bytes are read as 32, 32 and 6. A zero or
    * negative count does nothing, and a stream that ends early makes readFully throw EOFException.
    */
   public static final void skipFully(DataInput in, int nbBytes) throws IOException {
      while(nbBytes > 0) {
         int toSkip = Math.min(nbBytes, buffer.length);
         in.readFully(buffer, 0, toSkip);
         nbBytes -= toSkip;
      }

   }
}
