package com.ixrilia.zc;

import java.util.Vector;

/**
 * Stores stream connectors by index; getQuickStreamConnectorList returns them as a Vector.
 */
public interface IStorage {
   IStreamConnector getLastStreamConnector(int index);

   void setLastStreamConnector(int index, IStreamConnector connector);

   Vector getQuickStreamConnectorList();

   boolean isAutoConnectEnabled();

   void setAutoConnectEnabled(boolean autoSave);
}
