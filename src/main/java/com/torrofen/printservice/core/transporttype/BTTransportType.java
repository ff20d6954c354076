/*
 * Builds a Bluetooth target transport from the device address that follows the scheme, and names
 * the type so it fits the settings' protocol order.
 */
package com.torrofen.printservice.core.transporttype;

import app.bluetooth.DriverSearch;
import app.target.BluetoothTarget;

import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.core.transport.TargetTransport;
import com.torrofen.printservice.core.transport.Transport;

/** A Bluetooth printer ("bt://" and its device address). */
public class BTTransportType extends TransportType {

	public BTTransportType(String id, String connectionString) {
		super(id, connectionString);
		// The name matches the comparator's "Bluetooth" entry, so these sort last among known
		// protocols.
		name = "Bluetooth";
	}

	@Override
	public Transport createTransport() {
		return new TargetTransport(id, connectionString, new BluetoothTarget(PrintersManager.context, new DriverSearch.PrinterInfo(id, device(), null, null, null)));
	}
}
