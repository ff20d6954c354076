/*
 * Describes a printer's LPD queue and builds a transport that sends each job to that queue through
 * a socket target, under the LPD timeout setting.
 */
package com.torrofen.printservice.core.transporttype;

import app.target.LpdPrintTarget;

import com.torrofen.printing.network.lpd.LpdPrinting;
import com.torrofen.printservice.core.transport.TargetTransport;
import com.torrofen.printservice.core.transport.Transport;

/** A network printer's LPD queue ("lpd://host:port/queue", port 515 unless named). */
public class TransportTypeLPD extends TransportType {

	public TransportTypeLPD(String id, String connectionString) {
		super(id, connectionString);
		name = "LPD";
	}

	@Override
	public Transport createTransport() {
		// With no port in the URI, getPort() is -1 and 515 is used. path() supplies the queue name
		// the target sends to.
		int port = uri().getPort() > 0 ? uri().getPort() : 515;
		return new TargetTransport(id, connectionString, new LpdPrintTarget(uri().getHost(), new LpdPrinting.CommunicateInfo(port, path()), timeout("timeout_lpd")));
	}
}
