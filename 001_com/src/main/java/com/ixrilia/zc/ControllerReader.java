package com.ixrilia.zc;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Used by Controller to maintain contact with the physical Ixrilia device. The
 * reader thread first opens the connection and downloads the properties into
 * the configuration object. After that, it keeps reading messages and fires
 * the corresponding events on the controller.
 */
public final class ControllerReader implements Runnable {

    /**
     * The {@link Controller} for which CXML messages are received.
     */
    private Controller controller;

    /**
     * The {@link Thread} on which this class runs.
     */
    private Thread thread;

    /**
     * The {@link IStreamConnector} used to connect to the controller.
     */
    private IStreamConnector connector;

    /**
     * <tt>true</tt> if this reader is still running, i.e. is in the while
     * loop.
     */
    private volatile boolean running = true;

    /**
     * <tt>true</tt> if initialization has finished successfully. If the
     * initialization has finished without success, all received messages are
     * discarded.
     */
    private volatile boolean ready;

    /**
     * <tt>true</tt> if the configuration-download has finished, successfully
     * or not.
     */
    private volatile boolean finished;

    /**
     * Monitor shared by finish() and awaitFinished(). finish() can run on the reader thread or on
     * the timer thread, so the finished/ready update and the wake-up happen under this lock.
     */
    private Object lock = new Object();

    /**
     * This reader's configuration which will be filled with values during init.
     */
    private Configuration configuration;

    /**
     * This timer is used to cancel the initialization if it takes too long.
     */
    private Timer timer;

    /**
     * Last packet returned by the connector. It is passed back to exchange() on the next read.
     */
    private byte[] rawPacket;

    /**
     * Grows to fit but never shrinks, so bytes past messageLength can be left over from an earlier
     * packet. Parsing must check messageLength, not message.length.
     */
    private byte[] message;

    /**
     * Number of valid bytes in message. Zero means the packet was empty or was dropped and must be
     * skipped.
     */
    private int messageLength;

    /**
     * Button ID sets from the last and the current message. Each is expected in ascending order,
     * with unused slots set to 254 at the end.
     */
    private short[] previousIds;
    private short[] currentIds;

    /**
     * Creates a reader for the given controller and connection.
     * 
     * @param controller
     *            the {@link Controller} for which CXML messages are received
     * @param connector
     *            the {@link IStreamConnector} on which to receive
     */
    public ControllerReader(Controller controller, IStreamConnector connector) {
        this.controller = controller;
        // The thread is only created here. start() runs it.
        thread = new Thread(this);
        this.connector = connector;

        // 254 marks an empty slot in a set of button IDs
        previousIds = new short[6];
        currentIds = new short[6];
        for (int i = 0; i < previousIds.length; i++) {
            previousIds[i] = 254;
            currentIds[i] = 254;
        }

        // initialize the configuration and the timer
        configuration = new Configuration();
        timer = new Timer();
    }

    /**
     * Returns <tt>true</tt> if a Ixrilia device is connected. This means the
     * initialization process (all properties have been read) has finished.
     */
    public final boolean isConnected() {
        // Connected requires both an open connector and a successful configuration download.
        if (connector == null || !connector.isOpen()) {
            return false;
        }
        if (!ready) {
            return false;
        }
        return true;
    }

    /**
     * Starts receiving messages from the connection and firing Ixrilia events.
     * This method is not meant to be called from outside, since the
     * {@link Controller} will call it when the connection is alright.
     * 
     * @throws IOException
     *             if messages cannot be received or no other error occured
     */
    public final void start() throws IOException {
        thread.start();
    }

    /**
     * Stops this ControllerReader and closes the connection.
     * <p>
     * The read loop cannot be terminated immediately, since it must wait until
     * it gives up the waiting state and checks the {@link #running} variable.
     * 
     * @throws IOException
     *             if an unexpected error occurs
     */
    public final void stop() throws IOException {
        // Cleared before closing, so the error paths in run() see running as false and do not call
        // stopAfterError() a second time.
        running = false;
        connector.close();
    }

    /**
     * Internal method used to stop the ControllerReader after an error. This is
     * necessary because the stop()-method throws IOExceptions.
     */
    private void stopAfterError() {
        try {
            stop();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Waits until this reader terminates, but at most the time given by
     * <code>timeout</code>. Only if this method returns within the timeout
     * interval and {@link Thread#isAlive()} returns <tt>false</tt> afterwards,
     * it may be guaranteed that this reader won't be used by the underlying
     * {@link IStreamConnector} anymore.
     * 
     * @param timeout
     *            the timeout of this operation, in milliseconds
     * @throws InterruptedException
     *             if another thread interrupted this thread
     */
    public final void waitForExit(final long timeout) throws InterruptedException {
        // Polls in 250 ms steps, so the wait is rounded up: a timeout of 600 gives three sleeps,
        // 750 ms in total. A timeout of zero or less does not wait at all.
        for (long i = 0; i < timeout && thread.isAlive(); i += 250L) {
            Thread.sleep(250L);
        }
        if (thread.isAlive()) {
            // the reader did not terminate within the timeout
        }
    }

    public final void run() {
        try {
            // If opening fails, the reader stops itself. The loop is then skipped and
            // finish(false) releases anyone in awaitFinished().
            this.connector.open();
        } catch (IOException e) {
            // Skipped when stop() was already called, since the connector is then closed on
            // purpose.
            if (running) {
                stopAfterError();
            }
        }

        if (running) {
            // cancel the initialization if it does not finish in time
            TimerTask task = new TimerTask() {
                public final void run() {
                    if (!finished) {
                        stopAfterError();
                    }
                }
            };
            // After 15000 ms, on the timer's own thread, an unfinished download stops the reader.
            // The loop then exits after its current read and reports failure through
            // finish(false).
            timer.schedule(task, 15000L);
        }

        // main loop that receives CXML messages
        messageLoop: while (running) {
            int ret = readPacket();
            switch (ret) {
                case 0:
                    break;
                case -1:
                    if (running) {
                        stopAfterError();
                    }
                    continue messageLoop;
                case -2:
                    if (running) {
                        stopAfterError();
                    }
                    continue messageLoop;
                default:
                    // should never happen
                    if (running) {
                        stopAfterError();
                    }
                    // readPacket() only returns 0, -1 or -2.
                    throw new IllegalStateException();
            }

            // see if the packet has enough bytes for an empty message
            if (messageLength == 0) {
                // Covers empty packets and packets that readPacket() dropped.
                continue messageLoop;
            }

            // message[0] is a signed byte, so 0xA1 reads as -95. It is compared against (byte)
            // 0xA1, which has the same value.
            final int code = message[0];

            // discard messages that are not CXML
            if (code != (byte) 0xA1) {
                continue messageLoop;
            }

            // discard all non-essential messages during init
            if (!finished) {
                // Before the download ends, only types 3, 4 and 5 are processed. After it ends,
                // everything is dropped unless it succeeded.
                switch (message[1]) {
                    case 3:
                    case 4:
                    case 5:
                        break;
                    default:
                        continue messageLoop;
                }
            } else if (!ready) {
                continue messageLoop;
            }

            // parse the message body
            int index;
            switch (message[1]) {
                case 3:
                    // general controller description
                    if (messageLength < 45) {
                        // discard message if it is too short
                        continue messageLoop;
                    }

                    final int minValue = readUnsignedShortAsInt(message, 2);
                    final int maxValue = readUnsignedShortAsInt(message, 4);
                    final int batteryMaximum = readUnsignedShortAsInt(message, 6);
                    final int batteryThreshold = readUnsignedShortAsInt(message, 8);
                    final int batteryMinimum = readUnsignedShortAsInt(message, 10);
                    final short nameLength = readUnsignedByte(message, 12);
                    // nameLength can be up to 255. Example: nameLength 40 needs at least 53 bytes.
                    if (messageLength < 13 + nameLength) {
                        // discard message if the name exceeds its length
                        continue messageLoop;
                    }
                    final String name = readString(message, 13, nameLength);

                    configuration.setMinValue(minValue);
                    configuration.setMaxValue(maxValue);
                    configuration.setBatteryMaximum(batteryMaximum);
                    configuration.setBatteryThreshold(batteryThreshold);
                    configuration.setBatteryMinimum(batteryMinimum);
                    configuration.setName(name);
                    break;
                case 5:
                    // protocol property
                    if (messageLength < 7) {
                        // discard message if it is too short
                        continue messageLoop;
                    }

                    // Signed read, so a property byte of 0xFF gives -1, the end-of-download
                    // marker.
                    final int arg = message[2];
                    final int value = readInt(message, 3);

                    switch (arg) {
                        case -1:
                            // end of the configuration download
                            if (!finished) {
                                // The outcome comes from whether the collected values form a valid
                                // configuration. Later end markers are ignored.
                                finish(configuration.isValid());
                            }
                            break;
                        case 1:
                            configuration.setStringCount(value);
                            break;
                        case 2:
                            configuration.setMinProtocol(value);
                            break;
                        case 3:
                            configuration.setBitDepth(value);
                            break;
                        case 14:
                            configuration.setTiltMode(value);
                            break;
                        case 15:
                            configuration.setRumbleLevel(value);
                            break;
                        case 16:
                            configuration.setTiltThreshold(value);
                            break;
                        default:
                            // do nothing
                    }
                    break;
                case 4:
                    // named configuration value
                    if (messageLength < 37) {
                        // discard message if it is too short
                        continue messageLoop;
                    }
                    final short strIndex = readUnsignedByte(message, 2);
                    final short strValue = readUnsignedByte(message, 3);
                    final short strLength = readUnsignedByte(message, 4);
                    if (messageLength < 5 + strLength) {
                        // discard message if the name exceeds its length
                        continue messageLoop;
                    }
                    final String strName = readString(message, 5, strLength);

                    // Entries whose index is not below the count from protocol property 1 are
                    // dropped. The count therefore has to arrive before the names.
                    if (strIndex < configuration.getStringCount()) {
                        configuration.setValue(strIndex, strValue);
                        configuration.setNameAt(strIndex, strName);
                    }
                    break;
                case 7:
                    // set of currently pressed button IDs
                    if (messageLength < 8) {
                        // discard message if it is too short
                        continue messageLoop;
                    }

                    // read the set of currently pressed buttons
                    index = 0;
                    for (int i = 2; i < 8; i++) {
                        short id = readUnsignedByte(message, i);
                        currentIds[index] = id;
                        index++;
                    }

                    // detect which buttons were pressed and which were
                    // released, and fire events accordingly
                    int prevIdx = 0;
                    // Ordered merge of the two ascending sets. A smaller current ID is new
                    // (press). A larger one means the previous ID is gone (release), and the same
                    // current ID is checked again against the next previous one. Example: previous
                    // [2, 5], current [3, 5] releases 2, presses 3, and keeps 5.
                    pressIdForLoop: for (int curIdx = 0; curIdx < currentIds.length; curIdx++) {
                        if (currentIds[curIdx] == 254
                            || currentIds[curIdx] == 255) {
                            break;
                        }
                        // Past the last previous ID, every current ID is new.
                        final short prevId = prevIdx < previousIds.length ? previousIds[prevIdx] : 254;
                        if (currentIds[curIdx] == prevId) {
                            // no change on this button, keep looping
                            prevIdx++;
                        } else if (currentIds[curIdx] < prevId) {
                            // must be a button press
                            controller.fireButtonPressed(currentIds[curIdx]);

                            // continue to the next current ID
                            continue pressIdForLoop;
                        } else {
                            // must be a button release
                            controller.fireButtonReleased(previousIds[prevIdx]);

                            // switch to the next previous ID and do the same
                            // loop again for the same current ID
                            curIdx--;
                            prevIdx++;
                            continue pressIdForLoop;
                        }
                    }
                    // fire the events for all remaining previous ids
                    for (int i = prevIdx; i < previousIds.length; i++) {
                        // Previous IDs the merge never reached are released, up to the first empty
                        // slot.
                        if (previousIds[i] == 254) {
                            break;
                        }
                        controller.fireButtonReleased(previousIds[i]);
                    }

                    // now copy all current IDs to the previous IDs
                    for (int i = 0; i < previousIds.length; i++) {
                        // The current set becomes the baseline for the next button message.
                        previousIds[i] = currentIds[i];
                    }
                    break;
                case 8:
                    // joystick position with 8-bit values
                    if (messageLength < 5) {
                        // discard message if it is too short
                        continue messageLoop;
                    }

                    final byte valueX = message[3];
                    final byte valueY = message[4];
                    // Clears the top bit of the ID byte. Example: 0x81 becomes 1.
                    final byte joystickId = (byte) (message[2] & 0x7F);
                    controller.fireJoystickMoved(joystickId, valueX, valueY,
                            configuration.getMinValue(), configuration.getMaxValue(),
                            configuration.getMinValue(), configuration.getMaxValue());
                    break;
                case 9:
                    // joystick position with 16-bit values
                    if (messageLength < 7) {
                        // discard message if it is too short
                        continue messageLoop;
                    }

                    // Signed big-endian, so the bytes FF FE give -2.
                    final short mediumValueX = readShort(message, 3);
                    final short mediumValueY = readShort(message, 5);
                    final byte mediumJoystickId = (byte) (message[2] & 0x7F);
                    controller.fireJoystickMoved(mediumJoystickId, mediumValueX, mediumValueY,
                            configuration.getMinValue(), configuration.getMaxValue(),
                            configuration.getMinValue(), configuration.getMaxValue());
                    break;
                case 10:
                    // joystick position with 32-bit values
                    if (messageLength < 11) {
                        // discard message if it is too short
                        continue messageLoop;
                    }

                    final int bigValueX = readInt(message, 3);
                    final int bigValueY = readInt(message, 7);
                    final byte bigJoystickId = (byte) (message[2] & 0x7F);
                    controller.fireJoystickMoved(bigJoystickId, bigValueX, bigValueY,
                            configuration.getMinValue(), configuration.getMaxValue(),
                            configuration.getMinValue(), configuration.getMaxValue());
                    break;
                case 17:
                    // battery level
                    if (messageLength < 4) {
                        // discard message if it is too short
                        continue messageLoop;
                    }
                    final int batteryLevel = readUnsignedShortAsInt(message, 2);
                    final int maximumLevel = configuration.getBatteryMaximum();
                    final int threshold = configuration.getBatteryThreshold();
                    final int minimumLevel = configuration.getBatteryMinimum();
                    int fixedLevel;
                    // clamp the level to the configured range
                    if (batteryLevel < minimumLevel) {
                        fixedLevel = minimumLevel;
                    } else if (batteryLevel > maximumLevel) {
                        fixedLevel = maximumLevel;
                    } else {
                        fixedLevel = batteryLevel;
                    }
                    controller.fireBatteryChanged(fixedLevel, maximumLevel, threshold, minimumLevel);
                    break;
                default:
                    // do nothing
            }
        }

        // controllerLost is only reported for a controller that finished its download
        // successfully. Otherwise finish(false) wakes the waiters, and it does nothing if finish
        // already ran.
        if (finished) {
            if (ready) {
                controller.fireControllerLost();
            }
        } else {
            finish(false);
        }
    }

    /**
     * Reads one packet from the connection and returns whether it was read
     * successfully.
     * 
     * @return <tt>0</tt> if the packet was read successfully and the message
     *         is now in <tt>this.message</tt>, or
     *         <ul>
     *         <li><tt>-1</tt> if the connection was terminated or</li>
     *         <li><tt>-2</tt> if another error occurred.</li>
     *         </ul>
     */
    private int readPacket() {
        try {
            // An IOException is reported as -2, and a null packet as -1.
            this.rawPacket = connector.exchange(rawPacket);
        } catch (IOException e) {
            return -2;
        }

        // return -1 if the returned packet is null; this means the connection 
        // was closed
        if (rawPacket == null) {
            return -1;
        }

        if (rawPacket.length == 0) {
            messageLength = 0;
            return 0;
        }

        // The first byte is the length. A byte of 0x80 or above reads as negative and is treated
        // as the end of the connection.
        messageLength = rawPacket[0];
        if (messageLength < 0) {
            return -1;
        }

        // discard the packet if it holds fewer bytes than it announces
        if (messageLength > rawPacket.length - 1) {
            // A packet that announces more bytes than it carries is dropped. Example: a length
            // byte of 10 followed by only 6 bytes.
            messageLength = 0;
            return 0;
        }

        // re-create the message array if its size is not sufficient
        if (message == null || message.length < messageLength) {
            message = new byte[messageLength];
        }

        for (int i = 0; i < messageLength; i++) {
            message[i] = rawPacket[i + 1];
        }

        return 0;
    }

    /**
     * Marks this reader's initialization procedure as finished and notifies
     * others waiting for it.
     * 
     * @param success
     *            <tt>true</tt>, if the initialization was successful and the
     *            controller is now ready for use, or <tt>false</tt> if the
     *            controller is to be disconnected and/or was not found
     */
    private void finish(final boolean success) {
        synchronized (lock) {
            // Only the first call counts. Later calls, from the timer or the end of run(), are
            // ignored.
            if (finished) {
                return;
            }
            finished = true;
            ready = success;

            // fire the events on the controller
            if (ready) {
                // The controller gets the configuration before waiters are woken.
                controller.setConfiguration(configuration);
                controller.fireConfigurationChanged(configuration);
            }
            // The download has ended, so the timeout timer and its thread are no longer needed.
            timer.cancel();
            lock.notifyAll();
        }
    }

    /**
     * Blocks the current thread until this reader has finished initialization.
     * 
     * @throws InterruptedException
     *             if the current thread is interrupted
     */
    public final void awaitFinished() throws InterruptedException {
        synchronized (lock) {
            // The loop returns at once if already finished and guards against spurious wake-ups.
            while (!finished) {
                lock.wait();
            }
        }
    }

    /**
     * Returns <tt>true</tt> if and only if {@link #awaitFinished()} has
     * already returned and the controller is ready for use, like after a
     * {@link #isConnected()} call. If <tt>false</tt>, this means that
     * {@link #awaitFinished()} has already returned, but some error has
     * occurred so the connection has been closed and no messages can be sent or
     * received.
     */
    public final boolean isReady() {
        return ready;
    }

    //
    // Methods to extract values such as short and int from byte buffers.
    //

    private static short readUnsignedByte(final byte[] buf, final int offset) {
        // Result is in 0..255.
        return (short) (buf[offset] & 0xFF);
    }

    private static short readShort(final byte[] buf, final int offset) {
        // Big-endian, signed result. Example: 01 02 gives 258.
        return (short) ((buf[offset] & 0xFF) << 8 | (buf[offset + 1] & 0xFF));
    }

    private static int readUnsignedShortAsInt(final byte[] buf, final int offset) {
        // Big-endian, unsigned result in 0..65535. Example: FF FE gives 65534.
        return ((buf[offset] & 0xFF) << 8 | (buf[offset + 1] & 0xFF));
    }

    private static int readInt(final byte[] buf, final int offset) {
        // Big-endian, four bytes starting at offset, with the first byte most significant.
        return ((buf[offset + 3] & 0xFF) | (buf[offset + 2] & 0xFF) << 8
                | (buf[offset + 1] & 0xFF) << 16 | (buf[offset] & 0xFF) << 24);
    }

    private static String readString(final byte[] buf, final int offset, final int length) {
        try {
            // Returns null only if the charset lookup fails.
            return new String(buf, offset, length, "UTF-8");
        } catch (final UnsupportedEncodingException e) {
            // UTF-8 is always supported, so this should never happen
            return null;
        }
    }
}
