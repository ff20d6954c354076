package app.target;

import app.transport.Transport;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;

/**
 * Writes the job to an output stream instead of a printer: the stream is set for one job (the
 * system print service sets the location the user chose) and closed when the job has gone.
 * Without a stream set, the job goes where openDefault says.
 */
public class OutputStreamTarget extends Transport {
    public OutputStream outputStream;

    public OutputStreamTarget() {
        this("Stream");
    }

    protected OutputStreamTarget(String name) {
        super(name);
    }

    /** Where a job goes when no stream was set for it; this target has none. */
    protected OutputStream openDefault() throws IOException {
        throw new IOException("no output stream set for the job");
    }

    @Override
    public void send(JobBody body) {
        OutputStream stream = outputStream;
        outputStream = null;
        try (OutputStream output = stream != null ? stream : openDefault()) {
            body.write(output, null);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
