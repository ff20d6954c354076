package app.target;

import app.usb.LocalPrinters;

import android.content.Context;

import ipp.printing.IppClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A USB printer whose interface speaks IPP over USB: the connection is that of the plain USB
 * target, and the job goes on it as an IPP print request, whose reply is read back.
 */
public class UsbTlsTarget extends UsbTarget {

    public UsbTlsTarget(Context context, Hooks hooks, LocalPrinters.PrinterInfo printer) {
        super("USB_IPP", context, hooks, printer);
    }

    @Override
    protected void writeJob(OutputStream output, InputStream input, JobBody body) throws IOException {
        if (input == null) {
            throw new IOException("USB printer " + printer.getName() + " has no input endpoint for IPP replies");
        }
        IppClient.printViaStreams(output, input, null, out -> body.write(out, null));
    }
}
