package mailcore;

import java.util.ArrayList;

/** Stand-in for the mail library's fetch profile (the library is not served): what a fetch reads. */
public class FetchProfile extends ArrayList<FetchProfile.Item> {
    public enum Item {
        FLAGS,
        /** The whole message. */
        BODY,
        /** The message's text, of a reasonable size. */
        BODY_SANE,
        /** The message's parts and their headers. */
        STRUCTURE
    }
}
