package mailcore;

import com.torrofen.printhand.mail.Address;
import com.torrofen.printhand.mail.Folder;
import com.torrofen.printhand.mail.Message;
import com.torrofen.printhand.mail.MessageSource;
import com.torrofen.printhand.mail.MessagingException;

import java.util.Date;

import jakarta.mail.Flags;

/**
 * Stand-in for the mail library's message (the library is not served): the app's Message over a
 * jakarta.mail message of a folder, found by its server id. Once its body is fetched it holds a
 * whole copy of the message.
 */
public class Message2 extends Message {
    private jakarta.mail.Message message;
    private boolean bodyFetched;

    public Message2(Folder folder, String uid, jakarta.mail.Message message) {
        this.folder = folder;
        this.uid = uid;
        this.message = message;
    }

    public jakarta.mail.Message getMessage() {
        return message;
    }

    /** The message's copy with its body read (the folder's fetch). */
    public void setMessage(jakarta.mail.Message message) {
        this.message = message;
        bodyFetched = true;
    }

    public String getId() {
        return uid;
    }

    /** The whole message, once its body was fetched; null before. */
    public Body getBody() {
        return bodyFetched ? () -> {
            try {
                return message.getInputStream();
            } catch (jakarta.mail.MessagingException | java.io.IOException e) {
                throw new MessagingException(e.getMessage(), e);
            }
        } : null;
    }

    public Address[] getFrom() throws MessagingException {
        try {
            return Address.of(message.getFrom());
        } catch (jakarta.mail.MessagingException e) {
            throw new MessagingException(e.getMessage(), e);
        }
    }

    @Override
    public Address[] getRecipients(RecipientType type) throws MessagingException {
        try {
            return Address.of(message.getRecipients(type == RecipientType.TO ? jakarta.mail.Message.RecipientType.TO
                    : type == RecipientType.CC ? jakarta.mail.Message.RecipientType.CC : jakarta.mail.Message.RecipientType.BCC));
        } catch (jakarta.mail.MessagingException e) {
            throw new MessagingException(e.getMessage(), e);
        }
    }

    @Override
    public String getSubject() {
        try {
            return message.getSubject();
        } catch (jakarta.mail.MessagingException e) {
            return null;
        }
    }

    @Override
    public Date getSentDate() {
        try {
            return message.getSentDate();
        } catch (jakarta.mail.MessagingException e) {
            return null;
        }
    }

    /** No caller; the attachments are read as parts (mailutil.MessageUtils.getAttachments). */
    @Override
    public Address[] getAttachments() {
        return null;
    }

    @Override
    public boolean isDraft() {
        try {
            return message.isSet(Flags.Flag.DRAFT);
        } catch (jakarta.mail.MessagingException e) {
            return false;
        }
    }

    @Override
    public String[] getHeaders(String headerName) throws MessagingException {
        try {
            return message.getHeader(headerName);
        } catch (jakarta.mail.MessagingException e) {
            throw new MessagingException(e.getMessage(), e);
        }
    }

    @Override
    public MessageSource getContent() {
        return this;
    }

    @Override
    public Message copy() {
        Message2 copy = new Message2(getFolder(), uid, message);
        copy.bodyFetched = bodyFetched;
        copyTo(copy);
        return copy;
    }
}
