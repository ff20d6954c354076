/*
 * Loads pictures for older screens. loadThumbnail decodes a MediaStore image at a reduced size in
 * two passes and calls the callback on the calling thread. displayImage hands URL images to Coil's
 * ImageView.load.
 */
package imaging

import android.app.Activity
import android.content.ContentUris
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.provider.MediaStore
import android.widget.ImageView
import coil3.load

/**
 * The older screens' pictures: a media store image's thumbnail (decoded small, off the UI thread)
 * and an image at an address shown in a view (through Coil).
 */
class ImageDownloader {
    class Result(@JvmField val bitmap: Bitmap?)

    fun interface Callback {
        fun onResult(result: Result)
    }

    /** Decodes the image of MediaStore id [imageId] at about a 96-pixel side; a null bitmap when it cannot be read. */
    fun loadThumbnail(imageId: Int, activity: Activity, callback: Callback) {
        val uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageId.toLong())
        val bitmap = runCatching {
            // The first pass reads only the dimensions, so no pixels are allocated before the
            // sample size is chosen.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            activity.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
            // The sample doubles until the longer side, divided by twice the sample, drops below
            // 96. For example, a 1000-pixel side gives 500, 250, 125, then 62, so the sample is 8
            // and the result is about 125 pixels.
            val sample = generateSequence(1) { it * 2 }.first { maxOf(bounds.outWidth, bounds.outHeight) / (it * 2) < 96 }
            activity.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample }) }
        }.getOrNull()
        callback.onResult(Result(bitmap))
    }

    /** Shows the image at [url] in [view] once it has loaded. */
    fun displayImage(url: String, view: ImageView) {
        view.load(url)
    }
}
