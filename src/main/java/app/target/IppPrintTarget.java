package app.target;

import app.transport.Transport;

import ipp.printing.IppClient;

import printer.airprint.AirPrintPrinting;

import java.io.File;
import java.util.function.IntSupplier;

/**
 * A printer that takes jobs over HTTP at the port and path it announced (the "wprt" connection):
 * the job goes as an IPP print request through the IPP client. The timeout is read when a job
 * is sent; the request body is staged in cacheDir.
 */
public class IppPrintTarget extends Transport {
    public final String address;
    /** The printer's address, as the printer's comment shows it. */
    public final String host;
    public final AirPrintPrinting.AirPrintInfo printerTarget;
    private final IntSupplier timeout;
    private final File cacheDir;

    public IppPrintTarget(String address, AirPrintPrinting.AirPrintInfo printerTarget, IntSupplier timeout, File cacheDir) {
        super("WPRT");
        this.address = address;
        this.host = address;
        this.printerTarget = printerTarget;
        this.timeout = timeout;
        this.cacheDir = cacheDir;
    }

    @Override
    public void send(JobBody body) {
        String path = printerTarget.getPath().startsWith("/") ? printerTarget.getPath().substring(1) : printerTarget.getPath();
        IppClient.INSTANCE.printToPrinter("http", address, new IppClient.PrinterTarget(printerTarget.getPort(), path),
                timeout.getAsInt(), cacheDir, null, output -> body.write(output, null));
    }
}
