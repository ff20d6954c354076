/*
 * Wraps the IO or JSON failure beneath it, keeping that as the cause.
 */
package com.torrofen.cloudapi.exception;

/** A cloud service's call that failed. */
public class CloudException extends Exception {
    public CloudException(String message, Throwable cause) {
        super(message, cause);
    }
}
