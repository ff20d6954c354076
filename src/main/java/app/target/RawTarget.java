package app.target;

import app.socket.RawSocketSender;
import app.transport.RawTransport;
import app.transport.Transport;

import java.util.function.IntSupplier;

/** A network printer reached on its raw port (9100). The timeout is read when a job is sent. */
public class RawTarget extends Transport implements RawTransport {
    public final String address;
    public final RawSocketSender.CommunicateInfo info;
    private final IntSupplier timeout;

    public RawTarget(String address, RawSocketSender.CommunicateInfo info, IntSupplier timeout) {
        super("RAW");
        this.address = address;
        this.info = info;
        this.timeout = timeout;
    }

    @Override
    public void send(JobBody body) {
        RawSocketSender.send(address, info, timeout.getAsInt(), output -> body.write(output, null));
    }
}
