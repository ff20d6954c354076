/*
 * Wraps one HttpURLConnection per instance: callers set request options through the setters, then
 * call get or post, which runs sendRequest to configure the connection, write any form parameters
 * or body, and connect. readResponse must follow to fill the status fields and inputStream, after
 * which getResponseText reads and caches the body as one string. disconnect drops the connection
 * and calls reset, which clears per-request state, while headers, timeout, doInput, doOutput and
 * userAgent carry over to the next request. For https URIs containing a fixed host fragment, a
 * custom TLS trust manager is installed before connecting.
 */
package com.torrofen.printhandutils.httptransport;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.message.BasicNameValuePair;

public class HttpTransport {

    private final boolean verbose = false;
    /**
     * Shared across all instances and bumped in the constructor, so instanceId is the construction
     * order, e.g. the third transport created gets 3.
     */
    protected static int instanceCount;
    private int instanceId;

    protected Context context;

    protected ArrayList<Header> headers;
    protected int bufferSize;
    /**
     * Milliseconds, applied to both the connect and the read timeout; the default 30000 is 30
     * seconds.
     */
    protected int timeout = 30000;

    public HttpTransport(Context context) {
        this.context = context;
        instanceCount++;
        instanceId = instanceCount;
    }

    public enum RequestMethod {POST, GET, PUT, DELETE}

    ;

    /**
     * Loads the whole file into memory; the file is closed in the finally block even when the size
     * check or the read fails.
     */
    public static byte[] readFileBytes(File file) throws IOException {
        byte[] result;
        RandomAccessFile raf = new RandomAccessFile(file, "r");
        try {
            long fileLength = raf.length();
            // The int cast keeps only the low 32 bits, so any length above Integer.MAX_VALUE fails
            // the comparison, e.g. 2147483648 casts to -2147483648.
            if ((int) fileLength != fileLength)
                throw new IOException("File size >= 2 GB");

            result = new byte[(int) fileLength];
            raf.readFully(result);
        } finally {
            raf.close();
        }
        return result;
    }

    public final int getResponseCode() {
        return responseCode;
    }

    public final void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public final void setBodyFile(File bodyFile) {
        this.bodyFile = bodyFile;
    }

    /**
     * Created lazily by sendRequest and cleared only by disconnect, so calling sendRequest again
     * without disconnect reuses this connection and the new uri no longer changes the target.
     */
    private HttpURLConnection connection;

    protected void sendRequest(String uri, RequestMethod method) throws IOException {

        log(getClass().getSimpleName() + " " + method.toString() + ": " + uri);

        if (connection == null) {
            URL url = new URL(uri);
            connection = (HttpURLConnection) url.openConnection();
        }

        // The test is a plain substring match on the whole uri string, so the fragment may appear
        // in the host, path or query.
        if (connection instanceof HttpsURLConnection && uri.contains("service.example")) {
            SSLContext sc;
            try {
                X509TrustManager tm = new X509TrustManager() {

                    @Override
                    public void checkClientTrusted(X509Certificate[] arg0,
                                                   String arg1) throws CertificateException {
                        if (!uri.contains("service.example")) {
                            throw new CertificateException("Not Trusted");
                        }
                    }

                    @Override
                    public void checkServerTrusted(X509Certificate[] arg0,
                                                   String arg1) throws CertificateException {
                        // The uri captured here is the sendRequest argument, so the same substring
                        // test is repeated at handshake time.
                        if (!uri.contains("service.example")) {
                            throw new CertificateException("Not Trusted");
                        }
                        // Delegates to the first X509TrustManager of the platform default factory,
                        // initialised with a null KeyStore so the system trust store is used; its
                        // success returns immediately, its exception propagates.
                        try {
                            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                            tmf.init((KeyStore) null);
                            for (TrustManager t : tmf.getTrustManagers()) {
                                if (t instanceof X509TrustManager) {
                                    ((X509TrustManager) t).checkServerTrusted(arg0, arg1);
                                    return;
                                }
                            }
                        } catch (NoSuchAlgorithmException | KeyStoreException e) {
                            throw new CertificateException("Not Trusted", e);
                        }
                        // Reached only when the default factory offers no X509TrustManager.
                        throw new CertificateException("Not Trusted");
                    }

                    @Override
                    public X509Certificate[] getAcceptedIssuers() {
                        return new X509Certificate[0];
                    }
                };

                // The context holds only the trust manager above and no key managers, so no client
                // certificate is offered; if setup fails the error is printed and the connection
                // keeps its default socket factory.
                sc = SSLContext.getInstance("TLS");
                sc.init(null, new TrustManager[]{tm}, new SecureRandom());

                ((HttpsURLConnection) connection).setSSLSocketFactory(sc
                        .getSocketFactory());
            } catch (NoSuchAlgorithmException | KeyManagementException e) {
                e.printStackTrace();
            }

        }

        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        // A null Boolean or Integer option means it was never set, and the connection default is
        // left untouched.
        if (doInput != null) {
            log("doInput: " + doInput);
            connection.setDoInput(doInput);
        }

        if (doOutput != null) {
            log("doOutput: " + doOutput);
            connection.setDoOutput(doOutput);
        }

        // Applied in insertion order; addHeader already keeps at most one entry per name.
        if (headers != null) {
            for (Header header : headers) {
                log("Header: " + header.name + " = " + header.value);
                connection.addRequestProperty(header.name, header.value);
            }
        }

        connection.setRequestMethod(method.name());

        // An explicit userAgent wins; otherwise one is built from the context, and with no context
        // no User-Agent is set.
        if (getUserAgent() != null)
            connection.setRequestProperty("User-Agent", getUserAgent());

        if (followRedirects != null) {
            log("instanceFollowRedirects: " + followRedirects);
            connection.setInstanceFollowRedirects(followRedirects);
        }

        // With fixed-length streaming the bytes written below must total exactly this count, or
        // HttpURLConnection fails the write.
        if (fixedLength != null) {
            log("fixedLengthStreamingMod: " + fixedLength);
            connection.setFixedLengthStreamingMode(fixedLength);
        }

        // The file is read only for POST and replaces any body set through setBody or
        // setBodyString; for GET it is ignored.
        if (bodyFile != null && method.equals(RequestMethod.POST))
            body = readFileBytes(bodyFile);

        // Form parameters take precedence: when both params and body are set, only the params are
        // written, and output is forced on even if setDoOutput(false) was called.
        if (params != null && params.size() > 0) {
            for (BasicNameValuePair pair : params) {
                log(pair.getName() + "=" + pair.getValue());
            }
            connection.setDoOutput(true);
            writeFormParams();
        } else if (body != null) {
            log("Write request bytes " + body.length);
            connection.setDoOutput(true);
            writeBody(body);
        }

        // Writing a body already opens the connection through getOutputStream, in which case this
        // call has no further effect.
        connection.connect();
    }

    /**
     * Headers compare by name only, so a second call with an existing name is dropped and the
     * first value is kept, e.g. Accept=a then Accept=b sends a.
     */
    public final void addHeader(String name, String value) {
        if (headers == null)
            headers = new ArrayList<Header>();

        Header header = new Header(name, value);
        if (!headers.contains(header))
            headers.add(header);

    }

    public final void setDoInput(boolean doInput) {
        this.doInput = doInput;
    }

    public final void setBody(byte[] body) {
        this.body = body;
    }

    /**
     * Zero means no status has been read yet; reset returns it to zero.
     */
    protected int responseCode = 0;
    protected Boolean doInput = null;
    protected Boolean doOutput = null;
    protected Boolean useCaches = null;
    protected String userAgent = null;
    protected Boolean followRedirects = null;
    protected Integer fixedLength = null;
    protected byte[] body = null;
    protected String responseText = null;
    protected String errorText = null;
    protected File bodyFile = null;

    public final void setUseCaches(Boolean useCaches) {
        this.useCaches = useCaches;
    }

    public final void setBufferSize(Integer bufferSize) {
        this.bufferSize = bufferSize;
    }

    public final void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    protected String responseMessage;
    protected int contentLength = 0;

    protected InputStream inputStream = null;
    protected InputStream errorStream = null;
    protected OutputStream outputStream = null;

    public final String getResponseMessage() {
        return responseMessage;
    }

    public void setFixedLengthStreamingMode(int contentLength) {
        this.fixedLength = contentLength;
    }

    public void setFollowRedirects(Boolean followRedirects) {
        this.followRedirects = followRedirects;
    }

    /**
     * Stores the string as UTF-8 bytes, replacing any earlier body.
     */
    public final void setBodyString(String body) throws UnsupportedEncodingException {
        this.body = body.getBytes("UTF-8");
    }

    /**
     * equals and hashCode both use only the name, case-sensitively, so two headers with different
     * values are equal when their names match.
     */
    static class Header {
        public Header(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public String name;
        public String value;

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((name == null) ? 0 : name.hashCode());
            return result;
        }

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

    }

    protected ArrayList<BasicNameValuePair> params;

    /**
     * Unlike addHeader there is no de-duplication: repeated names are kept and sent in insertion
     * order.
     */
    public final void addParam(String name, String value) {
        if (params == null)
            params = new ArrayList<BasicNameValuePair>();

        params.add(new BasicNameValuePair(name, value));
    }

    public final void setDoOutput(boolean doOutput) {
        this.doOutput = doOutput;
    }

    protected void writeBody(byte[] body) throws IOException {

        OutputStream os = connection.getOutputStream();
        os.write(body);
    }

    public final int getContentLength() {
        return contentLength;
    }

    public final void get(String uri) throws IOException {

        sendRequest(uri, RequestMethod.GET);
    }

    public final InputStream getInputStream() {
        return inputStream;
    }

    public final void post(String uri) throws IOException {

        sendRequest(uri, RequestMethod.POST);
    }

    /**
     * Switches the method to POST before returning the stream; it needs a connection created by an
     * earlier sendRequest.
     */
    public OutputStream getOutputStream() throws IOException {
        if (!"POST".equalsIgnoreCase(connection.getRequestMethod())) {
            connection.setRequestMethod("POST");
        }
        return connection.getOutputStream();
    }

    /**
     * The body is empty, so log calls only build their message strings.
     */
    protected final void log(String s) {
    }

    protected String contentEncoding;

    public final String getContentType() {
        return contentType;
    }

    /**
     * The derived form is Android_PrintService_ plus the package name, an underscore and the
     * version name, e.g. package p with version 1.2 gives Android_PrintService_p_1.2.
     */
    public final String getUserAgent() {
        if (userAgent != null)
            return userAgent;
        if (context == null)
            return null;
        return "Android_PrintService_" + context.getApplicationInfo().packageName + "_" + getAppVersion();
    }

    /**
     * Returns an empty string when the package lookup throws, and null without a context.
     */
    protected final String getAppVersion() {
        if (context == null)
            return null;

        String version = "";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return version;
    }

    /**
     * HttpURLConnection.getInputStream throws for error statuses, so after a 4xx or 5xx reply the
     * status fields are filled but inputStream stays null.
     */
    public void readResponse() {
        log("get response");

        if (connection != null) {
            try {
                responseCode = connection.getResponseCode();
                responseMessage = connection.getResponseMessage();
                contentLength = connection.getContentLength();
                contentEncoding = connection.getContentEncoding();
                contentType = connection.getContentType();

                inputStream = connection.getInputStream();
            } catch (Exception e) {
                // A nonzero code means the server answered, so the stack trace is printed only
                // when the failure came before any status was read.
                if (responseCode == 0)
                    e.printStackTrace();
            } finally {
                log("Response from server " + responseCode + " " + responseMessage + "; " +
                        "contentEncoding: " + contentEncoding + "; " +
                        "contentType: " + contentType + "; " +
                        " contentLength: " + contentLength);
            }
        }
    }

    public void disconnect() {
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }

        reset();

        log("connection has been closed");
    }

    /**
     * Clearing responseText makes getResponseText read the stream again after the next
     * readResponse instead of returning the old cached text.
     */
    public void reset() {
        body = null;
        bodyFile = null;
        responseCode = 0;
        contentLength = 0;
        responseMessage = null;
        inputStream = null;
        contentEncoding = null;
        contentType = null;
        responseText = null;
        fixedLength = null;
        followRedirects = null;
        params = null;
    }

    protected String contentType;

    /**
     * The first call consumes and closes inputStream, and later calls return the cached string.
     */
    public final String getResponseText() {
        if (responseText != null)
            return responseText;
        if (inputStream == null)
            return null;

        StringBuilder contents = new StringBuilder();

        BufferedReader br = null;
        try {
            // InputStreamReader here uses the platform default charset, not the charset from
            // contentType.
            br = new BufferedReader(new InputStreamReader(inputStream));

            String line;

            // readLine strips line terminators and nothing is re-added, so a body of a, newline, b
            // becomes ab.
            while ((line = br.readLine()) != null)
                contents.append(line);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (br != null)
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }

        // After an IOException the text read so far is cached as the result.
        responseText = contents.toString();

        return responseText;
    }

    /**
     * A code of zero also counts as success, so this is true before readResponse has obtained a
     * status; other 2xx codes such as 201 return false.
     */
    public boolean isSuccess() {
        return responseCode == HttpURLConnection.HTTP_OK || responseCode == 0;
    }

    public boolean isNotFound() {
        return responseCode == HttpURLConnection.HTTP_NOT_FOUND;
    }


    /**
     * Builds an application/x-www-form-urlencoded body, e.g. pairs (a b, x&y) and (c, d) become
     * a+b=x%26y&c=d.
     */
    protected void writeFormParams() throws IOException {
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

        StringBuilder paramBuilder = new StringBuilder();

        boolean first = true;

        if (params != null) {
            // Loop through the params adding to the string builder
            for (BasicNameValuePair p : params) {
                if (!first) {
                    paramBuilder.append('&');
                }

                paramBuilder.append(URLEncoder.encode(p.getName(), "UTF-8"));
                paramBuilder.append('=');
                paramBuilder.append(URLEncoder.encode(p.getValue(), "UTF-8"));

                first = false;
            }
        }

        // URLEncoder output is pure ASCII, so the default charset used by getBytes does not change
        // the bytes.
        writeBody(paramBuilder.toString().getBytes());
    }
}
