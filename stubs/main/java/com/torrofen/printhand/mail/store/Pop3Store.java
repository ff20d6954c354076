package com.torrofen.printhand.mail.store;

import mailcore.Account;

/** Stand-in for the mail library's POP3 store (the library is not served): a store whose address is pop3:. */
public class Pop3Store extends MailStore {
    public Pop3Store(Account account) {
        super(account);
    }
}
