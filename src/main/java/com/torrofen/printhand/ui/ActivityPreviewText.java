/*
 * Shows plain text in the print preview. onCreate opens a progress dialog tagged with a random id,
 * then reads the text on the render executor. It posts back through the UI handler to close that
 * dialog and hand a TextDocument to the preview. The text is the intent's data URI read line by
 * line, followed by any EXTRA_TEXT; the static starters build that intent.
 */
package com.torrofen.printhand.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import app.diagnostics.ContentSniffer;
import res.ResourceIds;
import res.drawableIds;
import app.print.layout.TextDocument;

import java.io.BufferedReader;
import java.io.InputStream;
import java.util.UUID;

import app.diagnostics.AppLog;

import uri.UriResolver;

public class ActivityPreviewText extends PrintPreviewActivity {
	
	@Override
	public void onCreate(Bundle data) {
		super.onCreate(data);
		defaultIcon = drawableIds.text_document;
		// The random id ties this dialog to the dismissProgress call in showText, so only this
		// task's dialog is closed.
		final String taskUuid = UUID.randomUUID().toString();
		showProgressDialog(taskUuid, getString(ResourceIds.loading));
		renderExecutor.execute(() -> loadText(taskUuid));
	}

	private void loadText(String taskUuid) {
		StringBuilder text = new StringBuilder();
		Uri uri = getIntent().getData();
		if (uri != null) {
			try {
				InputStream in = getContentResolver().openInputStream(uri);
				if (in != null) {
					// readLine drops each line ending, and a "\n" is re-added per line, so the
					// text ends with a newline whenever the URI had content.
					BufferedReader reader = new BufferedReader(ContentSniffer.openBomReader(in));
					try {
						String line;
						while ((line = reader.readLine()) != null) {
							text.append(line).append("\n");
						}
					} finally {
						reader.close();
					}
				}
			} catch (Exception e) {
				// A failed read is only logged; lines appended before the failure are kept and
				// still shown.
				AppLog.logError(e);
			}
		}
		// The extra is appended right after the file text with no separator; with neither a URI
		// nor an extra, an empty document is shown.
		CharSequence extra = getIntent().getCharSequenceExtra(Intent.EXTRA_TEXT);
		if (extra != null) {
			text.append(extra);
		}
		// Rendering must happen on the UI thread, so the finished builder is handed over through
		// uiHandler.
		uiHandler.post(() -> showText(taskUuid, uri, text));
	}

	private void showText(String taskUuid, Uri uri, StringBuilder text) {
		dismissProgress(taskUuid);
		if (uri != null) {
			documentName = UriResolver.resolveDisplayName(this, uri);
		}
		setPrintTask(new TextDocument(text.toString(), getSource()));
	}

	public static void start2(Context context, String requestId, Uri uri) {
		// Passing null text means the activity shows only what it reads from the URI.
		startWithText(context, requestId, uri, null);
	}

	public static void startWithText(Context context, String requestId, Uri uri,
			CharSequence text) {
		Intent intent = newIntent(context, ActivityPreviewText.class, requestId)
				.setData(uri).putExtra(Intent.EXTRA_TEXT, text);
		context.startActivity(intent);
	}
	
}
