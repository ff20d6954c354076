package render

import java.io.File
import java.io.IOException

/**
 * Stands in for a native rendering engine that comes as a native pack (K2Render, modpdfium): the
 * pack's library must be in its folder, as with the native engine; a missing library is reported
 * as an UnsatisfiedLinkError through onLoadError and the document is not opened. The pages are
 * then drawn by the platform PdfRenderer, as the native code is not part of this build.
 */
abstract class NativePackRenderDelegate(
    private val libraryDir: File,
    private val libraryName: String,
    private val onLoadError: (UnsatisfiedLinkError) -> Unit
) : SystemRenderDelegate() {

    @Throws(IOException::class)
    override fun open(file: File): Int {
        val library = File(libraryDir, System.mapLibraryName(libraryName))
        if (!library.isFile) {
            val e = UnsatisfiedLinkError("native library not found: " + library.path)
            onLoadError(e)
            throw IOException(e.message, e)
        }
        return super.open(file)
    }
}
