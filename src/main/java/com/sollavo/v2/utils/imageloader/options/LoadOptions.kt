/*
 * Carries the settings for one image load as read by FrescoImageLoader: source string, target
 * size, placeholder and failure resources, scale types, animation and progressive flags, and an
 * optional Context. Builder holds mutable defaults, and build() passes them to the constructor,
 * which derives resources, url and uri once. All properties are read-only after that. The Builder
 * defaults, Size(0, 0) for no resize and -1 for no placeholder or fallback, are the exact values
 * the loader tests for.
 */
package com.sollavo.v2.utils.imageloader.options

import android.content.Context
import android.content.res.Resources
import android.net.Uri
import android.util.Size
import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.imagepipeline.core.ImagePipelineConfig
import java.net.URL

/**
 * The primary constructor has no defaults for size, placeholder, fallback or the three scale
 * types, so direct callers must pass the unset values themselves; Builder supplies Size(0, 0), -1
 * and null.
 */
open class LoadOptions(
        imageUrl: String? = null,
        val size: Size,
        val placeholder: Int,
        val fallback: Int,
        val autoPlayAnimation: Boolean = true,
        val scaleType: ScalingUtils.ScaleType?,
        val placeholderScaleType: ScalingUtils.ScaleType?,
        val failureScaleType: ScalingUtils.ScaleType?,
        val mProgressiveRenderingEnabled: Boolean =
                ImagePipelineConfig.defaultImageRequestConfig.isProgressiveRenderingEnabled,
        val mLocalThumbnailPreviewsEnabled: Boolean = false,
        val context: Context? = null
) {
    /**
     * Null when no Context was given.
     */
    val resources: Resources? = context?.resources
    /**
     * Null for a string without a protocol that java.net.URL knows, such as a local "res:" URI;
     * Uri.parse takes those too.
     */
    val url: URL? = imageUrl?.let { runCatching { URL(it) }.getOrNull() }
    /**
     * Null only when imageUrl is null, since Uri.parse does not reject malformed strings.
     */
    val uri: Uri? = imageUrl?.let { Uri.parse(it) }

    class Builder {
        private var imageUrl: String? = null
        /**
         * Size(0, 0) means no resize, because the loader checks width > 0.
         */
        private var size: Size = Size(0, 0)
        /**
         * -1 means no placeholder, and fallback uses the same sentinel.
         */
        private var placeholder: Int = -1
        private var fallback: Int = -1
        private var autoPlayAnimation: Boolean = true
        private var context: Context? = null
        /**
         * Read from Fresco's default request config each time a Builder is created.
         */
        private var mProgressiveRenderingEnabled: Boolean =
                ImagePipelineConfig.defaultImageRequestConfig.isProgressiveRenderingEnabled
        /**
         * Null scale types leave Fresco's own defaults in the hierarchy.
         */
        private var scaleType: ScalingUtils.ScaleType? = null
        private var placeholderScaleType: ScalingUtils.ScaleType? = null
        private var failureScaleType: ScalingUtils.ScaleType? = null
        private var mLocalThumbnailPreviewsEnabled: Boolean = false


        /**
         * Arguments are positional and several share a type (two Ints, three scale types, several
         * Booleans), so reordering the constructor parameters would still compile but swap
         * settings.
         */
        fun build(): LoadOptions = LoadOptions(
                imageUrl, size,
                placeholder, fallback, autoPlayAnimation, scaleType,
                placeholderScaleType, failureScaleType, mProgressiveRenderingEnabled,
                mLocalThumbnailPreviewsEnabled, context
        )

        fun setAutoPlayAnimation(isAutoPlay: Boolean): Builder {
            autoPlayAnimation = isAutoPlay
            return this
        }

        /**
         * The Context becomes Fresco's caller context and the source of resources.
         */
        fun setContext(context: Context): Builder {
            this.context = context
            return this
        }

        fun setFailureScaleType(scaleType: ScalingUtils.ScaleType): Builder {
            this.failureScaleType = scaleType
            return this
        }

        fun setFallback(fallbackResource: Int): Builder {
            fallback = fallbackResource
            return this
        }

        /**
         * The string is not checked here; url and uri are parsed from it when build() constructs
         * LoadOptions.
         */
        fun setImageUrl(imageUrl: String): Builder {
            this.imageUrl = imageUrl
            return this
        }

        fun setLocalThumbnailPreviewsEnabled(isEnabled: Boolean): Builder {
            this.mLocalThumbnailPreviewsEnabled = isEnabled
            return this
        }

        fun setPlaceholder(placeholderResource: Int): Builder {
            placeholder = placeholderResource
            return this
        }

        fun setPlaceholderScaleType(scaleType: ScalingUtils.ScaleType): Builder {
            this.placeholderScaleType = scaleType
            return this
        }

        fun setProgressiveRenderingEnabled(isEnabled: Boolean): Builder {
            this.mProgressiveRenderingEnabled = isEnabled
            return this
        }

        fun setScaleType(scaleType: ScalingUtils.ScaleType): Builder {
            this.scaleType = scaleType
            return this
        }

        /**
         * Both dimensions are used only when width is positive. For example, Size(0, 500) is
         * treated as no resize.
         */
        fun setSize(imageSize: Size): Builder {
            this.size = imageSize
            return this
        }
    }
}
