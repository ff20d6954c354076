/*
 * Drives a label printer through a text command stream of brace-delimited commands. defineOptions
 * turns feature strings into registered media sizes, direct and transfer resolutions and print
 * speeds. renderJob reads the selected values back from the registry and writes one setup command.
 * It then converts each page image into dithered 1-bit strips of up to 128 rows, sending each
 * strip as an SG command, and ends with an XS command that carries the chosen speed and
 * resolution. The dithering error lives in one extra row of a pixel buffer that is shared by every
 * strip and page of the job.
 */
package app.driver.impl;

import options.OptionRegistry;
import options.MediaList;
import options.ResolutionList;
import options.OrientationOption;
import app.driver.config.DriverConfig;
import app.printing.ErrorCallback;
import app.printing.Units;

import android.content.Context;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class LabelPrinterDriver extends BasePrintDriver {
    /**
     * Formats every number in the command stream with at least four digits, zero padded: 40
     * becomes 0040 and 12345 stays 12345.
     */
    private static final DecimalFormat numberFormat = new DecimalFormat("0000");

    public LabelPrinterDriver(DriverConfig config, String vendor, String model) {
        super(config, vendor, model, true, true);
    }

    @Override
    protected void defineOptions(Context context, OptionRegistry value) {
        // Each width feature registers its own media list, so a model with several of 2inch, 3inch
        // and 4inch registers several lists. Widths are in points, 72 per inch, so 144, 216 and
        // 288 are 2, 3 and 4 inches, and fixed heights use the same scale, e.g. 2x3in is 216 high.
        if (this.features.contains("2inch")) {
            MediaList.MediaSize mediaSize2x2 = new MediaList.MediaSize("2x2in", 144, 144, 5, 9, 5, 9, 51);
            MediaList.MediaSize mediaSize2x3 = new MediaList.MediaSize("2x3in", 144, 216, 5, 9, 5, 9, 51);
            MediaList.MediaSize mediaSize2x4 = new MediaList.MediaSize("2x4in", 144, 288, 5, 9, 5, 9, 51);
            MediaList.MediaSize mediaSize2x5 = new MediaList.MediaSize("2x5in", 144, 360, 5, 9, 5, 9, 51);
            MediaList.MediaSize mediaSize2x7 = new MediaList.MediaSize("2x7in", 144, 504, 5, 9, 5, 9, 51);
            MediaList.MediaSize mediaSize2x9 = new MediaList.MediaSize("2x9in", 144, 648, 5, 9, 5, 9, 51);
            MediaList.MediaSize mediaSize2x11 = new MediaList.MediaSize("2x11in", 144, 792, 5, 9, 5, 9, 51);
            MediaList.MediaSize mediaSize2x22 = new MediaList.MediaSize("2x22in", 144, 1584, 5, 9, 5, 9, 51);
            // The custom roll entries give a height of -1 instead of a fixed length and keep the
            // family's width and margins.
            MediaList.MediaSize mediaSize2inch = new MediaList.MediaSize("custom_roll_2in", 144, -1, 5, 9, 5, 9, 51);
            // The first argument is the default entry's name, 2x3in, which is one of the listed
            // sizes.
            value.register(new MediaList("2x3in", new MediaList.MediaSize[]{mediaSize2x2, mediaSize2x3, mediaSize2x4, mediaSize2x5, mediaSize2x7, mediaSize2x9, mediaSize2x11, mediaSize2x22, mediaSize2inch}));
        }
        if (this.features.contains("3inch")) {
            MediaList.MediaSize mediaSize3x3 = new MediaList.MediaSize("3x3in", 216, 216, 5, 9, 5, 9, 69);
            MediaList.MediaSize mediaSize3x5 = new MediaList.MediaSize("3x5in", 216, 360, 5, 9, 5, 9, 69);
            MediaList.MediaSize mediaSize3x7 = new MediaList.MediaSize("3x7in", 216, 504, 5, 9, 5, 9, 69);
            MediaList.MediaSize mediaSize3x9 = new MediaList.MediaSize("3x9in", 216, 648, 5, 9, 5, 9, 69);
            MediaList.MediaSize mediaSize3x11 = new MediaList.MediaSize("3x11in", 216, 792, 5, 9, 5, 9, 69);
            MediaList.MediaSize mediaSize3inch = new MediaList.MediaSize("custom_roll_3in", 216, -1, 5, 9, 5, 9, 69);
            value.register(new MediaList("3x3in", new MediaList.MediaSize[]{mediaSize3x3, mediaSize3x5, mediaSize3x7, mediaSize3x9, mediaSize3x11, mediaSize3inch}));
        }
        if (this.features.contains("4inch")) {
            MediaList.MediaSize mediaSize4x6 = new MediaList.MediaSize("4x6in", 288, 432, 5, 9, 5, 9, 101);
            MediaList.MediaSize mediaSize4x9 = new MediaList.MediaSize("4x9in", 288, 648, 5, 9, 5, 9, 101);
            MediaList.MediaSize mediaSize4x12 = new MediaList.MediaSize("4x12in", 288, 864, 5, 9, 5, 9, 101);
            MediaList.MediaSize mediaSize4inch = new MediaList.MediaSize("custom_roll_4in", 288, -1, 5, 9, 5, 9, 101);
            value.register(new MediaList("4x6in", new MediaList.MediaSize[]{mediaSize4x6, mediaSize4x9, mediaSize4x12, mediaSize4inch}));
        }

        // The only flags narrow the resolution set. With none set, all three DPIs are offered;
        // with one set, just that one. With two set, e.g. only203 and only305, both pass their
        // checks and 600 is left out.
        boolean only203 = this.features.contains("only203");
        boolean only305 = this.features.contains("only305");
        boolean only600 = this.features.contains("only600");

        // transfer adds a thermal transfer entry after each direct one, so with no only flags and
        // transfer set the list holds six entries.
        boolean transfer = this.features.contains("transfer");
        ArrayList<ResolutionList.Resolution> reses = new ArrayList<>();
        if (only203 || !(only305 || only600)) {
            reses.add(new ResolutionList.Resolution("printout_direct_203", "Direct Thermal (203 DPI)", 203, 203, "0"));
            if (transfer) {
                reses.add(new ResolutionList.Resolution("printout_transfer_203", "Thermal Transfer (203 DPI)", 203, 203, "2"));
            }
        }
        if (only305 || !(only203 || only600)) {
            reses.add(new ResolutionList.Resolution("printout_direct_305", "Direct Thermal (305 DPI)", 305, 305, "0"));
            if (transfer) {
                reses.add(new ResolutionList.Resolution("printout_transfer_305", "Thermal Transfer (305 DPI)", 305, 305, "2"));
            }
        }
        if (only600 || !(only203 || only305)) {
            reses.add(new ResolutionList.Resolution("printout_direct_600", "Direct Thermal (600 DPI)", 600, 600, "0"));
            if (transfer) {
                reses.add(new ResolutionList.Resolution("printout_transfer_600", "Thermal Transfer (600 DPI)", 600, 600, "2"));
            }
        }

        String defResolution;
        // Transfer becomes the default only when both transfer and default are present. The DPI
        // falls back from only600 to only305 to 203, so with only203 and only305 both set the
        // default is the 305 entry, which is in the list.
        if (transfer && this.features.contains("default")) {
            defResolution = only600 ? "printout_transfer_600" : only305 ? "printout_transfer_305" : "printout_transfer_203";
        } else {
            defResolution = only600 ? "printout_direct_600" : only305 ? "printout_direct_305" : "printout_direct_203";
        }
        value.register(new ResolutionList(defResolution, reses.toArray(new ResolutionList.Resolution[0])));

        // Three speeds are always offered; hs adds 10, 12 and 14 in/sec, whose codes are the
        // letters A, C and E.
        ArrayList<OrientationOption.SpeedOption> speeds = new ArrayList<>();
        String defSpeed = "2 in/sec";
        speeds.add(new OrientationOption.SpeedOption(defSpeed, "2"));
        speeds.add(new OrientationOption.SpeedOption("4 in/sec", "4"));
        speeds.add(new OrientationOption.SpeedOption("6 in/sec", "6"));
        if (this.features.contains("hs")) {
            speeds.add(new OrientationOption.SpeedOption("10 in/sec", "A"));
            speeds.add(new OrientationOption.SpeedOption("12 in/sec", "C"));
            speeds.add(new OrientationOption.SpeedOption("14 in/sec", "E"));
        }
        // sp6 wins over sp4 when both are set, and both defaults are among the three base speeds,
        // so the default is always in the list.
        if (this.features.contains("sp6")) {
            defSpeed = "6 in/sec";
        } else if (this.features.contains("sp4")) {
            defSpeed = "4 in/sec";
        }
        value.register(new OrientationOption(defSpeed, speeds.toArray(new OrientationOption.SpeedOption[0])));
    }

    @Override
    protected void renderJob(Context context, ErrorCallback callback, DriverContext driverContext, OutputSink io) {
        // The selected values are looked up once, before output starts, and captured by the
        // lambdas below.
        MediaList mediaList = driverContext.registry.get(MediaList.class);
        ResolutionList resList = driverContext.registry.get(ResolutionList.class);
        OrientationOption speedOption = driverContext.registry.get(OrientationOption.class);

        io.writeTo(null, (inputStream, outputStream, jobStarter) -> {
            MediaList.MediaSize selected = mediaList.selected;
            // Both values are in points with the margins subtracted; contentHeight starts from the
            // job's pageHeight rather than the media height.
            int contentWidth = (selected.width - selected.leftMargin) - selected.rightMargin;
            int contentHeight = (driverContext.pageHeight - selected.topMargin) - selected.bottomMargin;
            // The right edge and the left margin are converted separately and then subtracted,
            // giving the printable width in dots at the selected horizontal DPI.
            int printWidthDots = Units.pointsToDots(selected.width - selected.rightMargin, resList.selected.xDpi) -
                                 Units.pointsToDots(mediaList.selected.leftMargin, resList.selected.xDpi);
            // The media entry's dpi value serves as the byte count of one raster row. Columns past
            // bytesPerLine * 8 are not packed, and bits beyond the image width stay 0.
            int bytesPerLine = (Integer) selected.dpi;
            // Holds up to 128 image rows at stride w, followed by the error row at index w * 128,
            // which fits only while the image is no wider than printWidthDots. The buffer is
            // allocated once per job, so the error row starts at zero and carries over between
            // strips and pages.
            final int[] pixels = new int[printWidthDots * 129];
            jobStarter.start((copies, collate, source) -> {
                try {
                    // The setup command sends pageHeight minus 40, then the content width and
                    // height; a pageHeight of 432 is sent as 0392.
                    outputStream.write(("{D" + numberFormat.format(driverContext.pageHeight - 40) + "," +
                                        numberFormat.format(contentWidth) + "," +
                                        numberFormat.format(contentHeight) + "|}\n").getBytes());
                    outputStream.write("{C|}\n".getBytes());
                    outputStream.flush();
                    source.forEachPage((pageNumber, image) -> {
                        try {
                            int w = image.getWidth();
                            int h = image.getHeight();
                            int n = 0;
                            do {
                                // Strips are at most 128 rows so they fit the buffer: a 300-row
                                // page goes out as 128, 128 and 44. The do-while sends one
                                // zero-height strip when h is 0.
                                int stripHeight = n + 128 > h ? h - n : 128;
                                image.getPixels(pixels, 0, w, 0, n, w, stripHeight);
                                byte[] packed = new byte[bytesPerLine * stripHeight];
                                int offset = w * 128; // error diffusion row, kept after the 128 pixel rows
                                int src = 0;
                                for (int row = 0; row < stripHeight; row++) {
                                    // mid, right and left index the error row at this column and
                                    // its neighbours. prevError holds what mid held before it was
                                    // overwritten one column earlier, the above-left error, and is
                                    // 0 at the first column.
                                    int mid = offset, right = offset + 1, left = offset - 1;
                                    int prevError = 0;
                                    for (int col = 0; col < w && col < bytesPerLine * 8; col++) {
                                        int px = pixels[src + col];
                                        // Luma on a 0 to 255000 scale, with weights 114, 587 and
                                        // 299 for blue, green and red; a white pixel gives 255000.
                                        int gray = (px & 0xff) * 114 + (px >> 8 & 0xff) * 587 + (px >> 16 & 0xff) * 299;
                                        int curError = pixels[mid];
                                        // Adds the neighbour errors divided by 16, weighted 7 for
                                        // the left value already updated this row, 5 for the one
                                        // above, 3 for above-right and 1 for above-left. Edge
                                        // columns drop the missing side.
                                        int err = gray + (prevError + curError * 5 + (col + 1 < w ? pixels[right] * 3 : 0) + (col - 1 >= 0 ? pixels[left] * 7 : 0)) / 16;
                                        // Below the midpoint 128000 the dot is set, most
                                        // significant bit first in each byte, and the whole value
                                        // is kept as error. Otherwise 255000 is subtracted, so a
                                        // gray of 128 (128000) stays blank and stores -127000.
                                        if (err < 128000) {
                                            packed[bytesPerLine * row + col / 8] = (byte) (packed[bytesPerLine * row + col / 8] | (128 >> col % 8));
                                            pixels[mid] = err;
                                        } else {
                                            pixels[mid] = err - 255000;
                                        }
                                        mid++;
                                        right++;
                                        left++;
                                        prevError = curError;
                                    }
                                    src += w;
                                }
                                // The vertical position is (pageNumber + n) * 254 / 203 in long
                                // arithmetic, truncated: n of 128 on page 0 gives 32512 / 203 =
                                // 160, sent as 0160. The width field is bytesPerLine * 8, and the
                                // packed bytes follow raw after the last comma.
                                outputStream.write(("{SG;0000," +
                                     numberFormat.format((pageNumber + n) * 254L / 203L) + "," +
                                     numberFormat.format(bytesPerLine * 8L) + "," +
                                     numberFormat.format(stripHeight) + ",1,").getBytes());
                                outputStream.write(packed);
                                outputStream.write("|}\n".getBytes());
                                outputStream.flush();
                                n += stripHeight;
                            } while (n < h);
                        } catch (Throwable thrown) {
                            // Lets the stream's checked exceptions leave the page callback
                            // unchanged.
                            throw rethrow(thrown);
                        }
                    });
                    // After the last page, one closing command carries the selected speed code and
                    // resolution id.
                    outputStream.write(("{XS;I,0001,0000C" + speedOption.selected.code + resList.selected.id + "10|}").getBytes());
                    outputStream.flush();
                } catch (Throwable thrown) {
                    throw rethrow(thrown);
                }
            });
        });
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Java infers T as RuntimeException at each call site, so the erased cast never fails and
        // the original throwable propagates as it is. The method never returns, and callers write
        // throw rethrow(...) to satisfy flow analysis.
        throw (T) thrown;
    }
}
