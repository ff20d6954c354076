package app.target;

import app.transport.Transport;

import android.content.Context;

import ipp.printing.IppClient;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.function.IntSupplier;

/**
 * A printer reached over IPP (http or https, port 631 or the one given). Each job first finds
 * the endpoint that answers (protocol, host and path variants, the secondary host too), then
 * sends the job there with the printer's default media. The timeout is read when a job is sent
 * and bounds each connection, read and write; the request body is staged in cacheDir.
 */
public class IppTarget extends Transport {
    public final String address;
    public final String secondaryAddress;
    public final IppClient.PrinterTarget info;
    private final IntSupplier timeout;
    private final File cacheDir;
    private final Context context;

    public IppTarget(String address, String secondaryAddress, IppClient.PrinterTarget info, IntSupplier timeout,
                     File cacheDir, Context context) {
        super("IPP");
        this.address = address;
        this.secondaryAddress = secondaryAddress;
        this.info = info;
        this.timeout = timeout;
        this.cacheDir = cacheDir;
        this.context = context;
    }

    @Override
    public void send(JobBody body) {
        int millis = timeout.getAsInt();
        IppClient.PrinterEndpoint endpoint = IppClient.resolveEndpoint(address, secondaryAddress, info, millis, cacheDir);
        if (endpoint == null) {
            throw new UncheckedIOException(new IOException("no IPP endpoint answers at " + address));
        }
        IppClient.printToPrinter(endpoint.getProtocol(), endpoint.getAddress(), endpoint.getCommunicateInfo(), millis,
                cacheDir, null, output -> body.write(output, null));
    }
}
