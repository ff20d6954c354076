/*
 * Describes a printer reached through its vendor SDK. Unlike the network types, its transport
 * reads no host or port from the connection string.
 */
package com.torrofen.printservice.core.transporttype;

import app.target.StarMicronicsTarget;

import com.torrofen.printservice.core.transport.TargetTransport;
import com.torrofen.printservice.core.transport.Transport;

/** A Star Micronics printer, reached through the Star SDK's port (see StarMicronicsTarget). */
public class TransportTypeStarMicronics extends TransportType {

	public TransportTypeStarMicronics(String id, String connectionString) {
		super(id, connectionString);
		name = "StarMicronics";
	}

	@Override
	public Transport createTransport() {
		// The target is built with no arguments, so the id and connection string reach only the
		// TargetTransport.
		return new TargetTransport(id, connectionString, new StarMicronicsTarget());
	}
}
