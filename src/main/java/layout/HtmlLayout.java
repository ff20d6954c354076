/*
 * Lays out HTML as plain text. loadHtml takes the given body, or reads the base URL through the
 * content resolver and unwraps a multipart/related archive to its text/html part. fillContent
 * strips head, style and script elements, converts the rest with Html.fromHtml and draws it as one
 * text block.
 */
package layout;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Html;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeMessage;

import app.diagnostics.AppLog;
import app.print.layout.PageLayout;

/**
 * A print task over an HTML document: the body given, or else the document at the base URL, laid
 * out as the text a reader sees (paragraphs, line breaks and lists as HTML renders them; not the
 * head, style sheets or scripts) in columns and pages.
 */
public class HtmlLayout extends PageLayout {
    private final Context context;
    private final String html;
    private final String baseUrl;

    public HtmlLayout(Context context, String html, String baseUrl, String source) {
        super(source);
        this.context = context;
        this.html = html;
        this.baseUrl = baseUrl;
    }

    @Override
    public AppLog.Options.Content getContent() {
        return null;
    }

    @Override
    public String getId() {
        return "html";
    }

    @Override
    public String getType() {
        return "HTML";
    }

    /**
     * The body, or the document read from the base URL; of a saved web page (a MIME
     * multipart/related archive, as WebView.saveWebArchive writes it) its HTML part, with its
     * transfer encoding undone. An unreadable document reads as empty.
     */
    private String loadHtml() {
        // A given body wins over the base URL; with neither, the text is empty.
        if (html != null || baseUrl == null) {
            return html != null ? html : "";
        }
        StringBuilder result = new StringBuilder();
        try (InputStream in = context.getContentResolver().openInputStream(Uri.parse(baseUrl))) {
            // Reading line by line turns every line ending into \n, and the bytes are decoded as
            // UTF-8.
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                result.append(line).append("\n");
            }
            // The text is reparsed as a MIME message. A plain HTML file is not multipart/related,
            // so the loop is skipped and the raw text is returned.
            MimeMessage archive = new MimeMessage(null, new ByteArrayInputStream(result.toString().getBytes("UTF-8")));
            if (archive.isMimeType("multipart/related")) {
                Multipart parts = (Multipart) archive.getContent();
                for (int i = 0; i < parts.getCount(); i++) {
                    if (parts.getBodyPart(i).isMimeType("text/html")) {
                        return (String) parts.getBodyPart(i).getContent();
                    }
                }
            }
        } catch (Exception e) {
            // If reading or parsing fails partway, whatever was read so far is still returned
            // below.
            AppLog.error(e);
        }
        return result.toString();
    }

    @Override
    protected void fillContent(PageDrawer pageDrawer) {
        // The pattern is case-insensitive and dot-all, so it removes each opening tag through its
        // matching closing tag across lines. <SCRIPT>x</script> is removed because the \1
        // back-reference also matches without regard to case.
        String page = loadHtml().replaceAll("(?is)<(head|style|script)\\b.*?</\\1\\s*>", "");
        // trim removes the leading and trailing blank lines that fromHtml leaves around block
        // elements.
        String text = Html.fromHtml(page, Html.FROM_HTML_MODE_LEGACY).toString().trim();
        pageDrawer.drawText(text, 12, Typeface.NORMAL, 0);
    }
}
