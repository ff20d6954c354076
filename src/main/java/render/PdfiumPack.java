/*
 * Wraps one pack id of a PackManager. It asks whether that pack is current or bundled, installs it
 * while passing progress to a render listener, and gives the folder that holds its native library.
 */
package render;

import com.torrofen.printhand.ui.ActivityPreviewFilesPDF;

import java.io.File;

import kotlin.Unit;

import packs.PackManager;

/**
 * The pdfium pack (lib_modpdfium) as the PDF sources use it: whether it is installed or comes with
 * the app, its installation with progress, and the folder its library is loaded from.
 */
public class PdfiumPack {
    public static final String LIB_ID = "lib_modpdfium";

    private final PackManager packs;

    public PdfiumPack(PackManager packs) {
        this.packs = packs;
    }

    /** Installed, in the version this app needs. */
    public boolean isInstalled() {
        return packs.isUpToDate(LIB_ID);
    }

    /** Comes with the app, so installing needs no download. */
    public boolean isAvailable() {
        return packs.isBundled(LIB_ID);
    }

    /** Installs the pack; the listener hears the percentage done and, at the end, whether it worked. */
    public void install(ActivityPreviewFilesPDF.RenderListener listener) {
        // Each callback can carry a percentage, a final result, or both. A null part is not passed
        // on, and returning Unit.INSTANCE ends the Kotlin lambda.
        packs.install(LIB_ID, (percent, done) -> {
            if (percent != null) {
                listener.onProgress(percent);
            }
            if (done != null) {
                listener.onFinished(done);
            }
            return Unit.INSTANCE;
        });
    }

    /** The folder the native library is loaded from. */
    public File getRenderContext() {
        return packs.internalDir(LIB_ID);
    }
}
