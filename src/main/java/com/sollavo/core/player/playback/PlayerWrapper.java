/*
 * Keeps one lazily created MediaPlayer and a mirror of its state. Every transition goes through
 * setState, which stores the new state and then calls the listener on the same thread. play
 * creates or resets the player, sets the source, reports PREPARING and starts an asynchronous
 * prepare. The player's callbacks then drive the state: onPrepared reports PREPARED and STARTED,
 * onCompletion reports PLAYBACK_COMPLETE and onError reports ERROR. pause and resume act only from
 * STARTED and PAUSED, so calls in any other state do nothing. release frees the player without
 * telling the listener, and the next play builds a new player.
 */
package com.sollavo.core.player.playback;

import android.media.MediaPlayer;

import com.sollavo.core.utils.Logger;

import java.io.IOException;

/**
 * Plays one stream with android.media.MediaPlayer and reports each state change to its listener.
 * play() prepares asynchronously and starts once prepared.
 */
public class PlayerWrapper implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {

    public enum State {
        PREPARING, PREPARED, STARTED, PAUSED, STOPPED, PLAYBACK_COMPLETE, ERROR
    }

    public interface StateListener {
        void onStateChanged(State state);
    }

    private final StateListener listener;
    private MediaPlayer player;
    /**
     * Starts as STOPPED before any player exists, so pause, resume and the getters do nothing
     * until play has run.
     */
    private State state = State.STOPPED;

    public PlayerWrapper(StateListener listener) {
        this.listener = listener;
    }

    /**
     * Drops whatever was playing and plays url.
     */
    public void play(String url) {
        // The first call builds the player and registers this object for all three callbacks;
        // later calls reuse that player.
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        } else {
            // reset returns the player to the idle state, which setDataSource needs, whatever it
            // was doing before.
            player.reset();
        }
        try {
            player.setDataSource(url);
            // PREPARING is reported before prepareAsync, so the listener and isBuffering see
            // buffering before onPrepared can arrive.
            setState(State.PREPARING);
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException ex) {
            Logger.logE("PlayerWrapper: cannot play " + url, ex);
            // No prepare is started here, so the player stays unprepared until the next play.
            setState(State.ERROR);
        }
    }

    public void pause() {
        // STARTED is set only after a player exists, and release leaves the state at STOPPED, so
        // player is not null inside this branch.
        if (state == State.STARTED) {
            player.pause();
            setState(State.PAUSED);
        }
    }

    public void resume() {
        if (state == State.PAUSED) {
            player.start();
            setState(State.STARTED);
        }
    }

    public void stop() {
        if (player != null) {
            // reset() is allowed in every player state, also while preparing.
            player.reset();
        }
        setState(State.STOPPED);
    }

    public void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Assigned directly rather than through setState, so the listener gets no callback for a
        // release.
        state = State.STOPPED;
    }

    public boolean isPlaying() {
        return state == State.STARTED;
    }

    public boolean isPaused() {
        return state == State.PAUSED;
    }

    public boolean isBuffering() {
        return state == State.PREPARING;
    }

    public int getDuration() {
        // Returns 0 while preparing, stopped or in error.
        return hasMedia() ? player.getDuration() : 0;
    }

    public int getPosition() {
        return hasMedia() ? player.getCurrentPosition() : 0;
    }

    // Duration and position can be read only from a prepared player.
    private boolean hasMedia() {
        return state == State.STARTED || state == State.PAUSED || state == State.PLAYBACK_COMPLETE;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The listener sees PREPARED and then STARTED within this one callback.
        setState(State.PREPARED);
        mp.start();
        setState(State.STARTED);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        setState(State.PLAYBACK_COMPLETE);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Handled here, so the player does not call onCompletion as well.
        setState(State.ERROR);
        // Returning true tells MediaPlayer that the error has been handled.
        return true;
    }

    private void setState(State state) {
        this.state = state;
        listener.onStateChanged(state);
    }
}
