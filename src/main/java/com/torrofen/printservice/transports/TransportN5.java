/*
 * Static helpers for one printer's driver: logging through the app log, a log folder in the app's
 * external files, and bit setting in a 1-bit image buffer whose rows are each ROW_BYTES long.
 */
package com.torrofen.printservice.transports;

import app.diagnostics.AppLog;

import com.torrofen.printservice.PrintersManager;

import java.io.File;

/**
 * The N5 handheld printer's helpers for its driver: its log, where its logs go, and setting the
 * dots of a 1-bit image buffer of the printer's 576-dot (72-byte) rows.
 */
public final class TransportN5 {
	private static final int ROW_BYTES = 72;

	private TransportN5() {
	}

	public static void n5DebugLog(String tag, String message) {
		AppLog.log(tag, message);
	}

	public static String getPathForLogs() {
		File dir = PrintersManager.context.getExternalFilesDir("n5logs");
		// Null when the external files folder is not available.
		return dir != null ? dir.getPath() : null;
	}

	public static final class BufOperation {
		private BufOperation() {
		}

		/** Sets (1) or clears (0) the dot at x of row y. */
		public static void setBitXY(byte[] buffer, int x, int y, byte bit) {
			// Dots run from the high bit down: x = 10, y = 2 gives byte 2 * 72 + 1 = 145 and mask
			// 0x80 >> 2 = 0x20.
			int index = y * ROW_BYTES + x / 8;
			int mask = 0x80 >> (x % 8);
			buffer[index] = (byte) (bit != 0 ? buffer[index] | mask : buffer[index] & ~mask);
		}
	}
}
