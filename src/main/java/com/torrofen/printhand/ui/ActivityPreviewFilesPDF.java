/*
 * Previews and prints a PDF that arrives through an intent, drawing each page onto paper sized in
 * printer pixels. onCreate picks a PdfSource backend (the platform PdfRenderer or the Modpdfium
 * one) and registers the scale and margin options. It then asks for storage permission or goes
 * straight to openDocument, which turns the intent URI into a readable local file. A
 * DocumentLoader thread opens that file, asking for a password when needed, and then refreshes the
 * preview on the UI thread. Print and preview painters are PagePictureProvider instances sharing
 * the single renderer, which tracks one current page, so openPage, the size queries, renderPage
 * and closePage must run in that order.
 */
package com.torrofen.printhand.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Picture;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageView;

import com.torrofen.printhand.App;
import com.torrofen.printhand.R;
import com.torrofen.rendering.modpdfium.Modpdfium;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;

import androidx.core.content.ContextCompat;

import options.SettingOption;

import printing.PagePainter;

import render.PdfiumPack;

import util.BitmapPaint;
import util.DocumentUtils;
import util.UriResolver;

import app.diagnostics.AppLog;

public class ActivityPreviewFilesPDF extends PrintTestActivity {
	
	/**
	 * Request code for the storage permission prompt; onRequestPermissionsResult matches it and
	 * then resumes openDocument.
	 */
	private static final int REQ_CODE_READ_EXTERNAL_STORAGE = 34556;

	/**
	 * True only when there is no saved state; openDocument starts loading the document only in
	 * that case.
	 */
	private boolean firstLaunch;
	/**
	 * Starts true so the first onResume fills the dashboard; onPause sets it again, so every
	 * return refreshes it.
	 */
	private boolean refreshOnResume = true;
	/**
	 * Backend chosen in onCreate, shared by every painter and DocumentLoader, and closed in
	 * onDestroy.
	 */
	private PdfSource renderer;
	/**
	 * The readable copy (or the original plain file) of the document; when set, DocumentLoader
	 * opens it instead of filePath.
	 */
	private File localFile;
	
	/**
	 * Renders one page into a Picture whose size is the paper in device pixels, and caches it
	 * until release.
	 */
	private static class PagePictureProvider implements PagePainter {

		private final PdfSource source;
		private final int pageIndex;
		private final List<SettingOption> options;
		private Picture picture;
		private final boolean drawMargins;
		/**
		 * Resolution and paper size in device pixels; points are converted at 72 per inch.
		 */
		private int horizontalDpi;
		private int verticalDpi;
		private int paperWidthPx;
		private int paperHeightPx;
		Rect imageArea;

		/**
		 * Defaults are 300 dpi and the default paper size in points, e.g. 612 points wide gives
		 * 612 * 300 / 72 = 2550 px. With a printer, an exception part-way keeps the fields set so
		 * far and leaves the rest at their defaults.
		 */
		private PagePictureProvider(PdfSource source, int pageIndex, List<SettingOption> options, boolean drawMargins, boolean strongResolution, PageSetup printer) {
			this.source = source;
			this.pageIndex = pageIndex;
			this.options = options;
			this.drawMargins = drawMargins;
			horizontalDpi = 300;
			verticalDpi = 300;
			paperWidthPx = defaultPaperWidth * horizontalDpi / 72;
			paperHeightPx = defaultPaperHeight * verticalDpi / 72;
			imageArea = new Rect(
					0, 
					0, 
					paperWidthPx, 
					paperHeightPx);
			
			if (printer != null) {
				try {
					horizontalDpi = printer.getPrinterSettings().getHResolution();
					// With strongResolution the vertical dpi copies the horizontal one, giving
					// square pixels; preview painters pass true.
					verticalDpi = (strongResolution) ? horizontalDpi : printer.getPrinterSettings().getVResolution();
					paperWidthPx = printer.getPrinterSettings().getPaperWidth() * horizontalDpi / 72;
					paperHeightPx = printer.getPrinterSettings().getPaperHeight() * verticalDpi / 72;
					Rect printerImageArea = printer.getPrinterSettings().getImageArea();
					// The printable area is converted from points to pixels axis by axis, like the
					// paper size.
					imageArea = new Rect(
							printerImageArea.left * horizontalDpi / 72, 
							printerImageArea.top * verticalDpi / 72, 
							printerImageArea.right * horizontalDpi / 72, 
							printerImageArea.bottom * verticalDpi / 72);
				} catch (Exception e) {
					AppLog.logError(e);
				}
			}
			
		}
		
		/**
		 * Builds the picture on first use and paints the rcBounds window of it into a bitmap of
		 * that size. If the picture can't be made, a plain white bitmap of the requested size is
		 * returned, so callers always get a bitmap. A picture wider than tall is rotated 90
		 * degrees before the offset is applied.
		 */
		@Override
		public Bitmap renderBitmap(Rect rcBounds) {
			if (picture == null) {
				picture = createPicture();
			}
			if (picture == null) {
				Bitmap blank = Bitmap.createBitmap(rcBounds.width(), rcBounds.height(), Config.ARGB_8888);
				blank.eraseColor(0xFFFFFFFF);
				return blank;
			}
			boolean landscape = false;
			if (picture.getWidth() > picture.getHeight()) {
				landscape = true;
			}
			Bitmap bitmap = Bitmap.createBitmap(
					rcBounds.width(), 
					rcBounds.height(), 
					Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			canvas.drawColor(0xFFFFFFFF);
			canvas.rotate(landscape ? 90 : 0);
			canvas.translate(
					-(landscape ? rcBounds.top : rcBounds.left),
					-(landscape ? rcBounds.right : rcBounds.top));
			canvas.drawPicture(picture);
			return bitmap;
		}

		/**
		 * Opens the page, measures it in points and chooses the orientation. It picks a target
		 * rectangle from the options, then renders the page into a temporary bitmap, stretches
		 * that into the target and optionally whitens the margins. It returns null on any
		 * Exception or OutOfMemoryError; the finally block closes the page only if it is still
		 * open.
		 */
		@Override
		public Picture createPicture() {
			boolean pageOpen = false;
			try {
				source.openPage(pageIndex);
				pageOpen = true;
				int width = source.getPageWidth();
				int height = source.getPageHeight();
				boolean landscape = false;
				if (width > height) {
					landscape = true;
				}
				// Page size in device pixels; a landscape page lies on rotated paper, so the dpi
				// axes swap. E.g. a 792 x 612 page at 300 x 600 dpi gives 792 * 600 / 72 = 6600 by
				// 612 * 300 / 72 = 2550.
				int wp = width * (landscape ? verticalDpi : horizontalDpi) / 72;
				int hp = height * (landscape ? horizontalDpi : verticalDpi) / 72;
				// The recording canvas takes the page's orientation by swapping the paper's width
				// and height for landscape pages.
				int targetWidth = landscape ? paperHeightPx : paperWidthPx;
				int targetHeight = landscape ? paperWidthPx : paperHeightPx;
				// The printable area rotated to match. E.g. paper width 2550 and area (75, 75,
				// 2475, 3225) become (75, 2550 - 2475 = 75, 3225, 2550 - 75 = 2475).
				Rect _imageArea = landscape ? 
						new Rect(imageArea.top, paperWidthPx - imageArea.right, imageArea.bottom, paperWidthPx - imageArea.left) : 
							new Rect(imageArea);
				// An option that is absent counts as 0; if an id repeats, the later option
				// overwrites the earlier one.
				int pageScale = 0;
				int scale = 0;
				boolean _drawMargins = false;
				Iterator<SettingOption> itr = options.iterator();
				while (itr.hasNext()) {
					SettingOption next = itr.next();
					switch (next.getId()) {
					case "scale":
						scale = next.getValue();
						break;
					case "page_scale":
						pageScale = next.getValue();
						break;
					}
				}
				Rect rcTarget = null;
				// Original size (page_scale 1) takes priority and draws the page at true size from
				// the origin. Otherwise scale 1 fills the printable area and anything else fills
				// the whole paper. drawBitmap stretches to rcTarget, so the aspect ratio is not
				// preserved.
				if (pageScale == 1) {
					rcTarget = new Rect(
							0, 0, 
							wp, 
							hp);
				} else if (scale == 1) {
					rcTarget = new Rect(_imageArea);
				} else {
					rcTarget = new Rect(
							0, 0,
							targetWidth,
							targetHeight);
				}
				// Margin masking needs both a painter built with drawMargins and a show_pr_margins
				// option equal to 1; the first such option decides.
				if (this.drawMargins) {
					Iterator<SettingOption> itr1 = options.iterator(); 
					while (itr1.hasNext()) {
						SettingOption next = itr1.next();
						if (next.getId().equals("show_pr_margins")) {
							_drawMargins = next.getValue() == 1;
							break;
						}
					}
				}
				Picture picture = new Picture();
				Canvas canvas = picture.beginRecording(
						targetWidth, 
						targetHeight);
				
				canvas.drawColor(0xFFFFFFFF);
				
				// The page is rasterised at a fixed 200 dpi whatever the printer resolution, e.g.
				// 612 x 792 points gives 1700 x 2200 px, and is then scaled into rcTarget.
				Bitmap bitmap = Bitmap.createBitmap(width * 200 / 72, height * 200 / 72, Config.ARGB_8888);
				
				source.renderPage(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight());
				// The page is closed as soon as it is rendered, and the flag is cleared so the
				// finally block does not close it a second time.
				source.closePage();
				pageOpen = false;
				
				BitmapPaint paint = new BitmapPaint();
				canvas.drawBitmap(
						bitmap, 
						null,
						rcTarget,
						paint);
				
				// Four white strips (top, left, bottom, right) cover everything outside the
				// printable area.
				if (_drawMargins) {
					Paint paint1 = new BitmapPaint();
					paint1.setColor(0xFFFFFFFF);
					paint1.setStyle(Style.FILL);
					canvas.drawRect(0, 0, targetWidth, _imageArea.top, paint1);
					canvas.drawRect(0, 0, _imageArea.left, targetHeight, paint1);
					canvas.drawRect(0, _imageArea.bottom, targetWidth, targetHeight, paint1);
					canvas.drawRect(_imageArea.right, 0, targetWidth, targetHeight, paint1);
				}
				
				picture.endRecording();
				return picture;
			} catch (Exception e) {
				AppLog.logError(e);
			} catch (OutOfMemoryError e) {
				AppLog.logError(e);
			} finally {
				if (pageOpen) {
					source.closePage();
				}
			}
			return null;
		}
		
		@Override
		public void release() {
			picture = null;
		}
		
	}
	
	/** Opens the document at the URI; the source names where it came from ("emails", "gmail" ...). */
	public static void show(Activity activity, String source, Uri uri) {
		// The source string becomes the "type" extra, read back into sourceType in onCreate; the
		// URI is used when there is no "path" extra.
		activity.startActivity(new Intent(activity, ActivityPreviewFilesPDF.class).putExtra("type", source).setData(uri));
	}

	/**
	 * Any renderer setting other than "System" selects the Modpdfium backend, which is built
	 * around the app's library loader.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		renderer = ((App) getApplication()).getRenderEngineSelector().getPdfRenderer().equals("System") ? new SystemPdfSource() : new ModpdfiumSource(new PdfiumPack(((App) getApplication()).getLibraryLoader())); 
		
		// A recreated activity has saved state, so it does not start a new load.
		firstLaunch = savedInstanceState == null;
		previewSource = "FILES";

		Intent intent = getIntent();
		sourceType = intent.getStringExtra("type");
		if (sourceType == null) {
			sourceType = "files";
		}

		filePath = intent.getStringExtra("path");

		// The page_scale option has 0 for fit to page and 1 for original size, and starts at 0;
		// createPicture reads it by id.
		SparseArray<String> scaleValues = new SparseArray<>();
		scaleValues.put(0, getString(R.string.fit_to_page));
		scaleValues.put(1, getString(R.string.original_size));
		SettingOption scale = new SettingOption ("page_scale", getString(R.string.scale), scaleValues);
		scale.setValue(0);
		options.add(scale);
		options.add(showMarginsOption);
		options.add(scaleOption);
		
		applyOptions();

		Uri data;
		// A shared document comes in EXTRA_STREAM; any other intent carries it as data.
		if (Intent.ACTION_SEND.equals(getIntent().getAction())) {
			data = (Uri) getIntent().getExtras().get(Intent.EXTRA_STREAM);
		} else {
			data = getIntent().getData();
		}
		// Permission is asked only when the URI is not granted to this process and storage access
		// is also missing; a null URI goes straight to openDocument.
		if (data != null && checkUriPermission(data, android.os.Process.myPid(), android.os.Process.myUid(), Intent.FLAG_GRANT_READ_URI_PERMISSION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, REQ_CODE_READ_EXTERNAL_STORAGE);
		} else {
			openDocument();
		}

	}
	
	/**
	 * Print painters skip margin masking, keep separate horizontal and vertical dpi, and use the
	 * print setup; the argument is passed on as the page index.
	 */
	@Override
	protected PagePainter createPrintPainter(int scale) {
		return new PagePictureProvider(renderer, scale, options, 
				false, 
				false, 
				getPrintSetup());
	}
	
	/**
	 * Preview painters may mask margins, force square pixels and use the preview setup.
	 */
	@Override
	protected PagePainter createPreviewPainter(int scale) {
		return new PagePictureProvider(renderer, scale, options, 
				true, 
				true, 
				getPreviewSetup());
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Opening resumes only if every requested permission is now granted; a denial leaves the
		// document unopened with no message.
		if (requestCode == REQ_CODE_READ_EXTERNAL_STORAGE && java.util.Arrays.stream(permissions).allMatch(p -> ContextCompat.checkSelfPermission(this, p) == PackageManager.PERMISSION_GRANTED)) {
			openDocument();
		}
	}

	@Override
	protected void onOptionsChanged() {
		applyOptions();
		refreshPreview();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (refreshOnResume) {
			updateDashboard();
		}
		refreshOnResume = false;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		refreshOnResume = true;
	}
	
	@Override
	protected void onDestroy() {
		// The document is released before the base class tears the activity down.
		renderer.closeDocument();
		super.onDestroy();
	}
	
	/**
	 * Type, title and icon are worked out once, while documentType is still null, and then reused.
	 * The page count line is rebuilt on every call, so it updates after loading. Known cloud
	 * sources get fixed icons; anything else gets its icon from the file path's type index.
	 */
	private void updateDashboard() {
		if (documentType == null) {
			int iconId = -1;
			if ("google_docs".equals(sourceType)) {
				iconId = R.drawable.icon_gdrive;
			} else if ("box".equals(sourceType)) {
				iconId =  R.drawable.icon_box;
			} else if ("dropbox".equals(sourceType)) {
				iconId = R.drawable.icon_dropbox;
			} else if ("skydrive".equals(sourceType)) {
				iconId = R.drawable.icon_skydrive;
			} else if ("evernote".equals(sourceType)) {
				iconId = R.drawable.icon_evernote;
			} else {
				iconId = DocumentUtils.TYPE_ICON_IDS[DocumentUtils.typeIndex(filePath)];
			}
			((ImageView) findViewById(R.id.preview_dashboard_h).findViewById(R.id.file_icon)).setImageResource(iconId);
			((ImageView) findViewById(R.id.preview_dashboard_v).findViewById(R.id.file_icon)).setImageResource(iconId);
			// Cloud sources take type and title from the intent extras; otherwise fileTitle is
			// used if set, else both come from the path.
			if ("google_docs".equals(sourceType) || "box".equals(sourceType) || "dropbox".equals(sourceType) || "skydrive".equals(sourceType) || "evernote".equals(sourceType)) {
				documentType = getIntent().getStringExtra("doc_type");
				documentTitle = getIntent().getStringExtra("doc_title");
			} else if (fileTitle != null) {
				documentType = getIntent().getStringExtra("doc_type");
				documentTitle = fileTitle;
			} else {
				String[] typeAndTitle = DocumentUtils.docTypeAndTitle(filePath);
				documentType = typeAndTitle[0];
				documentTitle = typeAndTitle[1];
			}
		}
		fillDashboard((ViewGroup) findViewById(R.id.preview_dashboard_h), documentType, documentTitle, String.format(getResources().getString(R.string.__pages), pageCount));
		fillDashboard((ViewGroup) findViewById(R.id.preview_dashboard_v), documentType, documentTitle, String.format(getResources().getString(R.string.__pages), pageCount));
	}

	/**
	 * Runs only when there is no path and the source is not "box": it resolves the URI to a local
	 * file. Readable plain file URIs are used in place; anything else is copied in 4 KB chunks
	 * into the external cache. The path is stored in the intent's "path" extra so a recreated
	 * activity reads it back in onCreate. A null stream, a SecurityException or any other
	 * exception marks the open as failed.
	 */
	private void openDocument() {
		boolean failed = false;
		if (filePath == null && (sourceType == null || !sourceType.equals("box"))) {
			try {
				Uri data;
				if (Intent.ACTION_SEND.equals(getIntent().getAction()) && getIntent().getExtras() != null) {
					data = (Uri) getIntent().getExtras().get(Intent.EXTRA_STREAM);
				} else {
					data = getIntent().getData();
				}

				localFile = new File(data.getPath());

				// The original file is used only for a file: scheme pointing at an existing,
				// readable regular file.
				if (!"file".equals(data.getScheme()) || !localFile.isFile() || !localFile.exists() || ! localFile.canRead()) {
					localFile = null;
				}
				if (localFile == null) {
					localFile = new File(getExternalCacheDir(), fileNameFrom(data));
					try {
						InputStream in = getContentResolver().openInputStream(data);
						if (in != null) {
							OutputStream out = new FileOutputStream(localFile);
							int length;
							byte[] bytes = new byte[4 * 1024];
							while ((length = in.read(bytes)) != -1) {
								out.write(bytes, 0, length); 
							}
							out.close();							
							in.close();
						} else {
							failed = true;
						}
					} catch (FileNotFoundException e) {
						AppLog.logError(e);
					} catch (IOException e) {
						AppLog.logError(e);
					} catch (SecurityException e) {
						failed = true;
						AppLog.logError(e);
					}
				}
				filePath = localFile.getAbsolutePath();
				getIntent().putExtra("path", filePath);
			} catch (Exception e) {
				AppLog.logError(e);
				failed = true;
			}
			
		}
		// After success and while not closing, loading starts only on first launch and when
		// skipLoading is off. It loads directly if the library is installed, installs it first if
		// available, and otherwise asks the user.
		if (failed) {
			showError(getString(R.string.file_open_error));
		} else if (!closing) {
			updateDashboard();
			if (firstLaunch && !skipLoading) {
				if (renderer.isInstalled()) {
					new DocumentLoader().start();
				} else if (renderer.isAvailable()) {
					installRenderLibrary();
				} else {
					new AlertDialog.Builder(currentActivity)
					.setTitle(R.string.user_action_required)
					.setMessage(R.string.ask_install_render_library_text)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int which) {
							installRenderLibrary();
						}
					})
					.setNegativeButton(R.string.cancel, null)
					.show();
				}
			}
		}
	}

	private void installRenderLibrary() {
		// Installing goes ahead if the library is available or the network is reachable; otherwise
		// only a no-internet message is shown.
		if (renderer.isAvailable() || UriResolver.isNetworkAvailable(this)) {
			final ProgressDialog progress = ProgressDialog.show(ActivityPreviewFilesPDF.this, null, getString(R.string.processing));
			// Progress updates the dialog text with the percentage; a successful install starts
			// loading, and a failed one shows an error.
			renderer.installLibrary(new RenderListener() {
				
				@Override
				public void onProgress(int percents) {
					progress.setMessage(String.format(getString(R.string.processing_), percents));
				}
				
				@Override
				public void onFinished(boolean success) {
					progress.dismiss();
					if (success) {
						new DocumentLoader().start();
					} else {
						showError(getString(R.string.cant_install_render_library__unknown_error));
					}
				}
			});
		} else {
			new AlertDialog.Builder(this)
					.setMessage(R.string.no_internet_text)
					.setPositiveButton(R.string.ok, null)
					.show();
		}
	}

	/**
	 * Picks the cache file name from the last part of the last path segment (URL-decoded) when
	 * DocumentUtils gives it a type index above 1. Failing that it uses the provider's display
	 * name, then "printhand_temp." plus the MIME type's extension, e.g. printhand_temp.pdf for
	 * application/pdf, or "tmp" when the type is unknown.
	 */
	private String fileNameFrom(Uri data) {
		String path = data.getLastPathSegment();
		if (path != null) {
			String[] pathComponents = path.split("/");
			String name = plainFileName(Uri.decode(pathComponents[pathComponents.length - 1]));
			if (name != null && DocumentUtils.typeIndex(name) > 1) {
				return name;
			}
		}
		Cursor cursor = null;
		try {
			cursor = getContentResolver().query(data, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null);
			if (cursor != null) {
				cursor.moveToFirst();
				// Only DISPLAY_NAME was requested, so the first column returned is that name.
				int columnIndex = cursor.getColumnIndex(cursor.getColumnNames()[0]);
				if (columnIndex >= 0) {
					String name = plainFileName(cursor.getString(columnIndex));
					if (name != null) {
						return name;
					}
				}
			}
		} catch (SecurityException e) {
			AppLog.logError(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(getContentResolver().getType(data));
		if (extension == null) {
			extension = "tmp";
		}
		return "printhand_temp." + extension;
	}

	/**
	 * Keeps only the last path component, so the copy lands directly in the cache directory, e.g.
	 * "a/../b.pdf" becomes "b.pdf". Empty, "." and ".." give null, so the caller falls back to the
	 * next naming step.
	 */
	private static String plainFileName(String name) {
		if (name == null) {
			return null;
		}
		String base = new File(name).getName();
		if (base.isEmpty() || ".".equals(base) || "..".equals(base)) {
			return null;
		}
		return base;
	}

	/**
	 * Opens the document off the UI thread. Result 0 stores the page count, 1 asks for a password
	 * and restarts with a new loader, and 2 is raised as an exception and shown as an internal
	 * error.
	 */
	class DocumentLoader extends Thread {
		
		@Override
		public void run() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showProgress(getResources().getString(R.string.processing));
				}
			});
			try {
				// localFile takes priority; filePath is used when the path came from the intent.
				int tmpResult = renderer.openDocument(ParcelFileDescriptor.open(localFile == null ? new File(filePath) : localFile, ParcelFileDescriptor.MODE_READ_ONLY));
				if (tmpResult == 2) {
					throw new Exception("Failed open pdf document");
				} else if (tmpResult == 1) {
					// The authorization dialog is cut down to its password field and can't be
					// dismissed by tapping outside; Cancel only hides the progress.
					runOnUiThread(new Runnable() {
						public void run() {
							currentActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									final View dialogView = LayoutInflater.from(ActivityPreviewFilesPDF.this).inflate(R.layout.dialog_authorization, null);
									dialogView.findViewById(R.id.login_label).setVisibility(View.GONE);
									dialogView.findViewById(R.id.login_edit).setVisibility(View.GONE);
									new AlertDialog.Builder(ActivityPreviewFilesPDF.this)
											.setTitle(R.string.password_required)
											.setView(dialogView)
											.setCancelable(false)
											.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
												
												public void onClick(DialogInterface dialog, int which) {
													EditText passwordEdit = (EditText) dialogView.findViewById(R.id.password_edit);
													renderer.setPassword(passwordEdit.getText().toString());
													new DocumentLoader().start();
												}
											})
											.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													hideProgress();
												}
											}).create().show();
								}
							});
						}
					});
				} else {
					pageCount = renderer.getPageCount();
				}
			} catch (Exception e) {
				AppLog.logError(e);
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						showError(getString(R.string.internal_error));
					}
				});
			}
			// Runs after every outcome, including the password prompt and errors; autoPrintStarted
			// makes auto printing start at most once.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					refreshPreview();
					updateDashboard();
					currentActivity.hideProgress();
					if (isAutoPrint(getIntent()) && !autoPrintStarted) {
						autoPrintStarted = true;
						startPrint();
					}
				}
			});
		}
		
	}
	
	/**
	 * Backend contract as DocumentLoader uses it: openDocument returns 0 for opened, 1 for
	 * password needed and 2 for failure. Page size and rendering calls are valid only between
	 * openPage and closePage.
	 */
	public interface PdfSource {
		void installLibrary(ActivityPreviewFilesPDF.RenderListener listener);
		boolean isAvailable();
		boolean isInstalled();
		void closeDocument();
		int getPageCount();
		boolean shouldScaleForPrinting();
		int openDocument(ParcelFileDescriptor parcelFileDescriptor) throws IOException;
		void setPassword(String password);

		int getPageHeight();

		void renderPage(Bitmap bitmap, int left, int top, int right, int bottom);

		void closePage();

		void openPage(int index);

		int getPageWidth();
	}

	/**
	 * Reports install progress in percent and then the final result.
	 */
	public interface RenderListener {
		void onProgress(int percents);
		void onFinished(boolean success);
	}

	/**
	 * Wraps the platform PdfRenderer: there is nothing to install and the password is ignored.
	 * openDocument returns 0 whenever it does not throw, so failures reach DocumentLoader as
	 * exceptions.
	 */
	@SuppressLint("NewApi")
	public static class SystemPdfSource implements PdfSource {

		PdfRenderer renderer = null;
		PdfRenderer.Page page = null;

		@Override
		public void installLibrary(ActivityPreviewFilesPDF.RenderListener listener) {}

		@Override
		public boolean isAvailable() {
			return true;
		}

		@Override
		public boolean isInstalled() {
			return true;
		}

		@Override
		public void closeDocument() {
			if (renderer != null) {
				renderer.close();
			}
			renderer = null;
		}

		@Override
		public int getPageCount() {
			return renderer.getPageCount();
		}

		@Override
		public boolean shouldScaleForPrinting() {
			return renderer.shouldScaleForPrinting();
		}

		@Override
		public int openDocument(ParcelFileDescriptor parcelFileDescriptor) throws IOException {
			renderer = new PdfRenderer(parcelFileDescriptor);
			return 0;
		}

		@Override
		public void setPassword(String password) {

		}

		@Override
		public int getPageHeight() {
			return page.getHeight();
		}

		/**
		 * Scales the page's points so they span right by bottom pixels, then shifts by -left,
		 * -top. createPicture passes the whole bitmap, so the page fills it, e.g. 612 points into
		 * 1700 px is a scale of about 2.78.
		 */
		@Override
		public void renderPage(Bitmap bitmap, int left, int top, int right, int bottom) {
			Matrix m = new Matrix();
			m.postScale((float)right / page.getWidth(), (float)bottom / page.getHeight());
			m.postTranslate(-left, -top);
			page.render(bitmap, null, m, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
		}

		@Override
		public void closePage() {
			if (page != null) {
				page.close();
			}
			page = null;
		}

		@Override
		public void openPage(int index) {
			page = renderer.openPage(index);
		}

		@Override
		public int getPageWidth() {
			return page.getWidth();
		}
	}

	/**
	 * Delegates to the static Modpdfium calls, keeping the password for the next open and the
	 * current page index (-1 when no page is open). Install state and the render context come from
	 * the PdfiumPack.
	 */
	public static class ModpdfiumSource implements PdfSource {
		private final PdfiumPack license;
		private String password = null;
		private int pageIndex	= -1;

		public ModpdfiumSource(PdfiumPack pl) {
			license = pl;
		}

		@Override
		public void installLibrary(RenderListener listener) {
			license.install(listener);
		}

		@Override
		public boolean isAvailable() {
			return license.isAvailable();
		}

		@Override
		public boolean isInstalled() {
			return license.isInstalled();
		}

		@Override
		public void closeDocument() {
			Modpdfium.closeDocument();
		}

		@Override
		public int getPageCount() {
			return Modpdfium.getPageCount();
		}

		@Override
		public boolean shouldScaleForPrinting() {
			return true;
		}

		@Override
		public int openDocument(ParcelFileDescriptor parcelFileDescriptor) {
			// Maps native results -1 to 2 (failure) and -2 to 1 (password needed); any other value
			// counts as opened.
			long tmpResult = Modpdfium.openDocument(license.getRenderContext(), parcelFileDescriptor, password);
			if (tmpResult == -1) {
				return 2;
			} else if (tmpResult == -2) {
				return 1;
			}
			return 0;
		}

		@Override
		public void setPassword(String password) {
			this.password = password;
		}

		@Override
		public int getPageHeight() {
			// Sizes are requested at 72 so they come back in the point units that callers divide
			// by 72.
			return Modpdfium.getPageHeight(pageIndex, 72);
		}

		@Override
		public void renderPage(Bitmap bitmap, int left, int top, int right, int bottom) {
			// Left and top are passed negated, with right and bottom as the extent.
			Modpdfium.renderPage(pageIndex, bitmap, -left, -top, right, bottom);
		}

		@Override
		public void closePage() {
			// Resetting to -1 marks that no page is open.
			Modpdfium.closePage(pageIndex);
			pageIndex = -1;
		}

		@Override
		public void openPage(int index) {
			// The index is stored so that the later size and render calls target this page.
			pageIndex = index;
			Modpdfium.openPage(index);
		}

		@Override
		public int getPageWidth() {
			return Modpdfium.getPageWidth(pageIndex, 72);
		}

	}

}
