/*
 * Notebooks, notes, resources and issued tokens are shared maps guarded by the instance lock. Each
 * Thrift call reads its argument fields by id into a map, checks field 1 against the issued
 * tokens, then writes the result struct.
 */
package stubs;

import com.evernote.edam.error.EDAMErrorCode;
import com.evernote.edam.error.EDAMUserException;
import com.evernote.edam.notestore.NoteFilter;
import com.evernote.edam.notestore.NoteMetadata;
import com.evernote.edam.notestore.NotesMetadataList;
import com.evernote.edam.type.Data;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.Notebook;
import com.evernote.edam.type.Resource;
import com.evernote.edam.type.ResourceAttributes;
import com.evernote.thrift.TBase;
import com.evernote.thrift.protocol.TBinaryProtocol;
import com.evernote.thrift.protocol.TField;
import com.evernote.thrift.protocol.TList;
import com.evernote.thrift.protocol.TMessage;
import com.evernote.thrift.protocol.TMessageType;
import com.evernote.thrift.protocol.TProtocolUtil;
import com.evernote.thrift.protocol.TStruct;
import com.evernote.thrift.protocol.TType;
import com.evernote.thrift.transport.TTransport;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the Evernote service (not to be had here): HTTP on loopback. POST /oauth is the
 * plain sign-in (it hands back a new token and the note store's address); POST /edam/note is the
 * note store over Thrift's binary protocol (listNotebooks, findNotesMetadata by notebook or by
 * "intitle:" words, getNote, getResourceByHash), answering the tokens it issued from the
 * notebooks, notes and note resources it is given.
 */
public class EvernoteStandIn implements Closeable {
    private final Map<String, Notebook> notebooks = new LinkedHashMap<>();
    private final Map<String, Note> notes = new LinkedHashMap<>();
    private final Map<String, List<Resource>> resources = new HashMap<>();
    private final Set<String> tokens = new HashSet<>();
    private HttpServer server;

    /** A notebook; stack null: none. */
    public synchronized EvernoteStandIn notebook(String guid, String name, String stack) {
        Notebook notebook = new Notebook();
        notebook.setGuid(guid);
        notebook.setName(name);
        if (stack != null) notebook.setStack(stack);
        notebooks.put(guid, notebook);
        return this;
    }

    /** A note of a notebook, its content in ENML. */
    public synchronized EvernoteStandIn note(String guid, String notebook, String title, String content) {
        Note note = new Note();
        note.setGuid(guid);
        note.setNotebookGuid(notebook);
        note.setTitle(title);
        note.setContent(content);
        notes.put(guid, note);
        return this;
    }

    /** A file of a note, found by the MD5 hash of its bytes (as its en-media element names it). */
    public synchronized EvernoteStandIn resource(String note, String mime, String fileName, byte[] body) throws Exception {
        Resource resource = new Resource();
        resource.setNoteGuid(note);
        resource.setMime(mime);
        Data data = new Data();
        data.setBodyHash(MessageDigest.getInstance("MD5").digest(body));
        data.setSize(body.length);
        data.setBody(body);
        resource.setData(data);
        ResourceAttributes attributes = new ResourceAttributes();
        attributes.setFileName(fileName);
        resource.setAttributes(attributes);
        resources.computeIfAbsent(note, k -> new ArrayList<>()).add(resource);
        return this;
    }

    /** Starts listening and returns the base address (http://127.0.0.1:port). */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Any POST gets a token at once, with no request-token or signature step. The answer holds
        // only oauth_token and edam_noteStoreUrl, without the edam_shard, edam_userId and other
        // fields that Evernote's access-token answer carries.
        server.createContext("/oauth", ex -> {
            String token = UUID.randomUUID().toString();
            synchronized (this) {
                tokens.add(token);
            }
            send(ex, ("oauth_token=" + token + "&edam_noteStoreUrl=" + base + "/edam/note").getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/edam/note", ex -> {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                call(new TBinaryProtocol(new Streams(ex.getRequestBody(), out)));
            } catch (Exception e) {
                ex.sendResponseHeaders(500, -1);
                ex.close();
                return;
            }
            send(ex, out.toByteArray());
        });
        server.start();
        return base;
    }

    private synchronized void call(TBinaryProtocol protocol) throws Exception {
        TMessage message = protocol.readMessageBegin();
        Map<Short, Object> args = new HashMap<>();
        protocol.readStructBegin();
        for (TField field = protocol.readFieldBegin(); field.type != TType.STOP; field = protocol.readFieldBegin()) {
            if (field.type == TType.STRING) {
                ByteBuffer buffer = protocol.readBinary();
                byte[] bytes = new byte[buffer.remaining()];
                buffer.get(bytes);
                args.put(field.id, bytes);
            } else if (field.type == TType.I32) {
                args.put(field.id, protocol.readI32());
            } else if (field.type == TType.STRUCT && message.name.equals("findNotesMetadata") && field.id == 2) {
                NoteFilter filter = new NoteFilter();
                filter.read(protocol);
                args.put(field.id, filter);
            } else {
                TProtocolUtil.skip(protocol, field.type);
            }
            protocol.readFieldEnd();
        }
        protocol.readStructEnd();
        protocol.readMessageEnd();

        protocol.writeMessageBegin(new TMessage(message.name, TMessageType.REPLY, message.seqid));
        protocol.writeStructBegin(new TStruct(message.name + "_result"));
        if (!tokens.contains(text(args.get((short) 1)))) {
            protocol.writeFieldBegin(new TField("userException", TType.STRUCT, (short) 1));
            new EDAMUserException(EDAMErrorCode.INVALID_AUTH).write(protocol);
        } else if (message.name.equals("listNotebooks")) {
            protocol.writeFieldBegin(new TField("success", TType.LIST, (short) 0));
            protocol.writeListBegin(new TList(TType.STRUCT, notebooks.size()));
            for (Notebook notebook : notebooks.values()) notebook.write(protocol);
            protocol.writeListEnd();
        } else {
            protocol.writeFieldBegin(new TField("success", TType.STRUCT, (short) 0));
            answer(message.name, args).write(protocol);
        }
        protocol.writeFieldEnd();
        protocol.writeFieldStop();
        protocol.writeStructEnd();
        protocol.writeMessageEnd();
    }

    private TBase<?> answer(String method, Map<Short, Object> args) {
        switch (method) {
            case "findNotesMetadata": {
                NoteFilter filter = (NoteFilter) args.get((short) 2);
                int offset = (Integer) args.get((short) 3);
                int max = (Integer) args.get((short) 4);
                List<NoteMetadata> found = new ArrayList<>();
                for (Note note : notes.values()) {
                    // The words match only the start of the title, compared without case, after
                    // intitle: and a trailing * are stripped. Evernote matches intitle: words
                    // anywhere in the title.
                    boolean match = filter.isSetWords()
                            ? note.getTitle().toLowerCase(Locale.ROOT).startsWith(filter.getWords().replaceFirst("^intitle:", "").replaceFirst("\\*$", "").toLowerCase(Locale.ROOT))
                            : note.getNotebookGuid().equals(filter.getNotebookGuid());
                    if (match) {
                        NoteMetadata meta = new NoteMetadata(note.getGuid());
                        meta.setTitle(note.getTitle());
                        found.add(meta);
                    }
                }
                List<NoteMetadata> page = found.subList(Math.min(offset, found.size()), Math.min(offset + max, found.size()));
                return new NotesMetadataList(offset, found.size(), new ArrayList<>(page));
            }
            case "getNote": {
                // The withContent and withResourcesData flags are ignored: content always comes
                // back and resource bodies never do. An unknown guid ends in HTTP 500 here, where
                // Evernote throws EDAMNotFoundException.
                Note note = notes.get(text(args.get((short) 2))).deepCopy();
                for (Resource resource : resources.getOrDefault(note.getGuid(), List.of())) {
                    Resource listed = resource.deepCopy();
                    listed.getData().unsetBody();
                    note.addToResources(listed);
                }
                return note;
            }
            case "getResourceByHash": {
                // The withData flag is ignored, so the body always comes back.
                for (Resource resource : resources.getOrDefault(text(args.get((short) 2)), List.of())) {
                    if (Arrays.equals(resource.getData().getBodyHash(), (byte[]) args.get((short) 3))) return resource;
                }
                // Evernote answers with EDAMNotFoundException. This exception instead ends in HTTP
                // 500 with no Thrift reply.
                throw new IllegalArgumentException("no such resource");
            }
            default:
                throw new IllegalArgumentException(method);
        }
    }

    private static String text(Object bytes) {
        return bytes == null ? null : new String((byte[]) bytes, StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange ex, byte[] body) throws IOException {
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** A Thrift transport reading the request and writing the answer. */
    private static class Streams extends TTransport {
        private final InputStream in;
        private final OutputStream out;

        Streams(InputStream in, OutputStream out) {
            this.in = in;
            this.out = out;
        }

        @Override public boolean isOpen() { return true; }
        @Override public void open() { }
        @Override public void close() { }

        @Override
        public int read(byte[] buffer, int offset, int length) {
            try {
                return in.read(buffer, offset, length);
            } catch (IOException e) {
                return -1;
            }
        }

        @Override
        public void write(byte[] buffer, int offset, int length) {
            try {
                out.write(buffer, offset, length);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Override
    public void close() {
        if (server != null) server.stop(0);
    }
}
