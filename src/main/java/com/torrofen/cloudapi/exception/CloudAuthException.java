/*
 * Thrown on an HTTP 401 reply; carries the status message and no cause.
 */
package com.torrofen.cloudapi.exception;

/** A cloud service refused the account's token: it has to sign in again. */
public class CloudAuthException extends CloudException {
    public CloudAuthException(String message) {
        super(message, null);
    }
}
