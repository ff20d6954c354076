/*
 * Relays a printer's progress for one Android print job back to that job. A page start becomes a
 * "preparing page" status, while the in-transit percentage becomes a "processing" status plus
 * overall progress, and the final result closes the PDF source and completes or fails the job.
 * Every job update is posted to the service's main-thread handler. Each call also reports whether
 * the job is in the service's cancelled list, which is how a user cancel reaches the running
 * print.
 */
package com.torrofen.printhand;

import android.os.Build;
import android.printservice.PrintJob;

import com.torrofen.printhand.ui.ActivityPreviewFilesPDF;

import java.util.Vector;

import app.diagnostics.AppLog;

import app.printing.PrintStatus;
import app.printing.PrinterMatcher;

class PrintJobCallback implements PrinterMatcher {
	final SystemPrintService service;
	final PrintJob job;
	final Vector pages;
	final ActivityPreviewFilesPDF.PdfSource source;

	PrintJobCallback(final SystemPrintService service, final PrintJob job, final Vector pages, final ActivityPreviewFilesPDF.PdfSource source) {
		this.service = service;
		this.job = job;
		this.pages = pages;
		this.source = source;
	}

	/**
	 * A cancelled result neither completes nor fails the job; any other failure reports the
	 * generic internal error text.
	 */
	private void completeOrFail(PrintStatus resultcode, PrintJob job) {
		if (resultcode.succeeded) {
			job.complete();
		} else if (!resultcode.isCancelled) {
			job.fail(service.getString(R.string.internal_error));
		}
	}

	private void showPreparingStatus(final PrintJob job, final int page) {
		job.setStatus(String.format(service.getString(R.string.prepare_page_), page + 1));
	}

	private void showProcessingProgress(final PrintJob job, final int page, final int progress, final Vector pages) {
		job.setStatus(String.format(service.getString(R.string.processing_page__of_), page + 1, progress));
		// Overall progress counts whole pages done plus the current page's fraction: page index 1
		// at 50 percent of 4 pages gives (1 + 0.5) / 4 = 0.375, while the status shows page 2.
		job.setProgress((page + progress / 100.0f) / pages.size());
	}

	/**
	 * The printer calls this when a page starts (progress 0), while it is sent (progress in
	 * percent), and once with the result at the end; the answer asks it to cancel.
	 */
	@Override
	public boolean matches(final Integer page, final Integer progress, final PrintStatus result, final Integer count) {
		// A result takes precedence over page data, and the count is passed on as the number of
		// skipped pages.
		if (result != null) {
			onFinished(result, count);
		} else if (page != null) {
			// Zero or missing progress marks the start of a page rather than its transfer.
			if (progress == null || progress == 0) {
				preparePage(page);
			} else {
				sendingPage(page, progress);
			}
		}
		// The cancel answer is given on every call, including the final one.
		return needCancel();
	}

	public void onFinished(final PrintStatus resultcode, final int skipped) {
		// Page and document are closed in separate try blocks, so a failure closing the page still
		// lets the document close; both errors are only logged.
		try {
			source.closePage();
		} catch (Exception ex) {
			AppLog.report(ex);
		}
		try {
			source.closeDocument();
		} catch (Exception ex) {
			AppLog.report(ex);
		}
		service.mainHandler.post(() -> completeOrFail(resultcode, job));
	}

	public boolean needCancel() {
		return service.cancelledJobs.contains(job);
	}

	public void preparePage(final int page) {
		// Job status text and progress exist on the platform from API 24, so older systems get no
		// per-page updates; this also applies to sendingPage.
		if (Build.VERSION.SDK_INT >= 24) {
			service.mainHandler.post(() -> showPreparingStatus(job, page));
		}
	}

	public void sendingPage(final int page, final int progress) {
		if (Build.VERSION.SDK_INT >= 24) {
			service.mainHandler.post(() -> showProcessingProgress(job, page, progress, pages));
		}
	}
}
