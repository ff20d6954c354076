/*
 * Runs on the UI thread to show a download's percent under its progress id, formatting the
 * downloading string with that number.
 */
package com.torrofen.printhand.ui;

import res.StringIds;

class ProgressNotifier implements Runnable {
	final AttachmentDownloader downloader;
	final int percent;

	ProgressNotifier(AttachmentDownloader downloader, int percent) {
		this.downloader = downloader;
		this.percent = percent;
	}

	@Override
	public void run() {
		downloader.client.fragment.activity.updateProgress(
			downloader.progressId,
			downloader.client.fragment.getString(StringIds.PROGRESS_DOWNLOADING, percent));
	}
}
