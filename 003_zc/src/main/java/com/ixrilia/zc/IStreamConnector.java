package com.ixrilia.zc;

import java.io.IOException;

/**
 * Controller.connect requires a non-null instance and hands it to its reader.
 */
public interface IStreamConnector {
   String getName();

   String readResponse() throws IOException;

   void open() throws IOException;

   byte[] exchange(byte[] data) throws IOException;

   boolean isOpen();

   void close() throws IOException;
}
