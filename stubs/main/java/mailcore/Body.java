package mailcore;

import com.torrofen.printhand.mail.MessagingException;

import java.io.InputStream;

/** Stand-in for the mail library's body (the library is not served): content to read. */
public interface Body {
    InputStream getInputStream() throws MessagingException;
}
