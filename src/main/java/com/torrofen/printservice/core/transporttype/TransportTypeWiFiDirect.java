/*
 * Describes a Wi-Fi Direct printer and builds its transport from the device address in the
 * connection string. The printer info is rebuilt on every call.
 */
package com.torrofen.printservice.core.transporttype;

import app.target.WiFiDirectTarget;

import com.torrofen.printing.wifidirect.WiFiDirectPrinting;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.core.transport.WiFiDirectTransport;
import com.torrofen.printservice.core.transport.Transport;

/** A Wi-Fi Direct printer ("wfd://" and its device address), joined for each job. */
public class TransportTypeWiFiDirect extends TransportType {

	public TransportTypeWiFiDirect(String id, String connectionString) {
		super(id, connectionString);
		name = "WiFiDirect";
	}

	@Override
	public Transport createTransport() {
		// Only the id and device() are known here; the other three fields are left null.
		WiFiDirectPrinting.PrinterInfo printer = new WiFiDirectPrinting.PrinterInfo(id, device(), null, null, null);
		// The target is given the discover timeout setting rather than a job timeout.
		return new WiFiDirectTransport(id, connectionString, new WiFiDirectTarget(PrintersManager.context, printer, timeout("timeout_wifidirect_discover")));
	}
}
