/*
 * Prints each page as a raw 1-bit bitmap, padding every row to 1728 dots and sending the data in
 * 864-byte blocks. After each block the driver sleeps for a time that grows with the block's set
 * bits, and on some blocks it also waits for a status reply. renderJob opens the stream, and
 * printPages allocates one status buffer and one block buffer for the whole job. renderPage then
 * feeds every page to writeBitmap. The driver offers only letter and legal media at one 200 DPI
 * resolution.
 */
package app.driver.impl;

import options.OptionRegistry;
import options.MediaList;
import options.ResolutionList;
import app.driver.config.DriverConfig;
import app.printing.ErrorCallback;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.InputStream;
import java.io.OutputStream;

public class ThermalBitmapDriver extends BasePrintDriver {
    public ThermalBitmapDriver(DriverConfig config, String vendor, String model) {
        super(config, vendor, model, true, true);
    }

    /**
     * A pixel sets its bit, most significant first, when 0.3 red + 0.59 green + 0.1 blue truncates
     * below 128. Packing runs across rows, so rows line up on 216 bytes only when the bitmap is at
     * most 1728 wide.
     */
    private void writeBitmap(byte[] bytes, OutputStream outputStream, InputStream inputStream, byte[] statusBuf, int pageNumber, Bitmap bitmap) {
        try {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            byte b = 0;
            int byteIndex = 0;
            int bitIndex = 7;
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int pixel = bitmap.getPixel(x, y);
                    int blue = pixel & 255;
                    if (((int) ((blue * 0.1d) + (((0xff00 & pixel) >> 8) * 0.59d) + (((pixel & 0xff0000) >> 16) * 0.3d))) < 128) {
                        // bitIndex counts 7 down to 0, so each byte's first pixel lands in bit 7;
                        // after bit 0 the byte is stored and b is cleared.
                        b = (byte) (b | (1 << (bitIndex % 8)));
                    }
                    if (bitIndex > 0) {
                        bitIndex--;
                    } else {
                        bytes[byteIndex] = b;
                        byteIndex++;
                        bitIndex = 7;
                        b = 0;
                    }
                    // 864 bytes are four 216-byte rows. Once the block is full it is written, and
                    // the thread sleeps setBits * 100 / 864 ms, e.g. 432 counted bits give 50 ms.
                    // An interrupt ends the sleep early and is otherwise dropped.
                    if (byteIndex == 864) {
                        outputStream.write(bytes);
                        int setBits = 0;
                        for (int j = 0; j < 864; j++) {
                            setBits += countBits(bytes[j]);
                        }
                        // pace the output by how many dots the buffer sets
                        try {
                            Thread.sleep((setBits + 50 != 0 ? ((setBits * 100) / ((long) 864)) : 100L));
                        } catch (InterruptedException ignored) {
                        }
                        byteIndex = 0;
                    }
                }
                // pad the row to the full head width
                if (width < 1728) {
                    // Padding only advances the bit position, leaving those bits 0, and does not
                    // check for a full block; that check follows the row.
                    for (int x = 0; x < 1728 - width; x++) {
                        if (bitIndex > 0) {
                            bitIndex--;
                        } else {
                            bytes[byteIndex] = b;
                            byteIndex++;
                            bitIndex = 7;
                            b = 0;
                        }
                    }
                }
                // For a bitmap narrower than 1728, rows end on 216-byte boundaries, so the block
                // fills here after every fourth row and a status reply is read. A bitmap exactly
                // 1728 wide fills the block inside the pixel loop instead, where no status is
                // read.
                if (byteIndex == 864) {
                    outputStream.write(bytes);
                    int setBits = 0;
                    for (int j = 0; j < 864; j++) {
                        setBits += countBits(bytes[j]);
                    }
                    try {
                        Thread.sleep((setBits + 50 != 0 ? ((setBits * 100) / ((long) 864)) : 100L));
                    } catch (InterruptedException ignored) {
                    }
                    // wait for the printer's status reply
                    inputStream.read(statusBuf);
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException ignored) {
                    }
                    byteIndex = 0;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private void renderPage(byte[] bytes, OutputStream outputStream, InputStream inputStream, byte[] statusBuf, int copies, boolean collate, PageSource pageSource) {
        pageSource.forEachPage((pageNumber, bitmap) -> writeBitmap(bytes, outputStream, inputStream, statusBuf, pageNumber, bitmap));
    }

    private void printPages(InputStream inputStream, OutputStream outputStream, JobStarter jobStarter) {
        // Both buffers are allocated once per job and reused for every page, and each page starts
        // filling lineBuf from index 0.
        byte[] statusBuf = new byte[6];
        byte[] lineBuf = new byte[864];
        jobStarter.start((copies, collate, source) -> renderPage(lineBuf, outputStream, inputStream, statusBuf, copies, collate, source));
    }

    // Number of set bits in the value.
    private int countBits(int i) {
        // Counts bits in parallel: first per 2-bit pair, then per 4-bit nibble, then per byte.
        // Multiplying by 0x01010101 sums all byte counts into the top byte, which the shift by 24
        // returns.
        int pairs = i - ((i >> 1) & 1431655765);
        int nibbles = (pairs & 858993459) + ((pairs >> 2) & 858993459);
        return ((((nibbles >> 4) + nibbles) & 0x0f0f0f0f) * 16843009) >> 24;
    }

    @Override
    protected void defineOptions(Context context, OptionRegistry value) {
        // Sizes are in points, so 792 and 1008 are 11 and 14 inches high; both sizes share one
        // width and have all margins at zero.
        MediaList.MediaSize[] mediaSizeArr = {new MediaList.MediaSize("letter", 622, 792, 0, 0, 0, 0), new MediaList.MediaSize("legal", 622, 1008, 0, 0, 0, 0)};
        ResolutionList.Resolution[] resolutionArr = {new ResolutionList.Resolution("normal", 200, 200)};
        value.register(new MediaList("letter", mediaSizeArr));
        value.register(new ResolutionList("normal", resolutionArr));
    }

    @Override
    protected void renderJob(Context context, ErrorCallback errorCallback, DriverContext driverContext, OutputSink io) {
        DriverOptions options = new DriverOptions(false);
        io.writeTo(options, (inputStream, outputStream, jobStarter) -> printPages(inputStream, outputStream, jobStarter));
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
