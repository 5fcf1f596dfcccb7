package com.ixrilia.zc;

/**
 * Receives the data of a stream connector that reads on its own thread.
 */
public interface IAsyncReadListener {
   /**
    * Called with newly read data; returns the number of bytes consumed. The rest is passed in
    * again once more data arrives.
    */
   int dataRead(byte[] data, int offset, int length);

   /**
    * Called when reading ends: -1 at the end of the stream, -2 on an I/O error.
    */
   void readError(int reason);
}
