package mailcore;

import com.torrofen.printhand.mail.MessagingException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Stand-in for the mail library's body kept in a file (the library is not served). */
public class FileBody implements Body {
    private final String filePath;

    public FileBody(String filePath) {
        this.filePath = filePath;
    }

    public String getFilePath() {
        return filePath;
    }

    @Override
    public InputStream getInputStream() throws MessagingException {
        try {
            return new FileInputStream(filePath);
        } catch (IOException e) {
            throw new MessagingException(e.getMessage(), e);
        }
    }
}
