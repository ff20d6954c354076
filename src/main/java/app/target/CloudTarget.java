package app.target;

import app.transport.Transport;

import java.io.OutputStream;

/**
 * A business printer of the cloud print service: the cloud driver posts the job and its pages to the service itself, so the target only runs the job, and nothing goes on a stream of its own.
 */
public class CloudTarget extends Transport {

    public CloudTarget() {
        super("Cloud");
    }

    @Override
    public void send(JobBody body) {
        body.write(OutputStream.nullOutputStream(), null);
    }
}
