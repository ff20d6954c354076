/*
 * Sends print jobs to a remote print service as JPEG pages. defineOptions builds media,
 * resolution, tray and duplex choices from the printer description and falls back to defaults when
 * those lists are empty. renderJob reads the selections and hands off to prepareJob, which creates
 * a job on the service and receives its id. When the start callback fires, uploadJob writes every
 * page as JPEG into one cache file, appends a page-size table when the inherited stripes flag is
 * set, and posts the file under that id. FakeDriverProvider builds a driver for one known printer
 * without listing any.
 */
package app.driver.impl;

import app.core.Bootstrap;
import app.core.PrinterSearch;
import app.driver.config.DriverConfig;
import options.DuplexAttribute;
import options.MediaList;
import options.MediaUtils;
import options.OptionRegistry;
import options.ResolutionList;
import options.TrayList;
import app.printing.ErrorCallback;
import app.support.PrintService2;
import app.support.PrintService2.PrinterInfo2;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class JpegUploadDriver extends BasePrintDriver {
  private final PrinterInfo2 printer;

  /**
   * The provider is bound to one printer: both listings are empty, and createDriver ignores id and
   * description and always returns a driver for the stored printer.
   */
  public static class FakeDriverProvider extends DriverConfig {
    private final PrinterInfo2 printer;
    public FakeDriverProvider(PrinterInfo2 printer) {
      super("fake");
      this.printer = printer;
    }

    @Override
    public List listPrinters(Context ctx, PrinterSearch search) {
      return Collections.EMPTY_LIST;
    }

    @Override
    public BasePrintDriver createDriver(String id, String deviceDescription) {
      return new JpegUploadDriver(this, printer);
    }

    @Override
    public List listDrivers(Context ctx) {
      return Collections.EMPTY_LIST;
    }
  }

  public JpegUploadDriver(DriverConfig cfg, PrinterInfo2 printer) {
    // Passes printer.getStripes() where the other drivers pass true.
    super(cfg, "internal|||phClient", "Spoolbay client driver", false, printer.getStripes());
    this.printer = printer;
  }

  @Override
  protected void defineOptions(Context ctx, OptionRegistry opts) {
    List<MediaList.MediaSize> sizes = new ArrayList<>();
    // With no formats from the printer, built-in defaults are used; otherwise each format becomes
    // a media size with its margins and printable area.
    if (printer.getPaperFormats().isEmpty()) {
      sizes.addAll(MediaUtils.defaultMedia(false));
    }
    else for (PrinterInfo2.PaperFormat format : printer.getPaperFormats()) {
      sizes.add(MediaUtils.createMedia(format.getId(), format.getName(), format.getWidth(), format.getHeight(), format.getLeftMargin(), format.getTopMargin(), format.getPrintableWidth(), format.getPrintableHeight(), format.getCustom()));
    }
    opts.register(new MediaList(MediaUtils.pickDefault(sizes, printer.getDefaultPaperFormat()),sizes.toArray(new MediaList.MediaSize[0])));
    List<ResolutionList.Resolution> resolutions = new ArrayList<>();
    // The ids "0", "1" and "2" are what prepareJob forwards as the resolution; gray and color are
    // added only for color printers, all at 200 dpi.
    resolutions.add(new ResolutionList.Resolution("default", 200, 200, "0"));
    if (printer.getColor()) {
      resolutions.add(new ResolutionList.Resolution("gray", 200, 200, "1"));
      resolutions.add(new ResolutionList.Resolution("color", 200, 200, "2"));
    }
    opts.register(new ResolutionList("default", resolutions.toArray(new ResolutionList.Resolution[0])));

    List<TrayList.TrayOption> trays = new ArrayList<>();
    // A single "default" tray stands in when the printer reports no bins, and prepareJob sends
    // null for it.
    if (printer.getBins().isEmpty()) {
      trays.add(new TrayList.TrayOption("default"));
    }
    else {
      for (PrinterInfo2.BinInfo bin : printer.getBins()) {
        trays.add(new TrayList.TrayOption(bin.getId(), bin.getName()));
      }
    }
    opts.register(new TrayList(printer.getBins().isEmpty() ? "default" : printer.getDefaultBin(), trays.toArray(new TrayList.TrayOption[0])));

    List<DuplexAttribute.DuplexMode> duplexModes = new ArrayList<>();
    duplexModes.add(new DuplexAttribute.DuplexMode("None",false));
    // "None" is always offered and "DuplexNoTumble" only when the printer reports duplex;
    // prepareJob maps the latter to "1" and anything else to "0".
    if (printer.getDuplex()) duplexModes.add(new DuplexAttribute.DuplexMode("DuplexNoTumble",false));
    opts.register(new DuplexAttribute("None", duplexModes.toArray(new DuplexAttribute.DuplexMode[0])));
  }

  private void writeJpegPage(File basePath, List<Integer> pageSizes, FileOutputStream out, int pageNum, Bitmap page) throws IOException {
    // With stripes set, each JPEG is first written to a temporary file so its byte length can be
    // recorded, then copied into the job file; otherwise it is compressed straight into out and no
    // sizes are kept.
    if (stripes) {
      File f = new File(basePath, "printservice2.tmp");
      OutputStream fout = new FileOutputStream(f);
      page.compress(Bitmap.CompressFormat.JPEG, 95, fout);
      fout.close();
      pageSizes.add((int) f.length());

      InputStream fin = new FileInputStream(f);
      int len;
      byte[] buf = new byte[4096];
      while ((len = fin.read(buf)) != -1) out.write(buf, 0, len);
      fin.close();
      f.delete();
    }
    else page.compress(Bitmap.CompressFormat.JPEG, 95, out);
  }

  private void uploadJob(Context ctx, String token, DriverContext driverContext, int firstPageNum, boolean lastPage, PageSource rotatedBitmaps) throws IOException {
    // All pages of the batch go into one job file in the external cache, and the per-page
    // temporary file is created there too.
    File cacheDir = ctx.getExternalCacheDir();
    File f = new File(cacheDir, "printservice.tmp");
    FileOutputStream out = new FileOutputStream(f);
    List<Integer> pageSizes = new ArrayList<>();

    rotatedBitmaps.forEachPage((pageNum, page) -> {
      writeJpegPage(cacheDir, pageSizes, out, pageNum, page);
    });

    // The trailer holds each page size as 4 little-endian bytes, then the page count the same way;
    // sizes 70000 and 5000 give 70 11 01 00, 88 13 00 00, then 02 00 00 00, so reading back from
    // the end recovers the page boundaries.
    if (stripes) {
      for (int y : pageSizes) {
        out.write(y & 255);
        out.write((y >> 8) & 255);
        out.write((y >> 16) & 255);
        out.write((y >> 24) & 255);
      }
      int y = pageSizes.size();
      out.write(y & 255);
      out.write((y >> 8) & 255);
      out.write((y >> 16) & 255);
      out.write((y >> 24) & 255);
    }
    out.close();

    // Any failure from the upload call is rethrown as an IOException.
    try {
      PrintService2.sendDataBlocking(printer.getHost().getBaseUrl(), token, firstPageNum, driverContext.sheets, f);
    }
    catch (Exception e) {
      throw new IOException(e);
    }
    // short pause before the temporary file is removed
    try {
      // An interruption is ignored, and the job file is deleted after the pause either way.
      Thread.sleep(800);
    } catch (InterruptedException en) {
    }

    f.delete();
  }

  private void prepareJob(MediaList media, TrayList tray, ResolutionList rs, DuplexAttribute duplex, DriverContext driverContext, Context ctx, InputStream i, OutputStream o, JobStarter startCb) throws IOException{
    String jobId;
    try {
      // The job is created before any page data exists, and the returned id becomes the token
      // uploadJob sends with the pages.
      jobId = PrintService2.newJobBlocking(printer.getHost().getBaseUrl(),
              printer.getId(),
              media.selected.name,
              Boolean.TRUE.equals(media.selected.dpi) ? String.valueOf(media.selected.width) : null,
              Boolean.TRUE.equals(media.selected.dpi) ? String.valueOf(media.selected.height) : null,
              tray.selected.name.equals("default") ? null : tray.selected.name,
              stripes,
              rs.selected.id instanceof String ? (String) rs.selected.id : "0",
              duplex.selected.name.equals("DuplexNoTumble") ? "1" : "0",
              driverContext.copies,
              driverContext.collate);
    }
    catch (Exception e) {
      throw new IOException(e);
    }

    // The upload is deferred to the start callback, which captures jobId and uploads each batch
    // with the first page number it receives.
    startCb.start((firstPageNum, lastPage, rotatedBitmaps) -> { uploadJob(ctx, jobId, driverContext, firstPageNum, lastPage, rotatedBitmaps); });
  }

  @Override
  protected void renderJob(Context ctx, ErrorCallback cb, DriverContext dc, OutputSink output) {
    MediaList media = dc.registry.get(MediaList.class);
    ResolutionList rs = dc.registry.get(ResolutionList.class);
    DuplexAttribute duplex = dc.registry.get(DuplexAttribute.class);
    TrayList tray = dc.registry.get(TrayList.class);

    // Bootstrap.init() runs before the output is opened.
    Bootstrap.init();
    output.writeTo(null, ((i, o, startCb) -> {
      prepareJob(media, tray, rs, duplex, dc, ctx, i, o, startCb);
    }));
  }
}
