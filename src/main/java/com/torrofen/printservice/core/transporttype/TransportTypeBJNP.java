/*
 * BJNP route whose transport targets the URI's host and port, with a connect timeout read from the
 * advanced settings at send time.
 */
package com.torrofen.printservice.core.transporttype;

import app.target.BjnpTarget;

import com.torrofen.printservice.core.transport.TargetTransport;
import com.torrofen.printservice.core.transport.Transport;

import printer.bjnp.BjnpAddress;

/** A Canon printer reached over BJNP ("bjnp://host:port"). */
public class TransportTypeBJNP extends TransportType {

	public TransportTypeBJNP(String id, String connectionString) {
		super(id, connectionString);
		name = "BJNP";
	}

	@Override
	public Transport createTransport() {
		// A connection string without a port passes -1, which URI.getPort returns when no port is
		// given.
		return new TargetTransport(id, connectionString, new BjnpTarget(uri().getHost(), new BjnpAddress.BjnpInfo(uri().getPort()), timeout("timeout_bjnp_connect")));
	}
}
