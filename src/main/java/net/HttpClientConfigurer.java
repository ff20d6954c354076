/*
 * Sets the connection specs on an OkHttp builder for a retry; callers pass their builder and keep
 * building from the one returned.
 */
package net;

import java.util.Arrays;

import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;

/** Widens what an HTTP client accepts when a download failed on the TLS handshake. */
public final class HttpClientConfigurer {
    private HttpClientConfigurer() {
    }

    /**
     * Lets the client fall back to the older TLS versions and cipher suites (and plain HTTP), so a
     * server that only speaks those can still be reached on the retry.
     */
    public static OkHttpClient.Builder configure(OkHttpClient.Builder builder) {
        // Replaces the builder's connection specs with these three and returns the same builder,
        // so the call can be chained.
        return builder.connectionSpecs(Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS, ConnectionSpec.CLEARTEXT));
    }
}
