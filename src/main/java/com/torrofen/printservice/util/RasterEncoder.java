/*
 * Writes one raster band line by line, each line compressed against the line before it, and can
 * close the band with a marker. The caller keeps the previous line and passes it in with each new
 * one; the constructor only keeps the output stream.
 */
package com.torrofen.printservice.util;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Compresses the 1-bit lines of a raster band: a line equal to the line before it is one byte
 * 0x80; any other line is PackBits-coded (a count byte n in 0..127 copies the next n+1 bytes, a
 * count 257-m (129..255) repeats the next byte m times). A flush ends the band with the byte 0xFF.
 */
public class RasterEncoder {
	private static final int SAME_AS_PREVIOUS = 0x80;
	private static final int END_OF_BAND = 0xFF;

	private final OutputStream out;

	public RasterEncoder(int width, int height, boolean color, OutputStream out) {
		this.out = out;
	}

	public void encodeLine(byte[] line, byte[] previous) throws IOException {
		// A null previous line never equals a real line, so the first line of a band is always
		// coded in full.
		if (java.util.Arrays.equals(line, previous)) {
			out.write(SAME_AS_PREVIOUS);
			return;
		}
		int i = 0;
		while (i < line.length) {
			int run = 1;
			// Runs are cut at 127 bytes, the longest a single count byte can repeat.
			while (i + run < line.length && run < 127 && line[i + run] == line[i]) {
				run++;
			}
			// A run of 2 would write the count 0xFF, the end-of-band byte, so at the start of a
			// line it is copied as literal bytes instead.
			if (run > 2 || (run == 2 && i > 0)) {
				// A run of 5 writes 252 and then the byte.
				out.write(257 - run);
				out.write(line[i]);
				i += run;
			} else {
				int start = i;
				i += run;
				// Literal bytes continue while the next byte differs, up to 128 of them; for 1, 2,
				// 3, 3, 3 this writes 1, 1, 2, then 254, 3.
				while (i < line.length && i - start < 128 && (i + 1 >= line.length || line[i + 1] != line[i])) {
					i++;
				}
				// The count is one less than the bytes copied, so it stays within 0..127.
				out.write(i - start - 1);
				out.write(line, start, i - start);
			}
		}
	}

	public void encodeLineAndFlush(byte[] line, byte[] previous, boolean endOfBand) throws IOException {
		encodeLine(line, previous);
		if (endOfBand) {
			out.write(END_OF_BAND);
		}
		// Flushed after every line, whether or not the band ends.
		out.flush();
	}
}
