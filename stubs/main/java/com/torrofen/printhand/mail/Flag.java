package com.torrofen.printhand.mail;

/** Stand-in for the mail library's message flags (the library is not served): the ones the app reads. */
public enum Flag {
    FLAGGED
}
