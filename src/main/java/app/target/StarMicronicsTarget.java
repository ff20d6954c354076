package app.target;

import app.transport.Transport;

import android.content.Context;

import com.starmicronics.stario.StarIOPort;
import com.starmicronics.stario.StarIOPortException;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;

/**
 * A Star Micronics printer: the job goes through the StarIO port named in the printer's settings
 * (TCP:, BT: or USB:), which the printer sets with setPort before each job.
 */
public class StarMicronicsTarget extends Transport {
    /** How long opening the port may take, in milliseconds. */
    private static final int TIMEOUT = 10000;

    private String portName;
    private String portSettings;
    private Context context;

    public StarMicronicsTarget() {
        super("StarMicronics");
    }

    public void setPort(String portName, String portSettings, Context context) {
        this.portName = portName;
        this.portSettings = portSettings;
        this.context = context;
    }

    @Override
    public void send(JobBody body) {
        StarIOPort port = null;
        try {
            port = StarIOPort.getPort(portName, portSettings, TIMEOUT, context);
            StarIOPort opened = port;
            body.write(new OutputStream() {
                @Override
                public void write(int b) throws IOException {
                    write(new byte[] {(byte) b}, 0, 1);
                }

                @Override
                public void write(byte[] b, int off, int len) throws IOException {
                    try {
                        opened.writePort(b, off, len);
                    } catch (StarIOPortException e) {
                        throw new IOException(e.getMessage(), e);
                    }
                }
            }, null);
        } catch (StarIOPortException e) {
            throw new UncheckedIOException(new IOException(e.getMessage(), e));
        } finally {
            if (port != null) {
                try {
                    StarIOPort.releasePort(port);
                } catch (StarIOPortException e) {
                    throw new UncheckedIOException(new IOException(e.getMessage(), e));
                }
            }
        }
    }
}
