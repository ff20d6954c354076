package app.transport;

/** A transport over a parallel-style port (Bluetooth serial and the like). */
public interface ParallelTransport {
}
