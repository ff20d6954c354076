/*
 * Maps a SANE scanner entry to its transport, keeping only the id and connection string.
 */
package com.torrofen.printservice.transports;

import com.torrofen.printservice.core.transport.TransportSANE;
import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.core.transporttype.TransportType;

/** A scanner reached through the SANE library ("sane://" and the device name). */
public class TransportTypeSANE extends TransportType {

	public TransportTypeSANE(String id, String connectionString) {
		super(id, connectionString);
		name = "SANE";
	}

	@Override
	public Transport createTransport() {
		// Each call builds a new TransportSANE from the same id and connection string.
		return new TransportSANE(id, connectionString);
	}
}
