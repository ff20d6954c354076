/*
 * Reads a mail pick result as mbox-style text and turns it into a list of messages. Loader.load
 * reads the stream line by line in ISO-8859-1, cuts it into messages at each line starting with
 * "From ", and hands each message's lines to parseMessage. parseMessage wraps the lines in a Part,
 * which splits unfolded headers from the body, and reads the sender, subject and date from those
 * headers. Part.text descends into multipart bodies recursively, undoes the transfer encoding and
 * decodes the bytes in the part's charset.
 */
package source;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.diagnostics.AppLog;
import com.torrofen.printhand.PrintHand;

/**
 * The messages of a mail thread a mail pick chose, in the order they were picked. The pick result
 * holds them as Internet messages (RFC 822), several in a row separated by mbox "From " lines.
 */
public class EmailThread {
    /** Loads the thread a pick result names. */
    public static final Loader loader = new Loader();

    /**
     * Messages are kept in the order the loader met them in the stream; the list passed in is held
     * as it is, not copied.
     */
    private final List<EmailMessage> messages;

    public EmailThread(List<EmailMessage> messages) {
        this.messages = messages;
    }

    public List<EmailMessage> getMessages() {
        return messages;
    }

    /** A sender: the name shown (empty when the message gives none) and the address. */
    public static class Address {
        private final String name;
        private final String address;

        public Address(String name, String address) {
            this.name = name;
            this.address = address;
        }

        public String getName() {
            return name;
        }

        public String getAddress() {
            return address;
        }

        /** "Name <address>", "<address>" or a bare address. */
        static Address parse(String value) {
            // The pattern is anchored at the start, so only a value that begins with an optional
            // quoted name followed by <...> matches, and the quotes are dropped from the name. For
            // example "N" <a> gives name N and address a, and <a> alone gives an empty name.
            Matcher m = Pattern.compile("^\\s*\"?([^\"<]*?)\"?\\s*<([^>]*)>").matcher(value);
            if (m.find()) {
                return new Address(m.group(1).trim(), m.group(2).trim());
            }
            // Without angle brackets the whole trimmed value is the address, so a bare address
            // gets an empty name.
            return new Address("", value.trim());
        }
    }

    /** One message: sender, subject, time sent (milliseconds) and its text. */
    public static class EmailMessage {
        private final Address sender;
        private final String subject;
        /**
         * Zero when the message had no Date header or the header did not parse.
         */
        private final long timestamp;
        private final String text;

        public EmailMessage(Address sender, String subject, long timestamp, String text) {
            this.sender = sender;
            this.subject = subject;
            this.timestamp = timestamp;
            this.text = text;
        }

        public Address getSender() {
            return sender;
        }

        public String getSubject() {
            return subject;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public String getText() {
            return text;
        }
    }

    public static class Loader {
        /** An unreadable thread has no messages. */
        public EmailThread load(Uri uri) {
            List<EmailMessage> messages = new ArrayList<EmailMessage>();
            Context context = PrintHand.getContext();
            // A missing URI or context gives an empty thread rather than an error.
            if (uri == null || context == null) {
                return new EmailThread(messages);
            }
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                // ISO-8859-1 maps every byte to exactly one char, so the raw bytes survive into
                // the strings; Part.text later turns them back into bytes before decoding them in
                // the real charset.
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "ISO-8859-1"));
                List<String> lines = new ArrayList<String>();
                String line;
                while ((line = reader.readLine()) != null) {
                    // A line starting with "From " ends the message collected so far and is itself
                    // dropped; one seen while nothing is collected, such as the stream's first
                    // line, is only dropped.
                    if (line.startsWith("From ") && !lines.isEmpty()) {
                        messages.add(parseMessage(lines));
                        lines.clear();
                    } else if (!line.startsWith("From ")) {
                        lines.add(line);
                    }
                }
                // The last message has no separator after it, so it is flushed here.
                if (!lines.isEmpty()) {
                    messages.add(parseMessage(lines));
                }
            } catch (Exception e) {
                // Any failure, including one thrown while parsing a message, stops the reading;
                // the messages already added are kept and returned.
                AppLog.error(e);
            }
            return new EmailThread(messages);
        }

        private static EmailMessage parseMessage(List<String> lines) {
            Part part = new Part(lines);
            long timestamp = 0;
            String date = part.header("date");
            if (date != null) {
                try {
                    // Only dates in this pattern parse, with English day and month names because
                    // of Locale.US; any other form is logged and leaves the timestamp at 0.
                    timestamp = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US).parse(date.trim()).getTime();
                } catch (Exception e) {
                    AppLog.error(e);
                }
            }
            String from = part.header("from");
            String subject = part.header("subject");
            // A missing From gives an empty name and address, and a missing Subject gives an empty
            // subject.
            return new EmailMessage(Address.parse(from != null ? from : ""), subject != null ? subject.trim() : "", timestamp, part.text());
        }
    }

    /** A message or one part of it: unfolded headers (names in lower case) and body lines. */
    private static class Part {
        /**
         * Each entry is {lower-case name, value} in header order; repeated names are all kept, and
         * header() returns the first of them.
         */
        private final List<String[]> headers = new ArrayList<String[]>();
        private final List<String> body = new ArrayList<String>();

        Part(List<String> lines) {
            int i = 0;
            // Headers run until the first empty line or the end of the lines.
            for (; i < lines.size() && !lines.get(i).isEmpty(); i++) {
                String line = lines.get(i);
                // A line starting with a space or tab continues the previous header and is
                // appended to its value after one space; such a line before any header is ignored.
                if ((line.startsWith(" ") || line.startsWith("\t")) && !headers.isEmpty()) {
                    String[] last = headers.get(headers.size() - 1);
                    last[1] = last[1] + " " + line.trim();
                } else if (line.indexOf(':') > 0) {
                    headers.add(new String[]{line.substring(0, line.indexOf(':')).trim().toLowerCase(Locale.US), line.substring(line.indexOf(':') + 1).trim()});
                }
            }
            // The loop stops with i on the blank line, so the body starts after it; with no blank
            // line i equals the size and the body is empty.
            body.addAll(lines.subList(Math.min(i + 1, lines.size()), lines.size()));
        }

        String header(String name) {
            for (String[] header : headers) {
                if (header[0].equals(name)) {
                    return header[1];
                }
            }
            return null;
        }

        private String parameter(String value, String name) {
            // The name is used as a regex and matched case-insensitively anywhere in the value;
            // surrounding quotes are dropped and the value ends at a quote or semicolon. For
            // text/plain; charset="utf-8", asking for charset gives utf-8.
            Matcher m = Pattern.compile(name + "\\s*=\\s*\"?([^\";]*)\"?", Pattern.CASE_INSENSITIVE).matcher(value);
            return m.find() ? m.group(1).trim() : null;
        }

        /**
         * The text of the part: of a multipart part the text of its first plain text part (else
         * of its first part), decoded from base64 or quoted-printable in its charset.
         */
        String text() {
            String type = header("content-type");
            String boundary = type != null ? parameter(type, "boundary") : null;
            // Only a multipart type that has a boundary is split; a multipart type without one is
            // decoded as a single part.
            if (type != null && type.toLowerCase(Locale.US).startsWith("multipart/") && boundary != null) {
                List<Part> parts = new ArrayList<Part>();
                List<String> current = null;
                for (String line : body) {
                    // Each boundary line closes the part being collected and opens a new one. The
                    // closing --boundary-- opens none, so the epilogue after it, like the preamble
                    // before the first boundary, is ignored.
                    if (line.startsWith("--" + boundary)) {
                        if (current != null) {
                            parts.add(new Part(current));
                        }
                        current = line.startsWith("--" + boundary + "--") ? null : new ArrayList<String>();
                    } else if (current != null) {
                        current.add(line);
                    }
                }
                for (Part part : parts) {
                    String partType = part.header("content-type");
                    // A part without a Content-Type counts as plain text; text() recurses, so a
                    // nested multipart is searched the same way.
                    if (partType == null || partType.toLowerCase(Locale.US).startsWith("text/plain")) {
                        return part.text();
                    }
                }
                return parts.isEmpty() ? "" : parts.get(0).text();
            }
            String charsetName = type != null ? parameter(type, "charset") : null;
            Charset charset;
            try {
                // A missing or unknown charset name falls back to UTF-8.
                charset = charsetName != null ? Charset.forName(charsetName) : Charset.forName("UTF-8");
            } catch (Exception e) {
                charset = Charset.forName("UTF-8");
            }
            String encoding = header("content-transfer-encoding");
            encoding = encoding != null ? encoding.trim().toLowerCase(Locale.US) : "";
            byte[] bytes;
            if (encoding.equals("base64")) {
                StringBuilder joined = new StringBuilder();
                for (String line : body) {
                    joined.append(line.trim());
                }
                // Lines are trimmed and joined first because base64 text is wrapped over several
                // lines.
                bytes = Base64.decode(joined.toString(), Base64.DEFAULT);
            } else if (encoding.equals("quoted-printable")) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                for (String line : body) {
                    // A trailing = is a soft line break: it is removed and the line joins the next
                    // one without a newline.
                    boolean soft = line.endsWith("=");
                    String content = soft ? line.substring(0, line.length() - 1) : line;
                    for (int i = 0; i < content.length(); i++) {
                        char c = content.charAt(i);
                        // An = followed by two hex digits becomes one byte. For example caf=C3=A9
                        // gives the bytes 63 61 66 C3 A9, which read as UTF-8 are café. An =
                        // without two hex digits after it is written as it is.
                        if (c == '=' && i + 2 < content.length() && content.substring(i + 1, i + 3).matches("[0-9A-Fa-f]{2}")) {
                            out.write(Integer.parseInt(content.substring(i + 1, i + 3), 16));
                            i += 2;
                        } else {
                            // The text was read in ISO-8859-1, so each char is one original byte,
                            // and the cast restores that byte.
                            out.write((byte) c);
                        }
                    }
                    if (!soft) {
                        out.write('\n');
                    }
                }
                bytes = out.toByteArray();
            } else {
                // Encoding again in ISO-8859-1 restores the bytes as they were read, and the
                // part's charset then decodes them; lines are joined with \n and get no final
                // newline.
                bytes = String.join("\n", body).getBytes(Charset.forName("ISO-8859-1"));
            }
            return new String(bytes, charset);
        }
    }
}
