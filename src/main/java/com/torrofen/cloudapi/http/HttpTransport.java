/*
 * The request is built up on the object itself, so calls must run in order: headers, parameters or
 * body, then get or post, readResponse, and only then the response getters; reset clears the last
 * response before the next exchange, and one instance serves one exchange at a time.
 */
package com.torrofen.cloudapi.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

/**
 * One HTTP exchange at a time: set headers, parameters or a body, send with get or post, then
 * read the response.
 */
public interface HttpTransport {

	void get(String url) throws IOException;

	void post(String url) throws IOException;

	/** Reads status, length and body stream of the response to the last request. */
	void readResponse() throws InterruptedIOException;

	/**
	 * In milliseconds, matching the parameter name.
	 */
	void setTimeout(int milliseconds);

	/** Forgets the response and body of the last request. */
	void reset();

	/** Adds a form parameter, sent URL-encoded as the request body. */
	void addParameter(String name, String value);

	void setBody(byte[] body);

	int getResponseCode();

	void addHeader(String key, String value);

	String getResponseBody();

	String getResponseMessage();

	int getContentLength();

	InputStream getResponseStream();
}
