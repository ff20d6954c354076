/*
 * Describes a printer reached over IPP and builds the transport that sends its jobs. The host,
 * port and path come from the connection string given at construction, and the cache folder and
 * context come from PrintersManager.
 */
package com.torrofen.printservice.core.transporttype;

import app.target.IppTarget;

import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.core.transport.IppTransport;
import com.torrofen.printservice.core.transport.Transport;

import ipp.printing.IppClient;

/** A printer reached over IPP ("ipp://host:port/path", port 631 unless named). */
public class TransportTypeIPP extends TransportType {
	private final String userAgent;

	public TransportTypeIPP(String id, String connectionString, String userAgent) {
		super(id, connectionString);
		this.userAgent = userAgent;
		name = "IPP";
	}

	@Override
	public Transport createTransport() {
		int port = uri().getPort() > 0 ? uri().getPort() : 631;
		return new IppTransport(id, connectionString, new IppTarget(uri().getHost(), null, new IppClient.PrinterTarget(port, path()),
				timeout("timeout_ipp"), PrintersManager.context.getExternalCacheDir(), PrintersManager.context));
	}
}
