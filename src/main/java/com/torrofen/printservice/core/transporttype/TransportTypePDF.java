/*
 * Describes the PDF printer. Its transport is built without reading the connection string, because
 * the target takes no host or port.
 */
package com.torrofen.printservice.core.transporttype;

import app.target.GenericTarget;

import com.torrofen.printservice.core.transport.TargetTransport;
import com.torrofen.printservice.core.transport.Transport;

/** The PDF printer: each job is written to a new file in the shared Documents folder (see GenericTarget). */
public class TransportTypePDF extends TransportType {

	public TransportTypePDF(String id, String connectionString) {
		super(id, connectionString);
		name = "PDF";
	}

	@Override
	public Transport createTransport() {
		// A new GenericTarget is made per call, so each transport gets its own target.
		return new TargetTransport(id, connectionString, new GenericTarget());
	}
}
