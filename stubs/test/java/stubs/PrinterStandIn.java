package stubs;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for a network printer (no device here): answers raw (port 9100 style), LPD (RFC 1179) and IPP over
 * HTTP (RFC 8010/8011) on loopback,
 * on ports the caller chooses (0 = any free port), and keeps each job's bytes to read back.
 */
public class PrinterStandIn implements Closeable {
    /** One job as the printer received it. */
    public static class Job {
        public final String protocol;
        public final String queue;
        public final String controlFile;
        public final byte[] data;

        Job(String protocol, String queue, String controlFile, byte[] data) {
            this.protocol = protocol;
            this.queue = queue;
            this.controlFile = controlFile;
            this.data = data;
        }
    }

    private final List<Job> jobs = new ArrayList<>();
    private final List<ServerSocket> servers = new ArrayList<>();
    private final Set<String> lpdQueues = new HashSet<>();

    /** Answers raw jobs on [port]: every byte up to the client's end of stream is one job. */
    public int startRaw(int port) throws IOException {
        return serve(port, socket -> {
            byte[] data = readAll(socket.getInputStream());
            add(new Job("raw", null, null, data));
        });
    }

    /** Answers LPD on [port]; only the named queues are accepted (none named: every queue). */
    public int startLpd(int port, String... queues) throws IOException {
        lpdQueues.addAll(Arrays.asList(queues));
        return serve(port, this::lpdSession);
    }

    /**
     * Answers IPP over HTTP on [port]. Every request gets successful-ok; a Print-Job is kept as a job whose queue is
     * the request path, whose controlFile lists the request's attributes as name=value lines and whose data is the
     * document.
     */
    public int startIpp(int port) throws IOException {
        return serve(port, this::ippSession);
    }

    public synchronized List<Job> jobs() {
        return new ArrayList<>(jobs);
    }

    /** Waits up to [millis] for [count] jobs and returns them. */
    public synchronized List<Job> awaitJobs(int count, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (jobs.size() < count && System.currentTimeMillis() < end) wait(Math.max(1, end - System.currentTimeMillis()));
        return new ArrayList<>(jobs);
    }

    private synchronized void add(Job job) {
        jobs.add(job);
        notifyAll();
    }

    private void lpdSession(Socket socket) throws IOException {
        InputStream in = socket.getInputStream();
        OutputStream out = socket.getOutputStream();
        int command = in.read();
        String queue = readLine(in);
        if (command != 0x02 || queue == null || !(lpdQueues.isEmpty() || lpdQueues.contains(queue))) {
            out.write(1);
            return;
        }
        out.write(0);
        String control = null;
        int sub;
        while ((sub = in.read()) >= 0) {
            String line = readLine(in);
            if (sub == 0x01 || line == null) return; // abort
            int length = Integer.parseInt(line.substring(0, line.indexOf(' ')));
            out.write(0);
            byte[] body = in.readNBytes(length);
            if (in.read() != 0 || body.length != length) return;
            if (sub == 0x02) {
                control = new String(body, "ISO-8859-1");
                out.write(0);
            } else if (sub == 0x03) {
                add(new Job("lpd", queue, control, body));
                out.write(0);
                out.flush();
                return;
            }
        }
    }

    private void ippSession(Socket socket) throws IOException {
        InputStream in = socket.getInputStream();
        String requestLine = readLine(in);
        if (requestLine == null) return;
        String path = requestLine.split(" ")[1];
        int length = -1;
        boolean chunked = false;
        String header;
        while ((header = readLine(in)) != null && !header.trim().isEmpty()) {
            String h = header.trim().toLowerCase();
            if (h.startsWith("content-length:")) length = Integer.parseInt(h.substring(15).trim());
            if (h.startsWith("transfer-encoding:") && h.contains("chunked")) chunked = true;
        }
        byte[] body;
        if (chunked) {
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            int size;
            while ((size = Integer.parseInt(readLine(in).trim(), 16)) > 0) {
                all.write(in.readNBytes(size));
                readLine(in);
            }
            body = all.toByteArray();
        } else {
            body = in.readNBytes(Math.max(length, 0));
        }
        java.io.DataInputStream ipp = new java.io.DataInputStream(new java.io.ByteArrayInputStream(body));
        ipp.readShort();
        int operation = ipp.readShort();
        int requestId = ipp.readInt();
        StringBuilder attributes = new StringBuilder();
        String name = "";
        int tag;
        while ((tag = ipp.read()) >= 0 && tag != 0x03) {
            if (tag < 0x10) continue;
            byte[] n = new byte[ipp.readShort()];
            ipp.readFully(n);
            if (n.length > 0) name = new String(n, "UTF-8");
            byte[] v = new byte[ipp.readShort()];
            ipp.readFully(v);
            attributes.append(name).append('=').append(new String(v, "UTF-8")).append('\n');
        }
        byte[] document = ipp.readAllBytes();
        if (operation == 0x0002) add(new Job("ipp", path, attributes.toString(), document));
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        java.io.DataOutputStream r = new java.io.DataOutputStream(reply);
        r.writeShort(0x0101);
        r.writeShort(0x0000);
        r.writeInt(requestId);
        r.writeByte(0x01);
        r.writeByte(0x03);
        OutputStream out = socket.getOutputStream();
        out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/ipp\r\nContent-Length: " + reply.size()
                + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
        out.write(reply.toByteArray());
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) >= 0 && b != '\n') line.write(b);
        return b < 0 && line.size() == 0 ? null : line.toString("ISO-8859-1");
    }

    static byte[] readAll(InputStream in) throws IOException {
        return in.readAllBytes();
    }

    interface Session {
        void run(Socket socket) throws IOException;
    }

    private int serve(int port, Session session) throws IOException {
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        servers.add(server);
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> {
                        try (Socket s = socket) {
                            session.run(s);
                        } catch (IOException ignored) {
                            // the client went away
                        }
                    }).start();
                } catch (IOException closed) {
                    return;
                }
            }
        }, "printer-stand-in-" + server.getLocalPort());
        accept.setDaemon(true);
        accept.start();
        return server.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        for (ServerSocket server : servers) server.close();
    }
}
