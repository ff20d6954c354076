package app.target;

import android.content.Context;

import ipp.printing.IppClient;

import printer.netusb.NetUsbPrinting;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.function.IntSupplier;

/**
 * A printer behind a print server box that speaks IPP: the connection to the box is the same as
 * for its other printers, and the job goes on it as an IPP print request.
 */
public class PrideViaSecureTarget extends PrideViaTarget {

    public PrideViaSecureTarget(String address, NetUsbPrinting.PrideViaInfo info, IntSupplier timeout, Context context) {
        super("TPL_IPP", address, info, timeout, context);
    }

    @Override
    protected void writeJob(OutputStream output, InputStream input, JobBody body) {
        IppClient.printViaStreams(output, input, null, out -> body.write(out, null));
    }
}
