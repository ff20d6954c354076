/*
 * Delivers each job with one authenticated HTTP POST per send, using a fresh client that is always
 * disconnected afterwards.
 */
package com.torrofen.printservice.core.transport;

import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.Profile;
import com.torrofen.printservice.secure.HttpTransportBase;

import java.io.IOException;

/** A print spot's printer of the print server: each job is posted to the printer's job address with the access token. */
public class TeamprinterTransport extends Transport {
	private final String token;
	private final Profile profile;

	public TeamprinterTransport(String printerId, String baseUrl, String token, Profile profile) {
		// The printer id is appended to the base with no separator added, so the base must end
		// with one; id "p1" gives an address ending "p1/job".
		super(printerId, baseUrl + printerId + "/job");
		this.token = token;
		this.profile = profile;
	}

	@Override
	protected void send(byte[] data) throws Exception {
		HttpTransportBase http = HttpTransportBase.getTransport(PrintersManager.context);
		try {
			http.addHeader("Authorization", "Bearer " + token);
			http.addHeader("Content-Type", "application/octet-stream");
			http.setBody(data);
			http.post(address);
			http.getResponse();
			// Any non-OK status is thrown with its code, message and the profile's name, and close
			// or getError passes that on to the caller.
			if (!http.isHttpOk()) {
				throw new IOException("HTTP error " + http.getResponseCode() + " " + http.getResponseMessage() + " (" + profile.getName() + ")");
			}
		} finally {
			http.disconnect();
		}
	}
}
