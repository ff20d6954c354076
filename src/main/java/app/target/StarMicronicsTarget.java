package app.target;

import app.transport.Transport;

import java.io.OutputStream;

/**
 * A Star Micronics printer: the Star driver reaches the printer through the StarIO port named in the printer's settings (TCP:, BT: or USB:), so the target only runs the job, and nothing goes on a stream of its own.
 */
public class StarMicronicsTarget extends Transport {

    public StarMicronicsTarget() {
        super("StarMicronics");
    }

    @Override
    public void send(JobBody body) {
        body.write(OutputStream.nullOutputStream(), null);
    }
}
