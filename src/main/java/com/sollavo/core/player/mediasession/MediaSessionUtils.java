/*
 * Connects the app's playback service to an Android MediaSessionCompat in both directions.
 * Transport commands from headsets, the notification and car head units arrive in MediaCallback
 * and become PlaybackServiceHelper calls. Player state flows back through the public
 * onStateChanged overloads, which publish a PlaybackStateCompat and then either run onStop or
 * start a background refresh: manageMetadata builds metadata and loads artwork, and
 * publishNotification posts the foreground media notification. Data-store callbacks in
 * onModelFetched update the cached show and song, then trigger the same refresh. The owner drives
 * session activity and listener registration through onPlay, onPause and onStop, and must call
 * onDestroy to release the session.
 */
package com.sollavo.core.player.mediasession;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.Size;
import android.view.KeyEvent;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.media.app.NotificationCompat.MediaStyle;
import androidx.media.session.MediaButtonReceiver;

import com.sollavo.core.clients.AppConfigDataStore;
import com.sollavo.core.clients.DataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.PageFeatureModel;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.PlayingSongsModel;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.PostsModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.models.StationInfo;
import com.sollavo.core.player.playback.PlaybackService;
import com.sollavo.core.player.playback.PlaybackServiceHelper;
import com.sollavo.core.player.playback.PlayerWrapper;
import com.sollavo.core.push.GcmRegisterUtils;
import com.sollavo.core.utils.HtmlConverterHelper;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.SollavoApplication;
import com.sollavo.v2.activities.ExpandedPlayerActivity;
import com.sollavo.v2.activities.TabsBaseActivity;
import com.sollavo.v2.auto.StationSwitcher;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.utils.ImageUtils;
import com.sollavo.v2.utils.imageloader.ImageLoader;
import com.sollavo.v2.utils.imageloader.loaders.BitmapImageLoader;
import com.sollavo.v2.utils.imageloader.loaders.FrescoImageLoader;
import com.sollavo.v2.utils.imageloader.loaders.ImageLoaderFactory;
import com.sollavo.v2.utils.imageloader.options.LoadOptions;
import com.bralevio.v2.rc.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles all operations with the MediaSession (Notifications, Playback etc.)
 */
@SuppressWarnings("deprecation")
public class MediaSessionUtils implements DataStore.ModelsListener, StationSwitcher.StationSwitchListener {

    /**
     * Used both as the log tag and as the session tag given to MediaSessionCompat.
     */
    private static final String TAG = "MediaSessionUtils";

    /**
     * Channel created in initChannels; on Android O and later it must exist before a notification
     * built with it is posted.
     */
    private static final String CHANNEL_ID = "media_playback_channel";
    /**
     * The same id is passed on every foreground start in this class, so each publish replaces the
     * one notification instead of adding another.
     */
    public static final int NOTIFICATION_ID = 18650;

    /**
     * Key under which onPlayFromMediaId stores the raw media id in mediaItemExtras.
     */
    public static final String MEDIA_ITEM_ID = "mediaItemId";
    /**
     * Holds either "LIVE" or the media id to play; startPlay reads it to choose between the
     * current live show and a post looked up by index.
     */
    public static final String MEDIA_ITEM_SHOW = "mediaItemShow";
    /**
     * Station id read in onPlayFromMediaId and passed to the station switcher before anything is
     * played.
     */
    public static final String MEDIA_ITEM_RELATED_STATION = "mediaItemStationParent";
    /**
     * Rebuilt by generateNotificationBuilder on every publish, and nulled in onDestroy;
     * publishNotification appends its action buttons to it.
     */
    private NotificationCompat.Builder builder = null;
    /**
     * A fresh MediaStyle bound to the current session token, created for each publish.
     */
    private MediaStyle style = null;
    public boolean managedMetadata = false;
    /**
     * Created in the constructor; publishNotification and publishFakeNotification recreate it
     * lazily if it is null.
     */
    private MediaSessionCompat mMediaSession;
    /**
     * Taken from PlaybackService at construction and may be null; the publish paths fetch it again
     * when null, and onDestroy clears it.
     */
    private PlaybackService mPlaybackService;
    /**
     * Set by onStop, cleared by onPlay and by any non-stopped state in onStateChanged; while set,
     * publishNotification returns without posting.
     */
    private boolean mIsStopped;
    /**
     * Whether the cached song belongs to a live broadcast; manageMetadata shows song details only
     * when this is true.
     */
    private boolean mIsSongLive;
    /**
     * Latest song from the playing-songs feed, written under this object's lock in onModelFetched
     * and cleared by manageMetadata when the show changes.
     */
    private SongModel mCurrentSong;
    /**
     * Show from the data-store feed; manageMetadata uses it in place of the played show when both
     * stream the same URL, or when nothing has been played.
     */
    private ShowModel mCurrentShow;
    /**
     * Set from outside through setAndroidAutoPlay; it picks the onPlay path and, together with the
     * station count, adds skip actions in onStateChanged.
     */
    private boolean isAndroidAutoPlay;
    /**
     * Kept so that a search deferred until posts arrive can run later from onModelFetched;
     * handlePostsSearch clears it.
     */
    private String searchQuery;
    /**
     * True when onPlayFromSearch found no cached posts; the next PostsModel in onModelFetched runs
     * the search and resets it.
     */
    private boolean shouldHandleSearch;
    /**
     * Queue built by the last posts search; the same list is handed to the session as its queue
     * and returned by getSearchResult.
     */
    private List<MediaSessionCompat.QueueItem> searchResult;
    private StationSwitcher switcher;
    /**
     * Extras from the last onPlayFromMediaId, with the id and show keys normalised; startPlay
     * treats null as a request for the live show.
     */
    private Bundle mediaItemExtras;
    /**
     * True after a successful onStartForeground call and false after stopForeground, so it
     * reflects the last attempt made here.
     */
    private boolean serviceStartedForeground = false;
    //Check if need to publish a notification with no expandable view
    private boolean isFakeNotification = false;

    /**
     * Wires up the session and its media-button routing, pushes a first state, and then registers
     * for station-switch and posts callbacks, in that order.
     */
    public MediaSessionUtils() {
        mPlaybackService = PlaybackService.getInstance();
        ComponentName mediaButtonReceiver = new ComponentName(SollavoApplication.getAppContext(), MediaButtonReceiver.class);
        mMediaSession = new MediaSessionCompat(SollavoApplication.getAppContext(), TAG, mediaButtonReceiver, null);
        isAndroidAutoPlay = false;

        mMediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
                | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS
                | MediaSessionCompat.FLAG_HANDLES_QUEUE_COMMANDS);

        mMediaSession.setCallback(new MediaCallback());

        //handle media button
        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.setClass(SollavoApplication.getAppContext(), MediaButtonReceiver.class);

        // FLAG_IMMUTABLE exists only from API 23, so earlier versions pass no flags.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
        PendingIntent pendingIntent
                = PendingIntent.getBroadcast(SollavoApplication.getAppContext(), 0, mediaButtonIntent, flags);
        mMediaSession.setMediaButtonReceiver(pendingIntent);

        // Publishes a paused state with play actions so controllers see a valid state from the
        // start; false skips the notification refresh during construction.
        onStateChanged(PlayerWrapper.State.PAUSED, false, "");

        switcher = StationSwitcher.getInstance(this);
        switcher.setOnStationSwitchedListener(this);
        // PostsModel results for this key arrive in onModelFetched, which finishes any search that
        // was waiting for posts.
        SollavoDataStore.getInstance().registerListener(this, "PODCAST_POSTS_NOTIFICATIONnullnull");
    }

    /**
     * Lets the owning service check whether a foreground start succeeded.
     */
    public boolean isServiceStartedForeground() {
        return serviceStartedForeground;
    }

    /**
     * Turns session transport commands into PlaybackServiceHelper calls; each handler reads the
     * live player state through the helpers below rather than through cached fields.
     */
    private class MediaCallback extends MediaSessionCompat.Callback {
        private static final String PRIVATE_TAG = "MediaCallback";

        /**
         * Prefers the running service as the context and falls back to the application context.
         */
        private Context getContext() {
            return mPlaybackService != null ? mPlaybackService : SollavoApplication.getAppContext();
        }

        private ShowModel getPlayedModel() {
            return PlaybackDataStore.getInstance().getPlayedShow();
        }

        /**
         * Counts as live only when the played show is both live and endless; a live show that is
         * not endless is treated as on demand, so it can be paused and skipped.
         */
        private boolean isLive() {
            return getPlayedModel() != null
                    && getPlayedModel().isLive() && getPlayedModel().isEndless();
        }

        /**
         * && binds tighter than ||, so this is true when the service exists and is playing, or
         * when the helper reports buffering or playing; buffering therefore counts as playing and
         * a second play press does nothing.
         */
        private boolean isPlaying() {
            return PlaybackService.getInstance() != null && PlaybackService.getInstance().isPlaying()
                    || PlaybackServiceHelper.isBuffering()
                    || PlaybackServiceHelper.isPlaying();
        }

        /**
         * The id is a queue id, which handlePostsSearch sets to the post index.
         */
        @Override
        public void onSkipToQueueItem(long id) {
            super.onSkipToQueueItem(id);
            Logger.logD(PRIVATE_TAG + ": Skip to Queue item");
            handleQueueItem(id);
        }

        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
            KeyEvent event = mediaButtonIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            Context context = getContext();
            int action = event.getAction();
            if (action == KeyEvent.ACTION_UP) {
                Logger.logD(PRIVATE_TAG + ":" + " On media button event. Action UP");
                int key = event.getKeyCode();
                // Falls back to the data store's current show when nothing has been played yet, so
                // the play and next checks have a model to work with.
                ShowModel model = PlaybackDataStore.getInstance().getPlayedShow();
                if (model == null) {
                    model = SollavoDataStore.getInstance().getCurrentShow();
                }
                switch (key) {
                    // A single-button headset hook toggles exactly like the play/pause key.
                    case KeyEvent.KEYCODE_HEADSETHOOK:
                        handlePlayPauseButton(context, isPlaying(), model, isLive());
                        Logger.logD("MediaSessionUtils: Media_button_event. Head Set Hook pressed");
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        handlePlayPauseButton(context, isPlaying(), model, isLive());
                        Logger.logD("MediaSessionUtils: Media_button_event. KEYCODE_MEDIA_PLAY_PAUSE");
                        break;
                    // A live stream cannot be paused, so it is stopped; when nothing is playing
                    // the key is ignored.
                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                        Logger.logD("MediaSessionUtils: Media_button_event. Pause pressed");
                        if (isPlaying()) {
                            if (isLive()) {
                                Logger.logD("MediaSessionUtils: Media_button_event. Playing live show."
                                        + " Cannot pause. Call stop()");
                                PlaybackServiceHelper.stop(context);
                            } else {
                                PlaybackServiceHelper.pause(context);
                                Logger.logD("MediaSessionUtils: Media_button_event."
                                        + " Playing on demand show. Pause it.");
                            }
                        }
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                        Logger.logD(PRIVATE_TAG + "Play pressed from headset");
                        onPlayPressed(context, isPlaying(), model, isLive());
                        break;

                    case KeyEvent.KEYCODE_MEDIA_STOP:
                        if (isPlaying()) {
                            Logger.logD("MediaSessionUtils: Media_button_event. Now playing. Call stop");
                            PlaybackServiceHelper.stop(context);
                        }
                        break;
                    // Next and previous apply only to on-demand shows; they are forwarded through
                    // sendMediaButtonBroadcast, which lets a foreground UI handle them, instead of
                    // going to skipTo.
                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                        Logger.logD("MediaSessionUtils: Media_button_event. Next Pressed");
                        if (!isLive() && model != null) {
                            sendMediaButtonBroadcast(KeyEvent.KEYCODE_MEDIA_NEXT);
                        }
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        Logger.logD("MediaSessionUtils: Media_button_event. Previous pressed");
                        if (!isLive() && model != null) {
                            sendMediaButtonBroadcast(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
                        }
                        break;
                    default:
                        break;
                }
            }
            return true;
        }

        @Override
        public void onPlay() {
            super.onPlay();
            if (AppConfigDataStore.getInstance().isAndroidAutoEnabled()) {
                if (isAndroidAutoPlay) {
                    Logger.logD(PRIVATE_TAG + ": Android Auto Enabled. Handle play");
                    // Shows buffering text and a PREPARING state before asking the switcher; the
                    // state change passes no refresh flag, so no notification is rebuilt here.
                    initBufferingMetadata();
                    toggleMediaPlaybackState(PlayerWrapper.State.PREPARING);
                    // Resume, play or live start happens here only when the switcher returns false
                    // for the current station.
                    if (!switcher.playSelectedStation(SollavoDataStore.getInstance().getCurrentStationId())) {
                        if (!isPlaying()) {
                            if (getPlayedModel() != null && !isLive()) {
                                if (PlaybackService.getInstance() != null
                                        && PlaybackService.getInstance().isPaused()) {
                                    PlaybackServiceHelper.resume(getContext());
                                    Logger.logD(PRIVATE_TAG + ": Resume playing on demand show");
                                } else {
                                    PlaybackServiceHelper.play(getContext(), getPlayedModel());
                                    Logger.logD(PRIVATE_TAG + ": Started play on demand show");
                                }
                            } else {
                                // Unlike onPlayPressed, this live branch also reports STARTED and
                                // rebuilds the notification directly.
                                handleLiveStream();
                                toggleMediaPlaybackState(PlayerWrapper.State.STARTED);
                                handleNotification();
                            }
                        }
                    }
                } else {
                    Logger.logD(PRIVATE_TAG + ": not is Android Auto. Single handling the play event.");
                    handlePlay(getContext(), isPlaying(), getPlayedModel(), isLive());
                }
            } else {
                Logger.logD(PRIVATE_TAG + ": Android Auto not available. Single handling the play event.");
                handlePlay(getContext(), isPlaying(), getPlayedModel(), isLive());
            }
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            super.onPlayFromMediaId(mediaId, extras);
            Logger.logD(PRIVATE_TAG + ": Play from media ID");
            String currentStationId = SollavoDataStore.getInstance().getCurrentStationId();
            mediaItemExtras = extras;
            mediaItemExtras.putString(MEDIA_ITEM_ID, mediaId);
            String mediaItemShow = mediaItemExtras.getString(MEDIA_ITEM_SHOW, "");
            if (TextUtils.isEmpty(mediaItemShow) && TextUtils.equals(mediaId, currentStationId)) {
                mediaItemExtras.putString(MEDIA_ITEM_SHOW, "LIVE");
                mediaItemShow = "LIVE";
            }
            if (!mediaItemShow.startsWith("LIVE")) {
                mediaItemExtras.putString(MEDIA_ITEM_SHOW, mediaId);
            }
            if (AppConfigDataStore.getInstance().isAndroidAutoEnabled()) {
                String relatedStationId = mediaItemExtras.getString(MEDIA_ITEM_RELATED_STATION);
                // On false, startPlay runs at once; on true nothing is played here, and
                // onStationSwitchedSuccess also ends in startPlay.
                if (!switcher.playSelectedStation(relatedStationId)) {
                    startPlay();
                }
            }
        }

        @Override
        public void onSkipToNext() {
            Logger.logD(PRIVATE_TAG + "On NEXT Button pressed");
            super.onSkipToNext();
            if (!isLive() && getPlayedModel() != null) {
                PlaybackServiceHelper.skipTo(mPlaybackService,
                        "com.sollavo.core.player.action.NEXT", PlayerWrapper.State.PLAYBACK_COMPLETE);
            } else {
                Log.d(TAG, "Current Playing is Live. Try to switch to next station");
                if (AppConfigDataStore.getInstance().isAndroidAutoEnabled()) {
                    switcher.switchToStation(1);
                    sendStationSwitchBroadcast();
                }
            }
        }

        @Override
        public void onStop() {
            super.onStop();
            Logger.logD(PRIVATE_TAG + ": On Stop Pressed");
            PlaybackServiceHelper.stop(mPlaybackService != null ? mPlaybackService : SollavoApplication.getAppContext(), true);
        }

        @Override
        public void onPause() {
            super.onPause();
            Logger.logD(PRIVATE_TAG + ": Pause pressed");
            if (isPlaying()) {
                if (isLive()) {
                    PlaybackServiceHelper.stop(getContext());
                    if (AppConfigDataStore.getInstance().isAndroidAutoEnabled()) {
                        // Going through onStateChanged with STOPPED also runs onStop(false), which
                        // drops foreground and deactivates the session straight away.
                        toggleMediaPlaybackState(PlayerWrapper.State.STOPPED);
                    }
                } else {
                    PlaybackServiceHelper.pause(getContext());
                }
            }
        }

        @Override
        public void onSkipToPrevious() {
            Logger.logD(PRIVATE_TAG + "On PREVIOUS Button pressed");
            super.onSkipToPrevious();
            if (!isLive() && getPlayedModel() != null) {
                PlaybackServiceHelper.skipTo(mPlaybackService,
                        "com.sollavo.core.player.action.PREVIOUS", PlayerWrapper.State.PAUSED);
            } else {
                Log.d(TAG, "Current Playing is Live. Try to switch to previous station.");
                if (AppConfigDataStore.getInstance().isAndroidAutoEnabled()) {
                    switcher.switchToStation(-1);
                    sendStationSwitchBroadcast();
                }
            }
        }

        @Override
        public void onAddQueueItem(MediaDescriptionCompat description, int index) {
            super.onAddQueueItem(description, index);
            Logger.logD(PRIVATE_TAG + ": Add Queue Item");
        }

        @Override
        public void onPlayFromSearch(String query, Bundle extras) {
            searchQuery = query;
            Logger.logD(PRIVATE_TAG + ": Play from search");
            if (!TextUtils.isEmpty(query)) {
                Logger.logD(PRIVATE_TAG + ": get posts and try to find show by query.");
                PostsModel postsModel = SollavoDataStore.getInstance().getPosts(PostsModel.Type.PODCASTS,
                        "null",
                        "null",
                        SollavoDataStore.getInstance().getCurrentStationId(), true);
                if (postsModel != null) {
                    shouldHandleSearch = false;
                    handlePostsSearch(query, postsModel);
                } else {
                    shouldHandleSearch = true;
                }
            } else {
                Logger.logD(PRIVATE_TAG + ": Query is empty. Play live stream");
                handleLiveStream();
            }
            Log.d(TAG, "App caught onPlayFromSearch. Query = " + query + " bundle = " + extras);
        }

        @Override
        public void onPrepare() {
            super.onPrepare();
            Logger.logD(PRIVATE_TAG + ": Prepare");
        }

        @Override
        public void onPrepareFromSearch(String query, Bundle extras) {
            super.onPrepareFromSearch(query, extras);
            Logger.logD(PRIVATE_TAG + ": Prepare from search");
        }
    }

    @SuppressLint("RestrictedApi")
    private synchronized void publishNotification(Context context, boolean isPlaying) {
        Log.d(TAG, "publishNotification");
        Logger.logD("ERROR: Publish notification. Is player stopped - " + mIsStopped);
        if (mIsStopped) {
            Log.w(TAG, "Notification will not be shown. Playing was stopped");
            return;
        }
        if (context == null) {
            context = SollavoApplication.getAppContext();
        }
        // A session recreated here gets neither the queue-commands flag nor the media-button
        // receiver that the constructor sets.
        if (mMediaSession == null) {
            mMediaSession = new MediaSessionCompat(context, TAG);
            mMediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
                    | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
            mMediaSession.setCallback(new MediaCallback());
        }
        MediaControllerCompat controller = mMediaSession.getController();
        MediaMetadataCompat metadata = controller.getMetadata();
        // manageMetadata sets metadata only inside its image-loader callbacks, so this reads
        // whatever metadata the session received last.
        if (metadata == null) {
            return;
        }

        generateNotificationBuilder(metadata.getDescription());

        if (controller.getPlaybackState() != null) {
            int state = controller.getPlaybackState().getState();
            generateNewStyle(isPlaying);
            ShowModel playingShow = PlaybackDataStore.getInstance().getPlayedShow();
            boolean isLiveMode = false;
            if (playingShow != null && playingShow.isLive() && playingShow.isEndless()) {
                isLiveMode = true;
            }
            boolean isFullNotification = true;
            // Full notifications are the default; only client features that exist and turn them
            // off make it compact.
            if (SollavoDataStore.getInstance().getClientFeatures() != null &&
                    !SollavoDataStore.getInstance().getClientFeatures().isNotificationFull()) {
                isFullNotification = false;
            }
            Log.d(TAG, "Is notification full = " + isFullNotification);

            // Buttons are added only outside buffering and none states, only for full
            // notifications, and never for a fake notification; every other case gets no buttons
            // and no system contextual actions.
            if (state != PlaybackStateCompat.STATE_BUFFERING
                    && state != PlaybackStateCompat.STATE_NONE
                    && isFullNotification
                    && !isFakeNotification) {
                try {
                    builder.setAllowSystemGeneratedContextualActions(true);
                    // mActions is a restricted member, hence the RestrictedApi suppression on the
                    // method; clearing it ensures only the buttons added below are present.
                    builder.mActions.clear();
                    PendingIntent playIntent;
                    PendingIntent pauseIntent;
                    PendingIntent stopIntent;
                    NotificationCompat.Action action;
                    // Exactly two buttons are added, the play or pause toggle first and stop
                    // second, which matches compact-view indices 0 and 1. While playing, the
                    // buttons are pause and stop. The pending intents go through
                    // MediaButtonReceiver, so a tap returns as a key event in onMediaButtonEvent,
                    // where pause on a live stream becomes stop.
                    if (isPlaying) {
                        pauseIntent = MediaButtonReceiver.buildMediaButtonPendingIntent(
                                SollavoApplication.getAppContext(),
                                PlaybackStateCompat.ACTION_PAUSE);
                        action = new NotificationCompat.Action.Builder(
                                R.drawable.ic_player_pause, "pause", pauseIntent).build();
                        builder.addAction(action);
                        Log.d(TAG, "Now playing and is live = " + isLiveMode + ". Adding Pause and Stop buttons");
                    } else {
                        playIntent = MediaButtonReceiver.buildMediaButtonPendingIntent(
                                SollavoApplication.getAppContext(),
                                PlaybackStateCompat.ACTION_PLAY);
                        action = new NotificationCompat.Action.Builder(
                                R.drawable.ic_player_play, "play", playIntent).build();
                        builder.addAction(action);
                        Log.d(TAG, "Not playing and is live = " + isLiveMode + ". Adding Play and Stop buttons");
                    }
                    stopIntent = MediaButtonReceiver.buildMediaButtonPendingIntent(
                            SollavoApplication.getAppContext(),
                            PlaybackStateCompat.ACTION_STOP);
                    action = new NotificationCompat.Action.Builder(
                            R.drawable.ic_player_stop, "stop", stopIntent).build();
                    builder.addAction(action);
                    builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
                    style.setShowActionsInCompactView(0, 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                builder.setAllowSystemGeneratedContextualActions(false);
            }

            try {
                Log.d(TAG, "set style for notification");
                builder.setStyle(style);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (mPlaybackService == null) {
                mPlaybackService = PlaybackService.getInstance();
                if (mPlaybackService == null) {
                    Log.w(TAG, "mPlaybackService is null!!");
                    return;
                }
            }

            // The first attempt includes the media style; if building or starting fails, the style
            // is removed and one plain attempt follows.
            try {
                mPlaybackService.onStartForeground(NOTIFICATION_ID, builder.build());
                serviceStartedForeground = true;
                Log.d(TAG, "Service started foreground with state " + parseState(state));
            } catch (Exception e) {
                Log.e(TAG, "Exception on displaying notification", e);
                try {
                    if (builder != null) {
                        builder.setStyle(null);
                    }
                } catch (Exception e2) {
                    Log.e(TAG, "Exception on removing style from the notification", e);
                }
                try {
                    mPlaybackService.onStartForeground(NOTIFICATION_ID, builder.build());
                    serviceStartedForeground = true;
                    Log.d(TAG, "Service started foreground with state " + parseState(state));
                } catch (Exception e2) {
                    Log.e(TAG, "Exception on displaying notification after the crash. Reason:", e);
                }
            }
            Log.d(TAG, "Current state is " + stateToString(state));
            // The notification has just been posted, so these states take the service out of
            // foreground again. mIsStopped was false at the top of this method, so the
            // notification normally stays visible but can be dismissed.
            if (state == PlaybackStateCompat.STATE_ERROR
                    || state == PlaybackStateCompat.STATE_NONE
                    || state == PlaybackStateCompat.STATE_STOPPED) {
                try {
                    Log.d(TAG, "playback service stopForeground. Remove Notification = " + mIsStopped);
                    mPlaybackService.stopForeground(mIsStopped);
                    serviceStartedForeground = false;
                } catch (Exception ex) {
                    Logger.logE("MediaSessionUtils: stopForeground caused Exception", ex);
                }
            }
        } else {
            // With no playback state no notification is built, and the service only leaves
            // foreground.
            try {
                Log.d(TAG, "playback service stopForeground. Playback state is null. Remove Notification = "
                        + mIsStopped);
                mPlaybackService.stopForeground(mIsStopped);
                serviceStartedForeground = false;
            } catch (Exception ex) {
                Log.e(TAG, "stopForeground caused Exception", ex);
            }
        }
    }

    /**
     * Kept as a separate entry point for the callback's non-Auto play paths; all of its logic is
     * in onPlayPressed.
     */
    private void handlePlay(Context context, boolean isPlaying, ShowModel model, boolean isLive) {
        Log.d("Media_button_event", "onPlay command handling");
        onPlayPressed(context, isPlaying, model, isLive);
    }

    /**
     * Called from onStateChanged when a refresh is requested, from onModelFetched, and from the
     * Auto live-play path; each call starts its own thread and returns at once.
     */
    private void handleNotification() {
        Log.d(TAG, "handleNotification() called");
        // Sampled on the calling thread; it is 0 when there is no service.
        int duration = mPlaybackService != null ? mPlaybackService.getDuration() : 0;
        // Metadata preparation and publishing both run on this background thread. duration is
        // read before the thread starts. Both called methods are synchronized on this object, so
        // overlapping refreshes run one after another, though not always in the order they began:
        // isPlaying is read under that lock, so the last one published shows the current state.
        new Thread(() -> {
            android.os.Process.setThreadPriority(
                    android.os.Process.THREAD_PRIORITY_BACKGROUND);
            Log.d(TAG, "handleNotification() preparing the metadata");
            if (manageMetadata(duration, mPlaybackService)) {
                Log.d(TAG, "handleNotification() metadata prepared. Publish Notification in the main thread");
                synchronized (MediaSessionUtils.this) {
                    // The same precedence as MediaCallback.isPlaying: service playing, or helper
                    // buffering, or helper playing.
                    boolean isPlaying = mPlaybackService != null && mPlaybackService.isPlaying()
                            || PlaybackServiceHelper.isBuffering()
                            || PlaybackServiceHelper.isPlaying();
                    publishNotification(mPlaybackService, isPlaying);
                }
            } else {
                Log.d(TAG, "handleNotification() No metadata prepared. Cannot show Notification");
            }
        }).start();
    }

    /**
     * The session token is read each time, so a session recreated by the publish paths is picked
     * up.
     */
    private void generateNewStyle(boolean isPlaying) {
        style = new MediaStyle()
                .setMediaSession(mMediaSession.getSessionToken());
    }

    /**
     * Replaces the shared builder. A tap opens the expanded player when a FULLPLAYERHOME page is
     * configured and the tabs activity otherwise. The opened-from-notification preference is set
     * each time the builder is built, not when the notification is tapped.
     */
    private void generateNotificationBuilder(MediaDescriptionCompat description) {
        Class<?> clazz = isFullPlayerHome() ? ExpandedPlayerActivity.class : TabsBaseActivity.class;
        Intent contentIntent = new Intent(SollavoApplication.getAppContext(), clazz);
        contentIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PreferenceSettings.getInstance().setOpenedFromNotification(true);
        // Request code 0 with FLAG_UPDATE_CURRENT means each rebuild updates the same
        // PendingIntent instead of creating a new one.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                : PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent contentPendingIntent =
                PendingIntent.getActivity(SollavoApplication.getAppContext(), 0, contentIntent, flags);
        Context context = mPlaybackService != null ? mPlaybackService : SollavoApplication.getAppContext();
        initChannels(context);

        // Ongoing, silent and without a timestamp, so repeated republishing does not alert the
        // user or reorder the notification.
        builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentIntent(contentPendingIntent)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setSmallIcon(R.drawable.ic_notification).setAutoCancel(true)
                .setSilent(true)
                .setSound(null)
                .setOngoing(true)
                .setColor(ContextCompat.getColor(context, R.color.accentDark))
                .setWhen(0);
        // On Android 12 and later this asks for the foreground notification to appear immediately
        // rather than after the system's deferral.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE);
        }

        Bitmap bitmap = null;
        // A null description comes only from publishFakeNotification when the session has no
        // metadata; the station name is then the only text.
        if (description != null) {
            builder.setContentTitle(HtmlConverterHelper.convert(description.getTitle()))
                    .setContentText(HtmlConverterHelper.convert(description.getSubtitle()))
                    .setSubText(HtmlConverterHelper.convert(description.getDescription()));
            bitmap = description.getIconBitmap();
        } else {
            builder.setContentTitle(SollavoDataStore.getInstance().getCurrentStationName());
        }
        if (bitmap != null && !bitmap.isRecycled()) {
            try {
                // The notification gets its own copy of the artwork, separate from the bitmap held
                // in the session metadata; a recycled or failing copy leaves the notification
                // without a large icon.
                Bitmap copy = bitmap.copy(bitmap.getConfig(), false);
                builder.setLargeIcon(copy);
            } catch (IllegalStateException | OutOfMemoryError | NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * True when either the client features or the page features contain a FULLPLAYERHOME page;
     * each source is consulted only when its page list exists.
     */
    private boolean isFullPlayerHome() {
        PageModel.Type type = PageModel.Type.FULLPLAYERHOME;
        ClientFeaturesModel featuresModel = SollavoDataStore.getInstance().getClientFeatures();
        PageFeatureModel pageFeatureModel = SollavoDataStore.getInstance().getPageFeatures();
        boolean isFeatureModelValid = false;
        boolean isPageFeatureModelValid = false;
        if (featuresModel != null) {
            if (featuresModel.getPagesModel() != null && featuresModel.getPagesModel().getPages() != null) {
                isFeatureModelValid = true;
            }
        }
        if (pageFeatureModel != null) {
            if (pageFeatureModel.getPagesModel() != null && pageFeatureModel.getPagesModel().getPages() != null) {
                isPageFeatureModelValid = true;
            }
        }
        return (isFeatureModelValid
                && searchForFullPlayerType(featuresModel.getPagesModel().getPages(), type))
                || (isPageFeatureModelValid
                && searchForFullPlayerType(pageFeatureModel.getPagesModel().getPages(), type));
    }

    /**
     * Unknown actions fall back to the number itself, so 5 becomes "5".
     */
    public static String actionToString(int action) {
        switch (action) {
            case KeyEvent.ACTION_DOWN:
                return "ACTION_DOWN";
            case KeyEvent.ACTION_UP:
                return "ACTION_UP";
            case KeyEvent.ACTION_MULTIPLE:
                return "ACTION_MULTIPLE";
            default:
                return Integer.toString(action);
        }
    }

    public static String keyCodeToString(int keyCode) {
        return KeyEvent.keyCodeToString(keyCode);
    }

    /**
     * A null or empty list yields false; the loop stops at the first page of the requested type.
     */
    private boolean searchForFullPlayerType(List<PageModel> pages, PageModel.Type type) {
        if (pages != null && !pages.isEmpty()) {
            for (PageModel pageModel : pages) {
                if (pageModel.getType() == type) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Synchronized with publishNotification. It chooses the show and song to display, builds text
     * metadata and starts the artwork load; false means no show is known, so handleNotification
     * skips publishing.
     */
    private synchronized boolean manageMetadata(int duration, Context context) {
        SollavoDataStore.getInstance().getCurrentStationInfo();
        if (context == null) {
            context = SollavoApplication.getAppContext();
        }

        ShowModel playingShow = PlaybackDataStore.getInstance().getPlayedShow();
        Logger.logD("MediaSessionUtils: manageMetadata(). playingShow is " + playingShow);
        PlayingSongsModel playingSongsModel = SollavoDataStore.getInstance().getPlayingSongs();

        // Seeds the song from the data store only when none is cached, so a song already pushed
        // through onModelFetched is not overwritten.
        if (mCurrentSong == null && playingSongsModel != null && playingSongsModel.getCurrentSong() != null) {
            Logger.logD("MediaSessionUtils: manageMetadata(). Live stream is the playlist.");
            mCurrentSong = playingSongsModel.getCurrentSong();
            mIsSongLive = playingSongsModel.getIsLive();
        }

        // Picks the show to display. A live played show with the same stream URL as mCurrentShow
        // is replaced by mCurrentShow, keeping the song. If the URLs differ, the song is dropped.
        // When nothing is played, mCurrentShow is used. Any other case, such as an on-demand
        // played show, drops the song. For example, if both stream URL A, mCurrentShow's name and
        // image are shown.
        if (mCurrentShow != null
                && playingShow != null
                && playingShow.isLive()) {
            if (TextUtils.equals(playingShow.getStreamUrl(), mCurrentShow.getStreamUrl())) {
                Logger.logD("MediaSessionUtils: manageMetadata(). Played show is the same as current show.");
                playingShow = mCurrentShow;
            } else {
                mCurrentSong = null;
                mIsSongLive = false;
            }
        } else {
            if (mCurrentShow != null && playingShow == null) {
                Logger.logD("MediaSessionUtils: manageMetadata(). Assign the current show to now playing show");
                playingShow = mCurrentShow;
            } else {
                mCurrentSong = null;
                mIsSongLive = false;
            }
        }
        if (playingShow == null) {
            Logger.logE("MediaSessionUtils: manageMetadata(). playingShow is null. Return false - not to publish the notification");
            return false;
        }


        String title = playingShow.getName();
        String artist = null;
        String description = null;
        String subtitle;
        // The localised buffering text takes priority over the song summary as the description
        // while the session reports buffering.
        if (mMediaSession.getController().getPlaybackState() != null
                && mMediaSession.getController().getPlaybackState().getState() == PlaybackStateCompat.STATE_BUFFERING) {
            description = LocaleUtils.getInstance().getString(context, R.string.buffering);
        }
        String imageUrl;
        // Song details are used only for a live show whose song is also marked live. The subtitle
        // is "artist - title", for example "X - Y", or just the title when the artist is empty,
        // and the artwork comes from the song.
        if (playingShow.isLive() && mCurrentSong != null && mIsSongLive) {
            artist = mCurrentSong.getArtist();
            if (artist == null || artist.isEmpty()) {
                subtitle = mCurrentSong.getTitle();
            } else {
                subtitle = artist + " - " + mCurrentSong.getTitle();
            }
            if (TextUtils.isEmpty(description)) {
                description = mCurrentSong != null ? mCurrentSong.getSummary() : "";
            }
            try {
                if (mCurrentSong != null) {
                    imageUrl = mCurrentSong.getImageUrl();
                } else {
                    imageUrl = playingShow.getImageUrl();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                imageUrl = playingShow.getImageUrl();
            }
        } else {
            // For on-demand shows, or when there is no live song, the subtitle is the show
            // description, or its summary when the description is empty.
            subtitle = TextUtils.isEmpty(playingShow.getDescription())
                    ? playingShow.getSummary() : playingShow.getDescription();
            imageUrl = playingShow.getImageUrl();
        }

        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder()
                .putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, title)
                .putText(MediaMetadataCompat.METADATA_KEY_TITLE, title)
                .putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, subtitle);

        // The description falls back to the artist when there is no buffering text or summary.
        if (!TextUtils.isEmpty(description)) {
            builder.putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION, description);
        } else if (!TextUtils.isEmpty(artist)) {
            builder.putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION, artist);
        }

        // Live streams get no duration, so controllers show no progress bar for them.
        if (!playingShow.isLive()) {
            builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration);
        }

        Uri imageUri;
        // An empty image URL falls back to the launcher icon as a local URI.
        if (TextUtils.isEmpty(imageUrl)) {
            imageUri = ImageUtils.generateLocalUri(R.drawable.ic_launcher);
        } else {
            imageUri = Uri.parse(imageUrl);
        }
        ImageLoader loader = ImageLoader.Companion.getInstance();
        ImageLoaderFactory factory = FrescoImageLoader.Companion.getInstance();
        Size size = new Size(70, 70);
        LoadOptions options = new LoadOptions.Builder()
                .setImageUrl(imageUri.toString())
                .setSize(size)
                .setContext(context)
                .setFallback(R.drawable.album_cover_placeholder)
                .build();
        // Fresco is tried first, and a null result falls back to the plain bitmap loader. If
        // neither path sets artwork, the text metadata is still published without it.
        loader.getBitmap(factory, options, (bitmap, isImagePlaceholder) -> {
            if (bitmap != null) {
                setBitmapMetadata(builder, bitmap);
            } else {
                loader.getBitmap(BitmapImageLoader.Companion.getInstance(), options, (fallbackBitmap, isFallbackPlaceholder) -> {
                    if (fallbackBitmap != null && isFallbackPlaceholder) {
                        setBitmapMetadata(builder, fallbackBitmap);
                    } else {
                        mMediaSession.setMetadata(builder.build());
                    }
                });
            }
        });
        // True means loading has started; the metadata reaches the session only when a loader
        // callback runs.
        return true;
    }

    /**
     * A single copy is stored under both the album-art and art keys.
     */
    private void setBitmapMetadata(MediaMetadataCompat.Builder builder, Bitmap bitmap) {
        Bitmap copy = bitmap.copy(bitmap.getConfig(), false);
        builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, copy);
        builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, copy);
        mMediaSession.setMetadata(builder.build());
    }

    /**
     * Below Android O there are no channels. Creating a channel that already exists does not reset
     * the user's settings for it, so calling this on every build is harmless.
     */
    private void initChannels(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "Playback notification",
                NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("Notification displays, when play starts");
        channel.enableVibration(false);
        channel.setImportance(NotificationManager.IMPORTANCE_LOW);
        channel.setSound(null, null);

        if (notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
        }
    }


    /**
     * When not playing, an on-demand model is resumed if the service is paused and started
     * otherwise; a null or live model starts the live stream. When already playing or buffering,
     * nothing happens.
     */
    private void onPlayPressed(Context context, boolean isPlaying, ShowModel model, boolean isLive) {
        if (!isPlaying) {
            if (model != null && !isLive) {
                if (PlaybackService.getInstance() != null && PlaybackService.getInstance().isPaused()) {
                    PlaybackServiceHelper.resume(context);
                    Log.d("Media_button_event", "Resume playing on demand show");
                } else {
                    PlaybackServiceHelper.play(context, model);
                    Log.d("Media_button_event", "Started play on demand show");
                }
            } else {
                handleLiveStream();
                Log.d("Media_button_event", "Started play live stream");
            }
        } else {
            Log.d("Media_button", "app already playing or preparing to play. No need to call play again");
        }
    }

    /**
     * If the station's posts are not cached yet, a background thread polls every 500 ms. Because
     * the loop runs while attempts is at most 6, it makes seven tries, about 3.5 s, before giving
     * up silently. With no current station, nothing happens.
     */
    private void handleQueueItem(long id) {
        String currentStationId = SollavoDataStore.getInstance().getCurrentStationId();
        if (!TextUtils.isEmpty(currentStationId)) {
            PostsModel postsModel = SollavoDataStore.getInstance().getPosts(PostsModel.Type.PODCASTS,
                    "null", "null", currentStationId, false);
            if (postsModel == null) {
                new Thread(() -> {
                    PostsModel loadedPosts = null;
                    int attempts = 0;
                    do {
                        try {
                            Thread.sleep(500);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        loadedPosts = SollavoDataStore.getInstance().getPosts(PostsModel.Type.PODCASTS,
                                "null",
                                "null", currentStationId, false);
                        attempts++;
                    } while (loadedPosts == null && attempts <= 6);
                    if (loadedPosts != null) {
                        findPost(loadedPosts.getPosts(), id);
                    }
                }).start();
            } else {
                findPost(postsModel.getPosts(), id);
            }
        }
    }

    /**
     * Takes the first post whose index equals the queue id and starts it only when its stream URL
     * differs from the played show's, so picking the item that is already playing does not restart
     * it.
     */
    private void findPost(List<PostModel> posts, long id) {
        for (PostModel postModel : posts) {
            if (postModel.getIndex() == id) {
                ShowModel playedShow = PlaybackDataStore.getInstance().getPlayedShow();
                String playedShowStream = "";
                if (playedShow != null) {
                    playedShowStream = playedShow.getStreamUrl();
                }
                if (!TextUtils.equals(playedShowStream, postModel.getShow() != null ? postModel.getShow().getStreamUrl() : "")) {
                    startPlaySelectedShow(postModel.getShow());
                }
                break;
            }
        }
    }

    /**
     * Toggles playback: not playing starts play through onPlayPressed, a live stream is stopped,
     * and an on-demand show is paused.
     */
    private void handlePlayPauseButton(Context context, boolean isPlaying, ShowModel model, boolean isLive) {
        if (!isPlaying) { //not playing
            onPlayPressed(context, false, model, isLive); //start playing
        } else { //playing
            if (isLive) { //on Air Mode
                PlaybackServiceHelper.stop(context); //stop playing
            } else {
                PlaybackServiceHelper.pause(context);//pause the playback
            }
        }
    }

    /**
     * A single word that is a substring of "live", such as "live" or "li", plays the live stream;
     * this check is case-sensitive. Otherwise a post matches when its title is at least as long as
     * the whole query and contains at least one query word. For example, "morning news" (12
     * characters) matches the title "Morning Show" (12 characters), because "morning" is found.
     */
    private void handlePostsSearch(String search, PostsModel postsModel) {
        if (!TextUtils.isEmpty(search)) {
            String[] queryItems = search.split(" ");
            if (queryItems.length == 1 && "live".contains(queryItems[0])) {
                Logger.logD("MediaSessionUtils: handlePostsSearch(): Search for live stream. Start playback");
                handleLiveStream();
            } else {
                Logger.logD("MediaSessionUtils: handlePostsSearch(): Search query is: " + search);
                searchResult = new ArrayList<>();
                for (PostModel model : postsModel.getPosts()) {
                    if (model.getTitle().length() >= search.length() && coincidencesCount(model.getTitle(), queryItems) > 0) {
                        MediaDescriptionCompat mediaDescription = new MediaDescriptionCompat.Builder()
                                .setDescription(model.getSummary())
                                .setTitle(model.getTitle())
                                .setMediaId(model.getShow().getStreamUrl())
                                .setIconUri(Uri.parse(model.getImageUrl()))
                                .build();
                        MediaSessionCompat.QueueItem queueItem = new MediaSessionCompat.QueueItem(mediaDescription, model.getIndex());
                        searchResult.add(queueItem);
                    }
                }
                searchQuery = null;
                // The session queue is replaced even when there are no matches, so earlier results
                // disappear.
                mMediaSession.setQueue(searchResult);
                if (searchResult.size() > 0) {
                    Logger.logD("MediaSessionUtils: handlePostsSearch(): One or more items found. Play first one");
                    // The first result's queue id, which is the post index, is used as a position
                    // in the posts list; this relies on post indexes matching list positions.
                    PostModel model = postsModel.getPosts().get((int) searchResult.get(0).getQueueId());
                    startPlaySelectedShow(model.getShow());
                } else {
                    Logger.logD("MediaSessionUtils: handlePostsSearch(): no any item found");
                    // No match reports an ERROR state carrying this message, which also refreshes
                    // the notification.
                    onStateChanged(PlayerWrapper.State.ERROR, "No any item found");
                }
            }
        } else {
            Logger.logD("MediaSessionUtils: handlePostsSearch(): Search is empty. Play live stream");
            handleLiveStream();
        }
    }

    /**
     * Counts the query words found in the string, ignoring case. "Morning Show" with the words
     * morning and news gives 1. An empty word, produced by two spaces in a row, is found in every
     * string.
     */
    private int coincidencesCount(String str, String... searchableItems) {
        int result = 0;
        for (String item : searchableItems) {
            if (str.toLowerCase().contains(item.toLowerCase())) {
                result++;
            }
        }
        return result;
    }


    /**
     * Returns null when there is no service or when creation throws. The broadcast is limited to
     * the app's package and carries an ACTION_DOWN key event; using the key code as the request
     * code gives each key its own PendingIntent.
     */
    private PendingIntent createActionIntent(int keyCode) {
        try {
            if (mPlaybackService == null) {
                return null;
            }
            String packageName = SollavoApplication.getAppContext().getPackageName();
            Intent intent = new Intent("android.intent.action.MEDIA_BUTTON");
            intent.setPackage(packageName);
            intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    ? PendingIntent.FLAG_IMMUTABLE
                    : 0;
            return PendingIntent.getBroadcast(SollavoApplication.getAppContext(),
                    keyCode, intent, flags);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Releases the session and clears the cached service, show and song; exceptions from release
     * are swallowed so that cleanup of the remaining fields still runs.
     */
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        try {
            mMediaSession.release();
            builder = null;
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        }
        mPlaybackService = null;
        mCurrentSong = null;
        mCurrentShow = null;
        SollavoDataStore.getInstance().unregisterListener(this, "PODCAST_POSTS_NOTIFICATIONnullnull");
    }

    /**
     * Deactivates the session and stops listening for show and song updates; the session itself is
     * kept for a later onPlay.
     */
    public void onPause() {
        Log.d(TAG, "onPause");
        try {
            mMediaSession.setActive(false);
            SollavoDataStore.getInstance().unregisterListeners(this, "CURRENT_SHOW_NOTIFICATION",
                    "PLAYING_SONGS_NOTIFICATION");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Clears both stop flags, so the next publishNotification posts a full notification. For a
     * live played show it subscribes to show and song updates and captures the current show;
     * otherwise it marks the song as not live, so manageMetadata ignores it.
     */
    public void onPlay() {
        Log.d(TAG, "onPlay. mIsStopped = false");
        mIsStopped = false;
        isFakeNotification = false;
        try {
            mMediaSession.setActive(true);
            ShowModel playingShow = PlaybackDataStore.getInstance().getPlayedShow();
            if (playingShow != null && playingShow.isLive()) {
                SollavoDataStore.getInstance().registerListeners(this,
                        "CURRENT_SHOW_NOTIFICATION", "PLAYING_SONGS_NOTIFICATION");
                mCurrentShow = SollavoDataStore.getInstance().getCurrentShow();
            } else {
                mIsSongLive = false;
            }
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Publishes a notification without playback actions and starts the service in foreground with it.
     **/
    public synchronized void publishFakeNotification() {
        // Stays set until onPlay, so later publishNotification calls also leave out playback
        // buttons. Show and song listeners are registered whether or not the show is live.
        isFakeNotification = true;
        Logger.logD("publishFakeNotification:Is player stopped - " + mIsStopped);
        SollavoDataStore.getInstance().registerListeners(MediaSessionUtils.this,
                "CURRENT_SHOW_NOTIFICATION", "PLAYING_SONGS_NOTIFICATION");
        mCurrentShow = SollavoDataStore.getInstance().getCurrentShow();
        if (mMediaSession == null) {
            if (mPlaybackService != null) {
                mMediaSession = new MediaSessionCompat(mPlaybackService, TAG);
            } else {
                mMediaSession = new MediaSessionCompat(SollavoApplication.getAppContext(), TAG);
            }
            mMediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
                    | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
            mMediaSession.setCallback(new MediaCallback());
        }

        MediaControllerCompat controller = mMediaSession.getController();
        MediaMetadataCompat metadata = controller.getMetadata();
        // Without metadata, the notification shows only the station name.
        if (metadata != null && metadata.getDescription() != null) {
            generateNotificationBuilder(metadata.getDescription());
        } else {
            generateNotificationBuilder(null);
        }
        generateNewStyle(false);
        try {
            Log.d(TAG, "set style for notification");
            builder.setStyle(style);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (mPlaybackService == null) {
            mPlaybackService = PlaybackService.getInstance();
            if (mPlaybackService == null) {
                Log.e(TAG, "mPlaybackService is null!!");
                return;
            }
        }

        // Uses the same two-step start as publishNotification: first with the style, then without
        // it if that fails.
        try {
            mPlaybackService.onStartForeground(NOTIFICATION_ID, builder.build());
            serviceStartedForeground = true;
            Log.d(TAG, "Service started foreground with fake notification");
        } catch (Exception e) {
            Log.e(TAG, "Exception on displaying notification", e);
            try {
                if (builder != null) {
                    builder.setStyle(null);
                }
            } catch (Exception e2) {
                Log.e(TAG, "Exception on removing style from the notification", e);
            }
            try {
                mPlaybackService.onStartForeground(NOTIFICATION_ID, builder.build());
                serviceStartedForeground = true;
                Log.d(TAG, "Service started foreground with fake notification");
            } catch (Exception e2) {
                Log.e(TAG, "Exception on displaying notification after the crash. Reason:", e);
            }
        }
    }

    /**
     * Marks playback stopped so no notification is published until onPlay or a non-stopped state
     * clears the flag. stopForeground(true) also removes the notification. The cached show and
     * song are cleared only when asked; onStateChanged passes false, so they survive a STOPPED
     * state.
     */
    public void onStop(boolean needClearShowMetadata) {
        Log.d(TAG, "onStop. mIsStopped = true");
        mIsStopped = true;
        isFakeNotification = true;
        try {
            if (needClearShowMetadata) {
                mCurrentShow = null;
                mCurrentSong = null;
            }
            if (mPlaybackService != null) {
                mPlaybackService.stopForeground(true);
            }
            serviceStartedForeground = false;
            mMediaSession.setActive(false);
            SollavoDataStore.getInstance().unregisterListeners(this, "CURRENT_SHOW_NOTIFICATION",
                    "PLAYING_SONGS_NOTIFICATION");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The session activity is what controllers such as the system UI open when the user taps the
     * session.
     */
    public void setPendingIntent(PendingIntent intent) {
        mMediaSession.setSessionActivity(intent);
    }

    /**
     * Both public overloads request a notification refresh; the error text is attached only when
     * the state is ERROR.
     */
    public void onStateChanged(PlayerWrapper.State state) {
        onStateChanged(state, true, "Internal error occurred");
    }

    public void onStateChanged(PlayerWrapper.State state, String error) {
        onStateChanged(state, true, error);
    }

    /**
     * Maps a player state onto the session. The base actions are the play-from and prepare
     * actions. Skip previous and next are added when Android Auto play is on with more than one
     * station, or when an on-demand show is played; && binds tighter than ||, so an on-demand show
     * always gets them. For example, Auto on a live stream with three stations gets skips, which
     * onSkipToNext turns into station switches.
     */
    private void onStateChanged(PlayerWrapper.State state, boolean isNeedUpdateNotification, String error) {
        Log.d(TAG, "onStateChanged: " + state);
        // A null state is treated as STOPPED, which leads to onStop(false) below.
        if (state == null) {
            state = PlayerWrapper.State.STOPPED;
        }
        boolean isLivePlaying = PlaybackDataStore.getInstance().isPlayedShowLive();
        boolean isOnDemand = !isLivePlaying && PlaybackDataStore.getInstance().getPlayedShow() != null;
        int playbackState = PlaybackStateCompat.STATE_NONE;
        // The position comes from the service and is 0 without one.
        long position = mPlaybackService != null ? mPlaybackService.getPosition() : 0;
        float speed = 1;
        long playbackActions;
        if (getAndroidAutoPlay() && SollavoDataStore.getInstance().getStationsInfo().length > 1 || isOnDemand) {
            playbackActions = PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID
                    | PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH
                    | PlaybackStateCompat.ACTION_PREPARE
                    | PlaybackStateCompat.ACTION_PREPARE_FROM_MEDIA_ID
                    | PlaybackStateCompat.ACTION_PREPARE_FROM_SEARCH
                    | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                    | PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
        } else {
            playbackActions = PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID
                    | PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH
                    | PlaybackStateCompat.ACTION_PREPARE
                    | PlaybackStateCompat.ACTION_PREPARE_FROM_MEDIA_ID
                    | PlaybackStateCompat.ACTION_PREPARE_FROM_SEARCH;
        }
        switch (state) {
            // PAUSED and PREPARED both appear as paused with speed 0 and offer play, so a prepared
            // item waits for a play command.
            case PAUSED:
                playbackState = PlaybackStateCompat.STATE_PAUSED;
                playbackActions |= PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PLAY_PAUSE;
                speed = 0;
                error = "";
                break;

            case PREPARING:
                // Buffering adds no play or pause action, so controllers cannot toggle during
                // preparation.
                playbackState = PlaybackStateCompat.STATE_BUFFERING;
                error = "";
                break;

            case PREPARED:
                playbackState = PlaybackStateCompat.STATE_PAUSED;
                playbackActions |= PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PLAY_PAUSE;
                speed = 0;
                error = "";
                break;

            case STARTED:
                playbackState = PlaybackStateCompat.STATE_PLAYING;
                // A live stream before Android 13 can only be stopped
                if (isLivePlaying && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    playbackActions |= PlaybackStateCompat.ACTION_STOP;
                } else {
                    playbackActions |= PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PAUSE
                            | PlaybackStateCompat.ACTION_SEEK_TO;
                }
                error = "";
                break;

            case STOPPED:
                playbackState = PlaybackStateCompat.STATE_STOPPED;
                playbackActions |= PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PLAY_PAUSE;
                error = "";
                break;

            // The only case that keeps the error text; every other case clears it.
            case ERROR:
                playbackState = PlaybackStateCompat.STATE_ERROR;
                playbackActions |= PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PLAY_PAUSE;
                break;

            default:
                playbackState = PlaybackStateCompat.STATE_NONE;
                playbackActions |= PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PLAY_PAUSE;
                error = "";
                break;
        }
        PlaybackStateCompat.Builder playbackStateBuilder = new PlaybackStateCompat.Builder()
                .setState(playbackState, position, speed)
                .setActions(playbackActions);
        if (!TextUtils.isEmpty(error)) {
            playbackStateBuilder.setErrorMessage(PlaybackStateCompat.ERROR_CODE_UNKNOWN_ERROR, error);
        }
        mMediaSession.setPlaybackState(playbackStateBuilder.build());
        // STOPPED goes straight to onStop and never refreshes the notification. Any other state
        // clears the stop flag first, so the refresh that follows is not suppressed; an ERROR
        // state is published and then leaves foreground in publishNotification.
        if (playbackState == PlaybackStateCompat.STATE_STOPPED) {
            onStop(false);
        } else {
            if (mIsStopped) {
                mIsStopped = false;
            }
            if (isNeedUpdateNotification) {
                handleNotification();
            }
        }
    }

    @Override
    public void onStationSwitchedSuccess() {
        initBufferingMetadata();
        startPlay();
    }

    /**
     * Stops current playback first. With no stored extras, or a show value of exactly "LIVE", it
     * plays the data store's current show; any other value is treated as a post index.
     */
    private void startPlay() {
        if (PlaybackService.getInstance().isPlaying()) {
            PlaybackServiceHelper.stop(mPlaybackService);
        }
        try {
            String mediaItemShow = mediaItemExtras != null ? mediaItemExtras.getString(MEDIA_ITEM_SHOW) : "LIVE";
            if (TextUtils.equals("LIVE", mediaItemShow)) {
                startPlaySelectedShow(SollavoDataStore.getInstance().getCurrentShow());
            } else {
                handleSelectedShow(mediaItemShow);
            }
        } catch (Exception ex) {
            Logger.logE("MediaSessionUtils: onPlayFromSearch() cannot play selected show", ex);
        }
    }

    /**
     * Calls when Show was selected from android auto.
     *
     * @param id show ID.
     */
    private void handleSelectedShow(String id) {
        // Uses the same lookup as handleQueueItem: cached posts are used at once, otherwise seven
        // polls 500 ms apart on a background thread.
        String currentStationId = SollavoDataStore.getInstance().getCurrentStationId();
        if (!TextUtils.isEmpty(currentStationId)) {
            PostsModel postsModel = SollavoDataStore.getInstance().getPosts(PostsModel.Type.PODCASTS,
                    "null", "null", currentStationId, false);
            if (postsModel == null) {
                new Thread(() -> {
                    PostsModel loadedPosts = null;
                    int attempts = 0;
                    do {
                        try {
                            Thread.sleep(500);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        loadedPosts = SollavoDataStore.getInstance().getPosts(PostsModel.Type.PODCASTS,
                                "null", "null", currentStationId, false);
                        attempts++;
                    } while (loadedPosts == null && attempts <= 6);
                    if (loadedPosts != null) {
                        handleSelectedShowWithStream(loadedPosts.getPosts(), id);
                    }
                }).start();
            } else {
                handleSelectedShowWithStream(postsModel.getPosts(), id);
            }
        }
    }

    /**
     * The id is compared with the post index written as a decimal string, so "42" matches index
     * 42. Unlike findPost, it plays even when that show is already playing.
     */
    private void handleSelectedShowWithStream(List<PostModel> posts, String id) {
        for (PostModel postModel : posts) {
            if (TextUtils.equals(String.valueOf(postModel.getIndex()), id)) {
                startPlaySelectedShow(postModel.getShow());
                break;
            }
        }
    }

    /**
     * Records the show as played, so later isLive checks, getPlayedModel and manageMetadata use
     * it.
     */
    private void startPlaySelectedShow(ShowModel show) {
        PlaybackServiceHelper.play(mPlaybackService, show);
        PlaybackDataStore.getInstance().setPlayedShow(show);
    }

    /**
     * Updates the session state without rebuilding the notification; a STOPPED state still runs
     * onStop.
     */
    private void toggleMediaPlaybackState(PlayerWrapper.State state) {
        onStateChanged(state, false, "");
    }

    /**
     * Replaces all metadata with a subtitle alone, so title and artwork stay blank until the next
     * manageMetadata or callManageMetadata.
     */
    private void initBufferingMetadata() {
        String description = LocaleUtils.getInstance().getString(mPlaybackService, R.string.buffering);
        MediaMetadataCompat.Builder metadata = new MediaMetadataCompat.Builder()
                .putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, description);
        mMediaSession.setMetadata(metadata.build());
    }

    public void setParams(Bundle extras) {
        mMediaSession.setExtras(extras);
    }

    public void setActive(Boolean active) {
        mMediaSession.setActive(active);
    }

    /**
     * Controllers connect to this session through this token.
     */
    public MediaSessionCompat.Token getMediaSessionToken() {
        return mMediaSession.getSessionToken();
    }

    /**
     * Builds metadata from the data store's current show, not from the played show, with an icon
     * URI instead of a bitmap. Live mode requires both a live show and a live playing-songs feed.
     * In live mode, the title is the station name, the subtitle is "artist - title" and the icon
     * is the song image. Outside live mode, the show's name and image and the station name are
     * used.
     */
    public void callManageMetadata() {
        StationInfo stationInfo = SollavoDataStore.getInstance().getCurrentStationInfo();
        String streamTitle;
        String streamArtist = null;
        ShowModel showModel = SollavoDataStore.getInstance().getCurrentShow();
        boolean isLiveMode = showModel != null && showModel.isLive();
        SongModel songModel = null;
        if (SollavoDataStore.getInstance().getPlayingSongs() != null) {
            songModel = SollavoDataStore.getInstance().getPlayingSongs().getCurrentSong();
            isLiveMode &= SollavoDataStore.getInstance().getPlayingSongs().getIsLive();
        }
        streamTitle = stationInfo != null ? stationInfo.getName() : "";
        if ((streamTitle == null || streamTitle.isEmpty()) && showModel != null) {
            streamTitle = showModel.getName();
        }
        if ((!isLiveMode || streamTitle == null) && showModel != null) {
            streamTitle = showModel.getName();
        }
        if (songModel != null) {
            streamArtist = songModel.getArtist() + " - " + songModel.getTitle();
        }
        if (!isLiveMode || streamArtist == null) {
            streamArtist = SollavoDataStore.getInstance().getCurrentStationName();
        }
        Uri streamImageUri = null;
        // The station logo is the default icon, or a placeholder when there is no station info;
        // the song image and then the show image override it, following the same live rule.
        if (stationInfo != null) {
            streamImageUri = ImageUtils.generateLocalUri(stationInfo.getLogoResourceId());
        } else {
            streamImageUri = ImageUtils.generateLocalUri(R.drawable.album_cover_placeholder);
        }
        if (songModel != null) {
            streamImageUri = Uri.parse(songModel.getImageUrl());
        }
        if ((!isLiveMode || streamImageUri == null) && showModel != null) {
            streamImageUri = Uri.parse(showModel.getImageUrl());
        }
        MediaMetadataCompat.Builder metadata = new MediaMetadataCompat.Builder()
                .putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, streamTitle)
                .putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, streamArtist)
                .putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, streamImageUri.toString());
        mMediaSession.setMetadata(metadata.build());
    }

    @Override
    public void onModelFetched(String notification, Object model) {
        if (model == null) {
            return;
        }
        try {
            if (model instanceof ShowModel) {
                mCurrentShow = (ShowModel) model;
                // A fetched show becomes the played show only when nothing has been played, so an
                // active choice is not overwritten.
                if (PlaybackDataStore.getInstance().getPlayedShow() == null) {
                    PlaybackDataStore.getInstance().setPlayedShow(mCurrentShow);
                }
            } else if (model instanceof PlayingSongsModel) {
                SongModel songModel = ((PlayingSongsModel) model).getCurrentSong();
                // Under the lock, so a refresh building the metadata sees the song change whole.
                synchronized (this) {
                    mCurrentSong = songModel;
                    mIsSongLive = ((PlayingSongsModel) model).getIsLive();
                }
            } else if (model instanceof PostsModel) {
                if (shouldHandleSearch) {
                    handlePostsSearch(searchQuery, (PostsModel) model);
                    shouldHandleSearch = false;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        Log.d(TAG, "onModelFetched called with notification: " + notification);
        handleNotification();
    }

    /**
     * When the app is in the foreground, the key code is broadcast within the package for the UI
     * to handle. Otherwise next and previous go straight to the helper and other codes are
     * dropped. With no service, nothing happens.
     */
    private void sendMediaButtonBroadcast(int keyEventCode) {
        if (mPlaybackService != null) {
            if (GcmRegisterUtils.checkAppInForeground(mPlaybackService)) {
                Intent intent = new Intent();
                intent.setAction("com.sollavo.playback.MEDIA_BUTTON_PRESSED");
                intent.setPackage(mPlaybackService.getPackageName());
                intent.putExtra("MEDIA_KEYCODE", keyEventCode);
                mPlaybackService.sendBroadcast(intent);
            } else {
                switch (keyEventCode) {
                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                        PlaybackServiceHelper.nextButtonPressed(mPlaybackService);
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        PlaybackServiceHelper.previousButtonPressed(mPlaybackService);
                        break;
                }
            }
        }
    }

    /**
     * Only a foreground app is told about the switch; in the background there is no one to notify.
     */
    private void sendStationSwitchBroadcast() {
        if (mPlaybackService != null) {
            if (GcmRegisterUtils.checkAppInForeground(mPlaybackService)) {
                Intent intent = new Intent();
                intent.setAction("com.sollavo.playback.STATION_SWITCHED");
                intent.setPackage(mPlaybackService.getPackageName());
                mPlaybackService.sendBroadcast(intent);
            }
        }
    }

    /**
     * Clearing the queue removes results left over from a previous search while the live stream
     * plays.
     */
    private void handleLiveStream() {
        Logger.logD("MediaSessionUtils: Handle live stream. Set queue to null");
        PlaybackServiceHelper.playLive(mPlaybackService);
        mMediaSession.setQueue(null);
    }

    /**
     * Fetch failures are ignored; a pending search stays pending, because shouldHandleSearch is
     * not changed.
     */
    @Override
    public void onModelFetchFailed(String s, Throwable throwable) {

    }

    private boolean getAndroidAutoPlay() {
        return isAndroidAutoPlay;
    }

    /**
     * Takes effect on the next play command and the next state change, when the actions are
     * rebuilt.
     */
    public void setAndroidAutoPlay(boolean isAndroidAutoPlay) {
        this.isAndroidAutoPlay = isAndroidAutoPlay;
    }

    /**
     * Used only for logging; unknown states give "State unknown".
     */
    private String stateToString(int state) {
        switch (state) {
            case PlaybackStateCompat.STATE_BUFFERING:
                return "STATE_BUFFERING";
            case PlaybackStateCompat.STATE_ERROR:
                return "STATE_ERROR";
            case PlaybackStateCompat.STATE_NONE:
                return "STATE_NONE";
            case PlaybackStateCompat.STATE_PAUSED:
                return "STATE_PAUSED";
            case PlaybackStateCompat.STATE_PLAYING:
                return "STATE_PLAYING";
            case PlaybackStateCompat.STATE_REWINDING:
                return "STATE_REWINDING";
            case PlaybackStateCompat.STATE_SKIPPING_TO_NEXT:
                return "STATE_SKIPPING_TO_NEXT";
            case PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS:
                return "STATE_SKIPPING_TO_PREVIOUS";
            case PlaybackStateCompat.STATE_SKIPPING_TO_QUEUE_ITEM:
                return "STATE_SKIPPING_TO_QUEUE_ITEM";
            case PlaybackStateCompat.STATE_STOPPED:
                return "STATE_STOPPED";
            default:
                return "State unknown";
        }
    }

    /**
     * Also used for logging, but it names fast-forwarding and connecting as well, and maps unknown
     * states to "STATE_NONE".
     */
    private String parseState(int state) {
        switch (state) {
            case PlaybackStateCompat.STATE_BUFFERING:
                return "STATE_BUFFERING";
            case PlaybackStateCompat.STATE_ERROR:
                return "STATE_ERROR";
            case PlaybackStateCompat.STATE_NONE:
                return "STATE_NONE";
            case PlaybackStateCompat.STATE_PAUSED:
                return "STATE_PAUSED";
            case PlaybackStateCompat.STATE_PLAYING:
                return "STATE_PLAYING";
            case PlaybackStateCompat.STATE_FAST_FORWARDING:
                return "STATE_FAST_FORWARDING";
            case PlaybackStateCompat.STATE_REWINDING:
                return "STATE_REWINDING";
            case PlaybackStateCompat.STATE_CONNECTING:
                return "STATE_CONNECTING";
            case PlaybackStateCompat.STATE_SKIPPING_TO_NEXT:
                return "STATE_SKIPPING_TO_NEXT";
            case PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS:
                return "STATE_SKIPPING_TO_PREVIOUS";
            case PlaybackStateCompat.STATE_SKIPPING_TO_QUEUE_ITEM:
                return "STATE_SKIPPING_TO_QUEUE_ITEM";
            case PlaybackStateCompat.STATE_STOPPED:
                return "STATE_STOPPED";
            default:
                return "STATE_NONE";
        }
    }

    /**
     * Null until the first posts search; the list returned is the same one given to the session as
     * its queue.
     */
    public List<MediaSessionCompat.QueueItem> getSearchResult() {
        return searchResult;
    }

    public MediaSessionCompat getMediaSession() {
        return mMediaSession;
    }

    /**
     * manageMetadata substitutes this show for the played one when their stream URLs match.
     */
    public void setCurrentShow(ShowModel currentShow) {
        mCurrentShow = currentShow;
    }
}
