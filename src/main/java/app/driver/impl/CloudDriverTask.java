/*
 * Drives a printer of the cloud print service through three PrintApi calls that must come in
 * order. prePostJob opens the job and returns an id and an upload address, uploadFile sends each
 * page, and updateJob closes the job with the count. defineOptions builds the choices from the
 * printer record, and renderJob reads them back and hands sendJob to the output sink.
 */
package app.driver.impl;

import app.core.PrinterSearch;
import app.driver.config.DriverConfig;
import app.printing.ErrorCallback;

import options.DuplexAttribute;
import options.MediaList;
import options.MediaUtils;
import options.OptionRegistry;
import options.ResolutionList;
import options.TrayList;

import printer.cloud.PrintApi;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The driver of a business printer of the cloud print service: the printer's papers, bins,
 * colour and duplex are its options; a job is announced to the service (pre-post), each page is
 * uploaded as a JPEG to the address the service gave, and the job is then closed with its page
 * count. The service is reached with this device's client info and the printer's server and token.
 */
public class CloudDriverTask extends BasePrintDriver {
    private final PrintApi.ClientInfo client;
    private final PrintApi.Printer printer;

    /** Makes the one driver of the printer it was given; it lists no printers and no drivers. */
    public static class Factory extends DriverConfig {
        private final PrintApi.ClientInfo client;
        private final PrintApi.Printer printer;

        public Factory(PrintApi.ClientInfo client, PrintApi.Printer printer) {
            super("cloud");
            this.client = client;
            this.printer = printer;
        }

        @Override
        public List listPrinters(Context ctx, PrinterSearch search) {
            return Collections.EMPTY_LIST;
        }

        @Override
        public BasePrintDriver createDriver(String id, String deviceDescription) {
            // The id and description are not consulted: each call builds a fresh driver for the
            // printer given to the factory.
            return new CloudDriverTask(this, client, printer);
        }

        @Override
        public List listDrivers(Context ctx) {
            return Collections.EMPTY_LIST;
        }
    }

    public CloudDriverTask(DriverConfig cfg, PrintApi.ClientInfo client, PrintApi.Printer printer) {
        // Copies are not rendered one by one here; dc.copies and dc.collate are passed to
        // prePostJob instead. The id splits into the features internal and cloud.
        super(cfg, "internal|||cloud", "Cloud print driver", false, false);
        this.client = client;
        this.printer = printer;
    }

    @Override
    protected void defineOptions(Context ctx, OptionRegistry opts) {
        List<MediaList.MediaSize> sizes = new ArrayList<>();
        // A printer that reports no paper formats falls back to the default media list; otherwise
        // each format becomes a media size with its printable area.
        if (printer.getPaperFormats().isEmpty()) {
            sizes.addAll(MediaUtils.defaultMedia(false));
        } else for (PrintApi.Printer.PaperFormat format : printer.getPaperFormats()) {
            sizes.add(MediaUtils.createMedia(format.getId(), format.getName(), format.getWidth(), format.getHeight(),
                    format.getAreaX(), format.getAreaY(), format.getAreaWidth(), format.getAreaHeight(), format.getCustom()));
        }
        opts.register(new MediaList(MediaUtils.pickDefault(sizes, printer.getDefaultPaperFormat()), sizes.toArray(new MediaList.MediaSize[0])));

        List<ResolutionList.Resolution> resolutions = new ArrayList<>();
        // The ids 0, 1 and 2 are what sendJob passes to prePostJob. All three are 200 dpi, and
        // gray and color are added only for a colour printer.
        resolutions.add(new ResolutionList.Resolution("default", 200, 200, "0"));
        if (printer.getColor()) {
            resolutions.add(new ResolutionList.Resolution("gray", 200, 200, "1"));
            resolutions.add(new ResolutionList.Resolution("color", 200, 200, "2"));
        }
        opts.register(new ResolutionList("default", resolutions.toArray(new ResolutionList.Resolution[0])));

        List<TrayList.TrayOption> trays = new ArrayList<>();
        if (printer.getBins().isEmpty()) {
            trays.add(new TrayList.TrayOption("default"));
        } else for (PrintApi.Printer.Bin bin : printer.getBins()) {
            trays.add(new TrayList.TrayOption(bin.getId(), bin.getName()));
        }
        // With no bins, the single default tray is selected; otherwise the printer's default bin
        // id is the selection.
        opts.register(new TrayList(printer.getBins().isEmpty() ? "default" : printer.getDefaultBin(), trays.toArray(new TrayList.TrayOption[0])));

        List<DuplexAttribute.DuplexMode> duplexModes = new ArrayList<>();
        duplexModes.add(new DuplexAttribute.DuplexMode("None", false));
        // Only long-edge duplex is offered, and only when the printer reports duplex; None stays
        // the default.
        if (printer.getDuplex()) duplexModes.add(new DuplexAttribute.DuplexMode("DuplexNoTumble", false));
        opts.register(new DuplexAttribute("None", duplexModes.toArray(new DuplexAttribute.DuplexMode[0])));
    }

    private void sendJob(Context ctx, DriverContext dc, MediaList media, TrayList tray, ResolutionList rs,
                         DuplexAttribute duplex, JobStarter starter) throws IOException {
        // Width and height are sent only when the selected size's dpi field holds Boolean TRUE;
        // for any other value, null included, the size travels by name alone.
        boolean custom = Boolean.TRUE.equals(media.selected.dpi);
        // The tray named default is sent as null, and a resolution id that is not a String is sent
        // as 0.
        PrintApi.PrePostResult job = PrintApi.prePostJob(client, printer.getServer(), printer.getToken(), printer.getId(),
                media.selected.name,
                custom ? String.valueOf(media.selected.width) : null,
                custom ? String.valueOf(media.selected.height) : null,
                tray.selected.name.equals("default") ? null : tray.selected.name,
                false,
                rs.selected.id instanceof String ? (String) rs.selected.id : "0",
                duplex.selected.name.equals("DuplexNoTumble"),
                dc.copies, dc.collate, false);
        // A reply with an error or without a job id stops here, before any page is rendered, using
        // the service's message when there is one.
        if (job.getError() != null || job.getJobId() == null) {
            throw new IOException(job.getError() != null ? job.getError() : "cloud print job refused");
        }
        // One cache file is reused for every page: each page overwrites it before its upload, and
        // the finally removes it even when rendering or an upload fails.
        File file = new File(ctx.getCacheDir(), "cloudprint.tmp");
        // An array, so the lambda can count pages through an effectively final variable.
        int[] pages = {0};
        try {
            starter.start((sequence, hasContent, source) -> source.forEachPage((y, bitmap) -> {
                try (OutputStream out = new FileOutputStream(file)) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
                }
                PrintApi.uploadFile(client, printer.getServer(), printer.getToken(), job.getPostAddress(),
                        job.getJobId(), sequence, dc.sheets, file);
                pages[0]++;
            }));
        } finally {
            file.delete();
        }
        // Reached only when every page has uploaded; for a three-page job the service is told 3.
        PrintApi.UpdateJobResult result = PrintApi.updateJob(client, printer.getServer(), printer.getToken(), job.getJobId(), pages[0]);
        if (result.getMessage() != null) {
            throw new IOException(result.getMessage());
        }
    }

    @Override
    protected void renderJob(Context ctx, ErrorCallback cb, DriverContext dc, OutputSink output) {
        MediaList media = dc.registry.get(MediaList.class);
        ResolutionList rs = dc.registry.get(ResolutionList.class);
        DuplexAttribute duplex = dc.registry.get(DuplexAttribute.class);
        TrayList tray = dc.registry.get(TrayList.class);
        // Pages reach the service through PrintApi calls in sendJob, not through the sink's
        // streams, and the format argument is null.
        output.writeTo(null, (in, out, starter) -> sendJob(ctx, dc, media, tray, rs, duplex, starter));
    }
}
