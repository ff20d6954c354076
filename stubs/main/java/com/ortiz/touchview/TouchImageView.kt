package com.ortiz.touchview

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView

/**
 * Stands in for TouchImageView of the com.github.MikeOrtiz:TouchImageView library (served from
 * JitPack only): an ImageView the viewer shows a picture in. The stand-in shows it without zoom.
 */
open class TouchImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ImageView(context, attrs, defStyleAttr) {

    /** The largest zoom the user may reach (the library's default is 3); kept, as the stand-in does not zoom. */
    var maxZoom: Float = 3f
}
