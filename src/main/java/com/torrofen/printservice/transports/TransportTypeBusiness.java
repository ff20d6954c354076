/*
 * Describes a business-service printer and builds its transport on demand. The constructor turns
 * the printer's element into XML text, and createTransport parses that text back into a fresh
 * element for each new TransportBusiness, passing on the id, connection string, user agent and
 * token.
 */
package com.torrofen.printservice.transports;

import com.torrofen.printhandutils.XmlUtils;
import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.core.transporttype.TransportType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;

/** A printer of the business print service: its address, the session's token and the printer's element from the server. */
public class TransportTypeBusiness extends TransportType {
	private final String userAgent;
	private final String token;
	/** The printer's element, kept as text so the printer can be saved. */
	private final String printer;

	public TransportTypeBusiness(String id, String connectionString, String userAgent, String token, Element printer) {
		super(id, connectionString);
		name = "Business";
		this.userAgent = userAgent;
		this.token = token;
		ByteArrayOutputStream xml = new ByteArrayOutputStream();
		try {
			// Serialising with default settings; any failure becomes an IllegalArgumentException,
			// so a printer whose element cannot be written is never created.
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(printer), new StreamResult(xml));
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
		// Decoded as UTF-8, the transformer's default output encoding for XML.
		this.printer = new String(xml.toByteArray(), StandardCharsets.UTF_8);
	}

	@Override
	public Transport createTransport() {
		try {
			// A new parse for every transport, so each one gets its own element and none shares a
			// DOM node.
			Element element = XmlUtils.parse(new ByteArrayInputStream(printer.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
			return new TransportBusiness(id, connectionString, userAgent, token, element);
		} catch (Exception e) {
			// A parse failure surfaces as an IllegalStateException rather than a checked
			// exception.
			throw new IllegalStateException(e);
		}
	}
}
