package com.torrofen.printhand.mail;

import com.torrofen.printhand.mail.store.MailStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import jakarta.mail.Flags;
import jakarta.mail.UIDFolder;
import jakarta.mail.internet.MimeMessage;

import mailcore.Account;
import mailcore.FetchProfile;
import mailcore.FileBody;
import mailcore.Message2;
import mailcore.MessagePart;

import org.eclipse.angus.mail.pop3.POP3Folder;

/**
 * Stand-in for the mail library's folder (the library is not served), handing on to jakarta.mail:
 * opened on its own connection to the account's store, it finds a message by its server id (IMAP
 * UID or POP3 UIDL), fetches flags, structure and bodies, and saves one part to a file.
 */
public class Folder {
    public enum Mode { READ_ONLY, READ_WRITE }

    private final MailStore store;
    private final String name;
    private jakarta.mail.Store connection;
    private jakarta.mail.Folder folder;

    public Folder(MailStore store, String name) {
        this.store = store;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Account getAccount() {
        return store.getAccount();
    }

    public void open(Mode mode) throws MessagingException {
        try {
            connection = store.connect();
            folder = connection.getFolder(name);
            folder.open(mode == Mode.READ_WRITE ? jakarta.mail.Folder.READ_WRITE : jakarta.mail.Folder.READ_ONLY);
        } catch (jakarta.mail.MessagingException e) {
            close();
            throw new MessagingException(e.getMessage(), e);
        }
    }

    public Message2 getMessage(String uid) throws MessagingException {
        try {
            if (folder instanceof UIDFolder) {
                jakarta.mail.Message message = ((UIDFolder) folder).getMessageByUID(Long.parseLong(uid));
                if (message != null) {
                    return new Message2(this, uid, message);
                }
            } else {
                for (jakarta.mail.Message message : folder.getMessages()) {
                    if (uid.equals(((POP3Folder) folder).getUID(message))) {
                        return new Message2(this, uid, message);
                    }
                }
            }
        } catch (jakarta.mail.MessagingException | NumberFormatException e) {
            throw new MessagingException(e.getMessage(), e);
        }
        throw new MessagingException("No message " + uid + " in " + name);
    }

    /** IMAP keeps flags on the server; POP3 has none. */
    public boolean supportsFlags() {
        return folder.getPermanentFlags().getSystemFlags().length > 0;
    }

    /** A body fetched is read whole, so the message stays readable once the folder is closed. */
    public void fetch(Message2[] messages, FetchProfile profile, Object listener) throws MessagingException {
        try {
            jakarta.mail.FetchProfile fetch = new jakarta.mail.FetchProfile();
            fetch.add(jakarta.mail.FetchProfile.Item.ENVELOPE);
            if (profile.contains(FetchProfile.Item.FLAGS)) {
                fetch.add(jakarta.mail.FetchProfile.Item.FLAGS);
            }
            if (profile.contains(FetchProfile.Item.STRUCTURE)) {
                fetch.add(jakarta.mail.FetchProfile.Item.CONTENT_INFO);
            }
            List<jakarta.mail.Message> list = new ArrayList<>();
            for (Message2 message : messages) {
                list.add(message.getMessage());
            }
            folder.fetch(list.toArray(new jakarta.mail.Message[0]), fetch);
            for (Message2 message : messages) {
                if (profile.contains(FetchProfile.Item.FLAGS)) {
                    message.setFlag(Flag.FLAGGED, message.getMessage().isSet(Flags.Flag.FLAGGED));
                }
                if (profile.contains(FetchProfile.Item.BODY) || profile.contains(FetchProfile.Item.BODY_SANE)) {
                    message.setMessage(new MimeMessage((MimeMessage) message.getMessage()));
                }
            }
        } catch (jakarta.mail.MessagingException e) {
            throw new MessagingException(e.getMessage(), e);
        }
    }

    /** Saves the part's content, read from this folder's copy of the message, to a file that becomes its body. */
    public void fetchPart(Message2 message, MessagePart part, Object listener) throws MessagingException {
        try {
            jakarta.mail.Part source = MessagePart.find(getMessage(message.getUid()).getMessage(), part.getPath());
            File file = File.createTempFile("part", null);
            try (InputStream in = source.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                in.transferTo(out);
            }
            part.setBody(new FileBody(file.getPath()));
        } catch (jakarta.mail.MessagingException | java.io.IOException e) {
            throw new MessagingException(e.getMessage(), e);
        }
    }

    public void close() {
        try {
            if (folder != null && folder.isOpen()) {
                folder.close(false);
            }
            if (connection != null) {
                connection.close();
            }
        } catch (jakarta.mail.MessagingException e) {
            // Already closed by the server.
        }
    }
}
