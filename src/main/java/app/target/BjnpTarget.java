/*
 * Sends one print job to a BJNP printer on each send call. A UDP start-job command returns a
 * session id, the job body writes through FramedOutput onto a TCP connection, and a UDP close-job
 * command names the same session. packet builds the 16-byte header that all three use, and the
 * sequence counter it advances is shared by every packet this target sends. Failures come out as
 * UncheckedIOException.
 */
package app.target;

import app.transport.Transport;

import printer.bjnp.BjnpAddress;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.function.IntSupplier;

/**
 * A Canon printer reached over BJNP (port 8611 unless the printer names another). A job is
 * opened over UDP (start job, with this host's and the job's names), its data goes over TCP in
 * BJNP print packets, and the job is closed over UDP again. The timeout is read when a job is
 * sent and bounds the connect and each reply.
 */
public class BjnpTarget extends Transport {
    private static final int DEFAULT_PORT = 8611;
    private static final int DEV_PRINTER = 0x01;
    private static final int CMD_START_JOB = 0x10;
    private static final int CMD_CLOSE_JOB = 0x11;
    private static final int CMD_PRINT = 0x21;
    /**
     * packet writes the header as 4 magic bytes, then device and command, then a zero 16-bit field
     * that replies use for the error code at offset 6, then sequence at 8, session at 10 and
     * payload length at 12.
     */
    private static final int HEADER = 16;
    /**
     * Buffered job bytes are sent once they reach 65536.
     */
    private static final int CHUNK = 0x10000;

    public final String address;
    /** The printer's address, as the printer's comment shows it. */
    public final String host;
    public final BjnpAddress.BjnpInfo bjnpInfo;
    private final IntSupplier timeout;
    /**
     * The counter goes up by one for each packet and is cut to 16 bits when written, so it wraps
     * after 65535.
     */
    private int sequence = 0;

    public BjnpTarget(String address, BjnpAddress.BjnpInfo bjnpInfo, IntSupplier timeout) {
        super("BJNP");
        this.address = address;
        this.host = address;
        this.bjnpInfo = bjnpInfo;
        this.timeout = timeout;
    }

    private int port() {
        // A port of zero or below in the printer info falls back to 8611.
        return bjnpInfo.getPort() > 0 ? bjnpInfo.getPort() : DEFAULT_PORT;
    }

    private byte[] packet(int command, int session, byte[] payload) {
        ByteBuffer buffer = ByteBuffer.allocate(HEADER + payload.length);
        buffer.put("BJNP".getBytes(StandardCharsets.US_ASCII)).put((byte) DEV_PRINTER).put((byte) command)
                .putShort((short) 0).putShort((short) ++sequence).putShort((short) session)
                .putInt(payload.length).put(payload);
        return buffer.array();
    }

    /** Sends one UDP command and returns the session id of the printer's reply. */
    private int command(int millis, int command, int session, byte[] payload) throws IOException {
        // Each command uses a new socket that is closed on return, and receive waits at most
        // millis and throws when the time runs out.
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(millis);
            byte[] request = packet(command, session, payload);
            socket.send(new DatagramPacket(request, request.length, new InetSocketAddress(address, port())));
            byte[] reply = new byte[2048];
            DatagramPacket answer = new DatagramPacket(reply, reply.length);
            socket.receive(answer);
            // A reply shorter than a header, or one without the BJNP magic, is rejected before its
            // fields are read.
            if (answer.getLength() < HEADER || reply[0] != 'B' || reply[1] != 'J' || reply[2] != 'N' || reply[3] != 'P') {
                throw new IOException("BJNP: bad reply from " + address);
            }
            // Both fields are read unsigned, so 0xFFFF gives 65535 rather than -1.
            int error = ByteBuffer.wrap(reply, 6, 2).getShort() & 0xFFFF;
            if (error != 0) {
                throw new IOException("BJNP: printer refused command " + command + " with error " + error);
            }
            return ByteBuffer.wrap(reply, 10, 2).getShort() & 0xFFFF;
        }
    }

    /** The start job payload: host, user and job name, each a fixed UTF-16 field. */
    private static byte[] jobDetails() {
        // The payload is 8 leading zero bytes followed by fields of 64, 64 and 256 bytes, 392
        // bytes in all.
        ByteBuffer buffer = ByteBuffer.allocate(8 + 64 + 64 + 256);
        buffer.position(8);
        putField(buffer, hostName(), 64);
        putField(buffer, System.getProperty("user.name", "android"), 64);
        putField(buffer, "Print job", 256);
        return buffer.array();
    }

    private static void putField(ByteBuffer buffer, String text, int size) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_16BE);
        // At most size minus 2 bytes are copied, so each field ends in at least two zero bytes;
        // the name android takes 14 bytes and leaves 50 at zero.
        buffer.put(bytes, 0, Math.min(bytes.length, size - 2));
        // The position moves past the unused rest, so the next field starts exactly size bytes
        // after this one began.
        buffer.position(buffer.position() + size - Math.min(bytes.length, size - 2));
    }

    private static String hostName() {
        try {
            return java.net.InetAddress.getLocalHost().getHostName();
        } catch (IOException e) {
            return "android";
        }
    }

    @Override
    public void send(JobBody body) {
        // The timeout is read once per job, so a changed setting applies from the next send.
        int millis = timeout.getAsInt();
        try {
            int session = command(millis, CMD_START_JOB, 0, jobDetails());
            try (Socket socket = new Socket()) {
                socket.setSoTimeout(millis);
                // The connect and every blocking read on this socket share the same timeout.
                socket.connect(new InetSocketAddress(address, port()), millis);
                OutputStream raw = socket.getOutputStream();
                InputStream replies = socket.getInputStream();
                OutputStream framed = new FramedOutput(raw, replies, session);
                body.write(framed, null);
                framed.flush();
            }
            // This is sent after the TCP socket has closed and names the session that the start
            // reply returned.
            command(millis, CMD_CLOSE_JOB, session, new byte[0]);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Collects the job's bytes and sends them in BJNP print packets, each acknowledged by the printer. */
    private final class FramedOutput extends OutputStream {
        private final OutputStream out;
        private final InputStream in;
        private final int session;
        private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

        FramedOutput(OutputStream out, InputStream in, int session) {
            this.out = out;
            this.in = in;
            this.session = session;
        }

        @Override
        public void write(int b) throws IOException {
            pending.write(b);
            // One large write can push a single packet past CHUNK, because the whole write is
            // buffered before the check.
            if (pending.size() >= CHUNK) flush();
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            pending.write(b, off, len);
            if (pending.size() >= CHUNK) flush();
        }

        @Override
        public void flush() throws IOException {
            // When nothing is buffered, no packet is sent and no acknowledgement is awaited.
            if (pending.size() == 0) return;
            out.write(packet(CMD_PRINT, session, pending.toByteArray()));
            out.flush();
            pending.reset();
            // Each packet waits for its 16-byte acknowledgement before more data goes out, which
            // keeps the job in step with the printer.
            byte[] ack = new byte[HEADER];
            int read = 0;
            while (read < HEADER) {
                int n = in.read(ack, read, HEADER - read);
                if (n < 0) throw new IOException("BJNP: connection closed by " + address);
                read += n;
            }
            // The acknowledgement's payload is skipped byte by byte, so the next read starts at
            // the next header; an early end of stream stops the skip.
            int length = ByteBuffer.wrap(ack, 12, 4).getInt();
            long skipped = 0;
            while (skipped < length) {
                if (in.read() < 0) break;
                skipped++;
            }
        }
    }
}
