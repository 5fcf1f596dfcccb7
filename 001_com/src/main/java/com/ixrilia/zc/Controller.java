/*
 * Lets client code listen to a game controller and manage its connection. Listeners of three kinds
 * are kept in lazily created Vectors guarded by listenerLock. Each fire method builds one event
 * and passes it to every registered listener of that kind, in order of registration. connect gives
 * this controller to a ControllerReader, starts it and blocks until it finishes, and
 * connectionLock keeps connect and disconnect from overlapping. getVersion caches the version text
 * read from a class-path resource.
 */
package com.ixrilia.zc;

import com.ixrilia.zc.event.BatteryEvent;
import com.ixrilia.zc.event.ButtonEvent;
import com.ixrilia.zc.event.ControllerEvent;
import com.ixrilia.zc.event.IButtonListener;
import com.ixrilia.zc.event.IJoystickListener;
import com.ixrilia.zc.event.IStatusListener;
import com.ixrilia.zc.event.JoystickEvent;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class Controller {
   private final Object listenerLock = new Object();
   private final Object connectionLock = new Object();
   private Vector statusListeners = null;
   private Vector buttonListeners = null;
   private Vector joystickListeners = null;
   private volatile boolean listening = true;
   private int controllerType;
   private Configuration configuration;
   private ControllerReader connection = null;
   private static String version;

   /**
    * Only types 1 and 2 are accepted; any other value throws IllegalArgumentException.
    */
   public Controller(int controllerType) {
      if(controllerType != 1 && controllerType != 2) {
         throw new IllegalArgumentException();
      } else {
         this.controllerType = controllerType;
      }
   }

   public final Configuration getConfiguration() {
      return this.configuration;
   }

   public final void setConfiguration(Configuration config) {
      this.configuration = config;
   }

   public final int getControllerType() {
      return this.controllerType;
   }

   /**
    * A null listener throws NullPointerException; a listener added twice is stored and notified
    * twice.
    */
   public final void addStatusListener(IStatusListener listener) {
      if(null == listener) {
         throw new NullPointerException();
      } else {
         synchronized(this.listenerLock) {
            if(this.statusListeners == null) {
               this.statusListeners = new Vector(1);
            }

            this.statusListeners.addElement(listener);
         }
      }
   }

   public final void addButtonListener(IButtonListener listener) {
      if(null == listener) {
         throw new NullPointerException();
      } else {
         synchronized(this.listenerLock) {
            if(this.buttonListeners == null) {
               this.buttonListeners = new Vector(1);
            }

            this.buttonListeners.addElement(listener);
         }
      }
   }

   public final void addJoystickListener(IJoystickListener listener) {
      if(null == listener) {
         throw new NullPointerException();
      } else {
         synchronized(this.listenerLock) {
            if(this.joystickListeners == null) {
               this.joystickListeners = new Vector(1);
            }

            this.joystickListeners.addElement(listener);
         }
      }
   }

   public final void fireButtonPressed(int buttonCode) {
      // Listeners run while listenerLock is held, so a registration from another thread waits
      // until dispatch ends. All listeners share the one event object.
      synchronized(this.listenerLock) {
         if(this.listening && this.buttonListeners != null) {
            ButtonEvent evt = new ButtonEvent(this, buttonCode);

            for(int i = 0; i < this.buttonListeners.size(); ++i) {
               IButtonListener listener = (IButtonListener)this.buttonListeners.elementAt(i);
               listener.buttonPressed(evt);
            }
         }

      }
   }

   public final void fireButtonReleased(int buttonCode) {
      synchronized(this.listenerLock) {
         if(this.listening && this.buttonListeners != null) {
            ButtonEvent evt = new ButtonEvent(this, buttonCode);

            for(int i = 0; i < this.buttonListeners.size(); ++i) {
               IButtonListener listener = (IButtonListener)this.buttonListeners.elementAt(i);
               listener.buttonReleased(evt);
            }
         }

      }
   }

   public final void fireJoystickMoved(int buttonCode, int x, int y, int centerX, int centerY, int minX, int maxX) {
      synchronized(this.listenerLock) {
         if(this.listening && this.joystickListeners != null) {
            JoystickEvent evt = new JoystickEvent(this, buttonCode, x, y, centerX, centerY, minX, maxX);

            for(int i = 0; i < this.joystickListeners.size(); ++i) {
               IJoystickListener listener = (IJoystickListener)this.joystickListeners.elementAt(i);
               listener.joystickMoved(evt);
            }
         }

      }
   }

   public final void fireBatteryChanged(int state, int level, int branch, int current) {
      synchronized(this.listenerLock) {
         if(this.listening && this.statusListeners != null) {
            BatteryEvent evt = new BatteryEvent(this, state, level, branch, current);

            for(int i = 0; i < this.statusListeners.size(); ++i) {
               IStatusListener listener = (IStatusListener)this.statusListeners.elementAt(i);
               listener.batteryChanged(evt);
            }
         }

      }
   }

   public final void fireConfigurationChanged(Configuration newConfig) {
      synchronized(this.listenerLock) {
         if(this.listening && this.statusListeners != null) {
            ControllerEvent evt = new ControllerEvent(this);

            for(int i = 0; i < this.statusListeners.size(); ++i) {
               IStatusListener listener = (IStatusListener)this.statusListeners.elementAt(i);
               listener.configurationChanged(evt);
            }
         }

      }
   }

   public final void fireControllerLost() {
      synchronized(this.listenerLock) {
         if(this.listening && this.statusListeners != null) {
            ControllerEvent evt = new ControllerEvent(this);

            for(int i = 0; i < this.statusListeners.size(); ++i) {
               IStatusListener listener = (IStatusListener)this.statusListeners.elementAt(i);
               listener.controllerLost(evt);
            }
         }

      }
   }

   public final boolean isConnected() {
      // True only while a reader exists and reports itself connected.
      return this.connection != null && this.connection.isConnected();
   }

   /**
    * Throws IllegalStateException while already connected, then NullPointerException for a null
    * connector. The caller blocks until awaitFinished returns. An interrupt while waiting is
    * printed and falls through to the readiness check, and a reader that is not ready causes an
    * IOException.
    */
   public final void connect(IStreamConnector connector) throws IOException {
      synchronized(this.connectionLock) {
         if(this.isConnected()) {
            throw new IllegalStateException();
         }

         if(null == connector) {
            throw new NullPointerException();
         }

         this.connection = new ControllerReader(this, connector);
         this.connection.start();

         try {
            this.connection.awaitFinished();
         } catch (InterruptedException e) {
            e.printStackTrace();
         }

         if(!this.connection.isReady()) {
            throw new IOException();
         }
      }

   }

   /**
    * Does nothing when not connected. Otherwise it stops the reader and waits at most 5000 ms for
    * it to exit, ignoring an interrupt.
    */
   public final void disconnect() throws IOException {
      synchronized(this.connectionLock) {
         if(!this.isConnected()) {
            return;
         }

         this.connection.stop();

         try {
            this.connection.waitForExit(5000L);
         } catch (InterruptedException e) {
         }

      }
   }

   // Reads the library version from the "/zcv" resource, falling back to "0.0.0"
   public static String getVersion() {
      // The first call keeps the text before the first newline and trims it, which also strips
      // zero bytes left when the resource is shorter than 16 bytes. Later calls return the cached
      // value.
      if(version == null) {
         String res = "0.0.0";
         InputStream in = null;

         try {
            in = Controller.class.getResourceAsStream("/zcv");
            if(in != null) {
               byte[] data = new byte[16];
               int read;

               // Reads until the 16-byte buffer is full or read returns -1 at end of stream.
               for(int pos = 0; pos < data.length && (read = in.read(data, pos, data.length - pos)) >= 0; pos += read) {
               }

               res = new String(data);
               int end = res.indexOf('\n');
               if(end >= 0) {
                  res = res.substring(0, end);
               }

               res = res.trim();
            }
         } catch (IOException e) {
         } finally {
            try {
               if(in != null) {
                  in.close();
               }
            } catch (IOException e) {
            }
         }

         version = res;
      }

      return version;
   }
}
