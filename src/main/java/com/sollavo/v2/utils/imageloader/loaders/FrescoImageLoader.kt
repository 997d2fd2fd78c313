/*
 * Loads images through Fresco in two ways: getBitmapFromUrl fetches a decoded bitmap from the
 * image pipeline and hands a copy or scaled version to the callback, while loadImage builds a
 * Drawee controller and hierarchy and attaches them to a GenericDraweeView, which then shows the
 * image itself. Both paths read the same LoadOptions, using uri, and using size as ResizeOptions
 * when its width is positive. The view path also applies the placeholder, fallback, scale types,
 * animation and progressive settings. Results reach ImageLoadCallback as onBitmapLoaded(bitmap,
 * success). In the view path the bitmap argument is always null and only the flag carries
 * information.
 */
package com.sollavo.v2.utils.imageloader.loaders

import android.graphics.Bitmap
import android.graphics.drawable.Animatable
import android.util.Log
import android.widget.ImageView
import com.facebook.common.executors.UiThreadImmediateExecutorService
import com.facebook.common.references.CloseableReference
import com.facebook.datasource.DataSource
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.controller.BaseControllerListener
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder
import com.facebook.drawee.view.GenericDraweeView
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber
import com.facebook.imagepipeline.image.CloseableImage
import com.facebook.imagepipeline.image.ImageInfo
import com.facebook.imagepipeline.request.ImageRequest
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.sollavo.core.utils.Logger
import com.sollavo.v2.utils.imageloader.handler.ImageLoadCallback
import com.sollavo.v2.utils.imageloader.options.LoadOptions

/**
 * One shared object is exposed through instance, and the private constructor keeps callers from
 * creating others.
 */
class FrescoImageLoader private constructor() : ImageLoaderFactory {
    companion object {
        const val TAG = "FrescoLoader"
        val instance: ImageLoaderFactory = FrescoImageLoader()
    }

    /**
     * Stretches to exactly size.width by size.height, so the aspect ratio is not kept. Passing
     * false turns off bilinear filtering. With no width, as in the default Size(0, 0), it gives a
     * full-size copy.
     */
    private fun decodeBitmap(bmp: Bitmap, loadOptions: LoadOptions): Bitmap {
        if (loadOptions.size.width <= 0) return bmp.copy(bmp.config, false)
        return Bitmap.createScaledBitmap(
                bmp,
                loadOptions.size.width,
                loadOptions.size.height,
                false
        )
    }

    /**
     * The call returns at once, and the callback runs later on the main thread.
     */
    override fun getBitmapFromUrl(options: LoadOptions, callback: ImageLoadCallback) {
        loadBitmapWithOptions(options, callback)
    }

    override fun <T : ImageView> loadImage(
            view: T,
            options: LoadOptions,
            callback: ImageLoadCallback?
    ) {
        // Any other ImageView is ignored: nothing is loaded and the callback is never called.
        if (view is GenericDraweeView) {
            loadWithOptions(view, options, callback)
        }
    }

    private fun loadBitmapWithOptions(options: LoadOptions, callback: ImageLoadCallback) {
        val requestBuilder = ImageRequestBuilder
                .newBuilderWithSource(options.uri)

        // A width of 0, the Builder default, skips ResizeOptions, so Fresco decodes at full size.
        // For example, Size(200, 100) asks the decoder to downsample toward 200 by 100, and
        // decodeBitmap then stretches the result to exactly that.
        if (options.size.width > 0)
            requestBuilder.resizeOptions = ResizeOptions(options.size.width, options.size.height)
        val request: ImageRequest = requestBuilder.build()
        // options.context is passed as Fresco's caller context and may be null.
        val dataSource = Fresco.getImagePipeline()
                .fetchDecodedImage(request, options.context)

        // UiThreadImmediateExecutorService runs these callbacks on the main thread, at once if the
        // result already arrives there.
        dataSource.subscribe(object : BaseBitmapDataSubscriber() {
            override fun onNewResultImpl(bmp: Bitmap?) {
                // Fresco may recycle bmp after this method returns, so it is run through
                // decodeBitmap here, inside the callback, before anything is handed on.
                val resultBitmap = if (bmp != null)
                    decodeBitmap(bmp, options)
                else null
                callback.onBitmapLoaded(
                        resultBitmap,
                        resultBitmap != null
                )
            }

            override fun onFailureImpl(dataSource: DataSource<CloseableReference<CloseableImage>>) {
                Logger.logE("", dataSource.failureCause)
                callback.onBitmapLoaded(null, false)
            }
        }, UiThreadImmediateExecutorService.getInstance())
    }

    private fun loadWithOptions(
            view: GenericDraweeView,
            options: LoadOptions,
            callback: ImageLoadCallback?
    ) {
        val requestBuilder = ImageRequestBuilder
                .newBuilderWithSource(options.uri)
                .setProgressiveRenderingEnabled(options.mProgressiveRenderingEnabled)
                .setLocalThumbnailPreviewsEnabled(options.mLocalThumbnailPreviewsEnabled)

        if (options.size.width > 0)
            requestBuilder.resizeOptions = ResizeOptions(options.size.width, options.size.height)
        val request: ImageRequest = requestBuilder.build()
        // setOldController lets Fresco reuse the view's current controller, for example when a
        // recycled list item is bound to a new URI, instead of always allocating a new one.
        val controllerBuilder = Fresco
                .newDraweeControllerBuilder()
                .setOldController(view.controller)
                .setAutoPlayAnimations(options.autoPlayAnimation)
                .setImageRequest(request)
        // Without a callback no listener is attached, so the image is only displayed.
        if (callback != null) {
            controllerBuilder.controllerListener = object : BaseControllerListener<ImageInfo?>() {
                // With progressive rendering on, this may fire several times before the final
                // image, and it only logs.
                override fun onIntermediateImageSet(id: String, imageInfo: ImageInfo?) {
                    Log.d(TAG, "Intermediate image received")
                }

                override fun onFinalImageSet(id: String, imageInfo: ImageInfo?, anim: Animatable?) {
                    // A final image without info counts as neither success nor failure, so the
                    // callback is not called.
                    if (imageInfo == null) {
                        return
                    }
                    // The image stays in the view, and the callback gets only the success flag,
                    // never a bitmap.
                    callback.onBitmapLoaded(
                            null,
                            true
                    )
                }

                override fun onFailure(id: String, throwable: Throwable) {
                    callback.onBitmapLoaded(
                            null,
                            false
                    )
                }
            }
        }
        val controller = controllerBuilder.build()
        // A new hierarchy is built on every load, so placeholder and failure images from an
        // earlier load do not carry over.
        val hierarchyBuilder = GenericDraweeHierarchyBuilder(view.resources)
        // A null scale type keeps Fresco's default scale type for the actual image.
        if (options.scaleType != null)
            hierarchyBuilder.actualImageScaleType = options.scaleType

        // -1 is the Builder's unset value for both resources. The fallback is shown as Fresco's
        // failure image.
        if (options.fallback != -1) {
            hierarchyBuilder.setFailureImage(options.fallback, options.failureScaleType)
        }
        if (options.placeholder != -1) {
            hierarchyBuilder.setPlaceholderImage(options.placeholder, options.placeholderScaleType)
        }
        val hierarchy = hierarchyBuilder.build()
        // Hierarchy and controller are replaced together, and the controller set here submits its
        // request once the view is attached.
        view.hierarchy = hierarchy
        view.controller = controller
    }


}
