package app.target;

import app.smb.PrinterGroups;
import app.transport.Transport;

import jcifs.CIFSContext;
import jcifs.context.SingletonContext;
import jcifs.smb.NtlmPasswordAuthenticator;
import jcifs.smb.SmbFile;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;

/**
 * A printer shared by a Windows host: a job is written as a file on the printer share, which the
 * host spools to its printer. The sign-in kept for the host is read when a job is sent; with no
 * user name the share is opened as a guest.
 */
public class SmbTarget extends Transport {
    public final PrinterGroups.SharedPrinter printer;
    private final PrinterGroups.PrinterService credentials;

    public SmbTarget(PrinterGroups.SharedPrinter printer, PrinterGroups.PrinterService credentials) {
        super("SMB");
        this.printer = printer;
        this.credentials = credentials;
    }

    @Override
    public void send(JobBody body) {
        PrinterGroups.Credentials saved = credentials.getCredentials(printer.getHost());
        CIFSContext base = SingletonContext.getInstance();
        CIFSContext context = saved.getUsername().isEmpty() ? base.withAnonymousCredentials()
                : base.withCredentials(new NtlmPasswordAuthenticator(saved.getDomain(), saved.getUsername(), saved.getPassword()));
        String url = "smb://" + printer.getHost() + "/" + printer.getName() + "/job" + System.currentTimeMillis() + ".prn";
        try (SmbFile file = new SmbFile(url, context); OutputStream output = file.openOutputStream()) {
            body.write(output, null);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
