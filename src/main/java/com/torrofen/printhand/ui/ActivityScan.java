/*
 * Runs scanning from the current printer's scanner, either as a preview into the app's external
 * cache or as a saved image, and shows the scanner options and a thumbnail of the last scanned
 * page. The scan button goes through startScanOrUpgrade and startScan, which make sure a writable
 * folder or storage permission exists, and then runScan. runScan hands printer.scan or scanPreview
 * a ScanCallback that posts progress and result messages to messageHandler on the main looper. The
 * callback writes scannedFilePath and pageLabel before posting the result, so the handler's
 * updatePageNumber can start ThumbnailLoaderThread on the new file. Scanner options are loaded in
 * the background once, only while the printer has none yet.
 */
package com.torrofen.printhand.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.torrofen.printhand.App;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.R;
import com.torrofen.printhand.ui.dialog.DialogFragmentPayment;
import com.torrofen.printhand.ui.dialog.DialogFragmentTryAgain;
import com.torrofen.printhand.ui.phone.ActivityOptionsScan;
import com.torrofen.printservice.OptionValue;
import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.scan.IScannerOption;

import dialogs.DialogHelper;
import app.diagnostics.AppLog;
import app.printing.PrintStatus;
import scanning.ScanCallback;
import util.OptionUtils;
import util.ScreenUtils;
import utils.PermissionChecker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.UUID;

public class ActivityScan extends BaseActivity {

    /**
     * Set when a result for request 89 arrives; onResume then rebuilds the preview once and clears
     * it.
     */
    private boolean needsRefresh;

    /**
     * Progress id of the scan in flight; messageHandler uses it to update and hide that progress.
     */
    private String taskId = "";
    /**
     * Set by the progress dialog's cancel action and read by the scan callback on its next
     * progress update; the result message clears it again.
     */
    private boolean cancelRequested = false;
    
    /**
     * Request code for the folder picker, matched in onActivityResult.
     */
    private final int SCAN_FOLDER_ACCESS_REQUEST = 6785;
    
    /**
     * Screen size value from dims[1], used as the upper bound for the page width in landscape.
     */
    private int previewMaxWidth;
    /**
     * Guards loadParametersAsync so that repeated calls start at most one option load.
     */
    boolean optionsLoading;
    /**
     * Height for the page view in portrait; preview and thumbnail decoding use it minus 40 dp.
     */
    int previewHeight;

    private boolean landscape;
    
    /**
     * Read and resized by ThumbnailLoaderThread.
     */
    protected ImageView previewImage;

    private TextView pageNumView;
    private View pageView;

    /**
     * Path of the last successfully scanned image; null means no page, which stops
     * updatePageNumber and loadPreview.
     */
    private String scannedFilePath = null;
    /**
     * Text shown under the thumbnail: the preview string for cache scans, the file name for saved
     * scans.
     */
    private String pageLabel = "";

    /**
     * Receives the scan callback's messages: what 0 carries a progress value in arg1, what 1
     * carries a PrintStatus in obj.
     */
    private final Handler messageHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 0:
                updateProgress(taskId, getString(R.string.processing_, msg.arg1));
                break;
            case 1:
                // Clearing the flag here keeps a cancel from one scan from cancelling the next.
                if (cancelRequested) {
                    cancelRequested = false;
                }
                hideProgress(taskId);
                PrintStatus result = (PrintStatus) msg.obj;
                // The success dialog appears only while the show-result setting is on; its
                // do-not-show-again box turns that setting off.
                if (result.succeeded && ((App) getApplication()).getRenderEngineSelector().isShowPrintResult()) {
                    showSuccessDialog();
                }
                if (result.isCancelled) {
                    showCanceledDialog();
                }
                if (result.isFailed) {
                	showResultError(3, result);
                }
                // Refreshes the label and thumbnail from the fields the callback set just before
                // sending this message.
                updatePageNumber();
                AppLog.logResult(getApplicationContext(), result.describe());
                break;
            }
        }
    };

    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {
        // The flag is added before super.onCreate, so it is already set when the window is built.
        if (((App) getApplicationContext()).getRenderEngineSelector().isKeepScreenOn()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_preview_scan);
        String scanTitle = getResources().getString(R.string.scan);
        getActionBarController().setTitle(scanTitle);

        optionsLoading  = false;

        // dims[0] is used as a height and dims[1] as a width. Example: dims[0] 1280, action bar
        // 112, padding 40 and density 2 give previewHeight 1280 − 112 − 80 = 1088.
        int[] dims = ScreenUtils.getScreenSize(this);
        previewMaxWidth = dims[1];
        int availableHeight = dims[0] - getActionBarController().getHeight();
        int defaultPadding = ScreenUtils.isSmallScreen(this) ? 20 : 40;
        float density = getResources().getDisplayMetrics().density;
        previewHeight = availableHeight - (int)(defaultPadding * density);

        needsRefresh = false;

        pageView = findViewById(R.id.page);

        previewImage = (ImageView) findViewById(R.id.item_surface);
        // Tapping the thumbnail opens the full preview only when the app settings enable it.
        if (((App) getApplication()).getAppSettings().isPageTapPreviewEnabled()) {
            previewImage.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    loadPreview(v);
                }
            });
        }
        
        pageNumView = (TextView) findViewById(R.id.item_page_num);

        int orientation = getResources().getConfiguration().orientation;
        applyOrientation(orientation);

        // Skipped while a result is still pending; onActivityResult sets needsRefresh, so onResume
        // rebuilds the preview instead.
        if (!waitingForResult) {
        	refreshPreview();
        }

        ViewGroup v = (ViewGroup) findViewById(android.R.id.content);
        loadParametersAsync(v);
    }

    /**
     * Loads scan options only when a printer exists and has none yet. Scan, print and options
     * buttons found under the given root stay disabled with a progress shown until the load ends.
     * On success the buttons are enabled again and the option rows are rebuilt. On failure an
     * error dialog closes the activity when dismissed.
     */
    private void loadParametersAsync(final ViewGroup dashboard) {
        if (!optionsLoading) {
            optionsLoading = true;
            Printer printer = (Printer) PrintHand.printersManager.getCurrentPrinter();
            if (printer != null && printer.getScanOptions() == null) {
                new AsyncTask<Void, Void, Boolean>() {
                    Button scanButton = null;
                    Button printButton = null;
                    Button optionsButton = null;
                    String progressId = UUID.randomUUID().toString();

                    @Override
                    protected Boolean doInBackground(Void... params) {
                        // Runs off the main thread because loading the options talks to the
                        // device.
                        return ((Printer) PrintHand.printersManager.getCurrentPrinter()).loadScanOptions();
                    }

                    @Override
                    protected void onPostExecute(Boolean loaded) {
                        hideProgress(progressId);
                        if (loaded) {
                            scanButton.setEnabled(true);
                            printButton.setEnabled(true);
                            optionsButton.setEnabled(true);
                            refreshOptions();
                        } else {
                            showErrorDialog(getString(R.string.error_cant_get_parameters_from_device),
                                    new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    finish();
                                }
                            });
                        }
                        super.onPostExecute(loaded);
                    }

                    @Override
                    protected void onPreExecute() {
                        scanButton = (Button) dashboard.findViewById(R.id.button_scanimage);
                        printButton = (Button) dashboard.findViewById(R.id.button_print);
                        optionsButton = (Button) dashboard.findViewById(R.id.button_options);
                        scanButton.setEnabled(false);
                        printButton.setEnabled(false);
                        optionsButton.setEnabled(false);
                        showProgress(progressId, getString(R.string.processing));
                        super.onPreExecute();
                    }
                }.execute();
            }
        }
    }

    /**
     * Opens a full-page preview of the last scan, if there is one. The decode height is
     * previewHeight minus 40 dp; PreviewLoaderThread doubles it and hides this progress id when
     * done.
     */
    private void loadPreview(View v) {
        if (scannedFilePath != null) {
        	String taskId = UUID.randomUUID().toString();
        	showProgress(taskId, getString(R.string.processing));
        	int maxHeight = previewHeight;
            float density = getResources().getDisplayMetrics().density;
            maxHeight -= (int)(40 * density);
            new PreviewLoaderThread(this, maxHeight, taskId).start();
        }
    }

    /**
     * Preview scans always go to the external cache directory and never to the chosen folder.
     */
    private void scanToCache(View v) {
    	runScan(true, getExternalCacheDir().getAbsolutePath());
    }

    /**
     * button_print becomes the preview-scan button (setupPreviewButtons relabels it), and
     * button_scanimage starts a full scan. Both are hidden when the current printer reports
     * scanning as unavailable.
     */
    protected void bindButtons(ViewGroup v) {
        Button pagePreviewButton = (Button) v.findViewById(R.id.button_print);
        pagePreviewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scanToCache(v);
            }
        });

        Button scanButton = (Button) v.findViewById(R.id.button_scanimage);
        scanButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startScanOrUpgrade(v);
            }
        });

        Printer printer = (Printer) PrintHand.printersManager.getCurrentPrinter();
        if (printer != null && printer.isScanUnavailable()) {
            pagePreviewButton.setVisibility(View.GONE);
            scanButton.setVisibility(View.GONE);
        } else {
            pagePreviewButton.setVisibility(View.VISIBLE);
            scanButton.setVisibility(View.VISIBLE);
        }

        // loadParametersAsync is guarded by optionsLoading, so binding both dashboards starts only
        // one load.
        loadParametersAsync(v);
    }

    /**
     * Without a printer, offers to open the printer setup. Premium users go straight to startScan.
     * Others get an upgrade dialog whose neutral button still runs a cache-only preview scan.
     */
    private void startScanOrUpgrade(View v) {
        Printer printer = (Printer) PrintHand.printersManager.getCurrentPrinter();
        if (printer == null) {
            new AlertDialog.Builder(this).
            setMessage(R.string.to_print_document_setup_printer_first__ask_setup_now).
            setPositiveButton(R.string.ok, (dialog, which) -> {
                openPrinterSettings(dialog, which);
            }).
            setNegativeButton(R.string.cancel, null).
            show();
        } else if (((App) getApplicationContext()).getPurchaseManager().isPremium()) {
            startScan();
        } else {
            new AlertDialog.Builder(this).
            setTitle(R.string.upgrade_required).
            setMessage(R.string.need_upgrade_for_scan_text).
            setPositiveButton(R.string.upgrade, (dialog, which) -> {
                openUpgrade(dialog, which);
            }).
            setNeutralButton(R.string.scan_preview, (dialog, which) -> {
                scanPreviewToCache(dialog, which);
            }).
            setNegativeButton(R.string.cancel, null).
            show();
        }
    }

    @Override
    public void startScan() {
        // From Lollipop on, the scan is saved through a persisted document tree picked by the
        // user. Older versions write to a file path and need WRITE_EXTERNAL_STORAGE. Both detours
        // come back to runScan, through onActivityResult or onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // check if special folder selected on device
            if (findScanDocument(this) != null) {
                runScan(false, getScanPath(this));
            } else {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                startActivityForResult(intent, SCAN_FOLDER_ACCESS_REQUEST);
            }
        } else {
            if (PermissionChecker.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                runScan(false, getScanPath(this));
            } else {
                requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 34556);
            }
        }
    }
    
    /**
     * cache selects scanPreview into the given path; otherwise scan saves into the chosen folder.
     * With a document tree, the device always writes into the external cache first and the
     * callback then copies the file into the tree under the same name.
     */
    void runScan(boolean cache, String path) {
        String taskId = UUID.randomUUID().toString();
        // The cancel action only raises cancelRequested; the scan is stopped from the callback on
        // the next progress update.
        showCancelableProgress(taskId, getString(R.string.processing), () -> markCancelled());
        this.taskId = taskId;

        // A tree URI string cannot be used as a File path, so the device output goes to the cache
        // directory whenever a document tree is saved.
        if (findScanDocument(this) != null) {
            path = getExternalCacheDir().getAbsolutePath();
        }

        final DocumentFile documentFile = !cache ? findScanDocument(this) : null;

        File directory = new File(path);

        if (documentFile == null && !directory.exists()) {
            directory.mkdirs();
        }

        // The name continues the highest number already in the target, so earlier scans are not
        // overwritten.
        final String fileName = documentFile != null ? nextScanNameForDocument(documentFile) : nextScanNameForPath(path);

        String fullName = path +"/"+ fileName;

        final Printer printer = (Printer) PrintHand.printersManager.getCurrentPrinter();

        // Updates may bring a progress value, a result code or both. A result posts exactly one
        // what 1 message whose status comes from one of three cases: cancelled, failed or
        // succeeded.
        ScanCallback message = new ScanCallback() {
            boolean canceled = false;

            @Override
            public void onUpdate(Integer progress, Integer resultCode, String filePath) {
                if (progress != null) {
                    Message msg = messageHandler.obtainMessage();
                    msg.what = 0;
                    msg.arg1 = progress;
                    messageHandler.sendMessage(msg);

                    // Cancelling is checked only when a progress value arrives, so a scan that
                    // reports no progress cannot be cancelled from here.
                    if (cancelRequested) {
                        printer.cancelScan();
                        canceled = true;
                    }
                }

                if (resultCode != null) {
                    Message msg = messageHandler.obtainMessage();
                    msg.what = 1;
                    // Result code 0 with a cancel already sent still counts as cancelled. The
                    // partial file is deleted and the current page is cleared.
                    if (resultCode == 0) {
                        if (canceled) {
                            File file = new File(filePath);
                            if (file.exists()) {
                                file.delete();
                            }
                            pageLabel = "";
                            scannedFilePath = null;
                            msg.obj = PrintStatus.cancelled();
                        } else {
                            // Failures while copying are logged and reported as a failed scan.
                            boolean copyFailed = false;
                            if (documentFile != null) {
                                try {
                                    File sourceFile = new File(filePath);
                                    FileInputStream inputStream = new FileInputStream(sourceFile);
                                    // The copy goes into a new entry named like the cached file,
                                    // written through a file descriptor opened for writing on its
                                    // content URI.
                                    DocumentFile destinationFile = documentFile.createFile("image/jpg", fileName);
                                    if (destinationFile == null) {
                                        throw new FileNotFoundException(fileName);
                                    }
                                    ParcelFileDescriptor fileDescriptor = getContentResolver().openFileDescriptor(destinationFile.getUri(), "w");
                                    FileOutputStream outputStream = new FileOutputStream(fileDescriptor.getFileDescriptor());

                                    byte[] buffer = new byte[1024];
                                    int read;
                                    while ((read = inputStream.read(buffer)) != -1) {
                                        outputStream.write(buffer, 0, read);
                                    }

                                    outputStream.close();
                                    fileDescriptor.close();
                                    inputStream.close();
                                } catch (FileNotFoundException e) {
                                    AppLog.logError(e);
                                    copyFailed = true;
                                } catch (IOException e) {
                                    AppLog.logError(e);
                                    copyFailed = true;
                                }
                            }
                            if (copyFailed) {
                                pageLabel = "";
                                scannedFilePath = null;
                                // A failed copy is reported as a failed scan with code 12, and the
                                // current page is cleared although the cached image exists.
                                msg.obj = PrintStatus.failure(12, "");
                            } else {
                                // scannedFilePath points at the device's output file, which is the
                                // cache copy when a document tree is used, so thumbnails are
                                // decoded from it.
                                pageLabel = cache ? getResources().getString(R.string.preview) : fileName;
                                scannedFilePath = filePath;
                                msg.obj = PrintStatus.success();
                            }
                        }
                    } else {
                        // Any non-zero result code is reported as a failure with code 12 and
                        // clears the current page.
                        pageLabel = "";
                        scannedFilePath = null;
                        msg.obj = PrintStatus.failure(12, "");
                    }
                    messageHandler.sendMessage(msg);
                }
            }
        };

        String[] files = {fullName};
        if (cache) {
            printer.scanPreview(files, message);
        } else {
            printer.scan(files, message);
        }
    }

    /**
     * Returns null when nothing is saved, when parsing or lookup throws, or when canWrite() is
     * false, so callers can treat null as "ask for a folder".
     */
    private static DocumentFile findScanDocument(Context context) {
        // The same preference holds a plain folder path on older versions; here it is parsed as a
        // tree URI.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String scanUri = prefs.getString(SETTING_SCAN_PATH, null);
        DocumentFile file = null;
        if (scanUri != null) {
            try {
                Uri uri = Uri.parse(scanUri);
                file = DocumentFile.fromTreeUri(context, uri);
            } catch (Exception e) {
                AppLog.logError(e);
            }
        }
        return file != null && file.canWrite() ? file : null;
    }

    /**
     * Finds the highest number after the last underscore among files starting with "scanimage_"
     * and returns the next one. Example: "scanimage_3.jpg" gives numStr "3" and 4, so the result
     * is "scanimage_4.jpg". An empty folder gives "scanimage_0.jpg". A name with no dot after the
     * underscore uses the rest of the name, and a part that is not a number leaves num at −1 and
     * is ignored.
     */
    private String nextScanNameForDocument(DocumentFile documentFile) {
        int maxNum = 0;
        for (DocumentFile child : documentFile.listFiles()) {
            if (!child.isDirectory() && child.getName() != null && child.getName().startsWith("scanimage_")) {
                int underscorePosition = child.getName().lastIndexOf("_");
                if (underscorePosition >= 0) {
                    int lastDotPosition = child.getName().lastIndexOf(".");
                    if (lastDotPosition < underscorePosition) {
                        lastDotPosition = child.getName().length();
                    }
                    String numStr = child.getName().substring(underscorePosition + 1, lastDotPosition);
                    int num = -1;
                    try {
                        num = Integer.parseInt(numStr) + 1;
                    } catch (Exception e) {
                        AppLog.logError(e);
                    }
                    if (num > maxNum) {
                        maxNum = num;
                    }
                }
            }
        }
        return  "scanimage_" + maxNum + ".jpg";
    }

    /**
     * Same numbering as nextScanNameForDocument, but over a plain directory listing. Names without
     * a dot are skipped here, and a directory that cannot be listed yields "scanimage_0.jpg".
     */
    private String nextScanNameForPath(String path) {
        int maxNum = 0;
        File directory = new File(path);
        String[] files = directory.list();
        if (files != null) {
            for (String fileName : files) {
                File scannedFile = new File(path + "/" + fileName);
                if (!scannedFile.isDirectory()) {
                    if (fileName.startsWith("scanimage_")) {
                        int lastDotPosition = fileName.lastIndexOf(".");
                        if (lastDotPosition != -1) {
                            fileName = fileName.substring(0, lastDotPosition);
                            int underscorePosition = fileName.lastIndexOf("_");
                            if (underscorePosition >= 0) {
                                String numStr = fileName.substring(underscorePosition + 1);
                                int num = -1;
                                try {
                                    num = Integer.parseInt(numStr) + 1;
                                } catch (Exception e) {
                                    AppLog.logError(e);
                                }
                                if (num > maxNum) {
                                    maxNum = num;
                                }
                            }
                        }
                    }
                }
            }
        }
        return "scanimage_" + maxNum + ".jpg";
    }

    /**
     * Holds a tree URI string from Lollipop on and a folder path before that.
     */
    private static final String SETTING_SCAN_PATH = "scan_path";
    
    /**
     * From Lollipop on, returns the saved tree URI as a string, or null when none is saved or it
     * is not writable. Before that, returns the saved folder, or a PrintHandScan folder under
     * external storage, created on the spot.
     */
    public static String getScanPath(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            DocumentFile documentFile = findScanDocument(context);
            return documentFile != null && documentFile.canWrite() ? documentFile.getUri().toString() : null;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String folder = prefs.getString(SETTING_SCAN_PATH, null);
        if (folder == null) {
            folder = "" + Environment.getExternalStorageDirectory() + "/PrintHandScan";
            File scannedDir = new File(folder);
            scannedDir.mkdirs();
        }
        return folder;
    }
    
    public static void saveScanPath(Context context, String folder) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(SETTING_SCAN_PATH, folder);
        editor.apply();
    }

    private void openScanOptions(View view) {
        startActivity(new Intent().setClass(this, ActivityOptionsScan.class));
    }

    private void openPrinterSettings(DialogInterface dialog, int id) {
        ActivityPrinter.launch(this);
    }

    /**
     * The payment dialog opens only when the purchase manager lists products; otherwise a
     * try-again dialog is shown.
     */
    private void openUpgrade(DialogInterface dialog, int id) {
        if (!((App) getApplication()).getPurchaseManager().getAvailableProducts().isEmpty()) {
            DialogFragmentPayment.show("scan", getSupportFragmentManager(), "payment");
        } else {
            DialogFragmentTryAgain.showTryAgain(this);
        }
    }

    private void scanPreviewToCache(DialogInterface dialog, int id) {
    	runScan(true, getExternalCacheDir().getAbsolutePath());
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Request 89 flags the preview for a rebuild in onResume.
    	super.onActivityResult(requestCode, resultCode, data);
    	if (requestCode == 89) {
    		needsRefresh = true;
    		waitingForResult = false;
    	}
    	if (requestCode == SCAN_FOLDER_ACCESS_REQUEST && resultCode == RESULT_OK && data != null) {
            // Taking a persistable grant keeps read and write access to the tree after restarts,
            // so findScanDocument can find it later.
            getContentResolver().takePersistableUriPermission(data.getData(),
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            saveScanPath(this, data.getData().toString());
    	    // The scan starts right away with the new folder, so the user does not have to press
    	    // scan again.
    	    runScan(false, getScanPath(this));
    	}
    }

    @Override
    public void onResume() {
        super.onResume();

        // Option rows and the thumbnail are refreshed on every resume, because the options screen
        // may have changed values.
        refreshOptions();
        updatePageNumber();

        try {
            if (!waitingForResult && needsRefresh) {
            	refreshPreview();
                needsRefresh = false;
            }
        } catch (Exception e) {
            AppLog.logError(e);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applyOrientation(newConfig.orientation);
    }

    /**
     * Shows the vertical dashboard in landscape and the bottom one in portrait, then sizes the
     * page view. Landscape: full height, width = available − 240 dp, capped at previewMaxWidth.
     * Example: 1920 px available at density 2 gives 1920 − 480 = 1440. Portrait: available width
     * and previewHeight.
     */
    public void applyOrientation(int orientation) {
        landscape  = orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (landscape) {
            findViewById(R.id.preview_dashboard_v).setVisibility(View.VISIBLE);
            findViewById(R.id.preview_dashboard_bottom_h).setVisibility(View.GONE);
        } else {
            findViewById(R.id.preview_dashboard_v).setVisibility(View.GONE);
            findViewById(R.id.preview_dashboard_bottom_h).setVisibility(View.VISIBLE);
        }
        refreshOptions();
        
        ViewGroup.LayoutParams params = pageView.getLayoutParams();
        
        int width  = ScreenUtils.getAvailableSize(this);
        params.height = landscape ? ViewGroup.LayoutParams.MATCH_PARENT : previewHeight;

        if (landscape) {
            float scale = getResources().getDisplayMetrics().density * 240;
            width = width - (int) scale;
            width = Math.min(width, previewMaxWidth);
        }
        params.width = width;

        pageView.setLayoutParams(params);
    }

    /**
     * Rebuilds the option list of the dashboard for the current orientation. If that dashboard has
     * an options LinearLayout, it gets one row per scanner option plus a scan-path row. Otherwise
     * a new FragmentOptionsScanSane replaces the old one, committed with state loss allowed so
     * that calls after the state is saved do not throw.
     */
    private void refreshOptions() {
        ViewGroup dashboard = (ViewGroup) findViewById(landscape ? R.id.preview_dashboard_v : R.id.preview_dashboard_h);

        LinearLayout optionsView = (LinearLayout) dashboard.findViewById(R.id.options);

        if (optionsView != null) {
            optionsView.removeAllViews();
            LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            Printer p = (Printer) PrintHand.printersManager.getCurrentPrinter();

            if (p != null) {
                List<IScannerOption> options = p.getScanOptions();

                if (options != null) {
                    for (IScannerOption option : options) {
                        ViewGroup optionView = (ViewGroup) li.inflate(R.layout.preview_option, null);
                        ((TextView) optionView.findViewById(R.id.item_name)).setText(OptionUtils.getOptionTitle(this, option) + ":");
                        ((TextView) optionView.findViewById(R.id.item_value)).setText(OptionUtils.getValueTitle(this, option.getValue()));
                        optionsView.addView(optionView);
                    }
                }
                
                // scan path

                ViewGroup optionView = (ViewGroup) li.inflate(R.layout.preview_option, null);
                ((TextView) optionView.findViewById(R.id.item_name)).setText(getString(R.string.scan_path) + ":");

                // getScanPath may hold a URI string, so on Lollipop the name of the looked-up entry
                // is shown instead. Lookup failures show an empty value.
                String scannedPath = getScanPath(this);
                // A null path, or a URI that cannot be resolved, shows an empty value.
                if (scannedPath != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        DocumentFile documentFile = null;
                        try {
                            Uri uri = Uri.parse(scannedPath);
                            documentFile = DocumentFile.fromTreeUri(this, uri);
                        } catch (Exception e) {
                            AppLog.logError(e);
                        }
                        if (documentFile != null) {
                            scannedPath = documentFile.getName();
                        } else {
                            scannedPath = "";
                        }
                    }
                } else {
                    scannedPath = "";
                }

                ((TextView) optionView.findViewById(R.id.item_value)).setText(scannedPath);
                optionsView.addView(optionView);
            }
        } else {
            FragmentManager manager = getSupportFragmentManager();
            FragmentOptionsScanSane vOptions = (FragmentOptionsScanSane) manager.findFragmentById(R.id.fragment_options_holder_v);
            FragmentOptionsScanSane hOptions = (FragmentOptionsScanSane) manager.findFragmentById(R.id.fragment_options_holder_h);
            FragmentTransaction fragmentTransaction = manager.beginTransaction();
            FragmentOptionsScanSane options = null;
            if (landscape) {
                options = hOptions;
            } else {
                options = vOptions;
            }
            if (options != null) {
                fragmentTransaction.remove(options);
            }
            options = FragmentOptionsScanSane.newInstance();
            if (landscape) {
                fragmentTransaction.replace(R.id.fragment_options_holder_v, options);
            } else {
                fragmentTransaction.replace(R.id.fragment_options_holder_h, options);
            }
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    public void showCanceledDialog() {
        new AlertDialog.Builder(this).
        setMessage(R.string.scanning_canceled).
        setPositiveButton(R.string.ok, null).
        show();
    }

    /**
     * The do-not-show-again choice feeds setSuppressCompletionDialog, which flips the setting
     * messageHandler checks before showing this dialog.
     */
    public void showSuccessDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).
        setMessage(R.string.scanning_completed_successfully).
        setPositiveButton(R.string.ok, null);
        DialogHelper.addDoNotShowAgain(builder, (suppress) -> {
            setSuppressCompletionDialog(suppress);
        });
        builder.show();
    }

    private void setSuppressCompletionDialog(boolean suppress) {
        ((App) getApplicationContext()).getRenderEngineSelector().setShowPrintResult(!suppress);
    }

    /**
     * Only raises the flag; the callback in runScan does the actual cancel.
     */
    private void markCancelled() {
        cancelRequested = true;
    }

    /**
     * Decodes the scanned file, subsampled according to the given target height.
     */
    final Bitmap decodeScannedBitmap(int targetHeight) {
        // Reads only the bounds first, then decodes with inSampleSize = outHeight / targetHeight.
        // Example: 3300 px high with target 800 gives 4. Values below 2 decode at full size, and
        // the decoder rounds to a power of two. Returns null when reading fails or memory runs
        // out.
        Bitmap page = null;
        InputStream in = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            in = new FileInputStream(scannedFilePath);
            BitmapFactory.decodeStream(in, null, options);
            in.close();
            BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
            decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
            decodeOptions.inSampleSize = options.outHeight / targetHeight;
            decodeOptions.inDither = false;
            decodeOptions.inMutable = true;
            in = new FileInputStream(scannedFilePath);
            page = BitmapFactory.decodeStream(in, null, decodeOptions);
        } catch (IOException e) {
            AppLog.logError(e);
        } catch (OutOfMemoryError e) {
            AppLog.logError(e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    AppLog.logError(e);
                }
            }
        }
        return page;
    }

    /**
     * Both dashboards exist in the layout, and only their visibility changes, so both get wired
     * whatever the orientation.
     */
    protected void refreshPreview() {
        updatePageNumber();
        setupPreviewButtons((ViewGroup) findViewById(R.id.preview_dashboard_h));
        setupPreviewButtons((ViewGroup) findViewById(R.id.preview_dashboard_v));
    }

    /**
     * The options button is hidden when the dashboard has no inline option list; otherwise it
     * opens ActivityOptionsScan.
     */
    public void setupPreviewButtons(ViewGroup dashboard) {
        Button pagePreviewButton = (Button) dashboard.findViewById(R.id.button_print);
        pagePreviewButton.setText(R.string.scan_preview);

        dashboard.findViewById(R.id.button_scanimage).setVisibility(View.VISIBLE);

        LinearLayout optionsView = (LinearLayout) dashboard.findViewById(R.id.options);
        if (optionsView == null) {
            dashboard.findViewById(R.id.button_options).setVisibility(View.GONE);
        } else {
            dashboard.findViewById(R.id.button_options).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openScanOptions(v);
                }
            });
        }

        bindButtons(dashboard);
    }

    /**
     * Does nothing until a scan succeeds. Starts a thumbnail decode at previewHeight minus 40 dp,
     * the same base height loadPreview uses.
     */
    protected void updatePageNumber() {
        if (scannedFilePath != null) {
            pageNumView.setText(pageLabel);
            int maxHeight = previewHeight;
            float density = getResources().getDisplayMetrics().density;
            maxHeight -= (int) (40 * density);
            new ThumbnailLoaderThread(this, maxHeight).start();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 34556 is the code startScan uses for the storage request. If it is denied, the details
        // screen gets the original intent and the rationale, and this activity closes.
        if (requestCode == 34556) {
            if (PermissionChecker.hasAllPermissions(this, permissions)) {
                runScan(false, getScanPath(this));
            } else {
                Intent intent = new Intent();
                intent.setClass(this, ActivityDetails.class);
                intent.putExtra("type", "permission_denied");
                intent.putExtra("source_type", "scan");
                intent.putExtra("old_intent", getIntent());
                intent.putExtra("permissions", permissions);
                intent.putExtra("rationale", R.string.storage_access_required_to_save_scanned_files);
                startActivity(intent);
                finish();
            }
        }
    }

}
