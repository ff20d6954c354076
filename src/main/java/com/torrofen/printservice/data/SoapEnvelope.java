/*
 * Builds and reads the DOM of a SOAP message. The request constructor nests the action, parameter
 * and data elements under Envelope and Body, and the answer constructor finds the data element in
 * a parsed reply. SoapService serializes the document and takes the action for its SOAPAction
 * header.
 */
package com.torrofen.printservice.data;

import com.torrofen.printhandutils.XmlUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A SOAP message of the business print service: Envelope/Body/{action}/{param}/{data}. A request
 * is built from its action; the data element holds the call's content. An answer is read from the
 * server's document, whose data element holds the result.
 */
public class SoapEnvelope {
	static final String SOAP = "http://schemas.xmlsoap.org/soap/envelope/";
	static final String SERVICE = "http://www.soapservice.example/";

	/**
	 * The action is null for an answer, so only request envelopes carry a SOAPAction.
	 */
	final String action;
	final Document document;
	private final Element data;

	public SoapEnvelope(String action, String param, String data) throws Exception {
		this.action = action;
		document = XmlUtils.newDocument();
		Element envelope = document.createElementNS(SOAP, "soap:Envelope");
		document.appendChild(envelope);
		Element body = document.createElementNS(SOAP, "soap:Body");
		envelope.appendChild(body);
		// The action name both names this element and, through SoapService, forms the SOAPAction
		// header.
		Element call = document.createElementNS(SERVICE, action);
		body.appendChild(call);
		Element parameter = document.createElementNS(SERVICE, param);
		call.appendChild(parameter);
		// The data element is kept so callers can fill it through getDataRoot before sending.
		this.data = document.createElementNS(SERVICE, data);
		parameter.appendChild(this.data);
	}

	/** The answer in this document: its first "data" element. */
	SoapEnvelope(Document answer) {
		this.action = null;
		this.document = answer;
		// The wildcard namespace matches a "data" element in any namespace. If the reply has none,
		// item(0) is null and getDataRoot returns null. This lookup needs a namespace-aware parse.
		Node found = answer.getElementsByTagNameNS("*", "data").item(0);
		this.data = (Element) found;
	}

	public Element getDataRoot() {
		return data;
	}
}
