/*
 * Holds an address set by open and fetches it with a GET when execute is called, so open must come
 * first.
 */
package com.torrofen.net.http;

import android.content.Context;

import com.torrofen.printservice.secure.HttpUrlTransport;

import java.io.IOException;

/** A GET of one address over the app's HTTP transport: open names the address, execute sends it and reads the answer. */
public class HttpRequest extends HttpUrlTransport {
    /**
     * Stays null until open is called.
     */
    private String url;

    public HttpRequest(Context context) {
        super(context);
    }

    public void open(String url) {
        this.url = url;
    }

    public void execute() throws IOException {
        get(url);
        getResponse();
    }
}
