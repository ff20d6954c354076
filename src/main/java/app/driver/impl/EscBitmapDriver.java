/*
 * Turns rendered pages into 1-bit raster data for a 203 dpi printer that uses fixed label sizes or
 * rolls. defineOptions registers media sizes whose last argument is the raster row length in
 * bytes, and renderJob reads that value back from the selected media. renderJob first sends an
 * initial byte sequence and flushes. Once the start callback fires, it sends a header sized from
 * the selected media, then dithers each page in stripes of up to 128 rows and sends each stripe as
 * a framed block. It ends with a form feed and a closing command.
 */
package app.driver.impl;

import app.driver.config.DriverConfig;
import options.MediaList;
import options.OptionRegistry;
import options.ResolutionList;
import app.printing.ErrorCallback;
import app.printing.Units;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class EscBitmapDriver extends BasePrintDriver {
  public EscBitmapDriver(DriverConfig cfg, String id, String deviceDescription) {
    super(cfg, id, deviceDescription, true, true);
  }

  @Override
  protected void defineOptions(Context ctx, OptionRegistry opts) {
    // The row length in bytes goes in as the last MediaSize argument and changes per width group:
    // 48 bytes (384 dots) for 2-inch sizes, 72 (576) for 3-inch and 104 (832) for 4-inch; widths
    // and heights are in points, 72 per inch.
    Integer bytesPerRow = 48;

    List<MediaList.MediaSize> sizes = new ArrayList<>();
    sizes.add(new MediaList.MediaSize("2x3in", 2 * 72, 3 * 72, 6, 12, 6, 12, bytesPerRow));
    // Roll entries pass -1 as height instead of a fixed length, and keep the width and row length
    // of their group.
    sizes.add(new MediaList.MediaSize("custom_roll_2in", 2* 72, -1, 6, 12, 6, 12, bytesPerRow));
    bytesPerRow = 72;
    sizes.add(new MediaList.MediaSize("3x4in", 3* 72, 4 * 72, 6, 12, 6, 12, bytesPerRow));
    sizes.add(new MediaList.MediaSize("custom_roll_3in", 3 * 72, -1, 6, 12, 6, 12, bytesPerRow));
    bytesPerRow = 104;
    sizes.add(new MediaList.MediaSize("4x6in", 4* 72, 6 * 72,  6, 12, 6, 12, bytesPerRow));
    sizes.add(new MediaList.MediaSize("4x12in", 4* 72, 12 * 72,  6, 12, 6, 12, bytesPerRow));
    sizes.add(new MediaList.MediaSize("custom_roll_4in", 4 * 72, -1, 6, 12, 6, 12, bytesPerRow));
    opts.register(new MediaList("3x4in", sizes.toArray(new MediaList.MediaSize[0])));

    List<ResolutionList.Resolution> resolutions = new ArrayList<>();
    resolutions.add(new ResolutionList.Resolution("normal", 203, 203));
    opts.register(new ResolutionList("normal", resolutions.toArray(new ResolutionList.Resolution[0])));
  }

  @Override
  protected void renderJob(Context ctx, ErrorCallback cb, DriverContext dc, OutputSink output) {
    MediaList media = dc.registry.get(MediaList.class);
    ResolutionList rs = dc.registry.get(ResolutionList.class);
    output.writeTo(null, (i, o, startCb) -> {
      // Margins are converted from points to dots at the selected resolution; right and bottom
      // become edge positions, so the differences below give the printable area in dots.
      int billedLeftMargin = Units.pointsToDots(media.selected.leftMargin, rs.selected.xDpi);
      int billedTopMargin = Units.pointsToDots(media.selected.topMargin, rs.selected.yDpi);
      int billedBottomMargin = Units.pointsToDots(dc.pageHeight - media.selected.bottomMargin, rs.selected.yDpi);
      int billedRightMargin = Units.pointsToDots(media.selected.width - media.selected.rightMargin, rs.selected.xDpi);

      int printableWidth = billedRightMargin - billedLeftMargin;
      int printableHeight = billedBottomMargin - billedTopMargin;

      int dotsPerByte = 8;
      int dotsPerStripe = 128;
      // This is the row length stored as the media's last field; the cast needs every registered
      // size to carry an Integer there.
      int bytesPerRow = (Integer) media.selected.dpi;

      // One row beyond the 128 stripe rows holds per-column error values, hence width × 129.
      int bmSize = printableWidth * (dotsPerStripe + 1);
      int[] bitmap = new int[bmSize];

      o.write(new byte[] {
        0x1B, 0x40
      });
      o.flush();
      startCb.start((firstPageNum, lastPage, rotatedBitmaps) -> {
        o.write(new byte[] {
          0x1B, 0x4C});
        // Width and height go out as two little-endian bytes each; for example 104 × 8 = 832 gives
        // 0x40 then 0x03, and printableHeight is split the same way.
        o.write(new byte[] {
          0x1B, 0x57, 0, 0, 0, 0,
          (byte) ((bytesPerRow * dotsPerByte) & 0xFF), (byte) ((bytesPerRow * dotsPerByte) >> 8),
          (byte) (printableHeight & 0xFF), (byte) (printableHeight >> 8),
          24});
        o.flush();


        rotatedBitmaps.forEachPage((pageNum, page) -> {
          int pageW = page.getWidth();
          int pageH = page.getHeight();
          int y = 0;
          do {
            // The stripe height is 128 or whatever remains, so a 300-row page gives 128, 128 and
            // 44; the do-while always sends at least one stripe.
            int yMax = y + dotsPerStripe > pageH ? pageH - y : dotsPerStripe;
            page.getPixels(bitmap, 0, pageW, 0, y, pageW, yMax);

            // quant[0] carries the previous error value along the row
            int quant[] = new int[3];
            // the row after the stripe holds the diffused error
            int errorRow = pageW * dotsPerStripe;
            int bufferSize = bytesPerRow * yMax;
            byte[] buffer = new byte[bufferSize];
            int rowStart = 0;
            for (int row = 0; row < yMax; row++) {
              // Columns past bytesPerRow × 8 are dropped so their bits never spill into the next
              // row's bytes.
              for (int x = 0; x < pageW && x < bytesPerRow * dotsPerByte; x++) {
                int pixel = bitmap[rowStart + x];
                // The blue, green and red weights 114, 587 and 299 sum to 1000, so litness runs
                // from 0 to 255000 and 128000 is the midpoint threshold.
                int litness = (pixel & 255) * 114 + (pixel >> 8 & 255) * 587 + (pixel >> 16 & 255) * 299;
                // quant[0] holds the previous row's error at x-1 (weight 1), the error row gives x
                // (weight 5) and x+1 (weight 3), and slot x-1 already holds this row's error
                // (weight 7); dividing by 16 gives the Floyd–Steinberg weights.
                int error = quant[0] + bitmap[errorRow + x] * 5;
                if (x + 1 < pageW) error += bitmap[errorRow + x + 1] * 3;
                if (x - 1 >= 0) error += bitmap[errorRow + x - 1] * 7;
                litness += error / 16;
                if (litness < 0) litness = 0;
                // Clamping also bounds the stored error: a black dot keeps litness (0 to 127999),
                // and a white dot keeps litness − 255000 (−127000 to 0).
                if (litness > 255000) litness = 255000;
                if (litness < 128000) {
                  // Dots are packed most significant bit first; for example x = 10 sets bit 0x20
                  // of byte 1 in its row.
                  buffer[bytesPerRow * row + x / dotsPerByte] |= (byte) (0x80 >> x % dotsPerByte);
                  bitmap[rowStart + x] = 0xFF000000;
                }
                else {
                  litness -= 255000;
                  bitmap[rowStart + x] = 0xFFFFFFFF;
                }
                // The previous row's value at x is saved before being overwritten, so the next
                // column reads it as its upper-left neighbour.
                quant[0] = bitmap[errorRow + x];
                bitmap[errorRow + x] = litness;
              }
              rowStart += pageW;
            }

            // Each stripe is framed with its row length and row count as single bytes; yMax is at
            // most 128, so it fits.
            o.write(new byte[] {
              0x1B, 0x58, 0x34, (byte) bytesPerRow, (byte) yMax,
            });
            o.write(buffer, 0, bufferSize);
            o.write(new byte[] {
              0x1B, 0x58, 0x32, (byte) yMax
            });
            // getPixels fills only the stripe rows, so the error row carries over into the next
            // stripe.
            y += yMax;
            o.flush();
          } while (y < pageH);
        });

        // After every page in the batch, a form feed and a closing command are sent and flushed.
        o.write('\f');
        o.write(new byte[] {
          0x1B, 0x4A, (byte) 'P',
        });
        o.flush();
      });
    });
  }
}
