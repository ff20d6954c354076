/*
 * Wi-Fi Direct variant of TargetTransport that adds an init hook called before drivers are listed;
 * delivery is inherited unchanged.
 */
package com.torrofen.printservice.core.transport;

import app.target.WiFiDirectTarget;

import com.torrofen.printservice.core.Printer;

/** A printer reached over Wi-Fi Direct; the target joins the printer for each job. */
public class WiFiDirectTransport extends TargetTransport {

	public WiFiDirectTransport(String tag, String address, WiFiDirectTarget target) {
		super(tag, address, target);
	}

	/** Before the drivers are listed: the printer is joined when a job is sent, so nothing to do yet. */
	public void init(Printer printer) {
	}
}
