/*
 * Sends a SOAP request envelope as an HTTP POST and parses the reply into an answer envelope. The
 * request DOM is serialized into memory first and then written to a fresh connection with SOAP
 * headers. Only a 200 reply is parsed; any other status throws an IOException with the code and
 * message.
 */
package com.torrofen.printservice.data;


import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/** The business print service at its address: each action is posted as a SOAP request and its answer read. */
public class SoapService {
	private final String url;
	private final String userAgent;

	public SoapService(String url, String userAgent) {
		this.url = url;
		this.userAgent = userAgent;
	}

	public SoapEnvelope doAction(SoapEnvelope request) throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// The request is serialized fully before the connection opens, so an XML failure throws
		// without any network traffic.
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(request.document), new StreamResult(body));
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// Connect and read each wait at most 15 seconds, and a stalled server ends in a
		// SocketTimeoutException.
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(15000);
		// Enabling output makes HttpURLConnection send a POST.
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
		// The header is the service namespace followed by the action name.
		connection.setRequestProperty("SOAPAction", SoapEnvelope.SERVICE + request.action);
		connection.setRequestProperty("User-Agent", userAgent);
		try (OutputStream out = connection.getOutputStream()) {
			body.writeTo(out);
		}
		if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
			throw new IOException("HTTP error " + connection.getResponseCode() + " " + connection.getResponseMessage());
		}
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Namespace awareness is needed so the answer constructor's getElementsByTagNameNS lookup
		// finds the data element.
		factory.setNamespaceAware(true);
		try (InputStream in = connection.getInputStream()) {
			return new SoapEnvelope(factory.newDocumentBuilder().parse(in));
		}
	}
}
