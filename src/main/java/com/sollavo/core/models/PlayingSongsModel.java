package com.sollavo.core.models;

import org.json.JSONObject;

/**
 * What a station plays now: the current song (null when none) and whether it is live.
 */
public class PlayingSongsModel extends Model {

    private final SongModel currentSong;
    private final boolean isLive;

    public PlayingSongsModel(JSONObject json) {
        super(json);
        JSONObject song = json.optJSONObject("currentSong");
        currentSong = song != null ? new SongModel(song) : null;
        isLive = json.optBoolean("isLive");
    }

    public SongModel getCurrentSong() {
        return currentSong;
    }

    public boolean getIsLive() {
        return isLive;
    }
}
