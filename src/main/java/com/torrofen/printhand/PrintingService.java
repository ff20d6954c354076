package com.torrofen.printhand;

import android.app.Service;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;

import com.torrofen.intentapi.IDocument;
import com.torrofen.intentapi.IIntentAPI;
import com.torrofen.intentapi.IJob;
import com.torrofen.intentapi.IPrintCallback;
import com.torrofen.intentapi.IPrinterInfo;
import com.torrofen.intentapi.IServiceCallback;
import com.torrofen.intentapi.ISetLicenseCallback;
import com.torrofen.intentapi.PrintHandOption;
import com.torrofen.intentapi.Result;
import com.torrofen.intentapi.ResultType;
import com.torrofen.printhand.helpers.PrinterManagerHelper;
import com.torrofen.printhand.ui.ActivityPreviewIDocument;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import app.core.Printer;
import app.diagnostics.AppLog;
import app.diagnostics.ContentSniffer;
import app.diagnostics.PrintOptionLabels;
import app.menu.PrintListCallback;
import app.print.layout.DriverCatalog;
import app.print.layout.PrinterDriverDocument;
import app.print.layout.TextDocument;
import app.printing.PrintStatus;
import document.DocumentRenderer;
import helpers.OptionHelper;
import layout.DocumentLayout;
import layout.HtmlLayout;
import layout.ImagesLayout;
import options.AttributeOption;
import util.LabelPair;

/**
 * The intent API's service, which another app binds through IntentAPI (action
 * com.torrofen.printhand.LAUNCH). It prints a job that the app draws itself (IJob) or a file that
 * this app renders on a printer of the app's engine, the current one unless the job names another;
 * reads and sets that printer's options; lists and removes the jobs it was given; hands a document
 * to the document preview; and answers the licence questions from PremiumManager. The print
 * callback hears each job's progress and result. A free user prints here only where the app's own
 * screens let one print: to a desktop print server, a cloud printer or a file.
 */
public class PrintingService extends Service {
    private static final String SOURCE = "intent_api";

    private final Api api = new Api();
    /** Ids of the jobs given to this service, oldest first; a job stays listed until it is removed. */
    private final List<String> jobs = new CopyOnWriteArrayList<>();
    private final AtomicInteger lastRequestId = new AtomicInteger();
    private volatile IPrintCallback printCallback;
    private volatile IServiceCallback serviceCallback;

    @Override
    public IBinder onBind(Intent intent) {
        return api;
    }

    private App app() {
        return (App) getApplication();
    }

    /**
     * Starts a job of the task on the printer: the engine connects the printer if it is not yet,
     * loads its options with the choices remembered for it, and handleListResult prints. False when
     * the job cannot start (no printer, or a printer a free user may not print to).
     */
    private boolean print(DriverCatalog task, Printer printer) {
        if (printer == null) {
            return report(Result.PRINTING_ERROR, ResultType.ERROR_PRINTER_NOT_INSTALLED, "", 0);
        }
        if (!app().getPurchaseManager().isPremium() && printer.kind != 11 && printer.kind != 5 && printer.kind != 8) {
            return report(Result.PRINTING_ERROR, ResultType.ERROR_FREE_VERSION, "", 0);
        }
        int requestId = lastRequestId.incrementAndGet();
        jobs.add(String.valueOf(requestId));
        tell(IPrintCallback::startingPrintJob);
        app().getDocumentEngine().connectPrinter(printer, status -> {
            if (status.succeeded) {
                printer.loadOptions(this, new PrintListCallback(this, task, printer, requestId));
            } else {
                finish(status, 0);
            }
        });
        return true;
    }

    /**
     * Prints the task on the printer with the selected value of each option loaded for it, unless
     * the job was removed while they loaded. Removing the job later, or the print callback asking to
     * cancel, stops it before its next page.
     */
    public static void handleListResult(PrintingService service, DriverCatalog task, Printer printer, int requestId, List options) {
        String id = String.valueOf(requestId);
        if (!service.jobs.contains(id)) {
            service.finish(PrintStatus.cancelled(), 0);
            return;
        }
        List selected = new ArrayList();
        for (Object option : options) {
            selected.add(((LabelPair) option).second());
        }
        service.tell(IPrintCallback::start);
        int[] lastPage = {-1};
        printer.print(service, SOURCE, task, selected, 1, false, null,
                Printer.buildOptionsSummary(1, false, 0, false, 0, false, 1),
                (page, progress, result, pagesSent) -> service.onProgress(id, lastPage, page, progress, result, pagesSent));
    }

    /** The engine's progress of one job, told to the print callback; true stops the job. */
    private boolean onProgress(String id, int[] lastPage, Integer page, Integer progress, PrintStatus result, Integer pagesSent) {
        if (result != null) {
            finish(result, pagesSent);
            return false;
        }
        if (page != null) {
            if (page != lastPage[0]) {
                lastPage[0] = page;
                tell(callback -> callback.preparePage(page));
            }
            tell(callback -> callback.sendingPage(page, progress));
        }
        boolean[] cancel = {!jobs.contains(id)};
        tell(callback -> cancel[0] |= callback.needCancel());
        return cancel[0];
    }

    private void finish(PrintStatus status, int pagesSent) {
        if (status.succeeded) {
            tell(IPrintCallback::finishingPrintJob);
            report(Result.OK, ResultType.OK, "", pagesSent);
        } else if (status.isCancelled) {
            report(Result.CANCEL, ResultType.CANCEL, "", pagesSent);
        } else {
            report(Result.PRINTING_ERROR, ResultType.ERROR_EXCEPTION, PrinterManagerHelper.describe(this, status), pagesSent);
        }
    }

    /** Tells the print callback how a job ended; false, for a job that could not start. */
    private boolean report(Result result, ResultType type, String message, int pagesSent) {
        type.setMessage(message);
        result.setType(type);
        tell(callback -> callback.finish(result, pagesSent));
        return false;
    }

    private interface CallbackCall {
        void run(IPrintCallback callback) throws RemoteException;
    }

    /** Calls the print callback, if one is set; a caller that has gone away does not stop the job. */
    private void tell(CallbackCall call) {
        IPrintCallback callback = printCallback;
        if (callback != null) {
            try {
                call.run(callback);
            } catch (RemoteException | RuntimeException e) {
                AppLog.error(e);
            }
        }
    }

    /** The printer of this name, or the current printer for an empty name; null when there is none. */
    private Printer printerNamed(String name) {
        if (name == null || name.isEmpty()) {
            return app().getDocumentEngine().getCurrentPrinter();
        }
        for (Printer printer : app().getDocumentEngine().getPrinters()) {
            if (name.equals(printer.getName())) {
                return printer;
            }
        }
        return null;
    }

    /**
     * The print task of a file of this type, as the home screen opens files: images, plain text,
     * HTML, and the documents the app's document renderer reads (PDF, office files); null for any
     * other type. An address that only this app may read is refused.
     */
    private DriverCatalog createTask(String title, String mimeType, Uri uri) throws IOException {
        if (isPrivateToApp(uri)) {
            throw new IOException("not readable by the caller: " + uri);
        }
        String type = mimeType == null ? "" : mimeType;
        if (PrintHandSettings.isImageMimeType(type)) {
            return new ImagesLayout(this, Collections.singletonList(uri), SOURCE);
        }
        if (PrintHandSettings.isPlainTextMimeType(type)) {
            StringBuilder text = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(ContentSniffer.openBomReader(getContentResolver().openInputStream(uri)))) {
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    text.append(line).append('\n');
                }
            }
            return new TextDocument(text.toString(), SOURCE);
        }
        if (PrintHandSettings.isHtmlMimeType(type)) {
            return new HtmlLayout(this, null, uri.toString(), SOURCE);
        }
        if (PrintHandSettings.isSupportedMimeType(type)) {
            File file = new File(getCacheDir(), "intent_api_" + System.currentTimeMillis());
            try (InputStream in = getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int count = in.read(buffer); count > 0; count = in.read(buffer)) {
                    out.write(buffer, 0, count);
                }
            }
            return new PrinterDriverDocument(new DocumentRenderer(app().getDocumentRenderDelegate(type)), file, title == null ? "" : title, "");
        }
        return null;
    }

    /**
     * True for an address that only this app may read: a file of its private storage, or one of its
     * providers that is not exported. The service reads with this app's rights, so another app's
     * job may not name such an address.
     */
    private boolean isPrivateToApp(Uri uri) throws IOException {
        if ("file".equals(uri.getScheme())) {
            return new File(uri.getPath()).getCanonicalPath().startsWith(getDataDir().getCanonicalPath() + File.separator);
        }
        ProviderInfo provider = uri.getAuthority() == null ? null : getPackageManager().resolveContentProvider(uri.getAuthority(), 0);
        return provider != null && getPackageName().equals(provider.packageName) && !provider.exported;
    }

    /**
     * The options of the printer as the engine loads them (each with its values and the one
     * selected, remembered choices included); none without a printer that has a driver.
     */
    private List loadOptions(Printer printer) {
        if (printer == null || !printer.hasPrinterInfo()) {
            return Collections.emptyList();
        }
        List[] lists = new List[1];
        CountDownLatch latch = new CountDownLatch(1);
        printer.loadOptions(this, new ListConsumer(lists, latch));
        try {
            latch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return Collections.emptyList();
        }
        return lists[0];
    }

    /**
     * The current printer's options. The engine keeps one set of options per printer, so images and
     * files read and set the same ones.
     */
    private List<PrintHandOption> getOptions() {
        List<PrintHandOption> result = new ArrayList<>();
        for (Object option : loadOptions(app().getDocumentEngine().getCurrentPrinter())) {
            List<AttributeOption.OptionValue> values = (List) ((LabelPair) option).first();
            AttributeOption.OptionValue selected = (AttributeOption.OptionValue) ((LabelPair) option).second();
            String[] names = new String[values.size()];
            for (int i = 0; i < names.length; i++) {
                names[i] = values.get(i).name;
            }
            result.add(new PrintHandOption(OptionHelper.key(selected), PrintOptionLabels.summaryFor(selected, this), names, values.indexOf(selected)));
        }
        return result;
    }

    /** Chooses, for the current printer, each given option's value; the printer remembers them as the user's choices. */
    private void setOptions(List<PrintHandOption> options) {
        Printer printer = app().getDocumentEngine().getCurrentPrinter();
        List<AttributeOption.OptionValue> chosen = new ArrayList<>();
        for (Object option : loadOptions(printer)) {
            String key = OptionHelper.key((AttributeOption.OptionValue) ((LabelPair) option).second());
            for (PrintHandOption given : options) {
                if (!given.getId().equals(key)) {
                    continue;
                }
                for (AttributeOption.OptionValue value : (List<AttributeOption.OptionValue>) ((LabelPair) option).first()) {
                    if (value.name.equals(given.getValue())) {
                        chosen.add(value);
                    }
                }
            }
        }
        if (!chosen.isEmpty()) {
            printer.applyOptions(chosen);
        }
    }

    /** The binder another app calls. */
    final class Api extends IIntentAPI.Stub {

        /** Hands the options loaded for a printer to the caller that waits on the latch. */
        static void deliverResult(List[] lists, CountDownLatch latch, List options) {
            lists[0] = options;
            latch.countDown();
        }

        @Override
        public List<PrintHandOption> getImagesOptions() {
            return getOptions();
        }

        @Override
        public List<PrintHandOption> getFilesOptions() {
            return getOptions();
        }

        @Override
        public void setImagesOptions(List<PrintHandOption> options) {
            setOptions(options);
        }

        @Override
        public void setFilesOptions(List<PrintHandOption> options) {
            setOptions(options);
        }

        /** Renders the file of this type and prints it on the current printer; a type the app does not render is a rendering error. */
        @Override
        public void printPHrendering(String filename, String mimeType, Uri uri) {
            DriverCatalog task;
            try {
                task = createTask(filename, mimeType, uri);
            } catch (IOException | RuntimeException e) {
                AppLog.error(e);
                report(Result.RENDERING_ERROR, ResultType.ERROR_EXCEPTION, String.valueOf(e.getMessage()), 0);
                return;
            }
            if (task == null) {
                report(Result.RENDERING_ERROR, ResultType.ERROR_INTERNAL, String.valueOf(mimeType), 0);
                return;
            }
            PrintingService.this.print(task, printerNamed(""));
        }

        @Override
        public void removePrintJob(String handle) {
            jobs.remove(handle);
        }

        @Override
        public List<String> getPrintJobs() {
            return new ArrayList<>(jobs);
        }

        @Override
        public boolean checkPremium() {
            return app().getPurchaseManager().isPremium();
        }

        /** Activates the licence code with the licence server, off the calling thread; the callback hears the answer. */
        @Override
        public void setLicense(String license, ISetLicenseCallback callback) {
            new Thread(() -> {
                try {
                    if (callback != null) {
                        callback.start();
                        callback.serverCheck();
                    }
                    boolean valid = app().getPurchaseManager().isCodeValid(license);
                    Result result = valid ? Result.OK : Result.LICENSE_ERROR;
                    result.setType(valid ? ResultType.OK : ResultType.ERROR_LICENSE_CHECK);
                    if (callback != null) {
                        callback.finish(result);
                    }
                } catch (RemoteException e) {
                    AppLog.error(e);
                }
            }, "IntentApiLicense").start();
        }

        /** The document the print-document preview shows next. */
        @Override
        public void setDocument(IDocument doc) {
            ActivityPreviewIDocument.pendingDocument = doc;
        }

        @Override
        public void setServiceCallback(IServiceCallback cb) {
            serviceCallback = cb;
        }

        @Override
        public void setPrintCallback(IPrintCallback cb) {
            printCallback = cb;
        }

        /** Prints the caller's own pages on the printer named (the current one for an empty name). */
        @Override
        public boolean print(String handle, IJob job, int resultCode) {
            IDocument pages = new IDocument.Stub() {
                @Override
                public String getDescription() {
                    return handle;
                }

                @Override
                public int getTotalPages() {
                    return job.getTotalPages();
                }

                @Override
                public Bitmap renderPageFragment(int pageIndex, Rect rect) {
                    return job.renderPageFragment(pageIndex, rect);
                }
            };
            return PrintingService.this.print(new DocumentLayout(pages, SOURCE), printerNamed(handle));
        }

        /** The current printer's name, null when there is none. */
        @Override
        public IPrinterInfo getCurrentPrinter() {
            Printer printer = app().getDocumentEngine().getCurrentPrinter();
            String name = printer == null ? null : printer.getName();
            return new IPrinterInfo.Stub() {
                @Override
                public String getName() {
                    return name;
                }
            };
        }
    }
}
