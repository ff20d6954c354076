/*
 * Copies one attachment of the message already loaded in the conversation fragment to a local
 * file, then opens a viewer chosen by its content type. It runs on its own thread. It reopens the
 * fragment's folder read-only, fetches the part at the given attachment index and streams it to
 * the path of the given file URI. Percentage updates go to the UI thread through ProgressNotifier.
 * It ends by clearing the fragment's loaderThread and hiding the progress entry named by
 * progressId.
 */
package com.torrofen.printhand.ui;

import android.net.Uri;

import com.torrofen.printhand.mail.Folder;
import com.torrofen.printhand.mail.store.MailStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;

import app.diagnostics.AppLog;

import mailcore.MessagePart;

import mailutil.MessageUtils;

class AttachmentDownloader extends Thread {
	final LinkInterceptingClient client;
	final int index, size;
	final Uri uri;
	final String progressId, contentType;

	AttachmentDownloader(LinkInterceptingClient client, int index, Uri uri,
			int size, String progressId, String contentType) {
		this.client = client;
		this.index = index;
		this.uri = uri;
		this.size = size;
		this.progressId = progressId;
		this.contentType = contentType;
	}

	public void run () {
		Folder folder = null;
		try {
			MailStore store =
				client.fragment.account.getStore();
			folder =
				store.getFolder(client.fragment.getArguments().getString("folder"));
			folder.open(
				Folder.Mode.READ_ONLY);
			// The index is the att_id from the tapped link, which was this attachment's position
			// in the same list when the page was built, so both places must list attachments in
			// the same order.
			List<MessagePart> attachments =
				MessageUtils.getAttachments(client.fragment.message);
			folder.fetchPart(client.fragment.message, attachments.get(index), null);

			int bytesRead = 0;
			FileOutputStream fileOutputStream =
				new FileOutputStream(new File(uri.getPath()));
			InputStream inputStream = attachments.get(index).getBody().getInputStream();
			byte[] buffer = new byte[4 * 1024];
			int len;
			int currentPercent = 0;
			while ((len = inputStream.read(buffer)) != - 1) {
				fileOutputStream.write(buffer, 0, len);

				// update progress
				bytesRead += len;
				// A size of zero, which parseSafeInt gives for a missing or bad size, turns
				// progress reporting off. With size 10000, a first 4096-byte chunk gives 4096 *
				// 100 / 10000 = 40, so 40 is posted, and a later chunk that lands on the same
				// percent posts nothing.
				if (size > 0) {
					int progress = bytesRead * 100 / size;
					if (progress != currentPercent) {
						currentPercent = progress;
						client.fragment.activity.runOnUiThread(
							new ProgressNotifier(this, currentPercent));
					}
				}
			}
			fileOutputStream.close();

			// Anything that is not an image, HTML or plain text goes to the PDF preview, and so
			// does a null content type.
			if (contentType != null && contentType.startsWith("image/")) {
				ActivityPreviewImages.startWithUri(
					client.fragment.requireActivity(), "emails", uri);
			} else if (contentType != null && contentType.startsWith("text/html")) {
				ActivityPreviewHtml.startHtmlPreview(client.fragment.activity, "emails", uri);
			} else if (contentType != null && contentType.startsWith("text/plain")) {
				ActivityPreviewText.start2(client.fragment.activity, "emails", uri);
			} else {
				ActivityPreviewFilesPDF.show(client.fragment.requireActivity(), "emails", uri);
			}

		} catch (Exception e) {
			AppLog.error(e);
		} finally {
			if (folder != null) {
				folder.close();
			}
		}
		// This runs after success and after any caught exception, so a failed download still
		// clears the indicator.
		client.fragment.loaderThread = null;
		client.fragment.activity.hideProgress(progressId);
	}
}
