/*
 * Parses one podcast post from its JSON together with its position in the posts array;
 * PlaybackService's skip uses that position to step to the post before or after the one playing.
 */
package com.sollavo.core.models;

import com.sollavo.core.requests.ModelRequest;

import org.json.JSONObject;

/**
 * A podcast post with its on-demand show. The index is the post's position in
 * PostsModel.getPosts().
 */
public class PostModel extends Model {

    private final int index;
    private final String title;
    private final String summary;
    private final String imageUrl;
    private final ShowModel show;

    public PostModel(JSONObject json, int index) {
        super(json);
        // Set by PostsModel from the loop counter, so it runs 0 to size minus one.
        this.index = index;
        title = json.optString("title");
        summary = json.optString("summary");
        // Text fields are empty when absent; the image URL passes through ModelRequest.absolute.
        imageUrl = ModelRequest.absolute(json.optString("image"));
        JSONObject showJson = json.optJSONObject("show");
        // Null when the post has no "show" object; skip then passes over this post.
        show = showJson != null ? new ShowModel(showJson) : null;
    }

    public int getIndex() {
        return index;
    }

    public ShowModel getShow() {
        return show;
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
