package com.torrofen.printhand.mail;

/** Stand-in for the mail library's content source (the library is not served). */
public interface MessageSource {
    MessageSource getContent();
}
