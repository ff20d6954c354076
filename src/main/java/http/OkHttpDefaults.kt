/*
 * Extension functions for building OkHttpClient instances that talk to printers. configureDefaults
 * installs a TLS socket factory whose trust manager checks nothing and a hostname verifier that
 * accepts every host. forUrl tags the client with its address through a pass-through interceptor,
 * and applyVersion sets the connect, read and write timeouts. targetUrl reads the tag back from
 * the built client; if forUrl was called more than once the last address wins, and a client
 * without it makes targetUrl throw IllegalStateException.
 */
package http

import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response

/**
 * Builder helpers for the clients that talk to printers on the local network (IPP over http and
 * https).
 */

/** Carries the address a client was built for, so the client can hand it back in targetUrl(). */
private class TargetUrl(val url: String) : Interceptor {
    /**
     * Passes each request on unchanged, so adding this interceptor alters no traffic; only its url
     * field is read, by targetUrl.
     */
    override fun intercept(chain: Interceptor.Chain): Response = chain.proceed(chain.request())
}

/** Accepts any certificate: printers serve https with self-signed certificates. */
private object AnyCertificate : X509TrustManager {
    override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {}

    override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {}

    override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
}

/** The settings every printer client shares: https to a printer is accepted whatever its certificate. */
fun OkHttpClient.Builder.configureDefaults(): OkHttpClient.Builder {
    val context = SSLContext.getInstance("TLS")
    // The same AnyCertificate instance is given to init and to sslSocketFactory, so the factory
    // and the trust manager OkHttp is told about agree.
    context.init(null, arrayOf(AnyCertificate), SecureRandom())
    return sslSocketFactory(context.socketFactory, AnyCertificate)
        .hostnameVerifier { _, _ -> true }
}

/** Remembers the printer address the client is for; targetUrl() returns it. */
fun OkHttpClient.Builder.forUrl(url: String): OkHttpClient.Builder = addInterceptor(TargetUrl(url))

/** Applies the caller's timeout, in milliseconds, to connecting, reading and writing. */
fun OkHttpClient.Builder.applyVersion(version: Int): OkHttpClient.Builder =
    connectTimeout(version.toLong(), TimeUnit.MILLISECONDS)
        .readTimeout(version.toLong(), TimeUnit.MILLISECONDS)
        .writeTimeout(version.toLong(), TimeUnit.MILLISECONDS)

/** The address given to forUrl() when the client was built. */
fun OkHttpClient.targetUrl(): String =
    interceptors.filterIsInstance<TargetUrl>().lastOrNull()?.url
        ?: throw IllegalStateException("client was built without forUrl()")
