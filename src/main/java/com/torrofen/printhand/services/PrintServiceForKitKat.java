/*
 * Android print service that lists the app's saved, current and discovered printers in the system
 * print dialog and hands each queued job to the app's own preview screen. The discovery session
 * keeps a map from PrinterId to Printer. That map is fed by the saved list and by network,
 * Bluetooth and USB discovery results, which arrive through a handler. A printer is published with
 * capabilities only when it equals the PrinterManager's current printer. Tracking any other known
 * printer sends the user to a setup screen, and a "printer_setup" broadcast then republishes the
 * current printer. From Android 10 on, screens are offered through a notification instead of being
 * started directly.
 */
package com.torrofen.printhand.services;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.print.PrintAttributes;
import android.print.PrinterCapabilitiesInfo;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.printservice.PrintJob;
import android.printservice.PrintService;
import android.printservice.PrinterDiscoverySession;

import com.torrofen.printhand.App;
import com.torrofen.printhand.R;
import com.torrofen.printhand.Utils;
import com.torrofen.printhand.ui.ActivityPreviewFilesPDFProxy;
import com.torrofen.printhand.ui.ActivityPrinter;
import com.torrofen.printhand.ui.phone.ActivitySetupPrinterFromService;
import com.torrofen.printservice.DiscoveryCallback;
import com.torrofen.printservice.core.printerparameters.Paper;
import com.torrofen.printservice.Printer;
import com.torrofen.printservice.PrinterOption;
import com.torrofen.printservice.PrinterOptionValue;
import com.torrofen.printservice.PrinterManager;
import com.torrofen.printservice.Result;

import common.util.log.ErrorLog;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

@SuppressLint("NewApi")
public class PrintServiceForKitKat extends PrintService {

    /**
     * Posts a high-importance notification that opens the given intent when tapped, creating the
     * "default" channel on first use. The fixed id 1 makes each call replace the previous
     * notification, and request code 0 with FLAG_UPDATE_CURRENT makes the shared PendingIntent
     * carry the newest intent's extras.
     */
    private void showNotification(int titleResId, int textResId, Intent action) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager.getNotificationChannel("default") == null) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    "default", getString(R.string._default), NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(notificationChannel);

        }
        notificationManager.notify(1,
                new Notification.Builder(getApplicationContext(), "default")
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(R.drawable.ic_print_notification)
                    .setContentTitle(getString(titleResId))
                    .setContentText(getString(textResId))
                    .setLocalOnly(true)
                    .setAutoCancel(true)
                    .setOngoing(true)
                    .setContentIntent(PendingIntent.getActivity(getApplicationContext(), 0, action, PendingIntent.FLAG_UPDATE_CURRENT))
                    .build()
        );
    }

    @Override
    protected PrinterDiscoverySession onCreatePrinterDiscoverySession() {
        return new PrinterDiscoverySession() {

            // Created on the thread that builds the session, so discovery results posted to it
            // update the printers map on that thread.
            private final Handler handler = new Handler();
            // Keyed by an id built from the printer name, so two printers with the same name share
            // one entry and the later object wins.
            private final HashMap<PrinterId, Printer> printers = new HashMap<>();

            // With active set, the printer gets capabilities: the media sizes of the first option
            // whose id contains "paper" (the break stops after it), one 300x300 dpi resolution,
            // color and monochrome with color as the default, and zero minimum margins. Otherwise
            // it is listed idle with no capabilities.
            private void publishPrinter(PrinterId printerId, Printer printer, boolean active) {
                PrinterInfo.Builder builder = new PrinterInfo.Builder(printerId, describePrinter(printer), PrinterInfo.STATUS_IDLE);

                if (active) {
                    PrinterCapabilitiesInfo.Builder capabilities = new PrinterCapabilitiesInfo.Builder(printerId);

                    List<PrinterOption> options = printer.getOptions();
                    for (PrinterOption option : options) {
                        if (option.getId().contains("paper")) {
                            PrinterOptionValue defaultMedia = printer.getOptionValue(option);
                            List<PrinterOptionValue> availableMedias = printer.getOptionValues(option);
                            for (PrinterOptionValue availableMedia : availableMedias) {
                                Paper paperSize = (Paper) availableMedia;
                                String id = paperSize.getId();
                                String name = Utils.getPaperName(PrintServiceForKitKat.this, paperSize);
                                int widthMils = paperSize.width;
                                int heightMils = paperSize.height;
                                // Sizes with an empty id or name or a non-positive dimension are
                                // skipped, because MediaSize rejects those.
                                if (id != null && id.length() > 0 && name != null && name.length() > 0 && widthMils > 0 && heightMils > 0) {
                                    // The stored size is treated as 1/72-inch units and converted
                                    // to the thousandths of an inch that MediaSize takes, e.g. 612
                                    // x 792 becomes 8500 x 11000. The size whose id matches the
                                    // printer's current paper value is marked as the default.
                                    capabilities.addMediaSize(new PrintAttributes.MediaSize(id, name, (widthMils * 1000) / 72, (heightMils * 1000) / 72), id.equals(defaultMedia.getId()));
                                }
                            }
                            break;
                        }
                    }
                    capabilities.addResolution(new PrintAttributes.Resolution("default", "default", 300, 300), true);
                    capabilities.setColorModes(PrintAttributes.COLOR_MODE_MONOCHROME | PrintAttributes.COLOR_MODE_COLOR, PrintAttributes.COLOR_MODE_COLOR);
                    capabilities.setMinMargins(PrintAttributes.Margins.NO_MARGINS);

                    builder.setCapabilities(capabilities.build());
                }

                // Adding an id the session already knows replaces its earlier info, which is how a
                // printer first listed without capabilities later gains them.
                addPrinters(Collections.singletonList(builder.build()));
            }

            // Builds the dialog label as the name plus a connection-type string. Type codes 0, 5,
            // 6, 7, 9 and 10 map to the Wi-Fi string, 1 to Bluetooth and 4 to USB.
            private String describePrinter(Printer printer) {
                String type = null;
                switch (printer.getType()) {
                    case 0: type = getString(R.string.nearby_wifi_printers); break;
                    case 1: type = getString(R.string.nearby_bluetooth_printers); break;
                    case 4: type = getString(R.string.usb_printers); break;
                    case 5:
                    case 6:
                    case 7:
                    case 9:
                    case 10:
                        type = getString(R.string.nearby_wifi_printers);
                        break;
                }
                return printer.getName() + " (" + type + ")";
            }

            // Each printer in the batch is stored, replacing any earlier object with the same id.
            // Only ids not yet in the map are announced, so repeated discovery hits do not resend
            // the same printers.
            private void addDiscoveredPrinters(List<Printer> printerList) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        List<PrinterInfo> printerInfos = new ArrayList<>();
                        for (Printer printer : printerList) {
                            PrinterId printerId = generatePrinterId(printer.getName());
                            if (!printers.containsKey(printerId)) {
                                printerInfos.add(new PrinterInfo.Builder(printerId, describePrinter(printer), PrinterInfo.STATUS_IDLE).build());
                            }
                            printers.put(printerId, printer);
                        }
                        addPrinters(printerInfos);
                    }

                });
            }

            private final DiscoveryCallback discoveryCallback = new DiscoveryCallback() {

                @Override
                public void start() {
                }

                @Override
                public void printerFound(List<Printer> printerList) {
                    addDiscoveredPrinters(printerList);
                }

                @Override
                public void finish(Result result) {
                }

            };

            // When a "printer_setup" broadcast arrives, the PrinterManager's current printer is
            // stored and republished with capabilities.
            private final BroadcastReceiver setupReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    if ("printer_setup".equals(intent.getAction())) {
                        Printer printer = ((App) context.getApplicationContext()).getPrinterManager().getCurrentPrinter();
                        if (printer != null) {
                            PrinterId printerId = generatePrinterId(printer.getName());
                            printers.put(printerId, printer);
                            publishPrinter(printerId, printer, true);
                        }
                    }
                }

            };

            @Override
            public void onDestroy() {
                // The receiver is registered only when discovery starts. If the session is
                // destroyed before that, unregisterReceiver throws IllegalArgumentException, and
                // it is caught here.
                try {
                    unregisterReceiver(setupReceiver);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onStartPrinterDiscovery(List<PrinterId> list) {
                registerReceiver(setupReceiver, new IntentFilter("printer_setup"));

                PrinterManager printerManager = ((App) PrintServiceForKitKat.this.getApplicationContext()).getPrinterManager();

                // Saved printers and the current printer are announced before any discovery result
                // arrives. If the current printer is also saved, the name-based id keeps a single
                // entry.
                List<Printer> printerList = printerManager.getSavedPrinters();
                Printer printer = printerManager.getCurrentPrinter();
                if (printer != null) {
                    printerList.add(printer);
                }
                addDiscoveredPrinters(printerList);

                // Running scans are stopped first, so each start restarts network and Bluetooth
                // discovery with this session's callback.
                printerManager.stopNetworkDiscovery();
                printerManager.stopBluetoothDiscovery();
                printerManager.startNetworkDiscovery(discoveryCallback);
                printerManager.startBluetoothDiscovery(discoveryCallback);
                printerManager.startUsbDiscovery(discoveryCallback);

            }

            @Override
            public void onStartPrinterStateTracking(PrinterId printerId) {
                Printer printer = printers.get(printerId);
                if (printer != null) {
                    boolean active = false;

                    Printer activePrinter = ((App) PrintServiceForKitKat.this.getApplicationContext()).getPrinterManager().getCurrentPrinter();
                    // Active only when the tracked printer equals the current printer and that
                    // printer has a non-empty option list, since capabilities are built from those
                    // options.
                    if (activePrinter != null && activePrinter.getOptions() != null && !activePrinter.getOptions().isEmpty() && activePrinter.equals(printer)) {
                        active = true;
                    }

                    printer = active ? activePrinter : printer;

                    publishPrinter(printerId, printer, active);

                    // The printer for the setup screen is passed through the static
                    // ActivityPrinter.pendingPrinter; the intent itself does not carry it.
                    if (!active) {
                        ActivityPrinter.pendingPrinter = printer;
                        Intent conf = new Intent(PrintServiceForKitKat.this, ActivitySetupPrinterFromService.class);
                        conf.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        // From Android 10, apps in the background are restricted from starting
                        // activities, so the setup screen is offered through a notification.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            showNotification(R.string.action_required, R.string.tap_to_continue_setup_printer, conf);
                        } else {
                            startActivity(conf);
                        }
                    }
                }
            }

            @Override
            public void onStopPrinterDiscovery() {
                PrinterManager printerManager = ((App) PrintServiceForKitKat.this.getApplicationContext()).getPrinterManager();
                printerManager.stopNetworkDiscovery();
                printerManager.stopBluetoothDiscovery();
            }

            @Override
            public void onStopPrinterStateTracking(PrinterId printerId) {

            }

            // Republishes each known printer, with capabilities only for the one equal to the
            // current printer. Unlike state tracking, there is no option check here and no setup
            // screen.
            @Override
            public void onValidatePrinters(List<PrinterId> list) {
                for (PrinterId printerId : list) {
                    Printer printer = printers.get(printerId);
                    if (printer != null) {
                        Printer activePrinter = ((App) PrintServiceForKitKat.this.getApplicationContext()).getPrinterManager().getCurrentPrinter();

                        boolean active = printer.equals(activePrinter);

                        printer = active ? activePrinter : printer;

                        publishPrinter(printerId, printer, active);
                    }
                }
            }

        };
    }

    /**
     * Starts the job, copies its document data into the external cache under a name taken from the
     * job label, and opens the preview screen with that file and the chosen media size id. The job
     * is then completed whenever it was started, even if copying failed, so the system queue does
     * not wait on the app.
     */
    @Override
    protected void onPrintJobQueued(PrintJob pj) {
        if (pj.isQueued()) {
            pj.start();
        }

        try {
            // Removes the characters |?*<":>+[]/' from the label, e.g. "Q1: Sales/Plan" becomes
            // "Q1 SalesPlan".
            String title = pj.getInfo().getLabel().replaceAll("[|?*<\":>+\\[\\]/']+", "");
            // Cut to 255 characters, the usual file name length limit.
            title = title.length() > 255 ? title.substring(0, 255) : title;

            ParcelFileDescriptor doc = pj.getDocument().getData();

            File file = new File(this.getExternalCacheDir(), title);
            BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(file));

            InputStream input = new FileInputStream(doc.getFileDescriptor());

            byte data[] = new byte[4096];
            int count;
            while ((count = input.read(data)) > 0) {
                output.write(data, 0, count);
            }
            output.close();

            input.close();

            Intent activityIntent = new Intent();
            activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activityIntent.putExtra("doc_title", title);
            activityIntent.putExtra("path", file.getAbsolutePath());
            activityIntent.putExtra("from_service", true);
            // The id of the size picked in the dialog, which matches one of the Paper ids
            // published as capabilities.
            activityIntent.putExtra("media_size", pj.getInfo().getAttributes().getMediaSize().getId());
            activityIntent.setClass(this, ActivityPreviewFilesPDFProxy.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                showNotification(R.string.print_job_created, R.string.tap_to_print, activityIntent);
            } else {
                startActivity(activityIntent);
            }

        } catch (Exception e) {
            // Any failure while copying or launching is printed and reported, and the job still
            // completes below.
            e.printStackTrace();
            ErrorLog.report("", "", e);
        }

        if (pj.isStarted()) {
            pj.complete();
        }
    }

    @Override
    protected void onRequestCancelPrintJob(PrintJob pj) {
        // Only a job that is still queued is cancelled. Once onPrintJobQueued has started a job,
        // this does nothing.
        if (pj.isQueued()) {
            pj.cancel();
        }
    }

}
