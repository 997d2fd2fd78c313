package com.sollavo.core.utils;

import android.app.Application;
import android.content.Context;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImageTranscoderType;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.facebook.imagepipeline.memory.BitmapPoolType;
import com.facebook.imagepipeline.memory.PoolConfig;
import com.facebook.imagepipeline.memory.PoolFactory;
import com.facebook.imagepipeline.platform.PlatformDecoderOptions;

/**
 * The app's Application: keeps the application context for code without one and initialises
 * Fresco.
 */
public class SollavoApplication extends Application {

    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
        // Java memory chunks, the Java transcoder and no native code, so the pipeline also
        // decodes where Fresco's native libraries can't be loaded (the JVM under Robolectric).
        ImagePipelineConfig.Builder config = ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER)
                .setPoolFactory(new PoolFactory(PoolConfig.newBuilder()
                        .setBitmapPoolType(BitmapPoolType.DUMMY).build()));
        config.experiment().setNativeCodeDisabled(true);
        config.experiment().setPlatformDecoderOptions(new PlatformDecoderOptions(true, true));
        Fresco.initialize(this, config.build(), null, false);
    }
}
