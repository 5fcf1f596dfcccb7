package com.ixrilia.zc;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * ZcpProtocolHandler object implements the Ixrilia application protocol. This
 * class has a separate thread which requires it to be "start()"-ed in order to
 * conduct the protocol communication via the "connector" object which
 * represents the communication channel.
 * 
 */
class ZcpProtocolHandler implements Runnable, IAsyncReadListener
{
    // @formatter:off
    // Ids of incoming (result/event) messages.
    private static final byte MESSAGE_TYPE_MASK = (byte) 0xF0;
    private static final byte HANDSHAKE_MESSAGE_TYPE = 0;

    private static final byte THDR_DATA_INPUT = (byte) 0xA1;
    private static final byte THDR_DATA_OUTPUT = (byte) 0xA2;

    private static final byte INPUT_REPORT_ID_IXRILIA_VERSION = (byte) 0x03;
    private static final byte INPUT_REPORT_ID_PROTOCOL_VERSION = 0x1B;
    private static final byte INPUT_REPORT_ID_BUTTON_META_DATA = (byte) 0x04;
    private static final byte INPUT_REPORT_ID_CONFIG_RESPONSE = (byte) 0x05;
    private static final byte INPUT_REPORT_ID_BUTTONS = 0x07;
    private static final byte INPUT_REPORT_ID_BUTTONS_2 = 0x1C;
    private static final byte INPUT_REPORT_ID_2AXIS_JOYSTICK_8_BIT = 8;
    private static final byte INPUT_REPORT_ID_CONTINUOUS_RAW_SCALED_2AXIS_JOYSTICK_8_BIT = (byte) 0xfd;
    private static final byte INPUT_REPORT_ID_2AXIS_JOYSTICK_16_BIT = 9;
    private static final byte INPUT_REPORT_ID_2AXIS_JOYSTICK_32_BIT = 10;
    private static final byte INPUT_REPORT_BATTERY = 0x11;

    private static final byte OUTPUT_REPORT_ID_SET_DEVICE_LOCAL_NAME = 0x18;
    private static final byte OUTPUT_REPORT_ID_DIGITAL_OUTPUT_REPORT = 0x1D;


    private static final byte CONFIG_BUTTON_COUNT = 1;
    private static final byte CONFIG_TWO_AXIS_JOYSTICK_COUNT = 2;
    private static final byte CONFIG_TWO_AXIS_JOYSTICK_BITS_PER_SAMPLE = 3;
    private static final byte CONFIG_BATTERY_MAX_LEVEL = 14;
    private static final byte CONFIG_BATTERY_MIN_LEVEL = 15;
    private static final byte CONFIG_BATTERY_WARNING_LEVEL = 16;
    private static final byte CONFIG_COMPLETE = (byte)0xFF;
    private static final short KEYCODE_NO_EVENT = 0xFE;
    private static final short KEYCODE_ERROR_ROLLOVER = 0xFF;

    /*
     * Size constants used in processing and parsing events from the Controller.
     */
    private static final int KEY_START_INDEX = 2;
    private static final int NUM_KEYS_PER_REPORT = 6;
    /**
     * Type, report id and six one-byte keycodes: 8 bytes.
     */
    private static final int MIN_BUTTON_PACKET_SIZE = 2 + (NUM_KEYS_PER_REPORT * 1);
    private static final int MIN_2AXIS_JOYSTICK_8_BIT_PACKET_SIZE = 2 + 1 + 1 + 1;
    private static final int MIN_2AXIS_JOYSTICK_16_BIT_PACKET_SIZE = 2 + 1 + 2 + 2;
    private static final int MIN_2AXIS_JOYSTICK_32_BIT_PACKET_SIZE = 2 + 1 + 4 + 4;
    private static final int MIN_BATTERY_PACKET_SIZE = 2 + 2;
    private static final int MIN_CONFIG_PACKET_SIZE = 2 + 1 + 4;
    private static final int MIN_BUTTON_META_DATA_PACKET_SIZE = 2 + 3 + 32;  
    /**
     * 2 + 6 + 2 + 2 + 1 + 32 = 45. This matches the version offsets above, with up to 32 name
     * bytes from offset 13.
     */
    private static final int MIN_VERSION_PACKET_SIZE = 2 + 6 + 2 + 2 + 1 + 32; 
    private static final int MIN_PROTOCOL_VERSION_PACKET_SIZE = 2 + 6;
    /**
     * Type, report id, length byte, 31 name bytes and a null terminator: 35 bytes.
     */
    private static final int SET_DEVICE_NAME_MSG_LENGTH = 35;
    private static final int MAX_FRIENDLY_NAME_LENGTH_WITHOUT_NULL_TERMINATOR = 31; 
    
    private static final String UTF8_ENCODING_STR = "UTF-8"; //$NON-NLS-1$
    // @formatter:on

    /**
     * Length of the period, in milliseconds, on which the zcpProtocolHandler
     * thread should be woken up to make sure it hasn't died
     */
    private static final long JOIN_CHECK_ALIVE_MS = 250;
    
    /**
     * <p>Amount of the time, in milliseconds, to wait for the connection to be
     * validated before the handler stops itself.</p> 
     */
    private static final long TIMEOUT_MS = 15000;

    private static final int NORMAL_READ = 0;
    private static final int END_OF_STREAM = -1;
    private static final int IO_EXCEPTION = -2;
    private static final long OUTPUT_REPORT_TIMEOUT_MS = 2500;

    private static final String THREAD_NAME = ZcpProtocolHandler.class.getName();

    /**
     * The controller whose events are fired by this handler.
     */
    private Controller controller;
    
    /**
     * Represents the Ixrilia Controller configuration.
     */
    private Configuration configuration;
    
    /**
     * Reading from the Controller communication stream occurs on this thread.
     */
    private Thread thread;
    
    /**
     * Provides the mechanism for connecting to and communicating with a Ixrilia
     * device
     */
    private IStreamConnector connector;

    /**
     * Used to signify the end of processing. When shouldRun is set to false the
     * object will stop processing.
     */
    private volatile boolean shouldRun = true;

    /**
     * Set to true if the protocol handler believes the device plugged in to it
     * is actually a Ixrilia. Contains no threading safeguards and is only
     * meaningful if validationComplete is true.
     */
    private volatile boolean isValidConnection;

    /**
     * Simple lock preventing multiple threads from trying to set isValid at one
     * time.
     */
    private final Object connectionValidationLock = new Object();

    /**
     * Set to true if validation has been done, so nothing will be done if this
     * connection is validated twice.
     */
    private volatile boolean validationComplete;

    /**
     * Validation timer. It is cancelled and set to null by the timeout task or by
     * setValidConnection().
     */
    private Timer timer;

    /**
     * Raw packet read from the connector, including the leading size byte.
     */
    private byte[] rawPacket;

    /**
     * Represents the data content only of a controller packet, excluding the
     * size byte.
     */
    private byte[] packet;

    /**
     * Size of the packet contained in packet, including message type as the
     * first byte, but excluding the size byte.
     */
    private int packetSize;

    /**
     * Keycodes of the buttons that were down in the last report of the first
     * set; KEYCODE_NO_EVENT marks the end of the list.
     */
    private final short[] oldButtonsDown1 = new short[NUM_KEYS_PER_REPORT + 1];
    
    /**
     * Set of Buttons that are down for the second sequence.
     */
    private final short[] oldButtonsDown2 = new short[NUM_KEYS_PER_REPORT + 1];

    // keycodes of the buttons down in the current report
    private final short[] newButtonsDown = new short[NUM_KEYS_PER_REPORT];

    /**
     * Last continuous joystick sample, used to suppress repeats.
     */
    private int cLastX;

    private int cLastY;

    /**
     * Written by the reader thread under sendLock; 0 to 15, or -2.
     */
    private volatile int lastHandshakeResult;

    /**
     * True while a send awaits its handshake response.
     */
    private volatile boolean isWaitingLastHandshake;

    /**
     * Lock protecting use of sendMessageWaitOnHandshakeResponse().
     */
    private final Object sendLock = new Object();

    /**
     * Initializes a Ixrilia connection on the specified transport.
     * 
     * @param controller
     *            the controller whose events are fired
     * @param connector
     *            the communication channel
     */
    public ZcpProtocolHandler( Controller controller, IStreamConnector connector )
    {
        this.controller = controller;
        thread = new Thread( this, THREAD_NAME );
        this.connector = connector;

        // assume no buttons are down
        for( int i = 0; i < oldButtonsDown1.length; i++ )
        {
            // Fills all seven slots. Only the first six are ever overwritten, so slot six stays
            // KEYCODE_NO_EVENT and the merge walk can read one past the last key without leaving
            // the array.
            oldButtonsDown1[i] = KEYCODE_NO_EVENT;
        }

        // assume no buttons are down
        for( int i = 0; i < oldButtonsDown2.length; i++ )
        {
            oldButtonsDown2[i] = KEYCODE_NO_EVENT;
        }

        configuration = new Configuration();
        
        timer = new Timer();
    }

    public boolean isConnected()
    {
        // A live connector is not enough; validation must also have succeeded.
        return connector != null && connector.isConnected() &&  isValidConnection;
    }

    public void start() throws IOException 
    {
        thread.start();
    }

    public void stop() throws IOException
    {
        // shouldRun is cleared before disconnecting, so the read failure that follows is seen as a
        // requested stop. The notify wakes the async wait in run().
        synchronized( shouldRunLock )
        {
            shouldRun = false;

            shouldRunLock.notify();
        }

        connector.disconnect();
    }
    
    /**
     * Does the same thing as stop() but doesn't throw an exception. This is 
     * just so the run() method can stop without having to throw an exception.
     */
    private void safeStop()
    {
        try
        {
            stop();
        }
        catch( IOException e )
        {
            e.printStackTrace();
        }
    }

    /**
     * Waits up to timeoutMs for the reader thread to exit, waiting on the
     * supplied lock, which the caller must hold.
     */
    public void join( long timeoutMs, Object lock ) throws InterruptedException
    {
        // The caller must own lock's monitor or wait() throws IllegalMonitorStateException.
        // Elapsed time is counted in 250 ms steps, not measured. A timeoutMs of 1000 allows at
        // most 4 waits, and a notify on lock ends a step early.
        for( long endTimeMs = 0; endTimeMs < timeoutMs && thread.isAlive(); endTimeMs += JOIN_CHECK_ALIVE_MS )
        {
            lock.wait( JOIN_CHECK_ALIVE_MS );
        }

        // Only reported, never thrown.
        if( thread.isAlive() )
        {
            System.err.println( getClass().getName() + ":"
                    + "Failed to join() with reader thread; reader thread did not properly exit" );
        }
    }

    /**
     * Set only by run() when connecting fails; reset at the start of each run.
     */
    private Throwable connectionException = null;
    
    public Throwable getConnectionException()
    {
        return connectionException;
    }
    
    /**
     * Connects the connector, then reads packets from the controller and
     * dispatches the resulting events to the controller until stopped.
     */
    public void run()
    {
        connectionException = null;
        
        boolean asyncSupported = false;
        
        try
        {
            asyncSupported = connector.supportsAsyncReading();
            
        	if( asyncSupported )
            {
                connector.setAsyncReadListener(this);
            }
            
        	connector.connect();
        }
        catch (SecurityException e)
        {
            connectionException = e;

            safeStop();
        }
        catch (IOException e)
        {
            // An IOException raised after stop() was requested is not recorded as a connection
            // failure.
            if (shouldRun)
            {
                connectionException = e;
                
                safeStop();
            }
        }
        
        /*
         * Start the validation timeout if we're still running after
         * the connection attempt.
         */
        if (shouldRun)
        {
            // Validation timeout: stops the handler if CONFIG_COMPLETE has not validated the
            // connection within 15 s. The task also cancels the timer so its thread does not
            // linger.
            TimerTask task = new TimerTask()
            {
                public void run()
                {
                    if (!validationComplete) 
                    {
                        safeStop();
                    }
                    
                    // Under the lock that setValidConnection() also cancels the timer under.
                    synchronized (connectionValidationLock)
                    {
                        if (timer != null) 
                        {
                            timer.cancel();
                            
                            timer = null;
                        }
                    }
                }
            };
            
            timer.schedule(task, TIMEOUT_MS);
        }
        
        
        int r = 0;

        if ( !asyncSupported )
        {
            while (shouldRun)
            {
                r = readPacket();

                // A read ended by stop() is neither processed nor treated as an error.
                if (! shouldRun)
                {
                    break;
                }

                switch (r)
                {
                    case NORMAL_READ:
                    {
                        processPacket();
                        break;
                    }

                    case IO_EXCEPTION:
                    case END_OF_STREAM:
                    default:
                    {
                        processNonNormalRead(r);
                        
                        break;
                    }
                }
            }
        }
        else
        {
            // In async mode, packets arrive through dataRead(). This thread only parks until
            // stop() clears shouldRun and notifies. Interrupts are ignored and the flag is
            // re-checked.
            synchronized (shouldRunLock)
            {
                while (shouldRun)
                {
                    try
                    {
                        shouldRunLock.wait();
                    }
                    catch (InterruptedException e) 
                    {
                        //ok...
                    }
                }
            }
        }

        // A disconnection event is fired only when a connection event was fired before.
        if (validationComplete)
        {
            if (isValidConnection)
            {
                controller.fire_disconnectionEvent();
            }
        }
        else
        {
            // Marks validation complete as invalid, so waitForValidation() callers return.
            setValidConnection(false);
        }
    }

    /**
     * Every case stops a running handler. An unknown code also throws afterwards.
     */
    private void processNonNormalRead(int r)
    {
        // should we be able to differentiate between
        // IO exceptions thrown because we called disconnected
        // and those thrown otherwise?
        switch (r)
        {
            case IO_EXCEPTION:
            {
                if (shouldRun)
                {
                    safeStop();
                }
                
                break;
            }

            case END_OF_STREAM:
            {
                if (shouldRun)
                {
                    safeStop();
                }
                
                break;
            }

            default:
            {
                if (shouldRun)
                {
                    safeStop();
                }

                throw new IllegalStateException();
            }
        }
    }

    /**
     * Async IO only. 
     * @param r
     */
    public void readError( int r )
    {
        // Only END_OF_STREAM and IO_EXCEPTION are accepted. Anything else throws without stopping.
        switch (r)
        {
            case IO_EXCEPTION:
            {
                r = -2;                
            	
                break;
            }

            case END_OF_STREAM:
            {
                r = -1;
            	
                break;
            }

            default:
            {
                throw new IllegalStateException();
            }
        }
        
        processNonNormalRead(r);
    }
    
    /**
     * Called when data is available for processing. Processes every complete
     * packet in the data and returns the number of bytes consumed.
     * @param data
     * @param offset
     * @param length
     */
    public int dataRead( byte[] data, int offset, int length )
    {
        int dataReadUntil = offset + length;
        
        int i = offset;
        
        while (i < dataReadUntil)
        {
            // The size byte is signed, so a size above 127 reads as negative and ends the
            // connection.
            if (data[i] < 0)
            {
                processNonNormalRead(END_OF_STREAM);
                
                break;
            }
            
            // A packet is handled only when its size byte and all data[i] content bytes lie inside
            // the range. Example: data {3, a, b, c, 2, x}, offset 0, length 6. The first packet
            // passes (0 + 3 < 6) and i becomes 4. The second fails (4 + 2 < 6 is false).
            if (i + data[i] < dataReadUntil)
            {
                packetSize = data[i];
            
                // The buffer only grows and is reused. packetSize, not packet.length, gives the
                // valid content length.
                if (packet == null || packet.length < packetSize)
                {
                    packet = new byte[packetSize];
                }

                System.arraycopy(data, i+1, packet, 0, packetSize);
                
                processPacket();
                
                i += packetSize + 1;
            }
            else
            {
                break;
            }
        }
        
        // Returns the bytes consumed, 4 in that example. The trailing partial packet is left for
        // the caller to pass in again once more data arrives.
        return i - offset;
    }
    
    /**
     * Reads the content data of the next incoming packet into the buffer which
     * is created or enlarged as necessary. Returns NORMAL_READ if a packet has
     * been received, END_OF_STREAM if the connection has ended, or
     * IO_EXCEPTION if the read failed.
     */
    private int readPacket()
    {
        try
        {
            // The returned array, not the argument, is used from here on. Null means end of
            // stream.
            rawPacket = connector.read(rawPacket);
        }

        catch (IOException ioe)
        {
            if (shouldRun)
            {
            }

            return IO_EXCEPTION;
        }

        if (rawPacket == null)
        {
            return END_OF_STREAM;
        }

        // rawPacket is filled with packet size
        packetSize = rawPacket[0];

        // A size that does not fit in the read buffer ends the connection. A 10-byte rawPacket
        // allows sizes 0 to 9.
        if (packetSize < 0 || packetSize > rawPacket.length - 1)
        {
            return END_OF_STREAM;
        }

        if (packet == null || packet.length < packetSize)
        {
            packet = new byte[packetSize];
        }

        // don't copy the first byte, which is the packet length
        System.arraycopy(rawPacket, 1, packet, 0, packetSize);

        return NORMAL_READ;
    }

    /**
     * Process a packet that was just read from the controller: input reports
     * update the configuration or fire events, handshake messages complete a
     * pending send.
     */
    private void processPacket()
    {
    	// An empty packet has no message type to read.
    	if( packetSize == 0 )
			return;
    	
    	if (packet[0] == THDR_DATA_INPUT)
    	{
    		// Input Reports
    		if ( !validationComplete )
            {
                // Before validation, only the reports that fill Configuration get through. Button,
                // joystick and battery reports are dropped. After validation, an invalid
                // connection drops every input report.
                switch( packet[1] )
                {
                    case INPUT_REPORT_ID_IXRILIA_VERSION:
                    case INPUT_REPORT_ID_PROTOCOL_VERSION:
                    case INPUT_REPORT_ID_BUTTON_META_DATA:
                    case INPUT_REPORT_ID_CONFIG_RESPONSE:
                        break;
                    default:
                        return;
                }
            }
            else if ( ! isValidConnection )
            {
                return;
            }

            switch (packet[1])
            {
                /* Process the Button event */
                case INPUT_REPORT_ID_BUTTONS:
                case INPUT_REPORT_ID_BUTTONS_2:
                {
                    if (packetSize < MIN_BUTTON_PACKET_SIZE)
                    {
                        return;
                    }

                    short[] oldButtonsDown = null;

                    // which set of buttons does this message refer to?
                    if( packet[1] == INPUT_REPORT_ID_BUTTONS )
                    {
                        oldButtonsDown = oldButtonsDown1;
                    }
                    else if( controller.getType() == 0 )
                    {
                    	return;
                    }
                    else
                    {
                        oldButtonsDown = oldButtonsDown2;
                    }

                    // Read keycodes of pressed buttons.
                    for( int i = KEY_START_INDEX, j = 0; i < KEY_START_INDEX + NUM_KEYS_PER_REPORT; i++, j++ )
                    {
                        newButtonsDown[j] = getUint8( packet, i );
                    }

                    // Iterate over the old and new buttons
                    // (that are roughly sorted by key code).
                    int indexOldButtons = 0;

                    // Merge walk over the new and old keycode lists, both roughly ascending and
                    // ending at KEYCODE_NO_EVENT. Equal codes mean a key still held. A smaller new
                    // code is a fresh press. A larger new code means the old key was released.
                    // Example: old {4, 7, FE}, new {4, 9, FE}. 4 matches. 9 > 7 releases 7. 9 is
                    // then retried against FE and fires as pressed.
                    for( int indexNewButtons = 0; 
                         indexNewButtons < NUM_KEYS_PER_REPORT 
                         && newButtonsDown[indexNewButtons] != KEYCODE_NO_EVENT; 
                         indexNewButtons++ )
                    {
                        // rollover happens when slave has more than 6 keys down
                        if( newButtonsDown[indexNewButtons] == KEYCODE_ERROR_ROLLOVER )
                        {
                            newButtonsDown[indexNewButtons] = KEYCODE_NO_EVENT;
                        }
                        else
                        {
                            if( newButtonsDown[indexNewButtons] == oldButtonsDown[indexOldButtons] )
                            {
                                // no changes in the button, but it is still
                                // pressed down, so continue
                                indexOldButtons++;
                            }
                            else if( newButtonsDown[indexNewButtons] < oldButtonsDown[indexOldButtons] )
                            {
                                controller.fire_buttonPressed( newButtonsDown[indexNewButtons] );
                            }
                            else
                            {
                                // Release the old key and retry the same new key against the next
                                // old one, hence the decrement.
                                controller.fire_buttonReleased( oldButtonsDown[indexOldButtons] );

                                // stay on the same new button, move to the next old one
                                indexNewButtons--;
                                indexOldButtons++;
                            }
                        }
                    }

                    // release the remaining old buttons
                    for( int i = indexOldButtons; i < NUM_KEYS_PER_REPORT
                            && oldButtonsDown[i] != KEYCODE_NO_EVENT; i++ )
                    {
                        controller.fire_buttonReleased( oldButtonsDown[i] );
                    }

                    // remember the current buttons for the next report
                    for( int i = 0; i < NUM_KEYS_PER_REPORT; i++ )
                    {
                        // Copies just the six report slots, keeping the trailing KEYCODE_NO_EVENT
                        // sentinel intact.
                        oldButtonsDown[i] = newButtonsDown[i];
                    }

                    break;
                }

                /* Process the Ixrilia Version event */
                case INPUT_REPORT_ID_IXRILIA_VERSION:
                {
                    if( packetSize < MIN_VERSION_PACKET_SIZE )
                    {
                        return;
                    }
                    // @TODO -
                    // + should be byte[] and String
                    // + also need to handle possible BigEndian issues
                    int firmwareVersionMajor = getUint16( packet, 2 );
                    int firmwareVersionMinor = getUint16( packet, 4 );
                    int firmwareVersionRevision = getUint16( packet, 6 );
                    int platformId = getUint16( packet, 8 );
                    int modelId = getUint16( packet, 10 );
                    short modelNameLength = getUint8( packet, 12);
                    // The name length is clamped to the bytes actually received. Example:
                    // packetSize 45 with a claimed length 40 decodes 32 bytes.
                    String modelName = getString( packet, 13, Math.min( modelNameLength, packetSize - 13 ) );

                    configuration.setFirmwareVersionMajor( firmwareVersionMajor );
                    configuration.setFirmwareVersionMinor( firmwareVersionMinor );
                    configuration.setFirmwareVersionRevision( firmwareVersionRevision );
                    configuration.setPlatformId( platformId );
                    configuration.setModelId( modelId );
                    configuration.setModelName( modelName );

                    break;
                }

                /* Process Protocol Encoding Version event */
                case INPUT_REPORT_ID_PROTOCOL_VERSION:
                {
                    if( packetSize < MIN_PROTOCOL_VERSION_PACKET_SIZE )
                    {
                        return;
                    }

                    int protocolVersionMajor = getUint16( packet, 2 );
                    int protocolVersionMinor = getUint16( packet, 4 );
                    int protocolVersionRevision = getUint16( packet, 6 );

                    configuration.setProtocolVersionMajor( protocolVersionMajor );
                    configuration.setProtocolVersionMinor( protocolVersionMinor );
                    configuration.setProtocolVersionRevision( protocolVersionRevision );

                    break;
                }

                case INPUT_REPORT_ID_BUTTON_META_DATA:
                {
                    if( packetSize < MIN_BUTTON_META_DATA_PACKET_SIZE )
                    {
                        return;
                    }

                    short buttonId = getUint8( packet, 2 );
                    short gameAction = getUint8( packet, 3 );
                    short labelLength = getUint8( packet, 4 );
                    String label = getString( packet, 5, Math.min( labelLength, packetSize - 5 ) );

                    // Metadata for a button id at or above the configured count is dropped, so the
                    // button count must arrive before the metadata.
                    if( buttonId < configuration.getButtonCount() )
                    {
                        configuration.setButtonGameAction( buttonId, gameAction );
                        configuration.setButtonLabel( buttonId, label );
                    }

                    break;
                }

                case INPUT_REPORT_ID_CONFIG_RESPONSE:
                {
                    if( packetSize < MIN_CONFIG_PACKET_SIZE )
                    {
                        return;
                    }

                    // The config id is at packet[2]; its value is a big-endian 32-bit int at
                    // packet[3] to packet[6].
                    byte config = packet[2];
                    int value = getInt32( packet, 3 );

                    switch( config )
                    {
                        case CONFIG_BUTTON_COUNT:
                        {
                            configuration.setButtonCount( value );

                            break;
                        }

                        case CONFIG_TWO_AXIS_JOYSTICK_COUNT:
                        {
                            configuration.setJoystickCount( value );
                            // Resets the joystick index, so the bits-per-sample responses that
                            // follow apply to joystick 0, 1, … in arrival order. The count must
                            // therefore come first.
                            curConfigAnalogueId_ = 0; 
                            
                            break;
                        }

                        case CONFIG_TWO_AXIS_JOYSTICK_BITS_PER_SAMPLE:
                        {
                            // Post-increment: each bits-per-sample response consumes the next
                            // joystick index.
                            configuration.setJoystickBitsPerSample( curConfigAnalogueId_++, 
                                                                    value );

                            break;
                        }

                        case CONFIG_BATTERY_MAX_LEVEL:
                        {
                            configuration.setMaximumBatteryLevel( value );

                            break;
                        }

                        case CONFIG_BATTERY_MIN_LEVEL:
                        {
                            configuration.setMinimumBatteryLevel( value );

                            break;
                        }

                        case CONFIG_BATTERY_WARNING_LEVEL:
                        {
                            configuration.setWarningBatteryLevel( value );

                            break;
                        }

                        case CONFIG_COMPLETE:
                        {
                            // Validation happens once. configureConnection() runs first so its
                            // writes go out before the connection event fires. Validity comes from
                            // configuration.isValid().
                            if ( ! validationComplete )
                            {
                                configureConnection();

                                setValidConnection( configuration.isValid() );
                            }

                            break;
                        }
                    }

                    break;
                }

                /*
                 * Process the 2 axis joystick 8 bit event received from the
                 * slave
                 */
                case INPUT_REPORT_ID_2AXIS_JOYSTICK_8_BIT:
                case INPUT_REPORT_ID_CONTINUOUS_RAW_SCALED_2AXIS_JOYSTICK_8_BIT:
                {
                    if( packetSize < MIN_2AXIS_JOYSTICK_8_BIT_PACKET_SIZE )
                    {
                        return;
                    }

                    // The top bit is masked off, giving ids 0 to 127.
                    byte joystickID = (byte) (packet[2] & 0x7f);
                    byte x = getInt8( packet, 3 );
                    byte y = getInt8( packet, 4 );

                    // With type 0 only joystick 0 is reported.
                    if( controller.getType() == 0 
                           && joystickID != 0 )
                    {
                        return;
                    }

                    if( packet[1] == INPUT_REPORT_ID_CONTINUOUS_RAW_SCALED_2AXIS_JOYSTICK_8_BIT )
                    {
                        // Continuous reports are dropped when unchanged. cLastX and cLastY start
                        // at 0, so a first continuous report of (0, 0) is dropped.
                        if( x == cLastX && y == cLastY )
                        {
                            return;
                        }

                        cLastX = x;

                        cLastY = y;
                    }

                    // @TODO -
                    // + it is assumed that the min and max scales are the same
                    // for both xAxis and yAxis
                    int minScale = configuration.getMinJoystickValue( joystickID );

                    // @TODO -
                    // + it is assumed that the min and max scales are the same
                    // for both xAxis and yAxis
                    int maxScale = configuration.getMaxJoystickValue( joystickID );

                    controller.fire_joystickMoved( joystickID, 
                                                   x,
                                                   y, 
                                                   minScale, 
                                                   maxScale, 
                                                   minScale, 
                                                   maxScale );

                    break;
                }

                /*
                 * Process the 2 axis joystick 16 bit event received from the
                 * slave
                 */
                case INPUT_REPORT_ID_2AXIS_JOYSTICK_16_BIT:
                {
                    if( packetSize < MIN_2AXIS_JOYSTICK_16_BIT_PACKET_SIZE )
                    {
                        return;
                    }

                    byte joystickID = (byte) (packet[2] & 0x7f);

                    if( controller.getType() == 0 && joystickID != 0 )
                    {
                        return;
                    }

                    // Signed big-endian values at offsets 3 and 5.
                    short x = getInt16( packet, 3 );
                    short y = getInt16( packet, 5 );

                    // @TODO -
                    // + it is assumed that the min and max scales are the same
                    // for both xAxis and yAxis
                    int minScale = configuration.getMinJoystickValue( joystickID );

                    // @TODO -
                    // + it is assumed that the min and max scales are the same
                    // for both xAxis and yAxis
                    int maxScale = configuration.getMaxJoystickValue( joystickID );

                    controller.fire_joystickMoved( joystickID, 
                                                   x, 
                                                   y, 
                                                   minScale, 
                                                   maxScale, 
                                                   minScale, 
                                                   maxScale );

                    break;
                }

                /*
                 * Process the 2 axis joystick 32 bit event received from the
                 * slave
                 */
                case INPUT_REPORT_ID_2AXIS_JOYSTICK_32_BIT:
                {
                    if( packetSize < MIN_2AXIS_JOYSTICK_32_BIT_PACKET_SIZE )
                    {
                        return;
                    }

                    byte joystickId = (byte)(packet[2] & 0x7f);

                    if( controller.getType() == 0 && joystickId != 0 )
                    {
                        return;
                    }

                    int x = getInt32( packet, 3 );
                    int y = getInt32( packet, 7 );

                    // @TODO -
                    // + it is assumed that the min and max scales are the same
                    // for both xAxis and yAxis
                    int minScale = configuration.getMinJoystickValue( joystickId );

                    // @TODO -
                    // + it is assumed that the min and max scales are the same
                    // for both xAxis and yAxis
                    int maxScale = configuration.getMaxJoystickValue( joystickId );
                    
                    controller.fire_joystickMoved( joystickId, 
                                                   x, 
                                                   y, 
                                                   minScale, 
                                                   maxScale, 
                                                   minScale, 
                                                   maxScale );

                    break;
                }

                case INPUT_REPORT_BATTERY:
                {
                    if( packetSize < MIN_BATTERY_PACKET_SIZE )
                    {
                        return;
                    }

                    int batteryLevel = getUint16( packet, 2 );
                    int maximumBatteryLevel = configuration.getMaximumBatteryLevel();
                    int warningBatteryLevel = configuration.getWarningBatteryLevel();
                    int minimumBatteryLevel = configuration.getMinimumBatteryLevel();

                    // Clamped into the configured range. With min 10 and max 100, a reading of 120
                    // is reported as 100.
                    if( batteryLevel < minimumBatteryLevel )
                    {
                        batteryLevel = minimumBatteryLevel;
                    }
                    else if( batteryLevel > maximumBatteryLevel )
                    {
                        batteryLevel = maximumBatteryLevel;
                    }

                    controller.fire_batteryUpdate( batteryLevel, 
                                                   maximumBatteryLevel, 
                                                   warningBatteryLevel, 
                                                   minimumBatteryLevel );
                    break;
                }
            }
    	
    	}
        else
        {
            // The int promotion of the mask keeps the sign bits, so only packet[0] values 0 to 15
            // count as handshake messages. Anything else is ignored.
            if ((packet[0] & MESSAGE_TYPE_MASK) != HANDSHAKE_MESSAGE_TYPE)
            {
                return;
            }

            // Same lock the sender waits on, so the result is written before the sender wakes.
            synchronized (sendLock)
            {
                switch (packet[0])
                {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 14:
                    case 15:
                    {
                        // Codes 0 to 4, 14 and 15 are passed on as 0 to 15. Codes 5 to 13 are
                        // reported as -2.
                        lastHandshakeResult = 0xff & packet[0];

                        break;
                    }

                    default:
                    {
                        lastHandshakeResult = -2;

                        break;
                    }
                }

                // Cleared and notified even when no sender is waiting; the result is then simply
                // overwritten later.
                isWaitingLastHandshake = false;

                sendLock.notify();
            }
        }
    }

    // TODO: move this to the Device class, and then make report ids a public enum
    boolean supportsSetDeviceLocalNameMessageRequest()
    {
    	// model 3 hubs with firmware major version 1 don't get this message
    	if( ( configuration.getModelId() == 3 )
    			&& ( configuration.getFirmwareVersionMajor() == 1 )
    			&& ( configuration.getFirmwareVersionMajor() == 1 ) )
    	{
    		return false;
    	}

    	// Protocol 1.1 or later. Example: 1.0 gives false, 1.1 and 2.0 give true.
    	return    ( configuration.getProtocolVersionMajor() > 1 ) 
    		      || ( configuration.getProtocolVersionMajor() == 1 
    		    		  && configuration.getProtocolVersionMinor() >= 1 );
    }
    
    /**
     * 
     * @param newDeviceLocalName Must not be null; its UTF-8 form, not counting
     *            the null termination byte, must fit in 31 bytes.
     * @return the UTF-8 bytes of the name
     */
    private byte[] validateAndFormatDeviceLocalName( String newDeviceLocalName )
    {
    	// Blank or whitespace-only names are rejected. Null throws NullPointerException from
    	// trim().
    	if( newDeviceLocalName.trim().length() <= 0 )
    	{
    		throw new IllegalArgumentException();
    	}
    	
        byte[] deviceLocalNameBytes = null;

        try
        {
            deviceLocalNameBytes = newDeviceLocalName.getBytes( UTF8_ENCODING_STR);
        }
        catch( UnsupportedEncodingException uee )
        {
            // UTF-8 is always supported, so this should never happen.
            throw new IllegalStateException();
        }
        
    	// The limit is in UTF-8 bytes, not characters. Sixteen two-byte characters make 32 bytes
    	// and are rejected.
    	if( deviceLocalNameBytes.length > MAX_FRIENDLY_NAME_LENGTH_WITHOUT_NULL_TERMINATOR )
    	{
    		throw new IllegalArgumentException();
    	}
    	
    	return deviceLocalNameBytes;
    }

    boolean setDeviceLocalName( String newDeviceName )
    {
    	// An unsupported device throws rather than returning false. False means a failed or
    	// rejected send.
    	if( supportsSetDeviceLocalNameMessageRequest() == false )
    	{
    		throw new IllegalStateException();
    	}
    	
    	byte[] deviceLocalName = validateAndFormatDeviceLocalName( newDeviceName );
    	byte[] msg = null;
    	
        // the size byte plus the message itself
        msg = new byte[SET_DEVICE_NAME_MSG_LENGTH + 1];
 
        // 36 bytes in all, with the size byte 35 excluding itself. The name starts at index 4, so
        // a 31-byte name ends at 34 and index 35 holds the terminator. Unused bytes stay zero from
        // allocation.
        msg[0] = (byte)(msg.length - 1);
        msg[1] = THDR_DATA_OUTPUT;
        msg[2] = OUTPUT_REPORT_ID_SET_DEVICE_LOCAL_NAME;
        // Name length without the terminator.
        msg[3] = (byte)deviceLocalName.length;
        
        System.arraycopy( deviceLocalName, 0, msg, 4, deviceLocalName.length );
        msg[msg.length - 1] = 0x00;		// null terminate
        
        try
        {
            // True only for handshake result 0. A timeout or interrupted wait gives false.
            return ( sendMessageWaitOnHandshakeResponse( msg, OUTPUT_REPORT_TIMEOUT_MS ) == Controller.HANDSHAKE_SUCCESSFUL );
        }
        catch( IOException ioe )
        {
            ioe.printStackTrace();
            return false;
        }
    }
    
    /**
     * Sends msg and waits up to timeoutMs for the handshake response; returns
     * its result code.
     * 
     * @throws IOException on timeout
     */
    private synchronized int sendMessageWaitOnHandshakeResponse( byte[] msg, long timeoutMs ) throws IOException
    {
    	int handshakeResult;
    	
        synchronized( sendLock )
        {
            try
            {
                // Only one handshake may be outstanding: senders take turns on this handler's
                // monitor, so the response's notify wakes the sender that waits for it.
                // Set before writing. The reader thread needs sendLock to deliver the response,
                // and this thread holds it until wait() releases it, so a response cannot slip in
                // unseen.
                isWaitingLastHandshake = true;

                try
                {
                    // attempt to write the packet
                	connector.write(msg);
                }
                catch( IOException ioe )
                {
                    // A failed write stops the handler but still waits out the timeout, so the
                    // caller sees a "timeout" IOException.
                    if( shouldRun )
                    {
                        safeStop();
                    }
                }

                // processPacket() clears isWaitingLastHandshake and notifies
                // when the handshake response arrives
                try
                {
                    // Releases sendLock so processPacket() can record the result and notify.
                    sendLock.wait( timeoutMs );
                }
                catch( InterruptedException e )
                {
                    e.printStackTrace();
                }

                if( isWaitingLastHandshake )
                {
                    throw new IOException( "timeout" );
                }
                else
                {
                    handshakeResult = lastHandshakeResult;
                }
            }
            finally
            {
                // Cleared on every exit, timeout included.
                isWaitingLastHandshake = false;
            }
        }

        return handshakeResult;
    }
    
    /** 
     * Performs configuration as required by the firmware of the connected hub 
     * in order for the hub to operate properly on the particular device. 
     */
    private void configureConnection()
    {
        // only configure if isn't stopped
    	if( shouldRun && DeviceFactory.isBlackberry() ) 
    	{
    		configureConnectionBlackberry();
    	}
    }

    private void configureConnectionBlackberry()
    {
        // Model 3 with firmware major at most 1 and minor below 1. Example: 1.0 matches, 1.1 does
        // not.
        boolean badHubFirmwareVersion = ( configuration.getModelId() == 3 )
                                        && ( ( configuration.getFirmwareVersionMajor() <= 1 ) 
                                                && ( configuration.getFirmwareVersionMinor() < 1 ) );

        if( badHubFirmwareVersion )
        {
            try
            {
                byte[] setBTChannelMsg = {  
                		// packet size
                		(byte)( 5 - 1 ),
                		// packet type
                		THDR_DATA_OUTPUT,
                		// report id
                        (byte) 0x06, 
                        (byte) 0x08, 
                        (byte) 0x00 }; 
                
                connector.write(setBTChannelMsg);
                
                byte[] setBTChannelMsg2 = {  
                		// packet size
                		(byte)( 5 - 1 ),
                		// packet type
                		THDR_DATA_OUTPUT,
                        // report id
                		(byte) 0x06, 
                        (byte) 0xFD, 
                        (byte) 0x01 };

                connector.write(setBTChannelMsg2);
            }
            catch( IOException ioe )
            {
                if( shouldRun )
                {
                    safeStop();
                }
            }
        }
        else
        {
            try
            {
                byte[] setBTChannelMsg = {  
                		// packet size
                		(byte)( 5 - 1 ),
                		// packet type
                		THDR_DATA_OUTPUT,
                        // report id
                		(byte) 0x19, 
                        (byte) 0x01, 
                        (byte) 0xF4 };
                connector.write(setBTChannelMsg);
            }
            catch( IOException ioe )
            {
                if( shouldRun )
                {
                    safeStop();
                }
            }
        }
    }

    /** 
     * Sets whether or not this connection represents a valid controller or not. 
     * Also notifies the controller this connection belongs to when 
     * validation is complete and, if it is a valid connection, fires the
     * connection event. 
     * @param isValid Whether or not this protocol handler represents a valid
     * controller. 
     */
    private void setValidConnection(boolean isValid)
    {
        // just make sure something's not screwy on a multi-threaded system
        synchronized (connectionValidationLock)
        {
            // Only the first call counts. Later calls, including the one at the end of run(), have
            // no effect.
            if (validationComplete)
            {
                // validation code executed more than once
                return;
            }

            validationComplete = true;
            
            isValidConnection = isValid;

            if (isValidConnection)
            {
                // set this variable up only if we are going to need it
                controller.setConfiguration(configuration);
            }
            else
            {
                // An invalid device ends both the read loop and the async wait.
                shouldRun = false;
            }
            
            // Wakes one thread blocked in waitForValidation().
            connectionValidationLock.notify(); 
            
            if (timer != null)
            {
                timer.cancel();
                
                timer = null;
            }
        }

        // Fired outside the lock, after the validation timer is cancelled.
        if (isValidConnection)
        {
            controller.fire_connectionEvent(configuration);
        }
    }
    
    /**
     * Waits until the controller has been validated as a Ixrilia device.
     * Returns immediately if the connection to the controller has already been
     * verified.
     */
    public void waitForValidation() throws InterruptedException
    {
        // The flag is re-checked after every wakeup, so an unrelated notify does not end the wait.
        while (!validationComplete)
        {
            synchronized (connectionValidationLock)
            {
                // Checked again under the lock, so a validation that completes just before is
                // not waited for.
                if (!validationComplete) connectionValidationLock.wait();
            }
        }
    }

    /**
     * Returns <code>true</code> if this connection represents a valid Ixrilia
     * controller, or <code>false</code> if it does not. 
     * @return A boolean value indicating whether or not this connection is to
     * a Zeeemote hub or some other type of device.
     */
    public boolean isValidConnection()
    {
        return isValidConnection;
    }
    
    // multi-byte types are read most significant byte first
    /**
     * <p>Method to extract 8 bit signed integer values.</p> 
     * @param packet Array of bytes comprising the packet to be parsed.
     * @param pos Offset in the packet to begin parsing.
     * @return The byte from the packet signifying the integer interpretation of
     * parsed byte.
     */
    private static byte getInt8( byte[] packet, int pos )
    {
        // Signed, -128 to 127.
        return packet[pos];
    }

    /**
     * <p>Method to extract 8 bit unsigned integer values.</p> 
     * @param packet Array of bytes comprising the packet to be parsed.
     * @param pos Offset in the packet to begin parsing.
     * @return Short signifying the unsigned integer value of parsed byte. 
     */
    private static short getUint8( byte[] packet, int pos )
    {
        // Returns 0 to 255, so comparisons with 0xFE and 0xFF work; a signed byte would read them
        // as -2 and -1.
        return (short) ((packet[pos] & 0xff) << 0);
    }

    /**
     * <p>Method to extract 16 bit signed integer values from a packet, given
     * a valid packet and offset.</p> 
     * @param packet Array of bytes comprising the packet to be parsed.
     * @param pos Offset in the packet to begin parsing.
     * @return Short signifying the signed integer interpretation of parsed bytes.
     */
    private static short getInt16( byte[] packet, int pos )
    {
        // Big-endian and signed. Bytes {0xFF, 0xFE} give -2.
        short i = (short) (((packet[pos + 1] & 0xff) << 0) + ((packet[pos + 0] & 0xff) << 8));

        return i;
    }

    /**
     * <p>Method to extract 16 bit unsigned integer values from a packet, given
     * a valid packet and offset.</p> 
     * @param packet Array of bytes comprising the packet to be parsed.
     * @param pos Offset in the packet to begin parsing.
     * @return Int signifying the unsigned integer interpretation of parsed bytes.
     */
    private static int getUint16( byte[] packet, int pos )
    {
        // Big-endian and unsigned. Bytes {0x01, 0x02} give 258, and {0xFF, 0xFE} give 65534.
        int i = ((packet[pos + 1] & 0xff) << 0) + ((packet[pos + 0] & 0xff) << 8);

        return i;
    }

   /**
     * <p>Method to extract 32 bit signed integer values from a packet, given
     * a valid packet and offset.</p> 
     * @param packet Array of bytes comprising the packet to be parsed.
     * @param pos Offset in the packet to begin parsing.
     * @return Int signifying the signed integer interpretation of parsed bytes.
     */
    private static int getInt32( byte[] packet, int pos )
    {
        // Big-endian. Bytes {0, 0, 1, 0} give 256, and four 0xFF bytes give -1.
        int i = ((packet[pos + 3] & 0xff) << 0) + ((packet[pos + 2] & 0xff) << 8)
                + ((packet[pos + 1] & 0xff) << 16) + ((packet[pos + 0] & 0xff) << 24);

        return i;
    }

    /**
     * <p>Method to extract a UTF-8 string from a packet, 
     * given a valid packet, offset and length.</p> 
     * @param packet Array of bytes comprising the packet to be parsed.
     * @param pos Offset in the packet to begin parsing.
     * @param len Number of bytes to decode.
     * @return The parsed string.
     */
    private static String getString( byte[] packet, int pos, int len )
    {
        try
        {
            // pos and len must lie within packet, or the String constructor throws
            // IndexOutOfBoundsException.
            return new String( packet, pos, len, UTF8_ENCODING_STR ); //$NON-NLS-1$
        }
        catch( UnsupportedEncodingException e )
        {
            return null;
        }
    }

    /**
     * Guards shouldRun between stop() and the async wait in run().
     */
    private Object shouldRunLock = new Object();

    /**
     * Next joystick index for bits-per-sample configuration responses.
     */
    private int curConfigAnalogueId_;

    IStreamConnector getConnector()
    {
        return connector;
    }
    
    
    private boolean requiredVersionCheck( int reqMajor, int reqMinor, int reqRevision )
    {
    	int major = configuration.getProtocolVersionMajor();	
    	int minor = configuration.getProtocolVersionMinor();
    	int rev = configuration.getProtocolVersionRevision();
    	
    	// Compares major, then minor, then revision. Example: against 1.2.3, version 1.2.2 fails
    	// and 1.3.0 passes.
    	if( major < reqMajor )
    	{
    		return false;
    	}
    	else if( major == reqMajor )
    	{
    		if( minor < reqMinor )
    		{
    			return false;
    		}
    		else if( minor == reqMinor )
    		{
    			if( rev < reqRevision )
    			{
    				return false;
    			}
    		}
    	}
    	
    	return true;
    }
    
    /**
     * Set the state of the output pins.
     * 
     * @param groupStates array of four booleans informing whether the
     *            output pins are low or high. True represents high value
     *            for the group of pins.
     * 
     * @return sent operation status code, or -3 if the protocol version is
     *         older than 1.2.3
     */
    public int sendDigitalOutputReport( boolean[] groupStates )
        throws IOException
    {
    	// Protocol 1.2.3 or later, otherwise -3.
    	if( requiredVersionCheck( 1, 2, 3 ) == false )
    	{
    		return -3;
    	}
    	
        /*
         * The first byte is the packet length, the second is the packet type,
         * the third the report id; the length is then 1 + 1 + 1 + 6 = 9.
         */
        byte[] msg = new byte[9];

        //@todo return a result code if groupStates is null
        // - invalid_parameter
        msg[0] = (byte)( msg.length - 1 );
        msg[1] = THDR_DATA_OUTPUT;
        msg[2] = OUTPUT_REPORT_ID_DIGITAL_OUTPUT_REPORT;

        /*
         * Iterate over the pins, and skipping ones that aren't on.
         */
        int pos = 0;

        // groupStates must hold at least four elements.
        for( int a = 0; a < 4; a++ )
        {
            if( groupStates[a] == true )
            {
                // Indexes of the high groups are packed first. Example: {true, false, true, false}
                // gives bytes 3 to 8 = 0, 2, FE, FE, FE, FE.
                msg[3 + pos] = (byte) a;

                pos++;
            }
        }

        /*
         * Pad the rest with 0xFE
         */
        for( int a = pos; a < NUM_KEYS_PER_REPORT; a++ )
        {
            msg[3 + a] = (byte) 0xfe;
        }
       
        // Waits up to 2.5 s for the handshake result.
        return sendMessageWaitOnHandshakeResponse( msg, OUTPUT_REPORT_TIMEOUT_MS );
    }
}
