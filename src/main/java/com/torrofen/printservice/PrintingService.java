/*
 * Each method of the binder turns one printing SDK call into a PrintersManager call, and wraps the
 * app's listener in an engine callback that forwards events and converts engine results with
 * toSdk. Every printer converted by toSdk(PrintDevice) has its ids stored in known, so fromSdk
 * recognises only printers this service has already sent out, whether through discovery,
 * getCurrentPrinter or the recent list. The recent list is built on the main thread and handed
 * back to the waiting binder thread through a latch. Printing wraps each page index of the app's
 * IPrintPage in an IPage that maps fragments between the job's resolution and the driver's.
 * Windows share browsing runs on a new thread for each move.
 */
package com.torrofen.printservice;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.Rect;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import app.diagnostics.AppLog;
import app.printing.PrintingServiceCallback;
import app.smb.PrinterGroups;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printingsdk.DriverHandleEntry;
import com.torrofen.printingsdk.DriversSearchEntry;
import com.torrofen.printingsdk.IDiscoverCloudListener;
import com.torrofen.printingsdk.IDiscoverListener;
import com.torrofen.printingsdk.IDiscoverSmb;
import com.torrofen.printingsdk.IDiscoverSmbListener;
import com.torrofen.printingsdk.IDiscoverSmbV2;
import com.torrofen.printingsdk.IDiscoverSmbV2Listener;
import com.torrofen.printingsdk.IFindDriversListener;
import com.torrofen.printingsdk.IGetDriversListener;
import com.torrofen.printingsdk.IPrintListener;
import com.torrofen.printingsdk.IPrintPage;
import com.torrofen.printingsdk.IPrintingSdk;
import com.torrofen.printingsdk.ISetLicenseCallback;
import com.torrofen.printingsdk.ISetupPrinterListener;
import com.torrofen.printingsdk.SmbItem;
import com.torrofen.printservice.core.DriverDescription;
import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.transporttype.TransportType;
import com.torrofen.printservice.util.DiscoveredItem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * The printing SDK's service: other apps bind it (PrintingSdk) to find printers, set one up and
 * print their pages, all through the print service, PrintersManager. Printers cross the binder as
 * the SDK's printers, and come back to the printers the service has seen by their ids.
 */
public class PrintingService extends Service {
    /**
     * The longest getRecentPrintersList waits for the main thread; once it passes, results[0] is
     * still null and the caller receives null.
     */
    private static final long LIST_TIMEOUT_SECONDS = 30;

    /** The printers seen (found, current or recent), by each of their ids. */
    private final Map<String, PrintDevice> known = new ConcurrentHashMap<String, PrintDevice>();
    /**
     * Posts work to the main looper, where the recent printers are read.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    /** A list made on the main thread reaches the binder thread waiting for it. */
    public static void listPrinters(List[] results, CountDownLatch latch, List list) {
        // The list is stored before countDown, so the thread released from latch.await sees it,
        // because the latch orders the write before the wake-up.
        results[0] = list;
        latch.countDown();
    }

    /**
     * Lets the lambdas throw RemoteException, so that tell can catch it in one place.
     */
    private interface RemoteCall {
        void call() throws RemoteException;
    }

    /** A call to the app's listener; a listener that went away is logged. */
    private static void tell(RemoteCall call) {
        // Only RemoteException is caught; a runtime exception from the listener reaches whoever
        // called the engine callback.
        try {
            call.call();
        } catch (RemoteException e) {
            AppLog.logException(e);
        }
    }

    /**
     * The single PrintersManager held by PrintHand; every binder call goes through it.
     */
    private static PrintersManager engine() {
        return PrintHand.printersManager;
    }

    private static com.torrofen.printingsdk.Result toSdk(Result result) {
        com.torrofen.printingsdk.Result answer;
        try {
            // Results are matched by constant name; a Result with no SDK constant of the same name
            // becomes PRINTING_ERROR.
            answer = com.torrofen.printingsdk.Result.valueOf(result.name());
        } catch (IllegalArgumentException e) {
            answer = com.torrofen.printingsdk.Result.PRINTING_ERROR;
        }
        // The type has no such fallback: valueOf throws IllegalArgumentException for a name the
        // SDK type lacks.
        com.torrofen.printingsdk.ResultType type = com.torrofen.printingsdk.ResultType.valueOf(result.getType().name());
        type.setMessage(result.getType().getMessage());
        answer.setType(type);
        return answer;
    }

    private com.torrofen.printingsdk.Printer toSdk(PrintDevice device) {
        // A device that reaches this point must be the core Printer class, whose ids, owner and
        // context the conversion reads.
        Printer printer = (Printer) device;
        // Stores the printer under every one of its ids, so that a later call carrying it back
        // finds it by any of them; sending the same printer again overwrites its entries.
        for (String id : printer.getIds()) {
            known.put(id, printer);
        }
        List<com.torrofen.printingsdk.PrinterOption> options = new ArrayList<com.torrofen.printingsdk.PrinterOption>();
        for (Option option : printer.getOptions()) {
            List<com.torrofen.printingsdk.PrinterOptionValue> values = new ArrayList<com.torrofen.printingsdk.PrinterOptionValue>();
            for (OptionValue value : option.getValuesList()) {
                values.add(new com.torrofen.printingsdk.PrinterOptionValue(value.getId(), value.getTitle()));
            }
            // An option with no selected value crosses with a null selection.
            OptionValue selected = printer.getOptionValue(option);
            options.add(new com.torrofen.printingsdk.PrinterOption(option.getId(), option.getName(), values,
                    selected == null ? null : new com.torrofen.printingsdk.PrinterOptionValue(selected.getId(), selected.getTitle())));
        }
        List<com.torrofen.printingsdk.TransportType> transports = new ArrayList<com.torrofen.printingsdk.TransportType>();
        for (TransportEntry transport : printer.getTransportTypes()) {
            transports.add(toSdk(transport));
        }
        com.torrofen.printingsdk.PrinterContext context = null;
        // Paper size, image area and resolutions exist only once a driver is attached; before that
        // the SDK printer carries a null context.
        if (printer.isDriverAttached()) {
            IPrinterContext page = printer.getContext();
            context = new com.torrofen.printingsdk.PrinterContext(page.getPaperWidth(), page.getPaperHeight(), page.getImageArea(),
                    page.getHResolution(), page.getVResolution());
        }
        // The ids are copied into a new list; the owner name is sent only when an owner is set.
        return new com.torrofen.printingsdk.Printer(new ArrayList<String>(printer.getIds()), printer.getType(), printer.getTitle(),
                printer.owner != null ? printer.getOwnerName() : null, printer.getDescription(), options, transports, context);
    }

    private static com.torrofen.printingsdk.TransportType toSdk(TransportEntry transport) {
        return new com.torrofen.printingsdk.TransportType(transport.getId(), transport.getName(), transport.getAddress());
    }

    /**
     * Converts in order, and through toSdk(PrintDevice) records each printer in known.
     */
    private List<com.torrofen.printingsdk.Printer> toSdk(List<PrintDevice> devices) {
        List<com.torrofen.printingsdk.Printer> printers = new ArrayList<com.torrofen.printingsdk.Printer>();
        for (PrintDevice device : devices) {
            printers.add(toSdk(device));
        }
        return printers;
    }

    /** The printer the service has seen under one of the printer's ids, or null. */
    private PrintDevice fromSdk(com.torrofen.printingsdk.Printer printer) {
        // The first of the printer's ids that is in known decides; a null printer, or one with no
        // known id, gives null, which callers treat as an unknown printer.
        if (printer != null) {
            for (String id : printer.getId()) {
                if (known.containsKey(id)) {
                    return known.get(id);
                }
            }
        }
        return null;
    }

    private static TransportEntry transportOf(PrintDevice printer, com.torrofen.printingsdk.TransportType transport) {
        for (TransportEntry entry : printer.getTransportTypes()) {
            // Transports are matched by id; null when the device offers no transport with that id.
            if (entry.getId().equals(transport.getId())) {
                return entry;
            }
        }
        return null;
    }

    /**
     * The SDK setup listener hears start and the converted result.
     */
    private static InstallListener setupListener(final ISetupPrinterListener listener) {
        return new InstallListener() {
            @Override
            public void onStart() {
                tell(listener::start);
            }

            // Progress is not passed on to the SDK listener.
            @Override
            public void onProgress(int progress) {
            }

            @Override
            public void onFinished(Result result) {
                tell(() -> listener.finish(toSdk(result)));
            }
        };
    }

    private PrinterDiscoverCallback discoverCallback(final IDiscoverListener listener) {
        return new PrinterDiscoverCallback() {
            @Override
            public void resetState() {
                // The engine's resetState marks the start of a search for the app.
                tell(listener::start);
            }

            @Override
            public void onPrintersUpdated(List<PrintDevice> printers) {
                // Each update sends the whole list the engine reports, converted from a copy,
                // which also records every printer's ids.
                List<com.torrofen.printingsdk.Printer> found = toSdk(new ArrayList<PrintDevice>(printers));
                tell(() -> listener.printerFound(found));
            }

            @Override
            public void onFinished(Result result) {
                tell(() -> listener.finish(toSdk(result)));
            }
        };
    }

    /**
     * Fills the given constant with the type and message, then returns that same constant.
     */
    private static Result error(Result result, ResultType type, String message) {
        type.setMessage(message);
        result.setType(type);
        return result;
    }

    /**
     * A page of the app that prints, asked for at the job's resolution and given at the driver's
     * (driverDpi across, driverVDpi down).
     */
    private static IPage page(final IPrintPage printPage, final int index, final int resolution, final int driverDpi, final int driverVDpi) {
        return new IPage() {
            @Override
            public Bitmap getBitmapFragment(Rect fragment) {
                Rect asked = fragment;
                // Rescales only for a positive job resolution that differs from either driver
                // resolution. With a driver at 600×600 dpi and a job at 300, fragment
                // (0,0,600,1200) is asked for as (0,0,300,600); integer division truncates.
                if (resolution > 0 && (resolution != driverDpi || resolution != driverVDpi)) {
                    asked = new Rect(fragment.left * resolution / driverDpi, fragment.top * resolution / driverVDpi,
                            fragment.right * resolution / driverDpi, fragment.bottom * resolution / driverVDpi);
                }
                try {
                    Bitmap bitmap = printPage.getPage(index, asked);
                    // Whatever size the app returns, the driver receives a bitmap of exactly the
                    // fragment's size. In the example above, the 300×600 answer is scaled up to
                    // 600×1200; a null bitmap passes through unchanged.
                    if (bitmap != null && (bitmap.getWidth() != fragment.width() || bitmap.getHeight() != fragment.height())) {
                        bitmap = Bitmap.createScaledBitmap(bitmap, fragment.width(), fragment.height(), true);
                    }
                    return bitmap;
                } catch (RemoteException e) {
                    // getBitmapFragment cannot throw a checked exception, so a lost app surfaces
                    // as IllegalStateException.
                    throw new IllegalStateException(e);
                }
            }

            /** The printable area as one picture, at the driver's resolution. */
            @Override
            public Picture getPicture() {
                // Reads the image area from whichever printer is current when this method is
                // called.
                IPrinterContext page = engine().getCurrentPrinter().getContext();
                Rect area = page.getImageArea();
                // The image area is treated as points (1/72 inch) and turned into dots: 288 points
                // wide at 600 dpi gives 288 × 600 / 72 = 2400 pixels.
                Rect pixels = new Rect(0, 0, area.width() * driverDpi / 72, area.height() * driverVDpi / 72);
                Bitmap bitmap = getBitmapFragment(pixels);
                Picture picture = new Picture();
                Canvas canvas = picture.beginRecording(pixels.width(), pixels.height());
                // The whole printable area is fetched as one fragment and recorded at the origin.
                canvas.drawBitmap(bitmap, 0, 0, null);
                picture.endRecording();
                return picture;
            }
        };
    }

    private final IPrintingSdk.Stub binder = new IPrintingSdk.Stub() {

        @Override
        public void initRecentPrinters(ISetupPrinterListener listener) {
            // The listener hears start, then the result of loading the saved printer.
            engine().loadSavedPrinter(setupListener(listener));
        }

        @Override
        public com.torrofen.printingsdk.Printer getCurrentPrinter() {
            PrintDevice current = engine().getCurrentPrinter();
            // Converting the current printer also records its ids, so it can be set up or sent
            // back later.
            return current == null ? null : toSdk(current);
        }

        /** Listed on the main thread, where the print service keeps its printers. */
        @Override
        public List<com.torrofen.printingsdk.Printer> getRecentPrintersList() {
            List[] results = new List[1];
            CountDownLatch latch = new CountDownLatch(1);
            Consumer done = new PrintingServiceCallback(results, latch);
            Runnable list = () -> done.accept(toSdk(engine().getRecentPrinters()));
            // Work already on the main thread runs inline. Posting it and then waiting would block
            // the very looper that must run the post, until the timeout.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                list.run();
            } else {
                main.post(list);
            }
            try {
                // The result of await is ignored: after a timeout, results[0] is whatever was
                // stored, which may be null.
                latch.await(LIST_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set for the caller; the list may still be missing.
                Thread.currentThread().interrupt();
            }
            return results[0];
        }

        @Override
        public boolean setCurrentPrinterOption(com.torrofen.printingsdk.PrinterOption option, com.torrofen.printingsdk.PrinterOptionValue value) {
            PrintDevice printer = engine().getCurrentPrinter();
            // False without a current printer.
            if (printer == null) {
                return false;
            }
            for (Option candidate : printer.getOptions()) {
                // Option and value are matched by id. The first matching pair is set; no match, or
                // an exception from setOptionValue, gives false.
                if (candidate.getId().equals(option.getId())) {
                    for (OptionValue choice : candidate.getValuesList()) {
                        if (choice.getId().equals(value.getId())) {
                            try {
                                printer.setOptionValue(candidate, choice);
                                return true;
                            } catch (Exception e) {
                                return false;
                            }
                        }
                    }
                }
            }
            return false;
        }

        @Override
        public boolean startDiscoverWiFi(IDiscoverListener listener) {
            // The return value is the engine's own answer to whether the search started.
            return engine().discoverWifi(discoverCallback(listener));
        }

        @Override
        public boolean startQuickDiscoverWiFi(IDiscoverListener listener) {
            return engine().discoverDirect(discoverCallback(listener));
        }

        @Override
        public void stopDiscoverWiFi() {
            engine().stopDiscovery();
        }

        @Override
        public void startDiscoverCloud(String cloudId, final IDiscoverCloudListener listener) {
            // The cloud search gets a null second argument; accounts pass through encodeAccount
            // unchanged.
            engine().discoverCloudWithToken(cloudId, null, new CloudCallback() {
                @Override
                public void resetState() {
                    tell(listener::start);
                }

                @Override
                public void onPrintersUpdated(List<PrintDevice> printers) {
                    List<com.torrofen.printingsdk.Printer> found = toSdk(new ArrayList<PrintDevice>(printers));
                    tell(() -> listener.printerFound(found));
                }

                @Override
                public void onFinished(Result result) {
                    tell(() -> listener.finish(toSdk(result)));
                }

                @Override
                public String encodeAccount(String account) {
                    return account;
                }

                @Override
                public void onIntent(Intent intent) {
                    // An authorization intent from the cloud service is handed to the app to show.
                    tell(() -> listener.showAuthorization(intent));
                }
            });
        }

        /** The print service names its Bluetooth search discoverEthernetOnly. */
        @Override
        public boolean startDiscoverBluetooth(IDiscoverListener listener) {
            return engine().discoverEthernetOnly(discoverCallback(listener));
        }

        @Override
        public void stopDiscoverBluetooth() {
            engine().stopBluetoothDiscover();
        }

        /**
         * The first form of the shared printer search browsed the whole network, which the app's
         * Windows share search does not: it ends at once; the second form is asked per computer.
         */
        @Override
        public IDiscoverSmb startDiscoverSmb(IDiscoverSmbListener listener) {
            tell(listener::start);
            tell(() -> listener.finish(toSdk(error(Result.DISCOVER_ERROR, ResultType.ERROR_SMB, "browse a computer with startDiscoverSmbV2"))));
            // The caller gets no browser object from this form.
            return null;
        }

        /** The USB printers (the print service names their search discoverEthernet). */
        @Override
        public void startDiscoverUSB(IDiscoverListener listener) {
            engine().discoverEthernetWithCallback(discoverCallback(listener));
        }

        @Override
        public void findDrivers(com.torrofen.printingsdk.Printer printer, final IFindDriversListener listener) {
            PrintDevice device = fromSdk(printer);
            tell(listener::start);
            // For an unknown printer the listener still hears start, then an empty list.
            if (device == null) {
                tell(() -> listener.finish(new ArrayList<DriversSearchEntry>()));
                return;
            }
            // Each transport becomes one entry, with its drivers as handles, in the
            // LinkedHashMap's order.
            engine().loadTransports(device, new TransportListCallback() {
                @Override
                public void resetState() {
                }

                @Override
                public void onTransportsLoaded(LinkedHashMap<TransportEntry, List<DriverOption>> transports) {
                    List<DriversSearchEntry> entries = new ArrayList<DriversSearchEntry>();
                    for (Map.Entry<TransportEntry, List<DriverOption>> entry : transports.entrySet()) {
                        List<com.torrofen.printingsdk.DriverHandle> handles = new ArrayList<com.torrofen.printingsdk.DriverHandle>();
                        for (DriverOption option : entry.getValue()) {
                            handles.add(new com.torrofen.printingsdk.DriverHandle(option.getId(), option.getName()));
                        }
                        entries.add(new DriversSearchEntry(toSdk(entry.getKey()), handles));
                    }
                    tell(() -> listener.finish(entries));
                }
            });
        }

        @Override
        public void getDriversList(com.torrofen.printingsdk.Printer printer, com.torrofen.printingsdk.TransportType transportType, final IGetDriversListener listener) {
            PrintDevice device = fromSdk(printer);
            // A transport is found only for a known printer that offers one with the same id.
            TransportEntry transport = device == null ? null : transportOf(device, transportType);
            tell(listener::start);
            if (transport == null) {
                tell(() -> listener.finish(new ArrayList<DriverHandleEntry>()));
                return;
            }
            engine().loadDrivers(transport, new DriverListCallback() {
                @Override
                public void resetState() {
                }

                @Override
                public void onPrintersUpdated(List<DiscoveredItem> drivers) {
                    List<DriverHandleEntry> tree = new ArrayList<DriverHandleEntry>();
                    for (DiscoveredItem item : drivers) {
                        // Each top item is converted with its whole subtree.
                        tree.add(entryOf(item));
                    }
                    tell(() -> listener.finish(tree));
                }
            });
        }

        private DriverHandleEntry entryOf(DiscoveredItem item) {
            // Folders carry no handle; each leaf wraps its item's driver, and children are nested
            // under data to the tree's full depth.
            DriverHandleEntry entry = new DriverHandleEntry(item.name, item.isFolder(),
                    item.isFolder() ? null : new com.torrofen.printingsdk.DriverHandle(item.driver.getId(), item.driver.getName()));
            for (DiscoveredItem child : item.children) {
                entry.data.add(entryOf(child));
            }
            return entry;
        }

        @Override
        public void setupRecent(com.torrofen.printingsdk.Printer printer, boolean isEula, ISetupPrinterListener listener) {
            PrintDevice device = fromSdk(printer);
            // For an unknown printer the listener hears only finish, with SETUP_ERROR, and never
            // start.
            if (device == null) {
                tell(() -> listener.finish(toSdk(error(Result.SETUP_ERROR, ResultType.ERROR_DRIVER, "unknown printer"))));
                return;
            }
            // Connects the known printer through the engine; the listener hears start and the
            // result.
            engine().connectPrinter(device, false, setupListener(listener));
        }

        /** The driver is one the catalogue offers for the printer on that transport, or one of its tree. */
        @Override
        public void setup(com.torrofen.printingsdk.Printer printer, com.torrofen.printingsdk.DriverHandle driverHandle,
                          com.torrofen.printingsdk.TransportType transportType, boolean isEula, ISetupPrinterListener listener) {
            PrintDevice device = fromSdk(printer);
            TransportEntry transport = device == null ? null : transportOf(device, transportType);
            DriverOption driver = null;
            if (transport != null) {
                // Candidates are the driver manager's suggestions for this printer on this
                // transport, followed by the direct children of each listed folder.
                List<DriverOption> options = new ArrayList<DriverOption>(PrintHand.driverManager.getDriverOptions((TransportType) transport, (Printer) device));
                for (DiscoveredItem folder : PrintHand.driverManager.listDrivers((TransportType) transport)) {
                    for (DiscoveredItem item : folder.children) {
                        options.add(item.driver);
                    }
                }
                // The first candidate with the handle's id wins, so a suggestion is chosen before
                // a folder item with the same id.
                for (DriverOption option : options) {
                    if (option.getId().equals(driverHandle.getId())) {
                        driver = option;
                        break;
                    }
                }
            }
            // An unknown printer, an unmatched transport and an unmatched driver all end in the
            // same SETUP_ERROR.
            if (driver == null) {
                tell(() -> listener.finish(toSdk(error(Result.SETUP_ERROR, ResultType.ERROR_DRIVER, "unknown printer, transport or driver"))));
                return;
            }
            engine().addPrinterWithTransport(device, driver, transport, false, setupListener(listener));
        }

        /** Prints pages pages of the app, drawn at this resolution (dpi), on the current printer. */
        @Override
        public void print(int pages, int resolution, IPrintPage printPage, final IPrintListener listener) {
            PrintDevice printer = engine().getCurrentPrinter();
            if (printer == null) {
                // Without a current printer, the finish reports every asked page and zero printed.
                tell(() -> listener.finish(toSdk(error(Result.PRINTING_ERROR, ResultType.ERROR_INTERNAL, "no printer is set up")), pages, 0));
                return;
            }
            // The driver resolutions are read once and shared by every page of the job.
            int dpi = printer.getContext().getHResolution();
            int vdpi = printer.getContext().getVResolution();
            Vector<PrintPage> job = new Vector<PrintPage>();
            // A page count of zero or less gives an empty job.
            for (int i = 0; i < pages; i++) {
                job.add(page(printPage, i, resolution, dpi, vdpi));
            }
            printer.printDocument("Printing SDK", job, 1, new IPrintCallback() {
                @Override
                public void start() {
                    tell(listener::start);
                }

                @Override
                public void startingPrintJob() {
                    tell(listener::startingPrintJob);
                }

                @Override
                public void preparePage(int page) {
                    tell(() -> listener.preparePage(page));
                }

                @Override
                public void sendingPage(int page, int percent) {
                    tell(() -> listener.sendingPage(page, percent));
                }

                @Override
                public boolean needCancel() {
                    // A listener that can no longer be reached counts as asking to cancel, so the
                    // job stops.
                    try {
                        return listener.needCancel();
                    } catch (RemoteException e) {
                        return true;
                    }
                }

                @Override
                public void finishingPrintJob() {
                    tell(listener::finishingPrintJob);
                }

                @Override
                public void finish(Result result, int asked, int printed) {
                    tell(() -> listener.finish(toSdk(result), asked, printed));
                }
            });
        }

        @Override
        public void setLicense(String license, ISetLicenseCallback listener) {
            // The SDK callback is handed to the engine as it is.
            engine().setLicense(license, listener);
        }

        /**
         * Browses the printers a computer shares: move to a computer lists its shares (asking the
         * app for "domain;login:password" when the computer wants them), moveUp goes back.
         */
        @Override
        public IDiscoverSmbV2 startDiscoverSmbV2(final IDiscoverSmbV2Listener listener) {
            tell(listener::start);
            // Each browser object keeps its own path, one name per move.
            final List<String> path = new ArrayList<String>();
            return new IDiscoverSmbV2.Stub() {
                @Override
                public void move(SmbItem smbItem) {
                    // The item's name is used as the host to query.
                    path.add(smbItem.getName());
                    // Each move starts its own thread, so the binder call returns before the
                    // computer answers.
                    new Thread(() -> browse(smbItem.getName(), listener, true)).start();
                }

                @Override
                public void moveUp() {
                    // moveUp only shortens the path; it starts no new query.
                    if (!path.isEmpty()) {
                        path.remove(path.size() - 1);
                    }
                }

                @Override
                public List<String> getPathFilesName() {
                    // Returns a copy, so the caller cannot change the path.
                    return new ArrayList<String>(path);
                }
            };
        }
    };

    private static void browse(String host, IDiscoverSmbV2Listener listener, boolean askCredentials) {
        // The first query uses the credentials already stored for Windows shares.
        PrinterGroups.QueryResult shares = PrinterGroups.query(host, PrintHand.app.getWinAuthCredentials());
        // No printer list counts as a refusal; the app is asked once, and the retry passes false,
        // so a second refusal ends in an error.
        if (shares.getPrinters() == null && askCredentials) {
            try {
                String auth = listener.authRequired();
                int colon = auth == null ? -1 : auth.indexOf(':');
                // Needs a colon after a non-empty login. For "DOM;user:pass", the colon is at 8
                // and the login is "DOM;user", with its semicolon at 3, giving domain "DOM", user
                // "user" and password "pass". For "user:pass" the domain is "". Any other answer
                // falls through to the error.
                if (colon > 0) {
                    String login = auth.substring(0, colon);
                    int semicolon = login.indexOf(';');
                    PrintHand.app.getWinAuthCredentials().saveCredentials(host, semicolon < 0 ? "" : login.substring(0, semicolon),
                            login.substring(semicolon + 1), auth.substring(colon + 1));
                    browse(host, listener, false);
                    return;
                }
            } catch (RemoteException e) {
                AppLog.logException(e);
            }
        }
        if (shares.getPrinters() == null) {
            // The error's message when the query gives one, else the host name.
            String message = shares.getError() != null ? shares.getError().getMessage() : host;
            tell(() -> listener.finish(toSdk(error(Result.DISCOVER_ERROR, ResultType.ERROR_SMB, message))));
            return;
        }
        List<com.torrofen.printingsdk.Printer> printers = new ArrayList<com.torrofen.printingsdk.Printer>();
        for (PrinterGroups.SharedPrinter share : shares.getPrinters()) {
            String address = "smb://" + share.getHost() + "/" + share.getName();
            List<com.torrofen.printingsdk.TransportType> transports = new ArrayList<com.torrofen.printingsdk.TransportType>();
            transports.add(new com.torrofen.printingsdk.TransportType(address, "SMB", address));
            List<String> ids = new ArrayList<String>();
            ids.add(address);
            // Each share becomes an SDK printer of type 5, with its driver name as description, no
            // options and no page context.
            printers.add(new com.torrofen.printingsdk.Printer(ids, 5, share.getTitle(), null, share.getDriverName(),
                    new ArrayList<com.torrofen.printingsdk.PrinterOption>(), transports, null));
        }
        // Printers are sent before the OK finish.
        tell(() -> listener.printerFound(printers));
        tell(() -> listener.finish(toSdk(Result.OK)));
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind receives the same binder, so all bound apps share known and the engine.
        return binder;
    }
}
