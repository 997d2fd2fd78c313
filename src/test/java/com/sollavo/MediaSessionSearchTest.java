/*
 * Drives a started playback service's media session through its callback, as a remote controller
 * would, with search, queue-index and media-id play requests, then reads back the session's search
 * queue, playback state and metadata and the service's foreground notification. Every test calls
 * startService first, because session() reaches the session only through the service held by
 * serviceController. Requests go in through sessionCallback(); the harness's idle, deliverCommands
 * and await steps let their effects land before they are checked. The expected titles, names and
 * images are those of the stub backend's stations and posts.
 */
package com.sollavo;

import static android.support.v4.media.MediaMetadataCompat.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Process;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.bralevio.v2.rc.R;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.player.mediasession.MediaSessionUtils;
import com.sollavo.core.player.playback.PlaybackServiceHelper;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** Search, media ids and queue items, callManageMetadata, fallback art. */
public class MediaSessionSearchTest extends AppHarness {

    /**
     * Caller package passed with every session request here, so all of them come from one client.
     */
    private static final String PKG = "com.google.android.projection.gearhead";

    /**
     * Reads the session helper from the service held by serviceController, so it works only after
     * startService().
     */
    private MediaSessionUtils session() {
        return serviceController.get().getMediaSessionUtils();
    }

    /**
     * A controller on the service's own session; state and metadata are checked as a client would
     * read them.
     */
    private MediaControllerCompat controller() {
        return session().getMediaSession().getController();
    }

    /**
     * Null until a play request has gone through, which is why tests await it before reading a
     * name.
     */
    private static ShowModel played() {
        return PlaybackDataStore.getInstance().getPlayedShow();
    }

    /**
     * Iterating a null result throws, so callers first make sure a search has produced one.
     */
    private List<String> queue() {
        List<String> titles = new ArrayList<>();
        for (MediaSessionCompat.QueueItem item : session().getSearchResult()) {
            titles.add(item.getDescription().getTitle().toString());
        }
        return titles;
    }

    /**
     * Null while the service has posted no foreground notification; callers poll it because it is
     * published later.
     */
    private CharSequence title() {
        Notification n = shadowOf(serviceController.get()).getLastForegroundNotification();
        return n != null ? n.extras.getCharSequence(Notification.EXTRA_TITLE) : null;
    }

    /**
     * Sends a play-from-search with empty extras, then idle(10) before any queue or state is read.
     */
    private void search(String query) throws Exception {
        sessionCallback().onPlayFromSearch(PKG, 0, Process.myUid(), query, new Bundle());
        idle(10);
    }

    /** A search made before the posts load runs when they arrive; matches queue, the first plays. */
    @Test
    public void searchBeforePostsLoadQueuesMatchesAndPlaysFirst() throws Exception {
        startService();
        // Sent straight after startService, before the posts are loaded, so the result only
        // appears once they arrive; hence the await on a non-null result.
        search("jazz");
        await(() -> session().getSearchResult() != null);
        assertEquals(asList("Morning Jazz Hour", "Jazz Night Special"), queue());
        // Only after deliverCommands does playback of the first match start.
        deliverCommands();
        await(() -> serviceController.get().isPlaying());
        assertEquals("Morning Jazz Hour", played().getName());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, controller().getPlaybackState().getState());
    }

    /** The match rule: title at least as long as the query, any one word, any case; "live"; no match. */
    @Test
    public void searchMatchRule() throws Exception {
        startService();
        // Matches on the single word NEWS in another case; the unmatched xyz does not prevent it,
        // and "News Review" (11 characters) is at least as long as the 8-character query.
        search("NEWS xyz");
        await(() -> played() != null);
        assertEquals(asList("News Review"), queue());
        search("classics rock music"); // holds "rock" but is longer than "Rock Classics"
        assertTrue(queue().isEmpty());
        // With nothing matched the queue is empty and the session reports STATE_ERROR carrying
        // that message.
        PlaybackStateCompat state = controller().getPlaybackState();
        assertEquals(PlaybackStateCompat.STATE_ERROR, state.getState());
        assertEquals("No any item found", state.getErrorMessage().toString());
        search("live");
        deliverCommands();
        assertEquals("Morning Live", played().getName());
    }

    /** A post's index plays it; the current station's id plays live; another's switches, then plays live. */
    @Test
    public void queueItemAndMediaIdsPlay() throws Exception {
        startService();
        // Queue index 1 plays the second post, Rock Classics, with no search made beforehand.
        sessionCallback().onSkipToTrack(PKG, 0, Process.myUid(), 1);
        await(() -> played() != null);
        assertEquals("Rock Classics", played().getName());
        sessionCallback().onPlayFromMediaId(PKG, 0, Process.myUid(), "1", new Bundle());
        await(() -> played().isLive());
        assertEquals("Morning Live", played().getName());
        Bundle extras = new Bundle();
        extras.putString(MediaSessionUtils.MEDIA_ITEM_RELATED_STATION, "2");
        extras.putString(MediaSessionUtils.MEDIA_ITEM_SHOW, "LIVE");
        // Extras name station 2 and show LIVE: the current station switches to 2 first, and
        // playing waits for deliverCommands.
        sessionCallback().onPlayFromMediaId(PKG, 0, Process.myUid(), "2", extras);
        await(() -> "Afternoon Drive".equals(played().getName()));
        assertEquals("2", SollavoDataStore.getInstance().getCurrentStationId());
        deliverCommands();
        await(() -> serviceController.get().isPlaying());
        assertEquals("Afternoon Drive", played().getName());
    }

    /** The current station's name and logo go on the session, then its live song and the song's art. */
    @Test
    public void callManageMetadataPutsStationSongAndLogo() {
        startService();
        SollavoDataStore data = SollavoDataStore.getInstance();
        data.setCurrentStation("2");
        // Runs before station 2's songs and show are loaded, so title and subtitle both carry the
        // station name and the icon is the station logo.
        session().callManageMetadata();
        MediaMetadataCompat m = controller().getMetadata();
        assertEquals("Station Two", m.getString(METADATA_KEY_DISPLAY_TITLE));
        assertEquals("Station Two", m.getString(METADATA_KEY_DISPLAY_SUBTITLE));
        assertTrue(m.getString(METADATA_KEY_DISPLAY_ICON_URI).endsWith("/img/station2.png"));
        await(() -> data.getPlayingSongs() != null && data.getCurrentShow() != null);
        // With the live song known, the subtitle becomes artist and title joined by " - " and the
        // icon the song's image.
        session().callManageMetadata();
        m = controller().getMetadata();
        assertEquals("Station Two", m.getString(METADATA_KEY_DISPLAY_TITLE));
        assertEquals("Paper Lanterns - Open Road", m.getString(METADATA_KEY_DISPLAY_SUBTITLE));
        assertTrue(m.getString(METADATA_KEY_DISPLAY_ICON_URI).endsWith("/img/song2.png"));
    }

    /** Station 3's show has no image and no live song is known: the notification has ic_launcher art. */
    @Test
    public void showWithoutImageGetsFallbackArt() throws Exception {
        startService();
        SollavoDataStore.getInstance().setCurrentStation("3"); // as the station sheet does
        PlaybackServiceHelper.playLive(app);
        deliverCommands();
        awaitArt();
        // Published from a background thread once playing.
        await(() -> title() != null && "Night Talk".contentEquals(title()));
        Notification n = shadowOf(serviceController.get()).getLastForegroundNotification();
        Bitmap art = n.getLargeIcon().getBitmap();
        Bitmap launcher = BitmapFactory.decodeResource(app.getResources(), R.drawable.ic_launcher);
        // Compares a pixel of the launcher drawable with the centre pixel of the notification's
        // large icon.
        assertEquals(launcher.getPixel(12, 12), art.getPixel(art.getWidth() / 2, art.getHeight() / 2));
    }
}
