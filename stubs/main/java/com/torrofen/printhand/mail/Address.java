package com.torrofen.printhand.mail;

/**
 * Stand-in for the mail library's address (the library is not served): an address and the name
 * shown for it, read from the Internet addresses of the mail library that does the work
 * (jakarta.mail).
 */
public class Address {
    private final String address;
    private final String personal;

    public Address(String address, String personal) {
        this.address = address;
        this.personal = personal;
    }

    /** The addresses of a header; null stays null. */
    public static Address[] of(jakarta.mail.Address[] addresses) {
        if (addresses == null) {
            return null;
        }
        Address[] result = new Address[addresses.length];
        for (int i = 0; i < addresses.length; i++) {
            jakarta.mail.Address a = addresses[i];
            result[i] = a instanceof jakarta.mail.internet.InternetAddress
                    ? new Address(((jakarta.mail.internet.InternetAddress) a).getAddress(), ((jakarta.mail.internet.InternetAddress) a).getPersonal())
                    : new Address(a.toString(), null);
        }
        return result;
    }

    /** "Name <address>", or the address alone. */
    @Override
    public String toString() {
        return personal == null || personal.isEmpty() ? address : personal + " <" + address + ">";
    }
}
