/*
 * Parses one song of a station's playing songs: artist, title and summary as given, empty when
 * absent, and an image URL.
 */
package com.sollavo.core.models;

import com.sollavo.core.requests.ModelRequest;

import org.json.JSONObject;

/**
 * A song played on a station.
 */
public class SongModel extends Model {

    private final String artist;
    private final String title;
    private final String summary;
    private final String imageUrl;

    public SongModel(JSONObject json) {
        super(json);
        artist = json.optString("artist");
        title = json.optString("title");
        summary = json.optString("summary");
        // Only the image passes through ModelRequest.absolute; a missing image becomes an empty
        // string before that call.
        imageUrl = ModelRequest.absolute(json.optString("image"));
    }

    public String getArtist() {
        return artist;
    }

    public String getTitle() {
        return title;
    }

    public String getSummary() {
        return summary;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
