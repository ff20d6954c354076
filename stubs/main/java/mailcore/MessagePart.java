package mailcore;

import com.torrofen.printhand.mail.MessagingException;

import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.internet.ContentType;

/**
 * Stand-in for the mail library's message part (the library is not served): a part of a
 * jakarta.mail message and where it stands in it (the index at each multipart level), so that
 * the same part can be read again from another copy of the message.
 */
public class MessagePart {
    private final Part part;
    private final int[] path;
    private Body body;

    public MessagePart(Part part, int[] path) {
        this.part = part;
        this.path = path;
    }

    public int[] getPath() {
        return path;
    }

    /** The part at the path in the message. */
    public static Part find(Part message, int[] path) throws jakarta.mail.MessagingException, java.io.IOException {
        Part part = message;
        for (int index : path) {
            part = ((Multipart) part.getContent()).getBodyPart(index);
        }
        return part;
    }

    public String getContentType() throws MessagingException {
        try {
            return part.getContentType();
        } catch (jakarta.mail.MessagingException e) {
            throw new MessagingException(e.getMessage(), e);
        }
    }

    public String getDisposition() throws MessagingException {
        return header("Content-Disposition");
    }

    public String getMimeType() throws MessagingException {
        try {
            return new ContentType(getContentType()).getBaseType().toLowerCase();
        } catch (jakarta.mail.MessagingException e) {
            throw new MessagingException(e.getMessage(), e);
        }
    }

    /** Bytes as sent (encoded), or -1 when unknown. */
    public int getSize() throws MessagingException {
        try {
            return part.getSize();
        } catch (jakarta.mail.MessagingException e) {
            throw new MessagingException(e.getMessage(), e);
        }
    }

    /** The Content-ID without its angle brackets, as "cid:" links name it; null when none. */
    public String getContentId() throws MessagingException {
        String id = header("Content-ID");
        return id == null ? null : id.trim().replaceAll("^<|>$", "");
    }

    /** The content saved by the folder's fetchPart; null before. */
    public Body getBody() {
        return body;
    }

    public void setBody(Body body) {
        this.body = body;
    }

    private String header(String name) throws MessagingException {
        try {
            String[] values = part.getHeader(name);
            return values == null ? null : values[0];
        } catch (jakarta.mail.MessagingException e) {
            throw new MessagingException(e.getMessage(), e);
        }
    }
}
