package com.torrofen.printhand.mail.store;

import java.util.Properties;

import jakarta.mail.Session;
import jakarta.mail.URLName;

import com.torrofen.printhand.mail.Folder;

import mailcore.Account;

/**
 * Stand-in for the mail library's store (the library is not served): the folders of an account,
 * each opened on a jakarta.mail connection made from the account's store address.
 */
public class MailStore {
    private final Account account;

    public MailStore(Account account) {
        this.account = account;
    }

    public Account getAccount() {
        return account;
    }

    public Folder getFolder(String name) {
        return new Folder(this, name);
    }

    /** A new connection to the store (protocol, user, password, host and port from the address). */
    public jakarta.mail.Store connect() throws jakarta.mail.MessagingException {
        jakarta.mail.Store store = Session.getInstance(new Properties()).getStore(new URLName(account.getStoreUri()));
        store.connect();
        return store;
    }
}
