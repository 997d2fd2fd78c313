package com.sollavo.v2.utils.imageloader.loaders

import android.widget.ImageView
import com.sollavo.v2.utils.imageloader.handler.ImageLoadCallback
import com.sollavo.v2.utils.imageloader.options.LoadOptions

/**
 * What every image loader offers: a bitmap for the options, or the image loaded into a view.
 */
interface ImageLoaderFactory {
    fun getBitmapFromUrl(options: LoadOptions, callback: ImageLoadCallback)

    fun <T : ImageView> loadImage(view: T, options: LoadOptions, callback: ImageLoadCallback?)
}
