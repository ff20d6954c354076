package app.target;

import app.transport.Transport;

import com.torrofen.printing.network.lpd.LpdPrinting;

import java.util.function.IntSupplier;

/** A network printer reached through an LPD queue (port 515). The timeout is read when a job is sent. */
public class LpdPrintTarget extends Transport {
    public final String address;
    public final LpdPrinting.CommunicateInfo info;
    private final IntSupplier timeout;

    public LpdPrintTarget(String address, LpdPrinting.CommunicateInfo info, IntSupplier timeout) {
        super("LPD");
        this.address = address;
        this.info = info;
        this.timeout = timeout;
    }

    @Override
    public void send(JobBody body) {
        LpdPrinting.send(address, info, timeout.getAsInt(), output -> body.write(output, null));
    }
}
