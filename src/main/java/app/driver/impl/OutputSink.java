/*
 * A sink takes the driver options and a job body, and the body is handed the printer's input and
 * output streams with a JobStarter.
 */
package app.driver.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Where a driver writes its job: the body gets the printer's streams and starts the pages. */
public interface OutputSink {
    /**
     * The write method of JobBody may throw IOException, but writeTo declares none, so each sink
     * decides how a failed body is reported.
     */
    void writeTo(DriverOptions options, JobBody body);

    interface JobBody {
        void write(InputStream in, OutputStream out, JobStarter starter) throws IOException;
    }
}
