/*
 * Represents one discovered printer and carries a print job through it. The object holds the
 * printer's identity, raw attributes, offered transports, the chosen transport, driver info and
 * remembered option choices, and it tells a PrinterObserver whenever setup, driver, transport or
 * options change. A job starts on one shared background thread and runs through nested callbacks:
 * runJob picks media, resolution and duplex from the options; renderDocument converts margins to
 * dots and starts the driver; sendJob sets up the transport; writeJob and writePages walk copies,
 * pages and sides; writeBands cuts each page into bitmap bands. These lambdas share one-element
 * arrays for the status, the page counts and any IOException, and runJob maps a failure to a
 * numeric code before it logs and reports the result.
 */
package app.core;

import util.LabelPair;

import app.printing.ErrorCallback;
import app.printing.PreviewRenderer;
import app.printing.PrintSource;
import app.printing.PrintStatus;
import app.printing.PrinterMatcher;
import app.printing.TimeoutSettings;
import app.printing.Units;

import options.AttributeOption;
import options.ColorModeAttribute;
import options.DuplexAttribute;
import options.MediaList;
import options.PaperSourceOption;
import options.ResolutionList;
import options.TrayOption;

import app.target.OutputStreamTarget;
import app.target.StarMicronicsTarget;
import app.transport.FormatTransport;
import app.transport.OptionsTransport;
import app.transport.ParallelTransport;
import app.transport.RawTransport;
import app.transport.Transport;
import app.transport.UsbTransport;

import app.storage.PrinterStorage;

import android.content.Context;
import android.net.Uri;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.torrofen.printing.wifidirect.WiFiDirectPrinting;

import java.util.Collections;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import app.diagnostics.AppLog;
import app.diagnostics.DeviceReport;

import helpers.OptionHelper;

import app.driver.DocumentFormat;
import app.driver.DriverInfo;
import app.driver.DriverQuery;
import app.driver.OutputFormat;
import app.driver.PageSetupFormat;
import app.driver.StreamFormat;

import jobs.JobHelper;

import analytics.Analytics;

import document.DocumentSender;

import protocol.ProtocolClient;

public class Printer {
    /**
     * Single-thread executor with an unbounded queue, shared by every Printer, so option loads and
     * print jobs from all printers run one at a time in the order they are submitted.
     */
    private static final Executor executor = new ThreadPoolExecutor(1, 1, 10, TimeUnit.MINUTES, new LinkedBlockingQueue<>());

    /**
     * Kind code. Equality, printability, driver choice and the describeType label all branch on
     * it; 0 and 6 are both labelled network, but only 0 counts for isNetwork.
     */
    public final int kind;
    /**
     * Identifiers under which this printer was found. Two printers of the same kind are equal when
     * these sets share at least one element.
     */
    public final Set<String> identifiers;
    public String displayName;
    public final String identifier;
    public final String description;

    private final PrintSource settings;
    private final TimeoutSettings capabilities;
    private final ErrorCallback printSettings;

    /**
     * Raw attributes merged in by setup. createDescriptor reads Color, pdl, usb_CMD, URF, portName
     * and portSettings, and renderDocument passes portName and portSettings to a Star target.
     */
    private final HashMap /* String, String */ attributes = new HashMap();
    /**
     * Every transport offered through setup. selectTransport accepts only members of this list.
     */
    private final ArrayList /* Transport */ transports = new ArrayList();
    /**
     * Driver info. It stays null until setPrinterInfo, setPrinterInfoIfAbsent, setDrivers or setup
     * assigns it, and the job steps dereference it without a check.
     */
    private DriverInfo printerInfo = null;
    /**
     * Transport used for jobs, set by setup or selectTransport. renderDocument and sendJob branch
     * on its runtime class.
     */
    private Transport transport = null;

    private String makeName = null;
    private String modelName = null;
    /**
     * Name of the preferred transport. setup chooses the offered transport with this name before
     * it falls back to the first one.
     */
    private String transportName = null;
    /**
     * Remembered choices. Each key is OptionHelper.key of an option value and each value is the
     * chosen value's name, which loadOptions uses to reselect that value.
     */
    private final Map /* String, String */ chosenOptions = new HashMap();
    private boolean collated = false;
    private String location = null;
    private String comment = null;

    public Printer(int kind, Set<String> identifiers, String displayName, String identifier, String description,
                   PrintSource settings, TimeoutSettings capabilities, ErrorCallback printSettings,
                   PrinterObserver listener) {
        this.kind = kind;
        // The set is wrapped in an unmodifiable view, so this object cannot change it, but changes
        // made through the caller's own reference still show through.
        this.identifiers = Collections.unmodifiableSet(identifiers);
        this.displayName = displayName;
        this.identifier = identifier;
        this.description = description;
        this.settings = settings;
        this.capabilities = capabilities;
        this.printSettings = printSettings;
        this.listener = listener;
    }

    public boolean hasPrinterInfo() {
        return printerInfo != null;
    }

    public boolean isReady() {
        // A job needs both a driver and a transport; setup is the only method here that sets both
        // at once.
        return printerInfo != null && transport != null;
    }

    /**
     * Асинхронное получение опций принтера с подстановкой ранее выбранных значений
     */
    public void loadOptions(Context context,
            Consumer<List<LabelPair<List<AttributeOption.OptionValue>, AttributeOption.OptionValue>>> consumer) {
        // The work runs on the shared executor, so the consumer is called on that background
        // thread and not on the caller's thread.
        executor.execute(() -> {
            // Each pair holds the option's possible values first and its default selection second.
            List /* LabelPair */ labels = printerInfo.optionPairs(context);
            List<LabelPair<List<AttributeOption.OptionValue>, AttributeOption.OptionValue>> result = new ArrayList<>();
            for (Iterator i = labels.iterator(); i.hasNext(); /* nothing */) {
                // получаем List<LabelPair<List<AttributeOption.OptionValue>, AttributeOption.OptionValue>>

                LabelPair lpair = (LabelPair) i.next();
                List /* AttributeOption.OptionValue */ options = (List) lpair.first();
                AttributeOption.OptionValue selected = (AttributeOption.OptionValue) lpair.second();

                // если значение уже выбиралось, подставляем его
                String alternative = (String) chosenOptions.get(OptionHelper.key(selected));
                // When a remembered name exists, the first offered value with that name replaces
                // the default. If no value has that name, the default stays.
                if (alternative != null) {
                    for (Iterator j = options.iterator(); j.hasNext(); /* nothing */) {
                        AttributeOption.OptionValue value = (AttributeOption.OptionValue) j.next();
                        // Names are compared exactly, with case mattering, and the first match
                        // wins.
                        if (value.name.equals(alternative)) {
                            selected = value;
                            break;
                        }
                    }
                }

                // The rebuilt pair keeps the original list of values and replaces only the
                // selection.
                result.add(new LabelPair(options, selected));
            }
            // The collated flag, set by applyOptions or setCollated, is marked on the rebuilt
            // list.
            if (collated) {
                OptionHelper.markCollated(result, true);
            }
            Object info = JobHelper.find(labels);
            // When JobHelper.find returns an object for the raw pairs, that object is attached to
            // the rebuilt list as well.
            if (info != null) {
                JobHelper.attach(result, info);
            }
            consumer.accept(result);
        });
    }

    /** Асинхронный запуск задания печати */
    public void print(Context context, String documentPath, PreviewRenderer src, List options, int copies,
                      boolean collate, Object info, Analytics.Options.Summary summary, PrinterMatcher listener) {
        // The job is queued behind any earlier job or option load. documentPath becomes the job
        // label for logs and analytics, and collate reaches runJob as isThreaded.
        executor.execute(() -> runJob(options, src, documentPath, copies, collate, context, info, listener, summary));
    }

    /** Запоминание выбранных значений опций */
    public void applyOptions(List<AttributeOption.OptionValue> options) {
        // Later values with the same key overwrite earlier ones, so the last occurrence in the
        // list wins.
        for (Iterator i = options.iterator(); i.hasNext(); /* nothing */) {
            AttributeOption.OptionValue value = (AttributeOption.OptionValue) i.next();
            chosenOptions.put(OptionHelper.key(value), value.name);
        }
        // This only ever turns collated on; a list without a match leaves an earlier true in
        // place.
        if (OptionHelper.searchJob(options))
            collated = true;
        // The observer is notified even when the list is empty and nothing changed.
        listener.accept(this);
    }

    /** Связывание с драйвером принтера */
    public void setPrinterInfo(DriverInfo info) {
        // Unlike setPrinterInfoIfAbsent, this replaces any existing driver, refreshes make and
        // model from it and notifies the observer. A null driver fails on info.make().
        printerInfo = info;
        setNames(info.make(), info.model());
        listener.accept(this);
    }

    public void setNames(String makeName, String modelName) {
        this.makeName = makeName;
        this.modelName = modelName;
    }

    public void setCollated(boolean collated) {
        this.collated = collated;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setChosenOptions(Map options) {
        // Replaces the whole map instead of merging into it, and the observer is not notified.
        chosenOptions.clear();
        chosenOptions.putAll(options);
    }

    /** Задание имени режима передачи */
    public void setTransportName(String name) {
        transportName = name;
    }

    /** Выбор режима передачи */
    public void selectTransport(Transport transport) {
        // Membership is checked with equals against the offered list. An unknown transport is
        // ignored with no change and no notification.
        if (transports.contains(transport)) {
            this.transport = transport;
            setTransportName(transport.name);
            listener.accept(this);
        }
    }

    /** Принтеры равны, если совпадает тип и пересекаются идентификаторы */
    @Override
    public boolean equals(Object o) {
        // Equal when the kinds match and the identifier sets intersect. For example kind 0 with
        // {a,b} equals kind 0 with {b,c} but not kind 4 with {b}. The relation is not transitive:
        // {a} equals {a,b} and {a,b} equals {b}, yet {a} does not equal {b}.
        if (o instanceof Printer) {
            Printer printer = (Printer) o;
            if (kind == printer.kind) {
                for (Iterator i = identifiers.iterator(); i.hasNext(); /* nothing */) {
                    if (printer.identifiers.contains(i.next()))
                        return true;
                }
                for (Iterator i = printer.identifiers.iterator(); i.hasNext(); /* nothing */) {
                    if (identifiers.contains(i.next()))
                        return true;
                }
            }
        }
        return false;
    }

    public boolean isPrintable() {
        // Kinds 5, 8 and 11 are not printable; every other code is.
        return !(kind == 5 ||
                 kind == 8 ||
                 kind == 11);
    }

    public boolean isNetwork() {
        return kind == 0;
    }

    /**
     * Установка драйвера, только если он еще не задан
     */
    public void setPrinterInfoIfAbsent(DriverInfo info) {
        // Keeps an existing driver. Unlike setPrinterInfo, it neither updates make and model nor
        // notifies the observer.
        if (printerInfo == null) {
            printerInfo = info;
        }
    }

    /** Takes the first of the drivers found for this printer (best first); none changes nothing. */
    public void setDrivers(List<DriverInfo> drivers) {
        if (!drivers.isEmpty()) {
            setPrinterInfo(drivers.get(0));
        }
    }

    /**
     * Настройка принтера: атрибуты, доступные режимы передачи и драйвер
     * @param transports список обслуживаемых протоколов
     */
    public void setup(Map attributes, List /* Transport */ transports, DriverInfo printerInfo) {
        // Attributes and transports are added to what is already held, so calling setup again adds
        // entries instead of replacing them.
        this.attributes.putAll(attributes);
        this.transports.addAll(transports);
        // Looks for the offered transport named by transportName. Without a match, a transport
        // chosen earlier is kept.
        for (Iterator i = transports.iterator(); i.hasNext(); /* nothing */) {
            Transport transport = (Transport) i.next();
            if (transport.name.equals(transportName)) {
                this.transport = transport;
                break;
            }
        }
        // Only when no transport is chosen does the first offered one become current, which
        // requires the list to be non-empty.
        if (transport == null) {
            transport = (Transport) transports.get(0); // по умолчанию первый из предложенных
        }
        // The driver must not be null here, because make and model are read from it two lines
        // below.
        this.printerInfo = printerInfo;
        // Records the chosen name so that a later setup call picks the same transport again.
        setTransportName(transport.name);
        setNames(printerInfo.make(), printerInfo.model());
        StringBuilder labels = new StringBuilder();
        // Builds a comma-separated list for the log; for example, transports named a and b give
        // "a, b".
        for (Iterator i = transports.iterator(); i.hasNext(); /* nothing */) {
            Transport t = (Transport) i.next();
            labels.append(labels.length() == 0 ? "" : ", ");
            labels.append(t.name);
        }
        AppLog.i("Print", "printer set up, transports offered: " + labels + "; " + DeviceReport.describePrinter(this));
        // The observer is notified last, once the transport, driver and names are all in place.
        listener.accept(this);
    }

    /** Связанная с принтером информация о модели принтера и его возможностях */
    public DriverInfo getPrinterInfo() {
        return printerInfo;
    }

    public boolean hasDriver() {
        return hasPrinterInfo();
    }

    /**
     * Same value as getPrinterInfo.
     */
    public DriverInfo getDriverInfo() {
        return printerInfo;
    }

    /**
     * Same value as getPrinterInfo.
     */
    public DriverInfo getDriver() {
        return printerInfo;
    }

    public void setDriver(DriverInfo driver) {
        setPrinterInfo(driver);
    }

    public DriverQuery getDriverQuery() {
        // Same result as createDescriptor, which builds a new query on each call.
        return createDescriptor();
    }

    public void setTransport(Transport transport) {
        selectTransport(transport);
    }

    /** Printers of kinds 8 and 5 bring their own driver (they skip the driver lookup); the others may pick one. */
    public boolean canChangeDriver() {
        return kind != 8 && kind != 5;
    }

    public boolean canSelectDriver() {
        // Same answer as canChangeDriver.
        return canChangeDriver();
    }

    public void setName(String name) {
        this.displayName = name;
    }

    public String getName() {
        return displayName;
    }

    public String getModel() {
        return modelName;
    }

    /** Создать описатель принтера */
    public DriverQuery createDescriptor() {
        // Set when any offered transport is an OptionsTransport, the kind that sendJob later gives
        // page setup options.
        boolean isOptional = false;
        for (Iterator i = transports.iterator(); i.hasNext(); /* nothing */) {
            Transport t = (Transport) i.next();
            if (t instanceof OptionsTransport) {
                isOptional = true;
                break;
            }
        }
        // Color counts only when the attribute equals t in any letter case; a missing attribute
        // means no color.
        String colorFlag = (String) attributes.get("Color");
        boolean hasColor = colorFlag != null && colorFlag.equalsIgnoreCase("t");
        // Attributes that are missing are passed on as null.
        return new DriverQuery(description, displayName,
                               (String) attributes.get("pdl"), (String) attributes.get("usb_CMD"),
                               hasColor, isOptional,
                               (String) attributes.get("URF"),
                               (String) attributes.get("portName"),
                               (String) attributes.get("portSettings"));
    }

    public boolean isCollated() {
        return collated;
    }

    public String getMakeName() {
        return makeName;
    }

    public String getModelName() {
        return modelName;
    }

    public String getTransportName() {
        return transportName;
    }

    /** Текущий режим передачи заданий */
    public Transport getTransport() {
        return transport;
    }

    public Map /* String, String */ getChosenOptions() {
        // Returns the live map, so a caller's changes alter what loadOptions and applyOptions work
        // with.
        return chosenOptions;
    }

    public List getTransports() {
        // Returns the live list, so a caller's changes also affect selectTransport and
        // createDescriptor.
        return transports;
    }

    public String getLocation() {
        return location;
    }

    public String getComment() {
        return comment;
    }

    public String describeType() {
        // Codes 2, 7, 9, 10 and any code not listed here fall through to unknown.
        switch (kind) {
        case 0:
        case 6:
            return "network";
        case 1:
            return "bluetooth";
        case 3:
            return "windows_shared";
        case 4:
            return "usb";
        case 5:
            return "printhand_network";
        case 8:
            return "printhand_cloud";
        case 11:
            return "print_to_file";
        case 12:
            return "wifi_direct";
        default:
            return "unknown";
        }
    }

    /** Слушатель изменений принтера */
    public interface PrinterObserver {
        void accept(Printer printer);
    }

    /**
     * Receives this printer after setup, driver, transport or option changes. It is supplied by
     * the constructor.
     */
    private final PrinterObserver listener;

    public static Analytics.Options.Summary buildOptionsSummary(
            int copies, boolean collate, int sourceChoice, boolean isThreadingOn, int sidesMode, boolean selectRange,
            int pageRangeCount) {
        // Encodes job settings as strings for analytics. sidesMode 1 is odd, 2 is even and any
        // other value is all; sourceChoice 1, 2 and 3 map to text_field, list_selection and
        // print_service, and any other value to none. For example copies 2, collate true and
        // sidesMode 2 give "2", "yes" and "even".
        return new Analytics.Options.Summary(
                String.valueOf(copies),
                collate ? "yes" : "no",
                sidesMode == 1 ? "odd" :
                sidesMode == 2 ? "even" : "all",
                sourceChoice == 1 ? "text_field" :
                sourceChoice == 2 ? "list_selection" :
                sourceChoice == 3 ? "print_service" : "none",
                isThreadingOn ? "yes" : "no",
                selectRange ? "yes" : "no",
                String.valueOf(pageRangeCount)
        );
    }

    /** Белая страница для дополнения документа при двусторонней печати */
    private PreviewRenderer.TileCallback printSettingsPlaceholder() {
        // The returned callback ignores the page index, reports false to the consumer, and
        // supplies opaque white ARGB bitmaps sized right minus left by bottom minus top.
        // writePages uses it for the padding page after an odd page count.
        return (target, source) -> source.onPage(false, (left, top, right, bottom) -> {
                    int width = right - left;
                    int height = bottom - top;
                    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    bitmap.eraseColor(0xFFFFFFFF);
                    return bitmap;
                });
    }

    private void runJob(List /* of AttributeOption.OptionValue */ options, PreviewRenderer renderer, String label,
                        int copies, boolean isThreaded, Context context, Object info, PrinterMatcher listener,
                        Analytics.Options.Summary summary) {
        // One-element arrays let the nested lambdas update the status and page counts that this
        // method reads after render returns. The status starts as success, and only a cancellation
        // in writePages or the catch below changes it.
        PrintStatus[] status = { PrintStatus.success() };
        int[] totalPages = { 0 };
        int[] sentPages = { 0 };
        long start = System.currentTimeMillis();

        // Collects the options as "key=name" entries joined by commas, for the start log line
        // only.
        StringBuilder params = new StringBuilder();
        for (Iterator i = options.iterator(); i.hasNext(); /* nothing */) {
            AttributeOption.OptionValue value = (AttributeOption.OptionValue) i.next();
            params.append(params.length() == 0 ? "" : ", ");
            params.append(OptionHelper.key(value)).append('=').append(value.name);
        }

        AppLog.i("Print", "job start: " + renderer.getRenderer().name() + " from "
                + label + ", " + copies + (isThreaded ? " collated" : "") + " copies, options {"
                + params + "}; " + DeviceReport.describePrinter(this));
        Bootstrap.begin();

        try {
            // Stores this job's options on the printer and notifies the observer before any
            // rendering starts.
            applyOptions(options);

            MediaList.MediaSize foundMedia = null;
            ResolutionList.Resolution foundResolution = null;
            DuplexAttribute.DuplexMode foundDuplex = null;
            // The last value of each kind in the list wins, and a kind that is not present stays
            // null. renderDocument reads media and resolution without a null check, so a job needs
            // both.
            for (Iterator i = options.iterator(); i.hasNext(); /* nothing */) {
                AttributeOption.OptionValue value = (AttributeOption.OptionValue) i.next();
                if (value instanceof MediaList.MediaSize) {
                    foundMedia = (MediaList.MediaSize) value;
                } else if (value instanceof ResolutionList.Resolution) {
                    foundResolution = (ResolutionList.Resolution) value;
                } else if (value instanceof DuplexAttribute.DuplexMode) {
                    foundDuplex = (DuplexAttribute.DuplexMode) value;
                }
            }
            // Copied into effectively final locals so that the lambda below can capture them.
            MediaList.MediaSize media = foundMedia;
            ResolutionList.Resolution resolution = foundResolution;
            DuplexAttribute.DuplexMode duplex = foundDuplex;

            // renderDocument stores an IOException here instead of throwing it. Once render
            // returns it is rethrown so that the catch below classifies it.
            IOException[] error = { null };
            PreviewRenderer.TileRequest callback = (pageCount, pageTotal, paperHeight, pages) -> renderDocument(
                    media, resolution, duplex, totalPages, copies, context, options, isThreaded, info, listener,
                    status, sentPages, error, pageCount, pageTotal, paperHeight, pages);
            renderer.render(media, resolution, callback);
            if (error[0] != null) {
                throw error[0];
            }
        } catch (Exception e) {
            Analytics.reportError(e);

            String text = e.getMessage();
            boolean wifiDirectFailure = false;
            Throwable c = e;
            // Walks the whole cause chain, so a WiFiDirectException wrapped at any depth is found.
            while (c != null && !wifiDirectFailure) {
                wifiDirectFailure = c instanceof WiFiDirectPrinting.WiFiDirectException;
                c = c.getCause();
            }
            int code;
            // The first matching test wins: Wi-Fi Direct 13, no message 8, LPD refusal 14,
            // connection failures 10, out of memory 11, HTTP 401 gives 9, anything else 8. A
            // message containing both Host is down and Out of memory therefore gets 10, and the
            // out-of-memory IOException from writeBands gets 11.
            if (wifiDirectFailure)
                code = 13;
            else if (text == null)
                code = 8;
            else if (text.contains("LPD queue refused"))
                code = 14;
            else if (text.contains("failed to connect") || text.contains("Connection timed out") ||
                        text.contains("Host is down"))
                code = 10;
            else if (text.contains("Out of memory"))
                code = 11;
            else if (text.contains("HTTP error 401"))
                code = 9;
            else
                code = 8;
            // A missing message is stored as error internal.
            status[0] = PrintStatus.failure(code, text == null ? "error internal" : text);
        }

        PrintStatus result = status[0];
        // Success is checked before cancellation, and only a failure shows its code and message.
        String message = result.succeeded ? "ok" : result.isCancelled ? "cancelled" :
                ("error " + result.code + " \"" + result.message + "\"");
        // Whole seconds, truncated; for example 2999 ms is logged as 2.
        long duration = (System.currentTimeMillis() - start) / 1000L;
        AppLog.i("Print", "job end: " + message + ", " + sentPages[0] + " of " + totalPages[0] + " pages sent in "
            + duration + " s");

        // Page calls to the matcher pass an index and a progress value, and a true return cancels
        // the job. This final call passes nulls in those places and carries the result and the
        // number of pages sent.
        listener.matches(null, null, result, sentPages[0]);

        // Reported once per job, whether it succeeded, failed or was cancelled.
        Analytics.report(context, new Analytics.Options(
                label, summary, renderer.getRenderer(), String.valueOf(totalPages[0]), buildJobInfo(options),
                status[0].describe(), String.valueOf(sentPages[0])));
    }

    private void renderDocument(MediaList.MediaSize media, ResolutionList.Resolution resolution,
                                DuplexAttribute.DuplexMode duplexMode, int[] totalPages, int copies, Context context,
                                List options, boolean collate, Object info, PrinterMatcher listener,
                                PrintStatus[] status, int[] sentPages, IOException[] error, int pageCount,
                                int pageTotal, int paperHeight, PreviewRenderer.TileCallback pages) {
        try {
            // Margins are converted from points to printer dots on each axis, giving a printable
            // box from left to right and from top to bottom in dots. The bottom edge uses
            // paperHeight from the renderer instead of the media height.
            int left = Units.pointsToDots(media.leftMargin, resolution.xDpi);
            int top = Units.pointsToDots(media.topMargin, resolution.yDpi);
            int right = Units.pointsToDots(media.width - media.rightMargin, resolution.xDpi);
            int bottom = Units.pointsToDots(paperHeight - media.bottomMargin, resolution.yDpi);
            // By default a whole page is one band; writePages may replace this with 1024-row
            // bands.
            int bandHeight = bottom - top;
            // No duplex option, or a mode named None, means single-sided printing.
            boolean isDuplex = duplexMode != null && !duplexMode.name.equals("None");
            boolean flip = isDuplex && duplexMode.flipSides;
            totalPages[0] = pageTotal;
            // When the driver needs software copies, every copy is rendered here. Otherwise one
            // copy is rendered and the copy count still goes to startPrint.
            int renderedCopies = printerInfo.needsSoftwareCopies() ? copies : 1;
            // Duplex padding applies only to documents with more than one page.
            boolean duplexPages = pageCount > 1 && isDuplex;
            int jobPages = pageCount * renderedCopies;
            // при нечетном числе страниц каждая копия, кроме последней, дополняется пустой страницей
            if (duplexPages && renderedCopies > 1 && pageCount % 2 == 1) {
                // For example, 3 pages, 2 copies and duplex give 3 times 2 plus 1 blank page after
                // the first copy, 7 pages in all. The last copy gets no blank, which matches the
                // skip in writePages.
                jobPages += renderedCopies - 1;
            }
            // A print-to-file job carries the document the user picked; the file target writes to it.
            if (transport instanceof OutputStreamTarget && info instanceof Uri) {
                ((OutputStreamTarget) transport).outputStream = context.getContentResolver().openOutputStream((Uri) info);
            }
            // A Star printer's job goes through the StarIO port its settings name.
            if (transport instanceof StarMicronicsTarget) {
                ((StarMicronicsTarget) transport).setPort((String) attributes.get("portName"), (String) attributes.get("portSettings"), context);
            }
            // Besides the job settings, the driver receives a flag for RawTransport and a second
            // flag for USB or parallel transports. It calls back with its output format and a job
            // writer, and that callback continues in sendJob.
            printerInfo.startPrint(context, printSettings, options, paperHeight, jobPages, copies, collate,
                    transport instanceof RawTransport,
                    transport instanceof UsbTransport || transport instanceof ParallelTransport, info,
                    (format, writer) -> sendJob(bandHeight, duplexPages, pageCount, collate, renderedCopies, listener,
                            status, pages, top, bottom, flip, left, right, sentPages, format, writer));
        } catch (IOException e) {
            // Kept for runJob, which rethrows it once render returns.
            error[0] = e;
        }
    }

    private void sendJob(int bandHeight, boolean duplexPages, int pageCount, boolean collate, int copies,
                         PrinterMatcher listener, PrintStatus[] status, PreviewRenderer.TileCallback pages, int top,
                         int bottom, boolean flip, int left, int right, int[] sentPages, OutputFormat format,
                         DriverInfo.JobWriter writer) {
        // A document or stream format from the driver tells a FormatTransport which format it is
        // sending.
        if (transport instanceof FormatTransport && format instanceof DocumentFormat) {
            ((FormatTransport) transport).setFormat(new DocumentSender.Format(((DocumentFormat) format).format));
        }
        if (transport instanceof FormatTransport && format instanceof StreamFormat) {
            ((FormatTransport) transport).setFormat(new DocumentSender.Format(((StreamFormat) format).format));
        }
        // Page setup values from the driver go to an OptionsTransport as protocol options.
        if (transport instanceof OptionsTransport && format instanceof PageSetupFormat) {
            PageSetupFormat setup = (PageSetupFormat) format;
            ((OptionsTransport) transport).setOptions(new ProtocolClient.Options(setup.mediaSize(),
                    setup.mediaSource(), setup.mediaType(), setup.quality(), setup.colorMode(), setup.sides()));
        }
        // The transport calls back into writeJob with its output and input streams. The format and
        // options set above are meant for this send only and are reset right after it.
        transport.send((output, input) -> writeJob(writer, bandHeight, duplexPages, pageCount, collate, copies,
                listener, status, pages, top, bottom, flip, left, right, sentPages, output, input));
        // Reset to a default format so that the next job does not inherit this one.
        if (transport instanceof FormatTransport) {
            ((FormatTransport) transport).setFormat(new DocumentSender.Format());
        }
        if (transport instanceof OptionsTransport) {
            ((OptionsTransport) transport).setOptions(null);
        }
    }

    private void writeJob(DriverInfo.JobWriter writer, int bandHeight, boolean duplexPages, int pageCount,
                          boolean collate, int copies, PrinterMatcher listener, PrintStatus[] status,
                          PreviewRenderer.TileCallback pages, int top, int bottom, boolean flip, int left, int right,
                          int[] sentPages, OutputStream output, InputStream input) {
        // The driver writes its job data around the pages and calls writePages with a page writer.
        writer.writeJob(input, output, pageWriter -> writePages(bandHeight, duplexPages, pageCount, collate, copies,
                listener, status, pages, top, bottom, flip, left, right, sentPages, pageWriter));
    }

    private void writePages(int bandHeight, boolean duplexPages, int pageCount, boolean collate, int copies,
                            PrinterMatcher listener, PrintStatus[] status, PreviewRenderer.TileCallback pages,
                            int top, int bottom, boolean flip, int left, int right, int[] sentPages,
                            DriverInfo.PageWriter pageWriter) throws IOException {
        // Band height is 1024 rows when small bands are requested and the driver supports banding,
        // otherwise the whole printable height. It sits in an array so that writeBands can halve
        // it after running out of memory, and later pages keep the smaller value.
        int[] bandRows = { capabilities.useSmallBands() && printerInfo.supportsBanding() ? 1024 : bandHeight };
        // пустая страница дополняет нечетный документ при двусторонней печати
        int blank = duplexPages && pageCount % 2 == 1 ? 1 : 0;
        int pagesPerCopy = pageCount + blank;
        // Collated jobs run this loop once per copy and send pages one at a time: copies 2 and
        // pages 3 give 1,2,3,1,2,3. Uncollated jobs make one pass and repeat each page, or each
        // front and back pair when duplex, copies times: 1,1,2,2,3,3, or with duplex
        // 1,2,1,2,3,blank,3.
        for (int copy = 0; copy < (collate ? copies : 1); copy++) {
            for (int page = 0; page < pagesPerCopy; page += !collate && duplexPages ? 2 : 1) {
                for (int repeat = 0; repeat < (!collate ? copies : 1); repeat++) {
                    int side = 0;
                    // A while loop lets the break below end the sides for this repeat.
                    while (side < (!collate && duplexPages ? 2 : 1)) {
                        // Only one of copy and repeat is ever above zero, so their sum is the
                        // index of the current copy.
                        int copyIndex = copy + repeat;
                        int pageIndex = page + side;
                        // A pageIndex equal to pageCount can only be the padding page after an odd
                        // count.
                        boolean realPage = pageIndex != pageCount;
                        // The last copy skips its padding page because no copy follows it on the
                        // next sheet.
                        if (blank != 0 && copyIndex == copies - 1 && !realPage) {
                            break;
                        }
                        // Before each real page the matcher is asked with progress 0. A true
                        // answer marks the job cancelled and stops writing, and later pages stay
                        // unsent.
                        if (realPage && listener.matches(pageIndex, 0, null, null)) {
                            status[0] = PrintStatus.cancelled();
                            return;
                        }
                        IOException[] error = { null };
                        // Real pages come from the renderer's source, and the padding page from
                        // the white placeholder.
                        PreviewRenderer.TileCallback pageSource = realPage ? pages : printSettingsPlaceholder();
                        pageSource.onTile(pageIndex, (hasContent, bitmaps) -> writePage(realPage, listener, pageIndex,
                                pageWriter, copyIndex, pagesPerCopy, top, bottom, bandRows, duplexPages, flip, left,
                                right, error, hasContent, bitmaps));
                        // Passes the error from writePage on to the driver's writer, and from
                        // there it reaches runJob.
                        if (error[0] != null) {
                            throw error[0];
                        }
                        if (realPage) {
                            // Only real pages are counted, so padding pages never raise the sent
                            // total.
                            sentPages[0]++;
                            AppLog.i("Print", "page " + (pageIndex + 1) + " sent, " + sentPages[0] + " so far");
                        }
                        side++;
                    }
                }
            }
        }
    }

    private void writePage(boolean realPage, PrinterMatcher listener, int pageIndex, DriverInfo.PageWriter pageWriter,
                           int copyIndex, int pagesPerCopy, int top, int bottom, int[] bandRows, boolean duplexPages,
                           boolean flip, int left, int right, IOException[] error, boolean hasContent,
                           PreviewRenderer.BitmapSource bitmaps) {
        try {
            // While a real page is written, progress reported through Bootstrap goes to the
            // matcher for that page. The finally block clears the listener, so it never outlives
            // the page, even when writing fails.
            Bootstrap.setListener(realPage ? (progress -> listener.matches(pageIndex, progress, null, null)) : null);
            // The page number given to the writer counts across copies: copyIndex times
            // pagesPerCopy plus pageIndex. For example, with 4 pages per copy the second copy's
            // first page is 4.
            pageWriter.writePage(copyIndex * pagesPerCopy + pageIndex, hasContent, sink -> writeBands(top, bottom,
                    bandRows, pageIndex, duplexPages, flip, bitmaps, left, right, realPage, listener, sink));
        } catch (IOException e) {
            // Stored for writePages, which rethrows it after onTile returns.
            error[0] = e;
        } finally {
            Bootstrap.setListener(null);
        }
    }

    private void writeBands(int top, int bottom, int[] bandRows, int pageIndex, boolean duplexPages, boolean flip,
                            PreviewRenderer.BitmapSource bitmaps, int left, int right, boolean realPage,
                            PrinterMatcher listener, DriverInfo.BandSink sink) throws IOException {
        int y = top;
        while (y < bottom) {
            // Each band ends one band height below y or at the bottom, whichever is smaller. For
            // example top 100, bottom 3000 and 1024-row bands give the bands 100..1124, 1124..2148
            // and 2148..3000.
            int end = Math.min(bandRows[0] + y, bottom);
            Bitmap bitmap;
            try {
                // Back sides of a flipped duplex job are cut from the mirrored row range and
                // rotated 180 degrees, and the sink still receives them at y, top band first. With
                // top 100, bottom 3000 and 1024-row bands, the first band is cut from rows
                // 1976..3000.
                if (pageIndex % 2 == 1 && duplexPages && flip) {
                    // оборотная сторона печатается перевернутой на 180 градусов
                    Bitmap band = bitmaps.createBitmap(left, top + bottom - end, right, top + bottom - y);
                    Matrix matrix = new Matrix();
                    matrix.postRotate(180.0F);
                    // The rotated copy has the band's size and is the bitmap written and recycled
                    // below.
                    bitmap = Bitmap.createBitmap(band, 0, 0, band.getWidth(), band.getHeight(), matrix, true);
                } else {
                    bitmap = bitmaps.createBitmap(left, y, right, end);
                }
                // Ten lines at multiples of width/11 split the band into eleven columns, each
                // stroke 1/40 of the width. For example, width 2200 gives lines at x 200, 400 and
                // so on up to 2000, each 55 wide.
                if (settings.isDebugGridEnabled()) {
                    // отладочная сетка из десяти красных вертикальных линий
                    Canvas canvas = new Canvas(bitmap);
                    int step = bitmap.getWidth() / 11;
                    // Each line takes four floats, its start x and y and its end x and y, as
                    // drawLines expects.
                    float[] lines = new float[40];
                    for (int line = 0; line < 10; line++) {
                        float x = step * (line + 1);
                        lines[line * 4] = x;
                        lines[line * 4 + 1] = 0.0F;
                        lines[line * 4 + 2] = x;
                        lines[line * 4 + 3] = bitmap.getHeight();
                    }
                    Paint paint = new Paint();
                    paint.setColor(0xFFFF0000);
                    paint.setStrokeWidth(bitmap.getWidth() / 40.0F);
                    canvas.drawLines(lines, paint);
                }
                // The sink gets each band with its top row y in page coordinates.
                sink.write(y, bitmap);
            } catch (OutOfMemoryError e) {
                // при нехватке памяти уменьшаем высоту полосы и повторяем
                PrinterStorage.releaseMemory();
                bandRows[0] /= 2;
                if (bandRows[0] < 4 || !printerInfo.supportsBanding()) {
                    throw new IOException("Error: Out of memory. Paper size is too large");
                }
                // Retries the same band without moving y.
                continue;
            }
            // Each band bitmap is recycled once the sink has taken it.
            bitmap.recycle();
            // Progress is the band's bottom edge as a percentage of the page bottom, so it starts
            // above zero when top is above zero. For example, end 1124 of 3000 gives 37.
            int progress = end * 100 / bottom;
            // Sent only for real pages below 100, and skipped while Bootstrap reports that it is
            // tracking.
            if (realPage && progress < 100 && !Bootstrap.isTracking()) {
                listener.matches(pageIndex, progress, null, null);
            }
            // Moves to the next band only after the current band was written.
            y = end;
        }
    }

    /**
     * Uses the same last-one-wins scan as runJob, extended to paper source, tray and color. A
     * missing option, driver or transport is reported as unknown, and a null description or name
     * as an empty string.
     */
    private Analytics.Options.Details buildJobInfo(List /* of AttributeOption.OptionValue */ options) {
        AttributeOption.OptionValue size = null;
        AttributeOption.OptionValue resolution = null;
        AttributeOption.OptionValue duplex = null;
        AttributeOption.OptionValue paperSource = null;
        AttributeOption.OptionValue tray = null;
        AttributeOption.OptionValue color = null;
        for (Iterator i = options.iterator(); i.hasNext(); /* nothing */) {
            AttributeOption.OptionValue value = (AttributeOption.OptionValue) i.next();
            if (value instanceof MediaList.MediaSize) {
                size = (MediaList.MediaSize) value;
            } else if (value instanceof ResolutionList.Resolution) {
                resolution = (ResolutionList.Resolution) value;
            } else if (value instanceof DuplexAttribute.DuplexMode) {
                duplex = (DuplexAttribute.DuplexMode) value;
            } else if (value instanceof PaperSourceOption.Value) {
                paperSource = (PaperSourceOption.Value) value;
            } else if (value instanceof TrayOption.Value) {
                tray = (TrayOption.Value) value;
            } else if (value instanceof ColorModeAttribute.Value) {
                color = (ColorModeAttribute.Value) value;
            }
        }
        return new Analytics.Options.Details(
                describeType(), description == null ? "" : description,
                displayName == null ? "" : displayName, printerInfo == null ? "unknown" : printerInfo.make(),
                printerInfo == null ? "unknown" : printerInfo.deviceModel().name(),
                transport == null ? "unknown" : transport.name,
                size == null ? "unknown" : size.name, resolution == null ? "unknown" : resolution.name,
                duplex == null ? "unknown" : duplex.name, paperSource == null ? "unknown" : paperSource.name,
                tray == null ? "unknown" : tray.name, color == null ? "unknown" : color.name
        );
    }
}
