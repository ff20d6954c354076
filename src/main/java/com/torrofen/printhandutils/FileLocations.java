/*
 * Finds the app's storage folders and copies files. Pack folders come from the application's
 * library loader, so the context must belong to App. The cache folder falls back to internal
 * storage.
 */
package com.torrofen.printhandutils;

import android.content.Context;
import android.os.Environment;

import com.torrofen.printhand.App;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Where the app keeps its files on the device's storage. */
public final class FileLocations {
    private FileLocations() {
    }

    /** The root of the shared storage. */
    public static String getBaseDir() {
        return Environment.getExternalStorageDirectory().getPath();
    }

    public static void copyFile(String from, String to) throws IOException {
        File target = new File(to);
        // A bare file name has no parent. In every other case the missing folders are made first
        // so that the output stream can open.
        if (target.getParentFile() != null) {
            target.getParentFile().mkdirs();
        }
        // Both streams close even when a read or write throws, and the exception goes to the
        // caller. An existing target file is overwritten.
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the input, and it returns 0 only for an empty buffer,
            // which this buffer never is.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
    }

    /** The cache folder, on the shared storage when asked and there is one, else inside the app. */
    public static File getTempDir(Context context, boolean external, boolean create) {
        // getExternalCacheDir is null when shared storage is not available; in that case the
        // internal cache folder is used.
        File dir = external && context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir();
        if (create) {
            // The result of mkdirs is not checked, so a folder that already exists passes through
            // unchanged.
            dir.mkdirs();
        }
        return dir;
    }

    /** The folder of a pack's native libraries (its "phone/" part). */
    public static File getLibraryDir(Context context, String pack) {
        // The application object must be App, because the folder comes from its library loader.
        return ((App) context.getApplicationContext()).getLibraryLoader().internalDir(pack);
    }

    /** The folder of a pack's content, such as fonts (its "sdcard/" part). */
    public static File getContentDir(Context context, String pack) {
        return ((App) context.getApplicationContext()).getLibraryLoader().externalDir(pack);
    }
}
