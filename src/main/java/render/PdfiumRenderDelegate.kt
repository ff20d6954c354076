package render

import java.io.File

/** The pdfium engine (pack lib_modpdfium), a stand-in: see NativePackRenderDelegate. */
class PdfiumRenderDelegate(
    libraryDir: File,
    onLoadError: (UnsatisfiedLinkError) -> Unit
) : NativePackRenderDelegate(libraryDir, "modpdfium", onLoadError)
