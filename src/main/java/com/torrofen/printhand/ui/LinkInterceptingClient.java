/*
 * Intercepts every link tapped in the conversation WebView. Links under the fragment's baseUrl are
 * attachment links. Their query gives the index, content type and size, and an
 * AttachmentDownloader is started with a fresh progress entry. Any other link is offered to
 * outside apps through a chooser.
 */
package com.torrofen.printhand.ui;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import res.StringIds;

import java.util.UUID;

import app.diagnostics.AppLog;

class LinkInterceptingClient extends WebViewClient {
	final FragmentEmailConversation fragment;

	LinkInterceptingClient(FragmentEmailConversation fragment) {
		this.fragment = fragment;
	}

	public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
		try {
			if (url.startsWith(fragment.baseUrl)) {
				Uri u = Uri.parse(url);
				// A missing or non-numeric att_id throws here and is only logged, so no download
				// starts.
				int index = Integer.parseInt(u.getQueryParameter("att_id"));
				String contentType = u.getQueryParameter("content_type");
				int size = fragment.parseSafeInt(u.getQueryParameter("size"));
				// Dropping the query leaves the save path, so "…/report.pdf?msg_id=7&att_id=2…"
				// becomes "…/report.pdf".
				Uri uri = Uri.parse(url.substring(0, url.indexOf("?")));

				// init progress
				final String progressId = UUID.randomUUID().toString();
				fragment.activity.showProgress(progressId,
					fragment.getString(StringIds.PROGRESS_LOADING));

				//init thread
				fragment.loaderThread = new AttachmentDownloader(
					this, index, uri, size, progressId, contentType);

				fragment.loaderThread.start();
			} else {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.addCategory(Intent.CATEGORY_BROWSABLE);
				intent.setData(Uri.parse(url));
				fragment.startActivity(Intent.createChooser(intent, null));
			}
		} catch (Exception e) {
			AppLog.error(e);
		}

		// Returning true on every path, failures included, means the WebView never navigates
		// itself.
		return true;
	}
}
