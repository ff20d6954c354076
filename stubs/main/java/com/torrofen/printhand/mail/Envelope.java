package com.torrofen.printhand.mail;

/** Stand-in for the mail library's message envelope (the library is not served); Message only keeps one. */
public class Envelope {
}
