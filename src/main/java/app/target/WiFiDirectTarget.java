package app.target;

import app.socket.RawSocketSender;
import app.transport.RawTransport;
import app.transport.Transport;

import android.content.Context;

import com.torrofen.printing.wifidirect.WiFiDirectPrinting;

import java.util.function.IntSupplier;

/**
 * A printer reached over Wi-Fi Direct: a job connects to the printer (joining its network when
 * the passphrase is known), sends the job to the printer's raw port (9100) at the address the
 * connection gives, and disconnects again. The timeout is read when a job is sent.
 */
public class WiFiDirectTarget extends Transport implements RawTransport {
    private static final int RAW_PORT = 9100;

    private final Context context;
    public final WiFiDirectPrinting.PrinterInfo printer;
    private final IntSupplier timeout;

    public WiFiDirectTarget(Context context, WiFiDirectPrinting.PrinterInfo printer, IntSupplier timeout) {
        super("WiFiDirect");
        this.context = context;
        this.printer = printer;
        this.timeout = timeout;
    }

    @Override
    public void send(JobBody body) {
        int millis = timeout.getAsInt();
        WiFiDirectPrinting.connectPrinter(context, printer, address ->
                RawSocketSender.send(address, new RawSocketSender.CommunicateInfo(RAW_PORT), millis,
                        output -> body.write(output, null)));
    }
}
