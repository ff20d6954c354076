package app.target;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Print to file: the job's document is written to the stream set for the job (the location the
 * system print dialog chose), else to a new file in the shared Documents folder named by the
 * time the job was sent.
 */
public class GenericTarget extends OutputStreamTarget {
    /** The file the last job without a stream was written to. */
    public File lastFile;

    public GenericTarget() {
        super("File");
    }

    @Override
    protected OutputStream openDefault() throws IOException {
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("cannot create " + folder);
        }
        lastFile = new File(folder, "print_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".pdf");
        return new FileOutputStream(lastFile);
    }
}
