/*
 * Thin IPP subclass whose only state is one flag, reached under several getter and setter names
 * that all read or write the same field.
 */
package com.torrofen.printservice.core.transport;

import app.target.IppTarget;

/**
 * A printer reached over IPP. The IPP target finds the endpoint that answers, moves to TLS itself
 * when the printer asks for it (HTTP 426) and sends the printer's default media, so the upgrade
 * flag the drivers keep only records their retry, and credentials and job settings are not sent.
 */
public class IppTransport extends TargetTransport {
	/**
	 * Setting it through any setter changes what every getter returns.
	 */
	private boolean upgraded;

	public IppTransport(String tag, String address, IppTarget target) {
		super(tag, address, target);
	}

	/**
	 * Takes the values and keeps nothing; setLoginPass leads here.
	 */
	public void setCredentials(String login, String password) {
	}

	public void setLoginPass(String login, String password) {
		setCredentials(login, password);
	}

	public boolean isSecured() {
		return upgraded;
	}

	public void setSecured(boolean secured) {
		upgraded = secured;
	}

	public void configure(String media, boolean duplex, int quality) {
	}

	public boolean isUpgraded() {
		return upgraded;
	}

	public void setUpgraded(boolean upgraded) {
		this.upgraded = upgraded;
	}

	public boolean isSslEnabled() {
		return upgraded;
	}

	public void setSslEnabled(boolean enabled) {
		upgraded = enabled;
	}

	public boolean isUpgradeRequired() {
		return upgraded;
	}

	public void setUpgradeRequired(boolean required) {
		upgraded = required;
	}
}
