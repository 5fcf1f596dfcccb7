package stubs;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.TreeSet;

/**
 * Stand-in for the controller device, the hardware that cannot be had here. It speaks the
 * controller protocol as the SDK's protocol handler reads and writes it, from its own state,
 * over any pair of streams: on attach it sends the configuration download, it sends button,
 * joystick and battery reports when told to, and it answers each output report with a
 * handshake.
 *
 * Every packet is a size byte (not counting itself), then the packet type: 0xA1 for input
 * reports, 0xA2 for output reports, and 0x00..0x0F for a handshake answer.
 */
public class ControllerDevice {
    private static final int INPUT = 0xA1;
    private static final int OUTPUT = 0xA2;
    private static final int REPORT_VERSION = 0x03;
    private static final int REPORT_BUTTON_META_DATA = 0x04;
    private static final int REPORT_CONFIG = 0x05;
    private static final int REPORT_BUTTONS = 0x07;
    private static final int REPORT_JOYSTICK_8_BIT = 0x08;
    private static final int REPORT_JOYSTICK_16_BIT = 0x09;
    private static final int REPORT_JOYSTICK_32_BIT = 0x0A;
    private static final int REPORT_BATTERY = 0x11;
    private static final int REPORT_PROTOCOL_VERSION = 0x1B;
    private static final int REPORT_DIGITAL_OUTPUT = 0x1D;
    private static final int CONFIG_BUTTON_COUNT = 1;
    private static final int CONFIG_JOYSTICK_COUNT = 2;
    private static final int CONFIG_JOYSTICK_BITS_PER_SAMPLE = 3;
    private static final int CONFIG_BATTERY_MAX_LEVEL = 14;
    private static final int CONFIG_BATTERY_MIN_LEVEL = 15;
    private static final int CONFIG_BATTERY_WARNING_LEVEL = 16;
    private static final int CONFIG_COMPLETE = 0xFF;
    private static final int NO_KEY = 0xFE;
    private static final int KEYS_PER_REPORT = 6;
    private static final int NAME_FIELD_LENGTH = 32;
    private static final int HANDSHAKE_ERR_INVALID_REPORT_ID = 2;
    /** Names of the game actions 1..8, as the command line takes them. */
    private static final String[] ACTIONS = { "up", "down", "left", "right", "fire", "a", "b", "c" };
    private static final String USAGE =
        "commands: press ACTION, release ACTION, move X Y, battery LEVEL, drop";

    private final String name;
    private int[] firmwareVersion = { 1, 2, 0 };
    private int[] protocolVersion = { 1, 2, 3 };
    private int platformId = 1;
    private int modelId = 1;
    private String[] buttonLabels = { "Up", "Down", "Left", "Right", "Fire", "A", "B", "C" };
    private int[] buttonGameActions = { 1, 2, 3, 4, 5, 6, 7, 8 };
    private int[] joystickBits = { 8 };
    private int batteryMaximum = 100;
    private int batteryMinimum = 0;
    private int batteryWarning = 20;
    private boolean completesDownload = true;
    private int handshakeResult = 0;

    private final TreeSet<Integer> pressed = new TreeSet<Integer>();
    private final boolean[] outputs = new boolean[4];
    private InputStream in;
    private OutputStream out;
    private Closeable link;

    public ControllerDevice(String name) {
        this.name = name;
    }

    /** Sets the number of joysticks and their bits per sample: 8, 16 or 32. */
    public void setJoystickBits(int... bits) {
        joystickBits = bits;
    }

    public void setProtocolVersion(int major, int minor, int revision) {
        protocolVersion = new int[] { major, minor, revision };
    }

    /** A device that does not complete the download never ends it with the complete marker. */
    public void setCompletesDownload(boolean completes) {
        completesDownload = completes;
    }

    /** The handshake code the device answers digital output reports with. */
    public void setHandshakeResult(int result) {
        handshakeResult = result;
    }

    /** The four digital output groups as the last output report set them. */
    public synchronized boolean[] getOutputs() {
        return outputs.clone();
    }

    /**
     * Opens the link: on a thread of its own, the device sends the configuration download over
     * out, then answers the output reports that arrive on in until the link ends.
     */
    public void attach(InputStream in, OutputStream out) {
        attach(in, out, null);
    }

    /** Attaches the streams of a link, which drop closes as well. */
    public void attach(InputStream in, OutputStream out, Closeable link) {
        synchronized (this) {
            this.in = in;
            this.out = out;
            this.link = link;
            pressed.clear();
        }
        Thread reader = new Thread(new Runnable() {
            public void run() {
                try {
                    sendDownload();
                    answerOutputReports();
                } catch (IOException e) {
                    drop();
                }
            }
        }, "ControllerDevice " + name);
        reader.setDaemon(true);
        reader.start();
    }

    /** Ends the link from the device's side, as when it is switched off. */
    public void drop() {
        InputStream i;
        OutputStream o;
        Closeable l;
        synchronized (this) {
            i = in;
            o = out;
            l = link;
            in = null;
            out = null;
            link = null;
        }
        try {
            if (o != null) {
                o.close();
            }
            if (i != null) {
                i.close();
            }
            if (l != null) {
                l.close();
            }
        } catch (IOException e) {
            // already closed
        }
    }

    /**
     * Carries out a typed command and answers it: "press ACTION", "release ACTION" (ACTION is a
     * game action: up, down, left, right, fire, a, b, c), "move X Y" (the first joystick),
     * "battery LEVEL" or "drop".
     */
    public String command(String line) {
        String[] word = line.trim().split("\\s+");
        try {
            if (word[0].equals("press") || word[0].equals("release")) {
                int action = java.util.Arrays.asList(ACTIONS).indexOf(word[1].toLowerCase()) + 1;
                int button = -1;
                for (int i = 0; i < buttonGameActions.length; i++) {
                    if (buttonGameActions[i] == action) {
                        button = i;
                    }
                }
                if (button < 0) {
                    return "no button for " + word[1];
                }
                if (word[0].equals("press")) {
                    press(button);
                } else {
                    release(button);
                }
            } else if (word[0].equals("move")) {
                moveJoystick(0, Integer.parseInt(word[1]), Integer.parseInt(word[2]));
            } else if (word[0].equals("battery")) {
                setBatteryLevel(Integer.parseInt(word[1]));
            } else if (word[0].equals("drop")) {
                drop();
            } else {
                return USAGE;
            }
            return "ok";
        } catch (IOException e) {
            return "not connected";
        } catch (RuntimeException e) {
            return USAGE;
        }
    }

    public void press(int button) throws IOException {
        synchronized (this) {
            pressed.add(Integer.valueOf(button));
        }
        sendButtons();
    }

    public void release(int button) throws IOException {
        synchronized (this) {
            pressed.remove(Integer.valueOf(button));
        }
        sendButtons();
    }

    /** Reports a joystick position, each axis clamped to the joystick's bits per sample. */
    public void moveJoystick(int joystick, long x, long y) throws IOException {
        int bits = joystickBits[joystick];
        long max = (1L << (bits - 1)) - 1;
        long min = -(1L << (bits - 1));
        x = Math.max(min, Math.min(max, x));
        y = Math.max(min, Math.min(max, y));
        int bytes = bits / 8;
        int reportId = bits == 8 ? REPORT_JOYSTICK_8_BIT
                : bits == 16 ? REPORT_JOYSTICK_16_BIT : REPORT_JOYSTICK_32_BIT;
        byte[] p = report(reportId, 3 + 2 * bytes);
        p[2] = (byte) joystick;
        put(p, 3, bytes, x);
        put(p, 3 + bytes, bytes, y);
        send(p);
    }

    public void setBatteryLevel(int level) throws IOException {
        byte[] p = report(REPORT_BATTERY, 4);
        put(p, 2, 2, level);
        send(p);
    }

    private void sendDownload() throws IOException {
        byte[] version = report(REPORT_VERSION, 13 + NAME_FIELD_LENGTH);
        put(version, 2, 2, firmwareVersion[0]);
        put(version, 4, 2, firmwareVersion[1]);
        put(version, 6, 2, firmwareVersion[2]);
        put(version, 8, 2, platformId);
        put(version, 10, 2, modelId);
        putText(version, 12, name);
        send(version);

        byte[] protocol = report(REPORT_PROTOCOL_VERSION, 8);
        put(protocol, 2, 2, protocolVersion[0]);
        put(protocol, 4, 2, protocolVersion[1]);
        put(protocol, 6, 2, protocolVersion[2]);
        send(protocol);

        // The counts go first: the handler sizes its tables from them.
        sendConfig(CONFIG_BUTTON_COUNT, buttonLabels.length);
        sendConfig(CONFIG_JOYSTICK_COUNT, joystickBits.length);
        for (int i = 0; i < joystickBits.length; i++) {
            sendConfig(CONFIG_JOYSTICK_BITS_PER_SAMPLE, joystickBits[i]);
        }
        sendConfig(CONFIG_BATTERY_MAX_LEVEL, batteryMaximum);
        sendConfig(CONFIG_BATTERY_MIN_LEVEL, batteryMinimum);
        sendConfig(CONFIG_BATTERY_WARNING_LEVEL, batteryWarning);
        for (int i = 0; i < buttonLabels.length; i++) {
            byte[] meta = report(REPORT_BUTTON_META_DATA, 5 + NAME_FIELD_LENGTH);
            meta[2] = (byte) i;
            meta[3] = (byte) buttonGameActions[i];
            putText(meta, 4, buttonLabels[i]);
            send(meta);
        }
        if (completesDownload) {
            sendConfig(CONFIG_COMPLETE, 0);
        }
    }

    private void sendConfig(int config, int value) throws IOException {
        byte[] p = report(REPORT_CONFIG, 7);
        p[2] = (byte) config;
        put(p, 3, 4, value);
        send(p);
    }

    /** Lists the pressed buttons in ascending order, at most six, the rest marked empty. */
    private void sendButtons() throws IOException {
        byte[] p = report(REPORT_BUTTONS, 2 + KEYS_PER_REPORT);
        synchronized (this) {
            int i = 2;
            for (Integer button : pressed) {
                if (i < p.length) {
                    p[i++] = button.byteValue();
                }
            }
            while (i < p.length) {
                p[i++] = (byte) NO_KEY;
            }
        }
        send(p);
    }

    private void answerOutputReports() {
        try {
            while (true) {
                InputStream i;
                synchronized (this) {
                    i = in;
                }
                if (i == null) {
                    return;
                }
                int size = i.read();
                if (size < 0) {
                    break;
                }
                byte[] p = new byte[size];
                for (int n = 0; n < size;) {
                    int r = i.read(p, n, size - n);
                    if (r < 0) {
                        throw new IOException("end of stream");
                    }
                    n += r;
                }
                if (size < 2 || (p[0] & 0xFF) != OUTPUT) {
                    continue;
                }
                int result = HANDSHAKE_ERR_INVALID_REPORT_ID;
                if (p[1] == REPORT_DIGITAL_OUTPUT) {
                    // The indexes of the groups that are high, the rest padded with 0xFE.
                    synchronized (this) {
                        java.util.Arrays.fill(outputs, false);
                        for (int k = 2; k < size; k++) {
                            int group = p[k] & 0xFF;
                            if (group < outputs.length) {
                                outputs[group] = true;
                            }
                        }
                    }
                    result = handshakeResult;
                }
                send(new byte[] { (byte) result });
            }
        } catch (IOException e) {
            // the link has ended
        }
        drop();
    }

    private void send(byte[] packet) throws IOException {
        OutputStream o;
        synchronized (this) {
            o = out;
        }
        if (o == null) {
            throw new IOException("not attached");
        }
        // One write a packet, size byte first, as one radio frame.
        byte[] frame = new byte[packet.length + 1];
        frame[0] = (byte) packet.length;
        System.arraycopy(packet, 0, frame, 1, packet.length);
        synchronized (o) {
            o.write(frame);
            o.flush();
        }
    }

    /** A new input report of size bytes, the type and report id filled in. */
    private static byte[] report(int reportId, int size) {
        byte[] p = new byte[size];
        p[0] = (byte) INPUT;
        p[1] = (byte) reportId;
        return p;
    }

    /** Writes value most significant byte first into count bytes. */
    private static void put(byte[] p, int pos, int count, long value) {
        for (int i = count - 1; i >= 0; i--) {
            p[pos + i] = (byte) value;
            value >>= 8;
        }
    }

    /** Writes a length byte, then the UTF-8 text, which must fit the 32 byte field after it. */
    private static void putText(byte[] p, int pos, String text) {
        byte[] b = text.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        int length = Math.min(b.length, NAME_FIELD_LENGTH);
        p[pos] = (byte) length;
        System.arraycopy(b, 0, p, pos + 1, length);
    }
}
