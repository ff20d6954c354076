/*
 * Carries what the business print service needs to send a job: the printer's element, the session
 * token and the user agent. For each page the driver calls getPostConnection, which starts an HTTP
 * post with the job, page and token headers, then writes the page through getOutputStream, which
 * returns that post's stream. getOutputStream therefore needs getPostConnection first.
 */
package com.torrofen.printservice.transports;

import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.secure.HttpTransportBase;

import java.io.IOException;
import java.io.OutputStream;

import org.w3c.dom.Element;

/**
 * The business print service's transport: the printer's element from the server, the session's
 * token, and each page posted to the job's upload address (getPostConnection opens the post, whose
 * body the driver writes to getOutputStream).
 */
public class TransportBusiness extends Transport {
	private final String userAgent;
	private final String token;
	private final Element data;
	/**
	 * The current page's post; each getPostConnection replaces it.
	 */
	private HttpTransportBase post;

	public TransportBusiness(String id, String address, String userAgent, String token, Element data) {
		super(id, address);
		this.userAgent = userAgent;
		this.token = token;
		this.data = data;
	}

	public Element getData() {
		return data;
	}

	public String getToken() {
		return token;
	}

	/** Opens the post of one page (page of total, counted from 0) of the job, whose body has this length. */
	public HttpTransportBase getPostConnection(String jobId, int page, int total, String postAddress, int length) throws IOException {
		post = HttpTransportBase.getTransport(PrintersManager.context);
		post.setUserAgent(userAgent);
		post.addHeader("PA-Job", jobId);
		// Pages are sent counted from 1: page 0 of 3 gives "1/3".
		post.addHeader("PA-Page", (page + 1) + "/" + total);
		post.addHeader("PA-Token", token);
		// With a length and no body, HttpUrlTransport leaves the body open for openOutputStream.
		post.setContentLength(length);
		post.post(postAddress);
		return post;
	}

	@Override
	public OutputStream getOutputStream(boolean scan) throws IOException {
		return post.openOutputStream();
	}

	@Override
	public String getError() {
		return null;
	}
}
