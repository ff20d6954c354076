/*
 * Checked exception for mail failures that carries a permanent-failure flag; the boolean
 * constructor or setPermanentFailure can mark it true, while the other constructors leave it
 * false.
 */
package com.torrofen.printhand.mail;

public class MessagingException extends Exception {
    /**
     * Package-private and without a getter in this class.
     */
    boolean permanentFailure;

    public MessagingException(String message) {
        super(message);
        permanentFailure = false;
    }
    
    public MessagingException(String message, Throwable throwable) {
        super(message, throwable);
        permanentFailure = false;
    }
    
    
    public MessagingException(String message, boolean permanentFailure) {
        super(message);
        this.permanentFailure = permanentFailure;
    }
    
    
    public void setPermanentFailure(boolean permanentFailure) {
        this.permanentFailure = permanentFailure;
    }
    
}
