/*
 * Sends one HTTP request at a time over HttpURLConnection and keeps its response for later reads.
 * A caller adds headers, form parameters or a raw body, calls get or post, then readResponse, and
 * afterwards reads status, message, length and body from the fields readResponse filled. Form
 * parameters take priority over a raw body when both are set, and reset() clears only the
 * per-request and response state.
 */
package com.torrofen.cloudapi.http;

import android.util.Pair;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;

public class DefaultHttpTransport implements HttpTransport {

	private HttpURLConnection connection = null;
	/**
	 * Used as both the connect and the read timeout, in milliseconds; 30000 is 30 seconds.
	 */
	private int timeout = 30000;
	private Collection<Pair<String, String>> headers;
	private byte[] body = null;
	private int responseCode = 0;
	/**
	 * Cache for getResponseBody; once set, the response stream has already been read and closed.
	 */
	private String responseBody = null;
	private String responseMessage = null;
	private InputStream responseStream = null;
	/**
	 * Copied from getContentLength, which HttpURLConnection reports as -1 when the length is
	 * unknown.
	 */
	private int contentLength = 0;

	@Override
	public final void get(String url) throws IOException {
		sendRequest(url, RequestMethod.GET);
	}

	@Override
	public void post(String url) throws IOException {
		sendRequest(url, RequestMethod.POST);
	}

	private enum RequestMethod {
		POST, GET, PUT, DELETE
	}

	private void sendRequest(String url, RequestMethod requestMethod) throws IOException {
		// A connection opens on the first send and on the first send after each reset, for that
		// send's url.
		if (connection == null) {
			connection = (HttpURLConnection) new URL(url).openConnection();
		}
		connection.setConnectTimeout(timeout);
		connection.setReadTimeout(timeout);

		// addRequestProperty appends, so a key given twice with different values is sent with both
		// values.
		if (headers != null) {
			for (Pair<String, String> pair : headers) {
				connection.addRequestProperty(pair.first, pair.second);
			}
		}

		connection.setRequestMethod(requestMethod.name());

		// With any form parameter present, body is ignored even if it was set.
		if (formParams != null && formParams.size() > 0) {
			connection.setDoOutput(true);
			writeFormBody();
		} else if (body != null) {
			connection.setDoOutput(true);
			connection.getOutputStream().write(body);
		}

		connection.connect();
	}

	/**
	 * Joins name=value pairs with '&', each side URL-encoded as UTF-8; for example (a, "b c") and
	 * (d, "&") give "a=b+c&d=%26".
	 */
	private void writeFormBody() throws IOException {
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		StringBuilder b = new StringBuilder();
		if (formParams != null) {
			boolean first = true;
			for (Pair<String, String> pair : formParams) {
				if (!first) {
					b.append('&');
				}
				b.append(URLEncoder.encode(pair.first, "UTF-8"));
				b.append('=');
				b.append(URLEncoder.encode(pair.second, "UTF-8"));
				first = false;
			}
		}
		connection.getOutputStream().write(b.toString().getBytes());
	}

	@Override
	public void readResponse() throws InterruptedIOException {
		// Without a send since the last reset this does nothing, and the fields stay as cleared.
		if (connection != null) {
			try {
				responseCode = connection.getResponseCode();
				responseMessage = connection.getResponseMessage();
				contentLength = connection.getContentLength();
				responseStream = connection.getInputStream();
			} catch (InterruptedIOException e) {
				throw e;
			} catch (Exception e) {
				if (responseCode == 0) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void setTimeout(int milliseconds) {
		this.timeout = milliseconds;
	}

	@Override
	public void reset() {
		clear();
	}

	protected ArrayList<Pair<String, String>> formParams;

	@Override
	public void addParameter(String name, String value) {
		if (formParams == null) {
			formParams = new ArrayList<Pair<String, String>>();
		}
		formParams.add(Pair.create(name, value));
	}

	@Override
	public void setBody(byte[] body) {
		this.body = body;
	}

	@Override
	public int getResponseCode() {
		return responseCode;
	}

	@Override
	public void addHeader(String key, String value) {
		if (headers == null) {
			headers = new ArrayList<Pair<String, String>>();
		}
		Pair<String, String> pair = Pair.create(key, value);
		// An identical key/value pair is stored once; the same key with a different value is kept
		// as a separate header.
		if (!headers.contains(pair)) {
			headers.add(pair);
		}
	}

	// Reads the whole response once and caches it for later calls
	@Override
	public String getResponseBody() {
		if (responseBody != null) {
			return responseBody;
		}

		if (responseStream == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(responseStream));
			String line = null;
			// Lines are joined without their terminators, so a body of "a\nb" becomes "ab".
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// After an IOException the partial text read so far is cached and returned, and the stream
		// is closed either way, so getResponseStream cannot be read again afterwards.
		responseBody = sb.toString();
		return responseBody;
	}

	@Override
	public String getResponseMessage() {
		return responseMessage;
	}

	@Override
	public int getContentLength() {
		return contentLength;
	}

	@Override
	public InputStream getResponseStream() {
		return responseStream;
	}

	/**
	 * Headers and form parameters are not reset here. The connection is dropped, so the next send
	 * opens its own.
	 */
	public void clear() {
		connection = null;
		body = null;
		responseCode = 0;
		contentLength = 0;
		responseMessage = null;
		responseStream = null;
		responseBody = null;
	}

}
