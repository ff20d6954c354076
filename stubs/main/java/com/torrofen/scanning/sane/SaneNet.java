// Stands in for the network side of the native SANE library of the scan pack (lib_sane), which is
// not part of this build: a client of the SANE network protocol (saned), as SANE's own "net"
// backend is. The hosts come from the pack's sane/etc/sane.d/net.conf, one "host[:port]" a line,
// as for that backend. Device names are "net:host:port:device". Both stand-ins of the scan JNI
// bindings (Sane, and the shadow of SaneNative's natives in the tests) speak through this class.
package com.torrofen.scanning.sane;

import android.graphics.Bitmap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public final class SaneNet implements Closeable {
    public static final int TYPE_BOOL = 0, TYPE_INT = 1, TYPE_FIXED = 2, TYPE_STRING = 3, TYPE_BUTTON = 4, TYPE_GROUP = 5;
    public static final int CAP_INACTIVE = 32;
    public static final int STATUS_CANCELLED = 2, STATUS_INVAL = 4, STATUS_EOF = 5, STATUS_IO_ERROR = 9;

    /** One option of a device as the server describes it. */
    public static final class Descriptor {
        public String name, title, desc;
        public int type, unit, size, cap, constraintType;
        /** min, max and quant of a range constraint. */
        public int[] range;
        /** The words of a word-list constraint (without the count). */
        public int[] words;
        /** The strings of a string-list constraint. */
        public List<String> strings;
    }

    /** Told of each part of a scan read, in bytes; answers false to stop the scan. */
    public interface Progress {
        boolean onProgress(int expected, int received);
    }

    private final String host;
    private final Socket socket;
    private final DataInputStream in;
    private final DataOutputStream out;
    private int handle = -1;
    private List<Descriptor> descriptors;
    /** format, last frame, bytes per line, pixels per line, lines, depth of the last scan. */
    private int[] parameters;
    private volatile boolean cancelled;

    private SaneNet(String host) throws IOException {
        this.host = host;
        int colon = host.lastIndexOf(':');
        socket = new Socket();
        socket.connect(new InetSocketAddress(colon < 0 ? host : host.substring(0, colon),
                colon < 0 ? 6566 : Integer.parseInt(host.substring(colon + 1))), 5000);
        socket.setSoTimeout(30000);
        in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        out.writeInt(0); // INIT
        out.writeInt(0x01000003);
        writeString(System.getProperty("user.name", "sane"));
        out.flush();
        int status = in.readInt();
        in.readInt();
        if (status != 0) throw new IOException("SANE init refused: " + status);
    }

    /** The hosts the pack's net.conf names. */
    public static List<String> hosts(String packPath) {
        List<String> hosts = new ArrayList<>();
        try {
            for (String line : Files.readAllLines(new File(packPath, "sane/etc/sane.d/net.conf").toPath())) {
                line = line.replaceAll("#.*", "").trim();
                if (!line.isEmpty()) hosts.add(line);
            }
        } catch (IOException e) {
            // no configuration: no hosts
        }
        return hosts;
    }

    /** The devices of each host as {name, vendor, model, type}; null when hosts are named and none answered. */
    public static List<String[]> devices(List<String> hosts) {
        List<String[]> devices = hosts.isEmpty() ? new ArrayList<>() : null;
        for (String host : hosts) {
            try (SaneNet net = new SaneNet(host)) {
                net.out.writeInt(1); // GET_DEVICES
                net.out.flush();
                int status = net.in.readInt();
                int count = net.in.readInt();
                if (devices == null) devices = new ArrayList<>();
                for (int i = 0; i < count; i++) {
                    if (net.in.readInt() != 0) continue; // the closing null pointer
                    String[] device = {net.readString(), net.readString(), net.readString(), net.readString()};
                    if (status == 0) {
                        device[0] = "net:" + host + ":" + device[0];
                        devices.add(device);
                    }
                }
            } catch (IOException e) {
                // this host does not answer
            }
        }
        return devices;
    }

    /** Opens a device by its name ("net:host:port:device"); null when it cannot be opened. */
    public static SaneNet open(String name) {
        String[] parts = name.split(":", 4);
        if (parts.length < 4 || !parts[0].equals("net")) return null;
        try {
            SaneNet net = new SaneNet(parts[1] + ":" + parts[2]);
            net.out.writeInt(2); // OPEN
            net.writeString(parts[3]);
            net.out.flush();
            int status = net.in.readInt();
            net.handle = net.in.readInt();
            net.readString();
            if (status != 0) {
                net.close();
                return null;
            }
            return net;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** The device's options; option 0 holds their count. */
    public synchronized List<Descriptor> descriptors() throws IOException {
        if (descriptors != null) return descriptors;
        out.writeInt(4); // GET_OPTION_DESCRIPTORS
        out.writeInt(handle);
        out.flush();
        int count = in.readInt();
        List<Descriptor> list = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            if (in.readInt() != 0) {
                list.add(null);
                continue;
            }
            Descriptor d = new Descriptor();
            d.name = readString();
            d.title = readString();
            d.desc = readString();
            d.type = in.readInt();
            d.unit = in.readInt();
            d.size = in.readInt();
            d.cap = in.readInt();
            d.constraintType = in.readInt();
            if (d.constraintType == 1) {
                if (in.readInt() == 0) d.range = new int[] {in.readInt(), in.readInt(), in.readInt()};
            } else if (d.constraintType == 2) {
                int n = in.readInt();
                int[] words = new int[n];
                for (int j = 0; j < n; j++) words[j] = in.readInt();
                d.words = new int[Math.max(0, n - 1)];
                System.arraycopy(words, Math.min(1, n), d.words, 0, d.words.length);
            } else if (d.constraintType == 3) {
                int n = in.readInt();
                d.strings = new ArrayList<>();
                for (int j = 0; j < n; j++) {
                    String s = readString();
                    if (s != null) d.strings.add(s);
                }
            }
            list.add(d);
        }
        descriptors = list;
        return list;
    }

    /**
     * Reads (action 0) or sets (action 1) an option's value: words for bool, int and fixed options,
     * text for strings. Answers the status and the value the device holds then.
     */
    public synchronized Object[] control(int option, int action, Object value) throws IOException {
        Descriptor d = descriptors().get(option);
        out.writeInt(5); // CONTROL_OPTION
        out.writeInt(handle);
        out.writeInt(option);
        out.writeInt(action);
        out.writeInt(d.type);
        writeValue(d.type, d.size, value);
        out.flush();
        int status = in.readInt();
        int info = in.readInt();
        int type = in.readInt();
        in.readInt(); // size
        Object read = readValue(type);
        readString(); // resource
        if ((info & 2) != 0) descriptors = null; // the options changed
        return new Object[] {status, read};
    }

    /** Starts a scan and reads its one frame; answers the status, the frame in parameters(). */
    public byte[] scan(Progress progress) throws IOException {
        Socket data;
        synchronized (this) {
            cancelled = false;
            out.writeInt(7); // START
            out.writeInt(handle);
            out.flush();
            int status = in.readInt();
            int port = in.readInt();
            in.readInt(); // byte order
            readString();
            if (status != 0) throw new SaneException(status);
            // The server waits for the data connection before it answers again.
            data = new Socket(socket.getInetAddress(), port);
            out.writeInt(6); // GET_PARAMETERS
            out.writeInt(handle);
            out.flush();
            status = in.readInt();
            parameters = new int[6];
            for (int i = 0; i < 6; i++) parameters[i] = in.readInt();
            if (status != 0) {
                data.close();
                throw new SaneException(status);
            }
        }
        int expected = parameters[2] * Math.max(parameters[4], 0);
        ByteArrayOutputStream frame = new ByteArrayOutputStream(Math.max(expected, 0));
        try (Socket stream = data) {
            stream.setSoTimeout(30000);
            DataInputStream din = new DataInputStream(new BufferedInputStream(stream.getInputStream()));
            byte[] buffer = new byte[65536];
            while (true) {
                int length = din.readInt();
                if (length == -1) {
                    int status = din.read();
                    if (cancelled) throw new SaneException(STATUS_CANCELLED);
                    if (status != STATUS_EOF) throw new SaneException(status < 0 ? STATUS_IO_ERROR : status);
                    break;
                }
                while (length > 0) {
                    int n = din.read(buffer, 0, Math.min(length, buffer.length));
                    if (n < 0) throw new SaneException(STATUS_IO_ERROR);
                    frame.write(buffer, 0, n);
                    length -= n;
                }
                if (!cancelled && !progress.onProgress(expected, frame.size())) cancel();
            }
        } catch (IOException e) {
            // after a cancel the server may end the data connection at once
            throw cancelled && !(e instanceof SaneException) ? new SaneException(STATUS_CANCELLED) : e;
        }
        return frame.toByteArray();
    }

    /** format, last frame, bytes per line, pixels per line, lines, depth of the last scan. */
    public int[] parameters() {
        return parameters;
    }

    /** Stops the running scan. */
    public synchronized void cancel() throws IOException {
        cancelled = true;
        out.writeInt(8); // CANCEL
        out.writeInt(handle);
        out.flush();
        in.readInt();
    }

    /** The frame of the last scan as an image (grey or colour, 1, 8 or 16 bits). */
    public Bitmap image(byte[] frame) {
        int bpl = parameters[2], width = parameters[3], depth = parameters[5];
        boolean rgb = parameters[0] == 1;
        int lines = bpl == 0 ? 0 : frame.length / bpl;
        int step = depth == 16 ? 2 : 1;
        int[] pixels = new int[width * lines];
        for (int y = 0; y < lines; y++) {
            for (int x = 0; x < width; x++) {
                int r, g, b;
                if (depth == 1) {
                    int bit = (frame[y * bpl + x / 8] >> (7 - x % 8)) & 1;
                    r = g = b = bit == 1 ? 0 : 255;
                } else if (rgb) {
                    int at = y * bpl + x * 3 * step;
                    r = frame[at] & 0xff;
                    g = frame[at + step] & 0xff;
                    b = frame[at + 2 * step] & 0xff;
                } else {
                    r = g = b = frame[y * bpl + x * step] & 0xff;
                }
                pixels[y * width + x] = 0xff000000 | r << 16 | g << 8 | b;
            }
        }
        return Bitmap.createBitmap(pixels, width, Math.max(lines, 1), Bitmap.Config.ARGB_8888);
    }

    /** Writes an image as a JPEG file. */
    public static void writeJpeg(Bitmap image, String path) throws IOException {
        try (OutputStream file = new FileOutputStream(path)) {
            image.compress(Bitmap.CompressFormat.JPEG, 90, file);
        }
    }

    @Override
    public void close() {
        try {
            if (handle >= 0) {
                out.writeInt(3); // CLOSE
                out.writeInt(handle);
                out.flush();
                in.readInt();
            }
            out.writeInt(10); // EXIT
            out.flush();
        } catch (IOException e) {
            // the server is gone already
        }
        try {
            socket.close();
        } catch (IOException e) {
            // closed
        }
    }

    /** A status other than good from the server. */
    public static final class SaneException extends IOException {
        public final int status;

        SaneException(int status) {
            super("SANE status " + status);
            this.status = status;
        }
    }

    private void writeString(String s) throws IOException {
        if (s == null) {
            out.writeInt(0);
            return;
        }
        byte[] bytes = s.getBytes(StandardCharsets.ISO_8859_1);
        out.writeInt(bytes.length + 1);
        out.write(bytes);
        out.write(0);
    }

    private String readString() throws IOException {
        int n = in.readInt();
        if (n <= 0) return null;
        byte[] bytes = new byte[n];
        in.readFully(bytes);
        return new String(bytes, 0, n - 1, StandardCharsets.ISO_8859_1);
    }

    private void writeValue(int type, int size, Object value) throws IOException {
        if (type == TYPE_STRING) {
            byte[] text = value == null ? new byte[0] : value.toString().getBytes(StandardCharsets.ISO_8859_1);
            byte[] bytes = new byte[Math.max(size, text.length + 1)];
            System.arraycopy(text, 0, bytes, 0, text.length);
            out.writeInt(bytes.length);
            out.writeInt(bytes.length);
            out.write(bytes);
        } else if (type == TYPE_BUTTON || type == TYPE_GROUP) {
            out.writeInt(0);
            out.writeInt(0);
        } else {
            int[] words = value instanceof int[] ? (int[]) value : new int[Math.max(size, 4) / 4];
            out.writeInt(words.length * 4);
            out.writeInt(words.length);
            for (int word : words) out.writeInt(word);
        }
    }

    private Object readValue(int type) throws IOException {
        int n = in.readInt();
        if (type == TYPE_STRING) {
            byte[] bytes = new byte[n];
            in.readFully(bytes);
            int end = 0;
            while (end < n && bytes[end] != 0) end++;
            return new String(bytes, 0, end, StandardCharsets.ISO_8859_1);
        }
        if (type == TYPE_BUTTON || type == TYPE_GROUP) return null;
        int[] words = new int[n];
        for (int i = 0; i < n; i++) words[i] = in.readInt();
        return words;
    }
}
