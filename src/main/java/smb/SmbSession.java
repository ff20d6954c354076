/*
 * Keeps a browse position as a list of path names, the first being the server, along with the
 * sign-in to use. open and navigateUp change the path, retry changes the sign-in, and each then
 * calls load. load lists the path on a new thread and hands the session its folders, server count
 * and printers, or asks the session for a sign-in when access is refused. Each load takes a
 * listing number from session.start and passes it back with its results.
 */
package smb;

import android.os.Handler;
import android.os.Looper;

import app.core.Printer;
import app.diagnostics.AppLog;
import app.driver.DriverInfo;
import app.driver.DriverType;
import app.driver.PrinterUtils;
import app.smb.PrinterGroups;

import com.torrofen.printhand.App;
import com.torrofen.printhand.ui.ActivityPrinter;

import entries.FileEntry;

import java.util.ArrayList;
import java.util.List;

import jcifs.CIFSContext;
import jcifs.SmbConstants;
import jcifs.context.SingletonContext;
import jcifs.smb.NtlmPasswordAuthenticator;
import jcifs.smb.SmbAuthException;
import jcifs.smb.SmbFile;

import kotlin.Pair;

/**
 * A browse of Windows shares over jcifs-ng: the path opened (a server, then its shares and
 * folders); each listing's folders and printer shares go to the printer screen's session, and a
 * listing that needs a sign-in asks the session for one.
 */
public class SmbSession {
    private final App app;
    private final ActivityPrinter.PrinterSession session;
    /**
     * An empty list means the network root; once a server is chosen, element 0 is that server.
     */
    private final List<String> path = new ArrayList<>();
    private final String domain;
    private String user;
    private String password;

    public SmbSession(App app, ActivityPrinter.PrinterSession session, String server, String domain, String user, String password) {
        this.app = app;
        this.session = session;
        this.domain = domain;
        this.user = user;
        this.password = password;
        if (server != null) {
            path.add(server);
        }
    }

    /**
     * Returns the live list itself, not a copy.
     */
    public List getPath() {
        return path;
    }

    public void navigateUp() {
        // At the root nothing is removed, and the root is listed again.
        if (!path.isEmpty()) {
            path.remove(path.size() - 1);
        }
        load();
    }

    public void open(FileEntry entry) {
        path.add(entry.name);
        load();
    }

    /** The sign-in asked for (none: the listing ends); it is kept for the server, as the printer's jobs use it. */
    public void retry(String user, String password) {
        if (user == null) {
            // finish is posted to run on the main thread.
            new Handler(Looper.getMainLooper()).post(session::finish);
            return;
        }
        this.user = user;
        this.password = password;
        if (!path.isEmpty()) {
            // Saved under path element 0, the server; a null domain is stored as an empty string.
            app.getWinAuthCredentials().saveCredentials(path.get(0), domain == null ? "" : domain, user, password);
        }
        load();
    }

    /** Lists the path opened, off the main thread. */
    public SmbSession load() {
        int listing = session.start();
        new Thread(() -> {
            List<Object> printers = new ArrayList<>();
            List<Object> folders = new ArrayList<>();
            int servers = 0;
            try {
                CIFSContext base = SingletonContext.getInstance();
                // A null or empty user browses anonymously; otherwise NTLM is used with the
                // domain, user and password.
                CIFSContext context = user == null || user.isEmpty() ? base.withAnonymousCredentials()
                        : base.withCredentials(new NtlmPasswordAuthenticator(domain, user, password));
                try (SmbFile dir = new SmbFile("smb://" + (path.isEmpty() ? "" : String.join("/", path) + "/"), context)) {
                    for (SmbFile child : dir.listFiles()) {
                        // jcifs ends folder and share names with a slash, so docs/ becomes docs.
                        String name = child.getName().replaceAll("/$", "");
                        int type = child.getType();
                        if (type == SmbConstants.TYPE_PRINTER) {
                            // The printer is tied to the server in path element 0.
                            printers.add(printer(path.get(0), name));
                        } else if (type == SmbConstants.TYPE_SERVER || type == SmbConstants.TYPE_WORKGROUP) {
                            folders.add(new FileEntry(name, type == SmbConstants.TYPE_SERVER));
                            // Servers are counted apart from workgroups, and the FileEntry flag
                            // marks which is which.
                            servers += type == SmbConstants.TYPE_SERVER ? 1 : 0;
                        } else if (child.isDirectory() && !name.endsWith("$")) {
                            folders.add(new FileEntry(name, false));
                        }
                    }
                }
            } catch (SmbAuthException e) {
                // When access is refused, nothing is delivered for this listing; the session asks
                // for credentials, and retry starts a new load.
                session.askCredentials(this);
                return;
            } catch (Exception e) {
                // Other failures are logged, and whatever was gathered before them is still
                // delivered.
                AppLog.logError(e);
            }
            session.deliverShares(listing, folders, servers, printers);
        }).start();
        return this;
    }

    /**
     * A printer share as the engine keeps it, sent to with the sign-in kept for its server, with
     * the first driver the search finds for it until one is set up.
     */
    private Printer printer(String host, String share) {
        PrinterGroups.SharedPrinter shared = new PrinterGroups.SharedPrinter(host, share, share, null);
        Printer printer = ActivityPrinter.buildWindowsSharedJob(app.getDocumentEngine(), shared);
        List<Pair<DriverInfo, DriverType>> drivers = PrinterUtils.searchDrivers(app, null, null, ActivityPrinter.windowsSharedPrinterInfo(shared));
        if (!drivers.isEmpty()) {
            // When no driver is found, the printer is returned without being filled in.
            ActivityPrinter.fillWindowsSharedJob(printer, shared, app.getWinAuthCredentials(), drivers.get(0).getFirst());
        }
        return printer;
    }
}
