/*
 * Shared base activity that supplies localized resources, error and progress dialogs, library-pack
 * installation, push-registration upload and print-result handling to the app's screens. Library
 * packs are unpacked from a bundled asset when one exists, otherwise downloaded from the mirror
 * list, and the unzip step streams through ProgressInputStream, which reports percentages back
 * into the shared progress dialog. Push registration runs initGcm, then fetchRegistrationId,
 * saveRegistration and sendDeviceRegistration, with the GCM and default preference files recording
 * what has already been sent. The lifecycle callbacks register a print-service listener and a
 * restrictions receiver and remove them again. Most dialog methods can be called from any thread
 * because they hop to the UI thread first.
 */
package com.torrofen.printhand.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.RestrictionsManager;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.torrofen.printhand.AppConfig;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.R;
import com.torrofen.printhand.ui.dialog.ErrorDialog;
import com.torrofen.printhand.ui.dialog.PrintSuccessDialog;
import com.torrofen.printhand.ui.dialog.SettingsDialog;
import com.torrofen.printhand.util.ActivityUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Hashtable;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import lombok.SneakyThrows;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public abstract class ActivityBase extends FragmentActivity {

    /**
     * Mirror base URLs that downloadLibrary tries in array order. The archive file name is
     * appended directly, so each entry must end with a slash.
     */
    public static final String[] libraryUrls = new String[] {
            "https://www.appvendor.example/android/libpacks/",
            "https://www.mirrorhost.example/android/libpacks/",
    };

    // dialogs
    private AlertDialog progressDialog;
    /**
     * Shown over the progress dialog after a cancel button is pressed. It is rebuilt by each
     * showLoadingDialog or showProgressDialog call and cleared by dismissDialogs.
     */
    private ProgressDialog cancelingDialog;
    /**
     * Built on the first getResources call on API 17 and above, then returned for the life of the
     * activity. Nothing in this class resets it, so a later locale preference change only takes
     * effect in a new activity instance.
     */
    private Resources localizedResources;
    /**
     * Starts as DEFAULT in onCreate and is pushed to the current printer in every onResume.
     */
    protected com.torrofen.printservice.ServiceMode mode;

    public interface CancelListener {
        void cancel();
    }

    public boolean stateFlag = false;
    public boolean modeFlag = false;
    public String currentPage = "overview";

    /**
     * Assigned lazily by the print-success helpers and by onConfigurationChanged, which fills it
     * only if it is still null.
     */
    private SharedPreferences preferences;

    // utils
    final ActivityUtils utils = ActivityUtils.create(this);

    /**
     * Reset to false when showCancelDialog attaches its button and set to true when that button is
     * pressed.
     */
    protected boolean printCancelled;
    /**
     * Reset to false by showLoadingDialog and showCancelDialogWithEvent and set to true by the
     * event-style cancel button.
     */
    protected boolean jobCancelled;

    /**
     * True only when onCreate launched the splash activity with request code 89.
     */
    protected boolean splashStarted;

    /**
     * Chooses the scan-job strings instead of the print-job strings in the progress and success
     * helpers. onCreate sets it to false.
     */
    protected boolean scanMode;

    IntentFilter restrictionsFilter;
    /**
     * Re-reads the managed restrictions whenever the system broadcasts a change. onStart registers
     * it and onStop unregisters it.
     */
    BroadcastReceiver restrictionsReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            applyRestrictions();
        }

    };

    /**
     * Stores the campaign name for the current edition once.
     */
    private void registerCampaign() {
        // The preference key includes the edition, so a free-to-premium switch makes the block run
        // once more for the new edition. After the value is stored, later calls find it and do
        // nothing.
        String premium = PrintHand.licenseManager.getLicense().isPremium() ? "premium" : "free";

        String registered = PreferenceManager.getDefaultSharedPreferences(this).getString("campaign_" + premium, null);
        if (registered == null) {
            String abi = Build.CPU_ABI;
            String certname = getCertificateKey();
            Hashtable<String, String> custom = new Hashtable<String, String>();
            custom.put("cpu_abi", abi);
            custom.put("certname", certname);
            String name = "version_" + premium + "_" + "PrintHandFreemiumWwRetailWeb";
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            editor.putString("campaign_" + premium, "PrintHandFreemiumWwRetailWeb");
            editor.apply();
        }
    }

    /**
     * Copies each managed-configuration flag into the app preferences under the same key. The one
     * exception is the WiFi printer flag, which is written under the key spelled "printersWiFI".
     */
    private void applyRestrictions() {
        RestrictionsManager restrictionsManager = (RestrictionsManager)getSystemService(RESTRICTIONS_SERVICE);
        Bundle bundle = restrictionsManager.getApplicationRestrictions();

        SharedPreferences shared = PrintHand.getAppPreferences();
        SharedPreferences.Editor editor = shared.edit();
        // Bundle.getBoolean returns false for an absent key, so every flag the administrator has
        // not set is written as false.
        editor.putBoolean("sourceImages", bundle.getBoolean("sourceImages"));
        editor.putBoolean("sourceFiles", bundle.getBoolean("sourceFiles"));
        editor.putBoolean("sourceWeb", bundle.getBoolean("sourceWeb"));
        editor.putBoolean("sourceDrive", bundle.getBoolean("sourceDrive"));
        editor.putBoolean("sourceMessages", bundle.getBoolean("sourceMessages"));
        editor.putBoolean("sourceGmail", bundle.getBoolean("sourceGmail"));
        editor.putBoolean("sourceMail", bundle.getBoolean("sourceMail"));
        editor.putBoolean("sourceContacts", bundle.getBoolean("sourceContacts"));
        editor.putBoolean("sourceCalendar", bundle.getBoolean("sourceCalendar"));
        editor.putBoolean("sourceCallLog", bundle.getBoolean("sourceCallLog"));
        editor.putBoolean("sourceFacebook", bundle.getBoolean("sourceFacebook"));
        editor.putBoolean("sourceBox", bundle.getBoolean("sourceBox"));
        editor.putBoolean("sourceDropbox", bundle.getBoolean("sourceDropbox"));
        editor.putBoolean("sourceSugarSync", bundle.getBoolean("sourceSugarSync"));
        editor.putBoolean("sourceOneDrive", bundle.getBoolean("sourceOneDrive"));
        editor.putBoolean("sourceEvernote", bundle.getBoolean("sourceEvernote"));
        editor.putBoolean("sourceAdobe", bundle.getBoolean("sourceAdobe"));
        editor.putBoolean("sourceScan", bundle.getBoolean("sourceScan"));
        editor.putBoolean("printersWiFI", bundle.getBoolean("printersWiFi"));
        editor.putBoolean("printersBluetooth", bundle.getBoolean("printersBluetooth"));
        editor.putBoolean("printersWiFiDirect", bundle.getBoolean("printersWiFiDirect"));
        editor.putBoolean("printersUSB", bundle.getBoolean("printersUSB"));
        editor.putBoolean("printersSMB", bundle.getBoolean("printersSMB"));
        editor.putBoolean("printersCloudprint", bundle.getBoolean("printersCloudprint"));
        editor.putBoolean("printersBusiness", bundle.getBoolean("printersBusiness"));
        editor.putBoolean("printersScan", bundle.getBoolean("printersScan"));
        // commit is synchronous, so the flags are already stored when onStart returns.
        editor.commit();
    }

    /**
     * Reads the start timestamp under "time", defaulting to now, and returns true only once more
     * than 86400 seconds have passed. When less than 600 seconds have passed it also restarts the
     * measurement.
     */
    private boolean isTimeToRate() { // only if time diff > 24 hrs
        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // With no stored value the difference comes out as zero. That takes the under-10-minute
        // branch, which stores the first timestamp.
        long appstart = shared.getLong("time", System.currentTimeMillis());
        long currtime = System.currentTimeMillis();
        long timediff = (currtime - appstart) / 1000; // in seconds
        // Example: 300 s elapsed stores a new start and returns false. 3600 s elapsed returns
        // false and keeps the old start. 90000 s elapsed returns true.
        if (timediff < 600) {
            // less than 10 minutes passed: restart the measurement
            SharedPreferences.Editor e = shared.edit();
            e.putLong("time", currtime);
            e.commit();
            return false;
        }
        // more than 24 hours passed
        final boolean timeDiffMet = timediff > 60 * 60 * 24;
        return timeDiffMet;
    }

    /**
     * Static and volatile, so every activity instance shares one client and a background thread
     * sees the instance set by initGcm.
     */
    private static volatile lib.push.client.api.gcm.GcmClient gcmInstance;
    private String registrationId;

    /**
     * Runs registration off the UI thread, because the register call performs network I/O.
     */
    private void fetchRegistrationId() {

        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                // On an IOException the whole step is dropped without saving. "sendGcm" stays
                // unset, so the next initGcm tries again.
                try {
                    if (gcmInstance == null) {
                        gcmInstance = lib.push.client.api.gcm.GcmClient.getInstance(ActivityBase.this);
                    }
                    // The order matters: the ID must be saved before sendDeviceRegistration runs,
                    // because that method reads it back through loadRegistrationId.
                    registrationId = gcmInstance.register("YOUR_GCM_SENDER_ID");
                    saveRegistration(PrintHand.getContext(), registrationId);
                    sendRegistrationAfterToken();
                } catch (IOException ex) {
                }
                return "";
            }

        }.execute(null, null, null);
    }

    /**
     * Posts the device ID, registration ID, edition and signature flag to the server as XML on a
     * new thread, with a 15 s timeout. On a "result" reply it stores the "sendGcm" marker, which
     * stops initGcm from registering again.
     */
    private void sendDeviceRegistration() {
        if (!AppConfig.gcmDisabled) {
            new Thread() {

                public void run() {
                    lib.common.utils.http.HttpConnection http = new lib.common.utils.http.HttpConnection(ActivityBase.this);
                    http.setTimeout(15000);
                    try {
                        /**
                         * Send device registration data to the server
                         */
                        String xmlData = "<data xmlns=\"\"><id>"
                                + lib.common.utils.DeviceInfo.getDeviceId(PrintHand.getContext())
                                + "</id>"
                                + "<dev_id>"
                                + lib.common.utils.DeviceInfo.getDeviceId(PrintHand.getContext())
                                + "</dev_id>"
                                + "<reg_id>"
                                + loadRegistrationId(PrintHand.getContext())
                                + "</reg_id>"
                                + "<premium>"
                                + (PrintHand.licenseManager.getLicense().isPremium() ? "1" : "0")
                                + "</premium>"
                                + "<cracked>"
                                + (!isOfficialSignature() ? "0" : "1")
                                + "</cracked>" + "<company>"
                                + "PrintHandFreemiumWwRetailWeb"
                                + "</company>" + "</data>";
                        // The payload is built by plain string concatenation, so the values are
                        // inserted without XML escaping.
                        http.setPostData(xmlData.getBytes());
                        http.setPostUrl("http://appvendor.example/php/gcm/SetDevice.php");
                        http.execute();
                        // Newlines and tabs are stripped before parsing so that whitespace text
                        // nodes do not appear among the children being scanned.
                        if (http.isSuccessful()) {
                            String result = http.getResponse().toString();
                            result = result.replace("\n", "").replace("\t", "");
                            Document document = lib.common.utils.XmlUtils
                                    .parse(new ByteArrayInputStream(result.getBytes("UTF-8")));
                            NodeList nodes = document.getChildNodes();
                            for (int i = 0; i < nodes.getLength(); i++) {
                                // Only top-level "response" elements are scanned. The first
                                // "error" or "result" child ends the scan, and only "result"
                                // stores the marker.
                                if (nodes.item(i).getNodeName().equals("response")) {
                                    NodeList children = nodes.item(i).getChildNodes();
                                    for (int j = 0; j < children.getLength(); j++) {
                                        if (children.item(j).getNodeName().equals("error")) {
                                            return;
                                        }
                                        if (children.item(j).getNodeName().equals("result")) {
                                            final SharedPreferences.Editor preferencesEditor = PreferenceManager
                                                    .getDefaultSharedPreferences(ActivityBase.this).edit();
                                            preferencesEditor.putString("sendGcm", "sendGcm");
                                            preferencesEditor.commit();
                                            return;
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Any failure in sending or parsing is logged and reported. The marker
                        // stays unset, so registration is retried on a later start.
                        e.printStackTrace();
                        com.torrofen.printservice.PrintServiceManager.reportError(e);
                    } finally {
                        // Runs on every exit path, including the early returns inside the parsing
                        // loop.
                        http.close();
                    }
                }
            }.start();
        }
    }

    /**
     * Called from the background task right after the token is saved.
     */
    private void sendRegistrationAfterToken() {
        sendDeviceRegistration();
    }

    /**
     * Synchronized on the activity. It starts registration only when GCM is enabled, the "sendGcm"
     * marker is absent and Google Play services are available.
     */
    private void initGcm() {
        synchronized (this) {
            if (!AppConfig.gcmDisabled) {

                // Loading the ID also clears "sendGcm" when the app version or the edition has
                // changed, which is what lets the check below re-register.
                registrationId = loadRegistrationId(PrintHand.getContext());

                final SharedPreferences preferences = PreferenceManager
                        .getDefaultSharedPreferences(this);
                String sendGcm = preferences.getString("sendGcm", null);

                if (sendGcm == null) {
                    if (com.torrofen.printhand.util.GmsUtils.isAvailable(this)) {
                        gcmInstance = lib.push.client.api.gcm.GcmClient.getInstance(this);
                        fetchRegistrationId();
                    }
                }

            }
        }
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getVersionCode(Context context) {
        // A missing own package is treated as impossible and turned into a RuntimeException.
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Stores the registration ID and the app versionCode in the application's
     * shared preferences.
     */
    private void saveRegistration(Context context, String regId) {
        // Stores the version and edition next to the ID so that loadRegistrationId can later
        // detect an upgrade or an edition switch and discard it.
        final SharedPreferences prefs = getGcmPreferences();
        int appVersion = getVersionCode(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("registration_id", regId);
        editor.putInt("appVersion", appVersion);
        editor.putBoolean("wasPremium", PrintHand.licenseManager.getLicense().isPremium());
        editor.apply();
    }

    /**
     * The line argument has the form name|version|executable. Entries under "phone/" go to the
     * internal directory for that name and entries under "sdcard/" go to the external one. The
     * optional third field names a file to mark executable, and finally the version is stored
     * under the name key.
     */
    private void unzipLibraryPack(String line, InputStream urlfile) throws Exception {
        // unzip
        String[] s = line.split("\\|");
        ZipInputStream zipinputstream;
        ZipEntry zipentry;
        zipinputstream = new ZipInputStream(urlfile);
        // Both target directories come from the first field, so one pack can populate internal and
        // external storage at once.
        File filesDir = lib.common.utils.StorageUtils.getInternalDir(this, s[0]);
        File sdcardFilesDir = lib.common.utils.StorageUtils.getExternalDir(this, s[0]);
        byte[] buffer = new byte[4096];
        int size;
        while ((zipentry = zipinputstream.getNextEntry()) != null) {
            String name = zipentry.getName();
            File file; // unpacking file or directory
            // Example: "phone/bin/x" becomes "bin/x" under filesDir. "phonebook/x" is skipped
            // because no slash follows the prefix, and entries with any other prefix are skipped
            // too.
            if (name.startsWith("phone")) {
                name = name.substring(5);
                if (!name.startsWith("/")) continue;
                file = new File(filesDir, name.substring(1));
            } else if (name.startsWith("sdcard")) {
                name = name.substring(6);
                if (!name.startsWith("/")) continue;
                file = new File(sdcardFilesDir, name.substring(1));
            } else {
                continue;
            }
            // Files are rewritten only when missing or when their timestamp differs from the
            // entry's. The setLastModified call below makes an unchanged pack a no-op on the next
            // install.
            if (!file.exists() || file.lastModified() != zipentry.getTime()) { // unpacking only if not exists or changed
                if (!zipentry.isDirectory()) { // unpacking file
                    BufferedOutputStream fileoutputstream = new BufferedOutputStream(new FileOutputStream(file), 16386);
                    size = 0;
                    // Copies exactly the entry's declared size. If the stream ends first, read
                    // returns -1 and the localized archive-end error is thrown.
                    while (size != zipentry.getSize()) {
                        int i = zipinputstream.read(buffer);
                        if (i > 0) {
                            fileoutputstream.write(buffer, 0, i);
                            size += i;
                        } else if (i == -1) {
                            throw new Exception(lib.common.utils.EnglishStrings.get(R.string.error_archive_end, this));
                        }
                    }
                    fileoutputstream.close();
                } else { // unpacking directory
                    // An existing directory is accepted. Only a failed mkdirs is an error.
                    if (!file.exists() && !file.mkdirs()) {
                        throw new Exception(lib.common.utils.EnglishStrings.get(R.string.error_cant_make_directory, this) + " " + file.getAbsolutePath());
                    }
                }
                // Runs for files and directories alike, so both carry the archive timestamp
                // afterwards.
                file.setLastModified(zipentry.getTime());
            }
        }

        // The third field is optional. If it is absent or empty, no permission change is
        // attempted.
        if (s.length > 2 && s[2].length() > 0) {
            boolean success = false;
            File file = new File(filesDir, s[2]);
            try {
                // The reflective FileUtils fallback below runs when setExecutable returns false or
                // throws.
                success = !file.setExecutable(true);
            } catch (Exception e) {
                e.printStackTrace();
                PrintHand.errorReporter.report(e);
                success = true;
            }
            // fall back to android.os.FileUtils when setExecutable did not work
            if (success) {
                try {
                    // FileUtils is a hidden platform class reached by reflection. Failures are
                    // only logged and reported, so the install continues.
                    Class<?> cls = Class.forName("android.os.FileUtils");
                    Method m = cls.getMethod("setPermissions", new Class<?>[] {
                        String.class, int.class, int.class, int.class
                    });
                    // The mode value depends on AppConfig.legacyPermissions. The two trailing -1
                    // arguments are passed as the owner and group IDs.
                    m.invoke(null, new Object[] {
                        file.getAbsolutePath(),
                        AppConfig.legacyPermissions ? 493 : 33261,
                        -1,
                        -1
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    PrintHand.errorReporter.report(e);
                }
            }

        }

        // Records the installed version under the pack name. This happens only after the whole
        // archive has been extracted without throwing.
        SharedPreferences.Editor preferenceEditor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
        preferenceEditor.putString(s[0], s[1]);
        preferenceEditor.commit();
        // The caller's stream is closed here as well, so callers must not reuse it.
        zipinputstream.close();
        urlfile.close();
    }

    /**
     * Builds an OK-only alert. A troubleshooting button that opens the fragment version with the
     * English texts is added when troubleshooting is enabled. It does nothing once the activity is
     * finishing.
     */
    private void showErrorDialog(final String title, final String message,
                                 final String detailedTitle,
                                 final String detailedMessage) {
        if (isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title).setMessage(message).setCancelable(true).setIcon(R.drawable.ic_dialog_alert);

        builder.setNegativeButton(getResources().getString(R.string.button_ok),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        if (shouldShowTroubleshooting()) {
            builder.setPositiveButton(R.string.troubleshooting,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showMessageDialog(title, message, detailedTitle, detailedMessage);
                        }
                    });
        }

        AlertDialog errorDialog = builder.create();
        errorDialog.show();
    }

    /**
     * Returns "" when no ID is stored, when the stored app version differs from the current one,
     * or when the edition has changed since registration.
     */
    private String loadRegistrationId(Context context) {
        final SharedPreferences prefs = getGcmPreferences();
        String registrationId = prefs.getString("registration_id", "");
        // An empty ID returns early without touching "sendGcm".
        if (registrationId.equals("")) {
            return "";
        }
        int registeredVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
        int currentVersion = getVersionCode(context);
        // Removing "sendGcm" is what makes initGcm register again after an app upgrade.
        if (registeredVersion != currentVersion) {
            PreferenceManager.getDefaultSharedPreferences(this).edit().remove("sendGcm").apply();
            return "";
        }

        // If the edition was never stored, the current edition is the default, so the comparison
        // passes.
        boolean registeredPremium = prefs.getBoolean("wasPremium", PrintHand.licenseManager.getLicense().isPremium());
        boolean premiumNow = PrintHand.licenseManager.getLicense().isPremium();
        if (registeredPremium != premiumNow) {
            PreferenceManager.getDefaultSharedPreferences(this).edit().remove("sendGcm").apply();
            return "";
        }

        return registrationId;
    }

    /**
     * With simpleNetworkErrors on, shows the generic no-internet text with a single WiFi-on
     * button. Otherwise it builds a dialog from the mapped messages with WiFi, cancel and
     * optionally data-settings buttons.
     */
    private void showNetworkError(com.torrofen.printservice.Result code) {

        // The simple variant passes null as the retry action, so no neutral button is added and
        // the WiFi action goes on the OK button.
        if (AppConfig.simpleNetworkErrors) {
            showErrorWithButtons(R.string.wizard_text_no_internet, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    lib.common.utils.NetworkUtils.enableWifi(ActivityBase.this, 0);
                }
            }, null, R.string.radiobutton_switch_wifi_on, R.string.button_switch_network_connection_on, true);
            return;
        }

        com.torrofen.printservice.ResultType error = code.getType();

        // get error message
        String message = getErrorMessage(code, false);
        String detailedMessage = getDetailErrorMessage(error, false);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(message).setMessage(detailedMessage).setCancelable(true);
        builder.setPositiveButton(getResources()
                .getString(R.string.radiobutton_switch_wifi_on),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        lib.common.utils.NetworkUtils.enableWifi(ActivityBase.this, 0);
                    }
                });
        builder.setNegativeButton(R.string.button_cancel,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        // The data-settings button is offered only when some activity on the device can handle
        // that settings intent.
        final Intent dataUsageIntent = new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS);
        if (dataUsageIntent.resolveActivity(getPackageManager()) != null) {
            builder.setNeutralButton(getResources()
                            .getString(R.string.button_switch_network_connection_on),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(dataUsageIntent);
                        }
                    });
        }

        AlertDialog errorDialog = builder.create();
        errorDialog.show();

    }

    /**
     * Shown as a fragment tagged "dialog", so it is managed by the support fragment manager.
     */
    private void showMessageDialog(String title, String message,
                                   String detailedTitle, String detailedMessage) {
        com.torrofen.printhand.ui.dialog.TroubleshootingDialog.newInstance(title, message, detailedTitle, detailedMessage).show(getSupportFragmentManager(), "dialog");
    }

    /**
     * Replaces any shown progress dialog with a new one showing the given text. If show throws,
     * the field is set to null so later updates skip it.
     */
    private void showProgress(String text) {
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            // The field is typed AlertDialog but holds a ProgressDialog, which is why
            // updateProgressMessage can call setMessage on it.
            progressDialog = ProgressDialog.show(this, null, text);
        } catch (Exception e) {
            progressDialog = null;
        }
    }

    public void onPrepared() {}

    /**
     * Dialogs must be built on the main looper, so calls from other threads are posted through
     * runOnUiThread.
     */
    private void showErrorDialogOnUiThread(final String title,
                                           final String message, final String detailedTitle,
                                           final String detailedMessage) {

        if (Looper.myLooper() == Looper.getMainLooper()) { // UI thread
            showErrorDialog(title, message, detailedTitle, detailedMessage);
        } else { // not UI thread
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    showErrorDialog(title, message, detailedTitle, detailedMessage);
                }
            });
        }
    }

    private boolean isPackageInstalled(String packageName) {
        PackageManager pm = getPackageManager();
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return false;
    }

    /**
     * Returns false for a package that is not installed. Otherwise it tests the FLAG_SYSTEM bit of
     * its application flags.
     */
    private boolean isSystemPackage(String packageName) {
        PackageManager pm = getPackageManager();
        ApplicationInfo applicationInfo;

        try {
            PackageInfo pi = pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
            applicationInfo = pi.applicationInfo;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }

        return ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM);
    }

    /**
     * Formats the percentage into the processing-progress string and does nothing when no progress
     * dialog is shown.
     */
    private void updateProgressMessage(final int percents) {
        if (progressDialog != null) {
            progressDialog.setMessage(String.format(
                    getResources().getString(R.string.label_processing_progress),
                    percents));
        }
    }

    /**
     * Counts the bytes passing through the unzip stream and pushes a new percentage to the
     * progress dialog each time the integer value changes.
     */
    class ProgressInputStream extends BufferedInputStream {

        /**
         * The expected byte count. -1 means unknown, and then no progress is reported.
         */
        private int totalSize;
        private int bytesRead;
        private int lastPercent;

        public ProgressInputStream(InputStream inputStream, int length) {
            super(inputStream, 4096);
            totalSize = length;
            bytesRead = 0;
            lastPercent = 0;
        }

        /**
         * Posts only on a change. Example: with totalSize 2000, reaching 500 bytes yields 25, and
         * further reads up to 519 bytes post nothing new.
         */
        private void updateProgress() {
            if (totalSize == -1) {
                return;
            }
            // Integer arithmetic, so the result truncates toward zero.
            final int percent = bytesRead * 100 / totalSize;
            if (percent != lastPercent) {
                lastPercent = percent;
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        showProgressPercent(percent);
                    }
                });
            }
        }

        @Override
        public int read() throws IOException {
            int result = super.read();
            if (result != -1) {
                bytesRead++;
                updateProgress();
            }
            return result;
        }

        @Override
        public int read(byte[] buffer) throws IOException {
            // Delegates to the three-argument overload so that bulk reads are counted once.
            return read(buffer, 0, buffer.length);
        }

        @Override
        public int read(byte[] buffer, int offset, int byteCount) throws IOException {
            int count = super.read(buffer, offset, byteCount);
            bytesRead += count;
            updateProgress();

            return count;
        }

    }

    /**
     * Stores the count under "psc" with a synchronous commit.
     */
    private void savePrintSuccessCount(int count) {
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor e = preferences.edit();
        e.putInt("psc", count);
        e.commit();
    }

    /**
     * Writes the bundled library version into a ".ver" file in the external directory of the
     * library named by ActivityPreviewFiles.libraryName.
     */
    private void writeVersionFile() throws FileNotFoundException {
        String path = ActivityPreviewFiles.libraryName;
        String version = ActivityPreviewFiles.libraryVersion;
        File storageVersionFile = new File(lib.common.utils.StorageUtils.getExternalDir(this, path), ".ver");
        PrintWriter pw = new PrintWriter(storageVersionFile);
        pw.print(version);
        pw.flush();
        pw.close();
    }

    /**
     * Dismisses both progress dialogs and clears their fields. An exception from dismiss is
     * swallowed so that teardown calls never fail.
     */
    private void dismissDialogs() {
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            progressDialog = null;
            if (cancelingDialog != null) {
                cancelingDialog.dismiss();
            }
            cancelingDialog = null;
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns the toString of the public key from the first signing certificate, or "" if the
     * package has no signatures or parsing fails.
     */
    private String getCertificateKey() {
        String result = "";
        Signature[] signatures;

        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (info != null && info.signatures != null && info.signatures.length > 0) {
                signatures = info.signatures;
                byte[] cert = signatures[0].toByteArray();
                InputStream input = new ByteArrayInputStream(cert);
                CertificateFactory cf = CertificateFactory.getInstance("X509");
                X509Certificate c = (X509Certificate) cf.generateCertificate(input);
                result = c.getPublicKey().toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    private SharedPreferences getGcmPreferences() {
        return PrintHand.getContext().getSharedPreferences("GCM", Context.MODE_PRIVATE);
    }

    private int getPrintSuccessCount() {
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        return preferences.getInt("psc", 0);
    }

    // true when the signing key matches none of the known keys
    private boolean isOfficialSignature() {
        // Each contains check calls getCertificateKey again, so the package info and certificate
        // are parsed up to three times per call.
        return !getCertificateKey().contains("831a18a4266aa7c8d4a94b44e8b1faae3a4611985f6af707b93e61e5b0553c6bc43b067f993f8ee31b304fb7d6411b7a7daa86")
                && !getCertificateKey().contains("8009fa18c87d2f3b18d788114b9b0015d3a97919cd61e7b2dbc")
                && !getCertificateKey().contains("a5f59d7400aa734502b322ab6ef36bee831bedba0aa1f66be4");

    }

    /**
     * Static, so it can be used without an activity instance. It depends only on
     * AppConfig.troubleshootingDisabled.
     */
    public static boolean shouldShowTroubleshooting() {
        return !AppConfig.troubleshootingDisabled;

    }

    /**
     * Maps the four known result codes to string resources. The english flag picks EnglishStrings
     * instead of the current locale.
     */
    public String getErrorMessage(com.torrofen.printservice.Result code, boolean english) {
        int error = 0;
        switch (code) {
            case DISCOVER_ERROR:
                error = R.string.error_discover;
                break;
            case PRINTING_ERROR:
                error = R.string.error_printing;
                break;
            case SETUP_ERROR:
                error = R.string.error_setup;
                break;
            case SCAN_ERROR:
                error = R.string.error_scanning;
                break;
        }
        // For an unmapped code the resource stays 0, and the result type's toString is returned
        // instead.
        return error != 0 ? (english ? lib.common.utils.EnglishStrings.get(error, this)
                : getString(error)) : code.getType().toString();
    }

    /**
     * Same lookup scheme as getErrorMessage but keyed by the detailed result type. An unmapped
     * type falls back to the enum's toString.
     */
    public String getDetailErrorMessage(com.torrofen.printservice.ResultType code, boolean english) {
        int error = 0;
        switch (code) {
            case ERROR_ETHERNET:
                error = R.string.error_ethernet;
                break;
            case ERROR_BLUETOOTH:
                error = R.string.error_bluetooth;
                break;
            case ERROR_WIFIDIRECT:
                error = R.string.error_wifidirect;
                break;
            case ERROR_CLOUD:
                error = R.string.error_cloud;
                break;
            case ERROR_CLOUD_AUTHORIZATION_FAILED:
                error = R.string.error_cloud_authorization_failed;
                break;
            case ERROR_SMB:
                error = R.string.error_smb;
                break;
            case ERROR_TRANSPORT:
                error = R.string.error_transport;
                break;
            case ERROR_DRIVER:
                error = R.string.error_driver;
                break;
            case ERROR_LIBRARY_PACK_NOT_INSTALLED:
                error = R.string.error_library_pack_not_installed;
                break;
            case ERROR_LIBRARY_PACK_INSTALLATION:
                error = R.string.error_library_pack_installation;
                break;
            case ERROR_INTERNAL:
                error = R.string.error_internal;
                break;
            case ERROR_PRINTER_OFF_NETWORK_UNREACHABLE:
                error = R.string.error_printer_off;
                break;
            case ERROR_UNAUTHORIZED:
                error = R.string.error_unauthorized;
                break;
            case ERROR_PRINTER_UNSUPPORTED:
                error = R.string.error_printer_unsupported;
                break;
            case ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE:
                error = R.string.error_out_of_memory_page_size_too_large;
                break;
            case ERROR_NO_CONNECTION:
                error = R.string.wizard_text_no_internet;
                break;
            case ERROR_SCANNING:
                error = R.string.error_scanning;
                break;
            case ERROR_N5_PRINTER_NOT_READY:
                error = R.string.error_n5_not_ready;
                break;
        }
        // A zero resource means no case matched.
        return error != 0 ? (english ? lib.common.utils.EnglishStrings.get(error, this)
                : getString(error)) : code.toString();
    }

    /**
     * Takes both texts as resource IDs and shows them localized, with English copies kept for the
     * troubleshooting view.
     */
    public void showErrorPair(int messageTitle, int message) {
        final String title = getResources().getString(messageTitle);
        final String detailedTitle = lib.common.utils.EnglishStrings.get(messageTitle, this);
        final String detailedMessage = lib.common.utils.EnglishStrings.get(message, this);
        final String finalMessage = getResources().getString(message);
        if (!isFinishing()) {
            showErrorDialogOnUiThread(title, finalMessage, detailedTitle,
                    detailedMessage);
        }
    }

    /**
     * Shows the message with an OK button bound to act. The troubleshooting button shows details
     * and then also runs act.
     */
    public void showErrorWithRetry(final int message,
                                   final DialogInterface.OnClickListener act) {

        // Without an action this is just the plain error dialog.
        if (act == null) {
            showErrorById(message);
            return;
        }

        final String title = getResources().getString(R.string.label_error);
        final String finalMessage = getResources().getString(message);
        final String detailedTitle = lib.common.utils.EnglishStrings.get(R.string.label_error, this);
        final String detailedMessage = lib.common.utils.EnglishStrings.get(message, this);

        if (!isFinishing()) {
            ErrorDialog errorDialog = new ErrorDialog(this, finalMessage, R.string.button_ok, act);

            if (shouldShowTroubleshooting()) {
                DialogInterface.OnClickListener troubleshootingOnClickListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showMessageDialog(title, finalMessage, detailedTitle, detailedMessage);
                        act.onClick(dialog, which);
                    }
                };
                errorDialog.setPositiveButton(R.string.troubleshooting, troubleshootingOnClickListener);
            }
            errorDialog.show();
        }
    }

    public void showErrorWithButtons(final int message,
                                     final DialogInterface.OnClickListener actOk,
                                     final DialogInterface.OnClickListener actRetryOnNetworkError,
                                     final int textOk, final int textRetryOnNetworkError,
                                     boolean showCancelButton) {

        final String title = getResources().getString(R.string.label_error);
        final String finalMessage = getResources().getString(message);
        final String detailedTitle = lib.common.utils.EnglishStrings.get(R.string.label_error, this);
        final String detailedMessage = lib.common.utils.EnglishStrings.get(message, this);

        if (!isFinishing()) {
            int defaultButtonText = R.string.button_ok;
            // A zero textOk means the default OK label. A true showCancelButton passes the cancel
            // label, while false passes 0.
            ErrorDialog errorDialog = new ErrorDialog(this, finalMessage,
                    textOk != 0 ? textOk : defaultButtonText,
                    actOk,
                    showCancelButton ? R.string.button_cancel : 0);
            errorDialog.setIcon(R.drawable.ic_dialog_alert).setTitle(title);
            // The neutral button is added only with a retry action, and its label also falls back
            // to OK when 0.
            if (actRetryOnNetworkError != null) {
                errorDialog.setNeutralButton(textRetryOnNetworkError != 0 ? textRetryOnNetworkError : defaultButtonText, actRetryOnNetworkError);
            }

            // Troubleshooting is offered through the negative button, and only when no cancel
            // button was requested.
            if (!showCancelButton && shouldShowTroubleshooting()) {
                DialogInterface.OnClickListener trblOnClickListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showMessageDialog(title, finalMessage, detailedTitle, detailedMessage);
                    }
                };
                errorDialog.setNegativeButton(R.string.troubleshooting, trblOnClickListener);
            }

            errorDialog.show();
        }
    }

    /**
     * The message is already a literal string, so the same text serves as both the localized and
     * the detailed message.
     */
    public void showErrorMessage(int messageTitle, String message) {
        final String title = getResources().getString(messageTitle);
        final String detailedTitle = lib.common.utils.EnglishStrings.get(messageTitle, this);
        final String detailedMessage = message;
        final String finalMessage = message;
        if (!isFinishing()) {
            showErrorDialogOnUiThread(title, finalMessage, detailedTitle,
                    detailedMessage);
        }
    }

    /**
     * The format resource takes a string and a second string resource. Both a localized and an
     * English version are formatted.
     */
    public void showFormattedError(int formatId, String str, int argumentId) {
        final String title = getResources().getString(R.string.label_error);
        final String detailedTitle = lib.common.utils.EnglishStrings.get(R.string.label_error, this);
        final String detailedMessage = String.format(
                lib.common.utils.EnglishStrings.get(formatId, this), str,
                lib.common.utils.EnglishStrings.get(argumentId, this));
        final String finalMessage = String.format(getResources()
                .getString(formatId), str, getResources().getString(argumentId));
        if (!isFinishing()) {
            showErrorDialogOnUiThread(title, finalMessage, detailedTitle,
                    detailedMessage);
        }
    }

    /**
     * Shows a non-cancelable loading dialog whose cancel button calls the listener and then shows
     * the canceling dialog. Any earlier dialogs are dismissed first.
     */
    public void showLoadingDialog(final CancelListener cancelListener) {
        String loading = getResources().getString(R.string.label_loading);
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(loading);
        progressDialog.setCancelable(false);
        if (cancelingDialog != null) {
            cancelingDialog.dismiss();
        }
        cancelingDialog = new ProgressDialog(this);
        cancelingDialog.setMessage(getResources().getString(R.string.label_canceling));
        // Reset before the new dialog appears, so a leftover cancel from an earlier job does not
        // carry over.
        jobCancelled = false;
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancelListener.cancel();
                cancelingDialog.show();
            }
        });
        progressDialog.show();
    }

    public void showErrorById(final int message) {
        final String title = getResources().getString(R.string.label_error);
        final String finalMessage = getResources().getString(message);
        final String detailedTitle = lib.common.utils.EnglishStrings.get(R.string.label_error, this);
        final String detailedMessage = lib.common.utils.EnglishStrings.get(message, this);
        if (!isFinishing()) {
            showErrorDialogOnUiThread(title, finalMessage, detailedTitle,
                    detailedMessage);
        }
    }

    /**
     * Builds localized and English versions of the main and detailed messages and shows a dialog
     * for every result except OK and CANCEL. A disabled WiFi Direct result goes to its own dialog
     * instead.
     */
    public void showPrintStatusError(com.torrofen.printservice.Result code) {
        com.torrofen.printservice.ResultType error = code.getType();

        // get error message
        String message = getErrorMessage(code, false);
        String detailedMessage = getDetailErrorMessage(error, false);
        // The English texts fill the detailed title and message that the troubleshooting view
        // shows.
        String detailedMessageEnglish = getErrorMessage(code, true);
        String detailedMessageEnglishDetails = getDetailErrorMessage(error, true);

        // This check comes before the OK/CANCEL filter, so a matching message always shows the
        // WiFi Direct prompt, whatever the result.
        if ("wifi p2p disabled".equals(error.getMessage())) {
            showWifiDirectRequired();
            return;
        }

        String detailErrorMessage = error.getMessage();
        // A non-empty type message is appended to both detailed texts behind the "detailed" label.
        if (!detailErrorMessage.equals("")) {
            detailedMessage += " \n\n"
                    + getResources().getString(R.string.error_detailed) + " " + detailErrorMessage;
            detailedMessageEnglishDetails += " \n\n"
                    + lib.common.utils.EnglishStrings.get(R.string.error_detailed, this) + " " + detailErrorMessage;
        }

        // Any running progress dialog is hidden before the error appears.
        if (code != com.torrofen.printservice.Result.OK && code != com.torrofen.printservice.Result.CANCEL) {
            hideProgress();
            // Connection failures get the dialog with network-switching buttons rather than the
            // generic one.
            if (error == com.torrofen.printservice.ResultType.ERROR_NO_CONNECTION) {
                showNetworkError(code);
            } else {
                showErrorDialogOnUiThread(message, detailedMessage,
                        detailedMessageEnglish, detailedMessageEnglishDetails);
            }
        }
    }

    /**
     * Can be called from any thread, and the dialog is always created on the UI thread.
     */
    public void showProgressMessage(final String progressString) {
        if (Looper.myLooper() == Looper.getMainLooper()) { // UI thread
            showProgress(progressString);
        } else { // not UI thread
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    showProgress(progressString);
                }
            });
        }
    }

    /**
     * Recreates both the progress and the canceling dialog. cancelCaseId picks the cancel
     * behaviour: 0 or 3 sets printCancelled, 1 calls onJobCancelled, 2 sets jobCancelled, and any
     * other value gives no cancel button.
     */
    public void showProgressDialog(String message, int cancelCaseId) {
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(message);
            progressDialog.setCancelable(false);
            if (cancelingDialog != null) {
                cancelingDialog.dismiss();
            }
            cancelingDialog = new ProgressDialog(this);
            cancelingDialog.setMessage(getResources().getString(R.string.label_canceling));
            cancelingDialog.setCancelable(false);
            // The button must be attached before show, because the dialog's buttons are laid out
            // when it is first shown.
            switch (cancelCaseId) {
                case 0:
                case 3:
                    showCancelDialog();
                    break;
                case 1:
                    showOnlyCancelJobDialog();
                    break;
                case 2:
                    showCancelDialogWithEvent();
                    break;
            }
            progressDialog.show();
        } catch (Exception e) {
            // On any failure both fields are cleared, so progress updates become no-ops instead of
            // touching a half-built dialog.
            progressDialog = null;
            cancelingDialog = null;
        }
    }

    /**
     * Shows the canceling dialog first, then invokes the subclass hook.
     */
    private void showOnlyCancelJobDialog() {
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancelingDialog.show();
                onJobCancelled();
            }
        });
    }

    /**
     * Only raises the flag. Whatever runs the print job has to poll printCancelled to stop.
     */
    private void showCancelDialog() {
        printCancelled = false;
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                printCancelled = true;
                cancelingDialog.show();
            }
        });
    }

    /**
     * Only raises jobCancelled, which has to be polled in the same way.
     */
    private void showCancelDialogWithEvent() {
        jobCancelled = false;
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                jobCancelled = true;
                cancelingDialog.show();
            }
        });
    }

    /**
     * Empty by default. It is reached only through cancel case 1.
     */
    protected void onJobCancelled() {

    }

    /**
     * Uses the same strings as title and message for both the localized and the detailed pair.
     */
    public void showMessage(String name, String msg) {
        if (!isFinishing()) {
            showErrorDialogOnUiThread(name, msg, name, msg);
        }
    }

    /**
     * Keeps the native architecture. Same as downloadLibrary with invertCPUArch false.
     */
    public void downloadLibraryPack(final String line, final boolean alsoABI) {
        downloadLibrary(line, alsoABI, false);
    }

    /**
     * Installs a pack from a bundled asset if one with the computed name exists, otherwise from
     * the mirrors, holding a wake lock while downloading. Checked exceptions leave through
     * SneakyThrows, so callers see the last network error after all retries.
     */
    @SuppressLint("Wakelock")
    @SneakyThrows
    public void downloadLibrary(final String line, final boolean alsoABI, final boolean invertCPUArch) {
        String srcData = null; // ZIP archive to be downloaded, e.g. lib_11q2.zip
        AssetFileDescriptor afd = null; // AssetFileDescriptor for the ZIP
        // archive
        int nRetries = 0; // Number of retries after all servers have failed
        int nUrl = 0; // Index of current server to download library from
        PowerManager.WakeLock wl = null;
        String arch;
        // The line uses the same name|version|executable layout that unzipLibraryPack parses.
        final String[] s = line.split("\\|");
        // The name prefixes lib_ and drv_ are passed so that getCpuArch can choose the
        // architecture naming for that pack kind.
        arch = PrintHand.getCpuArch(this, s[0].startsWith("lib_"), s[0].startsWith("drv_"));
        // Swaps the 32-bit and 64-bit variant of the same family. Any other architecture string is
        // left unchanged.
        if (invertCPUArch) {
            // swap to the counterpart CPU architecture
            if (arch.equals("arm_64")) {
                arch = "arm";
            } else if (arch.equals("arm")) {
                arch = "arm_64";
            } else if (arch.equals("x86")) {
                arch = "x86_64";
            } else if (arch.equals("x86_64")) {
                arch = "x86";
            }
        }
        // Example: "lib_core|2.1-3" with alsoABI and arch "arm" gives "lib_core_2_1_3_arm.zip",
        // and without alsoABI it gives "lib_core_2_1_3.zip".
        srcData = s[0] + "_" + s[1].replaceAll("\\.", "_").replaceAll("\\-", "_") + (alsoABI ? "_" + arch : "") + ".zip";

        AssetManager mgr = ActivityBase.this.getApplicationContext().getAssets();
        try {
            // openFd works only for uncompressed assets. A missing asset throws
            // FileNotFoundException, which leads to the download path.
            afd = mgr.openFd(srcData);
            afd.getFileDescriptor();
            BufferedInputStream is = new BufferedInputStream(afd.createInputStream(), 4096);

            // The asset's length drives the percentage shown while unpacking.
            unzipLibraryPack(line, new ProgressInputStream(is, (int) afd.getLength()));
            afd.close();
            // The version file is written only for the library named by
            // ActivityPreviewFiles.libraryName, here and after a download.
            if (s[0].equals(ActivityPreviewFiles.libraryName)) {
                writeVersionFile();
            }
            return;
        } catch (FileNotFoundException ignored) {
            /* IGNORE */
        } catch (Exception e) {
            // Other failures of the local install are logged and also fall through to downloading.
            e.printStackTrace();
        }

        try {
            // If acquiring fails, the download still proceeds, and the finally block skips the
            // release because wl stays null.
            wl = ((PowerManager) ActivityBase.this.getApplicationContext().getSystemService(Context.POWER_SERVICE)).newWakeLock(1, "PrintHand");
            wl.acquire();
        } catch (Exception exc) {
            exc.printStackTrace();
        }

        try {
            // Loops until a download unzips or the retries run out. With two mirrors and three
            // extra rounds, at most eight requests are made.
            while (true) {
                lib.common.utils.http.HttpConnection http = null;
                try {
                    // nUrl selects the mirror, and the archive name is the same for every mirror.
                    String url = libraryUrls[nUrl] + srcData;

                    http = new lib.common.utils.http.HttpConnection(this);
                    http.setTimeout(15000);
                    http.setFollowRedirects(true);
                    http.setUseCaches(false);
                    http.setHeader("Connection", "close");
                    http.setUserAgent(PrintHand.getUserAgent());
                    http.setUrl(url);
                    http.execute();
                    if (!http.isSuccessful()) {
                        // Some error occurred while accessing
                        // URL
                        if (nUrl < libraryUrls.length - 1) {
                            // An HTTP failure moves to the next mirror first.
                            nUrl++;
                        } else if (nRetries < 3) {
                            // After the last mirror, wait 500 ms and restart from the first, up to
                            // three times.
                            nRetries++;
                            nUrl = 0;
                            Thread.sleep(500);
                        } else {
                            // Retries are exhausted. An unavailable server gets the localized
                            // message, and otherwise the connection's own message or "." is used.
                            String s1 = http.getErrorMessage();
                            if (!http.isServerUnavailable())
                                throw new Exception(s1 == null ? "." : s1);
                            else
                                throw new Exception(getString(R.string.error_server_unavailable));
                        }
                        continue;
                    }
                    // Unzipping the archive
                    InputStream inputStream = new ProgressInputStream(http.getInputStream(), http.getContentLength());
                    // The content length is passed to ProgressInputStream. It may be -1, and then
                    // no percentages are shown.
                    unzipLibraryPack(line, inputStream);
                    break;
                } catch (IOException exceptionIO) {
                    // Some error occurred while accessing URL
                    if (nUrl < libraryUrls.length - 1) {
                        // I/O errors follow the same mirror-then-round order as HTTP failures.
                        nUrl++;
                    } else if (nRetries < 3) {
                        nRetries++;
                        Thread.sleep(500);
                        nUrl = 0;
                    } else {
                        // An exception without a message is wrapped with the localized
                        // data-transfer error so the user sees some text.
                        if (exceptionIO.getMessage() == null) {
                            throw new Exception(getResources().getString(R.string.error_data_transfer), exceptionIO);
                        } else {
                            throw exceptionIO;
                        }
                    }
                } finally {
                    // The connection is closed after each attempt, whether it succeeded or failed.
                    if (http != null) {
                        http.close();
                    }
                }
            }
        } finally {
            // Released even when the loop throws, so a failed download does not keep the CPU
            // awake.
            if (wl != null) {
                try {
                    wl.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if (s[0].equals(ActivityPreviewFiles.libraryName)) {
            writeVersionFile();
        }
    }

    /**
     * Replaces the dialog text with the start or finish string for a scan job or a print job.
     */
    public void setJobMessage(boolean start) {
        if (progressDialog != null) {
            if (scanMode) {
                progressDialog.setMessage(String.format(getResources().getString(start ? R.string.label_scanjob_start : R.string.label_scanjob_finish)));
            } else {
                progressDialog.setMessage(String.format(getResources().getString(start ? R.string.label_printjob_start : R.string.label_printjob_finish)));
            }
        }
    }

    /**
     * Counts a fully successful run, works out whether to ask for a rating, and shows
     * PrintSuccessDialog unless the user suppressed it and nothing else calls for it.
     */
    public void showPrintSuccess(boolean cancelled, int jobs_done, int jobs_count,
                                 String email) {
        // establish if count to be incremented
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        int count = getPrintSuccessCount();
        boolean succ_count_happened = false;
        // A run counts only when it was not cancelled and every job finished. Example: 3 of 3
        // counts, 2 of 3 does not.
        if (cancelled == false && jobs_done == jobs_count) {
            succ_count_happened = true;
        }
        if (succ_count_happened) {
            count++;
            savePrintSuccessCount(count);
        }

        // rate this app
        String symbol = "com.android.vending";
        // Whether the Play Store package is installed. An unexpected exception leaves this false.
        boolean isplayinstalled = false;
        try {
            getPackageManager().getApplicationInfo(symbol, PackageManager.GET_ACTIVITIES);
            isplayinstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            isplayinstalled = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The && chain short-circuits, so isTimeToRate, which can reset its timestamp, runs only
        // when the store is installed. The count must already exceed 3, so the fourth counted
        // success is the earliest prompt.
        final boolean timeToRate = isplayinstalled && isTimeToRate()
                && succ_count_happened && count > 3
                && PreferenceManager.getDefaultSharedPreferences(
                getApplicationContext()).getBoolean("dontshowrate",
                false) == false && AppConfig.rateEnabled;

        // The user's setting to hide the success dialog.
        final boolean dontallow = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("dontshowprintsuccess", false);
        // A cancelled run, a rating prompt or a pending email shows the dialog even when the user
        // chose to hide it.
        if (cancelled || timeToRate || dontallow == false || email != null) {
            DialogFragment df;
            try {
                if (scanMode) {
                    df = PrintSuccessDialog.newInstance(timeToRate, cancelled, jobs_done, jobs_count, true);
                } else {
                    df = PrintSuccessDialog.newInstance(timeToRate, cancelled, jobs_done, jobs_count);
                }
                // The email goes through a static field, so it must be set before show and stays
                // set for later dialogs.
                PrintSuccessDialog.email = email;
                df.show(getSupportFragmentManager(), "DialogFragmentPrintSuccess");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows "page X of N" style text from the scan or print format string.
     */
    public void updateJobProgress(int pagenum, int numpg) {
        if (progressDialog != null) {
            if (scanMode) {
                progressDialog.setMessage(String.format(getResources().getString(R.string.label_processing_progress_scan), pagenum, numpg));
            } else {
                progressDialog.setMessage(String.format(getResources().getString(R.string.label_processing_progress_printing), pagenum, numpg));
            }
        }
    }

    /**
     * On API 17 and above, builds resources from a context configured with the saved "locale"
     * preference once and then returns the cached copy.
     */
    @Override
    public Resources getResources() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Built once per activity. Later preference changes do not clear this cache.
            if (localizedResources == null) {

                SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(ActivityBase.this);
                String locale = p.getString("locale", null);
                if (locale != null) {

                    Configuration config = new Configuration();

                    Locale loc;
                    // A value starting with "zh" and ending with "TW" maps to Traditional Chinese.
                    // Any other value is used whole as the language code.
                    if (locale.startsWith("zh") && locale.endsWith("TW")) {
                        loc = Locale.TRADITIONAL_CHINESE;
                    } else {
                        loc = new Locale(locale);
                    }

                    config.setLocale(loc);
                    Context localizedContext = createConfigurationContext(config);
                    localizedResources = localizedContext.getResources();
                } else {
                    // Without a saved locale, the cache holds the activity's default resources.
                    localizedResources = super.getResources();
                }
            }
            return localizedResources;
        } else {
            // Older platforms lack createConfigurationContext and use the default resources.
            return super.getResources();
        }
    }

    /**
     * The given text serves as both the localized and the detailed message under the generic error
     * title.
     */
    public void showError(final String message) {
        final String title = getResources().getString(R.string.label_error);
        final String detailedTitle = lib.common.utils.EnglishStrings.get(R.string.label_error, this);
        if (!isFinishing()) {
            showErrorDialogOnUiThread(title, message, detailedTitle, message);
        }
    }

    /**
     * Code 65 gets the file-open/HTML message pair, and any other code is shown through the
     * rendering-error format together with the email resource.
     */
    protected void handleRenderError(int errorcode) {
        if (errorcode == 65) {
            showErrorPair(R.string.error_file_open, R.string.error_file_is_html);
        } else {
            showFormattedError(R.string.error_rendering, Integer.toString(errorcode), R.string.email);
        }

        class K2RenderError extends Error {

            public K2RenderError(ActivityBase activityBase, String string) {
                super(string);
            }
        }
        ;
        // Codes below 0x01000000 build a plain K2RenderError. Higher codes first collect a
        // diagnostic string from the signature check and a set of fixed package lookups.
        if (errorcode < 0x01000000) {
            new K2RenderError(this, Integer.toString(errorcode));
        } else {
            // Each isPackageInstalled call queries the package manager separately.
            String extra = "resigned: " + isOfficialSignature() + "; ";
            extra += "Blackmart: " + isPackageInstalled("org.blackmart.market") + "; ";
            extra += "Freedom: " + isPackageInstalled("cc.cz.madkite.freedom") + "; ";
            extra += "LuckyPatcher: " + isPackageInstalled("com.dimonvideo.luckypatcher") + "; ";
            extra += "LuckyPatcher modified: " + isPackageInstalled("com.android.protips") + "; system: " + isSystemPackage("com.android.protips");
            class K2RenderErrorCracked extends K2RenderError {

                public K2RenderErrorCracked(ActivityBase activityBase, String string) {
                    super(activityBase, string);
                }
            }
            ;
            new K2RenderErrorCracked(this, Integer.toString(errorcode));
        }
    }

    /**
     * @param percents Progress in percent
     */
    public void showProgressPercent(final int percents) {
        // Can be called from any thread, including ProgressInputStream's reader thread, and the
        // update is applied on the UI thread.
        if (Looper.myLooper() == Looper.getMainLooper()) { // UI thread
            updateProgressMessage(percents);
        } else { // not UI thread
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    updateProgressMessage(percents);
                }
            });
        }
    }

    /**
     * In scan mode the scan-page string is used without the page number. Print mode formats the
     * number into the prepare-page string.
     */
    public void setPageProgress(final int page) {
        if (progressDialog != null) {
            if (scanMode) {
                progressDialog.setMessage(String.format(
                        getResources().getString(R.string.label_scan_page)));
            } else {
                progressDialog.setMessage(String.format(
                        getResources().getString(R.string.label_prepare_page), page));
            }
        }
    }

    public ActivityUtils getUtils() {
        return utils;
    }

    public com.torrofen.printservice.ServiceMode getMode() {
        return mode;
    }

    /**
     * The OK button opens a chooser for the WiFi settings screen, and the cancel button only
     * closes the dialog.
     */
    public void showWifiDirectRequired() {
          new ErrorDialog(this, getResources()
                  .getString(R.string.label_wifidirect_required), R.string.button_ok, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                      startActivity(Intent.createChooser(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS), getResources()
                              .getString(R.string.error_open_wifi_settings)));

                  }
              }, R.string.button_cancel).show();
    }

    /**
     * Re-applies the saved locale before the superclass handles the change, so the refreshed utils
     * see the chosen language.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(this);
        }

        String locale = preferences.getString("locale", null);
        if (locale != null) {
            PrintHand.setLocale(locale);
        }

        super.onConfigurationChanged(newConfig);
        utils.refresh();
    }

    /**
     * Sets the theme, resets mode and flags, may start the splash screen, and subscribes to
     * print-service updates.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent;
        // Reset on every creation, so a subclass that needs scan mode has to set it after calling
        // super.
        scanMode = false;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        boolean dontAskSetupPrinter = sp.getBoolean("DontAskSetupPrinter", false);
        // setTheme is called after super.onCreate and before any content is set.
        setTheme(PrintHand.themeMode == 1 ? R.style.Theme_PrintHandBlack : R.style.Theme_PrintHand);
        splashStarted = false;
        mode = com.torrofen.printservice.ServiceMode.DEFAULT;
        intent = getIntent();
        // Request code 89 is used in both cases. The second case needs no printer configured, a
        // fresh start with no saved state, no opt-out and a MAIN-action launch.
        if (PrintHand.firstStart) { // first time startup
            splashStarted = true;
            Intent splash = new Intent(this, ActivitySplash.class);
            startActivityForResult(splash, 89);

        } else if (PrintHand.printService.getCurrentPrinter() == null
                && PrintHand.printService.getPrinters().size() == 0 && savedInstanceState == null
                && !dontAskSetupPrinter
                && Intent.ACTION_MAIN.equals(intent.getAction())) {
            splashStarted = true;
            Intent splash = new Intent(this, ActivitySplash.class);
            startActivityForResult(splash, 89);

        }
        // The listener is removed again in onDestroy, so each instance stays subscribed only while
        // it exists.
        if (PrintHand.printService != null) {
            PrintHand.printService.addListener(printListener);
        }

    }

    /**
     * On each service update in the free edition, shows the stored welcome text, if any, as an
     * info dialog.
     */
    private com.torrofen.printservice.ServiceListener printListener = new com.torrofen.printservice.ServiceListener() {

        @Override
        public void onServiceUpdated() {
            if (PrintHand.licenseManager.getLicense().isPremium() == true) {
                return;
            }

            // Reads the "welcome_text" value from the "SLS" preference file.
            SharedPreferences preferences = PrintHand.getContext().getSharedPreferences("SLS", 0);
            final String welcomeString = preferences.getString("welcome_text", null);
            if (welcomeString != null) {
                // The callback may arrive off the UI thread, so the dialog is posted to it.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            AlertDialog.Builder builder = new ErrorDialog(ActivityBase.this, welcomeString, R.string.button_ok,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                        }
                                    }, 0);
                            builder.setIcon(android.R.drawable.ic_dialog_info).setTitle(
                                    R.string.label_congratulations);
                            builder.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

        }
    };

    /**
     * Hides the progress dialogs before the window is torn down.
     */
    @Override
    protected void onDestroy() {
        hideProgress();
        if (PrintHand.printService != null) {
            PrintHand.printService.removeListener(printListener);
        }
        super.onDestroy();
    }

    /**
     * Frees the print service's memory pool in addition to the platform's handling.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        com.torrofen.printservice.MemoryManager.instance.release();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        utils.refresh();

        // Pushes this screen's mode to the selected printer each time the activity returns to the
        // foreground.
        com.torrofen.printservice.Printer job = PrintHand.printService.getCurrentPrinter();
        if (job != null) {
            job.setMode(mode);
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Processes the launch intent and, on API 21 and above, applies restrictions and listens for
     * changes.
     */
    @Override
    protected void onStart() {
        super.onStart();
        lib.common.utils.IntentHandler.process(getIntent(), getApplicationContext());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Applied immediately, because the broadcast fires only on later changes.
            applyRestrictions();
            restrictionsFilter = new IntentFilter(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED);
            registerReceiver(restrictionsReceiver, restrictionsFilter);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Below API 21 the receiver was never registered, so unregistering throws
        // IllegalArgumentException, which is ignored.
        try {
            unregisterReceiver(restrictionsReceiver);
        } catch (IllegalArgumentException ignored) {}
    }

    /**
     * Shows the generic processing text through the thread-aware progress helper.
     */
    public void showProcessing() {
        showProgressMessage(getResources()
                .getString(R.string.label_processing));
    }

    /**
     * Safe to call from worker threads because dismissal always happens on the UI thread.
     */
    public void hideProgress() {
        if (Looper.myLooper() == Looper.getMainLooper()) { // UI thread
            dismissDialogs();
        } else { // not UI thread
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    dismissDialogs();
                }
            });
        }
    }

    public void showSettingsDialog() {
        SettingsDialog settingsDialog = new SettingsDialog();
        // The platform fragment manager is checked, but the dialog is shown through the support
        // fragment manager.
        if (getFragmentManager() != null) {
            settingsDialog.show(getSupportFragmentManager(), SettingsDialog.TAG);
        }
    }
}
