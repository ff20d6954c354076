/*
 * Abstract base that holds request settings and response state for HTTP transports, and create
 * chooses the concrete class. When SecureWrapper.isGoodDynamics is true, create loads a secure
 * class by reflection; otherwise it picks by Android API level. Callers set headers, params, body
 * and options, then call get, post or put. These are final and only reach logRequest, just as
 * getResponse only reaches logResponse; both hooks can be overridden, and here they only call the
 * disabled log. Response text is read once from responseStream and cached, and reset or close
 * clears the per-request state between uses.
 */
package com.torrofen.printservice.secure;

import android.content.Context;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

public abstract class HttpTransportBase {

	public static enum RequestMethod {
		POST, GET, PUT, DELETE
	}

	/**
	 * Created on the first addHeader call and holds at most one entry per name, e.g. adding
	 * Accept=a and then Accept=b keeps only a.
	 */
	protected ArrayList<Header> headers;

	/**
	 * Created on the first addParam call; repeated names are kept as separate pairs in insertion
	 * order.
	 */
	protected ArrayList<BasicNameValuePair> params;
	protected String redirectUrl;

	protected String userAgent, contentType, contentEncoding;
	protected InputStream responseStream, errorStream;
	protected OutputStream requestStream;

	protected String responseText, errorText, responseMessage;

	protected byte[] body;

	protected int statusCode, responseLength, timeout, retryCount;

	protected boolean aborted;

	protected Context context;

	protected File outputFile;

	protected Integer contentLength;

	/**
	 * Null means the caller never set the option; the constructor starts all of these as null.
	 */
	protected Boolean verifyHost, chunked, allowRedirects, useCache;

	private final boolean bufferResponse = false;
	private int instanceId;
	/**
	 * Shared by all instances and raised by each constructor. instanceId is overwritten after the
	 * increment, so the first instance ends with instanceId 1.
	 */
	protected static int instanceCount = 0;

	public final static HttpTransportBase create(Context context) {
		HttpTransportBase trans;
		if (SecureWrapper.isGoodDynamics()) {
			try {
				// Loaded by name so this class needs no compile-time link to the secure
				// implementation, which must expose a public constructor taking a Context.
				Class<?> clazz = Class.forName("com.torrofen.printservice.secure.HttpTransportGD");
				Constructor<?> cOne = clazz.getConstructor(new Class[] { Context.class });
				trans = (HttpTransportBase) cOne.newInstance(context);
				return trans;
			} catch (ClassNotFoundException ex) {
				ex.printStackTrace();
			} catch (NoSuchMethodException ex) {
				ex.printStackTrace();
			} catch (InstantiationException ex) {
				ex.printStackTrace();
			} catch (IllegalAccessException ex) {
				ex.printStackTrace();
			} catch (IllegalArgumentException ex) {
				ex.printStackTrace();
			} catch (InvocationTargetException ex) {
				ex.printStackTrace();
			}
			// Any reflection failure ends here with null instead of falling back to the plain
			// transports, so callers in secure mode must handle null.
			return null;
		}
		// API levels above GINGERBREAD_MR1 (10) get HttpClientTransport; level 10 and below get
		// HttpUrlTransport.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			return new HttpClientTransport(context);
		} else {
			return new HttpUrlTransport(context);
		}
	}

	public static HttpTransportBase getTransport(Context context) {
		return create(context);
	}

	public HttpTransportBase(Context context) {
		instanceId = instanceCount;

		aborted = false;
		// Timeout is in milliseconds, so the default is 30 seconds.
		timeout = 30 * 1000;
		useCache = null;
		allowRedirects = null;
		verifyHost = null;
		userAgent = null;
		retryCount = 0;
		chunked = null;
		contentLength = null;

		body = null;
		outputFile = null;

		statusCode = 0;

		responseText = null;
		errorText = null;

		contentType = null;

		responseLength = 0;

		responseStream = null;
		errorStream = null;
		requestStream = null;

		this.context = context;

		instanceCount++;
		instanceId = instanceCount;
	}

	public final void addParam(String name, String value) {
		if (params == null) {
			params = new ArrayList<BasicNameValuePair>();
		}
		params.add(new BasicNameValuePair(name, value));
	}

	/**
	 * Clears per-request state through reset, while headers, params, timeout, user agent and the
	 * other options are kept, so the same instance can send another request.
	 */
	public void close() {
		reset();
		log("connection has been closed");
	}

	/**
	 * This base version offers no request stream and returns null.
	 */
	public OutputStream openOutputStream() throws IOException {
		return null;
	}

	/**
	 * Returns null when there is no context, and an empty string when the package lookup throws.
	 */
	protected final String getAppVersion() {
		String version = "";
		if (context == null) {
			return null;
		}
		try {
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return version;
	}

	public final void get(String url) throws IOException {
		logRequest(url, RequestMethod.GET);
	}

	public final String getContentEncoding() {
		return contentEncoding;
	}

	public final String getContentType() {
		return contentType;
	}

	public final InputStream getResponseStream() {
		return responseStream;
	}

	public final int getResponseLength() {
		return responseLength;
	}

	public final int getStatusCode() {
		return statusCode;
	}

	/**
	 * An explicit user agent wins. Otherwise one is built from the package name and app version,
	 * e.g. package a.b at version 1.2 gives Android_PrintService_a.b_1.2.
	 */
	public final String getUserAgent() {
		if (userAgent != null) {
			return userAgent;
		}
		if (context == null) {
			return null;
		}
		return "Android_PrintService_" + context.getApplicationInfo().packageName + "_" + getAppVersion();
	}

	protected final void log(String mes) {
		// logging is disabled
	}

	protected void logRequest(String url, RequestMethod method) throws IOException {
		log(getClass().getSimpleName() + " " + method.toString() + ": " + url);
	}

	/** Waits for the response of the request made (the request is made by get, post or put). */
	public void getResponse() throws IOException {
		logResponse();
	}

	/**
	 * Only 200 counts here, unlike isSuccessful.
	 */
	public boolean isHttpOk() {
		return statusCode == 200;
	}

	public String getResponseData() {
		return readResponse();
	}

	public int getResponseCode() {
		return statusCode;
	}

	public String getResponseMessage() {
		return responseMessage;
	}

	public InputStream getInputStream() {
		return responseStream;
	}

	public final void addRequestProperty(String name, String value) {
		addHeader(name, value);
	}

	public void disconnect() {
		close();
	}

	public void logResponse() {
		log("get response");
		return;
	}

	public final void post(String urlString) throws IOException {
		logRequest(urlString, RequestMethod.POST);
	}

	public final void put(String url) throws IOException {
		logRequest(url, RequestMethod.PUT);
	}

	/**
	 * Leaves errorStream, errorText, responseMessage, headers, params and the aborted flag
	 * untouched.
	 */
	public void reset() {
		body = null;
		outputFile = null;
		statusCode = 0;
		responseLength = 0;
		contentType = null;
		responseStream = null;
		redirectUrl = null;
		contentEncoding = null;
		responseText = null;
		contentLength = null;
		chunked = null;
	}

	public final void addHeader(String name, String value) {
		if (headers == null) {
			headers = new ArrayList<Header>();
		}
		Header hh = new Header(name, value);
		if (!headers.contains(hh)) {
			headers.add(hh);
		}
	}

	public final void setAllowRedirects(boolean allow) {
		this.allowRedirects = allow;
	}

	public final void setBody(String entity) throws UnsupportedEncodingException {
		this.body = entity.getBytes("UTF-8");
	}

	public final void setBody(byte[] entity) {
		this.body = entity;
	}

	public void setChunked(Boolean chunked) {
		this.chunked = chunked;
	}

	public void setContentLength(int contentLength) {
		this.contentLength = contentLength;
	}

	public final void setOutputFile(File outputFile) {
		this.outputFile = outputFile;
	}

	public final void setRetryCount(Integer retryCount) {
		this.retryCount = retryCount;
	}

	public final void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public final void setUseCache(boolean useCache) {
		this.useCache = useCache;
	}

	public final void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	public final void setVerifyHost(Boolean verify) {
		this.verifyHost = verify;	
	}

	/**
	 * The length is cast to int and compared back, so a file of 2^31 bytes or more, e.g. 3 GB
	 * whose cast turns negative, throws instead of allocating a wrong-sized array. The file is
	 * closed even when reading fails.
	 */
	public static byte[] readFileBytes(File file) throws IOException {
		byte[] data;
		RandomAccessFile f = new RandomAccessFile(file, "r");
		try {
		    long longlen = f.length();
		    int len = (int) longlen;
		    if (len != longlen) throw new IOException("File size >= 2 GB");
		    data = new byte[len];
		    f.readFully(data);
		} finally {
		    f.close();
		}
		return data;
	}

	/**
	 * Only sets the flag; nothing in this class reads it.
	 */
	public final void abort() {
		aborted = true;
	}

	public boolean isSuccessful() {
		// Also treats 0 as success, which is the status before any response and right after reset.
		return statusCode == 200 || statusCode == 0;
	}

	public boolean isNotFound() {
		return statusCode == 404;
	}

	/**
	 * Reads the stream once and caches the text, so later calls return the cache after the reader
	 * has closed the stream. Lines are joined without separators, so a body of a, newline, b
	 * becomes ab, and the platform default charset is used. An IOException during the read leaves
	 * the partial text cached.
	 */
	public final String readResponse() {
		if (responseText != null) {
			return responseText;
		}
		if (responseStream == null) {
			return null;
		}
		String line;
		StringBuilder sb = new StringBuilder();
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(responseStream));
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		responseText = sb.toString();
		return responseText;
	}
	
	/**
	 * Mirrors readResponse for errorStream and caches into errorText, which reset does not clear.
	 */
	public final String readErrorResponse() {
		if (errorText != null) {
			return errorText;
		}
		if (errorStream == null) {
			return null;
		}
		String line;
		StringBuilder sb = new StringBuilder();
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(errorStream));
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		errorText = sb.toString();
		return errorText;
	}

	/**
	 * Equality and hash use only the name, which is how addHeader rejects a second header with the
	 * same name whatever its value.
	 */
	static class Header {
		public Header(String name, String value) {
			super();
			this.name = name;
			this.value = value;
		}

		public String name, value;

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			Header other = (Header) obj;
			if (name == null) {
				if (other.name != null)
					return false;
			} else if (!name.equals(other.name))
				return false;
			return true;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((name == null) ? 0 : name.hashCode());
			return result;
		}
	}
}
