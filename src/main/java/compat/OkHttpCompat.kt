/*
 * Sets the connection specs an OkHttp client builder offers. Both lists keep MODERN_TLS first and
 * CLEARTEXT last. allowCompatibleTls adds COMPATIBLE_TLS between them.
 */
package compat

import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient

/**
 * Older Android versions lack some of the cipher suites and TLS versions that OkHttp's default
 * (modern) spec asks for. With allowCompatibleTls the client also offers the compatible spec.
 */
fun OkHttpClient.Builder.applyLegacyCompat(allowCompatibleTls: Boolean): OkHttpClient.Builder =
    if (allowCompatibleTls) {
        // CLEARTEXT stays in both lists, so plain http URLs still connect.
        connectionSpecs(listOf(ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS, ConnectionSpec.CLEARTEXT))
    } else {
        connectionSpecs(listOf(ConnectionSpec.MODERN_TLS, ConnectionSpec.CLEARTEXT))
    }
