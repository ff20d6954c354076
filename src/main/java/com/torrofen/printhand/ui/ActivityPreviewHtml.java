/*
 * Renders HTML for printing, taken from a content URI in the intent data or from HTML or text
 * extras. onCreate reads the title and subtitle extras, shows a progress dialog keyed by a new
 * UUID and runs loadHtmlContent on renderExecutor. That method works out a base URL and the HTML
 * body, then posts showHtmlPreview to uiHandler, which closes the dialog and installs an
 * HtmlLayout.
 */
package com.torrofen.printhand.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.UUID;

import menu.drawableIds;
import menu.ResourceIds;

import layout.HtmlLayout;

import uri.UriResolver;

import app.diagnostics.AppLog;

public class ActivityPreviewHtml extends PrintPreviewActivity {

    private void showHtmlPreview(String progressUuid, Uri originalUri, String htmlBody, String baseUrl) {
        dismissProgress(progressUuid);

        // A title from the "title" extra wins; the display name of the source URI is only a
        // fallback, and with neither documentName stays null.
        if (documentName == null && originalUri != null) {
            documentName = UriResolver.resolveDisplayName(this, originalUri);
        }

        setPrintTask(new HtmlLayout(getApplication(), htmlBody, baseUrl, getSource()));
    }

    private void loadHtmlContent(String progressUuid) {
        Uri sourceUri = getIntent().getData();
        String baseUrl = null;

        if (sourceUri != null) {
            // A URI whose path contains this app's package name is used as the base URL directly;
            // any other is copied into the cache first.
            if (sourceUri.getPath() != null && sourceUri.getPath().contains(getPackageName())) {
                baseUrl = sourceUri.toString();
            } else {
                // Foreign content is copied into the cache so it can be loaded by file URL
                File localFile = new File(getExternalCacheDir(), "html_" + System.currentTimeMillis() + ".html");
                try {
                    // Copies line by line, so every line ends in "\n" whatever the source used;
                    // the finally closes both streams even when reading fails.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(getContentResolver().openInputStream(sourceUri)));
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(localFile)));
                    try {
                        String line;
                        while ((line = reader.readLine()) != null) {
                            writer.append(line).append("\n");
                        }
                    } finally {
                        reader.close();
                        writer.close();
                    }
                } catch (Exception e) {
                    AppLog.error(e);
                }
                baseUrl = "file://" + localFile.getAbsolutePath();
            }
        }

        // EXTRA_HTML_TEXT is tried first; otherwise EXTRA_TEXT is converted with Html.toHtml when
        // it carries spans and used as plain text when not; with neither, the body stays null.
        String htmlBody = getIntent().getStringExtra(Intent.EXTRA_HTML_TEXT);
        if (htmlBody == null) {
            CharSequence textExtra = getIntent().getCharSequenceExtra(Intent.EXTRA_TEXT);
            if (textExtra instanceof Spanned) {
                htmlBody = Html.toHtml((Spanned) textExtra);
            } else if (textExtra != null) {
                htmlBody = textExtra.toString();
            }
        }

        // Final copies are needed because htmlBody and baseUrl are reassigned above and a lambda
        // can only capture effectively final locals.
        final String html = htmlBody;
        final String url = baseUrl;
        uiHandler.post(() -> showHtmlPreview(progressUuid, sourceUri, html, url));
    }

    public static void startHtmlPreview(Context context, String progressUuid, Uri uri) {
        startHtmlPreviewWithTitle(context, progressUuid, null, uri);
    }

    /**
     * A null title leaves documentName null in onCreate, so the preview falls back to the URI's
     * display name.
     */
    public static void startHtmlPreviewWithTitle(Context context, String progressUuid, String title, Uri uri) {
        Intent intent = PrintPreviewActivity.newIntent(context, ActivityPreviewHtml.class, progressUuid);
        context.startActivity(intent.setData(uri).putExtra("title", title));
    }

    /** Shows HTML given as text (a mail as the conversation screen renders it), with its title and the line under it. */
    public static void launch(Context context, String progressUuid, String source, String title, String subtitle, String html) {
        // No data URI is set, so loadHtmlContent skips the copy, keeps a null base URL and works
        // from the HTML extra alone.
        Intent intent = PrintPreviewActivity.newIntent(context, ActivityPreviewHtml.class, source);
        context.startActivity(intent.putExtra("title", title).putExtra("subtitle", subtitle).putExtra(Intent.EXTRA_HTML_TEXT, html));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        defaultIcon = drawableIds.iconHtml;
        documentName = getIntent().getStringExtra("title");
        subtitle = getIntent().getStringExtra("subtitle");
        final String progressUuid = UUID.randomUUID().toString();
        showProgressDialog(progressUuid, getString(ResourceIds.loadingMessage));
        renderExecutor.execute(() -> loadHtmlContent(progressUuid));
    }
}
