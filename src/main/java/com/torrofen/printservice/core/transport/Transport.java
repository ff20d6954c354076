/*
 * Base transport that buffers a job in memory and delivers it in one send call when any error
 * query or close runs. Subclasses only override send, and all the alias methods funnel into
 * getOutputStream, getError and connect.
 */
package com.torrofen.printservice.core.transport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * How the print service reaches a printer, at an address (such as "pdl://host:9100"). A driver
 * opens the job's stream, writes the job, then asks for the transport's error or closes it: the
 * job written so far is then sent (see send), and a failure is thrown with the transport's
 * message. The drivers call these under their own names, which hand on to these.
 */
public abstract class Transport {
	public String address;
	protected final String tag;

	/**
	 * Null when no job is open; getOutputStream sets it and getError clears it.
	 */
	private ByteArrayOutputStream job;

	public Transport(String tag, String address) {
		this.tag = tag;
		this.address = address;
	}

	public String getId() {
		return tag;
	}

	public String getAddress() {
		return address;
	}

	public String getConnectionString() {
		return address;
	}

	public String getDescription() {
		return address;
	}

	/** Jobs are always sent whole; these settings of the older transports change nothing here. */
	public void setBlocking(boolean blocking) {
	}

	public void setPersistent(boolean persistent) {
	}

	/** Nothing to open ahead of a job: the printer is reached when a job is sent. */
	public void connect() throws Exception {
	}

	public void open() throws Exception {
		connect();
	}

	/** A new job: what is written to the stream is sent when the job ends. */
	public OutputStream getOutputStream(boolean scan) throws IOException {
		// Starting a job replaces any buffered one, whose bytes are dropped without being sent.
		job = new ByteArrayOutputStream();
		return job;
	}

	public OutputStream openOutputStream(boolean scan) throws IOException {
		return getOutputStream(scan);
	}

	public OutputStream openStream(boolean scan) throws IOException {
		return getOutputStream(scan);
	}

	/** Sends the job written so far; null when it went, else the failure is thrown. */
	public String getError() throws Exception {
		ByteArrayOutputStream written = job;
		// Cleared before sending, so a send that throws is not retried by a later close, and a
		// second call with nothing written sends nothing and returns null.
		job = null;
		if (written != null) {
			send(written.toByteArray());
		}
		return null;
	}

	public String getLastError() throws Exception {
		return getError();
	}

	public String getErrorMessage() throws Exception {
		return getError();
	}

	public String checkErrors() throws Exception {
		return getError();
	}

	public void close() throws Exception {
		// Closing only delivers the pending job; there is no connection to release.
		getError();
	}

	public void reconnect() throws Exception {
		// Reconnecting only flushes the pending job.
		close();
	}

	/** Delivers one job's bytes to the printer. */
	protected void send(byte[] data) throws Exception {
		// Subclasses override this; a bare Transport throws for every job.
		throw new IOException("no print jobs through " + address);
	}
}
