/*
 * Sends HTTP requests through one HttpURLConnection that lives from the request until close. The
 * base class's request methods reach logRequest, which here also opens the connection, applies
 * timeout, redirect rule, user agent and headers, and sends any body at once. openOutputStream and
 * getResponse then work on that same connection, so neither may be called before a request was
 * made.
 */
package com.torrofen.printservice.secure;

import android.content.Context;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.http.message.BasicNameValuePair;

/**
 * The HTTP transport over HttpURLConnection: get, post and put open the request with the headers
 * and send the parameters (form-encoded, in the URL for get) or the body; with a content length set
 * the body is written to openOutputStream instead. getResponse reads the answer.
 */
public class HttpUrlTransport extends HttpTransportBase {
	/**
	 * Shared by logRequest, openOutputStream, getResponse and close; null until the first request.
	 */
	private HttpURLConnection connection;

	public HttpUrlTransport(Context context) {
		super(context);
	}

	@Override
	protected void logRequest(String url, RequestMethod method) throws IOException {
		super.logRequest(url, method);
		String form = form();
		if (method == RequestMethod.GET && !form.isEmpty()) {
			url += (url.contains("?") ? "&" : "?") + form;
		}
		connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(timeout);
		connection.setReadTimeout(timeout);
		connection.setRequestMethod(method.name());
		connection.setRequestProperty("User-Agent", getUserAgent());
		if (allowRedirects != null) {
			connection.setInstanceFollowRedirects(allowRedirects);
		}
		if (headers != null) {
			for (Header header : headers) {
				connection.setRequestProperty(header.name, header.value);
			}
		}
		// A set body wins; otherwise a non-GET sends the form; otherwise nothing is written now.
		byte[] content = body != null ? body : method != RequestMethod.GET && !form.isEmpty() ? form.getBytes("UTF-8") : null;
		if (content != null) {
			// The form type is set only for the form, so a caller's body keeps the Content-Type
			// its own headers give.
			if (body == null) {
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			}
			connection.setDoOutput(true);
			// Closing the stream right away ends the body, so the request is complete when this
			// method returns.
			try (OutputStream out = connection.getOutputStream()) {
				out.write(content);
			}
		} else if (contentLength != null) {
			connection.setDoOutput(true);
			// Without content but with a known length, the body is left for the caller to write
			// through openOutputStream.
			connection.setFixedLengthStreamingMode(contentLength);
		}
	}

	@Override
	public OutputStream openOutputStream() throws IOException {
		return connection.getOutputStream();
	}

	@Override
	public void getResponse() throws IOException {
		// Asking for the status sends the request if it has not gone yet and waits for the answer.
		statusCode = connection.getResponseCode();
		responseMessage = connection.getResponseMessage();
		contentType = connection.getContentType();
		contentEncoding = connection.getContentEncoding();
		responseLength = connection.getContentLength();
		// Below 400 the normal stream is read; from 400 on, the error stream, which
		// HttpURLConnection can give as null.
		if (statusCode < 400) {
			responseStream = connection.getInputStream();
		} else {
			errorStream = connection.getErrorStream();
		}
	}

	/**
	 * URLEncoder turns spaces into "+", and a null value is sent as the word "null".
	 */
	private String form() throws IOException {
		StringBuilder form = new StringBuilder();
		if (params != null) {
			for (BasicNameValuePair param : params) {
				if (form.length() > 0) {
					form.append('&');
				}
				form.append(URLEncoder.encode(param.getName(), "UTF-8")).append('=').append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
			}
		}
		return form.toString();
	}

	@Override
	public void close() {
		// The base class closes first, then the connection is dropped.
		super.close();
		if (connection != null) {
			connection.disconnect();
		}
	}
}
