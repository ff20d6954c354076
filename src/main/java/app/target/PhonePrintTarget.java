package app.target;

import app.transport.Transport;

import java.io.OutputStream;

/**
 * A printer shared by a desktop print server: the upload driver posts the job and its pages to the server itself, so the target only runs the job, and nothing goes on a stream of its own.
 */
public class PhonePrintTarget extends Transport {

    public PhonePrintTarget() {
        super("PhonePrint");
    }

    @Override
    public void send(JobBody body) {
        body.write(OutputStream.nullOutputStream(), null);
    }
}
