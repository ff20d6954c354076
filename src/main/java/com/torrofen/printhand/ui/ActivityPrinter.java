/*
 * Lets the user choose a kind of printer connection, runs the matching picker screen, finds a
 * driver for the printer picked, builds a Printer with it and makes that the current printer
 * before closing. A row click launches a picker. Its result either goes straight to finishWithJob
 * with a fixed driver, or goes through requestJobOrSearch, whose driver list can lead to prompts,
 * a driver-kind chooser and a manual driver screen. The requestGeneration counter goes up on each
 * cancel so that late search callbacks are dropped. Each static build method creates a printer's
 * identity through PrinterManager, and the matching fill method then attaches settings and
 * transports, so fill always follows build.
 */
package com.torrofen.printhand.ui;

import androidx.core.graphics.Insets;

import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.ViewCompat;

import app.printing.PrinterManager;
import app.printing.PrintSource;
import app.printing.TimeoutSettings;

import app.core.Printer;

import app.driver.impl.CloudDriverTask;
import app.driver.impl.JpegUploadDriver;
import app.driver.impl.NullDriverTask;

import app.target.IppPrintTarget;
import app.target.LpdPrintTarget;
import app.target.StarMicronicsTarget;
import app.target.PrideViaTarget;
import app.target.UsbTarget;
import app.target.UsbTlsTarget;
import app.target.WiFiDirectTarget;
import app.target.PrideViaSecureTarget;
import app.target.CloudTarget;
import app.target.PhonePrintTarget;
import app.target.GenericTarget;
import app.target.SmbTarget;
import app.target.BluetoothTarget;
import app.transport.Transport;
import app.target.BjnpTarget;
import app.target.IppTarget;
import app.target.RawTarget;

import app.check.VirtualPrinterCheck;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;

import app.menu.AlertDialogBuilder;
import app.menu.PrinterLookup;
import app.menu.arrayIds;
import app.menu.drawableIds;
import app.menu.layoutIds;
import app.menu.stringIds;
import app.menu.viewIds;

import app.diagnostics.AppLog;
import app.diagnostics.PrinterReachability;

import analytics.Analytics;

import app.printer.ui.PrinterItemView;

import app.support.PrintService2;

import com.torrofen.printhand.App;
import com.torrofen.printhand.BaseActivity;
import com.torrofen.printhand.BluetoothPrinterPickerActivity;
import com.torrofen.printhand.DriversActivity;
import com.torrofen.printhand.NetworkPrinterPickerActivity;
import com.torrofen.printhand.PrintHandNetworkPrinterPickerActivity;
import com.torrofen.printhand.PrintHandRemotePrinterPickerActivity;
import com.torrofen.printhand.PrintHandSettings;
import com.torrofen.printhand.PrinterTypeInfoDialog;
import com.torrofen.printhand.UsbPrinterPickerActivity;
import com.torrofen.printhand.WiFiDirectPrinterPickerActivity;
import com.torrofen.printhand.WindowsSharedPrinterPickerActivity;
import com.torrofen.printing.wifidirect.WiFiDirectPrinting;

import printer.discovery.PrinterDiscovery;

import printer.cloud.PrintApi;

import app.usb.LocalPrinters;

import app.smb.PrinterGroups;

import app.bluetooth.DriverSearch;

import kotlin.Pair;

import app.driver.DriverInfo;
import app.driver.DriverQuery;
import app.driver.DriverType;
import app.driver.PrinterUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ActivityPrinter extends BaseActivity {

    /**
     * Defers building a Printer until a driver is known. Each picker handler wraps its chosen
     * printer in a lambda of this type, and whichever step ends the driver search supplies the
     * DriverInfo to create it with.
     */
    private interface PrintJobFactory {
        Printer create(DriverInfo driverInfo);
    }

    /**
     * The app's document engine, set in onCreate. It creates printer identities, runs driver
     * searches and receives the finished printer in finishWithJob.
     */
    private PrinterManager jobService;
    /**
     * App settings, set in onCreate. They decide which printer rows appear and how a
     * generic-driver search result is handled.
     */
    private PrintHandSettings printerSettings;

    // Contract that yields a result at once without starting any activity.
    private final androidx.activity.result.ActivityResultLauncher fileLauncher =
            registerForActivityResult(new androidx.activity.result.contract.ActivityResultContract<Void, Object>() {
                // getSynchronousResult below returns a non-null result, so the Activity Result API
                // delivers that result at once and never starts this intent.
                @Override
                public Intent createIntent(Context context, Void input) {
                    return new Intent();
                }

                @Override
                public androidx.activity.result.contract.ActivityResultContract.SynchronousResult getSynchronousResult(Context context, Void input) {
                    // The wrapped object is non-null, so onGenericPrinterPicked always gets a
                    // result and goes on to build the print-to-file printer.
                    return new androidx.activity.result.contract.ActivityResultContract.SynchronousResult(new Object());
                }

                @Override
                public Object parseResult(int resultCode, Intent intent) {
                    // Runs only for an activity that was actually started, which this contract
                    // never causes.
                    return null;
                }
            }, result -> onGenericPrinterPicked(result));
    /**
     * Like every launcher here, this is registered as a field initializer because the Activity
     * Result API requires registration before the activity reaches the started state.
     */
    private final androidx.activity.result.ActivityResultLauncher businessLauncher =
            registerForActivityResult(new PrintHandRemotePrinterPickerActivity.PickerContract(),
                    result -> onBusinessPicked(result));
    private final androidx.activity.result.ActivityResultLauncher usbLauncher =
            registerForActivityResult(new UsbPrinterPickerActivity.PrinterPickerContract(),
                    result -> onUsbPicked(result));
    private final androidx.activity.result.ActivityResultLauncher bluetoothLauncher =
            registerForActivityResult(new BluetoothPrinterPickerActivity.PrinterPickerContract(),
                    result -> onBluetoothPicked(result));
    private final androidx.activity.result.ActivityResultLauncher wifiDirectLauncher =
            registerForActivityResult(new WiFiDirectPrinterPickerActivity.ResultContract(),
                    result -> onWiFiDirectPicked(result));
    private final androidx.activity.result.ActivityResultLauncher smbLauncher =
            registerForActivityResult(new WindowsSharedPrinterPickerActivity.PrinterResultContract(),
                    result -> onWindowsSharedPicked(result));
    private final androidx.activity.result.ActivityResultLauncher networkLauncher =
            registerForActivityResult(new NetworkPrinterPickerActivity.PickerContract(),
                    result -> connectNetworkPrinter(result));
    private final androidx.activity.result.ActivityResultLauncher printHandLauncher =
            registerForActivityResult(new PrintHandNetworkPrinterPickerActivity.PickerResultContract(),
                    result -> onRemotePicked(result));

    // The printer, driver and connection the options screen is setting up; a retry reuses them.
    public static Printer selectedPrinter;
    public static DriverInfo selectedDriver;
    public static Transport selectedConnection;

    // The printer, port and driver the older printer screens are setting up.
    public static model.PrinterInfo printer;
    public static ports.PrinterPort printerPort;
    public static model.PrinterRecord printerDriver;

    // The older printer screens' searches, kept while the app runs so a screen shows earlier results.
    public static PrinterSession wifiSession;
    public static PrinterSession bluetoothSession;
    public static PrinterSession wifiDirectSession;
    public static PrinterSession usbSession;

    public static PrinterSession smbPrinterSession;

    /**
     * One search of the older printer screens: the printers (and, browsing Windows shares, the
     * folders) it found, told to the screen's handler (0: printers, 4: folders, 2: done, 3: a
     * folder listed, 5: a sign-in needed).
     */
    public static class PrinterSession {
        /**
         * Replaced through attach when another screen takes over the search, so messages go to
         * whichever handler was set last.
         */
        private android.os.Handler handler;
        /**
         * Replaced rather than cleared on each update, so a list handed out earlier through a
         * getter keeps its contents.
         */
        private List printers = new ArrayList();
        private List folders = new ArrayList();
        private int serverCount;
        /**
         * Number of the latest listing. start raises it and deliverShares compares against it to
         * drop stale results.
         */
        private int listing;
        /**
         * The browse that last asked for a sign-in. setCredentials retries this browse, and a
         * later askCredentials replaces it.
         */
        private smb.SmbSession signIn;

        /**
         * Package-private, so screens outside the package get sessions through the static create
         * methods of the outer class.
         */
        PrinterSession(android.os.Handler handler) {
            this.handler = handler;
        }

        /** The screen shown now gets the messages. */
        public void attach(android.os.Handler handler) {
            this.handler = handler;
        }

        public void setHandler(android.os.Handler handler) {
            attach(handler);
        }

        public List getPrinters() {
            return printers;
        }

        public List getFolders() {
            return folders;
        }

        /** How many of the folders are servers. */
        public int getServerCount() {
            return serverCount;
        }

        /** A new search or listing; what an earlier listing finds later is dropped. */
        public synchronized int start() {
            // Fresh lists rather than cleared ones, so copies a screen already holds are not
            // emptied under it.
            printers = new ArrayList();
            folders = new ArrayList();
            serverCount = 0;
            // Example: start returns 3, then a new search calls start again and gets 4. If listing
            // 3 reports afterwards, deliverShares(3, ...) finds 3 != 4 and returns without
            // changing anything.
            return ++listing;
        }

        public void deliver(List found) {
            // One copy is kept for getPrinters and a separate copy travels in message 0, so the
            // handler and later callers of getPrinters never share one list.
            printers = new ArrayList(found);
            handler.obtainMessage(0, new ArrayList(found)).sendToTarget();
        }

        public void finish() {
            // Sends only the done signal; the printers themselves went out earlier through
            // deliver.
            handler.sendEmptyMessage(2);
        }

        /**
         * Synchronized with start on the same session, so the listing check and the updates below
         * cannot interleave with a new listing beginning.
         */
        public synchronized void deliverShares(int listing, List foundFolders, int servers, List foundPrinters) {
            if (listing != this.listing) {
                return;
            }
            folders = new ArrayList(foundFolders);
            serverCount = servers;
            // Messages go out in this order: folders (4), then printers (0) through deliver, then
            // listed (3). The handler therefore has both lists before the listing is reported
            // complete.
            handler.obtainMessage(4, new ArrayList(foundFolders)).sendToTarget();
            deliver(foundPrinters);
            handler.sendEmptyMessage(3);
        }

        public void askCredentials(smb.SmbSession browse) {
            // Stored so that the sign-in the user enters later reaches this browse through
            // setCredentials.
            signIn = browse;
            handler.sendEmptyMessage(5);
        }

        /** The sign-in given for the listing that asked (null: none). */
        public void setCredentials(String user, String password) {
            if (signIn != null) {
                // Only the browse that asked most recently is retried. If no browse has asked, the
                // credentials are ignored.
                signIn.retry(user, password);
            }
        }
    }

    /**
     * Each create method stores a new session in its static field, replacing any earlier one for
     * that kind of search, and returns it so the calling screen can keep a reference.
     */
    public static PrinterSession createPrinterSession(android.os.Handler handler) {
        return smbPrinterSession = new PrinterSession(handler);
    }

    public static PrinterSession createWifiSession(android.os.Handler handler) {
        return wifiSession = new PrinterSession(handler);
    }

    public static PrinterSession createBluetoothSession(android.os.Handler handler) {
        return bluetoothSession = new PrinterSession(handler);
    }

    public static PrinterSession createWifiDirectSession(android.os.Handler handler) {
        return wifiDirectSession = new PrinterSession(handler);
    }

    public static PrinterSession createUsbSession(android.os.Handler handler) {
        return usbSession = new PrinterSession(handler);
    }

    // Holds the job factory while the user picks a driver manually from DriversActivity.
    private PrintJobFactory pendingJobFactory = null;

    private final androidx.activity.result.ActivityResultLauncher driversLauncher =
            registerForActivityResult(new DriversActivity.PickDriverContract(), result -> onDriverChosen(result));

    private final View.OnClickListener printerClickListener = this::onPrinterTypeClicked;

    /**
     * Increments each time a driver search is cancelled.
     * Also used in onDriverListLoaded to verify the callback is current.
     */
    private int requestGeneration = 0;

    /**
     * Shows the info dialog with the row title, its info text and the resolved dialog title
     * string. The clicked view is not passed on.
     */
    private void showInfoDialog(String str, CharSequence charSequence, int i, View view) {
        PrinterTypeInfoDialog.companion.show(getSupportFragmentManager(), str, charSequence,
                getString(i));
    }

    @Override
    protected boolean shouldCenterContent() {
        return true;
    }

    /**
     * Callback of jobService.requestDrivers, started in requestJobOrSearch. The list is read as
     * pairs of DriverInfo and DriverType, and only the first entry counts. Example: generation 2
     * is captured, the user cancels so requestGeneration becomes 3, and this call then arrives
     * with i = 2 and returns without touching the screen.
     */
    private void onDriverListLoaded(int i, PrintJobFactory printJobFactory, DriverQuery driverQuery, List list) {
        // The finishing and destroyed checks stop dialogs from opening on a screen that is already
        // going away.
        if (isFinishing() || isDestroyed() || i != this.requestGeneration) {
            return;
        }
        // An empty list yields no pair, which leads to the no-driver dialog.
        Pair labelPair = list.isEmpty() ? null : (Pair) list.get(0);
        if (labelPair == null) {
            showNoDriverDialog(printJobFactory, driverQuery);
            return;
        }
        // A generic first match has three outcomes: without page range support it shows the
        // no-driver dialog, with confirmation enabled it asks the user, and otherwise it is used
        // at once. Any non-generic first match is used directly.
        if (labelPair.getSecond() == DriverType.GENERIC) {
            if (!this.printerSettings.isPageRangeSupported()) {
                showNoDriverDialog(printJobFactory, driverQuery);
            } else if (this.printerSettings.isGenericDriverConfirmationEnabled()) {
                showDriverUsePrompt(printJobFactory, driverQuery, (DriverInfo) labelPair.getFirst());
            } else {
                finishWithJob(printJobFactory, (DriverInfo) labelPair.getFirst());
            }
        } else {
            finishWithJob(printJobFactory, (DriverInfo) labelPair.getFirst());
        }
    }

    /**
     * Restores the Wi-Fi Direct printer info that {@link #fillWiFiDirectJob} stored in a
     * {@link Printer}'s comment, or returns null if it cannot be extracted.
     */
    public static WiFiDirectPrinting.PrinterInfo parseWiFiDirectJob(Printer job) {
        String comment = job.getComment();
        if (!"WiFiDirectNetwork".equals(job.getLocation()) || comment == null ||
                !comment.startsWith("wifidirect://")) return null;

        int queryStart = comment.indexOf('?');
        String name = Uri.decode(comment.substring("wifidirect://".length(),
                queryStart > 0 ? queryStart : comment.length()));
        // Without a '?' the rest of the comment is taken as the name, the passphrase stays null,
        // and the method returns null further down.
        String passphrase = null;
        if (queryStart > 0 && comment.startsWith("psk=", queryStart + 1)) passphrase =
                Uri.decode(comment.substring(queryStart + 1 + "psk=".length()));

        // Both parts are required. An empty name, or a query that does not start with "psk=",
        // gives null.
        if (name.isEmpty() || passphrase == null) return null;
        // A null identifier becomes an empty string. Description and display name are taken from
        // the printer as they are.
        return new WiFiDirectPrinting.PrinterInfo(name, job.identifier == null ? "" : job.identifier, job.description,
                passphrase, job.displayName);
    }

    /**
     * A print-to-file printer uses kind 11 with the single identity "printer_pdf" and empty
     * strings for the other three arguments.
     */
    private Printer createGenericJob(DriverInfo driverInfo) {
        Printer job = ((App) getApplication()).getDocumentEngine()
            .createPrinter(11, Collections.singleton("printer_pdf"),
                    "", "", "");
        fillGenericJob(job, driverInfo);
        return job;
    }

    /** Strips PDL and driver-type suffixes from a driver name. */
    static String stripDriverSuffix(String name) {
        // Null in gives null out. Otherwise the name is trimmed first so the end-anchored pattern
        // sees the real last word.
        if (name == null) return null;
        String result = name.trim();
        Pattern p = Pattern.compile(
                "\\s+(PCLmS|PCLm|PCL ?6|PCL ?5[ce]?|PCL ?XL|PCL|PS|PostScript|XPS|Class Driver|Type 4|Type 3|\\(v4\\)|v4)$",
                Pattern.CASE_INSENSITIVE);
        Matcher m;
        // Each pass removes one suffix until none matches, so stacked suffixes are all removed.
        // Example: "Office Laser PCL 6 PS" loses " PS" first and then " PCL 6", leaving "Office
        // Laser". Matching ignores case, so a lowercase "ps" is removed too.
        while ((m = p.matcher(result)).find()) {
            result = result.substring(0, m.start()).trim();
        }
        return result;
    }

    /**
     * Printing to a file skips the driver search. The job is built with a NullDriverTask factory,
     * wrapped as a driver with empty names.
     */
    private void onGenericPrinterPicked(Object result) {
        if (result != null) {
            finishWithJob(this::createGenericJob,
                    PrinterUtils.wrap(new NullDriverTask.Factory()).withNames("", ""));
        }
    }

    /**
     * Build, then fill: the identity is created first, and then it gets the SMB target with the
     * app's Windows sign-in.
     */
    private Printer createWindowsSharedJob(PrinterGroups.SharedPrinter printer, DriverInfo driverInfo) {
        Printer job = buildWindowsSharedJob(((App) getApplication()).getDocumentEngine(), printer);
        fillWindowsSharedJob(job, printer, ((App) getApplication()).getWinAuthCredentials(),
                driverInfo);
        return job;
    }

    /**
     * A null result means the picker returned nothing, and the screen stays as it is.
     */
    private void onWindowsSharedPicked(PrinterGroups.SharedPrinter printer) {
        if (printer != null) {
            requestJobOrSearch("windows_shared", d -> createWindowsSharedJob(printer, d),
                    windowsSharedPrinterInfo(printer));
        }
    }

    private Printer createRemoteJob(PrintService2.PrinterInfo2 printer, DriverInfo driverInfo) {
        Printer job = buildRemoteJob(((App) getApplication()).getDocumentEngine(), printer);
        fillRemotePrintHandJob(job, printer, driverInfo);
        return job;
    }

    /**
     * A network printer item goes through connectNetworkPrinter, like the network picker, and so
     * gets a driver search. A PrintHand printer item skips the search and uses a JpegUploadDriver
     * fake driver provider. Any other item, null included, does nothing.
     */
    private void onRemotePicked(PrintHandNetworkPrinterPickerActivity.PickerItem item) {
        if (item instanceof PrintHandNetworkPrinterPickerActivity.PickerItem.NetworkPrinterItem) {
            connectNetworkPrinter(((PrintHandNetworkPrinterPickerActivity.PickerItem.NetworkPrinterItem) item).getInfo());
        } else if (item instanceof PrintHandNetworkPrinterPickerActivity.PickerItem.PrinterItem) {
            PrintService2.PrinterInfo2 printerInfo =
                    ((PrintHandNetworkPrinterPickerActivity.PickerItem.PrinterItem) item).getPrinter();
            finishWithJob(d -> createRemoteJob(printerInfo, d),
                    PrinterUtils.wrap(new JpegUploadDriver.FakeDriverProvider(printerInfo)).withNames("", ""));
        }
    }

    /**
     * Called when DriversActivity returns. A picked driver finishes with the factory kept by
     * waitForDriver. A null result, or no kept factory, ends the searching state instead, which
     * also raises requestGeneration.
     */
    private void onDriverChosen(DriverInfo driverInfo) {
        if (driverInfo != null && pendingJobFactory != null) {
            finishWithJob(pendingJobFactory, driverInfo);
        } else {
            setSearching(false);
        }
        // Cleared on both paths, so a later manual pick cannot reuse this factory.
        pendingJobFactory = null;
    }

    private void onPrinterTypeClicked(View v) {
        // The tags are set by addPrinterTypeButton, and a tag with no match here does nothing.
        // Every launcher is launched with null input.
        String connectionType = (String) v.getTag();
        if (connectionType.equals("to_file")) {
            fileLauncher.launch(null);
        } else if (connectionType.equals("business")) {
            businessLauncher.launch(null);
        } else if (connectionType.equals("usb")) {
            usbLauncher.launch(null);
        } else if (connectionType.equals("bluetooth")) {
            bluetoothLauncher.launch(null);
        } else if (connectionType.equals("wifidirect")) {
            wifiDirectLauncher.launch(null);
        } else if (connectionType.equals("smb")) {
            smbLauncher.launch(null);
        } else if (connectionType.equals("wifi")) {
            networkLauncher.launch(null);
        } else if (connectionType.equals("ph_client")) {
            printHandLauncher.launch(null);
        }
    }

    private Printer createBusinessJob(PrintApi.Printer printer, DriverInfo driverInfo) {
        Printer job = buildBusinessJob(((App) getApplication()).getDocumentEngine(), printer);
        fillBusinessJob(job, printer, ((App) getApplication()).getDeviceInfo(), driverInfo);
        return job;
    }

    /**
     * Cloud printers skip the driver search. The driver is a CloudDriverTask factory built from
     * the device info and the chosen printer.
     */
    private void onBusinessPicked(PrintApi.Printer printer) {
        if (printer != null) {
            finishWithJob(d -> createBusinessJob(printer, d),
                    PrinterUtils.wrap(new CloudDriverTask.Factory(((App) getApplication()).getDeviceInfo(), printer))
                            .withNames("", ""));
        }
    }

    /**
     * fillUsbJob receives the app settings as its PrintSource and the engine's options as its
     * timeout settings.
     */
    private Printer createUsbJob(LocalPrinters.PrinterInfo printer, DriverInfo driverInfo) {
        Printer job = buildUsbJob(((App) getApplication()).getDocumentEngine(), printer);
        fillUsbJob(job, printer, getApplicationContext(), ((App) getApplication()).getAppSettings(),
                ((App) getApplication()).getDocumentEngine().getOptions(), driverInfo);
        return job;
    }

    private void onUsbPicked(LocalPrinters.PrinterInfo printer) {
        if (printer != null) {
            requestJobOrSearch("usb", d -> createUsbJob(printer, d), usbPrinterInfo(printer));
        }
    }

    private Printer createBluetoothJob(DriverSearch.PrinterInfo printer,
                                       DriverInfo driverInfo) {
        Printer job = buildBluetoothJob(((App) getApplication()).getDocumentEngine(), printer);
        fillBluetoothJob(job, printer, getApplicationContext(), driverInfo);
        return job;
    }

    private void onBluetoothPicked(DriverSearch.PrinterInfo printer) {
        if (printer != null) {
            requestJobOrSearch("bluetooth", d -> createBluetoothJob(printer, d),
                    bluetoothPrinterInfo(printer));
        }
    }

    private void onWiFiDirectPicked(WiFiDirectPrinting.PrinterInfo printer) {
        if (printer != null) {
            requestJobOrSearch("wifi_direct", d -> createWiFiDirectJob(printer, d),
                    wifiDirectPrinterInfo(printer));
        }
    }

    private Printer createWiFiDirectJob(WiFiDirectPrinting.PrinterInfo printer, DriverInfo driverInfo) {
        Printer job = buildWiFiDirectJob(((App) getApplication()).getDocumentEngine(), printer);
        fillWiFiDirectJob(job, printer, getApplicationContext(),
                ((App) getApplication()).getDocumentEngine().getOptions(), driverInfo);
        return job;
    }

    /**
     * The search screen's cancel button. It hides the progress, shows the rows again and raises
     * requestGeneration, so a search still running is ignored when it returns.
     */
    private void onCancelClicked(View v) {
        setSearching(false);
    }

    /**
     * After the fill, the printer's reachability is set to TRUE directly rather than checked.
     */
    private Printer createNetworkJob(PrinterDiscovery.DiscoveredPrinter printer, DriverInfo driverInfo) {
        Printer job = buildNetworkJob(((App) getApplication()).getDocumentEngine(), printer);
        fillNetworkJob(job, printer, getApplicationContext(),
                ((App) getApplication()).getDocumentEngine().getOptions(), driverInfo);
        PrinterReachability.updateStatus(job, Boolean.TRUE);
        return job;
    }

    private void onDriverResolved(int generation, DriverInfo info, PrintJobFactory printJobFactory, DriverQuery driverQuery) {
        // generation is the one captured in onDriverKindChosen.
        // A stale result is dropped after a cancel or once the screen is going away.
        if (isFinishing() || isDestroyed() || generation != this.requestGeneration) {
            return;
        }
        // A found driver finishes at once. A null lookup opens the manual driver screen through
        // waitForDriver with the same factory and query.
        if (info != null) {
            finishWithJob(printJobFactory, info);
        } else {
            waitForDriver(printJobFactory, driverQuery);
        }
    }

    /**
     * Runs on the worker thread started in onDriverKindChosen, so PrinterUtils.lookup stays off
     * the UI thread. Only handling the result is posted back through runOnUiThread.
     */
    private void resolveDriverInBackground(String driverKind, int generation, PrintJobFactory printJobFactory, DriverQuery driverQuery) {
        DriverInfo lookup = PrinterUtils.lookup(getApplicationContext(),
                this.printerSettings.getAddresses(), driverKind);
        runOnUiThread(() -> onDriverResolved(generation, lookup, printJobFactory,
                driverQuery));
    }

    /**
     * Handles a pick in the driver-kind chooser, where which indexes both arrays. Example: tapping
     * the second name gives which = 1, so kindValues[1] is the kind looked up and kindNames[1] is
     * logged.
     */
    private void onDriverKindChosen(String[] kindValues, String[] kindNames, PrintJobFactory printJobFactory, DriverQuery driverQuery, DialogInterface dialogInterface, int which) {
        // Captured on the UI thread before the worker starts, so a cancel during the lookup makes
        // its result stale.
        int generation = this.requestGeneration;
        // kindValues holds the values and kindNames the display names. Both come from resource arrays
        // that must be index-aligned with the names shown in the chooser.
        String driverKind = kindValues[which];
        AppLog.i("Print", "driver by kind: \"" + kindNames[which] + "\" -> " + driverKind);
        // Only the spinner is shown here; an AlertDialog item tap has already dismissed the
        // chooser.
        setProgressVisible(true);
        new Thread(() -> resolveDriverInBackground(driverKind, generation,
                printJobFactory, driverQuery)).start();
    }

    /**
     * Every dialog's cancel path ends in setSearching(false), which also makes any callback still
     * on its way stale.
     */
    private void onDriverDialogCancelled(DialogInterface dialogInterface, int which) {
        setSearching(false);
    }

    /**
     * The no-driver dialog's positive button opens the driver-kind chooser for the same printer.
     */
    private void onRetryAccepted(PrintJobFactory printJobFactory, DriverQuery driverQuery, DialogInterface dialogInterface, int i) {
        showDriverChooser(printJobFactory, driverQuery);
    }

    private void onNoDriverDismissed(DialogInterface dialogInterface, int i) {
        setSearching(false);
    }

    /**
     * The generic-driver prompt's neutral button opens the manual driver screen.
     */
    private void onDriverSearchRetry(PrintJobFactory printJobFactory, DriverQuery driverQuery) {
        waitForDriver(printJobFactory, driverQuery);
    }

    /**
     * Accepting the prompt uses the generic driver that the search found.
     */
    private void onDriverUseSelected(PrintJobFactory printJobFactory, DriverInfo driverInfo, DialogInterface dialogInterface, int i) {
        finishWithJob(printJobFactory, driverInfo);
    }

    private void onDriverSearchCancelled(DialogInterface dialogInterface, int i) {
        setSearching(false);
    }

    /**
     * The no-driver dialog's neutral button opens the manual driver screen.
     */
    private void onDriverUnavailableRetry(PrintJobFactory printJobFactory, DriverQuery driverQuery) {
        waitForDriver(printJobFactory, driverQuery);
    }

    /**
     * Shared start for pickers that need a driver. type names the connection for requestDrivers,
     * and query describes the printer for the search and for any manual pick.
     */
    private void requestJobOrSearch(String type, PrintJobFactory factory, DriverQuery query) {
        // If PrinterLookup.takePending returns a driver for this query, the job is built at once,
        // with no search and no progress shown.
        DriverInfo driver = PrinterLookup.takePending(query);
        if (driver != null) {
            finishWithJob(factory, driver);
            return;
        }
        try {
            setSearching(true);
            // Read after setSearching(true), which leaves the counter unchanged, so it equals
            // requestGeneration until the next cancel.
            int generation = requestGeneration;
            jobService.requestDrivers(type, query,
                    result -> onDriverListLoaded(generation, factory, query, result));
        } catch (Exception ex) {
            // A failure to start the search is only reported to Analytics.
            Analytics.reportError(ex);
        }
    }

    /**
     * The launcher's result carries only the DriverInfo, so the factory waits in pendingJobFactory
     * until onDriverChosen runs. A second call before any result replaces the kept factory.
     */
    private void waitForDriver(PrintJobFactory printJobFactory, DriverQuery driverQuery) {
        this.pendingJobFactory = printJobFactory;
        // The query goes to DriversActivity as the launcher's input.
        this.driversLauncher.launch(driverQuery);
    }

    private void connectNetworkPrinter(PrinterDiscovery.DiscoveredPrinter connectedHost) {
        // Null means the picker closed without a choice.
        if (connectedHost == null) return;
        requestJobOrSearch("network", d -> createNetworkJob(connectedHost, d),
                networkPrinterInfo(connectedHost));
    }

    /**
     * Starts this screen with no extras, so the USB picker does not open by itself.
     */
    public static void launch(Activity activity) {
        activity.startActivity(new Intent(activity, ActivityPrinter.class));
    }

    /**
     * Builds the search query from the discovered printer in constructor order: model, name, PDL,
     * command, the two flags, then uuid, alias and device URL.
     */
    public static DriverQuery networkPrinterInfo(PrinterDiscovery.DiscoveredPrinter p) {
        // The fifth argument is true only when the driver name is "t", in any case. The sixth is
        // true for IPP, or for PrideVia marked secure.
        return new DriverQuery(p.getModel(), p.getName(), p.getPdl(), p.getCommand(),
                "t".equalsIgnoreCase(p.getDriverName()),
                p.getIppDetails() != null || (p.getPrideViaInfo() != null && p.getPrideViaInfo().getIppPrinter()),
                p.getUuid(), p.getAlias(), p.getDeviceUrl());
    }

    /**
     * Name comes before model here. The driver-name flag is always false, the IPP flag comes from
     * the USB printer, and the URF value, port name and port settings fill the last three places.
     */
    public static DriverQuery usbPrinterInfo(LocalPrinters.PrinterInfo p) {
        return new DriverQuery(p.getName(), p.getModel(), null, p.getCommand(),
                false, p.isIpp(), p.getUrf(), p.getPortName(), p.getPortSettings());
    }

    /**
     * Only the first two places are filled. The first is the share's driver name with PDL and
     * driver-type endings removed; the second is the title, or the name when the title is null.
     */
    public static DriverQuery windowsSharedPrinterInfo(PrinterGroups.SharedPrinter p) {
        return new DriverQuery(stripDriverSuffix(p.getDriverName()),
                p.getTitle() != null ? p.getTitle() : p.getName(),
                null, null, false, false, null, null, null);
    }

    /**
     * The label and the display name from wifiDirectDisplayName; every other place is null or
     * false.
     */
    public static DriverQuery wifiDirectPrinterInfo(WiFiDirectPrinting.PrinterInfo p) {
        return new DriverQuery(p.getLabel(), wifiDirectDisplayName(p),
                null, null, false, false, null, null, null);
    }

    /**
     * Returns the first non-blank of token and label, trimmed. Otherwise it returns the name with
     * a leading "DIRECT-" plus two alphanumerics plus "-" removed. Example: with no token or
     * label, "DIRECT-4b-Hall Printer" gives "Hall Printer", while "DIRECT-abc-X" does not fit the
     * pattern and stays whole.
     */
    private static String wifiDirectDisplayName(WiFiDirectPrinting.PrinterInfo p) {
        if (p.getToken() != null && !p.getToken().isBlank()) return p.getToken().trim();
        if (p.getLabel() != null && !p.getLabel().isBlank()) return p.getLabel().trim();
        return p.getName().replaceFirst("^DIRECT-[0-9A-Za-z]{2}-", "").trim();
    }

    /**
     * Name and model are in the opposite order from networkPrinterInfo, and the port name and
     * settings fill the last two places.
     */
    public static DriverQuery bluetoothPrinterInfo(DriverSearch.PrinterInfo p) {
        return new DriverQuery(p.getName(), p.getModel(), null, null,
                false, false, null, p.getPortName(), p.getPortSettings());
    }

    // -- UI state ----------------------------------------------------------

    private void setSearching(boolean enabled) {
        // Turning searching off raises requestGeneration, and this is how every cancel and
        // dismissal makes late callbacks stale. Turning it on leaves the counter as it is.
        if (!enabled) requestGeneration += 1;
        // The progress container and the printer rows swap visibility: while one is shown, the
        // other is gone.
        findViewById(viewIds.progressContainer).setVisibility(enabled ? View.VISIBLE : View.GONE);
        setProgressVisible(enabled);
        findViewById(viewIds.content).setVisibility(enabled ? View.GONE : View.VISIBLE);
        // The cancel listener is set on every call, so it is in place the first time the progress
        // container shows.
        findViewById(viewIds.cancelButton).setOnClickListener(this::onCancelClicked);
    }

    private void setProgressVisible(boolean visible) {
        // INVISIBLE rather than GONE, so the spinner keeps its space in the layout while hidden.
        findViewById(viewIds.progressView).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Every successful path ends here. The factory builds the printer with the chosen driver, the
     * engine takes it as the current printer, the addition is reported and the screen closes.
     */
    private void finishWithJob(PrintJobFactory factory, DriverInfo d) {
        Printer job = factory.create(d);
        jobService.setCurrentPrinter(job);
        Analytics.reportPrinterAdded(this, job.describeType());
        finish();
    }

    /**
     * Hides only the spinner; the progress container keeps its current state behind the dialog.
     */
    private void showNoDriverDialog(PrintJobFactory printJobFactory, DriverQuery driverQuery) {
        setProgressVisible(false);
        // Back and outside taps cannot dismiss the dialog, so every exit goes through a button.
        // The neutral button has no listener in the builder; its action is attached afterwards
        // through BaseActivity.bindDialogButton.
        BaseActivity.bindDialogButton(this,
                new AlertDialogBuilder(this)
                        .setCancelable(false)
                        .setMessage(stringIds.driver_not_found)
                        .setPositiveButton(stringIds.choose_driver_type,
                                (dialog, which) -> onRetryAccepted(printJobFactory, driverQuery, dialog,
                                        which))
                        .setNeutralButton(stringIds.select_driver_manually, null)
                        .setNegativeButton(stringIds.cancel,
                                (dialog, which) -> onNoDriverDismissed(dialog, which))
                        .show(),
                DialogInterface.BUTTON_NEUTRAL, () -> onDriverUnavailableRetry(printJobFactory, driverQuery));
    }

    /**
     * The two arrays are read together and matched by index in onDriverKindChosen, so they must
     * have the same order and length.
     */
    private void showDriverChooser(PrintJobFactory printJobFactory, DriverQuery driverQuery) {
        String[] driverKindNames = getResources().getStringArray(arrayIds.driver_kind_names);
        String[] driverKindValues = getResources().getStringArray(arrayIds.driver_kind_values);
        // Not cancelable: choosing an item or pressing Cancel are the only ways out.
        new AlertDialogBuilder(this)
                .setCancelable(false)
                .setTitle(stringIds.choose_driver_type)
                .setItems(driverKindNames,
                        (dialog, which) -> onDriverKindChosen(driverKindValues, driverKindNames, printJobFactory,
                                driverQuery, dialog, which))
                .setNegativeButton(stringIds.cancel,
                        (dialog, which) -> onDriverDialogCancelled(dialog, which))
                .show();
    }

    /**
     * Shown when the search's first match is generic and confirmation is on. The buttons use that
     * driver, cancel, or open the manual driver screen, the last one attached through
     * bindDialogButton.
     */
    private void showDriverUsePrompt(PrintJobFactory printJobFactory, DriverQuery driverQuery, DriverInfo driverInfo) {
        setProgressVisible(false);
        BaseActivity.bindDialogButton(this,
                new AlertDialogBuilder(this)
                        .setCancelable(false)
                        .setMessage(stringIds.generic_driver_prompt)
                        .setPositiveButton(stringIds.use_generic_driver,
                                (dialog, which) -> onDriverUseSelected(printJobFactory, driverInfo,
                                        dialog, which))
                        .setNeutralButton(stringIds.select_driver_manually, null)
                        .setNegativeButton(stringIds.cancel,
                                (dialog, which) -> onDriverSearchCancelled(dialog, which))
                        .show(),
                DialogInterface.BUTTON_NEUTRAL, () -> onDriverSearchRetry(printJobFactory, driverQuery));
    }

    // -- Printer row construction -----------------------------------------

    private void populatePrinterTypes() {
        // Each row appears only when its setting is on. A row whose setting is off leaves its
        // container untouched.
        if (printerSettings.isNetworkPrintersEnabled()) {
            addPrinterTypeButton("wifi",
                    viewIds.wifiButton, drawableIds.ic_printer_network,
                    stringIds.printer_type_network, stringIds.printer_type_network_sub_1,
                    getString(stringIds.printer_type_network_info), stringIds.open_information_version_1);
        }
        if (printerSettings.isLocalPrintingEnabled()) {
            addPrinterTypeButton("ph_client",
                    viewIds.phClientButton, drawableIds.ic_printer_phclient,
                    stringIds.printer_type_phclient, stringIds.printer_type_phclient_sub,
                    getString(stringIds.printer_type_phclient_info), stringIds.open_information_version_2);
        }
        if (printerSettings.isBluetoothPrinterAvailable()) {
            addPrinterTypeButton("bluetooth",
                    viewIds.bluetoothButton, drawableIds.ic_printer_bluetooth,
                    stringIds.printer_type_bluetooth, stringIds.printer_type_bluetooth_sub,
                    getString(stringIds.printer_type_bluetooth_info), stringIds.open_information_version_3);
        }
        if (printerSettings.isWifiDirectPrinterEnabled()) {
            addPrinterTypeButton("wifidirect",
                    viewIds.wifiDirectButton, drawableIds.ic_printer_wifidirect,
                    stringIds.printer_type_wifidirect, stringIds.printer_type_wifidirect_sub,
                    getString(stringIds.printer_type_wifidirect_info), stringIds.open_information_version_4);
        }
        if (printerSettings.isUsbPrinterEnabled()) {
            addPrinterTypeButton("usb",
                    viewIds.usbButton, drawableIds.ic_printer_usb,
                    stringIds.printer_type_usb, stringIds.printer_type_usb_sub_1,
                    getString(stringIds.printer_type_usb_info), stringIds.open_information_version_5);
        }
        if (printerSettings.isWindowsSharedPrintersEnabled()) {
            addPrinterTypeButton("smb",
                    viewIds.smbButton, drawableIds.ic_printer_winshared,
                    stringIds.printer_type_winshared, stringIds.printer_type_winshared_sub_1,
                    getString(stringIds.printer_type_winshared_info), stringIds.open_information_version_6);
        }
        if (printerSettings.isPrintToFileEnabled()) {
            addPrinterTypeButton("to_file",
                    viewIds.toFileButton, drawableIds.ic_printer_to_file,
                    stringIds.printer_type_to_file, stringIds.printer_type_to_file_sub_1,
                    getString(stringIds.printer_type_to_file_info), stringIds.open_information_version_7);
        }
        if (printerSettings.isPrintHandRemotePrintersEnabled()) {
            // The business row's info text joins two HTML strings, converted with flag 0,
            // separated by a blank line.
            CharSequence printerTypeBusinessDescription = TextUtils.concat(
                    androidx.core.text.HtmlCompat.fromHtml(getString(stringIds.main_description_3), 0),
                    "\n\n", androidx.core.text.HtmlCompat.fromHtml(getString(stringIds.main_description_2), 0));
            addPrinterTypeButton("business",
                    viewIds.businessButton, drawableIds.ic_printer_business,
                    stringIds.printer_type_business, stringIds.printer_type_business_sub_1,
                    printerTypeBusinessDescription, stringIds.open_information_version_8);
        }
    }

    private void addPrinterTypeButton(String tag, int containerId, int iconRes, int titleRes,
                                      int subtitleRes, CharSequence infoText, int infoDialogTitleRes) {
        // Clearing the container first lets populatePrinterTypes run again, as
        // onConfigurationChanged does, without stacking duplicate rows.
        ViewGroup container = findViewById(containerId);
        container.removeAllViews();
        String title = getResources().getString(titleRes);
        PrinterItemView btn = new PrinterItemView(this, iconRes, title,
                "printer_type");
        // The tag is the connection type that onPrinterTypeClicked switches on.
        btn.setTag(tag);
        btn.setOnClickListener(printerClickListener);
        btn.setSubtitle(getString(subtitleRes));
        // title is captured here, so the info dialog shows the same string as the row.
        btn.setInfoClickListener(v -> showInfoDialog(title, infoText, infoDialogTitleRes, v));
        // Keep the row clear of system bars and display cutouts horizontally.
        ViewCompat.setOnApplyWindowInsetsListener(btn, (view, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            Insets cutout = insets.getInsets(WindowInsetsCompat.Type.displayCutout());
            // Each side takes the larger of the system bar and cutout insets. Example: a 0 px bar
            // beside an 80 px cutout gives 80 px of left padding. Top and bottom padding are kept.
            int left = Math.max(systemBars.left, cutout.left);
            int right = Math.max(systemBars.right, cutout.right);
            view.setPadding(left, view.getPaddingTop(), right, view.getPaddingBottom());
            // The insets are returned unconsumed, so other views still receive them.
            return insets;
        });
        container.addView(btn);
    }

    /**
     *
     * @param job to receive the result
     * @param host from where to get data
     * @param context context
     * @param timeoutSettings timeout settings
     * @param info possible driver if requested by user
     */
    public static void fillNetworkJob(Printer job, PrinterDiscovery.DiscoveredPrinter host, Context context,
                                      TimeoutSettings timeoutSettings, DriverInfo info) {
        // Each host attribute that is present becomes one settings entry, and absent ones leave
        // their key out. The driver name is stored under "Color" and the uuid under "URF".
        var settings = new HashMap<String, String>();
        if (host.getCommand() != null) settings.put("usb_CMD", host.getCommand());
        if (host.getUuid() != null) settings.put("URF", host.getUuid());
        if (host.getPdl() != null) settings.put("pdl", host.getPdl());
        if (host.getDriverName() != null) settings.put("Color", host.getDriverName());
        if (host.getAlias() != null) settings.put("portName", host.getAlias());
        if (host.getDeviceUrl() != null) settings.put("portSettings", host.getDeviceUrl());

        var targets = new ArrayList<Transport>();
        // The check reads the job's display name and description, which were set when build
        // created the job, so build must run before this method.
        if (VirtualPrinterCheck.isVirtual(job.displayName, job.description)) {
            targets.add(new StarMicronicsTarget());
        } else {
            // One target is added per protocol the host reports, in a fixed order: BJNP, RAW, IPP,
            // LPD, WSD, PrideVia.
            if (host.getBjnpInfo() != null) {
                // Every address-based target sends to host.getCommunicateAddress(). The IPP target
                // also receives the host name, the external cache directory and the context.
                targets.add(new BjnpTarget(host.getCommunicateAddress(), host.getBjnpInfo(), timeoutSettings.bjnpTimeout));
            }
            if (host.getRawInfo() != null) {
                targets.add(new RawTarget(host.getCommunicateAddress(), host.getRawInfo(), timeoutSettings.rawTimeout));
            }
            if (host.getIppDetails() != null) {
                targets.add(new IppTarget(host.getCommunicateAddress(), host.getHost(), host.getIppDetails(), timeoutSettings.ippTimeout, context.getExternalCacheDir(), context));
            }
            if (host.getLpdInfo() != null) {
                targets.add(new LpdPrintTarget(host.getCommunicateAddress(), host.getLpdInfo(), timeoutSettings.lpdTimeout));
            }
            if (host.getWsdInfo() != null) {
                targets.add(new IppPrintTarget(host.getCommunicateAddress(), host.getWsdInfo(), timeoutSettings.wprtTimeout, context.getExternalCacheDir()));
            }
            if (host.getPrideViaInfo() != null) {
                if (host.getPrideViaInfo().getIppPrinter()) {
                    // PrideVia timeouts are read through a method reference on each use, not copied
                    // once.
                    targets.add(new PrideViaSecureTarget(host.getCommunicateAddress(), host.getPrideViaInfo(), timeoutSettings::getPrideViaTimeout, context));
                } else {
                    targets.add(new PrideViaTarget(host.getCommunicateAddress(), host.getPrideViaInfo(), timeoutSettings::getPrideViaTimeout, context));
                }
            }
        }

        // setup receives the transports in the order they were added.
        job.setup(settings, targets, info);
        if (job.kind == 6) {
            String prefix, host_;
            // Only the first transport is read. Its name picks both the URI scheme and the cast
            // used to read its address, port and path.
            switch (targets.get(0).name) {
                case "BJNP":
                    prefix = "bjnp://";
                    host_ = ((BjnpTarget) targets.get(0)).host + ":" + ((BjnpTarget) targets.get(0)).bjnpInfo.getPort();
                    break;
                case "LPD":
                    prefix = "lpd://";
                    host_ = ((LpdPrintTarget) targets.get(0)).address + ":" + ((LpdPrintTarget) targets.get(0)).info.getPort() + "/" + ((LpdPrintTarget) targets.get(0)).info.getPath();
                    break;
                case "IPP":
                    prefix = "ipp://";
                    host_ = ((IppTarget) targets.get(0)).address + ":" + ((IppTarget) targets.get(0)).info.getPort() + "/" + ((IppTarget) targets.get(0)).info.getPath();
                    break;
                case "WPRT":
                    prefix = "wprt://";
                    host_ = ((IppPrintTarget) targets.get(0)).host + ":" + ((IppPrintTarget) targets.get(0)).printerTarget.getPort() + "/" + ((IppPrintTarget) targets.get(0)).printerTarget.getPath();
                    break;
                case "RAW":
                    prefix = "raw://";
                    host_ = ((RawTarget) targets.get(0)).address + ":" + ((RawTarget) targets.get(0)).info.getPort();
                    break;
                // A target name not listed leaves both the prefix and the address empty, so the
                // comment is empty while the location still gets the name.
                default:
                    prefix = "";
                    host_ = "";
            }
            job.setLocation(targets.get(0).name);
            job.setComment(prefix + host_);
        }
    }

    /**
     *
     * @param job to receive the result
     * @param host from where to get data
     * @param info possible driver if requested by user
     */
    public static void fillRemotePrintHandJob(Printer job, PrintService2.PrinterInfo2 host, DriverInfo info) {
        // A PrintHand remote printer gets no settings and a single PhonePrintTarget; host is not
        // read here.
        var settings = new HashMap<String, String>();

        var targets = new ArrayList<Transport>();
        targets.add(new PhonePrintTarget());

        job.setup(settings, targets, info);
    }

    public static void fillBusinessJob(Printer job, PrintApi.Printer host, PrintApi.ClientInfo deviceInfo,
                                       DriverInfo info) {
        // The cloud printer gets empty settings and a single CloudTarget; host and deviceInfo are
        // not read here.
        HashMap<String, String> settings = new HashMap<>();
        ArrayList<Transport> targets = new ArrayList<>();
        targets.add(new CloudTarget());
        job.setup(settings, targets, info);
    }

    /**
     * Collects an identity string for each discovery source and protocol the host reports, then
     * creates the printer with kind 0, or with kind 6 when no source gave one. The Set drops exact
     * duplicates.
     */
    public static Printer buildNetworkJob(PrinterManager jobService, PrinterDiscovery.DiscoveredPrinter host) {
        int kind = 0;
        Set<String> subjects = new HashSet<>();

        // mDNS identities join the service and server names, then add one suffix per protocol
        // found.
        if (host.getMdnsDetails() != null) {
            String basicId = "bonjour_" + host.getMdnsDetails().getServiceName() + "_" + host.getMdnsDetails().getServerName();
            if (host.getLpdInfo() != null) subjects.add(basicId + "._printer._tcp.local.");
            if (host.getRawInfo() != null) subjects.add(basicId + "._pdl-datastream._tcp.local.");
            if (host.getIppDetails() != null) subjects.add(basicId + "._ipp._tcp.local.");
            if (host.getBjnpInfo() != null) subjects.add(basicId + "._canon-bjnp1._tcp.local.");
        }
        if (host.getSnmpDetails() != null) {
            String basicId = "snmp_" + host.getSnmpDetails().getIpAddress();
            // The resolved name is appended only when it differs from the IP, so a name equal to
            // the address is not repeated.
            if (host.getSnmpDetails().getIpAddressName() != null &&
                !host.getSnmpDetails().getIpAddressName().equals(host.getSnmpDetails().getIpAddress())) {
                basicId += "_" + host.getSnmpDetails().getIpAddressName();
            }
            if (host.getLpdInfo() != null) subjects.add(basicId + "._printer._tcp.local.");
            if (host.getRawInfo() != null) subjects.add(basicId + "._pdl-datastream._tcp.local.");
            if (host.getIppDetails() != null) subjects.add(basicId + "._ipp._tcp.local.");
        }
        if (host.getBjnpDetails() != null) {
            // The MAC string needs at least six characters. The first six are dropped and six
            // zeros appended. Example: "AABBCCDDEEFF" gives "DDEEFF000000", which is joined with
            // the model.
            String id = host.getBjnpDetails().getMacAddress().substring(6) + "000000";
            subjects.add("bjnp_" + id + "_" + host.getModel() + "._canon-bjnp1._tcp.local.");
        }
        if (host.getWsdDetails() != null) {
            String mfg, model;
            String rawName = host.getWsdDetails().getWsdName();
            // The WSD name is split into maker and model at the first "(", "[", " _" or " - ",
            // checked in that order. The bracket forms count only when the name also ends with the
            // closing bracket. With none of these, the whole name is the model and the maker is
            // null.
            if (rawName.contains("(") && rawName.endsWith(")")) {
                int index = rawName.indexOf("(");
                mfg = rawName.substring(0, index).trim();
                model = rawName.substring(index + 1, rawName.length() - 1).trim();
            } else if (rawName.contains("[") && rawName.endsWith("]")) {
                int index = rawName.indexOf("[");
                mfg = rawName.substring(0, index).trim();
                model = rawName.substring(index + 1, rawName.length() - 1).trim();
            } else if (rawName.contains(" _")) {
                int index = rawName.indexOf(" _");
                mfg = rawName.substring(0, index).trim();
                model = rawName.substring(index + 2).trim();
            } else if (rawName.contains(" - ")) {
                int index = rawName.indexOf(" - ");
                mfg = rawName.substring(0, index).trim();
                model = rawName.substring(index + 3).trim();
            } else {
                mfg = null;
                model = rawName;
            }
            // A one-word maker beside a multi-word model are swapped. Example: "Acme (Laser 100)"
            // splits into "Acme" and "Laser 100" and is then swapped, giving "wprt_Acme_Laser
            // 100._wprt._tcp.local.".
            if (mfg != null && !mfg.contains(" ") && model.contains(" ")) {
                String x = mfg;
                mfg = model;
                model = x;
            }
            // A null maker falls back to host.getModel().
            subjects.add("wprt_" + model + "_" + (mfg == null ? host.getModel() : mfg) + "._wprt._tcp.local.");
        }

        if (host.getPrideViaDetails() != null) {
            String serial = host.getPrideViaDetails().getPrideViaSerialNumber();
            // A missing or empty serial is replaced with the host and PrideVia index, or 0 when
            // there is no PrideVia info.
            if (serial == null || serial.isEmpty()) {
                serial = "pridevia_" + host.getHost() + "_" + ((host.getPrideViaInfo() != null) ? host.getPrideViaInfo().getIndex() : 0);
            }
            // Example: serial "S1", upid "U" and uvid "V" on an IPP device give
            // "S1_U_V_._ipp._tpl.local.".
            subjects.add(serial + "_" + host.getPrideViaDetails().getUpid() + "_" + host.getPrideViaDetails().getUvid() + "_" + (host.getPrideViaDetails().getIppPrinter() ? "._ipp" : "._pdl-datastream") + "._tpl.local.");
        }

        // With no identity so far, a virtual printer gets one built from its address and name. Any
        // other printer gets time-based ones, one per protocol found. Both paths request kind 6.
        if (subjects.isEmpty() && VirtualPrinterCheck.isVirtual(host.getName(), host.getModel())) {
            subjects.add("TCP:" + host.getCommunicateAddress() + "_" + host.getName());
            kind = 6;
        } else if (subjects.isEmpty()) {
            // Uses the current time in milliseconds. If the host reports none of the five
            // protocols, the set stays empty.
            String uniqueId = String.valueOf(System.currentTimeMillis());
            if (host.getLpdInfo() != null) subjects.add(uniqueId + "._printer._tcp.local.");
            if (host.getRawInfo() != null) subjects.add(uniqueId + "._pdl-datastream._tcp.local.");
            if (host.getIppDetails() != null) subjects.add(uniqueId + "._ipp._tcp.local.");
            if (host.getBjnpInfo() != null) subjects.add(uniqueId + "._canon-bjnp1._tcp.local.");
            if (host.getWsdInfo() != null) subjects.add(uniqueId + "._wprt._tcp.local.");
            kind = 6;
        }

        Printer result = jobService.createPrinter(kind, subjects, host.getName(), host.getHost(), host.getModel());
        return result;
    }

    public static Printer buildRemoteJob(PrinterManager jobService, PrintService2.PrinterInfo2 host) {
        // The identity combines the printer id with the host's service name, so the same id on two
        // hosts stays distinct.
        Printer result = jobService.createPrinter(5, Collections.singleton(host.getId() + "@" + host.getHost().getServiceName()), host.getTitle(), host.getHost().getServerName(), "");
        return result;
    }

    public static Printer buildBusinessJob(PrinterManager jobService, PrintApi.Printer host) {
        // The cloud printer's id alone is its identity, followed by title, owner and an empty last
        // argument.
        Printer result = jobService.createPrinter(8, Collections.singleton(host.getId()), host.getTitle(), host.getOwner(), "");
        return result;
    }

    /**
     *
     * @param job to update
     * @param host from where to get data
     * @param context to use
     * @param timeoutSettings to use
     * @param info drivers info
     */
    public static void fillUsbJob(Printer job, LocalPrinters.PrinterInfo host, Context context,
                                  PrintSource printSource, TimeoutSettings timeoutSettings,
                                  DriverInfo info) {

        // Uses the same settings keys as the network fill, here taken from the USB printer's
        // command, URF value and port fields.
        var settings = new HashMap<String, String>();
        if (host.getCommand() != null) settings.put("usb_CMD", host.getCommand());
        if (host.getUrf() != null) settings.put("URF", host.getUrf());
        if (host.getPortName() != null) settings.put("portName", host.getPortName());
        if (host.getPortSettings() != null) settings.put("portSettings", host.getPortSettings());

        var targets = new ArrayList<Transport>();
        // The hooks read the print source's active state and the USB timeout on each call, rather
        // than copying them once here.
        var usbTimeouts = new UsbTarget.Hooks() {
            @Override
            public boolean isActive() {
                return printSource.isActive();
            }

            @Override
            public int getTimeout() {
                return timeoutSettings.getUsbTimeout();
            }
        };
        Transport target;
        // A virtual printer gets a StarMicronicsTarget. Otherwise an IPP USB printer gets a
        // UsbTlsTarget and any other gets a UsbTarget. Exactly one target is added.
        if (VirtualPrinterCheck.isVirtual(job.displayName, job.description)) {
            target = new StarMicronicsTarget();
        } else {
            if (host.isIpp()) {
                target = new UsbTlsTarget(context, usbTimeouts, host);
            } else {
                target = new UsbTarget(context, usbTimeouts, host);
            }
        }
        targets.add(target);
        job.setup(settings, targets, info);
    }

    public static Printer buildUsbJob(PrinterManager jobService, LocalPrinters.PrinterInfo host) {
        // Example: vendor 1234, product 5678 and serial "S1" without IPP give
        // "1234_5678_S1._pdl-datastream._usb.local.". An empty name is shown as "USB Printer". The
        // vendor id is passed as a string, and the unchanged name goes last.
        Printer result = jobService.createPrinter(4, Collections.singleton(host.getVendorId() + "_" + host.getProductId() + "_" + host.getSerialNumber() + (host.isIpp() ? "._ipp" : "._pdl-datastream") + "._usb.local."), host.getName().isEmpty() ? "USB Printer" : host.getName(), String.valueOf(host.getVendorId()), host.getName());
        return result;
    }

    public static void fillBluetoothJob(Printer job, DriverSearch.PrinterInfo host, Context context,
                                        DriverInfo info) {
        var settings = new HashMap<String, String>();
        if (host.getPortName() != null) settings.put("portName", host.getPortName());
        if (host.getPortSettings() != null) settings.put("portSettings", host.getPortSettings());
        ArrayList<Transport> targets = new ArrayList<>();
        // As with USB, the virtual check reads the names that buildBluetoothJob set, so build must
        // come first.
        if (VirtualPrinterCheck.isVirtual(job.displayName, job.description)) {
            targets.add(new StarMicronicsTarget());
        } else {
            targets.add(new BluetoothTarget(context, host));
        }
        job.setup(settings, targets, info);
    }

    public static Printer buildBluetoothJob(PrinterManager jobService, DriverSearch.PrinterInfo host) {
        // The model serves as both the identity stem and the display name; the address and name
        // follow.
        Printer result = jobService.createPrinter(1, Collections.singleton(host.getModel() + "._pdl-datastream._bluetooth.local."), host.getModel(), host.getAddress(), host.getName());
        return result;
    }

    public static void fillWiFiDirectJob(Printer job, WiFiDirectPrinting.PrinterInfo host, Context context,
                                         TimeoutSettings timeoutSettings, DriverInfo info) {
        var settings = new HashMap<String, String>();
        var targets = new ArrayList<Transport>();
        // The timeout is passed as a method reference, so the target reads it when needed rather
        // than getting a copy now.
        targets.add(new WiFiDirectTarget(context, host, timeoutSettings::getWifiDirectTimeout));
        job.setup(settings, targets, info);

        // Store the passphrase as a URI in the comment so that parseWiFiDirectJob can restore the printer later
        if (host.hasPassphrase()) {
            // Without a passphrase, location and comment are not written here, so
            // parseWiFiDirectJob cannot restore the printer from this call.
            job.setLocation("WiFiDirectNetwork");
            // Both parts are URI-encoded, so a '?' in the SSID cannot be taken for the start of
            // the query. parseWiFiDirectJob decodes them.
            job.setComment("wifidirect://" + Uri.encode(host.getSsid()) + "?psk=" + Uri.encode(host.getPassphrase()));
        }
    }

    public static Printer buildWiFiDirectJob(PrinterManager jobService, WiFiDirectPrinting.PrinterInfo host) {
        // The display name follows the same rule as wifiDirectDisplayName in the driver query, so
        // the printer and the search show the same name.
        Printer result = jobService.createPrinter(12, Collections.singleton(host.getName() + "._pdl-datastream._wifidirect.local."), wifiDirectDisplayName(host), host.getAddress(), host.getLabel());
        return result;
    }

    public static void fillGenericJob(Printer job, DriverInfo info) {
        var settings = new HashMap<String, String>();
        var targets = new ArrayList<Transport>();
        // A print-to-file printer gets no settings and a single GenericTarget.
        targets.add(new GenericTarget());
        job.setup(settings, targets, info);
    }


    public static void fillWindowsSharedJob(Printer job, PrinterGroups.SharedPrinter host,
                                            PrinterGroups.PrinterService winCreds, DriverInfo info) {
        var settings = new HashMap<String, String>();
        var targets = new ArrayList<Transport>();
        // The SMB target gets the share together with the Windows sign-in that
        // createWindowsSharedJob passes from the app.
        targets.add(new SmbTarget(host, winCreds));
        job.setup(settings, targets, info);
    }

    public static Printer buildWindowsSharedJob(PrinterManager jobService, PrinterGroups.SharedPrinter host) {
        String shareName = "";
        try {
            shareName = URLEncoder.encode(host.getName(), "UTF-8");
        } catch (UnsupportedEncodingException ignore) {
        }
        Printer result = jobService.createPrinter(3, Collections.singleton("smb://" + host.getHost() + "/" + shareName + "/"), host.getName(), host.getHost(), host.getDriverName());
        return result;
    }

    /**
     * Intent that opens this screen and starts USB printer selection right away.
     */
    public static Intent createStartIntent(Context context) {
        // onCreate reads this extra and launches the USB picker only on a fresh start.
        return new Intent(context, ActivityPrinter.class)
                .putExtra("start_with_usb", true);
    }

    // ── BaseActivity overrides ───────────────────────────────────────────────

    @Override
    protected boolean isWideLayout() {
        return true;
    }

    // ── Lifecycle ───────────────────────────────────────────────────────────

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The rows are rebuilt after a configuration change. Each container is cleared first, so
        // nothing is duplicated.
        populatePrinterTypes();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById here or in populatePrinterTypes.
        setContentView(layoutIds.layout_printer);
        setupToolbar((Toolbar) findViewById(viewIds.toolbar));
        setTitle(stringIds.title_activity_printer);
        // A null savedInstanceState means a fresh start, so a recreated screen does not open the
        // USB picker a second time.
        if (savedInstanceState == null && getIntent().getBooleanExtra("start_with_usb", false)) {
            usbLauncher.launch(null);
        }
        // Keep the content above the system bars at the bottom.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(viewIds.content), (view, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            // Only the bottom padding follows the system bar insets; the other sides keep the
            // layout's values.
            view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), systemBars.bottom);
            return insets;
        });

        // Both fields must be set before populatePrinterTypes, which reads printerSettings, and
        // before any picker result builds a job.
        jobService = ((App) getApplication()).getDocumentEngine();
        printerSettings = ((App) getApplication()).getAppSettings();

        populatePrinterTypes();
    }
}
