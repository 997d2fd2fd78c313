/*
 * Parses one show, either a station's live show or a post's on-demand show, and keeps its text,
 * image, stream URL and the live and endless flags. Equality and hash both use the stored JSON
 * text.
 */
package com.sollavo.core.models;

import com.sollavo.core.requests.ModelRequest;

import org.json.JSONObject;

/**
 * A show: a station's live show or an on-demand post. "Live" streams are live and endless.
 */
public class ShowModel extends Model {

    private final String name;
    private final String description;
    private final String summary;
    private final String imageUrl;
    private final String streamUrl;
    private final boolean live;
    private final boolean endless;

    public ShowModel(JSONObject json) {
        super(json);
        name = json.optString("name");
        description = json.optString("description");
        summary = json.optString("summary");
        // Image and stream values pass through ModelRequest.absolute; the other strings are empty
        // when their key is absent.
        imageUrl = ModelRequest.absolute(json.optString("image"));
        streamUrl = ModelRequest.absolute(json.optString("stream"));
        // optBoolean gives false for a missing key, so a show counts as live or endless only when
        // its JSON says so.
        live = json.optBoolean("live");
        endless = json.optBoolean("endless");
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getSummary() {
        return summary;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getStreamUrl() {
        return streamUrl;
    }

    public boolean isLive() {
        return live;
    }

    public boolean isEndless() {
        return endless;
    }

    // Two shows are equal when they were built from the same JSON.
    @Override
    public boolean equals(Object o) {
        // Compares the stored JSON text, so a difference anywhere in the source, even in keys not
        // read here, makes two shows unequal.
        return o instanceof ShowModel && toString().equals(o.toString());
    }

    @Override
    public int hashCode() {
        // Hashes the same text equals compares, keeping the two consistent.
        return toString().hashCode();
    }
}
