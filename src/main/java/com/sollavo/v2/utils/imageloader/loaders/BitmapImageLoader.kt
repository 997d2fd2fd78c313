package com.sollavo.v2.utils.imageloader.loaders

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import com.sollavo.core.utils.Logger
import com.sollavo.v2.utils.imageloader.handler.ImageLoadCallback
import com.sollavo.v2.utils.imageloader.options.LoadOptions
import java.io.IOException
import kotlin.concurrent.thread

/**
 * Loads with plain java.net.URL and BitmapFactory on a background thread; when the image can't
 * be had, the bitmap of LoadOptions.fallback stands in. Single shared instance.
 */
class BitmapImageLoader private constructor() : ImageLoaderFactory {
    companion object {
        val instance: ImageLoaderFactory = BitmapImageLoader()
    }

    override fun getBitmapFromUrl(options: LoadOptions, callback: ImageLoadCallback) {
        thread {
            val bitmap = loadBitmap(options)
            Handler(Looper.getMainLooper()).post { callback.onBitmapLoaded(bitmap, bitmap != null) }
        }
    }

    override fun <T : ImageView> loadImage(
            view: T,
            options: LoadOptions,
            callback: ImageLoadCallback?
    ) {
        getBitmapFromUrl(options) { bitmap, isSuccess ->
            if (bitmap != null) view.setImageBitmap(bitmap)
            callback?.onBitmapLoaded(bitmap, isSuccess)
        }
    }

    /**
     * The URL's image, else the fallback resource's; scaled to size when its width is above zero.
     */
    private fun loadBitmap(options: LoadOptions): Bitmap? {
        var bitmap = try {
            options.url?.openStream()?.use { BitmapFactory.decodeStream(it) }
        } catch (e: IOException) {
            Logger.logE("BitmapImageLoader: can't read " + options.url, e)
            null
        }
        if (bitmap == null && options.fallback != -1 && options.resources != null) {
            bitmap = BitmapFactory.decodeResource(options.resources, options.fallback)
        }
        if (bitmap == null || options.size.width <= 0) return bitmap
        return Bitmap.createScaledBitmap(bitmap, options.size.width, options.size.height, false)
    }
}
