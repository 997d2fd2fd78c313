/*
 * Turns playback requests into intents for PlaybackService, each with its own action and any
 * extras, and started with startService; the service's onStartCommand dispatches on the action.
 * The static state queries read the running service directly and answer false when it is not
 * running.
 */
package com.sollavo.core.player.playback;

import android.content.Context;
import android.content.Intent;

import com.sollavo.core.models.ShowModel;

/**
 * Sends playback commands to PlaybackService, one intent action each. The context may be the
 * service or the application context.
 */
public class PlaybackServiceHelper {

    public static final String ACTION_PLAY = "com.sollavo.core.player.action.PLAY";
    public static final String ACTION_PLAY_LIVE = "com.sollavo.core.player.action.PLAY_LIVE";
    public static final String ACTION_PAUSE = "com.sollavo.core.player.action.PAUSE";
    public static final String ACTION_RESUME = "com.sollavo.core.player.action.RESUME";
    public static final String ACTION_STOP = "com.sollavo.core.player.action.STOP";
    public static final String ACTION_NEXT = "com.sollavo.core.player.action.NEXT";
    public static final String ACTION_PREVIOUS = "com.sollavo.core.player.action.PREVIOUS";

    public static final String EXTRA_SHOW = "com.sollavo.core.player.extra.SHOW";
    public static final String EXTRA_CLEAR_SHOW_METADATA = "com.sollavo.core.player.extra.CLEAR_SHOW_METADATA";
    public static final String EXTRA_STATE = "com.sollavo.core.player.extra.STATE";

    /**
     * Model implements Serializable, so the ShowModel can go as an intent extra.
     */
    public static void play(Context context, ShowModel show) {
        context.startService(intent(context, ACTION_PLAY).putExtra(EXTRA_SHOW, show));
    }

    /**
     * Plays the current station's live show.
     */
    public static void playLive(Context context) {
        context.startService(intent(context, ACTION_PLAY_LIVE));
    }

    public static void pause(Context context) {
        context.startService(intent(context, ACTION_PAUSE));
    }

    public static void resume(Context context) {
        context.startService(intent(context, ACTION_RESUME));
    }

    public static void stop(Context context) {
        // By default the show metadata stays in the session after stopping.
        stop(context, false);
    }

    public static void stop(Context context, boolean clearShowMetadata) {
        context.startService(intent(context, ACTION_STOP).putExtra(EXTRA_CLEAR_SHOW_METADATA, clearShowMetadata));
    }

    /**
     * Reports state to the session, then plays the podcast post after (ACTION_NEXT) or before
     * (ACTION_PREVIOUS) the played one.
     */
    public static void skipTo(Context context, String action, PlayerWrapper.State state) {
        // Only ACTION_NEXT and ACTION_PREVIOUS read the state extra; any other action is handled
        // by its own branch in onStartCommand, or not at all.
        context.startService(intent(context, action).putExtra(EXTRA_STATE, state));
    }

    public static void nextButtonPressed(Context context) {
        // Reports PLAYBACK_COMPLETE before moving one post forward.
        skipTo(context, ACTION_NEXT, PlayerWrapper.State.PLAYBACK_COMPLETE);
    }

    public static void previousButtonPressed(Context context) {
        // Reports PAUSED before moving one post back.
        skipTo(context, ACTION_PREVIOUS, PlayerWrapper.State.PAUSED);
    }

    public static boolean isPlaying() {
        // False when the service is not running, since getInstance is null before onCreate and
        // after onDestroy.
        return PlaybackService.getInstance() != null && PlaybackService.getInstance().isPlaying();
    }

    public static boolean isBuffering() {
        return PlaybackService.getInstance() != null && PlaybackService.getInstance().isBuffering();
    }

    private static Intent intent(Context context, String action) {
        // An explicit intent, so it always reaches PlaybackService, which reads only the action
        // and extras.
        return new Intent(context, PlaybackService.class).setAction(action);
    }
}
