/*
 * Describes a network printer's raw port and builds a transport that streams each job to that host
 * and port through a socket sender, under the raw timeout setting.
 */
package com.torrofen.printservice.core.transporttype;

import app.socket.RawSocketSender;
import app.target.RawTarget;

import com.torrofen.printservice.core.transport.TargetTransport;
import com.torrofen.printservice.core.transport.Transport;

/** A network printer's raw port ("pdl://host:port", 9100 unless named). */
public class TransportTypeRAW extends TransportType {

	public TransportTypeRAW(String id, String connectionString) {
		super(id, connectionString);
		name = "RAW";
	}

	@Override
	public Transport createTransport() {
		int port = uri().getPort() > 0 ? uri().getPort() : 9100;
		return new TargetTransport(id, connectionString, new RawTarget(uri().getHost(), new RawSocketSender.CommunicateInfo(port), timeout("timeout_raw")));
	}
}
