/*
 * Runs playback as an Android service: PlaybackServiceHelper sends intents, and onStartCommand
 * dispatches each action to PlayerWrapper, while the states PlayerWrapper reports come back
 * through onStateChanged and go to MediaSessionUtils. Each show played is recorded in
 * PlaybackDataStore, and skip uses it with SollavoDataStore's podcast posts to find the
 * neighbouring post. The static instance is set in onCreate and cleared in onDestroy, so other
 * classes reach the service only in between. A live play requested before the current show has
 * loaded waits on a listener that removes itself after one answer.
 */
package com.sollavo.core.player.playback;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.media.session.MediaButtonReceiver;

import com.sollavo.core.clients.DataStore;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.PostsModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.player.mediasession.MediaSessionUtils;

import java.util.List;

/**
 * Plays shows with PlayerWrapper on the commands of PlaybackServiceHelper and keeps the one
 * MediaSessionUtils informed of every player state. MEDIA_BUTTON intents go to the session.
 */
@SuppressWarnings("deprecation")
public class PlaybackService extends Service implements PlayerWrapper.StateListener {

    /**
     * Must equal the key SollavoDataStore fires for the current show; that constant is private
     * there, so the text is repeated here.
     */
    private static final String CURRENT_SHOW_NOTIFICATION = "CURRENT_SHOW_NOTIFICATION";

    /**
     * Null before onCreate and after onDestroy; PlaybackServiceHelper checks it before asking for
     * state.
     */
    private static PlaybackService instance;

    private PlayerWrapper player;
    private MediaSessionUtils mediaSessionUtils;

    // Plays the current show once it has arrived, for a live play asked for before it was loaded.
    private final DataStore.ModelsListener liveShowListener = new DataStore.ModelsListener() {
        @Override
        public void onModelFetched(String notification, Object model) {
            // Unregisters first, so one arrival plays once; SollavoDataStore calls listeners from
            // a copy of its list, so removal during the callback is allowed.
            SollavoDataStore.getInstance().unregisterListener(this, CURRENT_SHOW_NOTIFICATION);
            if (model instanceof ShowModel) {
                play((ShowModel) model);
            }
        }

        @Override
        public void onModelFetchFailed(String notification, Throwable throwable) {
            // A failed load also ends the wait; a later ACTION_PLAY_LIVE registers the listener
            // again.
            SollavoDataStore.getInstance().unregisterListener(this, CURRENT_SHOW_NOTIFICATION);
        }
    };

    public static PlaybackService getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        player = new PlayerWrapper(this);
        // Its constructor reads getInstance() and the player's position, so it comes last.
        mediaSessionUtils = new MediaSessionUtils();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
            MediaButtonReceiver.handleIntent(mediaSessionUtils.getMediaSession(), intent);
        } else if (PlaybackServiceHelper.ACTION_PLAY.equals(action)) {
            // The show travels as a Serializable extra, which Model's Serializable makes possible.
            play((ShowModel) intent.getSerializableExtra(PlaybackServiceHelper.EXTRA_SHOW));
        } else if (PlaybackServiceHelper.ACTION_PLAY_LIVE.equals(action)) {
            // Uses the show already held for the current station; it is null while
            // setCurrentStation's load is pending, and then the play waits for
            // CURRENT_SHOW_NOTIFICATION.
            ShowModel show = SollavoDataStore.getInstance().getCurrentShow();
            if (show != null) {
                play(show);
            } else {
                // registerListener skips a listener already present, so repeated live requests
                // during one load still play once.
                SollavoDataStore.getInstance().registerListener(liveShowListener, CURRENT_SHOW_NOTIFICATION);
            }
        } else if (PlaybackServiceHelper.ACTION_PAUSE.equals(action)) {
            player.pause();
        } else if (PlaybackServiceHelper.ACTION_RESUME.equals(action)) {
            player.resume();
        } else if (PlaybackServiceHelper.ACTION_STOP.equals(action)) {
            player.stop();
            // The flag defaults to false, keeping the show metadata when the extra is absent.
            mediaSessionUtils.onStop(intent.getBooleanExtra(PlaybackServiceHelper.EXTRA_CLEAR_SHOW_METADATA, false));
        } else if (PlaybackServiceHelper.ACTION_NEXT.equals(action)) {
            // Next and previous differ only in the step, +1 or -1, and the state the helper
            // attached.
            skip((PlayerWrapper.State) intent.getSerializableExtra(PlaybackServiceHelper.EXTRA_STATE), 1);
        } else if (PlaybackServiceHelper.ACTION_PREVIOUS.equals(action)) {
            skip((PlayerWrapper.State) intent.getSerializableExtra(PlaybackServiceHelper.EXTRA_STATE), -1);
        }
        // START_NOT_STICKY: if the system kills the service, it is not recreated until another
        // command is sent.
        return START_NOT_STICKY;
    }

    /**
     * The service must be in the foreground before it plays, so without a notification yet a
     * fake one (no buttons) is published first.
     */
    private void play(ShowModel show) {
        if (!mediaSessionUtils.isServiceStartedForeground()) {
            mediaSessionUtils.publishFakeNotification();
        }
        // Recorded before the player starts, so skip and isPlayedShowLive see the new show before
        // any state is reported.
        PlaybackDataStore.getInstance().setPlayedShow(show);
        player.play(show.getStreamUrl());
    }

    /**
     * Reports state to the session, then plays the current station's podcast post step places
     * from the played one (matched by stream URL). Nothing plays when there is no such post.
     */
    private void skip(PlayerWrapper.State state, int step) {
        mediaSessionUtils.onStateChanged(state);
        // The key parts "null" and "null" must match those the posts were requested with; when
        // none are held, this call starts a load and returns null, so the skip only fetches.
        PostsModel postsModel = SollavoDataStore.getInstance().getPosts(PostsModel.Type.PODCASTS,
                "null", "null", SollavoDataStore.getInstance().getCurrentStationId(), false);
        ShowModel playedShow = PlaybackDataStore.getInstance().getPlayedShow();
        if (postsModel == null || playedShow == null) {
            return;
        }
        List<PostModel> posts = postsModel.getPosts();
        for (PostModel post : posts) {
            // TextUtils.equals treats two null URLs as equal; posts without a show are passed
            // over.
            if (post.getShow() != null && TextUtils.equals(post.getShow().getStreamUrl(), playedShow.getStreamUrl())) {
                // Example: with five posts and the played one at index 4, step 1 gives 5, out of
                // range, so nothing plays; step -1 gives 3.
                int index = post.getIndex() + step;
                if (index >= 0 && index < posts.size()) {
                    play(posts.get(index).getShow());
                }
                // Only the first post with a matching stream URL counts.
                return;
            }
        }
    }

    @Override
    public void onStateChanged(PlayerWrapper.State state) {
        // For STARTED the session hears onPlay before the state; for PAUSED it hears onPause after
        // it.
        if (state == PlayerWrapper.State.STARTED) {
            mediaSessionUtils.onPlay();
        }
        mediaSessionUtils.onStateChanged(state);
        if (state == PlayerWrapper.State.PAUSED) {
            mediaSessionUtils.onPause();
        }
    }

    public void onStartForeground(int id, Notification notification) {
        // From Android 10 (Q) the media playback foreground type is passed with the notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(id, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(id, notification);
        }
    }

    public MediaSessionUtils getMediaSessionUtils() {
        return mediaSessionUtils;
    }

    public boolean isPlaying() {
        return player.isPlaying();
    }

    public boolean isPaused() {
        return player.isPaused();
    }

    public boolean isBuffering() {
        return player.isBuffering();
    }

    public int getDuration() {
        return player.getDuration();
    }

    public int getPosition() {
        return player.getPosition();
    }

    @Override
    public void onDestroy() {
        // Drops a pending live-play wait, so SollavoDataStore cannot call into the destroyed
        // service.
        SollavoDataStore.getInstance().unregisterListener(liveShowListener, CURRENT_SHOW_NOTIFICATION);
        player.release();
        mediaSessionUtils.onDestroy();
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only started, never bound; binding returns null.
        return null;
    }
}
