package mailutil;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.torrofen.printhand.mail.MessagingException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.internet.ContentType;
import jakarta.mail.internet.MimeUtility;
import jakarta.mail.internet.ParameterList;

import mailcore.Message2;
import mailcore.MessagePart;

/**
 * Stand-in for the mail library's message helpers (the library is not served), reading jakarta.mail
 * parts: the text of a message, its attachments and inline parts, and header parameters.
 */
public final class MessageUtils {
    private MessageUtils() {
    }

    /** The text of a message as HTML: its HTML part, else its plain text part escaped. */
    public static class ExtractedBody {
        public final String text;

        ExtractedBody(String text) {
            this.text = text;
        }
    }

    /** Parts that are neither the message's text nor inline parts. */
    public static List<MessagePart> getAttachments(Message2 message) throws MessagingException {
        List<MessagePart> attachments = new ArrayList<>();
        for (MessagePart part : leaves(message)) {
            if (!isText(part) && !isInline(part)) {
                attachments.add(part);
            }
        }
        return attachments;
    }

    /** Parts shown inside the text (a Content-ID that the HTML links as "cid:"). */
    public static List<MessagePart> getInlineParts(Message2 message) throws MessagingException {
        List<MessagePart> inline = new ArrayList<>();
        for (MessagePart part : leaves(message)) {
            if (!isText(part) && isInline(part)) {
                inline.add(part);
            }
        }
        return inline;
    }

    public static ExtractedBody extractBody(Context context, Message2 message) throws MessagingException {
        String plain = null;
        try {
            for (MessagePart part : leaves(message)) {
                if (isText(part)) {
                    Object content = MessagePart.find(message.getMessage(), part.getPath()).getContent();
                    if (part.getMimeType().equals("text/html")) {
                        return new ExtractedBody(content.toString());
                    }
                    if (plain == null) {
                        plain = content.toString();
                    }
                }
            }
        } catch (jakarta.mail.MessagingException | java.io.IOException e) {
            throw new MessagingException(e.getMessage(), e);
        }
        return new ExtractedBody(plain == null ? "" : TextUtils.htmlEncode(plain).replace("\n", "<br>"));
    }

    /** A header's value unfolded and decoded; null stays null. */
    public static String parseHeader(String header) {
        if (header == null) {
            return null;
        }
        try {
            return MimeUtility.decodeText(MimeUtility.unfold(header));
        } catch (java.io.UnsupportedEncodingException e) {
            return MimeUtility.unfold(header);
        }
    }

    /** The named parameter of a header such as Content-Type or Content-Disposition; null when none. */
    public static String getHeaderParameter(String header, String name) {
        if (header == null || header.indexOf(';') < 0) {
            return null;
        }
        try {
            return new ParameterList(header.substring(header.indexOf(';'))).get(name);
        } catch (jakarta.mail.internet.ParseException e) {
            return null;
        }
    }

    /** The name without characters that a file name may not hold. */
    public static String sanitizeFileName(String name, Message2 message) {
        return name.replaceAll("[/\\\\:*?\"<>|\\x00-\\x1f]", "_");
    }

    public static String extensionFor(String contentType) {
        try {
            return contentType == null ? null : MimeTypeMap.getSingleton().getExtensionFromMimeType(new ContentType(contentType).getBaseType().toLowerCase(Locale.ROOT));
        } catch (jakarta.mail.internet.ParseException e) {
            return null;
        }
    }

    /** The part's type, or the file name's when the part says only octet-stream. */
    public static String resolveContentType(String mimeType, String fileName) {
        if (mimeType != null && !mimeType.equals("application/octet-stream")) {
            return mimeType;
        }
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(fileName).toLowerCase(Locale.ROOT));
        return type != null ? type : "application/octet-stream";
    }

    /** Text parts that are no attachment: what the message says. */
    private static boolean isText(MessagePart part) throws MessagingException {
        String disposition = part.getDisposition();
        return (part.getMimeType().equals("text/plain") || part.getMimeType().equals("text/html"))
                && (disposition == null || !disposition.toLowerCase(Locale.ROOT).startsWith(Part.ATTACHMENT))
                && getHeaderParameter(part.getContentType(), "name") == null;
    }

    private static boolean isInline(MessagePart part) throws MessagingException {
        String disposition = part.getDisposition();
        return part.getContentId() != null && (disposition == null || !disposition.toLowerCase(Locale.ROOT).startsWith(Part.ATTACHMENT));
    }

    /** The parts of the message that are no multipart, in order, with their paths. */
    private static List<MessagePart> leaves(Message2 message) throws MessagingException {
        List<MessagePart> leaves = new ArrayList<>();
        try {
            collect(message.getMessage(), new int[0], leaves);
        } catch (jakarta.mail.MessagingException | java.io.IOException e) {
            throw new MessagingException(e.getMessage(), e);
        }
        return leaves;
    }

    private static void collect(Part part, int[] path, List<MessagePart> leaves) throws jakarta.mail.MessagingException, java.io.IOException {
        if (part.isMimeType("multipart/*")) {
            Multipart multipart = (Multipart) part.getContent();
            for (int i = 0; i < multipart.getCount(); i++) {
                int[] child = Arrays.copyOf(path, path.length + 1);
                child[path.length] = i;
                collect(multipart.getBodyPart(i), child, leaves);
            }
        } else {
            leaves.add(new MessagePart(part, path));
        }
    }
}
