package app.transport;

/** A transport over a USB printer port. */
public interface UsbTransport {
}
