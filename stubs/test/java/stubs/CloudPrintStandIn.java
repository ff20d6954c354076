package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stand-in for the cloud (business) print SOAP service (no such server here): HTTP on loopback, on
 * a port the caller chooses (0 = any free port). POST /paservice.asmx takes the SOAP calls: Login
 * (by the login and password it was given, handing out a new token, or by a token it handed out;
 * echo="favorites" lists the printers it was given), Logoff (ends a session, the token stays),
 * Logout (revokes the token), PrePostJob2 (keeps the job's XML and answers with a job id and the
 * upload address) and UpdateJob (keeps the job's new status and page count). POST /upload keeps each
 * page (its PA-Job, PA-Page and PA-Token headers and its bytes). Every call is logged by name.
 */
public class CloudPrintStandIn implements Closeable {
    /** A job as the service received it. */
    public static class Job {
        public final String id;
        public final String xml;
        public String status = "0";
        public String pages = null;
        public final List<Upload> uploads = new ArrayList<>();

        Job(String id, String xml) {
            this.id = id;
            this.xml = xml;
        }
    }

    /** One page upload as the service received it. */
    public static class Upload {
        public final String page;
        public final String token;
        public final byte[] data;

        Upload(String page, String token, byte[] data) {
            this.page = page;
            this.token = token;
            this.data = data;
        }
    }

    private final String login;
    private final String password;
    private final String userId;
    // public-id -> the <printer> element's XML
    private final Map<String, String> printers = new LinkedHashMap<>();
    private final Set<String> tokens = new HashSet<>();
    private final Map<String, Job> jobs = new LinkedHashMap<>();
    private final List<String> calls = new ArrayList<>();
    private HttpServer server;

    /** An account with this login and password whose user id is userId. */
    public CloudPrintStandIn(String login, String password, String userId) {
        this.login = login;
        this.password = password;
        this.userId = userId;
    }

    /** Adds a printer to the account's favorites: the <printer> XML the service lists for it. */
    public synchronized void addPrinter(String publicId, String printerXml) {
        printers.put(publicId, printerXml);
    }

    public synchronized void removePrinter(String publicId) {
        printers.remove(publicId);
    }

    /** Starts listening and returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/paservice.asmx", this::soap);
        server.createContext("/upload", this::upload);
        server.start();
        return server.getAddress().getPort();
    }

    /** The SOAP address of the service. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/paservice.asmx";
    }

    private void soap(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        Element call;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Element envelope = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body)).getDocumentElement();
            call = firstElement(firstElement(envelope));
        } catch (Exception e) {
            send(ex, 500, "text/plain", "bad request: " + e.getMessage());
            return;
        }
        String name = call.getLocalName();
        Element data = child(child(call, "Param"), "data");
        String reply;
        synchronized (this) {
            calls.add(name);
            reply = answer(name, data);
        }
        if (reply == null) {
            send(ex, 500, "text/plain", "unknown call " + name);
            return;
        }
        send(ex, 200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + "<" + name + "Response xmlns=\"http://www.soapservice.example/\"><" + name + "Result>"
                + reply + "</" + name + "Result></" + name + "Response></soap:Body></soap:Envelope>");
    }

    /** The data element answering one call, or null for a call the service does not know. */
    private String answer(String name, Element data) {
        String token = text(data, "token");
        switch (name) {
            case "Login": {
                if (token == null) {
                    if (!login.equals(text(data, "login")) || !password.equals(text(data, "password"))) {
                        return failure("Wrong login or password");
                    }
                    token = UUID.randomUUID().toString();
                    tokens.add(token);
                } else if (!tokens.contains(token)) {
                    return failure("Session expired");
                }
                StringBuilder out = new StringBuilder("<data success=\"true\"><token>" + token + "</token>"
                        + "<user id=\"" + userId + "\"/>");
                if ("favorites".equals(data.getAttribute("echo"))) {
                    out.append("<favorites>");
                    printers.values().forEach(out::append);
                    out.append("</favorites>");
                }
                return out.append("</data>").toString();
            }
            case "Logoff":
                return "<data success=\"true\"/>";
            case "Logout":
                tokens.remove(token);
                return "<data success=\"true\"/>";
            case "PrePostJob2": {
                if (!tokens.contains(token)) {
                    return failure("Session expired");
                }
                Element job = child(data, "job");
                String printer = text(job, "printer");
                if (!printers.containsKey(printer)) {
                    return failure("Printer " + printer + " not found");
                }
                String id = String.valueOf(jobs.size() + 1);
                jobs.put(id, new Job(id, serialize(job)));
                return "<data success=\"true\"><job id=\"" + id + "\"/><post-address>http://127.0.0.1:"
                        + server.getAddress().getPort() + "/upload</post-address></data>";
            }
            case "UpdateJob": {
                Element update = child(data, "job");
                Job job = update == null ? null : jobs.get(update.getAttribute("id"));
                if (!tokens.contains(token) || job == null) {
                    return failure("Job not found");
                }
                job.status = update.getAttribute("new-status");
                job.pages = update.getAttribute("pages");
                return "<data success=\"true\"/>";
            }
            default:
                return null;
        }
    }

    private void upload(HttpExchange ex) throws IOException {
        byte[] data = ex.getRequestBody().readAllBytes();
        String token = ex.getRequestHeaders().getFirst("PA-Token");
        int code;
        synchronized (this) {
            calls.add("upload");
            Job job = jobs.get(ex.getRequestHeaders().getFirst("PA-Job"));
            if (job == null || !tokens.contains(token)) {
                code = 403;
            } else {
                job.uploads.add(new Upload(ex.getRequestHeaders().getFirst("PA-Page"), token, data));
                code = 200;
            }
        }
        send(ex, code, "text/plain", "");
    }

    private static String failure(String message) {
        return "<data success=\"false\"><error>" + message + "</error></data>";
    }

    private static Element firstElement(Node node) {
        for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) return (Element) n;
        }
        throw new IllegalArgumentException("no element in " + node.getNodeName());
    }

    private static Element child(Element parent, String name) {
        if (parent == null) return null;
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && name.equals(n.getNodeName())) return (Element) n;
        }
        return null;
    }

    private static String text(Element parent, String name) {
        Element e = child(parent, name);
        return e == null ? null : e.getTextContent();
    }

    private static String serialize(Element e) {
        StringBuilder out = new StringBuilder();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            out.append('<').append(n.getNodeName()).append('>').append(n.getTextContent())
                    .append("</").append(n.getNodeName()).append('>');
        }
        return out.toString();
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The calls received, by name (Login, Logoff, PrePostJob2, upload, UpdateJob, Logout), in order. */
    public synchronized List<String> calls() {
        return new ArrayList<>(calls);
    }

    /** The jobs received, in order. */
    public synchronized List<Job> jobs() {
        return new ArrayList<>(jobs.values());
    }

    @Override
    public void close() {
        if (server != null) server.stop(0);
    }
}
