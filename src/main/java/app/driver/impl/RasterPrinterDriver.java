/*
 * Drives a raster printer. defineOptions registers media sizes, resolution presets and duplex
 * modes. renderJob reads the selected media and resolution and hands writePage to the output sink.
 * writePage writes a job prologue and starts the job, which calls writePageHeader once per copy;
 * that method writes page commands and streams each band as JPEG through ChunkedOutputStream. The
 * landscape and mirrored flags, fixed at construction, choose alternative media dimensions, preset
 * values and header branches. Checked exceptions are rethrown unchecked through sneakyThrow.
 */
package app.driver.impl;

import options.DuplexAttribute;
import options.MediaList;
import options.OptionRegistry;
import options.ResolutionList;

import app.printing.ErrorCallback;
import app.printing.Units;

import app.driver.config.DriverConfig;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class RasterPrinterDriver extends BasePrintDriver {

  /**
   * Both flags are fixed per driver instance. They select the branch taken in writePage and in
   * writePageHeader, and landscape also changes the media sizes and the preset values registered
   * in defineOptions.
   */
  private final boolean landscape;
  private final boolean mirrored;

  public RasterPrinterDriver(
    DriverConfig config,
    String model,
    String manufacturer
  ) {
    super(config, model, manufacturer, true, false);
    this.landscape = model.contains("");
    this.mirrored = model.contains("");
  }

  /**
   * Header values for one resolution preset: colorMode and bitDepth follow 'R', quality follows
   * 'I', threshold follows 'D' and compression follows 'N' 5. An instance is stored as a
   * Resolution's id and recovered by cast in writePage.
   */
  private static class PageParams {
      final int colorMode;
      final int bitDepth;
      final int quality;
      final int threshold;
      final int compression;

      private PageParams(int colorMode, int bitDepth, int quality, int threshold, int compression) {
        this.colorMode = colorMode;
        this.bitDepth = bitDepth;
        this.quality = quality;
        this.threshold = threshold;
        this.compression = compression;
      }
  }

  // Buffers writes and passes them on in chunks of at most the buffer size,
  // each chunk preceded by a header; larger writes go out as one chunk.
  class ChunkedOutputStream extends OutputStream {

    final OutputStream out;
    final byte[] buffer = new byte[4096];
    /**
     * Number of pending bytes in buffer, kept between 0 and 4096 and reset to zero by every
     * flushBuffer.
     */
    int count = 0;

    ChunkedOutputStream(OutputStream out) {
      this.out = out;
    }

    private void flushBuffer() throws IOException {
      // With nothing pending no header is written, so flushing an empty stream emits no empty
      // chunk.
      if (count <= 0)
        return;
      out.write(new byte[] {}); // chunk header
      out.write(buffer, 0, count); // chunk data
      count = 0;
    }

    @Override
    public void flush() throws IOException {
      // Only pending data is passed on; the wrapped stream itself is not flushed here.
      flushBuffer();
    }

    @Override
    public void write(byte[] b) throws IOException { write(b, 0, b.length); }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
      // With 4000 bytes pending, a 200-byte write gives 4200 > 4096, so the 4000 bytes go out as
      // one chunk and the 200 as the next, keeping order; a 5000-byte write goes out as one chunk
      // larger than the buffer.
      if (count + len > buffer.length) { // too big, write as-is
        flushBuffer();
        out.write(new byte[] {}); // chunk header
        out.write(b, off, len); // chunk data
        return;
      }
      System.arraycopy(b, off, buffer, count, len);
      count += len;
      // Flushing at exactly 4096 means a later write always starts with room in the buffer.
      if (count == buffer.length) { // full
        flushBuffer();
      }
    }

    @Override
    public void write(int b) throws IOException {
      // No bounds check is needed because the buffer is flushed as soon as it fills, so count is
      // below 4096 here.
      buffer[count++] = (byte) b;
      if (count == buffer.length)
        flushBuffer();
    }
  }

  // ---- Helpers ----------------------------------------------------------

  private void compressBitmap(OutputStream out, int band, Bitmap bitmap) {
    try {
      // A new chunked stream per band keeps each band's bytes out of the next band's chunks; the
      // band number is not used.
      ChunkedOutputStream sck = new ChunkedOutputStream(out);

      // Quality is fixed at 95, independent of the quality value in PageParams.
      bitmap.compress(Bitmap.CompressFormat.JPEG, /* quality */ 95, sck);

      // Sends the final partial chunk; the stream is dropped afterwards, so without this the tail
      // of the JPEG would be lost.
      sck.flush();
    } catch (Throwable t) { throw sneakyThrow(t); }
  }

  private void writePageHeader(
    OutputStream out,
    PageParams params,
    ResolutionList resolution,
    int imageXB, // in points
    int imageYB, // in points
    MediaList mediaList,
    DriverContext ctx,
    int copy,
    boolean last,
    PageSource pageSource
  ) {
    try {
      if (landscape) {
          out.write(new byte[] {});
      } else {
        if (mirrored) {
          out.write(new byte[] {});
        } else {
          out.write(new byte[] {});
        }
      }
      out.write(new byte[] {
        (byte) 'R',
        (byte) params.colorMode,
        (byte) params.bitDepth
      });
      // Resolution is sent in units of 300 dpi with integer division: 600 dpi gives 2, 300 gives 1
      // and 150 gives 0.
      out.write(new byte[] {
        (byte) 'q',
        (byte) (resolution.selected.yDpi / 300),
        (byte) (resolution.selected.xDpi / 300)
      });
      out.write(new byte[] {});
      out.write(new byte[] { (byte) 'I', (byte) params.quality });
      out.write(new byte[] { (byte) 'D', (byte) params.threshold });
      out.write(new byte[] {});
      out.write(new byte[] { (byte) 'N', (byte) 5, (byte) params.compression });
      out.write(new byte[] {});
      out.write(new byte[] { (byte) 's', (Byte) mediaList.selected.dpi });
      out.write(new byte[] {});
      out.write(new byte[] {});
      out.write(new byte[] {});

      // Any duplex mode other than "None" adds one more command; the name must match the default
      // registered in defineOptions.
      var duplex = ctx.registry.get(DuplexAttribute.class);
      if (!duplex.selected.name.equals("None"))
        out.write(new byte[] {});

      out.write(new byte[] {});
      out.write(new byte[] {});
      // Pushes the header to the underlying stream before any band data follows.
      out.flush();

      // Bands are compressed and written in the order the page source delivers them, followed by
      // the page trailer.
      pageSource.forEachPage((band, bitmap) -> compressBitmap(out, band, bitmap));

      out.write(new byte[] {});

    } catch (Throwable t) { throw sneakyThrow(t); }
  }

  private void writePage(
    MediaList mediaList,
    ResolutionList resolution,
    DriverContext ctx,
    InputStream is,
    OutputStream out,
    JobStarter job
  ) {
    try {
      var media = mediaList.selected;
      // Printable width in dots: the right edge (width minus right margin) converted, minus the
      // left margin converted, each rounded separately by Units.pointsToDots. The height below
      // uses ctx.pageHeight instead of the media height.
      int imageXB = Units.pointsToDots(media.width - media.rightMargin, resolution.selected.xDpi) - Units.pointsToDots(mediaList.selected.leftMargin, resolution.selected.xDpi);
      int imageYB = Units.pointsToDots(ctx.pageHeight - mediaList.selected.bottomMargin, resolution.selected.yDpi) - Units.pointsToDots(mediaList.selected.topMargin, resolution.selected.yDpi);

      // Only works for presets whose id is a PageParams, as every preset registered in
      // defineOptions is.
      var params = (PageParams) resolution.selected.id;
      // A newly allocated array is zero-filled, so this writes 4608 zero bytes; the same block
      // closes the job.
      out.write(new byte[4608]);

      if (landscape) {
          out.write(new byte[] {});
      } else {
        if (mirrored) {
          out.write(new byte[] {});
        } else {
          out.write(new byte[] {});
        }
      }

      out.write(new byte[] {});

      // These values are computed once per job and captured by the callback, which the job invokes
      // for each copy with its page source.
      job.start(
        (copy, last, pageSource) ->
          writePageHeader(
            out,
            params,
            resolution,
            imageXB,
            imageYB,
            mediaList,
            ctx,
            copy,
            last,
            pageSource
          )
      );

      out.write(new byte[] {});

      out.write(new byte[4608]);
      // Flushes the sink after the closing block.
      out.flush();
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  // ---- Attributes ---
  @Override
  protected void defineOptions(
    Context context,
    OptionRegistry registry
  ) {
    // Sizes are in points; in landscape the first two entries swap width and height and take
    // different trailing byte values, for example letter becomes 792 by 612 with 43.
    registry.register(
      new MediaList(
        "",
        new MediaList.MediaSize[] {
        new MediaList.MediaSize(
          "letter",
          landscape ? 792 : 612,
          landscape ? 612 : 792,
          0,
          0,
          0,
          17,
          landscape ? (byte) 43 : (byte) 0
        ),
        new MediaList.MediaSize(
          "",
          landscape ? 842 : 595,
          landscape ? 595 : 842,
          0,
          0,
          0,
          17,
          landscape ? (byte) 42 : (byte) 1
        ),
        new MediaList.MediaSize(
          "legal",
          612, // 8.5 x 14 inches
          1008,
          0,
          0,
          0,
          17,
          (byte) 2
        ),
        new MediaList.MediaSize(
          "ledger",
          792,
          1224,
          0,
          0,
          0,
          17,
          (byte) 29
        ),
        new MediaList.MediaSize(
          "",
          288, // 4 x 6 inches
          432,
          0,
          0,
          0,
          17,
          (byte) 20
        ),
        new MediaList.MediaSize(
          "",
          252, // 3.5 x 5 inches
          360,
          0,
          0,
          0,
          17,
          (byte) 24
        ),
        new MediaList.MediaSize(
          "",
          729,
          1033,
          0,
          0,
          0,
          17,
          (byte) 31
        ),
        new MediaList.MediaSize(
          "",
          842,
          1190,
          0,
          0,
          0,
          17,
          (byte) 30
        )
        }
      )
    );

    // Each gray preset uses a quality value one below its colour partner, 48 against 49 (64
    // against 65 for normal in landscape); landscape also raises the 600 dpi thresholds to 255.
    final var fastRes = new ResolutionList.Resolution(
      "fast",
      150,
      150,
      new PageParams(2, 1, 49, 0, 0)
    );
    final var fastGrayRes = new ResolutionList.Resolution(
      "fast.gray",
      150,
      150,
      new PageParams(2, 1, 48, 0, 0)
    );
    final var draftRes = new ResolutionList.Resolution(
      "draft",
      150,
      150,
      new PageParams(2, 1, 49, 0, 0)
    );
    final var normalRes = new ResolutionList.Resolution(
      "normal",
      300,
      300,
      new PageParams(2, landscape ? 1 : 2, landscape ? 65 : 49, 0, 0)
    );
    final var normalGrayRes = new ResolutionList.Resolution(
      "normal.gray",
      300,
      300,
      new PageParams(2, 1, landscape ? 64 : 48, 0, 0)
    );
    final var bestRes = new ResolutionList.Resolution(
      "best",
      600,
      600,
      new PageParams(3, 4, 49, landscape ? 255 : 0, 1)
    );
    final var bestGrayRes = new ResolutionList.Resolution(
      "best.gray",
      600,
      600,
      new PageParams(2, 1, 48, landscape ? 255 : 0, 1)
    );
    final var photoRes = new ResolutionList.Resolution(
      "photo",
      600,
      600,
      new PageParams(3, 4, 49, landscape ? 255 : 0, 7)
    );
    // "normal" is the default, a 300 dpi preset.
    registry.register(
      new ResolutionList(
        "normal",
        new ResolutionList.Resolution[] {
          fastRes,
          fastGrayRes,
          draftRes,
          normalRes,
          normalGrayRes,
          bestRes,
          bestGrayRes,
          photoRes
        }
      )
    );

    // The default "None" is the mode under which writePageHeader writes no duplex command.
    registry.register(
      new DuplexAttribute(
        "None",
        new DuplexAttribute.DuplexMode[] {
          new DuplexAttribute.DuplexMode("None", false),
          new DuplexAttribute.DuplexMode("DuplexNoTumble", true),
          new DuplexAttribute.DuplexMode("DuplexTumble", true)
        })
    );
  }

  @Override
  protected void renderJob(
    Context context,
    ErrorCallback errorCallback,
    DriverContext ctx,
    OutputSink out
  ) {
    // Both lists are read once per job, before the sink runs the page callback.
    var ml = ctx.registry.get(MediaList.class);
    var res = ctx.registry.get(ResolutionList.class);
    out.writeTo(null, (is, os, job) ->
      writePage(ml, res, ctx, is, os, job)
    );
  }

  // Rethrows any throwable unchanged without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast is unchecked and erased, so the original throwable propagates unchanged; the
    // RuntimeException return type lets callers write throw sneakyThrow(t).
    throw (T) thrown;
  }
}
