package app.transport;

/** A transport that hands the driver's bytes to the printer as they are (a raw socket). */
public interface RawTransport {
}
