package com.sollavo;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.ISessionCallback;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;

import com.sollavo.core.clients.AppConfigDataStore;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.player.playback.PlaybackService;
import com.sollavo.v2.auto.StationSwitcher;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * What the tests share: the stub backend's folder as the backend (unless -Dsollavo.backend says
 * otherwise), fresh singletons per test, and the system's part under Robolectric: idling the
 * main looper, starting the service and handing it the intents the app started, and calling the
 * media session the way the system would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHarness.SystemMediaSession.class, AppHarness.SystemMediaController.class})
public abstract class AppHarness {

    private static final Map<MediaSession.Token, MediaMetadata> SESSION_METADATA =
            Collections.synchronizedMap(new IdentityHashMap<>());

    /** The system's part that Robolectric leaves out: a session's metadata reaches its controllers. */
    @Implements(MediaSession.class)
    public static class SystemMediaSession extends ShadowMediaSession {
        @RealObject
        MediaSession session;

        @Implementation
        protected void setMetadata(MediaMetadata metadata) {
            SESSION_METADATA.put(session.getSessionToken(), metadata);
        }
    }

    @Implements(MediaController.class)
    public static class SystemMediaController extends ShadowMediaController {
        @RealObject
        MediaController controller;

        @Implementation
        @Override
        protected MediaMetadata getMetadata() {
            return SESSION_METADATA.get(controller.getSessionToken());
        }
    }

    static {
        if (System.getProperty("sollavo.backend") == null) {
            System.setProperty("sollavo.backend", new File("stubs/backend").toURI().toString());
        }
    }

    /** The backend that each test starts with; a test may point the app at its own. */
    static final String BACKEND = System.getProperty("sollavo.backend");

    protected Application app;
    protected ServiceController<PlaybackService> serviceController;

    @Before
    public void freshApp() {
        app = RuntimeEnvironment.getApplication();
        for (Class<?> c : new Class<?>[]{SollavoDataStore.class, PlaybackDataStore.class,
                AppConfigDataStore.class, StationSwitcher.class}) {
            ReflectionHelpers.setStaticField(c, "instance", null);
        }
        // Every stream "exists" and prepares in a second, as over a network: by then the art
        // asked for while preparing is there, and the notification is built with it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3_600_000, 1000));
    }

    @After
    public void stopService() {
        if (serviceController != null) {
            serviceController.destroy();
        }
        System.setProperty("sollavo.backend", BACKEND);
    }

    /**
     * Idles the main looper, its clock in step with the real one while background loads finish,
     * until the condition holds (5 s at most).
     */
    public static void await(BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("condition not met in 5 s");
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Waits in real time, the clock held, until the session has its art: over a network the art
     * comes before the stream is prepared, however busy this machine is.
     */
    protected void awaitArt() throws InterruptedException {
        MediaControllerCompat controller = serviceController.get().getMediaSessionUtils().getMediaSession().getController();
        for (int i = 0; i < 3000 && (controller.getMetadata() == null
                || controller.getMetadata().getBitmap(MediaMetadataCompat.METADATA_KEY_ART) == null); i++) {
            Thread.sleep(10);
            idle(0);
        }
    }

    /** The system's part: creates the service once the data store has its stations. */
    protected PlaybackService startService() {
        await(() -> SollavoDataStore.getInstance().getCurrentShow() != null);
        serviceController = Robolectric.buildService(PlaybackService.class).create();
        return serviceController.get();
    }

    /** Hands the service every intent that the app started for it, as the system would. */
    protected void deliverCommands() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            serviceController.get().onStartCommand(intent, 0, 1);
            idle(10);
        }
    }

    /** The framework session's callback stub: what the system calls for a controller or Auto. */
    protected ISessionCallback sessionCallback() {
        MediaSession session = (MediaSession) serviceController.get().getMediaSessionUtils()
                .getMediaSession().getMediaSession();
        return ReflectionHelpers.getField(session, "mCbStub");
    }
}
