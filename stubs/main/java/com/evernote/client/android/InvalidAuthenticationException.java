package com.evernote.client.android;

/** Stand-in for the Evernote Android SDK's exception (see EvernoteSession): signing out while signed out. */
public class InvalidAuthenticationException extends Exception {
    public InvalidAuthenticationException(String message) {
        super(message);
    }
}
