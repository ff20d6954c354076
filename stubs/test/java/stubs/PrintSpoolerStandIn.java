/*
 * Runs the app's print service under Robolectric and plays the system spooler towards it. Jobs,
 * their documents and the reported printers live only in the maps of this instance. Each call into
 * the service is followed by idling the main looper, so the service's work is done before the call
 * returns.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ParceledListSlice;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentInfo;
import android.print.PrintJobId;
import android.print.PrintJobInfo;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.printservice.IPrintService;
import android.printservice.IPrintServiceClient;
import android.printservice.PrintService;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.Robolectric;

/**
 * Stand-in for the system print spooler (the print framework's side of a print service, which
 * Robolectric does not run): it binds the app's print service as the system does and calls it through its
 * IPrintService binder; it keeps the printers the service reports, the state and status the
 * service gives each job, and hands a job its document when the service reads it.
 */
public final class PrintSpoolerStandIn extends IPrintServiceClient.Stub {
    /** The printers the service reported, by id. */
    public final Map<PrinterId, PrinterInfo> printers = new ConcurrentHashMap<>();
    private final Map<PrintJobId, PrintJobInfo> jobs = new ConcurrentHashMap<>();
    private final Map<PrintJobId, byte[]> documents = new ConcurrentHashMap<>();
    private final IPrintService service;

    /** Binds the print service that the app's manifest declares, as the system finds it. */
    @SuppressWarnings("unchecked")
    public PrintSpoolerStandIn(Context context) throws Exception {
        List<ResolveInfo> found = context.getPackageManager().queryIntentServices(new Intent(PrintService.SERVICE_INTERFACE)
                .setPackage(context.getPackageName()), PackageManager.GET_META_DATA);
        if (found.size() != 1 || !Manifest.permission.BIND_PRINT_SERVICE.equals(found.get(0).serviceInfo.permission)) {
            throw new IllegalStateException("one print service guarded by BIND_PRINT_SERVICE expected: " + found);
        }
        PrintService created = Robolectric.setupService((Class<? extends PrintService>) Class.forName(found.get(0).serviceInfo.name));
        service = IPrintService.Stub.asInterface(created.onBind(new Intent(PrintService.SERVICE_INTERFACE)));
        service.setClient(this);
        idle();
    }

    /** Opens a discovery session and starts discovery, as the print dialog does when it opens. */
    public void discover() throws RemoteException {
        service.createPrinterDiscoverySession();
        service.startPrinterDiscovery(new java.util.ArrayList<>());
        idle();
    }

    /** Tracks a printer's state, as the print dialog does for the printer the user picks. */
    public void track(PrinterId printerId) throws RemoteException {
        service.startPrinterStateTracking(printerId);
        idle();
    }

    /** Queues a job of a PDF document with the given attributes on a printer; returns its id. */
    public PrintJobId queue(PrinterId printerId, String name, byte[] pdf, int pageCount, PrintAttributes attributes) throws RemoteException {
        PrintJobInfo info = new PrintJobInfo();
        info.setId(new PrintJobId());
        info.setLabel(name);
        info.setPrinterId(printerId);
        info.setState(PrintJobInfo.STATE_QUEUED);
        info.setCopies(1);
        info.setPages(new PageRange[] {PageRange.ALL_PAGES});
        info.setAttributes(attributes);
        info.setDocumentInfo(new PrintDocumentInfo.Builder(name).setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                .setPageCount(pageCount).build());
        jobs.put(info.getId(), info);
        documents.put(info.getId(), pdf);
        service.onPrintJobQueued(new PrintJobInfo(info));
        idle();
        return info.getId();
    }

    /** A job's state as the service last set it (PrintJobInfo.STATE_*). */
    public int state(PrintJobId id) {
        return jobs.get(id).getState();
    }

    /** The status text or error the service last gave a job. */
    public CharSequence status(PrintJobId id) {
        return jobs.get(id).getStatus(null);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Override
    public java.util.List<PrintJobInfo> getPrintJobInfos() {
        // Every job comes back, finished or cancelled ones included, whereas the system gives a
        // service only its queued, started and blocked jobs.
        return new java.util.ArrayList<>(jobs.values());
    }

    @Override
    public PrintJobInfo getPrintJobInfo(PrintJobId id) {
        PrintJobInfo info = jobs.get(id);
        return info == null ? null : new PrintJobInfo(info);
    }

    @Override
    public boolean setPrintJobState(PrintJobId id, int state, String error) {
        PrintJobInfo info = jobs.get(id);
        if (info == null) return false;
        info.setState(state);
        info.setStatus(error);
        return true;
    }

    @Override
    public boolean setPrintJobTag(PrintJobId id, String tag) {
        // An unknown job id throws here, whereas the system answers false.
        jobs.get(id).setTag(tag);
        return true;
    }

    /** Writes the job's document into the pipe the service reads it from. */
    @Override
    public void writePrintJobData(ParcelFileDescriptor fd, PrintJobId id) {
        try {
            FileOutputStream out = new FileOutputStream(fd.getFileDescriptor());
            out.write(documents.get(id));
            out.flush();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void setProgress(PrintJobId id, float progress) {
        jobs.get(id).setProgress(progress);
    }

    @Override
    public void setStatus(PrintJobId id, CharSequence status) {
        jobs.get(id).setStatus(status);
    }

    @Override
    public void setStatusRes(PrintJobId id, int res, CharSequence packageName) {
        jobs.get(id).setStatus(res, packageName);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onPrintersAdded(ParceledListSlice printers) {
        for (PrinterInfo info : (java.util.List<PrinterInfo>) printers.getList()) this.printers.put(info.getId(), info);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onPrintersRemoved(ParceledListSlice ids) {
        for (PrinterId id : (java.util.List<PrinterId>) ids.getList()) printers.remove(id);
    }

    @Override
    public void onCustomPrinterIconLoaded(PrinterId printerId, android.graphics.drawable.Icon icon) {
    }
}
