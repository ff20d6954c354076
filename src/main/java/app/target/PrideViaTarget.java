package app.target;

import app.transport.RawTransport;
import app.transport.Transport;

import android.content.Context;
import android.net.wifi.WifiManager;

import printer.netusb.NetUsbPrinting;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.function.IntSupplier;

/**
 * A USB printer shared on the network by a print server box: the job's bytes go as they are over
 * a TCP connection to the port the box gave for the printer. Wi-Fi is kept awake while a job is
 * sent. The timeout is read when a job is sent and bounds the connect and each read.
 */
public class PrideViaTarget extends Transport implements RawTransport {
    public final String address;
    public final NetUsbPrinting.PrideViaInfo info;
    private final IntSupplier timeout;
    private final Context context;

    public PrideViaTarget(String address, NetUsbPrinting.PrideViaInfo info, IntSupplier timeout, Context context) {
        this("TPL", address, info, timeout, context);
    }

    protected PrideViaTarget(String name, String address, NetUsbPrinting.PrideViaInfo info, IntSupplier timeout, Context context) {
        super(name);
        this.address = address;
        this.info = info;
        this.timeout = timeout;
        this.context = context;
    }

    /** Writes the job on the connection's streams. */
    protected void writeJob(OutputStream output, InputStream input, JobBody body) throws IOException {
        body.write(output, input);
        output.flush();
    }

    @Override
    public void send(JobBody body) {
        int millis = timeout.getAsInt();
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock lock = wifi == null ? null : wifi.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "print job");
        if (lock != null) lock.acquire();
        try (Socket socket = new Socket()) {
            socket.setSoTimeout(millis);
            socket.connect(new InetSocketAddress(address, info.getPort()), millis);
            writeJob(socket.getOutputStream(), socket.getInputStream(), body);
            socket.shutdownOutput();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            if (lock != null && lock.isHeld()) lock.release();
        }
    }
}
