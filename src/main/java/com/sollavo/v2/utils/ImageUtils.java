package com.sollavo.v2.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.facebook.common.util.UriUtil;

/**
 * Bitmap blur for backgrounds and the local URIs that Fresco loads drawables from.
 */
public class ImageUtils {

    private static final int BLUR_RADIUS_DP = 8;

    private final Context context;

    public ImageUtils(Context context) {
        this.context = context;
    }

    /**
     * A blurred copy of src at width x height; src itself is left unchanged.
     */
    public Bitmap getBlurredBackground(Bitmap src, int width, int height) {
        int radius = Math.max(1, Math.round(BLUR_RADIUS_DP * context.getResources().getDisplayMetrics().density));
        // createScaledBitmap may hand back src itself, so it is only read from.
        Bitmap scaled = Bitmap.createScaledBitmap(src, width, height, true);
        int[] pixels = new int[width * height];
        int[] pass = new int[width * height];
        scaled.getPixels(pixels, 0, width, 0, 0, width, height);
        boxBlur(pixels, pass, width, height, radius, true);
        boxBlur(pass, pixels, width, height, radius, false);
        Bitmap blurred = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        blurred.setPixels(pixels, 0, width, 0, 0, width, height);
        return blurred;
    }

    /**
     * One pass of a box blur along rows (horizontal) or columns, averaging each ARGB channel.
     */
    private static void boxBlur(int[] in, int[] out, int width, int height, int radius, boolean horizontal) {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int a = 0, r = 0, g = 0, b = 0, count = 0;
                for (int k = -radius; k <= radius; k++) {
                    int sx = horizontal ? x + k : x;
                    int sy = horizontal ? y : y + k;
                    if (sx < 0 || sx >= width || sy < 0 || sy >= height) {
                        continue;
                    }
                    int c = in[sy * width + sx];
                    a += c >>> 24;
                    r += (c >> 16) & 0xFF;
                    g += (c >> 8) & 0xFF;
                    b += c & 0xFF;
                    count++;
                }
                out[y * width + x] = (a / count) << 24 | (r / count) << 16 | (g / count) << 8 | (b / count);
            }
        }
    }

    /**
     * Fresco's local resource URI ("res:///id") of a drawable.
     */
    public static Uri generateLocalUri(int drawableId) {
        return generateLocalUri(String.valueOf(drawableId));
    }

    /**
     * A string with a scheme (a station logo URL) is parsed as it is; anything else is taken as a
     * resource id and given Fresco's local resource scheme.
     */
    public static Uri generateLocalUri(String s) {
        Uri uri = Uri.parse(s);
        return uri.getScheme() != null ? uri : Uri.parse(UriUtil.LOCAL_RESOURCE_SCHEME + ":///" + s);
    }
}
