/*
 * Renders pages into 1-bit bitmaps for a 203 dpi label printer that takes text commands.
 * defineOptions registers label sizes in points with no margins, all carrying a row length of 102
 * bytes as the media's last field. renderJob sends a setup block that includes the printable
 * width. Then, for each page, it sends a graphics header, the dithered rows as raw bytes and a
 * print command. Dithering uses the same stripe and error-row scheme as the ESC driver, but writes
 * each row as soon as it is built.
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

public class TsplLabelDriver extends BasePrintDriver {
  public TsplLabelDriver(DriverConfig cfg, String id, String deviceDescription) {
    super(cfg, id, deviceDescription, true, true);
  }

  @Override
  protected void defineOptions(Context ctx, OptionRegistry opts) {
    // 102 bytes give 816 dots per row, which caps how many columns are sent.
    Integer bytesPerRow = 102;
    List<MediaList.MediaSize> sizes = new ArrayList<>();
    // Sizes are millimetres converted to points at 72 per inch; for example 30 mm × 72 / 25.4 ≈ 85
    // and 20 mm ≈ 57.
    sizes.add(new MediaList.MediaSize("30x20mm", 85, 57, 0, 0, 0, 0, bytesPerRow));
    sizes.add(new MediaList.MediaSize("40x30mm", 113, 85, 0, 0, 0, 0, bytesPerRow));
    sizes.add(new MediaList.MediaSize("43x25mm", 122, 71, 0, 0, 0, 0, bytesPerRow));
    sizes.add(new MediaList.MediaSize("58x30mm", 164, 85, 0, 0, 0, 0, bytesPerRow));
    sizes.add(new MediaList.MediaSize("58x40mm", 164, 113, 0, 0, 0, 0, bytesPerRow));
    sizes.add(new MediaList.MediaSize("58x60mm", 164, 170, 0, 0, 0, 0, bytesPerRow));
    sizes.add(new MediaList.MediaSize("75x120mm", 213, 340, 0, 0, 0, 0, bytesPerRow));
    sizes.add(new MediaList.MediaSize("100x72mm", 283, 204, 0, 0, 0, 0, bytesPerRow));
    sizes.add(new MediaList.MediaSize("105x148mm", 298, 420, 0, 0, 0, 0, bytesPerRow));
    sizes.add(new MediaList.MediaSize("4x6in", 4 * 72, 6 * 72, 0, 0, 0, 0, bytesPerRow));
    // The only roll entry passes -1 as height instead of a fixed length.
    sizes.add(new MediaList.MediaSize("custom_roll_4in", 4 * 72, -1, 0, 0, 0, 0, bytesPerRow));
    opts.register(new MediaList("4x6in", sizes.toArray(new MediaList.MediaSize[0])));
    List<ResolutionList.Resolution> resolutions = new ArrayList<>();
    resolutions.add(new ResolutionList.Resolution("normal", 203, 203));
    opts.register(new ResolutionList("normal", resolutions.toArray(new ResolutionList.Resolution[0])));
  }

  @Override
  protected void renderJob(Context ctx, ErrorCallback cb, DriverContext dc, OutputSink output) {
    MediaList media = dc.registry.get(MediaList.class);
    ResolutionList rs = dc.registry.get(ResolutionList.class);
    output.writeTo(null, (i, o, startCb) -> {
      int billedLeftMargin = Units.pointsToDots(media.selected.leftMargin, rs.selected.xDpi);
      int billedTopMargin = Units.pointsToDots(media.selected.topMargin, rs.selected.yDpi);
      int billedBottomMargin = Units.pointsToDots(dc.pageHeight - media.selected.bottomMargin, rs.selected.yDpi);
      int billedRightMargin = Units.pointsToDots(media.selected.width - media.selected.rightMargin, rs.selected.xDpi);

      int printableWidth = billedRightMargin - billedLeftMargin;
      int printableHeight = billedBottomMargin - billedTopMargin;

      // This is 128 stripe rows plus one error row, each printableWidth long.
      int bmSize = printableWidth * 129;
      int[] bitmap = new int[bmSize];

      int dotsPerByte = 8;

      int bytesPerRow = (Integer) media.selected.dpi;
      int bufferSize = bytesPerRow;

      int dotsPerStripe = 128;

      o.write("I8,A\r\n".getBytes());
      // The setup line carries the printable width in dots computed above.
      o.write(("q" + printableWidth + "\r\n").getBytes());
      o.write("OD\r\n".getBytes());
      o.write("JF\r\n".getBytes());
      o.write("WN\r\n".getBytes());
      o.write("ZT\r\n".getBytes());
      o.flush();

        startCb.start((firstPageNum, lastPage, rotatedContent) -> {
          rotatedContent.forEachPage((pageNum, page) -> {
            o.write("N\r\n".getBytes());
            // The header gives bytesPerRow and printableHeight; the raw row bytes follow directly
            // and a CRLF closes them.
            o.write(("GW0,0," + bytesPerRow + "," + printableHeight + ",").getBytes());
            int pageW = page.getWidth();
            int pageH = page.getHeight();
            int y = 0;
            do {
              int yMax = y + dotsPerStripe > pageH ? pageH - y : dotsPerStripe;
              page.getPixels(bitmap, 0, pageW, 0, y, pageW, yMax);

              // quant[0] carries the previous error value along the row
              int quant[] = new int[3];
              // the row after the stripe holds the diffused error
              int errorRow = pageW * dotsPerStripe;
              int rowStart = 0;
              for (int row = 0; row < yMax; row++) {
                // A fresh buffer per row keeps the previous row's bits out, and each row is
                // written as exactly bytesPerRow bytes.
                byte[] buffer = new byte[bufferSize];
                for (int x = 0; x < pageW && x < bytesPerRow * dotsPerByte; x++) {
                  int pixel = bitmap[rowStart + x];
                  // The weights sum to 1000, so litness runs from 0 to 255000 and 128000 is the
                  // threshold.
                  int litness = (pixel & 255) * 114 + (pixel >> 8 & 255) * 587 + (pixel >> 16 & 255) * 299;
                  // above is the previous row's error at x; after the slot takes this row's error,
                  // above moves into quant[0] so the next column weights it by 1, alongside 5, 3
                  // and 7 as in Floyd–Steinberg.
                  int above = bitmap[errorRow + x];
                  int error = quant[0] + above * 5;
                  if (x + 1 < pageW) error += bitmap[errorRow + x + 1] * 3;
                  if (x - 1 >= 0) error += bitmap[errorRow + x - 1] * 7;
                  litness += error / 16;
                  if (litness < 0) litness = 0;
                  if (litness > 255000) litness = 255000;
                  // Shift binds looser than minus, so this is 1 << (7 - x % 8), most significant
                  // bit first; for example x = 10 sets 0x20 in byte 1.
                  if (litness < 128000) buffer[x / dotsPerByte] |= (byte) (1 << 7 - x % dotsPerByte);
                  else litness -= 255000;
                  quant[0] = above;
                  bitmap[errorRow + x] = litness;
                }
                o.write(buffer);
                rowStart += pageW;
              }

              // The error row persists into the next stripe because getPixels fills only the
              // stripe rows.
              y += yMax;
            } while (y < pageH);
            o.write("\r\n".getBytes());
            // A print command follows each page, and output is flushed only after all pages.
            o.write("P1\r\n".getBytes());
          });

          o.flush();
        });
    });
  }
}
