/*
 * Opens and closes a native SANE device through SaneNative, keeping the returned handle; it
 * provides no output stream or description.
 */
package com.torrofen.printservice.core.transport;

import com.torrofen.printservice.scan.SaneNative;

import java.io.OutputStream;

/**
 * Transport for communication with SANE
 */
public class TransportSANE extends Transport {

	public TransportSANE(String url, String tag) {
		super(url, tag);
		
	}
	
	/**
	 * -1 means nothing is open; a negative result from SaneNative.open means failure.
	 */
	private int handle = -1;

	@Override
	public String getDescription() {
		return null;
	}

	@Override
	public OutputStream getOutputStream(boolean scan) {
		return null;
	}

	@Override
	public void close() {
		// Does nothing if open was never called or failed.
		if (handle >= 0) {
			SaneNative.close(handle);
		}
	}

	@Override
	public void open() throws SaneOpenErrorException {
		// skip the 7-character scheme prefix of the address
		handle = SaneNative.open(address.substring(7));
		if (handle < 0) {
			throw new SaneOpenErrorException();
		}
	}
	
	class SaneOpenErrorException extends Exception {
		
	}

}
