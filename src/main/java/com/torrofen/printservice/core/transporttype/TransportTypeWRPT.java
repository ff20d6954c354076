/*
 * Describes a printer that takes jobs over HTTP. It builds a transport whose target is given the
 * host, port and path from the URI, the WRPT timeout setting, and the external cache folder.
 */
package com.torrofen.printservice.core.transporttype;

import app.target.IppPrintTarget;

import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.core.transport.TargetTransport;
import com.torrofen.printservice.core.transport.Transport;

import printer.airprint.AirPrintPrinting;

/** A printer that takes jobs over HTTP at the port and path it announced ("wrpt://host:port/path"). */
public class TransportTypeWRPT extends TransportType {

	public TransportTypeWRPT(String id, String connectionString) {
		super(id, connectionString);
		name = "WRPT";
	}

	@Override
	public Transport createTransport() {
		// The port is passed exactly as the URI gives it, with no default, so the connection
		// string must name one.
		return new TargetTransport(id, connectionString, new IppPrintTarget(uri().getHost(), new AirPrintPrinting.AirPrintInfo(uri().getPort(), path()),
				timeout("timeout_wrpt"), PrintersManager.context.getExternalCacheDir()));
	}
}
