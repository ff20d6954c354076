package mailcore;

import com.torrofen.printhand.mail.Address;

/** Stand-in for the mail library's address formatting (the library is not served). */
public final class AddressFormat {
    private AddressFormat() {
    }

    /** The addresses joined by commas; none gives "". */
    public static String format(Address[] addresses) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; addresses != null && i < addresses.length; i++) {
            text.append(i > 0 ? ", " : "").append(addresses[i]);
        }
        return text.toString();
    }

    public static String formatList(Address[] addresses) {
        return format(addresses);
    }
}
