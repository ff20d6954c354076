/*
 * Serves the app's printers to Android's print framework and runs the print jobs it hands over. A
 * queued job is started and matched to a registered printer by name. It is then either blocked
 * with an action notification or passed through applyJobOptions, which maps the system dialog's
 * choices onto the printer's options and queues renderAndPrint on a single-thread executor.
 * renderAndPrint copies the job's PDF to the cache, opens it, wraps each page in a painter and
 * starts printing, with PrintJobCallback reporting back. Blocked jobs are retried when
 * requestJobUpdate sends the update_jobs action.
 */
package com.torrofen.printhand;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintJobId;
import android.print.PrintJobInfo;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.printservice.PrintJob;
import android.printservice.PrintService;
import android.printservice.PrinterDiscoverySession;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.torrofen.printhand.ui.ActivityPreviewFilesPDF;
import com.torrofen.printhand.ui.phone.ActivityOptions;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.core.Printer;

import app.diagnostics.AppLog;
import app.diagnostics.PrintOptionLabels;

import options.AttributeOption;
import options.ColorModeAttribute;
import options.DuplexAttribute;
import options.MediaList;
import options.ResolutionList;

import util.BitmapPaint;
import util.LabelPair;

import printing.PagePainter;

import render.PdfiumPack;

import app.printing.PreviewRenderer;
import app.printing.PrinterManager;

import com.torrofen.printhand.purchasing.PremiumManager;

/**
 * Implementation of the system PrintService
 */
public class SystemPrintService extends PrintService {

	/**
	 * Output locations by job id, kept static so registerOutputUri can fill it before the service
	 * sees the job; shouldBlockJob and applyJobOptions read it.
	 */
	private static final Map<PrintJobId, Uri> printJobUris = new HashMap<>();

	private NotificationManagerCompat notificationManager;
	PrinterManager printerRegistry;
	/**
	 * A single background thread, so reachability checks and rendering work run one at a time in
	 * submission order.
	 */
	final ExecutorService executor = Executors.newSingleThreadExecutor();
	final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Jobs the user cancelled; PrintJobCallback checks this list to tell the printer to stop.
	 */
	final List<PrintJob> cancelledJobs = new ArrayList<PrintJob>();

	/**
	 * The printer's name becomes the PrinterId local id, and findPrinter later resolves ids by
	 * that same name.
	 */
	final PrinterInfo createPrinterInfo(final Printer printer) {
		PrinterInfo.Builder builder = new PrinterInfo.Builder(
				generatePrinterId(printer.getName()),
				PrintOptionLabels.jobTitle(printer, this), PrinterInfo.STATUS_IDLE)
				.setDescription(PrintOptionLabels.detailFor(printer, this));
		// Info intents and icon resources exist from API 24. The intent's request code is the
		// name's hash, so printers with different hashes get separate PendingIntents.
		if (Build.VERSION.SDK_INT >= 24) {
			builder
					.setInfoIntent(
							PendingIntent.getActivity(getApplicationContext(), printer.getName().hashCode(),
									new Intent(getApplicationContext(), ActivityOptions.class)
											.putExtra("printer", printer.getName()), PendingIntent.FLAG_IMMUTABLE))
					.setIconResourceId(getPrinterIcon(printer));
		}
		return builder.build();
	}

	private void applyJobOptions(final PrintJob job, final Printer printer) {
		final PrintJobInfo jobinfo = job.getInfo();
		// print, do in async task, not in UI thread
		final FileDescriptor fileDescriptor = job.getDocument().getData().getFileDescriptor();
		// The copy is named from the job label plus the current time in milliseconds, so repeated
		// jobs with the same label get different names.
		final File outputFile = new File(getExternalCacheDir(), toFileName(jobinfo.getLabel()) + "_" + System.currentTimeMillis());
		// Read now, before the asynchronous option load; it is null when no location was
		// registered.
		final Uri outputUri = printJobUris.get(job.getId());
		printer.loadOptions(this, options -> {
		final List<AttributeOption.OptionValue> chosen = new ArrayList<>();
		for (final LabelPair<List<AttributeOption.OptionValue>, AttributeOption.OptionValue> option : options) {
			// Each option starts from the printer's selected value and is replaced by the value
			// matching the job's setting. If several values match, the last one wins, and with no
			// match the printer's choice stays.
			AttributeOption.OptionValue selected = option.second();
			switch (optionId(selected)) {
				case "duplexmode":
					if (Build.VERSION.SDK_INT >= 23) {
						// Example: a job asking for DUPLEX_MODE_LONG_EDGE, among values DuplexOff
						// and DuplexNoTumble, selects DuplexNoTumble.
						int expectedNativeOption = jobinfo.getAttributes().getDuplexMode();
						for (AttributeOption.OptionValue value : option.first()) {
							switch (value.name) {
								case "DuplexOff":
								case "None":
									if (expectedNativeOption == PrintAttributes.DUPLEX_MODE_NONE) {
										selected = value;
									}
									break;
								case "DuplexOn":
								case "DuplexNoTumble":
									if (expectedNativeOption == PrintAttributes.DUPLEX_MODE_LONG_EDGE) {
										selected = value;
									}
									break;
								case "DuplexTumble":
									if (expectedNativeOption == PrintAttributes.DUPLEX_MODE_SHORT_EDGE) {
										selected = value;
									}
									break;
							}
						}
					}
					break;
				case "printoutmode":
					final PrintAttributes.Resolution resolution = jobinfo.getAttributes().getResolution();
					for (AttributeOption.OptionValue value : option.first()) {
						// Resolution and paper are matched by name against the system attribute's
						// id, the same names the capabilities published as ids.
						if (resolution != null && value.name.equals(resolution.getId())) {
							selected = value;
						}
					}
					break;
				case "color_mode":
					final int colorMode = jobinfo.getAttributes().getColorMode();
					for (AttributeOption.OptionValue value : option.first()) {
						switch (((ColorModeAttribute.Value) value).id) {
							case "gray":
								if (colorMode == PrintAttributes.COLOR_MODE_MONOCHROME) {
									selected = value;
								}
								break;
							case "color":
								if (colorMode == PrintAttributes.COLOR_MODE_COLOR) {
									selected = value;
								}
								break;
						}
					}
					break;
				case "paper":
					final PrintAttributes.MediaSize mediaSize = jobinfo.getAttributes().getMediaSize();
					for (AttributeOption.OptionValue value : option.first()) {
						if (mediaSize != null && value.name.equals(mediaSize.getId())) {
							selected = value;
						}
					}
					break;
			}
			// Options whose selected value is null are left out of the list sent to the printer.
			if (selected != null) {
				chosen.add(selected);
			}
		}
		// The copy, rendering and printing run on the executor, off the thread that delivered the
		// options.
		executor.execute(() -> renderAndPrint(job, outputFile, fileDescriptor, jobinfo, printer, chosen, outputUri));
		});
	}

	/**
	 * The id the options of the system dialog are matched by, from the kind of the option's value.
	 */
	private static String optionId(final AttributeOption.OptionValue value) {
		// Uses the same mapping as the capabilities side, so an option's case here matches how it
		// was published.
		if (value instanceof DuplexAttribute.DuplexMode) {
			return "duplexmode";
		} else if (value instanceof ResolutionList.Resolution) {
			return "printoutmode";
		} else if (value instanceof ColorModeAttribute.Value) {
			return "color_mode";
		} else if (value instanceof MediaList.MediaSize) {
			return "paper";
		}
		return "";
	}

	/**
	 * Failures found on the executor are reported to the job from the main thread.
	 */
	private void scheduleFailure(PrintJob job) {
		mainHandler.post(() -> failInternal(job));
	}

	private static String toFileName(final String label) {
		// String.valueOf turns a null label into "null", and slashes of both kinds become
		// underscores, so "a/b\c" gives "a_b_c".
		return String.valueOf(label).replace('/', '_').replace('\\', '_');
	}

	final Printer findPrinter(final PrinterId printerId) {
		// Matches the PrinterId's local id against printer names; the first printer with that name
		// wins, and an unknown name gives null.
		for (final Printer pr : listPrinters()) {
			if (pr.getName().equals(printerId.getLocalId())) {
				return pr;
			}
		}
		return null;
	}

	final List<Printer> listPrinters() {
		// Returns a new list on each call, so callers iterate a copy rather than the registry's
		// own collection.
		return new ArrayList<Printer>(printerRegistry.getPrinters());
	}

	private int getPrinterIcon(final Printer printer) {
		switch (printer.kind) {
			case 1:
				return R.drawable.ic_system_print_service_bluetooth;
			case 5:
				return R.drawable.ic_system_print_service_printhand_client;
			case 8:
				return R.drawable.ic_system_print_service_printhand_business;
			case 11:
				return R.drawable.ic_system_print_service_print_to_file;
			case 4:
				return R.drawable.ic_system_print_service_usb;
			case 0:
			case 6:
			case 9:
			case 10:
				return R.drawable.ic_system_print_service_wifi;
			case 12:
				return R.drawable.ic_system_print_service_wifi_direct;
			case 3:
				return R.drawable.ic_system_print_service_smb;
		}
		// Kinds without a case fall back to the unknown icon.
		return R.drawable.ic_system_print_service_unknown;
	}

	/**
	 * Check if an output location was registered for the job.
	 *
	 * @param info PrintJobInfo
	 * @return true if job result is requested to be written into job output location
	 */
	public static boolean hasOutputUri(final PrintJobInfo info) {
		// Only registration counts here, so a key registered with a null Uri still counts as
		// present.
		return printJobUris.containsKey(info.getId());
	}

	private boolean shouldBlockJob(final PrintJob job, final Printer printer) {
		// A printer is blocked when its driver is neither current nor bundled.
		if (!isPrinterEnabled(printer) && !isPrinterAllowed(printer)) {
			return true;
		}
		// Below API 21, rendering needs the Pdfium pack, so the job blocks if the pack is neither
		// installed nor available for renderAndPrint to install.
		if (Build.VERSION.SDK_INT < 21) {
			final PdfiumPack printerService = new PdfiumPack(((App) getApplication()).getLibraryLoader());
			if (!printerService.isInstalled() && !printerService.isAvailable()) {
				return true;
			}
		}
		// Printer kinds other than 8 and 11 need the premium purchase.
		if (printer.kind != 8 &&
				printer.kind != 11 &&
				!((App) getApplication()).getPurchaseManager().isPremium()) {
			return true;
		}
		// Kind 11 jobs need an output Uri registered through registerOutputUri before they can
		// run.
		if (printer.kind == 11 &&
				printJobUris.get(job.getId()) == null) {
			return true;
		}
		return false;
	}

	/**
	 * The printer's driver pack is installed and current, or the printer needs none.
	 */
	private boolean isPrinterEnabled(final Printer printer) {
		final String driverName = ((App) getApplication()).getDriverKey(printer.getPrinterInfo());
		// A printer with no driver key needs no pack and passes this check.
		return driverName == null || ((App) getApplication()).getLibraryLoader().isUpToDate(driverName);
	}

	/**
	 * The printer's driver pack ships with the app.
	 */
	private boolean isPrinterAllowed(final Printer printer) {
		final String driverName = ((App) getApplication()).getDriverKey(printer.getPrinterInfo());
		// A null driver key means nothing is bundled, so this check fails for such printers.
		return driverName != null && ((App) getApplication()).getLibraryLoader().isBundled(driverName);
	}

	private static void onPurchaseUpdate(boolean itemId) {
		// nothing to do
	}

	private void releaseJobNotification(final PrintJob job) {
		// The notification id is the job's hashCode, the same id showActionNotification used.
		notificationManager.cancel(job.hashCode());
	}

	/**
	 * This will do following job:
	 * <br> - open document FileDescriptor and save locally
	 * <br> - render pdf to resolution and dimensions requiered by job
	 * <br> - print out pages
	 * @param outputUri Uri for pdf file rendered out.
	 */
	private void renderAndPrint(final PrintJob job, final File outputFile, final FileDescriptor fileDescriptor,
								final PrintJobInfo jobinfo, final Printer printer,
								final List<AttributeOption.OptionValue> options, final Uri outputUri) {
		final ActivityPreviewFilesPDF.PdfSource source;
		// From API 21 the platform source is used; below it, the Pdfium pack is installed on
		// demand.
		if (Build.VERSION.SDK_INT >= 21) {
			source = new ActivityPreviewFilesPDF.SystemPdfSource();
		} else {
			final PdfiumPack printerService = new PdfiumPack(((App) getApplication()).getLibraryLoader());
			// Installation is tried only when the pack is missing but available, and the listener
			// ignores its events.
			if (!printerService.isInstalled() && printerService.isAvailable()) {
				printerService.install(new ActivityPreviewFilesPDF.RenderListener() {
					@Override
					public void onProgress(int step) {
					}

					@Override
					public void onFinished(boolean success) {
					}
				});
			}
			// If the pack is still missing after the attempt, the job fails on the main thread and
			// nothing is printed.
			if (!printerService.isInstalled()) {
				scheduleFailure(job);
				return;
			}
			source = new ActivityPreviewFilesPDF.ModpdfiumSource(printerService);
		}
		try {

			// The job's document is copied to the cache file first, so the source can reopen it as
			// a read-only file descriptor.
			final OutputStream os = new FileOutputStream(outputFile);
			final InputStream is = new FileInputStream(fileDescriptor);
			int read;
			byte[] bufferForStream = new byte[8192];
			// Copies in 8 KB chunks until read returns no more bytes.
			while ((read = is.read(bufferForStream)) > 0) {
				os.write(bufferForStream, 0, read);
			}
			os.close();
			is.close();
			// A nonzero open result is turned into an IOException, so it takes the same failure
			// path as copy errors.
			if (source.openDocument(ParcelFileDescriptor.open(outputFile, ParcelFileDescriptor.MODE_READ_ONLY)) != 0) {
				throw new IOException("failed open document");
			}
			// Orientation comes from the job's media size, and every page painter uses it to swap
			// dimensions and to rotate.
			final boolean firstPagePortrait = jobinfo.getAttributes().getMediaSize().isPortrait();
			// The page settings of the job: the chosen resolution and paper size.
			ResolutionList.Resolution chosenResolution = null;
			MediaList.MediaSize chosenPaper = null;
			// If several resolutions or paper sizes were passed, the last of each kind is used.
			for (final AttributeOption.OptionValue value : options) {
				if (value instanceof ResolutionList.Resolution) {
					chosenResolution = (ResolutionList.Resolution) value;
				} else if (value instanceof MediaList.MediaSize) {
					chosenPaper = (MediaList.MediaSize) value;
				}
			}
			final ResolutionList.Resolution pageResolution = chosenResolution;
			final MediaList.MediaSize pagePaper = chosenPaper;
			final Vector<PagePainter> pages = new Vector<>();
			// One painter is created per page, and no page is opened until the printer asks for
			// pixels.
			for (int pageIndex = 0; pageIndex < source.getPageCount(); pageIndex++) {
				final int page = pageIndex;
				/* PDF page painted as image.
				 * The page is opened on the first render request and reused for later requests.
				 */
				pages.add(new PagePainter() {
					/** Used to check if page operations are prepared */
					boolean prepared = false;

					/** Page width in pixels after render */
					int pageWidth = 0;
					/** Page height in pixels after render */
					int pageHeight = 0;

					/**
					 * Create empty placeholder picture whose shape follows the first page orientation.
					 */
					@Override
					public Picture createPicture() {
						Picture picture = new Picture();
						picture.beginRecording(
								firstPagePortrait ? 0 : 1,
								firstPagePortrait ? 1 : 0);
						picture.endRecording();
						return picture;
					}

					/**
					 * Render document page, rotate to match paper orientation and crop to fit paper
					 *
					 * @param viewport - area to render in pixel dimensions
					 */
					@Override
					public Bitmap renderBitmap(Rect viewport) {
						// The first request opens the page and computes its full pixel size; later
						// bands reuse that size until release.
						if (!prepared) {
							source.openPage(page);
							prepared = true;
							int horizontalDpi;
							// For a landscape job the x and y DPI swap, because the page is
							// rendered unrotated and turned afterwards.
							if (firstPagePortrait) {
								horizontalDpi = pageResolution.xDpi;
							} else {
								horizontalDpi = pageResolution.yDpi;
							}
							int verticalDpi;
							if (firstPagePortrait) {
								verticalDpi = pageResolution.yDpi;
							} else {
								verticalDpi = pageResolution.xDpi;
							}
							// Converts points to pixels: a 612-point width at 300 DPI gives 612 *
							// 300 / 72 = 2550 pixels.
							pageWidth = source.getPageWidth() * horizontalDpi / 72;
							pageHeight = source.getPageHeight() * verticalDpi / 72;

							// crop to fit paper
							if (source.shouldScaleForPrinting()) {
								int ppw = firstPagePortrait ? pagePaper.width : pagePaper.height;
								int pph = firstPagePortrait ? pagePaper.height : pagePaper.width;
								// The smaller ratio fits the whole page onto the paper. For
								// example, a 612 by 792 page on 595 by 842 paper scales by 595 /
								// 612 ≈ 0.972, so 2550 by 3300 pixels become 2479 by 3208.
								float scale = Math.min((float) ppw / source.getPageWidth(), (float) pph / source.getPageHeight());
								pageWidth = (int) ((float) pageWidth * scale);
								pageHeight = (int) ((float) pageHeight * scale);
							}
						}

						// For landscape the viewport's axes are swapped, so each band is rendered
						// in the page's own orientation.
						final int renderWidth = firstPagePortrait ? viewport.width() : viewport.height();
						final int renderHeight = firstPagePortrait ? viewport.height() : viewport.width();
						final int startX = firstPagePortrait ? viewport.left : viewport.top;
						final int startY = firstPagePortrait ? viewport.top : viewport.left;
						final Bitmap bitmap = Bitmap.createBitmap(renderWidth, renderHeight, Bitmap.Config.ARGB_8888);
						bitmap.eraseColor(0xFFFFFFFF);

						source.renderPage(bitmap, startX, startY, pageWidth, pageHeight);
						if (!firstPagePortrait) {
							// rotate now. If 1st page is landscape, image rotated to match paper orientation
							Bitmap rotated = Bitmap.createBitmap(renderHeight, renderWidth, Bitmap.Config.ARGB_8888);
							Canvas rotateCanvas = new Canvas(rotated);
							rotateCanvas.rotate(90);
							// Rotating 90 degrees and then shifting by renderHeight maps pixel (x,
							// y) to (renderHeight - y, x), which keeps the turned image inside the
							// renderHeight by renderWidth bitmap.
							rotateCanvas.translate(0, -renderHeight);
							rotateCanvas.drawBitmap(bitmap, 0, 0, new BitmapPaint());
							return rotated;
						}
						return bitmap;
					}

					@Override
					public void release() {
						// Resetting prepared means a later render reopens the page and recomputes
						// its size.
						if (prepared) {
							source.closePage();
							prepared = false;
						}
					}
				});
			}

			// The callback closes the source when the result arrives. The print call gets the
			// painters through PagesRenderer, the job's copies and the registered output Uri,
			// which is null when none was registered. The page-range flag in the summary is true
			// only when the job lists ranges other than the single ALL_PAGES range.
			final PrintJobCallback callback = new PrintJobCallback(this, job, pages, source);

			// write the output directly to the requested location: the job's Uri goes with it
			printer.print(this, "print_service", new PagesRenderer(pages), options, jobinfo.getCopies(), true,
					outputUri, Printer.buildOptionsSummary(jobinfo.getCopies(), true, jobinfo.getPages() != null ? 3 : 0,
							jobinfo.getPages() != null && !(jobinfo.getPages().length == 1 && PageRange.ALL_PAGES.equals(jobinfo.getPages()[0])),
							0, false, 1), callback);

		} catch (IOException ioException) {
			// Copy and open errors are logged, and the job is failed from the main thread.
			AppLog.report(ioException);
			scheduleFailure(job);
		}

	}

	/**
	 * Hands the page painters to the printer's render pipeline: each band of a page is the painter's
	 * bitmap of that viewport, and the painter is released once its page is sent.
	 */
	static class PagesRenderer implements PreviewRenderer {
		final Vector<PagePainter> pages;

		PagesRenderer(final Vector<PagePainter> pages) {
			this.pages = pages;
		}

		@Override
		public void render(MediaList.MediaSize mediaSize, ResolutionList.Resolution resolution, TileRequest tileRequest) {
			// Every band of a page comes from the painter's renderBitmap, with the band's bounds
			// as the viewport.
			tileRequest.requestTile(pages.size(), pages.size(), mediaSize.height,
					(pageIndex, callback) -> {
						final PagePainter painter = pages.get(pageIndex);
						callback.onPage(true, (left, top, right, bottom) -> painter.renderBitmap(new Rect(left, top, right, bottom)));
						// Released after onPage returns, which closes the page the painter opened;
						// rendering it again would reopen it.
						painter.release();
					});
		}

		@Override
		public AppLog.Trace.Snapshot getRenderer() {
			return () -> "pdf";
		}
	}

	private void failInternal(PrintJob job) {
		// Every internal failure uses the same generic error text.
		job.fail(getString(R.string.internal_error));
	}

	/**
	 * Register the location the rendered job output is written to.
	 * @param jobinfo the print job info
	 * @param outputUri output {@link Uri} for rendered pdf document
	 */
	public static void registerOutputUri(PrintJobInfo jobinfo, Uri outputUri) {
		// Needs to run before the job is queued, or before requestJobUpdate retries it, for a kind
		// 11 printer; otherwise shouldBlockJob blocks the job.
		printJobUris.put(jobinfo.getId(), outputUri);
	}

	private void showActionNotification(final PrintJob job) {
		final int flags;
		// FLAG_IMMUTABLE exists from API 23, so older systems use only FLAG_UPDATE_CURRENT.
		if (Build.VERSION.SDK_INT >= 23) {
			flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
		} else {
			flags = PendingIntent.FLAG_UPDATE_CURRENT;
		}
		// The job's hashCode serves as both the request code and the notification id, so each job
		// gets its own intent and notification, and the extras hand the job info to the options
		// screen.
		final PendingIntent pPrefs = PendingIntent.getActivity(this,
				job.hashCode(),
				new Intent(this, ActivityOptions.class)
						.putExtra("android.intent.extra.print.PRINT_JOB_INFO", job.getInfo())
						.putExtra("update_jobs", true),
				flags);
		// The notification is ongoing and not auto-cancelled, so it stays until
		// releaseJobNotification removes it.
		final Notification notification = new NotificationCompat.Builder(getApplicationContext(), "print")
				.setSmallIcon(R.drawable.ic_notification_alert)
				.setContentTitle(getString(R.string.user_action_required))
				.setContentText(getString(R.string.tap_to_see_details_of_what_you_shoud_do))
				.setContentIntent(pPrefs)
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setPriority(NotificationCompat.PRIORITY_HIGH)
				.setOngoing(true)
				.setAutoCancel(false)
				.setOnlyAlertOnce(true)
				.build();
		notificationManager.notify(job.hashCode(), notification);
	}

	/**
	 * Ask SystemPrintService to resume blocked jobs
	 * @param context Application context
	 */
	public static void requestJobUpdate(Context context) {
		// The update_jobs action is what onStartCommand looks for before retrying blocked jobs.
		context.startService(new Intent(context, SystemPrintService.class)
				.setAction("update_jobs"));
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Premium status is read fresh by shouldBlockJob each time a job is checked.
		final PremiumManager purchasingManager = ((App) getApplication()).getPurchaseManager();
		purchasingManager.init();
		purchasingManager.addListener(itemId -> {
			onPurchaseUpdate(itemId);
			return kotlin.Unit.INSTANCE;
		});
		// findPrinter, listPrinters and the discovery session all read this registry.
		printerRegistry = ((App) getApplicationContext()).getDocumentEngine();

		notificationManager = NotificationManagerCompat.from(this);
		// The print channel is created only when missing; showActionNotification posts to it.
		if (notificationManager.getNotificationChannelCompat("print") == null) {
			notificationManager.createNotificationChannel(
					new NotificationChannelCompat.Builder("print", NotificationManagerCompat.IMPORTANCE_HIGH)
							.setName(getString(R.string.print)).build());
		}
	}

	/**
	 * Create the {@link PrinterDiscoverySession} representing this service in the system.
	 */
	@Override
	protected PrinterDiscoverySession onCreatePrinterDiscoverySession() {
		return new PrinterDiscovery(this);
	}

	/**
	 * Callback notifying that a new print job is queued for printing.
	 */
	@Override
	protected void onPrintJobQueued(final PrintJob job) {
		// The job is started before the printer lookup, so the block and fail calls below act on a
		// started job.
		job.start();
		final Printer printer = findPrinter(job.getInfo().getPrinterId());
		if (printer != null) {
			// A blocked job waits for the user: tapping the notification opens the options screen,
			// and a later requestJobUpdate retries the job.
			if (shouldBlockJob(job, printer)) {
				job.block(getString(R.string.user_action_required) + " - " + getString(R.string.please_tap_to_appropriated_notification));
				showActionNotification(job);
			} else {
				applyJobOptions(job, printer);
			}
		} else {
			// A job whose printer name is no longer registered fails at once.
			job.fail(getString(R.string.internal_error));
		}
	}

	/**
	 * Callback notifying that a print job previously queued for printing should be
	 * canceled.
	 */
	@Override
	protected void onRequestCancelPrintJob(PrintJob job) {
		// Recorded before the cancel, so the running print sees it on its next call into
		// PrintJobCallback.
		cancelledJobs.add(job);
		job.cancel();
		releaseJobNotification(job);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && "update_jobs".equals(intent.getAction())) {
			// Only blocked jobs are considered; running jobs are left untouched.
			for (final PrintJob job : getActivePrintJobs()) {
				if (job.isBlocked()) {
					final Printer printer = findPrinter(job.getInfo().getPrinterId());
					if (printer != null) {
						if (!shouldBlockJob(job, printer)) {
							// A job that now passes the checks is restarted and sent through the
							// normal option path; one that still fails stays blocked with its
							// notification.
							job.start();
							applyJobOptions(job, printer);
						}
					} else {
						job.fail(getString(R.string.internal_error));
					}
					// The notification is removed once the job is no longer blocked, whether it
					// restarted or failed.
					if (!job.isBlocked()) {
						releaseJobNotification(job);
					}
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
