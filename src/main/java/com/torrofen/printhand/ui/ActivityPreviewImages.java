/*
 * Gathers image URIs from every channel an intent can carry, downloads remote ones into the
 * external cache and builds an ImagesLayout preset from the app settings. loadImages shows a
 * progress dialog and runs downloadImages on renderExecutor, which posts either showSslError or
 * showPrintOptions to uiHandler. showPrintOptions may request storage permission instead. The
 * permission result and the SSL Retry button both call loadImages again, so a pass can run several
 * times per activity, with failedDownloads kept across passes.
 */
package com.torrofen.printhand.ui;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import net.HttpClientConfigurer;

import android.Manifest;
import android.content.ClipData;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.os.Build;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.torrofen.printhand.App;
import com.torrofen.printhand.PrintHandSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.net.ssl.SSLException;

import app.menu.AlertDialogBuilder;
import menu.drawableIds;
import menu.ResourceIds;

import layout.ImagesLayout;

import uri.UriResolver;

import app.diagnostics.AppLog;

public class ActivityPreviewImages extends PrintPreviewActivity {
    /**
     * Replaced by a client rebuilt through HttpClientConfigurer when the user retries after an SSL
     * error.
     */
    private OkHttpClient httpClient = new OkHttpClient();
    /**
     * Records each remote URI one pass got through the download attempt, success or failure; later
     * passes map it straight to its cached file.
     */
    private final List<Uri> failedDownloads = new ArrayList<Uri>();

    /**
     * Tells whether file's canonical path lies under dir; a null dir falls back to the canonical
     * current directory. Canonical paths resolve "..", so a name like "../x.jpg" lands outside the
     * cache and fails.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String base = (dir != null ? dir : new File("")).getCanonicalPath();
        // The trailing separator keeps a sibling such as "/cache2/a.jpg" from matching the base
        // "/cache".
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    private void loadImages() {
        // Each pass gets its own UUID so the dialog it opens is the one dismissed when it ends.
        String progressUuid = UUID.randomUUID().toString();
        showProgressDialog(progressUuid, getString(ResourceIds.loadingMessage));
        renderExecutor.execute(() -> downloadImages(progressUuid));
    }

    private void onRetryClicked(DialogInterface dialog, int which) {
        // Builds the new client from the current one's builder, then starts a whole new pass.
        httpClient = HttpClientConfigurer.configure(httpClient.newBuilder()).build();
        loadImages();
    }

    private void showSslError(String progressUuid) {
        dismissProgress(progressUuid);
        new AlertDialogBuilder(this)
                .setTitle(ResourceIds.sslErrorMessage)
                .setNeutralButton(ResourceIds.retryButton, (dialog, which) -> onRetryClicked(dialog, which))
                .setPositiveButton(ResourceIds.cancelButton, null)
                .show();
    }

    private void showPrintOptions(String progressUuid, List<Uri> imageUris) {
        dismissProgress(progressUuid);

        // Each URI is opened and closed only to test readability; a single failure marks the whole
        // set inaccessible.
        boolean filesAccessible = true;
        for (Uri uri : imageUris) {
            try {
                InputStream in = getContentResolver().openInputStream(uri);
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
                AppLog.error(e);
                filesAccessible = false;
            }
        }

        String neededPermission = null;
        // From API 33 on, neededPermission stays null, so inaccessible files go on to the print
        // options without a request.
        if (Build.VERSION.SDK_INT < 33) {
            neededPermission = Manifest.permission.READ_EXTERNAL_STORAGE;
        }
        // Permission is requested only when some file failed to open, the API level is below 33
        // and READ_EXTERNAL_STORAGE is not yet granted; in every other case the layout is built,
        // unreadable files included.
        if (!filesAccessible && (neededPermission != null && ContextCompat.checkSelfPermission(this,
                neededPermission) != PackageManager.PERMISSION_GRANTED)) {
            // Without access the images are reloaded once the permission is granted
            if (neededPermission != null) {
                requestPermissions(new String[]{neededPermission}, 34556);
            }
        } else {

            defaultIcon = drawableIds.iconImages;
            // A "description" extra read in onCreate wins; otherwise one image gives its display
            // name and several give the count format, e.g. 3 images formatted into
            // imagesCountFormat.
            if (documentName == null) {
                if (imageUris.size() == 1) {
                    documentName = UriResolver.resolveDisplayName(this, imageUris.get(0));
                } else {
                    documentName = String.format(getString(ResourceIds.imagesCountFormat), imageUris.size());
                }
            }

            ImagesLayout layout = new ImagesLayout(this, imageUris, getSource());

            PrintHandSettings settings = ((App) getApplication()).getAppSettings();

            // Each setting string maps to one option id and any unknown value falls to a fixed
            // default, e.g. copies "3" selects items_per_page_1. Every getter here must return
            // non-null, since a switch on a null String throws NullPointerException.
            switch (settings.getDefaultCopies()) {
                case "2":
                    layout.getItemsPerPage().select("items_per_page_2");
                    break;
                case "4":
                    layout.getItemsPerPage().select("items_per_page_4");
                    break;
                case "6":
                    layout.getItemsPerPage().select("items_per_page_6");
                    break;
                case "9":
                    layout.getItemsPerPage().select("items_per_page_9");
                    break;
                case "16":
                    layout.getItemsPerPage().select("items_per_page_16");
                    break;
                default:
                    layout.getItemsPerPage().select("items_per_page_1");
                    break;
            }

            // "4_6" and any unrecognised value both select content_size_4_6.
            switch (settings.getDefaultPaperSize()) {
                case "original": layout.getContentSize().select("content_size_original"); break;
                case "fit": layout.getContentSize().select("content_size_fit"); break;
                case "3_5": layout.getContentSize().select("content_size_3_5"); break;
                case "5_7": layout.getContentSize().select("content_size_5_7"); break;
                case "8_10": layout.getContentSize().select("content_size_8_10"); break;
                case "11_14": layout.getContentSize().select("content_size_11_14"); break;
                case "8_12": layout.getContentSize().select("content_size_8_12"); break;
                case "4_6": layout.getContentSize().select("content_size_4_6"); break;
                default: layout.getContentSize().select("content_size_4_6");
            }

            switch (settings.getFitMode()) {
                case "auto": layout.getOrientation().select("orientation_auto"); break;
                case "portrait": layout.getOrientation().select("orientation_portrait"); break;
                case "landscape": layout.getOrientation().select("orientation_landscape"); break;
                default: layout.getOrientation().select("orientation_auto");
            }

            switch (settings.getDefaultMargin()) {
                case "0": layout.getMargin().select("margin_zero"); break;
                case "1_4": layout.getMargin().select("margin_quarter"); break;
                case "1_3": layout.getMargin().select("margin_third"); break;
                case "1_2": layout.getMargin().select("margin_half"); break;
                default: layout.getMargin().select("margin_zero");
            }

            switch (settings.getCropMode()) {
                case "crop": layout.getScaleType().select("scale_type_crop"); break;
                case "inside": layout.getScaleType().select("scale_type_inside"); break;
                default: layout.getScaleType().select("scale_type_crop");
            }

            switch (settings.getHorizontalAlignment()) {
                case "left": layout.getHorizontalAlign().select("horizontal_align_left"); break;
                case "center": layout.getHorizontalAlign().select("horizontal_align_center"); break;
                case "right": layout.getHorizontalAlign().select("horizontal_align_right"); break;
                default: layout.getHorizontalAlign().select("horizontal_align_left");
            }

            switch (settings.getVerticalAlignment()) {
                case "top": layout.getVerticalAlign().select("vertical_align_top"); break;
                case "center": layout.getVerticalAlign().select("vertical_align_center"); break;
                case "bottom": layout.getVerticalAlign().select("vertical_align_bottom"); break;
                default: layout.getVerticalAlign().select("vertical_align_top");
            }

            setPrintTask(layout);
        }
    }

    private void downloadImages(String progressUuid) {
        // Sources are read in this order: EXTRA_STREAM, ClipData, "image_id" ids, then the data
        // URI. The contains checks keep only the first occurrence of each URI, so order of first
        // appearance becomes print order.
        List<Uri> imageUris = new ArrayList<Uri>();

        Object extra = null;

        if (getIntent().getExtras() != null) {
            extra = getIntent().getExtras().get(Intent.EXTRA_STREAM);
        }

        // EXTRA_STREAM may be one Uri or a list; list entries that are not Uri are skipped.
        if (extra instanceof Uri) {
            imageUris.add((Uri) extra);
        } else if (extra instanceof List) {
            for (Object item : (List) extra) {
                if (item instanceof Uri && !imageUris.contains(item)) {
                    imageUris.add((Uri) item);
                }
            }
        }

        if (getIntent().getClipData() != null) {
            for (int i = 0; i < getIntent().getClipData().getItemCount(); i++) {
                ClipData.Item item = getIntent().getClipData().getItemAt(i);
                if (item.getUri() != null && !imageUris.contains(item.getUri())) {
                    imageUris.add(item.getUri());
                }
            }
        }

        // The gallery's bucket screen hands over the ids of the marked MediaStore images.
        Object imageIds = getIntent().getExtras() != null ? getIntent().getExtras().get("image_id") : null;
        if (imageIds instanceof List) {
            for (Object id : (List) imageIds) {
                // Each id must be a Long or the cast throws; id 42, for example, becomes the
                // MediaStore external images URI ending in /42.
                Uri imageUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, (Long) id);
                if (!imageUris.contains(imageUri)) {
                    imageUris.add(imageUri);
                }
            }
        }

        Uri dataUri = getIntent().getData();
        if (dataUri != null && !imageUris.contains(dataUri)) {
            imageUris.add(dataUri);
        }

        for (int i = 0; i < imageUris.size(); i++) {
            Uri imageUri = imageUris.get(i);
            // Remote images are fetched into the external cache first
            if (imageUri.getScheme() == null || !imageUri.getScheme().matches("content|file|data")) {
                // The cache file is named after the URI's display name, so two URIs with the same
                // name share one file.
                File cachedFile = new File(getExternalCacheDir(), UriResolver.resolveDisplayName(this, imageUri));
                // A URI that was already tried is not fetched again
                if (failedDownloads.contains(imageUri)) {
                    // Replaced in place so the list keeps its order and length.
                    imageUris.set(i, Uri.fromFile(cachedFile));
                    continue;
                }
                Response response = null;
                try {
                    AppLog.info(imageUri.toString());
                    // Checked before any request, so a display name with path parts cannot place
                    // the download outside the cache.
                    if (!isInsideDir(getExternalCacheDir(), cachedFile)) {
                        throw new Exception("Invalid file name: " + cachedFile.getName());
                    }
                    response = httpClient.newCall(new Request.Builder().url(imageUri.toString()).get().build()).execute();
                    if (!response.isSuccessful()) {
                        throw new Exception("Response http " + response.code() + " :: " + response.message());
                    }

                    ResponseBody body = response.body();
                    if (body == null) {
                        throw new Exception("Response body is null");
                    }

                    InputStream inputStream = body.byteStream();
                    OutputStream outputStream = new FileOutputStream(cachedFile);

                    int bytes = 0;
                    byte data[] = new byte[8192];
                    // Copies in 8 KB chunks until read returns -1 at end of stream.
                    while((bytes = inputStream.read(data)) > 0) {
                        outputStream.write(data, 0, bytes);
                    }

                    outputStream.close();
                    // Only a finished copy swaps the entry to the local file; after any other
                    // failure the remote URI stays in the list.
                    imageUris.set(i, Uri.fromFile(cachedFile));
                } catch (Exception e) {
                    AppLog.error(e);
                    // An SSL failure abandons the whole pass before the URI is recorded below, so
                    // Retry fetches it again; the finally still closes the response.
                    if (e instanceof SSLException) {
                        uiHandler.post(() -> showSslError(progressUuid));
                        return;
                    }
                } finally {
                    if (response != null) {
                        response.close();
                    }
                }
                // Reached after a successful copy and after any non-SSL failure alike.
                failedDownloads.add(imageUri);
            }
        }

        // Posted to the main thread because showPrintOptions dismisses the dialog and may show a
        // permission request.
        uiHandler.post(() -> showPrintOptions(progressUuid, imageUris));
    }

    public static void startWithClipData(Context context, String progressUuid, ClipData clipData) {
        Intent intent = PrintPreviewActivity.newIntent(context, ActivityPreviewImages.class, progressUuid);
        intent.setClipData(clipData);
        context.startActivity(intent);
    }

    public static void startWithUri(Context context, String progressUuid, Uri imageUri) {
        Intent intent = PrintPreviewActivity.newIntent(context, ActivityPreviewImages.class, progressUuid);
        context.startActivity(intent.setData(imageUri));
    }

    public static void startWithUris(Context context, String progressUuid, List<Uri> imageUris) {
        Intent intent = PrintPreviewActivity.newIntent(context, ActivityPreviewImages.class, progressUuid);
        context.startActivity(intent.putExtra(Intent.EXTRA_STREAM, new ArrayList<Uri>(imageUris)));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before loadImages so showPrintOptions keeps a title the caller supplied.
        documentName = getIntent().getStringExtra("description");
        loadImages();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Matches the request code used in showPrintOptions; an empty grantResults array
            // leaves granted true and reloads.
            case 34556:
                boolean granted = true;
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                    }
                }
                if (granted) {
                    loadImages();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
