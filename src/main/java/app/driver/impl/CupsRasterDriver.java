/*
 * Turns each page into the printer's compressed 1-bit format and runs the command exchange around
 * it. renderJob hands the selected media and resolution to runPrintJob, which wraps the streams in
 * the logging wrappers, computes the printable area and an 8x8 dither matrix, and performs the
 * job-start exchange. The job starter then calls sendPage once per page; sendPage writes a page
 * header, feeds each bitmap band from its PageSource into encodeBand and closes the page. The
 * pixel array, the 131072-byte output buffer and the dither matrix are allocated once per job and
 * reused for every band of every page. In bidirectional mode most commands are flushed and
 * followed by reading a reply whose 6-byte header gives its length; one-way mode only writes, and
 * its reader is null.
 */
package app.driver.impl;

import app.driver.config.DriverConfig;

import options.MediaList;
import options.MediaList.MediaSize;
import options.OptionRegistry;
import options.ResolutionList;
import options.ResolutionList.Resolution;

import app.printing.ErrorCallback;
import app.printing.Units;

import android.content.Context;
import android.graphics.Bitmap;

import com.torrofen.printservice.cups.RasterFile;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Driver that sends pages as compressed 1-bit bands of 128 rows over a length-prefixed
 * command protocol, either with bidirectional status polling or as a plain one-way stream.
 */
public class CupsRasterDriver extends BasePrintDriver {

    /**
     * Selects the larger record sizes (0x48 setup record, 0x80 page header), the extra handshake
     * exchange and the wide-format command variants.
     */
    private final boolean wideFormat;
    /**
     * Only used in defineOptions, where it keeps the vertical resolution at 600 for wide-format
     * devices.
     */
    private final boolean highResolution;

    /**
     * Both flags are fixed here from the service string and never change for the life of the
     * driver.
     */
    public CupsRasterDriver(DriverConfig conf, String service, String id_suffix) {
        super(conf, service, id_suffix, true, true);
        this.wideFormat = service.endsWith("");
        // Set when the service name contains "res6".
        this.highResolution = service.contains("res6");
    }

    /**
     * Convert n consecutive bytes of a byte array into their hexadecimal representation.
     */
    static String toHex(byte[] buf, int off, int len) {
        StringBuilder sb = new StringBuilder(len * 3);
        // Each byte is masked with 0xFF so that values above 127 are formatted as unsigned 0..255
        // rather than as negative numbers.
        for (int i = 0; i < len; i++) sb.append(String.format("", buf[off + i] & 0xFF));
        String s = sb.toString();
        return s.trim();
    }

    /**
     * Dithers one band of the page to 1 bit per pixel, compresses it line by line against the
     * previous line, the same line and a 16-entry byte history, and writes it out.
     */
    private void encodeBand(byte[] buf, PageFormat pageFormat, int[] pixels,
                            int[][] dodd, int d, DriverContext driverContext,
                            OutputStream os, int y0, Bitmap band) throws IOException {
        // Each bitmap handed in is coded in chunks of at most this many rows; the pixels array
        // from runPrintJob holds 132 rows of the printable width, so a larger value would need
        // that array enlarged.
        final int bandHeight = 128;

        int width = band.getWidth();
        int height = band.getHeight();

        int y = 0;

        do {

            // The bit writer below only ORs 1 bits into buf, so every 0 bit of the output comes
            // from this clearing; skipping it would merge codes from the previous chunk.
            Arrays.fill(buf, (byte) 0);

            // History and line buffers start fresh for each chunk, so the first row of a chunk
            // never refers to the last row of the previous one.
            byte[] history = new byte[16];
            int bytesPerLine = pageFormat.bytesPerLine;
            byte[] emptyLine = new byte[bytesPerLine];
            byte[] prevLine = new byte[bytesPerLine];
            byte[] curLine = new byte[bytesPerLine];

            // For example, a bitmap 300 rows high is coded as chunks of 128, 128 and 44 rows.
            int rows = (y + bandHeight > height ? height - y : bandHeight);

            band.getPixels(pixels, 0, width, 0, y, width, rows);

            // output is the byte index and mask the current bit (MSB first) of a bit writer into
            // buf; every code below advances them together, moving to the next byte when mask
            // shifts to 0.
            int output = 0;
            int pixelOffset = 0;
            int historyCount = 0;
            // flipUp and flipLeft record which of the two up references and the two left
            // references the short command code currently means; they toggle whenever the other
            // reference is chosen.
            int flipUp = 0;
            int flipLeft = 0;
            int mask = 0x80;

            for (int row = 0; row < rows; row++, pixelOffset += width) {

                // The finished row becomes the previous row and the current row is cleared, so
                // bytes under white pixels stay zero.
                System.arraycopy(curLine, 0, prevLine, 0, bytesPerLine);
                System.arraycopy(emptyLine, 0, curLine, 0, bytesPerLine);

                // Uses the absolute page row so the pattern continues across chunk and band
                // borders; with y0 = 256, y = 128 and row = 3 the row is 387 % 8 = 3.
                int[] ditherRow = dodd[(y0 + y + row) % d];

                int bits = 0;
                boolean skipping = false;
                int byteIndex = 0;
                int bitMask = 0x80;

                // Pixels beyond bytesPerLine * 8 are dropped, so the line never overruns its
                // buffers.
                for (int x = 0; x < width && x < bytesPerLine * 8; x++) {

                    int pixel = pixels[pixelOffset + x];

                    // At the first white pixel of a stretch the partial byte is stored once;
                    // further white pixels are skipped, since the cleared line already holds zeros
                    // there.
                    if (pixel == WHITE) {
                        if (!skipping) {
                            curLine[byteIndex] = (byte) bits;
                            byteIndex++;
                            skipping = true;
                        }
                    }
                    else {
                        if (skipping) {
                            // Resuming after white, the bit position is recomputed from x and the
                            // stored byte is reloaded so bits set earlier in it are kept; resuming
                            // at x = 13 gives byteIndex 1 and bitMask 0x80 >> 5 = 0x04.
                            bitMask = 0x80 >> (x % 8);
                            byteIndex = x / 8;
                            bits = curLine[byteIndex];
                            skipping = false;
                        }
                        // Only exact opaque black skips dithering; other non-white colours are
                        // thresholded.
                        if (pixel == BLACK) {
                            bits |= bitMask;
                        }
                        else {
                            int r = (pixel >> 16) & 0xff;
                            int g = (pixel >> 8) & 0xff;
                            int b = pixel & 0xff;

                            // The weights sum to 1000, so v is a darkness from 0 (white) to 255000
                            // (black); a grey of 128 in all channels gives 255000 - 128000 =
                            // 127000.
                            int v = 255000 - (299 * r + 587 * g + 114 * b);
                            // The pixel prints when its darkness exceeds the threshold of its
                            // matrix cell.
                            if (v > ditherRow[x % d]) {
                                bits |= bitMask;
                            }
                        }
                        bitMask >>= 1;
                        // A full byte is stored and a new one begun; a partial byte is stored only
                        // when a white pixel follows.
                        if (bitMask == 0) {
                            curLine[byteIndex] = (byte) bits;
                            byteIndex++;
                            bitMask = 0x80;
                            bits = 0;
                        }
                    }
                }

                // Codes the line byte by byte: each pass emits either one single-byte code
                // (advancing x by 1) or one run command (advancing x by the run length).
                int x = 0;
                while (x < bytesPerLine) {

                    // Lengths of runs repeating the previous line, the previous line shifted by one,
                    // the byte to the left and the byte two to the left.
                    int runUp;
                    int runUpShifted;
                    // Up runs need a previous line, so they are zero on the first row of each
                    // chunk.
                    if (row > 0) {
                        for (runUp = 0; (x + runUp) < bytesPerLine && curLine[x + runUp] == prevLine[x + runUp]; runUp++);
                        // Compares against the previous line one byte further right, stopping one
                        // byte early so x + k + 1 stays inside the line.
                        for (runUpShifted = 0; (x + runUpShifted + 1) < bytesPerLine && curLine[x + runUpShifted] == prevLine[x + runUpShifted + 1]; runUpShifted++);
                    } else {
                        runUp = 0;
                        runUpShifted = 0;
                    }

                    int runLeft = 0;
                    if (x > 0) {
                        // Left runs compare with the byte just before, two-left runs with the byte
                        // two before; both can extend over bytes the run itself covers.
                        for (; (x + runLeft) < bytesPerLine && curLine[x + runLeft] == curLine[x + runLeft - 1]; runLeft++);
                    }

                    int runLeft2;
                    if (x > 1) {
                        for (runLeft2 = 0; (x + runLeft2) < bytesPerLine && curLine[x + runLeft2] == curLine[x + runLeft2 - 2]; runLeft2++);
                    }
                    else
                        runLeft2 = 0;

                    // A run command is used only when some run reaches 2 bytes; otherwise the byte
                    // is coded alone.
                    if (runUpShifted <= 1 && runUp <= 1 && runLeft <= 1 && runLeft2 <= 1) {
                        int index;
                        // Linear search of the move-to-front history; index ends equal to
                        // historyCount when the byte is absent.
                        for (index = 0; index < historyCount && history[index] != curLine[x]; index++);

                        if (index != historyCount) {
                            // byte found in history
                            int bit = 8;
                            // Emits the 6-bit code 10 followed by 15 - index in four bits, MSB
                            // first; a byte at index 2 gives 15 - 2 = 13, so 101101.
                            for (int i = 0; i < 6; i++) {
                                if (i == 0) {
                                    buf[output] |= mask;
                                }
                                else if (i > 1) {
                                    if (((15 - index) & bit) != 0) {
                                        buf[output] |= mask;
                                    }
                                    bit >>= 1;
                                }
                                mask >>= 1;
                                if (mask == 0) {
                                    output++;
                                    mask = 0x80;
                                }
                            }

                            if (index >= 0) {
                                System.arraycopy(history, 0, history, 1, index);
                            }
                        }
                        else {
                            if (curLine[x] != 0) {
                                // literal byte
                                for (int i = 0; i < 4; i++) {
                                    if (i != 2) {
                                        buf[output] |= mask;
                                    }
                                    mask >>= 1;
                                    if (mask == 0) {
                                        output++;
                                        mask = 0x80;
                                    }
                                }

                                int bit = 0x80;
                                for (int i = 0; i < 8; i++) {
                                    if ((curLine[x] & bit) != 0) {
                                        buf[output] |= mask;
                                    }
                                    bit >>= 1;
                                    mask >>= 1;
                                    if (mask == 0) {
                                        output++;
                                        mask = 0x80;
                                    }
                                }
                            }
                            else {
                                // zero byte
                                for (int i = 0; i < 8; i++) {
                                    if (i != 6) {
                                        buf[output] |= mask;
                                    }
                                    mask >>= 1;
                                    if (mask == 0) {
                                        output++;
                                        mask = 0x80;
                                    }
                                }
                            }

                            // The history holds at most 16 bytes; once full, the shift below drops
                            // the oldest entry at index 15.
                            if (historyCount < 16) {
                                historyCount++;
                            }
                            int shift = historyCount - 1;
                            if (shift >= 0) {
                                System.arraycopy(history, 0, history, 1, shift);
                            }
                        }

                        // Both a history hit and a new byte end up at the front, so recently coded
                        // bytes get the smallest indices.
                        history[0] = curLine[x];

                        x++;
                    }
                    else {
                        int command;
                        int run;
                        // Picks the longest run; on ties the order is up, shifted up, left, two
                        // left.
                        if (runUp >= runUpShifted && runUp >= runLeft && runUp >= runLeft2) {
                            // Code 0 repeats the up reference currently selected and code 2
                            // switches to the other one and toggles flipUp; with flipUp set, the
                            // shifted reference is the cheap one.
                            command = flipUp != 0 ? 2 : 0;
                            run = runUp;
                        }
                        else if (runUpShifted >= runUp && runUpShifted >= runLeft && runUpShifted >= runLeft2) {
                            command = flipUp != 0 ? 0 : 2;
                            run = runUpShifted;
                        }
                        else if (runLeft >= runUp && runLeft >= runUpShifted && runLeft >= runLeft2) {
                            run = runLeft;
                            // Likewise, code 3 keeps the current left distance and code 5 switches
                            // between one and two bytes back, toggling flipLeft.
                            command = flipLeft != 0 ? 5 : 3;
                        }
                        else {
                            command = flipLeft != 0 ? 3 : 5;
                            run = runLeft2;
                        }

                        // x moves past the whole run before it is split for coding.
                        x += run;
                        // Runs above 127 are sent as 11111100, then the number of 128-byte blocks
                        // in the length code, then the command with the remainder; a run of 300
                        // gives 2 blocks and a remainder of 44.
                        if (run > 127) {
                            int blocks = run / 128;
                            run %= 128;

                            for (int i = 0; i < 8; i++) {
                                if (i < 6) {
                                    buf[output] |= mask;
                                }
                                mask >>= 1;
                                if (mask == 0) {
                                    output++;
                                    mask = 0x80;
                                }
                            }

                            // Finds the smallest lengthBits whose limit 2^(lengthBits+2) - 1
                            // covers the value: limits are 3, 7, 15, 31 and so on.
                            int lengthBits = 0;
                            int limit;
                            while (true) {
                                limit = (1 << lengthBits + 2) - 1;
                                if (blocks <= limit) {
                                    break;
                                }
                                lengthBits++;
                            }

                            // Unary prefix: lengthBits 1 bits followed by a 0.
                            for (int i = 0; i <= lengthBits; i++) {
                                if (i != lengthBits) {
                                    buf[output] |= mask;
                                }
                                mask >>= 1;
                                if (mask == 0) {
                                    output++;
                                    mask = 0x80;
                                }
                            }

                            // Values up to 3 use only the prefix 0 plus a short suffix: 1 is 0, 2
                            // is 11 and 3 is 10.
                            if (blocks < 4) {
                                for (int i = 0; i < (blocks == 1 ? 1 : 2); i++) {
                                    if ((i == 0 && blocks != 1) || (i == 1 && blocks == 2)) {
                                        buf[output] |= mask;
                                    }
                                    mask >>= 1;
                                    if (mask == 0) {
                                        output++;
                                        mask = 0x80;
                                    }
                                }
                            }
                            else {
                                // Larger values are sent as limit - value in lengthBits + 1 bits,
                                // MSB first.
                                int value = limit - blocks;
                                int bit = 1 << lengthBits;
                                for (int i = 0; i <= lengthBits; i++) {
                                    if ((value & bit) != 0) {
                                        buf[output] |= mask;
                                    }
                                    bit >>= 1;
                                    mask >>= 1;
                                    if (mask == 0) {
                                        output++;
                                        mask = 0x80;
                                    }
                                }
                            }
                        }

                        // Command codes: 0 is the single bit 0, 2 is 1100, 3 is 1110 and 5 is
                        // 111110.
                        if (command == 0) {
                            mask >>= 1;
                            if (mask == 0) {
                                output++;
                                mask = 0x80;
                            }
                        } else if (command == 2) {
                            flipUp ^= 1;
                            for (int i = 0; i < 4; i++) {
                                if (i < 2) {
                                    buf[output] |= mask;
                                }
                                mask >>= 1;
                                if (mask == 0) {
                                    output++;
                                    mask = 0x80;
                                }
                            }
                        }
                        else if (command == 3) {
                            for (int i = 0; i < 4; i++) {
                                if (i < 3) {
                                    buf[output] |= mask;
                                }
                                mask >>= 1;
                                if (mask == 0) {
                                    output++;
                                    mask = 0x80;
                                }
                            }
                        }
                        else {
                            flipLeft ^= 1;
                            for (int i = 0; i < 6; i++) {
                                if (i < 5) {
                                    buf[output] |= mask;
                                }
                                mask >>= 1;
                                if (mask == 0) {
                                    output++;
                                    mask = 0x80;
                                }
                            }
                        }

                        // Uses the same length code as the block count; run 5 gives prefix 10
                        // (lengthBits 1, limit 7) and 7 - 5 = 2 as 10, so 1010 in all.
                        if (run != 0) {
                            int lengthBits = 0;
                            int limit;
                            while (true) {
                                limit = (1 << lengthBits + 2) - 1;
                                if (run <= limit) {
                                    break;
                                }
                                lengthBits++;
                            }

                            for (int i = 0; i <= lengthBits; i++) {
                                if (i != lengthBits) {
                                    buf[output] |= mask;
                                }
                                mask >>= 1;
                                if (mask == 0) {
                                    output++;
                                    mask = 0x80;
                                }
                            }

                            if (run < 4) {
                                for (int i = 0; i < (run == 1 ? 1 : 2); i++) {
                                    if ((i == 0 && run != 1) || (i == 1 && run == 2)) {
                                        buf[output] |= mask;
                                    }
                                    mask >>= 1;
                                    if (mask == 0) {
                                        output++;
                                        mask = 0x80;
                                    }
                                }
                            }
                            else {
                                int value = limit - run;
                                int bit = 1 << lengthBits;
                                for (int i = 0; i <= lengthBits; i++) {
                                    if ((value & bit) != 0) {
                                        buf[output] |= mask;
                                    }
                                    bit >>= 1;
                                    mask >>= 1;
                                    if (mask == 0) {
                                        output++;
                                        mask = 0x80;
                                    }
                                }
                            }
                        }
                        else {
                            // A remainder of 0, left when a long run is an exact multiple of 128,
                            // is sent as six 1 bits.
                            for (int i = 0; i < 6; i++) {
                                buf[output] |= mask;
                                mask >>= 1;
                                if (mask == 0) {
                                    output++;
                                    mask = 0x80;
                                }
                            }
                        }
                    }
                }
            }

            // end-of-band code
            for (int i = 0; i < 10; i++) {
                // The end code is seven 1 bits followed by three 0 bits.
                if (i < 7) {
                    buf[output] |= mask;
                }
                mask >>= 1;
                if (mask == 0) {
                    output++;
                    mask = 0x80;
                }
            }

            // pad to word boundary
            while ((output % 4) != 0 || mask != 0x80) {
                // Padding uses 1 bits until the writer sits at a byte start and the length is a
                // multiple of 4; from output 37 with mask 0x20 it fills five bits, then bytes 38
                // and 39, ending at 40.
                buf[output] |= mask;
                mask >>= 1;
                if (mask == 0) {
                    output++;
                    mask = 0x80;
                }
            }

            for (int j = 0; j < output; j++) {
                // Every coded byte, padding included, is XORed with 0x43, so this must come after
                // the last bit is written.
                buf[j] ^= 0x43;
            }

            // In bidirectional mode each chunk is flushed at once; one-way mode leaves buffering
            // to the stream.
            if (driverContext.bidirectional) {
                int packetLength = output + 4;
                os.write(new byte[]{});
                os.write(buf, 0, output);
                os.flush();
            }
            else {
                if (wideFormat) {
                    int packetLength = output + 8;
                    os.write(new byte[]{});
                } else {
                    int packetLength = output + 8;
                    os.write(new byte[]{});
                }
                os.write(buf, 0, output);
            }

            // The next chunk starts after the rows just coded, and the loop ends once the whole
            // bitmap is sent.
            y = y + rows;
        } while (y < height);
    }

    /**
     * Exact opaque ARGB values; nearly white or nearly black pixels do not match and go through
     * the dither test.
     */
    private static final int BLACK = 0xff000000;
    private static final int WHITE = 0xffffffff;

    /**
     * Send the page header, stream the page band by band from {@link PageSource} and finish
     * the page, waiting for the printer's acknowledgement in bidirectional mode.
     */
    private void sendPage(DriverContext driverContext, OutputStream os, PageFormat pageFormat,
                          int xOffset, int yOffset, int height, int pageWidthDots, int pageHeightDots,
                          MediaList mediaList, byte[] buf, int[] pixels, int[][] dodd, int d,
                          DataInputStream dis, final int sequence, final boolean lpg, PageSource src) throws IOException {
        // Both modes send the same setup record fields; the bidirectional form adds a 4-byte
        // length prefix and three extra fields, while the one-way form precedes it with a page
        // header.
        if (driverContext.bidirectional) {
            int auth_size = wideFormat ? 0x48 : 0x2c;
            // The prefix length is the record size plus 24, stored low byte first; the narrow
            // record gives 0x2c + 24 = 68.
            int cmd_length = auth_size + 24;
            os.write(new byte[]{(byte)0xa9, (byte)0xd0, (byte) cmd_length, (byte) (cmd_length >> 8)});
            byte[] pxlSetupRecord = new byte[auth_size];
            pxlSetupRecord[0x00] = (byte) 0xa0;
            pxlSetupRecord[0x01] = (byte) 0xd0;
            pxlSetupRecord[0x02] = (byte) auth_size;
            pxlSetupRecord[0x03] = (byte) (auth_size >> 8);
            pxlSetupRecord[0x06] = (byte) 0xbc;
            pxlSetupRecord[0x07] = (byte) 0x09;
            // The one byte of the record that depends on colorMode; every value other than 1
            // selects the same byte.
            pxlSetupRecord[0x08] = (byte) (pageFormat.colorMode == 1 ? 0x0d : 0x02);
            pxlSetupRecord[0x10] = (byte) 0x01;
            pxlSetupRecord[0x11] = (byte) 0x81;
            pxlSetupRecord[0x12] = (byte) 0x04;
            pxlSetupRecord[0x13] = (byte) 0x00;
            pxlSetupRecord[0x14] = (byte) 0x01;
            pxlSetupRecord[0x15] = (byte) 0x01;
            pxlSetupRecord[0x16] = (byte) 0x02;
            // 16-bit fields are stored little-endian and only the low 16 bits are kept; a height
            // of 6600 (0x19C8) is written as 0xC8, 0x19.
            pxlSetupRecord[0x1a] = (byte) (xOffset);
            pxlSetupRecord[0x1b] = (byte) (xOffset >> 8);
            pxlSetupRecord[0x1c] = (byte) (yOffset);
            pxlSetupRecord[0x1d] = (byte) (yOffset >> 8);
            int stride = pageFormat.bytesPerLine;
            pxlSetupRecord[0x1e] = (byte) (stride);
            pxlSetupRecord[0x1f] = (byte) (stride >> 8);
            pxlSetupRecord[0x20] = (byte) (height);
            pxlSetupRecord[0x21] = (byte) (height >> 8);
            pxlSetupRecord[0x22] = (byte) (pageWidthDots);
            pxlSetupRecord[0x23] = (byte) (pageWidthDots >> 8);
            pxlSetupRecord[0x24] = (byte) (pageHeightDots);
            pxlSetupRecord[0x25] = (byte) (pageHeightDots >> 8);
            pxlSetupRecord[0x26] = (byte) 0x00;
            pxlSetupRecord[0x27] = (byte) 0x00;
            pxlSetupRecord[0x28] = (byte) 0x01;
            os.write(pxlSetupRecord);
            os.write(new byte[]{});
            os.write(new byte[]{});
            os.write(new byte[]{});
            // The whole page header must reach the printer before the first band is written.
            os.flush();
        } else {
            int pagehead_size = wideFormat ? 0x80 : 0x70;
            byte[] pagehead = new byte[pagehead_size];
            pagehead[0] = 0x02;
            pagehead[1] = (byte) 0;
            // Byte 2 holds the header's own size and byte 4 the colorMode.
            pagehead[2] = (byte) pagehead_size;
            pagehead[3] = 0;
            pagehead[4] = (byte) pageFormat.colorMode;
            pagehead[5] = 0;
            pagehead[6] = 0;
            pagehead[7] = 0;

            // media name, UTF-16LE, at most 64 bytes
            byte[] pagesize = mediaList.selected.name.getBytes("UTF-16LE");
            // Names longer than 64 bytes are cut off and shorter ones leave the rest zero;
            // "letter" fills 12 bytes.
            for (int i = 0; i < pagesize.length && i < 64; i++) {
                pagehead[i + 8] = pagesize[i];
            }

            pagehead[0x48] = 0;
            pagehead[0x49] = 0;
            pagehead[0x4a] = 0;
            pagehead[0x4b] = 0;
            pagehead[0x4c] = 0x07;
            pagehead[0x4d] = 0;
            pagehead[0x4e] = 0;
            pagehead[0x4f] = 0;
            pagehead[0x50] = 0;
            pagehead[0x51] = 0;
            pagehead[0x52] = 0;
            pagehead[0x53] = 0;
            pagehead[0x54] = 0x01;
            pagehead[0x55] = 0;
            pagehead[0x56] = 0;
            pagehead[0x57] = 0;
            pagehead[0x58] = 0x01;
            pagehead[0x59] = 0;
            pagehead[0x5a] = 0;
            pagehead[0x5b] = 0;
            pagehead[0x5c] = 0x01;
            pagehead[0x5d] = 0;
            pagehead[0x5e] = 0;
            pagehead[0x5f] = 0;
            pagehead[0x60] = 0;
            pagehead[0x61] = 0;
            pagehead[0x62] = 0;
            pagehead[0x63] = 0;
            pagehead[0x64] = (byte) 0xf9;
            pagehead[0x65] = (byte) 0x08;
            pagehead[0x66] = 0;
            os.write(pagehead);
            // Same fields as the bidirectional record, but without its 4-byte prefix and with
            // bytes 0x26 to 0x28 left zero.
            int auth_size = wideFormat ? 0x48 : 0x2c;
            byte[] pxlSetupRecord = new byte[auth_size];
            pxlSetupRecord[0x00] = (byte) 0xa0;
            pxlSetupRecord[0x01] = (byte) 0xd0;
            pxlSetupRecord[0x02] = (byte) auth_size;
            pxlSetupRecord[0x03] = (byte) (auth_size >> 8);
            pxlSetupRecord[0x06] = (byte) 0xbc;
            pxlSetupRecord[0x07] = (byte) 0x09;
            pxlSetupRecord[0x08] = (byte) (pageFormat.colorMode == 1 ? 0x0d : 0x02);
            pxlSetupRecord[0x10] = (byte) 0x01;
            pxlSetupRecord[0x11] = (byte) 0x81;
            pxlSetupRecord[0x12] = (byte) 0x04;
            pxlSetupRecord[0x13] = (byte) 0x00;
            pxlSetupRecord[0x14] = (byte) 0x01;
            pxlSetupRecord[0x15] = (byte) 0x01;
            pxlSetupRecord[0x16] = (byte) 0x02;
            pxlSetupRecord[0x1a] = (byte) (xOffset);
            pxlSetupRecord[0x1b] = (byte) (xOffset >> 8);
            pxlSetupRecord[0x1c] = (byte) (yOffset);
            pxlSetupRecord[0x1d] = (byte) (yOffset >> 8);
            int stride = pageFormat.bytesPerLine;
            pxlSetupRecord[0x1e] = (byte) (stride);
            pxlSetupRecord[0x1f] = (byte) (stride >> 8);
            pxlSetupRecord[0x20] = (byte) (height);
            pxlSetupRecord[0x21] = (byte) (height >> 8);
            pxlSetupRecord[0x22] = (byte) (pageWidthDots);
            pxlSetupRecord[0x23] = (byte) (pageWidthDots >> 8);
            pxlSetupRecord[0x24] = (byte) (pageHeightDots);
            pxlSetupRecord[0x25] = (byte) (pageHeightDots >> 8);
            os.write(pxlSetupRecord);
            os.write(new byte[]{});
            os.write(new byte[]{});
        }

        // Each band's start row is passed as y0, so dithering stays aligned with page rows across
        // bands.
        src.forEachPage((bandY, bitmap) -> encodeBand(buf, pageFormat, pixels, dodd, d, driverContext, os, bandY, bitmap));

        if (driverContext.bidirectional) {
            byte[] rack = new byte[6];
            os.write(new byte[]{});
            os.flush();
            os.write(new byte[]{});
            os.flush();

            // poll until the printer reports the next sequence number
            for (int f = 0; f < 15; f++) {
                // Up to 15 polls one second apart; if no reply matches, the loop ends and the page
                // is closed anyway.
                os.write(new byte[]{});
                os.flush();

                dis.readFully(rack);
                // Bytes 2-3 of the 6-byte reply header give the total reply length low byte first,
                // so the body is that minus 6; a length of 32 leaves 26 bytes.
                int rdlen = (rack[2] & 0xFF) + ((rack[3] & 0xFF) << 8) - 6;
                byte[] rckd = new byte[rdlen];
                dis.readFully(rckd);
                // Bytes 12-13 of the body, little-endian, must equal sequence + 1; the body must
                // be at least 14 bytes long for this check.
                if ((rckd[12] & 0xFF) + ((rckd[13] & 0xFF) << 8) == sequence + 1) {
                    break;
                }

                try { Thread.sleep(1000); } catch (InterruptedException e) {}
            }

            int next_sequence = sequence + 1;
            // Sends the next sequence number low byte first; its reply is read and discarded.
            os.write(new byte[] {(byte)0xa7, (byte)0xe0, 0x06, 0x00,
                    (byte) (next_sequence & 0xff), (byte) (next_sequence >> 8 & 0xff)});
            os.flush();

            dis.readFully(rack);
            int rdlen = (rack[2] & 0xFF) + ((rack[3] & 0xFF) << 8) - 6;
            dis.readFully(new byte[rdlen]);

            // poll until the printer is idle and has confirmed the page
            for (int f = 0; f < 15; f++) {
                os.write(new byte[]{});
                os.flush();
                dis.readFully(rack);
                rdlen = (rack[2] & 0xFF) + ((rack[3] & 0xFF) << 8) - 6;
                byte[] rckd = new byte[rdlen];
                dis.readFully(rckd);
                // Returns once the low nibble of header byte 4 is 0 and body bytes 14-15 match
                // next_sequence; after 15 unmatched polls the method returns as well.
                if ((rack[4] & 0xf) == 0 && (rckd[14] & 0xFF) + ((rckd[15] & 0xFF) << 8) == next_sequence) {
                    return;
                }

                try { Thread.sleep(1000); } catch (InterruptedException e) {}
            }
        } else {
            // One-way mode writes its page trailer without waiting for any reply.
            if (wideFormat) {
                os.write(new byte[]{});
            } else {
                os.write(new byte[]{});
            }
            os.write(new byte[]{});
            os.write(new byte[]{});
            if (wideFormat) {
                os.write(new byte[]{});
            } else {
                os.write(new byte[]{});
            }
        }
    }

    /**
     * Run a complete print job: handshake with the printer before the first page, stream
     * pages via {@link #sendPage} (each of which calls {@link #encodeBand} per band), and
     * finish the job once all pages are sent.
     */
    private void runPrintJob(DriverContext driverContext, MediaList mediaList,
                             ResolutionList resolutionList, InputStream is, OutputStream os,
                             JobStarter starter) throws IOException {
        // Every byte sent and received in the job goes through the logging wrappers.
        CaptureInputStream cis = new CaptureInputStream(this, is);
        OutputStream cos = new CaptureOutputStream(this, os);
        // Only bidirectional mode reads replies; in one-way mode dis is null, and sendPage reads
        // from it only in bidirectional mode.
        DataInputStream dis = driverContext.bidirectional ? new DataInputStream(cis) : null;

        MediaSize media = mediaList.selected;
        Resolution resolution = resolutionList.selected;

        // All geometry is in dots at the selected resolution, horizontal values at xDpi and
        // vertical ones at yDpi.
        int pageWidthDots   = Units.pointsToDots(media.width,  resolution.xDpi);
        int pageHeightDots  = Units.pointsToDots(media.height, resolution.yDpi);
        int left            = Units.pointsToDots(media.leftMargin,   resolution.xDpi);
        int top             = Units.pointsToDots(media.topMargin,    resolution.yDpi);
        // The right and bottom margins are converted as edges measured from the left and top, so
        // width and height below are the printable area between the margins.
        int rightMargin     = Units.pointsToDots(media.width  - media.rightMargin,  resolution.xDpi);
        int bottomMargin    = Units.pointsToDots(media.height - media.bottomMargin, resolution.yDpi);
        int width           = rightMargin - left;
        int height          = bottomMargin - top;

        // Holds 132 rows of the printable width, enough for the 128-row chunks encodeBand reads
        // with getPixels.
        int[] pixels = new int[width * 132];
        // Shared output buffer for every chunk; encodeBand clears it before each use.
        byte[] buf   = new byte[131072];

        // The cast requires media.dpi to hold a PageFormat, as the MediaSize objects built in
        // defineOptions are given one.
        PageFormat pageFormat = (PageFormat) media.dpi;

        // 8x8 dither thresholds built from the 4x4 cluster template
        int[][] dodd = new int[8][8];
        // Each quadrant turns a template value t into a level and the threshold 254000 - level *
        // 255000 / 65; a value of 0 in this quadrant gives level 1 and threshold 254000 - 3923 =
        // 250077.
        for (int y = 0; y < 4; y++)
            for (int x = 0; x < 4; x++)
                dodd[y][x] = 254000 - (2 * RasterFile.cluster_template_4x[y][x] + 1) * 255000 / 65;

        // This quadrant uses the even levels 2t + 2, interleaved with the odd levels of the
        // top-left one.
        for (int y = 0; y < 4; y++)
            for (int x = 0; x < 4; x++)
                dodd[y + 4][x + 4] = 254000 - (2 * RasterFile.cluster_template_4x[y][x] + 2) * 255000 / 65;

        // The bottom-left and top-right quadrants use the template transposed and reversed,
        // inverted as 15 - t and raised by 33 or 34 levels.
        for (int y = 0; y < 4; y++)
            for (int x = 0; x < 4; x++)
                dodd[y + 4][x] = 254000 - (2 * (15 - RasterFile.cluster_template_4x[3 - x][3 - y]) + 33) * 255000 / 65;

        for (int y = 0; y < 4; y++)
            for (int x = 0; x < 4; x++)
                dodd[y][x + 4] = 254000 - (2 * (15 - RasterFile.cluster_template_4x[3 - x][3 - y]) + 34) * 255000 / 65;

        byte[] jobCommand;
        if (driverContext.bidirectional) {
            byte[] rack = new byte[6];
            cos.write(new byte[]{});
            cos.flush();
            // Every reply is read in full, header first and then the body it announces, so the
            // stream stays aligned for the next reply.
            dis.readFully(rack);
            int rdlen = (rack[2] & 0xff) + ((rack[3] & 0xff) << 8) - 6;
            dis.readFully(new byte[rdlen]);

            cos.write(new byte[]{});
            cos.flush();
            dis.readFully(rack);
            rdlen = (rack[2] & 0xff) + ((rack[3] & 0xff) << 8) - 6;
            dis.readFully(new byte[rdlen]);

            cos.write(new byte[]{});
            cos.flush();
            dis.readFully(rack);
            rdlen = (rack[2] & 0xff) + ((rack[3] & 0xff) << 8) - 6;
            // This reply is kept because its first two bytes go into the job command.
            byte[] rckd = new byte[rdlen];
            dis.readFully(rckd);

            // Wide-format devices take one more request/reply exchange before the job command.
            if (wideFormat) {
                cos.write(new byte[]{});
                cos.flush();
                dis.readFully(rack);
                rdlen = (rack[2] & 0xff) + ((rack[3] & 0xff) << 8) - 6;
                dis.readFully(new byte[rdlen]);
            }

            // bytes 22-23 carry the first two bytes of the previous reply
            jobCommand = new byte[] {
                    (byte) 0xa1, (byte) 0xe1, 0x4c, 0x00,
                    0x00, 0x00, 0x00, 0x00,
                    0x00, 0x00, 0x00, 0x00,
                    0x00, 0x00, 0x00, 0x00,
                    0x00, 0x00, 0x00, 0x00,
                    0x01, 0x01, rckd[0], rckd[1],
                    0x00, 0x00, 0x00, 0x00,
                    0x00, 0x00, 0x00, 0x00,
                    0x00, 0x00, 0x00, 0x00,
                    0x00, 0x00, 0x00, 0x00,
                    0x00, 0x00, 0x00, 0x00,
                    0x00, 0x00, 0x00, 0x00,
                    0x00, 0x00, 0x00, 0x00,
                    0x00, 0x00, 0x00, 0x00,
                    0x00, 0x00, 0x00, 0x00,
                    0x00, 0x00, 0x00, 0x00,
                    0x00, 0x00, 0x00, 0x00,
                    0x00, 0x00, 0x00, 0x00,
                    0x00, 0x00, 0x00, 0x00,
            };
            // The job command is 76 bytes, matching the 0x4c length in its byte 2; it is kept and
            // sent again at the end of the job.
            cos.write(jobCommand);
            cos.flush();

            dis.readFully(rack);
            rdlen = (rack[2] & 0xFF) + ((rack[3] & 0xFF) << 8) - 6;
            dis.readFully(new byte[rdlen]);

            // wait until the printer reports an idle status
            for (int f = 0; f < 5; f++) {
                cos.write(new byte[]{});
                cos.flush();

                dis.readFully(rack);
                rdlen = (rack[2] & 0xFF) + ((rack[3] & 0xFF) << 8) - 6;
                dis.readFully(new byte[rdlen]);

                // Waits at most 5 polls one second apart for a zero low nibble in header byte 4,
                // then carries on either way.
                if ((rack[4] & 0xF) == 0) {
                    break;
                }
                try { Thread.sleep(1000); } catch (InterruptedException e) {}
            }

            // Four more request/reply exchanges complete the start of the job before any page is
            // sent.
            cos.write(new byte[]{});
            cos.flush();
            dis.readFully(rack);
            rdlen = (rack[2] & 0xFF) + ((rack[3] & 0xFF) << 8) - 6;
            dis.readFully(new byte[rdlen]);

            cos.write(new byte[]{});
            cos.flush();
            dis.readFully(rack);
            rdlen = (rack[2] & 0xFF) + ((rack[3] & 0xFF) << 8) - 6;
            dis.readFully(new byte[rdlen]);

            cos.write(new byte[]{});
            cos.flush();
            dis.readFully(rack);
            rdlen = (rack[2] & 0xFF) + ((rack[3] & 0xFF) << 8) - 6;
            dis.readFully(new byte[rdlen]);

            cos.write(new byte[]{});
            cos.flush();
            dis.readFully(rack);
            rdlen = (rack[2] & 0xFF) + ((rack[3] & 0xFF) << 8) - 6;
            dis.readFully(new byte[rdlen]);
        } else {
            // One-way mode has no job command; jobCommand is indexed only in the bidirectional
            // branches.
            jobCommand = new byte[0];
            cos.write(new byte[]{});
        }

        // The starter calls this once per page with its sequence number; the dither matrix size 8
        // is passed as d.
        starter.start((sequence, lpg, pageSource) -> sendPage(driverContext,
                cos, pageFormat,
                left, top, height, pageWidthDots, pageHeightDots,
                mediaList, buf, pixels, dodd, 8, dis, sequence, lpg, pageSource
        ));

        if (driverContext.bidirectional) {
            byte[] rack = new byte[6];
            // The final job command is the start command with byte 20 changed from 1 to 6.
            jobCommand[20] = 6;
            cos.write(jobCommand);
            cos.flush();
            dis.readFully(rack);
            int rdlen = (rack[2] & 0xFF) + ((rack[3] & 0xFF) << 8) - 6;
            dis.readFully(new byte[rdlen]);

            // Reuses the two reply bytes stored in bytes 22-23 of the job command.
            cos.write(new byte[]{(byte) 0xa9, (byte) 0xe0, 0x06, 0x00, jobCommand[22], jobCommand[23]});
            cos.flush();
            dis.readFully(rack);
            rdlen = (rack[2] & 0xFF) + ((rack[3] & 0xFF) << 8) - 6;
            dis.readFully(new byte[rdlen]);
        } else {
            // One-way mode ends the job with a single write and no reply.
            cos.write(new byte[]{});
        }
    }

    @Override
    protected void defineOptions(Context ctx, OptionRegistry out) {
        // A4: 595x842 points
        PageFormat pf = new PageFormat(9, 592);
        // Margins are in points; the PageFormat gives colorMode 9 and 592 bytes per line, so
        // encodeBand codes at most 592 * 8 = 4736 pixels of each row.
        MediaSize a4 = new MediaSize("",    595, 842, 13, 14, 13, 14, pf);

        // Letter: 612x792 points
        PageFormat pf2 = new PageFormat(1, 608);
        // Letter uses colorMode 1, which changes byte 8 of the setup record, and 608 bytes per
        // line, up to 4864 pixels.
        MediaSize letter = new MediaSize("letter", 612, 792, 14, 14, 14, 14, pf2);

        MediaSize[] opMs = new MediaSize[] { a4, letter };
        // Registers both sizes; the selected entry is read back in runPrintJob through
        // mediaList.selected.
        out.register(new MediaList("", opMs));

        // Horizontal resolution is 600 dpi throughout; the vertical one drops to 400 only for
        // wide-format devices without the high-resolution flag.
        int opResY = (wideFormat && !highResolution) ? 400 : 600;
        Resolution res = new Resolution("normal", 600, opResY);
        Resolution[] opRes = new Resolution[]{res};

        out.register(new ResolutionList("normal", opRes));
    }

    @Override
    protected void renderJob(Context ctx, ErrorCallback err, DriverContext driverContext, OutputSink sink) {
        // Both lists come from the job's registry, filled with the options registered in
        // defineOptions.
        MediaList ml = driverContext.registry.get(MediaList.class);
        ResolutionList rl = driverContext.registry.get(ResolutionList.class);

        // The sink supplies the input and output streams and the page starter to runPrintJob.
        sink.writeTo(null, (is, os, starter) -> runPrintJob(driverContext, ml, rl, is, os, starter));
    }

    /**
     * Per-media coding parameters carried by each MediaSize.
     */
    private static class PageFormat {

        /**
         * Written into the page header and selecting byte 8 of the setup record.
         */
        final int colorMode;
        /**
         * Sets the length of the line buffers in encodeBand, the pixel limit per row and the
         * stride field of the setup record.
         */
        final int bytesPerLine;

        private PageFormat(int cm, int bpl) {
            colorMode = cm;
            bytesPerLine = bpl;
        }
    }

}
