/*
 * Bridges the buffered job to an app target: send hands the bytes to the target's send callback,
 * which writes them to the target's output stream.
 */
package com.torrofen.printservice.core.transport;

import java.io.IOException;
import java.io.UncheckedIOException;

/** A transport that sends each job through one of the app's printer targets (raw, LPD, IPP, BJNP, Bluetooth...). */
public class TargetTransport extends Transport {
	private final app.transport.Transport target;

	public TargetTransport(String address, String tag, app.transport.Transport target) {
		super(tag, address);
		this.target = target;
	}

	@Override
	protected void send(byte[] data) throws Exception {
		try {
			// The callback cannot throw checked exceptions, so write failures are wrapped as
			// unchecked and unwrapped below.
			target.send((output, input) -> {
				try {
					output.write(data);
					output.flush();
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			});
		} catch (RuntimeException e) {
			// Failures surface as an IOException prefixed with the target's name, keeping the
			// underlying cause.
			Throwable cause = e.getCause() != null ? e.getCause() : e;
			throw new IOException(target.name + ": " + cause.getMessage(), cause);
		}
	}
}
