package com.torrofen.printhand;

import android.graphics.Rect;
import android.os.Build;
import android.print.PrintAttributes;
import android.print.PrinterCapabilitiesInfo;
import android.print.PrinterId;
import android.print.PrinterInfo;

import java.util.Collections;

import drivers.DevicePrinter;

import app.diagnostics.AppLog;

import util.PrinterLabels;

import printing.CapabilitiesListener;
import printing.OptionValue;
import printing.PrintOption;
import printing.PrintResultCode;

import options.MediaSizeValue;
import options.ResolutionValue;

/**
 * Turns a capability query result for one printer into PrinterCapabilitiesInfo and publishes the
 * printer again in the discovery session.
 */
class PrinterCapabilitiesCallback implements CapabilitiesListener {

	final PrinterDiscovery ds;

	final PrinterId printerId;
	final DevicePrinter printer;
	final PrinterInfo printerInfo;

	PrinterCapabilitiesCallback(PrinterDiscovery session, PrinterId id, DevicePrinter pr, PrinterInfo pi) {
		ds = session;
		printerId = id;
		printer = pr;
		printerInfo = pi;
	}

	private void addPrinterWithStatus(final PrinterInfo pi, final int status) {
		ds.addPrinters(Collections.singletonList(
				new PrinterInfo.Builder(pi).setStatus(status).build()));
	}

	/**
	 * Runs on the executor. Any exception from checkStatus marks the printer unavailable, and the
	 * result is published on the main thread.
	 */
	private void checkPrinterReady(final DevicePrinter pr, final PrinterInfo pi) {
		boolean checked = true;
		try {
			pr.checkStatus();
		} catch (Exception e) {
			AppLog.report(e);
			checked = false;
		}
		final int status = checked ? PrinterInfo.STATUS_IDLE : PrinterInfo.STATUS_UNAVAILABLE;
		ds.service.mainHandler.post(() -> addPrinterWithStatus(pi, status));
	}

	private void buildCapabilities(PrintResultCode resultcode, final PrinterId printerId, final DevicePrinter pr, PrinterInfo info) {
		if (resultcode == PrintResultCode.OK) {
			final PrinterCapabilitiesInfo.Builder builder = new PrinterCapabilitiesInfo.Builder(printerId);
			int colormodes, defaultcolormode, duplexmodes, defaultduplexmode, medias;
			colormodes = defaultcolormode = duplexmodes = defaultduplexmode = medias = 0;
			for (final PrintOption option : pr.getOptions()) {
				switch (option.getId()) {
					case "color_mode":
						for (final OptionValue value : option.getValuesList()) {
							// Unknown value ids stay 0 and add nothing to the mask.
							int mode = 0;
							switch (value.getId()) {
								case "gray":
									mode = PrintAttributes.COLOR_MODE_MONOCHROME;
									break;
								case "color":
									mode = PrintAttributes.COLOR_MODE_COLOR;
									break;
							}
							colormodes |= mode;
							if (value == option.getValue()) {
								defaultcolormode = mode;
							}
						}
						break;
					case "paper":
						// Starts at MAX_VALUE so that the minimum over all paper sizes becomes the
						// margin.
						Rect paperMin = new Rect(Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE,
								Integer.MAX_VALUE);
						for (OptionValue value : option.getValuesList()) {
							// For example, 612 x 792 points become 8500 x 11000 mils.
							MediaSizeValue mValue = (MediaSizeValue) value;
							// sizes are converted from points to mils
							builder.addMediaSize(new PrintAttributes.MediaSize(
											mValue.getId(), PrinterLabels.getPaperName(ds.service, mValue),
											mValue.width * 1000 / 72, mValue.height * 1000 / 72),
									value == option.getValue());
							// A margin is the distance from the printable area to the paper edge,
							// in mils. For example, 18 pt gives 18 * 1000 / 72 = 250.
							paperMin.left = Math.min(paperMin.left, mValue.printableArea.left * 1000 / 72);
							paperMin.top = Math.min(paperMin.top, mValue.printableArea.top * 1000 / 72);
							paperMin.right = Math.min(paperMin.right, (mValue.width - mValue.printableArea.right) * 1000 / 72);
							paperMin.bottom = Math.min(paperMin.bottom, (mValue.height - mValue.printableArea.bottom) * 1000 / 72);
							medias++;
						}
						builder.setMinMargins(new PrintAttributes.Margins(
								paperMin.left, paperMin.top, paperMin.right, paperMin.bottom));
						break;
					case "duplexmode":
						if (Build.VERSION.SDK_INT >= 23) {
							for (final OptionValue value : option.getValuesList()) {
								int mode = 0;
								switch (value.getId()) {
									case "None":
									case "DuplexOff":
										mode = PrintAttributes.DUPLEX_MODE_NONE;
										break;
									case "DuplexNoTumble":
									case "DuplexOn":
										mode = PrintAttributes.DUPLEX_MODE_LONG_EDGE;
										break;
									case "DuplexTumble":
										mode = PrintAttributes.DUPLEX_MODE_SHORT_EDGE;
										break;
								}
								duplexmodes |= mode;
								if (value == option.getValue()) {
									defaultduplexmode = mode;
								}
							}
						}
						break;
					case "printoutmode":
						for (final OptionValue value : option.getValuesList()) {
							ResolutionValue rValue = (ResolutionValue) value;
							builder.addResolution(new PrintAttributes.Resolution(
												rValue.getId(),
												PrinterLabels.getResolutionName(ds.service, rValue),
												rValue.horizontalDpi, rValue.verticalDpi),
										value == option.getValue());
						}
						break;
				}
			}
			if (colormodes == 0 || colormodes == PrintAttributes.COLOR_MODE_MONOCHROME) {
				// offer color as well when only monochrome or no color mode is known
				colormodes = PrintAttributes.COLOR_MODE_MONOCHROME | PrintAttributes.COLOR_MODE_COLOR;
				defaultcolormode = PrintAttributes.COLOR_MODE_COLOR;
			}
			builder.setColorModes(colormodes, defaultcolormode);
			if (Build.VERSION.SDK_INT >= 23) {
				// Duplex modes are only set when at least one mode is known.
				if (duplexmodes > 0) {
					builder.setDuplexModes(duplexmodes, defaultduplexmode);
				}
			}
			// PrinterCapabilitiesInfo.Builder.build requires a media size, so a printer without
			// one is published as unavailable.
			if (medias > 0) {
				info = new PrinterInfo.Builder(info).setCapabilities(builder.build()).build();
				final PrinterInfo _info = info;
				// query printer status off the main thread
				ds.service.executor.execute(() -> checkPrinterReady(pr, _info));
			} else {
				ds.addPrinters(Collections.singletonList(
						new PrinterInfo.Builder(info)
								.setStatus(PrinterInfo.STATUS_UNAVAILABLE)
								.build()));
			}
		} else {
			ds.addPrinters(Collections.singletonList(
					new PrinterInfo.Builder(info)
							.setStatus(PrinterInfo.STATUS_UNAVAILABLE)
							.build()));
		}
	}

	@Override
	public void start() {
	}

	@Override
	public void onResult(PrintResultCode resultcode) {
		// Moves the work to the main thread, where the session calls are made.
		ds.service.mainHandler.post(() -> buildCapabilities(resultcode, printerId, printer, printerInfo));
	}

	@Override
	public void libraryPackInstallationProcess(int step) {
	}
}
