/*
 * Holds one conversation's fields as plain public values; being Serializable, it can be put whole
 * into a Bundle or Intent.
 */
package com.torrofen.printhand.ui.widget;

import java.io.Serializable;

/** A conversation of the older messages screen, as its list shows it and hands it to the preview. */
public class ConversationItem implements Serializable {
    /**
     * MessagesAdapter uses this as the row id.
     */
    public long threadId;
    /** The companions' names, joined by ", ". */
    public String recipients;
    public String snippet;
    public long date;
    public boolean read;
    public boolean hasError;
    public int messageCount;
    public boolean selected;
    /** The companions' addresses, joined by ";". */
    public String addresses;
}
