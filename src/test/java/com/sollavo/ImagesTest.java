package com.sollavo;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.util.Size;
import android.widget.ImageView;

import com.bralevio.v2.rc.R;
import com.facebook.drawee.drawable.FadeDrawable;
import com.facebook.drawee.view.SimpleDraweeView;
import com.sollavo.v2.utils.ImageUtils;
import com.sollavo.v2.utils.imageloader.ImageLoader;
import com.sollavo.v2.utils.imageloader.handler.ImageLoadCallback;
import com.sollavo.v2.utils.imageloader.loaders.*;
import com.sollavo.v2.utils.imageloader.options.LoadOptions;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** Image loaders and blur, through ImageLoader as its callers use it. */
public class ImagesTest extends AppHarness {
    static final ImageLoader IL = ImageLoader.Companion.getInstance();
    static final ImageLoaderFactory FRESCO = FrescoImageLoader.Companion.getInstance(), PLAIN = BitmapImageLoader.Companion.getInstance();
    static final String PATH = "stubs/backend/img/station1.png", LOGO = new File(PATH).toURI().toString(),
            BAD = LOGO.replace("station1", "none");
    static final int FALLBACK = R.drawable.album_cover_placeholder;
    final List<Object> got = new ArrayList<>();

    LoadOptions opts(String url, int w, int h) {
        return new LoadOptions.Builder().setImageUrl(url).setSize(new Size(w, h)).setFallback(FALLBACK).setContext(app).build();
    }

    // What the call hands its callback, as [bitmap, flag].
    List<Object> cb(Consumer<ImageLoadCallback> call) {
        got.clear();
        call.accept((b, ok) -> got.addAll(asList(b, ok)));
        await(() -> !got.isEmpty());
        return got;
    }

    List<Object> bitmap(ImageLoaderFactory f, LoadOptions o) { return cb(c -> IL.getBitmap(f, o, c)); }

    Bitmap res(int id) { return BitmapFactory.decodeResource(app.getResources(), id); }

    /** A logo shows in a visible drawee; a failing URL shows the fallback and calls back (null, false). */
    @Test public void loadsIntoDrawee() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        SimpleDraweeView v = new SimpleDraweeView(a);
        a.setContentView(v);
        a.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        assertEquals(asList(null, true), cb(c -> IL.loadImageWithLoader(FRESCO, v, opts(LOGO, 39, 39), c)));
        FadeDrawable fade = (FadeDrawable) v.getTopLevelDrawable().getCurrent();
        Bitmap shown = ((BitmapDrawable) fade.getDrawable(2).getCurrent().getCurrent()).getBitmap();
        assertTrue(shown.sameAs(BitmapFactory.decodeFile(PATH)));
        assertEquals(asList(null, false), cb(c -> IL.loadImageWithLoader(FRESCO, v, opts(BAD, 39, 39), c)));
        assertTrue(((FadeDrawable) v.getTopLevelDrawable().getCurrent()).isLayerOn(5));
    }

    /** Both loaders give the asked size; failing, Fresco gives (null, false), the plain one the fallback flagged true. */
    @Test public void bitmapsOfAskedSizeOrFallback() {
        int color = BitmapFactory.decodeFile(PATH).getPixel(0, 0);
        for (ImageLoaderFactory f : new ImageLoaderFactory[]{FRESCO, PLAIN}) {
            Bitmap b = (Bitmap) bitmap(f, opts(LOGO, 30, 20)).get(0);
            assertEquals(asList(30, 20, color, true), asList(b.getWidth(), b.getHeight(), b.getPixel(5, 5), got.get(1)));
        }
        assertTrue(((Bitmap) bitmap(FRESCO, opts(LOGO, 0, 0)).get(0)).sameAs(BitmapFactory.decodeFile(PATH))); // no size: full size
        assertEquals(asList(null, false), bitmap(FRESCO, opts(BAD, 24, 24)));
        List<Object> r = bitmap(PLAIN, opts(BAD, 24, 24));
        assertTrue(((Bitmap) r.get(0)).sameAs(res(FALLBACK)) && (Boolean) r.get(1));
    }

    /** Blur from a bitmap or an image view: a blurred copy at the options' size, the source unchanged. */
    @Test public void blursACopy() {
        Bitmap src = res(R.drawable.ic_launcher), before = src.copy(src.getConfig(), false);
        LoadOptions o = new LoadOptions.Builder().setSize(new Size(48, 40)).build();
        Bitmap blur = IL.getBlurBitmapFromBitmap(src, app, o);
        ImageView view = new ImageView(app);
        view.setImageBitmap(src);
        Bitmap fromView = IL.getBlurBitmapFromImage(view, o);
        assertTrue(src.sameAs(before));
        assertTrue(blur.sameAs(fromView));
        assertEquals(asList(48, 40), asList(blur.getWidth(), blur.getHeight()));
        assertFalse(blur.sameAs(Bitmap.createScaledBitmap(src, 48, 40, true)));
    }

    /** A drawable's local URI loads in Fresco to its bitmap; the String form keeps a logo URL. */
    @Test public void localUriLoadsDrawable() {
        String uri = ImageUtils.generateLocalUri(R.drawable.ic_launcher).toString();
        assertTrue(((Bitmap) bitmap(FRESCO, opts(uri, 24, 24)).get(0)).sameAs(res(R.drawable.ic_launcher)));
        assertEquals(LOGO, ImageUtils.generateLocalUri(LOGO).toString());
    }
}
