/*
 * Turns a connected printer's option lists into Android printer capabilities and publishes the
 * printer to the discovery session. onComplete loads the options when the connection succeeded,
 * and onResult moves the work to the main thread. There, buildCapabilities maps color, paper,
 * duplex and resolution options onto a capabilities builder. A printer with at least one paper
 * size is then checked for reachability on the service's executor, and its info is added with an
 * idle or unavailable status from the main thread. A failed connection, missing options or no
 * paper sizes publish it as unavailable at once.
 */
package com.torrofen.printhand;

import android.graphics.Rect;
import android.os.Build;
import android.print.PrintAttributes;
import android.print.PrinterCapabilitiesInfo;
import android.print.PrinterId;
import android.print.PrinterInfo;

import java.util.Collections;
import java.util.List;

import app.core.Printer;

import app.diagnostics.PrinterReachability;
import app.diagnostics.PrintOptionLabels;

import app.printing.CompletionCallback;
import app.printing.PrintStatus;

import options.AttributeOption;
import options.ColorModeAttribute;
import options.DuplexAttribute;
import options.MediaList;
import options.ResolutionList;

import util.LabelPair;

class PrinterCapabilitiesCallback implements CompletionCallback {

	final PrinterDiscovery ds;

	final PrinterId printerId;
	final Printer printer;
	final PrinterInfo printerInfo;

	/**
	 * The id and info are the ones the session already lists for this printer; the published info
	 * is rebuilt from that info.
	 */
	PrinterCapabilitiesCallback(PrinterDiscovery session, PrinterId id, Printer pr, PrinterInfo pi) {
		ds = session;
		printerId = id;
		printer = pr;
		printerInfo = pi;
	}

	/**
	 * Adding info for an id the session already holds replaces the earlier entry, so this updates
	 * the printer's status in place.
	 */
	private void addPrinterWithStatus(final PrinterInfo pi, final int status) {
		ds.addPrinters(Collections.singletonList(
				new PrinterInfo.Builder(pi).setStatus(status).build()));
	}

	/**
	 * Runs on the executor. A printer found unreachable is marked unavailable (one that cannot be
	 * checked counts as ready), and the result is published on the main thread.
	 */
	private void checkPrinterReady(final Printer pr, final PrinterInfo pi) {
		PrinterReachability.checkStatus(ds.service, pr, false, reachable -> {
			// Only an explicit false marks the printer unavailable; true and null both give idle.
			final boolean checked = !Boolean.FALSE.equals(reachable);
			final int status = checked ? PrinterInfo.STATUS_IDLE : PrinterInfo.STATUS_UNAVAILABLE;
			// Posted to the main handler so the session is updated from the main thread, like the
			// other updates in this class.
			ds.service.mainHandler.post(() -> addPrinterWithStatus(pi, status));
			return kotlin.Unit.INSTANCE;
		});
	}

	private void buildCapabilities(PrintStatus resultcode, final PrinterId printerId, final Printer pr, PrinterInfo info,
			final List<LabelPair<List<AttributeOption.OptionValue>, AttributeOption.OptionValue>> options) {
		// Each option pairs its list of values with the selected value. The branch is picked from
		// the selected value's kind, and every value in the list is then cast to that kind.
		if (resultcode.succeeded && options != null) {
			final PrinterCapabilitiesInfo.Builder builder = new PrinterCapabilitiesInfo.Builder(printerId);
			// Color and duplex modes are collected as bit masks of PrintAttributes constants, and
			// medias counts the paper sizes added.
			int colormodes, defaultcolormode, duplexmodes, defaultduplexmode, medias;
			colormodes = defaultcolormode = duplexmodes = defaultduplexmode = medias = 0;
			for (final LabelPair<List<AttributeOption.OptionValue>, AttributeOption.OptionValue> option : options) {
				switch (optionId(option.second())) {
					case "color_mode":
						for (final AttributeOption.OptionValue value : option.first()) {
							int mode = 0;
							// Ids other than gray and color map to 0, which adds nothing to the
							// mask; if such a value is the selected one, the default stays 0.
							switch (((ColorModeAttribute.Value) value).id) {
								case "gray":
									mode = PrintAttributes.COLOR_MODE_MONOCHROME;
									break;
								case "color":
									mode = PrintAttributes.COLOR_MODE_COLOR;
									break;
							}
							colormodes |= mode;
							if (value == option.second()) {
								defaultcolormode = mode;
							}
						}
						break;
					case "paper":
						// Each side starts at Integer.MAX_VALUE, so the loop keeps the smallest
						// margin on every side across all paper sizes.
						Rect paperMin = new Rect(Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE,
								Integer.MAX_VALUE);
						for (AttributeOption.OptionValue value : option.first()) {
							// The paper's name becomes the media size id; a job's chosen size is
							// later matched back to this option by that id.
							MediaList.MediaSize mValue = (MediaList.MediaSize) value;
							// sizes are converted from points to mils
							builder.addMediaSize(new PrintAttributes.MediaSize(
											mValue.name, PrintOptionLabels.optionLabel(mValue, ds.service),
											mValue.width * 1000 / 72, mValue.height * 1000 / 72),
									value == option.second());
							// Margins use the same point-to-mil conversion with integer division:
							// a 612-point width becomes 612 * 1000 / 72 = 8500 mils, and a
							// 10-point margin becomes 138.
							paperMin.left = Math.min(paperMin.left, mValue.leftMargin * 1000 / 72);
							paperMin.top = Math.min(paperMin.top, mValue.topMargin * 1000 / 72);
							paperMin.right = Math.min(paperMin.right, mValue.rightMargin * 1000 / 72);
							paperMin.bottom = Math.min(paperMin.bottom, mValue.bottomMargin * 1000 / 72);
							medias++;
						}
						// The minimum margins apply to the printer as a whole, not to a single
						// paper size.
						builder.setMinMargins(new PrintAttributes.Margins(
								paperMin.left, paperMin.top, paperMin.right, paperMin.bottom));
						break;
					case "duplexmode":
						// Duplex modes exist in the capabilities builder from API 23, so older
						// systems skip these values entirely.
						if (Build.VERSION.SDK_INT >= 23) {
							for (final AttributeOption.OptionValue value : option.first()) {
								int mode = 0;
								// Duplex values are matched by name: DuplexOff and None both mean
								// one-sided, while DuplexOn and DuplexNoTumble both mean
								// long-edge.
								switch (value.name) {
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
								if (value == option.second()) {
									defaultduplexmode = mode;
								}
							}
						}
						break;
					case "printoutmode":
						for (final AttributeOption.OptionValue value : option.first()) {
							// Resolutions keep the option name as their id, which is how a job's
							// chosen resolution is matched back to the option.
							ResolutionList.Resolution rValue = (ResolutionList.Resolution) value;
							builder.addResolution(new PrintAttributes.Resolution(
												rValue.name,
												PrintOptionLabels.optionLabel(rValue, ds.service),
												rValue.xDpi, rValue.yDpi),
										value == option.second());
						}
						break;
				}
			}
			// The color mask is checked after the loop, so a printer with no color option, or only
			// unknown ids, still gets both modes, since the builder needs at least one color mode.
			if (colormodes == 0) {
				// offer monochrome and color when no color mode is known
				colormodes = PrintAttributes.COLOR_MODE_MONOCHROME | PrintAttributes.COLOR_MODE_COLOR;
				defaultcolormode = PrintAttributes.COLOR_MODE_COLOR;
			}
			builder.setColorModes(colormodes, defaultcolormode);
			if (Build.VERSION.SDK_INT >= 23) {
				// Duplex modes are set only when at least one name was recognized; otherwise the
				// capabilities carry none.
				if (duplexmodes > 0) {
					builder.setDuplexModes(duplexmodes, defaultduplexmode);
				}
			}
			// Without a single paper size the printer is published as unavailable instead of with
			// capabilities.
			if (medias > 0) {
				info = new PrinterInfo.Builder(info).setCapabilities(builder.build()).build();
				// The rebuilt info is copied to a final local because the lambda can only capture
				// effectively final variables.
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
			// A failed connection, or options that never arrived, leaves the printer listed but
			// unavailable.
			ds.addPrinters(Collections.singletonList(
					new PrinterInfo.Builder(info)
							.setStatus(PrinterInfo.STATUS_UNAVAILABLE)
							.build()));
		}
	}

	/**
	 * The id an option is published under, from the kind of its values.
	 */
	private static String optionId(final AttributeOption.OptionValue value) {
		// An unrecognized kind gives an empty id, which matches no case in buildCapabilities, so
		// that option is ignored.
		if (value instanceof ColorModeAttribute.Value) {
			return "color_mode";
		} else if (value instanceof MediaList.MediaSize) {
			return "paper";
		} else if (value instanceof DuplexAttribute.DuplexMode) {
			return "duplexmode";
		} else if (value instanceof ResolutionList.Resolution) {
			return "printoutmode";
		}
		return "";
	}

	/**
	 * The printer is connected: its options are loaded, then the capabilities are built.
	 */
	@Override
	public void onComplete(PrintStatus resultcode) {
		// Options are loaded only after a successful connection; a failure goes straight to the
		// unavailable path with no options.
		if (resultcode.succeeded) {
			printer.loadOptions(ds.service, options -> onResult(resultcode, options));
		} else {
			onResult(resultcode, null);
		}
	}

	private void onResult(PrintStatus resultcode,
			final List<LabelPair<List<AttributeOption.OptionValue>, AttributeOption.OptionValue>> options) {
		// buildCapabilities runs on the main thread, whatever thread the option loader calls back
		// on.
		ds.service.mainHandler.post(() -> buildCapabilities(resultcode, printerId, printer, printerInfo, options));
	}
}
