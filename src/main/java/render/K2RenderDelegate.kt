package render

import java.io.File

/**
 * The K2Render engine (pack lib_k2render, fonts from lib_extra_fonts), a stand-in: see
 * NativePackRenderDelegate.
 */
class K2RenderDelegate(
    val libraryDir: File,
    val externalLibraryDir: File,
    val fontsDir: File,
    val cacheDir: File,
    onLoadError: (UnsatisfiedLinkError) -> Unit
) : NativePackRenderDelegate(libraryDir, "k2renderJNI", onLoadError)
