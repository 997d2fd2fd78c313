/*
 * Keeps the one show most recently handed to playback, created lazily as a single instance;
 * PlaybackService records each show it plays here, and skip reads it back to find the neighbouring
 * podcast post.
 */
package com.sollavo.core.clients;

import com.sollavo.core.models.ShowModel;

/**
 * Holds the show that was last played.
 */
public class PlaybackDataStore {

    private static PlaybackDataStore instance;

    private ShowModel playedShow;

    public static synchronized PlaybackDataStore getInstance() {
        if (instance == null) {
            instance = new PlaybackDataStore();
        }
        return instance;
    }

    public ShowModel getPlayedShow() {
        return playedShow;
    }

    public void setPlayedShow(ShowModel playedShow) {
        this.playedShow = playedShow;
    }

    /**
     * False both before anything has been played and when the played show's JSON did not mark it
     * live.
     */
    public boolean isPlayedShowLive() {
        return playedShow != null && playedShow.isLive();
    }
}
