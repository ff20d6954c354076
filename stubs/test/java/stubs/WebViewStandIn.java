// Stands in for the platform's WebView engine, which Robolectric does not run: an http(s) page is
// fetched when loaded (its load then starts, reaches 100% and finishes, as the engine reports it),
// and saveWebArchive writes the fetched page as a one-part MHTML web archive, the page in
// quoted-printable as the engine writes it (encoded by Jakarta Mail).
package stubs;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import jakarta.mail.internet.MimeUtility;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class WebViewStandIn extends ShadowWebView {
    @RealObject
    private WebView webView;
    private String page;

    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
        page = null;
        if (!url.startsWith("http")) return;
        // The fetch and the client callbacks run synchronously inside loadUrl, and a failed fetch
        // reports nothing. The platform's WebView loads asynchronously and reports errors through
        // onReceivedError.
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(3000);
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                in.transferTo(body);
                page = body.toString(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            return;
        }
        if (getWebViewClient() != null) getWebViewClient().onPageStarted(webView, url, null);
        if (getWebChromeClient() != null) getWebChromeClient().onProgressChanged(webView, 100);
        if (getWebViewClient() != null) getWebViewClient().onPageFinished(webView, url);
    }

    @Implementation
    protected String getUrl() {
        return getLastLoadedUrl();
    }

    @Implementation
    protected void saveWebArchive(String basename, boolean autoname, ValueCallback<String> callback) {
        if (page == null) {
            callback.onReceiveValue(null);
            return;
        }
        ByteArrayOutputStream html = new ByteArrayOutputStream();
        // autoname is ignored and basename is always used as the file name. The platform treats
        // basename as a directory when autoname is true.
        try (FileOutputStream out = new FileOutputStream(new File(basename))) {
            try (OutputStream encoder = MimeUtility.encode(html, "quoted-printable")) {
                encoder.write(page.getBytes(StandardCharsets.UTF_8));
            }
            String archive = "MIME-Version: 1.0\r\nContent-Type: multipart/related; type=\"text/html\"; boundary=\"part\"\r\n\r\n"
                    + "--part\r\nContent-Type: text/html; charset=utf-8\r\nContent-Transfer-Encoding: quoted-printable\r\n"
                    + "Content-Location: " + getLastLoadedUrl() + "\r\n\r\n" + html + "\r\n--part--\r\n";
            out.write(archive.getBytes(StandardCharsets.UTF_8));
            callback.onReceiveValue(basename);
        } catch (Exception e) {
            callback.onReceiveValue(null);
        }
    }
}
