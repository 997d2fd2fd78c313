/*
 * Plays live and on-demand shows in the playback service and drives it as the system would:
 * media-button intents, transport calls on the session callback, and direct onStateChanged calls,
 * then checks session state and actions, the foreground notification and app broadcasts. play() is
 * the shared entry: it starts the service once and keeps it in svc, runs the app command, delivers
 * it, waits for the art and then for playing. call() and key() follow each session call with
 * idle(10) and deliverCommands, so the service has acted before the next step. Posts come from the
 * data store's first page of podcasts; live show names come from the stub backend's stations.
 */
package com.sollavo;

import static android.support.v4.media.session.PlaybackStateCompat.*;
import static android.view.KeyEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.media.session.ISessionCallback;
import android.support.v4.media.session.*;
import android.view.KeyEvent;

import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.*;
import com.sollavo.core.player.mediasession.MediaSessionUtils;
import com.sollavo.core.player.playback.*;
import com.sollavo.core.player.playback.PlayerWrapper.State;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** The playback service and media session, driven as the system would. */
public class PlaybackTest extends AppHarness {
    /**
     * Caller package passed with every session call, standing for the system UI.
     */
    private static final String P = "com.android.systemui";
    /**
     * Set once per test by play() or stateToActions; ctl(), note() and the awaits dereference it,
     * so they need it set first.
     */
    private PlaybackService svc;

    /**
     * Declares Exception so a lambda can call callback methods that declare checked exceptions.
     */
    interface Call { void on(ISessionCallback c) throws Exception; }

    /** The system calls the session (a controller, the notification, Auto). */
    private void call(Call c) throws Exception { c.on(sessionCallback()); idle(10); deliverCommands(); }

    /**
     * One press is two media-button intents, ACTION_DOWN then ACTION_UP, each sent through call()
     * with its idle and delivery.
     */
    private void key(int code) throws Exception {
        for (int a : new int[]{ACTION_DOWN, ACTION_UP}) {
            call(c -> c.onMediaButton(P, 0, 0, new Intent(Intent.ACTION_MEDIA_BUTTON)
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(a, code)), 0, null));
        }
    }

    private MediaControllerCompat ctl() { return svc.getMediaSessionUtils().getMediaSession().getController(); }
    private PlaybackStateCompat ps() { return ctl().getPlaybackState(); }
    private String played() { return PlaybackDataStore.getInstance().getPlayedShow().getName(); }
    private Notification note() { return shadowOf(svc).getLastForegroundNotification(); }
    /**
     * Null without a notification; otherwise String.valueOf turns a missing extra into the string
     * "null" rather than null.
     */
    private String note(String key) { return note() == null ? null : String.valueOf(note().extras.getCharSequence(key)); }
    private void awaitStopped() { await(() -> ps().getState() == STATE_STOPPED); }
    /**
     * Delivers pending commands on each poll, so a command queued while waiting still reaches the
     * service.
     */
    private void awaitPlaying(String show) { await(() -> { deliverCommands(); return svc.isPlaying() && show.equals(played()); }); }

    /**
     * The app's most recent broadcast, or null when it has sent none.
     */
    private Intent broadcast() {
        List<Intent> l = shadowOf(app).getBroadcastIntents();
        return l.isEmpty() ? null : l.get(l.size() - 1);
    }

    /** Runs the app's command in the service; the art arrives (clock held) before the stream prepares. */
    private void play(Runnable command) throws Exception {
        // Only the first play starts the service; later calls reuse svc.
        if (svc == null) svc = startService();
        command.run();
        deliverCommands();
        awaitArt();
        await(svc::isPlaying);
    }

    private void live() throws Exception { play(() -> PlaybackServiceHelper.playLive(app)); }

    /**
     * Polls until the first page of podcast posts is loaded; the one-element array keeps the
     * result the lambda fetched.
     */
    private List<PostModel> posts() {
        PostsModel[] r = new PostsModel[1];
        await(() -> (r[0] = SollavoDataStore.getInstance().getPosts(PostsModel.Type.PODCASTS, "null", "null", "1", false)) != null);
        return r[0].getPosts();
    }

    private void post(int i) throws Exception { play(() -> PlaybackServiceHelper.play(app, posts().get(i).getShow())); }

    @Test // The live show plays, session PLAYING, foreground notification: show, song, pause+stop, art.
    public void playLive() throws Exception {
        live();
        await(() -> "Morning Live".equals(note(Notification.EXTRA_TITLE))
                && "The Blue Notes - Night Drive".equals(note(Notification.EXTRA_TEXT))
                && "pause".equals(note().actions[0].title));
        // Two actions only, pause then stop, for the live show.
        assertEquals(2, note().actions.length);
        assertEquals("stop", note().actions[1].title);
        assertNotNull(note().getLargeIcon());
        assertEquals(STATE_PLAYING, ps().getState());
    }

    @Test // On-demand buttons; next/previous go to the UI in the foreground, to the helper behind.
    public void mediaButtons() throws Exception {
        post(0);
        key(KEYCODE_HEADSETHOOK);
        await(svc::isPaused);
        key(KEYCODE_MEDIA_PLAY);
        await(svc::isPlaying);
        key(KEYCODE_MEDIA_PAUSE);
        await(svc::isPaused);
        key(KEYCODE_MEDIA_PLAY_PAUSE);
        await(svc::isPlaying);
        key(KEYCODE_MEDIA_PREVIOUS);
        assertEquals("com.sollavo.playback.MEDIA_BUTTON_PRESSED", broadcast().getAction());
        assertEquals(KEYCODE_MEDIA_PREVIOUS, broadcast().getIntExtra("MEDIA_KEYCODE", 0));
        // Reports the app's process as cached, not foreground, so the next key goes to the helper
        // instead of to the UI broadcast.
        ActivityManager.RunningAppProcessInfo p = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 0, null);
        p.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(p));
        key(KEYCODE_MEDIA_NEXT);
        // Next from the first post plays the second, Rock Classics.
        awaitPlaying("Rock Classics");
        key(KEYCODE_MEDIA_STOP);
        awaitStopped();
    }

    @Test // Rule: live is stopped, never paused (hook, pause key, pause control); next ignored.
    public void liveStopsNeverPauses() throws Exception {
        live();
        // The hook on live stops playback instead of pausing; PLAY_PAUSE from stopped then starts
        // live again.
        key(KEYCODE_HEADSETHOOK);
        awaitStopped();
        key(KEYCODE_MEDIA_PLAY_PAUSE);
        await(svc::isPlaying);
        key(KEYCODE_MEDIA_PAUSE);
        awaitStopped();
        live();
        call(c -> c.onPause(P, 0, 0));
        awaitStopped();
        // Next on live here sends no broadcast and starts no service.
        key(KEYCODE_MEDIA_NEXT);
        assertNull(broadcast());
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test // Transport controls on demand: pause, play, next and previous within the posts, stop.
    public void transportControls() throws Exception {
        // Post 1 is Rock Classics, so next goes to Jazz Night Special and previous comes back.
        post(1);
        call(c -> c.onPause(P, 0, 0));
        await(svc::isPaused);
        call(c -> c.onPlay(P, 0, 0));
        await(svc::isPlaying);
        call(c -> c.onNext(P, 0, 0));
        awaitPlaying("Jazz Night Special");
        call(c -> c.onPrevious(P, 0, 0));
        awaitPlaying("Rock Classics");
        call(c -> c.onStop(P, 0, 0));
        awaitStopped();
    }

    @Test // Live with Android Auto: next/previous play the next/previous station, UI told.
    public void liveSkipSwitchesStation() throws Exception {
        live();
        // Next from station 1's live show plays the following station's live show, Afternoon
        // Drive, and the UI is told by broadcast.
        call(c -> c.onNext(P, 0, 0));
        awaitPlaying("Afternoon Drive");
        assertEquals("com.sollavo.playback.STATION_SWITCHED", broadcast().getAction());
        call(c -> c.onPrevious(P, 0, 0));
        awaitPlaying("Morning Live");
    }

    @Test // Stop leaves the foreground and removes the notification; session STOPPED.
    public void stop() throws Exception {
        live();
        call(c -> c.onStop(P, 0, 0));
        // After stop the service has left the foreground and no notification remains.
        assertTrue(shadowOf(svc).isForegroundStopped());
        assertNull(note());
        assertEquals(STATE_STOPPED, ps().getState());
    }

    @Test // A new live show and song published by the data store refresh the notification.
    public void dataStoreUpdate() throws Exception {
        live();
        // Show and song point at an existing stub image so their art can load; the stream is
        // copied from the playing show so the new show uses the same source.
        String img = "\"image\":\"" + new File("stubs/backend/img/song2.png").toURI() + "\"";
        // A temporary backend holding only station 1's show and song files, then made the backend
        // through sollavo.backend.
        File root = Files.createTempDirectory("backend").toFile(), dir = new File(root, "stations/1");
        dir.mkdirs();
        Files.writeString(new File(dir, "show.json").toPath(), "{\"name\":\"Evening Live\",\"live\":true,\"endless\":true,"
                + img + ",\"stream\":\"" + PlaybackDataStore.getInstance().getPlayedShow().getStreamUrl() + "\"}");
        Files.writeString(new File(dir, "songs.json").toPath(),
                "{\"isLive\":true,\"currentSong\":{\"artist\":\"New\",\"title\":\"Song\"," + img + "}}");
        System.setProperty("sollavo.backend", root.toURI().toString());
        // The session takes them once their art is loaded; a refresh publishes what the session
        // holds, so the next update shows them in the notification.
        SollavoDataStore.getInstance().setCurrentStation("1");
        await(() -> ctl().getMetadata() != null && "Evening Live / New - Song".equals(
                ctl().getMetadata().getDescription().getTitle() + " / " + ctl().getMetadata().getDescription().getSubtitle()));
        SollavoDataStore.getInstance().setCurrentStation("1");
        await(() -> "Evening Live".equals(note(Notification.EXTRA_TITLE)) && "New - Song".equals(note(Notification.EXTRA_TEXT)));
    }

    @Test // Rule: onStateChanged's state-to-actions table (skip: on demand or Auto play; SDK 35 live pauses).
    public void stateToActions() throws Exception {
        svc = startService();
        MediaSessionUtils m = svc.getMediaSessionUtils();
        // Offered in every state, playing or not.
        long base = ACTION_PLAY_FROM_MEDIA_ID | ACTION_PLAY_FROM_SEARCH | ACTION_PREPARE
                | ACTION_PREPARE_FROM_MEDIA_ID | ACTION_PREPARE_FROM_SEARCH;
        long play = ACTION_PLAY | ACTION_PLAY_PAUSE, skip = ACTION_SKIP_TO_PREVIOUS | ACTION_SKIP_TO_NEXT;
        long stop = ACTION_STOP | ACTION_PAUSE | ACTION_SEEK_TO;
        expect(STATE_PAUSED, base | play); // seeded before anything plays
        // With the live current show played, STARTED offers stop, pause and seek but no skip.
        PlaybackDataStore.getInstance().setPlayedShow(SollavoDataStore.getInstance().getCurrentShow());
        m.onStateChanged(State.STARTED);
        expect(STATE_PLAYING, base | stop); // live outside Auto
        // In Auto play, skip is added for live since there are three stations.
        m.setAndroidAutoPlay(true);
        m.onStateChanged(State.STARTED);
        expect(STATE_PLAYING, base | stop | skip); // Auto, three stations
        m.setAndroidAutoPlay(false);
        // A post is on demand, so skip stays offered in every later state.
        PlaybackDataStore.getInstance().setPlayedShow(posts().get(0).getShow());
        m.onStateChanged(State.PAUSED);
        expect(STATE_PAUSED, base | skip | play);
        m.onStateChanged(State.PREPARING);
        // While preparing, neither play nor stop is offered.
        expect(STATE_BUFFERING, base | skip);
        m.onStateChanged(State.ERROR, "No any item found");
        expect(STATE_ERROR, base | skip | play);
        assertEquals("No any item found", ps().getErrorMessage());
        m.onStateChanged(State.STOPPED);
        expect(STATE_STOPPED, base | skip | play);
        // STOPPED clears the error message set by the ERROR state before it.
        assertNull(ps().getErrorMessage());
    }

    /**
     * Checks the exact action bitmask, so an extra flag fails as well as a missing one.
     */
    private void expect(int s, long actions) {
        assertEquals(s, ps().getState());
        assertEquals(actions, ps().getActions());
    }
}
