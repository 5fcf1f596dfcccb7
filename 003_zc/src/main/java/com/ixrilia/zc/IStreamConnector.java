/*
 * Declares a named byte connection with a URI: connect and disconnect, reading and writing byte
 * arrays, and optional asynchronous reading through an IAsyncReadListener.
 */
package com.ixrilia.zc;

import java.io.IOException;

public interface IStreamConnector {
   String getName();

   String getUri() throws IOException;

   void connect() throws IOException;

   byte[] read(byte[] data) throws IOException;

   boolean isConnected();

   void disconnect() throws IOException;

   void write(byte[] data) throws IOException;

   boolean supportsAsyncReading() throws IOException;

   void setAsyncReadListener(IAsyncReadListener listener) throws IOException;
}
