/*
 * Serializable description of a printer route from which a subclass builds the live transport. The
 * transport is cached per instance and rebuilt after deserialization because the cache is
 * transient. Subclasses set name and parse connectionString through uri, path and device.
 */
package com.torrofen.printservice.core.transporttype;

import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.TransportEntry;
import com.torrofen.printservice.core.transport.Transport;

import java.io.Serializable;
import java.net.URI;
import java.util.function.IntSupplier;

/**
 * One way of reaching a printer: its id (the service that announced it), its name (the protocol,
 * as the printer settings show it) and its connection string (such as "pdl://host:9100"). The
 * transport for a job is made from these.
 */
public abstract class TransportType implements TransportEntry, Serializable {
	public String id;
	public String name;
	public String connectionString;

	/**
	 * Transient, so it is not serialized and getTransport makes a fresh one after the object is
	 * read back.
	 */
	private transient Transport transport;

	public TransportType(String id, String connectionString) {
		this.id = id;
		this.connectionString = connectionString;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getName() {
		return name;
	}

	public String getDisplayName() {
		return name;
	}

	@Override
	public String getAddress() {
		return connectionString;
	}

	/** The transport kept for this printer (made once). */
	public Transport getTransport() {
		// Created lazily once; later calls return the same transport, so its buffered job is
		// shared among callers.
		if (transport == null) {
			transport = createTransport();
		}
		return transport;
	}

	public abstract Transport createTransport();

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof TransportType)) {
			return false;
		}
		TransportType type = (TransportType) other;
		// String.valueOf makes null fields comparable: two types with a null name match, and a
		// null also equals the text "null".
		return String.valueOf(name).equals(type.name) && String.valueOf(id).equals(type.id)
				&& String.valueOf(connectionString).equals(type.connectionString);
	}

	@Override
	public int hashCode() {
		// Uses only id, which equal objects always share, so it stays consistent with equals.
		return String.valueOf(id).hashCode();
	}

	protected URI uri() {
		// Whitespace is removed first; a string that is still not a valid URI makes URI.create
		// throw IllegalArgumentException.
		return URI.create(connectionString.replaceAll("\\s+", ""));
	}

	/** The queue or path of the connection string, without its leading slash. */
	protected String path() {
		String path = uri().getPath();
		return path == null ? "" : path.startsWith("/") ? path.substring(1) : path;
	}

	/** What follows the scheme of the connection string (a device address such as a MAC). */
	protected String device() {
		int scheme = connectionString.indexOf("://");
		// Without "://", the whole string is returned.
		return scheme < 0 ? connectionString : connectionString.substring(scheme + 3);
	}

	/** The advanced setting in milliseconds, read when a job is sent. */
	protected static IntSupplier timeout(String setting) {
		// Returns a supplier so the setting is read at each use rather than when the transport is
		// built.
		return () -> PrintersManager.getAdvancedSettings().getInt(setting);
	}
}
