package com.ixrilia.zc;

import java.util.Vector;

/**
 * Stores stream connectors by index; getConnectors returns them as a Vector.
 */
public interface IStorage {
   IStreamConnector getConnector(int index);

   void setConnector(int index, IStreamConnector connector);

   Vector getConnectors();

   boolean isEmpty();

   void setAutoSave(boolean autoSave);
}
