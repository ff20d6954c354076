package app.target;

import app.transport.Transport;
import app.transport.UsbTransport;
import app.usb.LocalPrinters;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;

/**
 * A printer on the USB host port: the job goes to the printer interface's bulk OUT endpoint, and
 * the printer's replies come from its bulk IN endpoint when it has one. The device is found again
 * by vendor id, product id and serial number when a job is sent. The hooks are read at each
 * transfer: the timeout bounds each one, and a job whose print source is no longer active stops.
 */
public class UsbTarget extends Transport implements UsbTransport {
    /** What a USB transfer reads at each call. */
    public interface Hooks {
        boolean isActive();

        int getTimeout();
    }

    private static final int BLOCK = 16384;

    protected final Context context;
    protected final Hooks hooks;
    public final LocalPrinters.PrinterInfo printer;

    public UsbTarget(Context context, Hooks hooks, LocalPrinters.PrinterInfo printer) {
        this("USB", context, hooks, printer);
    }

    protected UsbTarget(String name, Context context, Hooks hooks, LocalPrinters.PrinterInfo printer) {
        super(name);
        this.context = context;
        this.hooks = hooks;
        this.printer = printer;
    }

    private UsbDevice findDevice(UsbManager manager) {
        for (UsbDevice device : manager.getDeviceList().values()) {
            if (device.getVendorId() != printer.getVendorId() || device.getProductId() != printer.getProductId()) continue;
            String serial;
            try {
                serial = device.getSerialNumber();
            } catch (SecurityException e) {
                serial = null;
            }
            if (serial == null || printer.getSerialNumber().isEmpty() || serial.equals(printer.getSerialNumber())) {
                return device;
            }
        }
        return null;
    }

    /** Writes the job on the printer's streams. */
    protected void writeJob(OutputStream output, InputStream input, JobBody body) throws IOException {
        body.write(output, input);
    }

    @Override
    public void send(JobBody body) {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        UsbDevice device = manager == null ? null : findDevice(manager);
        if (device == null) {
            throw new UncheckedIOException(new IOException("USB printer " + printer.getName() + " is not attached"));
        }
        if (!manager.hasPermission(device)) {
            throw new UncheckedIOException(new IOException("no permission for USB printer " + printer.getName()));
        }
        UsbInterface intf = device.getInterface(printer.getInterfaceIndex());
        UsbEndpoint out = intf.getEndpoint(printer.getOutputEndpointIndex());
        UsbEndpoint in = printer.getInputEndpointIndex() >= 0 ? intf.getEndpoint(printer.getInputEndpointIndex()) : null;
        UsbDeviceConnection connection = manager.openDevice(device);
        if (connection == null) {
            throw new UncheckedIOException(new IOException("USB printer " + printer.getName() + " cannot be opened"));
        }
        try {
            if (!connection.claimInterface(intf, true)) {
                throw new IOException("USB printer " + printer.getName() + " is busy");
            }
            try {
                writeJob(new BulkOutput(connection, out), in == null ? null : new BulkInput(connection, in), body);
            } finally {
                connection.releaseInterface(intf);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            connection.close();
        }
    }

    private final class BulkOutput extends OutputStream {
        private final UsbDeviceConnection connection;
        private final UsbEndpoint endpoint;

        BulkOutput(UsbDeviceConnection connection, UsbEndpoint endpoint) {
            this.connection = connection;
            this.endpoint = endpoint;
        }

        @Override
        public void write(int b) throws IOException {
            write(new byte[] {(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            while (len > 0) {
                if (!hooks.isActive()) throw new IOException("USB job cancelled");
                int count = Math.min(len, BLOCK);
                byte[] block = off == 0 && count == b.length ? b : java.util.Arrays.copyOfRange(b, off, off + count);
                int sent = connection.bulkTransfer(endpoint, block, count, hooks.getTimeout());
                if (sent < 0) throw new IOException("USB write failed: Connection timed out");
                off += sent;
                len -= sent;
            }
        }
    }

    private final class BulkInput extends InputStream {
        private final UsbDeviceConnection connection;
        private final UsbEndpoint endpoint;

        private byte[] pending = new byte[0];
        private int pendingPos;
        private int pendingEnd;

        BulkInput(UsbDeviceConnection connection, UsbEndpoint endpoint) {
            this.connection = connection;
            this.endpoint = endpoint;
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (pendingPos < pendingEnd) {
                int count = Math.min(pendingEnd - pendingPos, len);
                System.arraycopy(pending, pendingPos, b, off, count);
                pendingPos += count;
                return count;
            }
            byte[] buffer = new byte[Math.max(len, endpoint.getMaxPacketSize())];
            int got = connection.bulkTransfer(endpoint, buffer, buffer.length, hooks.getTimeout());
            if (got < 0) throw new IOException("USB read failed: Connection timed out");
            int count = Math.min(got, len);
            System.arraycopy(buffer, 0, b, off, count);
            pending = buffer;
            pendingPos = count;
            pendingEnd = got;
            return count;
        }
    }
}
