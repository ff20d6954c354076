/*
 * Same behaviour as HttpUrlTransport under a second class name; only the constructor is its own.
 */
package com.torrofen.printservice.secure;

import android.content.Context;

/** The HTTP transport of newer Android versions; it makes its requests as HttpUrlTransport does. */
public class HttpClientTransport extends HttpUrlTransport {

	public HttpClientTransport(Context context) {
		super(context);
	}
}
