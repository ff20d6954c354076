/*
 * Keeps the saved printers and the current one, loads them from storage at construction and writes
 * both back after each change. Connecting a saved printer rebuilds its connection and driver by
 * kind. Most kinds find the device again on one worker thread and match it by shared identifiers;
 * hand-entered addresses, generic printers and Wi-Fi Direct printers with parsable saved details
 * are set up on the caller's thread. Driver searches use the same worker and answer on the main
 * thread, and driver setup can install a missing pack first. The class also serves the older
 * printer screens: it builds printers from what they found, runs their searches and browses
 * Windows shares.
 */
package app.printing;

import app.core.Printer;

import app.diagnostics.AppLog;

import app.driver.DriverInfo;
import app.driver.DriverQuery;
import app.driver.DriverType;
import app.driver.PrinterUtils;

import app.driver.impl.CloudDriverTask;
import app.driver.impl.JpegUploadDriver;
import app.driver.impl.NullDriverTask;

import app.diagnostics.DeviceReport;

import printer.cloud.PrintApi;
import printer.discovery.PrinterDiscovery;

import app.smb.PrinterGroups;

import app.usb.LocalPrinters;

import app.target.BjnpTarget;
import app.target.IppPrintTarget;
import app.target.IppTarget;
import app.target.LpdPrintTarget;
import app.target.RawTarget;
import app.target.StarMicronicsTarget;
import app.transport.Transport;

import com.torrofen.printhand.App;
import init.InitResult;
import packs.PackManager;

import app.storage.PrinterStorage;

import app.bluetooth.DriverSearch;

import printer.airprint.AirPrintPrinting;
import printer.bjnp.BjnpAddress;
import ipp.printing.IppClient;
import app.socket.RawSocketSender;
import app.support.PrintService2;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.torrofen.printhand.ui.ActivityPrinter;
import com.torrofen.printing.network.lpd.LpdPrinting;
import com.torrofen.printing.wifidirect.WiFiDirectPrinting;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Pair;
import kotlin.Unit;
import kotlinx.coroutines.CompletableDeferred;
import kotlinx.coroutines.CompletableDeferredKt;

public class PrinterManager {
    /**
     * Copy-on-write, so an iterator sees a snapshot while the worker and main threads change the
     * list; getPrinters hands out this live list.
     */
    private final List<Printer> printers;
    /**
     * One worker thread, so connects, device searches and driver searches run one at a time in the
     * order they were submitted, and a slow search delays the next job.
     */
    private final ExecutorService executor;
    /**
     * Moves driver-search results and setup steps onto the main thread.
     */
    private final Handler mainHandler;
    private final Application application;
    private final PrintSource settings;
    /**
     * Client for the account-based print API, used to reconnect kind-8 printers and to build their
     * drivers.
     */
    private final PrintApi.ClientInfo cloudClient;
    /**
     * Used to query printer groups when reconnecting kind-3 printers and when filling their jobs.
     */
    private final PrinterGroups.PrinterService localClient;
    private final TimeoutSettings options;
    /**
     * Handed to every printer made by createPrinter.
     */
    private final ErrorCallback errorHandler;
    // Tells the option screens in front when the current printer changes.
    private final EventDispatcher events = new EventDispatcher();
    /**
     * The printer in use, or null when there is none.
     */
    private Printer current;

    public PrinterManager(
            Application application,
            PrintSource printSettings,
            PrintApi.ClientInfo cloudClient,
            PrinterGroups.PrinterService sharedClient,
            ErrorCallback errorCallback
    ) {
        this.printers = new CopyOnWriteArrayList();
        this.executor = Executors.newSingleThreadExecutor();
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.application = application;
        this.settings = printSettings;
        this.options = new TimeoutSettings(application);
        this.cloudClient = cloudClient;
        this.localClient = sharedClient;
        this.errorHandler = errorCallback;
        Printer printer = PrinterStorage.loadCurrent(application, this);
        this.current = printer;
        this.printers.addAll(PrinterStorage.loadPrinters(application, this));
        Printer saved = this.current;
        if (saved != null) {
            // use the stored list's instance of the current printer
            Iterator iterator = this.printers.iterator();

            // If no entry is equal, the separately loaded printer stays current even though it is
            // not in the list.
            while(iterator.hasNext()) {
                Printer candidate = (Printer)iterator.next();
                if (candidate.equals(this.current)) {
                    this.current = candidate;
                    break;
                }
            }
        }
    }

    /**
     * Reconnects a kind-0 printer through network discovery, matching found printers on shared
     * identifiers. matchCloudPrinter hands results back through the one-element arrays, which are
     * read as soon as startDiscovery returns. A match fills the network job and succeeds. A list
     * with no match gives code 10, and no list at all gives code 1.
     */
    private void addCloudPrinter(Printer printer, CompletionCallback callback) {
        PrinterDiscovery.DiscoveredPrinter[] found = new PrinterDiscovery.DiscoveredPrinter[1];
        // set once discovery delivered a printer list
        Boolean[] listed = new Boolean[1];
        // matchCloudPrinter completes this on an identifier match; it goes to discovery together
        // with the discovery timeout.
        CompletableDeferred<Unit> deferred = CompletableDeferredKt.CompletableDeferred(null);
        PrinterDiscovery.startDiscovery(this.application, this.options.getDiscoveryTimeout(), deferred,
                (result, error) -> matchCloudPrinter(listed, printer, found, deferred,
                        (List<PrinterDiscovery.DiscoveredPrinter>) result, error));
        // Null means no list ever arrived. This is a different case from a list that arrived
        // without a match.
        if (listed[0] != null) {
            PrinterDiscovery.DiscoveredPrinter discovered = found[0];
            if (discovered != null) {
                // The driver is rebuilt from the printer's saved make and model names, as on the
                // other reconnect paths.
                ActivityPrinter.fillNetworkJob(printer, discovered, this.application, this.options,
                        PrinterUtils.jobFor(printer.getMakeName(), printer.getModelName()));
                callback.onComplete(PrintStatus.success());
            } else {
                callback.onComplete(PrintStatus.failure(10, ""));
            }
        } else {
            callback.onComplete(PrintStatus.failure(1, "Get printers failed"));
        }
    }

    /**
     * Reconnects a kind-5 printer that a remote print service shares. The host name is the part of
     * the first identifier after its last '@': "office@hostA" gives "hostA", and an identifier
     * with no '@' is used whole. A cached host is asked for its printers first; if that call
     * throws, the host is dropped and searched for again on the network.
     */
    private void addPrinterFromServer(Printer printer, CompletionCallback callback) {
        PrintService2.ServiceHost[] hosts = new PrintService2.ServiceHost[1];
        String address;
        List<PrintService2.PrinterInfo2> printerInfo = null;
        try {
            // An empty identifier set throws here, and the catch below turns that into code 1.
            address = printer.identifiers.iterator().next();
            String serviceHost = address.substring(address.lastIndexOf('@') + 1);
            PrintService2.ServiceHost host = PrintService2.getService(serviceHost);
            if (host != null) {
                try {
                    printerInfo = PrintService2.listPrintersBlocking(host);
                    // Set only after the listing succeeded, so a host that no longer answers
                    // leaves hosts[0] null and discovery runs.
                    hosts[0] = host;
                } catch (Exception e) {
                    // the known host no longer answers, look it up again below
                    PrintService2.removeService(serviceHost);
                }
            }
        } catch (Exception e) {
            AppLog.logError(e);
            callback.onComplete(PrintStatus.failure(1, "Get printers failed"));
            return;
        }

        try {
            // Discovery takes a host whose service name follows an '@' at the end of the address.
            // Completing the deferred marks that host as found.
            if (hosts[0] == null) {
                CompletableDeferred<Unit> deferred = CompletableDeferredKt.CompletableDeferred(null);
                PrintService2.startDiscovery(this.application, this.options.getDiscoveryTimeout(), deferred, result -> {
                    for (PrintService2.ServiceHost candidate : (List<PrintService2.ServiceHost>) result) {
                        if (address.endsWith("@" + candidate.getServiceName())) {
                            hosts[0] = candidate;
                            deferred.complete(Unit.INSTANCE);
                            break;
                        }
                    }
                    return Unit.INSTANCE;
                });
            }
            PrintService2.ServiceHost host = hosts[0];
            if (host != null) {
                PrintService2.PrinterInfo2 remotePrinter = null;
                // Reuses the list fetched from the cached host, or else lists the discovered host.
                // The inner break leaves only the identifier loop, so if several remote printers
                // match, the last one wins.
                for (PrintService2.PrinterInfo2 candidate : printerInfo == null ? PrintService2.listPrintersBlocking(host) : printerInfo) {
                    for (String id : ActivityPrinter.buildRemoteJob(this, candidate).identifiers) {
                        if (printer.identifiers.contains(id)) {
                            remotePrinter = candidate;
                            break;
                        }
                    }
                }

                if (remotePrinter != null) {
                    // The printer gets an upload driver built around the matched remote printer,
                    // with empty names.
                    ActivityPrinter.fillRemotePrintHandJob(printer, remotePrinter,
                            PrinterUtils.wrap(new JpegUploadDriver.FakeDriverProvider(remotePrinter)).withNames("", ""));
                    callback.onComplete(PrintStatus.success());
                } else {
                    callback.onComplete(PrintStatus.failure(10, ""));
                }
            } else {
                // Code 10 when no host was cached or discovered, the same code as for an unmatched
                // printer.
                callback.onComplete(PrintStatus.failure(10, ""));
            }
        } catch (Exception e) {
            AppLog.logError(e);
            callback.onComplete(PrintStatus.failure(1, "Get printers failed"));
        }
    }

    /**
     * Reconnects a kind-3 shared printer by querying its group (printer.identifier) through the
     * local client. A query error is only logged; the result depends on whether a printer list
     * came back. No list gives code 3. An entry whose title equals the display name fills the
     * shared job, and no such entry gives code 10. There is no break, so the last equal title
     * wins.
     */
    private void addPrinterFromGroup(Printer printer, CompletionCallback callback) {
        PrinterGroups.QueryResult result = PrinterGroups.query(printer.identifier, this.localClient);
        if (result.getError() != null) {
            AppLog.logError(result.getError());
        }

        if (result.getPrinters() == null) {
            callback.onComplete(PrintStatus.failure(3, "Get printers failed"));
        } else {
            PrinterGroups.SharedPrinter sharedPrinter = null;
            for (PrinterGroups.SharedPrinter candidate : result.getPrinters()) {
                if (candidate.getTitle().equals(printer.displayName)) {
                    sharedPrinter = candidate;
                }
            }

            if (sharedPrinter != null) {
                ActivityPrinter.fillWindowsSharedJob(printer, sharedPrinter, this.localClient,
                        PrinterUtils.jobFor(printer.getMakeName(), printer.getModelName()));
                callback.onComplete(PrintStatus.success());
            } else {
                callback.onComplete(PrintStatus.failure(10, ""));
            }
        }

    }

    /**
     * Reconnects a kind-4 local printer. It lists attached printers, passing the settings' enabled
     * flag, and matches on identifiers built for each one; the last match wins. No match gives
     * code 10, and any exception gives code 2.
     */
    private void addPrinterFromLocal(Printer printer, CompletionCallback callback) {
        try {
            List<LocalPrinters.PrinterInfo> localPrinterList = LocalPrinters.listPrinters(this.application, this.settings.isEnabled());
            LocalPrinters.PrinterInfo server = null;

            for (LocalPrinters.PrinterInfo localPrinter : localPrinterList) {
                for (String id : ActivityPrinter.buildUsbJob(this, localPrinter).identifiers) {
                    if (printer.identifiers.contains(id)) {
                        server = localPrinter;
                        break;
                    }
                }
            }

            if (server != null) {
                ActivityPrinter.fillUsbJob(printer, server, this.application, this.settings, this.options,
                        PrinterUtils.jobFor(printer.getMakeName(), printer.getModelName()));
                callback.onComplete(PrintStatus.success());
            } else {
                callback.onComplete(PrintStatus.failure(10, ""));
            }
        } catch (Exception e) {
            AppLog.logError(e);
            callback.onComplete(PrintStatus.failure(2, "Get printers failed"));
        }

    }

    /**
     * Reconnects a kind-8 printer through the account print API, using the server and token stored
     * in default shared preferences. A missing or empty server or token gives code 4 "Not signed"
     * with no network call. A listed printer whose id is among the printer's identifiers fills the
     * business job, and the last such printer wins. An API error text is passed on as the message
     * with code 4.
     */
    private void addPrinterFromCloudPrint(CompletionCallback callback, Printer printer) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.application);
        String cloudCpServer = sharedPreferences.getString("auth_printhand_cloud_print_server", null);
        String token = sharedPreferences.getString("auth_printhand_cloud_print_token", null);
        if (TextUtils.isEmpty(cloudCpServer)) {
            callback.onComplete(PrintStatus.failure(4, "Not signed"));
        } else if (TextUtils.isEmpty(token)) {
            callback.onComplete(PrintStatus.failure(4, "Not signed"));
        } else {
            try {
                PrintApi.PrinterListResult printerListResult = PrintApi.getPrinterList(this.cloudClient, cloudCpServer, token);
                if (printerListResult.getPrinters() != null) {
                    PrintApi.Printer matchedPrinter = null;

                    for (PrintApi.Printer cloudPrinter : printerListResult.getPrinters()) {
                        if (printer.identifiers.contains(cloudPrinter.getId())) {
                            matchedPrinter = cloudPrinter;
                        }
                    }

                    if (matchedPrinter != null) {
                        ActivityPrinter.fillBusinessJob(printer, matchedPrinter, this.cloudClient,
                                PrinterUtils.wrap(new CloudDriverTask.Factory(this.cloudClient, matchedPrinter)).withNames("", ""));
                        callback.onComplete(PrintStatus.success());
                    } else {
                        callback.onComplete(PrintStatus.failure(10, ""));
                    }
                } else if (printerListResult.getError() != null) {
                    callback.onComplete(PrintStatus.failure(4, printerListResult.getError()));
                }
            } catch (Exception e) {
                AppLog.logError(e);
                callback.onComplete(PrintStatus.failure(4, "Get printers failed"));
            }

        }
    }

    /**
     * Writes the current printer and the whole list; printers made by createPrinter call this to
     * save themselves.
     */
    private void savePrinters(Printer printer) {
        PrinterStorage.saveCurrent(this.application, this.current);
        PrinterStorage.savePrinterList(this.application, this.printers);
    }

    /**
     * Runs on the worker thread. It searches drivers for the query using the settings' addresses
     * and host name, logs a verdict and up to five results, then posts the list to the main
     * thread. The verdict follows the first entry's type: an empty list gives not_found, GENERIC
     * gives only_generic, LINKED gives ok_soft and any other type gives ok.
     */
    private void loadDrivers(DriverQuery search, String model, final PrintersCallback callback) {
        List drivers = new ArrayList();
        String log;
        StringBuilder explain;
        try {
            // Each entry is a Pair of DriverInfo and its DriverType.
            drivers.addAll(PrinterUtils.searchDrivers(this.application, this.settings.getAddresses(), this.settings.getHostName(), search));
            log = "ok";
            if (drivers.isEmpty()) {
                log = "not_found";
            } else if (((Pair)drivers.get(0)).getSecond() == DriverType.GENERIC) {
                log = "only_generic";
            } else if (((Pair)drivers.get(0)).getSecond() == DriverType.LINKED) {
                log = "ok_soft";
            }

            // Null query fields are logged as empty strings.
            AppLog.SearchInfo searchInfo = new AppLog.SearchInfo(search.model != null ? search.model : "", "", search.title != null ? search.title : "", "", search.language != null ? search.language : "", search.command != null ? search.command : "");
            AppLog.logDriverSearch(this.application, log, model, searchInfo);
            explain = new StringBuilder();

            // With drivers A (GENERIC) and B (LINKED) this builds ": A (GENERIC), B (LINKED)"; a
            // sixth driver and beyond are left out.
            for(int i = 0; i < Math.min(drivers.size(), 5); ++i) {
                explain.append(i == 0 ? ": " : ", ");
                explain.append(((DriverInfo)((Pair)drivers.get(i)).getFirst()).getDriverName());
                explain.append(" (");
                explain.append(((Pair)drivers.get(i)).getSecond());
                explain.append(')');
            }

            AppLog.info("Printers", "drivers " + log + ", " + drivers.size() + " found" + explain.toString());
        } catch (Exception e) {
            AppLog.logError(e);
        } catch (OutOfMemoryError runtime) {
            AppLog.logError(runtime);
        }

        // Posted even after a failure, so each request gets exactly one answer on the main thread.
        this.mainHandler.post(new Runnable() {
            public final void run() {
                callback.onResult(drivers);
            }
        });
    }

    /**
     * Search callback for connectDriverPrinter. It stores a device whose built Bluetooth job
     * shares an identifier with the saved printer, then completes the deferred. A later match
     * overwrites an earlier one, and completing an already completed deferred has no effect. It
     * returns Unit to fit the Kotlin function type.
     */
    private Unit matchDriver(Printer printer, DriverSearch.PrinterInfo[] bluetoothPrinters, CompletableDeferred<Unit> deferred, List<DriverSearch.PrinterInfo> list) {
        for (DriverSearch.PrinterInfo bluetoothPrinter : list) {
            for (String id : ActivityPrinter.buildBluetoothJob(this, bluetoothPrinter).identifiers) {
                if (printer.identifiers.contains(id)) {
                    bluetoothPrinters[0] = bluetoothPrinter;
                    deferred.complete(Unit.INSTANCE);
                    break;
                }
            }
        }

        return Unit.INSTANCE;
    }

    /**
     * Same matching as matchDriver, for the Wi-Fi Direct devices heard by connectWifiDirect.
     */
    private Unit matchWifiDirect(Printer printer, WiFiDirectPrinting.PrinterInfo[] result, CompletableDeferred<Unit> deferred, List<WiFiDirectPrinting.PrinterInfo> list) {
        for (WiFiDirectPrinting.PrinterInfo device : list) {
            for (String id : ActivityPrinter.buildWiFiDirectJob(this, device).identifiers) {
                if (printer.identifiers.contains(id)) {
                    result[0] = device;
                    deferred.complete(Unit.INSTANCE);
                    break;
                }
            }
        }

        return Unit.INSTANCE;
    }

    /**
     * Searches Wi-Fi Direct printers with their own timeout when the saved details did not parse.
     * The result array is read right after listenForPrinters returns. No match gives code 10, and
     * an exception gives code 13.
     */
    private void connectWifiDirect(Printer printer, CompletionCallback callback) {
        try {
            WiFiDirectPrinting.PrinterInfo[] result = new WiFiDirectPrinting.PrinterInfo[1];
            CompletableDeferred<Unit> deferred = CompletableDeferredKt.CompletableDeferred(null);
            WiFiDirectPrinting.listenForPrinters(this.application, this.options.getWifiDirectTimeout(), deferred,
                    found -> matchWifiDirect(printer, result, deferred, (List<WiFiDirectPrinting.PrinterInfo>) found));
            WiFiDirectPrinting.PrinterInfo info = result[0];
            if (info != null) {
                ActivityPrinter.fillWiFiDirectJob(printer, info, this.application, this.options,
                        PrinterUtils.jobFor(printer.getMakeName(), printer.getModelName()));
                callback.onComplete(PrintStatus.success());
            } else {
                callback.onComplete(PrintStatus.failure(10, ""));
            }
        } catch (Exception e) {
            AppLog.logError(e);
            callback.onComplete(PrintStatus.failure(13, "Get printers failed"));
        }

    }

    /**
     * Reconnects a kind-1 printer with a device search under the driver timeout. No match gives
     * code 10, and an exception gives code 2.
     */
    private void connectDriverPrinter(Printer printer, CompletionCallback callback) {
        try {
            DriverSearch.PrinterInfo[] result = new DriverSearch.PrinterInfo[1];
            CompletableDeferred<Unit> deferred = CompletableDeferredKt.CompletableDeferred(null);
            DriverSearch.find(this.application, this.options.getDriverTimeout(), deferred,
                    found -> matchDriver(printer, result, deferred, (List<DriverSearch.PrinterInfo>) found));
            DriverSearch.PrinterInfo bluetoothPrinter = result[0];
            if (bluetoothPrinter != null) {
                ActivityPrinter.fillBluetoothJob(printer, bluetoothPrinter, this.application,
                        PrinterUtils.jobFor(printer.getMakeName(), printer.getModelName()));
                callback.onComplete(PrintStatus.success());
            } else {
                callback.onComplete(PrintStatus.failure(10, ""));
            }
        } catch (Exception e) {
            AppLog.logError(e);
            callback.onComplete(PrintStatus.failure(2, "Get printers failed"));
        }

    }

    /**
     * Discovery callback for addCloudPrinter. Any non-null list marks that printers were listed
     * even if none match, which is how addCloudPrinter tells code 10 apart from code 1. An error
     * is logged whether or not a list came with it.
     */
    private Unit matchCloudPrinter(Boolean[] result, Printer printer, PrinterDiscovery.DiscoveredPrinter[] discoveredPrinters, CompletableDeferred<Unit> deferred, List<PrinterDiscovery.DiscoveredPrinter> list, Exception error) {
        if (list != null) {
            result[0] = Boolean.TRUE;
            for (PrinterDiscovery.DiscoveredPrinter discovered : list) {
                // Only the identifier loop breaks, so a later matching printer replaces an earlier
                // one.
                for (String printerId : ActivityPrinter.buildNetworkJob(this, discovered).identifiers) {
                    if (printer.identifiers.contains(printerId)) {
                        discoveredPrinters[0] = discovered;
                        deferred.complete(Unit.INSTANCE);
                        break;
                    }
                }
            }
        }

        if (error != null) {
            AppLog.logError(error);
        }

        return Unit.INSTANCE;
    }

    /**
     * Removes the printer. If it was current, the current printer becomes the entry now at its old
     * position, clamped to the list. With [A, B, C], removing B makes C current; removing C makes
     * B current (index 2 clamped to 1); removing the only printer leaves null. A printer not in
     * the list has index -1, which clamps to the first entry.
     */
    public void removePrinter(Printer printer) {
        AppLog.info("Printers", "printer removed: " + DeviceReport.describePrinter(printer));
        // Checked before removal, by equals rather than identity.
        boolean wasCurrent = printer.equals(this.current);
        int index = this.printers.indexOf(printer);
        this.printers.remove(printer);
        if (wasCurrent) {
            Printer printer2;
            if (this.printers.isEmpty()) {
                printer2 = null;
            } else {
                printer2 = this.printers.get(Math.min(Math.max(index, 0), this.printers.size() - 1));
            }

            this.current = printer2;
        }

        // Saved even when the current printer did not change, because the list did.
        PrinterStorage.saveCurrent(this.application, this.current);
        PrinterStorage.savePrinterList(this.application, this.printers);
    }

    /**
     * Null clears the selection. A printer not yet in the list (by equals) is appended, so
     * choosing a new printer also saves it; an equal printer already listed is not replaced. After
     * saving, the option screens are told to refresh.
     */
    public void setCurrentPrinter(Printer printer) {
        StringBuilder explain = new StringBuilder();
        explain.append("current printer: ");
        String descr;
        if (printer == null) {
            descr = "none";
        } else {
            descr = DeviceReport.describePrinter(printer);
        }
        explain.append(descr);
        AppLog.info("Printers", explain.toString());
        if (printer != null && !this.printers.contains(printer)) {
            this.printers.add(printer);
        }

        this.current = printer;
        PrinterStorage.saveCurrent(this.application, printer);
        PrinterStorage.savePrinterList(this.application, this.printers);
        this.events.notifyOptionsRefresh();
    }

    /**
     * A null or ready printer succeeds at once on the caller's thread. Kinds that must find their
     * device again run on the worker thread and call back there. Kinds 6 and 11, and kind 12 with
     * parsable saved details, finish on the caller's thread.
     */
    public void connectPrinter(Printer printer, CompletionCallback callback) {
        if (printer == null || printer.isReady()) {
            callback.onComplete(PrintStatus.success());
            return;
        }
        switch(printer.kind) {
            case 0:
                this.executor.execute(new Runnable() {
                    public final void run() {
                        addCloudPrinter(printer, callback);
                    }
                });
                break;
            case 1:
                this.executor.execute(new Runnable() {
                    public final void run() {
                        connectDriverPrinter(printer, callback);
                    }
                });
                break;
            case 3:
                this.executor.execute(new Runnable() {
                    public final void run() {
                        addPrinterFromGroup(printer, callback);
                    }
                });
                break;
            case 4:
                this.executor.execute(new Runnable() {
                    public final void run() {
                        addPrinterFromLocal(printer, callback);
                    }
                });
                break;
            case 5:
                this.executor.execute(new Runnable() {
                    public final void run() {
                        addPrinterFromServer(printer, callback);
                    }
                });
                break;
            case 6: {
                // For kind 6 the location holds the protocol and the comment holds the address
                // URI, as toPrinter stores a hand-entered printer.
                String protocol = printer.getLocation();
                Transport printer1 = null;
                if (protocol != null) {
                    try {
                        if ("StarMicronics".equals(protocol)) {
                            // This protocol value builds its target without reading the comment.
                            printer1 = new StarMicronicsTarget();
                        } else {
                            URI printerUri = new URI(printer.getComment().replaceAll("\\s+", ""));
                            String host = printerUri.getHost();
                            int port = printerUri.getPort();
                            String path = printerUri.getPath();
                            if (path.startsWith("/")) {
                                path = path.substring(1);
                            }

                            switch(protocol) {
                                case "RAW":
                                    // Like the other non-IPP targets, this passes port -1 through
                                    // unchanged when the URI names no port.
                                    printer1 = new RawTarget(host, new RawSocketSender.CommunicateInfo(port), this.options.rawTimeout);
                                    break;
                                case "LPD":
                                    printer1 = new LpdPrintTarget(host, new LpdPrinting.CommunicateInfo(port, path), this.options.lpdTimeout);
                                    break;
                                case "IPP":
                                    // IPP's default port is 631.
                                    printer1 = new IppTarget(host, null, new IppClient.PrinterTarget(port < 0 ? 631 : port, path), this.options.ippTimeout, this.application.getExternalCacheDir(), this.application);
                                    break;
                                case "BJNP":
                                    printer1 = new BjnpTarget(host, new BjnpAddress.BjnpInfo(port), this.options.bjnpTimeout);
                                    break;
                                case "WPRT":
                                    printer1 = new IppPrintTarget(host, new AirPrintPrinting.AirPrintInfo(port, path), this.options.wprtTimeout, this.application.getExternalCacheDir());
                                    break;
                                // An unknown protocol leaves the target null, which gives code 8.
                                default:
                                    break;
                            }
                        }
                    } catch (Exception e) {
                        AppLog.logError(e);
                    }
                }

                if (printer1 != null) {
                    // The printer gets an empty target map, this single transport, and a driver
                    // rebuilt from its saved names.
                    HashMap targets = new HashMap();
                    ArrayList transports = new ArrayList();
                    transports.add(printer1);
                    printer.setup(targets, transports, PrinterUtils.jobFor(printer.getMakeName(), printer.getModelName()));
                    callback.onComplete(PrintStatus.success());
                } else {
                    callback.onComplete(PrintStatus.failure(8, ""));
                }
                break;
            }
            case 8:
                this.executor.execute(new Runnable() {
                    public final void run() {
                        addPrinterFromCloudPrint(callback, printer);
                    }
                });
                break;
            case 11:
                // Kind 11 needs no device: it gets the NullDriverTask driver with empty names and
                // succeeds at once.
                ActivityPrinter.fillGenericJob(printer, PrinterUtils.wrap(new NullDriverTask.Factory()).withNames("", ""));
                callback.onComplete(PrintStatus.success());
                break;
            case 12: {
                // Kind 12 first tries the device details saved in the printer, and starts a search
                // on the worker thread only when they don't parse.
                WiFiDirectPrinting.PrinterInfo device = ActivityPrinter.parseWiFiDirectJob(printer);
                if (device != null) {
                    ActivityPrinter.fillWiFiDirectJob(printer, device, this.application, this.options,
                            PrinterUtils.jobFor(printer.getMakeName(), printer.getModelName()));
                    callback.onComplete(PrintStatus.success());
                } else {
                    this.executor.execute(new Runnable() {
                        public final void run() {
                            connectWifiDirect(printer, callback);
                        }
                    });
                }
                break;
            }
            default:
                break;
        }
    }


    /**
     * Each printer made here carries the shared settings, timeouts and error handler, plus a save
     * hook that writes the current printer and the whole list.
     */
    public Printer createPrinter(int kind, Set<String> identifiers, String displayName, String identifier, String description) {
        return new Printer(kind, identifiers, displayName, identifier, description, this.settings, this.options, this.errorHandler,
                printer -> savePrinters(printer));
    }

    /**
     * model only labels the log entries, for example "usb" or "windows_shared". The search runs on
     * the worker thread, and the result reaches the callback on the main thread even when the
     * search failed.
     */
    public void requestDrivers(final String model, final DriverQuery search, final PrintersCallback callback) {
        AppLog.info("Printers", "find drivers for " + model + ": model \"" + search.model + "\" title \"" + search.title + "\" language \"" + search.language + "\" command \"" + search.command + "\"");
        this.executor.execute(new Runnable() {
            public final void run() {
                loadDrivers(search, model, callback);
            }
        });
    }

    /** The driver packs a driver family may need. */
    public static final String[] DRIVER_PACKS = {"drv_escpr", "drv_gutenprint", "drv_hplip", "drv_splix"};

    /**
     * Gives the printer this driver over this connection, then saves it. A driver whose pack is
     * not installed fails with code 7, unless force is set: then the pack is installed first and
     * its progress reported in percent.
     */
    public void setupPrinter(Printer printer, DriverInfo driver, Transport transport, boolean force, ResultCallback callback) {
        App app = (App) this.application;
        String pack = app.getDriverKey(driver);
        // A driver with no pack, or one whose pack is current, is set up at once on the calling
        // thread.
        if (pack == null || app.getLibraryLoader().isUpToDate(pack)) {
            finishSetup(printer, driver, transport, callback);
        } else if (!force) {
            // Code 7 goes in the second argument, and nothing is installed.
            callback.onProgress(null, InitResult.error(0, 7, null));
        } else {
            // The setup after installing is posted to the main thread, so the setup and its final
            // ok report run there.
            installPack(pack, callback, () -> this.mainHandler.post(() -> finishSetup(printer, driver, transport, callback)));
        }
    }

    /**
     * Installs a pack, reporting its progress in percent; onInstalled runs once it is in, and a
     * failure ends the callback with the pack's status text.
     */
    private void installPack(String pack, ResultCallback callback, Runnable onInstalled) {
        PackManager packs = ((App) this.application).getLibraryLoader();
        // A report may carry a percent, a finished flag or both; the percent is passed on first.
        packs.install(pack, (percent, done) -> {
            if (percent != null) {
                callback.onProgress(percent, null);
            }
            if (done != null) {
                if (done) {
                    // A success reports nothing here. onInstalled must carry on, for example by
                    // finishing setup or installing the next pack.
                    onInstalled.run();
                } else {
                    // A failure reports status code 0 with the pack's status text as the message.
                    callback.onProgress(null, InitResult.error(0, 0, packs.getStatusText(pack)));
                }
            }
            return Unit.INSTANCE;
        });
    }

    /**
     * Applies the driver and switches the transport only when one is given, so null keeps the
     * printer's own. Then it saves and reports ok.
     */
    private void finishSetup(Printer printer, DriverInfo driver, Transport transport, ResultCallback callback) {
        printer.setDriver(driver);
        if (transport != null) {
            printer.selectTransport(transport);
        }
        savePrinters(printer);
        callback.onProgress(null, InitResult.ok());
    }

    /**
     * The older printer screens' driver search: the drivers for a printer they found or entered,
     * best first, each as the screens' record of it.
     */
    public void loadDrivers(model.PrinterInfo info, java.util.function.Consumer<List> callback) {
        DriverQuery query;
        // This labels the log entry and stays "network" for hand-entered printers too.
        String type = "network";
        if (info.found instanceof PrinterDiscovery.DiscoveredPrinter) {
            query = ActivityPrinter.networkPrinterInfo((PrinterDiscovery.DiscoveredPrinter) info.found);
        } else if (info.found instanceof LocalPrinters.PrinterInfo) {
            type = "usb";
            query = ActivityPrinter.usbPrinterInfo((LocalPrinters.PrinterInfo) info.found);
        } else if (info.found instanceof DriverSearch.PrinterInfo) {
            type = "bluetooth";
            query = ActivityPrinter.bluetoothPrinterInfo((DriverSearch.PrinterInfo) info.found);
        } else if (info.found instanceof WiFiDirectPrinting.PrinterInfo) {
            type = "wifi_direct";
            query = ActivityPrinter.wifiDirectPrinterInfo((WiFiDirectPrinting.PrinterInfo) info.found);
        } else {
            // A hand-entered printer is queried by model and name. The IPP flag is set when its
            // first port is an IPP port, and the port name and settings come from its properties
            // when present.
            boolean ipp = !info.getPorts().isEmpty() && info.getPorts().get(0) instanceof ports.IppPort;
            String starPort = info.properties == null ? null : info.properties.get("portName");
            String starSettings = info.properties == null ? null : info.properties.get("portSettings");
            query = new DriverQuery(info.model, info.name, null, null, false, ipp, null, starPort, starSettings);
        }
        requestDrivers(type, query, result -> {
            List records = new ArrayList();
            for (Object found : result) {
                // Only the DriverInfo of each Pair is kept; how it matched is dropped.
                records.add(new model.PrinterRecord((DriverInfo) ((Pair) found).getFirst()));
            }
            callback.accept(records);
        });
    }

    /**
     * The older printer screens' setup: the printer they found or entered is made with its driver
     * and port, connected and set up (its pack installed first when force is set).
     */
    public void setupPrinter(model.PrinterInfo info, model.PrinterRecord record, ports.PrinterPort port, boolean force, ResultCallback callback) {
        // A null record gives a null driver.
        DriverInfo driver = record == null ? null : record.driver;
        Printer printer = toPrinter(info, port, driver);
        // The printer and driver being set up, which the wizard's driver steps set up again.
        ActivityPrinter.selectedPrinter = printer;
        ActivityPrinter.selectedDriver = driver;
        // connectPrinter may call back on the worker thread, so the result moves to the main
        // thread before it is reported or setup goes on.
        connectPrinter(printer, status -> this.mainHandler.post(() -> {
            if (!status.succeeded) {
                // The connection's failure code and message are passed on as the setup error.
                callback.onProgress(null, InitResult.error(0, status.code, status.message));
                return;
            }
            // No transport is passed, so the one chosen while connecting stays.
            setupPrinter(printer, driver, null, force, callback);
        }));
    }

    /**
     * Builds a printer from what the older screens found. Each known device type gets its own job,
     * which is built and then filled with the chosen driver; anything else is treated as an
     * address entered by hand.
     */
    private Printer toPrinter(model.PrinterInfo info, ports.PrinterPort port, DriverInfo driver) {
        Object found = info.found;
        Printer printer;
        if (found instanceof PrinterDiscovery.DiscoveredPrinter) {
            printer = ActivityPrinter.buildNetworkJob(this, (PrinterDiscovery.DiscoveredPrinter) found);
            ActivityPrinter.fillNetworkJob(printer, (PrinterDiscovery.DiscoveredPrinter) found, this.application, this.options, driver);
        } else if (found instanceof LocalPrinters.PrinterInfo) {
            printer = ActivityPrinter.buildUsbJob(this, (LocalPrinters.PrinterInfo) found);
            ActivityPrinter.fillUsbJob(printer, (LocalPrinters.PrinterInfo) found, this.application, ((App) this.application).getAppSettings(), this.options, driver);
        } else if (found instanceof DriverSearch.PrinterInfo) {
            printer = ActivityPrinter.buildBluetoothJob(this, (DriverSearch.PrinterInfo) found);
            ActivityPrinter.fillBluetoothJob(printer, (DriverSearch.PrinterInfo) found, this.application, driver);
        } else if (found instanceof WiFiDirectPrinting.PrinterInfo) {
            printer = ActivityPrinter.buildWiFiDirectJob(this, (WiFiDirectPrinting.PrinterInfo) found);
            ActivityPrinter.fillWiFiDirectJob(printer, (WiFiDirectPrinting.PrinterInfo) found, this.application, this.options, driver);
        } else {
            // An address entered by hand: the protocol is the location and the URI the comment,
            // as the engine saves a network printer.
            printer = createPrinter(info.getType(), new java.util.HashSet<>(info.ids), info.name, info.ids.get(0), info.description);
            printer.setLocation(port.getProtocol());
            printer.setComment(port.uri);
            // Stores the driver id, or null without a driver, next to the entered name.
            printer.setNames(driver == null ? null : driver.getId(), info.name);
        }
        return printer;
    }

    /** The older Windows share screen's browse of the network. */
    public smb.SmbSession browseSmb(ActivityPrinter.PrinterSession session) {
        // All four connection values are null here, unlike in addSmbFolder.
        return new smb.SmbSession((App) this.application, session, null, null, null, null).load();
    }

    /** The shares of a server (path) in a domain (host), signed in as the user given, if any. */
    public smb.SmbSession addSmbFolder(ActivityPrinter.PrinterSession session, String path, String host, String user, String password) {
        // user must be non-null. An empty user skips saving credentials, but the session is still
        // opened with the values given.
        if (!user.isEmpty()) {
            ((App) this.application).getWinAuthCredentials().saveCredentials(path, host, user, password);
        }
        return new smb.SmbSession((App) this.application, session, path, host, user, password).load();
    }

    /** The drivers for a printer, best first, each marked with how the search matched it. */
    public void findDrivers(Printer printer, java.util.function.Consumer<List> callback) {
        // "windows_shared" only labels the log; the query comes from the printer's own descriptor.
        requestDrivers("windows_shared", printer.createDescriptor(), result -> {
            List drivers = new ArrayList();
            for (Object found : result) {
                DriverInfo driver = (DriverInfo) ((Pair) found).getFirst();
                // Each DriverInfo is changed in place: type takes the ordinal of how it matched,
                // so callers see the match kind as a number.
                driver.type = ((DriverType) ((Pair) found).getSecond()).ordinal();
                drivers.add(driver);
            }
            callback.accept(drivers);
        });
    }

    public void discoverWifi(ActivityPrinter.PrinterSession session) {
        // Hands the session to the Wi-Fi search; the three methods below do the same for
        // Bluetooth, Wi-Fi Direct and USB.
        PrinterSearches.wifi((App) this.application, session);
    }

    public void discoverBluetooth(ActivityPrinter.PrinterSession session) {
        PrinterSearches.bluetooth((App) this.application, session);
    }

    public void discoverWifiDirect(ActivityPrinter.PrinterSession session) {
        PrinterSearches.wifiDirect((App) this.application, session);
    }

    public void discoverUsb(ActivityPrinter.PrinterSession session) {
        PrinterSearches.usb((App) this.application, session);
    }

    /** Installs every driver pack not yet up to date, one after the other. */
    public void downloadDrivers(ResultCallback callback) {
        PackManager packs = ((App) this.application).getLibraryLoader();
        // Only the first out-of-date pack is installed. When it finishes, this method runs again
        // and rescans from the start: with packs 2 and 4 outdated, it installs 2, rescans,
        // installs 4, rescans, then reports ok. A failed install ends the chain with its error,
        // and the percent restarts for each pack.
        for (String pack : DRIVER_PACKS) {
            if (!packs.isUpToDate(pack)) {
                installPack(pack, callback, () -> downloadDrivers(callback));
                return;
            }
        }
        // Reached only once every pack is current, which can happen on the first call.
        callback.onProgress(null, InitResult.ok());
    }

    /**
     * True only when all four driver packs are up to date.
     */
    public boolean hasDrivers() {
        PackManager packs = ((App) this.application).getLibraryLoader();
        for (String pack : DRIVER_PACKS) {
            if (!packs.isUpToDate(pack)) {
                return false;
            }
        }
        return true;
    }

    /**
     * True as soon as any pack reports an installed version of zero or more.
     */
    public boolean isDownloadingDrivers() {
        PackManager packs = ((App) this.application).getLibraryLoader();
        for (String pack : DRIVER_PACKS) {
            if (packs.getInstalledVersion(pack) >= 0) {
                return true;
            }
        }
        return false;
    }

    public Printer getCurrentPrinter() {
        return this.current;
    }

    /**
     * The live list: callers see later changes, and changes they make reach the manager, though
     * storage is written only on the next save.
     */
    public List<Printer> getPrinters() {
        return this.printers;
    }

    public EventDispatcher getEventDispatcher() {
        return this.events;
    }

    public TimeoutSettings getOptions() {
        return this.options;
    }

    public int getCopyLimit() {
        return this.options.getDiscoveryTimeout();
    }
}
