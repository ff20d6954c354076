package com.torrofen.printhand.mail;

/** Stand-in for the mail library's header access (the library is not served). */
public interface MessageFields {
    String[] getHeaders(String headerName) throws MessagingException;
}
