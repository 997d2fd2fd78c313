package com.sollavo.v2.utils.imageloader.handler

import android.graphics.Bitmap

/**
 * Result of one image load, delivered on the main thread. isSuccess is true when a bitmap (or,
 * for a view, a final image) was had.
 */
fun interface ImageLoadCallback {
    fun onBitmapLoaded(bitmap: Bitmap?, isSuccess: Boolean)
}
