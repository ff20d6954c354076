/*
 * Keeps a cloud printer entry with its id and connection string, and only ever builds a transport
 * that adds nothing to the base class.
 */
package com.torrofen.printservice.transports;

import android.content.SharedPreferences;

import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.core.transporttype.TransportType;

/**
 * A printer of the Google cloud print service, found through an account. The service no longer
 * exists, and no cloud driver is built (see README), so nothing prints through it.
 */
public class TransportTypeCloud extends TransportType {

	public TransportTypeCloud(String id, String connectionString, String userAgent, SharedPreferences prefs, boolean googleLogin) {
		super(id, connectionString);
		name = "Cloud";
	}

	@Override
	public Transport createTransport() {
		// An anonymous subclass with no overrides, so every call gets the base Transport's
		// behaviour.
		return new Transport(id, connectionString) {
		};
	}
}
