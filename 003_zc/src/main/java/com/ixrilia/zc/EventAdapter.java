package com.ixrilia.zc;

import java.io.IOException;

/**
 * A connector that fires the controller's events itself instead of handing a stream to the
 * protocol handler. Controller.connect gives it the controller before connecting it.
 */
public abstract class EventAdapter implements IStreamConnector {
   abstract void setController(Controller controller);

   /**
    * Sets the four digital output groups; returns a handshake code. An adapter without digital
    * outputs answers HANDSHAKE_ERR_UNSUPPORTED_REQUEST.
    */
   public int sendDigitalOutputReport(boolean[] groupStates) throws IOException {
      return Controller.HANDSHAKE_ERR_UNSUPPORTED_REQUEST;
   }
}
