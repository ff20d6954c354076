/*
 * Imitates a network printer on loopback for tests. Each start method binds a ServerSocket through
 * serve, whose accept thread runs every connection's session on a thread of its own. Every
 * received job is appended to one shared list, which jobs and awaitJobs read under the object's
 * lock.
 */
package stubs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for a network printer (no device here): answers raw (port 9100 style), LPD (RFC 1179) and IPP over
 * HTTP (RFC 8010/8011) on loopback,
 * on ports the caller chooses (0 = any free port), and keeps each job's bytes to read back. It can also play an IPP
 * printer that asks for TLS (HTTP 426 Upgrade Required on plain http, IPP over https with a self-signed certificate
 * made by the JDK's keytool) and a printer that drops every connection.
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
    private volatile String pjlId;

    /**
     * Answers raw jobs on [port]: every byte up to the client's end of stream is one job. With a
     * device id set (answerPjlId), a PJL "INFO ID" request on the way is answered with it.
     */
    public int startRaw(int port) throws IOException {
        return serve(port, socket -> {
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            boolean answered = false;
            for (int n; (n = in.read(chunk)) >= 0; ) {
                data.write(chunk, 0, n);
                if (!answered && pjlId != null && data.toString("ISO-8859-1").contains("@PJL INFO ID")) {
                    socket.getOutputStream().write(("@PJL INFO ID\r\n\"" + pjlId + "\"\r\n\f").getBytes("ISO-8859-1"));
                    answered = true;
                }
            }
            add(new Job("raw", null, null, data.toByteArray()));
        });
    }

    /** The device id the raw port gives to a PJL INFO ID request (the printer's model). */
    public void answerPjlId(String id) {
        pjlId = id;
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

    /**
     * Answers IPP on [port] as a printer that takes only TLS: a plain http request gets 426 Upgrade Required, a TLS
     * connection is answered as by startIpp.
     */
    public int startIppTlsOnly(int port) throws Exception {
        SSLContext tls = selfSignedTls();
        return serve(port, socket -> {
            InputStream in = socket.getInputStream();
            int first = in.read();
            if (first == 0x16) { // a TLS handshake record
                try (Socket secure = tls.getSocketFactory().createSocket(socket, new ByteArrayInputStream(new byte[] {(byte) first}), true)) {
                    ippSession(secure);
                }
                return;
            }
            readRequest(in);
            socket.getOutputStream().write(("HTTP/1.1 426 Upgrade Required\r\nUpgrade: TLS/1.2, HTTP/1.1\r\n"
                    + "Content-Length: 0\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
        });
    }

    /** A printer that takes a connection on [port], reads its first byte and resets it. */
    public int startDropping(int port) throws IOException {
        return serve(port, socket -> {
            socket.getInputStream().read();
            socket.setSoLinger(true, 0);
        });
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
        // Only the receive-a-job command (0x02) is taken. The other daemon commands of RFC 1179
        // (print waiting jobs, send queue state, remove jobs) get the refusal byte here instead of
        // their answer.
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
                // The job is kept as soon as the first data file arrives. A control file sent
                // after the data file, which RFC 1179 allows, is therefore not recorded and
                // controlFile stays null, and later data files of the same job are never read.
                add(new Job("lpd", queue, control, body));
                out.write(0);
                out.flush();
                return;
            }
        }
    }

    private void ippSession(Socket socket) throws IOException {
        InputStream in = socket.getInputStream();
        String[] request = new String[1];
        byte[] body = readRequest(in, request);
        if (body == null) return;
        String path = request[0].split(" ")[1];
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
        // Every operation gets version 1.1 and successful-ok with an empty operation-attributes
        // group. RFC 8011 asks for attributes-charset and attributes-natural-language in every
        // response, and for printer attributes in a Get-Printer-Attributes response; none of these
        // are sent here.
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

    /** Reads one HTTP request from [in]: its body, or null at end of stream; [requestLine] gets the first line. */
    private static byte[] readRequest(InputStream in, String... requestLine) throws IOException {
        String line = readLine(in);
        if (line == null) return null;
        if (requestLine.length > 0) requestLine[0] = line;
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
        return body;
    }

    /** A TLS server context with a self-signed certificate for localhost, made by the JDK's keytool. */
    private static SSLContext selfSignedTls() throws Exception {
        File store = File.createTempFile("printer-stand-in", ".p12");
        store.delete();
        char[] password = "stand-in".toCharArray();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", "stand-in", "-alias", "printer",
                "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "1").redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, password);
        } finally {
            store.delete();
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(managers.getKeyManagers(), null, null);
        return context;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) >= 0 && b != '\n') line.write(b);
        return b < 0 && line.size() == 0 ? null : line.toString("ISO-8859-1");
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
