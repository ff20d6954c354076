package com.android.mms;

/**
 * Stand-in for the platform Mms app's exception of this name (hidden platform code, not served).
 * Thrown when a message part has a content type the message model cannot show.
 */
public class UnsupportContentTypeException extends RuntimeException {

    public UnsupportContentTypeException(String message) {
        super(message);
    }
}
