/*
 * A process-wide singleton that forwards bitmap and view loads to whichever ImageLoaderFactory the
 * caller passes, and builds blurred bitmaps through ImageUtils using the size in LoadOptions. The
 * blur methods work synchronously and return null when no bitmap or context is available. The
 * loading methods hand their results to the callback instead.
 */
package com.sollavo.v2.utils.imageloader

import android.content.Context
import android.graphics.Bitmap
import android.widget.ImageView
import androidx.core.graphics.drawable.toBitmapOrNull
import com.sollavo.v2.utils.ImageUtils
import com.sollavo.v2.utils.imageloader.handler.ImageLoadCallback
import com.sollavo.v2.utils.imageloader.loaders.ImageLoaderFactory
import com.sollavo.v2.utils.imageloader.options.LoadOptions

class ImageLoader private constructor() {

    companion object {
        val instance = ImageLoader()
    }

    fun getBitmap(
        imageLoader: ImageLoaderFactory, loadOptions: LoadOptions, callback: ImageLoadCallback
    ) {
        imageLoader.getBitmapFromUrl(loadOptions, callback)
    }

    fun getBlurBitmapFromBitmap(
        bmp: Bitmap, context: Context, loadOptions: LoadOptions
    ): Bitmap? {
        val imageUtils = ImageUtils(context)
        // The blur works on an immutable copy, so the caller's bitmap is not passed to ImageUtils.
        val bitmapCopy = bmp.copy(bmp.config, false)
        return imageUtils.getBlurredBackground(
            bitmapCopy, loadOptions.size.width, loadOptions.size.height
        )
    }

    fun getBlurBitmapFromImage(drawee: ImageView, loadOptions: LoadOptions): Bitmap? {
        // Returns null when the drawable cannot be turned into a bitmap or the view has no
        // context.
        return drawee.drawable.toBitmapOrNull()?.let {
            drawee.context?.let { context ->
                getBlurBitmapFromBitmap(it, context, loadOptions)
            }
        }
    }

    fun <T : ImageView> loadImageWithLoader(
        imageLoader: ImageLoaderFactory,
        view: T,
        loadOptions: LoadOptions,
        callback: ImageLoadCallback? = null
    ) {
        imageLoader.loadImage(view, loadOptions, callback)
    }
}
