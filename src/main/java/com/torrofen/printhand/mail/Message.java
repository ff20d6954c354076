/*
 * Abstract base for a mail message that holds the state common to all implementations: server uid,
 * date, folder, envelope and a set of flags. Subclasses supply headers, recipients, subject,
 * content and copy, and clone delegates to copy. Identity in equals and hashCode comes from the
 * uid together with the folder's name and its account's uuid, so two objects for the same server
 * message in the same folder of the same account compare equal.
 */
package com.torrofen.printhand.mail;

import java.util.Date;
import java.util.HashSet;

/**
 * This class represents an email message.  Implementations are expected to extend this class
 * and flesh out the abstract methods.
 */
public abstract class Message implements MessageSource, MessageFields {
    private static final Flag[] NO_FLAGS = new Flag[0];
    private Envelope envelope = null;
    protected String uid;
    protected Date date;
    protected Folder folder;
    /**
     * copyTo gives each copy its own HashSet, so flag changes on one message don't show on the
     * other.
     */
    protected HashSet<Flag> flags = new HashSet<Flag>();
    public static enum RecipientType {

        /**
         * Indicates that the recipient is a "To:" recipient of the message
         */
        TO,

        /**
         * Indicates that the recipient is a "CC:" recipient of the message
         */
        CC,

        /**
         * Indicate that the recipient is a "BCC:" recipient of the message
         */
        BCC;

        static {
            int i = 5 ^ 1;
        }
    };

    /**
     * This returns the server's unique identifier for this message.
     */
    public String getUid() {
        return uid;
    }

    public void setFlag(Flag flag, boolean set) throws MessagingException {
        // Adding a flag already present or removing an absent one leaves the set unchanged.
        if (set) {
            flags.add(flag);
        } else {
            flags.remove(flag);
        }
    }

    /**
     * Copies field by field into an existing message for use by subclass copy methods; uid, date,
     * folder and envelope are shared references, only the flag set is new.
     */
    protected void copyTo(Message message) {
        message.uid = this.uid;
        message.date = this.date;
        message.folder = this.folder;
        message.envelope = this.envelope;
        message.flags = new HashSet<Flag>(flags);
    }

    public void setDate(Date d) {
        date = d;
    }

    /**
     * Tests whether the given flag is set on this message.
     *
     * @param flag The flag to test.
     * @return boolean True if the flag is set, false otherwise.
     */
    public boolean hasFlag(Flag flag) {
        return flags.contains(flag);
    }

    /**
     * This returns the address(es) that the message was addressed to or
     * <code>null</code> if either it wasn't set in the headers or this type of
     * Message doesn't support this concept.
     */
    public abstract Address[] getRecipients(RecipientType type) throws MessagingException;

    public abstract String getSubject();

    public abstract Date getSentDate();

    public abstract Address[] getAttachments();

    public abstract boolean isDraft();

    /**
     * Allows to fetch the specified headers
     */
    @Override
    public abstract String[] getHeaders(String headerName) throws MessagingException;

    public Folder getFolder() {
        return folder;
    }

    @Override
    public boolean equals(Object o) {
        if ((o == null) || !(o instanceof Message)) {
            return false;
        }
        Message message = (Message) o;
        // Needs uid, folder and the folder's account to be non-null on both sides; folders are
        // matched by name and account uuid, not by reference.
        return uid.equals(message.getUid()) && folder.getName().equals(message.getFolder().getName()) && folder.getAccount().getUuid().equals(
            message.getFolder().getAccount().getUuid());
    }

    @Override
    public int hashCode() {
        // Combines the same three values as equals; for example folder name hash 1, uuid hash 2
        // and uid hash 3 give ((1+31)*31+2)*31+3 = 30817.
        return ((folder.getName().hashCode() + 31) * 31 + folder.getAccount().getUuid().hashCode()) * 31 + uid.hashCode();
    }

    @Override
    public abstract MessageSource getContent();

    /**
     * Creates a copy of this message.
     */
    public abstract Message copy();

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Returns whatever copy() builds instead of using Object.clone.
        return copy();
    }
}
