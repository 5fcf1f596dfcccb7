package com.ixrilia.zc;

/**
 * A connector that fires the controller's events itself instead of handing a stream to the
 * protocol handler. Controller.connect gives it the controller before connecting it.
 */
public abstract class EventAdapter implements IStreamConnector {
   abstract void setController(Controller controller);
}
